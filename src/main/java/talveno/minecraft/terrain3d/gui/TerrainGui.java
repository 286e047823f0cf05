package talveno.minecraft.terrain3d.gui;

import static talveno.minecraft.terrain3d.WorldRegistry.ARCHESNP;
import static talveno.minecraft.terrain3d.WorldRegistry.BLUE_MOUNTAINS;
import static talveno.minecraft.terrain3d.WorldRegistry.GRAND_CANYON;
import static talveno.minecraft.terrain3d.WorldRegistry.GRAND_TETON;
import static talveno.minecraft.terrain3d.WorldRegistry.GUNNISON;
import static talveno.minecraft.terrain3d.WorldRegistry.MONUMENT_VALLEY;
import static talveno.minecraft.terrain3d.WorldRegistry.SYDNEY_WEST;
import static talveno.minecraft.terrain3d.WorldRegistry.WARRUMBUNGLES;
import static talveno.minecraft.terrain3d.WorldRegistry.YOSEMITE;
import static talveno.minecraft.terrain3d.WorldRegistry.ZION;

import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.MapSources;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Terrain3DListener;
import talveno.minecraft.terrain3d.Translate;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.WorldRegistry;
import talveno.minecraft.terrain3d.gui.actions.CalculateAreaAction;
import talveno.minecraft.terrain3d.gui.actions.ChangeDateAndTimeAction;
import talveno.minecraft.terrain3d.gui.actions.ChangeSeaLevelAction;
import talveno.minecraft.terrain3d.gui.actions.ChangeWorldScaleAction;
import talveno.minecraft.terrain3d.gui.actions.EditOptionsAction;
import talveno.minecraft.terrain3d.gui.actions.ExploreWorldAction;
import talveno.minecraft.terrain3d.gui.actions.GotoCoordinateAction;
import talveno.minecraft.terrain3d.gui.actions.HelpAboutAction;
import talveno.minecraft.terrain3d.gui.actions.LoadFromLocalFolderAction;
import talveno.minecraft.terrain3d.states.States;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * The main GUI of the terrain explorer.
 * This class contains a Swing frame split into two parts:
 * <ul>
 * 		<li>A card panel, which shows the buttons for each world that you can explore, and later the 3D canvas; and</li>
 * 		<li>A NavigationPanel, which provides access to the OpenStreetMap map.</li>
 * </ul>
 * 
 * <p>The card panel is managed using a CardLayout.
 * The NavigationPanel is not shown until a world has been loaded.</p>
 * 
 * <p>This class provides the menus for the application, and receives events which update
 * the OpenStreetMap-based navigation panel.  The Terrain3D canvas, obtained from the
 * TerrainController, is hosted along with the Swing components by this class.</p>
 * 
 * @see Terrain3D
 * @see NavigationPanel
 * @see FrontScreen
 */
@SuppressWarnings("serial")
public class TerrainGui extends JFrame implements TerrainView
{
	/**
	 * Loggers from java.util.logging are held only weakly by the LogManager, so these static
	 * fields keep the two loggers alive and the WARNING level set in main() in force.
	 */
	private static final Logger BULLET_LOGGER = Logger.getLogger("com.jme3.bullet");
	private static final Logger JME3_UTILITIES_LOGGER = Logger.getLogger("jme3utilities");

	private static final String LAYOUT_STARTBUTTONS = "layout_startButtons";
	private static final String LAYOUT_USA = "layout_usa";
	private static final String LAYOUT_CANVAS = "layout_canvas";
	/**
	 * The fraction of the split pane's width given to the left card panel once a world is loaded.
	 * The rest goes to the navigation panel.
	 */
	private static final double DEFAULT_DIVIDER_LOCATION = 0.85;
	private static final String WINDOW_TITLE = "Terrain Explorer";
	private static final String ACTION_TITLE_SYDNEY_REGION = "Explore the Greater Sydney Region, NSW";
	
	private final PreferencesService preferencesService = new PreferencesService();
	private TerrainController terrainController;
	private SearchController searchController;
	private WorldRegistry worldRegistry = new WorldRegistry();

	/** The OpenStreetMap-based map panel and location/elevation readouts. */
	private final NavigationPanel navigationPanel;
	
	/** Switches between the start buttons, the USA buttons and the 3D canvas. */
	private final JPanel cardPanel;
	
	/** The split pane containing the card panel and the NavigationPanel. */
	private final JSplitPane splitPane;

	/** A transparent cursor image so we can activate mouse look. */
	private final Cursor blankCursor;
	
	/** Menu item to toggle display of vegetation. */
	private final JMenuItem toggleVegetationMenuItem;

	/** Menu item to toggle the frame rate display. */
	private JMenuItem displayFpsMenuItem;


	/** Layout manager for the card panel. */
	private CardLayout cardLayout;
	
