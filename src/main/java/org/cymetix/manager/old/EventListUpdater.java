/*
 * Runs on the Swing event thread to move rows built by EventListThread into the sidebar's events
 * panel. It drops the result if the sidebar has since switched objects. Otherwise it sets the
 * count label, stacks the rows in one column, adds a stretching filler below them and lays out the
 * sidebar again.
 */
package org.cymetix.manager.old;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.cymetix.api.object.RRObject;

class EventListUpdater implements Runnable {
    final RRObject object;
    final ArrayList eventItems;
    final EventListThread thread;

    EventListUpdater(final EventListThread thread, final RRObject object, final ArrayList eventItems) {
        this.object = object;
        this.eventItems = eventItems;
        this.thread = thread;
    }

    @Override
    public void run() {
        // Identity check against the sidebar's current selection. Without it, a slow thread for an
        // earlier object would append its rows to a list that now shows another object.
        if (thread.owner.selectedObject != object) {
            return;
        }
        // Zero or one row shows no count; three rows give "3 events".
        thread.owner.jEventCountLabel.setText(eventItems.size() <= 1 ? "" : (eventItems.size() + " events"));
        for (Object o : eventItems) {
            // Every item in the list must be a JPanel for this cast.
            JPanel jp = (JPanel) o;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            // Each row goes below the previous one in list order.
            gridBagConstraints.gridy = GridBagConstraints.RELATIVE;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(1, 5, 0, 5);
            thread.owner.jEventsPanel.add(jp, gridBagConstraints);
        }

        // filler panel

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Any row index past the last RELATIVE row works here. The filler's weighty of 1 takes the
        // spare height, so the rows stay at the top.
        gridBagConstraints.gridy = eventItems.size() + 10;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1;
        thread.owner.jEventsPanel.add(new javax.swing.Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767)), gridBagConstraints);

        thread.owner.jEventsPanel.setPreferredSize(null);
        thread.owner.setPreferredSize(null);
        // Minimum height is 14 px per component, filler included: five rows plus the filler give 6
        // × 14 = 84 px, at a fixed width of 230.
        thread.owner.jEventsPanel.setMinimumSize(new Dimension(230, thread.owner.jEventsPanel.getComponentCount() * 14));
        thread.owner.getLayout().layoutContainer(thread.owner);

    }
}
