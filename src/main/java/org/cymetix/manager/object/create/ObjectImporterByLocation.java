/*
 * Swing sidebar panel that searches OpenStreetMap around the current map centre for roads,
 * buildings or natural features and lets the user add the results to the current world.
 * setDisplayPosition registers a change listener, so each map move or zoom runs
 * updateUIWithDisplayPositionValues, which derives the search radius and calls fetchCandidates.
 * That method queues a background task on a single-thread executor. The task uses the shared
 * static threadpool_epoch stamp to drop stale searches, runs an Overpass query, and hands the
 * drafts to the in-map editor on the Swing thread. The import button and key handler pass the
 * candidates list through injectFactoids and createFactoids, which propose one factoid set per
 * draft to the current agent.
 */
package org.cymetix.manager.object.create;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.DraftObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.action.OSMLookupAction;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.selector.CoordinateSelector;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.Forest;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.planet.TreeLine;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.structure.Building;

/**
 * Implements SidebarFullPane, so the sidebar host supplies the display position and the close,
 * resize and edit listeners; each listener kind holds one slot, and a second add replaces the
 * first.
 */
public class ObjectImporterByLocation extends javax.swing.JPanel implements SidebarFullPane
{
	private static final Logger log = Logger.getLogger(ObjectImporterByLocation.class.getName());
	private javax.swing.ButtonGroup buttonGroup1;
	private Box.Filler filler1;
	private Box.Filler filler2;
	private javax.swing.JLabel jCitationLabel;
	private javax.swing.JLabel jCitationValueLabel;
	private javax.swing.JButton jCloseButton;
	private CoordinateSelector jCoordinateSelector;
	private javax.swing.JLabel jDataSourceLabel;
	private javax.swing.JProgressBar jDownloadProgressBar;
	private javax.swing.JLabel jDownloadStatusLabel;
	private javax.swing.JPanel jHeaderPanel;
	private javax.swing.JRadioButton jImportAllRadioButton;
	private javax.swing.JRadioButton jImportBuildingsRadioButton;
	private javax.swing.JButton jImportButton;
	private javax.swing.JRadioButton jImportNatureRadioButton;
	private javax.swing.JPanel jImportParametersPanel;
	private javax.swing.JRadioButton jImportRoadsRadioButton;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLocationLabel;
	private javax.swing.JLabel jLocationLabel1;
	private javax.swing.JLabel jNameLabel;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	/**
	 * Display only: disabled for editing and rewritten from the display position on every map
	 * change, so text typed here never reaches the search.
	 */
	private javax.swing.JFormattedTextField jRadiusTextField;
	private javax.swing.JSeparator jSeparator1;
	
	/**
	 * Builds the controls, restores the last chosen feature type from preferences and puts the
	 * in-map editor on the world control layer. dp is still null at this point, so both the
	 * radio-button listeners fired by the switch and the fetchCandidates call below return at
	 * once; the first real search happens when the host calls setDisplayPosition.
	 */
	public ObjectImporterByLocation()
	{
		initComponents();

		// Replaces the full-size icon set in initComponents with a 20 by 20 pixel copy.
		jDataSourceLabel.setIcon(new ImageIcon(Source.getIcon("/org/cymetix/manager/resource/collection/osm.png").getScaledInstance(20, 20, 0)));
		jDownloadProgressBar.setVisible(false);

		// Any stored value other than the four known keys falls back to Roads, which is also the
		// default when no preference exists.
		switch(prefs.get("ImportByLocationSidebar/type", "Road"))
		{
			case "All": jImportAllRadioButton.setSelected(true); break;
			case "Road": jImportRoadsRadioButton.setSelected(true); break;
			case "Building": jImportBuildingsRadioButton.setSelected(true); break;
			case "Nature": jImportNatureRadioButton.setSelected(true); break;
			default: jImportRoadsRadioButton.setSelected(true); break;
		}
		
		ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(jInMapEditor);
		boolean isWorldEditable = Directory.getCurrentWorld().isEditable();
		if(isWorldEditable)
		{
			fetchCandidates();
		}
	}

