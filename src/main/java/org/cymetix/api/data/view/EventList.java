/*
 * A data view with no state; calling toJSON throws UnsupportedOperationException naming the class.
 */
package org.cymetix.api.data.view;

import jakarta.json.JsonObjectBuilder;

public class EventList extends RRDataView {

    @Override
    public JsonObjectBuilder toJSON() {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }
}
