package talveno.minecraft.core.osm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import talveno.minecraft.core.FileDownloader;
import talveno.minecraft.core.ThreadedDownloader;

/**
 * Downloads OSM zips from the world's server folder and unzips their XML. Several threads asking
 * for the same zip share one download and one extraction.
 */
public class ThreadedZipDownloader {
	private final ThreadedDownloader threadedDownloader;

	private final ConcurrentMap<String, Object> xmlLocks = new ConcurrentHashMap<>();

	public ThreadedZipDownloader(FileDownloader fileDownloader) {
		threadedDownloader = new ThreadedDownloader(fileDownloader);
	}

	/**
	 * Returns once xmlTarget holds the XML of the zip. The zip is kept at zipTarget, and is not
	 * downloaded again while it is there. The zip's entry named like xmlTarget is taken, else its
	 * first entry. The XML is written under a temporary name and then renamed, so xmlTarget never
	 * exists half-written.
	 *
	 * @param zip the zip's name in the world's server folder
	 * @throws IOException if the download or the extraction fails
	 */
	public void downloadZipFile(String zip, File zipTarget, File xmlTarget) throws IOException {
		Object lock = xmlLocks.computeIfAbsent(xmlTarget.getAbsolutePath(), path -> new Object());
		synchronized (lock) {
			if (xmlTarget.exists()) {
				return;
			}
			threadedDownloader.downloadFile(zip, zipTarget);
			File temporaryFile = File.createTempFile(xmlTarget.getName(), ".part", xmlTarget.getAbsoluteFile().getParentFile());
			try (ZipFile zipFile = new ZipFile(zipTarget)) {
				FileHeader entry = zipFile.getFileHeader(xmlTarget.getName());
				if (entry == null) {
					if (zipFile.getFileHeaders().isEmpty()) {
						throw new IOException("Zip file " + zipTarget + " is empty");
					}
					entry = zipFile.getFileHeaders().get(0);
				}
				try (InputStream stream = zipFile.getInputStream(entry)) {
					Files.copy(stream, temporaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(temporaryFile.toPath(), xmlTarget.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} finally {
				Files.deleteIfExists(temporaryFile.toPath());
			}
		}
	}
}
