/*
 * Models the time span in which a resource exists as an optional start and an optional end
 * CalendarDate: both null means always, equal ends mean a single day, and one null end means an
 * open range. Instances are immutable and are built from dates, a year count, a shorthand string,
 * or a JSON object whose timespans array is read by parseJSON. toJSON writes the same timespans
 * shape back, toString gives the ALWAYS/ON/FROM/AFTER/BEFORE label, and toTreeNode turns that
 * label into sidebar nodes. existsOn tests a date against the span.
 */
package org.cymetix.manager.resource.geo;

import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;

/**
 * Represent a time or timespan in which some resource exists. For example:
 * <ul>
 * <li>ALWAYS</li>
 * <li>ON 2009-09-22</li>
 * <li>BEFORE 2009-09-22</li>
 * <li>AFTER 2009-09-22</li>
 * <li>FROM 2009-09-22 TO 2009-09-26</li>
 * </ul>
 */
public class When {

    /**
     * Shared instance with both ends null; isEmpty returns true for it and existsOn matches every
     * date.
     */
    public static final When ALWAYS = new When();

    /**
     * Null means no lower bound; set to the same object as enddate for a single-day span.
     */
    private final CalendarDate startdate;
    private final CalendarDate enddate;

    private When() {
        startdate = null;
        enddate = null;
    }

    public When(CalendarDate date) {
        // The start is normalised through an Editable copy and toFixedDate, and the same object is
        // reused as the end so the equals-based single-day checks succeed.
        startdate = new CalendarDate.Editable(date).toFixedDate();
        enddate = startdate;
    }

    public When(CalendarDate startdate, CalendarDate enddate) {
        this.startdate = startdate == null ? null : new CalendarDate.Editable(startdate).toFixedDate();
        // Only the start is passed through toFixedDate; either argument may be null to leave that
        // side open.
        this.enddate = enddate;
    }

    public When(CalendarDate startdate, int durationInYears) {
        this.startdate = new CalendarDate.Editable(startdate).toFixedDate();
        // The end comes from a separate Editable copy of the original argument, so the stored
        // start is not shifted; for example durationInYears 3 moves only the copy, via
        // addYearDifference(3).
        CalendarDate.Editable temp = new CalendarDate.Editable(startdate);
        temp.addYearDifference(durationInYears);

        enddate = temp.toFixedDate();
    }

    public When(JSONObject json) {
        // A null object gives the same unbounded span as ALWAYS rather than throwing.
        if(json == null) {
            startdate = null;
            enddate = null;
        } 
        
        else {
            CalendarDate[] dates = parseJSON(json);
            
            this.startdate = dates[0];
            this.enddate = dates[1];
        }
    }

    public When(String raw) {
        // Strings starting with a brace are read as JSON and anything else uses the shorthand
        // below; a null raw throws NullPointerException here.
        if(raw.startsWith("{")) {
            try {
                CalendarDate[] dates = parseJSON(new JSONObject(raw));

                startdate = dates[0];
                enddate = dates[1];
            } 
            
            catch(JSONException ex) {
                // Only JSON syntax errors become IllegalArgumentException; a date that fails to
                // parse in the shorthand branch surfaces as NoSuchElementException from
                // orElseThrow.
                throw new IllegalArgumentException("Can not parse " + raw);
            }
        } 
        
        else {
            // Strips the comparison signs so the remaining text can be parsed as one date; the
            // checks below still test raw to decide which end it becomes.
            String rawnumber = raw.replace("<", "")
                                  .replace(">", "")
                                  .replace("=", "");

            if(raw.contains("/")) {
                // The first slash separates start from end, so "a/b" gives start a and end b.
                startdate = CalendarDate.fromString(raw.substring(0, raw.indexOf('/'))).orElseThrow();
                enddate = CalendarDate.fromString(raw.substring(raw.indexOf('/') + 1)).orElseThrow();
            }

            else if(raw.contains(">")) {
                // A > sets only the start, giving an AFTER span.
                startdate = CalendarDate.fromString(rawnumber).orElseThrow();
                enddate = null;
            }

            else if(raw.contains(">=")) {
                startdate = CalendarDate.fromString(rawnumber).orElseThrow();
                enddate = null;
            }

            else if(raw.contains("<=")) {
                // Both <= and < set only the end, giving a BEFORE span.
                startdate = null;
                enddate = CalendarDate.fromString(rawnumber).orElseThrow();
            }

            else if(raw.contains("<")) {
                startdate = null;
                enddate = CalendarDate.fromString(rawnumber).orElseThrow();
            }

            else {
                // A bare date sets both ends to the same date, like When(CalendarDate).
                startdate = CalendarDate.fromString(rawnumber).orElseThrow();
                enddate = startdate;
            }
        }
    }

