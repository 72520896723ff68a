/*
 * Builds a Swing panel, usually shown in a modal dialog, for editing the field list of a data
 * source's DataLayout. Each layout field becomes a tree node in a NetBeans Outline, with its
 * public reflected properties as child rows and validation suggestions inserted above them.
 * FieldRowModel supplies the value and position columns and writes edits back by reflection. Most
 * actions change the layout held by the data source, either by editing its datalayout list or by
 * replacing it, then call initLayout to rebuild the tree and outline model, and then notify
 * saveListener. The fields dataSource, layout, outlineModel, rootNode and treeModel are shared by
 * all handlers and replaced on each rebuild.
 */
package org.cymetix.manager.resource.layout;

import jakarta.json.Json;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;
import org.netbeans.swing.outline.RenderDataProvider;
import org.netbeans.swing.outline.RowModel;
import org.openide.util.Exceptions;
import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.edit.RecordCellRenderer_old;
import org.cymetix.manager.resource.layout.edit.RecordFieldCellEditor_old;
import org.cymetix.manager.resource.layout.edit.RecordPositionCellEditor;
import org.cymetix.manager.resource.type.custom.SlaveVoyages;

/**
 * A GUI editor that allows a user to assign data field definitions (fields)
 * and a mapping (RecordPositions) of data delivered by a live data source
 * to those fields.
 *
 * Pass in a DataSource. You can also pass a ChangeListener that will be
 * notified when the set of fields or any field changes.
 */
public class DataLayoutEditor_old extends JPanel {
    private static java.util.logging.Logger log = java.util.logging.Logger.getLogger(DataLayoutEditor_old.class.getSimpleName());

    private Box.Filler filler1;
    private JPanel jAddPanel;
    private JButton jButton7;
    private JButton jButton8;
    private JButton jButton9;
    private JPanel jEditPanel;
    private JScrollPane jEditScrollPane;
    private JButton jExportLayoutButton;
    private JScrollPane jFieldScrollPane;
    private Outline jFieldTreeTable;
    private JButton jImportLayoutButton;
    private JButton jLearnAboutLayoutsButton;
    private JButton jMoveDownFieldButton;
    private JButton jMoveUpFieldButton;
    private JPanel jOtherFieldEditingPanel;
    private JButton jPresetButton;
    private JButton jRemoveFieldButton;
    private JSplitPane jSplitPane1;
    private JButton jSuggestButton;
    private JToolBar jToolBar1;

    /**
     * Builds only the component tree; no data source is attached until the public constructor runs
     * initLayout. The divider is placed 150 pixels left of the panel's current width.
     */
    private DataLayoutEditor_old() {
        initComponents();

        // place divider relative to the panel width
        this.jSplitPane1.setDividerLocation(this.getWidth() - 150);


    }

    public DataLayoutEditor_old(final DataSource s, final ChangeListener saveListener) {
        this();

        this.saveListener = saveListener;
        // Sets dataSource; if the source cannot hold a layout, dataSource stays null and only a
        // message is printed.
        initLayout(s);

        // place divider relative to the panel width
        this.jSplitPane1.setDividerLocation(this.getWidth() - 150);

        // add options to add other fields
        jAddPanel.removeAll();
        // Adds one button per public nested class of DataLayout that carries WhenToUse. The
        // unchecked cast assumes each such class is a DataLayout.Field subtype, and AddFieldAction
        // reads that annotation for its tooltip.
        Arrays
            .stream(DataLayout.class.getClasses())
            .filter(c -> c.isAnnotationPresent(MetaDataAnnotations.WhenToUse.class))
            .forEach(c -> jAddPanel.add(new JButton(new AddFieldAction((Class<? extends DataLayout.Field>) c))));

    }
    /**
     * Opens the editor with a draft field mapped to the given column, unless some field already
     * has a RecordPosition.Column with that index; in that case the layout is shown unchanged.
     */
    public DataLayoutEditor_old(final DataSource s, final ChangeListener saveListener, final int column) {
        this(s,saveListener);

        // Compares only the index of Column positions; fields without a position or with another
        // kind of position never match.
        boolean isColumnAlreadyPresent = dataSource.layout().datalayout.stream()
            .anyMatch(f -> f.position != null && f.position instanceof RecordPosition.Column && ((RecordPosition.Column) f.position).index == column);

        if (!isColumnAlreadyPresent) {
            // add new column and position
            DataLayout.Field newField = new DataLayout.DraftField().from(new RecordPosition.Column(column));
            // The draft is appended, so it becomes the last field, and initLayout is rerun to show
            // it.
            dataSource.layout().datalayout.add(newField);

            // redraw and start edit
            initLayout(dataSource.layout());
            // Deferred so editing starts after the rebuilt model is installed; the row passed is
            // the field's list index, and column 1 is the value column, where a draft shows its
            // SET TYPE cell.
            SwingUtilities.invokeLater(() -> jFieldTreeTable.editCellAt(dataSource.layout().datalayout.indexOf(newField), 1));
        }
    }
    /**
     * Same as the column variant, but matches any RecordPosition with equals, so the position
     * class decides what counts as a duplicate.
     */
    public DataLayoutEditor_old(final DataSource s, final ChangeListener saveListener, final RecordPosition position) {
        this(s,saveListener);

        boolean isPositionAlreadyPresent = dataSource.layout().datalayout.stream()
            .anyMatch(f -> f.position != null && f.position.equals(position));

        if (!isPositionAlreadyPresent) {
            // add new field at the position
            DataLayout.Field newField = new DataLayout.DraftField().from(position);
            dataSource.layout().datalayout.add(newField);

            // redraw and start edit
            initLayout(dataSource.layout());
            SwingUtilities.invokeLater(() -> jFieldTreeTable.editCellAt(dataSource.layout().datalayout.indexOf(newField), 1));
        }
    }

