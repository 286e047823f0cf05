/*
 * Fetches a world's data files over HTTP from a folder named by the world key. The constructor
 * loads the world's file list once; if that request fails and the caller gave a non-empty cached
 * list, it uses that list instead. getAvailableFiles hands out copies of the list. Every request
 * goes through openConnection, which refuses to connect when the network checker reports no
 * network and rejects any response other than 200.
 */
package talveno.minecraft.core;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import talveno.osm.ServerSetting;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads data files for regions.
 */
public class FileDownloader {
    private static final String baseURL = "https://data.example/terrainexplorer/data/";

    /**
     * The connection must open within 15 s, and the server may pause at most 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Set once by readAvailableFiles during construction.
     */
    private List<String> availableFiles;
    private String worldUniqueKey;
    private final NetworkAvailabilityChecker networkAvailabilityChecker;

    public FileDownloader(String worldUniqueKey, List<String> cachedAvailableFiles) throws IOException {
        this(worldUniqueKey, cachedAvailableFiles, NetworkAvailabilityChecker.ALWAYS_AVAILABLE);
    }

    public FileDownloader(String worldUniqueKey, List<String> cachedAvailableFiles, NetworkAvailabilityChecker networkAvailabilityChecker) throws IOException {
        this.worldUniqueKey = worldUniqueKey;
        this.networkAvailabilityChecker = networkAvailabilityChecker;
        readAvailableFiles(cachedAvailableFiles);
    }

    /**
     * For example, world "tas" gives "fileList_tas.txt".
     */
    public static String getFilelistFilename(final String worldName) {
        return "fileList_" + worldName + ".txt";
    }

    /**
     * Downloads the file at the given path within the world's data folder and returns its contents.
     *
     * @throws IOException
     */
    public byte[] downloadFile(final String filepath) throws IOException {
        // The whole file is read into memory. The connection is disconnected in the finally block
        // even when reading fails.
        URL url = new URL(getDataFolderURLString() + filepath);
        System.out.println("Downloading file " + url);
        HttpURLConnection connection = openConnection(url);

        try (InputStream stream = new BufferedInputStream(connection.getInputStream())) {
            byte[] result = ByteStreams.toByteArray(stream);
            System.out.println("TRACE: Finished getting " + url);
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private String getDataFolderURLString() {
        return baseURL + worldUniqueKey + "/";
    }

    public List<String> getAvailableFiles() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(availableFiles);
    }

    /**
     * When the fetch fails, an empty fallback list makes the error propagate, so construction
     * fails. A non-empty fallback is stored as the same list object, not copied.
     */
    private void readAvailableFiles(List<String> cachedAvailableFilesList) throws IOException {
        if (availableFiles != null) {
            return;
        }
        URL url = new URL(getDataFolderURLString() + getFilelistFilename(worldUniqueKey));
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            try (InputStream stream = new BufferedInputStream(connection.getInputStream());
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                availableFiles = CharStreams.readLines(reader);
                System.out.println("TRACE: FINISHED fetching " + url);
            }
        } catch (IOException e) {
            System.out.println("TRACE: ERROR getting file list: " + e.getMessage());
            if (cachedAvailableFilesList.isEmpty()) {
                throw e;
            }
            System.out.println("Could not read file list from server. Using fallback list");
            availableFiles = cachedAvailableFilesList;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The URL string is passed through ServerSetting.redirect before the connection is opened.
     * getResponseCode sends the request, so network failures surface here as IOException. A
     * non-200 status disconnects and throws with the code, message and requested URL.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        UiThreadGuards.check();

        if (!networkAvailabilityChecker.isNetworkAvailable()) {
            throw new IOException("No network connection available");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(ServerSetting.redirect(url.toString())).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "TerrainExplorer");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);

        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Unexpected response " + responseCode + " "
                    + connection.getResponseMessage() + " for " + url);
        }
        return connection;
    }
}
