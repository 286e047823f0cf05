/*
 * Picks a coordinate system in two ways: by the file names in a folder, trying each candidate
 * system's matches test in turn, or by a coordinate falling inside rough longitude and latitude
 * boxes. All boxes use strict inequalities, so a point exactly on an edge falls outside. getState
 * returns null when no box contains the point.
 */
package talveno.minecraft.terrain3d.states;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.NSW;
import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.core.StateFactory;

public class States implements StateFactory {
    public static final StateCoordinateSystem TASMANIA = new Tasmania();
    public static final StateCoordinateSystem NSW = new NSW();
    public static final StateCoordinateSystem QUEENSLAND = new Queensland();
    public static final StateCoordinateSystem USA = new USA();
    public static final StateCoordinateSystem DEFAULT = new Default();

    /**
     * Search order for getMatchingState: NSW is tried before DEFAULT, so a folder matching both is
     * reported as NSW.
     */
    private static final StateCoordinateSystem[] states = new StateCoordinateSystem[]{NSW, DEFAULT};

    @Override
    public StateCoordinateSystem getMatchingState(File folder) {
        // listFiles is not recursive, so only names directly inside the folder are tested.
        List<File> files = Arrays.asList(folder.listFiles());

        for (StateCoordinateSystem state : states) {
            // The first state in the array with any matching file wins, however many files match a
            // later state.
            if (files.stream().anyMatch(file -> state.matches(file.getName()))) {
                return state;
            }
        }

        throw new IllegalArgumentException("No matching state found for " + folder);
    }

    public static boolean isInNsw(Coordinate coordinate) {
        if (coordinate.getLongitude() > 141 && coordinate.getLongitude() < 154) {
            if (coordinate.getLatitude() > -37.5 && coordinate.getLatitude() < -28.2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInTasmania(Coordinate coordinate) {
        if (coordinate.getLongitude() > 143.5 && coordinate.getLongitude() < 149) {
            if (coordinate.getLatitude() > -44.0 && coordinate.getLatitude() < -39.2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInQueensland(Coordinate coordinate) {
        if (coordinate.getLongitude() > 138 && coordinate.getLongitude() < 154) {
            if (coordinate.getLatitude() > -29.2 && coordinate.getLatitude() < -10) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInUsa(Coordinate coordinate) {
        if (coordinate.getLongitude() > -126 && coordinate.getLongitude() < -66) {
            if (coordinate.getLatitude() > 24 && coordinate.getLatitude() < 49) {
                return true;
            }
        }
        return false;
    }

    public static StateCoordinateSystem getState(Coordinate coordinate) {
        // The Queensland and NSW boxes overlap between latitudes -29.2 and -28.2 for longitudes
        // 141 to 154; checking Queensland first settles that band, e.g. (150, -28.5) returns
        // QUEENSLAND.
        if (isInQueensland(coordinate)) {
            return QUEENSLAND;
        }

        if (isInNsw(coordinate)) {
            return NSW;
        }

        if (isInTasmania(coordinate)) {
            return TASMANIA;
        }

        if (isInUsa(coordinate)) {
            return USA;
        }

        return null;
    }
}
