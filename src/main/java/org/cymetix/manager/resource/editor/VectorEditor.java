/*
 * A Swing toolbar and tree cell editor for a vector data source whose features are shown in a
 * sidebar tree and drawn on a GeoVectorLayer. Toolbar buttons add, pick, remove and filter
 * features, switch styles and the GeoJSON flavor, and write the source to disk; the tree cell
 * editor commits property edits back into the owning Feature and the data source. Most edit paths
 * end in notifyEditorListeners, which first refreshes the save button from hasUnsavedChanges and
 * then informs the sidebar. Some tasks temporarily swap in an alternate toolbar or sidebar pane
 * and restore the originals when they finish. Shared state such as selectedFeature, the node being
 * edited and the alternate toolbar is only set by the UI callbacks and read by later ones, so
 * those callbacks must happen in order.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.openide.util.NbBundle;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceViewer;
import org.cymetix.manager.resource.analysis.AddFromExtent;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.IdentifyNamedLocations;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.Pair;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.TerrainAdjustment;

/**
 * Acts both as the toolbar component (returned from getToolbarTools) and as the tree cell editor
 * with its own listener list; dataSource and layer are inherited fields and must be set before any
 * handler runs.
 */
public class VectorEditor extends AbstractBasicEditor implements SidebarTreeEditor.WithTreeStructureEditing {

    /**
     * Order matters: initComponents builds the widgets first, then the data source and layer are
     * attached, then widgets are adjusted to that source; the analysis actions read dataSource()
     * lazily, so they work even though it is set after the buttons are wired.
     */
    public VectorEditor(DataSource.ThatCanBeEditedWithFeatures dataSource, Layer layer) {
        initComponents();
        dataSource(dataSource);
        layer(layer);

        // one menu item per static Style constant
        jStylePopupMenu.removeAll();

        // Every static field of Style that holds a Style becomes a menu item; a field that can't
        // be read yields null, and null or non-Style values fail the instanceof filter and are
        // dropped.
        Arrays.stream(Style.class.getDeclaredFields()).filter(f -> Modifier.isStatic(f.getModifiers()))
                .map(f -> { try { return f.get(null); } catch (IllegalAccessException e) { return null; } })
                .filter(o -> o instanceof Style).map(o -> (Style) o)
                .forEach(style -> {
                    // The item text and the "style" metadata value both use the lowercased style
                    // name, so a style named "Basic" shows as "Use basic" and is stored as
                    // "basic".
                    JMenuItem jmi = new JMenuItem("Use " + style.name.toLowerCase());
                    jmi.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
                    jmi.addActionListener(evt -> {
                        ((GeoVectorLayer) layer()).clearStyles();
                        ((GeoVectorLayer) layer()).addStyle(style);
                        // The existing metadata object is copied into a builder and only the
                        // "style" key is added or replaced, leaving other metadata entries intact.
                        dataSource.metadata(Json.createObjectBuilder(dataSource.metadata()).add("style", style.name.toLowerCase()).build());
                        // The no-argument saveMetaData persists the metadata and sends a UI change
                        // event, not a data change event.
                        saveMetaData();
                    });
                    jStylePopupMenu.add(jmi);
                });

        // Only GeoJSON sources get the flavor selector, place-name identification and
        // add-from-extent; for any other source those three controls are hidden.
        if (dataSource instanceof GeoJSON geojson) {
            // Replaces the placeholder string model from initComponents with the enum values, so
            // the flavor handler's cast to GeoJSON.Flavor holds.
            jFlavorComboBox.setModel(new DefaultComboBoxModel(GeoJSON.Flavor.values()));
            // If this differs from the model's default first entry, Swing fires item events, which
            // run jFlavorComboBoxItemStateChanged and re-apply the same flavor.
            jFlavorComboBox.setSelectedItem(geojson.flavor());
            jFlavorComboBox.setEnabled(true);
        } else {
            jFlavorComboBox.setVisible(false);
            jIdentifyButton.setVisible(false);
            jAddFeatureFromExtentButton.setVisible(false);
        }

        // Starts the save button in step with the source; later refreshes happen in
        // notifyEditorListeners.
        jSaveButton.setEnabled(dataSource.hasUnsavedChanges());
    }