	/**
	 * Creates and lays out every component. Only gridy order matters in each GridBagLayout, so the
	 * gaps between rows (2, 4, 5, 50 and 10, 20, 21, 22, 50, 51, 100, 150) leave room to insert
	 * rows without renumbering.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{
		buttonGroup1 = new javax.swing.ButtonGroup();
		jHeaderPanel = new javax.swing.JPanel();
		jNameLabel = new javax.swing.JLabel();
		jCloseButton = new javax.swing.JButton();
		jDataSourceLabel = new javax.swing.JLabel();
		jImportParametersPanel = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		jPanel3 = new javax.swing.JPanel();
		jImportAllRadioButton = new javax.swing.JRadioButton();
		jImportRoadsRadioButton = new javax.swing.JRadioButton();
		jImportBuildingsRadioButton = new javax.swing.JRadioButton();
		jImportNatureRadioButton = new javax.swing.JRadioButton();
		jLabel4 = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		jLocationLabel = new javax.swing.JLabel();
		jCoordinateSelector = new CoordinateSelector();
		jPanel2 = new javax.swing.JPanel();
		jLocationLabel1 = new javax.swing.JLabel();
		jRadiusTextField = new javax.swing.JFormattedTextField();
		jLabel5 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		// Vertical filler with weighty 1.0 takes up spare height so the rows above it stay packed
		// at the top.
		filler1 = new Box.Filler(new Dimension(0,10), new Dimension(0,10), new Dimension(Short.MAX_VALUE,10));
		jCitationLabel = new javax.swing.JLabel();
		jCitationValueLabel = new javax.swing.JLabel();
		jSeparator1 = new javax.swing.JSeparator();
		jImportButton = new javax.swing.JButton();
		jDownloadProgressBar = new javax.swing.JProgressBar();
		jDownloadStatusLabel = new javax.swing.JLabel();
		filler2 = new Box.Filler(new Dimension(0,10), new Dimension(0,10), new Dimension(Short.MAX_VALUE,10));

		// The maximum height of Short.MAX_VALUE is the limit that formComponentResized enforces.
		setMaximumSize(new Dimension(250, Short.MAX_VALUE));
		setMinimumSize(new Dimension(200, 30));
		setPreferredSize(new Dimension(300, 462));
		// Consumes clicks on the panel background so they do not pass on to other mouse handling.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt)
			{
				formMouseClicked(evt);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt)
			{
				formComponentResized(evt);
			}
		});
		setLayout(new GridBagLayout());

		jHeaderPanel.setLayout(new BorderLayout());

		jNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
		jNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/226.png"))); // NOI18N
		jNameLabel.setText("Add From Data Source");
		jNameLabel.setToolTipText("");
		jNameLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		jHeaderPanel.add(jNameLabel, BorderLayout.LINE_START);

		jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
		jCloseButton.setToolTipText("Return to the search box.");
		jCloseButton.setBorderPainted(false);
		jCloseButton.setContentAreaFilled(false);
		jCloseButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jCloseButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		jCloseButton.setIconTextGap(0);
		jCloseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		jCloseButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		jCloseButton.setVerticalTextPosition(SwingConstants.TOP);
		jCloseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jCloseButtonActionPerformed(evt);
			}
		});
		jHeaderPanel.add(jCloseButton, BorderLayout.LINE_END);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		add(jHeaderPanel, gridBagConstraints);

		jDataSourceLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
		jDataSourceLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/resource/collection/osm.png"))); // NOI18N
		jDataSourceLabel.setText("Open StreetMap");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		add(jDataSourceLabel, gridBagConstraints);

		jImportParametersPanel.setBackground(new Color(255, 255, 255));
		jImportParametersPanel.setName("jImportParametersPanel"); // NOI18N
		jImportParametersPanel.setLayout(new GridBagLayout());

		jLabel3.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jLabel3.setForeground(new java.awt.Color(102, 102, 102));
		jLabel3.setText("Types:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		jImportParametersPanel.add(jLabel3, gridBagConstraints);

		jPanel3.setOpaque(false);
		jPanel3.setLayout(new GridLayout(0, 1));

		buttonGroup1.add(jImportAllRadioButton);
		jImportAllRadioButton.setText("All");
		jImportAllRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt)
			{
				jImportAllRadioButtonItemStateChanged(evt);
			}
		});
		jPanel3.add(jImportAllRadioButton);

		buttonGroup1.add(jImportRoadsRadioButton);
		// Roads is preselected here, and the constructor then overrides this choice with the
		// stored preference.
		jImportRoadsRadioButton.setSelected(true);
		jImportRoadsRadioButton.setText("Roads");
		jImportRoadsRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt)
			{
				jImportRoadsRadioButtonItemStateChanged(evt);
			}
		});
		jPanel3.add(jImportRoadsRadioButton);

		buttonGroup1.add(jImportBuildingsRadioButton);
		jImportBuildingsRadioButton.setText("Buildings");
		jImportBuildingsRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt)
			{
				jImportBuildingsRadioButtonItemStateChanged(evt);
			}
		});
		jPanel3.add(jImportBuildingsRadioButton);

		buttonGroup1.add(jImportNatureRadioButton);
		jImportNatureRadioButton.setText("Nature");
		jImportNatureRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt)
			{
				jImportNatureRadioButtonItemStateChanged(evt);
			}
		});
		jPanel3.add(jImportNatureRadioButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 28, 0, 0);
		jImportParametersPanel.add(jPanel3, gridBagConstraints);

		jLabel4.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jLabel4.setForeground(new java.awt.Color(102, 102, 102));
		jLabel4.setText("Location:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 20;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		jImportParametersPanel.add(jLabel4, gridBagConstraints);

		jPanel1.setOpaque(false);
		jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		jLocationLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
		jLocationLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/relationship/Location.png"))); // NOI18N
		jLocationLabel.setText("center = ");
		jPanel1.add(jLocationLabel);

		jCoordinateSelector.setBackground(new Color(255, 255, 255));
		// The coordinate selector is disabled because the centre always comes from the map display
		// position and not from user input.
		jCoordinateSelector.setEnabled(false);
		jCoordinateSelector.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent evt)
			{
				jCoordinateSelectorPropertyChange(evt);
			}
		});
		jPanel1.add(jCoordinateSelector);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 21;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 28, 0, 0);
		jImportParametersPanel.add(jPanel1, gridBagConstraints);

		jPanel2.setOpaque(false);
		jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		jLocationLabel1.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
		jLocationLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/018.png"))); // NOI18N
		jLocationLabel1.setText("radius  =  ");
		jPanel2.add(jLocationLabel1);

		jRadiusTextField.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		jRadiusTextField.setText("500");
		jRadiusTextField.setEnabled(false);
		jRadiusTextField.setPreferredSize(new Dimension(50, 26));
		jPanel2.add(jRadiusTextField);

		jLabel5.setText("m");
		jPanel2.add(jLabel5);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 22;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 28, 0, 0);
		jImportParametersPanel.add(jPanel2, gridBagConstraints);

		jLabel6.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
		jLabel6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
		jLabel6.setText("Note: adjust location by moving/zooming map");
		jLabel6.setToolTipText("");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 25, 0, 10);
		jImportParametersPanel.add(jLabel6, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 50;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 1.0;
		jImportParametersPanel.add(filler1, gridBagConstraints);

		jCitationLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
		jCitationLabel.setForeground(new java.awt.Color(102, 102, 102));
		jCitationLabel.setText("Citation:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 50;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		jImportParametersPanel.add(jCitationLabel, gridBagConstraints);

		jCitationValueLabel.setForeground(new java.awt.Color(0, 0, 0));
		jCitationValueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
		jCitationValueLabel.setText("Open StreetMap");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 51;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 25, 10, 20);
		jImportParametersPanel.add(jCitationValueLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 100;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jImportParametersPanel.add(jSeparator1, gridBagConstraints);

		jImportButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
		jImportButton.setText("Add selected data");
		jImportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jImportButtonActionPerformed(evt);
			}
		});
		// Any key typed while the button has focus runs the whole import, the same as a click.
		jImportButton.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt)
			{
				jImportButtonKeyTyped(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 150;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 20;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(25, 10, 15, 10);
		jImportParametersPanel.add(jImportButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 15, 5);
		add(jImportParametersPanel, gridBagConstraints);

		// Indeterminate mode is used because the Overpass query reports no progress; the bar is
		// only shown or hidden.
		jDownloadProgressBar.setIndeterminate(true);
		jDownloadProgressBar.setOpaque(true);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipady = 8;
		gridBagConstraints.insets = new Insets(0, 10, 4, 10);
		add(jDownloadProgressBar, gridBagConstraints);

		jDownloadStatusLabel.setText("No candidates detected yet.");
		jDownloadStatusLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		jDownloadStatusLabel.setMaximumSize(new java.awt.Dimension(300, 150));
		jDownloadStatusLabel.setMinimumSize(new java.awt.Dimension(290, 50));
		jDownloadStatusLabel.setPreferredSize(new java.awt.Dimension(290, 50));
		jDownloadStatusLabel.setVerticalTextPosition(SwingConstants.TOP);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		add(jDownloadStatusLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 50;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 1.0;
		add(filler2, gridBagConstraints);
	}

	private void formMouseClicked(MouseEvent evt)
	{
		evt.consume();//  we don't want mouse events on the panel to do anything else
	}

	/**
	 * Clamps the height to the maximum size when a resize exceeds it; for example, a height of
	 * 40000 becomes 32767. The setBounds call fires another resize event, but the height then
	 * equals the limit and the branch is skipped.
	 */
	private void formComponentResized(ComponentEvent evt)
	{
		//  Enforce the maximum height
		int h = Math.min(getHeight(), getMaximumSize().height);
		if(h != getHeight())
		{
			setBounds(getX(), getY(), getWidth(), h);
			revalidate();
			repaint();
		}
	}

