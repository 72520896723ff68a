/*
 * Collects an importer's factoids and tracks the earliest, latest and first-seen dates among them,
 * plus named dates and a count of location factoids. CalendarDate.NOW marks each tracked date as
 * unset.
 */
package org.cymetix.manager.resource.importer.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;

/**
 * <p>List passed from importers to the importer managing class containing
 * the fetched items.</p>
 *
 */
@Deprecated
public class ImportList extends ArrayList<Factoid> {

    public boolean isSetSufficient() {
        // Needs two or more factoids; a single entry, such as a lone type factoid, is not enough.
        if (size() <= 1) return false;
        return true;
    }

    private CalendarDate bestDate
            = CalendarDate.NOW;

    public CalendarDate getBestDate() {
        return bestDate;
    }

    private CalendarDate earliestDate
            = CalendarDate.NOW;

    public CalendarDate getEarliestDate() {
        return earliestDate;
    }

    private CalendarDate latestDate
            = CalendarDate.NOW;

    public CalendarDate getLatestDate() {
        return latestDate;
    }

    public CalendarDate getDate(String datename) {
        return dates.get(datename);
    }

    public boolean hasDate(String datename) {
        return dates.containsKey(datename);
    }

    public boolean containsDate(CalendarDate testDate) {
        // Bounds are inclusive and a null bound is not checked.
        if (testDate == null) return false;
        if (earliestDate != null && testDate.before(earliestDate)) {
            return false;
        }
        if (latestDate != null && testDate.after(latestDate)) {
            return false;
        }
        return true;
    }

    public int getLocationCount() {
        return locations;
    }

    private int locations = 0;

    private final HashMap<String, CalendarDate> dates
            = new HashMap<String, CalendarDate>();

    public boolean add(Factoid f) {
        super.add(f);
        addDate(f.date);
        // Counts factoids whose content contains "location = ", such as importers' location
        // factoids.
        if (f.content.contains("location = ")) locations++;
        return true;
    }

    public void addDate(CalendarDate date) {
        if (date == null) return;
        // NOW is compared by identity, so the first real date replaces it whatever its value;
        // adding 1648 then 1815 gives earliest 1648 and latest 1815.
        if (earliestDate == null || date.before(earliestDate) || earliestDate == CalendarDate.NOW) {
            earliestDate = date;
        }
        if (latestDate == null || date.after(latestDate) || latestDate == CalendarDate.NOW) {
            latestDate = date;
        }
        // Only the first non-null date becomes the best date; later ones never replace it.
        if (bestDate == null || bestDate == CalendarDate.NOW) {
            bestDate = date;
        }
    }

    /**
     * Named dates also widen the range; removeDate drops only the name and leaves the range as is.
     */
    public void addDate(String datename, CalendarDate date) {
        addDate(date);
        dates.put(datename, date);
    }

    public void removeDate(String datename) {
        dates.remove(datename);
    }

    public Factoid last() {
        if (isEmpty()) return null;
        return get(size() - 1);
    }
}
