/*
 * Builds, on a background thread, the list rows for one object's event timeline and passes them to
 * the Swing event thread for display. The thread walks the timeline filtered by relationship type,
 * skips null and undated events and repeats of the last kept event, and wraps each kept event as a
 * row. It then queues an EventListUpdater with the finished list.
 */
package org.cymetix.manager.old;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.object.view.list.MicroFactoidListItem;

class EventListThread extends Thread {
    
    final RRObject object;
    final Class rtypeFilter;
    final EventSidebar owner;

    EventListThread(EventSidebar owner, RRObject object, Class rtypeFilter) {
        super();
        this.object = object;
        this.rtypeFilter = rtypeFilter;
        this.owner = owner;
    }

    @Override
    public void run() {
        final ArrayList eventitems = new ArrayList();
        RREvent e_prior = null;

        for (RREvent e : object.timeline().createEventTimeline(rtypeFilter).getEvents()) {

            RREvent e_final = e;

            if (e != null) {
                if (e.getDate() != null) {

                    // create an item unless it repeats the previous event's date, type and second object

                    if (e_prior == null
                            || !(e.getDate().equals(e_prior.getDate()))
                            || e.getClass() != e_prior.getClass()
                            || e.getObject2() != e_prior.getObject2()) {

                        // Rows are built off the event thread. Each row gets the sidebar's
                        // selection listener as it stands at this moment.
                        MicroFactoidListItem mf = new MicroFactoidListItem(e, object, owner.selectionListener);

                        eventitems.add(mf);

                        // e_prior moves only when a row is kept, so each event is compared with
                        // the last kept event. For example, three events with the same date, the
                        // same class and the same second object produce one row.
                        e_prior = e;
                    }
                }
            }
        }

        // invoke event list updater to transfer data to UI components 
        // now that we're done processing

        SwingUtilities.invokeLater(new EventListUpdater(this, object, eventitems));

    }
}
