/*
 * A Swing panel that edits one field at a time of the aggregate data attached to a relationship of
 * an object, shown at a display position. Setting the relationship class or the data fills the
 * field combo box with the editable DataAccessors of the aggregate data class. Selecting a field
 * switches a CardLayout card according to the field's value type: number, enum-like, 3D pattern,
 * architecture, template list or unsupported. The pattern, architecture and template sub-editors
 * are created on first use and report their edits through setDataEdits to a single change
 * listener. getDataAsFactoidContent reads the visible card back as "[Class] has field = value"
 * text, and the in-map editor calls go to the template editor for a List field and otherwise to
 * the pattern editor.
 */
package org.cymetix.manager.object.edit;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataAccessor;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.demography.physique.PhysiqueData;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * The object, display position, relationship class, aggregate data and currently configured
 * accessor are state shared by the handlers below; the pattern and enum paths dereference object
 * and dp without null checks, so both must be set before a relationship or data is given.
 */
public class BasicDataEditor extends javax.swing.JPanel implements DataEditor, EditorWithARelationshipFilter, EditorWithAnInMapEditor {

    /**
     * Creates new form BasicDataEditor. Note: editor should be populated by setting the relationship.
     */
    @Deprecated
    public BasicDataEditor() {
        // Leaves object and display position null, so setObject and setDisplayPosition must be
        // called before setRelationshipClass or setData.
        initComponents();
    }
    
    /**
     * Create an editor configured for the display position and object.
     *
     * @param object
     * @param dp
     */
    public BasicDataEditor(RRObject object, DisplayPosition dp) {
        // The components must exist before any field is configured; object and dp are only stored
        // here and are read later when a field is selected.
        initComponents();
        setObject(object);
        setDisplayPosition(dp);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // The grid has three rows: the relationship icon and the field combo box in row 0, the
        // card panel spanning both columns in row 1, and the usage hint in row 2.
        java.awt.GridBagConstraints gridBagConstraints;

        jRelationshipLabel = new javax.swing.JLabel();
        jDataFieldComboBox = new javax.swing.JComboBox<>();
        jDataPanel = new javax.swing.JPanel();
        jEnumPanel = new javax.swing.JPanel();
        jEnumComboBox = new javax.swing.JComboBox<>();
        jNumberPanel = new javax.swing.JPanel();
        jNumberTextField = new javax.swing.JFormattedTextField();
        jNumberUnitsLabel = new javax.swing.JLabel();
        jUnsupportedPropertyLabel = new javax.swing.JLabel();
        jPattern3DPanel = new javax.swing.JPanel();
        jUsageLabel = new javax.swing.JLabel();

        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        jRelationshipLabel.setForeground(new java.awt.Color(102, 102, 102));
        // Placeholder icon; configureDataValues replaces it with the icon named by the aggregate
        // class's Icon annotation.
        jRelationshipLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/location/relationship/Location.png"))); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 6, 0, 0);
        add(jRelationshipLabel, gridBagConstraints);

        jDataFieldComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // These strings are placeholders only; configureDataValues installs a model of
        // DataAccessor objects, and the item handler casts the selection to DataAccessor.
        jDataFieldComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Width", "Depth", "Condition" }));
        jDataFieldComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDataFieldComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(14, 6, 0, 6);
        add(jDataFieldComboBox, gridBagConstraints);

        // Card names registered here are "EnumData", "NumberData", "UnsupportedData" and
        // "Pattern3DData"; "ArchitectureData" and "TemplateFactoidData" are added later by the
        // configure methods, and CardLayout.show with a name that has no card leaves the current
        // card showing.
        jDataPanel.setName("Datafield"); // NOI18N
        jDataPanel.setOpaque(false);
        jDataPanel.setLayout(new java.awt.CardLayout());

        jEnumPanel.setOpaque(false);
        jEnumPanel.setLayout(new java.awt.GridBagLayout());

        jEnumComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // Placeholder values; an EnumDataModel built from the accessor's enum type replaces this
        // model whenever an enum-like field is selected.
        jEnumComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Normal", "Construction", "Damaged", "Reconstruction", "Abandoned", "Ruined", "Buried", "Excavated", " " }));
        jEnumComboBox.setName("Material"); // NOI18N
        jEnumComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jEnumComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jEnumPanel.add(jEnumComboBox, gridBagConstraints);

        jDataPanel.add(jEnumPanel, "EnumData");

        jNumberPanel.setOpaque(false);
        jNumberPanel.setLayout(new java.awt.GridBagLayout());

        // The "3" is overwritten with the field's value, or emptied, once a number field is
        // configured.
        jNumberTextField.setText("3");
        jNumberTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jNumberTextField.setName(""); // NOI18N
        // Any key press, navigation keys included, marks the data as edited.
        jNumberTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jNumberTextFieldKeyPressed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jNumberPanel.add(jNumberTextField, gridBagConstraints);

        jNumberUnitsLabel.setText("m");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 10);
        jNumberPanel.add(jNumberUnitsLabel, gridBagConstraints);

