package talveno.minecraft.core.satellite;

/**
 * Obtains satellite imagery tiles for the {@link SatelliteTextureBaker}.
 */
public interface SatelliteTileProvider {
    /**
     * Gets the tile covering the given tile coordinates. The returned tile may
     * be of a different zoom level; check {@link TileImage#getZoom()}.
     *
     * @param allowNetwork whether missing tiles may be fetched from the network
     * @return the tile, or {@code null} if it is not available
     */
    TileImage getTile(int zoom, int tileX, int tileY, boolean allowNetwork);
}
