/*
 * Swing panel for choosing a 3D model for an object. A tree lists catalog (baseline) assets and
 * user-generated GLB/GLTF files found in the user cache, filtered by source, type, date and
 * region, and the selected entry is previewed in an embedded RRScene_JFX. A tree selection goes
 * through jAssetTreeValueChanged into asset(Asset) or asset(Model), which set the shared asset and
 * selectedmodel fields that model() reads back; the special New model node swaps in
 * Pattern3DModelCreator instead. Callers set filtering with type(), filter() or constraints(),
 * each of which rebuilds the tree through initModelList, which guards against nested rebuilds. A
 * metadata dialog saves asset conditions to the catalog or to the cached Metadata.json, a Scale
 * menu rewrites a cached GLB from its saved original, and development builds queue baseline GLBs
 * for background optimization on a virtual thread.
 */
package org.cymetix.manager.object.edit;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.WorldRegion;
import org.cymetix.api.data.element3d.Asset;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Conditions;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.file.GLTFTransformer;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.render3d.RRScene_JFX;
import org.cymetix.manager.object.view.list.AssetCellRenderer;
import org.cymetix.manager.object.view.list.ModelAssetStatusPane;
import org.cymetix.manager.object.view.list.ModelAssetTreeCellRenderer;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.manager.util.selector.CitationSelector;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.physique.PhysiqueData;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.technology.vehicle.Infantry;

public class Pattern3DModelSelector extends javax.swing.JPanel {
	
	/**
	 * User object of the tree node that switches the header to the model creator; the selection
	 * handler, model() and the creator listener all compare node user objects against it with
	 * equals, so the node text and these checks must stay identical.
	 */
	private static final String CREATE_MODEL_NODE = "New model...";
    /**
     * Card names for the header's CardLayout; they must equal the literal names used when the two
     * cards are added in initComponents.
     */
    private static final String ASSET_SELECTION_CARD = "assetSelection";
    private static final String CREATE_MODEL_CARD = "createModel";
	private final Pattern3DModelCreator pattern3DModelCreator = new Pattern3DModelCreator();
    /**
     * Height of the header above the preview; saved from the divider whenever the creator card is
     * not showing and restored when returning to an asset, starting at 60 to match the divider set
     * in initComponents.
     */
    private int modelOnlyDividerLocation = 60;
	/**
	 * Asset names (relative paths such as people/a.glb) of cache models added in the latest tree
	 * build; cleared at the start of each build, handed to the tree renderer, used by asset(Asset)
	 * to give those models a leading slash, and by the metadata dialog to choose the cache
	 * metadata file.
	 */
	private final HashSet<String> generatedAssetNames = new HashSet<>();
	private final ModelMetadataRepairs metadataRepairs = new ModelMetadataRepairs();
	/**
	 * Starts true so the item events fired while the constructor restores saved filters only mark
	 * a refresh as pending; the constructor then clears it and builds once. During a build it is
	 * true again so nested refresh requests are deferred.
	 */
	private boolean initializingModelList = true;
	/**
	 * Set when initModelList is called during a build; a follow-up build is then posted to the
	 * event queue.
	 */
	private boolean modelListRefreshPending = false;
	private static final Logger log = Logger.getLogger(Pattern3DModelSelector.class.getName());
	/**
	 * Model sources of the form assets/models/... already preflighted this session; written from
	 * the worker thread and read on the event thread, hence a concurrent set. A source whose
	 * preflight threw is never added, so a later list build queues it again.
	 */
	private final Set<String> preflightedModelSources = ConcurrentHashMap.newKeySet();
	/**
	 * Sources waiting in or being taken from the queue; the boolean result of add serves as the
	 * duplicate check, so a source is queued at most once at a time.
	 */
	private final Set<String> queuedModelSources = ConcurrentHashMap.newKeySet();
	private final ConcurrentLinkedQueue<String> modelPreflightQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Allows at most one preflight worker thread; claimed with compareAndSet and released when the
	 * queue drains.
	 */
	private final AtomicBoolean modelPreflightWorkerRunning = new AtomicBoolean();
	
