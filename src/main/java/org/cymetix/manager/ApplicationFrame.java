package org.cymetix.manager;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.WorldDisplayPane;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.WorldObject2DLayer;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.object.create.CreateMenuAssistant;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.resource.DataSourceManager;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.PleiadesNameImporter;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.UIReference;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.manager.util.tools.TipsOverlay;
import org.cymetix.manager.util.tools.UpdateAvailable;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

/**
 * The application's single main window. The constructor builds the menus, map display, sidebar,
 * toolbar and shortcuts, links render policies to menu items, and shows the frame maximized.
 */
public class ApplicationFrame extends JFrame
{
	/**
	 * Set while a timeline date change is being pushed into the display position, so that a change
	 * echoed back during that update is ignored instead of handled again.
	 */
	private boolean interlock = false;
	private DataSourceManager dataSourceManager = null;
	/**
	 * Holds the paths of recently opened project files. Any change to it rebuilds the recent-files
	 * menus.
	 */
	private final RecentListPersistent<String> projectFileRecentList = new RecentListPersistent<>(IOUtilities.getPreferences(String.class),
			8, String.class);

	private WorldDisplayPane jDisplay = null;

	private Sidebar jSidebar = null;

	private InMapToolbar jToolbar = null;

	private static final Logger log = Logger.getLogger(ApplicationFrame.class.getName());

	private static ApplicationFrame theOneFrame = null;

