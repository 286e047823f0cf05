/*
 * Drives the 3D terrain viewer from the GUI actions. It loads registry worlds or local folders,
 * moves the player, and reloads the current world when the scale or sea level changes. A single
 * Terrain3D is created lazily by initTerrain3D and reused for every later load. Its player-move
 * listener updates currentLocation, informs the view and saves the position. Each load finishes in
 * a completion callback, and serverBased and worldConfig change only there (moveLocation's reload
 * sets worldConfig, leaving serverBased as it was). Until a load completes, callers see the
 * previous mode and config.
 */
package talveno.minecraft.terrain3d.gui;

import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import java.io.File;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.Point;
import talveno.minecraft.terrain3d.DefautTerrain3DListener;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Translate;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;

public class TerrainController {
	/**
	 * Distance from the current world's origin, on world X or Y, beyond which moveLocation reloads
	 * the world with the target coordinate instead of moving within it.
	 */
	private static final float FLOAT_LIMIT = 5000f;
	
	/**
	 * This should never be modified by class users after that point. It should only ever be read after construction.
	 */
	private WorldRegistry worldRegistry = new WorldRegistry();
	private WorldConfig worldConfig;
	private Terrain3D terrain3D;
	private TerrainView terrainView;
	/**
	 * Set to true when a registry world finishes loading and false when a local folder does; it
	 * selects the reload logic in moveLocation and the check GotoCoordinateAction applies.
	 */
	boolean serverBased;
	private PreferencesService preferencesService;
	/**
	 * Last position reported by the player-move listener. reloadWorld starts from it, so it stays
	 * null until the player has first moved.
	 */
	private Coordinate currentLocation;
	
	public TerrainController(TerrainView terrainView, PreferencesService preferencesService) {
		this.terrainView = terrainView;
		this.preferencesService = preferencesService;
	}
	
	public boolean isServerBased() {
		return serverBased;
	}

	public Terrain3D getTerrain3D() {
		return terrain3D;
	}

	private void setServerBased(boolean serverBased) {
		this.serverBased = serverBased;
	}

	private void setWorldConfig(WorldConfig worldConfig) {
		this.worldConfig = worldConfig;
	}

	/**
	 * Only in server mode can this reload. That happens when the registry maps the target to a
	 * different world, or when the target is inside the current world but translates past
	 * FLOAT_LIMIT, e.g. world X 6200 gives |6200| > 5000. Otherwise a target inside the current
	 * world is moved to on a new thread, so the caller does not wait, and a target outside it does
	 * nothing.
	 */
	public void moveLocation(final Coordinate coordinate) {
		boolean changeWorld = false;
		final WorldConfig newWorld = worldRegistry.getWorldConfigForCoordinate(coordinate);
		if (isServerBased()) {
			Point worldCoordinate = getTerrain3D().getWorld().translateGPSToWorldCoordinate(coordinate);
			if (!worldConfig.equals(newWorld)
					// also reload the world when the target lies too far from the current world's origin
					|| (getTerrain3D().getWorld().containsCoordinate(coordinate)
							&& 
							(
								Math.abs(worldCoordinate.getX()) > FLOAT_LIMIT || Math.abs(worldCoordinate.getY()) > FLOAT_LIMIT
							)
					   )) {
				changeWorld = true;
			}
		}
		
		if (newWorld != null && changeWorld) {
			getTerrain3D().loadWorld(newWorld.getKey(), newWorld.getCountryCode(), coordinate, getTerrain3D().getSeaLevel(), new Runnable() {
				public void run() {
					// worldConfig changes only once the load completes, so reloads use the old
					// config until then, and positions outside it are not saved under its key.
					setWorldConfig(newWorld);
					terrainView.newWorld(true);
				;}
			});
		} else if (terrain3D.getWorld().containsCoordinate(coordinate)) {
			new Thread(() -> getTerrain3D().moveLocation(coordinate)
			).start();
		}
	}

	/**
	 * The view switches to the 3D canvas before loading starts, the first load passes sea level 0,
	 * and serverBased becomes true only in the completion callback.
	 */
	public void exploreWorld(WorldConfig worldConfig) {
		setWorldConfig(worldConfig);

		initTerrain3D();
		terrainView.show3DCanvas();

		// A position saved for this world by the player-move listener takes precedence over the
		// world's default start.
		Coordinate startCoordinate = preferencesService.getSavedPlayerPosition(worldConfig);
		if (startCoordinate == null) {
			startCoordinate = worldConfig.getDefaultStartLocation();
		}
		terrain3D.loadWorld(worldConfig.getKey(), worldConfig.getCountryCode(), startCoordinate, 0, new Runnable() {
					public void run() {
						setServerBased(true);
						terrainView.newWorld(false);
					}
				});
	}

	/**
	 * The folder is stored in the preferences before loading. The callback clears worldConfig,
	 * since this world comes from a folder rather than a WorldConfig, then scrolls the view to the
	 * world's bounds converted by Translate.toOsm.
	 */
	public void loadFromLocalFolder(final File folder) {
		preferencesService.setSaveFolder(folder);

		initTerrain3D();
		terrainView.show3DCanvas();

		terrain3D.loadWorld(folder, new Runnable() {
			public void run() {
				setServerBased(false);
				setWorldConfig(null);
				terrainView.newWorld(false);
				terrainView.setLocalWorld(terrain3D.getWorld());
				terrainView.scrollToBoundingBox(Translate.toOsm(terrain3D.getWorld().getBounds()));
			}
		});
	}

	private void initTerrain3D() {
		// Returning early reuses the existing Terrain3D, so the listener is added and
		// terrain3DCreated is sent only once per controller.
		if (terrain3D != null)
			return;
		terrain3D = new Terrain3D();
		terrain3D.addTerrain3DListener(new DefautTerrain3DListener() {
					public void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection) {
						currentLocation = position;
						terrainView.playerMoved(position, groundElevation, facingDirection);
						preferencesService.savePlayerPosition(
								terrain3D.getWorld(), worldConfig, position);
					}
		});
		terrainView.terrain3DCreated();
	}
	
	/**
	 * The new rescale is applied first, so the reload that follows at the current sea level is
	 * built with it.
	 */
	public void setRescale(int rescale) {
		terrain3D.setRescale(rescale);
		reloadWorld(getTerrain3D().getSeaLevel());
	}

	public void setSeaLevel(int newSeaLevel) {
		reloadWorld(newSeaLevel);
	}
	
	/**
	 * Reloads the current world's key and country code at currentLocation, passing true for the
	 * view's preserveRoute flag, unlike a first load.
	 */
	private void reloadWorld(int seaLevel) {
		getTerrain3D().loadWorld(worldConfig.getKey(), worldConfig.getCountryCode(), currentLocation, seaLevel, new Runnable() {
			public void run() {
				terrainView.newWorld(true);
			}
		});
	}
}