    /**
     * Builds and lays out every toolbar widget; the two fixed style items added here are discarded
     * by the constructor's removeAll.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jStylePopupMenu = new JPopupMenu();
        jUseBasicStyleMenuItem = new JMenuItem();
        jUseBasicLabelStyleMenuItem = new JMenuItem();
        jSaveButton = new JButton();
        jFlavorComboBox = new JComboBox<>();
        jStylePopupButton = new ToolPopupButton();
        jFilterButton = new JButton();
        jAddFeatureButton = new JButton();
        jAddFeatureFromSelectionButton = new JButton();
        jAddFeatureFromExtentButton = new JButton();
        jRemoveFeatureButton = new JButton();
        jIdentifyButton = new JButton();

        jUseBasicStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
        jUseBasicStyleMenuItem.setText("Use basic style");
        jUseBasicStyleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jUseBasicStyleMenuItemActionPerformed(evt);
            }
        });
        jStylePopupMenu.add(jUseBasicStyleMenuItem);

        jUseBasicLabelStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
        jUseBasicLabelStyleMenuItem.setText("Use basic style with labels");
        jUseBasicLabelStyleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jUseBasicLabelStyleMenuItemActionPerformed(evt);
            }
        });
        jStylePopupMenu.add(jUseBasicLabelStyleMenuItem);

        // Left-aligned flow with 5 pixel gaps and no vertical gap, so the buttons sit in one row
        // at their preferred sizes.
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        jSaveButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jSaveButton.setText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jSaveButton.text")); // NOI18N
        jSaveButton.setPreferredSize(new Dimension(60, 30));
        jSaveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        add(jSaveButton);

        jFlavorComboBox.setFont(new Font("Helvetica Neue", 0, 11));
        // Placeholder entries only; the constructor either swaps in the GeoJSON.Flavor model or
        // hides this box.
        jFlavorComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "GeoJSON-T", "GeoJSON", "MF-JSON", "LDF", "LD-JSON" }));
        jFlavorComboBox.setToolTipText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jFlavorComboBox.toolTipText")); // NOI18N
        jFlavorComboBox.setPreferredSize(new Dimension(105, 30));
        jFlavorComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jFlavorComboBoxItemStateChanged(evt);
            }
        });
        add(jFlavorComboBox);

        jStylePopupButton.setText("STYLE");
        jStylePopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
        jStylePopupButton.setMargin(new Insets(4, 0, 4, 0));
        jStylePopupButton.setMaximumSize(new Dimension(38, 25));
        jStylePopupButton.setMinimumSize(new Dimension(34, 25));
        // The popup opens below the button and lists the style items built in the constructor.
        jStylePopupButton.setPopDown(true);
        jStylePopupButton.setPopupMenu(jStylePopupMenu);
        jStylePopupButton.setPreferredSize(new Dimension(60, 30));
        add(jStylePopupButton);

        jFilterButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jFilterButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
        jFilterButton.setText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jFilterButton.text")); // NOI18N
        jFilterButton.setPreferredSize(new Dimension(100, 30));
        jFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jFilterButtonActionPerformed(evt);
            }
        });
        add(jFilterButton);

        jAddFeatureButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jAddFeatureButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddFeatureButton.setText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jAddFeatureButton.text")); // NOI18N
        jAddFeatureButton.setToolTipText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jAddFeatureButton.toolTipText")); // NOI18N
        jAddFeatureButton.setPreferredSize(new Dimension(80, 30));
        jAddFeatureButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddFeatureButtonActionPerformed(evt);
            }
        });
        add(jAddFeatureButton);

        jAddFeatureFromSelectionButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jAddFeatureFromSelectionButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddFeatureFromSelectionButton.setText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jAddFeatureFromSelectionButton.text")); // NOI18N
        jAddFeatureFromSelectionButton.setToolTipText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jAddFeatureFromSelectionButton.toolTipText")); // NOI18N
        jAddFeatureFromSelectionButton.setPreferredSize(new Dimension(190, 30));
        jAddFeatureFromSelectionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddFeatureFromSelectionButtonActionPerformed(evt);
            }
        });
        add(jAddFeatureFromSelectionButton);

        // setAction copies text and icon from the Action, so the setIcon and setText calls after
        // it are what the button finally shows.
        jAddFeatureFromExtentButton.setAction(jAddFromExtent);
        jAddFeatureFromExtentButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jAddFeatureFromExtentButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddFeatureFromExtentButton.setText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jAddFeatureFromExtentButton.text")); // NOI18N
        jAddFeatureFromExtentButton.setToolTipText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jAddFeatureFromExtentButton.toolTipText")); // NOI18N
        jAddFeatureFromExtentButton.setPreferredSize(new Dimension(170, 30));
        add(jAddFeatureFromExtentButton);

        jRemoveFeatureButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jRemoveFeatureButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/013.png"))); // NOI18N
        jRemoveFeatureButton.setToolTipText(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jRemoveFeatureButton.toolTipText")); // NOI18N
        // Stays disabled until select receives a tree selection that resolves to a feature node.
        jRemoveFeatureButton.setEnabled(false);
        jRemoveFeatureButton.setLabel(NbBundle.getMessage(VectorEditor.class, "VectorEditor.jRemoveFeatureButton.label")); // NOI18N
        jRemoveFeatureButton.setPreferredSize(new Dimension(110, 30));
        jRemoveFeatureButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRemoveFeatureButtonActionPerformed(evt);
            }
        });
        add(jRemoveFeatureButton);

        // As with add-from-extent, the Action must be set before the icon and text so the explicit
        // values below win.
        jIdentifyButton.setAction(jIdentifyPlaceNames);

        jIdentifyButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jIdentifyButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"))); // NOI18N
        jIdentifyButton.setText("IDENTIFY PLACE NAMES");
        jIdentifyButton.setPreferredSize(new Dimension(190, 30));
 
        add(jIdentifyButton);
    }

    /**
     * Switches into a map-picking mode: an in-map picker is added to the world display and the
     * toolbar is replaced by a select/cancel bar until either button ends the mode.
     */
    private void jAddFeatureFromSelectionButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jAddFeatureFromSelectionButtonActionPerformed
        JButton jSelectButton = new JButton("Select Object");
        JButton jCancelButton = new JButton("Cancel");
        JLabel jSelectedName = new JLabel("");