        jDataPanel.add(jNumberPanel, "NumberData");

        jUnsupportedPropertyLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jUnsupportedPropertyLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/046.png"))); // NOI18N
        jUnsupportedPropertyLabel.setText("Uneditable Property");
        jUnsupportedPropertyLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jDataPanel.add(jUnsupportedPropertyLabel, "UnsupportedData");

        jPattern3DPanel.setLayout(new java.awt.BorderLayout());
        jDataPanel.add(jPattern3DPanel, "Pattern3DData");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(14, 14, 6, 6);
        add(jDataPanel, gridBagConstraints);

        jUsageLabel.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jUsageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        // Placeholder text; the selected accessor's usage text replaces it, or the label is hidden
        // when there is none.
        jUsageLabel.setText("<html><body>The default width of a river is 150m, of a canal is 60m, and of a stream is 10m.");
        jUsageLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jUsageLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 6, 4, 6);
        add(jUsageLabel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Configures the card panel for the selected DataAccessor; configureDataValues also calls it
     * with a null event after replacing the model.
     */
    private void jDataFieldComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jDataFieldComboBoxItemStateChanged
        if (interlock_datachanging) return;
        // evt is null when called directly after the combo box model has been replaced
        if (evt != null && evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) return;
        // An aggregate class with no editable fields leaves the cards as they were.
        if (jDataFieldComboBox.getItemCount() == 0) return;
        
        DataAccessor accessor = (DataAccessor)jDataFieldComboBox.getSelectedItem();
        // An identical accessor is skipped, so reselecting the same field, or the explicit call
        // after a model change whose item event already configured it, does not reload the value
        // or rebuild editors.
        if (accessor == accessor_currentlyconfigured) return; // already configured
        // The previous field's in-map editors are hidden first, so only the newly selected field's
        // editor can appear on the map.
        if (p3deditor != null) {
            p3deditor.setShowingInMapEditor(false);
        }
        if (templateFactoidEditor != null) {
            templateFactoidEditor.setShowingInMapEditor(false);
        }
        CardLayout layout = (CardLayout)jDataPanel.getLayout();
        interlock_datachanging=true;
        // Must be assigned before the switch, because setData(Pattern3D) in the pattern case reads
        // it to write the pattern into data and to pick the pattern constraints.
        accessor_currentlyconfigured = accessor;
        // Dispatch is on the lowercase simple class name of the value type, e.g. Double gives
        // "double" and Condition gives "condition", so a type with one of these simple names in
        // any package takes the same case.
        switch(accessor.type().getSimpleName().toLowerCase()) {
            case "number", "double", "integer", "long", "int", "float" -> {
                // Fields without units hide the label, and its text is emptied so no stale unit
                // remains.
                jNumberUnitsLabel.setVisible(accessor.units().isPresent());
                jNumberUnitsLabel.setText(accessor.units().orElse(""));
                try {
                    if (data == null) {
                        jNumberTextField.setText("");
                    } else {
                        // A NaN value, e.g. Double.NaN whose toString is "NaN", is shown as an
                        // empty field instead of the text "NaN".
                        if ("NaN".equals(accessor.value(data).toString())) {
                            jNumberTextField.setText("");
                        } else {
                            jNumberTextField.setText(accessor.value(data).toString());
                        }
                    }
                } catch (Exception ex) {
                    // If reading the value fails, the text field keeps its previous text while the
                    // number card is still shown.
                    ex.printStackTrace(); 
                }
                layout.show(jDataPanel, "NumberData");
            }
            case "condition", "elevation", "material", "gender" -> { // 'enum' is a reserved word
                // The raw cast lets the accessor's Class<?> reach the Enum-typed constructor;
                // object.type() is needed for the Condition filter, so object must be non-null
                // here.
                jEnumComboBox.setModel(new EnumDataModel((Class)accessor.type(), object.type())); // conditions are filtered by object type
                try {
                    if (data != null) {
                        // Selecting the value fires jEnumComboBoxItemStateChanged, which also
                        // flags an edit.
                        jEnumComboBox.setSelectedItem(accessor.value(data));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                layout.show(jDataPanel, "EnumData");
            }
            case "pattern3d", "deployment", "model" -> {
                Pattern3D pattern = null;
                // Null when the accessor carries no Pattern3DConstraints annotation; the null is
                // passed on to newPatternFor as it is.
                Relationship.Pattern3DConstraints constraints = accessor.annotation(Relationship.Pattern3DConstraints.class).orElse(null);
                // if the existing pattern is empty or missing, a new one is built for the constraints
                try {
                    if (data != null) pattern = (Pattern3D)accessor.value(data);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    Logger.getLogger(BasicDataEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
                // setData(Pattern3D) writes the chosen pattern into data through the accessor and
                // loads it into the sidebar editor, creating that editor the first time, so merely
                // selecting a field with an empty pattern stores a new pattern in data.
                setData((pattern == null || pattern.isEmpty()) ? Pattern3DValidator.newPatternFor(constraints, new ExternalConditions().type(object.type().shortName()).subtype(object.subtype() == null ? null : object.subtype().shortName()).date(dp.getCalendarDate())) : pattern);
                layout.show(jDataPanel, "Pattern3DData");
                // The in-map editor is shown only after the pattern card and editor exist.
                if (p3deditor != null) p3deditor.setShowingInMapEditor(true);
            }
            case "architecture" -> {
                Architecture architecture = null;
                // architecture stays null when there is no data yet
                try {
                    if (data != null) architecture = (Architecture)accessor.value(data);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    Logger.getLogger(BasicDataEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The architecture editor is created once and its content is replaced on every
                // selection, a null architecture included.
                configureArchitectureEditor();
                architectureEditor.architecture(architecture);
                layout.show(jDataPanel, "ArchitectureData");
            }
            case "list" -> {
                // Only additive factoid collections whose element type is MemberTemplate or a
                // subtype are editable; other lists show the unsupported card.
                if (accessor.isAdditiveFactoidCollection() && accessor.collectionElementType().filter(MemberTemplate.class::isAssignableFrom).isPresent()) {
                    configureTemplateFactoidEditor(accessor);
                    layout.show(jDataPanel, "TemplateFactoidData");
                    templateFactoidEditor.setShowingInMapEditor(true);
                } else {
                    layout.show(jDataPanel, "UnsupportedData");
                }
            }
            default -> {
                layout.show(jDataPanel, "UnsupportedData");
            }
        }
        // show the usage hint for the selected data field
        jUsageLabel.setVisible(accessor.usage().isPresent() && !accessor.usage().get().isEmpty());
        // The "<html><body>" prefix lets the label wrap long usage text.
        jUsageLabel.setText("<html><body>"+accessor.usage().orElse(""));
        // Switching fields counts as an edit and notifies the listener with this panel as the
        // event source.
        setDataEdits(true);
        // This second notification carries the accessor as its source, so a listener can tell a
        // field switch apart from a value edit.
        if (dataChangeListener != null) dataChangeListener.stateChanged(new javax.swing.event.ChangeEvent(accessor));
        interlock_datachanging=false;
    }//GEN-LAST:event_jDataFieldComboBoxItemStateChanged

    private void jNumberTextFieldKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jNumberTextFieldKeyPressed
        setDataEdits(true);
    }//GEN-LAST:event_jNumberTextFieldKeyPressed

    /**
     * Programmatic selections made while configuring fire here too, so they count as edits.
     */
    private void jEnumComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jEnumComboBoxItemStateChanged
        setDataEdits(true);
    }//GEN-LAST:event_jEnumComboBoxItemStateChanged
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox jDataFieldComboBox;
    private javax.swing.JPanel jDataPanel;
    private javax.swing.JComboBox jEnumComboBox;
    private javax.swing.JPanel jEnumPanel;
    private javax.swing.JPanel jNumberPanel;
    private javax.swing.JFormattedTextField jNumberTextField;
    private javax.swing.JLabel jNumberUnitsLabel;
    private javax.swing.JPanel jPattern3DPanel;
    private javax.swing.JLabel jRelationshipLabel;
    private javax.swing.JLabel jUnsupportedPropertyLabel;
    private javax.swing.JLabel jUsageLabel;
    // End of variables declaration//GEN-END:variables

    private Pattern3DSidebarEditor p3deditor = null; 
    
    /**
     * Created lazily by configureArchitectureEditor and kept for the life of the panel.
     */
    private ArchitectureEditor architectureEditor = null;
    /**
     * Replaced by configureTemplateFactoidEditor when the element type or the parent data instance
     * changes.
     */
    private TemplateFactoidEditor templateFactoidEditor = null;
    private Class<?> templateFactoidElementType = null; // to avoid unnecessary recreation of template factoid editor once already configured; store the ^ underlying element type
    private AggregateRelationship templateFactoidParent = null; // ^
    private boolean interlock_datachanging = false; // guards against re-entrant item events while reconfiguring
    private DataAccessor accessor_currentlyconfigured = null; // what the editor has already been configured for
    
    /**
     * Read for its type, subtype and stateOn when building patterns, enum models and templates.
     */
    private RRObject object = null;
    @Override public RRObject getObject() { return object; }
    @Override public final void setObject(RRObject object) { this.object = object; }
    
    private DisplayPosition dp;
    @Override public DisplayPosition getDisplayPosition() { return dp; }
    @Override public final void setDisplayPosition(DisplayPosition dp) { this.dp = dp; }
    
    /**
     * The number text field is the component setEditable always updates, so its state stands for
     * the whole editor and seeds sub-editors created later.
     */
    @Override public boolean isEditable() {
        return jNumberTextField.isEditable();
    }
    @Override public void setEditable(boolean isEditable) {
        jDataFieldComboBox.setEnabled(isEditable); // to avoid trying to switch editor components that will be disabled anyway
        jNumberTextField.setEditable(isEditable);
        jEnumComboBox.setEnabled(isEditable);
        // Sub-editors not created yet pick up the current state through isEditable when they are
        // built.
        if (architectureEditor != null) {
            architectureEditor.setArchitectureEditable(isEditable);
        }
        if (templateFactoidEditor != null) {
            templateFactoidEditor.setTemplateEditable(isEditable);
        }
    }
    
    /**
     * Set by key presses, enum selections, sub-editor edit events and every field switch;
     * hasDataEdits reports it.
     */
    private boolean dataEditsMade = false;
    @Override public boolean hasDataEdits() {
        return dataEditsMade;
    }
    /**
     * The listener is notified with this panel as source on each call, even when the flag value
     * does not change.
     */
    private void setDataEdits(boolean edit) {
        dataEditsMade = edit;
        if (dataChangeListener != null) {
            dataChangeListener.stateChanged(new ChangeEvent(this));
        }
    }
    
    private ChangeListener dataChangeListener = null;
    /**
     * There is one listener slot, so adding a listener replaces the previous one.
     */
    @Override public void addDataEditListener(ChangeListener listener) {
        dataChangeListener = listener;
    }
    @Override public void removeDataEditListener(ChangeListener listener) {
        dataChangeListener = null; // single observer only
    }
    
    @Override public String getDataName() {
        return jDataFieldComboBox.getSelectedItem().toString();
    }
    @Override public String getDataAsFactoidContent() {
        // Builds the factoid text from the visible card; each invalid case throws
        // IllegalArgumentException instead of returning partial text.
        DataAccessor accessor = (DataAccessor)jDataFieldComboBox.getSelectedItem();
        if (accessor.isDeprecated()) {
            throw new IllegalArgumentException("New factoids can not use the deprecated "+accessor.name()+" data field.");
        }
        // use the singular form where applicable
        String dataName = accessor.isAdditiveFactoidCollection() && accessor.name().endsWith("s") ? accessor.name().substring(0, accessor.name().length() - 1) : accessor.name();
        // written as [x] has [y] = [z]
        return "[%s] has %s = %s".formatted(
                rclass.getSimpleName(), dataName, switch(accessor.type().getSimpleName().toLowerCase()) {
                // Example: for a relationship class named X and a number field "width" with text
                // "12" this gives "[X] has width = 12"; an additive collection field named
                // "templates" is written with the singular "template".
                case "number", "double", "integer", "long", "int", "float" -> {
                    // Validation only decides whether to throw; the text is yielded as typed, not
                    // as the parsed number.
                    validateNumberTextField();
                    yield jNumberTextField.getText();
                }
                case "condition", "elevation", "material", "gender" -> {
                    // The enum constant's toString is lowercased, e.g. "Damaged" becomes
                    // "damaged".
                    yield jEnumComboBox.getSelectedItem().toString().toLowerCase();
                }
                case "pattern3d", "deployment", "model" -> {
                    // p3deditor exists once a pattern field has been selected, because that case
                    // calls setData(Pattern3D), which creates it.
                    yield p3deditor.pattern3D().toFactoidFormat();
                }
                case "architecture" -> {
                    yield architectureEditor.factoidValue();
                }
                case "list" -> {
                    // A list field that showed the unsupported card has no template editor and is
                    // rejected here.
                    if (templateFactoidEditor == null) throw new IllegalArgumentException("The " + rclass.getSimpleName() + " collection is invalid.");
                    yield templateFactoidEditor.factoidValue();
                }
                default ->
                    throw new IllegalArgumentException("The " + rclass.getSimpleName() + " data is invalid.");
            });
    }
    @Override public void setDataFromFactoidContent(String content, CalendarDate date) {
        // Null or empty content is rejected with IllegalArgumentException before any component
        // changes.
        if (content == null || content.length() == 0) throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
        try {
            jDataFieldComboBox.setVisible(true);
        } catch (Exception e) {
            jDataFieldComboBox.setVisible(false);
        }
    }
    @Override public CalendarDate getDateOfFactoidContent() {
        // With this value createData's condition fails, so no object state is queried while
        // creating data.
        return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }
    
    
    
    
    /**
     * Null until setData or getData; getData creates it on demand through createData.
     */
    private AggregateRelationship data = null;
    private Class<? extends Relationship> rclass; // relationship class whose aggregate data is edited
    @Override public Class<? extends Relationship> getRelationshipClass() { return rclass; }
    /**
     * Sets the Relationship class of the data being edited and configures the editable data fields of its aggregate data class.
     *
     * @param rclass
     *
     * @throws IllegalArgumentException
     */
    @Override public void setRelationshipClass(Class<? extends Relationship> rclass) throws IllegalArgumentException {
        // Passing the same class again keeps the current field list and selection.
        if (this.rclass == rclass) return;
        this.rclass = rclass;
        try {
            // The relationship class must carry an Aggregate annotation; without it the resulting
            // exception is logged, rclass stays assigned and the fields are not configured.
            Class<? extends AggregateRelationship> arclass = rclass.getAnnotation(Relationship.Aggregate.class).data();
            configureDataValues(arclass);
        } catch (Exception ex) {
            Logger.getLogger(BasicDataEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    @Override public AggregateRelationship getData() {
        // If createData fails it returns null, so data stays null and the next call tries again.
        if (data == null) data = createData();
        return data;
    }
    @Override public void setData(AggregateRelationship data) {
        this.data = data;
        // data must be non-null; the field list is rebuilt from the data's runtime class when it
        // differs from rclass.
        if (rclass != data.getClass()) configureDataValues(data.getClass());
    }
    public void setData(Appearance.HasPattern3DData p3dData) { 
        // Loads the pattern held by an appearance-bearing data object into the sidebar editor.
        setData(p3dData.pattern3D());
    }
    public void setData(Pattern3D p3dData) {
        // The external conditions are built first because the units context below adds to them
        // before they reach the editor.
        ExternalConditions ec = new ExternalConditions();
        ec.date(dp.getCalendarDate()).type(object.type().shortName()).subtype(object.subtype() != null ? object.subtype().shortName() : null);
        // The pattern is written back only when data exists and the configured field's type is
        // Pattern3D or a subtype.
        if (data != null && accessor_currentlyconfigured != null && Pattern3D.class.isAssignableFrom(accessor_currentlyconfigured.type())) { 
            try { 
                accessor_currentlyconfigured.value(data, p3dData);
                switch(data) { // units data adds its context to the external conditions
                    case StructureData sd ->    { }
                    // For units data, UnitsRenderer adds its context to ec, which the sidebar
                    // editor receives below.
                    case UnitsData ud ->        UnitsRenderer.addContext(ec, ud, object, dp.getCalendarDate());
                    case PhysiqueData pd ->     { }
                    default ->                  { }
                }
            } catch (ReflectiveOperationException | IllegalArgumentException e) { }
        }
        // Reflective failures above are ignored, so the pattern still loads into the editor even
        // when it was not stored in data.
        if (p3deditor == null) { // created once and reused
            p3deditor = new Pattern3DSidebarEditor(object, dp);
            // When the editor holds a different pattern object than data, by identity, setData
            // stores it in data and reloads the editor before the edit is flagged.
            p3deditor.addDataEditListener(event -> {
                // keep the relationship's data in step with the edited pattern
                if (data != null) {
                    AggregateRelationship data = this.data;
                    if (data instanceof Appearance.HasPattern3DData apdval && apdval.pattern3D() != p3deditor.pattern3D()) setData(p3deditor.pattern3D());
                }
                setDataEdits(true);
            });
            // inMapEditorListener may still be null here; addInMapEditorListener forwards a later
            // listener to this editor too.
            p3deditor.addInMapEditorListener(inMapEditorListener);
            jPattern3DPanel.add(p3deditor, BorderLayout.CENTER);
        }
        // Constraints come from the configured field's Pattern3DConstraints annotation when
        // present, otherwise from the object.
        if (accessor_currentlyconfigured == null) p3deditor.constraintsFromObject();
        else accessor_currentlyconfigured.annotation(Relationship.Pattern3DConstraints.class).ifPresentOrElse(p3deditor::constraints, p3deditor::constraintsFromObject);
        // The parent relationship, conditions and pattern are set in this order, with the pattern
        // last once its context is in place.
        p3deditor.parentRelationship(data);
        p3deditor.externalConditions(ec);
        p3deditor.pattern3D(p3dData);
    }
    
    private void configureDataValues(Class<? extends AggregateRelationship> rclass) {
        // The aggregate class must carry Icon and HistoricalMeaning annotations; a value ending in
        // ".svg" is loaded as a FlatSVGIcon, any other through Source.getIcon.
        jRelationshipLabel.setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg") ? new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value()) : new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
        jRelationshipLabel.setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value()); // the historical meaning for the relationship
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        DataAccessor toSelect = null;
        DataAccessor editFirst = null; // is there a field with factoid edit first?
        // Fields keep the order of listOfEditable; editFirst holds the first field annotated
        // EditFirst and toSelect the last featured one, e.g. A featured, B featured, C EditFirst
        // selects C, and without C selects B.
        for (DataAccessor datavalue : DataAccessor.listOfEditable(rclass)) { 
            model.addElement(datavalue);
            if (editFirst == null && datavalue.annotation(MetaDataAnnotations.EditFirst.class).isPresent()) editFirst = datavalue;
            if (datavalue.isFeatured()) toSelect = datavalue;
        }
        if (editFirst != null) toSelect = editFirst;
        jDataFieldComboBox.setModel(model);
        // With no editable fields the model is empty and JComboBox.setSelectedIndex(0) throws
        // IllegalArgumentException.
        if (toSelect != null) jDataFieldComboBox.setSelectedItem(toSelect);
        else jDataFieldComboBox.setSelectedIndex(0);
        // The explicit call configures the card even when setting the model or selection fired no
        // SELECTED item event.
        jDataFieldComboBoxItemStateChanged(null);
    }
    /**
     * Instantiates the aggregate data class named by rclass's Aggregate annotation, passing the
     * object to its constructor.
     */
    @Override public AggregateRelationship createData() {
        AggregateRelationship newData = null;
        Class<? extends AggregateRelationship> dataclass = null;
        try {
            dataclass = rclass.getAnnotation(Relationship.Aggregate.class).data();
            // getConstructor finds only a public constructor taking exactly an RRObject; if it is
            // missing or throws, the failure is logged and null is returned.
            Constructor<? extends AggregateRelationship> constructor = dataclass.getConstructor(RRObject.class);
            newData = constructor.newInstance(object);
        } catch (NullPointerException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException ex) {
            Logger.getLogger(BasicDataEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // Runs only when getDateOfFactoidContent returns a real date rather than one of the
            // two sentinels.
            if (getDateOfFactoidContent() != DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE && getDateOfFactoidContent() != DataEditor.PREFER_TO_USE_NO_DATE) {
                object.stateOn(getDateOfFactoidContent()).relationship(dataclass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newData;
    }
    public Pattern3D createPattern3DData() {
        // Keyed by object type and display date only; when the catalog has no default an empty
        // Pattern3D is returned.
        return AssetCatalog.getDefault(new ExternalConditions().type(object.type().shortName()).date(dp.getCalendarDate())).orElse(new Pattern3D());
    }
    private void configureTemplateFactoidEditor(DataAccessor accessor) {
        Class<?> elementType = accessor.collectionElementType().orElseThrow();
        // Reuse needs the same element type and the same data instance, compared by identity.
        if (templateFactoidEditor != null && templateFactoidElementType == elementType && templateFactoidParent == data) return;
        // The old editor is removed before the new one is added under the same card name.
        if (templateFactoidEditor != null) jDataPanel.remove(templateFactoidEditor);
        Relationship.Pattern3DConstraints constraints = accessor.annotation(Relationship.Pattern3DConstraints.class).orElse(null);
        MemberTemplate initialTemplate = null;
        try {
            // State is null when object or display position is missing; a DataException is logged
            // and the initial template stays null.
            State state = object != null && dp != null ? object.stateOn(dp.getCalendarDate()) : null;
            initialTemplate = TemplateFactoidEditor.newTemplateFor(state, data instanceof Appearance.HasArrangementData arrangement ? arrangement : null);
        } catch (DataException ex) { Logger.getLogger(BasicDataEditor.class.getName()).log(Level.WARNING, null, ex); }
        
        // UnitTemplate element types and their subtypes get a UnitTemplateEditor; every other
        // element type gets a MemberTemplateEditor.
        templateFactoidEditor = UnitsData.UnitTemplate.class.isAssignableFrom(elementType) ? new UnitTemplateEditor(object, dp, constraints, initialTemplate) : new MemberTemplateEditor(object, dp, constraints, initialTemplate);
        templateFactoidElementType = elementType;
        templateFactoidParent = data;
        templateFactoidEditor.addDataEditListener(event -> setDataEdits(true));
        templateFactoidEditor.addInMapEditorListener(inMapEditorListener); // the listener may still be null here
        // The new editor takes the panel's current editable state.
        templateFactoidEditor.setTemplateEditable(isEditable());
        jDataPanel.add(templateFactoidEditor, "TemplateFactoidData");
        jDataPanel.revalidate();
    }
    private void configureArchitectureEditor() {
        // Unlike the template editor it is never rebuilt; content is supplied by the caller on
        // each selection.
        if (architectureEditor != null) return;
        architectureEditor = new ArchitectureEditor();
        architectureEditor.setArchitectureEditable(isEditable());
        architectureEditor.addDataEditListener(event -> setDataEdits(true));
        jDataPanel.add(architectureEditor, "ArchitectureData");
        jDataPanel.revalidate();
    }
    
    
    /**
     * Parsing follows the default locale, e.g. under an English locale "1,500" parses as 1500.
     */
    private static NumberFormat format = NumberFormat.getInstance(); // default locale
    /**
     * Inner combo model listing enum constants in declaration order.
     */
    public class EnumDataModel extends DefaultComboBoxModel {
        public EnumDataModel(Class<? extends Enum> enumClass) {
            EnumSet.allOf(enumClass).forEach(v -> addElement(v));
        }
        /**
         * Only Condition is filtered by the object type; any other enum lists all its constants.
         */
        public EnumDataModel(Class<? extends Enum> enumClass, RRObjectType type) {
            // conditions are filtered by compatibility with the object type
            if (enumClass != Condition.class) EnumSet.allOf(enumClass).forEach(v -> addElement(v));
            else EnumSet.allOf(enumClass).stream().filter(c -> Condition.isCompatible((Condition)c, type)).forEach(v -> addElement(v));
        }
    }
    /**
     * Throws IllegalArgumentException for empty text or text starting with "-", e.g. "-3", before
     * parsing; rclass must be set for the message.
     */
    private void validateNumberTextField() {
        if (jNumberTextField.getText() == null || jNumberTextField.getText().length() == 0 || jNumberTextField.getText().startsWith("-"))
            throw new IllegalArgumentException("The " + rclass.getSimpleName() + " data is invalid.");
        // The text is parsed as a data factoid's value is read: trimmed, with a leading '~'
        // (approximate) skipped. NumberFormat.parse(String) reads the leading number, so "12abc"
        // parses as 12, and text with no leading number, such as "abc", is invalid.
        try {
            // The parsed value is discarded; only whether parsing throws matters, e.g. "~ 7.5"
            // becomes "7.5" and passes.
            format.parse(jNumberTextField.getText().trim().replaceFirst("^~\\s*", "")).intValue();
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("The " + rclass.getSimpleName() + " data is invalid.");
        }
    }
    
    // passes the listener from the user of the data editor directly along to the InMapEditor
    private ChangeListener inMapEditorListener = null;
    /**
     * When the configured field's type is exactly List.class and a template editor exists, it
     * answers; otherwise the pattern editor does, and false is returned when there is none.
     */
    @Override public synchronized boolean isShowingInMapEditor() {
        if (templateFactoidEditor != null && accessor_currentlyconfigured != null && accessor_currentlyconfigured.type() == List.class) return templateFactoidEditor.isShowingInMapEditor();
        if (p3deditor == null) return false;
        return p3deditor.isShowingInMapEditor();
    }
    @Override public synchronized void setShowingInMapEditor(boolean show) {
        // Uses the same routing as isShowingInMapEditor, so only one sub-editor receives the call.
        if (templateFactoidEditor != null && accessor_currentlyconfigured != null && accessor_currentlyconfigured.type() == List.class) { templateFactoidEditor.setShowingInMapEditor(show); return; }
        if (p3deditor == null) return;
        p3deditor.setShowingInMapEditor(show);
    }
    @Override public synchronized void addInMapEditorListener(ChangeListener cl) {
        // Stored so editors created later get it too, then forwarded to each sub-editor that
        // already exists.
        inMapEditorListener = cl;
        if (templateFactoidEditor != null) templateFactoidEditor.addInMapEditorListener(cl);
        if (p3deditor == null) return;
        p3deditor.addInMapEditorListener(cl);
    }

    @Override public synchronized InMapEditor getInMapEditor() {
        if (templateFactoidEditor != null && accessor_currentlyconfigured != null && accessor_currentlyconfigured.type() == List.class) return templateFactoidEditor.getInMapEditor();
        // Null when no pattern field has been selected yet.
        if (p3deditor == null) return null;
        return p3deditor.getInMapEditor();
    }
    @Override public List<Component> getToolbarTools() {
        if (templateFactoidEditor != null && accessor_currentlyconfigured != null && accessor_currentlyconfigured.type() == List.class) return templateFactoidEditor.getToolbarTools();
        // An empty list when no pattern editor exists yet.
        if (p3deditor == null) return List.of();
        return p3deditor.getToolbarTools();
    }

    
}
