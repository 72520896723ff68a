/*
 * Shows, in a collapsible sidebar pane, the factoid list of one selected object, plus a filter
 * popup, add buttons and suggestions for that object. setObject and setAggregateRelationship store
 * the object and call initFactoidList, which builds a FactoidListViewer (or reuses it when the
 * object is unchanged) and puts it in the content panel. All viewers share one FilterSet, whose
 * flags are driven by the checkboxes in the filter popup. Selection and edit events from the
 * viewer, the add actions and the suggestions go through relay listeners to the single registered
 * listener of each kind. minimizeSize, normalSize and maximizeSize switch which parts are visible
 * and what size limits the pane reports.
 */
package org.cymetix.manager.object.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.action.AddEventFactoidAction;
import org.cymetix.manager.object.action.AddExistsFactoidAction;
import org.cymetix.manager.object.action.AddFactoidAction;
import org.cymetix.manager.object.action.AddMetaDataFactoidAction;
import org.cymetix.manager.object.action.ViewObjectAction;
import org.cymetix.manager.object.view.list.FilterSet;
import org.cymetix.manager.object.view.list.SuggestionListItem;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarMiniPane;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;

/**
 * Holds one selected object at a time; the header, content and footer panels are filled from it,
 * and each listener kind has a single slot.
 */
public class FactoidSidebar extends JPanel implements SidebarMiniPane, SelectionSource {