        FactoidMultiInMapEditor jInMapEditor = new FactoidMultiInMapEditor();
        jInMapEditor.setShowButtons(true);
        // Multi-select is allowed only in development mode; elsewhere at most one object can be
        // picked.
        jInMapEditor.setMultiSelectAllowed(IOUtilities.isDevelopment());
        jInMapEditor.setShowObjectNameInTooltip(true);
        jInMapEditor.setShowObjectExistenceInTooltip(false);
        jInMapEditor.setButtonDisabledIfObjectAlreadyExists(false);
        // People, bays and terrain adjustments are never offered; nations are excluded as well
        // unless running in development mode.
        jInMapEditor.addDisallowedTypeToFilter(Person.TYPE);
        jInMapEditor.addDisallowedTypesToFilter(Bay.TYPE, TerrainAdjustment.TYPE);

        if (!IOUtilities.isDevelopment()) {
            jInMapEditor.addDisallowedTypeToFilter(Nation.TYPE);
        }
        
        jInMapEditor.addSelectionListener(e -> {
            jSelectButton.setEnabled(jInMapEditor.getSelectionCount() > 0);

            // With 0 selections the label is empty, with 1 it shows "Selected " plus the object's
            // default display name, and with for example 3 it reads "Selected 3 objects".
            jSelectedName.setText(jInMapEditor.getSelectionCount() == 0 ? "" :
                jInMapEditor.getSelectionCount() == 1 ? "Selected " 
                    + jInMapEditor.getSelectedObject().name().getDisplaySpelling(Name.DisplayCondition.DEFAULT) :
                    "Selected " + jInMapEditor.getSelectionCount() + " objects");
        });
        ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(jInMapEditor);

        JPanel jSelectToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
        jSelectToolbar.setPreferredSize(new Dimension(650, 32));
        jSelectToolbar.add(new JLabel("Select an object from the map: "));
        jSelectToolbar.add(jSelectButton);
        jSelectToolbar.add(jCancelButton);
        jSelectToolbar.add(jSelectedName);
        // setAltToolbar sends a UI change event so the sidebar calls getToolbarTools again and
        // shows this bar in place of the editor.
        setAltToolbar(jSelectToolbar);

