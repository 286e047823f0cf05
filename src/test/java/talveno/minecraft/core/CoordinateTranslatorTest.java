package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CoordinateTranslatorTest {

	/** An ESRI .prj as GIS tools write it for GDA94 / MGA zone 55. */
	private static final String MGA55_PRJ = "PROJCS[\"GDA_1994_MGA_Zone_55\",GEOGCS[\"GCS_GDA_1994\","
			+ "DATUM[\"D_GDA_1994\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],"
			+ "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
			+ "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",10000000.0],"
			+ "PARAMETER[\"Central_Meridian\",147.0],PARAMETER[\"Scale_Factor\",0.9996],"
			+ "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";

	@Test
	void prjTextMapsPublishedPointToMgaAndBack() {
		CoordinateTranslator translator = CoordinateTranslator.getTranslatorFromFileText(MGA55_PRJ);
		// Flinders Peak, the GDA94 technical manual's worked example: E 273741.297 N 5796489.777.
		Coordinate flindersPeak = new CoordinateImpl(-(37 + 57 / 60.0 + 3.7203 / 3600), 144 + 25 / 60.0 + 29.5244 / 3600);
		assertEquals(new Point(273741, 5796489), translator.convertGpsToAsc(flindersPeak));

		Coordinate back = translator.convertAscToGps(273741, 5796489);
		// A whole metre south-west of the point, about 1e-5 degrees.
		assertEquals(flindersPeak.getLatitude(), back.getLatitude(), 2e-5);
		assertEquals(flindersPeak.getLongitude(), back.getLongitude(), 2e-5);
	}

	@Test
	void codesComeFromNamesAuthoritiesAndParameters() {
		assertEquals("28355", CoordinateTranslator.getEpsgCodeFromFileText(MGA55_PRJ));
		// CRS names, as TiffFile passes them.
		assertEquals("28356", CoordinateTranslator.getEpsgCodeFromFileText("GDA94 / MGA zone 56"));
		assertEquals("7855", CoordinateTranslator.getEpsgCodeFromFileText("GDA2020 / MGA zone 55"));
		assertEquals("32633", CoordinateTranslator.getEpsgCodeFromFileText("WGS 84 / UTM zone 33N"));
		assertEquals("32756", CoordinateTranslator.getEpsgCodeFromFileText("WGS 84 / UTM zone 56S"));
		assertEquals("26913", CoordinateTranslator.getEpsgCodeFromFileText("NAD_1983_UTM_Zone_13N"));
		// OGC WKT: the outer authority wins over the datum's, even when the datum has a UTM-like number.
		assertEquals("7856", CoordinateTranslator.getEpsgCodeFromFileText("PROJCS[\"GDA2020 / MGA zone 56\","
				+ "GEOGCS[\"GDA2020\",AUTHORITY[\"EPSG\",\"7844\"]],AUTHORITY[\"EPSG\",\"7856\"]]"));
	}

	@Test
	void unknownProjectionGivesNoCodeAndNoTranslator() {
		String lambert = "PROJCS[\"GDA94 / NSW Lambert\",PROJECTION[\"Lambert_Conformal_Conic_2SP\"],"
				+ "PARAMETER[\"central_meridian\",147],PARAMETER[\"false_easting\",9300000],"
				+ "PARAMETER[\"false_northing\",4500000]]";
		assertNull(CoordinateTranslator.getEpsgCodeFromFileText(lambert));
		assertNull(CoordinateTranslator.getEpsgCodeFromFileText("WGS 84"));
		// No hemisphere for a datum that has both.
		assertNull(CoordinateTranslator.getEpsgCodeFromFileText("WGS 84 / UTM zone 56"));
		assertThrows(IllegalArgumentException.class, () -> CoordinateTranslator.getTranslatorFromFileText(lambert));
		assertThrows(IllegalArgumentException.class, () -> CoordinateTranslator.getCoordinateTranslatorFromEPSGCode("4326"));
	}
}
