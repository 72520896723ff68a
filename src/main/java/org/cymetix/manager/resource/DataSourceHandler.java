package org.cymetix.manager.resource;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import jakarta.json.JsonObject;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.FileChooser;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.json.JSONException;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.Project;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.RRWorldFile;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.WorldDataSourceLayer;
import org.cymetix.manager.resource.collection.GeoCollection;
import org.cymetix.manager.resource.collection.GeoCollectionRegistry;
import org.cymetix.manager.resource.collection.MapDataSource;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.resource.editor.GenericEditor;
import org.cymetix.manager.resource.editor.GeorectifiableImageEditor;
import org.cymetix.manager.resource.editor.action.ChangeDate;
import org.cymetix.manager.resource.editor.action.Rename;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.type.UnresolvedDataSource;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.BasicWorldControl;
import org.cymetix.manager.util.UIReference;

/** This class is the on-screen GUI listener for a single datasource within the sidebar.
 *
 * The sidebar visually displays DataSource objects to the user.
 *  A DataSource has a Layer. An appearance on the map.
 *  A DataSource has a DataSourceEditor. A set of options for changing the display of the layer.
 *
 * A DataSourceHandler is the GUI display of a DataSource within the sidebar, including the proper buttons
 * for the user to view or edit it.
 *
 * When a user requests to view or edit a specific data source, a full-sized DataSourceViewer is opened
 * with its editor and layer, which also displays the editor options.
 */

public class DataSourceHandler extends BasicWorldControl {
	
	public static final String LAYER_PROPERTY = "layer";
	public static final String OPACITY_PROPERTY = "opacity";
	public static final String NAME_PROPERTY = "dataSourceName";
	
	private static Logger log = Logger.getLogger(DataSourceHandler.class.getSimpleName());
	static private final FlatSVGIcon missingDSIcon = new FlatSVGIcon("org/cymetix/manager/palette/feather/alert_circle_icon.svg");

	/**
	 * Builds the controls, then wires the in-map viewer and the name button. The constructor's
	 * setActive(false) returns at once, because no layer exists yet.
	 */
	public DataSourceHandler() {
		initComponents();
		setRoundedCorners(false);
		setPreferredLayerDepth(200);
		
		setActive(false);
		
		revalidate();
		repaint();
		
		// Re-lay the viewer whenever it is added to or moved within a container, so it takes its
		// new host's size.
		inMapLayerViewer.addHierarchyListener(e -> {
			layoutInMapLayerViewer();
		});
		
		inMapLayerViewer.addComponentListener(resizeListener);
		
		jNameButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// Popup triggers are checked on both press and release, because Swing platforms
				// report them on one or the other. A popup press never starts an order adjustment.
				if (showNamePopupMenu(evt)) return;
				
				nameButtonWasDragged = false;
				
				if (SwingUtilities.isLeftMouseButton(evt)) {
					if (layerManager != null) {
						layerManager.beginDataSourceOrderAdjustment(DataSourceHandler.this);
					}
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent evt) {
				// The popup can fire on release after a left press has already begun an order
				// adjustment, so it is finished here before returning.
				if (showNamePopupMenu(evt)) {
					if (layerManager != null) {
						layerManager.finishDataSourceOrderAdjustment(DataSourceHandler.this);
					}
					return;
				}
				
				if (SwingUtilities.isLeftMouseButton(evt)) {
					if (layerManager != null) {
						layerManager.finishDataSourceOrderAdjustment(DataSourceHandler.this);
					}
				}
			}
		});
	}
	
	/** A Runnable to be called whenever the layer for this given datasource is painted. 
	 * Lays out and repaints the in-map viewer on the event dispatch thread.
	 */
	private final Layer.DeferredPaintListener paintlistener = () -> {
		// Posted to the event dispatch thread so this listener may be called from any thread that
		// paints the layer.
		SwingUtilities.invokeLater(() -> {
			layoutInMapLayerViewer();
			getInMapLayerViewer().repaint();
		});
	};
	
	// Variables declaration - do not modify
	private JMenuItem jChangeDateMenuItem;
	private JMenuItem jChangeFilenameMenuItem;
	private JButton jCloseButton;
	private JMenuItem jGoToDateMenuItem;
	private JButton jNameButton;
	private JPopupMenu jNamePopupMenu;
	private JPopupMenu.Separator jNamePopupSeparator;
	private JMenuItem jMoveToMenuItem;
	private JSlider jOpacitySlider;
	private JButton jViewButton;
	private JPanel jViewPanel;
	private JMenuItem jZoomToMenuItem;
	
	// End of variables declaration
	private void initComponents() {

		jNamePopupMenu = new JPopupMenu();
		jGoToDateMenuItem = new JMenuItem();
		jMoveToMenuItem = new JMenuItem();
		jZoomToMenuItem = new JMenuItem();
		jNamePopupSeparator = new JPopupMenu.Separator();
		jChangeDateMenuItem = new JMenuItem();
		jChangeFilenameMenuItem = new JMenuItem();
		jNameButton = new JButton();
		jViewPanel = new JPanel();
		jOpacitySlider = new JSlider();
		jViewButton = new JButton();
		jCloseButton = new JButton();

		setBackground(UIManager.getDefaults().getColor("Panel.foreground"));
		// The handler's own hierarchy changes also re-lay the in-map viewer. This covers being
		// attached to or detached from the sidebar.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent evt) {
				formHierarchyChanged(evt);
			}
		});

		jGoToDateMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jGoToDateMenuItem.setText("Go to Date...");
		jGoToDateMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jGoToDateMenuItemActionPerformed(evt);
			}
		});
		jNamePopupMenu.add(jGoToDateMenuItem);

		jMoveToMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/215.png"))); // NOI18N
		jMoveToMenuItem.setText("Move To...");
		jMoveToMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMoveToMenuItemActionPerformed(evt);
			}
		});
		jNamePopupMenu.add(jMoveToMenuItem);

		jZoomToMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/220.png"))); // NOI18N
		jZoomToMenuItem.setText("Zoom To...");
		jZoomToMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jZoomToMenuItemActionPerformed(evt);
			}
		});
		jNamePopupMenu.add(jZoomToMenuItem);
		jNamePopupMenu.add(jNamePopupSeparator);

		// setAction replaces the item's text, so the label is set after it.
		jChangeDateMenuItem.setAction(jChangeDate);
		jChangeDateMenuItem.setText("Change Date...");
		jNamePopupMenu.add(jChangeDateMenuItem);

		jChangeFilenameMenuItem.setAction(jRename);
		jChangeFilenameMenuItem.setText("Change Filename...");
		jNamePopupMenu.add(jChangeFilenameMenuItem);

		jNameButton.setBackground(UIManager.getDefaults().getColor("Panel.background"));
		jNameButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/110.png"))); // NOI18N
		jNameButton.setText("Label");
		jNameButton.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
		jNameButton.setBorderPainted(false);
		jNameButton.setHorizontalAlignment(SwingConstants.LEFT);
		jNameButton.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent evt) {
				jNameButtonMouseDragged(evt);
			}
		});
		jNameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jNameButtonActionPerformed(evt);
			}
		});
		add(jNameButton, java.awt.BorderLayout.CENTER);

		jViewPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 5));

		jOpacitySlider.setMajorTickSpacing(20);
		jOpacitySlider.setMinorTickSpacing(10);
		jOpacitySlider.setPaintTicks(true);
		jOpacitySlider.setSnapToTicks(true);
		jOpacitySlider.setToolTipText("Set the opacity of the im-map layer for this data source.");
		jOpacitySlider.setMaximumSize(new java.awt.Dimension(80, 25));
		jOpacitySlider.setMinimumSize(new java.awt.Dimension(80, 25));
		jOpacitySlider.setPreferredSize(new java.awt.Dimension(80, 25));
		jOpacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				jOpacitySliderStateChanged(evt);
			}
		});
		jViewPanel.add(jOpacitySlider);

		jViewButton.setFont(new Font("Helvetica Neue", Font.PLAIN, 11)); // NOI18N
		jViewButton.setText("VIEW");
		jViewButton.setToolTipText("View the details of the data source, including editing tools.");
		jViewButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jViewButton.setBorderPainted(false);
		jViewButton.setContentAreaFilled(false);
		jViewButton.setMaximumSize(new java.awt.Dimension(40, 25));
		jViewButton.setMinimumSize(new java.awt.Dimension(36, 25));
		jViewButton.setPreferredSize(new java.awt.Dimension(40, 25));
		jViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jViewButtonActionPerformed(evt);
			}
		});
		jViewPanel.add(jViewButton);
		jViewButton.getAccessibleContext().setAccessibleDescription("");

		jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
		jCloseButton.setToolTipText("Remove the data source from this world. The metadata will be saved if you re-add it.");
		jCloseButton.setBorder(null);
		jCloseButton.setBorderPainted(false);
		jCloseButton.setContentAreaFilled(false);
		jCloseButton.setFocusable(false);
		jCloseButton.setMargin(new Insets(0, 0, 0, 0));
		jCloseButton.setMaximumSize(new java.awt.Dimension(22, 25));
		jCloseButton.setMinimumSize(new java.awt.Dimension(22, 25));
		jCloseButton.setPreferredSize(new java.awt.Dimension(22, 25));
		jCloseButton.setVerticalAlignment(SwingConstants.TOP);
		jCloseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jCloseButtonActionPerformed(evt);
			}
		});
		jViewPanel.add(jCloseButton);

		add(jViewPanel, java.awt.BorderLayout.EAST);
	}

