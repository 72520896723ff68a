/*
 * A Swing panel for choosing how one object relates to others and turning that choice into factoid
 * text of the form "[Government][Relationship][Link] is [name]", where the bracketed prefixes
 * appear only when they apply. Setting the object fills the relationship combo box with the
 * relationship classes of the object's type and their nested link classes, plus any associated
 * event classes listed under an inactive "Events" header. Choosing an entry switches the content
 * card between single link, multi link, event and blank, and pushes the allowed object types into
 * both the search selector and the in-map editor. Linked objects come from the search selector,
 * from in-map selections and from the recently linked box, and all of them collect in the shared
 * jObjectListModel, which the factoid getters read. Edits are reported through setDataEdits, which
 * notifies the single data-edit listener only when the flag changes.
 */
package org.cymetix.manager.object.edit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.view.list.RelationshipClassCellRenderer;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.sidebar.list.BasicCellRenderer.InactiveWrapper;
import org.cymetix.manager.sidebar.list.BasicCellRenderer.IndentationWrapper;
import org.cymetix.manager.sidebar.list.BasicCellRenderer.Wrapper;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.selector.SearchSelector;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.relationship.Governed;

/**
 * An editor for defining a link between two objects.
 */
public final class BasicLinkEditor extends JPanel
        implements DataEditor, LinkEditor, EditorWithAnInMapEditor, EditorWithARelationshipFilter,
        EditorWhichCanGenerateMultipleFactoidsAtOnce {

    // Variables declaration - do not modify
    private JLabel jAllowedTypesLabel;
    private JPanel jBlankPanel;
    private JPanel jContentPanel;
    private JLabel jDescriptionLabel;
    private JLabel jDisplayAsLabel;
    private JLabel jDisplayAsLabel1;
    private JPanel jEventPanel;
    private JPanel jFooterPanel;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JButton jLearnAboutLinksButton;
    private JPanel jMultilinkPanel;
    private SearchSelector jObjectSearchSelector;
    private JList jObjectsList;
    private JComboBox<String> jRecentComboBox;
    private JLabel jRecentLabel;
    private JPanel jRecentPanel;
    private JComboBox jRelationshipClassComboBox;
    private JPanel jRelationshipPanel;
    private JScrollPane jScrollPane2;
    private JPanel jSinglelinkPanel;
    // End of variables declaration      

    @Deprecated
    public BasicLinkEditor() {
        // Builds the widgets without an object or display position. Both must be set before the
        // relationship handler or the factoid getters run, because they read object.type().
        initComponents();
        // initListeners must come after initComponents, because it replaces the placeholder models
        // that initComponents installs.
        initListeners();
    }

    public BasicLinkEditor(RRObject object, DisplayPosition dp) {
        // The field initializers for persistentList, jInMapEditor and jObjectListModel have
        // already run at this point, so initListeners can wire them in.
        initComponents();
        initListeners();
        // setObject runs before setDisplayPosition, so dp is still null while initRelationship
        // selects the first entry and the combo handler reacts to it.
        setObject(object);
        setDisplayPosition(dp);
    }

    /**
     * Connects the search selector, the object list and the recently linked box to the models they
     * share. The in-map editor's own listener is attached later, in setShowingInMapEditor.
     */
    private void initListeners() {
        SelectionListener listener = new SelectionListener() {
            @Override
            public void objectSelected(SelectionEvent e) {
                // A search hit is appended to the list model without a duplicate check, unlike
                // in-map selections. It is also selected in the in-map editor so that the map and
                // the list agree.
                jObjectSearchSelector.setText(e.object.name().toString());
                jObjectListModel.addElement(e.object);
                jInMapEditor.selectObject(e.object);
                setDataEdits(true);
            }
        };
        // Replaces the four placeholder items from initComponents with the preference-backed
        // recent list, whose index 0 is a whitespace placeholder.
        jRecentComboBox.setModel(persistentList);
        jRecentComboBox.setRenderer(new TypeCellRenderer());
        jObjectsList.setModel(jObjectListModel);
        jObjectsList.setCellRenderer(new TypeCellRenderer());
        jObjectSearchSelector.setKeepingTextClearAfterSearch(false);
        jObjectSearchSelector.addSelectionListener(listener);
        // The same listener handles hits with and without a location, so both kinds feed the list
        // model in the same way.
        jObjectSearchSelector.addObjectNoLocationSelectionListener(listener);
        // Typing alone counts as an edit, because the factoid getters fall back to the raw search
        // text when no object has been picked.
        jObjectSearchSelector.addTextChangeListener(event -> setDataEdits(true));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jRelationshipPanel = new JPanel();
        jRelationshipClassComboBox = new JComboBox<>();
        jDescriptionLabel = new JLabel();
        jContentPanel = new JPanel();
        jSinglelinkPanel = new JPanel();
        jDisplayAsLabel = new JLabel();
        jLabel4 = new JLabel();
        jObjectSearchSelector = new org.cymetix.manager.util.selector.SearchSelector();
        jLabel5 = new JLabel();
        jAllowedTypesLabel = new JLabel();
        jMultilinkPanel = new JPanel();
        jDisplayAsLabel1 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jObjectsList = new JList<>();
        jEventPanel = new JPanel();
        jBlankPanel = new JPanel();
        jRecentPanel = new JPanel();
        jRecentLabel = new JLabel();
        jRecentComboBox = new JComboBox<>();
        jFooterPanel = new JPanel();
        jLabel3 = new JLabel();
        jLearnAboutLinksButton = new JButton();

        setBackground(new Color(204, 204, 204));
        setMinimumSize(new Dimension(300, 450));
        setOpaque(false);
        setPreferredSize(new Dimension(300, 450));
        setLayout(new GridBagLayout());

        jRelationshipPanel.setMinimumSize(new Dimension(295, 110));
        jRelationshipPanel.setOpaque(false);
        jRelationshipPanel.setPreferredSize(new Dimension(295, 110));
        jRelationshipPanel.setLayout(new GridBagLayout());

        jRelationshipClassComboBox.setFont(new Font("Helvetica Neue", 0, 16)); // NOI18N
        // This single-string model is only a placeholder; initRelationship replaces it with a
        // fresh model as soon as an object is set.
        jRelationshipClassComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Government"}));
        jRelationshipClassComboBox.setMaximumSize(new Dimension(295, 32));
        jRelationshipClassComboBox.setMinimumSize(new Dimension(250, 32));
        jRelationshipClassComboBox.setPreferredSize(new Dimension(295, 32));
        jRelationshipClassComboBox.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent evt) {
                        jRelationshipClassComboBoxItemStateChanged(evt);
                    }
                });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        jRelationshipPanel.add(jRelationshipClassComboBox, gridBagConstraints);

        jDescriptionLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jDescriptionLabel.setForeground(new Color(102, 102, 102));
        jDescriptionLabel.setText("<html><body>The description of the relationship.");
        jDescriptionLabel.setVerticalAlignment(SwingConstants.TOP);
        jDescriptionLabel.setMinimumSize(new Dimension(280, 55));
        jDescriptionLabel.setPreferredSize(new Dimension(280, 55));
        jDescriptionLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        jRelationshipPanel.add(jDescriptionLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The outer grid rows are 0, 2, 5 and 10. GridBagLayout uses only their relative order, so
        // the panels stack as relationship, content, recent and footer.
        add(jRelationshipPanel, gridBagConstraints);

        jContentPanel.setOpaque(false);
        // The CardLayout keys "Singlelink", "Multilink", "Event" and "Blank" must match the
        // strings passed to layout.show in the combo handler.
        jContentPanel.setLayout(new CardLayout());

        jSinglelinkPanel.setOpaque(false);
        jSinglelinkPanel.setLayout(new GridBagLayout());

        jDisplayAsLabel.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jDisplayAsLabel.setText("has capital");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        jSinglelinkPanel.add(jDisplayAsLabel, gridBagConstraints);

        jLabel4.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jLabel4.setText("[");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 5, 0, 5);
        jSinglelinkPanel.add(jLabel4, gridBagConstraints);

        jObjectSearchSelector.setKeepingTextClearAfterSearch(false);
        jObjectSearchSelector.setMinimumSize(new Dimension(100, 30));
        jObjectSearchSelector.setPreferredSize(new Dimension(220, 32));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        jSinglelinkPanel.add(jObjectSearchSelector, gridBagConstraints);

        jLabel5.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jLabel5.setText("]");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 12;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 5, 0, 5);
        jSinglelinkPanel.add(jLabel5, gridBagConstraints);

        jAllowedTypesLabel.setBackground(new Color(102, 102, 102));
        jAllowedTypesLabel.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jAllowedTypesLabel.setForeground(new Color(102, 102, 102));
        jAllowedTypesLabel.setText("<html><body>The allowed types for linking.");
        jAllowedTypesLabel.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 5;
        // The wide gridwidth lets the allowed-types text span every column of the bracketed search
        // row above it.
        gridBagConstraints.gridwidth = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        jSinglelinkPanel.add(jAllowedTypesLabel, gridBagConstraints);

        // The single link card shows one search selector between bracket labels for relationships
        // that link to a single other object.
        jContentPanel.add(jSinglelinkPanel, "Singlelink");

        jMultilinkPanel.setOpaque(false);
        jMultilinkPanel.setLayout(new BorderLayout());

        jDisplayAsLabel1.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jDisplayAsLabel1.setText("has capital");
        jDisplayAsLabel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jMultilinkPanel.add(jDisplayAsLabel1, BorderLayout.NORTH);

        jScrollPane2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        jObjectsList.addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent evt) {
                        jObjectsListValueChanged(evt);
                    }
                });
        jScrollPane2.setViewportView(jObjectsList);

        jMultilinkPanel.add(jScrollPane2, BorderLayout.CENTER);

        // The multi link card lists every collected object and is shown when the link class
        // carries the Element annotation.
        jContentPanel.add(jMultilinkPanel, "Multilink");

        jEventPanel.setOpaque(false);
        jEventPanel.setLayout(new BorderLayout());
        // The event card is left empty here; the combo handler fills it with a headless
        // BasicEventEditor each time an event class is chosen.
        jContentPanel.add(jEventPanel, "Event");

        jBlankPanel.setOpaque(false);
        jContentPanel.add(jBlankPanel, "Blank");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jContentPanel, gridBagConstraints);

        jRecentPanel.setOpaque(false);
        jRecentPanel.setLayout(new BorderLayout(5, 0));

        jRecentLabel.setFont(new Font("Helvetica Neue", 1, 12)); // NOI18N
        jRecentLabel.setForeground(new Color(102, 102, 102));
        jRecentLabel.setText("Recently linked:");
        jRecentPanel.add(jRecentLabel, BorderLayout.WEST);

        jRecentComboBox.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
        jRecentComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        jRecentComboBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        jRecentComboBoxActionPerformed(evt);
                    }
                });
        jRecentPanel.add(jRecentComboBox, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 10);
        add(jRecentPanel, gridBagConstraints);

        jFooterPanel.setOpaque(false);
        jFooterPanel.setLayout(new GridBagLayout());

        jLabel3.setBackground(new Color(102, 102, 102));
        jLabel3.setFont(new Font("Helvetica", 0, 12)); // NOI18N
        jLabel3.setForeground(new Color(102, 102, 102));
        jLabel3
                .setIcon(new ImageIcon(getClass()
                        .getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel3
                .setText(
                        "<html><body>Establish a relationship by selecting an object from the search box, from a checkbox within the map, or from the recently linked list.");
        jLabel3.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(20, 10, 0, 10);
        jFooterPanel.add(jLabel3, gridBagConstraints);

        jLearnAboutLinksButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jLearnAboutLinksButton.setForeground(new Color(0, 0, 255));
        jLearnAboutLinksButton
                .setIcon(new ImageIcon(getClass()
                        .getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jLearnAboutLinksButton.setText("<html><body><u>Learn about links and relationships</u>");
        jLearnAboutLinksButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jLearnAboutLinksButton.setBorderPainted(false);
        jLearnAboutLinksButton.setContentAreaFilled(false);
        jLearnAboutLinksButton.setHorizontalAlignment(SwingConstants.RIGHT);
        jLearnAboutLinksButton.setHorizontalTextPosition(SwingConstants.LEFT);
        jLearnAboutLinksButton
                .addActionListener(
                        new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                jLearnAboutLinksButtonActionPerformed(evt);
                            }
                        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 10, 20, 10);
        jFooterPanel.add(jLearnAboutLinksButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(jFooterPanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void jRelationshipClassComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jRelationshipClassComboBoxItemStateChanged
        // Reacts to every item change in the relationship combo box, including the ones caused by
        // initRelationship filling the model. It picks a card, updates the labels, and resets the
        // type filters shared with the in-map editor and the search selector.
        CardLayout layout = (CardLayout) jContentPanel.getLayout();
        // The filters are cleared first because addAllowedTypesToFilter is called again below for
        // the new entry. Without the clear, the types of earlier choices would stay in the filter.
        jInMapEditor.clearTypeFilter();
        jObjectSearchSelector.clearTypeFilter();
        // Inactive headers, such as a relationship with nested link classes or the "Events" label,
        // show the blank card and hide the recent list.
        if (jRelationshipClassComboBox.getSelectedItem() instanceof InactiveWrapper) {
            layout.show(jContentPanel, "Blank");
            jInMapEditor.setShowButtons(false);
            jRecentPanel.setVisible(false);
            jFooterPanel.setVisible(true);
            jDescriptionLabel.setText("<html><body></body></html>");
            return;
        }
        Class valueAsClass;
        // Link and event entries arrive wrapped in IndentationWrapper, while plain relationship
        // classes are added unwrapped. Both forms are reduced to a Class here.
        if (jRelationshipClassComboBox.getSelectedItem() instanceof Wrapper) {
            valueAsClass = (Class) ((Wrapper) jRelationshipClassComboBox.getSelectedItem()).value();
        } else {
            valueAsClass = (Class) jRelationshipClassComboBox.getSelectedItem();
        }
        if (valueAsClass == null) {
            layout.show(jContentPanel, "Blank");
            jInMapEditor.setShowButtons(false);
            jRecentPanel.setVisible(false);
            jFooterPanel.setVisible(true);
            jDescriptionLabel.setText("<html><body></body></html>");
        } else if (Relationship.class.isAssignableFrom(valueAsClass)) {
            Class<? extends Relationship> rclass = valueAsClass;
            jInMapEditor.setShowButtons(true);
            jRecentPanel.setVisible(true);
            jFooterPanel.setVisible(true);
            jDescriptionLabel
                    .setText("<html><body>" + rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class)
                            .value());
            // The preferred name depends on the object's type, so the same relationship can read
            // differently for different objects. The multi link label repeats it with a trailing
            // colon.
            jDisplayAsLabel.setText(Relationship.determinePreferredName(rclass, object.type()));
            jDisplayAsLabel1.setText(jDisplayAsLabel.getText() + ":");
            List<RRObjectType> allowed = Relationship.getOtherAllowedObjectTypes(rclass, object.type());
            jInMapEditor.addAllowedTypesToFilter(allowed);
            // The allowed types are deduplicated before joining. For example, types with short
            // names A, A and B display as "These types can be linked: A, B."
            jAllowedTypesLabel.setText("<html><body>These types can be linked: %s."
                    .formatted(allowed.stream().distinct().map(t -> t.shortName())
                            .collect(Collectors.joining(", "))));
            jObjectSearchSelector.addAllowedTypesToFilter(allowed);
            // Multi selection is enabled only when the relationship offers Element links for this
            // object's type. The Parent case and the fallback both use the single link card.
            if (Relationship.hasAllowedLinkTypes(rclass, RelationshipLink.Element.class, object.type())) {
                layout.show(jContentPanel, "Multilink");
                jInMapEditor.setMultiSelectAllowed(true);
            } else if (Relationship.hasAllowedLinkTypes(rclass, RelationshipLink.Parent.class, object.type())) {
                layout.show(jContentPanel, "Singlelink");
                jInMapEditor.setMultiSelectAllowed(false);
            } else {
                layout.show(jContentPanel, "Singlelink");
                jInMapEditor.setMultiSelectAllowed(false);
            }
        } else if (RelationshipLink.class.isAssignableFrom(valueAsClass)) {
            Class<? extends RelationshipLink> lclass = valueAsClass;
            Class<? extends Relationship> rclass = (Class<? extends Relationship>) lclass.getEnclosingClass();
            jInMapEditor.setShowButtons(true);
            jRecentPanel.setVisible(true);
            jFooterPanel.setVisible(true);
            jDescriptionLabel
                    .setText("<html><body>" + rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class)
                            .value());
            jDisplayAsLabel.setText(Relationship.determinePreferredName(lclass));
            jDisplayAsLabel1.setText(jDisplayAsLabel.getText() + ":");
            List<RRObjectType> allowed = Relationship.getOtherAllowedObjectTypes(rclass, object.type());
            jInMapEditor.addAllowedTypesToFilter(allowed);
            jAllowedTypesLabel.setText("<html><body>These types can be linked: %s."
                    .formatted(allowed.stream().distinct().map(t -> t.shortName())
                            .collect(Collectors.joining(", "))));
            jObjectSearchSelector.addAllowedTypesToFilter(allowed);
            if (lclass.isAnnotationPresent(RelationshipLink.Element.class)) {
                layout.show(jContentPanel, "Multilink");
                jInMapEditor.setMultiSelectAllowed(true);
            } else if (lclass.isAnnotationPresent(RelationshipLink.Parent.class)) {
                layout.show(jContentPanel, "Singlelink");
                jInMapEditor.setMultiSelectAllowed(false);
            } else {
                layout.show(jContentPanel, "Singlelink");
                jInMapEditor.setMultiSelectAllowed(false);
            }
        }
        // This is a separate if rather than another else branch, so an entry is checked for being
        // an event after the relationship checks. An event class that is also a relationship ends
        // up with the event settings.
        if (RREvent.class.isAssignableFrom(valueAsClass)) {
            Class<? extends RREvent> eclass = valueAsClass;
            jInMapEditor.setShowButtons(false);
            jInMapEditor.setMultiSelectAllowed(false);
            jRecentPanel.setVisible(false);
            jFooterPanel.setVisible(false);
            String whenToUse = eclass.getAnnotation(MetaDataAnnotations.WhenToUse.class).value();
            jDescriptionLabel.setText("<html><body>" + whenToUse);
            // The model-data note is appended only when the AssociatedWithModelData annotation is
            // present and its value is neither null nor empty.
            if (eclass.isAnnotationPresent(RREvent.AssociatedWithModelData.class) &&
                    eclass.getAnnotation(RREvent.AssociatedWithModelData.class).value() != null &&
                    !eclass.getAnnotation(RREvent.AssociatedWithModelData.class).value().isEmpty()) {
                String hasAssociatedData = eclass.getAnnotation(RREvent.AssociatedWithModelData.class).value();
                jDescriptionLabel
                        .setText("<html><body>" + whenToUse + " This event also sets " + hasAssociatedData +
                                " (as would a separate data factoid).");
            }
            // The panel is emptied first so that it holds exactly one editor.
            // getDataAsFactoidContent reads component 0 and casts it to BasicEventEditor.
            jEventPanel.removeAll();
            jEventPanel.add(new BasicEventEditor(object, dp).eventclass(eclass).headless(), "Center");
            // Choosing an event counts as an edit at once, because the embedded editor supplies
            // the factoid content.
            setDataEdits(true);
            layout.show(jContentPanel, "Event");
        }
    }//GEN-LAST:event_jRelationshipClassComboBoxItemStateChanged

    private void jObjectsListValueChanged(ListSelectionEvent evt
    ) {//GEN-FIRST:event_jObjectsListValueChanged
        // Focuses the map on the clicked entry. When the selection is cleared, getSelectedValue
        // returns null and null is passed on.
        jInMapEditor.setFocusedObject((RRObject) jObjectsList.getSelectedValue());
    }//GEN-LAST:event_jObjectsListValueChanged

    private void jRecentComboBoxActionPerformed(ActionEvent evt
    ) {//GEN-FIRST:event_jRecentComboBoxActionPerformed
        // Index 0 is the whitespace placeholder. This guard also ends the extra call that
        // setSelectedIndex(0) at the end of this handler can trigger.
        if (jRecentComboBox.getSelectedIndex() == 0) {
            return;
        }
        Object o = jRecentComboBox.getSelectedItem();
        // Entries are the names recorded when a link was written, also as restored from
        // preferences, and are found in the current world as a written link's name is. A name
        // that finds no object just resets the selection.
        if (o instanceof String name) {
            o = Directory.getCurrentWorld().objectIncludingAltNames(name);
        }
        // A stored name that resolves to no object is not an RRObject, so it is skipped. Unlike
        // the search path, this path does not mark data edits.
        if (o instanceof RRObject object) {
            jObjectSearchSelector.setText(object.name().toString());
            jObjectListModel.addElement(object);
            jInMapEditor.selectObject(object);
            jInMapEditor.setFocusedObject(object);
        }
        // Resets the box to the placeholder so that the same entry can be picked again.
        jRecentComboBox.setSelectedIndex(0);
    }//GEN-LAST:event_jRecentComboBoxActionPerformed

    private void jLearnAboutLinksButtonActionPerformed(ActionEvent evt
    ) {//GEN-FIRST:event_jLearnAboutLinksButtonActionPerformed
        try {
            // The link opens the documentation page. An IOException is reported in a dialog and is
            // not propagated.
            WebSite.openDocs("tutorial/editing.jsp#link");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jLearnAboutLinksButtonActionPerformed

    /**
     * The object whose links are being edited.
     */
    private RRObject object = null;

    /**
     * Display position passed to the in-map editor and to each embedded BasicEventEditor.
     */
    private DisplayPosition dp;

    @Override
    public RRObject getObject() {
        return object;
    }

    @Override
    public void setObject(RRObject object) {
        this.object = object;
        // Every new object rebuilds the relationship list, which re-runs the combo handler for the
        // first active entry.
        initRelationship();
    }

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        this.dp = displayPosition;
        jInMapEditor.setDisplayPosition(displayPosition);
        // The position must be non-null because its calendar date is read immediately. Search
        // results are then limited to objects that exist on that date.
        jObjectSearchSelector.addDateOnWhichResultsMustExist(displayPosition.getCalendarDate());
    }

    private boolean isEditable = true;

    @Override
    public boolean isEditable() {
        return isEditable;
    }

    @Override
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        // Becoming editable re-applies the current show state so that the in-map editor is added
        // back if it should be visible. Turning editing off does nothing here.
        if (isEditable) {
            setShowingInMapEditor(isShowingInMapEditor());
        }
    }

    private boolean dataEditsMade = false;

    @Override
    public boolean hasDataEdits() {
        return dataEditsMade;
    }

    /**
     * The listener fires only when the flag actually changes, so repeated true calls produce a
     * single notification.
     */
    private void setDataEdits(boolean edit) {
        boolean oldValue = dataEditsMade;
        dataEditsMade = edit;
        if (oldValue != dataEditsMade && dataChangeListener != null) {
            dataChangeListener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Only one data-edit listener is kept; adding another replaces the previous one.
     */
    private ChangeListener dataChangeListener = null;

    @Override
    public void addDataEditListener(ChangeListener listener) {
        dataChangeListener = listener;
    }

    @Override
    public void removeDataEditListener(ChangeListener listener) {
        // Clears the listener whatever argument is passed.
        dataChangeListener = null;
    }

    /**
     * The relationship class of interest.
     */
    private Class<? extends Relationship> rclassToFilterList = null;

    /**
     * The relationship class to filter the choices by.
     *
     * @return The relationship class.
     */
    @Override
    public final Class<? extends Relationship> getRelationshipClass() {
        return rclassToFilterList;
    }

    /**
     * Filters which relationship types are shown. Pass null to remove the filter.
     *
     * @param rclass Relationship type of interest, null to clear the filter.
     */
    @Override
    public final void setRelationshipClass(Class<? extends Relationship> rclass) {
        // Compares by identity, so setting the same class twice does not rebuild the combo box.
        if (rclassToFilterList == rclass) {
            return;
        }
        rclassToFilterList = rclass;
        initRelationship();
    }

    /**
     * Unlike the other selection paths, this one clears the list first, so the suggestion becomes
     * the only linked object. A null suggestion is ignored.
     */
    public void setSuggestedLinkedObject(RRObject suggestedLinkedObject) {
        if (suggestedLinkedObject == null) {
            return;
        }
        jObjectSearchSelector.setText(suggestedLinkedObject.name().toString());
        jObjectListModel.clear();
        jObjectListModel.addElement(suggestedLinkedObject);
        jInMapEditor.selectObject(suggestedLinkedObject);
        jInMapEditor.setFocusedObject(suggestedLinkedObject);
        setDataEdits(true);
    }

    /**
     * Rebuilds the relationship combo box from the object's type and selects the first entry that
     * is not an inactive header. With a null object, the box stays empty.
     */
    private void initRelationship() {
        jRelationshipClassComboBox.setModel(new DefaultComboBoxModel<>());
        if (object != null) {
            jRelationshipClassComboBox.setRenderer(new RelationshipClassCellRenderer(object.type()));
            ArrayList<Class<? extends RREvent>> candidateevents = new ArrayList<>();
            // Copies the type's relationship list so that adding the filter class below does not
            // change the type's own list.
            ArrayList<Class<? extends Relationship>> relationshipClasses = new ArrayList<>(object.type()
                    .relationships());
            // Add the filter class if the object's type doesn't list it but can still link with it.
            if (rclassToFilterList != null && !relationshipClasses.contains(rclassToFilterList) &&
                    Relationship.hasAllowedLinkTypes(rclassToFilterList, object.type())) {
                relationshipClasses.add(rclassToFilterList);
            }
            // Sorts by simple name and, when a filter is set, keeps only that class. peek runs
            // before forEach for each element, so the government relationships are listed just
            // above the Governed entry.
            relationshipClasses.stream()
                    .sorted((c1, c2) -> c1.getSimpleName().compareTo(c2.getSimpleName()))
                    .filter(rclass -> rclassToFilterList == null || rclass == rclassToFilterList)
                    .peek(rclass -> {
                        if (rclass == Governed.class) {
                            // Also offer the relationships of governments.
                            Government.TYPE.relationships().stream()
                                    .sorted((c1, c2) -> c1.getSimpleName().compareTo(c2.getSimpleName()))
                                    .filter(rclass1 -> rclass1 != Governed.class)
                                    .forEach(rclass1 -> initRelationship(rclass1, candidateevents));
                        }
                    })
                    .forEach(rclass -> initRelationship(rclass, candidateevents));
            // List the associated events under an inactive header.
            if (!candidateevents.isEmpty()) {
                // Events from every link are pooled, and distinct() lists an event shared by
                // several links only once.
                jRelationshipClassComboBox.addItem(new InactiveWrapper("Events"));
                candidateevents.stream().distinct()
                        .forEach(e -> jRelationshipClassComboBox.addItem(new IndentationWrapper(e)));
            }
        }
        // Find the first 'active' item.
        for (int i = 0; i < jRelationshipClassComboBox.getItemCount(); i++) {
            if (!(jRelationshipClassComboBox.getItemAt(i) instanceof InactiveWrapper)) {
                jRelationshipClassComboBox.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Adds one relationship class and its nested link classes to the combo box, and collects the
     * event classes named by the links' AssociatedWith annotations.
     */
    private void initRelationship(Class rclass, ArrayList<Class<? extends RREvent>> candidateevents) {
        // A relationship with nested classes always becomes an inactive header, so only its link
        // entries can be chosen. It is also a header when the object's type may not take part.
        if (rclass.getDeclaredClasses().length == 0 && Relationship.hasAllowedLinkTypes(rclass, object.type())) {
            // Selectable directly only if it has no nested classes and the object's type may take part.
            jRelationshipClassComboBox.addItem(rclass);
        } else {
            jRelationshipClassComboBox.addItem(new InactiveWrapper(rclass));
        }
        Arrays.stream(rclass.getDeclaredClasses())
                .filter(RelationshipLink.class::isAssignableFrom)
                .map(cclass -> (Class<? extends RelationshipLink>) cclass)
                .forEach(lclass -> {
                    // With no AllowedObjects annotation, the link is always active.
                    boolean isNoRestriction = !lclass.isAnnotationPresent(RelationshipLink.AllowedObjects.class);
                    boolean isASelfLink = !isNoRestriction && Arrays.asList(
                            lclass.getAnnotation(RelationshipLink.AllowedObjects.class).value())
                            .contains(object.type().getClass());
                    boolean isAllowedToSelfLink = lclass
                            .isAnnotationPresent(RelationshipLink.AllowLinksBetweenSameType.class);
                    // The link is greyed out only when AllowedObjects lists the object's own type
                    // class and AllowLinksBetweenSameType is absent. For example, a link that
                    // allows types X and Y is active for a Z object, but is active for an X object
                    // only if same-type links are allowed.
                    if (isNoRestriction || (isAllowedToSelfLink && isASelfLink) || !isASelfLink) {
                        jRelationshipClassComboBox.addItem(new IndentationWrapper(lclass));
                    } else {
                        jRelationshipClassComboBox
                                .addItem(new InactiveWrapper(new IndentationWrapper(lclass)));
                    }
                    if (lclass.isAnnotationPresent(RelationshipLink.AssociatedWith.class)) {
                        // getAnnotationsByType also returns repeated AssociatedWith annotations,
                        // and both the created and the terminated events of each are collected.
                        for (RelationshipLink.AssociatedWith a : lclass
                                .getAnnotationsByType(RelationshipLink.AssociatedWith.class)) {
                            candidateevents.addAll(Arrays.asList(a.created()));
                            candidateevents.addAll(Arrays.asList(a.terminated()));
                        }
                    }
                });
    }

    /**
     * Overlay editor shared by the search, list and map paths; it is placed on the world control
     * layer by setShowingInMapEditor.
     */
    private FactoidMultiInMapEditor jInMapEditor = new FactoidMultiInMapEditor();

    private boolean isShowingInMapEditor = false;

    private ChangeListener inMapEditorListener = null;

    /**
     * Objects chosen for linking, in the order they arrived. Both factoid getters read from this
     * model.
     */
    private DefaultListModel jObjectListModel = new DefaultListModel<>();

    @Override
    public synchronized boolean isShowingInMapEditor() {
        return isShowingInMapEditor;
    }

    @Override
    public synchronized void setShowingInMapEditor(boolean show) {
        // Each call re-binds the in-map editor to the current object before it is shown or hidden.
        jInMapEditor.setObject(getObject());
        jInMapEditor.setButtonDisabledIfObjectAlreadyExists(false);
        jInMapEditor.putClientProperty("creator", this.getClass().getSimpleName());
        jInMapEditor.addSelectionListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A map selection also writes the selected object's display name into the search
                // field, so the single link card shows it.
                if (jInMapEditor.getSelectedObject() != null) {
                    jObjectSearchSelector.setText(jInMapEditor.getSelectedObject().name().getDisplaySpelling());
                }
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // A selection is added only once, while a deselection removes the item, so the
                    // list mirrors the checked objects on the map.
                    if (!jObjectListModel.contains(e.getItem())) {
                        jObjectListModel.addElement(e.getItem());
                    }
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    jObjectListModel.removeElement(e.getItem());
                }
                // If a list entry was selected, clearing it fires jObjectsListValueChanged, which
                // passes null to setFocusedObject.
                jObjectsList.clearSelection();
                setDataEdits(true);
            }
        });
        // The overlay is added only if the editor is editable; any other combination removes it
        // from the world control layer.
        if (show && isEditable()) {
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(jInMapEditor);
            jInMapEditor.setActive(true);
        } else {
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeWorldControl(jInMapEditor);
        }
        // The in-map listener is told only when the showing flag actually changes.
        boolean wasShowing = isShowingInMapEditor;
        isShowingInMapEditor = show;
        if (inMapEditorListener != null && wasShowing != isShowingInMapEditor) {
            inMapEditorListener.stateChanged(new ChangeEvent(this));
        }
        repaint();
    }

    @Override
    public synchronized void addInMapEditorListener(ChangeListener cl) {
        inMapEditorListener = cl;
    }

    @Override
    public synchronized InMapEditor getInMapEditor() {
        return jInMapEditor;
    }

    @Override
    public List<Component> getToolbarTools() {
        // Returns the shared immutable empty list, so callers cannot add tools to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * Recently linked names, restored from the preferences node for this class when the editor is
     * created.
     */
    PersistentList persistentList = new PersistentList(BasicLinkEditor.class);

    /**
     * Combo box model whose entries are mirrored in preferences under the keys "List.1" to
     * "List.9", newest first. Index 0 always holds a whitespace placeholder.
     */
    public static class PersistentList extends DefaultComboBoxModel {

        private final Preferences prefs;

        private final int MAXLISTLENGTH = 10;

        public PersistentList(Class identifierClass) {
            // The placeholder goes in through super.addElement so that it is never written to
            // preferences.
            super.addElement("      ");
            prefs = IOUtilities.getPreferences(identifierClass);
            load();
        }

        @Override
        public void addElement(Object o) {
            // An entry that is already present is ignored and not moved. insertElementAt instead
            // moves an existing entry to the top.
            if (contains(o)) {
                return;
            }
            // Shifts the stored names down by one: with MAXLISTLENGTH 10, i runs from 9 to 2, so
            // List.9 takes List.8 and so on down to List.2 taking List.1. The name that was in
            // List.9 is dropped.
            for (int i = MAXLISTLENGTH - 1; i >= 2; i--) {
                prefs.put("List." + i, prefs.get("List." + (i - 1), ""));
            }
            // Names are stored with toString, so an RRObject entry is saved as its string form and
            // comes back as a String.
            prefs.put("List." + 1, o.toString());
            super.addElement(o);
        }

        @Override
        public void insertElementAt(Object o, int index) {
            if (contains(o)) {
                // Removing first keeps the model free of duplicates. The stored keys may still
                // repeat a name, which load removes with distinct().
                removeElement(o);
            }
            for (int i = MAXLISTLENGTH - 1; i >= 2; i--) {
                prefs.put("List." + i, prefs.get("List." + (i - 1), ""));
            }
            prefs.put("List." + 1, o.toString());
            // The new entry goes at index + 1, so inserting at 0 places it just below the
            // placeholder.
            super.insertElementAt(o, index + 1);
        }

        private void load() {
            // Reads List.1 to List.9, the same keys that the shift writes. Entries are sorted
            // alphabetically, so after a restart the box no longer shows them in recency order.
            List<String> items = IntStream.range(1, 10)
                    .mapToObj(i -> prefs.get("List." + i, null))
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted()
                    .toList();
            // Uses super::addElement so that loading neither re-saves the names nor shifts the
            // stored keys.
            items.forEach(super::addElement);
        }

        /**
         * Linear scan with null-safe equals, covering the placeholder and any restored strings.
         */
        public boolean contains(Object o) {
            for (int i = 0; i < getSize(); i++) {
                if (Objects.equals(getElementAt(i), o)) {
                    return true;
                }
            }
            return false;
        }

    }

    @Override
    public String getDataName() {
        return null;
    }

    /**
     * Builds the bracketed relationship part of a factoid. It returns null for headers and for
     * classes that are neither relationships nor links.
     */
    private String getRelationshipAsFactoidText() {
        if (jRelationshipClassComboBox.getSelectedItem() instanceof InactiveWrapper) {
            return null;
        }
        Class valueAsClass;
        if (jRelationshipClassComboBox.getSelectedItem() instanceof Wrapper) {
            valueAsClass = (Class) ((Wrapper) jRelationshipClassComboBox.getSelectedItem()).value();
        } else {
            valueAsClass = (Class) jRelationshipClassComboBox.getSelectedItem();
        }
        String virtualObjectReference = null;
        Class<? extends Relationship> rclass = null;
        Class<? extends RelationshipLink> lclass = null;
        if (valueAsClass == null) {
            return null;
        } else if (Relationship.class.isAssignableFrom(valueAsClass)) {
            rclass = valueAsClass;
            // For a plain relationship, the link on the other side of this object's type is used
            // only if it carries DisplayRelationshipAsLinkName; otherwise no link part is written.
            lclass = Relationship.getOtherRelationshipLinkClass(rclass, object.type());
            // Throw away lclass if it's not an explicitly allowed display name option.
            if (lclass != null &&
                    !lclass.isAnnotationPresent(RelationshipLink.DisplayRelationshipAsLinkName.class)) {
                lclass = null;
            }
        } else if (RelationshipLink.class.isAssignableFrom(valueAsClass)) {
            lclass = valueAsClass;
            rclass = (Class<? extends Relationship>) lclass.getEnclosingClass();
        } else {
            return null;
        }
        // Relationships that can involve Government.TYPE get the virtual "[Government]" prefix.
        if (Relationship.getAllowedObjectTypes(rclass).contains(Government.TYPE)) {
            virtualObjectReference = "Government";
        }
        // For example, relationship R with link L and a government type gives
        // "[Government][R][L]", while R alone without one gives "[R]".
        return (virtualObjectReference == null ? "" : "[" + virtualObjectReference + "]") +
                (rclass == null ? "" : "[" + rclass.getSimpleName() + "]") +
                (lclass == null ? "" : "[" + lclass.getSimpleName() + "]");
    }

    @Override
    public String getDataAsFactoidContent() {
        // Headers yield null. Event classes return the embedded event editor's content instead of
        // link text.
        Object selection = jRelationshipClassComboBox.getSelectedItem();
        if (selection instanceof InactiveWrapper) {
            return null;
        }
        if (selection instanceof Wrapper) {
            selection = ((Wrapper) selection).value();
        }
        if (selection instanceof Class c) {
            if (RREvent.class.isAssignableFrom(c)) {
                BasicEventEditor eventEditor = (BasicEventEditor) jEventPanel.getComponent(0);
                return eventEditor.getDataAsFactoidContent();
            }
        }
        // The search text is stored in the recent list before the factoid is built, so even text
        // that found no object is remembered.
        persistentList.insertElementAt(jObjectSearchSelector.getText(), 0);
        String relationship = getRelationshipAsFactoidText();
        // Uses the first collected object's reference spelling when one exists; otherwise it uses
        // the raw search text.
        String name = jObjectListModel.isEmpty() ? jObjectSearchSelector.getText() : ((RRObject) jObjectListModel.get(0))
                .name().getReferenceSpelling();
        // For example, the relationship text "[R][L]" with object name N gives "[R][L] is [N]".
        return relationship + " is [" + name + "]";
    }

    @Override
    public List<String> getDataAsMultipleFactoidContent() {
        // Returns null, not an empty list, for headers and for event classes.
        if (jRelationshipClassComboBox.getSelectedItem() instanceof InactiveWrapper) {
            return null;
        }
        Object selection = jRelationshipClassComboBox.getSelectedItem();
        if (selection instanceof Wrapper) {
            selection = ((Wrapper) selection).value();
        }
        if (selection instanceof Class c) {
            if (RREvent.class.isAssignableFrom(c)) {
                return null;
            }
        }
        String relationship = getRelationshipAsFactoidText();
        ArrayList<String> data = new ArrayList<>();
        // Produces one factoid per collected object, in list order, all sharing the same
        // relationship text.
        for (Object o : jObjectListModel.toArray()) {
            String s = relationship + " is [" + ((RRObject) o).name().getReferenceSpelling() + "]";
            data.add(s);
        }
        // The search text is used only when no object was collected and the text is not blank, so
        // the result can be an empty list.
        if (jObjectListModel.isEmpty() && jObjectSearchSelector.getText() != null &&
                !jObjectSearchSelector.getText().isBlank()) {
            String s = relationship + " is [" + jObjectSearchSelector.getText() + "]";
            data.add(s);
        }
        return data;
    }

    @Override
    public void setDataFromFactoidContent(String content, CalendarDate date) {
        // Null or empty content is rejected. Any other content is accepted but leaves the editor
        // unchanged.
        if (content == null || content.length() == 0) {
            throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
        }
    }

    @Override
    public CalendarDate getDateOfFactoidContent() {
        return PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }

    @Override
    public AggregateRelationship getData() {
        // Link data is produced only as factoid text; no relationship object is built here.
        return null;
    }

    @Override
    public void setData(AggregateRelationship data) {
        // Loading an existing relationship into this editor is not supported.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public AggregateRelationship createData() {
        // Creating a relationship object directly is not supported; use the factoid getters.
        throw new UnsupportedOperationException("Not supported.");
    }

}
