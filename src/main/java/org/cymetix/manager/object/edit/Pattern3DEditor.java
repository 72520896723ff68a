/*
 * Edits the 3D elements of a Pattern3D by placing draggable handle buttons over a map-projected
 * view of the pattern, either as a standalone panel with its own toolbar and grid or as an overlay
 * inside a map. Two VertexHandleManager subclasses share the `pattern`, `centerPoint` and `dp`
 * state: one puts a handle on each element, and the other puts handles on the footprint points of
 * the selected polygon. Drags, key presses, toolbar actions and the direct-entry dialog change
 * element fields directly. Most of them then report through sendChangeMessage, which updates the
 * fading status label and notifies the single data change listener. Handle pixel positions are
 * derived from the data, so any change to the pattern, display position, bounds, zoom or
 * activation must be followed by matchHandlesToData on the element manager.
 */
package org.cymetix.manager.object.edit;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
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
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.element3d.Amphitheater;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Dome;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.PitchedRoof;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.api.data.element3d.Pyramid;
import org.cymetix.api.data.element3d.Sphere;
import org.cymetix.api.data.element3d.Square;
import org.cymetix.api.data.element3d.Theater;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.resource.importer.Pattern3DImporter;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * Editor for the 3D elements of a Pattern3D, usable on its own or inside the map.
 */
public class Pattern3DEditor extends javax.swing.JPanel implements InMapEditor
{
    /**
     * Components created in initComponents. The direct-entry dialog, the snap menu and the vertex
     * popup menus are not part of the panel's own layout and are shown on demand.
     */
    private Box.Filler filler1;
    private Box.Filler filler3;
    private JLabel jChangeLabel;
    private JButton jDirectEntryCancelButton;
    private JDialog jDirectEntryDialog;
    private JLabel jDirectEntryParameterLabel;
    private JButton jDirectEntrySetButton;
    private JFormattedTextField jDirectEntryXFormattedTextField;
    private JFormattedTextField jDirectEntryYFormattedTextField;
    private JFormattedTextField jDirectEntryZFormattedTextField;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPattern3DPanel;
    private JToolBar jPattern3DToolBar;
    private ButtonGroup jSnapButtonGroup;
    private JRadioButtonMenuItem jSnapTo1mMenuItem;
    private JRadioButtonMenuItem jSnapTo2mMenuItem;
    private JRadioButtonMenuItem jSnapTo3mMenuItem;
    private JRadioButtonMenuItem jSnapTo5mMenuItem;
    private JPopupMenu jSnapToGridPopupMenu;
    private JRadioButtonMenuItem jSnapToHalfmMenuItem;
    private JPopupMenu jVertexHandleButtonPopupMenu;
    private JPopupMenu jVertexHandlePolygonButtonPopupMenu;
    private JButton jZoomInButton;
    private JButton jZoomOutButton;

