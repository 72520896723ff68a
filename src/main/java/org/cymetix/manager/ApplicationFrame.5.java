package org.cymetix.manager;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import org.cymetix.api.world.Project;
import org.cymetix.api.world.Tutorial;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.file.RRProjectFile;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldDisplayPane;
import org.cymetix.manager.display.overlay.ProjectOverlayLayer;
import org.cymetix.manager.display.overlay.TutorialOverlayLayer;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.DataSourceManager;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.project.ProjectAssistant;

/*
 * Main application window: menu setup, recent-item lists, overlay handling,
 * data source access, zoom conversion and focus-based transfer actions.
 */
public class ApplicationFrame extends javax.swing.JFrame {
    private static final Logger log = Logger.getLogger(ApplicationFrame.class.getName());  
    private javax.swing.JMenuItem jCloseWorldMenuItem;
    private javax.swing.JMenuItem jCreateObjectMenuItem;
    private javax.swing.JMenuItem jDeploy2ServerMenuItem;
    private javax.swing.JMenuItem jDeployOnScreen2ServerMenuItem;
    private javax.swing.JMenuItem jDeploySelection2ServerMenuItem;
    private javax.swing.JLayeredPane jLayeredPane;
    private javax.swing.JMenuItem jOpenWorldFromLocalFileMenuItem;
    private javax.swing.JMenu jRecentProjectFilesMenu;
    private javax.swing.JMenu jRecentWorldsMenu;
    private javax.swing.JMenuItem jReconstructMenuItem;
    private javax.swing.JMenuItem jReviewSpecificSubmissionMenuItem;
    private javax.swing.JMenuItem jSaveBinaryMenuItem;
    private javax.swing.JMenuItem jShareContributionsMenuItem;
    private javax.swing.JMenuItem jShowMyFactoidsMenuItem;
    private javax.swing.JMenuItem jShowReconstructLogMenuItem;
    private javax.swing.JMenu jSubscribedProjectsMenu;
    private javax.swing.JMenuItem jSyncSubmissionStatusMenuItem;
    private javax.swing.JSlider jZoomSlider;
    private String version;
    private DataSourceManager dataSourceManager = null;    
    private ArrayList<ProjectOverlayLayer> projectOverlayList = new ArrayList<>();    
    private final RecentListPersistent<String> projectFileRecentList = new RecentListPersistent<>(IOUtilities.getPreferences(String.class),8 , String.class);  
    
    private World world     = null;     
    private WorldDisplayPane jDisplay = null;

    private InMapToolbar jToolbar = null;     
    
