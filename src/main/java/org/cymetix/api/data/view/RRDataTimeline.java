package org.cymetix.api.data.view;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.RRDataType;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.Timeline;

/**
 * A RRDataTimeline is a graphable list of data values over time, sampled from
 * the states of a StateTimeline through an accessor on one Relationship type.
 */
@Deprecated
public class RRDataTimeline extends ArrayList<RRDataTimeline.Point> implements Timeline, Serializable {

    private final RRObject object;
    private final StateTimeline timeline;
    private final Class<? extends Relationship> rtype;
    private final String name;
    private final String units;
    private final Method accessor;
    /**
     * Year bounds start inverted so the first point sets both. addPoint only ever widens them.
     */
    public int yearBounds_low = 2500;
    public int yearBounds_high = -4000;
    /**
     * Value bounds start at 0 and 10000 and only widen, so min stays ≤ 0 and max stays ≥ 10000.
     * Values from 5 to 20 leave the bounds at 0..10000.
     */
    public double valueBounds_low = 0, valueBounds_high = 10000;

    /**
     * Initializes this data timeline, setting fields to default values, as
     * follows:
     * <ul>
     * <li>yearBounds_low to 2500</li>
     * <li>yearBounds_high to -4000</li>
     * <li>valueBounds_low to 0</li>
     * <li>valueBounds_high to 10000</li>
     * </ul>
     *
     * @param timeline the timeline to pull data from
     * @param rtype the Relationship type to get the data from
     * @param dtype the data type extracted
     */
    public RRDataTimeline(StateTimeline timeline, Class<? extends Relationship> rtype, RRDataType dtype) {
        this.timeline = timeline;
        this.object = timeline.getObject();
        this.rtype = rtype;
        this.name = dtype.getName();
        this.units = dtype.getUnits();
        this.accessor = dtype.getDataMethod();
    }

    /**
     * Initializes this data timeline, setting fields to default values, as
     * follows:
     * <ul>
     * <li>yearBounds_low to 2500</li>
     * <li>yearBounds_high to -4000</li>
     * <li>valueBounds_low to 0</li>
     * <li>valueBounds_high to 10000</li>
     * </ul>
     *
     * @param name the name of this data timeline
     * @param units the units for this data timeline
     * @param timeline the timeline to pull data from
     * @param rtype the Relationship type to get the data from
     * @param accessor the accessor method on relationships for this data
     */
    public RRDataTimeline(String name, String units, StateTimeline timeline, Class<? extends Relationship> rtype, Method accessor) {
        this.timeline = timeline;
        this.object = timeline.getObject();
        this.rtype = rtype;
        this.name = name;
        this.units = units;
        this.accessor = accessor;
    }

    /**
     * @return the object this timeline pulls values from
     */
    @Override
    public RRObject getObject() {
        return object;
    }

    /**
     * Returns the type of relationship this timeline acts on.
     *
     * @return the relationship type this gets data from.
     */
    public Class<? extends Relationship> getRelationshipType() {
        return rtype;
    }

    /**
     * @return the name of this data object, omitting units
     */
    public String getName() {
        return name;
    }

    /**
     * @return the units of this data object
     */
    public String getUnits() {
        return units;
    }

    /**
     * {@inheritDoc date.getYear() >= yearBounds_low && date.getYear() <= yearBounds_high (Timeline);}
     */
    @Override
    public boolean existsOn(CalendarDate date) {
        // This checks the year only. With no points, low is 2500 and high is -4000, so the result
        // is always false.
        int year = date.getYear();
        return year >= yearBounds_low && year <= yearBounds_high;
    }

    /**
     * {@inheritDoc new CalendarDate.Editable(yearBounds_low) (Timeline);}
     */
    @Override
    public CalendarDate getEarliestDate() {
        // With no points this is year 2500, which is later than getLatestDate.
        return new CalendarDate.Editable(yearBounds_low);
    }

    /**
     * {@inheritDoc unsupported operation (Timeline);}
     */
    @Override
    public void setEarliestDate(CalendarDate earliestDateAllowed) throws IllegalArgumentException {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }

