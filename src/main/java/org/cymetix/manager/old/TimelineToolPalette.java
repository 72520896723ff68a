/*
 * Builds the "Timeline" tool palette: a Swing panel with a sunken box describing the current
 * timeline, a button that drops down a menu of timeline actions, and a "Quicklinks" area whose one
 * button moves the attached display to a fixed place and date. The display is held in a single
 * field set through setDisplay. The jump handler reads it back through getDisplay and writes a new
 * position into that display's DisplayPosition, so setDisplay must have been called before that
 * button is pressed. The whole form is built once, in the constructor, by initComponents.
 */
package org.cymetix.manager.old;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.Display2D;

public class TimelineToolPalette extends javax.swing.JPanel implements ToolPalette {

    /** Creates new form TimelineToolPalette */
    public TimelineToolPalette() {
        // All child components, popups and listeners are created here; every component field stays
        // null until this returns, so nothing may use them earlier.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jTimelineActionPopupMenu = new javax.swing.JPopupMenu();
        jBranchMenuItem = new javax.swing.JMenuItem();
        jCompareMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        jPanel4 = new javax.swing.JPanel();
        jTextArea1 = new javax.swing.JTextArea();
        jTimelineActionButton = new javax.swing.JButton();
        jCurrentTimelineLabel = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jJumpButton1 = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();

        // Icons are looked up on the classpath with getResource, which yields null for a path that
        // is not packaged, so each listed image must ship with the application.
        jBranchMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/arrow_branch.png"))); // NOI18N
        jBranchMenuItem.setText("Branch timeline");
        // A disabled item is shown greyed in the popup and cannot be chosen; the same holds for
        // the compare item below.
        jBranchMenuItem.setEnabled(false);
        jTimelineActionPopupMenu.add(jBranchMenuItem);

        jCompareMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/arrow_switch.png"))); // NOI18N
        jCompareMenuItem.setText("Compare to another timeline");
        jCompareMenuItem.setEnabled(false);
        jTimelineActionPopupMenu.add(jCompareMenuItem);
        jTimelineActionPopupMenu.add(jSeparator2);

        setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // A minimum width of 0 lets a container squeeze the palette horizontally while its height
        // stays at 145 pixels.
        setMinimumSize(new java.awt.Dimension(0, 145));
        // The name set here also answers ToolPalette.getName(), which the inherited
        // JComponent.getName() implements, so this palette reports itself as "Timeline".
        setName("Timeline");
        setPreferredSize(new java.awt.Dimension(800, 145));
        setLayout(new java.awt.GridBagLayout());

        jPanel4.setBackground(new java.awt.Color(153, 153, 153));
        // The panel looks sunken.
        jPanel4.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel4.setLayout(new java.awt.GridBagLayout());

        // Same grey as jPanel4; with setOpaque(false) below, the panel's own background shows
        // through instead of the text area painting one.
        jTextArea1.setBackground(new java.awt.Color(153, 153, 153));
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(3);
        jTextArea1.setText("The baseline timeline represents reality as best as possible, with real historical data.");
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Neither editable nor focusable, so keyboard traversal skips this read-only explanation.
        jTextArea1.setFocusable(false);
        // 2147483647 is Integer.MAX_VALUE, leaving the height unbounded while the width stays at
        // 100.
        jTextArea1.setMaximumSize(new java.awt.Dimension(100, 2147483647));
        jTextArea1.setMinimumSize(new java.awt.Dimension(100, 70));
        jTextArea1.setOpaque(false);
        jTextArea1.setPreferredSize(new java.awt.Dimension(100, 70));
        // Row 1 spanning both columns, with fill BOTH and both weights at 1.0, gives the text area
        // all spare room in jPanel4 below the label-and-button row.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel4.add(jTextArea1, gridBagConstraints);

        jTimelineActionButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/action.png"))); // NOI18N
        // setComponentPopupMenu opens the menu on the platform popup trigger, such as a right
        // click; the action listener added next opens the same menu on an ordinary click.
        jTimelineActionButton.setComponentPopupMenu(jTimelineActionPopupMenu);
        jTimelineActionButton.setMargin(new java.awt.Insets(2, 8, 2, 8));
        jTimelineActionButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTimelineActionButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel4.add(jTimelineActionButton, gridBagConstraints);

        jCurrentTimelineLabel.setBackground(new java.awt.Color(180, 180, 180));
        jCurrentTimelineLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/date.png"))); // NOI18N
        jCurrentTimelineLabel.setText("Baseline");
        jCurrentTimelineLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jCurrentTimelineLabel.setMaximumSize(new java.awt.Dimension(300, 18));
        jCurrentTimelineLabel.setMinimumSize(new java.awt.Dimension(120, 18));
        jCurrentTimelineLabel.setOpaque(true);
        jCurrentTimelineLabel.setPreferredSize(new java.awt.Dimension(120, 18));
        // Column 0 of row 0 with weightx 1.0 lets the label take the row's spare width, while the
        // button in column 1, with weight 0, keeps its preferred size at the east edge.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel4.add(jCurrentTimelineLabel, gridBagConstraints);

        // jPanel4 spans columns 0 and 1 over two rows. Spare width is shared between columns by
        // weight, so against jPanel3's 10.0 this box gets little: with 210 extra pixels, about 10
        // go here and 200 to jPanel3.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        add(jPanel4, gridBagConstraints);

        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel3.setLayout(new java.awt.GridBagLayout());

        jLabel5.setBackground(new java.awt.Color(204, 204, 255));
        // Style 0 is Font.PLAIN; the 9-point Dialog font keeps the caption small.
        jLabel5.setFont(new java.awt.Font("Dialog", 0, 9)); // NOI18N
        jLabel5.setText("Quicklinks");
        jLabel5.setOpaque(true);
        // Row 10 with weighty 1.0 and a SOUTHWEST anchor puts the caption at the bottom of
        // jPanel3, below the jump button in row 0, stretched across ten columns.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel3.add(jLabel5, gridBagConstraints);

        jJumpButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/date_go.png"))); // NOI18N
        // HTML text with a line break splits the label over two lines so the button stays narrow.
        jJumpButton1.setText("<html>Jump to<br>Assyria</html>");
        jJumpButton1.setToolTipText("Jump to the near east in 600BC");
        jJumpButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jJumpButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jPanel3.add(jJumpButton1, gridBagConstraints);

        // Column 2 with weightx 10.0 makes the quicklinks panel take most of the palette's spare
        // width.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        add(jPanel3, gridBagConstraints);

        // jPanel1 receives no children here; in column 10 with weightx 0 it keeps only its
        // preferred size plus 20-pixel insets on every side.
        jPanel1.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 20, 20);
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Shows the action menu with its top-left corner at x 0 and y equal to the button's height, so
     * it opens directly under the button.
     */
    private void jTimelineActionButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTimelineActionButtonActionPerformed
        jTimelineActionPopupMenu.show(jTimelineActionButton, 0, jTimelineActionButton.getHeight());
    }//GEN-LAST:event_jTimelineActionButtonActionPerformed

