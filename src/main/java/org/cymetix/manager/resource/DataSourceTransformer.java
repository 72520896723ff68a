/*
 * Turns the records of a data source into factoids, geographic features or RDF tuples inside a
 * Swing panel and shows them for review. From there it injects the checked factoids into the
 * current world, or exports the features or tuples to a new file. setSource wires up a record
 * viewer, a layout editor and a link renderer. Citation, layout and format changes all call
 * transformDataInBackground, whose parser callbacks fill shared result lists on background threads
 * and pass UI work to the event thread. A static epoch timestamp marks the newest run, and every
 * callback compares its captured epoch with it and quits when its own is older.
 */
package org.cymetix.manager.resource;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Resource;
import org.json.JSONException;
import org.cymetix.api.agent.Agent;
import org.cymetix.api.agent.ImportSaveOnlyAgent;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.CloseableControl;
import org.cymetix.manager.object.create.ObjectImporterRegistry;
import org.cymetix.manager.object.view.list.FactoidCellRenderer;
import org.cymetix.manager.resource.collection.BasicFolderSource;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.DataLayoutCard;
import org.cymetix.manager.resource.layout.DataLayoutEditor;
import org.cymetix.manager.resource.layout.edit.RecordFieldLinksRenderer;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.TaggedCellRenderer;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.EditableTreeNodeCellRenderer;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;
import org.cymetix.manager.util.Authentication;
import org.cymetix.manager.util.Pair;
import org.cymetix.manager.util.UIReference;
import org.cymetix.manager.util.view.LogViewer;

/**
 * This component uses an editable data layout and data source 
 * to transform the records into factoids. The user can reveiw
 * all created factoids before loading them into a world. 
 */
public final class DataSourceTransformer extends javax.swing.JPanel implements CloseableControl {
    
    /**
     * The static block lets this logger pass records of every level; attached handlers still apply
     * their own level filters.
     */
    private final static Logger log = Logger.getLogger(DataSourceTransformer.class.getName());
    static { log.setLevel(Level.FINEST); }
    
    /**
     * Number of records transformed automatically. The Transform button 
     * runs a full transformation of all records.
     */
    private static long autoTransformRecordCount = 3;

    /**
     * True while code, not the user, changes the citation selector.
     * jCitationSelectorPropertyChange returns early while it is set, so programmatic updates
     * neither stop the current run nor re-cite the source.
     */
    private boolean updatingCitationSelector;
    /**
     * Persists a source's metadata after its citation or layout changes. The public constructor
     * passes the metadata persistence helper; the package-private one accepts any callback.
     */
    private final java.util.function.Consumer<DataSource> saveSourceMetaData;
    
    /**
     * Creates the transformer using the width of the application frame to 
     * calculate the placement of certain GUI components. 
     */
    public DataSourceTransformer() {
        // Reads the current application frame's width, so the frame must already exist when this
        // constructor runs.
        this(ApplicationFrame.getApplicationFrame().getWidth(), DataSourceMetaDataPersistence::saveMetaData);
    }
    
