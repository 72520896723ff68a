/*
 * Edits when a map feature applies (on all dates, on one calendar date, or over a range with a
 * start, an end or both) inside a sidebar panel. setFeature loads the feature's When into three
 * date fields and picks the matching combo item, whose text also names the card to show. Typing,
 * the shared date-picker popup and the map-date button then update those fields, and syncDates
 * writes them back into the text boxes. Accept checks the fields against the chosen mode, builds a
 * new When, stores it on the feature and pushes it through the source's updateProperty and update
 * before notifying the close listener. The display position must be set before setFeature runs,
 * because changing the combo selection can seed empty dates from the map's current date.
 */
package org.cymetix.manager.resource.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.Pair;
import org.cymetix.manager.util.selector.DateSelector;

/**
 * The editor panel for the date or date range of a feature.
 *
 */
@SuppressWarnings("serial")
public class WhenEditor extends javax.swing.JPanel implements SidebarFullPane, Sidebar.PartialHeightSidebar
{
    // <editor-fold desc="Object Control">
    public WhenEditor()
    {
        // Components must exist before initDatePopup runs, since it replaces the popup menu built
        // here with one that holds the shared date selector; the other constructors call this one
        // first so that setFeature finds every component.
        initComponents();
        initDatePopup();
    }

    /**
     * Edits a fresh blank Feature against the source, taking the map position from the application
     * display; Accept is hidden and no close listener is set here.
     */
    public WhenEditor(DataSource.ThatCanBeEditedWithFeatures source)
    {
        this();
        // Assigned before setFeature, because the combo changes made there can run the type
        // handler, which reads the map date from dp.
        dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        setDataSource(source);
        setFeature(new Feature());
        jSaveButton.setVisible(false);
    }

    /**
     * Edits an existing feature with Accept shown; a null dp falls back to the application
     * display's position, and closeListener receives the "Close" event from Close, Cancel and a
     * successful Accept.
     */
    public WhenEditor(DataSource.ThatCanBeEditedWithFeatures source, Feature feature, DisplayPosition dp, ActionListener closeListener)
    {
        this();
        this.dp = dp;
        if (this.dp == null)
        {
            this.dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        }
        setDataSource(source);
        setFeature(feature);
        this.closeListener = closeListener;
        jSaveButton.setVisible(true);
    }
    // </editor-fold>

