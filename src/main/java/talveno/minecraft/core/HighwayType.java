package talveno.minecraft.core;

/**
 * The kinds of linear feature drawn into the terrain. Each has a byte code, greater than zero, that is stored in the
 * OSM feature rasters (0 means no feature).
 */
public enum HighwayType {
	FIRETRAIL((byte) 1),
	PAVED_ROAD((byte) 2),
	RIVER((byte) 3),
	STREAM((byte) 4),
	WALKING_TRACK((byte) 5),
	GPS((byte) 6);

	private final byte code;

	HighwayType(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

	/**
	 * @return the type with the given code, or null for an unknown code
	 */
	public static HighwayType lookupHighwayType(byte code) {
		for (HighwayType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
