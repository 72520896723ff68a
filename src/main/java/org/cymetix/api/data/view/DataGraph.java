package org.cymetix.api.data.view;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Fidelity;

/**
 * A named series of yearly data points with units, tracking the bounds of
 * its years and values.
 */
public class DataGraph extends RRDataView implements Serializable, Iterable<DataGraph.Point> {

    private ArrayList<Point> points = null;
    private String name = "";
    private String units = "";
    /**
     * These start inverted, with low above high, so the first point replaces both. An empty graph
     * keeps 2500 and -4000, as the getters state.
     */
    private int	yearBounds_low = 2500,
            yearBounds_high = -4000;
    /**
     * The no-argument constructor keeps 0..10000. The list constructor resets these to ±1e80, so
     * an empty list leaves getMaxValue at -1e80.
     */
    private double valueBounds_low = 0,
            valueBounds_high = 10000;

    public DataGraph() {
        points = new ArrayList<>(0);
    }

    public DataGraph(String name, List<Point> points, String units) {
        this.name = name;
        this.units = units;
        this.points = new ArrayList<>(points.size());
        valueBounds_low = 1.0e80;
        valueBounds_high = -1.0e80;
        // Points keep the caller's order. getValueAt relies on that order being ascending by year.
        for (Point p : points) {
            this.points.add(p);
            valueBounds_low = valueBounds_low > p.value ? p.value : valueBounds_low;
            valueBounds_high = valueBounds_high < p.value ? p.value : valueBounds_high;
            yearBounds_low = yearBounds_low > p.year ? p.year : yearBounds_low;
            yearBounds_high = yearBounds_high < p.year ? p.year : yearBounds_high;
        }
    }

    @Override
    public void summarize(Synopsis synopsis, CalendarDate relativeToDate) {
        // NaN or a negative value gives an empty summary. For example, an empty graph (NaN, or
        // -1e80 from the list constructor) shows nothing.
        double count = relativeToDate == null ? getMaxValue() : getValueAt(relativeToDate.year());
        synopsis.inferredObjectSummary(count >= 0.0 ? (count + " " + getUnits()) : "");
    }

    /**
     * @return JSON which contains instantiation of this DataGraph.
     */
    @Override
    public JsonObjectBuilder toJSON() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        json.add("name", name);
        json.add("units", units);
        JsonArrayBuilder json_points = Json.createArrayBuilder();
        // Any failure, such as a point with a null fidelity, yields an empty points array rather
        // than a partial one.
        try {
            for (Point p : points) {
                json_points.add(p.toJSON());
            }
        } catch (Exception e) {
            json_points = Json.createArrayBuilder();
        }
        json.add("points", json_points);

        return json;
    }

    @Override
    public Iterator<Point> iterator() {
        return points.iterator();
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
     * @return the earliest year where data exists for this data object, or 2500
     * if no data has been added to this graph.
     */
    public int getEarliestYear() {
        return yearBounds_low;
    }

    /**
     * @return the latest year where data exists for this data object, or -4000
     * if no data has been added to this graph.
     */
    public int getLatestYear() {
        return yearBounds_high;
    }

    /**
     * @return the maximum value known in this data
     */
    public double getMaxValue() {
        return valueBounds_high;
    }

    /**
     * @return the minimum value known in this data
     */
    public double getMinValue() {
        return valueBounds_low;
    }

    /**
     * Gets the value of this data object on the specified year. If the specified
     * year is before any data available, earliest known data point is used.
     * If specified year is later than all data available, the most recent data
     * point is used. Otherwise the mean of the surrounding points is used. If
     * no points are available, then NaN is returned.
     *
     * @param year
     * @return the value, returned as a double, or else NaN if no data
     */
    public double getValueAt(int year) {
        Point last = null;

        if (points.isEmpty()) {
            // no data, return NaN
            return Double.NaN;
        }

        // Returns at the first point later than the year. With 1900→10 and 1950→20: year 1800
        // gives 10, 1920 gives 15, and 1950 or later gives 20.
        for (Point p : points) {
            if (p.year > year) {
                if (last == null) {
                    return p.value;
                } else {
                    // This is the plain midpoint of the two neighbours, not weighted by year.
                    // Every year from 1900 to 1949 gives 15.
                    return (p.value + last.value) / 2;
                }
            }
            last = p;
        }

        return points.get(points.size() - 1).value;
    }

    /**
     * A single yearly sample. toJSON writes the fidelity's ordinal, so fidelity must be non-null
     * there.
     */
    public static class Point implements Serializable {

        public int year;
        public double value;
        public Fidelity fidelity;

        public Point() {
        }

        public Point(int year, double value, Fidelity fidelity) {
            this.year = year;
            this.value = value;
            this.fidelity = fidelity;
        }

        public JsonObjectBuilder toJSON() {
            JsonObjectBuilder json = Json.createObjectBuilder();
            json.add("year", year);
            json.add("value", value);
            json.add("fidelity", fidelity.ordinal());
            return json;
        }

        @Override
        public String toString() {
            // Year 0 and negative years print as BC. For example, -500 gives "500BC" and 0 gives
            // "0BC".
            return "point [" + value + "] @ " + Math.abs(year) + ((year > 0) ? "AD" : "BC");
        }
    }
}
