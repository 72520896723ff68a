/*
 * Builds and drives a Swing sidebar that composes one proposed factoid for one world object and
 * hands it to the current agent. The object, display position, relationship class and mode flags
 * feed determineEditorPlugin, which picks or keeps an Editor plugin, mounts it in the content
 * panel and wires its date, citation and in-map listeners back into the sidebar. The sidebar's
 * date follows the display position while linked; otherwise it comes from the date popup, the
 * editor's own date or an existing factoid. Done walks a chain of confirmation dialogs, proposes
 * voids and then the factoids from createFactoids, and finally tears down the in-map controls and
 * fires the single close listener. The configureFor… methods set the mode flags and button
 * visibility before setRelationshipClass, because that call rebuilds the editor.
 */
package org.cymetix.manager.object.edit;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.DataAccessor;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.DuplicationAssistant;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.selector.DateSelector;
import org.cymetix.manager.util.selector.MultiObjectPopupController;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.LocationEditor;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.TerritoryEditor;

/**
  * A Sidebar for creating a Factoid.
  *
  * ({@code public void setDate(CalendarDate date)} is provided to allow an application to directly set the date.
  * <br>
  * {@code public List<Factoid> createFactoids()} is provided to create factoids based on the contents of the sidebar which can be injected into a datastore using the proposal system.
  * <br>
  * Closing the sidebar triggers the close {@code ActionListener}.
  */
public final class FactoidEditorSidebar extends javax.swing.JPanel implements SidebarFullPane {

    /**
      * Allocate a FactoidEditorSidebar.
      */
    public FactoidEditorSidebar() {
        // Builds every child component and the GridBag layout before anything below touches a
        // field; all the later calls read fields created here.
        initComponents();
        // Void, Close, Clear and the note pane stay hidden until a configureFor… method picks
        // which buttons this use of the sidebar needs.
        jVoidButton.setVisible(false);
        jCloseButton.setVisible(false);
        jClearButton.setVisible(false);
        jNoteScrollPane.setVisible(false);
        // Replaces the date popup made in initComponents with one whose DateSelector carries a
        // listener and the current link flag.
        initDatePopup();
        // No object is set yet at this point, so this call returns at once and the multi-object
        // controls keep their initComponents state.
        initMultiObjectPopup(null, null, null);
        // Enter anywhere in the focused window runs the Done handler, with all of its confirmation
        // dialogs, while Done is shown and enabled.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "done");
        getActionMap().put("done", new AbstractAction(){public void actionPerformed(ActionEvent e){if (jSaveButton.isVisible() && jSaveButton.isEnabled()) jSaveButtonActionPerformed(e);}});
    }

    public FactoidEditorSidebar(RRObject object, DisplayPosition dp) {
        // setObject runs first, but determineEditorPlugin needs both an object and a display
        // position, so the editor plugin is actually built during the setDisplayPosition call that
        // follows.
        this();
        setObject(object);
        setDisplayPosition(dp);
    }
    public FactoidEditorSidebar(RRObject object, List<RRObject> multiselect, DisplayPosition dp) {
        // The chained constructor has already chosen jEditor, so the multi-selection editor below
        // can read its type to decide whether to show its buttons.
        this(object, dp);
        // The multi-selection in-map editor is seeded with the objects selected in the map; a
        // non-empty selection makes createFactoids duplicate the first factoid for each of them.
        jMultiSelectionInMapEditor = new FactoidMultiInMapEditor(object, multiselect);
        jMultiSelectionInMapEditor.putClientProperty("creator", getClass().getSimpleName() + " constructor");
        jMultiSelectionInMapEditor.setButtonDisabledIfObjectAlreadyExists(false);
        jMultiSelectionInMapEditor.setShowButtons(!(jEditor instanceof LinkEditor));
        jMultiSelectionInMapEditor.addSelectionListener(e -> configureMultiObjectLabel());
        // Registered on the world control layer right away so the extra selection is visible at
        // once; removeNotify and the close handlers take it back off.
        ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(jMultiSelectionInMapEditor);
        configureMultiObjectLabel();
    }