	/**
	 * Stops work in this order: removes the editor overlay, invalidates pending searches, detaches
	 * from the display position so map moves no longer start searches, and then asks the host to
	 * close.
	 */
	private void jCloseButtonActionPerformed(ActionEvent evt)
	{
		ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(jInMapEditor);

		// Moving the shared epoch past every stamp already handed out makes queued or waiting
		// tasks return at their next check. Because the epoch is static, this also cancels
		// searches started by other instances.
		threadpool_epoch = System.nanoTime();

		if(dp != null) { dp.removeChangeListener(dplistener); }
		if(closeListener != null) { closeListener.actionPerformed(new ActionEvent(this, 0, "Close")); }
	}

	/**
	 * Imports before removing the overlay and closing. Unlike the close button, this path does not
	 * advance the epoch, so a search that is still running can finish afterwards.
	 */
	private void jImportButtonActionPerformed(ActionEvent evt)
	{
		injectFactoids();
		ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(jInMapEditor);
		
		if(dp != null) { dp.removeChangeListener(dplistener); }
		if(closeListener != null) { closeListener.actionPerformed(new ActionEvent(this, 0, "Close")); }
	}

	private void jImportButtonKeyTyped(KeyEvent evt)
	{
		injectFactoids();
		ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(jInMapEditor);
		
		if(dp != null) { dp.removeChangeListener(dplistener); }
		if(closeListener != null) { closeListener.actionPerformed(new ActionEvent(this, 0, "Close")); }
	}

