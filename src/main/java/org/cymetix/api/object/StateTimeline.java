package org.cymetix.api.object;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREventTimeline;
import org.cymetix.api.object.util.StateTimelineDateSet;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.api.world.Timeline;

/**
 * The date-ordered States of one object, plus the date range within which States may exist.
 */
public final class StateTimeline implements Timeline, Serializable {

	public StateTimeline(RRObject object) {
		this.object = object;
	}


	private RRObject object = null;
	/**
	 * Returns the object that owns this timeline.
	 */
	@Override
	public RRObject getObject() {
		return this.object;
	}

	@Override
	public String toString() {
		String start = (this.earliestDate == null) ? "" : " from " + this.earliestDate + " ";
		String end = (this.latestDate == null) ? "" : " to " + this.latestDate + " ";
		return "Timeline" + start + end + " with "
				+ ((this.data != null) ? this.data.size() : 0) + " states ("
				+ ((this.data_highfidelity != null) ? this.data_highfidelity.size() : 0) + " of higher fidelity)";
	}


	/**
	 * High-fidelity States are strongly held, date-ordered and serialized. All States, including
	 * interpolated ones, are held softly in data, also date-ordered. data is transient, so it is
	 * null after deserialization until checkData rebuilds it.
	 */
	private LinkedList<State> data_highfidelity = new LinkedList<State>();
	private transient LinkedList<Reference<State>> data = new LinkedList<Reference<State>>();
	/**
	 * A one-entry cache for stateOn. Anything that changes the date range or the list contents
	 * clears it.
	 */
	private transient State lastStateChecked = null;

	/**
	 * Returns a reference to the State that represents this object on the given date, creating and
	 * initializing a new State if none exists yet. Dates without a State cause the entire State
	 * list to be brute-force checked.
	 * 
	 * @throws DataException
	 *             if the given date falls outside this object's timeline or if there is another
	 *             reason the timeline could not create a State for the the date
	 */
	public synchronized State stateOn(CalendarDate date) throws DataException {

		if (date == null) throw new IllegalArgumentException("The date can not be null");

		// The cache is tested before existsOn and checkData, because checkData clears it.
		if (this.lastStateChecked != null && this.lastStateChecked.isForDate(date)) return this.lastStateChecked;
		if (!existsOn(date)) {
			throw new DataException.TimelineDataException(this.object, date, "A State could not be created for " + this.object + " at date " + date + ": Date is outside the allowed timeline");
		}

		checkData();

		// Now brute-force check all the data to see if we have one that already matches the date
		ListIterator<Reference<State>> i = this.data.listIterator();
		while (i.hasNext()) {
			Reference<State> r = i.next();
			State s = r.get();
			if (s == null) {
				// References cleared by the garbage collector are pruned during the scan. Their
				// interpolated States are recreated on demand.
				i.remove();
				continue;
			}
			if (s.isForDate(date)) {
				this.lastStateChecked = s;
				return s;
			}
		}

		// Create a new one and let it interpolate its data
		try {
			State s = new State(this.object.type(), this, date.toFixedDate());
			// The State is inserted before initialize so that navigator(s) finds it in its sorted
			// position. Any failure is rethrown as a DataException.
			add(s);
			try {
				s.initialize(navigator(s));
			}
			catch (Exception e) {
				this.data.removeIf(r -> r.get() == s);
				throw e;
			}
			this.lastStateChecked = s;
			return s;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new DataException("A State could not be created for " + this.object + " at date " + date + ": " + e.getMessage());
		}

	}

