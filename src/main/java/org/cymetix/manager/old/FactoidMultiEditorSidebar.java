/*
 * Builds a sidebar panel that proposes one kind of factoid to many map objects at once, all on one
 * date and with one citation. Objects join or leave the list through selection events from a
 * FactoidMultiInMapEditor, which this panel places on the display's world control layer and backs
 * with a toolbar of type filters. The date either follows a DisplayPosition through a change
 * listener or is picked from a popup date selector. Pressing Done builds one Factoid per listed
 * object and proposes each through the current agent. Done, Cancel and the close button all take
 * the editor off the map, restore the default tools and notify the close listener.
 */
package org.cymetix.manager.old;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.Exists;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.manager.util.selector.CitationSelector;
import org.cymetix.manager.util.selector.DateSelector;
import org.cymetix.manager.util.selector.SearchSelector;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

public final class FactoidMultiEditorSidebar extends JPanel implements SidebarFullPane {

    /**
     * The order of the setup calls matters: initComponents creates every widget that the later
     * calls touch. initActions fills the toolbar list before configureInMapEditor shows it. The
     * list and combo models set here replace the design-time string model installed in
     * initComponents, so Exists is the only verb offered.
     */
    public FactoidMultiEditorSidebar() {
        initComponents();
        initDatePopup();
        initActions();
        configureInMapEditor();
        jObjectsList.setModel(jObjectListModel);
        jObjectsList.setCellRenderer(new TypeCellRenderer());
        jActionVerbComboBox.setRenderer(new TypeCellRenderer());
        jActionVerbComboBox.setModel(jActionVerbModel);
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        jActionVerbModel.addElement(Exists.class);
        jDataPanel.setVisible(false);
        jRelationshipToSearchSelector.setVisible(false);
    }

    /**
     * Same setup as the no-argument constructor, but it binds a display position first.
     * setDisplayPosition already calls configureInMapEditor when dp is non-null, so the editor is
     * configured twice here. The selectionListenerAdded flag keeps the list listener from being
     * registered twice.
     */
    public FactoidMultiEditorSidebar(RRObject object, DisplayPosition dp) {
        initComponents();
        setObject(object);
        setDisplayPosition(dp);
        initDatePopup();
        initActions();
        configureInMapEditor();
        jObjectsList.setModel(jObjectListModel);
        jObjectsList.setCellRenderer(new TypeCellRenderer());
        jActionVerbComboBox.setRenderer(new TypeCellRenderer());
        jActionVerbComboBox.setModel(jActionVerbModel);
        setDateLinkedToDisplayPosition(EditorPolicy.SyncEditorDateToDisplay.isPolicy());
        jActionVerbModel.addElement(Exists.class);
        jDataPanel.setVisible(false);
        jRelationshipToSearchSelector.setVisible(false);
    }