    /**
     * Creates the transformer with the given width and metadata persistence callback.
     * 
     * @param availableWidth
     * @param saveSourceMetaData 
     */
    DataSourceTransformer(int availableWidth, java.util.function.Consumer<DataSource> saveSourceMetaData) {
        // availableWidth only places the result pane divider, at availableWidth minus 850 pixels:
        // a 1600-pixel width puts it at 750.
        this.saveSourceMetaData = saveSourceMetaData;
        initComponents();
       
        // The flag is raised around requireExplicitCitation so any citation change that call fires
        // is treated as programmatic. The finally block lowers it even if the call throws, so
        // later user selections are not ignored.
        updatingCitationSelector = true;
        try {
            jCitationSelector.requireExplicitCitation();
        } finally {
            updatingCitationSelector = false;
        }
        // initFactoidTable replaces the table model built by initComponents with one backed by
        // subTypeRows, factoids and their selection flags, so it must run after initComponents.
        initFactoidTable();
        // Installs the scroll listeners that decide whether the three result views keep following
        // newly added rows.
        initResultsAutoScroll();
        
        // The status text, citation selector, export button and Transform stay hidden or disabled
        // until setSource and transformDataInBackground decide which of them apply to the chosen
        // source.
        jStatusLabel.setVisible(false);
        jCitationSelector.setVisible(false);
        jCitationSelector.setCompactUI(true);
        jTransformButton.setEnabled(false);
        jExportButton.setVisible(false);
        
        // start with factoid table, with window not full width
        jSplitPane2.setDividerLocation(((availableWidth-300
                - /*factoid import pane*/300 - /*filler*/200 - /*records pane*/50)));
        // Restores the user's test-limit choice, overriding the checked state set in
        // initComponents; the stored key defaults to unchecked.
        jLimitResultsCheckBoxMenuItem.setSelected(prefs.getBoolean("LimitRecords", false));
        
        // Both trees start with an empty root; transformToFeatures and transformToTuples install a
        // fresh model on each run.
        jFeaturesTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        jFeaturesTree.setCellRenderer(new EditableTreeNodeCellRenderer(new TaggedCellRenderer(), null));
        
        jTuplesTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        jTuplesTree.setCellRenderer(new EditableTreeNodeCellRenderer(new TaggedCellRenderer(), null));

        // Replaces the icon that initComponents loaded for the citation label with the shared
        // citation icon.
        jCitationValueLabel.setIcon(UIReference.ICON_CITATION);
        
        // Shows Factoids with the factoid icon and every other format, RDF included, with the
        // geographic file icon. The icon fields are instance initializers, which run before this
        // constructor body, so they are already set when the renderer first paints.
        jResultsFormatComboBox.setRenderer(new BasicCellRenderer() {
            @Override
            protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor, Color defaultBackgroundColor) {
                setText(value.toString());
                
                setIcon(("Factoids".equals(value)) ? factoid_icon : geojson_icon);
                return this;
            }
        });
    }

    /** 
     * This is the constructor to call programmatically when creating a database import 
     * for a specific set of data records.
     * 
     * The data source is selected immediately and the first few records are
     * transformed automatically. Data sources that require citation or
     * layout information will be shown as incomplete until that data is provided.
     * 
     * @param source 
     */
    public DataSourceTransformer(DataSource.ThatCanCreateFactoids source) {
        // Chains to the frame-width constructor, so the application frame must exist here too.
        this();
        setSource(source);
        
        // Queued on the event thread so the first auto-transform starts after construction
        // returns. It stops early with a waiting message if the source still lacks a citation or a
        // valid layout.
        SwingUtilities.invokeLater(() -> {
            transformDataInBackground(autoTransformRecordCount); // transform the first few records
        });
    }
    
    /**
     * Builds the widget tree: a transparent links pane overlaid on nested split panes. The panes
     * hold the record viewer with its citation area, the layout editor with Transform, and the
     * results header above a card panel with the factoid, feature and tuple views.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jLimitResultsCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        jSaveButDontAddCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
        jLinksPane = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jDataSourceViewerPanel = new javax.swing.JPanel();
        jDataSourceViewerContainerPanel = new javax.swing.JPanel();
        jDataSourceNameLabel = new javax.swing.JLabel();
        jCitationWrapperPanel = new javax.swing.JPanel();
        jCitationValueLabel = new javax.swing.JLabel();
        jCitationSelector = new org.cymetix.manager.util.selector.CitationSelector();
        jSplitPane2 = new javax.swing.JSplitPane();
        jDataLayoutPanel = new javax.swing.JPanel();
        jDataLayoutLabel = new javax.swing.JLabel();
        jTransformButton = new javax.swing.JButton();
        jPauseButton = new javax.swing.JButton();
        jDataLayoutEditorPanel = new javax.swing.JPanel();
        jResultsPanel = new javax.swing.JPanel();
        jResultsHeaderPanel = new javax.swing.JPanel();
        jResultsFormatComboBox = new javax.swing.JComboBox<>();
        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jImportButton = new javax.swing.JButton();
        jExportButton = new javax.swing.JButton();
        jStatusLabel = new javax.swing.JLabel();
        jProgressBar = new javax.swing.JProgressBar();
        jCloseButton1 = new javax.swing.JButton();
        jResultsDataPanel = new javax.swing.JPanel();
        jFactoidResultsPanel = new javax.swing.JPanel();
        jFactoidScrollPane = new javax.swing.JScrollPane();
        jFactoidTable = new javax.swing.JTable();
        jFactoidsToolBar = new javax.swing.JToolBar();
        jSelectAllButton = new javax.swing.JButton();
        jClearAllButton = new javax.swing.JButton();
        jFactoidCountLabel = new javax.swing.JLabel();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jShowLogButton = new javax.swing.JButton();
        jToggleButton1 = new javax.swing.JToggleButton();
        jFeatureResultsPanel = new javax.swing.JPanel();
        jFeaturesScrollPane = new javax.swing.JScrollPane();
        jFeaturesTree = new javax.swing.JTree();
        jFeaturesToolBar = new javax.swing.JToolBar();
        jFeatureCountLabel = new javax.swing.JLabel();
        filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        jFeaturesIncludeAllPropertiesCheckBox = new javax.swing.JCheckBox();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jShowLogButton1 = new javax.swing.JButton();
        jTupleResultsPanel = new javax.swing.JPanel();
        jTuplesScrollPane = new javax.swing.JScrollPane();
        jTuplesTree = new javax.swing.JTree();
        jTuplesToolBar = new javax.swing.JToolBar();
        jTupleCountLabel = new javax.swing.JLabel();
        filler5 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        jFeaturesIncludeAllPropertiesCheckBox1 = new javax.swing.JCheckBox();
        filler6 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        jShowLogButton2 = new javax.swing.JButton();

        // This checked state is replaced in the constructor by the stored preference.
        jLimitResultsCheckBoxMenuItem.setSelected(true);
        jLimitResultsCheckBoxMenuItem.setText("Limit processing of results (for testing)");
        jLimitResultsCheckBoxMenuItem.setToolTipText("Limit the processing of imported records to 200 to test the import without fully processing a potentially huge file.");
        jPopupMenu1.add(jLimitResultsCheckBoxMenuItem);

        jSaveButDontAddCheckBoxMenuItem.setText("Save factoids but don't inject them in the world");
        jSaveButDontAddCheckBoxMenuItem.setToolTipText("Will save factoids to your MyFactoids file (quick) but not inject them into the world (slow) so that you can review the output more carefully.");
        jPopupMenu1.add(jSaveButDontAddCheckBoxMenuItem);

        setMinimumSize(new java.awt.Dimension(800, 500));
        setPreferredSize(new java.awt.Dimension(900, 550));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                formMouseEntered(evt);
            }
        });
        // OverlayLayout stacks jLinksPane and jSplitPane1 in the same area. Swing paints
        // lower-index children last, so jLinksPane, added first, is drawn over the split panes. It
        // is non-opaque, so the panels underneath stay visible around whatever its renderer draws.
        setLayout(new javax.swing.OverlayLayout(this));

        jLinksPane.setOpaque(false);
        jLinksPane.setLayout(new java.awt.BorderLayout());
        add(jLinksPane);

        // The record viewer side starts 300 pixels wide. The link renderer's location suppliers
        // read this divider's location and size to place link endpoints.
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setDividerSize(15);
        jSplitPane1.setOneTouchExpandable(true);

        jDataSourceViewerPanel.setMinimumSize(new java.awt.Dimension(300, 10));
        jDataSourceViewerPanel.setPreferredSize(new java.awt.Dimension(300, 500));
        jDataSourceViewerPanel.setLayout(new java.awt.BorderLayout());

        jDataSourceViewerContainerPanel.setLayout(new java.awt.BorderLayout());

        jDataSourceNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jDataSourceNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jDataSourceNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/folder_icon.png"))); // NOI18N
        jDataSourceNameLabel.setText("Data Source");
        jDataSourceNameLabel.setMinimumSize(new java.awt.Dimension(150, 25));
        jDataSourceViewerContainerPanel.add(jDataSourceNameLabel, java.awt.BorderLayout.NORTH);

        jDataSourceViewerPanel.add(jDataSourceViewerContainerPanel, java.awt.BorderLayout.CENTER);

        jCitationWrapperPanel.setBackground(new java.awt.Color(255, 255, 255));
        jCitationWrapperPanel.setName("jCitationWrapperPanel"); // NOI18N
        jCitationWrapperPanel.setLayout(new java.awt.GridBagLayout());

        jCitationValueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        jCitationValueLabel.setText("Wikipedia");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 51;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jCitationWrapperPanel.add(jCitationValueLabel, gridBagConstraints);

        jCitationSelector.setBorder(null);
        jCitationSelector.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jCitationSelectorPropertyChange(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 52;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jCitationWrapperPanel.add(jCitationSelector, gridBagConstraints);

        jDataSourceViewerPanel.add(jCitationWrapperPanel, java.awt.BorderLayout.PAGE_END);

        jSplitPane1.setLeftComponent(jDataSourceViewerPanel);

        // The 300 set here is replaced by the width-based location set in the constructor.
        jSplitPane2.setDividerLocation(300);
        jSplitPane2.setDividerSize(15);
        jSplitPane2.setResizeWeight(0.5);
        jSplitPane2.setOneTouchExpandable(true);

        jDataLayoutPanel.setOpaque(false);
        jDataLayoutPanel.setPreferredSize(new java.awt.Dimension(300, 414));
        jDataLayoutPanel.setLayout(new java.awt.GridBagLayout());

        jDataLayoutLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jDataLayoutLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jDataLayoutLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/brick.png"))); // NOI18N
        jDataLayoutLabel.setText("Data Layout");
        jDataLayoutLabel.setMinimumSize(new java.awt.Dimension(150, 25));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jDataLayoutPanel.add(jDataLayoutLabel, gridBagConstraints);

        jTransformButton.setFont(new java.awt.Font("Helvetica Neue", 1, 16)); // NOI18N
        jTransformButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/005.png"))); // NOI18N
        jTransformButton.setText("Transform");
        jTransformButton.setToolTipText("Transform all records in the data source using the data layout to identify and transform individual data fields.");
        jTransformButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jTransformButton.setMaximumSize(new java.awt.Dimension(150, 35));
        jTransformButton.setMinimumSize(new java.awt.Dimension(135, 35));
        jTransformButton.setPreferredSize(new java.awt.Dimension(140, 35));
        jTransformButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTransformButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jDataLayoutPanel.add(jTransformButton, gridBagConstraints);

        jPauseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/115.png"))); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        jDataLayoutPanel.add(jPauseButton, gridBagConstraints);

        jDataLayoutEditorPanel.setPreferredSize(new java.awt.Dimension(2000, 1000));
        jDataLayoutEditorPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jDataLayoutPanel.add(jDataLayoutEditorPanel, gridBagConstraints);

        jSplitPane2.setLeftComponent(jDataLayoutPanel);

        jResultsPanel.setBackground(new java.awt.Color(255, 255, 255));
        jResultsPanel.setLayout(new java.awt.BorderLayout());

        jResultsHeaderPanel.setBackground(new java.awt.Color(255, 255, 255));
        jResultsHeaderPanel.setLayout(new java.awt.GridBagLayout());

        jResultsFormatComboBox.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        // The item text picks the result view in jResultsFormatComboBoxItemStateChanged and,
        // lowercased, the export file suffix. Factoids and RDF have their own cards; all other
        // formats share the Features card.
        jResultsFormatComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Factoids", "GeoJSON", "GeoJSON-T", "LD-JSON", "MF-JSON", "LPF", "RDF" }));
        jResultsFormatComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jResultsFormatComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jResultsHeaderPanel.add(jResultsFormatComboBox, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jResultsHeaderPanel.add(filler3, gridBagConstraints);

        jImportButton.setFont(new java.awt.Font("Helvetica Neue", 1, 16)); // NOI18N
        jImportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/005.png"))); // NOI18N
        jImportButton.setText("Import");
        jImportButton.setToolTipText("Import the transformed results into the world model as factoids.");
        jImportButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jImportButton.setMaximumSize(new java.awt.Dimension(110, 35));
        jImportButton.setMinimumSize(new java.awt.Dimension(110, 35));
        jImportButton.setPreferredSize(new java.awt.Dimension(110, 35));
        jImportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jResultsHeaderPanel.add(jImportButton, gridBagConstraints);

        jExportButton.setFont(new java.awt.Font("Helvetica Neue", 1, 16)); // NOI18N
        jExportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/005.png"))); // NOI18N
        jExportButton.setText("Export");
        jExportButton.setToolTipText("Export the transformed data as a new GeoJSON file (and show it as a data source).");
        jExportButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jExportButton.setMaximumSize(new java.awt.Dimension(110, 35));
        jExportButton.setMinimumSize(new java.awt.Dimension(110, 35));
        jExportButton.setPreferredSize(new java.awt.Dimension(110, 35));
        jExportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jExportButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 11;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jResultsHeaderPanel.add(jExportButton, gridBagConstraints);

        jStatusLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jStatusLabel.setForeground(new java.awt.Color(255, 0, 51));
        jStatusLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jStatusLabel.setText("STATUS");
        jStatusLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jStatusLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 20;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.4;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jResultsHeaderPanel.add(jStatusLabel, gridBagConstraints);

        jProgressBar.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        // The bar starts almost empty with a waiting message until a source and its first run
        // update it.
        jProgressBar.setValue(1);
        jProgressBar.setAlignmentX(0.0F);
        jProgressBar.setFocusable(false);
        jProgressBar.setMinimumSize(new java.awt.Dimension(100, 24));
        jProgressBar.setPreferredSize(new java.awt.Dimension(199, 24));
        jProgressBar.setRequestFocusEnabled(false);
        jProgressBar.setString("No type or source selected yet.");
        jProgressBar.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 20;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jResultsHeaderPanel.add(jProgressBar, gridBagConstraints);

        jCloseButton1.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jCloseButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton1.setToolTipText("Cancel creation of an object.");
        jCloseButton1.setBorderPainted(false);
        jCloseButton1.setContentAreaFilled(false);
        jCloseButton1.setFocusPainted(false);
        jCloseButton1.setFocusable(false);
        jCloseButton1.setMaximumSize(new java.awt.Dimension(25, 25));
        jCloseButton1.setMinimumSize(new java.awt.Dimension(25, 25));
        jCloseButton1.setPreferredSize(new java.awt.Dimension(25, 25));
        jCloseButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jResultsHeaderPanel.add(jCloseButton1, gridBagConstraints);

        jResultsPanel.add(jResultsHeaderPanel, java.awt.BorderLayout.NORTH);

        // The cards are named Factoids, Features and Tuples, and the format combo handler switches
        // between them by those names, so renaming a card means changing that handler too.
        jResultsDataPanel.setLayout(new java.awt.CardLayout());

        jFactoidResultsPanel.setBackground(new java.awt.Color(255, 255, 255));
        jFactoidResultsPanel.setOpaque(false);
        jFactoidResultsPanel.setLayout(new java.awt.BorderLayout());

        jFactoidScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jFactoidScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jFactoidScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jFactoidScrollPane.setOpaque(false);

        jFactoidTable.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // This model is replaced by initFactoidTable right after initComponents returns in the
        // constructor.
        jFactoidTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jFactoidTable.setDoubleBuffered(true);
        jFactoidTable.setGridColor(new java.awt.Color(40, 40, 40));
        jFactoidTable.setOpaque(false);
        jFactoidTable.setRowHeight(30);
        jFactoidScrollPane.setViewportView(jFactoidTable);

        jFactoidResultsPanel.add(jFactoidScrollPane, java.awt.BorderLayout.CENTER);

        jFactoidsToolBar.setRollover(true);

        jSelectAllButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jSelectAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/024.png"))); // NOI18N
        jSelectAllButton.setText("SELECT ALL");
        jSelectAllButton.setToolTipText("Select all factoids in the import list below");
        jSelectAllButton.setFocusable(false);
        jSelectAllButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jSelectAllButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // This listener sets the factoid flags; initFactoidTable adds a second listener to the
        // same button that checks the subtype rows, so one click covers both.
        jSelectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSelectAllButtonActionPerformed(evt);
            }
        });
        jFactoidsToolBar.add(jSelectAllButton);

        jClearAllButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jClearAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/023.png"))); // NOI18N
        jClearAllButton.setText("SELECT NONE");
        jClearAllButton.setToolTipText("Clear the selection of all factoids in the import list below");
        jClearAllButton.setFocusable(false);
        jClearAllButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jClearAllButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jClearAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jClearAllButtonActionPerformed(evt);
            }
        });
        jFactoidsToolBar.add(jClearAllButton);

        jFactoidCountLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jFactoidCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jFactoidCountLabel.setText("No factoids");
        jFactoidCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 10, 1, 10));
        jFactoidsToolBar.add(jFactoidCountLabel);
        jFactoidsToolBar.add(filler1);

        jShowLogButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jShowLogButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/111.png"))); // NOI18N
        jShowLogButton.setText("ERROR LOG");
        jShowLogButton.setToolTipText("View all the error log entries from creating the factoids so that you can correct or adjust the data layout.");
        jShowLogButton.setFocusable(false);
        jShowLogButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jShowLogButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jShowLogButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jShowLogButtonActionPerformed(evt);
            }
        });
        jFactoidsToolBar.add(jShowLogButton);

        jToggleButton1.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jToggleButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/dots_three_vertical.png"))); // NOI18N
        jToggleButton1.setText("CONFIG");
        jToggleButton1.setBorderPainted(false);
        jToggleButton1.setContentAreaFilled(false);
        jToggleButton1.setFocusable(false);
        jToggleButton1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButton1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        // Opens the popup with the test-limit and save-only options just under the toggle when it
        // is selected, and hides the popup when it is deselected.
        jToggleButton1.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jToggleButton1ItemStateChanged(evt);
            }
        });
        jFactoidsToolBar.add(jToggleButton1);

        jFactoidResultsPanel.add(jFactoidsToolBar, java.awt.BorderLayout.SOUTH);

        jResultsDataPanel.add(jFactoidResultsPanel, "Factoids");

        jFeatureResultsPanel.setBackground(new java.awt.Color(255, 255, 255));
        jFeatureResultsPanel.setLayout(new java.awt.BorderLayout());

        jFeaturesScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jFeaturesScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        jFeaturesTree.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jFeaturesScrollPane.setViewportView(jFeaturesTree);

        jFeatureResultsPanel.add(jFeaturesScrollPane, java.awt.BorderLayout.CENTER);

        jFeaturesToolBar.setRollover(true);

        jFeatureCountLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jFeatureCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jFeatureCountLabel.setText("No features");
        jFeatureCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 10, 1, 10));
        jFeaturesToolBar.add(jFeatureCountLabel);
        jFeaturesToolBar.add(filler4);

        jFeaturesIncludeAllPropertiesCheckBox.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jFeaturesIncludeAllPropertiesCheckBox.setSelected(true);
        jFeaturesIncludeAllPropertiesCheckBox.setText("Include all properties?");
        jFeaturesIncludeAllPropertiesCheckBox.setToolTipText("Include a copy of all properties from the input source in the output features, regardless if they have been parsed.");
        jFeaturesIncludeAllPropertiesCheckBox.setFocusable(false);
        jFeaturesIncludeAllPropertiesCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jFeaturesIncludeAllPropertiesCheckBox.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jFeaturesToolBar.add(jFeaturesIncludeAllPropertiesCheckBox);
        jFeaturesToolBar.add(filler2);

        jShowLogButton1.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jShowLogButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/111.png"))); // NOI18N
        jShowLogButton1.setText("ERROR LOG");
        jShowLogButton1.setToolTipText("View all the error log entries from creating the factoids so that you can correct or adjust the data layout.");
        jShowLogButton1.setFocusable(false);
        jShowLogButton1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jShowLogButton1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jShowLogButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jShowLogButton1ActionPerformed(evt);
            }
        });
        jFeaturesToolBar.add(jShowLogButton1);

        jFeatureResultsPanel.add(jFeaturesToolBar, java.awt.BorderLayout.SOUTH);

        jResultsDataPanel.add(jFeatureResultsPanel, "Features");

        jTupleResultsPanel.setBackground(new java.awt.Color(255, 255, 255));
        jTupleResultsPanel.setLayout(new java.awt.BorderLayout());

        jTuplesScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jTuplesScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        jTuplesTree.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jTuplesScrollPane.setViewportView(jTuplesTree);

        jTupleResultsPanel.add(jTuplesScrollPane, java.awt.BorderLayout.CENTER);

        jTuplesToolBar.setRollover(true);

        jTupleCountLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jTupleCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jTupleCountLabel.setText("No features");
        jTupleCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 10, 1, 10));
        jTuplesToolBar.add(jTupleCountLabel);
        jTuplesToolBar.add(filler5);

        jFeaturesIncludeAllPropertiesCheckBox1.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jFeaturesIncludeAllPropertiesCheckBox1.setSelected(true);
        jFeaturesIncludeAllPropertiesCheckBox1.setText("Include all properties?");
        jFeaturesIncludeAllPropertiesCheckBox1.setToolTipText("Include a copy of all properties from the input source in the output features, regardless if they have been parsed.");
        jFeaturesIncludeAllPropertiesCheckBox1.setFocusable(false);
        jFeaturesIncludeAllPropertiesCheckBox1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jFeaturesIncludeAllPropertiesCheckBox1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jTuplesToolBar.add(jFeaturesIncludeAllPropertiesCheckBox1);
        jTuplesToolBar.add(filler6);

        jShowLogButton2.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jShowLogButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/111.png"))); // NOI18N
        jShowLogButton2.setText("ERROR LOG");
        jShowLogButton2.setToolTipText("View all the error log entries from creating the factoids so that you can correct or adjust the data layout.");
        jShowLogButton2.setFocusable(false);
        jShowLogButton2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jShowLogButton2.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jShowLogButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jShowLogButton2ActionPerformed(evt);
            }
        });
        jTuplesToolBar.add(jShowLogButton2);

        jTupleResultsPanel.add(jTuplesToolBar, java.awt.BorderLayout.SOUTH);

        jResultsDataPanel.add(jTupleResultsPanel, "Tuples");

        jResultsPanel.add(jResultsDataPanel, java.awt.BorderLayout.CENTER);

        jSplitPane2.setRightComponent(jResultsPanel);

        jSplitPane1.setRightComponent(jSplitPane2);

        add(jSplitPane1);
    }//GEN-END:initComponents

    private void formMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseEntered
    }//GEN-LAST:event_formMouseEntered

    private void jTransformButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTransformButtonActionPerformed
        // Runs over every record, since the no-argument overload passes Long.MAX_VALUE. That value
        // is also what lets layouts using external services run, which auto-transforms skip.
        transformDataInBackground();
    }//GEN-LAST:event_jTransformButtonActionPerformed

    private void jSelectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSelectAllButtonActionPerformed
        // Only existing flags change. Factoids whose flag has not been filled yet already count as
        // checked in getValueAt and injectFactoids. Firing tableChanged makes the checkboxes
        // repaint.
        for (int i=0; i<factoidsSelected.size(); i++) factoidsSelected.set(i, true);
        jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
    }//GEN-LAST:event_jSelectAllButtonActionPerformed

    private void jClearAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jClearAllButtonActionPerformed
        for (int i=0; i<factoidsSelected.size(); i++) factoidsSelected.set(i, false);
        jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
    }//GEN-LAST:event_jClearAllButtonActionPerformed

    private void jCloseButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButton1ActionPerformed
        // Stops the background run before telling close listeners, so no later callback of that
        // run updates a panel that is being removed.
        stopFetchInBackground();
        
        firePropertyChange("CLOSE_EVENT", false, true);
    }//GEN-LAST:event_jCloseButton1ActionPerformed

    private void jCitationSelectorPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_jCitationSelectorPropertyChange
        // Only user changes of the citation property count; events for other properties, and any
        // event while updatingCitationSelector is set, are ignored.
        if (!"citation".equals(evt.getPropertyName()) || updatingCitationSelector) return;
        
        // Any run built on the old citation is stopped first and its results cleared.
        stopFetchInBackground();
                
        // This source was created without a citation. 
        if (source instanceof DataSource.ThatRequiresUserCitation r) {
            // Only sources that take a user citation accept the choice. It is saved with the
            // source metadata and the first records are transformed again with it; for other
            // sources the run stays stopped.
            r.cite(jCitationSelector.getCitation());
            saveSourceMetaData.accept(source);

            transformDataInBackground(autoTransformRecordCount); // transform the first few records
        }
    }//GEN-LAST:event_jCitationSelectorPropertyChange

    private void jToggleButton1ItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jToggleButton1ItemStateChanged
        if (jToggleButton1.isSelected())
            jPopupMenu1.show(jToggleButton1, 0, jToggleButton1.getHeight());
        else
            jPopupMenu1.setVisible(false);
    }//GEN-LAST:event_jToggleButton1ItemStateChanged

    private void jImportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportButtonActionPerformed
        // if there are a lot of factoids, ask how the user wants to save the factoids:
        if (factoids.size() > 10_000 && !jSaveButDontAddCheckBoxMenuItem.isSelected()) {
            Object[] options = { "CANCEL", "SAVE ONLY", "SAVE AND IMPORT" };
            int choice = JOptionPane.showOptionDialog(this, 
                "There are "+factoids.size()+" factoids ready. Loading them into the world may take time.\n"+
                "SAVE ONLY writes them to MyFactoids.xml without loading them now.", 
                "Large Import", 
                JOptionPane.DEFAULT_OPTION, 
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            if (choice != 1 && choice != 2) return;
            // save the decision in the checkbox menu item for injectFactoids() to read directly:
            jSaveButDontAddCheckBoxMenuItem.setSelected(choice == 1);
        }
        // injectFactoids reads the save-only menu item to pick its agent, so the choice made above
        // applies to this import and stays checked afterwards.
        injectFactoids();
    }//GEN-LAST:event_jImportButtonActionPerformed

    private void jExportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jExportButtonActionPerformed
        // Export needs at least one feature or tuple; the button itself is enabled only when the
        // list for the shown format has entries.
        if (features.isEmpty() && tuples.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No results to export.", "Export Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The lowercased format name picks both the extension filter and the required file suffix.
        // GeoJSON gives geojson, RDF gives rdf, and other names such as LD-JSON give ld-json with
        // the GeoJSON filter.
        final String type = jResultsFormatComboBox.getSelectedItem().toString().toLowerCase();
        
        String pathhint;
        // Falls back to the suggested user folder when the user path can't be read; either value
        // only seeds the chooser's start folder.
        try { pathhint = IOUtilities.getUserPath(); } catch (IOException ioe) { pathhint = IOUtilities.getSuggestedUserPath(); }
        try {
            // the export method is called back when the user has selected how to export:
            // the selection method is passed to  JavaFX as a lambda and therefore the
            // initpath and initfilename values need to be passed as final fields.
            final String initialPath = pathhint;
            final String initialFileName = source.name()+"."+type;
            
            // The JavaFX FileChooser must run on the JavaFX application thread, so it is queued
            // with Platform.runLater. The chosen file is then handed back to the Swing event
            // thread for exportResults.
            Platform.runLater(() -> {
                try {
                    final FileChooser jChooser = new FileChooser();
        
                    final File initialDirectory = new File(initialPath);
                    // Only an existing folder is used as the start directory; otherwise the
                    // chooser keeps its own default.
                    if (initialDirectory.isDirectory()) jChooser.setInitialDirectory(initialDirectory);

                    jChooser.setInitialFileName(initialFileName);
                    switch (type) {
                        case "rdf":
                            jChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("RDF file containing linked data", "*.rdf"));
                            break;
                        case "geojson":
                        default:
                            jChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("GeoJSON file containing geographic features", "*.geojson"));
                            break;
                    }
                    // A null owner shows the dialog without a parent window; the call returns null
                    // when the user cancels.
                    File selectedFile = jChooser.showSaveDialog(null);
                    if (selectedFile == null) return; // cancelled file selection
                    // Adds the suffix when it is missing: choosing roads for GeoJSON yields
                    // roads.geojson, while roads.geojson is kept as is.
                    if (!selectedFile.getName().toLowerCase().endsWith("."+type)) selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName()+"."+type);
                    final File exportFile = selectedFile;
                    SwingUtilities.invokeLater(() -> exportResults(exportFile, type));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "Export Error", JOptionPane.ERROR_MESSAGE));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "Export Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jExportButtonActionPerformed
    /**
     * Writes the results for the lowercased format into exportFile, registers the new file as a
     * data source with the application frame, and closes this panel. Any failure shows a single
     * error dialog and leaves the panel open.
     */
    private void exportResults(File exportFile, String type) {
        try {
            switch (type) {
                case "rdf":
                    RDF rdf = new RDF(new Source(exportFile));
                    // write an empty file to set up the RDF ready to have tuples added
                    rdf.write(); 

                    // Each tuple's RDF node is cast to a Jena Resource, and every statement about
                    // it is copied into the model, which the second write then saves.
                    Model model = rdf.getModel();
                    tuples.stream().map(t -> ((Resource)t.rdfNode)).forEach(t -> t.listProperties().forEach(s -> model.add(s)));
                    
                    rdf.write();
                    ApplicationFrame.getApplicationFrame().addDataSource(rdf);
                    break;
                default:
                    final GeoJSON geojson = new GeoJSON(new Source(exportFile));

                    // Each feature is passed to update on the GeoJSON file before a single write
                    // saves them all.
                    features.stream().forEach(f -> geojson.update(f));
                    geojson.write();

                    ApplicationFrame.getApplicationFrame().addDataSource(geojson);
                    break;
            }
            // Closing happens only after a successful write and registration, since any exception
            // skips to the catch block.
            firePropertyChange("CLOSE_EVENT", false, true);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "Export Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Switches the result card and the Import or Export button for the chosen format, then
     * auto-transforms again because each format comes from a different pipeline. Swing delivers a
     * deselect and a select event for each change, and both reach this method. Each transform call
     * stops the one before it, so the later run stands.
     */
    private void jResultsFormatComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jResultsFormatComboBoxItemStateChanged
        CardLayout cardlayout = (CardLayout) (jResultsDataPanel.getLayout());
        switch (jResultsFormatComboBox.getSelectedItem().toString()) {
            case "Factoids":
                jImportButton.setVisible(true);
                jExportButton.setVisible(false);
                cardlayout.show(jResultsDataPanel, "Factoids");
                break;
            case "RDF":
                jImportButton.setVisible(false);
                jExportButton.setVisible(true);
                cardlayout.show(jResultsDataPanel, "Tuples");
                break;
            default:
                jImportButton.setVisible(false);
                jExportButton.setVisible(true);
                
                cardlayout.show(jResultsDataPanel, "Features");
        }
        // Button states are refreshed for the new format before the next run clears the result
        // lists.
        updateImportButtonState();
        updateExportButtonState();
        
        transformDataInBackground(autoTransformRecordCount); // transform the first few records
    }//GEN-LAST:event_jResultsFormatComboBoxItemStateChanged

    private void jShowLogButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jShowLogButtonActionPerformed
        LogViewer.show();
    }//GEN-LAST:event_jShowLogButtonActionPerformed

    private void jShowLogButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jShowLogButton1ActionPerformed
        LogViewer.show();
    }//GEN-LAST:event_jShowLogButton1ActionPerformed

    private void jShowLogButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jShowLogButton2ActionPerformed
        LogViewer.show();
    }//GEN-LAST:event_jShowLogButton2ActionPerformed

    /**
     * Icons for the format combo renderer, loaded once per instance.
     */
    ImageIcon factoid_icon = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"));
    ImageIcon geojson_icon = new FlatSVGIcon("org/cymetix/manager/palette/feather/file_geo_icon.svg", 24, 24);
    
    /**
     * Null until setSource. transformDataInBackground and the export and import handlers read it
     * and expect a source to be set.
     */
    private DataSource.ThatCanCreateFactoids source = null;
    /**
     * Per-class preference node; the constructor reads the LimitRecords key from it.
     */
    private final Preferences prefs = IOUtilities.getPreferences(DataSourceTransformer.class);
    
    /**
     * The viewer, layout editor and link renderer are created by setSource and read by the link
     * renderer's suppliers and repaint listeners.
     */
    DataSourceViewer jDataSourceViewer;
    DataLayoutEditor jDataLayoutEditor;
    RecordFieldLinksRenderer jLinksRenderer;

    /**
     * Sets the selector's citation with the guard flag raised, so the resulting property change is
     * not taken for a user choice; the finally block clears the flag even if setCitation throws.
     */
    private void displayCitation(Citation citation) {
        updatingCitationSelector = true;
        try {
            jCitationSelector.setCitation(citation);
        } finally {
            updatingCitationSelector = false;
        }
    }
    
    /**
     * Sets the data source to transform.
     * 
     * If the source does not have a defined citation, the citation is either
     * determined from the source itself in the background or the user is 
     * required to select a citation.
     * 
     * The data source viewer, the data layout editor and the links between
     * records, layout fields and results are set up for the source.
     * 
     * @param source
     */
    public void setSource(DataSource.ThatCanCreateFactoids source) {
        // The field is stored first because determineSourceIcon and the background citation check
        // read it rather than the parameter.
        this.source = source;
        
        // A source without a citation clears any citation left in the selector from an earlier
        // source.
        if (source.cite() == null) displayCitation(null);

        jDataSourceNameLabel.setText(source.name());
        jDataSourceNameLabel.setIcon(determineSourceIcon());
        // The viewer's own header and action panels are hidden; the name label above already shows
        // the source name.
        jDataSourceViewer = new DataSourceViewer(source);
        jDataSourceViewer.setShowHeaderPanel(false);
        jDataSourceViewer.setShowActionPanel(false);
        jDataSourceViewerContainerPanel.removeAll();
        jDataSourceViewerContainerPanel.add(jDataSourceViewer, BorderLayout.CENTER);

        // determine if user should be asked to provide a citation or whether it 
        // was automatically and dynamically set:
        jCitationSelector.setVisible(source instanceof DataSource.ThatRequiresUserCitation);
        // The selector appears only for sources that accept a user citation, and the label appears
        // for all others. The branches below may swap them.
        jCitationValueLabel.setVisible(!(source instanceof DataSource.ThatRequiresUserCitation));

        if (source.cite() == null) {
            // Sources that accept a user citation and can also derive one first show a waiting
            // label, while the derivation runs on its own single-thread executor.
            if (source instanceof DataSource.ThatRequiresUserCitation citeuser) {
                if (source instanceof DataSource.ThatCanCreateACitation citesource) {
                    // The first branch of this ternary always applies here, because the enclosing
                    // check has established that cite() is null.
                    jCitationValueLabel.setText((source.cite() == null) ? 
                        "<html><body>Attempting to determine citation\nfrom data source itself..." : 
                        source.cite().name);
                    jCitationValueLabel.setVisible(true);
                    jCitationSelector.setVisible(false);

                    // get citation in background thread and notify user once it is found.
                    Executors.newSingleThreadExecutor().execute(() -> citesource.toCitationSource()
                        .flatMap(cs -> cs.toCitation())
                        .ifPresentOrElse(cite -> SwingUtilities.invokeLater(() -> { // CITATION FOUND

                            // The result is dropped if setSource has since been called with a
                            // different source, so a slow derivation can't cite or transform the
                            // wrong source.
                            if (this.source != source)
                                return; // another source was set in the meantime

                            // A found citation is stored on the source and saved, then shown in
                            // the selector, where the user can still change it, and used for an
                            // auto-transform of the first records.
                            citeuser.cite(cite);
                            saveSourceMetaData.accept(source);

                            jCitationValueLabel.setText(source.cite().name);
                            displayCitation(source.cite());
                            jCitationValueLabel.setVisible(false);
                            jCitationSelector.setVisible(true);
                            transformDataInBackground(autoTransformRecordCount); // transform the first few records
                        }), () -> SwingUtilities.invokeLater(() -> { // CITATION NOT FOUND
                            
                            // With no citation found, the selector is shown so the user must pick
                            // one; the transform then starts from jCitationSelectorPropertyChange.
                            if (this.source != source) return; // another source was set in the meantime
                            
                            jCitationValueLabel.setVisible(false);
                            jCitationSelector.setVisible(true);
                        })
                    ));
                } else {
                    // there is no way to get from the data source to a valid citation
                    jCitationValueLabel.setVisible(false);
                    jCitationSelector.setVisible(true);
                }
            } else {
                // there is no way to acquire the citation nor for the user to add one.
                jCitationValueLabel.setText((source.cite() == null) ? "<html><body>Unable to determine citation\nnor select one." : source.cite().name);
                // Neither derivation nor user selection is possible, so this message stays, and
                // transformDataInBackground keeps showing that it awaits a citation.
                jCitationValueLabel.setVisible(true);
                jCitationSelector.setVisible(false);
            }
        } else {
            // A source with its own citation shows it in both the label and the selector; which of
            // the two is visible was decided above.
            jCitationValueLabel.setText(source.cite().name);
            displayCitation(source.cite());
        }

        // The callback runs on every layout edit: it saves the metadata and queues an
        // auto-transform of the first records, which first stops the previous run.
        jDataLayoutEditor = new DataLayoutEditor(source, e -> {
            saveSourceMetaData.accept(source);
            
            // transform the first few records
            SwingUtilities.invokeLater(() -> transformDataInBackground(autoTransformRecordCount));
        });
        // The editor is enabled only for sources whose factoids come from a layout; other sources
        // show it disabled.
        jDataLayoutEditor.setEnabled(source instanceof DataSource.ThatCanCreateFactoidsUsingALayout);
        jDataLayoutEditorPanel.add(jDataLayoutEditor, BorderLayout.CENTER);
        
        // Each location supplier returns one of these shared points, moved in place on each call.
        // p1 is never moved, so record viewer coordinates are taken relative to the panel origin.
        Point p1 = new Point(), p2 = new Point(), p3 = new Point();
        jLinksRenderer = new RecordFieldLinksRenderer();
        jLinksRenderer.setCoordinateConverter((position, recordnumber) -> jDataSourceViewer.getPointForRecordPosition(position, recordnumber, true));
        jLinksRenderer.setCardSupplier(() -> jDataLayoutEditor.getCards());
        // Trace keys are factoid indexes, but the table rows begin with the subtype rows, so each
        // key is shifted by their count: with 2 subtype rows, factoid 0 is table row 2.
        jLinksRenderer.setResultsTraceSupplier(() -> mostRecentTraces == null
            ? java.util.stream.Stream.<Map.Entry<Integer, DataLayoutCard>>empty()
            : mostRecentTraces.entrySet().stream().map(entry -> Map.entry(entry.getKey() + subTypeRows.size(), entry.getValue())));
        // Gives the renderer the on-screen point for a table row, or null when that row is
        // scrolled out of view.
        jLinksRenderer.setResultPointForRow(row -> factoidTracePoint(jFactoidTable, jFactoidScrollPane, jLinksRenderer, row));
        jLinksRenderer.setDSViewerLocationSupplier(() -> p1);
        jLinksRenderer.setLayoutEditorLocationSupplier(() -> { 
            // Starts at the right edge of the first divider and 40 pixels down, minus the editor's
            // scroll offsets, so links follow the editor as it scrolls.
            p2.move(jSplitPane1.getDividerLocation()+jSplitPane1.getDividerSize()-jDataLayoutEditor.getScrollX(), 40-jDataLayoutEditor.getScrollY());

            return p2; 
        });
        // Results start after both dividers, just below the results header. With dividers at 300
        // and 750 and 15-pixel divider sizes, x is 1080.
        jLinksRenderer.setResultsLocationSupplier(() -> { p3.move(jSplitPane1.getDividerLocation()+jSplitPane1.getDividerSize()+jSplitPane2.getDividerLocation()+jSplitPane2.getDividerSize(), jResultsHeaderPanel.getHeight()); return p3; });
        // Links are drawn only when the editor asks for them and the layout pane's divider is
        // beyond 40 pixels, so collapsing that pane hides them.
        jLinksRenderer.setShowLinksSupplier(() -> { return jDataLayoutEditor.showFieldLinks() && (jSplitPane2.getDividerLocation() > 40); });
        jLinksPane.add(jLinksRenderer, BorderLayout.CENTER);
        
        // The renderer repaints whenever the editor, the record viewer's viewport or the factoid
        // table's viewport changes, keeping link endpoints on their rows.
        jDataLayoutEditor.setLinkRepaintListener(() -> jLinksRenderer.repaint());
        jDataSourceViewer.addViewportChangeListener((e) -> jLinksRenderer.repaint());
        jFactoidScrollPane.getViewport().addChangeListener((e) -> jLinksRenderer.repaint());
    }
    
    /**
     * Reads the source class's Icon annotation. A path ending in .svg becomes a FlatLaf SVG icon,
     * and anything else is loaded through Source.getIcon; without the annotation the name label
     * gets no icon.
     */
    private ImageIcon determineSourceIcon() {
        if (source.getClass().getAnnotation(DataSource.Icon.class) != null) {
            return source.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg") ? 
                new FlatSVGIcon(source.getClass().getAnnotation(DataSource.Icon.class).value()) :
                new ImageIcon(Source.getIcon(source.getClass().getAnnotation(DataSource.Icon.class).value()));
        } else return null;
    }
    
    /**
     * Close listeners are plain property listeners on CLOSE_EVENT. This panel fires it from false
     * to true when the close button is pressed, after a successful export, and after an import
     * finishes.
     */
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Import GUI Support">
    /**
     * The world object that is being imported into. It is used as the 'subject'
     * for all factoids if a specific world object is being imported.
     */
    private RRObject filterobject = null;
    
    /**
     * Maps factoid indexes to the layout card that produced each factoid, for the link renderer.
     * It is replaced as a whole rather than modified, so the renderer always reads a complete map.
     */
    private Map<Integer, DataLayoutCard> mostRecentTraces = null;
    /**
     * Start time of the newest run. It is static and volatile, so it is shared by every
     * transformer instance and visible to all threads. A run or callback whose own epoch is below
     * it treats itself as cancelled. Starting a transformation, starting an import and
     * stopFetchInBackground all raise it.
     */
    private static volatile long importThreadEpoch = 0;
    /**
     * Lock held while a transformation claims the epoch and starts its parsers; being static, it
     * is shared by all instances.
     */
    private static final Object interlock = new Object();

    /**
     * Returns the renderer point for the vertical center of a row's first cell, or null when the
     * row doesn't exist or its center lies outside the visible area. Example: a cell at y 90 with
     * height 30 has its center at 105. With the view starting at 60 and 200 high, that center is
     * visible, 45 pixels down the viewport, and is converted to renderer coordinates at x 0.
     */
    static Point factoidTracePoint(JTable table, JScrollPane scrollPane, Component renderer, int row) {
        if (row < 0 || row >= table.getRowCount()) return null;
        
        Rectangle cell = table.getCellRect(row, 0, true);
        Rectangle visible = scrollPane.getViewport().getViewRect();
        int centerY = cell.y + cell.height / 2;

        if (centerY < visible.y || centerY >= visible.y + visible.height) return null;

        return SwingUtilities.convertPoint(scrollPane.getViewport(), 0, centerY - visible.y, renderer); 
    }
    
    /**
     * Applies parser traces on the event thread, ignoring traces from an outdated run. Each
     * factoid is mapped to its row by list position and to the first layout card whose data field
     * is the very same object. Factoids no longer in the list, and fields without a card, are
     * skipped. replace starts from an empty map; otherwise the new traces are merged into the
     * current map, as the two-stage fetch does after each name.
     */
    private void updateResultTraces(Map<Factoid, DataLayout.Field> traces, long epoch, boolean replace) {
        if (epoch < importThreadEpoch) return;
        
        Map<Integer, DataLayoutCard> updated = replace ? new HashMap<>() : new HashMap<>(mostRecentTraces);
        List<DataLayoutCard> cards = jDataLayoutEditor.getCards().toList();
        traces.forEach((factoid, field) -> {
            // indexOf scans the list with equals for each traced factoid, so this step grows with
            // the number of factoids times the number of traces.
            int row = factoids.indexOf(factoid);
            if (row < 0) return;
            cards.stream()
                .filter(card -> card.getDataField() == field)
                .findFirst()
                .ifPresent(card -> updated.put(row, card));
        });
        mostRecentTraces = updated;
        jLinksRenderer.repaint();
    }
    
    /**
     * The list of factoids to be displayed and imported. Synchronized because parser threads add
     * to it while the event thread reads and clears it.
     */
    private final List<Factoid> factoids = Collections.synchronizedList(new ArrayList<>(100));
    /**
     * Runs parallel to factoids: entry i is the selection of factoid i. It is filled after
     * parsing, so it may be shorter than factoids meanwhile. Synchronized as factoids is.
     */
    private final List<Boolean> factoidsSelected = Collections.synchronizedList(new ArrayList<>(100));
    private final ArrayList<Boolean> factoidsDuplicated = new ArrayList(100); // TODO: Do we even need to  track this for the table or should it appear in the list of factoids being imported? Should duplicates be marked with an icon for users or just automatically imported?
    /**
     * Subtype definitions proposed by parsers, keyed by ParsePublisher.subTypeKey. It is
     * concurrent because parser callbacks add to it from background threads.
     */
    private final Map<String, RRObjectSubType> proposedSubTypes = new ConcurrentHashMap<>();
    /**
     * Sorted snapshot of the proposed subtypes, shown as the first table rows. It is replaced,
     * never modified in place.
     */
    private List<RRObjectSubType> subTypeRows = List.of();
    /**
     * Checkbox state of the subtype rows by registry key. Keys survive refreshSubTypeRows, so a
     * user's unchecking stays until a new run or a stop clears the map.
     */
    private final Map<String, Boolean> subTypeRowsSelected = new HashMap<>();
    /**
     * Whether the result views follow new rows to the bottom. It is cleared when the user scrolls
     * up and set again when they reach the bottom.
     */
    private boolean autoScrollResultsToBottom = true;
    /**
     * Raised while scrollResultsToBottomIfEnabled moves a scroll bar, so the adjustment listener
     * doesn't read that move as the user scrolling.
     */
    private boolean isAdjustingResultsScrollProgrammatically = false;

    /** 
     * Transforms all records of the data source.
     */
    private synchronized void transformDataInBackground() {
        transformDataInBackground(Long.MAX_VALUE);
    }

    /**
     * Starts a new run over at most maxrecords records, or shows why it can't. Calls from other
     * threads are re-queued on the event thread, since the method reads and changes Swing state.
     * Each call first stops any previous run. Any maxrecords below Long.MAX_VALUE marks an
     * auto-transform.
     */
    private synchronized void transformDataInBackground(long maxrecords) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> {
                transformDataInBackground(maxrecords);
            });
            return;
        }
        
        // read UI state on EDT:
        final boolean limitResults = jLimitResultsCheckBoxMenuItem.isSelected();
        final String resultsFormat = jResultsFormatComboBox.getSelectedItem().toString(); 
        // Marks a run whose final message should say it was test-limited: the limit is on, the
        // source creates factoids in one stage only, and the format is Factoids or RDF, both of
        // which reach fetchUsingOneStage.
        final boolean limitedOneStageResults = limitResults
            && source instanceof DataSource.ThatCanCreateFactoidsInOneStage
            && !(source instanceof DataSource.ThatCanCreateFactoidsInTwoStages)
            && (resultsFormat.equals("Factoids") || resultsFormat.equals("RDF"));

        // Stopping first raises the epoch and empties the result lists, so the early returns below
        // leave empty results rather than those of the previous run.
        stopFetchInBackground();
        resetResultsAutoScroll();
        jProgressBar.setToolTipText(null);
        
        // A source without a citation does not run. Citing it later, through the selector or
        // setSource's background derivation, starts a new auto-transform.
        if (source.cite() == null) {
            jProgressBar.setIndeterminate(false);
            jProgressBar.setString("Awaiting citation selection...");
            updateImportButtonState();
            updateExportButtonState();
            return;
        }
        // Layout sources need a layout before running; later layout edits start a new run through
        // the editor callback set up in setSource.
        if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && dsl.layout() == null) {
            jProgressBar.setIndeterminate(false);
            jProgressBar.setString("Awaiting data layout...");
            updateImportButtonState();
            updateExportButtonState();
            return;
        }
        if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && !dsl.layout().isValid()) {
            // The bar names the first blocking problem. An Error from validate() comes first;
            // otherwise it is a stored suggestion that is not dismissed and is either an Error or
            // a required decision still unresolved. If none is found, the generic incomplete
            // message shows; the full text goes into the tooltip.
            java.util.Optional<DataLayout.Suggestion> blocker = dsl.layout().validate().stream()
                .filter(suggestion -> suggestion instanceof DataLayout.Error)
                .findFirst()
                .or(() -> dsl.layout().suggestions.stream()
                    .filter(suggestion -> !suggestion.dismissed)
                    .filter(suggestion -> suggestion instanceof DataLayout.Error
                        || (suggestion instanceof DataLayout.SuggestionWithDecisionNeeded decision
                            && decision.required && !decision.isResolved()))
                    .findFirst());
            jProgressBar.setIndeterminate(false);
            jProgressBar.setString(blocker
                .map(suggestion -> "Data layout: " + suggestion.suggestion)
                .orElse("Data layout is incomplete..."));
            blocker.ifPresent(suggestion -> jProgressBar.setToolTipText(suggestion.suggestion));
            updateImportButtonState();
            updateExportButtonState();
            return;
        }
        // Layouts that require authentication wait until an access key is configured under that
        // service name, and this check comes before Transform is enabled.
        if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && dsl.layout().requiresAuthentication()) {
            if (Authentication.getAccessKey("OpenAI").isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    jProgressBar.setIndeterminate(false);
                    jProgressBar.setString("Configure OpenAI authentication in app preferences...");
                });
                updateImportButtonState();
                updateExportButtonState();
                return;
            }
        } 
        
        // Reaching this point means the source is complete enough to run, so Transform becomes
        // usable.
        jTransformButton.setEnabled(true);
        
        // Auto-transforms skip layouts that call external services; only the Transform button,
        // which passes Long.MAX_VALUE, runs them. The notice is shown in green and the run ends
        // here.
        if (maxrecords != Long.MAX_VALUE 
            && (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && (dsl.layout() != null && dsl.layout().requiresExternalServices()))
        ) {
            jProgressBar.setIndeterminate(false);
            jProgressBar.setValue(0);
            jProgressBar.setEnabled(false);
            jProgressBar.setString("Auto-transform skipped.");
            SwingUtilities.invokeLater(() -> {
                jStatusLabel.setText("<html><body>This data layout calls external services that may affect transformation speed or incur costs. External services are not auto-transformed. Click Transform to run layouts that use external services.");
                jStatusLabel.setForeground(java.awt.Color.GREEN.darker().darker());
                jStatusLabel.setVisible(true);
                jResultsHeaderPanel.revalidate();
                jResultsHeaderPanel.repaint();
            });
            updateImportButtonState();
            updateExportButtonState();
            return;
        }

        log.info(() -> "Starting transformation from data source " + source.name());
        jProgressBar.setEnabled(true);
        jProgressBar.setIndeterminate(true);
        jProgressBar.setValue(0);
        jProgressBar.setString("Transforming...");
        // Clear previous transformation status.
        jStatusLabel.setVisible(false);
        jStatusLabel.setText("");
        jImportButton.setEnabled(false);
        jExportButton.setEnabled(false);
        // tableChanged makes the table read its row count again from the lists emptied by the stop
        // above.
        jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
        // An empty trace map removes the links drawn for the previous run.
        mostRecentTraces = new HashMap<>();
        jLinksRenderer.repaint();

        // Full runs of such layouts still show the external-service notice while they proceed.
        if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl 
            && (dsl.layout() != null && dsl.layout().requiresExternalServices())
        ) {
            SwingUtilities.invokeLater(() -> {
                jStatusLabel.setText("<html><body>This data layout calls external services that may affect transformation speed or incur costs. External services are not auto-transformed.");
                jStatusLabel.setForeground(java.awt.Color.GREEN.darker().darker());
                jStatusLabel.setVisible(true);
                jResultsHeaderPanel.revalidate();
                jResultsHeaderPanel.repaint();
            });
        }

        // Shared update handler — called from background thread, touches Swing via invokeLater:
        java.util.function.BiConsumer<Integer, Integer> onUpdate = (recordcount, resultscount) -> {
            // Throttles UI updates: every count up to 20 is shown, then only multiples of 5, so 23
            // is skipped and 25 is shown. The check runs on the parser's thread before anything is
            // queued.
            if (resultscount > 20 && resultscount % 5 > 0) return;

            SwingUtilities.invokeLater(() -> {
                // The bar stops its indeterminate animation once any result list has entries.
                if (!factoids.isEmpty() || !features.isEmpty() || !tuples.isEmpty()) {
                    jProgressBar.setIndeterminate(false);
                }
                // The label names factoids when there are any, else tuples if there are any, else
                // features.
                String resulttype = factoids.isEmpty() ? (tuples.isEmpty() ? "features" : "tuples") : "factoids";
                
                log.info(() -> "Transformed %d records into %d %s...".formatted(recordcount, resultscount, resulttype));
                jProgressBar.setString("Transformed %d records into %d %s...".formatted(recordcount, resultscount, resulttype));
                // 250 factoids set the bar to 25; from 1,000 factoids on, the value passes the
                // bar's maximum of 100 and the bar stays full.
                jProgressBar.setValue((int)(100f*(factoids.size()/1_000f))); // assume up to 1000 factoids... then intermediate updates will not be shown (but import total will > 1000)
                // The factoid and feature labels both take resultscount, while the tuple label
                // uses the tuple list's own size.
                jFactoidCountLabel.setText(resultscount + " factoids");
                jFeatureCountLabel.setText(resultscount + " features");
                jTupleCountLabel.setText(tuples.size() + " tuples");
                jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
                scrollResultsToBottomIfEnabled(jFactoidScrollPane);
            });
        };
        // Runs on the event thread when a pipeline finishes. It builds the subtype rows from the
        // proposed subtypes, writes the final counts, re-enables Import or Export, and clears the
        // global importing flag set before the run started.
        final Runnable onComplete = () -> SwingUtilities.invokeLater(() -> {
            refreshSubTypeRows();
            log.info(() -> "Completed transformation. Created %d factoids, %d features and %d tuples.".formatted(factoids.size(), features.size(), tuples.size()));
            jProgressBar.setIndeterminate(false);
            jProgressBar.setValue(100);
            jProgressBar.setEnabled(false);
            // The message picks test-limited first, then full, then auto-transform: an auto run of
            // 3 records reads First 3 data records auto-transformed.
            jProgressBar.setString(limitedOneStageResults
                ? "Test-limited transformation complete."
                : maxrecords == Long.MAX_VALUE ? "Transformed all data." : "First %d data records auto-transformed.".formatted(maxrecords));
            jFactoidCountLabel.setText(factoids.size() + " factoids");
            jFeatureCountLabel.setText(features.size() + " features");
            jTupleCountLabel.setText(tuples.size() + " tuples");
            jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
            scrollResultsToBottomIfEnabled(jFactoidScrollPane);
            updateImportButtonState();
            updateExportButtonState();
            jResultsDataPanel.repaint();
            jLinksRenderer.repaint();
            ObjectImporterRegistry.isAnyWorldImporting(false);
        });

        // Tells the importer registry that an import is in progress; onComplete and the one-stage
        // onError clear the flag again.
        ObjectImporterRegistry.isAnyWorldImporting(true);
        // The lists are emptied again here, on the event thread, before any callback of the new
        // run can add to them.
        factoids.clear();
        factoidsSelected.clear();
        features.clear();
        tuples.clear();
        proposedSubTypes.clear();
        subTypeRows = List.of();
        subTypeRowsSelected.clear();
        
        try {
            // The epoch is claimed under interlock so that claiming it and starting the parsers
            // happen together. A run whose time is already below the stored epoch gives up.
            synchronized (interlock) {
                final long currentEpoch = System.nanoTime();

                if (currentEpoch < importThreadEpoch) {
                    jProgressBar.setIndeterminate(false);
                    jProgressBar.setString("Canceled.");
                    log.info(() -> "Cancelled tranformation.");
                    return;
                }

                // From here on, callbacks of older runs see their epoch below this value and stop.
                importThreadEpoch = currentEpoch;
                jProgressBar.setString("Transforming data...");

                log.info(() -> "Starting background threads for data source transformation ["+source.name()+"]");
                // Factoids come from the one- or two-stage fetch, RDF builds tuples from factoids,
                // and every other format builds features from a layer. Pattern cases are tried in
                // order, so a source that supports both stages takes the two-stage fetch.
                switch (resultsFormat) {
                    case "Factoids" -> {
                        switch (source) {
                            case DataSource.ThatCanCreateFactoidsInTwoStages thatCanCreateFactoidsInTwoStages -> fetchUsingTwoStages(thatCanCreateFactoidsInTwoStages, onUpdate, onComplete, currentEpoch, maxrecords);
                            case DataSource.ThatCanCreateFactoidsInOneStage thatCanCreateFactoidsInOneStage -> fetchUsingOneStage(thatCanCreateFactoidsInOneStage, onUpdate, onComplete, currentEpoch, maxrecords, limitResults);
                            default -> {}
                        }
                    }
                    case "RDF" -> {
                        switch (source) {
                            case DataSource.ThatCanCreateALayer thatCanCreateALayer -> transformToTuples(thatCanCreateALayer, onUpdate, onComplete, currentEpoch, maxrecords, limitResults);
                            default -> {}
                        }
                    }
                    default -> {
                        switch (source) {
                            case DataSource.ThatCanCreateALayer thatCanCreateALayer -> transformToFeatures(thatCanCreateALayer, onUpdate, onComplete, currentEpoch, maxrecords);
                            default -> {}
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException thrown while starting, such as the two-stage fetch exceeding its
            // network failure limit, ends the run with an error message and dialog.
            log.severe(() -> "Excessive network failures. Can not continue.");

            jProgressBar.setIndeterminate(false);
            jProgressBar.setString("Excessive network failures. Can not continue.");
            JOptionPane.showMessageDialog(null, "Network error "+e, "File Error", JOptionPane.ERROR_MESSAGE);
        } catch (DataSource.MissingDataException ex) {
            // Missing data reported while starting ends the run, with its message shown in the bar
            // and in a dialog.
            log.severe(() -> ex.getMessage()+" Can not continue.");
            
            jProgressBar.setIndeterminate(false);
            jProgressBar.setString(ex.getMessage()+" Can not continue.");
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Missing Data Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Cancels by time: raising the epoch makes every callback and parsing canceller of earlier
     * runs give up at its next check. The result lists are emptied at once and the bar is reset.
     * Threads already running are not interrupted; they stop when they next compare epochs.
     */
    private synchronized void stopFetchInBackground() {
        // signal any running fetch to stop via epoch check in callbacks:
        importThreadEpoch = System.nanoTime();
        factoids.clear();
        factoidsSelected.clear();
        features.clear();
        tuples.clear();
        proposedSubTypes.clear();
        subTypeRows = List.of();
        subTypeRowsSelected.clear();
        jProgressBar.setIndeterminate(false);
        jProgressBar.setValue(0);
        jProgressBar.setString("");
        updateImportButtonState();
        updateExportButtonState();
    }
    
    /**
     * Runs one parser over the source's records and appends factoids to the shared list as the
     * stream yields them. When the parser completes, duplicate flags, proposed subtypes and traces
     * are added and onComplete runs. With the test limit, at most 200 records are read and
     * collection stops at 200 factoids. Each callback checks its epoch, so a superseded run adds
     * nothing more.
     */
    @SuppressWarnings("CallToPrintStackTrace")
    private void fetchUsingOneStage(DataSource.ThatCanCreateFactoidsInOneStage source, java.util.function.BiConsumer<Integer, Integer> onUpdate, Runnable onComplete, long currentEpoch, long maxrecords, boolean limitResults) throws IOException, DataSource.MissingDataException {
        // Set once 200 factoids are held; the parsing canceller reads it to stop the parser
        // itself, not only this stream.
        final java.util.concurrent.atomic.AtomicBoolean previewLimitReached = new java.util.concurrent.atomic.AtomicBoolean();
        // With the limit on, min keeps smaller auto-transform counts: 3 stays 3, while
        // Long.MAX_VALUE becomes 200.
        final ParsePublisher publisher = source.toFactoids()
            .maxrecords(limitResults ? Math.min(maxrecords, 200) : maxrecords)
            .initialDelay(2_000)
            .epoch(currentEpoch)
            .addParsingCanceller(pp -> pp.epoch() < importThreadEpoch || previewLimitReached.get());
        
        publisher.subscribe(new ParsePublisher.FactoidParseSubscriber() {
            @Override
            public void onNext(java.util.stream.Stream<Factoid> stream) {
                // try-with-resources closes each stream after use, whether it is consumed fully or
                // cut off by takeWhile.
                try (stream) {
                    // takeWhile ends the stream at 200 factoids under the limit, or when the run
                    // is superseded. onUpdate gets the count before the factoid is added, so the
                    // first update of a run reports 0.
                    stream
                        .takeWhile(f -> (!limitResults || factoids.size() < 200)
                            && currentEpoch >= importThreadEpoch)
                        .peek(f -> onUpdate.accept((int)parser().records(), factoids.size()))
                        .peek(f -> log.info(f.toString()))
                        .forEach(f -> {
                            factoids.add(f);
                            // Reaching 200 also signals the canceller, so the parser stops reading
                            // further records.
                            if (limitResults && factoids.size() >= 200) previewLimitReached.set(true);
                        });
                }
            }

            @Override
            public void onComplete() {
                // A superseded run returns without calling onComplete, leaving the UI to the newer
                // run.
                if (epoch() < importThreadEpoch) {
                    return; // this fetch was canceled
                }

                // collect the subtypes proposed by the parser
                proposedSubTypes.putAll(parser().proposedSubTypes());

                try {
                    // findDuplicates returns one selection flag per factoid in list order, so
                    // appending them keeps factoidsSelected aligned with factoids. On a database
                    // error no flags are added, and every factoid then counts as checked.
                    List<Boolean> duplicates = findDuplicates(factoids);
                    factoidsSelected.addAll(duplicates);
                } catch (FactoidDatabase.FactoidDatabaseException e) {
                    System.out.println("Unable to mark duplicates due to a factoid database issue: " + e);
                    e.printStackTrace();
                }
                
                // Traces are copied on this thread and applied on the event thread, where
                // updateResultTraces drops them if a newer run has started.
                Map<Factoid, DataLayout.Field> traces = new HashMap<>(parser().traces());
                SwingUtilities.invokeLater(() -> updateResultTraces(traces, currentEpoch, true));
                onComplete.run();
            }

            @Override
            public void onError(Throwable error) {
                // The error is logged at once. The UI changes only if this run is still the
                // newest: it shows the message, or the exception's class name when there is none,
                // and clears the global importing flag.
                log.log(Level.SEVERE, "Data source transformation failed.", error);
                SwingUtilities.invokeLater(() -> {
                    if (currentEpoch < importThreadEpoch) return;
                    jProgressBar.setIndeterminate(false);
                    jProgressBar.setValue(0);
                    jProgressBar.setEnabled(false);
                    jProgressBar.setString("Transformation failed.");
                    jStatusLabel.setText("Transformation failed: " + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
                    jStatusLabel.setForeground(java.awt.Color.RED.darker());
                    jStatusLabel.setVisible(true);
                    jFactoidCountLabel.setText(factoids.size() + " factoids");
                    jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
                    jResultsHeaderPanel.revalidate();
                    jResultsHeaderPanel.repaint();
                    updateImportButtonState();
                    updateExportButtonState();
                    ObjectImporterRegistry.isAnyWorldImporting(false);
                });
            }

            @Override
            public void onStatusChange(String status) {
                // Parser status messages appear in orange in the status label.
                SwingUtilities.invokeLater(() -> {
                    jStatusLabel.setText("<html><body>" + status);
                    jStatusLabel.setForeground(java.awt.Color.ORANGE);
                    jStatusLabel.setVisible(true);
                    jResultsHeaderPanel.revalidate();
                    jResultsHeaderPanel.repaint();
                });
            }
        }.epoch(currentEpoch));
        
        publisher.start();
    }
    
    /**
     * Without a filter object, this first gets the object names from the source on the calling
     * thread, then starts one parser per name, each adding factoids to the shared list. With a
     * filter object, a single parser runs for that object's name. Per-name completions add
     * duplicate flags only for factoids still missing one, and merge their traces into the current
     * map.
     */
    @SuppressWarnings("CallToPrintStackTrace")
    private void fetchUsingTwoStages(DataSource.ThatCanCreateFactoidsInTwoStages source, java.util.function.BiConsumer<Integer, Integer> onUpdate, Runnable onComplete, long currentEpoch, long maxrecords) throws IOException, DataSource.MissingDataException {
        if (filterobject == null) {
            jProgressBar.setString("Fetching object names...");
            jProgressBar.setValue(0);

            final List<Name> names = source.toNames();
            
            // If the calling thread was interrupted during the name lookup, the run stops here
            // without calling onComplete.
            if (Thread.currentThread().isInterrupted()) {
                jProgressBar.setString("Canceled.");
                return;
            }

            jProgressBar.setValue(10);
            jProgressBar.setString("Fetching data for " + names.size() + " objects...");

            // The error counts live in a local class because lambdas and anonymous classes can't
            // assign captured locals, though they can change the fields of a captured object.
            class FetchErrors { int ioErrors = 0; int missingDataErrors = 0; }
            final FetchErrors errors = new FetchErrors();
            // The fetches run in the background; whichever of them, or the loop, ends last runs
            // onComplete.
            final AtomicInteger running = new AtomicInteger(1);
            // finish runs onComplete once, when the count reaches zero and the run is still
            // current. The count starts at 1 for the loop itself, and each started fetch adds 1.
            // With 3 names it reaches 4; the three fetches bring it down to 1, and the call after
            // the loop takes it to 0. Fetches that end during the loop can't reach zero early,
            // because the loop still holds its 1.
            final Runnable finish = () -> { if (running.decrementAndGet() == 0 && currentEpoch >= importThreadEpoch) onComplete.run(); };
            for (int i=0; i<names.size(); i++) {
                running.incrementAndGet();
                // Each name gets its own parser with the same record cap, epoch and canceller.
                source.toFactoids(names.get(i))
                    .maxrecords(maxrecords)
                    .epoch(currentEpoch)
                    .addParsingCanceller(pp -> pp.epoch() < importThreadEpoch)
                    .start()
                    .subscribe(new ParsePublisher.FactoidParseSubscriber() {
                        @Override
                        public void onNext(java.util.stream.Stream<Factoid> stream) {
                            // Under the test limit, taking stops once the list holds more than 200
                            // factoids; it also stops when the run is superseded.
                            stream
                                .takeWhile(f -> (!jLimitResultsCheckBoxMenuItem.isSelected() || factoids.size() <= 200) && currentEpoch >= importThreadEpoch)
                                .peek(f -> onUpdate.accept((int)parser().records(), factoids.size()))
                                .forEach(f -> factoids.add(f));
                        }

                        @Override
                        @SuppressWarnings("CallToPrintStackTrace")
                        public void onError(Throwable ex) {
                            // Errors are only counted and printed; finish still runs so the
                            // completion count can reach zero.
                            if (ex instanceof IOException) {
                                errors.ioErrors++;
                                System.out.println(ex.getMessage());
                            } else if (ex instanceof DataSource.MissingDataException) {
                                errors.missingDataErrors++;
                                System.out.println(ex.getMessage());
                            } else {
                                ex.printStackTrace();
                            }
                            finish.run();
                        }

                        @Override
                        public void onComplete() {
                            // A superseded fetch returns without calling finish. This can't block
                            // a current run, because finish would not run onComplete for this
                            // older epoch anyway.
                            if (epoch() < importThreadEpoch) {
                                return; // this fetch was canceled
                            }

                            proposedSubTypes.putAll(parser().proposedSubTypes());
                            // Subtype rows are refreshed after each name, on the event thread and
                            // only for the current run.
                            SwingUtilities.invokeLater(() -> {
                                if (currentEpoch >= importThreadEpoch) refreshSubTypeRows();
                            });
                            try {
                                // only mark the factoids that do not have a selection entry yet
                                List<Boolean> duplicates = findDuplicates(new ArrayList<>(factoids.subList(Math.min(factoidsSelected.size(), factoids.size()), factoids.size())));
                                factoidsSelected.addAll(duplicates);
                            } catch (FactoidDatabase.FactoidDatabaseException e) {
                                System.out.println("Unable to mark duplicates due to a factoid database issue: " + e);
                                e.printStackTrace();
                            }
                            
                            Map<Factoid, DataLayout.Field> traces = new HashMap<>(parser().traces());
                            // false merges this name's traces into the existing map instead of
                            // replacing the traces of the names before it.
                            SwingUtilities.invokeLater(() -> updateResultTraces(traces, currentEpoch, false));
                            finish.run();
                        }

                        @Override
                        public void onStatusChange(String status) {
                            SwingUtilities.invokeLater(() -> {
                                jStatusLabel.setText("<html><body>" + status);
                                jStatusLabel.setForeground(java.awt.Color.ORANGE);
                                jStatusLabel.setVisible(true);
                                jResultsHeaderPanel.revalidate();
                                jResultsHeaderPanel.repaint();
                            });
                        }
                    }
                    .epoch(currentEpoch)); 

                // Check if the import needs to be aborted due to lack of network connectivity:
                if (errors.ioErrors > 300) throw new IOException("Excessive network failures trying to access web pages.");
                
                // Every tenth name, starting with the first, updates the bar and the factoid
                // count: i at 0, 10, 20 and so on.
                if (i%10 == 0) {
                    final String message = "Fetched "+factoids.size()+" factoids for "+i+" out of "+names.size()+" source records...";
                    SwingUtilities.invokeLater(() -> {
                        jProgressBar.setString(message);
                        jFactoidCountLabel.setText(factoids.size() + " factoids");
                    });
                }

                // The loop stops starting fetches once 200 factoids are held under the test limit
                // or the run is superseded; fetches already started keep going.
                if ((jLimitResultsCheckBoxMenuItem.isSelected() && factoids.size() >= 200) // for testing
                    || (currentEpoch < importThreadEpoch)) break; // cancelled
            }
            // Releases the loop's own share of the count, so onComplete can run once every started
            // fetch has finished.
            finish.run();
        } else {
            // With a filter object, its name is the only input. On completion it marks duplicates
            // across the whole list and replaces the traces, like the one-stage fetch.
            source.toFactoids(filterobject.name())
                .epoch(currentEpoch)
                .initialDelay(2_000)
                .addParsingCanceller(pp -> pp.epoch() < importThreadEpoch)
                .start()
                .subscribe(new ParsePublisher.FactoidParseSubscriber() {
                    @Override
                    public void onNext(java.util.stream.Stream<Factoid> stream) {
                        stream
                            .takeWhile(f -> (!jLimitResultsCheckBoxMenuItem.isSelected() || factoids.size() <= 200) && currentEpoch >= importThreadEpoch)
                            .peek(f -> onUpdate.accept((int)parser().records(), factoids.size()))
                            .forEach(f -> factoids.add(f));
                    }

                    @Override
                    public void onComplete() {
                        if (epoch() < importThreadEpoch) {
                            return; // this fetch was canceled
                        }

                        // collect the subtypes proposed by the parser
                        proposedSubTypes.putAll(parser().proposedSubTypes());

                        try {
                            List<Boolean> duplicates = findDuplicates(factoids);
                            factoidsSelected.addAll(duplicates);
                        } catch (FactoidDatabase.FactoidDatabaseException e) {
                            System.out.println("Unable to mark duplicates due to a factoid database issue: " + e);
                            e.printStackTrace();
                        }
                        
                        Map<Factoid, DataLayout.Field> traces = new HashMap<>(parser().traces());
                        SwingUtilities.invokeLater(() -> updateResultTraces(traces, currentEpoch, true));
                        onComplete.run();
                    }

                    @Override
                    public void onStatusChange(String status) {
                        SwingUtilities.invokeLater(() -> {
                            jStatusLabel.setText("<html><body>" + status);
                            jStatusLabel.setForeground(java.awt.Color.ORANGE);
                            jStatusLabel.setVisible(true);
                            jResultsHeaderPanel.revalidate();
                            jResultsHeaderPanel.repaint();
                        });
                    }
              }
            .epoch(currentEpoch)); 
        }
    }

    /**
     * Features from the latest feature run, read by export and by the count labels.
     */
    private ArrayList<Feature> features = new ArrayList();
    /**
     * Builds geographic features from the source's layer, which is cast to a vector layer. The
     * layer calls back with a record count and a feature list; each callback rebuilds the feature
     * list and the tree from that list, and can copy every source property into each feature. The
     * completion callback refreshes the tree and runs onComplete. JSON errors are printed.
     */
    private void transformToFeatures(DataSource.ThatCanCreateALayer source, java.util.function.BiConsumer<Integer, Integer> onUpdate, Runnable onComplete, long currentEpoch, long maxrecords) throws IOException, DataSource.MissingDataException {
        EditableTreeNode root = new EditableTreeNode();
        DefaultTreeModel model = new DefaultTreeModel(root);
        // A new model per run replaces the tree, so nodes from an earlier run are dropped.
        jFeaturesTree.setModel(model);
        features = new ArrayList();
        
        try {
            ((GeoVectorLayer)(source.toLayer())).features(
                (recordcount, list) -> {
                    // The feature list and the tree are cleared and rebuilt from the list passed
                    // in, which this code treats as the complete set so far.
                    features.clear();
                    root.removeAllChildren();
                    list
                        .stream()
                        .peek(f -> {
                            // When Include all properties is checked, each source property is put
                            // into the feature's properties under its key, replacing any parsed
                            // value stored under the same key.
                            if (jFeaturesIncludeAllPropertiesCheckBox.isSelected() && f.source != null)
                                f.source.toProperties().forEach(p -> f.properties.put(((Pair) p).key(), ((Pair) p).value()));
                        })
                        .peek(f -> features.add(f))
                        .map(f -> f.toTreeNode())
                        .forEach(node -> root.add(node));
                    // The tree model is told of the new structure on the event thread.
                    SwingUtilities.invokeLater(() -> {
                        model.nodeStructureChanged(root);
                        scrollResultsToBottomIfEnabled(jFeaturesScrollPane);
                    });
                    // onUpdate receives the list size, which after the rebuild equals the number
                    // of features held.
                    if (onUpdate != null) onUpdate.accept(recordcount.intValue(), list.size());
                },
                (list) -> {
                    SwingUtilities.invokeLater(() -> {
                        model.nodeStructureChanged(root);
                        scrollResultsToBottomIfEnabled(jFeaturesScrollPane);
                    });
                    if (onComplete != null) onComplete.run();
                }, maxrecords);
        } catch (JSONException ex) { org.openide.util.Exceptions.printStackTrace(ex); } 
    }
    
    /** The list of RDF tuples that will be added to the linked data source. */
    private ArrayList<RDF.TupleElement> tuples = new ArrayList();
    /**
     * Builds RDF tuples by running the factoid fetch and turning every factoid into a tuple
     * element. The wrapped update and completion callbacks rebuild the tuple list and the tree
     * before passing each notice on.
     */
    private void transformToTuples(DataSource.ThatCanCreateALayer source, java.util.function.BiConsumer<Integer, Integer> onUpdate, Runnable onComplete, long currentEpoch, long maxrecords, boolean limitResults) throws IOException, DataSource.MissingDataException {
        EditableTreeNode root = new EditableTreeNode();
        DefaultTreeModel model = new DefaultTreeModel(root);
        jTuplesTree.setModel(model);
        tuples = new ArrayList();
        
        // On each update and on completion the tuple list and tree are rebuilt from all factoids
        // collected so far, so each update costs time in proportion to the result count.
        Runnable rebuildTuples = () -> {
                tuples.clear();
                root.removeAllChildren();
                factoids
                    .stream()
                    .map(f -> new RDF.TupleElement(f, true))
                    .peek(t -> tuples.add(t))
                    .map(t -> t.toTreeNode())
                    .forEach(node -> root.add(node));
                SwingUtilities.invokeLater(() -> {
                    model.nodeStructureChanged(root);
                    scrollResultsToBottomIfEnabled(jTuplesScrollPane);
                });
        };
        java.util.function.BiConsumer<Integer, Integer> onUpdate2 = (recordcount, resultscount) -> {
                rebuildTuples.run();
                
                // pass along update notification to caller:
                if (onUpdate != null) onUpdate.accept(recordcount, resultscount);
        };
        Runnable onComplete2 = () -> {
                rebuildTuples.run();
                if (onComplete != null) onComplete.run();
        };
        
        // fetch from external data source:
        switch (source) {
            // As in transformDataInBackground, a source that supports both stages takes the
            // two-stage fetch; other sources produce no tuples.
            case DataSource.ThatCanCreateFactoidsInTwoStages thatCanCreateFactoidsInTwoStages -> fetchUsingTwoStages(thatCanCreateFactoidsInTwoStages, onUpdate2, onComplete2, currentEpoch, maxrecords);
            case DataSource.ThatCanCreateFactoidsInOneStage thatCanCreateFactoidsInOneStage -> fetchUsingOneStage(thatCanCreateFactoidsInOneStage, onUpdate2, onComplete2, currentEpoch, maxrecords, limitResults);
            default -> {}
        }
    }

    /**
     * Makes sure a subtype definition exists for the given name and type. If
     * the world does not know the subtype yet and the user selected the 
     * proposed definition, it is written to MyFactoids.xml and, if requested,
     * added to the world's subtype database.
     * 
     * @return whether the subtype exists or was written
     */
    private boolean ensureSubTypeDefinition(String name, RRObjectType type, World world, Set<String> selected, Set<String> written, boolean addToWorld) {
        // Only types that allow subtypes can have one; a null type, such as an unresolved parent,
        // fails here.
        if (type == null || !(type instanceof RRObjectType.TypeThatAllowsSubTypes)) return false;
        // A subtype the world already knows counts as present, with no selection or writing
        // needed.
        if (world.subtype(name, type) != null) return true;
        String key = ParsePublisher.subTypeKey(type, name);
        // Unchecked definitions are never created, so injectFactoids skips the factoids that use
        // them.
        if (!selected.contains(key)) return false;

        RRObjectSubType proposed = proposedSubTypes.get(key);
        if (proposed == null) return false;
        // written lets each definition be persisted at most once per import. On failure the key is
        // removed again, so a later factoid can retry, and this call reports failure.
        if (written.add(key)) {
            try {
                world.persistence().myFactoidsXMLFile().writeSubType(proposed);
                if (addToWorld) world.subtypeDatabase().add(proposed);
            } catch (IOException | IllegalArgumentException ex) {
                written.remove(key);
                log.log(Level.SEVERE, "Could not create subtype definition for " + name, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Imports the selected factoids.
     */
    @SuppressWarnings("UseSpecificCatch")
    private void injectFactoids() {
        jTransformButton.setEnabled(false);
        jProgressBar.setIndeterminate(false);
        jProgressBar.setValue(0);
        jProgressBar.setString("Injecting factoids...");
        log.info("Injecting factoids...");
        // Save-only writes the factoids through an ImportSaveOnlyAgent; otherwise the current
        // agent proposes them into the world. The same choice decides whether new subtypes are
        // also added to the world's subtype database. Transform stays disabled while the import
        // runs.
        final Agent agent = jSaveButDontAddCheckBoxMenuItem.isSelected() ? new ImportSaveOnlyAgent() : Directory.getCurrentAgent();

        final World world = Directory.getCurrentWorld();
        // The selected definitions and their keys are read here on the event thread, before the
        // import thread starts, so checkbox changes made later don't affect this import.
        final List<RRObjectSubType> selectedDefinitions = subTypeRows.stream()
                .filter(subtype -> subTypeRowsSelected.getOrDefault(subtype.registryKey(), false))
                .toList();
        final Set<String> selectedDefinitionKeys = selectedDefinitions.stream()
                .map(RRObjectSubType::registryKey)
                .collect(java.util.stream.Collectors.toSet());
        
        // kick off import in background thread so that it returns immediately
        Thread task = new Thread() {
            @Override
            public void run() {
                // Claiming a new epoch also makes any transformation still running stop adding
                // factoids.
                final long currentEpoch = System.nanoTime();

                if (currentEpoch < importThreadEpoch) {
                    jProgressBar.setString("Canceled.");
                    log.info(() -> "Cancelled import.");
                    return;
                }

                importThreadEpoch = currentEpoch;
                
                ObjectImporterRegistry.isAnyWorldImporting(true);
                
                // resolve all citations before importing all objects:
                SwingUtilities.invokeLater(() -> jProgressBar.setString("Synchronizing citations...."));
                // The source's citation is added and written only when the world's database lacks
                // it; errors are printed and the import continues.
                if (source.cite() != null && (world.citationDatabase().get(source.cite().cite) == null)) {
                    try { 
                        world.citationDatabase().add(source.cite()); 
                        world.persistence().myFactoidsXMLFile().writeCitation(source.cite());
                    } catch (ProposalException | IOException ex) { ex.printStackTrace(); }
                }

                // For folder sources, every child that can derive a citation contributes it, and
                // citations already known are skipped; a failure on one citation doesn't stop the
                // others.
                if (source instanceof BasicFolderSource f) {
                    try { 
                        f.toDataSources().stream()
                         .filter(ds -> (ds != null))
                         .filter(ds -> ds instanceof DataSource.ThatCanCreateACitation)
                         .map(ds -> (DataSource.ThatCanCreateACitation)ds)
                         .flatMap(ds -> ds.toCitationSource().stream())
                         .flatMap(cs -> cs.toCitation().stream())
                         .filter(cite -> world.citationDatabase().get(cite.cite) == null)
                         .forEach(cite -> {
                            try { 
                                world.citationDatabase().add(cite); 
                                world.persistence().myFactoidsXMLFile().writeCitation(cite);
                            } catch (Exception ex) { ex.printStackTrace(); }
                        });
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
                SwingUtilities.invokeLater(() -> jProgressBar.setString("Synchronizing citations complete."));

                // Create missing object and factoid subtype definitions before any proposal can reference them.
                java.util.Set<String> subTypesWritten = new java.util.HashSet<>();
                // Checked definitions are created before any factoid, so proposals can reference
                // them; failures are logged inside ensureSubTypeDefinition.
                for (RRObjectSubType subtype : selectedDefinitions) {
                    ensureSubTypeDefinition(subtype.name(), subtype.getType(), world, selectedDefinitionKeys, subTypesWritten, !(agent instanceof ImportSaveOnlyAgent));
                }

                // Track the object of the current run of factoids and its type, so a subtype
                // factoid can use the type that an earlier type factoid set for the same object.
                Name currentObjectName = null;
                RRObjectType currentObjectType = null;

                // Each pass first checks for cancellation; a newer epoch or an interrupt ends the
                // import without closing the panel.
                for (int i=0; i<factoids.size(); i++) {
                    if ((currentEpoch < importThreadEpoch) || (Thread.currentThread().isInterrupted())) {
                        SwingUtilities.invokeLater(() -> jProgressBar.setString("Canceled."));
                        log.info("Cancelled.");
                        return;
                    }
                    Factoid f = factoids.get(i);
                    // A factoid without a flag yet counts as checked. Unchecked factoids are
                    // skipped but still count toward progress.
                    if (i >= factoidsSelected.size() || factoidsSelected.get(i)) {
                        try {
                            RRObject o = RRObject.all(f.object);
                            // Moving on to another object resets the tracked type to that object's
                            // current type, or to null if it does not exist yet.
                            if (!f.object.equals(currentObjectName)) {
                                currentObjectName = f.object;
                                currentObjectType = (o == null) ? null : o.type();
                            }

                            if (f.content.startsWith("type = ")) {
                                currentObjectType = RRObjectType.lookupFromFactoidList(Arrays.asList(f));
                            }

                            // Missing objects are created first, with a type only when this
                            // factoid itself states one, and are then looked up again. If the
                            // lookup still finds nothing, o stays null and later steps use the
                            // tracked type.
                            if (o == null) {
                                // a new object is being created
                                Name nameToInject = f.object;
                                RRObjectType typeToInject = null;
                                if (f.content.startsWith("type = ")) {
                                    // import object name & type at once:
                                    typeToInject = RRObjectType.lookupFromFactoidList(Arrays.asList(f));
                                }
                                agent.create(nameToInject, typeToInject);
                                o = RRObject.all(f.object);
                            }

                            // A subtype factoid is proposed only if its definition exists or can
                            // be written, with the parent type taken from the object or else the
                            // tracked type. For example, content subtype = harbor gives the name
                            // harbor.
                            if (f.content.startsWith("subtype = ")) {
                                String name = f.content.substring("subtype = ".length()).trim();
                                RRObjectType parent = (o == null) ? currentObjectType : o.type();
                                if (!ensureSubTypeDefinition(name, parent, world, selectedDefinitionKeys, subTypesWritten, !(agent instanceof ImportSaveOnlyAgent))) {
                                    // If a hallucinated or unsupported subtype slips in, skip only this factoid.
                                    continue;
                                }
                            }

                            // Rejected proposals and data errors are skipped silently, and other
                            // exceptions are printed; the loop continues either way.
                            agent.propose(o, f);
                        } catch (ProposalException | DataException ignored) {
                            // rejected factoids are skipped
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                    
                    // Progress is posted every tenth factoid: at i 50 of 200 the bar shows 25.
                    if (i%10 == 0) {
                        final int finalIndex = i;
                        SwingUtilities.invokeLater(() -> {
                            jProgressBar.setValue((int)(100f*finalIndex/factoids.size()));
                            jProgressBar.setString("Injected "+finalIndex+" factoids out of "+factoids.size()+"...");
                        });
                    }
                }
                SwingUtilities.invokeLater(() -> jProgressBar.setValue(100));
                SwingUtilities.invokeLater(() -> jProgressBar.setEnabled(false));
                SwingUtilities.invokeLater(() -> jProgressBar.setString("Done."));
                log.info("Injection complete.");
                // Waits two seconds after Done before clearing the importing flag and asking
                // listeners to close the panel.
                try { Thread.currentThread().sleep(2000); } catch (InterruptedException ex) { org.openide.util.Exceptions.printStackTrace(ex); }
                ObjectImporterRegistry.isAnyWorldImporting(false);
                
                // automatically close the dialog box upon completion
                SwingUtilities.invokeLater(() -> firePropertyChange("CLOSE_EVENT", false, true));
            }
        };
        task.setName("Object Importer - Factoid Injector");
        task.start();
    }

    /**
     * Rebuilds the subtype definition rows shown above the factoids from the 
     * subtypes proposed by the parser. New definitions are selected by default.
     */
    private void refreshSubTypeRows() {
        // Rows are sorted by type name, then subtype name. putIfAbsent checks new definitions
        // while keeping any choice already made for a key. When definitions first appear,
        // following the bottom is turned off and the view jumps to the top, so the definitions at
        // the head of the table are in view.
        boolean firstDefinitions = subTypeRows.isEmpty();
        subTypeRows = proposedSubTypes.values().stream()
                .sorted(java.util.Comparator.comparing((RRObjectSubType subtype) -> subtype.getType().name())
                        .thenComparing(RRObjectSubType::name))
                .toList();
        subTypeRows.forEach(subtype -> subTypeRowsSelected.putIfAbsent(subtype.registryKey(), true));
        jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
        if (jLinksRenderer != null) jLinksRenderer.repaint();
        if (firstDefinitions && !subTypeRows.isEmpty()) {
            autoScrollResultsToBottom = false;
            SwingUtilities.invokeLater(() -> jFactoidScrollPane.getVerticalScrollBar().setValue(0));
        }
    }

    /**
     * Checks or unchecks every subtype row. It is wired to the select all and select none buttons
     * alongside their factoid handlers.
     */
    private void selectAllSubTypeRows(boolean selected) {
        subTypeRows.forEach(subtype -> subTypeRowsSelected.put(subtype.registryKey(), selected));
        jFactoidTable.tableChanged(new TableModelEvent(jFactoidTable.getModel()));
    }
    
    private synchronized void initFactoidTable() {
        jFactoidTable.setModel(new javax.swing.table.AbstractTableModel() {
            @Override
            public int getRowCount() {
                // Subtype rows come first, then factoids, so every row index below
                // subTypeRows.size() is a subtype.
                return subTypeRows.size() + factoids.size();
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            // Boolean makes column 0 render and edit as a checkbox; column 2 holds Factoid or
            // RRObjectSubType objects for the custom renderer.
            @Override
            public Class getColumnClass(int columnIndex) {
                Class c;
                switch (columnIndex) {
                    case 0:
                        c = Boolean.class;
                        break;
                    case 1:
                        c = String.class;
                        break;
                    default:
                        c = Object.class;
                        break;
                }
                return c;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                if (rowIndex < subTypeRows.size()) {
                    RRObjectSubType subtype = subTypeRows.get(rowIndex);
                    return switch (columnIndex) {
                        case 0 -> subTypeRowsSelected.getOrDefault(subtype.registryKey(), true);
                        case 1 -> "Subtype: " + subtype.name();
                        default -> subtype;
                    };
                }

                // Factoid rows are shifted by the subtype count: with 2 subtype rows, table row 5
                // is factoid 3.
                int factoidIndex = rowIndex - subTypeRows.size();
                switch (columnIndex) {
                    case 0:
                        // if factoidsSelected has not been initialized properly, then null will
                        // cause the UI to have a null exception. Maybe there's a synchronization
                        // issue between the proposer (interlock) and the GUI. So if the GUI is 
                        // faster and tries to update the table before factoidSelected has had
                        // a value placed in it, then return true because we want it anyway. 
                        return (factoidsSelected.size() > factoidIndex && factoidsSelected.get(factoidIndex) != null) ? factoidsSelected.get(factoidIndex) : true;
                    case 1:
                        return factoids.get(factoidIndex).object.getReferenceSpelling();
                    default:
                        return factoids.get(factoidIndex);
                }
            }

            @Override
            public void setValueAt(Object o, int rowIndex, int columnIndex) {
                // Only checkbox edits are stored: subtype rows by registry key, and factoid rows
                // at their shifted index in factoidsSelected.
                if (columnIndex == 0) {
                    if (rowIndex < subTypeRows.size()) {
                        subTypeRowsSelected.put(subTypeRows.get(rowIndex).registryKey(), (Boolean) o);
                    } else {
                        factoidsSelected.set(rowIndex - subTypeRows.size(), (Boolean) o);
                    }
                    fireTableCellUpdated(rowIndex, columnIndex);
                }
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // only the selection column is editable
                if (columnIndex == 0) return true;
                else return false;
            }
            
        });
        
        // Auto-resize is off; updateFactoidTableColumnWidths sets the widths from the viewport
        // each time the viewport is resized.
        jFactoidTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jFactoidTable.setFillsViewportHeight(true);
        // The tooltip is recomputed on every mouse move for the row and column under the pointer.
        jFactoidTable.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                int row = jFactoidTable.rowAtPoint(evt.getPoint());
                int column = jFactoidTable.columnAtPoint(evt.getPoint());
                jFactoidTable.setToolTipText(getFactoidTableTooltipText(row, column));
            }
        });
        jFactoidScrollPane.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent evt) {
                updateFactoidTableColumnWidths();
            }
        });
        // Column 0 is fixed at 18 pixels for the checkbox; the name and content columns get
        // minimums that updateFactoidTableColumnWidths also respects.
        jFactoidTable.getColumnModel().getColumn(0).setPreferredWidth(18);
        jFactoidTable.getColumnModel().getColumn(0).setMaxWidth(18);
        jFactoidTable.getColumnModel().getColumn(0).setResizable(false);
        jFactoidTable.getColumnModel().getColumn(1).setMinWidth(110);
        jFactoidTable.getColumnModel().getColumn(1).setResizable(true);
        jFactoidTable.getColumnModel().getColumn(2).setMinWidth(260);
        FactoidCellRenderer factoidRenderer = new FactoidCellRenderer();
        javax.swing.table.DefaultTableCellRenderer definitionRenderer = new javax.swing.table.DefaultTableCellRenderer();
        // Subtype rows show their XML text through a plain renderer; every other value goes to the
        // factoid renderer.
        jFactoidTable.getColumnModel().getColumn(2).setCellRenderer((table, value, selected, focus, row, column) -> value instanceof RRObjectSubType subtype
                ? definitionRenderer.getTableCellRendererComponent(table, subtype.toXMLFormat(), selected, focus, row, column)
                : factoidRenderer.getTableCellRendererComponent(table, value, selected, focus, row, column));
        jSelectAllButton.addActionListener(e -> selectAllSubTypeRows(true));
        jClearAllButton.addActionListener(e -> selectAllSubTypeRows(false));
        // No header is shown; each row is read from its checkbox, object name and content.
        jFactoidTable.setTableHeader(null);
        jFactoidScrollPane.getViewport().setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        jFactoidScrollPane.getViewport().setOpaque(false);
        // Widths are computed again once layout has given the viewport its real size.
        SwingUtilities.invokeLater(this::updateFactoidTableColumnWidths);
    }

    private void initResultsAutoScroll() {
        installResultsAutoScroll(jFactoidScrollPane);
        installResultsAutoScroll(jFeaturesScrollPane);
        installResultsAutoScroll(jTuplesScrollPane);
    }

    private void installResultsAutoScroll(JScrollPane scrollPane) {
        // The last value is kept as a client property on each scroll bar, so the same listeners
        // serve all three panes. Reaching the bottom resumes following; an upward move not made by
        // this code, away from the bottom, stops it.
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        verticalScrollBar.putClientProperty(LAST_SCROLL_VALUE_PROPERTY, verticalScrollBar.getValue());
        verticalScrollBar.addAdjustmentListener(evt -> {
            int value = evt.getValue();
            int previousValue = getLastScrollValue(verticalScrollBar);
            if (isScrolledToBottom(scrollPane)) autoScrollResultsToBottom = true;
            if (!isAdjustingResultsScrollProgrammatically && value < previousValue && !isScrolledToBottom(scrollPane)) {
                autoScrollResultsToBottom = false;
            }
            verticalScrollBar.putClientProperty(LAST_SCROLL_VALUE_PROPERTY, value);
        });
        // Wheel up stops following; wheel down resumes it only when the view is at the bottom.
        scrollPane.addMouseWheelListener(evt -> {
            if (evt.getWheelRotation() < 0) {
                autoScrollResultsToBottom = false;
            } else if (isScrolledToBottom(scrollPane)) {
                autoScrollResultsToBottom = true;
            }
        });
    }

    private int getLastScrollValue(JScrollBar scrollBar) {
        Object value = scrollBar.getClientProperty(LAST_SCROLL_VALUE_PROPERTY);
        // Falls back to the current value when the property is missing or not an Integer.
        return value instanceof Integer i ? i : scrollBar.getValue();
    }

    private boolean isScrolledToBottom(JScrollPane scrollPane) {
        JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
        // An 8-pixel tolerance counts near-bottom as bottom: value 492 with a visible amount of
        // 500 and a maximum of 1000 gives 992, which is at least 992.
        return scrollBar.getValue() + scrollBar.getVisibleAmount() >= scrollBar.getMaximum() - 8;
    }

    /**
     * Each new run starts following new rows again.
     */
    private void resetResultsAutoScroll() {
        autoScrollResultsToBottom = true;
    }

    private static final String LAST_SCROLL_VALUE_PROPERTY = "lastScrollValue";

    /**
     * Does nothing when following is off. Otherwise the move is queued so it happens after the
     * table or tree has taken in its new rows. The flag keeps the listener from treating the jump
     * as a user scroll, and the stored last value is updated so the next comparison starts from
     * the bottom.
     */
    private void scrollResultsToBottomIfEnabled(JScrollPane scrollPane) {
        if (!autoScrollResultsToBottom) return;
        SwingUtilities.invokeLater(() -> {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            isAdjustingResultsScrollProgrammatically = true;
            try {
                scrollBar.setValue(scrollBar.getMaximum());
                scrollBar.putClientProperty(LAST_SCROLL_VALUE_PROPERTY, scrollBar.getValue());
            } finally {
                isAdjustingResultsScrollProgrammatically = false;
            }
        });
    }

    /**
     * Sizes the columns from the viewport: at least 420 wide, with the name column at 28% of the
     * rest clamped to 110 to 260, and content getting the remainder but at least 260. A 1000-pixel
     * viewport leaves 982, so the name gets 260 and content 722. A 300-pixel one is treated as
     * 420, giving name 112 and content 290.
     */
    private void updateFactoidTableColumnWidths() {
        if (jFactoidTable.getColumnModel().getColumnCount() < 3) return;
        int checkboxWidth = 18;
        int viewportWidth = Math.max(jFactoidScrollPane.getViewport().getWidth(), 420);
        int remainingWidth = Math.max(viewportWidth - checkboxWidth, 360);
        int nameWidth = Math.max(110, Math.min(260, (int)(remainingWidth * 0.28)));
        int contentWidth = Math.max(260, remainingWidth - nameWidth);

        jFactoidTable.getColumnModel().getColumn(0).setPreferredWidth(checkboxWidth);
        jFactoidTable.getColumnModel().getColumn(1).setPreferredWidth(nameWidth);
        jFactoidTable.getColumnModel().getColumn(1).setMaxWidth(nameWidth);
        jFactoidTable.getColumnModel().getColumn(2).setPreferredWidth(contentWidth);
    }

    private String getFactoidTableTooltipText(int row, int column) {
        // Rows out of range and points outside any column get no tooltip.
        if (row < 0 || column < 0 || row >= jFactoidTable.getRowCount()) return null;

        Object value = jFactoidTable.getModel().getValueAt(row, column);
        // Subtype rows show their XML definition, escaped so its tags appear as text.
        if (row < subTypeRows.size()) {
            return "<html><body><b>New subtype definition:</b> "
                    + escapeTooltip(subTypeRows.get(row).toXMLFormat()) + "</body></html>";
        }
        // Factoid rows list the date when present, the content, and the citation key, or NO
        // CITATION when the factoid has none.
        if (value instanceof Factoid f) {
            String date = f.date == null ? "" : f.date.toString();
            String citation = f.citation == null ? "NO CITATION" : f.citation.cite;
            return "<html><body>"
                    + (date.isEmpty() ? "" : "<b>Date:</b> " + escapeTooltip(date) + "<br>")
                    + "<b>Content:</b> " + escapeTooltip(f.content) + "<br>"
                    + "<b>Citation:</b> " + escapeTooltip(citation) + "</body></html>";
        }

        return "<html><body>" + escapeTooltip(value == null ? "" : value.toString()) + "</body></html>";
    }

    private String escapeTooltip(String text) {
        // Ampersands are escaped first, so the entities added by the later replacements aren't
        // escaped again: a<b becomes a&lt;b, not a&amp;lt;b. Newlines become line breaks.
        return (text == null ? "" : text)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("\n", "<br>");
    }

    private void updateImportButtonState() {
        // Import needs the factoid view to be shown and at least one factoid.
        boolean showingFactoids = "Factoids".equals(jResultsFormatComboBox.getSelectedItem());
        jImportButton.setEnabled(showingFactoids && !factoids.isEmpty());
    }

    /**
     * Export is enabled when a non-factoid, non-RDF format is shown and features exist, or when
     * RDF is shown and tuples exist.
     */
    private void updateExportButtonState() {
        boolean showingFeatures = !"Factoids".equals(jResultsFormatComboBox.getSelectedItem())
                && !"RDF".equals(jResultsFormatComboBox.getSelectedItem());
        boolean showingTuples = "RDF".equals(jResultsFormatComboBox.getSelectedItem());
        jExportButton.setEnabled((showingFeatures && !features.isEmpty()) || (showingTuples && !tuples.isEmpty()));
    }
    
    /**
     * Returns one selection flag per factoid, in the same order: true means the factoid is new and
     * should be imported, false means the world already holds it. A factoid matches an existing
     * one for its object when the contents are equal and both dates are null or equal. Contents
     * starting with the territory location prefix and dated after 2000 also match when
     * getYearDifference is below 10. Factoids whose object doesn't exist are always new.
     */
    private List<Boolean> findDuplicates(List<Factoid> factoids) throws FactoidDatabase.FactoidDatabaseException {
        CalendarDate recent = new CalendarDate.Editable(2000);
        ArrayList<Boolean> duplicated = new ArrayList<>(factoids.size());
        for (Factoid f : factoids) {
            boolean isMatched = false;
            RRObject o = RRObject.all(f.object);
            if (o != null) {
                for (Factoid existing : Directory.getCurrentWorld().factoidDatabase().getByObject(o.name())) {
                    try {
                        if (f.content.equals(existing.content)) {
                            if ((f.date == null && existing.date == null) || f.date.equals(existing.date)) { isMatched = true; break; } // if no dates, exact match is true!
                            // Example: an existing location dated 2005 and a new one dated 2012
                            // with the same content are 7 years apart and count as a match.
                            if (f.content.startsWith("[Territory] has location") && f.date.after(recent) && f.date.getYearDifference(existing.date) < 10) { isMatched = true; break; } // if has location after 2000, consider them the same if less than 10 years apart
                        }
                    } catch (Exception e) { } // a failed comparison counts as no match
                }
            }
            // The stored flag is the inverse of the match, so matched factoids start unchecked.
            duplicated.add(!isMatched);
        }
        return duplicated;
    }
    // </editor-fold>


//GEN-BEGIN:variables
    // Variables declaration - do not modify
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler3;
    private javax.swing.Box.Filler filler4;
    private javax.swing.Box.Filler filler5;
    private javax.swing.Box.Filler filler6;
    private org.cymetix.manager.util.selector.CitationSelector jCitationSelector;
    private javax.swing.JLabel jCitationValueLabel;
    private javax.swing.JPanel jCitationWrapperPanel;
    private javax.swing.JButton jClearAllButton;
    private javax.swing.JButton jCloseButton1;
    private javax.swing.JPanel jDataLayoutEditorPanel;
    private javax.swing.JLabel jDataLayoutLabel;
    private javax.swing.JPanel jDataLayoutPanel;
    private javax.swing.JLabel jDataSourceNameLabel;
    private javax.swing.JPanel jDataSourceViewerContainerPanel;
    private javax.swing.JPanel jDataSourceViewerPanel;
    private javax.swing.JButton jExportButton;
    private javax.swing.JLabel jFactoidCountLabel;
    private javax.swing.JPanel jFactoidResultsPanel;
    private javax.swing.JScrollPane jFactoidScrollPane;
    private javax.swing.JTable jFactoidTable;
    private javax.swing.JToolBar jFactoidsToolBar;
    private javax.swing.JLabel jFeatureCountLabel;
    private javax.swing.JPanel jFeatureResultsPanel;
    private javax.swing.JCheckBox jFeaturesIncludeAllPropertiesCheckBox;
    private javax.swing.JCheckBox jFeaturesIncludeAllPropertiesCheckBox1;
    private javax.swing.JScrollPane jFeaturesScrollPane;
    private javax.swing.JToolBar jFeaturesToolBar;
    private javax.swing.JTree jFeaturesTree;
    private javax.swing.JButton jImportButton;
    private javax.swing.JCheckBoxMenuItem jLimitResultsCheckBoxMenuItem;
    private javax.swing.JPanel jLinksPane;
    private javax.swing.JButton jPauseButton;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JPanel jResultsDataPanel;
    private javax.swing.JComboBox<String> jResultsFormatComboBox;
    private javax.swing.JPanel jResultsHeaderPanel;
    private javax.swing.JPanel jResultsPanel;
    private javax.swing.JCheckBoxMenuItem jSaveButDontAddCheckBoxMenuItem;
    private javax.swing.JButton jSelectAllButton;
    private javax.swing.JButton jShowLogButton;
    private javax.swing.JButton jShowLogButton1;
    private javax.swing.JButton jShowLogButton2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JSplitPane jSplitPane2;
    private javax.swing.JLabel jStatusLabel;
    private javax.swing.JToggleButton jToggleButton1;
    private javax.swing.JButton jTransformButton;
    private javax.swing.JLabel jTupleCountLabel;
    private javax.swing.JPanel jTupleResultsPanel;
    private javax.swing.JScrollPane jTuplesScrollPane;
    private javax.swing.JToolBar jTuplesToolBar;
    private javax.swing.JTree jTuplesTree;
    // End of variables declaration//GEN-END:variables

}