	private synchronized void add(State s) {

		SoftReference<State> s_ref = new SoftReference<>(s);

		// Handle the special case when there are no states yet
		if (this.data.size() == 0) {
			this.data.addFirst(s_ref);
			return;
		}

		// Now that we know we have at least one State, we can use their real dates
		// to dump it into the list in the right "slot", as automatically as possible.
		State first = this.data.getFirst().get();
		State last = this.data.getLast().get();
		if (s.isBefore(first)) this.data.addFirst(s_ref);
		else if (s.isAfter(last)) this.data.addLast(s_ref);
		else if (this.data.size() == 1) throw new IllegalArgumentException("The new State has a bad date that is neither before nor after the only existing State data for object " + getObject().name());

		else {

			// Finally, we're at the point where we actually have to create a manually-tracked
			// ListIterator to insert the State in the right spot. Look through them all and find
			// the position.
			ListIterator<Reference<State>> i = this.data.listIterator();
			while (i.hasNext()) {
				Reference<State> iRef = i.next();
				State iState = iRef.get();
				if (iState == null) continue;
				if (iState.isForDate(s.date())) {
					throw new IllegalArgumentException("The new State has the same date as an existing State for object " + getObject().name());
				}
				if (iState.isAfter(s)) {
					// This steps back so the add lands before the first later State. For example,
					// inserting 3 into 1,5,9 stops at 5, steps back, and gives 1,3,5,9. Cleared
					// references are passed over without being removed.
					i.previous();
					i.add(s_ref); // The proper place for the new State
					break;
				}
			}

		}

	}

	/**
	 * Removes the given State from this timeline. The method also removes the State's
	 * Relationships and Events from the States of the other objects involved on the same date.
	 */
	protected synchronized void remove(State s) {

		if (s.timeline() != this) throw new IllegalArgumentException("The state to remove doesn't belong to this timeline.");
		// Only interpolated States may be removed; States carrying real data must first drop to
		// FULLY_INTERPOLATED.
		if (this.data_highfidelity.contains(s)) throw new IllegalArgumentException("The state to remove is still a high-fidelity state with real data that shouldn't be removed.");

		// First remove this one State and get rid of the reference to it
		Reference foundIt = null;
		for (Reference<State> r : this.data) {
			if (s == r.get()) foundIt = r;
		}
		if (foundIt != null) this.data.remove(foundIt);

		// Then remove the Relationships from this State and from the other object's State
		for (Relationship r : s.relationships()) {
			try {
				// The other object's State on the same date is fetched, and created if necessary,
				// so that the shared relationship is detached from both sides.
				State os = r.getOther(this.object).stateOn(s.date());
				s.remove(r);
				os.remove(r);
			}
			catch (UnresolvedLinkException e) { }
		}

		// Continue with the Events; iterate over a copy since the State's event list is modified
		for (RREvent e : new ArrayList<>(s.events())) {
			State os = e.getOtherObject(this.object).stateOn(s.date());
			s.remove(e);
			os.remove(e);
		}

		this.lastStateChecked = null;

	}

	public synchronized void handleStateFidelityChange(State s) {

		if (s.timeline() != this) throw new IllegalArgumentException("The state to remove doesn't belong to this timeline.");

		// Only FULLY_INTERPOLATED takes a State out of the high-fidelity list. Any other value,
		// including null, keeps it in or adds it.
		if (s.fidelity() == Fidelity.FULLY_INTERPOLATED) {
			if (this.data_highfidelity.contains(s)) this.data_highfidelity.remove(s);
			return;
		}

		if (this.data_highfidelity.contains(s)) return;
		if (this.data_highfidelity.isEmpty() || s.isBefore(this.data_highfidelity.getFirst())) this.data_highfidelity.addFirst(s);
		else if (s.isAfter(this.data_highfidelity.getLast())) this.data_highfidelity.addLast(s);
		else {
			// Sorted insertion before the first later State, so getFirst and getLast stay the
			// earliest and latest real data.
			for (int i = 0; i < this.data_highfidelity.size(); i ++) {
				if (s.isBefore(this.data_highfidelity.get(i))) {
					this.data_highfidelity.add(i, s);
					break;
				}
			}
		}
		this.lastStateChecked = null;

	}

	public synchronized int countOfHighFidelityStates() {
		return this.data_highfidelity.size();
	}


