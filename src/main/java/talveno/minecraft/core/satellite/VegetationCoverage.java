package talveno.minecraft.core.satellite;

import com.rvandoosselaer.blocks.Chunk;

import java.util.BitSet;
import java.util.Collection;

/**
 * Derives column coverage masks from chunk blocks.
 */
public final class VegetationCoverage {
    private VegetationCoverage() {
        // utility class
    }

    /**
     * A chunk's coverage mask.
     *
     * @return a mask with a set bit for each column containing any block,
     *         indexed z-major
     */
    public static BitSet fromChunk(Chunk chunk, int chunkWidth, int chunkHeight) {
        // A null chunk or a chunk with null blocks yields an empty mask.
        BitSet result = new BitSet(chunkWidth * chunkWidth);
        if (chunk == null || chunk.getBlocks() == null) {
            return result;
        }
        for (int z = 0; z < chunkWidth; z++) {
            for (int x = 0; x < chunkWidth; x++) {
                // One block is enough to mark the column, so the scan stops at the first.
                for (int y = 0; y < chunkHeight; y++) {
                    if (chunk.getBlock(x, y, z) != null) {
                        // z-major order: bit x + z * chunkWidth.
                        result.set(x + (z * chunkWidth));
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** The combined coverage of a set of masks. */
    public static BitSet union(Collection<BitSet> coverages) {
        // An empty collection yields an empty mask.
        BitSet result = new BitSet();
        for (BitSet coverage : coverages) {
            result.or(coverage);
        }
        return result;
    }

    /** Expands a mask to one byte per column, indexed z-major. */
    public static byte[] toMask(BitSet coverage, int chunkWidth) {
        byte[] result = new byte[chunkWidth * chunkWidth];
        // Bits past chunkWidth * chunkWidth are ignored.
        for (int i = coverage.nextSetBit(0); i >= 0 && i < result.length; i = coverage.nextSetBit(i + 1)) {
            result[i] = (byte) 0xff;
        }
        return result;
    }
}
