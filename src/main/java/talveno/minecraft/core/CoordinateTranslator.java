package talveno.minecraft.core;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts GPS (WGS 84) coordinates to and from the projected "asc" metres of the elevation
 * data. Only the UTM projections of the datums below are known; the EPSG code of each is
 * prefix * 100 + zone. Instances are safe to share between threads.
 */
public class CoordinateTranslator {

    /**
     * A datum with UTM zones: names as they appear in projection texts (upper case, without
     * spaces or punctuation), the north and south EPSG prefixes (-1 when there is none), the
     * lowest zone with a code, and the proj4 datum parameters.
     */
    private enum UtmDatum {
        GDA2020(new String[]{"GDA2020"}, -1, 78, 46, "+ellps=GRS80 +towgs84=0,0,0,0,0,0,0"),
        GDA94(new String[]{"GDA94", "GDA1994"}, -1, 283, 1, "+ellps=GRS80 +towgs84=0,0,0,0,0,0,0"),
        NAD83(new String[]{"NAD83", "NAD1983", "NORTHAMERICAN1983", "NORTHAMERICANDATUM1983"}, 269, -1, 1,
                "+datum=NAD83"),
        ETRS89(new String[]{"ETRS89", "ETRS1989"}, 258, -1, 1, "+ellps=GRS80 +towgs84=0,0,0,0,0,0,0"),
        ED50(new String[]{"ED50", "ED1950", "EUROPEAN1950", "EUROPEANDATUM1950"}, 230, -1, 1,
                "+ellps=intl +towgs84=-87,-98,-121,0,0,0,0"),
        // Last, because "TOWGS84" appears in the texts of other datums.
        WGS84(new String[]{"WGS84", "WGS1984"}, 326, 327, 1, "+datum=WGS84");

        final String[] names;
        final int northPrefix;
        final int southPrefix;
        final int lowestZone;
        final String proj4;

        UtmDatum(String[] names, int northPrefix, int southPrefix, int lowestZone, String proj4) {
            this.names = names;
            this.northPrefix = northPrefix;
            this.southPrefix = southPrefix;
            this.lowestZone = lowestZone;
            this.proj4 = proj4;
        }
    }

    /**
     * An EPSG code in any of "EPSG:28356", AUTHORITY["EPSG","28356"] or ID["EPSG",28356].
     */
    private static final Pattern EPSG_CODE = Pattern.compile("(?i)EPSG\\W{1,3}(\\d{4,5})");

    /**
     * "MGA zone 56", "UTM_Zone_13N", "UTM zone 56S".
     */
    private static final Pattern ZONE = Pattern.compile("(?i)zone[\\s_]*(\\d{1,2})([NS])?\\b");

    /**
     * A WKT parameter such as PARAMETER["Central_Meridian",153.0].
     */
    private static final Pattern PARAMETER = Pattern.compile("(?i)PARAMETER\\[\\s*\"([^\"]+)\"\\s*,\\s*([-+0-9.eE]+)");

    private static final String GPS_PARAMETERS = "+proj=longlat +datum=WGS84 +no_defs";

    private final String epsgCode;
    private final String projectedParameters;

    /**
     * proj4j transforms keep working state, so every thread gets its own pair.
     */
    private final ThreadLocal<CoordinateTransform> gpsToAsc = ThreadLocal.withInitial(() -> createTransform(true));
    private final ThreadLocal<CoordinateTransform> ascToGps = ThreadLocal.withInitial(() -> createTransform(false));

    private CoordinateTranslator(String epsgCode, String projectedParameters) {
        this.epsgCode = epsgCode;
        this.projectedParameters = projectedParameters;
    }

    private CoordinateTransform createTransform(boolean fromGps) {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateReferenceSystem gps = crsFactory.createFromParameters("WGS84", GPS_PARAMETERS);
        CoordinateReferenceSystem projected = crsFactory.createFromParameters("EPSG:" + epsgCode, projectedParameters);
        CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
        return fromGps ? transformFactory.createTransform(gps, projected) : transformFactory.createTransform(projected, gps);
    }

    /**
     * @return the projected position, rounded down to whole metres
     */
    public Point convertGpsToAsc(Coordinate coordinate) {
        ProjCoordinate result = gpsToAsc.get().transform(
                new ProjCoordinate(coordinate.getLongitude(), coordinate.getLatitude()), new ProjCoordinate());
        return new Point((int) Math.floor(result.x), (int) Math.floor(result.y));
    }

    public Coordinate convertAscToGps(Point point) {
        return convertAscToGps(point.getX(), point.getY());
    }

    public Coordinate convertAscToGps(int x, int y) {
        ProjCoordinate result = ascToGps.get().transform(new ProjCoordinate(x, y), new ProjCoordinate());
        return new CoordinateImpl(result.y, result.x);
    }

    /**
     * @param text an ESRI .prj (WKT) or the .html sidecar written by UsgsTileConverter
     * @throws IllegalArgumentException if the text names no known UTM projection
     */
    public static CoordinateTranslator getTranslatorFromFileText(String text) {
        String code = getEpsgCodeFromFileText(text);
        if (code == null) {
            throw new IllegalArgumentException("Unsupported projection: " + text);
        }
        return getCoordinateTranslatorFromEPSGCode(code);
    }