    /**
     * {@inheritDoc new CalendarDate.Editable(yearBounds_low) (Timeline);}
     */
    @Override
    public CalendarDate getEarliestDateOfRealData() {
        return new CalendarDate.Editable(yearBounds_low);
    }

    /**
     * {@inheritDoc new CalendarDate.Editable(yearBounds_high) (Timeline);}
     */
    @Override
    public CalendarDate getLatestDate() {
        return new CalendarDate.Editable(yearBounds_high);
    }

    /**
     * {@inheritDoc unsupported operation (Timeline);}
     */
    @Override
    public void setLatestDate(CalendarDate latestDateAllowed) {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }

    /**
     * {@inheritDoc new CalendarDate.Editable(yearBounds_high) (Timeline);}
     */
    @Override
    public CalendarDate getLatestDateOfRealData() {
        return new CalendarDate.Editable(yearBounds_high);
    }

    public class Point {
        public double value;
        public int year;
        public Fidelity fidelity;
    }

    // empty parameter lists for getters/setters (used in reflection calls)
    private final Class[] emptyParameterList = new Class[0];
    /**
     * Passed to Method.invoke, since the accessor takes no arguments.
     */
    private final Object[] emptyParameterValues = new Object[0];

    public void addPoints() {
        // Passes a step of 1000000 straight to advanceCurrentState.
        addPoints(1000000);
    }

    /**
     * Adds a series of points to the timeline, sampling the states of the
     * underlying timeline from its earliest date, advancing by yearStep, until
     * the navigator passes the final state.
     *
     * @param yearStep the step between samples
     */
    public void addPoints(int yearStep) {
        // get navigable timeline from object
        CalendarDate earliestDate = timeline.getEarliestDate();
        CalendarDate latestDate = timeline.getLatestDate();
        // FIXME: this assumes that we get real data back from timeline
        if (earliestDate == null) {
            earliestDate = timeline.getEarliestDateOfRealData();
        }
        if (latestDate == null) {
            latestDate = timeline.getLatestDateOfRealData();
        }
        // Sampling starts at the state in effect on the earliest date.
        StateTimelineNavigator navigator = timeline.navigator(timeline.stateOn(earliestDate));
        // sample each state until beyond the final state
        while (navigator.isNotBeyondFinalState()) {
            // A DataException skips the sample without adding a point.
            try {
                addPoint(navigator.getCurrentState()); // TODO: handle negative yearStep (backwards scroll)
            } catch (DataException e) {
                // no data possible, continue anyway
            }
            // The advance sits outside the try, so a failed sample still moves the navigator and
            // the loop can't stall.
            navigator.advanceCurrentState(yearStep);
        }
    }

    public void addPoint(State s) {
        // States without this relationship type add no point and leave the bounds unchanged.
        AggregateRelationship d = s.getAggregateRelationship(rtype);
        if (d == null) {
            return;
        }
        int year = s.date().getYear();
        Fidelity fidelity = d.fidelity();
        // get the value from the relationship
        try {
            // The accessor must take no arguments and return a Number.
            Number value = (Number) accessor.invoke(d, emptyParameterValues);
            addPoint(year, value.doubleValue(), fidelity);
        } catch (Exception ex) {
            // Any failure, such as a wrong return type, a null result or an invocation error,
            // still records the year, with NaN and a null fidelity.
            addPoint(year, Double.NaN, null);
        }
    }

    public void addPoint(int year, double value, Fidelity fidelity) {
        Point point = new Point();
        point.year = year;
        point.value = value;
        point.fidelity = fidelity;
        // Comparisons with NaN are false, so a NaN point never moves the value bounds but still
        // moves the year bounds.
        valueBounds_low = valueBounds_low > point.value ? point.value : valueBounds_low;
        valueBounds_high = valueBounds_high < point.value ? point.value : valueBounds_high;
        yearBounds_low = yearBounds_low > point.year ? point.year : yearBounds_low;
        yearBounds_high = yearBounds_high < point.year ? point.year : yearBounds_high;
        // Bounds are not recomputed if points are later removed through the list methods.
        this.add(point);
    }
}
