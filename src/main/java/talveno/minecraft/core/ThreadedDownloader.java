package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Downloads data files into the cache for the tile-building threads. Several threads asking for the
 * same target share one download: the later ones wait for it and then find the file in place.
 */
public class ThreadedDownloader {
    private final FileDownloader fileDownloader;
    private final ConcurrentMap<String, Object> targetLocks = new ConcurrentHashMap<>();

    public ThreadedDownloader(FileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
    }

    /**
     * Downloads the named file to the target and returns once it is there. The data is written to a
     * temporary file beside the target and then renamed, so the target never exists half-written.
     * A target that already exists is not downloaded again.
     *
     * @param name the file's name on the server
     * @throws IOException if the download or the write fails
     */
    public void downloadFile(String name, File target) throws IOException {
        Object lock = targetLocks.computeIfAbsent(target.getAbsolutePath(), path -> new Object());
        synchronized (lock) {
            if (target.exists()) {
                return;
            }
            byte[] data = fileDownloader.downloadFile(name);
            File temporaryFile = File.createTempFile(target.getName(), ".part", target.getAbsoluteFile().getParentFile());
            try {
                Files.write(temporaryFile.toPath(), data);
                // The temporary file is in the target's folder, so the rename can always be atomic.
                Files.move(temporaryFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporaryFile.toPath());
            }
        }
    }
}
