/*
 * Builds the "World" tool palette: a Swing panel split by a vertical separator into a baseline
 * area on the left and a history-cast subscription area on the right. The Baseline and
 * Reconstructed Baseline buttons each open their own popup menu, on an ordinary click through an
 * action listener or on the platform popup trigger. Layout is done with nested GroupLayouts, one
 * per area and one for the whole palette. The palette stores a Display2D through setDisplay and
 * returns it from getDisplay, but none of its handlers read it. The constructor builds the form
 * and then hides the reconstructed-baseline button.
 */
package org.cymetix.manager.old;

import org.cymetix.manager.display.render2d.Display2D;

public class WorldToolPalette extends javax.swing.JPanel implements ToolPalette {

    /** Creates new form WorldToolPalette */
    public WorldToolPalette() {
        // Must run before the next line, because jReconstructedBaselineButton only exists once
        // initComponents has created it.
        initComponents();

        // Hidden from the start; GroupLayout by default leaves invisible components out of the
        // layout, so the hidden button takes no room in the baseline row.
        jReconstructedBaselineButton.setVisible(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jBaselinePopupMenu = new javax.swing.JPopupMenu();
        jStatusMenuItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        jReconstructMenuItem = new javax.swing.JMenuItem();
        jReconstructedBaselinePopupMenu = new javax.swing.JPopupMenu();
        jStatusMenuItem1 = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        jSubmitMenuItem = new javax.swing.JMenuItem();
        jBaselinePanel = new javax.swing.JPanel();
        jBaselineButton = new javax.swing.JButton();
        jReconstructedBaselineButton = new javax.swing.JButton();
        jNewSimButton = new javax.swing.JButton();
        jNewGameButton = new javax.swing.JButton();
        jStatusLabel = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jHistoryCastPanel = new javax.swing.JPanel();
        jDummyHistoryCastButton = new javax.swing.JButton();
        jNewHistoryCastButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        // The status item is disabled, so the popup shows it greyed as a message rather than a
        // choice; the separator then divides it from the action below.
        jStatusMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/error.png"))); // NOI18N
        jStatusMenuItem.setText("Baseline is empty.");
        jStatusMenuItem.setEnabled(false);
        jBaselinePopupMenu.add(jStatusMenuItem);
        jBaselinePopupMenu.add(jSeparator2);

        jReconstructMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/arrow_undo.png"))); // NOI18N
        jReconstructMenuItem.setText("Reconstruct baseline...");
        jReconstructMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jReconstructMenuItemActionPerformed(evt);
            }
        });
        jBaselinePopupMenu.add(jReconstructMenuItem);

        // Same pattern for the reconstructed baseline's popup: a disabled status line, a
        // separator, then a submit item that is also disabled and so cannot be chosen.
        jStatusMenuItem1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/arrow_branch.png"))); // NOI18N
        jStatusMenuItem1.setText("User reconstruction of the baseline");
        jStatusMenuItem1.setEnabled(false);
        jReconstructedBaselinePopupMenu.add(jStatusMenuItem1);
        jReconstructedBaselinePopupMenu.add(jSeparator3);

        jSubmitMenuItem.setText("Submit this at the new baseline...");
        jSubmitMenuItem.setEnabled(false);
        jReconstructedBaselinePopupMenu.add(jSubmitMenuItem);

        setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // Also the value ToolPalette.getName() returns, through the inherited
        // JComponent.getName().
        setName("World");
        setPreferredSize(new java.awt.Dimension(800, 150));

        jBaselineButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/world_delete.png"))); // NOI18N
        jBaselineButton.setText("Baseline");
        // The popup opens on the platform popup trigger, such as a right click, and the listener
        // below opens it on a normal click, so both gestures give the same menu.
        jBaselineButton.setComponentPopupMenu(jBaselinePopupMenu);
        jBaselineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBaselineButtonActionPerformed(evt);
            }
        });

        jReconstructedBaselineButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/world.png"))); // NOI18N
        // The HTML break puts the text on two lines to fit the 132-pixel width fixed in the layout
        // below.
        jReconstructedBaselineButton.setText("<html>Reconstructed<br>Baseline");
        jReconstructedBaselineButton.setComponentPopupMenu(jReconstructedBaselinePopupMenu);
        jReconstructedBaselineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jReconstructedBaselineButtonActionPerformed(evt);
            }
        });

        jNewSimButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/world_add.png"))); // NOI18N
        jNewSimButton.setText("New simulation...");
        jNewSimButton.setToolTipText("Create a new simulation by branching the baseline.");
        // LEADING alignment keeps icon and text at the start edge once the layout widens these
        // buttons to a common width.
        jNewSimButton.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);

        jNewGameButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/world_add.png"))); // NOI18N
        jNewGameButton.setText("New game...");
        jNewGameButton.setToolTipText("Create a new game by branching the baseline then taking control of a single object.");
        jNewGameButton.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);

        // Style 0 is Font.PLAIN; if the named family is not installed, Java substitutes its
        // default logical font.
        jStatusLabel.setFont(new java.awt.Font("DejaVu LGC Sans", 0, 10)); // NOI18N
        jStatusLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/error.png"))); // NOI18N
        jStatusLabel.setText("There is no baseline on history.example");

        // Each child must appear in both the horizontal and the vertical group, or GroupLayout
        // throws when the panel is laid out.
        javax.swing.GroupLayout jBaselinePanelLayout = new javax.swing.GroupLayout(jBaselinePanel);
        jBaselinePanel.setLayout(jBaselinePanelLayout);
        // Horizontally, Baseline is fixed at 122 pixels and Reconstructed Baseline at 132, then a
        // gap of at least 26 absorbs all spare width and pushes the New simulation/New game column
        // to the right edge. That column is a non-resizable parallel group whose members may grow
        // to Short.MAX_VALUE, so both buttons take the width of the wider one. The status label
        // runs beneath the whole row.
        jBaselinePanelLayout.setHorizontalGroup(
            jBaselinePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jBaselinePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jBaselinePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jBaselinePanelLayout.createSequentialGroup()
                        .addComponent(jBaselineButton, javax.swing.GroupLayout.PREFERRED_SIZE, 122, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jReconstructedBaselineButton, javax.swing.GroupLayout.PREFERRED_SIZE, 132, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 26, Short.MAX_VALUE)
                        .addGroup(jBaselinePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jNewGameButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jNewSimButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(jStatusLabel))
                .addContainerGap())
        );
        // Vertically the two baseline buttons sit in a non-resizable parallel group with unbounded
        // maximum height, so they stretch to the height of the New simulation and New game stack
        // beside them; the status label follows, and the closing gap of at least 16 takes any
        // spare height.
        jBaselinePanelLayout.setVerticalGroup(
            jBaselinePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jBaselinePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jBaselinePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jBaselineButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jReconstructedBaselineButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jBaselinePanelLayout.createSequentialGroup()
                        .addComponent(jNewSimButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jNewGameButton)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jStatusLabel)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        // Vertical orientation lets the separator divide the two areas side by side; its height is
        // fixed at 82 pixels in the top-level layout.
        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);

        jDummyHistoryCastButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/feed.png"))); // NOI18N
        jDummyHistoryCastButton.setText("Space2100");
        jDummyHistoryCastButton.setToolTipText("HistoryCast");
        // Disabled, so the feed entry is shown but cannot be clicked.
        jDummyHistoryCastButton.setEnabled(false);

        jNewHistoryCastButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/feed_add.png"))); // NOI18N
        jNewHistoryCastButton.setText("Subscribe...");

        jLabel1.setFont(new java.awt.Font("DejaVu LGC Sans", 0, 10)); // NOI18N
        jLabel1.setText("New version available...");

        javax.swing.GroupLayout jHistoryCastPanelLayout = new javax.swing.GroupLayout(jHistoryCastPanel);
        jHistoryCastPanel.setLayout(jHistoryCastPanelLayout);
        // Horizontally the 116-pixel feed button and the Subscribe button are separated by a gap
        // of at least 48 that takes all spare width, pinning Subscribe to the right; the version
        // label sits below them at the leading edge.
        jHistoryCastPanelLayout.setHorizontalGroup(
            jHistoryCastPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jHistoryCastPanelLayout.createSequentialGroup()
                .addGroup(jHistoryCastPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jHistoryCastPanelLayout.createSequentialGroup()
                        .addComponent(jDummyHistoryCastButton, javax.swing.GroupLayout.PREFERRED_SIZE, 116, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 48, Short.MAX_VALUE)
                        .addComponent(jNewHistoryCastButton))
                    .addComponent(jLabel1))
                .addContainerGap())
        );
        // Vertically the feed button is fixed at 65 pixels beside the Subscribe button, with the
        // label underneath and a trailing gap that absorbs extra height.
        jHistoryCastPanelLayout.setVerticalGroup(
            jHistoryCastPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jHistoryCastPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jHistoryCastPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jNewHistoryCastButton)
                    .addComponent(jDummyHistoryCastButton, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Top level: the baseline area keeps its preferred width, then come the separator and an
        // 18-pixel gap, and the history-cast area takes whatever width remains because its maximum
        // is Short.MAX_VALUE. Vertically both areas stretch to the palette's full height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jBaselinePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jHistoryCastPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jBaselinePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jHistoryCastPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 82, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

private void jReconstructMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jReconstructMenuItemActionPerformed
    
}//GEN-LAST:event_jReconstructMenuItemActionPerformed