	public StateTimelineDateSet gatherStateDates(StateTimelineDateSet set) {
		checkData();
		for (Reference<State> r : this.data) {
			State s = r.get();
			if (s == null) continue;
			// Reclaimed States and dates rejected by the set's filter are skipped.
			if (!set.passesDateFilter(s.date())) continue;
			set.add(s.date());
		}
		return set;
	}


	/**
	 * Gives direct access to this Timeline's private State lists in a single access point.
	 */
	public class PrivateAccess {
		public final LinkedList<Reference<State>> data;
		public final LinkedList<State> data_highfidelity;
		private PrivateAccess(LinkedList<Reference<State>> data, LinkedList<State> data_highfidelity) {
			this.data = data;
			this.data_highfidelity = data_highfidelity;
		}
	}


	/**
	 * Returns a new event timeline over this timeline for the given relationship type.
	 */
	@Deprecated
	public RREventTimeline createEventTimeline(Class<? extends Relationship> rtype) {
		checkData();
		return new RREventTimeline(this, rtype);
	}


	// ----------------------------------------------------------------------- DATE RANGE METHODS --------------------------------------------------------------


	private CalendarDate.Fixed earliestDate = null;
	private boolean isEarliestDateAnEstimate = false;
	/**
	 * Returns the earliest date that this object exists. This object will not have a
	 * {@link State} for any date before this date. This date may be an estimate; to see
	 * whether this is true, call {@link #isEarliestDateEstimated()}.
	 * 
	 * @see #getEarliestDateOfRealData()
	 */
	@Override
	public CalendarDate.Fixed getEarliestDate() {
		checkData();
		return this.earliestDate;
	}
	/**
	 * Sets the earliest date that this object exists. This object will not have a {@link State} for
	 * any date before this date.
	 */
	@Override
	public synchronized void setEarliestDate(CalendarDate earliestDate) throws IllegalArgumentException {

		checkData();
		if (earliestDate == null) throw new IllegalArgumentException("Attempting to set a null starting date.");

		// Ensure the date doesn't negate some real data that may already exist
		if (!this.data_highfidelity.isEmpty() && this.data_highfidelity.getFirst().date().before(earliestDate)) throw new IllegalArgumentException("Attempting to set an allowed starting date after some existing State data already in the timeline.");

		// Set and be done
		this.earliestDate = earliestDate.toFixedDate();
		this.isEarliestDateAnEstimate = false;
		this.lastStateChecked = null;
		flushDatesOutsideTimeline();

	}
	
	/**
	 * Only an estimated date is cleared; a firm date is kept.
	 */
	public synchronized void clearEarliestDateIfEstimated() {
		checkData();
		if (this.earliestDate != null && this.isEarliestDateAnEstimate) {
			this.earliestDate = null;
			this.isEarliestDateAnEstimate = false;
		}
		this.lastStateChecked = null;
	}

	/**
	 * Returns this first date in this object's timeline with real data. Returns null if this
	 * timeline has no data.
	 * 
	 * @see #getEarliestDate()
	 */
	@Override
	public CalendarDate.Fixed getEarliestDateOfRealData() {
		checkData();
		if (this.data_highfidelity.isEmpty()) return null;
		return this.data_highfidelity.getFirst().date();
	}

	/**
	 * Returns the first {@link State} object in this object's timeline that has real data. Returns
	 * null if this timeline has no data.
	 * 
	 * @see #getEarliestDate()
	 */
	public State getEarliestStateWithRealData() {
		checkData();
		if (this.data_highfidelity.isEmpty()) return null;
		return this.data_highfidelity.getFirst();
	}

	/**
	 * Returns true if the earliest date that this object exists, as defined by
	 * {@link #getEarliestDate()}, is an estimate. If not, this timeline should be considered
	 * finalized. The estimatation may be due to a bad or uncertain start date, having an unknown
	 * start date, or one/some other reason.
	 */
	public boolean isEarliestDateEstimated() {
		return this.isEarliestDateAnEstimate;
	}

