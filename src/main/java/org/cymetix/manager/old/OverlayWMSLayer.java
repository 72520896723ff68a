/*
 * Shows a translucent, movable and resizable rectangle on the world display that holds a map image
 * fetched from a Web Mapping Service (WMS). The rectangle is kept as a centre plus width and
 * height in radians, in mapLatitude, mapLongitude, mapWidth and mapHeight. Dragging the panel or
 * one of its four corner buttons changes those values, and a change of the display position does
 * too; each of these then calls fetchImageFromServer and matchBoundsToMapCoordinates in that
 * order. fetchImageFromServer runs the HTTP GetMap request on a background thread and stores the
 * result in mapImage, which paintComponent stretches over the panel. Close and activation changes
 * reach listeners as property change events named CLOSE_EVENT and ACTIVATION_EVENT.
 */
package org.cymetix.manager.old;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.event.ChangeListener;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.util.DialogFrame;

/**
 * A stretchable layer on the world showing an image queried from a Web Mapping Service (WMS).
 */
public class OverlayWMSLayer extends javax.swing.JPanel implements WorldControl {

	/**
	 * Builds the layer before any display position is known, so resetMapCoordinates centres the
	 * rectangle at latitude and longitude 0 with the default 0.5 by 0.5 size.
	 */
	public OverlayWMSLayer() {
		resetMapCoordinates();
		initComponents();
		// The layer starts active, so the mouse handler for moving it is attached now.
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		// dp is still null here, so this call falls back to fixed bounds of 100,100 with a size of
		// 300 by 200 pixels; the rectangle is placed on the world only after setDisplayPosition.
		matchBoundsToMapCoordinates();
		revalidate();
		repaint();
	}