private void jBaselineButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBaselineButtonActionPerformed
    // Shows the baseline menu anchored at x 0 and y equal to the button's height, directly below
    // the button.
    jBaselinePopupMenu.show(jBaselineButton,0,jBaselineButton.getHeight());
}//GEN-LAST:event_jBaselineButtonActionPerformed

private void jReconstructedBaselineButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jReconstructedBaselineButtonActionPerformed
    // Same placement for the reconstructed baseline menu; while the button stays hidden, as the
    // constructor leaves it, no click can reach this handler.
    jReconstructedBaselinePopupMenu.show(jReconstructedBaselineButton,0,jReconstructedBaselineButton.getHeight());
}//GEN-LAST:event_jReconstructedBaselineButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBaselineButton;
    private javax.swing.JPanel jBaselinePanel;
    private javax.swing.JPopupMenu jBaselinePopupMenu;
    private javax.swing.JButton jDummyHistoryCastButton;
    private javax.swing.JPanel jHistoryCastPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton jNewGameButton;
    private javax.swing.JButton jNewHistoryCastButton;
    private javax.swing.JButton jNewSimButton;
    private javax.swing.JMenuItem jReconstructMenuItem;
    private javax.swing.JButton jReconstructedBaselineButton;
    private javax.swing.JPopupMenu jReconstructedBaselinePopupMenu;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JLabel jStatusLabel;
    private javax.swing.JMenuItem jStatusMenuItem;
    private javax.swing.JMenuItem jStatusMenuItem1;
    private javax.swing.JMenuItem jSubmitMenuItem;
    // End of variables declaration//GEN-END:variables
    
    @Override
    public javax.swing.ImageIcon getPaletteIcon() {
        // Builds a fresh ImageIcon from the classpath on each call, using the same picture as the
        // Reconstructed Baseline button; getResource returns null if that image is not packaged.
        return new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/world.png")); // NOI18N
    }
    
    private javax.swing.JComponent subToolPalette = null;

    /**
     * The display this palette is attached to; null until setDisplay runs, and only getDisplay
     * reads it.
     */
    private Display2D currentDisplay = null;

    @Override
    public Display2D getDisplay() { return currentDisplay; }

    /**
     * Only overwrites the reference; none of the palette's controls change when the display does.
     */
    @Override
    public void setDisplay(Display2D display) { currentDisplay = display; }
}
