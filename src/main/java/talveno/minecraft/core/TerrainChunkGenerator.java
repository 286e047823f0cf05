/*
 * Fills one block chunk from elevation tiles. initialise must run before generate or the sea-level
 * accessors, because it supplies the world, the repository and the cell size they divide and
 * multiply by. generate finds the tiles that may touch the chunk and skips those whose elevation
 * range lies wholly above or below it. It then walks every source cell under the chunk plus a
 * one-cell margin, fills a reused CellContext with elevation, vegetation, water, lowest neighbour
 * and road type, and hands it to BlockAdder. Heights are kept in world cells, which are metres
 * divided by cellSize.
 */
package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.rvandoosselaer.blocks.Chunk;
import com.simsilica.mathd.Vec3i;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import talveno.minecraft.core.osm.OSMTileManager;

public class TerrainChunkGenerator {

    /**
     * Ceiling in metres; cells above it get no blocks.
     */
    private static final int MOUNT_EVEREST_ELEVATION = 9000;

    private ElevationRepository elevationRepository;
    private World world;
    private int cellSize;
    private final int chunkWidth;
    private final int chunkHeight;
    private static final int marginSize = 1; //For getting min surrounding elevation
    private OSMTileManager osmTileManager;
    public boolean addVegetation; //Can be toggled on and off without restarting the application
    public boolean addBlocks; //Can be toggled on and off without restarting the application
    private final BlockAdder blockAdder;

    /**
     * Only the chunk size and the BlockAdder settings are set here. The world, the repository and
     * the cell size come later from initialise.
     */
    public TerrainChunkGenerator(int detailLevel, int chunkWidth, int chunkHeight, AssetManager assetManager, int... validResolutions){
        this.blockAdder = new BlockAdder(detailLevel, chunkWidth, chunkHeight, assetManager, validResolutions);
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
    }

    public void setSeaLevel(int seaLevel){
        // Converts metres to world cells by integer division, so sea level is stored rounded down
        // to a whole cell. Example: with cellSize 2, a sea level of 5 is stored as 2 and read back
        // as 4.
        blockAdder.setSeaLevelWc(seaLevel / cellSize);
    }

    public int getSeaLevel(){
        return blockAdder.getSeaLevelWc() * cellSize;
    }

    public void setDetailLevel(int detailLevel) {
        blockAdder.setDetailLevel(detailLevel);
    }

    public void initialise(World world, int resolution){
        elevationRepository = world.getElevationRepository();
        this.world = world;
        this.osmTileManager = elevationRepository.getOsmTileManager();
        this.cellSize = world.getCellSize();
        blockAdder.setCurrentResolution(resolution);
    }

