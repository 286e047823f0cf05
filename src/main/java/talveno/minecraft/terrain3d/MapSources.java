/*
 * Holds the display names, tile URL templates and maximum zoom levels of the map tile sources, and
 * locates the folder used to cache their tiles. Each URL template contains z, y and x placeholders
 * in that order, with y before x.
 */
package talveno.minecraft.terrain3d;

import java.io.File;

public final class MapSources
{
    /**
     * Holds constants and one static method only, so no instances are created.
     */
    private MapSources()
    {
    }

    public static final String NSW_TOPO_SOURCENAME = "NSW Topo";
    public static final String NSW_TOPO_URL = "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Topo_Map/MapServer/tile/{z}/{y}/{x}";
    public static final int NSW_TOPO_MAXZOOM = 16;
    public static final String NSW_SATELLITE_SOURCENAME = "NSW Satellite";
    public static final String NSW_SATELLITE_URL = "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
    public static final int NSW_SATELLITE_MAXZOOM = 17;
    public static final String TASMANIA_TOPO_SOURCENAME = "Tasmania Topo";
    public static final String TASMANIA_TOPO_URL = "https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Topographic/MapServer/tile/{z}/{y}/{x}";
    public static final int TASMANIA_TOPO_MAXZOOM = 17;
    public static final String USA_TOPO_SOURCENAME = "USA Topo";
    public static final String USA_TOPO_URL = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";
    public static final int USA_TOPO_MAXZOOM = 16;
    public static final String USA_SATELLITE_SOURCENAME = "USA Satellite";
    public static final String USA_SATELLITE_URL = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}";
    public static final int USA_SATELLITE_MAXZOOM = 16;

    /**
     * return the cache folder for storing map tiles.
     *
     * @return the map tile cache folder, created if it did not exist
     */
    public static File getMapCacheLocation()
    {
        // When this environment variable is set, it replaces the default cache location entirely.
        String cacheOverride = System.getenv("TALVENO_OSM_MAPPANEL_CACHEDIR");
        System.out.println("TALVENO_OSM_MAPPANEL_CACHEDIR = " + cacheOverride);
        // With the variable unset, the cache is the mapcache subfolder of the application folder
        // returned by Terrain3D.getAppFolder.
        File tileCacheLocation = (cacheOverride != null) ? new File(cacheOverride) : new File(Terrain3D.getAppFolder(), "mapcache");

        System.out.println("Map Panel tileCacheLocation is " + tileCacheLocation);
        // A plain file at this path also fails isDirectory, and mkdirs then returns false, so that
        // case throws as well.
        if (!tileCacheLocation.isDirectory()) {
            if (!tileCacheLocation.mkdirs()) {
                throw new RuntimeException("MapCache folder could not be created: " + tileCacheLocation.getAbsolutePath());
            }
        }
        return tileCacheLocation;
    }
}
