/*
 * Represents a date, optionally with an hour and minute, on top of a wrapped GregorianCalendar;
 * negative years mean BC and months run 1 to 12 at the API. The immutable Fixed subtype comes from
 * the parsers and factory methods. Midnight dates from 3000 BC to 2099 are shared through a static
 * cache keyed by year, month and day. The mutable Editable subtype does the arithmetic and is
 * turned back into a Fixed when done. Getters, comparisons and formatters all read the inner
 * calendar, and toString writes the same slash form that fromString and fromString2 read back.
 */
package org.cymetix.api.data;

import java.io.ObjectStreamException;
import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.Optional;

public abstract class CalendarDate implements Serializable, Comparable {

    /**
     * The calendar stores the size of the year and the ERA field carries the sign, so -500 becomes
     * year 500 with era BC; the date starts as 1 January.
     */
    private CalendarDate(int year) //accepts a year as negative number for bc dates
    {
        intern = new GregorianCalendar(Math.abs(year), Calendar.JANUARY, 1);
        intern.set(Calendar.ERA, (year < 0 ? BC : AD));
    }

    /**
     * The month is 1-based here and is shifted to the calendar's 0-based month, so 3 gives March.
     */
    private CalendarDate(int year, int month, int dayOfMonth) //accepts a year as negative number for bc dates
    {
        intern = new GregorianCalendar(Math.abs(year), month - 1, dayOfMonth);
        intern.set(Calendar.ERA, (year < 0 ? BC : AD));
    }

    /**
     * Copies year, month, day, era, hour and minute into a new calendar, so the copy can change
     * without touching other; seconds are not carried over. The month is read raw (0-based)
     * because the GregorianCalendar constructor also takes it 0-based.
     */
    private CalendarDate(CalendarDate other) {
        intern = new GregorianCalendar(Math.abs(other.intern.get(Calendar.YEAR)),
                other.intern.get(Calendar.MONTH),
                other.intern.get(Calendar.DAY_OF_MONTH));
        intern.set(Calendar.ERA, other.get(Calendar.ERA));
        intern.set(Calendar.HOUR_OF_DAY, other.get(Calendar.HOUR_OF_DAY));
        intern.set(Calendar.MINUTE, other.get(Calendar.MINUTE));
    }

