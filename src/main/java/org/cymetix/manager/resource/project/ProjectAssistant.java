/*
 * Drives the project menu: it fetches the server's project list, turns a chosen project into a
 * local world, and rebuilds one shared popup with the project's summary, controls, tutorials, task
 * items and data sources. Network work runs in CompletableFuture stages or virtual threads, and
 * the popup's item panels are added on the Swing event thread through invokeLater. The project
 * list is cached in static state after the first successful load and shared by every lookup by
 * title or id. A second group of methods keeps data sources in step with the project on the
 * server: it matches local and remote entries by their project and data source ids, flags or adds
 * them, shows a local-versus-server comparison dialog, and either sends a proposal or applies
 * server metadata locally.
 */
package org.cymetix.manager.resource.project;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.cymetix.api.world.Project;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.DataSourceManager;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.util.ToolPopupButton;

/**
 * 
 * The underlying model and controller logic for the "Project Assistant" that runs when the
 * *PROJECT* button is clicked.
 * 
 *
 */
public class ProjectAssistant
{
    private static Logger log = Logger.getLogger(ProjectAssistant.class.getSimpleName());
    
    private static final int LAYOUTMARGIN = 6;
    private static final int ITEMSPERROW = 3;
    private static final int PROJECTITEMWIDTH = 270;
    /**
     * With a 270-pixel item, a 6-pixel margin and 3 items per row, this is (270 + 6) * 3 + 6 = 834
     * pixels, the fixed width of the item panel inside the popup.
     */
    private static final int PROJECTITEMPANELWIDTH = (PROJECTITEMWIDTH + LAYOUTMARGIN) * ITEMSPERROW + LAYOUTMARGIN;
    /**
     * Above this height the item panel stops growing the popup, and the scroll pane scrolls
     * instead.
     */
    private static final int PROJECTITEMPANELMAXHEIGHT = 500;
    
    /**
     * A single static popup and button are shared by all callers; setSelectedProject clears and
     * refills this popup each time a project is chosen.
     */
    private static final JPopupMenu   jProjectsPopupMenu = new JPopupMenu();
    private static final ToolPopupButton jProjectsToggleButton = new ToolPopupButton(jProjectsPopupMenu, "PROJECT");
    
    private static DisplayPosition dp;
    
    /**
     * Filled only by the getProjects stage that loads successfully, and no code in this class
     * resets it. Once it is set, every later lookup is answered from this list without contacting
     * the server.
     */
    private static List<Project> projectCache = null;
    
    /**
     * Holds the pending load while the cache is empty, so concurrent callers share one request
     * rather than each starting their own.
     */
    private static CompletableFuture<List<Project>> projectRequestInProgress = null;
    
    /**
     * Asynchronously obtains the latest list of projects. The specified
     * listener is building a list of project menu items from scratch.
     * 
     * @param listener a consumer for the list of {@link ProjectMenuItem} objects,
     * invoked once loaded.
     */
    public static void createProjectsMenu(Consumer<List<ProjectMenuItem>> listener)
    {
        // Fetches fresh from the server on each call and does not use or update projectCache. The
        // listener runs on the virtual thread, not the Swing event thread. The sort is
        // case-sensitive String.compareTo, so "Zeta" comes before "alpha".
        Thread.ofVirtual().start(() -> listener
            .accept(WebSite.getProjects(Directory.getCurrentWorld()).stream()
                .sorted((p1, p2) -> p1.getTitle().compareTo(p2.getTitle()))
                .map(p -> new ProjectMenuItem(p))
                .toList()));
    }
    
    public static ToolPopupButton createProjectButton()
    {
        // Returns the same static button on every call, so the pop-down setting is simply
        // reapplied.
        jProjectsToggleButton.setPopDown(true);
        
        return jProjectsToggleButton;
    }
    
    public static CompletableFuture<Project> getProject(String projectTitle)
    {
        // Matches titles ignoring case and takes the first match in list order. When nothing
        // matches, the returned future completes exceptionally with NoSuchElementException, and
        // dependent stages see it wrapped in a CompletionException.
        return getProjects().thenApply(list -> list.stream()
            .filter(p -> projectTitle.equalsIgnoreCase(p.getTitle()))
            .findFirst()
            .orElseThrow(() -> new NoSuchElementException("Project not found: " + projectTitle)));
    }
    
