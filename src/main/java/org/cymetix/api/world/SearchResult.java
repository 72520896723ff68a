/*
 * Wraps search hits of several kinds and ranks them by a fixed score, with compareTo placing
 * higher scores first when results are sorted.
 */
package org.cymetix.api.world;

import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

public class SearchResult implements Comparable {

    public boolean isFeatured() {
        return false;
    }
    
    /**
     * The base score of 1000 applies to results that do not override it, such as DraftObjectResult
     * and LocationResult.
     */
    public int score() {
        return 1000;
    }
    

    public static class HighlightResult extends SearchResult {
        
        public HighlightResult(Highlight h) { result = h; }
        
        public HighlightResult(Highlight h, boolean isCloseMatch) {
            result = h;
            this.isCloseMatch = isCloseMatch;
        }

        public Highlight result;
        public boolean isCloseMatch = false;

        @Override
        public boolean isFeatured() {
            return result.hasTag("#featured");
        }

        @Override
        public int score() {
            // A featured highlight that is also a close match scores 1000 + 100000 + 2000 =
            // 103000, while a plain one scores 2000.
            return 
                (isFeatured() ? 1000 : 0) +
                (isCloseMatch ? 100000 : 0) +
                2000;
        }
    }


    public static class RRObjectResult extends SearchResult implements Comparable {
        public RRObjectResult(RRObject o) { result = o; }
        
        public RRObjectResult(RRObject o, boolean isExactMatch, boolean isCloseMatch) {
            result = o;
            this.isExactMatch = isExactMatch;
            this.isCloseMatch = isCloseMatch;
        }

        public RRObject result;
        
        public boolean isExactMatch = false;
        public boolean isCloseMatch = false;

        @Override
        public boolean isFeatured() {
            // For objects, being featured means being an exact match.
            return isExactMatch;
        }

        @Override
        public int score() {
            // An exact match on a four-letter name scores 10000000 + 400 - 4 = 10000396, which
            // outranks any highlight or event. Without either flag, a name over 400 characters
            // gives a negative score.
            return
                (isExactMatch ? 10000000 : 0) +
                (isCloseMatch ? 100000 : 0) +
                400 -
                result.name().getReferenceSpelling().length(); //Less number of characters in the name = low length = high score
        }
        
        
    }

    public static class RREventResult extends SearchResult {
        public RREventResult(RREvent e) { result = e; }
        public RREvent result;

        @Override
        public int score() {
            return 2000;
        }
    }

    public static class DraftObjectResult extends SearchResult {
        public DraftObjectResult(DraftObject o) {
            result = o;
        }
        public DraftObject result;
    }


    public static class LocationResult extends SearchResult {
        public LocationResult(JSONObject json) throws JSONException {

            name = json.getString("name");
            altnames = json.getString("altNames");

            sourceid = json.getInt("sourceId");

            double lat = json.getDouble("latitude");
            double lon = json.getDouble("longitude");

            // Latitude and longitude arrive in degrees and are stored in radians.
            location = new Coordinate(Math.toRadians(lat), Math.toRadians(lon));
        }

        public String name;
        public String altnames;

        public int sourceid;

        public Coordinate location;
    }

    @Override
    public int compareTo(Object other) {
        // Subtracting this score from the other's sorts in descending order; scores stay within
        // about 10^7, so the difference cannot overflow an int.
        return ((SearchResult) other).score() - score();
    }
    
}
