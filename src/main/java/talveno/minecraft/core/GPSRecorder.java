package talveno.minecraft.core;

import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Records the route the player takes through the world, and shows it in the 3D view as a red line
 * through the recorded points that lie within view distance of the player.
 *
 * <p>Entries are written from the render thread (update), from background threads (addGpsEntries,
 * setRoute, undoLastEntry) and from the Swing event thread (clear), and are read from the Swing
 * event thread while that happens. Writers are serialised on this object; readers get a
 * copy-on-write list, so iterating it never fails.
 */
public class GPSRecorder {

	/**
	 * An entry is recorded once the player is at least this many world units, measured across the
	 * ground, from the last entry.
	 */
	private static final float MIN_ENTRY_DISTANCE = 5.0f;

	/**
	 * Recorded and loaded entries sit this far above the terrain, like those GPSGui adds.
	 */
	private static final float HEIGHT_ABOVE_TERRAIN = 2.0f;

	public static class GPSEntry {
		public Coordinate coordinate;

		public Vector3f location;
	}

	private final World world;

	private final SimpleApplication application;

	private final Supplier<Vector3f> playerLocation;

	private final IntSupplier viewDistance;

	private final List<GPSEntry> gpsEntries = new CopyOnWriteArrayList<>();

	private volatile boolean enabled;

	/**
	 * Set whenever the entries change; the line is rebuilt on the next update.
	 */
	private volatile boolean routeChanged;

	private final Node routeNode = new Node("GPS route");

	private Material routeMaterial;

	private Vec3i previousChunkLocation;

	/**
	 * @param world the world the route is recorded in
	 * @param application the application whose scene shows the route
	 * @param playerLocation the player's location in world coordinates
	 * @param viewDistance how far from the player, in world units, the route is shown
	 */
	public GPSRecorder(World world, SimpleApplication application, Supplier<Vector3f> playerLocation, IntSupplier viewDistance) {
		this.world = world;
		this.application = application;
		this.playerLocation = playerLocation;
		this.viewDistance = viewDistance;
	}

	/**
	 * Called on the render thread every frame. While enabled, the location is recorded, just above
	 * the terrain, once the player has moved far enough from the last entry. The line in the 3D
	 * view is rebuilt when the route has changed or the player has entered another chunk.
	 */
	public void update(Vector3f location, Vec3i chunkLocation) {
		if (enabled) {
			GPSEntry lastEntry = getLastEntry();
			if (lastEntry == null || horizontalDistance(lastEntry.location, location) >= MIN_ENTRY_DISTANCE) {
				// The height lookup may wait for elevation data, so it runs outside the lock, which
				// clear takes on the Swing event thread.
				Vector3f onGround = new Vector3f(location.x, world.getWorldHeight(location) + HEIGHT_ABOVE_TERRAIN, location.z);
				GPSEntry entry = createEntry(onGround);
				synchronized (this) {
					gpsEntries.add(entry);
					routeChanged = true;
				}
			}
		}

		if (routeNode.getParent() == null) {
			application.getRootNode().attachChild(routeNode);
			routeChanged = true;
		}
		if (routeChanged || !chunkLocation.equals(previousChunkLocation)) {
			routeChanged = false;
			previousChunkLocation = chunkLocation;
			displayRoute();
		}
	}

	/**
	 * @return the most recent entry, or null if there are none
	 */
	public synchronized GPSEntry getLastEntry() {
		return gpsEntries.isEmpty() ? null : gpsEntries.getLast();
	}

	/**
	 * Appends entries for the given world locations, in order.
	 */
	public synchronized void addGpsEntries(List<Vector3f> locations) {
		List<GPSEntry> newEntries = new ArrayList<>();
		for (Vector3f location : locations) {
			newEntries.add(createEntry(location));
		}
		gpsEntries.addAll(newEntries);
		routeChanged = true;
	}

	public void toggleEnabled() {
		enabled = !enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the entries, oldest first. The list may be iterated while others change it.
	 */
	public List<GPSEntry> getGpsEntries() {
		return gpsEntries;
	}

	/**
	 * Removes every entry. The line is taken out of the scene as well, since a recorder that has
	 * been replaced gets no further updates to do it.
	 */
	public synchronized void clear() {
		gpsEntries.clear();
		routeChanged = true;
		application.enqueue(routeNode::removeFromParent);
	}

	/**
	 * Replaces the entries with the given route. Each point is placed just above the terrain, so
	 * this can block while elevation data is fetched; call it off the Swing event thread.
	 */
	public void setRoute(List<? extends Coordinate> route) {
		List<GPSEntry> newEntries = new ArrayList<>();
		for (Coordinate coordinate : route) {
			Point worldCoordinate = world.translateGPSToWorldCoordinate(coordinate);
			GPSEntry entry = new GPSEntry();
			entry.coordinate = coordinate;
			entry.location = new Vector3f(worldCoordinate.getX(), world.getWorldHeight(worldCoordinate) + HEIGHT_ABOVE_TERRAIN,
					worldCoordinate.getY());
			newEntries.add(entry);
		}
		synchronized (this) {
			gpsEntries.clear();
			gpsEntries.addAll(newEntries);
			routeChanged = true;
		}
	}

	/**
	 * Removes the most recent entry.
	 *
	 * @return the entry that is now the most recent, or null if none is left
	 */
	public synchronized GPSEntry undoLastEntry() {
		if (!gpsEntries.isEmpty()) {
			gpsEntries.removeLast();
			routeChanged = true;
		}
		return getLastEntry();
	}

	/**
	 * @return the coordinates of the entries, oldest first
	 */
	public List<Coordinate> getCoordinates() {
		List<Coordinate> result = new ArrayList<>();
		for (GPSEntry entry : gpsEntries) {
			result.add(entry.coordinate);
		}
		return result;
	}

	private GPSEntry createEntry(Vector3f location) {
		GPSEntry entry = new GPSEntry();
		entry.location = location;
		entry.coordinate = world.translateWorldCoordinateToGPS((int) location.x, (int) location.z);
		return entry;
	}

	private static float horizontalDistance(Vector3f a, Vector3f b) {
		float dx = a.x - b.x;
		float dz = a.z - b.z;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Draws one segment for each pair of consecutive entries with both ends within view distance of
	 * the player. Runs on the render thread.
	 */
	private void displayRoute() {
		routeNode.detachAllChildren();
		Vector3f centre = playerLocation.get();
		float maxDistance = viewDistance.getAsInt();
		List<Vector3f> ends = new ArrayList<>();
		GPSEntry previous = null;
		for (GPSEntry entry : gpsEntries) {
			if (previous != null && horizontalDistance(previous.location, centre) <= maxDistance
					&& horizontalDistance(entry.location, centre) <= maxDistance) {
				ends.add(previous.location);
				ends.add(entry.location);
			}
			previous = entry;
		}
		if (ends.isEmpty()) {
			return;
		}

		Mesh mesh = new Mesh();
		mesh.setMode(Mesh.Mode.Lines);
		mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(ends.toArray(new Vector3f[0])));
		mesh.updateBound();
		if (routeMaterial == null) {
			routeMaterial = new Material(application.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
			routeMaterial.setColor("Color", ColorRGBA.Red);
		}
		Geometry line = new Geometry("GPS route line", mesh);
		line.setMaterial(routeMaterial);
		routeNode.attachChild(line);
	}
}
