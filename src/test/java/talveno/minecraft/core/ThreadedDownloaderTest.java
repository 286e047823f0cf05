/*
 * Checks that a threaded downloader lets only one download of a file run when several threads ask
 * for it at once. Four threads request the same file, and the overridden server counts its calls
 * and must be hit exactly once. Every caller must find the complete file in place on return, with
 * no other file left in the folder.
 */
package talveno.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadedDownloaderTest {
    @TempDir
    File folder;

    @Test
    void concurrentRequestsForOneFileDownloadItOnce() throws Exception {
        AtomicInteger downloads = new AtomicInteger();
        // No network: the file list falls back to the cached one.
        FileDownloader server = new FileDownloader("world", List.of("t_4566788_2m.png"), () -> false) {
            @Override
            public byte[] downloadFile(String filepath) throws IOException {
                // The sleep keeps the first download running long enough for the other three
                // threads to ask for the same file meanwhile.
                downloads.incrementAndGet();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The interruption is rethrown as an InterruptedIOException, since
                    // downloadFile declares only IOException.
                    throw new InterruptedIOException();
                }
                // The body is the path's own bytes, so each caller can predict the file's
                // contents.
                return filepath.getBytes();
            }
        };
        ThreadedDownloader downloader = new ThreadedDownloader(server);
        File target = new File(folder, "t_4566788_2m.png");

        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> results = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            results.add(pool.submit(() -> {
                downloader.downloadFile("t_4566788_2m.png", target);
                // Each caller finds the whole file in place on return.
                assertArrayEquals("t_4566788_2m.png".getBytes(), Files.readAllBytes(target.toPath()));
                return null;
            }));
        }
        for (Future<?> result : results) {
            // get rethrows any assertion failure or exception raised in a worker, so the test
            // fails with it.
            result.get();
        }
        pool.shutdown();

        assertEquals(1, downloads.get());
        // Only the target remains, with no temporary or duplicate file beside it.
        assertEquals(1, folder.list().length);
    }
}
