/*
 * Builds a tabbed preferences panel whose controls read and write application settings: startup
 * and logging options, display, sidebar, selection and editing policies, display-cache sizes, and
 * service accounts. The constructor first lays out the form, then rebuilds the service and
 * display-cache areas in code, then binds each checkbox, button group and combo box to its policy
 * object and loads the few values it keeps itself in a Preferences node. Cache statistics come
 * from live 2D layers, the 3D tile layer, the glTF importer and the shared prepared-object cache;
 * asynchronous results are passed back through SwingUtilities.invokeLater before any label
 * changes. The OpenAI, Google Gemini, Anthropic and Meshy sign-in buttons and the log viewer
 * button dispose the enclosing dialog before starting their flow.
 */
package org.cymetix.manager.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbBundle;
import org.cymetix.Start;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.file.GLTFImporter;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.WorldTimelineManager;
import org.cymetix.manager.display.render2d.DisplayCachePolicy;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.TileMemoryCache;
import org.cymetix.manager.display.render3d.Display3DAdapter;
import org.cymetix.manager.display.render3d.Prepared3DObjectCache;
import org.cymetix.manager.display.render3d.WorldMap3DLayer;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.analysis.AIService;
import org.cymetix.manager.resource.analysis.AnthropicClaude;
import org.cymetix.manager.resource.analysis.GoogleGemini;
import org.cymetix.manager.resource.analysis.Llama;
import org.cymetix.manager.resource.analysis.Meshy;
import org.cymetix.manager.resource.analysis.OpenAI;
import org.cymetix.manager.resource.analysis.SegmentAnything;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.manager.resource.library.ZoteroService;
import org.cymetix.manager.sidebar.action.ShowWorldTypes;
import org.cymetix.manager.util.view.LogViewer;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

/**
 * A JPanel with a GridBagLayout whose only child is the outer tab pane built in initComponents.
 * Apart from the four cache stats labels and the Preferences node below, its state lives in the
 * Swing components and in the policy objects and stored preferences they are bound to.
 */
public class PreferencesPanel extends javax.swing.JPanel {
    /**
     * Named by the simple class name rather than the qualified one. It logs at FINE when
     * inspecting layers, repainting or querying Ollama fails, and at WARNING when clearing the 3D
     * tile caches fails.
     */
    private static final Logger log = Logger.getLogger(PreferencesPanel.class.getSimpleName());
    /**
     * Assumed bytes held by one retained 3D tile node, 8 × 1024 = 8,192, used only by
     * approximate3DMapTileBytes when estimating the 3D tile cache.
     */
    private static final long APPROX_3D_TILE_NODE_BYTES = 8L * 1024L;
    
    /**
     * Preferences node keyed by the Start class; this panel reads and writes its LogLevel and
     * ShowToolTips keys. The field initializer runs before the constructor body, so the node
     * exists when the stored values are loaded.
     */
    Preferences prefs_application = IOUtilities.getPreferences(Start.class);
    /**
     * The four stats labels are created in configureDisplayCachePanel, not in initComponents, so
     * they stay null until that method runs; every refresh method writes to them and must not be
     * called earlier.
     */
    private javax.swing.JLabel j2DMapTileCacheStatsLabel;
    private javax.swing.JLabel j3DMapTileCacheStatsLabel;
    private javax.swing.JLabel jGltfModelCacheStatsLabel;
    private javax.swing.JLabel jPrepared3DObjectCacheStatsLabel;
    
    /**
     * Order matters: initComponents creates every form field that the two configure methods and
     * the policy bindings use, and configureDisplayCachePanel creates the stats labels that its
     * own closing refresh writes to. Several setSelected calls below change state from what
     * initComponents set, and each such change fires that control's item listener, so loading a
     * value can also store it again or apply side effects.
     */
    public PreferencesPanel() {
        initComponents();
        configureAccountPanels();
        configureDisplayCachePanel();
        setPreferredSize(new Dimension(800, 500));
        
        try {
            // jReloadMostRecentWorldCheckBox starts unselected, so selecting it here fires its
            // item listener, which writes the same value back through WorldManagementUtilities; a
            // stored false leaves the box as it is and fires nothing.
            boolean reloadrecent = WorldManagementUtilities.reloadMostRecentWorldUponStartup();
            this.jReloadMostRecentWorldCheckBox.setSelected(reloadrecent);
        } catch (Exception e) {
            // Any failure reading the stored flag falls back to a selected box, which fires the
            // listener and tries to store true.
            this.jReloadMostRecentWorldCheckBox.setSelected(true);
        }
        try {
            // Read with default true from the WorldTimelineManager node. Selecting the box fires
            // its listener, which also records the current display position, so opening the panel
            // with this option on saves where the display is at that moment.
            boolean reloadrecent = IOUtilities.getPreferences(WorldTimelineManager.class).getBoolean("reloadMostRecentDisplayPosition",true);
            this.jReloadMostRecentDisplayPositionCheckBox.setSelected(reloadrecent);
        } catch (Exception e) {
            this.jReloadMostRecentDisplayPositionCheckBox.setSelected(true);
        }
        
        // Each call ties one form control to one policy object, after initComponents has already
        // given the control its text and default state; how the policy stores or reacts to the
        // value is defined in RenderPolicy.
        RenderPolicy.UseHiDPI.connectPolicyToCheckbox(this.jUseHiDPICheckBox);
        RenderPolicy.ShowLabels.connectPolicyToCheckbox(this.jShowNameLabelsCheckBox);
        RenderPolicy.ShowEventNames.connectPolicyToCheckbox(this.jShowEventLabelsCheckBox);
        RenderPolicy.ShowAnimations.connectPolicyToCheckbox(this.jShowAnimationsCheckBox);
        RenderPolicy.FillTerritories.connectPolicyToCheckbox(this.jFillTerritoriesCheckBox);
        RenderPolicy.RenderRoadsNaturally.connectPolicyToCheckbox(this.jRoadsAsNaturalCheckBox);
        // jAllowCandidatesCheckBox is bound here although it appears only on the OpenStreetMap
        // service tab built in configureAccountPanels.
        RenderPolicy.AllowCandidates.connectPolicyToCheckbox(this.jAllowCandidatesCheckBox);
        RenderPolicy.AllowWikiContent.connectPolicyToCheckbox(this.jAllowWikiContentCheckBox);
        RenderPolicy.AnimateSidebarOpening.connectPolicyToCheckbox(this.jAnimateOpeningSidebarCheckBox);
        // Button-group bindings for sidebar height, date detail and relationship display receive
        // radio buttons whose action commands initComponents set from the resource bundle.
        RenderPolicy.SidebarHeight.connectPolicyToButtonGroup(this.jSidebarHeightButtonGroup);
        RenderPolicy.Show3DOverviewInSidebar.connectPolicyToCheckbox(this.jShow3DOverviewInSidebarCheckBox);
        RenderPolicy.ShowLastSubpanelInSidebar.connectPolicyToCheckbox(this.jShowLastOpenSubpanel);
        RenderPolicy.DateDetail.connectPolicyToButtonGroup(this.jSidebarDatesButtonGroup);
        RenderPolicy.RelationshipDisplay.connectPolicyToButtonGroup(this.jRelationshipButtonGroup);
        
        // Visibility checkboxes use the per-type policy that getPolicyToShowExplicitObjectOfType
        // returns for each model TYPE constant, while selection checkboxes use named RenderPolicy
        // constants. The geographic row binds only its selectable box.
        RenderPolicy.getPolicyToShowExplicitObjectOfType(Nation.TYPE).connectPolicyToCheckbox(this.jNationVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(Province.TYPE).connectPolicyToCheckbox(this.jProvinceVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(CulturalGroup.TYPE).connectPolicyToCheckbox(this.jCulturalGroupVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(City.TYPE).connectPolicyToCheckbox(this.jCityVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(Neighborhood.TYPE).connectPolicyToCheckbox(this.jNeighborhoodVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(Road.TYPE).connectPolicyToCheckbox(this.jRoadVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(Building.TYPE).connectPolicyToCheckbox(this.jBuildingVisibleCheckBox);
        RenderPolicy.getPolicyToShowExplicitObjectOfType(Person.TYPE).connectPolicyToCheckbox(this.jPeopleVisibleCheckBox);        
        RenderPolicy.AllowNationSelection.connectPolicyToCheckbox(this.jNationSelectableCheckBox);
        RenderPolicy.AllowProvinceSelection.connectPolicyToCheckbox(this.jProvinceSelectableCheckBox);
        RenderPolicy.AllowCulturalGroupSelection.connectPolicyToCheckbox(this.jCulturalGroupSelectableCheckBox);
        RenderPolicy.AllowCitySelection.connectPolicyToCheckbox(this.jCitySelectableCheckBox);
        RenderPolicy.AllowNeighborhoodSelection.connectPolicyToCheckbox(this.jNeighborhoodSelectableCheckBox);
        RenderPolicy.AllowRoadSelection.connectPolicyToCheckbox(this.jRoadSelectableCheckBox);
        RenderPolicy.AllowBuildingSelection.connectPolicyToCheckbox(this.jBuildingSelectableCheckBox);
        RenderPolicy.AllowPeopleSelection.connectPolicyToCheckbox(this.jPeopleSelectableCheckBox);
        RenderPolicy.AllowGeographySelection.connectPolicyToCheckbox(this.jGeographicSelectableCheckBox);
        

        // Editor options bind the Edit tab controls; jWebpageInExternalCheckBox and
        // jShowTipsOnStartupCheckBox sit on the General tab but are bound to EditorPolicy as well.
        EditorPolicy.ShowLatLongOfSelectedVertex.connectPolicyToCheckbox(jShowLatLongForSelectedVertexCheckBox);
        EditorPolicy.ShowAnglesOf90And180Vertices.connectPolicyToCheckbox(jShowAnglesOfVerticesCheckBox);
        EditorPolicy.SyncEditorDateToDisplay.connectPolicyToCheckbox(jSyncEditorDateToDisplayDateCheckBox);
        EditorPolicy.BuiltOnThisDateDefault.connectPolicyToCheckbox(jBuiltOnThisDateDefaultCheckBox);
        EditorPolicy.StillExistsTodayDefault.connectPolicyToCheckbox(jStillExistsTodayDefaultCheckBox);
        EditorPolicy.ChainCreationAfterClickingDone.connectPolicyToCheckbox(jChainCreationAfterClickingDoneCheckBox);
        EditorPolicy.WarnForCommonKnowledgeCitation.connectPolicyToCheckbox(jWarnForCommonKnowledgeFactoidCheckBox);
        EditorPolicy.OneClickAutoStarts.connectPolicyToCheckbox(jOneClickStartsAutomaticallyCheckBox);
        EditorPolicy.OneClickAutoCompletesFactoid.connectPolicyToCheckbox(jOneClickEndsAutomaticallyCheckBox);
        EditorPolicy.OneClickClearsPriorVertices.connectPolicyToCheckbox(jOneClickClearsPriorVerticiesCheckBox);
        EditorPolicy.GeometrySimplification.connectPolicyToButtonGroup(jSimplifyGeometryButtonGroup);
        EditorPolicy.OpenWebpagesInExternalBrowser.connectPolicyToCheckbox(jWebpageInExternalCheckBox);
        EditorPolicy.ShowTipsOnStartup.connectPolicyToCheckbox(jShowTipsOnStartupCheckBox);
        EditorPolicy.MovementsAutoReflow.connectPolicyToCheckbox(jMovementsAutoReflowCheckBox);
        EditorPolicy.MovementsObeyMaxSpeed.connectPolicyToCheckbox(jMovementsObeyMaxSpeedCheckBox);
        EditorPolicy.OneDayStartAt9AM.connectPolicyToCheckbox(jOneDayStartAt9AMCheckBox);

        // The model combo is bound before the item listener is added, so any selection made while
        // binding does not reach the listener; the direct call after it sets the starting enabled
        // state of the temperature and service-tier controls.
        OpenAI.PreferredModelVersion.connectPolicyToComboBox(this.jOpenAIModelComboBox);
        OpenAI.PreferredModelTemperature.connectPolicyToFormattedTextField(this.jOpenAITemperatureFormattedTextField);
        OpenAI.PreferredServiceTier.connectPolicyToComboBox(this.jOpenAIServiceTierComboBox);
        // Only SELECTED events act, so switching models runs the update once instead of also on
        // the DESELECTED event of the old item.
        this.jOpenAIModelComboBox.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                updateOpenAIModelControls();
            }
        });
        updateOpenAIModelControls();
        
        // The status label keeps its bundle text unless signed in. The rate-limit check runs only
        // for a signed-in account, and both are read once, when the panel is built.
        if (Authentication.isSignedIn("OpenAI")) {
            if (OpenAI.isRateLimited()) {
                this.jOpenAIStatusLabel.setText("Signed in, but rate limited");
            } else {
                this.jOpenAIStatusLabel.setText("Signed in");
            }
        }
        
        GoogleGemini.PreferredModelVersion.connectPolicyToComboBox(this.jGoogleGeminiModelComboBox);
        // Same once-only status check as OpenAI, without a rate-limit branch.
        if (Authentication.isSignedIn("GoogleGemini")) {
            this.jGoogleGeminiStatusLabel.setText("Signed in");
        } 
        
        try {
            // getLogPath is concatenated directly with application.log, with no separator added
            // here. The html prefix lets a long path wrap inside the 365-pixel label width; an
            // IOException leaves a plain message instead.
            jLogLocationLabel.setText("<html><body>" + IOUtilities.getLogPath() + "application.log");
        } catch (IOException ex) {
            jLogLocationLabel.setText("Log location can not be accessed.");
            ex.printStackTrace();
        }
        
        // Replaces the String model from initComponents with Level objects, which the item
        // listener casts back to Level. The four entries run from INFO down to FINEST, so coarser
        // levels such as WARNING cannot be chosen in this panel. The model is raw, which lets it
        // hold Level objects in a combo declared for String.
        DefaultComboBoxModel logmodel = new DefaultComboBoxModel();
        logmodel.addElement(Level.INFO);
        logmodel.addElement(Level.FINE);
        logmodel.addElement(Level.FINER);
        logmodel.addElement(Level.FINEST);
        jLogLevelComboBox.setModel(logmodel);
        // Stored text that Level.parse rejects leaves INFO selected; the listener writes
        // Level.toString, such as "FINE". The listener was attached in initComponents, so
        // selecting a stored level other than INFO fires DESELECTED and SELECTED here. Both events
        // reapply the level to the root logger and rewrite the same preference. A parsed level
        // outside the four listed leaves INFO selected, because a non-editable combo box only
        // selects items already in its model.
        try {
            jLogLevelComboBox.setSelectedItem(Level.parse(prefs_application.get("LogLevel","INFO")));
        } catch (IllegalArgumentException ex) {
        }
        
        // Only the exact stored text TRUE selects the box, and a missing key counts as TRUE. Since
        // initComponents already selected it, only a stored non-TRUE value changes state, and that
        // fires the listener, which writes FALSE and turns tooltips off in ToolTipManager.
        jShowToolTipsCheckBox.setSelected("TRUE".equals(prefs_application.get("ShowToolTips", "TRUE")));
    }

    /**
     * Rebuilds jDisplayCachePanel from scratch: removeAll and the new BorderLayout discard what
     * initComponents set. A GridBagLayout content area holds a title in row 0, four cache groups
     * in rows 1 to 4, and an empty filler in row 5 with weighty 1 that takes all spare height so
     * the groups stay packed at the top. The clear button sits alone, right-aligned, in the south
     * strip.
     */
    private void configureDisplayCachePanel() {
        this.jDisplayCachePanel.removeAll();
        this.jDisplayCachePanel.setLayout(new BorderLayout(0, 10));
        this.jDisplayCachePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // 430 × 472 preferred size; 472 matches the preferred height initComponents gives the
        // General, View and Edit tabs.
        this.jDisplayCachePanel.setPreferredSize(new Dimension(430, 472));

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);

        JLabel titleLabel = new JLabel("Memory usage of display caches:");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 0);
        contentPanel.add(titleLabel, gridBagConstraints);

        // Each stats label is created and stored in its field before createDisplayCacheGroup
        // places it, so the refresh methods write to the same instance that the group displays.
        this.j2DMapTileCacheStatsLabel = new JLabel();
        JPanel tilePanel = createDisplayCacheGroup("2D map tiles", DisplayCachePolicy.Cache.TWO_D_MAP_TILES,
                "Decoded tile images:", j2DMapTileCacheStatsLabel);
        addDisplayCacheGroup(contentPanel, 1, tilePanel);

        this.j3DMapTileCacheStatsLabel = new JLabel();
        JPanel mapTilePanel = createDisplayCacheGroup("3D map tiles", DisplayCachePolicy.Cache.THREE_D_MAP_TILES,
                "Tile meshes and textures:", j3DMapTileCacheStatsLabel);
        addDisplayCacheGroup(contentPanel, 2, mapTilePanel);

        this.jGltfModelCacheStatsLabel = new JLabel();
        JPanel gltfPanel = createDisplayCacheGroup("3D model", DisplayCachePolicy.Cache.GLTF_MODELS,
                "Reusable model parts:", jGltfModelCacheStatsLabel);
        addDisplayCacheGroup(contentPanel, 3, gltfPanel);

        this.jPrepared3DObjectCacheStatsLabel = new JLabel();
        JPanel preparedPanel = createDisplayCacheGroup("Prepared 3D geometry", DisplayCachePolicy.Cache.PREPARED_3D_OBJECTS,
                "Reusable prepared objects:", jPrepared3DObjectCacheStatsLabel);
        addDisplayCacheGroup(contentPanel, 4, preparedPanel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        contentPanel.add(new JPanel(), gridBagConstraints);

        JButton clearButton = new JButton("Clear all caches now");
        // The listener only starts clearing; the stats labels are refreshed later, when the 3D
        // part of the clear completes.
        clearButton.addActionListener(evt -> clearAllDisplayCaches());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(clearButton);

        this.jDisplayCachePanel.add(contentPanel, BorderLayout.CENTER);
        this.jDisplayCachePanel.add(buttonPanel, BorderLayout.SOUTH);

        // First fill of all four labels, which needs the fields assigned above; the 3D group may
        // show a placeholder until its asynchronous snapshot arrives.
        refreshDisplayCacheStats();
    }

    /**
     * Builds one titled group: a caption and a size combo on row 0, and the caller's stats label
     * spanning both columns on row 1 with weightx 1, so long HTML text gets the full width. The
     * combo lists every DisplayCachePolicy.CacheSize value.
     */
    private JPanel createDisplayCacheGroup(String title, DisplayCachePolicy.Cache cache, String cacheLabel, JLabel statsLabel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));

        JLabel label = new JLabel(cacheLabel);
        java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = java.awt.GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 8, 8, 8);
        panel.add(label, constraints);

