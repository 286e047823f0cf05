/*
 * Paints the outline of the terrain area onto the map as plain line segments. The Outliner is
 * built once, from the file filter, the available file names and the translator. Each paint asks
 * it for its lines and converts their endpoints to map coordinates before drawing.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collection;
import java.util.function.Predicate;

import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.Outliner;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Draws an outline of the terrain area.
 */
public class MapOutliner implements MapPanelPainter {

	private Color color;
	private Outliner outliner;

	public MapOutliner(Color color, Predicate<String> filenameFilter, Collection<String> availableFiles, CoordinateTranslator coordinateTranslator) {
		this.color = color;
		this.outliner = new Outliner(filenameFilter, availableFiles, coordinateTranslator);
		
	}
	
	@Override
	public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
		// These hints, the 2-pixel stroke and the colour are set on the caller's Graphics2D and
		// stay set after this method returns.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setStroke(new BasicStroke(2));
		g2.setColor(this.color);
		for (Outliner.Line line : this.outliner.getLines()){
			mapPanel.drawLine(g2, Translate.toOsm(line.getStart()), Translate.toOsm(line.getEnd()));
		}
	}
}
