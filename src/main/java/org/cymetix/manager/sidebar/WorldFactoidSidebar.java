/*
 * Shows the current world's user factoids in a Swing tree, together with that world's submitted
 * and archived factoid files, and offers actions on the selected entry. The constructor sets up
 * the tree, restores the filter choices from preferences and builds the tree with initFactoidList.
 * It then starts a background sync of submission status. initFactoidList discards and rebuilds the
 * whole tree model on every call, using the nested WorldNode root to order factoids and to sort
 * submissions into four status folders whose contents load only when a folder entry is expanded. A
 * world listener rebuilds the tree on submission, injection and world-switch events, and closing
 * the filter popup saves the filters and rebuilds as well. Selection changes decide which buttons
 * show, based on whether the row is a factoid, a submission file or an archive.
 */
package org.cymetix.manager.sidebar;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.SubmissionManagementUtilities;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.kernal.io.file.ArchiveFile;
import org.cymetix.kernal.io.file.SubmissionFile;
import org.cymetix.kernal.io.file.WorldXMLFile;
import org.cymetix.kernal.io.operation.XMLFactoidReader;
import org.cymetix.kernal.io.operation.XMLFactoidRepair;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.object.action.DeleteFactoidAction;
import org.cymetix.manager.object.view.list.MicroFactoidCellRenderer;
import org.cymetix.manager.util.DialogFrame;
import org.cymetix.manager.util.FactoidTransferHandler;
import org.cymetix.manager.util.view.FileBrowser;

/**
 * Sidebar pane holding the current world, the filter popup and the tree; it talks to the rest of
 * the application only through Directory, the world listener and the SidebarFullPane methods.
 */
