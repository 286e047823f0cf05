// Stand-in for GeoTools' org.geotools.gce.geotiff.GeoTiffReader (and, nested, JAI's ImageLayout), written from its
// caller (TiffFile). It reads GeoTIFF through the JDK's own javax.imageio TIFF plug-in.
package org.geotools.gce.geotiff;

import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.geotools.api.parameter.ParameterNotFoundException;
import org.geotools.api.parameter.ParameterValue;
import org.geotools.api.parameter.ParameterValueGroup;
import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.crs.ProjectedCRS;
import org.geotools.api.referencing.operation.Conversion;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.grid.io.imageio.geotiff.GeoTiffIIOMetadataDecoder;
import org.geotools.coverage.grid.io.imageio.geotiff.PixelScale;
import org.geotools.geometry.GeneralBounds;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.factory.Hints;

/**
 * Reads the first image of a GeoTIFF and its georeferencing: the extent from ModelTiepoint (33922) and
 * ModelPixelScale (33550), and the coordinate reference system from the GeoKeyDirectory (34735, with
 * GeoDoubleParams 34736 and GeoAsciiParams 34737). The file stays open until {@link #dispose()}.
 */
public class GeoTiffReader {
    private static final int TAG_MODEL_PIXEL_SCALE = 33550;
    private static final int TAG_MODEL_TIEPOINT = 33922;
    private static final int TAG_GEO_KEY_DIRECTORY = 34735;
    private static final int TAG_GEO_DOUBLE_PARAMS = 34736;
    private static final int TAG_GEO_ASCII_PARAMS = 34737;

    private static final int GT_MODEL_TYPE = 1024;
    private static final int GT_RASTER_TYPE = 1025;
    private static final int GT_CITATION = 1026;
    private static final int GEOGRAPHIC_TYPE = 2048;
    private static final int GEOG_CITATION = 2049;
    private static final int PROJECTED_CS_TYPE = 3072;
    private static final int PCS_CITATION = 3073;
    private static final int PROJ_NAT_ORIGIN_LONG = 3080;
    private static final int PROJ_FALSE_EASTING = 3082;
    private static final int PROJ_FALSE_NORTHING = 3083;
    private static final int PROJ_CENTER_LONG = 3088;
    private static final int PROJ_SCALE_AT_NAT_ORIGIN = 3092;

    private static final int MODEL_TYPE_PROJECTED = 1;
    private static final int RASTER_PIXEL_IS_POINT = 2;
    private static final int USER_DEFINED = 32767;

    private final ImageInputStream input;
    private final ImageReader imageReader;
    /** GeoKey values by key id: Integer (SHORT), Double (first of the doubles) or String (without the '|'). */
    private final Map<Integer, Object> geoKeys = new HashMap<>();
    private final Rectangle2D extent;
    private final double scaleX;
    private final ImageLayout imageLayout;

    /**
     * Opens the file and reads its GeoTIFF tags; the pixels are read by {@link #read(Object[])}.
     *
     * @throws IOException when the file is not a TIFF or lacks ModelTiepoint or ModelPixelScale
     */
    public GeoTiffReader(File file, Hints hints) throws IOException {
        input = ImageIO.createImageInputStream(file);
        if (input == null) {
            throw new FileNotFoundException(file.toString());
        }
        imageReader = ImageIO.getImageReadersByFormatName("tiff").next();
        try {
            imageReader.setInput(input);
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(imageReader.getImageMetadata(0));
            readGeoKeys(directory);

            TIFFField scale = directory.getTIFFField(TAG_MODEL_PIXEL_SCALE);
            TIFFField tiepoint = directory.getTIFFField(TAG_MODEL_TIEPOINT);
            if (scale == null || tiepoint == null) {
                throw new IOException("No ModelPixelScale or ModelTiepoint in " + file);
            }
            scaleX = scale.getAsDouble(0);
            double scaleY = scale.getAsDouble(1);
            int width = imageReader.getWidth(0);
            int height = imageReader.getHeight(0);
            // The tiepoint ties raster (I, J) to model (X, Y); raster rows run south from the north edge.
            double west = tiepoint.getAsDouble(3) - tiepoint.getAsDouble(0) * scaleX;
            double north = tiepoint.getAsDouble(4) + tiepoint.getAsDouble(1) * scaleY;
            if (Integer.valueOf(RASTER_PIXEL_IS_POINT).equals(geoKeys.get(GT_RASTER_TYPE))) {
                // the tiepoint names a pixel centre, not its north-west corner
                west -= scaleX / 2;
                north += scaleY / 2;
            }
            extent = new Rectangle2D.Double(west, north - height * scaleY, width * scaleX, height * scaleY);
            imageLayout = new ImageLayout(width, height);
        } catch (IOException | RuntimeException e) {
            dispose();
            throw e;
        }
    }

