package talveno.minecraft.terrain3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.LocalWorlds;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;

class AreaCalculateFreePositionTest {
    @TempDir
    File folder;

    /**
     * A 1 km tile of 10 x 10 cells of 100 m at 1000 m, with 1200 m on a 3 x 3 block (columns and
     * rows 2..4, row 0 north), on the cell east of its middle, and on the cell touching the block's
     * south-east corner only diagonally.
     */
    @Test
    void countsTheCellsReachableWithoutDescendingBelowTheMinimum() throws IOException {
        LocalWorlds.writeTile(folder, 100, (col, row) ->
                (col >= 2 && col <= 4 && row >= 2 && row <= 4) || (col == 5 && row == 3) || (col == 5 && row == 5) ? 1200 : 1000);
        World world = LocalWorlds.open(folder);
        ElevationRepository repository = world.getElevationRepository();
        AreaCalculateFreePosition calculator = new AreaCalculateFreePosition(repository, world.getCellSize());

        assertEquals(10, calculator.findArea(1100, cell(3, 3)), "block plus its neighbour, not the diagonal cell");
        assertEquals(1, calculator.findArea(1100, cell(5, 5)));
        assertEquals(0, calculator.findArea(1100, cell(0, 0)), "start below the minimum");
        assertEquals(100, calculator.findArea(1000, cell(0, 0)), "the minimum counts; the fill stops where the data ends");
    }

    private static Point cell(int col, int row) {
        return new Point(456000 + col * 100, 6788000 + (9 - row) * 100);
    }
}
