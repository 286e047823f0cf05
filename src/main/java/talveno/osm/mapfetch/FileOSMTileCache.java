package talveno.osm.mapfetch;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import talveno.osm.slippymaps.SlippyTileNumber;

public class FileOSMTileCache {

  private File directory;

  /**
   * Creates a tile cache working with OSMTile objects, stored as zip files
   * on disk
   *
   * @param directory the directory that will store all the zip files
   *                  representing map tiles
   */
  public FileOSMTileCache(File directory) {
    if (!directory.exists()) {
      throw new IllegalArgumentException("directory " + directory
          + " does not exist");
    }
    this.directory = directory;
  }

  public File getRootDirectory() {
    return directory;
  }

  /**
   * Returns an InputStream for XML code in an OSM tile. Null is returned if the
   * tile does not exist in the cache. Note: the Osm data is stored internally
   * as a zip file for more dense storage, but this is handled in this method and you can just
   * read the inputstream for the uncompressed xml code
   *
   * @param tile the tile whose OSM data we like
   * @return the inputstream of XML
   */
  public InputStream getOSMDataAsStream(SlippyTileNumber tile) {
    File file = getFile(tile);
    InputStream result = null;

    // Returns null when the tile's zip file is absent.
    if (file.exists()) {
      try {
        result = getZipStream(
            new BufferedInputStream(new FileInputStream(file)));
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    return result;
  }

  /**
   * Adds a tile to the cache
   *
   * @param tile the tile to store
   * @param osm  the OSM content to store
   * @return the cache file representing the new tile data
   */
  public File addTile(SlippyTileNumber tile, String osm) {
    try {
      String fileName = getFileName(tile);
      // The zip is written under a ".tmp" name first, so a lookup by the tile's ".zip" name never
      // finds a partly written archive.
      File outputFile = new File(directory, fileName + ".tmp");

      ZipParameters zipParams = new ZipParameters();
      // getZipStream reads only the first entry and never checks its name.
      zipParams.setFileNameInZip(fileName + ".xml");

      try (ZipFile zipfile = new ZipFile(outputFile)) {
        zipfile.addStream(
            new ByteArrayInputStream(osm.getBytes(StandardCharsets.UTF_8)),
            zipParams);
      }

      File targetFile = getFile(tile);
      // The old file is deleted first because File.renameTo can fail on some platforms when the
      // target already exists.
      if (targetFile.exists()) {
        if (!targetFile.delete()) {
          //sort of odd, but not really a big problem. comment for next person - don't throw new exception
          System.out.println("Warning: could not delete " + targetFile);
        }
      }

      if (!outputFile.renameTo(targetFile)) {
        throw new RuntimeException(
            "File " + outputFile + " could not be renamed to " + targetFile);
      }

      return targetFile;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private String getFileName(SlippyTileNumber tile) {
    // The name is built from x, y and zoom, e.g. x=3, y=5, zoom=12 gives "3x5y12".
    return tile.getX() + "x" + tile.getY() + "y" +
        tile.getZoom();
  }

  public boolean hasTile(SlippyTileNumber tile) {
    File file = getFile(tile);
    return file.exists();
  }

  /**
   * Returns the cache file location for a tile. Does not indicate if the file
   * exists
   *
   * @param tile the tile that we want to get the cache file for
   * @return the location of the cache file, which may not exist yet
   */
  public File getFile(SlippyTileNumber tile) {
    return new File(directory, getFileName(tile) + ".zip");
  }

  private InputStream getZipStream(InputStream inputStream)
      throws IOException {
    ZipInputStream stream = new ZipInputStream(inputStream);
    // This moves the stream to the first entry, so callers read uncompressed XML; the caller must
    // close the returned stream.
    stream.getNextEntry();

    return stream;
  }

}
