package talveno.minecraft.core.satellite;

/**
 * Conversions between geographic coordinates and Web Mercator pixel
 * coordinates: a single virtual map that is {@code 256 * 2^zoom} pixels wide and
 * tall, with the whole world mapped onto it.
 */
public final class WebMercator {
    public static final int TILE_SIZE = 256;

    private WebMercator() {
        // utility class
    }

    public static double longitudeToPixelX(double longitude, int zoom) {
        // Longitude -180 maps to 0 and +180 to the full world width.
        return ((longitude + 180.0) / 360.0) * worldSizeInPixels(zoom);
    }

    public static double latitudeToPixelY(double latitude, int zoom) {
        double latRad = Math.toRadians(latitude);
        // Latitude 0 maps to half the height. y grows southwards and diverges towards the poles.
        return ((1 - Math.log(Math.tan(latRad) + (1 / Math.cos(latRad))) / Math.PI) / 2)
                * worldSizeInPixels(zoom);
    }

    private static double worldSizeInPixels(int zoom) {
        // At zoom 0 the world is a single 256-pixel tile.
        return (double) TILE_SIZE * (1L << zoom);
    }
}
