/*
 * Holds the user's terrain settings, each starting at a default, and saves them to or loads them
 * from the java.util.prefs user node for this package. Most numeric setters ignore values outside
 * their allowed range and keep the current value, so a config never holds an out-of-range number.
 * loadFromPreferences builds a fresh instance and feeds each stored value through these setters.
 * saveToPreferences writes every value back under the same key strings, so both methods must keep
 * using the same keys.
 */
package talveno.minecraft.terrain3d;

import java.util.prefs.Preferences;

public class TerrainConfig {
    /**
     * Preference key names shared by loadFromPreferences and saveToPreferences; renaming one
     * leaves values stored under the old name unread.
     */
    private static final String USE_PHYSICS = "usePhysics";
    private static final String VIEW_DISTANCE = "viewDistance";
    private static final String DETAIL_LEVEL = "detailLevel";
    private static final String VEGETATION_FOLDER = "vegetationFolder";
    private static final String GROUND_HUGGING = "groundHugging";
    private static final String SATELLITE_BLEND = "satelliteBlend";
    private static final String SATELLITE_ZOOM = "satelliteZoom";
    private static final String PHYSICAL_ATMOSPHERE = "physicalAtmosphere";

    public static final int DEFAULT_VIEW_DISTANCE = 10;
    public static final int DEFAULT_DETAIL_LEVEL = 1;
    public static final int MAX_VIEW_DISTANCE = 30;

    public static final boolean DEFAULT_GROUND_HUGGING = true;
    public static final boolean DEFAULT_PHYSICAL_ATMOSPHERE = true;

    public static final int DEFAULT_SATELLITE_BLEND = 80;
    public static final int MIN_SATELLITE_BLEND = 20;
    public static final int MAX_SATELLITE_BLEND = 100;

    public static final int DEFAULT_SATELLITE_ZOOM = 17;
    public static final int MIN_SATELLITE_ZOOM = 16;
    public static final int MAX_SATELLITE_ZOOM = 19;

    /**
     * The literal true here matches the fallback used for this key in loadFromPreferences.
     */
    private boolean usePhysics = true;
    private int viewDistance = DEFAULT_VIEW_DISTANCE;
    private int detailLevel = DEFAULT_DETAIL_LEVEL;
    /**
     * Starts null and only becomes non-null through setVegetationFolder, which rejects null.
     */
    private String vegetationFolder;
    private boolean groundHugging = DEFAULT_GROUND_HUGGING;
    private int satelliteBlend = DEFAULT_SATELLITE_BLEND;
    private int satelliteZoom = DEFAULT_SATELLITE_ZOOM;
    private boolean physicalAtmosphere = DEFAULT_PHYSICAL_ATMOSPHERE;

    /**
     * Every field keeps the default given in its declaration.
     */
    public TerrainConfig() {

    }

    public boolean isPhysicalAtmosphere() {
        return physicalAtmosphere;
    }

    public void setPhysicalAtmosphere(boolean physicalAtmosphere) {
        this.physicalAtmosphere = physicalAtmosphere;
    }

    public boolean isUsePhysics() {
        return usePhysics;
    }

    public void setUsePhysics(boolean usePhysics) {
        this.usePhysics = usePhysics;
    }

    public boolean isGroundHugging() {
        return groundHugging;
    }

    public void setGroundHugging(boolean groundHugging) {
        this.groundHugging = groundHugging;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        // Accepts 1 to MAX_VIEW_DISTANCE inclusive; setViewDistance(0) or setViewDistance(31)
        // returns without a change, so the previous value, 10 on a new instance, stays.
        if (viewDistance <= 0 || viewDistance > MAX_VIEW_DISTANCE) {
            return;
        }
        this.viewDistance = viewDistance;
    }

    public int getDetailLevel() {
        return detailLevel;
    }

    public void setDetailLevel(int detailLevel) {
        // Only 0, 1 and 2 are accepted; anything else leaves the current level.
        if (detailLevel < 0 || detailLevel > 2) {
            return;
        }
        this.detailLevel = detailLevel;
    }