    public static CompletableFuture<Project> getProject(int projectid)
    {
        // Same lookup as the title overload, but compares the numeric project id exactly.
        return getProjects().thenApply(list -> list.stream()
            .filter(p -> p.getID() == projectid)
            .findFirst()
            .orElseThrow(() -> new NoSuchElementException("Project not found: " + projectid)));
    }
    
    public static CompletableFuture<List<Project>> getProjects()
    {
        // Three cases: a cached list gives an already completed future; a pending, non-failed
        // request is shared; otherwise a new request is started.
        if (projectCache == null)
        {
            // A request that failed is not reused, so the next caller after a network error starts
            // a fresh attempt rather than getting the old failure.
            if (projectRequestInProgress == null || projectRequestInProgress.isCompletedExceptionally())
            {
                log.info("Resynchronizing the list of projects with the server.");
                
                projectRequestInProgress = CompletableFuture
                    .supplyAsync(() -> WebSite.getProjects(Directory.getCurrentWorld()))
                    .thenApply(projects -> { 
                        // Caching the list and clearing the pending request in the same stage lets
                        // later calls take the completedFuture branch.
                        projectCache = projects;
                        projectRequestInProgress = null;
                        
                        return projectCache;
                    });
                
                return projectRequestInProgress;
            }
            else
            {   
                return projectRequestInProgress;
            }
        }
        else
        {
            return CompletableFuture.completedFuture(projectCache);
        }
    }
    
    public static void setSelectedProject(String projectName)
    {
        // Any failure, whether the project is missing or setSelectedProject(Project) throws, is
        // only logged. The selection then runs on whichever thread completes the lookup.
        getProject(projectName)
            .thenAccept(p -> setSelectedProject(p))
            .exceptionally(ex -> {
                log.log(Level.SEVERE, ex.getMessage(), ex);
                return null;
            });
    }
    
    public static void setSelectedProject(String projectName, Consumer<Project> successfullyLoadedListener)
    {
        getProject(projectName)
            .thenAccept(p -> {
                // The listener is called after setSelectedProject(Project) returns. That happens
                // even when the world could not be created, and before the queued popup rebuild
                // has necessarily run.
                ProjectAssistant.setSelectedProject(p);
                
                if (successfullyLoadedListener != null)
                    successfullyLoadedListener.accept(p);
            })
            .exceptionally(ex -> {
                log.log(Level.SEVERE, ex.getMessage(), ex);
                return null;
            });
    }
    
