package talveno.minecraft.core;

/**
 * Used by core classes to check that the current thread is not the UI thread.
 * {@link #NONE} performs no check.
 */
@FunctionalInterface
public interface UiThreadGuard {
    UiThreadGuard NONE = () -> {
        // Do nothing
    };

    /**
     * Called by core code before work that must not run on the UI thread.
     */
    void assertBackgroundThread();
}