public class WorldFactoidSidebar extends javax.swing.JPanel implements SidebarFullPane {
    public WorldFactoidSidebar() {
        initComponents();
        // The world must be set before initFactoidList runs, since that method dereferences it;
        // the world listener replaces it later when the world switches.
        this.world = Directory.getCurrentWorld();
        world.addWorldListener(worldListener);

        jEditsTree.setCellRenderer(new MicroFactoidCellRenderer());
        // Drag support gets suppliers for the single selected factoid and for every selected
        // factoid; the third supplier always yields null.
        jEditsTree.setTransferHandler(new FactoidTransferHandler(this::getSelectedFactoid, this::getSelectedFactoids, () -> { return null; }));

        jScrollPane.setViewportBorder(null);

        // These buttons stay hidden until a selection calls for them; jEditsTreeValueChanged shows
        // and hides them from then on.
        jApproveButton.setVisible(false);
        jArchiveButton.setVisible(false);
        // Shown only when the world's name is exactly "For Review", and checked once here, so a
        // later world switch does not change it.
        jAddSubmissionForReviewButton.setVisible(Directory.getCurrentWorld().name().equals("For Review"));
        jSeeOnWebButton.setVisible(false);
        jOpenFileButton.setVisible(false);

        // Replaces the bitmap icon set in initComponents with a 12 by 12 SVG icon.
        jOpenFileButton.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg", 12, 12));

        // Filters have to be restored before the first list build, because initFactoidList reads
        // the check boxes and radio buttons directly.
        initFilters();
        initFactoidList();
        // The approve handler repeats this same call, with the same arguments, on its follow-up
        // timers.
        SubmissionManagementUtilities.syncSubmissionStatusInBackground(world, 1, 0, 1);

        // The filter panel lives inside the popup, which the toggle button opens and closes.
        jPopup.add(jFilterPanel);
        jPopup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {}

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                // Deselecting the toggle keeps it in step with the closed popup; the rebuild
                // afterwards applies any filter changed while the popup was open.
                jSelectorToggleButton.setSelected(false);
                saveFilters();
                initFactoidList();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
                // A cancelled popup is treated like a closed one, so its filter changes are saved
                // and applied too.
                jSelectorToggleButton.setSelected(false);
                saveFilters();
                initFactoidList();
            }
        });
    }

    /**
     * Removing the listener stops a removed sidebar from rebuilding on world events and keeps the
     * world from holding on to it.
     */
    public void removeNotify() {
        if (world != null)
            world.removeWorldListener(worldListener);
        super.removeNotify();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jFilterPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jShowMyFactoidsRadioButton = new javax.swing.JRadioButton();
        jAllFactoidsRadioButton = new javax.swing.JRadioButton();
        jSeparator1 = new javax.swing.JSeparator();
        jShowSubmissionsCheckBox = new javax.swing.JCheckBox();
        jShowTypeFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowVoidsCheckBox = new javax.swing.JCheckBox();
        jShowCitationsCheckBox = new javax.swing.JCheckBox();
        jShowMetadataCheckBox = new javax.swing.JCheckBox();
        jSeparator2 = new javax.swing.JSeparator();
        jLabel2 = new javax.swing.JLabel();
        jSortByRecencyRadioButton = new javax.swing.JRadioButton();
        jSortByFactoidDateRadioButton = new javax.swing.JRadioButton();
        jSortByObjectNameRadioButton = new javax.swing.JRadioButton();
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jCountLabel = new javax.swing.JLabel();
        jSelectorToggleButton = new javax.swing.JToggleButton();
        jScrollPane = new javax.swing.JScrollPane();
        jEditsTree = new javax.swing.JTree();
        jActionsPanel = new javax.swing.JPanel();
        jMainActionsPanel = new javax.swing.JPanel();
        jSubmitButton = new javax.swing.JButton();
        jApproveButton = new javax.swing.JButton();
        jLearnMoreButton = new javax.swing.JButton();
        jArchiveButton = new javax.swing.JButton();
        jAddSubmissionForReviewButton = new javax.swing.JButton();
        jSmallActionsPanel = new javax.swing.JPanel();
        jOpenFileButton = new javax.swing.JButton();
        jDeleteButton = new javax.swing.JButton();
        jSeeOnWebButton = new javax.swing.JButton();
        jGoButton = new javax.swing.JButton();

        // The filter panel takes the look and feel's list background so the popup matches the
        // tree.
        jFilterPanel.setBackground(UIManager.getDefaults().getColor("List.background"));
        jFilterPanel.setEnabled(false);
        jFilterPanel.setMinimumSize(new java.awt.Dimension(250, 250));
        jFilterPanel.setPreferredSize(new java.awt.Dimension(256, 350));
        jFilterPanel.setLayout(new java.awt.GridLayout(15, 1, 0, 2));

        jLabel1.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        jLabel1.setText(" Filter:");
        jFilterPanel.add(jLabel1);

        // buttonGroup1 makes the two "show" choices exclusive; the "all factoids" choice is
        // disabled just below, and initFactoidList reads neither one.
        buttonGroup1.add(jShowMyFactoidsRadioButton);
        jShowMyFactoidsRadioButton.setSelected(true);
        jShowMyFactoidsRadioButton.setText("Show only my factoids");
        jFilterPanel.add(jShowMyFactoidsRadioButton);

        buttonGroup1.add(jAllFactoidsRadioButton);
        jAllFactoidsRadioButton.setText("Show all factoids");
        jAllFactoidsRadioButton.setEnabled(false);
        jFilterPanel.add(jAllFactoidsRadioButton);

        jFilterPanel.add(jSeparator1);

        // These initial selections are overwritten by the stored preferences in initFilters.
        jShowSubmissionsCheckBox.setSelected(true);
        jShowSubmissionsCheckBox.setText("Show submissions to the website?");
        jFilterPanel.add(jShowSubmissionsCheckBox);

        jShowTypeFactoidsCheckBox.setText("Show type factoids?");
        jFilterPanel.add(jShowTypeFactoidsCheckBox);

        jShowVoidsCheckBox.setText("Show voids?");
        jFilterPanel.add(jShowVoidsCheckBox);

        jShowCitationsCheckBox.setText("Show citations?");
        jFilterPanel.add(jShowCitationsCheckBox);

        jShowMetadataCheckBox.setText("Show metadata like subtypes?");
        jFilterPanel.add(jShowMetadataCheckBox);

        jFilterPanel.add(jSeparator2);

        jLabel2.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        jLabel2.setText(" Sort:");
        jFilterPanel.add(jLabel2);

        // buttonGroup2 makes the three sort choices exclusive; initFactoidList checks them in the
        // order recency, factoid date, object name.
        buttonGroup2.add(jSortByRecencyRadioButton);
        jSortByRecencyRadioButton.setSelected(true);
        jSortByRecencyRadioButton.setText("By recent edit dates");
        jFilterPanel.add(jSortByRecencyRadioButton);

        buttonGroup2.add(jSortByFactoidDateRadioButton);
        jSortByFactoidDateRadioButton.setText("By factoid dates");
        jFilterPanel.add(jSortByFactoidDateRadioButton);

        buttonGroup2.add(jSortByObjectNameRadioButton);
        jSortByObjectNameRadioButton.setText("By object name");
        jFilterPanel.add(jSortByObjectNameRadioButton);

        // Width is capped at 250 while the height is effectively unbounded; formComponentResized
        // enforces the height cap after each resize.
        setMaximumSize(new java.awt.Dimension(250, 32767));
        setMinimumSize(new java.awt.Dimension(200, 30));
        // Clicks on the panel itself go to formMouseClicked, which only consumes them.
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        setLayout(new java.awt.BorderLayout());

        // Header row: the factoid count sits on the left and the filter toggle on the right.
        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jCountLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 10));
        jCountLabel.setText("0 factoids");
        jCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 4, 0, 0));
        jPanel1.add(jCountLabel, java.awt.BorderLayout.WEST);

        jSelectorToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10));
        jSelectorToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png")));
        jSelectorToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jSelectorToggleButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        // Presses that come within 1200 ms of the previous one do not produce another action
        // event.
        jSelectorToggleButton.setMultiClickThreshhold(1200L);
        jSelectorToggleButton.setName(""); // NOI18N
        // The item listener does the real work of opening and closing the popup; the action
        // handler below is empty.
        jSelectorToggleButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jSelectorToggleButtonItemStateChanged(evt);
            }
        });
        jSelectorToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSelectorToggleButtonActionPerformed(evt);
            }
        });
        jPanel1.add(jSelectorToggleButton, java.awt.BorderLayout.EAST);

        add(jPanel1, java.awt.BorderLayout.NORTH);

        jScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // With no horizontal scroll bar, long rows are clipped to the sidebar width.
        jScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

        jEditsTree.setFont(new java.awt.Font("Helvetica Neue", 0, 12));
        // With the root hidden, the root's children appear as the top rows;
        // jDeleteButtonActionPerformed depends on this when it treats tree level 1 as the user's
        // own entries.
        jEditsTree.setRootVisible(false);
        jEditsTree.setShowsRootHandles(true);
        jEditsTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jEditsTreeMouseClicked(evt);
            }
        });
        jEditsTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                jEditsTreeValueChanged(evt);
            }
        });
        // Expanding a node can load its children on demand; collapsing does nothing.
        jEditsTree.addTreeWillExpandListener(new javax.swing.event.TreeWillExpandListener() {
            public void treeWillCollapse(javax.swing.event.TreeExpansionEvent evt) throws javax.swing.tree.ExpandVetoException {
            }
            public void treeWillExpand(javax.swing.event.TreeExpansionEvent evt) throws javax.swing.tree.ExpandVetoException {
                jEditsTreeTreeWillExpand(evt);
            }
        });
        jScrollPane.setViewportView(jEditsTree);

        add(jScrollPane, java.awt.BorderLayout.CENTER);

        // The bottom area has a row of main buttons above a row of smaller link-style buttons.
        jActionsPanel.setLayout(new java.awt.BorderLayout());

        jMainActionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 4));

        jSubmitButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
        jSubmitButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/028.png")));
        jSubmitButton.setText("SUBMIT");
        jSubmitButton.setToolTipText("Submit the factoids you have edited to the website to be included in the baseline world that everyone sees.");
        jSubmitButton.setIconTextGap(8);
        jSubmitButton.setMargin(new java.awt.Insets(8, 20, 8, 20));
        jSubmitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSubmitButtonActionPerformed(evt);
            }
        });
        jMainActionsPanel.add(jSubmitButton);

        jApproveButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14));
        jApproveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/028.png")));
        jApproveButton.setText("APPROVE");
        jApproveButton.setToolTipText("Move this submission file to the approved folder and open the website to approve it.");
        jApproveButton.setIconTextGap(8);
        jApproveButton.setMargin(new java.awt.Insets(8, 20, 8, 20));
        jApproveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jApproveButtonActionPerformed(evt);
            }
        });
        jMainActionsPanel.add(jApproveButton);

        jLearnMoreButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jLearnMoreButton.setForeground(new java.awt.Color(0, 0, 255));
        jLearnMoreButton.setText("  Learn more...");
        jLearnMoreButton.setToolTipText("Learn more about submitting your factoids to the Running Reality web site.");
        jLearnMoreButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jLearnMoreButton.setBorderPainted(false);
        jLearnMoreButton.setContentAreaFilled(false);
        jLearnMoreButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jLearnMoreButtonActionPerformed(evt);
            }
        });
        jMainActionsPanel.add(jLearnMoreButton);

        jArchiveButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jArchiveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/291.png")));
        jArchiveButton.setText("Archive");
        jArchiveButton.setContentAreaFilled(false);
        jMainActionsPanel.add(jArchiveButton);

        jAddSubmissionForReviewButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jAddSubmissionForReviewButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png")));
        jAddSubmissionForReviewButton.setText("ADD");
        jAddSubmissionForReviewButton.setToolTipText("Add a submission for review by ID code");
        jAddSubmissionForReviewButton.setContentAreaFilled(false);
        jAddSubmissionForReviewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddSubmissionForReviewButtonActionPerformed(evt);
            }
        });
        jMainActionsPanel.add(jAddSubmissionForReviewButton);

        jActionsPanel.add(jMainActionsPanel, java.awt.BorderLayout.PAGE_START);

        // Small buttons with zero gaps, packed to the left.
        jSmallActionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        jOpenFileButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jOpenFileButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/094.png")));
        jOpenFileButton.setText("OPEN FILE");
        jOpenFileButton.setToolTipText("Delete the selected factoid.");
        jOpenFileButton.setBorderPainted(false);
        jOpenFileButton.setContentAreaFilled(false);
        jOpenFileButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
        jOpenFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jOpenFileButtonActionPerformed(evt);
            }
        });
        jSmallActionsPanel.add(jOpenFileButton);

        jDeleteButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jDeleteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/017.png")));
        jDeleteButton.setText("REMOVE");
        jDeleteButton.setToolTipText("Delete the selected factoid.");
        jDeleteButton.setBorderPainted(false);
        jDeleteButton.setContentAreaFilled(false);
        jDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDeleteButtonActionPerformed(evt);
            }
        });
        jSmallActionsPanel.add(jDeleteButton);

        jSeeOnWebButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jSeeOnWebButton.setForeground(new java.awt.Color(0, 0, 255));
        jSeeOnWebButton.setText("See details...");
        jSeeOnWebButton.setToolTipText("See the details of this submission on the Running Reality web site.");
        jSeeOnWebButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jSeeOnWebButton.setBorderPainted(false);
        jSeeOnWebButton.setContentAreaFilled(false);
        jSeeOnWebButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSeeOnWebButtonActionPerformed(evt);
            }
        });
        jSmallActionsPanel.add(jSeeOnWebButton);

        jGoButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11));
        jGoButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png")));
        jGoButton.setText("GOTO");
        jGoButton.setBorderPainted(false);
        jGoButton.setContentAreaFilled(false);
        jGoButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jGoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jGoButtonActionPerformed(evt);
            }
        });
        jSmallActionsPanel.add(jGoButton);

        jActionsPanel.add(jSmallActionsPanel, java.awt.BorderLayout.CENTER);

        add(jActionsPanel, java.awt.BorderLayout.PAGE_END);
    }//GEN-END:initComponents

    private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
        // The click is only marked as consumed; nothing else happens.
        evt.consume();
    }//GEN-LAST:event_formMouseClicked

    private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
        // Clamps the height to the maximum height of 32767. For example, if the layout makes the
        // panel 40000 high, the bounds are reset to 32767 and the panel is laid out and repainted;
        // any height at or under the cap is left alone.
        int h = Math.min(getHeight(), getMaximumSize().height);
        if (h != getHeight()) {
            setBounds(getX(), getY(), getWidth(), h);
            revalidate();
            repaint();
        }
    }//GEN-LAST:event_formComponentResized

    private void jEditsTreeValueChanged(javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_jEditsTreeValueChanged
        // Both buttons start out disabled, so every selection change begins from the same state
        // and only a factoid row turns them back on.
        jGoButton.setEnabled(false);
        jDeleteButton.setEnabled(false);

        Object selected = null;
        Object parent = null;
        // With no selection, getSelectionPath returns null and the exception is swallowed, leaving
        // both values null; that case falls through to the last branch below.
        try {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent();
            selected = node.getUserObject();
            parent = ((DefaultMutableTreeNode) node.getParent()).getUserObject();
        } catch (Exception e) {}

        // Only Factoid rows enable GOTO and REMOVE; folder labels, "Loading..." and "None" rows
        // hold strings and leave the buttons disabled.
        if (selected != null && !(selected instanceof String)) {
            if (selected instanceof Factoid f) {
                jGoButton.setEnabled(true);
                jDeleteButton.setEnabled(true);
            }
        }

        // Three modes: a submission file or a row inside one; an archive or a row inside one;
        // otherwise the user's own entries. Status folders hold strings, so selecting a folder
        // lands in the last branch.
        if (selected instanceof SubmissionFile || parent instanceof SubmissionFile) {
            // Approval needs the submission node itself to be selected, not a factoid inside it,
            // with PENDING status while the current world is "For Review".
            if (selected instanceof SubmissionFile sf &&
                    sf.getStatus() == Submission.Status.PENDING &&
                    Directory.getCurrentWorld().name().equals("For Review"))
                jApproveButton.setVisible(true);
            else
                jApproveButton.setVisible(false);
            jArchiveButton.setVisible(true);
            jArchiveButton.setEnabled(true);
            jSubmitButton.setVisible(false);
            jLearnMoreButton.setVisible(false);
            // A factoid inside a submission had REMOVE enabled above; this disables it again,
            // because only entries from the user's own file can be removed.
            jDeleteButton.setEnabled(false);
            jSeeOnWebButton.setVisible(true);
            jOpenFileButton.setVisible(true);

        } else if (selected instanceof ArchiveFile || parent instanceof ArchiveFile) {
            jApproveButton.setVisible(false);
            jArchiveButton.setVisible(true);
            jArchiveButton.setEnabled(false);
            jSubmitButton.setVisible(false);
            jLearnMoreButton.setVisible(false);
            jDeleteButton.setEnabled(false);
            jSeeOnWebButton.setVisible(false);
            jOpenFileButton.setVisible(false);

        } else {
            // For the user's own entries, the submit and learn-more controls come back, and OPEN
            // FILE opens the user's own factoid file.
            jApproveButton.setVisible(false);
            jArchiveButton.setVisible(false);
            jSubmitButton.setEnabled(true);
            jSubmitButton.setVisible(true);
            jLearnMoreButton.setVisible(true);
            jSeeOnWebButton.setVisible(false);
            jOpenFileButton.setVisible(true);
        }
    }//GEN-LAST:event_jEditsTreeValueChanged

    private void jSubmitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSubmitButtonActionPerformed
        // Any exception from the submit call shows its message in an error dialog.
        try {
            SubmissionManagementUtilities.submit();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Submission Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jSubmitButtonActionPerformed

    private void jGoButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jGoButtonActionPerformed
        // Navigates the main display to the selected factoid's object as it was on the factoid's
        // date. Any failure, such as an empty selection, is ignored without a message; a double
        // click on the tree does the same thing.
        try {
            Object selected = ((DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent()).getUserObject();
            if (selected != null && selected instanceof Factoid f) {
                RRObject o = Directory.getCurrentWorld().object(f.object);
                DisplayPositionAction a = new DisplayPositionAction(o.stateOn(f.date));

                ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(a);
            }
        } catch (Exception e) {
        }
    }//GEN-LAST:event_jGoButtonActionPerformed

    /**
     * Used by the transfer handler. It looks only at the first selected path and returns empty
     * when nothing is selected or that row is not a factoid.
     */
    private Optional<Factoid> getSelectedFactoid() {
        try {
            Object selected = ((DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent()).getUserObject();
            if (selected instanceof Factoid f) {
                return Optional.of(f);
            }
        } catch (Exception e) {}

        return Optional.empty();
    }

    /**
     * Collects the factoids from every selected path at any depth, skipping rows that are not
     * factoids. With no selection it returns an empty list, never null.
     */
    private java.util.List<Factoid> getSelectedFactoids() {
        ArrayList<Factoid> factoids = new ArrayList<>();

        TreePath[] paths = jEditsTree.getSelectionPaths();

        if (paths == null) return factoids;

        for (TreePath path : paths) {
            Object last = path.getLastPathComponent();
            if (last instanceof DefaultMutableTreeNode node && node.getUserObject() instanceof Factoid f)
                factoids.add(f);
        }

        return factoids;
    }

    private void jDeleteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDeleteButtonActionPerformed
        // Shows a wait cursor on the window while the factoids are deleted; it is reset at the end
        // of the method.
        getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            TreePath[] paths = jEditsTree.getSelectionPaths();
            if (paths == null || paths.length == 0)
                return;

            java.util.List<Factoid> factoids = new ArrayList<>();
            boolean hasOther = false;

            // Only top-level entries can be removed from the user's factoid file
            for (TreePath p : paths) {
                Object last = p.getLastPathComponent();
                if (last instanceof DefaultMutableTreeNode n) {
                    // Level 1 means a direct child of the hidden world root. Factoids nested under
                    // an object-name node, when sorting by object, or under a submission are at
                    // deeper levels and are skipped.
                    if (n.getLevel() == 1) {
                        Object user = n.getUserObject();
                        if (user instanceof Factoid f)
                            factoids.add(f);

                        else if (user instanceof Void || user instanceof Citation) {
                            // Voids and citations are only noted here, so the user can be told why
                            // nothing was removed.
                            hasOther = true;
                        }
                    }
                }
            }

            // The message appears only when nothing removable was selected and at least one void
            // or citation was. A selection of just folder labels falls through and removes
            // nothing, without a message.
            if (factoids.isEmpty() && hasOther) {
                JOptionPane.showMessageDialog(this,
                    "No factoids selected for removal. \n\nNote: Voids and Citations must be \nremoved by manually editing \nthe factoid file.",
                    "Remove", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Each factoid is removed from its object in the current world through
            // DeleteFactoidAction. If one fails, the loop stops and any deletions already made
            // stay done.
            for(Factoid f : factoids) {
                RRObject o = Directory.getCurrentWorld().object(f.object);
                new DeleteFactoidAction(o, f).perform();
            }

            // Clearing the selection fires jEditsTreeValueChanged, which disables GOTO and REMOVE
            // again.
            jEditsTree.clearSelection();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Can not delete all the selected factoids.", "Factoid Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }

        getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }//GEN-LAST:event_jDeleteButtonActionPerformed

    private void jEditsTreeTreeWillExpand(javax.swing.event.TreeExpansionEvent evt) throws javax.swing.tree.ExpandVetoException {//GEN-FIRST:event_jEditsTreeTreeWillExpand
        // Any node whose user object is a WorldXMLFile gets its factoids loaded the first time it
        // expands.
        Object o = evt.getPath().getLastPathComponent();

        if (o instanceof DefaultMutableTreeNode node && node.getUserObject() instanceof WorldXMLFile file)
            initFactoidListFromXMLSubmissionFile(file, node);
    }//GEN-LAST:event_jEditsTreeTreeWillExpand

    private void jSeeOnWebButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSeeOnWebButtonActionPerformed
        // Opens the selected submission, or the submission that contains the selected row, on the
        // website. Any exception, including an empty selection, shows the network error dialog.
        try {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent());
            Object selected = node.getUserObject();
            Object parent = ((DefaultMutableTreeNode) node.getParent()).getUserObject();

            if (selected != null && selected instanceof Submission) {
                WebSite.openSubmission((Submission) selected);
            } else if (parent != null && parent instanceof Submission) {
                WebSite.openSubmission((Submission) parent);
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Can not connect to the \nRunning Reality website.", "Network Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jSeeOnWebButtonActionPerformed

    private void jSelectorToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jSelectorToggleButtonItemStateChanged
        // Keeps the popup's visibility in step with the toggle; the popup listener deselects the
        // toggle when the popup closes by some other means.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            jPopup.setVisible(false);

        } else if (evt.getStateChange() == ItemEvent.SELECTED) {
            // Places the popup below the button with its right edge lined up with the button's.
            // For example, a 60-wide button and a popup 256 wide give x = 60 - 256 = -196, so the
            // popup extends to the left.
            jPopup.show(jSelectorToggleButton, jSelectorToggleButton.getWidth() - jPopup.getPreferredSize().width, jSelectorToggleButton.getHeight());
        }
    }//GEN-LAST:event_jSelectorToggleButtonItemStateChanged

    private void jSelectorToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSelectorToggleButtonActionPerformed
    }//GEN-LAST:event_jSelectorToggleButtonActionPerformed

    private void jLearnMoreButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jLearnMoreButtonActionPerformed
        // A failure to open the page shows the network error dialog.
        try {
            WebSite.openProjectsHowToSubmit();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Can not connect to the \nRunning Reality website.", "Network Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jLearnMoreButtonActionPerformed

    private void jOpenFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jOpenFileButtonActionPerformed
        // The file opened is the selected submission's file, the file of the submission that
        // contains the selected row, or the user's own factoid XML file for anything else. It
        // opens in an editable browser inside a wide dialog.
        try {
            Source fileToUse = null;

            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent());
            Object selected = node.getUserObject();
            Object parent = ((DefaultMutableTreeNode) node.getParent()).getUserObject();

            if (selected instanceof SubmissionFile sf) {
                fileToUse = sf.getSource();

            } else if (parent instanceof SubmissionFile sf) {
                fileToUse = sf.getSource();

            } else {
                WorldPersistence persistence = world.persistence();
                fileToUse = persistence.myFactoidsXMLFile().getSource();
            }

            FileBrowser fb = new FileBrowser();
            fb.setFile(fileToUse);
            fb.setEditable(true);
            DialogFrame.showWide(fb, ApplicationFrame.getApplicationFrame().getRootPane(), "Factoid XML File");

        } catch (IOException ex) {
            // An IOException, such as one from looking up the user's file, is reported; any other
            // exception, including an empty selection, is ignored.
            JOptionPane.showMessageDialog(null, "Could not identify world XML files: " + ex.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();

        } catch (Exception e) {}
    }//GEN-LAST:event_jOpenFileButtonActionPerformed

    private void jEditsTreeMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jEditsTreeMouseClicked
        // A double click, or a popup-trigger click, does the same navigation as the GOTO button.
        if (evt.isPopupTrigger() || evt.getClickCount() > 1) {
            try {
                Object selected = ((DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent()).getUserObject();
                if (selected != null && selected instanceof Factoid f) {
                    RRObject o = Directory.getCurrentWorld().object(f.object);
                    DisplayPositionAction a = new DisplayPositionAction(o.stateOn(f.date));
                    ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(a);
                }
            } catch (Exception e) {
            }
        }
    }//GEN-LAST:event_jEditsTreeMouseClicked

    private void jApproveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jApproveButtonActionPerformed
        // Approves a PENDING submission by copying its file into the installed submissions folder.
        // For example, ID 42 from user ana becomes submission.42_ana.xml. The copy throws if that
        // file already exists, and the IOException handler below reports it.
        try {
            DefaultMutableTreeNode node = ((DefaultMutableTreeNode) jEditsTree.getSelectionPath().getLastPathComponent());
            Object selected = node.getUserObject();

            if (selected instanceof SubmissionFile sf && sf.getStatus() == Submission.Status.PENDING) {
                Files.copy(
                        sf.getSource().toFile().toPath(),
                        new InstalledFile("factoids/submissions/submission."+sf.getID()+"_"+sf.getUser()+".xml").toFile().toPath());

                // Reuses the see-on-web handler, so the website opens at the submission that was
                // just copied.
                jSeeOnWebButtonActionPerformed(evt);

                // Re-sync the submission status a few times while the approval goes through on the website
                for (int delay : new int[]{20000, 40000, 60000}) {
                    // Each timer fires only once and runs on the Swing event thread. All three
                    // start together, so the syncs happen 20, 40 and 60 seconds after the click,
                    // not 20, 60 and 120.
                    Timer updateTimer = new Timer(delay, e -> SubmissionManagementUtilities.syncSubmissionStatusInBackground(world, 1, 0, 1));
                    updateTimer.setRepeats(false);
                    updateTimer.start();
                }
            }

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "Could not identify world XML files: " + ex.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();

        } catch (Exception e) {}
    }//GEN-LAST:event_jApproveButtonActionPerformed

    private void jAddSubmissionForReviewButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddSubmissionForReviewButtonActionPerformed
        // Any exception's message is shown in a website error dialog.
        try {
            SubmissionManagementUtilities.synchronizeSubmissionForReview();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jAddSubmissionForReviewButtonActionPerformed

    /**
     * Components created in initComponents; the constructor and the event handlers change their
     * visibility and state after that.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.JPanel jActionsPanel;
    private javax.swing.JButton jAddSubmissionForReviewButton;
    private javax.swing.JRadioButton jAllFactoidsRadioButton;
    private javax.swing.JButton jApproveButton;
    private javax.swing.JButton jArchiveButton;
    private javax.swing.JLabel jCountLabel;
    private javax.swing.JButton jDeleteButton;
    private javax.swing.JTree jEditsTree;
    private javax.swing.JPanel jFilterPanel;
    private javax.swing.JButton jGoButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JButton jLearnMoreButton;
    private javax.swing.JPanel jMainActionsPanel;
    private javax.swing.JButton jOpenFileButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane;
    private javax.swing.JButton jSeeOnWebButton;
    private javax.swing.JToggleButton jSelectorToggleButton;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JCheckBox jShowCitationsCheckBox;
    private javax.swing.JCheckBox jShowMetadataCheckBox;
    private javax.swing.JRadioButton jShowMyFactoidsRadioButton;
    private javax.swing.JCheckBox jShowSubmissionsCheckBox;
    private javax.swing.JCheckBox jShowTypeFactoidsCheckBox;
    private javax.swing.JCheckBox jShowVoidsCheckBox;
    private javax.swing.JPanel jSmallActionsPanel;
    private javax.swing.JRadioButton jSortByFactoidDateRadioButton;
    private javax.swing.JRadioButton jSortByObjectNameRadioButton;
    private javax.swing.JRadioButton jSortByRecencyRadioButton;
    private javax.swing.JButton jSubmitButton;

    /**
     * Popup that holds jFilterPanel; it is filled and given its close listener in the constructor.
     */
    private JPopupMenu jPopup = new JPopupMenu();
    /**
     * Set by the sidebar host through setDisplayPosition and returned by getDisplayPosition.
     */
    private DisplayPosition dp = null;
    private ChangeListener dp_listener = null;

    /**
     * Rebuilds the tree whenever the world's submissions change or factoids are injected into it.
     */
    private final WorldListener worldListener = new WorldListener() {
        @Override
        public void worldChanged(WorldEvent e) {
            if (e instanceof WorldEvent.WorldSubmissionChangeEvent) {
                initFactoidList();
            }
            if (e instanceof WorldEvent.WorldInjectionEvent) {
                initFactoidList();
            }
            if (e instanceof WorldEvent.WorldSwitchEvent) {
                // Detaching from the old world before replacing it keeps that world from notifying
                // this sidebar afterwards; the tree is then rebuilt for the new world.
                world.removeWorldListener(this);
                world = Directory.getCurrentWorld();
                world.addWorldListener(this);
                initFactoidList();
            }
        }
    };

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition dp) {
        // Stores the new position; the old value is read but nothing is done with it.
        DisplayPosition olddp = this.dp;
        this.dp = dp;
    }

    /**
     * Holds one listener at a time: adding replaces any earlier one, and removing clears it
     * whatever argument is passed. The resize and edit listeners below work the same way.
     */
    private ActionListener closeListener = null;

    @Override
    public void addCloseListener(ActionListener listener) {
        closeListener = listener;
    }

    @Override
    public void removeCloseListener(ActionListener listener) {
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
     * The world the tree shows; the constructor and the world-switch event set it.
     */
    private World world = null;

    /**
     * Public way to force a full rebuild, for example after outside changes that do not fire a
     * world event.
     */
    public void updateList() {
        initFactoidList();
    }

    private void initFactoidList() {
        // A fresh root is built on every call, so the status folders and "Loading..." placeholders
        // start over each time.
        WorldNode worldNode = new WorldNode();
        worldNode.setUserObject(world);

        long factoid_user_total_count = 0L;
        long factoid_showing_count = 0L;

        world.factoidDatabase().getCount();

        // Only a world that is neither baseline nor empty has a user factoid file; any other world
        // shows a single "No user factoids" row and disables submit.
        if (!world.isBaseline() && !world.isEmpty()) {
            WorldPersistence persistence = world.persistence();
            try {
                XMLFactoidReader r = new XMLFactoidReader(persistence.myFactoidsXMLFile().getSource());
                // Notes are always added to the root; voids, citations and subtypes are added only
                // when their check boxes are selected, and none of them follow the sort choice.
                r.addNoteReadListener(n -> worldNode.add(new DefaultMutableTreeNode(n)));
                r.addVoidReadListener(v -> {
                    if (jShowVoidsCheckBox.isSelected())
                        worldNode.add(new DefaultMutableTreeNode(v));
                });
                r.addCitationReadListener(c -> {
                    if (jShowCitationsCheckBox.isSelected())
                        worldNode.add(new DefaultMutableTreeNode(c));
                });
                r.addSubTypeReadListener(subtype -> {
                    if (jShowMetadataCheckBox.isSelected()) {
                        DefaultMutableTreeNode subtypeNode = new DefaultMutableTreeNode(subtype);
                        worldNode.add(subtypeNode);
                        // Of a subtype's styles, only the first is shown, as a child row.
                        if (subtype.hasStyles())
                            subtypeNode.add(new DefaultMutableTreeNode(subtype.getStyles().iterator().next()));
                    }
                });

                // The total counts every factoid read, while the shown count leaves out metadata
                // factoids when type factoids are hidden. For example, 10 factoids of which 3 are
                // metadata, with the box cleared, give "Showing 7 of 10 factoids".
                while (r.hasMoreFactoids()) {
                    Optional<Factoid> f = r.readFactoid();
                    if (f.isPresent()) {
                        factoid_user_total_count++;
                        if (f.get().isMetaData() && !jShowTypeFactoidsCheckBox.isSelected())
                            continue;

                        factoid_showing_count++;
                        // Each shown factoid goes into the tree by the selected sort; the radio
                        // group lets only one of these branches match.
                        if (jSortByRecencyRadioButton.isSelected())
                            worldNode.addByRecency(f.get());
                        else if (jSortByFactoidDateRadioButton.isSelected())
                            worldNode.addByDate(f.get());
                        else if (jSortByObjectNameRadioButton.isSelected())
                            worldNode.addByObject(f.get());
                    }
                }

                jCountLabel.setText("Showing " + factoid_showing_count + " of " + factoid_user_total_count + " factoids");

            } catch (IOException | XMLFactoidRepair.XMLFactoidFileNeedsRepairException ioe) {
                // If reading fails or the file needs repair, a "My Factoids" row is added and the
                // count is reported as unknown; rows added before the failure stay, and the
                // submission folders below are still built.
                worldNode.add(new DefaultMutableTreeNode("My Factoids"));
                jCountLabel.setText("Unknown # of factoids");
            }

            // The status folders come after the user's own entries, in a fixed order: pending,
            // accepted, declined, archived.
            if (jShowSubmissionsCheckBox.isSelected()) {
                worldNode.addSubmissionStatusFolders();

                // Newest submissions first
                persistence.submittedXMLFiles().stream()
                        .peek(submission -> {
                            try {
                                submission.readHeader();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .sorted((s1, s2) -> s2.getSubmissionDate().compareTo(s1.getSubmissionDate()))
                        .forEachOrdered(submission -> worldNode.addSubmission(submission));

                // Archives are listed in the order persistence returns them, without sorting.
                for (ArchiveFile archive : persistence.archivedXMLFiles())
                    worldNode.addArchive(archive);

                // This runs after all submissions and archives are added, so the counts in the
                // folder names are final.
                worldNode.addCountsToSubmissionFolderNames();
                // Submit needs at least one factoid in the user's file, counting hidden metadata
                // factoids too; if submissions are not shown, the submit state is left as it was.
                jSubmitButton.setEnabled(factoid_user_total_count > 0L);
            }

        } else {
            worldNode.add(new DefaultMutableTreeNode("No user factoids"));
            jSubmitButton.setEnabled(false);
        }

        // Replacing the model drops the old expansion state and selection.
        DefaultTreeModel treemodel = new DefaultTreeModel(worldNode);
        jEditsTree.setModel(treemodel);
        jEditsTree.repaint();
    }

    /**
     * Fills an expanded submission or archive node with the factoids from its file, in read order
     * with no sorting, using the same void, citation, subtype and type-factoid filters as the main
     * list.
     */
    private void initFactoidListFromXMLSubmissionFile(WorldXMLFile submission, DefaultMutableTreeNode submissionNode) {
        // Only load once, replacing the "Loading..." placeholder
        if (submissionNode.getChildCount() == 1 && submissionNode.getFirstChild().toString().equals("Loading...")) {
            // The placeholder is removed before reading, so a later expansion skips loading even
            // if this read fails.
            submissionNode.removeAllChildren();
            try {
                int factoid_total_count = 0;
                int factoid_showing_count = 0;

                XMLFactoidReader r = new XMLFactoidReader(submission.getSource());
                r.addNoteReadListener(n -> submissionNode.add(new DefaultMutableTreeNode(n)));
                r.addVoidReadListener(v -> {
                    if (jShowVoidsCheckBox.isSelected())
                        submissionNode.add(new DefaultMutableTreeNode(v));
                });
                r.addCitationReadListener(c -> {
                    if (jShowCitationsCheckBox.isSelected())
                        submissionNode.add(new DefaultMutableTreeNode(c));
                });
                r.addSubTypeReadListener(subtype -> {
                    if (jShowMetadataCheckBox.isSelected())
                        submissionNode.add(new DefaultMutableTreeNode(subtype));
                });

                while (r.hasMoreFactoids()) {
                    Optional<Factoid> f = r.readFactoid();
                    if (f.isPresent()) {
                        factoid_total_count++;
                        // Hidden metadata factoids are counted but not added, as in
                        // initFactoidList.
                        if (f.get().isMetaData() && !jShowTypeFactoidsCheckBox.isSelected())
                            continue;

                        factoid_showing_count++;
                        submissionNode.add(new DefaultMutableTreeNode(f.get()));
                    }
                }

            } catch (IOException | XMLFactoidRepair.XMLFactoidFileNeedsRepairException ioe) {
                // If reading fails, a single "Unknown # of factoids" row is added after any rows
                // already read.
                submissionNode.add(new DefaultMutableTreeNode("Unknown # of factoids"));
            }
        }
    }

    /**
     * Root node of the tree. It places factoids by date or under object-name groups and keeps the
     * four status folders that submissions and archives go into.
     */
    class WorldNode extends DefaultMutableTreeNode {

        public void addByRecency(Factoid f) {
            // Appends in the order the reader returns the factoids, without comparing dates.
            add(new DefaultMutableTreeNode(f));
        }

        public void addByDate(Factoid f) {
            // Inserts before the first factoid child dated after f, so equal dates keep their
            // arrival order. For example, children dated 1800, 1850 and 1900 with a new 1850 give
            // index 2, just before 1900.
            int i = getIndexByDate(f.date, this);
            if (i == getChildCount())
                add(new DefaultMutableTreeNode(f));
            else
                insert(new DefaultMutableTreeNode(f), i);
        }

        public void addByObject(Factoid f) {
            // Scans the root's children for the name node equal to the factoid's object, creating
            // and appending one the first time that object is seen; the factoid then goes into
            // that group in date order.
            DefaultMutableTreeNode nameNode = null;

            Enumeration<?> e = children();
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (n.getUserObject() instanceof Name && ((Name) n.getUserObject()).equals(f.object))
                    nameNode = n;
            }

            if (nameNode == null) {
                nameNode = new DefaultMutableTreeNode(f.object);
                add(nameNode);
            }

            int i = getIndexByDate(f.date, nameNode);
            if (i == nameNode.getChildCount())
                nameNode.add(new DefaultMutableTreeNode(f));
            else
                nameNode.insert(new DefaultMutableTreeNode(f), i);
        }

        // Index of the first factoid child dated after the given date, or the child count if none
        private int getIndexByDate(CalendarDate date, DefaultMutableTreeNode node) {
            // A null date, or a node with no children, gives index 0, so an undated factoid goes
            // first. Children with a null date or a non-factoid object never stop the scan.
            if (date == null || node.getChildCount() == 0)
                return 0;

            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(i);
                if (n.getUserObject() instanceof Factoid) {
                    CalendarDate f_date = ((Factoid) n.getUserObject()).date;
                    if (f_date != null && f_date.after(date))
                        return i;
                }
            }
            return node.getChildCount();
        }

        /**
         * Folder indexes are fixed: 0 pending, 1 accepted, 2 declined (RETURNED status), 3
         * archived. addSubmission and addArchive depend on this order.
         */
        private final DefaultMutableTreeNode[] submissionStatusFolder = {
                new DefaultMutableTreeNode("Pending Review"),
                new DefaultMutableTreeNode("Accepted"),
                new DefaultMutableTreeNode("Declined"),
                new DefaultMutableTreeNode("Archived")};

        public void addSubmissionStatusFolders() {
            for (DefaultMutableTreeNode n : submissionStatusFolder)
                add(n);
        }

        public void addSubmission(SubmissionFile submission) {
            // The "Loading..." child gives the node an expand handle and is the marker
            // initFactoidListFromXMLSubmissionFile looks for before loading.
            DefaultMutableTreeNode submissionNode = new DefaultMutableTreeNode(submission);
            DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode("Loading...");
            submissionNode.add(loadingNode);

            switch (submission.getStatus()) {
                case PENDING:
                    submissionStatusFolder[0].add(submissionNode);
                    break;
                case ACCEPTED:
                    submissionStatusFolder[1].add(submissionNode);
                    break;
                case RETURNED:
                    submissionStatusFolder[2].add(submissionNode);
                    break;
                // Statuses other than PENDING, ACCEPTED and RETURNED are not placed in any folder,
                // so such submissions do not appear.
                default:
                    break;
            }
        }

        public void addArchive(ArchiveFile archive) {
            // Every archive goes into the Archived folder with its own placeholder, so it also
            // loads on demand.
            DefaultMutableTreeNode archiveNode = new DefaultMutableTreeNode(archive);
            DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode("Loading...");
            archiveNode.add(loadingNode);
            submissionStatusFolder[3].add(archiveNode);
        }

        public void addCountsToSubmissionFolderNames() {
            for (DefaultMutableTreeNode n : submissionStatusFolder) {
                // The count is taken before the "None" row is added, so an empty folder shows 0.
                // For example, two pending submissions turn "Pending Review" into "Pending Review
                // (2)".
                n.setUserObject(n.getUserObject() + " (" + n.getChildCount() + ")");
                if (n.getChildCount() == 0)
                    n.add(new DefaultMutableTreeNode("None"));
            }
        }
    }

    /**
     * Filter choices are kept in a preferences node for this class, so they carry over between
     * runs.
     */
    private final Preferences prefs = IOUtilities.getPreferences(WorldFactoidSidebar.class);

    /**
     * Restores the nine filter settings. By default, submissions are shown and sorting is by
     * recency; everything else is off.
     */
    private void initFilters() {
        jShowCitationsCheckBox.setSelected(prefs.getBoolean("showCitations", false));
        jShowMyFactoidsRadioButton.setSelected(prefs.getBoolean("showMyFactoids", false));
        jShowSubmissionsCheckBox.setSelected(prefs.getBoolean("showSubmissions", true));
        jShowTypeFactoidsCheckBox.setSelected(prefs.getBoolean("showTypes", false));
        jShowVoidsCheckBox.setSelected(prefs.getBoolean("showVoids", false));
        jShowMetadataCheckBox.setSelected(prefs.getBoolean("showMetadata", false));
        // In a ButtonGroup, setSelected(false) cannot clear a selected button, so only a true
        // value changes the sort. For example, stored date true and recency false leave the date
        // sort selected.
        jSortByFactoidDateRadioButton.setSelected(prefs.getBoolean("sortByFactoidDate", false));
        jSortByObjectNameRadioButton.setSelected(prefs.getBoolean("sortByObjectName", false));
        jSortByRecencyRadioButton.setSelected(prefs.getBoolean("sortByRecency", true));
    }

    /**
     * Writes all nine settings; called each time the filter popup closes.
     */
    private void saveFilters() {
        prefs.putBoolean("showCitations", jShowCitationsCheckBox.isSelected());
        prefs.putBoolean("showMyFactoids", jShowMyFactoidsRadioButton.isSelected());
        prefs.putBoolean("showSubmissions", jShowSubmissionsCheckBox.isSelected());
        prefs.putBoolean("showTypes", jShowTypeFactoidsCheckBox.isSelected());
        prefs.putBoolean("showVoids", jShowVoidsCheckBox.isSelected());
        prefs.putBoolean("showMetadata", jShowMetadataCheckBox.isSelected());
        prefs.putBoolean("sortByFactoidDate", jSortByFactoidDateRadioButton.isSelected());
        prefs.putBoolean("sortByObjectName", jSortByObjectNameRadioButton.isSelected());
        prefs.putBoolean("sortByRecency", jSortByRecencyRadioButton.isSelected());
    }
}
