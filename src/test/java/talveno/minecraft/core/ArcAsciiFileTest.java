/*
 * Checks reading and resampling of ArcInfo ASCII grids, and building grid headers from tile file
 * names alone. The first test writes a 4 by 4 grid to a temporary folder, reads it back and halves
 * its resolution; the second parses names without touching any file.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArcAsciiFileTest {

	@Test
	void readsRowsFromTheNorthAndResamplesToCoarserCells(@TempDir Path folder) throws IOException {
		File asc = folder.resolve("X_4566788_1m.asc").toFile();
		// The header keywords are in mixed case, so the test also relies on them being matched
		// regardless of case; the cell values follow with one grid row per line.
		Files.writeString(asc.toPath(), "NCOLS 4\nnrows 4\nXLLCORNER 456000.000\nyllcorner 6788000.000\n"
				+ "CellSize 1.0000\nNODATA_value -9999\n"
				+ "1 2 3 4 \n5 6 7 8 \n9 10 11 -9999 \n13 14 15 16 \n");
		assertEquals(456000, ArcAsciiFileHeader.getHeaderFromFile(asc).getXllcorner());

		ArcAsciiFile file = ArcAsciiFile.readArcFile(asc);
		assertEquals(6788000, file.getYllcorner());
		assertEquals(1, file.getCellSize());
		// [col][row], row 0 north: the first line is the north edge.
		assertEquals(2f, file.getData()[1][0]);
		assertEquals(13f, file.getData()[0][3]);
		assertEquals(-9999f, file.getData()[3][2]);
		// The minimum is 1 rather than -9999, so cells holding the NODATA value are left out of
		// the elevation range.
		assertEquals(1f, file.getMinElevation());
		assertEquals(16f, file.getMaxElevation());

		ArcAsciiFile coarse = ArcAsciiFile.changeCellSize(file, 2);
		assertEquals(2, coarse.getNumberOfColumns());
		assertEquals(2, coarse.getNumberOfRows());
		assertEquals(456000, coarse.getXllcorner());
		assertEquals(6788000, coarse.getYllcorner());
		// Cell size 2 keeps every second column and row rather than averaging: column 0 takes 1
		// from row 0 and 9 from row 2, which is also why the maximum drops to 11.
		assertArrayEquals(new float[]{1, 9}, coarse.getData()[0]);
		assertArrayEquals(new float[]{3, 11}, coarse.getData()[1]);
		assertEquals(1f, coarse.getMinElevation());
		assertEquals(11f, coarse.getMaxElevation());
	}

	@Test
	void headerFromTileNameTakesKeyAndCellMarker() {
		// As NswTileConverter names its output.
		ArcAsciiFileHeader header = ArcAsciiFileHeader.getHeaderFromPng("Sydney201304-LID1-AHD_3186250_56_0002_0002_2m.png");
		// The key 3186250 gives 318 km east and 6250 km north; a 2000 m tile at 2 m cells is 1000
		// cells each way, and at 1 m, as below, 2000.
		assertEquals(318000, header.getXllcorner());
		assertEquals(6250000, header.getYllcorner());
		assertEquals(2, header.getCellSize());
		assertEquals(1000, header.getNumberOfColumns());
		assertEquals(1000, header.getNumberOfRows());

		assertEquals(2000, ArcAsciiFileHeader.getHeaderFromPng("T_5125250_1m.jxl").getNumberOfRows());
		// As ElevationRepository keys "_DEM_" names.
		assertEquals(6788000, ArcAsciiFileHeader.getHeaderFromPng("A_B_C_DEM_456000_6788000_1m.asc").getYllcorner());
		assertNull(ArcAsciiFileHeader.getHeaderFromPng("world.html"));
	}
}
