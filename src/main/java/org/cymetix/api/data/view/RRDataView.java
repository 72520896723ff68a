package org.cymetix.api.data.view;

import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;

import org.cymetix.api.data.CalendarDate;

/**
 * Holds view data in some given class, which can summarize itself and be
 * serialized to JSON.
 */
public abstract class RRDataView implements Serializable {

    /**
     * Allows for objects to "summarize" themselves
     * @param synopsis the synopsis to write the summary to
     * @param relativeToDate the date to compare to in this summary
     */
    public void summarize(Synopsis synopsis, CalendarDate relativeToDate) { }

    /**
     * Each view must build its own JSON. summarize defaults to a no-op, so views that don't
     * override it add nothing to a synopsis.
     */
    public abstract JsonObjectBuilder toJSON();
}
