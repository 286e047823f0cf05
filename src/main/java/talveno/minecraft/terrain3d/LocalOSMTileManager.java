package talveno.minecraft.terrain3d;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.osm.OSMFeatureAdder;
import talveno.minecraft.core.osm.OSMTileManager;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * The OSM data of a world loaded from a local folder. It is fetched from Overpass one slippy tile
 * at a time and kept in the "osm" folder of the map cache, so each tile is downloaded once.
 */
public class LocalOSMTileManager implements OSMTileManager {
    /**
     * Tiles at this zoom are about 0.044 degrees wide, about 4 km, which keeps each Overpass
     * answer small and is wider than an elevation tile.
     */
    private static final int ZOOM = 13;

    private static final int OVERPASS_TIMEOUT_MS = 120_000;

    private final OSMFeatureAdder osmFeatureAdder;

    private final talveno.osm.GeoRectangle worldBounds;

    private final Map<SlippyTileNumber, Long2ByteMap> maps = new ConcurrentHashMap<>();

    private FileOSMTileCache tileCache;

    public LocalOSMTileManager(OSMFeatureAdder osmFeatureAdder, GeoRectangle worldBounds) {
        this.osmFeatureAdder = osmFeatureAdder;
        this.worldBounds = Translate.toOsm(worldBounds);
    }

    /**
     * Tiles outside the world give an empty map.
     */
    @Override
    public Long2ByteMap getTile(Coordinate topLeft) throws IOException {
        SlippyTileNumber tile = getSlippyTile(topLeft);
        Long2ByteMap result = maps.get(tile);
        if (result == null) {
            String xml = getXml(tile);
            result = xml == null ? new Long2ByteOpenHashMap() : osmFeatureAdder.getOsmFeatures(xml);
            maps.put(tile, result);
        }
        return result;
    }

    /**
     * Returns null for a tile outside the world.
     */
    @Override
    public String getOSMXMLText(Coordinate topLeft) throws IOException {
        return getXml(getSlippyTile(topLeft));
    }

    private static SlippyTileNumber getSlippyTile(Coordinate coordinate) {
        return SlippyTileNumber.getSlippyTileFromLatLng(coordinate.getLatitude(), coordinate.getLongitude(), ZOOM);
    }

    /**
     * Only one tile is fetched at a time, so tile-building threads asking for the same tile wait
     * for one download, and Overpass is not sent parallel requests.
     */
    private synchronized String getXml(SlippyTileNumber tile) throws IOException {
        talveno.osm.GeoRectangle tileBounds = tile.getBounds().asGeoRectangle();
        if (tileBounds.getMaxX() < worldBounds.getLongitude() || tileBounds.getLongitude() > worldBounds.getMaxX()
                || tileBounds.getMaxY() < worldBounds.getLatitude() || tileBounds.getLatitude() > worldBounds.getMaxY()) {
            return null;
        }
        if (tileCache == null) {
            File folder = new File(MapSources.getMapCacheLocation(), "osm");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create folder " + folder);
            }
            tileCache = new FileOSMTileCache(folder);
        }
        if (tileCache.hasTile(tile)) {
            try (InputStream stream = tileCache.getOSMDataAsStream(tile)) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        String xml = new OSMOverpassMapDownloader(OVERPASS_TIMEOUT_MS).getXML(tileBounds);
        if (xml == null) {
            throw new IOException("No OSM data received for tile " + tile);
        }
        tileCache.addTile(tile, xml);
        return xml;
    }
}