    private void readGeoKeys(TIFFDirectory directory) {
        TIFFField keyDirectory = directory.getTIFFField(TAG_GEO_KEY_DIRECTORY);
        if (keyDirectory == null) {
            return;
        }
        TIFFField doubles = directory.getTIFFField(TAG_GEO_DOUBLE_PARAMS);
        TIFFField asciiField = directory.getTIFFField(TAG_GEO_ASCII_PARAMS);
        // offsets count characters across the whole field, whose strings are NUL separated
        StringBuilder ascii = new StringBuilder();
        for (int i = 0; asciiField != null && i < asciiField.getCount(); i++) {
            ascii.append(asciiField.getAsString(i)).append('\0');
        }
        // header: version, revision, minor revision, number of keys; then 4 shorts per key
        int keyCount = keyDirectory.getAsInt(3);
        for (int k = 0; k < keyCount; k++) {
            int entry = 4 + 4 * k;
            int id = keyDirectory.getAsInt(entry);
            int location = keyDirectory.getAsInt(entry + 1);
            int count = keyDirectory.getAsInt(entry + 2);
            int value = keyDirectory.getAsInt(entry + 3);
            if (location == 0) {
                geoKeys.put(id, value);
            } else if (location == TAG_GEO_DOUBLE_PARAMS && doubles != null) {
                geoKeys.put(id, doubles.getAsDouble(value));
            } else if (location == TAG_GEO_ASCII_PARAMS) {
                String text = ascii.substring(value, Math.min(ascii.length(), value + count));
                geoKeys.put(id, text.endsWith("|") ? text.substring(0, text.length() - 1) : text);
            }
        }
    }

    /**
     * Reads the whole first image.
     *
     * @param parameters read parameters; none are supported, so pass null
     */
    public GridCoverage2D read(Object[] parameters) throws IOException {
        RenderedImage image = imageReader.read(0);
        ReferencedEnvelope envelope = new ReferencedEnvelope(extent.getMinX(), extent.getMaxX());
        return new GridCoverage2D(image, new GridGeometry2D(envelope));
    }

    /** Closes the file. */
    public void dispose() throws IOException {
        imageReader.dispose();
        input.close();
    }

    /**
     * A projected system when GTModelTypeGeoKey says so (or, without it, when ProjectedCSTypeGeoKey is given), else a
     * geographic one. Its identifier is the EPSG code of ProjectedCSTypeGeoKey or GeographicTypeGeoKey unless that
     * is user-defined; its name is the citation. A projected system's parameters come from the user-defined
     * projection keys, its base system from GeographicTypeGeoKey.
     */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        Object modelType = geoKeys.get(GT_MODEL_TYPE);
        boolean projected = modelType == null ? geoKeys.containsKey(PROJECTED_CS_TYPE)
                : modelType.equals(MODEL_TYPE_PROJECTED);
        Crs base = new Crs(citation(GEOG_CITATION), geoKeys.get(GEOGRAPHIC_TYPE));
        if (!projected) {
            return base;
        }
        return new Projected(citation(PCS_CITATION), geoKeys.get(PROJECTED_CS_TYPE), base);
    }

    private String citation(int key) {
        Object name = geoKeys.getOrDefault(key, geoKeys.get(GT_CITATION));
        return name instanceof String ? (String) name : "unnamed";
    }

    /** The extent in map units, (x, y) its south-west corner. */
    public GeneralBounds getOriginalEnvelope() {
        return new GeneralBounds(extent);
    }

    public GeoTiffIIOMetadataDecoder getMetadata() {
        return new GeoTiffIIOMetadataDecoder(new PixelScale(scaleX));
    }

    public ImageLayout getImageLayout() {
        return imageLayout;
    }

    /**
     * Stand-in for JAI's javax.media.jai.ImageLayout: the pixel size of the image.
     */
    public static class ImageLayout {
        private final int width;

        private final int height;

        ImageLayout(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** The width in pixels; the fallback image is not needed, as the width is always known. */
        public int getWidth(RenderedImage fallback) {
            return width;
        }

        /** The height in pixels; the fallback image is not needed, as the height is always known. */
        public int getHeight(RenderedImage fallback) {
            return height;
        }
    }

    private static class Crs implements CoordinateReferenceSystem {
        private final String name;

        private final Set<ReferenceIdentifier> identifiers;

        Crs(String name, Object epsgCode) {
            this.name = name;
            boolean known = epsgCode instanceof Integer && !epsgCode.equals(USER_DEFINED);
            ReferenceIdentifier code = () -> epsgCode.toString();
            this.identifiers = known ? Set.of(code) : Set.of();
        }

        @Override
        public ReferenceIdentifier getName() {
            return () -> name;
        }

        @Override
        public Set<ReferenceIdentifier> getIdentifiers() {
            return identifiers;
        }
    }

    private final class Projected extends Crs implements ProjectedCRS {
        private final CoordinateReferenceSystem base;

        Projected(String name, Object epsgCode, CoordinateReferenceSystem base) {
            super(name, epsgCode);
            this.base = base;
        }

        @Override
        public Conversion getConversionFromBase() {
            return () -> this::parameter;
        }

        private ParameterValue parameter(String name) {
            Object value = switch (name) {
                case "central_meridian" -> geoKeys.getOrDefault(PROJ_NAT_ORIGIN_LONG, geoKeys.get(PROJ_CENTER_LONG));
                case "false_easting" -> geoKeys.get(PROJ_FALSE_EASTING);
                case "false_northing" -> geoKeys.get(PROJ_FALSE_NORTHING);
                case "scale_factor" -> geoKeys.get(PROJ_SCALE_AT_NAT_ORIGIN);
                default -> null;
            };
            if (!(value instanceof Double)) {
                throw new ParameterNotFoundException(name);
            }
            return () -> (Double) value;
        }

        @Override
        public CoordinateReferenceSystem getBaseCRS() {
            return base;
        }
    }
}
