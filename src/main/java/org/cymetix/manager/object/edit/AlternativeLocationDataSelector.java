/*
 * A Swing panel that lets the user step through a list of alternative items, each shown as a
 * letter name with a vertex count, and tells one registered listener when the choice changes. Data
 * comes in through setAlternativeData, or its Location wrapper that counts border coordinates.
 * That call stores the list, works out the counts once, rebuilds the combo box model and enables
 * the controls. Choosing in the combo box or pressing the next button reaches
 * fireLocationAlternativeSelection, and the getters map the selected combo index back into the
 * stored list.
 */
package org.cymetix.manager.object.edit;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Region;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * UI component for selecting between alternative location data representations
 */
public class AlternativeLocationDataSelector extends JPanel {

    /**
     * Creates new form AlternativeLocationDataSelector
     */
    public AlternativeLocationDataSelector() {
        initComponents();
    }

    /**
     * Creates new AlternativeLocationDataSelector with the specified location data
     * @param location_alt location alternative data
     */
    public AlternativeLocationDataSelector(List<? extends Location> location_alt) {
        initComponents();

        setLocationAlternativeData(location_alt);
    }

    /**
     * Works for any item type: vertexCounter is applied once to each item when the data is set,
     * not on every repaint.
     */
    public <T> AlternativeLocationDataSelector(List<T> alternatives, ToIntFunction<? super T> vertexCounter) {
        initComponents();

        setAlternativeData(alternatives, vertexCounter);
    }

    /**
     * Initializes the UI components
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jCountLabel = new JLabel();
        jSelectComboBox = new JComboBox<>();
        jNextButton = new JButton();

        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));

        jCountLabel.setText(NbBundle.getMessage(
            AlternativeLocationDataSelector.class, "AlternativeLocationDataSelector.jCountLabel.text")); // NOI18N
        add(jCountLabel);

        // This single entry is only shown until setAlternativeData replaces the model.
        jSelectComboBox.setModel(new DefaultComboBoxModel<>(
            new String[] { "A | 35 vertices" }));
        jSelectComboBox.setToolTipText(NbBundle.getMessage(
            AlternativeLocationDataSelector.class, "AlternativeLocationDataSelector.jSelectComboBox.toolTipText")); // NOI18N
        jSelectComboBox.addItemListener(this::jSelectComboBoxItemStateChanged);
        add(jSelectComboBox);

        jNextButton.setText(NbBundle.getMessage(
            AlternativeLocationDataSelector.class, "AlternativeLocationDataSelector.jNextButton.text")); // NOI18N
        jNextButton.setToolTipText(NbBundle.getMessage(
            AlternativeLocationDataSelector.class, "AlternativeLocationDataSelector.jNextButton.toolTipText")); // NOI18N
        jNextButton.addActionListener(this::jNextButtonActionPerformed);
        add(jNextButton);
    }//GEN-END:initComponents

    private void jSelectComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jSelectComboBoxItemStateChanged
        // A change of selection raises a DESELECTED and a SELECTED event, so filtering on SELECTED
        // notifies once per change, and updatingComboBox drops events raised while the model is
        // being swapped.
        if (!updatingComboBox && evt.getStateChange() == ItemEvent.SELECTED) {
            selectCurrentLocationAlternative();
        }
    }//GEN-LAST:event_jSelectComboBoxItemStateChanged

    private void jNextButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jNextButtonActionPerformed
        int count = jSelectComboBox.getItemCount();
        if (count == 0) {
            return;
        }

        // The index wraps around: with 3 items and C selected, (2 + 1) % 3 = 0 selects A, and with
        // nothing selected (-1) it selects the first item; setting the index raises the item event
        // that notifies the listener.
        jSelectComboBox.setSelectedIndex((jSelectComboBox.getSelectedIndex() + 1) % count);
    }//GEN-LAST:event_jNextButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jCountLabel;
    private JButton jNextButton;
    private JComboBox<String> jSelectComboBox;
    // End of variables declaration//GEN-END:variables

    private List<?> alternatives = List.of();
    private List<Integer> vertexCounts = List.of();
    private boolean updatingComboBox = false;
    /**
     * Holds only one listener, so adding another replaces the previous one.
     */
    private ChangeListener locationAlternativeSelectionListener = null;

    /**
     * Update location data
     * @param location_alt location alternative data
     */
    public void setLocationAlternativeData(List<? extends Location> location_alt) {
        // Locations that are neither TerritoryData nor Region are counted as 0 vertices.
        setAlternativeData(location_alt, this::getVertexCount);
    }

