package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.Point;

class UsgsTileConverterTest {

	@Test
	void sidecarNamesTheProjectionAndIsListedFirst(@TempDir Path folder) throws IOException {
		File html = folder.resolve("blue_png.html").toFile();
		UsgsTileConverter.writeSidecar(html, "28356");
		assertEquals("28356", CoordinateTranslator.getEPSGCodeFromFile(html));
		// Sydney Opera House, in zone 56 at about E 334.9 km, N 6252.3 km.
		Point opera = CoordinateTranslator.getTranslatorFromFile(html)
				.convertGpsToAsc(new CoordinateImpl(-33.8568, 151.2153));
		assertEquals(334, opera.getX() / 1000);
		assertEquals(6252, opera.getY() / 1000);

		Files.createFile(folder.resolve("B_3186250_2m.png"));
		Files.createFile(folder.resolve("A_3186252_2m.png"));
		Files.createFile(folder.resolve("A_3186252_2m.jxl"));
		UsgsTileConverter.writeFileList(folder.toFile(), "blue_png", ".png");
		assertEquals(List.of("blue_png.html", "A_3186252_2m.png", "B_3186250_2m.png"),
				Files.readAllLines(folder.resolve("fileList_blue_png.txt")));
	}
}