    /** Adds an overlay for each project of the current world that is not tagged #code. */
    public void openProjectsOverlay() {
        List<Project> projects = WebSite.getProjects(Directory.getCurrentWorld());
        for(Project p : projects) {
            // Projects tagged #code get no overlay. Each call adds new overlays for every other
            // project without checking for existing ones.
            if(!p.hasTag("#code")) {
                ProjectOverlayLayer po = new ProjectOverlayLayer();
                // All project overlays share the display's DisplayPosition.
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
        DataSourceHandler dataSourceHandler = dataSourceManager.addDataSource(layer.source());  
        // The data source is activated only when requested and when its handler produced a layer.
        if(autoActivateLayer&&dataSourceHandler.getLayer()!=null) {
            dataSourceHandler.setActive(true);
        }        
    }
    
    public void addDataSource(DataSource ds) {
        dataSourceManager.addDataSource(ds);  
    }
    
    public DataSourceManager getDataSourceManager() {
        return dataSourceManager;
    }
    
    @Deprecated
    public DataSourceHandler getDataSourceHandler(int i) {
        return dataSourceManager.getDataSource(i);
    }
    
    @Deprecated
    public List<DataSourceHandler> getDataSourceHandlers() {
        return dataSourceManager.getDataSources();
    }
    
    public void openTutorialOverlay(Tutorial tutorial) {
        final TutorialOverlayLayer overlay = new TutorialOverlayLayer(tutorial);
        overlay.setDisplayPosition(getApplicationFrame().getDisplay().getDisplayPosition());
        // The listener runs once: it deactivates the overlay, unregisters itself and removes the
        // overlay from the control layer.
        overlay.addCloseListener(new PropertyChangeListener() {
            @Override  public void propertyChange(PropertyChangeEvent evt) 
            {
                overlay.setActive(false);
                overlay.removeCloseListener(this);
                jDisplay.getWorldControlLayer().removeWorldControl(overlay);
            }
        });
        // The overlay is added before being activated.
        jDisplay.getWorldControlLayer().addWorldControl(overlay);  
        overlay.setActive(true);
    }     
    
    int threeDpanelcount = 0;
    public void add3DPanel(Component c) {
          jLayeredPane.add(c);
          // Each new panel is offset by 350 right and 150 down. The third panel (count 2) sits at
          // 750, 400 with a size of 300 by 300. Bounds are set explicitly because a JLayeredPane
          // has no layout manager by default.
          c.setLocation(50+threeDpanelcount*350,100+threeDpanelcount*150);
          c.setSize(300,300);
          threeDpanelcount++;
    }    
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
        // This requires world to be set; the title is built from the world name.
        setTitle("CymeTix  - "+world.name());
    }

    private Zoom zoom = new Zoom();
     
    /** Converts between zoom slider positions and display zoom values. */
    private class Zoom {
        private final int mapMaxPix = 250000;
        private final int mapMinPix = 1800;
        double scale = 62.05;
        double factor = 2.5;
        public double fromSlider(int slider) {
            // Width grows as the slider value to the power 2.5, scaled by 62.05 and offset by
            // 1800. For example, a value of 20 gives 20^2.5 ≈ 1789, times 62.05 ≈ 111000, plus
            // 1800 ≈ 112800. The zoom is then 2π / 112800 ≈ 5.57e-5. The value is read from
            // jZoomSlider itself.
            double newWidth = mapMinPix+Math.pow(jZoomSlider.getValue(), factor)*scale;
            double zoom = Math.PI * 2 / ( newWidth);
            return zoom;
        }
        public int toSlider(double zoom) {
            double newWidth = Math.PI * 2 / ( zoom);
            // This inverts fromSlider. A zoom whose width is below 1800 makes the base negative,
            // so pow returns NaN and the int cast yields 0. Other results are truncated toward
            // zero, so a round trip can land one step lower.
            double slider = Math.pow((newWidth-mapMinPix)/scale,1.0/factor);
            return (int)slider;          
        }
        
        public static void initKeyBindings() {
            final javax.swing.JRootPane c = ApplicationFrame.getApplicationFrame().getRootPane();
            // The frame and its DisplayPosition are looked up once, so these bindings keep acting
            // on this same DisplayPosition.
            final DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,0),"in");
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,KeyEvent.SHIFT_DOWN_MASK),"in");
            // Plus is bound three ways: VK_PLUS with and without Shift, and the equals key, which
            // carries plus on many layouts.
            c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,0),"in");
            c.getActionMap().put("in", new  AbstractAction() {
                @Override  public void actionPerformed(ActionEvent e )  {
                    // In and out use the same factor of 1.3, so one press of each restores the
                    // zoom up to rounding.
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
        Component focusOwner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        // The permanent focus owner is preferred. The temporary focus owner is used only when the
        // permanent one is null or not a Swing component.
        if (!(focusOwner instanceof JComponent)) {
            focusOwner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        }

        JComponent transferComponent = findTransferComponent(focusOwner);
        if (transferComponent == null) {
            transferComponent = findActiveInMapEditorTransferComponent();
        }
        if (transferComponent == null) {
            // This is the final fallback, so the check below fails only while dataSourceManager
            // itself is null.
            transferComponent = dataSourceManager;
        }

        if (transferComponent != null) {
             // The event is re-created with the chosen component as its source, because
             // TransferHandler's cut, copy and paste actions act on the event source rather than
             // on the focus owner.
             action.actionPerformed(new ActionEvent(transferComponent, evt.getID(), (String)action.getValue(Action.NAME), evt.getWhen(), evt.getModifiers()));
        } else
            action.actionPerformed(evt);
    }

    /** Returns the component or nearest ancestor that has a TransferHandler, or null. */
    private JComponent findTransferComponent(Component component) {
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
            // Only the first active editor that has a TransferHandler is used, in the order
            // getWorldControls returns them.
            if (control.isActive() && control instanceof JComponent component && component.getTransferHandler() != null) {
                return component;
            }
        }
        return null;
    }

    private void configureMenus() {
        // This requires world to be set. The toolbar visibility follows editability only once the
        // toolbar exists.
        jCloseWorldMenuItem.setEnabled(!world.isBaseline());
        jCreateObjectMenuItem.setEnabled(world.isEditable());
        jShowMyFactoidsMenuItem.setEnabled(world.isEditable());
        jShareContributionsMenuItem.setEnabled(world.isEditable());
        jSyncSubmissionStatusMenuItem.setEnabled(world.isEditable());
        jReconstructMenuItem.setEnabled(world.isReconstructable());
        jSaveBinaryMenuItem.setEnabled(world.isReconstructable());
        jShowReconstructLogMenuItem.setEnabled(world.isReconstructable());
        jDeploy2ServerMenuItem.setEnabled(world.isReconstructable());
        // In development, the two partial deploy items are enabled even for worlds that are not
        // reconstructable.
        jDeploySelection2ServerMenuItem.setEnabled(world.isReconstructable()||IOUtilities.isDevelopment());
        jDeployOnScreen2ServerMenuItem.setEnabled(world.isReconstructable()||IOUtilities.isDevelopment());
        jReviewSpecificSubmissionMenuItem.setEnabled(world.name().equals("For Review")&&IOUtilities.isDevelopment());
        if(jToolbar!=null) jToolbar.setVisible(world.isEditable());
    }

    private void configureRecentFileList() {
        jRecentWorldsMenu.removeAll();
        jRecentWorldsMenu.add(new javax.swing.JSeparator());
        for(World w : Directory.getWorlds()) {
            // The transient suffix takes precedence over the editable one, so a transient editable
            // world is labelled only as not permanent.
            JMenuItem mi = new JMenuItem(w.name()+(w.isBaseline()?" (baseline)":"")+(w.isTransient()?" (edits not permanent)":(w.isEditable()?" (editable)":"")));
            mi.setIcon( jOpenWorldFromLocalFileMenuItem.getIcon() );
            mi.setToolTipText(w.isBaseline()?"This is the baseline world and can not be changed.":(w.isTransient()?"This world does not permanently save edits. It is refreshed each time it is opened.":""));
            mi.addActionListener( (java.awt.event.ActionEvent e1) -> {
                w.persistence().ensureIsLoaded();
            }); 
            // Insert positions count the items already in the menu, starting from the lone
            // separator. Where a world lands therefore depends on the order of
            // Directory.getWorlds. A baseline seen first gives [baseline, separator]; a
            // reconstructable world then goes to index 1, above the separator.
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
        ProjectAssistant.setDisplayPosition(getDisplay().getDisplayPosition());
        // The projects menu is filled in a callback and posted to the event thread. It is cleared
        // inside the callback, so each rebuild replaces the previous items instead of appending to
        // them.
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
                    // Inserting at index 0 puts each later tutorial project above the earlier
                    // ones.
                    jSubscribedProjectsMenu.add(pmi,0);                    
                } else {
                    jSubscribedProjectsMenu.add(pmi);                      
                }
            });
            // The Other Projects submenu is appended after all items, so it always ends the menu,
            // even when it is empty.
            jSubscribedProjectsMenu.add(jOtherProjectsMenu);            
        }));   
        try {
            // The menu is hidden while the recent list is empty.
            jRecentProjectFilesMenu.setVisible(!projectFileRecentList.isEmpty());
            jRecentProjectFilesMenu.removeAll();           
            projectFileRecentList.stream().forEach((String filename) -> {
                JMenuItem mi = new JMenuItem(new File(filename).getName());
                mi.setIcon( new javax.swing.ImageIcon( Project.DEFAULTICON ) );
                mi.addActionListener( (java.awt.event.ActionEvent e1) -> {
                  try{
                      RRProjectFile file = new RRProjectFile(filename);
                      file.world().ifPresent(w -> {
                          w.persistence().ensureIsLoaded();
                      });
                      
                      file.tutorial().ifPresent((tutorial) -> {
                          log.info(() -> "Opening tutorial "+tutorial.getTitle());
                          getApplicationFrame().openTutorialOverlay(tutorial);
                          // A file is re-added to the recent list only when it contains a
                          // tutorial.
                          projectFileRecentList.add(file.filename());
                      }); 
                  } catch(IOException ex) {
                      // Inside the lambda, this still refers to the frame, which serves as the
                      // dialog's parent.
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
            e.printStackTrace();
        } 
    }    
    
}
