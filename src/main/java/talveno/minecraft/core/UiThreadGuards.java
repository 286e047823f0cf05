/*
 * Holds one process-wide guard, starting as the no-op NONE, which install replaces and check runs.
 */
package talveno.minecraft.core;

public final class UiThreadGuards {
    private static volatile UiThreadGuard active = UiThreadGuard.NONE;

    private UiThreadGuards() {
    }

    public static void install(UiThreadGuard guard) {
        active = guard;
    }

    public static void check() {
        active.assertBackgroundThread();
    }
}
