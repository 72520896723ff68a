/*
 * Edits a Pattern3D, a set of 3D elements laid out in metres around one map coordinate, directly
 * on the map. The panel overlays draggable handles and paints a translucent preview of the pattern
 * at that coordinate. Two VertexHandleManager subclasses split the work: vhManager_elements keeps
 * one handle per element, plus size and rotation handles for the selection, and
 * vhManager_footprint shows the corners of a selected Polygon. Toolbar buttons, popup menus and
 * keys drive ToolButtonAction fields that change the shared pattern, in most cases re-align
 * handles and repaint, and report through sendChangeMessage to the single data-change listener.
 * Handles appear only once both the display position and the world control layer are set, and the
 * object type or explicit constraints decide which add actions are enabled.
 */
package org.cymetix.manager.object.edit;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Amphitheater;
import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.element3d.BlockGroup;
import org.cymetix.api.data.element3d.Circle;
import org.cymetix.api.data.element3d.Cone;
import org.cymetix.api.data.element3d.Cylinder;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Dome;
import org.cymetix.api.data.element3d.EdgeGroup;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.PitchedRoof;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.api.data.element3d.Pyramid;
import org.cymetix.api.data.element3d.Ramp;
import org.cymetix.api.data.element3d.RandomGroup;
import org.cymetix.api.data.element3d.Sphere;
import org.cymetix.api.data.element3d.Square;
import org.cymetix.api.data.element3d.Theater;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.action.PolygonImportAction;
import org.cymetix.manager.object.action.VertexSimplifyAction;
import org.cymetix.manager.resource.importer.Pattern3DImporter;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.manager.util.UIReference;
import org.cymetix.model.world.structure.relationship.StructureData;

public class Pattern3DInMapEditor extends JPanel implements InMapEditor
{
  /**
   * Property name fired by addStructureAlternativeData when the list returned by getToolbarTools
   * has changed, so the host can rebuild its toolbar.
   */
  public static final String TOOLBAR_TOOLS_EVENT ="toolbarTools";

  private Box.Filler filler1;
  private Box.Filler filler2;
  private JRadioButton jDeployArrayRadioButton;
  private JComboBox jDeployPatternComboBox;
  private JRadioButton jDeployPatternRadioButton;
  private JFormattedTextField jDeployUnitsAcrossFormattedTextField;
  private JComboBox jDeployUnitsComboBox;
  private JFormattedTextField jDeployUnitsDeepFormattedTextField;
  private JPanel jDeploymentPanel;
  private JButton jDirectEntryCancelButton;
  private JDialog jDirectEntryDialog;
  private JButton jDirectEntrySetButton;
  private JLabel jLabel1;
  private JPanel jPanel1;
  /**
   * snapToGrid parses the selected item's action command as the grid step in metres, so every item
   * added to this group must carry a numeric command.
   */
  private ButtonGroup jSnapButtonGroup;
  private JPopupMenu jVertexHandleButtonPopupMenu;
  private JPopupMenu jVertexHandlePolygonButtonPopupMenu;
  private JPopupMenu jSnapToGridPopupMenu;

  /**
   * Call setPreviewAnimationsPaused(true) now, any time you open a pop-up/dialog
   * and don't want animated 3D models to be playing. Call again with
   * setPreviewAnimationsPaused(false) when the pop-up/dialog is dismissed!
   */
  protected void setPreviewAnimationsPaused(boolean paused){
    // no-op here
  }

  /**
   * Brackets the action with pause and resume calls, and the finally block resumes even when the
   * action throws. Calls do not nest: an inner call's finally passes false while the outer action
   * is still running.
   */
  private void withAnimationsPaused(Runnable action){
    setPreviewAnimationsPaused(true);
    try {
      action.run();
    }
    finally {
      setPreviewAnimationsPaused(false);
    }
  }

  private JRadioButtonMenuItem jSnapToHalfmMenuItem;
  private JRadioButtonMenuItem jSnapTo1mMenuItem;
  private JRadioButtonMenuItem jSnapTo2mMenuItem;
  private JRadioButtonMenuItem jSnapTo3mMenuItem;
  private JRadioButtonMenuItem jSnapTo5mMenuItem;

