package org.cymetix.manager;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.Exceptions;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.JSONExporter;
import org.cymetix.kernal.io.SubmissionManagementUtilities;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.WorldDisplayPane;
import org.cymetix.manager.display.overlay.GridOverlayLayer;
import org.cymetix.manager.display.overlay.ProjectOverlayLayer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.WorldObject2DLayer;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.DataSourceManager;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.ChatDialogCreator;
import org.cymetix.manager.resource.analysis.PersonCreator;
import org.cymetix.manager.resource.analysis.Tile3DCreator;
import org.cymetix.manager.resource.collection.OSMCollection;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.manager.resource.project.ProjectAssistant;
import org.cymetix.manager.resource.type.wiki.WikiCacheGenerator;
import org.cymetix.manager.sidebar.MovieExporter;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.action.ShowHighlights;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.DialogFrame;
import org.cymetix.manager.util.PreferencesPanel;
import org.cymetix.manager.util.ProgressListenerBasicViewer;
import org.cymetix.manager.util.WorldExporter;
import org.cymetix.manager.util.selector.CoordinateSelector;
import org.cymetix.manager.util.tools.EmbeddingTest;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.manager.util.tools.TipsOverlay;
import org.cymetix.manager.util.view.LogViewer;

public class ApplicationFrame extends JFrame {
	private static final Logger log = Logger.getLogger(ApplicationFrame.class.getName());
	
	private static ApplicationFrame theOneFrame = null;
	
	private JLayeredPane jDisplayLayeredPane;
	private JButton jDisplayModeButton;
	private JLabel jLatitudeLabel;
	// Variables declaration - do not modify                     
	private JLayeredPane jLayeredPane;
	private JLabel jLongitudeLabel;
	private JCheckBoxMenuItem jShowGridOverlayMenuItem;
	private JPanel jTimelinePanel;
	private JPanel jWidgetLayerPanel;
	private SelectionManager jWorldSelectionManager;
	private WorldTimelineManager jWorldTimelineManager;
	private JSlider jZoomSlider;

	/*
	 * Start menu action handlers for File menu.
	 */
	
	private void jExportMovieToFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		// Movie export replaces the sidebar pane, so it is refused while an editor holds it.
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
		if(SidebarActions.isEditorAlreadyOpen()) {
			JOptionPane.showMessageDialog(this, "There is already an edit in progress.", "Edit in Progress", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
	}//GEN-LAST:event_jAddLayerMenuItemActionPerformed

	private void jAddOSMLayerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		// The OpenStreetMap layer is added directly, without the sidebar selector or the
		// open-editor check.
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
		int result = JOptionPane.showOptionDialog(
				null, cs, "Map Center Coordinate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, 
				new String[]{"Go", "Cancel"}, null);
		// The return value is the index into the options, so "Go" (index 0) matches OK_OPTION;
		// Cancel or closing the dialog leaves the position unchanged.
		if(result == JOptionPane.OK_OPTION) {
			getDisplay().getDisplayPosition().addAction(new DisplayPositionAction(cs.getCoordinate()));
		}
	}//GEN-LAST:event_jLongitudeLabelMouseClicked

