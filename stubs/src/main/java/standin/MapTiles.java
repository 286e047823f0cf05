/*
 * Part of the stand-in servers (see StandInServer): stands in for the 2-D map and satellite tile
 * servers (NSW Topo, ESRI World Imagery, Tasmania Topo, USGS Topo and Imagery, OpenStreetMap and
 * CyclOSM tiles). Map tiles are plain colours with the tile's grid and z/x/y; satellite tiles are
 * shaded from the computed terrain where a world has one.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.Point;
import talveno.osm.GeoRectangle;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * 256 x 256 PNG tiles of the Web Mercator (slippy map) grid.
 */
final class MapTiles {
	private static final int SIZE = 256;
	private static final Color SATELLITE_GROUND = new Color(74, 86, 60);

	private MapTiles() {
	}

	static byte[] mapTile(String source, Color colour, SlippyTileNumber tile) throws IOException {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(colour);
		graphics.fillRect(0, 0, SIZE, SIZE);
		drawGridAndLabel(graphics, colour.darker(), new Color(60, 60, 60), source, tile);
		graphics.dispose();
		return png(image);
	}

	static byte[] satelliteTile(String source, SlippyTileNumber tile) throws IOException {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		GeoRectangle bounds = tile.getBounds().asGeoRectangle();
		double north = bounds.getMaxY();
		double south = bounds.getLatitude();
		double west = bounds.getLongitude();
		double east = bounds.getMaxX();
		boolean[] shaded = new boolean[SIZE * SIZE];
		boolean any = false;
		for (Landscape landscape : Landscapes.worlds()) {
			if (overlaps(landscape, south, west, north, east)) {
				any |= shade(image, shaded, landscape, new double[][] {
						projected(landscape, north, west), projected(landscape, north, east),
						projected(landscape, south, west), projected(landscape, south, east)});
			}
		}
		for (int i = 0; i < shaded.length; i++) {
			if (!shaded[i]) {
				image.setRGB(i % SIZE, i / SIZE, SATELLITE_GROUND.getRGB());
			}
		}
		if (!any) {
			Graphics2D graphics = image.createGraphics();
			drawGridAndLabel(graphics, SATELLITE_GROUND.brighter(), new Color(225, 225, 200), source, tile);
			graphics.dispose();
		}
		return png(image);
	}

	/** Whether the tile's box meets the GPS box of the landscape's served tiles. */
	private static boolean overlaps(Landscape landscape, double south, double west, double north, double east) {
		var served = landscape.getServedBounds();
		double margin = 0.02;
		return south < served.getMaxY() + margin && north > served.getLatitude() - margin
				&& west < served.getMaxX() + margin && east > served.getLongitude() - margin;
	}

	private static double[] projected(Landscape landscape, double latitude, double longitude) {
		Point point = landscape.getTranslator().convertGpsToAsc(new CoordinateImpl(latitude, longitude));
		return new double[] {point.getX(), point.getY()};
	}

	/**
	 * Colours the pixels inside the served area, with positions interpolated between the projected
	 * corners (north-west, north-east, south-west, south-east), lit from the north-west.
	 */
	private static boolean shade(BufferedImage image, boolean[] shaded, Landscape landscape, double[][] corners) {
		int[] area = landscape.getServedArea();
		double metresPerPixel = Math.hypot(corners[1][0] - corners[0][0], corners[1][1] - corners[0][1]) / SIZE;
		double step = Math.max(metresPerPixel, 1);
		boolean any = false;
		for (int py = 0; py < SIZE; py++) {
			for (int px = 0; px < SIZE; px++) {
				double u = (px + 0.5) / SIZE;
				double v = (py + 0.5) / SIZE;
				double x = (1 - u) * (1 - v) * corners[0][0] + u * (1 - v) * corners[1][0]
						+ (1 - u) * v * corners[2][0] + u * v * corners[3][0];
				double y = (1 - u) * (1 - v) * corners[0][1] + u * (1 - v) * corners[1][1]
						+ (1 - u) * v * corners[2][1] + u * v * corners[3][1];
				if (x < area[0] || x >= area[2] || y < area[1] || y >= area[3]) {
					continue;
				}
				image.setRGB(px, py, colour(landscape, x, y, step));
				shaded[py * SIZE + px] = true;
				any = true;
			}
		}
		return any;
	}

	private static int colour(Landscape landscape, double x, double y, double step) {
		if (landscape.isLake(x, y)) {
			return new Color(36, 72, 104).getRGB();
		}
		if (landscape.isStream(x, y, 1.5)) {
			return new Color(58, 96, 122).getRGB();
		}
		if (landscape.isRoad(x, y, 3)) {
			return new Color(168, 162, 150).getRGB();
		}
		// Slopes exaggerated three times, so the relief shows from above.
		double gx = 3 * (landscape.elevation(x + step, y) - landscape.elevation(x - step, y)) / (2 * step);
		double gy = 3 * (landscape.elevation(x, y + step) - landscape.elevation(x, y - step)) / (2 * step);
		// Light from the north-west, 45 degrees up.
		double light = (gx - gy + 1) / Math.sqrt(3 * (gx * gx + gy * gy + 1));
		double brightness = 0.3 + 0.95 * Math.max(0, light);
		double slope = Math.min(1, Math.hypot(gx, gy) / 1.5);
		double r = 118 + (150 - 118) * slope;
		double g = 128;
		double b = 78 + (108 - 78) * slope;
		// Single trees where a pixel is no wider than two cells, a darker tint where it is.
		double trees;
		if (step <= 2 * Landscape.CELL) {
			long column = (long) Math.floor(x / Landscape.CELL);
			long row = (long) Math.floor(y / Landscape.CELL);
			trees = landscape.treeTop(column, row) > 0 ? 1 : 0;
		} else {
			trees = landscape.isOpenLand(x, y) ? 0.2 : 0;
		}
		r += (44 - r) * trees;
		g += (78 - g) * trees;
		b += (38 - b) * trees;
		return new Color(clamp(r * brightness), clamp(g * brightness), clamp(b * brightness)).getRGB();
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}

	private static void drawGridAndLabel(Graphics2D graphics, Color gridColour, Color textColour, String source,
			SlippyTileNumber tile) {
		graphics.setColor(gridColour);
		for (int i = 32; i < SIZE; i += 32) {
			graphics.drawLine(i, 0, i, SIZE);
			graphics.drawLine(0, i, SIZE, i);
		}
		graphics.setStroke(new BasicStroke(3));
		graphics.drawRect(0, 0, SIZE - 1, SIZE - 1);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setColor(textColour);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		FontMetrics metrics = graphics.getFontMetrics();
		String label = tile.toString();
		graphics.drawString(label, (SIZE - metrics.stringWidth(label)) / 2, SIZE / 2 + 6);
		graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		metrics = graphics.getFontMetrics();
		graphics.drawString(source, (SIZE - metrics.stringWidth(source)) / 2, SIZE / 2 + 26);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