    public static void setSelectedProject(Project p)
    {
        // Null or an empty title is rejected with NullPointerException, because the title is used
        // as the world name below.
        if (p == null || p.getTitle() == null || p.getTitle().isEmpty())
            throw new NullPointerException("Project can not be null.");
            
        // Reuses an existing world whose name equals the title exactly (case-sensitive). Otherwise
        // it creates the world, checks its directory structure and writes the project into its RR
        // world file.
        World world = Directory.getWorlds().stream()
            .filter(w -> w.name().equals(p.getTitle()))
            .findFirst()
            .orElseGet(() -> 
        {
            try
            {
                World w = new World(p.getTitle());
                WorldManagementUtilities.validateWorldDirectoryStructure(w);
                w.persistence().getRRWorldFile().project(p).write();
                
                return w;
            }
            catch (Exception ex)
            {
                // A failure while creating the world is logged and turned into null, which the
                // check below turns into a silent return without touching the popup.
                log.log(Level.SEVERE, ex.getMessage(), ex);
                return null;
            }
        });
        
        if (world == null)
            return;
        
        // The popup rebuild is deferred to the Swing event thread because this method can be
        // called from future-completion threads.
        SwingUtilities.invokeLater(() ->
        {
            // Synchronize the project data sources as soon as the world is activated...
            world.addWorldListener(e ->
            {
                if (e instanceof WorldEvent.WorldLoadedEvent) // ..when the world has loaded...
                    synchronizeProjectDataSourceList(p, () -> {}, ex -> log.log(Level.SEVERE, ex.getMessage(), ex));
            });
            
            world.persistence().ensureIsLoaded();
            
            // The popup is shared, so the previous project's contents must be removed before this
            // project's panels are added.
            jProjectsPopupMenu.removeAll();
            
            jProjectsPopupMenu.add(new ProjectSummaryPanel(p));
            
            JPanel jControlsPanel = new JPanel();
            jControlsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
            jControlsPanel.setBackground(new Color(255, 255, 255));
            jControlsPanel.setOpaque(true);
            
            JButton jCenterMap = new JButton("CENTER IN MAP");
            jCenterMap.setIcon(new ImageIcon(ProjectAssistant.class.getResource("/org/cymetix/manager/palette/iconset3/220.png")));
            jCenterMap.setFont(new Font("Helvetica Neue", Font.PLAIN, 11));
            jCenterMap.setPreferredSize(new Dimension(200, 26));
            jCenterMap.addActionListener(e ->
            {
                // The display's current bounds are what the project uses to work out a zoom level
                // that fits its area.
                Rectangle windowForComputingBestZoom = ApplicationFrame
                    .getApplicationFrame()
                    .getDisplay()
                    .getBounds();
                
                DisplayPositionAction dpa = p.toAction(windowForComputingBestZoom);
                
                ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa);
            });
            // Projects without bounds have nothing to center on; the same condition labels them
            // "(no location)" in ProjectMenuItem.
            jCenterMap.setEnabled(p.isBounded());
            jControlsPanel.add(jCenterMap);
            
            JButton jSeeWebsite = new JButton("SEE ON THE WEB...");
            jSeeWebsite.setIcon(new ImageIcon(ProjectAssistant.class.getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png")));
            jSeeWebsite.setFont(new Font("Helvetica Neue", Font.PLAIN, 11));
            jSeeWebsite.setPreferredSize(new Dimension(200, 26));
            jSeeWebsite.addActionListener(e ->
            {
               try
               {
                   WebSite.openProject(p);
               }
               catch (IOException ex)
               {
                   log.log(Level.SEVERE, ex.getMessage(), ex);
               }
            });
            jControlsPanel.add(jSeeWebsite);
            
            JButton jSyncToServer = new JButton("RESYNC WITH SERVER");
            jSyncToServer.setIcon(new ImageIcon(ProjectAssistant.class.getResource("/org/cymetix/manager/palette/iconset3/204.png")));
            jSyncToServer.setFont(new Font("Helvetica Neue", Font.PLAIN, 11));
            jSyncToServer.setPreferredSize(new Dimension(200, 26));
            jSyncToServer.setToolTipText("Re-synchronize the lists of data sources and task items with the server.");
            // The success and error callbacks run on whatever thread completes the remote data
            // source request, not necessarily the event thread.
            jSyncToServer.addActionListener(e -> 
                synchronizeProjectDataSourceList(
                    p,
                    () -> 
                    {
                        JOptionPane.showMessageDialog(null, 
                            """
                            The data sources and task items have\s
                            been re-synchronized with the server\s
                            for this project. Details are\s
                            available in the application log.""", 
                            "Sychronizing Datasources for Project", 
                            JOptionPane.PLAIN_MESSAGE);
                    },
                    ex ->
                    {
                        log.log(Level.SEVERE, ex.getMessage(), ex);
                        
                        JOptionPane.showMessageDialog(null, 
                            ex.getMessage(), 
                            "Problem Sychronizing Datasources for Project", 
                            JOptionPane.ERROR_MESSAGE);
                    }));
            jControlsPanel.add(jSyncToServer); 
            
            jProjectsPopupMenu.add(jControlsPanel);
            jProjectsPopupMenu.add(Box.createVerticalStrut(LAYOUTMARGIN)); // small margin
            
            JPanel jItemPanel = new JPanel();
            jItemPanel.setLayout(new FlowLayout(FlowLayout.LEFT, LAYOUTMARGIN, LAYOUTMARGIN));
            // Starts at one margin high; updateProjectItemPanelSize recomputes the real height
            // each time an item is added.
            jItemPanel.setPreferredSize(new Dimension(PROJECTITEMPANELWIDTH, LAYOUTMARGIN));
            jItemPanel.setOpaque(true);
            jItemPanel.setBackground(Color.white);
            
            JScrollPane jItemScrollPane = new JScrollPane(jItemPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            jItemScrollPane.setBorder(BorderFactory.createEmptyBorder());
            jItemScrollPane.getViewport().setBackground(Color.white);
            jItemScrollPane.getVerticalScrollBar().setUnitIncrement(24);
            
            updateProjectItemPanelSize(jItemPanel, jItemScrollPane);
            
            CompletableFuture<ArrayList<DataSource>> projectDataSources = p.getRemoteDataSources();
            // This copy falls back to an empty list on failure, so task item panels still appear
            // when the data sources cannot be loaded. The original future is kept for the data
            // source panels, which then show nothing.
            CompletableFuture<ArrayList<DataSource>> projectDataSourcesForTasks = projectDataSources.exceptionally(ex -> new ArrayList<>());
            
            // Tutorials, task items and data sources load independently, so their panels land in
            // the item panel in the order their requests complete, not in a fixed order.
            p.getTutorials().thenAccept(list ->
                list.forEach(t ->
                        SwingUtilities.invokeLater(() ->
                            {
                                jItemPanel.add(new ProjectTutorialPanel(t));
                                updateProjectItemPanelSize(jItemPanel, jItemScrollPane);
                            })));
            
            // thenCombine waits for both the task items and the (possibly empty) data source list,
            // so each task panel is built with the data sources available.
            p.getTaskItems().thenCombine(projectDataSourcesForTasks, (taskItems, dataSources) ->
            {
                taskItems.forEach(pti ->
                    SwingUtilities.invokeLater(() ->
                        {
                            jItemPanel.add(new ProjectTaskItemPanel(pti, dataSources));
                            updateProjectItemPanelSize(jItemPanel, jItemScrollPane);
                        }));
                
                return null;
            });
            
            projectDataSources.thenAccept(list ->
                list.forEach(ds ->
                    SwingUtilities.invokeLater(() ->
                    {
                        ProjectDataSourcePanel dataSourcePanel = new ProjectDataSourcePanel(ds);
                        // A data source panel can change its preferred size after it is added, so
                        // the wrapped height is recomputed whenever that property changes.
                        dataSourcePanel.addPropertyChangeListener("preferredSize", event ->
                            updateProjectItemPanelSize(jItemPanel, jItemScrollPane));
                        jItemPanel.add(dataSourcePanel);
                        updateProjectItemPanelSize(jItemPanel, jItemScrollPane);
                    })));
            
            // The item callbacks above queue their work with invokeLater, which runs only after
            // this runnable finishes. The scroll pane is therefore already in the popup before any
            // item is added.
            jProjectsPopupMenu.add(jItemScrollPane);
        });
    }
    
    // Computes the wrapped height of the item panel so the scroll pane and popup can be sized to fit.
    private static void updateProjectItemPanelSize(JPanel panel, JScrollPane scrollPane)
    {
        // Mirrors the FlowLayout wrapping by hand, because a FlowLayout panel inside a scroll pane
        // does not report a wrapped height on its own. Example: with 834 pixels of panel width,
        // 822 are usable; three 270-wide items take 270 + 276 + 276 = 822 and fit, and a fourth
        // would need 1098, so it starts a second row.
        int availableWidth = PROJECTITEMPANELWIDTH - LAYOUTMARGIN * 2;
        int rowWidth = 0;
        int rowHeight = 0;
        int height = LAYOUTMARGIN;
        
        for (Component component : panel.getComponents())
        {
            Dimension preferred = component.getPreferredSize();
            // Only items after the first in a row pay the gap in front of them.
            int requiredWidth = rowWidth == 0
                    ? preferred.width
                    : preferred.width + LAYOUTMARGIN;
            
            // An item that overflows closes the current row: that row's height and a margin are
            // added, and the item starts the next row without a leading gap. The rowWidth > 0 test
            // keeps an item wider than the panel from producing an empty row.
            if (rowWidth > 0 && rowWidth  + requiredWidth > availableWidth)
            {
                height += rowHeight + LAYOUTMARGIN;
                rowWidth = 0;
                rowHeight = 0;
                requiredWidth = preferred.width;
            }
            
            rowWidth += requiredWidth;
            rowHeight = Math.max(rowHeight, preferred.height);
        }
        
        // Closes the last open row. An empty panel stays at one margin (6 pixels). Two rows of
        // 100-pixel-high items give 6 + 106 + 106 = 218.
        if (rowWidth > 0)
        {
            height += rowHeight + LAYOUTMARGIN;
        }
        
        panel.setPreferredSize(new Dimension(PROJECTITEMPANELWIDTH, height));
        
        int scrollPaneWidth = PROJECTITEMPANELWIDTH;
        
        // When the content exceeds 500 pixels the scroll pane is capped at 500 high, and it is
        // widened by the scroll bar's width so the bar does not cover the 834-pixel item panel.
        if (height > PROJECTITEMPANELMAXHEIGHT)
            scrollPaneWidth += scrollPane.getVerticalScrollBar().getPreferredSize().width;
        
        scrollPane.setPreferredSize(new Dimension(
                scrollPaneWidth,
                Math.min(height, PROJECTITEMPANELMAXHEIGHT)));
        
        panel.revalidate();
        panel.repaint();
        scrollPane.revalidate();
        scrollPane.repaint();
        // pack resizes the popup itself to the new preferred sizes. Without it, an open popup
        // would keep its old size.
        jProjectsPopupMenu.pack();
    }
    
    /**
     * A menu entry for one project; choosing it makes that project the selected one.
     */
    public static class ProjectMenuItem extends JMenuItem
    {
        public final Project project;
        
        public ProjectMenuItem(final Project p)
        {
            this.project = p;
            
            setText(p.getTitle());
            setIcon(new ImageIcon(p.getIcon()));
            setToolTipText(p.getDescription());
            
            // Suffixes are appended in a fixed order. An unbounded project tagged #tutorial and
            // #novice is shown as "Title (no location) (#tutorial) (#novice)".
            if (!p.isBounded())
                setText(getText() + " (no location)");
            
            if (p.hasTag("#tutorial"))
                setText(getText() + " (#tutorial)");
            
            if (p.hasTag("#novice"))
                setText(getText() + " (#novice)");
            
            if (p.hasTag("#expert"))
                setText(getText() + " (#expert)");
            
            addActionListener(e -> 
            {
                ProjectAssistant.setSelectedProject(p);
            });
        }
        
        public final Project getProject()
        {
            return project;
        }
    }
    
    /**
     * Clears the project's remote data source cache so the server is asked again. Each remote data
     * source is then matched against the manager's handlers: a match is flagged when its metadata
     * differs, and an unmatched one is added to the manager. An error on one item goes to
     * errorCallback, but the loop continues and successCallback still runs, so both callbacks can
     * fire in one call. Failures of the request itself, or of successCallback, reach errorCallback
     * through exceptionally, and synchronous failures through the outer catch.
     */
    public static void synchronizeProjectDataSourceList(Project p, Runnable successCallback, Consumer<Throwable> errorCallback)
    {
        try
        {
            log.info("Resynchronizing the list of data sources and task items for project %s with the server.".formatted(p.getTitle()));
            
            DataSourceManager manager = ApplicationFrame.getApplicationFrame().getDataSourceManager();
    
            p.clearRemoteDataSourceCache();
            p.getRemoteDataSources().thenAccept(list ->
                list.forEach(ds ->
                {
                    try
                    {
                        log.info(() -> "Identified data source: " + ds.name());
                        
                        // Only the first matching handler is used, so if several local entries
                        // match the same remote data source, only that one is flagged.
                        Optional<DataSourceHandler> dsh = manager.getDataSources().stream().filter(dsh1 ->
                            representsSameProjectDataSource(dsh1.getDataSource(), ds)).findFirst();
                        
                        if (dsh.isPresent()) // Datasource is already listed in the local Project world...
                        {
                            log.info(() -> "Data source is already listed in the local Project world: " + ds.name());
                            
                            // Despite its name, this is the local handler's data source; it is
                            // compared below against the remote ds from the server list.
                            DataSource ds_server = dsh.get().getDataSource();
                            
                            boolean isServerEquals = matchesServerDataSourceMetadata(ds_server, ds);
                            
                            if (!isServerEquals)
                                log.info(() -> "Data source has updates on the server that could be synchronized : " + ds.name());
                            
                            // The flag is set in both directions, so a source that now matches the
                            // server has an earlier recommendation cleared.
                            dsh.get().projectSyncRecommended(!isServerEquals);
                        }
                        else
                        {
                            log.info(() -> "Adding data source to the local Project world: " + ds.name());
                            
                            // When the datasource is new to the local world, add it immediately to the data source list.
                            manager.addDataSource(ds);
                        }
                    }
                    catch (Exception ex)
                    {
                        errorCallback.accept(ex);
                    }
                }))
                .thenRun(successCallback)
                .exceptionally(ex -> { 
                    errorCallback.accept(ex); 
                    
                    return null;
                });
        }
        catch (Exception ex)
        {
            errorCallback.accept(ex);
        }
    }
    
    /**
     * Prefers identity by ids: when both metadata objects carry a "project" object with projectid
     * and datasourceid, the pair must match. For example, {4, 9} on both sides counts as the same
     * even if the sources differ. When either side lacks any of these, the two sources are
     * compared with Objects.equals instead.
     */
    private static boolean representsSameProjectDataSource(DataSource local, DataSource server)
    {
        JsonObject localProject = local.metadata().get("project") instanceof JsonObject project
            ? project
            : null;
        JsonObject serverProject = server.metadata().get("project") instanceof JsonObject project
            ? project
            : null;

        if (localProject != null
                && serverProject != null
                && localProject.containsKey("projectid")
                && serverProject.containsKey("projectid")
                && localProject.containsKey("datasourceid")
                && serverProject.containsKey("datasourceid"))
        {
            return localProject.getInt("projectid") == serverProject.getInt("projectid")
                    && localProject.getInt("datasourceid") == serverProject.getInt("datasourceid");
        }

        return Objects.equals(local.source(), server.source());
    }

    /**
     * The metadata is compared by its serialized text. Empty date or description Optionals are
     * turned into null, so two absent values count as equal.
     */
    static boolean matchesServerDataSourceMetadata(DataSource local, DataSource server)
    {
        return Objects.equals(local.name(), server.name())
                && Objects.equals(local.metadata().toString(), server.metadata().toString())
                && Objects.equals(local.date().orElse(null), server.date().orElse(null))
                && Objects.equals(local.description().orElse(null), server.description().orElse(null))
                && Objects.equals(local.cite(), server.cite());
    }

    /**
     * Name, description and metadata are always overwritten. The citation and date are copied only
     * when they differ and the local source's type supports setting them; other types keep their
     * own values.
     */
    static void applyServerDataSourceMetadata(DataSource local, DataSource server)
    {
        local.metadata(server.metadata());
        local.name(server.name());
        local.description(server.description().orElse(null));

        if (!Objects.equals(local.cite(), server.cite())
            && local instanceof DataSource.ThatRequiresUserCitation citedSource)
        {
            citedSource.cite(server.cite());
        }

        if (!Objects.equals(local.date(), server.date())
            && local instanceof DataSource.ThatCanBeEdited editableSource)
        {
            editableSource.date(server.date().orElse(null));
        }
    }

    /**
     * The data source's metadata must carry a "project" object with projectid and datasourceid, or
     * these lookups throw before any dialog appears.
     */
    public static void synchronizeDataSourceToProject(DataSource datasource, Runnable editlistener)
    {
        final int pid = datasource.metadata()
            .getJsonObject("project")
            .getInt("projectid");
        final int dsid = datasource.metadata()
            .getJsonObject("project")
            .getInt("datasourceid");
        
        JTextArea jLocalMetadataTextArea = new JTextArea("Loading...", 18, 50);
        JTextArea jServerMetadataTextArea = new JTextArea("Loading...", 18, 50);
        
        // Serialize the local data...
        StringWriter json_local = new StringWriter();
        // The local side is serialized synchronously, so its text is already in place when the
        // dialog opens.
        try (JsonWriter jw = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING,  true)).createWriter(json_local))
        {
            jw.writeObject(datasource.toSummaryJSON().build());
            jLocalMetadataTextArea.setText(json_local.toString());
        }
        
        // Asynchronously fetch & serialize the server data...
        getProject(pid).thenCompose(project -> project.getRemoteDataSources())
            .thenApply(list -> list.stream()
                    .filter(ds -> ds.metadata().getJsonObject("project").getInt("datasourceid") == dsid)
                    .findFirst()
                    .orElseThrow(() -> new NoSuchElementException("Datasource not found: " + dsid)))
            .thenAccept(datasource_server -> 
            {
                StringWriter json_server = new StringWriter();
                try (JsonWriter jw = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING,  true)).createWriter(json_server))
                {
                    jw.writeObject(datasource_server.toSummaryJSON().build());
                }
                
                SwingUtilities.invokeLater(() -> jServerMetadataTextArea.setText(json_server.toString()));
                
            }).exceptionally(ex -> {
                ex.printStackTrace();
                
                // Any failure, including a missing project or data source, is shown in the server
                // pane rather than in a separate dialog.
                SwingUtilities.invokeLater(() -> jServerMetadataTextArea.setText("Error: " + ex.getMessage()));
                return null;
            });
        
        // Dual prompt: left side as text area with the JSON serialized data from the *LOCAL* data source...
        JScrollPane localScroll = new JScrollPane(jLocalMetadataTextArea);
        
        // Dual prompt: right side as text area with the JSON serialized data from the *REMOTE* data source...
        JScrollPane serverScroll = new JScrollPane(jServerMetadataTextArea);
        
        for (JTextArea area : new JTextArea[]{jLocalMetadataTextArea, jServerMetadataTextArea})
        {
            area.setEditable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setFont(new java.awt.Font(Font.MONOSPACED, Font.PLAIN, 12));
            area.setCaretPosition(0);
        }
        localScroll.setBorder(new TitledBorder("Local metadata"));
        serverScroll.setBorder(new TitledBorder("Server metadata"));
        
        JPanel jComparePanel = new JPanel(new GridLayout(1, 2, 10, 0));
        jComparePanel.add(localScroll);
        jComparePanel.add(serverScroll);
        
        // Message
        JPanel jContent = new JPanel(new BorderLayout(0, 10));
        jContent.add(new JLabel("Choose how to synchronize the different edits:"), BorderLayout.NORTH);
        jContent.add(new JLabel("<html><body><b>Note:</b> Server will ask to authenticate for local \u2192 server"), BorderLayout.SOUTH);
        jContent.add(jComparePanel, BorderLayout.CENTER);

        // The user chooses how to synchronize the different edits...
        String[] options = {"Cancel", "Sync local \u2192 server", "Update local \u2190 server"};
        // Blocks until the user chooses. The result is the index in options, and closing the
        // dialog returns -1, which falls to default and does nothing.
        int result = JOptionPane.showOptionDialog(null, jContent, "Synchronize Datasource Edits With Project",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null, options, options[0]);

        // Only failures thrown synchronously by the chosen action are caught here; asynchronous
        // failures inside the server-to-local update are handled by that method.
        try
        {
            switch (result)
            {
                case 1 -> // Update the server...
                    synchronizeDataSourceLocalDataToServer(datasource);
                case 2 -> // Update local metadata...
                    synchronizeDataSourceServerDataToLocalData(datasource, editlistener);
                case 0 -> {} // Cancelled...
                default -> {}
            }
        }
        catch (Exception ex)
        {
            log.log(Level.SEVERE, ex.getMessage(), ex);

            JOptionPane.showMessageDialog(null, ex.getMessage(),
                "Problem Sychronizing Datasource to Project",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the current world's project and dispatches on the source protocol. FILE and USERHOME
     * sources are uploaded as a draft asset first, HTTP sources are proposed directly, and other
     * protocols get an error dialog. The catch below covers only failures thrown while starting
     * the project lookup, not failures inside the later stage.
     */
    public static void proposeDataSourceForProject(DataSource datasource)
    {
        if (datasource == null)
            throw new IllegalArgumentException("There is no active data source to add to the project.");
        
        try
        {
            Directory.getCurrentWorld().persistence().getRRWorldFile().project().thenAccept(project ->
            {
                if (datasource.source().getProtocol() == Source.Protocol.FILE
                    || datasource.source().getProtocol() == Source.Protocol.USERHOME)
                {
                    publishLocalDataSource(project, datasource);
                }
                else if (datasource.source().getProtocol() == Source.Protocol.HTTP)
                {
                    try
                    {
                        WebSite.openProjectWithProposal(project, createDataSourceProposal(project, datasource));
                    }
                    catch (Exception ex1)
                    {
                        log.log(Level.SEVERE, "Could not open the data source project proposal.", ex1);
                        // The error dialog is posted to the event thread because this stage runs
                        // on the thread that completes the project lookup.
                        SwingUtilities.invokeLater(() -> showDataSourcePublishError(ex1));
                    }
                }
                else
                {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                            "This type of data source can not be linked to a web project.",
                            "Unsupported Data Source",
                            JOptionPane.ERROR_MESSAGE));
                }
            });
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(null, "Could not upload the image to the project.",
                "Network Error", JOptionPane.ERROR_MESSAGE);
            
            ex.printStackTrace();
        }
    }

    private static void publishLocalDataSource(Project project, DataSource localDataSource)
    {
        // The upload is a blocking network call, so it runs on its own virtual thread, and all
        // dialogs from it are posted back with invokeLater.
        Thread.ofVirtual().start(() ->
        {
            try
            {
                String draftAssetCode = WebSite.uploadDraftAsset(localDataSource.source());
                WebSite.openProjectWithProposal(project, createDataSourceProposal(project, localDataSource), draftAssetCode);
            }
            catch (WebSite.DraftAssetTooLargeException ex)
            {
                // The reported size is in decimal megabytes with one decimal: 23,456,789 bytes are
                // shown as "23.5 MB".
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                    "The local file is " + String.format("%.1f", ex.getFileSize() / 1_000_000.0)
                        + " MB.\nServer assets are limited to 16 MB, so it was not uploaded.",
                    "Data Source File Is Too Large",
                    JOptionPane.WARNING_MESSAGE));
            }
            catch (Exception ex)
            {
                log.log(Level.SEVERE, "Could not upload the local data source as a draft asset.", ex);
                SwingUtilities.invokeLater(() -> showDataSourcePublishError(ex));
            }
        });
    }

    /**
     * Builds the proposal as the data source's summary JSON with its "metadata" replaced. The
     * existing "project" object is copied and only projectid is overwritten, so other keys
     * survive. For example, {"projectid":3,"datasourceid":8} proposed to project 5 becomes
     * {"projectid":5,"datasourceid":8}, and a source without a "project" entry gets
     * {"projectid":5}.
     */
    static JsonObject createDataSourceProposal(Project project, DataSource datasource)
    {
        JsonObjectBuilder jsonProject = datasource.metadata().get("project") instanceof JsonObject existingProject
                ? Json.createObjectBuilder(existingProject)
                : Json.createObjectBuilder();

        jsonProject.add("projectid", project.getID());

        // JsonObjectBuilder.add replaces an existing key, so the old "project" entry is swapped
        // for the updated one and the other metadata keys are kept.
        JsonObject proposalMetadata = Json.createObjectBuilder(datasource.metadata())
                .add("project", jsonProject)
                .build();

        return Json.createObjectBuilder(datasource.toSummaryJSON().build())
                .add("metadata", proposalMetadata)
                .build();
    }

    private static void showDataSourcePublishError(Throwable ex)
    {
        // Some exceptions have no message, so the exception's class name is shown instead of
        // "null".
        String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();

        JOptionPane.showMessageDialog(null,
            "The data source could not be prepared for the project.\n\n" + message,
            "Problem Adding Data Source to Project",
            JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Fetches the server copy by matching projectid and datasourceid, then applies it on the event
     * thread and runs editlistener to refresh the GUI. On any failure the stack trace is only
     * printed, and editlistener is not called.
     */
    public static void synchronizeDataSourceServerDataToLocalData(DataSource datasource, Runnable editlistener) throws IOException
    {
        final int pid = datasource.metadata()
            .getJsonObject("project")
            .getInt("projectid");
        final int dsid = datasource.metadata()
            .getJsonObject("project")
            .getInt("datasourceid");
 
        getProject(pid).thenCompose(project -> project.getRemoteDataSources())
            .thenApply(list -> list.stream()
                    .filter(ds -> ds.metadata().getJsonObject("project").getInt("datasourceid") == dsid)
                    .findFirst()
                    .orElseThrow(() -> new NoSuchElementException("Datasource not found: " + dsid)))
            .thenAccept(datasource_server -> SwingUtilities.invokeLater(() -> 
            {
                // The name is captured before applyServerDataSourceMetadata overwrites it, so
                // updatePinnedSourceMetadata receives the name as it was before the server values
                // replaced it.
                String previousName = datasource.name();

                applyServerDataSourceMetadata(datasource, datasource_server);
                
                DataSourceMetaDataPersistence.updatePinnedSourceMetadata(datasource, previousName);
                
                // Reflect these changes in the GUI...
                editlistener.run();
            })).exceptionally(ex -> {
                ex.printStackTrace();
                return null;
            });
    }
    
    public static void synchronizeDataSourceLocalDataToServer(DataSource datasource) throws IOException
    {
        // Only the presence of "project" is checked; a missing projectid or datasourceid still
        // makes the lookups below throw.
        if (datasource == null || datasource.metadata() == null || !datasource.metadata().containsKey("project"))
            throw new IllegalArgumentException("Invalid project associated with this data source.");
        
        final int pid = datasource.metadata()
            .getJsonObject("project")
            .getInt("projectid");
        final int dsid = datasource.metadata()
            .getJsonObject("project")
            .getInt("datasourceid");
        
        // The summary is extended with the ids the proposal is addressed to; add replaces any "id"
        // or "projectid" key that toSummaryJSON already set.
        JsonObject json = datasource.toSummaryJSON()
            .add("id", dsid)
            .add("projectid", pid)
            .build();
        
        WebSite.openProjectWithProposal(pid, dsid, json);
    }
    
    public static void setDisplayPosition(DisplayPosition dp)
    {
        ProjectAssistant.dp = dp;
    }
}
