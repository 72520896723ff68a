/*
 * Swing form that edits one Architecture through reflection over its public instance fields. The
 * constructor builds a two-column grid with the catalog selector first and then one editor per
 * field, chosen by the field's name and type. Editor listeners write each change straight into a
 * private working copy, then call markCustom and notify the single change listener. The
 * configuring flag is raised whenever code rather than the user sets widget state, so listeners
 * ignore those events. Loading via architecture(Architecture) either links the form to a matching
 * catalog preset or treats the value as Custom.
 */
package org.cymetix.manager.object.edit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.ArchitectureCatalog;
import org.cymetix.api.data.element3d.Asset;
import org.cymetix.api.data.material.Material;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

/**
 * Architecture edit form.
 *
 * <p>The selector is backed by the API's {@link ArchitectureCatalog}. Asset/material properties use
 * categorized combo boxes. Factoid values use the {@link Architecture#toFactoidFormat()} serialization.</p>
 */
public final class ArchitectureEditor extends JPanel
{
    /**
     * Sentinel entries placed at the top of combo models; toString supplies the visible label, and
     * UNSPECIFIED maps to a null property value.
     */
    private enum Choice
    {
        CUSTOM("Custom"),
        UNSPECIFIED("Unspecified");

        private final String label;

        Choice(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * Keys are field names that get a material combo, and values are the Material category used to
     * filter its items; configureEditor also uses the keys to route these fields through
     * selectMaterial.
     */
    private static final Map<String, String> MATERIAL_CATEGORIES = Map.of(
        "wallFinishId", "walls",
        "windowStyleId", "windows",
        "doorStyleId", "doors",
        "roofFinishId", "roofs"
    );

    /**
     * Field name to editor widget, in insertion order; "name" maps to the catalog selector, and
     * "conditions" is looked up by name in several places.
     */
    private final Map<String, JComponent> propertyEditors;
    private final JComboBox<Object> architectureSelector;

    /**
     * Working copy owned by this form; every editor writes into it in place, so callers get copies
     * of it, never this instance.
     */
    private Architecture architecture;
    /**
     * The catalog instance currently selected, compared by identity; null means the form is in
     * Custom mode.
     */
    private Architecture selectedCatalogArchitecture;
    private ChangeListener dataChangeListener;
    /**
     * True while code is pushing values into widgets, so listeners can tell these events apart
     * from user edits.
     */
    private boolean configuring;
    private boolean editable = true;

    public ArchitectureEditor()
    {
        // The selector must exist before buildPropertyGrid, which registers it under "name";
        // architecture(null) then leaves the form in Custom mode with every editor synced to the
        // working copy.
        super(new GridBagLayout());
        propertyEditors = new LinkedHashMap<>();
        architecture = new Architecture("Custom");
        setOpaque(false);
        architectureSelector = createArchitectureSelector();

        buildPropertyGrid();

        architecture(null);
    }

    private void buildPropertyGrid()
    {
        int row = 0;

        propertyEditors.put("name", architectureSelector);
        addPropertyRow("Architecture", architectureSelector, row++);

        // Rows follow the order getFields returns, which the JDK does not fix; static fields and
        // "name" are skipped because name is edited through the selector.
        for (Field field : Architecture.class.getFields())
        {
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("name"))
            {
                continue;
            }

            var editor = createEditor(field);
            if (editor == null)
            {
                continue;
            }

            propertyEditors.put(field.getName(), editor);
            // The wallFinishId row gets a 15-pixel top inset instead of 3, which opens a visible
            // gap above it.
            addPropertyRow(propertyLabel(field.getName()), editor, row++, field.getName().equals("wallFinishId") ? 15 : 3);
        }

        // An empty panel in the last row takes all spare vertical space (weighty 1), keeping the
        // property rows packed at the top.
        var glue = new GridBagConstraints();
        glue.gridx = 0;
        glue.gridy = row;
        glue.gridwidth = 2;
        glue.weighty = 1;
        glue.fill = GridBagConstraints.VERTICAL;
        add(new JPanel(), glue);
    }

    private void addPropertyRow(String label, JComponent editor, int row)
    {
        addPropertyRow(label, editor, row, 3);
    }

