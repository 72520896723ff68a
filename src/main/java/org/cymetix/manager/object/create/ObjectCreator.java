/*
 * Builds the sidebar panel in which a user drafts a new world object. The name field and the type
 * and subtype combo boxes feed one validity check that gates the Create button and the buttons
 * that add start, end and location data. Three factoid editor sidebars sit in CardLayout cards and
 * hand their saved factoids back through close listeners, while an in-map viewer lets the location
 * be drawn on the map. The shared RRObject field carries the current name and type, and held
 * factoids are re-pointed at that name whenever it changes. Create gathers the held factoids, adds
 * the object to the current world and proposes them through the current agent.
 */
package org.cymetix.manager.object.create;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.ParentSuggestor;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.world.DraftObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.object.edit.AlternativeLocationDataSelector;
import org.cymetix.manager.object.edit.BasicInMapObjectViewer;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.object.edit.LinkMiniPanel;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.resource.parse.util.SanitizerUtilities;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryEditor;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * All GUI editor tools for creating a new object / Draft Object.
 *
 */
@SuppressWarnings("serial")
public final class ObjectCreator
        extends JPanel
        implements SidebarFullPane, SelectionSource
{
    private static final Logger log = Logger.getLogger(ObjectCreator.class.getName());

    /**
     * Inserts longer than this many characters are treated as pastes and sanitized. Typing one key
     * inserts 1 character and is left alone, while pasting "Rome, Italy" inserts 11 characters and
     * triggers sanitizeNameTextFieldIfPasted.
     */
    private static final int PASTE_SANITIZE_THRESHOLD = 4;

    /**
     * True only while sanitizeNameTextFieldIfPasted writes the cleaned text back; the document
     * listener skips the paste check whenever it reads true. A later pass over text that is
     * already clean finds nothing to change and writes nothing, so the cleanup cannot keep
     * rewriting the field.
     */
    private boolean isSanitizingNameTextField = false;

    /**
     * Creates an empty creator with no type chosen. The order matters: components must exist
     * before listeners and editors attach to them, and the editors must sit in their cards before
     * the first setNowShowing switches cards and binds Enter. The quick checkboxes take their
     * policy defaults last; with no type their item listeners only resync the start and end
     * buttons, which stay disabled because the validity check left both checkboxes disabled.
     */
    public ObjectCreator()
    {
        initComponents();

        initNameFieldListeners();
        initTypesList();
        initEditors();

        setNowShowing(Showing.MAIN);
        
        matchCreateButtonAndSuggestionsToNameTypeValidity();
        
        jAddExistsCheckBox.setSelected(EditorPolicy.StillExistsTodayDefault.isPolicy());
        jAddBuiltCheckBox.setSelected(EditorPolicy.BuiltOnThisDateDefault.isPolicy());
    }
    
    /**
     * Preselects the given type after the first validity check. Selecting it fires the type
     * combo's item listener, which rebuilds the object under that type, loads the subtype list and
     * reruns the validity check, so no separate call is needed afterwards.
     */
    public ObjectCreator(RRObjectType type)
    {
        initComponents();

        initNameFieldListeners();
        initTypesList();
        initEditors();
        
        setNowShowing(Showing.MAIN);
        
        matchCreateButtonAndSuggestionsToNameTypeValidity();
        
        jTypeComboBox.setSelectedItem(type);
        
        jAddExistsCheckBox.setSelected(EditorPolicy.StillExistsTodayDefault.isPolicy());
        jAddBuiltCheckBox.setSelected(EditorPolicy.BuiltOnThisDateDefault.isPolicy());
    }

    /**
     * The name is set while no type is chosen, so proposeObjectName may first pick a type
     * suggested by the name; the explicit type selected afterwards replaces any suggestion.
     */
    public ObjectCreator(String name, RRObjectType type)
    {
        initComponents();

        initNameFieldListeners();
        initTypesList();
        initEditors();
        
        setNowShowing(Showing.MAIN);
        
        setObjectName(name);
        
        matchCreateButtonAndSuggestionsToNameTypeValidity();
        
        jTypeComboBox.setSelectedItem(type);
        
        jAddExistsCheckBox.setSelected(EditorPolicy.StillExistsTodayDefault.isPolicy());
        jAddBuiltCheckBox.setSelected(EditorPolicy.BuiltOnThisDateDefault.isPolicy());
    }
    
    /**
     * Fills the creator from a draft. The type is selected before location, subtype and start data
     * because addLocationData and addStartDate read object.type() and setSubType only accepts
     * entries listed for that type. A missing name becomes an anonymous name generated for the
     * draft's type. The display position is applied last, since setDisplayPosition runs
     * matchEditorsToObjectType, which reconfigures the editors around the factoids loaded just
     * above.
     */
    public ObjectCreator(DraftObject draft, DisplayPosition dp)
    {
        initComponents();

        initNameFieldListeners();
        initTypesList();
        initEditors();
        
        setNowShowing(Showing.MAIN);
        
        if (draft.name != null)
        {
            setObjectName(draft.name.toString());
        }
        else if (draft.name == null && draft.type != null)
        {
            this.setObjectName(TypeSuggestor.createAnonymousName(draft.type));
        }
        
        jTypeComboBox.setSelectedItem(draft.type);
        
        matchCreateButtonAndSuggestionsToNameTypeValidity();
        
        if (draft.location != null)
        {
            addLocationData(draft.location, draft.locationDate, draft.citation);
        }
        
        draft.subtype.ifPresent(draftSubtype -> this.setSubType(draftSubtype));

        // The parent is looked up in the world by the draft's parent name and then shown in the
        // "Located near" label.
        draft.parent.ifPresent(draftParent -> this.setParentObject(RRObject.all(draft.parent.get())));

        // The start date uses its own citation when the draft has one and the draft's general
        // citation otherwise; addStartDate falls back further when both are null.
        draft.startDate.ifPresent(draftStartDate -> addStartDate(draftStartDate, draft.startDateCitation == null ? draft.citation : draft.startDateCitation));
        draft.structure.ifPresent(draftStructure -> addStructureData(draftStructure, draft.locationDate, draft.citation));
        
        // Each plain data string becomes a factoid carrying the draft's name, location date and
        // citation, while ready-made factoids are kept unchanged. proposeObjectName later rewrites
        // the object name of all of them if the name changes.
        draft.other.forEach(otherData -> addOtherData(new Factoid(draft.name, draft.locationDate, otherData, draft.citation)));
        draft.additionalFactoids.forEach(this::addOtherData);
        
        setDisplayPosition(dp);
        
        jAddExistsCheckBox.setSelected(EditorPolicy.StillExistsTodayDefault.isPolicy());
        // The built-on-map-date default is applied only when the draft has no start date, because
        // checking the box fires its item listener, which would replace the draft's start date
        // with the map date.
        jAddBuiltCheckBox.setSelected(EditorPolicy.BuiltOnThisDateDefault.isPolicy() && draft.startDate.isEmpty());
    }
    
    // INITIALIZERS
    
    private void initNameFieldListeners()
    {
        // Sanitizes pasted names and re-proposes the name on every insert or removal. The work is
        // deferred with invokeLater because Swing does not allow a document to be changed from
        // inside its own listener notification, and sanitizing writes back into this same
        // document.
        jNameTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                SwingUtilities.invokeLater(() ->
                {
                    // getLength is the count of characters inserted by this one event, so a paste
                    // arrives as a single long insert while typing arrives one character at a
                    // time.
                    if (!isSanitizingNameTextField && e.getLength() > PASTE_SANITIZE_THRESHOLD)
                    {
                        sanitizeNameTextFieldIfPasted();
                    }
                    refreshProposedObjectName();
                });
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                SwingUtilities.invokeLater(() -> refreshProposedObjectName());
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                // Never fires.
            }
        });
    }
    
    // GENERATED CODE
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTitlebar = new JPanel();
        jObjectLabel = new JLabel();
        jCloseButton = new JButton();
        jCreateButton = new JButton();
        jDataPanel = new JPanel();
        jMainPanel = new JPanel();
        jRequiredInfoPanel = new JPanel();
        jLabel1 = new JLabel();
        jNameTextField = new JTextField();
        jNameWarningLabel = new JLabel();
        jTypeComboBox = new JComboBox<>();
        jSubTypeComboBox = new JComboBox<>();
        jTypeDescriptionLabel = new JLabel();
        jAdditionalInfoPanel = new JPanel();
        jLabel4 = new JLabel();
        jMoreInfoLabel = new JLabel();
        jMoreInfoLabel1 = new JLabel();
        jTimelinePanel1 = new JPanel();
        jStartDateLabel = new JLabel();
        jEndDateLabel = new JLabel();
        jSeparator1 = new JSeparator();
        jAddStartFactoidButton = new JButton();
        jAddEndFactoidButton = new JButton();
        jAddBuiltCheckBox = new JCheckBox();
        jAddExistsCheckBox = new JCheckBox();
        jAddExistsLabel = new JLabel();
        jAddExistsYearTextField = new JTextField();
        jTimelineEstimatorLabel = new JLabel();
        jAddLocationLabel = new JLabel();
        jAddLocationFactoidButton = new JButton();
        jAddLocationViaMapLabel = new JLabel();
        jParentLabel = new JLabel();
        filler3 = new Box.Filler(new Dimension(10, 30), new Dimension(10, 30), new Dimension(32767, 30));
        filler2 = new Box.Filler(new Dimension(10, 30), new Dimension(10, 30), new Dimension(32767, 30));
        filler1 = new Box.Filler(new Dimension(10, 10), new Dimension(10, 10), new Dimension(10, 32767));
        jOtherDataPanel = new JPanel();
        jAddStartPanel = new JPanel();
        jAddEndPanel = new JPanel();
        jAddLocationPanel = new JPanel();

        // The width is capped at 300 pixels while the height may grow without limit; the minimum
        // is 300 by 400.
        setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
        setMinimumSize(new Dimension(300, 400));
        setLayout(new GridBagLayout());

        jTitlebar.setMinimumSize(new Dimension(120, 35));
        jTitlebar.setOpaque(false);
        jTitlebar.setPreferredSize(new Dimension(120, 40));
        jTitlebar.setLayout(new GridBagLayout());

        jObjectLabel.setFont(new Font("Helvetica Neue", 1, 18)); // NOI18N
        jObjectLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // Only the starting icon; the type and subtype listeners replace it with the icon of the
        // chosen type or subtype.
        jObjectLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        jObjectLabel.setText("Create New Object");
        jObjectLabel.setMinimumSize(new Dimension(150, 25));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jTitlebar.add(jObjectLabel, gridBagConstraints);

        jCloseButton.setFont(new Font("Dialog", 1, 10)); // NOI18N
        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Cancel creation of an object.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setFocusable(false);
        jCloseButton.setMaximumSize(new Dimension(25, 25));
        jCloseButton.setMinimumSize(new Dimension(25, 25));
        jCloseButton.setPreferredSize(new Dimension(25, 25));
        jCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 20;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jTitlebar.add(jCloseButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(jTitlebar, gridBagConstraints);

        jCreateButton.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jCreateButton.setText("Create");
        jCreateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCreateButtonActionPerformed(evt);
            }
        });
        jCreateButton.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jCreateButtonKeyTyped(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 6);
        add(jCreateButton, gridBagConstraints);

        // The card names given when panels are added here ("Main", "StartEvent", "EndEvent",
        // "LocationData") are the keys setNowShowing passes to CardLayout.show; renaming one side
        // without the other leaves that card unreachable.
        jDataPanel.setLayout(new CardLayout());

        jMainPanel.setName("main"); // NOI18N
        jMainPanel.setLayout(new GridBagLayout());

        jRequiredInfoPanel.setBackground(new Color(255, 255, 255));
        jRequiredInfoPanel.setName("jRequiredInfoPanel"); // NOI18N
        jRequiredInfoPanel.setLayout(new GridBagLayout());

        jLabel1.setFont(new Font("Helvetica", 1, 12)); // NOI18N
        jLabel1.setForeground(new Color(102, 102, 102));
        jLabel1.setText("Basic Information:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 2, 10, 10);
        jRequiredInfoPanel.add(jLabel1, gridBagConstraints);

        jNameTextField.setFont(new Font("Helvetica Neue", 0, 14));
        // This starting text must equal nameFieldBlankValue so the focus handlers recognise it as
        // the prompt and clear it on first focus.
        jNameTextField.setText("Provide a name...");
        jNameTextField.setToolTipText("The unique name by which Running Reality will know this object. Other alternate names can be added later.");
        jNameTextField.setFocusCycleRoot(true);
        jNameTextField.setMinimumSize(new Dimension(200, 40));
        jNameTextField.setName("Name"); // NOI18N
        jNameTextField.setNextFocusableComponent(jTypeComboBox);
        jNameTextField.setPreferredSize(new Dimension(300, 40));
        jNameTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jNameTextFieldActionPerformed(evt);
            }
        });
        jNameTextField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                jNameTextFieldFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                jNameTextFieldFocusLost(evt);
            }
        });
        jNameTextField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jNameTextFieldKeyPressed(evt);
            }
            public void keyReleased(KeyEvent evt) {
                jNameTextFieldKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                jNameTextFieldKeyTyped(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        jRequiredInfoPanel.add(jNameTextField, gridBagConstraints);

        jNameWarningLabel.setFont(new Font("Helvetica Neue", 0, 12));
        jNameWarningLabel.setForeground(new Color(170, 128, 2));
        jNameWarningLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/error.png")));
        jNameWarningLabel.setText("<HTML><BODY>An object with this name already exists.");
        jNameWarningLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 20, 0, 10);
        jRequiredInfoPanel.add(jNameWarningLabel, gridBagConstraints);

        jTypeComboBox.setFont(new Font("Helvetica Neue", 0, 14));
        jTypeComboBox.setMaximumRowCount(20);
        // This one-entry model is replaced by initTypesList with the prompt entry, a separator and
        // every type.
        jTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Select a type..." }));
        jTypeComboBox.setToolTipText("The main type of this object. This can not be changed later.");
        jTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jTypeComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        jRequiredInfoPanel.add(jTypeComboBox, gridBagConstraints);

        jSubTypeComboBox.setFont(new Font("Helvetica Neue", 0, 14));
        jSubTypeComboBox.setMaximumRowCount(20);
        jSubTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Select a subtype..." }));
        jSubTypeComboBox.setToolTipText("An optional subtype. This information can be added later.");
        // Stays disabled until matchSubTypeListToObjectType loads a type with at least one allowed
        // subtype.
        jSubTypeComboBox.setEnabled(false);
        jSubTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jSubTypeComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.insets = new Insets(2, 10, 0, 10);
        jRequiredInfoPanel.add(jSubTypeComboBox, gridBagConstraints);

        jTypeDescriptionLabel.setFont(new Font("Helvetica Neue", 0, 12));
        jTypeDescriptionLabel.setForeground(new Color(153, 153, 153));
        jTypeDescriptionLabel.setText("<HTML><BODY>");
        jTypeDescriptionLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 18, 15, 15);
        jRequiredInfoPanel.add(jTypeDescriptionLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        jMainPanel.add(jRequiredInfoPanel, gridBagConstraints);

        jAdditionalInfoPanel.setOpaque(false);
        jAdditionalInfoPanel.setLayout(new GridBagLayout());

        jLabel4.setFont(new Font("Helvetica", 1, 12)); // NOI18N
        jLabel4.setForeground(new Color(102, 102, 102));
        jLabel4.setText("Additional Information:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        jAdditionalInfoPanel.add(jLabel4, gridBagConstraints);

        jMoreInfoLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jMoreInfoLabel.setForeground(new Color(102, 102, 102));
        jMoreInfoLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jMoreInfoLabel.setText("<html><body>To be seen on the map, this needs timeline data and location data.\n");
        jMoreInfoLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 20, 5, 5);
        jAdditionalInfoPanel.add(jMoreInfoLabel, gridBagConstraints);

        jMoreInfoLabel1.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jMoreInfoLabel1.setForeground(new Color(102, 102, 102));
        jMoreInfoLabel1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jMoreInfoLabel1.setText("<html><body>More data can be added after this is created. ");
        jMoreInfoLabel1.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 20, 5, 5);
        jAdditionalInfoPanel.add(jMoreInfoLabel1, gridBagConstraints);

        jTimelinePanel1.setBackground(new Color(250, 250, 250));
        jTimelinePanel1.setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255)));
        jTimelinePanel1.setLayout(new GridBagLayout());

        jStartDateLabel.setFont(new Font("Helvetica", 1, 13)); // NOI18N
        jStartDateLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        // The "NODATE" text doubles as state: the close and save checks treat a timeline as
        // provided only when a date label no longer starts with "NO".
        jStartDateLabel.setText("NODATE");
        jStartDateLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        jStartDateLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jStartDateLabelMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        jTimelinePanel1.add(jStartDateLabel, gridBagConstraints);

        jEndDateLabel.setFont(new Font("Helvetica", 1, 13)); // NOI18N
        jEndDateLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jEndDateLabel.setText("NODATE");
        jEndDateLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        jEndDateLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jEndDateLabelMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        jTimelinePanel1.add(jEndDateLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 2;
        gridBagConstraints.weightx = 1.0;
        jTimelinePanel1.add(jSeparator1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 83;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(15, 6, 0, 6);
        jAdditionalInfoPanel.add(jTimelinePanel1, gridBagConstraints);

        jAddStartFactoidButton.setFont(new Font("Helvetica", 0, 11)); // NOI18N
        jAddStartFactoidButton.setForeground(new Color(0, 0, 204));
        jAddStartFactoidButton.setText("Add starting event");
        jAddStartFactoidButton.setHorizontalAlignment(SwingConstants.LEFT);
        jAddStartFactoidButton.setMargin(new Insets(0, 1, 0, 1));
        jAddStartFactoidButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddStartFactoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 20, 2, 0);
        jAdditionalInfoPanel.add(jAddStartFactoidButton, gridBagConstraints);

        jAddEndFactoidButton.setFont(new Font("Helvetica", 0, 11)); // NOI18N
        jAddEndFactoidButton.setForeground(new Color(0, 0, 204));
        jAddEndFactoidButton.setText("Add ending event");
        jAddEndFactoidButton.setHorizontalAlignment(SwingConstants.LEFT);
        jAddEndFactoidButton.setMargin(new Insets(0, 1, 0, 1));
        jAddEndFactoidButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddEndFactoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 2, 10);
        jAdditionalInfoPanel.add(jAddEndFactoidButton, gridBagConstraints);

        jAddBuiltCheckBox.setFont(new Font("Helvetica", 0, 10)); // NOI18N
        jAddBuiltCheckBox.setText("Built on map date?");
        jAddBuiltCheckBox.setToolTipText("Quick checkbox to say that this object was built/created/born/established on the date currently being shown in the map.");
        jAddBuiltCheckBox.setMargin(new Insets(0, 0, 0, 0));
        jAddBuiltCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jAddBuiltCheckBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0, 20, 0, 10);
        jAdditionalInfoPanel.add(jAddBuiltCheckBox, gridBagConstraints);

        jAddExistsCheckBox.setFont(new Font("Helvetica", 0, 10)); // NOI18N
        jAddExistsCheckBox.setText("Still exists today?");
        jAddExistsCheckBox.setToolTipText("Quick checkbox to indicate that this object exists in the real world present day. Will create an \"exists\" factoid for the current year.");
        jAddExistsCheckBox.setMargin(new Insets(0, 0, 0, 0));
        jAddExistsCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jAddExistsCheckBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(0, 20, 0, 10);
        jAdditionalInfoPanel.add(jAddExistsCheckBox, gridBagConstraints);

        jAddExistsLabel.setFont(new Font("Helvetica", 0, 10)); // NOI18N
        jAddExistsLabel.setText("Exists in year?");
        jAddExistsLabel.setToolTipText("Add an \"exists\" factoid for this object in this year (e.g. 2000, 80BC, or 1500AD).");
        jAddExistsLabel.setMinimumSize(new Dimension(67, 23));
        jAddExistsLabel.setPreferredSize(new Dimension(67, 23));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        jAdditionalInfoPanel.add(jAddExistsLabel, gridBagConstraints);

        jAddExistsYearTextField.setFont(new Font("Helvetica", 0, 11)); // NOI18N
        jAddExistsYearTextField.setHorizontalAlignment(SwingConstants.CENTER);
        jAddExistsYearTextField.setToolTipText("Add an \"exists\" factoid for this object in this year (e.g. 2000, 80BC, or 1500AD).");
        jAddExistsYearTextField.setMinimumSize(new Dimension(60, 25));
        jAddExistsYearTextField.setPreferredSize(new Dimension(60, 25));
        jAddExistsYearTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddExistsYearTextFieldActionPerformed(evt);
            }
        });
        jAddExistsYearTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jAddExistsYearTextFieldKeyReleased(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 20, 0, 4);
        jAdditionalInfoPanel.add(jAddExistsYearTextField, gridBagConstraints);

        jTimelineEstimatorLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jTimelineEstimatorLabel.setForeground(new Color(102, 102, 102));
        jTimelineEstimatorLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jTimelineEstimatorLabel.setText("<html><body>Objects would have an estimated duration if no date data is provided.");
        jTimelineEstimatorLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 24, 5, 5);
        jAdditionalInfoPanel.add(jTimelineEstimatorLabel, gridBagConstraints);

        jAddLocationLabel.setBackground(new Color(250, 250, 250));
        jAddLocationLabel.setFont(new Font("Helvetica", 1, 13)); // NOI18N
        jAddLocationLabel.setForeground(new Color(102, 102, 102));
        jAddLocationLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/model/world/location/relationship/Location.png"))); // NOI18N
        // The close and save checks read this label too, treating text that starts with "No" as no
        // location given.
        jAddLocationLabel.setText("No location specified");
        jAddLocationLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        jAddLocationLabel.setOpaque(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 6, 0, 6);
        jAdditionalInfoPanel.add(jAddLocationLabel, gridBagConstraints);

        jAddLocationFactoidButton.setFont(new Font("Helvetica", 0, 11)); // NOI18N
        jAddLocationFactoidButton.setForeground(new Color(0, 0, 204));
        jAddLocationFactoidButton.setText("Add location info");
        jAddLocationFactoidButton.setHorizontalAlignment(SwingConstants.LEFT);
        jAddLocationFactoidButton.setMargin(new Insets(0, 1, 0, 1));
        jAddLocationFactoidButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddLocationFactoidButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 20, 0, 10);
        jAdditionalInfoPanel.add(jAddLocationFactoidButton, gridBagConstraints);

        jAddLocationViaMapLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jAddLocationViaMapLabel.setForeground(new Color(102, 102, 102));
        jAddLocationViaMapLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jAddLocationViaMapLabel.setText("<html><body>Or click in map to add location ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 21;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 0, 5);
        jAdditionalInfoPanel.add(jAddLocationViaMapLabel, gridBagConstraints);

        jParentLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jParentLabel.setForeground(new Color(102, 102, 102));
        jParentLabel.setText("<html><body>");
        jParentLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 20, 5, 5);
        // With gridx set and gridy left relative, GridBagLayout places this label in the row below
        // the last component added, here under the map hint row.
        jAdditionalInfoPanel.add(jParentLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weightx = 1.0;
        jAdditionalInfoPanel.add(filler3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 19;
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 10.0;
        jAdditionalInfoPanel.add(filler2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 50;
        gridBagConstraints.weighty = 0.2;
        // Empty rows between the numbered gridy values take no space, so the high index only keeps
        // this filler below the other-data panel at row 40 and gives it the leftover vertical
        // weight.
        jAdditionalInfoPanel.add(filler1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 40;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jAdditionalInfoPanel.add(jOtherDataPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        jMainPanel.add(jAdditionalInfoPanel, gridBagConstraints);

        jDataPanel.add(jMainPanel, "Main");

        jAddStartPanel.setMinimumSize(new Dimension(800, 100));
        jAddStartPanel.setName("StartDate"); // NOI18N
        jAddStartPanel.setPreferredSize(new Dimension(800, 200));
        jAddStartPanel.setLayout(new BorderLayout());
        jDataPanel.add(jAddStartPanel, "StartEvent");

        jAddEndPanel.setName("EndDate"); // NOI18N
        jAddEndPanel.setLayout(new BorderLayout());
        jDataPanel.add(jAddEndPanel, "EndEvent");

        jAddLocationPanel.setName("Location"); // NOI18N
        jAddLocationPanel.setLayout(new BorderLayout());
        jDataPanel.add(jAddLocationPanel, "LocationData");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jDataPanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Asks before closing only when some data has been entered, judged by the date and location
     * label texts rather than the factoid fields. A date label showing "1200AD" or "TODAY" counts
     * as timeline data; with both labels at "NODATE" and the location label at "No location
     * specified" the panel closes without asking.
     */
    private void jCloseButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jCloseButtonActionPerformed
    {//GEN-HEADEREND:event_jCloseButtonActionPerformed
        boolean isTimelineProvided = !jStartDateLabel.getText().startsWith("NO") || !jEndDateLabel.getText().startsWith("NO");
        boolean isLocationProvided = !jAddLocationLabel.getText().startsWith("No");
        if (isLocationProvided || isTimelineProvided)
        {
            String[] summary =
            {
                "Are you sure you want to close without", "saving your edits?"
            };
            Object[] options =
            {
                "Close without saving", "Return to editor"
            };
            Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
            int returnVal = JOptionPane.showOptionDialog(
                this,
                summary,
                "Confirm Close",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                icon,
                options, // the titles of buttons
                options[0]); // default button title

            // Option 0, "Close without saving", equals OK_OPTION. "Return to editor" or closing
            // the dialog keeps the editor open.
            if (returnVal != JOptionPane.OK_OPTION)
            {
                return;
            }
        }

        // The in-map viewer is taken off the world control layer before the close listener runs,
        // so the map no longer holds it once the sidebar is gone.
        ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(inMapViewer);

        if (closeListener != null)
        {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }//GEN-LAST:event_jCloseButtonActionPerformed

    private void jNameTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_jNameTextFieldActionPerformed
    {//GEN-HEADEREND:event_jNameTextFieldActionPerformed
        refreshProposedObjectName();
    }//GEN-LAST:event_jNameTextFieldActionPerformed

    private void jNameTextFieldKeyTyped(KeyEvent evt)//GEN-FIRST:event_jNameTextFieldKeyTyped
    {//GEN-HEADEREND:event_jNameTextFieldKeyTyped
        refreshProposedObjectName();
    }//GEN-LAST:event_jNameTextFieldKeyTyped

    /**
     * The combo fires one event for the old item being deselected and one for the new item being
     * selected, and getSelectedItem already returns the new item during both. The first call
     * rebuilds the object; the second finds the type unchanged and only refreshes labels and
     * lists. The prompt and separator strings fail the type test, so picking them only reruns the
     * validity check.
     */
    private void jTypeComboBoxItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jTypeComboBoxItemStateChanged
    {//GEN-HEADEREND:event_jTypeComboBoxItemStateChanged
        if (jTypeComboBox.getSelectedItem() instanceof RRObjectType)
        {
            RRObjectType type = (RRObjectType) jTypeComboBox.getSelectedItem();
            if (type != object.type())
            {
                // Sync the object with the new type
                Name oldName = object.name();
                // A regular name carries over by its reference spelling. An anonymous name is
                // regenerated for the new type and the current parent, and the NONAME and UNKNOWN
                // constants, compared by identity, get a new anonymous name built from the type
                // alone.
                Name newName = new Name(oldName.getReferenceSpelling());
                if (oldName.isAnonymous())
                {
                    newName = TypeSuggestor.createAnonymousName(type, parentObject);
                }
                else if (oldName == Name.NONAME || oldName == Name.UNKNOWN)
                {
                    newName = TypeSuggestor.createAnonymousName(type);
                }

                // A fresh RRObject replaces the old one, so only the name and the new type survive
                // a type change. The editors keep the old instance until matchEditorsToObjectType
                // hands them this one below.
                object = new RRObject();
                object.name(newName);
                object.type(type);
            }

            // Sync the title and icon
            jObjectLabel.setText(object.name().getDisplaySpelling());
            jObjectLabel.setIcon(new ImageIcon(type.icon()));
            jSubTypeComboBox.setSelectedIndex(0);

            jTypeDescriptionLabel.setText("<HTML><BODY>" + type.description());

            // update editors
            matchEditorsToObjectType();
            // The subtype list is rebuilt after the editors are matched; the index reset above
            // acts on the old list, and the new model selects its own first entry as it is filled.
            matchSubTypeListToObjectType(type);
        }

        matchCreateButtonAndSuggestionsToNameTypeValidity();
    }//GEN-LAST:event_jTypeComboBoxItemStateChanged

    private void jAddStartFactoidButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jAddStartFactoidButtonActionPerformed
    {//GEN-HEADEREND:event_jAddStartFactoidButtonActionPerformed
        setNowShowing(Showing.ADD_START);
    }//GEN-LAST:event_jAddStartFactoidButtonActionPerformed

    private void jAddLocationFactoidButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jAddLocationFactoidButtonActionPerformed
    {//GEN-HEADEREND:event_jAddLocationFactoidButtonActionPerformed
        setNowShowing(Showing.ADD_LOCATION);
    }//GEN-LAST:event_jAddLocationFactoidButtonActionPerformed

    private void jAddEndFactoidButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jAddEndFactoidButtonActionPerformed
    {//GEN-HEADEREND:event_jAddEndFactoidButtonActionPerformed
        setNowShowing(Showing.ADD_END);
    }//GEN-LAST:event_jAddEndFactoidButtonActionPerformed

    private void jNameTextFieldFocusGained(FocusEvent evt)//GEN-FIRST:event_jNameTextFieldFocusGained
    {//GEN-HEADEREND:event_jNameTextFieldFocusGained
        // Only the exact prompt text is cleared on focus, so a real name already typed is kept.
        if (jNameTextField.getText().equals(nameFieldBlankValue))
        {
            jNameTextField.setText("");
        }

        jNameTextField.setForeground(Color.BLACK);
    }//GEN-LAST:event_jNameTextFieldFocusGained

    private void jNameTextFieldFocusLost(FocusEvent evt)//GEN-FIRST:event_jNameTextFieldFocusLost
    {//GEN-HEADEREND:event_jNameTextFieldFocusLost
        // Restores the gray prompt when the field is left empty. The follow-up proposal then
        // resolves the prompt to an anonymous name if a type is chosen.
        if (jNameTextField.getText() == null || jNameTextField.getText().length() == 0 || jNameTextField.getText().equals(nameFieldBlankValue))
        {
            jNameTextField.setText(nameFieldBlankValue);
            jNameTextField.setForeground(Color.GRAY);
        }
        refreshProposedObjectName();
    }//GEN-LAST:event_jNameTextFieldFocusLost

    private void jNameTextFieldKeyReleased(KeyEvent evt)//GEN-FIRST:event_jNameTextFieldKeyReleased
    {//GEN-HEADEREND:event_jNameTextFieldKeyReleased
        refreshProposedObjectName();
    }//GEN-LAST:event_jNameTextFieldKeyReleased

    /**
     * Key press, release and typed events all re-propose the name. A press arrives before the
     * document changes, so the release picks up the new text, and proposeObjectName returns early
     * when the resolved name is unchanged.
     */
    private void jNameTextFieldKeyPressed(KeyEvent evt)//GEN-FIRST:event_jNameTextFieldKeyPressed
    {//GEN-HEADEREND:event_jNameTextFieldKeyPressed
        refreshProposedObjectName();
    }//GEN-LAST:event_jNameTextFieldKeyPressed

    /**
     * Re-proposes the current text first so the Create button's enabled state matches it. The
     * Enter binding set in setNowShowing also routes here, so the enabled check stops Enter from
     * creating while the name or type is invalid.
     */
    private void jCreateButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jCreateButtonActionPerformed
    {//GEN-HEADEREND:event_jCreateButtonActionPerformed
        proposeObjectName(jNameTextField.getText());
        if (!jCreateButton.isEnabled())
        {
            return;
        }

        // saveFactoids throws IllegalArgumentException both when the user cancels the confirmation
        // and when the proposal is rejected, which leaves this handler before anything below runs
        // and keeps the creator open with its inputs.
        saveFactoids();

        // A rejected proposal throws out of saveFactoids before these statics are set. They are
        // read by the static getters below.
        type_MostRecentlyCreated = object.type();
        subtype_MostRecentlyCreated = object.subtype();

        ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(inMapViewer);

        if (closeListener != null)
        {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }

        // With chain creation a new creation is started for the type just created and nothing is
        // selected; otherwise the new object is selected for each listener.
        if (EditorPolicy.ChainCreationAfterClickingDone.isPolicy())
        {
            CreateObjectAction chain = new CreateObjectAction(type_MostRecentlyCreated);
            chain.perform();
        }
        else
        {
            // Select the POI as soon as creation is finished.
            // We will not select anything when chaining creations.
            try
            {
                // The object is looked up again in the current world by reference spelling; any
                // failure in the lookup or in a listener is ignored, so creation still completes.
                RRObject newObject = Directory.getCurrentWorld().object(object.name().getReferenceSpelling());
                for (SelectionListener listener : selectionListeners)
                {
                    listener.objectSelected(new SelectionEvent(newObject));
                }
            }
            catch (Exception ignore)
            {
            }
        }

        ApplicationFrame.getApplicationFrame().getDisplay().repaint();
    }//GEN-LAST:event_jCreateButtonActionPerformed

    private void jAddExistsCheckBoxItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jAddExistsCheckBoxItemStateChanged
    {//GEN-HEADEREND:event_jAddExistsCheckBoxItemStateChanged
        // Resyncs the end event button so it is disabled while "Still exists today?" is checked,
        // then recomputes the timeline labels once a type is set, because configureTimelineDates
        // extends the end to the current year only while the box is checked.
        syncTimelineQuickCheckboxControls();
        if (object != null && object.type() != null)
        {
            configureTimelineDates();
        }

        repaint();
    }//GEN-LAST:event_jAddExistsCheckBoxItemStateChanged

    private void jStartDateLabelMouseClicked(MouseEvent evt)//GEN-FIRST:event_jStartDateLabelMouseClicked
    {//GEN-HEADEREND:event_jStartDateLabelMouseClicked
        if (object == null)
        {
            return;
        }
    }//GEN-LAST:event_jStartDateLabelMouseClicked

    private void jEndDateLabelMouseClicked(MouseEvent evt)//GEN-FIRST:event_jEndDateLabelMouseClicked
    {//GEN-HEADEREND:event_jEndDateLabelMouseClicked
        if (object == null)
        {
            return;
        }
    }//GEN-LAST:event_jEndDateLabelMouseClicked

    private void jAddExistsYearTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_jAddExistsYearTextFieldActionPerformed
    {//GEN-HEADEREND:event_jAddExistsYearTextFieldActionPerformed
        configureTimelineDates();
    }//GEN-LAST:event_jAddExistsYearTextFieldActionPerformed

    private void jCreateButtonKeyTyped(KeyEvent evt)//GEN-FIRST:event_jCreateButtonKeyTyped
    {//GEN-HEADEREND:event_jCreateButtonKeyTyped
    }//GEN-LAST:event_jCreateButtonKeyTyped

    private void jSubTypeComboBoxItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jSubTypeComboBoxItemStateChanged
    {//GEN-HEADEREND:event_jSubTypeComboBoxItemStateChanged
        // The pattern-matching instanceof skips the prompt and separator strings. A subtype icon
        // replaces the type icon only when the subtype has one.
        if (jSubTypeComboBox.getSelectedItem() instanceof RRObjectSubType subtype)
        {
            if (subtype.icon() != null)
            {
                jObjectLabel.setIcon(new ImageIcon(subtype.icon()));
            }
            
            matchCreateButtonAndSuggestionsToNameTypeValidity();
        }
    }//GEN-LAST:event_jSubTypeComboBoxItemStateChanged

    private void jAddBuiltCheckBoxItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jAddBuiltCheckBoxItemStateChanged
    {//GEN-HEADEREND:event_jAddBuiltCheckBoxItemStateChanged
        // Checking the box sets a start factoid at the map's date with an "Educated Guess"
        // citation; unchecking it, or checking it with no display position, clears the start
        // factoid. The start button is resynced first so it stays disabled while the box is
        // checked.
        syncTimelineQuickCheckboxControls();
        if (object == null || object.type() == null)
        {
            return;
        }

        if (jAddBuiltCheckBox.isSelected() && dp != null)
        {
            addStartDate(FactoidEditorSidebar.defaultFactoidDate(dp.getCalendarDate(), false), Citation.lookup("Educated Guess"));
        }
        else
        {
            clearStartDate();
        }

        configureTimelineDates();
        repaint();
    }//GEN-LAST:event_jAddBuiltCheckBoxItemStateChanged

    private void jAddExistsYearTextFieldKeyReleased(KeyEvent evt)//GEN-FIRST:event_jAddExistsYearTextFieldKeyReleased
    {//GEN-HEADEREND:event_jAddExistsYearTextFieldKeyReleased
        // Recomputes the timeline labels on every key release, so the estimate widens as soon as a
        // year such as "1350" parses; text that does not parse leaves the estimate without the
        // exists year.
        configureTimelineDates();
    }//GEN-LAST:event_jAddExistsYearTextFieldKeyReleased

    // NOW SHOWING
    
    public static enum Showing
    {
        /**
         * MAIN is the card with the name, type and quick timeline controls; the other three each
         * hold one factoid editor.
         */
        MAIN,
        ADD_START,
        ADD_END,
        ADD_LOCATION,
    }

    /**
     * Read by refreshStructureAlternativeToolbar, which offers structure alternatives only while
     * the main card shows.
     */
    private Showing nowShowing = Showing.MAIN;

    @Override
    public void addNotify()
    {
        // Once the panel joins a displayable hierarchy the structure alternatives toolbar is
        // offered again; the deferred check in refreshStructureAlternativeToolbar then sees
        // isShowing.
        super.addNotify();
        
        refreshStructureAlternativeToolbar();
    }
    
    @Override
    public void removeNotify()
    {
        // WARNING: This only gets notified if this whole panel from index 0
        // is being removed, it does not trigger when the cardlayout switches
        // between states.

        ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(inMapViewer);
        // Hiding the location editor leaves it in the same state that switching back to MAIN
        // leaves it in.
        if (locationFactoidEditor != null)
        {
            locationFactoidEditor.setVisible(false);
        }
        
        super.removeNotify();
    }

    public final Showing getNowShowing()
    {
        return nowShowing;
    }

    /**
     * Switches the visible card and the controls around it. Only MAIN enables Close, rederives
     * Create from the validity check and binds Enter to creation. The editor cards disable Create
     * and Close, so the user leaves through the editor's own buttons, whose close listener returns
     * to MAIN. The in-map viewer is hidden and the location editor shown only in ADD_LOCATION.
     */
    public final void setNowShowing(Showing nowShowing)
    {
        this.nowShowing = nowShowing;

        CardLayout jDataPanelCardLayout = (CardLayout) jDataPanel.getLayout();

        switch (nowShowing)
        {
            case MAIN ->
            {
                matchCreateButtonAndSuggestionsToNameTypeValidity();
                jCloseButton.setEnabled(true);
                jDataPanelCardLayout.show(jDataPanel, "Main");

                if (inMapViewer != null)
                {
                    inMapViewer.setVisible(true);
                }
                if (locationFactoidEditor != null)
                {
                    locationFactoidEditor.setVisible(false);
                }
                // Enter is bound for the whole focused window. The "none" key used by the other
                // cards has no action mapped, so Enter does nothing at this level while an editor
                // card shows.
                this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "create");
                this.getActionMap().put("create", new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        jCreateButtonActionPerformed(e);
                    }
                });
                // Returning to MAIN re-offers the structure alternatives toolbar, which is shown
                // only on this card.
                refreshStructureAlternativeToolbar();
            }
            case ADD_START ->
            {
                jCreateButton.setEnabled(false);
                jCloseButton.setEnabled(false);
                jDataPanelCardLayout.show(jDataPanel, "StartEvent");

                if (inMapViewer != null)
                {
                    inMapViewer.setVisible(true);
                }
                if (locationFactoidEditor != null)
                {
                    locationFactoidEditor.setVisible(false);
                }

                this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
            }
            case ADD_END ->
            {
                jCreateButton.setEnabled(false);
                jCloseButton.setEnabled(false);
                jDataPanelCardLayout.show(jDataPanel, "EndEvent");

                if (inMapViewer != null)
                {
                    inMapViewer.setVisible(true);
                }
                if (locationFactoidEditor != null)
                {
                    locationFactoidEditor.setVisible(false);
                }

                this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
            }
            case ADD_LOCATION ->
            {
                jCreateButton.setEnabled(false);
                jCloseButton.setEnabled(false);
                jDataPanelCardLayout.show(jDataPanel, "LocationData");

                if (inMapViewer != null)
                {
                    inMapViewer.setVisible(false);
                }
                if (locationFactoidEditor != null)
                {
                    locationFactoidEditor.setVisible(true);
                }

                this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
            }
        }
    }

    // DATA MANAGEMENT
    
    private RRObject object = new RRObject();
    /**
     * The prompt text; resolveProposedObjectName treats it like an empty field and the focus
     * handlers swap it in and out.
     */
    private final String nameFieldBlankValue = "Provide a name...";

    public void setObjectName(Name name)
    {
        setObjectName(name.getReferenceSpelling());
    }
    
    /**
     * Sanitizes first, then shows a name beginning with "[" as the prompt text instead of its
     * literal spelling, since such names are treated as anonymous. The sanitized name is still
     * proposed, so the object takes it.
     */
    public void setObjectName(String name)
    {
        String sanitizedName = sanitizeObjectName(name);
        if (sanitizedName.startsWith("["))
        {
            jNameTextField.setText(nameFieldBlankValue);
        }
        else
        {
            jNameTextField.setText(sanitizedName);
        }
        proposeObjectName(sanitizedName);
    }

    public Name getObjectName()
    {
        if (object == null)
        {
            return Name.NONAME;
        }
        return object.name();
    }

    private void refreshProposedObjectName()
    {
        proposeObjectName(jNameTextField.getText());
    }

    /**
     * Turns an empty field or the prompt into a name. With a type chosen, an anonymous name the
     * object already has is kept, so repeated focus and key events do not mint a new one each
     * time; otherwise a fresh anonymous name is built from the type and parent. With no type
     * chosen the input comes back unchanged, prompt included.
     */
    private String resolveProposedObjectName(String proposedName)
    {
        if (proposedName == null || proposedName.length() == 0 || proposedName.equals(nameFieldBlankValue))
        {
            if (jTypeComboBox.getSelectedItem() instanceof RRObjectType type)
            {
                if (object.name() != null && object.name().isAnonymous())
                {
                    return object.name().getReferenceSpelling();
                }

                return TypeSuggestor.createAnonymousName(type, parentObject).getReferenceSpelling();
            }
        }

        return proposedName;
    }

    /**
     * Writes the cleaned text back only when sanitizing changed it, so a clean paste fires no
     * further document events; the cleaned text is returned either way.
     */
    private String sanitizeNameTextFieldIfPasted()
    {
        String currentName = jNameTextField.getText();
        String sanitizedName = sanitizeObjectName(currentName);

        if (currentName != null && !currentName.equals(sanitizedName))
        {
            isSanitizingNameTextField = true;
            try
            {
                jNameTextField.setText(sanitizedName);
            }
            finally
            {
                isSanitizingNameTextField = false;
            }
        }

        return sanitizedName;
    }

    /**
     * Strips markup and malformed characters, then collapses each run of whitespace into one
     * space. lastWasSpace starts true so leading whitespace is dropped, and the final trim removes
     * the single trailing space a run can leave. For "  New \t\n York  " the loop builds "New York
     * " and the trim gives "New York". isSpaceChar also catches the no-break space, which
     * isWhitespace does not.
     */
    private String sanitizeObjectName(String proposedName)
    {
        if (proposedName == null)
        {
            return "";
        }

        String sanitizedName = SanitizerUtilities.stripAllXMLTags(proposedName);
        sanitizedName = SanitizerUtilities.stripMalformedCharacters(sanitizedName);

        StringBuilder normalizedName = new StringBuilder(sanitizedName.length());
        boolean lastWasSpace = true;
        for (char c : sanitizedName.toCharArray())
        {
            if (Character.isWhitespace(c) || Character.isSpaceChar(c))
            {
                if (!lastWasSpace)
                {
                    normalizedName.append(' ');
                    lastWasSpace = true;
                }
            }
            else
            {
                normalizedName.append(c);
                lastWasSpace = false;
            }
        }

        return normalizedName.toString().trim();
    }

    /**
     * Central name update: resolves an empty field to an anonymous name, may suggest a type,
     * updates the title, renames the object, rematches the editors, points every held factoid at
     * the new name and reruns the validity check.
     */
    private void proposeObjectName(String proposedName)
    {
        proposedName = resolveProposedObjectName(proposedName);

        // Should prevent the object from being "modified" when called from a focus listener
        if (object.name().getReferenceSpelling().equals(proposedName))
        {
            return;
        }

        Name proposedObjectName = new Name(proposedName);

        // Index 0 is the "Select a type..." entry, so suggestions apply only while no type has
        // been picked. Selecting a suggested type fires the type listener, which rebuilds the
        // object before the name is assigned below. Exceptions from the suggestor are swallowed,
        // leaving the type unset.
        if (jTypeComboBox.getSelectedIndex() == 0) // a type is not already set
        {
            try
            {
                RRObjectType suggestion = TypeSuggestor.getTypeForName(proposedObjectName);

                if (suggestion != null)
                {
                    jTypeComboBox.setSelectedItem(suggestion);
                    jTypeDescriptionLabel.setText("<HTML><BODY>" + suggestion.description());
                }

                TypeSuggestor.getSubtypeForName(object.name()).ifPresent(subtypeSuggestion -> jSubTypeComboBox.setSelectedItem(subtypeSuggestion));
                
            }
            catch (Exception ignore)
            {
            }
        }

        // Names starting with "[" are anonymous; the title shows "Anonymous" plus the type's short
        // name instead of the bracketed spelling.
        if (proposedName.startsWith("["))
        {
            if (jTypeComboBox.getSelectedItem() != null && jTypeComboBox.getSelectedItem() instanceof RRObjectType)
            {
                jObjectLabel.setText("Anonymous " + ((RRObjectType) jTypeComboBox.getSelectedItem()).shortName());
            }
            else
            {
                jObjectLabel.setText("Anonymous");
            }
        }
        else
        {
            jObjectLabel.setText(proposedName);
        }

        try
        {
            // Every held factoid gets the new name so all factoids proposed on Create name the
            // same object; exceptions here are swallowed so the validity check below still runs.
            object.name(proposedObjectName);
            matchEditorsToObjectType();
            if (startFactoid != null)
            {
                startFactoid.object = object.name();
            }
            if (locationFactoid != null)
            {
                locationFactoid.object = object.name();
            }
            if (endFactoid != null)
            {
                endFactoid.object = object.name();
            }
            if (structureFactoid != null)
            {
                structureFactoid.object = object.name();
            }
            if (otherFactoids != null)
            {
                otherFactoids.forEach(f -> f.object = object.name());
            }
        }
        catch (Exception ignore)
        {
        }

        matchCreateButtonAndSuggestionsToNameTypeValidity();
    }

    private RRObject parentObject = null;

    /**
     * The parent feeds anonymous name generation and, in createFactoids, a factoid linking the new
     * object to it.
     */
    public void setParentObject(RRObject parentObject)
    {
        this.parentObject = parentObject;
        jParentLabel.setText("<html><body>Located near " + parentObject.name().getDisplaySpelling());
    }

    public RRObject getParentObject()
    {
        return parentObject;
    }
    
    /**
     * The raw model mixes strings and types: index 0 is the "Select a type..." entry that
     * proposeObjectName checks, index 1 a separator, then every type in alphabetic order. Code
     * elsewhere tells them apart with instanceof RRObjectType.
     */
    private void initTypesList()
    {
        DefaultComboBoxModel boxmodel = new DefaultComboBoxModel<>();
        boxmodel.addElement("Select a type...");
        boxmodel.addElement("--------------------");

        Directory.ObjectTypes.getAllInAlphabeticOrder().forEach((type) -> boxmodel.addElement(type));

        jTypeComboBox.setModel(boxmodel);
        jTypeComboBox.setRenderer(new TypeCellRenderer());
    }
    
    /**
     * A size of two or less means no real subtypes: either "No subtypes" alone, or the prompt and
     * separator for a type whose allowed list is empty. A type with three allowed subtypes gives a
     * size of five and enables the box. createFactoids writes a subtype factoid only while the box
     * is enabled.
     */
    private void matchSubTypeListToObjectType(RRObjectType type)
    {
        DefaultComboBoxModel boxmodel = new DefaultComboBoxModel<>();

        if (type instanceof RRObjectType.TypeThatAllowsSubTypes)
        {
            boxmodel.addElement("Select a subtype...");
            boxmodel.addElement("--------------------");

            for (RRObjectSubType subtype : type.getAllowedSubTypes())
            {
                boxmodel.addElement(subtype);
            }
        }
        else
        {
            boxmodel.addElement("No subtypes");
        }

        jSubTypeComboBox.setModel(boxmodel);
        jSubTypeComboBox.setRenderer(new TypeCellRenderer());
        
        if (boxmodel.getSize() <= 2)
        {
            jSubTypeComboBox.setSelectedIndex(0);
            jSubTypeComboBox.setEnabled(false);
        }
        else
        {
            jSubTypeComboBox.setEnabled(true);
        }
    }

    /**
     * A non-editable JComboBox ignores items that are not in its model, so this takes effect only
     * after a type whose subtypes include it has been selected.
     */
    public void setSubType(RRObjectSubType subtype)
    {
        jSubTypeComboBox.setSelectedItem(subtype);
    }


    /**
     * Scaled to 22 pixels high; a negative width tells getScaledInstance to keep the aspect ratio.
     */
    public static final ImageIcon icon_warning = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset2/error.png").getScaledInstance(-1, 22, 0));

    /**
     * Recomputes from the current widgets whether the name and type can be created, starting from
     * everything disabled. Mouse listeners are stripped from the warning label first so "Agree"
     * handlers from earlier runs do not pile up. Create and the add-data buttons are enabled
     * together only when every check passes.
     */
    private void matchCreateButtonAndSuggestionsToNameTypeValidity()
    {
        // reset state
        jCreateButton.setEnabled(false);
        jNameWarningLabel.setVisible(false);
        jAddStartFactoidButton.setEnabled(false);
        jAddLocationFactoidButton.setEnabled(false);
        jAddEndFactoidButton.setEnabled(false);
        jAddExistsCheckBox.setEnabled(false);
        jAddBuiltCheckBox.setEnabled(false);
        jNameTextField.setForeground(Color.BLACK);
        Arrays.stream(jNameWarningLabel.getMouseListeners()).forEach((ml) -> jNameWarningLabel.removeMouseListener(ml));
        boolean isValid = true;

        // Type and subtype count only when real objects are selected; the prompt and separator
        // strings read as null.
        RRObjectType type = jTypeComboBox.getSelectedItem() instanceof RRObjectType ? (RRObjectType) jTypeComboBox.getSelectedItem() : null;
        RRObjectSubType subtype = jSubTypeComboBox.getSelectedItem() instanceof RRObjectSubType ? (RRObjectSubType) jSubTypeComboBox.getSelectedItem() : null;
        String proposedName = resolveProposedObjectName(jNameTextField.getText());
        // An anonymous name is recognised by its leading "[".
        boolean isAnonymous = proposedName != null && proposedName.startsWith("[");

        // check to see if the proposed type combined with the proposed name makes sense
        List<TypeSuggestor.TypeAssessment> typeassessment = TypeSuggestor.assess(proposedName, type, subtype);
        // Each assessment overwrites the label, so the last one is what stays visible. Errors show
        // orange with the warning icon, suggestions blue with none. A suggestion carrying a type
        // or subtype adds an "Agree" link whose click selects it, which reruns this check through
        // the combo listeners.
        typeassessment.stream().forEach((a) ->
        {
            jNameWarningLabel.setText("<html><body>" + a.label);
            jNameWarningLabel.setForeground(a instanceof TypeSuggestor.TypeError ? Color.ORANGE : Color.BLUE);
            jNameWarningLabel.setIcon(a instanceof TypeSuggestor.TypeError ? icon_warning : null);
            jNameWarningLabel.setVisible(true);
            if (a instanceof TypeSuggestor.TypeSuggestion && ((TypeSuggestor.TypeSuggestion) a).type != null)
            {
                TypeSuggestor.TypeSuggestion typeSuggestion = (TypeSuggestor.TypeSuggestion) a;
                jNameWarningLabel.setText("<html><body>" + a.label + " <u>Agree</u>");
                jNameWarningLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        jTypeComboBox.setSelectedItem(typeSuggestion.type);
                    }
                });
            }
            if (a instanceof TypeSuggestor.TypeSuggestion && ((TypeSuggestor.TypeSuggestion) a).subtype != null)
            {
                TypeSuggestor.TypeSuggestion subtypeSuggestion = (TypeSuggestor.TypeSuggestion) a;
                jNameWarningLabel.setText("<html><body>" + a.label + " <u>Agree</u>");
                jNameWarningLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        jSubTypeComboBox.setSelectedItem(subtypeSuggestion.subtype);
                    }
                });
            }
        });
        // Only TypeError entries block creation; suggestions leave isValid unchanged.
        isValid &= typeassessment.stream().noneMatch((a) -> a instanceof TypeSuggestor.TypeError);

        // if the name is anonymouse check to see if the type can have anonymous names
        if (isAnonymous)
        {
            // Anonymous names are valid only for types allowed to be anonymous; with no type
            // chosen the name is invalid and no message is shown.
            jNameTextField.setForeground(Color.GRAY.brighter());

            if (TypeSuggestor.isTypeAllowedToBeAnonymous(type))
            {
                isValid &= true; // no problem
            }
            else if (type != null)
            {
                isValid &= false;
                jNameWarningLabel.setText("<html><body>A " + type.shortName().toLowerCase() + " can not be anonymous.");
                jNameWarningLabel.setVisible(true);
            }
            else
            {
                isValid &= false;
            }
        }
        else // if not anonymous, check name as regular name
        {
            // Names under three characters are rejected, so "Ur" fails on length while "Uruk"
            // passes. The prompt text only reaches the next branch when no type is chosen, since
            // resolveProposedObjectName otherwise replaces it; it is then dimmed without a
            // message.
            if (proposedName == null || proposedName.length() < 3)
            {
                jNameWarningLabel.setText("<html><body>The proposed name is too short.");
                jNameWarningLabel.setVisible(true);
                isValid &= false;
            }
            else if (proposedName.equals(nameFieldBlankValue))
            {
                jNameTextField.setForeground(Color.GRAY.brighter());
                isValid &= false;
            }
            else if (!Name.isValid(proposedName))
            {
                jNameWarningLabel.setText("<html><body>The proposed name has invalid characters in it.");
                jNameWarningLabel.setVisible(true);
                isValid &= false;
            }
            else if (RRObject.all(new Name(proposedName)) != null)
            {
                // A name already used by an object in the world blocks creation.
                jNameWarningLabel.setText("<html><body>An object with this name already exists.");
                jNameWarningLabel.setVisible(true);
                isValid &= false;
            }
        }
        
        if (isValid)
        {
            jCreateButton.setEnabled(true);
            jAddStartFactoidButton.setEnabled(true);
            jAddLocationFactoidButton.setEnabled(true);
            jAddEndFactoidButton.setEnabled(true);
            jAddExistsCheckBox.setEnabled(true);
            jAddBuiltCheckBox.setEnabled(true);
            // After enabling everything, the start and end buttons are turned back off for
            // whichever quick checkbox is checked, and the location button for types without a
            // location.
            syncTimelineQuickCheckboxControls();
            
            if (type != null && !type.hasLocation())
            {
                jAddLocationFactoidButton.setEnabled(false);
            }
        }
    }

    /**
     * The start button is usable only while "Built on map date?" is enabled and unchecked, and the
     * end button likewise with "Still exists today?", so a checked quick checkbox takes the place
     * of its full editor.
     */
    private void syncTimelineQuickCheckboxControls()
    {
        if (jAddStartFactoidButton != null)
        {
            jAddStartFactoidButton.setEnabled(jAddBuiltCheckBox.isEnabled() && !jAddBuiltCheckBox.isSelected());
        }
        if (jAddEndFactoidButton != null)
        {
            jAddEndFactoidButton.setEnabled(jAddExistsCheckBox.isEnabled() && !jAddExistsCheckBox.isSelected());
        }
    }
    
    // AGGREGATE THE TEXT SPELLING DATA FOR A FACTOID
    private Factoid startFactoid = null;
    /**
     * Each held factoid is null until its editor saves or a setter fills it; proposeObjectName and
     * matchEditorsToObjectType keep their object name equal to the current name.
     */
    private Factoid endFactoid = null;
    private Factoid locationFactoid = null;
    private Factoid structureFactoid = null;
    /**
     * Extra factoids from a draft, proposed as given apart from the object name.
     */
    private ArrayList<Factoid> otherFactoids = new ArrayList<>();
    /**
     * Alternative outlines, handed on only when the location editor is a TerritoryEditor.
     */
    private List<? extends org.cymetix.api.data.Location> location_alt = List.of();
    private List<? extends Pattern3D> structure_alt = List.of();
    /**
     * Exists only when two or more structure alternatives were given;
     * refreshStructureAlternativeToolbar puts it in the application toolbar.
     */
    private AlternativeLocationDataSelector structureAlternativeSelector = null;
        
    // GEOMETRY EDITOR
    @SuppressWarnings("FieldMayBeFinal")
    private final FactoidEditorSidebar startFactoidEditor = new FactoidEditorSidebar();
    @SuppressWarnings("FieldMayBeFinal")
    private final FactoidEditorSidebar endFactoidEditor = new FactoidEditorSidebar();
    /**
     * Each editor lives in its own CardLayout card, and initEditors wires its close listener back
     * to this panel.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private final FactoidEditorSidebar locationFactoidEditor = new FactoidEditorSidebar();

    /**
     * Draws the location data on the map and reports where the user starts editing there; it is
     * added to the world control layer only once location data exists.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private final BasicInMapObjectViewer inMapViewer = new BasicInMapObjectViewer();
    
    // INITIALIZE EDITOR SHEETS ACCORDINGLY
    private void initEditors()
    {
        // Runs when the user starts editing on the map. The clicked coordinate replaces the
        // location data only while that data is still a default, meaning its center has nonzero
        // uncertainty or equals the map center; a route with fewer than two coordinates starts a
        // new path at the click. Data already placed is left alone, and the location card opens
        // either way.
        inMapViewer.addStartEditingListener(new BasicInMapObjectViewer.StartEditListener()
        {
            @Override
            public void startEditing(Coordinate atLocation)
            {
                AggregateRelationship locationData = ((DataEditor) locationFactoidEditor.getEditor()).getData();
                if (locationData != null && locationData instanceof RouteData)
                {
                    RouteData rd = (RouteData) locationData;
                    if (rd.route().getNumberOfCoordinates() < 2)
                    {
                        // start a route if an end point has not been supplied
                        if (rd.getCenter().uncertainty > 0f || rd.getCenter().equals(dp.getLocation()))
                        {
                            rd.route(new Path(atLocation));
                        }
                    }
                }
                else if (locationData != null && locationData instanceof LocationData)
                {
                    LocationData ld = (LocationData) locationData;
                    if (ld.getCenter().uncertainty > 0f || ld.getCenter().equals(dp.getLocation()))
                    {
                        ld.location(atLocation);
                    }
                }
                else if (locationData != null && locationData instanceof MovementData)
                {
                    // allow for a single movement if an end point has not been supplied
                    MovementData md = (MovementData) locationData;
                    if (md.getCenter().uncertainty > 0f || md.getCenter().equals(dp.getLocation()))
                    {
                        md.location(atLocation);
                    }
                }

                setNowShowing(Showing.ADD_LOCATION);
            }
        });

        // build main panel
        jAddStartPanel.add(startFactoidEditor, BorderLayout.CENTER);
        jAddEndPanel.add(endFactoidEditor, BorderLayout.CENTER);
        jAddLocationPanel.add(locationFactoidEditor, BorderLayout.CENTER);

        // create action to listen for when editing complete
        ActionListener startListener = (ActionEvent e) ->
        {
            // Every editor close returns to MAIN first; "Cancel" then keeps the previous start
            // factoid, "Clear" drops it and "Save" takes the first factoid the editor built.
            setNowShowing(Showing.MAIN);

            if (e.getActionCommand().equals("Cancel"))
            {
                return;
            }

            if (e.getActionCommand().equals("Clear"))
            {
                startFactoid = null;
            }
            else if (e.getActionCommand().equals("Save"))
            {
                startFactoid = startFactoidEditor.createFactoids().get(0);
            }

            configureTimelineDates();
            // The built checkbox is usable only while no explicit start factoid is held.
            // setSelected(false) fires its item listener only when the box was checked.
            jAddBuiltCheckBox.setEnabled(startFactoid == null);
            jAddBuiltCheckBox.setSelected(false);
        };
        ActionListener endListener = (ActionEvent e) ->
        {
            setNowShowing(Showing.MAIN);

            if (e.getActionCommand().equals("Cancel"))
            {
                return;
            }

            if (e.getActionCommand().equals("Clear"))
            {
                endFactoid = null;
            }
            else if (e.getActionCommand().equals("Save"))
            {
                endFactoid = endFactoidEditor.createFactoids().get(0);
            }

            configureTimelineDates();
        };
        // The location editor reports clearing as "Close" rather than "Clear". On "Save" the
        // editor's data goes to the in-map viewer, which joins the map when the data is non-null.
        // The label text set at the end is what the close and save checks read.
        ActionListener locationListener = (ActionEvent e) ->
        {
            setNowShowing(Showing.MAIN);

            String s = null;
            if (e.getActionCommand().equals("Cancel"))
            {
                return;
            }
            else
            {
                if (e.getActionCommand().equals("Close"))
                {
                    locationFactoid = null;
                    s = "No location specified";
                }
                else if (e.getActionCommand().equals("Save"))
                {
                    locationFactoid = locationFactoidEditor.createFactoids().get(0);

                    try
                    {
                        AggregateRelationship locationData = ((DataEditor) locationFactoidEditor.getEditor()).getData();
                        inMapViewer.setData(locationData);
                        if (locationData != null)
                        {
                            ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(inMapViewer);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    s = "One location specified";
                }
            }

            configureTimelineDates();
            jAddLocationLabel.setText(s);
        };

        // pass in defaults and assign listener
        startFactoidEditor.setObject(object);
        // dp is still null when the constructors reach this; setDisplayPosition later pushes the
        // real position to all three editors.
        startFactoidEditor.setDisplayPosition(dp);
        startFactoidEditor.addCloseListener(startListener);
        startFactoidEditor.setShowingObjectTitle(false);
        // The last citations are static, so a new creator starts its start and location editors
        // with the citations used for the previous object.
        if (lastStartCitation != null)
        {
            startFactoidEditor.setCitation(lastStartCitation);
        }

        endFactoidEditor.setObject(object);
        endFactoidEditor.setDisplayPosition(dp);
        endFactoidEditor.addCloseListener(endListener);
        endFactoidEditor.setShowingObjectTitle(false);
        
        locationFactoidEditor.setObject(object);
        locationFactoidEditor.setDisplayPosition(dp);
        locationFactoidEditor.addCloseListener(locationListener);
        locationFactoidEditor.setShowingObjectTitle(false);
        if (lastLocationCitation != null)
        {
            locationFactoidEditor.setCitation(lastLocationCitation);
        }
    }

    // UPDATE THE TYPE OF EDITOR SHOWN BASED ON CURRENT CONTEXT
    // MUST HAVE THE OBJECT, TYPE, AND DISPLAY POSITION SET
    private void matchEditorsToObjectType()
    {
        // Does nothing until object, type and display position are all present, which is why the
        // draft constructor applies its display position last.
        if (object == null || object.type() == null || dp == null)
        {
            return;
        }
        
        // set defaults
        startFactoidEditor.setObject(object);
        // Without a start factoid the editor either gets one built from the map date, when the
        // built checkbox is checked, or a blank creation event; a held start factoid is reopened
        // for editing.
        if (startFactoid == null) 
        {
            if (jAddBuiltCheckBox.isSelected() && dp != null)
            {
                addStartDate(FactoidEditorSidebar.defaultFactoidDate(dp.getCalendarDate(), false), Citation.lookup("Educated Guess"));
            }
            else
            {
                startFactoidEditor.configureForNewEventFactoid(RREvent.Creation.class);
            }
        }
        else
        {
            startFactoidEditor.configureForReeditingAnExistingFactoid(startFactoid, null);
        }
        if (startFactoid != null)
        {
            startFactoid.object = object.name();
        }

        // set defaults
        endFactoidEditor.setObject(object);
        // The end editor is set up as a new termination event each time; a held end factoid only
        // has its object name updated.
        endFactoidEditor.configureForNewEventFactoid(RREvent.Termination.class);
        if (endFactoid != null)
        {
            endFactoid.object = object.name();
        }

        // set defaults
        rememberLocationFactoidContent();
        // The current location factoid is benched by kind before the relationship class may
        // change, then reused only when compatible. A territory drawn for one type is benched on
        // switching to a type using Route; its "[Territory]" content fails the route check, so a
        // benched route is restored or a blank one started, and switching back brings the
        // territory back.
        if (object.type().hasLocation())
        {
            jAddLocationLabel.setText("No location specified");
            jAddLocationFactoidButton.setEnabled(true);
            jAddLocationViaMapLabel.setVisible(true);
            
            // set defaults
            if (locationFactoidEditor.getDisplayPosition() == null)
            {
                locationFactoidEditor.setDisplayPosition(dp);
            }
            locationFactoidEditor.setObject(object);
            locationFactoidEditor.setRelationshipClass(object.type().getAllowedLocationRelationshipClass());
            if (locationFactoid == null)
            {
                Factoid restoredLocationData = getBenchedLocationFactoid(locationFactoidEditor.getRelationshipClass());
                if (restoredLocationData != null)
                {
                    locationFactoid = restoredLocationData;
                    locationFactoid.object = object.name();
                    locationFactoidEditor.configureForReeditingAnExistingFactoid(locationFactoid, locationFactoidEditor.getRelationshipClass());
                }
                else
                {
                    locationFactoidEditor.configureForNewDataFactoid(locationFactoidEditor.getRelationshipClass());
                }
            }
            else
            {
                locationFactoid.object = object.name();
                if (isLocationFactoidCompatibleWith(locationFactoid.content, locationFactoidEditor.getRelationshipClass()))
                {
                    locationFactoidEditor.configureForReeditingAnExistingFactoid(locationFactoid, locationFactoidEditor.getRelationshipClass());
                }
                else if (getBenchedLocationFactoid(locationFactoidEditor.getRelationshipClass()) != null)
                {
                    locationFactoid = getBenchedLocationFactoid(locationFactoidEditor.getRelationshipClass());
                    locationFactoid.object = object.name();
                    locationFactoidEditor.configureForReeditingAnExistingFactoid(locationFactoid, locationFactoidEditor.getRelationshipClass());
                }
                else
                {
                    locationFactoid = null;
                    locationFactoidEditor.configureForNewDataFactoid(locationFactoidEditor.getRelationshipClass());
                }
            }
            syncLocationAlternativeDataToEditor();
            
            // add editor for input in map
            try
            {
                // The editor's current data is mirrored into the in-map viewer. A location whose
                // center is neither NOWHERE nor uncertain becomes a location factoid at once when
                // none is held, so a place already given counts without opening the location card.
                AggregateRelationship locationData = ((DataEditor) locationFactoidEditor.getEditor()).getData();
                inMapViewer.setData(locationData);
                inMapViewer.repaint();
                if (locationData != null)
                {
                    ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(inMapViewer);
                    // auto-create the location factoid based on this data
                    if (locationFactoid == null && locationData instanceof org.cymetix.api.data.Location
                            && ((org.cymetix.api.data.Location) locationData).getCenter() != Coordinate.NOWHERE
                            && ((org.cymetix.api.data.Location) locationData).getCenter().uncertainty == 0)
                    {
                        locationFactoid = GeographicAssistant.createLocationFactoidFromData(object.name(),
                                (org.cymetix.api.data.Location) locationData,
                                locationFactoidEditor.getRelationshipClass(),
                                defaultLocationFactoidDate(),
                                locationFactoidEditor.getCitation());
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // The label reports whether a location factoid ended up held after the steps above.
            jAddLocationLabel.setText((locationFactoid == null ? "No" : "One") + " location specified");
        }
        else
        {
            // For types without a location the viewer leaves the map; a failure doing so is
            // ignored.
            jAddLocationLabel.setText("Has no location");
            jAddLocationFactoidButton.setEnabled(false);
            jAddLocationViaMapLabel.setVisible(false);
            
            // clear editor for map input
            try
            {
                ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(inMapViewer);
            }
            catch (Exception ex)
            {
            }
        }

        if (structureFactoid != null)
        {
            structureFactoid.object = object.name();
        }

        if (otherFactoids != null)
        {
            otherFactoids.forEach(f -> f.object = object.name());
        }
        
        // Military units get a list of nearby armies and battles around the map position and date,
        // with 10000 passed as the last argument. The link chosen in the panel becomes a "[Units]
        // is [...]" factoid in createFactoids.
        if (object.type() != null && object.type().isMilitaryUnit())
        {
            List<RRObject> nearby = ParentSuggestor.suggestNearbyArmiesAndBattles(object, dp.getLocation(), dp.getCalendarDate(), 10000);
            jOtherDataPanel.removeAll();
            if (!nearby.isEmpty())
            {
                jOtherDataPanel.add(new LinkMiniPanel(nearby, org.cymetix.model.organization.military.Army.TYPE));
                jOtherDataPanel.setVisible(true);
            }
        }
        else
        {
            jOtherDataPanel.removeAll();
            jOtherDataPanel.setVisible(false);
        }
        
        configureTimelineDates();
    }

    /**
     * Builds the default date from the map date, passing true as the second argument only for
     * Movement relationships.
     */
    private CalendarDate defaultLocationFactoidDate()
    {
        return FactoidEditorSidebar.defaultFactoidDate(dp.getCalendarDate(), locationFactoidEditor.getRelationshipClass() == Movement.class);
    }

    public void addLocationData(org.cymetix.api.data.Location data, CalendarDate date, Citation c)
    {
        // The citation falls back from the argument to the last location citation used and then to
        // "General Knowledge".
        c = c != null ? c : (lastLocationCitation != null ? lastLocationCitation : Citation.lookup("General Knowledge"));
        // set defaults
        if (locationFactoidEditor.getDisplayPosition() == null)
        {
            locationFactoidEditor.setDisplayPosition(dp);
        }
        // The relationship class comes from the type when the editor has none yet, so
        // object.type() must be set before the first call; the draft constructor selects the type
        // beforehand.
        if (locationFactoidEditor.getRelationshipClass() == null)
        {
            locationFactoidEditor.setRelationshipClass(object.type().getAllowedLocationRelationshipClass());
        }

        Factoid f = GeographicAssistant.createLocationFactoidFromData(
                object.name(),
                data,
                locationFactoidEditor.getRelationshipClass(),
                date,
                c);
        jAddLocationLabel.setText("One location specified");
        this.locationFactoid = f;
        locationFactoidEditor.configureForReeditingAnExistingFactoid(locationFactoid, locationFactoidEditor.getRelationshipClass());

        configureTimelineDates();
    }

    public void addStartDate(CalendarDate date, Citation c)
    {
        // Returns without change when there is no date or no type, since the event name below
        // comes from the type.
        if (date == null || object == null || object.type() == null)
        {
            return;
        }

        c = c != null ? c : (lastStartCitation != null ? lastStartCitation : Citation.lookup("General Knowledge"));
        // The event name is the simple name, lowercased, of the first creation-tagged event class
        // the type lists, with "built" when it lists none; a class named Founded would give
        // "founded".
        String eventnameForStart = "built";
        Iterator<Class<? extends RREvent>> iterator = object.type().getEventClassesByTag(RREvent.Creation.class).iterator();
        if (iterator.hasNext())
        {
            Class<? extends RREvent> ec = iterator.next();
            eventnameForStart = ec.getSimpleName().toLowerCase();
        }
        this.startFactoid = new Factoid(object.name(), date, eventnameForStart, c);
        configureTimelineDates();
        startFactoidEditor.configureForReeditingAnExistingFactoid(startFactoid, startFactoidEditor.getRelationshipClass());
    }

    public void clearStartDate()
    {
        this.startFactoid = null;
        configureTimelineDates();
        startFactoidEditor.configureForNewEventFactoid(RREvent.Creation.class);
    }

    /**
     * Appends without checking for duplicates; the factoid is proposed as given apart from its
     * object name.
     */
    public void addOtherData(Factoid f)
    {
        otherFactoids.add(f);
    }

    public void addLocationAlternativeData(List<? extends org.cymetix.api.data.Location> location_alt)
    {
        this.location_alt = location_alt;
        syncLocationAlternativeDataToEditor();
    }

    /**
     * Only a TerritoryEditor accepts alternatives; matchEditorsToObjectType calls this again after
     * it changes the relationship class so a territory editor set up later still gets them.
     */
    private void syncLocationAlternativeDataToEditor()
    {
        if (location_alt != null && !location_alt.isEmpty() && locationFactoidEditor.getEditor() instanceof TerritoryEditor)
        {
            ((TerritoryEditor) locationFactoidEditor.getEditor()).addLocationAlternativeData(location_alt);
        }
    }

    /**
     * Replaces any earlier structure factoid. The content is the "[Structure] has pattern3d = "
     * prefix followed by the pattern's factoid format, and the viewer shows the pattern on the
     * map.
     */
    public void addStructureData(Pattern3D data, CalendarDate date, Citation c)
    {
        c = c != null ? c : (lastStructureCitation != null ? lastStructureCitation : Citation.lookup("General Knowledge"));
        this.structureFactoid = new Factoid(object.name(), date, "[Structure] has pattern3d = " + data.toFactoidFormat(), c);
        inMapViewer.setStructureData(data);

        configureTimelineDates();
    }

    /**
     * A single alternative needs no chooser, so the selector exists only for two or more, labelled
     * by vertex count. Picking one re-adds a clone of it as the structure with the current date
     * and citation; picks are ignored until a structure factoid exists.
     */
    public void addStructureAlternativeData(List<? extends Pattern3D> structure_alt)
    {
        this.structure_alt = structure_alt != null ? structure_alt : List.of();
        if (this.structure_alt.size() > 1)
        {
            structureAlternativeSelector = new AlternativeLocationDataSelector(this.structure_alt, ObjectCreator::getPatternVertexCount);
            structureAlternativeSelector.addLocationAlternativeSelectionListener(e ->
            {
                Object selected = structureAlternativeSelector.getSelectedAlternativeData();
                if (selected instanceof Pattern3D && structureFactoid != null)
                {
                    addStructureData((Pattern3D) ((Pattern3D) selected).clone(), structureFactoid.date, structureFactoid.citation);
                }
            });
        }
        else
        {
            structureAlternativeSelector = null;
        }
        
        refreshStructureAlternativeToolbar();
    }

    /**
     * Sums the points of every footprint element; a pattern with footprints of 4 and 6 points
     * counts 10, while other element kinds add nothing.
     */
    private static int getPatternVertexCount(Pattern3D pattern)
    {
        int count = 0;
        for (Element3D element : pattern.getElementsNodeIterator())
        {
            if (element instanceof Footprint && ((Footprint) element).points() != null)
            {
                count += ((Footprint) element).points().length;
            }
        }
        return count;
    }

    /**
     * Returns at once unless a selector exists and the main card shows. The deferred task checks
     * again, adding isShowing, because the card or the panel's presence on screen can change
     * before it runs; it replaces whatever tools the application toolbar held.
     */
    private void refreshStructureAlternativeToolbar()
    {
        if (structureAlternativeSelector == null || nowShowing != Showing.MAIN)
        {
            return;
        }

        SwingUtilities.invokeLater(() ->
        {
            if (structureAlternativeSelector == null || nowShowing != Showing.MAIN || !isShowing())
            {
                return;
            }

            InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
            toolbar.clearTools();
            toolbar.showTools(List.of(structureAlternativeSelector));
        });
    }

    /**
     * Static, so the last citations carry over from one creator to the next for the life of the
     * program; createFactoids updates them.
     */
    private static Citation lastStartCitation = null;
    private static Citation lastLocationCitation = null;
    private static Citation lastStructureCitation = null;
    /**
     * Benched location factoids, one per kind, kept per creator so switching the type back
     * restores earlier input.
     */
    private Factoid lastRegionLocationData = null;
    private Factoid lastPathLocationData = null;
    private Factoid lastPointLocationData = null;
    private Factoid lastMovementLocationData = null;

    private void rememberLocationFactoidContent()
    {
        if (locationFactoid == null || locationFactoid.content == null)
        {
            return;
        }

        // Movement data also starts with "[Location]", so the "has movement" test must come before
        // the plain point case.
        if (locationFactoid.content.startsWith("[Territory]"))
        {
            lastRegionLocationData = locationFactoid;
        }
        else if (locationFactoid.content.startsWith("[Route]"))
        {
            lastPathLocationData = locationFactoid;
        }
        else if (locationFactoid.content.startsWith("[Location]") && locationFactoid.content.contains("has movement"))
        {
            lastMovementLocationData = locationFactoid;
        }
        else if (locationFactoid.content.startsWith("[Location]"))
        {
            lastPointLocationData = locationFactoid;
        }
    }

    private Factoid getBenchedLocationFactoid(Class<?> relationshipClass)
    {
        if (relationshipClass == null)
        {
            return null;
        }
        else if (relationshipClass == Territory.class)
        {
            return lastRegionLocationData;
        }
        else if (relationshipClass == Route.class)
        {
            return lastPathLocationData;
        }
        else if (relationshipClass == Movement.class)
        {
            // A movement relationship falls back to a benched point location, which
            // isLocationFactoidCompatibleWith also accepts for Movement.
            return lastMovementLocationData != null ? lastMovementLocationData : lastPointLocationData;
        }
        else if ("Location".equals(relationshipClass.getSimpleName()))
        {
            // Matched by simple name, so any relationship class named Location gets the benched
            // point.
            return lastPointLocationData;
        }

        return null;
    }

    /**
     * Movement accepts any "[Location]" content, point or movement; Location accepts only content
     * without "has movement"; every other class needs its simple name in brackets as the prefix,
     * as "[Territory]" for Territory.
     */
    private boolean isLocationFactoidCompatibleWith(String content, Class<?> relationshipClass)
    {
        if (content == null || relationshipClass == null)
        {
            return false;
        }

        if (relationshipClass == Movement.class)
        {
            return content.startsWith("[Location]");
        }
        else if ("Location".equals(relationshipClass.getSimpleName()))
        {
            return content.startsWith("[Location]") && !content.contains("has movement");
        }

        return content.startsWith("[" + relationshipClass.getSimpleName() + "]");
    }

    /**
     * Derives the start and end label texts from the held factoids, the type's duration estimate
     * and the quick controls. The labels are also the state the close and save checks read.
     */
    private void configureTimelineDates()
    {
        if (object == null || object.type() == null)
        {
            jStartDateLabel.setText("NODATE");
            jEndDateLabel.setText("NODATE");
            return;
        }

        // NODATE is a marker far outside any real year. Offsets of -100 and +100 years apply
        // unless the type's estimator is a SimpleDateEstimator, which supplies its own.
        final int NODATE = 100000000;
        int startoffset = -100;
        int endoffset = 100;

        if (object.type().getDurationEstimator() instanceof StateTimelineDurationEstimator.SimpleDateEstimator)
        {
            var simpleDateEstimator = (StateTimelineDurationEstimator.SimpleDateEstimator) object.type().getDurationEstimator();
            startoffset = -simpleDateEstimator.yearsAheadOfRealData;
            endoffset = simpleDateEstimator.yearsAfterRealData;
        }

        // first decide the default timeline when nothing is set yet
        int start = startFactoid == null ? NODATE : startFactoid.date.getYear();
        int end = endFactoid == null ? NODATE : endFactoid.date.getYear();
        // Only a location with no explicit events sets an estimated span: a location dated 1200
        // with the default offsets gives 1100 to 1300.
        if (locationFactoid != null && startFactoid == null && endFactoid == null)
        {
            start = locationFactoid.date.getYear() + startoffset;
            end = locationFactoid.date.getYear() + endoffset;
        }

        // geographic features only use explicit start and end events
        if (object.type().isGeographicFeature())
        {
            // Geographic features drop that estimate and show only explicit events.
            start = startFactoid == null ? NODATE : startFactoid.date.getYear();
            end = endFactoid == null ? NODATE : endFactoid.date.getYear();
        }
        
        // an exists year widens the estimated timeline around that year (expanded only, never reduced)
        if ((jAddExistsYearTextField.getText() != null && jAddExistsYearTextField.getText().length() > 1))
        {
            // A single character is ignored, and a parsable year can only widen the span. With
            // 1100 to 1300 and "1350", start stays min(1100, 1250) = 1100 and end grows to
            // max(1300, 1450) = 1450; a side with an explicit factoid is not moved. Parse failures
            // are ignored.
            try
            {
                CalendarDate existsDate = CalendarDate.fromString2(jAddExistsYearTextField.getText());
                if (startFactoid == null) 
                {
                    if (start == NODATE)
                    {
                        start = existsDate.year() + startoffset;
                    }
                    else
                    {
                        start = Math.min(start, existsDate.year() + startoffset);
                    }
                }
                if (endFactoid == null) 
                {
                    if (end == NODATE)
                    {
                        end = existsDate.year() + endoffset;
                    }
                    else
                    {
                        end = Math.max(end, existsDate.year() + endoffset);
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        // if it still exists today, extend the end date at least to today
        if (endFactoid == null && jAddExistsCheckBox.isSelected() && (end == NODATE || end < CalendarDate.NOW.year()))
        {
            // "Still exists today?" pulls a missing or earlier estimated end up to the current
            // year, unless an end factoid is held.
            end = CalendarDate.NOW.year();
        }
        
        // Years at or past the current year read "TODAY", and negative years print as BC with the
        // sign dropped, so -80 reads "80BC" and 1200 reads "1200AD".
        String startText = start == NODATE ? "NODATE" : (start >= CalendarDate.NOW.year() ? "TODAY" : Math.abs(start) + (start < 0 ? "BC" : "AD"));
        String endText = end == NODATE ? "NODATE" : (end >= CalendarDate.NOW.year() ? "TODAY" : Math.abs(end) + (end < 0 ? "BC" : "AD"));

        jStartDateLabel.setText(startText);
        jEndDateLabel.setText(endText);
        
        if (object.type().getDurationEstimator() != null)
        {
            // With an estimator, its description completes the sentence after the type's short
            // name, both lowercased.
            jTimelineEstimatorLabel.setText("<html><body>Without explicit events set, this " + object.type().shortName().toLowerCase() + " would " + object.type().getDurationEstimator().getDescription().toLowerCase());
        }
        else if (object.type().isGeographicFeature())
        {
            jTimelineEstimatorLabel.setText("<html><body>Geographic features persist for all time, unless explicitly modified by events.");
        }
        else
        {
            jTimelineEstimatorLabel.setText("<html><body>Objects would have an estimated duration if no date data is provided.");
        }
    }
    
    /**
     * Assembles the factoids proposed on Create in a fixed order: undated type and subtype, start,
     * location, structure, extras, then either an "exists" factoid at the current date or the end
     * factoid, an optional exists-year factoid, the parent link and the unit link. With "Still
     * exists today?" checked, a held end factoid is left out.
     */
    private Iterable<Factoid> createFactoids()
    {
        ArrayList<Factoid> factoids = new ArrayList<>();

        // The type factoid carries no date and cites "General Knowledge".
        Factoid typeFactoid = new Factoid(object.name(), null, "type = " + object.type().name(), Citation.lookup("General Knowledge"));

        factoids.add(typeFactoid);

        if (jSubTypeComboBox.isEnabled() && jSubTypeComboBox.getSelectedItem() instanceof RRObjectSubType)
        {
            Factoid subtypeFactoid = new Factoid(object.name(), null, "subtype = " + ((RRObjectSubType) jSubTypeComboBox.getSelectedItem()).name(), Citation.lookup("General Knowledge"));

            factoids.add(subtypeFactoid);
        }

        if (startFactoid != null)
        {
            factoids.add(startFactoid);
        }

        if (object.type().hasLocation() && locationFactoid != null)
        {
            factoids.add(locationFactoid);
        }

        if (structureFactoid != null)
        {
            factoids.add(structureFactoid);
        }

        if (!otherFactoids.isEmpty())
        {
            factoids.addAll(otherFactoids);
        }

        if (jAddExistsCheckBox.isSelected())
        {
            factoids.add(new Factoid(object.name(), CalendarDate.NOW, "exists", Citation.lookup("General Knowledge")));
        }
        else if (endFactoid != null)
        {
            factoids.add(endFactoid);
        }
        
        // An exists-year text that does not parse is skipped; unlike the label logic, a single
        // character is tried here.
        if (!jAddExistsYearTextField.getText().isEmpty())
        {
            try
            {
                CalendarDate existsDate = CalendarDate.fromString2(jAddExistsYearTextField.getText());
                factoids.add(new Factoid(object.name(), existsDate, "exists", Citation.lookup("General Knowledge")));
            }
            catch (Exception ex)
            {
            }
        }

        // The location factoid already in the list is the same instance, so changing its date here
        // changes what is proposed. A location dated 1150 with a start in 1200 moves to 1200; only
        // when the start rule does not apply is a location after the end pulled back to the end
        // date.
        if (object.type().hasLocation() && locationFactoid != null)
        {
            // keep the location date no earlier than the start factoid
            if (startFactoid != null && (locationFactoid.date == null || locationFactoid.date.before(startFactoid.date)))
            {
                locationFactoid.date = startFactoid.date;
            }
            // otherwise keep it no later than the end factoid
            else if (endFactoid != null && (locationFactoid.date == null || locationFactoid.date.after(endFactoid.date)))
            {
                locationFactoid.date = endFactoid.date;
            }
        }
        
        if (parentObject != null)
        {
            // The parent link is dated by the location, else the start, else the map date, and
            // reads the parent's short type name in brackets, "is", then its name in brackets.
            CalendarDate bestDate = object.type().hasLocation() && locationFactoid != null ? locationFactoid.date : (startFactoid != null ? startFactoid.date : dp.getCalendarDate());
            factoids.add(new Factoid(object.name(), bestDate, "[" + parentObject.type().shortName() + "] is [" + parentObject.name().getReferenceSpelling() + "]", Citation.lookup("General Knowledge")));
        }

        // These statics seed the editors and citation fallbacks of the next creator; they are set
        // here even if the proposal is later rejected.
        if (startFactoid != null && startFactoid.citation != null)
        {
            lastStartCitation = startFactoid.citation;
        }
        if (object.type().hasLocation() && locationFactoid != null && locationFactoid.citation != null)
        {
            lastLocationCitation = locationFactoid.citation;
        }
        if (structureFactoid != null && structureFactoid.citation != null)
        {
            lastStructureCitation = structureFactoid.citation;
        }

        // Only a LinkMiniPanel placed by matchEditorsToObjectType is read; an army picked for a
        // military unit becomes "[Units] is [<army name>]", and other picks add nothing.
        if (jOtherDataPanel.getComponentCount() > 0 && jOtherDataPanel.getComponent(0) instanceof LinkMiniPanel)
        {
            LinkMiniPanel jLMP = (LinkMiniPanel) jOtherDataPanel.getComponent(0);
            
            CalendarDate bestDate = locationFactoid != null ? locationFactoid.date : (startFactoid != null ? startFactoid.date : dp.getCalendarDate());
            jLMP.getSelectedLink().ifPresent(link ->
            {
                String content = null;
                if (object.type().isMilitaryUnit() && link.type() == org.cymetix.model.organization.military.Army.TYPE)
                {
                    content = "[Units] is [" + link.name().getReferenceSpelling() + "]";
                }
                if (content != null)
                {
                    factoids.add(new Factoid(object.name(), bestDate, content, Citation.lookup("General Knowledge")));
                }
            });
        }
        
        return factoids;
    }
    
    /**
     * The dialog appears whenever no location is given, and when no timeline is given unless the
     * user chose not to be asked, a static choice kept for every later creator that quiets only
     * the timeline case. Confirm returns YES_OPTION, "don't ask again" NO_OPTION and Cancel
     * CANCEL_OPTION; closing the dialog returns CLOSED_OPTION and proceeds like a confirm.
     */
    public void saveFactoids()
    {
        try
        {
            boolean isTimelineProvided = !jStartDateLabel.getText().startsWith("NO") || !jEndDateLabel.getText().startsWith("NO");
            boolean isLocationProvided = !jAddLocationLabel.getText().startsWith("No");
            if (!isLocationProvided || (!isTimelineProvided && showConfirmDialogIfNoTimeline))
            {
                JLabel summary = new JLabel(
                """
                    <html><body>About to create a new object as follows:<br>
                    <ul>
                        <li><b>Name:</b> %s</li>
                        <li><b>Type:</b> %s</li>
                        <li><b>Timeline:</b> %s</li>
                        <li><b>Location:</b> %s</li>
                    </ul>
                    <p style="color:#FF0000">%s</p>
                """.formatted(
                        object.name().getDisplaySpelling(),
                        object.type().shortName(),
                        isTimelineProvided ? "Information provided" : "NO DATES PROVIDED",
                        isLocationProvided ? "Information provided" : "NOWHERE",
                        !isLocationProvided ? "No location means this object can't be drawn." : "  ").trim()
                );
                summary.setPreferredSize(new Dimension(350, 150));
                Object[] options =
                {
                    "Confirm", "Confirm & don't ask again", "Cancel"
                };
                Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
                int returnVal = JOptionPane.showOptionDialog(
                    null,
                    summary,
                    "Confirm Creating Object",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    icon,
                    options, // the titles of buttons
                    options[0]); // default button title

                if (returnVal == JOptionPane.NO_OPTION)
                {
                    showConfirmDialogIfNoTimeline = false;
                }
                if (returnVal == JOptionPane.CANCEL_OPTION)
                {
                    // Thrown so jCreateButtonActionPerformed stops before closing; the wait cursor
                    // is set only after this dialog, so nothing needs resetting.
                    throw new IllegalArgumentException("Cancelled Save");
                }
            }
                
            ApplicationFrame.getApplicationFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ApplicationFrame.getApplicationFrame().repaint();
            // Factoids are built after the dialog and before the object joins the world.
            Iterable<Factoid> factoids = createFactoids();
            
            try
            {
                // The object is added to the world before the proposal. A ProposalException takes
                // it out again, shows a warning and leaves saveFactoids as a cancel does, so the
                // creator stays open with its inputs.
                Directory.getCurrentWorld().add(object);
                Directory.getCurrentAgent().propose(object, factoids);
            }
            catch (ProposalException ex)
            {
                Directory.getCurrentWorld().remove(object);
                ApplicationFrame.getApplicationFrame().setCursor(Cursor.getDefaultCursor());
                JOptionPane.showMessageDialog(this, "There was a problem creating this object:\n" + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
                ex.printStackTrace();
                throw new IllegalArgumentException("Rejected Save", ex);
            }

            // After a successful proposal the inputs are frozen so the same object cannot be
            // created twice from this panel.
            jCreateButton.setEnabled(false);
            jNameTextField.setEnabled(false);
            jTypeComboBox.setEnabled(false);
            jAddStartFactoidButton.setEnabled(false);
            jAddEndFactoidButton.setEnabled(false);
            jAddLocationFactoidButton.setEnabled(false);
        }
        catch (NullPointerException e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Factoid Warning", JOptionPane.WARNING_MESSAGE);
        }
        ApplicationFrame.getApplicationFrame().setCursor(Cursor.getDefaultCursor());
    }

    // display position used for default dates and locations in the editors
    private DisplayPosition dp = null;

    @Override
    public DisplayPosition getDisplayPosition()
    {
        return dp;
    }

    /**
     * Pushes the position to all three editors, which use it for default dates and locations. With
     * the built checkbox checked the start date is reset to the new map date, citing "General
     * Knowledge" here rather than the "Educated Guess" the checkbox handler uses;
     * matchEditorsToObjectType then runs, which does nothing until a type is set.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPosition)
    {
        dp = displayPosition;
        if (startFactoidEditor != null)
        {
            startFactoidEditor.setDisplayPosition(displayPosition);
        }
        if (endFactoidEditor != null)
        {
            endFactoidEditor.setDisplayPosition(displayPosition);
        }
        if (locationFactoidEditor != null)
        {
            locationFactoidEditor.setDisplayPosition(displayPosition);
        }
        if (jAddBuiltCheckBox.isSelected() && dp != null)
        {
            addStartDate(FactoidEditorSidebar.defaultFactoidDate(dp.getCalendarDate(), false), Citation.lookup("General Knowledge"));
        }
        
        if (startFactoidEditor != null && endFactoidEditor != null && locationFactoidEditor != null)
        {
            matchEditorsToObjectType();
        }
    }

    // SIDEBAR METHODS
    
    // add a listener to catch when the user asked that the sidebar be closed
    private ActionListener closeListener = null;

    /**
     * A single listener slot: adding replaces any earlier listener and removing clears it whatever
     * listener is passed. Close and Create both notify it with the command "Close".
     */
    @Override
    public void addCloseListener(ActionListener listener)
    {
        closeListener = listener;
    }

    @Override
    public void removeCloseListener(ActionListener listener)
    {
        closeListener = null;
    }

    private ActionListener resizeListener = null;

    @Override
    public void addResizeListener(ActionListener listener)
    {
        resizeListener = listener;
    }

    @Override
    public void removeResizeListener(ActionListener listener)
    {
        resizeListener = null;
    }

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

    @Override
    public boolean getShouldBlockObjectSelections()
    {
        return true;
    }

    private ArrayList<SelectionListener> selectionListeners = new ArrayList<>(1);

    /**
     * The new listener at once receives an empty selection from this source. The in-map viewer
     * goes back on the layer afterwards only if it was there before, so registering never adds it
     * to a map that lacked it.
     */
    @Override
    public synchronized void addSelectionListener(SelectionListener listener)
    {
        selectionListeners.add(listener);

        // Send the new listener an empty selection while the in-map viewer is temporarily removed
        if (listener != null)
        {
            WorldControlLayer wcl = ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer();
            boolean wasAdded = wcl.hasWorldControl(inMapViewer);
            if (wasAdded)
            {
                wcl.removeWorldControl(inMapViewer);
            }
            listener.objectSelected(new SelectionEvent(this, null));
            if (wasAdded)
            {
                wcl.addWorldControl(inMapViewer);
            }
        }
    }

    @Override
    public synchronized void removeSelectionListener(SelectionListener listener)
    {
        selectionListeners.remove(listener);
    }

    // GENERATED CODE DEF
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Box.Filler filler1;
    private Box.Filler filler2;
    private Box.Filler filler3;
    private JCheckBox jAddBuiltCheckBox;
    private JButton jAddEndFactoidButton;
    private JPanel jAddEndPanel;
    private JCheckBox jAddExistsCheckBox;
    private JLabel jAddExistsLabel;
    private JTextField jAddExistsYearTextField;
    private JButton jAddLocationFactoidButton;
    private JLabel jAddLocationLabel;
    private JPanel jAddLocationPanel;
    private JLabel jAddLocationViaMapLabel;
    private JButton jAddStartFactoidButton;
    private JPanel jAddStartPanel;
    private JPanel jAdditionalInfoPanel;
    private JButton jCloseButton;
    private JButton jCreateButton;
    private JPanel jDataPanel;
    private JLabel jEndDateLabel;
    private JLabel jLabel1;
    private JLabel jLabel4;
    private JPanel jMainPanel;
    private JLabel jMoreInfoLabel;
    private JLabel jMoreInfoLabel1;
    private JTextField jNameTextField;
    private JLabel jNameWarningLabel;
    private JLabel jObjectLabel;
    private JPanel jOtherDataPanel;
    private JLabel jParentLabel;
    private JPanel jRequiredInfoPanel;
    private JSeparator jSeparator1;
    private JLabel jStartDateLabel;
    private JComboBox jSubTypeComboBox;
    private JLabel jTimelineEstimatorLabel;
    private JPanel jTimelinePanel1;
    private JPanel jTitlebar;
    /**
     * Raw JComboBox types, because both models hold prompt strings alongside type or subtype
     * objects.
     */
    private JComboBox jTypeComboBox;
    private JLabel jTypeDescriptionLabel;
    // End of variables declaration//GEN-END:variables

    private static boolean showConfirmDialogIfNoTimeline = true;

    /**
     * Set only after a save that was neither cancelled nor rejected; chain creation reads the type
     * to start the next creation.
     */
    private static RRObjectType type_MostRecentlyCreated = null;
    private static RRObjectSubType subtype_MostRecentlyCreated = null;

    public static RRObjectType getTypeMostRecentlyCreated()
    {
        return type_MostRecentlyCreated;
    }

    public static RRObjectSubType getSubTypeMostRecentlyCreated()
    {
        return subtype_MostRecentlyCreated;
    }
}
