/*
 * Shows a feature in a fixed header and a table, as a read-only sidebar pane. initComponents
 * builds a name label and close button in a header row, with a scrollable table filling the space
 * beneath it. A click on the close button is passed on as a "Close" ActionEvent to the single
 * registered close listener. Each listener kind has one slot: adding replaces the previous
 * listener, and removing clears the slot whatever argument is passed. A resize handler holds the
 * panel's height to its maximum size.
 */
package org.cymetix.manager.sidebar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import org.cymetix.manager.display.DisplayPosition;

/**
 * A read-only viewer for features.
 */
public class FeatureViewer extends javax.swing.JPanel implements SidebarFullPane, Sidebar.PartialHeightSidebar {

    /** Creates new form FeatureViewer */
    public FeatureViewer() {
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        jHeaderPanel = new javax.swing.JPanel();
        jNameLabel = new javax.swing.JLabel();
        jCloseButton = new javax.swing.JButton();
        jPropertiesPanel = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        // The maximum height of 32767 is the cap that formComponentResized reads back when it
        // limits the height.
        setMaximumSize(new java.awt.Dimension(250, 32767));
        setMinimumSize(new java.awt.Dimension(200, 30));
        setPreferredSize(new java.awt.Dimension(300, 610));
        // Clicks landing on the panel itself, outside its child components, are marked as
        // consumed.
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        // The resize listener gives formComponentResized a chance to shrink any height set above
        // the maximum.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        setLayout(new java.awt.GridBagLayout());

        jHeaderPanel.setLayout(new java.awt.BorderLayout());

        jNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18));
        jNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/294.png"))); // NOI18N
        jNameLabel.setText("Feature");
        jNameLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        jNameLabel.setIconTextGap(6);
        jHeaderPanel.add(jNameLabel, java.awt.BorderLayout.LINE_START);

        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Return to the search box.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setHorizontalAlignment(SwingConstants.RIGHT);
        jCloseButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jCloseButton.setIconTextGap(0);
        jCloseButton.setMargin(new java.awt.Insets(2, 0, 0, 2));
        jCloseButton.setVerticalAlignment(SwingConstants.TOP);
        jCloseButton.setVerticalTextPosition(SwingConstants.TOP);
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        jHeaderPanel.add(jCloseButton, java.awt.BorderLayout.LINE_END);

        // The header spans both grid columns in row 0 and takes all spare width, but it has no
        // vertical weight, so it keeps its preferred height.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jHeaderPanel, gridBagConstraints);

        jPropertiesPanel.setLayout(new java.awt.BorderLayout());

        // The table starts with four rows of nulls under four generic column titles.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane3.setViewportView(jTable1);

        jPropertiesPanel.add(jScrollPane3, java.awt.BorderLayout.CENTER);

        // With gridy left at RELATIVE, this goes in the row below the header, and weighty 1 gives
        // it all spare vertical space.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jPropertiesPanel, gridBagConstraints);
    }

    private void formMouseClicked(java.awt.event.MouseEvent evt) {
        // prevent click-thru (hopefully)
        evt.consume();
    }

    /**
     * A height of 40000 becomes 32767, the bounds are reset, and the panel is relaid out and
     * repainted. setBounds fires another resize, but the height then equals the cap, so the check
     * stops any further change.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
        // restrict maximum size
        int h = Math.min(getHeight(), getMaximumSize().height);
        if(h!=getHeight()) {
            setBounds(getX(), getY(), getWidth(), h);
            revalidate();
            repaint();
        }
    }

    /**
     * The event's source is this panel and its id is 0. With no close listener registered, the
     * click does nothing.
     */
    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if(closeListener!=null) {
            closeListener.actionPerformed(new ActionEvent(FeatureViewer.this, 0, "Close"));
        }
    }

    /* SidebarFullPane implementation */
    
    private DisplayPosition dp = null;
    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    /**
     * The position is only stored, and getDisplayPosition returns it, which is null until it is
     * set.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        DisplayPosition olddp = dp;
        dp = displayPosition;
    }

    private ActionListener closeListener = null;
    @Override
    public void addCloseListener(ActionListener listener) {
        // Only one close listener is kept, so registering a second one drops the first.
        closeListener = listener;
    }
    @Override
    public void removeCloseListener(ActionListener listener) {
        // The slot is cleared even when the given listener is not the one registered.
        closeListener = null;
    }
    
    private ActionListener resizeListener = null;
    @Override
    public void addResizeListener(ActionListener listener) {
        resizeListener = listener;
    }
    @Override
    public void removeResizeListener(ActionListener listener) {
        resizeListener = null;
    }
    
    private SidebarListener editListener = null;
    @Override
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }
    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    @Override
    public boolean getShouldBlockObjectSelections() {
        return false;
    }
    
    /**
     * Events are forwarded to whichever edit listener is registered when they arrive, so one must
     * be set before events reach this relay.
     */
    private final SidebarListener editRelayListener = new SidebarListener() {
        @Override
        public void actionPerformed(SidebarEvent e) {
            editListener.actionPerformed(e);
        }
        
    };
    
    
    
    // Variables declaration
    private javax.swing.JButton jCloseButton;
    private javax.swing.JPanel jHeaderPanel;
    private javax.swing.JLabel jNameLabel;
    private javax.swing.JPanel jPropertiesPanel;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTable jTable1;
}