    // <editor-fold desc="Initialization">
    @SuppressWarnings("unchecked")
    private void initComponents() 
    {
        // Builds the form: a header with the title and close button, the type combo above a card
        // panel whose cards are named "Date", "Range" and "Always", and the Accept/Cancel row.
        jDatePopupMenu = new javax.swing.JPopupMenu();
        jHeaderPanel = new javax.swing.JPanel();
        jNameLabel = new javax.swing.JLabel();
        jCloseButton = new javax.swing.JButton();
        jWhenPanel = new javax.swing.JPanel();
        jTypeComboBox = new javax.swing.JComboBox<>();
        jDataPanel = new javax.swing.JPanel();
        jDatePanel = new javax.swing.JPanel();
        jDateTextField = new javax.swing.JTextField();
        jDatePopupButton = new javax.swing.JToggleButton();
        jSetToMapDateButton = new javax.swing.JButton();
        jRangePanel = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jStartDateTextField = new javax.swing.JTextField();
        jStartDatePopupButton = new javax.swing.JToggleButton();
        jLabel3 = new javax.swing.JLabel();
        jEndDateTextField = new javax.swing.JTextField();
        jEndDatePopupButton = new javax.swing.JToggleButton();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
        jAlwaysPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jActionPanel = new javax.swing.JPanel();
        jSaveButton = new javax.swing.JButton();
        jCancelButton = new javax.swing.JButton();

        setMaximumSize(new java.awt.Dimension(250, 32767));
        setMinimumSize(new java.awt.Dimension(200, 30));
        setPreferredSize(new java.awt.Dimension(300, 610));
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
        setLayout(new java.awt.GridBagLayout());

        jHeaderPanel.setLayout(new java.awt.BorderLayout());

        jNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18)); // NOI18N
        jNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/261.png"))); // NOI18N
        jNameLabel.setText("When");
        jNameLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
        jNameLabel.setIconTextGap(6);
        jHeaderPanel.add(jNameLabel, java.awt.BorderLayout.LINE_START);

        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Return to the search box.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setIconTextGap(0);
        jCloseButton.setMargin(new java.awt.Insets(6, 6, 6, 6));
        jCloseButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jCloseButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        jHeaderPanel.add(jCloseButton, java.awt.BorderLayout.LINE_END);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jHeaderPanel, gridBagConstraints);

        jWhenPanel.setLayout(new java.awt.GridBagLayout());

        // These item strings double as CardLayout card names and as the switch labels in the type
        // handler, isWhenValueValid and copyDataBackIntoFeature, so renaming one means renaming
        // all of them.
        jTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Always", "Date", "Range" }));
        jTypeComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jTypeComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        jWhenPanel.add(jTypeComboBox, gridBagConstraints);

        // Card names added below must match the combo items exactly, since the combo's selected
        // text is passed straight to CardLayout.show.
        jDataPanel.setLayout(new java.awt.CardLayout());

        // This initial text does not set date; the field stays null until a date is parsed, picked
        // or seeded, and syncDates replaces this text with an empty string while it is null.
        jDateTextField.setText("01/01/1500AD");
        jDateTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jDateTextFieldKeyTyped(evt);
            }
        });

        jDatePopupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jDatePopupButton.setBorder(null);
        jDatePopupButton.setBorderPainted(false);
        jDatePopupButton.setContentAreaFilled(false);
        jDatePopupButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jDatePopupButton.setIconTextGap(0);
        jDatePopupButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jDatePopupButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDatePopupButtonItemStateChanged(evt);
            }
        });

        jSetToMapDateButton.setText("SET TO MAP DATE");
        jSetToMapDateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSetToMapDateButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jDatePanelLayout = new javax.swing.GroupLayout(jDatePanel);
        jDatePanel.setLayout(jDatePanelLayout);
        jDatePanelLayout.setHorizontalGroup(
            jDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jDatePanelLayout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(jDateTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 108, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jDatePopupButton, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(131, 131, 131))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSetToMapDateButton)
                .addContainerGap())
        );
        jDatePanelLayout.setVerticalGroup(
            jDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jDatePanelLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jDateTextField)
                    .addComponent(jDatePopupButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 383, Short.MAX_VALUE)
                .addComponent(jSetToMapDateButton))
        );

        jDataPanel.add(jDatePanel, "Date");

        jRangePanel.setLayout(new java.awt.GridBagLayout());

        jLabel2.setText("starting on");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 16, 0);
        jRangePanel.add(jLabel2, gridBagConstraints);

        jStartDateTextField.setText("01/01/1500AD");
        jStartDateTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jStartDateTextFieldKeyTyped(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 16, 16, 0);
        jRangePanel.add(jStartDateTextField, gridBagConstraints);

        jStartDatePopupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jStartDatePopupButton.setBorder(null);
        jStartDatePopupButton.setBorderPainted(false);
        jStartDatePopupButton.setContentAreaFilled(false);
        jStartDatePopupButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jStartDatePopupButton.setIconTextGap(0);
        jStartDatePopupButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jStartDatePopupButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jStartDatePopupButtonItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 16, 0);
        jRangePanel.add(jStartDatePopupButton, gridBagConstraints);

        jLabel3.setText("and ending on");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        jRangePanel.add(jLabel3, gridBagConstraints);

        jEndDateTextField.setText("01/01/1500AD");
        jEndDateTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jEndDateTextFieldKeyTyped(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 16, 0, 0);
        jRangePanel.add(jEndDateTextField, gridBagConstraints);

        jEndDatePopupButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jEndDatePopupButton.setBorder(null);
        jEndDatePopupButton.setBorderPainted(false);
        jEndDatePopupButton.setContentAreaFilled(false);
        jEndDatePopupButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jEndDatePopupButton.setIconTextGap(0);
        jEndDatePopupButton.setMargin(new java.awt.Insets(2, 4, 2, 4));
        jEndDatePopupButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jEndDatePopupButtonItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 0);
        jRangePanel.add(jEndDatePopupButton, gridBagConstraints);
        // The filler at row 10 takes all spare height through weighty 1.0, so the two date rows
        // stay at the top of the range card.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.weighty = 1.0;
        jRangePanel.add(filler1, gridBagConstraints);

        jDataPanel.add(jRangePanel, "Range");

        jLabel1.setText("This feature will appear on all dates.");
        jAlwaysPanel.add(jLabel1);

        jDataPanel.add(jAlwaysPanel, "Always");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(20, 10, 30, 10);
        jWhenPanel.add(jDataPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        add(jWhenPanel, gridBagConstraints);

        jActionPanel.setBackground(new java.awt.Color(255, 255, 255));
        jActionPanel.setLayout(new java.awt.GridBagLayout());

        jSaveButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jSaveButton.setText("Accept");
        jSaveButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jSaveButton.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jActionPanel.add(jSaveButton, gridBagConstraints);

        jCancelButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jCancelButton.setText("Cancel");
        jCancelButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jCancelButton.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        jActionPanel.add(jCancelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(jActionPanel, gridBagConstraints);
    }

    /**
     * Marks clicks on the panel background as consumed.
     */
    private void formMouseClicked(java.awt.event.MouseEvent evt) 
    {
        evt.consume();
    }

    /**
     * Keeps the panel no taller than its maximum size, 32767 pixels as set in initComponents: a
     * parent that resizes it to 40000 gets its bounds reset to a height of 32767 followed by a
     * relayout, while any height at or under the limit leaves the bounds alone.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) 
    {
        int h = Math.min(getHeight(), getMaximumSize().height);
        if (h != getHeight())
        {
            setBounds(getX(), getY(), getWidth(), h);
            revalidate();
            repaint();
        }
    }

    /**
     * Only notifies the close listener and leaves the feature unchanged; with no listener set the
     * button does nothing.
     */
    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) 
    {
        if (closeListener != null)
        {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }

    /**
     * Nothing is written unless the chosen mode has the dates it needs. On success,
     * copyDataBackIntoFeature replaces the feature's when and sends it by updateProperty, then
     * source.update sends the whole feature, and only after that is the panel closed. On failure
     * an error dialog with no parent appears, and the editor stays open with its values intact.
     */
    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) 
    {
        if (isWhenValueValid())
        {
            copyDataBackIntoFeature(feature);
            source.update(feature);
            if (closeListener != null)
            {
                closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
            }
        }
        else
        {
            JOptionPane.showMessageDialog(null, 
                "Invalid date value.", 
                "Save Error", 
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Swing sends a deselect and a select event for each change; this handler ignores which one
     * arrived and reads the current selection, so it runs twice with the same result. It shows the
     * card of that name and, for the two date modes, fills empty dates from the map's current date
     * before displaying them. Always changes no date, so values entered earlier stay in the fields
     * and reappear if the user switches back.
     */
    private void jTypeComboBoxItemStateChanged(java.awt.event.ItemEvent evt) 
    {
        ((java.awt.CardLayout)jDataPanel.getLayout()).show(jDataPanel, jTypeComboBox.getSelectedItem().toString());
        switch (jTypeComboBox.getSelectedItem().toString())
        {
            case "Date": 
            {
                if (date == null)
                {
                    date = dp.getCalendarDate();
                }
                jDateTextField.setText(date.toString());
                break;
            }
            case "Range":
            {
                // Each end of the range is seeded separately, so an end already entered is kept.
                // setFeature replaces both seeds with the feature's own ends afterwards.
                if (startdate == null)
                {
                    startdate = dp.getCalendarDate();
                }
                jStartDateTextField.setText(startdate.toString());
                if (enddate == null)
                {
                    enddate = dp.getCalendarDate();
                }
                jEndDateTextField.setText(enddate.toString());
                break;
            }
        }
    }

    /**
     * Same as the close button: it drops the edits by notifying the close listener without
     * touching the feature.
     */
    private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) 
    {
        if (closeListener != null)
        {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }

    /**
     * One popup and one selector serve all three toggles. On selection the selector gets the
     * current single date, and the target is recorded as "date" so the popup's hide handler knows
     * which field to fill. The popup opens below the button with its right edge aligned to the
     * button's right edge: for an 18-pixel button and a 200-pixel popup, x is 18 - 200 = -182.
     * Deselect events are ignored; the popup listener clears the toggles.
     */
    private void jDatePopupButtonItemStateChanged(java.awt.event.ItemEvent evt) 
    {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED)
        {
            ((DateSelector)jDatePopupMenu.getComponent(0)).setCalendarDate(date);
            jDateSelectorDateType = "date";
            jDatePopupMenu.show(jDatePopupButton, 
                jDatePopupButton.getWidth() - jDatePopupMenu.getPreferredSize().width, 
                jDatePopupButton.getHeight());
            jDatePopupMenu.requestFocusInWindow();
        }
    }

    /**
     * Replaces the single date with the map's current date and writes its ISO 8601 form into the
     * field; the combo mode is not changed.
     */
    private void jSetToMapDateButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        date = dp.getCalendarDate();
        jDateTextField.setText(date.toISO8601String());
    }

    /**
     * Same as the single-date toggle, but loads and targets startdate.
     */
    private void jStartDatePopupButtonItemStateChanged(java.awt.event.ItemEvent evt)
    {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED)
        {
            ((DateSelector)jDatePopupMenu.getComponent(0)).setCalendarDate(startdate);
            jDateSelectorDateType = "startdate";
            jDatePopupMenu.show(jStartDatePopupButton, 
                jStartDatePopupButton.getWidth() - jDatePopupMenu.getPreferredSize().width, 
                jStartDatePopupButton.getHeight());
            jDatePopupMenu.requestFocusInWindow();
        }
    }

    /**
     * Same as the single-date toggle, but loads and targets enddate.
     */
    private void jEndDatePopupButtonItemStateChanged(java.awt.event.ItemEvent evt)
    {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED)
        {
            ((DateSelector)jDatePopupMenu.getComponent(0)).setCalendarDate(enddate);
            jDateSelectorDateType = "enddate";
            jDatePopupMenu.show(jEndDatePopupButton, 
                jEndDatePopupButton.getWidth() - jDatePopupMenu.getPreferredSize().width, 
                jEndDatePopupButton.getHeight());
            jDatePopupMenu.requestFocusInWindow();
        }
    }

    private void jDateTextFieldKeyTyped(java.awt.event.KeyEvent evt) 
    {
        // keyTyped listeners run before the field inserts the typed character, so the parse is
        // queued to run after the insertion. Text that does not parse leaves the previous date in place,
        // so the field can show text that differs from what Accept will save.
        javax.swing.SwingUtilities.invokeLater(() ->
            ParseUtilities.toDateByAnyMeans(jDateTextField.getText()).ifPresent(d -> date = d));
    }

    /**
     * Deferred parse as for the single-date field; startdate changes only when the text parses.
     */
    private void jStartDateTextFieldKeyTyped(java.awt.event.KeyEvent evt) 
    {
        javax.swing.SwingUtilities.invokeLater(() ->
            ParseUtilities.toDateByAnyMeans(jStartDateTextField.getText()).ifPresent(d -> startdate = d));
    }

    /**
     * Deferred parse as for the single-date field; enddate changes only when the text parses.
     */
    private void jEndDateTextFieldKeyTyped(java.awt.event.KeyEvent evt) 
    {
        javax.swing.SwingUtilities.invokeLater(() ->
            ParseUtilities.toDateByAnyMeans(jEndDateTextField.getText()).ifPresent(d -> enddate = d));
    }

    // Variables declaration - do not modify                     
    private javax.swing.Box.Filler filler1;
    private javax.swing.JPanel jActionPanel;
    private javax.swing.JPanel jAlwaysPanel;
    private javax.swing.JButton jCancelButton;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JPanel jDataPanel;
    private javax.swing.JPanel jDatePanel;
    private javax.swing.JToggleButton jDatePopupButton;
    private javax.swing.JPopupMenu jDatePopupMenu;
    private javax.swing.JTextField jDateTextField;
    private javax.swing.JToggleButton jEndDatePopupButton;
    private javax.swing.JTextField jEndDateTextField;
    private javax.swing.JPanel jHeaderPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jNameLabel;
    private javax.swing.JPanel jRangePanel;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JButton jSetToMapDateButton;
    private javax.swing.JToggleButton jStartDatePopupButton;
    private javax.swing.JTextField jStartDateTextField;
    private javax.swing.JComboBox<String> jTypeComboBox;
    private javax.swing.JPanel jWhenPanel;
    // End of variables declaration          
    // </editor-fold>

    // <editor-fold desc="SidebarFullPane Interface">
    private DisplayPosition dp = null;
    /**
     * The position whose current calendar date seeds empty dates and feeds the map-date button.
     */
    @Override
    public DisplayPosition getDisplayPosition() 
    {
        return dp;
    }

    /**
     * Only replaces the stored position; later seeding and the map-date button read the new one.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) 
    {
        DisplayPosition olddp = dp;
        dp = displayPosition;
    }

    /**
     * Holds a single close target: add replaces any earlier listener, and remove clears it
     * whichever listener is passed.
     */
    private ActionListener closeListener = null;
    @Override
    public void addCloseListener(ActionListener listener) 
    {
        this.closeListener = listener;
    }

    @Override
    public void removeCloseListener(ActionListener listener) 
    { 
        closeListener = null;
    }

    /**
     * Held like the close listener, one at a time, replaced on add and cleared on remove.
     */
    private ActionListener resizeListener = null;
    @Override
    public void addResizeListener(ActionListener listener) 
    { 
        this.resizeListener = listener;
    }
    @Override
    public void removeResizeListener(ActionListener listener) 
    { 
        resizeListener = null;
    }

    /**
     * Held one at a time; editRelayListener forwards its events here.
     */
    private SidebarListener editListener = null;
    @Override
    public void addEditListener(SidebarListener listener) 
    {  
        editListener = listener;
    }
    @Override
    public void removeEditListener(SidebarListener listener) 
    {  
        editListener = null;
    }

    /**
     * Always false for this editor.
     */
    @Override
    public boolean getShouldBlockObjectSelections() 
    {
        return false;
    }
    
    /**
     * Reads editListener on each event rather than capturing it, so each event goes to whichever
     * listener is set at that moment.
     */
    private final SidebarListener editRelayListener = new SidebarListener() 
    {
        @Override
        public void actionPerformed(SidebarEvent e) 
        {
            editListener.actionPerformed(e);
        }
    };
    // </editor-fold>

    // <editor-fold desc="Source and Features">
    private DataSource.ThatCanBeEditedWithFeatures source = null;
    /**
     * The source that receives updateProperty and update when Accept succeeds.
     */
    public final DataSource.ThatCanBeEditedWithFeatures getDataSource()
    {
        return source;
    }
    public final void setDataSource(DataSource.ThatCanBeEditedWithFeatures source)
    {
        this.source = source;
    }

    private Feature feature = null;
    public final Feature getFeature()
    {
        return feature;
    }
    /**
     * Requires a non-null feature with a non-null properties map. The header reads "Feature " plus
     * the name property, e.g. "Feature Oak", or just "Feature " when no name is set. A null or
     * empty When, or When.ALWAYS (compared by reference), selects Always. Otherwise a single date
     * wins over range ends, and a When with neither falls back to Always. The Always branches
     * leave the three dates as they were, and syncDates then shows them all.
     */
    public final void setFeature(Feature feature)
    {
        this.feature = feature;
        jNameLabel.setText("Feature " + feature.properties.getOrDefault("name", ""));
        if (feature.when != null && 
            !feature.when.isEmpty() && 
            feature.when != When.ALWAYS)
        {
            if (feature.when.date().isPresent())
            {
                // Assigned after the combo change, so the feature's own date replaces any map date
                // the type handler just seeded.
                jTypeComboBox.setSelectedItem("Date");
                ((java.awt.CardLayout)jDataPanel.getLayout()).show(jDataPanel, "Date");
                date = feature.when.date().get();
            }
            else if (feature.when.startdate().isPresent() || feature.when.enddate().isPresent())
            {
                jTypeComboBox.setSelectedItem("Range");
                ((java.awt.CardLayout)jDataPanel.getLayout()).show(jDataPanel, "Range");
                // Both ends are copied from the feature; an absent end is set to null, replacing
                // any map seed or earlier value, so an open range stays open.
                startdate = feature.when.startdate().orElse(null);
                enddate = feature.when.enddate().orElse(null);
            }
            else
            {
                jTypeComboBox.setSelectedItem("Always");
                ((java.awt.CardLayout)jDataPanel.getLayout()).show(jDataPanel, "Always");
            }
        }
        else
        {
            jTypeComboBox.setSelectedItem("Always");
            ((java.awt.CardLayout)jDataPanel.getLayout()).show(jDataPanel, "Always");
        }
        // Rewrites all three text boxes, including those on hidden cards.
        syncDates();
    }
    // </editor-fold>

    // <editor-fold desc="Date Selector Stuff">
    private CalendarDate date = null, startdate = null, enddate = null;
    /**
     * Names the date the shared popup is editing, "date", "startdate" or "enddate"; a toggle
     * handler sets it before the popup opens, and it is read when the popup hides.
     */
    private String jDateSelectorDateType = null;

    /**
     * Runs after initComponents and replaces its popup, so getComponent(0) in the toggle handlers
     * finds this selector, the only component added. Hiding the popup clears all three toggles, so
     * the next click selects one again and reopens it. It also copies the selector's date into the
     * targeted field before syncing the text boxes. Cancelling only clears the toggles.
     */
    private void initDatePopup()
    {
        jDatePopupMenu = new javax.swing.JPopupMenu();
        DateSelector selector = new DateSelector();
        selector.setJumpToSelectedDate(false);
        jDatePopupMenu.add(selector);
        jDatePopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) { }
            @Override
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) 
            {
                jDatePopupButton.setSelected(false);
                jStartDatePopupButton.setSelected(false);
                jEndDatePopupButton.setSelected(false);
                switch (jDateSelectorDateType)
                {
                    case "date": date = selector.getCalendarDate(); break;
                    case "startdate": startdate = selector.getCalendarDate(); break;
                    case "enddate": enddate = selector.getCalendarDate(); break;
                }
                syncDates();
            }
            @Override
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) 
            {
                jDatePopupButton.setSelected(false);
                jStartDatePopupButton.setSelected(false);
                jEndDatePopupButton.setSelected(false);
            }
        });
    }
    /**
     * Null dates show as empty text. Each field is set in its own try, so a failure formatting one
     * date still lets the others update; the exception is printed to standard error.
     */
    private void syncDates()
    {
        try { jDateTextField.setText(date == null ? "" : date.toString()); } catch (Exception e) { e.printStackTrace(); }
        try { jStartDateTextField.setText(startdate == null ? "" : startdate.toString()); } catch (Exception e) { e.printStackTrace(); }
        try { jEndDateTextField.setText(enddate == null ? "" : enddate.toString()); } catch (Exception e) { e.printStackTrace(); }
    }
    // </editor-fold>

    // <editor-fold desc="Data Updates">
    private boolean isWhenValueValid()
    {
        // Range needs only one end, so an open range such as a start with no end passes. Always
        // needs nothing, and any selection other than the three items fails.
        switch (jTypeComboBox.getSelectedItem().toString())
        {
            case "Always": return true;
            case "Date": return date != null;
            case "Range": return startdate != null || enddate != null;
            default: return false;
        }
    }

    /**
     * Only the date fields of the selected mode are used; the others keep their values but are not
     * saved. For Range, a null end is passed to When as is. The new When is set on the feature and
     * sent to the source under the "when" key, with a null second argument.
     */
    private void copyDataBackIntoFeature(Feature feature)
    {
        When when = null;
        switch (jTypeComboBox.getSelectedItem().toString())
        {
            case "Always": when = When.ALWAYS; break;
            case "Date": when = new When(date); break;
            case "Range": when = new When(startdate, enddate); break;
            default: when = When.ALWAYS;
        }
        feature.when = when;
        source.updateProperty(feature, null, new Pair<>("when", feature.when));
    }
    // </editor-fold>
}