	/**
	 * Sets whether the earliest date that this object exists, as defined by
	 * {@link #getEarliestDate()}, is an estimate.
	 * 
	 * @see #isEarliestDateEstimated()
	 */
	public synchronized void setEarliestDateEstimated(boolean isAnEstimate) {
		this.isEarliestDateAnEstimate = isAnEstimate;
	}


	private CalendarDate.Fixed latestDate = null;
	private boolean isLatestDateAnEstimate = false;
	/**
	 * Returns the latest date that this object exists. This object will not have a {@link State}
	 * for any date after this date. This date may be an estimate; to see whether this is true,
	 * call {@link #isLatestDateEstimated()}.
	 * 
	 * @see #getLatestDateOfRealData()
	 */
	@Override
	public CalendarDate.Fixed getLatestDate() {
		checkData();
		return this.latestDate;
	}
	/**
	 * Sets the latest date that this object exists. This object will not have a {@link State} for
	 * any date after this date.
	 */
	@Override
	public synchronized void setLatestDate(CalendarDate latestDate) {
		checkData();
		if (latestDate == null) throw new IllegalArgumentException("Attempting to set a null ending date.");

		// Ensure the date doesn't negate some real data that may already exist
		if (!this.data_highfidelity.isEmpty() && this.data_highfidelity.getLast().date().after(latestDate)) throw new IllegalArgumentException("Attempting to set an allowed ending date before some existing State data already in the timeline.");

		// Set and be done
		this.latestDate = latestDate.toFixedDate();
		this.isLatestDateAnEstimate = false;
		this.lastStateChecked = null;
		flushDatesOutsideTimeline();

	}

	public synchronized void clearLatestDateIfEstimated() {
		checkData();
		if (this.latestDate != null && this.isLatestDateAnEstimate) {
			this.latestDate = null;
			this.isLatestDateAnEstimate = false;
		}
		this.lastStateChecked = null;
	}

	/**
	 * Returns this last date in this object's timeline with real data. Returns null if this
	 * timeline has no data.
	 * 
	 * @see #getLatestDate()
	 */
	@Override
	public CalendarDate.Fixed getLatestDateOfRealData() {
		checkData();
		if (this.data_highfidelity.isEmpty()) return null;
		return this.data_highfidelity.getLast().date();
	}

	/**
	 * Returns the last {@link State} object in this object's timeline that has real data. Returns
	 * null if this timeline has no data.
	 * 
	 * @see #getLatestDate()
	 */
	public State getLatestStateOfRealData() {
		checkData();
		if (this.data_highfidelity.isEmpty()) return null;
		return this.data_highfidelity.getLast();
	}

	/**
	 * Returns true if the latest date that this object exists, as defined by
	 * {@link #getLatestDate()}, is an estimate. If not, this timeline should be considered
	 * finalized. The estimatation may be due to a bad or uncertain end date, having an unknown
	 * end date, or one/some other reason.
	 */
	public boolean isLatestDateEstimated() {
		return this.isLatestDateAnEstimate;
	}

	/**
	 * Sets whether the latest date that this object exists, as defined by {@link #getLatestDate()},
	 * is an estimate.
	 * 
	 * @see #isLatestDateEstimated()
	 */
	public synchronized void setLatestDateEstimated(boolean isAnEstimate) {
		this.isLatestDateAnEstimate = isAnEstimate;
		this.lastStateChecked = null;
	}

	/**
	 * These Factoids are not consulted by existsOn. The list accepts duplicates and is created on
	 * first add.
	 */
	private List<Factoid> doesNotExistOnDates = null;
	public boolean hasDoesNotExistOnDates() {
		return (this.doesNotExistOnDates != null && !this.doesNotExistOnDates.isEmpty());
	}
	public List<Factoid> getDoesNotExistOnDates() {
		if (this.doesNotExistOnDates == null) return Collections.EMPTY_LIST;
		else return Collections.unmodifiableList(this.doesNotExistOnDates);
	}
	public void addDoesNotExistOnDate(Factoid f) {
		if (this.doesNotExistOnDates == null) this.doesNotExistOnDates = new ArrayList<>(1);
		this.doesNotExistOnDates.add(f);
	}
	public void removeDoesNotExistOnDate(Factoid f) {
		if (this.doesNotExistOnDates == null) return;
		this.doesNotExistOnDates.remove(f);
	}

