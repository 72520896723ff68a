package org.cymetix.api.world;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;

/**
 * A class that contains all the Citations we have accumulated
 *
 */
public class CitationDatabase implements Serializable {

    private HashMap<String, Citation> citations = new HashMap<String, Citation>();
    private HashMap<Citation.Prominence, ArrayList<Citation>> citationsByProminence = new HashMap<Citation.Prominence, ArrayList<Citation>>();

    /**
     * Add a citation
     * @param c The citation to add
     */
    public void add(Citation c) {
        // Duplicate short cites are ignored: the first citation stored under a key wins, and no
        // change event fires for the rejected one.
        if (!citations.containsKey(c.cite)) {
            citations.put(c.cite, c);

            // also add by prominence
            if (citationsByProminence.get(c.prominence) == null) {
                // A null prominence is a valid HashMap key here, so such citations still get their
                // own bucket.
                citationsByProminence.put(c.prominence, new ArrayList<Citation>(5));
            }
            citationsByProminence.get(c.prominence).add(c);

            fireChangeEvent();
        }
    }

    /**
     * Returns a citation from the short Citation name
     * @param shortCite The citation we're looking for
     * @return The full citation for the short citation, or null if none exists
     */
    public Citation get(String shortCite) {
        return citations.get(shortCite);
    }

    /**
     * Gets all the short Citation keys
     * @return All the short Citation keys
     */
    public Set<String> getShortCites() {
        // This is a live view of the map's keys, not a copy.
        return citations.keySet();
    }

    /**
     * Returns all of the citations
     * @return Citations
     */
    public Iterable<Citation> getAll() {
        return citations.values();
    }

    /**
     * Returns all of the citations that meet the prominence criteria
     * @param prominence Only citations of this prominence will be returned
     * @return Citations
     */
    @SuppressWarnings("unchecked")
    public Iterable<Citation> getAll(Citation.Prominence prominence) {
        if (prominence == null) {
            return Collections.EMPTY_LIST;
        }

        ArrayList<Citation> list = citationsByProminence.get(prominence);
        if (list == null) {
            return Collections.EMPTY_LIST;
        }

        // This sorts the stored list in place and returns it live, so callers see, and can change,
        // the internal bucket.
        Collections.sort(list);

        return list;
    }

    /**
     * Returns the number of citations
     * @return The number of citations
     */
    public int getCount() {
        return citations.size();
    }

    /**
     * Formats the list of citations in a way suitable for use in HTML webpages
     * @return Formatted citations
     */
    public String toHTML() {
        String html = "";
        // The header carries the current date, so output differs between runs even with identical
        // citations.
        html += "<%-- The list of Running Reality citations used as of " + CalendarDate.NOW.toString() + " --%>\n";
        html += "<%@ page pageEncoding=\"UTF-8\" %>\n\n";
        for (Citation c : citations.values()) {
            html += "        " + c.toHTMLFormat() + "\n";
        }

        return html;
    }

    // Listener implementation
    private transient WeakHashMap<ChangeListener,ChangeListener> listeners = null;

    /**
     * Add a change listener
     *
     * @param l ChangeListener to attach
     */
    public void addChangeListener(ChangeListener l) {
        if (l == null) return;
        if (listeners == null) {
            // Weak keys let listeners be collected once nothing else refers to them. The map is
            // created lazily because the transient field is null after deserialization.
            listeners =
                new WeakHashMap<ChangeListener,ChangeListener>();
        }
        listeners.put(l,l);
    }

    /**
     * Removes a change listener
     *
     * @param l ChangeListener to remove
     */
    public void removeChangeListener(ChangeListener l) {
        if (l == null || listeners == null) return;
        listeners.remove(l);
    }

    /**
     * Fires a ChangeEvent representing the citations having changed in some way
     */
    private void fireChangeEvent() {
        if (listeners == null) return;

        ChangeEvent ev = new ChangeEvent(this);
        for (ChangeListener l : listeners.values()) {
            // Each listener is guarded, so a failing one is logged and the remaining listeners are
            // still notified.
            try {
                l.stateChanged(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
