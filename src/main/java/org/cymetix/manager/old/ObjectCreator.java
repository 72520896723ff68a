package org.cymetix.manager.old;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.TimelineRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A {@link WorldControl} to create a new object. The screens this control can show
 * are defined in the {@link Showing} enum.
 * <ul>
 * <li>The {@link Showing#MAIN} screen, which allows you to enter a name and type of
 * the object you are creating with this particular instance of the control.</li>
 * <li>You click the {@link #jAddStartFactoidButton} button on the Main screen to open
 * an editor which allows you to enter an initial "created" factoid for this object
 * (optional)</li>
 * <li>You click the {@link #jAddLocationFactoidButton} button on the Main screen to
 * open an editor for a location factoid.</li>
 * <li>The {@link #jMaximizeButton} displays the {@link Showing#ADD_LOCATION} screen
 * to finish entering a location factoid.</li>
 * <li>You click the {@link #jAddEndFactoidButton} to open an editor for a termination
 * factoid, or mark the object as still existing.</li>
 * </ul>
 * 
 * <p>Unlike other {@link WorldControl} instances, this one reports the object it is
 * creating, not the object it is bound to.</p>
 * 
 * <p>The object and its factoids are proposed to the current agent obtained from the
 * {@link Directory}.</p>
 */
public final class ObjectCreator extends JPanel implements WorldControl, SelectionSource
{
    /**
     * An enum to describe the display modes this control can be presenting.
     */
    public enum Showing
    {
        /** Configurable fields to complete an object for creation. */
        MAIN,
        
        /** Fields to add a starting factoid. */
        ADD_START,
        
        /** Fields to add an ending factoid. */
        ADD_END,
        
        /** Fields to add a location factoid. */
        ADD_LOCATION,
        
        /** This display mode is not actually displayed in this control. It is a flag
         * that communicates that the object is being dragged onto the map surface, so
         * that control needs to draw itself in a reduced size. */
        ADD_LOCATION_IN_MAP,
    }
    /** Internal field to hold the current display mode of this control. */
    private Showing nowShowing = Showing.MAIN;
    
    /** Creates an instance of this control ready to create an object. */
    public ObjectCreator()
    {
        // Field initializers have already built the three factoid editors, so initEditors can add
        // them to panels built by initComponents. The order matters: initComponents must run
        // before initTypes and initEditors, which fill components it creates.
        initComponents();
        initTypes();
        initEditors();
        setNowShowing(Showing.MAIN);
        validateInput();
    }
    
    /** Creates an instance of this control ready to create an object of a predetermined type. */
    public ObjectCreator(RRObjectType type)
    {
        initComponents();
        initTypes();
        initEditors();
        setNowShowing(Showing.MAIN);
        validateInput();
        // For a non-editable combo box this only selects a type that initTypes added to the list.
        // The selection fires the item listener, which builds the object and validates again.
        jTypeComboBox.setSelectedItem(type);
    }
    
    /** Creates an instance of this control ready to create an object, bound to a {@link DisplayPosition}. */
    public ObjectCreator(DisplayPosition dpa)
    {
        initComponents();
        initTypes();
        initEditors();
        // Must follow initEditors, because it passes the position on to the editors and registers
        // a listener that keeps recentering this control.
        setDisplayPosition(dpa);
        setNowShowing(Showing.MAIN);
        validateInput();
    }
    
    /**
     * Builds the toolbar, the card panel holding the main and three factoid panels, the timeline
     * strip and the create/cancel row. The panels are transparent so that paint can draw the
     * translucent rounded background behind them.
     */
    private void initComponents() {
        
        jToolbar = new JPanel();
        jObjectLabel = new JLabel();
        jMaximizeButton = new javax.swing.JButton();
        jCloseButton = new JButton();
        jDataPanel = new JPanel();
        jAddStartPanel = new JPanel();
        jAddEndPanel = new JPanel();
        jAddLocationPanel = new JPanel();
        jMainPanel = new JPanel();
        jLabel1 = new javax.swing.JLabel();
        jNameTextField = new javax.swing.JTextField();
        jTypeComboBox = new JComboBox<>();
        jSubTypeComboBox = new JComboBox<>();
        jNameWarningLabel = new javax.swing.JLabel();
        jPanel1 = new JPanel();
        jAddStartFactoidButton = new javax.swing.JButton();
        jAddEndFactoidButton = new javax.swing.JButton();
        jAddLocationFactoidButton = new javax.swing.JButton();
        jAddLocationLabel = new JLabel();
        jAddStartLabel = new JLabel();
        jAddEndLabel = new JLabel();
        jAddExistsCheckBox = new javax.swing.JCheckBox();
        jLabel3 = new javax.swing.JLabel();
        jTimelinePanel = new JPanel();
        jControlsPanel = new JPanel();
        jAddButton = new JButton();
        jCancelButton = new JButton();

        setMinimumSize(new java.awt.Dimension(800, 400));
        setPreferredSize(new java.awt.Dimension(900, 400));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                formMouseEntered(evt);
            }
        });
        setLayout(new java.awt.GridBagLayout());

        jToolbar.setMinimumSize(new java.awt.Dimension(120, 35));
        jToolbar.setOpaque(false);
        jToolbar.setPreferredSize(new java.awt.Dimension(120, 40));
        jToolbar.setLayout(new java.awt.GridBagLayout());

        jObjectLabel.setFont(new java.awt.Font("Lucida Grande", 1, 14)); // NOI18N
        jObjectLabel.setHorizontalAlignment(2);
        jObjectLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        jObjectLabel.setText("My New Object");
        jObjectLabel.setMinimumSize(new java.awt.Dimension(150, 25));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jToolbar.add(jObjectLabel, gridBagConstraints);

        jMaximizeButton.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        jMaximizeButton.setText("Back to editor");
        jMaximizeButton.setFocusable(false);
        jMaximizeButton.setMaximumSize(new java.awt.Dimension(140, 32));
        jMaximizeButton.setMinimumSize(new java.awt.Dimension(100, 32));
        jMaximizeButton.setPreferredSize(new java.awt.Dimension(120, 29));
        jMaximizeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMaximizeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        jToolbar.add(jMaximizeButton, gridBagConstraints);

        jCloseButton.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close.png"))); // NOI18N
        jCloseButton.setToolTipText("Close this timeline window.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setFocusable(false);
        jCloseButton.setMaximumSize(new java.awt.Dimension(25, 25));
        jCloseButton.setMinimumSize(new java.awt.Dimension(25, 25));
        jCloseButton.setPreferredSize(new java.awt.Dimension(25, 25));
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // GridBagLayout gives empty columns no width, so column 20 only places the close button
        // after the maximize button in column 2.
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jToolbar.add(jCloseButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(jToolbar, gridBagConstraints);

        jDataPanel.setOpaque(false);
        jDataPanel.setLayout(new java.awt.CardLayout());

        jAddStartPanel.setBackground(new java.awt.Color(0, 0, 0));
        jAddStartPanel.setMinimumSize(new java.awt.Dimension(800, 100));
        jAddStartPanel.setName("jAddStartPanel"); // NOI18N
        jAddStartPanel.setOpaque(false);
        jAddStartPanel.setPreferredSize(new java.awt.Dimension(800, 200));
        jAddStartPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jAddStartPanel, "card3");

        jAddEndPanel.setBackground(new java.awt.Color(0, 0, 0));
        jAddEndPanel.setName("jAddEndPanel"); // NOI18N
        jAddEndPanel.setOpaque(false);
        jAddEndPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jAddEndPanel, "card4");

        jAddLocationPanel.setBackground(new java.awt.Color(0, 0, 0));
        jAddLocationPanel.setName("jAddLocationPanel"); // NOI18N
        jAddLocationPanel.setOpaque(false);
        jAddLocationPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jAddLocationPanel, "card5");

        jMainPanel.setBackground(new java.awt.Color(0, 0, 0));
        jMainPanel.setName("jMainPanel"); // NOI18N
        jMainPanel.setOpaque(false);
        jMainPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
        jLabel1.setText("<html><body>Objects need at least a name and a type. Then you can create them with the \"Create this object\" button.  For more information about types, check the type list in the edit menu above. You can also import more factoids from the web using the import tool from the add menu below.</body></html>");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 40, 0, 10);
        jMainPanel.add(jLabel1, gridBagConstraints);

        jNameTextField.setFont(new java.awt.Font("Lucida Grande", 0, 14)); // NOI18N
        jNameTextField.setForeground(new java.awt.Color(102, 102, 102));
        jNameTextField.setText("Provide a name...");
        jNameTextField.setToolTipText("The unique name by which Running Reality will know this object. Other alternate names can be added later.");
        jNameTextField.setFocusCycleRoot(true);
        jNameTextField.setMinimumSize(new java.awt.Dimension(200, 40));
        jNameTextField.setNextFocusableComponent(jTypeComboBox);
        jNameTextField.setPreferredSize(new java.awt.Dimension(300, 40));
        jNameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNameTextFieldActionPerformed(evt);
            }
        });
        jNameTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jNameTextFieldFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                jNameTextFieldFocusLost(evt);
            }
        });
        jNameTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jNameTextFieldKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jNameTextFieldKeyTyped(evt);
            }
            public void keyPressed(KeyEvent evt) {
                jNameTextFieldKeyPressed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(20, 40, 0, 0);
        jMainPanel.add(jNameTextField, gridBagConstraints);

        jTypeComboBox.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
        jTypeComboBox.setMaximumRowCount(20);
        // Placeholder model; initTypes replaces it with the real list of types.
        jTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Select a type..." }));
        jTypeComboBox.setToolTipText("The main type of this object. This can not be changed later.");
        jTypeComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jTypeComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(20, 20, 0, 0);
        jMainPanel.add(jTypeComboBox, gridBagConstraints);

        jSubTypeComboBox.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
        jSubTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Select a subtype..." }));
        jSubTypeComboBox.setToolTipText("An optional subtype. This information can be added later.");
        // Stays disabled until the chosen type allows at least one subtype. createFactoids only
        // reads the subtype while this box is enabled.
        jSubTypeComboBox.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 10, 0);
        jMainPanel.add(jSubTypeComboBox, gridBagConstraints);

        jNameWarningLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
        jNameWarningLabel.setForeground(new java.awt.Color(170, 128, 2));
        jNameWarningLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/error.png"))); // NOI18N
        jNameWarningLabel.setText("An object with this name already exists. Use the search box (in the timeline bar above) to view it.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 40, 0, 0);
        jMainPanel.add(jNameWarningLabel, gridBagConstraints);

        jPanel1.setOpaque(false);
        jPanel1.setLayout(new java.awt.GridBagLayout());

        jAddStartFactoidButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddStartFactoidButton.setText("Add starting info");
        jAddStartFactoidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddStartFactoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jAddStartFactoidButton, gridBagConstraints);

        jAddEndFactoidButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddEndFactoidButton.setText("Add ending info");
        jAddEndFactoidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddEndFactoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(jAddEndFactoidButton, gridBagConstraints);

        jAddLocationFactoidButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddLocationFactoidButton.setText("Add location info");
        jAddLocationFactoidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddLocationFactoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jAddLocationFactoidButton, gridBagConstraints);

        jAddLocationLabel.setForeground(new java.awt.Color(51, 51, 51));
        jAddLocationLabel.setText("No location specified");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jAddLocationLabel, gridBagConstraints);

        jAddStartLabel.setForeground(new java.awt.Color(51, 51, 51));
        jAddStartLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/arrow_down.png"))); // NOI18N
        jAddStartLabel.setText("Not specified");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 25, 0, 0);
        jPanel1.add(jAddStartLabel, gridBagConstraints);

        jAddEndLabel.setForeground(new java.awt.Color(51, 51, 51));
        jAddEndLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/arrow_down.png"))); // NOI18N
        jAddEndLabel.setText("Not specified");
        jAddEndLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        jPanel1.add(jAddEndLabel, gridBagConstraints);

        jAddExistsCheckBox.setFont(new java.awt.Font("Lucida Grande", 0, 9)); // NOI18N
        jAddExistsCheckBox.setText("Still exists today?");
        jAddExistsCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jAddExistsCheckBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        jPanel1.add(jAddExistsCheckBox, gridBagConstraints);

        jLabel3.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
        jLabel3.setText("<html><body>Objects really benefit from having more information about when and where they exist, so that they can be drawn in the map. (Without a location, you can still find them using a search.) Tip: if no start date is known, add an \"exists\" factoid at the earliest date.</body></html>");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 10);
        jPanel1.add(jLabel3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(25, 40, 0, 10);
        jMainPanel.add(jPanel1, gridBagConstraints);

        jDataPanel.add(jMainPanel, "card2");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jDataPanel, gridBagConstraints);

        jTimelinePanel.setMinimumSize(new java.awt.Dimension(100, 40));
        jTimelinePanel.setOpaque(false);
        jTimelinePanel.setPreferredSize(new java.awt.Dimension(500, 40));
        // The panel has no children. TimelineRenderer is painted over this panel's bounds in
        // paint.
        jTimelinePanel.setLayout(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 45, 0, 0);
        add(jTimelinePanel, gridBagConstraints);

        jControlsPanel.setOpaque(false);
        jControlsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jAddButton.setText("Create this object");
        jAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddButtonActionPerformed(evt);
            }
        });
        jControlsPanel.add(jAddButton);

        jCancelButton.setText("Cancel");
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });
        jControlsPanel.add(jCancelButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 15, 0);
        add(jControlsPanel, gridBagConstraints);
    }
    
    private void jCloseButtonActionPerformed(ActionEvent evt)
    {
        // firePropertyChange only notifies when the old and new values differ, so the fixed
        // false/true pair makes every click reach the close listeners.
        firePropertyChange("CLOSE_EVENT", false, true);
    }
    
    private void jNameTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        proposeObjectName(jNameTextField.getText());
    }
    
    /**
     * Key listeners run before the text field handles the key, so pressed and typed may still see
     * the old text. keyReleased sees the updated text, and the early return in proposeObjectName
     * makes the repeated calls cheap.
     */
    private void jNameTextFieldKeyTyped(KeyEvent evt)
    {
        proposeObjectName(jNameTextField.getText());
    }
    
    /**
     * Runs for both the deselect and the select event. Whenever the selection is a real type, it
     * replaces object with a fresh RRObject named from the text field, so only the type and name
     * carry over.
     */
    private void jTypeComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        if (jTypeComboBox.getSelectedItem() instanceof RRObjectType)
        {
            RRObjectType type = (RRObjectType) jTypeComboBox.getSelectedItem();
            
            object = new RRObject();
            object.name(new Name(jNameTextField.getText()));
            object.type(type);
            jObjectLabel.setIcon(new ImageIcon(type.icon()));
            // object must already hold the new type, because the editors are configured from
            // object.type().
            matchEditorsToObjectType();
            // Rebuilds the subtype list for this type; any earlier subtype selection is dropped.
            matchSubTypeListToObjectType(type);
        }
        validateInput();
    }
    
    private void jAddStartFactoidButtonActionPerformed(ActionEvent evt)
    {
        // Shows the editor in the world control layer and docks this control to the bottom. The
        // editor's save, clear and cancel listeners remove the editor and float this control
        // again.
        getWorldControlLayer().addWorldControl(startFactoidEditor);
        setPosition(Position.DOCK);
    }
    
    private void jAddLocationFactoidButtonActionPerformed(ActionEvent evt)
    {
        getWorldControlLayer().addWorldControl(locationFactoidEditor);
        setPosition(Position.DOCK);
    }
    
    private void jAddEndFactoidButtonActionPerformed(ActionEvent evt)
    {
        getWorldControlLayer().addWorldControl(endFactoidEditor);
        setPosition(Position.DOCK);
    }
    
    private void jNameTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        // Clears the placeholder so typing starts from an empty field. Any other text is kept.
        if ((jNameTextField.getText().equals(nameFieldBlankValue)))
            jNameTextField.setText("");
        jNameTextField.setForeground(Color.BLACK);
    }
    
    private void jNameTextFieldFocusLost(java.awt.event.FocusEvent evt) {
        // An empty field gets the gray placeholder back. The placeholder is still proposed as the
        // name, and validateInput keeps every button disabled for it.
        if ((jNameTextField.getText() == null) || (jNameTextField.getText().length() == 0)
            || (jNameTextField.getText().equals(nameFieldBlankValue))) {
            jNameTextField.setText(nameFieldBlankValue);
            jNameTextField.setForeground(Color.GRAY);
        }
        proposeObjectName(jNameTextField.getText());
    }
    
    private void formMouseEntered(java.awt.event.MouseEvent evt) {
    }
    
    private void jNameTextFieldKeyReleased(KeyEvent evt)
    {
        proposeObjectName(jNameTextField.getText());
    }
    
    private void jNameTextFieldKeyPressed(KeyEvent evt)
    {
        proposeObjectName(jNameTextField.getText());
    }
    
    /**
     * Saves, asks the host to close, then looks up the new object by the typed name and announces
     * it as selected. If the lookup or a listener throws, the remaining listeners are skipped
     * silently.
     */
    private void jAddButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // A cancelled confirmation or a rejected proposal throws out of saveFactoids before the
        // close event below, so the control stays open.
        saveFactoids();
        firePropertyChange("CLOSE_EVENT", false, true);
        
        try {
            RRObject newObject = Directory.getCurrentWorld().object(jNameTextField.getText());
            for (SelectionListener listener : selectionListeners) {
                listener.objectSelected(new SelectionEvent(newObject));
            }
        } catch (Exception e) {
            return;
        }
    }
    
    private void jMaximizeButtonActionPerformed(ActionEvent evt)
    {
        setNowShowing(Showing.ADD_LOCATION);
    }
    
    private void jCancelButtonActionPerformed(ActionEvent evt)
    {
        firePropertyChange("CLOSE_EVENT", false, true);
    }
    
    private void jAddExistsCheckBoxItemStateChanged(ItemEvent evt)
    {
        // While "still exists" is checked, the end editor cannot be opened, and the timeline runs
        // to the current year.
        jAddEndFactoidButton.setEnabled(!jAddExistsCheckBox.isSelected());
        
        String s = "Not specified";
        if (jAddExistsCheckBox.isSelected())
        {
            jTimelineRenderer.setYearMax(CalendarDate.NOW.getYear());
            s = "Today";
        }
        else if (endFactoid != null)
        {
            jTimelineRenderer.setYearMax(endFactoid.date.getYear());
            // Takes the word between the first and second space of the content; for "a b c" that
            // is "b".
            String content = endFactoid.content + "  ";
            String event = content.substring(content.indexOf(' '), content.indexOf(' ', content.indexOf(' ') + 1)).trim();
            s = event + " in " + endFactoid.date.getYear();
        }
        jAddEndLabel.setText(s);
        
        repaint();
    }
    
    /** A placeholder value in the {@link #jNameTextField} text field that suggests to the user what to enter. */
    private final String nameFieldBlankValue = "Provide a name...";
    
    /**
     * The timeline renderer that draws things to a {@link #jTimelinePanel}.
     * We have to draw it to the panels so that the swing tooltips work properly.
     */
    private final TimelineRenderer jTimelineRenderer = new TimelineRenderer();
    
    /**
     * A variable to keep track of the shape of the background
     * when drawing the panel during the {@link #paint(java.awt.Graphics)} method.
     */
    private Rectangle jBackground = new Rectangle(0, 0, 800, 300);
    
    /**
     * A variable to keep track of the color of the background
     * when drawing the panel during the {@link #paint(java.awt.Graphics)} method.
     */
    private Color jBackgroundColor = UIManager.getDefaults().getColor("Panel.background");
    
    /**
     * A variable to keep track of the color alpha (translucency) of the background
     * when drawing the panel during the {@link #paint(java.awt.Graphics)} method.
     */
    private AlphaComposite alpha = AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER, 0.85f);
    
    /**
     * Specifies how components of this component should be painted. This method
     * uses the two variables to create a filled background for itself.
     */
    @Override
    public void paint(Graphics g)
    {
        // Draws on a copy so that the translucent composite does not carry over to the children,
        // which paintChildren draws opaque on the original graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(alpha);
        g2.setPaint(jBackgroundColor);
        // Rounded corners with a 20 px arc; jBackground is kept 12 px shorter than the control by
        // matchBoundsToObjectCenter.
        g2.fillRoundRect(jBackground.x, jBackground.y, jBackground.width, jBackground.height, 20, 20);
        paintChildren(g);
        
        if (jTimelinePanel.isVisible())
        {
            // Renderer bounds come from the timeline panel, which is zero-sized until laid out, so
            // they are set again here at the first paint after layout.
            if (jTimelineRenderer.getWidth() == 0)
                jTimelineRenderer.setBounds(jTimelinePanel.getBounds());
            // Painted after the children so the timeline lies on top of the transparent timeline
            // panel.
            Graphics2D g2d2 = (Graphics2D) g.create();
            jTimelineRenderer.paint(g2d2);
            g2d2.dispose();
        }
        g2.setColor(jBackgroundColor);
        g2.dispose();
    }
    
    /** The typed reference to the object being managed by this class. The object might represent a object that is yet to be created though. */
    private RRObject object = new RRObject();
    
    @Override
    public RRObject getObject() { return object; }
    
    /**
     * Ignored on purpose: this control reports the object it is creating, never the one it is
     * bound to.
     */
    @Override
    public void setObject(RRObject object) { }
    
    /** A link to the bound {@link DisplayPosition} that this control ties to. */
    private DisplayPosition dp;
    
    /** A listener that repositions this control when the bound {@link DisplayPosition} changes. */
    private ChangeListener dp_listener = null;
    
    @Override
    public DisplayPosition getDisplayPosition() { return dp; }
    
    @Override
    public void setDisplayPosition(DisplayPosition dp) {
        this.dp = dp;
        startFactoidEditor.setDisplayPosition(dp);
        endFactoidEditor.setDisplayPosition(dp);
        locationFactoidEditor.setDisplayPosition(dp);
        matchEditorsToObjectType();
        
        // While bound, every change of the display position recenters this control. A null
        // position only recenters once.
        if (dp != null)
        {
            dp_listener = new ChangeListener() {
                @Override public void stateChanged(ChangeEvent e) { matchBoundsToObjectCenter(); }
            };
            this.dp.addChangeListener(dp_listener);
        }
        
        matchBoundsToObjectCenter();
    }
    
    private WorldControlLayer worldControlLayer;
    
    @Override public WorldControlLayer getWorldControlLayer()  { return worldControlLayer; }
    
    @Override public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        // Skips passing the same layer on to the editors and repositioning again.
        if (this.worldControlLayer == worldControlLayer) return;
        this.worldControlLayer = worldControlLayer;
        if (startFactoidEditor != null) startFactoidEditor.setWorldControlLayer(worldControlLayer);
        if (endFactoidEditor != null) endFactoidEditor.setWorldControlLayer(worldControlLayer);
        if (locationFactoidEditor != null) locationFactoidEditor.setWorldControlLayer(worldControlLayer);
        matchBoundsToObjectCenter();
    }
    
    private int layer = 0;
    
    @Override public void setPreferredLayerDepth(int layer) { this.layer = layer; }
    
    @Override public int getPreferredLayerDepth() { return layer; }
    
    /**
     * Clicks on world objects are not treated as selections while this control is shown.
     */
    @Override public boolean getShouldBlockObjectSelections() { return true; }
    
    private boolean isActive = false;

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public void setActive(boolean newValue) {
        boolean oldValue = isActive;
        isActive = newValue;
        // Boolean property changes are only delivered when the value actually changes, so setting
        // the same state twice notifies once.
        firePropertyChange("ACTIVATION_EVENT", oldValue, newValue);
        if (isActive) {
            matchBoundsToObjectCenter();
            if (worldControlLayer != null)
                worldControlLayer.centerWorldControl(this);
        }
    }

    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    @Override
    public void addActivationListener(PropertyChangeListener listener) {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    @Override
    public void removeActivationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    /**
     * An enum to describe the display positions this control can be in.
     */
    public enum Position {
        
        /**
         * The default position for the control is that it is hanging in the middle of the world control layer.
         */
        FLOAT,
        
        /**
         * The control can also dock to the bottom of the control layer for a more compact
         * view.  This is used while a factoid editor is open.
         */
        DOCK,
        ;

        @Override
        public String toString() {
            return name();
        }
        
    }
    
    /**
     * The position-state for this control.
     * Determines if it will float in the middle of the world control layer, or it if
     * will be docked at the bottom.
     * @default Position.FLOAT
     */
    private Position position = Position.FLOAT;
    
    /**
     * Gets the current display of this control.
     * @see #position
     */
    public Position getPosition() {
        return position;
    }

    /**
     * Sets the current display position of this control.
     * @param newPosition
     */
    public void setPosition(Position newPosition) {
        // Must be assigned before matchBoundsToObjectCenter, which reads it to choose the floating
        // or docked geometry.
        this.position = newPosition;
        CardLayout jDataPanelCardLayout = (CardLayout) jDataPanel.getLayout();
        
        // Resets every panel to the floating layout first, so switching back from DOCK needs no
        // extra undo step.
        jTimelinePanel.setVisible(true);
        jDataPanel.setVisible(true);
        jMainPanel.setVisible(true);
        jAddEndPanel.setVisible(false);
        jAddLocationPanel.setVisible(false);
        jAddStartPanel.setVisible(false);
        jControlsPanel.setVisible(true);
        jCloseButton.setVisible(true);
        jMaximizeButton.setVisible(false);
        
        // Docked, only the toolbar with the name and the close button stays visible.
        if (position == Position.DOCK)
        {
            jDataPanel.setVisible(false);
            jTimelinePanel.setVisible(false);
            jControlsPanel.setVisible(false);
        }
        matchBoundsToObjectCenter();
    }
    
    /**
     * Gets the display mode of the control. If it is {@link Showing#MAIN}, it is displaying the basic
     * details (name and type) of the object being created. The user can then elect to add more options,
     * which can change the display mode.
     * @see Showing
     * @deprecated Use {@link #getPosition()} instead.
     */
    @Deprecated
    public final Showing getNowShowing() {
        return nowShowing;
    }
    
    private Showing wasShowing = null;
    
    /**
     * Changes the mode that the display is showing. The user can then elect to add more options, which
     * can change the display mode.
     * @deprecated Use {@link #setPosition(Position)} instead.
     */
    @Deprecated
    public final void setNowShowing(Showing nowShowing) {
        wasShowing = this.nowShowing;
        // Assigned before matchBoundsToObjectCenter, which shrinks the control to 300 by 60 in
        // ADD_LOCATION_IN_MAP.
        this.nowShowing = nowShowing;
        
        matchBoundsToObjectCenter();
        
        CardLayout jDataPanelCardLayout = (CardLayout) jDataPanel.getLayout();
        
        jTimelinePanel.setVisible(true);
        jDataPanel.setVisible(true);
        jMainPanel.setVisible(true);
        jAddEndPanel.setVisible(false);
        jAddLocationPanel.setVisible(false);
        jAddStartPanel.setVisible(false);
        jControlsPanel.setVisible(true);
        jCloseButton.setVisible(true);
        jMaximizeButton.setVisible(false);
        
        switch (nowShowing) {
            case MAIN:
                jDataPanelCardLayout.show(jDataPanel, jMainPanel.getName());
                break;
            case ADD_START:
                jAddStartPanel.setVisible(true);
                jDataPanelCardLayout.show(jDataPanel, jAddStartPanel.getName());
                break;
            case ADD_END:
                jAddEndPanel.setVisible(true);
                jDataPanelCardLayout.show(jDataPanel, jAddEndPanel.getName());
                break;
            case ADD_LOCATION:
                jAddLocationPanel.setVisible(true);
                jDataPanelCardLayout.show(jDataPanel, jAddLocationPanel.getName());
                break;
            // Only the toolbar remains, with "Back to editor" in place of the close button; that
            // button returns to ADD_LOCATION.
            case ADD_LOCATION_IN_MAP:
                jDataPanel.setVisible(false);
                jTimelinePanel.setVisible(false);
                jControlsPanel.setVisible(false);
                jCloseButton.setVisible(false);
                jMaximizeButton.setVisible(true);
                break;
        }
    }
    
    /**
     * Positions this control within the world control layer according to its {@link Position}:
     * centered horizontally near the bottom when floating, or as a short strip at the bottom when docked.
     * Without a world control layer, the control is placed at a fixed default location.
     */
    private void matchBoundsToObjectCenter() {
        
        // Without a world control layer the control sits at (30, 100) at its preferred size. For a
        // 1200 by 800 layer and a 900 by 400 preferred size, FLOAT gives x = 600 - 450 = 150 and y
        // = 800 - 400 - 35 = 365. DOCK keeps x = 150, sets y = 800 - 60 = 740 and h = 100, so the
        // lower 40 px fall below the layer's edge.
        int x = 30;
        int y = 100;
        int w = getPreferredSize().width;
        int h = getPreferredSize().height;
        if (getWorldControlLayer() != null) {
            switch (position) {
                case FLOAT:
                    x = getWorldControlLayer().getWidth() / 2 - w / 2;
                    y = getWorldControlLayer().getHeight() - h - 35;
                    break;
                case DOCK:
                    x = getWorldControlLayer().getWidth() / 2 - w / 2;
                    y = getWorldControlLayer().getHeight() - 60;
                    h = 100;
                    break;
            }
            // The in-map size applies only when a layer is present. It overrides width and height
            // but keeps the x and y computed above.
            if (nowShowing == Showing.ADD_LOCATION_IN_MAP) {
                w = 300;
                h = 60;
            }
        }
        // The painted background stops 12 px above the control's bottom edge.
        jBackground.setBounds(0, 0, w, h - 12);
        setBounds(x, y, w, h);
        jTimelineRenderer.setTicColor(Color.BLACK);
        jTimelineRenderer.setYearColor(Color.BLACK);
        jTimelineRenderer.setBounds(jTimelinePanel.getBounds());
        
        revalidate();
        repaint();
    }
    
    private void matchTimelineToObjectDuration() {
    }
    
    /**
     * Sets the name of the object to create. This method
     * can be called to achieve the same effect as a user typing in the text field.
     * @param name
     */
    public void setObjectName(String name) {
        jNameTextField.setText(name);
        proposeObjectName(name);
    }

    public String getObjectName() { return jNameTextField.getText(); }

    /**
     * A helper method to propose the name of the new object being created.
     * It updates the object and its factoids, suggests a type, and validates the input.
     */
    private void proposeObjectName(String proposedName) {
        // Several handlers propose the same text for one keystroke or focus change. An unchanged
        // name skips the rename, the type suggestion and the validation.
        if (object.name().getReferenceSpelling().equals(proposedName))
            return;
        
        jObjectLabel.setText(proposedName);
        
        // Failures while renaming are ignored. validateInput below still runs and shows the user
        // what is wrong with the name.
        try {
            object.name(new Name(proposedName));
            startFactoidEditor.setObject(object);
            locationFactoidEditor.setObject(object);
            endFactoidEditor.setObject(object);
            // Factoids already saved from the editors follow the new name.
            if (startFactoid != null) startFactoid.object = object.name();
            if (locationFactoid != null) locationFactoid.object = object.name();
            if (endFactoid != null) endFactoid.object = object.name();
        } catch (Exception e1) {
        }
        
        try {
            RRObjectType suggestion = TypeSuggestor.getTypeForName(object.name());
            // Selecting the suggested type fires the type listener, which replaces object with a
            // new RRObject and rebuilds the subtype list.
            if (suggestion != null)
            jTypeComboBox.setSelectedItem(suggestion);

            // Must come after the type suggestion, because the subtype can only be selected once
            // the type listener has filled the list with that type's subtypes.
            TypeSuggestor.getSubtypeForName(object.name())
                .ifPresent((s) -> {
                    jSubTypeComboBox.setSelectedItem(s);
                });
        } catch (Exception e1) {
        }
        
        validateInput();
    }
    
    /**
     * A helper method to initialize the {@link #jTypeComboBox} with the
     * list of types that can be instantiated by the user.
     */
    private void initTypes() {
                // Raw model, because it mixes prompt Strings with RRObjectType entries. The first
                // two rows are never types, so selecting them keeps the create button disabled.
                DefaultComboBoxModel boxmodel = new DefaultComboBoxModel();
        boxmodel.addElement("Select a type...");
        boxmodel.addElement("--------------------");
        for (RRObjectType type : Directory.ObjectTypes.getAllInAlphabeticOrder()) {
            boxmodel.addElement(type);
        }
        jTypeComboBox.setModel(boxmodel);
        jTypeComboBox.setRenderer(new TypeCellRenderer());
    }
    
    /**
     * A helper method to initialize the {@link #jSubTypeComboBox} with an
     * appropriate list of subtypes that match the specified type.
     */
    private void matchSubTypeListToObjectType(RRObjectType type) {
                DefaultComboBoxModel boxmodel = new DefaultComboBoxModel();
        boxmodel.addElement("Select a subtype...");
        boxmodel.addElement("--------------------");
        for (RRObjectSubType subtype : type.getAllowedSubTypes()) {
            boxmodel.addElement(subtype);
        }
        jSubTypeComboBox.setModel(boxmodel);
        jSubTypeComboBox.setRenderer(new TypeCellRenderer());
        
        // A size of two or less means only the prompt and the separator, so the type allows no
        // subtypes. The box resets to the prompt and is disabled, and createFactoids then writes
        // no subtype factoid.
        if (boxmodel.getSize() <= 2) {
            jSubTypeComboBox.setSelectedIndex(0);
            jSubTypeComboBox.setEnabled(false);
        }
        else
            jSubTypeComboBox.setEnabled(true);
    }
    
    /**
     * Analyzes the values in the input fields and enables or disables the buttons as needed.
     */
    private void validateInput() {
        // Everything starts disabled. Each failed check returns early, so the buttons are only
        // enabled when all checks pass.
        jAddButton.setEnabled(false);
        jNameWarningLabel.setVisible(false);
        jAddStartFactoidButton.setEnabled(false);
        jAddLocationFactoidButton.setEnabled(false);
        jAddEndFactoidButton.setEnabled(false);
        jAddExistsCheckBox.setEnabled(false);
        jNameTextField.setForeground(Color.BLACK);
        
        // Verify there is a proposed name
        String proposedName = jNameTextField.getText();
        // A null text or a name under three characters is rejected, e.g. "ab". The 17-character
        // placeholder passes this check and is handled next.
        if ((proposedName == null) || (proposedName.length() < 3)) {
            jNameWarningLabel.setText("The proposed object name is too short.");
            jNameWarningLabel.setVisible(true);
            return;
        }
        
        // The placeholder only turns gray and shows no warning, but the buttons stay disabled.
        if (proposedName.equals(nameFieldBlankValue)) {
            jNameTextField.setForeground(Color.GRAY);
            return;
        }
        
        // Verify the proposed name has legit characters in it
        if (!Name.isValid(proposedName)) {
            jNameWarningLabel.setText("The proposed object name has invalid characters in it.");
            jNameWarningLabel.setVisible(true);
            return;
        }
        
        // Verify the proposed name isn't already the name of a different object
        if (RRObject.all(new Name(proposedName)) != null) {
            jNameWarningLabel.setText("An object with this name already exists. Use the search box (in the blue title bar) to view it.");
            jNameWarningLabel.setVisible(true);
            return;
        }
        
        // Verify you can identify a type
        if (!(jTypeComboBox.getSelectedItem() instanceof RRObjectType))
            return;
        
        // You made it to here, you've got a valid object!
        jAddButton.setEnabled(true);
        jAddStartFactoidButton.setEnabled(true);
        jAddLocationFactoidButton.setEnabled(true);
        jAddEndFactoidButton.setEnabled(true);
        jAddExistsCheckBox.setEnabled(true);
    }

    /**
     * A renderer to optionally display object types in the
     * type and subtype selection boxes.
     */
    class TypeCellRenderer extends JLabel implements ListCellRenderer {
        /**
         * One label is reused for every cell. Each call therefore sets the text, icon, colors and
         * font again, so no value is left over from the previous cell.
         */
        @Override
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected, boolean cellHasFocus) {
            // Types show their short name with an 18 by 18 icon. Any other entry shows its text
            // with no icon.
            if (value instanceof RRObjectType) {
                RRObjectType type = (RRObjectType) value;
                setText(type.shortName());

                setIcon(new ImageIcon(type.icon()
                    .getScaledInstance(18, 18, 0)));
            }
            else {
                setText(value.toString());
                setIcon(null);
            }
            
            //Set the foreground and background properties
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // A JLabel is transparent by default; it must be opaque for the selection background
            // to appear.
            setOpaque(true);
            
            return this;
        }
        
    }
    
    /**
     * A reference to the factoid created in the editor to specify the beginning of the new object.
     */
    private Factoid startFactoid = null;
    
    /**
     * A reference to the factoid created in the editor to specify the end of the new object.
     */
    private Factoid endFactoid = null;
    
    /**
     * A reference to the factoid created in the editor to specify the location of the new object.
     */
    private Factoid locationFactoid = null;
    
    /**
     * The panel that displays fields to create a beginning factoid for the new object.
     */
    private FactoidEditorControl startFactoidEditor = new FactoidEditorControl();
    
    /**
     * The panel that displays fields to create an end factoid for the new object.
     */
    private FactoidEditorControl endFactoidEditor = new FactoidEditorControl();
    
    /**
     * The panel that displays fields to create a location factoid for the new object.
     */
    private FactoidEditorControl locationFactoidEditor = new FactoidEditorControl();
    
    /**
     * Sets up the panels to display a GUI to create or view factoids.
     */
    private void initEditors() {
        // The editors go into card panels here. The factoid buttons, however, show them through
        // the world control layer.
        jAddStartPanel.add(startFactoidEditor);
        jAddEndPanel.add(endFactoidEditor);
        jAddLocationPanel.add(locationFactoidEditor);
        
        /*
         * Handles the save, clear and cancel actions of the start factoid editor.
         */
        ActionListener startListener = new ActionListener() {
            
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Every command first floats this control back from the dock.
                setPosition(Position.FLOAT);
                
                String s = null;
                
                // Cancel keeps any earlier start factoid and its label unchanged.
                if (e.getActionCommand().equals("Cancel")) {
                    getWorldControlLayer().removeWorldControl(startFactoidEditor);
                    return;
                } else if (e.getActionCommand().equals("Clear")) {
                    startFactoid = null;
                    // Clearing widens the timeline back to its default start year.
                    jTimelineRenderer.setYearMin(-3000);
                    s = "Not specified";
                } else if (e.getActionCommand().equals("Save")) {
                    startFactoid = startFactoidEditor.createFactoid();
                    jTimelineRenderer.setYearMin(startFactoid.date.getYear());
                    // The two spaces appended here guarantee a second space for the search below.
                    // "[X] founded" becomes "[X] founded  ", where the spaces are at indexes 3 and
                    // 11, giving "founded". Content without a leading bracket is used whole.
                    String event = startFactoid.content + "  ";
                    if (event.startsWith("[") && event.contains("]") && event.contains(" "))
                        event = event.substring(event.indexOf(' '), event.indexOf(' ', event.indexOf(' ') + 1)).trim();
                    // Negative years are shown as BC with no space, e.g. year -500 gives "founded
                    // in 500BC".
                    s = event + " in " + Math.abs(startFactoid.date.getYear()) + (startFactoid.date.getYear() < 0 ? "BC" : "");
                }
                // saveFactoids reads this label: any text not starting with "No" counts as
                // timeline information.
                jAddStartLabel.setText(s);
                getWorldControlLayer().removeWorldControl(startFactoidEditor);
            }
        };
        
        ActionListener endListener = new ActionListener() {
            
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setPosition(Position.FLOAT);
                
                String s = null;
                
                if (e.getActionCommand().equals("Cancel")) {
                    getWorldControlLayer().removeWorldControl(endFactoidEditor);
                    return;
                } else if (e.getActionCommand().equals("Clear")) {
                    endFactoid = null;
                    // Clearing widens the timeline back to its default end year.
                    jTimelineRenderer.setYearMax(2500);
                    s = "Not specified";
                } else if (e.getActionCommand().equals("Save")) {
                    endFactoid = endFactoidEditor.createFactoid();
                    jTimelineRenderer.setYearMax(endFactoid.date.getYear());
                    String event = endFactoid.content + "  ";
                    // Always true because of the appended spaces, so the word after the first
                    // space is used for any content.
                    if (event.contains(" "))
                        event = event.substring(event.indexOf(' '), event.indexOf(' ', event.indexOf(' ') + 1)).trim();
                    s = event + " in " + Math.abs(endFactoid.date.getYear()) + (endFactoid.date.getYear() < 0 ? "BC" : "");
                }
                jAddEndLabel.setText(s);
                getWorldControlLayer().removeWorldControl(endFactoidEditor);
            }
        };
        
        ActionListener locationListener = new ActionListener() {
            
            public void actionPerformed(java.awt.event.ActionEvent e) {
                setPosition(Position.FLOAT);
                
                String s = null;
                
                if (e.getActionCommand().equals("Cancel")) {
                    getWorldControlLayer().removeWorldControl(locationFactoidEditor);
                    return;
                } else if (e.getActionCommand().equals("Clear")) {
                    locationFactoid = null;
                    s = "No location specified";
                } else if (e.getActionCommand().equals("Save")) {
                    locationFactoid = locationFactoidEditor.createFactoid();
                    
                    // saveFactoids treats any label not starting with "No" as a location being
                    // present.
                    s = "One location specified";
                }
                jAddLocationLabel.setText(s);
                getWorldControlLayer().removeWorldControl(locationFactoidEditor);
            }
        };
        
        ChangeListener startFactoidListener = new ChangeListener() {
            
            public void stateChanged(ChangeEvent e) {
                setNowShowing(Showing.ADD_LOCATION_IN_MAP);
            }
        };
        
        // This is the object from construction time. proposeObjectName and
        // matchEditorsToObjectType later point the editors at the current object.
        startFactoidEditor.setObject(object);
        startFactoidEditor.setDisplayPosition(dp);
        startFactoidEditor.addSaveListener(startListener);
        startFactoidEditor.addClearListener(startListener);
        startFactoidEditor.addCancelListener(startListener);
        
        endFactoidEditor.setObject(object);
        endFactoidEditor.setDisplayPosition(dp);
        endFactoidEditor.addSaveListener(endListener);
        endFactoidEditor.addClearListener(endListener);
        endFactoidEditor.addCancelListener(endListener);
        
        locationFactoidEditor.setObject(object);
        locationFactoidEditor.setDisplayPosition(dp);
        locationFactoidEditor.addSaveListener(locationListener);
        locationFactoidEditor.addClearListener(locationListener);
        locationFactoidEditor.addCancelListener(locationListener);
    }
    
    /**
     * Configures the factoid editors to match the specified object type using methods in
     * the {@link FactoidEditorControl}.
     */
    private void matchEditorsToObjectType()
    {
        // Editors are only configured once a type is chosen and a display position is bound.
        if (object == null || object.type() == null || dp == null) return;
        
        //Initialize factoid editors
        
        startFactoidEditor.setObject(object);
        startFactoidEditor.configureForNewEventFactoid(RREvent.Creation.class);
        
        endFactoidEditor.setObject(object);
        endFactoidEditor.configureForNewEventFactoid(RREvent.Termination.class);
        
        locationFactoidEditor.setObject(object);
        // The type decides which relationship class a location factoid uses. The data factoid
        // editor is set up for that class.
        locationFactoidEditor.setRelationshipClass(object.type().getAllowedLocationRelationshipClass());
        locationFactoidEditor.configureForNewDataFactoid(locationFactoidEditor.getRelationshipClass());
    }
    
    /**
     * Configures the factoid editors to match the specified geometry.
     * @param data
     * @param date
     */
    public void addLocationData(Location data, CalendarDate date, Citation c) {
        // Location data can arrive before any type-driven configuration, so the class is taken
        // from the type here. That requires a type to be chosen.
        if (locationFactoidEditor.getRelationshipClass() == null)
            locationFactoidEditor.setRelationshipClass(object.type().getAllowedLocationRelationshipClass());
        // Content starts with the relationship class name in brackets. The clauses below append
        // the location in factoid form.
        Factoid f =  new Factoid(object.name(), date, "[" +
            locationFactoidEditor.getRelationshipClass().getSimpleName() + "]", c);
        // Coordinates become "has location =", paths become "has movement" for Movement or "has
        // route" otherwise, and regions add their own text. Any other Location gets only the
        // bracketed class.
        if (data instanceof Coordinate)
            f.content += " has location = " + ((Coordinate) data).toFactoidFormat();
        else if (data instanceof Path && locationFactoidEditor.getRelationshipClass() == Movement.class)
            f.content += " has movement " + ((Path) data).toFactoidFormat().substring(4);
        else if (data instanceof Path)
            f.content += " has route " + ((Path) data).toFactoidFormat().substring(4);
        else if (data instanceof Region)
            f.content += " has " + ((Region) data).toFactoidFormat();
        
        // Replaces any location factoid saved earlier from the editor.
        locationFactoid = f;
        
        locationFactoidEditor.configureForExistingFactoid(locationFactoid, locationFactoidEditor.getRelationshipClass());
        jAddLocationLabel.setText("One location specified");
    }
    
    /**
     * A helper method to create factoids based on the information in
     * the fields.
     */
    private Iterable<Factoid> createFactoids() {
        // The type factoid always comes first and has no date. The order of the list is the order
        // in which the factoids are proposed.
        ArrayList<Factoid> factoids = new ArrayList<Factoid>();
        // The cast requires a real type to be selected. The create button is only enabled when
        // validateInput has confirmed this.
        Factoid typeFactoid = new Factoid(
            new Name(jNameTextField.getText()),
            null,
            "type = " + ((RRObjectType) jTypeComboBox.getSelectedItem()).name(),
            Citation.lookup("General Knowledge")
        );
        factoids.add(typeFactoid);
        
        if (jSubTypeComboBox.isEnabled()
         && jSubTypeComboBox.getSelectedItem() instanceof RRObjectSubType) {
            Factoid subtypeFactoid = new Factoid(
                new Name(jNameTextField.getText()),
                null,
                "subtype = " + ((RRObjectSubType) jSubTypeComboBox.getSelectedItem()).name(),
                Citation.lookup("General Knowledge")
            );
            factoids.add(subtypeFactoid);
        }
        
        if (startFactoid != null)
            factoids.add(startFactoid);
        
        if (locationFactoid != null)
            factoids.add(locationFactoid);
        
        // When "still exists" is checked, an "exists" factoid dated now is proposed instead of any
        // end factoid.
        if (jAddExistsCheckBox.isSelected())
            factoids.add(new Factoid(new Name(jNameTextField.getText()), CalendarDate.NOW, "exists", Citation.lookup("General Knowledge")));
        
        else if (endFactoid != null)
            factoids.add(endFactoid);
        
        // A location without a date, or dated before the start, takes the start date. Otherwise a
        // location without a date, or dated after the end, takes the end date. The factoid is
        // already in the list by reference, so the new date is what gets proposed.
        if (locationFactoid != null) {
            if (startFactoid != null && (locationFactoid.date == null || locationFactoid.date.before(startFactoid.date)))
                locationFactoid.date = startFactoid.date;
            else if (endFactoid != null && (locationFactoid.date == null || locationFactoid.date.after(endFactoid.date)))
                locationFactoid.date = endFactoid.date;
        }
        
        return factoids;
    }
    
    /**
     * Asks the user to confirm if timeline or location information is missing, then proposes
     * the object and its factoids to the current agent.
     */
    public void saveFactoids() {
        
        try {
            // Relies on the label prefixes: "Not specified" and "No location specified" both start
            // with "No", while saved events and "Today" do not. Either the start or the end counts
            // as a timeline.
            boolean isTimelineProvided = !jAddStartLabel.getText().startsWith("No") ||
                                         !jAddEndLabel.getText().startsWith("No");
            boolean isLocationProvided = !jAddLocationLabel.getText().startsWith("No");
            
            // The confirmation only appears when dates or a location are missing. Otherwise the
            // save goes straight ahead.
            if (!isLocationProvided || !isTimelineProvided) {
                String[] summary = {
                    "About to create a new object as follows...",
                    "  Name:      " + jNameTextField.getText(),
                    "  Type:       " + jTypeComboBox.getSelectedItem(),
                    "  Timeline:  " + (isTimelineProvided ? "Information provided" : "NO DATES PROVIDED"),
                    "  Location:  " + (isLocationProvided ? "Information provided" : "NOWHERE"),
                    (!isLocationProvided ? "No location means this object can't be drawn." : "  "),
                    "  "
                };
                Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
                
                int returnVal = JOptionPane.showConfirmDialog(ObjectCreator.this, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon);
                // Only CANCEL_OPTION stops the save. Closing the dialog returns CLOSED_OPTION and
                // continues.
                if (returnVal == JOptionPane.CANCEL_OPTION)
                    throw new IllegalArgumentException("Cancelled Save");
            }
            
            Iterable<Factoid> factoids = createFactoids();
            
            
            try {
                // The object is added to the current world before its factoids are proposed to the
                // current agent.
                Directory.getCurrentWorld().add(object);
                Directory.getCurrentAgent().propose(object, factoids);
                
            } catch (ProposalException ex) {
                // A rejected proposal takes the object out again, is reported to the user and
                // leaves the method as a cancel does, so the control stays open with its inputs.
                Directory.getCurrentWorld().remove(object);
                JOptionPane.showMessageDialog(ObjectCreator.this, "There was a problem creating this object:\n" + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
                ex.printStackTrace();
                throw new IllegalArgumentException("Rejected Save", ex);
            }
            
            // Reached after a successful proposal. The name, type and factoid inputs stay disabled
            // afterwards.
            jAddButton.setEnabled(false);
            jNameTextField.setEnabled(false);
            jTypeComboBox.setEnabled(false);
            jAddStartFactoidButton.setEnabled(false);
            jAddEndFactoidButton.setEnabled(false);
            jAddLocationFactoidButton.setEnabled(false);
        } catch (NullPointerException e) {
            JOptionPane.showMessageDialog(ObjectCreator.this, e.getMessage(), "Factoid Warning", JOptionPane.WARNING_MESSAGE);
        }
        return;
    }

    // GUI Components
    
    private JButton jAddButton;
    private JButton jAddEndFactoidButton;
    private JLabel jAddEndLabel;
    private JPanel jAddEndPanel;
    private javax.swing.JCheckBox jAddExistsCheckBox;
    private javax.swing.JButton jAddLocationFactoidButton;
    private JLabel jAddLocationLabel;
    private JPanel jAddLocationPanel;
    private javax.swing.JButton jAddStartFactoidButton;
    private JLabel jAddStartLabel;
    private JPanel jAddStartPanel;
    private JButton jCancelButton;
    private JButton jCloseButton;
    private JPanel jControlsPanel;
    private JPanel jDataPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jMainPanel;
    private javax.swing.JButton jMaximizeButton;
    private javax.swing.JTextField jNameTextField;
    private javax.swing.JLabel jNameWarningLabel;
    private JLabel jObjectLabel;
    private javax.swing.JPanel jPanel1;
    private JComboBox jSubTypeComboBox;
    private JPanel jTimelinePanel;
    private JPanel jToolbar;
    private JComboBox jTypeComboBox;

    // KERNAL events
    
    private ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>(1);
    
    @Override
    public synchronized void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }
    
    @Override
    public synchronized void removeSelectionListener(SelectionListener listener) {
        selectionListeners.remove(listener);
    }
    
}