    /**
     * Builds a new popup and DateSelector each time it runs, replacing the previous ones. The
     * jump-to-date flag is read only once, when the selector is created, so
     * setDateLinkedToDisplayPosition calls this again after changing the link.
     */
    private void initDatePopup() {
        jDatePopupMenu = new JPopupMenu();
        final DateSelector selector = new DateSelector();
        selector.setJumpToSelectedDate(isDateLinkedToDisplayPosition());
        jDatePopupMenu.add(selector);
        jDatePopupMenu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                // there's nothing to do here
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                // The toggle button only opens the popup when it becomes selected, so it has to be
                // deselected here or the next click would not reopen the popup.
                jDatePopupButton.setSelected(false);
                // While linked, the display position owns the date, so a date picked in the popup
                // is not copied back into the editor.
                if (!isDateLinkedToDisplayPosition()) {
                    setDate(selector.getCalendarDate());
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
                // A cancelled popup only resets the toggle and does not take the selector's date.
                jDatePopupButton.setSelected(false);

            }
        });
    }

    /**
     * Lays out the widgets in a GridBagLayout with rows placed by gridy: title 0, Done/Cancel
     * controls 2, hint 9, objects heading 10, object list 11, data heading 15, verb editor 16 and
     * citation 20. Gaps between gridy values take no space, so only their order matters.
     */
    private void initComponents() {

        jDatePopupMenu = new JPopupMenu();
        jToolbarPanel = new JPanel();
        jToolBar = new JToolBar();
        jTitlebar = new JPanel();
        jObjectLabel1 = new JLabel();
        jCloseButton1 = new JButton();
        jControlPanel = new JPanel();
        jProposalPanel = new JPanel();
        jActionLabel = new JLabel();
        jLabel5 = new JLabel();
        jDateLabel = new JLabel();
        jDatePopupButton = new JToggleButton();
        jToolPanel = new JPanel();
        jSaveButton = new JButton();
        jCancelButton = new JButton();
        jLinkHintLabel = new JLabel();
        jLabel3 = new JLabel();
        jObjectsPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        jObjectsList = new JList<>();
        jObjectsSearchSelector = new SearchSelector();
        jLabel1 = new JLabel();
        jFactoidDataEditorPanel = new JPanel();
        jActionVerbPanel = new JPanel();
        jActionVerbComboBox = new JComboBox<>();
        jWhenToUseLabel = new JLabel();
        jDataPanel = new JPanel();
        jRelationshipToSearchSelector = new SearchSelector();
        jCitationPanel = new JPanel();
        jLabel2 = new JLabel();
        jCitationSelector = new CitationSelector();

        jToolbarPanel.setBackground(UIManager.getDefaults().getColor("Button.disabledText"));
        jToolbarPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
        jToolbarPanel.setMinimumSize(new Dimension(500, 15));
        jToolbarPanel.setOpaque(false);
        jToolbarPanel.setPreferredSize(new Dimension(600, 30));
        jToolbarPanel.setLayout(new BorderLayout());

        jToolBar.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);
        jToolBar.setOpaque(false);
        jToolbarPanel.add(jToolBar, BorderLayout.CENTER);

        // The preferred height of 165 is below what the stacked rows need, so the object list and
        // verb editor absorb the shortfall according to their weighty values.
        setMaximumSize(new Dimension(1200, 200));
        setMinimumSize(new Dimension(200, 100));
        setPreferredSize(new Dimension(850, 165));
        setLayout(new GridBagLayout());

        jTitlebar.setMinimumSize(new Dimension(120, 40));
        jTitlebar.setOpaque(false);
        jTitlebar.setPreferredSize(new Dimension(120, 40));
        jTitlebar.setLayout(new GridBagLayout());

        jObjectLabel1.setFont(new Font("Helvetica Neue", 1, 18));
        jObjectLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jObjectLabel1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png")));
        jObjectLabel1.setText("Edit Multiple Factoids");
        jObjectLabel1.setMinimumSize(new Dimension(150, 25));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jTitlebar.add(jObjectLabel1, gridBagConstraints);

        jCloseButton1.setFont(new Font("Dialog", 1, 10));
        jCloseButton1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png")));
        jCloseButton1.setToolTipText("Cancel creation of an object.");
        jCloseButton1.setBorderPainted(false);
        jCloseButton1.setContentAreaFilled(false);
        jCloseButton1.setFocusPainted(false);
        jCloseButton1.setFocusable(false);
        jCloseButton1.setMaximumSize(new Dimension(25, 25));
        jCloseButton1.setMinimumSize(new Dimension(25, 25));
        jCloseButton1.setPreferredSize(new Dimension(25, 25));
        jCloseButton1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jCloseButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jTitlebar.add(jCloseButton1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(jTitlebar, gridBagConstraints);

        jControlPanel.setBackground(new Color(255, 255, 255));

        jProposalPanel.setMinimumSize(new Dimension(240, 60));
        jProposalPanel.setOpaque(false);
        jProposalPanel.setPreferredSize(new Dimension(240, 60));
        jProposalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));

        jActionLabel.setFont(new Font("Helvetica", 0, 12));
        jActionLabel.setText("Propose new factoids ");
        jActionLabel.setName("");
        jProposalPanel.add(jActionLabel);

        jLabel5.setFont(new Font("Helvetica", 0, 12));
        jLabel5.setText("on");
        jProposalPanel.add(jLabel5);

        jDateLabel.setFont(new Font("Helvetica", 0, 12));
        jDateLabel.setForeground(new Color(0, 0, 255));
        // Placeholder text only; setDate replaces it once a date is known.
        jDateLabel.setText("<html><u>January 1, 2009</u></html>");
        jDateLabel.setToolTipText("Change this using the timeline slider above.");
        jProposalPanel.add(jDateLabel);

        jDatePopupButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png")));
        jDatePopupButton.setBorder(null);
        jDatePopupButton.setBorderPainted(false);
        jDatePopupButton.setContentAreaFilled(false);
        jDatePopupButton.setHorizontalAlignment(SwingConstants.LEFT);
        jDatePopupButton.setIconTextGap(0);
        jDatePopupButton.setMargin(new Insets(2, 4, 2, 4));
        jDatePopupButton.setPreferredSize(new Dimension(16, 16));
        // Uses an ItemListener rather than an ActionListener so that the handler can act only on
        // the SELECTED transition.
        jDatePopupButton.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent evt) {
                jDatePopupButtonItemStateChanged(evt);
            }
        });
        jProposalPanel.add(jDatePopupButton);

        jToolPanel.setOpaque(false);
        jToolPanel.setLayout(new GridBagLayout());

        jSaveButton.setFont(new Font("Helvetica Neue", 1, 12));
        jSaveButton.setText("Done");
        jSaveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        // weightx 1.0 with EAST anchoring on Done takes all the extra width, which pushes Done and
        // Cancel together against the right edge.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        jToolPanel.add(jSaveButton, gridBagConstraints);

        jCancelButton.setFont(new Font("Helvetica Neue", 0, 12));
        jCancelButton.setText("Cancel");
        jCancelButton.setFocusCycleRoot(true);
        jCancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipady = 4;
        jToolPanel.add(jCancelButton, gridBagConstraints);

        // The proposal row is fixed at 274 by 19 pixels, while the button row stretches
        // horizontally. A flexible vertical gap between them keeps the buttons at the bottom of
        // the control panel.
        GroupLayout jControlPanelLayout = new GroupLayout(jControlPanel);
        jControlPanel.setLayout(jControlPanelLayout);
        jControlPanelLayout.setHorizontalGroup(jControlPanelLayout.
                createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(jControlPanelLayout.createSequentialGroup().
                addContainerGap().
                addGroup(jControlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
                addComponent(jToolPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).
                addGroup(jControlPanelLayout.createSequentialGroup().
                addComponent(jProposalPanel, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE).
                addGap(0, 0, Short.MAX_VALUE)))));
        jControlPanelLayout.setVerticalGroup(jControlPanelLayout.
                createParallelGroup(GroupLayout.Alignment.LEADING).
                addGroup(jControlPanelLayout.createSequentialGroup().
                addContainerGap().
                addComponent(jProposalPanel, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).
                addComponent(jToolPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addContainerGap()));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 5, 0, 5);
        add(jControlPanel, gridBagConstraints);

        jLinkHintLabel.setFont(new Font("Helvetica", 0, 12));
        jLinkHintLabel.setForeground(new Color(102, 102, 102));
        jLinkHintLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png")));
        jLinkHintLabel.setText("<html><body>Select multiple objects to which you want to add a single kind of factoid all on the same date. I.e. you are working from a map of a city in 1800 and want to mark specific modern streets that existed back on that map. Or you want to mark multiple army units as members of a parent army. ");
        jLinkHintLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 12, 5, 5);
        add(jLinkHintLabel, gridBagConstraints);

        jLabel3.setFont(new Font("Helvetica", 1, 12));
        jLabel3.setForeground(new Color(102, 102, 102));
        jLabel3.setText("Objects (to which a factoid will be added)");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 5, 0, 5);
        add(jLabel3, gridBagConstraints);

        jObjectsPanel.setLayout(new BorderLayout());

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        jObjectsList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                jObjectsListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jObjectsList);

        jObjectsPanel.add(jScrollPane1, BorderLayout.CENTER);
        jObjectsPanel.add(jObjectsSearchSelector, BorderLayout.PAGE_START);

        // weighty 3.0, against 0.5 for the verb editor, gives the object list six times as much of
        // the spare vertical space.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 3.0;
        gridBagConstraints.insets = new Insets(0, 12, 0, 4);
        add(jObjectsPanel, gridBagConstraints);

        jLabel1.setFont(new Font("Helvetica", 1, 12));
        jLabel1.setForeground(new Color(102, 102, 102));
        jLabel1.setText("Factoid Data (to be replicated for each object)");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 5, 0, 5);
        add(jLabel1, gridBagConstraints);

        jFactoidDataEditorPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        jFactoidDataEditorPanel.setMinimumSize(new Dimension(100, 80));
        jFactoidDataEditorPanel.setPreferredSize(new Dimension(100, 80));
        jFactoidDataEditorPanel.setLayout(new BorderLayout());

        jActionVerbPanel.setMaximumSize(new Dimension(225, Integer.MAX_VALUE));
        jActionVerbPanel.setOpaque(false);
        jActionVerbPanel.setPreferredSize(new Dimension(280, 64));
        jActionVerbPanel.setLayout(new BorderLayout());

        jActionVerbComboBox.setFont(new Font("Helvetica Neue", 0, 14));
        jActionVerbComboBox.setMaximumRowCount(30);
        // Design-time sample entries; both constructors replace this model with jActionVerbModel,
        // which holds event classes.
        jActionVerbComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"exists", "are members of"}));
        jActionVerbComboBox.setMinimumSize(new Dimension(150, 27));
        jActionVerbComboBox.setPreferredSize(new Dimension(150, 27));
        jActionVerbComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jActionVerbComboBoxActionPerformed(evt);
            }
        });
        jActionVerbPanel.add(jActionVerbComboBox, BorderLayout.NORTH);

        jWhenToUseLabel.setFont(new Font("Helvetica", 0, 11));
        jWhenToUseLabel.setForeground(new Color(102, 102, 102));
        jWhenToUseLabel.setText("Use if the emperor's name is known.");
        jWhenToUseLabel.setToolTipText("Use if the emperor's name is known.");
        jWhenToUseLabel.setVerticalAlignment(SwingConstants.TOP);
        jWhenToUseLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        jWhenToUseLabel.setMaximumSize(new Dimension(225, 200));
        jActionVerbPanel.add(jWhenToUseLabel, BorderLayout.CENTER);

        jFactoidDataEditorPanel.add(jActionVerbPanel, BorderLayout.NORTH);

        // CardLayout with a single card; the constructors hide both this panel and its search
        // selector.
        jDataPanel.setLayout(new CardLayout());
        jDataPanel.add(jRelationshipToSearchSelector, "card2");

        jFactoidDataEditorPanel.add(jDataPanel, BorderLayout.SOUTH);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 4.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(5, 12, 0, 0);
        add(jFactoidDataEditorPanel, gridBagConstraints);

        jCitationPanel.setLayout(new GridBagLayout());

        jLabel2.setFont(new Font("Helvetica", 1, 12));
        jLabel2.setForeground(new Color(102, 102, 102));
        jLabel2.setText("Factoid Citation");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 5, 5);
        jCitationPanel.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 7, 0, 0);
        jCitationPanel.add(jCitationSelector, gridBagConstraints);

        // gridy 20 places the citation block below the verb editor at row 16.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        add(jCitationPanel, gridBagConstraints);
    }

    /**
     * Checks run in order: empty object list, missing citation, then a "General Knowledge"
     * citation. After that, one factoid per listed object is proposed, and the panel is closed
     * with the "Save" command.
     */
    private void jSaveButtonActionPerformed(ActionEvent evt) {

        Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();

        // With no objects the dialog only asks for confirmation. If the user confirms or closes
        // the dialog, the loop below simply runs zero times before closing.
        if (jObjectsList.getModel().getSize() == 0) {
            String[] summary = new String[]{"No objects have been selected?"};
            String[] options = new String[]{"Go back", "Confirm"};
            int returnVal = JOptionPane.showOptionDialog(this, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            // Index 0 is "Go back". Confirm returns 1 and a closed dialog returns -1, so both of
            // those continue.
            if (returnVal == 0) {
                return;
            }
        }

        // A missing citation cannot be overridden; the only option returns to the editor.
        if (getCitation() == null) {
            String[] options = new String[]{"Go back"};
            JOptionPane.showOptionDialog(this, "There must be a citation selected.", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, icon, options, options[0]);
            return;
        }

        // The citation's cite field is compared exactly, so any other text skips this extra
        // confirmation.
        if (getCitation().cite.equals("General Knowledge")) {
            String[] summary = new String[]{
                "Are you sure there isn't a better citation?",
                "  Object:   " + jObjectsList.getModel().getSize() + " objects",
                "  Date:     " + getDate(),
                "  Citation: " + getCitation().name};
            String[] options = new String[]{"Go back", "Confirm citation"};
            int returnVal = JOptionPane.showOptionDialog(this, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
            if (returnVal == 0) {
                return;
            }
        }

        // Objects are proposed in list order, which is the order they were selected on the map.
        for (int io = 0; io < jObjectsList.getModel().getSize(); io++) {

            RRObject object = (RRObject) jObjectsList.getModel().getElementAt(io);

            try {
                // createFactoid throws NullPointerException for a null object or citation. That,
                // or any exception from propose, lands in the catch below, and the loop moves on
                // to the next object.
                Directory.getCurrentAgent().propose(object, createFactoid(object));
            } catch (Exception ex) {
                String snippet = ex.getMessage();
                if (snippet == null || snippet.length() == 0) {
                    snippet = "A " + ex.getClass() + " occurred during factoid injection.";
                }
                // Caps the shown text at 120 characters so the dialog stays small.
                if (snippet.length() > 120) {
                    snippet = ex.getMessage().substring(0, 120);
                }
                // Inserts a line break every 40 positions. Each inserted newline counts toward the
                // next 40, so a 120-character message breaks into lines of 40, 39, 39 and 2
                // characters.
                for (int i = 40; i < snippet.length(); i += 40) {
                    snippet = snippet.substring(0, i) + "\n" + snippet.substring(i);
                }
                JOptionPane.showMessageDialog(null, "There was a problem with this factoid:\n\n" + snippet + "\n\nHowever it has still been saved. You may edit it later or edit the conflicting factoid.", "Warning", JOptionPane.WARNING_MESSAGE);
                ex.printStackTrace();
            }
        }

        // Closing means taking the in-map editor off the display and restoring the default tools,
        // the same steps Cancel and the close button take.
        wcl.removeWorldControl(jInMapEditor);
        InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
        toolbar.showDefaultTools();

        // The "Save" command lets the listener tell this exit apart from the "Close" sent by
        // Cancel and the close button.
        if (closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Save"));
        }
    }

    /**
     * Leaves without proposing anything: removes the in-map editor, restores the default toolbar
     * and reports "Close".
     */
    private void jCancelButtonActionPerformed(ActionEvent evt) {

        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        wcl.removeWorldControl(jInMapEditor);
        InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
        toolbar.showDefaultTools();

        if (closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }

    /**
     * Acts only when the toggle becomes selected; deselection comes from the popup listener in
     * initDatePopup.
     */
    private void jDatePopupButtonItemStateChanged(ItemEvent evt) {

        if (evt.getStateChange() == ItemEvent.SELECTED) {

            // Seeds the popup's selector (its first component) with the display's date when linked
            // and with the editor's own date otherwise, so the popup opens on the date now in
            // effect.
            if (isDateLinkedToDisplayPosition()) {
                ((DateSelector) jDatePopupMenu.getComponent(0)).setCalendarDate(dp.getCalendarDate());
            } else {
                ((DateSelector) jDatePopupMenu.getComponent(0)).setCalendarDate(getDate());
            }

            // The x offset lines up the popup's right edge with the button's right edge. For
            // example, a 16-pixel button and a 200-pixel popup give x = -184.
            jDatePopupMenu.show(jDatePopupButton, jDatePopupButton.getWidth() - jDatePopupMenu.getPreferredSize().width, jDatePopupButton.getHeight());
            jDatePopupMenu.requestFocusInWindow();

        }
    }

    /**
     * Same exit path as Cancel: removes the map editor, restores the default tools and sends
     * "Close".
     */
    private void jCloseButton1ActionPerformed(ActionEvent evt) {

        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        wcl.removeWorldControl(jInMapEditor);
        InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
        toolbar.showDefaultTools();

        if (closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }

    /**
     * Refreshes the hint under the verb box. Plain strings from the design-time model clear it,
     * and event classes show their WhenToUse annotation text.
     */
    private void jActionVerbComboBoxActionPerformed(ActionEvent evt) {

        if (jActionVerbComboBox.getSelectedItem() instanceof String) {
            jWhenToUseLabel.setText("");
        } else if (jActionVerbComboBox.getSelectedItem() instanceof Class) {
            Class<? extends RREvent> eclass = (Class<? extends RREvent>) jActionVerbComboBox.getSelectedItem();
            // Reads the annotation at runtime, so each event class placed in jActionVerbModel is
            // expected to carry WhenToUse.
            String whenToUse = eclass.getAnnotation(MetaDataAnnotations.WhenToUse.class).value();
            // The html prefix lets the label wrap long hint text inside its 225-pixel maximum
            // width.
            jWhenToUseLabel.setText("<html><body>" + whenToUse);
        }
    }

    /**
     * Passes the row's object to the map editor to focus on. After clearSelection this value is
     * null.
     */
    private void jObjectsListValueChanged(ListSelectionEvent evt) {
        jInMapEditor.setFocusedObject((RRObject) jObjectsList.getSelectedValue());
    }

    /**
     * Map-side editor created with the panel and registered on the world control layer by
     * configureInMapEditor.
     */
    private FactoidMultiInMapEditor jInMapEditor = new FactoidMultiInMapEditor();
    /**
     * Objects that will each receive a factoid, kept in sync with the map editor's selection
     * events.
     */
    private DefaultListModel jObjectListModel = new DefaultListModel<>();
    /**
     * Event classes offered as verbs; getDataAsFactoidContent casts the selected entry to a Class.
     */
    private DefaultComboBoxModel jActionVerbModel = new DefaultComboBoxModel<>();
    /**
     * Set once the selection listener is on jInMapEditor, so repeated configureInMapEditor calls
     * add no further listeners.
     */
    private boolean selectionListenerAdded = false;

    /**
     * Adds the map editor to the world control layer on every call and shows this panel's filter
     * buttons on the shared toolbar. It runs from both constructors and from each non-null
     * setDisplayPosition.
     */
    private void configureInMapEditor() {
        // add the InMapEditor to the display
        WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
        wcl.addWorldControl(jInMapEditor);
        if (!selectionListenerAdded) {
            selectionListenerAdded = true;
            jInMapEditor.addSelectionListener((ItemEvent e) -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // addElement does not check for duplicates, so an object selected twice
                    // without a deselect would appear twice and get two factoids.
                    jObjectListModel.addElement(e.getItem());
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    // removeElement drops only the first matching entry.
                    jObjectListModel.removeElement(e.getItem());
                }
                // Clearing the list selection also fires jObjectsListValueChanged, which passes
                // null as the focused object.
                jObjectsList.clearSelection();
            });
        }
        // setup the toolbar
        InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
        // Shows jToolbarList, which initActions must already have filled.
        toolbar.showTools(jToolbarList);
    }

    private JButton jCancelButton;
    private JPanel jCitationPanel;
    private CitationSelector jCitationSelector;
    private JButton jCloseButton1;
    private JPanel jControlPanel;
    private JPanel jDataPanel;
    private JLabel jDateLabel;
    private JToggleButton jDatePopupButton;
    private JPopupMenu jDatePopupMenu;
    private JPanel jFactoidDataEditorPanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLinkHintLabel;
    private JLabel jObjectLabel1;
    private JList jObjectsList;
    private JPanel jObjectsPanel;
    private SearchSelector jObjectsSearchSelector;
    private JPanel jProposalPanel;
    private SearchSelector jRelationshipToSearchSelector;
    private JButton jSaveButton;
    private JScrollPane jScrollPane1;
    private JPanel jTitlebar;
    private JToolBar jToolBar;
    private JPanel jToolPanel;
    private JPanel jToolbarPanel;
    private JComboBox jActionVerbComboBox;
    private JPanel jActionVerbPanel;
    private JLabel jActionLabel;
    private JLabel jWhenToUseLabel;

    public RRObject getObject() {
        return null;
    }

    public void setObject(RRObject object) {
    }

    public void setRelationshipType(Class<? extends Relationship> rclass) {
    }

    /**
     * Delegates to the citation selector; null means no citation is chosen, and Done then refuses
     * to save.
     */
    public Citation getCitation() {
        return jCitationSelector.getCitation();
    }

    public void setCitation(Citation newCitation) {
        jCitationSelector.setCitation(newCitation);
    }

    /**
     * Starts at CalendarDate.NOW and is replaced once a display position or the popup supplies a
     * date.
     */
    private CalendarDate date = CalendarDate.NOW;

    public CalendarDate getDate() {
        return date;
    }

    /**
     * Stores the date and updates the underlined label. createFactoid calls toFixedDate on this
     * value, so it needs a non-null date.
     */
    public void setDate(CalendarDate date) {
        this.date = date;
        // A null date only changes the label and leaves the map editor's existence-check date as
        // it was.
        if (date == null) {
            jDateLabel.setText("<html><u>NO DATE</u></html>");
        } else {
            jDateLabel.setText("<html><u>" + date + "</u></html>");
            // Keeps the map editor's existence check on the same date that the factoids will
            // carry.
            jInMapEditor.setExistanceCheckDate(date);
        }
    }

    /**
     * True means the date follows dp. The constructors overwrite it with the
     * SyncEditorDateToDisplay policy.
     */
    private boolean isDateLinkedToDisplayPosition = true;
    private DisplayPosition dp;

    public boolean isDateLinkedToDisplayPosition() {
        return isDateLinkedToDisplayPosition;
    }

    /**
     * Rebuilds the popup so its selector's jump flag matches the new setting. When linking with a
     * display position present, it takes that position's date at once.
     */
    public void setDateLinkedToDisplayPosition(boolean link) {
        isDateLinkedToDisplayPosition = link;

        initDatePopup(); // initialize date popup

        if (isDateLinkedToDisplayPosition && dp != null) {
            setDate(dp.getCalendarDate());
        }

    }

    // DisplayPosition
    private ChangeListener dp_listener = null;

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    /**
     * Moves the change listener from the old display position to the new one and reconfigures the
     * map editor. A null argument detaches the listener and stops there.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        // Detaches from the previous position so that its changes no longer move this editor's
        // date.
        if (dp != null && dp_listener != null) {
            dp.removeChangeListener(dp_listener);
        }
        // On the first binding the display's date is adopted even when unlinked, so an unlinked
        // editor starts from the displayed date instead of NOW.
        if (dp == null && displayPosition != null) {
            setDate(displayPosition.getCalendarDate());
        }
        dp = displayPosition;
        if (dp == null) {
            return;
        }
        // A new listener is made for each binding. It copies the date on each change, but only
        // while linked, so unlinking takes effect without detaching it.
        dp_listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (dp != null && isDateLinkedToDisplayPosition()) {
                    setDate(dp.getCalendarDate());
                }
            }
        };
        dp.addChangeListener(dp_listener);
        // Syncs at once rather than waiting for the first change event.
        if (dp != null && isDateLinkedToDisplayPosition()) {
            setDate(dp.getCalendarDate());
        }
        // Each new display position re-adds the map editor and re-shows the filter toolbar.
        configureInMapEditor();
    }

    // Listeners
    private ActionListener closeListener = null;

    /**
     * Holds a single listener: adding replaces any earlier one, and remove ignores its argument
     * and clears the slot.
     */
    @Override
    public void addCloseListener(ActionListener listener) {
        closeListener = listener;
    }

    @Override
    public void removeCloseListener(ActionListener listener) {
        closeListener = null;
    }
    /**
     * Single-slot like closeListener: add replaces, remove clears without checking the argument.
     */
    private ActionListener resizeListener = null;

    @Override
    public void addResizeListener(ActionListener listener) {
        resizeListener = listener;
    }

    @Override
    public void removeResizeListener(ActionListener listener) {
        resizeListener = null;
    }
    /**
     * Single slot with the same replace-and-clear rules as the other listener fields.
     */
    private SidebarListener editListener = null;

    @Override
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    /**
     * Always true, so object selections stay with this editor while it is open.
     */
    @Override
    public boolean getShouldBlockObjectSelections() {
        return true;
    }

    /*
     Assistance methods
     */
    public Factoid createFactoid(RRObject object) throws NullPointerException {

        if (object == null) {
            throw new NullPointerException("An object must be selected.");
        }
        // The message text reaches the user through the save loop's warning dialog.
        if (getCitation() == null) {
            throw new NullPointerException("A citation must be specified.");
        }

        // One factoid per object: the object's name, the editor date as a fixed date, content from
        // the selected verb, and the shared citation.
        Factoid factoid = new Factoid();
        factoid.object = object.name();
        factoid.date = getDate().toFixedDate();
        factoid.content = getDataAsFactoidContent();
        factoid.citation = getCitation();

        return factoid;
    }

    public String getDataAsFactoidContent() {
        // Treats the selected combo entry as an event class; this matches the constructors' model,
        // which holds only Exists.class.
        Class<RREvent> eclass = (Class<RREvent>) jActionVerbComboBox.getSelectedItem();
        // RREvent.fromCamelCase turns the event class into the factoid's content string.
        String f = RREvent.fromCamelCase(eclass);
        return f;
    }

    /**
     * Components shown on the in-map toolbar by configureInMapEditor; initActions fills it.
     */
    ArrayList<Component> jToolbarList = new ArrayList<>();

    private void initActions() {
        // Clearing first keeps a repeated call from adding the buttons twice.
        jToolbarList.clear();
        jToolbarList.add(new JButton(NoFilter));
        jToolbarList.add(new JButton(BuildingFilter));
        jToolbarList.add(new JButton(RoadFilter));
        jToolbarList.add(new JButton(ArmyFilter));
    }

    ToolButtonAction SelectAll = new ToolButtonAction("Select all", new ToolIcon("247.png", 16)) {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };
    ToolButtonAction SelectNone = new ToolButtonAction("Select none", new ToolIcon("247.png", 16)) {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };
    /**
     * Removes every type restriction, so the map editor offers all object types again.
     */
    ToolButtonAction NoFilter = new ToolButtonAction("Show all", new ToolIcon("247.png", 16)) {
        @Override
        public void actionPerformed(ActionEvent e) {
            jInMapEditor.clearTypeFilter();
        }
    };
    /**
     * Each filter clears the type filter before adding its own types, so choosing a filter
     * replaces the previous one instead of adding to it.
     */
    ToolButtonAction BuildingFilter = new ToolButtonAction("Only buildings", new ToolIcon("/org/cymetix/model/world/structure/Building.png", 16)) {
        @Override
        public void actionPerformed(ActionEvent e) {
            jInMapEditor.clearTypeFilter();
            jInMapEditor.addAllowedTypeToFilter(Building.TYPE);
        }
    };
    ToolButtonAction RoadFilter = new ToolButtonAction("Only roads", new ToolIcon("/org/cymetix/model/world/route/Road.png", 16)) {
        @Override
        public void actionPerformed(ActionEvent e) {
            jInMapEditor.clearTypeFilter();
            jInMapEditor.addAllowedTypeToFilter(Road.TYPE);
        }
    };
    /**
     * Army selection admits five types: Army plus the Infantry, Cavalry, Archer and Armor types.
     */
    ToolButtonAction ArmyFilter = new ToolButtonAction("Only armies", new ToolIcon("/org/cymetix/model/organization/military/Army.png", 16)) {
        @Override
        public void actionPerformed(ActionEvent e) {
            jInMapEditor.clearTypeFilter();
            jInMapEditor.addAllowedTypesToFilter(Army.TYPE, Infantry.TYPE, Cavalry.TYPE, Archer.TYPE, Armor.TYPE);
        }
    };
}
