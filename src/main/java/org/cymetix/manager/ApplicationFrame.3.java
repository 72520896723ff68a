package org.cymetix.manager;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.JSONExporter;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.SubmissionManagementUtilities;
import org.cymetix.kernal.io.file.RRProjectFile;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.display.WorldDisplayPane;
import org.cymetix.manager.display.overlay.GridOverlayLayer;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.project.ProjectAssistant;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.sidebar.action.ShowWorldCitations;
import org.cymetix.manager.sidebar.action.ShowWorldData;
import org.cymetix.manager.sidebar.action.ShowWorldTypes;
import org.cymetix.manager.util.DialogFrame;
import org.cymetix.manager.util.ProgressListenerBasicViewer;
import org.cymetix.manager.util.selector.WorldFileSelector;
import org.cymetix.manager.util.tools.ShareLocation;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.manager.util.tools.VisibilityPredictor;
import org.cymetix.manager.util.tools.WorldBrancher;
import org.cymetix.manager.util.view.CitationBrowser;
import org.cymetix.manager.util.view.FileBrowser;
import org.cymetix.manager.util.view.TypeBrowser;

public class ApplicationFrame extends JFrame {

    private static final Logger log = Logger.getLogger(ApplicationFrame.class
            .getName());

    private javax.swing.JLabel jCompass;
    private javax.swing.JCheckBoxMenuItem jShowGridOverlayMenuItem;

    private javax.swing.JPanel jTimelinePanel;
    private SelectionManager jWorldSelectionManager;
    private WorldTimelineManager jWorldTimelineManager;
    private javax.swing.JSlider jZoomSlider;


    // ///////////////////////////////////////////////////////////////////////
    // Application and GUI Support
    // ///////////////////////////////////////////////////////////////////////

    private boolean interlock = false; // is true when handling an
    // interface action
    private Timer compassClickRepeatTimer = null;
    private GridOverlayLayer gridOverlay = null;
    private final RecentListPersistent<String> projectFileRecentList = new RecentListPersistent<>(
            IOUtilities.getPreferences(String.class),
            8,
            String.class
    );

    // ///////////////////////////////////////////////////////////////////////
    // Primary Data Objects
    // ///////////////////////////////////////////////////////////////////////

    private World world = null;


    // ///////////////////////////////////////////////////////////////////////
    // Refreshable Display System Objects
    // ///////////////////////////////////////////////////////////////////////

    private WorldDisplayPane jDisplay = null;

    // ///////////////////////////////////////////////////////////////////////
    // Specific Inner Structures
    // ///////////////////////////////////////////////////////////////////////

    /*
     * Converts between display zoom levels and zoom slider positions.
     */
    private Zoom zoom = new Zoom();


    private void jZoomSliderStateChanged(javax.swing.event.ChangeEvent evt) {
        // Guards against re-entry: if setting the zoom leads back into this handler on the same
        // thread, the nested call returns at once. The flag must be cleared on the way out, or
        // every later slider, click and timer event is ignored.
        if (interlock) {
            return;
        }
        interlock = true;
        Tips.performedAction(Tips.Tip.ADJUST_ZOOM);
        jDisplay.getDisplayPosition().setZoom(
                zoom.fromSlider(jZoomSlider.getValue()));
        interlock = false;
    }

    private void jCompassMouseClicked(java.awt.event.MouseEvent evt) {
        if (interlock) {
            return;
        }
        interlock = true;
        Tips.performedAction(Tips.Tip.ADJUST_LOCATION);
        // Screen y grows downward, so the angle is measured from the compass centre with "down"
        // positive. The latitude step below subtracts the sine, which makes a click above the
        // centre move north. For example, a click straight above gives an angle of -π/2 and a sine
        // of -1, so latitude rises by zoom × 100; a click straight right gives an angle of 0, so
        // longitude rises by zoom × 100. The step scales with zoom: at zoom 0.5 it is 50.
        double angle = Math.atan2(evt.getY() - jCompass.getHeight() / 2,
                evt.getX() - jCompass.getWidth() / 2);
        double lat = jDisplay.getDisplayPosition().getLatitude()
                - Math.sin(angle) * jDisplay.getDisplayPosition().getZoom()
                * 100.0;
        double lon = jDisplay.getDisplayPosition().getLongitude()
                + Math.cos(angle) * jDisplay.getDisplayPosition().getZoom()
                * 100.0;
        jDisplay.getDisplayPosition().setLocation(lat, lon);
        interlock = false;
    }