	private void jCoordinateSelectorPropertyChange(PropertyChangeEvent evt)
	{
		if(evt.getPropertyName().equals("Coordinate"))
		{
		}
	}

	/**
	 * Item listeners fire on both select and deselect, and none of these handlers checks the
	 * state. Switching type can therefore run two handlers and start two searches; the later one
	 * takes the epoch and the earlier one turns stale.
	 */
	private void jImportRoadsRadioButtonItemStateChanged(ItemEvent evt)
	{
		prefs.put("ImportByLocationSidebar/type", "Road");
		fetchCandidates();
	}

	private void jImportBuildingsRadioButtonItemStateChanged(ItemEvent evt)
	{
		prefs.put("ImportByLocationSidebar/type", "Building");
		fetchCandidates();
	}

	/**
	 * Nature and All only store the preference; their candidates are loaded on the next
	 * display-position change, which calls fetchCandidates.
	 */
	private void jImportNatureRadioButtonItemStateChanged(ItemEvent evt)
	{
		prefs.put("ImportByLocationSidebar/type", "Nature");
	}

	private void jImportAllRadioButtonItemStateChanged(ItemEvent evt)
	{
		prefs.put("ImportByLocationSidebar/type", "All");
	}
	
	//
	//  # DISPLAY POSITION
	//
	