	private ButtonGroup buttonGroup1;
	private ButtonGroup buttonGroup2;
	private ButtonGroup buttonGroup3;
	private ButtonGroup buttonGroup4;
	private ButtonGroup buttonGroup5;
	private ButtonGroup buttonGroup6;
	private ButtonGroup buttonGroup7;
	private JMenuItem jAddDataSourceMenuItem;
	private JMenuItem jAddLayerMenuItem;
	private JMenuItem jAddOSMLayerMenuItem;
	private JCheckBoxMenuItem jAllowCandidatesCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowSelectionOfCitiesCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowSelectionOfGeographyCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowSelectionOfNationsCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowSelectionOfNeighborhoodsCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowSelectionOfProvincesCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowSelectionOfRoadsCheckBoxMenuItem;
	private JCheckBoxMenuItem jAllowWikiContentCheckBoxMenuItem;
	private JMenuItem jCachedSynopsisGeneratorMenuItem;
	private JMenuItem jCheckSpecificSubmissionsMenuItem;
	private JMenuItem jCitationListMenuItem;
	private JMenuItem jCitationListMenuItem1;
	private JMenuItem jCloseWorldMenuItem;
	private JLabel jCompass;
	private JPanel jCompassPanel;
	private JMenuItem jCopyMenuItem;
	private JMenuItem jCreateObjectMenuItem;
	private JMenuItem jCustomizeTypeVisibilityMenuItem;
	private JMenuItem jCutMenuItem;
	private JMenuItem jDeploy2ServerMenuItem;
	private JMenuItem jDeployOnScreen2ServerMenuItem;
	private JMenuItem jDeploySelection2ServerMenuItem;
	private JMenuItem jDialogCreatorMenuItem;
	private JLayeredPane jDisplayLayeredPane;
	private JMenu jDisplayMenu;
	private JButton jDisplayModeButton;
	private JMenu jEditMenu;
	private JMenuItem jEmbeddingVectorTestMenuItem;
	private JMenu jEngineMenu;
	private JMenuItem jExportImageToFileMenuItem;
	private JMenuItem jExportMovieToFileMenuItem;
	private JMenuItem jExportWorldMenuItem;
	private JCheckBoxMenuItem jFillTerritoriesCheckBoxMenuItem;
	private JMenuItem jGotoAboutMenu;
	private JMenuItem jGotoDocumentationMenu;
	private JMenuItem jGotoHowToEditMenu;
	private JMenuItem jGotoProjectsMenu;
	private JMenuItem jGotoStyleGuideMenu;
	private JMenuItem jGotoTroubleshootingMenu;
	private JMenuItem jHeaderMenuItem;
	private JMenuItem jHeaderMenuItem1;
	private JMenuItem jHeaderMenuItem2;
	private JMenuItem jHeaderMenuItem3;
	private JMenuItem jHeaderMenuItem5;
	private JMenuItem jHeaderMenuItem6;
	private JMenuItem jHeaderMenuItem7;
	private JMenuItem jHeaderMenuItem8;
	private JMenu jHelpMenu;
	private JMenuItem jImportMenuItem;
	private JLabel jLatitudeLabel;
	private JLayeredPane jLayeredPane;
	private JLabel jLongitudeLabel;
	private JMenuItem jMemoryCheckMenuItem;
	private JMenu jMenu5;
	private JMenu jMenu7;
	private JMenuBar jMenuBar1;
	private JPanel jModePanel;
	private JMenuItem jNewWorldMenuItem;
	private JMenuItem jOpenFolderMenuItem;
	private JMenuItem jOpenProjectFileMenuItem;
	private JMenuItem jOpenWorldFromLocalFileMenuItem;
	private JMenuItem jPasteMenuItem;
	private JMenuItem jPersonCreatorMenuItem;
	private JMenuItem jPreferencesMenuItem;
	private JRadioButtonMenuItem jRadioButtonMenuItem1;
	private JRadioButtonMenuItem jRadioButtonMenuItem2;
	private JRadioButtonMenuItem jRadioButtonMenuItem3;
	private JRadioButtonMenuItem jRadioButtonMenuItem4;
	private JMenu jRecentProjectFilesMenu;
	private JMenu jRecentWorldsMenu;
	private JMenuItem jReconstructMenuItem;
	private JMenuItem jReloadMenuItem;
	private JMenu jRenderMenu;
	private JMenuItem jReviewSpecificSubmissionMenuItem;
	private JCheckBoxMenuItem jRoadsAsNaturalCheckBoxMenuItem;
	private JMenuItem jSaveBinaryMenuItem;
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
	private JMenuItem jShareContributionsMenuItem;
	private JMenuItem jShareHeader1MenuItem;
	private JMenuItem jShareHeader1MenuItem1;
	private JMenuItem jShareImageToClipboardMenuItem;
	private JMenuItem jShareLocationToClipboardMenuItem;
	private JMenuItem jShareLocationToWebsiteMenuItem;
	private JMenu jShareMenu;
	private JCheckBoxMenuItem jShowAnimationsCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowArmySoldiersCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowBuildingsCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowGridOverlayMenuItem;
	private JCheckBoxMenuItem jShowLabelsCheckBoxMenuItem;
	private JMenuItem jShowLogsMenuItem;
	private JMenuItem jShowMyFactoidsMenuItem;
	private JCheckBoxMenuItem jShowPeopleCheckBoxMenuItem;
	private JMenuItem jShowProjectsMenuItem;
	private JMenuItem jShowReconstructLogMenuItem;
	private JMenuItem jShowTipsMenu;
	private JCheckBoxMenuItem jShowVirtualBuildingsCheckBoxMenuItem;
	private JCheckBoxMenuItem jShowVirtualStreetsCheckBoxMenuItem;
	private JMenu jSpacer2Menu;
	private JPanel jSpacerPanel;
	private JMenuItem jSubTypeListMenuItem;
	private JMenuItem jSubTypeListMenuItem1;
	private JMenu jSubscribedProjectsMenu;
	private JMenuItem jSuggestLocationAsEditMenuItem;
	private JMenuItem jSuggestLocationAsHighlightMenuItem;
	private JMenuItem jSyncSubmissionStatusMenuItem;
	private JMenuItem jTile3DCreatorMenuItem;
	private JPanel jTimelinePanel;
	private JMenu jToolsMenu;
	private JCheckBoxMenuItem jUseHiDPICheckBoxMenuItem;
	private JMenuItem jVisibilityPredictorMenuItem;
	private JPanel jWidgetLayerPanel;
	private JMenu jWorldMenu;
	private SelectionManager jWorldSelectionManager;
	private WorldTimelineManager jWorldTimelineManager;
	private JButton jZoomInButton;
	private JLabel jZoomLabel;
	private JButton jZoomOutButton;
	private JPanel jZoomPanel;
	private JSlider jZoomSlider;
	private String version;