	/**
	 * The collection of map outliners for the server-based worlds.  It is empty until the
	 * background thread has created the outliners.
	 */
	private volatile Collection<MapOutliner> mapOutliners;
	
	/** Manages the GPS toolbar. */
	private GPSGui gpsGui;
	
	/** The command line args to the application. */
	private String[] args;

	/** This panel contains the 3D canvas. */
	private JPanel canvasPanel;

	/** The separate window that displays the navigator panel in multi-window mode. */
	private JFrame separateWindow;

	/** The last saved position of the split panel. */
	private int previousSplitPanePosition;

	/** The menu item that toggles a 2nd window containing the navigator panel. */
	private JMenuItem multiWindowMenuItem;

	/**
	 * Created in createViewMenu() and enabled by enableMainGui().
	 */
	private Action gotoCoordinateAction;

	/**
	 * Created in createViewMenu(). Enabled only for server-based worlds by
	 * updateSeaLevelEnabled().
	 */
	private Action seaLevelAction;

	private Action rescaleAction;

	private JMenu viewMenu;
	/** Map outliner for the local world. */
	private MapOutliner localOutliner;
	/** Action to explore each world. */
	private Map<String, ExploreWorldAction> exploreWorldActions = new HashMap<>();

	/**
	 * Constructor.  Sets up the Swing frame, its child components and layout, and sets up the top-level container frame.
	 * @param args The command-line arguments (if any).  Can be empty, but must not be null.
	 */
	public TerrainGui(String[] args) {
		this.args = args;
		// terrainController is created first because createJMenuBar() calls
		// updateSeaLevelEnabled(), which asks the controller whether the world is server based.
		terrainController = new TerrainController(this, preferencesService);
		searchController = new SearchController(this, terrainController);
		// The look and feel is set before any Swing component is built, so every component picks
		// up Nimbus.
		setLookAndFeel();

		// For blending the JMonkeyEngine canvas with Swing, we must GLOBALLY disable Swing's lightweight
		// popups.  The purpose of this is to avoid any popup menus vanishing behind the rendered canvas.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		blankCursor = createBlankCursor();
		
		createExploreWorldActions();

		// The order of these calls is fixed. The menu bar and card panel look up actions in
		// exploreWorldActions, so createExploreWorldActions() runs first. createSplitPane() reads
		// the cardPanel and navigationPanel fields, so both are assigned before it.
		// createVegetationToggle() adds to viewMenu, which createJMenuBar() creates.
		createWindowFrame();

		navigationPanel = createNavigationPanel();
		setJMenuBar(createJMenuBar());
		cardPanel = createCardPanel();
		splitPane = createSplitPane();

		initMapOutliners();
		toggleVegetationMenuItem = createVegetationToggle();
		// pack() lays out the components at their preferred sizes before the frame is maximised.
		pack();
		setExtendedState(MAXIMIZED_BOTH);
	}

	/** 
	 * Create the actions to explore each world, keyed by the world's key.
	 */
	private void createExploreWorldActions() {
		exploreWorldActions.put(BLUE_MOUNTAINS.getKey(), new ExploreWorldAction("Explore the Greater Sydney Region, NSW", BLUE_MOUNTAINS, terrainController));
		exploreWorldActions.put(WorldRegistry.WARRUMBUNGLES.getKey(), new ExploreWorldAction("Explore the Warrumbungles, NSW",  WARRUMBUNGLES, terrainController));
		exploreWorldActions.put(WorldRegistry.YOSEMITE.getKey(), new ExploreWorldAction("Explore Yosemite, USA",  YOSEMITE, terrainController));
		exploreWorldActions.put(GRAND_CANYON.getKey(), new ExploreWorldAction("Explore Grand Canyon, USA",  GRAND_CANYON, terrainController));
		exploreWorldActions.put(SYDNEY_WEST.getKey(), new ExploreWorldAction("Explore " + SYDNEY_WEST.getDescription() + ", NSW", SYDNEY_WEST, terrainController));
		exploreWorldActions.put(MONUMENT_VALLEY.getKey(), new ExploreWorldAction("Explore Monument Valley",  MONUMENT_VALLEY, terrainController));
		exploreWorldActions.put(GRAND_TETON.getKey(), new ExploreWorldAction("Explore Grand Teton",  GRAND_TETON, terrainController));
		exploreWorldActions.put(ZION.getKey(), new ExploreWorldAction("Explore Zion National Park",  ZION, terrainController));
		exploreWorldActions.put(GUNNISON.getKey(), new ExploreWorldAction("Explore Black Canyon of the Gunnison",  GUNNISON, terrainController));
		exploreWorldActions.put(ARCHESNP.getKey(), new ExploreWorldAction("Explore Arches National Park",  ARCHESNP, terrainController));
	}