    /**
     * Lays out the timeline panel first, then the display layers, and only then revalidates and
     * repaints the whole root pane.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
        jTimelinePanel.validate();
        reLayoutLayers();
        getRootPane().revalidate();
        getRootPane().repaint();
    }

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

    private void jNewWorldMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        Tips.performedAction(Tips.Tip.BRANCH_WORLD);
        // The listener casts every completion event to WorldIdentifiedEvent; an event of any other
        // type throws ClassCastException.
        WorldBrancher brancher = new WorldBrancher()
                .addCompletionListener(e->Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent)e).getWorld()));
        getApplicationFrame().getDisplay().getWorldControlLayer()
                .addWorldControl(new Widebar(brancher));
    }

    private void jShowMyFactoidsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldData().perform();
    }

    private void jSyncSubmissionStatusMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            SubmissionManagementUtilities.syncSubmissionStatus(world);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Synchronization Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jReconstructMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Read before the development check, which does not use it.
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
        // The world is cleared before construction starts. If processData throws, the world stays
        // cleared and only a stack trace is printed.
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

    private void jShowReconstructLogMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        FileBrowser fb = new FileBrowser();
        // The engine log is read as five numbered files, .0 to .4. The first is set with setFile
        // and the rest are added. Only the .0 file of the submission log is shown.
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

    private void jZoomInButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Tips.performedAction(Tips.Tip.ADJUST_ZOOM);
        // A smaller zoom value means closer in. Dividing and multiplying by the same 1.3 makes one
        // step in and one step out return to the start, for example 1.3 → 1.0 → 1.3.
        jDisplay.getDisplayPosition().setZoom(
                jDisplay.getDisplayPosition().getZoom() / 1.3);
    }

    private void jZoomOutButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Tips.performedAction(Tips.Tip.ADJUST_ZOOM);
        jDisplay.getDisplayPosition().setZoom(
                jDisplay.getDisplayPosition().getZoom() * 1.3);
    }

    private void jReloadMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        org.cymetix.api.world.World w = Directory.getCurrentWorld();
        if (w.isEditable()
                && getApplicationFrame().getWorldControlLayer() != null) {
            w.clear();
            // Re-sets the cleared world as current and hands it to the timeline, so both see its
            // emptied state.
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

    private void jCompassMousePressed(java.awt.event.MouseEvent evt) {
        if (interlock) {
            return;
        }
        interlock = true;
        // Stops any earlier repeat timer before a new one replaces it, so at most one timer moves
        // the view at a time.
        if (compassClickRepeatTimer != null) {
            compassClickRepeatTimer.stop();
        }
        Tips.performedAction(Tips.Tip.ADJUST_LOCATION);
        final double angle = Math.atan2(evt.getY() - jCompass.getHeight() / 2,
                evt.getX() - jCompass.getWidth() / 2);
        // A Swing Timer repeats by default, so while the button is held the view keeps stepping
        // every 500 ms in the direction fixed at press time. The first step comes 500 ms after the
        // press. The timer runs until mouse release stops it.
        compassClickRepeatTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (interlock) {
                    return;
                }
                // The timer fires on the event thread, so this shares the interlock with the
                // slider and click handlers and skips a tick while one of them is mid-change.
                interlock = true;
                double lat = jDisplay.getDisplayPosition().getLatitude()
                        - Math.sin(angle)
                        * jDisplay.getDisplayPosition().getZoom() * 100.0;
                double lon = jDisplay.getDisplayPosition().getLongitude()
                        + Math.cos(angle)
                        * jDisplay.getDisplayPosition().getZoom() * 100.0;
                jDisplay.getDisplayPosition().setLocation(lat, lon);
                interlock = false;
            }
        });
        compassClickRepeatTimer.start();
        interlock = false;
    }

    private void jCompassMouseReleased(java.awt.event.MouseEvent evt) {
        if (compassClickRepeatTimer != null) {
            compassClickRepeatTimer.stop();
        }
    }

    private void jShowGridOverlayMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        if (jShowGridOverlayMenuItem.isSelected()) {
            // Created lazily on first use and kept for later toggles, so settings held by the
            // layer survive being hidden.
            if (gridOverlay == null) {
                gridOverlay = new GridOverlayLayer();
            }
            gridOverlay.setDisplayPosition(getApplicationFrame().getDisplay()
                    .getDisplayPosition());
            // Unchecks the menu item when the overlay is closed from within
            gridOverlay.addCloseListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    gridOverlay.removeCloseListener(this);
                    jShowGridOverlayMenuItem.setSelected(false);
                }
            });
            getApplicationFrame().getWorldControlLayer().addWorldControl(
                    gridOverlay);
            gridOverlay.setActive(true);
        } else {
            // Unchecking before the overlay was ever shown leaves gridOverlay null, and there is
            // nothing to remove.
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
        TypeBrowser tb = new TypeBrowser();
        DialogFrame.showWide(tb, getApplicationFrame().getRootPane(),
                "Types and Subtypes");
    }

    private void jCitationListMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
        CitationBrowser cb = new CitationBrowser();
        DialogFrame.showWide(cb, getApplicationFrame().getRootPane(),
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

    private void jCreateObjectMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The user is asked only when a blocking editor is open, because && short-circuits. Cancel
        // aborts the creation; any other answer goes on.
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
        // Closing the window takes the same path as an explicit quit request.
        handleQuitRequest();
    }

    private void jExportImageToFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Slashes in the date text would be read as directory separators, so they become
            // dashes; "a/b/c" yields "a-b-c".
            String filename_hint = "CymeTix"
                    + getDisplay().getDisplayPosition().getCalendarDate()
                    .toString().replace('/', '-') + ".jpg";
            // Renders on the Swing thread before the hand-off, so the image matches the display at
            // the moment of the click.
            final BufferedImage image = getApplicationFrame().getDisplay()
                    .renderIntoImage();
            // The JavaFX chooser must run on the FX application thread. A null owner shows it
            // without a parent window.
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
                // The extension check ignores case, so "shot.JPEG" is kept as is, while "shot" or
                // "shot.png" gets ".jpg" appended, as in "shot.png.jpg".
                if (!selectedFile.getName().toLowerCase().endsWith(".jpg")
                        && !selectedFile.getName().toLowerCase().endsWith(".jpeg")) {
                    selectedFile = new File(
                        selectedFile.getParentFile(),
                        selectedFile.getName() + ".jpg"
                    );
                }
                // Effectively final copy, needed because selectedFile is reassigned above and the
                // lambda must capture a fixed value.
                final File screenshotFile = selectedFile;
                // The write runs off both UI threads. Each result dialog is posted back to the
                // Swing event thread.
                Thread.ofVirtual().start(() -> {
                    try {
                        // ImageIO.write returns false rather than throwing when no writer suits
                        // the image. This turns that case into an error the user sees.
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
            JOptionPane.showMessageDialog(this, e.getMessage(), "File Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void formKeyReleased(java.awt.event.KeyEvent evt) {
    }

    private void formKeyTyped(java.awt.event.KeyEvent evt) {
    }

    private void jOpenWorldFromLocalFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        WorldFileSelector.open(new WorldListener() {
            @Override
            public void worldChanged(WorldEvent e) {
                // Same cast rule as for the brancher: the selector must deliver a
                // WorldIdentifiedEvent.
                Directory.setCurrentWorld(((WorldEvent.WorldIdentifiedEvent)e).getWorld());
            }
        });
    }

    private void jCloseWorldMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        World toRemove = Directory.getCurrentWorld();
        // The baseline world is never closed.
        if (toRemove.isBaseline()) {
            return;
        }
        // Switches to the baseline before removal, so the current world is never one that has
        // already been removed.
        Directory.setCurrentWorld(Directory.getBaselineWorld());
        Directory.removeWorld(toRemove);
    }

    private void jDeploy2ServerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Serves as an online check: an IOException means the server cannot be reached, and
            // the deployment is abandoned.
            WebSite.isDeploymentAllowed();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "The server is not online.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        log.info("Deploying world model to an RR server.");
        final ProgressListenerBasicViewer progress = new ProgressListenerBasicViewer(p -> {
            log.info(()->"World model has been deployed to the server: "+p.transferred+" objects with "+p.errors+" errors out of "+p.total2transfer+" objects.");
            JOptionPane.showMessageDialog(null, "World model has been\ndeployed to the server.", "Deployment Success", JOptionPane.INFORMATION_MESSAGE);
        });
        // Runs the export on a virtual thread, so the event thread stays free. The progress viewer
        // receives the transferred, error and total counts and shows the success dialog at the
        // end.
        Thread.ofVirtual().start( () -> JSONExporter.exportObjectsToServer(progress.listener) );
    }

    private void jCheckSpecificSubmissionsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String id = JOptionPane.showInputDialog(this, "The ID code for the submission to check:", "ID.0.");
        // A null result means the dialog was cancelled. "ID.0." is only the prefilled text.
        if (id == null) { return; }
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
        if (jWorldSelectionManager.getSelectedObject() == null) {
            JOptionPane.showMessageDialog(null, "There is no object selected.", "Deployment Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        log.info("Deploying selection to an RR server.");
        Thread.ofVirtual().start( () -> JSONExporter.exportObjectToServer(jWorldSelectionManager.getSelectedObject()) );
    }

    private void jCustomizeTypeVisibilityMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        new ShowWorldTypes().perform();
    }

    private void jOpenProjectFileMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The chooser runs on the FX thread, while the chosen file is opened back on the Swing
        // thread, because openProjectFile shows Swing dialogs and changes Swing state.
        Platform.runLater(() -> {
            javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
            fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Running Reality .rrproject and .rrworld files", "*.rrproject", "*.rrworld"));
            File selectedFile = fc.showOpenDialog(null);
            if (selectedFile != null) {
                SwingUtilities.invokeLater(() -> openProjectFile(selectedFile));
            }
        });
    }

    private void openProjectFile(File selectedFile) {
        try {
            RRProjectFile file = new RRProjectFile(selectedFile.getAbsolutePath());
            // A project title takes precedence. Only a file without one has its world loaded, and
            // a file with neither does nothing here.
            file.projecttitle().ifPresentOrElse(
                projecttitle -> ProjectAssistant.setSelectedProject(projecttitle),
                () -> file.world().ifPresent(w -> w.persistence().ensureIsLoaded())
            );
            // Each data source is added later on the event thread. A source whose name equals an
            // existing one is skipped; Objects.equals lets two null names count as equal.
            file.datasources().forEach(datasource -> SwingUtilities.invokeLater(() -> {
                Optional<DataSourceHandler> dsh = getApplicationFrame().getDataSourceManager().getDataSources().stream()
                    .filter(dsh1 -> Objects.equals(dsh1.getDataSource().name(), datasource.name()))
                    .findFirst();
                if (!dsh.isPresent()) {
                    getApplicationFrame().addDataSource(datasource);
                }
            }));
            // Only files that carry a tutorial are recorded in the recent list.
            file.tutorial().ifPresent(tutorial -> {
                log.info(()->"Opening tutorial " + tutorial.getTitle());
                getApplicationFrame().openTutorialOverlay(tutorial);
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


}