    /**
     * Returns null if any exception is thrown, after printing its stack trace.
     */
    public Chunk generate(Vec3i location) {
        try {

            // The chunk x is shifted by adding the world's x offset, while z is shifted by
            // subtracting the y offset, to match the y flip that getTilesRequired applies.
            Set<Point> filesRequired = getTilesRequired(location.x + world.getChunkOffsetX(), location.z - world.getChunkOffsetY(), cellSize, chunkWidth, elevationRepository.getColumnsPerTile());
            BlockAdder.ChunkContext chunkContext = createChunkContext(location);
            BlockAdder.CellContext cellContext = new BlockAdder.CellContext();

            for (Point ascFile : filesRequired) {
                TerrainDataTile terrainData = elevationRepository.getTerrainData(ascFile, false);
                if (terrainData != null) {
                    if (!isArcFileInChunk(terrainData, chunkContext)) {
                        continue;
                    }

                    Int2ObjectMap<float[]> vegetationData = null;
                    if(addVegetation){
                        vegetationData = elevationRepository.getVegetationData(ascFile);
                        // When vegetation is on, a tile with no vegetation data adds no blocks to
                        // this chunk.
                        if(vegetationData == null) {
                            continue;
                        }
                    }

                    ArcAsciiFile arcFile = terrainData.getArcAsciiFile();
                    int arc_minX_arcC = arcFile.getXllcorner() / cellSize;
                    // Row origin of the tile on the flipped y axis: the tile's top row, negated,
                    // so y grows southwards. Example: yllcorner 2000, cellSize 2 and 500 rows give
                    // -(1000 + 499) = -1499.
                    int arc_minY_arcC = -((arcFile.getYllcorner() / cellSize) + arcFile.getNumberOfRows() - 1);

                    // Runs from -1 to chunkWidth inclusive, so the cells just outside the chunk
                    // are passed on too. Source columns outside this tile are left for the tile
                    // that holds them.
                    for(int chunkX = -marginSize; chunkX < chunkWidth + marginSize; chunkX++){

                        int sourceX = chunkContext.chunk_minX_arcC - arc_minX_arcC + chunkX;
                        if(sourceX >= 0 && sourceX < arcFile.getNumberOfColumns()) {

                            // The z loop also uses chunkWidth, so the chunk is square in x and z.
                            for (int chunkZ = -marginSize; chunkZ < chunkWidth + marginSize; chunkZ++) {

                                int sourceY = chunkContext.chunk_minY_arcC - arc_minY_arcC + chunkZ;
                                if (sourceY >= 0 && sourceY < arcFile.getNumberOfRows()) {
                                    // One CellContext is reused for every cell, so resetFields
                                    // must clear whatever the previous cell set.
                                    cellContext.resetFields(chunkX, chunkZ);
                                    initialiseCellContext(chunkContext, cellContext, sourceX, sourceY, terrainData, vegetationData);

                                    float elevationInMetres = cellContext.elevationWC * cellSize;
                                    if (elevationInMetres > MOUNT_EVEREST_ELEVATION) {
                                        continue;
                                    }

                                    blockAdder.processCell(chunkContext, cellContext, addBlocks);
                                }
                            }
                        }
                    }
                }
            }

            return chunkContext.chunk;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private BlockAdder.ChunkContext createChunkContext(Vec3i location) {
        BlockAdder.ChunkContext chunkContext = new BlockAdder.ChunkContext(location, world.getChunkOffsetX(), world.getChunkOffsetY(), chunkWidth, chunkHeight);
        chunkContext.osmTile = getOsmTile(chunkContext);
        chunkContext.chunk = Chunk.createAt(location);
        return chunkContext;
    }

    private void initialiseCellContext(BlockAdder.ChunkContext chunkData, BlockAdder.CellContext cellData, int sourceX, int sourceY, TerrainDataTile terrainData, Int2ObjectMap<float[]> vegetationData) {

        ArcAsciiFile arcFile = terrainData.getArcAsciiFile();
        // The data array is indexed by column first, then by row.
        float elevationInMetres = arcFile.getData()[sourceX][sourceY]; //In metres
        cellData.elevationWC = elevationInMetres / cellSize;
        // Height of the cell above the chunk floor, in whole cells. The cast truncates toward zero
        // before the floor is subtracted.
        cellData.chunkElevation = ((int) cellData.elevationWC) - chunkData.chunkMinElevation_wc;

        if(addVegetation) {
            tagVegetation(arcFile, vegetationData, cellData, sourceX, sourceY);
        }

        // Lowest value in the 3x3 neighbourhood, as a world height. At a tile edge the -1 sentinel
        // is converted instead.
        cellData.minimumAdjacentElevationWc = elevationRepository.convertRealHeightToWorldHeight(getMinimumAdjacentElevation(arcFile.getData(), sourceX, sourceY));
        cellData.surfaceWater = isWaterBlock(terrainData, sourceX, sourceY, elevationInMetres);
        // OSM lookups use world cell coordinates, not source indexes.
        cellData.osmHighwayType = getHighwayType(chunkData.osmTile, chunkData.chunk_minX_wc + cellData.chunkX, chunkData.chunk_minY_wc + cellData.chunkZ);
    }

    private void tagVegetation(ArcAsciiFile arcFile, Int2ObjectMap<float[]> vegetationData, BlockAdder.CellContext cellData, int sourceX, int sourceY) {
        // With no entry for the index, vegetationBlocksWC stays null. Otherwise each height is
        // converted to world height in a new array.
        int vegetationIndex = TerrainDataTile.calculateVegetationIndex(arcFile, sourceX, sourceY);
        float[] realWorldElevations = vegetationData.get(vegetationIndex);
        float[] wcElevations = null;
        if (realWorldElevations != null) {
            wcElevations = new float[realWorldElevations.length];
            for (int i = 0; i < realWorldElevations.length; i++) {
                wcElevations[i] = elevationRepository.convertRealHeightToWorldHeight(realWorldElevations[i]);
            }
        }
        cellData.vegetationBlocksWC = wcElevations;
    }


    /**
     * Checks whether the cell is water: at or below sea level, close to a known water level,
     * or marked in the water course data.
     */
    private boolean isWaterBlock(TerrainDataTile terrainData, int x, int y, float elevationInMetres) {
        // Sea level is held in world cells, so it is multiplied back to metres before the
        // comparison.
        if(elevationInMetres <= blockAdder.getSeaLevelWc() * cellSize){ //At or below sea level
            return true;
        }

        for(Float f : terrainData.getWaterLevels()){
            double level = f.floatValue();
            // A cell within 0.2 m of any listed water level counts as water.
            if(Math.abs(elevationInMetres - level) < 0.2f) {
                return true;
            }
        }

        // Water course data is optional. Without it, only the two tests above apply.
        return terrainData.getWaterCourseData() != null && terrainData.getWaterCourseData()[x][y];
    }

    private boolean isArcFileInChunk(TerrainDataTile dataTile, BlockAdder.ChunkContext chunkData) {
        // Both bounds are truncated to whole cells after conversion. The +1 on the maximum keeps a
        // tile whose top lies in the cell just below the chunk floor.
        if((int) elevationRepository.convertRealHeightToWorldHeight(dataTile.getArcAsciiFile().getMinElevation()) > chunkData.chunkMaxElevation_wc) {
            return false; //Completely contained in a higher chunk
        }

        if( (int) elevationRepository.convertRealHeightToWorldHeight(dataTile.getMaxElevation()) + 1 < chunkData.chunkMinElevation_wc) {
            return false; //Completely contained in a lower chunk
        }

        return true;
    }




    private Long2ByteMap getOsmTile(BlockAdder.ChunkContext chunkData) {

        List<Long2ByteMap> osmMaps = null;
        try {
            // A failure while reading OSM data is printed and treated as no road data, so the
            // chunk still generates.
            osmMaps = getOsmMaps(chunkData.chunk_minX_wc, chunkData.chunk_minY_wc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(osmMaps == null || osmMaps.isEmpty() ) {
            return null;
        }

        // Only the tile at the chunk's top-left corner is used.
        return osmMaps.get(0);
    }

    private List<Long2ByteMap> getOsmMaps(int chunkMinX, int chunkMinY) throws IOException {
        List<Long2ByteMap> result = new ArrayList<>();
        if (osmTileManager != null) {
            Coordinate topLeft = world.translateWorldCoordinateToGPS(chunkMinX, chunkMinY);
            Long2ByteMap tile = osmTileManager.getTile(topLeft);
            if(tile != null) {
                result.add(tile);
            }
        }
        return result;
    }

    private HighwayType getHighwayType(Long2ByteMap osmData, int x, int y) {
        if(osmData == null) {
            return null;
        }
        // Row-major index over the whole world width. The long cast keeps y * width from
        // overflowing an int.
        long index = ((long) y) * world.getWorldWidthWc() + x;
        byte highwayTypeIndex = osmData.get(index);
        // Zero or negative values mean there is no highway at this cell.
        if(highwayTypeIndex <= 0){
            return null;
        }
        return HighwayType.lookupHighwayType(highwayTypeIndex);
    }


    private float getMinimumAdjacentElevation(float[][] data, int x, int y) {

        // Cells on the outer row or column of the tile return -1 instead of reading past the
        // array.
        if (x <= 0 || y <= 0 || x >= data.length - 1 || y >= data[0].length - 1) {
            return -1.0f;
        }

        float result = Float.MAX_VALUE;

        // The centre cell is included, so the result is never above the cell's own elevation.
        for (int xx = x - 1; xx <= x + 1; xx++) {
            for (int yy = y - 1; yy <= y + 1; yy++) {
                float elevation = data[xx][yy];
                if (elevation < result) {
                    result = elevation;
                }
            }
        }

        return result;
    }


    public static Set<Point> getTilesRequired(int chunkX, int chunkY, int cellSize, int chunkWidth, int columnsPerTile) {
        chunkY = -chunkY; //Flip the y axis

        // Bounds in metres: the chunk index times the cells per chunk times cellSize, widened by
        // one on each side so the margin cells are covered.
        int startX = chunkX * chunkWidth * cellSize - 1; //Needed for the fringe
        int endX = (chunkX + 1) * chunkWidth * cellSize + 1;
        int startY = chunkY * chunkWidth * cellSize - 1;
        int endY = (chunkY + 1) * chunkWidth * cellSize + 1;

        //columns per tile is the number of cells per side of a tile, e.g. 1000
        //Therefore this is a multiple of 1000, which is the length of the tile in m
        int ascSize = ElevationRepository.roundToNearestThousand(cellSize * columnsPerTile);

        // Integer division picks the tile index, and multiplying back gives the tile's corner.
        // Example: chunkX 2, chunkWidth 32, cellSize 2 and ascSize 2000 give startX 127 and endX
        // 193. Both fall in tile 0, so startXFile and endXFile are both 0.
        int startXIndex = startX / ascSize;
        int startXFile = startXIndex * ascSize;

        int endXIndex = endX / ascSize;
        int endXFile = endXIndex * ascSize;

        int startYIndex = startY / ascSize;
        int startYFile = startYIndex * ascSize;

        int endYIndex = endY / ascSize;
        int endYFile = endYIndex * ascSize;

        Set<Point> result = new HashSet<>();
        // The set merges points that coincide when start and end fall in the same tile.
        result.add(new Point(startXFile, startYFile));
        result.add(new Point(startXFile, startYFile - 1));
        result.add(new Point(endXFile, startYFile));
        result.add(new Point(endXFile, startYFile - 1));
        result.add(new Point(startXFile, endYFile));
        result.add(new Point(endXFile, endYFile));
        return result;
    }



}
