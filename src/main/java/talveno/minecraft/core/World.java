package talveno.minecraft.core;

import com.jme3.math.Vector3f;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implements different aggregated data sources for populating the world.
 */
public class World {
	private CoordinateTranslator coordinateTranslator;
	
	private int chunkOffsetX;
	
	private int chunkOffsetY;
	
	private int cellSize;
	
	/**
	 * World units per chunk. The chunk offsets are counted in these units.
	 */
	private static final int CHUNK_WIDTH = 32;
	
	// bounding box in GPS coords
	private GeoRectangle bounds;
	
	private int worldWidthWc;
	
	private ElevationRepository elevationRepository;
	
	private String countryCode;

	/**
	 * Raw heights below this are treated as missing data.
	 */
	private static final float MIN_VALID_RAW_HEIGHT = -1000;
	

	/**
	 * Load elevation data from the server with caching on a local folder.
	 *
	 * @param worldUniqueKey a unique key used to identify this world
	 * @param cacheFolder the folder in which to store downloaded elevation data
	 * @param imageFileReader an interface to parsing and creating image files
	 * @param startCoordinate the coordinate around which to centre the world or null if the world centre should be the
	 *    mid-point of the area
	 * @throws IOException if a problem occurs downloading and saving terrain files
	 */
	public World(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader, Coordinate startCoordinate, int rescale, String countryCode) throws IOException {
		// Assumes the network is always reachable.
		this(worldUniqueKey, cacheFolder, imageFileReader, startCoordinate, rescale, countryCode, NetworkAvailabilityChecker.ALWAYS_AVAILABLE);
	}
	
	public World(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader, Coordinate startCoordinate, int rescale,
			String countryCode, NetworkAvailabilityChecker networkAvailabilityChecker) throws IOException {
		initialiseFromServer(worldUniqueKey, cacheFolder, imageFileReader, startCoordinate, rescale, countryCode, networkAvailabilityChecker);
	}

	/**
	 * Loads elevation files from a local folder
	 *
	 * @param folder the folder with elevation data in the current application format
	 * @param imageFileReader an interface to parsing and creating image files
	 * @throws IOException if there is a problem loading or storing the elevation data
	 */
	public World(File folder, ImageFileReader imageFileReader, StateFactory stateFactory) throws IOException {
		initialiseFromLocalFolder(folder, imageFileReader, stateFactory);
	}
	
	public int getChunkOffsetX() {
		return chunkOffsetX;
	}

	public int getChunkOffsetY() {
		return chunkOffsetY;
	}

	public int getCellSize() {
		return cellSize;
	}
	
	public ElevationRepository getElevationRepository() {
		return elevationRepository;
	}
	
	/**
	 * World y is the horizontal z axis, and its sign is flipped. Example: offsets X=2 and Y=3,
	 * cellSize 10, point (5, 4) gives ((5+64)*10, -(4-96)*10) = (690, 920).
	 */
	public Point translateWorldToAscCoordinate(int x, int y) {
		return new Point(
				(x + chunkOffsetX * CHUNK_WIDTH) * cellSize,
				-(y - chunkOffsetY * CHUNK_WIDTH) * cellSize);
	}
	
	/**
	 * Inverse of translateWorldToAscCoordinate. Integer division truncates, so asc values off a
	 * cell multiple lose their remainder. Example: 920 gives -92 + 96 = 4.
	 */
	private Point translateAscToWorldCoordinate(Point ascCoordinate) {
		return new Point(
				ascCoordinate.getX() / cellSize - chunkOffsetX * CHUNK_WIDTH,
				-ascCoordinate.getY() / cellSize + chunkOffsetY * CHUNK_WIDTH);
	}
	
	public Coordinate translateWorldCoordinateToGPS(int x, int y) {
		Point ascCoordinate = translateWorldToAscCoordinate(x, y);
		return coordinateTranslator.convertAscToGps(ascCoordinate);
	}
	
	public Point translateGPSToWorldCoordinate(Coordinate coordinate) {
		if (coordinate == null) {
			throw new NullPointerException("coordinate");
		}
		Point ascCoordinate = coordinateTranslator.convertGpsToAsc(coordinate);
		return translateAscToWorldCoordinate(ascCoordinate);
	}
	
	/**
	 * Missing heights are not filtered here, unlike getWorldHeightIfAvailable.
	 */
	public float getWorldHeight(Point location) {
		Point ascCoordinate = translateWorldToAscCoordinate(location.getX(), location.getY());
		return elevationRepository.convertRealHeightToWorldHeight(elevationRepository.getTerrainHeight(ascCoordinate));
	}
	
	public float getWorldHeight(Vector3f location) {
		// Vector z becomes the Point y, and both components are truncated toward zero.
		return getWorldHeight(new Point((int) location.getX(), (int) location.getZ()));
	}

	/**
	 * Returns -1 if the tile for the location is not available yet or the raw height is below the valid minimum.
	 */
	public float getWorldHeightIfAvailable(Point location, boolean throwExceptionIfTileNotAvailableYet) {
		Point ascCoordinate = translateWorldToAscCoordinate(location.getX(), location.getY());
		float rawHeight;
		try {
			rawHeight = elevationRepository.getTerrainHeight(ascCoordinate, throwExceptionIfTileNotAvailableYet);
		} catch (ElevationRepository.TileNotAvailableYetException e) {
			// special -1 value for a tile that is not available yet
			return -1;
		}
		
		if (rawHeight < MIN_VALID_RAW_HEIGHT) {
			return -1;
		}
		
		return elevationRepository.convertRealHeightToWorldHeight(rawHeight);
	}
	
