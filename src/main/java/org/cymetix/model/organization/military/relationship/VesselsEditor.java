/*
 * Swing panel that edits one vessel factoid of the form "[Vessels] has <field> = [~]<count>
 * <unit>". The field is picked in one combo, the count is typed into a grouped whole-number field,
 * and the unit is picked from a combo that the constructors fill with the ship and submarine
 * types. setDataFromFactoidContent parses such text into the controls, and getDataAsFactoidContent
 * builds it back from them; when parsing fails, the raw text is shown in a label instead. Key
 * presses in the count field and selection changes in either combo go through setDataEdits, which
 * keeps a dirty flag and tells the single registered ChangeListener when that flag flips.
 */
package org.cymetix.model.organization.military.relationship;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;

public final class VesselsEditor extends JPanel implements DataEditor {

    /**
     * Creates an empty editor.
     */
    public VesselsEditor() {
        // No object or display position is set here, so getObject returns null until setObject is
        // called.
        initComponents();
        configureUnitsComboBox();
    }

    /**
     * Creates an editor for the given object.
     *
     * @param o  Object for which this relationship exists.
     * @param dp Display position the editor is in.
     */
    public VesselsEditor(RRObject o, DisplayPosition dp) {
        initComponents();
        setObject(o);
        setDisplayPosition(dp);
        // configureUnitsComboBox runs after initComponents because it replaces the combo's string
        // items. Its removeAllItems and addItem calls fire the units listener and set the dirty
        // flag, so the direct reset at its end is what leaves a new editor unmarked.
        configureUnitsComboBox();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jDataFieldComboBox = new javax.swing.JComboBox<String>();
        jEqualsLabel = new javax.swing.JLabel();
        jDataPanel = new javax.swing.JPanel();
        jStrengthPanel = new javax.swing.JPanel();
        jDataTextField = new javax.swing.JFormattedTextField();
        jDataUnitsComboBox = new javax.swing.JComboBox<>();
        jApproximateCheckBox = new javax.swing.JCheckBox();
        jMiscLabel = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();

        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());

        jDataFieldComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 16)); // NOI18N
        // setDataFromFactoidContent matches content against these labels case-insensitively by
        // prefix, so renaming a label changes which factoids select it.
        jDataFieldComboBox.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Strength", "Casualties", "Reinforcements", " " }));
        jDataFieldComboBox.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDataFieldComboBoxItemStateChanged(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        add(jDataFieldComboBox, gridBagConstraints);

        jEqualsLabel.setForeground(new java.awt.Color(102, 102, 102));
        jEqualsLabel.setText("=");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(14, 0, 0, 0);
        add(jEqualsLabel, gridBagConstraints);

        jDataPanel.setOpaque(false);
        jDataPanel.setLayout(new java.awt.CardLayout());

        jStrengthPanel.setOpaque(false);
        jStrengthPanel.setLayout(new java.awt.GridBagLayout());

        // The "#,##0" pattern formats whole numbers with grouping separators, so getText can
        // return text such as "1,200", and that text is copied as-is into the factoid.
        jDataTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#,##0"))));
        jDataTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jDataTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jDataTextFieldKeyPressed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 50;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        jStrengthPanel.add(jDataTextField, gridBagConstraints);

        jDataUnitsComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // These strings last only until configureUnitsComboBox swaps in type objects. The listener
        // is attached after setModel, so installing this first model fires no edit event.
        jDataUnitsComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Ships", "Submarines" }));
        jDataUnitsComboBox.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDataUnitsComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        jStrengthPanel.add(jDataUnitsComboBox, gridBagConstraints);

        jApproximateCheckBox.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jApproximateCheckBox.setText("Value is approximate?");
        jApproximateCheckBox.setToolTipText("Check this if the number of units is an approximate value.");
        jApproximateCheckBox.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 0);
        jStrengthPanel.add(jApproximateCheckBox, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 20, 20);
        jStrengthPanel.add(jMiscLabel, gridBagConstraints);

        // The card name must equal the name passed to CardLayout.show in
        // jDataFieldComboBoxItemStateChanged; this is the only card in jDataPanel.
        jDataPanel.add(jStrengthPanel, "Strength");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 0);
        add(jDataPanel, gridBagConstraints);

        jLabel3.setBackground(new java.awt.Color(102, 102, 102));
        jLabel3.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(102, 102, 102));
        jLabel3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel3.setText("<html><body>Add explicit units as their own (possibly anonymous) objects, then link them to this object. In this way, some units can be inferred from the strength and some can be called out explicitly.<br><br>");
        jLabel3.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jLabel3, gridBagConstraints);
    }

    /**
     * Any key press counts as an edit, including keys that leave the text unchanged, such as
     * arrows.
     */
    private void jDataTextFieldKeyPressed(KeyEvent evt) {
        setDataEdits(true);
    }

    private void jDataUnitsComboBoxItemStateChanged(ItemEvent evt) {
        setDataEdits(true);
    }

    private void jDataFieldComboBoxItemStateChanged(ItemEvent evt) {
        // Each field choice shows the same single card, so the dirty flag is the only state this
        // listener really changes.
        CardLayout cl = (CardLayout) jDataPanel.getLayout();
        cl.show(jDataPanel, "Strength");
        setDataEdits(true);
    }
    // Variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox jApproximateCheckBox;
    private javax.swing.JComboBox<String> jDataFieldComboBox;
    private javax.swing.JPanel jDataPanel;
    private javax.swing.JFormattedTextField jDataTextField;
    // holds unit types rather than strings once configured
    private javax.swing.JComboBox jDataUnitsComboBox;
    private javax.swing.JLabel jEqualsLabel;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jMiscLabel;
    private javax.swing.JPanel jStrengthPanel;
    // End of variables declaration                   
    private RRObject object = null;
    private DisplayPosition dp;

    @Override
    public RRObject getObject() {
        return object;
    }

    @Override
    public void setObject(RRObject object) {
        this.object = object;
    }

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        this.dp = displayPosition;
    }

    @Override
    public boolean isEditable() {
        // Editability is read from the field combo alone. setEditable switches all four controls
        // together, so the two stay consistent as long as only setEditable changes them.
        return jDataFieldComboBox.isEnabled();
    }

    @Override
    public void setEditable(boolean isEditable) {
        this.jDataFieldComboBox.setEnabled(isEditable);
        this.jDataTextField.setEditable(isEditable);
        this.jDataUnitsComboBox.setEnabled(isEditable);
        this.jApproximateCheckBox.setEnabled(isEditable);
    }

    /**
     * Dirty flag; set true by the control listeners and reset directly by configureUnitsComboBox.
     */
    private boolean dataEditsMade = false;

    @Override
    public boolean hasDataEdits() {
        return dataEditsMade;
    }

    /**
     * The listener is told only when the flag flips. Repeated calls with true notify once, and
     * only the constructor's configureUnitsComboBox sets the flag back to false.
     */
    private void setDataEdits(boolean edit) {
        boolean oldValue = dataEditsMade;
        this.dataEditsMade = edit;
        if (oldValue != dataEditsMade) {
            if (dataChangeListener != null) {
                dataChangeListener.stateChanged(new ChangeEvent(this));
            }
        }
    }
    /**
     * There is a single listener slot: adding replaces any earlier listener, and removing clears
     * the slot whatever listener is passed.
     */
    private ChangeListener dataChangeListener = null;

    @Override
    public void addDataEditListener(ChangeListener listener) {
        dataChangeListener = listener;
    }

    @Override
    public void removeDataEditListener(ChangeListener listener) {
        dataChangeListener = null;
    }

    @Override
    public String getDataName() {
        // Returns the selected field label in lower case, for example "Casualties" gives
        // "casualties".
        return this.jDataFieldComboBox.getSelectedItem().toString().toLowerCase();
    }

    @Override
    public String getDataAsFactoidContent() {
        // For example, field "Strength" with the approximate box ticked and text "1,200" yields
        // "[Vessels] has strength = ~1,200 " followed by the selected unit's lowercased text.
        String s = "[Vessels] has " + this.jDataFieldComboBox.getSelectedItem().toString().toLowerCase() + " = ";
        // The sign check is textual. Empty text, or text starting with "-", is rejected before any
        // part of the count is written into the string.
        if (jDataTextField.getText() == null
                || jDataTextField.getText().length() == 0
                || jDataTextField.getText().startsWith("-")) {
            throw new IllegalArgumentException("The number of vessels is invalid.");
        }
        // The unit is taken as the selected item's toString in lower case, which is the same form
        // setDataFromFactoidContent compares against when reading a unit back.
        s += (this.jApproximateCheckBox.isSelected() ? "~" : "") + jDataTextField.getText()
                + " " + this.jDataUnitsComboBox.getSelectedItem().toString().toLowerCase();

        return s;
    }

    @Override
    public void setDataFromFactoidContent(String content, CalendarDate date) {
        // Null or empty content is rejected before parsing starts, so the fallback label path
        // below never receives it.
        if (content == null || content.length() == 0) {
            throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
        } else {
            try {
                // The prefix is removed only when it appears with exactly this spelling and case;
                // other content is parsed as it stands.
                if (content.startsWith("[Vessels] has ")) {
                    content = content.substring("[Vessels] has ".length());
                }
                // data[1] is the text between the first and second "=". Content without any "="
                // makes that access throw, which sends control to the catch below.
                String data[] = content.split("=");

                //determine which item it fits
                String content_upper = content.toUpperCase();
                // The loop does not stop at a match, so when several labels prefix the content the
                // last one wins; with no match the previous selection stays. A changed selection
                // fires the field listener and marks the editor as edited.
                for (int i = 0; i < this.jDataFieldComboBox.getItemCount(); i++) {
                    String s = this.jDataFieldComboBox.getItemAt(i);
                    if (content_upper.startsWith(s.toUpperCase())) {
                        this.jDataFieldComboBox.setSelectedIndex(i);
                    }
                }
                // Trace for "strength = ~12 u": data[1] is " ~12 u", trimming gives "~12 u", the
                // tilde sets approximate, and value becomes "12 u".
                String value = data[1].trim();
                boolean approximate = value.startsWith("~");
                if (approximate) {
                    value = value.substring(1).trim();
                }
                this.jApproximateCheckBox.setSelected(approximate);
                // The first unit whose lowercased text ends the value is selected and cut off, so
                // "12 u" with unit text "u" leaves "12". If no unit matches, the unit selection
                // stays and the whole value goes into the count field.
                for (int i = 0; i < this.jDataUnitsComboBox.getItemCount(); i++) {
                    String unit = this.jDataUnitsComboBox.getItemAt(i).toString().toLowerCase();
                    if (value.toLowerCase().endsWith(unit)) {
                        this.jDataUnitsComboBox.setSelectedIndex(i);
                        value = value.substring(0, value.length() - unit.length()).trim();
                        break;
                    }
                }
                // The count is placed as plain text without parsing, so non-numeric text is not
                // caught at this point.
                this.jDataTextField.setText(value);

                // These controls are made visible again because an earlier failed parse may have
                // hidden them.
                this.jDataFieldComboBox.setVisible(true);
                this.jDataTextField.setVisible(true);

                this.jMiscLabel.setText("");

            } catch (Exception e) {
                // On any parse failure, the field combo and count field are hidden and the raw
                // content is shown in the label so the factoid text is still visible.
                this.jDataFieldComboBox.setVisible(false);
                this.jDataTextField.setVisible(false);
                this.jMiscLabel.setText(content);
            }
        }
    }

    @Override
    public CalendarDate getDateOfFactoidContent() {
        return PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }

    // ------------------------------------------------------------------
    private void configureUnitsComboBox() {
        // The renderer is needed because the items become type objects rather than strings.
        jDataUnitsComboBox.setRenderer(new TypeCellRenderer());
        jDataUnitsComboBox.removeAllItems();
        jDataUnitsComboBox.addItem(Ship.TYPE);
        jDataUnitsComboBox.addItem(Submarine.TYPE);
        // The field is assigned directly rather than through setDataEdits, so no listener hears
        // this reset.
        dataEditsMade = false;
    }

    // ------------------------------------------------------------------
    @Override
    public AggregateRelationship getData() {
        // A new VesselsData for the current object is built on every call; the typed count, unit
        // and approximate flag are not written into it.
        return new VesselsData(getObject());
    }

    @Override
    public void setData(AggregateRelationship data) {
        if (data instanceof VesselsData) {
            // values are not loaded into the form fields
        }
    }

    @Override
    public AggregateRelationship createData() {
        return new VesselsData(getObject());
    }
}