    public boolean existsOn(CalendarDate date) {
        // A null date ignores time, so everything matches
        if(date == null) {
            return true;
        }

        // When exists universally
        if(startdate == null && enddate == null) {
            return true;
        }
        
        // When exists on a single date
        else if(startdate != null && enddate != null && startdate.equals(enddate) && startdate.equals(date)) {
            // This must come before the bound tests: for a single-day span the end equals the
            // date, so the end test below would otherwise return false.
            return true;
        }
        
        // Not started yet on the given date
        else if(startdate != null && startdate.after(date)) {
            return false;
        }
        
        // Already ended on the given date
        else if(enddate != null && enddate.isOnOrBefore(date)) {
            // An end equal to the given date counts as already ended, so ranges exclude their end
            // date except in the single-day case above.
            return false;
        }

        // Reached when the date lies within every bound that is present, for example an AFTER span
        // whose start is on or before the date.
        return true;        
    }
    
    public Optional<CalendarDate> date() {
        // Yields a value only for single-day spans; open or multi-day ranges give empty.
        if(startdate != null && enddate != null && startdate.equals(enddate)) {
            return Optional.ofNullable(startdate);
        }
        
        else {
            return Optional.empty();
        }
    }

    public Optional<CalendarDate> startdate() {
        return Optional.ofNullable(startdate);
    }

    public Optional<CalendarDate> enddate() {
        return Optional.ofNullable(enddate);
    }

    public boolean isEmpty() {
        // True for ALWAYS and for any span read from JSON that had no readable dates.
        if(startdate == null && enddate == null) {
            return true;
        }

        return false;
    }

    private CalendarDate[] parseJSON(JSONObject json) {
        // Index 0 holds the start and index 1 the end; either stays null when nothing usable is
        // found.
        CalendarDate[] dates = new CalendarDate[2];

        // Read the dates from the timespans array
        if(json.has("timespans")) {
            // These are declared outside the loop, so a later timespan overwrites values from an
            // earlier one and the last readable entry wins.
            CalendarDate startdate_best = null;
            CalendarDate enddate_best = null;

            JSONArray timespans = json.optJSONArray("timespans");

            for(int i = 0; i < timespans.length(); i ++) {
                try {
                    JSONObject timespan = timespans.getJSONObject(i);

                    if(timespan.has("start")) {
                        try {
                            JSONObject start = timespan.getJSONObject("start");
                            
                            if(start.has("in")) {
                                // Each value is tried as ISO 8601 first, then with fromString; if
                                // both fail, orElseThrow jumps to the catch below.
                                startdate_best = CalendarDate.fromISO8601String(start.optString("in")).orElseGet(() -> CalendarDate.fromString(start.optString("in")).orElseThrow());
                            }
                            
                            if(start.has("earliest")) {
                                // earliest overrides in, while latest is used only when no start
                                // has been found in this or any earlier timespan.
                                startdate_best = CalendarDate.fromISO8601String(start.optString("earliest")).orElseGet(() -> CalendarDate.fromString(start.optString("earliest")).orElseThrow());
                            }
                            
                            if(start.has("latest")) {
                                if(startdate_best == null) {
                                    startdate_best = CalendarDate.fromISO8601String(start.optString("latest")).orElseGet(() -> CalendarDate.fromString(start.optString("latest")).orElseThrow());
                                }
                            }
                        }
                        
                        catch(Exception ex) {
                            try {
                                // Reached when start is not an object or one of its values failed
                                // to parse; start is then tried as a plain date string, and any
                                // failure is ignored, leaving startdate_best as it was.
                                if(timespan.optString("start", null) != null) {
                                    startdate_best = CalendarDate.fromISO8601String(timespan.optString("start")).orElseGet(() -> CalendarDate.fromString(timespan.optString("start")).orElseThrow());
                                }
                            }
                            
                            catch(Exception e) {
                                // Ignore
                            }
                        }
                    }

                    if(timespan.has("end")) {
                        try {
                            // The end uses the same precedence as the start: in, then earliest
                            // overriding it, then latest only if no end is known yet; a non-object
                            // end falls back to a plain string.
                            JSONObject end = timespan.getJSONObject("end");

                            if(end.has("in")) {
                                enddate_best = CalendarDate.fromISO8601String(end.optString("in")).orElseGet(() -> CalendarDate.fromString(end.optString("in")).orElseThrow());
                            }
                            
                            if(end.has("earliest")) {
                                enddate_best = CalendarDate.fromISO8601String(end.optString("earliest")).orElseGet(() -> CalendarDate.fromString(end.optString("earliest")).orElseThrow());
                            }
                            
                            if(end.has("latest")) {
                                if(enddate_best == null) {
                                    enddate_best = CalendarDate.fromISO8601String(end.optString("latest")).orElseGet(() -> CalendarDate.fromString(end.optString("latest")).orElseThrow());
                                }
                            }
                        }
                        
                        catch(Exception ex) {
                            try {
                                if(timespan.optString("end", null) != null) {
                                    enddate_best = CalendarDate.fromISO8601String(timespan.optString("end")).orElseGet(() -> CalendarDate.fromString(timespan.optString("end")).orElseThrow());
                                }
                            }
                            
                            catch(Exception e) {
                                // Ignore
                            }
                        }
                    }
                }
                
                catch(Exception ex) {
                    // May not be a JSONObject
                }
            }

            dates[0] = startdate_best;
            dates[1] = enddate_best;
        }

        // Periods are not read
        else if(json.has("timespans")) {
            json.opt("periods");

            dates[0] = null;
            dates[1] = null;
        }

        // Unknown
        else {
            // Without a timespans key both ends stay null, which the constructors turn into an
            // unbounded span.
            dates[0] = null;
            dates[1] = null;
        }
        
        return dates;
    }