    /**
     * Column 0 holds a right-aligned label and column 1 an editor that stretches horizontally;
     * topInset applies to both cells so they stay aligned.
     */
    private void addPropertyRow(String label, JComponent editor, int row, int topInset)
    {
        var labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = GridBagConstraints.LINE_END;
        labelConstraints.insets = new Insets(topInset, 6, 3, 8);
        add(new JLabel(label + ":"), labelConstraints);

        var editorConstraints = new GridBagConstraints();
        editorConstraints.gridx = 1;
        editorConstraints.gridy = row;
        editorConstraints.weightx = 1;
        editorConstraints.fill = GridBagConstraints.HORIZONTAL;
        editorConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        editorConstraints.insets = new Insets(topInset, 0, 3, 6);
        add(editor, editorConstraints);
    }

    /**
     * Items are Custom, a separator, then each catalog preset; picking the separator just
     * reselects whatever configureCatalogSelection says is current.
     */
    private JComboBox<Object> createArchitectureSelector()
    {
        var model = new DefaultComboBoxModel<Object>();
        model.addElement(Choice.CUSTOM);
        model.addElement(new JSeparator());
        ArchitectureCatalog.getArchitectures().forEach(model::addElement);

        var selector = new JComboBox<Object>(model);
        selector.setRenderer(new ArchitectureValueRenderer());
        selector.addActionListener(event ->
        {
            if (configuring)
            {
                return;
            }

            var selected = selector.getSelectedItem();
            if (selected instanceof JSeparator)
            {
                configureCatalogSelection();
                return;
            }

            if (selected instanceof Architecture preset)
            {
                // Reselecting the preset that is already linked does nothing, so the working copy
                // is not reset.
                if (selectedCatalogArchitecture == preset)
                {
                    return;
                }

                selectedCatalogArchitecture = preset;
                // A copy is taken so later set() calls write to it and never to the catalog's own
                // instance.
                architecture = Architecture.copy(preset);
            }
            else
            {
                // Choosing Custom while already Custom keeps the user's edits; choosing it from a
                // preset discards the preset's values and starts from a fresh Architecture.
                if (selectedCatalogArchitecture == null)
                {
                    return;
                }

                selectedCatalogArchitecture = null;
                architecture = new Architecture("Custom");
            }

            configurePropertyEditors();
            fireDataChanged();
        });
        return selector;
    }

    /**
     * Name-based checks run before type checks so material and categorical fields get combos
     * instead of a free text field; any type not matched falls through to a read-only text field.
     */
    private JComponent createEditor(Field field)
    {
        var materialCategory = MATERIAL_CATEGORIES.get(field.getName());
        if (materialCategory != null)
        {
            return createMaterialEditor(field, materialCategory);
        }
        if (isCategoricalId(field.getName()))
        {
            return createCategoricalEditor(field);
        }
        if (field.getType() == String.class)
        {
            return createTextEditor(field);
        }
        // Covers boxed Number subclasses and the numeric primitives; boolean is handled further
        // down, and char falls through to the read-only field.
        if (Number.class.isAssignableFrom(field.getType()) || (field.getType().isPrimitive() && field.getType() != boolean.class && field.getType() != char.class))
        {
            return createNumberEditor(field);
        }
        if (field.getType().isEnum())
        {
            return createEnumEditor(field);
        }
        if (field.getType() == boolean.class || field.getType() == Boolean.class)
        {
            return createBooleanEditor(field);
        }

        var summary = new JTextField();
        summary.setEditable(false);
        summary.setToolTipText("Catalog matching metadata is edited in the architecture catalog.");
        return summary;
    }

