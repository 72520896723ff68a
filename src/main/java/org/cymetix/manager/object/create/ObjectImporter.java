package org.cymetix.manager.object.create;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import org.openide.util.Exceptions;
import org.cymetix.api.agent.Agent;
import org.cymetix.api.agent.ImportSaveOnlyAgent;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.CloseableControl;
import org.cymetix.manager.object.view.list.FactoidCellRenderer;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.BasicFolderSource;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.DataLayoutEditor;
import org.cymetix.manager.resource.parse.ParsePublisher;

public final class ObjectImporter 
	extends javax.swing.JPanel
	implements CloseableControl
{
	/*
	 *  Fields
	 */

	private static final Logger log=Logger.getLogger(ObjectImporter.class.getName());
	/**
	 * Setting this class's logger to FINEST lets the fine() calls in the fetch callbacks pass the
	 * logger's own level check; the handlers that receive the records still apply their own
	 * levels.
	 */
	static
	{
		/* Set this library to the most verbose logging level. */
		log.setLevel(Level.FINEST);
	}

	/*
	 *  Initialization
	 */

	/** Creates new form ObjectImporter */
	public ObjectImporter()
	{
		// initComponents must run first: initTypes and initFactoidTable replace the combo box and
		// table models it creates, and every line after it adjusts components it built.
		initComponents();
		initTypes();
		initFactoidTable();
		jStatusLabel.setText("");
		// The combo box stays hidden; the object type is shown read-only in jTypeValueLabel, which
		// setSource fills from the source's annotation or layout.
		jTypeComboBox.setVisible(false);
		// Hidden until setSource decides, from the kind of source and whether it already has a
		// citation, which of the selector and the plain citation label to show.
		jCitationSelector.setVisible(false);
		jCitationSelector.setCompactUI(true);
		// Add stays disabled until a fetch's completion callback finds at least one factoid in the
		// list.
		jAddButton.setEnabled(false);
		// Restores the limit checkbox from the stored "LimitRecords" preference, unchecked when no
		// value has been stored.
		jLimitRecordsTo200CheckBox.setSelected(prefs.getBoolean("LimitRecords",false));
		
		// Runs after initComponents, so this SVG icon replaces the PNG icon that initComponents
		// assigned to the edit button.
		jLayoutEditButton.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/material/edit.svg"));
	}

	public ObjectImporter(DataSource.ThatCanCreateFactoids source) 
	{
		// Builds and wires the form first, so setSource can update the labels that initComponents
		// created.
		this();
		setSource(source);
		// Queued on the event thread so the first fetch starts after construction has returned;
		// fetchFactoidsInBackground returns early with an "Awaiting" message while the source
		// lacks a citation or a needed layout.
		javax.swing.SwingUtilities.invokeLater(() -> fetchFactoidsInBackground());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")

	private void initComponents() {
		// GridBagLayout keeps its own copy of the constraints passed to add, so a fresh object per
		// component below does not disturb constraints already registered for earlier components.
		java.awt.GridBagConstraints gridBagConstraints;

		jControlsPanel = new javax.swing.JPanel();
		jTitlebar = new javax.swing.JPanel();
		jTitleLabel = new javax.swing.JLabel();
		jCloseButton1 = new javax.swing.JButton();
		jDataSourceValueLabel = new javax.swing.JLabel();
		jMainParametersPanel = new javax.swing.JPanel();
		jLayoutLabel = new javax.swing.JLabel();
		jLayoutEditButton = new javax.swing.JButton();
		jLayoutValueLabel = new javax.swing.JLabel();
		jLayoutHintLabel = new javax.swing.JLabel();
		jTypeLabel = new javax.swing.JLabel();
		jTypeValueLabel = new javax.swing.JLabel();
		jTypeComboBox = new javax.swing.JComboBox();
		jCitationLabel = new javax.swing.JLabel();
		jCitationValueLabel = new javax.swing.JLabel();
		jCitationSelector = new org.cymetix.manager.util.selector.CitationSelector();
		filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 10), new java.awt.Dimension(0, 10), new java.awt.Dimension(32767, 10));
		jSeparator1 = new javax.swing.JSeparator();
		jAddButton = new javax.swing.JButton();
		jLabel4 = new javax.swing.JLabel();
		jHintLabel = new javax.swing.JLabel();
		jDetailedParametersPanel = new javax.swing.JPanel();
		jLimitRecordsTo200CheckBox = new javax.swing.JCheckBox();
		jSaveButDontAddCheckBox = new javax.swing.JCheckBox();
		jResultsPanel = new javax.swing.JPanel();
		jDataPanel = new javax.swing.JPanel();
		jFactoidScrollPane = new javax.swing.JScrollPane();
		jFactoidTable = new javax.swing.JTable();
		jSelectionPanel = new javax.swing.JPanel();
		jSelectAllButton = new javax.swing.JButton();
		jClearAllButton = new javax.swing.JButton();
		jShowLogButton = new javax.swing.JButton();
		filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		jFactoidCountLabel = new javax.swing.JLabel();
		jStatusPanel = new javax.swing.JPanel();
		jProgressBar = new javax.swing.JProgressBar();
		jStatusLabel = new javax.swing.JLabel();

		setMinimumSize(new java.awt.Dimension(800, 500));
		setPreferredSize(new java.awt.Dimension(900, 550));
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				formMouseEntered(evt);
			}
		});
		setLayout(new java.awt.BorderLayout());

		jControlsPanel.setOpaque(false);
		jControlsPanel.setPreferredSize(new java.awt.Dimension(300, 414));
		jControlsPanel.setLayout(new java.awt.GridBagLayout());

		jTitlebar.setMinimumSize(new java.awt.Dimension(120, 40));
		jTitlebar.setOpaque(false);
		jTitlebar.setPreferredSize(new java.awt.Dimension(120, 50));
		jTitlebar.setLayout(new java.awt.GridBagLayout());

		jTitleLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
		jTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jTitleLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png"))); // NOI18N
		jTitleLabel.setText("Add From Data Source");
		jTitleLabel.setMinimumSize(new java.awt.Dimension(150, 25));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jTitlebar.add(jTitleLabel, gridBagConstraints);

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
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCloseButton1ActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		// Column 20 against the title's column 0 with weightx 1.0 keeps the close button at the
		// right edge of the title bar; GridBagLayout gives the empty columns between them no
		// width.
		gridBagConstraints.gridx = 20;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jTitlebar.add(jCloseButton1, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		jControlsPanel.add(jTitlebar, gridBagConstraints);

		jDataSourceValueLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
		jDataSourceValueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/095.png"))); // NOI18N
		jDataSourceValueLabel.setText("Wikipedia");
		jDataSourceValueLabel.setIconTextGap(8);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
		jControlsPanel.add(jDataSourceValueLabel, gridBagConstraints);

		jMainParametersPanel.setBackground(new java.awt.Color(255, 255, 255));
		jMainParametersPanel.setName("jMainParametersPanel"); // NOI18N
		jMainParametersPanel.setLayout(new java.awt.GridBagLayout());

		jLayoutLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jLayoutLabel.setForeground(new java.awt.Color(102, 102, 102));
		jLayoutLabel.setText("Data Layout:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// Rows in this panel are numbered sparsely (0, 2, 9 to 12, 50 to 52, 99, 100, 150);
		// GridBagLayout only orders rows by number and gives empty rows no height, so the gaps
		// cost no space.
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(20, 10, 10, 10);
		jMainParametersPanel.add(jLayoutLabel, gridBagConstraints);

		jLayoutEditButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/disclosure_open.png"))); // NOI18N
		jLayoutEditButton.setToolTipText("Edit this layout");
		jLayoutEditButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jLayoutEditButton.setMaximumSize(new java.awt.Dimension(32, 28));
		jLayoutEditButton.setMinimumSize(new java.awt.Dimension(32, 28));
		jLayoutEditButton.setPreferredSize(new java.awt.Dimension(32, 28));
		jLayoutEditButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jLayoutEditButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
		jMainParametersPanel.add(jLayoutEditButton, gridBagConstraints);

		jLayoutValueLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
		jLayoutValueLabel.setForeground(new java.awt.Color(0, 0, 0));
		jLayoutValueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/brick.png"))); // NOI18N
		jLayoutValueLabel.setText("No layout selected...");
		jLayoutValueLabel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(javax.swing.UIManager.getDefaults().getColor("Button.borderColor"), 1, true), javax.swing.BorderFactory.createEmptyBorder(0, 8, 0, 0)));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 6;
		gridBagConstraints.ipady = 6;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		// The right inset of -4 makes the bordered layout label extend four pixels under the edit
		// button's column, so the two sit flush.
		gridBagConstraints.insets = new java.awt.Insets(0, 25, 0, -4);
		jMainParametersPanel.add(jLayoutValueLabel, gridBagConstraints);

		jLayoutHintLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
		jLayoutHintLabel.setForeground(new java.awt.Color(102, 102, 102));
		jLayoutHintLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
		jLayoutHintLabel.setText("<html><body>Layouts tell Running Reality how to find data such as names, dates, and locations in the data source.");
		jLayoutHintLabel.setPreferredSize(new java.awt.Dimension(200, 60));
		jLayoutHintLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 24, 5, 5);
		jMainParametersPanel.add(jLayoutHintLabel, gridBagConstraints);

		jTypeLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jTypeLabel.setForeground(new java.awt.Color(102, 102, 102));
		jTypeLabel.setText("Types:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(20, 10, 10, 10);
		jMainParametersPanel.add(jTypeLabel, gridBagConstraints);

		jTypeValueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/demography/Person.png"))); // NOI18N
		jTypeValueLabel.setText("Person");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 25, 0, 20);
		jMainParametersPanel.add(jTypeValueLabel, gridBagConstraints);

		jTypeComboBox.setMaximumRowCount(20);
		// Placeholder model; initTypes replaces it with its own two-entry model and a
		// TypeCellRenderer while the constructor runs.
		jTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Select a type..." }));
		jTypeComboBox.setMinimumSize(new java.awt.Dimension(200, 40));
		jTypeComboBox.setPreferredSize(new java.awt.Dimension(300, 40));
		jTypeComboBox.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jTypeComboBoxItemStateChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 25, 0, 10);
		jMainParametersPanel.add(jTypeComboBox, gridBagConstraints);

		jCitationLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jCitationLabel.setForeground(new java.awt.Color(102, 102, 102));
		jCitationLabel.setText("Citation:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 50;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
		jMainParametersPanel.add(jCitationLabel, gridBagConstraints);

		jCitationValueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
		jCitationValueLabel.setText("Wikipedia");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 51;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 25, 10, 10);
		jMainParametersPanel.add(jCitationValueLabel, gridBagConstraints);

		jCitationSelector.setBorder(null);
		// Any property change fired by the selector, not only a change of citation, reaches
		// jCitationSelectorPropertyChange, which stops the fetch and, for sources that take a user
		// citation, applies the citation and refetches.
		jCitationSelector.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
			@Override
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
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 6);
		jMainParametersPanel.add(jCitationSelector, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 99;
		gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 1.0;
		// filler2 takes all spare height (weighty 1.0) in row 99, so the separator and the Add
		// button in rows 100 and 150 stay at the bottom of the parameters panel.
		jMainParametersPanel.add(filler2, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 100;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jMainParametersPanel.add(jSeparator1, gridBagConstraints);

		jAddButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
		jAddButton.setText("Add selected data");
		jAddButton.setMargin(new java.awt.Insets(10, 16, 10, 16));
		jAddButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jAddButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 150;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(15, 10, 15, 10);
		jMainParametersPanel.add(jAddButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(15, 7, 0, 7);
		jControlsPanel.add(jMainParametersPanel, gridBagConstraints);

		jLabel4.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
		jLabel4.setForeground(new java.awt.Color(102, 102, 102));
		jLabel4.setText("Filters:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(30, 5, 0, 10);
		jControlsPanel.add(jLabel4, gridBagConstraints);

		jHintLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
		jHintLabel.setForeground(new java.awt.Color(102, 102, 102));
		jHintLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
		jHintLabel.setText("<html><body>Narrow the import from this source with <u>optional</u> parameters to focus the import or reduce the processing time.");
		jHintLabel.setPreferredSize(new java.awt.Dimension(200, 60));
		jHintLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 18;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 24, 5, 5);
		jControlsPanel.add(jHintLabel, gridBagConstraints);

		jDetailedParametersPanel.setLayout(new java.awt.GridLayout(8, 1, 10, 10));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 40;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 25, 10, 10);
		jControlsPanel.add(jDetailedParametersPanel, gridBagConstraints);

		jLimitRecordsTo200CheckBox.setText("Limit processing of results (for testing)");
		jLimitRecordsTo200CheckBox.setToolTipText("Limit the processing of imported records to 200 to test the import without fully processing a potentially huge file.");
		// With no gridy set it stays RELATIVE, so GridBagLayout places this checkbox just below
		// the component added before it, the detailed parameters panel at row 40; the save-only
		// checkbox then lands below this one the same way.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
		jControlsPanel.add(jLimitRecordsTo200CheckBox, gridBagConstraints);

		jSaveButDontAddCheckBox.setText("<html><body>Save factoids but don't inject them in the world");
		jSaveButDontAddCheckBox.setToolTipText("Will save factoids to your MyFactoids file (quick) but not inject them into the world (slow) so that you can review the output more carefully.");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
		jControlsPanel.add(jSaveButDontAddCheckBox, gridBagConstraints);

		add(jControlsPanel, java.awt.BorderLayout.WEST);

		jResultsPanel.setBackground(new java.awt.Color(255, 255, 255));
		jResultsPanel.setLayout(new java.awt.BorderLayout());

		jDataPanel.setBackground(new java.awt.Color(255, 255, 255));
		jDataPanel.setOpaque(false);
		jDataPanel.setLayout(new java.awt.BorderLayout());

		jFactoidScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jFactoidScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		jFactoidScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jFactoidScrollPane.setOpaque(false);

		// Placeholder four-by-four model; initFactoidTable installs the three-column model backed
		// by the factoid lists.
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

		jDataPanel.add(jFactoidScrollPane, java.awt.BorderLayout.CENTER);

		jResultsPanel.add(jDataPanel, java.awt.BorderLayout.CENTER);

		jSelectionPanel.setBackground(new java.awt.Color(255, 255, 255));
		jSelectionPanel.setLayout(new java.awt.GridBagLayout());

		jSelectAllButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
		jSelectAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/024.png"))); // NOI18N
		jSelectAllButton.setText("Select all");
		jSelectAllButton.setToolTipText("Select all factoids in the import list below");
		jSelectAllButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jSelectAllButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jSelectAllButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
		jSelectionPanel.add(jSelectAllButton, gridBagConstraints);

		jClearAllButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
		jClearAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/023.png"))); // NOI18N
		jClearAllButton.setText("Select none");
		jClearAllButton.setToolTipText("Clear the selection of all factoids in the import list below");
		jClearAllButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jClearAllButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jClearAllButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		// Without gridx this button and the ones after it use RELATIVE placement, each placed to
		// the right of the component added before it in the selection bar.
		gridBagConstraints.insets = new java.awt.Insets(2, 20, 2, 2);
		jSelectionPanel.add(jClearAllButton, gridBagConstraints);

		jShowLogButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
		jShowLogButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/111.png"))); // NOI18N
		jShowLogButton.setText("View error log...");
		jShowLogButton.setToolTipText("View all the error log entries from creating the factoids so that you can correct or adjust the data layout.");
		jShowLogButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jShowLogButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jShowLogButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(2, 20, 2, 2);
		jSelectionPanel.add(jShowLogButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.weightx = 1.0;
		// Spare width is split by weight, 1.0 for this filler against 0.1 for the count label, so
		// the filler takes about ten elevenths of it and pushes the right-aligned count label to
		// the far end.
		jSelectionPanel.add(filler1, gridBagConstraints);

		jFactoidCountLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
		jFactoidCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jFactoidCountLabel.setText("No factoids");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.1;
		gridBagConstraints.insets = new java.awt.Insets(2, 0, 2, 10);
		jSelectionPanel.add(jFactoidCountLabel, gridBagConstraints);

		jResultsPanel.add(jSelectionPanel, java.awt.BorderLayout.SOUTH);

		jStatusPanel.setBackground(new java.awt.Color(255, 255, 255));
		jStatusPanel.setLayout(new java.awt.GridBagLayout());

		jProgressBar.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jProgressBar.setForeground(new java.awt.Color(102, 102, 102));
		jProgressBar.setValue(1);
		jProgressBar.setAlignmentX(0.0F);
		jProgressBar.setFocusable(false);
		jProgressBar.setMinimumSize(new java.awt.Dimension(100, 24));
		jProgressBar.setPreferredSize(new java.awt.Dimension(199, 24));
		jProgressBar.setRequestFocusEnabled(false);
		// This text stays until a fetch or stopFetchInBackground writes a new string to the bar.
		jProgressBar.setString("No type or source selected yet.");
		jProgressBar.setStringPainted(true);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 0);
		jStatusPanel.add(jProgressBar, gridBagConstraints);

		jStatusLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
		jStatusLabel.setForeground(new java.awt.Color(255, 0, 51));
		jStatusLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jStatusLabel.setText("STATUS");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 10;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 10, 2, 10);
		jStatusPanel.add(jStatusLabel, gridBagConstraints);

		jResultsPanel.add(jStatusPanel, java.awt.BorderLayout.NORTH);

		add(jResultsPanel, java.awt.BorderLayout.CENTER);
	}

	/**
	 * The item listener fires for both the deselect and the select event of one change; each call
	 * cancels the running fetch, and a new fetch starts only when the selected entry is a type
	 * rather than one of the placeholder strings.
	 */
	private void jTypeComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jTypeComboBoxItemStateChanged
		stopFetchInBackground();
		// Only refetch once an actual type has been chosen.
		if (jTypeComboBox.getSelectedItem() instanceof RRObjectType)
			fetchFactoidsInBackground();
	}//GEN-LAST:event_jTypeComboBoxItemStateChanged

	private void formMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseEntered
	}//GEN-LAST:event_formMouseEntered

	private void jAddButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddButtonActionPerformed
		// The count is of every fetched factoid, ticked or not. For example, 12,000 factoids with
		// save-only unticked bring up the dialog; Yes ticks the checkbox so injectFactoids picks
		// ImportSaveOnlyAgent, while No keeps the current world's agent.
		if (factoids.size() > 10000 && !jSaveButDontAddCheckBox.isSelected()) {
			int result = javax.swing.JOptionPane.showConfirmDialog(this,
					"There are " + factoids.size() + " factoids to import.\nWould you wish to save them but not inject them?", "Heavy Worldload Check",
					javax.swing.JOptionPane.YES_NO_OPTION);
			if (result == javax.swing.JOptionPane.YES_OPTION) {
				jSaveButDontAddCheckBox.setSelected(true);
			}
		}
		// Runs whatever the dialog answer, so declining only keeps the injection mode as it was.
		injectFactoids();
	}//GEN-LAST:event_jAddButtonActionPerformed

	private void jSelectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSelectAllButtonActionPerformed
		// Only existing flags are set; rows beyond the end of factoidsSelected, which exist while
		// a fetch is still running, already read as selected in the table.
		for (int i = 0; i < factoidsSelected.size(); i++) {
			factoidsSelected.set(i, true);
		}
		// A TableModelEvent built from just the model marks every row as changed, so the whole
		// table is repainted with the new checkbox states.
		jFactoidTable.tableChanged(new javax.swing.event.TableModelEvent(jFactoidTable.getModel()));
	}//GEN-LAST:event_jSelectAllButtonActionPerformed

	private void jClearAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jClearAllButtonActionPerformed
		// Rows past the end of factoidsSelected have no flag to clear and keep showing as
		// selected.
		for (int i = 0; i < factoidsSelected.size(); i++) {
			factoidsSelected.set(i, false);
		}
		jFactoidTable.tableChanged(new javax.swing.event.TableModelEvent(jFactoidTable.getModel()));
	}//GEN-LAST:event_jClearAllButtonActionPerformed

	private void jCloseButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButton1ActionPerformed
		// Cancels background jobs before announcing the close, so no parse keeps adding factoids
		// after listeners have removed the panel.
		stopFetchInBackground();
		// Old and new values differ, so the event is delivered to every listener registered
		// through addCloseListener.
		firePropertyChange("CLOSE_EVENT", false, true);
	}//GEN-LAST:event_jCloseButton1ActionPerformed

	private void jCitationSelectorPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_jCitationSelectorPropertyChange
		// Pass the chosen citation to the source, persist it and refetch.
		stopFetchInBackground();
		// For other sources the change is ignored and, as the fetch was stopped above, nothing
		// refetches.
		if (source instanceof DataSource.ThatRequiresUserCitation thatRequiresUserCitation) {
			// Hands the selector's citation to the source; fetchFactoidsInBackground checks
			// source.cite() and waits while it is null.
			thatRequiresUserCitation.cite(jCitationSelector.getCitation());
			try
			{
				((DataSource.ThatCanBeEdited) source).write();
			}
			catch (IOException ex)
			{
				// A failed write is only reported; the metadata is still saved and the fetch
				// restarted below.
				Exceptions.printStackTrace(ex);
			}
			// Stores the source's metadata separately from the write() above, after the new
			// citation has been set on the source.
			DataSourceMetaDataPersistence.saveMetaData(source);
			// Restarts the import so the fetched factoids carry the new citation.
			fetchFactoidsInBackground();
		}
	}//GEN-LAST:event_jCitationSelectorPropertyChange

	private void jLayoutEditButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jLayoutEditButtonActionPerformed
		// Cancels the current fetch before the editor opens, since its results would be built from
		// the layout about to change.
		stopFetchInBackground();
		// The callback runs once the editor reports its change; it reuses the same source object,
		// whose layout the editor has edited.
		DataLayoutEditor.show(source,e->
		{
			// Rerunning setSource refreshes the layout field count and the type label, which
			// determineType may read from a type field in the edited layout.
			setSource(source);
			// Persist the edited layout and refetch the data with it.
			try
			{
				((DataSource.ThatCanBeEdited) source).write();
			}
			catch (IOException ex)
			{
				Exceptions.printStackTrace(ex);
			}
			// Saves the metadata even when write() failed above, then refetches with the edited
			// layout.
			DataSourceMetaDataPersistence.saveMetaData(source);
			fetchFactoidsInBackground();
		});
	}//GEN-LAST:event_jLayoutEditButtonActionPerformed

	private void jShowLogButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jShowLogButtonActionPerformed
	}//GEN-LAST:event_jShowLogButtonActionPerformed

	/**
	 * Null until setSource runs; most methods below dereference it, so setSource must come before
	 * any fetch or injection.
	 */
	private DataSource.ThatCanCreateFactoids source = null;
	/**
	 * Per-class preference node; the constructor reads the "LimitRecords" key from it.
	 */
	private final Preferences prefs=IOUtilities.getPreferences(ObjectImporter.class);

	public void setSource(DataSource.ThatCanCreateFactoids source)
	{
		this.source = source;
		// Source name and icon first; the icon comes from the @Icon annotation on the source's
		// class.
		jDataSourceValueLabel.setText(source.name());
		jDataSourceValueLabel.setIcon(determineSourceIcon());
		// Falls back to "Indeterminate" and no icon when determineType finds neither a @Result
		// annotation nor a type field in the layout.
		jTypeValueLabel.setText(determineType()
				.map(type -> type.shortName())
				.orElse("Indeterminate"));
		jTypeValueLabel.setIcon(determineTypeIcon());
		// The citation selector is only shown if the user has to choose a citation;
		// otherwise a label shows the citation name.
		jCitationSelector.setVisible(source instanceof DataSource.ThatRequiresUserCitation);
		jCitationValueLabel.setVisible(!(source instanceof DataSource.ThatRequiresUserCitation));
		// Citation branches, in order: a source that must be cited by the user and can also derive
		// its own citation tries that first in the background; one that must be cited but cannot
		// derive gets the selector; any other source gets a label only.
		if (source.cite() == null)
		{
			if (source instanceof DataSource.ThatRequiresUserCitation citeuser)
			{
				if (source instanceof DataSource.ThatCanCreateACitation citesource)
				{
					// source.cite() is null on this branch, so the label shows the "Attempting to
					// determine citation" text while the lookup runs.
					jCitationValueLabel.setText(source.cite() == null
							? "<html><body>Attempting to determine citation\nfrom data source itself..."
							: source.cite().name);
					jCitationValueLabel.setVisible(true);
					jCitationSelector.setVisible(false);
					// The lookup runs on a new single-thread executor so reading the resource does
					// not block the event thread; toCitationSource and toCitation each return an
					// Optional, and either being empty leads to the user-selection branch.
					Executors.newSingleThreadExecutor().execute(() -> citesource.toCitationSource()
							.flatMap(cs -> cs.toCitation())
							.ifPresentOrElse(	cite ->
							{
								// Stores the derived citation on the source before the UI update
								// is queued, so the queued code reads it back through
								// source.cite().
								citeuser.cite(cite);
								// Swing components are updated on the event thread; the selector
								// is shown preset with the derived citation, where the user can
								// still change it.
								javax.swing.SwingUtilities.invokeLater(() ->
								{
									jCitationValueLabel.setText(source.cite().name);
									jCitationSelector.setCitation(source.cite());
									jCitationValueLabel.setVisible(false);
									jCitationSelector.setVisible(true);
								});
								
							},	() ->
							{
								// The source can be cited but the citation can't be retrieved from the resource.
								// Ask the user to provide a citation.
								jCitationValueLabel.setVisible(false);
								// When no citation can be derived, the user picks one in the
								// selector; until then fetchFactoidsInBackground waits with
								// "Awaiting citation selection...".
								jCitationSelector.setVisible(true);
							}));
				}
				else
				{
					// The source needs a user citation and cannot derive one, so only the selector
					// is offered.
					jCitationValueLabel.setVisible(false);
					jCitationSelector.setVisible(true);
				}
			}
			else
			{
				// Neither derivable nor user-selectable, and cite() is null here, so the label
				// shows the "Unable to determine citation" text and no fetch will pass the
				// citation check.
				jCitationValueLabel.setText(source.cite() == null
						? "<html><body>Unable to determine citation\nnor select one."
						: source.cite().name);
				jCitationValueLabel.setVisible(true);
				jCitationSelector.setVisible(false);
			}
		}
		else
		{
			// The citation is already known: the label shows its name and the selector is preset
			// with it, while visibility stays as set by the two lines above.
			jCitationValueLabel.setText(source.cite().name);
			jCitationSelector.setCitation(source.cite());
		}
		// The layout controls are only shown for sources that use a data layout.
		jLayoutLabel.setVisible(source instanceof DataSource.ThatCanCreateFactoidsUsingALayout);
		jLayoutValueLabel.setVisible(source instanceof DataSource.ThatCanCreateFactoidsUsingALayout);
		jLayoutHintLabel.setVisible(source instanceof DataSource.ThatCanCreateFactoidsUsingALayout);
		jLayoutEditButton.setVisible(source instanceof DataSource.ThatCanCreateFactoidsUsingALayout);
		if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout thatCanCreateFactoidsUsingALayout)
		{
			// A missing layout asks the user to create one; otherwise the field count is shown,
			// e.g. a layout with 5 fields reads "Layout with 5 data fields".
			DataLayout layout = thatCanCreateFactoidsUsingALayout.layout();
			if (layout == null)
				jLayoutValueLabel.setText("Create a data layout");
			else
				jLayoutValueLabel.setText("Layout with %d data fields".formatted(layout.datalayout.size()));
		}
	}

	private ImageIcon determineSourceIcon()
	{
		//Is there an @Icon property that is set?
		if (source.getClass().getAnnotation(DataSource.Icon.class) != null)
			return source.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg")
					? new FlatSVGIcon(source.getClass().getAnnotation(DataSource.Icon.class).value())
					: new ImageIcon(Source.getIcon(source.getClass().getAnnotation(DataSource.Icon.class).value()));
		return null;
	}

	private ImageIcon determineTypeIcon()
	{
		// Scales the type's icon to 16 pixels high; the width of -1 makes getScaledInstance keep
		// the aspect ratio. Null when the type is indeterminate.
		return determineType()
				.map(type -> new ImageIcon(type.icon().getScaledInstance(-1, 16, java.awt.Image.SCALE_DEFAULT)))
				.orElse(null);
	}

	private Optional<RRObjectType> determineType()
	{
		// If @Result= is set then the type can be determined based on that annotation value.
		if (source.getClass().getAnnotation(DataSource.Result.class) != null)
		{
			try
			{
				Class<RRObjectType> c = (Class<RRObjectType>)source.getClass()
						.getAnnotation(DataSource.Result.class)
						.value();
				// Field.get(null) reads a static field; an instance field here would throw and be
				// swallowed by the catch below.
				RRObjectType type = (RRObjectType)c.getField("TYPE").get(null);// <- static var to return the type without an instance!
				return Optional.ofNullable(type);
			}
			catch (Exception e) {}
		}
		// If not and there is a layout, then we can determine the type from there if a 'type' field is used to define it somewhere.
		if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout)
		{
			try
			{
				// A null layout makes the loop below throw, which the catch turns into an
				// indeterminate type.
				DataLayout layout = ((DataSource.ThatCanCreateFactoidsUsingALayout)source).layout();
				for (DataLayout.Field field : layout.datalayout)
				{
					if (field instanceof DataLayout.TypeGlobalField)
					{
						// The field's transform is called with an empty string and yields an
						// Optional whose value is used as the type's class; an empty Optional
						// throws on get() and is caught below.
						Class<RRObjectType> c = (Class)((DataLayout.TypeGlobalField)field).transform("", null).get();
						RRObjectType type = (RRObjectType)c.getField("TYPE").get(null);// <- static var to return the type without an instance!
						return Optional.ofNullable(type);
					}
				}
			}
			catch (Exception e) {}
		}
		//default to indeterminate
		return Optional.empty();
	}

	/*
	 * 
	 * CloseableControl
	 * 
	 */

	@Override
	public synchronized void addCloseListener(PropertyChangeListener listener)	{ addPropertyChangeListener("CLOSE_EVENT",listener); }

	/**
	 * Close listeners are ordinary property listeners on "CLOSE_EVENT"; the close button and the
	 * end of injection fire that property.
	 */
	@Override
	public synchronized void removeCloseListener(PropertyChangeListener listener) { removePropertyChangeListener("CLOSE_EVENT",listener); }

	/**
	 * Selects the path in fetchUsingTwoStages: null fetches all names from the source, a set
	 * object fetches only the factoids for its name.
	 */
	private RRObject filterobject = null;

	private synchronized void initTypes()
	{
		// Both entries are plain strings, so jTypeComboBoxItemStateChanged, which refetches only
		// for RRObjectType entries, does not refetch for them.
		DefaultComboBoxModel boxmodel = new DefaultComboBoxModel();
		boxmodel.addElement("Select a type...");
		boxmodel.addElement("--------------------");
		jTypeComboBox.setModel(boxmodel);
		jTypeComboBox.setRenderer(new TypeCellRenderer());
	}

	/**
	 * Written by parser callback threads and read by the table model and the injector; adds,
	 * clears and the table's reads lock on the list itself.
	 */
	private final ArrayList<Factoid> factoids = new ArrayList(100);
	/**
	 * One flag per factoid, matched by index. It is refilled only when a fetch completes, from
	 * findDuplicates, so during a fetch it can be shorter than factoids or left from the previous
	 * fetch; the table and the injector treat any index past its end as selected.
	 */
	private final ArrayList<Boolean> factoidsSelected = new ArrayList(100);
	private final ArrayList<Boolean> factoidsDuplicated = new ArrayList(100);

	private synchronized void fetchFactoidsInBackground()
	{
		// Claims a new epoch and empties the list before anything else, so callbacks of the
		// previous job stop adding and its completion is ignored.
		stopFetchInBackground();
		// Wait until the user has resolved the preparatory requirements
		// (selecting a citation or a layout).
		if (source.cite() == null)
		{
			// Returns without starting a job; a later citation choice or layout edit calls this
			// method again.
			jProgressBar.setString("Awaiting citation selection...");
			return;
		}
		// Only layout-driven sources need a layout; other sources skip this wait.
		if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl &&
			dsl.layout() == null)
		{
			jProgressBar.setString("Awaiting data layout...");
			return;
		}

		log.info(() -> "Starting import from data source "+ source.name());
		// The small nonzero value shows that work has started before the first factoid arrives.
		jProgressBar.setValue(2);
		jProgressBar.setString("Started...");
		jStatusLabel.setText("");
		// Refreshes the table so it shows the now empty list straight away.
		jFactoidTable.tableChanged(new javax.swing.event.TableModelEvent(jFactoidTable.getModel()));
		// The onUpdate and onComplete functions will update the UI with new factoids fetched
		// from the background thread. The UI updates will happen in the Swing thread.
		final Runnable onUpdate =	() ->
		{
			// Reduce number of UI updates for massive volumes of data.
			if (factoids.size() > 20 && factoids.size() % 5 > 0)
				return;
			// Update the UI elements
			SwingUtilities.invokeLater(() ->
			{
				// Reached for counts 1 to 20 and, above 20, only for multiples of 5 such as 25 or
				// 30. The count is read in peek, before the factoid is added, and the table
				// refresh is queued on the event thread.
				log.fine("Updating UI");
				log.info(() -> "Fetched data for " + factoids.size() + " factoids...");
				// Progress assumes about 1000 factoids: 250 factoids give 100 × 0.25 = 25, and
				// 1000 or more give a value the bar holds at its default maximum of 100.
				jProgressBar.setValue((int) (100f * (factoids.size() / 1000f)));
				jProgressBar.setString("Fetched data for " + factoids.size() + " factoids...");
				jFactoidCountLabel.setText(factoids.size() + " factoids");
				jFactoidTable.tableChanged(new javax.swing.event.TableModelEvent(jFactoidTable.getModel()));
			});
		};
		final Runnable onComplete = () ->
		{
			SwingUtilities.invokeLater(() ->
			{
				log.fine("Updating UI");
				log.info(() -> "Completed import. Fetched "+ factoids.size() + " factoids.");
				jProgressBar.setValue(100);
				// Disabling the bar marks the fetch as finished; the next fetch sets its value and
				// string again.
				jProgressBar.setEnabled(false);
				jProgressBar.setString("Done.");
				jFactoidCountLabel.setText(factoids.size() + " factoids");
				jFactoidTable.tableChanged(new javax.swing.event.TableModelEvent(jFactoidTable.getModel()));
				// Add is enabled only when this fetch produced at least one factoid; an empty
				// result leaves it disabled.
				jAddButton.setEnabled(!factoids.isEmpty());
				// Clears the flag that was raised just before the job started.
				ObjectImporterRegistry.isAnyWorldImporting(false);
			});
		};
		// Raised before the job starts; the completion callback, queued on the event thread,
		// lowers it.
		ObjectImporterRegistry.isAnyWorldImporting(true);
		// The list is cleared again here, under its own lock, just before the new job begins
		// adding to it.
		synchronized(factoids) { factoids.clear(); }
		try
		{
			// The static lock makes reading the clock, comparing and storing the epoch one step
			// across all importer instances, so two jobs cannot both claim the newest epoch.
			synchronized(interlock)
			{
				long currentEpoch = System.nanoTime();
				// True only when another job stored a later time after this thread read the clock;
				// that newer job wins and this one never starts.
				if (currentEpoch < importThreadEpoch)
				{
					jProgressBar.setString("Canceled.");
					log.info(() -> "Cancelled import.");
					return;
				}
				// Every job started earlier now sees its epoch as older and stops at its next
				// check.
				importThreadEpoch = currentEpoch; // Use system nanos as an epoch to cancel the jobs
				jProgressBar.setString("Fetching data...");
				log.info(() -> "Starting background threads for import from data source "+ source.name());
				// The two-stage case is tested first, so a source that offers both ways is fetched
				// in two stages; any other source starts nothing.
				switch(source)
				{
					case DataSource.ThatCanCreateFactoidsInTwoStages thatCanCreateFactoidsInTwoStages ->
							fetchUsingTwoStages(thatCanCreateFactoidsInTwoStages,onUpdate,onComplete,currentEpoch);
					case DataSource.ThatCanCreateFactoidsInOneStage thatCanCreateFactoidsInOneStage ->
							fetchUsingOneStage(thatCanCreateFactoidsInOneStage,onUpdate,onComplete,currentEpoch);
					default -> {}
				}
			}
		}
		catch(IOException e)
		{
			// Reached when a fetch method throws, including the IOException fetchUsingTwoStages
			// raises after more than 300 network errors. The dialog has no parent component.
			log.severe(() -> "Excessive network failures. Can not continue.");
			jProgressBar.setString("Excessive network failures. Can not continue.");
			JOptionPane.showMessageDialog(null, "Network error " + e, "File Error", JOptionPane.ERROR_MESSAGE);
		}
		catch(DataSource.MissingDataException ex)
		{
			// The exception's own message is both logged and shown, with " Can not continue."
			// added for the log and the progress bar.
			log.severe(() -> ex.getMessage() + " Can not continue.");
			jProgressBar.setString(ex.getMessage() + " Can not continue.");
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Missing Data Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Cancels without joining: storing the current time makes every running fetch or injection
	 * whose epoch is older fail its next epoch check, and each then stops on its own.
	 * factoidsSelected is left as it is.
	 */
	private synchronized void stopFetchInBackground()
	{
		importThreadEpoch = System.nanoTime(); // Any job started with an older epoch stops
		// Empties the list under its lock so the table shows no rows until the next job adds some.
		synchronized(factoids) { factoids.clear(); }
		jProgressBar.setValue(0);
		jProgressBar.setString("");
	}

	/**
	 * Static and volatile: shared by every importer instance, and background threads see a newly
	 * stored value at their next check.
	 */
	private static volatile long importThreadEpoch = 0;// epoch of the latest job; older jobs cancel themselves
	/**
	 * Static lock guarding the read-compare-store of importThreadEpoch when a job is started.
	 */
	private static final Object interlock = new Object();

	private void fetchUsingOneStage(DataSource.ThatCanCreateFactoidsInOneStage source,Runnable onUpdate,Runnable onComplete,long currentEpoch)
	throws IOException,DataSource.MissingDataException
	{
		// The parse is tagged with this job's epoch and given an initial delay of 2000; its
		// canceller reports true, stopping parsing, as soon as the parse's epoch is older than the
		// latest one.
		source.toFactoids()
				.initialDelay(2000)
				.epoch(currentEpoch)
				.addParsingCanceller(pp -> pp.epoch() < importThreadEpoch)
				.start()
				.subscribe(new ParsePublisher.FactoidParseSubscriber()
		{
			@Override
			public void onNext(Stream<Factoid> stream)
			{
				// In a sequential stream each factoid passes both checks, runs onUpdate and is
				// added before the next one is tested. With the limit ticked, a factoid is taken
				// while the list holds 200 or fewer, so taking stops once the list reaches 201.
				stream.takeWhile(f -> !jLimitRecordsTo200CheckBox.isSelected() || factoids.size() <= 200)
						.takeWhile(f -> currentEpoch >= importThreadEpoch) // Additional test to allow faster cancel
						.peek(f -> onUpdate.run())
						.forEach(f -> { synchronized(factoids) { factoids.add(f); } });
			}
			@Override
			public void onComplete()
			{
				// A job that was cancelled or replaced skips duplicate marking and the completion
				// UI, so it cannot overwrite the state of the newer job.
				if (epoch() < importThreadEpoch)
					return;
				try
				{
					// True marks a factoid not yet in the world, so those start ticked and matches
					// start unticked.
					List<Boolean> f_dups = findDuplicates(factoids);
					factoidsSelected.clear();
					factoidsSelected.addAll(f_dups);
				}
				catch (FactoidDatabase.FactoidDatabaseException e)
				{
					// On a database error the flags are left as they were and the completion UI
					// still runs.
					System.out.println("Unable to mark duplicates due to a factoid database issue: " + e);
					e.printStackTrace();
				}
				onComplete.run();
			}
			@Override
			public void onStatusChange(String status)
			{
				// Status text from the parser thread is passed to the event thread before it
				// reaches the label.
				SwingUtilities.invokeLater(() -> jStatusLabel.setText(status));
			}
		}.epoch(currentEpoch));
	}

	/**
	 * Fetches the object names first and then the factoids for each name,
	 * or only the factoids for the filter object if one is set.
	 */
	private void fetchUsingTwoStages(DataSource.ThatCanCreateFactoidsInTwoStages source,Runnable onUpdate,Runnable onComplete,long currentEpoch)
	throws IOException,DataSource.MissingDataException
	{
		// With no filter object, names are fetched first and then factoids per name, each name as
		// its own subscription.
		if (filterobject == null)
		{
			jProgressBar.setString("Fetching object names...");
			jProgressBar.setValue(0);
			// Fetching the name list blocks the calling thread; a fetch started from
			// fetchFactoidsInBackground runs it on the thread that called that method.
			List<Name> names = source.toNames();
			// An interrupt during name fetching stops here before any per-name parse starts.
			if (Thread.currentThread().isInterrupted())
			{
				jProgressBar.setString("Canceled.");
				return;
			}
			jProgressBar.setValue(10);
			jProgressBar.setString("Fetching data for " + names.size() + " objects...");
			// Counters live in a small mutable object because the anonymous subscriber classes can
			// only capture effectively final locals.
			class ErrorCounts
			{
				int ioErrors=0;
				int missingDataErrors=0;
			}
			final ErrorCounts errors = new ErrorCounts();
			// The fetches run in the background; whichever of them, or the loop, ends last runs
			// onComplete.
			final AtomicInteger running = new AtomicInteger(1);
			// The counter starts at 1 for the loop itself and each name adds 1, so onComplete runs
			// once, when the last of the loop and all callbacks has finished. For 3 names: it
			// climbs 1 to 4; three onError or onComplete calls and the loop's own finish bring it
			// to 0 in any order, and the caller reaching 0 runs onComplete if the job's epoch is
			// still current.
			final Runnable finish = () -> { if (running.decrementAndGet() == 0 && currentEpoch >= importThreadEpoch) onComplete.run(); };
			for(int i = 0 ;i < names.size();i++)
			{
				// Incremented before the parse starts, so a parse that finishes at once cannot
				// drive the count to 0 while names remain.
				running.incrementAndGet();
				// Same epoch tagging and canceller as in fetchUsingOneStage, but with no initial
				// delay passed for per-name parses.
				source.toFactoids(names.get(i))
						.epoch(currentEpoch)
						.addParsingCanceller(pp -> pp.epoch() < importThreadEpoch)
						.start()
						.subscribe(new ParsePublisher.FactoidParseSubscriber()
				{
					@Override
					public void onNext(Stream<Factoid> stream)
					{
						stream.takeWhile(f -> !jLimitRecordsTo200CheckBox.isSelected() || factoids.size() <= 200)
								.takeWhile(f -> currentEpoch >= importThreadEpoch) // Additional test to allow faster cancel
								.peek(f -> onUpdate.run())
								.forEach(f -> { synchronized(factoids) { factoids.add(f); } });
					}
					@Override
					public void onError(Throwable ex)
					{
						if (ex instanceof IOException)
						{
							errors.ioErrors++;
							System.out.println(ex.getMessage());
						}
						else if (ex instanceof DataSource.MissingDataException)
						{
							errors.missingDataErrors++;
							System.out.println(ex.getMessage());
						}
						else
							ex.printStackTrace();
						// A failed name still counts as finished, so one error does not keep
						// onComplete from running.
						finish.run();
					}
					@Override
					public void onComplete()
					{
						// A stale subscription returns without calling finish, so its share of the
						// counter is never released and the old job's onComplete does not run.
						if (epoch() < importThreadEpoch)
							return;
						try
						{
							// Each name's completion recomputes the flags over the whole list
							// gathered so far, so the last one to finish leaves the most complete
							// set.
							List<Boolean> f_dups = findDuplicates(factoids);
							factoidsSelected.clear();
							factoidsSelected.addAll(f_dups);
						}
						catch (FactoidDatabase.FactoidDatabaseException e)
						{
							System.out.println("Unable to mark duplicates due to a factoid database issue: " + e);
							e.printStackTrace();
						}
						finish.run();
					}
					@Override
					public void onStatusChange(String status)
					{
						SwingUtilities.invokeLater(() -> jStatusLabel.setText(status));
					}
				}.epoch(currentEpoch));
				// Potential fatal situation if there are too many network errors.
				// We don't want to keep hammering the server to make this worse.
				if (errors.ioErrors > 300)
				{
					throw new IOException("Excessive network failures trying to access web pages.");
				}
				// Only update the progress every 10th record.
				if (i % 10 == 0)
				{
					// Runs for i = 0, 10, 20 and so on; the message is built here, on the fetching
					// thread, and only its display is passed to the event thread.
					final String message = "Fetched " + factoids.size() + " factoids for " + i +" out of " + names.size()+ " source records...";
					SwingUtilities.invokeLater(() ->
					{
						jProgressBar.setString(message);
						jFactoidCountLabel.setText(factoids.size()+ " factoids");
					});
				}
				// Stop once the record limit is reached or the fetch was canceled.
				if ((jLimitRecordsTo200CheckBox.isSelected() && factoids.size() >= 200) ||
						currentEpoch < importThreadEpoch) // Additional test to allow faster cancel
					break;
			}
			// Releases the loop's own share of the counter, also after a break, so onComplete can
			// run once the parses already started have finished.
			finish.run();
		}
		else
		{
			// The filter object path fetches only that object's factoids, with the same initial
			// delay of 2000 as the one-stage path, and calls onComplete directly since there is a
			// single parse.
			source.toFactoids(filterobject.name())
					.epoch(currentEpoch)
					.initialDelay(2000)
					.addParsingCanceller(pp -> pp.epoch() < importThreadEpoch)
					.start()
					.subscribe(new ParsePublisher.FactoidParseSubscriber()
			{
				@Override
				public void onNext(Stream<Factoid> stream)
				{
					stream.takeWhile(f -> !jLimitRecordsTo200CheckBox.isSelected() || factoids.size() <= 200)
							.takeWhile(f -> currentEpoch >= importThreadEpoch) // Additional test to allow faster cancel
							.peek(f -> onUpdate.run())
							.forEach(f -> { synchronized(factoids) { factoids.add(f); } });
				}
				@Override
				public void onComplete()
				{
					if (epoch() < importThreadEpoch)
						return;
					try
					{
						List<Boolean> f_dups = findDuplicates(factoids);
						factoidsSelected.clear();
						factoidsSelected.addAll(f_dups);
					}
					catch (FactoidDatabase.FactoidDatabaseException e)
					{
						System.out.println("Unable to mark duplicates due to a factoid database issue: " + e);
						e.printStackTrace();
					}
					onComplete.run();
				}
				@Override
				public void onStatusChange(String status)	{	jStatusLabel.setText(status); }
			}.epoch(currentEpoch));
		}
	}

	/**
	 * Upload objects and factoids to database.
	 */
	private void injectFactoids()
	{
		// Disabled at once so a second click cannot start a second injection; it is not re-enabled
		// here.
		jAddButton.setEnabled(false);
		jProgressBar.setValue(0);
		jProgressBar.setString("Injecting factoids...");
		log.info("Injecting factoids...");
		// Save-only mode uses an ImportSaveOnlyAgent; otherwise factoids go to the current agent.
		// Both are chosen on the event thread when Add is clicked.
		Agent agent = jSaveButDontAddCheckBox.isSelected() ? new ImportSaveOnlyAgent() : Directory.getCurrentAgent();
		// The world is captured at click time, so the thread writes citations into this world.
		World world = Directory.getCurrentWorld();

		//use an Agent to inject each factoid into the database... if we can't write it (DataException), we simply bypass it......
		Thread task = new Thread()
		{
			@Override
			public void run()
			{
				// Claims a new epoch as fetches do, under the same lock; this cancels any fetch
				// still running, and a later stopFetchInBackground, such as from the close button,
				// stops this loop.
				long currentEpoch = System.nanoTime();
				synchronized(interlock)
				{
					// Only true if another job claimed a later epoch between this thread reading
					// the clock and taking the lock.
					if (currentEpoch < importThreadEpoch)
					{
						jProgressBar.setString("Canceled.");
						log.info(() -> "Cancelled import.");
						return;
					}
					importThreadEpoch = currentEpoch; // Use system nanos as an epoch to cancel the jobs
				}
				ObjectImporterRegistry.isAnyWorldImporting(true);

				//================================================================================//
				//=============================== IMPORT CITATIONS ===============================//
				//================================================================================//

				javax.swing.SwingUtilities.invokeLater(() -> jProgressBar.setString("Synchronizing citations...."));
				//first, synchronize the source's citation if there is one...
				if (source.cite() != null)
				{
					// Citations are keyed by their cite field; the source's citation is added to
					// the database and written to the persistence file only when the world lacks
					// one under that key.
					if (world.citationDatabase().get(source.cite().cite) == null)
					{
						try
						{
							// A ProposalException or IOException from either step is printed and
							// injection carries on with the factoids.
							world.citationDatabase().add(source.cite());
							world.persistence().myFactoidsXMLFile().writeCitation(source.cite());
						}
						catch (ProposalException | IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}
				//Now synchronize the citations within any subordinate datasource folders, if the source pointed to a folder.
				if (source instanceof BasicFolderSource s_bfs)
				{
					try
					{
						// Each child source of a folder that can produce a citation is asked for
						// it; empty Optionals drop out of the stream through stream(), and
						// citations already in the world are skipped.
						s_bfs.toDataSources()
								.stream()
								.filter(ds -> ds != null)
								.filter(ds -> ds instanceof DataSource.ThatCanCreateACitation)
								.map(ds -> (DataSource.ThatCanCreateACitation)ds)
								.flatMap(ds -> ds.toCitationSource().stream())
								.flatMap(cs -> cs.toCitation().stream())
								.filter(cite -> world.citationDatabase().get(cite.cite) == null)
								.forEach(cite ->
								{
									// A failure for one citation is printed and the remaining
									// citations are still processed; the outer catch covers
									// failures in listing the folder's sources.
									try
									{
										world.citationDatabase().add(cite);
										world.persistence().myFactoidsXMLFile().writeCitation(cite);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
								});
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				//===============================================================================//
				//=============================== IMPORT FACTOIDS ===============================//
				//===============================================================================//

				javax.swing.SwingUtilities.invokeLater(() -> jProgressBar.setString("Synchronizing citations complete."));
				// The loop rereads factoids.size() on each pass.
				for (int i = 0;i < factoids.size();i++)
				{
					// Checked before each factoid, so a cancel stops injection between two
					// factoids; factoids already proposed stay proposed.
					if (currentEpoch < importThreadEpoch || Thread.currentThread().isInterrupted())
					{
						javax.swing.SwingUtilities.invokeLater(() -> jProgressBar.setString("Canceled."));
						log.info("Cancelled.");
						return;
					}
					// Index i also selects the flag in factoidsSelected, so both lists must keep
					// the same order.
					Factoid f = factoids.get(i);
					// The selection flags are read by the same index as the factoids. A factoid
					// without a flag yet counts as selected, as the table shows it.
					if (i >= factoidsSelected.size() || factoidsSelected.get(i))
					{
						try
						{
							// An object not yet in the world is created with the factoid's name;
							// its type comes from the factoid only when the content starts with
							// "type = ", otherwise the agent gets a null type.
							RRObject o = RRObject.all(f.object);
							if (o==null)
							{
								Name nameToInject = f.object;
								RRObjectType typeToInject = null;
								// If there's a type factoid, use it to determine the type of the new object.
								if (f.content.startsWith("type = "))
									typeToInject = RRObjectType.lookupFromFactoidList(Arrays.asList(f));
								// After create, the object is looked up again so the proposal
								// below goes to the object the agent created.
								agent.create(nameToInject,typeToInject);
								o = RRObject.all(f.object);
							}
							// Exceptions from any step for this factoid end its handling; the loop
							// then goes on to the next one.
							agent.propose(o,f);
						}
						catch(ProposalException | DataException e)
						{
							// Factoids the agent rejects are skipped.
						}
						catch (Exception ex)
						{
							// Other exceptions are printed but also do not stop the loop.
							ex.printStackTrace();
						}
					}
					if (i % 10 == 0)
					{
						// i is not effectively final, so a copy is passed to the queued update.
						final int i_final=i;
						javax.swing.SwingUtilities.invokeLater(() ->
						{
							// Progress is i × (size / 1000), e.g. 500 factoids at i = 100 give 100
							// × 0.5 = 50; values above the bar's maximum of 100 are held at 100.
							jProgressBar.setValue((int) (i_final * (factoids.size() / 1000f)));
							jProgressBar.setString("Injected "+ i_final + " factoids out of " + factoids.size() + "...");
						});
					}
				}

				// Three separate updates are queued; the event thread runs them in the order they
				// were queued.
				javax.swing.SwingUtilities.invokeLater(() -> jProgressBar.setValue(100));
				javax.swing.SwingUtilities.invokeLater(() -> jProgressBar.setEnabled(false));
				javax.swing.SwingUtilities.invokeLater(() -> jProgressBar.setString("Done."));
				log.info("Injection complete.");
				// Show the 'done' for an extra 2 seconds
				try
				{
					// Sleeps this injector thread, not the event thread, so the UI stays
					// responsive while "Done." is shown.
					Thread.currentThread().sleep(2000);
				}
				catch (InterruptedException ex)
				{
					Exceptions.printStackTrace(ex);
				}
				// Lowered before the close event so listeners reacting to the close see no import
				// in progress.
				ObjectImporterRegistry.isAnyWorldImporting(false);
				// Fired on the event thread so listeners that remove the panel do so from Swing's
				// thread.
				javax.swing.SwingUtilities.invokeLater(() -> firePropertyChange("CLOSE_EVENT",false,true));
			}
		};
		// Named so the injector thread can be told apart in thread dumps and logs.
		task.setName("Object Importer - Factoid Injector");
		task.start();
	}

	private synchronized void initFactoidTable()
	{
		// Three columns read from the shared lists: a Boolean column that JTable renders and edits
		// as a checkbox, the object's reference spelling, and the factoid drawn by
		// FactoidCellRenderer.
		jFactoidTable.setModel(new AbstractTableModel()
		{
			@Override
			public int getRowCount()
			{
				// The row count comes straight from the live list under its lock, so rows appear
				// as the parse adds factoids and vanish when a stop clears the list.
				synchronized(factoids) { return factoids.size(); }
			}
			@Override
			public int getColumnCount()
			{
				// Fixed at three columns, matching the widths and renderer set up below.
				return 3;
			}
			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				// Column classes choose JTable's default renderers: Boolean for the checkbox,
				// String for the name; column 2 uses the renderer set below.
				if (columnIndex == 0)
					return Boolean.class;
				if (columnIndex == 1)
					return String.class;
				return Factoid.class;
			}
			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				// Flags are read outside the factoids lock; a null flag counts as selected just
				// like a missing one.
				if (columnIndex == 0)
				{
					// Rows without a selection flag yet are shown as selected.
					if (factoidsSelected.size() > rowIndex && factoidsSelected.get(rowIndex) != null)
						return factoidsSelected.get(rowIndex);
					return Boolean.TRUE;
				}
				synchronized(factoids)
				{
					// Both text columns are read under the list's lock.
					if (columnIndex == 1)
						return factoids.get(rowIndex).object.getReferenceSpelling();
					return factoids.get(rowIndex);
				}
			}
			@Override
			public void setValueAt(Object o, int rowIndex, int columnIndex)
			{
				// Only the checkbox column stores edits, into the same index of factoidsSelected
				// that the injector reads.
				if (columnIndex == 0)
					factoidsSelected.set(rowIndex, (Boolean) o);
			}
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				// Matches setValueAt: only the checkbox column can be edited.
				return columnIndex == 0;
			}
		});
		// The checkbox column is pinned at 18 pixels and cannot be resized.
		jFactoidTable.getColumnModel().getColumn(0).setPreferredWidth(18);
		jFactoidTable.getColumnModel().getColumn(0).setMaxWidth(18);
		jFactoidTable.getColumnModel().getColumn(0).setResizable(false);
		// The name column may range from 30 to 200 pixels, leaving the rest of the width to the
		// factoid column.
		jFactoidTable.getColumnModel().getColumn(1).setMinWidth(30);
		jFactoidTable.getColumnModel().getColumn(1).setPreferredWidth(160);
		jFactoidTable.getColumnModel().getColumn(1).setMaxWidth(200);
		jFactoidTable.getColumnModel().getColumn(1).setResizable(true);
		jFactoidTable.getColumnModel().getColumn(2).setCellRenderer(new FactoidCellRenderer());
		// Removing the header leaves only rows in the scroll pane.
		jFactoidTable.setTableHeader(null);
		// The viewport gets the look-and-feel panel background but is non-opaque, so its
		// background is not painted itself.
		jFactoidScrollPane.getViewport().setBackground(UIManager.getDefaults().getColor("Panel.background"));
		jFactoidScrollPane.getViewport().setOpaque(false);
	}

	/**
	 * Compares the factoids with those already in the world.
	 * @return one flag per factoid, true if no matching factoid exists yet
	 */
	private List<Boolean> findDuplicates(List<Factoid> factoids) throws FactoidDatabase.FactoidDatabaseException
	{
		// Reference date built from the value 2000; territory location factoids dated after it get
		// the looser date match below.
		CalendarDate recent = new CalendarDate.Editable(2000);
		// The result has one entry per factoid in the same order, so it can be used directly as
		// factoidsSelected.
		ArrayList<Boolean> duplicated = new ArrayList<>(factoids.size());
		for (Factoid f : factoids)
		{
			boolean isMatched = false;
			// A factoid whose object is not yet in the world cannot match anything and is flagged
			// true.
			RRObject o = RRObject.all(f.object);
			if (o != null)
			{
				// Only factoids stored for the same object are compared, and the first match ends
				// the search.
				for (Factoid f_toCompare : Directory.getCurrentWorld().factoidDatabase().getByObject(o.name()))
				{
					try
					{
						if (f.content.equals(f_toCompare.content))
						{
							// Equal content plus equal dates, or two null dates, is a match. A
							// null date on only one side makes the comparison throw, and the catch
							// below skips that candidate.
							if ((f.date == null && f_toCompare.date == null) || f.date.equals(f_toCompare.date))
							{
								isMatched = true;
								break;
							}
							// Recent territory locations less than ten years apart count as the same
							if (f.content.startsWith("[Territory] has location") && f.date.after(recent)
									&& f.date.getYearDifference(f_toCompare.date) < 10.0)
							{
								// Example: matching content dated 2015 against a stored one dated
								// 2008 differs by 7 years, under 10, so it counts as already
								// present.
								isMatched = true;
								break;
							}
						}
					}
					catch (Exception e) {}
				}
			}
			// Stores the opposite of a match, so true means "not in the world yet" and the factoid
			// starts ticked.
			duplicated.add(!isMatched);
		}
		return duplicated;
	}

	/**
	 * Components built by initComponents; setSource and the fetch and inject code show, hide and
	 * relabel them as the source's state changes.
	 */
	private javax.swing.Box.Filler filler1;
	private javax.swing.Box.Filler filler2;
	private javax.swing.JButton jAddButton;
	private javax.swing.JLabel jCitationLabel;
	private org.cymetix.manager.util.selector.CitationSelector jCitationSelector;
	private javax.swing.JLabel jCitationValueLabel;
	private javax.swing.JButton jClearAllButton;
	private javax.swing.JButton jCloseButton1;
	private javax.swing.JPanel jControlsPanel;
	private javax.swing.JPanel jDataPanel;
	private javax.swing.JLabel jDataSourceValueLabel;
	private javax.swing.JPanel jDetailedParametersPanel;
	private javax.swing.JLabel jFactoidCountLabel;
	private javax.swing.JScrollPane jFactoidScrollPane;
	private javax.swing.JTable jFactoidTable;
	private javax.swing.JLabel jHintLabel;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JButton jLayoutEditButton;
	private javax.swing.JLabel jLayoutHintLabel;
	private javax.swing.JLabel jLayoutLabel;
	private javax.swing.JLabel jLayoutValueLabel;
	/**
	 * Read from parser and loop threads during a fetch to cap the list at about 200 factoids.
	 */
	private javax.swing.JCheckBox jLimitRecordsTo200CheckBox;
	private javax.swing.JPanel jMainParametersPanel;
	private javax.swing.JProgressBar jProgressBar;
	private javax.swing.JPanel jResultsPanel;
	/**
	 * Read when Add is clicked to choose the agent, and ticked by the large-import dialog when the
	 * user answers Yes.
	 */
	private javax.swing.JCheckBox jSaveButDontAddCheckBox;
	private javax.swing.JButton jSelectAllButton;
	private javax.swing.JPanel jSelectionPanel;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JButton jShowLogButton;
	private javax.swing.JLabel jStatusLabel;
	private javax.swing.JPanel jStatusPanel;
	private javax.swing.JLabel jTitleLabel;
	private javax.swing.JPanel jTitlebar;
	private javax.swing.JComboBox jTypeComboBox;
	private javax.swing.JLabel jTypeLabel;
	private javax.swing.JLabel jTypeValueLabel;
}