  /**
   * Builds the snap-to-grid popup, the non-modal direct-entry dialog and the deployment panel. It
   * must run before initActions, which adds items to the popup menus created here.
   */
  private void initComponents() 
  {
    jVertexHandleButtonPopupMenu = new JPopupMenu();
    jVertexHandlePolygonButtonPopupMenu = new JPopupMenu();
    jSnapToGridPopupMenu = new JPopupMenu();
    jSnapToHalfmMenuItem = new JRadioButtonMenuItem();
    jSnapTo1mMenuItem = new JRadioButtonMenuItem();
    jSnapTo2mMenuItem = new JRadioButtonMenuItem();
    jSnapTo3mMenuItem = new JRadioButtonMenuItem();
    jSnapTo5mMenuItem = new JRadioButtonMenuItem();
    jSnapButtonGroup = new ButtonGroup();
    jDirectEntryDialog = new JDialog();
    jDirectEntryParameterLabel = new JLabel();
    jLabel2 = new JLabel();
    jLabel3 = new JLabel();
    jLabel4 = new JLabel();
    jDirectEntryXFormattedTextField = new JFormattedTextField();
    jDirectEntryYFormattedTextField = new JFormattedTextField();
    jDirectEntryZFormattedTextField = new JFormattedTextField();
    filler1 = new Box.Filler(new Dimension(0, 10), new Dimension(0, 10), new Dimension(32767, 10));
    jPanel1 = new JPanel();
    jDirectEntrySetButton = new JButton();
    jDirectEntryCancelButton = new JButton();
    jDeploymentPanel = new JPanel();
    jDeployPatternRadioButton = new JRadioButton();
    jDeployArrayRadioButton = new JRadioButton();
    jDeployPatternComboBox = new JComboBox<>();
    jDeployUnitsAcrossFormattedTextField = new JFormattedTextField();
    jLabel1 = new JLabel();
    jDeployUnitsDeepFormattedTextField = new JFormattedTextField();
    jDeployUnitsComboBox = new JComboBox<>();
    filler2 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 0));

    //======== jSnapToGridPopupMenu ========
    {

      //---- jSnapToHalfmMenuItem ----
      jSnapToHalfmMenuItem.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
      jSnapToHalfmMenuItem.setText("Snap to 0.5m");
      // Only the action command matters to snapToGrid; the menu text is for display. Here "0.5"
      // becomes a 0.5 m grid step.
      jSnapToHalfmMenuItem.setActionCommand("0.5");
      jSnapToGridPopupMenu.add(jSnapToHalfmMenuItem);

      //---- jSnapTo1mMenuItem ----
      jSnapTo1mMenuItem.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
      // Preselecting one item means jSnapButtonGroup.getSelection() is non-null the first time
      // snapToGrid runs. A ButtonGroup then keeps exactly one item selected as the user switches
      // between them.
      jSnapTo1mMenuItem.setSelected(true);
      jSnapTo1mMenuItem.setText("Snap to 1m (3ft)");
      jSnapTo1mMenuItem.setActionCommand("1.0");
      jSnapToGridPopupMenu.add(jSnapTo1mMenuItem);

      //---- jSnapTo2mMenuItem ----
      jSnapTo2mMenuItem.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
      jSnapTo2mMenuItem.setText("Snap to 2m (6ft)");
      jSnapTo2mMenuItem.setActionCommand("2.0");
      jSnapToGridPopupMenu.add(jSnapTo2mMenuItem);

      //---- jSnapTo3mMenuItem ----
      jSnapTo3mMenuItem.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
      jSnapTo3mMenuItem.setText("Snap to 3m (9ft)");
      jSnapTo3mMenuItem.setActionCommand("3.0");
      jSnapToGridPopupMenu.add(jSnapTo3mMenuItem);

      //---- jSnapTo5mMenuItem ----
      jSnapTo5mMenuItem.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
      jSnapTo5mMenuItem.setText("Snap to 5m (15ft)");
      jSnapTo5mMenuItem.setActionCommand("5.0");
      jSnapToGridPopupMenu.add(jSnapTo5mMenuItem);

      //---- jSnapButtonGroup ----
      jSnapButtonGroup.add(jSnapToHalfmMenuItem);
      jSnapButtonGroup.add(jSnapTo1mMenuItem);
      jSnapButtonGroup.add(jSnapTo2mMenuItem);
      jSnapButtonGroup.add(jSnapTo3mMenuItem);
      jSnapButtonGroup.add(jSnapTo5mMenuItem);
    }

    //======== jDirectEntryDialog ========
    {
      Container jDirectEntryDialogContentPane = jDirectEntryDialog.getContentPane();
      jDirectEntryDialogContentPane.setLayout(new GridBagLayout());

      //---- jDirectEntryParameterLabel ----
      jDirectEntryParameterLabel.setFont(new Font("Lucida Grande", Font.BOLD, 13));
      // Each DirectSet action overwrites this text before showing the dialog, and the Set handler
      // branches on its prefix to choose which element fields to write.
      jDirectEntryParameterLabel.setText("Rotation");
      jDirectEntryDialogContentPane.add(jDirectEntryParameterLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(20, 20, 0, 20), 0, 0));

      //---- jLabel2 ----
      jLabel2.setText("X (longitude)");
      // With gridy RELATIVE, each label goes on the next row of column 0 under the title. The
      // three fields stack the same way in column 1, so labels and fields must be added in the
      // same X, Y, Z order.
      jDirectEntryDialogContentPane.add(jLabel2, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 20, 0, 5), 0, 0));

      //---- jLabel3 ----
      jLabel3.setText("Y (latitude)");
      jDirectEntryDialogContentPane.add(jLabel3, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 20, 0, 5), 0, 0));

      //---- jLabel4 ----
      jLabel4.setText("Z (altitude)");
      jDirectEntryDialogContentPane.add(jLabel4, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 20, 0, 5), 0, 0));

      //---- jDirectEntryXFormattedTextField ----
      jDirectEntryXFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
      jDirectEntryXFormattedTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      // The DirectSet actions replace this text before the dialog is shown; parseEntryField reads
      // the raw text, so the "#0.00" display format does not cut the precision of what is written
      // back.
      jDirectEntryXFormattedTextField.setText("0.000");
      jDirectEntryDialogContentPane.add(jDirectEntryXFormattedTextField, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 2.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 0, 0, 20), 0, 0));

      //---- jDirectEntryYFormattedTextField ----
      jDirectEntryYFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
      jDirectEntryYFormattedTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      jDirectEntryYFormattedTextField.setText("0.000");
      jDirectEntryDialogContentPane.add(jDirectEntryYFormattedTextField, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 2.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 0, 0, 20), 0, 0));

      //---- jDirectEntryZFormattedTextField ----
      jDirectEntryZFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
      jDirectEntryZFormattedTextField.setHorizontalAlignment(SwingConstants.RIGHT);
      jDirectEntryZFormattedTextField.setText("0.000");
      jDirectEntryDialogContentPane.add(jDirectEntryZFormattedTextField, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 2.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 0, 0, 20), 0, 0));
      // A filler with weight 1.0 at row 19 takes up any spare vertical space, which keeps the
      // button row at row 20 against the bottom of the dialog.
      jDirectEntryDialogContentPane.add(filler1, new GridBagConstraints(0, 19, 1, 1, 0.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));

      //======== jPanel1 ========
      {
        // Right-aligned with zero gaps, so Set and Cancel sit together at the right edge.
        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        //---- jDirectEntrySetButton ----
        jDirectEntrySetButton.setText("Set values");
        // The Set button commits the typed values. The dialog is not modal, so this listener does
        // the work after the DirectSet action that opened it has already returned.
        jDirectEntrySetButton.addActionListener(e -> jDirectEntrySetButtonActionPerformed(e));
        jPanel1.add(jDirectEntrySetButton);

        //---- jDirectEntryCancelButton ----
        jDirectEntryCancelButton.setText("Cancel");
        jDirectEntryCancelButton.addActionListener(e -> jDirectEntryCancelButtonActionPerformed(e));
        jPanel1.add(jDirectEntryCancelButton);
      }
      jDirectEntryDialogContentPane.add(jPanel1, new GridBagConstraints(0, 20, 2, 1, 1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(10, 20, 10, 20), 0, 0));
    }

    //======== this ========
    setOpaque(false);
    // With no layout manager, handles and size or rotation buttons keep the pixel positions set by
    // setLocation and setBounds. setWorldControlLayer copies the layer's bounds so these pixels
    // match the map.
    setLayout(null);

    //======== jDeploymentPanel ========
    {
      // A transparent panel lets the map show through; paintComponent adds only the translucent
      // pattern preview.
      jDeploymentPanel.setOpaque(false);
      jDeploymentPanel.setLayout(new GridBagLayout());

      //---- jDeployPatternRadioButton ----
      jDeployPatternRadioButton.setSelected(true);
      jDeployPatternRadioButton.addItemListener(e -> jDeployPatternRadioButtonItemStateChanged(e));
      jDeploymentPanel.add(jDeployPatternRadioButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(10, 0, 0, 0), 0, 0));

      //---- jDeployArrayRadioButton ----
      jDeployArrayRadioButton.addItemListener(e -> jDeployArrayRadioButtonItemStateChanged(e));
      jDeploymentPanel.add(jDeployArrayRadioButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(12, 0, 0, 0), 0, 0));

      //---- jDeployPatternComboBox ----
      jDeployPatternComboBox.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
      jDeployPatternComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
          "square",
          "line",
          "rectangle",
          "phalanx"
      }));
      // A gridwidth of 5 spans columns 1 to 5, above the across, "x", deep and units widgets of
      // row 1, and ipadx widens the combo by 50 pixels.
      jDeploymentPanel.add(jDeployPatternComboBox, new GridBagConstraints(1, 0, 5, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(10, 0, 0, 0), 50, 0));

      //---- jDeployUnitsAcrossFormattedTextField ----
      jDeployUnitsAcrossFormattedTextField.setColumns(4);
      // The "###0" format allows whole numbers only, as these are counts or plain metre values.
      jDeployUnitsAcrossFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("###0"))));
      jDeployUnitsAcrossFormattedTextField.setText("100");
      jDeployUnitsAcrossFormattedTextField.setToolTipText("The number of units across the front of the deployment.");
      // These three array controls start disabled to match the pattern radio button, which starts
      // selected; the two item listeners keep them in step afterwards.
      jDeployUnitsAcrossFormattedTextField.setEnabled(false);
      jDeployUnitsAcrossFormattedTextField.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
      jDeploymentPanel.add(jDeployUnitsAcrossFormattedTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(12, 0, 0, 0), 0, 0));

      //---- jLabel1 ----
      jLabel1.setText("x");
      jDeploymentPanel.add(jLabel1, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(12, 4, 0, 4), 0, 0));

      //---- jDeployUnitsDeepFormattedTextField ----
      jDeployUnitsDeepFormattedTextField.setColumns(4);
      jDeployUnitsDeepFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("###0"))));
      jDeployUnitsDeepFormattedTextField.setText("50");
      jDeployUnitsDeepFormattedTextField.setToolTipText("The number of units deep in the deployment.");
      jDeployUnitsDeepFormattedTextField.setEnabled(false);
      jDeployUnitsDeepFormattedTextField.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
      jDeploymentPanel.add(jDeployUnitsDeepFormattedTextField, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(12, 0, 0, 0), 0, 0));

      //---- jDeployUnitsComboBox ----
      jDeployUnitsComboBox.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
      jDeployUnitsComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
          "units",
          "m",
          "ratio"
      }));
      jDeployUnitsComboBox.setToolTipText("Whether the units across and deep are a count of units, in meters, or just the ratio of the rectangle.");
      jDeployUnitsComboBox.setEnabled(false);
      jDeploymentPanel.add(jDeployUnitsComboBox, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(12, 4, 0, 0), 0, 0));

      //---- filler2 ----
      jDeploymentPanel.add(filler2, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    }
  }

  /**
   * These component fields are declared after initComponents, but as instance fields they are
   * still created before the constructor runs it.
   */
  private JLabel jDirectEntryParameterLabel;
  private JLabel jLabel2;
  private JFormattedTextField jDirectEntryXFormattedTextField;
  private JLabel jLabel3;
  private JFormattedTextField jDirectEntryYFormattedTextField;
  private JLabel jLabel4;
  private JFormattedTextField jDirectEntryZFormattedTextField;

  /** Creates new form Pattern3DInMapEditor */
  public Pattern3DInMapEditor()
  {
    // Field initializers, including both handle managers and every action, have already run at
    // this point. So initActions can read them, but it needs the popup menus that initComponents
    // creates first.
    initComponents();
    initActions();

    /** Detect when a direct-entry dialog is being shown so that 3D animations can be paused. **/
    jDirectEntryDialog.addComponentListener(new ComponentAdapter(){
      @Override public void componentShown(ComponentEvent e) {
        setPreviewAnimationsPaused(true);
      }
      @Override public void componentHidden(ComponentEvent e) {
        setPreviewAnimationsPaused(false);
      }
    });

    // Keep the vertex handles aligned with the data whenever this panel moves, resizes or changes visibility.
    addComponentListener(new ComponentListener(){
      @Override
      public void componentResized(ComponentEvent e) { vhManager_elements.matchHandlesToData(); }
      @Override
      public void componentMoved(ComponentEvent e) { vhManager_elements.matchHandlesToData(); }
      @Override
      public void componentShown(ComponentEvent e) { vhManager_elements.matchHandlesToData(); }
      @Override
      public void componentHidden(ComponentEvent e) { vhManager_elements.matchHandlesToData(); }
    });
  }

  /**
   * Writes the three dialog values into the one selected element. A selected element is needed
   * here; the DirectSet actions that open the dialog are enabled only while exactly one is
   * selected. The selection is read again when the button is pressed, so it reflects any change
   * made while the dialog was open.
   */
  private void jDirectEntrySetButtonActionPerformed(ActionEvent evt){
    Element3D toEnter;
    //Has multiple selected verticies
    if(vhManager_elements.hasMultipleSelectedVerticies()){
      return;//Direct entry only applies to a single element
    }
    else
      toEnter = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

    // The label text set by the DirectSet actions ("Position (m)", "Size (m)", "Rotation
    // (radians)") decides which fields are written, so those labels and these prefixes must change
    // together. The raw text is read as a plain number, or else in the field's own format, not as
    // the formatter's committed value. Text that neither reads throws NumberFormatException.
    if( jDirectEntryParameterLabel.getText().startsWith("Position") ){
      toEnter.dx = parseEntryField(jDirectEntryXFormattedTextField);
      toEnter.dy = parseEntryField(jDirectEntryYFormattedTextField);
      toEnter.dz = parseEntryField(jDirectEntryZFormattedTextField);
    }
    else if( jDirectEntryParameterLabel.getText().startsWith("Size") ){
      toEnter.sx = parseEntryField(jDirectEntryXFormattedTextField);
      toEnter.sy = parseEntryField(jDirectEntryYFormattedTextField);
      toEnter.sz = parseEntryField(jDirectEntryZFormattedTextField);
    }
    else if( jDirectEntryParameterLabel.getText().startsWith("Rotation") ){
      toEnter.rx = parseEntryField(jDirectEntryXFormattedTextField);
      toEnter.ry = parseEntryField(jDirectEntryYFormattedTextField);
      toEnter.rz = parseEntryField(jDirectEntryZFormattedTextField);
      // The entered rotation is also copied into the shared lastRotation, so the "rotate to prior
      // orientation" action (R) can apply it to other elements later.
      lastRotation.setRotation(toEnter.rx,toEnter.ry,toEnter.rz);
    }
    // Hiding the dialog fires componentHidden, which resumes animations. The handles are then
    // re-aligned, because position, size and rotation all move the element handle and its size and
    // rotation buttons.
    jDirectEntryDialog.setVisible(false);
    vhManager_elements.matchHandlesToData();
    repaint();
  }

  /**
   * Tries Float.parseFloat first, so text such as "12.5" or "1.0E-3" is read directly. Only when
   * that fails is the field's own formatter asked to parse the text. If both fail, the first
   * NumberFormatException is rethrown, so callers see one exception type.
   */
  static float parseEntryField(JFormattedTextField field){
    try{
      return Float.parseFloat(field.getText());
    }catch(NumberFormatException nfe){
      try{
        return ((Number)field.getFormatter().stringToValue(field.getText())).floatValue();
      }catch(java.text.ParseException pe){
        throw nfe;
      }
    }
  }

  /**
   * Discards the typed values; the element is left unchanged, and hiding the dialog resumes
   * animations.
   */
  private void jDirectEntryCancelButtonActionPerformed(ActionEvent evt){
    jDirectEntryDialog.setVisible(false);
  }

  /**
   * Both radio listeners recompute all four enabled states from both buttons, so the controls stay
   * consistent whichever listener fires. The change is then reported to the data listener.
   */
  private void jDeployPatternRadioButtonItemStateChanged(ItemEvent evt){
    jDeployPatternComboBox.setEnabled(jDeployPatternRadioButton.isSelected());
    jDeployUnitsAcrossFormattedTextField.setEnabled(jDeployArrayRadioButton.isSelected());
    jDeployUnitsDeepFormattedTextField.setEnabled(jDeployArrayRadioButton.isSelected());
    jDeployUnitsComboBox.setEnabled(jDeployArrayRadioButton.isSelected());
    fireDataChange();
  }

  private void jDeployArrayRadioButtonItemStateChanged(ItemEvent evt){
    jDeployPatternComboBox.setEnabled(jDeployPatternRadioButton.isSelected());
    jDeployUnitsAcrossFormattedTextField.setEnabled(jDeployArrayRadioButton.isSelected());
    jDeployUnitsDeepFormattedTextField.setEnabled(jDeployArrayRadioButton.isSelected());
    jDeployUnitsComboBox.setEnabled(jDeployArrayRadioButton.isSelected());
    fireDataChange();
  }

  /**
   * The edited object, whose type selects the default constraints and whose timeline gives the
   * center point in matchHandlesToData.
   */
  private RRObject object = null;
  private Citation citation_ifKnown = null;

  @Override
  public RRObject getObject(){
    return this.object;
  }

  /**
   * Handles are not re-aligned here. The new object's position is used the next time
   * matchHandlesToData runs, for example after a display-position change or a resize.
   */
  @Override
  public void setObject(RRObject object){
    this.object = object;

    // Unless a constraint was hard-wired before, try to learn it from the object type:
    if(!hasExplicitConstraints)
      p3dConstraints = Pattern3DValidator.constraints(object.type()).orElse(null);

    // Every time the constraints change, we have to re-evaluate our Actions so they always indicate whether another one can be added or not
    configActions();
  }

  /**
   * Explicit constraints stay in force across later setObject calls until constraintsFromObject
   * clears the flag.
   */
  public void constraints(Relationship.Pattern3DConstraints constraints){
    hasExplicitConstraints = true;
    p3dConstraints = constraints;

    // The constraints changed (normally because of this manual call) so update our Actions to reflect what is possible/allowable
    configActions();
  }

  /** If we have no explicit constraints any more, we'll discover whatever is possible from the object type. **/
  public void constraintsFromObject(){
    // With no object set, there is no type to look up, so the constraints become null.
    hasExplicitConstraints = false;
    p3dConstraints = object == null
                         //There is no object, so no rule set to guide us
                         ? null
                         //Read the rules for the object's type from the central validator:
                         : Pattern3DValidator.constraints(object.type()).orElse(null);

    // The constraints changed so update our Actions to reflect what is now possible/allowable
    configActions();
  }

  /**
   * Holds the listener most recently registered on a display position by setDisplayPosition.
   */
  private ChangeListener dp_listener = null;

  /**
   * DisplayPosition is used to translate between screen pixels and map coordinates.
   */
  private DisplayPosition dp;

  @Override
  public DisplayPosition getDisplayPosition(){
    return dp;
  }

  @Override
  public void setDisplayPosition(DisplayPosition dp){
    // Whenever the new display position reports a change, the handles are re-aligned so they stay
    // on their map coordinates.
    this.dp = dp;
    if(dp != null) {
      dp_listener = new ChangeListener(){
        @Override
        public void stateChanged(ChangeEvent e) {
          vhManager_elements.matchHandlesToData();
        }
      };
      this.dp.addChangeListener(dp_listener);
    }
    // Runs even for a null position, in which case matchHandlesToData returns at once and no
    // handles are built.
    vhManager_elements.matchHandlesToData();
  }

  /**
   * WorldControlLayer is used to arrange draggable verticies on the map
   * within our control.
   */
  private WorldControlLayer worldControlLayer;

  @Override
  public WorldControlLayer getWorldControlLayer(){
    return worldControlLayer;
  }

  @Override
  public void setWorldControlLayer(WorldControlLayer worldControlLayer){
    this.worldControlLayer = worldControlLayer;

    if(worldControlLayer != null){
      // Matching the layer's bounds puts this panel's pixel origin on the layer's, which
      // MapGraphics in paintComponent and the handle placement both depend on.
      setBounds(worldControlLayer.getBounds());

      // Reposition the handles for the new layer.
      vhManager_elements.matchHandlesToData();
    }

    repaint();
  }

  private int layer = 49;

  @Override
  public void setPreferredLayerDepth(int layer){
    this.layer = layer;
  }

  @Override
  public int getPreferredLayerDepth(){
    return layer;
  }

  /**
   * Map clicks are handled by this editor instead of selecting other objects.
   */
  @Override
  public boolean getShouldBlockObjectSelections(){
    return true;
  }

  private boolean isActive = true;

  @Override
  public boolean isActive(){
    return isActive;
  }

  @Override
  public void setActive(boolean active){
    // The old value is kept so the handles are re-aligned only on a real change.
    boolean oldValue = isActive;

    isActive = active;

    if(oldValue != active)
      vhManager_elements.matchHandlesToData();

    // Component.firePropertyChange with booleans returns early when old and new are equal, so
    // activation listeners hear only real changes.
    firePropertyChange("ACTIVATION_EVENT",oldValue,isActive);
  }

  @Override
  public List<Component> getToolbarTools(){
    // Returns the live list. addStructureAlternativeData later adds or removes the alternative
    // selector from it and fires TOOLBAR_TOOLS_EVENT.
    return jToolbarList;
  }

  private ChangeListener dataChangeListener = null;

  @Override
  public void addDataChangeListener(ChangeListener listener){
    // Only one data listener is kept, and a new one replaces the previous one.
    dataChangeListener = listener;
  }

  @Override
  public void removeDataChangeListener(ChangeListener listener){
    // The argument is ignored; whichever listener is registered is removed.
    dataChangeListener = null;
  }

  /**
   * One event object, with this panel as its source, is reused for every data and selection
   * notification.
   */
  private ChangeEvent event = new ChangeEvent(this);

  private void fireDataChange(){
    if(dataChangeListener == null) return;

    dataChangeListener.stateChanged(event);
  }

  private ChangeListener selectionChangeListener = null;

  public void addSelectionChangeListener(ChangeListener listener){
    // only a single listener is kept
    selectionChangeListener = listener;
  }

  public void removeSelectionChangeListener(ChangeListener listener){
    // only a single listener is kept
    selectionChangeListener = null;
  }

  private void fireSelectionChange(){
    if(selectionChangeListener == null ) return;

    selectionChangeListener.stateChanged(event);
  }

  private boolean isEditable = true;

  public boolean isEditable(){
    return isEditable;
  }

  public void setEditable(boolean editable){
    this.isEditable = editable;
  }

  /**
   * Close listeners are ordinary property-change listeners on "CLOSE_EVENT".
   */
  @Override
  public synchronized void addCloseListener(PropertyChangeListener listener){
    addPropertyChangeListener("CLOSE_EVENT", listener);
  }

  @Override
  public synchronized void removeCloseListener(PropertyChangeListener listener){
    removePropertyChangeListener("CLOSE_EVENT", listener);
  }

  @Override
  public void addActivationListener(PropertyChangeListener listener){
    addPropertyChangeListener("ACTIVATION_EVENT", listener);
  }

  @Override
  public void removeActivationListener(PropertyChangeListener listener){
    removePropertyChangeListener("ACTIVATION_EVENT", listener);
  }

  private static Point p = new Point();
  /**
   * getBounds(r) fills this shared rectangle instead of allocating one on each paint. Because it
   * is static, all editors share it, so painting must stay on the event thread.
   */
  private static Rectangle r = new Rectangle();
  private static final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f);

  /**
   * Nothing is drawn until the display position, the center point (set by matchHandlesToData) and
   * the pattern (null after setData(null)) are all present.
   */
  @Override
  protected void paintComponent( Graphics g){
    if(dp == null || centerPoint == null || pattern == null)
      return;

    // Draw a translucent preview of the pattern at the center point.
    MapGraphics map = new MapGraphics(dp,(Graphics2D)g,getBounds(r));
    // Converts the center coordinate to a panel pixel; the renderer draws the pattern's elements
    // around that pixel.
    Point p = map.getPointForCoordinate(centerPoint.latitude, centerPoint.longitude);

    // General external conditions are used when none were set through externalConditions.
    Pattern3DRenderer.render(p, pattern, true, Renderer.RenderedStyle.TRANSLUCENT, externalconditions != null ? externalconditions : ExternalConditions.GENERAL, map);
  }

  /**
   * The anchor for every element offset and polygon point. It is set by matchHandlesToData from
   * the object's position, or from the display location as a fallback.
   */
  private Coordinate centerPoint = null;
  /**
   * Starts as an empty pattern so the add actions work before any data is set; setData replaces
   * it.
   */
  private Pattern3D pattern = new Pattern3D();
  /**
   * When present, receives a copy of each alternative the user picks, so the owning structure sees
   * the chosen footprint.
   */
  private StructureData structureData = null;
  /**
   * The candidate patterns offered by the alternative selector; it is never null, falling back to
   * an empty list.
   */
  private List<? extends Pattern3D> structure_alt = List.of();
  /**
   * Created only when there are two or more alternatives, and added to the toolbar list.
   */
  private AlternativeLocationDataSelector structureAlternativeSelector = null;

  /******************************************************************************************
  *  Each object we represent can have any number of VertexHandleButtonGroups, and we use   *
  *  the VertexHandleManager as a central place to delegate their edit rules to:            *
  ******************************************************************************************/

  private VertexHandleManager vhManager_elements = new VertexHandleManager(this){//Each VertexHandleManager groups button groups of one type

    // Finds the center point, then rebuilds the element handles from the pattern. The object's
    // state on the display date is used if the object exists then, otherwise its earliest state
    // with real data, so handles stay visible on dates outside its timeline.
    @Override
    public void matchHandlesToData(){
      // Both the display position and the layer are needed to turn coordinates into pixels.
      // setDisplayPosition and setWorldControlLayer each call this method, so whichever is set
      // second builds the handles.
      if(dp == null || worldControlLayer == null)
        return;

      if(object != null){
        if(object.existsOn(dp.getCalendarDate()))
          centerPoint = object.stateOn(dp.getCalendarDate()).coordinate();
        else
          centerPoint = object.timeline().getEarliestStateWithRealData().coordinate();
      }
      // The identity check against NOWHERE catches the sentinel coordinate. When the object has no
      // position, the current display location anchors the pattern instead.
      if(centerPoint == null || centerPoint == Coordinate.NOWHERE){
        centerPoint = dp.getLocation();
      }

      matchHandlesToPattern3D(centerPoint, pattern);
    }

    @Override
    public JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex){
      // Every element handle shares this one popup menu, which initActions fills with the
      // material, add, duplicate, delete and set entries.
      return jVertexHandleButtonPopupMenu;
    }

    // Returns null when nothing is selected, and otherwise a list of extra buttons, which may be
    // empty, for the selected element. With several elements selected, the buttons follow the
    // first one, while a drag still applies to the whole selection.
    @Override
    public Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex){
      //There is no selection, so don't make any resize handles
      if(vertex == null)
      {
        return null;
       //There is a multi-selection now, but our handles only operate on one thing at a time, so we use the first alone
      } else if(hasMultipleSelectedVerticies()) {
        vertex = getFirstSelectedVertex();
      }
      ArrayList<JComponent> aux = new ArrayList<>();

      //If there is an element selected, make handles to manipulate it:
      if(vertex instanceof VertexElement3DSelectorButton ve3dsb){
        // The switch patterns are ordered from specific to general: Model and Polygon must come
        // before the Element3D case, which matches every other element.
        switch(ve3dsb.getElement()){
          // Models get only a rotation handle; no size handles are offered for them.
          case Model _ -> {
            aux.add(createNewRotationHandleButton(vertex, VectorDirection.X));
          }
          case Polygon _ -> {
            // No extra handles; the polygon's handles are all exposed as verticies
          }
          // Every other element gets width and depth size handles plus a rotation handle.
          case Element3D e -> {
            aux.add(createNewSizeHandleButton(vertex, VectorDirection.X));
            aux.add(createNewSizeHandleButton(vertex, VectorDirection.Y));
            aux.add(createNewRotationHandleButton(vertex, VectorDirection.X));
          }
        }
      }

      return aux;
    }

    // The dragged handle's new coordinate is turned into a metre offset from the center point,
    // then reduced by the primary element's position. That difference moves the primary element
    // alone, or each selected element when several are selected.
    @Override
    public void handleVertexCoordinateChange(VertexHandleButton vertexThatChanged){
      Coordinate c = vertexThatChanged.getCoordinate();
      // The move is measured against the primary selected element, not necessarily the handle that
      // was dragged.
      Element3D element = ((VertexElement3DSelectorButton)getSelectedVertex()).getElement();

      CoordinateRelativePosition cl = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, centerPoint)
          .subtract(element);

      if(hasMultipleSelectedVerticies()){
        for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
          Element3D element1 = ((VertexElement3DSelectorButton)vhb).getElement();
          element1.move(cl.dx, cl.dy);
        }

        sendChangeMessage("Position: (" + cl.dx + "m," + cl.dy + "m," + cl.dz + "m)");
      }
      else{
        element.move(cl.dx, cl.dy);

        //A moved polygon needs its single-point handles updated to match it
        if(element instanceof Polygon)
          vhManager_footprint.matchHandlesToData();
        else{
          // After a single-element move, the position snaps to the grid on all three axes;
          // negative offsets are allowed. For example, dx 7.3 on a 2 m grid gives round(3.65) = 4,
          // so dx becomes 8.0. Multi-selection moves and polygons are not snapped.
          element.dx = snapToGrid(element.dx, true);
          element.dy = snapToGrid(element.dy, true);
          element.dz = snapToGrid(element.dz, true);
        }

        sendChangeMessage("Position: (" + element.dx+ "m," + element.dy+ "m," + element.dz+ "m)");
      }

      repaint();
    }

    // Sets which actions are enabled for none, one or several selected elements, shows or clears
    // polygon corner handles, and mirrors the selected volume's material in both material menus.
    @Override
    public void handleVertexSelectionChange(){
      // With several elements selected, only the flat and story-height actions stay enabled,
      // because they loop over the selection. Actions that work on a single element are turned
      // off, and no single material can be shown as checked.
      if(hasMultipleSelectedVerticies()){
        Duplicate.setEnabled(false);
        DeleteOne.setEnabled(false);
        DirectSetPosition.setEnabled(false);
        DirectSetRotation.setEnabled(false);
        DirectSetSize.setEnabled(false);
        DirectSetFlat.setEnabled(true);
        DirectSet1Story.setEnabled(true);
        DirectSet2Story.setEnabled(true);
        DirectSet5Story.setEnabled(true);
        SimplifyGeometry.setEnabled(false);
        jMaterialsSubButtonGroup.clearSelection();
        jMaterialsPopupButtonGroup.clearSelection();
      }
      else if(getSelectedVertex() != null){
        // One element is selected: all single-element actions are enabled, and the height actions
        // are enabled for any element that is not an ElementGroup.
        Duplicate.setEnabled(true);
        DeleteOne.setEnabled(true);
        DirectSetPosition.setEnabled(true);
        DirectSetRotation.setEnabled(true);
        DirectSetSize.setEnabled(true);
        SimplifyGeometry.setEnabled(true);

        Element3D element = ((VertexElement3DSelectorButton)getSelectedVertex()).getElement();

        if(element instanceof ElementGroup){
          DirectSetFlat.setEnabled(false);
          DirectSet1Story.setEnabled(false);
          DirectSet2Story.setEnabled(false);
          DirectSet5Story.setEnabled(false);
        }
        else{
          DirectSetFlat.setEnabled(true);
          DirectSet1Story.setEnabled(true);
          DirectSet2Story.setEnabled(true);
          DirectSet5Story.setEnabled(true);
        }

        if(element instanceof Polygon)//show handles for the polygon's verticies
          vhManager_footprint.matchHandlesToData();
        else//no footprint verticies to edit
          vhManager_footprint.clear();

        // Checks the matching material item in both menus so the context menu and the toolbar
        // popup agree.
        if(element instanceof Volume volume){
          MaterialMenu.select(jMaterialsSubButtonGroup, volume.material());
          MaterialMenu.select(jMaterialsPopupButtonGroup, volume.material());
        }
        else{
          jMaterialsSubButtonGroup.clearSelection();
          jMaterialsPopupButtonGroup.clearSelection();
        }

        // Selection listeners are told only in this single-selection branch.
        fireSelectionChange();
        sendChangeMessage("Selected " + (element instanceof Volume volume1 ? "[" + volume1.material() + "] " : "") + "element of size: (" + element.sx + "m," + element.sy + "m," + element.sz + "m)");
      }
      else{
        Duplicate.setEnabled(false);
        DeleteOne.setEnabled(false);
        DirectSetPosition.setEnabled(false);
        DirectSetRotation.setEnabled(false);
        DirectSetSize.setEnabled(false);
        DirectSetFlat.setEnabled(false);
        DirectSet1Story.setEnabled(false);
        DirectSet2Story.setEnabled(false);
        DirectSet5Story.setEnabled(false);
        SimplifyGeometry.setEnabled(false);
        jMaterialsSubButtonGroup.clearSelection();
        jMaterialsPopupButtonGroup.clearSelection();
      }

      // Material editing is allowed only when every selected element is a Volume.
      setMaterialEditingEnabled(selectedElementsSupportMaterials());
    }

    // Keyboard editing of the primary selected element, which must exist since it is read before
    // the key is checked. Arrow keys move it 2 m without snapping; Down increases dy, as screen y
    // grows downward. Page Up and Page Down turn it by 15 degrees, so two presses from 0 give 30
    // degrees. Other shortcut keys click the matching action so the same code runs.
    @Override
    public void handleVertexExtraKeyEvents(KeyEvent keyEvent){
      // Only the primary element moves with the keyboard, even when several are selected.
      Element3D element = ((VertexElement3DSelectorButton)getSelectedVertex()).getElement();

      switch (keyEvent.getKeyCode()) {
        case KeyEvent.VK_LEFT:
          element.dx += -2.0f;

          sendChangeMessage("Position: (" + element.dx+ "m," + element.dy+ "m," + element.dz+ "m)");

          keyEvent.consume();
          break;
        case KeyEvent.VK_RIGHT:
          element.dx += 2.0f;

          sendChangeMessage("Position: (" + element.dx+ "m," + element.dy+ "m," + element.dz+ "m)");

          keyEvent.consume();
          break;
        case KeyEvent.VK_DOWN:
          element.dy += 2.0f;

          sendChangeMessage("Position: (" + element.dx+ "m," + element.dy+ "m," + element.dz+ "m)");

          keyEvent.consume();
          break;
        case KeyEvent.VK_UP:
          element.dy += -2.0f;

          sendChangeMessage("Position: (" + element.dx+ "m," + element.dy+ "m," + element.dz+ "m)");

          keyEvent.consume();
          break;
        case KeyEvent.VK_PAGE_UP:
          element.rx += Math.toRadians(15.);

          sendChangeMessage("Rotation: " + Math.round(Math.toDegrees(element.rx)) + "deg");

          keyEvent.consume();
          break;
        case KeyEvent.VK_PAGE_DOWN:
          element.rx += Math.toRadians(-15.);

          sendChangeMessage("Rotation: " + Math.round(Math.toDegrees(element.rx)) + "deg");

          keyEvent.consume();
          break;
        case KeyEvent.VK_BACK_SPACE:
        case KeyEvent.VK_DELETE:
          // Delete and Backspace both go through DeleteOne, so they behave the same as the toolbar
          // button.
          DeleteOne.doClick();

          keyEvent.consume();
          break;
        case KeyEvent.VK_1:
          DirectSet1Story.doClick();

          keyEvent.consume();
          break;
        case KeyEvent.VK_2:
          DirectSet2Story.doClick();

          keyEvent.consume();
          break;
        case KeyEvent.VK_5:
          DirectSet5Story.doClick();

          keyEvent.consume();
          break;
        case KeyEvent.VK_S:
          DirectSetSize.doClick();

          keyEvent.consume();
          break;
        case KeyEvent.VK_D:
          Duplicate.doClick();

          keyEvent.consume();
          break;
        case KeyEvent.VK_R:
          DirectSetRotateToPrevious.doClick();

          keyEvent.consume();
          break;
      }

      // Arrow and page keys are action keys, so the handles are re-aligned after a key move or
      // turn.
      if(keyEvent.isActionKey())
        vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  /**
   * Shows and edits the corners of the Polygon picked in vhManager_elements. Each method here
   * reads that selection, so an element must be selected.
   */
  private VertexHandleManager vhManager_footprint = new VertexHandleManager(this){//Each VertexHandleManager groups button groups of one type

    // Builds corner handles only for a Polygon, using the same center point as the element handles
    // so both sets line up.
    @Override
    public void matchHandlesToData(){
      Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
      if(element instanceof Polygon polygon)
        matchHandlesToPattern3DFootprint(centerPoint, polygon);
    }

    // Inserts a new corner at the given position, stored as its offset from the center point, and
    // reports the change.
    @Override
    public void addVertexToData(int indexAtWhichToAdd, Coordinate c){
      Polygon element = (Polygon)((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

      CoordinateRelativePosition cl = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, centerPoint);

      element.add(indexAtWhichToAdd, cl.dx, cl.dy);

      fireDataChange();
    }

    @Override
    public JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex){
      return jVertexHandlePolygonButtonPopupMenu;
    }

    @Override
    public Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex){
      // Add-vertex buttons are only offered for a single selected vertex
      if(vertex == null || hasMultipleSelectedVerticies()) return null;

      ArrayList<JComponent> aux = new ArrayList<>();
      // Offers one add-vertex button on each side of the selected corner, clockwise and
      // counterclockwise.
      aux.add(new VertexAddButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE));
      aux.add(new VertexAddButton(vertex, VertexHandleButtonGroup.Direction.COUNTERCLOCKWISE));

      return aux;
    }

    // The corner's new coordinate is turned into an offset from the center point and written to
    // the matching polygon point without grid snapping.
    @Override
    public void handleVertexCoordinateChange(VertexHandleButton vertexThatChanged){
      Coordinate c = vertexThatChanged.getCoordinate();

      Polygon element = (Polygon)((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

      // The handle's position among the footprint handles is used as the polygon point index, so
      // handle order must follow point order.
      int index_withinPolygonElement = vhManager_footprint.indexOf_Global(vertexThatChanged);

      CoordinateRelativePosition cl = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, centerPoint);

      element.move(index_withinPolygonElement, cl.dx, cl.dy);

      sendChangeMessage("Position: (" + cl.dx+ "m," + cl.dy+ "m)");

      repaint();
    }

    // The polygon delete action is enabled exactly when a corner is selected.
    @Override
    public void handleVertexSelectionChange(){
      if(getSelectedVertex() == null){
        DeleteOneFromPolygon.setEnabled(false);
      }
      else if(getSelectedVertex() != null){
        DeleteOneFromPolygon.setEnabled(true);
      }
    }

    // Delete and Backspace remove the selected corner through DeleteOneFromPolygon; action keys
    // re-align the corner handles.
    @Override
    public void handleVertexExtraKeyEvents(KeyEvent keyEvent){
      switch (keyEvent.getKeyCode()) {
        case KeyEvent.VK_BACK_SPACE:
        case KeyEvent.VK_DELETE:
          DeleteOneFromPolygon.doClick();
          break;
      }

      if(keyEvent.isActionKey())
        vhManager_footprint.matchHandlesToData();

      repaint();
    }

  };

  /**
   * Returns null when no element handle is selected.
   */
  public Element3D getSelectedElement3D(){
    if(vhManager_elements.getSelectedVertex() == null)
      return null;
    else
      return ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
  }

  /**
   * Set while setSelectedElement3D runs, so a selection listener that calls back into it does not
   * recurse.
   */
  private boolean selection_interlock = false;

  /**
   * Selects the handle whose element is this exact object, compared by identity. It does nothing
   * if that element is already selected or a call is already in progress.
   */
  public void setSelectedElement3D(Element3D e3d){
    if(vhManager_elements.getSelectedVertex()!=null && e3d == ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement())
      return;

    if(selection_interlock)
      return;

    selection_interlock = true;

    // Searches every handle group, and the match found in the last group wins.
    vhManager_elements.buttongroups().stream()
        .forEach(vhbg -> vhbg.getAll().stream()
            .filter(vhb -> e3d == ((VertexElement3DSelectorButton)vhb).getElement())
            .findFirst()
            .ifPresent((vhb) -> vhManager_elements.setSelectedVertex(vhb)));

    selection_interlock = false;
  }

  /**
   * Built by initActions and later changed by addStructureAlternativeData; the host reads it
   * through getToolbarTools.
   */
  ArrayList<Component> jToolbarList = new ArrayList<Component>();

  /**
   * Fills both popup menus, the toolbar list and the material menus from the action fields, then
   * runs the selection handler once so enabled states match the empty starting selection.
   */
  private void initActions(){
    // The removeAll and clear calls let this method be run again without duplicate entries.
    jVertexHandleButtonPopupMenu.removeAll();
    jVertexHandleButtonPopupMenu.add(jMaterialsSubMenu);
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    jVertexHandleButtonPopupMenu.add(new JMenuItem(AddPolygonFromDataSource));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(Duplicate));
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteOne));
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetFlat));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSet1Story));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSet2Story));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSet5Story));
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetRotateToPrevious));
    jVertexHandleButtonPopupMenu.add(new JSeparator());
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetPosition));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetSize));
    jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetRotation));

    jVertexHandlePolygonButtonPopupMenu.removeAll();
    jVertexHandlePolygonButtonPopupMenu.add(new JMenuItem(DeleteOneFromPolygon));
    jVertexHandlePolygonButtonPopupMenu.add(new JSeparator());
    jVertexHandlePolygonButtonPopupMenu.add(new JMenuItem(SimplifyGeometry));
    jVertexHandlePolygonButtonPopupMenu.add(new JMenuItem(SquareCorner));
    jVertexHandlePolygonButtonPopupMenu.add(new JMenuItem(SquareAllCorners));

    jToolbarList.clear();
    jToolbarList.add(new JButton(SelectAll));
    jToolbarList.add(Box.createHorizontalStrut(15));
    // The button is kept in a field so setMaterialEditingEnabled can enable or disable it along
    // with the submenu.
    jMaterialsToolbarButton = new ToolPopupButton(jMaterialsPopupMenu, jMaterialsIcon, "MATERIALS").popDown();
    jToolbarList.add(jMaterialsToolbarButton);
    jToolbarList.add(new ToolPopupButton("SET", new Object[]{DirectSetFlat,DirectSet1Story,DirectSet2Story,DirectSet5Story,new JSeparator(),DirectSetRotateToPrevious,new JSeparator(),DirectSetPosition,DirectSetSize,DirectSetRotation}).popDown());
    jToolbarList.add(new JButton(Duplicate));
    jToolbarList.add(new JButton(DeleteOne));
    jToolbarList.add(Box.createHorizontalStrut(15));
    jToolbarList.add(new JButton(AddPolygon));
    jToolbarList.add(new JButton(AddModel));
    jToolbarList.add(new ToolPopupButton("ADD", new Object[]{ AddPolygonFromDataSource, new JSeparator(), AddSquare, AddPolygon, AddCircle, new JSeparator(), AddBlock, AddCylinder, AddRamp, AddRoof, AddCone, AddDome, AddSphere, AddPyramid, AddTheater, AddAmphitheater, new JSeparator(), AddDeployment, AddBlockGroup, AddEdgeGroup, AddRandomGroup}).popDown());
    jToolbarList.add(Box.createHorizontalStrut(15));
    jToolbarList.add(new ToolPopupButton(jSnapToGridPopupMenu).popDown());

    jToolbarList.add(new JButton(SimplifyGeometry));
    if(structureAlternativeSelector != null)
      jToolbarList.add(structureAlternativeSelector);

    jMaterialsSubMenu.setIcon(jMaterialsIcon);
    initMaterialMenu(jMaterialsSubMenu,jMaterialsSubButtonGroup);
    initMaterialMenu(jMaterialsPopupMenu,jMaterialsPopupButtonGroup);

    // By this point the material menus and toolbar button exist, so the handler can clear their
    // checks and set their enabled state.
    vhManager_elements.handleVertexSelectionChange();
  }

  /**
   * Passed to Pattern3DValidator and to the model selector; it is set by setObject, constraints
   * and constraintsFromObject.
   */
  private Relationship.Pattern3DConstraints p3dConstraints = null;
  /**
   * True while constraints come from a direct call to constraints(...), which stops setObject from
   * replacing them.
   */
  private boolean hasExplicitConstraints = false;

  /**
  *  Triggers the setEnabled() on Actions dependent on data object constraints. This can be used
  *  to lock out options that are not available at this tier.
  */
  private void configActions(){
    // Footprints, groups, deployments and the data-source import are checked with the
    // constrained-root rule. Volumes, roofs, models and the other solid shapes use the plain root
    // rule.
    AddSquare.setEnabled(allowsConstrainedRoot(Square.class));
    AddPolygon.setEnabled(allowsConstrainedRoot(Polygon.class));
    AddCircle.setEnabled(allowsConstrainedRoot(Circle.class));
    AddPolygonFromDataSource.setEnabled(allowsConstrainedRoot(Polygon.class));
    AddBlock.setEnabled(allowsRoot(Block.class));
    AddCylinder.setEnabled(allowsRoot(Cylinder.class));
    AddModel.setEnabled(allowsRoot(Model.class));
    AddDeployment.setEnabled(allowsConstrainedRoot(Deployment.class));
    AddBlockGroup.setEnabled(allowsConstrainedRoot(BlockGroup.class));
    AddEdgeGroup.setEnabled(allowsConstrainedRoot(EdgeGroup.class));
    AddRandomGroup.setEnabled(allowsConstrainedRoot(RandomGroup.class));
    AddRoof.setEnabled(allowsRoot(PitchedRoof.class));
    AddCone.setEnabled(allowsRoot(Cone.class));
    AddDome.setEnabled(allowsRoot(Dome.class));
    AddSphere.setEnabled(allowsRoot(Sphere.class));
    AddPyramid.setEnabled(allowsRoot(Pyramid.class));
    AddRamp.setEnabled(allowsRoot(Ramp.class));
    AddTheater.setEnabled(allowsRoot(Theater.class));
    AddAmphitheater.setEnabled(allowsRoot(Amphitheater.class));
  }

  /**
  *  Looks up if the Pattern3D constraints allow a particular (Class type object) to sit at the root of the Pattern3D (not nested inside a group)
  *
  *  @return true if the type is allowed at the root of a Pattern3D under the present constraints
  */
  private boolean allowsRoot(Class<? extends Element3D> candidate){
    return Pattern3DValidator.allowsRoot(p3dConstraints, candidate);
  }

  /**
  *  Looks up if the constrained Pattern3D rules allow a particular (Class type object) to sit at the root of the Pattern3D
  *
  *  @return true if the type is allowed at the root of a Pattern3D under the present constraints
  */
  private boolean allowsConstrainedRoot(Class<? extends Element3D> candidate){
    return Pattern3DValidator.allowsConstrainedRoot(p3dConstraints, candidate);
  }

  /**
   * Appends the elements of a chosen OBJ file to the current pattern. Animations are paused for
   * the file chooser and any error dialog.
   */
  ToolButtonAction Import = new ToolButtonAction("Import 3D file...",new ToolIcon("/org/cymetix/model/world/structure/Building.png")){
    @Override public void actionPerformed(ActionEvent e){
      withAnimationsPaused(this::importFromFile);
    }

    public void importFromFile(){
      JFileChooser chooser = new JFileChooser();
      chooser.setFileFilter(new FileNameExtensionFilter("3D OBJ files", "obj", "OBJ"));
      int returnVal = chooser.showOpenDialog(Pattern3DInMapEditor.this);

      // A cancelled or failed chooser returns here, before the pattern is touched.
      if(returnVal != JFileChooser.APPROVE_OPTION)
        return;

      // When the Brick node holds exactly one element, the pattern is cleared once a file is
      // chosen; a cancelled chooser leaves it untouched.
      List<Element3D> temp = pattern.getNodeForMaterial(Material.Brick).elements;
      if(pattern.getNodeForMaterial(Material.Brick).elements.size() == 1)
        pattern.removeAll();

      // This fires a data change straight away, so listeners see a cleared pattern even if the
      // import then fails.
      sendChangeMessage("Starting to import an object file...");

      try{
        Source s = new Source(chooser.getSelectedFile());
        Pattern3D p3d = Pattern3DImporter.fromOBJFile(s);
        // getDataAsPattern3D returns the same pattern field, so the imported elements join
        // whatever is already there.
        getDataAsPattern3D().add(p3d.getElements());

        vhManager_elements.matchHandlesToData();
        repaint();

        sendChangeMessage("Imported an object file.");

      }catch(IOException ioe){
        // IOException is caught first and reported as a file error; any other exception falls
        // through to the parsing-error dialog below.
        JOptionPane.showMessageDialog(Pattern3DInMapEditor.this,
                                      "There was a file error when trying to import this OBJ file.\n\n" +
                                      ioe, "Import Error",
                                      JOptionPane.ERROR_MESSAGE);
        sendChangeMessage("Cound not import an object file.");
      }catch(Exception e){
        JOptionPane.showMessageDialog(Pattern3DInMapEditor.this,
                                      "There was a parsing error when trying to import this OBJ file.\n\n" +
                                      e, "Import Error",
                                      JOptionPane.ERROR_MESSAGE);
        sendChangeMessage("Cound not import an object file.");
      }
    }


  };

  /**
   * Selects every direct child of this panel that is a VertexHandleButton, after clearing the old
   * selection.
   */
  ToolButtonAction SelectAll = new ToolButtonAction("SELECT ALL", new ToolIcon("shape_ungroup.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      vhManager_elements.clearSelection();
      for(Component c : getComponents())
        if(c instanceof VertexHandleButton)
          vhManager_elements.addVertexToSelection((VertexHandleButton)c);
    }
  };

  /**
   * Adds a flat hexagonal footprint, first discarding the pattern when it holds only the type's
   * default data.
   */
  ToolButtonAction AddPolygon = new ToolButtonAction("ADD POLYGON", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Polygon element = new Polygon();
      element.setSize(5, 5, 5);

      // Six corners, (-30,-30), (-45,0), (-30,30), (30,30), (45,0) and (30,-30), give a hexagon 90
      // units wide and 60 deep, centred on the element origin.
      element.pointsAsPath2D = new Path2D.Double();
      element.pointsAsPath2D.moveTo(-30, -30);
      element.pointsAsPath2D.lineTo(-45, 0);
      element.pointsAsPath2D.lineTo(-30, 30);
      element.pointsAsPath2D.lineTo(30, 30);
      element.pointsAsPath2D.lineTo(45, 0);
      element.pointsAsPath2D.lineTo(30, -30);
      element.pointsAsPath2D.closePath();

      pattern.add(element);

      sendChangeMessage("Polygon footprint added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  /**
   * Adds a 20 by 20 square footprint with zero height, replacing default-only data.
   */
  ToolButtonAction AddSquare = new ToolButtonAction("ADD SQUARE", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))//replace placeholder default data
        pattern.removeAll();

      Square element = new Square();
      element.setSize(20, 20, 0);

      pattern.add(element);

      sendChangeMessage("Square footprint added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddCircle = new ToolButtonAction("ADD CIRCLE", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))//replace placeholder default data
        pattern.removeAll();

      Circle element = new Circle();
      element.setSize(20, 20, 0);

      pattern.add(element);

      sendChangeMessage("Circle footprint added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  /**
   * Adds a 20 by 20 block 5 high. Unlike the footprint actions, it does not check for default
   * data, so the block is simply appended.
   */
  ToolButtonAction AddBlock = new ToolButtonAction("ADD BLOCK", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      Block element = new Block();
      element.setSize(20, 20, 5);
      // New volumes take lastMaterial, the last material picked in any editor since the field is
      // static.
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Block volume added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddCylinder = new ToolButtonAction("ADD CYLINDER", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      Cylinder element = new Cylinder();
      element.setSize(20, 20, 5);
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Cylinder volume added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddRoof = new ToolButtonAction("ADD PITCHED ROOF", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      // No setSize call is made, so the roof keeps its constructor's default size; cone, dome,
      // sphere, pyramid, ramp, theater and amphitheater are added the same way.
      PitchedRoof element = new PitchedRoof();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Pitched roof added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };


  ToolButtonAction AddCone = new ToolButtonAction("ADD CONE", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Cone element = new Cone();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Cone added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddDome = new ToolButtonAction("ADD DOME", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Dome element = new Dome();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Dome added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddSphere = new ToolButtonAction("ADD SPHERE", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Sphere element = new Sphere();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Sphere added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddPyramid = new ToolButtonAction("ADD PYRAMID", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Pyramid element = new Pyramid();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Pyramid added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddRamp = new ToolButtonAction("ADD RAMP", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      // Returns without a message when the constraints forbid a ramp at the root of the pattern.
      if(!allowsRoot(Ramp.class))
        return;

      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Ramp element = new Ramp();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Ramp added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddTheater = new ToolButtonAction("ADD THEATER", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Theater element = new Theater();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Theater added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddAmphitheater = new ToolButtonAction("ADD AMPHITHEATER", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
        pattern.removeAll();

      Amphitheater element = new Amphitheater();
      element.material(lastMaterial);

      pattern.add(element);

      sendChangeMessage("Amphitheater added.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  ToolButtonAction AddModel = new ToolButtonAction("ADD MODEL", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      withAnimationsPaused(this::selectModel);
    }
    // Shows the model selector in a modal option dialog and adds the chosen model. It runs inside
    // withAnimationsPaused, so previews stay still while the dialog is open.
    private void selectModel(){
      if( !allowsRoot(Model.class)){
        sendChangeMessage("Can not add a model as the root element.");
        return;
      }

      Pattern3DModelSelector selector = new Pattern3DModelSelector()
          .constraints(p3dConstraints, object);

      Object[] options = {"Select","Cancel"};
      int result = JOptionPane.showOptionDialog(
          null,
          selector,
          "Model Selector",
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE,
          null,
          options,
          options[0]);

      // Index 0 is "Select"; "Cancel" and closing the dialog return here without changes.
      if(result != 0) return;

      Model model = selector.model();
      if(pattern != null && model != null){

        // A citation is looked up only when the selected asset has a non-blank cite string.
        Citation modelCitation =
            selector.asset() != null && selector.asset().cite != null && !selector.asset().cite.isBlank()
            ? Citation.lookup(selector.asset().cite)
            : null;

        // The deployment check runs after the user picks a model. Either an existing Deployment
        // root or constraints that require one stop the add with an information dialog.
        boolean hasDeploymentRootClass =
            pattern.getElements() != null && !pattern.getElements().isEmpty() && pattern.getElements().get(0) instanceof Deployment d;
        boolean shouldHaveDeploymentRootClass =
            p3dConstraints != null && p3dConstraints.rootClass() != null && p3dConstraints.rootClass().length > 0 && p3dConstraints.rootClass()[0] == Deployment.class;
        if(hasDeploymentRootClass || shouldHaveDeploymentRootClass){
          JOptionPane.showMessageDialog(null,
                                        "Deployment templates are now edited on the unit's appearance data, not inside its deployment pattern.",
                                        "Select Unit Template",
                                        JOptionPane.INFORMATION_MESSAGE);
          return;
        }

        if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()))
          pattern.removeAll();

        // Under a singleton-root rule, the new model replaces everything: with one model already
        // present, the pattern ends with only the new one.
        if(p3dConstraints != null && p3dConstraints.rootSingleton())
          pattern.removeAll();

        pattern.add(model);

        // The citation property is fired only for a known citation, but the stored citation is
        // replaced even by null.
        if(modelCitation != null)
          Pattern3DInMapEditor.this.firePropertyChange("citation", citation_ifKnown, modelCitation);
        citation_ifKnown = modelCitation;

        sendChangeMessage("Model in GLTF format added.");

        vhManager_elements.matchHandlesToData();

        repaint();

      } else return;
    }
  };

  ToolButtonAction AddDeployment = new ToolButtonAction("ADD DEPLOYMENT", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      Deployment element = new Deployment(200,50,true);
      // The deployment is given a 20 m cube size and then goes through the shared group-adding
      // path.
      element.setSize(20, 20, 20);

      addAggregateGroup(element,"Deployment of subelements added.");
    }
  };

  ToolButtonAction AddBlockGroup = new ToolButtonAction("ADD BLOCK GROUP", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      addAggregateGroup(new BlockGroup(), "Block group arrangement added.");
    }
  };

  ToolButtonAction AddEdgeGroup = new ToolButtonAction("ADD EDGE GROUP", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      addAggregateGroup(new EdgeGroup(), "Edge group arrangement added.");
    }
  };

  ToolButtonAction AddRandomGroup = new ToolButtonAction("ADD RANDOM GROUP", new ToolIcon("014.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      addAggregateGroup(new RandomGroup(), "Random group arrangement added.");
    }
  };

  /**
   * Shared by the deployment and group actions. It checks the constrained-root rule for the
   * element's runtime class and reports when that rule forbids it.
   */
  private void addAggregateGroup(AggregateGroup element, String message){
    if(!allowsConstrainedRoot(element.getClass())){
      sendChangeMessage("Can not add a " + element.getClass().getSimpleName() + " as the root element.");
      return;
    }

    // The pattern is cleared when it holds only default data, or when constraints allow a single
    // root element, so the new group becomes the only root.
    if(Pattern3DValidator.containsOnlyDefaultData(pattern, object.type(), dp.getCalendarDate()) || (p3dConstraints != null && p3dConstraints.rootSingleton()))
      pattern.removeAll();

    pattern.add(element);

    sendChangeMessage(message);

    vhManager_elements.matchHandlesToData();

    repaint();
  }


  /**
   * Imports building outlines for the center point from a data source. Each region found becomes
   * one alternative pattern, and citations found along the way are passed on as a "citation"
   * property change.
   */
  ToolButtonAction AddPolygonFromDataSource = new PolygonImportAction()
      .centerpoint(()->centerPoint)
      .profile(()->EditorPolicy.simplificationProfile(object.type()))
      .osmOnlyBuildings().onCitation(citation -> {
        firePropertyChange("citation",citation_ifKnown,citation);
        citation_ifKnown = citation;
      }).onEmpty(msg->withAnimationsPaused(()->JOptionPane.
          showMessageDialog(null,msg,"Can not identify polygon",JOptionPane.WARNING_MESSAGE))
      ).onError(msg->withAnimationsPaused(()->JOptionPane.
          showMessageDialog(null,msg,"Can not identify polygon",JOptionPane.ERROR_MESSAGE))
      ).onSuccess(regions->{
        // Checked once before the regions are mapped, so every candidate is built on the same
        // basis.
        boolean replaceDefault = Pattern3DValidator.containsOnlyDefaultData(pattern,object.type(),dp.getCalendarDate());
        List<Pattern3D> alternatives = regions.stream()
            .map(region->{
              // Default-only data gives each candidate a fresh pattern; otherwise each candidate
              // is a clone of the current pattern with the new footprint added, leaving the
              // current pattern unchanged.
              Pattern3D candidate = replaceDefault ? new Pattern3D() : (Pattern3D)pattern.clone();
              candidate.add(GeographicAssistant.createElement3DFromRegion(region,centerPoint));
              return candidate;
            }).toList();
        // Alternatives are stored first, which adds the toolbar selector when there are two or
        // more, and then the first region's pattern is loaded as the working data.
        addStructureAlternativeData(alternatives);
        selectStructureAlternativeData(alternatives.getFirst());

      });

  /**
   * Simplifies the selected element with the object type's simplification profile, pausing
   * animations while the base action runs.
   */
  ToolButtonAction SimplifyGeometry = new VertexSimplifyAction.Element3DAction(){
    @Override public void actionPerformed(ActionEvent e){
      withAnimationsPaused(()->super.actionPerformed(e));
    }
  }
      .profile(() -> EditorPolicy.simplificationProfile(object.type()))
      .element3d(() -> ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement())
      .onSuccess(simplifiedData -> {
        // The selection is read again when the result arrives; that element is the one replaced.
        Element3D original = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
        ElementGroup node = pattern.getNodeForElement(original);
        // An original not held by any node is swapped among the root elements. Otherwise it is swapped
        // within its node, where the new element is appended at the end.
        if(node == null){
          pattern.getElements().remove(original);
          pattern.add(simplifiedData);
        }
        else{
          node.elements.remove(original);
          node.elements.add(simplifiedData);
        }
        setSelectedElement3D(simplifiedData);
        vhManager_elements.matchHandlesToData();
        fireDataChange();
        repaint();
      });

  /**
   * Moves the selected polygon corner so the angle it forms with its two neighbours is squared,
   * then re-aligns the corner handles.
   */
  ToolButtonAction SquareCorner = new ToolButtonAction("Square Corner", new ToolIcon("196.png"), KeyEvent.VK_S){
    @Override public void actionPerformed(ActionEvent e){
      Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
      if(element instanceof Polygon polygon){
        // Needs a selected corner; its footprint-handle index is used as the point index.
        int i = vhManager_footprint.indexOf_Global(vhManager_footprint.getSelectedVertex());
        double[][] points = polygon.points();
        double[] p = points[i];
        // Neighbours wrap around the ends: with 4 points and i = 0, the previous point is index 3
        // and the next is index 1; with i = 3, the next is index 0.
        int i1 = i == 0 ? points.length - 1 : i - 1;
        int i2 = i == points.length - 1 ? 0 : i + 1;
        double[] p1 = points[i == 0 ? points.length - 1 : i - 1];
        double[] p2 = points[i == points.length - 1 ? 0 : i + 1];
        double[] out = new double[2];
        // The result comes back as doubles in out and is stored as floats through polygon.move.
        PolygonCornerSquarer.squareCorner(p, p1, p2, out);
        polygon.move(i, (float) out[0], (float) out[1]);
        sendChangeMessage("Squared a corner vertex on a polygon footprint.");
        vhManager_footprint.matchHandlesToData();
        fireDataChange();
        repaint();
      }
    }
  };

  /**
   * Squares the polygon's eligible corners, starting from the selected corner, and writes back
   * only the points that changed.
   */
  ToolButtonAction SquareAllCorners = new ToolButtonAction("Square All Corners", new ToolIcon("196.png")){
    @Override public void actionPerformed(ActionEvent e){
      VertexHandleButton selected = vhManager_footprint.getSelectedVertex();
      if(selected == null) return;
      Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
      if(element instanceof Polygon polygon){
        // The start index is the corner's position within its own handle group.
        int start = selected.getVertexHandleButtonGroup().indexOf(selected);
        double[][] points = polygon.points();
        double[][] squared = PolygonCornerSquarer.squareAll(points, start);
        // Points are compared exactly; when none changed, no message or data change is sent.
        boolean changed = false;
        for(int i = 0; i < points.length; i++){
          if(points[i][0] != squared[i][0] || points[i][1] != squared[i][1]){
            polygon.move(i, (float) squared[i][0], (float) squared[i][1]);
            changed = true;
          }
        }
        if(changed){
          sendChangeMessage("Squared eligible vertices on a polygon footprint.");
          vhManager_footprint.matchHandlesToData();
          fireDataChange();
          repaint();
        }
      }
    }
  };

  /**
   * Adds a copy of the selected element next to the original, in the same node.
   */
  ToolButtonAction Duplicate = new ToolButtonAction("Duplicate (D)", new ToolIcon("page_copy.png"), KeyEvent.VK_D){
    @Override public void actionPerformed(ActionEvent e){
      Element3D copyFrom = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
      // The copy keeps the original's offsets, so it first appears on top of it until moved.
      Element3D newElement = Pattern3D.clone(copyFrom);

      // Insert the clone into the same node that holds the original.
      ElementGroup node = pattern.getNodeForElement(copyFrom);
      pattern.addToNode(node, newElement);

      sendChangeMessage("Duplicated an element.");

      vhManager_elements.matchHandlesToData();

      repaint();
    }
  };

  /**
   * Deletes the selected element through deleteElement3D.
   */
  ToolButtonAction DeleteOne = new ToolButtonAction("DELETE (DEL)", new ToolIcon("013.png"), KeyEvent.VK_DELETE){
    @Override
    public void actionPerformed(ActionEvent e){
      deleteElement3D(getSelectedElement3D());
    }
  };

  /**
   * Removes this element from the node that holds it, or from the
   * pattern's root elements when no node holds it.
   */
  void deleteElement3D(Element3D toDelete){
    ElementGroup node = pattern.getNodeForElement(toDelete);
    if(node == null)
      pattern.getElements().remove(toDelete);
    else
      node.elements.remove(toDelete);

    sendChangeMessage("Deleted an element.");

    // Corner handles are cleared because the deleted element may have been the polygon they
    // belonged to; the element handles are then rebuilt without it.
    vhManager_footprint.clear();
    vhManager_elements.matchHandlesToData();

    repaint();
  }

  ToolButtonAction DeleteOneFromPolygon = new ToolButtonAction("DELETE", new ToolIcon("013.png")){
    @Override
    public void actionPerformed(ActionEvent e){
      Element3D FromWhichToDeleteASinglePoint = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
      if(FromWhichToDeleteASinglePoint instanceof Polygon polygon){
        // A polygon keeps at least three corners, so deleting from a triangle does nothing.
        if(polygon.points().length <= 3)
          return;

        // After the delete, the corner at the same index stays selected, or the new last one: with
        // 5 corners, deleting index 1 selects the one that followed it; deleting index 4 selects
        // index 3.
        int i = vhManager_footprint.indexOf_Global(vhManager_footprint.getSelectedVertex());

        polygon.delete(i);

        sendChangeMessage("Deleted a vertex on a polygon footprint.");

        vhManager_footprint.matchHandlesToData();

        repaint();

        //keep a vertex next to the deleted one selected
        vhManager_footprint.setSelectedVertex(Math.min(i, polygon.points().length-1));
      }
    }
  };


  ToolButtonAction DirectSetPosition = new ToolButtonAction("Set position exactly...", new ToolIcon("tag.png")){
    @Override public void actionPerformed(ActionEvent e){
      Element3D toEnter = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

      jDirectEntryParameterLabel.setText("Position (m)");
      // String.valueOf keeps the float's full precision, such as "12.375", and parseEntryField
      // reads the text back unchanged.
      jDirectEntryXFormattedTextField.setText(String.valueOf(toEnter.dx));
      jDirectEntryYFormattedTextField.setText(String.valueOf(toEnter.dy));
      jDirectEntryZFormattedTextField.setText(String.valueOf(toEnter.dz));

      jDirectEntryDialog.pack();
      jDirectEntryDialog.setLocation(400,400);
      // The dialog is not modal, so this returns at once; its componentShown listener pauses
      // animations until it is hidden.
      jDirectEntryDialog.setVisible(true);
    }
  };

  ToolButtonAction DirectSetSize = new ToolButtonAction("Set size exactly... (S)", new ToolIcon("tag.png"),KeyEvent.VK_S){
    @Override public void actionPerformed(ActionEvent e){
      Element3D toEnter = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

      jDirectEntryParameterLabel.setText("Size (m)");
      jDirectEntryXFormattedTextField.setText(String.valueOf(toEnter.sx));
      jDirectEntryYFormattedTextField.setText(String.valueOf(toEnter.sy));
      jDirectEntryZFormattedTextField.setText(String.valueOf(toEnter.sz));

      jDirectEntryDialog.pack();
      jDirectEntryDialog.setLocation(400,400);
      jDirectEntryDialog.setVisible(true);
    }
  };

  ToolButtonAction DirectSetRotation = new ToolButtonAction("Set rotation exactly...", new ToolIcon("tag.png")){
    @Override public void actionPerformed(ActionEvent e){
      Element3D toEnter = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

      jDirectEntryParameterLabel.setText("Rotation (radians)");
      jDirectEntryXFormattedTextField.setText(String.valueOf(toEnter.rx));
      jDirectEntryYFormattedTextField.setText(String.valueOf(toEnter.ry));
      jDirectEntryZFormattedTextField.setText(String.valueOf(toEnter.rz));

      jDirectEntryDialog.pack();
      jDirectEntryDialog.setLocation(400,400);
      jDirectEntryDialog.setVisible(true);
    }
  };

  ToolButtonAction DirectSetFlat = new ToolButtonAction("Set on ground & flat", new ToolIcon("tag.png")){
    @Override public void actionPerformed(ActionEvent e){
      if(vhManager_elements.hasMultipleSelectedVerticies()){
        for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
          VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton)vhb;
          // Flattening puts the element on the ground (dz 0) with a 0.01 m height instead of zero.
          ve3Dsb.getElement().dz = 0;
          ve3Dsb.getElement().sz = 0.01f;
        }
      }
      else{
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
        element.dz = 0;
        element.sz = 0.01f;
      }

      sendChangeMessage("Set Height: 0.01m (flat)");
    }
  };

  ToolButtonAction DirectSet1Story = new ToolButtonAction("Set height @ 1 story (1)", new ToolIcon("tag.png"), KeyEvent.VK_1){
    @Override public void actionPerformed(ActionEvent e){
      if(vhManager_elements.hasMultipleSelectedVerticies()){
        for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
          VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton)vhb;
          // Only the height changes, at 3 m per story: 1 story is 3 m, 2 are 6 m and 5 are 15 m.
          // Position and footprint stay as they are.
          ve3Dsb.getElement().sz = 3.0f;
        }
      }
      else{
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
        element.sz = 3;
      }

      sendChangeMessage("Set Height: 3m (1 story)");
    }
  };

  ToolButtonAction DirectSet2Story = new ToolButtonAction("Set height @ 2 stories (2)", new ToolIcon("tag.png"), KeyEvent.VK_2){
    @Override public void actionPerformed(ActionEvent e){
      if(vhManager_elements.hasMultipleSelectedVerticies()){
        for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
          VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton)vhb;
          ve3Dsb.getElement().sz = 6.0f;
        }
      }
      else{
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
        element.sz = 6.0f;
      }

      sendChangeMessage("Set Height: 6m (2 stories)");
    }
  };

  ToolButtonAction DirectSet5Story = new ToolButtonAction("Set height @ 5 stories (5)", new ToolIcon("tag.png"), KeyEvent.VK_5){
    @Override public void actionPerformed(ActionEvent e){
      if(vhManager_elements.hasMultipleSelectedVerticies()){
        for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
          VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton)vhb;
          ve3Dsb.getElement().sz = 15.0f;
        }
      }
      else{
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
        element.sz = 15;
      }

      sendChangeMessage("Set Height: 15m (5 stories)");
    }
  };

  ToolButtonAction DirectSetRotateToPrevious = new ToolButtonAction("Set rotation to prior orientation (R)", new ToolIcon("tag.png"), KeyEvent.VK_R){
    @Override public void actionPerformed(ActionEvent e){
      if(vhManager_elements.hasMultipleSelectedVerticies()){
        for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
          VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton)vhb;
          // lastRotation is static, so the rotation last set by a handle drag or by direct entry
          // in any editor is copied here.
          ve3Dsb.getElement().rx = lastRotation.rx;
          ve3Dsb.getElement().ry = lastRotation.ry;
          ve3Dsb.getElement().rz = lastRotation.rz;
        }
      }
      else{
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();
        element.rx = lastRotation.rx;
        element.ry = lastRotation.ry;
        element.rz = lastRotation.rz;
      }

      sendChangeMessage("Setting rotation to last values.");
    }
  };


  /**
   * Axis selector whose isX, isY and isZ return 1 or 0. Multiplying by them zeroes out the other
   * axis in the resize and handle-position formulas; for Y, the x term is multiplied by 0.
   */
  public static enum VectorDirection {
    X, Y, Z;

    public int isX(){
      return this == X ? 1 : 0;
    }

    public int isY(){
      return this == Y ? 1 : 0;
    }

    public int isZ(){
      return this == Z ? 1 : 0;
    }
  }

  /**
   * Builds an 8-pixel blue handle that resizes the selected element along one axis when dragged.
   * Dragging resizes without snapping, and releasing applies a final snapped resize.
   */
  private JButton createNewSizeHandleButton(VertexHandleButton vertex, VectorDirection direction){
    JButton handleButton = new JButton();
    handleButton.setToolTipText("Resize in the " + direction.toString() + " direction.");
    handleButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    handleButton.setBackground(Color.blue.darker());
    handleButton.setContentAreaFilled(true);
    handleButton.setOpaque(true);
    handleButton.setMargin(new Insets(2, 2, 2, 2));
    handleButton.setBounds(0,0,8,8);
    handleButton.setPreferredSize(new Dimension(8, 8));
    handleButton.setMinimumSize(new Dimension(8, 8));
    handleButton.setMaximumSize(new Dimension(8, 8));

    // A local class, so it can read direction from the enclosing method and the editor's fields.
    class ResizeMouseHandler extends MouseAdapter{

      public ResizeMouseHandler(VertexHandleButton vertexHandle, JButton resizeHandle){
        this.vertexHandle = vertexHandle;
        this.resizeHandle = resizeHandle;
      }

      public VertexHandleButton vertexHandle = null;

      public JButton resizeHandle = null;

      private Point dragStart = null;

      @Override
      public void mousePressed(MouseEvent evt){
        // The press point itself is not used later; only whether dragStart is null matters, so
        // drags that did not start with a press are ignored.
        dragStart = new Point(evt.getX(), evt.getY());
      }

      @Override
      public void mouseDragged(MouseEvent evt){
        // Adding the mouse position inside the handle to the handle's position, then subtracting
        // the element handle's position, gives the pointer offset from the element handle's
        // top-left corner, in panel pixels.
        if(dragStart != null)
          handleResizing(resizeHandle.getX() + evt.getX() - vertexHandle.getX(), resizeHandle.getY() + evt.getY() - vertexHandle.getY(), false);

        repaint();
      }

      @Override
      public void mouseReleased(MouseEvent evt){
        if(dragStart != null)
          handleResizing(resizeHandle.getX() + evt.getX() - vertexHandle.getX(), resizeHandle.getY() + evt.getY() - vertexHandle.getY(), true);

        repaint();

        dragStart = null;
      }

      /**
       * Turns the pointer offset into a scale ratio for the chosen axis and applies it to the
       * primary element or the whole selection. Snapping is applied only when snap is true.
       */
      private void handleResizing(int dmx, int dmy, boolean snap){
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

        // Groups are synced before their size is read below.
        if(element instanceof ElementGroup)
          ((ElementGroup)element).sync();

        // Twice the pointer distance in metres is the new full width, and dividing by the current
        // width gives the ratio. For example, 60 px at 3 px/m gives 2·60/3 = 40 m, and with sx 20
        // the ratio is 2.0. The other axis's ratio is 0 and is not used.
        float x_prct = (float)Math.abs(2 * dmx / dp.getXDirectionPixelsPerMeter() * direction.isX()) / element.sx;
        float y_prct = (float)Math.abs(2 * dmy / dp.getYDirectionPixelsPerMeter() * direction.isY()) / element.sy;

        // Each selected element scales by the same ratio, with the primary element passed as the
        // reference; a single element gets a null reference.
        if(vhManager_elements.hasMultipleSelectedVerticies()){
          for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
            Element3D element1 = ((VertexElement3DSelectorButton)vhb).getElement();
            switch(direction){
              case X -> element1.scaleX(x_prct, element);

              case Y -> element1.scaleY(y_prct, element);
            }
          }
        }
        else{
          switch(direction){
            case X -> element.scaleX(x_prct, null);
            case Y -> element.scaleY(y_prct, null);
          }
        }

        // Only the primary element's size on the dragged axis is snapped, with a 0.5 m minimum. On
        // a 5 m grid, 7.2 becomes 5.0 and 1.9 rounds to 0 and is raised to 0.5.
        if(snap){
          if(direction == VectorDirection.X)
            element.sx = snapToGrid(element.sx, false);

          if(direction == VectorDirection.Y)
            element.sy = snapToGrid(element.sy, false);
        }

        // The handle is moved to where the new size puts it instead of following the mouse.
        resizeHandle.setLocation(getHandleLocation(vertex, direction, resizeHandle));

        sendChangeMessage("Size: (" + element.sx+ "m," + element.sy+ "m," + element.sz+ "m)");
      }

      /**
       * Places the handle half the element's size away from the element handle's centre, at least
       * 25 px, then turns that offset by the element's rotation. For example, sx 10 at 4 px/m
       * gives 20 px, raised to 25; with rx = π/2 the X handle sits 25 px below the centre.
       */
      public Point getHandleLocation(VertexHandleButton vertex, VectorDirection direction, JButton handleButton){
        Point location = new Point();
        Element3D element = ((VertexElement3DSelectorButton)vertex).getElement();

        if(element instanceof ElementGroup)
          ((ElementGroup)element).sync();

        double x = Math.max(element.sx * dp.getXDirectionPixelsPerMeter() / 2.0, 25.0) * direction.isX();
        double y = Math.max(element.sy * dp.getYDirectionPixelsPerMeter() / 2.0, 25.0) * direction.isY();

        if(element.rx != 0){
          double xtemp = x;
          x = x * Math.cos(element.rx) - y * Math.sin(element.rx);
          y = y * Math.cos(element.rx) + xtemp * Math.sin(element.rx);
        }

        // Subtracting half the handle's own width and height centres it on the computed point; the
        // int divisions drop odd half pixels.
        location.x = (int)(x + vertex.getX() + ((vertex.getWidth()) / 2) - (handleButton.getWidth() / 2));
        location.y = (int)(y + vertex.getY() + ((vertex.getHeight()) / 2) - (handleButton.getHeight() / 2));

        return location;
      }
    }

    // The same handler listens for presses, drags and releases on this handle.
    ResizeMouseHandler handleButtonListener = new ResizeMouseHandler(vertex, handleButton);
    handleButton.addMouseListener(handleButtonListener);
    handleButton.addMouseMotionListener(handleButtonListener);

    handleButton.setLocation(handleButtonListener.getHandleLocation(vertex, direction, handleButton));

    return handleButton;
  }

  /**
   * Builds an 8-pixel red handle that orbits the element handle at 15 px and sets the rotation
   * from the pointer's angle around it.
   */
  private JButton createNewRotationHandleButton(VertexHandleButton vertexHandle, VectorDirection direction){
    JButton rotateHandle = new JButton();
    rotateHandle.setToolTipText("Rotate in the " + direction.toString() + " direction.");
    rotateHandle.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    rotateHandle.setBackground(Color.red.darker());
    rotateHandle.setContentAreaFilled(true);
    rotateHandle.setOpaque(true);
    rotateHandle.setMargin(new Insets(2, 2, 2, 2));
    rotateHandle.setBounds(0,0,8,8);
    rotateHandle.setPreferredSize(new Dimension(8, 8));
    rotateHandle.setMinimumSize(new Dimension(8, 8));
    rotateHandle.setMaximumSize(new Dimension(8, 8));

    class RotateMouseHandler extends MouseAdapter{

      public RotateMouseHandler(VertexHandleButton vertexHandle, JButton rotateHandle){
        this.vertexHandle = vertexHandle;
        this.rotateHandle = rotateHandle;
      }

      public VertexHandleButton vertexHandle = null;

      public JButton rotateHandle = null;

      private Point dragStart = null;

      @Override
      public void mousePressed(MouseEvent evt){
        dragStart = new Point(evt.getX(), evt.getY());
      }

      @Override
      public void mouseDragged(MouseEvent evt){
        // The pointer offset is measured from the element handle's top-left corner, as in the
        // resize handler.
        if(dragStart != null)
          handleRotation(evt.getX() + rotateHandle.getX() - vertexHandle.getX(), evt.getY() + rotateHandle.getY() - vertexHandle.getY());

        repaint();
      }

      @Override
      public void mouseReleased(MouseEvent evt){
        if(dragStart != null)
          handleRotation(evt.getX() + rotateHandle.getX() - vertexHandle.getX(), evt.getY() + rotateHandle.getY() - vertexHandle.getY());

        repaint();

        dragStart = null;

        // On release, every handle is re-aligned, because turning the element also moves its size
        // handles.
        vhManager_elements.matchHandlesToData();
      }

      private void handleRotation(int dmx, int dmy){
        Element3D element = ((VertexElement3DSelectorButton)vhManager_elements.getSelectedVertex()).getElement();

        // The pointer's angle minus the current rotation gives the turn still to apply. For
        // example, with rx 0 and the pointer straight below (dmx 0, dmy 20), atan2 gives π/2, a
        // quarter turn clockwise on screen since y grows downward.
        float delta_angle = (float)Math.atan2(dmy,dmx) - element.rx;

        if(vhManager_elements.hasMultipleSelectedVerticies()){
          for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
            Element3D element1 = ((VertexElement3DSelectorButton)vhb).getElement();
            element1.rotate(delta_angle,element);
            // With several elements selected, lastRotation ends up holding the last element in the
            // loop.
            lastRotation.setRotation(element1.rx, element1.ry, element1.rz);
          }
        }
        else{
          element.rotate(delta_angle,null);
          lastRotation.setRotation(element.rx, element.ry, element.rz);
        }

        rotateHandle.setLocation(getHandleLocation(vertexHandle, direction, rotateHandle));

        sendChangeMessage("Rotation: " + Math.round(Math.toDegrees(element.rx)) + "deg");
      }

      /**
       * Puts the handle 15 px from the element handle's centre at angle rx, so it marks the
       * current heading.
       */
      public Point getHandleLocation(VertexHandleButton vertex, VectorDirection direction, JButton handleButton){
        Point location = new Point();
        Element3D element = ((VertexElement3DSelectorButton)vertex).getElement();

        location.x = (int)(15 * Math.cos(element.rx) + vertexHandle.getX() + ((vertexHandle.getWidth()) / 2) - (rotateHandle.getWidth() / 2));
        location.y = (int)(15 * Math.sin(element.rx) + vertexHandle.getY() + ((vertexHandle.getHeight()) / 2) - (rotateHandle.getHeight() / 2));

        return location;
      }
    }

    RotateMouseHandler handleButtonListener = new RotateMouseHandler(vertexHandle, rotateHandle);
    rotateHandle.addMouseListener(handleButtonListener);
    rotateHandle.addMouseMotionListener(handleButtonListener);

    rotateHandle.setLocation(handleButtonListener.getHandleLocation(vertexHandle, direction, rotateHandle));

    return rotateHandle;
  }

  // =======================================
  // SECTION ++: Material Argument sub-Menu //
  // =======================================
  JMenu jMaterialsSubMenu = new JMenu("Material");
  /**
   * The same material items exist twice, once in the context submenu and once in this toolbar
   * popup, each with its own ButtonGroup. Selection changes update both groups.
   */
  JPopupMenu jMaterialsPopupMenu = new JPopupMenu();
  ToolPopupButton jMaterialsToolbarButton;
  ButtonGroup jMaterialsSubButtonGroup = new ButtonGroup();
  ButtonGroup jMaterialsPopupButtonGroup = new ButtonGroup();
  ImageIcon jMaterialsIcon = UIReference.ICON_TEXTURE;
  /**
   * Static, so it is shared by every editor; the material chosen most recently is given to new
   * volumes.
   */
  private static Material lastMaterial = Material.Unspecified;
  /**
   * A Square used only to hold the last rx, ry and rz; static, so it is shared across editors.
   */
  private static Element3D lastRotation = new Square();

  /**
   * True only when something is selected and every selected handle is an element selector whose
   * element is a Volume; an empty selection gives false.
   */
  private boolean selectedElementsSupportMaterials(){
    boolean hasSelection = false;
    for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
      hasSelection = true;

      if(!(vhb instanceof VertexElement3DSelectorButton selector) || selector.getElement() instanceof Volume == false)
        return false;
    }
    return hasSelection;
  }

  private void setMaterialEditingEnabled(boolean enabled){
    jMaterialsSubMenu.setEnabled(enabled);

    if(jMaterialsToolbarButton != null)
      jMaterialsToolbarButton.setEnabled(enabled);

    // Disabling material editing also clears both checks, so no material is shown as chosen.
    if(!enabled){
      jMaterialsSubButtonGroup.clearSelection();
      jMaterialsPopupButtonGroup.clearSelection();
    }
  }

  /**
   * Fills the menu with one checkable item per material, grouped into the
   * material categories, that assigns the material to the selected volumes.
   *
   * @param menu the menu to fill
   * @param bg the group that keeps a single material checked
   */
  private void initMaterialMenu(JComponent menu, ButtonGroup bg){

    // Items with a category go into that category's submenu; the submenus are added to the menu
    // after all items are built.
    Map<String,JMenu> categories = MaterialMenu.categories();
    for(final Material m : Material.values()){
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(m.name());
      mi.setText(ArchitectureEditor.displayLabel(m.name()));
      mi.setActionCommand(m.name());
      mi.setFont(menu.getFont());
      mi.setIcon(jMaterialsIcon);
      // Assigns the material to every selected Volume and skips other elements. With no element
      // selected, a warning is shown.
      mi.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e){
          if(vhManager_elements.hasMultipleSelectedVerticies()){
            for(VertexHandleButton vhb : vhManager_elements.getSelectedVerticies()){
              Element3D selectedElement = ((VertexElement3DSelectorButton)vhb).getElement();
              if(selectedElement instanceof Volume volume)
                volume.material(m);
            }
          }
          else if(vhManager_elements.getSelectedVertex() != null && vhManager_elements.getSelectedVertex() instanceof VertexElement3DSelectorButton vsb){
            if(vsb.getElement() instanceof Volume volume)
              volume.material(m);
          }
          else{
            withAnimationsPaused(()->JOptionPane.showMessageDialog(null, "No element was selected, so no \nmaterial could be assigned.", "Can not assign material", JOptionPane.WARNING_MESSAGE));
          }

          // This is reached even after the warning, so the chosen material is still given to
          // volumes added later.
          lastMaterial = m;

          sendChangeMessage("Material changed to " + m.name() + ".");

          vhManager_elements.matchHandlesToData();

          repaint();
        }
      });
      bg.add(mi);
      if(m.category() == null)
        menu.add(mi);
      else
        categories.get(m.category()).add(mi);
    }
    // Category submenus follow the uncategorized items, in the map's iteration order.
    categories.values().forEach(menu::add);
  }

  /**
   * Rounds a value to the nearest multiple of the selected grid step, read from the snap menu on
   * each call. With 2 m, 7.3 becomes 8.0 and -3.2 becomes -4.0.
   */
  private float snapToGrid(float f, boolean allowNegative){

    float snapGrid = Float.parseFloat(jSnapButtonGroup.getSelection().getActionCommand());

    f = Math.round(f/snapGrid)*snapGrid;

    // Negative positions are allowed, but sizes are clamped.
    if(!allowNegative && f < .5)//sizes never shrink below half a meter
      f = .5f;

    return f;
  }

  /**
   * Signals a data change; the message itself is currently not shown.
   *
   * @param message A short String describing the update event that occurred
   */
  private void sendChangeMessage(String message){
    // Every status message results in a data-change notification, so listeners hear about each
    // edit reported this way.
    fireDataChange();
  }

  /**
   * Stores alternative patterns and, when there is more than one, offers a
   * toolbar selector to switch between them.
   */
  public void addStructureAlternativeData(List<? extends Pattern3D> structure_alt){
    // A null list is stored as an empty list, so the size check below always works.
    this.structure_alt = structure_alt != null ? structure_alt : List.of();

    if(structureAlternativeSelector != null)
      jToolbarList.remove(structureAlternativeSelector);

    if(this.structure_alt.size() > 1){
      // The selector is given getPatternVertexCount to measure each alternative, and is added to
      // the toolbar only when there is a real choice.
      structureAlternativeSelector = new AlternativeLocationDataSelector(this.structure_alt, Pattern3DInMapEditor::getPatternVertexCount);

      structureAlternativeSelector.addLocationAlternativeSelectionListener(e ->{
        Object selected = structureAlternativeSelector.getSelectedAlternativeData();
        if(selected instanceof Pattern3D patternAlternative)
          selectStructureAlternativeData(patternAlternative);
      });

      jToolbarList.add(structureAlternativeSelector);
    }
    else
      structureAlternativeSelector = null;

    // false and true differ, so the event is delivered, and listeners can read the updated
    // getToolbarTools list.
    firePropertyChange(TOOLBAR_TOOLS_EVENT,false,true);
  }

  private void selectStructureAlternativeData(Pattern3D selectedPattern){
    // Work on a copy so the alternative itself stays unchanged
    Pattern3D selectedCopy = (Pattern3D)selectedPattern.clone();
    // The owning structure gets the same copy that is now being edited, so its pattern follows
    // later edits.
    if(structureData != null)
      structureData.pattern3D(selectedCopy);

    setData(selectedCopy);

    sendChangeMessage("Polygon footprint selected.");
  }

  /**
   * Counts the points of every Footprint in the element tree; other elements add nothing. A
   * 6-point footprint plus two 4-point footprints count 14.
   */
  private static int getPatternVertexCount(Pattern3D pattern){
    int count = 0;
    for(Element3D element : pattern.getElementsNodeIterator()){
      if(element instanceof Footprint footprint && footprint.points() != null)
        count += footprint.points().length;
    }
    return count;
  }

  @Override
  public AggregateRelationship getData(){
    return null;
  }

  public Pattern3D getDataAsPattern3D(){
    return pattern;
  }

  @Override
  public void setData(AggregateRelationship data){
    // Setting to NULL clears the edited data
    if(data == null){
      structureData = null;
      pattern = null;
    }
    // Structures supply their pattern through StructureData
    else if(data instanceof StructureData){
      // The structure's own pattern is edited in place; it is not copied.
      structureData = (StructureData)data;

      // This delegates to setData(Pattern3D), which rebuilds the handles and may select a single
      // root element.
      setData(structureData.pattern3D());
    }
    else{
      throw new IllegalArgumentException(getClass() + " Not supported yet.");
    }
  }

  public void setData(Pattern3D data){
    // The editor works on this pattern object directly; the actions change it in place.
    pattern = data;

    // Handles are rebuilt before the deferred selection below runs.
    vhManager_elements.matchHandlesToData();

    // A single root element is selected automatically. invokeLater defers this until pending
    // events are handled, and the emptiness check covers handles gone by then. A null pattern
    // has no handles.
    if(data != null && data.getElements().size() == 1)
      SwingUtilities.invokeLater(() -> {
        if(!vhManager_elements.isEmpty())
          vhManager_elements.setSelectedVertex(0);
      });

    repaint();
  }

  /**
   * Used only for the preview render; null falls back to general conditions.
   */
  private ExternalConditions externalconditions = null;

  /**
   * Sets the external conditions used when rendering the preview; when none
   * are set, general conditions are used.
   */
  public void externalConditions(ExternalConditions externalconditions){
    this.externalconditions = externalconditions;
  }

  public ExternalConditions externalConditions(){
    return this.externalconditions;
  }

}
