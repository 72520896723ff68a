/*
 * Holds a current-location label and dated status spans for an object. data(Location) derives the
 * label from the Location's concrete type, and data(List) stores the spans. summarize writes the
 * label, then the description of the first span containing the date. toJSON emits only the spans.
 */
package org.cymetix.api.data.view;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Location;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.MovementData;

public class LocationView extends RRDataView {

    /**
     * Empty when there is no location or no center, a factoid-format place for LocationData, or
     * Co-located, Moving or Stopped for MovementData; it stays null for other Location types, and
     * summarize then reports "Stopped".
     */
    private String location;
    private List<Span> data;

    @Override
    public void summarize(Synopsis synopsis, CalendarDate relativeToDate) {
        synopsis.inferredObjectSummary(location == null ? "Stopped" : location);
        if (data != null) {
            for (var d : data) {
                // relativeToDate must be non-null whenever spans are set; the first matching span
                // wins, so overlapping spans resolve by list order.
                if (relativeToDate.isBetween(d.start, d.finish)) {
                    synopsis.inferredObjectSummary(d.description);
                    break;
                }
            }
        }
    }

    public void data(Location data) {
        if (data == null || data.getCenter() == null) {
            this.location = "";
        } else if (data instanceof LocationData) {
            this.location = ((LocationData) data).location().toFactoidFormat();
        } else if (data instanceof MovementData) {
            MovementData m = (MovementData) data;
            // Co-location takes precedence over motion: a co-located moving object reads
            // "Co-located".
            this.location = m.isCoLocated() ? "Co-located" : (m.isInMotion() ? "Moving" : "Stopped");
        }
    }

    public void data(List<Span> data) {
        this.data = data;
    }

    @Override
    public JsonObjectBuilder toJSON() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        JsonArrayBuilder json_data = Json.createArrayBuilder();
        // A null span list or a failing span makes the loop throw; the catch then swaps in a fresh
        // builder, so partial entries are dropped and "data" is an empty array.
        try {
            for (Span d : data) {
                json_data.add(d.toJSON());
            }
        } catch (Exception e) {
            json_data = Json.createArrayBuilder();
        }
        json.add("data", json_data);
        return json;
    }

    public static class Span implements Serializable {

        public CalendarDate start, finish;
        public String description;

        public Span() {
        }

        public Span(CalendarDate start, CalendarDate finish, String description) {
            this.start = start;
            this.finish = finish;
            this.description = description;
        }

        /**
         * A null start or finish throws here, and so does a null description when added, which
         * LocationView.toJSON catches.
         */
        public JsonObjectBuilder toJSON() throws JSONException {
            JsonObjectBuilder json = Json.createObjectBuilder();
            json.add("start", start.toString());
            json.add("finish", finish.toString());
            json.add("description", description);
            return json;
        }

        @Override
        public String toString() {
            return "span from %s to %s where status is %s".formatted(start, finish, description);
        }
    }
}