    /**
     * Every document change writes through immediately and detaches the form from its preset via
     * markCustom.
     */
    private JTextField createTextEditor(Field field)
    {
        var editor = new JTextField();
        editor.putClientProperty("JTextField.placeholderText", Choice.UNSPECIFIED.toString());
        editor.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override public void insertUpdate(DocumentEvent event) { update(); }
            @Override public void removeUpdate(DocumentEvent event) { update(); }
            @Override public void changedUpdate(DocumentEvent event) { update(); }
            private void update()
            {
                if (configuring)
                {
                    return;
                }

                // Text is trimmed and blank text stores null; for example "  Brick " stores
                // "Brick", and "   " stores null.
                String value = editor.getText().trim();
                set(field, value.isEmpty() ? null : value);
                markCustom();
                fireDataChanged();
            }
        });
        return editor;
    }

    /**
     * Items are Unspecified, a separator, then the Material constants whose category() equals the
     * given category; selectMaterial may append Asset items for ids that are not Materials.
     */
    private JComboBox<Object> createMaterialEditor(Field field, String category)
    {
        var model = new DefaultComboBoxModel<Object>();
        model.addElement(Choice.UNSPECIFIED);
        model.addElement(new JSeparator());
        Stream.of(Material.values())
            .filter(material -> category.equals(material.category()))
            .forEach(model::addElement);

        var editor = new JComboBox<Object>(model);
        editor.setRenderer(new ArchitectureValueRenderer());
        editor.addActionListener(event ->
        {
            if (configuring)
            {
                return;
            }

            var selected = editor.getSelectedItem();
            if (selected instanceof JSeparator)
            {
                // The separator is not a value, so the widget is put back on the item for the
                // stored value.
                restoreEditor(editor, field);
                return;
            }

            // A Material is stored by its constant name, an Asset by its asset id, and Unspecified
            // as null.
            String selectedValue = selected instanceof Material material ? material.name()
                : selected instanceof Asset asset ? asset.asset
                : null;

            // Selecting the value already stored is ignored, so it neither marks Custom nor
            // notifies.
            if (Objects.equals(get(field, architecture), selectedValue))
            {
                return;
            }
            set(field, selectedValue);
            markCustom();
            fireDataChanged();
        });
        return editor;
    }

    /**
     * Choices are the string values that catalog presets already use for this field, behind
     * Unspecified and a separator.
     */
    private JComboBox<Object> createCategoricalEditor(Field field)
    {
        var choices = new DefaultComboBoxModel<Object>();
        choices.addElement(Choice.UNSPECIFIED);
        choices.addElement(new JSeparator());
        categoricalValues(field).forEach(choices::addElement);

        var editor = new JComboBox<Object>(choices);
        editor.setRenderer(new ArchitectureValueRenderer());
        editor.addActionListener(event ->
        {
            if (configuring)
            {
                return;
            }

            var selected = editor.getSelectedItem();
            if (selected instanceof JSeparator)
            {
                restoreEditor(editor, field);
                return;
            }

            // Unspecified maps to null; any other item is stored as is.
            Object selectedValue = selected == Choice.UNSPECIFIED ? null : selected;
            if (Objects.equals(get(field, architecture), selectedValue))
            {
                return;
            }

            set(field, selectedValue);
            markCustom();
            fireDataChanged();
        });
        return editor;
    }

    private JFormattedTextField createNumberEditor(Field field)
    {
        var formatter = new NumberFormatter(NumberFormat.getNumberInstance())
        {
            @Override
            public Object stringToValue(String text) throws ParseException
            {
                // Empty text returns null instead of throwing ParseException, so clearing the
                // field is accepted and clears the property.
                return text == null || text.isEmpty() ? null : super.stringToValue(text);
            }
        };
        // Keystrokes that would not parse are rejected, except that an empty field is accepted as no
        // value, and every valid keystroke commits, so the model updates while typing.
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        var editor = new JFormattedTextField(formatter);
        editor.putClientProperty("JTextField.placeholderText", Choice.UNSPECIFIED.toString());
        editor.addPropertyChangeListener("value", event ->
        {
            if (configuring)
            {
                return;
            }

            // A parsed Number is converted to the field's declared type by setNumber; any other
            // new value, which means null from an empty field, clears the property.
            if (event.getNewValue() instanceof Number value)
            {
                setNumber(field, value);
            }
            else
            {
                set(field, null);
            }
            markCustom();
            fireDataChanged();
        });
        return editor;
    }

    /**
     * Lists every constant of the field's enum type behind Unspecified and a separator.
     */
    private JComboBox<?> createEnumEditor(Field field)
    {
        var model = new DefaultComboBoxModel<Object>();
        model.addElement(Choice.UNSPECIFIED);
        model.addElement(new JSeparator());
        Stream.of(field.getType().getEnumConstants()).forEach(model::addElement);

        var editor = new JComboBox<>(model);
        editor.setRenderer(new ArchitectureValueRenderer());
        editor.addActionListener(event ->
        {
            if (configuring)
            {
                return;
            }

            var selected = editor.getSelectedItem();
            if (selected instanceof JSeparator)
            {
                restoreEditor(editor, field);
                return;
            }

            Object selectedValue = selected == Choice.UNSPECIFIED ? null : selected;

            if (Objects.equals(get(field, architecture), selectedValue))
            {
                return;
            }

            set(field, selectedValue);
            markCustom();
            fireDataChanged();
        });
        return editor;
    }

    private JCheckBox createBooleanEditor(Field field)
    {
        var editor = new JCheckBox();
        editor.setOpaque(false);
        editor.addActionListener(event ->
        {
            if (configuring)
            {
                return;
            }

            // The stored value is compared with the autoboxed checkbox state, so a click that
            // matches the stored Boolean is ignored.
            if (Objects.equals(get(field, architecture), editor.isSelected()))
            {
                return;
            }

            set(field, editor.isSelected());
            markCustom();
            fireDataChanged();
        });
        return editor;
    }

    /**
     * Collects non-blank String values of the field across presets, drops exact duplicates and
     * sorts ignoring case; for example "gable", "Flat", "gable" and "" give "Flat", "gable".
     */
    private Stream<String> categoricalValues(Field field)
    {
        return ArchitectureCatalog.getArchitectures()
            .map(value -> get(field, value))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .filter(value -> !value.isBlank())
            .distinct()
            .sorted(String.CASE_INSENSITIVE_ORDER);
    }

    private static boolean isCategoricalId(String fieldName)
    {
        return fieldName.equals("windowLayoutId")
            || fieldName.equals("doorLayoutId")
            || fieldName.equals("roofFormId");
    }

    /**
     * Loads a value without firing the change listener, because configuring stays true throughout.
     * A catalog match links the form to that preset; otherwise a copy of source is renamed Custom
     * and its conditions are cleared.
     */
    public void architecture(Architecture source)
    {
        configuring = true;
        var preset = matchingPreset(source);
        selectedCatalogArchitecture = preset;
        // Copying keeps later edits from touching either the caller's object or the catalog
        // preset.
        architecture = Architecture.copy(preset == null ? source : preset);
        if (preset == null)
        {
            architecture.name = "Custom";
            architecture.conditions = null;
        }
        configureCatalogSelection();
        configurePropertyEditors();
        configuring = false;
    }

    /**
     * The caller's configuring state is saved and restored, so this can run inside architecture()
     * without lowering the flag early.
     */
    private void configurePropertyEditors()
    {
        boolean wasConfiguring = configuring;
        configuring = true;

        for (var field : Architecture.class.getFields())
        {
            var editor = propertyEditors.get(field.getName());
            if (editor == null || field.getName().equals("name"))
            {
                continue;
            }

            configureEditor(editor, field, get(field, architecture));
        }

        configuring = wasConfiguring;
    }

    /**
     * Shows the linked preset or Custom without triggering the selector's listener; it also undoes
     * a separator pick.
     */
    private void configureCatalogSelection()
    {
        boolean wasConfiguring = configuring;
        configuring = true;
        architectureSelector.setSelectedItem(selectedCatalogArchitecture == null ? Choice.CUSTOM : selectedCatalogArchitecture);
        configuring = wasConfiguring;
    }

    /**
     * Null source, blank name or any-case "Custom" gives null, as does a name missing from the
     * catalog. The same instance or a thin reference matches the preset outright; otherwise all
     * seven compared properties must be equal. A source named like a preset but with a different
     * roofFormId stays Custom.
     */
    private Architecture matchingPreset(Architecture source)
    {
        if (source == null || source.name == null || source.name.isBlank())
        {
            return null;
        }
        if (source.name.equalsIgnoreCase("Custom"))
        {
            return null;
        }

        var preset = ArchitectureCatalog.getArchitecture(source.name).orElse(null);
        if (preset == null)
        {
            return null;
        }
        if (source == preset || source.isThinReference())
        {
            return preset;
        }

        return samePropertyValues(source, preset) ? preset : null;
    }

    /**
     * Only these seven appearance properties are compared; name, conditions and any other fields
     * are ignored.
     */
    private static boolean samePropertyValues(Architecture first, Architecture second)
    {
        return Objects.equals(first.wallFinishId, second.wallFinishId)
            && Objects.equals(first.windowStyleId, second.windowStyleId)
            && Objects.equals(first.windowLayoutId, second.windowLayoutId)
            && Objects.equals(first.doorStyleId, second.doorStyleId)
            && Objects.equals(first.doorLayoutId, second.doorLayoutId)
            && Objects.equals(first.roofFormId, second.roofFormId)
            && Objects.equals(first.roofFinishId, second.roofFinishId);
    }

    /**
     * Runs after a user edit has already been written. The first edit on a preset unlinks it,
     * renames the copy Custom, drops conditions and moves the selector to Custom; later edits
     * return at once because no preset is linked.
     */
    private void markCustom()
    {
        if (selectedCatalogArchitecture == null)
        {
            return;
        }

        selectedCatalogArchitecture = null;
        architecture.name = "Custom";
        architecture.conditions = null;
        configureCatalogSelection();
        var conditions = propertyEditors.get("conditions");
        if (conditions instanceof JTextField text)
        {
            text.setText(Choice.UNSPECIFIED.toString());
        }
    }

    /**
     * Returns a copy so callers cannot change the form's working state behind its widgets.
     */
    public Architecture architecture()
    {
        return Architecture.copy(architecture);
    }

    public String factoidValue()
    {
        return architecture.toFactoidFormat();
    }

    /**
     * The flag is stored so configureEditor reapplies it after each sync; the conditions editor
     * stays enabled whatever the flag, and a conditions text field is never made editable.
     */
    public void setArchitectureEditable(boolean editable)
    {
        this.editable = editable;
        propertyEditors.forEach((name, editor) ->
        {
            editor.setEnabled(editable || name.equals("conditions"));
            if (editor instanceof JTextField text)
            {
                text.setEditable(editable && !name.equals("conditions"));
            }
        });
    }

    /**
     * Holds only one listener; a later call replaces the earlier one.
     */
    public void addDataEditListener(ChangeListener listener)
    {
        dataChangeListener = listener;
    }

    /** Returns the editor component for the given property, or {@code null} if there is none. */
    JComponent editorFor(String propertyName)
    {
        return propertyEditors.get(propertyName);
    }

    /**
     * Pushes one stored value into its widget by widget type. Non-material combos first gain the
     * value as an item if it is missing, and null selects Unspecified inside ensureChoice.
     */
    private void configureEditor(JComponent editor, Field field, Object value)
    {
        if (editor instanceof JComboBox combo)
        {
            if (MATERIAL_CATEGORIES.containsKey(field.getName()))
            {
                selectMaterial(combo, (String) value);
            }
            else
            {
                ensureChoice(combo, value);
                if (value != null)
                {
                    combo.setSelectedItem(value);
                }
            }
        }
        else if (editor instanceof JFormattedTextField formatted)
        {
            formatted.setValue(value);
        }
        else if (editor instanceof JTextField text)
        {
            // A read-only field shows "Unspecified" for null, while an editable one shows empty
            // text so its placeholder appears.
            text.setText(value == null && !text.isEditable() ? Choice.UNSPECIFIED.toString()
                : value == null ? "" : value.toString());
        }
        else if (editor instanceof JCheckBox checkbox)
        {
            checkbox.setSelected(Boolean.TRUE.equals(value));
        }

        editor.setEnabled(editable || field.getName().equals("conditions"));
    }

    private void restoreEditor(JComponent editor, Field field)
    {
        boolean wasConfiguring = configuring;
        configuring = true;
        configureEditor(editor, field, get(field, architecture));
        configuring = wasConfiguring;
    }

    /**
     * Tries in order: blank selects Unspecified, a known Material is added if needed and selected,
     * an existing Asset with the same id is selected, and otherwise a new Asset with that id is
     * appended so the unknown value stays visible.
     */
    private static void selectMaterial(JComboBox combo, String assetId)
    {
        if (assetId == null || assetId.isBlank())
        {
            combo.setSelectedItem(Choice.UNSPECIFIED);
            return;
        }

        var material = Material.of(assetId);
        if (material != null)
        {
            ensureChoice(combo, material);
            combo.setSelectedItem(material);
            return;
        }

        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (combo.getItemAt(i) instanceof Asset asset && Objects.equals(asset.asset, assetId))
            {
                combo.setSelectedIndex(i);
                return;
            }
        }

        var current = new Asset(null, assetId);
        combo.addItem(current);
        combo.setSelectedItem(current);
    }

    /**
     * Matching uses equals, so a value already listed is not added twice.
     */
    private static void ensureChoice(JComboBox combo, Object value)
    {
        if (value == null)
        {
            combo.setSelectedItem(Choice.UNSPECIFIED);
            return;
        }

        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (Objects.equals(combo.getItemAt(i), value))
            {
                return;
            }
        }

        combo.addItem(value);
    }

    /**
     * Narrows through Number's conversion methods; for example typing 3.7 yields a Double, which
     * stores 3 in an int field. Types outside these six leave the field unchanged.
     */
    private void setNumber(Field field, Number value)
    {
        var type = field.getType();
        if (type == int.class || type == Integer.class)
        {
            set(field, value.intValue());
        }
        else if (type == long.class || type == Long.class)
        {
            set(field, value.longValue());
        }
        else if (type == float.class || type == Float.class)
        {
            set(field, value.floatValue());
        }
        else if (type == double.class || type == Double.class)
        {
            set(field, value.doubleValue());
        }
        else if (type == short.class || type == Short.class)
        {
            set(field, value.shortValue());
        }
        else if (type == byte.class || type == Byte.class)
        {
            set(field, value.byteValue());
        }
    }

    /**
     * Reflective writes target the working copy; an IllegalAccessException is rethrown unchecked
     * with the field name.
     */
    private void set(Field field, Object value)
    {
        try
        {
            field.set(architecture, value);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException("Can not edit Architecture." + field.getName(), ex);
        }
    }

    private static Object get(Field field, Architecture source)
    {
        try
        {
            return field.get(source);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException("Can not read Architecture." + field.getName(), ex);
        }
    }

    /**
     * A no-op when no listener has been registered.
     */
    private void fireDataChanged()
    {
        if (dataChangeListener != null)
        {
            dataChangeListener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * A trailing "Id" is stripped before formatting, so "wallFinishId" becomes "wallFinish" and
     * then "Wall Finish".
     */
    private static String propertyLabel(String fieldName)
    {
        return displayLabel(fieldName.replaceFirst("Id$", ""));
    }

    /** Converts catalog keys and enum names such as {@code multiFrame} to {@code Multi Frame}. */
    static String displayLabel(Object value)
    {
        if (value == null)
        {
            return Choice.UNSPECIFIED.toString();
        }
        if (value instanceof Choice choice)
        {
            return choice.toString();
        }
        if (value instanceof Architecture architecture)
        {
            return architecture.name;
        }

        var text = value instanceof Enum<?> enumeration ? enumeration.name() : value.toString();
        // Path-like values keep only the last segment and lose their extension, so
        // "textures/roof_tiles.png" becomes "roof_tiles"; extension > 0 keeps names that start
        // with a dot intact.
        int slash = text.lastIndexOf('/');
        if (slash >= 0)
        {
            text = text.substring(slash + 1);
        }
        int extension = text.lastIndexOf('.');
        if (extension > 0)
        {
            text = text.substring(0, extension);
        }

        // A space is inserted at each lower-or-digit to upper boundary, and underscores and
        // hyphens become spaces, so "roof_tiles" becomes "roof tiles".
        text = text.replaceAll("([a-z0-9])([A-Z])", "$1 $2")
            .replace('_', ' ')
            .replace('-', ' ')
            .trim()
            .toLowerCase(Locale.ROOT);

        var label = new StringBuilder(text.length());
        boolean capitalize = true;
        // Runs of whitespace collapse to one space and each word starts upper case, turning "roof
        // tiles" into "Roof Tiles".
        for (char character : text.toCharArray())
        {
            if (Character.isWhitespace(character))
            {
                capitalize = true;
                if (!label.isEmpty() && label.charAt(label.length() - 1) != ' ')
                {
                    label.append(' ');
                }
                continue;
            }

            label.append(capitalize ? Character.toUpperCase(character) : character);
            capitalize = false;
        }
        return label.toString();
    }

    private static final class ArchitectureValueRenderer extends BasicCellRenderer
    {
        @Override
        protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor, Color defaultBackgroundColor)
        {
            // An Asset is labelled by its asset id; Asset and Material entries get the texture
            // icon, and all other items show none.
            setText(displayLabel(value instanceof Asset asset ? asset.asset : value));
            setIcon(value instanceof Asset || value instanceof Material ? ICON_TEXTURE : null);
            return this;
        }
    }
}