	private DisplayPosition dp = null;
	@Override
	public DisplayPosition getDisplayPosition() { return dp; }
	/**
	 * One shared listener instance, so the same object can later be passed to removeChangeListener
	 * in the close and import handlers.
	 */
	ChangeListener dplistener = (ChangeEvent e) -> updateUIWithDisplayPositionValues();
	/**
	 * displayPosition must be non-null because it is dereferenced at once; the listener is added
	 * before the first refresh so that no change made after this call is missed.
	 */
	@Override
	public void setDisplayPosition(DisplayPosition displayPosition)
	{
		DisplayPosition olddp = dp;
		dp = displayPosition;
		dp.addChangeListener(dplistener);
		updateUIWithDisplayPositionValues();
	}
	
	/**
	 * Recomputes the search radii from the current zoom, shows the centre and radius, redraws the
	 * zone marker and starts a new search when the world is editable. It runs on every
	 * display-position change.
	 */
	private void updateUIWithDisplayPositionValues()
	{
		int pixel_radius = 200;
		// The search radius scales with zoom, so the searched area covers roughly the same 200
		// pixels on screen at any zoom level.
		search_radius_of_click = pixel_radius * dp.getZoom();
		search_radius_for_named_feature = pixel_radius * 200 * dp.getZoom();
		// Converts the 200-pixel radius to metres for display; for example, at 0.4 pixels per
		// metre it shows 200 / 0.4 = 500.
		jRadiusTextField.setText("" + Math.round(pixel_radius / dp.getXDirectionPixelsPerMeter()));
		
		jCoordinateSelector.setCoordinate(dp.getLocation());
		
		jInMapEditor.setShowButtons(false);
		jInMapEditor.addZoneMarker(dp.getLocation(), search_radius_of_click);
		
		boolean isWorldEditable = Directory.getCurrentWorld().isEditable();
		if(isWorldEditable)
		{
			fetchCandidates();
		}
	}

	//  ## for sidebar events
	private ActionListener closeListener = null;
	/**
	 * Each remove ignores its argument and clears the single slot, whichever listener is passed.
	 */
	@Override
	public void addCloseListener(ActionListener listener) { closeListener = listener; }
	@Override
	public void removeCloseListener(ActionListener listener) { closeListener = null; }

	private ActionListener resizeListener = null;
	@Override
	public void addResizeListener(ActionListener listener) { resizeListener = listener; }
	@Override
	public void removeResizeListener(ActionListener listener) { resizeListener = null; }

	private SidebarListener editListener = null;
	@Override
	public void addEditListener(SidebarListener listener) { editListener = listener; }
	@Override
	public void removeEditListener(SidebarListener listener) { editListener = null; }
	@Override
	public boolean getShouldBlockObjectSelections() { return false; }

	/**
	 * Forwards sidebar events to the current edit listener; editListener must be set before an
	 * event arrives, or this throws a NullPointerException.
	 */
	private final SidebarListener editRelayListener = new SidebarListener()
	{
		@Override
		public void actionPerformed(SidebarEvent e)
		{
			editListener.actionPerformed(e);
		}
	};
	