    public Pattern3DModelSelector() {
        // Instance field initializers, including prefs, rrscene, the scale button and modelStatus
        // declared further down, have already run before this body, so they can be used here.
        initComponents();
		
		// The status pane takes the place of the selection label in jPanel1's GroupLayout, copying
		// its font and colors so the swap does not change the look of the header.
		modelStatus.setFont(jSelectionLabel.getFont());
		modelStatus.setForeground(jSelectionLabel.getForeground());
		modelStatus.setBackground(jPanel1.getBackground());
		((javax.swing.GroupLayout) jPanel1.getLayout()).replace(jSelectionLabel, modelStatus);
		
		//enable tooltips in jAssetTree
		jAssetTree.setRowHeight(0);
        // Row height was set to 0 just above so each row takes its height from the renderer; a
        // JTree shows renderer tooltips only after it is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(jAssetTree);
		
		JPopupMenu jScaleModelPopupMenu = new JPopupMenu();
		// Each entry pairs a menu label with the scale factor applied to the model's root node.
		for ( Object[] scaleOption : new Object[][] {
			{ "Original (1.0)", 1.0 },
			{ "1.1x", 1.1 },
			{ "1.25x", 1.25 },
			{ "1.5x", 1.5 },
			{ "1.75x", 1.75 },
			{ "2x", 2.0 },
			{ "2.25x", 2.25 },
			{ "2.5x", 2.5 },
			{ "3x", 3.0 },
		} ) {
			JMenuItem jScaleMenuItem = new JMenuItem( scaleOption[0].toString() );
			jScaleMenuItem.addActionListener( evt-> {
				Model selectedScaleModel = model();
				// Scaling acts only on user-generated models, whose source lies under
				// assets/models/ with or without a leading slash; no selection or any other source
				// is ignored without a message.
				if ( selectedScaleModel == null || selectedScaleModel.gltfModelSource == null )
					return;
				String gltfModelSource = selectedScaleModel.gltfModelSource;
				if ( !gltfModelSource.startsWith( "/assets/models/" ) && !gltfModelSource.startsWith( "assets/models/" ) )
					return;
				// The source maps to the same relative path under the user's caches folder, e.g.
				// /assets/models/people/a.glb becomes caches/assets/models/people/a.glb.
				String cacheRelativeModelSource = gltfModelSource.startsWith( "/" ) ? gltfModelSource.substring( 1 ) : gltfModelSource;
				
				File cacheModelFile;
				try {
					cacheModelFile = new File( IOUtilities.getUserPath(), "caches/" + cacheRelativeModelSource );
				} catch ( Exception e ) {
					JOptionPane.showMessageDialog( this, e.getMessage(), "Scale model", JOptionPane.ERROR_MESSAGE );
					return;
				}
				if ( !cacheModelFile.exists() ) {
					JOptionPane.showMessageDialog( this, "The user-generated model file could not be found in the local cache.", "Scale model", JOptionPane.WARNING_MESSAGE );
					return;
				}
				
				// File rewriting runs on a virtual thread so the event thread stays responsive;
				// the error dialog and the preview refresh are posted back with invokeLater.
				Thread.ofVirtual().start( ()-> {
					try {
						Path outputPath = cacheModelFile.toPath();
						String outputFilename = outputPath.getFileName().toString();
						if ( !outputFilename.endsWith( ".glb" ) )
							throw new IllegalArgumentException( "Only GLB model files can be scaled." );
						// The scale is always applied to the saved original rather than the
						// current file, so choosing 2x twice gives 2x, not 4x. The original's name
						// follows the output name: house.optimized.glb pairs with
						// house.original.glb, and house.glb with house_original.glb.
						String originalFilename = outputFilename.endsWith( ".optimized.glb" )
							? outputFilename.substring( 0, outputFilename.length() - ".optimized.glb".length() ) + ".original.glb"
							: outputFilename.substring( 0, outputFilename.length() - ".glb".length() ) + "_original.glb";
						Path originalPath = outputPath.resolveSibling( originalFilename );
						
						new GLTFTransformer().load( originalPath ).setRootNodeScale( (Double) scaleOption[1], outputPath );
						
						SwingUtilities.invokeLater( ()-> {
							// The preview is refreshed only if the same model is still selected
							// when the rewrite ends, since the user may have picked another entry
							// meanwhile.
							if ( selectedmodel != null && Objects.equals( selectedmodel.gltfModelSource, selectedScaleModel.gltfModelSource ) )
								rrscene.pattern3d( new Pattern3D( selectedScaleModel ) );
						} );
					} catch ( Exception e ) {
						e.printStackTrace();
						SwingUtilities.invokeLater( ()-> JOptionPane.showMessageDialog( this, e.getMessage(), "Scale model", JOptionPane.ERROR_MESSAGE ) );
					}
				} );
			} );
			jScaleModelPopupMenu.add( jScaleMenuItem );
		}
		
		jScaleModelPopupButton.setText( "Scale" );
		jScaleModelPopupButton.setPopupMenu( jScaleModelPopupMenu );
		jScaleModelPopupButton.setPopDown( true );
		jScaleModelPopupButton.setHorizontalTextPosition( SwingConstants.LEADING );
		jScaleModelPopupButton.setMargin( new Insets( 6, 14, 6, 14 ) );
		jScaleModelPopupButton.setPreferredSize( new Dimension( 90, 34 ) );
		jScaleModelPopupButton.setVisible( false );
		// Inserted at index 1 of jPanel2, right after the metadata button added in initComponents;
		// it stays hidden until a user-generated model is selected.
		jPanel2.add( jScaleModelPopupButton, 1 );
		
		jCreateModelPanel.add( pattern3DModelCreator, BorderLayout.CENTER );
		
		// rrscene is one component and can have only one parent at a time; the selection handler
		// moves it between this preview panel and the model creator.
		jPreviewPanel.add( rrscene, BorderLayout.CENTER );
		
		// Header and divider start at the model-only height so the preview gets most of the left
		// side.
		jHeaderPanel.setMinimumSize( new Dimension( 425, modelOnlyDividerLocation ) );
		jHeaderPanel.setPreferredSize( new Dimension( 425, modelOnlyDividerLocation ) );
		jLeftSplitPane.setDividerLocation( modelOnlyDividerLocation );
		rrscene.externalConditions( ExternalConditions.GENERAL );
		
		// When the creator publishes a new pattern, the preview follows it only while the New
		// model node is selected, so creator changes never replace an asset preview.
		pattern3DModelCreator.addPropertyChangeListener( "pattern3d", evt-> {
			if ( jAssetTree.getSelectionPath() != null ) {
				Object selectedComponent = jAssetTree.getSelectionPath().getLastPathComponent();
				if ( selectedComponent instanceof DefaultMutableTreeNode node && CREATE_MODEL_NODE.equals( node.getUserObject() ) )
					rrscene.pattern3d( pattern3DModelCreator.pattern3d() );
			}
		} );

		jTitleLabel.setIcon( AssetCellRenderer.ICON_ASSET );
		jMetaDataButton.setVisible( true );
		// Gender and subtype stay disabled until the metadata dialog's type handler enables them
		// for a matching type.
		jSetGenderComboBox.setEnabled( false );
		jSetSubTypeComboBox.setEnabled( false );
		// Restoring saved filters may fire item events; they reach initModelList while
		// initializingModelList is still true, so they only mark a pending refresh and the single
		// build happens in the last constructor line.
		jModelSourceFilterComboBox.setSelectedItem( prefs.get( "ModelSourceFilter", "All models" ) );
		jTypeFilterComboBox.setSelectedItem( prefs.get( "TypeFilter", "Match Type" ) );
		jDateFilterComboBox.setSelectedItem( prefs.get( "DateFilter", "Match Date" ) );
		jRegionFilterComboBox.setSelectedItem( prefs.get( "RegionFilter", "Match Region" ) );
		initializingModelList = false;
        initModelList();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

		jMetaDataPanel = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jSetTypeComboBox = new javax.swing.JComboBox<>();
		jSetAfterDateFormattedTextField = new javax.swing.JFormattedTextField();
		jSetBeforeDateFormattedTextField = new javax.swing.JFormattedTextField();
		jSetRegionComboBox = new javax.swing.JComboBox<>();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		jSetSubTypeComboBox = new javax.swing.JComboBox<>();
		jLabel7 = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		jLabel9 = new javax.swing.JLabel();
		jLabel10 = new javax.swing.JLabel();
		jLabel11 = new javax.swing.JLabel();
		jSetColorTextField = new javax.swing.JTextField();
		jSetConditionComboBox = new javax.swing.JComboBox<>();
		jSetGenderComboBox = new javax.swing.JComboBox<>();
		jLabel12 = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jSetDescriptionTextArea = new javax.swing.JTextArea();
		jLabel13 = new javax.swing.JLabel();
		jCitationSelector = new CitationSelector();
		jSplitPane1 = new javax.swing.JSplitPane();
		jPanel6 = new javax.swing.JPanel();
		jLeftSplitPane = new javax.swing.JSplitPane();
		jHeaderPanel = new javax.swing.JPanel();
		jPanel1 = new javax.swing.JPanel();
		jTitleLabel = new javax.swing.JLabel();
		jSelectionLabel = new javax.swing.JLabel();
		jCreateModelPanel = new javax.swing.JPanel();
		jPreviewPanel = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		jMetaDataButton = new javax.swing.JButton();
		jPanel4 = new javax.swing.JPanel();
		jScrollPane2 = new javax.swing.JScrollPane();
		jAssetTree = new javax.swing.JTree();
		jPanel5 = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		jModelSourceFilterComboBox = new javax.swing.JComboBox<>();
		jTypeFilterComboBox = new javax.swing.JComboBox<>();
		jDateFilterComboBox = new javax.swing.JComboBox<>();
		jRegionFilterComboBox = new javax.swing.JComboBox<>();

		jLabel1.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel1.text")); // NOI18N

		// Placeholder list; each opening of the metadata dialog replaces it with all object types.
		jSetTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Person" }));
		jSetTypeComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jSetTypeComboBoxItemStateChanged(evt);
			}
		});

		// Integer pattern without grouping separators, so years are edited as plain numbers like
		// 1450.
		jSetAfterDateFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("###0"))));

		jSetBeforeDateFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("###0"))));

		jSetRegionComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Any" }));

		jLabel3.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel3.text")); // NOI18N

		jLabel4.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel4.text")); // NOI18N

		jLabel5.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel5.text")); // NOI18N

		jLabel6.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel6.text")); // NOI18N

		jSetSubTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "None" }));

		jLabel7.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel7.text")); // NOI18N

		jLabel8.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel8.text")); // NOI18N

		jLabel9.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel9.text")); // NOI18N

		jLabel10.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel10.text")); // NOI18N

		jLabel11.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel11.text")); // NOI18N

		jSetColorTextField.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jSetColorTextField.text")); // NOI18N

		// Default condition list; the type handler replaces it with the person list or the short
		// list for other types.
		jSetConditionComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Any", "Young", "Farmer", "Merchant", "Noble", "Elderly Farmer", "Elderly Merchant", "Elderly Noble", "Ruined", "Buried" }));

		jSetGenderComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Any", "Male", "Female" }));

		jLabel12.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel12.text")); // NOI18N

		jSetDescriptionTextArea.setColumns(15);
		jSetDescriptionTextArea.setRows(3);
		jScrollPane1.setViewportView(jSetDescriptionTextArea);

		jLabel13.setText("Citation");

		jCitationSelector.setCompactUI(true);

		// The metadata form is never added to this panel's hierarchy; it is shown as the message
		// component of the confirm dialog in jMetaDataButtonActionPerformed.
		javax.swing.GroupLayout jMetaDataPanelLayout = new javax.swing.GroupLayout(jMetaDataPanel);
		jMetaDataPanel.setLayout(jMetaDataPanelLayout);
		jMetaDataPanelLayout.setHorizontalGroup(
			jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jMetaDataPanelLayout.createSequentialGroup()
				.addGap(14, 14, 14)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addComponent(jLabel12)
					.addComponent(jLabel1)
					.addComponent(jLabel6)
					.addComponent(jLabel3)
					.addComponent(jLabel4)
					.addComponent(jLabel5)
					.addComponent(jLabel9)
					.addComponent(jLabel10)
					.addComponent(jLabel11)
					.addComponent(jLabel13))
				.addGap(12, 12, 12)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addComponent(jSetSubTypeComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jSetColorTextField)
					.addComponent(jSetRegionComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jMetaDataPanelLayout.createSequentialGroup()
						.addComponent(jSetAfterDateFormattedTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jLabel7))
					.addGroup(jMetaDataPanelLayout.createSequentialGroup()
						.addComponent(jSetBeforeDateFormattedTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jLabel8))
					.addComponent(jSetGenderComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jSetConditionComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jSetTypeComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jScrollPane1)
					.addComponent(jCitationSelector, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap(26, Short.MAX_VALUE))
		);
		jMetaDataPanelLayout.setVerticalGroup(
			jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jMetaDataPanelLayout.createSequentialGroup()
				.addContainerGap(18, Short.MAX_VALUE)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jLabel12)
					.addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(jSetTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel6)
					.addComponent(jSetSubTypeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jSetAfterDateFormattedTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel3)
					.addComponent(jLabel7))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(jSetBeforeDateFormattedTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel8))
				.addGap(21, 21, 21)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(jSetRegionComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel9)
					.addComponent(jSetColorTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addComponent(jSetConditionComboBox)
					.addComponent(jLabel10, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel11, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jSetGenderComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(jMetaDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jLabel13)
					.addComponent(jCitationSelector, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(37, 37, 37))
		);

		setLayout(new java.awt.GridBagLayout());

		jSplitPane1.setDividerLocation(550);

		jPanel6.setLayout(new java.awt.BorderLayout());

		// Matches the starting value of modelOnlyDividerLocation; a resize weight of 0.5 splits
		// extra height evenly between header and preview.
		jLeftSplitPane.setDividerLocation(60);
		jLeftSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		jLeftSplitPane.setResizeWeight(0.5);

		jHeaderPanel.setMinimumSize(new java.awt.Dimension(425, 60));
		jHeaderPanel.setPreferredSize(new java.awt.Dimension(425, 60));
		// CardLayout holding the asset selection card and the creator card under the names held by
		// the card constants.
		jHeaderPanel.setLayout(new java.awt.CardLayout());

		jPanel1.setPreferredSize(new java.awt.Dimension(425, 60));

		jTitleLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 13)); // NOI18N
		jTitleLabel.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jTitleLabel.text")); // NOI18N

		jSelectionLabel.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jSelectionLabel.text")); // NOI18N
		jSelectionLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jTitleLabel)
				.addGap(16, 16, 16)
				.addComponent(jSelectionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
				.addContainerGap())
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addComponent(jTitleLabel)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(jSelectionLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 48, Short.MAX_VALUE))
				.addContainerGap())
		);

		jHeaderPanel.add(jPanel1, "assetSelection");

		jCreateModelPanel.setMinimumSize(new java.awt.Dimension(425, 300));
		jCreateModelPanel.setPreferredSize(new java.awt.Dimension(425, 300));
		jCreateModelPanel.setLayout(new java.awt.BorderLayout());
		jHeaderPanel.add(jCreateModelPanel, "createModel");

		jLeftSplitPane.setTopComponent(jHeaderPanel);
		jPreviewPanel.setLayout(new java.awt.BorderLayout());
		// On a vertical split pane setRightComponent sets the bottom component, so the preview
		// sits below the header.
		jLeftSplitPane.setRightComponent(jPreviewPanel);

		jPanel6.add(jLeftSplitPane, java.awt.BorderLayout.CENTER);

		jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		jMetaDataButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jMetaDataButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_reverse_action.png"))); // NOI18N
		jMetaDataButton.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jMetaDataButton.text")); // NOI18N
		jMetaDataButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		jMetaDataButton.setIconTextGap(8);
		jMetaDataButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
		jMetaDataButton.setPreferredSize(new java.awt.Dimension(120, 34));
		jMetaDataButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jMetaDataButtonActionPerformed(evt);
			}
		});
		jPanel2.add(jMetaDataButton);

		jPanel6.add(jPanel2, java.awt.BorderLayout.SOUTH);

		jSplitPane1.setLeftComponent(jPanel6);

		jPanel4.setLayout(new java.awt.BorderLayout());

		// The root is hidden, so the first visible row is the first child added in loadModelList,
		// the Inferred node.
		jAssetTree.setRootVisible(false);
		jAssetTree.setShowsRootHandles(true);
		jAssetTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
			public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
				jAssetTreeValueChanged(evt);
			}
		});
		jScrollPane2.setViewportView(jAssetTree);

		jPanel4.add(jScrollPane2, java.awt.BorderLayout.CENTER);

		jPanel5.setMinimumSize(new java.awt.Dimension(425, 50));
		jPanel5.setPreferredSize(new java.awt.Dimension(709, 44));
		jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 10));

		jLabel2.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
		jLabel2.setText(org.openide.util.NbBundle.getMessage(Pattern3DModelSelector.class, "Pattern3DModelSelector.jLabel2.text")); // NOI18N
		jPanel5.add(jLabel2);

		jModelSourceFilterComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		// Item texts are compared literally in loadModelList and isFilteredIn and stored in
		// preferences, so renaming one changes filtering and makes saved values stop matching.
		jModelSourceFilterComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "All models", "Baseline models", "User generated models" }));
		jModelSourceFilterComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jModelSourceFilterComboBoxItemStateChanged(evt);
			}
		});
		jPanel5.add(jModelSourceFilterComboBox);

		jTypeFilterComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jTypeFilterComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Match Type", "Similar Types", "All Types" }));
		jTypeFilterComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jTypeFilterComboBoxItemStateChanged(evt);
			}
		});
		jPanel5.add(jTypeFilterComboBox);

		jDateFilterComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jDateFilterComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Match Date", "All Dates" }));
		jDateFilterComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jDateFilterComboBoxItemStateChanged(evt);
			}
		});
		jPanel5.add(jDateFilterComboBox);

		jRegionFilterComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
		jRegionFilterComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Match Region", "All Regions" }));
		jRegionFilterComboBox.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jRegionFilterComboBoxItemStateChanged(evt);
			}
		});
		jPanel5.add(jRegionFilterComboBox);

		jPanel4.add(jPanel5, java.awt.BorderLayout.SOUTH);

		jSplitPane1.setRightComponent(jPanel4);

		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
		add(jSplitPane1, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents

    /**
     * Asset selection is changed in the asset tree
     * @param evt 
     */
    private void jAssetTreeValueChanged(javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_jAssetTreeValueChanged
        // The divider is remembered only while the asset layout is showing; in the creator layout
        // the header fills jPanel6 and has no divider.
        if ( !jCreateModelPanel.isVisible() )
            modelOnlyDividerLocation = jLeftSplitPane.getDividerLocation();
        // The New model node switches to the creator: the header leaves the split pane and fills
        // jPanel6 alone, and rrscene is handed to the creator for its preview. The parent check
        // keeps this move from repeating while the layout is already in creator form.
        if ( jAssetTree.getSelectionPath() != null 
                && jAssetTree.getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode node 
                && CREATE_MODEL_NODE.equals( node.getUserObject() ) ) {
            ((java.awt.CardLayout) jHeaderPanel.getLayout()).show( jHeaderPanel, CREATE_MODEL_CARD );
            jHeaderPanel.setMinimumSize( new Dimension( 425, 300 ) );
            jHeaderPanel.setPreferredSize( pattern3DModelCreator.getPreferredSize() );
            if ( jHeaderPanel.getParent() != jPanel6 ) {
                jPanel6.remove( jLeftSplitPane );
                jPanel6.add( jHeaderPanel, BorderLayout.CENTER );
                pattern3DModelCreator.modelPreview( rrscene );
                jPanel6.revalidate();
                jPanel6.repaint();
            }
            rrscene.pattern3d( pattern3DModelCreator.pattern3d() );
            // Clearing both fields leaves model() to answer from the creator's pattern rather than
            // a previous asset.
            asset = null;
            selectedmodel = null;
            jMetaDataButton.setEnabled( false );
            jScaleModelPopupButton.setVisible( false );
            jScaleModelPopupButton.setEnabled( false );
            return;
        }

        ((java.awt.CardLayout) jHeaderPanel.getLayout()).show( jHeaderPanel, ASSET_SELECTION_CARD );
        jHeaderPanel.setMinimumSize( new Dimension( 425, 60 ) );
        jHeaderPanel.setPreferredSize( new Dimension( 425, modelOnlyDividerLocation ) );
        if ( jHeaderPanel.getParent() == jPanel6 ) {
            jPanel6.remove( jHeaderPanel );
            jLeftSplitPane.setTopComponent( jHeaderPanel );
            jPreviewPanel.add( rrscene, BorderLayout.CENTER );
            jPanel6.add( jLeftSplitPane, BorderLayout.CENTER );
            jPanel6.revalidate();
            jPanel6.repaint();
        }
        jLeftSplitPane.setDividerLocation( modelOnlyDividerLocation );
        
        // Tree nodes are DefaultMutableTreeNode, so their user object decides: Asset goes to
        // asset(Asset), Model to asset(Model), and category or Inferred nodes (Strings) or an
        // empty selection fall back to asset(null), which previews the inferred model.
        if ( jAssetTree.getSelectionPath() == null )
            asset( (Asset) null );
        else if ( jAssetTree.getSelectionPath().getLastPathComponent() instanceof Asset selectedasset )
            asset( selectedasset );
        else if ( jAssetTree.getSelectionPath().getLastPathComponent() instanceof Model selectedmodel )
            asset( selectedmodel );
        else if ( ((DefaultMutableTreeNode) jAssetTree.getSelectionPath().getLastPathComponent()).getUserObject() instanceof Asset selectedasset )
            asset( selectedasset );
        else if ( ((DefaultMutableTreeNode) jAssetTree.getSelectionPath().getLastPathComponent()).getUserObject() instanceof Model selectedmodel )
            asset( selectedmodel );
        else
            asset( (Asset) null );
    }//GEN-LAST:event_jAssetTreeValueChanged

	/**
	 * Each filter handler reacts only to the SELECTED half of a change, since combo boxes also
	 * fire DESELECTED for the old item, then saves the choice under its preference key and
	 * rebuilds the list.
	 */
	private void jModelSourceFilterComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jModelSourceFilterComboBoxItemStateChanged
		if ( evt.getStateChange() != ItemEvent.SELECTED )
			return;
		prefs.put( "ModelSourceFilter", jModelSourceFilterComboBox.getSelectedItem().toString() );
		initModelList();
	}// GEN-LAST:event_jModelSourceFilterComboBoxItemStateChanged

	private void jTypeFilterComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jTypeFilterComboBoxItemStateChanged
		if ( evt.getStateChange() != ItemEvent.SELECTED )
			return;
		prefs.put( "TypeFilter", jTypeFilterComboBox.getSelectedItem().toString() );
		initModelList();
	}// GEN-LAST:event_jTypeFilterComboBoxItemStateChanged

	private void jDateFilterComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jDateFilterComboBoxItemStateChanged
		if ( evt.getStateChange() != ItemEvent.SELECTED )
			return;
		prefs.put( "DateFilter", jDateFilterComboBox.getSelectedItem().toString() );
		initModelList();
	}// GEN-LAST:event_jDateFilterComboBoxItemStateChanged

	private void jRegionFilterComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_jRegionFilterComboBoxItemStateChanged
		if ( evt.getStateChange() != ItemEvent.SELECTED )
			return;
		prefs.put( "RegionFilter", jRegionFilterComboBox.getSelectedItem().toString() );
		initModelList();
	}// GEN-LAST:event_jRegionFilterComboBoxItemStateChanged

	/**
	 * Display metadata for the selected model or type of model.
	 * 
	 * @param evt
	 */
    private void jMetaDataButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMetaDataButtonActionPerformed

	        //add all available Type items to this combobox
	        DefaultComboBoxModel boxmodel = new DefaultComboBoxModel<>();
	        // The first two entries are Strings; the OK branch maps any String selection to no
	        // type.
	        boxmodel.addElement( "Select a type...");
	        boxmodel.addElement("--------------------");
	        Directory.ObjectTypes.getAllInAlphabeticOrder().forEach( type -> boxmodel.addElement( type ) );
	        jSetTypeComboBox.setModel( boxmodel );
	        jSetTypeComboBox.setRenderer( new TypeCellRenderer() );
	        
	        //clear all items from this combobox
	        jSetSubTypeComboBox.setModel( new DefaultComboBoxModel<>() );
	        jSetSubTypeComboBox.setRenderer( new TypeCellRenderer() );
	        jSetSubTypeComboBox.setEnabled( false );
	        
	        //add optional regions combobox
	        DefaultComboBoxModel boxmodel1 = new DefaultComboBoxModel<>();
	        boxmodel1.addElement("Any");
	        // Region and gender lists begin with "Any", which the OK branch maps back to null.
	        Arrays.stream( WorldRegion.values() ).forEach( region -> boxmodel1.addElement( region ) );
	        jSetRegionComboBox.setModel( boxmodel1 );
	        
	        //add optional genders combobox
	        DefaultComboBoxModel boxmodel2 = new DefaultComboBoxModel<>();
	        boxmodel2.addElement("Any");
	        Arrays.stream( PhysiqueData.Gender.values() ).forEach( gender -> boxmodel2.addElement( gender ) );
	        jSetGenderComboBox.setModel( boxmodel2 );

			Asset metadataAsset = asset;
			// Two kinds of target use the cache metadata file: an asset listed from the cache in
			// the last tree build, or a selected model without a catalog asset whose source is
			// under assets/models/. For the latter the name is the source minus that prefix, e.g.
			// /assets/models/people/a.glb gives people/a.glb.
			boolean isGeneratedModelMetadata = metadataAsset != null && generatedAssetNames.contains( metadataAsset.asset );
			String generatedAssetName = "";
			JsonObject generatedMetadataObject = null;
			
			//enter metadata for the user-generated asset currently shown
			if ( isGeneratedModelMetadata )
				generatedAssetName = metadataAsset.asset;
			
			//enter metadata for a user-generated model currently shown that has no asset
			else if ( metadataAsset == null
					&& selectedmodel != null
					&& selectedmodel.gltfModelSource != null
					&& (selectedmodel.gltfModelSource.startsWith( "/assets/models/" )
					|| selectedmodel.gltfModelSource.startsWith( "assets/models/" )) ) {
				isGeneratedModelMetadata = true;
				generatedAssetName = selectedmodel.gltfModelSource.startsWith( "/assets/models/" )
						? selectedmodel.gltfModelSource.substring( "/assets/models/".length() )
						: selectedmodel.gltfModelSource.substring( "assets/models/".length() );
			}
			
			if ( isGeneratedModelMetadata ) {
				Conditions generatedConditions = Conditions.where();
				String generatedDescription = null;
				try {
					// The first JSON object whose asset field equals the name supplies conditions,
					// description and the raw object, kept for cite, source_url and
					// submission_status; non-objects are skipped. A read error is printed and
					// leaves the defaults of empty Conditions and no description.
					Path cacheMetadataFile = new File(IOUtilities.getUserPath(), "caches/assets/models/Metadata.json").toPath();
					if ( Files.exists( cacheMetadataFile ) ) {
						try ( InputStream input = Files.newInputStream( cacheMetadataFile ) ) {
							for ( JsonValue existingMetadataValue : Json.createReader( input ).readArray() ) {
								if ( !(existingMetadataValue instanceof JsonObject existingMetadata) )
									continue;
								if ( !generatedAssetName.equals( existingMetadata.getString( "asset", null ) ) )
									continue;
								
								generatedMetadataObject = existingMetadata;
								if ( existingMetadata.containsKey( "conditions" ) )
									generatedConditions = AssetCatalog.mapper.fromJson( existingMetadata.getJsonObject( "conditions" ).toString(), Conditions.class );
								generatedDescription = existingMetadata.getString( "description", null );
								break;
							}
						}
					}
					
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				// A model without a catalog asset gets a transient Asset built from the cached
				// entry so the form has values to show and a target to write back into.
				if ( metadataAsset == null )
					metadataAsset = new Asset( generatedConditions, generatedAssetName, generatedDescription );

			}
			// Nothing selected has editable metadata, for example the Inferred node.
			if ( metadataAsset == null )
				return;
			
			//fill in the metadata fields
			jSetDescriptionTextArea.setText( metadataAsset.description == null ? "" : metadataAsset.description );
	        // Type is set before role and gender because selecting it fires the type handler,
	        // which replaces the condition list and shows or hides gender; the role chosen
	        // afterwards is looked up in the list that matches the type.
	        jSetTypeComboBox.setSelectedItem( metadataAsset.conditions.type == null || metadataAsset.conditions.type.isEmpty() ? null : RRObjectType.lookup( metadataAsset.conditions.type ) );
	        jSetAfterDateFormattedTextField.setValue( metadataAsset.conditions.fromDate == null ? null : (Integer) metadataAsset.conditions.fromDate.year() );
	        jSetBeforeDateFormattedTextField.setValue( metadataAsset.conditions.toDate == null ? null : (Integer) metadataAsset.conditions.toDate.year() );
	        jSetRegionComboBox.setSelectedItem( metadataAsset.conditions.region == null ? "Any" : metadataAsset.conditions.region );
			jSetColorTextField.setText( metadataAsset.conditions.color == null ? "" : metadataAsset.conditions.color.toHex() );
			jSetConditionComboBox.setSelectedItem( metadataAsset.conditions.role == null ? "Any" : metadataAsset.conditions.role );
			jSetGenderComboBox.setSelectedItem( metadataAsset.conditions.gender == null ? "Any" : metadataAsset.conditions.gender );
			// For cache entries the citation is read from the stored JSON object, since the
			// transient Asset built above carries none.
			String metadataCite = isGeneratedModelMetadata && generatedMetadataObject != null
				? generatedMetadataObject.getString( "cite", null )
				: metadataAsset.cite;
			jCitationSelector.setCitation( metadataCite == null || metadataCite.isBlank() ? null : Citation.lookup( metadataCite ) );
			
			int result = JOptionPane.showConfirmDialog( this, jMetaDataPanel, "Set asset metadata", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AssetCellRenderer.ICON_ASSET );
			// On OK the edited values are written into the Asset object shown in the tree (or the
			// transient one) before it is persisted.
			if ( result == JOptionPane.OK_OPTION ) {
				metadataAsset.description = jSetDescriptionTextArea.getText().isEmpty() ? null : jSetDescriptionTextArea.getText();
				// Type is stored as a simple class name: the placeholder and separator Strings
				// become null, and an RRObjectType gives the simple name of its class.
				metadataAsset.conditions.type = switch( jSetTypeComboBox.getSelectedItem() ) {
							case null -> null;
							case String s -> null;
							case Class c -> c.getSimpleName();
							case RRObjectType t -> t.getClass().getSimpleName();
							default -> null;
						};
				// An empty or invalid field clears the date; if fromString2 throws, the previous
				// date stays and the error is printed.
				try {
					metadataAsset.conditions.toDate = jSetBeforeDateFormattedTextField.getValue() == null || !jSetBeforeDateFormattedTextField.isEditValid() ? null : CalendarDate.fromString2( jSetBeforeDateFormattedTextField.getValue().toString() );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				try {
					metadataAsset.conditions.fromDate = jSetAfterDateFormattedTextField.getValue() == null || !jSetAfterDateFormattedTextField.isEditValid() ? null : CalendarDate.fromString2( jSetAfterDateFormattedTextField.getValue().toString() );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				metadataAsset.conditions.region = jSetRegionComboBox.getSelectedItem() == null || jSetRegionComboBox.getSelectedItem().equals( "Any" ) ? null : (WorldRegion) jSetRegionComboBox.getSelectedItem();
				try {
					metadataAsset.conditions.color = jSetColorTextField.getText().isEmpty() ? null : Color.fromHex( jSetColorTextField.getText() );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				metadataAsset.conditions.role = jSetConditionComboBox.getSelectedItem() == null || jSetConditionComboBox.getSelectedItem().equals( "Any" ) ? null : jSetConditionComboBox.getSelectedItem().toString();
				// Gender is saved only while its combo is enabled, which the type handler does
				// when the person type is selected.
				metadataAsset.conditions.gender = jSetGenderComboBox.isEnabled() && jSetGenderComboBox.getSelectedItem() != null && !jSetGenderComboBox.getSelectedItem().equals( "Any" ) ? (PhysiqueData.Gender) jSetGenderComboBox.getSelectedItem() : null;
				Citation selectedCitation = jCitationSelector.getCitation();
				metadataAsset.cite = selectedCitation == null ? null : selectedCitation.cite;
				
				// Cache metadata is rewritten whole: every element except objects with this asset
				// name is copied, then one new object for the asset is appended, so an edited
				// entry moves to the end of the array. source_url and submission_status carry over
				// from the old entry, defaulting to an empty string and local_only.
				if ( isGeneratedModelMetadata ) {
					try {
						Path cacheMetadataFile = new File(IOUtilities.getUserPath(), "caches/assets/models/Metadata.json").toPath();
						Files.createDirectories( cacheMetadataFile.getParent() );
						JsonArrayBuilder metadataBuilder = Json.createArrayBuilder();
						if ( Files.exists( cacheMetadataFile ) ) {
							try ( InputStream input = Files.newInputStream( cacheMetadataFile ) ) {
								for ( JsonValue existingMetadataValue : Json.createReader( input ).readArray() ) {
									if ( existingMetadataValue instanceof JsonObject existingMetadata
											&& generatedAssetName.equals( existingMetadata.getString( "asset", null ) ) )
										continue;
									metadataBuilder.add( existingMetadataValue );
								}
							}
						}
						
						JsonObjectBuilder metadataObjectBuilder = Json.createObjectBuilder()
								.add( "asset", metadataAsset.asset )
								.add( "conditions", Json.createReader( new StringReader( AssetCatalog.mapper.toJson( metadataAsset.conditions ) ) ).readObject() );
						if ( metadataAsset.description != null )
							metadataObjectBuilder.add( "description", metadataAsset.description );
						metadataObjectBuilder
								.add( "cite", metadataAsset.cite == null ? "" : metadataAsset.cite )
								.add( "source_url", generatedMetadataObject == null ? "" : generatedMetadataObject.getString( "source_url", "" ) )
								.add( "submission_status", generatedMetadataObject == null ? "local_only" : generatedMetadataObject.getString( "submission_status", "local_only" ) );
						metadataBuilder.add( metadataObjectBuilder );
						
						// Files.newOutputStream truncates the existing file, so the array written
						// here replaces its whole content.
						try ( OutputStream output = Files.newOutputStream( cacheMetadataFile ) ) {
							Json.createWriterFactory( Map.of( JsonGenerator.PRETTY_PRINTING, true ) ).createWriter( output ).writeArray( metadataBuilder.build() );
						}
					} catch ( Exception e ) {
						e.printStackTrace();
					}
				} else {
					// Catalog assets are persisted through the catalog's own metadata save.
					AssetCatalog.saveMetadata();
				}
				
				// The list is rebuilt so filters and the renderer reflect the edited conditions.
				initModelList();
			}


	        
}//GEN-LAST:event_jMetaDataButtonActionPerformed
    
    /**
     * Show the subtype combobox when type is selected that allows subtypes
     * @param evt 
     */
    private void jSetTypeComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jSetTypeComboBoxItemStateChanged
        
        // Every type change starts from a reset state (gender and subtype hidden, subtypes empty,
        // the short condition list for places and objects) and the cases below add what the chosen
        // type allows. Both SELECTED and DESELECTED events run it and end in the same state.
        jSetGenderComboBox.setVisible( false );
        jSetSubTypeComboBox.setVisible( false );
        jSetSubTypeComboBox.setEnabled( false );
        jSetSubTypeComboBox.setModel( new DefaultComboBoxModel() );
        DefaultComboBoxModel boxmodel1 = new DefaultComboBoxModel();
        List.of("Any", "Ruined", "Buried", "Sunken", "Under Construction").forEach( c -> boxmodel1.addElement( c ) );
        jSetConditionComboBox.setModel( boxmodel1 );
        
        switch ( jSetTypeComboBox.getSelectedItem() ) {
            
            case String s -> {}
            
            case Class c -> {}
            
            case RRObjectType type -> {
                
                // Only the person type shows gender and gets the person condition list of ages and
                // roles, replacing the list set above.
                if ( type == Person.TYPE ) {
                    jSetGenderComboBox.setEnabled( true );
                    jSetGenderComboBox.setVisible( true );
					DefaultComboBoxModel boxmodel = new DefaultComboBoxModel();
                    List.of("Any", "Young", "Farmer", "Merchant", "Noble", "Elderly Farmer", "Elderly Merchant", "Elderly Noble").forEach( c -> boxmodel.addElement( c ) );
                    jSetConditionComboBox.setModel( boxmodel );
                }
                
                // Subtypes follow "Any"; with at most one real subtype (list size 2 or less) the
                // combo is shown but locked to "Any".
                if ( type instanceof RRObjectType.TypeThatAllowsSubTypes ) {
                    DefaultComboBoxModel boxmodel = new DefaultComboBoxModel();
                    boxmodel.addElement( "Any" );
                    type.getAllowedSubTypes().forEach( subtype -> boxmodel.addElement( subtype ) );
                    jSetSubTypeComboBox.setModel( boxmodel );
                    jSetSubTypeComboBox.setVisible( true );

                    if ( boxmodel.getSize() <= 2 ) {
                        jSetSubTypeComboBox.setSelectedIndex( 0 );
                        jSetSubTypeComboBox.setEnabled( false );
                    } else
                        jSetSubTypeComboBox.setEnabled( true );
                }
            }
            
            case null, default -> {}
        }
        
    }//GEN-LAST:event_jSetTypeComboBoxItemStateChanged

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JTree jAssetTree;
	private org.cymetix.manager.util.selector.CitationSelector jCitationSelector;
	private javax.swing.JPanel jCreateModelPanel;
	private javax.swing.JComboBox<String> jDateFilterComboBox;
	private javax.swing.JPanel jHeaderPanel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel10;
	private javax.swing.JLabel jLabel11;
	private javax.swing.JLabel jLabel12;
	private javax.swing.JLabel jLabel13;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JSplitPane jLeftSplitPane;
	private javax.swing.JButton jMetaDataButton;
	private javax.swing.JPanel jMetaDataPanel;
	private javax.swing.JComboBox<String> jModelSourceFilterComboBox;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JPanel jPanel6;
	private javax.swing.JPanel jPreviewPanel;
	private javax.swing.JComboBox<String> jRegionFilterComboBox;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JLabel jSelectionLabel;
	private javax.swing.JFormattedTextField jSetAfterDateFormattedTextField;
	private javax.swing.JFormattedTextField jSetBeforeDateFormattedTextField;
	private javax.swing.JTextField jSetColorTextField;
	private javax.swing.JComboBox<String> jSetConditionComboBox;
	private javax.swing.JTextArea jSetDescriptionTextArea;
	private javax.swing.JComboBox<String> jSetGenderComboBox;
	private javax.swing.JComboBox<String> jSetRegionComboBox;
	private javax.swing.JComboBox<String> jSetSubTypeComboBox;
	private javax.swing.JComboBox<String> jSetTypeComboBox;
	private javax.swing.JSplitPane jSplitPane1;
	private javax.swing.JLabel jTitleLabel;
	private javax.swing.JComboBox<String> jTypeFilterComboBox;
	// End of variables declaration//GEN-END:variables
	
	private Preferences prefs = IOUtilities.getPreferences(Pattern3DModelSelector.class);
	/**
	 * Preview scene that frames its content automatically; shared between the preview panel and
	 * the model creator.
	 */
	private final RRScene_JFX rrscene = new RRScene_JFX().autoFrameContent( true );
	private final ToolPopupButton jScaleModelPopupButton = new ToolPopupButton();
	/**
	 * Status display shown in place of the selection label; reports the inferred, catalog or
	 * generated model being previewed.
	 */
	private final ModelAssetStatusPane modelStatus = new ModelAssetStatusPane();
	
	/**
	 * initialize the list of models filtered to certain properties
	 */
	private void initModelList() {
		// Re-entry guard: a call arriving during a build, or before the constructor finishes, only
		// sets the pending flag. For example, a refresh requested while setSelectionRow in
		// loadModelList runs the tree listener is posted with invokeLater after the build instead
		// of nesting a second build.
		if ( initializingModelList ) {
			modelListRefreshPending = true;
			return;
		}
		initializingModelList = true;
		modelListRefreshPending = false;
		try {
			loadModelList();
		} finally {
			initializingModelList = false;
			if ( modelListRefreshPending )
				SwingUtilities.invokeLater( ()-> initModelList() );
		}
	}

	private void loadModelList() {
		// Stays empty when only user-generated models are listed, so no preflight is scheduled
		// then.
		List<Asset> baselineModels = List.of();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Assets" );
		// A new tree is built on every call and the generated-name set is refilled alongside it.
		generatedAssetNames.clear();
		
// Inferred and New model go in first and are not Assets, so they stay at the top when the
// root-level assets are re-sorted below.
DefaultMutableTreeNode inferred = new DefaultMutableTreeNode( "Inferred" );
DefaultMutableTreeNode createModel = new DefaultMutableTreeNode( CREATE_MODEL_NODE );
root.add( inferred );
root.add( createModel );
		DefaultMutableTreeNode military = new DefaultMutableTreeNode( "Military" );
		DefaultMutableTreeNode vehicles = new DefaultMutableTreeNode( "Vehicles" );
		DefaultMutableTreeNode specificpeople = new DefaultMutableTreeNode( "Specific People" );
		DefaultMutableTreeNode specificbuildings = new DefaultMutableTreeNode( "Specific Buildings" );
		DefaultMutableTreeNode species = new DefaultMutableTreeNode( "Species" );
		DefaultMutableTreeNode goods = new DefaultMutableTreeNode( "Goods" );
		
		// Catalog models are loaded unless the source filter is "User generated models".
		if ( !Objects.equals( jModelSourceFilterComboBox.getSelectedItem(), "User generated models" ) ) {
			baselineModels = AssetCatalog.getModels();
			// Development builds run repairBaseline on the catalog against the installed
			// assets/models folder, with promptForMissingModel as the callback that decides each
			// missing name; the catalog is saved only when repairBaseline returns true.
			if ( IOUtilities.isDevelopment() ) {
				try {
					Path baselineModelsDirectory = new File( IOUtilities.getInstalledPath(), "assets/models/" ).toPath().toAbsolutePath().normalize();
					if ( metadataRepairs.repairBaseline( baselineModels, baselineModelsDirectory,
							name-> promptForMissingModel( baselineModelsDirectory, name, false ) ) )
						AssetCatalog.saveMetadata();
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			// Duplicates are dropped by equals, the rest filtered and placed by the prefix of the
			// asset path: people, buildings, military, vehicle/, species and goods go to their
			// categories, anything else to the root. Example: people/king.glb lands in Specific
			// People, trees/oak.glb at the root.
			baselineModels.stream().distinct()
					.filter( a -> isFilteredIn(a) )
					.map( (Asset a) -> new DefaultMutableTreeNode( a ) )
					.forEach( a -> { if ( ((Asset) a.getUserObject()).asset.startsWith( "people" ) )
										specificpeople.add( a );
									else if ( ((Asset) a.getUserObject()).asset.startsWith( "buildings" ) )
										specificbuildings.add( a );
									else if ( ((Asset) a.getUserObject()).asset.startsWith( "military" ) )
										military.add( a );
									else if ( ((Asset) a.getUserObject()).asset.startsWith( "vehicle/" ) )
										vehicles.add( a );
									else if ( ((Asset) a.getUserObject()).asset.startsWith( "species" ) )
										species.add( a );
									else if ( ((Asset) a.getUserObject()).asset.startsWith( "goods" ) )
										goods.add( a );
									else
										root.add( a );
									} );
		}

		// Cache models are loaded unless the source filter is "Baseline models".
		if ( !Objects.equals( jModelSourceFilterComboBox.getSelectedItem(), "Baseline models" ) ) {
			try {
				// add user-generated models from the cache folder
				File generatedModelsDirectory = new File( IOUtilities.getUserPath(), "caches/assets/models" );
				Path installedModelsDirectory = new File( IOUtilities.getInstalledPath(), "assets/models/" ).toPath();
				HashMap<String, Asset> generatedMetadataAssets = new HashMap<>();

				// The cached Metadata.json is a JSON array of objects keyed by asset; it is
				// repaired first, and each object with an asset name becomes an Asset in a map
				// looked up by file below.
				Path cacheMetadataFile = new File( generatedModelsDirectory, "Metadata.json" ).toPath();
				if ( Files.exists( cacheMetadataFile ) ) {
					JsonArray existingMetadataArray;
					try ( InputStream input = Files.newInputStream( cacheMetadataFile ) ) {
						existingMetadataArray = Json.createReader( input ).readArray();
					}

					Path generatedModelsPath = generatedModelsDirectory.toPath().toAbsolutePath().normalize();
					JsonArray repairedMetadata = metadataRepairs.repairCached( existingMetadataArray, generatedModelsPath,
							name-> promptForMissingModel( generatedModelsPath, name, true ) );
					// The file is rewritten only when repairCached returns a different array
					// instance; the same instance means nothing changed.
					if ( repairedMetadata != existingMetadataArray ) {
						try ( OutputStream output = Files.newOutputStream( cacheMetadataFile ) ) {
							Json.createWriter( output ).writeArray( repairedMetadata );
						}
					}
					for ( JsonValue existingMetadataValue : repairedMetadata ) {
						if ( !(existingMetadataValue instanceof JsonObject existingMetadata) )
							continue;
						String generatedAssetName = existingMetadata.getString( "asset", null );
						if ( generatedAssetName == null )
							continue;

						Conditions generatedConditions = Conditions.where();
						if ( existingMetadata.containsKey( "conditions" ) )
							generatedConditions = AssetCatalog.mapper.fromJson( existingMetadata.getJsonObject( "conditions" ).toString(), Conditions.class );
						Asset generatedAsset = new Asset( generatedConditions, generatedAssetName, existingMetadata.getString( "description", null ) );
						generatedAsset.cite = existingMetadata.getString( "cite", null );
						generatedMetadataAssets.put( generatedAssetName, generatedAsset );
					}
				}

				// Only the cache folder itself and its people and buildings subfolders are
				// scanned, not deeper levels.
				File[] generatedModelDirectories = {
					generatedModelsDirectory,
					new File( generatedModelsDirectory, "people" ),
					new File( generatedModelsDirectory, "buildings" ) };
				for ( File generatedModelDirectory : generatedModelDirectories ) {
					if ( !generatedModelDirectory.exists() || !generatedModelDirectory.isDirectory() )
						continue;

					// Saved originals and intermediate or temporary transform outputs are
					// excluded, so each model appears once as its current .glb or .gltf.
					File[] generatedModelFiles = generatedModelDirectory.listFiles( file ->
							file.isFile()
							&& !file.getName().endsWith( ".original.glb" )
							&& !file.getName().endsWith( "_original.glb" )
							&& !file.getName().contains( ".intermediate.glb" )
							&& !file.getName().contains( ".transform.tmp.glb" )
							&& (file.getName().endsWith( ".glb" ) || file.getName().endsWith( ".gltf" )) );
					// listFiles returns null on an I/O error; that folder is then skipped.
					if ( generatedModelFiles == null )
						continue;

					// Files are visited in sorted order, and the asset name gets the subfolder
					// prefix, e.g. caches/assets/models/people/a.glb gives people/a.glb.
					Arrays.stream( generatedModelFiles ).sorted().forEach( file -> {
						String generatedAssetName = (generatedModelDirectory.getName().equals( "people" ) ? "people/" : generatedModelDirectory.getName().equals( "buildings" ) ? "buildings/" : "")
								+ file.getName();
						// A cache file with the same relative path as an installed model is not
						// listed, so the catalog entry wins.
						if ( Files.isRegularFile( installedModelsDirectory.resolve( generatedAssetName ) ) )
							return;
						// Files without cached metadata get default conditions typed by folder:
						// Person for people, Building for buildings, and no type at the top level.
						Asset generatedAsset = generatedMetadataAssets.getOrDefault( generatedAssetName, new Asset(
								Conditions.where().type( generatedModelDirectory.getName().equals( "people" ) ? "Person" : generatedModelDirectory.getName().equals( "buildings" ) ? "Building" : null ),
								generatedAssetName ) );
						if ( !isFilteredIn( generatedAsset ) )
							return;
						// Only names that pass the filters are recorded, so the set matches what
						// the tree shows.
						generatedAssetNames.add( generatedAsset.asset );
						DefaultMutableTreeNode node = new DefaultMutableTreeNode( generatedAsset );
						if ( generatedModelDirectory.getName().equals( "people" ) )
							specificpeople.add( node );
						else if ( generatedModelDirectory.getName().equals( "buildings" ) )
							specificbuildings.add( node );
						else
							root.add( node );
					} );
				}
			} catch ( Exception e ) {
				// A failure reading or writing cache metadata stops adding cache models for this
				// build; nodes already added, including the catalog ones, stay.
				log.log( Level.WARNING, "Unable to load or save cached model metadata.", e );
			}
		}
		
		// Each category's children are sorted with the renderer's ORDER comparator by taking them
		// out and adding them back in order.
		for ( DefaultMutableTreeNode category : List.of( military, vehicles, specificpeople, specificbuildings, species, goods ) ) {
			ArrayList<TreeNode> children = Collections.list( category.children() );
			children.sort( Comparator.comparing( node -> (Asset) ((DefaultMutableTreeNode) node).getUserObject(), ModelAssetTreeCellRenderer.ORDER ) );
			category.removeAllChildren();
			children.forEach( node -> category.add( (DefaultMutableTreeNode) node ) );
		}
		// Root-level Asset nodes are sorted the same way and appended after Inferred and New
		// model; the categories then follow in a fixed order and are added even when empty.
		List<DefaultMutableTreeNode> uncategorizedModels = Collections.list( root.children() ).stream()
				.map( DefaultMutableTreeNode.class::cast )
				.filter( node -> node.getUserObject() instanceof Asset )
				.toList();
		uncategorizedModels.forEach( root::remove );
		uncategorizedModels.stream()
				.sorted( Comparator.comparing( node -> (Asset) node.getUserObject(), ModelAssetTreeCellRenderer.ORDER ) )
				.forEach( root::add );

		root.add( military );
		root.add( vehicles );
		root.add( specificpeople );
		root.add( specificbuildings );
		root.add( species );
		root.add( goods );
		// Setting the model and then selecting row 0, the Inferred node since the root is hidden,
		// fires the selection listener, which previews the inferred model.
		jAssetTree.setModel( new DefaultTreeModel( root ) );
		jAssetTree.setCellRenderer( new ModelAssetTreeCellRenderer( generatedAssetNames ) );
		jAssetTree.setSelectionRow( 0 );
		expandModelCategories( jAssetTree, exacttype );
		scheduleDevelopmentModelPreflight( baselineModels );
	}
	
	static void expandModelCategories( JTree tree, Class<? extends RRObjectType> exactType ) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Assets placed directly under the root; they decide which categories get opened.
		List<Asset> rootModels = Collections.list( root.children() ).stream()
				.map( DefaultMutableTreeNode.class::cast )
				.map( DefaultMutableTreeNode::getUserObject )
				.filter( Asset.class::isInstance )
				.map( Asset.class::cast )
				.toList();
		String typeName = exactType == null ? null : exactType.getSimpleName();
		// True when a root-level asset already has the exact type, in which case no category is
		// opened for that type.
		boolean hasRootTypeMatch = exactType != null && rootModels.stream()
				.anyMatch( asset -> asset.conditions != null && typeName.equals( asset.conditions.type ) );
		// Military object types open the Military category when it has children.
		boolean militaryType = exactType != null && RRObjectType.lookup( exactType.getName() ).isMilitary();
		Enumeration<TreeNode> nodes = root.depthFirstEnumeration();
		while ( nodes.hasMoreElements() ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
			if ( militaryType && node.getParent() == root && "Military".equals( node.getUserObject() ) && !node.isLeaf() )
				tree.expandPath( new TreePath( node.getPath() ) );
			// A category holding assets is expanded either when the root has no assets at all, so
			// every non-empty category opens, or when no root asset matches the exact type and
			// this asset does. Example: exact type Person, no root Person asset, and people/a.glb
			// typed Person, so Specific People expands.
			if ( node.getUserObject() instanceof Asset asset
					&& node.getParent() != root
					&& (rootModels.isEmpty() || exactType != null
							&& !hasRootTypeMatch
							&& asset.conditions != null
							&& typeName.equals( asset.conditions.type )) )
				tree.expandPath( new TreePath( ((DefaultMutableTreeNode) node.getParent()).getPath() ) );
		}
	}
	
	/**
	 * Callback for the metadata repair steps deciding a missing entry. A present value is the
	 * asset name to keep, either the replacement's path relative to modelsDirectory with forward
	 * slashes or the unchanged name; an empty value means remove the entry.
	 */
	private Optional<String> promptForMissingModel( Path modelsDirectory, String assetName, boolean cached ) {
		Object[] choices = { "Select a Replacement...", "Remove the Metadata Entry", "Ignore" };
		int result = JOptionPane.showOptionDialog( this,
				"The model file listed in " + (cached ? "the cached Metadata.json" : "Metadata.json") + " cannot be found:\n"
						+ assetName + "\n\nSelect its renamed replacement while keeping its metadata, remove the stale entry,\nor leave it unchanged until the original filename is restored.",
				"Model File Missing", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
				AssetCellRenderer.ICON_ASSET, choices, choices[0] );
		// For Select a Replacement the chooser opens in the missing file's expected folder when
		// that exists, otherwise in the models folder, and accepts only glb and gltf files.
		if ( result == 0 ) {
			Path expectedParent = modelsDirectory.resolve( assetName ).getParent();
			JFileChooser chooser = new JFileChooser( Files.isDirectory( expectedParent ) ? expectedParent.toFile() : modelsDirectory.toFile() );
			chooser.setFileFilter( new FileNameExtensionFilter( "GLTF model files", "glb", "gltf" ) );
			chooser.setAcceptAllFileFilterUsed( false );
			if ( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
				Path replacement = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
				// The chosen file must be a regular file inside modelsDirectory because the name
				// is stored relative to it, e.g. models/people/b.glb gives people/b.glb; otherwise
				// a warning is shown and the name stays unchanged.
				if ( Files.isRegularFile( replacement ) && replacement.startsWith( modelsDirectory ) )
					return Optional.of( modelsDirectory.relativize( replacement ).toString().replace( File.separatorChar, '/' ) );
				JOptionPane.showMessageDialog( this, "The replacement must be a model inside " + modelsDirectory + ".",
						"Model File Missing", JOptionPane.WARNING_MESSAGE );
			}
		} else if ( result == 1 ) {
			return Optional.empty();
		}
		// Ignore, closing the dialog (result -1), cancelling the chooser or choosing outside the
		// folder all keep the original name.
		return Optional.of( assetName );
	}
	
	/**
	 * Called at the end of each tree build with the catalog list; outside development builds
	 * nothing is queued.
	 */
	private void scheduleDevelopmentModelPreflight( List<Asset> baselineModels ) {
		if ( !IOUtilities.isDevelopment() )
			return;
		
		// Each catalog source is queued once: candidates not yet preflighted pass, and
		// queuedModelSources.add returning false drops those already waiting.
		baselineModels.stream()
				.map( asset -> "assets/models/" + asset.asset )
				.filter( this::isPreflightCandidate )
				.filter( modelSource -> !preflightedModelSources.contains( modelSource ) )
				.filter( queuedModelSources::add )
				.forEach( modelPreflightQueue::add );
		
		// Started after queueing so the worker finds the new entries.
		startModelPreflightWorker();
	}
	
	/**
	 * Only GLB files under assets/models/ qualify, with the extension compared case-insensitively;
	 * saved originals and uncompressed copies are excluded so they are not optimized themselves.
	 */
	private boolean isPreflightCandidate( String modelSource ) {
		if ( modelSource == null || (!modelSource.startsWith( "assets/models/" ) && !modelSource.startsWith( "/assets/models/" )) )
			return false;
		
		String lowerModelSource = modelSource.toLowerCase( Locale.ROOT );
		return lowerModelSource.endsWith( ".glb" )
				&& !lowerModelSource.endsWith( "_original.glb" )
				&& !lowerModelSource.endsWith( ".original.glb" )
				&& !lowerModelSource.endsWith( ".uncompressed.glb" );
	}
	
	private void startModelPreflightWorker() {
		// compareAndSet lets one caller start the worker; the others return and rely on the
		// running worker to drain the queue.
		if ( modelPreflightQueue.isEmpty() || !modelPreflightWorkerRunning.compareAndSet( false, true ) )
			return;
		
		Thread.ofVirtual().start( ()-> {
			try {
				String modelSource;
				// Entries are processed one at a time until the queue is empty. A thrown exception
				// is logged and the source stays out of preflightedModelSources, so a later build
				// queues it again; either way it leaves queuedModelSources.
				while ( (modelSource = modelPreflightQueue.poll()) != null ) {
					boolean preflighted = false;
					try {
						preflightModel( modelSource );
						preflighted = true;
					} catch ( Exception ex ) {
						log.log( java.util.logging.Level.WARNING, "Unable to preflight GLB model " + modelSource + ".", ex );
					} finally {
						queuedModelSources.remove( modelSource );
						if ( preflighted )
							preflightedModelSources.add( modelSource );
					}
				}
			} finally {
				// The queue is checked again after releasing the flag, because an entry added
				// between the last poll and the reset would otherwise wait for the next list
				// build.
				modelPreflightWorkerRunning.set( false );
				if ( !modelPreflightQueue.isEmpty() )
					startModelPreflightWorker();
			}
		} );
	}
	
	/**
	 * The installed copy is preferred over the cache copy; when neither is a regular file the
	 * source is skipped and still counts as preflighted.
	 */
	private void preflightModel( String modelSource ) throws Exception {
		String relativeModelSource = modelSource.startsWith( "/" ) ? modelSource.substring( 1 ) : modelSource;
		Path installedModelPath = new File( IOUtilities.getInstalledPath(), relativeModelSource ).toPath();
		Path cachedModelPath = new File( IOUtilities.getUserPath(), "caches/" + relativeModelSource ).toPath();
		Path modelPath = Files.exists( installedModelPath ) ? installedModelPath : cachedModelPath;
		if ( !Files.isRegularFile( modelPath ) )
			return;
		
		GLTFTransformer transformer = new GLTFTransformer().load( modelPath );
		// A model is processed only if a mesh primitive lacks the KHR_draco_mesh_compression
		// extension, it has animations, or its primary texture exceeds 512 pixels on either side;
		// otherwise the file is left as it is.
		boolean hasUncompressedMesh = transformer.getGltfModel().getMeshModels().stream()
				.flatMap( mesh -> mesh.getMeshPrimitiveModels().stream() )
				.anyMatch( primitive -> primitive.getExtensions() == null || !primitive.getExtensions().containsKey( "KHR_draco_mesh_compression" ) );
		boolean hasAnimations = !transformer.getGltfModel().getAnimationModels().isEmpty();
		GLTFTransformer.TextureSize primaryTextureSize = transformer.getPrimaryTextureSize();
		boolean hasLargePrimaryTexture = primaryTextureSize.width() > 512 || primaryTextureSize.height() > 512;
		if ( !hasUncompressedMesh && !hasAnimations && !hasLargePrimaryTexture )
			return;
		
		// fileBase drops the four-character extension, e.g. tower.glb gives tower; the current
		// file is kept as tower_original.glb, and any earlier original is shifted to a numbered
		// name first because Files.copy without options fails when the target exists.
		String outputFilename = modelPath.getFileName().toString();
		String fileBase = outputFilename.substring( 0, outputFilename.length() - ".glb".length() );
		Path originalPath = modelPath.resolveSibling( fileBase + "_original.glb" );
		preserveOriginalModel( modelPath, originalPath, fileBase );
		Files.copy( modelPath, originalPath );
		// The transformer is reloaded from the copy so the variants and the optimized output are
		// derived from the saved original.
		transformer.load( originalPath );
		List<Integer> textureVariants = new ArrayList<>();
		// Texture variants: 1024 for any texture over 512 on a side, plus 2048 and 4096 when both
		// sides reach those sizes. Example: a 3000×3000 texture yields 1024 and 2048, a 600×400
		// one only 1024. Only sizes actually written are passed on.
		if ( hasLargePrimaryTexture )
			writeTextureVariant( transformer, modelPath, fileBase, 1024, textureVariants );
		if ( primaryTextureSize.width() >= 2048 && primaryTextureSize.height() >= 2048 )
			writeTextureVariant( transformer, modelPath, fileBase, 2048, textureVariants );
		if ( primaryTextureSize.width() >= 4096 && primaryTextureSize.height() >= 4096 )
			writeTextureVariant( transformer, modelPath, fileBase, 4096, textureVariants );
		// Writes the optimized model to the model's own path at scale 1.0, given the list of
		// written texture sizes.
		transformer.optimizeForRuntime( 1.0, modelPath, textureVariants );
		
		// This runs on the worker thread, so the preview refresh is posted to the event thread and
		// applied only if this source is still selected.
		SwingUtilities.invokeLater( ()-> {
			if ( selectedmodel != null && Objects.equals( selectedmodel.gltfModelSource, modelSource ) )
				rrscene.pattern3d( new Pattern3D( selectedmodel ) );
		} );
	}
	
	private void writeTextureVariant( GLTFTransformer transformer, Path modelPath, String fileBase, int size, List<Integer> textureVariants )
			throws IOException {
		// The expected name is fileBase_size.webp next to the model; the size is recorded only
		// when the transformer reports writing exactly that path and the file is non-empty, so a
		// variant under another name or an empty file is not referenced.
		Path expectedPath = modelPath.resolveSibling( fileBase + "_" + size + ".webp" );
		Path writtenPath = transformer.writePrimaryTexture( expectedPath, size, size );
		if ( expectedPath.toAbsolutePath().normalize().equals( writtenPath.toAbsolutePath().normalize() )
				&& Files.isRegularFile( writtenPath )
				&& Files.size( writtenPath ) > 0 )
			textureVariants.add( size );
	}
	
	private void preserveOriginalModel( Path modelPath, Path originalPath, String fileBase ) throws IOException {
		// Nothing to keep when no original exists yet.
		if ( !Files.exists( originalPath ) )
			return;
		
		// Existing numbered originals shift up by one, highest first so none is overwritten, then
		// the current original becomes _1. Example: with tower_original.glb, tower_1_original.glb
		// and tower_2_original.glb present, version ends at 3, 2 moves to 3, 1 to 2, and
		// tower_original.glb to tower_1_original.glb.
		int version = 1;
		while ( Files.exists( modelPath.resolveSibling( fileBase + "_" + version + "_original.glb" ) ) )
			version++;
		for ( int renameVersion = version - 1; renameVersion >= 1; renameVersion-- )
			Files.move( modelPath.resolveSibling( fileBase + "_" + renameVersion + "_original.glb" ),
					modelPath.resolveSibling( fileBase + "_" + (renameVersion + 1) + "_original.glb" ),
					StandardCopyOption.REPLACE_EXISTING );
		Files.move( originalPath, modelPath.resolveSibling( fileBase + "_1_original.glb" ), StandardCopyOption.REPLACE_EXISTING );
	}

	/**
	 * get the selected model (or 'model instance' of an asset)
	 * that is chosen in this selector
	 * 
	 * @return 
	 */
    public Model model() {
        // With the New model node selected, the result is the first Model element of the creator's
        // pattern, or null when the creator has no pattern or no Model in it.
        if ( jAssetTree.getSelectionPath() != null
                && jAssetTree.getSelectionPath().getLastPathComponent() instanceof DefaultMutableTreeNode node
                && CREATE_MODEL_NODE.equals( node.getUserObject() ) ) {
            return pattern3DModelCreator.pattern3d() == null
				? null
				: pattern3DModelCreator.pattern3d().getElements().stream()
								.filter( e -> e instanceof Model )
								.map( Model.class::cast )
								.findFirst().orElse( null );
        }
		
		// Otherwise the model set by the asset methods is returned; the last fallback builds an
		// installed-path model from the asset name.
		if ( selectedmodel != null )
			return selectedmodel;

		if ( asset() == null )
			return null;

		return new Model( "assets/models/" + asset().asset );
    }

    /**
     * Current catalog or cache asset; null for the Inferred node, the creator, or a model without
     * a catalog asset.
     */
    private Asset asset = null;
	/**
	 * Model being previewed; cache assets carry a leading slash in their source, installed ones do
	 * not.
	 */
	private Model selectedmodel = null;
	/**
	 * Conditions describing the object being configured, filled by constraints(); used to infer a
	 * model when no asset is selected.
	 */
	private final ExternalConditions externalconditions = new ExternalConditions();
    
    /**
     * calling this without an argument, returns the current asset
     * @return 
     */
    public Asset asset() {
        return asset;
    }
    
	/**
	 * Click the asset mentioned in this method
     *
	 * @param asset
	 * @return 
	 */
    public Pattern3DModelSelector asset( Asset asset ) {
		this.asset = asset;
		// A leading slash marks a model from the user cache: cache asset people/a.glb becomes
		// /assets/models/people/a.glb, a catalog one assets/models/people/a.glb.
		boolean isGeneratedAsset = asset != null && generatedAssetNames.contains( asset.asset );
		this.selectedmodel = asset == null ? null : new Model( (isGeneratedAsset ? "/" : "") + "assets/models/" + asset.asset );

		// Without an asset the catalog's best model for the external conditions is previewed, or
		// an empty pattern when none matches, and editing and scaling are turned off.
		if ( asset == null ) {
			modelStatus.showInferred( externalconditions );
			rrscene.pattern3d( AssetCatalog.getModel( externalconditions ).map( m-> new Pattern3D( m ) ).orElseGet( ()-> new Pattern3D() ) );
			jMetaDataButton.setEnabled( false );
			jScaleModelPopupButton.setVisible( false );
			jScaleModelPopupButton.setEnabled( false );
		} else {
			modelStatus.showAsset( asset );
			rrscene.pattern3d( new Pattern3D( selectedmodel ) );
			// Metadata editing is allowed for cache assets, and for catalog assets only in
			// development builds; scaling only for cache assets.
			jMetaDataButton.setEnabled( isGeneratedAsset || IOUtilities.isDevelopment() );
			jScaleModelPopupButton.setVisible( isGeneratedAsset );
			jScaleModelPopupButton.setEnabled( isGeneratedAsset );
		}

		return this;
    }

	/**
	 * Click the asset determined by the specified user-selected model metadata
	 * conditions.
	 * 
	 * @param model User-selected asset model to show in the asset selector
	 * @return The asset model selector instance
	 */
	public Pattern3DModelSelector asset( Model model ) {
		//look up corresponding asset for this model
		if ( model != null ) {
			// The model is matched to a catalog asset by source, with or without a leading slash;
			// a match is handled as that asset.
			Asset matchingAsset = AssetCatalog.getModels().stream()
					.filter( a-> Objects.equals( "assets/models/" + a.asset, model.gltfModelSource )
							|| Objects.equals( "/assets/models/" + a.asset, model.gltfModelSource ) )
					.findFirst().orElse( null );
			if ( matchingAsset != null ) {
				asset( matchingAsset );
				
			} else {
				// Without a catalog asset the model is shown as given, and metadata editing and
				// scaling depend only on its source lying under assets/models/. A null model
				// changes nothing.
				this.asset = null;
				this.selectedmodel = model;
				modelStatus.showGeneratedModel( model.gltfModelSource );
				rrscene.pattern3d( new Pattern3D( model ) );
				boolean isUserGeneratedModel
					= model.gltfModelSource != null
					&& (model.gltfModelSource.startsWith( "/assets/models/" )
						|| model.gltfModelSource.startsWith( "assets/models/" ));
				jMetaDataButton.setEnabled( isUserGeneratedModel );
				jScaleModelPopupButton.setVisible( isUserGeneratedModel );
				jScaleModelPopupButton.setEnabled( isUserGeneratedModel );
			}
		}
		
		return this;
	}
    
    /**
     * Types for the Similar Types filter; filter() appends to it, while type() and constraints()
     * replace it.
     */
    private ArrayList<Class<? extends RRObjectType>> filtertypes = new ArrayList<>();
    /**
     * Type used by the Match Type filter, tree expansion and the model creator.
     */
    private Class<? extends RRObjectType> exacttype = null;
    
    /**
     * Add the given types to the filter types and reload the model list
     * @param filtertypes 
     */
    public void filter( Class<? extends RRObjectType>[] filtertypes ) {
        // Types are appended to those already present, not replacing them.
        this.filtertypes.addAll( Arrays.asList( filtertypes ) );
        initModelList();
    }
    
	/**
	 * Specify the exact type of asset to display in the selector
	 * 
	 * @param filtertype
	 * @return 
	 */
    public Pattern3DModelSelector type( Class<? extends RRObjectType> filtertype ) {
        // Sets the exact type, clears the creator's object name and Wikipedia URL property, and
        // makes this type the only filter type before rebuilding.
        exacttype = filtertype;
		pattern3DModelCreator.objectType = exacttype;
		pattern3DModelCreator.objectName = null;
		pattern3DModelCreator.putClientProperty( "objectWikipediaURL", null );
        filtertypes.clear();
        filtertypes.add( filtertype );
        initModelList();
        return this;
    }
    
	/**
	 * Filter assets by the constraints specified by the annotation.
	 * 
	 * @param constraintsFromP3DAnnotation
     * @param object
	 * @return 
	 */
    public Pattern3DModelSelector constraints( Relationship.Pattern3DConstraints constraintsFromP3DAnnotation, RRObject object ) {
        // The exact type is the runtime class of the object's type; it goes to the creator
        // together with the object's reference spelling.
        exacttype = (Class<? extends RRObjectType>) object.type().getClass();
		pattern3DModelCreator.objectType = exacttype;
		pattern3DModelCreator.objectName = object.name() == null ? null : object.name().getReferenceSpelling();
		Citation wikipediaCitation = Citation.lookup( "Wikipedia" );
		// A Wikipedia page name is first taken from the name's entry for the Wikipedia citation.
		Optional<String> wikipediaPageName = object.name() == null ? Optional.empty() : object.name().byCatalog( wikipediaCitation );
		// Without one, a named, non-anonymous object's timeline is walked state by state for any
		// factoid citing Wikipedia in the state's relationships, its aggregate relationships for
		// each relationship class of the type, or its events; the walk stops at the first hit.
		// Errors on single items or the whole walk are ignored and count as no hit.
		if ( wikipediaPageName.isEmpty() && object.name() != null && !object.name().isAnonymous() ) {
			boolean hasWikipediaFactoid = false;
			try {
				StateTimelineNavigator navigator = object.timeline().navigator();
				while ( !hasWikipediaFactoid && navigator.isNotBeyondFinalState() ) {
					State state = navigator.getCurrentState();
					for ( Relationship relationship : state.relationships() ) {
						try {
							if ( relationship.factoids().stream().anyMatch( f -> f.citation != null && Objects.equals( f.citation.cite, wikipediaCitation.cite ) ) ) {
								hasWikipediaFactoid = true;
								break;
							}
						} catch ( Exception e ) {}
					}
					if ( !hasWikipediaFactoid ) {
						for ( Class<? extends Relationship> rclass : object.type().relationships() ) {
							try {
								AggregateRelationship aggregateRelationship = state.getAggregateRelationship( rclass );
								if ( aggregateRelationship != null
										&& aggregateRelationship.factoids().stream().anyMatch( f -> f.citation != null && Objects.equals( f.citation.cite, wikipediaCitation.cite ) ) ) {
									hasWikipediaFactoid = true;
									break;
								}
							} catch ( Exception e ) {}
						}
					}
					if ( !hasWikipediaFactoid ) {
						for ( RREvent event : state.events() ) {
							try {
								if ( event.getFactoids().stream().anyMatch( f -> f.citation != null && Objects.equals( f.citation.cite, wikipediaCitation.cite ) ) ) {
									hasWikipediaFactoid = true;
									break;
								}
							} catch ( Exception e ) {}
						}
					}
					navigator.advanceCurrentState();
				}
			} catch ( Exception e ) {}
			// A hit uses the reference spelling as the page name.
			if ( hasWikipediaFactoid )
				wikipediaPageName = Optional.of( object.name().getReferenceSpelling() );
		}
		// Page names become English Wikipedia URLs; URLEncoder writes spaces as +, which are
		// replaced by underscores, e.g. Great Wall becomes Great_Wall.
		pattern3DModelCreator.putClientProperty(
				"objectWikipediaURL",
				wikipediaPageName.map( pageName -> "https://en.wikipedia.org/wiki/"
						+ URLEncoder.encode( pageName, StandardCharsets.UTF_8 ).replace( "+", "_" ) )
						.orElse( null ) );
        // Filter types come only from the annotation's model filter; with no constraints the list
        // stays empty and isSimilarType falls back to the exact type.
        filtertypes.clear();
        if ( constraintsFromP3DAnnotation != null )	//model filter may be missing from constraints
            filtertypes.addAll( Arrays.asList( constraintsFromP3DAnnotation.modelFilter() ) );
        // External conditions drive the inferred model: an army is looked up as infantry, the date
        // is the earliest real data, and a random color counts as none.
        externalconditions
                .type( object.type() == Army.TYPE ? Infantry.TYPE.name() : object.type().name() )
                .date( object.timeline().getEarliestDateOfRealData() )
                .color( object.color() instanceof Color.RandomColor ? null : object.color() );
        // Coordinates come from the earliest state with real data; without one, latitude and
        // longitude left from a previous object are removed.
        State origin = object.timeline().getEarliestStateWithRealData();
        if ( origin != null )
            externalconditions.property( "latitude", (float) origin.coordinate().latitude )
                                .property("longitude", (float) origin.coordinate().longitude );
        else {
            externalconditions.properties_number.remove( "latitude" );
            externalconditions.properties_number.remove( "longitude" );
        }
        initModelList();
        return this;
    }
    
    /**
     * Filters an Asset to be displayed in this model selector
     * @param a
     * @return 
     */
    private boolean isFilteredIn( Asset a ) {
        
		// Files whose name starts with AllAnimations are never listed, whatever the filters.
		if ( new File( a.asset ).getName().startsWith( "AllAnimations" ) )
			return false;
        
        // The three filters are combined with AND; an unknown selection counts as passing.
        boolean isFilteredInByType = switch ( jTypeFilterComboBox.getSelectedItem().toString() ) {
            case "Similar Types" -> isSimilarType( a.conditions.type, exacttype, filtertypes );
            // Match Type compares the asset type with the exact type's simple name; with no exact
            // type or an untyped asset the asset is excluded.
            case "Match Type" -> exacttype == null || a.conditions.type == null ? false : a.conditions.type.equals( exacttype.getSimpleName() );
            case "All Types" -> true;
            default -> true;
        };
        
        boolean isFilteredInByDate = switch ( jDateFilterComboBox.getSelectedItem().toString() ) {
            
            // Assets without dates always pass. Otherwise the display date must not be before
            // fromDate nor after toDate. Example: an asset for 1500 to 1600 with the display at
            // 1650 fails because toDate is before it.
            case "Match Date" -> {
				if ( a.conditions.fromDate == null && a.conditions.toDate == null )
					yield true;
				CalendarDate.Fixed date = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();
				if ( a.conditions.fromDate != null && a.conditions.fromDate.after( date ) )
					yield false;
				yield a.conditions.toDate == null || !a.conditions.toDate.before( date );
			}
            
            case "All Dates" -> true;
            default -> true;
        };
        
        boolean isFilteredInByRegion = switch ( jRegionFilterComboBox.getSelectedItem().toString() ) {
            
            // An asset without region passes; otherwise its region must be one of the regions
            // containing the display's location.
            case "Match Region" -> {
                if ( a.conditions.region == null ) yield true;
                else yield WorldRegion
                        .getRegions( ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getLocation() )
                        .anyMatch( wr -> a.conditions.region == wr );
            }
            
            case "All Regions" -> true;
            default -> true;
        };
        
        return isFilteredInByType && isFilteredInByDate && isFilteredInByRegion;
    }
    
    /**
     * Whether the asset type matches or is similar to one of the filter types
     * @param assetType
     * @param exactType
     * @param filterTypes
     * @return 
     */
	static boolean isSimilarType( String assetType, Class<? extends RRObjectType> exactType, List<Class<? extends RRObjectType>> filterTypes ) {
		// Filter types take precedence; only when they are empty is the exact type used alone.
		// With neither, every asset passes.
		List<? extends Class<? extends RRObjectType>> types = filterTypes.isEmpty() && exactType != null ? List.of( exactType ) : filterTypes;
		if ( types.isEmpty() )
			return true;
		// An untyped asset never matches a non-empty type list.
		if ( assetType == null || assetType.isBlank() )
			return false;

		// People and military formation types count as similar to each other. Example: filter
		// Cavalry with asset type Person passes, filter Building with asset type Person does not.
		List<String> similar = List.of( "Person", "Archer", "Infantry", "Artillery", "Cavalry", "Army", "Crowd", "Queue" );
		for ( Class<? extends RRObjectType> type : types ) {
			if ( assetType.equals( type.getSimpleName() ) )
				return true;
			if ( similar.contains( type.getSimpleName() ) && similar.contains( assetType ) )
				return true;
		}
		return false;
	}
}