	public ApplicationFrame()
	{
		// Only one frame may ever be built. The static reference is set before any other setup, so
		// a second construction fails even if the first one threw partway through.
		if (theOneFrame != null)
			throw new IllegalArgumentException("There can only be one ApplicationFrame.");

		theOneFrame = this;

		initComponents();

		{
			ImageIcon talkIcon = new ImageIcon(this.getClass().getResource(
					"/org/cymetix/manager/palette/iconset1/talk.png"));

			// Width 20 with height -1 keeps the icon's aspect ratio. The 4 is Image.SCALE_SMOOTH.
			jDialogCreatorMenuItem.setIcon(new ImageIcon(talkIcon.getImage().getScaledInstance(20, -1, 4)));
		}

		// add pleiades importer to tools menu
		jToolsMenu.add(new AnalysisAction(new PleiadesNameImporter(() -> null, () -> null)));

		// A missing or unreadable icon is ignored, and the frame keeps the platform's default
		// icon.
		try
		{
			setIconImage(new Source("/org/cymetix/manager/util/IconImage.png").toImage());
		}
		catch (Exception e1)
		{
			// couldn't set icon
		}

		jDisplay = new WorldDisplayPane(jDisplayLayeredPane);
		jDisplay.getDisplayPosition().addChangeListener(jDPListener);
		// The display is told not to repaint while the rest of the window is still being put
		// together.
		jDisplay.allowRepaint(false);
		// The listener only reacts to changes, so it is run once by hand to match the starting
		// position.
		jDPListener.stateChanged(new ChangeEvent(jDisplay.getDisplayPosition()));
		// The world is read once here. The timeline and the world listener below are attached to
		// this instance.
		World w = Directory.getCurrentWorld();

		setWorld(w);

		jWorldTimelineManager.getTimelineDateSelector().addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Skips re-entrant calls that arrive while this handler is already setting the
				// calendar date.
				if (interlock) return;

				interlock = true;
				Tips.performedAction(Tips.Tip.ADJUST_TIME_SLIDER);
				jDisplay.getDisplayPosition().setCalendarDate(jWorldTimelineManager.getCurrentDate());
				interlock = false;
			}
		});

		jWorldTimelineManager.setWorld(w);

		// The display's object layer must feed the selection manager before the sidebar subscribes
		// to it below.
		jWorldSelectionManager.connectSelectionSource(jDisplay.getWorldObjectLayer());

		// install building creation shortcuts
		Map.of(CreateMenuAssistant.CREATE_BUILDING_KEY_STROKE, Building.TYPE).forEach((keyStroke, type) ->
		{
			// Each type gets its own action-map key built from its name, so entries for different
			// types never clash.
			final String actionName = "create-" + type.name();

			// The shortcut fires wherever focus is inside this frame, not only when the map has
			// focus.
			this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionName);
			this.getRootPane().getActionMap().put(actionName, new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					WorldControlLayer worldControlLayer = jDisplay.getWorldControlLayer();

					// Nothing is created in a read-only world or while a control blocks editing.
					if (!Directory.getCurrentWorld().isEditable() || worldControlLayer.isThereAnEditingBlockingControl())
						return;

					PointerInfo pointerInfo = MouseInfo.getPointerInfo();

					// MouseInfo returns null when no mouse is available, so no location can be
					// found.
					if (pointerInfo == null) return;

					WorldObject2DLayer worldObjectLayer = jDisplay.getWorldObjectLayer();
					// check if mouse is inside object layer
					Point point = pointerInfo.getLocation();
					// Converts the screen point in place into the object layer's own coordinates.
					SwingUtilities.convertPointFromScreen(point, worldObjectLayer);

					// The shortcut only acts while the pointer is over the visible map layer.
					// Pressing it with the pointer elsewhere does nothing.
					if (!worldObjectLayer.isShowing() || !worldObjectLayer.contains(point)) return;

					DisplayPosition dp = jDisplay.getDisplayPosition();

					// compute map mouse location
					point.translate(-worldObjectLayer.getWidth()/2, -worldObjectLayer.getHeight()/2);

					// The point is now an offset from the layer's center. On an 800x600 layer, a
					// pointer at (500,200) becomes (100,-100) before it is turned into a map
					// coordinate.
					new CreateObjectAction(type).location(MapGraphics.getCoordinateForPoint(dp, point), dp.getCalendarDate()).perform();
				}
			});
		});

		{
			String createBuildingFromPolygonActionName = "create-building-from-polygon";
			// Same guards and pointer handling as the per-type shortcut above, but this one starts
			// polygon-based building creation at the pointer.
			this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(CreateMenuAssistant.CREATE_BUILDING_FROM_POLYGON_KEY_STROKE, createBuildingFromPolygonActionName);
			this.getRootPane().getActionMap().put(createBuildingFromPolygonActionName, new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					WorldControlLayer worldControlLayer = jDisplay.getWorldControlLayer();

					if (!Directory.getCurrentWorld().isEditable() || worldControlLayer.isThereAnEditingBlockingControl())
						return;

					PointerInfo pointerInfo = MouseInfo.getPointerInfo();

					if (pointerInfo == null) return;

					WorldObject2DLayer worldObjectLayer = jDisplay.getWorldObjectLayer();
					// check if mouse is inside object layer
					Point point = pointerInfo.getLocation();
					SwingUtilities.convertPointFromScreen(point, worldObjectLayer);

					if (!worldObjectLayer.isShowing() || !worldObjectLayer.contains(point)) return;

					DisplayPosition dp = jDisplay.getDisplayPosition();

					// compute map mouse location
					point.translate(-worldObjectLayer.getWidth()/2, -worldObjectLayer.getHeight()/2);

					CreateMenuAssistant.createBuildingFromPolygon(MapGraphics.getCoordinateForPoint(dp, point), dp.getCalendarDate());
				}
			});
		}

		jSidebar = new Sidebar();
		// The sidebar both follows selection changes and is drawn as a control on the map.
		jWorldSelectionManager.addSelectionListener(jSidebar);
		jDisplay.getWorldControlLayer().addWorldControl(jSidebar);

		jToolbar = new InMapToolbar(jDisplay.getDisplayPosition(), jDisplay.getWorldControlLayer());
		// Only pane-switch requests from the toolbar are acted on. Every other event is ignored.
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

		dataSourceManager = new DataSourceManager();
		// Any data source change rebuilds the layer layout.
		dataSourceManager.addDataSourceChangeListener(e -> reLayoutLayers());
		jDisplay.setDataSourceManager(dataSourceManager);

		jDisplay.getWorldControlLayer().addWorldControl(dataSourceManager, false);

		configureMenus();

		try
		{
			// An event with no object counts as a change of the whole world, so the display is
			// pointed at whatever world is now current. If registering fails, the trace is printed
			// and startup goes on without this listener.
			w.addWorldListener(e ->
			{
				if (e.getObject() == null)
				{
					setWorld(Directory.getCurrentWorld());
				}

				if (e instanceof WorldEvent.WorldListEvent || e instanceof WorldEvent.WorldIdentifiedEvent)
				{
					configureRecentFileList();
				}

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
		// Paste is enabled only when the clipboard's content can go into the current world.
		Runnable clipboardListener = () -> jPasteMenuItem.setEnabled(clipboard.canPasteInto(getWorld()));
		clipboard.addClipboardListener(clipboardListener);
		// Listening starts only after the listener is added, so no clipboard change is missed.
		clipboard.startListening();
		// Run once by hand so the paste item starts in the right state before any clipboard change
		// arrives.
		clipboardListener.run();

		jCutMenuItem.setIcon(UIReference.ICON_CUT);
		jCopyMenuItem.setIcon(UIReference.ICON_COPY);
		jPasteMenuItem.setIcon(UIReference.ICON_PASTE);

		// An available update takes precedence. Startup tips are shown only when there is no
		// update, the policy allows them, and a tip is actually available.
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
		Zoom.initKeyBindings();

		// Fills the recent-files menus now, then rebuilds them on every list change.
		configureRecentFileList();
		projectFileRecentList.addListener(e ->
		{
			configureRecentFileList();
		});

		RenderPolicy.UseHiDPI.connectPolicyToCheckboxMenuItem(jUseHiDPICheckBoxMenuItem);

		RenderPolicy.ShowLabels.connectPolicyToCheckboxMenuItem(jShowLabelsCheckBoxMenuItem);

		RenderPolicy.ShowAnimations.connectPolicyToCheckboxMenuItem(jShowAnimationsCheckBoxMenuItem);

		RenderPolicy.FillTerritories.connectPolicyToCheckboxMenuItem(jFillTerritoriesCheckBoxMenuItem);

		RenderPolicy.RenderRoadsNaturally.connectPolicyToCheckboxMenuItem(jRoadsAsNaturalCheckBoxMenuItem);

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

		RenderPolicy.DateDetail.connectPolicyToButtonGroup(buttonGroup7);

		RenderPolicy.SidebarHeight.connectPolicyToButtonGroup(buttonGroup6);

		// The layers are laid out after pack() so they get the frame's real component sizes.
		pack();
		reLayoutLayers();
		validate();
		repaint();

		// Maximize is requested only where the toolkit supports it.
		if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH))
			setExtendedState(Frame.MAXIMIZED_BOTH);

		// If the frame is still narrower than the screen, for example because maximizing is
		// unsupported or not yet applied, it is sized to the full screen.
		if (getWidth() < Toolkit.getDefaultToolkit().getScreenSize().width)
			setSize(Toolkit.getDefaultToolkit().getScreenSize());

		// Shown last, so the user never sees a half-built window.
		setVisible(true);
		toFront();
	}

}
