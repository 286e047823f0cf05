package talveno.osm;

/**
 * The setting that sends every outgoing request to one other server, such as a stand-in on this machine. When the
 * environment variable {@value #VARIABLE} (or the system property {@value #PROPERTY}) holds a base URL such as
 * {@code http://localhost:8080}, {@code https://host/path?query} is requested as
 * {@code http://localhost:8080/host/path?query}. Unset, URLs are left as they are.
 */
public final class ServerSetting {
	public static final String VARIABLE = "TALVENO_TERRAIN3D_SERVER";

	public static final String PROPERTY = "talveno.terrain3d.server";

	private ServerSetting() {
	}

	public static String redirect(String url) {
		String server = System.getProperty(PROPERTY, System.getenv(VARIABLE));
		if (server == null || server.isBlank()) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		return server.replaceAll("/+$", "") + "/" + (schemeEnd < 0 ? url : url.substring(schemeEnd + 3));
	}
}
