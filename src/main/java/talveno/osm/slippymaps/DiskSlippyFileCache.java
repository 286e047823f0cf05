/*
 * Stores tile bytes as files under a base directory. A tile's folder comes from its parent tile
 * (zoom 13 or 8), whose name is hashed into two levels of subfolders, and the file is named
 * "XxYyZ". Writes go to a temporary file in the base directory and are then moved into place.
 * Reads return null when the file is absent, and the date added is the file's modification time.
 */
package talveno.osm.slippymaps;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import talveno.osm.Coordinate;

/**
 * Stores the slippy map files on disk
 */
public class DiskSlippyFileCache implements SlippyFileCache {

  private File directory;

  public DiskSlippyFileCache(File directory) {
    if (!directory.exists()) {
      throw new IllegalArgumentException("directory " + directory + " does not exist");      
    }
    this.directory = directory;
  }
  
  /**
   * A zoom-15 tile, for example, uses the zoom-13 tile containing its centre, so every tile
   * sharing that parent lands in the same folder.
   */
  public static File getFile(File baseFolder, SlippyTileNumber tile) {
    final SlippyTileNumber parentTile = getParentTile(tile);
    
    String parentFileName = getFileName(parentTile);
    File subfolder = getStorageFolder(baseFolder, parentFileName);

    String fileName = getFileName(tile);
    return new File(subfolder, fileName);
  }


  /**
   * Zoom above 13 maps to its zoom-13 ancestor, zoom 9 to 12 maps to zoom 8, and zoom 13 or at
   * most 8 maps to itself.
   */
  private static SlippyTileNumber getParentTile(SlippyTileNumber tile) {
    if (tile.getZoom() > 13) {
      return getParentTile(tile, 13);
    } else if (tile.getZoom() == 13) {
      return tile;
    } else if (tile.getZoom() > 8) {
      return getParentTile(tile, 8);
    } else {
      return tile;
    }
  }


  private static SlippyTileNumber getParentTile(SlippyTileNumber tile, int parentZoom) {
    // The tile's centre lies inside exactly one tile at the parent zoom.
    Coordinate centre = tile.getBounds().asGeoRectangle()
          .getCentreCoordinate();

    
    return SlippyTileNumber.getSlippyTileFromLatLng(centre.getLatitude(), 
          centre.getLongitude(), parentZoom);
  }


  @Override
  public long getDateAdded(SlippyTileNumber slippyTileNumber) {
    File file = getFile(slippyTileNumber);
    if (file.exists()) {
      return file.lastModified();
    } else {
      // 0 means the tile is not cached.
      return 0L;
    }
  }

  @Override
  public boolean exists(SlippyTileNumber slippyTileNumber) {
    return getFile(slippyTileNumber).exists();
  }

  private File getFile(SlippyTileNumber slippyTileNumber) {
    return getFile(directory, slippyTileNumber);
    
  }

  private static String[] getSubfolderNames(String fileName) {
    // hashCode modulo 1000 lies in -999..999, so abs gives 0..999; 457 becomes folders "4" and
    // "57".
    int wholeNumber = Math.abs(fileName.hashCode() % 1000);
    int firstNumber = wholeNumber / 100;
    int secondNumber = wholeNumber % 100;
    
    return new String[] {Integer.toString(firstNumber), Integer.toString(secondNumber)};
  }
  
  public static File getStorageFolder(File baseFolder, String filename) {
    String[] folderNames = getSubfolderNames(filename);
    File firstFolder = new File(baseFolder, folderNames[0]);
    return new File(firstFolder, folderNames[1]);
  }

  @Override
  public void addTile(SlippyTileNumber tile, byte[] data) throws IOException {
    final File newFile = getFile(tile);
    File subfolder = newFile.getParentFile();

    // isDirectory is checked again after a failed mkdirs, so a folder made concurrently by another
    // thread is not an error.
    if (!subfolder.isDirectory() && !subfolder.mkdirs() && !subfolder.isDirectory()) {
      throw new IOException("Could not create folder " + subfolder);
    }
    // The temporary name gets a unique suffix, so concurrent writes of one tile do not collide;
    // the move is atomic when supported, otherwise a plain replace.
    Path outputFile = Files.createTempFile(directory.toPath(), getFileName(tile), ".tmp");
    try {
      Files.write(outputFile, data);
      try {
        Files.move(outputFile, newFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException alternative) {
        Files.move(outputFile, newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // After a successful move the temporary file is gone and this does nothing; after a failure
      // it removes the leftover.
      Files.deleteIfExists(outputFile);
    }
  }

  @Override
  public byte[] getTile(SlippyTileNumber slippyTileNumber) throws IOException {
    File file = getFile(slippyTileNumber);
    if (!file.exists()) {
      return null;
    } else {
      return Files.readAllBytes(file.toPath());
    }
  }
  
  /**
   * For example, x 4, y 7, zoom 3 gives "4x7y3", with no extension.
   */
  public static String getFileName(SlippyTileNumber tile) {
    return tile.getX() + "x" + tile.getY() + "y" + tile.getZoom();  
  }
}