    /** Creates new form Pattern3DEditor */
    public Pattern3DEditor()
    {
        // initComponents must run first, because initActions fills the popup menus and toolbar it
        // creates. The action and manager fields are instance initializers, so they already exist
        // when the constructor body runs.
        initComponents();
        initActions();

        // Handle buttons sit at absolute pixel positions, so every resize, move, show or hide of
        // the editor recomputes them from the data.
        this.addComponentListener(new ComponentListener()
        {
            public void componentResized(ComponentEvent e)
            {
                vhManager_elements.matchHandlesToData();
            }

            public void componentMoved(ComponentEvent e)
            {
                vhManager_elements.matchHandlesToData();
            }

            public void componentShown(ComponentEvent e)
            {
                vhManager_elements.matchHandlesToData();
            }

            public void componentHidden(ComponentEvent e)
            {
                vhManager_elements.matchHandlesToData();
            }
        });

        // The editor starts with every toolbar component hidden and disabled. setEditing is final,
        // so calling it from the constructor cannot reach a subclass override before that subclass
        // is initialised.
        setEditing(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        // Form builder output. The layout constraints here decide which components overlap in the
        // editor's grid cells.
        jVertexHandleButtonPopupMenu = new javax.swing.JPopupMenu();
        jVertexHandlePolygonButtonPopupMenu = new javax.swing.JPopupMenu();
        jSnapToGridPopupMenu = new javax.swing.JPopupMenu();
        jSnapToHalfmMenuItem = new javax.swing.JRadioButtonMenuItem();
        jSnapTo1mMenuItem = new javax.swing.JRadioButtonMenuItem();
        jSnapTo2mMenuItem = new javax.swing.JRadioButtonMenuItem();
        jSnapTo3mMenuItem = new javax.swing.JRadioButtonMenuItem();
        jSnapTo5mMenuItem = new javax.swing.JRadioButtonMenuItem();
        jSnapButtonGroup = new javax.swing.ButtonGroup();
        jDirectEntryDialog = new javax.swing.JDialog();
        jDirectEntryParameterLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jDirectEntryXFormattedTextField = new javax.swing.JFormattedTextField();
        jDirectEntryYFormattedTextField = new javax.swing.JFormattedTextField();
        jDirectEntryZFormattedTextField = new javax.swing.JFormattedTextField();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 10),
                new java.awt.Dimension(0, 10), new java.awt.Dimension(32767, 10));
        jPanel1 = new javax.swing.JPanel();
        jDirectEntrySetButton = new javax.swing.JButton();
        jDirectEntryCancelButton = new javax.swing.JButton();
        jPattern3DToolBar = new javax.swing.JToolBar();
        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(6, 20),
                new java.awt.Dimension(6, 20), new java.awt.Dimension(6, 32767));
        jPattern3DPanel = new javax.swing.JPanel();
        jZoomInButton = new javax.swing.JButton();
        jZoomOutButton = new javax.swing.JButton();
        jChangeLabel = new javax.swing.JLabel();

        // The five snap items share one button group. Each action command is the grid step in
        // metres, and snapToGrid parses it with Float.parseFloat, so any new item needs a numeric
        // command.
        jSnapButtonGroup.add(jSnapToHalfmMenuItem);
        jSnapToHalfmMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        jSnapToHalfmMenuItem.setText("Snap to 0.5m");
        jSnapToHalfmMenuItem.setActionCommand("0.5");
        jSnapToGridPopupMenu.add(jSnapToHalfmMenuItem);

        jSnapButtonGroup.add(jSnapTo1mMenuItem);
        jSnapTo1mMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        // The 1 m item is preselected so the group has a selection before the user opens the menu;
        // snapToGrid calls getSelection() without a null check.
        jSnapTo1mMenuItem.setSelected(true);
        jSnapTo1mMenuItem.setText("Snap to 1m (3ft)");
        jSnapTo1mMenuItem.setActionCommand("1.0");
        jSnapToGridPopupMenu.add(jSnapTo1mMenuItem);

        jSnapButtonGroup.add(jSnapTo2mMenuItem);
        jSnapTo2mMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        jSnapTo2mMenuItem.setText("Snap to 2m (6ft)");
        jSnapTo2mMenuItem.setActionCommand("2.0");
        jSnapToGridPopupMenu.add(jSnapTo2mMenuItem);

        jSnapButtonGroup.add(jSnapTo3mMenuItem);
        jSnapTo3mMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        jSnapTo3mMenuItem.setText("Snap to 3m (9ft)");
        jSnapTo3mMenuItem.setActionCommand("3.0");
        jSnapToGridPopupMenu.add(jSnapTo3mMenuItem);

        jSnapButtonGroup.add(jSnapTo5mMenuItem);
        jSnapTo5mMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 12));
        jSnapTo5mMenuItem.setText("Snap to 5m (15ft)");
        jSnapTo5mMenuItem.setActionCommand("5.0");
        jSnapToGridPopupMenu.add(jSnapTo5mMenuItem);

        // Dialog layout: the parameter label spans row 0. The X, Y and Z labels go in column 0 and
        // their fields in column 1, each taking the next row of its column. Filler row 19 absorbs
        // spare height, and the button panel sits in row 20 below everything else.
        jDirectEntryDialog.getContentPane().setLayout(new java.awt.GridBagLayout());

        jDirectEntryParameterLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        jDirectEntryParameterLabel.setText("Rotation");
        // The label text set here is replaced by each DirectSet action before the dialog is shown,
        // and the Set handler branches on its prefix.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 0, 20);
        jDirectEntryDialog.getContentPane().add(jDirectEntryParameterLabel, gridBagConstraints);

        jLabel2.setText("X (longitude)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 5);
        jDirectEntryDialog.getContentPane().add(jLabel2, gridBagConstraints);

        jLabel3.setText("Y (latitude)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 5);
        jDirectEntryDialog.getContentPane().add(jLabel3, gridBagConstraints);

        jLabel4.setText("Z (altitude)");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 5);
        jDirectEntryDialog.getContentPane().add(jLabel4, gridBagConstraints);

        // Shown with two decimals. The Set handler reads the text as a plain number, or else in the
        // field's own format.
        jDirectEntryXFormattedTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        jDirectEntryXFormattedTextField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // This placeholder text is always overwritten with the element's current values before the
        // dialog is displayed.
        jDirectEntryXFormattedTextField.setText("0.000");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
        jDirectEntryDialog.getContentPane().add(jDirectEntryXFormattedTextField, gridBagConstraints);

        jDirectEntryYFormattedTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        jDirectEntryYFormattedTextField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jDirectEntryYFormattedTextField.setText("0.000");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
        jDirectEntryDialog.getContentPane().add(jDirectEntryYFormattedTextField, gridBagConstraints);

        jDirectEntryZFormattedTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        jDirectEntryZFormattedTextField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jDirectEntryZFormattedTextField.setText("0.000");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
        jDirectEntryDialog.getContentPane().add(jDirectEntryZFormattedTextField, gridBagConstraints);

        // The filler carries weighty 1.0, so it takes any extra vertical space and keeps the
        // fields packed at the top.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 19;
        gridBagConstraints.weighty = 1.0;
        jDirectEntryDialog.getContentPane().add(filler1, gridBagConstraints);

        // Right-aligned flow with no gaps keeps Set and Cancel together at the dialog's right
        // edge.
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));

        jDirectEntrySetButton.setText("Set values");
        jDirectEntrySetButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jDirectEntrySetButtonActionPerformed(evt);
            }
        });
        jPanel1.add(jDirectEntrySetButton);

        jDirectEntryCancelButton.setText("Cancel");
        jDirectEntryCancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jDirectEntryCancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(jDirectEntryCancelButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
        jDirectEntryDialog.getContentPane().add(jPanel1, gridBagConstraints);

        // Non-opaque, so Swing does not clear the background; paintComponent fills land colour and
        // grid itself only in standalone mode.
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        jPattern3DToolBar.setFloatable(false);
        jPattern3DToolBar.setRollover(true);
        jPattern3DToolBar.setOpaque(false);
        jPattern3DToolBar.add(filler3);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jPattern3DToolBar, gridBagConstraints);

        // The background colour has no effect while the panel is non-opaque. The null layout is
        // required because handle buttons are positioned by setLocation and setBounds relative to
        // this panel.
        jPattern3DPanel.setBackground(new java.awt.Color(0, 102, 0));
        jPattern3DPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jPattern3DPanel.setOpaque(false);
        // With no layout manager, components added here keep the bounds they were given, which is
        // how handles track projected coordinates.
        jPattern3DPanel.setLayout(null);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPattern3DPanel, gridBagConstraints);

        // The zoom buttons share grid row 5 with the pattern panel and are anchored to its
        // top-right corner, so they float over the view instead of taking their own row.
        jZoomInButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/zoom_in.png"))); // NOI18N
        jZoomInButton.setToolTipText("Zoom in further.");
        jZoomInButton.setBorderPainted(false);
        jZoomInButton.setContentAreaFilled(false);
        jZoomInButton.setPreferredSize(new java.awt.Dimension(24, 24));
        jZoomInButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jZoomInButtonActionPerformed(evt);
            }
        });
        // Column 1 carries weight so the zoom-in button is pushed right against the zoom-out
        // button in column 2.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 0);
        add(jZoomInButton, gridBagConstraints);

        jZoomOutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/zoom_out.png"))); // NOI18N
        jZoomOutButton.setToolTipText("Zoom out further.");
        jZoomOutButton.setBorderPainted(false);
        jZoomOutButton.setContentAreaFilled(false);
        jZoomOutButton.setPreferredSize(new java.awt.Dimension(24, 24));
        jZoomOutButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jZoomOutButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 4);
        add(jZoomOutButton, gridBagConstraints);

        // The status label also occupies row 5, anchored south-east with insets, so messages
        // appear over the lower edge of the view.
        jChangeLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        jChangeLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jChangeLabel.setMinimumSize(new java.awt.Dimension(200, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        add(jChangeLabel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

/**
 * A smaller zoom value means a closer view: zooming in divides by 1.1, and zooming out multiplies
 * by 1.1.
 */
private void jZoomInButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jZoomInButtonActionPerformed
{//GEN-HEADEREND:event_jZoomInButtonActionPerformed
    // Zooming in is refused once the result would drop below 4e-9. For example, zoom 4.3e-9 would
    // become about 3.9e-9, so the button does nothing.
    if ((dp.getZoom() / 1.1) < 0.000000004)
    {
        return;
    }

    // Handles are re-matched after the zoom change because their pixel positions depend on dp.
    // Without this they would stay at the old scale until the next resize.
    dp.setZoom(dp.getZoom() / 1.1);

    vhManager_elements.matchHandlesToData();
    repaint();
}//GEN-LAST:event_jZoomInButtonActionPerformed

/**
 * Zoom out has no upper limit; each click multiplies the zoom value by 1.1, for example 1.0
 * becomes 1.1 and then 1.21.
 */
private void jZoomOutButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jZoomOutButtonActionPerformed
{//GEN-HEADEREND:event_jZoomOutButtonActionPerformed
    dp.setZoom(dp.getZoom() * 1.1);

    vhManager_elements.matchHandlesToData();
    repaint();
}//GEN-LAST:event_jZoomOutButtonActionPerformed

    /**
     * Applies the dialog's three values to the selected element. The label prefix, written by the
     * DirectSet action that opened the dialog, decides whether position, size or rotation is
     * overwritten.
     */
    private void jDirectEntrySetButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jDirectEntrySetButtonActionPerformed
    {//GEN-HEADEREND:event_jDirectEntrySetButtonActionPerformed
        // Direct entry edits one element only; with a multi-selection the click is ignored and the
        // dialog stays open.
        if (vhManager_elements.hasMultipleSelectedVerticies())
        {
            return;
        }

        // The selected vertex is assumed to be a VertexElement3DSelectorButton.
        Element3D toEnter = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();

        // The dialog label tells which parameter is being entered.
        if (jDirectEntryParameterLabel.getText().startsWith("Position"))
        {
            toEnter.dx = Pattern3DInMapEditor.parseEntryField(jDirectEntryXFormattedTextField);
            toEnter.dy = Pattern3DInMapEditor.parseEntryField(jDirectEntryYFormattedTextField);
            toEnter.dz = Pattern3DInMapEditor.parseEntryField(jDirectEntryZFormattedTextField);
        }
        else if (jDirectEntryParameterLabel.getText().startsWith("Size"))
        {
            toEnter.sx = Pattern3DInMapEditor.parseEntryField(jDirectEntryXFormattedTextField);
            toEnter.sy = Pattern3DInMapEditor.parseEntryField(jDirectEntryYFormattedTextField);
            toEnter.sz = Pattern3DInMapEditor.parseEntryField(jDirectEntryZFormattedTextField);
        }
        else if (jDirectEntryParameterLabel.getText().startsWith("Rotation"))
        {
            toEnter.rx = Pattern3DInMapEditor.parseEntryField(jDirectEntryXFormattedTextField);
            toEnter.ry = Pattern3DInMapEditor.parseEntryField(jDirectEntryYFormattedTextField);
            toEnter.rz = Pattern3DInMapEditor.parseEntryField(jDirectEntryZFormattedTextField);
        }

        // The dialog is hidden before re-matching, so the handles redraw at the entered values.
        jDirectEntryDialog.setVisible(false);

        vhManager_elements.matchHandlesToData();

        repaint();
    }//GEN-LAST:event_jDirectEntrySetButtonActionPerformed

    private void jDirectEntryCancelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jDirectEntryCancelButtonActionPerformed
    {//GEN-HEADEREND:event_jDirectEntryCancelButtonActionPerformed
        jDirectEntryDialog.setVisible(false);
    }//GEN-LAST:event_jDirectEntryCancelButtonActionPerformed
    /**
     * When set, its coordinate at the display's calendar date becomes the centre of the pattern;
     * see matchHandlesToData.
     */
    private RRObject object = null;
    private DisplayPosition dp;

    @Override
    public RRObject getObject()
    {
        return object;
    }

    @Override
    public void setObject(RRObject object)
    {
        this.object = object;
    }
    /**
     * Listener that re-matches handles whenever the display position reports a change, such as a
     * pan or zoom made elsewhere.
     */
    private ChangeListener dp_listener = null;
    private WorldControlLayer worldControlLayer;

    @Override
    public DisplayPosition getDisplayPosition()
    {
        return dp;
    }

    /**
     * Registers a fresh listener on the new display position so outside changes move the handles.
     * With a null dp, matchHandlesToData returns without doing anything.
     */
    @Override
    public void setDisplayPosition(DisplayPosition dp)
    {
        this.dp = dp;

        if (dp != null)
        {
            dp_listener = new ChangeListener()
            {

                @Override
                public void stateChanged(ChangeEvent e)
                {
                    vhManager_elements.matchHandlesToData();
                }
            };
            this.dp.addChangeListener(dp_listener);
        }

        // Called even when dp is null. In that case the manager's early return leaves centerPoint
        // untouched.
        vhManager_elements.matchHandlesToData();
    }

    @Override
    public WorldControlLayer getWorldControlLayer()
    {
        return worldControlLayer;
    }

    /**
     * The editor copies the layer's bounds, so it overlays the map exactly and handle pixels line
     * up with the map's projection.
     */
    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        this.worldControlLayer = worldControlLayer;

        if (worldControlLayer != null)
        {
            // Bounds are copied once, when the layer is set. Later size changes reach the handles
            // through the component listener, not through this method.
            this.setBounds(worldControlLayer.getBounds());
            vhManager_elements.matchHandlesToData();
        }

        repaint();
    }
    /**
     * Default depth requested by the editor; hosts can change it through setPreferredLayerDepth.
     */
    private int layer = 49;

    @Override
    public void setPreferredLayerDepth(int layer)
    {
        this.layer = layer;
    }

    @Override
    public int getPreferredLayerDepth()
    {
        return layer;
    }

    /**
     * Always true: while this editor is present, the host is told not to let clicks select other
     * objects.
     */
    @Override
    public boolean getShouldBlockObjectSelections()
    {
        return true;
    }
    private boolean isActive = true;

    @Override
    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Handles are re-matched only when the flag actually flips. The property event goes out on
     * every call, but Component.firePropertyChange ignores equal boolean values, so listeners hear
     * only real changes.
     */
    @Override
    public void setActive(boolean active)
    {
        boolean oldValue = isActive;
        this.isActive = active;

        if (oldValue != active)
        {
            vhManager_elements.matchHandlesToData();
        }

        firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
    }

    /**
     * In standalone mode the editor shows its own toolbar and returns null, so the host adds no
     * tools. In map mode the host gets jToolbarList to show in its own toolbar.
     */
    @Override
    public List<Component> getToolbarTools()
    {
        if (jPattern3DToolBar.isVisible())
        {
            return null;
        }

        return jToolbarList;
    }
    /**
     * A single listener slot, not a list.
     */
    private ChangeListener dataChangeListener = null;

    /**
     * A second call replaces the first listener instead of adding to it.
     */
    @Override
    public void addDataChangeListener(ChangeListener listener)
    {
        this.dataChangeListener = listener;
    }

    /**
     * The argument is ignored; whatever listener is held is cleared.
     */
    @Override
    public void removeDataChangeListener(ChangeListener listener)
    {
        this.dataChangeListener = null;
    }
    /**
     * One ChangeEvent, with this editor as its source, is reused for every notification.
     */
    private ChangeEvent event = new ChangeEvent(this);

    /**
     * Does nothing when no listener is registered. Every sendChangeMessage call ends here, so
     * selections and status messages notify the listener as well as edits.
     */
    private void fireDataChange()
    {
        if (dataChangeListener == null)
        {
            return;
        }

        dataChangeListener.stateChanged(event);
    }
    
    
    // Property: Editable with changes to toolbar visibility...
    
    private boolean isEditable = true;
    /**
     * Gates setEditing: when false, editing cannot be switched on.
     */
    public boolean isEditable() {  return isEditable; }
    /**
     * Changing this does not refresh the toolbar; it takes effect on the next setEditing call.
     */
    public void setEditable(boolean editable) {  isEditable = editable;}
    
    /**
     * Editing state is read back from the first toolbar component, which after initActions is the
     * Select all button, instead of from a separate field.
     */
    public boolean isEditing() { return jPattern3DToolBar.getComponent(0).isEnabled(); }
 
    /**
     * Shows and enables, or hides and disables, every toolbar component together, and then
     * re-matches handles so their display can follow the new state.
     */
    public final void setEditing(boolean isCurrentlyEditing)
    {
        // Non-editable editors are forced to the not-editing state whatever the caller asked for.
        if(isEditable == false) isCurrentlyEditing = false;
        // Each toolbar child is changed, but the toolbar itself is not. Its visibility belongs to
        // configureForInMapUse.
        for(Component c : jPattern3DToolBar.getComponents()) 
        {
            c.setEnabled(isCurrentlyEditing);
            c.setVisible(isCurrentlyEditing);
        }
        
        vhManager_elements.matchHandlesToData();
    }
    
    // Property: EditorActivation Support and CloseListeners...

    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
        // Close listeners are ordinary property change listeners filtered to the CLOSE_EVENT
        // property name.
        super.addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener)
    {
        this.removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    /**
     * Notified by setActive under ACTIVATION_EVENT with the old and new active flags.
     */
    @Override
    public void addActivationListener(PropertyChangeListener listener)
    {
        this.addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public void removeActivationListener(PropertyChangeListener listener)
    {
        this.removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    // Property: InMapUse
    
    public boolean isConfiguredForInMapUse()
    {
        // This property is False when _not_ configured for in-map use.
        return !jZoomInButton.isVisible();
    }
    
    /**
     * Map mode drops the border and hides the toolbar and zoom buttons, because the host map
     * supplies both navigation and tools. Because the zoom button's visibility is what
     * isConfiguredForInMapUse reads, this call also switches that flag and the standalone
     * background painting.
     */
    public void configureForInMapUse(boolean inMap)
    {
        // In standalone mode the black line border is restored, matching what initComponents set.
        jPattern3DPanel.setBorder(inMap ? null : BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jPattern3DToolBar.setVisible(!inMap);
        jZoomInButton.setVisible(!inMap);
        jZoomOutButton.setVisible(!inMap);
        jPattern3DPanel.validate();
        this.validate();
    }

    // Misc. Items
    
    private Color backgroundLand = new Color(40, 110, 30);
    private Color backgroundWater = new Color(0, 70, 180);
    /**
     * Grid lines are drawn at 10% opacity over the land colour.
     */
    private AlphaComposite gridAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
    private AlphaComposite selectionAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
    private BasicStroke selectionStroke = new BasicStroke(1);
    private static java.awt.Point p = new java.awt.Point();
    /**
     * Scratch rectangle shared by all instances and refilled with the pattern panel's bounds on
     * each paint.
     */
    private static java.awt.Rectangle r = new java.awt.Rectangle();

    /**
     * Paints the standalone background and grid when not in map mode, then renders the pattern
     * centred on centerPoint. In map mode only the pattern is drawn, over whatever the host
     * painted.
     */
    @Override
    protected void paintComponent(java.awt.Graphics g)
    {
        // Nothing is painted until matchHandlesToData has run with a display position, because
        // that is the only place centerPoint is set.
        if (dp == null || centerPoint == null)
        {
            return;
        }

        // A copy of the graphics context is used for the background and grid so their colour and
        // composite changes do not leak; the map wrapper uses the original context.
        Graphics2D g2d = (Graphics2D) g.create();
        jPattern3DPanel.getBounds(r);
        // Maps world coordinates to pixels within the pattern panel's bounds using the current
        // display position.
        MapGraphics map = new MapGraphics(dp, (Graphics2D) g, r);
        // The local point, the pixel position of the pattern's centre, hides the static field of
        // the same name.
        Point p = map.getPointForCoordinate(centerPoint.latitude, centerPoint.longitude);
        
        // The background fill and grid are drawn only in standalone mode; in map mode the map
        // underneath stays visible.
        if(!isConfiguredForInMapUse())
        {
            g2d.setColor(backgroundLand);
            g2d.fillRect(r.x, r.y, r.width, r.height);
            
            if(dp != null)
            {
                g2d.setColor(Color.BLACK);
                g2d.setComposite(gridAlpha);

                // The grid step comes only from the display latitude, not the zoom. The loop
                // variables are ints, so each x += pixPerM truncates: with 3.5 the lines fall at
                // 0, 3, 6, 9 instead of 0, 3.5, 7, 10.5.
                double pixPerM = Projection.Equirectangular.getMPerLongitudeAtLatitude(dp.getLatitude());
                // Fine lines are drawn every pixPerM pixels only when that spacing exceeds 3
                // pixels, and they spread both ways from the panel's middle.
                if(pixPerM > 3)
                {
                    for (int x = 0; x < r.width / 2; x += pixPerM)
                    {
                        g2d.drawLine(r.width / 2 + x, r.y, r.width / 2 + x, r.y + r.height);
                        g2d.drawLine(r.width / 2 - x, r.y, r.width / 2 - x, r.y + r.height);
                    }
                    for (int y = 0; y < r.height / 2; y += pixPerM)
                    {
                        g2d.drawLine(r.x, r.height / 2 + y, r.x + r.width, r.height / 2 + y);
                        g2d.drawLine(r.x, r.height / 2 - y, r.x + r.width, r.height / 2 - y);
                    }
                }
                // Coarse lines every ten steps are drawn when the step exceeds 0.3 pixels, so at
                // small steps only the coarse grid remains. For example, a step of 0.5 gives
                // coarse lines every 5 pixels and no fine lines.
                if(pixPerM > 0.3)
                {
                    for (int x = 0; x < r.width / 2; x += pixPerM * 10)
                    {
                        g2d.drawLine(r.width / 2 + x, r.y, r.width / 2 + x, r.y + r.height);
                        g2d.drawLine(r.width / 2 - x, r.y, r.width / 2 - x, r.y + r.height);
                    }
                    for (int y = 0; y < r.height / 2; y += pixPerM * 10)
                    {
                        g2d.drawLine(r.x, r.height / 2 + y, r.x + r.width, r.height / 2 + y);
                        g2d.drawLine(r.x, r.height / 2 - y, r.x + r.width, r.height / 2 - y);
                    }
                }
            }
        }
        
        // With no pattern, only the background and grid are drawn.
        if (pattern != null)
        {
           Pattern3DRenderer.render(p, pattern, false, Renderer.RenderedStyle.NORMAL, ExternalConditions.GENERAL, map);
        }
        
        g2d.dispose();
    }
    // This manager is used to link pattern3D elements to a set of on-screen buttons.
    private VertexHandleManager vhManager_elements = new VertexHandleManager(this)
    {

        // Recomputes the centre and rebuilds the element handles. It is the central refresh that
        // zoom, resize, data changes and most actions call.
        @Override
        public void matchHandlesToData()
        {
            // Without a display position there is no projection, so handles are left as they are.
            if (dp == null)
            {
                return;
            }

            // Center on the object's position, or on the display location when there is no object.
            if (object != null)
            {
                // The object's coordinate at the display's current date becomes the centre, so a
                // time change can shift the whole pattern.
                centerPoint = object.stateOn(dp.getCalendarDate()).coordinate();
            }
            else
            {
                centerPoint = dp.getLocation();
            }

            // Element handles are laid out relative to the centre just computed. Polygon footprint
            // handles are refreshed separately by the footprint manager.
            super.matchHandlesToPattern3D(centerPoint, pattern);
        }

        @Override
        public JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex)
        {
            return jVertexHandleButtonPopupMenu;
        }

        // Builds the resize and rotate handles drawn around the selected element: two size
        // handles, for X and for Y, then one rotation handle.
        @Override
        public Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex)
        {
            // Returns null, not an empty list, when there is no vertex.
            if (vertex == null)
            {
                return null;
            }

            // With several vertices selected, the handles belong to the first one.
            if (hasMultipleSelectedVerticies())
            {
                vertex = getFirstSelectedVertex();
            }

            // Polygons get no resize or rotation handles.
            if (vertex instanceof VertexElement3DSelectorButton && ((VertexElement3DSelectorButton) vertex).getElement() instanceof Polygon)
            {
                return Collections.EMPTY_LIST;
            }

            // The order is size X, size Y, then rotation. Each button created here has width 8 or
            // 6, so add() routes it onto the pattern panel.
            ArrayList<JComponent> aux = new ArrayList<JComponent>();

            // First item gets resizing handles (x and y only for now)
            aux.add(createNewSizeHandleButton(vertex, VectorDirection.X));
            aux.add(createNewSizeHandleButton(vertex, VectorDirection.Y));
            // Then a rotation handle
            aux.add(createNewRotationHandleButton(vertex, VectorDirection.X));

            return aux;
        }

        // Converts a dragged handle's new coordinate into a move of the element or elements. The
        // delta is the handle's metre offset from the centre minus the selected element's current
        // offset.
        @Override
        public void handleVertexCoordinateChange(VertexHandleButton vertexThatChanged)
        {
            Coordinate c = vertexThatChanged.getCoordinate();
            Element3D element = ((VertexElement3DSelectorButton) getSelectedVertex()).getElement();

            // Example: with the selected element at dx 10 and the handle dropped 13.4 m east of
            // the centre, delta.dx is 3.4. The delta is always measured against the element of
            // getSelectedVertex.
            CoordinateRelativePosition delta = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, centerPoint).subtract(element);

            // A multi-selection moves every selected element by the same delta and does not snap.
            // The message then reports the delta, not absolute positions.
            if (hasMultipleSelectedVerticies())
            {
                for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                {
                    Element3D vertexElement = ((VertexElement3DSelectorButton) vhb).getElement();
                    vertexElement.move(delta.dx, delta.dy);
                }

                sendChangeMessage("Position: (" + delta.dx + "m," + delta.dy + "m," + delta.dz + "m)");
            }
            else
            {
                // A single element is moved and then snapped on all three axes with negatives
                // allowed. With a 1 m grid, 13.4 becomes 13 and -2.6 becomes -3.
                element.move(delta.dx, delta.dy);
                // Snapping uses the grid chosen in the snap menu; allowNegative is true, so
                // positions are not clamped to 0.5.
                element.dx = snapToGrid(element.dx, true);
                element.dy = snapToGrid(element.dy, true);
                element.dz = snapToGrid(element.dz, true);

                sendChangeMessage("Position: (" + element.dx + "m," + element.dy + "m," + element.dz + "m)");
            }

            repaint();
        }

        // Enables the actions and syncs the material menus for the new selection. There are three
        // cases: several selected, exactly one selected, or none.
        @Override
        public void handleVertexSelectionChange()
        {
            // With several selected, only the height presets and materials apply to all of them.
            // The single-element actions are disabled, and the material menus are cleared because
            // the elements may differ.
            if (hasMultipleSelectedVerticies())
            {
                Duplicate.setEnabled(false);
                DeleteOne.setEnabled(false);
                DirectSetPosition.setEnabled(false);
                DirectSetSize.setEnabled(false);
                DirectSetRotation.setEnabled(false);
                DirectSetFlat.setEnabled(true);
                DirectSet1Story.setEnabled(true);
                DirectSet2Story.setEnabled(true);
                DirectSet5Story.setEnabled(true);

                // We clear the selection of the material menu and leave it unselected
                jMaterialsSubButtonGroup.clearSelection();
                jMaterialsPopupButtonGroup.clearSelection();
            }
            else if (getSelectedVertex() != null)
            {
                Duplicate.setEnabled(true);
                DeleteOne.setEnabled(true);
                DirectSetPosition.setEnabled(true);
                DirectSetRotation.setEnabled(true);
                DirectSetSize.setEnabled(true);

                Element3D element = ((VertexElement3DSelectorButton) getSelectedVertex()).getElement();

                // Element groups cannot take the flat or story height presets, so those actions
                // are disabled for a selected group.
                if (element instanceof ElementGroup)
                {
                    DirectSetFlat.setEnabled(false);
                    DirectSet1Story.setEnabled(false);
                    DirectSet2Story.setEnabled(false);
                    DirectSet5Story.setEnabled(false);
                }
                else
                {
                    DirectSetFlat.setEnabled(true);
                    DirectSet1Story.setEnabled(true);
                    DirectSet2Story.setEnabled(true);
                    DirectSet5Story.setEnabled(true);
                }

                // For a polygon, show handles for its footprint points.
                if (element instanceof Polygon)
                {
                    // Selecting a polygon raises handles for its footprint points; selecting
                    // anything else clears them, so stale point handles never remain.
                    vhManager_footprint.matchHandlesToData();
                }
                else
                {
                    vhManager_footprint.clear();
                }

                // Only Volume elements carry a material. For them, the same material is ticked in
                // both the submenu and the toolbar popup, which keep separate button groups.
                if (element instanceof Volume)
                {
                    Volume volume = (Volume)element;
                    MaterialMenu.select(jMaterialsSubButtonGroup, volume.material());
                    MaterialMenu.select(jMaterialsPopupButtonGroup, volume.material());

                    sendChangeMessage("Selected [" + volume.material() + "] element of size: (" + element.sx + "m," + element.sy + "m," + element.sz + "m)");
                }
                else
                {
                    jMaterialsSubButtonGroup.clearSelection();
                    jMaterialsPopupButtonGroup.clearSelection();

                    sendChangeMessage("Selected element of size: (" + element.sx + "m," + element.sy + "m," + element.sz + "m)");
                }
            }
            else
            {
                Duplicate.setEnabled(false);
                DeleteOne.setEnabled(false);
                DirectSetPosition.setEnabled(false);
                DirectSetRotation.setEnabled(false);
                DirectSetSize.setEnabled(false);
                DirectSetFlat.setEnabled(false);
                DirectSet1Story.setEnabled(false);
                DirectSet2Story.setEnabled(false);
                DirectSet5Story.setEnabled(false);

                jMaterialsSubButtonGroup.clearSelection();
                jMaterialsPopupButtonGroup.clearSelection();
            }
        }

        // Keyboard shortcuts for the selected element: arrows move it 2 m, Page Up and Page Down
        // rotate it 15 degrees, and letter and digit keys click the matching actions. Handled keys
        // are consumed.
        @Override
        public void handleVertexExtraKeyEvents(KeyEvent keyEvent)
        {
            // The selected element is read before the switch, so a key event requires a current
            // selection.
            Element3D element = ((VertexElement3DSelectorButton) getSelectedVertex()).getElement();

            // Determine if movement keys have been pressed, modify entity accordingly...
            switch (keyEvent.getKeyCode())
            {
                // Backspace and Delete both go through the Delete action, which also re-matches
                // handles itself.
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_DELETE:
                    DeleteOne.doClick();
                    keyEvent.consume();
                    break;

                // Arrow moves are not snapped to the grid. Left and up subtract 2 from dx and dy,
                // and right and down add 2.
                case KeyEvent.VK_LEFT:
                    element.dx += -2;
                    sendChangeMessage("Position: (" + element.dx + "m," + element.dy + "m," + element.dz + "m)");
                    keyEvent.consume();
                    break;

                case KeyEvent.VK_RIGHT:
                    element.dx += 2;
                    sendChangeMessage("Position: (" + element.dx + "m," + element.dy + "m," + element.dz + "m)");
                    keyEvent.consume();
                    break;

                case KeyEvent.VK_UP:
                    element.dy += -2;
                    sendChangeMessage("Position: (" + element.dx + "m," + element.dy + "m," + element.dz + "m)");
                    keyEvent.consume();
                    break;

                case KeyEvent.VK_DOWN:
                    element.dy += 2;
                    sendChangeMessage("Position: (" + element.dx + "m," + element.dy + "m," + element.dz + "m)");
                    keyEvent.consume();
                    break;

                // Rotation is kept in radians; each press adds 15 degrees, about 0.2618 rad, and
                // the message rounds the result back to whole degrees.
                case KeyEvent.VK_PAGE_UP:
                    element.rx += java.lang.Math.toRadians(15);
                    sendChangeMessage("Rotation: " + Math.round(Math.toDegrees(element.rx)) + "deg");
                    keyEvent.consume();
                    break;

                case KeyEvent.VK_PAGE_DOWN:
                    element.rx += java.lang.Math.toRadians(-15);
                    sendChangeMessage("Rotation: " + Math.round(Math.toDegrees(element.rx)) + "deg");
                    keyEvent.consume();
                    break;

                // Digit and letter shortcuts click the actions, so they go through the same code
                // as the toolbar and popup menu.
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
            }

            // Force change the data if we've altered it with a key action
            if (keyEvent.isActionKey())
            {
                // Arrows and Page Up/Down count as action keys, so handles are re-matched after
                // moves and rotations. Digit and letter keys do not, and rely on their actions or
                // a later refresh.
                vhManager_elements.matchHandlesToData();
            }

            repaint();
        }
    };

    // This manager is used to link pattern3D elements which are polygon points
    private VertexHandleManager vhManager_footprint = new VertexHandleManager(this)
    {

        // Footprint handles exist only while the selected element is a polygon. For any other
        // element this does nothing and leaves the current handles in place.
        @Override
        public void matchHandlesToData()
        {
            // The polygon being edited is always the current selection of the element manager.
            Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            if (element instanceof Polygon)
            {
                matchHandlesToPattern3DFootprint(centerPoint, (Polygon) element);
            }
        }

        // Inserts a new footprint point at the given index, stored as its metre offset east and
        // north of the pattern centre. It notifies the data listener directly because no status
        // message is sent.
        @Override
        public void addVertexToData(int indexAtWhichToAdd, Coordinate c)
        {
            Polygon element = (Polygon) ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            // The offset is taken from centerPoint itself, not from the element's own position, so
            // footprint points share the pattern's centre as origin.
            CoordinateRelativePosition delta = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, centerPoint);
            element.add(indexAtWhichToAdd, delta.dx, delta.dy);
            fireDataChange();
        }

        @Override
        public JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex)
        {
            return jVertexHandlePolygonButtonPopupMenu;
        }

        // Each single selected point gets two add buttons, one in each winding direction; with no
        // point or several points selected there are none.
        @Override
        public Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex)
        {
            if (vertex == null || hasMultipleSelectedVerticies())
            {
                return null;
            }

            ArrayList<JComponent> aux = new ArrayList<JComponent>();
            aux.add(new VertexAddButton(vertex, VertexHandleButtonGroup.Direction.CLOCKWISE));
            aux.add(new VertexAddButton(vertex, VertexHandleButtonGroup.Direction.COUNTERCLOCKWISE));
            return aux;
        }

        // Moves one footprint point to where its handle was dropped, by way of its index and the
        // metre offset from the centre.
        @Override
        public void handleVertexCoordinateChange(VertexHandleButton vertexThatChanged)
        {
            Coordinate c = vertexThatChanged.getCoordinate();
            Polygon element = (Polygon) ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();

            // Finds the dragged handle's position in the manager's list, which must match the
            // point order of the polygon.
            int index_withinPolygonElement = vhManager_footprint.indexOf_Global(vertexThatChanged);

            // Unlike element moves, the footprint point takes the absolute offset from the centre,
            // not a difference, and is not snapped.
            CoordinateRelativePosition delta = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, centerPoint);
            element.move(index_withinPolygonElement, delta.dx, delta.dy);
            sendChangeMessage("Position: (" + delta.dx + "m," + delta.dy + "m)");
        }

        // Delete-point is enabled exactly when a footprint point is selected.
        @Override
        public void handleVertexSelectionChange()
        {
            if (getSelectedVertex() == null)
            {
                DeleteOneFromPolygon.setEnabled(false);
            }
            else if (getSelectedVertex() != null)
            {
                DeleteOneFromPolygon.setEnabled(true);
            }
        }

        // Backspace and Delete remove the selected point. The event is not consumed here.
        @Override
        public void handleVertexExtraKeyEvents(KeyEvent keyEvent)
        {
            // Determine if additional keys have been pressed, modify entity accordingly...
            switch (keyEvent.getKeyCode())
            {
                // Delete removes the point and refreshes the footprint handles inside the action.
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_DELETE:
                    DeleteOneFromPolygon.doClick();
                    break;
            }

            // Force change the data if we've altered it with a key action
            if (keyEvent.isActionKey())
            {
                // Refreshes footprint handles after action keys such as arrows, whose movement the
                // manager itself handles.
                vhManager_footprint.matchHandlesToData();
            }

            repaint();
        }
    };

    // Removes only the vertex handles and the contents of the pattern panel.
    @Override
    public void removeAll()
    {
        // Only handle buttons are removed from the editor itself, so the toolbar, zoom buttons and
        // status label survive. The pattern panel is then emptied completely.
        for (Component c : getComponents())
        {
            if (c instanceof VertexHandleButton)
            {
                remove(c);
            }
        }

        jPattern3DPanel.removeAll();
    }

    /**
     * Routes components added through add(Component), as the handle managers do, so handles land
     * in the null-layout pattern panel. The constrained adds in initComponents use a different
     * overload and are not routed.
     */
    @Override
    public Component add(Component c)
    {
        // Vertex handles and small handle buttons go on the pattern panel; everything else on this panel.
        if (c instanceof VertexHandleButton)
        {
            // Handle buttons go to the pattern panel, where their setLocation values are honoured.
            jPattern3DPanel.add(c);
        }
        else if (c instanceof JButton && c.getWidth() <= 8)
        {
            // Small buttons are taken to be resize or rotate handles: size handles are 8 pixels
            // wide and rotation handles 6, so both match. A wider JButton goes on the editor
            // itself.
            jPattern3DPanel.add(c);
        }
        else
        {
            super.add(c);
        }

        return c;
    }

    /**
     * Removes from both parents, since callers need not know which one holds the component.
     * Container.remove does nothing when the component has a different parent.
     */
    @Override
    public void remove(Component c)
    {
        // Removal runs on both containers, first the pattern panel and then the editor.
        jPattern3DPanel.remove(c);
        super.remove(c);
    }
    /**
     * Tools handed to a host toolbar in map mode. They are separate button instances from the
     * editor's own toolbar, but they share the same Action objects and therefore the same enabled
     * state.
     */
    ArrayList<Component> jToolbarList = new ArrayList<Component>();

    // Property: Actions
    private void initActions()
    {
        // Each menu is emptied before it is filled, so initActions can run more than once without
        // duplicating entries.
        jVertexHandleButtonPopupMenu.removeAll();
        jVertexHandleButtonPopupMenu.add(jMaterialsSubMenu);
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(Duplicate));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DeleteOne));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetFlat));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSet1Story));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSet2Story));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSet5Story));
        jVertexHandleButtonPopupMenu.add(new JSeparator());
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetPosition));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetSize));
        jVertexHandleButtonPopupMenu.add(new JMenuItem(DirectSetRotation));


        // The footprint point popup offers only point deletion.
        jVertexHandlePolygonButtonPopupMenu.removeAll();
        jVertexHandlePolygonButtonPopupMenu.add(new JMenuItem(DeleteOneFromPolygon));

        // Host toolbar contents. They match the editor's own toolbar except for the labels and the
        // trailing glue, and they do not get the font and height fixing applied below.
        jToolbarList.clear();
        jToolbarList.add(new JButton(SelectAll));
        jToolbarList.add(Box.createHorizontalStrut(15));
        jToolbarList.add(new ToolPopupButton(jMaterialsPopupMenu, jMaterialsIcon, "Materials"));
        jToolbarList.add(new ToolPopupButton("Set", new Object[]
                {
                    DirectSetFlat,
                    DirectSet1Story,
                    DirectSet2Story,
                    DirectSet5Story,
                    new JSeparator(), DirectSetPosition,
                    DirectSetSize,
                    DirectSetRotation,
                }));
        jToolbarList.add(new JButton(Duplicate));
        jToolbarList.add(Box.createHorizontalStrut(15));
        jToolbarList.add(new JButton(AddPolygon));
        jToolbarList.add(new JButton(AddBlock));
        jToolbarList.add(new JButton(AddCylinder));
        jToolbarList.add(new JButton(AddModel));
        jToolbarList.add(new ToolPopupButton("Add", new Object[]
                {
                    AddDeployment,
                    AddRoof,
                    AddCone,
                    AddDome,
                    AddSphere,
                    AddPyramid,
                    AddTheater,
                    AddAmphitheater,
                }));
        jToolbarList.add(Box.createHorizontalStrut(15));
        jToolbarList.add(new ToolPopupButton(jSnapToGridPopupMenu));

        // The editor's own toolbar. Select all must stay its first component, because isEditing
        // reads the enabled state of component 0.
        jPattern3DToolBar.removeAll();
        jPattern3DToolBar.add(new JButton(SelectAll));
        jPattern3DToolBar.add(Box.createHorizontalStrut(15));
        jPattern3DToolBar.add(new ToolPopupButton(jMaterialsPopupMenu, jMaterialsIcon, "Material"));
        jPattern3DToolBar.add(new ToolPopupButton("Set", new Object[]
                {
                    DirectSetFlat,
                    DirectSet1Story,
                    DirectSet2Story,
                    DirectSet5Story,
                    new JSeparator(), DirectSetPosition,
                    DirectSetSize,
                    DirectSetRotation,
                }));
        jPattern3DToolBar.add(new JButton(Duplicate));
        jPattern3DToolBar.add(Box.createHorizontalStrut(15));
        jPattern3DToolBar.add(new JButton(AddPolygon));
        jPattern3DToolBar.add(new JButton(AddBlock));
        jPattern3DToolBar.add(new JButton(AddCylinder));
        jPattern3DToolBar.add(new JButton(AddModel));
        jPattern3DToolBar.add(new ToolPopupButton("Add", new Object[]
                {
                    AddDeployment,
                    AddRoof,
                    AddCone,
                    AddDome,
                    AddSphere,
                    AddPyramid,
                    AddTheater,
                    AddAmphitheater,
                }));
        // Glue pushes the snap-to-grid button to the right edge of the standalone toolbar.
        jPattern3DToolBar.add(Box.createHorizontalGlue());
        jPattern3DToolBar.add(new ToolPopupButton(jSnapToGridPopupMenu));

        // Prepare Materials menus.
        jMaterialsSubMenu.setIcon(jMaterialsIcon);
        // Both material menus are built from the same material list but kept in separate button
        // groups, one for the popup submenu and one for the toolbar popup.
        initMaterialMenu(jMaterialsSubMenu, jMaterialsSubButtonGroup);
        initMaterialMenu(jMaterialsPopupMenu, jMaterialsPopupButtonGroup);

        // At this point, make sure toolbar buttons are updated for selection...
        vhManager_elements.handleVertexSelectionChange();

        // These settings must be applied to every button and must be set after they are added for now...
        for (java.awt.Component c : jPattern3DToolBar.getComponents())
        {
            // Every toolbar child gets a 10 pt font and a fixed 38 pixel height; the preferred
            // width is kept.
            c.setFont(new Font("Helvetica", Font.PLAIN, 10));
            c.setMinimumSize(new Dimension(25, 38));
            c.setPreferredSize(new Dimension(c.getPreferredSize().width, 38));  // Force it to a fixed height...
        }
    }

    // Property: Import
    ToolButtonAction Import = new ToolButtonAction("Import 3D file...", new ToolIcon("/org/cymetix/model/world/structure/Building.png"))
    {

        // Opens an OBJ file chooser and merges the imported elements into the current pattern.
        @Override
        public void actionPerformed(ActionEvent e)
        {
            importFromFile();
        }
        
        // Cancelling the chooser returns before any change to the pattern.
        public void importFromFile()
        {
            // The filter accepts .obj in either case.
            JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("3D OBJ files", "obj", "OBJ"));

        int returnVal = chooser.showOpenDialog(Pattern3DEditor.this);
        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

            List<Element3D> temp = pattern.getNodeForMaterial(Material.Brick).elements;
            // When the Brick node holds exactly one element, the whole pattern is cleared before
            // import, so the import replaces it instead of being added to it.
            if (pattern.getNodeForMaterial(Material.Brick).elements.size() == 1)
            {
                pattern.removeAll();
            }

        Pattern3DEditor.this.sendChangeMessage("Starting to import an object file...");

        // Import errors leave the pattern as it was after the optional clear. I/O failures and all
        // other failures get different dialog texts.
        try
        {
            Source s = new Source(chooser.getSelectedFile());
            Pattern3D p3d = Pattern3DImporter.fromOBJFile(s);
            // Imported elements are added to the pattern currently held, not to a copy. Handles
            // are then re-matched so they appear at once.
            getDataAsPattern3D().add(p3d.getElements());
            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();

            Pattern3DEditor.this.sendChangeMessage("Imported an object file.");
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(Pattern3DEditor.this, "There was a file error when trying to import this OBJ file.\n\n" + ioe, "Import Error", JOptionPane.ERROR_MESSAGE);

            Pattern3DEditor.this.sendChangeMessage("Cound not import an object file.");
        }
        catch (Exception e)
        {
            // Any other exception, such as a parsing failure, is reported in its own dialog and
            // status message.
            JOptionPane.showMessageDialog(Pattern3DEditor.this, "There was a parsing error when trying to import this OBJ file.\n\n" + e, "Import Error", JOptionPane.ERROR_MESSAGE);

            Pattern3DEditor.this.sendChangeMessage("Cound not import an object file.");
        }
        }
    };
    
    /**
     * Selects every element handle currently on the pattern panel.
     */
    ToolButtonAction SelectAll = new ToolButtonAction("Select all", new ToolIcon("shape_ungroup.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The selection is cleared first, so the result is exactly the handles present now.
            vhManager_elements.clearSelection();
            // Any VertexHandleButton on the pattern panel is added, found through the panel's
            // children and not through the manager's list.
            for (java.awt.Component c : jPattern3DPanel.getComponents())
            {
                if (c instanceof VertexHandleButton)
                {
                    vhManager_elements.addVertexToSelection((VertexHandleButton) c);
                }
            }
        }
    };

    // Property: Creation...
    ToolButtonAction AddPolygon = new ToolButtonAction("Add polygon", new ToolIcon("014.png"))
    {

        // Adds a polygon with a six-point footprint: 90 units wide from -45 to 45 and 60 tall from
        // -30 to 30, around the element's origin.
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Polygon element = new Polygon();
            // The height is 5, as with the other sizes; the footprint path sets the plan shape
            // independently of sx and sy.
            element.setSize(5, 5, 5); // Default element size is specifically made 5,5,5m
            // closePath joins the sixth point back to the first, so the polygon closes without
            // repeating its first point.
            element.pointsAsPath2D = new java.awt.geom.Path2D.Double();
            element.pointsAsPath2D.moveTo(-30, -30);
            element.pointsAsPath2D.lineTo(-45, 0);
            element.pointsAsPath2D.lineTo(-30, 30);
            element.pointsAsPath2D.lineTo(30, 30);
            element.pointsAsPath2D.lineTo(45, 0);
            element.pointsAsPath2D.lineTo(30, -30);
            element.pointsAsPath2D.closePath();

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Polygon footprint added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Adds a square footprint 20 by 20 with zero height. No material is applied, unlike the solid
     * shapes below.
     */
    ToolButtonAction AddBlock = new ToolButtonAction("Add block", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Square element = new Square();
            // Zero height gives a flat footprint; the story presets or the size dialog give it
            // height later.
            element.setSize(20, 20, 0);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Block footprint added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Adds a circle footprint 20 by 20 with zero height, which becomes a cylinder once given
     * height.
     */
    ToolButtonAction AddCylinder = new ToolButtonAction("Add cylinder", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            org.cymetix.api.data.element3d.Circle element = new org.cymetix.api.data.element3d.Circle();
            element.setSize(20, 20, 0);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Cylinder footprint added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Adds a pitched roof with its default size, using the last material chosen from a material
     * menu.
     */
    ToolButtonAction AddRoof = new ToolButtonAction("Add pitched roof", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PitchedRoof element = new PitchedRoof();
            // lastMaterial starts as Unspecified and follows every material menu pick, so new
            // shapes match the most recent choice.
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Pitched roof added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    ToolButtonAction AddCone = new ToolButtonAction("Add cone", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            org.cymetix.api.data.element3d.Cone element = new org.cymetix.api.data.element3d.Cone();
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Cone added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    ToolButtonAction AddDome = new ToolButtonAction("Add dome", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Dome element = new Dome();
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Dome added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    ToolButtonAction AddSphere = new ToolButtonAction("Add sphere", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Sphere element = new Sphere();
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Sphere added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    ToolButtonAction AddPyramid = new ToolButtonAction("Add pyramid", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Pyramid element = new Pyramid();
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Pyramid added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    ToolButtonAction AddTheater = new ToolButtonAction("Add theater", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Theater element = new Theater();
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Theater added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    ToolButtonAction AddAmphitheater = new ToolButtonAction("Add amphitheater", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Amphitheater element = new Amphitheater();
            element.material(lastMaterial);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Amphitheater added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Adds a model element with its default settings and no material.
     */
    ToolButtonAction AddModel = new ToolButtonAction("Add model", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Model element = new Model();

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Model in GLTF format added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Adds a deployment element sized 20 m on every axis.
     */
    ToolButtonAction AddDeployment = new ToolButtonAction("Add deployment", new ToolIcon("014.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Deployment element = new Deployment();
            // Unlike the flat footprints, a deployment gets a height of 20 at creation.
            element.setSize(20, 20, 20);

            pattern.add(element);

            Pattern3DEditor.this.sendChangeMessage("Deployment of subelements added.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    // Property: Element editing...
    ToolButtonAction Duplicate = new ToolButtonAction("Duplicate", new ToolIcon("page_copy.png"))
    {

        // Clones the selected element and adds the copy to the same group node as the original.
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Clone the selected element and add the copy to the same node of the pattern.
            Element3D copyFrom = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            Element3D newElement = Pattern3D.clone(copyFrom);
            // The node lookup keeps a duplicate of a grouped element inside that group instead of
            // moving it to the top level.
            ElementGroup node = pattern.getNodeForElement(copyFrom);
            pattern.addToNode(node, newElement);

            Pattern3DEditor.this.sendChangeMessage("Duplicated an element.");

            // Force update to all extra selection-related handles too...
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Removes the selected element from its group node, or from the pattern's top-level elements
     * when it belongs to no node.
     */
    ToolButtonAction DeleteOne = new ToolButtonAction("Delete", new ToolIcon("013.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only the single selected vertex is deleted; the action is disabled while several are
            // selected.
            Element3D toDelete = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            ElementGroup node = pattern.getNodeForElement(toDelete);
            if (node == null)
            {
                pattern.getElements().remove(toDelete);
            }
            else
            {
                node.elements.remove(toDelete);
            }

            Pattern3DEditor.this.sendChangeMessage("Deleted an element.");

            // Force update to all extra selection-related handles too...
            vhManager_footprint.clear();
            // Element handles are rebuilt so the removed element's handle disappears.
            vhManager_elements.matchHandlesToData();
            Pattern3DEditor.this.repaint();
        }
    };
    /**
     * Deletes the selected footprint point of the selected polygon; with any other element
     * selected it does nothing.
     */
    ToolButtonAction DeleteOneFromPolygon = new ToolButtonAction("Delete", new ToolIcon("013.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Element3D FromWhichToDeleteASinglePoint = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            if (FromWhichToDeleteASinglePoint instanceof Polygon)
            {
                // The point index is the selected handle's position in the footprint manager,
                // which follows the polygon's point order.
                int i = vhManager_footprint.indexOf_Global(vhManager_footprint.getSelectedVertex());

                ((Polygon) FromWhichToDeleteASinglePoint).delete(i);

                Pattern3DEditor.this.sendChangeMessage("Deleted a vertex on a polygon footprint.");

                // Force update to all extra selection-related handles too...
                vhManager_footprint.matchHandlesToData();
                Pattern3DEditor.this.repaint();
            }
        }
    };
    // Property: Exact settings of element parameters...
    ToolButtonAction DirectSetPosition = new ToolButtonAction("Set position exactly...", new ToolIcon("tag.png"))
    {

        // Opens the direct-entry dialog filled with the selected element's position. The label
        // must begin with "Position" for the Set handler to write dx, dy and dz.
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Element3D toEnter = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            // The "(m)" suffix does not affect matching; the Set handler checks only the prefix.
            jDirectEntryParameterLabel.setText("Position (m)");
            jDirectEntryXFormattedTextField.setText(String.valueOf(toEnter.dx));
            jDirectEntryYFormattedTextField.setText(String.valueOf(toEnter.dy));
            jDirectEntryZFormattedTextField.setText(String.valueOf(toEnter.dz));

            // pack() sizes the dialog to its fields before it is shown.
            jDirectEntryDialog.pack();
            // Screen coordinates, not relative to the editor. The dialog has no owner and is
            // modeless, so setVisible returns at once and editing continues behind it.
            jDirectEntryDialog.setLocation(400, 400);
            jDirectEntryDialog.setVisible(true);
        }
    };
    /**
     * Same dialog, filled with sx, sy and sz. The label prefix "Size" selects the size fields on
     * Set.
     */
    ToolButtonAction DirectSetSize = new ToolButtonAction("Set size exactly...", new ToolIcon("tag.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Element3D toEnter = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            jDirectEntryParameterLabel.setText("Size (m)");
            jDirectEntryXFormattedTextField.setText(String.valueOf(toEnter.sx));
            jDirectEntryYFormattedTextField.setText(String.valueOf(toEnter.sy));
            jDirectEntryZFormattedTextField.setText(String.valueOf(toEnter.sz));

            jDirectEntryDialog.pack();
            jDirectEntryDialog.setLocation(400, 400);
            jDirectEntryDialog.setVisible(true);
        }
    };
    /**
     * Same dialog, filled with rx, ry and rz. The values are entered in radians, as the label
     * says, and are not converted.
     */
    ToolButtonAction DirectSetRotation = new ToolButtonAction("Set rotation exactly...", new ToolIcon("tag.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Element3D toEnter = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
            jDirectEntryParameterLabel.setText("Rotation (radians)");
            jDirectEntryXFormattedTextField.setText(String.valueOf(toEnter.rx));
            jDirectEntryYFormattedTextField.setText(String.valueOf(toEnter.ry));
            jDirectEntryZFormattedTextField.setText(String.valueOf(toEnter.rz));

            jDirectEntryDialog.pack();
            jDirectEntryDialog.setLocation(400, 400);
            jDirectEntryDialog.setVisible(true);
        }
    };
    /**
     * Puts the selected elements on the ground and makes them flat: dz becomes 0 and sz becomes
     * 0.01.
     */
    ToolButtonAction DirectSetFlat = new ToolButtonAction("Set on ground & flat", new ToolIcon("tag.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // With several selected, every selected element is flattened; otherwise only the
            // single selection is.
            if (vhManager_elements.hasMultipleSelectedVerticies())
            {
                for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                {
                    VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton) vhb;
                    ve3Dsb.getElement().dz = 0;
                    // The height is set to 0.01 instead of zero.
                    ve3Dsb.getElement().sz = 0.01f;
                }
            }
            else
            {
                Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
                element.dz = 0;
                element.sz = 0.01f;
            }

            sendChangeMessage("Set Height: 0.01m (flat)");
        }
    };
    /**
     * Sets the height to 3 m, one story, on every selected element, or on the single selection.
     */
    ToolButtonAction DirectSet1Story = new ToolButtonAction("Set height @ 1 story", new ToolIcon("tag.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (vhManager_elements.hasMultipleSelectedVerticies())
            {
                for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                {
                    VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton) vhb;
                    ve3Dsb.getElement().sz = 3;
                }
            }
            else
            {
                Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
                element.sz = 3;
            }

            sendChangeMessage("Set Height: 3m (1 story)");
        }
    };
    /**
     * Sets the height to 6 m, two stories, the same way.
     */
    ToolButtonAction DirectSet2Story = new ToolButtonAction("Set height @ 2 stories", new ToolIcon("tag.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (vhManager_elements.hasMultipleSelectedVerticies())
            {
                for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                {
                    VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton) vhb;
                    ve3Dsb.getElement().sz = 6;
                }
            }
            else
            {
                Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
                element.sz = 6;
            }

            sendChangeMessage("Set Height: 6m (2 stories)");
        }
    };
    /**
     * Sets the height to 15 m, five stories, the same way.
     */
    ToolButtonAction DirectSet5Story = new ToolButtonAction("Set height @ 5 stories", new ToolIcon("tag.png"))
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (vhManager_elements.hasMultipleSelectedVerticies())
            {
                for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                {
                    VertexElement3DSelectorButton ve3Dsb = (VertexElement3DSelectorButton) vhb;
                    ve3Dsb.getElement().sz = 15;
                }
            }
            else
            {
                Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
                element.sz = 15;
            }

            sendChangeMessage("Set Height: 15m (5 stories)");
        }
    };

    /**
     * Axis selector used by the handle builders.
     */
    public static enum VectorDirection
    {

        X, Y, Z;

        /**
         * The isX/isY/isZ values are 1 or 0 and are used as multipliers that zero out the other
         * axes. For direction Y, isX() is 0, so an X offset times isX() drops out.
         */
        public int isX()
        {
            return this == X ? 1 : 0;
        }

        public int isY()
        {
            return this == Y ? 1 : 0;
        }

        public int isZ()
        {
            return this == Z ? 1 : 0;
        }
    }

    /**
     * Builds an 8 by 8 blue handle that resizes the selected element along one axis while dragged,
     * and snaps the size to the grid on release.
     */
    private JButton createNewSizeHandleButton(VertexHandleButton vertex, VectorDirection direction)
    {
        JButton handleButton = new JButton();
        handleButton.setToolTipText("Resize in the " + direction.toString() + " direction.");
        handleButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        handleButton.setBackground(Color.BLUE.darker());
        handleButton.setContentAreaFilled(true);
        handleButton.setOpaque(true);
        handleButton.setMargin(new Insets(2, 2, 2, 2));
        // The 8 pixel width is what lets add() route this button onto the pattern panel.
        handleButton.setBounds(0, 0, 8, 8);
        handleButton.setPreferredSize(new Dimension(8, 8));
        handleButton.setMinimumSize(new Dimension(8, 8));
        handleButton.setMaximumSize(new Dimension(8, 8));

        // A local class, so it captures the method's `direction` and `vertex` arguments. The press
        // point only marks that a drag is in progress.
        class ResizeMouseHandler extends MouseAdapter
        {

            public ResizeMouseHandler(VertexHandleButton vertexHandle, JButton resizeHandle)
            {
                this.vertexHandle = vertexHandle;
                this.resizeHandle = resizeHandle;
            }
            /**
             * The vertex handle the resize is measured from, and the resize button itself.
             */
            public VertexHandleButton vertexHandle = null;
            public JButton resizeHandle = null;
            private Point dragStart = null;

            /**
             * Drags that begin elsewhere, without a press on this handle, have no start point and
             * change nothing.
             */
            @Override
            public void mousePressed(MouseEvent evt)
            {
                dragStart = new Point(evt.getX(), evt.getY());
            }

            @Override
            public void mouseDragged(MouseEvent evt)
            {
                if (dragStart != null)
                {
                    // Mouse coordinates are relative to the resize button. Adding the button's
                    // position and subtracting the vertex button's position gives the pointer's
                    // pixel offset from the vertex button's top-left corner.
                    handleResizing(resizeHandle.getX() + evt.getX() - vertexHandle.getX(), resizeHandle.getY() + evt.getY() - vertexHandle.getY(), false);
                }

                jPattern3DPanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent evt)
            {
                if (dragStart != null)
                {
                    // The release runs the same update once more, with snapping turned on.
                    handleResizing(resizeHandle.getX() + evt.getX() - vertexHandle.getX(), resizeHandle.getY() + evt.getY() - vertexHandle.getY(), true);
                }

                jPattern3DPanel.repaint();
                dragStart = null;
            }

            /**
             * Turns the pointer's pixel offset into a scale factor for the element's size along
             * the handle's axis. Every selected element is scaled against the anchor, which is the
             * selected vertex's element.
             */
            private void handleResizing(int dmx, int dmy, boolean snap)
            {
                Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();

                // Groups are synced first so their sx and sy reflect their members before they are
                // used as divisors.
                if (element instanceof ElementGroup)
                {
                    ((ElementGroup) element).sync();
                }

                // The same latitude-based factor that spaces the grid converts pixels to metres.
                double pixPerM = Projection.Equirectangular.getMPerLongitudeAtLatitude(dp.getLatitude());
                // The factor is twice the offset in metres divided by the current size, because
                // the handle sits half a size from the centre. For example, a step of 2, a 30
                // pixel offset and sx 20 give 2*30/2 = 30 m, so the factor is 30/20 = 1.5.
                float x_prct = ((float) Math.abs(2 * dmx / pixPerM * direction.isX())) / (element.sx);
                float y_prct = ((float) Math.abs(2 * dmy / pixPerM * direction.isY())) / (element.sy);

                // Handle scaling of multiple elements first...
                if (vhManager_elements.hasMultipleSelectedVerticies())
                {
                    // Each selected element is scaled by the anchor's factor, with the anchor
                    // passed as the reference element.
                    for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                    {
                        Element3D vertexElement = ((VertexElement3DSelectorButton) vhb).getElement();

                        switch (direction)
                        {
                            case X:
                                vertexElement.scaleX(x_prct, element);
                                break;
                            case Y:
                                vertexElement.scaleY(y_prct, element);
                                break;
                        }
                    }
                }
                else
                {
                    // A single element is scaled with no reference element.
                    switch (direction)
                    {
                        case X:
                            element.scaleX(x_prct, null);
                            break;
                        case Y:
                            element.scaleY(y_prct, null);
                            break;
                    }

                }

                // Snapping runs only on release and only on the anchor's size along the dragged
                // axis. Because allowNegative is false, sizes below 0.5 become 0.5.
                if (snap)
                {
                    if (direction == VectorDirection.X)
                    {
                        element.sx = snapToGrid(element.sx, false); // don't allow element size to go below 0.5m...
                    }

                    if (direction == VectorDirection.Y)
                    {
                        element.sy = snapToGrid(element.sy, false); // don't allow element size to go below 0.5m...
                    }
                }

                // The handle is moved to match the new size, so it stays under the pointer's track
                // while dragging.
                resizeHandle.setLocation(getHandleLocation(vertex, direction, resizeHandle));

                sendChangeMessage("Size: (" + element.sx + "m," + element.sy + "m," + element.sz + "m)");
            }

            /**
             * Places the handle half the element's size from the vertex centre along its axis, at
             * least 25 pixels out, rotated by rx and centred on the handle's own size.
             */
            public java.awt.Point getHandleLocation(VertexHandleButton vertex, VectorDirection direction, JButton handleButton)
            {
                java.awt.Point location = new java.awt.Point();

                double pixPerM = Projection.Equirectangular.getMPerLongitudeAtLatitude(dp.getLatitude());
                Element3D element = ((VertexElement3DSelectorButton) vertex).getElement();

                if (element instanceof ElementGroup)
                {
                    ((ElementGroup) element).sync();
                }

                // For example, sx 20 and a step of 2 give 20 pixels, which is raised to 25. The Y
                // term is multiplied by isY() = 0 for an X handle.
                double x = Math.max(element.sx * pixPerM / 2, 25) * direction.isX();
                double y = Math.max(element.sy * pixPerM / 2, 25) * direction.isY();

                // A standard 2D rotation by rx. With rx = pi/2, the point (25, 0) moves to about
                // (0, 25), so the handle turns with the element.
                if (element.rx != 0)
                {
                    double xtemp = x;
                    x = x * Math.cos(element.rx) - y * Math.sin(element.rx);
                    y = y * Math.cos(element.rx) + xtemp * Math.sin(element.rx);
                }

                // The vertex centre is added and half the handle's size subtracted, so the
                // handle's centre lands on the computed point.
                location.x = (int) (x + vertex.getX() + vertex.getWidth() / 2 - handleButton.getWidth() / 2);
                location.y = (int) (y + vertex.getY() + vertex.getHeight() / 2 - handleButton.getHeight() / 2);

                return location;
            }
        }

        // One handler serves both press/release and drag events, since it must see all three.
        ResizeMouseHandler handleButtonListener = new ResizeMouseHandler(vertex, handleButton);
        handleButton.addMouseListener(handleButtonListener);
        handleButton.addMouseMotionListener(handleButtonListener);
        // Initial placement uses the same calculation as during drags.
        handleButton.setLocation(handleButtonListener.getHandleLocation(vertex, direction, handleButton));

        return handleButton;
    }

    /**
     * Builds a 6 by 6 green handle that orbits 15 pixels from the vertex centre at the element's
     * rx angle; dragging it rotates the selection toward the pointer.
     */
    private JButton createNewRotationHandleButton(VertexHandleButton vertexHandle, VectorDirection direction)
    {
        JButton rotateHandle = new JButton();
        rotateHandle.setToolTipText("Rotate in the " + direction.toString() + " direction.");
        rotateHandle.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        rotateHandle.setBackground(Color.GREEN.darker());
        rotateHandle.setContentAreaFilled(true);
        rotateHandle.setOpaque(true);
        rotateHandle.setMargin(new Insets(2, 2, 2, 2));
        // Six pixels wide, so add() routes it onto the pattern panel like the size handles.
        rotateHandle.setBounds(0, 0, 6, 6);
        rotateHandle.setPreferredSize(new Dimension(6, 6));
        rotateHandle.setMinimumSize(new Dimension(6, 6));
        rotateHandle.setMaximumSize(new Dimension(6, 6));

        // A local handler that, like the resize one, records a press so that only drags started on
        // this handle rotate anything.
        class RotateMouseHandler extends MouseAdapter
        {

            public RotateMouseHandler(VertexHandleButton vertexHandle, JButton rotateHandle)
            {
                this.vertexHandle = vertexHandle;
                this.rotateHandle = rotateHandle;
            }
            public VertexHandleButton vertexHandle = null;
            public JButton rotateHandle = null;
            private Point dragStart = null;

            @Override
            public void mousePressed(MouseEvent evt)
            {
                dragStart = new Point(evt.getX(), evt.getY());
            }

            @Override
            public void mouseDragged(MouseEvent evt)
            {
                if (dragStart != null)
                {
                    // The pointer position is converted to an offset from the vertex button's
                    // top-left corner before the angle is taken.
                    handleRotation(evt.getX() + rotateHandle.getX() - vertexHandle.getX(), evt.getY() + rotateHandle.getY() - vertexHandle.getY());
                }

                jPattern3DPanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent evt)
            {
                if (dragStart != null)
                {
                    handleRotation(evt.getX() + rotateHandle.getX() - vertexHandle.getX(), evt.getY() + rotateHandle.getY() - vertexHandle.getY());
                }

                jPattern3DPanel.repaint();
                dragStart = null;
                // On release all element handles are rebuilt, so the size handles pick up the new
                // rotation.
                vhManager_elements.matchHandlesToData();
            }

            /**
             * Rotates the selection so that the anchor's rx follows the pointer's angle around the
             * vertex.
             */
            private void handleRotation(int dmx, int dmy)
            {
                Element3D element = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();

                // atan2 gives the pointer angle in radians, with screen y pointing down.
                // Subtracting the current rx gives the step: for a pointer straight below, the
                // angle is pi/2, so an element at 0 gets a step of about 1.571.
                float delta_angle = (float) Math.atan2(dmy, dmx) - element.rx;

                // With several selected, each element is rotated by the same step with the anchor
                // as reference; a lone element rotates with no reference.
                if (vhManager_elements.hasMultipleSelectedVerticies())
                {
                    for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                    {
                        Element3D vertexElement = ((VertexElement3DSelectorButton) vhb).getElement();
                        vertexElement.rotate(delta_angle, element);
                    }
                }
                else
                {
                    element.rotate(delta_angle, null);
                }

                rotateHandle.setLocation(getHandleLocation(vertexHandle, direction, rotateHandle));

                sendChangeMessage("Rotation: " + Math.round(Math.toDegrees(element.rx)) + "deg");
            }

            /**
             * Puts the handle's centre 15 pixels from the vertex centre in the direction rx.
             */
            public java.awt.Point getHandleLocation(VertexHandleButton vertex, VectorDirection direction, JButton handleButton)
            {
                java.awt.Point location = new java.awt.Point();

                Element3D element = ((VertexElement3DSelectorButton) vertex).getElement();

                // The captured vertexHandle and rotateHandle are used here instead of the
                // parameters, which are used only to read the element.
                location.x = (int) (15 * Math.cos(element.rx) + vertexHandle.getX() + vertexHandle.getWidth() / 2 - rotateHandle.getWidth() / 2);
                location.y = (int) (15 * Math.sin(element.rx) + vertexHandle.getY() + vertexHandle.getHeight() / 2 - rotateHandle.getHeight() / 2);

                return location;
            }
        }

        RotateMouseHandler handleButtonListener = new RotateMouseHandler(vertexHandle, rotateHandle);
        rotateHandle.addMouseListener(handleButtonListener);
        rotateHandle.addMouseMotionListener(handleButtonListener);
        rotateHandle.setLocation(handleButtonListener.getHandleLocation(vertexHandle, direction, rotateHandle));

        return rotateHandle;
    }

    // Property: Materials
    JMenu jMaterialsSubMenu = new JMenu("Material");
    /**
     * The toolbar's material popup, filled by initMaterialMenu alongside the submenu above.
     */
    JPopupMenu jMaterialsPopupMenu = new JPopupMenu();
    ButtonGroup jMaterialsSubButtonGroup = new ButtonGroup();
    ButtonGroup jMaterialsPopupButtonGroup = new ButtonGroup();
    ToolIcon jMaterialsIcon = new ToolIcon("color_swatch.png");
    /**
     * Material given to newly added solid shapes; updated by every material menu pick.
     */
    private Material lastMaterial = Material.Unspecified;

    /**
     * Adds one check item per Material to the menu: items without a category go directly into the
     * menu, and the rest go into category submenus that are appended at the end.
     */
    private void initMaterialMenu(JComponent menu, ButtonGroup bg)
    {
        // Category submenus keyed by category, as used for the lookup below.
        Map<String, JMenu> categories = MaterialMenu.categories();

        for (final Material m : Material.values())
        {
            final Material menuMaterial = m;
            // The action command is the enum name; the visible text is a display label built from
            // it.
            JCheckBoxMenuItem mi = new JCheckBoxMenuItem(m.name());
            mi.setText(ArchitectureEditor.displayLabel(m.name()));
            mi.setActionCommand(m.name());
            mi.setFont(menu.getFont());
            mi.addActionListener(new ActionListener()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The material is applied only to Volume elements; other selected elements are
                    // skipped without a message.
                    if (vhManager_elements.hasMultipleSelectedVerticies())
                    {
                        for (VertexHandleButton vhb : vhManager_elements.getSelectedVerticies())
                        {
                            Element3D selectedElement = ((VertexElement3DSelectorButton) vhb).getElement();
                            if (selectedElement instanceof Volume)
                            {
                               Volume volume = (Volume)selectedElement;
                                volume.material(menuMaterial);
                            }
                        }
                    }
                    else
                    {
                        Element3D selectedElement = ((VertexElement3DSelectorButton) vhManager_elements.getSelectedVertex()).getElement();
                        if (selectedElement instanceof Volume)
                        {
                           Volume volume = (Volume)selectedElement;
                            volume.material(menuMaterial);
                        }
                    }

                    // Remembered even when no selected element was a Volume, so later shapes still
                    // get this material.
                    lastMaterial = menuMaterial;

                    sendChangeMessage("Material changed to " + menuMaterial.name() + ".");

                    vhManager_elements.matchHandlesToData();
                    repaint();
                }
            });
            // The button group lets only one material item in this menu be checked at a time.
            bg.add(mi);

            // Items whose category is not a key in the map would fail at get(); every category
            // must have a submenu.
            if (m.category() == null)
            {
                menu.add(mi);
            }
            else
            {
                categories.get(m.category()).add(mi);
            }
        }

        // Category submenus are added after all uncategorized items.
        categories.values().forEach(menu::add);
    }

    // All change messages pass through here.
    private void sendChangeMessage(String message)
    {
        // The message is shown in bright yellow and then faded by the timer.
        jChangeLabel.setText(message);
        jChangeLabel.setForeground(Color.YELLOW);

        // One timer is created lazily and restarted for each later message; restart() also runs a
        // timer that was stopped.
        if (timerForChangeMessage != null)
        {
            timerForChangeMessage.restart();
        }
        else
        {
            // Every 400 ms the colour is darkened, and Color.darker keeps 70% of each channel,
            // truncated. Yellow's red channel goes 255, 178, 124, 86, 60, 42, 29, 20, 14, 9, 6, 4,
            // 2, so the text clears after 12 ticks, about 4.8 s.
            timerForChangeMessage = new Timer(400, new ActionListener()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    jChangeLabel.setForeground(jChangeLabel.getForeground().darker());

                    // Once red has faded to 3 or less, the text is cleared and the timer stops
                    // until the next message.
                    if (jChangeLabel.getForeground().getRed() <= 3)
                    {
                        jChangeLabel.setText("");
                        timerForChangeMessage.stop();
                    }
                }
            });

            timerForChangeMessage.setRepeats(true);
            timerForChangeMessage.start();
        }

        // Any message which is sent will indicate that the data has changed and thus fire a datachange event!
        fireDataChange();
    }
    /**
     * Shared fade timer for the status label; null until the first message.
     */
    private Timer timerForChangeMessage = null;

    /**
     * Rounds a value to the nearest multiple of the selected snap step. When allowNegative is
     * false, results below 0.5 become 0.5: with a 2 m grid, 13.4 becomes 14, and with a 1 m grid a
     * size of 0.3 rounds to 0 and is raised to 0.5.
     */
    private float snapToGrid(float f, boolean allowNegative)
    {
        // The step comes from the selected snap item's action command.
        float snapGrid = Float.parseFloat(jSnapButtonGroup.getSelection().getActionCommand());

        // Determine clostest snap grid...
        f = Math.round(f / snapGrid) * snapGrid;
        // The 0.5 floor applies to sizes; positions pass true and may be zero or negative.
        if (!allowNegative && f < .5) // Limit position and size to 1/2 meter when not allowing negative adjustments
        {
            f = .5f;
        }
        return f;
    }
    // Variables used by the code.
    private Coordinate centerPoint = null;
    /**
     * The pattern being edited. It starts empty and is replaced, never copied, by setData.
     */
    private Pattern3D pattern = new Pattern3D();

    /**
     * This editor exposes its data only through getDataAsPattern3D.
     */
    @Override
    public AggregateRelationship getData()
    {
        // Always throws; callers must use getDataAsPattern3D instead.
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }

    public Pattern3D getDataAsPattern3D()
    {
        return pattern;
    }

    /**
     * Accepts structure data by editing its Pattern3D; any other non-null type is rejected.
     */
    @Override
    public void setData(AggregateRelationship data)
    {
        if (data == null)
        {
            // A null argument clears the pattern without re-matching handles or repainting.
            this.pattern = null;
        }
        else if (data instanceof StructureData)
        {
            // Delegates to the Pattern3D overload, so the editor works on the structure's own
            // pattern object.
            setData(((StructureData) data).pattern3D());
        }
        else
        {
            // Unsupported relationship types fail immediately instead of leaving the old pattern
            // in place silently.
            throw new IllegalArgumentException(this.getClass() + " Not supported yet.");
        }
    }

    /**
     * Replaces the edited pattern and rebuilds the handles and view to match it.
     */
    public void setData(Pattern3D data)
    {
        this.pattern = data;
        // The handles are rebuilt so none still point at elements of the previous pattern.
        vhManager_elements.matchHandlesToData();
        repaint();
    }
}
