/*
 * Stand-in for a LAS point-cloud library (none is served by Maven Central). It reads only what
 * ThreadedLasLoader needs from uncompressed ASPRS LAS 1.0-1.4 files: the header's bounds and, for
 * every point record, X, Y, Z and the classification. Point formats 0-10 are accepted; LAZ
 * (compressed) files are refused.
 */
package las;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * An uncompressed .las file. The header is read on construction; the points are streamed by
 * {@link #readPoints}.
 */
public class LasFile {
    private static final int HEADER_BYTES_READ = 255;
    private static final int RECORDS_PER_READ = 4096;

    private final File file;
    private final long pointDataOffset;
    private final int pointFormat;
    private final int pointRecordLength;
    private final long numberOfPoints;
    private final double scaleX, scaleY, scaleZ;
    private final double offsetX, offsetY, offsetZ;
    private final double minX, maxX, minY, maxY;

    /**
     * Receives each point in real-world units (scale and offset applied).
     */
    public interface PointVisitor {
        void visit(double x, double y, double z, int classification);
    }

    public LasFile(File file) throws IOException {
        this.file = file;
        ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES_READ).order(ByteOrder.LITTLE_ENDIAN);
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            while (header.hasRemaining() && channel.read(header) >= 0) {
                // keep reading: a 1.2 header is shorter than the bytes asked for
            }
        }
        int headerLength = header.position();
        if (headerLength < 227 || header.get(0) != 'L' || header.get(1) != 'A' || header.get(2) != 'S' || header.get(3) != 'F') {
            throw new IOException("Not a LAS file: " + file);
        }
        int versionMinor = header.get(25);
        pointDataOffset = Integer.toUnsignedLong(header.getInt(96));
        int formatByte = header.get(104) & 0xFF;
        // Bits 6 and 7 of the format byte mark LAZ-compressed point data.
        if ((formatByte & 0xC0) != 0) {
            throw new IOException("Compressed (LAZ) point data is not supported: " + file);
        }
        pointFormat = formatByte;
        if (pointFormat > 10) {
            throw new IOException("Unknown LAS point format " + pointFormat + ": " + file);
        }
        pointRecordLength = header.getShort(105) & 0xFFFF;
        long legacyCount = Integer.toUnsignedLong(header.getInt(107));
        // LAS 1.4 keeps a 64-bit count at 247; the legacy count is 0 when it does not fit.
        if (versionMinor >= 4 && legacyCount == 0 && headerLength >= HEADER_BYTES_READ) {
            numberOfPoints = header.getLong(247);
        } else {
            numberOfPoints = legacyCount;
        }
        scaleX = header.getDouble(131);
        scaleY = header.getDouble(139);
        scaleZ = header.getDouble(147);
        offsetX = header.getDouble(155);
        offsetY = header.getDouble(163);
        offsetZ = header.getDouble(171);
        maxX = header.getDouble(179);
        minX = header.getDouble(187);
        maxY = header.getDouble(195);
        minY = header.getDouble(203);
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    /**
     * Streams every point record to the visitor, in file order.
     */
    public void readPoints(PointVisitor visitor) throws IOException {
        // Formats 6-10 hold the full classification byte at 16; older ones hold it in the low five
        // bits of byte 15.
        boolean extendedFormat = pointFormat >= 6;
        ByteBuffer buffer = ByteBuffer.allocate(pointRecordLength * RECORDS_PER_READ).order(ByteOrder.LITTLE_ENDIAN);
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            channel.position(pointDataOffset);
            long remaining = numberOfPoints;
            while (remaining > 0) {
                int records = (int) Math.min(remaining, RECORDS_PER_READ);
                buffer.clear();
                buffer.limit(records * pointRecordLength);
                while (buffer.hasRemaining()) {
                    if (channel.read(buffer) < 0) {
                        throw new IOException("LAS file ends before its " + numberOfPoints + " points: " + file);
                    }
                }
                for (int i = 0; i < records; i++) {
                    int start = i * pointRecordLength;
                    double x = buffer.getInt(start) * scaleX + offsetX;
                    double y = buffer.getInt(start + 4) * scaleY + offsetY;
                    double z = buffer.getInt(start + 8) * scaleZ + offsetZ;
                    int classification = extendedFormat ? buffer.get(start + 16) & 0xFF : buffer.get(start + 15) & 0x1F;
                    visitor.visit(x, y, z, classification);
                }
                remaining -= records;
            }
        }
    }
}