	/**
	 * Returns true if this timeline has any State with real (high-fidelity) data, as opposed to an
	 * empty StateTimeline that has been initialized but not used.
	 */
	public boolean hasRealData() {
		checkData();
		return !this.data_highfidelity.isEmpty();
	}

	private void flushDatesOutsideTimeline() {
		ArrayList<State> stateAccumulator = new ArrayList<>();
		for (Reference<State> r : this.data) {
			State s = r.get();
			if (s != null && !existsOn(s.date())) stateAccumulator.add(s);
		}
		for (State s : stateAccumulator) {
			// Removal failures are ignored. High-fidelity States cannot be removed, but the
			// setters have already ensured they lie within the range.
			try { this.remove(s); }
			catch (Exception e) { }
		}
	}

	
	public boolean hasLocationData() {
		for (State s : this.data_highfidelity) {
			// Only real-data States are checked; coordinate() may fill the coordinate in from the
			// location relationship.
			if (s.coordinate() != null && s.coordinate() != Coordinate.NOWHERE) return true;
		}
		return false;
	}


	@Override
	public boolean existsOn(CalendarDate date) {
		if (date == null) throw new IllegalArgumentException("The date can not be null");
		// A time of day after midnight on the same calendar day as latestDate counts as existing,
		// even though it falls after latestDate. For example, with latestDate at 00:00 on some
		// day, 14:00 that day returns true here. Only HOUR_OF_DAY is tested, so 00:30 that day
		// still goes through the range check below, and this branch skips the earliestDate check.
		if (date.get(Calendar.HOUR_OF_DAY) > 0
				&& this.latestDate != null
				&& this.latestDate.year() == date.year()
				&& this.latestDate.month() == date.month()
				&& this.latestDate.day() == date.day()) return true; // The special case where we allow a date + time to exist on the same day as an all-day
		else {
			// A null bound leaves that side of the range open.
			if (this.earliestDate != null && date.before(this.earliestDate)) return false; // Return false if it is before the object's valid start date
			if (this.latestDate != null && this.latestDate.before(date)) return false; // Return false if it is after the object's valid end date
		}
		return true;
	}

	public StateTimelineNavigator navigator() throws DataException {
		checkData();
		// With no States at all, the navigator gets no list access and no current State.
		if (this.data.isEmpty() && this.data_highfidelity.isEmpty())
			return new StateTimelineNavigator(this, null, null);
		else
			return new StateTimelineNavigator(this, new PrivateAccess(this.data, this.data_highfidelity), this.data.getFirst().get());
	}

	public StateTimelineNavigator navigator(State currentState) {
		checkData();
		if (currentState.object() != this.object) throw new IllegalArgumentException("The State does not belong to this timeline.");
		else return new StateTimelineNavigator(this, new PrivateAccess(this.data, this.data_highfidelity), currentState);
	}

	public StateTimelineNavigator navigator(State currentState, Class<? extends Relationship> rtype) {
		checkData();
		if (currentState.object() != this.object) throw new IllegalArgumentException("The State does not belong to this timeline.");
		else return new StateTimelineNavigator(this, new PrivateAccess(this.data, this.data_highfidelity), currentState, rtype);
	}

	private synchronized void checkData() {
		if (this.data == null) this.data = new LinkedList<>();
		// After deserialization data is empty, so it is rebuilt from the high-fidelity States.
		// Every call also clears the stateOn cache.
		if (this.data.isEmpty() && !this.data_highfidelity.isEmpty()) {
			for (State s : this.data_highfidelity) {
				this.data.add(new SoftReference<>(s));
			}
		}
		this.lastStateChecked = null;
	}

}