        JComboBox<DisplayCachePolicy.CacheSize> comboBox = new JComboBox<>(DisplayCachePolicy.CacheSize.values());
        // The stored size is selected before the listener is attached, so building the panel
        // neither writes the size back nor re-applies it to live caches.
        comboBox.setSelectedItem(DisplayCachePolicy.cacheSize(cache));
        comboBox.addActionListener(evt -> {
            Object selected = comboBox.getSelectedItem();
            // The pattern match skips a null selection. A change runs three steps in order: store
            // the new size, push it into the live caches of that kind, then refresh all four stats
            // labels, so the maximum shown reflects the new limit.
            if (selected instanceof DisplayCachePolicy.CacheSize cacheSize) {
                DisplayCachePolicy.cacheSize(cache, cacheSize);
                applyDisplayCachePolicy(cache);
                refreshDisplayCacheStats();
            }
        });
        constraints = new java.awt.GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.anchor = java.awt.GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 8, 8);
        panel.add(comboBox, constraints);

        statsLabel.setVerticalAlignment(JLabel.TOP);
        constraints = new java.awt.GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints.anchor = java.awt.GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 8, 4, 8);
        panel.add(statsLabel, constraints);

        return panel;
    }

    /**
     * Places a group in column 0 at the given row, stretched horizontally with weightx 1 and an
     * 8-pixel gap below. Rows must be distinct; the caller uses 1 to 4 because row 0 holds the
     * title and row 5 the filler.
     */
    private void addDisplayCacheGroup(JPanel contentPanel, int row, JPanel groupPanel) {
        java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 0, 8, 0);
        contentPanel.add(groupPanel, constraints);
    }

    /**
     * Pushes the stored size into live caches of one kind. For 2D it applies to each loaded tiled
     * layer, doing nothing when none is loaded; for 3D tiles it applies only when a tile layer
     * exists, otherwise the new size is only stored; glTF and prepared objects go through
     * GLTFImporter and the shared Prepared3DObjectCache. There is one case for each of the four
     * caches this panel shows.
     */
    private void applyDisplayCachePolicy(DisplayCachePolicy.Cache cache) {
        switch (cache) {
            case TWO_D_MAP_TILES -> current2DMapTileLayers().forEach(GeorectifiedTiledLayer::applyCacheSizePreference);
            case THREE_D_MAP_TILES -> {
                WorldMap3DLayer tileLayer = current3DMapTileLayer();
                if (tileLayer != null) {
                    tileLayer.applyCacheSizePreference();
                }
            }
            case GLTF_MODELS -> GLTFImporter.applyGltfCacheSizePreference();
            case PREPARED_3D_OBJECTS -> Prepared3DObjectCache.shared().applyCacheSizePreference();
        }
    }

    /**
     * Clears the 2D, glTF and prepared-object caches at once, then starts the 3D tile clear, which
     * returns a future. Starting from an already completed future means the completion step runs
     * even with no 3D layer, so the stats are refreshed in both cases. The display is repainted
     * immediately, without waiting for the 3D clear.
     */
    private void clearAllDisplayCaches() {
        current2DMapTileLayers().forEach(GeorectifiedTiledLayer::clearMemoryCache);
        GLTFImporter.clearGltfCaches();
        Prepared3DObjectCache.shared().clear();

        CompletableFuture<Void> clear3DMapTiles = CompletableFuture.completedFuture(null);
        WorldMap3DLayer tileLayer = current3DMapTileLayer();
        if (tileLayer != null) {
            clear3DMapTiles = tileLayer.clearTileCaches();
        }
        // whenComplete may run on whichever thread completes the future, so the refresh is posted
        // to the event dispatch thread. A failure is only logged; the refresh still runs and shows
        // whatever the 3D cache still holds.
        clear3DMapTiles.whenComplete((result, throwable) -> {
            if (throwable != null) {
                log.log(Level.WARNING, "Unable to clear 3D map tile caches.", throwable);
            }
            SwingUtilities.invokeLater(this::refreshDisplayCacheStats);
        });
        repaintDisplay();
    }

    /**
     * Updates the four labels in display order; the 2D, glTF and prepared-object figures are
     * computed now, while the 3D one may finish later.
     */
    private void refreshDisplayCacheStats() {
        refresh2DMapTileCacheStats();
        refresh3DMapTileCacheStats();
        refreshGltfModelCacheStats();
        refreshPrepared3DObjectCacheStats();
    }

    /**
     * Sums three figures over every loaded 2D layer, skipping layers whose memory cache is null:
     * protected tiles now, weak entries, and each layer's protected maximum. For example, two
     * layers holding 120 and 30 protected tiles with limits of 4,000 each show Current 150 and Max
     * 8,000. Byte figures come from TileMemoryCache.approximateBytesForTiles applied to the summed
     * counts.
     */
    private void refresh2DMapTileCacheStats() {
        List<GeorectifiedTiledLayer> tileLayers = current2DMapTileLayers();
        int currentCount = tileLayers.stream()
                .map(GeorectifiedTiledLayer::getMemoryCache)
                .filter(Objects::nonNull)
                .mapToInt(TileMemoryCache::getProtectedTileCount)
                .sum();
        int approximateEntryCount = tileLayers.stream()
                .map(GeorectifiedTiledLayer::getMemoryCache)
                .filter(Objects::nonNull)
                .mapToInt(TileMemoryCache::getApproximateEntryCount)
                .sum();
        // With no loaded layer the maximum is whatever the policy scales a base of 8,000 tiles to;
        // with layers whose caches are all null, the stream sums nothing and the maximum is 0.
        int maxCount = tileLayers.isEmpty()
                ? DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.TWO_D_MAP_TILES, 8000)
                : tileLayers.stream()
                .map(GeorectifiedTiledLayer::getMemoryCache)
                .filter(Objects::nonNull)
                .mapToInt(TileMemoryCache::getMaxProtectedTilesTotal)
                .sum();
        // Plural endings follow the counts: one layer gives 1 loaded cache and any other count
        // gives caches, and the weak-reference count works the same way. formatCount adds
        // grouping, so 12345 shows as 12,345 in an English locale.
        String detail = tileLayers.isEmpty() ? "No 2D tile cache is loaded yet."
                : "%s loaded cache%s, %s weak tile reference%s.".formatted(
                        formatCount(tileLayers.size()),
                        tileLayers.size() == 1 ? "" : "s",
                        formatCount(approximateEntryCount),
                        approximateEntryCount == 1 ? "" : "s");
        j2DMapTileCacheStatsLabel.setText(formatCacheStats(currentCount,
                TileMemoryCache.approximateBytesForTiles(currentCount),
                maxCount,
                TileMemoryCache.approximateBytesForTiles(maxCount),
                detail));
    }

    /**
     * Without a 3D tile layer no snapshot is taken: the maximum is built from policy-scaled bases
     * of 3,000 tile nodes, 256 textures and 8,000 decoded tiles, and the current figures are 0. If
     * scaling leaves the bases unchanged, the maximum count shown is 11,256.
     */
    private void refresh3DMapTileCacheStats() {
        WorldMap3DLayer tileLayer = current3DMapTileLayer();
        if (tileLayer == null) {
            int maxTileNodes = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, 3000);
            int maxFxImages = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, 256);
            int maxDecodedTiles = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, 8000);
            int maxCount = maxTileNodes + maxFxImages + maxDecodedTiles;
            long maxBytes = approximate3DMapTileBytes(maxTileNodes, maxFxImages, maxDecodedTiles);
            j3DMapTileCacheStatsLabel.setText(formatCacheStats(0, 0, maxCount, maxBytes, "The 3D map has not been opened yet."));
            return;
        }

        // A placeholder shows while the layer builds its snapshot; the snapshot future may
        // complete off the event thread, so the label update is posted back with invokeLater. If
        // that future fails, thenAccept does not run and the placeholder text stays.
        j3DMapTileCacheStatsLabel.setText("<html><body>Updating cache estimate...</body></html>");
        tileLayer.cacheSnapshot().thenAccept(snapshot -> SwingUtilities.invokeLater(() -> {
            // Current and maximum each add three parts: tile nodes, textures and protected decoded
            // tiles. For example 10 nodes, 4 textures and 20 decoded tiles give 34 entries,
            // estimated as 10 × 8,192 bytes plus approximateBytesForTiles of 4 and of 20.
            int currentCount = snapshot.tileNodeCount()
                    + snapshot.fxImageCount()
                    + snapshot.protectedMemoryTileCount();
            int maxCount = snapshot.maxRetainedTileNodesTotal()
                    + snapshot.maxFxImagesTotal()
                    + snapshot.maxProtectedMemoryTilesTotal();
            String detail = "%s tile node%s, %s texture%s, %s decoded tile%s.".formatted(
                    formatCount(snapshot.tileNodeCount()),
                    snapshot.tileNodeCount() == 1 ? "" : "s",
                    formatCount(snapshot.fxImageCount()),
                    snapshot.fxImageCount() == 1 ? "" : "s",
                    formatCount(snapshot.protectedMemoryTileCount()),
                    snapshot.protectedMemoryTileCount() == 1 ? "" : "s");
            // Weak decoded references are mentioned only when the approximate count exceeds the
            // protected count: 25 approximate against 20 protected appends 25 weak decoded tile
            // references, while 20 against 20 appends nothing.
            if (snapshot.approximateMemoryTileCount() > snapshot.protectedMemoryTileCount()) {
                detail += " %s weak decoded tile reference%s.".formatted(
                        formatCount(snapshot.approximateMemoryTileCount()),
                        snapshot.approximateMemoryTileCount() == 1 ? "" : "s");
            }
            j3DMapTileCacheStatsLabel.setText(formatCacheStats(currentCount,
                    approximate3DMapTileBytes(snapshot.tileNodeCount(), snapshot.fxImageCount(), snapshot.protectedMemoryTileCount()),
                    maxCount,
                    approximate3DMapTileBytes(
                            snapshot.maxRetainedTileNodesTotal(),
                            snapshot.maxFxImagesTotal(),
                            snapshot.maxProtectedMemoryTilesTotal()),
                    detail));
        }));
    }

    /**
     * Reads one snapshot synchronously from GLTFImporter and uses its counts and byte estimates as
     * they are, computing nothing here. Mesh plurals use es, so 1 gives triangle mesh and 3 gives
     * triangle meshes, while materials take s.
     */
    private void refreshGltfModelCacheStats() {
        GLTFImporter.GltfCacheSnapshot snapshot = GLTFImporter.getGltfCacheSnapshot();
        String detail = "%s material%s, %s triangle mesh%s, %s polygon mesh%s.".formatted(
                formatCount(snapshot.materialCount()),
                snapshot.materialCount() == 1 ? "" : "s",
                formatCount(snapshot.triangleMeshCount()),
                snapshot.triangleMeshCount() == 1 ? "" : "es",
                formatCount(snapshot.polygonMeshCount()),
                snapshot.polygonMeshCount() == 1 ? "" : "es");
        jGltfModelCacheStatsLabel.setText(formatCacheStats(snapshot.totalCount(),
                snapshot.approximateCurrentBytes(),
                snapshot.maxEntriesTotal(),
                snapshot.approximateMaxBytes(),
                detail));
    }

    /**
     * Size, byte estimate and both limits come straight from the shared cache's own getters;
     * nothing is estimated in this panel for this group.
     */
    private void refreshPrepared3DObjectCacheStats() {
        Prepared3DObjectCache cache = Prepared3DObjectCache.shared();
        jPrepared3DObjectCacheStatsLabel.setText(formatCacheStats(cache.size(),
                cache.approximateBytes(),
                cache.getMaxPreparedObjects(),
                cache.getMaxPreparedBytes(),
                "Territory, footprint, and parsed model preparation data."));
    }

    /**
     * Collects 2D tiled layers from two sources: the loaded maps of PlanetMap.EARTH when it is
     * set, then each data source layer that is a GeorectifiedTiledLayer and not already listed, so
     * a layer reachable both ways is counted once. An exception while reading data sources is
     * logged at FINE and the layers gathered before it are kept. The result is an unmodifiable
     * copy.
     */
    private List<GeorectifiedTiledLayer> current2DMapTileLayers() {
        ArrayList<GeorectifiedTiledLayer> layers = new ArrayList<>();
        if (PlanetMap.EARTH != null) {
            layers.addAll(PlanetMap.EARTH.loadedMaps());
        }

        try {
            ApplicationFrame frame = ApplicationFrame.getApplicationFrame();
            if (frame != null && frame.getDataSourceManager() != null) {
                frame.getDataSourceManager().getDataSources().stream()
                        .map(DataSourceHandler::getLayer)
                        .filter(GeorectifiedTiledLayer.class::isInstance)
                        .map(GeorectifiedTiledLayer.class::cast)
                        .filter(layer -> !layers.contains(layer))
                        .forEach(layers::add);
            }
        } catch (Exception e) {
            log.log(Level.FINE, "Unable to inspect 2D map tile caches.", e);
        }

        return List.copyOf(layers);
    }

    /**
     * Walks frame, display, 3D adapter and its map, returning null at the first missing link, for
     * example before the 3D map has been opened. Any exception along the way is logged at FINE and
     * also yields null, so callers handle only the null case.
     */
    private WorldMap3DLayer current3DMapTileLayer() {
        try {
            ApplicationFrame frame = ApplicationFrame.getApplicationFrame();
            if (frame == null || frame.getDisplay() == null) {
                return null;
            }

            Display3DAdapter world3DLayer = frame.getDisplay().getWorldMap3D();
            if (world3DLayer == null || world3DLayer.getMap3D() == null) {
                return null;
            }

            return world3DLayer.getMap3D().getTileLayer();
        } catch (Exception e) {
            log.log(Level.FINE, "Unable to inspect 3D map tile caches.", e);
            return null;
        }
    }

    /**
     * The node count is clamped at zero and multiplied as a long, so 3,000 nodes give 24,576,000
     * bytes without int overflow. Textures and decoded tiles are both priced by
     * TileMemoryCache.approximateBytesForTiles and passed without clamping.
     */
    private long approximate3DMapTileBytes(int tileNodeCount, int fxImageCount, int decodedTileCount) {
        return Math.max(0, tileNodeCount) * APPROX_3D_TILE_NODE_BYTES
                + TileMemoryCache.approximateBytesForTiles(fxImageCount)
                + TileMemoryCache.approximateBytesForTiles(decodedTileCount);
    }

    /**
     * Produces HTML with both figures on the first line and the detail after a br. For example
     * counts 150 and 8,000 with 1,572,864 and 83,886,080 bytes give Current: 150 entries (~1.5
     * MB). Max: 8,000 entries (~80.0 MB). The detail is inserted as it is, so it may carry its own
     * markup.
     */
    private String formatCacheStats(int currentCount, long currentBytes, int maxCount, long maxBytes, String detail) {
        return "<html><body>Current: " + formatCount(currentCount) + " entries (~" + formatBytes(currentBytes) + "). "
                + "Max: " + formatCount(maxCount) + " entries (~" + formatBytes(maxBytes) + ").<br>"
                + detail + "</body></html>";
    }

    /**
     * Uses the default locale's grouping separator; int arguments widen to long, and negative
     * values keep their sign.
     */
    private String formatCount(long count) {
        return String.format("%,d", count);
    }

    /**
     * Picks the largest binary unit the value reaches and prints one decimal: 1,023 gives 1023 B,
     * 1,536 gives 1.5 KB, 1,048,576 gives 1.0 MB and 5,368,709,120 gives 5.0 GB. Anything below
     * 1,024, negatives included, is printed as raw bytes without grouping.
     */
    private String formatBytes(long bytes) {
        if (bytes >= 1_073_741_824L) {
            return String.format("%.1f GB", bytes / 1_073_741_824D);
        }
        if (bytes >= 1_048_576L) {
            return String.format("%.1f MB", bytes / 1_048_576D);
        }
        if (bytes >= 1024L) {
            return String.format("%.1f KB", bytes / 1024D);
        }
        return bytes + " B";
    }

    /**
     * Repaints only when a frame and display exist; any exception is logged at FINE, so clearing
     * caches does not fail because of the repaint.
     */
    private void repaintDisplay() {
        try {
            ApplicationFrame frame = ApplicationFrame.getApplicationFrame();
            if (frame != null && frame.getDisplay() != null) {
                frame.getDisplay().repaint();
            }
        } catch (Exception e) {
            log.log(Level.FINE, "Unable to repaint display after clearing caches.", e);
        }
    }

    /**
     * Replaces the panel's border with an empty 10-pixel margin, dropping any border it had, and
     * returns the same panel so the call can sit inside addTab.
     */
    private JPanel prepareAccountPanelForTab(JPanel panel) {
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    /**
     * removeAll drops the two service tabs that initComponents added, then eight tabs are added in
     * a fixed order: the form-built OpenAI panel as it is, the form-built Gemini panel wrapped,
     * and the rest built in code. The default-service combo is bound before its listener is added,
     * and the final call selects the tab for whatever the binding left selected, since no listener
     * saw that selection.
     */
    private void configureAccountPanels() {
        this.jServicesTabbedPane.removeAll();
        // Scroll layout keeps all eight service tabs on one row instead of wrapping them into
        // several.
        this.jServicesTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        AIService.DefaultTextService.connectPolicyToComboBox(this.jDefaultTextServiceComboBox);
        this.jDefaultTextServiceComboBox.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                // getItem is the newly selected entry, so choosing a default service also brings
                // that service's settings tab to the front.
                selectAccountTabForDefaultService(evt.getItem());
            }
        });
        addAccountPanel("OpenAI", this.jOpenAIAccountPanel);
        addAccountPanel("Google Gemini", createGoogleGeminiPreferencesPanel());
        addAccountPanel("Anthropic Claude", createAnthropicAccountPanel());
        addAccountPanel("Llama", createLlamaPreferencesPanel());
        addAccountPanel("Segment Anything", createSAMPreferencesPanel());
        addAccountPanel("Meshy", createMeshyPreferencesPanel());
        addAccountPanel("OpenStreetMap", createOpenStreetMapPreferencesPanel());
        addAccountPanel("Zotero", createZoteroPreferencesPanel());
        selectAccountTabForDefaultService(this.jDefaultTextServiceComboBox.getSelectedItem());
    }

    private void addAccountPanel(String title, JPanel panel) {
        this.jServicesTabbedPane.addTab(title, prepareAccountPanelForTab(panel));
    }

    /**
     * Maps the service name to a tab title and selects the first tab with exactly that title. A
     * null name, or one with no matching tab, leaves the current tab selected; a name equal to
     * Anthropic Claude, for example, selects that tab directly.
     */
    private void selectAccountTabForDefaultService(Object serviceName) {
        if (jServicesTabbedPane == null || serviceName == null) {
            return;
        }
        String tabTitle = accountTabTitleForDefaultService(serviceName.toString());
        for (int index = 0; index < jServicesTabbedPane.getTabCount(); index++) {
            if (Objects.equals(tabTitle, jServicesTabbedPane.getTitleAt(index))) {
                jServicesTabbedPane.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Only the Ollama provider name is translated, to the Llama tab that holds both local Llama
     * options; every other name is used unchanged as the tab title.
     */
    private String accountTabTitleForDefaultService(String serviceName) {
        if (AIService.DefaultTextServiceProvider.OLLAMA.toString().equals(serviceName)) {
            return "Llama";
        }
        return serviceName;
    }

    /**
     * Adds an image-model row beneath the form-built Gemini panel. Adding
     * jGoogleGeminiAccountPanel to the wrapper detaches it from any earlier parent, because a
     * Swing component has one parent at a time.
     */
    private JPanel createGoogleGeminiPreferencesPanel() {
        JComboBox<String> imageModelComboBox = new JComboBox<>();
        GoogleGemini.PreferredImageModelVersion.connectPolicyToComboBox(imageModelComboBox);
        imageModelComboBox.setPreferredSize(new Dimension(250, imageModelComboBox.getPreferredSize().height));

        JLabel imageModelLabel = new JLabel(NbBundle.getMessage(PreferencesPanel.class,
                "PreferencesPanel.googleGeminiImageModel.text"));
        imageModelLabel.setLabelFor(imageModelComboBox);
        // Both captions get the wider of their two preferred widths so the combo boxes line up:
        // captions 90 and 120 pixels wide both become 120. The 15-pixel left border and 18-pixel
        // strut repeat the gap and spacing the form layout gives jLabel25, and the 250-pixel combo
        // width matches the text-model combo.
        int labelWidth = Math.max(jLabel25.getPreferredSize().width, imageModelLabel.getPreferredSize().width);
        jLabel25.setPreferredSize(new Dimension(labelWidth, jLabel25.getPreferredSize().height));
        imageModelLabel.setPreferredSize(new Dimension(labelWidth, imageModelLabel.getPreferredSize().height));

        JPanel imageModelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        imageModelPanel.setBorder(BorderFactory.createEmptyBorder(6, 15, 0, 0));
        imageModelPanel.add(imageModelLabel);
        imageModelPanel.add(Box.createHorizontalStrut(18));
        imageModelPanel.add(imageModelComboBox);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.jGoogleGeminiAccountPanel, BorderLayout.NORTH);
        panel.add(imageModelPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Status text is computed once, when the panel is built; a later instance of the panel
     * computes it afresh. The button closes the dialog before starting the Anthropic sign-in.
     */
    private JPanel createAnthropicAccountPanel() {
        JComboBox<String> modelComboBox = new JComboBox<>();
        AnthropicClaude.PreferredModelVersion.connectPolicyToComboBox(modelComboBox);
        JButton signInButton = new JButton("Sign In");
        signInButton.addActionListener(evt -> signInAndClose(AnthropicClaude.class));
        return createAccountPreferencesPanel(
                Authentication.isSignedIn("AnthropicClaude") ? "Signed in" : "Not signed in",
                signInButton,
                AnthropicClaude.DESCRIPTION_ANTHROPICCLAUDE.trim(),
                "Preferred model:",
                modelComboBox);
    }

    /**
     * Lays out a three-column grid of service, status and preferred model: a header row, a DJL row
     * bound to Llama.PreferredModelVersion, and an Ollama row filled in later by an asynchronous
     * query. Only the model column has weightx 1, so the combo boxes take the spare width.
     */
    private JPanel createLlamaPreferencesPanel() {
        JComboBox<String> djlModelComboBox = new JComboBox<>();
        Llama.PreferredModelVersion.connectPolicyToComboBox(djlModelComboBox);
        JComboBox<String> ollamaModelComboBox = new JComboBox<>();
        // The enabled check keeps entries such as Checking local models... and Not available from
        // being stored as the preferred Ollama model, because the combo stays disabled whenever it
        // holds one of them.
        ollamaModelComboBox.addActionListener(evt -> {
            if (ollamaModelComboBox.isEnabled() && ollamaModelComboBox.getSelectedItem() != null) {
                Llama.preferredOllamaModel(ollamaModelComboBox.getSelectedItem().toString());
            }
        });
        JLabel ollamaStatusLabel = new JLabel("Checking...");
        // Placeholder entry shown until applyOllamaConfiguration installs the real model list.
        ollamaModelComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Checking local models..."}));
        ollamaModelComboBox.setEnabled(false);

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 8, 12);
        optionsPanel.add(new JLabel("Service:"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 8, 12);
        optionsPanel.add(new JLabel("Status:"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        optionsPanel.add(new JLabel("Preferred model:"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 8, 12);
        optionsPanel.add(new JLabel("DJL Llama"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 8, 12);
        optionsPanel.add(new JLabel("Runs locally"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 8, 0);
        optionsPanel.add(djlModelComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        optionsPanel.add(new JLabel("Ollama"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        optionsPanel.add(ollamaStatusLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        optionsPanel.add(ollamaModelComboBox, gridBagConstraints);

        // Started before the panel is returned; the callbacks capture this status label and combo,
        // so the results land in these exact components whenever they arrive.
        refreshOllamaConfiguration(ollamaStatusLabel, ollamaModelComboBox);

        return createAccountPreferencesPanel(
                "Runs locally, no sign-in required",
                null,
                Llama.DESCRIPTION_LLAMA.trim(),
                "Configuration:",
                optionsPanel);
    }

    /**
     * Runs Llama.getOllamaConfiguration on the common fork-join pool. Any failure becomes a
     * NOT_INSTALLED status with no models, so the label shows that state instead of staying on
     * Checking..., and the result is applied on the event dispatch thread.
     */
    private void refreshOllamaConfiguration(JLabel statusLabel, JComboBox<String> modelComboBox) {
        CompletableFuture.supplyAsync(Llama::getOllamaConfiguration)
                .exceptionally(ex -> {
                    log.log(Level.FINE, "Could not query Ollama status.", ex);
                    return new Llama.OllamaConfiguration(Llama.OllamaStatus.NOT_INSTALLED, List.of());
                })
                .thenAccept(config -> SwingUtilities.invokeLater(() -> applyOllamaConfiguration(config, statusLabel, modelComboBox)));
    }

    /**
     * With no models the combo shows one entry, No models available when Ollama is connected and
     * Not available otherwise, and stays disabled. With models it selects the stored preferred
     * model if listed, else the first model, which is then stored. For models [m1, m2]: preferred
     * m2 selects m2; preferred null or m3 selects m1 and saves m1.
     */
    private void applyOllamaConfiguration(Llama.OllamaConfiguration config, JLabel statusLabel, JComboBox<String> modelComboBox) {
        statusLabel.setText(config.status().toString());
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        if (config.models().isEmpty()) {
            model.addElement(config.status() == Llama.OllamaStatus.INSTALLED_AND_CONNECTED
                    ? "No models available" : "Not available");
            modelComboBox.setEnabled(false);
            modelComboBox.setModel(model);
            return;
        }
        // setModel and setSelectedItem run while the combo is still disabled from construction, so
        // its action listener stores nothing; the else branch therefore saves the fallback itself,
        // and enabling comes last so that later user choices are stored.
        config.models().forEach(model::addElement);
        modelComboBox.setModel(model);
        String preferredModel = Llama.preferredOllamaModel();
        if (preferredModel != null && config.models().contains(preferredModel)) {
            modelComboBox.setSelectedItem(preferredModel);
        } else {
            modelComboBox.setSelectedItem(config.models().getFirst());
            Llama.preferredOllamaModel(config.models().getFirst());
        }
        modelComboBox.setEnabled(true);
    }

    /**
     * Two radio buttons in one group, labelled and given action commands from the resource bundle,
     * stacked in a one-column grid. The SegmentAnything policy is bound only after both buttons
     * are in the group, so it receives the complete set of choices.
     */
    private JPanel createSAMPreferencesPanel() {
        JPanel radioPanel = new JPanel(new GridBagLayout());
        radioPanel.setOpaque(false);
        ButtonGroup samButtonGroup = new ButtonGroup();
        JRadioButton tinyButton = new JRadioButton(NbBundle.getMessage(PreferencesPanel.class,
                "PreferencesPanel.jSAMtinyRadioButton.text"));
        tinyButton.setActionCommand(NbBundle.getMessage(PreferencesPanel.class,
                "PreferencesPanel.jSAMtinyRadioButton.actionCommand"));
        tinyButton.setOpaque(false);
        samButtonGroup.add(tinyButton);
        JRadioButton largeButton = new JRadioButton(NbBundle.getMessage(PreferencesPanel.class,
                "PreferencesPanel.jSAMlargeRadioButton.text"));
        largeButton.setActionCommand(NbBundle.getMessage(PreferencesPanel.class,
                "PreferencesPanel.jSAMlargeRadioButton.actionCommand"));
        largeButton.setOpaque(false);
        samButtonGroup.add(largeButton);

        GridBagConstraints radioConstraints = new GridBagConstraints();
        radioConstraints.gridx = 0;
        radioConstraints.gridy = 0;
        radioConstraints.anchor = GridBagConstraints.WEST;
        radioConstraints.insets = new Insets(0, 0, 6, 0);
        radioPanel.add(tinyButton, radioConstraints);

        radioConstraints = new GridBagConstraints();
        radioConstraints.gridx = 0;
        radioConstraints.gridy = 1;
        radioConstraints.anchor = GridBagConstraints.WEST;
        radioPanel.add(largeButton, radioConstraints);

        SegmentAnything.PreferredModelVersion.connectPolicyToButtonGroup(samButtonGroup);
        return createAccountPreferencesPanel(
                "Runs locally, no sign-in required",
                null,
                "<html><body>Segment Anything uses a local image segmentation model. Choose the faster smaller model or the slower larger one depending on your machine and the accuracy you want.</body></html>",
                "Preferred model:",
                radioPanel);
    }

    /**
     * Status is read once at build time; the sign-in button closes the dialog before starting the
     * Meshy sign-in. The 3D model combo is bound to Meshy.PreferredModelVersion and stretches
     * across the second column.
     */
    private JPanel createMeshyPreferencesPanel() {
        JButton signInButton = new JButton("Sign In");
        signInButton.addActionListener(evt -> signInAndClose(Meshy.class));

        JComboBox<String> model3DComboBox = new JComboBox<>();
        Meshy.PreferredModelVersion.connectPolicyToComboBox(model3DComboBox);

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        optionsPanel.add(new JLabel("3D model:"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        optionsPanel.add(model3DComboBox, gridBagConstraints);
        return createAccountPreferencesPanel(
                Authentication.isSignedIn("Meshy") ? "Signed in" : "Not signed in",
                signInButton,
                "<html><body>Meshy.ai is reserved here for image generation and 3D model generation workflows. "
                        + "Text analysis methods are intentionally unsupported in this service skeleton.</body></html>",
                "Configuration:",
                optionsPanel);
    }

    /**
     * Reuses the form's jAllowCandidatesCheckBox, which initComponents creates and labels but puts
     * in no container, so this panel is its only place on screen.
     */
    private JPanel createOpenStreetMapPreferencesPanel() {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        optionsPanel.add(this.jAllowCandidatesCheckBox, gridBagConstraints);

        return createAccountPreferencesPanel(
                "No sign-in required",
                null,
                "<html><body>OpenStreetMap powers candidate object suggestions and related map discovery tools without requiring a separate account.</body></html>",
                "Preferences:",
                optionsPanel);
    }

    /**
     * All starting values, the enabled flag, local or web source, user ID and key state, are read
     * once from ZoteroService and Authentication. Each control then writes straight back on
     * change, with no separate save step: the checkbox, the two radio buttons, every edit to the
     * user ID field, and the API key button.
     */
    private JPanel createZoteroPreferencesPanel() {
        JCheckBox enabled = new JCheckBox(
                "Show Zotero in the Data Source Library", ZoteroService.isEnabled());
        // Exactly one radio starts selected because their states are complements of useLocalAPI,
        // so the group never has two selected buttons to resolve.
        JRadioButton local = new JRadioButton(
                "Zotero desktop (localhost)", ZoteroService.useLocalAPI());
        JRadioButton web = new JRadioButton(
                "Zotero web service", !ZoteroService.useLocalAPI());
        ButtonGroup sourceGroup = new ButtonGroup();
        sourceGroup.add(local);
        sourceGroup.add(web);
        // Sixteen columns wide, holding the stored user ID as its starting text.
        JTextField userID = new JTextField(ZoteroService.userID(), 16);
        JButton apiKey = new JButton(Authentication.isSignedIn("Zotero")
                ? "Change API Key" : "Set API Key");
        JLabel status = new JLabel(" ");
        JButton test = new JButton("Test Connection");

        JPanel options = new JPanel(new GridBagLayout());
        options.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 8, 0);
        options.add(enabled, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 8, 0);
        options.add(createDescriptionLabel(
                "<html><body>You can allow the local Zotero desktop app to share its library with other local applications by enabling "
                        + "“Allow other applications on this computer to communicate with Zotero” in Zotero Settings → Advanced → Miscellaneous."
                        + "</body></html>"), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        options.add(local, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 8, 0);
        options.add(web, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 20, 8, 8);
        options.add(new JLabel("Numeric user ID:"), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 8, 0);
        options.add(userID, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 8, 0);
        options.add(apiKey, gbc);

        JPanel testPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        testPanel.setOpaque(false);
        testPanel.add(test);
        testPanel.add(Box.createHorizontalStrut(10));
        testPanel.add(status);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        options.add(testPanel, gbc);

        // The user ID field and API key button matter only for the web service, so both are
        // enabled exactly when the web radio is selected; the runnable runs after each radio
        // change and once before the panel is returned.
        Runnable updateWebControls = () -> {
            userID.setEnabled(web.isSelected());
            apiKey.setEnabled(web.isSelected());
        };
        enabled.addActionListener(evt ->
                ZoteroService.setEnabled(enabled.isSelected()));
        local.addActionListener(evt -> {
            ZoteroService.setUseLocalAPI(true);
            updateWebControls.run();
        });
        web.addActionListener(evt -> {
            ZoteroService.setUseLocalAPI(false);
            updateWebControls.run();
        });
        // Every insert, removal or attribute change saves the whole text, so the stored ID follows
        // each keystroke, including an empty field once everything is deleted.
        userID.getDocument().addDocumentListener(new DocumentListener() {
            private void save() {
                ZoteroService.setUserID(userID.getText());
            }
            @Override public void insertUpdate(DocumentEvent evt) { save(); }
            @Override public void removeUpdate(DocumentEvent evt) { save(); }
            @Override public void changedUpdate(DocumentEvent evt) { save(); }
        });
        // signin is called on the event thread and the button text is recomputed right after it
        // returns, so it reads Change API Key only if a key is present at that moment.
        apiKey.addActionListener(evt -> {
            Authentication.signin("Zotero");
            apiKey.setText(Authentication.isSignedIn("Zotero")
                    ? "Change API Key" : "Set API Key");
        });
        // Saves the user ID again, disables the button and shows Checking..., then tests on a
        // background thread. Each label change and the re-enable are posted back to the event
        // thread; finally re-enables the button whether the test succeeded or threw. A failure
        // shows the exception message, which reads null when the exception carries none.
        test.addActionListener(evt -> {
            ZoteroService.setUserID(userID.getText());
            test.setEnabled(false);
            status.setText("Checking...");
            CompletableFuture.runAsync(() -> {
                try {
                    new ZoteroService().testConnection();
                    SwingUtilities.invokeLater(() -> status.setText("Connected"));
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() ->
                            status.setText("Not connected: " + ex.getMessage()));
                } finally {
                    SwingUtilities.invokeLater(() -> test.setEnabled(true));
                }
            });
        });

        // Sets the starting enabled state of the web-only controls before the panel is shown.
        updateWebControls.run();
        return createAccountPreferencesPanel(
                ZoteroService.isConfigured() ? "Configured" : "Not configured",
                null,
                "<html><body>Browse Zotero collections in My Library and import PDF attachments "
                        + "through Running Reality's existing PDF tools.</body></html>",
                "Connection:",
                options);
    }

    /**
     * A null selection becomes an empty name before the OpenAI capability checks. jLabel1, laid
     * out beside the temperature field, is enabled together with it, and the tier label with the
     * tier combo, so each caption greys out along with its control.
     */
    private void updateOpenAIModelControls() {
        String modelName = Objects.toString(this.jOpenAIModelComboBox.getSelectedItem(), "");
        boolean temperatureEnabled = OpenAI.supportsCustomTemperature(modelName);
        boolean serviceTierEnabled = OpenAI.supportsServiceTier(modelName);
        this.jLabel1.setEnabled(temperatureEnabled);
        this.jOpenAITemperatureFormattedTextField.setEnabled(temperatureEnabled);
        this.jOpenAIServiceTierLabel.setEnabled(serviceTierEnabled);
        this.jOpenAIServiceTierComboBox.setEnabled(serviceTierEnabled);
    }

    /**
     * Shared four-row layout for the code-built service tabs: status, optionally with an action
     * button pushed to the top-right by weightx 1; a description across both columns; the caption
     * with the caller's component; and an empty filler with weighty 1 that takes leftover height
     * so the content stays at the top. A null button leaves row 0 with the status label alone.
     */
    private JPanel createAccountPreferencesPanel(String statusText, JButton actionButton, String descriptionText, String modelLabelText, Component modelComponent) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        panel.add(createStatusLabel(statusText), gridBagConstraints);

        if (actionButton != null) {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(0, 10, 10, 0);
            panel.add(actionButton, gridBagConstraints);
        }

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        panel.add(createDescriptionLabel(descriptionText), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 12);
        panel.add(new JLabel(modelLabelText), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        panel.add(modelComponent, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        panel.add(new JPanel(), gridBagConstraints);

        return panel;
    }

    /**
     * Dark green text (0, 102, 0), the lightbulb icon and top alignment, the same styling
     * initComponents gives jLabel15 and jLabel26, so code-built and form-built service tabs look
     * alike. HTML text lets long descriptions wrap.
     */
    private JLabel createDescriptionLabel(String descriptionText) {
        JLabel label = new JLabel(descriptionText);
        label.setForeground(new Color(0, 102, 0));
        label.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png")));
        label.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        label.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        return label;
    }

    /**
     * Same icon and 8-pixel icon gap as the form-built OpenAI and Gemini status labels.
     */
    private JLabel createStatusLabel(String statusText) {
        JLabel label = new JLabel(statusText);
        label.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/226.png")));
        label.setIconTextGap(8);
        return label;
    }

    /**
     * Disposes the root window only when it is a JDialog, then starts sign-in for the given
     * service class, so the sign-in flow begins with the preferences dialog already closed; any
     * other root is left open.
     */
    private void signInAndClose(Class serviceClass) {
        Component dialog = SwingUtilities.getRoot(this);
        if (dialog instanceof JDialog rootDialog) {
            rootDialog.dispose();
        }
        Authentication.signin(serviceClass);
    }

    /**
     * Builds the full panel, then selects the outer tab whose title equals tabname; an unknown
     * name leaves the first tab selected.
     */
    public PreferencesPanel(String tabname) {
        this();
        setTab(tabname);
    }

    /**
     * Called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // Button groups are created first so radio buttons can join them as each one is configured
        // below.
        jDetailLevelButtonGroup = new javax.swing.ButtonGroup();
        jSimplifyGeometryButtonGroup = new javax.swing.ButtonGroup();
        jSidebarHeightButtonGroup = new javax.swing.ButtonGroup();
        jSidebarDatesButtonGroup = new javax.swing.ButtonGroup();
        jRelationshipButtonGroup = new javax.swing.ButtonGroup();
        // Outer tab pane; its seven tabs are added in order General, View, Sidebar, Select, Edit,
        // Accounts and the jRRAccountTabPanel tab, with titles from the bundle that setTab matches
        // against.
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jGeneralPanel = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jReloadMostRecentWorldCheckBox = new javax.swing.JCheckBox();
        jReloadMostRecentDisplayPositionCheckBox = new javax.swing.JCheckBox();
        jWebpageInExternalCheckBox = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();
        jLogLevelComboBox = new javax.swing.JComboBox<>();
        jLabel19 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        jLogLocationLabel = new javax.swing.JLabel();
        jLabel22 = new javax.swing.JLabel();
        jLabel23 = new javax.swing.JLabel();
        jLogViewButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jShowTipsOnStartupCheckBox = new javax.swing.JCheckBox();
        jShowToolTipsCheckBox = new javax.swing.JCheckBox();
        jViewPanel = new javax.swing.JPanel();
        jDisplayPrefsPanel = new javax.swing.JPanel();
        jUseHiDPICheckBox = new javax.swing.JCheckBox();
        jShowNameLabelsCheckBox = new javax.swing.JCheckBox();
        jShowEventLabelsCheckBox = new javax.swing.JCheckBox();
        jShowAnimationsCheckBox = new javax.swing.JCheckBox();
        jFillTerritoriesCheckBox = new javax.swing.JCheckBox();
        jRoadsAsNaturalCheckBox = new javax.swing.JCheckBox();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton3 = new javax.swing.JRadioButton();
        jRadioButton4 = new javax.swing.JRadioButton();
        jLabel2 = new javax.swing.JLabel();
        jDisplayCachePanel = new javax.swing.JPanel();
        jSidebarPanel = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel9 = new javax.swing.JLabel();
        jRadioButton5 = new javax.swing.JRadioButton();
        jRadioButton6 = new javax.swing.JRadioButton();
        jRadioButton7 = new javax.swing.JRadioButton();
        jAnimateOpeningSidebarCheckBox = new javax.swing.JCheckBox();
        jLabel27 = new javax.swing.JLabel();
        jShow3DOverviewInSidebarCheckBox = new javax.swing.JCheckBox();
        jShowLastOpenSubpanel = new javax.swing.JCheckBox();
        jAllowWikiContentCheckBox = new javax.swing.JCheckBox();
        jPanel9 = new javax.swing.JPanel();
        jRadioButton12 = new javax.swing.JRadioButton();
        jRadioButton11 = new javax.swing.JRadioButton();
        jLabel17 = new javax.swing.JLabel();
        jRadioButton10 = new javax.swing.JRadioButton();
        jRadioButton9 = new javax.swing.JRadioButton();
        jRadioButton8 = new javax.swing.JRadioButton();
        jLabel13 = new javax.swing.JLabel();
        jSelectPanel = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        jLabel16 = new javax.swing.JLabel();
        jNationLabel = new javax.swing.JLabel();
        jNationVisibleCheckBox = new javax.swing.JCheckBox();
        jNationSelectableCheckBox = new javax.swing.JCheckBox();
        jProvinceLabel = new javax.swing.JLabel();
        jProvinceVisibleCheckBox = new javax.swing.JCheckBox();
        jProvinceSelectableCheckBox = new javax.swing.JCheckBox();
        jCulturalGroupLabel = new javax.swing.JLabel();
        jCulturalGroupVisibleCheckBox = new javax.swing.JCheckBox();
        jCulturalGroupSelectableCheckBox = new javax.swing.JCheckBox();
        jCityLabel = new javax.swing.JLabel();
        jCityVisibleCheckBox = new javax.swing.JCheckBox();
        jCitySelectableCheckBox = new javax.swing.JCheckBox();
        jNeighborhoodLabel = new javax.swing.JLabel();
        jNeighborhoodVisibleCheckBox = new javax.swing.JCheckBox();
        jNeighborhoodSelectableCheckBox = new javax.swing.JCheckBox();
        jRoadLabel = new javax.swing.JLabel();
        jRoadVisibleCheckBox = new javax.swing.JCheckBox();
        jRoadSelectableCheckBox = new javax.swing.JCheckBox();
        jBuildingLabel = new javax.swing.JLabel();
        jBuildingVisibleCheckBox = new javax.swing.JCheckBox();
        jBuildingSelectableCheckBox = new javax.swing.JCheckBox();
        jPeopleLabel = new javax.swing.JLabel();
        jPeopleVisibleCheckBox = new javax.swing.JCheckBox();
        jPeopleSelectableCheckBox = new javax.swing.JCheckBox();
        jGeographicLabel = new javax.swing.JLabel();
        jGeographicVisibleCheckBox = new javax.swing.JCheckBox();
        jGeographicSelectableCheckBox = new javax.swing.JCheckBox();
        jPanel6 = new javax.swing.JPanel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jShowAllTypesButton = new javax.swing.JButton();
        jEditPanel = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jPanel7 = new javax.swing.JPanel();
        jWarnForCommonKnowledgeFactoidCheckBox = new javax.swing.JCheckBox();
        jDateEditingLabel = new javax.swing.JLabel();
        jSyncEditorDateToDisplayDateCheckBox = new javax.swing.JCheckBox();
        jBuiltOnThisDateDefaultCheckBox = new javax.swing.JCheckBox();
        jStillExistsTodayDefaultCheckBox = new javax.swing.JCheckBox();
        jChainCreationAfterClickingDoneCheckBox = new javax.swing.JCheckBox();
        jVertexEditingLabel = new javax.swing.JLabel();
        jShowLatLongForSelectedVertexCheckBox = new javax.swing.JCheckBox();
        jShowAnglesOfVerticesCheckBox = new javax.swing.JCheckBox();
        jOneDayStartAt9AMCheckBox = new javax.swing.JCheckBox();
        jMovementsAutoReflowCheckBox = new javax.swing.JCheckBox();
        jMovementsObeyMaxSpeedCheckBox = new javax.swing.JCheckBox();
        jOneClickStartsAutomaticallyCheckBox = new javax.swing.JCheckBox();
        jOneClickEndsAutomaticallyCheckBox = new javax.swing.JCheckBox();
        jOneClickClearsPriorVerticiesCheckBox = new javax.swing.JCheckBox();
        jPanel8 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jGeometryNoSimplificationRadioButton = new javax.swing.JRadioButton();
        jGeometryMinimalSimplificationRadioButton = new javax.swing.JRadioButton();
        jGeometryMaximalSimplificationRadioButton = new javax.swing.JRadioButton();
        jAllowCandidatesCheckBox = new javax.swing.JCheckBox();
        jShowProjectWorksitesInMapCheckBox = new javax.swing.JCheckBox();
        jAccountsPanel = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jDefaultTextServiceLabel = new javax.swing.JLabel();
        jDefaultTextServiceComboBox = new javax.swing.JComboBox<>();
        jServicesTabbedPane = new javax.swing.JTabbedPane();
        jOpenAIAccountPanel = new javax.swing.JPanel();
        jOpenAIStatusLabel = new javax.swing.JLabel();
        jOpenAISignInButton = new javax.swing.JButton();
        jOpenAIModelComboBox = new javax.swing.JComboBox<>();
        jLabel14 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jOpenAITemperatureFormattedTextField = new javax.swing.JFormattedTextField();
        jLabel1 = new javax.swing.JLabel();
        jOpenAIServiceTierLabel = new javax.swing.JLabel();
        jOpenAIServiceTierComboBox = new javax.swing.JComboBox<>();
        jGoogleGeminiAccountPanel = new javax.swing.JPanel();
        jGoogleGeminiStatusLabel = new javax.swing.JLabel();
        jGoogleGeminiSignInButton = new javax.swing.JButton();
        jGoogleGeminiModelComboBox = new javax.swing.JComboBox<>();
        jLabel25 = new javax.swing.JLabel();
        jLabel26 = new javax.swing.JLabel();
        jRRAccountTabPanel = new javax.swing.JPanel();
        jRRAccountPanel = new javax.swing.JPanel();
        jRRStatusLabel = new javax.swing.JLabel();

        // The panel itself uses a GridBagLayout whose only child, the outer tab pane, is added at
        // the very end.
        setLayout(new java.awt.GridBagLayout());

        jTabbedPane1.setPreferredSize(new java.awt.Dimension(750, 507));

        jGeneralPanel.setPreferredSize(new java.awt.Dimension(750, 472));
        jGeneralPanel.setLayout(new java.awt.BorderLayout());

        jLabel6.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel6.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel6.text")); // NOI18N
        jLabel6.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 20, 10));
        jGeneralPanel.add(jLabel6, java.awt.BorderLayout.NORTH);

        jReloadMostRecentWorldCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jReloadMostRecentWorldCheckBox.text")); // NOI18N
        // Item listeners fire on selection and deselection alike, including when code calls
        // setSelected with a new state, as the constructor does.
        jReloadMostRecentWorldCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jReloadMostRecentWorldCheckBoxItemStateChanged(evt);
            }
        });

        jReloadMostRecentDisplayPositionCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jReloadMostRecentDisplayPositionCheckBox.text")); // NOI18N
        jReloadMostRecentDisplayPositionCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jReloadMostRecentDisplayPositionCheckBoxItemStateChanged(evt);
            }
        });

        jWebpageInExternalCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jWebpageInExternalCheckBox.text")); // NOI18N

        jLabel7.setForeground(new java.awt.Color(102, 102, 102));
        jLabel7.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel7.text")); // NOI18N
        jLabel7.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        // The constructor replaces this String model with Level objects. The listener is attached
        // after setModel, so installing this first model fires no item event.
        jLogLevelComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "INFO", "FINE", "FINER", "FINEST" }));
        jLogLevelComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jLogLevelComboBoxItemStateChanged(evt);
            }
        });

        jLabel19.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel19.text")); // NOI18N

        jLabel20.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel20.text")); // NOI18N

        jLogLocationLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLogLocationLabel.text")); // NOI18N

        jLabel22.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel22.text")); // NOI18N
        jLabel22.setPreferredSize(new java.awt.Dimension(879, 45));
        jLabel22.setSize(new java.awt.Dimension(500, 45));

        jLabel23.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel23.text")); // NOI18N

        jLogViewButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/228.png"))); // NOI18N
        jLogViewButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLogViewButton.text")); // NOI18N
        jLogViewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jLogViewButtonActionPerformed(evt);
            }
        });

        // Left column of the General tab: the two reload checkboxes, a 65-pixel gap, the
        // external-browser checkbox and its note, then the logging block with level combo, log
        // location and viewer button. Vertically the display-position box sits above the world
        // box.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(39, 39, 39)
                        .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 229, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                .addComponent(jWebpageInExternalCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jReloadMostRecentWorldCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jReloadMostRecentDisplayPositionCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(jLabel19, GroupLayout.PREFERRED_SIZE, 201, GroupLayout.PREFERRED_SIZE)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel22, GroupLayout.PREFERRED_SIZE, 400, GroupLayout.PREFERRED_SIZE)
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(jLabel23)
                                            .addComponent(jLabel20, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(jLogViewButton, GroupLayout.PREFERRED_SIZE, 228, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(jLogLevelComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(jLogLocationLabel, GroupLayout.PREFERRED_SIZE, 365, GroupLayout.PREFERRED_SIZE))))))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jReloadMostRecentDisplayPositionCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jReloadMostRecentWorldCheckBox)
                .addGap(65, 65, 65)
                .addComponent(jWebpageInExternalCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                .addGap(21, 21, 21)
                .addComponent(jLabel19)
                .addGap(4, 4, 4)
                .addComponent(jLabel22, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLogLevelComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel23))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel20)
                    .addComponent(jLogLocationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLogViewButton, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 28, Short.MAX_VALUE))
        );

        // jPanel1 sits WEST and jPanel2 EAST in the General tab's BorderLayout, with the title
        // label NORTH.
        jGeneralPanel.add(jPanel1, java.awt.BorderLayout.WEST);

        // Both tip checkboxes start selected; these are the values in effect until the constructor
        // loads stored values and binds policies.
        jShowTipsOnStartupCheckBox.setSelected(true);
        jShowTipsOnStartupCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowTipsOnStartupCheckBox.text")); // NOI18N

        jShowToolTipsCheckBox.setSelected(true);
        jShowToolTipsCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowToolTipsCheckBox.text")); // NOI18N
        // Attached after the box is selected, so only a later change to false, or back to true,
        // fires this listener.
        jShowToolTipsCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jShowToolTipsCheckBoxItemStateChanged(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jShowToolTipsCheckBox, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jShowTipsOnStartupCheckBox, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(16, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jShowTipsOnStartupCheckBox)
                .addGap(18, 18, 18)
                .addComponent(jShowToolTipsCheckBox)
                .addGap(0, 369, Short.MAX_VALUE))
        );

        jGeneralPanel.add(jPanel2, java.awt.BorderLayout.EAST);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeneralPanel.TabConstraints.tabTitle"), jGeneralPanel); // NOI18N

        // The View tab places the display preferences and the cache panel side by side along a
        // horizontal BoxLayout.
        jViewPanel.setPreferredSize(new java.awt.Dimension(750, 472));
        jViewPanel.setLayout(new javax.swing.BoxLayout(jViewPanel, javax.swing.BoxLayout.LINE_AXIS));

        jUseHiDPICheckBox.setSelected(true);
        jUseHiDPICheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jUseHiDPICheckBox.text")); // NOI18N

        jShowNameLabelsCheckBox.setSelected(true);
        jShowNameLabelsCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowNameLabelsCheckBox.text")); // NOI18N

        jShowEventLabelsCheckBox.setSelected(true);
        jShowEventLabelsCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowEventLabelsCheckBox.text")); // NOI18N

        jShowAnimationsCheckBox.setSelected(true);
        jShowAnimationsCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowAnimationsCheckBox.text")); // NOI18N

        jFillTerritoriesCheckBox.setSelected(true);
        jFillTerritoriesCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jFillTerritoriesCheckBox.text")); // NOI18N

        jRoadsAsNaturalCheckBox.setSelected(true);
        jRoadsAsNaturalCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRoadsAsNaturalCheckBox.text")); // NOI18N

        // Detail-level group: the first option starts selected and the other three are disabled,
        // so it is the only one a user can pick.
        jDetailLevelButtonGroup.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton1.text")); // NOI18N

        jDetailLevelButtonGroup.add(jRadioButton2);
        jRadioButton2.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton2.text")); // NOI18N
        jRadioButton2.setEnabled(false);

        jDetailLevelButtonGroup.add(jRadioButton3);
        jRadioButton3.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton3.text")); // NOI18N
        jRadioButton3.setEnabled(false);

        jDetailLevelButtonGroup.add(jRadioButton4);
        jRadioButton4.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton4.text")); // NOI18N
        jRadioButton4.setEnabled(false);

        jLabel2.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel2.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel2.text")); // NOI18N
        jLabel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 20, 10));

        // One column: title, six display checkboxes, then after a 60-pixel gap the four
        // detail-level radios, ordered vertically as 1, 4, 3, 2.
        GroupLayout jDisplayPrefsPanelLayout = new GroupLayout(jDisplayPrefsPanel);
        jDisplayPrefsPanel.setLayout(jDisplayPrefsPanelLayout);
        jDisplayPrefsPanelLayout.setHorizontalGroup(
            jDisplayPrefsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jDisplayPrefsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jDisplayPrefsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jShowNameLabelsCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jUseHiDPICheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jShowAnimationsCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jShowEventLabelsCheckBox, GroupLayout.PREFERRED_SIZE, 279, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRoadsAsNaturalCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jFillTerritoriesCheckBox, GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButton2, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButton3, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButton4, GroupLayout.PREFERRED_SIZE, 272, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButton1, GroupLayout.PREFERRED_SIZE, 238, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE))
                .addContainerGap(7, Short.MAX_VALUE))
        );
        jDisplayPrefsPanelLayout.setVerticalGroup(
            jDisplayPrefsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jDisplayPrefsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jUseHiDPICheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jShowNameLabelsCheckBox)
                .addGap(3, 3, 3)
                .addComponent(jShowEventLabelsCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jShowAnimationsCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jFillTerritoriesCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRoadsAsNaturalCheckBox)
                .addGap(60, 60, 60)
                .addComponent(jRadioButton1)
                .addGap(5, 5, 5)
                .addComponent(jRadioButton4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton2)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jViewPanel.add(jDisplayPrefsPanel);

        // Given a BorderLayout here, but configureDisplayCachePanel clears this panel and installs
        // its own layout and contents.
        jDisplayCachePanel.setLayout(new java.awt.BorderLayout());
        jViewPanel.add(jDisplayCachePanel);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jViewPanel.TabConstraints.tabTitle"), jViewPanel); // NOI18N

        // Sidebar tab: two columns side by side, jPanel4 for height and content options and
        // jPanel9 for date and relationship options.
        jSidebarPanel.setLayout(new javax.swing.BoxLayout(jSidebarPanel, javax.swing.BoxLayout.LINE_AXIS));

        jLabel9.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel9.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel9.text")); // NOI18N

        // Each sidebar-height radio gets an action command from the bundle; the middle one,
        // jRadioButton6, starts selected.
        jSidebarHeightButtonGroup.add(jRadioButton5);
        jRadioButton5.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton5.text")); // NOI18N
        jRadioButton5.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton5.actionCommand")); // NOI18N

        jSidebarHeightButtonGroup.add(jRadioButton6);
        jRadioButton6.setSelected(true);
        jRadioButton6.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton6.text")); // NOI18N
        jRadioButton6.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton6.actionCommand")); // NOI18N

        jSidebarHeightButtonGroup.add(jRadioButton7);
        jRadioButton7.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton7.text")); // NOI18N
        jRadioButton7.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton7.actionCommand")); // NOI18N

        jAnimateOpeningSidebarCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jAnimateOpeningSidebarCheckBox.text")); // NOI18N

        jLabel27.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel27.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel27.text")); // NOI18N

        jShow3DOverviewInSidebarCheckBox.setSelected(true);
        jShow3DOverviewInSidebarCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShow3DOverviewInSidebarCheckBox.text")); // NOI18N

        jShowLastOpenSubpanel.setSelected(true);
        jShowLastOpenSubpanel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowLastOpenSubpanel.text")); // NOI18N
        jShowLastOpenSubpanel.setToolTipText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowLastOpenSubpanel.toolTipText")); // NOI18N

        jAllowWikiContentCheckBox.setSelected(true);
        jAllowWikiContentCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jAllowWikiContentCheckBox.text")); // NOI18N

        // Headings and options share one left edge, with options indented a further 6 pixels;
        // three checkboxes are fixed at 318 pixels wide.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel9)
                    .addComponent(jLabel27, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jAnimateOpeningSidebarCheckBox, GroupLayout.PREFERRED_SIZE, 318, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jRadioButton5)
                            .addComponent(jRadioButton7)
                            .addComponent(jRadioButton6)
                            .addComponent(jAllowWikiContentCheckBox)
                            .addComponent(jShow3DOverviewInSidebarCheckBox, GroupLayout.PREFERRED_SIZE, 318, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jShowLastOpenSubpanel, GroupLayout.PREFERRED_SIZE, 318, GroupLayout.PREFERRED_SIZE))))
                .addGap(0, 46, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jAnimateOpeningSidebarCheckBox)
                .addGap(19, 19, 19)
                .addComponent(jLabel27)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jShow3DOverviewInSidebarCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jAllowWikiContentCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jShowLastOpenSubpanel)
                .addContainerGap(213, Short.MAX_VALUE))
        );

        jSidebarPanel.add(jPanel4);

        // Relationship and date groups follow the same pattern as the height group; jRadioButton11
        // and jRadioButton9 start selected.
        jRelationshipButtonGroup.add(jRadioButton12);
        jRadioButton12.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton12.text")); // NOI18N
        jRadioButton12.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton12.actionCommand")); // NOI18N

        jRelationshipButtonGroup.add(jRadioButton11);
        jRadioButton11.setSelected(true);
        jRadioButton11.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton11.text")); // NOI18N
        jRadioButton11.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton11.actionCommand")); // NOI18N

        jLabel17.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel17.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel17.text")); // NOI18N

        jSidebarDatesButtonGroup.add(jRadioButton10);
        jRadioButton10.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton10.text")); // NOI18N
        jRadioButton10.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton10.actionCommand")); // NOI18N

        jSidebarDatesButtonGroup.add(jRadioButton9);
        jRadioButton9.setSelected(true);
        jRadioButton9.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton9.text")); // NOI18N
        jRadioButton9.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton9.actionCommand")); // NOI18N

        jSidebarDatesButtonGroup.add(jRadioButton8);
        jRadioButton8.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton8.text")); // NOI18N
        jRadioButton8.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton8.actionCommand")); // NOI18N

        jLabel13.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel13.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel13.text")); // NOI18N

        GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel13)
                    .addComponent(jLabel17, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel9Layout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jRadioButton10)
                            .addComponent(jRadioButton9)
                            .addComponent(jRadioButton8)
                            .addComponent(jRadioButton11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jRadioButton12, GroupLayout.PREFERRED_SIZE, 370, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(40, Short.MAX_VALUE))
        );
        // Dates are listed top to bottom as 8, 9, 10, then the relationship options 11 and 12.
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addGap(17, 17, 17)
                .addComponent(jLabel13)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton9)
                .addGap(4, 4, 4)
                .addComponent(jRadioButton10)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel17)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton11)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton12)
                .addContainerGap(285, Short.MAX_VALUE))
        );

        // Gives jRadioButton11 an accessible name from the bundle, separate from its visible text.
        jRadioButton11.getAccessibleContext().setAccessibleName(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRadioButton11.AccessibleContext.accessibleName")); // NOI18N

        jSidebarPanel.add(jPanel9);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jSidebarPanel.TabConstraints.tabTitle"), jSidebarPanel); // NOI18N

        // GridBagLayout: caption at row 0 with the show-all button beside it in column 1, the type
        // grid at row 1 spanning two columns, and the two tips at row 10.
        jSelectPanel.setLayout(new java.awt.GridBagLayout());

        jLabel4.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel4.text")); // NOI18N
        jLabel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 20, 10));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        jSelectPanel.add(jLabel4, gridBagConstraints);

        // 10 rows × 3 columns = 30 cells, filled row by row in add order: three headers, then a
        // label, a visible box and a selectable box for each of nine types. GridLayout derives the
        // column count from the row count, so adding a type without raising the rows would reflow
        // the grid into four columns.
        jPanel5.setLayout(new java.awt.GridLayout(10, 3, 2, 0));

        jLabel10.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel10.text")); // NOI18N
        jPanel5.add(jLabel10);

        jLabel18.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel18.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel18.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel18.text")); // NOI18N
        jPanel5.add(jLabel18);

        jLabel16.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel16.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel16.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel16.text")); // NOI18N
        jPanel5.add(jLabel16);

        jNationLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/organization/government/Nation.png"))); // NOI18N
        jNationLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jNationLabel.text")); // NOI18N
        jPanel5.add(jNationLabel);

        jNationVisibleCheckBox.setSelected(true);
        jNationVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jNationVisibleCheckBox.text")); // NOI18N
        jNationVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jNationVisibleCheckBox);

        jNationSelectableCheckBox.setSelected(true);
        jNationSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jNationSelectableCheckBox.text")); // NOI18N
        jNationSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jNationSelectableCheckBox);

        jProvinceLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/organization/government/Province.png"))); // NOI18N
        jProvinceLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jProvinceLabel.text")); // NOI18N
        jPanel5.add(jProvinceLabel);

        jProvinceVisibleCheckBox.setSelected(true);
        jProvinceVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jProvinceVisibleCheckBox.text")); // NOI18N
        jProvinceVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jProvinceVisibleCheckBox);

        jProvinceSelectableCheckBox.setSelected(true);
        jProvinceSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jProvinceSelectableCheckBox.text")); // NOI18N
        jProvinceSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jProvinceSelectableCheckBox);

        jCulturalGroupLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/demography/ethnicity/CulturalGroup.png"))); // NOI18N
        jCulturalGroupLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jCulturalGroupLabel.text")); // NOI18N
        jPanel5.add(jCulturalGroupLabel);

        jCulturalGroupVisibleCheckBox.setSelected(true);
        jCulturalGroupVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jCulturalGroupVisibleCheckBox.text")); // NOI18N
        jCulturalGroupVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jCulturalGroupVisibleCheckBox);

        jCulturalGroupSelectableCheckBox.setSelected(true);
        jCulturalGroupSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jCulturalGroupSelectableCheckBox.text")); // NOI18N
        jCulturalGroupSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jCulturalGroupSelectableCheckBox);

        jCityLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        jCityLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jCityLabel.text")); // NOI18N
        jCityLabel.setIconTextGap(5);
        jPanel5.add(jCityLabel);

        jCityVisibleCheckBox.setSelected(true);
        jCityVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jCityVisibleCheckBox.text")); // NOI18N
        jCityVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jCityVisibleCheckBox);

        jCitySelectableCheckBox.setSelected(true);
        jCitySelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jCitySelectableCheckBox.text")); // NOI18N
        jCitySelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jCitySelectableCheckBox);

        jNeighborhoodLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/Neighborhood.png"))); // NOI18N
        jNeighborhoodLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jNeighborhoodLabel.text")); // NOI18N
        jPanel5.add(jNeighborhoodLabel);

        jNeighborhoodVisibleCheckBox.setSelected(true);
        jNeighborhoodVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jNeighborhoodVisibleCheckBox.text")); // NOI18N
        jNeighborhoodVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jNeighborhoodVisibleCheckBox);

        jNeighborhoodSelectableCheckBox.setSelected(true);
        jNeighborhoodSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jNeighborhoodSelectableCheckBox.text")); // NOI18N
        jNeighborhoodSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jNeighborhoodSelectableCheckBox);

        jRoadLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/route/Road.png"))); // NOI18N
        jRoadLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRoadLabel.text")); // NOI18N
        jRoadLabel.setIconTextGap(11);
        jPanel5.add(jRoadLabel);

        jRoadVisibleCheckBox.setSelected(true);
        jRoadVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRoadVisibleCheckBox.text")); // NOI18N
        jRoadVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jRoadVisibleCheckBox);

        jRoadSelectableCheckBox.setSelected(true);
        jRoadSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRoadSelectableCheckBox.text")); // NOI18N
        jRoadSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jRoadSelectableCheckBox);

        jBuildingLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/structure/Building.png"))); // NOI18N
        jBuildingLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jBuildingLabel.text")); // NOI18N
        jBuildingLabel.setIconTextGap(9);
        jPanel5.add(jBuildingLabel);

        jBuildingVisibleCheckBox.setSelected(true);
        jBuildingVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jBuildingVisibleCheckBox.text")); // NOI18N
        jBuildingVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jBuildingVisibleCheckBox);

        jBuildingSelectableCheckBox.setSelected(true);
        jBuildingSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jBuildingSelectableCheckBox.text")); // NOI18N
        jBuildingSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jBuildingSelectableCheckBox);

        jPeopleLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/demography/Person.png"))); // NOI18N
        jPeopleLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jPeopleLabel.text")); // NOI18N
        jPeopleLabel.setIconTextGap(19);
        jPanel5.add(jPeopleLabel);

        jPeopleVisibleCheckBox.setSelected(true);
        jPeopleVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jPeopleVisibleCheckBox.text")); // NOI18N
        jPeopleVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jPeopleVisibleCheckBox);

        jPeopleSelectableCheckBox.setSelected(true);
        jPeopleSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jPeopleSelectableCheckBox.text")); // NOI18N
        jPeopleSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jPeopleSelectableCheckBox);

        jGeographicLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/planet/Hill.png"))); // NOI18N
        jGeographicLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeographicLabel.text")); // NOI18N
        jGeographicLabel.setIconTextGap(9);
        jPanel5.add(jGeographicLabel);

        jGeographicVisibleCheckBox.setSelected(true);
        jGeographicVisibleCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeographicVisibleCheckBox.text")); // NOI18N
        // The geographic visibility box is shown selected but disabled; only its selectable
        // partner is bound in the constructor.
        jGeographicVisibleCheckBox.setEnabled(false);
        jGeographicVisibleCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jGeographicVisibleCheckBox);

        jGeographicSelectableCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeographicSelectableCheckBox.text")); // NOI18N
        jGeographicSelectableCheckBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanel5.add(jGeographicSelectableCheckBox);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 20);
        jSelectPanel.add(jPanel5, gridBagConstraints);

        // Two lightbulb tip labels stacked in one column, each padded 4 pixels taller with ipady.
        jPanel6.setLayout(new java.awt.GridBagLayout());

        jLabel11.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel11.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel11.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.weightx = 1.0;
        jPanel6.add(jLabel11, gridBagConstraints);

        jLabel12.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel12.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel12.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.weightx = 1.0;
        jPanel6.add(jLabel12, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // Extra height is shared by row weight 0.1 : 1.0 : 0.5 between caption, type grid and
        // tips, so of 160 spare pixels the grid gets 100, the tips 50 and the caption 10.
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 10);
        jSelectPanel.add(jPanel6, gridBagConstraints);

        jShowAllTypesButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/227.png"))); // NOI18N
        jShowAllTypesButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowAllTypesButton.text")); // NOI18N
        // Runs the ShowWorldTypes action; the dialog stays open.
        jShowAllTypesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jShowAllTypesButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jSelectPanel.add(jShowAllTypesButton, gridBagConstraints);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jSelectPanel.TabConstraints.tabTitle"), jSelectPanel); // NOI18N

        // Edit tab: BorderLayout with the intro label NORTH, option checkboxes WEST in jPanel7,
        // and geometry choices CENTER in jPanel8.
        jEditPanel.setPreferredSize(new java.awt.Dimension(750, 472));
        jEditPanel.setLayout(new java.awt.BorderLayout());

        jLabel3.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel3.text")); // NOI18N
        jLabel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 20, 10));
        jEditPanel.add(jLabel3, java.awt.BorderLayout.NORTH);

        // Rows jump from 8 to 20 and 30; GridBagLayout gives empty rows no height, so the
        // numbering gaps only leave room to insert rows. Visible spacing between blocks comes from
        // the 20-pixel top inset on the first row of each block.
        jPanel7.setLayout(new java.awt.GridBagLayout());

        jWarnForCommonKnowledgeFactoidCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jWarnForCommonKnowledgeFactoidCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 9;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 18, 0, 6);
        jPanel7.add(jWarnForCommonKnowledgeFactoidCheckBox, gridBagConstraints);

        jDateEditingLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jDateEditingLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jDateEditingLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 18, 0, 0);
        jPanel7.add(jDateEditingLabel, gridBagConstraints);

        jSyncEditorDateToDisplayDateCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jSyncEditorDateToDisplayDateCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jSyncEditorDateToDisplayDateCheckBox, gridBagConstraints);

        jBuiltOnThisDateDefaultCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jBuiltOnThisDateDefaultCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jBuiltOnThisDateDefaultCheckBox, gridBagConstraints);

        jStillExistsTodayDefaultCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jStillExistsTodayDefaultCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jStillExistsTodayDefaultCheckBox, gridBagConstraints);

        jChainCreationAfterClickingDoneCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jChainCreationAfterClickingDoneCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jChainCreationAfterClickingDoneCheckBox, gridBagConstraints);

        jVertexEditingLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jVertexEditingLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jVertexEditingLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 18, 0, 0);
        jPanel7.add(jVertexEditingLabel, gridBagConstraints);

        jShowLatLongForSelectedVertexCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowLatLongForSelectedVertexCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 18, 0, 0);
        jPanel7.add(jShowLatLongForSelectedVertexCheckBox, gridBagConstraints);

        jShowAnglesOfVerticesCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowAnglesOfVerticesCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 18, 0, 0);
        jPanel7.add(jShowAnglesOfVerticesCheckBox, gridBagConstraints);

        jOneDayStartAt9AMCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOneDayStartAt9AMCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 18, 0, 0);
        jPanel7.add(jOneDayStartAt9AMCheckBox, gridBagConstraints);

        jMovementsAutoReflowCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jMovementsAutoReflowCheckBox.text")); // NOI18N
        jMovementsAutoReflowCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jMovementsAutoReflowCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jMovementsAutoReflowCheckBox, gridBagConstraints);

        jMovementsObeyMaxSpeedCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jMovementsObeyMaxSpeedCheckBox.text")); // NOI18N
        jMovementsObeyMaxSpeedCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jMovementsObeyMaxSpeedCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 22;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jMovementsObeyMaxSpeedCheckBox, gridBagConstraints);

        jOneClickStartsAutomaticallyCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOneClickStartsAutomaticallyCheckBox.text")); // NOI18N
        jOneClickStartsAutomaticallyCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOneClickStartsAutomaticallyCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 30;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(20, 18, 0, 0);
        jPanel7.add(jOneClickStartsAutomaticallyCheckBox, gridBagConstraints);

        jOneClickEndsAutomaticallyCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOneClickEndsAutomaticallyCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 31;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jOneClickEndsAutomaticallyCheckBox, gridBagConstraints);

        jOneClickClearsPriorVerticiesCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOneClickClearsPriorVerticiesCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 32;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 18, 0, 0);
        jPanel7.add(jOneClickClearsPriorVerticiesCheckBox, gridBagConstraints);

        jEditPanel.add(jPanel7, java.awt.BorderLayout.WEST);

        jLabel8.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel8.text")); // NOI18N

        // Geometry radios carry action commands from the bundle; none is selected here, so any
        // starting choice comes from the EditorPolicy binding.
        jSimplifyGeometryButtonGroup.add(jGeometryNoSimplificationRadioButton);
        jGeometryNoSimplificationRadioButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeometryNoSimplificationRadioButton.text")); // NOI18N
        jGeometryNoSimplificationRadioButton.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeometryNoSimplificationRadioButton.actionCommand")); // NOI18N

        jSimplifyGeometryButtonGroup.add(jGeometryMinimalSimplificationRadioButton);
        jGeometryMinimalSimplificationRadioButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeometryMinimalSimplificationRadioButton.text")); // NOI18N
        jGeometryMinimalSimplificationRadioButton.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeometryMinimalSimplificationRadioButton.actionCommand")); // NOI18N

        jSimplifyGeometryButtonGroup.add(jGeometryMaximalSimplificationRadioButton);
        jGeometryMaximalSimplificationRadioButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeometryMaximalSimplificationRadioButton.text")); // NOI18N
        jGeometryMaximalSimplificationRadioButton.setActionCommand(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGeometryMaximalSimplificationRadioButton.actionCommand")); // NOI18N

        jAllowCandidatesCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jAllowCandidatesCheckBox.text")); // NOI18N

        jShowProjectWorksitesInMapCheckBox.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jShowProjectWorksitesInMapCheckBox.text")); // NOI18N
        jShowProjectWorksitesInMapCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jShowProjectWorksitesInMapCheckBoxItemStateChanged(evt);
            }
        });

        // Geometry heading, its three radios indented by a container gap, then the worksite
        // checkbox, all held at the top by a flexible bottom gap.
        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 233, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(jShowProjectWorksitesInMapCheckBox, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jGeometryNoSimplificationRadioButton)
                            .addComponent(jGeometryMinimalSimplificationRadioButton)
                            .addComponent(jGeometryMaximalSimplificationRadioButton))))
                .addContainerGap(80, Short.MAX_VALUE))
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jGeometryNoSimplificationRadioButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jGeometryMinimalSimplificationRadioButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jGeometryMaximalSimplificationRadioButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jShowProjectWorksitesInMapCheckBox)
                .addContainerGap(299, Short.MAX_VALUE))
        );

        jEditPanel.add(jPanel8, java.awt.BorderLayout.CENTER);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jEditPanel.TabConstraints.tabTitle"), jEditPanel); // NOI18N

        // Accounts tab: intro label across row 0, default-service caption and combo on row 1, and
        // the services tab pane filling row 2.
        jAccountsPanel.setLayout(new java.awt.GridBagLayout());

        jLabel5.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jAccountsPanel.add(jLabel5, gridBagConstraints);

        jDefaultTextServiceLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jDefaultTextServiceLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        jAccountsPanel.add(jDefaultTextServiceLabel, gridBagConstraints);

        // These entries are what the combo holds before configureAccountPanels binds
        // AIService.DefaultTextService to it.
        jDefaultTextServiceComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "OpenAI", "Ollama", "Google Gemini", "Anthropic Claude", "Llama" }));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 10);
        jAccountsPanel.add(jDefaultTextServiceComboBox, gridBagConstraints);

        jServicesTabbedPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);

        jOpenAIStatusLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/226.png"))); // NOI18N
        jOpenAIStatusLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOpenAIStatusLabel.text")); // NOI18N
        jOpenAIStatusLabel.setIconTextGap(8);

        jOpenAISignInButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOpenAISignInButton.text")); // NOI18N
        jOpenAISignInButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jOpenAISignInButtonActionPerformed(evt);
            }
        });

        jOpenAIModelComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "GPT 2.0", "GPT 3.5", "GPT 4.0", " " }));

        jLabel14.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel14.text")); // NOI18N

        jLabel15.setForeground(new java.awt.Color(0, 102, 0));
        jLabel15.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel15.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel15.text")); // NOI18N
        jLabel15.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel15.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        jOpenAITemperatureFormattedTextField.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOpenAITemperatureFormattedTextField.text")); // NOI18N
        jLabel1.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel1.text")); // NOI18N
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);

        jOpenAIServiceTierLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOpenAIServiceTierLabel.text")); // NOI18N

        // Rows: status with the sign-in button pushed right by a flexible gap, the description,
        // model caption and combo, then service tier and temperature on one baseline-aligned row.
        GroupLayout jOpenAIAccountPanelLayout = new GroupLayout(jOpenAIAccountPanel);
        jOpenAIAccountPanel.setLayout(jOpenAIAccountPanelLayout);
        jOpenAIAccountPanelLayout.setHorizontalGroup(
            jOpenAIAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jOpenAIAccountPanelLayout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(jOpenAIAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jOpenAIAccountPanelLayout.createSequentialGroup()
                        .addComponent(jLabel14)
                        .addGap(18, 18, 18)
                        .addComponent(jOpenAIModelComboBox, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 541, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jOpenAIAccountPanelLayout.createSequentialGroup()
                        .addComponent(jOpenAIServiceTierLabel)
                        .addGap(18, 18, 18)
                        .addComponent(jOpenAIServiceTierComboBox, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jOpenAITemperatureFormattedTextField, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jOpenAIAccountPanelLayout.createSequentialGroup()
                        .addComponent(jOpenAIStatusLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jOpenAISignInButton, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jOpenAIAccountPanelLayout.setVerticalGroup(
            jOpenAIAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jOpenAIAccountPanelLayout.createSequentialGroup()
                .addGroup(jOpenAIAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jOpenAIStatusLabel)
                    .addGroup(jOpenAIAccountPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jOpenAISignInButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jOpenAIAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel14)
                    .addComponent(jOpenAIModelComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jOpenAIAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jOpenAIServiceTierLabel)
                    .addComponent(jOpenAIServiceTierComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(jOpenAITemperatureFormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // This tab and the Gemini tab below are removed by configureAccountPanels, which re-adds
        // the OpenAI panel and a wrapper around the Gemini panel.
        jServicesTabbedPane.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jOpenAIAccountPanel.border.title"), jOpenAIAccountPanel); // NOI18N

        jGoogleGeminiStatusLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/226.png"))); // NOI18N
        jGoogleGeminiStatusLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGoogleGeminiStatusLabel.text")); // NOI18N
        jGoogleGeminiStatusLabel.setIconTextGap(8);

        jGoogleGeminiSignInButton.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGoogleGeminiSignInButton.text")); // NOI18N
        jGoogleGeminiSignInButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jGoogleGeminiSignInButtonActionPerformed(evt);
            }
        });

        jGoogleGeminiModelComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "GPT 2.0", "GPT 3.5", "GPT 4.0", " " }));

        jLabel25.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel25.text")); // NOI18N

        jLabel26.setForeground(new java.awt.Color(0, 102, 0));
        jLabel26.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel26.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jLabel26.text")); // NOI18N
        jLabel26.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel26.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        // Same pattern as OpenAI: status and right-pushed sign-in button, a 685-pixel description,
        // then the model caption and 250-pixel combo.
        GroupLayout jGoogleGeminiAccountPanelLayout = new GroupLayout(jGoogleGeminiAccountPanel);
        jGoogleGeminiAccountPanel.setLayout(jGoogleGeminiAccountPanelLayout);
        jGoogleGeminiAccountPanelLayout.setHorizontalGroup(
            jGoogleGeminiAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jGoogleGeminiAccountPanelLayout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(jGoogleGeminiAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jGoogleGeminiAccountPanelLayout.createSequentialGroup()
                        .addComponent(jGoogleGeminiStatusLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jGoogleGeminiSignInButton, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jGoogleGeminiAccountPanelLayout.createSequentialGroup()
                        .addGroup(jGoogleGeminiAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel26, GroupLayout.PREFERRED_SIZE, 685, GroupLayout.PREFERRED_SIZE)
                            .addGroup(jGoogleGeminiAccountPanelLayout.createSequentialGroup()
                                .addComponent(jLabel25)
                                .addGap(18, 18, 18)
                                .addComponent(jGoogleGeminiModelComboBox, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jGoogleGeminiAccountPanelLayout.setVerticalGroup(
            jGoogleGeminiAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jGoogleGeminiAccountPanelLayout.createSequentialGroup()
                .addGroup(jGoogleGeminiAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jGoogleGeminiSignInButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jGoogleGeminiStatusLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel26, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jGoogleGeminiAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel25)
                    .addComponent(jGoogleGeminiModelComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        jServicesTabbedPane.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jGoogleGeminiAccountPanel.border.title"), jGoogleGeminiAccountPanel); // NOI18N

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        // The services tab pane takes row 2 and all spare width and height of the Accounts tab.
        jAccountsPanel.add(jServicesTabbedPane, gridBagConstraints);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jAccountsPanel.TabConstraints.tabTitle"), jAccountsPanel); // NOI18N

        // A titled panel holding only a status label, anchored at the top-left; its text comes
        // from the bundle and this class does not change it.
        jRRAccountTabPanel.setLayout(new java.awt.GridBagLayout());

        jRRAccountPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRRAccountPanel.border.title"))); // NOI18N

        jRRStatusLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/226.png"))); // NOI18N
        jRRStatusLabel.setText(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRRStatusLabel.text")); // NOI18N
        jRRStatusLabel.setIconTextGap(8);

        GroupLayout jRRAccountPanelLayout = new GroupLayout(jRRAccountPanel);
        jRRAccountPanel.setLayout(jRRAccountPanelLayout);
        jRRAccountPanelLayout.setHorizontalGroup(
            jRRAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jRRAccountPanelLayout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(jRRStatusLabel)
                .addContainerGap(654, Short.MAX_VALUE))
        );
        jRRAccountPanelLayout.setVerticalGroup(
            jRRAccountPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jRRAccountPanelLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jRRStatusLabel)
                .addContainerGap())
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jRRAccountTabPanel.add(jRRAccountPanel, gridBagConstraints);

        jTabbedPane1.addTab(org.openide.util.NbBundle.getMessage(PreferencesPanel.class, "PreferencesPanel.jRRAccountTabPanel.TabConstraints.tabTitle"), jRRAccountTabPanel); // NOI18N

        // As the panel's only child, the tab pane's row number has no visible effect; the 10-pixel
        // top inset is the only offset it gets.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        add(jTabbedPane1, gridBagConstraints);
    }// </editor-fold>                        

    private void jShowProjectWorksitesInMapCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {                                                                   
        
    }                                                          

    /**
     * Runs on selection and deselection alike. It stores the flag first, then the current display
     * position as a URL query in the same node; the second write needs the application frame and
     * its display. Any exception ends the handler, so the flag can be saved while the position is
     * not.
     */
    private void jReloadMostRecentDisplayPositionCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {                                                                          
        try {
            Preferences prefs = IOUtilities.getPreferences(WorldTimelineManager.class);
            prefs.putBoolean("reloadMostRecentDisplayPosition", this.jReloadMostRecentDisplayPositionCheckBox.isSelected());
            prefs.put("displayPosition", ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().toURLQuery());
        } catch (Exception e) {
            
        }
    }                                                                         

    /**
     * Writes the checkbox state through WorldManagementUtilities on each state change, including
     * the one the constructor triggers; any exception ends the handler with nothing further done.
     */
    private void jReloadMostRecentWorldCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {                                                                
        try {
            WorldManagementUtilities.reloadMostRecentWorldUponStartup(this.jReloadMostRecentWorldCheckBox.isSelected());
        } catch (Exception e) {
            
        }
        
    }                                                               

    /**
     * The root is cast to JDialog without a check, so this handler expects the panel to be shown
     * in a dialog; the dialog is disposed before the OpenAI sign-in starts.
     */
    private void jOpenAISignInButtonActionPerformed(java.awt.event.ActionEvent evt) {  
        final JDialog dialog = (JDialog) SwingUtilities.getRoot(this);
        dialog.dispose();
        Authentication.signin(OpenAI.class);
    }                                               

    /**
     * Same dialog cast and dispose as the OpenAI button, then opens the log viewer.
     */
    private void jLogViewButtonActionPerformed(java.awt.event.ActionEvent evt) {                                               
        final JDialog dialog = (JDialog) SwingUtilities.getRoot(this);
        dialog.dispose();
        LogViewer.show();
    }                                              

    /**
     * Applies the selection to the root logger, named by the empty string, so loggers without
     * their own level inherit it, then stores Level.toString under LogLevel. The cast relies on
     * the Level model the constructor installs.
     */
    private void jLogLevelComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {                                                   
        Logger rootlogger = Logger.getLogger("");
        rootlogger.setLevel((Level)this.jLogLevelComboBox.getSelectedItem());
        prefs_application.put("LogLevel",this.jLogLevelComboBox.getSelectedItem().toString());
    }                                                  

    /**
     * Stores TRUE or FALSE as text, the form the constructor compares against, and applies the
     * choice to the shared ToolTipManager at once. Lightweight popups are switched off on every
     * change, whichever state is chosen.
     */
    private void jShowToolTipsCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {                                                       
        prefs_application.put("ShowToolTips", this.jShowToolTipsCheckBox.isSelected() ? "TRUE" : "FALSE");
        ToolTipManager.sharedInstance().setEnabled(this.jShowToolTipsCheckBox.isSelected());
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    }                                                      

    private void jShowAllTypesButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                    
        new ShowWorldTypes().perform();
    }                                                   

    /**
     * Same dialog cast and dispose as the OpenAI button, then starts the Gemini sign-in.
     */
    private void jGoogleGeminiSignInButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                          
        final JDialog dialog = (JDialog) SwingUtilities.getRoot(this);
        dialog.dispose();
        Authentication.signin(GoogleGemini.class);
    }                                                         

    /**
     * Fluent form of setTab that returns this panel, so a caller can build the panel and pick a
     * tab in one expression.
     */
    public PreferencesPanel tab(String tabname) {
        this.setTab(tabname);
        return this;
    }
    
    /**
     * Switches to the tab named 'tabname' in this panel, if it exists
     * @param tabname title of the tab to select
     */
    public void setTab(String tabname) {
        // Titles come from the bundle, so tabname must equal the localized title exactly and
        // case-sensitively. Only the outer tab pane is searched, so names of the inner service
        // tabs never match, and with no match the current tab stays selected.
        int tabCount = this.jTabbedPane1.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            String currentstring = this.jTabbedPane1.getTitleAt(i);
            if (currentstring != null && currentstring.equals(tabname)) {
                this.jTabbedPane1.setSelectedIndex(i);
                return;
            }
        }
    }
    
    // Variables declaration - do not modify                     
    private javax.swing.JCheckBox jAllowCandidatesCheckBox;
    private javax.swing.JCheckBox jAllowWikiContentCheckBox;
    private javax.swing.JPanel jAccountsPanel;
    private javax.swing.JCheckBox jAnimateOpeningSidebarCheckBox;
    private javax.swing.ButtonGroup jSidebarHeightButtonGroup;
    private javax.swing.ButtonGroup jSidebarDatesButtonGroup;
    private javax.swing.JCheckBox jBuildingSelectableCheckBox;
    private javax.swing.JCheckBox jBuildingVisibleCheckBox;
    private javax.swing.JCheckBox jCitySelectableCheckBox;
    private javax.swing.JCheckBox jCityVisibleCheckBox;
    private javax.swing.JCheckBox jCulturalGroupSelectableCheckBox;
    private javax.swing.JCheckBox jCulturalGroupVisibleCheckBox;
    private javax.swing.JLabel jBuildingLabel;
    private javax.swing.JLabel jCityLabel;
    private javax.swing.JLabel jCulturalGroupLabel;
    private javax.swing.JLabel jNeighborhoodLabel;
    private javax.swing.JLabel jNationLabel;
    private javax.swing.JLabel jPeopleLabel;
    private javax.swing.JLabel jProvinceLabel;
    private javax.swing.JLabel jRoadLabel;
    /**
     * Filled by configureDisplayCachePanel; initComponents only creates it and adds it to the View
     * tab.
     */
    private javax.swing.JPanel jDisplayCachePanel;
    private javax.swing.JPanel jDisplayPrefsPanel;
    private javax.swing.JCheckBox jNeighborhoodSelectableCheckBox;
    private javax.swing.JCheckBox jNeighborhoodVisibleCheckBox;
    private javax.swing.JPanel jSidebarPanel;
    private javax.swing.JCheckBox jNationSelectableCheckBox;
    private javax.swing.JCheckBox jNationVisibleCheckBox;
    private javax.swing.JCheckBox jPeopleSelectableCheckBox;
    private javax.swing.JCheckBox jPeopleVisibleCheckBox;
    private javax.swing.JCheckBox jProvinceSelectableCheckBox;
    private javax.swing.JCheckBox jProvinceVisibleCheckBox;
    private javax.swing.JCheckBox jRoadSelectableCheckBox;
    private javax.swing.JCheckBox jRoadVisibleCheckBox;
    private javax.swing.JComboBox<String> jDefaultTextServiceComboBox;
    private javax.swing.ButtonGroup jDetailLevelButtonGroup;
    private javax.swing.JCheckBox jBuiltOnThisDateDefaultCheckBox;
    private javax.swing.JComboBox<String> jOpenAIModelComboBox;
    private javax.swing.JComboBox<String> jGoogleGeminiModelComboBox;
    /**
     * Declared for String items but holds Level objects once the constructor installs its raw
     * model.
     */
    private javax.swing.JComboBox<String> jLogLevelComboBox;
    private javax.swing.JCheckBox jChainCreationAfterClickingDoneCheckBox;
    private javax.swing.ButtonGroup jRelationshipButtonGroup;
    private javax.swing.JPanel jGeneralPanel;
    private javax.swing.JCheckBox jGeographicSelectableCheckBox;
    private javax.swing.JCheckBox jGeographicVisibleCheckBox;
    private javax.swing.JLabel jGeographicLabel;
    private javax.swing.JPanel jViewPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jOpenAIStatusLabel;
    private javax.swing.JLabel jOpenAIServiceTierLabel;
    private javax.swing.JLabel jGoogleGeminiStatusLabel;
    private javax.swing.JButton jOpenAISignInButton;
    private javax.swing.JButton jGoogleGeminiSignInButton;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLogLocationLabel;
    private javax.swing.JButton jLogViewButton;
    private javax.swing.JCheckBox jMovementsAutoReflowCheckBox;
    private javax.swing.JCheckBox jMovementsObeyMaxSpeedCheckBox;
    private javax.swing.JCheckBox jOneClickClearsPriorVerticiesCheckBox;
    private javax.swing.JCheckBox jOneClickEndsAutomaticallyCheckBox;
    private javax.swing.JCheckBox jOneClickStartsAutomaticallyCheckBox;
    private javax.swing.JCheckBox jOneDayStartAt9AMCheckBox;
    private javax.swing.JComboBox<String> jOpenAIServiceTierComboBox;
    private javax.swing.JFormattedTextField jOpenAITemperatureFormattedTextField;
    /**
     * Form-built OpenAI tab, re-added as it is by configureAccountPanels.
     */
    private javax.swing.JPanel jOpenAIAccountPanel;
    /**
     * Form-built Gemini controls, later wrapped with an image-model row by
     * createGoogleGeminiPreferencesPanel.
     */
    private javax.swing.JPanel jGoogleGeminiAccountPanel;
    private javax.swing.JPanel jEditPanel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JRadioButton jGeometryMaximalSimplificationRadioButton;
    private javax.swing.JRadioButton jGeometryMinimalSimplificationRadioButton;
    private javax.swing.JRadioButton jGeometryNoSimplificationRadioButton;
    private javax.swing.JCheckBox jReloadMostRecentDisplayPositionCheckBox;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton10;
    private javax.swing.JRadioButton jRadioButton11;
    private javax.swing.JRadioButton jRadioButton12;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;
    private javax.swing.JRadioButton jRadioButton4;
    private javax.swing.JRadioButton jRadioButton5;
    private javax.swing.JRadioButton jRadioButton6;
    private javax.swing.JRadioButton jRadioButton7;
    private javax.swing.JRadioButton jRadioButton8;
    private javax.swing.JRadioButton jRadioButton9;
    private javax.swing.JCheckBox jReloadMostRecentWorldCheckBox;
    private javax.swing.JCheckBox jRoadsAsNaturalCheckBox;
    private javax.swing.JPanel jSelectPanel;
    private javax.swing.JButton jShowAllTypesButton;
    private javax.swing.JCheckBox jShowLastOpenSubpanel;
    private javax.swing.JCheckBox jShowToolTipsCheckBox;
    private javax.swing.JCheckBox jShowTipsOnStartupCheckBox;
    /**
     * Inner tab pane of the Accounts tab, cleared and refilled with eight service tabs by
     * configureAccountPanels.
     */
    private javax.swing.JTabbedPane jServicesTabbedPane;
    private javax.swing.ButtonGroup jSimplifyGeometryButtonGroup;
    private javax.swing.JCheckBox jStillExistsTodayDefaultCheckBox;
    /**
     * Outer tab pane that setTab searches by title.
     */
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JCheckBox jUseHiDPICheckBox;
    private javax.swing.JCheckBox jSyncEditorDateToDisplayDateCheckBox;
    private javax.swing.JCheckBox jShowEventLabelsCheckBox;
    private javax.swing.JCheckBox jShowNameLabelsCheckBox;
    private javax.swing.JCheckBox jWarnForCommonKnowledgeFactoidCheckBox;
    private javax.swing.JLabel jDefaultTextServiceLabel;
    private javax.swing.JLabel jDateEditingLabel;
    private javax.swing.JLabel jVertexEditingLabel;
    private javax.swing.JCheckBox jWebpageInExternalCheckBox;
    private javax.swing.JCheckBox jShowLatLongForSelectedVertexCheckBox;
    private javax.swing.JCheckBox jShowAnglesOfVerticesCheckBox;
    private javax.swing.JCheckBox jShowAnimationsCheckBox;
    private javax.swing.JCheckBox jFillTerritoriesCheckBox;
    private javax.swing.JCheckBox jShow3DOverviewInSidebarCheckBox;
    private javax.swing.JCheckBox jShowProjectWorksitesInMapCheckBox;
    private javax.swing.JPanel jRRAccountTabPanel;
    private javax.swing.JPanel jRRAccountPanel;
    private javax.swing.JLabel jRRStatusLabel;
    // End of variables declaration                   
}