    /**
     * A midnight date goes through the cache so equal dates share one instance, while a date with
     * a time gets a new Fixed. get(MONTH) is already 1-based, which is what both paths expect.
     */
    public CalendarDate.Fixed toFixedDate() {
        if (this instanceof Fixed) {
            return (Fixed) this;
        } else {
            if (get(Calendar.HOUR_OF_DAY) <= 0 && get(Calendar.MINUTE) <= 0) {
                return CalendarDate.getFixedDateSingletonInstance(getYear(), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH));
            } else {
                return new Fixed(getYear(), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE));
            }
        }
    }

    /**
     * Always a new mutable copy, so edits never reach this date or a cached Fixed.
     */
    public Editable toEditableDate() {
        return new Editable(this);
    }
    /**
     * Lowercase month names, with index 0 for January.
     */
    public static final String[] MONTH_SHORT = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    public static final String[] MONTH_LONG = {"january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december"};
    /**
     * Holds the whole date; every getter, comparison and formatter reads it, and Editable writes
     * it directly.
     */
    protected GregorianCalendar intern;

    /**
     * Aliases of the Calendar field codes for get and Editable.set; MONTH is the only one those
     * methods translate to or from 1-based.
     */
    public static final int YEAR = Calendar.YEAR;
    public static final int DAY_OF_YEAR = Calendar.DAY_OF_YEAR;
    public static final int MONTH = Calendar.MONTH;
    public static final int DAY_OF_MONTH = Calendar.DAY_OF_MONTH;
    public static final int HOUR_OF_DAY = Calendar.HOUR_OF_DAY;
    public static final int MINUTE = Calendar.MINUTE;
    //These are fields to distinguish between BC and AD when maipulating with with the get and set methods
    public static final int ERA = Calendar.ERA;
    public static final int AD = GregorianCalendar.AD;
    /**
     * Same value as GregorianCalendar.BC, which is 0, so it can be compared with what get(ERA)
     * returns.
     */
    public static final int BC = 0;

    public static CalendarDate.Fixed fromString2(String date)
            throws IllegalArgumentException {
        try {
            int month = 1;
            int day = 1;
            int year = 2007;
            int hour = 0;
            int minute = 0;

            String[] elements = date.split("[/ABCDabcd@]");
            // With one element, or a second that doesn't start with a digit, the first element is
            // taken as the year alone.
            if (elements.length == 1 || !Character.isDigit(elements[1].charAt(0))) {
                year = Integer.parseInt(elements[0]);
            } else {
                month = Integer.parseInt(elements[0]);
                day = Integer.parseInt(elements[1]);
                year = Integer.parseInt(elements[2]);
                // A fourth element is the hour:minute part that followed '@'.
                if (elements.length == 4) {
                    String[] timeOfDay = elements[3].split(":");
                    hour = Integer.parseInt(timeOfDay[0]);
                    minute = Integer.parseInt(timeOfDay[1]);
                }
            }

            // Checked on the raw string because the split has already removed the era letters.
            if (date.indexOf("BC") > 0) {
                year = -year;
            }

            // Only midnight dates go through the cache; a date with a time is always a new
            // instance.
            if (hour > 0 || minute > 0) //do we break into singular dates or only use the called ones?
            {
                return new CalendarDate.Fixed(year, month, day, hour, minute); //why are we not caching individual instances
            }
            else {
                return CalendarDate.getFixedDateSingletonInstance(year, month, day); //quick check of cached instances
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not parse " + date + " into a valid CalendarDate");
        }
    }

    /**
     * Same parsing as fromString2, but null input or any parse failure gives an empty Optional
     * instead of an exception.
     */
    public static Optional<CalendarDate> fromString(String date) {
        if (date == null) {
            return Optional.empty();
        }
        try {
            int month = 1;
            int day = 1;
            int year = 2007;
            int hour = 0;
            int minute = 0;

            String[] elements = date.split("[/ABCDabcd@]");
            if (elements.length == 1 || !Character.isDigit(elements[1].charAt(0))) {
                year = Integer.parseInt(elements[0]);
            } else {
                month = Integer.parseInt(elements[0]);
                day = Integer.parseInt(elements[1]);
                year = Integer.parseInt(elements[2]);
                if (elements.length == 4) {
                    String[] timeOfDay = elements[3].split(":");
                    hour = Integer.parseInt(timeOfDay[0]);
                    minute = Integer.parseInt(timeOfDay[1]);
                }
            }

            if (date.indexOf("BC") > 0) {
                year = -year;
            }

            if (hour > 0 || minute > 0) //do we break into singular dates or only use the called ones?
            {
                return Optional.of(new CalendarDate.Fixed(year, month, day, hour, minute));
            }
            else {
                return Optional.ofNullable(CalendarDate.getFixedDateSingletonInstance(year, month, day)); //quick check of cached instances
            }

        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * A leading minus marks a BC year and is stripped before parsing. If the text contains 'T' it
     * is read with ISO_INSTANT, otherwise with ISO_DATE. For "-0500-03-01" the stripped text
     * parses to 500-03-01 and is rebuilt as Fixed(-500, 3, 1), which does not go through the
     * cache.
     */
    public static Optional<CalendarDate> fromISO8601String(String date) {
        if (date == null) {
            return Optional.empty();
        }
        boolean isBC = false;
        if (date.startsWith("-")) {
            date = date.substring(1);
            isBC = true;
        }
        if (date.contains("T")) {
            if (isBC) {
                return fromCustomString(date, DateTimeFormatter.ISO_INSTANT).map(date1 -> new Fixed(-date1.year(), date1.month(), date1.day()));
            } else {
                return fromCustomString(date, DateTimeFormatter.ISO_INSTANT);
            }
        } else {
            if (isBC) {
                return fromCustomString(date, DateTimeFormatter.ISO_DATE).map(date1 -> new Fixed(-date1.year(), date1.month(), date1.day()));
            } else {
                return fromCustomString(date, DateTimeFormatter.ISO_DATE);
            }
        }
    }

    /**
     * Parses in the system default zone, so a parsed instant yields the year, month and day seen
     * in that zone. Only those three fields are kept, and a missing month or day defaults to 1, so
     * any time of day is dropped and the result comes from the cache lookup. A formatter for year
     * and month only, reading "1990-06", gives 1 June 1990. A parse error or a missing year gives
     * an empty Optional.
     */
    public static Optional<CalendarDate> fromCustomString(String date, DateTimeFormatter formatter) {
        if (date == null) {
            return Optional.empty();
        }
        try {
            TemporalAccessor ta = formatter
                    .withZone(ZoneId.systemDefault())
                    .parse(date);

            int year = ta.get(ChronoField.YEAR);
            int month = ta.isSupported(ChronoField.MONTH_OF_YEAR) ? ta.get(ChronoField.MONTH_OF_YEAR) : 1;
            int day = ta.isSupported(ChronoField.DAY_OF_MONTH) ? ta.get(ChronoField.DAY_OF_MONTH) : 1;

            return Optional.ofNullable(CalendarDate.getFixedDateSingletonInstance(year, month, day));

        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return "%02d/%02d/%d%s%s".formatted(
                get(Calendar.MONTH),
                get(Calendar.DAY_OF_MONTH),
                get(Calendar.YEAR),
                get(Calendar.ERA) == AD ? "" : "BC",
                get(Calendar.HOUR_OF_DAY) == 0 && get(Calendar.MINUTE) == 0
                        ? ""
                        : "@%02d:%02d".formatted(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE)));
    }

    /**
     * Unsigned year with an era suffix, such as "1990AD" or "500BC".
     */
    public String toYearString() {
        return Integer.toString(Math.abs(get(Calendar.YEAR))) + (get(Calendar.ERA) == AD ? "AD" : "BC");
    }

    /**
     * Only the hour is tested, so 00:30 is still written as a plain date in the calendar's own
     * zone; any other hour is written as an ISO instant in UTC.
     */
    public String toISO8601String() {
        // a date-only format needs a zone to read the date from an instant
        return get(Calendar.HOUR_OF_DAY) == 0
                ? DateTimeFormatter.ISO_DATE.withZone(intern.getTimeZone().toZoneId()).format(intern.toInstant())
                : DateTimeFormatter.ISO_INSTANT.format(intern.toInstant());
    }

    /**
     * The inner calendar's instant, including its time of day and zone.
     */
    public Instant toDate() {
        return intern.toInstant();
    }

    /**
     * 0 gives "12AM", 9 gives "9AM", 12 gives "12PM" and 13 gives "1PM".
     */
    public static String fromHourToString(int hour) //takes a 24 hour clock hour and turns it into am/pm
    {
        return hour == 0 ? "12AM" : (hour < 13 ? hour : hour - 12) + (hour < 12 ? "AM" : "PM");
    }

    /**
     * Immutable fixed date
     */
    public static final class Fixed extends CalendarDate {

        /**
         * The constructors are private, so code outside CalendarDate gets a Fixed only from the
         * parsers, the cache and toFixedDate; the month is 1-based.
         */
        private Fixed(int year, int month, int day) {
            super(year, month, day);
        }

        /**
         * Hour and minute are set after construction, and this path never touches the cache.
         */
        private Fixed(int year, int month, int day, int hour, int minute) {
            super(year, month, day);
            intern.set(Calendar.HOUR_OF_DAY, hour);
            intern.set(Calendar.MINUTE, minute);
        }

        /**
         * Throws rather than copying, so a Fixed is never duplicated this way; toEditableDate
         * gives a mutable copy instead.
         */
        @Override
        public Object clone() {
            throw new IllegalArgumentException("Can not clone a fixed calendar date. Create an editable date object instead.");
        }

        /**
         * Keeps month and day, shifts the signed year, drops any time of day, and returns the
         * result through the cache.
         */
        public CalendarDate.Fixed getProximateYear(int yearDifference) {
            return CalendarDate.getFixedDateSingletonInstance(getYear() + yearDifference, get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH));
        }

        /**
         * Works on a mutable copy, so this date is left as it is. Fractions become minutes: 3.25
         * adds 3 days and 360 minutes. toFixedDate then returns a cached instance only if the
         * result lands on midnight.
         */
        public CalendarDate.Fixed getProximateDay(double dayDifference) {
            CalendarDate.Editable tempdate = this.toEditableDate();
            tempdate.addDayDifference(dayDifference);
            return tempdate.toFixedDate();
        }

        /**
         * Deserialization creates a new object, so a midnight date is swapped for the cached
         * instance and stays identical to the one the factory hands out. Dates with a time keep
         * the deserialized object.
         */
        @Serial
        protected Object readResolve() throws ObjectStreamException {
            //check if the date is cached
            if (get(Calendar.HOUR_OF_DAY) <= 0 && get(Calendar.MINUTE) <= 0) {
                return CalendarDate.getFixedDateSingletonInstance(getYear(), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH));
            } else {
                //TODO check new dates for uniqueness and return unique instance
                return this;
            }
        }
    }

    /*
     * Mutable editable date
     */
    public static final class Editable extends CalendarDate {

        /**
         * 1 January of the given year; a negative year means BC.
         */
        public Editable(int year) {
            super(year);
        }

        public Editable(int year, int month, int dayOfMonth) {
            super(year, month, dayOfMonth);
        }

        /**
         * Copies a date of either kind; toEditableDate uses this to keep edits away from a Fixed.
         */
        public Editable(CalendarDate other) {
            super(other);
        }

        /**
         * Delegates to the calendar's add, which carries overflow into larger fields. It returns
         * this so calls can be chained, as addDayDifference does.
         */
        public CalendarDate.Editable add(int field, int amount) {
            this.intern.add(field, amount);
            return this;
        }

        /**
         * roll changes one field without carrying into larger ones.
         */
        public void roll(int field, boolean up) {
            this.intern.roll(field, up);
        }

        public void roll(int field, int amount) {
            this.intern.roll(field, amount);
        }

        /**
         * set(MONTH, 3) stores March; ERA and every other field pass through unchanged.
         */
        public void set(int field, int value) {
            if (field == MONTH) {
                value--; //subtract one from month so that editable objects can use real month numbers
            }
            this.intern.set(field, value);
        }

        /**
         * The calendar first receives the signed year, then YEAR and ERA are rewritten, so -44
         * ends up as year 44 BC, as in the constructors.
         */
        public void set(int year, int month, int date) {
            this.intern.set(year, month - 1, date); //jan=0 for gregorian calendar
            this.intern.set(Calendar.YEAR, Math.abs(year)); //fix potentially screwy year
            this.intern.set(Calendar.ERA, (year < 0 ? BC : AD)); //set era
        }

        public void set(int year, int month, int date, int hourOfDay, int minute) {
            this.intern.set(year, month - 1, date, hourOfDay, minute); //jan=0 for gregorian calendar
            this.intern.set(Calendar.YEAR, Math.abs(year)); //fix potentially screwy year
            this.intern.set(Calendar.ERA, (year < 0 ? BC : AD));
        }

        public void set(int year, int month, int date, int hourOfDay, int minute, int second) {
            this.intern.set(year, month - 1, date, hourOfDay, minute, second); //as above 
            this.intern.set(Calendar.YEAR, Math.abs(year));
            this.intern.set(Calendar.ERA, (year < 0 ? BC : AD));
        }

        /**
         * Goes through this.set, which leaves YEAR and ERA untranslated, so setYear(-44) stores
         * year 44 with era BC and keeps the month and day.
         */
        public void setYear(int year) {
            this.set(Calendar.YEAR, Math.abs(year));
            this.set(Calendar.ERA, (year < 0 ? BC : AD));
        }

        /**
         * When the difference is more than one, whole years are added first, rounded to the
         * nearest year. The leftover, which can be negative after rounding, is added as minutes at
         * 365.225 days a year, truncated toward zero. For 2.3 that is 2 years plus (int)(0.3 ×
         * 365.225 × 1440) = 157777 minutes. For 2.6 it is 3 years minus 210369 minutes.
         */
        public void addYearDifference(double yearDifference) {
            if (Math.abs(yearDifference) > 1) {
                int yearDiff = (int) Math.round(yearDifference);
                this.add(Calendar.YEAR, yearDiff);
                yearDifference -= yearDiff;
            }
            if (Math.abs(yearDifference) > 1) {
                int dayDiff = (int) Math.round(yearDifference * 365.225d);
                this.add(Calendar.DAY_OF_YEAR, dayDiff);
                yearDifference -= dayDiff / 365.225d;
            }
            if (Math.abs(yearDifference) > 0) {
                int minDiff = (int) (yearDifference * 365.225d * 24 * 60);

                this.add(Calendar.MINUTE, minDiff);
            }
        }

        /**
         * Adds whole 365.225-day years (truncated), then whole days (rounded), then the rest as
         * minutes, in that order. For 400.5, one year is added, leaving 35.275. Then 35 days are
         * added, leaving 0.275, and finally (int)(0.275 × 1440 + 0.05) = 396 minutes.
         */
        public CalendarDate.Editable addDayDifference(double dayDifference) {

            if (Math.abs(dayDifference) > 365.225d) {
                int yearDiff = (int) (dayDifference / 365.225d);
                this.add(Calendar.YEAR, yearDiff);
                dayDifference -= yearDiff * 365.225d;
            }

            if (Math.abs(dayDifference) > 1) {
                int dayDiff = (int) Math.round(dayDifference);
                this.add(Calendar.DAY_OF_YEAR, dayDiff);
                dayDifference -= dayDiff;
            }
            if (Math.abs(dayDifference) > 0) { //if there's still a bit, add it as minutes
                int minDiff = (int) (dayDifference * 24 * 60 + 0.05f); //small offset so floating point error does not drop a minute
                this.add(Calendar.MINUTE, minDiff);
            }

            return this;
        }

        /**
         * Rebuilds the date through the public constructor from get values. The unsigned YEAR is
         * set with ERA after it, and the 1-based month is shifted back by the constructor; seconds
         * are not copied.
         */
        @Override
        public Object clone() {
            CalendarDate.Editable c = new CalendarDate.Editable(this.get(Calendar.YEAR),
                    this.get(Calendar.MONTH),
                    this.get(Calendar.DAY_OF_MONTH));
            c.set(Calendar.ERA, this.get(Calendar.ERA));
            c.set(Calendar.HOUR_OF_DAY, this.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, this.get(Calendar.MINUTE));
            return c;
        }

        /**
         * Same copy as clone, but typed as Editable so callers need no cast.
         */
        public CalendarDate.Editable cloneDate() {
            CalendarDate.Editable c = new CalendarDate.Editable(this.get(Calendar.YEAR),
                    this.get(Calendar.MONTH),
                    this.get(Calendar.DAY_OF_MONTH));
            c.set(Calendar.ERA, this.get(Calendar.ERA));
            c.set(Calendar.HOUR_OF_DAY, this.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, this.get(Calendar.MINUTE));
            return c;
        }
    }

    /**
     * Every field read goes through here, so the whole class sees months as 1 to 12; YEAR stays
     * unsigned and ERA carries the sign.
     */
    public int get(int field) {
        if (field == MONTH) {
            return this.intern.get(Calendar.MONTH) + 1; //remember, java starts months with jan = 0
        } else {
            return this.intern.get(field);
        }
    }

    /**
     * Folds ERA into the sign, so 44 BC gives -44.
     */
    public int getYear() {
        if (this.get(ERA) == BC) {
            return -Math.abs(this.get(YEAR));
        } else {
            return Math.abs(this.get(YEAR));
        }
    }

    /**
     * Same result as getYear.
     */
    public int year() {
        if (this.get(ERA) == BC) {
            return -Math.abs(this.get(YEAR));
        } else {
            return Math.abs(this.get(YEAR));
        }
    }

    /**
     * 1-based, so March gives 3.
     */
    public int getMonth() {
        return this.get(MONTH);
    }

    public int month() {
        return this.get(MONTH);
    }

    public int getDay() {
        return this.get(DAY_OF_MONTH);
    }

    public int day() {
        return this.get(DAY_OF_MONTH);
    }

    /**
     * Signed year difference, this minus other, plus the day-of-year and hour differences scaled
     * by a 365.225-day year; minutes are not counted. From 1 Jan 1990 to 1 Mar 1991 (day 60) it
     * gives 1 + 59/365.225 ≈ 1.1615.
     */
    public double getYearDifference(CalendarDate other) {
        double diff = this.getYear() - other.getYear();
        diff += (this.get(DAY_OF_YEAR) - other.get(DAY_OF_YEAR)) / 365.225d;
        diff += (this.get(HOUR_OF_DAY) - other.get(HOUR_OF_DAY)) / 365.225d / 24d;
        return diff;
    }

    /**
     * Years count 365.225 days each. The day-of-year, hour and minute differences are added, and
     * the total is rounded to whole seconds. Day 100 at 12:00 against day 90 at 00:00 of the same
     * year gives 10.5.
     */
    public double getDayDifference(CalendarDate other) {
        double diff = (this.getYear() - other.getYear()) * 365.225d;
        diff += this.get(DAY_OF_YEAR) - other.get(DAY_OF_YEAR);
        diff += (this.get(HOUR_OF_DAY) - other.get(HOUR_OF_DAY)) / 24d;
        diff += (this.get(MINUTE) - other.get(MINUTE)) / 24d / 60d;
        diff = Math.round(diff * 24 * 60 * 60) / 24d / 60d / 60d;
        return diff;
    }

    /**
     * A null date is neither before nor after anything, so these return false; otherwise the
     * calendars' instants are compared.
     */
    public boolean after(CalendarDate other) {
        if (other == null) {
            return false;
        }
        return intern.after(other.intern);
    }

    public boolean before(CalendarDate other) {
        if (other == null) {
            return false;
        }
        return intern.before(other.intern);
    }

    /**
     * Compares signed years only, so any date in 1990 is neither after nor before 1990.
     */
    public boolean after(int year) {
        return this.getYear() > year;
    }

    public boolean before(int year) {
        return this.getYear() < year;
    }

    /**
     * Calendar equals also compares calendar settings such as zone and leniency, not only the
     * instant.
     */
    public boolean isOnOrAfter(CalendarDate other) {
        if (other == null) {
            return false;
        }
        return this.intern.after(other.intern) || this.intern.equals(other.intern);
    }

    public boolean isOnOrBefore(CalendarDate other) {
        if (other == null) {
            return false;
        }
        return this.intern.before(other.intern) || this.intern.equals(other.intern);
    }

    /**
     * Inclusive at both ends; a null bound makes the result false.
     */
    public boolean isBetween(CalendarDate earlyDate, CalendarDate lateDate) {
        if (earlyDate == null || lateDate == null) {
            return false;
        }
        if (before(earlyDate)) {
            return false;
        }
        if (after(lateDate)) {
            return false;
        }
        return true;
    }

    /**
     * A null argument yields the other one; on a tie, d2 is returned.
     */
    public static CalendarDate determineEarlierDate(CalendarDate d1, CalendarDate d2) {
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }

        if (d1.before(d2)) {
            return d1;
        } else {
            return d2;
        }
    }

    /**
     * A null argument yields the other one; on a tie, d2 is returned.
     */
    public static CalendarDate determineLaterDate(CalendarDate d1, CalendarDate d2) {
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }

        if (d1.after(d2)) {
            return d1;
        } else {
            return d2;
        }
    }

    /**
     * Hash codes, which come from the inner calendar, are compared first as a quick reject, then
     * era, unsigned year and finally full calendar equality.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof CalendarDate)) {
            return false;
        } else {
            if (hashCode() != o.hashCode()) {
                return false;
            }
            CalendarDate other = (CalendarDate) o;
            if (other.get(ERA) != this.get(ERA)) {
                return false;
            }
            if (other.get(YEAR) != this.get(YEAR)) {
                return false;
            }
            return this.intern.equals(other.intern);
        }
    }

    /**
     * Takes a signed year and a 1-based month, so equals(-44, 3, 15) matches 15 March 44 BC; time
     * of day is ignored. A year of 0 passes both era checks. getFixedDateSingletonInstance uses
     * this to test its most recent result.
     */
    public boolean equals(int year, int month, int day) {

        if (year < 0 && get(ERA) != BC) {
            return false;
        }
        if (year > 0 && get(ERA) == BC) {
            return false;
        }

        if (get(YEAR) != Math.abs(year)) {
            return false;
        }
        if (get(MONTH) != month) {
            return false;
        }
        if (get(DAY_OF_MONTH) != day) {
            return false;
        }

        return true;
    }

    /**
     * Derived from the inner calendar alone, so equal calendars give equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(intern);
        return hash;
    }

    /**
     * Orders by the calendars' instants; null or a non-CalendarDate compares as 0.
     */
    @Override
    public int compareTo(Object o) {
        if (o == null || !(o instanceof CalendarDate)) {
            return 0;
        } else {
            CalendarDate other = (CalendarDate) o;
            return intern.compareTo(other.intern);
        }
    }
    //Singleton access to non-custom instances of CalendarDate
    //year/month/day = 5100/12/31

    private static transient CalendarDate.Fixed cacheOfFixedDates[][][] = new CalendarDate.Fixed[5100][][];
    /**
     * The factory's last result, checked before the array so repeated requests for the same day
     * skip the lookup.
     */
    private static transient CalendarDate.Fixed cacheOfMostRecentRequest = null;

    /**
     * Built directly rather than through the factory, so these and NOW are not the cache's
     * instances.
     */
    public static final CalendarDate.Fixed FIRSTDATE = new CalendarDate.Fixed(-4000, 0, 1);
    public static final CalendarDate.Fixed LASTDATE = new CalendarDate.Fixed(2500, 0, 1);
    /**
     * Today's date when the class loads, at midnight, with the calendar month shifted to 1-based.
     * Citation compares dates against this exact object.
     */
    public static final CalendarDate.Fixed NOW = new CalendarDate.Fixed(new GregorianCalendar().get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH) + 1, new GregorianCalendar().get(Calendar.DAY_OF_MONTH));

    /**
     * Years -3000 to 2099 are stored in cacheOfFixedDates at index year + 3000, then month - 1 and
     * day - 1, so 25 Dec 1990 sits at [4990][11][24]. The month and day arrays are created only
     * when first needed. Outside that range, a new Fixed is made on each call. Either way the
     * result becomes the most recent request. Inside the range, month must be 1-12 and day 1-31,
     * or the array access throws.
     */
    private static CalendarDate.Fixed getFixedDateSingletonInstance(int year, int month, int day) {
        if (cacheOfMostRecentRequest != null && cacheOfMostRecentRequest.equals(year, month, day)) {
            return cacheOfMostRecentRequest;
        }

        CalendarDate.Fixed date = null;

        if (year < -3000 || year >= 2100) {
            date = new CalendarDate.Fixed(year, month, day);
        }
        else {
            CalendarDate.Fixed[][] cacheForYear = cacheOfFixedDates[year + 3000];
            if (cacheForYear != null) {
                CalendarDate.Fixed[] cacheForMonth = cacheForYear[month - 1];
                if (cacheForMonth != null && day < cacheForMonth.length) {
                    date = cacheForMonth[day - 1];
                }
            }
            if (date == null) {
                date = new CalendarDate.Fixed(year, month, day);
                if (cacheForYear == null) {
                    cacheForYear = new CalendarDate.Fixed[12][];
                    cacheOfFixedDates[year + 3000] = cacheForYear;
                }
                CalendarDate.Fixed[] cacheForMonth = cacheForYear[month - 1];
                if (cacheForMonth == null) {
                    cacheForMonth = new CalendarDate.Fixed[31];
                    cacheOfFixedDates[year + 3000][month - 1] = cacheForMonth;
                }
                cacheForMonth[day - 1] = date;
            }
        }
        cacheOfMostRecentRequest = date;
        return date;
    }
}
