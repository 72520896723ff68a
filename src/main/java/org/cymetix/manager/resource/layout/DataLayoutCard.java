/*
 * Builds a Swing card that shows one layout field and edits its public members by reflection. The
 * constructor assembles a header, a description, suggestion rows and a two-column property table,
 * then showField fills them from the current field. Choosing a type in the combo box replaces a
 * draft with a new instance, shows it again and passes it to the add listeners. The table model
 * reads and writes the field's members reflectively, with row 0 standing for the input position,
 * and each successful edit runs the save listeners. Clicking the card toggles its highlight, and
 * the highlight listeners hear of it only when it turns on.
 */
package org.cymetix.manager.resource.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.resource.layout.edit.RecordFieldCellEditor;
import org.cymetix.manager.resource.layout.edit.RecordFieldCellMoreInfoDialog;

/**
 * Card-like component for one field of a {@link DataLayout}: its type, what it is for, the
 * suggestions about it, and a table of its properties (its input position first). A card for a
 * {@link DataLayout.DraftField} offers the field types; choosing one makes the field, which the add
 * listeners then put in the layout.
 */
public class DataLayoutCard extends JPanel {

    private static final Color BACKGROUND = Color.WHITE;
    /**
     * Border colour while highlighted; setHighlighted switches between this and light grey, the
     * same grey the constructor starts with.
     */
    private static final Color HIGHLIGHT = Color.ORANGE;

    /**
     * Not final: chooseFieldType swaps a draft for the chosen field. The remove button, the cell
     * editors and the table model read this at call time, so after a swap they all see the new
     * field.
     */
    private DataLayout.Field field;
    private boolean highlighted = false;

    /**
     * Starts as an empty supplier so that getLinkedFields and the editors work before a setter
     * runs. The supplier is called on each use, so the list stays current as the layout changes.
     */
    private Supplier<Stream<DataLayout.Field>> linkableNamedFields = Stream::empty;
    /**
     * Starts empty. The value editor reads it through a lambda, so even editors built earlier see
     * whatever setAllowedRecordPositions stores later.
     */
    private List<Class<? extends RecordPosition>> allowedRecordPositions = List.of();

    /**
     * Save listeners run after each property edit that succeeds. Add listeners get a draft's newly
     * chosen field, remove listeners get the current field when the remove button is pressed, and
     * highlight listeners get this card.
     */
    private final List<Runnable> saveListeners = new ArrayList<>();
    private final List<Consumer<DataLayout.Field>> addListeners = new ArrayList<>();
    private final List<Consumer<DataLayout.Field>> removeListeners = new ArrayList<>();
    private final List<Consumer<DataLayoutCard>> highlightListeners = new ArrayList<>();