    public JSONObject toJSON() {
        try {
            // Writes a single timespan whose start and end carry only an in value, the shape
            // parseJSON reads back. Negative years use width five so the sign plus four digits
            // fit: year -44 becomes "-0044", and year 800 becomes "0800". A null end is passed to
            // put, which in org.json leaves the key out.
            return new JSONObject()
                .put("timespans", new JSONArray(List.of(new JSONObject()
                    .put("start", startdate == null ? null : new JSONObject()
                        .put("in", startdate.year() < 0
                            ? "%05d-%02d-%02d".formatted(startdate.year(), startdate.month(), startdate.day())
                            : "%04d-%02d-%02d".formatted(startdate.year(), startdate.month(), startdate.day())
                        )
                    )
                    .put("end", enddate == null ? null : new JSONObject()
                        .put("in", enddate.year() < 0
                            ? "%05d-%02d-%02d".formatted(enddate.year(), enddate.month(), enddate.day())
                            : "%04d-%02d-%02d".formatted(enddate.year(), enddate.month(), enddate.day())
                        )
                    )
                )));
                
        } 
        
        catch (JSONException ex) {
            // Returned if put raises JSONException, so callers always get an object, possibly
            // without timespans.
            return new JSONObject();
        }
    }

    @Override
    @SuppressWarnings("empty-statement")
    public String toString() {
        // Branch order matters: the equal-ends check must come before FROM/TO so that single days
        // print as ON.
        if(startdate == null && enddate == null) {
            return "ALWAYS";
        } 
        
        else if(startdate != null && enddate != null && startdate.equals(enddate)) {
            return "ON " + startdate.toString();
        } 
        
        else if(startdate != null && enddate != null) {
            return "FROM " + startdate + " TO " + enddate;
        } 
        
        else if(startdate != null) {
            return "AFTER " + startdate.toString();
        } 
        
        else if(enddate != null) {
            return "BEFORE " + enddate.toString();
        } 
        
        else {
            return "WHEN";
        }
    }

    public EditableTreeNode toTreeNode() {
        // The parent label is the lowercased toString text, and the node links back to this
        // instance for its custom editor; each child below pairs a keyword with its date.
        EditableTreeNode whennode = new EditableTreeNode(this.toString().toLowerCase()).linkedItem(this).hasCustomEditor(true);

        if(startdate == null && enddate == null) {
            whennode.add(new EditableTreeNode("ALWAYS"));
        }

        // Start date will be used when both start and end exist and are equal
        else if(startdate != null && enddate != null && startdate.equals(enddate)) {
            whennode.add(new EditableTreeNode(new Pair("ON", startdate)));
        }

        // Start and end date as normal
        else if(startdate != null && enddate != null) {
            whennode.add(new EditableTreeNode(new Pair("FROM", startdate)));
            whennode.add(new EditableTreeNode(new Pair("TO  ", enddate)));
        }

        // Only start date exists
        else if(startdate != null) {
            whennode.add(new EditableTreeNode(new Pair("AFTER", startdate)));
        }

        // Only end date exists
        else if(enddate != null) {
            whennode.add(new EditableTreeNode(new Pair("BEFORE", enddate)));
        }

        return whennode;
    }

}