    public final <T> void setAlternativeData(
        List<T> alternatives,
        ToIntFunction<? super T> vertexCounter
    ) {
        // A null list is treated as empty and vertexCounter is then never called.
        this.alternatives = alternatives != null ? alternatives : List.of();

        var counts = new ArrayList<Integer>(this.alternatives.size());
        if (alternatives != null) {
            for (var alternative : alternatives) {
                // Counts are captured here, so a later change in an item is not shown until the
                // data is set again.
                counts.add(vertexCounter.applyAsInt(alternative));
            }
        }
        this.vertexCounts = counts;

        // 1 item gives "1 candidate", and 0 or 2 give "0 candidates" or "2 candidates".
        jCountLabel.setText(this.alternatives.size() + " candidate" + (this.alternatives.size() == 1 ? "" : "s"));

        var model = new DefaultComboBoxModel<String>();
        for (int i = 0; i < this.alternatives.size(); i++) {
            model.addElement(getCandidateName(i));
        }

        // The new model already has its first element selected, so the flag keeps that initial
        // selection from reaching the listener.
        updatingComboBox = true;

        jSelectComboBox.setModel(model);
        jSelectComboBox.setRenderer(new CandidateCellRenderer());
        jSelectComboBox.setEnabled(!this.alternatives.isEmpty());
        // Stepping only makes sense with at least two candidates.
        jNextButton.setEnabled(this.alternatives.size() > 1);

        updatingComboBox = false;

    }

    private void selectCurrentLocationAlternative() {
        int index = jSelectComboBox.getSelectedIndex();
        // Guards against -1 (no selection) and against a combo index that no longer matches the
        // stored list.
        if (index < 0 || index >= this.alternatives.size()) {
            return;
        }

        fireLocationAlternativeSelection();
    }

    /**
     * Get currently selected alternative location data
     * @return alternative location data or null if no such selection was made
     */
    public Location getSelectedLocationAlternativeData() {
        var selected = getSelectedAlternativeData();
        // Items set through the generic constructor that are not Locations give null here, even
        // when they are selected.
        return selected instanceof Location location ? location : null;
    }

    /**
     * Get currently selected alternative data
     * @return alternative data or null if no such selection was made
     */
    public Object getSelectedAlternativeData() {
        int index = jSelectComboBox.getSelectedIndex();
        if (index < 0 || index >= this.alternatives.size()) {
            return null;
        }

        return this.alternatives.get(index);
    }

    public void addLocationAlternativeSelectionListener(ChangeListener listener) {
        this.locationAlternativeSelectionListener = listener;
    }

    public void removeLocationAlternativeSelectionListener(ChangeListener listener) {
        // Removal compares by identity and clears only the listener currently held.
        if (this.locationAlternativeSelectionListener == listener) {
            this.locationAlternativeSelectionListener = null;
        }
    }

    private void fireLocationAlternativeSelection() {
        if (this.locationAlternativeSelectionListener != null) {
            this.locationAlternativeSelectionListener.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * The model holds plain names, and this renderer replaces each shown text with the name, count
     * and unit, for example "B | 12 vertices".
     */
    private class CandidateCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus
        ) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Index -1 is the closed combo box's own display cell, so the selected index is used
            // for it.
            int locationIndex = index >= 0 ? index : jSelectComboBox.getSelectedIndex();
            if (locationIndex >= 0 && locationIndex < AlternativeLocationDataSelector.this.alternatives.size()) {
                setText(getCandidateLabel(locationIndex));
                return this;
            }

            return this;
        }
    }

    private String getCandidateName(int index) {
        // Bijective base-26 sequence: A-Z, AA-AZ, BA-BZ, ...
        String name = "";
        // Trace: index 0 gives 1, then 0, then "A"; index 26 gives 27, then 26, which is 'A' and
        // leaves 1, then 0 is 'A', so "AA"; index 27 gives "AB".
        int number = index + 1;
        while (number > 0) {
            number--;
            name = (char) ('A' + (number % 26)) + name;
            number /= 26;
        }
        return name;
    }

    private String getCandidateLabel(int index) {
        // Relies on vertexCounts being aligned with alternatives, which the callers check before
        // calling.
        var vertexCount = vertexCounts.get(index);
        return getCandidateName(index) + " | " + vertexCount + " " + (vertexCount == 1 ? "vertex" : "vertices");
    }

    /**
     * TerritoryData is checked before Region, so an object of both types uses the TerritoryData
     * count, and any other location gives 0.
     */
    private int getVertexCount(Location location) {
        if (location instanceof TerritoryData territory) {
            return territory.getNumberOfBorderCoordinates();
        } else if (location instanceof Region region) {
            return region.getNumberOfBorderCoordinates();
        }

        return 0;
    }
}
