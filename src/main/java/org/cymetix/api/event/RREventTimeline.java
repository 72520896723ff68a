/*
 * Builds, from one object's state timeline, a list of lines, one per counterpart, for showing
 * relationships and events over time, optionally limited to one relationship class. The
 * constructor walks every state once through the navigator. Each relationship, and each event
 * involving the central object, is filed on the line of the other party; getObjectLine finds or
 * creates that line, and each filing raises the line's closeness. After the walk the lines are
 * sorted closest first, and the year bounds seen in the states answer the Timeline date queries.
 * The static of method gathers events from any object's timeline without building lines.
 */
package org.cymetix.api.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.Timeline;

public class RREventTimeline extends ArrayList<RREventTimeline.FeynmanObjectLine> implements Timeline, Serializable {
    /**
     * Source of states; its object becomes centralObject, the viewpoint from which every
     * counterpart is named.
     */
    private StateTimeline timeline = null;
    private RRObject centralObject = null;
    /**
     * Relationship class used as a filter; null keeps every relationship and event.
     */
    private Class <? extends Relationship> rtype = null;
    /**
     * Events kept by the last walk, including ones not filed on a line because they do not involve
     * the central object; stays null when the timeline has no real data.
     */
    private List<RREvent> events = null;
    /**
     * Counts only events filed on a line, so it can be lower than getEvents().size().
     */
    private int count = 0;
    /**
     * The bounds start inverted so that the first state read sets both of them through min and
     * max; if no state is read, low stays above high and existsOn is false for every date.
     */
    private int yearBounds_low = 2500, yearBounds_high = -4000;
    
    public RREventTimeline(StateTimeline timeline, Class <? extends Relationship> rtype) {
        this.timeline = timeline;
        this.centralObject = timeline.getObject();
        this.rtype = rtype;
        
        // The walk runs here, so all lines and bounds are complete once construction returns.
        addFeynmanLines(this.rtype);
    }