    /**
     * Reads a .prj or .html file, as getTranslatorFromFileText.
     */
    public static CoordinateTranslator getTranslatorFromFile(File file) throws IOException {
        String code = getEPSGCodeFromFile(file);
        if (code == null) {
            throw new IllegalArgumentException("Unsupported projection in " + file);
        }
        return getCoordinateTranslatorFromEPSGCode(code);
    }

    /**
     * @param epsgCode "28356" or "EPSG:28356"
     * @throws IllegalArgumentException if the code is not a known UTM projection
     */
    public static CoordinateTranslator getCoordinateTranslatorFromEPSGCode(String epsgCode) {
        String digits = epsgCode == null ? "" : epsgCode.trim().replaceFirst("(?i)^EPSG:", "");
        UtmDatum datum = digits.matches("\\d{4,5}") ? lookupDatum(Integer.parseInt(digits)) : null;
        if (datum == null) {
            throw new IllegalArgumentException("Not a supported EPSG code: " + epsgCode);
        }
        int code = Integer.parseInt(digits);
        boolean south = code / 100 == datum.southPrefix;
        String parameters = "+proj=utm +zone=" + (code % 100) + (south ? " +south " : " ") + datum.proj4 +
                " +units=m +no_defs";
        return new CoordinateTranslator(digits, parameters);
    }

    /**
     * @return the EPSG code named by a .prj or .html file, or null when it names no known UTM
     * projection
     */
    public static String getEPSGCodeFromFile(File file) throws IOException {
        return getEpsgCodeFromFileText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Finds the EPSG code of a UTM projection in a WKT text, an .html sidecar or a CRS name such as
     * "GDA94 / MGA zone 56" or "WGS 84 / UTM zone 33N". An explicit EPSG code is used first (the
     * last one in the text, which in WKT belongs to the outermost definition). Otherwise the datum
     * is recognised by name, the zone from the central meridian parameter or from "zone NN", and
     * the hemisphere from the false northing, the zone's N/S letter, or the datum when it only has
     * one.
     *
     * @return for example "28356", or null when the text names no known UTM projection
     */
    public static String getEpsgCodeFromFileText(String text) {
        if (text == null) {
            return null;
        }
        String result = null;
        Matcher codes = EPSG_CODE.matcher(text);
        while (codes.find()) {
            if (lookupDatum(Integer.parseInt(codes.group(1))) != null) {
                result = codes.group(1);
            }
        }
        if (result != null) {
            return result;
        }

        UtmDatum datum = findDatum(text);
        if (datum == null) {
            return null;
        }

        Map<String, Double> parameters = new HashMap<>();
        Matcher parameterMatcher = PARAMETER.matcher(text);
        while (parameterMatcher.find()) {
            try {
                parameters.put(parameterMatcher.group(1).toLowerCase(Locale.ROOT).replace(' ', '_'),
                        Double.parseDouble(parameterMatcher.group(2)));
            } catch (NumberFormatException e) {
                // not a number, so not one of the parameters used here
            }
        }
        Double centralMeridian = parameters.getOrDefault("central_meridian", parameters.get("longitude_of_natural_origin"));
        Double scaleFactor = parameters.getOrDefault("scale_factor", parameters.get("scale_factor_at_natural_origin"));
        Double falseEasting = parameters.get("false_easting");
        Double falseNorthing = parameters.get("false_northing");
        if ((scaleFactor != null && !isApprox(scaleFactor, 0.9996)) ||
                (falseEasting != null && !isApprox(falseEasting, 500000))) {
            return null;
        }

        Matcher zoneMatcher = ZONE.matcher(text);
        boolean hasZone = zoneMatcher.find();
        int zone;
        if (centralMeridian != null) {
            // UTM zones are 6 degrees wide starting at 180W, so 153 gives zone 56.
            zone = (int) Math.floor((180.0 + centralMeridian) / 6.0) + 1;
        } else if (hasZone) {
            zone = Integer.parseInt(zoneMatcher.group(1));
        } else {
            return null;
        }

        Boolean south = null;
        if (falseNorthing != null) {
            if (isApprox(falseNorthing, 10000000)) {
                south = true;
            } else if (isApprox(falseNorthing, 0)) {
                south = false;
            } else {
                return null;
            }
        } else if (hasZone && zoneMatcher.group(2) != null) {
            south = zoneMatcher.group(2).equalsIgnoreCase("S");
        } else if (datum.northPrefix == -1) {
            south = true;
        } else if (datum.southPrefix == -1) {
            south = false;
        }
        if (south == null) {
            return null;
        }

        int prefix = south ? datum.southPrefix : datum.northPrefix;
        if (prefix == -1) {
            return null;
        }
        int code = prefix * 100 + zone;
        return lookupDatum(code) == null ? null : String.valueOf(code);
    }

    private static UtmDatum findDatum(String text) {
        String normalised = text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        for (UtmDatum datum : UtmDatum.values()) {
            for (String name : datum.names) {
                if (normalised.contains(name)) {
                    return datum;
                }
            }
        }
        return null;
    }

    /**
     * @return the datum of a known UTM EPSG code, or null
     */
    private static UtmDatum lookupDatum(int code) {
        int prefix = code / 100;
        int zone = code % 100;
        for (UtmDatum datum : UtmDatum.values()) {
            if ((prefix == datum.northPrefix || prefix == datum.southPrefix) && zone >= datum.lowestZone && zone <= 60) {
                return datum;
            }
        }
        return null;
    }

    private static boolean isApprox(double a, double b) {
        return Math.abs(a - b) < 0.01;
    }
}
