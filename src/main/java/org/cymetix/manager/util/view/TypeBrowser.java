/*
 * A Swing panel for browsing object types, their subtypes and each subtype's visual styles, and
 * for adding subtypes and styles when the current world is editable. The constructor builds the
 * widgets, fills the type tree and the region combo box, and registers a world listener that
 * rebuilds the tree. Selecting a tree node picks one of three cards in jDetailPanel: an
 * introductory text, a type's relationships and events, or a subtype's style list with a 3D
 * pattern editor. Selecting a style fills read-only fields; Edit makes them editable, and Save
 * commits any typed dates and writes the subtype and style through the world's persistence. The
 * handlers share the tree selection, the style list selection and the dateRejected flag.
 */
package org.cymetix.manager.util.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Style;
import org.cymetix.api.data.WorldRegion;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.Pattern3DEditor;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.structure.Building;

/**
 * A panel that lets a user see the list of types, their descriptions
 * and their styles.
 */
public class TypeBrowser extends JPanel
{

    /**
     * Creates new form TypeBrowser
     */
    public TypeBrowser()
    {
        // initComponents must run first, because initTypes and initRegions install renderers and
        // models on the widgets it creates.
        initComponents();
        initTypes();
        initRegions();
        // The tree has no selection before these calls, and each change fires
        // jTypeTreeValueChanged. Ending on row 0, the first category node, gives the handler a
        // String user object, so the header is cleared and the "Empty" card with the introductory
        // text is shown.
        jTypeTree.setSelectionRow( 1 );
        jTypeTree.setSelectionRow( 0 );
        
        // Any change reported by the current world rebuilds the whole tree. Replacing the tree
        // model clears its selection, so the detail card is not kept in step with the new tree.
        Directory.getCurrentWorld().addWorldListener(new WorldListener() {

            @Override
            public void worldChanged(WorldEvent e)
            {
                // reload types.
                initTypes();
            }
            
        });
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jSplitPane1 = new JSplitPane();
        jTypeTreePanel = new JPanel();
        jTypeToolbarPanel = new JPanel();
        jSubTypeAddButton = new JButton();
        jSubTypeRemoveButton = new JButton();
        jTypeTreeScrollPane = new JScrollPane();
        jTypeTree = new JTree();
        jTypePanel = new JPanel();
        jTypeLabel = new JLabel();
        jDescriptionScrollPane = new JScrollPane();
        jDescriptionTextArea = new JTextArea();
        jDetailPanel = new JPanel();
        jTypeDetailPanel = new JPanel();
        jLabel1 = new JLabel();
        jRelationshipScrollPane = new JScrollPane();
        jRelationshipList = new JList<>();
        jLabel2 = new JLabel();
        jEventScrollPane = new JScrollPane();
        jEventList = new JList<>();
        jLabel3 = new JLabel();
        jSubTypeSplitPane = new JSplitPane();
        jStyleListPanel = new JPanel();
        jScrollPane3 = new JScrollPane();
        jStyleList = new JList<>();
        jStyleToolbarPanel = new JPanel();
        jStyleAddButton = new JButton();
        jStyleDuplicateButton = new JButton();
        jStyleRemoveButton = new JButton();
        jLabel5 = new JLabel();
        jStyleExpandingPanel = new JPanel();
        jStyleEditPanel = new JPanel();
        jStyleMetaDataPanel = new JPanel();
        jStyleEditButton = new JButton();
        jStyleSaveButton = new JButton();
        jLabel6 = new JLabel();
        jStyleRegionTextField = new JTextField();
        jStyleRegionComboBox = new JComboBox<>();
        jLabel7 = new JLabel();
        jStyleFromDateTextField = new JTextField();
        jStyleToDateTextField = new JTextField();
        jPattern3DEditor = new Pattern3DEditor();
        jEmptyPanel = new JPanel();
        jLabel4 = new JLabel();

        // The panel asks for 600 by 600 pixels, and its BorderLayout lets the outer split pane
        // fill whatever space it is given.
        setPreferredSize(new Dimension(600, 600));
        setLayout(new BorderLayout());

        // The divider starts 150 pixels from the left, which sets the first width of the tree
        // column.
        jSplitPane1.setDividerLocation(150);

        jTypeTreePanel.setLayout(new BorderLayout());

        jTypeToolbarPanel.setOpaque(false);
        jTypeToolbarPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        jSubTypeAddButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/item_add.png"))); // NOI18N
        jSubTypeAddButton.setToolTipText("Add a new subtype definition.");
        jSubTypeAddButton.setBorderPainted(false);
        jSubTypeAddButton.setMargin(new Insets(0, 0, 0, 0));
        jSubTypeAddButton.setPreferredSize(new Dimension(20, 20));
        jSubTypeAddButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jSubTypeAddButtonActionPerformed(evt);
            }
        });
        jTypeToolbarPanel.add(jSubTypeAddButton);

        jSubTypeRemoveButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/item_remove.png"))); // NOI18N
        jSubTypeRemoveButton.setToolTipText("Remove one of your subtype definitions.");
        jSubTypeRemoveButton.setBorderPainted(false);
        // The remove button starts disabled, and jTypeTreeValueChanged disables it again on every
        // selection, so it never becomes enabled.
        jSubTypeRemoveButton.setEnabled(false);
        jSubTypeRemoveButton.setMargin(new Insets(0, 0, 0, 0));
        jSubTypeRemoveButton.setPreferredSize(new Dimension(20, 20));
        jSubTypeRemoveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jSubTypeRemoveButtonActionPerformed(evt);
            }
        });
        jTypeToolbarPanel.add(jSubTypeRemoveButton);

        jTypeTreePanel.add(jTypeToolbarPanel, BorderLayout.SOUTH);

        // The root is hidden and root handles are shown, so the five category nodes appear as
        // top-level rows. The row numbers passed to expandRow and setSelectionRow count from the
        // first category.
        jTypeTree.setRootVisible(false);
        jTypeTree.setRowHeight(25);
        jTypeTree.setShowsRootHandles(true);
        // Tree selection is the main driver of the panel. Every selection change decides which
        // card, header and button states are shown.
        jTypeTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent evt)
            {
                jTypeTreeValueChanged(evt);
            }
        });
        jTypeTreeScrollPane.setViewportView(jTypeTree);

        jTypeTreePanel.add(jTypeTreeScrollPane, BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jTypeTreePanel);

        jTypePanel.setLayout(new GridBagLayout());

        // The label's font, icon and text are placeholders that jTypeTreeValueChanged overwrites
        // or clears on each selection.
        jTypeLabel.setFont(new java.awt.Font("Lucida Grande", 0, 14)); // NOI18N
        jTypeLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/basic/world/structure/Building.png"))); // NOI18N
        jTypeLabel.setText("RRObjectType :: RRObjectSubType");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 11;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 20, 0, 20);
        jTypePanel.add(jTypeLabel, gridBagConstraints);

        jDescriptionScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jDescriptionScrollPane.setMaximumSize(new Dimension(32767, 100));
        jDescriptionScrollPane.setMinimumSize(new Dimension(150, 30));
        jDescriptionScrollPane.setOpaque(false);
        jDescriptionScrollPane.setPreferredSize(new Dimension(244, 50));

        // The description area takes the panel background, so it reads as text on the panel rather
        // than as an input box.
        jDescriptionTextArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        jDescriptionTextArea.setColumns(20);
        jDescriptionTextArea.setLineWrap(true);
        jDescriptionTextArea.setRows(3);
        jDescriptionTextArea.setText("Description...\n");
        jDescriptionTextArea.setWrapStyleWord(true);
        jDescriptionScrollPane.setViewportView(jDescriptionTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 40;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 20, 0, 20);
        jTypePanel.add(jDescriptionScrollPane, gridBagConstraints);

        // The CardLayout holds three cards named "Type", "SubType" and "Empty". These names must
        // match the strings later passed to show().
        jDetailPanel.setLayout(new CardLayout());

        jTypeDetailPanel.setOpaque(false);
        jTypeDetailPanel.setLayout(new GridBagLayout());

        jLabel1.setText("Allowed Relationships");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jTypeDetailPanel.add(jLabel1, gridBagConstraints);

        // The fixed strings are only placeholders. jTypeTreeValueChanged replaces this model with
        // the selected type's relationship classes.
        jRelationshipList.setModel(new AbstractListModel()
        {
            String[] strings = { "Relationship 1", "Relationship 2", "Relationship 3", " " };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jRelationshipScrollPane.setViewportView(jRelationshipList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        jTypeDetailPanel.add(jRelationshipScrollPane, gridBagConstraints);

        jLabel2.setText("Allowed Events");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jTypeDetailPanel.add(jLabel2, gridBagConstraints);

        // The placeholder event names are replaced with the simple class names of the selected
        // type's events.
        jEventList.setModel(new AbstractListModel()
        {
            String[] strings = { "Event 1", "Event 2", "Event 3", " " };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jEventScrollPane.setViewportView(jEventList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        jTypeDetailPanel.add(jEventScrollPane, gridBagConstraints);

        jLabel3.setText("Properties:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 2.0;
        jTypeDetailPanel.add(jLabel3, gridBagConstraints);

        // The type card is added first, so CardLayout shows it until the constructor's tree
        // selection switches to another card.
        jDetailPanel.add(jTypeDetailPanel, "Type");

        jSubTypeSplitPane.setDividerLocation(150);

        jStyleListPanel.setLayout(new BorderLayout());

        // The placeholder styles are replaced by initStyles whenever a subtype is selected.
        jStyleList.setModel(new AbstractListModel()
        {
            String[] strings = { "Style 1", "Style 2", "Style 3", " " };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Single selection keeps getCurrentStyle pointing at exactly the one style shown in the
        // editor.
        jStyleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jStyleList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                jStyleListValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(jStyleList);

        jStyleListPanel.add(jScrollPane3, BorderLayout.CENTER);

        jStyleToolbarPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        jStyleAddButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/item_add.png"))); // NOI18N
        jStyleAddButton.setToolTipText("Add a new style definition.");
        jStyleAddButton.setBorderPainted(false);
        jStyleAddButton.setMargin(new Insets(0, 0, 0, 0));
        jStyleAddButton.setPreferredSize(new Dimension(20, 20));
        jStyleAddButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleAddButtonActionPerformed(evt);
            }
        });
        jStyleToolbarPanel.add(jStyleAddButton);

        jStyleDuplicateButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/item_duplicate.png"))); // NOI18N
        jStyleDuplicateButton.setToolTipText("Duplicate a style definition.");
        jStyleDuplicateButton.setBorderPainted(false);
        // Duplicate starts disabled. jStyleListValueChanged enables it once a style is selected
        // and styles may be added.
        jStyleDuplicateButton.setEnabled(false);
        jStyleDuplicateButton.setMargin(new Insets(0, 0, 0, 0));
        jStyleDuplicateButton.setPreferredSize(new Dimension(20, 20));
        jStyleDuplicateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleDuplicateButtonActionPerformed(evt);
            }
        });
        jStyleToolbarPanel.add(jStyleDuplicateButton);

        jStyleRemoveButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/item_remove.png"))); // NOI18N
        jStyleRemoveButton.setToolTipText("Remove one of your style definitions.");
        jStyleRemoveButton.setBorderPainted(false);
        jStyleRemoveButton.setEnabled(false);
        jStyleRemoveButton.setMargin(new Insets(0, 0, 0, 0));
        jStyleRemoveButton.setPreferredSize(new Dimension(20, 20));
        jStyleRemoveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleRemoveButtonActionPerformed(evt);
            }
        });
        jStyleToolbarPanel.add(jStyleRemoveButton);

        jStyleListPanel.add(jStyleToolbarPanel, BorderLayout.SOUTH);

        jLabel5.setText("Available Styles:");
        jStyleListPanel.add(jLabel5, BorderLayout.PAGE_START);

        jSubTypeSplitPane.setLeftComponent(jStyleListPanel);

        jStyleExpandingPanel.setBackground(UIManager.getDefaults().getColor("List.selectionInactiveBackground"));
        jStyleExpandingPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        jStyleExpandingPanel.setLayout(new BorderLayout());

        jStyleEditPanel.setLayout(new BorderLayout());

        // In this grid, row 0 holds the small labels. Row 1 holds Edit and Save in columns 0 and
        // 1, the region combo box in column 2, the region text field in column 3, and the two date
        // fields in columns 4 and 5. Only one of the region widgets is visible at a time.
        jStyleMetaDataPanel.setLayout(new GridBagLayout());

        jStyleEditButton.setFont(new java.awt.Font("Lucida Grande", 0, 11)); // NOI18N
        jStyleEditButton.setText("Edit");
        jStyleEditButton.setToolTipText("Edit this style.");
        jStyleEditButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleEditButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jStyleMetaDataPanel.add(jStyleEditButton, gridBagConstraints);

        jStyleSaveButton.setFont(new java.awt.Font("Lucida Grande", 0, 11)); // NOI18N
        jStyleSaveButton.setText("Save");
        jStyleSaveButton.setToolTipText("Save this style.");
        jStyleSaveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleSaveButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        jStyleMetaDataPanel.add(jStyleSaveButton, gridBagConstraints);

        jLabel6.setFont(new java.awt.Font("Lucida Grande", 0, 8)); // NOI18N
        jLabel6.setText("Region:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jStyleMetaDataPanel.add(jLabel6, gridBagConstraints);

        jStyleRegionTextField.setText("Region");
        jStyleRegionTextField.setToolTipText("The region of the world where this style was prevalent.");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jStyleMetaDataPanel.add(jStyleRegionTextField, gridBagConstraints);

        // These placeholder items are replaced by initRegions in the constructor.
        jStyleRegionComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Region", "Region", "Region" }));
        jStyleRegionComboBox.setToolTipText("The region of the world where this style was prevalent.");
        jStyleRegionComboBox.setMaximumSize(new Dimension(140, 27));
        // JComboBox fires item events both for the deselected and the newly selected item,
        // including on programmatic setSelectedItem calls. Each event writes the current combo
        // selection into the current style's region.
        jStyleRegionComboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                jStyleRegionComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jStyleMetaDataPanel.add(jStyleRegionComboBox, gridBagConstraints);

        jLabel7.setFont(new java.awt.Font("Lucida Grande", 0, 8)); // NOI18N
        jLabel7.setText("Date Range:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jStyleMetaDataPanel.add(jLabel7, gridBagConstraints);

        jStyleFromDateTextField.setText("From date");
        jStyleFromDateTextField.setToolTipText("The date after which this style appeared, or leave blank.");
        // The action event fires when Enter is pressed in the field.
        // jStyleSaveButtonActionPerformed also calls this handler directly, so typed text is
        // committed even without Enter.
        jStyleFromDateTextField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleFromDateTextFieldActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.weightx = 1.0;
        jStyleMetaDataPanel.add(jStyleFromDateTextField, gridBagConstraints);

        jStyleToDateTextField.setText("To date");
        jStyleToDateTextField.setToolTipText("The date by which the style was no longer in use, or blank if it persists to today.");
        jStyleToDateTextField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jStyleToDateTextFieldActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.weightx = 1.0;
        jStyleMetaDataPanel.add(jStyleToDateTextField, gridBagConstraints);

        jStyleEditPanel.add(jStyleMetaDataPanel, BorderLayout.NORTH);
        // The pattern editor fills the centre under the metadata row and shows the selected
        // style's pattern3d.
        jStyleEditPanel.add(jPattern3DEditor, BorderLayout.CENTER);

        jStyleExpandingPanel.add(jStyleEditPanel, BorderLayout.CENTER);

        jSubTypeSplitPane.setRightComponent(jStyleExpandingPanel);

        // The subtype card is the split pane, with the style list on the left and the style editor
        // on the right.
        jDetailPanel.add(jSubTypeSplitPane, "SubType");

        jEmptyPanel.setLayout(new BorderLayout());

        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        // The HTML label explains types and subtypes. It is shown whenever a category node or
        // nothing is selected.
        jLabel4.setText("<html><body>\n<h3>What are types?</h3>\n<p>All objects in Running Reality, like people, cities, roads, etc. have to have a type. This type defines the basic behavior of this object so that different events can happen to people versus cities. For instance, people are born while cities are founded. Types also define the kinds of relationships that objects can have. A person has parents while cities have mayors and buildings and streets.</p>\n<br>\n<p>For times when the basic behavior of two kinds of objects are pretty similar but they <i>look</i> different or just have different <i>sizes</i>, then there are subtypes. The basic behavior of all ships is the same, but a caravel looks different from a battleship. The different subtypes then can have a whole set of visual syles associated with them, so, for instance, a Chinese castle could look different from a French one. </p>\n<br>\n<p>Select a type or subtype at left to see details.</p>\n");
        jEmptyPanel.add(jLabel4, BorderLayout.CENTER);

        jDetailPanel.add(jEmptyPanel, "Empty");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(15, 20, 20, 20);
        // The detail card area takes all extra height and width below the header and description
        // (both weights are 1.0).
        jTypePanel.add(jDetailPanel, gridBagConstraints);

        jSplitPane1.setRightComponent(jTypePanel);

        add(jSplitPane1, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void jTypeTreeValueChanged(TreeSelectionEvent evt)//GEN-FIRST:event_jTypeTreeValueChanged
    {//GEN-HEADEREND:event_jTypeTreeValueChanged
        // Both subtype buttons are switched off first. Only the type branch below turns add back
        // on, so category and subtype selections leave them off.
        jSubTypeAddButton.setEnabled(false);
        jSubTypeRemoveButton.setEnabled(false);
        
        // find out what we just selected so we can show details.
        Object selected=null;
        // getSelectionPath returns null when nothing is selected, for example after a tree model
        // swap. The exception that follows is swallowed and leaves selected as null.
        try
        {
            selected = ((DefaultMutableTreeNode)jTypeTree.getSelectionPath().getLastPathComponent()).getUserObject();
        }
        catch(Exception e)
        {
            // do nothing.
        }
        // Category and subcategory nodes carry String user objects, and the root carries none, so
        // both cases show the "Empty" card.
        if( selected==null || selected instanceof String )
        {
            // it wasn't selected or it was a parent node
            jTypeLabel.setIcon(null);
            jTypeLabel.setText("");
            jDescriptionTextArea.setText("");
            ((CardLayout)jDetailPanel.getLayout()).show(jDetailPanel, "Empty");
        }
        else if( selected instanceof RRObjectType )
        {
            RRObjectType type = (RRObjectType) selected;
            jTypeLabel.setIcon(new ImageIcon(type.icon()));
            jTypeLabel.setText(type.shortName());
            jDescriptionTextArea.setText(type.description());

            // add relationships
            DefaultListModel dlm = new DefaultListModel<>();
            // Relationships are added as Class objects, which the TypeCellRenderer installed by
            // initTypes draws. Events are added as plain simple-name strings instead.
            for( Class<? extends Relationship> r : type.relationships() )
                dlm.addElement(r);
            jRelationshipList.setModel(dlm);
            
            // add events
            DefaultListModel dlm2 = new DefaultListModel<>();
            for( Class<? extends RREvent> ec : type.events() )
                dlm2.addElement(ec.getSimpleName());
            jEventList.setModel(dlm2);

            ((CardLayout)jDetailPanel.getLayout()).show(jDetailPanel, "Type");
            // Subtypes may be added only when determineWhetherSubTypesCanBeAdded allows it: an
            // editable world, and a type of Building or Ship.
            jSubTypeAddButton.setEnabled(determineWhetherSubTypesCanBeAdded(type));

        }
        else if( selected instanceof RRObjectSubType )
        {
            RRObjectSubType subtype = (RRObjectSubType) selected;
            jTypeLabel.setIcon(new ImageIcon(subtype.getType().icon()));
            // The header joins the type and subtype short names, giving for example "Ship  ::
            // caravel" for a subtype named caravel.
            jTypeLabel.setText(subtype.getType().shortName() + "  ::  " + subtype.shortName());
            // The subtype's own description is added after a blank line only when it is non-null.
            // The fixed explanation of how styles are chosen always follows.
            jDescriptionTextArea.setText(subtype.getType().description() + (subtype.description()==null?"":"\n\n"+subtype.description()) +
                    "\n\nWhen Running Reality draws an object that has a subtype, it chooses a visual style from the list below that matches " + 
                    "the time period and region where the object was first built. For example, houses can have different styles if they were " + 
                    "built in ancient, Renaissance, or modern Rome.");

            // add styles
            initStyles(subtype);
            jStyleEditPanel.setVisible(false);
            
            ((CardLayout)jDetailPanel.getLayout()).show(jDetailPanel, "SubType");
            jStyleAddButton.setEnabled(determineWhetherStylesCanBeAdded(subtype));
            // When a subtype has no styles, the model's only element is the "No styles." string.
            // The instanceof check skips it, and selecting a real Style fires
            // jStyleListValueChanged, which opens the editor.
            if( jStyleList.getModel().getSize()>0 && jStyleList.getModel().getElementAt(0) instanceof Style)
                jStyleList.setSelectedValue(jStyleList.getModel().getElementAt(0),true);
        }

    }//GEN-LAST:event_jTypeTreeValueChanged

    /** We've selected a new item in the style list */
    private void jStyleListValueChanged(ListSelectionEvent evt)//GEN-FIRST:event_jStyleListValueChanged
    {//GEN-HEADEREND:event_jStyleListValueChanged
        // Intermediate events during a mouse drag are ignored, and only the final selection fills
        // the editor.
        if(evt.getValueIsAdjusting()) // they're still changing things here.
            return;
        Style style = (Style) jStyleList.getSelectedValue();
        if( style==null ) // there is no selection
        {
            jStyleEditPanel.setVisible(false);
            jStyleDuplicateButton.setEnabled(false);
        }
        else // a specific style is selected
        {
            jStyleEditPanel.setVisible(true);
            // fill in the various part of the display
            if( style.conditions.region!=null )
            {
                jStyleRegionTextField.setText(style.conditions.region.toString());
                // Setting the combo box fires jStyleRegionComboBoxItemStateChanged, which writes
                // the same region back into this style and mirrors its text.
                jStyleRegionComboBox.setSelectedItem(style.conditions.region);
            }
            else
            {
                jStyleRegionTextField.setText("");
                // Index 0 is the empty string added first by initRegions, which the combo handler
                // maps to a null region.
                jStyleRegionComboBox.setSelectedIndex(0);
            }
            // Missing dates show as empty fields, the same form the date handlers read back as "no
            // bound".
            if( style.conditions.fromDate!=null )
                jStyleFromDateTextField.setText(style.conditions.fromDate.toString());
            else
                jStyleFromDateTextField.setText("");
            if( style.conditions.toDate!=null )
                jStyleToDateTextField.setText(style.conditions.toDate.toString());
            else
                jStyleToDateTextField.setText("");
            // Each selection gets a fresh view centred at (0, 0). Its zoom is the fixed constant
            // divided by the Earth's equatorial circumference from PlanetMap and then by 1000.
            DisplayPosition style_dp=new DisplayPosition();
            style_dp.setLocation(0.0, 0.0);
            style_dp.setZoom(0.6283185307179586/PlanetMap.EARTH.getCircumferenceAtEquator()/1000.0);
            jPattern3DEditor.setDisplayPosition(style_dp);
            // A newly selected style always opens read-only. The steps below mirror the read-only
            // state that Save restores.
            jPattern3DEditor.setEditing(false); // don't allow them to edit until they press the edit button.
            jPattern3DEditor.setData(style.pattern3d);
            jPattern3DEditor.configureForInMapUse(false);
            jStyleRegionTextField.setEditable(false);
            jStyleRegionTextField.setVisible(true);
            jStyleRegionComboBox.setVisible(false);
            jStyleToDateTextField.setEditable(false);
            jStyleFromDateTextField.setEditable(false);
            // Edit is offered only for styles whose isUser() is true. Other styles can be viewed
            // and duplicated, but their fields cannot be made editable here.
            jStyleEditButton.setVisible(style.isUser());
            jStyleSaveButton.setVisible(false);
            // validate re-lays out the metadata row after buttons and fields changed visibility.
            jStyleMetaDataPanel.validate();

            // Duplicate follows the same rule as Add: a selected subtype and an editable world.
            jStyleDuplicateButton.setEnabled(determineWhetherStylesCanBeAdded(getCurrentSubType()));
        }
    }//GEN-LAST:event_jStyleListValueChanged

    private void jStyleAddButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleAddButtonActionPerformed
    {//GEN-HEADEREND:event_jStyleAddButtonActionPerformed
        // Add a new style.
        Style style = new Style();
        // The new style gets an empty Pattern3D so the editor has data to show. Its conditions
        // start as Style's defaults.
        style.pattern3d = new Pattern3D();
        RRObjectSubType subtype = getCurrentSubType();
        // The style is added to the subtype in memory only. Nothing is written to disk until Save
        // is pressed.
        subtype.addStyle(style);
        initStyles(subtype);
        // Selecting the style first fills the editor in read-only mode. Clicking Edit afterwards
        // switches it to edit mode; in the reverse order, the selection handler would reset the
        // fields to read-only.
        jStyleList.setSelectedValue(style,true);
        jStyleEditButton.doClick();
    }//GEN-LAST:event_jStyleAddButtonActionPerformed

    private void jStyleRemoveButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleRemoveButtonActionPerformed
    {//GEN-HEADEREND:event_jStyleRemoveButtonActionPerformed
    }//GEN-LAST:event_jStyleRemoveButtonActionPerformed

    private void jSubTypeAddButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jSubTypeAddButtonActionPerformed
    {//GEN-HEADEREND:event_jSubTypeAddButtonActionPerformed
        // get the selected type that we can add a subtype to.
        RRObjectType type = null;
        try
        {
            // A non-type node makes the cast fail, and the exception leaves type as null, which
            // the dialog text then shows.
            type = (RRObjectType)((DefaultMutableTreeNode)jTypeTree.getSelectionPath().getLastPathComponent()).getUserObject();
        }
        catch(Exception e)
        {
            // do nothing
        }
        
        // The dialog returns null when cancelled. A null or empty name leaves everything
        // unchanged.
        String s = (String)JOptionPane.showInputDialog(
            this,
            "Provide a name for this new\nsubtype of " + type,
            "Add new subtype",
            JOptionPane.PLAIN_MESSAGE,
            null,null,"");
        if( s!=null && s.length()!=0 )
        {
            World w = Directory.getCurrentWorld();
            RRObjectSubType subtype = new RRObjectSubType(type,s);
            // The new subtype goes into the world's subtype database before the tree is rebuilt.
            w.subtypeDatabase().add(subtype);
            // refresh the tree and try to select the newly added item.
            int i = jTypeTree.getSelectionModel().getLeadSelectionRow() ;
            initTypes();
            jTypeTree.setSelectionRow(i);
            try
            {
                // The write happens after the in-memory add. If it fails, the subtype stays in the
                // database and the tree, and only an error dialog is shown.
                w.persistence().myFactoidsXMLFile().writeSubType(subtype);
            }
            catch(IOException e)
            {
                JOptionPane.showMessageDialog(
                    this, 
                    "Could not save this subtype to disk: " + e, 
                    "File error", 
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jSubTypeAddButtonActionPerformed

    private void jSubTypeRemoveButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jSubTypeRemoveButtonActionPerformed
    {//GEN-HEADEREND:event_jSubTypeRemoveButtonActionPerformed
    }//GEN-LAST:event_jSubTypeRemoveButtonActionPerformed

    private void jStyleDuplicateButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleDuplicateButtonActionPerformed
    {//GEN-HEADEREND:event_jStyleDuplicateButtonActionPerformed
        // Duplicate the selected style.
        Style copyFrom = getCurrentStyle();
        // Without a selected style there is nothing to copy, and the button does nothing.
        if( copyFrom == null )
            return;
        // The copy shares the region value and the date objects of the original. The pattern is
        // cloned, so the copy does not hold the same Pattern3D object.
        Style style = new Style();
        style.conditions.region = copyFrom.conditions.region;
        // Dates are copied only when set. Otherwise the new style keeps its default date
        // conditions.
        if(copyFrom.conditions.fromDate!=null)
            style.conditions.fromDate=copyFrom.conditions.fromDate;
        if(copyFrom.conditions.toDate!=null)
            style.conditions.toDate=copyFrom.conditions.toDate;
        if(copyFrom.pattern3d!=null)
            style.pattern3d=(Pattern3D)copyFrom.pattern3d.clone();
        // The same add, refresh, select and Edit order as in jStyleAddButtonActionPerformed
        // applies. The copy is not persisted until Save.
        RRObjectSubType subtype = getCurrentSubType();
        subtype.addStyle(style);
        initStyles(subtype);
        jStyleList.setSelectedValue(style,true);
        jStyleEditButton.doClick();
    }//GEN-LAST:event_jStyleDuplicateButtonActionPerformed

    private void jStyleFromDateTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleFromDateTextFieldActionPerformed
    {//GEN-HEADEREND:event_jStyleFromDateTextFieldActionPerformed
        try
        {
            // An empty field removes the lower date bound from the style. Any other text is parsed
            // by CalendarDate.fromString2 and stored as its fixed-date form.
            if(jStyleFromDateTextField.getText().length()==0)
                getCurrentStyle().conditions.fromDate=null;
            else
            {
                CalendarDate validDate = CalendarDate.fromString2(jStyleFromDateTextField.getText());
                getCurrentStyle().conditions.fromDate = validDate.toFixedDate();
            }
        }
        catch(Exception e)
        {
            // Any exception, whether from parsing or from a missing style, sets dateRejected for
            // the Save handler. The text is left in the field so it can be corrected.
            dateRejected = true;
            JOptionPane.showMessageDialog(
                this, 
                "Dates must be in one of these formats:\n    01/01/2000\n    01/01/1000BC\n    1900\n    900BC\nor be blank.", 
                "Improper date format", 
                JOptionPane.ERROR_MESSAGE);
        }
        // Style cells are drawn from each Style's toString(), so the list is repainted after the
        // condition change.
        jStyleList.repaint();
    }//GEN-LAST:event_jStyleFromDateTextFieldActionPerformed

    private void jStyleToDateTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleToDateTextFieldActionPerformed
    {//GEN-HEADEREND:event_jStyleToDateTextFieldActionPerformed
        try
        {
            // An empty field removes the upper date bound. Any other text is parsed and stored the
            // same way as the from date.
            if(jStyleToDateTextField.getText().length()==0)
                getCurrentStyle().conditions.toDate=null;
            else
            {
                CalendarDate validDate = CalendarDate.fromString2(jStyleToDateTextField.getText());
                getCurrentStyle().conditions.toDate = validDate.toFixedDate();
            }
        }
        catch(Exception e)
        {
            // The flag is only ever set here and in the from-date handler, and only Save clears
            // it.
            dateRejected = true;
            JOptionPane.showMessageDialog(
                this, 
                "Dates must be in one of these formats:\n    01/01/2000\n    01/01/1000BC\n    1900\n    900BC\nor be blank.", 
                "Improper date format", 
                JOptionPane.ERROR_MESSAGE);
        }
        // The list is repainted for the same reason as after a from-date change.
        jStyleList.repaint();
    }//GEN-LAST:event_jStyleToDateTextFieldActionPerformed

    private void jStyleEditButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleEditButtonActionPerformed
    {//GEN-HEADEREND:event_jStyleEditButtonActionPerformed
        // make everything appropriately editable
        jStyleRegionTextField.setEditable(false);
        // In edit mode, the read-only region text field is swapped for the combo box, so the
        // region is chosen from the WorldRegion values.
        jStyleRegionTextField.setVisible(false);
        jStyleRegionComboBox.setVisible(true);
        jStyleToDateTextField.setEditable(true);
        jStyleFromDateTextField.setEditable(true);
        // The pattern editor accepts changes only while editing is on. Save and a new style
        // selection both turn it off again.
        jPattern3DEditor.setEditing(true);
        jStyleEditButton.setVisible(false);
        jStyleSaveButton.setVisible(true);
        // Edit is replaced by Save, and the row is laid out again for the changed visibility.
        jStyleMetaDataPanel.validate();
    }//GEN-LAST:event_jStyleEditButtonActionPerformed

    private void jStyleSaveButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jStyleSaveButtonActionPerformed
    {//GEN-HEADEREND:event_jStyleSaveButtonActionPerformed
        try
        {
            // before we save, check to see if there is anything still in the date segments that needs to be saved.
            dateRejected = false;
            // Both handlers are run with a null event to commit text typed without pressing Enter.
            // If either rejects its date, the panel stays in edit mode and nothing is written.
            jStyleFromDateTextFieldActionPerformed(null);
            jStyleToDateTextFieldActionPerformed(null);
            if(dateRejected) return;

            World w = Directory.getCurrentWorld();
            // The subtype is written together with its current style. The controls return to
            // read-only mode only if the write succeeds.
            w.persistence().myFactoidsXMLFile().writeSubType(getCurrentSubType(), getCurrentStyle());
            jStyleRegionTextField.setEditable(false);
            jStyleRegionTextField.setVisible(true);
            jStyleRegionComboBox.setVisible(false);
            jStyleToDateTextField.setEditable(false);
            jStyleFromDateTextField.setEditable(false);
            jPattern3DEditor.setEditing(false);
            jStyleEditButton.setVisible(true);
            jStyleSaveButton.setVisible(false);
            jStyleMetaDataPanel.validate();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(
                this, 
                "Could not save this subtype's style to disk: " + e, 
                "File error", 
                JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jStyleSaveButtonActionPerformed

    private void jStyleRegionComboBoxItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jStyleRegionComboBoxItemStateChanged
    {//GEN-HEADEREND:event_jStyleRegionComboBoxItemStateChanged
        // The hidden read-only text field mirrors the combo box, so it shows the right region
        // after Save.
        jStyleRegionTextField.setText(jStyleRegionComboBox.getSelectedItem().toString());
        // The only String item is the empty first entry, which means the style has no region
        // condition. Every other item is a WorldRegion.
        if( jStyleRegionComboBox.getSelectedItem() instanceof String )
            getCurrentStyle().conditions.region = null;
        else
            getCurrentStyle().conditions.region = (WorldRegion)jStyleRegionComboBox.getSelectedItem();
        jStyleList.repaint();
    }//GEN-LAST:event_jStyleRegionComboBoxItemStateChanged

    public RRObjectType getCurrentType()
    {
        // getSelectionPath is null with no selection, so the call below throws and the method
        // returns null.
        TreePath p = jTypeTree.getSelectionPath();
        Object selected=null;
        try
        {
            selected = ((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject();
        }
        catch(Exception e)
        {
            return null;
        }
        if(selected instanceof RRObjectType)
            return ((RRObjectType)selected);
        else if(selected instanceof RRObjectSubType)
        {
            // a subtype's parent node holds its type
            selected = ((DefaultMutableTreeNode)p.getPathComponent(p.getPathCount()-2)).getUserObject();
            if(selected instanceof RRObjectType)
                return ((RRObjectType)selected);
        }
        // Category nodes and unexpected user objects give null.
        return null;
    }

    public RRObjectSubType getCurrentSubType()
    {
        TreePath p = jTypeTree.getSelectionPath();
        Object selected=null;
        try
        {
            // With no selection, the exception path returns null.
            selected = ((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject();
        }
        catch(Exception e)
        {
            return null;
        }
        // Only a subtype node yields a result. Type and category nodes give null.
        if(selected instanceof RRObjectSubType)
            return ((RRObjectSubType)selected);
        return null;
    }

    public Style getCurrentStyle()
    {
        // The list can hold only Style objects or the "No styles." placeholder string, and null is
        // returned when nothing is selected.
        return (Style)jStyleList.getSelectedValue();
    }

    /**
     * Set by the date handlers when text cannot be parsed. Save clears it, runs both handlers, and
     * aborts if it is set.
     */
    private boolean dateRejected = false;

    // ****************************** PRIVATE STUFF
    
    private void initTypes()
    {
        // Renderers are installed again on every rebuild. The tree and relationship list share
        // TypeCellRenderer, and the style list gets the custom renderer below.
        jTypeTree.setCellRenderer(new TypeCellRenderer());
        jRelationshipList.setCellRenderer(new TypeCellRenderer());
        jStyleList.setCellRenderer(new DefaultListCellRenderer(){
            final ImageIcon icon_baseline = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/image.png"));
            final ImageIcon icon_user = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/image_edit.png"));
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
            {
                // User styles get the edit icon and other styles the plain image icon. The "No
                // styles." placeholder is drawn as text without an icon.
                if(value instanceof Style)
                {
                    Style s = (Style)value;
                    setText(s.toString());
                    setIcon(s.isUser()?icon_user:icon_baseline);
                }
                else
                {
                    setText(value.toString());
                    setIcon(null);
                }
                // The background is set on every call because the renderer instance is reused for
                // every cell.
                setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );
                return this;
            }
        });
        
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        // There are five fixed category nodes. "military" is nested under Organization, and
        // "route" and "planet" under World. All of them hold Strings, so selecting one shows the
        // "Empty" card.
        final DefaultMutableTreeNode basic[]=new DefaultMutableTreeNode[]{
            new DefaultMutableTreeNode("Demography"),
            new DefaultMutableTreeNode("Economy"),
            new DefaultMutableTreeNode("Organization"),
            new DefaultMutableTreeNode("Technology"),
            new DefaultMutableTreeNode("World"),
        };
        for(DefaultMutableTreeNode n : basic)
            rootNode.add(n);
        basic[2].add(new DefaultMutableTreeNode("military"));
        basic[4].add(new DefaultMutableTreeNode("route"));
        basic[4].add(new DefaultMutableTreeNode("planet"));
        
        // Each type node gets one child per allowed subtype before it is placed in a category.
        for(RRObjectType type : Directory.ObjectTypes.getAll())
        {
            DefaultMutableTreeNode typeNode = new DefaultMutableTreeNode(type);
            for(RRObjectSubType subtype : type.getAllowedSubTypes())
            {
                DefaultMutableTreeNode subtypeNode = new DefaultMutableTreeNode(subtype);
                typeNode.add(subtypeNode);
            }
            // add the typeNode to the right part of rootNode.
            for(DefaultMutableTreeNode n : basic)
            {
                // Placement is a substring test on type.name(). For example, a name containing
                // "world" goes under World, and if it also contains ".route" it goes under the
                // route subcategory instead. A type whose name matches no category is left out of
                // the tree.
                if(type.name().contains(n.getUserObject().toString().toLowerCase()))
                {
                    DefaultMutableTreeNode nodeToAddTo = n;
                    // see if any subcategories match.
                    for(int i=0;i<n.getChildCount();i++)
                        if( type.name().contains("."+((DefaultMutableTreeNode)n.getChildAt(i)).getUserObject().toString().toLowerCase()))
                            nodeToAddTo = (DefaultMutableTreeNode)n.getChildAt(i);
                    // DefaultMutableTreeNode.add detaches a node from its old parent, so a name
                    // that matches several categories leaves the type only under the last match.
                    nodeToAddTo.add(typeNode);
                }
            }
        }
        
        DefaultTreeModel treemodel = new DefaultTreeModel(rootNode);
        jTypeTree.setModel(treemodel);
        // With all nodes collapsed, rows 0 to 4 are the five categories. Expanding World (4), then
        // Technology (3), then Demography (0) works from the bottom up, so no earlier expansion
        // shifts the row number used by a later one. Economy and Organization stay collapsed.
        jTypeTree.expandRow(4);
        jTypeTree.expandRow(3);
        jTypeTree.expandRow(0);
    }
    
    private void initStyles(RRObjectSubType subtype)
    {
        DefaultListModel dlm = new DefaultListModel<>();
        // A subtype without styles gets the single String "No styles." and a disabled list, which
        // the instanceof Style checks elsewhere rely on.
        if( subtype.hasStyles() )
        {
            for( Style s : subtype.getStyles() ) 
                dlm.addElement(s);
            jStyleList.setEnabled(true);
        }
        else
        {
            dlm.addElement("No styles.");
            jStyleList.setEnabled(false);
        }
        // Setting a new model drops the old selection. Callers that want a style selected select
        // it after this call.
        jStyleList.setModel(dlm);
    }
    
    private void initRegions()
    {
        DefaultComboBoxModel dlm = new DefaultComboBoxModel();
        // The empty first entry stands for "no region". jStyleListValueChanged selects index 0 for
        // styles whose region is null.
        dlm.addElement("");
        // Every WorldRegion value follows in enum order, as the objects themselves, so a style's
        // region can be selected directly.
        for( WorldRegion r : WorldRegion.values() )
            dlm.addElement(r);
        jStyleRegionComboBox.setModel(dlm);
    }
    
    private boolean determineWhetherSubTypesCanBeAdded(RRObjectType type)
    {
        // we can only select for particular types.
        if( type==null )
            return false;

        // we can only create them if the world is editable.
        if(!Directory.getCurrentWorld().isEditable())
            return false;        
        
        // only ships and buildings take new subtypes.
        if( type==Building.TYPE || type==Ship.TYPE )
            return true;
        return false;
    }

    private boolean determineWhetherStylesCanBeAdded(RRObjectSubType subtype)
    {
        // we can only select for particular types.
        if( subtype==null )
            return false;

        // we can only create them if the world is editable.
        if(!Directory.getCurrentWorld().isEditable())
            return false;        
        
        // Any non-null subtype in an editable world accepts new and duplicated styles.
        return true;
    }

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private Pattern3DEditor jPattern3DEditor;
    /**
     * Holds simple event class names for the selected type.
     */
    private JList jEventList;
    /**
     * Holds relationship classes for the selected type, drawn with TypeCellRenderer.
     */
    private JList jRelationshipList;
    /**
     * Holds the selected subtype's Style objects, or only the "No styles." string.
     */
    private JList jStyleList;
    /**
     * The card panel switched between "Type", "SubType" and "Empty" by jTypeTreeValueChanged.
     */
    private JPanel jDetailPanel;
    private JPanel jEmptyPanel;
    private JPanel jStyleEditPanel;
    private JPanel jStyleExpandingPanel;
    private JPanel jStyleListPanel;
    private JPanel jStyleMetaDataPanel;
    private JPanel jStyleToolbarPanel;
    private JPanel jTypeDetailPanel;
    private JPanel jTypePanel;
    private JPanel jTypeToolbarPanel;
    private JPanel jTypeTreePanel;
    private JScrollPane jDescriptionScrollPane;
    private JScrollPane jEventScrollPane;
    private JScrollPane jRelationshipScrollPane;
    private JScrollPane jScrollPane3;
    private JScrollPane jTypeTreeScrollPane;
    private JSplitPane jSplitPane1;
    private JSplitPane jSubTypeSplitPane;
    private JButton jStyleAddButton;
    private JButton jStyleDuplicateButton;
    private JButton jStyleEditButton;
    private JButton jStyleRemoveButton;
    private JButton jStyleSaveButton;
    private JButton jSubTypeAddButton;
    private JButton jSubTypeRemoveButton;
    /**
     * Holds an empty first entry followed by the WorldRegion values. It is visible only in edit
     * mode.
     */
    private JComboBox jStyleRegionComboBox;
    private JLabel jTypeLabel;
    private JTextArea jDescriptionTextArea;
    private JTextField jStyleFromDateTextField;
    /**
     * A read-only mirror of the region, shown in place of the combo box outside edit mode.
     */
    private JTextField jStyleRegionTextField;
    private JTextField jStyleToDateTextField;
    /**
     * The node user objects are Strings for categories, RRObjectType for types and RRObjectSubType
     * for subtypes.
     */
    private JTree jTypeTree;
    // End of variables declaration//GEN-END:variables
}
