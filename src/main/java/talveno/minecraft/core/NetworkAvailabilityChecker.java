package talveno.minecraft.core;

/**
 * Tells the downloader whether the network may be used. FileDownloader turns every request into an
 * IOException while this answers false.
 */
@FunctionalInterface
public interface NetworkAvailabilityChecker {
    /**
     * Assumes the network is always reachable.
     */
    NetworkAvailabilityChecker ALWAYS_AVAILABLE = () -> true;

    boolean isNetworkAvailable();
}
