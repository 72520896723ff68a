/*
 * Builds and runs the one main window: a map display with widgets laid over it (timeline, compass,
 * zoom slider, 2D/3D button), a selection strip, and a menu bar whose handlers drive world,
 * editing, sharing, tool and server operations. The constructor creates the Swing parts, starts
 * the JavaFX toolkit and wires the display position, timeline, selection manager, sidebar, toolbar
 * and data source manager together before showing the frame. The static initialize then applies
 * startup arguments and turns painting back on. A shared interlock flag keeps the position
 * listener, zoom slider, compass and timeline from echoing each other's updates. setWorld swaps
 * the held World and moves the world listener with it, and reLayoutLayers refits the stacked
 * layers and sidebars after size or data source changes.
 */
package org.cymetix.manager;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.Project;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.Tutorial;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.JSONExporter;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.SubmissionManagementUtilities;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.kernal.io.file.RRProjectFile;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.WorldDisplayPane;
import org.cymetix.manager.display.overlay.GridOverlayLayer;
import org.cymetix.manager.display.overlay.ProjectOverlayLayer;
import org.cymetix.manager.display.overlay.TutorialOverlayLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.WorldObject2DLayer;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.object.create.CreateMenuAssistant;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.DataSourceManager;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.ChatDialogCreator;
import org.cymetix.manager.resource.analysis.PersonCreator;
import org.cymetix.manager.resource.analysis.PleiadesNameImporter;
import org.cymetix.manager.resource.analysis.Tile3DCreator;
import org.cymetix.manager.resource.collection.OSMCollection;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.project.ProjectAssistant;
import org.cymetix.manager.resource.type.wiki.WikiCacheGenerator;
import org.cymetix.manager.sidebar.MovieExporter;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.sidebar.action.ShowHighlights;
import org.cymetix.manager.sidebar.action.ShowWorldCitations;
import org.cymetix.manager.sidebar.action.ShowWorldData;
import org.cymetix.manager.sidebar.action.ShowWorldTypes;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.DialogFrame;
import org.cymetix.manager.util.PreferencesPanel;
import org.cymetix.manager.util.ProgressListenerBasicViewer;
import org.cymetix.manager.util.UIReference;
import org.cymetix.manager.util.WorldExporter;
import org.cymetix.manager.util.selector.CoordinateSelector;
import org.cymetix.manager.util.selector.WorldFileSelector;
import org.cymetix.manager.util.tools.EmbeddingTest;
import org.cymetix.manager.util.tools.ShareLocation;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.manager.util.tools.TipsOverlay;
import org.cymetix.manager.util.tools.UpdateAvailable;
import org.cymetix.manager.util.tools.VisibilityPredictor;
import org.cymetix.manager.util.tools.WorldBrancher;
import org.cymetix.manager.util.view.CitationBrowser;
import org.cymetix.manager.util.view.FileBrowser;
import org.cymetix.manager.util.view.LogViewer;
import org.cymetix.manager.util.view.TypeBrowser;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;
import org.openide.util.Exceptions;

/**
 * Swing frame that owns every top-level part of the UI. Constructing a second one throws, so
 * outside code reaches the instance through getApplicationFrame, which builds it on the event
 * thread when it does not exist yet.
 */
public class ApplicationFrame extends JFrame
{
	/**
	 * Re-entrancy guard shared by jDPListener, the zoom slider handler, the compass handlers and
	 * the timeline listener. Each sets it while pushing a value into another widget, so that
	 * widget's own listener returns early instead of writing the value back. All of its users are
	 * Swing listeners or a Swing Timer, so they run on the event thread and a plain boolean is
	 * enough.
	 */
	private boolean interlock = false;
	/**
	 * Created in the constructor after jDisplay, so it is null during the early part of
	 * construction, which reLayoutLayers checks for. It is also the last fallback target for cut,
	 * copy and paste in performTransferAction.
	 */
	private DataSourceManager dataSourceManager = null;
    /**
     * Names of opened project files, stored through the IOUtilities preferences node for String.
     * The constructor adds a listener that rebuilds the recent menus on each change, and only
     * openProjectFile and the recent-file items add to it.
     */
    private final RecentListPersistent<String> projectFileRecentList = new RecentListPersistent<>(
            IOUtilities.getPreferences(String.class),
            8,
            String.class
    );

	/**
	 * Map display that paints into jDisplayLayeredPane. Its display position is the source the
	 * coordinate labels, zoom slider, timeline date and 3D button follow. It stays null until the
	 * constructor reaches that step, which reLayoutLayers, findActiveInMapEditorTransferComponent
	 * and the dialog creator check for.
	 */
	private WorldDisplayPane jDisplay = null;

	/**
	 * Receives selection changes from jWorldSelectionManager and sits on the display's control
	 * layer. The dialog creator reads its current object as the conversation context.
	 */
	private Sidebar jSidebar = null;

	/**
	 * In-map editing toolbar. configureMenus makes it visible only for editable worlds, and
	 * setWorld and the world switch event reset its tools.
	 */
	private InMapToolbar jToolbar = null;

    private static final Logger log = Logger.getLogger(ApplicationFrame.class
            .getName());

	/**
	 * The one instance. The constructor sets it before building any UI, so code that runs during
	 * construction and calls getApplicationFrame, such as Zoom.initKeyBindings, gets this frame
	 * instead of starting another.
	 */
	private static ApplicationFrame theOneFrame = null;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    private javax.swing.ButtonGroup buttonGroup4;
    private javax.swing.ButtonGroup buttonGroup5;
    private javax.swing.ButtonGroup buttonGroup6;
    private javax.swing.ButtonGroup buttonGroup7;
    private javax.swing.JMenuItem jAddDataSourceMenuItem;
    private javax.swing.JMenuItem jAddLayerMenuItem;
    private javax.swing.JMenuItem jAddOSMLayerMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowCandidatesCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfCitiesCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfGeographyCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfNationsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfNeighborhoodsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfProvincesCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowSelectionOfRoadsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jAllowWikiContentCheckBoxMenuItem;
    private javax.swing.JMenuItem jCachedSynopsisGeneratorMenuItem;
    private javax.swing.JMenuItem jCheckSpecificSubmissionsMenuItem;
    private javax.swing.JMenuItem jCitationListMenuItem;
    private javax.swing.JMenuItem jCitationListMenuItem1;
    private javax.swing.JMenuItem jCloseWorldMenuItem;
    private javax.swing.JLabel jCompass;
    private javax.swing.JPanel jCompassPanel;
    private javax.swing.JMenuItem jCopyMenuItem;
    private javax.swing.JMenuItem jCreateObjectMenuItem;
    private javax.swing.JMenuItem jCustomizeTypeVisibilityMenuItem;
    private javax.swing.JMenuItem jCutMenuItem;
    private javax.swing.JMenuItem jDeploy2ServerMenuItem;
    private javax.swing.JMenuItem jDeployOnScreen2ServerMenuItem;
    private javax.swing.JMenuItem jDeploySelection2ServerMenuItem;
    private javax.swing.JMenuItem jDialogCreatorMenuItem;
    private javax.swing.JLayeredPane jDisplayLayeredPane;
    private javax.swing.JMenu jDisplayMenu;
    private javax.swing.JButton jDisplayModeButton;
    private javax.swing.JMenu jEditMenu;
    private javax.swing.JMenuItem jEmbeddingVectorTestMenuItem;
    private javax.swing.JMenu jEngineMenu;
    private javax.swing.JMenuItem jExportImageToFileMenuItem;
    private javax.swing.JMenuItem jExportMovieToFileMenuItem;
    private javax.swing.JMenuItem jExportWorldMenuItem;
    private javax.swing.JCheckBoxMenuItem jFillTerritoriesCheckBoxMenuItem;
    private javax.swing.JMenuItem jGotoAboutMenu;
    private javax.swing.JMenuItem jGotoDocumentationMenu;
    private javax.swing.JMenuItem jGotoHowToEditMenu;
    private javax.swing.JMenuItem jGotoProjectsMenu;
    private javax.swing.JMenuItem jGotoStyleGuideMenu;
    private javax.swing.JMenuItem jGotoTroubleshootingMenu;
    private javax.swing.JMenuItem jHeaderMenuItem;
    private javax.swing.JMenuItem jHeaderMenuItem1;
    private javax.swing.JMenuItem jHeaderMenuItem2;
    private javax.swing.JMenuItem jHeaderMenuItem3;
    private javax.swing.JMenuItem jHeaderMenuItem5;
    private javax.swing.JMenuItem jHeaderMenuItem6;
    private javax.swing.JMenuItem jHeaderMenuItem7;
    private javax.swing.JMenuItem jHeaderMenuItem8;
    private javax.swing.JMenu jHelpMenu;
    private javax.swing.JMenuItem jImportMenuItem;
    private javax.swing.JLabel jLatitudeLabel;
    private javax.swing.JLayeredPane jLayeredPane;
    private javax.swing.JLabel jLongitudeLabel;
    private javax.swing.JMenuItem jMemoryCheckMenuItem;
    private javax.swing.JMenu jMenu5;
    private javax.swing.JMenu jMenu7;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jModePanel;
    private javax.swing.JMenuItem jNewWorldMenuItem;
    private javax.swing.JMenuItem jOpenFolderMenuItem;
    private javax.swing.JMenuItem jOpenProjectFileMenuItem;
    private javax.swing.JMenuItem jOpenWorldFromLocalFileMenuItem;
    private javax.swing.JMenuItem jPasteMenuItem;
    private javax.swing.JMenuItem jPersonCreatorMenuItem;
    private javax.swing.JMenuItem jPreferencesMenuItem;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem1;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem2;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem3;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem4;
    private javax.swing.JMenu jRecentProjectFilesMenu;
    private javax.swing.JMenu jRecentWorldsMenu;
    private javax.swing.JMenuItem jReconstructMenuItem;
    private javax.swing.JMenuItem jReloadMenuItem;
    private javax.swing.JMenu jRenderMenu;
    private javax.swing.JMenuItem jReviewSpecificSubmissionMenuItem;
    private javax.swing.JCheckBoxMenuItem jRoadsAsNaturalCheckBoxMenuItem;
    private javax.swing.JMenuItem jSaveBinaryMenuItem;
	private JMenuItem jSaveWorldMenuItem;
	private JMenu jSelectionMenu;
	private JPopupMenu.Separator jSeparator10;
	private JPopupMenu.Separator jSeparator11;
	private JPopupMenu.Separator jSeparator12;
	private JPopupMenu.Separator jSeparator13;
	private JPopupMenu.Separator jSeparator14;
	private JPopupMenu.Separator jSeparator15;
	private JPopupMenu.Separator jSeparator16;
	private JPopupMenu.Separator jSeparator17;
	private JPopupMenu.Separator jSeparator18;
	private JPopupMenu.Separator jSeparator19;
	private JPopupMenu.Separator jSeparator2;
	private JPopupMenu.Separator jSeparator20;
	private JPopupMenu.Separator jSeparator21;
	private JPopupMenu.Separator jSeparator23;
	private JPopupMenu.Separator jSeparator24;
	private JPopupMenu.Separator jSeparator25;
	private JPopupMenu.Separator jSeparator28;
	private JPopupMenu.Separator jSeparator3;
	private JPopupMenu.Separator jSeparator5;
	private JPopupMenu.Separator jSeparator6;
	private JPopupMenu.Separator jSeparator8;
	private JPopupMenu.Separator jSeparator9;
    private javax.swing.JMenuItem jShareContributionsMenuItem;
	private JMenuItem jShareHeader1MenuItem;
	private JMenuItem jShareHeader1MenuItem1;
	private JMenuItem jShareImageToClipboardMenuItem;
	private JMenuItem jShareLocationToClipboardMenuItem;
	private JMenuItem jShareLocationToWebsiteMenuItem;
	private JMenu jShareMenu;
	private JCheckBoxMenuItem jShowAnimationsCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowArmySoldiersCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowBuildingsCheckBoxMenuItem;
    private javax.swing.JCheckBoxMenuItem jShowGridOverlayMenuItem;
	private JCheckBoxMenuItem jShowLabelsCheckBoxMenuItem;
	private JMenuItem jShowLogsMenuItem;
    private javax.swing.JMenuItem jShowMyFactoidsMenuItem;
	private JCheckBoxMenuItem jShowPeopleCheckBoxMenuItem;
	private JMenuItem jShowProjectsMenuItem;
    private javax.swing.JMenuItem jShowReconstructLogMenuItem;
	private JMenuItem jShowTipsMenu;
	private JCheckBoxMenuItem jShowVirtualBuildingsCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowVirtualStreetsCheckBoxMenuItem;
	private JMenu jSpacer2Menu;
	private JPanel jSpacerPanel;
	private JMenuItem jSubTypeListMenuItem;
	private JMenuItem jSubTypeListMenuItem1;
    private javax.swing.JMenu jSubscribedProjectsMenu;
	private JMenuItem jSuggestLocationAsEditMenuItem;
	private JMenuItem jSuggestLocationAsHighlightMenuItem;
    private javax.swing.JMenuItem jSyncSubmissionStatusMenuItem;
	private JMenuItem jTile3DCreatorMenuItem;

    private javax.swing.JPanel jTimelinePanel;
	private JMenu jToolsMenu;
	private JCheckBoxMenuItem jUseHiDPICheckBoxMenuItem;
	private JMenuItem jVisibilityPredictorMenuItem;
	private JPanel jWidgetLayerPanel;
	private JMenu jWorldMenu;
	/**
	 * Placed at the south edge of the content pane with zero minimum and preferred heights. The
	 * constructor connects it to the display's object layer, so map selections arrive here and are
	 * forwarded to the sidebar.
	 */
	private SelectionManager jWorldSelectionManager;
	/**
	 * Date strip across the top of the widget layer. Its date follows the display position through
	 * jDPListener, and a property listener on its date selector writes changes back to the
	 * display, with the interlock stopping the loop between the two.
	 */
	private WorldTimelineManager jWorldTimelineManager;
	private JButton jZoomInButton;
	private JLabel jZoomLabel;
	private JButton jZoomOutButton;
	private JPanel jZoomPanel;
    private javax.swing.JSlider jZoomSlider;
	/**
	 * Only stored and returned. setVersion also refreshes the title from the current world's name.
	 */
	private String version;