	//  # IMPORT
	private FactoidMultiInMapEditor jInMapEditor = new FactoidMultiInMapEditor();
	/**
	 * Stores the last chosen feature type under the key ImportByLocationSidebar/type, with one of
	 * the values All, Road, Building or Nature.
	 */
	private java.util.prefs.Preferences prefs = IOUtilities.getPreferences(ObjectImporterByLocation.class);
	/**
	 * Placeholder radii that updateUIWithDisplayPositionValues replaces before any search, since
	 * fetchCandidates does nothing until dp is set.
	 */
	private double search_radius_of_click = 0.000001;
	private double search_radius_for_named_feature = 0.000001;
	/**
	 * Result sets larger than this, like empty ones, are not shown and leave the import button
	 * disabled.
	 */
	private final int search_max_results = 100_000;
	private List<DraftObject> candidates = new ArrayList<>();
	/**
	 * A single worker runs searches one at a time in queue order, so epoch checks against a newer
	 * stamp can skip the backlog after rapid map moves.
	 */
	private static final ExecutorService identifyThreadpool = Executors.newFixedThreadPool(1, (r) -> new Thread(r, "Importer By Location"));
	private static final ExecutorService downloadThreadpool = Executors.newFixedThreadPool(5, (r) -> new Thread(r, "Importer By Location"));
	/**
	 * Static and volatile, so every instance and worker thread sees the latest stamp; a task whose
	 * stamp is lower than this value returns without touching the UI.
	 */
	private static volatile long threadpool_epoch = 0;