    /**
     * Creates new form FactoidSidebar
     */
    public FactoidSidebar() {

        // Must run first: the popup, filter wiring and initFactoidList below all refer to
        // components created here.
        initComponents();
        // Returns at once here, because selectedObject is still null when the constructor body
        // runs.
        initFactoidList();

        // Starts hidden; setAggregateRelationship shows it only after suggestions arrive.
        jSuggestPanel.setVisible(false);

        // The filter panel is shown only inside this popup, never in the sidebar's own layout.
        jPopup.add(jFilterPanel);
        // When the popup closes by any route, the toggle button is deselected so its state matches
        // the popup.
        jPopup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {}
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                // Deselecting fires jSelectorToggleButtonItemStateChanged with DESELECTED, which
                // hides the popup; it is already closing here, so that call changes nothing.
                jSelectorToggleButton.setSelected(false);
                // Revalidates the filter set once the user has finished changing the checkboxes.
                jFilterSet.revalidate();
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
                jSelectorToggleButton.setSelected(false);
                jFilterSet.revalidate();
            }
        });

        // Each filter flag follows its checkbox; the viewer reads the same jFilterSet instance, so
        // toggling a box here affects the list shown.
        jFilterSet.connectToToggleButton(FilterSet.Filter.ShowTypes, jShowTypeFactoidsCheckBox);
        jFilterSet.connectToToggleButton(FilterSet.Filter.ShowData, jShowDataFactoidsCheckBox);
        jFilterSet.connectToToggleButton(FilterSet.Filter.ShowEvents, jShowEventFactoidsCheckBox);
        jFilterSet.connectToToggleButton(FilterSet.Filter.ShowVoids, jShowVoidsCheckBox);
        jFilterSet.connectToToggleButton(FilterSet.Filter.ShowMetadata, jShowMetadataCheckBox);
        // Only the "my factoids" radio is wired; it shares buttonGroup1 with "Show all factoids",
        // so picking "all" deselects it and clears that flag.
        jFilterSet.connectToToggleButton(FilterSet.Filter.ShowMyFactoids, jShowMyFactoidsRadioButton);

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jFilterPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jShowMyFactoidsRadioButton = new javax.swing.JRadioButton();
        jAllFactoidsRadioButton = new javax.swing.JRadioButton();
        jSeparator1 = new javax.swing.JSeparator();
        jShowTypeFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowDataFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowEventFactoidsCheckBox = new javax.swing.JCheckBox();
        jShowVoidsCheckBox = new javax.swing.JCheckBox();
        jShowMetadataCheckBox = new javax.swing.JCheckBox();
        jSeparator2 = new javax.swing.JSeparator();
        jLabel2 = new javax.swing.JLabel();
        jSortByFactoidDateRadioButton = new javax.swing.JRadioButton();
        jSortByRecencyRadioButton = new javax.swing.JRadioButton();
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jHeaderPanel = new javax.swing.JPanel();
        jCountLabel = new javax.swing.JLabel();
        jSelectorToggleButton = new javax.swing.JToggleButton();
        jSeeFactoidDetailsButton = new javax.swing.JButton();
        jDisclosureButton = new javax.swing.JButton();
        jContent = new javax.swing.JPanel();
        jFactoidsPanel = new javax.swing.JPanel();
        jLabel12 = new javax.swing.JLabel();
        jLabel20 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        // Zero minimum and preferred size with a very tall maximum lets this filler absorb spare
        // vertical space.
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        jFooterPanel = new javax.swing.JPanel();
        jSuggestPanel = new javax.swing.JPanel();
        jAddPanel = new javax.swing.JPanel();

        // Uses the platform list background so the popup contents read like a list.
        jFilterPanel.setBackground(javax.swing.UIManager.getDefaults().getColor("List.background"));
        jFilterPanel.setEnabled(false);
        jFilterPanel.setMinimumSize(new java.awt.Dimension(250, 250));
        jFilterPanel.setPreferredSize(new java.awt.Dimension(256, 350));
        // 15 equal-height rows for the 13 children added below, leaving the last two rows empty.
        jFilterPanel.setLayout(new java.awt.GridLayout(15, 1, 0, 2));

        jLabel1.setFont(new java.awt.Font("Lucida Grande", 1, 14)); // NOI18N
        jLabel1.setText(" Filter:");
        jFilterPanel.add(jLabel1);

        // The two radio buttons in buttonGroup1 are mutually exclusive; "Show all factoids" is
        // selected by default.
        buttonGroup1.add(jShowMyFactoidsRadioButton);
        jShowMyFactoidsRadioButton.setText("Show only my factoids");
        jFilterPanel.add(jShowMyFactoidsRadioButton);

        // Default choice, so the ShowMyFactoids flag starts cleared.
        buttonGroup1.add(jAllFactoidsRadioButton);
        jAllFactoidsRadioButton.setSelected(true);
        jAllFactoidsRadioButton.setText("Show all factoids");
        jFilterPanel.add(jAllFactoidsRadioButton);
        jFilterPanel.add(jSeparator1);

        jShowTypeFactoidsCheckBox.setText("Show type factoids?");
        jFilterPanel.add(jShowTypeFactoidsCheckBox);

        jShowDataFactoidsCheckBox.setText("Show data factoids?");
        jFilterPanel.add(jShowDataFactoidsCheckBox);

        jShowEventFactoidsCheckBox.setText("Show event factoids?");
        jFilterPanel.add(jShowEventFactoidsCheckBox);

        jShowVoidsCheckBox.setText("Show voids?");
        jFilterPanel.add(jShowVoidsCheckBox);

        jShowMetadataCheckBox.setText("Show metadata like subtypes?");
        jFilterPanel.add(jShowMetadataCheckBox);
        jFilterPanel.add(jSeparator2);

        jLabel2.setFont(new java.awt.Font("Lucida Grande", 1, 14)); // NOI18N
        jLabel2.setText(" Sort:");
        jFilterPanel.add(jLabel2);

        buttonGroup2.add(jSortByFactoidDateRadioButton);
        jSortByFactoidDateRadioButton.setSelected(true);
        jSortByFactoidDateRadioButton.setText("By factoid dates");
        jFilterPanel.add(jSortByFactoidDateRadioButton);

        buttonGroup2.add(jSortByRecencyRadioButton);
        jSortByRecencyRadioButton.setText("By recent edit dates");
        // Recency sorting is shown but cannot be chosen; factoid-date sorting is the only
        // selectable order.
        jSortByRecencyRadioButton.setEnabled(false);
        jFilterPanel.add(jSortByRecencyRadioButton);

        // BorderLayout places the header at NORTH, the factoid content at CENTER and the
        // suggestion and add footer at SOUTH.
        setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 4, 1));
        setLayout(new java.awt.BorderLayout());

        jHeaderPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 0, 3));
        jHeaderPanel.setOpaque(false);
        jHeaderPanel.setLayout(new java.awt.GridBagLayout());

        jCountLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jCountLabel.setText("Factoids");
        jCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 4, 0, 0));
        // Clicking the count label does the same as clicking the disclosure button.
        jCountLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jCountLabelMouseClicked(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jHeaderPanel.add(jCountLabel, gridBagConstraints);

        jSelectorToggleButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        // Opens and closes the filter popup through its selected state, handled in
        // jSelectorToggleButtonItemStateChanged.
        jSelectorToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
        jSelectorToggleButton.setToolTipText("Filter and sort the factoid list");
        jSelectorToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jSelectorToggleButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        jSelectorToggleButton.setMaximumSize(new java.awt.Dimension(26, 26));
        jSelectorToggleButton.setMinimumSize(new java.awt.Dimension(26, 26));
        // Clicks closer together than 1200 ms are not reported as separate actions.
        jSelectorToggleButton.setMultiClickThreshhold(1200);
        jSelectorToggleButton.setName(""); // NOI18N
        jSelectorToggleButton.setPreferredSize(new java.awt.Dimension(30, 26));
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
        jHeaderPanel.add(jSelectorToggleButton, new java.awt.GridBagConstraints());

        jSeeFactoidDetailsButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jSeeFactoidDetailsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/widebar_icon.png"))); // NOI18N
        jSeeFactoidDetailsButton.setToolTipText("Open a detailed view of all the raw factoid data.");
        jSeeFactoidDetailsButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
        jSeeFactoidDetailsButton.setPreferredSize(new java.awt.Dimension(30, 26));
        jSeeFactoidDetailsButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jSeeFactoidDetailsButtonMouseClicked(evt);
            }
        });
        jHeaderPanel.add(jSeeFactoidDetailsButton, new java.awt.GridBagConstraints());

        jDisclosureButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/disclosure_open.png"))); // NOI18N
        jDisclosureButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jDisclosureButton.setBorderPainted(false);
        jDisclosureButton.setContentAreaFilled(false);
        jDisclosureButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jDisclosureButton.setIconTextGap(0);
        jDisclosureButton.setPreferredSize(new java.awt.Dimension(26, 26));
        jDisclosureButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDisclosureButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // A large gridx puts the disclosure button after the other header cells, which use
        // relative positions.
        gridBagConstraints.gridx = 40;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 2, 2);
        jHeaderPanel.add(jDisclosureButton, gridBagConstraints);

        add(jHeaderPanel, java.awt.BorderLayout.NORTH);

        jContent.setLayout(new java.awt.GridBagLayout());

        // The labels and filler added below are shown only until initFactoidList replaces all
        // children of this panel with the list viewer.
        jFactoidsPanel.setMinimumSize(new java.awt.Dimension(201, 30));
        jFactoidsPanel.setOpaque(false);
        jFactoidsPanel.setLayout(new java.awt.GridBagLayout());

        jLabel12.setFont(new java.awt.Font("Helvetica", 1, 12)); // NOI18N
        jLabel12.setForeground(new java.awt.Color(80, 80, 80));
        jLabel12.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        // Fixed sample text, visible only until an object is set.
        jLabel12.setText("70AD");
        jLabel12.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jLabel12.setIconTextGap(1);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jFactoidsPanel.add(jLabel12, gridBagConstraints);

        jLabel20.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel20.setForeground(new java.awt.Color(50, 50, 50));
        jLabel20.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jLabel20.setText("Built by [Vespasian");
        jLabel20.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jLabel20.setIconTextGap(1);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jFactoidsPanel.add(jLabel20, gridBagConstraints);

        jLabel21.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel21.setForeground(new java.awt.Color(50, 50, 50));
        jLabel21.setText("]");
        jLabel21.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jFactoidsPanel.add(jLabel21, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // A high gridy keeps the filler below any row of labels; its weighty of 1 pushes them to
        // the top.
        gridBagConstraints.gridy = 100;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        jFactoidsPanel.add(filler1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jContent.add(jFactoidsPanel, gridBagConstraints);

        add(jContent, java.awt.BorderLayout.CENTER);

        jFooterPanel.setLayout(new javax.swing.BoxLayout(jFooterPanel, javax.swing.BoxLayout.Y_AXIS));

        // BoxLayout on Y_AXIS stacks the suggestion panel above the add-button row.
        jSuggestPanel.setMinimumSize(new java.awt.Dimension(200, 30));
        jSuggestPanel.setOpaque(false);
        jSuggestPanel.setPreferredSize(new java.awt.Dimension(250, 120));
        jSuggestPanel.setLayout(new java.awt.BorderLayout());
        jFooterPanel.add(jSuggestPanel);

        jAddPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        jAddPanel.setOpaque(false);
        // Add buttons sit side by side, left aligned, with no gaps.
        jAddPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));
        jFooterPanel.add(jAddPanel);

        add(jFooterPanel, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the detailed view of selectedObject; the call passes a null event, so the action must
     * not rely on it.
     */
    private void jSeeFactoidDetailsButtonMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jSeeFactoidDetailsButtonMouseClicked
        // Looks up selectionListener when each event arrives, so a listener registered after the
        // view opened still receives selections.
        SelectionListener listener = new SelectionListener() {
            @Override
            public void objectSelected(SelectionEvent evt) {
                if(selectionListener != null) {
                    selectionListener.objectSelected(evt);
                }
            }
        };
        (new ViewObjectAction(selectedObject, null, listener)).actionPerformed(null);
    }//GEN-LAST:event_jSeeFactoidDetailsButtonMouseClicked

    /**
     * The popup is shown or hidden only here, driven by the toggle's selection; the popup listener
     * in the constructor resets the toggle when the popup closes.
     */
    private void jSelectorToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jSelectorToggleButtonItemStateChanged
        if(evt.getStateChange() ==java.awt.event.ItemEvent.DESELECTED) {
            jPopup.setVisible(false);
        } else if(evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
            // x is the button width minus the popup width, so the popup's right edge lines up with
            // the button's; for a 30-px button and a 256-px popup, x = -226, so it opens to the
            // left. y is the button height, which places it just below.
            jPopup.show(jSelectorToggleButton, jSelectorToggleButton.getWidth() - jPopup.getPreferredSize().width, jSelectorToggleButton.getHeight());
        }
    }//GEN-LAST:event_jSelectorToggleButtonItemStateChanged

    private void jSelectorToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSelectorToggleButtonActionPerformed
    }//GEN-LAST:event_jSelectorToggleButtonActionPerformed

    /**
     * Toggles between maximized and minimized, then tells the maximize listener which one with the
     * action command "Minimize" or "Maximize".
     */
    private void jDisclosureButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Compares the icon by identity; only maximizeSize sets the open icon, and both
        // minimizeSize and normalSize set the closed one, so after normalSize a click maximizes.
        if(jDisclosureButton.getIcon() == disclosure_icon_open) {
            minimizeSize();
            if(maximizeListener != null) {
                maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
            }
        } else {
            maximizeSize();
            if(maximizeListener != null) {
                maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
            }
        }
    }

    private void jCountLabelMouseClicked(java.awt.event.MouseEvent evt) {
        // The handler ignores its event argument, so passing null is enough.
        jDisclosureButtonActionPerformed(null);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.Box.Filler filler1;
    private javax.swing.JPanel jAddPanel;
    private javax.swing.JRadioButton jAllFactoidsRadioButton;
    private javax.swing.JPanel jContent;
    private javax.swing.JLabel jCountLabel;
    private javax.swing.JButton jDisclosureButton;
    private javax.swing.JPanel jFactoidsPanel;
    private javax.swing.JPanel jFilterPanel;
    private javax.swing.JPanel jFooterPanel;
    private javax.swing.JPanel jHeaderPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JButton jSeeFactoidDetailsButton;
    private javax.swing.JToggleButton jSelectorToggleButton;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JCheckBox jShowDataFactoidsCheckBox;
    private javax.swing.JCheckBox jShowEventFactoidsCheckBox;
    private javax.swing.JCheckBox jShowMetadataCheckBox;
    private javax.swing.JRadioButton jShowMyFactoidsRadioButton;
    private javax.swing.JCheckBox jShowTypeFactoidsCheckBox;
    private javax.swing.JCheckBox jShowVoidsCheckBox;
    private javax.swing.JRadioButton jSortByFactoidDateRadioButton;
    private javax.swing.JRadioButton jSortByRecencyRadioButton;
    private javax.swing.JPanel jSuggestPanel;
    // End of variables declaration//GEN-END:variables

    private FactoidListViewer jFactoidListViewer = null;
    /**
     * A single instance for the pane's lifetime, handed to every viewer initFactoidList creates,
     * so filter choices survive a change of object.
     */
    private final FilterSet jFilterSet = new FilterSet();
    /**
     * Holds jFilterPanel; shown below the filter toggle button.
     */
    private final JPopupMenu jPopup = new JPopupMenu();

    // Fields
    private RRObject selectedObject = null;
    /**
     * Set by setAggregateRelationship and cleared by setObject.
     */
    private Class<? extends Relationship > selectedRType = null;

    // Abstract methods implemented
    @Override
    public RRObject getObject() {
        return selectedObject;
    }

    @Override
    public final void setObject(RRObject o) {
        // Same instance: the list and panels are kept as they are, with no rebuild.
        if(o == selectedObject) {
            return;
        }

        selectedObject = o;
        // A plain object selection carries no relationship type.
        selectedRType = null;
        initFactoidList();
        repaint();
    }

    @Override
    public Class<? extends Relationship> getAggregateRelationship() {
        return null;
    }

    @Override
    public void setAggregateRelationship(RRObject o, Class<? extends Relationship> rtype) {
        // Unlike setObject, there is no early return, so the add buttons and suggestions are
        // rebuilt on every call, even for the same object.
        selectedObject = o;
        selectedRType = rtype;
        initFactoidList();

        // Read once here for the three add buttons; the suggestion callback reads it again when it
        // runs.
        final boolean isWorldEditable = Directory.getCurrentWorld().isEditable();

        // Replaces the previous object's buttons; each action reports edits through
        // editRelayListener.
        jAddPanel.removeAll();
        jAddPanel.add(new AddEventFactoidAction(o, null, rtype).active(isWorldEditable).addListener(editRelayListener).toButton());
        jAddPanel.add(new AddExistsFactoidAction(o).active(isWorldEditable).addListener(editRelayListener).toButton());
        jAddPanel.add(new AddMetaDataFactoidAction(o, "other").active(isWorldEditable).addListener(editRelayListener).toButton());
        jAddPanel.setVisible(true);

        // Clears the previous object's suggestions at once, so they are not shown while new ones
        // are being built.
        jSuggestPanel.removeAll();
        jSuggestPanel.setVisible(false);
        jFooterPanel.revalidate();
        jFooterPanel.repaint();

        // Suggestions are computed for the date at the display's current position.
        final CalendarDate suggestionDate = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();
        // The suggestions arrive asynchronously, so this callback can run after further calls to
        // setObject or setAggregateRelationship.
        SuggestionSidebar.generateSuggestions(o, suggestionDate).thenAccept((List<SuggestionListItem > suggestions) -> {
            // Does nothing when the result is null or empty, so the suggestion panel stays hidden.
            if(o != selectedObject || suggestions == null || suggestions.isEmpty()) {
                // The selected object may have changed while the suggestions were being assembled
                return;
            }
            for(SuggestionListItem suggestion : suggestions) {
                // Only factoid-adding suggestions are activated by world editability and relay
                // their edits; other actions are left unchanged.
                if(suggestion.action() instanceof AddFactoidAction factoidAction) {
                    factoidAction.active(Directory.getCurrentWorld().isEditable()).addListener(editRelayListener);
                }
            }
            final SuggestionSidebar suggestionSidebar = new SuggestionSidebar();
            suggestionSidebar.setSuggestions(suggestions);
            jSuggestPanel.add(suggestionSidebar, BorderLayout.CENTER);
            // Stays hidden while the pane is minimized, because minimizeSize hides jFactoidsPanel.
            jSuggestPanel.setVisible(jFactoidsPanel.isVisible());
            jFooterPanel.revalidate();
            jFooterPanel.repaint();
        });

        repaint();
    }

    @Override
    public void updateData(CalendarDate date) {
        // Before any object has been set there is no viewer, and the date is dropped.
        if(jFactoidListViewer != null) {
            jFactoidListViewer.setCurrentDate(date);
        }
    }

    @Override
    public void minimizeSize() {
        // Hides everything but the header's count label and disclosure button.
        jSeeFactoidDetailsButton.setVisible(false);
        jSelectorToggleButton.setVisible(false);
        jFactoidsPanel.setVisible(false);
        jSuggestPanel.setVisible(false);
        jAddPanel.setVisible(false);

        jDisclosureButton.setIcon(disclosure_icon_closed);
        // Preferred, minimum and maximum are all pinned to 280x36, so containers can give the pane
        // only header height.
        setPreferredSize(new Dimension(280, 36));
        setSize(getPreferredSize());
        setMinimumSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
        // Lays out the pane at once so the hidden parts and new size take effect without waiting
        // for a revalidation.
        this.getLayout().layoutContainer(this);

        repaint();
    }

    @Override
    public void normalSize() {
        jSeeFactoidDetailsButton.setVisible(true);
        jSelectorToggleButton.setVisible(true);
        jFactoidsPanel.setVisible(true);
        // Shows the suggestion panel only if suggestions have been added to it.
        jSuggestPanel.setVisible(jSuggestPanel.getComponentCount() > 0);
        jAddPanel.setVisible(true);

        // The closed icon means the next disclosure click maximizes.
        jDisclosureButton.setIcon(disclosure_icon_closed);
        // Clearing the three size hints lets the layout compute them from the content again.
        setPreferredSize(null);
        setMinimumSize(null);
        setMaximumSize(null);
        this.getLayout().layoutContainer(this);

        repaint();
    }

    @Override
    public void maximizeSize() {
        jSeeFactoidDetailsButton.setVisible(true);
        jSelectorToggleButton.setVisible(true);
        jFactoidsPanel.setVisible(true);
        jSuggestPanel.setVisible(jSuggestPanel.getComponentCount() > 0);
        jAddPanel.setVisible(true);

        jDisclosureButton.setIcon(disclosure_icon_open);
        // Preferred width 232 lies between the minimum of 220 and maximum of 260; the tall 1000
        // and 2000 heights let the pane take whatever height it is given.
        setPreferredSize(new Dimension(232, 1000));
        setSize(getPreferredSize());
        setMinimumSize(new Dimension(220, 200));
        setMaximumSize(new Dimension(260, 2000));
        this.getLayout().layoutContainer(this);

        repaint();
    }

    // Toggle listeners
    private ActionListener maximizeListener = null;

    /**
     * One slot: adding replaces any earlier listener.
     */
    @Override
    public void addMaximizeListener(ActionListener listener) {
        // Notified by jDisclosureButtonActionPerformed after the pane changes size.
        maximizeListener = listener;
    }

    @Override
    public void removeMaximizeListener(ActionListener listener) {
        // Clears the slot whatever listener is passed.
        maximizeListener = null;
    }

    // Selection listeners
    private SelectionListener selectionListener = null;

    /**
     * One slot; both the details view and selectionRelayListener forward to it.
     */
    @Override
    public void addSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        this.selectionListener = null;
    }

    // Sidebar listeners
    private SidebarListener editListener = null;

    /**
     * One slot; editRelayListener forwards to whichever listener is registered when the edit
     * happens.
     */
    @Override
    public void addEditListener(SidebarListener listener) {
        this.editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        this.editListener = null;
    }

    /**
     * Given to the add buttons, suggestion actions and list viewer; it looks up editListener per
     * event, so they need no rewiring when the listener changes.
     */
    SidebarListener editRelayListener = new SidebarListener() {
        @Override
        public void actionPerformed(SidebarEvent e) {
            if(FactoidSidebar.this.editListener != null) {
                FactoidSidebar.this.editListener.actionPerformed(e);
            }
        }
    };

    /**
     * Given to each list viewer; it looks up selectionListener per event, like editRelayListener.
     */
    SelectionListener selectionRelayListener = new SelectionListener() {
        @Override
        public void objectSelected(SelectionEvent e) {
            if(FactoidSidebar.this.selectionListener != null) {
                FactoidSidebar.this.selectionListener.objectSelected(e);
            }
        }
    };

    /**
     * Synchronized so two callers cannot both build a viewer and race to swap the panel contents.
     */
    private synchronized void initFactoidList() {
        // With no object there is nothing to list; the panel keeps its current contents.
        if(this.getObject() == null) {
            return;
        } else if(jFactoidListViewer != null && jFactoidListViewer.getObject() == this.getObject()) {
            // Same object (by identity) with an existing viewer: only the filter is set again, and
            // the viewer keeps its listeners and state.
            jFactoidListViewer.setFilter(this.getAggregateRelationship());
        } else {
            // A new viewer in NARROW mode shares jFilterSet, so the checkbox settings apply to it
            // at once.
            jFactoidListViewer = new FactoidListViewer(this.getObject(), FactoidListViewer.Mode.NARROW, jFilterSet);
            jFactoidListViewer.setFilter(this.getAggregateRelationship());
            jFactoidListViewer.setWorld(Directory.getCurrentWorld());
            // Updates the header text whenever the viewer reports a new count.
            jFactoidListViewer.addFactoidCountListener(e -> {
                // A count of 0 or 1 blanks the label; 5 gives "5 factoids".
                jCountLabel.setText(jFactoidListViewer.getFactoidCount() <= 1 ? "" : jFactoidListViewer.getFactoidCount() + " factoids");
            });
            jFactoidListViewer.addObjectSelectionListener(selectionRelayListener);
            jFactoidListViewer.addEditListener(editRelayListener);

            // Drops the previous viewer or the initial labels and filler; BorderLayout CENTER lets
            // the viewer fill the panel.
            jFactoidsPanel.removeAll();
            jFactoidsPanel.setLayout(new java.awt.BorderLayout());
            jFactoidsPanel.add(jFactoidListViewer, BorderLayout.CENTER);
        }
    }

}
