/*
 * Provides a sidebar panel for viewing and editing a Pattern3D that is held by an embedded in-map
 * editor. Three views share one card panel, and the tab strip picks which one shows: a 3D preview
 * renderer, a 2D map drawing painted onto this panel, and a tree of each element's properties. The
 * setData overloads pass the pattern to the in-map editor, then rebuild the tree, the preview
 * templates, the render conditions and the renderer. Edits made in tree cells or on the map return
 * through updateData, which rebuilds the views, runs validation and raises the data-edit flag.
 * Tree and map selections mirror each other, guarded by an interlock flag. setObject and
 * setDisplayPosition must be called before the in-map editor can be shown and before createData or
 * updateData is used.
 */
package org.cymetix.manager.object.edit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.RRScene_JFX;
import org.cymetix.manager.object.view.list.AssetCellRenderer;
import org.cymetix.manager.resource.editor.PropertyPanel;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.EditableTreeNodeCellRenderer;
import org.cymetix.manager.sidebar.EditableTreeNodeMouseAdapter;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * DataEditor covers the factoid text round trip. EditorWithAnInMapEditor lets the enclosing
 * sidebar show or hide the map control and mirror its toolbar.
 */
public final class Pattern3DSidebarEditor
    extends JPanel implements DataEditor, EditorWithAnInMapEditor {

  /** Note generated at construction time that explains real-world right-angle rendering variance. */
  private final String projectionUsageNote; // see construction

  /**
   * Builds the complete UI with no object and no display position. The two-argument constructor
   * runs this one and then supplies both.
   */
  @Deprecated
  public Pattern3DSidebarEditor() {
    initComponents();

    // The label text from initComponents is kept before updateUsageNote runs, because
    // updateUsageNote overwrites or clears the label. Later calls restore the projection note from
    // this field.
    projectionUsageNote = jUsageLabel.getText();
    updateUsageNote();

    // set the tree renderer, the asset cells use a custom renderer
    jElement3DTree.setCellRenderer(new EditableTreeNodeCellRenderer(new AssetCellRenderer(), jTreeEditor, 252));

    // setup the tree editor
    jElement3DTree.setCellEditor(jTreeEditor);
    // When editing is interrupted, for example by clicking another row, the JTree calls
    // stopCellEditing instead of cancelCellEditing, so a typed value is committed rather than
    // dropped.
    jElement3DTree.setInvokesStopCellEditing(true);
    jElement3DTree.addMouseListener(jTreeStructureEditingMouseAdapter);
    // Both press and release are checked because platforms differ on which mouse event reports
    // isPopupTrigger.
    jElement3DTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) { showElementPopup(e); }

      @Override
      public void mouseReleased(MouseEvent e) { showElementPopup(e); }
    });
    // The adapter is created in a field initializer, which runs before initComponents assigns
    // jElement3DTree. It therefore held no tree until it is given one here.
    jTreeStructureEditingMouseAdapter.setTree(jElement3DTree);
    // isCellEditable returns false while editing is off, so this is what allows property cells to
    // be edited.
    jTreeEditor.editing(true); // false (default) --> true

    // The 3D preview fills the "3D" card of jDataPanel.
    j3DPanel.add(p3dRenderer3D, BorderLayout.CENTER);

    // Blank but non-empty text keeps the status label's line height in the layout. The fade timer
    // resets it to the same value.
    jChangeLabel.setText("  ");

    // A change to the in-map toolbar is forwarded to the single sidebar listener, so the enclosing
    // UI can refresh the toolbar it shows.
    inMapEditor.addPropertyChangeListener("toolbarTools", e -> {
      if (inMapEditorListener != null) { // mirror in-map toolbars
        inMapEditorListener.stateChanged(new ChangeEvent(this));
      }
    });
    // Any edit made on the map comes back through updateData, which rebuilds the tree and preview
    // and marks the data as edited.
    inMapEditor.addDataChangeListener(e -> updateData());
 }

  /**
   * The object is set before the display position. setObject refreshes the usage note, and both
   * setters push their value into the in-map editor.
   */
  public Pattern3DSidebarEditor(RRObject object, DisplayPosition dp) {
    this();
    setObject(object);
    setDisplayPosition(dp);
  }

  @Override
  public void removeNotify() {
    // The map control is withdrawn whenever this panel leaves the component hierarchy, so a closed
    // sidebar leaves no editor on the map.
    ApplicationFrame
        .getApplicationFrame()
        .getWorldControlLayer()
        .removeWorldControl(inMapEditor);
    super.removeNotify();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  private void initComponents() {

    jToolbarPanel = new JPanel();
    jPattern3DSynopsisLabel = new JLabel();
    jViewTabbedPane = new JTabbedPane();
    j3DTabPanel = new JPanel();
    j2DTabPanel = new JPanel();
    jPropertiesTabPanel = new JPanel();
    jDataPanel = new JPanel();
    j3DPanel = new JPanel();
    j2DPanel = new JPanel();
    jTreePanel = new JPanel();
    jScrollPane1 = new JScrollPane();
    jElement3DTree = new JTree();
    jChangeLabel = new JLabel();
    jUsageLabel = new JLabel();

    // The layout is a grid bag. Row 0 holds the synopsis label and the tab strip, row 2 holds the
    // card panel, and rows 20 and 30 hold the status and usage labels. Grid bag collapses the
    // unused rows between them.
    setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    setLayout(new GridBagLayout());

    jPattern3DSynopsisLabel.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
    jPattern3DSynopsisLabel.setText("<html><body>footprint of 1 block"); // NOI18N
    jPattern3DSynopsisLabel.setVerticalAlignment(SwingConstants.TOP);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(8, 8, 0, 4);
    add(jPattern3DSynopsisLabel, gridBagConstraints);

    // The tab pane is only a 35-pixel strip of tab headers. Its tab panels stay empty, and the
    // content is switched in jDataPanel.
    jViewTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    jViewTabbedPane.setMinimumSize(new Dimension(175, 35));
    jViewTabbedPane.setPreferredSize(new Dimension(175, 35));
    jViewTabbedPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        jViewTabbedPaneStateChanged(evt);
      }
    });

    // The three tab panels exist only to create the tabs. Tab index 0, 1 and 2 is mapped to a card
    // in jViewTabbedPaneStateChanged.
    j3DTabPanel.setOpaque(false);
    j3DTabPanel.setLayout(new BorderLayout());
    jViewTabbedPane.addTab("3D", j3DTabPanel); // NOI18N

    j2DTabPanel.setOpaque(false);
    j2DTabPanel.setLayout(new BorderLayout());
    jViewTabbedPane.addTab("2D", j2DTabPanel); // NOI18N

    jPropertiesTabPanel.setOpaque(false);
    jPropertiesTabPanel.setLayout(new BorderLayout());
    jViewTabbedPane.addTab("Properties", jPropertiesTabPanel); // NOI18N

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridBagConstraints.insets = new Insets(7, 7, 0, 7);
    add(jViewTabbedPane, gridBagConstraints);

    jDataPanel.setOpaque(false);
    // The card names "3D", "2D" and "Tree" are the keys that jViewTabbedPaneStateChanged passes to
    // CardLayout.show.
    jDataPanel.setLayout(new CardLayout());

    j3DPanel.setOpaque(false);
    j3DPanel.setLayout(new BorderLayout());
    jDataPanel.add(j3DPanel, "3D");

    // The 2D card holds no children and is not opaque, so the map that paintComponent draws on
    // this panel shows through it. The group layout only gives it a preferred size of 293 by 367.
    j2DPanel.setOpaque(false);

    GroupLayout j2DPanelLayout = new GroupLayout(j2DPanel);
    j2DPanel.setLayout(j2DPanelLayout);
    j2DPanelLayout.setHorizontalGroup(j2DPanelLayout
                                               .createParallelGroup(GroupLayout.Alignment.LEADING)
                                               .addGap(0, 293, Short.MAX_VALUE));
    j2DPanelLayout.setVerticalGroup(j2DPanelLayout
                                             .createParallelGroup(GroupLayout.Alignment.LEADING)
                                             .addGap(0, 367, Short.MAX_VALUE));

    jDataPanel.add(j2DPanel, "2D");

    jTreePanel.setOpaque(false);
    jTreePanel.setLayout(new BorderLayout());

    // A vertical bar that always shows keeps the tree's width steady as rows expand and collapse.
    jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    // The tree's editable flag only enables the editing machinery. Whether a given cell is
    // editable is decided by jTreeEditor.isCellEditable.
    jElement3DTree.setEditable(true);
    jElement3DTree.setMaximumSize(new Dimension(250, 10000));
    jElement3DTree.setMinimumSize(new Dimension(250, 100));
    jElement3DTree.setPreferredSize(new Dimension(250, 400));
    // The root is an empty container node. Hiding it and showing root handles makes each top-level
    // element an expandable row.
    jElement3DTree.setRootVisible(false);
    jElement3DTree.setShowsRootHandles(true);
    jElement3DTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent evt) {
        jElement3DTreeValueChanged(evt);
      }
    });
    jScrollPane1.setViewportView(jElement3DTree);

    jTreePanel.add(jScrollPane1, BorderLayout.CENTER);

    jDataPanel.add(jTreePanel, "Tree");

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    // The card panel is the only component with vertical weight, so it takes all the extra height.
    gridBagConstraints.weighty = 2.0;
    gridBagConstraints.insets = new Insets(6, 7, 7, 7);
    add(jDataPanel, gridBagConstraints);

    jChangeLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
    jChangeLabel.setText("Status..."); // NOI18N
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 20;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(4, 8, 8, 4);
    add(jChangeLabel, gridBagConstraints);

    jUsageLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
    // getResource looks for the icon on the classpath relative to this class's loader.
    jUsageLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
    jUsageLabel.setText("<html><body>Due to the map projection, real world right angles may not render as exactly 90˚."); // NOI18N
    jUsageLabel.setVerticalAlignment(SwingConstants.BOTTOM);
    jUsageLabel.setVerticalTextPosition(SwingConstants.TOP);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 30;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new Insets(10, 6, 4, 6);
    add(jUsageLabel, gridBagConstraints);
  }

  /**
   * Maps the selected tab index to a card. Index 2, the "Properties" tab, shows the "Tree" card.
   * Any other index leaves the current card in place.
   */
  private void jViewTabbedPaneStateChanged(ChangeEvent evt) {
    if (jDataPanel.getLayout() instanceof CardLayout) {
      CardLayout layout = (CardLayout) jDataPanel.getLayout();
      switch (jViewTabbedPane.getSelectedIndex()) {
        case 0: layout.show(jDataPanel, "3D"); break;
        case 1: layout.show(jDataPanel, "2D"); break;
        case 2: layout.show(jDataPanel, "Tree"); break;
      }
    }
  }

  private void jElement3DTreeValueChanged(TreeSelectionEvent evt) {
    // ignore events we create ourselves by selecting nodes in the tree
    if (selectionChange_interlock) { return; }

    if (jElement3DTree.getSelectionPath() != null &&
        jElement3DTree.getSelectionPath().getLastPathComponent() != null) {
      Object lpc = jElement3DTree.getSelectionPath().getLastPathComponent();
      // An element row selects that element on the map.
      if (lpc instanceof DefaultMutableTreeNode &&
          ((DefaultMutableTreeNode) lpc).getUserObject() instanceof Element3D) { // use object value
        inMapEditor.setSelectedElement3D((Element3D)((DefaultMutableTreeNode)lpc).getUserObject());
      } else if (lpc instanceof DefaultMutableTreeNode &&
                 ((DefaultMutableTreeNode) lpc).isLeaf() &&
                 ((DefaultMutableTreeNode) lpc).getParent() instanceof  DefaultMutableTreeNode &&
                 ((DefaultMutableTreeNode)((DefaultMutableTreeNode) lpc).getParent()
                     ).getUserObject() instanceof Element3D) { // use object parent as any leaf will be a property
        // A property leaf directly under an element selects that element. Leaves under the "Size"
        // and "Rotation" group nodes have a parent holding a String, so they select nothing.
        inMapEditor.setSelectedElement3D((Element3D)((DefaultMutableTreeNode) ((DefaultMutableTreeNode) lpc).getParent()
            ).getUserObject());
      }
    }
  }

  /**
   * Only rows that hold an Element3D get the popup, and only while this editor is editable.
   */
  private void showElementPopup(MouseEvent e) {
    if (e.isPopupTrigger() && isEditable()) {
      TreePath path = jElement3DTree.getPathForLocation(e.getX(), e.getY());
      if (path != null &&
          path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
        DefaultMutableTreeNode node = ((DefaultMutableTreeNode) path.getLastPathComponent());
        if (node.getUserObject() instanceof Element3D) {
          Element3D element = (Element3D) node.getUserObject();

          // The right-clicked row is selected first so the menu visibly applies to it. That
          // selection also selects the element on the map.
          jElement3DTree.setSelectionPath(path);

          JPopupMenu popup = new JPopupMenu();

          JMenuItem delete = new JMenuItem("DELETE");
          delete.addActionListener(action -> {
            // Deletion is passed to the in-map editor, which owns the pattern.
            inMapEditor.deleteElement3D(element);
          });
          popup.add(delete);

          popup.show(jElement3DTree, e.getX(), e.getY());
        }
      }
    }
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JPanel j2DPanel;
  private JPanel j2DTabPanel;
  private JPanel j3DPanel;
  private JPanel j3DTabPanel;
  private JLabel jChangeLabel;
  private JPanel jDataPanel;
  private JTree jElement3DTree;
  private JLabel jPattern3DSynopsisLabel;
  private JPanel jPropertiesTabPanel;
  private JScrollPane jScrollPane1;
  /**
   * This panel is not placed in the layout. Its children, if any, are handed out through
   * getToolbarTools.
   */
  private JPanel jToolbarPanel;
  private JPanel jTreePanel;
  private JLabel jUsageLabel;
  private JTabbedPane jViewTabbedPane;
  // End of variables declaration//GEN-END:variables

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // The 2D drawing needs a display position, a pattern and render conditions. If any one is
    // missing, only the default background is painted.
    if (dp == null || (pattern3D() == null) || externalconditions == null) { return; }

    // CardLayout hides every card but the shown one, so the map is drawn only while the "2D" tab
    // is active.
    if (j2DPanel.isVisible()) {
      try {
        // The shared rectangle r is filled with this panel's bounds in its parent's coordinates
        // and used as the map area. The origin point p is passed to the renderer.
        MapGraphics map = new MapGraphics(dp, (Graphics2D)g, getBounds(r));
        // Rendering failures are printed and swallowed so one bad pattern does not break painting
        // of the rest of the panel.
        Pattern3DRenderer.render(p, pattern3D(), false, Renderer.RenderedStyle.NORMAL, externalconditions, map);
      } catch (Exception e) { e.printStackTrace(); }
    }
  }

  @Override
  public String getDataName() {
    // Returns the selected tab's title, for example "3D", "2D" or "Properties".
    return jViewTabbedPane.getTitleAt(jViewTabbedPane.getSelectedIndex());
  }

  @Override
  public String getDataAsFactoidContent() {
    // Produces the same "[Structure] has pattern3d " prefix that setDataFromFactoidContent
    // accepts, so content round-trips. A null pattern, shown as "Inferred", is written empty.
    return "[Structure] has pattern3d = " +
        (inMapEditor.getDataAsPattern3D() == null ? "" : inMapEditor.getDataAsPattern3D().toFactoidFormat());
  }

  /**
   * Only content starting with "[Structure] has pattern3d " is loaded. Other non-empty content is
   * ignored without error, and null or empty content throws.
   */
  @Override
  public void setDataFromFactoidContent(String content, CalendarDate date) {
    if (content == null || content.length() == 0) {
      throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
    }
    try {
      if (content.startsWith("[Structure] has pattern3d ")) {
        if (content.startsWith("[Structure] has ")) { // strip the prefix before parsing
          // Stripping the prefix leaves the text from "pattern3d" on, for example "[Structure] has
          // pattern3d = X" becomes "pattern3d = X", and that is what Pattern3D parses.
          content = content.substring("[Structure] has ".length());
        }
        Pattern3D pattern3d = new Pattern3D(content);
        // The pattern is wrapped in StructureData for the current object so it goes through the
        // same setData dispatch as other data.
        StructureData sd = new StructureData(object);
        sd.pattern3D(pattern3d);
        setData(sd);

        // After a successful load the 3D preview tab is brought to the front.
        jViewTabbedPane.setSelectedIndex(0); // 3D tab
      }
    } catch (Exception e) {
      // Any failure while parsing or applying the content falls back to the catalog default built
      // by createData. That call needs the object and display position to be set.
      setData(createData());
      e.printStackTrace();
    }
  }

  /**
   * Returns a marker that tells the caller to use the enclosing editor's date instead of a date of
   * its own.
   */
  @Override
  public CalendarDate getDateOfFactoidContent() { return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE; }

  /**
   * Static fields shared by every instance and reused on each paint, so paintComponent allocates
   * no new point or rectangle.
   */
  private static Point p = new Point(0, 0);
  private static Rectangle r = new Rectangle();

  private RRScene_JFX p3dRenderer3D = new RRScene_JFX();

  /**
   * When not null, these constraints take precedence over those that Pattern3DValidator derives
   * from the object's type. They are set by constraints(...) and cleared by
   * constraintsFromObject().
   */
  private Relationship.Pattern3DConstraints accessorConstraints;

  /**
   * NULLABLE; arrangement of the aggregate parent, used to resolve member templates for the 3D preview.
   */
  private transient Appearance.HasArrangementData parentArrangement;

  /** The pattern being edited, as held by the in-map editor. */
  public Pattern3D pattern3D()                        { return inMapEditor.getDataAsPattern3D(); }

  /**
   * Applies the constraints to both this panel and the in-map editor, then rebuilds the tree,
   * which also refreshes the usage note.
   */
  public Pattern3DSidebarEditor constraints(Relationship.Pattern3DConstraints constraints) {
    accessorConstraints = constraints;
    inMapEditor.constraints(constraints);
    updateTree();
    return this;
  }

  /**
   * Returns to constraints derived from the object's type, on both this panel and the in-map
   * editor.
   */
  public Pattern3DSidebarEditor constraintsFromObject() {
    accessorConstraints = null;
    inMapEditor.constraintsFromObject();
    updateTree();
    return this;
  }

  private void updateUsageNote() {
    // Constraints come from the explicit field first, then from the validator for the object's
    // type. They are null when neither is available.
    Relationship.Pattern3DConstraints constraints =
        accessorConstraints != null ? accessorConstraints :
            object == null ? null :
                Pattern3DValidator.constraints(object.type()).orElse(null);

    String note = null;
    // For example, root classes {Deployment} produce the members' template note. An empty
    // root-class array never reaches this branch because of the length check.
    if (constraints != null && constraints.rootClass().length > 0 &&
        Arrays.stream(constraints.rootClass()).allMatch(
            value -> Deployment.class.isAssignableFrom(value))) {
      note = "<html><body>The members' template is set as a separate data field.";
    } else {
      // With constraints, geometry is edited when the root-class list is empty or names a
      // Footprint or Volume type. Without constraints, only the current pattern's top-level
      // elements are checked.
      boolean editsGeometry = constraints != null ?
          constraints.rootClass().length == 0 ||
              Arrays.stream(constraints.rootClass()).anyMatch(
                  root -> Footprint.class.isAssignableFrom(root) ||
                      Volume.class.isAssignableFrom(root)) :
          pattern3D() != null &&
              pattern3D().getElements().stream().anyMatch(
                  element -> element instanceof Footprint || element instanceof Volume);

      // Constraints whose root classes are neither all Deployment types nor include a Footprint or
      // Volume type leave the note null, which hides the label.
      if (editsGeometry) { note = projectionUsageNote; }
    }

    // A null note both clears the text and hides the label, so it takes no space in the layout.
    jUsageLabel.setText(note);
    jUsageLabel.setVisible(note != null);
  }

  /** This editor returns no standard data. */
  @Override
  public StructureData getData() { return null; }

  @Override
  public void setData(AggregateRelationship data) {
    // The parent arrangement is recorded before the data is applied, because
    // configurePreviewTemplates reads it during setData.
    parentRelationship(data);

    // Arrangement data is checked first. An object that is both arrangement data and pattern data
    // takes this branch.
    if (data instanceof Appearance.HasArrangementData) {
      setData(((Appearance.HasArrangementData)data).layout());
    } else if (data instanceof Appearance.HasPattern3DData) {
      setData((Appearance.HasPattern3DData)data);
    } else if (data instanceof StructureData) {
      setData(((StructureData)data));
    } else {
      // Data matching none of the three kinds is rejected, but parentArrangement has already been
      // updated by then.
      throw new IllegalArgumentException("Can not set this kind of data for this Editor.");
    }
  }

  /** Deprecated, use {@link #setData(Appearance.HasPattern3DData)}. */
  @Deprecated
  public void setData(StructureData data) {
    // Only StructureData that also carries pattern data is applied. Other StructureData leaves the
    // editor unchanged.
    if (data instanceof Appearance.HasPattern3DData) {
      setData((Appearance.HasPattern3DData)data);
    }
  }

  public void setData(Appearance.HasPattern3DData data) {
    // The parent is recorded here as well, so callers that bypass setData(AggregateRelationship)
    // still get the preview templates.
    if (data instanceof AggregateRelationship) {
      parentRelationship((AggregateRelationship)data);
    }
    setData(data.pattern3D());
  }

  /**
   * Stores the arrangement of the parent relationship, used when previewing aggregate units.
   * Relationships with no arrangement data clear this value.
   */
  public void parentRelationship(AggregateRelationship parent) {
    // For example, a relationship without arrangement data sets the field to null, so the preview
    // falls back to resolving templates from state alone.
    parentArrangement = parent instanceof Appearance.HasArrangementData ?
        (Appearance.HasArrangementData)parent :
        null;
  }

  /**
   * Fluent form of setData(Pattern3D) that returns this editor for chaining.
   */
  public Pattern3DSidebarEditor pattern3D(Pattern3D data) { setData(data); return this; }

  public void setData(Pattern3D data) {
    // avoid recursion when in-map editor fires data change event
    if (data != inMapEditor.getDataAsPattern3D()) { inMapEditor.setData(data); }
    // The tree is rebuilt from the in-map editor's copy, which now matches data.
    updateTree();
    configurePreviewTemplates(data);
    // The preview copy of the conditions is rebuilt here, so a type or date changed by setObject
    // or setDisplayPosition reaches the renderer.
    externalConditions(externalconditions); // update the external conditions before assigning data to the renderer
    p3dRenderer3D.pattern3d(data);
    // The synopsis counts only top-level elements, for example "3 elements". A null pattern reads
    // "Inferred".
    jPattern3DSynopsisLabel.setText(data == null ? "Inferred" : data.getElements().size() + " elements");
    repaint();
  }

  /**
   * Provisions the 3D renderer with the member templates used to expand aggregate units in the preview.
   * When the pattern holds no aggregate groups, the templates are cleared.
   */
  private void configurePreviewTemplates(Pattern3D pattern) {
    List<? extends MemberTemplate> templates = null;
    // One value is drawn from the object's name randomizer on every call, even when no templates
    // are needed. Without an object the seed is 0.
    long objectSeed = object == null ? 0L : object.name().getRandomizer().nextLong();

    // Only top-level elements are checked for aggregate groups. A group nested inside another
    // group does not trigger template resolution.
    if (pattern != null && pattern.getElements().stream().anyMatch(AggregateGroup.class::isInstance)) {
      try {
        // State is resolved only when both the object and display position are set. Otherwise the
        // resolver gets a null state.
        State state = object == null || dp == null ? null : object.stateOn(dp.getCalendarDate());
        templates = ArrangementRenderResolver.templatesForPreview(state, parentArrangement);
      } catch (DataException ex) {
        ex.printStackTrace();
        // If state cannot be read, the parent arrangement's own templates are used, or none when
        // no arrangement was recorded.
        templates = parentArrangement == null ? null : parentArrangement.templates();
      }
    }

    // Passing null templates clears any templates set earlier.
    p3dRenderer3D.arrangementTemplates(templates, objectSeed);
  }

  @Override
  public StructureData createData() {
    StructureData sd = new StructureData(object);
    sd.pattern3D(AssetCatalog.getDefault(
        new ExternalConditions()
            .type(object.type().shortName())
            .date(dp.getCalendarDate())).orElse(null));
    return sd;
  }

  /**
   * The same instance the caller passed in. setObject and setDisplayPosition write its type and
   * date directly.
   */
  private ExternalConditions externalconditions = null;

  public void externalConditions(ExternalConditions externalconditions) {
    this.externalconditions = externalconditions;

    // The renderer gets a separate copy, so the extra preview properties are never added to the
    // conditions held here or given to the in-map editor.
    ExternalConditions preview = new ExternalConditions();
    if (externalconditions != null) {
      preview.type = externalconditions.type;
      preview.subtype = externalconditions.subtype;
      preview.date = externalconditions.date;
      preview.color = externalconditions.color;
      preview.parentname = externalconditions.parentname;
      preview.properties.putAll(externalconditions.properties);
      preview.properties_number.putAll(externalconditions.properties_number);
    }
    // Full models are forced in the preview, and expansion is limited to 50 rendered units.
    preview.property("force_using_full_models", "true");
    preview.property("max_rendered_units", 50.0f);

    p3dRenderer3D.externalConditions(preview);
    // The in-map editor receives the unmodified conditions, which may be null.
    inMapEditor.externalConditions(externalconditions);
  }

  public ExternalConditions externalConditions() { return externalconditions; }

  private RRObject object = null;

  private DisplayPosition dp;

  @Override
  public RRObject getObject() { return object; }

  @Override
  public void setObject(RRObject object) {
    this.object = object;
    // The in-map editor always receives the same object as this panel.
    this.inMapEditor.setObject(object);
    // The stored conditions' type follows the object's type short name. The renderer's copy is
    // only updated on the next externalConditions call.
    if (this.object != null && externalconditions != null) { externalconditions.type = this.object.type().shortName(); }
    // Constraints can depend on the object's type, so the usage note is recomputed.
    updateUsageNote();
  }

  @Override
  public DisplayPosition getDisplayPosition() { return dp; }

  @Override
  public void setDisplayPosition(DisplayPosition displayPosition) {
    dp = displayPosition;
    inMapEditor.setDisplayPosition(displayPosition);
    // The stored conditions' date follows the display position's calendar date.
    if (dp != null && externalconditions != null) { externalconditions.date = dp.getCalendarDate(); }
  }

  private boolean isEditable = true;

  @Override
  public boolean isEditable() { return isEditable; }

  @Override
  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
    // Re-applying the current showing state puts the map control back when editing is turned on
    // again. Turning editing off changes nothing else here.
    if (isEditable) {
      setShowingInMapEditor(isShowingInMapEditor());
    }
  }

  private boolean dataEditsMade = false;

  @Override
  public boolean hasDataEdits() { return dataEditsMade; }
  private void setDataEdits(boolean edit) {
    final boolean oldValue = this.dataEditsMade;
    this.dataEditsMade = edit;

    // The listener is notified on every call, even when the flag value does not change.
    if (dataChangeListener != null) { dataChangeListener.stateChanged(new ChangeEvent(this)); }
  }
  private ChangeListener dataChangeListener = null;
  @Override
  public void addDataEditListener(ChangeListener listener) { dataChangeListener = listener; }
  @Override
  public void removeDataEditListener(ChangeListener listener) { dataChangeListener = null; }

  /**
   * Pause requests from the in-map editor feed the same nesting counter as the model selector, so
   * both can overlap without resuming each other's pause.
   */
  private final Pattern3DInMapEditor inMapEditor = new Pattern3DInMapEditor() {
    @Override
    protected void setPreviewAnimationsPaused(boolean paused) {
      // the in-map editor asks to pause or resume the 3D preview animations
      if (paused) {
        Pattern3DSidebarEditor.this.pauseAnimations();
      } else {
        Pattern3DSidebarEditor.this.resumeAnimations();
      }
    }
  };
  private boolean isShowingInMapEditor = false;
  private ChangeListener inMapEditorListener = null;

  /**
   * While true, selection events triggered by this class's own tree updates are neither forwarded
   * to the map nor reflected back into the tree.
   */
  private boolean selectionChange_interlock = false; // keeps tree and map selections in sync

  /** Number of outstanding requests to pause preview animations; see {@link #pauseAnimations()}. */
  private int animationPauseDepth = 0;

  /**
   * Pauses preview animations, nesting.
   *
   * The first request pauses the renderer's preview animations; subsequent requests increment the
   * nesting depth. Each call must be balanced by {@link #resumeAnimations()}.
   */
  public void pauseAnimations() {
    // Example: depth 0 to 1 pauses the renderer, and 1 to 2 only counts.
    if (animationPauseDepth++ == 0) {
      p3dRenderer3D.setAnimationsPaused(true);
    }
  }

  /** Resumes preview animations, reversing a prior {@link #pauseAnimations()}. */
  public void resumeAnimations() {
    // Example: depth 2 to 1 does nothing, and 1 to 0 resumes. A resume at depth 0 is ignored, so
    // the count never goes negative.
    if (animationPauseDepth > 0 && --animationPauseDepth == 0) {
      p3dRenderer3D.setAnimationsPaused(false);
    }
  }

  @Override
  public synchronized boolean isShowingInMapEditor() { return isShowingInMapEditor; }
  @Override
  public synchronized void setShowingInMapEditor(boolean show) {
    // Without an object and display position the request is ignored and the showing flag is not
    // changed.
    if (object == null || dp == null) { return; }

    // A map selection is mirrored into the tree with the interlock set, so the tree's own
    // selection event does not send it back to the map. A new listener is added on every call that
    // passes the guard.
    inMapEditor.addSelectionChangeListener(e -> {
      if (selectionChange_interlock) { return; } // ignore selection events from tree changes
      selectionChange_interlock = true; // start interlock

      try {
        selectTreeElement(inMapEditor.getSelectedElement3D());

      } finally {
        selectionChange_interlock = false; // end interlock
      }
    });

    // The control goes on the map only when it is requested and this editor is editable.
    if (show && isEditable()) { // now shown
      ApplicationFrame
          .getApplicationFrame()
          .getWorldControlLayer()
          .addWorldControl(inMapEditor);
      inMapEditor.setActive(true);
      inMapEditor.setEditable(true);
    } else { // now hidden
      ApplicationFrame
          .getApplicationFrame()
          .getWorldControlLayer()
          .removeWorldControl(inMapEditor);
    }

    boolean wasShowing = isShowingInMapEditor;
    // The flag records the request even when a read-only editor kept the control off the map. A
    // later setEditable(true) then shows it.
    isShowingInMapEditor = show;
    // The listener hears only real transitions, not repeated calls with the same value.
    if (inMapEditorListener != null && wasShowing != isShowingInMapEditor) {
      inMapEditorListener.stateChanged(new ChangeEvent(this));
    }
    repaint();
  }
  @Override
  public synchronized void addInMapEditorListener(ChangeListener cl) { inMapEditorListener = cl; }
  @Override
  public synchronized InMapEditor getInMapEditor() { return inMapEditor; }

  @Override
  public List<Component> getToolbarTools() { return Arrays.asList(jToolbarPanel.getComponents()); }

  private void updateTree() {
    updateUsageNote();

    // The map's selected element is captured before the model is replaced, so the same element can
    // be reselected in the new tree.
    Element3D selectedElement = inMapEditor.getSelectedElement3D();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    if (pattern3D() == null) {
      // This placeholder node holds a String, so selecting it selects nothing on the map.
      root.add(new DefaultMutableTreeNode("Empty - using an inferred value")); // textual representation only
    } else {
      pattern3D().getElements().stream().map(e3d -> convertE3D(e3d)).forEach(dmtn -> root.add(dmtn));
    }

    // The previous interlock value is restored rather than set to false, so a caller that already
    // holds the interlock keeps it after this returns.
    boolean wasSynchronizing = selectionChange_interlock;
    selectionChange_interlock = true;
    try {
      // Replacing the model clears the selection. With the interlock set, that clear does not
      // reach the map.
      jElement3DTree.setModel(new DefaultTreeModel(root));
      selectTreeElement(selectedElement);

    } finally {
      selectionChange_interlock = wasSynchronizing;
    }

    // Resets the width to 250 after the model swap, matching the tree's fixed maximum width.
    jElement3DTree.setSize(250, jElement3DTree.getHeight());
    jElement3DTree.repaint();
  }

  private void selectTreeElement(Element3D selectedElement) {
    if (selectedElement == null) { return; }

    DefaultMutableTreeNode root = (DefaultMutableTreeNode) jElement3DTree.getModel().getRoot();
    // Nodes are matched by identity, so only the very same Element3D instance is found. The first
    // match in depth-first order wins.
    Enumeration<TreeNode> nodes = root.depthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
      if (node.getUserObject() == selectedElement) {
        TreePath path = new TreePath(node.getPath());
        // Expanding the element's own path opens its property rows along with selecting it.
        jElement3DTree.expandPath(path);
        // This fires a selection event. Callers set the interlock so it is not sent back to the
        // map.
        jElement3DTree.setSelectionPath(path);
        break;
      }
    }
  }

  /**
   * Recursively builds the tree of elements and values.
   *
   * @param e3d element object to convert
   * @return tree node for this element
   */
  private DefaultMutableTreeNode convertE3D(Element3D e3d) {
    // Each node links to its element, so a property edit on any of its rows is written back to
    // that element.
    EditableTreeNode dmtn = new EditableTreeNode(e3d).linkedItem(e3d);

    // Child elements are added before the element's own property rows, and each child gets its own
    // subtree through recursion.
    if (e3d instanceof ElementGroup) {
      ElementGroup e3dg = (ElementGroup) e3d;
      e3dg.elements.forEach(e3dg_child -> dmtn.add(convertE3D(e3dg_child)));
    }

    if (e3d instanceof Model) { // before relative coordinates/rotation/scale in list
      Model m = (Model) e3d;
      // The asset row uses a custom editor and cannot be a data field. It is changed through the
      // model selector, not typed in.
      dmtn.add(new EditableTreeNode(new Pair("Asset", m.gltfModelSource)).hasCustomEditor(true).canBeDataField(false).linkedItem(e3d));
    }
    if (e3d instanceof Deployment) { // before relative coordinates/rotation/scale in list
      Deployment d = (Deployment) e3d;
      dmtn.add(new EditableTreeNode(new Pair("Units Across", d.unitsAcross)).linkedItem(e3d));
      dmtn.add(new EditableTreeNode(new Pair("Units Deep", d.unitsDeep)).linkedItem(e3d));

      dmtn.add(new EditableTreeNode(new Pair("Is Meters", d.isMeters)).linkedItem(e3d));
      dmtn.add(new EditableTreeNode(new Pair("Is Ratio Only", d.isRatioOnly)).linkedItem(e3d));
    }

    // For example, dx 1.5 appears as a row keyed "X" with value 1.5. These keys are the ones
    // stopCellEditing parses.
    dmtn.add(new EditableTreeNode(new Pair("X", e3d.dx)).linkedItem(e3d)); // relative coordinate
    dmtn.add(new EditableTreeNode(new Pair("Y", e3d.dy)).linkedItem(e3d)); // relative coordinate
    dmtn.add(new EditableTreeNode(new Pair("Z", e3d.dz)).linkedItem(e3d)); // relative coordinate

    if (e3d instanceof Volume) {
      Volume volume = (Volume) e3d;
      if (volume.material() != null) {
        dmtn.add(new EditableTreeNode(new Pair("Material", volume.material())).hasCustomEditor(true).canBeDataField(false).linkedItem(e3d));
      }
    }

    // Size and rotation rows are grouped under plain nodes holding a String. Such a group row is
    // neither editable nor selectable as an element.
    DefaultMutableTreeNode size = new DefaultMutableTreeNode("Size (in meters)");
    size.add(new EditableTreeNode(new Pair("SX", e3d.sx)).linkedItem(e3d));
    size.add(new EditableTreeNode(new Pair("SY", e3d.sy)).linkedItem(e3d));
    size.add(new EditableTreeNode(new Pair("SZ", e3d.sz)).linkedItem(e3d));
    dmtn.add(size);

    DefaultMutableTreeNode rotation = new DefaultMutableTreeNode("Rotation (in radians)");
    rotation.add(new EditableTreeNode(new Pair("RX", e3d.rx)).linkedItem(e3d));
    rotation.add(new EditableTreeNode(new Pair("RY", e3d.ry)).linkedItem(e3d));
    rotation.add(new EditableTreeNode(new Pair("RZ", e3d.rz)).linkedItem(e3d));
    dmtn.add(rotation);

    return dmtn;
  }

  /**
   * The cell editor shared by the tree's renderer and mouse adapter. It edits one property row at
   * a time, and numeric values are written straight into the linked element.
   */
  SidebarTreeEditor.WithTreeStructureEditing jTreeEditor = new SidebarTreeEditor.WithTreeStructureEditing() {
    @Override public boolean isEditing() { return isEditing; }
    @Override public void editing(boolean isEditing) {
      // Listeners are told only when the editing state actually changes.
      if (this.isEditing == isEditing) { return; }
      this.isEditing = isEditing;
      notifyEditorListeners(new SidebarTreeEditor.EditStateChangeEvent());
    }

    @Override public void select(EventObject dataSourceSelectionEvent) {
    }

    @Override public void handleCustomEditorAction(EditableTreeNode node) {
      if (node.hasCustomEditor() && node.getUserObject() instanceof Pair) {
        Pair pair = (Pair) node.getUserObject();
        switch (pair.key().toString()) {
          // Only the "Asset" key has a custom editor. Other keys do nothing here.
          case "Asset": {
            // pick a new model and copy its source into the edited model
            selectModel(null).ifPresent(newmodel -> {
              ((Model) node.linkedItem()).gltfModelSource = newmodel.gltfModelSource;
              // The new source is copied into the existing Model instance, so the pattern keeps
              // the same element. updateData then refreshes the views.
              updateData();
            });
            break;
          }
        }
      }

    }

    @Override public void handleAddElementAction(EditableTreeNode node) {
    }

    /** Pauses 3D preview animations while the selector is showing. */
    private java.util.Optional<Model> selectModel(Model currentvalue) {
      // The finally block balances the pause even if the dialog throws, so the depth counter never
      // stays raised.
      Pattern3DSidebarEditor.this.pauseAnimations();
      try {
        return showModelSelector(currentvalue);
      } finally {
        Pattern3DSidebarEditor.this.resumeAnimations();
      }
    }

    private java.util.Optional<Model> showModelSelector(Model currentvalue) {
      // Uses the same constraint order as updateUsageNote, but here the object must already be
      // set.
      Relationship.Pattern3DConstraints constraints =
          accessorConstraints != null ? accessorConstraints :
              Pattern3DValidator
                  .constraints(object.type())
                  .orElse(null);
      Pattern3DModelSelector selector = new Pattern3DModelSelector().
          constraints(constraints, object).asset(currentvalue);
      Object[] options = {"Select", "Cancel"};
      int result = JOptionPane.showOptionDialog(
          null,
          selector,
          "Model Selector",
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE,
          null,
          options,
          options[0]);
      // 0 is the "Select" option. "Cancel" returns 1, and closing the dialog returns
      // CLOSED_OPTION, so both give an empty result.
      if (result != 0) { return java.util.Optional.empty(); }

      Model model = selector.model();
      // Choosing "Select" with nothing picked also gives an empty result.
      if (model == null) { return java.util.Optional.empty(); }
      return java.util.Optional.of(model);
    }

    /** When editing these properties a custom editor is used in the cell instead of a property editor. */
    private static final List readOnlyKeys = List.of("Asset");

    private boolean isEditing = false;
    private PropertyPanel jProperty = new PropertyPanel();

    private Component maintoolbar = null;

    private Feature featureBeingEdited = null;
    private EditableTreeNode nodeBeingEdited = null;

    @Override public boolean isCellEditable(EventObject e) {
      // Only mouse events on a tree row holding a Pair can start an edit, so keyboard-started
      // edits are refused.
      if (!isEditing()) { return false; }

      if (e instanceof MouseEvent &&
          ((MouseEvent)e).getSource() instanceof JTree) {
        MouseEvent me = (MouseEvent)e;
        JTree jTree = (JTree) e.getSource();
        TreePath path = jTree.getPathForLocation(me.getX(), me.getY());
        if (path != null &&
            path.getLastPathComponent() instanceof DefaultMutableTreeNode &&
            ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof Pair) {
          DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)path.getLastPathComponent();
          Pair property = (Pair)dmtn.getUserObject();
          // Rows edited through a custom editor, currently only "Asset", are not opened as text
          // cells.
          if (readOnlyKeys.contains(property.key().toString())) { return false; } // edited with a custom editor

          return true;
        }
      }
      return false;
    }

    @Override public Component getTreeCellEditorComponent(JTree jTree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
      if (value instanceof DefaultMutableTreeNode &&
          ((DefaultMutableTreeNode)value).getUserObject() instanceof Pair) {
        DefaultMutableTreeNode dmtn = ((DefaultMutableTreeNode)value);
        Pair property = (Pair)dmtn.getUserObject();
        // One PropertyPanel instance is reused for every cell edit.
        jProperty.setPair(property);
        jProperty.addActionListener(e -> stopCellEditing());
        // Only the value can change. The key must stay so stopCellEditing can tell which field to
        // write.
        jProperty.setIsKeyEditable(false);
        // Every Pair row is created as an EditableTreeNode in convertE3D, so this cast holds for
        // tree rows.
        nodeBeingEdited = (EditableTreeNode)dmtn;
        return jProperty;
      }
      // Rows without a Pair are shown with the normal renderer component, drawn as selected and
      // focused.
      return (JLabel) jTree.getCellRenderer().getTreeCellRendererComponent(jTree, value, true, expanded, leaf, row, true);
    }

    @Override public boolean stopCellEditing() {
      // Returns true when no edit is pending, so there is nothing to commit.
      if (nodeBeingEdited == null) { return true; }
      // Returning false keeps the cell open while the edited pair has no key.
      if (!jProperty.getUpdatedPair().hasKey()) { return false; }

      Element3D e3d = (Element3D)nodeBeingEdited.linkedItem();

      // Every value is read back through its text form and parsed as a float, whatever the pair's
      // original type was.
      String value = jProperty.getUpdatedPair().getValue().toString(); // ignore actual type for now
      try {
        switch (jProperty.getUpdatedPair().getKey().toString()) {
          // For example, "2.5" on the "X" row sets dx to 2.5.
          case "X": { e3d.dx = Float.parseFloat(value); break; }
          case "Y": { e3d.dy = Float.parseFloat(value); break; }
          case "Z": { e3d.dz = Float.parseFloat(value); break; }
          case "SX": { e3d.sx = Float.parseFloat(value); break; }
          case "SY": { e3d.sy = Float.parseFloat(value); break; }
          case "SZ": { e3d.sz = Float.parseFloat(value); break; }
          case "RX": { e3d.rx = Float.parseFloat(value); break; }
          case "RY": { e3d.ry = Float.parseFloat(value); break; }
          case "RZ": { e3d.rz = Float.parseFloat(value); break; }
        }
      } catch (NumberFormatException ex) {
        // An unparseable entry such as "abc" keeps the editor open so the value can be corrected.
        // Nothing has been written yet.
        return false;
      }

      // Listeners are called over a copy of the list, so a listener that removes itself during the
      // callback does not disturb the loop.
      List.copyOf(cellListeners).forEach(l -> l.editingStopped(new ChangeEvent(nodeBeingEdited)));
      nodeBeingEdited = null;

      // The element was changed in place inside the pattern that the in-map editor holds, so that
      // same pattern is handed back to it before the views are rebuilt.
      inMapEditor.setData(pattern3D());
      updateData();

      return true;
    }

    @Override public void cancelCellEditing() {
      // Listeners are told and the pending node is dropped, with nothing written to the element.
      List.copyOf(cellListeners).forEach(l -> l.editingCanceled(new ChangeEvent(nodeBeingEdited)));
      nodeBeingEdited = null;
    }

    @Override public Object getCellEditorValue() { return jProperty.getUpdatedPair(); }
    @Override public boolean shouldSelectCell(EventObject anEvent) { return true; }

    private ArrayList<CellEditorListener> cellListeners = new ArrayList<>();
    @Override public void addCellEditorListener(CellEditorListener l) { cellListeners.add(l); }
    @Override public void removeCellEditorListener(CellEditorListener l) { cellListeners.remove(l); }

    @Override public List<Component> getToolbarTools() { return Collections.EMPTY_LIST; }
    @Override public Optional<MouseAdapter> getMouseListener() { return Optional.empty(); }

    private final ArrayList<SidebarTreeEditor.EditListener> editorListeners = new ArrayList(1);
    protected void notifyEditorListeners(SidebarTreeEditor.EditEvent e) { }
    @Override public void addEditorListener(SidebarTreeEditor.EditListener a) {
      // The same listener is registered at most once.
      if (editorListeners.contains(a)) { return; }
      editorListeners.add(a);
    }
    @Override public void removeEditorListener(SidebarTreeEditor.EditListener a) { editorListeners.remove(a); }
  };
  /**
   * Built while jElement3DTree is still null. The constructor supplies the tree through setTree.
   */
  EditableTreeNodeMouseAdapter jTreeStructureEditingMouseAdapter = new EditableTreeNodeMouseAdapter(jElement3DTree, jTreeEditor);

  /**
   * Rebuilds the tree, the preview and the synopsis after the data changes.
   */
  private void updateData() {
    // The interlock covers the tree rebuild. updateTree restores it to true, and it is cleared
    // here afterwards.
    selectionChange_interlock = true;
    updateTree();
    selectionChange_interlock = false;

    p3dRenderer3D.pattern3d(inMapEditor.getDataAsPattern3D());

    sendSynopsisMessage(inMapEditor.getDataAsPattern3D() == null ? 0 : inMapEditor.getDataAsPattern3D().getElements().size());

    // The synopsis is reset to black on each update, so a validation message only stays red while
    // the issue remains.
    jPattern3DSynopsisLabel.setText(inMapEditor.getDataAsPattern3D() == null ? "Inferred" : inMapEditor.getDataAsPattern3D().getElements().size() + " elements");
    jPattern3DSynopsisLabel.setForeground(Color.BLACK);

    // The object must be set here. Each reported issue replaces the synopsis text in red, so the
    // last issue reported is the one shown.
    Pattern3DValidator.validateData(inMapEditor.getDataAsPattern3D(), object.type(), accessorConstraints, (issue) -> {
      jPattern3DSynopsisLabel.setText(issue);
      jPattern3DSynopsisLabel.setForeground(Color.RED);
    });
    // Reached after every tree-cell, asset or map edit, so callers see hasDataEdits() become true
    // and are notified.
    setDataEdits(true);
  }

  private void sendSynopsisMessage(long elementcount) {
  }

  // shows a status message in bright yellow that fades out
  private void sendChangeMessage(String message) {
    jChangeLabel.setText(message);
    jChangeLabel.setForeground(Color.YELLOW);
    // A running fade is restarted from full yellow for the new message, not stacked with a second
    // timer.
    if (timerForChangeMessage != null) {
      timerForChangeMessage.restart();
    } else {
      // Every 200 ms the colour is darkened. Yellow's red channel goes 255, 178, 124, 86, 60, 42,
      // 29, 20, 14, 9, 6, 4, 2, so the text clears after 12 ticks, about 2.4 seconds.
      timerForChangeMessage = new javax.swing.Timer(200, new ActionListener() {
        @Override public void actionPerformed(ActionEvent e) {
          jChangeLabel.setForeground(jChangeLabel.getForeground().darker());
          // The red channel is tested because yellow starts with full red. Once it is nearly black
          // the text is blanked and the timer stops, ready for a later restart.
          if (jChangeLabel.getForeground().getRed() <= 3) {
            jChangeLabel.setText("  ");
            timerForChangeMessage.stop();
          }
        }
      });
      timerForChangeMessage.setRepeats(true);
      timerForChangeMessage.start();
    }
  }
  /**
   * Created on the first message and reused for every later message.
   */
  private javax.swing.Timer timerForChangeMessage = null;
}