	/**
	 * Add ground markings for a world loaded locally.
	 */
	@Override
	public void setLocalWorld(World world)
	{
		localOutliner = new MapOutliner(Color.RED, new Predicate<String>()
		{
			@Override
			public boolean test(String t)
			{
				// The extension test is case sensitive, so a file named ".TIF" is not outlined.
				// ".tiff" is left out because only ".tif" files are loaded.
				return t.endsWith(".tif") ||
						t.endsWith(".asc") || t.endsWith(".png") || t.endsWith(".jxl");
			}
		}, world.getElevationRepository().getAvailableFiles(), world.getElevationRepository().getCoordinateTranslator());
	}

	/**
	 * Creates an invisible cursor image.  This is necessary for Mouse Look to work in JME3.
	 * @return A transparent 16x16 cursor image.
	 */
	private Cursor createBlankCursor() {
		// Transparent 16 x 16 pixel cursor image.
		BufferedImage cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

		// Create a new blank cursor.
		return Toolkit.getDefaultToolkit().createCustomCursor(cursorImg, new Point(0, 0), "blank cursor");
	}

	/**
	 * Create the menu item to toggle vegetation display and add it to the View menu.
	 */
	private JMenuItem createVegetationToggle() {
		JMenuItem toggleVegetationMenuItem = getToggleVegetationMenuItem();
		viewMenu.add(toggleVegetationMenuItem);
		return toggleVegetationMenuItem;
	}

	/**
	 * Subroutine to create the main Swing component.
	 * @return The split pane.
	 */
	private JSplitPane createSplitPane() {
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setLeftComponent(cardPanel);
		splitPane.setRightComponent(navigationPanel);
		splitPane.setDividerSize(8);

		add(splitPane);
		return splitPane;
	}

	/**
	 * Subroutine to create the main navigation panel (OpenStreetMap) and add the map outlines.
	 * @return The navigation panel.
	 */
	private NavigationPanel createNavigationPanel() {
		NavigationPanel navigationPanel = createNavigationPanel(MapSources.getMapCacheLocation());

		// The painter reads mapOutliners on every paint, so outlines appear once the background
		// thread publishes its list.
		navigationPanel.getMapPanel().addPainter(createBoundsPainter());

		return navigationPanel;
	}

	/**
	 * Sets the title, close operation and icon of the main frame.
	 */
	private void createWindowFrame() {
		setTitle(WINDOW_TITLE);
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		addWindowIcon(this);
	}