    @Override
    public RRObject getObject() {
        return centralObject;
    }
    public Class <? extends Relationship> getRelationshipType() {
        return rtype;
    }
    public int getEventCount() {
        return count;
    }
    public List<RREvent> getEvents() {
        if(events == null)
            return Collections.EMPTY_LIST;
        return events;
    }
    /**
     * Walks the object's states in order and concatenates their events without any relationship
     * filter; states that throw DataException are skipped and the walk goes on.
     */
    public static Stream<RREvent> of(RRObject o) {
        if(!o.timeline().hasRealData())
            return Stream.empty();
        
        ArrayList<RREvent> events = new ArrayList<>();
        StateTimelineNavigator navigator = o.timeline().navigator();
        
        while(navigator.isNotBeyondFinalState()) {
            try {
                State s = navigator.getCurrentState();
                events.addAll(s.events());
            }
            catch(DataException e) {
                //No state for this time, skip
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            navigator.advanceCurrentState();
        }
        return events.stream();
    }
    
    @Override
    public boolean existsOn(CalendarDate date) {
        int year = date.getYear();
        return (year >= yearBounds_low && year <= yearBounds_high); 
    }
    @Override
    public CalendarDate getEarliestDate() {
        return new CalendarDate.Editable(yearBounds_low);
    }
    @Override
    public void setEarliestDate(CalendarDate earliestDateAllowed) throws IllegalArgumentException {
        // Bounds come only from the states walked, so they cannot be set from outside.
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }
    @Override
    public CalendarDate getEarliestDateOfRealData() {
        return new CalendarDate.Editable(yearBounds_low);
    }
    @Override
    public CalendarDate getLatestDate() {
        return new CalendarDate.Editable(yearBounds_high);
    }
    @Override
    public void setLatestDate(CalendarDate latestDateAllowed) {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }
    @Override
    public CalendarDate getLatestDateOfRealData() {
        return new CalendarDate.Editable(yearBounds_high);
    }

    /**
     * One counterpart of the central object, holding its relationship spans and events; closeness
     * counts every relationship sighting and event filed on it and drives the sort order.
     */
    public class FeynmanObjectLine implements Comparable {
        public Name objectname = null;
        public Iterable<FeynmanEventLine> events = null;
        public Iterable<FeynmanRelationshipRegion> relationships = null;
        public int closeness = 0;

        public FeynmanObjectLine(Name n) {
            this.objectname = n;
            relationships = new ArrayList<>(3);
            events = new ArrayList<>(3);
        }
        public FeynmanObjectLine(RRObject o) {
            this.objectname = o.name();
            relationships = new ArrayList<>(3);
            events = new ArrayList<>(3);
        }

        @Override
        public int compareTo(Object o) {
            if(o instanceof FeynmanObjectLine) {
                FeynmanObjectLine other = (FeynmanObjectLine)o;
                if(closeness == other.closeness)
                    return 0;
                //Reverse order so closer lines come first
                return (closeness > other.closeness ? -1 : 1);
            }
            else return 0;
        }
    }
    public class FeynmanEventLine {
        /**
         * Holds the current year until addFeynmanLines sets it from the state date.
         */
        public int year = CalendarDate.NOW.getYear();
        public RREvent event = null;
    }
    public class FeynmanRelationshipRegion {
        public int yearStart = CalendarDate.NOW.getYear(), yearEnd = CalendarDate.NOW.getYear();
        public Relationship relationship = null;
    }

    /**
     * Calling this again adds to the existing lines, bounds and count, and replaces the events
     * list with this walk's events.
     */
    public final void addFeynmanLines(Class <? extends Relationship> rtype) {
        if(!timeline.hasRealData())
            return;

        ArrayList<RREvent> newEvents = new ArrayList<>();
        StateTimelineNavigator navigator = timeline.navigator();

        while(navigator.isNotBeyondFinalState()) {
            try {
                State s = navigator.getCurrentState();
                yearBounds_low = Math.min(yearBounds_low, s.date().getYear());
                yearBounds_high = Math.max(yearBounds_high, s.date().getYear());
                //Relationships first, in order
                for(Relationship r: s.relationships()) {
                    try {
                        if(rtype != null && r.getClass() != rtype)
                            continue;
                        addFeynmanLines(r, s.date());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                for(RREvent e: s.events()) {
                    try {
                        // Events are filtered by the relationship class that the object's type
                        // associates with the event class, not by the event's own class.
                        if(rtype != null && centralObject.type().getAssociatedRelationshipForEventClass(e.getClass()) != rtype)
                            continue;
                        addFeynmanLines(e, s.date());
                        newEvents.add(e);
                    }
                    catch(IllegalArgumentException ex) {
                        // An error with this message prefix is reported as a plain line instead of
                        // a stack trace; other argument errors still print the trace.
                        if(ex.getMessage() != null && ex.getMessage().startsWith("The event class ")) {
                            System.out.println(ex.getMessage());
                        }
                        else {
                            ex.printStackTrace();
                        }
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            catch(DataException e) {
                //No state for this time, skip
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // Advancing after both success and failure keeps a bad state from stalling the loop.
            navigator.advanceCurrentState();
        }

        // Sorting after the walk orders lines by their final closeness rather than by when they
        // were first met.
        Collections.sort(this);
        events = newEvents;
    }

    /**
     * A relationship seen again in later states widens its region and adds closeness, once per
     * state: sightings in states dated 1900, 1920 and 1910 give a region from 1900 to 1920 and
     * closeness 3. A relationship not yet on the line gets a one-year region.
     */
    public void addFeynmanLines(Relationship r, CalendarDate date) {
        FeynmanObjectLine oline = getObjectLine(r.getOther(centralObject.name()));
        for(FeynmanRelationshipRegion rregion: oline.relationships) {
            if(rregion.relationship.equals(r)) {
                if(date.getYear() < rregion.yearStart)
                    rregion.yearStart = date.getYear();
                if(date.getYear() > rregion.yearEnd)
                    rregion.yearEnd = date.getYear();

                oline.closeness++;
                return;
            }
        }
        //If here, then the relationship is new
        FeynmanRelationshipRegion rregion = new FeynmanRelationshipRegion();
        rregion.yearStart = date.getYear();
        rregion.yearEnd = date.getYear();
        rregion.relationship = r;

        oline.closeness++;
        ((ArrayList<FeynmanRelationshipRegion>)oline.relationships).add(rregion);
    }
    public void addFeynmanLines(RREvent e, CalendarDate date) {
        // Events not involving the central object are neither filed nor counted, though the caller
        // still keeps them in its event list.
        if(e.hasObject(centralObject)) {
            FeynmanObjectLine oline = getObjectLine(e.getOtherObjectName(centralObject.name()));

            FeynmanEventLine tline = new FeynmanEventLine();
            tline.year = date.getYear();
            tline.event = e;

            oline.closeness++;
            count++;
            ((ArrayList<FeynmanEventLine>)oline.events).add(tline);
        }
        else if( e instanceof RREvent.HasOtherParties ) {
        }
    }
    public FeynmanObjectLine getObjectLine(Name other) {
        // A null name gets a fresh line that is not added to this list, so whatever is filed on it
        // is counted but not kept among the lines.
        if(other == null)
            return new FeynmanObjectLine(Name.UNKNOWN);

        // Linear search by name, so the first line created for a name is reused for every later
        // match.
        for(FeynmanObjectLine line: this) {
            if(line.objectname != null && line.objectname.equals(other)) {
                return line;
            }
        }

        FeynmanObjectLine line = new FeynmanObjectLine(other);
        add(line);
        return line;
    }
}