	/**
	 * Builds the whole window in a fixed order: record the singleton, create widgets, create the
	 * display and set the world, connect timeline and selection, install shortcuts, register
	 * sidebar, toolbar and data source manager as world controls, bind policies, then size and
	 * show the frame. Later steps read fields set by earlier ones, for example configureMenus
	 * needs both this.world and jToolbar.
	 */
	public ApplicationFrame()
	{
		// A second construction throws before touching anything, leaving the existing frame and
		// its wiring as they were.
		if (theOneFrame != null)
			throw new IllegalArgumentException("There can only be one ApplicationFrame.");

		// Zoom.initKeyBindings further down reaches this frame through getApplicationFrame, which
		// would otherwise try to build another frame and throw here.
		theOneFrame = this;

		// Creates every widget, menu item and listener hookup; each later step in this constructor
		// assumes these fields are set.
		initComponents();

		{
			// Replaces the icon set in initComponents with a smooth-scaled copy of the talk image.
			ImageIcon talkIcon = new ImageIcon(this.getClass().getResource(
					"/org/cymetix/manager/palette/iconset1/talk.png"));

			// Width 20 with height -1 keeps the icon's aspect ratio.
			jDialogCreatorMenuItem.setIcon(new ImageIcon(talkIcon.getImage().getScaledInstance(20, -1, java.awt.Image.SCALE_SMOOTH)));
		}

		// add pleiades importer to tools menu
		jToolsMenu.add(new AnalysisAction(new PleiadesNameImporter(() -> null, () -> null)));

		try
		{
			// A missing or unreadable image only leaves the platform's default window icon, since
			// the exception is swallowed.
			setIconImage(new Source("/org/cymetix/manager/util/IconImage.png").toImage());
		}
		catch (Exception e1)
		{
			// couldn't set icon
		}

		// Starts the JavaFX toolkit that the file choosers and the 3D view run on, and keeps it
		// running when its last window closes.
		new JFXPanel();
		Platform.setImplicitExit(false);
		// Builds one node here so the scene graph's classes are loaded on this thread first: a
		// JFXPanel added on the event thread while the JavaFX thread builds its first node would
		// otherwise wait on each other's class loading for good.
		new javafx.scene.Group();

		// The display paints into jDisplayLayeredPane, which initComponents placed 64 pixels below
		// the top of jLayeredPane, under the widget layer.
		jDisplay = new WorldDisplayPane(jDisplayLayeredPane);
		// From here on every change of location, zoom or date on the display position runs
		// jDPListener.
		jDisplay.getDisplayPosition().addChangeListener(jDPListener);
		// Painting stays off until initialize turns it on, either right after it applies a start
		// position or from its one-shot 500 ms timer.
		jDisplay.allowRepaint(false);
		// Calling the listener by hand fills the coordinate labels, zoom slider, timeline date and
		// 3D button from the starting position, because no change event has fired yet.
		jDPListener.stateChanged(new ChangeEvent(jDisplay.getDisplayPosition()));
		// The world is read once here. The timeline and the world listener below start on this
		// instance.
		World w = Directory.getCurrentWorld();

		// Sets this.world so that configureMenus, called near the end of the constructor, has a
		// world to read. worldListener is still null at this point, so setWorld attaches no
		// listener yet.
		setWorld(w);

		// Timeline to display: any property change on the date selector copies the timeline's
		// current date into the display position.
		jWorldTimelineManager.getTimelineDateSelector().addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The interlock is set while jDPListener writes the display date into the
				// timeline; returning here keeps that write from bouncing back to the display.
				if (interlock) return;

				interlock = true;
				Tips.performedAction(Tips.Tip.ADJUST_TIME_SLIDER);
				// If the display position notifies its listeners during this call, jDPListener
				// sees the interlock and returns, so the date is not written back into the
				// timeline.
				jDisplay.getDisplayPosition().setCalendarDate(jWorldTimelineManager.getCurrentDate());
				interlock = false;
			}
		});

		// Gives the timeline the same world instance the frame now holds.
		jWorldTimelineManager.setWorld(w);

		// Selections made on the 2D object layer now flow into the selection manager, and from
		// there to the sidebar once it is registered below.
		jWorldSelectionManager.connectSelectionSource(jDisplay.getWorldObjectLayer());

		// install building creation shortcuts
		Map.of(CreateMenuAssistant.CREATE_BUILDING_KEY_STROKE, Building.TYPE).forEach((keyStroke, type) ->
		{
			// The action key is built from the type's name, so each type in the map gets its own
			// entry in the action map and the entries cannot overwrite one another.
			final String actionName = "create-" + type.name();

			// WHEN_IN_FOCUSED_WINDOW makes the keystroke fire whichever component inside the frame
			// has the focus.
			this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionName);
			this.getRootPane().getActionMap().put(actionName, new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					WorldControlLayer worldControlLayer = jDisplay.getWorldControlLayer();

					// Does nothing in a read-only world or while a control that blocks editing is
					// open on the control layer.
					if (!Directory.getCurrentWorld().isEditable() || worldControlLayer.isThereAnEditingBlockingControl())
						return;

					PointerInfo pointerInfo = MouseInfo.getPointerInfo();

					// getPointerInfo returns null when no mouse is present, and the shortcut is
					// then ignored.
					if (pointerInfo == null) return;

					WorldObject2DLayer worldObjectLayer = jDisplay.getWorldObjectLayer();
					// check if mouse is inside object layer
					Point point = pointerInfo.getLocation();
					// Turns the screen position of the pointer into the object layer's own pixel
					// coordinates, in place on the same Point.
					SwingUtilities.convertPointFromScreen(point, worldObjectLayer);

					// Creates only when the pointer is over a visible object layer, so the
					// keystroke does nothing while the mouse is over a menu, sidebar or outside
					// the window.
					if (!worldObjectLayer.isShowing() || !worldObjectLayer.contains(point)) return;

					DisplayPosition dp = jDisplay.getDisplayPosition();

					// compute map mouse location
					point.translate(-worldObjectLayer.getWidth()/2, -worldObjectLayer.getHeight()/2);

					// The point is relative to the layer's center after the translate, e.g. a
					// 1000x800 layer with the mouse at (600, 300) gives (100, -100). MapGraphics
					// turns that offset and the display position into a map coordinate, and the
					// object of this type is created there at the display's current date.
					new CreateObjectAction(type).location(MapGraphics.getCoordinateForPoint(dp, point), dp.getCalendarDate()).perform();
				}
			});
		});

		{
			// Same focus-independent binding and the same pointer checks as the per-type
			// shortcuts, but the point and date go to CreateMenuAssistant to build a building from
			// a polygon instead of creating a single object.
			String createBuildingFromPolygonActionName = "create-building-from-polygon";
			this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(CreateMenuAssistant.CREATE_BUILDING_FROM_POLYGON_KEY_STROKE, createBuildingFromPolygonActionName);
			this.getRootPane().getActionMap().put(createBuildingFromPolygonActionName, new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					WorldControlLayer worldControlLayer = jDisplay.getWorldControlLayer();

					// Same guard as the type shortcuts: read-only worlds and open blocking editors
					// stop the shortcut.
					if (!Directory.getCurrentWorld().isEditable() || worldControlLayer.isThereAnEditingBlockingControl())
						return;

					PointerInfo pointerInfo = MouseInfo.getPointerInfo();

					if (pointerInfo == null) return;

					WorldObject2DLayer worldObjectLayer = jDisplay.getWorldObjectLayer();
					// check if mouse is inside object layer
					Point point = pointerInfo.getLocation();
					SwingUtilities.convertPointFromScreen(point, worldObjectLayer);

					// As above, a pointer outside the visible object layer ends the action without
					// creating anything.
					if (!worldObjectLayer.isShowing() || !worldObjectLayer.contains(point)) return;

					DisplayPosition dp = jDisplay.getDisplayPosition();

					// compute map mouse location
					point.translate(-worldObjectLayer.getWidth()/2, -worldObjectLayer.getHeight()/2);

					// Uses the same center-relative conversion, so both kinds of shortcut place
					// their result under the pointer at the display's current date.
					CreateMenuAssistant.createBuildingFromPolygon(MapGraphics.getCoordinateForPoint(dp, point), dp.getCalendarDate());
				}
			});
		}

		// The sidebar is both a selection listener and a world control, so it follows selections
		// while living on the display's control layer.
		jSidebar = new Sidebar();
		jWorldSelectionManager.addSelectionListener(jSidebar);
		jDisplay.getWorldControlLayer().addWorldControl(jSidebar);

		// The toolbar shares the display position and control layer. Its edit listener acts only
		// on events that ask to switch the sidebar pane; any other SidebarEvent is ignored.
		jToolbar = new InMapToolbar(jDisplay.getDisplayPosition(), jDisplay.getWorldControlLayer());
		jToolbar.addEditListener(new SidebarListener() {
			@Override
			public void actionPerformed(SidebarEvent event)
			{
				if (event instanceof SidebarEvent.SidebarSwitchPaneEvent)
				{
					jSidebar.setSidebarPane(((SidebarEvent.SidebarSwitchPaneEvent) event).pane());
				}

			}
		});
		jDisplay.getWorldControlLayer().addWorldControl(jToolbar);

		// Adding or removing a data source changes the space left under the sidebars and the
		// manager's own height, so every change re-runs reLayoutLayers.
		dataSourceManager = new DataSourceManager();
		dataSourceManager.addDataSourceChangeListener(e -> reLayoutLayers());
		// The display receives the same manager instance that the frame uses for layout and for
		// transfer fallbacks.
		jDisplay.setDataSourceManager(dataSourceManager);

		jDisplay.getWorldControlLayer().addWorldControl(dataSourceManager, false);

		// Runs after jToolbar exists, so unlike the earlier call from setWorld it also sets the
		// toolbar's visibility from the world's editability.
		configureMenus();

		try
		{
			// An event with no object counts as a change of the whole world, so the display is
			// pointed at whatever world is now current. If registering fails, the trace is printed
			// and startup goes on without this listener. setWorld moves it to each world shown.
			w.addWorldListener(worldListener = e ->
			{
				if (e.getObject() == null)
				{
					setWorld(Directory.getCurrentWorld());
				}

				// List and identification events can change the set or names of worlds, so the
				// recent-worlds, projects and project files menus are rebuilt.
				if (e instanceof WorldEvent.WorldListEvent || e instanceof WorldEvent.WorldIdentifiedEvent)
				{
					configureRecentFileList();
				}

				// A switch to another world also resets the toolbar's tools, in addition to
				// whatever setWorld did for a whole-world event.
				if (e instanceof WorldEvent.WorldSwitchEvent)
				{
					jToolbar.resetTools();
				}
			});
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		Clipboard clipboard = Clipboard.getClipboard();
		// The paste item tracks whether the clipboard content can be pasted into the frame's
		// current world, reading getWorld at each clipboard change.
		Runnable clipboardListener = () -> jPasteMenuItem.setEnabled(clipboard.canPasteInto(getWorld()));
		clipboard.addClipboardListener(clipboardListener);
		clipboard.startListening();
		// Runs the listener once by hand so the paste item starts in the right state before any
		// clipboard change has been seen.
		clipboardListener.run();

		jCutMenuItem.setIcon(UIReference.ICON_CUT);
		jCopyMenuItem.setIcon(UIReference.ICON_COPY);
		jPasteMenuItem.setIcon(UIReference.ICON_PASTE);

		// At most one startup overlay is added: the update notice wins over tips, and tips appear
		// only when their policy is on and a tip remains to be shown.
		if (UpdateAvailable.isUpdatedVersionAvailable())
		{
			jDisplay.getWorldControlLayer().addWorldControl(new UpdateAvailable());
		}
		else if (EditorPolicy.ShowTipsOnStartup.isPolicy())
		{
			TipsOverlay to = new TipsOverlay();

			if (to.getTip() != null)
				jDisplay.getWorldControlLayer().addWorldControl(to);
		}

		jCitationListMenuItem.setIcon(UIReference.ICON_CITATION);

		jCitationListMenuItem1.setIcon(UIReference.ICON_CITATION);

		jZoomSlider.setOpaque(false);
		// Installs the plus, equals and minus zoom keys on the root pane; it reads this frame
		// through getApplicationFrame, which works because theOneFrame was set at the top.
		Zoom.initKeyBindings();

		// Builds the recent worlds, subscribed projects and recent project file menus once; after
		// that, the recent list listener rebuilds them whenever a project file is added.
		configureRecentFileList();
		projectFileRecentList.addListener(e ->
		{
			configureRecentFileList();
		});

		// Each render policy below is bound to its menu check box through RenderPolicy's connect
		// method; the selected states set in initComponents come before these bindings.
		RenderPolicy.UseHiDPI.connectPolicyToCheckboxMenuItem(jUseHiDPICheckBoxMenuItem);

		RenderPolicy.ShowLabels.connectPolicyToCheckboxMenuItem(jShowLabelsCheckBoxMenuItem);

		RenderPolicy.ShowAnimations.connectPolicyToCheckboxMenuItem(jShowAnimationsCheckBoxMenuItem);

		RenderPolicy.FillTerritories.connectPolicyToCheckboxMenuItem(jFillTerritoriesCheckBoxMenuItem);

		RenderPolicy.RenderRoadsNaturally.connectPolicyToCheckboxMenuItem(jRoadsAsNaturalCheckBoxMenuItem);

		// Inferred-object policies for roads, buildings and armies, then explicit-object policies
		// for people and buildings, each looked up by type and bound to its own item.
		RenderPolicy.getPolicyToShowInferredObjectOfType(Road.TYPE).connectPolicyToCheckboxMenuItem(jShowVirtualStreetsCheckBoxMenuItem);

		RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).connectPolicyToCheckboxMenuItem(jShowVirtualBuildingsCheckBoxMenuItem);

		RenderPolicy.getPolicyToShowInferredObjectOfType(Army.TYPE).connectPolicyToCheckboxMenuItem(jShowArmySoldiersCheckBoxMenuItem);

		RenderPolicy.getPolicyToShowExplicitObjectOfType(Person.TYPE).connectPolicyToCheckboxMenuItem(jShowPeopleCheckBoxMenuItem);

		RenderPolicy.getPolicyToShowExplicitObjectOfType(Building.TYPE).connectPolicyToCheckboxMenuItem(jShowBuildingsCheckBoxMenuItem);

		RenderPolicy.AllowGeographySelection.connectPolicyToCheckboxMenuItem(jAllowSelectionOfGeographyCheckBoxMenuItem);

		RenderPolicy.AllowNationSelection.connectPolicyToCheckboxMenuItem(jAllowSelectionOfNationsCheckBoxMenuItem);

		RenderPolicy.AllowCitySelection.connectPolicyToCheckboxMenuItem(jAllowSelectionOfCitiesCheckBoxMenuItem);

		RenderPolicy.AllowProvinceSelection.connectPolicyToCheckboxMenuItem(jAllowSelectionOfProvincesCheckBoxMenuItem);

		RenderPolicy.AllowNeighborhoodSelection.connectPolicyToCheckboxMenuItem(jAllowSelectionOfNeighborhoodsCheckBoxMenuItem);

		RenderPolicy.AllowRoadSelection.connectPolicyToCheckboxMenuItem(jAllowSelectionOfRoadsCheckBoxMenuItem);

		RenderPolicy.AllowCandidates.connectPolicyToCheckboxMenuItem(jAllowCandidatesCheckBoxMenuItem);

		RenderPolicy.AllowWikiContent.connectPolicyToCheckboxMenuItem(jAllowWikiContentCheckBoxMenuItem);

		// Date detail and sidebar height policies are bound to button groups rather than single
		// check boxes.
		RenderPolicy.DateDetail.connectPolicyToButtonGroup(buttonGroup7);

		RenderPolicy.SidebarHeight.connectPolicyToButtonGroup(buttonGroup6);

		// pack sizes the frame from preferred sizes; reLayoutLayers then fits the layers and
		// sidebars to that size before the frame is validated and repainted.
		pack();
		reLayoutLayers();
		validate();
		repaint();

		// Maximizes where the platform supports it; if the frame is still narrower than the screen
		// afterwards, it is sized to the full screen size instead.
		if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH))
			setExtendedState(Frame.MAXIMIZED_BOTH);

		if (getWidth() < Toolkit.getDefaultToolkit().getScreenSize().width)
			setSize(Toolkit.getDefaultToolkit().getScreenSize());

		// The frame becomes visible and is raised, though the map does not paint until initialize
		// enables repainting.
		setVisible(true);
		toFront();
	}


    /**
     * Creates every widget, menu and menu item, sets their text, icons, accelerators and layout,
     * and wires each listener to its handler method in this class. It runs before the display,
     * sidebar, toolbar and data source manager exist, so nothing here reads those fields.
     */
    private void initComponents() {
        this.buttonGroup1 = new javax.swing.ButtonGroup();
        this.buttonGroup2 = new javax.swing.ButtonGroup();
        this.buttonGroup3 = new javax.swing.ButtonGroup();
        this.buttonGroup4 = new javax.swing.ButtonGroup();
        this.buttonGroup5 = new javax.swing.ButtonGroup();
        this.buttonGroup6 = new javax.swing.ButtonGroup();
        this.buttonGroup7 = new javax.swing.ButtonGroup();
        this.jLayeredPane = new javax.swing.JLayeredPane();
        this.jWidgetLayerPanel = new javax.swing.JPanel();
        this.jTimelinePanel = new javax.swing.JPanel();
        this.jWorldTimelineManager = new org.cymetix.manager.WorldTimelineManager();
        this.jSpacerPanel = new javax.swing.JPanel();
        this.jModePanel = new javax.swing.JPanel();
        this.jDisplayModeButton = new javax.swing.JButton();
        this.jCompassPanel = new javax.swing.JPanel();
        this.jLongitudeLabel = new javax.swing.JLabel();
        this.jLatitudeLabel = new javax.swing.JLabel();
        this.jCompass = new javax.swing.JLabel();
        this.jZoomPanel = new javax.swing.JPanel();
        this.jZoomLabel = new javax.swing.JLabel();
        this.jZoomSlider = new javax.swing.JSlider();
        this.jZoomInButton = new javax.swing.JButton();
        this.jZoomOutButton = new javax.swing.JButton();
        this.jDisplayLayeredPane = new javax.swing.JLayeredPane();
        this.jWorldSelectionManager = new org.cymetix.manager.SelectionManager();
        this.jMenuBar1 = new javax.swing.JMenuBar();
        this.jWorldMenu = new javax.swing.JMenu();
        this.jNewWorldMenuItem = new javax.swing.JMenuItem();
        this.jOpenWorldFromLocalFileMenuItem = new javax.swing.JMenuItem();
        this.jSaveWorldMenuItem = new javax.swing.JMenuItem();
        this.jCloseWorldMenuItem = new javax.swing.JMenuItem();
        this.jRecentWorldsMenu = new javax.swing.JMenu();
        this.jSubscribedProjectsMenu = new javax.swing.JMenu();
        this.jShowProjectsMenuItem = new javax.swing.JMenuItem();
        this.jSeparator11 = new javax.swing.JPopupMenu.Separator();
        this.jAddDataSourceMenuItem = new javax.swing.JMenuItem();
        this.jSeparator18 = new javax.swing.JPopupMenu.Separator();
        this.jExportWorldMenuItem = new javax.swing.JMenuItem();
        this.jSeparator19 = new javax.swing.JPopupMenu.Separator();
        this.jOpenProjectFileMenuItem = new javax.swing.JMenuItem();
        this.jRecentProjectFilesMenu = new javax.swing.JMenu();
        this.jSeparator10 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem7 = new javax.swing.JMenuItem();
        this.jShowMyFactoidsMenuItem = new javax.swing.JMenuItem();
        this.jSubTypeListMenuItem = new javax.swing.JMenuItem();
        this.jCitationListMenuItem = new javax.swing.JMenuItem();
        this.jSeparator12 = new javax.swing.JPopupMenu.Separator();
        this.jOpenFolderMenuItem = new javax.swing.JMenuItem();
        this.jEditMenu = new javax.swing.JMenu();
        this.jCutMenuItem = new javax.swing.JMenuItem();
        this.jCopyMenuItem = new javax.swing.JMenuItem();
        this.jPasteMenuItem = new javax.swing.JMenuItem();
        this.jSeparator13 = new javax.swing.JPopupMenu.Separator();
        this.jCreateObjectMenuItem = new javax.swing.JMenuItem();
        this.jImportMenuItem = new javax.swing.JMenuItem();
        this.jSeparator9 = new javax.swing.JPopupMenu.Separator();
        this.jShareContributionsMenuItem = new javax.swing.JMenuItem();
        this.jSeparator8 = new javax.swing.JPopupMenu.Separator();
        this.jEngineMenu = new javax.swing.JMenu();
        this.jSeparator24 = new javax.swing.JPopupMenu.Separator();
        this.jReloadMenuItem = new javax.swing.JMenuItem();
        this.jSeparator5 = new javax.swing.JPopupMenu.Separator();
        this.jReconstructMenuItem = new javax.swing.JMenuItem();
        this.jSaveBinaryMenuItem = new javax.swing.JMenuItem();
        this.jShowReconstructLogMenuItem = new javax.swing.JMenuItem();
        this.jSeparator15 = new javax.swing.JPopupMenu.Separator();
        this.jDeploy2ServerMenuItem = new javax.swing.JMenuItem();
        this.jDeploySelection2ServerMenuItem = new javax.swing.JMenuItem();
        this.jDeployOnScreen2ServerMenuItem = new javax.swing.JMenuItem();
        this.jSeparator6 = new javax.swing.JPopupMenu.Separator();
        this.jSyncSubmissionStatusMenuItem = new javax.swing.JMenuItem();
        this.jCheckSpecificSubmissionsMenuItem = new javax.swing.JMenuItem();
        this.jReviewSpecificSubmissionMenuItem = new javax.swing.JMenuItem();
        this.jToolsMenu = new javax.swing.JMenu();
        this.jVisibilityPredictorMenuItem = new javax.swing.JMenuItem();
        this.jCachedSynopsisGeneratorMenuItem = new javax.swing.JMenuItem();
        this.jPersonCreatorMenuItem = new javax.swing.JMenuItem();
        this.jDialogCreatorMenuItem = new javax.swing.JMenuItem();
        this.jTile3DCreatorMenuItem = new javax.swing.JMenuItem();
        this.jMemoryCheckMenuItem = new javax.swing.JMenuItem();
        this.jEmbeddingVectorTestMenuItem = new javax.swing.JMenuItem();
        this.jSeparator28 = new javax.swing.JPopupMenu.Separator();
        this.jPreferencesMenuItem = new javax.swing.JMenuItem();
        this.jDisplayMenu = new javax.swing.JMenu();
        this.jHeaderMenuItem5 = new javax.swing.JMenuItem();
        this.jShowGridOverlayMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAddLayerMenuItem = new javax.swing.JMenuItem();
        this.jAddOSMLayerMenuItem = new javax.swing.JMenuItem();
        this.jSeparator14 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem6 = new javax.swing.JMenuItem();
        this.jRenderMenu = new javax.swing.JMenu();
        this.jRadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
        this.jRadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
        this.jRadioButtonMenuItem3 = new javax.swing.JRadioButtonMenuItem();
        this.jRadioButtonMenuItem4 = new javax.swing.JRadioButtonMenuItem();
        this.jSeparator23 = new javax.swing.JPopupMenu.Separator();
        this.jUseHiDPICheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowLabelsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowAnimationsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jFillTerritoriesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jRoadsAsNaturalCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jSelectionMenu = new javax.swing.JMenu();
        this.jHeaderMenuItem3 = new javax.swing.JMenuItem();
        this.jAllowWikiContentCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowCandidatesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jSeparator21 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem8 = new javax.swing.JMenuItem();
        this.jAllowSelectionOfGeographyCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfNationsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfCitiesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfProvincesCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfNeighborhoodsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jAllowSelectionOfRoadsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jSeparator25 = new javax.swing.JPopupMenu.Separator();
        this.jHeaderMenuItem = new javax.swing.JMenuItem();
        this.jMenu5 = new javax.swing.JMenu();
        this.jHeaderMenuItem2 = new javax.swing.JMenuItem();
        this.jShowPeopleCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowBuildingsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jCustomizeTypeVisibilityMenuItem = new javax.swing.JMenuItem();
        this.jMenu7 = new javax.swing.JMenu();
        this.jHeaderMenuItem1 = new javax.swing.JMenuItem();
        this.jShowVirtualStreetsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowVirtualBuildingsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShowArmySoldiersCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        this.jShareMenu = new javax.swing.JMenu();
        this.jShareHeader1MenuItem = new javax.swing.JMenuItem();
        this.jShareLocationToWebsiteMenuItem = new javax.swing.JMenuItem();
        this.jShareLocationToClipboardMenuItem = new javax.swing.JMenuItem();
        this.jShareImageToClipboardMenuItem = new javax.swing.JMenuItem();
        this.jExportImageToFileMenuItem = new javax.swing.JMenuItem();
        this.jExportMovieToFileMenuItem = new javax.swing.JMenuItem();
        this.jSeparator17 = new javax.swing.JPopupMenu.Separator();
        this.jShareHeader1MenuItem1 = new javax.swing.JMenuItem();
        this.jSuggestLocationAsHighlightMenuItem = new javax.swing.JMenuItem();
        this.jSuggestLocationAsEditMenuItem = new javax.swing.JMenuItem();
        this.jSpacer2Menu = new javax.swing.JMenu();
        this.jHelpMenu = new javax.swing.JMenu();
        this.jGotoAboutMenu = new javax.swing.JMenuItem();
        this.jSeparator3 = new javax.swing.JPopupMenu.Separator();
        this.jGotoDocumentationMenu = new javax.swing.JMenuItem();
        this.jGotoHowToEditMenu = new javax.swing.JMenuItem();
        this.jGotoStyleGuideMenu = new javax.swing.JMenuItem();
        this.jSeparator20 = new javax.swing.JPopupMenu.Separator();
        this.jShowTipsMenu = new javax.swing.JMenuItem();
        this.jGotoTroubleshootingMenu = new javax.swing.JMenuItem();
        this.jShowLogsMenuItem = new javax.swing.JMenuItem();
        this.jSeparator2 = new javax.swing.JPopupMenu.Separator();
        this.jGotoProjectsMenu = new javax.swing.JMenuItem();
        this.jSeparator16 = new javax.swing.JPopupMenu.Separator();
        this.jSubTypeListMenuItem1 = new javax.swing.JMenuItem();
        this.jCitationListMenuItem1 = new javax.swing.JMenuItem();

        // Closing the window does nothing by itself; windowClosing calls handleQuitRequest, which
        // may keep the window open or end the process with System.exit.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setTitle("Running Reality");
        this.setMinimumSize(new java.awt.Dimension(800, 600));
        this.setName("ApplicationFrame");
        // Each resize of the frame refits the timeline, the layers and the sidebars through
        // formComponentResized.
        this.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                ApplicationFrame.this.formComponentResized(evt);
            }
        });
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                ApplicationFrame.this.formWindowClosing(evt);
            }
        });
        this.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                ApplicationFrame.this.formKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                ApplicationFrame.this.formKeyTyped(evt);
            }
        });
        // The widget layer is transparent so the map drawn underneath shows through around the
        // timeline, compass and zoom controls.
        this.jWidgetLayerPanel.setOpaque(false);
        this.jWidgetLayerPanel.setLayout(new java.awt.GridBagLayout());
        this.jTimelinePanel.setBackground(new java.awt.Color(0, 0, 0));
        this.jTimelinePanel.setOpaque(false);
        this.jTimelinePanel.setLayout(new java.awt.GridBagLayout());
        // The timeline row sits at the top of the grid, spans all 12 columns and stretches
        // horizontally with weight 1.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 12;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        this.jTimelinePanel.add(this.jWorldTimelineManager, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 12;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        this.jWidgetLayerPanel.add(this.jTimelinePanel, gridBagConstraints);

        // The spacer covers columns 0 to 8 from row 2 with weight 5 in both directions, so it
        // takes up the free space and pushes the mode button, zoom panel and compass into the
        // right-hand columns.
        this.jSpacerPanel.setEnabled(false);
        this.jSpacerPanel.setFocusable(false);
        this.jSpacerPanel.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 9;
        gridBagConstraints.gridheight = 9;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 5.0;
        gridBagConstraints.weighty = 5.0;
        this.jWidgetLayerPanel.add(this.jSpacerPanel, gridBagConstraints);

        this.jModePanel.setLayout(new javax.swing.BoxLayout(this.jModePanel, javax.swing.BoxLayout.PAGE_AXIS));

        this.jDisplayModeButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        // The button names the mode it switches to: it reads 3D while the display is in 2D, and
        // jDisplayModeButtonActionPerformed keeps that rule after each switch.
        this.jDisplayModeButton.setText("3D");
        this.jDisplayModeButton.setToolTipText("Switch between 2D and 3D display mode.");
        this.jDisplayModeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        this.jDisplayModeButton.setMaximumSize(new java.awt.Dimension(36, 36));
        this.jDisplayModeButton.setMinimumSize(new java.awt.Dimension(36, 36));
        this.jDisplayModeButton.setPreferredSize(new java.awt.Dimension(36, 36));
        this.jDisplayModeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDisplayModeButtonActionPerformed(evt);
            }
        });
        this.jModePanel.add(this.jDisplayModeButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The mode button panel goes in column 11, row 2, anchored to the east with an 18 pixel
        // top inset.
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(18, 0, 0, 8);
        this.jWidgetLayerPanel.add(this.jModePanel, gridBagConstraints);

        this.jCompassPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.jCompassPanel.setMinimumSize(new java.awt.Dimension(102, 102));
        this.jCompassPanel.setOpaque(false);
        this.jCompassPanel.setPreferredSize(new java.awt.Dimension(105, 105));
        // Null layout: the two labels and the compass image are placed by absolute bounds, with
        // the labels stacked over the middle of the 102x102 compass.
        this.jCompassPanel.setLayout(null);

        this.jLongitudeLabel.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        this.jLongitudeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text; jDPListener replaces both coordinate labels as soon as the constructor
        // runs it with the display position.
        this.jLongitudeLabel.setText("-75lon");
        this.jLongitudeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        this.jLongitudeLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jLongitudeLabelMouseClicked(evt);
            }
        });
        this.jCompassPanel.add(this.jLongitudeLabel);
        this.jLongitudeLabel.setBounds(20, 30, 60, 20);

        this.jLatitudeLabel.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        this.jLatitudeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.jLatitudeLabel.setText("+45lat");
        this.jLatitudeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        this.jLatitudeLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jLatitudeLabelMouseClicked(evt);
            }
        });
        this.jCompassPanel.add(this.jLatitudeLabel);
        this.jLatitudeLabel.setBounds(20, 50, 60, 20);

        this.jCompass.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/Compass.png"))); // NOI18N
        this.jCompass.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.jCompass.setFocusable(false);
        // Press starts a repeating move, release stops it, and a complete click moves once; the
        // three handlers share the interlock and the compass timer.
        this.jCompass.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jCompassMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jCompassMouseReleased(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                ApplicationFrame.this.jCompassMouseClicked(evt);
            }
        });
        this.jCompassPanel.add(this.jCompass);
        this.jCompass.setBounds(1, 1, 102, 102);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The compass spans columns 10 and 11 in row 5, anchored to the bottom right with 10 pixel
        // insets.
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        this.jWidgetLayerPanel.add(this.jCompassPanel, gridBagConstraints);

        this.jZoomPanel.setMinimumSize(new java.awt.Dimension(50, 94));
        this.jZoomPanel.setOpaque(false);
        this.jZoomPanel.setPreferredSize(new java.awt.Dimension(50, 226));
        this.jZoomPanel.setLayout(new java.awt.GridBagLayout());

        this.jZoomLabel.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        this.jZoomLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.jZoomLabel.setText("Zoom");
        this.jZoomLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        this.jZoomLabel.setMaximumSize(new java.awt.Dimension(50, 13));
        this.jZoomLabel.setMinimumSize(new java.awt.Dimension(50, 13));
        this.jZoomLabel.setPreferredSize(new java.awt.Dimension(50, 13));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        this.jZoomPanel.add(this.jZoomLabel, gridBagConstraints);

        this.jZoomSlider.setForeground(new java.awt.Color(255, 255, 255));
        this.jZoomSlider.setMajorTickSpacing(20);
        this.jZoomSlider.setMinorTickSpacing(5);
        this.jZoomSlider.setOrientation(javax.swing.SwingConstants.VERTICAL);
        this.jZoomSlider.setPaintTicks(true);
        this.jZoomSlider.setFocusCycleRoot(true);
        this.jZoomSlider.setMaximumSize(new java.awt.Dimension(37, 250));
        // The slider uses JSlider's default range of 0 to 100; Zoom converts between those
        // positions and display zoom values in both directions.
        this.jZoomSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                ApplicationFrame.this.jZoomSliderStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        this.jZoomPanel.add(this.jZoomSlider, gridBagConstraints);

        this.jZoomInButton.setFont(new java.awt.Font("Arial Black", 0, 8)); // NOI18N
        this.jZoomInButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/zoom_in.png"))); // NOI18N
        this.jZoomInButton.setBorderPainted(false);
        this.jZoomInButton.setContentAreaFilled(false);
        this.jZoomInButton.setIconTextGap(0);
        this.jZoomInButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.jZoomInButton.setMaximumSize(new java.awt.Dimension(20, 20));
        this.jZoomInButton.setMinimumSize(new java.awt.Dimension(20, 20));
        this.jZoomInButton.setPreferredSize(new java.awt.Dimension(20, 20));
        this.jZoomInButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jZoomInButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        this.jZoomPanel.add(this.jZoomInButton, gridBagConstraints);

        this.jZoomOutButton.setFont(new java.awt.Font("Arial Black", 0, 8)); // NOI18N
        this.jZoomOutButton.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/zoom_out.png"))); // NOI18N
        this.jZoomOutButton.setBorderPainted(false);
        this.jZoomOutButton.setContentAreaFilled(false);
        this.jZoomOutButton.setIconTextGap(0);
        this.jZoomOutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.jZoomOutButton.setMaximumSize(new java.awt.Dimension(20, 20));
        this.jZoomOutButton.setMinimumSize(new java.awt.Dimension(20, 20));
        this.jZoomOutButton.setPreferredSize(new java.awt.Dimension(20, 20));
        this.jZoomOutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jZoomOutButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        this.jZoomPanel.add(this.jZoomOutButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The zoom panel sits in column 11, row 3, and its weight of 10 lets it grow vertically to
        // take the height between the mode button and the compass.
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weighty = 10.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
        this.jWidgetLayerPanel.add(this.jZoomPanel, gridBagConstraints);

        // Layer 3 puts the widget panel above the display pane, which is added at the default
        // layer 0 and so is drawn beneath it.
        this.jLayeredPane.setLayer(this.jWidgetLayerPanel, 3);
        this.jLayeredPane.add(this.jWidgetLayerPanel);
        // These bounds are only a start; reLayoutLayers resizes the widget panel to cover the
        // whole layered pane.
        this.jWidgetLayerPanel.setBounds(0, 0, 900, 640);

        this.jDisplayLayeredPane.setBackground(new java.awt.Color(153, 204, 255));
        this.jDisplayLayeredPane.setPreferredSize(new java.awt.Dimension(1000, 800));
        this.jLayeredPane.add(this.jDisplayLayeredPane);
        // The y offset of 64 is read back by reLayoutLayers through getY, which subtracts it from
        // the height given to the display pane and the data source handlers.
        this.jDisplayLayeredPane.setBounds(0, 64, 1000, 800);

        this.getContentPane().add(this.jLayeredPane, java.awt.BorderLayout.CENTER);

        // With zero minimum and preferred heights, BorderLayout gives the selection strip no
        // height from these settings alone.
        this.jWorldSelectionManager.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 0));
        this.jWorldSelectionManager.setMinimumSize(new java.awt.Dimension(480, 0));
        this.jWorldSelectionManager.setPreferredSize(new java.awt.Dimension(480, 0));
        this.getContentPane().add(this.jWorldSelectionManager, java.awt.BorderLayout.SOUTH);

        this.jWorldMenu.setText("World");

        // Accelerators throughout this menu bar use META_DOWN_MASK as their modifier.
        this.jNewWorldMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_B, java.awt.event.InputEvent.SHIFT_DOWN_MASK | java.awt.event.InputEvent.META_DOWN_MASK));
        this.jNewWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branch.png"))); // NOI18N
        this.jNewWorldMenuItem.setMnemonic('B');
        this.jNewWorldMenuItem.setText("New world...");
        this.jNewWorldMenuItem.setToolTipText("Create a new editable world with a timeline that branches off the baseline");
        this.jNewWorldMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jNewWorldMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jNewWorldMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jNewWorldMenuItem);

        this.jOpenWorldFromLocalFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branches.png"))); // NOI18N
        this.jOpenWorldFromLocalFileMenuItem.setText("Open world...");
        this.jOpenWorldFromLocalFileMenuItem.setToolTipText("Open a world from a file");
        this.jOpenWorldFromLocalFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jOpenWorldFromLocalFileMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jOpenWorldFromLocalFileMenuItem);

        this.jSaveWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branches.png"))); // NOI18N
        this.jSaveWorldMenuItem.setText("Save world (automatic)");
        this.jSaveWorldMenuItem.setToolTipText("World edits are saved automatically as each edit is made.");
        // Disabled and without an action listener; as its tooltip says, edits are saved as each is
        // made.
        this.jSaveWorldMenuItem.setEnabled(false);
        this.jWorldMenu.add(this.jSaveWorldMenuItem);

        this.jCloseWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_branches.png"))); // NOI18N
        this.jCloseWorldMenuItem.setText("Close world");
        this.jCloseWorldMenuItem.setToolTipText("Close the current world and return to the baseline Reality world");
        // Starts disabled; configureMenus enables it for every world that is not the baseline.
        this.jCloseWorldMenuItem.setEnabled(false);
        this.jCloseWorldMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCloseWorldMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jCloseWorldMenuItem);

        // Left empty here; configureRecentFileList fills it with one item per world known to
        // Directory.
        this.jRecentWorldsMenu.setText("Recent worlds");
        this.jWorldMenu.add(this.jRecentWorldsMenu);

        this.jSubscribedProjectsMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/project.png"))); // NOI18N
        this.jSubscribedProjectsMenu.setText("Subscribed projects");
        this.jWorldMenu.add(this.jSubscribedProjectsMenu);

        this.jShowProjectsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/project.png"))); // NOI18N
        this.jShowProjectsMenuItem.setText("Show all projects...");
        this.jShowProjectsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowProjectsMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jShowProjectsMenuItem);
        this.jWorldMenu.add(this.jSeparator11);

        this.jAddDataSourceMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jAddDataSourceMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg")); // NOI18N
        this.jAddDataSourceMenuItem.setMnemonic('D');
        this.jAddDataSourceMenuItem.setText("Add data source...");
        this.jAddDataSourceMenuItem.setToolTipText("");
        this.jAddDataSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jAddDataSourceMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jAddDataSourceMenuItem);
        this.jWorldMenu.add(this.jSeparator18);

        this.jExportWorldMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        this.jExportWorldMenuItem.setText("Export World");
        this.jExportWorldMenuItem.setToolTipText("");
        this.jExportWorldMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jExportWorldMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jExportWorldMenuItem);
        this.jWorldMenu.add(this.jSeparator19);

        this.jOpenProjectFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/project.png"))); // NOI18N
        this.jOpenProjectFileMenuItem.setText("Open project tutorial file...");
        this.jOpenProjectFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jOpenProjectFileMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jOpenProjectFileMenuItem);

        this.jRecentProjectFilesMenu.setText("Recent project tutorial files");
        this.jWorldMenu.add(this.jRecentProjectFilesMenu);
        this.jWorldMenu.add(this.jSeparator10);

        this.jHeaderMenuItem7.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem7.setText("Show the data for the currently selected world:");
        this.jHeaderMenuItem7.setEnabled(false);
        this.jWorldMenu.add(this.jHeaderMenuItem7);

        this.jShowMyFactoidsMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jShowMyFactoidsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jShowMyFactoidsMenuItem.setMnemonic('F');
        this.jShowMyFactoidsMenuItem.setText("Show factoid data...");
        this.jShowMyFactoidsMenuItem.setToolTipText("Show the factoids you have added to this world, and edit, archive, and save them.");
        this.jShowMyFactoidsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowMyFactoidsMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jShowMyFactoidsMenuItem);

        this.jSubTypeListMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jSubTypeListMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/227.png"))); // NOI18N
        this.jSubTypeListMenuItem.setText("Show types and subtypes...");
        this.jSubTypeListMenuItem.setToolTipText("Show the list of types, their icons, descriptions, and dynamic subtype information. Edit subtypes from here.");
        this.jSubTypeListMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSubTypeListMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jSubTypeListMenuItem);

        this.jCitationListMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCitationListMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        this.jCitationListMenuItem.setMnemonic('I');
        this.jCitationListMenuItem.setText("Show all citations...");
        this.jCitationListMenuItem.setToolTipText("Show the full list of citations used throughout this world.");
        this.jCitationListMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCitationListMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jCitationListMenuItem);
        this.jWorldMenu.add(this.jSeparator12);

        this.jOpenFolderMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jOpenFolderMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/feather/folder_icon.png"))); // NOI18N
        this.jOpenFolderMenuItem.setMnemonic('O');
        this.jOpenFolderMenuItem.setText("Open world's folder...");
        this.jOpenFolderMenuItem.setToolTipText("Open the world's folder containing the files for factoids, logs, and data sources");
        this.jOpenFolderMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jOpenFolderMenuItemActionPerformed(evt);
            }
        });
        this.jWorldMenu.add(this.jOpenFolderMenuItem);

        this.jMenuBar1.add(this.jWorldMenu);

        this.jEditMenu.setText("Edit");

        this.jCutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCutMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/cut.png"))); // NOI18N
        this.jCutMenuItem.setMnemonic('X');
        this.jCutMenuItem.setText("Cut");
        // Cut and copy start enabled, while paste starts disabled until the clipboard listener in
        // the constructor checks the clipboard.
        this.jCutMenuItem.setEnabled(true);
        this.jCutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCutMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jCutMenuItem);

        this.jCopyMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCopyMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        this.jCopyMenuItem.setMnemonic('C');
        this.jCopyMenuItem.setText("Copy");
        this.jCopyMenuItem.setEnabled(true);
        this.jCopyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCopyMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jCopyMenuItem);

        this.jPasteMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jPasteMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/paste.png"))); // NOI18N
        this.jPasteMenuItem.setMnemonic('V');
        this.jPasteMenuItem.setText("Paste");
        this.jPasteMenuItem.setEnabled(false);
        this.jPasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jPasteMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jPasteMenuItem);
        this.jEditMenu.add(this.jSeparator13);

        this.jCreateObjectMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCreateObjectMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        this.jCreateObjectMenuItem.setMnemonic('N');
        this.jCreateObjectMenuItem.setText("Create new object...");
        this.jCreateObjectMenuItem.setToolTipText("");
        this.jCreateObjectMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCreateObjectMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jCreateObjectMenuItem);

        this.jImportMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg")); // NOI18N
        this.jImportMenuItem.setText("Add data source...");
        this.jImportMenuItem.setToolTipText("");
        this.jImportMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jImportMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jImportMenuItem);
        this.jEditMenu.add(this.jSeparator9);

        this.jShareContributionsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/028.png"))); // NOI18N
        this.jShareContributionsMenuItem.setText("Submit my factoids as history...");
        this.jShareContributionsMenuItem.setToolTipText("Submit the factoids you have edited to the website to be included in the baseline world that everyone sees.");
        // Starts disabled; configureMenus enables it, and the sync item, only for editable worlds.
        this.jShareContributionsMenuItem.setEnabled(false);
        this.jShareContributionsMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareContributionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareContributionsMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jShareContributionsMenuItem);
        this.jEditMenu.add(this.jSeparator8);

        this.jEngineMenu.setText("History engine");
        this.jEngineMenu.add(this.jSeparator24);

        this.jReloadMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/206.png"))); // NOI18N
        this.jReloadMenuItem.setText("Reload this world...");
        this.jReloadMenuItem.setToolTipText("Reload the world, using the baseline as a start then re-injecting my contributions.");
        this.jReloadMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jReloadMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jReloadMenuItem);
        this.jEngineMenu.add(this.jSeparator5);

        this.jReconstructMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/155.png"))); // NOI18N
        this.jReconstructMenuItem.setText("Reconstruct this world...");
        this.jReconstructMenuItem.setToolTipText("Reconstruct the world from the beginning, including the baseline factoids.");
        this.jReconstructMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jReconstructMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jReconstructMenuItem);

        this.jSaveBinaryMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/155.png"))); // NOI18N
        this.jSaveBinaryMenuItem.setText("Save new binary for this world...");
        this.jSaveBinaryMenuItem.setToolTipText("Reload the world, using the baseline as a start then re-injecting my contributions.");
        this.jSaveBinaryMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSaveBinaryMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jSaveBinaryMenuItem);

        this.jShowReconstructLogMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/228.png"))); // NOI18N
        this.jShowReconstructLogMenuItem.setText("Show reconstruction logs...");
        this.jShowReconstructLogMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowReconstructLogMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jShowReconstructLogMenuItem);
        this.jEngineMenu.add(this.jSeparator15);

        this.jDeploy2ServerMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/221.png"))); // NOI18N
        this.jDeploy2ServerMenuItem.setText("Deploy world to a model server...");
        this.jDeploy2ServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDeploy2ServerMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jDeploy2ServerMenuItem);

        this.jDeploySelection2ServerMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/221.png"))); // NOI18N
        this.jDeploySelection2ServerMenuItem.setText("Deploy selection to a model server...");
        this.jDeploySelection2ServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDeploySelection2ServerMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jDeploySelection2ServerMenuItem);

        this.jDeployOnScreen2ServerMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/221.png"))); // NOI18N
        this.jDeployOnScreen2ServerMenuItem.setText("Deploy on-screen to a model server...");
        this.jDeployOnScreen2ServerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDeployOnScreen2ServerMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jDeployOnScreen2ServerMenuItem);
        this.jEngineMenu.add(this.jSeparator6);

        this.jSyncSubmissionStatusMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jSyncSubmissionStatusMenuItem.setText("Synchronize submission status...");
        this.jSyncSubmissionStatusMenuItem.setActionCommand("Manually synchronize my contributions...");
        this.jSyncSubmissionStatusMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSyncSubmissionStatusMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jSyncSubmissionStatusMenuItem);

        this.jCheckSpecificSubmissionsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jCheckSpecificSubmissionsMenuItem.setText("Check a specific submission...");
        this.jCheckSpecificSubmissionsMenuItem.setActionCommand("Manually synchronize my contributions...");
        this.jCheckSpecificSubmissionsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCheckSpecificSubmissionsMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jCheckSpecificSubmissionsMenuItem);

        this.jReviewSpecificSubmissionMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
        this.jReviewSpecificSubmissionMenuItem.setText("Review a specific submission...");
        this.jReviewSpecificSubmissionMenuItem.setActionCommand("Manually synchronize my contributions...");
        this.jReviewSpecificSubmissionMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jReviewSpecificSubmissionMenuItemActionPerformed(evt);
            }
        });
        this.jEngineMenu.add(this.jReviewSpecificSubmissionMenuItem);

        // The history engine menu and, further down, the tools menu are nested inside the Edit
        // menu rather than placed on the menu bar.
        this.jEditMenu.add(this.jEngineMenu);

        this.jToolsMenu.setText("Tools");

        this.jVisibilityPredictorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/159.png"))); // NOI18N
        this.jVisibilityPredictorMenuItem.setText("Visibility Predictor");
        this.jVisibilityPredictorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jVisibilityPredictorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jVisibilityPredictorMenuItem);

        this.jCachedSynopsisGeneratorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/112.png"))); // NOI18N
        this.jCachedSynopsisGeneratorMenuItem.setText("Cached Synopsis Generator");
        this.jCachedSynopsisGeneratorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCachedSynopsisGeneratorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jCachedSynopsisGeneratorMenuItem);

        this.jPersonCreatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/model/demography/Person.png"))); // NOI18N
        this.jPersonCreatorMenuItem.setText("Person Creator");
        this.jPersonCreatorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jPersonCreatorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jPersonCreatorMenuItem);

        this.jDialogCreatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/080.png"))); // NOI18N
        this.jDialogCreatorMenuItem.setText("Dialog Creator");
        this.jDialogCreatorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jDialogCreatorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jDialogCreatorMenuItem);

        this.jTile3DCreatorMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/024.png"))); // NOI18N
        this.jTile3DCreatorMenuItem.setText("Tile 3D Creator");
        this.jTile3DCreatorMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jTile3DCreatorMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jTile3DCreatorMenuItem);

        this.jMemoryCheckMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
        this.jMemoryCheckMenuItem.setText("Check Memory");
        this.jMemoryCheckMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jMemoryCheckMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jMemoryCheckMenuItem);

        this.jEmbeddingVectorTestMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/140.png"))); // NOI18N
        this.jEmbeddingVectorTestMenuItem.setText("Embedding Vector Test");
        this.jEmbeddingVectorTestMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jEmbeddingVectorTestMenuItemActionPerformed(evt);
            }
        });
        this.jToolsMenu.add(this.jEmbeddingVectorTestMenuItem);

        this.jEditMenu.add(this.jToolsMenu);
        this.jEditMenu.add(this.jSeparator28);

        this.jPreferencesMenuItem.setText("Preferences...");
        this.jPreferencesMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jPreferencesMenuItemActionPerformed(evt);
            }
        });
        this.jEditMenu.add(this.jPreferencesMenuItem);

        this.jMenuBar1.add(this.jEditMenu);

        this.jDisplayMenu.setMnemonic('D');
        this.jDisplayMenu.setText("View");

        this.jHeaderMenuItem5.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem5.setText("Guide preferences:");
        this.jHeaderMenuItem5.setEnabled(false);
        this.jDisplayMenu.add(this.jHeaderMenuItem5);

        this.jShowGridOverlayMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_G, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jShowGridOverlayMenuItem.setMnemonic('G');
        this.jShowGridOverlayMenuItem.setText("Show coordinate grid");
        this.jShowGridOverlayMenuItem.setToolTipText("Show a guide grid in meters.");
        this.jShowGridOverlayMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/grid_overlay_action.png"))); // NOI18N
        this.jShowGridOverlayMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowGridOverlayMenuItemActionPerformed(evt);
            }
        });
        this.jDisplayMenu.add(this.jShowGridOverlayMenuItem);

        this.jAddLayerMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jAddLayerMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/map_icon.svg")); // NOI18N
        this.jAddLayerMenuItem.setMnemonic('L');
        this.jAddLayerMenuItem.setText("Add a map layer");
        this.jAddLayerMenuItem.setToolTipText("");
        this.jAddLayerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jAddLayerMenuItemActionPerformed(evt);
            }
        });
        this.jDisplayMenu.add(this.jAddLayerMenuItem);

        this.jAddOSMLayerMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jAddOSMLayerMenuItem.setIcon(new com.formdev.flatlaf.extras.FlatSVGIcon("org/cymetix/manager/palette/feather/map_icon.svg")); // NOI18N
        this.jAddOSMLayerMenuItem.setMnemonic('S');
        this.jAddOSMLayerMenuItem.setText("Add an OpenStreetMap layer");
        this.jAddOSMLayerMenuItem.setToolTipText("");
        this.jAddOSMLayerMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jAddOSMLayerMenuItemActionPerformed(evt);
            }
        });
        this.jDisplayMenu.add(this.jAddOSMLayerMenuItem);
        this.jDisplayMenu.add(this.jSeparator14);

        this.jHeaderMenuItem6.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem6.setText("Global visibility preferences:");
        this.jHeaderMenuItem6.setEnabled(false);
        this.jDisplayMenu.add(this.jHeaderMenuItem6);

        this.jRenderMenu.setText("Map rendering detail level");

        this.buttonGroup1.add(this.jRadioButtonMenuItem1);
        this.jRadioButtonMenuItem1.setSelected(true);
        this.jRadioButtonMenuItem1.setText("Set detail level automatically");
        // The four detail radio items share buttonGroup1, are all disabled, and the automatic one
        // is the selected one.
        this.jRadioButtonMenuItem1.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem1);

        this.buttonGroup1.add(this.jRadioButtonMenuItem2);
        this.jRadioButtonMenuItem2.setText("High detail");
        this.jRadioButtonMenuItem2.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem2);

        this.buttonGroup1.add(this.jRadioButtonMenuItem3);
        this.jRadioButtonMenuItem3.setText("Medium detail");
        this.jRadioButtonMenuItem3.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem3);

        this.buttonGroup1.add(this.jRadioButtonMenuItem4);
        this.jRadioButtonMenuItem4.setText("Low detail, fastest rendering");
        this.jRadioButtonMenuItem4.setEnabled(false);
        this.jRenderMenu.add(this.jRadioButtonMenuItem4);
        this.jRenderMenu.add(this.jSeparator23);

        // These selected states are only starting values; the RenderPolicy bindings made later in
        // the constructor connect each item to its policy.
        this.jUseHiDPICheckBoxMenuItem.setSelected(true);
        this.jUseHiDPICheckBoxMenuItem.setText("Use HiDPI rendering?");
        this.jUseHiDPICheckBoxMenuItem.setToolTipText("Modern laptops and monitors have extra high Dots Per Inch (DPI) pixels for nicer graphics.");
        this.jRenderMenu.add(this.jUseHiDPICheckBoxMenuItem);

        this.jShowLabelsCheckBoxMenuItem.setSelected(true);
        this.jShowLabelsCheckBoxMenuItem.setText("Show labels? (global setting)");
        this.jRenderMenu.add(this.jShowLabelsCheckBoxMenuItem);

        this.jShowAnimationsCheckBoxMenuItem.setSelected(true);
        this.jShowAnimationsCheckBoxMenuItem.setText("Show animations (uses more CPU)?");
        this.jRenderMenu.add(this.jShowAnimationsCheckBoxMenuItem);

        this.jFillTerritoriesCheckBoxMenuItem.setSelected(true);
        this.jFillTerritoriesCheckBoxMenuItem.setText("Fill territories (slower rendering)?");
        this.jRenderMenu.add(this.jFillTerritoriesCheckBoxMenuItem);

        this.jRoadsAsNaturalCheckBoxMenuItem.setSelected(true);
        this.jRoadsAsNaturalCheckBoxMenuItem.setText("Roads use natural color (vs street map color)");
        this.jRenderMenu.add(this.jRoadsAsNaturalCheckBoxMenuItem);

        this.jDisplayMenu.add(this.jRenderMenu);

        this.jSelectionMenu.setText("Advanced object selection");

        this.jHeaderMenuItem3.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem3.setText("These features reach out to internet sources:");
        this.jHeaderMenuItem3.setEnabled(false);
        this.jSelectionMenu.add(this.jHeaderMenuItem3);

        this.jAllowWikiContentCheckBoxMenuItem.setSelected(true);
        this.jAllowWikiContentCheckBoxMenuItem.setText("Show Wikipedia content in sidebar panels? ");
        this.jSelectionMenu.add(this.jAllowWikiContentCheckBoxMenuItem);

        this.jAllowCandidatesCheckBoxMenuItem.setText("Show candidate objects from OpenStreetMap?");
        this.jSelectionMenu.add(this.jAllowCandidatesCheckBoxMenuItem);
        this.jSelectionMenu.add(this.jSeparator21);

        this.jHeaderMenuItem8.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem8.setText("These features can simplify edits in tight regions:");
        this.jHeaderMenuItem8.setEnabled(false);
        this.jSelectionMenu.add(this.jHeaderMenuItem8);

        this.jAllowSelectionOfGeographyCheckBoxMenuItem.setText("Allow selection of geographic objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfGeographyCheckBoxMenuItem);

        this.jAllowSelectionOfNationsCheckBoxMenuItem.setText("Allow selection of nation objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfNationsCheckBoxMenuItem);

        this.jAllowSelectionOfCitiesCheckBoxMenuItem.setText("Allow selection of city objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfCitiesCheckBoxMenuItem);

        this.jAllowSelectionOfProvincesCheckBoxMenuItem.setText("Allow selection of province objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfProvincesCheckBoxMenuItem);

        this.jAllowSelectionOfNeighborhoodsCheckBoxMenuItem.setText("Allow selection of neighborhood objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfNeighborhoodsCheckBoxMenuItem);

        this.jAllowSelectionOfRoadsCheckBoxMenuItem.setText("Allow selection of road objects?");
        this.jSelectionMenu.add(this.jAllowSelectionOfRoadsCheckBoxMenuItem);

        this.jDisplayMenu.add(this.jSelectionMenu);
        this.jDisplayMenu.add(this.jSeparator25);

        this.jHeaderMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem.setText("Object visibility preferences:");
        this.jHeaderMenuItem.setEnabled(false);
        this.jDisplayMenu.add(this.jHeaderMenuItem);

        this.jMenu5.setText("Explicit object detail level");

        this.jHeaderMenuItem2.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem2.setText("Show which types of explicit objects?");
        this.jHeaderMenuItem2.setEnabled(false);
        this.jMenu5.add(this.jHeaderMenuItem2);

        this.jShowPeopleCheckBoxMenuItem.setSelected(true);
        this.jShowPeopleCheckBoxMenuItem.setText("Show people");
        this.jMenu5.add(this.jShowPeopleCheckBoxMenuItem);

        this.jShowBuildingsCheckBoxMenuItem.setSelected(true);
        this.jShowBuildingsCheckBoxMenuItem.setText("Show buildings");
        this.jMenu5.add(this.jShowBuildingsCheckBoxMenuItem);

        this.jCustomizeTypeVisibilityMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_T, java.awt.event.InputEvent.META_DOWN_MASK));
        this.jCustomizeTypeVisibilityMenuItem.setText("Customize...");
        this.jCustomizeTypeVisibilityMenuItem.setToolTipText("Open the list of types for detailed visibility control.");
        this.jCustomizeTypeVisibilityMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCustomizeTypeVisibilityMenuItemActionPerformed(evt);
            }
        });
        this.jMenu5.add(this.jCustomizeTypeVisibilityMenuItem);

        this.jDisplayMenu.add(this.jMenu5);

        this.jMenu7.setText("Inferred object detail level");

        this.jHeaderMenuItem1.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jHeaderMenuItem1.setText("Show which inferred virtual objects?");
        this.jHeaderMenuItem1.setEnabled(false);
        this.jMenu7.add(this.jHeaderMenuItem1);

        this.jShowVirtualStreetsCheckBoxMenuItem.setSelected(true);
        this.jShowVirtualStreetsCheckBoxMenuItem.setText("Show city streets");
        this.jMenu7.add(this.jShowVirtualStreetsCheckBoxMenuItem);

        this.jShowVirtualBuildingsCheckBoxMenuItem.setSelected(true);
        this.jShowVirtualBuildingsCheckBoxMenuItem.setText("Show city buildings");
        this.jMenu7.add(this.jShowVirtualBuildingsCheckBoxMenuItem);

        this.jShowArmySoldiersCheckBoxMenuItem.setSelected(true);
        this.jShowArmySoldiersCheckBoxMenuItem.setText("Show army soldiers individually");
        this.jMenu7.add(this.jShowArmySoldiersCheckBoxMenuItem);

        this.jDisplayMenu.add(this.jMenu7);

        this.jMenuBar1.add(this.jDisplayMenu);

        this.jShareMenu.setText("Share");

        this.jShareHeader1MenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jShareHeader1MenuItem.setText("Share the history you are viewing with others:");
        this.jShareHeader1MenuItem.setEnabled(false);
        this.jShareMenu.add(this.jShareHeader1MenuItem);

        this.jShareLocationToWebsiteMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/184.png"))); // NOI18N
        this.jShareLocationToWebsiteMenuItem.setText("Go to this location on the web...");
        this.jShareLocationToWebsiteMenuItem.setToolTipText("Go to this location on the web version of Running Reality, using a URL that can be shared with others.");
        this.jShareLocationToWebsiteMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareLocationToWebsiteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareLocationToWebsiteMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jShareLocationToWebsiteMenuItem);

        this.jShareLocationToClipboardMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        this.jShareLocationToClipboardMenuItem.setText("Copy this location to clipboard");
        this.jShareLocationToClipboardMenuItem.setToolTipText("Copy the current location you are exploring to your clipboard so you can paste it into an email or something else you are writing.");
        this.jShareLocationToClipboardMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareLocationToClipboardMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareLocationToClipboardMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jShareLocationToClipboardMenuItem);

        this.jShareImageToClipboardMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        this.jShareImageToClipboardMenuItem.setText("Copy screenshot to clipboard");
        this.jShareImageToClipboardMenuItem.setToolTipText("Copy the current location you are exploring to your clipboard so you can paste it into an email or something else you are writing.");
        this.jShareImageToClipboardMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShareImageToClipboardMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShareImageToClipboardMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jShareImageToClipboardMenuItem);

        this.jExportImageToFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        this.jExportImageToFileMenuItem.setText("Export screenshot to file");
        this.jExportImageToFileMenuItem.setToolTipText("Export the current location you are exploring to a file so you can load it into an email or something else you are writing.");
        this.jExportImageToFileMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jExportImageToFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jExportImageToFileMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jExportImageToFileMenuItem);

        this.jExportMovieToFileMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        this.jExportMovieToFileMenuItem.setText("Export movie to file");
        this.jExportMovieToFileMenuItem.setToolTipText("Export the current location, animating it between two dates, and saving it to a file.");
        this.jExportMovieToFileMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jExportMovieToFileMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jExportMovieToFileMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jExportMovieToFileMenuItem);
        this.jShareMenu.add(this.jSeparator17);

        this.jShareHeader1MenuItem1.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        this.jShareHeader1MenuItem1.setText("Share a suggestion with the project team:");
        this.jShareHeader1MenuItem1.setEnabled(false);
        this.jShareMenu.add(this.jShareHeader1MenuItem1);

        this.jSuggestLocationAsHighlightMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/157.png"))); // NOI18N
        this.jSuggestLocationAsHighlightMenuItem.setText("Suggest current location as a highlight...");
        this.jSuggestLocationAsHighlightMenuItem.setToolTipText("Suggest that the location you are viewing is noteworthy and interesting enough to be a Running Reality highlight.");
        // Both suggestion items start disabled and nothing shown in this class enables them.
        this.jSuggestLocationAsHighlightMenuItem.setEnabled(false);
        this.jSuggestLocationAsHighlightMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jSuggestLocationAsHighlightMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSuggestLocationAsHighlightMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jSuggestLocationAsHighlightMenuItem);

        this.jSuggestLocationAsEditMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/157.png"))); // NOI18N
        this.jSuggestLocationAsEditMenuItem.setText("Suggest current location needs editing...");
        this.jSuggestLocationAsEditMenuItem.setToolTipText("Suggest that there is something at the location you are viewing that needs editing, fixing, updating, or correcting.");
        this.jSuggestLocationAsEditMenuItem.setEnabled(false);
        this.jSuggestLocationAsEditMenuItem.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jSuggestLocationAsEditMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSuggestLocationAsEditMenuItemActionPerformed(evt);
            }
        });
        this.jShareMenu.add(this.jSuggestLocationAsEditMenuItem);

        this.jMenuBar1.add(this.jShareMenu);

        // A menu with a single space as its title sits between Share and Help on the menu bar.
        this.jSpacer2Menu.setText(" ");
        this.jMenuBar1.add(this.jSpacer2Menu);

        this.jHelpMenu.setText("Help");

        this.jGotoAboutMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoAboutMenu.setText("About Running Reality...");
        this.jGotoAboutMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoAboutMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoAboutMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoAboutMenu);
        this.jHelpMenu.add(this.jSeparator3);

        this.jGotoDocumentationMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoDocumentationMenu.setText("Show all documentation...");
        this.jGotoDocumentationMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoDocumentationMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoDocumentationMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoDocumentationMenu);

        this.jGotoHowToEditMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoHowToEditMenu.setText("How to Edit...");
        this.jGotoHowToEditMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoHowToEditMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoHowToEditMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoHowToEditMenu);

        this.jGotoStyleGuideMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoStyleGuideMenu.setText("Editing Style Guide...");
        this.jGotoStyleGuideMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoStyleGuideMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoStyleGuideMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoStyleGuideMenu);
        this.jHelpMenu.add(this.jSeparator20);

        this.jShowTipsMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        this.jShowTipsMenu.setText("Show application tips...");
        this.jShowTipsMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jShowTipsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowTipsMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jShowTipsMenu);

        this.jGotoTroubleshootingMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoTroubleshootingMenu.setText("Troubleshooting the application...");
        this.jGotoTroubleshootingMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoTroubleshootingMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoTroubleshootingMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoTroubleshootingMenu);

        this.jShowLogsMenuItem.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/228.png"))); // NOI18N
        this.jShowLogsMenuItem.setText("Show application logs...");
        this.jShowLogsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jShowLogsMenuItemActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jShowLogsMenuItem);
        this.jHelpMenu.add(this.jSeparator2);

        this.jGotoProjectsMenu.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/177.png"))); // NOI18N
        this.jGotoProjectsMenu.setText("What history project could I work on?");
        this.jGotoProjectsMenu.setMinimumSize(new java.awt.Dimension(100, 28));
        this.jGotoProjectsMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jGotoProjectsMenuActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jGotoProjectsMenu);
        this.jHelpMenu.add(this.jSeparator16);

        this.jSubTypeListMenuItem1.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/227.png"))); // NOI18N
        this.jSubTypeListMenuItem1.setText("Show symbols for types and subtypes...");
        this.jSubTypeListMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jSubTypeListMenuItem1ActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jSubTypeListMenuItem1);

        this.jCitationListMenuItem1.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        this.jCitationListMenuItem1.setText("Show all citations...");
        this.jCitationListMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ApplicationFrame.this.jCitationListMenuItem1ActionPerformed(evt);
            }
        });
        this.jHelpMenu.add(this.jCitationListMenuItem1);

        this.jMenuBar1.add(this.jHelpMenu);

        // Installs the finished menu bar before the final pack computes the frame's preferred
        // size.
        this.setJMenuBar(this.jMenuBar1);

        this.pack();
    }



    // ///////////////////////////////////////////////////////////////////////
    // Application and GUI Support
    // ///////////////////////////////////////////////////////////////////////

    private Timer compassClickRepeatTimer = null;
    private GridOverlayLayer gridOverlay = null;
    
    private World world     = null;     
    private WorldListener worldListener = null;

    // ///////////////////////////////////////////////////////////////////////
    // Specific Inner Structures
    // ///////////////////////////////////////////////////////////////////////

    /*
     * Converts between display zoom levels and zoom slider positions.
     */
    private Zoom zoom = new Zoom();


    /**
     * Slider to display: converts the slider position into a zoom value through Zoom and applies
     * it to the display position. For example, position 0 gives a map width of 1800 and a zoom of
     * 2π/1800, about 0.00349; position 100 gives a width of about 6,206,800 and a zoom of about
     * 1.01e-6.
     */
    private void jZoomSliderStateChanged(javax.swing.event.ChangeEvent evt) {
        // Returns at once while the position listener sets the slider. The interlock is released
        // before the zoom, so that listener updates the labels and the 2D/3D button.
        if (interlock) {
            return;
        }
        interlock = true;
        Tips.performedAction(Tips.Tip.ADJUST_ZOOM);
        interlock = false;
        jDisplay.getDisplayPosition().setZoom(
                zoom.fromSlider(jZoomSlider.getValue()));
    }

    /**
     * Moves the map one step toward the clicked side of the compass. The angle comes from the
     * click's offset from the image center; Swing's y grows downward, hence the minus on the
     * latitude term. A click straight above center, at (51, 0) on the 102 pixel image, gives an
     * angle of -π/2, so latitude rises by zoom × 100 and longitude is unchanged.
     */
    private void jCompassMouseClicked(java.awt.event.MouseEvent evt) {
        if (interlock) {
            return;
        }
        interlock = true;
        Tips.performedAction(Tips.Tip.ADJUST_LOCATION);
        // Integer division gives the center pixel, 51 for the 102 pixel compass image.
        double angle = Math.atan2(evt.getY() - jCompass.getHeight() / 2,
                evt.getX() - jCompass.getWidth() / 2);
        // The step length is the current zoom value times 100, so it changes with the zoom rather
        // than being a fixed distance.
        double lat = jDisplay.getDisplayPosition().getLatitude()
                - Math.sin(angle) * jDisplay.getDisplayPosition().getZoom()
                * 100.0;
        double lon = jDisplay.getDisplayPosition().getLongitude()
                + Math.cos(angle) * jDisplay.getDisplayPosition().getZoom()
                * 100.0;
        // Released before the move, so the position listener updates the labels and slider.
        interlock = false;
        jDisplay.getDisplayPosition().setLocation(lat, lon);
    }

    /**
     * The timeline panel is validated first so its size is current before the layers are refitted
     * to the new window size.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
        jTimelinePanel.validate();
        reLayoutLayers();
        getRootPane().revalidate();
        getRootPane().repaint();
    }

    /**
     * Any failure while sharing is shown in an error dialog instead of propagating out of the menu
     * handler.
     */
    private void jShareLocationToWebsiteMenuItemActionPerformed(
            java.awt.event.ActionEvent evt) {
        try {
            ShareLocation
                    .share(getApplicationFrame().getDisplay().getDisplayPosition());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Submission Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jShareContributionsMenuItemActionPerformed(
            java.awt.event.ActionEvent evt) {
        try {
            SubmissionManagementUtilities.submit();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Submission Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The About item and the documentation item below both open the same default documentation
     * page.
     */
    private void jGotoAboutMenuActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            WebSite.openDocs();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jGotoDocumentationMenuActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            WebSite.openDocs();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The style guide and how-to-edit items open documentation subpages named by a relative path.
     */
    private void jGotoStyleGuideMenuActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            WebSite.openDocs("tutorial/editingstyleguide.jsp");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jGotoHowToEditMenuActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            WebSite.openDocs("tutorial/editing.jsp");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows a world brancher in a wide control. When it completes, the event is cast to
     * WorldIdentifiedEvent and that world is made current in Directory; the frame itself follows
     * through worldListener when Directory reports the change.
     */
    private void jNewWorldMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        Tips.performedAction(Tips.Tip.BRANCH_WORLD);
        WorldBrancher brancher = new WorldBrancher()
                .addCompletionListener(e->Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent)e).getWorld()));
        getApplicationFrame().getDisplay().getWorldControlLayer()
                .addWorldControl(new Widebar(brancher));
    }

    private void jShowMyFactoidsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldData().perform();
    }

    /**
     * Uses the frame's world field, which setWorld keeps up to date, rather than asking Directory
     * again.
     */
    private void jSyncSubmissionStatusMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            SubmissionManagementUtilities.syncSubmissionStatus(world);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Synchronization Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Allowed only on a development machine; elsewhere it shows an error and logs the reason.
     * Then, for a reconstructable world with a control layer present, it clears the world and runs
     * a new WorldConstructor over the data; any exception from construction is printed.
     */
    private void jReconstructMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        org.cymetix.api.world.World w = Directory.getCurrentWorld();
        if (!IOUtilities.isDevelopment()) {
            JOptionPane
                    .showMessageDialog(
                            this,
                            "You can not reconstruct a world unless\n"
                                    + "you are using a development machine.",
                            "Access Error", JOptionPane.ERROR_MESSAGE);
            log.warning("Can not reconstruct a world unless using a development machine with access to the full baseline factoid sources. These sources are not in the CymeTix.jar file.");
            return;
        }
        if (w.isReconstructable()
                && getApplicationFrame().getWorldControlLayer() != null) {
            w.clear();
            try {
                WorldConstructor constructor = new WorldConstructor();
                constructor.processData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a read-only viewer over the engine log files with suffixes .0 to .4 and the first
     * submission log file, each path formed by appending the suffix to the log file's source
     * value; the first goes in through setFile, the rest through addFile.
     */
    private void jShowReconstructLogMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        FileBrowser fb = new FileBrowser();
        fb.setFile(new Source(Directory.getCurrentWorld().persistence()
                .getEngineLogFile().getSource().getValue()
                + ".0"));
        fb.addFile(new Source(Directory.getCurrentWorld().persistence()
                .getEngineLogFile().getSource().getValue()
                + ".1"));
        fb.addFile(new Source(Directory.getCurrentWorld().persistence()
                .getEngineLogFile().getSource().getValue()
                + ".2"));
        fb.addFile(new Source(Directory.getCurrentWorld().persistence()
                .getEngineLogFile().getSource().getValue()
                + ".3"));
        fb.addFile(new Source(Directory.getCurrentWorld().persistence()
                .getEngineLogFile().getSource().getValue()
                + ".4"));
        fb.addFile(new Source(Directory.getCurrentWorld().persistence()
                .getSubmissionLogFile().getSource().getValue() + ".0"));
        fb.setEditable(false);
        DialogFrame.showWide(fb, getApplicationFrame().getRootPane(),
                "Construction Log");
    }

    /**
     * Dividing by 1.3 is the zoom-in step, e.g. 0.0013 becomes 0.001; the zoom-out button
     * multiplies by the same factor, so one press of each returns to the start.
     */
    private void jZoomInButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Tips.performedAction(Tips.Tip.ADJUST_ZOOM);
        jDisplay.getDisplayPosition().setZoom(
                jDisplay.getDisplayPosition().getZoom() / 1.3);
    }

    private void jZoomOutButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Tips.performedAction(Tips.Tip.ADJUST_ZOOM);
        jDisplay.getDisplayPosition().setZoom(
                jDisplay.getDisplayPosition().getZoom() * 1.3);
    }

    /**
     * Only for editable worlds with a control layer: clears the world, sets it current again in
     * Directory and hands it to the timeline once more.
     */
    private void jReloadMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        org.cymetix.api.world.World w = Directory.getCurrentWorld();
        if (w.isEditable()
                && getApplicationFrame().getWorldControlLayer() != null) {
            w.clear();
            Directory.setCurrentWorld(w);
            jWorldTimelineManager.setWorld(w);
        }
    }

    private void jCitationListMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldCitations().perform();
    }

    private void jSubTypeListMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldTypes().perform();
    }

    /**
     * Starts a Swing Timer that repeats the compass step every 500 ms while the button is held,
     * stopping any earlier timer first so only one runs. The angle is fixed at press time. The
     * first tick comes after the 500 ms initial delay, so a short click moves only once, through
     * jCompassMouseClicked.
     */
    private void jCompassMousePressed(java.awt.event.MouseEvent evt) {
        if (interlock) {
            return;
        }
        interlock = true;
        if (compassClickRepeatTimer != null) {
            compassClickRepeatTimer.stop();
        }
        Tips.performedAction(Tips.Tip.ADJUST_LOCATION);
        final double angle = Math.atan2(evt.getY() - jCompass.getHeight() / 2,
                evt.getX() - jCompass.getWidth() / 2);
        compassClickRepeatTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Each tick reads the current location and zoom, so held movement keeps stepping
                // from wherever the map has got to.
                if (interlock) {
                    return;
                }
                interlock = true;
                double lat = jDisplay.getDisplayPosition().getLatitude()
                        - Math.sin(angle)
                        * jDisplay.getDisplayPosition().getZoom() * 100.0;
                double lon = jDisplay.getDisplayPosition().getLongitude()
                        + Math.cos(angle)
                        * jDisplay.getDisplayPosition().getZoom() * 100.0;
                interlock = false;
                jDisplay.getDisplayPosition().setLocation(lat, lon);
            }
        });
        compassClickRepeatTimer.start();
        interlock = false;
    }

    /**
     * Releasing the mouse stops the repeating steps; the stopped timer stays in the field and the
     * next press replaces it.
     */
    private void jCompassMouseReleased(java.awt.event.MouseEvent evt) {
        if (compassClickRepeatTimer != null) {
            compassClickRepeatTimer.stop();
        }
    }

    /**
     * Checked: creates the grid overlay the first time and reuses it afterwards, points it at the
     * display position, registers it as a world control and activates it. Unchecked: deactivates
     * the overlay and removes it from the control layer while keeping the instance for the next
     * time.
     */
    private void jShowGridOverlayMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        if (jShowGridOverlayMenuItem.isSelected()) {
            if (gridOverlay == null) {
                gridOverlay = new GridOverlayLayer();
            }
            gridOverlay.setDisplayPosition(getApplicationFrame().getDisplay()
                    .getDisplayPosition());
            // Unchecks the menu item when the overlay is closed from within
            gridOverlay.addCloseListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // The listener unregisters itself on its first call, then unchecks the item so
                    // the menu agrees with the overlay that was closed from inside.
                    gridOverlay.removeCloseListener(this);
                    jShowGridOverlayMenuItem.setSelected(false);
                }
            });
            getApplicationFrame().getWorldControlLayer().addWorldControl(
                    gridOverlay);
            gridOverlay.setActive(true);
        } else {
            if (gridOverlay != null) {
                gridOverlay.setActive(false);
                getApplicationFrame().getWorldControlLayer()
                        .removeWorldControl(gridOverlay);
            }
        }
    }

    private void jShareLocationToClipboardMenuItemActionPerformed(
            java.awt.event.ActionEvent evt) {
        try {
            ShareLocation
                    .copyAsURLToClipboard(getApplicationFrame().getDisplay()
                            .getDisplayPosition());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Copy Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jSubTypeListMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
        DialogFrame.showWide(new TypeBrowser(), getApplicationFrame().getRootPane(),
                "Types and Subtypes");
    }

    private void jCitationListMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
        DialogFrame.showWide(new CitationBrowser(), getApplicationFrame().getRootPane(),
                "Citations");
    }

    private void jSuggestLocationAsHighlightMenuItemActionPerformed(
            java.awt.event.ActionEvent evt) {
        try {
            ShareLocation.suggestAsHighlight(getApplicationFrame().getDisplay()
                    .getDisplayPosition());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Suggestion Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jShareImageToClipboardMenuItemActionPerformed(
            java.awt.event.ActionEvent evt) {
        try {
            ShareLocation
                    .copyAsImageToClipboard(getApplicationFrame().getDisplay()
                            .getDisplayPosition());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Copy Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jSuggestLocationAsEditMenuItemActionPerformed(
            java.awt.event.ActionEvent evt) {
        try {
            ShareLocation.suggestAsEdit(getApplicationFrame().getDisplay()
                    .getDisplayPosition());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Suggestion Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * When a blocking editor is open, the user is asked how to handle it; only a cancel answer
     * stops the creation, any other answer goes on to the create action.
     */
    private void jCreateObjectMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        if (getApplicationFrame().getDisplay().getWorldControlLayer()
                .isThereAnEditingBlockingControl()
                && getApplicationFrame().getDisplay().getWorldControlLayer()
                .checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION) {
            return;
        }
        new CreateObjectAction().perform();
    }

    private void jGotoProjectsMenuActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            WebSite.openProjects();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Application Close.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // All quit logic, including the unsaved-edit prompts, lives in handleQuitRequest so other
        // callers can reuse it.
        handleQuitRequest();
    }

    private void jExportImageToFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // The suggested name takes the display date's string form with each '/' turned into
            // '-', since a slash would split the name into folders; the extension is always .jpg.
            String filename_hint = "CymeTix"
                    + getDisplay().getDisplayPosition().getCalendarDate()
                    .toString().replace('/', '-') + ".jpg";
            // The image is rendered here on the Swing side before the hop to JavaFX, so it
            // captures the map as it was when the item was chosen.
            final BufferedImage image = getApplicationFrame().getDisplay()
                    .renderIntoImage();
            // The JavaFX file chooser has to run on the JavaFX thread, hence runLater; passing
            // null as owner gives a dialog with no owner window.
            Platform.runLater(() -> {
                javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
                chooser.setTitle("Export Screenshot");
                chooser.setInitialFileName(filename_hint);
                chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                    "JPG Images", "*.jpg", "*.jpeg"
                ));
                File selectedFile = chooser.showSaveDialog(null);
                if (selectedFile == null) {
                    return;
                }
                // A name without .jpg or .jpeg gets .jpg appended, e.g. map becomes map.jpg;
                // map.JPEG is kept as it is because the check is done on the lower-cased name.
                if (!selectedFile.getName().toLowerCase().endsWith(".jpg")
                        && !selectedFile.getName().toLowerCase().endsWith(".jpeg")) {
                    selectedFile = new File(
                        selectedFile.getParentFile(),
                        selectedFile.getName() + ".jpg"
                    );
                }
                final File screenshotFile = selectedFile;
                // Encoding and writing run on a virtual thread so neither the JavaFX nor the Swing
                // thread waits; both the success and error dialogs are posted back to the Swing
                // thread.
                Thread.ofVirtual().start(() -> {
                    try {
                        // ImageIO.write returns false when no writer exists for the format; that
                        // is turned into an exception so it reaches the error dialog.
                        if (!javax.imageio.ImageIO.write(image, "jpg", screenshotFile)) {
                            throw new java.io.IOException("No JPEG image writer is available.");
                        }
                        SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(
                                this, "Export complete.", 
                                "Export Complete", 
                                JOptionPane.INFORMATION_MESSAGE
                            )
                        );
                    } catch (Exception e) {
                        SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(this, e.getMessage(),
                                    "File Error", JOptionPane.ERROR_MESSAGE)
                        );
                    }
                });
            });
        } catch (Exception e) {
            // Catches failures before the hop to JavaFX, such as rendering the image or building
            // the file name.
            JOptionPane.showMessageDialog(this, e.getMessage(), "File Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void formKeyReleased(java.awt.event.KeyEvent evt) {
    }

    private void formKeyTyped(java.awt.event.KeyEvent evt) {
    }

    /**
     * The selector's callback casts the event to WorldIdentifiedEvent and makes its world current
     * in Directory.
     */
    private void jOpenWorldFromLocalFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        WorldFileSelector.open(new WorldListener() {
            @Override
            public void worldChanged(WorldEvent e) {
                Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent)e).getWorld());
            }
        });
    }

    private void jCloseWorldMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        World toRemove = Directory.getCurrentWorld();
        // The baseline world cannot be closed, so the item does nothing for it.
        if (toRemove.isBaseline()) {
            return;
        }
        // The baseline becomes current first, so the world being removed is no longer the current
        // one when Directory drops it.
        Directory.setCurrentWorld(Directory.getBaselineWorld());
        Directory.removeWorld(toRemove);
    }

    private void jDeploy2ServerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Called only for its IOException, which is treated as the server being offline; its
            // return value is not read.
            WebSite.isDeploymentAllowed();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "The server is not online.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        log.info("Deploying world model to an RR server.");
        // The completion callback logs the transferred, error and total counts and then confirms
        // with a dialog.
        final ProgressListenerBasicViewer progress = new ProgressListenerBasicViewer(p -> {
            log.info(()->"World model has been deployed to the server: "+p.transferred+" objects with "+p.errors+" errors out of "+p.total2transfer+" objects.");
            JOptionPane.showMessageDialog(null, "World model has been\ndeployed to the server.", "Deployment Success", JOptionPane.INFORMATION_MESSAGE);
        });
        // The export runs on a virtual thread so the menu returns at once; progress is reported
        // through the viewer's listener.
        Thread.ofVirtual().start( () -> JSONExporter.exportObjectsToServer(progress.listener) );
    }

    private void jCheckSpecificSubmissionsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The input dialog starts with the text ID.0. and returns null on cancel, which ends the
        // handler.
        String id = JOptionPane.showInputDialog(this, "The ID code for the submission to check:", "ID.0.");
        if (id == null) { return; }
        // An ID that fails to parse or queue shows an error, but the synchronization below still
        // runs for whatever is already queued.
        try {
            SubmissionManagementUtilities.addSubmissionToUpcomingSync(world, new Submission.ID(id));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "The ID was invalid.", "Submission Error", JOptionPane.ERROR_MESSAGE);
        }
        try {
            SubmissionManagementUtilities.syncSubmissionStatus(world);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Synchronization Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jVisibilityPredictorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        DialogFrame.showWide(new VisibilityPredictor(), getApplicationFrame().getRootPane(), "Visibility Predictor");
    }

    private void jDeploySelection2ServerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            WebSite.isDeploymentAllowed();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "The server is not online.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Besides the server probe, deployment of a selection needs an object selected in the
        // selection manager; the export itself runs on a virtual thread.
        if (jWorldSelectionManager.getSelectedObject() == null) {
            JOptionPane.showMessageDialog(null, "There is no object selected.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        log.info("Deploying selection to an RR server.");
        Thread.ofVirtual().start( () -> JSONExporter.exportObjectToServer(jWorldSelectionManager.getSelectedObject()) );
    }

    /**
     * Opens the same type list as the World menu's types item, where per-type visibility can be
     * set.
     */
    private void jCustomizeTypeVisibilityMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldTypes().perform();
    }

    private void jOpenProjectFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The chooser runs on the JavaFX thread and accepts project and world files; a chosen file
        // is handed back to the Swing thread for openProjectFile, and cancelling does nothing.
        Platform.runLater(() -> {
            javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
            fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Running Reality .rrproject and .rrworld files", "*.rrproject", "*.rrworld"));
            File selectedFile = fc.showOpenDialog(null);
            if (selectedFile != null) {
                SwingUtilities.invokeLater(() -> openProjectFile(selectedFile));
            }
        });
    }

    /**
     * Reads the project file and applies its parts in turn. A project title selects that project,
     * otherwise a bundled world is loaded. Each bundled data source not already present by name is
     * added later on the Swing thread. A tutorial opens its overlay. A read failure and a parse
     * failure get different messages and are logged with the exception.
     */
    private void openProjectFile(File selectedFile) {
        try {
            RRProjectFile file = new RRProjectFile(selectedFile.getAbsolutePath());
            file.projecttitle().ifPresentOrElse(
                projecttitle -> ProjectAssistant.setSelectedProject(projecttitle),
                () -> file.world().ifPresent(w -> w.persistence().ensureIsLoaded())
            );
            file.datasources().forEach(datasource -> SwingUtilities.invokeLater(() -> {
                // Matching is by name through Objects.equals, so two null names count as equal; a
                // source already present is never added a second time.
                Optional<DataSourceHandler> dsh = getApplicationFrame().getDataSourceManager().getDataSources().stream()
                    .filter(dsh1 -> Objects.equals(dsh1.getDataSource().name(), datasource.name()))
                    .findFirst();
                if (!dsh.isPresent()) {
                    getApplicationFrame().addDataSource(datasource);
                }
            }));
            file.tutorial().ifPresent(tutorial -> {
                log.info(()->"Opening tutorial " + tutorial.getTitle());
                getApplicationFrame().openTutorialOverlay(tutorial);
                // Only files that carry a tutorial are recorded, and the recent list listener set
                // up in the constructor then rebuilds the menus.
                projectFileRecentList.add(file.filename());
            });
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "The file can not be read.", "File Error", JOptionPane.ERROR_MESSAGE);
            log.log(Level.WARNING, "The file can not be read.", ex);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "The file is not a valid project or tutorial file.", "File Error", JOptionPane.ERROR_MESSAGE);
            log.log(Level.WARNING, "The file is not a valid project or tutorial file.", ex);
        }
    }



	/*
	 * Start menu action handlers for File menu.
	 */
	
	private void jExportMovieToFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		// The movie exporter is shown as a sidebar pane, so it is refused while an editor already
		// holds the sidebar.
		if(SidebarActions.isEditorAlreadyOpen()) {
			JOptionPane.showMessageDialog(this, "Can not export a movie while an editor is open.", "Movie Export", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		SidebarActions.getSidebar().setSidebarPane(new MovieExporter());
	}
	
	/*
	 * Start menu action handlers for Collection menu.
	 */
	
	private void jAddLayerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddLayerMenuItemActionPerformed
		// The Add a map layer item, the Edit menu's import item and the World menu's data source
		// item all do the same: refuse during an edit, otherwise show the data source selector in
		// the sidebar.
		if(SidebarActions.isEditorAlreadyOpen()) {
			JOptionPane.showMessageDialog(this, "There is already an edit in progress.", "Edit in Progress", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
	}//GEN-LAST:event_jAddLayerMenuItemActionPerformed

	private void jAddOSMLayerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		// Adds the OSM tile layer through addLayer without activating it.
		addLayer(new GeorectifiedTiledLayer(OSMCollection.OSMTileMap), false);
	}//GEN-LAST:event_jAddOSMLayerMenuItemActionPerformed

	private void jImportMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportMenuItemActionPerformed
		if(SidebarActions.isEditorAlreadyOpen()) {
			JOptionPane.showMessageDialog(this, "There is already an edit in progress.", "Edit in Progress", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
	}//GEN-LAST:event_jImportMenuItemActionPerformed

	private void jAddDataSourceMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddDataSourceMenuItemActionPerformed
		if(SidebarActions.isEditorAlreadyOpen()) {
			JOptionPane.showMessageDialog(this, "There is already an edit in progress.", "Edit in Progress", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
	}//GEN-LAST:event_jAddDataSourceMenuItemActionPerformed

	private void jLongitudeLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLongitudeLabelMouseClicked
		CoordinateSelector cs = new CoordinateSelector(getDisplay().getDisplayPosition().getLocation());
		// showOptionDialog returns the index of the chosen option: Go is index 0, equal to
		// OK_OPTION; Cancel gives 1 and closing the dialog gives -1, both leaving the map where it
		// is.
		int result = JOptionPane.showOptionDialog(
				null, cs, "Map Center Coordinate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, 
				new String[]{"Go", "Cancel"}, null);
		if(result == JOptionPane.OK_OPTION) {
			// The move is queued as a display position action to the entered coordinate rather
			// than set directly.
			getDisplay().getDisplayPosition().addAction(new DisplayPositionAction(cs.getCoordinate()));
		}
	}//GEN-LAST:event_jLongitudeLabelMouseClicked

	private void jLatitudeLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLatitudeLabelMouseClicked
		// Same coordinate dialog as the longitude label, so clicking either label opens one editor
		// for the map center.
		CoordinateSelector cs = new CoordinateSelector(getDisplay().getDisplayPosition().getLocation());
		int result = JOptionPane.showOptionDialog(
				null, cs, "Map Center Coordinate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, 
				new String[]{"Go", "Cancel"}, null);
		if(result == JOptionPane.OK_OPTION) {
			getDisplay().getDisplayPosition().addAction(new DisplayPositionAction(cs.getCoordinate()));
		}
	}//GEN-LAST:event_jLatitudeLabelMouseClicked

	private void jExportWorldMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jExportWorldMenuItemActionPerformed
		// Hands the current world from Directory, not the frame's field, to the exporter.
		WorldExporter.export(Directory.getCurrentWorld());
	}//GEN-LAST:event_jExportWorldMenuItemActionPerformed

	private void jCachedSynopsisGeneratorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		// Available only for reconstructable worlds; other worlds get an error dialog.
		if (! Directory.getCurrentWorld().isReconstructable()) {
			JOptionPane.showMessageDialog(null, "This tool is not available\nfor this World.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		log.info("Generating cached Wikipedia synopses.");
		
		ProgressListenerBasicViewer progress = new ProgressListenerBasicViewer((p) -> {
			log.info(() -> "Generating cached Wikipedia synopses: "+p.transferred+" objects with "+p.errors+" errors out of "+p.total2transfer+" objects.");
			JOptionPane.showMessageDialog(null, "Generated cached Wikipedia synopses", "Success", JOptionPane.INFORMATION_MESSAGE);
		});

		// Generation runs on a virtual thread and reports through the progress viewer, whose
		// callback logs the counts and confirms with a dialog.
		Thread.ofVirtual().start(() ->
			WikiCacheGenerator.exportObjectsToServer(progress.listener)
		);
	}

	private void jMemoryCheckMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMemoryCheckMenuItemActionPerformed
		String situation = MemoryManager.situationAtText();
		log.info(() -> situation);
		// The html prefix makes the option pane render the situation text as HTML.
		JOptionPane.showMessageDialog(null, "<html><body>"+situation, "Memory Usage", JOptionPane.INFORMATION_MESSAGE);
		// The dialog is modal, so this check runs after the user closes it.
		MemoryManager.situationCheck();
	}//GEN-LAST:event_jMemoryCheckMenuItemActionPerformed

	private void jPersonCreatorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPersonCreatorMenuItemActionPerformed
		// Both suppliers return null, so the creator receives neither a selected object nor a
		// time.
		new AnalysisAction(new PersonCreator(
				() -> null, // placeholder function to get the selected object or null if none is selected
				() -> null  // placeholder function to get the current time or null if none is used
			)
		).actionPerformed(evt);
	}//GEN-LAST:event_jPersonCreatorMenuItemActionPerformed

	private void jDialogCreatorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDialogCreatorMenuItemActionPerformed
		// Capture the selected object and date at construction time.
		RRObject selectedObject = jSidebar == null ? null : jSidebar.getObject();
		// With no display yet, CalendarDate.NOW stands in for the display date, and with no
		// sidebar the context object is null.
		CalendarDate selectedDate = jDisplay == null ? CalendarDate.NOW : jDisplay.getDisplayPosition().getCalendarDate();
		new AnalysisAction(new ChatDialogCreator(
				() -> null, // placeholder function to get the participants in the discussion
				() -> null, // placeholder function to get the current time or null if none is used
				selectedObject, // object that is logically the context of the conversation
				selectedDate    // time that is logically the context of the conversation
			)
		).actionPerformed(evt);
	}//GEN-LAST:event_jDialogCreatorMenuItemActionPerformed

	private void jTile3DCreatorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTile3DCreatorMenuItemActionPerformed
		// Both suppliers return null, so the 3D tile creator gets neither a focus nor source image
		// details.
		new AnalysisAction(new Tile3DCreator(
				() -> null, // placeholder function to get the focus of the 3D model (center and span)
				() -> null  // placeholder function to get the source image details of the current selection
			)
		).actionPerformed(evt);
	}//GEN-LAST:event_jTile3DCreatorMenuItemActionPerformed

	private void jPasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPasteMenuItemActionPerformed
		// Cut, copy and paste all go through performTransferAction, which picks the component the
		// action works on.
		performTransferAction(TransferHandler.getPasteAction(), evt);
	}//GEN-LAST:event_jPasteMenuItemActionPerformed

	private void jShowLogsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		LogViewer.show();
	}//GEN-LAST:event_jShowLogsMenuItemActionPerformed

	private void jGotoTroubleshootingMenuActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jGotoTroubleshootingMenuActionPerformed
		try {
			WebSite.openTroubleshooting();
		}
		catch(IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jGotoTroubleshootingMenuActionPerformed

	private void jShowTipsMenuActionPerformed(java.awt.event.ActionEvent evt) {
		// Adds a tips overlay only when none is already on the control layer, so repeated clicks
		// do not stack overlays.
		if(jDisplay.getWorldControlLayer().hasWorldControl(TipsOverlay.class)) {
			return;
		}
		
		jDisplay.getWorldControlLayer().addWorldControl(new TipsOverlay());
	}//GEN-LAST:event_jShowTipsMenuActionPerformed

	private void jPreferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPreferencesMenuItemActionPerformed
		// The preferences panel is shown inside a modal message dialog with no parent window.
		JOptionPane.showMessageDialog(null, new PreferencesPanel(), "Preferences", JOptionPane.PLAIN_MESSAGE);
	}//GEN-LAST:event_jPreferencesMenuItemActionPerformed

	private void jSaveBinaryMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSaveBinaryMenuItemActionPerformed
		try {
			// Writes the current world's model binary; an IOException is only printed through
			// Exceptions.printStackTrace.
			Directory.getCurrentWorld().persistence().modelBinaryFile().write();
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}
	}//GEN-LAST:event_jSaveBinaryMenuItemActionPerformed

	private void jDeployOnScreen2ServerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDeployOnScreen2ServerMenuItemActionPerformed
		try {
			WebSite.isDeploymentAllowed();
		}
		catch(IOException ioe) {
			JOptionPane.showMessageDialog(null, "The server is not online.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		log.info("Deploying on-screen objects to an RR server.");
		
		ProgressListenerBasicViewer progress = new ProgressListenerBasicViewer((p) -> {
			log.info(() -> "World model has been deployed to the server: "+p.transferred+" objects with "+p.errors+" errors out of "+p.total2transfer+" objects.");
			JOptionPane.showMessageDialog(null, "World model has been\ndeployed to the server.", "Deployment Success", JOptionPane.INFORMATION_MESSAGE);
		});

		// Same flow as the whole-world deployment, but the display is passed to the exporter along
		// with the progress listener.
		Thread.ofVirtual().start(() ->
			JSONExporter.exportObjectsToServer(progress.listener, jDisplay)
		);
	}//GEN-LAST:event_jDeployOnScreen2ServerMenuItemActionPerformed

	private void jEmbeddingVectorTestMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jEmbeddingVectorTestMenuItemActionPerformed
		// Shows the embedding test in a wide dialog attached to the frame's root pane.
		DialogFrame.showWide(new EmbeddingTest(), getApplicationFrame().getRootPane(), "Embedding Vector Test");
	}//GEN-LAST:event_jEmbeddingVectorTestMenuItemActionPerformed

	private void jShowProjectsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			WebSite.openProjects();
		}
		catch(IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jShowProjectsMenuItemActionPerformed

	private void jReviewSpecificSubmissionMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			// Any failure is shown with the message text in an error dialog.
			SubmissionManagementUtilities.synchronizeSubmissionForReview();
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jReviewSpecificSubmissionMenuItemActionPerformed

	private void jOpenFolderMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jOpenFolderMenuItemActionPerformed
		try {
	        // The check comes first so an unsupported platform ends in the error dialog with a
	        // clear message rather than a later failure.
	        if (!Desktop.isDesktopSupported()) {
	            throw new UnsupportedOperationException("Desktop not supported");
	        }

	        // Determine the selected world and corresponding folder
	        World world = Directory.getCurrentWorld();
	        File worldFolder;
	        // The baseline's folder is the worlds path plus the world's name, validated before
	        // opening; any other world uses the folder given by its persistence source.
	        if(world.isBaseline()) {
				File anchorFile = new File(IOUtilities.getWorldsPath().toFile(), world.name());
				WorldManagementUtilities.validateWorldDirectoryStructure(anchorFile);

				worldFolder = anchorFile;
	        }
	        else {
				worldFolder = world.persistence().source().toFile();
	        }

	        Desktop desktop = Desktop.getDesktop();
	        desktop.open(worldFolder);
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Folder Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jOpenFolderMenuItemActionPerformed

	private void jDisplayModeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDisplayModeButtonActionPerformed
		// Toggles between MAP2D and MAP3D; any mode other than MAP2D switches to MAP2D.
		WorldDisplayPane.Mode newMode = jDisplay.getMode() == WorldDisplayPane.Mode.MAP2D ? WorldDisplayPane.Mode.MAP3D : WorldDisplayPane.Mode.MAP2D;
		jDisplay.setMode(newMode);
		// Relabels the button with the mode it will switch to next, so after moving to 3D it reads
		// 2D.
		jDisplayModeButton.setText(newMode == WorldDisplayPane.Mode.MAP2D ? "3D" : "2D");
	}//GEN-LAST:event_jDisplayModeButtonActionPerformed

	private void jCutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		performTransferAction(TransferHandler.getCutAction(), evt);
	}

	private void jCopyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCopyMenuItemActionPerformed
		performTransferAction(TransferHandler.getCopyAction(), evt);
	}//GEN-LAST:event_jCopyMenuItemActionPerformed

	/**
	 * Applies startup arguments once the frame exists; the first getApplicationFrame call builds
	 * the frame on the event thread if needed. Each UI change is queued with invokeLater, except
	 * opening highlights, which runs on the calling thread.
	 */
	static public void initialize(CommandLineParameters args) {
		// Give the frame time to kick off all of its threads.
		if( getApplicationFrame().getDisplay() == null || getApplicationFrame().getDisplay().getDisplayPosition() == null) {
			// Waits up to three times, 100, 200 and 200 ms, so at most 500 ms in all, for the
			// display and its position; after that it goes on whether or not they are ready.
			try {Thread.sleep(100);} catch(InterruptedException e1) {}
		}
		if( getApplicationFrame().getDisplay() == null || getApplicationFrame().getDisplay().getDisplayPosition() == null) {
			try {Thread.sleep(200);} catch(InterruptedException e1) {}
		}
		if( getApplicationFrame().getDisplay() == null || getApplicationFrame().getDisplay().getDisplayPosition() == null) {
			try {Thread.sleep(200);} catch(InterruptedException e1) {}
		}
		
		// A position from the command line wins; otherwise the most recent world's position is
		// used when WorldManagementUtilities supplies one. Either way repainting is enabled right
		// after the move is queued.
		args.position().ifPresentOrElse(
				// Use the position provided
				(dpa) -> SwingUtilities.invokeLater(() -> { getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa, false); getApplicationFrame().getDisplay().allowRepaint(true); }), 
				() -> 
					// Use the position of the most recent world
					WorldManagementUtilities.mostRecentDisplayPositionIfPreferred().ifPresent(
						(dpa) -> SwingUtilities.invokeLater(() -> { getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa, false); getApplicationFrame().getDisplay().allowRepaint(true); })
				)
			);
		
		// A project ID is looked up through WebSite and, when found, selected on the event thread.
		args.projectid().ifPresent((id) -> 
			WebSite.getProject(id).ifPresent((p) -> {
				SwingUtilities.invokeLater(() -> ProjectAssistant.setSelectedProject(p));
			})
		);
		
		// Add the dropped layer
		args.image().ifPresent((image) ->
			SwingUtilities.invokeLater(() -> {
				// A dropped image becomes a data source layer that is not activated, and the map
				// moves to the image's own position before repainting is enabled.
				getApplicationFrame().addLayer(image, false);
				getApplicationFrame().getDisplay().getDisplayPosition().addAction(image.toDPA(), false); 
				getApplicationFrame().getDisplay().allowRepaint(true);
			})
		);
		
		// Add dropped data source
		args.datasources().forEach((datasource) ->
			SwingUtilities.invokeLater(() ->
				getApplicationFrame().addDataSource(datasource)
			)
		);
		
		// Runs the highlights action directly on the calling thread, unlike the steps queued on
		// the event thread.
		if(args.openHighlights()) {
			new ShowHighlights().perform();
		}
		
		// open the tutorials overlay
		args.tutorial().ifPresent((tutorial) -> 
			SwingUtilities.invokeLater(() -> getApplicationFrame().openTutorialOverlay(tutorial))
		);
		
		// Fallback: 500 ms later repainting is enabled even when no argument supplied a position,
		// so the map gets drawn in every case; setRepeats(false) makes it fire once.
		Timer t = new Timer(500, (e) -> SwingUtilities.invokeLater(() -> getApplicationFrame().getDisplay().allowRepaint(true)));
		t.setRepeats(false);
		t.start();
	}
	
	/**
	 * Retrieve the singular ApplicationFrame in this process.  If one
	 * doesn't currently exist, one will be created.
	 * @return the application frame
	 */
	static public ApplicationFrame getApplicationFrame() {
		// Creation always happens on the event thread: directly when already there, otherwise
		// through invokeAndWait, which blocks the caller until the frame is built. Any exception
		// is printed, and whatever theOneFrame holds is returned.
		if(theOneFrame == null) {
			System.out.println("ApplicationFrame.getApplicationFrame()  Thread "+Thread.currentThread().getName());
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					new ApplicationFrame();
				}
				else {
					SwingUtilities.invokeAndWait(() -> {
						// Checked again on the event thread because another queued task may have
						// built the frame while this caller waited.
						if(theOneFrame != null) {
							// check again that a frame didn't get created while we were waiting for the dispatch thread
							return;
						}
						new ApplicationFrame();
					});
				}
			} 
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return theOneFrame;
	}
	
	public void handleQuitRequest() {
		try {
			// Saves the display position as a URL query under displayPosition in the
			// WorldTimelineManager preferences node; any failure is ignored so quitting never
			// stops there.
			Preferences prefs = IOUtilities.getPreferences(WorldTimelineManager.class);
			prefs.put("displayPosition", getDisplay().getDisplayPosition().toURLQuery());
		}
		catch(Exception e) {}
		
		// Open blocking editors and one-click in-map editors both count as unsaved factoid edits.
		if( getDisplay().getWorldControlLayer().isThereAnEditingBlockingControl() || getDisplay().getWorldControlLayer().isThereAOneClickInMapEditor()) {
			// Choose Quit or Cancel.
			
			int result = JOptionPane.showOptionDialog(
					null, "There are unsaved factoid edits.", "Unsaved Changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, 
					new String[]{"Quit Anyway", "Return to Editing"}, "Return to Editing");
			// Quit Anyway is option 0 and Return to Editing is option 1, equal to NO_OPTION;
			// closing the dialog gives CLOSED_OPTION. Only option 0 lets the quit go on.
			if(result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
				return;
			}
		}

		// if there is dirty data in the DataSourceManager then ask for confirmation
		if(dataSourceManager.hasUnsavedChanges()) {
			// Asked separately from the factoid prompt, so both may appear in turn and either can
			// stop the quit.
			int result = JOptionPane.showOptionDialog(
					null, "One or more data sources\nhave unsaved data edits.", "Unsaved Changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, 
					new String[]{"Quit Anyway", "Return to Editing"}, "Return to Editing");
			if(result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
				return;
			}
		}
		
		// Ends the whole process; nothing after the prompts saves state beyond the display
		// position written above.
		System.exit(0);
	}

	public void openGridGuideOverlay() {
		// TODO refactor to one code location for the overlay opening
		if(!jShowGridOverlayMenuItem.isSelected()) {
			// doClick runs the menu handler, so the check mark and the overlay change together;
			// when the item is already checked nothing happens.
			jShowGridOverlayMenuItem.doClick();
		}
	}
	/**
	 * Collects every project overlay opened by openProjectsOverlay; entries are only added.
	 */
	private ArrayList<ProjectOverlayLayer> projectOverlayList = new ArrayList<>();
	public World getWorld() {
		return world;
	}
	/**
	 * Sets the current World. When the World changes, the title and menus
	 * are updated, the data source manager is cleared and the toolbar
	 * tools are reset.
	 * @param w the new World
	 */
	public final void setWorld(World w) {
		// Compared by identity: passing the current instance again returns at once, so the data
		// sources are not cleared and the tools are not reset.
		if(this.world == w) {
			return;
		}
		// Directory fires its list events on the current world, so the listener follows it.
		if(worldListener != null && this.world != null) this.world.removeWorldListener(worldListener);
		// Both null checks matter during construction: the first call comes before worldListener
		// exists, while this.world is still null.
		if(worldListener != null && w != null) w.addWorldListener(worldListener);
		this.world = w;

		if(world != null) {
			// The title carries the world's name; setVersion rebuilds it the same way.
			setTitle("CymeTix  - "+world.name());
			
			// Refreshes every world-dependent menu item and, once it exists, the toolbar's
			// visibility.
			configureMenus();
			
			// Clear the old source selector which will be for the wrong world
			if(dataSourceManager != null) {
				dataSourceManager.clear();
			}
			
			// reset the toolbar tools
			if(jToolbar != null) {
				jToolbar.resetTools();
			}
		}
	}
	public WorldDisplayPane getDisplay() {
		return jDisplay;
	}
	
	public final WorldTimelineManager getWorldTimelineManager() {
		return jWorldTimelineManager;
	}
	
	public SelectionManager getWorldSelectionManager() {
		return jWorldSelectionManager;
	}
	
	/**
	 * Kept as a shortcut to the display's control layer; newer code goes through getDisplay.
	 */
	@Deprecated
	public final WorldControlLayer getWorldControlLayer() {
		return jDisplay.getWorldControlLayer();
	}
	
	@Deprecated
	public WorldObject2DLayer getWorldObjectLayer() {
		return jDisplay.getWorldObjectLayer();
	}
	public InMapToolbar getToolbar() {
		return jToolbar;
	}

	// Updates the position labels, zoom slider, date and display mode button when the display position changes.
	private ChangeListener jDPListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Returns while another handler is pushing values, and sets the flag itself so the
			// slider and timeline updates below do not run their own listeners back into the
			// display.
			if(interlock) {
				return;
			}
			interlock = true;
			
			Tips.performedAction(Tips.Tip.ADJUST_LOCATION);
			
			// Latitude and longitude are held in radians and shown in degrees to one decimal, e.g.
			// 0.7854 rad gives 45.0lat.
			jLatitudeLabel.setText(""+(Math.round((jDisplay.getDisplayPosition().getLatitude() * 180./Math.PI)*10.)/10.)+"lat");
			jLongitudeLabel.setText(""+(Math.round((jDisplay.getDisplayPosition().getLongitude() * 180./Math.PI)*10.)/10.)+"lon");
			
			// A zoom larger than 2π/1800 gives a negative base in toSlider, Math.pow returns NaN
			// and the int cast turns it into 0, so the slider rests at its bottom.
			jZoomSlider.setValue(zoom.toSlider(jDisplay.getDisplayPosition().getZoom()));

			// The display date is converted to an editable date for the timeline; the timeline's
			// own listener sees the interlock and does not write it back.
			jWorldTimelineManager.setCurrentDate( jDisplay.getDisplayPosition().getCalendarDate().toEditableDate() );

			// The 3D button is enabled only while the zoom value is under this fixed threshold;
			// larger zoom values disable it.
			jDisplayModeButton.setEnabled(jDisplay.getDisplayPosition().getZoom() < 6.283185307179587e-06);

			// Cleared before the repaint so later user changes to the slider, compass or timeline
			// are handled again.
			interlock = false;

			repaint();
		}
	};

	@Override
	public void validate() {
		// The timeline panel is validated before the frame so its size is current when
		// reLayoutLayers fits the layers after the superclass pass.
		jTimelinePanel.validate();
		super.validate();
		this.reLayoutLayers();
	}

	
	/**
	 * Fits the widget panel and display pane to jLayeredPane, then the sidebars and data source
	 * controls to the space left. The null checks let it run before the constructor has created
	 * the display or the data source manager.
	 */
	private void reLayoutLayers() {
		Dimension size = jLayeredPane.getSize();
		if(jWidgetLayerPanel != null) {
			jWidgetLayerPanel.setSize(size);
		}
		if(jDisplayLayeredPane != null) {
			// The display pane is one pixel wider than the layered pane and loses its top offset
			// from the height: a 1200x900 pane with the display at y=64 gives 1201x836.
			jDisplayLayeredPane.setSize(size.width + 1, size.height-jDisplayLayeredPane.getY());
		}
		
		if(jDisplay != null) {
			jDisplay.reLayout();
		}
		
		if(jDisplay != null && jDisplay.getWorldControlLayer() != null) {
			// Height kept free below the sidebars: none for FULL, 37 (112 - 75) for FULLMINUSONE,
			// otherwise the manager's height less 25; it is always 0 while the manager is null.
			int adjustSidebarHeightForLayerControls = RenderPolicy.SidebarHeight.policy() == RenderPolicy.SidebarHeightOptions.FULL ? 0 :
				RenderPolicy.SidebarHeight.policy() == RenderPolicy.SidebarHeightOptions.FULLMINUSONE ? (dataSourceManager == null ? 0 : 112-75) :
				(dataSourceManager == null ? 0 : dataSourceManager.getHeight()-25);
			
			// Notify all registered Sidebars that they may need to change height
			for (WorldControl wc : jDisplay.getWorldControlLayer().getWorldControls(Sidebar.class)) {
				((Sidebar)wc).setMaximumSize(new Dimension(
					(int)((Sidebar)wc).getMaximumSize().getWidth(), 
					size.height-110-adjustSidebarHeightForLayerControls));
				
				// Maximum height is the pane height less 110 less that reserve, e.g. 900 - 110 -
				// 37 = 753. Sidebars already taller than 200 are resized at once to width 300 and
				// that height; shorter ones keep their size and only get the new maximum.
				if(((Sidebar)wc).getHeight() > 200) {
					((Sidebar)wc).setSize(new Dimension(300, size.height-110-adjustSidebarHeightForLayerControls));
					((Sidebar)wc).revalidate();
				}
			}
		}
		
		// Each data source handler control is given the same size as the display pane, so its
		// content lines up with the map.
		if(dataSourceManager != null) {
			// Places the manager 20 pixels from the left with its bottom 10 pixels above the
			// control layer's bottom. The manager is created after jDisplay, so jDisplay is set
			// whenever this branch runs.
			dataSourceManager.setLocation(20, jDisplay.getWorldControlLayer().getHeight() - dataSourceManager.getHeight() - 10);

			// Notify all registered DataSourceHandlers that they may need to change size
			for (WorldControl wc : jDisplay.getWorldControlLayer().getWorldControls(DataSourceHandler.class)) {
				((DataSourceHandler)wc).setSize(size.width + 1, size.height - jDisplayLayeredPane.getY());
			}
		}
	}


    
    /** Adds an overlay for each project of the current world that is not tagged #code. */
    public void openProjectsOverlay() {
        List<Project> projects = WebSite.getProjects(Directory.getCurrentWorld());
        for(Project p : projects) {
            // Projects tagged #code get no overlay; every other project of the current world gets
            // one.
            if(!p.hasTag("#code")) {
                ProjectOverlayLayer po = new ProjectOverlayLayer();
                // Each overlay follows the shared display position, is kept in projectOverlayList
                // and is registered as a world control.
                po.setDisplayPosition(getApplicationFrame().getDisplay().getDisplayPosition());
                po.setProject(p);
                projectOverlayList.add(po);                       
                getApplicationFrame().getWorldControlLayer().addWorldControl(po); 
            }
        }  
    }  
 
    @Deprecated
    public void addLayer(Layer layer, boolean autoActivateLayer) {
        if(layer==null) {
            System.out.println("NULL IMAGE LAYER!!!!!!!!!");
        }
        // Only the layer's source is registered; the data source manager builds its own handler
        // for it.
        DataSourceHandler dataSourceHandler = dataSourceManager.addDataSource(layer.source());  
        // The handler is activated only when asked to and when it actually has a layer.
        if(autoActivateLayer&&dataSourceHandler.getLayer()!=null) {
            dataSourceHandler.setActive(true);
        }        
    }
    
    public void addDataSource(DataSource ds) {
        // Adds the source to the manager without checking for one already present under the same
        // name; openProjectFile does that check before calling here.
        dataSourceManager.addDataSource(ds);  
    }
    
    public DataSourceManager getDataSourceManager() {
        return dataSourceManager;
    }
    
    @Deprecated
    public DataSourceHandler getDataSourceHandler(int i) {
        // Index-based access into the manager's list of handlers.
        return dataSourceManager.getDataSource(i);
    }
    
    @Deprecated
    public List<DataSourceHandler> getDataSourceHandlers() {
        return dataSourceManager.getDataSources();
    }
    
    public void openTutorialOverlay(Tutorial tutorial) {
        // The overlay follows the shared display position and is registered as a world control,
        // then activated.
        final TutorialOverlayLayer overlay = new TutorialOverlayLayer(tutorial);
        overlay.setDisplayPosition(getApplicationFrame().getDisplay().getDisplayPosition());
        overlay.addCloseListener(new PropertyChangeListener() {
            @Override  public void propertyChange(PropertyChangeEvent evt) 
            {
                // On close the overlay is deactivated, the listener unregisters itself, and the
                // overlay is removed from the control layer.
                overlay.setActive(false);
                overlay.removeCloseListener(this);
                jDisplay.getWorldControlLayer().removeWorldControl(overlay);
            }
        });
        jDisplay.getWorldControlLayer().addWorldControl(overlay);  
        overlay.setActive(true);
    }     
    
    /**
     * Number of 3D panels added so far; it only grows, so each new panel is offset further down
     * and to the right.
     */
    int threeDpanelcount = 0;
    public void add3DPanel(Component c) {
          jLayeredPane.add(c);
          // Panel n goes at (50 + 350n, 100 + 150n) with size 300x300: n=0 at (50, 100), n=1 at
          // (400, 250).
          c.setLocation(50+threeDpanelcount*350,100+threeDpanelcount*150);
          c.setSize(300,300);
          threeDpanelcount++;
    }    
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
        // Rebuilds the title from the current world's name, the same form setWorld uses.
        setTitle("CymeTix  - "+world.name());
    }
     
    /** Converts between zoom slider positions and display zoom values. */
    private class Zoom {
        private final int mapMaxPix = 250000;
        /**
         * Map width at slider position 0; fromSlider adds a term to it that grows with the slider
         * position.
         */
        private final int mapMinPix = 1800;
        /**
         * Width grows as position to the power factor times scale above the minimum width.
         */
        double scale = 62.05;
        double factor = 2.5;
        /**
         * Reads the slider's current value and returns 2π divided by the width. Position 50:
         * 50^2.5 ≈ 17678, times 62.05 ≈ 1,096,900, plus 1800 ≈ 1,098,700, giving a zoom of about
         * 5.72e-6.
         */
        public double fromSlider(int slider) {
            double newWidth = mapMinPix+Math.pow(jZoomSlider.getValue(), factor)*scale;
            return Math.PI * 2 / ( newWidth);
        }
        /**
         * Inverse of fromSlider: the width is 2π / zoom, then ((width - 1800) / 62.05)^(1 / 2.5)
         * is cast to an int, truncating toward zero; a zoom of 5.72e-6 gives back about 50.
         */
        public int toSlider(double zoom) {
            double newWidth = Math.PI * 2 / ( zoom);
            return (int)Math.pow((newWidth-mapMinPix)/scale,1.0/factor);          
        }
        
        /**
         * Called once from the constructor after the display exists, capturing that display
         * position. The keys go into the root pane's WHEN_FOCUSED map, unlike the building
         * shortcuts, which use WHEN_IN_FOCUSED_WINDOW.
         */
        public static void initKeyBindings() {
            final javax.swing.JRootPane c = ApplicationFrame.getApplicationFrame().getRootPane();
            final DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
            // Plus with or without shift, and equals, all map to in, which divides the zoom by
            // 1.3; minus maps to out, which multiplies by 1.3.
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,0),"in");
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,KeyEvent.SHIFT_DOWN_MASK),"in");
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,0),"in");
            c.getActionMap().put("in", new  AbstractAction() {
                @Override  public void actionPerformed(ActionEvent e )  {
                    dp.setZoom(dp.getZoom()/1.3);
                }
            });              
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,0),"out");
            c.getActionMap().put("out", new  AbstractAction() {
                @Override  public void actionPerformed(ActionEvent e )  {
                    dp.setZoom(dp.getZoom()*1.3);
                }
            });        
        } 
    }
    

    /**
     * Performs a transfer action (such as cut, copy or paste) on the focused
     * component or its nearest ancestor with a TransferHandler, falling back to
     * an active in-map editor and then the data source manager.
     *
     * @param action the transfer action to perform
     * @param evt the source event that initiated the action
     */
    private void performTransferAction( Action action, ActionEvent evt ) {
        // The permanent focus owner is preferred because opening a menu can take temporary focus;
        // when it is not a JComponent, the plain focus owner is tried.
        Component focusOwner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (!(focusOwner instanceof JComponent)) {
            focusOwner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        }

        // Search order: the focused component or its nearest ancestor with a TransferHandler, then
        // the first active in-map editor with one, then the data source manager.
        JComponent transferComponent = findTransferComponent(focusOwner);
        if (transferComponent == null) {
            transferComponent = findActiveInMapEditorTransferComponent();
        }
        if (transferComponent == null) {
            transferComponent = dataSourceManager;
        }

        if (transferComponent != null) {
             // A new event with the found component as its source is built because Swing's cut,
             // copy and paste transfer actions work on the event's source; the action's NAME
             // becomes the command string.
             action.actionPerformed(new ActionEvent(transferComponent, evt.getID(), (String)action.getValue(Action.NAME), evt.getWhen(), evt.getModifiers()));
        } else
            action.actionPerformed(evt);
    }

    /** Returns the component or nearest ancestor that has a TransferHandler, or null. */
    private JComponent findTransferComponent(Component component) {
        // Walks up through getParent from the given component and stops at the first JComponent
        // with a TransferHandler; null input, or no match up to the top, gives null.
        for (Component transferCandidate = component; transferCandidate != null; transferCandidate = transferCandidate.getParent()) {
            if (transferCandidate instanceof JComponent) {
                JComponent candidate = (JComponent) transferCandidate;
                if (candidate.getTransferHandler() != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private JComponent findActiveInMapEditorTransferComponent() {
        if (jDisplay == null || jDisplay.getWorldControlLayer() == null) {
            return null;
        }
        for (WorldControl control : jDisplay.getWorldControlLayer().getWorldControls(InMapEditor.class)) {
            // Only an active editor that is also a JComponent with a TransferHandler qualifies,
            // and the first one found wins.
            if (control.isActive() && control instanceof JComponent component && component.getTransferHandler() != null) {
                return component;
            }
        }
        return null;
    }

    /**
     * Enables items from the current world's flags. Close needs a non-baseline world; creating,
     * showing factoids, submitting and syncing need an editable one; reconstruct, binary, logs and
     * whole-world deployment need a reconstructable one; selection and on-screen deployment are
     * also open on development machines; review needs the world named For Review on a development
     * machine. It reads this.world, so setWorld must have set it first.
     */
    private void configureMenus() {
        jCloseWorldMenuItem.setEnabled(!world.isBaseline());
        jCreateObjectMenuItem.setEnabled(world.isEditable());
        jShowMyFactoidsMenuItem.setEnabled(world.isEditable());
        jShareContributionsMenuItem.setEnabled(world.isEditable());
        jSyncSubmissionStatusMenuItem.setEnabled(world.isEditable());
        jReconstructMenuItem.setEnabled(world.isReconstructable());
        jSaveBinaryMenuItem.setEnabled(world.isReconstructable());
        jShowReconstructLogMenuItem.setEnabled(world.isReconstructable());
        jDeploy2ServerMenuItem.setEnabled(world.isReconstructable());
        jDeploySelection2ServerMenuItem.setEnabled(world.isReconstructable()||IOUtilities.isDevelopment());
        jDeployOnScreen2ServerMenuItem.setEnabled(world.isReconstructable()||IOUtilities.isDevelopment());
        jReviewSpecificSubmissionMenuItem.setEnabled(world.name().equals("For Review")&&IOUtilities.isDevelopment());
        // The toolbar is created later in the constructor, so the first call, from setWorld, skips
        // this.
        if(jToolbar!=null) jToolbar.setVisible(world.isEditable());
    }

    /**
     * Rebuilds three menus: recent worlds from Directory, subscribed projects through a
     * ProjectAssistant callback, and recent project files from the persisted list.
     */
    private void configureRecentFileList() {
        jRecentWorldsMenu.removeAll();
        // The separator starts at index 0; the baseline is later inserted above it and other
        // worlds fall around it by index.
        jRecentWorldsMenu.add(new javax.swing.JSeparator());
        for(World w : Directory.getWorlds()) {
            // Labels add (baseline) for the baseline and then either (edits not permanent) for a
            // transient world or (editable) for an editable one, so a transient editable world
            // shows only the first of those two.
            JMenuItem mi = new JMenuItem(w.name()+(w.isBaseline()?" (baseline)":"")+(w.isTransient()?" (edits not permanent)":(w.isEditable()?" (editable)":"")));
            mi.setIcon( jOpenWorldFromLocalFileMenuItem.getIcon() );
            mi.setToolTipText(w.isBaseline()?"This is the baseline world and can not be changed.":(w.isTransient()?"This world does not permanently save edits. It is refreshed each time it is opened.":""));
            mi.addActionListener( (java.awt.event.ActionEvent e1) -> {
                // Choosing an item only makes sure the world is loaded; it does not call
                // Directory.setCurrentWorld here.
                w.persistence().ensureIsLoaded();
            }); 
            // The baseline is inserted at index 0, reconstructable worlds at 1 and For Review at
            // 2, others appended at the end; the final order therefore depends on the order
            // Directory.getWorlds returns them in.
            if(w.isBaseline()) {
                jRecentWorldsMenu.add(mi,0);
            } else if(w.isReconstructable()) {
                jRecentWorldsMenu.add(mi,1);
            } else if(Objects.equals(w.name(), "For Review")) {
                jRecentWorldsMenu.add(mi,2);
            } else {
                jRecentWorldsMenu.add(mi);
            }
        }  
        // ProjectAssistant gets the display position before the projects menu is built.
        ProjectAssistant.setDisplayPosition(getDisplay().getDisplayPosition());
        // The projects menu is filled in a callback queued to the event thread: #expert projects
        // go into an Other Projects submenu, #tutorial projects are inserted at the top, the rest
        // are appended, and Other Projects is appended last even when empty.
        ProjectAssistant.createProjectsMenu(list -> SwingUtilities.invokeLater(() -> {
            jSubscribedProjectsMenu.removeAll();
            JMenu jOtherProjectsMenu = new JMenu("Other Projects");
            jOtherProjectsMenu.setIcon( new javax.swing.ImageIcon(Project.DEFAULTICON ) );
            list.forEach(pmi -> {
                pmi.addActionListener( (java.awt.event.ActionEvent e1) -> {
                    ProjectAssistant.setSelectedProject(pmi.getProject());          
                });
                if(pmi.getProject().hasTag("#expert")) {
                    jOtherProjectsMenu.add(pmi);
                } else if(pmi.getProject().hasTag("#tutorial")) {
                    jSubscribedProjectsMenu.add(pmi,0);                    
                } else {
                    jSubscribedProjectsMenu.add(pmi);                      
                }
            });
            jSubscribedProjectsMenu.add(jOtherProjectsMenu);            
        }));   
        try {
            // The recent project files menu is hidden while the list is empty and rebuilt from
            // scratch otherwise.
            jRecentProjectFilesMenu.setVisible(!projectFileRecentList.isEmpty());
            jRecentProjectFilesMenu.removeAll();           
            projectFileRecentList.stream().forEach((String filename) -> {
                JMenuItem mi = new JMenuItem(new File(filename).getName());
                mi.setIcon( new javax.swing.ImageIcon( Project.DEFAULTICON ) );
                // Reopening loads any bundled world, opens any tutorial and adds the file name to
                // the list again, which fires the listener that rebuilds these menus.
                mi.addActionListener( (java.awt.event.ActionEvent e1) -> {
                  try{
                      RRProjectFile file = new RRProjectFile(filename);
                      file.world().ifPresent(w -> {
                          w.persistence().ensureIsLoaded();
                      });
                      
                      file.tutorial().ifPresent((tutorial) -> {
                          log.info(() -> "Opening tutorial "+tutorial.getTitle());
                          getApplicationFrame().openTutorialOverlay(tutorial);
                          projectFileRecentList.add(file.filename());
                      }); 
                  } catch(IOException ex) {
                      // Read failures and parse failures get separate messages and are both logged
                      // as warnings with the exception.
                      JOptionPane.showMessageDialog(this, "The file can not be read.", "File Error", JOptionPane.ERROR_MESSAGE);
                      log.log(Level.WARNING, "The file can not be read.", ex);                          
                  } catch(Exception ex) {
                      JOptionPane.showMessageDialog(this, "The file is not a valid project or tutorial file.", "File Error", JOptionPane.ERROR_MESSAGE);
                      log.log(Level.WARNING, "The file is not a valid project or tutorial file.", ex);                          
                  }
                }); 
                jRecentProjectFilesMenu.add(mi);                 
            });
        } catch(Exception e) {
            // Any failure while building the project files menu is printed; the menu keeps
            // whatever items were added before it.
            e.printStackTrace();
        } 
    }    
    
}