	/**
	 * Called when the Terrain3D rendering canvas has been created.
	 * Adds a {@link Terrain3DListener} that blanks the mouse cursor while the mouse is pressed, so that
	 * mouse-look works, pauses the rendering while the window has no focus, and adds the canvas to the GUI.
	 */
	@Override
	public void terrain3DCreated()
	{
		// Configure the 3D view to display vegetation if the menu item is selected.
		getTerrain3D().setDisplayVegetation(toggleVegetationMenuItem.isSelected());
		getTerrain3D().setDisplayFps(displayFpsMenuItem.isSelected());
		getTerrain3D().addTerrain3DListener(new Terrain3DListener() {
			@Override
			public void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection) {
			}

			@Override
			public void mouseClicked(Coordinate position) {
				
			}
			
			@Override
			public void errorOccurred(final Exception exception) {
				// errorOccurred may be triggered from another thread.
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(TerrainGui.this, exception.getMessage(), "", JOptionPane.ERROR_MESSAGE));
			}

			@Override
			public void mousePressed() {
				// Turn off the mouse cursor in the 3D view.
				getContentPane().setCursor(blankCursor);
			}

			@Override
			public void mouseReleased() {
				// Turn on the mouse cursor in the 3D view.
				getContentPane().setCursor(Cursor.getDefaultCursor());
			}
		});
		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowLostFocus(WindowEvent e) {
				// Rendering pauses whenever the frame loses focus, except to the map's own window
				// (Multi-Window). This listener is added only once the canvas exists.
				if (separateWindow == null || e.getOppositeWindow() != separateWindow)
					getTerrain3D().setPaused(true);
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				getTerrain3D().setPaused(false);
			}
		});
		
		// Put the JMonkeyEngine canvas inside the panel.
		canvasPanel.add(getTerrain3D().getCanvas(), BorderLayout.CENTER);
		addGpsToolbar();
		startTimeDisplayTimer();
	}

	/**
	 * Create a timer to update the time of day and date in the status bar.
	 * Timer will fire twice a second.
	 */
	private void startTimeDisplayTimer() {
		// A Swing Timer fires on the event dispatch thread, so the panel is updated directly. The
		// initial delay of 0 makes the first update immediate, then one follows every 500 ms.
		Timer timer = new Timer(500, (e) -> navigationPanel.setDateTime(getTerrain3D().getDate(),getTerrain3D().getHour()));
		timer.setInitialDelay(0);
		timer.start();
	}

	@Override
	public void scrollToBoundingBox(GeoRectangle geoRectangle) {
		navigationPanel.getMapPanel().scrollToBoundingBox(geoRectangle);
	}

	/**
	 * Create the map outliners for each world in a background thread.
	 * The map outliner paints over the map display to show the areas that are covered by each DEM.
	 */
	private void initMapOutliners() {
			// Starts as an empty list so the bounds painter can iterate it before the background
			// thread finishes. The thread builds its own list and swaps the reference in one
			// assignment, so the painter never walks a list that is still being filled.
			mapOutliners = new ArrayList<MapOutliner>();
			
			new Thread(() -> {
				List<MapOutliner> result = new ArrayList<MapOutliner>();
				try {
					// If an IOException is thrown, the loop stops. The outliners built for earlier
					// worlds are still published, and later worlds get none.
					for (WorldConfig worldConfig : WorldRegistry.WORLDS) {
						result.addAll(createMapOutliners(worldConfig.getKey()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				mapOutliners = result;
			}).start();	
	}

	private List<MapOutliner> createMapOutliners(String worldKey) throws IOException {
		CloudElevationRepositoryFactory factory = new CloudElevationRepositoryFactory(worldKey, Terrain3D.getCacheFolder(), new AwtImageReader(3), 1);
		ElevationRepository elevationRepository = factory.getElevationRepository();

		// Red outlines for the elevation files.
		List<MapOutliner> result = new ArrayList<MapOutliner>();
		// Both outliners receive the same file list and pick their own files by extension: .png
		// and .jxl for elevation, .veg for vegetation.
		result.add(new MapOutliner(Color.RED, s -> s.endsWith(".png") || s.endsWith(".jxl"), elevationRepository.getAvailableFiles(), elevationRepository.getCoordinateTranslator()));
		// Green outlines for the vegetation files.
		result.add(new MapOutliner(Color.GREEN, s -> s.endsWith(".veg"), elevationRepository.getAvailableFiles(), elevationRepository.getCoordinateTranslator()));
		return result;
	}

	/**
	 * Function to obtain a commandline parameter, if it exists.
	 * @param key The key; for example, "port".
	 * @return The whole matching argument; for example, "-port=31425".
	 */
	private String getCommandLineParameterValue(String key) {
		for (String arg : args) {
			// This is a prefix match on "-" + key and returns the whole argument. For example, key
			// "port" matches "-port=31425". Returns null when no argument matches. args must not
			// be null.
			if (arg.startsWith("-" + key)) return arg;
		}
		return null;
	}

	/**
	 * In the map part of the UI, it's difficult to see exactly where the data is actually available.
	 * We can draw coloured outlines for all of these areas that have elevation and terrain data.
	 * It's drawn using a Painter that will be added to the map panel.
	 * @return The newly created bounds painter.
	 */
	private MapPanelPainter createBoundsPainter() {
		return new MapPanelPainter() {
			/** Paints the outlines of the server worlds, or the bounds of the local world. */
			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				// Server-based worlds show every outline from the background thread. A local world
				// uses its own outliner when setLocalWorld() has made one. Otherwise only the
				// world's bounds are drawn as a red rectangle. With no world, nothing is painted.
				if (isServerBased()) {
					for (MapOutliner mapOutliner : mapOutliners) {
						mapOutliner.paintOnMap(g2, mapPanel);
					}
				}
				else if (getWorld() != null && localOutliner != null) {
					localOutliner.paintOnMap(g2, mapPanel);
				}
				else if (getWorld() != null && getWorld().getBounds() != null) {
					g2.setColor(Color.RED);
					g2.setStroke(new BasicStroke(2));
					mapPanel.drawRectangle(g2, Translate.toOsm(getWorld().getBounds()));
				}
			}
		};
	}

	/**
	 * Sets up the NavigationPanel.  Clicking on the map moves the player to that location,
	 * and the search button searches for a named location.
	 * @param mapCacheLocation  Where the map tiles are stored on the end-user's computer.
	 */
	private NavigationPanel createNavigationPanel(File mapCacheLocation) {
		NavigationPanel result = new NavigationPanel(mapCacheLocation);
		// The panel stays hidden until enableMainGui() runs for the first loaded world.
		result.setVisible(false);

		result.getMapPanel().addMapPanelMouseListener(new MapPanelMouseAdapter() {
			/**
			 * Move to the location clicked on the map.
			 */
			@Override
			public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
				CoordinateImpl coordinate = new CoordinateImpl(lat, lng);
				terrainController.moveLocation(coordinate);
			}
			
		});

		// Add the search button action.
		result.getSearchButton().addActionListener(l -> {
			// This reads the navigationPanel field rather than result. That works because the
			// listener only runs after the constructor has assigned the field.
			String searchString = navigationPanel.getSearchField().getText().trim();
			// A blank or whitespace-only search does nothing and leaves the button enabled.
			if (searchString.isEmpty()) return;
			
			// The button stays disabled while a search is running, so only one search is in
			// flight. The completion callback re-enables it.
			result.getSearchButton().setEnabled(false);
			searchController.doOnlineSearch(searchString, () -> {
				// Search is complete, so re-enable the button.
				result.getSearchButton().setEnabled(true);
			});
		});

		return result;
	}

	/** Reports the RAM usage to STDOUT. */
	public static void reportRamUsage(String description) {
		// Used memory is total heap minus free heap. Integer division by 1,048,576 rounds down to
		// whole megabytes, so 1,610,612,736 bytes prints as 1536.
		long bytesUsed = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
		System.out.println("MaxRam = "+(Runtime.getRuntime().maxMemory())/(1024*1024) + "MEG TotalRam = " + (Runtime.getRuntime().totalMemory())/(1024*1024) 
				+" MEG RAM USED="+(bytesUsed/(1024*1024))+" MEG " + description);
	}

	/**
	 * Helper accessor to the 3D world object.
	 * @return The world that the 3D system is operating on.
	 */
	private World getWorld() {
		return getTerrain3D().getWorld();
	}

	/**
	 * Specifies an icon that will be displayed for the application's window frame.
	 */
	private void addWindowIcon(JFrame frame) {
		List<Image> images = new ArrayList<Image> ();
		
		try {
			// Read the image from the JAR file.
			images.add(ImageIO.read(getClass().getResource("/Mountain_icon240px.png")));
			frame.setIconImages(images);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the card panel holding the start buttons, the USA buttons and the 3D canvas.
	 * @return The card panel.
	 */
	private JPanel createCardPanel() {
		cardLayout = new CardLayout();
		
		JPanel result = new JPanel(cardLayout);

		result.add(createStartButtonPanel(), LAYOUT_STARTBUTTONS);
		result.add(createUsaButtonPanel(), LAYOUT_USA);
		// This is a panel to contain the 3D canvas.  The canvas is added to it
		// in terrain3DCreated().
		canvasPanel = new JPanel(new BorderLayout());
		result.add(canvasPanel, LAYOUT_CANVAS);
		// A zero minimum size lets the split pane divider move over the canvas area, since
		// JSplitPane will not shrink a component below its minimum.
		canvasPanel.setMinimumSize(new Dimension(0,0));
		canvasPanel.setMaximumSize(new Dimension(0,0));
		
		// The card panel stays hidden until setVisible() shows it on the event dispatch thread,
		// about 250 ms after the frame.
		result.setVisible(false);
		return result;
	}

	/**
	 * Builds the panel that contains the choice of worlds to explore.
	 * @return The panel that holds all the "Explore" buttons.
	 */
	private JPanel createStartButtonPanel() {
		FrontScreen result = new FrontScreen(4);

		// First row.
		result.addButtonPanel(ACTION_TITLE_SYDNEY_REGION, "/WollemiIcon_half.jpg", "Blue Mountains, Wollemi, Nattai, Royal National Park, Budawangs, Barrington Tops",
				exploreWorldActions.get(BLUE_MOUNTAINS.getKey()));
		result.addButtonPanel("Explore the Warrumbungles, NSW", "/warrumbungles_icon.jpg", "", exploreWorldActions.get(WARRUMBUNGLES.getKey()));
		result.addButtonPanel("Explore the USA", "/yosemite_resize_crop.jpg", "National Parks of the USA", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This unnamed action only switches cards. FrontScreen supplies the button's
				// title.
				cardLayout.show(cardPanel, LAYOUT_USA);
			}
		});

		result.addButtonPanel("Load terrain data from your local computer...", "/BanksIcon.jpg", "", getLoadFromLocalFolderAction());
		return result;
	}

	/**
	 * Returns a panel with buttons in it for each US National Park.
	 * This is the panel that's displayed after the user clicks the "USA" button in the main panel.
	 * A "back" button is also added to this panel.
	 * @return A new JPanel with all the buttons on it.
	 */
	private JPanel createUsaButtonPanel() {
		// The back button returns to the main button panel.
		FrontScreen result = new FrontScreen("USA", () -> cardLayout.show(cardPanel, LAYOUT_STARTBUTTONS), 7);
		result.addButtonPanel("Explore Yosemite, USA", "/yosemite_resize.jpg", "", exploreWorldActions.get(WorldRegistry.YOSEMITE.getKey()));
		result.addButtonPanel("Explore Grand Canyon, USA", "/grandcanyon_resize.jpg", "", exploreWorldActions.get(GRAND_CANYON.getKey()));
		result.addButtonPanel("Explore Monument Valley, USA", "/monumentvalley_resize.jpg", "", exploreWorldActions.get(MONUMENT_VALLEY.getKey()));
		result.addButtonPanel("Explore Grand Teton, USA", "/grandteton_resize.jpg", "", exploreWorldActions.get(GRAND_TETON.getKey()));
		result.addButtonPanel("Explore Zion National Park, USA", "/zion_resize.jpg", "", exploreWorldActions.get(ZION.getKey()));
		result.addButtonPanel("Explore Black Canyon of the Gunnison, USA", "/gunnison_resize.jpg", "", exploreWorldActions.get(GUNNISON.getKey()));
		result.addButtonPanel("Explore Arches National Park, USA", "/archesnationalpark_resize.jpg", "", exploreWorldActions.get(ARCHESNP.getKey()));
		return result;
	}
	
	/**
	 * Creates the menu bar.
	 * @return The newly constructed menu bar.
	 */
	private JMenuBar createJMenuBar() {

		JMenuBar result = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(exploreWorldActions.get(BLUE_MOUNTAINS.getKey()));
		fileMenu.add(exploreWorldActions.get(WARRUMBUNGLES.getKey()));
		fileMenu.add(exploreWorldActions.get(SYDNEY_WEST.getKey()));
		JMenu exploreUsa = new JMenu("Explore USA");
		exploreUsa.add(exploreWorldActions.get(YOSEMITE.getKey()));
		exploreUsa.add(exploreWorldActions.get(GRAND_CANYON.getKey()));
		exploreUsa.add(exploreWorldActions.get(MONUMENT_VALLEY.getKey()));
		exploreUsa.add(exploreWorldActions.get(GRAND_TETON.getKey()));
		exploreUsa.add(exploreWorldActions.get(ZION.getKey()));
		exploreUsa.add(exploreWorldActions.get(GUNNISON.getKey()));
		exploreUsa.add(exploreWorldActions.get(ARCHESNP.getKey()));
		fileMenu.add(exploreUsa);
		
		fileMenu.add(getLoadFromLocalFolderAction());
		fileMenu.add(getCloseCurrentWorldAction());
		fileMenu.add(getExitAction());
		result.add(fileMenu);
		
		result.add(createViewMenu());
		// This must follow createViewMenu(), which creates seaLevelAction and rescaleAction.
		// newWorld() calls it again once a world is loaded.
		updateSeaLevelEnabled();

		// The help menu.
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(getHelpMenuItem());
		helpMenu.add(getHelpAboutMenuItem());
		result.add(helpMenu);

		return result;
	}

	/**
	 * Create an action to close the current world and return to the start buttons.
	 */
	private Action getCloseCurrentWorldAction() {
		return new AbstractAction("Close Current World") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Before the first world there is no Terrain3D, and nothing to end.
				if (getTerrain3D() != null)
					getTerrain3D().endCurrentWorld();
				// A location of 1.0 gives the whole width to the card panel, which pushes the
				// navigation panel to the far right.
				splitPane.setDividerLocation(1.0);
				cardLayout.show(cardPanel, LAYOUT_STARTBUTTONS);
			}
		};
	}

	/**
	 * Creates and returns the View menu.
	 * @return The view menu.
	 */
	private JMenu createViewMenu() {
		viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);

		gotoCoordinateAction = new GotoCoordinateAction(this, worldRegistry, terrainController);
		// Disabled until enableMainGui() runs for a loaded world.
		gotoCoordinateAction.setEnabled(false);
		viewMenu.add(gotoCoordinateAction);

		viewMenu.add(new EditOptionsAction(this, terrainController));

		// Only enable the Area Calculation menu item with the prominencePlugins parameter.
		if (getCommandLineParameterValue("prominencePlugins") != null) {
			viewMenu.add(new CalculateAreaAction(terrainController));
		}
		multiWindowMenuItem = getMultiWindowMenuItem();
		viewMenu.add(multiWindowMenuItem);
		
		seaLevelAction = new ChangeSeaLevelAction(this, terrainController);
		viewMenu.add(seaLevelAction);
		
		rescaleAction = new ChangeWorldScaleAction(this, terrainController);
		viewMenu.add(rescaleAction);

		displayFpsMenuItem = getDisplayFpsMenuItem();
		viewMenu.add(displayFpsMenuItem);
		viewMenu.add(new ChangeDateAndTimeAction(this, terrainController));
		if (getCommandLineParameterValue("debug") != null) {
			viewMenu.add(getDebugGraphicOptionsAction());
		}
		
		return viewMenu;
	}

	/**
	 * An action that opens the graphics options dialog.
	 * Only available with the debug parameter.
	 */
	private Action getDebugGraphicOptionsAction() {
		return new AbstractAction("Graphics Options") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Before the first world there is no Terrain3D, so no graphics to set.
				if (getTerrain3D() == null) return;
				GraphicsDebugDialog dialog = new GraphicsDebugDialog(TerrainGui.this, getTerrain3D());
				dialog.pack();
				dialog.setLocationRelativeTo(TerrainGui.this);
				dialog.setVisible(true);
			}
		};
	}

	/**
	 * The checkbox that controls the frame rate display.
	 * @return Display FPS menu item.
	 */
	private JMenuItem getDisplayFpsMenuItem() {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Display Frame Rate");
		result.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Before the first world there is no Terrain3D; terrain3DCreated() applies the state.
				if (getTerrain3D() != null)
					getTerrain3D().setDisplayFps(result.isSelected());
			}

		});
		return result;
	}

	/**
	 * Enable or disable the sea level and rescale options, depending whether we are connected to the server API or not.
	 */
	private void updateSeaLevelEnabled() {
		// The sea level can be changed only for server-based Terrain3D.
		seaLevelAction.setEnabled(isServerBased());
		rescaleAction.setEnabled(isServerBased());
	}

	/**
	 * Returns the Multi-Window menu item.  It is unselected and disabled until a world is loaded.
	 */
	private JMenuItem getMultiWindowMenuItem() {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Multi-Window");
		result.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				setMultiWindow(result.isSelected());
			}
		});
		// Enabled by enableMainGui() once a world is loaded.
		result.setEnabled(false);
		return result;
	}

	/**
	 * Create the menu item to toggle vegetation display.
	 */
	private JMenuItem getToggleVegetationMenuItem() {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Display Vegetation");
		result.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The item can be toggled before any Terrain3D exists. In that case only the
				// checkbox state changes, and terrain3DCreated() copies it into the 3D view later.
				if (getTerrain3D() != null)
					getTerrain3D().setDisplayVegetation(result.isSelected());
			}
		});
		// Vegetation starts hidden. terrain3DCreated() reads this state when the canvas is
		// created.
		result.setState(false);
		return result;
	}
	
	/**
	 * Switches between the split screen and multi-window modes.
	 * @param multiWindow true to display the navigation panel in a separate window.
	 */
	private void setMultiWindow(boolean multiWindow) {
		// Both branches check separateWindow, so repeated calls with the same value neither open a
		// second window nor close one twice.
		if (multiWindow) {
			// If the multi-window is not already open, then open it.
			if (separateWindow == null) {
				changeToMultiWindow();
			}
		}
		if (!multiWindow) {
			// If the multi-window is already open, then close it.
			if (null != separateWindow) {
				changeToNotMultiWindow();
			}
		}
	}

	/**
	 * We are changing from the split screen to multi-window.
	 */
	private void changeToMultiWindow() {
		// The divider position is saved before the right component is removed, because the split
		// pane relays itself out once it has only one side. changeToNotMultiWindow() restores the
		// saved value.
		previousSplitPanePosition = splitPane.getDividerLocation();
		separateWindow = new JFrame(WINDOW_TITLE);
		separateWindow.setIconImage(getIconImage());
		separateWindow.setExtendedState(MAXIMIZED_BOTH);
		separateWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Order matters here. changeToNotMultiWindow() sets separateWindow to null first,
				// so when setSelected(false) fires the item listener, setMultiWindow(false) finds
				// no window and does nothing.
				changeToNotMultiWindow();
				multiWindowMenuItem.setSelected(false);
			}
		});
		// With DO_NOTHING_ON_CLOSE, closing the window only runs windowClosing
		// above. That handler puts the panel back into the split pane and disposes the window.
		separateWindow.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// The navigation panel is taken out of the split pane so that only the separate window
		// hosts it. The right side stays empty until changeToNotMultiWindow() puts it back.
		splitPane.setRightComponent(null);

		separateWindow.getContentPane().add(navigationPanel);

		navigationPanel.setFullScreenLayout();

		separateWindow.pack();
		separateWindow.setVisible(true);
	}

	/**
	 * Change from multi-window back to the split screen.
	 */
	private void changeToNotMultiWindow() {
		// The panel is removed from the separate window before it is added back to the split pane.
		// separateWindow is then nulled, so a later setMultiWindow(true) opens a fresh window.
		separateWindow.getContentPane().remove(navigationPanel);
		navigationPanel.setDefaultLayout();
		splitPane.setRightComponent(navigationPanel);
		splitPane.setDividerLocation(previousSplitPanePosition);
		separateWindow.dispose();
		separateWindow = null;
	}

	/**
	 * Returns the menu item used to display help information, a list of keyboard short-cuts.
	 * @return Show Keyboard Shortcuts menu item.
	 */
	private JMenuItem getHelpMenuItem() {
		Action action = new AbstractAction("Keyboard Shortcuts") {

			public void actionPerformed(ActionEvent ae) {
				navigationPanel.displayHelpDialog();
			}
		};
		JMenuItem result = new JMenuItem(action);
		result.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		return result;
	}
	
	/**
	 * Returns the Help | About menu item.
	 * @return Help | About menu item.
	 */
	private JMenuItem getHelpAboutMenuItem() {
		return new JMenuItem(new HelpAboutAction(this));
	}

	private Action getExitAction() {
		return new AbstractAction("Exit") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		};
	}
	
	/**
	 * Creates the action to load terrain data from the local computer.
	 */
	private Action getLoadFromLocalFolderAction() {
		return new LoadFromLocalFolderAction(terrainController, this, preferencesService);
	}

	/**
	 * Displays the block size of the current world.
	 */
	private void updateBlockSizeField() {
		// Requires a loaded world. getWorld() is not checked for null here.
		int cellSize = getWorld().getCellSize();
		// The unit is singular only for 1, giving "1 metre" but "5 metres".
		navigationPanel.getBlockSizeLabel().setText(cellSize + (cellSize == 1 ? " metre" : " metres"));
	}

	
	/**
	 * Called whenever a new world is loaded.
	 * Lays out the split pane and enables the controls that need a world.
	 */
	private void enableMainGui() {
		// Show the block size of the world.
		updateBlockSizeField();
		
		// Move the divider position (the split pane is between the canvas and the NavigationPanel).
		splitPane.setDividerLocation(DEFAULT_DIVIDER_LOCATION);
		
		// Show the navigation panel
		navigationPanel.setVisible(true);
		
		gotoCoordinateAction.setEnabled(true);
		multiWindowMenuItem.setEnabled(true);
	}
	
	/**
	 * Sets the application's Swing GUI components to use the "Nimbus" look and feel, if it is installed.
	 * Otherwise the default Swing look is used.
	 */
	private static void setLookAndFeel() {
		try { 
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch(Exception e) {
			// If the above doesn't work then use default Swing look.
			e.printStackTrace();
		}
	}

	/**
	 * Overridden from {@link JFrame}.
	 * The card panel is made visible shortly after the frame, on the event dispatch thread.
	 * 
	 * @param   b   if <code>true</code>, makes the component visible;
	 *         otherwise, hides the component.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);

		// Wait 250 ms before showing the card panel.
		new Thread( () -> {
			// An interrupt cuts the wait short, and the card panel is still shown.
			try { Thread.sleep(250); } catch (InterruptedException e) {}
			// The card panel is a Swing component, so it is shown on the event dispatch thread
			// rather than on this helper thread.
			SwingUtilities.invokeLater(() -> cardPanel.setVisible(true));
		}).start();
	}

	/**
	 * Called when the player changes their location in the 3D world.
	 * @param position The lat / lng of the player's position.
	 * @param elevation The player's elevation.
	 * @param direction The direction the player is facing.
	 */
	@Override
	public void playerMoved(final Coordinate position, float elevation, final Vector3f direction) {
		// playerMoved may be called off the event dispatch thread, so the Swing updates are queued
		// onto it. The captured arguments are read when the runnable runs.
		SwingUtilities.invokeLater(() -> {
			// Update the location, elevation and state.
			navigationPanel.setGPSLocation(position);
			navigationPanel.setElevation(elevation);
			navigationPanel.setState(States.getState(position));
			
			// Update the compass direction.
			Vector2f compass = new Vector2f(direction.x, direction.z);
			navigationPanel.setDirection(compass.getAngle());
		});
	}

	/**
	 * Add a GPS toolbar.
	 */
	private void addGpsToolbar() {
		gpsGui = new GPSGui(navigationPanel, getTerrain3D(), preferencesService);
		gpsGui.addGpsToolbar();
	}

	/**
	 * The application's entry point.  Creates and shows the main frame.
	 * @param args  String array of command-line arguments.
	 */
	public static void main(String[] args) {
		// Reduce the log output of the Bullet and jme3utilities libraries.
		BULLET_LOGGER.setLevel(Level.WARNING);
		JME3_UTILITIES_LOGGER.setLevel(Level.WARNING);

		// Start the initialisation of the top-level container.
		EventQueue.invokeLater( () -> {
			TerrainGui terrainGui = new TerrainGui(args);
			terrainGui.setVisible(true);
		});
	}

	private boolean isServerBased() {
		return terrainController.isServerBased();
	}

	private Terrain3D getTerrain3D() {
		return terrainController.getTerrain3D();
	}
	
	/**
	 * Show the 3D canvas.
	 */
	@Override
	public void show3DCanvas()
	{
		cardLayout.show(cardPanel, LAYOUT_CANVAS);
	}

	@Override
	public void newWorld(boolean preserveRoute)
	{
		// gpsGui is created in terrain3DCreated(), so newWorld() relies on the canvas having been
		// created first.
		gpsGui.newWorld(preserveRoute);
		updateSeaLevelEnabled();
		enableMainGui();
	}

}
