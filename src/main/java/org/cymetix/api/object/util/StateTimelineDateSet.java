/*
 * Builds a sorted, duplicate-free set of timeline dates limited to two windows. The explicit
 * window is set by after, before and truncateAt. The implicit window is narrowed to the span of
 * each added timeline. Adding a timeline first shrinks the implicit window and removes stored
 * dates outside that span, then hands the set to the timeline's gatherStateDates. Setting the
 * window with after or before doesn't prune dates already stored, so call them before adding
 * anything.
 */
package org.cymetix.api.object.util;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;

public class StateTimelineDateSet implements Iterable<CalendarDate> {
	TreeSet<CalendarDate> dates;
	
	CalendarDate explicitStartDate;
	CalendarDate explicitEndDate;
	
	CalendarDate implicitStartDate;
	CalendarDate implicitEndDate;
	
	public StateTimelineDateSet() {
		this.dates = new TreeSet<CalendarDate>();
		this.explicitStartDate = CalendarDate.FIRSTDATE;
		this.explicitEndDate = CalendarDate.LASTDATE;
		this.implicitStartDate = CalendarDate.FIRSTDATE;
		this.implicitEndDate = CalendarDate.LASTDATE;
	}
	
	public StateTimelineDateSet add(CalendarDate date) {
		if (passesDateFilter(date) && !this.dates.contains(date)) {
			this.dates.add(date);
		}
		return this;
	}
	
	public StateTimelineDateSet add(StateTimeline timeline) {
		trimTo(timeline.getEarliestDate(), timeline.getLatestDate());
		timeline.gatherStateDates(this);
		return this;
	}
	
	public StateTimelineDateSet addIfNotNull(RRObject o) {
		if (o != null) add(o.timeline());
		return this;
	}
	
	public boolean passesDateFilter(CalendarDate date) {
		// FIRSTDATE and LASTDATE are compared by identity and mean "no bound"; an equal but
		// different date object still acts as a bound.
		if (this.explicitStartDate != null && this.explicitStartDate != CalendarDate.FIRSTDATE && date.before(this.explicitStartDate)) return false;
		if (this.explicitEndDate != null && this.explicitEndDate != CalendarDate.LASTDATE && date.after(this.explicitEndDate)) return false;

		if (this.implicitStartDate != null && this.implicitStartDate != CalendarDate.FIRSTDATE && date.before(this.implicitStartDate)) return false;
		if (this.implicitEndDate != null && this.implicitEndDate != CalendarDate.LASTDATE && date.after(this.implicitEndDate)) return false;

		return true;
	}
	
	public StateTimelineDateSet after(CalendarDate startDate) {
		this.explicitStartDate = startDate;
		return this;
	}

	public StateTimelineDateSet before(CalendarDate endDate) {
		this.explicitEndDate = endDate;
		return this;
	}

	/**
	 * Unlike before, this also removes already stored dates that fall after endDate.
	 */
	public StateTimelineDateSet truncateAt(CalendarDate endDate) {
		this.explicitEndDate = endDate;
		Predicate<CalendarDate> filter = new Predicate<CalendarDate>() {
			@Override
			public boolean test(CalendarDate d) {
				return d.after(endDate);
			}
		};

		this.dates.removeIf(filter);
		return this;
	}
	
	private void trimTo(CalendarDate trimStartDate, CalendarDate trimEndDate) {
		// The window only ever narrows: starts of FIRSTDATE, then 1900, then 1850 leave the
		// implicit start at 1900, because 1900 is not before 1850.
		if (this.implicitStartDate.before(trimStartDate != null ? trimStartDate : CalendarDate.FIRSTDATE)) {
			this.implicitStartDate = trimStartDate;
		}
		if (this.implicitEndDate.after(trimEndDate != null ? trimEndDate : CalendarDate.LASTDATE)) {
			this.implicitEndDate = trimEndDate;
		}

		Predicate<CalendarDate> filter = new Predicate<CalendarDate>() {
			@Override
			public boolean test(CalendarDate d) {
				// A null bound removes nothing on its side.
				return trimStartDate != null && d.before(trimStartDate) || trimEndDate != null && d.after(trimEndDate);
			}
		};

		this.dates.removeIf(filter);
	}
	
	@Override
	public Iterator<CalendarDate> iterator() {
		return this.dates.iterator();
	}
	
	@Override
	public String toString() {
		return dates.size() + " dates in a set";
	}
}