        jSelectButton.setIcon(new ToolIcon("019.png", 24));
        // Disabled until the selection listener reports at least one selected object.
        jSelectButton.setEnabled(false);
        jSelectButton.setPreferredSize(new Dimension(160, 26));
        jSelectButton.addActionListener(e -> {
            try {
                // Each picked object is converted to a Feature as of the timeline's current date,
                // not today's date.
                CalendarDate date = ApplicationFrame.getApplicationFrame().getWorldTimelineManager().getCurrentDate();
                // The stream converts and stores one object at a time, so if a later conversion
                // throws, the features already stored remain in the source and only the metadata
                // save is skipped.
                jInMapEditor.getSelectedObjects()
                    .stream().map(o -> Feature.fromRRObject(o, date))
                    .forEach(feature -> ((DataSource.ThatCanBeEditedWithFeatures) dataSource).update(feature));
                saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());

            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Conversion Error", JOptionPane.WARNING_MESSAGE);
                ex.printStackTrace();
            }
            // Runs after both success and failure, so the picker and alternate toolbar are always
            // removed once Select is pressed.
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jInMapEditor);
            clearAltToolbar();
        });

        jCancelButton.setIcon(new ToolIcon("017.png", 24));
        jCancelButton.setPreferredSize(new Dimension(100, 26));
        jCancelButton.addActionListener(e -> {
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jInMapEditor);
            clearAltToolbar();
        });
    }//GEN-LAST:event_jAddFeatureFromSelectionButtonActionPerformed

    /**
     * Adds an empty Feature at the current display position's location; the change is reported as
     * a data change without saving metadata.
     */
    private void jAddFeatureButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jAddFeatureButtonActionPerformed
        if (dataSource instanceof DataSource.ThatCanBeEditedWithFeatures dataSourceEditable) {
            DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
            dataSourceEditable.update(new Feature(dp.getLocation()));
            notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent());
        }
    }//GEN-LAST:event_jAddFeatureButtonActionPerformed

    /**
     * Unlike the reflection-built style items, this does not write a "style" key into the
     * metadata, only replaces the layer's styles and persists.
     */
    private void jUseBasicStyleMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jUseBasicStyleMenuItemActionPerformed
        ((GeoVectorLayer) layer).clearStyles();
        ((GeoVectorLayer) layer).addStyle(Style.BasicStyle);
        repaint();
        saveMetaData();
    }//GEN-LAST:event_jUseBasicStyleMenuItemActionPerformed

    private void jUseBasicLabelStyleMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jUseBasicLabelStyleMenuItemActionPerformed
        ((GeoVectorLayer) layer).clearStyles();
        ((GeoVectorLayer) layer).addStyle(Style.BasicStyleWithLabels);
        repaint();
        saveMetaData();
    }//GEN-LAST:event_jUseBasicLabelStyleMenuItemActionPerformed

    /**
     * The filter panel is shown in a modal dialog; each change it reports persists metadata and is
     * announced as a data change.
     */
    private void jFilterButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jFilterButtonActionPerformed
        JOptionPane.showMessageDialog(null, new DataSourceFilter(dataSource, 
            e -> saveMetaData(new SidebarTreeEditor.EditDataChangeEvent())), "Data Filter", JOptionPane.PLAIN_MESSAGE);
    }//GEN-LAST:event_jFilterButtonActionPerformed

    /**
     * Relies on select having stored the feature; the button's enabled state mirrors whether
     * selectedFeature is usable.
     */
    private void jRemoveFeatureButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRemoveFeatureButtonActionPerformed
        if (selectedFeature == null)
            return;

        if (dataSource instanceof DataSource.ThatCanBeEditedWithFeatures dataSourceEditable) {
            dataSourceEditable.delete(selectedFeature);
            jRemoveFeatureButton.setEnabled(false);
            // Clearing the field and disabling the button together keep a second click from
            // deleting the same feature again.
            selectedFeature = null;
            notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent());
        }
    }//GEN-LAST:event_jRemoveFeatureButtonActionPerformed

    /**
     * Writes the source to its file, then persists metadata; the data change event refreshes the
     * save button, which turns off once hasUnsavedChanges is false.
     */
    private void jSaveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jSaveButtonActionPerformed
        if (dataSource instanceof DataSource.ThatCanBeEdited editable) {
            try {
                editable.write();
                saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
            } catch (IOException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null,
                    "Can not save the data source to the file.",
                    "Save Error", 
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jSaveButtonActionPerformed

    /**
     * Reacts to every item event, including the deselect event that accompanies a selection
     * change, and each time applies whatever is currently selected.
     */
    private void jFlavorComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jFlavorComboBoxItemStateChanged
        if (dataSource instanceof GeoJSON geojson) {
            geojson.flavor((GeoJSON.Flavor) jFlavorComboBox.getSelectedItem());
            notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent());
        }
    }//GEN-LAST:event_jFlavorComboBoxItemStateChanged

    /**
     * Field initializers run before the constructor body, so these Actions already exist when
     * initComponents attaches them; the suppliers read the data source only when the action runs.
     */
    private final Action jIdentifyPlaceNames = new AnalysisAction(new IdentifyNamedLocations(() -> dataSource(), () -> this));
    private final Action jAddFromExtent = new AnalysisAction(new AddFromExtent(() -> dataSource(), () -> this));