	/**
	 * Creates every child component and wires its listener to a private handler method. It also
	 * builds the WMS query panel, which is not added to this panel and is shown only as a dialog
	 * from the tools menu. Finally it places the corner, lock, tools and close buttons on this
	 * panel by absolute bounds.
	 */
	private void initComponents() {

		jToolsPopupMenu = new javax.swing.JPopupMenu();
		jLoadMenuItem = new javax.swing.JMenuItem();
		jCloseMenuItem = new javax.swing.JMenuItem();
		jSeparator3 = new javax.swing.JSeparator();
		jWMSLoadPanel = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextArea1 = new javax.swing.JTextArea();
		jLabel1 = new javax.swing.JLabel();
		jServerTextField = new javax.swing.JTextField();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		jImageFormatTextField = new javax.swing.JTextField();
		jRadioButton1 = new javax.swing.JRadioButton();
		jRadioButton2 = new javax.swing.JRadioButton();
		jRadioButton3 = new javax.swing.JRadioButton();
		jBoundingBoxTextField = new javax.swing.JTextField();
		jLabel5 = new javax.swing.JLabel();
		jLayersTextField = new javax.swing.JTextField();
		jCancelButton = new javax.swing.JButton();
		jLoadButton = new javax.swing.JButton();
		jLabel6 = new javax.swing.JLabel();
		jMaxWidthTextField = new javax.swing.JTextField();
		jLabel7 = new javax.swing.JLabel();
		jMaxHeightTextField = new javax.swing.JTextField();
		buttonGroup1 = new javax.swing.ButtonGroup();
		buttonGroup2 = new javax.swing.ButtonGroup();
		jBRSizeButton = new javax.swing.JButton();
		jTLSizeButton = new javax.swing.JButton();
		jBLSizeButton = new javax.swing.JButton();
		jTRSizeButton = new javax.swing.JButton();
		jLockButton = new javax.swing.JToggleButton();
		jToolsButton = new javax.swing.JButton();
		jCloseButton = new javax.swing.JButton();

		// ************** //
		// Popup Menu
		// ************** //

		jLoadMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset2/map.png")));
		jLoadMenuItem.setText("Select Web Mapping Service (WMS)...");
		jLoadMenuItem.setActionCommand("Select map server...");
		jLoadMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jLoadMenuItemActionPerformed(evt);
			}
		});
		jToolsPopupMenu.add(jLoadMenuItem);

		jCloseMenuItem.setText("Close");
		jCloseMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCloseMenuItemActionPerformed(evt);
			}
		});
		jToolsPopupMenu.add(jCloseMenuItem);
		jToolsPopupMenu.add(jSeparator3);

		// ************** //
		// WMS Query Panel
		// ************** //

		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		jTextArea1
				.setText("A Web Map Service (WMS) layer can be inserted into the world using a query of a WMS server. This can be used to assist with entering in factoid information on borders and roads.\n"
						+ "\n"
						+ "Some servers:\n"
						+ "    http://onearth.jpl.nasa.gov/wms.cgi\t\n"
						+ "\t(\"modis\" layer is the Running Reality background)\n"
						+ "    http://viz.globe.gov/viz-bin/wmt.cgi\n"
						+ "\t(national,coastlines,state layers available)\n");
		jTextArea1.setWrapStyleWord(true);
		// The help text is disabled so it cannot be edited or focused, and the black disabled
		// colour keeps it readable as ordinary text.
		jTextArea1.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		jTextArea1.setEnabled(false);
		jTextArea1.setFocusable(false);
		jScrollPane1.setViewportView(jTextArea1);

		jLabel1.setText("Server:");

		jServerTextField.setText("http://viz.globe.gov/viz-bin/wmt.cgi");

		jLabel2.setText("Layers:");

		jLabel3.setText("Bounding box:");

		jLabel4.setText("Image:");

		jImageFormatTextField.setText("image/png");
		// The field is disabled, so the format sent in each request stays image/png unless the
		// field is changed from code.
		jImageFormatTextField.setEnabled(false);

		jRadioButton1.setSelected(true);
		jRadioButton1.setText("Automatically specify pixel resolution");

		buttonGroup2.add(jRadioButton2);
		jRadioButton2.setSelected(true);
		jRadioButton2.setText("Automatically specify coordinates based on layer controls");
		jRadioButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButton2ActionPerformed(evt);
			}
		});

		buttonGroup2.add(jRadioButton3);
		jRadioButton3.setText("Move layer to match manually entered coordinates");
		jRadioButton3.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRadioButton3ActionPerformed(evt);
			}
		});

		// This field is never read when a request is built, so the request rectangle always comes
		// from the layer's own coordinates.
		jBoundingBoxTextField.setText("-90.0,45.0,-70.0,35.0");
		jBoundingBoxTextField.setEnabled(false);
		jBoundingBoxTextField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jBoundingBoxTextFieldActionPerformed(evt);
			}
		});

		jLabel5.setText("Order = left, top, right, bottom");
		jLabel5.setEnabled(false);

		jLayersTextField.setText("national,coastlines,state");

		jCancelButton.setText("Cancel");
		jCancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCancelButtonActionPerformed(evt);
			}
		});

		jLoadButton.setText("Select these WMS layers");
		jLoadButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jLoadButtonActionPerformed(evt);
			}
		});

		jLabel6.setText("Maximum pixel width");
		jLabel6.setEnabled(false);

		// fetchImageFromServer reads this value and the height field with Integer.parseInt as caps
		// on the requested pixel size, so both must hold integer text.
		jMaxWidthTextField.setText("1024");
		jMaxWidthTextField.setToolTipText("Some servers will not return images beyond a certain size.");
		jMaxWidthTextField.setEnabled(false);

		jLabel7.setText("Maximum pixel height");
		jLabel7.setEnabled(false);

		jMaxHeightTextField.setText("1024");
		jMaxHeightTextField.setToolTipText("Some servers will not return images beyond a certain size.");
		jMaxHeightTextField.setEnabled(false);

		// Lays out the query dialog in rows: the help text, then server, layers, the two
		// coordinate choices with the bounding box, the image format, the resolution choice with
		// the two maximum fields, and finally the Load and Cancel buttons.
		javax.swing.GroupLayout jWMSLoadPanelLayout = new javax.swing.GroupLayout(jWMSLoadPanel);
		jWMSLoadPanel.setLayout(jWMSLoadPanelLayout);
		jWMSLoadPanelLayout.setHorizontalGroup(jWMSLoadPanelLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jWMSLoadPanelLayout
								.createSequentialGroup()
								.addGroup(
										jWMSLoadPanelLayout
												.createParallelGroup(
														javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(
														jWMSLoadPanelLayout
																.createSequentialGroup()
																.addContainerGap()
																.addComponent(jScrollPane1,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		525,
																		Short.MAX_VALUE))
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														jWMSLoadPanelLayout
																.createSequentialGroup()
																.addGroup(
																		jWMSLoadPanelLayout
																				.createParallelGroup(
																						javax.swing.GroupLayout.Alignment.LEADING)
																				.addGroup(
																						jWMSLoadPanelLayout
																								.createSequentialGroup()
																								.addContainerGap()
																								.addComponent(
																										jLabel3))
																				.addGroup(
																						jWMSLoadPanelLayout
																								.createSequentialGroup()
																								.addContainerGap()
																								.addComponent(
																										jLabel4)))
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(
																		jWMSLoadPanelLayout
																				.createParallelGroup(
																						javax.swing.GroupLayout.Alignment.LEADING)
																				.addGroup(
																						javax.swing.GroupLayout.Alignment.TRAILING,
																						jWMSLoadPanelLayout
																								.createSequentialGroup()
																								.addGap(29,
																										29,
																										29)
																								.addComponent(
																										jLabel6)
																								.addPreferredGap(
																										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																								.addComponent(
																										jMaxWidthTextField,
																										javax.swing.GroupLayout.PREFERRED_SIZE,
																										javax.swing.GroupLayout.DEFAULT_SIZE,
																										javax.swing.GroupLayout.PREFERRED_SIZE)
																								.addGap(18,
																										18,
																										18)
																								.addComponent(
																										jLabel7)
																								.addPreferredGap(
																										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																								.addComponent(
																										jMaxHeightTextField,
																										javax.swing.GroupLayout.PREFERRED_SIZE,
																										javax.swing.GroupLayout.DEFAULT_SIZE,
																										javax.swing.GroupLayout.PREFERRED_SIZE))
																				.addComponent(
																						jRadioButton2,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						428,
																						Short.MAX_VALUE)
																				.addComponent(
																						jImageFormatTextField,
																						javax.swing.GroupLayout.Alignment.TRAILING,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						428,
																						Short.MAX_VALUE)
																				.addComponent(jRadioButton3)
																				.addComponent(
																						jRadioButton1,
																						javax.swing.GroupLayout.PREFERRED_SIZE,
																						308,
																						javax.swing.GroupLayout.PREFERRED_SIZE)
																				.addGroup(
																						jWMSLoadPanelLayout
																								.createSequentialGroup()
																								.addGap(23,
																										23,
																										23)
																								.addComponent(
																										jBoundingBoxTextField,
																										javax.swing.GroupLayout.PREFERRED_SIZE,
																										158,
																										javax.swing.GroupLayout.PREFERRED_SIZE)
																								.addPreferredGap(
																										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																								.addComponent(
																										jLabel5))))
												.addGroup(
														jWMSLoadPanelLayout
																.createSequentialGroup()
																.addContainerGap()
																.addComponent(jLabel1)
																.addGap(55, 55, 55)
																.addComponent(jServerTextField,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		428,
																		Short.MAX_VALUE))
												.addGroup(
														jWMSLoadPanelLayout
																.createSequentialGroup()
																.addContainerGap()
																.addComponent(jLabel2)
																.addGap(53, 53, 53)
																.addComponent(jLayersTextField,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		428,
																		Short.MAX_VALUE))
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														jWMSLoadPanelLayout
																.createSequentialGroup()
																.addContainerGap()
																.addComponent(jLoadButton)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(jCancelButton)))
								.addContainerGap()));
		jWMSLoadPanelLayout
				.setVerticalGroup(jWMSLoadPanelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jWMSLoadPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jScrollPane1,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												178,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel1)
														.addComponent(
																jServerTextField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel2)
														.addComponent(
																jLayersTextField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(58, 58, 58)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(jRadioButton2)
														.addComponent(jLabel3))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jRadioButton3)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jBoundingBoxTextField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel5))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(
																jImageFormatTextField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel4))
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jRadioButton1)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel6)
														.addComponent(
																jMaxWidthTextField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel7)
														.addComponent(
																jMaxHeightTextField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(53, 53, 53)
										.addGroup(
												jWMSLoadPanelLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.BASELINE)
														.addComponent(jLoadButton)
														.addComponent(jCancelButton))
										.addContainerGap()));

		// *************** //
		// This Panel
		// *************** //

		setBorder(BorderFactory.createLineBorder(new Color(102, 102, 102)));
		// Non-opaque, so the world under the panel shows through the translucent white fill that
		// paintComponent draws.
		setOpaque(false);
		// With no layout manager, each child keeps the bounds set here until
		// matchBoundsToMapCoordinates moves it.
		setLayout(null);

		jBRSizeButton.setToolTipText("Resize the ");
		jBRSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jBRSizeButton.setMaximumSize(new java.awt.Dimension(20, 20));
		jBRSizeButton.setMinimumSize(new java.awt.Dimension(12, 12));
		jBRSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
		jBRSizeButton.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jBRSizeButtonMousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jBRSizeButtonMouseReleased(evt);
			}
		});
		add(jBRSizeButton);
		// These starting positions fit the 300 by 200 fallback only roughly;
		// matchBoundsToMapCoordinates puts each corner button in its corner once a display
		// position exists.
		jBRSizeButton.setBounds(0, 0, 12, 12);

		jTLSizeButton.setToolTipText("Resize the ");
		jTLSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jTLSizeButton.setMinimumSize(new java.awt.Dimension(12, 12));
		jTLSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
		jTLSizeButton.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jTLSizeButtonMousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jTLSizeButtonMouseReleased(evt);
			}
		});
		add(jTLSizeButton);
		jTLSizeButton.setBounds(340, 0, 12, 12);

		jBLSizeButton.setToolTipText("Resize the ");
		jBLSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jBLSizeButton.setMinimumSize(new java.awt.Dimension(12, 12));
		jBLSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
		jBLSizeButton.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jBLSizeButtonMousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jBLSizeButtonMouseReleased(evt);
			}
		});
		add(jBLSizeButton);
		jBLSizeButton.setBounds(0, 279, 12, 12);

		jTRSizeButton.setToolTipText("Resize the ");
		jTRSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jTRSizeButton.setMinimumSize(new java.awt.Dimension(12, 12));
		jTRSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
		jTRSizeButton.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jTRSizeButtonMousePressed(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jTRSizeButtonMouseReleased(evt);
			}
		});
		add(jTRSizeButton);
		jTRSizeButton.setBounds(340, 280, 12, 12);

		jLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset1/gnome/unlock.png")));
		// The toggle draws only its icon: the unlock icon when not selected, and the encrypted
		// icon when selected, which means the layer is locked.
		jLockButton.setBorderPainted(false);
		jLockButton.setContentAreaFilled(false);
		jLockButton.setFocusPainted(false);
		jLockButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset1/gnome/encrypted.png")));
		// Every change of the toggle's selection, whether from a click or from setActive, goes
		// through this listener into setActive.
		jLockButton.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jLockButtonItemStateChanged(evt);
			}
		});
		add(jLockButton);
		jLockButton.setBounds(10, 10, 30, 30);

		jToolsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset1/gnome/action.png")));
		jToolsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jToolsButtonActionPerformed(evt);
			}
		});
		add(jToolsButton);
		jToolsButton.setBounds(40, 10, 60, 30);

		jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset1/close.png")));
		jCloseButton.setBorderPainted(false);
		jCloseButton.setContentAreaFilled(false);
		jCloseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCloseButtonActionPerformed(evt);
			}
		});
		add(jCloseButton);
		jCloseButton.setBounds(300, 10, 40, 32);
	}

	/**
	 * Corner resize that keeps the opposite, bottom-left corner fixed: the width grows by the
	 * horizontal drag in radians (pixels times zoom), the height grows by the upward drag, and the
	 * centre moves by half of each. The press and release go to the same button, so both offsets
	 * are in that button's coordinates and their difference is the drag in pixels.
	 */
	private void jTRSizeButtonMouseReleased(java.awt.event.MouseEvent evt) {
		if (!isActive)
			return;
		// Worked example at zoom 0.001: a drag of 40 pixels right and 40 up adds 0.02 to
		// mapLongitude and 0.04 to mapWidth, so the left edge (longitude minus half the width)
		// stays where it was; the latitude rises by 0.02 and the height grows by 0.04, so the
		// bottom edge stays put.
		mapLongitude += ((evt.getX() - dragStart[TR].x) * getDisplayPosition().getZoom()) / 2.0;
		mapLatitude -= ((evt.getY() - dragStart[TR].y) * getDisplayPosition().getZoom()) / 2.0;
		mapWidth += (evt.getX() - dragStart[TR].x) * getDisplayPosition().getZoom();
		mapHeight -= (evt.getY() - dragStart[TR].y) * getDisplayPosition().getZoom();
		fetchImageFromServer();
		matchBoundsToMapCoordinates();
	}

	/**
	 * Records where inside the button the drag began; the matching release handler measures the
	 * drag from here.
	 */
	private void jTRSizeButtonMousePressed(java.awt.event.MouseEvent evt) {
		dragStart[TR].x = evt.getX();
		dragStart[TR].y = evt.getY();
	}

	/**
	 * Corner resize that keeps the right and bottom edges fixed. A drag dx to the right shrinks
	 * the width by dx times zoom and moves the centre right by half that, so the right edge stays.
	 * The vertical terms are the same as for the top-right button, so an upward drag makes the
	 * rectangle taller above a fixed bottom edge.
	 */
	private void jTLSizeButtonMouseReleased(java.awt.event.MouseEvent evt) {
		if (!isActive)
			return;
		mapLongitude += ((evt.getX() - dragStart[TL].x) * getDisplayPosition().getZoom()) / 2.0;
		mapLatitude -= ((evt.getY() - dragStart[TL].y) * getDisplayPosition().getZoom()) / 2.0;
		mapWidth -= (evt.getX() - dragStart[TL].x) * getDisplayPosition().getZoom();
		mapHeight -= (evt.getY() - dragStart[TL].y) * getDisplayPosition().getZoom();
		fetchImageFromServer();
		matchBoundsToMapCoordinates();
	}

	private void jTLSizeButtonMousePressed(java.awt.event.MouseEvent evt) {
		dragStart[TL].x = evt.getX();
		dragStart[TL].y = evt.getY();
	}

	/**
	 * Corner resize that keeps the left and top edges fixed. For example, a downward drag of 40
	 * pixels at zoom 0.001 adds 0.04 to mapHeight and lowers mapLatitude by 0.02, leaving the top
	 * (latitude plus half the height) unchanged.
	 */
	private void jBRSizeButtonMouseReleased(java.awt.event.MouseEvent evt) {
		if (!isActive)
			return;
		mapLongitude += ((evt.getX() - dragStart[BR].x) * getDisplayPosition().getZoom()) / 2.0;
		mapLatitude -= ((evt.getY() - dragStart[BR].y) * getDisplayPosition().getZoom()) / 2.0;
		mapWidth += (evt.getX() - dragStart[BR].x) * getDisplayPosition().getZoom();
		mapHeight += (evt.getY() - dragStart[BR].y) * getDisplayPosition().getZoom();
		fetchImageFromServer();
		matchBoundsToMapCoordinates();
	}

	/**
	 * Corner resize that keeps the right and top edges fixed: a horizontal drag changes the width
	 * opposite to its direction, and a vertical drag changes the height with its direction. In
	 * each case the centre moves by half the change, toward the dragged corner.
	 */
	private void jBLSizeButtonMouseReleased(java.awt.event.MouseEvent evt) {
		if (!isActive)
			return;
		mapLongitude += ((evt.getX() - dragStart[BL].x) * getDisplayPosition().getZoom()) / 2.0;
		mapLatitude -= ((evt.getY() - dragStart[BL].y) * getDisplayPosition().getZoom()) / 2.0;
		mapWidth -= (evt.getX() - dragStart[BL].x) * getDisplayPosition().getZoom();
		mapHeight += (evt.getY() - dragStart[BL].y) * getDisplayPosition().getZoom();
		fetchImageFromServer();
		matchBoundsToMapCoordinates();
	}

	private void jBLSizeButtonMousePressed(java.awt.event.MouseEvent evt) {
		dragStart[BL].x = evt.getX();
		dragStart[BL].y = evt.getY();
	}

	private void jBRSizeButtonMousePressed(java.awt.event.MouseEvent evt) {
		dragStart[BR].x = evt.getX();
		dragStart[BR].y = evt.getY();
	}

	/**
	 * The toggle's selected state means locked, so the layer is active exactly when the toggle is
	 * not selected.
	 */
	private void jLockButtonItemStateChanged(java.awt.event.ItemEvent evt) {
		setActive(!jLockButton.isSelected());
	}

	/**
	 * Shows the query panel built in initComponents in a dialog; nothing is fetched until its Load
	 * button is pressed.
	 */
	private void jLoadMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		DialogFrame.showWide(jWMSLoadPanel, this, "Load from a Web Mapping Service");
	}

	/**
	 * The old value false and the new value true always differ, so every call notifies each
	 * listener added through addCloseListener.
	 */
	private void jCloseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
		firePropertyChange("CLOSE_EVENT", false, true);
	}

	private void jRadioButton2ActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void jRadioButton3ActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void jBoundingBoxTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
	}

	/**
	 * A new query starts again from the default rectangle centred on the current view;
	 * resetMapCoordinates must come first so that the request and the new bounds both use it.
	 */
	private void jLoadButtonActionPerformed(java.awt.event.ActionEvent evt) {
		resetMapCoordinates();
		fetchImageFromServer();
		matchBoundsToMapCoordinates();
	}

	private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void jToolsButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Opens the menu just below the tools button, at its left edge.
		jToolsPopupMenu.show(jToolsButton, 0, jToolsButton.getHeight());
	}

	private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {
		firePropertyChange("CLOSE_EVENT", false, true);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy of the Graphics, so the alpha composite does not carry over to the
		// image and status text drawn afterwards on g.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(Color.WHITE);
		// The white wash is faint: 15 percent opaque while the layer is active and 5 percent while
		// it is locked, which shows the two states apart.
		g2.setComposite(isActive() ? alphaActive : alphaInactive);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
		// mapImage is null while a request runs and after a failed request, so the panel then
		// shows the status text roughly centred; otherwise the image is stretched to fill the
		// panel.
		if (getMapImage() == null) {
			g.setColor(Color.BLACK);
			g.drawString(getStatus(), getWidth() / 2 - 80, getHeight() / 2 - 8);
		} else
			g.drawImage(getMapImage(), 0, 0, getWidth(), getHeight(), null);
	}

	/**
	 * Centres the rectangle on the current view, or at 0,0 before any display position is set, and
	 * gives it the default size.
	 */
	private void resetMapCoordinates() {
		if (dp == null) {
			mapLatitude = 0;
			mapLongitude = 0;
		} else {
			mapLatitude = dp.getLatitude();
			mapLongitude = dp.getLongitude();
		}
		// These sizes are in radians, the same units as the centre; fetchImageFromServer turns 0.5
		// into about 28.6 degrees of longitude and latitude.
		mapWidth = 0.5;
		mapHeight = 0.5;
	}

	/**
	 * Turns the map rectangle into pixel bounds on the control layer by using the display's centre
	 * and zoom, where zoom is radians per pixel. It then moves the corner and close buttons to the
	 * new panel edges. It needs both a display position and a control layer; without either it
	 * uses the fixed fallback bounds.
	 */
	private void matchBoundsToMapCoordinates() {
		if (dp == null || getWorldControlLayer() == null) {
			setBounds(100, 100, 300, 200);
			revalidate();
			repaint();
			return;
		}
		// Worked example: if the layer is 800 pixels wide, the zoom is 0.001 and mapLongitude is
		// 0.1 east of the view centre, the rectangle's centre x is 100 + 400 = 500. Latitude is
		// subtracted the other way round, because screen y grows downward.
		int x = (int) ((mapLongitude - dp.getLongitude()) / dp.getZoom()) + getWorldControlLayer().getWidth() / 2;
		int y = (int) ((dp.getLatitude() - mapLatitude) / dp.getZoom()) + getWorldControlLayer().getHeight() / 2;
		int w = (int) (mapWidth / dp.getZoom());
		int h = (int) (mapHeight / dp.getZoom());
		// x and y are the rectangle's centre, so half the width and half the height are taken away
		// to get the top-left corner; with w = 500 and x = 500 the panel spans pixels 250 to 750.
		setBounds(x - w / 2, y - h / 2, w, h);
		jTLSizeButton.setLocation(0, 0);
		// Each corner button is inset by its own size, so it sits fully inside the panel at its
		// corner.
		jTRSizeButton.setLocation(w - jTRSizeButton.getWidth(), 0);
		jBLSizeButton.setLocation(0, h - jBLSizeButton.getHeight());
		jBRSizeButton.setLocation(w - jBRSizeButton.getWidth(), h - jBRSizeButton.getHeight());
		jCloseButton.setLocation(w - jCloseButton.getWidth() - 10, 10);
		revalidate();
		repaint();
	}

	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.ButtonGroup buttonGroup2;
	private javax.swing.JButton jBLSizeButton;
	private javax.swing.JButton jBRSizeButton;
	private javax.swing.JTextField jBoundingBoxTextField;
	private javax.swing.JButton jCancelButton;
	private javax.swing.JButton jCloseButton;
	private javax.swing.JMenuItem jCloseMenuItem;
	private javax.swing.JTextField jImageFormatTextField;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JTextField jLayersTextField;
	private javax.swing.JButton jLoadButton;
	private javax.swing.JMenuItem jLoadMenuItem;
	private javax.swing.JToggleButton jLockButton;
	private javax.swing.JTextField jMaxHeightTextField;
	private javax.swing.JTextField jMaxWidthTextField;
	private javax.swing.JRadioButton jRadioButton1;
	private javax.swing.JRadioButton jRadioButton2;
	private javax.swing.JRadioButton jRadioButton3;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JSeparator jSeparator3;
	private javax.swing.JTextField jServerTextField;
	private javax.swing.JButton jTLSizeButton;
	private javax.swing.JButton jTRSizeButton;
	private javax.swing.JTextArea jTextArea1;
	private javax.swing.JButton jToolsButton;
	private javax.swing.JPopupMenu jToolsPopupMenu;
	private javax.swing.JPanel jWMSLoadPanel;

	// ***************************************************************************
	// Handlers
	// ***************************************************************************

	private Point[] dragStart = { new Point(), new Point(), new Point(), new Point(), new Point(), new Point(), };

	/**
	 * Indexes into dragStart, so each drag source keeps its own start point: the panel body for
	 * moving, and one slot per corner button.
	 */
	private static final int MOVE = 0;
	private static final int TL = 1;
	private static final int TR = 2;
	private static final int BL = 3;
	private static final int BR = 4;

	/**
	 * SRC_OVER at these alphas blends the white fill over the world beneath rather than replacing
	 * it.
	 */
	private AlphaComposite alphaActive = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f);
	private AlphaComposite alphaInactive = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05f);

	// ***************************************************************************
	// Main Query
	// ***************************************************************************

	private BufferedImage mapImage = null;

	/**
	 * Gives the last fetched image, or null while a request runs or after it failed; it is written
	 * from the request thread.
	 */
	public BufferedImage getMapImage() {
		return mapImage;
	}

	/**
	 * Set while a request thread runs and cleared by that thread when it ends; a non-null value
	 * makes new fetch calls wait their turn.
	 */
	private Thread mapImageThread = null;
	/**
	 * Records that the rectangle changed during a running request, so that the request is made
	 * again for the rectangle as it then is.
	 */
	private boolean fetchAgain = false;

	/**
	 * Starts a background GetMap request for the current map rectangle and returns without
	 * waiting. Only one request runs at a time. A call made while mapImageThread is set is
	 * remembered, and the running request fetches again for the rectangle as it then is.
	 */
	private synchronized void fetchImageFromServer() {
		if (mapImageThread != null) {
			fetchAgain = true;
			return;
		}
		// Clearing the image first makes paintComponent show Fetching... and not the old image
		// drawn over the new rectangle.
		mapImage = null;
		setStatus("Fetching...");
		try {
			// The corners are the centre plus or minus half the size, turned from radians to
			// degrees. For example, a centre longitude of 0 with a width of 0.5 gives -0.25 and
			// 0.25 radians, that is about -14.32 and 14.32 degrees.
			double bx1 = mapLongitude - mapWidth / 2;
			bx1 = bx1 * 180.0 / Math.PI;
			double bx2 = mapLongitude + mapWidth / 2;
			bx2 = bx2 * 180.0 / Math.PI;
			double by1 = mapLatitude - mapHeight / 2;
			by1 = by1 * 180.0 / Math.PI;
			double by2 = mapLatitude + mapHeight / 2;
			by2 = by2 * 180.0 / Math.PI;
			// The query is built as request=GetMap, then layers, an empty styles value, srs
			// EPSG:4326 with transparent set to TRUE and the format, then width and height, then
			// bbox, all joined with &.
			String server = jServerTextField.getText() + "?request=GetMap";
			String layers = "layers=" + jLayersTextField.getText();
			String formatting = "styles=&srs=EPSG:4326&transparent=TRUE&format=" + jImageFormatTextField.getText();
			// The requested size is the panel's pixel size, capped by the two maximum fields. Both
			// fields must hold integer text, or Integer.parseInt throws NumberFormatException. The
			// callers run this before matchBoundsToMapCoordinates, so getWidth and getHeight still
			// give the panel size from before the change; a fetch made again when a running
			// request ends gives the size as it is then.
			String pixels = "width="
					+ Math.min(getWidth(), Integer.parseInt(jMaxWidthTextField.getText()))
					+ "&height="
					+ Math.min(getHeight(), Integer.parseInt(jMaxHeightTextField.getText()));
			// The four corners are sent as west, south, east, north in degrees, in that order.
			String bbox = "bbox=" + bx1 + "," + by1 + "," + bx2 + "," + by2;
			final URL wmsURL = new URL(server + "&" + layers + "&" + formatting + "&" + pixels + "&" + bbox);
			// The request runs off the calling thread, so mouse and display events return at once;
			// the thread writes mapImage and the status, and then repaints.
			mapImageThread = new Thread() {
				@Override
				public void run() {
					try {
						// A null result counts as a failure, and the request is tried at most
						// three times before the status reports that no image came back.
						mapImage = IOUtilities.loadURLAsImage(wmsURL);
						if (mapImage == null) // try again
							mapImage = IOUtilities.loadURLAsImage(wmsURL);
						if (mapImage == null) // and once more
							mapImage = IOUtilities.loadURLAsImage(wmsURL);
						if (mapImage == null)
							setStatus("No image from Web Mapping Service (WMS)");
						else
							setStatus("Ok");
					} catch (Exception e) {
						// An exception reads the response as text and shows the message between
						// the ServiceException tags; 18 is the length of the opening tag. If
						// either tag is missing, or this second read fails, the nested catch shows
						// the general error message instead.
						try {
							String error = IOUtilities.loadURLAsString(wmsURL);
							setStatus(error.substring(error.indexOf("<ServiceException>") + 18, error
									.indexOf("</ServiceException>")).trim());
						} catch (Exception e2) {
							setStatus("Invalid or unavailable Web Mapping Service (WMS)");
							e2.printStackTrace();
						}
					}
					// Clearing the thread reference here is what allows the next
					// fetchImageFromServer call to start a request, and a call made meanwhile
					// starts it now.
					synchronized (OverlayWMSLayer.this) {
						mapImageThread = null;
						if (fetchAgain) {
							fetchAgain = false;
							fetchImageFromServer();
						}
					}
					repaint();
				}
			};
			// Starts the request; mapImageThread stays set until the end of run, so a call made
			// meanwhile only sets fetchAgain.
			mapImageThread.start();
		} catch (MalformedURLException ex) {
		}
	}

	// ***************************************************************************
	// Managing World Location
	// ***************************************************************************

	private DisplayPosition dp;
	/**
	 * The listener added to the display position, which refetches and moves the layer on every
	 * view change.
	 */
	private ChangeListener dp_listener = null;

	@Override
	public DisplayPosition getDisplayPosition() {
		return dp;
	}

	/**
	 * Attaches the layer to a display position. It adds a change listener that refetches and
	 * re-lays out the layer on every pan or zoom, centres the rectangle on the current view, and
	 * fetches the first image. A null argument only clears dp, and no listener is added.
	 */
	@Override
	public void setDisplayPosition(DisplayPosition dp) {
		this.dp = dp;
		if (dp == null)
			return;
		// The fetch comes before the relayout, so the pixel size of the request is taken from the
		// panel bounds as they were before this change.
		this.dp_listener = new javax.swing.event.ChangeListener() {
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				fetchImageFromServer();
				matchBoundsToMapCoordinates();
			}
		};
		this.dp.addChangeListener(dp_listener);
		// Resetting comes after dp is stored, so that the rectangle is centred on the new view and
		// not on 0,0.
		resetMapCoordinates();
		fetchImageFromServer();
		matchBoundsToMapCoordinates();
	}

	/**
	 * The layer has no selectable objects, so every call throws and setObject ignores its
	 * argument.
	 */
	@Override
	public org.cymetix.api.object.RRObject getObject() {
		throw new IllegalArgumentException("OverlayGuideImage does not have a currently selected object.");
	}

	@Override
	public void setObject(org.cymetix.api.object.RRObject object) {
	}

	private WorldControlLayer worldControlLayer;

	@Override
	public WorldControlLayer getWorldControlLayer() {
		return worldControlLayer;
	}

	@Override
	public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
		this.worldControlLayer = worldControlLayer;
	}

	/**
	 * The depth is fixed at 100, so any value passed here has no effect.
	 */
	@Override
	public void setPreferredLayerDepth(int layer) {
	}

	@Override
	public int getPreferredLayerDepth() {
		return 100;
	}

	/**
	 * Returning false lets selections of world objects still happen while this layer is shown.
	 */
	@Override
	public boolean getShouldBlockObjectSelections() {
		return false;
	}

	/**
	 * True while the layer can be moved and resized; the lock toggle shows the opposite state.
	 */
	private boolean isActive = true;

	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Shows or hides all six controls, keeps the lock toggle in step, and attaches or detaches the
	 * mouse handler for moving. Only a real change of state adds or removes the handler, so it is
	 * never added twice.
	 */
	@Override
	public void setActive(boolean active) {
		boolean oldValue = isActive;
		isActive = active;
		// Changing the toggle calls setActive again through its item listener. Because isActive is
		// already assigned, that inner call sees no change, adds and removes nothing, and fires no
		// event, since property change events with equal values are not delivered.
		jLockButton.setSelected(!active);
		jBLSizeButton.setVisible(active);
		jBRSizeButton.setVisible(active);
		jTLSizeButton.setVisible(active);
		jTRSizeButton.setVisible(active);
		jToolsButton.setVisible(active);
		jCloseButton.setVisible(active);
		if (active && !oldValue) {
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
		} else if (!active && oldValue) {
			removeMouseListener(mouseHandler);
			removeMouseMotionListener(mouseHandler);
		}
		// Listeners added through addActivationListener receive the old and new states; the event
		// is not delivered when they are equal.
		firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
	}

	/**
	 * Moves the whole rectangle by the drag between press and release on the panel body. It is
	 * attached only while the layer is active.
	 */
	private transient MouseAdapter mouseHandler = new MouseAdapter() {
		@Override
		public void mousePressed(java.awt.event.MouseEvent evt) {
			dragStart[MOVE].x = evt.getX();
			dragStart[MOVE].y = evt.getY();
		}

		@Override
		public void mouseReleased(MouseEvent evt) {
			if (!isActive)
				return;
			// No halving here, unlike the corner handlers: the centre moves by the full drag, so a
			// 100 pixel drag right at zoom 0.001 adds 0.1 radians to mapLongitude and the size
			// stays the same.
			mapLongitude += ((evt.getX() - dragStart[MOVE].x) * getDisplayPosition().getZoom());
			mapLatitude -= ((evt.getY() - dragStart[MOVE].y) * getDisplayPosition().getZoom());
			fetchImageFromServer();
			matchBoundsToMapCoordinates();
		}
	};

	/**
	 * Registers a listener for the CLOSE_EVENT property, which the close button and the Close menu
	 * item fire; the owner is expected to remove the layer.
	 */
	@Override
	public synchronized void addCloseListener(java.beans.PropertyChangeListener listener) {
		addPropertyChangeListener("CLOSE_EVENT", listener);
	}

	@Override
	public synchronized void removeCloseListener(java.beans.PropertyChangeListener listener) {
		removePropertyChangeListener("CLOSE_EVENT", listener);
	}

	/**
	 * Registers a listener for the ACTIVATION_EVENT property, which setActive fires when the lock
	 * state changes.
	 */
	@Override
	public void addActivationListener(java.beans.PropertyChangeListener listener) {
		addPropertyChangeListener("ACTIVATION_EVENT", listener);
	}

	@Override
	public void removeActivationListener(java.beans.PropertyChangeListener listener) {
		removePropertyChangeListener("ACTIVATION_EVENT", listener);
	}

	/**
	 * Text that paintComponent shows while there is no image; it is also updated by the request
	 * thread.
	 */
	private String status = "No Web Mapping Service (WMS)";

	public String getStatus() {
		return status;
	}

	/**
	 * Repaints at once, so a status set by the request thread shows without waiting for another
	 * event.
	 */
	public void setStatus(String status) {
		this.status = status;
		repaint();
	}

	/**
	 * The map rectangle in radians: the two coordinates are its centre, and width and height are
	 * its full size in longitude and latitude.
	 */
	private double mapLatitude;
	private double mapLongitude;
	private double mapWidth;
	private double mapHeight;
}
