/*
 * A Swing panel that edits one structure's aggregate data: either its 3D pattern (footprint) or
 * its condition, picked in a combo of DataAccessors whose choice flips a CardLayout to the
 * matching card. The working StructureData is loaded lazily from the object's state on the display
 * date, deep-cloned, and replaced by the asset catalog default when no pattern exists. It is kept
 * in step with a Pattern3DInMapEditor, which is placed on the application's world control layer
 * while the pattern card is shown and the editor is editable. Edits raise a flag and notify
 * single-slot listeners. Data round-trips as factoid text of the form "[Structure] has ...".
 * Constructors run initComponents before configureDataValues, and object and display position must
 * be set first or the in-map editor is not shown.
 */
package org.cymetix.model.world.structure.relationship;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataAccessor;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.action.OSMLookupAction;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorWhichMayKnowCitation;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.edit.Pattern3DInMapEditor;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;
import org.cymetix.manager.resource.parse.osm.OSMOverpassResult;

/**
 * Implements the editor contracts for plain data, for an in-map editor and for a citation that the
 * in-map editor may report.
 */
public final class StructureEditor extends JPanel implements DataEditor,
		EditorWithAnInMapEditor, EditorWhichMayKnowCitation {

	/**
	 * Leaves object and display position null, so the final configureDataValues call reaches
	 * setShowingInMapEditor, which returns early and leaves the in-map editor hidden.
	 */
	@Deprecated
	public StructureEditor() {
		initComponents();
		jChangeLabel.setText("  ");
		jPattern3DSynopsisLabel.setText("<html><body>");
		// The in-map editor reports a citation through this property; only Citation values are
		// kept, and the citation listener is told with this panel as the event source.
		this.inMapEditor.addPropertyChangeListener("citation", evt -> {
			Object newValue = evt.getNewValue();
			if (newValue instanceof Citation) {
				this.citation_ifKnown = (Citation) newValue;
				if (this.citation_listener != null)
					this.citation_listener.stateChanged(new ChangeEvent(this));
			}
		});
		// Relays the in-map editor's toolbar change to whoever listens for in-map editor changes
		// on this panel.
		this.inMapEditor.addPropertyChangeListener("toolbarTools", evt -> {
			if (this.inMapEditorListener != null) this.inMapEditorListener.stateChanged(new ChangeEvent(this));
		});
		// Must come after initComponents, because it replaces the string model of the data field
		// combo and then syncs the visible card.
		configureDataValues(StructureData.class);
	}
	
	/**
	 * Create a new editor with a given {@link RRObject} associated with it.
	 * This constructor also sets the associated {@link RRObject}s time
	 * position.
	 * 
	 * @param object {@link RRObject} or <code>null</code>
	 * @param dp {@link DisplayPosition}
	 */
	public StructureEditor(RRObject object, DisplayPosition dp) {
		// Widgets must exist before setObject and setDisplayPosition run, and those must run
		// before configureDataValues so that setShowingInMapEditor does not return early on a null
		// object or position.
		initComponents();
		setObject(object);
		setDisplayPosition(dp);
		jChangeLabel.setText("  ");
		jPattern3DSynopsisLabel.setText("<html><body>");
		this.inMapEditor.addPropertyChangeListener("citation", evt -> {
			Object newValue = evt.getNewValue();
			if (newValue instanceof Citation) {
				this.citation_ifKnown = (Citation) newValue;
				if (this.citation_listener != null)
					this.citation_listener.stateChanged(new ChangeEvent(this));
			}
		});
		this.inMapEditor.addPropertyChangeListener("toolbarTools", evt -> {
			if (this.inMapEditorListener!= null) this.inMapEditorListener.stateChanged(new ChangeEvent(this));
		});
		// Selecting the pattern field here puts the in-map editor on the world control layer when
		// object and position are both set.
		configureDataValues(StructureData.class);
	}
	
	/**
	 * Takes the in-map editor off the world control layer when this panel leaves the component
	 * tree, so its map overlay does not outlive the panel.
	 */
	@Override
	public void removeNotify() {
		ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(this.inMapEditor);
		super.removeNotify();
	}

	/**
	 * Builds the widgets: a header icon, the data field combo, and a CardLayout panel holding the
	 * "Pattern3D", "Condition" and "Data" cards.
	 */
	@SuppressWarnings("rawtypes")
	private void initComponents() {

        jToolbarPanel = new javax.swing.JPanel();
        jRelationshipLabel = new javax.swing.JLabel();
        jDataFieldComboBox = new javax.swing.JComboBox();
        jDataPanel = new javax.swing.JPanel();
        jPattern3DPanel = new javax.swing.JPanel();
        jPattern3DSynopsisLabel = new javax.swing.JLabel();
        jImportOSMButton = new javax.swing.JButton();
        jImportFileButton = new javax.swing.JButton();
        jChangeLabel = new javax.swing.JLabel();
        jConditionPanel = new javax.swing.JPanel();
        jConditionComboBox = new javax.swing.JComboBox();
        jConditionUsageLabel = new javax.swing.JLabel();
        jDataTextField = new javax.swing.JFormattedTextField();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setLayout(new java.awt.GridBagLayout());

        jRelationshipLabel.setForeground(new java.awt.Color(102, 102, 102));
        jRelationshipLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/structure/relationship/Structure.png"))); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 0);
        add(jRelationshipLabel, gridBagConstraints);

        jDataFieldComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 16)); // NOI18N
        // This string model is temporary; configureDataValues replaces it with DataAccessor
        // entries, which the item handler casts to.
        jDataFieldComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "3D Pattern", "Condition" }));
        jDataFieldComboBox.setName("Datafield"); // NOI18N
        jDataFieldComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDataFieldComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 148;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(7, 7, 0, 0);
        add(jDataFieldComboBox, gridBagConstraints);

        jDataPanel.setOpaque(false);
        jDataPanel.setLayout(new java.awt.CardLayout());

        jPattern3DPanel.setOpaque(false);

        jPattern3DSynopsisLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jPattern3DSynopsisLabel.setText("<html><body>footprint of 1 block");
        jPattern3DSynopsisLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        jImportOSMButton.setFont(new java.awt.Font("Helvetica", 0, 11)); // NOI18N
        jImportOSMButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png"))); // NOI18N
        jImportOSMButton.setText("Import from OSM...");
        jImportOSMButton.setToolTipText("Try to import a building footprint from Open Streetmap.");
        jImportOSMButton.setEnabled(false);
        jImportOSMButton.setOpaque(true);
        jImportOSMButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportOSMButtonActionPerformed(evt);
            }
        });

        jImportFileButton.setFont(new java.awt.Font("Helvetica", 0, 11)); // NOI18N
        jImportFileButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/094.png"))); // NOI18N
        jImportFileButton.setText("Import from file...");
        jImportFileButton.setToolTipText("Try to import a building 3D model from an OBJ file.");
        jImportFileButton.setEnabled(false);
        jImportFileButton.setOpaque(true);
        jImportFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportFileButtonActionPerformed(evt);
            }
        });

        jChangeLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jChangeLabel.setText("Status...");

        javax.swing.GroupLayout jPattern3DPanelLayout = new javax.swing.GroupLayout(jPattern3DPanel);
        jPattern3DPanel.setLayout(jPattern3DPanelLayout);
        jPattern3DPanelLayout.setHorizontalGroup(
            jPattern3DPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPattern3DPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPattern3DPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPattern3DSynopsisLabel)
                    .addGroup(jPattern3DPanelLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addComponent(jChangeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPattern3DPanelLayout.createSequentialGroup()
                        .addComponent(jImportOSMButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jImportFileButton)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPattern3DPanelLayout.setVerticalGroup(
            jPattern3DPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPattern3DPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPattern3DSynopsisLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPattern3DPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jImportOSMButton)
                    .addComponent(jImportFileButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jChangeLabel)
                .addGap(16, 16, 16))
        );

        // Card names added here are the keys passed to CardLayout.show in the data field handler.
        jDataPanel.add(jPattern3DPanel, "Pattern3D");

        jConditionPanel.setOpaque(false);
        jConditionPanel.setLayout(new java.awt.BorderLayout());

        jConditionComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // Entries are matched case-insensitively by setDataFromFactoidContent and lower-cased by
        // getDataAsFactoidContent, so renaming one changes the factoid text.
        jConditionComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Normal", "Construction", "Damaged", "Reconstruction", "Abandoned", "Ruined", "Buried", "Excavated", " " }));
        jConditionComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jConditionComboBoxItemStateChanged(evt);
            }
        });
        jConditionPanel.add(jConditionComboBox, java.awt.BorderLayout.NORTH);

        jConditionUsageLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jConditionUsageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jConditionUsageLabel.setText("<html><body>Choose the condition at this point in time, without specifying when it came to be in this condition. If the date on which the condition changed is known, consider using an event factoid instead.");
        jConditionUsageLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jConditionUsageLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 20, 1));
        jConditionUsageLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jConditionPanel.add(jConditionUsageLabel, java.awt.BorderLayout.CENTER);

        jDataPanel.add(jConditionPanel, "Condition");

        // The "#,##0" pattern accepts whole numbers with grouping, e.g. 12,345.
        jDataTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#,##0"))));
        jDataTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jDataTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jDataTextFieldKeyPressed(evt);
            }
        });
        jDataPanel.add(jDataTextField, "Data");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 7, 7, 7);
        add(jDataPanel, gridBagConstraints);
	}
	
	/**
	 * After a deprecation notice, asks before overwriting edits or an existing pattern, then
	 * replaces the pattern with a footprint fetched from OpenStreetMap by the object's name.
	 */
	private void jImportOSMButtonActionPerformed(java.awt.event.ActionEvent evt) {
		JOptionPane.showMessageDialog(this, 
				"This button will be retired. \nUse the 'import polygon' button \nin the toolbar instead.",
				"Deprecated", JOptionPane.WARNING_MESSAGE);
		// An empty pattern with no edits needs no confirmation.
		if (this.hasDataEdits() || !this.getData().pattern3D().isEmpty()) {
			Icon icon = new ImageIcon(
					Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
			String[] summary = { "You have unsaved edits and\nthis import will overwrite them." };
			String[] options = { "Go back", "Import anyway" };
			int returnVal = JOptionPane.showOptionDialog(this, summary, "Waive off", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
			// showOptionDialog returns the chosen option's index; "Go back" is index 0, which
			// equals YES_OPTION, so it aborts, while "Import anyway" (1) or closing the dialog
			// (-1) goes on.
			if (returnVal == JOptionPane.YES_OPTION) {
				return;
			}
		}
		try {
			// load footprint from Open Streetmap
			sendChangeMessage(
					"Checking OpenStreetmap for building footprint...");
			Citation.lookup("OpenStreetMap");
			// The query is limited to local results, filtered by the current display position, and
			// allows broader name matches.
			OSMOverpassQuery query = OSMOverpassQuery.byName(getObject().name())
					.limits(OSMOverpassQuery.Limits.LOCAL).filter(dp)
					.allowBroaderPatternMatches();
			List<Element3D> footprint = OSMLookupAction.run(this,
					() -> query.fetch().toFootprint(OSMOverpassResult.ALL_IDs),
					OSMOverpassQuery.Limits.LOCAL);
			// The fetched elements become the new pattern on the cached data; setData then pushes
			// that data to the in-map editor and refreshes the synopsis.
			getData().pattern3D(new Pattern3D(footprint));
			setData(getData());
			sendChangeMessage("Found footprint data...");
			setDataEdits(true);
			
		} catch (IOException ioe) {
			OSMLookupAction.showError(this, ioe);
			sendChangeMessage("Cound not import an object file.");
		} catch (Exception e) {
			OSMLookupAction.showError(this, e);
			sendChangeMessage("Cound not import an object file.");
		}
	}                                              

	private void jImportFileButtonActionPerformed(java.awt.event.ActionEvent evt) {                                          
    }                                         

	/**
	 * Shows the card for the selected accessor's type and shows the in-map editor only for
	 * patterns, then flags an edit and reports the accessor to the data listener.
	 */
	private void jDataFieldComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
		CardLayout layout = (CardLayout) this.jDataPanel.getLayout();
		// The selection must be a DataAccessor, which holds once configureDataValues has installed
		// its model.
		DataAccessor accessor = (DataAccessor) this.jDataFieldComboBox.getSelectedItem();
		// The type's simple name lower-cased picks the case, e.g. a type named Pattern3D gives
		// "pattern3d".
		switch (accessor.type().getSimpleName().toLowerCase()) {
			case "condition":
				layout.show(this.jDataPanel, "Condition");
				this.jPattern3DPanel.setVisible(false);
				setShowingInMapEditor(false);
				break;
			case "pattern3d":
				layout.show(this.jDataPanel, "Pattern3D");
				this.jPattern3DPanel.setVisible(true);
				setShowingInMapEditor(true);
				break;
			default:
				layout.show(this.jDataPanel, "UnsupportedData");
				setShowingInMapEditor(false);
				break;
		}
		// Always flags an edit, so the call from configureDataValues leaves a new editor flagged
		// as edited.
		this.setDataEdits(true);
		if (this.dataChangeListener != null)
			this.dataChangeListener.stateChanged(new ChangeEvent(accessor));
	}                                                   

	private void jDataTextFieldKeyPressed(java.awt.event.KeyEvent evt) {
		this.setDataEdits(true);
    }

	private void jConditionComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
		this.setDataEdits(true);
	}

	/**
	 * Shared by all instances: the pattern is drawn at the map origin, and bounds is refilled by
	 * getBounds on each paint instead of allocating.
	 */
	private static java.awt.Point origin = new java.awt.Point(0, 0);
	private static java.awt.Rectangle bounds = new java.awt.Rectangle();

	/**
	 * Draws the cached pattern over the panel's own bounds while the pattern card is visible;
	 * nothing is drawn without a display position, data or pattern.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (this.dp == null || this.structureData == null || this.structureData.pattern3D() == null) {
			return;
		}
		if (this.jPattern3DPanel.isVisible()) {
			try {
				// Any rendering failure is printed and the rest of the panel still paints.
				MapGraphics map = new MapGraphics(this.dp, (Graphics2D) g, this.getBounds(bounds));
				Pattern3DRenderer.render(origin, this.getData().pattern3D(),
						false, Renderer.RenderedStyle.NORMAL, ExternalConditions.GENERAL, map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the selected accessor's text form.
	 */
	@Override
	public String getDataName() {
		return this.jDataFieldComboBox.getSelectedItem().toString();
	}
	
	/**
	 * Builds the factoid text for the selected field; a type other than condition or pattern3d
	 * throws.
	 */
	@Override
	public String getDataAsFactoidContent() {
		DataAccessor accessor = (DataAccessor) this.jDataFieldComboBox.getSelectedItem();
		switch (accessor.type().getSimpleName().toLowerCase()) {
			case "condition":
				// The condition is lower-cased, e.g. "Damaged" gives "[Structure] has condition =
				// damaged", which setDataFromFactoidContent matches back regardless of case.
				return "[Structure] has condition = "
						+ this.jConditionComboBox.getSelectedItem().toString().toLowerCase();
			case "pattern3d":
				return "[Structure] has pattern3d = " 
					+ this.getData().pattern3D().toFactoidFormat();
			default:
				throw new IllegalArgumentException("No data field selected.");
		}
	}

	/**
	 * Parses factoid text back into the editor; null or empty text throws, text matching neither
	 * prefix changes nothing, and any parse failure resets to default data.
	 */
	@Override
	public void setDataFromFactoidContent(String content, CalendarDate date) {
		if (content == null || content.length() == 0) {
			throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
		}
		try {
			// Only a "pattern3d " prefix enters this branch, so the inner prefix check always
			// holds here.
			if (content.startsWith("[Structure] has pattern3d ")) {
				if (content.startsWith("[Structure] has ")) {
					content = content.substring("[Structure] has ".length());
				}
				// Gets the text with "[Structure] has " removed, e.g. "[Structure] has pattern3d =
				// X" arrives as "pattern3d = X".
				Pattern3D pattern3d = new Pattern3D(content);
				StructureData sd = new StructureData(this.object);
				sd.pattern3D(pattern3d);
				this.setData(sd);
				// Selecting by index fires the item handler, which switches the card and the
				// in-map editor.
				this.jDataFieldComboBox.setSelectedIndex(0);
			} else if (content.startsWith("[Structure] has condition ")) {
				// Without " = " the whole text is compared below, so no entry matches and the
				// selection stays as it was.
				if (content.startsWith("[Structure] has condition = ")) {
					content = content.substring("[Structure] has condition = ".length());
				}
				// Compares every entry case-insensitively, e.g. "ruined" selects "Ruined" at index
				// 5.
				for (int i=0; i<this.jConditionComboBox.getModel().getSize(); i++) {
					if (this.jConditionComboBox.getModel().getElementAt(i).toString().toLowerCase()
							.equals(content.toLowerCase())) {
						this.jConditionComboBox.setSelectedIndex(i);
					}
				}
				this.jDataFieldComboBox.setSelectedIndex(1);
			}
		} catch (Exception e) {
			// createData needs both object and display position; without them this fallback throws
			// too.
			setData(createData());
			e.printStackTrace();
		}
	}

	/**
	 * The factoid carries no date of its own; the enclosing editor's date is to be used.
	 */
	@Override
	public CalendarDate getDateOfFactoidContent() {
		return PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
	}

	/**
	 * Working copy; null means "load on next getData", and setObject or setDisplayPosition reset
	 * it when their value changes.
	 */
	private StructureData structureData = null;

	/**
	 * Loads lazily and caches the result until object or display position change.
	 */
	@Override
	public StructureData getData() {
		if (this.structureData == null) {
			try {
				// load data from the object's state on the displayed date
				State state = this.object.stateOn(this.dp.getCalendarDate());
				// cloneDeep keeps edits here from touching the object's stored state until they
				// are saved elsewhere.
				this.setData((StructureData) state.getAggregateRelationship(
						Structure.class).cloneDeep());
				// if there is no pattern, start from the catalog default
				if (this.structureData.pattern3D() == null) {
					// The same fallback covers a missing object, position or state, since their
					// null access throws into the catch below.
					this.setData(createData());
				}
			} catch (Exception e) {
				// if all else fails, fall back to default data
				this.setData(createData());
			}
		}
		return this.structureData;
	}

	/**
	 * Accepts only StructureData; any other relationship, including null, throws.
	 */
	@Override
	public void setData(AggregateRelationship data) {
		if (data instanceof StructureData) {
			this.setData((StructureData) data);
		} else {
			throw new IllegalArgumentException("Can not set this kind of data for this Editor.");
		}
	}

	/**
	 * Also pushes the data to the in-map editor; a null argument throws when the synopsis is
	 * counted.
	 */
	public void setData(StructureData structureData) {
		this.structureData = structureData;
		this.inMapEditor.setData(structureData);
		// update synopsis
		sendSynopsisMessage(structureData.getCountOfObjects());
	}
	
	/**
	 * Passes alternative patterns straight to the in-map editor.
	 */
	public void addStructureAlternativeData(
			List<? extends Pattern3D> structureAlternatives) {
		this.inMapEditor.addStructureAlternativeData(structureAlternatives);
	}

	/**
	 * Default data for the object's type on the displayed date; needs both object and display
	 * position.
	 */
	@Override
	public StructureData createData() {
		StructureData sd = new StructureData(this.object);
		// The catalog lookup is keyed by type short name and date; with no default the pattern
		// stays null, which paintComponent skips.
		sd.pattern3D(AssetCatalog.getDefault(
				new ExternalConditions().type(this.object.type()
						.shortName()).date(this.dp.getCalendarDate()))
				.orElse(null));
		return sd;
	}

	/**
	 * Both are read by getData, createData and the synopsis; changing either through its setter
	 * drops the cached data.
	 */
	private RRObject object = null;
	private DisplayPosition dp;

	@Override
	public RRObject getObject() {
		return this.object;
	}

	@Override
	public void setObject(RRObject object) {
		// Identity comparison: passing the same instance keeps the cache, a different one forces a
		// reload.
		if (this.object != object)
			this.structureData = null;
		this.object = object;
		this.inMapEditor.setObject(object);
	}
	
	@Override
	public DisplayPosition getDisplayPosition() {
		return this.dp;
	}

	/**
	 * As in setObject, only a different instance drops the cached data.
	 */
	@Override
	public void setDisplayPosition(DisplayPosition displayPosition) {
		if (this.dp != displayPosition)
			this.structureData = null;
		this.dp = displayPosition;
		this.inMapEditor.setDisplayPosition(displayPosition);
	}

	private boolean isEditable = true;

	@Override
	public boolean isEditable() {
		return this.isEditable;
	}

	/**
	 * Turning editing on re-applies the current in-map editor choice; turning it off leaves that
	 * editor as it is.
	 */
	@Override
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
		if (isEditable)
			setShowingInMapEditor(isShowingInMapEditor());
	}
	
	/**
	 * Unsaved-change flag; set by the combos, the text field, imports and the in-map editor.
	 */
	private boolean dataEditsMade = false;

	@Override
	public boolean hasDataEdits() {
		return this.dataEditsMade;
	}

	/**
	 * Notifies only when the flag actually changes, e.g. false to true fires once and true to true
	 * fires nothing.
	 */
	private void setDataEdits(boolean edit) {
		boolean oldValue = this.dataEditsMade;
		this.dataEditsMade = edit;
		if (oldValue != this.dataEditsMade) {
			if (this.dataChangeListener != null) {
				this.dataChangeListener.stateChanged(new ChangeEvent(this));
			}
		}
	}

	/**
	 * One slot: adding a listener replaces the previous one.
	 */
	private ChangeListener dataChangeListener = null;

	@Override
	public void addDataEditListener(ChangeListener listener) {
		this.dataChangeListener = listener;
	}

	@Override
	public void removeDataEditListener(ChangeListener listener) {
		this.dataChangeListener = null;
	}

	/**
	 * Filled only by the in-map editor's "citation" property; getCitation is empty until then.
	 */
	private Citation citation_ifKnown = null;
	private ChangeListener citation_listener = null;

	/**
	 * One slot: a new listener replaces the old one.
	 */
	@Override
	public void addCitationListener(ChangeListener listener) {
		this.citation_listener = listener;
	}

	@Override
	public Optional<Citation> getCitation() {
		return Optional.ofNullable(this.citation_ifKnown);
	}

	/**
	 * Created with the panel, so the constructors can register on it before any other setup.
	 */
	private final Pattern3DInMapEditor inMapEditor
			= new Pattern3DInMapEditor();
	/**
	 * Records the last requested state, even when the editor could not be shown because editing
	 * was off.
	 */
	private boolean isShowingInMapEditor = false;
	private ChangeListener inMapEditorListener = null;

	@Override
	public synchronized boolean isShowingInMapEditor() {
		return this.isShowingInMapEditor;
	}

	/**
	 * Shows or hides the in-map editor on the world control layer and tells the in-map listener
	 * when the state changes.
	 */
	@Override
	public synchronized void setShowingInMapEditor(boolean show) {
		// Without an object or display position nothing changes, not even the stored flag.
		if (this.object == null || this.dp ==null) return;
		// Each change in the in-map editor updates the element count and flags an edit.
		this.inMapEditor.addDataChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				sendSynopsisMessage(inMapEditor.getDataAsPattern3D()
						.getElements().size());
				setDataEdits(true);
			}
		});
		// Shown only when requested and editable; a request to show while not editable takes the
		// hide path.
		if (show && this.isEditable()) {
			ApplicationFrame.getApplicationFrame().getWorldControlLayer()
					.addWorldControl(this.inMapEditor);
			this.inMapEditor.setActive(true);
			this.inMapEditor.setEditable(true);
		} else {
			// Re-pushes the cached data to the in-map editor and refreshes the synopsis before the
			// editor is removed.
			this.setData(this.getData());
			ApplicationFrame.getApplicationFrame().getWorldControlLayer()
					.removeWorldControl(this.inMapEditor);
		}
		// The in-map listener hears only real transitions, e.g. false to true, and never a repeat
		// of the same value.
		boolean wasShowing = this.isShowingInMapEditor;
		this.isShowingInMapEditor = show;
		if (this.inMapEditorListener != null
				&& wasShowing != this.isShowingInMapEditor) {
			this.inMapEditorListener.stateChanged(new ChangeEvent(this));
		}
		this.repaint();
	}

	@Override
	public synchronized void addInMapEditorListener(ChangeListener listener) {
		this.inMapEditorListener = listener;
	}

	@Override
	public synchronized InMapEditor getInMapEditor() {
		return this.inMapEditor;
	}

	/**
	 * Returns a fixed-size list view of the toolbar panel's current components.
	 */
	@Override
	public List<Component> getToolbarTools() {
		return Arrays.asList(this.jToolbarPanel.getComponents());
	}

	/**
	 * Fills the data field combo with the accessors of the given relationship class and selects a
	 * pattern accessor if one exists.
	 */
	@SuppressWarnings("unchecked")
	private void configureDataValues(Class<? extends AggregateRelationship> rclass) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();	
		DataAccessor toSelect = null;
		// listOf must return at least one accessor, since setSelectedIndex(0) throws on an empty
		// model.
		for (DataAccessor dataValue : DataAccessor.listOf(rclass)) {
			model.addElement(dataValue);
			// Case-sensitive match; if several names contain "pattern3d", the last one wins.
			if (dataValue.name().contains("pattern3d"))
				toSelect = dataValue;
		}
		this.jDataFieldComboBox.setModel(model);
		if (toSelect != null) {
			this.jDataFieldComboBox.setSelectedItem(toSelect);
		} else {
			this.jDataFieldComboBox.setSelectedIndex(0);
		}
		// DefaultComboBoxModel selects its first added element itself, so selecting it again fires
		// no item event; this direct call, whose handler ignores the event, makes the card and the
		// in-map editor match the selection.
		this.jDataFieldComboBoxItemStateChanged(null);
	}

	/**
	 * Shows a status line in yellow that darkens every 200 ms until cleared; a new message resets
	 * the colour and restarts the same timer.
	 */
	private void sendChangeMessage(String message) {
		this.jChangeLabel.setText(message);
		this.jChangeLabel.setForeground(Color.YELLOW);
		// restart also starts a timer that stopped after fading out a previous message.
		if (this.timerForChangeMessage != null) {
			this.timerForChangeMessage.restart();
		} else { // starting
			this.timerForChangeMessage = new Timer(200, 
					new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					jChangeLabel.setForeground(
							jChangeLabel.getForeground().darker());
					// darker() scales red by 0.7 and truncates: 255, 178, 124, 86, 60, 42, 29, 20,
					// 14, 9, 6, 4, 2, so the text clears after 12 ticks, about 2.4 s.
					if (jChangeLabel.getForeground().getRed() <= 3) {
						// reset message and stop
						jChangeLabel.setText("  ");
						timerForChangeMessage.stop();
					}
				}				
			});
			this.timerForChangeMessage.setRepeats(true);
			this.timerForChangeMessage.start();
		}
	}
	private Timer timerForChangeMessage = null;

	/**
	 * Writes the element count, or "No elements." for zero, while the in-map editor holds a
	 * pattern; the warnings below then take over the label.
	 */
	private void sendSynopsisMessage(long elementcount) {
		if (this.inMapEditor != null 
				&& this.inMapEditor.getDataAsPattern3D() != null) {
			if (elementcount > 0)
				this.jPattern3DSynopsisLabel.setText("<html><body>" 
						+ elementcount + " elements.");
			else
				this.jPattern3DSynopsisLabel.setText("<html><body>No elements.");
		}
		// A missing object on the date is checked first; the location warning shows only for an
		// existing object whose coordinate is null or the NOWHERE instance.
		if (this.object != null && this.dp != null) { // check if there is an object
			String name = this.object.name().getDisplaySpelling();
			if (!this.object.existsOn(this.dp.getCalendarDate())) {	// object does not exist on this date
				this.jPattern3DSynopsisLabel.setText("<html><body>Warning: " 
						+ name + " does not exist on this date.");				
			} else if (this.object.stateOn(this.dp.getCalendarDate()).coordinate() == null
					|| this.object.stateOn(this.dp.getCalendarDate()).coordinate() == Coordinate.NOWHERE) {
				this.jPattern3DSynopsisLabel.setText("<html><body>Warning: " 
						+ name + " first needs a location.");
			}
		}
	}
                      
	private javax.swing.JLabel jChangeLabel;
	private javax.swing.JComboBox jConditionComboBox;
	private javax.swing.JPanel jConditionPanel;
	private javax.swing.JLabel jConditionUsageLabel;
	private javax.swing.JComboBox jDataFieldComboBox;
	private javax.swing.JPanel jDataPanel;
	private javax.swing.JFormattedTextField jDataTextField;
	private javax.swing.JButton jImportFileButton;
	private javax.swing.JButton jImportOSMButton;
	private javax.swing.JPanel jPattern3DPanel;
	private javax.swing.JLabel jPattern3DSynopsisLabel;
	private javax.swing.JLabel jRelationshipLabel;
	private javax.swing.JPanel jToolbarPanel;
}
