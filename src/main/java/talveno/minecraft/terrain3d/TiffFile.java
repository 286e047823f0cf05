/*
 * Reads GeoTIFF elevation rasters through GeoTools into ArcAsciiFile grids and works out an EPSG
 * code for their coordinate system. readTiffFile copies band 0 of the whole coverage into a float
 * array indexed by x then y, clamping negative samples to zero while recording the range of the
 * others. It pairs that array with a header built by getHeaderFromTif. calculateEPSGCode tries
 * three sources in order: a direct EPSG lookup, the text of the CRS name, and then a UTM code
 * rebuilt from transverse Mercator parameters and a datum table. Each public method opens its own
 * GeoTiffReader and disposes it before returning.
 */
package talveno.minecraft.terrain3d;

import java.awt.geom.Rectangle2D;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.geotools.api.parameter.ParameterNotFoundException;
import org.geotools.api.parameter.ParameterValueGroup;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.crs.ProjectedCRS;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.imageio.geotiff.GeoTiffIIOMetadataDecoder;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.geometry.GeneralBounds;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.util.factory.Hints;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.CoordinateTranslator;

public class TiffFile {
        public static ArcAsciiFile readTiffFile(File file) throws IOException {
            GeoTiffReader reader = new GeoTiffReader(file, new Hints());

            try {
                // Passing null reads the full coverage with the reader's default parameters.
                GridCoverage2D grid = reader.read(null);
                Raster gridData = grid.getRenderedImage().getData();
                int width = gridData.getWidth();
                int height = gridData.getHeight();
                ArcAsciiFileHeader header = getHeaderFromTif(reader);
                // Indexed [x][y], so data[x] holds column x and the array is width by height.
                float[][] data = new float[width][height];

                // The range covers only non-negative samples: for samples -3, 5 and 12, min is 5
                // and max is 12 while the stored values are 0, 5 and 12. If no sample is
                // non-negative, min stays Float.MAX_VALUE and max stays 0.
                float min = Float.MAX_VALUE;
                float max = 0f;
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        float value = gridData.getSampleFloat(x, y, 0);
                        if (value >= 0) {
                            max = Math.max(max, value);
                            min = Math.min(min, value);
                        }
                        // negative values are clamped to zero
                        value = Math.max(0f, value);

                        data[x][y] = value;
                    }
                }
                return new ArcAsciiFile(header, data, max, min);
            } finally {
                // The reader is released even when reading or building the header throws.
                reader.dispose();
            }
        }

    public static String calculateEPSGCode(File file) throws IOException {
        GeoTiffReader reader = new GeoTiffReader(file, new Hints());
        CoordinateReferenceSystem crs = reader.getCoordinateReferenceSystem();
        String result = null;
        try {
            // The first source: an EPSG code matched directly from the CRS, converted to its
            // decimal text.
            Integer epsg = CRS.lookupEpsgCode(crs, false);
            if (epsg != null) {
                result = epsg.toString();
            }
        } catch (FactoryException e) {
            // A lookup failure leaves the result null, so the other sources are tried.
        }
        if (result == null) {
            // The second source: the code text of the CRS name, handed to CoordinateTranslator for
            // parsing; a null result moves on to the UTM calculation.
            ReferenceIdentifier id = crs.getName();
            result = CoordinateTranslator.getEpsgCodeFromFileText(id.getCode());
        }
        if (result == null) {
            result = calculateUtmEpsgCode(crs);
        }
        // Disposed only after all three lookups, since the CRS obtained from the reader is used
        // throughout.
        reader.dispose();
        System.out.println("EPSG CODE=" + result);
        return result;
    }

    // base datum EPSG code, northern hemisphere UTM prefix, southern hemisphere UTM prefix (-1 if unsupported)
    private static final int KNOWN_UTM_DATUMS[][] = {
            { 4326, 326 , 327},
            { 4283, -1 , 283},
            { 7844, -1 , 78},
            { 4269, 269 , -1},
            { 4258, 258 , -1},
            { 4230, 230 , -1}
    };


    /**
     * Returns an EPSG code only for a projected CRS whose parameters match UTM, meaning scale
     * 0.9996, false easting 500000 and false northing 0 for the north or 10000000 for the south,
     * on a datum listed in KNOWN_UTM_DATUMS. Otherwise it returns null.
     */
    private static String calculateUtmEpsgCode(CoordinateReferenceSystem crs) {
        if (!(crs instanceof ProjectedCRS)) {
            return null;
        }
        ProjectedCRS projectedCRS = (ProjectedCRS)crs;
        double centralMeridian;
        double falseNorthing;
        double falseEasting;
        double scaleFactor;
        try {
            ParameterValueGroup params = projectedCRS.getConversionFromBase().getParameterValues();
            centralMeridian = params.parameter("central_meridian").doubleValue();
            falseNorthing = params.parameter("false_northing").doubleValue();
            falseEasting = params.parameter("false_easting").doubleValue();
            scaleFactor = params.parameter("scale_factor").doubleValue();
        } catch (ParameterNotFoundException e) {
            // if these details can't be found we don't have a UTM
            return null;
        }

        // The false northing alone decides the hemisphere; a value that matches neither 0 nor
        // 10000000 fails the check below.
        boolean isNorth = isApprox(falseNorthing,  0);
        boolean isSouth = isApprox(falseNorthing,  10000000);
        if (!(isApprox(scaleFactor, 0.9996) && isApprox(falseEasting, 500000) && (isNorth || isSouth))) {
            return null;
        }
        // The datum comes from the base geographic CRS, not from the projected CRS itself.
        int datumId = lookupBaseEpsgCode(projectedCRS.getBaseCRS());
        if (datumId == -1) {
            return null;
        }
        for (int[] entry : KNOWN_UTM_DATUMS) {
            if (entry[0] == datumId) {
                // A -1 in the chosen column means the table has no code for that datum in this
                // hemisphere.
                int baseEpsg = isSouth ? entry[2] : entry[1];
                if (baseEpsg == -1) {
                    return null;
                }
                // UTM zones are 6 degrees wide starting at 180 west; a central meridian of 147
                // gives floor(327 / 6) + 1 = 55. On datum 4326 in the south that yields 327 * 100
                // + 55 = 32755, and on 4283 it yields 28355.
                int zone = (int)Math.floor((180.0 + centralMeridian) / 6.0) + 1;
                return Integer.toString(baseEpsg * 100 + zone);
            }
        }
        return null;

    }

    /**
     * An absolute tolerance of 0.01 applies alike to the scale factor near 1 and to false
     * northings in the millions.
     */
    private static boolean isApprox(double a, double b) {
        return Math.abs(a - b) < 0.01;
    }


    /**
     * Returns the first identifier whose code parses as an integer, in the set's iteration order,
     * or -1 when none does.
     */
    private static int getEpsgCode(Set<ReferenceIdentifier> identifiers) {
        for (ReferenceIdentifier identifier : identifiers) {
            try {
                return Integer.parseInt(identifier.getCode());
            } catch (NumberFormatException e) {
                // not numeric, try the next identifier
            }
        }
        return -1;
    }

    /**
     * Numeric identifiers already attached to the CRS are tried before the slower EPSG database
     * lookup; -1 means both failed.
     */
    private static int lookupBaseEpsgCode(CoordinateReferenceSystem crs) {
        int result = getEpsgCode(crs.getIdentifiers());
        if (result != -1) {
            return result;
        }
        Integer epsg;
        try {
            epsg = CRS.lookupEpsgCode(crs, false);
            if (epsg != null) {
                return epsg;
            }
        } catch (FactoryException e) {
            // do nothing
        }
        return -1;
    }

    public static ArcAsciiFileHeader getHeaderFromTif(File file) throws IOException {

        GeoTiffReader reader = new GeoTiffReader(file, new Hints());
        ArcAsciiFileHeader result = getHeaderFromTif(reader);
        reader.dispose();
        return result;
    }


    private static ArcAsciiFileHeader getHeaderFromTif(GeoTiffReader reader) throws IOException {
        // The header origin is the minimum x and minimum y of the envelope, each truncated to an
        // int.
        GeneralBounds originalEnvelope = reader.getOriginalEnvelope();
        Rectangle2D rectangle = originalEnvelope.toRectangle2D();

        GeoTiffIIOMetadataDecoder meta = reader.getMetadata();
        // The pixel scale is truncated to an int, so a scale below 1, such as 0.3, becomes 0 and
        // triggers the fallback below.
        int cellSize = (int) meta.getModelPixelScales().getScaleX();

        // without a usable pixel scale, calculate the cell size from the envelope
        if (cellSize < 1) {
            GridCoverage2D grid = reader.read(null);
            Raster gridData = grid.getRenderedImage().getData();
            int width = gridData.getWidth();
            ReferencedEnvelope envelope = grid.getGridGeometry().getEnvelope2D();
            // For example, an envelope 3000 units wide over 1000 pixels gives a cell size of 3;
            // this value is truncated as well.
            cellSize = (int) (envelope.getWidth() / width);
        }

        // The size comes from the image layout, which does not require reading the raster.
        int width = reader.getImageLayout().getWidth(null);
        int height = reader.getImageLayout().getHeight(null);
        // The grid size, origin and cell size are handed to ArcAsciiFileHeader in this argument
        // order.
        return new ArcAsciiFileHeader((int)rectangle.getX(), (int)rectangle.getY(), cellSize, width, height);

    }
}
