/*
 * A Swing panel for editing one population fact of an object: a combo box picks the quantity
 * (population or one of four rates), a formatted text field holds its value, and a check box marks
 * it approximate. Values travel two ways. setDataFromFactoidContent and getDataAsFactoidContent
 * read and write text of the form "[Population] has <quantity> = [~]<value>", while setData,
 * getData and createData exchange a PopulationData built for the object given to setObject. Key
 * presses and combo changes raise one shared edits flag, which notifies the single registered
 * ChangeListener when it flips. getData needs the display position to turn a term such as "town"
 * into a number.
 */
package org.cymetix.model.demography;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.DataEditor;

public final class PopulationEditor extends JPanel implements DataEditor
{
    private JCheckBox jApproximateCheckBox;
    private javax.swing.JComboBox jDataFieldComboBox;
    private javax.swing.JFormattedTextField jDataTextField;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    /**
     * Shows the raw content, with the editing controls hidden, when setDataFromFactoidContent
     * cannot parse it.
     */
    private javax.swing.JLabel jMiscLabel;

    /**
     * Leaves object and display position null, so setObject and setDisplayPosition must be called
     * before getData or createData.
     */
    public PopulationEditor ()
    {
        initComponents();
    }
    
    public PopulationEditor (RRObject object, DisplayPosition dp)
    {
        initComponents();
        
        setObject(object);
        setDisplayPosition(dp);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jDataFieldComboBox = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        jDataTextField = new javax.swing.JFormattedTextField();
        jMiscLabel = new javax.swing.JLabel();
        jApproximateCheckBox = new JCheckBox();
        jLabel1 = new javax.swing.JLabel();

        setOpaque(false);

        jDataFieldComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // setData relies on "Population" being index 0. setDataFromFactoidContent matches content
        // against these names by prefix, ignoring case, and no name is a prefix of another, so at
        // most one matches.
        jDataFieldComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Population", "Growth rate", "Birth rate", "Death rate", "Migration rate" }));
        // A selection change fires a deselect and a select event, so the handler runs twice.
        // Programmatic calls to setSelectedIndex that change the index fire it too.
        jDataFieldComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDataFieldComboBoxItemStateChanged(evt);
            }
        });

        jLabel2.setForeground(new java.awt.Color(102, 102, 102));
        jLabel2.setText("=");

        // This text parses to 100000, the same value createData uses.
        jDataTextField.setText("100,000");
        jDataTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jDataTextField.setName("Datafield"); // NOI18N
        // Any key press, arrow keys included, marks the data as edited before the text itself
        // changes.
        jDataTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jDataTextFieldKeyPressed(evt);
            }
        });

        jApproximateCheckBox.setFont(new java.awt.Font("Helvetica", 0, 10)); // NOI18N
        jApproximateCheckBox.setText("Approximate?");
        jApproximateCheckBox.setToolTipText("Check this if the population is an approximate value.");

        jLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
        jLabel1.setText("<html><body>Population value can be an exact or approximate number, or it can be one of these terms: \n<code>abandoned, populated, village, town,</code> or <code>city</code>. Use the term\n<code>populated</code> to indicate that some unknown number of people live here, in contrast to the event\n<code>abandoned</code> which is equivalent to <code>population = 0.</code>");
        jLabel1.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jDataFieldComboBox, 0, 139, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jDataTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jMiscLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jApproximateCheckBox, javax.swing.GroupLayout.PREFERRED_SIZE, 102, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jDataFieldComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(jDataTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jMiscLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 12, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jApproximateCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 75, Short.MAX_VALUE)
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 142, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void jDataTextFieldKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jDataTextFieldKeyPressed
        setDataEdits(true);
    }//GEN-LAST:event_jDataTextFieldKeyPressed

    private void jDataFieldComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jDataFieldComboBoxItemStateChanged
        setDataEdits(true);
    }//GEN-LAST:event_jDataFieldComboBoxItemStateChanged

    /**
     * getData indexes its table of counts by position in this list, so the order must stay in step
     * with that table.
     */
    public static final List<String> listOfValidPopulationTerms
            = List.of("abandoned", "populated", "village", "town", "city");
    private RRObject object = null;
    private DisplayPosition dp;

    @Override
    public RRObject getObject ()
    {
        return object;
    }

    @Override
    public void setObject (RRObject object)
    {
        this.object = object;
    }

    @Override
    public DisplayPosition getDisplayPosition ()
    {
        return dp;
    }

    @Override
    public void setDisplayPosition (DisplayPosition displayPosition)
    {
        dp = displayPosition;
    }

    @Override
    public boolean isEditable ()
    {
        // Reads the combo's editable flag, which setEditable keeps equal to the other controls'
        // state.
        return jDataFieldComboBox.isEditable();
    }

    @Override
    public void setEditable (boolean isEditable)
    {
        jDataFieldComboBox.setEditable(isEditable);
        jDataFieldComboBox.setEnabled(isEditable);
        jDataTextField.setEditable(isEditable);
        jApproximateCheckBox.setEnabled(isEditable);
    }
    
    private boolean dataEditsMade = false;
    
    @Override
    public boolean hasDataEdits ()
    {
        return dataEditsMade;
    }
    
    /**
     * The listener is notified only when the flag changes, so a run of keystrokes sends one event.
     */
    private void setDataEdits (boolean edit)
    {
        boolean oldValue = dataEditsMade;
        this.dataEditsMade = edit;
        
        if (oldValue != dataEditsMade)
            if (dataChangeListener != null)
                dataChangeListener.stateChanged(new ChangeEvent(this));
    }
    
    /**
     * Holds one listener only; adding a second replaces the first.
     */
    private ChangeListener dataChangeListener = null;
    
    @Override
    public void addDataEditListener (ChangeListener listener)
    {
        this.dataChangeListener = listener;
    }
    
    @Override
    public void removeDataEditListener (ChangeListener listener)
    {
        // Empties the single slot, whatever listener is passed.
        this.dataChangeListener = null;
    }
    
    @Override
    public String getDataName ()
    {
        // Returns the combo's display text, such as "Growth rate", not an upper-case key.
        return jDataFieldComboBox.getSelectedItem().toString();
    }
    
    @Override
    public String getDataAsFactoidContent ()
    {
        // Empty text and a leading minus sign are rejected before any parsing.
        if (jDataTextField.getText() == null || jDataTextField.getText().length() == 0
                    || jDataTextField.getText().startsWith("-"))
            throw new IllegalArgumentException ("The population is invalid.");
        
        // Text starting with a digit is checked as a number, and any other text must be one of the
        // terms.
        if (Character.isDigit(jDataTextField.getText().charAt(0)))
            try
            {
                NumberFormat format = NumberFormat.getInstance();
                // The parsed value is thrown away. The call only checks that the text begins with
                // a number in the default locale's format, for example "100,000" as 100000 where
                // commas group digits.
                format.parse(jDataTextField.getText()).intValue();
            }
            catch (NumberFormatException nfe)
            {
                throw new IllegalArgumentException("The population is invalid.");
            }
            catch (ParseException ex)
            {
                throw new IllegalArgumentException("The population is invalid.");
            }
        else
            if (!listOfValidPopulationTerms.contains(jDataTextField.getText()))
                throw new IllegalArgumentException ("The population is invalid.");
        
        // For example, Population with the box checked and text "100,000" gives "[Population] has
        // population = ~100,000".
        return "[Population] has " + jDataFieldComboBox.getSelectedItem().toString().toLowerCase()
                + " = " + (jApproximateCheckBox.isSelected() ? "~" : "") + jDataTextField.getText();
    }
    
    @Override
    public void setDataFromFactoidContent (String content, CalendarDate date)
    {
        if (content == null || content.length() == 0)
            throw new IllegalArgumentException ("Editor can not handle null or empty factoid content.");

        try
        {
            // The prefix is optional, so "birth rate = 0.03" is read the same way.
            if (content.startsWith("[Population] has "))
                content = content.substring("[Population] has ".length());

            // data[1] is the text between the first and second "=". Content without "=" makes
            // data[1] throw, which leads to the catch below.
            String[] data = content.split("=");

            String content_upper = content.toUpperCase();

            // If no name matches, the current selection is kept.
            for (int i = 0; i < jDataFieldComboBox.getItemCount(); ++i)
            {
                String s = (String)jDataFieldComboBox.getItemAt(i);

                if (content_upper.startsWith(s.toUpperCase()))
                    jDataFieldComboBox.setSelectedIndex(i);
            }

            // Surrounding spaces are dropped: "population = 5000" puts "5000" in the field.
            jDataTextField.setText(data[1].trim());
            // Restores the controls that an earlier failed parse may have hidden.
            jDataFieldComboBox.setVisible(true);
            jDataTextField.setVisible(true);
            jApproximateCheckBox.setVisible(true);
            jMiscLabel.setText("");
        }
        catch (Exception e)
        {
            //Can't parse it. Display it as text.
            jDataFieldComboBox.setVisible(false);
            // The content is shown as plain text, without the "[Population] has " prefix if it was
            // present.
            jDataTextField.setVisible(false);
            jApproximateCheckBox.setVisible(false);
            jMiscLabel.setText(content);
        }
    }
    
    /**
     *  @return PREFER_TO_USE_ENCLOSING_EDITORS_DATE
     */
    
    @Override
    public CalendarDate getDateOfFactoidContent ()
    {
        return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
    }
    
    /**
     * A default-locale format shared by every editor and used only by getData.
     */
    private static NumberFormat format = NumberFormat.getInstance();
    
    @Override
    public AggregateRelationship getData ()
    {
        // The result is bound to the object given to setObject, which may be null.
        PopulationData data = new PopulationData(object);
        
        try
        {
            // A fractional value is truncated: "1.5" gives 1.
            data.population(format.parse(jDataTextField.getText()).longValue());
        }
        catch (Exception e)
        {
            // A term counts as PopulationHandler counts it, on the display's date: "abandoned" 0,
            // "populated" and "village" 1000, "town" 10000, "city" 100000, a third of that before
            // 1700. Any other text, such as an empty field or a negative number, is invalid.
            int term = listOfValidPopulationTerms.indexOf(jDataTextField.getText());
            // Term lookup is exact and case-sensitive.
            if (term < 0)
                throw new IllegalArgumentException("The population is invalid.");
            // For example, "town" dated 1650 gives 10000 / 3 = 3333 by long division. dp must be
            // set here, or reading its date fails.
            data.population(new long[] {0, 1000, 1000, 10000, 100000}[term] / (dp.getCalendarDate().getYear() < 1700 ? 3 : 1));
        }
        
        return data;
    }

    @Override
    public void setData (AggregateRelationship data)
    {
        if (data instanceof PopulationData)
        {
            // Only a PopulationData is read, always into the "Population" entry. Its count is
            // written as plain digits, such as "100000" with no grouping.
            jDataFieldComboBox.setSelectedIndex(0);
            jDataTextField.setText(Long.toString(((PopulationData)data).population()));
        }
    }

    @Override
    public AggregateRelationship createData ()
    {
        PopulationData data = new PopulationData(object);
        // Matches the field's starting text.
        data.population(100000);
        return data;
    }
}