/**
 * Moves the attached display in place and time with one setLocation4D call. getDisplay() returns
 * whatever setDisplay stored, null by default, in which case this dereference throws
 * NullPointerException.
 */
private void jJumpButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jJumpButton1ActionPerformed
    DisplayPosition dpa = getDisplay().getDisplayPosition();
    // The coordinate receives radians, converted from the degree values 35.5 and 43.25; the date
    // -600 matches the button's tooltip of 600BC.
    dpa.setLocation4D(new Coordinate(Math.toRadians(35.5), Math.toRadians(43.25)), new CalendarDate.Editable(-600));
}//GEN-LAST:event_jJumpButton1ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem jBranchMenuItem;
    private javax.swing.JMenuItem jCompareMenuItem;
    private javax.swing.JLabel jCurrentTimelineLabel;
    private javax.swing.JButton jJumpButton1;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JButton jTimelineActionButton;
    private javax.swing.JPopupMenu jTimelineActionPopupMenu;
    // End of variables declaration//GEN-END:variables

    @Override
    public javax.swing.ImageIcon getPaletteIcon() {
        // Builds a new ImageIcon on every call from the same image the timeline label shows, so
        // each caller gets its own instance.
        return new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/date.png")); // NOI18N
    }
    
    private javax.swing.JComponent subToolPalette = null;

    /**
     * The display this palette controls; null until setDisplay is called.
     */
    private Display2D currentDisplay = null;

    @Override
    public Display2D getDisplay() { return currentDisplay; }

    /**
     * Only replaces the reference; a later jump acts on whichever display was set last.
     */
    @Override
    public void setDisplay(Display2D display) { currentDisplay = display; }
}