	public float getWorldHeightIfAvailable(Vector3f location, boolean throwExceptionIfTileNotAvailableYet) {
		return getWorldHeightIfAvailable(new Point((int) location.getX(), (int) location.getZ()), throwExceptionIfTileNotAvailableYet);
	}
	
	public GeoRectangle getBounds() {
		return bounds;
	}
	
	public int getWorldWidthWc() {
		return worldWidthWc;
	}
	
	private void initialiseFromServer(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader, Coordinate centreCoordinate, 
			int rescale, String countryCode, NetworkAvailabilityChecker networkAvailabilityChecker) throws IOException {
		
		// Only set on this path. A world loaded from a local folder keeps a null country code.
		this.countryCode = countryCode;
		
		CloudElevationRepositoryFactory factory = new CloudElevationRepositoryFactory(worldUniqueKey, cacheFolder, imageFileReader, rescale, networkAvailabilityChecker);
		elevationRepository = factory.getElevationRepository();
		// The translator must be assigned before initialiseFieldsUsingHeaders, which uses it for
		// the centre and the bounds.
		coordinateTranslator = elevationRepository.getCoordinateTranslator();
		
		initialiseFieldsUsingHeaders(factory.getHeaders(), centreCoordinate, rescale);
	}
	
	private void initialiseFieldsUsingHeaders(List<ArcAsciiFileHeader> headers, Coordinate centreCoordinate, int rescale) {
		// Corners and file size are read from the first header, so at least one is needed.
		if (headers.isEmpty()) {
			throw new IllegalArgumentException("list of headers is empty");
		}
		cellSize = TerrainData.calculateCellSize(headers) * rescale;
		
		Point[] corners = getAreaCorners(headers, cellSize);
		Point bottomLeft = corners[0];
		Point topRight = corners[1];
		
		// Width counted in cells. Example: 64000 asc units at cellSize 10 gives 6400.
		worldWidthWc = (topRight.getX() - bottomLeft.getX()) / cellSize;
		
		Point centrePoint;
		// With no start coordinate, the centre is the midpoint of the covered area in asc units.
		if (centreCoordinate == null) {
			centrePoint = new Point(bottomLeft.getX() + (topRight.getX() - bottomLeft.getX()) / 2,
					topRight.getY() + (bottomLeft.getY() - topRight.getY()) / 2);
		} else {
			centrePoint = coordinateTranslator.convertGpsToAsc(centreCoordinate);
		}
		// Integer division snaps the centre down to a whole chunk. Example: x 70000, cellSize 10
		// gives 7000 / 32 = 218.
		chunkOffsetX = centrePoint.getX() / cellSize / CHUNK_WIDTH;
		chunkOffsetY = centrePoint.getY() / cellSize / CHUNK_WIDTH;
		bounds = calculateTerrainBounds(bottomLeft, topRight);
	}
	
	/**
	 * Returns the bottom-left and top-right corners of the area covered by the files.
	 */
	private static Point[] getAreaCorners(List<ArcAsciiFileHeader> arcFiles, int cellSize) {
		// Every file is taken to match the first one's extent. The far corner is the largest
		// lower-left corner plus that extent, counted in cells of cellSize (which a rescale
		// enlarges), e.g. 1000 columns of 2 m at cellSize 4 give 500.
		int columnsInFile = arcFiles.get(0).getNumberOfColumns() * arcFiles.get(0).getCellSize() / cellSize;
		int rowsInFile = arcFiles.get(0).getNumberOfRows() * arcFiles.get(0).getCellSize() / cellSize;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (ArcAsciiFileHeader arcFile : arcFiles) {
			minX = Math.min(minX, arcFile.getXllcorner());
			minY = Math.min(minY, arcFile.getYllcorner());
			maxX = Math.max(maxX, arcFile.getXllcorner());
			maxY = Math.max(maxY, arcFile.getYllcorner());
		}
		
		Point[] result = new Point[2];
		Point bottomLeft = new Point(minX, minY);
		Point topRight = new Point(maxX + columnsInFile * cellSize, maxY + rowsInFile * cellSize);
		result[0] = bottomLeft;
		result[1] = topRight;
		return result;
	}

	private void initialiseFromLocalFolder(File folder, ImageFileReader imageFileReader, StateFactory stateFactory) throws IOException {
		LocalElevationRepositoryFactory factory = new LocalElevationRepositoryFactory(folder, imageFileReader, stateFactory);
		elevationRepository = factory.getElevationRepository();
		coordinateTranslator = elevationRepository.getCoordinateTranslator();
		cellSize = elevationRepository.getCellSize();
		List<ArcAsciiFileHeader> headers = factory.getHeaders();
		
		initialiseFieldsUsingHeaders(headers, null, 1);
	}
	
	/**
	 * All four corners are converted so the box still encloses the area if the GPS conversion
	 * skews the rectangle.
	 */
	private GeoRectangle calculateTerrainBounds(Point bottomLeft, Point topRight) {
		Coordinate bottomLeftGPS = coordinateTranslator.convertAscToGps(bottomLeft);
		Coordinate topRightGPS = coordinateTranslator.convertAscToGps(topRight);
		Coordinate bottomRightGPS = coordinateTranslator.convertAscToGps(topRight.getX(), bottomLeft.getY());
		Coordinate topLeftGPS = coordinateTranslator.convertAscToGps(bottomLeft.getX(), topRight.getY());
		return GeoRectangle.getBoundingBox(bottomLeftGPS, topRightGPS, bottomRightGPS, topLeftGPS);
	}

	public boolean containsCoordinate(Coordinate coordinate) {
		return bounds.contains(coordinate);
	}

	public String getCountryCode() {
		return countryCode;
	}
}