    /** Show in a modal dialog */
    public static void show(final DataSource dataSource, final ChangeListener saveListener) {
        // Wraps the source in a new editor; the editor writes changes into the data source as they
        // happen.
        DataLayoutEditor_old.show(new DataLayoutEditor_old(dataSource, saveListener));
    }
    /** Show in a modal dialog with an initially marked column */
    public static void show(final DataSource dataSource, final ChangeListener saveListener, final int column) {
        DataLayoutEditor_old.show(new DataLayoutEditor_old(dataSource, saveListener, column));
    }
    /** Show in a modal dialog with an initially marked position */
    public static void show(final DataSource dataSource, final ChangeListener saveListener, final RecordPosition position) {
        DataLayoutEditor_old.show(new DataLayoutEditor_old(dataSource, saveListener, position));
    }
    /**
     * Blocks until closed. The single Apply option only closes the dialog because its return value
     * is ignored; messageType -1 is JOptionPane.PLAIN_MESSAGE and the icon is null, so no icon is
     * drawn.
     */
    private static void show(final DataLayoutEditor_old editor) {
        // show in a modal dialog
        JOptionPane.showOptionDialog(null, editor, "Data Layout Editor", JOptionPane.OK_CANCEL_OPTION, -1, null, new String[] { "Apply" }, null);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Toolbar goes at NORTH and the split pane at CENTER, with the field outline on the left
        // and the edit and add panels on the right.
        jToolBar1 = new javax.swing.JToolBar();
        jSuggestButton = new javax.swing.JButton();
        jPresetButton = new javax.swing.JButton();
        jImportLayoutButton = new javax.swing.JButton();
        jExportLayoutButton = new javax.swing.JButton();
        // Fixed 30-pixel gap that separates the layout actions from the documentation link.
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(30, 0), new java.awt.Dimension(30, 0), new java.awt.Dimension(30, 32767));
        jLearnAboutLayoutsButton = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jFieldScrollPane = new javax.swing.JScrollPane();
        jFieldTreeTable = new org.netbeans.swing.outline.Outline();
        jEditScrollPane = new javax.swing.JScrollPane();
        jEditPanel = new javax.swing.JPanel();
        jOtherFieldEditingPanel = new javax.swing.JPanel();
        jRemoveFieldButton = new javax.swing.JButton();
        jMoveUpFieldButton = new javax.swing.JButton();
        jMoveDownFieldButton = new javax.swing.JButton();
        jAddPanel = new javax.swing.JPanel();
        jButton7 = new javax.swing.JButton();
        jButton8 = new javax.swing.JButton();
        jButton9 = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        jToolBar1.setRollover(true);

        jSuggestButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jSuggestButton.setText("Suggest a layout...");
        jSuggestButton.setFocusable(false);
        jSuggestButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jSuggestButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jSuggestButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jSuggestButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSuggestButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jSuggestButton);

        jPresetButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/104.png"))); // NOI18N
        jPresetButton.setText("Load a preset...");
        jPresetButton.setToolTipText("Load a layout from a set of presets based on other similar files. The layout will need to be tuned to this data source.");
        jPresetButton.setFocusable(false);
        jPresetButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jPresetButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jPresetButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jPresetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPresetButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jPresetButton);

        jImportLayoutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/103.png"))); // NOI18N
        jImportLayoutButton.setText("Import");
        jImportLayoutButton.setToolTipText("Import a layout shared from another data source or shared by someone else. Format is JSON.");
        jImportLayoutButton.setFocusable(false);
        jImportLayoutButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jImportLayoutButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jImportLayoutButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jImportLayoutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportLayoutButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jImportLayoutButton);

        jExportLayoutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        jExportLayoutButton.setText("Export");
        jExportLayoutButton.setToolTipText("Export this layout as a file that can be shared with others or import for other data sources. Format is JSON.");
        jExportLayoutButton.setFocusable(false);
        jExportLayoutButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jExportLayoutButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jExportLayoutButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jExportLayoutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jExportLayoutButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jExportLayoutButton);
        jToolBar1.add(filler1);

        jLearnAboutLayoutsButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
        jLearnAboutLayoutsButton.setForeground(new java.awt.Color(0, 0, 255));
        jLearnAboutLayoutsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jLearnAboutLayoutsButton.setText("<html><body><u>Learn about creating data layouts</u>");
        jLearnAboutLayoutsButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jLearnAboutLayoutsButton.setBorderPainted(false);
        jLearnAboutLayoutsButton.setContentAreaFilled(false);
        jLearnAboutLayoutsButton.setFocusable(false);
        jLearnAboutLayoutsButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLearnAboutLayoutsButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jLearnAboutLayoutsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jLearnAboutLayoutsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jLearnAboutLayoutsButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jLearnAboutLayoutsButton);

        add(jToolBar1, java.awt.BorderLayout.NORTH);

        // Starting divider value; the constructors later move it to the panel width minus 150.
        jSplitPane1.setDividerLocation(500);
        jSplitPane1.setDividerSize(10);
        jSplitPane1.setPreferredSize(new java.awt.Dimension(1100, 527));

        jFieldScrollPane.setPreferredSize(new java.awt.Dimension(700, 402));
        jFieldScrollPane.setViewportView(jFieldTreeTable);

        jSplitPane1.setLeftComponent(jFieldScrollPane);

        jEditPanel.setLayout(new java.awt.BorderLayout());

        jOtherFieldEditingPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 2, 4));
        jOtherFieldEditingPanel.setLayout(new java.awt.GridLayout(1, 1, 0, 4));

        jRemoveFieldButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/017.png"))); // NOI18N
        jRemoveFieldButton.setText("Remove Field");
        jRemoveFieldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRemoveFieldButtonActionPerformed(evt);
            }
        });
        jOtherFieldEditingPanel.add(jRemoveFieldButton);

        jMoveUpFieldButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/216.png"))); // NOI18N
        jMoveUpFieldButton.setText("Move Up");
        jMoveUpFieldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMoveUpFieldButtonActionPerformed(evt);
            }
        });
        jOtherFieldEditingPanel.add(jMoveUpFieldButton);

        jMoveDownFieldButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/216.png"))); // NOI18N
        jMoveDownFieldButton.setText("Move Down");
        jMoveDownFieldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMoveDownFieldButtonActionPerformed(evt);
            }
        });
        jOtherFieldEditingPanel.add(jMoveDownFieldButton);

        jEditPanel.add(jOtherFieldEditingPanel, java.awt.BorderLayout.NORTH);

        jAddPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 2, 4));
        jAddPanel.setPreferredSize(new java.awt.Dimension(156, 500));
        // Twenty one-column rows, so up to twenty add buttons stack at equal height; GridLayout
        // puts any components beyond twenty into an extra column.
        jAddPanel.setLayout(new java.awt.GridLayout(20, 1, 0, 4));

        // These three buttons have no listeners; the public constructor clears jAddPanel and adds
        // annotation-driven buttons in their place.
        jButton7.setText("Add Name");
        jButton7.setPreferredSize(new java.awt.Dimension(150, 18));
        jAddPanel.add(jButton7);

        jButton8.setText("Add Latitude");
        jButton8.setPreferredSize(new java.awt.Dimension(150, 18));
        jAddPanel.add(jButton8);

        jButton9.setText("Add Longitude");
        jButton9.setPreferredSize(new java.awt.Dimension(150, 18));
        jAddPanel.add(jButton9);

        jEditPanel.add(jAddPanel, java.awt.BorderLayout.CENTER);

        jEditScrollPane.setViewportView(jEditPanel);

        jSplitPane1.setRightComponent(jEditScrollPane);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the layout reference page through WebSite; an IOException is shown in an error dialog
     * instead of being rethrown.
     */
    private void jLearnAboutLayoutsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jLearnAboutLayoutsButtonActionPerformed
        try {
            WebSite.openDocs("reference/datalayout.jsp");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jLearnAboutLayoutsButtonActionPerformed

    /**
     * Replaces the layout with a copy of a preset's field list. The new ArrayList means later
     * adds, removes and moves leave the preset's own list unchanged, though the Field objects
     * inside are shared with it.
     */
    private void jPresetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jPresetButtonActionPerformed

        // The preset source is built with a null argument and used only for its layout.
        SlaveVoyages template = new SlaveVoyages(null);
        DataLayout newLayout = new DataLayout(new ArrayList<>(template.layout().datalayout));
        // Installs the copy on the data source before rebuilding, so initLayout and later edits
        // act on it.
        dataSource.layout(newLayout);
        initLayout(newLayout);

        saveListener.stateChanged(new ChangeEvent(this));
    }
    
    

    /**
     * Appends each analysis result as a root-level node without rebuilding, then fires
     * nodeStructureChanged so the outline shows them. On the next initLayout only SuggestionToAdd
     * entries not yet marked as added survive; other appended suggestions return only if
     * validate() produces them again.
     */
    private void jSuggestButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSuggestButtonActionPerformed
        DataLayoutSuggestor
            .analyze(dataSource)
            .forEach(suggestion -> {
                rootNode.add(new DefaultMutableTreeNode(suggestion));
            });

        treeModel.nodeStructureChanged(rootNode);

        // notify of edit
        saveListener.stateChanged(new ChangeEvent(this));
    }//GEN-LAST:event_jSuggestButtonActionPerformed

    /**
     * Saves the layout last shown by initLayout as JSON into the chosen file. The rrlayout filter
     * only narrows what the chooser lists and does not append the extension.
     */
    private void jExportLayoutButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jExportLayoutButtonActionPerformed
        // Starts from the user path and falls back to the suggested path when reading the user
        // path throws IOException.
        String pathhint;
        try {
            pathhint = IOUtilities.getUserPath();
        } catch (IOException ioe) {
            pathhint = IOUtilities.getSuggestedUserPath();
        }
        try {
            final JFileChooser chooser = new JFileChooser();
            // The path names a file, not a directory, so JFileChooser opens in that path's parent
            // directory.
            chooser.setCurrentDirectory(new File(pathhint+dataSource.name()+".rrlayout"));
            chooser.setFileFilter(new FileNameExtensionFilter("Data Source Layouts", "rrlayout"));
            int returnVal = chooser.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final String url = "file://" + chooser.getSelectedFile();
                // toJSON() returns a builder; build() yields the JSON value whose string form is
                // written.
                IOUtilities.writeStringToFile(new Source(url), layout.toJSON().build().toString());
            }
        } catch (Exception e) {
            // Any failure in choosing or writing is printed and shown as a file error; nothing is
            // retried.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }

    }//GEN-LAST:event_jExportLayoutButtonActionPerformed

    /**
     * Reads a JSON layout file and makes it the data source's layout. A parse failure and a
     * file-access failure get different messages, and saveListener is notified after the dialog in
     * every case, including cancel or failure.
     */
    private void jImportLayoutButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportLayoutButtonActionPerformed
        String pathhint;
        try {
            pathhint = IOUtilities.getUserPath();
        } catch (IOException ioe) {
            pathhint = IOUtilities.getSuggestedUserPath();
        }
        try {
            final JFileChooser chooser = new JFileChooser();
            // Unlike export, the chooser starts in the hint directory itself.
            chooser.setCurrentDirectory(new File(pathhint));
            chooser.setFileFilter(new FileNameExtensionFilter("Data Source Layouts", "rrlayout"));
            int returnVal = chooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    final String url = "file://" + chooser.getSelectedFile();
                    // The file must hold a single JSON object; a JSON array or malformed text
                    // throws into the parse-error dialog before the current layout is touched.
                    DataLayout newLayout = new DataLayout(
                        Json
                            .createReader(new Source(url).toInputStream())
                            .readObject()
                    );
                    // The new layout replaces the old one whole; no fields are merged.
                    dataSource.layout(newLayout);
                    initLayout(newLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, "Can not parse this file as a layout file.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }

        // notify of edit
        saveListener.stateChanged(new ChangeEvent(this));

    }//GEN-LAST:event_jImportLayoutButtonActionPerformed

    /**
     * Removes the DataLayout.Field behind the selected row. Rows for properties or suggestions
     * resolve to other objects, so nothing is removed, but the tree is still rebuilt and the
     * listener still notified. Exceptions go to the platform's Exceptions handler.
     */
    private void jRemoveFieldButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRemoveFieldButtonActionPerformed
        try {
            int row = jFieldTreeTable.getSelectedRow();
            // The Outline's layout cache maps the visible row to its tree path; the last component
            // is the DefaultMutableTreeNode whose user object is the row's content.
            Object node = outlineModel.getLayout().getPathForRow(row).getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode) {
                node = ((DefaultMutableTreeNode) node).getUserObject();
            }
            if (node instanceof DataLayout.Field) {
                // List.remove(Object) drops the first element equal to this field.
                dataSource.layout().datalayout.remove((DataLayout.Field) node);
            }
            // Rebuild so that the removed field's node and its suggestion children disappear.
            initLayout(dataSource.layout());

            // notify of edit
            saveListener.stateChanged(new ChangeEvent(this));

        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

    }//GEN-LAST:event_jRemoveFieldButtonActionPerformed

    /**
     * Swaps the selected field with the one before it in the layout list. Example: in [A, B, C]
     * with B selected, the index is 1; removing B leaves [A, C], and inserting at 0 gives [B, A,
     * C].
     */
    private void jMoveUpFieldButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMoveUpFieldButtonActionPerformed
        try {
            int row = jFieldTreeTable.getSelectedRow();
            Object node = outlineModel.getLayout().getPathForRow(row).getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode) {
                node = ((DefaultMutableTreeNode) node).getUserObject();
            }
            if (node instanceof DataLayout.Field field) {
                int oldIndex = dataSource.layout().datalayout.indexOf(field);
                // The first field cannot move up; return before rebuilding or notifying.
                if (oldIndex == 0) {
                    return;
                }
                // Remove, then insert at the old index minus one; removal shifts only later
                // elements, and the target index lies before the old slot, so it is unaffected.
                dataSource.layout().datalayout.remove(field);
                dataSource.layout().datalayout.add(oldIndex-1, field);
            }
            initLayout(dataSource.layout());

            // notify of edit
            saveListener.stateChanged(new ChangeEvent(this));

        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

    }//GEN-LAST:event_jMoveUpFieldButtonActionPerformed

    /**
     * Mirror of move up. Example: in [A, B, C] with B selected, the index is 1; removing B leaves
     * [A, C], and inserting at 2 gives [A, C, B]. After removal the list is one shorter, so
     * oldIndex + 1 is at most its size and insertion at the end is allowed.
     */
    private void jMoveDownFieldButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMoveDownFieldButtonActionPerformed
        try {
            int row = jFieldTreeTable.getSelectedRow();
            Object node = outlineModel.getLayout().getPathForRow(row).getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode) {
                node = ((DefaultMutableTreeNode) node).getUserObject();
            }
            if (node instanceof DataLayout.Field field) {
                int oldIndex = dataSource.layout().datalayout.indexOf(field);
                // The last field cannot move down; nothing is rebuilt or notified.
                if (oldIndex >= dataSource.layout().datalayout.size()-1) {
                    return;
                }
                dataSource.layout().datalayout.remove(field);
                dataSource.layout().datalayout.add(oldIndex+1, field);
            }
            initLayout(dataSource.layout());

            // notify of edit
            saveListener.stateChanged(new ChangeEvent(this));

        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

    }//GEN-LAST:event_jMoveDownFieldButtonActionPerformed

    /**
     * Set only by initLayout(DataSource); stays null when the source cannot carry a layout.
     */
    DataSource.ThatCanCreateFactoidsUsingALayout dataSource = null;
    /**
     * The layout currently displayed; export writes it, and FieldRowModel revalidates it after
     * each edit.
     */
    DataLayout layout = null;
    /**
     * Replaced on every rebuild; handlers use its layout cache to map table rows to tree nodes.
     */
    OutlineModel outlineModel = null;
    /**
     * Root of the current tree; the suggest handler appends to it directly.
     */
    DefaultMutableTreeNode rootNode = null;
    /**
     * The model wrapped by outlineModel; initLayout reads its old root's suggestions before
     * replacing it.
     */
    DefaultTreeModel treeModel = null;
    /**
     * Called after edits with this editor or the row model as the event source; handlers call it
     * without a null check, so a listener must be supplied.
     */
    ChangeListener saveListener = null;

    /**
     * Accepts only sources that implement ThatCanCreateFactoidsUsingALayout; for those it installs
     * an empty layout if none exists, then shows it. Other sources are reported on standard output
     * and leave the editor without a data source.
     */
    private void initLayout(final DataSource s) {
        System.out.println("INIT LAYOUT EDITOR for " + s.name());
        if (s instanceof DataSource.ThatCanCreateFactoidsUsingALayout thatCanCreateFactoidsUsingALayout) {
            this.dataSource = thatCanCreateFactoidsUsingALayout;
            // The empty DataLayout is stored on the source, so the source holds a layout from this
            // point even if nothing is edited.
            if (dataSource.layout() == null) {
                DataLayout newLayout = new DataLayout();
                dataSource.layout(newLayout);
            }
            initLayout(dataSource.layout());
        } else {
            // Sources without layout support reach this branch; a null one gets an explicit
            // NullPointerException.
            if (s == null) {
                throw new NullPointerException("Can not edit a null data source");
            }
            System.out.println("Can not edit a layout for a " + s.getClass() + " data source which does not implement DataSource.ThatCanCreateFactoidsUsingALayout");
        }
    }

    /**
     * Rebuilds the whole tree, outline model, renderers and editors from the given layout. From
     * the old tree, only root-level SuggestionToAdd entries not yet added carry over. Call it
     * after any change to the field list.
     */
    private void initLayout(final DataLayout layout) {
        this.layout = layout;

        // suggestions already shown at the root
        List<DataLayout.Suggestion> existing_suggestions = treeModel == null
            ? List.<DataLayout.Suggestion>of()
            : StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(((DefaultMutableTreeNode) treeModel.getRoot()).children().asIterator(), Spliterator.ORDERED), false)
                .filter(node -> ((DefaultMutableTreeNode) node).getUserObject() instanceof DataLayout.Suggestion)
                .map(node -> (DataLayout.Suggestion) ((DefaultMutableTreeNode) node).getUserObject())
                .toList();

        // Before this point the old tree's root-level suggestions were captured, giving an empty
        // list on the first call when treeModel is still null; they are filtered after the new
        // tree is built.
        rootNode = new DefaultMutableTreeNode("Layout");
        // With no layout or no field list, the tree shows only the two starting suggestions.
        if (layout == null || layout.datalayout == null) {
            // starting points
            rootNode.add(new DefaultMutableTreeNode(DataLayout.NameSuggestion));
            rootNode.add(new DefaultMutableTreeNode(DataLayout.TypeSuggestion));

        } else {

            // current layout structure
            List<DataLayout.Suggestion> suggestions = layout.validate();
            // Each field node gets its public reflected properties as children, except position,
            // which appears in the Position column instead. label is moved to the first child;
            // e.g. if getFields returns x, y, label, the children become label, x, y.
            for (DataLayout.Field field : layout.datalayout) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(field);
                try {
                    // getFields includes inherited public fields and does not specify an order, so
                    // the order of children other than label can vary.
                    for (Field f : field.getClass().getFields()) {
                        if (!f.getName().equals("position")) {
                            DefaultMutableTreeNode f_node = new DefaultMutableTreeNode(f);
                            if (f.getName().equals("label")) {
                                node.insert(f_node, 0);
                            } else {
                                node.add(f_node);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // suggestions for this field
                suggestions
                    .stream()
                    .filter(suggestion -> suggestion.fields != null && suggestion.fields.contains(field))
                    .forEach(suggestion -> {
                        // Suggestions that name this field go above its properties; since each is
                        // inserted at index 0, they appear in reverse of validate()'s order.
                        node.insert(new DefaultMutableTreeNode(suggestion),0);
                    });

                rootNode.add(node);
            }

            // suggestions not for any field
            suggestions
                .stream()
                .filter(suggestion -> suggestion.fields == null || suggestion.fields.isEmpty())
                .forEach(suggestion -> {
                    // Suggestions tied to no field sit at root level after all field nodes.
                    rootNode.add(new DefaultMutableTreeNode(suggestion));
                });

        }

        // reinsert any other earlier suggestions that are still active
        existing_suggestions
            .stream()
            .filter(suggestion -> suggestion instanceof DataLayout.SuggestionToAdd)
            .map(suggestion -> (DataLayout.SuggestionToAdd)suggestion)
            .filter(suggestion -> ! suggestion.hasBeenAdded)
            .forEach(suggestion -> rootNode.add(new DefaultMutableTreeNode(suggestion)));


        // create model
        treeModel = new DefaultTreeModel(rootNode);

        // One instance serves as both the row model for the value columns and the render provider
        // for the tree column.
        FieldRowModel fieldModel = new FieldRowModel();
        // The true argument marks the outline model as large; the tree column comes first,
        // followed by the two row-model columns.
        outlineModel = DefaultOutlineModel.createOutlineModel(
            treeModel,
            fieldModel, true
        );

        jFieldTreeTable.setRenderDataProvider(fieldModel);
        // The String root is hidden, so each field and each root-level suggestion is a top-level
        // row.
        jFieldTreeTable.setRootVisible(false);
        jFieldTreeTable.setModel(outlineModel);

        // Table column 0 is the tree; columns 1 and 2 map to row-model columns 0 and 1, the value
        // and the position.
        jFieldTreeTable.getColumnModel().getColumn(1).setCellRenderer(new RecordCellRenderer_old());
        jFieldTreeTable.getColumnModel().getColumn(2).setCellRenderer(new RecordCellRenderer_old());
        // The field editor receives the outline model and layout of this rebuild and is recreated
        // on every call.
        jFieldTreeTable.getColumnModel().getColumn(1).setCellEditor(new RecordFieldCellEditor_old(this.outlineModel, this.layout));
        // Position edits go through an editor bound to the data source.
        jFieldTreeTable.getColumnModel().getColumn(2).setCellEditor(new RecordPositionCellEditor(this.dataSource));

        jFieldTreeTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        jFieldTreeTable.getColumnModel().getColumn(2).setPreferredWidth(200);

        // Enables the field buttons to match the selected row each time the selection changes.
        jFieldTreeTable.getSelectionModel().addListSelectionListener(e -> {
            int row = jFieldTreeTable.getSelectedRow();

            // no valid selection
            if (row < 0 || outlineModel.getLayout().getPathForRow(row) == null) {
                // With no row or no tree path, all three field actions are disabled.
                jRemoveFieldButton.setEnabled(false);
                jMoveUpFieldButton.setEnabled(false);
                jMoveDownFieldButton.setEnabled(false);

                return;
            }

            Object node = outlineModel.getLayout().getPathForRow(row).getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode) {
                node = ((DefaultMutableTreeNode) node).getUserObject();
            }
            jRemoveFieldButton.setEnabled((node instanceof DataLayout.Field));
            // Move up also needs a row above the selection; move down is not limited here, and its
            // handler returns early on the last field instead.
            jMoveUpFieldButton.setEnabled((node instanceof DataLayout.Field) && row >= 1);
            jMoveDownFieldButton.setEnabled((node instanceof DataLayout.Field));

        });
        // Buttons start disabled after every rebuild until the selection listener enables them.
        jRemoveFieldButton.setEnabled(false);
        jMoveUpFieldButton.setEnabled(false);
        jMoveDownFieldButton.setEnabled(false);
    }

    /**
     * Adapts tree nodes to the Outline: as RowModel it supplies the value and position columns and
     * applies edits; as RenderDataProvider it supplies the tree column's text, icon, colors and
     * tooltip. Each method first unwraps the DefaultMutableTreeNode to its user object, which may
     * be a DataLayout.Field, a reflected java.lang.reflect.Field property of one, a suggestion, or
     * the root String.
     */
    private class FieldRowModel implements RowModel, RenderDataProvider {
        /**
         * Loaded once per model instance, which means once per rebuild.
         */
        private final ImageIcon icon_field = new ImageIcon(FieldRowModel.class.getResource("/org/cymetix/manager/palette/iconset2/brick.png"));
        private final ImageIcon icon_layout = new ImageIcon(FieldRowModel.class.getResource("/org/cymetix/manager/palette/iconset3/365.png"));
        private final ImageIcon icon_suggest = new ImageIcon(FieldRowModel.class.getResource("/org/cymetix/manager/palette/iconset3/369.png"));
        private final ImageIcon icon_error = new ImageIcon(FieldRowModel.class.getResource("/org/cymetix/manager/palette/iconset3/046.png"));

        /**
         * Both columns declare String; the renderers and editors set in initLayout handle the
         * actual objects, such as positions and buttons.
         */
        @Override
        public Class getColumnClass(int column) {
            Class c;
            switch (column) {
                case 0 ->
                    c = String.class;
                case 1 ->
                    c = String.class;
                default ->
                    c = null;
            }
            return c;
        }

        /**
         * Counts only the value and position columns; the outline model supplies the tree column
         * itself.
         */
        @Override
        public int getColumnCount() {
            return 2;
        }

        /**
         * -1 labels the tree column; 0 and 1 match the value and position columns.
         */
        @Override
        public String getColumnName(int column) {
            String s;
            switch (column) {
                case -1 ->
                    s = "Data Mapping";
                case 0 ->
                    s = "Value";
                case 1 ->
                    s = "Position";
                default ->
                    s = "";
            }
            return s;
        }

        /**
         * Cases are tried top to bottom, so a row that matches an earlier type takes that icon;
         * reflected properties and the root fall to the default and show no icon.
         */
        @Override
        public Icon getIcon(Object row) {
            // unwrap tree node
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                row = defaultMutableTreeNode.getUserObject();
            }

            return switch (row) {
                case DataLayout layout ->
                    icon_layout;
                case DataLayout.Field field ->
                    icon_field;
                case DataLayout.Error error ->
                    icon_error;
                case DataLayout.Suggestion suggestion ->
                    icon_suggest;
                case null ->
                    null;
                default ->
                    null;
            };
        }

        @Override
        public String getDisplayName(Object row) {
            // unwrap tree node
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                row = defaultMutableTreeNode.getUserObject();
            }

            return switch (row) {
                case DataLayout layout ->
                    "Layout";
                // An unlabeled field shows its class name with every occurrence of Field removed,
                // e.g. a class named DateField shows as Date.
                case DataLayout.Field field ->
                    field.label == null ? field.getClass().getSimpleName().replace("Field", "") : field.label;
                // A property row shows the Java field name.
                case Field field ->
                    field.getName();
                case DataLayout.Suggestion suggestion ->
                    suggestion.suggestion;
                case null ->
                    "";
                default ->
                    row.toString();
            };
        }

        @Override
        public boolean isHtmlDisplayName(Object value) {
            return false;
        }

        /**
         * Returns the value and position cells. For a property row it first finds the object that
         * owns the property: the parent node's user object, or, when the parent is itself a
         * reflected property, that property's value read from the grandparent.
         */
        @Override
        public Object getValueFor(Object row, int column) {
            // unwrap tree node
            Object parent = null;
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                parent = defaultMutableTreeNode.getParent() == null ? null : ((DefaultMutableTreeNode) defaultMutableTreeNode.getParent()).getUserObject();
                row = defaultMutableTreeNode.getUserObject();

                if (parent instanceof Field) {
                    try {
                        Object grandparent = ((DefaultMutableTreeNode) defaultMutableTreeNode.getParent().getParent()).getUserObject();
                        Field f = (Field) parent;
                        // Reflection failures are only printed; parent then stays the reflected
                        // Field object, and the read below lands in the Error cell.
                        parent = f.get(grandparent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Guarded cases come before unguarded ones of the same type, so column 0 and column 1
            // can differ.
            return switch (row) {
                case DataLayout layout -> "";
                // A pending suggestion's value cell is a live JButton wrapping an AddFieldAction
                // built from the suggestion's field list.
                case DataLayout.SuggestionToAdd suggestion when column == 0 -> new JButton(new AddFieldAction("Add", suggestion.fields, suggestion));
                case DataLayout.SuggestionToAdd suggestion -> null;
                // Drafts match before the general field case, so a field without a type shows the
                // SET TYPE button instead of its class name.
                case DataLayout.DraftField draft when column == 0 -> new JButton("SET TYPE");
                case DataLayout.Field field when column == 0 -> field.getClass().getSimpleName().replace("Field", "");
                // Column 1 shows the RecordPosition, or Unassigned when none is set.
                case DataLayout.Field field when column == 1 && field.position != null -> field.position;
                case DataLayout.Field field when column == 1 -> "Unassigned";
                case Field field when column == 0 -> {
                    // value
                    try {
                        // Reads the property on its owner. A null or empty value shows the
                        // MeaningOfNull text prefixed with <grey>, or an empty cell when that
                        // annotation is absent; e.g. a null property annotated with value all
                        // shows <grey>all.
                        Object value = field.get(parent);
                        yield value == null || value.toString().isEmpty()
                            ? field.isAnnotationPresent(MetaDataAnnotations.MeaningOfNull.class)
                                ? "<grey>" + field.getAnnotation(MetaDataAnnotations.MeaningOfNull.class).value()
                                : ""
                            : value;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Read failures show the literal text Error.
                        yield "Error";
                    }
                }
                // Property rows have no position cell.
                case Field field -> null;
                case String s -> "";
                case null -> null;
                default -> null;
            };
        }

        /**
         * Writes an edited cell back into the layout, then refreshes the suggestions under the
         * affected node and notifies saveListener. The owner of a property is found as in
         * getValueFor. Conversion and reflection failures are printed and leave the value
         * unchanged, but the refresh and notification still run.
         */
        @Override
        public void setValueFor(Object row, int column, Object value) {
            // unwrap tree node
            Object parent = null;
            DefaultMutableTreeNode parentnode = null;
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                parentnode = (DefaultMutableTreeNode) defaultMutableTreeNode.getParent();
                parent = parentnode == null ? null : parentnode.getUserObject();
                row = defaultMutableTreeNode.getUserObject();

                if (parent instanceof Field) {
                    try {
                        Object grandparent = ((DefaultMutableTreeNode) parentnode.getParent()).getUserObject();

                        Field f = (Field) parent;
                        parent = f.get(grandparent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // a field's own position edit refreshes that field's suggestions
                if (row instanceof DataLayout.Field && column == 1) {
                    // For a position edit, the field itself becomes the node whose suggestions are
                    // refreshed, instead of the root above it.
                    parentnode = defaultMutableTreeNode;
                    parent = row;
                }
            }
            // Effectively final copies for the deferred refresh below.
            DefaultMutableTreeNode parentnode_final = parentnode;
            Object parent_final = parent;

            try {
                switch (row) {
                    // Only a RecordPosition is stored in the position column; other values for an
                    // ordinary field fall through to the empty default.
                    case DataLayout.Field field when column == 1 && value instanceof RecordPosition p -> field.position = (RecordPosition) value;
                    // A draft given a Class is replaced by a new instance of that class carrying
                    // the draft's position; the class needs a public no-argument constructor.
                    case DataLayout.DraftField draft when value instanceof Class valueAsClass -> {
                        DataLayout.Field newField = ((DataLayout.Field) valueAsClass.getConstructor().newInstance()).from(draft.position);
                        // The new field is appended and the draft removed, so the field moves to
                        // the end of the list; the rebuild is deferred until this edit call has
                        // returned.
                        dataSource.layout().datalayout.add(newField);
                        dataSource.layout().datalayout.remove(draft);

                        // redraw
                        SwingUtilities.invokeLater(() -> initLayout(dataSource.layout()));
                    }
                    // Boolean values are written with setBoolean.
                    case Field field when value instanceof Boolean b && column == 0 -> field.setBoolean(parent, (Boolean) value);
                    // Dates parse as ISO 8601 first, then through CalendarDate's general parser;
                    // text that neither accepts stores null.
                    case Field field when value instanceof String b && field.getType() == CalendarDate.class && column == 0 -> field.set(parent,
                        CalendarDate.fromISO8601String((String) value).orElseGet(() -> CalendarDate.fromString((String) value).orElse(null)
                        ));
                    // Text for int or Integer properties is parsed with Integer.valueOf; e.g. 42
                    // stores 42, while 4.2 throws NumberFormatException, which is printed and
                    // leaves the property unchanged.
                    case Field field when value instanceof String b && (
                        (field.getType() == int.class || field.getType() == Integer.class) && column == 0
                    ) ->
                        field.set(parent, Integer.valueOf((String) value));
                    // Same for double or Double; Double.valueOf also accepts forms such as 1e3,
                    // stored as 1000.0.
                    case Field field when value instanceof String b && (
                        (field.getType() == double.class || field.getType() == Double.class) && column == 0
                    ) ->
                        field.set(parent, Double.valueOf((String) value));
                    // Any other value is stored as given, so its type must match the property or
                    // set throws.
                    case Field field when column == 0 -> field.set(parent, value);
                    case null -> {}
                    default -> {}
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // remove any related suggestions and recompute
            if (parentnode != null && parent_final != null) {
                // Remembered now so the same row can be reselected after the refresh; a missing
                // selection, -1, becomes 0.
                int rowIndex = Math.max(DataLayoutEditor_old.this.jFieldTreeTable.getSelectedRow(), 0);

                // Collected now, so the deferred step removes exactly the suggestion nodes present
                // at edit time.
                List<TreeNode> existing_suggestions = StreamSupport
                    .stream(Spliterators.spliteratorUnknownSize(parentnode.children().asIterator(), Spliterator.ORDERED), false)
                    .filter(node -> ((DefaultMutableTreeNode) node).getUserObject() instanceof DataLayout.Suggestion)
                    .toList();

                // Deferred to a later event so the tree changes happen after this edit call has
                // returned.
                SwingUtilities.invokeLater(() -> {
                    existing_suggestions.forEach(node -> parentnode_final.remove((DefaultMutableTreeNode) node));
                    // Validation runs on the whole layout in the layout field; only results naming
                    // this node's object are reinserted, each at index 0.
                    layout.validate()
                        .stream()
                        .filter(suggestion -> suggestion.fields != null && suggestion.fields.contains(parent_final))
                        .forEach(suggestion -> {
                            parentnode_final.insert(new DefaultMutableTreeNode(suggestion), 0);
                        });
                    // Both the tree model and the Outline's layout cache are told of the change,
                    // then the node is expanded so the new suggestions are visible.
                    treeModel.nodeStructureChanged(parentnode_final);
                    TreePath t = new TreePath(parentnode_final);
                    jFieldTreeTable.getLayoutCache().treeStructureChanged(new TreeModelEvent(this, t));
                    jFieldTreeTable.getLayoutCache().setExpandedState(t, true);
                    jFieldTreeTable.expandPath(t);
                    // Selection is restored by row index, so it lands on whatever row now sits
                    // there.
                    jFieldTreeTable.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                    jFieldTreeTable.revalidate();
                });
            }

            // notify of edit
            saveListener.stateChanged(new ChangeEvent(this));
        }

        /**
         * Editable cells are a draft's value cell, every field's position cell, every property's
         * value cell and a pending suggestion's button cell; other field value cells, other
         * property columns and all other rows are read-only.
         */
        @Override
        public boolean isCellEditable(Object row, int column) {
            // unwrap tree node
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                row = defaultMutableTreeNode.getUserObject();
            }

            return switch (row) {
                case DataLayout.Field field when column == -1 -> true;
                // Checked before the general field case for column 0, which would otherwise make a
                // draft's value cell read-only.
                case DataLayout.DraftField draft when column == 0 -> true;
                case DataLayout.Field field when column == 0 -> false;
                case DataLayout.Field field when column == 1 -> true;
                case Field field when column == 0 -> true;
                case Field field -> false;
                case DataLayout.SuggestionToAdd suggestion when column == 0 -> true;
                case DataLayout.SuggestionToAdd suggestion -> false;
                default ->
                    false;
            };
        }

        /**
         * Drafts, and fields whose first child is an Error, show red; warnings show orange;
         * pending suggestions show blue.
         */
        @Override
        public Color getForeground(Object row) {
            DefaultMutableTreeNode node = null;
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                node = defaultMutableTreeNode;
                row = defaultMutableTreeNode.getUserObject();
            }
            DefaultMutableTreeNode node_final = node;

            return switch (row) {
                case DataLayout.DraftField f ->
                    Color.RED;
                // Only the first child is checked; because suggestions are inserted at index 0,
                // the one inserted last decides.
                case DataLayout.Field f when (node_final != null && !node_final.isLeaf() && ((DefaultMutableTreeNode) node_final.getChildAt(0)).getUserObject() instanceof DataLayout.Error) ->
                    Color.RED;
                case DataLayout.Field f ->
                    Color.BLACK;
                case DataLayout.Error f ->
                    Color.RED;
                case DataLayout.Warning f ->
                    Color.ORANGE;
                case DataLayout.SuggestionToAdd f ->
                    Color.blue;
                default ->
                    Color.BLACK;
            };
        }

        /**
         * null leaves the Outline's default background.
         */
        @Override
        public Color getBackground(Object row) {
            return null;
        }

        /**
         * Tooltip text is the WhenToUse annotation on a field's class or on a property, the
         * suggestion text, or a generic fallback.
         */
        @Override
        public String getTooltipText(Object row) {
            // unwrap tree node
            if (row instanceof DefaultMutableTreeNode defaultMutableTreeNode) {
                row = defaultMutableTreeNode.getUserObject();
            }

            // Inspect data
            if (row instanceof DataLayout.Field && row.getClass().isAnnotationPresent(MetaDataAnnotations.WhenToUse.class)) {
                return row.getClass().getAnnotation(MetaDataAnnotations.WhenToUse.class).value();
            } else if (row instanceof Field && ((Field) row).isAnnotationPresent(MetaDataAnnotations.WhenToUse.class)) {
                return ((Field) row).getAnnotation(MetaDataAnnotations.WhenToUse.class).value();
            } else if (row instanceof DataLayout.Suggestion suggestion) {
                return suggestion.suggestion;
            }
            return "Data field";
        }

    }

    /**
     * Swing action behind the Add buttons, with two modes: built from a field class, it is named
     * after that class; built from a suggestion, it carries the suggested field list and the
     * suggestion itself.
     */
    private class AddFieldAction extends AbstractAction {

        /**
         * Field class to add; null in suggestion mode.
         */
        private final Class<? extends DataLayout.Field> c;
        /**
         * Suggested fields; null in class mode.
         */
        private final List<DataLayout.Field> f;
        private final DataLayout.SuggestionToAdd suggestion;

        public AddFieldAction(final Class<? extends DataLayout.Field> c) {
            this.c = c;
            this.f = null;

            // e.g. a class named LatitudeField gives the button text Add Latitude.
            putValue(NAME, "Add " + c.getSimpleName().replace("Field", ""));
            // The class must carry WhenToUse, or getAnnotation returns null and this line throws;
            // the editor's constructor passes only classes that carry it.
            putValue(SHORT_DESCRIPTION, c.getAnnotation(MetaDataAnnotations.WhenToUse.class).value());
            this.suggestion = null;
        }

        public AddFieldAction(final String label, final List<DataLayout.Field> f, final DataLayout.SuggestionToAdd suggestion) {
            this.c = null;
            this.f = f;

            // The label is used as given, and no tooltip is set in this mode.
            putValue(NAME, label);
            this.suggestion = suggestion;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

}
