/*
 * A Swing toolbar panel that edits an RDF data source shown as a tree in the sidebar, and edits
 * the map styling of the matching vector layer. The toolbar buttons save the data, pick a style,
 * switch between full and short URIs, open a filter dialog, add or remove a statement, list the
 * model's namespaces and run place-name identification. select() records the subject and predicate
 * chosen in the tree, and the add and remove handlers read those two fields. Every change ends in
 * saveMetaData(EditEvent), which persists the metadata, sets the save button from the dirty flag
 * and notifies the editor listeners. The same object also acts as the tree cell editor for
 * key-value Pair nodes.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.jena.rdf.model.Model;
import org.openide.util.NbBundle;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.IdentifyNamedLocations;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.parse.tag.TaggedCellRenderer;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.Pair;
import org.cymetix.manager.util.ToolPopupButton;

/**
 * Several handlers cast dataSource to RDF and layer() to GeoVectorLayer, so the editor assumes
 * both types even though the constructor accepts the general ones.
 */
public class TupleEditor extends AbstractBasicEditor implements 
        SidebarTreeEditor.WithTreeStructureEditing {

    /**
     * Holds the full-URI and short-URI menu items, so the two display modes behave as exclusive
     * choices.
     */
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private Box.Filler filler1;
    private JButton jAddOntologyButton;
    /**
     * Never added to the toolbar; it is the content of the "Add Statement" option dialog and keeps
     * its fields between openings.
     */
    private JPanel jAddPanel;
    private JButton jAddStatementButton;
    private JLabel jAddTupleDescriptionLabel;
    private ToolPopupButton jDetailPopupButton;
    private JPopupMenu jDetailPopupMenu;
    private JButton jFilterButton;
    private JButton jIdentifyButton;
    private JLabel jLabel1;
    private JComboBox<String> jObjectComboBox;
    private JLabel jObjectLabel;
    private JButton jOntologiesButton;
    /**
     * Likewise used only as dialog content, by the ontologies button.
     */
    private JPanel jOntologiesPanel;
    private JButton jOntologyDefinitionButton;
    private JButton jOntologyHelpButton;
    private JTree jOntologyTree;
    private JPanel jPanel3;
    private JComboBox<String> jPredicateComboBox;
    private JLabel jPredicateLabel;
    private JPanel jPredicateSubPanel;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JButton jRemoveStatementButton;
    private JButton jSaveButton;
    private JScrollPane jScrollPane1;
    private JMenuItem jShowFullURIMenuItem;
    private JMenuItem jShowShortURIMenuItem;
    private ToolPopupButton jStylePopupButton;
    private JPopupMenu jStylePopupMenu;
    private JLabel jSubjectLabel;
    private JTextField jSubjectTextField;
    private JMenuItem jUseBasicLabelStyleMenuItem;
    private JMenuItem jUseBasicStyleMenuItem;

    /**
     * initComponents must run first because dataSource(...) and the style menu code below use the
     * components it creates. The add button stays disabled until select() reports a tree selection
     * that has a subject.
     */
    public TupleEditor(DataSource.ThatCanBeEdited dataSource, Layer layer) {
        initComponents();
        dataSource(dataSource);
        layer(layer);
        jAddStatementButton.setEnabled(false);

        // build a style popup menu based on the pre-defined styles
        jStylePopupMenu.removeAll();
        // Replaces the two style items built in initComponents with one item per static field of
        // Style that holds a Style instance. For example, a static Style named "Basic" becomes the
        // item "Use basic".
        Arrays.stream(Style.class.getDeclaredFields())
                .filter(f -> Modifier.isStatic(f.getModifiers()))
                .map(f -> {
                    try {
                        // A null target is allowed because the field is static. A field that
                        // reflection may not read gives null here, and the instanceof filter below
                        // drops it along with static fields of other types.
                        return f.get(null);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                })
                .filter(o -> o instanceof Style)
                .map(o -> (Style)o)
                .forEach(style -> {
                    JMenuItem jmi = new JMenuItem("Use " + style.name.toLowerCase());
                    jmi.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
                    
                    // handle click
                    jmi.addActionListener(evt -> {
                        // With no layer the click does nothing, so the metadata is not changed or
                        // saved.
                        if(layer() == null) return;
                        ((GeoVectorLayer)layer()).clearStyles();
                        ((GeoVectorLayer)layer()).addStyle(style);

                        // record the chosen style in the metadata
                        dataSource.metadata(Json.createObjectBuilder(dataSource.metadata())
                                .add("style", style.name.toLowerCase())
                                .build());
                        // Runs after the "style" key is written so that the persisted metadata and
                        // the listeners see the new choice. It goes out as a UI change, not a data
                        // change.
                        saveMetaData();
                    });
                    jStylePopupMenu.add(jmi);
                });
        
        // Restores the save button to match any edits still unsaved on the data source when the
        // editor is built.
        jSaveButton.setEnabled(dataSource.hasUnsavedChanges());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds every component, including those used only inside dialogs, before any layout or
        // listener is attached.
        jStylePopupMenu = new JPopupMenu();
        jUseBasicStyleMenuItem = new JMenuItem();
        jUseBasicLabelStyleMenuItem = new JMenuItem();
        jDetailPopupMenu = new JPopupMenu();
        jShowFullURIMenuItem = new JMenuItem();
        jShowShortURIMenuItem = new JMenuItem();
        buttonGroup1 = new ButtonGroup();
        jAddPanel = new JPanel();
        jAddTupleDescriptionLabel = new JLabel();
        jSubjectLabel = new JLabel();
        jSubjectTextField = new JTextField();
        jPredicateLabel = new JLabel();
        jPredicateComboBox = new JComboBox<>();
        jPredicateSubPanel = new JPanel();
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jOntologyHelpButton = new JButton();
        jObjectLabel = new JLabel();
        jObjectComboBox = new JComboBox<>();
        // A filler with no minimum height and a maximum of 32767, put at grid row 200 with weighty
        // 1 below. It takes up the extra height so the form rows stay packed at the top of the add
        // dialog.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
        jOntologiesPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        jOntologyTree = new JTree();
        jPanel3 = new JPanel();
        jAddOntologyButton = new JButton();
        jOntologyDefinitionButton = new JButton();
        jLabel1 = new JLabel();
        buttonGroup2 = new ButtonGroup();
        jSaveButton = new JButton();
        jStylePopupButton = new ToolPopupButton();
        jDetailPopupButton = new ToolPopupButton();
        jFilterButton = new JButton();
        jAddStatementButton = new JButton();
        jRemoveStatementButton = new JButton();
        jOntologiesButton = new JButton();
        jIdentifyButton = new JButton();

        jUseBasicStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
        jUseBasicStyleMenuItem.setText("Use basic style");
        jUseBasicStyleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jUseBasicStyleMenuItemActionPerformed(evt);
            }
        });
        jStylePopupMenu.add(jUseBasicStyleMenuItem);

        jUseBasicLabelStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
        jUseBasicLabelStyleMenuItem.setText("Use basic style with labels");
        jUseBasicLabelStyleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jUseBasicLabelStyleMenuItemActionPerformed(evt);
            }
        });
        jStylePopupMenu.add(jUseBasicLabelStyleMenuItem);

        jShowFullURIMenuItem.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jShowFullURIMenuItem.text")); // NOI18N
        buttonGroup1.add(jShowFullURIMenuItem);
        jShowFullURIMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jShowFullURIMenuItemActionPerformed(evt);
            }
        });
        jDetailPopupMenu.add(jShowFullURIMenuItem);

        jShowShortURIMenuItem.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jShowShortURIMenuItem.text")); // NOI18N
        buttonGroup1.add(jShowShortURIMenuItem);
        jShowShortURIMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jShowShortURIMenuItemActionPerformed(evt);
            }
        });
        jDetailPopupMenu.add(jShowShortURIMenuItem);

        jAddPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jAddPanel.setPreferredSize(new Dimension(440, 440));
        // Rows use sparse gridy values (0, 10, 11, 20, 21, 25, 30, 31, 200). GridBagLayout only
        // keeps their order, so a new row can be slotted between them without renumbering.
        jAddPanel.setLayout(new GridBagLayout());

        jAddTupleDescriptionLabel.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jAddTupleDescriptionLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 0.5;
        jAddPanel.add(jAddTupleDescriptionLabel, gridBagConstraints);

        jSubjectLabel.setFont(new Font("Helvetica Neue", 1, 13)); // NOI18N
        jSubjectLabel.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jSubjectLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 0, 10, 0);
        jAddPanel.add(jSubjectLabel, gridBagConstraints);

        jSubjectTextField.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jSubjectTextField.text")); // NOI18N
        jSubjectTextField.setToolTipText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jSubjectTextField.toolTipText")); // NOI18N
        jSubjectTextField.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 20, 0, 10);
        jAddPanel.add(jSubjectTextField, gridBagConstraints);

        jPredicateLabel.setFont(new Font("Helvetica Neue", 1, 13)); // NOI18N
        jPredicateLabel.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jPredicateLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 0, 10, 0);
        jAddPanel.add(jPredicateLabel, gridBagConstraints);

        jPredicateComboBox.setEditable(true);
        // Placeholder entries only; jAddStatementButtonActionPerformed gives this combo box a new
        // model each time the dialog opens. It is editable, so a predicate URI not in the list can
        // be typed.
        jPredicateComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jPredicateComboBox.setRequestFocusEnabled(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 21;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 10);
        jAddPanel.add(jPredicateComboBox, gridBagConstraints);

        // Three rows in one column: the two radio buttons and the help button stacked under the
        // predicate box.
        jPredicateSubPanel.setLayout(new GridLayout(3, 1));

        buttonGroup2.add(jRadioButton1);
        // The radio buttons share buttonGroup2, so only one can be selected, and the first one
        // starts selected.
        jRadioButton1.setSelected(true);
        jRadioButton1.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jRadioButton1.text")); // NOI18N
        jPredicateSubPanel.add(jRadioButton1);

        buttonGroup2.add(jRadioButton2);
        jRadioButton2.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jRadioButton2.text")); // NOI18N
        jPredicateSubPanel.add(jRadioButton2);

        jOntologyHelpButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jOntologyHelpButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jOntologyHelpButton.text")); // NOI18N
        jOntologyHelpButton.setBorderPainted(false);
        jOntologyHelpButton.setContentAreaFilled(false);
        jOntologyHelpButton.setHorizontalTextPosition(SwingConstants.LEADING);
        jPredicateSubPanel.add(jOntologyHelpButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 25;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 40, 0, 20);
        jAddPanel.add(jPredicateSubPanel, gridBagConstraints);

        jObjectLabel.setFont(new Font("Helvetica Neue", 1, 13)); // NOI18N
        jObjectLabel.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jObjectLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 30;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 0, 10, 0);
        jAddPanel.add(jObjectLabel, gridBagConstraints);

        jObjectComboBox.setEditable(true);
        // Placeholder entries, also replaced when the add dialog opens. It is editable, so any
        // object text can be typed in.
        jObjectComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 31;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 10);
        jAddPanel.add(jObjectComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 200;
        gridBagConstraints.weighty = 1.0;
        jAddPanel.add(filler1, gridBagConstraints);

        jOntologiesPanel.setLayout(new GridBagLayout());

        // The tree sits in a scroll pane that fills row 1 with both weights at 1, so a long
        // namespace list scrolls while the label above and the buttons below keep their size.
        jScrollPane1.setViewportView(jOntologyTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jOntologiesPanel.add(jScrollPane1, gridBagConstraints);

        jPanel3.setLayout(new BorderLayout());

        jAddOntologyButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddOntologyButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jAddOntologyButton.text")); // NOI18N
        jPanel3.add(jAddOntologyButton, BorderLayout.NORTH);

        jOntologyDefinitionButton.setForeground(new Color(51, 51, 255));
        jOntologyDefinitionButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jOntologyDefinitionButton.text")); // NOI18N
        jOntologyDefinitionButton.setBorderPainted(false);
        jOntologyDefinitionButton.setContentAreaFilled(false);
        jOntologyDefinitionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jOntologyDefinitionButtonActionPerformed(evt);
            }
        });
        jPanel3.add(jOntologyDefinitionButton, BorderLayout.SOUTH);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 10, 5);
        jOntologiesPanel.add(jPanel3, gridBagConstraints);

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/067.png"))); // NOI18N
        jLabel1.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 5, 10, 5);
        jOntologiesPanel.add(jLabel1, gridBagConstraints);

        // The editor itself is the toolbar. Its buttons flow from the left with a 5-pixel
        // horizontal gap and no vertical gap.
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        jSaveButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jSaveButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jSaveButton.text")); // NOI18N
        jSaveButton.setPreferredSize(new Dimension(60, 30));
        jSaveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        add(jSaveButton);

        jStylePopupButton.setText("STYLE");
        jStylePopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
        jStylePopupButton.setMargin(new Insets(4, 0, 4, 0));
        jStylePopupButton.setMaximumSize(new Dimension(38, 25));
        jStylePopupButton.setMinimumSize(new Dimension(34, 25));
        jStylePopupButton.setPopDown(true);
        jStylePopupButton.setPopupMenu(jStylePopupMenu);
        jStylePopupButton.setPreferredSize(new Dimension(60, 30));
        add(jStylePopupButton);

        jDetailPopupButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jDetailPopupButton.text")); // NOI18N
        jDetailPopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
        jDetailPopupButton.setMargin(new Insets(4, 0, 4, 0));
        jDetailPopupButton.setMaximumSize(new Dimension(38, 25));
        jDetailPopupButton.setMinimumSize(new Dimension(34, 25));
        jDetailPopupButton.setPopDown(true);
        jDetailPopupButton.setPopupMenu(jDetailPopupMenu);
        jDetailPopupButton.setPreferredSize(new Dimension(60, 30));
        add(jDetailPopupButton);

        jFilterButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jFilterButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
        jFilterButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jFilterButton.text")); // NOI18N
        jFilterButton.setPreferredSize(new Dimension(100, 30));
        jFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jFilterButtonActionPerformed(evt);
            }
        });
        add(jFilterButton);

        jAddStatementButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jAddStatementButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddStatementButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jAddStatementButton.text")); // NOI18N
        jAddStatementButton.setPreferredSize(new Dimension(144, 30));
        jAddStatementButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddStatementButtonActionPerformed(evt);
            }
        });
        add(jAddStatementButton);

        jRemoveStatementButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jRemoveStatementButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/013.png"))); // NOI18N
        jRemoveStatementButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jRemoveStatementButton.text")); // NOI18N
        jRemoveStatementButton.setPreferredSize(new Dimension(168, 30));
        jRemoveStatementButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRemoveStatementButtonActionPerformed(evt);
            }
        });
        add(jRemoveStatementButton);

        jOntologiesButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jOntologiesButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/067.png"))); // NOI18N
        jOntologiesButton.setText(NbBundle.getMessage(TupleEditor.class, "TupleEditor.jOntologiesButton.text")); // NOI18N
        jOntologiesButton.setPreferredSize(new Dimension(123, 30));
        jOntologiesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jOntologiesButtonActionPerformed(evt);
            }
        });
        add(jOntologiesButton);

        // setAction copies the action's properties onto the button, so the font, icon and text set
        // after it override what the action supplies. jIdentifyPlaceNames is a field initializer,
        // which runs before the constructor body, so it is already set when this line runs.
        jIdentifyButton.setAction(jIdentifyPlaceNames);
        jIdentifyButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jIdentifyButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"))); // NOI18N
        jIdentifyButton.setText("IDENTIFY PLACE NAMES");
        add(jIdentifyButton);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Replaces all the layer's styles with the single basic style, repaints, then saves the
     * metadata as a UI change.
     */
    private void jUseBasicStyleMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jUseBasicStyleMenuItemActionPerformed
        ((GeoVectorLayer)layer()).clearStyles();
        ((GeoVectorLayer)layer()).addStyle(Style.BasicStyle);
        repaint();
        saveMetaData();
    }//GEN-LAST:event_jUseBasicStyleMenuItemActionPerformed

    /**
     * Same steps as the basic style handler, but with the style that also draws labels.
     */
    private void jUseBasicLabelStyleMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jUseBasicLabelStyleMenuItemActionPerformed
        ((GeoVectorLayer)layer()).clearStyles();
        ((GeoVectorLayer)layer()).addStyle(Style.BasicStyleWithLabels);
        repaint();
        saveMetaData();
    }//GEN-LAST:event_jUseBasicLabelStyleMenuItemActionPerformed

    /**
     * Rebuilds both combo boxes from the selected subject's Jena model, then shows jAddPanel in a
     * modal dialog. It needs selectedSubject to be non-null, which select() ensures before
     * enabling the button. On "Add", Model.add(Resource, Property, String) stores the chosen
     * object's text as a string literal, so a URI chosen from the list is also stored as text.
     */
    private void jAddStatementButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jAddStatementButtonActionPerformed
        // All later reads and the final add go to the model that owns the selected subject node.
        Model model = selectedSubject.rdfNode.getModel();
        jSubjectTextField.setText(selectedSubject.toDisplayString());

        // populate the predicate combo box
        DefaultComboBoxModel predicates = new DefaultComboBoxModel<>();
        // The two WGS84 latitude and longitude predicates always come first, followed by a
        // separator entry.
        predicates.addElement("http://www.w3.org/2003/01/geo/wgs84_pos#lat");
        predicates.addElement("http://www.w3.org/2003/01/geo/wgs84_pos#lon");
        predicates.addElement(new JSeparator());
        // Adds one entry per statement, so a predicate used many times appears many times. The
        // list starts with 3 entries and stops growing at 20, so at most 17 statement predicates
        // are listed. The loop still walks every statement in the model.
        model.listStatements().forEach(stt -> {
            // just in case there are tons of properties, limit the list
            if(predicates.getSize() < 20) {
                predicates.addElement(new RDF.TupleElement(stt.getPredicate()));
            }
        });
        jPredicateComboBox.setModel(predicates);
        jPredicateComboBox.setRenderer(new TaggedCellRenderer());
        // Preselects latitude. Because the box is editable, this string shows even if the user
        // never opens the list.
        jPredicateComboBox.setSelectedItem("http://www.w3.org/2003/01/geo/wgs84_pos#lat");

        // populate the object combo box
        predicates.addElement(new JSeparator());
        DefaultComboBoxModel objects = new DefaultComboBoxModel<>();
        // Only objects that are URI resources are offered; literals and blank nodes are left out
        // of the list.
        model.listObjects().filterKeep(o -> o.isURIResource()).forEach(o -> {
            objects.addElement(new RDF.TupleElement(o));
        });
        jObjectComboBox.setModel(objects);
        jObjectComboBox.setRenderer(new TaggedCellRenderer());
        jObjectComboBox.setSelectedItem("0.01");

        // display the dialog panel
        int result = JOptionPane.showOptionDialog(null,
                jAddPanel,
                "Add Statement",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, 
                null,
                new String[]{"Add", "Cancel"},
                null);
        // only the "Add" option (index 0) adds the statement
        if(result != 0) return;

        // add the statement
        model.add(selectedSubject.rdfNode.asResource(), 
                selectedSubject.rdfNode.getModel().createProperty(jPredicateComboBox.getSelectedItem().toString()), 
                jObjectComboBox.getSelectedItem().toString());
        // Announced as a data change so that listeners treat the tree content, not just the
        // display, as changed.
        saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());

        // set the has unsaved changes flag on the data source
        ((RDF)dataSource).hasUnsavedChanges(true);
    }//GEN-LAST:event_jAddStatementButtonActionPerformed

    /**
     * Switches the data source to full URIs. Only the display changes, so a UI change event is
     * sent.
     */
    private void jShowFullURIMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jShowFullURIMenuItemActionPerformed
        ((RDF)dataSource).useShortURIs(false);
        saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
    }//GEN-LAST:event_jShowFullURIMenuItemActionPerformed

    /**
     * Switches to prefixed short URIs, again announced only as a UI change.
     */
    private void jShowShortURIMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jShowShortURIMenuItemActionPerformed
        ((RDF)dataSource).useShortURIs(true);
        saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
    }//GEN-LAST:event_jShowShortURIMenuItemActionPerformed

    /**
     * Lists the namespaces of the selected subject's model in a tree, for reference only. Nothing
     * is returned or changed.
     */
    private void jOntologiesButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jOntologiesButtonActionPerformed
        if(selectedSubject == null) {
            JOptionPane.showMessageDialog(this, "Select a subject first", "Selection Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Model model = selectedSubject.rdfNode.getModel();
        // An unlabeled root with one child per namespace that Jena reports for the model, i.e. the
        // namespaces of its predicates and rdf:type objects.
        var ontologies = new DefaultMutableTreeNode();
        model.listNameSpaces().forEach(ns -> {
            ontologies.add(new DefaultMutableTreeNode(ns));
        });
        jOntologyTree.setModel(new DefaultTreeModel(ontologies));

        // display the dialog panel
        JOptionPane.showOptionDialog(null,
                jOntologiesPanel,
                "Ontologies",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE, 
                null,
                new String[]{"Ok"},
                null);
    }//GEN-LAST:event_jOntologiesButtonActionPerformed

    /**
     * Needs a predicate row (tree depth 3 or more, see select) whose TupleElement carries a
     * statement. In any other case it returns quietly, so the button does nothing.
     */
    private void jRemoveStatementButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jRemoveStatementButtonActionPerformed
        if(selectedSubject == null 
                || selectedPredicate == null 
                || selectedPredicate.statement == null) return;

        try {
            // remove the statement
            selectedSubject.rdfNode.getModel().remove(selectedPredicate.statement);

            // set the has unsaved changes flag on the data source
            ((RDF)dataSource).hasUnsavedChanges(true);
            // Runs only after the remove succeeds, so a failed remove neither marks the source
            // dirty nor notifies listeners.
            saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());

        } catch (Exception e) {
            e.printStackTrace();
            // Any runtime failure from the model is printed and shown to the user instead of
            // reaching the Swing event thread.
            JOptionPane.showMessageDialog(this, e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jRemoveStatementButtonActionPerformed

    /**
     * Shows a modal DataSourceFilter. Its callback sends a data change event, so the tree
     * refreshes whenever the filter reports a change.
     */
    private void jFilterButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jFilterButtonActionPerformed
        JOptionPane.showMessageDialog(null, 
                new DataSourceFilter(dataSource, e -> 
                        saveMetaData(new SidebarTreeEditor.EditDataChangeEvent())), 
                "Data Filter", 
                JOptionPane.PLAIN_MESSAGE);
    }//GEN-LAST:event_jFilterButtonActionPerformed

    private void jOntologyDefinitionButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jOntologyDefinitionButtonActionPerformed
        try {
            // A MalformedURLException is a subclass of IOException, so a bad URL and a failed
            // browser launch are both reported by the same dialog.
            IOUtilities.loadURLInExternalWebBrowser(new URL("https://www.w3.org/OWL/"));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jOntologyDefinitionButtonActionPerformed

    /**
     * Writes the data source to its file. saveMetaData then re-reads hasUnsavedChanges to set the
     * save button. If write throws, no metadata is saved and no listener is notified.
     */
    private void jSaveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jSaveButtonActionPerformed
        if(dataSource instanceof DataSource.ThatCanBeEdited editable) {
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
     * The suppliers delay reading dataSource() and this until the analysis runs, so the action
     * always uses the data source attached at that moment.
     */
    private final Action jIdentifyPlaceNames = new AnalysisAction(
            new IdentifyNamedLocations(() -> dataSource(), () -> this));

    /**
     * The whole editor panel is the one and only toolbar component the sidebar places.
     */
    @Override
    public List<Component> getToolbarTools() {
        return List.of(this);
    }
    
    // Handle selections made in the tuple tree
    
    private RDF.TupleElement selectedSubject = null;
    /**
     * Both fields are written only by select() and read by the add and remove handlers. A null
     * selectedPredicate means only a subject row is selected.
     */
    private RDF.TupleElement selectedPredicate = null;

    @Override
    public void select(EventObject dataSourceSelectionEvent) {
        // A null event means nothing is selected, so both fields are cleared and both statement
        // buttons are disabled.
        if(dataSourceSelectionEvent == null) {
            this.selectedSubject = null;
            this.selectedPredicate = null;
            jAddStatementButton.setEnabled(false);
            jRemoveStatementButton.setEnabled(false);
        }
        else if(dataSourceSelectionEvent instanceof javax.swing.event.TreeSelectionEvent) {
            // Component 0 is the tree root and component 1 is the subject row, whatever depth was
            // clicked. For example, the path [root, subject, predicate] still sets the subject
            // from index 1. The user object must be an RDF.TupleElement or the cast fails.
            this.selectedSubject = (RDF.TupleElement)
                    ((DefaultMutableTreeNode)((javax.swing.event.TreeSelectionEvent)dataSourceSelectionEvent)
                            .getPath().getPathComponent(1)).getUserObject();
            this.jAddStatementButton.setEnabled(true);
            
            // A path count above 2 means a row below a subject was picked. For [root, subject,
            // predicate] the count is 3, so index 2 becomes the predicate and remove is enabled.
            // For [root, subject] the count is 2, which clears the predicate.
            if( ((javax.swing.event.TreeSelectionEvent)dataSourceSelectionEvent).getPath().getPathCount() > 2) {
                this.selectedPredicate = (RDF.TupleElement)
                    ((DefaultMutableTreeNode)((javax.swing.event.TreeSelectionEvent)dataSourceSelectionEvent)
                            .getPath().getPathComponent(2)).getUserObject();
            this.jRemoveStatementButton.setEnabled(true);
            }
            else {
                this.selectedPredicate = null;
                this.jRemoveStatementButton.setEnabled(false);
            }
        }
    }

    // Handle Meta Data
    
    @Override
    public void saveMetaData() {
        // The default overload treats a change as a UI-only change, which is what style changes
        // use.
        saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
    }
    
    @Override
    public void saveMetaData(SidebarTreeEditor.EditEvent e) {
        // Metadata is persisted before the save button is updated and listeners are notified, so
        // listeners see the stored state.
        DataSourceMetaDataPersistence.saveMetaData(dataSource);
        
        // enable the save button according to the dirty bit
        jSaveButton.setEnabled(((DataSource.ThatCanBeEdited)dataSource).hasUnsavedChanges());
        
        // The event type chosen by the caller, data or UI, tells listeners how much of the view to
        // refresh.
        notifyEditorListeners(e);
    }

    // Tree Editing
    
    @Override
    public void handleCustomEditorAction(EditableTreeNode node) {
        
    }
    
    @Override
    public void handleAddElementAction(EditableTreeNode node) {
        // Reuses the toolbar add-statement flow, which ignores its event argument, so a null
        // argument is enough here. It still depends on a subject having been selected.
        jAddStatementButtonActionPerformed(null);
    }

    // Property editing support, support for single level key-value paired tree editing
    
    private PropertyPanel jProperty = new PropertyPanel();
    
    /**
     * The node whose Pair is loaded into jProperty. It becomes the source of the ChangeEvent sent
     * to cell editor listeners on stop or cancel.
     */
    private DefaultMutableTreeNode nodeBeingEdited = null;
    
    private static final List readOnlyKeys = List.of("type");

    @Override
    public java.awt.Component getTreeCellEditorComponent(javax.swing.JTree jTree, 
            Object value, 
            boolean isSelected, 
            boolean expanded, 
            boolean leaf, 
            int row) {
        
        // Only nodes whose user object is a Pair get the shared PropertyPanel. Other nodes get the
        // tree's own renderer component, which must be a JLabel for the cast to succeed, as a
        // read-only view.
        if(value instanceof DefaultMutableTreeNode dmtn) {
            if(dmtn.getUserObject() instanceof Pair property) {
                // One PropertyPanel instance is reused for every edit, so loading a new pair
                // replaces whatever was being edited before.
                jProperty.setPair(property);
                // Confirming in the panel ends the edit through stopCellEditing, which may refuse
                // if the updated pair has no key.
                jProperty.addActionListener(e -> stopCellEditing());
                nodeBeingEdited = dmtn;
                return jProperty;
            }
        }
        
        // default, just show the label
        var l = (JLabel)jTree.getCellRenderer().getTreeCellRendererComponent(jTree, value, true, expanded, leaf, row, true);
        return l;
    }
    
    @Override
    public boolean isCellEditable(java.util.EventObject e) {
        if(!isEditing()) return false;
        
        return false;
    }

    /**
     * JTree calls this after editingStopped to get the new user object for the edited node. It
     * marks the data source dirty and enables the save button before returning the updated pair.
     */
    @Override
    public Object getCellEditorValue() {
        jProperty.getUpdatedPair();
        jProperty.getOriginalPair().key();
        
        ((RDF)dataSource).hasUnsavedChanges(true);
        jSaveButton.setEnabled(((DataSource.ThatCanBeEdited)dataSource).hasUnsavedChanges());
        return jProperty.getUpdatedPair();
    }

    @Override
    public boolean shouldSelectCell(java.util.EventObject anEvent) {
        // Returning true lets the row being edited also become the selected row.
        return true;
    }

    /**
     * Listeners that JTree's UI registers through addCellEditorListener; they are told about every
     * stop and cancel.
     */
    private ArrayList<javax.swing.event.CellEditorListener> cellListeners = new ArrayList<>();
    
    @Override
    public boolean stopCellEditing() {
        // A pair without a key keeps the editor open, because returning false tells the tree that
        // editing did not stop.
        if(!jProperty.getUpdatedPair().hasKey()) return false;
        
        // Each listener gets a new ChangeEvent whose source is the node being edited.
        cellListeners.forEach(l -> l.editingStopped(new javax.swing.event.ChangeEvent(nodeBeingEdited)));
        return true;
    }

    @Override
    public void cancelCellEditing() {
        // Cancelling tells listeners without marking anything dirty, so the original pair is kept.
        cellListeners.forEach(l -> l.editingCanceled(new javax.swing.event.ChangeEvent(nodeBeingEdited)));
    }

    @Override
    public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        cellListeners.add(l);
    }

    @Override
    public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
        // ArrayList.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        cellListeners.remove(l);
    }

    
}