	/**
	 * Resets the UI for a new search, then queues the background lookup. Flags and the centre
	 * coordinate are read here on the Swing thread and captured by the task, so later UI changes
	 * do not affect a search already queued.
	 */
	private void fetchCandidates()
	{
		// Nothing can be searched before the host provides a display position.
		if(dp == null) return;
		
		jImportButton.setEnabled(false);
		// Clears in place only when the list is an ArrayList; the field may hold the list returned
		// by the query, whose type this code does not control, and that list is replaced when the
		// next result arrives.
		if(candidates instanceof ArrayList && !candidates.isEmpty())
		{
			((ArrayList) candidates).clear();
		}
		jInMapEditor.clearDraftObjects();
		jInMapEditor.setShowButtons(false);
		jInMapEditor.addZoneMarker(dp.getLocation(), search_radius_of_click);
		jDownloadStatusLabel.setText("<html><body>Preparing to search...");
		jDownloadProgressBar.setVisible(false);
		log.info("Preparing to search...");

		// Re-adds the editor overlay, which the close and import handlers remove.
		ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(jInMapEditor);

		// With All selected, all three flags are false, so no type filter gets a type and
		// connected routes are not included.
		boolean importRoads = jImportRoadsRadioButton.isSelected();
		boolean importNature = jImportNatureRadioButton.isSelected();
		boolean importBuildings = jImportBuildingsRadioButton.isSelected();
		Coordinate coordinateOfClick = dp.getLocation();
		// The newest search claims the epoch when it is queued, so older queued or waiting
		// searches become stale.
		long my_epoch = System.nanoTime();
		threadpool_epoch = my_epoch;

		// The background task runs the lookup with UI updates posted through invokeLater. The
		// Swing event queue runs runnables in order, so later runnables see the candidates
		// assigned by an earlier one.
		identifyThreadpool.execute(() ->
		{
			// One-element array used as a mutable holder that lambdas can capture; it stays null
			// if the task returns before the cursor is changed, and the finally block then leaves
			// the cursor alone.
			Cursor[] previousCursor = new Cursor[1];
			Exception failure = null;
			try
			{
				//  # CANDIDATE DETAILS
				log.info("Starting background thread");

				// A task whose stamp is below threadpool_epoch is stale and returns.
				if (my_epoch < threadpool_epoch) return;

				// City lookup runs before the wait, so a slow lookup shortens the time left for
				// newer searches to supersede this one.
				RRObject isWithinThisCity = GeographicAssistant.getEnclosingCity(coordinateOfClick).orElse(null);
				log.info(() -> "Click coordinate: "+coordinateOfClick);

				// Debounce: nothing in this class notifies this monitor, so the wait acts as a
				// delay of up to three seconds. During it, further map moves can queue newer
				// searches, and only the newest one gets past the next check. An interrupt lands
				// in the catch and is reported as a lookup failure.
				synchronized(jDownloadStatusLabel)
				{
					jDownloadStatusLabel.wait(3000);
					if (my_epoch < threadpool_epoch) return;
				}

				// Saves the current cursor before showing the wait cursor, so the finally block
				// can restore it.
				SwingUtilities.invokeLater(() -> 
				{
					previousCursor[0] = getCursor();
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					jInMapEditor.clearDraftObjects();
					jDownloadStatusLabel.setText("<html><body>Searching online and awaiting results...");
					jDownloadProgressBar.setVisible(true);
					jDownloadProgressBar.setEnabled(true);
					jDownloadProgressBar.setValue(0);
					jDownloadProgressBar.setIndeterminate(true);
				});
				
				// Builds one Overpass query for ways and relations plus nodes, without boundaries,
				// within search_radius_of_click of the centre. Each selected category adds its
				// types, a city name narrows the query when the centre lies in a known city, and
				// features already in the world are dropped before conversion to drafts.
				List<DraftObject> found = OSMOverpassQuery.allWaysAndRelations()
					.limits(OSMOverpassQuery.Limits.AREA)
					.includeNodes()
					.excludeBoundaries()
					.includeConnectedRoutes(importRoads || importNature)
					.filter(coordinateOfClick, search_radius_of_click)
					.filter(importRoads ? Road.TYPE : null)
					.filter(importBuildings ? Building.TYPE : null)
					.filter(importNature ? River.TYPE : null)
					.filter(importNature ? Stream.TYPE : null)
					.filter(importNature ? Forest.TYPE : null)
					.filter(importNature ? TreeLine.TYPE : null)
					.filter(importNature ? Lake.TYPE : null)
					.filter(importNature ? Bay.TYPE : null)
					.city((isWithinThisCity == null) ? null : isWithinThisCity.name())
					.fetch()
					.excludeIfExistsAlready()
					.asDraftObjects();

				log.info(() -> "Result set downloaded: " + found.size());
				// candidates is only written on the Swing thread; the runnables queued after this
				// one read it there.
				SwingUtilities.invokeLater(() ->
				{
					candidates = found;
					jDownloadProgressBar.setVisible(false);
				});
				// An empty or oversized result ends the task here. The import button stays
				// disabled, and the finally block still hides the progress bar and restores the
				// cursor.
				if (found.isEmpty() || (found.size() > search_max_results))
				{
					return;
				}
				
				if (my_epoch < threadpool_epoch) return;
				
				// Example: 12 drafts give the text "12 candidates found online."
				SwingUtilities.invokeLater(() 
					-> jDownloadStatusLabel.setText("<html><body>" + (candidates.isEmpty() ? "No" : candidates.size()) + " candidates found online."));

				// Draws each candidate on the map as a draft; the editor was cleared when the
				// search started.
				SwingUtilities.invokeLater(() -> candidates.forEach((draft) -> 	jInMapEditor.addDraftObject(draft)));

				// Adds the editor to the world control layer of the display only when at least one
				// candidate exists.
				SwingUtilities.invokeLater(() ->
				{
					if (!candidates.isEmpty())
					{
						ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(jInMapEditor);
					}
				});

				// The import button is enabled only when at least one candidate exists, so an
				// import never runs on an empty search.
				SwingUtilities.invokeLater(() -> jImportButton.setEnabled(!candidates.isEmpty()));
				found.forEach(draft -> log.info(() -> draft.name + " :: " + draft.rawResult));
			}
			catch(Exception e)
			{
				// Any exception, including an interrupt during the wait or a failed query, is kept
				// and reported in finally instead of ending the worker thread.
				failure = e;
			}
			finally
			{
				// Copied into an effectively final local so the lambda below can capture it;
				// `this` inside that lambda is the panel, which is passed as the parent of the
				// error dialog.
				Exception lookupFailure = failure;
				SwingUtilities.invokeLater(() ->
				{
					if(previousCursor[0] != null)
					{
						setCursor(previousCursor[0]);
					}
					jDownloadProgressBar.setVisible(false);
					if(lookupFailure != null)
					{
						jDownloadStatusLabel.setText("<html><body>OpenStreetMap lookup failed.");
						OSMLookupAction.showError(this, lookupFailure);
					}
				});
			}
		});
	}