	private void jLatitudeLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLatitudeLabelMouseClicked
		CoordinateSelector cs = new CoordinateSelector(getDisplay().getDisplayPosition().getLocation());
		int result = JOptionPane.showOptionDialog(
				null, cs, "Map Center Coordinate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, 
				new String[]{"Go", "Cancel"}, null);
		if(result == JOptionPane.OK_OPTION) {
			getDisplay().getDisplayPosition().addAction(new DisplayPositionAction(cs.getCoordinate()));
		}
	}//GEN-LAST:event_jLatitudeLabelMouseClicked

	private void jExportWorldMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jExportWorldMenuItemActionPerformed
		WorldExporter.export(Directory.getCurrentWorld());
	}//GEN-LAST:event_jExportWorldMenuItemActionPerformed

	private void jCachedSynopsisGeneratorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		if (! Directory.getCurrentWorld().isReconstructable()) {
			JOptionPane.showMessageDialog(null, "This tool is not available\nfor this World.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		log.info("Generating cached Wikipedia synopses.");
		
		ProgressListenerBasicViewer progress = new ProgressListenerBasicViewer((p) -> {
			log.info(() -> "Generating cached Wikipedia synopses: "+p.transferred+" objects with "+p.errors+" errors out of "+p.total2transfer+" objects.");
			JOptionPane.showMessageDialog(null, "Generated cached Wikipedia synopses", "Success", JOptionPane.INFORMATION_MESSAGE);
		});

		// The export runs on a virtual thread so the event thread stays responsive while objects
		// are sent.
		Thread.ofVirtual().start(() ->
			WikiCacheGenerator.exportObjectsToServer(progress.listener)
		);
	}

	private void jMemoryCheckMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMemoryCheckMenuItemActionPerformed
		String situation = MemoryManager.situationAtText();
		log.info(() -> situation);
		// The "<html>" prefix makes the dialog render the text as HTML. The text is computed once
		// so the log and dialog show the same snapshot.
		JOptionPane.showMessageDialog(null, "<html><body>"+situation, "Memory Usage", JOptionPane.INFORMATION_MESSAGE);
		MemoryManager.situationCheck();
	}//GEN-LAST:event_jMemoryCheckMenuItemActionPerformed

	private void jPersonCreatorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPersonCreatorMenuItemActionPerformed
		new AnalysisAction(new PersonCreator(
				() -> null, // placeholder function to get the selected object or null if none is selected
				() -> null  // placeholder function to get the current time or null if none is used
			)
		).actionPerformed(evt);
	}//GEN-LAST:event_jPersonCreatorMenuItemActionPerformed

	private void jDialogCreatorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDialogCreatorMenuItemActionPerformed
		// Capture the selected object and date at construction time.
		RRObject selectedObject = jSidebar == null ? null : jSidebar.getObject();
		// Without a display the conversation falls back to the current date.
		CalendarDate selectedDate = jDisplay == null ? CalendarDate.NOW : jDisplay.getDisplayPosition().getCalendarDate();
		ChatDialogCreator dialogCreator = new ChatDialogCreator(
				() -> null, // placeholder function to get the participants in the discussion
				() -> null, // placeholder function to get the current time or null if none is used
				selectedObject, // object that is logically the context of the conversation
				selectedDate    // time that is logically the context of the conversation
			);
		new AnalysisAction(dialogCreator).actionPerformed(evt);
	}//GEN-LAST:event_jDialogCreatorMenuItemActionPerformed

	private void jTile3DCreatorMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTile3DCreatorMenuItemActionPerformed
		new AnalysisAction(new Tile3DCreator(
				() -> null, // placeholder function to get the focus of the 3D model (center and span)
				() -> null  // placeholder function to get the source image details of the current selection
			)
		).actionPerformed(evt);
	}//GEN-LAST:event_jTile3DCreatorMenuItemActionPerformed

	private void jPasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPasteMenuItemActionPerformed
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
		// At most one tips overlay is shown; a second request is ignored.
		if(jDisplay.getWorldControlLayer().hasWorldControl(TipsOverlay.class)) {
			return;
		}
		
		jDisplay.getWorldControlLayer().addWorldControl(new TipsOverlay());
	}//GEN-LAST:event_jShowTipsMenuActionPerformed

	private void jPreferencesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPreferencesMenuItemActionPerformed
		JOptionPane.showMessageDialog(null, new PreferencesPanel(), "Preferences", JOptionPane.PLAIN_MESSAGE);
	}//GEN-LAST:event_jPreferencesMenuItemActionPerformed

	private void jSaveBinaryMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSaveBinaryMenuItemActionPerformed
		try {
			Directory.getCurrentWorld().persistence().modelBinaryFile().write();
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}
	}//GEN-LAST:event_jSaveBinaryMenuItemActionPerformed

	private void jDeployOnScreen2ServerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDeployOnScreen2ServerMenuItemActionPerformed
		try {
			// Only an IOException stops deployment here, and it is reported as the server being
			// offline.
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

		// Only the objects on the current display are exported, which is why jDisplay is passed.
		Thread.ofVirtual().start(() ->
			JSONExporter.exportObjectsToServer(progress.listener, jDisplay)
		);
	}//GEN-LAST:event_jDeployOnScreen2ServerMenuItemActionPerformed

	private void jEmbeddingVectorTestMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jEmbeddingVectorTestMenuItemActionPerformed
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
			SubmissionManagementUtilities.synchronizeSubmissionForReview();
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jReviewSpecificSubmissionMenuItemActionPerformed

	private void jOpenFolderMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jOpenFolderMenuItemActionPerformed
		try {
	        // Thrown so that the single catch below reports it in the same dialog.
	        if (!Desktop.isDesktopSupported()) {
	            throw new UnsupportedOperationException("Desktop not supported");
	        }

	        // Determine the selected world and corresponding folder
	        World world = Directory.getCurrentWorld();
	        File worldFolder;
	        // Baseline worlds are opened from the worlds directory by name, after the structure
	        // check, which can throw into the error dialog; all other worlds open their
	        // persistence source.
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
		// Flips between MAP2D and MAP3D; the button then names the mode a further click would
		// switch to.
		WorldDisplayPane.Mode newMode = jDisplay.getMode() == WorldDisplayPane.Mode.MAP2D ? WorldDisplayPane.Mode.MAP3D : WorldDisplayPane.Mode.MAP2D;
		jDisplay.setMode(newMode);
		jDisplayModeButton.setText(newMode == WorldDisplayPane.Mode.MAP2D ? "3D" : "2D");
	}//GEN-LAST:event_jDisplayModeButtonActionPerformed

	private void jCopyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCopyMenuItemActionPerformed
		performTransferAction(TransferHandler.getCopyAction(), evt);
	}//GEN-LAST:event_jCopyMenuItemActionPerformed

	/**
	 * Waits in up to three steps, 100 + 200 + 200 ms, at most 500 ms in total, for the display and
	 * its position to exist; after that it goes on even if they are still null.
	 */
	static public void initialize(CommandLineParameters args) {
		// Give the frame time to kick off all of its threads.
		if( getApplicationFrame().getDisplay() == null || getApplicationFrame().getDisplay().getDisplayPosition() == null) {
			// An interrupt only cuts this wait short; startup continues.
			try {Thread.sleep(100);} catch(InterruptedException e1) {}
		}
		if( getApplicationFrame().getDisplay() == null || getApplicationFrame().getDisplay().getDisplayPosition() == null) {
			try {Thread.sleep(200);} catch(InterruptedException e1) {}
		}
		if( getApplicationFrame().getDisplay() == null || getApplicationFrame().getDisplay().getDisplayPosition() == null) {
			try {Thread.sleep(200);} catch(InterruptedException e1) {}
		}
		
		// A position given on the command line wins; only without one is the most recent world's
		// position used, and only if the preference allows it. Either way the move and
		// allowRepaint(true) run together on the event thread.
		args.position().ifPresentOrElse(
				// Use the position provided
				(dpa) -> SwingUtilities.invokeLater(() -> { getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa, false); getApplicationFrame().getDisplay().allowRepaint(true); }), 
				() -> 
					// Use the position of the most recent world
					WorldManagementUtilities.mostRecentDisplayPositionIfPreferred().ifPresent(
						(dpa) -> SwingUtilities.invokeLater(() -> { getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa, false); getApplicationFrame().getDisplay().allowRepaint(true); })
				)
			);
		
		args.projectid().ifPresent((id) -> 
			WebSite.getProject(id).ifPresent((p) -> {
				SwingUtilities.invokeLater(() -> ProjectAssistant.setSelectedProject(p));
			})
		);
		
		// Add the dropped layer
		args.image().ifPresent((image) ->
			SwingUtilities.invokeLater(() -> {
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
		
		if(args.openHighlights()) {
			new ShowHighlights().perform();
		}
		
		// open the tutorials overlay
		args.tutorial().ifPresent((tutorial) -> 
			SwingUtilities.invokeLater(() -> getApplicationFrame().openTutorialOverlay(tutorial))
		);
		
		// One-shot: 500 ms after scheduling, repaint is allowed even when no position or image
		// above enabled it, so the display is never left blocked.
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
		// Lazy singleton, always built on the event thread. The result of new is discarded, so
		// construction itself must assign theOneFrame. If construction fails the trace is printed
		// and null is returned.
		if(theOneFrame == null) {
			System.out.println("ApplicationFrame.getApplicationFrame()  Thread "+Thread.currentThread().getName());
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					new ApplicationFrame();
				}
				else {
					// Waits for the event thread so the caller gets the frame back; the check
					// inside covers a frame created by a queued event in the meantime.
					SwingUtilities.invokeAndWait(() -> {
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
	
	/**
	 * The display position is saved before any question is asked, so it is kept even if the user
	 * then cancels; a failure to save never blocks quitting.
	 */
	public void handleQuitRequest() {
		try {
			Preferences prefs = IOUtilities.getPreferences(WorldTimelineManager.class);
			prefs.put("displayPosition", getDisplay().getDisplayPosition().toURLQuery());
		}
		catch(Exception e) {}
		
		if( getDisplay().getWorldControlLayer().isThereAnEditingBlockingControl() || getDisplay().getWorldControlLayer().isThereAOneClickInMapEditor()) {
			// Choose Quit or Cancel.
			
			int result = JOptionPane.showOptionDialog(
					null, "There are unsaved factoid edits.", "Unsaved Changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, 
					new String[]{"Quit Anyway", "Return to Editing"}, "Return to Editing");
			// With custom options the return value is the chosen index: 0 "Quit Anyway" equals
			// OK_OPTION, 1 "Return to Editing" equals NO_OPTION, and closing the dialog gives
			// CLOSED_OPTION.
			if(result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
				return;
			}
		}

		// if there is dirty data in the DataSourceManager then ask for confirmation
		if(dataSourceManager.hasUnsavedChanges()) {
			int result = JOptionPane.showOptionDialog(
					null, "One or more data sources\nhave unsaved data edits.", "Unsaved Changes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, 
					new String[]{"Quit Anyway", "Return to Editing"}, "Return to Editing");
			if(result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
				return;
			}
		}
		
		// Reached only after both the in-map edit check and the data source check have been passed
		// or confirmed.
		System.exit(0);
	}
	

	
	/**
	 * Guards jDPListener against re-entry while it updates its own controls.
	 */
	private boolean interlock = false;

	public void openGridGuideOverlay() {
		// TODO refactor to one code location for the overlay opening
		if(!jShowGridOverlayMenuItem.isSelected()) {
			jShowGridOverlayMenuItem.doClick();
		}
	}
		
	private Timer compassClickRepeatTimer = null;
	
	private DataSourceManager dataSourceManager = null;
	
	private GridOverlayLayer gridOverlay = null;
	private ArrayList<ProjectOverlayLayer> projectOverlayList = new ArrayList<>();

	private final RecentListPersistent<String> projectFileRecentList = new RecentListPersistent<>(
		IOUtilities.getPreferences(String.class), 8, String.class);
	
	private World world = null;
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
		// Compared by identity; setting the same World again does nothing. A null World is stored,
		// but title, menus and tools are left as they were.
		if(this.world == w) {
			return;
		}
		this.world = w;

		if(world != null) {
			setTitle("CymeTix  - "+world.name());
			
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
	
	private WorldDisplayPane jDisplay = null;
	public WorldDisplayPane getDisplay() {
		return jDisplay;
	}
	
	private Sidebar jSidebar = null;
	
	public final WorldTimelineManager getWorldTimelineManager() {
		return jWorldTimelineManager;
	}
	
	public SelectionManager getWorldSelectionManager() {
		return jWorldSelectionManager;
	}
	
	@Deprecated
	public final WorldControlLayer getWorldControlLayer() {
		return jDisplay.getWorldControlLayer();
	}
	
	@Deprecated
	public WorldObject2DLayer getWorldObjectLayer() {
		return jDisplay.getWorldObjectLayer();
	}

	private Zoom zoom = new Zoom();

	private InMapToolbar jToolbar = null;
	public InMapToolbar getToolbar() {
		return jToolbar;
	}

	// Updates the position labels, zoom slider, date and display mode button when the display position changes.
	private ChangeListener jDPListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Updates arriving while the labels, slider and date are being set are dropped;
			// setValue and setCurrentDate can notify their own listeners, and any of those that
			// move the display position would call back in here.
			if(interlock) {
				return;
			}
			interlock = true;
			
			Tips.performedAction(Tips.Tip.ADJUST_LOCATION);
			
			// Position is held in radians and shown in degrees, rounded to one decimal: 0.7 rad
			// gives 40.107, times 10 is 401.07, rounded to 401, divided by 10 gives "40.1lat".
			jLatitudeLabel.setText(""+(Math.round((jDisplay.getDisplayPosition().getLatitude() * 180./Math.PI)*10.)/10.)+"lat");
			jLongitudeLabel.setText(""+(Math.round((jDisplay.getDisplayPosition().getLongitude() * 180./Math.PI)*10.)/10.)+"lon");
			
			jZoomSlider.setValue(zoom.toSlider(jDisplay.getDisplayPosition().getZoom()));

			jWorldTimelineManager.setCurrentDate( jDisplay.getDisplayPosition().getCalendarDate().toEditableDate() );

			// The 2D/3D toggle is enabled only while the zoom is below this threshold; at larger
			// zoom values the button stays disabled in whatever mode is current.
			jDisplayModeButton.setEnabled(jDisplay.getDisplayPosition().getZoom() < 6.283185307179587e-06);

			// Cleared before repaint so position changes made during painting are handled again.
			interlock = false;

			repaint();
		}
	};

	@Override
	public void validate() {
		// The timeline panel is laid out first, then the frame, and the layers are resized last so
		// they use the final sizes.
		jTimelinePanel.validate();
		super.validate();
		this.reLayoutLayers();
	}

	
	private void reLayoutLayers() {
		Dimension size = jLayeredPane.getSize();
		if(jWidgetLayerPanel != null) {
			jWidgetLayerPanel.setSize(size);
		}
		if(jDisplayLayeredPane != null) {
			// Fills from the pane's own top down to the bottom of the layered pane, one pixel
			// wider than it.
			jDisplayLayeredPane.setSize(size.width + 1, size.height-jDisplayLayeredPane.getY());
		}
		
		if(jDisplay != null) {
			jDisplay.reLayout();
		}
		
		if(jDisplay != null && jDisplay.getWorldControlLayer() != null) {
			// Room left below the sidebars: 0 for FULL; 112 - 75 = 37 for FULLMINUSONE; otherwise
			// the manager's height minus 25. Without a data source manager it is always 0. For a
			// 900 px pane with FULL, the sidebar maximum height is 900 - 110 = 790.
			int adjustSidebarHeightForLayerControls = RenderPolicy.SidebarHeight.policy() == RenderPolicy.SidebarHeightOptions.FULL ? 0 :
				RenderPolicy.SidebarHeight.policy() == RenderPolicy.SidebarHeightOptions.FULLMINUSONE ? (dataSourceManager == null ? 0 : 112-75) :
				(dataSourceManager == null ? 0 : dataSourceManager.getHeight()-25);
			
			// Notify all registered Sidebars that they may need to change height
			for (WorldControl wc : jDisplay.getWorldControlLayer().getWorldControls(Sidebar.class)) {
				((Sidebar)wc).setMaximumSize(new Dimension(
					(int)((Sidebar)wc).getMaximumSize().getWidth(), 
					size.height-110-adjustSidebarHeightForLayerControls));
				
				// Only sidebars taller than 200 px are resized, to width 300 and the new maximum
				// height; shorter ones keep their size.
				if(((Sidebar)wc).getHeight() > 200) {
					((Sidebar)wc).setSize(new Dimension(300, size.height-110-adjustSidebarHeightForLayerControls));
					((Sidebar)wc).revalidate();
				}
			}
		}
		
		if(dataSourceManager != null) {
			// Anchored 20 px from the left and 10 px above the bottom of the control layer: with a
			// layer 800 px high and a manager 150 px high, y = 640.
			dataSourceManager.setLocation(20, jDisplay.getWorldControlLayer().getHeight() - dataSourceManager.getHeight() - 10);

			// Notify all registered DataSourceHandlers that they may need to change size
			for (WorldControl wc : jDisplay.getWorldControlLayer().getWorldControls(DataSourceHandler.class)) {
				((DataSourceHandler)wc).setSize(size.width + 1, size.height - jDisplayLayeredPane.getY());
			}
		}
	}


}
