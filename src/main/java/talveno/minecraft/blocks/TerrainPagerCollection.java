/*
 * Holds the one NewTerrainPager that TerrainPagerState reads through getTerrainPager on every call
 * it forwards.
 */
package talveno.minecraft.blocks;

/**
 * The terrain pager a TerrainPagerState drives.
 */
public class TerrainPagerCollection {
  private final NewTerrainPager terrainPager;

  public TerrainPagerCollection(NewTerrainPager terrainPager) {
    this.terrainPager = terrainPager;
  }

  public NewTerrainPager getTerrainPager() {
    return terrainPager;
  }
}