	/**
	 * For each candidate, reuses the world object with the same name or creates and adds a new one
	 * with the draft's name and type, then proposes the draft's factoids through the current
	 * agent. The registry flag is set to true for the duration of the loop.
	 */
	private void injectFactoids()
	{
		//  # IMPORT ALL
		ObjectImporterRegistry.isAnyWorldImporting(true);
		// Each candidate is handled in its own try, so a failed proposal skips only that draft.
		// Proposal and data errors are ignored silently; any other exception prints a stack trace
		// and the loop continues, so the flag is always reset afterwards.
		for(DraftObject c : candidates)
		{
			try
			{
				// Objects are matched by name alone, so two drafts with the same name add factoids
				// to one object.
				RRObject o = RRObject.all(c.name);
				if(o == null)
				{
					o = new RRObject();
					o.name(c.name);
					o.type(c.type);
					Directory.getCurrentWorld().add(o);
				}
				// The object is added to the world before the proposal, so an object created here
				// stays in the world even if its proposal fails.
				Directory.getCurrentAgent().propose(o, createFactoids(c));
			}
			catch (ProposalException | DataException e) { }
			catch(Exception ex) { ex.printStackTrace(); }
		}
		ObjectImporterRegistry.isAnyWorldImporting(false);	
	}

	/**
	 * Turns one draft into factoids in this order: type, optional subtype, location, optional
	 * start event, optional 3D structure, each raw data string, then any prepared extra factoids.
	 * All use the draft name as subject, and each uses the draft citation unless it has its own.
	 */
	private Iterable<Factoid> createFactoids(DraftObject draft)
	{
		ArrayList<Factoid> factoids = new ArrayList<>();
		Factoid type;
		// Type and subtype factoids carry a null date, while structure and other data use the
		// location date.
		type = new Factoid(draft.name, null, "type = "+draft.type.name(), draft.citation);
		factoids.add(type);
		draft.subtype.ifPresent(draft_stype  -> 
		{
			factoids.add(new Factoid(draft.name, null, "subtype = "+draft_stype.name(), draft.citation));	
		});
		// The location relationship class comes from the draft type, so each type decides how its
		// location is expressed.
		Factoid loc = GeographicAssistant.createLocationFactoidFromData(draft.name, draft.location, draft.type.getAllowedLocationRelationshipClass(), draft.locationDate, draft.citation);
		factoids.add(loc);
		draft.startDate.ifPresent((draft_sd) -> 
		{
			// The event name is the lower-cased simple name of the first Creation-tagged event
			// class of the type; for example, a class named Founded gives "founded". If the type
			// has no such class, "built" is used.
			String eventnameForStart = "built";
			Class<? extends RREvent> ec;
			for(Iterator<Class<? extends RREvent>> iterator = draft.type.getEventClassesByTag(RREvent.Creation.class).iterator();iterator.hasNext();)
			{
				ec = iterator.next();
				eventnameForStart = ec.getSimpleName().toLowerCase();
				break;
			}
			factoids.add(new Factoid(draft.name, draft_sd, eventnameForStart, draft.startDateCitation == null ? draft.citation : draft.startDateCitation));
		});
		draft.structure.ifPresent((draft_s) -> 
		{
			// The structure is written as a pattern3d value on the Structure relationship, dated
			// to the location date.
			factoids.add(new Factoid(draft.name, draft.locationDate, "[Structure] has pattern3d = "+draft_s.toFactoidFormat(), draft.citation));
		});
		draft.other.forEach((draft_data) -> 
		{
			factoids.add(new Factoid(draft.name, draft.locationDate, draft_data, draft.citation));
		});
		// Extra factoids are appended unchanged, after all those built above.
		factoids.addAll(draft.additionalFactoids);

		return factoids;
	}
}