    private final JPanel jHeaderPanel = new JPanel(new BorderLayout(4, 0));
    private final JLabel jTypeLabel = new JLabel();
    private final JComboBox<Object> jFieldTypeComboBox = new JComboBox<>();
    private final JButton jRemoveButton = new JButton("\u00d7");
    private final JLabel jDescriptionLabel = new JLabel();
    private final JPanel jSuggestionPanel = new JPanel();
    private final PropertyTableModel propertyModel = new PropertyTableModel();
    /**
     * getCellEditor is overridden so that each edit gets a new editor bound to the field as it is
     * at that moment, rather than one built at construction.
     */
    private final JTable jPropertyTable = new JTable(propertyModel) {
        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            // Built on first edit: the value editor reads the world's citations.
            if (column == 0) return new RecordFieldCellMoreInfoDialog(field);
            // Column 1 edits the value itself. Positions are passed as a supplier so the editor
            // reads the list that was stored last.
            return new RecordFieldCellEditor(field, linkableNamedFields, () -> allowedRecordPositions);
        }
    };

    public DataLayoutCard(DataLayout.Field field) {
        // A null field fails here, before showField can dereference it.
        this.field = Objects.requireNonNull(field);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(BACKGROUND);
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2));

        jHeaderPanel.setOpaque(false);
        jHeaderPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 4));
        jTypeLabel.setFont(jTypeLabel.getFont().deriveFont(java.awt.Font.BOLD));
        jRemoveButton.setToolTipText("Remove this field from the layout.");
        jRemoveButton.setBorderPainted(false);
        jRemoveButton.setContentAreaFilled(false);
        // Reads this.field when clicked, so after a type choice the remove listeners get the
        // chosen field and not the draft.
        jRemoveButton.addActionListener(evt -> removeListeners.forEach(l -> l.accept(this.field)));
        jHeaderPanel.add(jRemoveButton, BorderLayout.LINE_END);

        // The field types to choose from are the public nested classes of DataLayout marked
        // WhenToUse, as in the old editor.
        DefaultComboBoxModel<Object> types = new DefaultComboBoxModel<>();
        // The prompt sits at index 0 and is a String, so the action listener below ignores it.
        types.addElement("Select a data type...");
        // Abstract classes are skipped because chooseFieldType creates the choice through its
        // public no-argument constructor.
        Arrays.stream(DataLayout.class.getClasses())
            .filter(c -> c.isAnnotationPresent(MetaDataAnnotations.WhenToUse.class))
            .filter(c -> DataLayout.Field.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
            .forEach(types::addElement);
        jFieldTypeComboBox.setModel(types);
        jFieldTypeComboBox.setRenderer(new DefaultListCellRendererForClasses());
        jFieldTypeComboBox.addActionListener(evt -> {
            // Only Class entries act, so selecting the prompt changes nothing.
            if (jFieldTypeComboBox.getSelectedItem() instanceof Class<?> c)
                chooseFieldType(c);
        });

        jDescriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 6, 8));
        jDescriptionLabel.setForeground(Color.DARK_GRAY);

        jSuggestionPanel.setLayout(new BoxLayout(jSuggestionPanel, BoxLayout.Y_AXIS));
        jSuggestionPanel.setOpaque(false);

        // Without a header, column 0 carries the row names instead.
        jPropertyTable.setTableHeader(null);
        jPropertyTable.setRowHeight(22);
        jPropertyTable.setDefaultRenderer(Object.class, new PropertyValueRenderer());

        add(jHeaderPanel);
        add(jDescriptionLabel);
        add(jSuggestionPanel);
        add(jPropertyTable);
        // A Y-axis BoxLayout places children by their alignmentX, so giving every child the same
        // left alignment keeps their edges lined up. The cast holds because every child added
        // above is a JComponent.
        for (Component c : getComponents())
            ((javax.swing.JComponent) c).setAlignmentX(LEFT_ALIGNMENT);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Each click flips the highlight and asks for notification, but listeners hear
                // only when the highlight turns on.
                setHighlighted(!highlighted, true);
            }
        });

        // Must come after the components are added, since it swaps the header's centre component
        // and refreshes the table.
        showField();
    }

    /**
     * Puts the field's type, description and properties on the card.
     */
    private void showField() {
        // BorderLayout keeps one component in CENTER, so both candidates are removed first.
        // Removing one that is not present has no effect, which makes this step safe to repeat.
        jHeaderPanel.remove(jTypeLabel);
        jHeaderPanel.remove(jFieldTypeComboBox);
        if (field instanceof DataLayout.DraftField) {
            jHeaderPanel.add(jFieldTypeComboBox, BorderLayout.CENTER);
            jDescriptionLabel.setText("<html><body style='width:200px'>Select a data type for this field.");
        } else {
            // When label is set, the short type name is appended in brackets; for example, a class
            // named DateField adds " (Date)". Without a label only knownAs() is shown.
            jTypeLabel.setText(field.knownAs() + (field.label == null ? "" : " (" + typeName(field.getClass()) + ")"));
            jHeaderPanel.add(jTypeLabel, BorderLayout.CENTER);
            MetaDataAnnotations.WhenToUse when = field.getClass().getAnnotation(MetaDataAnnotations.WhenToUse.class);
            // The fixed body width makes the label wrap. A class without WhenToUse gets an empty
            // description.
            jDescriptionLabel.setText(when == null ? "" : "<html><body style='width:200px'>" + when.value());
        }
        // Rebuilds the property rows before revalidating, so the table's height matches the new
        // field.
        propertyModel.refresh();
        revalidate();
        repaint();
    }

    /**
     * A draft becomes a field of the chosen class that keeps the draft's input position; a draft
     * with none leaves the position the chosen class gives itself (a Global one, for example).
     */
    private void chooseFieldType(Class<?> c) {
        try {
            // Needs a public no-argument constructor. Otherwise the reflective failure is caught
            // below, and the card stays a draft with nothing sent to the listeners.
            DataLayout.Field chosen = (DataLayout.Field) c.getConstructor().newInstance();
            // Position is copied only when the draft has one; pixelposition is always copied, null
            // included.
            if (field.position != null) chosen.from(field.position);
            chosen.pixelposition = field.pixelposition;
            // The field is replaced before showField and before the listeners run, so both the
            // display and getDataField reflect the chosen field.
            this.field = chosen;
            showField();
            // Resizes the card itself, since the new header and property rows change its preferred
            // height.
            setSize(getPreferredSize());
            addListeners.forEach(l -> l.accept(chosen));
        } catch (ReflectiveOperationException ex) {
            ex.printStackTrace();
        }
    }

    private static String typeName(Class<?> c) {
        // Removes every "Field" in the simple name; for example, DateField becomes "Date" and
        // TypeGlobalField becomes "TypeGlobal".
        return c.getSimpleName().replace("Field", "");
    }

    public DataLayout.Field getDataField() {
        return field;
    }

    /**
     * Shows a suggestion about this field, with a button that dismisses it.
     */
    public void addSuggestion(DataLayout.Suggestion suggestion, Runnable dismiss) {
        JPanel row = new JPanel(new BorderLayout(4, 0));
        // Error suggestions get a red background and every other suggestion a pale yellow one.
        row.setBackground(suggestion instanceof DataLayout.Error ? new Color(255, 153, 153) : new Color(255, 255, 204));
        row.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 2));
        row.add(new JLabel("<html><body style='width:190px'>" + suggestion.suggestion), BorderLayout.CENTER);
        JButton dismissButton = new JButton("\u00d7");
        dismissButton.setToolTipText("Dismiss this suggestion.");
        dismissButton.setBorderPainted(false);
        dismissButton.setContentAreaFilled(false);
        // Removes this row, runs the dismiss callback if one was given, then shrinks the card's
        // height while keeping its width.
        dismissButton.addActionListener(evt -> {
            jSuggestionPanel.remove(row);
            if (dismiss != null) dismiss.run();
            setSize(getWidth(), getPreferredSize().height);
            revalidate();
            repaint();
        });
        row.add(dismissButton, BorderLayout.LINE_END);
        row.setAlignmentX(LEFT_ALIGNMENT);
        jSuggestionPanel.add(row);
        revalidate();
    }

    public void addSaveListener(Runnable listener) {
        saveListeners.add(listener);
    }

    public void addAddListener(Consumer<DataLayout.Field> listener) {
        addListeners.add(listener);
    }

    public void addRemoveListener(Consumer<DataLayout.Field> listener) {
        removeListeners.add(listener);
    }

    /**
     * The listener is told which card was highlighted.
     */
    public void addHighlightListener(Consumer<DataLayoutCard> listener) {
        highlightListeners.add(listener);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * @param notify whether the highlight listeners are told of a new highlight
     */
    public void setHighlighted(boolean highlighted, boolean notify) {
        // The border is rebuilt on every call, whether or not the state changed.
        this.highlighted = highlighted;
        setBorder(BorderFactory.createLineBorder(highlighted ? HIGHLIGHT : Color.LIGHT_GRAY, 2));
        // Turning the highlight off never notifies, and passing notify as false lets a caller set
        // it without calling the listeners.
        if (highlighted && notify)
            highlightListeners.forEach(l -> l.accept(this));
        repaint();
    }

    /**
     * The named fields that this field's input and properties may refer to, read on each use.
     */
    public void setLinkableNamedFields(Supplier<Stream<DataLayout.Field>> linkableNamedFields) {
        this.linkableNamedFields = linkableNamedFields;
    }

    public void setAllowedRecordPositions(List<Class<? extends RecordPosition>> positions) {
        this.allowedRecordPositions = positions;
    }

    public void setPropertiesVisible(boolean visible) {
        // Suggestions are hidden and shown together with the property table.
        jPropertyTable.setVisible(visible);
        jSuggestionPanel.setVisible(visible);
        revalidate();
    }

    public void setDescriptionVisible(boolean visible) {
        jDescriptionLabel.setVisible(visible);
        revalidate();
    }

    /**
     * The named fields whose labels this field's text properties name, such as the date field of
     * a field with a date, or the inputs of a multi-input field.
     */
    public List<DataLayout.Field> getLinkedFields() {
        // Collects every String property except label, plus the String elements of List
        // properties. A linkable field matches when its label is among them; for example, a
        // property holding "Birth date" links the field labelled "Birth date".
        List<String> names = new ArrayList<>();
        for (Field property : properties()) {
            try {
                // A property that cannot be read is skipped rather than failing the whole lookup.
                Object value = property.get(field);
                if (value instanceof String s && !property.getName().equals("label")) names.add(s);
                if (value instanceof List<?> list) list.stream().filter(o -> o instanceof String).forEach(o -> names.add((String) o));
            } catch (IllegalAccessException ignored) {
            }
        }
        // Compares by identity, so the card's own field is never among its links, and unlabelled
        // fields never match.
        return linkableNamedFields.get()
            .filter(f -> f != field && f.label != null && names.contains(f.label))
            .toList();
    }

    /**
     * The field's public instance members other than its position, with the label first.
     */
    private List<Field> properties() {
        List<Field> list = new ArrayList<>();
        // getFields returns public fields, inherited ones included. Static and final members are
        // skipped because the table sets its values per instance.
        for (Field f : field.getClass().getFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            // Both positions are left out because row 0 shows position; pixelposition is never
            // offered for editing.
            if (f.getName().equals("position") || f.getName().equals("pixelposition")) continue;
            // Inserting at index 0 puts label in row 1, whatever order getFields reports.
            if (f.getName().equals("label")) list.add(0, f);
            else list.add(f);
        }
        return list;
    }

    /**
     * Row 0 is the input position ("input"); the other rows are the field's properties. A property
     * without a value shows its declared type to its editor.
     */
    private class PropertyTableModel extends AbstractTableModel {
        /**
         * Empty until refresh runs. Refresh must follow every change of field, because the rows
         * hold Field objects of the old class.
         */
        private List<Field> rows = List.of();

        void refresh() {
            rows = field instanceof DataLayout.DraftField ? List.of() : properties();
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            // The extra row is the input row. A draft shows no rows at all, not even the input
            // row.
            return field instanceof DataLayout.DraftField ? 0 : rows.size() + 1;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Column 0 is editable too: its editor is the more-info dialog, and setValueAt ignores
            // column 0.
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (row == 0) {
                if (column == 0) return "input";
                // An unset position returns the Field object for position, so the renderer shows
                // "(not set)" and the editor can read the declared type.
                return field.position != null ? field.position : positionField();
            }
            Field property = rows.get(row - 1);
            if (column == 0) return property.getName();
            try {
                Object value = property.get(field);
                // A null value comes back as the Field itself for the same reason as row 0.
                return value != null ? value : property;
            } catch (IllegalAccessException ex) {
                return property;
            }
        }

        private Field positionField() {
            try {
                return DataLayout.Field.class.getField("position");
            } catch (NoSuchFieldException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // A null value is ignored, so no property can be cleared to null through the table.
            if (column == 0 || value == null) return;
            try {
                if (row == 0) {
                    if (value instanceof RecordPosition p) field.position = p;
                } else {
                    Field property = rows.get(row - 1);
                    Class<?> type = property.getType();
                    // Text is converted by declared type: a CalendarDate that cannot be parsed
                    // becomes null, "42" becomes 42 for an int, and "1.5" becomes 1.5 for a
                    // double. Text that is not a number throws, and the catch below handles it.
                    if (value instanceof String s && type == CalendarDate.class)
                        property.set(field, CalendarDate.fromString(s).orElse(null));
                    else if (value instanceof String s && (type == int.class || type == Integer.class))
                        property.set(field, Integer.valueOf(s));
                    else if (value instanceof String s && (type == double.class || type == Double.class))
                        property.set(field, Double.valueOf(s));
                    else if (value instanceof Class<?> c && !type.isAssignableFrom(Class.class))
                        property.set(field, c.getField("TYPE").get(null));
                    else
                        property.set(field, value);
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // On failure the row is not repainted and the save listeners do not run.
                ex.printStackTrace();
                return;
            }
            // The row is repainted first, and then the save listeners run with the new value
            // already in place.
            fireTableRowsUpdated(row, row);
            saveListeners.forEach(Runnable::run);
        }
    }

    /**
     * Shows a property name in grey, and a value as text; an unset value reads "(not set)".
     */
    private class PropertyValueRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // For example, a Field shows as "(not set)" and DateField.class shows as "Date"; any
            // other value is passed through unchanged.
            Object shown = value instanceof Field ? "(not set)" : value instanceof Class<?> c ? typeName(c) : value;
            Component c = super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
            // Selected cells keep the table's selection colours; otherwise names and unset values
            // are grey and set values are black.
            if (!isSelected) c.setForeground(column == 0 || value instanceof Field ? Color.GRAY : Color.BLACK);
            return c;
        }
    }

    /**
     * Lists field classes by their short type name.
     */
    private static class DefaultListCellRendererForClasses extends javax.swing.DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            return super.getListCellRendererComponent(list, value instanceof Class<?> c ? typeName(c) : value,
                    index, isSelected, cellHasFocus);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Sets a floor of 250 pixels on the width; the height is left unchanged.
        return new Dimension(Math.max(250, d.width), d.height);
    }
}
