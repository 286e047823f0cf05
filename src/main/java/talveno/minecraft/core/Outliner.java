/*
 * Builds the outline of the ground covered by a set of map tiles, as line segments in GPS
 * coordinates. The constructor filters the file names, reads a header from each name and records
 * each tile's lower-left corner in kilometres, on a grid with tiles 2 km apart. For every tile,
 * each side with no neighbour 2 km away becomes a boundary segment, so shared inner edges are
 * dropped. Grid positions are turned back into source coordinates from minX and maxY and converted
 * through the supplied translator.
 */
package talveno.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Outliner {
    /**
     * Boundary segments, filled once by compileData. Empty when no name passes the filter or
     * yields a header.
     */
    private Collection<Line> lines;
    /**
     * Smallest tile x and largest tile y in kilometres. They anchor the grid, so column indexes
     * count east from minX and row indexes count south from maxY.
     */
    private int minX;
    private int maxY;
    private CoordinateTranslator coordinateTranslator;

    /**
     * All the work happens here, so getLines returns a finished result straight away.
     */
    public Outliner(Predicate<String> filenameFilter, Collection<String> availableFiles, CoordinateTranslator coordinateTranslator){
        this.coordinateTranslator = coordinateTranslator;
        compileData(availableFiles, filenameFilter);
    }

    public Collection<Line> getLines(){
        return lines;
    }

    private void compileData(Collection<String> availableFiles, Predicate<String> filenameFilter) {
        this.lines = new ArrayList<>();
        Set<Point> availablePoints = new HashSet<>();
        minX = Integer.MAX_VALUE;
        maxY = -Integer.MAX_VALUE;
        List<ArcAsciiFileHeader> headers = readArcFilePngHeadersFromCloud(availableFiles, filenameFilter);
        for (ArcAsciiFileHeader header : headers) {
            // Integer division truncates the corner to whole kilometres. The set removes duplicate
            // tiles.
            availablePoints.add(new Point(header.getXllcorner() / 1000, header.getYllcorner() / 1000));
            minX = Math.min(minX, header.getXllcorner() / 1000);
            maxY = Math.max(maxY, header.getYllcorner() / 1000);
        }

        for (Point point : availablePoints) {
            Point up = new Point(point.getX(), point.getY() + 2);
            Point down = new Point(point.getX(), point.getY() - 2);
            Point left = new Point(point.getX() - 2, point.getY());
            Point right = new Point(point.getX() + 2, point.getY());
            // Column and row of the tile in 2 km steps. Example: with minX 400 and maxY 300, a
            // tile at (402, 298) gets index (1, 1).
            Point arrayIndex = new Point((point.getX() - minX) / 2, (maxY - point.getY()) / 2);

            if (!availablePoints.contains(up)) {
                addHorizontalLine(arrayIndex.getX(), arrayIndex.getY());
            }

            if (!availablePoints.contains(down)) {
                // Row index plus one names the tile's lower edge, because rows grow southwards.
                addHorizontalLine(arrayIndex.getX(), arrayIndex.getY() + 1);
            }


            if (!availablePoints.contains(left)) {
                addVerticalLine(arrayIndex.getX(), arrayIndex.getY());
            }

            if (!availablePoints.contains(right)) {
                // Column index plus one names the tile's right edge.
                addVerticalLine(arrayIndex.getX() + 1, arrayIndex.getY());
            }
        }
    }

    private List<ArcAsciiFileHeader> readArcFilePngHeadersFromCloud(Collection<String> allFiles, Predicate<String> filenameFilter) {
        // A name without a tile key gives no header and so no outline.
        return allFiles.stream().filter(filenameFilter).map(ArcAsciiFileHeader::getHeaderFromPng).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void addHorizontalLine(int x, int y) {
        // Turns a row back into metres. The row's tile has a lower-left y of maxY minus two per
        // row, and the 2000 m lift gives its top edge. Example: for row 1, (300 - 2) * 1000 + 2000
        // = 300000, which is the top of a tile whose lower-left y is 298000.
        int yy = (maxY - (y * 2)) * 1000 + 2000;
        int xx = (minX + (x * 2)) * 1000;
        Coordinate startGps = coordinateTranslator.convertAscToGps(xx, yy);
        // Each segment spans one 2000 m tile side, running east from its start.
        Coordinate endGps = coordinateTranslator.convertAscToGps(xx + 2000, yy);
        lines.add(new Line(startGps, endGps));
    }

    private void addVerticalLine(int x, int y){
        // Without the 2000 m lift this is the bottom of the row's tile, and the segment runs 2000
        // m north from it.
        int yy = (maxY - (y * 2)) * 1000;
        int xx = (minX + (x * 2)) * 1000;
        Coordinate startGps = coordinateTranslator.convertAscToGps(xx, yy);
        Coordinate endGps = coordinateTranslator.convertAscToGps(xx, yy + 2000);
        lines.add(new Line(startGps, endGps));
    }

    public static class Line{
        Coordinate start;
        Coordinate end;

        Line(Coordinate start, Coordinate end){
            this.start = start;
            this.end = end;
        }

        public Coordinate getStart() {
            return start;
        }

        public Coordinate getEnd() {
            return end;
        }
    }
}
