/*
 * Builds a Swing table cell editor that chooses its editing widget from the runtime class of the
 * cell value, or from the declared type when the value is a reflective Field. The constructor
 * fills shared combo boxes and formatted fields once and makes each of them call stopCellEditing
 * when a selection or entry is made. getTableCellEditorComponent records the chosen widget or
 * dialog editor in jActive, and getCellEditorValue later reads the result back from whichever
 * widget jActive holds. The two calls therefore must happen in that order on the same instance,
 * because jActive is the only state connecting them.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.NumberFormatter;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.view.list.CitationCellRenderer;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.llm.Question;

/**
 *
 * A CellEditor that picks an editing component from the type of the cell value,
 * or from the declared type when the value is a {@link Field}.
 */
public class RecordFieldCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * The combo boxes and text fields are created once and reused for every cell this editor
     * opens; each edit only resets their selection or text.
     */
    JComboBox jBooleanComboBox = new JComboBox();
    JComboBox jTypeComboBox = new JComboBox();
    JComboBox jCitationComboBox = new JComboBox();
    JComboBox jLabelComboBox = new JComboBox();
    JComboBox jLabelDateComboBox = new JComboBox();
    JComboBox jVerbComboBox = new JComboBox();
    JComboBox jFieldTypeComboBox = new JComboBox();
    /**
     * Left null until enumEditor runs; each call replaces it with a fresh combo box, so it always
     * refers to the most recent enum edit.
     */
    JComboBox<Enum<?>> jEnumComboBox;
    JTextField jStringTextField = new JTextField();
    JTextField jCalendarDateTextField = new JTextField();
    /**
     * Built in the constructor, because each needs its own NumberFormatter configured there.
     */
    JFormattedTextField jIntegerTextField;
    JFormattedTextField jDoubleTextField;

    /** The component that was selected for editing (required by {@link #getCellEditorValue()}) */
    private JComponent jActive = null;

    /** Passed to the RecordPositionEditor */
    private final DataLayout.Field dlfield;
    /**
     * Both suppliers are read only when a record position dialog opens, so they reflect the layout
     * at edit time rather than at construction.
     */
    private final Supplier<Stream<DataLayout.Field>> linkableNamedFields;
    private final Supplier<List<Class<? extends RecordPosition>>> allowedPositions;

    public RecordFieldCellEditor(
            DataLayout.Field field,
            Supplier<Stream<DataLayout.Field>> linkableNamedFields,
            Supplier<List<Class<? extends RecordPosition>>> allowedPositions) {
        this.dlfield = field;
        this.linkableNamedFields = linkableNamedFields;
        this.allowedPositions = allowedPositions;

        // getCellEditorValue returns the selected Boolean item directly.
        jBooleanComboBox.addItem(true);
        jBooleanComboBox.addItem(false);
        jBooleanComboBox.addItemListener((e) -> stopCellEditing());

        final var jTypeBoxModel = new DefaultComboBoxModel<Object>();
        // The type list is read from the directory once, so types added after construction do not
        // appear.
        Directory.ObjectTypes.getAllInAlphabeticOrder().forEach((type) -> jTypeBoxModel.addElement(type));
        jTypeComboBox.setModel(jTypeBoxModel);
        jTypeComboBox.setRenderer(new TypeCellRenderer());
        jTypeComboBox.addItemListener((e) -> stopCellEditing());

        final var jVerbComboBoxModel = new DefaultComboBoxModel<Proposal.Verb>();

        Arrays.asList(Proposal.Verb.values()).forEach((verb) -> jVerbComboBoxModel.addElement(verb));
        jVerbComboBox.setModel(jVerbComboBoxModel);
        jVerbComboBox.addItemListener((e) -> stopCellEditing());

        final var jCitationBoxModel = new DefaultComboBoxModel<Object>();
        // The model order is two fixed citations, a separator element, then Wikipedia, then
        // database entries. The loop skips those three names plus "Constructor", so none of the
        // fixed entries is listed twice and "Constructor" is never offered.
        jCitationBoxModel.addElement(Citation.lookup("General Knowledge"));
        jCitationBoxModel.addElement(Citation.lookup("Educated Guess"));
        jCitationBoxModel.addElement(new JSeparator());
        jCitationBoxModel.addElement(Citation.lookup("Wikipedia"));
        for (final var c : Directory.getCurrentWorld().citationDatabase().getAll()) {
            if (!c.cite.equals("General Knowledge") && !c.cite.equals("Educated Guess") &&
                !c.cite.equals("Constructor") && !c.cite.equals("Wikipedia"))
                {
                    jCitationBoxModel.addElement(c);
                }
        }
        jCitationComboBox.setModel(jCitationBoxModel);
        jCitationComboBox.setRenderer(new CitationCellRenderer());
        jCitationComboBox.addItemListener((e) -> stopCellEditing());

        jLabelComboBox.setRenderer(new RecordCellRenderer_old());
        jLabelComboBox.addItemListener((e) -> stopCellEditing());
        jLabelDateComboBox.setRenderer(new RecordCellRenderer_old());
        jLabelDateComboBox.addItemListener((e) -> stopCellEditing());

        DefaultComboBoxModel jFieldTypeComboBoxModel = new DefaultComboBoxModel();
        // getClasses returns only public member classes. Only those carrying the WhenToUse
        // annotation become entries, and the entries are Class objects, which getCellEditorValue
        // hands back as they are.
        Arrays.stream(DataLayout.class.getClasses())
                .filter((nested) -> nested.isAnnotationPresent(MetaDataAnnotations.WhenToUse.class))
                .forEach((nested) -> jFieldTypeComboBoxModel.addElement(nested));

        jFieldTypeComboBox.setModel(jFieldTypeComboBoxModel);
        jFieldTypeComboBox.setRenderer(new RecordCellRenderer_old());
        jFieldTypeComboBox.addItemListener((e) -> stopCellEditing());
        jFieldTypeComboBox.addActionListener((e) -> stopCellEditing());

        jStringTextField.addActionListener((e) -> stopCellEditing());
        jCalendarDateTextField.addActionListener((e) -> stopCellEditing());

        // The locale's default number format is used. With invalid input disallowed, keystrokes
        // that would not parse are rejected. Committing on each valid edit lets getValue see the
        // typed number without waiting for focus loss.
        final var format = NumberFormat.getInstance();
        final var formatter = new NumberFormatter(format);
        formatter.setValueClass(Integer.class);
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        jIntegerTextField = new JFormattedTextField(formatter);

        final var f = NumberFormat.getInstance();
        final var fmt = new NumberFormatter(f);
        fmt.setValueClass(Double.class);
        fmt.setAllowsInvalid(false);
        fmt.setCommitsOnValidEdit(true);
        jDoubleTextField = new JFormattedTextField(fmt);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // These three locals are set only on the Field path and later steer the String branches
        // toward the dialog or the inline field.
        String meaningOfNull = null;
        boolean multilineText = false;
        Field propertyField = null;

        // For a Field, the declared type replaces the value, so the Class branch below picks an
        // empty editor for that type. For example, a field declared Class<? extends RRObjectType>
        // unwraps its wildcard upper bound and arrives at the switch as RRObjectType.class.
        if (value instanceof Field f) {
            propertyField = f;
            value = f.getType();
            // For Class fields, look at the generic type to find the class bound
            if (value == Class.class && f.getGenericType() instanceof ParameterizedType gpt) value = gpt;

            // Unwrap the first type argument of a parameterized type
            if (value instanceof ParameterizedType pt) {

                // Only a wildcard argument replaces value. A concrete argument such as Class<Foo>
                // leaves the ParameterizedType in place, and it reaches the default branch.
                if (pt.getActualTypeArguments() != null && pt.getActualTypeArguments().length > 0) {
                    var type = pt.getActualTypeArguments()[0];

                    // Unwrap a type if we have a wildcard (e.g., <? extends T>)
                    if (type instanceof WildcardType wt) {
                        if (wt.getUpperBounds() != null && wt.getUpperBounds().length > 0) {
                            type = wt.getUpperBounds()[0];
                        } else if (wt.getLowerBounds() != null && wt.getLowerBounds().length > 0) {
                            type = wt.getLowerBounds()[0];
                        } else {
                            // A null here makes the requireNonNull below throw
                            // NullPointerException, as it does for a null cell value.
                            type = null;
                        }
                        value = type;
                    }
                }
            }

            // The MeaningOfNull text is read into a local only; nothing later in this method
            // consumes it.
            if (f.isAnnotationPresent(MetaDataAnnotations.MeaningOfNull.class)) meaningOfNull = f.getAnnotation(MetaDataAnnotations.MeaningOfNull.class).value();
            if (f.isAnnotationPresent(DataLayout.MultilineText.class)) multilineText = true;
        }

        // Pattern cases are tested top to bottom. Proposal.Verb must come before Enum so that
        // verbs use the prebuilt verb combo rather than a fresh enum combo.
        final var defaultComponent = switch (Objects.requireNonNull(value)) {
            case Citation cite -> {
                jCitationComboBox.setSelectedItem(cite);
                yield jCitationComboBox;
            }
            case RRObjectType type -> {
                jTypeComboBox.setSelectedItem(type);
                yield jTypeComboBox;
            }
            case CalendarDate date -> {
                jCalendarDateTextField.setText(date.toString());
                yield jCalendarDateTextField;
            }
            // List and Map instances open a ListEditor dialog seeded with the existing collection;
            // the result is read back through its isList or isMap flag.
            case List list -> {
                ListEditor dialog = new ListEditor(list);
                yield dialog.showAsDialog("Edit List", table);
            }
            case Map map -> {
                ListEditor dialog = new ListEditor(map);
                yield dialog.showAsDialog("Edit Mapping", table);
            }
            case RecordPosition rp -> {
                // An existing position is edited together with the owning layout field and the
                // currently allowed position kinds.
                RecordPositionEditor dialog = new RecordPositionEditor(dlfield, rp, linkableNamedFields, allowedPositions.get());
                yield dialog.showAsDialog("Edit Input", table);
            }
            case Question q -> {
                QuestionEditor dialog = new QuestionEditor(q);
                yield dialog.showAsDialog("Edit Question", table);
            }
            case Proposal.Verb verb -> {
                jVerbComboBox.setSelectedItem(verb);
                yield jVerbComboBox;
            }
            // The declaring class is used instead of getClass, so constants with their own bodies
            // still list every constant of their enum.
            case Enum option -> enumEditor(option.getDeclaringClass(), option);
            case Class c -> {
                // Check for RRObjectType
                if (RRObjectType.class.isAssignableFrom(c)) {
                    try {
                        // Reads the public static TYPE field of the class. If reflection fails,
                        // the type combo is still returned, keeping whatever selection it had
                        // before.
                        final var type = (RRObjectType) c.getField("TYPE").get(null);
                        jTypeComboBox.setSelectedItem(type);
                        yield jTypeComboBox;
                    } catch (final Exception e) {
                        yield jTypeComboBox;
                    }
                }
                else if (c == CalendarDate.class || c == DateTimeFormatter.class) yield jCalendarDateTextField;
                else if (c == Citation.class) yield jCitationComboBox;
                else if (c == List.class || c == java.util.ArrayList.class) {
                    // An empty immutable list and an empty HashMap serve as starting contents when
                    // only the declared type is known.
                    ListEditor dialog = new ListEditor(List.of());
                    yield dialog.showAsDialog("Edit List", table);
                }
                else if (c == Map.class || c == HashMap.class) {
                    ListEditor dialog = new ListEditor(new HashMap());
                    yield dialog.showAsDialog("Edit Mapping", table);
                }
                else if (c == Question.class) {
                    QuestionEditor dialog = new QuestionEditor();
                    yield dialog.showAsDialog("Edit Question", table);
                }
                else if (c == RecordPosition.Field.class || c == RecordPosition.JSONKeyFromField.class) {
                    // Fields of these two position types may only receive one of these two kinds,
                    // instead of the full allowed list.
                    RecordPositionEditor dialog = new RecordPositionEditor(linkableNamedFields, List.of(RecordPosition.Field.class, RecordPosition.JSONKeyFromField.class));
                    yield dialog.showAsDialog("Edit Input", table);
                }
                else if (c == RecordPosition.class) {
                    RecordPositionEditor dialog = new RecordPositionEditor(linkableNamedFields, allowedPositions.get());
                    yield dialog.showAsDialog("Edit Input", table);
                }
                else if (c == DataSource.class) {
                    // A null result means no editor component is shown for this type.
                    yield null;
                }
                else if (c.isEnum()) yield enumEditor(c, null);
                else if (c == java.lang.Boolean.class) yield jBooleanComboBox;
                else if (c == java.lang.Integer.class) { jIntegerTextField.setText("0"); yield jIntegerTextField; }
                else if (c == java.lang.Float.class || c == java.lang.Double.class) { jDoubleTextField.setText("0"); yield jDoubleTextField; }
                else if (c == java.lang.String.class) {
                    // With an empty value the length and newline tests never match, so only the
                    // MultilineText annotation or the field name can select the dialog.
                    if (shouldUseStringEditor("", propertyField, multilineText)) {
                        StringEditor dialog = new StringEditor();
                        yield dialog.showAsDialog("Edit Text", table);
                    }
                    jStringTextField.setText("");
                    yield jStringTextField;
                }
                else yield null;
            }
            // The boolean is mapped to the canonical constants so that it equals one of the two
            // items added in the constructor.
            case java.lang.Boolean b -> { jBooleanComboBox.setSelectedItem(b ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE); yield jBooleanComboBox; }
            case java.lang.Integer i -> { jIntegerTextField.setText(i.toString()); yield jIntegerTextField; }
            // The Double is set as the value, not as text, so the formatter renders it in the
            // locale format.
            case java.lang.Double d -> { jDoubleTextField.setValue(d); yield jDoubleTextField; }
            case java.lang.String s -> {
                // Text containing a newline or longer than ten characters goes to the dialog. For
                // example, "hello world" has 11 characters and opens StringEditor, while "hello"
                // stays inline.
                if (shouldUseStringEditor(s, propertyField, multilineText)) {
                    StringEditor dialog = new StringEditor(s);
                    yield dialog.showAsDialog("Edit Text", table);
                }
                jStringTextField.setText(s);
                // A value starting with "<grey>" opens the inline field empty. Such a value is
                // only seen here when it is at most ten characters, because longer ones were sent
                // to the dialog above.
                if (s.startsWith("<grey>")) jStringTextField.setText("");
                yield jStringTextField;
            }
            default -> null;
        };

        // Remembered so that getCellEditorValue knows which widget to read. A null here makes
        // getCellEditorValue return null.
        jActive = defaultComponent;

        // If we have a dialog bound editor, just display nothing
        if (jActive instanceof ListEditor) return new JLabel();

        // Otherwise edit in place with the chosen component
        return jActive;
    }

    @Override
    public boolean stopCellEditing() {
        // Delegates to AbstractCellEditor, which notifies the table's listeners. The table then
        // calls getCellEditorValue.
        return super.stopCellEditing();
    }

    /**
     * @return <b>a</b> value. Format depends on the currently active {@link #jActive}.
     */
    @Override
    public Object getCellEditorValue() {
        // Identity comparisons against the shared widgets decide the result type: text, Integer,
        // Double, Boolean, citation, verb, enum constant or layout class.
        if (jActive == jStringTextField) return jStringTextField.getText();
        if (jActive == jIntegerTextField) return jIntegerTextField.getValue();
        if (jActive == jDoubleTextField) return jDoubleTextField.getValue();
        if (jActive == jBooleanComboBox) return jBooleanComboBox.getSelectedItem();
        if (jActive == jTypeComboBox) return jTypeComboBox.getSelectedItem().getClass();
        if (jActive == jCitationComboBox) return jCitationComboBox.getSelectedItem();
        // Both parsers receive the raw text. fromString2 is evaluated eagerly on every call and is
        // used only when fromString yields an empty Optional.
        if (jActive == jCalendarDateTextField) return CalendarDate.fromString(jCalendarDateTextField.getText()).orElse(CalendarDate.fromString2(jCalendarDateTextField.getText()));
        if (jActive == jVerbComboBox) return jVerbComboBox.getSelectedItem();
        if (jActive == jEnumComboBox) return jEnumComboBox.getSelectedItem();
        if (jActive == jFieldTypeComboBox) return jFieldTypeComboBox.getSelectedItem();

        // A ListEditor returns its data directly in list mode or converts it with toMap in map
        // mode. If neither flag is set, the checks fall through and return null.
        if (jActive instanceof ListEditor le && le.isList) return le.data;
        if (jActive instanceof ListEditor le && le.isMap) return le.toMap();

        // Dialog editors are asked for their finished object: a RecordPosition, a Question or the
        // edited text.
        if (jActive instanceof RecordPositionEditor rpe) return rpe.getRecordPosition();

        if (jActive instanceof QuestionEditor qe) return qe.getQuestion();
        if (jActive instanceof StringEditor se) return se.getText();

        return null;
    }

    private JComboBox<Enum<?>> enumEditor(final Class<?> type, final Enum<?> selected) {
        // A new box per call keeps action listeners from piling up on one component. A null
        // selected value leaves the box with no selection.
        jEnumComboBox = new JComboBox<>();
        for (final var option : type.getEnumConstants()) jEnumComboBox.addItem((Enum<?>) option);
        jEnumComboBox.setSelectedItem(selected);
        jEnumComboBox.addActionListener((e) -> stopCellEditing());
        return jEnumComboBox;
    }

    /**
     * Determines if we should use the multi-line {@link StringEditor} instead
     * of the standard JTextField.
     */
    private boolean shouldUseStringEditor(String value, Field propertyField, boolean multilineText) {
        // 1. Explicit @MultilineText annotation
        if (multilineText) return true;

        // 2. Content-based heuristic
        if (value != null && (value.contains("\n") || value.length() > 10)) return true;

        // 3. If no property field to inspect, we can't use naming heuristics
        if (propertyField == null) return false;

        // 4. Property name heuristic
        var name = propertyField.getName().toLowerCase();
        // The name is lowercased before the substring tests, so a field named userPrompt or
        // contextText matches, through "prompt" and "text".
        return name.contains("description") || name.contains("message") || name.contains("notes") ||
                name.contains("prompt") || name.contains("query") || name.contains("question") ||
                name.contains("request") || name.contains("summary") || name.contains("text");
    }
}
