package talveno.minecraft.terrain3d;

import javax.swing.SwingUtilities;

import talveno.minecraft.core.UiThreadGuard;

/**
 * Desktop implementation of the I/O thread guard. Asserts against the two threads that must never do blocking
 * network or file I/O: the Swing event dispatch thread and the jME render thread.
 *
 * <p>The render thread is captured explicitly via {@link #markCurrentThreadAsRenderThread()} rather than guessed.
 *
 * <p>The checks are assertions, so they only run when assertions are enabled.
 */
public class DesktopUiThreadGuard implements UiThreadGuard
{
    /**
     * Volatile because it is written on the render thread and read on whichever thread calls the
     * guard. It is null until marked, so before then the render-thread check passes on every
     * thread.
     */
    private static volatile Thread renderThread;

    /**
     * Captures the current thread as the render thread. Must be called from the jME update loop.
     */
    public static void markCurrentThreadAsRenderThread()
    {
        renderThread = Thread.currentThread();
    }


    @Override
    public void assertBackgroundThread()
    {
        assert !SwingUtilities.isEventDispatchThread() : "Blocking IO call made from the Swing EDT";
        assert Thread.currentThread() != renderThread : "Blocking IO call made from the jME render thread";
    }
}
