// Stand-in for GeoTools' org.geotools.coverage.grid.io.imageio.geotiff.GeoTiffIIOMetadataDecoder, written from its
// caller (TiffFile).
package org.geotools.coverage.grid.io.imageio.geotiff;

/**
 * The GeoTIFF metadata of a file, as decoded by GeoTiffReader.
 */
public class GeoTiffIIOMetadataDecoder {
    private final PixelScale modelPixelScales;

    public GeoTiffIIOMetadataDecoder(PixelScale modelPixelScales) {
        this.modelPixelScales = modelPixelScales;
    }

    public PixelScale getModelPixelScales() {
        return modelPixelScales;
    }
}
