/*
 * Declares an object's dated lifespan: settable earliest and latest dates, a test of whether it
 * exists on a date, and separate bounds for real data.
 */
package org.cymetix.api.world;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;

public interface Timeline {
    public RRObject getObject();
    public boolean existsOn(CalendarDate date);
    public CalendarDate getEarliestDate();
    public void setEarliestDate(CalendarDate date) throws IllegalArgumentException;
    public CalendarDate getEarliestDateOfRealData();
    public CalendarDate getLatestDate();
    public void setLatestDate(CalendarDate date);
    public CalendarDate getLatestDateOfRealData();
}