    public int getSatelliteBlend() {
        return satelliteBlend;
    }

    public void setSatelliteBlend(int satelliteBlend) {
        // Accepts 20 to 100 inclusive; setSatelliteBlend(10) keeps the current blend, 80 by
        // default.
        if (satelliteBlend < MIN_SATELLITE_BLEND || satelliteBlend > MAX_SATELLITE_BLEND) {
            return;
        }
        this.satelliteBlend = satelliteBlend;
    }

    public int getSatelliteZoom() {
        return satelliteZoom;
    }

    public void setSatelliteZoom(int satelliteZoom) {
        // Accepts 16 to 19 inclusive; setSatelliteZoom(15) leaves the zoom at its current value,
        // 17 by default.
        if (satelliteZoom < MIN_SATELLITE_ZOOM || satelliteZoom > MAX_SATELLITE_ZOOM) {
            return;
        }
        this.satelliteZoom = satelliteZoom;
    }

    public String getVegetationFolder() {
        return vegetationFolder;
    }

    public void setVegetationFolder(String vegetationFolder) {
        // Null is rejected here explicitly so a missing folder fails at once rather than later
        // when the settings are saved.
        if (vegetationFolder == null) {
            throw new NullPointerException();
        }
        this.vegetationFolder = vegetationFolder;
    }

    /**
     * Each stored value passes through its setter, so an out-of-range entry falls back to the
     * default; for example a stored viewDistance of 45 is ignored and the result keeps 10.
     */
    public static TerrainConfig loadFromPreferences() {
        Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        TerrainConfig result = new TerrainConfig();
        result.setViewDistance(preferences.getInt(VIEW_DISTANCE, DEFAULT_VIEW_DISTANCE));
        result.setUsePhysics(preferences.getBoolean(USE_PHYSICS, true));
        result.setDetailLevel(preferences.getInt(DETAIL_LEVEL, DEFAULT_DETAIL_LEVEL));
        // A non-null fallback is given, so a missing key never triggers the null check in
        // setVegetationFolder.
        result.setVegetationFolder(preferences.get(VEGETATION_FOLDER, ""));
        result.setGroundHugging(preferences.getBoolean(GROUND_HUGGING, DEFAULT_GROUND_HUGGING));
        result.setSatelliteBlend(preferences.getInt(SATELLITE_BLEND, DEFAULT_SATELLITE_BLEND));
        result.setSatelliteZoom(preferences.getInt(SATELLITE_ZOOM, DEFAULT_SATELLITE_ZOOM));
        result.setPhysicalAtmosphere(preferences.getBoolean(PHYSICAL_ATMOSPHERE, DEFAULT_PHYSICAL_ATMOSPHERE));
        return result;
    }

    public static void saveToPreferences(TerrainConfig terrainConfig) {
        Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        preferences.putInt(VIEW_DISTANCE, terrainConfig.getViewDistance());
        preferences.putBoolean(USE_PHYSICS, terrainConfig.isUsePhysics());
        preferences.putInt(DETAIL_LEVEL, terrainConfig.getDetailLevel());
        // Preferences.put throws on a null value, so the vegetation folder must have been set
        // before saving.
        preferences.put(VEGETATION_FOLDER, terrainConfig.getVegetationFolder());
        preferences.putBoolean(GROUND_HUGGING, terrainConfig.isGroundHugging());
        preferences.putInt(SATELLITE_BLEND, terrainConfig.getSatelliteBlend());
        preferences.putInt(SATELLITE_ZOOM, terrainConfig.getSatelliteZoom());
        preferences.putBoolean(PHYSICAL_ATMOSPHERE, terrainConfig.isPhysicalAtmosphere());
    }

    @Override
    public String toString() {
        // vegetationFolder and groundHugging are not part of this text.
        return "usePhysics=" + usePhysics +
                " viewDistance=" + viewDistance +
                " detailLevel=" + detailLevel +
                " satelliteBlend=" + satelliteBlend +
                " satelliteZoom=" + satelliteZoom +
                " physicalAtmosphere=" + physicalAtmosphere;
    }

}