/** Removes this data source from the current world. Errors are printed and the handler stays open.
 * 
 * @param evt GUI action triggering the data source removal.
 */
	private void jCloseButtonActionPerformed(ActionEvent evt) {
		// Failures are only printed. Because removeFromWorld restores the world and skips
		// CLOSE_EVENT when it throws, the handler stays open and attached.
		try {
			removeFromWorld();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Programmatically cause the removal of this datasource from the open world I/O file.
	 * The datasource is first removed from the working world, then the world file is written.
	 * If the disk update fails, the datasource is added back in-memory, the error is thrown,
	 * and this handler is not closed.
	 * 
	 * @throws IOException errors reading or writing the world I/O file.
	 * @throws JSONException errors within the JSON object of the world I/O file.
	 */
	void removeFromWorld() throws IOException, JSONException {
		// Order matters. The in-memory world is edited first and written second. Listeners are
		// removed and CLOSE_EVENT is fired only after the write succeeds. A failed write re-adds
		// the data source and rethrows, leaving the handler fully attached.
		RRWorldFile rrworld = Directory.getCurrentWorld().persistence().getRRWorldFile();
		rrworld.removeDataSource(datasource);
		try {
			rrworld.write();
		} catch (IOException | RuntimeException ex) {
			rrworld.addDataSource(datasource); // undo the failed edit
			throw ex;
		}
		if (worldControlLayer != null) worldControlLayer.removeComponentListener(resizeListener);
		if (getDisplayPosition() != null) {
			getDisplayPosition().removeChangeListener(displayPositionListener);
		}
		firePropertyChange("CLOSE_EVENT", false, true);
	}

	private void formHierarchyChanged(HierarchyEvent evt) {
		layoutInMapLayerViewer();
	}

	private void jOpacitySliderStateChanged(ChangeEvent evt) {
		// The slider runs from 0 to 100, so a value of 50 gives an opacity of 0.5.
		float opacity = jOpacitySlider.getValue() / 100.0f;
		// This also ends the loop that starts when setOpacity moves the slider: the echoed event
		// finds the layer already at that opacity.
		if (opacity == layer.opacity()) return; // no change
		
		setOpacity(opacity);
		// The producer keeps the opacity too, so a layer rebuilt later by updateLayer starts at
		// the same value. saveMetaData then persists it.
		if (datasource instanceof DataSource.ThatCanCreateALayer layerproducer) {
			layerproducer.opacity(opacity);
		}
		layer.opacity(opacity);
		editor.saveMetaData();
	}

	private void jNameButtonActionPerformed(ActionEvent evt) {
		// The flag is reset on the first click after a drag, so only that click is swallowed.
		if (nameButtonWasDragged) {
			nameButtonWasDragged = false;
			return; // ignore clicks at the end of parent list dragging
		}
		jViewButtonActionPerformed(evt);
	}

	private void jGoToDateMenuItemActionPerformed(ActionEvent evt) {
		// A data source without a date does nothing.
		if (datasource == null || getDisplayPosition() == null) return;
		
		datasource.date().ifPresent((date) -> {
			getDisplayPosition().addAction(new DisplayPositionAction(date));
		});
	}

	private void jMoveToMenuItemActionPerformed(ActionEvent evt) {
		if (layer instanceof GeorectifiableLayer image && getDisplayPosition() != null) {
			getDisplayPosition().addAction(image.toDPA(), false);
		}
	}

	private void jZoomToMenuItemActionPerformed(ActionEvent evt) {
		if (layer instanceof GeorectifiableLayer image && getDisplayPosition() != null) {
			getDisplayPosition().addAction(new DisplayPositionAction(
					new Coordinate(image.getCenterLatitude(), image.getCenterLongitude()),
					getZoomToFit(image)
					), false);
		}
	}

	/** This user interface button is used to open the data source's viewing and editing panel for this item.
	 * When the data source's file or URL is missing or invalid, or the data source is unresolved,
	 * the user is instead presented with options to replace, remove, or leave the missing data source.
	 * 
	 * @param evt GUI event triggering the button click.
	 */
	private void jViewButtonActionPerformed(ActionEvent evt) {
		// Any exception while probing the source counts as missing. The repair dialog is then
		// shown instead of the viewer.
		boolean exists = false;
		try {exists = datasource.source().exists();} catch (Exception ex) {exists = false;}
		
		if (!exists || datasource instanceof UnresolvedDataSource) {
			Object[] choices = {"Select a Replacement...", "Remove the Data Source", "Leave the Data Source"};
			Object defaultChoice = choices[0];
			
			int result = JOptionPane.showOptionDialog(
					null,
					"The file or URL for this data source is missing, invalid, or has moved.\n"
					+ "Select a replacement while keeping its saved settings, remove it from\n"
					+ "this world, or leave it until the original location is restored.",
					"Data Source Location Missing",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE,
					null,
					choices,
					defaultChoice
					);
			
			// A result of 2 means "Leave", and -1 means the dialog was closed. Both fall through
			// to the return with nothing changed.
			if (result == 0) {
				// attempt to open file chooser or select a different source for the datasource file/URL.
				Source source = datasource.source();
				// Local file sources get a native file chooser. Any other protocol opens a
				// DataSourceSelector in the sidebar, which reports its choice to
				// replaceDataSource.
				if (source.getProtocol() == Source.Protocol.FILE || source.getProtocol() == Source.Protocol.USERHOME) {
					chooseReplacementFile(source);
				} else {
					SidebarActions.getSidebar().setSidebarPane(
							new DataSourceSelector(this::replaceDataSource)
							);
				}
			} else
				if (result == 1) jCloseButtonActionPerformed(null);
			return;
		}
		
		// The data source is good, we can set the sidebar pane to view the details:
		
		if (exists && jNameButton.getIcon() == missingDSIcon) { // the file is back; refresh the handler
		    setDataSource(datasource);
		}
		
		SidebarActions.getSidebar().setSidebarPane(
				new DataSourceViewer(getDataSource(), getEditor(), getLayer())
				.projectSyncRecommended(projectSyncRecommended)
				);
	}
	
	/** Presents the user with a file chooser so they can select the
	 * missing or invalid data source file replacement, or cancel.
	 * 
	 * @param source source of the original data source, to assist in replacement source choice. Not null.
	 */
	private void chooseReplacementFile(Source source) {
		File previousFile = null;
 		// An unresolvable path leaves originalFile null. The chooser then opens with no starting
 		// folder, name or extension filter.
 		try {previousFile = source.toFile();} catch (Exception e1) {}
 		final File originalFile = previousFile;
 		
 		// The JavaFX FileChooser must be created and shown on the JavaFX application thread. The
 		// chosen file is then handed back to the Swing event dispatch thread.
 		Runnable openChooser = () -> {
            try {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Locate Data Source File");

                // Start in the original file's folder and offer a filter for its extension
                if (originalFile != null) {
                    File directory = originalFile.getParentFile();
                    if (directory != null && directory.isDirectory()) chooser.setInitialDirectory(directory);
                    if (!originalFile.getName().isBlank()) chooser.setInitialFileName(originalFile.getName());

                    String name = originalFile.getName();
                    int extensionStart = name.lastIndexOf('.');
                    // This requires a dot that is neither the first nor the last character.
                    // ".hidden" and "name." get no extension filter.
                    if (extensionStart > 0 && extensionStart < name.length() - 1) {
                        String originalExtension = name.substring(extensionStart + 1);
                        if (originalExtension.matches("[A-Za-z0-9]+")) {
                            // For example, "Map.TIF" gives the filter "TIF files (*.tif)" with the
                            // patterns *.TIF, *.tif and *.TIF, so matching works whatever the
                            // case.
                            String extension = originalExtension.toLowerCase(java.util.Locale.ROOT);
                            FileChooser.ExtensionFilter sameExtension =
                                    new FileChooser.ExtensionFilter(
                                            extension.toUpperCase(java.util.Locale.ROOT) + " files (*." + extension + ")",
                                            "*." + originalExtension,
                                            "*." + extension,
                                            "*." + extension.toUpperCase(java.util.Locale.ROOT));
                            chooser.getExtensionFilters().add(sameExtension);
                            chooser.setSelectedExtensionFilter(sameExtension);
                        }
                    }
                }

                // "All Files" is added after the extension filter, so the same-extension filter
                // stays the one selected.
                FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Files", "*");
                chooser.getExtensionFilters().add(allFilter);

                // Show open dialog
                File selectedFile = chooser.showOpenDialog(null);

                if (selectedFile != null) {
                    // Callback on EDT
                    SwingUtilities.invokeLater(() -> {
                        try {
                            DataSource replacement = DataSource.fromSource(new Source(selectedFile));
                            // fromSource returning null means no data source type accepted the
                            // file. This is reported without altering the world.
                            if (replacement == null) {
                                JOptionPane.showMessageDialog(this, "The selected file is not a supported data source.", "Data Source Error", JOptionPane.ERROR_MESSAGE);
                            } else replaceDataSource(replacement);
                        } catch (Exception ex2) {
                            log.log(Level.SEVERE, "Could not load a replacement file", ex2);
                            JOptionPane.showMessageDialog(this, "Could not load the selected file:\n" + ex2.getMessage(), "Data Source Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                }
            } catch (Exception ex1) {
                log.log(Level.SEVERE, "Could not select a replacement file", ex1);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Could not access the selected file:\n" + ex1.getMessage(), "Data Source Error", JOptionPane.ERROR_MESSAGE));
            }
        };

        // Run on JavaFX thread
        try {
        	// runLater throws IllegalStateException when the JavaFX toolkit is not yet running.
        	// Creating a JFXPanel starts it. Turning off implicit exit keeps the runtime alive
        	// after the chooser, the only JavaFX window, closes.
        	Platform.runLater(openChooser);
        } catch (IllegalStateException ex) {
        	new JFXPanel(); // initialize platform
            Platform.setImplicitExit(false);
            Platform.runLater(openChooser);
        }
	}
	
	/** Copy the persisted configuration from a missing or unavailable data source into a newly built replacement
	 * from the user's selection, then swap the replacement for the old datasource in the open world.
	 * 
	 * @param replacement user selection repair option new data source, potentially with the same configuration settings.
	 */
	private void replaceDataSource(DataSource replacement) {
		if (replacement == null) return;
		
		try {
			DataSource oldDataSource = datasource;
			// The old data source's summary JSON is the carrier for its saved settings. Common
			// properties are applied first. Type-specific settings follow, and if they fail the
			// failure is only logged, so the repair still goes through.
			JsonObject currentSummary = oldDataSource.toSummaryJSON().build();
			DataSource.initValidCommonPropertiesFromSummaryJSON(replacement, currentSummary);
			try {
				replacement.initFromSummaryJSON(currentSummary);
			} catch (RuntimeException ex) {
				log.warning("Could not restore datasource-specific settings while repairing "
						+ oldDataSource.name() + ": " + ex.getMessage());
			}
			oldDataSource.description().ifPresent(replacement::description);
			replacement.initializedFromSummary(true);
			
			if (getDisplayPosition() != null) {
				getDisplayPosition().removeChangeListener(displayPositionListener);
			}
			// The layer and editor are cleared before setDataSource. setDataSource builds a new
			// editor only when editor is null, and updateLayer builds a layer only when layer is
			// null.
			setLayer(null);
			editor = null;
			setDataSource(replacement);
			
			RRWorldFile rrworld = Directory.getCurrentWorld().persistence().getRRWorldFile();
			// In the world file, the old entry is removed and the replacement added before
			// writing.
			rrworld.removeDataSource(oldDataSource);
			rrworld.addDataSource(replacement);
			rrworld.write();
			
			DataSourceMetaDataPersistence.getRecentList().remove(oldDataSource);
			DataSourceMetaDataPersistence.getRecentList().add(replacement);
			// The replacement is added to the pinned list only when the old source was pinned, so
			// pinning is carried over rather than granted.
			if (DataSourceMetaDataPersistence.getPinnedList()
					.stream().anyMatch((pinned) -> pinned.equals(oldDataSource))) {
				DataSourceMetaDataPersistence.getPinnedList().remove(oldDataSource);
				DataSourceMetaDataPersistence.getPinnedList().add(replacement);
			}
			
			// This opens the viewer for the replacement. If the replacement is also missing, the
			// repair dialog appears again.
			jViewButtonActionPerformed(null);
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Could not replace data source location", ex);
			JOptionPane.showMessageDialog(this,
					"The replacement data source could not be loaded:\n" + ex.getMessage(),
					"Data Source Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void jNameButtonMouseDragged(MouseEvent evt) {
		// Only drags with the left button held move the handler.
		if ((evt.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) return;			
		
		nameButtonWasDragged = true;
		
		// This is the pointer's offset from the handler's vertical centre, in units of handler
		// height plus 4 pixels. With a height of 30, a pointer 40 pixels below centre gives 40 /
		// 34 = 1, while 20 pixels gives 0.
		int dy = (int)((evt.getLocationOnScreen().getY() - (getLocationOnScreen().getY() + getHeight() / 2)) / (getHeight() + 4));
		// The result is clamped to -1, 0 or 1, so each drag event moves the handler at most one
		// place.
		dy = (dy < 0) ? -1 : ((dy > 0) ? 1 : 0);
		
		layerManager.adjustDataSourceOrder(this, dy);
	}
	
	// Dragging the datasource name button moves this handler within the GUI list
	// of active data sources. The click that ends a drag is ignored.
	private boolean nameButtonWasDragged = false;
	
	private boolean showNamePopupMenu(MouseEvent evt) {
		if (!evt.isPopupTrigger()) return false;
		
		matchNamePopupMenuToDataSource();
		jNamePopupMenu.show(jNameButton, evt.getX(), evt.getY());
		return true;
	}
	
	private void matchNamePopupMenuToDataSource() {
		// Menu items are enabled freshly each time the popup opens, because the data source, layer
		// and display position can change between openings.
		boolean canGoToDate = datasource != null && datasource.date().isPresent() && getDisplayPosition() != null;
		boolean hasGeographicInformation = hasGeographicInformation();
		
		jGoToDateMenuItem.setEnabled(canGoToDate);
		jMoveToMenuItem.setEnabled(hasGeographicInformation);
		jZoomToMenuItem.setEnabled(hasGeographicInformation);
		jChangeDateMenuItem.setEnabled(datasource != null && editor != null);
		jChangeFilenameMenuItem.setEnabled(isMovableLocalDataSource());
	}
	
	private boolean hasGeographicInformation() {
		if (!(layer instanceof GeorectifiableLayer image) || getDisplayPosition() == null) return false;
		
		// Both extents must be finite and positive, so getZoomToFit never divides a zero or NaN
		// extent into the display size.
		return Double.isFinite(image.getCenterLatitude())
				&& Double.isFinite(image.getCenterLongitude())
				&& Double.isFinite(image.getWidthLongitude())
				&& Double.isFinite(image.getHeightLatitude())
				&& image.getWidthLongitude() > 0
				&& image.getHeightLatitude() > 0;
	}
	
	private boolean isMovableLocalDataSource() {
		if (datasource == null || datasource.source() == null) return false;
		
		Source source = datasource.source();
		if (source.getProtocol() != Source.Protocol.FILE && source.getProtocol() != Source.Protocol.USERHOME) return false;
		
		try {
			File file = source.toFile();
			File parent = file.getParentFile();
			// Renaming needs write access to the file and to its parent directory.
			return file.isFile() && file.canWrite() && parent != null && parent.canWrite();
		} catch (Exception ex) {
			return false;
		}
	}
	
	private double getZoomToFit(GeorectifiableLayer image) {
		Rectangle displayBounds = ApplicationFrame.getApplicationFrame().getDisplay().getBounds();
		// Zoom is the extent per display pixel on each axis, and the larger value is used so both
		// axes fit. For example, 2 degrees across 1000 pixels gives 0.002, and 1 degree over 400
		// pixels gives 0.0025, so 0.0025 is used. A zero-sized display gives 0 on the X axis and
		// divides by 600 on the Y axis instead.
		double zoomX = displayBounds.width > 0 ? image.getWidthLongitude() / displayBounds.width : 0;
		double zoomY = displayBounds.height > 0 ? image.getHeightLatitude() / displayBounds.height : image.getHeightLatitude() / 600d;
		double zoom = Math.max(zoomX, zoomY);
		// Any unusable result falls back to the height divided by 600.
		if (Double.isNaN(zoom) || Double.isInfinite(zoom) || zoom <= 0) {
			zoom = image.getHeightLatitude() / 600d;
		}
		zoom = Math.max(0.4e-8, Math.min(zoom, 0.003926990816987242)); // clamp to the supported zoom range
		return zoom;
	}
	
	private final Action jRename = new Rename(() -> getDataSource(), () -> getEditor());
	private final Action jChangeDate = new ChangeDate(() -> getDataSource(), () -> getEditor());
	
/** This view is shown in-map, as it is located in a WorldLayer, that extends JLayeredPane.
 *  This view draws all of the in-map representations for a specific dataSource.
 */
	final private DataSourceInMapViewer inMapLayerViewer = new DataSourceInMapViewer(paintlistener);
	private Font labelfont = new Font("Arial", Font.PLAIN, 10);
	
	public DataSourceInMapViewer getInMapLayerViewer() { return inMapLayerViewer; }
	
/** Layout the in-map viewer within the world map and repaint the affected area.
 * 
 * This method sizes the in-map layer viewer to its host layer and repaints the union of
 * its old and new bounds.
 */
	private void layoutInMapLayerViewer() {
		Container layerHost = inMapLayerViewer.getParent();
		// Nothing is laid out until there is a display position, a host container and a layer.
		if (getDisplayPosition() == null || layerHost == null || layer == null) return;
		Rectangle oldBounds = inMapLayerViewer.getBounds();
		// Size the viewer to the whole data-source overlay layer. The georectifiable layer
		// itself decides where it is painted in that space.
		inMapLayerViewer.setBounds(0, 0, layerHost.getWidth(), layerHost.getHeight());
		inMapLayerViewer.revalidate();

		// Repaint the union so moving a plotted image removes its previous pixels
		// before drawing it in the new place.
		Rectangle dirtyBounds = oldBounds.union(inMapLayerViewer.getBounds());
		if (inMapLayerViewer.getParent() != null) {
			inMapLayerViewer.getParent().revalidate();
			inMapLayerViewer.getParent().repaint(dirtyBounds.x, dirtyBounds.y, dirtyBounds.width, dirtyBounds.height);
		} else {
			inMapLayerViewer.repaint();
		}
	}
	
/** Configures the (enabled/visible)-ness of all buttons and controls to match the state of the linked datasource,
 * as well as updating the data source dependent graphical components.
 */
	private void matchControlStatesToDataSource() {
		// Show the opacity slider only if there is a layer for this datasource.
		jOpacitySlider.setVisible(layer != null);
		jNameButton.setVisible(datasource != null);
		jNameButton.setEnabled(datasource != null);
		boolean unresolved = datasource instanceof UnresolvedDataSource;
		
		if (datasource != null) {
			String name = datasource.name();
			String previousName = displayedDataSourceName;
			jNameButton.setText(unresolved ? "Repair: " + name : name);
			// The tooltip follows the name only while it still shows the previous name, or is
			// unset. Tooltips for a missing file, a repair or a layer error are kept.
			if (jNameButton.getToolTipText() == null || java.util.Objects.equals(jNameButton.getToolTipText(), previousName)) {
				jNameButton.setToolTipText(name);
			}
			if (layer != null) layer.name(name);
			displayedDataSourceName = name;
			// A PropertyChangeEvent is not delivered when the old and new names are equal and
			// non-null, so repeated refreshes stay quiet.
			firePropertyChange(NAME_PROPERTY, previousName, name);
		}
		
		jNameButton.setBackground(unresolved ? UIReference.COLOR_WARNING : UIManager.getDefaults().getColor("Panel.background"));
		// The warning colours take priority, then the active highlight, then plain black.
		jNameButton.setForeground(unresolved ? UIReference.COLOR_ERROR : isActive ? Color.orange.darker() : Color.BLACK);
		
		// Pinned data sources cannot be closed.
		jCloseButton.setVisible(datasource == null || (datasource != null && !datasource.isPinned()));
	}
	
	/** Applies the layer depth to this handler and its in-map viewer, and asks the hosting
	 * data source layer to recheck the viewer's depth.
	 */
	@Override
	public void setPreferredLayerDepth(int layer) {
		super.setPreferredLayerDepth(layer);
		inMapLayerViewer.setPreferredLayerDepth(layer);
		// The hosting data-source layer re-sorts the viewer to its new depth. Before the viewer is
		// attached, only the depth value is stored.
		if (inMapLayerViewer.getParent() instanceof WorldDataSourceLayer layers) {
			layers.recheckLayerDepth(inMapLayerViewer);
		}
	}

/** Listener for the map view center coordinate and zoom level.
 * Lays out and repaints the in-map viewer whenever the display position changes.
 */
	private final ChangeListener displayPositionListener = e -> {
		layoutInMapLayerViewer();
		inMapLayerViewer.repaint();
	};
	
	/** This is a reference to the Parent JLayeredPane that has the scrolling map.
	 * controls created here as part of this handler may need to know its size.
	 */
	private WorldControlLayer worldControlLayer = null;
	@Override
	public WorldControlLayer getWorldControlLayer() { return worldControlLayer; }
	@Override
	public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
		// Setting the same layer again returns early, so the resize listener is never added twice.
		// Passing null detaches both listeners.
		if (this.worldControlLayer == worldControlLayer) return;
		WorldControlLayer oldWorldControlLayer = this.worldControlLayer;
		this.worldControlLayer = worldControlLayer;
		if (worldControlLayer != null)
			worldControlLayer.addComponentListener(resizeListener); 
		else {
			if (oldWorldControlLayer != null) oldWorldControlLayer.removeComponentListener(resizeListener);
			if (getDisplayPosition() != null) getDisplayPosition().removeChangeListener(displayPositionListener);
		}
	}
	/** Listener for a resize of the layer that is hosting this GUI control.
	 * When that happens, layout the in-map viewer.
	 */
	ComponentListener resizeListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			layoutInMapLayerViewer();
		}
	};
	
	/** This is a reference to the Parent Panel of all the DataSourceHandler buttons and other controls.
	 * Controls created here as part of this handler may need to get information from the parent
	 * Layer Manager.
	 */
	private DataSourceManager layerManager = null;
	public DataSourceManager getLayerManager() { return layerManager; }
	public void setLayerManager(DataSourceManager layerManager) { 
		this.layerManager = layerManager;
		// Clearing the manager also detaches the resize and display-position listeners.
		if (this.layerManager == null) {
			if (worldControlLayer != null) worldControlLayer.removeComponentListener(resizeListener);
			if (getDisplayPosition() != null) getDisplayPosition().removeChangeListener(displayPositionListener);		
		}
	}
	
	// Pane Rendering Interface Implementation
	@Override
	public boolean getShouldBlockObjectSelections() { return false; }
	
	private boolean isActive = false;
	private boolean activationInterlock = false;
	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public final void setActive(boolean active) {
		// The interlock stops ACTIVATION_EVENT listeners from re-entering setActive. Handlers
		// whose layer is neither georectifiable nor vector never change their active state.
		if (activationInterlock) return;
		if (layer == null || !(layer instanceof GeorectifiableLayer || layer instanceof GeoVectorLayer)) return;
		activationInterlock = true;
		try {
			boolean oldValue = isActive;
			isActive = active;
			matchControlStatesToDataSource();
			firePropertyChange("ACTIVATION_EVENT", oldValue, isActive); // for any interested listeners
		} finally {
			activationInterlock = false;
		}
	}
	
	@Override
	public synchronized void addCloseListener(PropertyChangeListener listener) {
		addPropertyChangeListener("CLOSE_EVENT", listener);
	}
	@Override
	public synchronized void removeCloseListener(PropertyChangeListener listener) {
		removePropertyChangeListener("CLOSE_EVENT", listener);
	}
	@Override
	public void addActivationListener(PropertyChangeListener listener) {
		addPropertyChangeListener("ACTIVATION_EVENT", listener);
	}
	@Override
	public void removeActivationListener(PropertyChangeListener listener) {
		removePropertyChangeListener("ACTIVATION_EVENT", listener);
	}
	
	// Datasource handling
	
	private DataSource datasource = null;
	private String displayedDataSourceName;
	public DataSource getDataSource() { return datasource; }
	public void refreshMetadata() {
		matchControlStatesToDataSource();
		revalidate();
		repaint();
	}
	public void setDataSource(DataSource d) {
		log.fine("Attaching data source to UI handler");
		
		DataSource oldDataSource = datasource;
		datasource = d;
		// Called before updateLayer, so activation is judged against the layer already held.
		setActive(false);
		// Persisted metadata is loaded into the data source before the layer, icon and editor are
		// built from it.
		DataSourceMetaDataPersistence.loadMetaData(datasource);

		updateLayer();
		
		log.fine("Configuring details of UI handler");
		jNameButton.setText(datasource.name());
		jNameButton.setToolTipText(datasource.name());
		
		// Get the icon of the data source. If it implements generic methods for icon
		// inspection, then use this first:
		if (datasource.getClass().getAnnotation(DataSource.Icon.class) != null) {
			// SVG icons are loaded as vectors. Other images are scaled to 24x24.
			if (datasource.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg"))
				jNameButton.setIcon(new FlatSVGIcon(datasource.getClass().getAnnotation(DataSource.Icon.class).value()));
			else
				jNameButton.setIcon(new ImageIcon(Source.getIcon(datasource.getClass().getAnnotation(DataSource.Icon.class).value()).getScaledInstance(24, 24, Image.SCALE_SMOOTH)));
		} else {
			// Otherwise, set it to a generic document icon:
			jNameButton.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg"));
		}
		// Later branches override the annotation icon. Unresolved sources take the warning look
		// first. For http sources, the last registered collection whose host matches wins. Missing
		// local files get the alert icon. A "project" metadata key overrides all of these and
		// disables the close button.
		if (datasource instanceof UnresolvedDataSource) {
			jNameButton.setIcon(UIReference.ICON_WARNING);
			jNameButton.setText("Repair: " + datasource.name());
			jNameButton.setBackground(UIReference.COLOR_WARNING);
			jNameButton.setForeground(UIReference.COLOR_ERROR);
			jNameButton.setToolTipText("Click to select a replacement file or URL and repair this data source.");
		} else if (datasource.source().toString().startsWith("http")) {
			try { // look for a known host match
				for (GeoCollection c : GeoCollectionRegistry.registry) {
					if (c.url().isPresent() && c.url().get().getHost().equals(datasource.source().toURL().getHost())) {
						jNameButton.setIcon( c.icon() );
					}
				}
			} catch (IOException e1) { /* no-op */ }
		} else if (datasource.source().getProtocol() == Source.Protocol.FILE || datasource.source().getProtocol() == Source.Protocol.USERHOME) {
			try {
				if (!datasource.source().exists()) {
					jNameButton.setIcon(missingDSIcon);
					jNameButton.setToolTipText("The file associated with this datasource can no longer be located.");
				}
			}catch (Exception ex) {
				jNameButton.setIcon(missingDSIcon);
				jNameButton.setToolTipText("The saved file path for this datasource is invalid.");
			}
		}
		if (datasource.metadata() != null && datasource.metadata().containsKey("project")) {
			jNameButton.setIcon(new ImageIcon(Project.DEFAULTICON));
			jCloseButton.setEnabled(false);
			jCloseButton.setToolTipText("This datasource is part of the parent project.");
		}

/* The Editor Chain for a Data Source
*
*    If the data source class has a @DataSource.Editor annotation, construct that editor,
*    first for an editable data source, then for one editable with features.
*    Otherwise, a MapDataSource gets a GenericEditor.
*    Otherwise, try for the default editor of a GeorectifiableImage.
*	In case any of these fail, generate a GenericEditor that contains all available properties of the DataSource.
*/
	if (editor == null && oldDataSource != datasource) {
		if (datasource.getClass().getAnnotation(DataSource.Editor.class) != null) {
			// The editor class must have a constructor taking the given interface and a Layer. The
			// layer may still be null here, because updateLayer builds it in the background.
			try { // editor type 1
				editor = (DataSourceEditor)datasource.getClass().getAnnotation(DataSource.Editor.class).value()
					.getConstructor(DataSource.ThatCanBeEdited.class, Layer.class).newInstance(datasource, layer);
			} catch (Exception e1) {
				try { // editor type 2
					editor = (DataSourceEditor)datasource.getClass().getAnnotation(DataSource.Editor.class).value()
							.getConstructor(DataSource.ThatCanBeEditedWithFeatures.class, Layer.class).newInstance(datasource, layer);
				} catch (Exception e11) {
					e11.printStackTrace();
					editor = new GenericEditor(datasource, layer); // show a default generic editor panel
				}
			}
		} else {
			if (datasource instanceof MapDataSource) {
				editor = new GenericEditor(datasource, layer);
			} else {
				// Otherwise, assume a georectifiable image
				try {
					editor = new GeorectifiableImageEditor(datasource, layer, this);
				} catch (Exception e1) {
					log.severe("DATA SOURCE PROBLEM: " + datasource.name());
					e1.printStackTrace();
					editor = new GenericEditor(datasource, layer); // show a default generic editor panel
				}
			}
		}
		
		editor.addEditorListener(e -> {
			log.fine("DSH editor edit listener " + datasource.name());
				// layer recreation sometimes needed after an edit:
				boolean dataSourceRequestedEdit = 
						e instanceof DataSourceEditor.EditSourceChangeEvent e_sc && e_sc.dataSource != datasource;
				if (dataSourceRequestedEdit) {
					setLayer(null); // clear in-map viewer
					editor.dataSource(((DataSourceEditor.EditSourceChangeEvent)e).dataSource); // update visual outcome
					setDataSource(((DataSourceEditor.EditSourceChangeEvent)e).dataSource); // update where it is associated
				}
 				// SidebarTreeEditor data changes drop the layer, so the following updateLayer
 				// builds a fresh one.
 				if (e instanceof SidebarTreeEditor.EditDataChangeEvent) setLayer(null); // clear the layer so it is rebuilt
				
 				if (!dataSourceRequestedEdit) { // setDataSource() above already updated the layer
 					updateLayer();
 				}
				layoutInMapLayerViewer();
				refreshMetadata();
				
				DataSourceMetaDataPersistence.getRecentList().add(datasource); // after a final edit
				
				if (inMapLayerViewer.getParent() != null) {
					inMapLayerViewer.getParent().repaint();
				} else {
					inMapLayerViewer.repaint();
				}
		});
	}

	matchControlStatesToDataSource();
	}	
	
	private Layer layer = null; // a single graphical map layer for a screen rendering of the data source
	public Layer getLayer() { return layer; }
	protected void setLayer(Layer layer) {
		// datasource must be set before this is called, because the log line reads its name.
		log.fine("DSH setLayer() " + datasource.name());
		Layer oldLayer = this.layer;
		if (oldLayer == layer) return;
		// The display-position listener is held only while a layer exists. It is removed for the
		// old layer and added for the new one.
		if (oldLayer != null && getDisplayPosition() != null) getDisplayPosition().removeChangeListener(displayPositionListener);
		this.layer = layer;
		this.inMapLayerViewer.layer(layer);
		if (layer != null) {
			if (getDisplayPosition() != null) getDisplayPosition().addChangeListener(displayPositionListener);
			// The viewer's alpha is copied from the new layer, so a layer's opacity must be set
			// before it is passed in.
			setOpacity(layer.opacity());
			layoutInMapLayerViewer();
		}
		matchControlStatesToDataSource();
		repaint();
		firePropertyChange(LAYER_PROPERTY, oldLayer, layer);
	}
	private void updateLayer() {
		// Layouts that need external services get no in-map layer here.
		if (datasource instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl) {
			if (dsl.layout() != null && dsl.layout().requiresExternalServices()) return;
		}
		// A layer is built only when none exists. Callers must clear it with setLayer(null) to
		// force a rebuild.
		if (layer == null && datasource instanceof DataSource.ThatCanCreateALayer dataSourceL) {
			// toLayer runs off the event dispatch thread. All results and errors are applied back
			// on that thread.
			Thread.ofVirtual().start(() -> { // build the layer off the event dispatch thread
				try {
					log.info(() -> "Updated data source " + datasource.name() + " has an in-map layer. Creating that layer in a virtual background thread now.");
					Layer newLayer = dataSourceL.toLayer();
					if (newLayer != null) SwingUtilities.invokeLater(() -> {
						log.info(() -> "In-map layer has been created.");
						// The opacity is applied before setLayer, which copies the layer's opacity
						// into the viewer.
						newLayer.opacity(dataSourceL.opacity());
						setLayer(newLayer);
						jOpacitySlider.setVisible(true);
						this.setOpacity(dataSourceL.opacity());
						if (editor != null) editor.layer(newLayer);
						// a DataSourceViewer shown in the sidebar also needs the new layer
						if (SidebarActions.getSidebar().getSidebarPane() instanceof DataSourceViewer dsv) dsv.setLayer(newLayer);
						layoutInMapLayerViewer();
						matchControlStatesToDataSource();
					});
					else SwingUtilities.invokeLater(() -> {
						jOpacitySlider.setVisible(false); // no layer could be created for the data source
						matchControlStatesToDataSource();
					});
				} catch (DataSource.MissingDataException ex) {
					SwingUtilities.invokeLater(() -> { // explain why it doesn't yet have a view
						jNameButton.setToolTipText("There is no in-map layer. " + ex.getMessage());
						jOpacitySlider.setVisible(false);
						matchControlStatesToDataSource();
					});
				} catch (Exception ex) {
					SwingUtilities.invokeLater(() -> { // explain why it doesn't yet have a view (an actual error)
						jNameButton.setForeground(Color.red);
						jNameButton.setToolTipText("There is no in-map layer. " + ex.getMessage());
						jOpacitySlider.setVisible(true);
						matchControlStatesToDataSource();
						ex.printStackTrace();
					});
				}
			});
		
		} else {
			matchControlStatesToDataSource();
		}
	}
	
	private DataSourceEditor editor = null; // a set of tools for altering the on-screen visual layer of a data source
	public DataSourceEditor getEditor() { return editor; }
	
	/** Sets the opacity of the in-map layer viewer.
	 * 
	 * @param opacity opacity 0.0 to 1.0 to set for the layer
	 * @throws IllegalArgumentException opacity outside range 0.0 to 1.0
	 */
	public void setOpacity(double opacity) {
		// For example, 1.5 is rejected before any state changes.
		if (opacity < 0 || opacity > 1.0) throw new IllegalArgumentException("ImageOverlay opacity must be between 0.0 and 1.0");
		double oldOpacity = inMapLayerViewer.alpha().getAlpha();
		this.inMapLayerViewer.alpha((float)opacity);
		// The slider is set only when its value differs. This keeps slider events from feeding
		// back endlessly; for example, 0.5 sets the slider to 50.
		if (jOpacitySlider.getValue() != (int)Math.round(opacity * 100)) jOpacitySlider.setValue((int)Math.round(opacity * 100));
		if (inMapLayerViewer.getParent() != null) {
			inMapLayerViewer.getParent().revalidate();
			inMapLayerViewer.getParent().repaint();
		}
		this.repaint();
		firePropertyChange(OPACITY_PROPERTY, oldOpacity, opacity);
	}
	public double getOpacity() { return inMapLayerViewer.alpha().getAlpha(); }
	
	private boolean projectSyncRecommended = false;
	public boolean projectSyncRecommended() { return projectSyncRecommended; }
	/** Sets whether the handler should recommend synchronizing the current datasource with the saved project or world.
	 * The value is passed on to the DataSourceViewer opened from this handler.
	 * 
	 * @param projectSyncRecommended true if a sync of some type is recommended (default false).
	 */
	public void projectSyncRecommended(boolean projectSyncRecommended) { this.projectSyncRecommended = projectSyncRecommended; }
}