    /**
     * Called from the constructor and again whenever the date link changes, because the selector's
     * jump flag is copied only when the popup is built.
     */
    private void initDatePopup() {
        jDatePopupMenu = new javax.swing.JPopupMenu();
        DateSelector selector = new DateSelector();
        selector.setJumpToSelectedDate(isDateLinkedToDisplayPosition());
        jDatePopupMenu.add(selector);
        jDatePopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {}
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                jDatePopupButton.setSelected(false);
                // While the date is linked, nothing is copied from the selector here; the
                // sidebar's date then changes only through the display position's change listener.
                if (!isDateLinkedToDisplayPosition()) {
                    setDate(selector.getCalendarDate());
                }
            }
            // Cancelling only resets the toggle, so the selector's date is thrown away.
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {jDatePopupButton.setSelected(false);}
        });
    }

    /**
     * Runs when the sidebar leaves its parent. Controls placed on the shared world control layer
     * are not children of this panel, so they are removed here by hand; otherwise they would stay
     * on the map after the sidebar is gone.
     */
    @Override
    public void removeNotify() {
        if (jEditor != null && jEditor instanceof EditorWithAnInMapEditor && ((EditorWithAnInMapEditor)jEditor).getInMapEditor() != null) {
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(((EditorWithAnInMapEditor)jEditor).getInMapEditor());
        }
        if (jMultiSelectionInMapEditor != null) {
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
        }
        if (jMultiSelectionPopupController != null) {
            jMultiSelectionPopupController.setShowingInMapEditor(false);
        }
        super.removeNotify();
    }

    /**
     * Builds the fixed layout. GridBag rows run top to bottom: titlebar (0), control panel (2),
     * "Factoid Data" label (10), editor scroll pane (11), citation label with the Add Note button
     * in column 1 (20), citation selector (21–22) and note pane (25). The gaps between row numbers
     * have no effect on spacing.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        jDatePopupMenu = new javax.swing.JPopupMenu();
        jMultiSelectionPopupMenu = new javax.swing.JPopupMenu();
        jTitlebar = new javax.swing.JPanel();
        jObjectTitlebarLabel = new javax.swing.JLabel();
        jCloseTitlebarButton = new javax.swing.JButton();
        jControlPanel = new javax.swing.JPanel();
        jProposalPanel = new javax.swing.JPanel();
        jActionLabel = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jDateLabel = new javax.swing.JLabel();
        jDatePopupButton = new javax.swing.JToggleButton();
        jLabel6 = new javax.swing.JLabel();
        jRelationshipLabel = new javax.swing.JLabel();
        jObjectLabel = new javax.swing.JLabel();
        jMultiObjectLabel = new javax.swing.JLabel();
        jMultiObjectPopupButton = new javax.swing.JToggleButton();
        jToolPanel = new javax.swing.JPanel();
        jSaveButton = new javax.swing.JButton();
        jClearButton = new javax.swing.JButton();
        jCancelButton = new javax.swing.JButton();
        jVoidButton = new javax.swing.JButton();
        jCloseButton = new javax.swing.JButton();
        jIconLabel = new javax.swing.JLabel();
        jTypeLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jCitationSelector = new org.cymetix.manager.util.selector.CitationSelector();
        jNoteScrollPane = new javax.swing.JScrollPane();
        jNoteEditorPane = new javax.swing.JEditorPane();
        jAddNoteButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jContentEditorPanel = new javax.swing.JPanel();

        // Height is capped at 200 with a preferred height of 165, so the editor scroll pane below
        // absorbs most of any extra room through its weighty of 1.0.
        setMaximumSize(new java.awt.Dimension(1200, 200));
        setMinimumSize(new java.awt.Dimension(200, 100));
        setPreferredSize(new java.awt.Dimension(850, 165));
        setLayout(new java.awt.GridBagLayout());

        jTitlebar.setMinimumSize(new java.awt.Dimension(120, 40));
        jTitlebar.setOpaque(false);
        jTitlebar.setPreferredSize(new java.awt.Dimension(120, 40));
        jTitlebar.setLayout(new java.awt.GridBagLayout());

        jObjectTitlebarLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jObjectTitlebarLabel.setHorizontalAlignment(SwingConstants.LEFT);
        jObjectTitlebarLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        jObjectTitlebarLabel.setText("Edit Factoid");
        jObjectTitlebarLabel.setMinimumSize(new java.awt.Dimension(150, 25));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jTitlebar.add(jObjectTitlebarLabel, gridBagConstraints);

        jCloseTitlebarButton.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jCloseTitlebarButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseTitlebarButton.setToolTipText("Cancel creation of an object.");
        jCloseTitlebarButton.setBorderPainted(false);
        jCloseTitlebarButton.setContentAreaFilled(false);
        jCloseTitlebarButton.setFocusPainted(false);
        jCloseTitlebarButton.setFocusable(false);
        jCloseTitlebarButton.setMaximumSize(new java.awt.Dimension(25, 25));
        jCloseTitlebarButton.setMinimumSize(new java.awt.Dimension(25, 25));
        jCloseTitlebarButton.setPreferredSize(new java.awt.Dimension(25, 25));
        jCloseTitlebarButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseTitlebarButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jTitlebar.add(jCloseTitlebarButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(jTitlebar, gridBagConstraints);

        jControlPanel.setBackground(new java.awt.Color(255, 255, 255));
        jControlPanel.setName("controlpanel");

        jProposalPanel.setMinimumSize(new java.awt.Dimension(240, 65));
        jProposalPanel.setOpaque(false);
        jProposalPanel.setPreferredSize(new java.awt.Dimension(240, 65));
        // The labels added to this flow panel read as one sentence, such as "Propose a new factoid
        // on <date> for the <relationship> of <object> plus 2 other objects", each part rewritten
        // by setDate, setRelationshipClass, setObject and configureMultiObjectLabel.
        jProposalPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 2, 0));

        jActionLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jActionLabel.setText("Propose a new factoid\n");
        jActionLabel.setName(""); // NOI18N
        jProposalPanel.add(jActionLabel);

        jLabel5.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel5.setText("on");
        jProposalPanel.add(jLabel5);

        jDateLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jDateLabel.setForeground(new java.awt.Color(0, 0, 255));
        // Placeholder text only; setDate and setObject replace these label texts with real values.
        jDateLabel.setText("<html><u>January 1, 2009</u></html>");
        jDateLabel.setToolTipText("The date on which the factoid will be applied. Change using the timeline above or the popup button.");
        jDateLabel.setName("Date"); // NOI18N
        jProposalPanel.add(jDateLabel);

        jDatePopupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jDatePopupButton.setBorder(null);
        jDatePopupButton.setBorderPainted(false);
        jDatePopupButton.setContentAreaFilled(false);
        jDatePopupButton.setHorizontalAlignment(SwingConstants.LEFT);
        jDatePopupButton.setIconTextGap(0);
        jDatePopupButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jDatePopupButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDatePopupButtonItemStateChanged(evt);
            }
        });
        jProposalPanel.add(jDatePopupButton);

        jLabel6.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel6.setText("for");
        jProposalPanel.add(jLabel6);

        jRelationshipLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jRelationshipLabel.setText("<html>the  <u>territory</u> of</html>");
        jRelationshipLabel.setToolTipText("The relationship for which this factoid will apply.");
        jRelationshipLabel.setName("relationship"); // NOI18N
        jProposalPanel.add(jRelationshipLabel);

        jObjectLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jObjectLabel.setForeground(new java.awt.Color(0, 0, 255));
        jObjectLabel.setText("<html><u>Syracuse, New York</u></html>");
        jObjectLabel.setToolTipText("The object for which a factoid will be created. For some kinds of factoids, you can add multiple objects using the popup button.");
        jObjectLabel.setName("objectname"); // NOI18N
        jProposalPanel.add(jObjectLabel);

        jMultiObjectLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jMultiObjectLabel.setForeground(new java.awt.Color(0, 0, 255));
        jMultiObjectLabel.setText("<html><body>");
        jMultiObjectLabel.setToolTipText("");
        jProposalPanel.add(jMultiObjectLabel);

        jMultiObjectPopupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jMultiObjectPopupButton.setBorder(null);
        jMultiObjectPopupButton.setBorderPainted(false);
        jMultiObjectPopupButton.setContentAreaFilled(false);
        jMultiObjectPopupButton.setHorizontalAlignment(SwingConstants.LEFT);
        jMultiObjectPopupButton.setIconTextGap(0);
        jMultiObjectPopupButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jMultiObjectPopupButton.setName("MultiObject"); // NOI18N
        jMultiObjectPopupButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jMultiObjectPopupButtonItemStateChanged(evt);
            }
        });
        jProposalPanel.add(jMultiObjectPopupButton);

        jToolPanel.setOpaque(false);
        jToolPanel.setLayout(new java.awt.GridBagLayout());

        jSaveButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jSaveButton.setText("Done");
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        jToolPanel.add(jSaveButton, gridBagConstraints);

        jClearButton.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jClearButton.setText("Clear");
        jClearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jClearButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 4;
        jToolPanel.add(jClearButton, gridBagConstraints);

        jCancelButton.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jCancelButton.setText("Cancel");
        jCancelButton.setFocusCycleRoot(true);
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 4;
        jToolPanel.add(jCancelButton, gridBagConstraints);

        jVoidButton.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jVoidButton.setText("Propose to void");
        jVoidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jVoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 4;
        jToolPanel.add(jVoidButton, gridBagConstraints);

        jCloseButton.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jCloseButton.setText("Close");
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 4;
        jToolPanel.add(jCloseButton, gridBagConstraints);

        jIconLabel.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        jIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/relationship/Location.png"))); // NOI18N
        jIconLabel.setMaximumSize(new java.awt.Dimension(32, 32));
        jIconLabel.setMinimumSize(new java.awt.Dimension(28, 28));
        jIconLabel.setPreferredSize(new java.awt.Dimension(28, 28));
        jIconLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                jIconLabelMouseEntered(evt);
            }
        });

        jTypeLabel.setFont(new java.awt.Font("Helvetica", 1, 14)); // NOI18N
        jTypeLabel.setText("Territory Data");
        jTypeLabel.setToolTipText("");
        jTypeLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        jTypeLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                jTypeLabelMouseEntered(evt);
            }
        });

        // Icon on the left, with the type label stacked over the proposal sentence beside it; the
        // tool buttons sit right-aligned on a row below, pushed down by a flexible gap.
        javax.swing.GroupLayout jControlPanelLayout = new javax.swing.GroupLayout(jControlPanel);
        jControlPanel.setLayout(jControlPanelLayout);
        jControlPanelLayout.setHorizontalGroup(
            jControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jControlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jToolPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jControlPanelLayout.createSequentialGroup()
                        .addComponent(jIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)
                        .addGroup(jControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jProposalPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jTypeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(0, 0, Short.MAX_VALUE))))
        );
        jControlPanelLayout.setVerticalGroup(
            jControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jControlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jControlPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jControlPanelLayout.createSequentialGroup()
                        .addComponent(jTypeLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jProposalPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jToolPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(jControlPanel, gridBagConstraints);

        jLabel1.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(102, 102, 102));
        jLabel1.setText("Factoid Data");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(jLabel1, gridBagConstraints);

        jLabel2.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jLabel2.setForeground(new java.awt.Color(102, 102, 102));
        jLabel2.setText("Factoid Citation");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(jLabel2, gridBagConstraints);

        jCitationSelector.setMinimumSize(new java.awt.Dimension(250, 60));
        jCitationSelector.setName("Citation"); // NOI18N
        jCitationSelector.setPreferredSize(new java.awt.Dimension(300, 60));
        jCitationSelector.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jCitationSelector, gridBagConstraints);

        jNoteScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jNoteScrollPane.setOpaque(false);

        jNoteEditorPane.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        jNoteEditorPane.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jNoteEditorPane.setText("Note...");
        jNoteEditorPane.setName("Note"); // NOI18N
        jNoteEditorPane.setOpaque(false);
        jNoteEditorPane.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jNoteEditorPaneFocusGained(evt);
            }
        });
        jNoteScrollPane.setViewportView(jNoteEditorPane);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 25;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jNoteScrollPane, gridBagConstraints);

        jAddNoteButton.setFont(new java.awt.Font("Helvetica", 0, 10)); // NOI18N
        jAddNoteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/066.png"))); // NOI18N
        jAddNoteButton.setText("ADD NOTE");
        jAddNoteButton.setHorizontalAlignment(SwingConstants.RIGHT);
        jAddNoteButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jAddNoteButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
        jAddNoteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddNoteButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 5);
        add(jAddNoteButton, gridBagConstraints);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // The editor plugin is added to this panel at BorderLayout CENTER by
        // configureEditorPlugin. The panel is held at 80 pixels high by its minimum, preferred and
        // maximum sizes.
        jContentEditorPanel.setMaximumSize(new java.awt.Dimension(2147483647, 80));
        jContentEditorPanel.setMinimumSize(new java.awt.Dimension(100, 80));
        jContentEditorPanel.setPreferredSize(new java.awt.Dimension(100, 80));
        jContentEditorPanel.setLayout(new java.awt.BorderLayout());
        jScrollPane1.setViewportView(jContentEditorPanel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 4.0;
        gridBagConstraints.weighty = 1.0;
        add(jScrollPane1, gridBagConstraints);
    }//GEN-END:initComponents

    /**
     * Runs the Done flow. A series of modal dialogs comes first; in each one, picking the first
     * option (index 0) returns with nothing proposed. Then any superseded factoids are voided, the
     * new factoids are proposed and the sidebar is torn down. The Enter key binding reaches this
     * method too.
     */
    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSaveButtonActionPerformed
        Icon icon = new javax.swing.ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        // An unfinished one-click segment in the map has to be settled first. Any answer other
        // than "Go back and finish", including closing the dialog, removes that one-click editor
        // from the layer.
        if (jEditor instanceof EditorWithAnInMapEditor && wcl.isThereAOneClickInMapEditor()) {
            JLabel summary = new JLabel("    <html><body>You have an unfinished 'one click' segment. Waive off this segment?\n".trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back and finish", "Waive off"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Waive off", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) {
                return;
            } else {
                wcl.removeWorldControl(wcl.getOneClickInMapEditor());
            }
        }
        // The editor reports whether anything was entered; unedited content is still allowed after
        // confirmation.
        if (!jEditor.hasDataEdits()) {
            JLabel summary = new JLabel("    <html><body>Have you made edits to this proposed factoid?\n".trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back", "Confirm"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) return;
        }
        if (jEditor.hasDataValidationIssue()) {
            JLabel summary = new JLabel("    <html><body>There are validation issues with this proposed factoid.\n    You may go back and correct them or proceed at risk of unpredictable behavior.\n".trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back", "Proceed anyway"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) return;
        }
        // Hard stop: without a citation carrying both cite and name, the user can only go back.
        // createFactoids would otherwise throw, or build factoids with an incomplete citation.
        if (getCitation() == null || getCitation().cite == null || getCitation().name == null) {
            String[] options = {"Go back"};
            JOptionPane.showOptionDialog(null, "There must be a citation selected.", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, options[0]);
            return;
        }
        // The extra prompt for the "General Knowledge" cite appears only while that editor policy
        // is switched on.
        if (getCitation().cite.equals("General Knowledge") && EditorPolicy.WarnForCommonKnowledgeCitation.isPolicy()) {
            JLabel summary = new JLabel("    <html><body>Are you sure there isn't a better citation than %s?\n".formatted(getCitation().name).trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back", "Confirm citation"};
            int returnVal = JOptionPane.showOptionDialog(this, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) return;
        }
        // The date checked is the one the factoid will actually carry, so an editor that supplies
        // its own date is judged by that date, not by the sidebar label.
        if (DuplicationAssistant.dateIsOutsideTimeline(getDateByAlsoCheckingEditor(), object)) {
            JLabel summary = new JLabel("    <html><body>This factoid on %s is outside the object's timeline. Is this correct?\n".formatted(getDateByAlsoCheckingEditor()).trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"No, I want to correct it", "Yes, just proceed"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) return;
        }
        // Collects the prior factoids the user agreed to supersede; they are proposed as voids
        // before the new factoids.
        ArrayList<Factoid> factoidsToVoid = new ArrayList<>(2);
        // A factoid the editor says is being re-edited takes priority. Only when there is none
        // does the DuplicationAssistant search for a similar prior factoid with the same date,
        // relationship class, content and mode.
        jEditor.getFactoidBeingReedited().or(()->{
            return DuplicationAssistant.identifyMatchingPriorFactoid(
                    object, getDateByAlsoCheckingEditor(),
                    rclass, 
                    jEditor.getDataAsFactoidContent(),
                    isShowingDataEditor, isShowingEventEditor()
            );
        }).ifPresent(matchingPriorFactoid -> { // show warning of matching prior factoid
                // The same factoid can be found by both checks; this skip keeps the user from
                // being asked about it twice.
                if (factoidsToVoid.contains(matchingPriorFactoid)) return;
                // User factoids are offered for "delete" and others for "void". Either choice adds
                // the factoid to the same list, which is later proposed as a Void.
                String action = matchingPriorFactoid.isUser() ? "delete" : "void";
                JLabel priorSummary = new JLabel("    <html><body>There is a very similar prior factoid.\n    If you are re-editing that prior data, would you now like to %s it?\n".formatted(action).trim());
                priorSummary.setPreferredSize(new Dimension(350,100));
                String[] priorOptions = {"Yes, "+action+" it","No, leave the prior factiod"};
                int priorReturnVal = JOptionPane.showOptionDialog(null, priorSummary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, priorOptions, priorOptions[0]);
                if (priorReturnVal == 0) factoidsToVoid.add(matchingPriorFactoid);
        });
        // The second check looks for a creation factoid dated after this factoid's date, which
        // would leave the new factoid before the object's timeline begins.
        DuplicationAssistant.identifyConflictingCreationFactoid(object, getDateByAlsoCheckingEditor()
        ).ifPresent(matchingPriorFactoid -> { // show warning of a conflicting creation factoid
                if (factoidsToVoid.contains(matchingPriorFactoid)) return;
                String action = matchingPriorFactoid.isUser() ? "delete" : "void";
                JLabel priorSummary = new JLabel("    <html><body>This factoid is before an existing creation\n    factoid on %s and therefore before the objects's timeline starts.\n    Would you like to %s that creation factoid now?\n".formatted(matchingPriorFactoid.date, action).trim());
                priorSummary.setPreferredSize(new Dimension(350,100));
                String[] priorOptions = {"Yes, "+action+" it","No, leave the creation factoid"};
                int priorReturnVal = JOptionPane.showOptionDialog(null, priorSummary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, priorOptions, priorOptions[0]);
                if (priorReturnVal == 0) factoidsToVoid.add(matchingPriorFactoid);
        });
        // Proposals are made only when the current world resolves the object's name to this same
        // instance (reference comparison). For any other instance the dialogs above still run and
        // the sidebar still closes, but nothing is proposed.
        boolean shouldProposeUponSave = Directory.getCurrentWorld().object(object.name()) == object;
        if (shouldProposeUponSave) {
            // void superseded factoids
            factoidsToVoid.forEach(f->{
                try {
                    Directory.getCurrentAgent().propose(object, new org.cymetix.api.data.Void(f));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "There was a problem with this void.\nHowever it has still been saved.", "Warning", JOptionPane.WARNING_MESSAGE);
                    ex.printStackTrace();
                }
            });
            // propose the new factoids
            for(Factoid factoid : createFactoids()) {
                try {
                    // propose the factoid for the object it belongs to
                    if(factoid.object == object.name()) {
                        Directory.getCurrentAgent().propose(object, factoid);
                    } else {
                        Directory.getCurrentAgent().propose(factoid.object.getObject(), factoid);
                    }
                } catch (Exception ex) {
                    String snippet = ex.getMessage();
                    // An exception with no message still gets readable text naming its class.
                    if (snippet == null || snippet.length() == 0) snippet = "A "+ex.getClass()+" occurred during factoid injection.";
                    // One known failure message is swapped for an explanation about the timeline
                    // bounds that could not be extended.
                    if(snippet.contains("the return value of \"org.cymetix.api.agent.Proposal.getProposerState()\" is null")) {
                        snippet = "This factoid was outside the timeline bounds of the object and the timeline could not be extended due to another factoid.";
                    }
                    // Caps the text shown in the dialog; for example, a 5,000-character message is
                    // cut to its first 2,000 characters. The loop then moves on to the next
                    // factoid.
                    if(snippet.length() > 2000) snippet = ex.getMessage().substring(0, 2000);
                    JLabel summary = new JLabel("    <html><body>There was a problem with this factoid:\n    <br><br>%s<br><br>\n    However it has still been saved. You may edit it later or edit the conflicting factoid.\n".formatted(snippet).trim());
                    summary.setPreferredSize(new Dimension(400,300));
                    JOptionPane.showMessageDialog(null, summary, "Warning", JOptionPane.WARNING_MESSAGE);
                    ex.printStackTrace();
                }
            }
        }
        // Shared teardown, also used by the Clear, Cancel, Void and Close handlers: hide the
        // editor's in-map component, take the multi-selection control off the map, restore the
        // default toolbar, then fire the close listener with a command naming the button ("Save"
        // here).
        if (jEditor instanceof EditorWithAnInMapEditor eme) eme.setShowingInMapEditor(false);
        if (jMultiSelectionInMapEditor != null) {
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
        }
        ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
        if(closeListener!=null) closeListener.actionPerformed(new ActionEvent(this, 0, "Save"));
        // Only Done revalidates the display, because proposals may have changed what the map
        // shows.
        ApplicationFrame.getApplicationFrame().getDisplay().revalidate();
    }//GEN-LAST:event_jSaveButtonActionPerformed

    /**
     * Clear shows no dialogs and proposes nothing; it runs the shared teardown and fires the close
     * listener with "Clear".
     */
    private void jClearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jClearButtonActionPerformed
        ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
		if (jEditor instanceof EditorWithAnInMapEditor eme) eme.setShowingInMapEditor(false);
		if (jMultiSelectionInMapEditor != null) {
			ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
		}
        ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
        if(closeListener != null) closeListener.actionPerformed(new ActionEvent(this, 0, "Clear"));
    }//GEN-LAST:event_jClearButtonActionPerformed

    /**
     * Cancel asks only about an unfinished one-click segment, then discards everything through the
     * shared teardown and fires "Cancel".
     */
    private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelButtonActionPerformed
        Icon icon = new javax.swing.ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        if (jEditor instanceof EditorWithAnInMapEditor && wcl.isThereAOneClickInMapEditor()) {
            JLabel summary = new JLabel("    <html><body>You have an unfinished 'one click' segment. Waive off this segment?\n".trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back and finish", "Waive off"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Waive off", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) {
                return;
            } else {
                wcl.removeWorldControl(wcl.getOneClickInMapEditor());
            }
        }
		if (jEditor instanceof EditorWithAnInMapEditor eme) eme.setShowingInMapEditor(false);
		if (jMultiSelectionInMapEditor != null) {
			ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
		}
        ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
        if(closeListener != null) closeListener.actionPerformed(new ActionEvent(this, 0, "Cancel"));
    }//GEN-LAST:event_jCancelButtonActionPerformed

    /**
     * Nothing is proposed here. After confirmation the handler only tears down and fires the close
     * listener with the command "Void". Anything but "Confirm void" (option 1) stops the void,
     * including closing the dialog (-1).
     */
    private void jVoidButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jVoidButtonActionPerformed
        ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        String[] summary = {"Are you sure you want to void this factoid?", "  Note: This is a proposal. ", "  Note: Voided factoids are not deleted."};
        String[] options = {"Cancel", "Confirm void"};
        Icon icon = new javax.swing.ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
        int returnVal = JOptionPane.showOptionDialog(this, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
        if(returnVal != 1) return;
        if (jEditor instanceof EditorWithAnInMapEditor eme) eme.setShowingInMapEditor(false);
		if (jMultiSelectionInMapEditor != null) {
			ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
		}
        ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
        if(closeListener != null) closeListener.actionPerformed(new ActionEvent(this, 0, "Void"));
    }//GEN-LAST:event_jVoidButtonActionPerformed

    /**
     * Same flow as Cancel, but the close listener receives "Close"; this button is shown when an
     * existing factoid is displayed read-only.
     */
    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
        Icon icon = new javax.swing.ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        if (jEditor instanceof EditorWithAnInMapEditor && wcl.isThereAOneClickInMapEditor()) {
            JLabel summary = new JLabel("    <html><body>You have an unfinished 'one click' segment. Waive off this segment?\n".trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back and finish", "Waive off"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Waive off", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) {
                return;
            } else {
                wcl.removeWorldControl(wcl.getOneClickInMapEditor());
            }
        }
        if (jEditor instanceof EditorWithAnInMapEditor eme) eme.setShowingInMapEditor(false);
		if (jMultiSelectionInMapEditor != null) {
			ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
		}
        ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
        if(closeListener != null) closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
    }//GEN-LAST:event_jCloseButtonActionPerformed

    /**
     * Only the SELECTED transition opens the popup. The popup listener resets the toggle when the
     * popup closes, so the DESELECTED event that follows does nothing here.
     */
    private void jDatePopupButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jDatePopupButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            if (isDateLinkedToDisplayPosition()) {
                ((DateSelector)jDatePopupMenu.getComponent(0)).setCalendarDate(defaultDateFromDisplay());
            } else {
                ((DateSelector)jDatePopupMenu.getComponent(0)).setCalendarDate(getDate());
            }
            // The x offset right-aligns the popup under the button; for example, a 20-pixel button
            // and a 200-pixel popup give x = -180, so both right edges line up.
            jDatePopupMenu.show(jDatePopupButton, jDatePopupButton.getWidth()-jDatePopupMenu.getPreferredSize().width, jDatePopupButton.getHeight());
            jDatePopupMenu.requestFocusInWindow();
        }
    }//GEN-LAST:event_jDatePopupButtonItemStateChanged

    private void jIconLabelMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jIconLabelMouseEntered
        // The border is set on the whole sidebar, not on the hovered label.
        setBorder(BorderFactory.createLineBorder(new Color(255, 200, 0)));
    }//GEN-LAST:event_jIconLabelMouseEntered

    private void jTypeLabelMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTypeLabelMouseEntered
        setBorder(BorderFactory.createLineBorder(new Color(255, 200, 0)));
    }//GEN-LAST:event_jTypeLabelMouseEntered

    /**
     * Same check as Close, but the multi-selection control is not removed from the layer here;
     * removeNotify takes it off when the sidebar is detached.
     */
    private void jCloseTitlebarButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseTitlebarButtonActionPerformed
        Icon icon = new javax.swing.ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        if (jEditor instanceof EditorWithAnInMapEditor && wcl.isThereAOneClickInMapEditor()) {
            JLabel summary = new JLabel("    <html><body>You have an unfinished 'one click' segment. Waive off this segment?\n".trim());
            summary.setPreferredSize(new Dimension(350,100));
            String[] options = {"Go back and finish", "Waive off"};
            int returnVal = JOptionPane.showOptionDialog(null, summary, "Waive off", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if(returnVal == 0) {
                return;
            } else {
                wcl.removeWorldControl(wcl.getOneClickInMapEditor());
            }
        }
        if (jEditor instanceof EditorWithAnInMapEditor) ((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(false);
        ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
        if(closeListener != null) closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
    }//GEN-LAST:event_jCloseTitlebarButtonActionPerformed

    private void jAddNoteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddNoteButtonActionPerformed
        // Disabling the button means the note pane can be revealed only once; invalidate and
        // validate re-run the GridBag layout so row 25 gets its space.
        jAddNoteButton.setEnabled(false);
        jNoteScrollPane.setVisible(true);
        invalidate();
        validate();
    }//GEN-LAST:event_jAddNoteButtonActionPerformed

    private void jNoteEditorPaneFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jNoteEditorPaneFocusGained
        // Clears the placeholder on first focus, so typed text is not appended to it;
        // createFactoids skips the note only when the text still equals the placeholder.
        if(jNoteEditorPane.getText().equals("Note...")) jNoteEditorPane.setText("");
    }//GEN-LAST:event_jNoteEditorPaneFocusGained

    private void jMultiObjectPopupButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jMultiObjectPopupButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            // The offset is the button's width minus its own preferred width, which is 0 at
            // preferred size, so this popup opens left-aligned just below the button.
            jMultiSelectionPopupMenu.show(jMultiObjectPopupButton, jMultiObjectPopupButton.getWidth()-jMultiObjectPopupButton.getPreferredSize().width, jMultiObjectPopupButton.getHeight());
            jMultiSelectionPopupMenu.requestFocusInWindow();
        }
    }//GEN-LAST:event_jMultiObjectPopupButtonItemStateChanged

    /**
     * Get the reference to the RRObject that is being edited.
     * @return RRObject the RRObject which is being edited
     */
    public RRObject getObject() {
        return object;
    }

    /**
     * Set the RRObject that data will be written to.
     * @param object the RRObject which is being edited
     */
    public void setObject(RRObject object) {
        // Re-setting the same object only refreshes the sentence label and keeps the current
        // editor and its entries; the titlebar and the editor are left alone.
        if (this.object == object) {
            if (this.object != null && this.object.name() != null) {
                jObjectLabel.setText("<html><u>" + object.name().getDisplaySpelling() + "</u></html>");
            }
            return;
        }
        this.object = object;

        if (this.object != null && this.object.name() != null) {
            jObjectTitlebarLabel.setText(object.name().getDisplaySpelling());
            if(object.type() != null) { // object can really have no type
                jObjectTitlebarLabel.setIcon(new javax.swing.ImageIcon(object.type().icon()));
            } else {
                jObjectTitlebarLabel.setIcon(null);
            }
            jObjectLabel.setText("<html><u>"+object.name().getDisplaySpelling()+"</u></html>");
        } else {
            jObjectLabel.setText("<html><u>NO NAME</u></html>");
            jObjectTitlebarLabel.setText("NO NAME");
        }

        // A new object can mean a new editor, or rebinding the kept one; determineEditorPlugin
        // decides which.
        determineEditorPlugin();
    }

    private Class<? extends Relationship> rclass = null;
    /**
     * Get the Relationship type that is being edited
     * @return Relationship the type that is being edited.
     */
    public Class<? extends Relationship> getRelationshipClass() {
        return rclass;
    }
    /**
     * Set the Relationship type that is being edited.
     * @param rclass the Relationship type, or null for none
     */
    public void setRelationshipClass(Class<? extends Relationship> rclass) {
        this.rclass = rclass;
        // With no relationship class, every relationship-derived label and icon is blanked; in
        // data mode with no editor hint, the editor lookup then yields no editor.
        if (this.rclass == null) {
            jRelationshipLabel.setText("");
            jIconLabel.setIcon(null);
            jIconLabel.setToolTipText("");
            jTypeLabel.setText("");
            jTypeLabel.setToolTipText("");
        } else {
            // The simple class name is lower-cased for the sentence; a class named Territory reads
            // "the territory of".
            jRelationshipLabel.setText("<html>the <u>"+rclass.getSimpleName().toLowerCase()+"</u> of</html>");
            // The Icon annotation's path picks the loader: a path ending in ".svg" becomes a
            // FlatSVGIcon, and any other path is loaded as a raster ImageIcon through
            // Source.getIcon.
            jIconLabel.setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg")?new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value()):new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
            jIconLabel.setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
            jTypeLabel.setText(rclass.getSimpleName());
            jTypeLabel.setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
        }
        // Must run after rclass is stored, because determineEditorPlugin reads rclass to find the
        // editor class named by the Aggregate annotation.
        determineEditorPlugin();
    }
    /** Get the citation for this factoid.
     @return Citation the citation
     */
    public Citation getCitation() {
        return jCitationSelector.getCitation();
    }
    /** Set the citation to be utilized for this factoid.
     @param newCitation the citation
     */
    public void setCitation(Citation newCitation) {
        jCitationSelector.setCitation(newCitation);
    }

    /**
     * Starts at NOW and is replaced as soon as a display position is linked or a factoid is
     * loaded.
     */
    private CalendarDate date = CalendarDate.NOW;
    private CalendarDate defaultDateFromDisplay() {
        // Movement factoids keep the display date as it is; every other relationship gets a fixed
        // year-month-day date (see defaultFactoidDate).
        return defaultFactoidDate(dp.getCalendarDate(), rclass == Movement.class);
    }

    /**
     * Builds an appropriate starting date for a factoid based on the given date.
     * @param displayDate The date shown by the display
     * @param movement If true, the display date is returned unchanged; otherwise a fixed date of its year, month and day
     * @return A date for the factoid.
     */
    public static CalendarDate defaultFactoidDate(CalendarDate displayDate, boolean movement) {
        if (movement) {
            return displayDate;
        } else {
            // Rebuilds the date from only its year, month and day fields before fixing it, so any
            // other precision the display date carries is not copied into the factoid.
            return new CalendarDate.Editable(displayDate.getYear(), displayDate.get(Calendar.MONTH), displayDate.get(Calendar.DAY_OF_MONTH)).toFixedDate();
        }
    }

    /**
     * Get the Date of the factoid
     * @return the factoid date
     */
    public CalendarDate getDate() {
        return date;
    }

    /**
     * Resolves the date a factoid will actually carry. With no editor, or when the editor prefers
     * the enclosing date, the sidebar's date is used; for the enclosing case a null sidebar date
     * becomes NOW. An editor that prefers no date gives null. Any other value from the editor is
     * used as its own date, fixed.
     */
    private CalendarDate.Fixed getDateByAlsoCheckingEditor() {
        if (jEditor == null) return getDate() == null ? null : getDate().toFixedDate();
        // Both sentinel checks use ==, so the editor must return these exact constants to pick
        // those cases.
        if (jEditor.getDateOfFactoidContent() == DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE) {
            return getDate() == null ? CalendarDate.NOW : getDate().toFixedDate();
        } else if(jEditor.getDateOfFactoidContent() == DataEditor.PREFER_TO_USE_NO_DATE) {
            return null;
        } else return jEditor.getDateOfFactoidContent().toFixedDate();
    }

    /**
     * Set the date of the factoid being edited.
     * @param date New factoid date to set, or null for no date
     */
    public void setDate(CalendarDate date) {
        this.date = date;
        // A null date is allowed and shows as NO DATE; configureSaveButton below then enables Done
        // only if the editor asked for no date.
        if (date == null) {
            jDateLabel.setText("<html><u>NO DATE</u></html>");
        } else {
            jDateLabel.setText("<html><u>"+date.toString()+"</u></html>");
        }
        if (jEditor instanceof EditorWhichWantsToShowTheFactoidDate) {
            ((EditorWhichWantsToShowTheFactoidDate)jEditor).setDate(date);
        }
        // Each date change re-checks Done, since a missing date can disable it.
        configureSaveButton();
    }

    /**
     * True by default, so a new sidebar follows the display until a configure method or caller
     * unlinks it.
     */
    private boolean isDateLinkedToDisplayPosition = true;
    private DisplayPosition dp;

    public boolean isDateLinkedToDisplayPosition() {
        return isDateLinkedToDisplayPosition;
    }

    /**
     * Rebuilds the date popup so its jump flag matches, then snaps the date to the display only
     * when linking with a display position present. Unlinking leaves the current date as it is.
     */
    public void setDateLinkedToDisplayPosition(boolean link) {
        isDateLinkedToDisplayPosition = link;
        initDatePopup();
        if(isDateLinkedToDisplayPosition && dp != null) setDate(defaultDateFromDisplay());
    }

    private ChangeListener dp_listener = null;

    /**
     * Get the DisplayPosition associated with this editor. "Your date" may not equal the display's date.
     * @return The DisplayPosition associated with this editor.
     */
    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    /**
     * Set the DisplayPosition associated with this editor. "Your date" may not equal the display's date.
     * @param displayPosition The DisplayPosition associated with this editor.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        // Detaches the listener from the previous display position first, so an old position can
        // no longer change this sidebar's date.
        if(dp != null && dp_listener != null) dp.removeChangeListener(dp_listener);
        dp = displayPosition;
        // A null position leaves the sidebar unbound; no new listener is added and the editor is
        // not rebuilt.
        if(dp == null) return;
        dp_listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Each change of the display position re-derives the date while linked; when
                // unlinked, changes are ignored.
                if(dp != null && isDateLinkedToDisplayPosition()) setDate(defaultDateFromDisplay());
            }
        };
        dp.addChangeListener(dp_listener);
        if(dp != null && isDateLinkedToDisplayPosition()) setDate(defaultDateFromDisplay());
        // Runs after the date is set, so an editor built here that shows the factoid date receives
        // the current value in configureEditorPlugin.
        determineEditorPlugin();
    }

    /**
     * Holds a single listener: adding replaces the previous one, and removing clears the slot
     * whatever listener is passed.
     */
    private ActionListener closeListener = null;
    /** Set the ActionListener to perform an action when the sidebar is closed.
     * @param listener An ActionListener.
     */
    @Override
    public void addCloseListener(ActionListener listener) {
        closeListener = listener;
    }
    /** Remove the close ActionListener.
     * @param listener An ActionListener.
     */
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
    /**
     * Add a SidebarListener to pass an event to when data is edited.
     * @param listener
     */
    @Override
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }
    /**
     * Remove a SidebarListener added previously.
     * @param listener
     */
    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    /**
     * Whether object selections in the world are blocked while this sidebar is shown.
     * @return Always true.
     */
    @Override
    public boolean getShouldBlockObjectSelections() {
        return true;
    }

    /**
     * Starts as a BasicDataEditor so the handlers and configure methods have an editor before
     * determineEditorPlugin first runs. determineEditorPlugin can replace it with null when no
     * editor can be built.
     */
    private Editor jEditor = new BasicDataEditor();
    /**
     * The editor that already carries this sidebar's in-map listener.
     */
    private Editor inMapListenerEditor = null;
    /**
     * When set, it wins over the mode flags in determineEditorPlugin; the metadata and
     * configureForEditor paths set it.
     */
    Class<? extends Editor> editorHint = null;

    /**
     * Rebuilds the content panel. It needs an object with a type and a display position; without
     * them Done is disabled and no editor is mounted. The candidate comes from the hint, the
     * relationship's Aggregate editor in data mode, BasicLinkEditor in link mode, or
     * BasicEventEditor otherwise.
     */
    private void determineEditorPlugin() {
        // Removing first lets configureEditorPlugin re-add the editor, whether it is kept or new,
        // without stacking components in the panel.
        jContentEditorPanel.removeAll();
        if (object != null && dp != null && object.type() != null) {
            Editor newEditor = null;
            if (editorHint != null) {
                newEditor = createEditor(editorHint);
            } else if(isShowingDataEditor) {
                Class<? extends Editor> newEditorClass = rclass == null ? null : rclass.getAnnotation(Relationship.Aggregate.class).editor();
                // In data mode, an editor of the same class is kept so entered data survives a
                // change of relationship class or date.
                if (newEditorClass == (jEditor == null ? null : jEditor.getClass())) {
                    newEditor = jEditor; // keep the current editor of the same class
                    // A kept editor is rebound to a new object and position, keeping what was entered.
                    if (newEditor != null && newEditor.getObject() != object) {
                        newEditor.setObject(object);
                        newEditor.setDisplayPosition(dp);
                    }
                } else {
                    // Territory data on a City is edited with a LocationEditor instead of the
                    // TerritoryEditor named by the annotation.
                    if (newEditorClass == TerritoryEditor.class && object.type() == City.TYPE) {
                        newEditor = new LocationEditor(object, dp);
                    } else {
                        newEditor = createEditor(newEditorClass);
                    }
                }
            } else if(isShowingLinkEditor) {
                newEditor = new BasicLinkEditor(object, dp);
            } else {
                newEditor = new BasicEventEditor(object, dp);
            }
            // The editor is swapped when its class changes, or when the current one is still bound
            // to another object. Otherwise the current instance is kept with any data already
            // entered, and a freshly built editor of the same class is dropped.
            if ((newEditor == null ? null : newEditor.getClass()) != (jEditor == null ? null : jEditor.getClass())
                    || (jEditor != null && jEditor.getObject() != object)) {
                // The outgoing editor's in-map component is hidden and removed from the world
                // control layer so it does not stay on the map after the swap.
                if (jEditor instanceof EditorWithAnInMapEditor eme) {
                    eme.setShowingInMapEditor(false);
                    if (eme.getInMapEditor() != null) ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(eme.getInMapEditor());
                }
                jEditor = newEditor;
            }
            if (jEditor != null) configureEditorPlugin();
        } else {
            jSaveButton.setEnabled(false);
        }
    }

    private Editor createEditor(Class<? extends Editor> editorClass) {
        try {
            // Prefers a constructor taking (RRObject, DisplayPosition).
            Constructor<? extends Editor> c = editorClass.getConstructor(RRObject.class, DisplayPosition.class);
            return c.newInstance(object, dp);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e1) {
            // fall back to the no-argument constructor
            try {
                // Fallback for editors with only a no-argument constructor; object and position
                // are then set through the setters.
                Editor newEditor = editorClass.newInstance();
                newEditor.setObject(object);
                newEditor.setDisplayPosition(dp);
                return newEditor;
            } catch (IllegalAccessException | InstantiationException e2) {
                e2.printStackTrace();
            }
            return null;
        } catch (NullPointerException e1) {
            return null;
        }
    }

    /**
     * Wires the current editor into the sidebar and mounts it. determineEditorPlugin and
     * configureForEditor call it, so any editor it handles has already been chosen.
     */
    private void configureEditorPlugin() {
        if (jEditor instanceof EditorWithARelationshipFilter && rclass != null) {
            ((EditorWithARelationshipFilter)jEditor).setRelationshipClass(rclass);
        }
        if (jEditor instanceof EditorWithAnInMapEditor eme) {
            // The in-map component follows the sidebar's own visibility, matching the setVisible
            // override.
            eme.setShowingInMapEditor(isVisible());
            // Registers the in-map listener once per editor instance; a kept editor passing
            // through here again does not get a second listener.
            if (inMapListenerEditor != jEditor) {
                inMapListenerEditor = jEditor;
                eme.addInMapEditorListener(e1 -> {
                    configureInMapEditorToolbar();
                    // With the auto-complete policy on, finishing a one-click segment presses Done
                    // later on the event thread, so the Done dialogs open after this listener has
                    // returned.
                    if (EditorPolicy.OneClickAutoCompletesFactoid.isPolicy() && e1.getSource() instanceof OneClickInMapEditor) SwingUtilities.invokeLater(()->{jSaveButton.doClick();});
                });
            }
        }
        if (jEditor instanceof EditorWhichWantsToShowTheFactoidDate && dp != null) {
            ((EditorWhichWantsToShowTheFactoidDate)jEditor).setDate(getDate());
        }
        if (jEditor instanceof EditorWhichMayKnowCitation ec) {
            // When the editor learns a citation, it is pushed into the citation selector; an empty
            // Optional leaves the current citation.
            ec.addCitationListener(e1 -> ec.getCitation().ifPresent(cite -> setCitation(cite)));
        }
        jEditor.addDataEditListener(e1 -> {
            // Keeps the sidebar date in step with each data edit. No-date preference clears it.
            // Enclosing-date preference uses NOW without a display position, the display default
            // while linked, and the display default only if the date is null when unlinked. Any
            // other value becomes the sidebar date.
            if(jEditor.getDateOfFactoidContent() == DataEditor.PREFER_TO_USE_NO_DATE) {
                setDate(null);
            } else if (jEditor.getDateOfFactoidContent() == DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE) {
                if (dp == null) {
                    setDate(CalendarDate.NOW);
                } else if(isDateLinkedToDisplayPosition) {
                    setDate(defaultDateFromDisplay());
                } else if(getDate() == null) {
                    setDate(defaultDateFromDisplay());
                }
            } else {
                setDate(jEditor.getDateOfFactoidContent());
            }
            // A data change reported by a DataAccessor can change the data name, so multi-object
            // support is re-evaluated for it.
            if(jEditor instanceof DataEditor && e1.getSource() instanceof DataAccessor) initMultiObjectPopup(rclass, ((DataEditor)jEditor).getDataName(), jEditor.getClass());
        });
        jContentEditorPanel.add((JComponent)jEditor, BorderLayout.CENTER);
        // Enabled here without checks; the configureFor… methods call configureSaveButton
        // afterwards, which applies the world and date rules.
        jSaveButton.setEnabled(true);
        initMultiObjectPopup(rclass, jEditor instanceof DataEditor ? ((DataEditor)jEditor).getDataName() : null, jEditor.getClass());
        // Toolbar setup failures are printed rather than thrown, so the editor stays mounted even
        // if the toolbar cannot be configured.
        try {
            configureInMapEditorToolbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Editability follows the current world, so a read-only world gives a read-only editor.
        jEditor.setEditable(Directory.getCurrentWorld().isEditable());
    }

    /**
     * Together these flags pick the mode; event mode means all three are false. The configureFor…
     * methods set all three before they call setRelationshipClass.
     */
    private boolean isShowingDataEditor = true;
    private boolean isShowingAnonymousObjectDataEditor = false;
    private boolean isShowingLinkEditor = false;

    /**
     * Determine if this sidebar is currently in a data editing mode.
     * @return True if the sidebar is editing a relationship's data; false otherwise.
     */
    public boolean isShowingDataEditor() { return isShowingDataEditor; }
    /**
     * Determine if this sidebar is currently in an anonymous object data editing mode.
     * @return True if the sidebar is editing a relationship's data using an anonymous object; false otherwise.
     */
    public boolean isShowingVirtualObjectDataEditor() { return isShowingAnonymousObjectDataEditor; }
    /**
     * Determine if this sidebar is currently in an object linking mode.
     * @return True if the sidebar is editing a Link; false otherwise.
     */
    public boolean isShowingLinkEditor() {return isShowingLinkEditor;}
    /**
     * Determine if this sidebar is currently in an event editing mode.
     * @return True if the sidebar is editing an RREvent; false otherwise.
     */
    public boolean isShowingEventEditor() {return !isShowingDataEditor & !isShowingLinkEditor & !isShowingAnonymousObjectDataEditor;}
    /**
     * Get the Editor currently displayed in the sidebar. Check isShowingDataEditor, isShowingVirtualObjectDataEditor, isShowingLinkEditor, and isShowingEventEditor to get the current edit mode.
     * @return An Editor. The editor may or may not be an InMapEditor.
     */
    public Editor getEditor() {return jEditor;}

    /**
     * Configure the sidebar to propose a new factoid for the data of a Relationship.
     * @param rclass the Relationship type to be edited
     * @return this sidebar
     */
    public FactoidEditorSidebar configureForNewDataFactoid(Class<? extends Relationship> rclass) {
        // Mode flags come first because setRelationshipClass, a few lines down, rebuilds the
        // editor from them.
        isShowingDataEditor = true;
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = false;
        jActionLabel.setText("Propose a new factoid");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(rclass);
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        jNoteEditorPane.setText("Note...");
        jNoteScrollPane.setVisible(false);
        // Snaps to the display default first, so the data lookup below uses a display-based date
        // even if the policy call leaves the date unlinked.
        if (dp != null) setDate(defaultDateFromDisplay());
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        if (jEditor instanceof DataEditor de) {
            try {
                AggregateRelationship data = null;
                // Looks up the object's current relationship data only when the object exists on
                // the sidebar date.
                if ((data == null) && object.existsOn(date)) {
                    data = object.stateOn(date).relationship(rclass.getAnnotation(Relationship.Aggregate.class).data());
                }
                // No data at that date, or data that is both fully interpolated and empty, starts
                // the editor with fresh data from the editor itself; otherwise the editor gets the
                // cloneDeep() result rather than the object's own instance.
                if (data == null) {
                    data = de.createData();
                } else if (data.fidelity() == Fidelity.FULLY_INTERPOLATED && data.isEmpty()) {
                    data = de.createData();
                } else {
                    data = data.cloneDeep();
                }
                de.setData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        configureSaveButton();
        return this;
    }
    /**
     * Event mode with an optional relationship class used as a filter; the event class is passed
     * to the editor only if it is an EventEditor.
     */
    public FactoidEditorSidebar configureForNewEventFactoid(Class<? extends RREvent> eclass, Class<? extends Relationship> filterRtype) {
        isShowingDataEditor = false;
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = false;
        jActionLabel.setText("Propose a new factoid");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(filterRtype);
        if (jEditor instanceof EventEditor ee) ee.setEventClass(eclass);
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        jNoteEditorPane.setText("Note...");
        jNoteScrollPane.setVisible(false);
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        configureSaveButton();
        return this;
    }
    /**
     * Resolves to the single-argument tag overload with a null tag, so no event class and no
     * filter are set.
     */
    public FactoidEditorSidebar configureForNewEventFactoid() {
        return configureForNewEventFactoid(null);
    }
    public FactoidEditorSidebar configureForNewEventFactoid(Class<? extends RREvent.RREventTag> filterTag) {
        isShowingDataEditor = false;
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = false;
        jActionLabel.setText("Propose a new factoid");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(null);
        if (jEditor instanceof EventEditor ee) {
            ee.setEventClass(null);
            ee.setFilter(filterTag);
        }
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        jNoteEditorPane.setText("Note...");
        jNoteScrollPane.setVisible(false);
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        configureSaveButton();
        return this;
    }
    public FactoidEditorSidebar configureForNewLinkFactoid(Class<? extends Relationship> rclass) {
        return configureForNewLinkFactoid(rclass, null);
    }
    public FactoidEditorSidebar configureForNewLinkFactoid(Class<? extends Relationship> rclass, RRObject suggestedLinkedObject) {
        isShowingDataEditor = false;
        isShowingAnonymousObjectDataEditor = false;
        // Link mode makes determineEditorPlugin build a BasicLinkEditor when setRelationshipClass
        // runs below.
        isShowingLinkEditor = true;
        jActionLabel.setText("Propose a new factoid");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(rclass);
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        jNoteEditorPane.setText("Note...");
        jNoteScrollPane.setVisible(false);

        if(jEditor instanceof DataEditor de) {
            de.getData();
        }
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        configureSaveButton();
        // Link editors show no buttons on the multi-selection map control.
        if (jMultiSelectionInMapEditor != null) jMultiSelectionInMapEditor.setShowButtons(!(jEditor instanceof LinkEditor));
        // The suggested object is passed on only to a BasicLinkEditor; other editors ignore it.
        if (suggestedLinkedObject != null && jEditor instanceof BasicLinkEditor ble) ble.setSuggestedLinkedObject(suggestedLinkedObject);
        return this;
    }
    public FactoidEditorSidebar configureForNewMetaDataFactoid(String metaDataItem) {
        isShowingDataEditor = true;
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = false;
        jActionLabel.setText("Propose a new factoid");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        // The hint is set before setRelationshipClass so the rebuild it triggers creates a
        // MetaDataEditor, which can then take the selected item. Null or empty item names leave
        // the selection unchanged.
        editorHint = MetaDataEditor.class;
        setRelationshipClass(null);
        if (metaDataItem != null && metaDataItem.length() > 0 && jEditor instanceof MetaDataEditor me) {
            me.setSelectedItem(metaDataItem);
        }
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        jNoteEditorPane.setText("Note...");
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        configureSaveButton();
        return this;
    }
    public FactoidEditorSidebar configureForEditor(Class<? extends Editor> editor) {
        isShowingDataEditor = true;
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = false;
        jActionLabel.setText("Propose a new factoid");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        // The given editor class is built through the hint during setRelationshipClass.
        editorHint = editor;
        setRelationshipClass(null);
        configureEditorPlugin();
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        jNoteEditorPane.setText("Note...");
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        configureSaveButton();
        return this;
    }
    /**
     * Configure the sidebar to show an existing factoid read-only.
     * @param f the factoid to show
     * @param rclass the Relationship type of the factoid
     * @return this sidebar
     */
    public FactoidEditorSidebar configureForExistingFactoid(Factoid f, Class<? extends Relationship> rclass) {
        // The mode is guessed from the content text: "has" or "=" anywhere means data mode and "
        // is " means link mode. With none of them the sidebar is in event mode.
        isShowingDataEditor = f.content.contains("has") || f.content.contains("=");
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = f.content.contains(" is ");
        jActionLabel.setText("Factoid for");
        jSaveButton.setVisible(false);
        jCancelButton.setVisible(false);
        jCloseButton.setVisible(true);
        jVoidButton.setVisible(true);
        // An already voided factoid cannot be voided again from here.
        jVoidButton.setEnabled(!f.isVoided);
        setRelationshipClass(rclass);
        // The relationship class is set first so the content below is loaded into an editor of the
        // right class.
        jEditor.setEditable(false);
        jEditor.setDataFromFactoidContent(f.content, f.date);
        jCitationSelector.setEditable(false);
        setCitation(f.citation);
        setDate(f.date);
        // Unlinking after setDate keeps later display movements from overwriting the factoid's own
        // date.
        setDateLinkedToDisplayPosition(false);
        if(f.notes != null && !f.notes.isEmpty()) {
            // Only the first note is shown.
            jNoteEditorPane.setText(f.notes.get(0).getText());
            jNoteScrollPane.setVisible(true);
        }
        return this;
    }

    /**
     * Configure the sidebar to re-edit an existing factoid.
     * @param f the factoid to re-edit
     * @param rclass the Relationship type of the factoid
     * @return this sidebar
     */
    public FactoidEditorSidebar configureForReeditingAnExistingFactoid(Factoid f, Class<? extends Relationship> rclass) {
        // Same mode guess and loading order as the read-only view, but editor and citation stay
        // editable and Done and Cancel are shown.
        isShowingDataEditor = f.content.contains("has") || f.content.contains("=");
        isShowingAnonymousObjectDataEditor = false;
        isShowingLinkEditor = f.content.contains(" is ");
        jActionLabel.setText("Factoid for");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(rclass);
        jEditor.setEditable(true);
        jEditor.setDataFromFactoidContent(f.content, f.date);
        jCitationSelector.setEditable(true);
        setCitation(f.citation);
        setDate(f.date);
        setDateLinkedToDisplayPosition(false);
        if(f.notes != null && !f.notes.isEmpty()) {
            jNoteEditorPane.setText(f.notes.get(0).getText());
            jNoteScrollPane.setVisible(true);
        }
        return this;
    }

    public void setShowingObjectTitle(boolean show) {jTitlebar.setVisible(show);}
    public boolean isShowingObjectTitle() {return jTitlebar.isVisible();}

    private void configureSaveButton() {
        // The button text comes from the current agent's proposal label, so Done shows whatever
        // the agent calls a proposal.
        jSaveButton.setText(Directory.getCurrentAgent().getProposalLabel());
        // Done is enabled only in an editable world, and then only with a date or when the editor
        // asked for no date; a null date with any other editor preference disables it.
        if (!Directory.getCurrentWorld().isEditable()) {
            jSaveButton.setEnabled(false);
        } else if (date == null) {
            if(jEditor != null && jEditor.getDateOfFactoidContent() == DataEditor.PREFER_TO_USE_NO_DATE) {
                jSaveButton.setEnabled(true);
            } else {
                jSaveButton.setEnabled(false);
            }
        } else {
            jSaveButton.setEnabled(true);
        }
    }

    /**
     * Show or hide the panel together with the editor's in-map component.
     * @param isVisible True to show.
     */
    @Override public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);
        // Keeps the editor's in-map component shown and hidden together with the sidebar.
        if(jEditor != null && jEditor instanceof EditorWithAnInMapEditor) ((EditorWithAnInMapEditor)jEditor).setShowingInMapEditor(isVisible);
    }

    private void configureInMapEditorToolbar() {
        InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
        // Custom tools appear only while the in-map editor is showing and at least one of the
        // editor or its in-map component offers tools; in every other case the default toolbar
        // returns.
        if (jEditor != null && jEditor instanceof EditorWithAnInMapEditor && ((EditorWithAnInMapEditor)jEditor).isShowingInMapEditor() && (((EditorWithAnInMapEditor)jEditor).getToolbarTools() != null||((EditorWithAnInMapEditor)jEditor).getInMapEditor().getToolbarTools() != null)) {
            toolbar.clearTools();
            ArrayList<Component> allTools = new ArrayList<>();
            // A null tool list from either side counts as empty, so the two lists can be
            // concatenated in order: editor tools first, then in-map tools.
            allTools.addAll(java.util.Objects.requireNonNullElse(((EditorWithAnInMapEditor)jEditor).getToolbarTools(), Collections.EMPTY_LIST));
            allTools.addAll(java.util.Objects.requireNonNullElse(((EditorWithAnInMapEditor)jEditor).getInMapEditor().getToolbarTools(), Collections.EMPTY_LIST));
            toolbar.showTools(allTools);
        } else {
            toolbar.showDefaultTools();
        }
        validate();
    }

/*
 *
 ### Variables ###
 *
 */

    private RRObject object;
    private javax.swing.JPopupMenu jDatePopupMenu;
    /**
     * Must match the "Note..." literal set by initComponents, the configure methods and the focus
     * handler; createFactoids compares against it to skip an untouched note.
     */
    private final String note_placeholdertext = "Note...";

/*
 *
 ### Controls ###
 *
 */

    private javax.swing.JLabel jActionLabel;
    private javax.swing.JButton jAddNoteButton;
    private javax.swing.JButton jCancelButton;
    private org.cymetix.manager.util.selector.CitationSelector jCitationSelector;
    private javax.swing.JButton jClearButton;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JButton jCloseTitlebarButton;
    private javax.swing.JPanel jContentEditorPanel;
    private javax.swing.JPanel jControlPanel;
    private javax.swing.JLabel jDateLabel;
    private javax.swing.JToggleButton jDatePopupButton;
    private javax.swing.JLabel jIconLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jMultiObjectLabel;
    private javax.swing.JToggleButton jMultiObjectPopupButton;
    private javax.swing.JPopupMenu jMultiSelectionPopupMenu;
    private javax.swing.JEditorPane jNoteEditorPane;
    private javax.swing.JScrollPane jNoteScrollPane;
    private javax.swing.JLabel jObjectLabel;
    private javax.swing.JLabel jObjectTitlebarLabel;
    private javax.swing.JPanel jProposalPanel;
    private javax.swing.JLabel jRelationshipLabel;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel jTitlebar;
    private javax.swing.JPanel jToolPanel;
    private javax.swing.JLabel jTypeLabel;
    private javax.swing.JButton jVoidButton;

    /**
     * Rebuilt every time the multi-object popup opens; the previous controller's in-map display is
     * switched off first.
     */
    private MultiObjectPopupController jMultiSelectionPopupController = null;
    /**
     * Created lazily when the popup first opens unless the multi-select constructor already made
     * it; its selection count drives both the label and the duplicates in createFactoids.
     */
    private org.cymetix.manager.object.edit.FactoidMultiInMapEditor jMultiSelectionInMapEditor = null;

    /**
     * Decides whether the current relationship, data name and editor allow choosing more objects.
     * The popup button and label are shown only when they do, and the object label turns blue as a
     * hint.
     */
    private void initMultiObjectPopup(Class<? extends Relationship> factoidrelationship, String factoiddataname, Class<? extends Editor> factoideditor) {
        if(object == null) return;
        boolean isMultiSectionPossible = FactoidMultiSelectionAssistant.isMultiObjectSelectionPossibleForFactoid(object.type(), factoidrelationship, factoiddataname, factoideditor);
        jMultiObjectPopupButton.setEnabled(isMultiSectionPossible);
        jMultiObjectPopupButton.setVisible(isMultiSectionPossible);
        jMultiObjectLabel.setVisible(isMultiSectionPossible);
        jObjectLabel.setForeground(isMultiSectionPossible ? Color.blue : Color.black);
        if(!isMultiSectionPossible) return;
        if(jMultiSelectionPopupController != null) jMultiSelectionPopupController.setShowingInMapEditor(false);
        // A fresh popup replaces the old one each time this runs, so a stale listener capturing
        // old arguments is not reused.
        jMultiSelectionPopupMenu = new JPopupMenu();
        jMultiSelectionPopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                if(jMultiSelectionInMapEditor == null) {
                    jMultiSelectionInMapEditor = new FactoidMultiInMapEditor(object);
                    jMultiSelectionInMapEditor.putClientProperty("creator", getClass().getSimpleName() + " initMultiObjectPopup()");
                }
                jMultiSelectionInMapEditor.setButtonDisabledIfObjectAlreadyExists(false);
                jMultiSelectionInMapEditor.setMultiSelectAllowed(true);
                jMultiSelectionInMapEditor.setShowButtons(!(jEditor instanceof LinkEditor));
                jMultiSelectionInMapEditor.addSelectionListener(e -> configureMultiObjectLabel());
                if(jMultiSelectionPopupController != null) {jMultiSelectionPopupController.setShowingInMapEditor(false);}
                // The controller captures the relationship, data name and editor given to this
                // call, so the popup reflects the editor that was current when the popup was
                // built.
                jMultiSelectionPopupController = new MultiObjectPopupController(jMultiSelectionInMapEditor, object.type(), factoidrelationship, factoiddataname, factoideditor);
                jMultiSelectionPopupMenu.removeAll();
                jMultiSelectionPopupMenu.add(jMultiSelectionPopupController);
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                jMultiObjectPopupButton.setSelected(false);
                configureMultiObjectLabel();
            }
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
                jMultiObjectPopupButton.setSelected(false);
                configureMultiObjectLabel();
            }
        });
    }

    private void configureMultiObjectLabel() {
        if(jMultiSelectionInMapEditor == null) {
            jMultiObjectLabel.setText("<html><body>"); // default value
        } else {
            // Counts exclude the main object; for example, 0 gives an empty label, 1 gives "plus 1
            // other object" and 3 gives "plus 3 other objects".
            switch (jMultiSelectionInMapEditor.getSelectionCount()) {
            case 0:
                jMultiObjectLabel.setText("<html><body>"); // default value
                break;
            case 1:
                jMultiObjectLabel.setText("<html><body>"+"plus "+jMultiSelectionInMapEditor.getSelectionCount()+" other object");
                break;
            default:
                jMultiObjectLabel.setText("<html><body>"+"plus "+jMultiSelectionInMapEditor.getSelectionCount()+" other objects");
                break;
            }
        }
    }

    /**
     * Create factoids based on the editor contents, including duplicates for any other selected objects.
     * @return The factoids that were created. The list is empty if the editor has no content.
     * @throws NullPointerException When an object or citation have not been set. This is a fatal condition for factoid creation.
     */
    public List<Factoid> createFactoids() throws NullPointerException {
        if(object == null) throw new NullPointerException("An object must be selected.");
        if(getCitation() == null) throw new NullPointerException("A citation must be specified.");
        ArrayList<Factoid> factoids = new ArrayList<>(1);
        // One factoid per content string. A null content yields an empty list, and then any
        // multiple-content list is ignored as well.
        String datacontent = jEditor.getDataAsFactoidContent();
        // the editor may have no content
        List<String> allcontent = datacontent == null ? List.of() : List.of(datacontent);
        if (jEditor instanceof EditorWhichCanGenerateMultipleFactoidsAtOnce editor_multi) {
            List<String> multicontent = editor_multi.getDataAsMultipleFactoidContent();
            // When the editor can produce several factoids, its list replaces the single content;
            // for example, three strings give three factoids with the same date, citation and
            // note.
            if (multicontent != null && !multicontent.isEmpty() && !allcontent.isEmpty()) allcontent = multicontent;
        }
        for (String content : allcontent) {
            Factoid factoid = new Factoid();
            factoid.object = object.name();
            // Each factoid takes the resolved date, which may be the editor's own date or null
            // when the editor asks for no date.
            factoid.date = getDateByAlsoCheckingEditor();
            factoid.content = content;
            factoid.citation = getCitation();
            if (!jNoteEditorPane.getText().equals(note_placeholdertext)) {
                factoid.notes = new ArrayList<>();
                factoid.notes.add(new org.cymetix.api.data.Note(jNoteEditorPane.getText()));
            }
            factoids.add(factoid);
        }
        // duplicate the first factoid for the other selected objects
        if (!factoids.isEmpty() && jMultiSelectionInMapEditor != null && jMultiSelectionInMapEditor.getSelectionCount() > 0) {
            // Only the first factoid is duplicated for the other selected objects; with two
            // contents and three selected objects, the list ends with 2 + 3 factoids.
            factoids.addAll(DuplicationAssistant.createDuplicatesOfFactoids(factoids.get(0), jMultiSelectionInMapEditor.getSelectedObjects()));
        }
        return factoids;
    }
}
