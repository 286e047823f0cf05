package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class OutlinerTest {

    /**
     * A local folder may hold GeoTIFFs whose names carry no tile key (they are keyed by their contents): they get
     * no outline, and the keyed tile beside them still gets its four edges.
     */
    @Test
    void namesWithoutTileKeyAreSkipped() {
        Outliner outliner = new Outliner(name -> name.endsWith(".tif") || name.endsWith(".png"),
                List.of("tile_a.tif", "bm_2506262_2m.png", "bm.prj"),
                CoordinateTranslator.getCoordinateTranslatorFromEPSGCode("28356"));
        assertEquals(4, outliner.getLines().size());
    }
}