/**
 * 
 * 
 *    DATA SOURCE SELECTION LISTENER
 * 
 * 
 */
    
    private Component alttoolbar = null;
    /**
     * Feature owning the tree node picked last; set by select and cleared after a removal.
     */
    private Feature selectedFeature = null;

    /**
     * Enables removal only for selections that resolve to a feature: path index 0 is the tree root
     * and index 1 a feature, so a path with 2 components names a feature directly.
     */
    @Override
    public void select(EventObject dataSourceSelectionEvent) {
        if (dataSourceSelectionEvent == null) {
            jRemoveFeatureButton.setEnabled(false);
        } else if (dataSourceSelectionEvent instanceof TreeSelectionEvent) {
            // Deeper selections such as a property node (3 or more components) disable removal;
            // selectedFeature keeps its earlier value but can't be used while the button is off.
            if (((TreeSelectionEvent) dataSourceSelectionEvent).getPath().getPathCount() > 2) {
                jRemoveFeatureButton.setEnabled(false);
                return;
            }

            // Selecting only the root (1 component) makes getPathComponent(1) throw, and a
            // non-Feature user object fails the cast; both are printed and leave the button state
            // unchanged.
            try {
                // get the feature from the tree
                selectedFeature =  (Feature) ((DefaultMutableTreeNode) ((TreeSelectionEvent) dataSourceSelectionEvent).getPath().getPathComponent(1)).getUserObject();
                jRemoveFeatureButton.setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While a task such as map picking is active, the sidebar shows only the alternate component
     * instead of this editor.
     */
    @Override
    public List<Component> getToolbarTools() {
        if (alttoolbar != null)
            return List.of(alttoolbar);
        else
            return List.of(this);
    }

    /**
     * Callers must call clearAltToolbar when their task ends, otherwise the normal toolbar stays
     * hidden.
     */
    public void setAltToolbar(Component alttoolbar) {
        this.alttoolbar = alttoolbar;
        notifyEditorListeners(new SidebarTreeEditor.EditUIChangeEvent());
    }

    public void clearAltToolbar() {
        this.alttoolbar = null;
        notifyEditorListeners(new SidebarTreeEditor.EditUIChangeEvent());
    }

    /**
     * Swaps the sidebar to the given pane and remembers the current pane, which must be a
     * DataSourceViewer or the cast fails before anything changes.
     */
    public void showAltSidebar(SidebarFullPane alt) {
        DataSourceViewer dsv = (DataSourceViewer) SidebarActions.getSidebar().getSidebarPane();
        SidebarActions.getSidebar().setSidebarPane(alt);

        // restore the data source viewer when the alternate pane closes
        alt.addCloseListener(e -> {
            dsv.setEditor(this);
            notifyEditorListeners(new SidebarTreeEditor.EditUIChangeEvent());
            editing(false);
            SidebarActions.getSidebar().setSidebarPane(dsv);
            editing(true);
        });
    }

    /**
     * Every event sent through here first recomputes the save button, so any code path that
     * reports an edit keeps it in step; the source must implement ThatCanBeEdited.
     */
    @Override
    protected void notifyEditorListeners(SidebarTreeEditor.EditEvent e) {
        jSaveButton.setEnabled(((DataSource.ThatCanBeEdited) dataSource).hasUnsavedChanges());
        super.notifyEditorListeners(e);
    }

/**
 * 
 * 
 *    DATA SOURCE EDIT LISTENER
 * 
 * 
 */
 
    @Override
    public void saveMetaData() {
        saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
    }

    /**
     * Persists the data source's metadata before notifying, so listeners reacting to the event see
     * the saved state.
     */
    @Override
    public void saveMetaData(SidebarTreeEditor.EditEvent e) {
        DataSourceMetaDataPersistence.saveMetaData(dataSource);
        notifyEditorListeners(e);
    }

    /**
     * Opens a full-pane editor for a child of a feature node: the category comes from the node's
     * lowercased label, e.g. "Geometry" becomes "geometry", but a linked Location forces
     * "geometry" and a linked When forces "when".
     */
    @Override
    public void handleCustomEditorAction(EditableTreeNode node) {
        if (dataSource instanceof DataSource.ThatCanBeEditedWithFeatures dataSourceEditable) {
            DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
            Feature feature = (Feature) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
            String category = node.getUserObject().toString().toLowerCase();

            if (node.linkedItem() != null && node.linkedItem() instanceof Location)
                category = "geometry";

            if (node.linkedItem() != null && node.linkedItem() instanceof When)
                category = "when";
        
            // Any other category opens nothing.
            switch (category) {
                case "geometry" : 
                    showAltSidebar(new VectorGeometryEditor(dataSourceEditable, feature, dp, e -> notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent())));
                    break;
                case "when" :
                    showAltSidebar(new WhenEditor(dataSourceEditable, feature, dp, e -> notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent())));
                    break;
            }
        }
    }

    /**
     * Adds a property with key "new" and an empty value to the feature that is the node's parent,
     * stores the feature and reports a data change so the tree shows the new entry.
     */
    @Override
    public void handleAddElementAction(EditableTreeNode node) {
        if (dataSource instanceof DataSource.ThatCanBeEditedWithFeatures dataSourceEditable) {
            Feature feature = (Feature) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
            feature.properties.put("new", "");
            dataSourceEditable.update(feature);
            notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent());
        }
    }

/**
 * 
 * 
 *    CELL EDITOR
 * 
 * 
 */
    private PropertyPanel jProperty = new PropertyPanel();
    /**
     * Feature and tree node of the property currently open in jProperty; both are set by
     * getTreeCellEditorComponent and read by getCellEditorValue.
     */
    private Feature featureBeingEdited = null;
    private DefaultMutableTreeNode nodeBeingEdited = null;

    /**
     * Property keys that can be viewed but never edited in the tree.
     */
    private static final List readOnlyKeys = List.of("type");

    /**
     * Editing starts only in editing mode and only from a mouse event on a JTree landing on a Pair
     * node; keyboard or programmatic triggers always return false.
     */
    @Override
    public boolean isCellEditable(EventObject e) {
        if (!isEditing()) return false;

        if (e instanceof MouseEvent me && e.getSource() instanceof JTree jTree) {
            TreePath path = jTree.getPathForLocation(me.getX(), me.getY());
            if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode dmtn) {
                if (dmtn.getUserObject() instanceof Pair property) {
                    if (readOnlyKeys.contains(property.key().toString()))
                        return false;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Component getTreeCellEditorComponent(JTree jTree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

        // editor for property pairs
        if (value instanceof DefaultMutableTreeNode dmtn && dmtn.getUserObject() instanceof Pair property) {
            jProperty.setPair(property);
            jProperty.addActionListener(e -> stopCellEditing());
            nodeBeingEdited = dmtn;
            // find the feature that owns this property
            featureBeingEdited = Arrays.stream(dmtn.getPath())
                    .filter(o -> o instanceof DefaultMutableTreeNode)
                    .map(o -> (DefaultMutableTreeNode) o)
                    .map(n -> n.getUserObject())
                    .filter(o -> o instanceof Feature)
                    .map(o -> (Feature) o)   
                    .findFirst().orElse(null); 
            return jProperty;
        }
    
        // if it's not a property pair, return a label as a cell editor
        JLabel l = (JLabel) jTree.getCellRenderer().getTreeCellRendererComponent(jTree, value, true, expanded, leaf, row, true);
        return l;
    }

    /**
     * Refuses to end the edit when the updated pair has no key or the data source does not allow
     * that key, leaving the editor open.
     */
    @Override
    public boolean stopCellEditing() {
        if (!jProperty.getUpdatedPair().hasKey()) return false;

        if (dataSource instanceof DataSource.ThatCanBeEditedWithFeatures dataSourceEditable) {
            if (!dataSourceEditable.isAllowed(jProperty.getUpdatedPair().getKey().toString())) return false;
        }

        // Iterates over a copy so listeners that remove themselves while handling the event do not
        // disturb the loop; Swing's tree UI responds by reading getCellEditorValue, where the
        // change is applied.
        List.copyOf(cellListeners).forEach(
            l -> l.editingStopped(new ChangeEvent(nodeBeingEdited)));

        return true;
    }

    @Override
    public void cancelCellEditing() {
        // Cancelling only informs listeners; the feature, the source and the tree node keep their
        // values.
        List.copyOf(cellListeners).forEach(
            l -> l.editingCanceled(new ChangeEvent(nodeBeingEdited)));
    }

    /**
     * Applies the edit: parent1 is the user object of the property's parent node and parent2 that
     * of its grandparent, which Feature.set uses with the original and updated pairs to place the
     * change.
     */
    @Override
    public Object getCellEditorValue() {
        if (dataSource instanceof DataSource.ThatCanBeEditedWithFeatures dataSourceEditable &&
            (featureBeingEdited != null && nodeBeingEdited != null)) {
            Object parent1 = ((DefaultMutableTreeNode) nodeBeingEdited.getParent()).getUserObject();
            Object parent2 = ((DefaultMutableTreeNode) nodeBeingEdited.getParent().getParent()).getUserObject();

            featureBeingEdited.set(parent2, parent1, jProperty.getOriginalPair(), jProperty.getUpdatedPair());
            dataSourceEditable.updateProperty(featureBeingEdited, jProperty.getOriginalPair(), jProperty.getUpdatedPair());
            // Replacing the node's user object makes the tree show the new pair without being
            // rebuilt.
            nodeBeingEdited.setUserObject(jProperty.getUpdatedPair());

            jSaveButton.setEnabled(((DataSource.ThatCanBeEdited) dataSource).hasUnsavedChanges());
            notifyEditorListeners(new SidebarTreeEditor.EditDataChangeEvent());
        }

        // Returns the updated pair even when no change could be applied because no feature or node
        // was recorded.
        return (jProperty.getUpdatedPair());
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return (true);
    }

    /**
     * Listeners registered by the tree; notified by stopCellEditing and cancelCellEditing.
     */
    private ArrayList<CellEditorListener> cellListeners = new ArrayList<>();

    @Override
    public void addCellEditorListener(CellEditorListener l) {
        cellListeners.add(l);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        cellListeners.remove(l);
    }

/**
 * 
 * 
 *    SWING UI OBJECTS
 * 
 * 
 */
    private JComboBox<String> jFlavorComboBox;
    private JButton jAddFeatureButton;
    /**
     * Hidden for sources that are not GeoJSON, like jIdentifyButton.
     */
    private JButton jAddFeatureFromExtentButton;
    private JButton jAddFeatureFromSelectionButton;
    private JButton jFilterButton;
    private JButton jRemoveFeatureButton;
    /**
     * Enabled exactly when the data source reports unsaved changes, refreshed on each editor
     * event.
     */
    private JButton jSaveButton;
    private JMenuItem jUseBasicLabelStyleMenuItem;
    private JMenuItem jUseBasicStyleMenuItem;
    private ToolPopupButton jStylePopupButton;
    private JPopupMenu jStylePopupMenu;
    private JButton jIdentifyButton;

}
