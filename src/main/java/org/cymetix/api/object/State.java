package org.cymetix.api.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipStream;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.engine.handler.HandlerCache;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * Represents everything known about an object at a single date. This includes any location
 * information in the "state", plus interactions between objects in the form of shared
 * {@link RREvent Events}.
 * 
 */
public class State implements Serializable {

	/**
	 * Initializes the State with its type, a reference to the timeline that owns it and its date.
	 * 
	 * @param type
	 *            the type of object that's associated with the State
	 * 
	 * @param timeline
	 *            the owning timeline
	 * 
	 * @param date
	 *            the date of this State
	 * 
	 */
	public State(RRObjectType type, StateTimeline timeline, CalendarDate.Fixed date) {
		// The constructor does not register the State with the timeline; StateTimeline.stateOn
		// adds it.
		this.type = type;
		this.timeline = timeline;
		this.date = date;
	}

	public RRObject object() {
		return timeline.getObject();
	}


	private StateTimeline timeline = null;
	/**
	 * The timeline containing this State.
	 */
	public StateTimeline timeline() {
		return timeline;
	}

	private RRObjectType type;

	/**
	 * The type of this State, which defines which relationship classes are used for its location,
	 * its owner and its interpolation.
	 */
	public RRObjectType type() {
		return type;
	}


	private Coordinate coordinate = Coordinate.NOWHERE;

	/**
	 * Returns the coordinate of this State. If none has been set yet, it is taken from the State's
	 * location relationship, when there is one.
	 * 
	 * @see MovementData
	 * @see LocationData
	 * @see TerritoryData
	 */
	public Coordinate coordinate() {
		// The coordinate is filled lazily from the location relationship and cached through
		// coordinate(Coordinate). If there is no location, or it is none of the three types, the
		// value stays NOWHERE and the lookup repeats on every call. The checks are independent, so
		// the last matching type wins.
		if (this.coordinate == Coordinate.NOWHERE) {
			AggregateRelationship locationData = location();
			if (locationData != null) {
				if (locationData instanceof TerritoryData) coordinate(((TerritoryData)locationData).getCenter());
				if (locationData instanceof MovementData) coordinate(((MovementData)locationData).location());
				if (locationData instanceof LocationData) coordinate(((LocationData)locationData).location());
			}
		}
		return this.coordinate;
	}
	public void coordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("State");
		s.append(" for [").append(this.timeline.getObject().name().getReferenceSpelling()).append("]");
		s.append(" on ").append(this.date.toString());
		// The time is shown only when hour or minute is non-zero, so midnight prints the date
		// alone. The minute is not padded, so 9:05 prints as "9:5".
		if (this.date.get(Calendar.HOUR_OF_DAY) > 0 || this.date.get(Calendar.MINUTE) > 0) {
			s.append(" ").append(this.date.get(Calendar.HOUR_OF_DAY)).append(":").append(this.date.get(Calendar.MINUTE));
		}
		s.append(" @ ").append(this.coordinate.toString());
		this.relationshipWhich(MovementData.class).ifPresent(md -> {
			s.append(" with v=").append(md.velocity()).append(" a=").append(md.acceleration());
		});
		return s.toString();
	}

	private CalendarDate.Fixed date = CalendarDate.FIRSTDATE;
	public CalendarDate.Fixed date() {
		return this.date;
	}

	/**
	 * Returns true if this State's date equals the given date.
	 * 
	 */
	public boolean isForDate(CalendarDate testDate) {
		return date().equals(testDate);
	}

	/**
	 * Returns true if this date is before the given date.
	 */
	public boolean isBefore(CalendarDate testDate) {
		return date().before(testDate);
	}

	/**
	 * Returns true if this date is after the given date.
	 */
	public boolean isAfter(CalendarDate testDate) {
		return date().after(testDate);
	}

	public boolean isBefore(State testState) {
		return date().before(testState.date());
	}

	public boolean isAfter(State testState) {
		return date().after(testState.date());
	}

	private Fidelity fidelity = Fidelity.PARTIALLY_INTERPOLATED;
	public Fidelity fidelity() {
		return this.fidelity;
	}
	public void revalidateFidelity() {
		Fidelity oldFidelity = this.fidelity;
		// Recomputed from scratch, starting at null, so the first aggregateWith call receives
		// null. With no relationships and no events the fidelity stays null.
		this.fidelity = null;

		// Go through all the relationships and events to recalculate the fidelity
		if (this.relationships_aggregate != null) {
			for (AggregateRelationship r : this.relationships_aggregate.values()) {
				this.fidelity = r.fidelity().aggregateWith(this.fidelity);
				// PARTIALLY_INTERPOLATED is treated as final: the scan stops there and the later
				// groups are skipped.
				if (this.fidelity == Fidelity.PARTIALLY_INTERPOLATED) break;
			}
		}
		if (this.relationships != null && this.fidelity != Fidelity.PARTIALLY_INTERPOLATED) {
			for (Relationship r : this.relationships) {
				this.fidelity = r.fidelity(this.date).aggregateWith(this.fidelity);
				if (this.fidelity == Fidelity.PARTIALLY_INTERPOLATED) break;
			}
		}
		if (this.events != null && this.fidelity != Fidelity.PARTIALLY_INTERPOLATED) {
			for (RREvent e : this.events) {
				this.fidelity = e.getFidelity().aggregateWith(this.fidelity);
				if (this.fidelity == Fidelity.PARTIALLY_INTERPOLATED) break;
			}
		}

		// The timeline is told only when the value actually changes, so it can move the State in
		// or out of its high-fidelity list.
		if (this.fidelity != oldFidelity) this.timeline().handleStateFidelityChange(this);
	}


	private ArrayList<Relationship> relationships = null;
	private HashMap<Class<? extends Relationship>, AggregateRelationship> relationships_aggregate = null;
	public RelationshipStream relationships() {
		return new RelationshipStream(this.relationships, object());
	}
	@SuppressWarnings("unchecked")
	public <R extends AggregateRelationship> R relationship(Class<R> rclass) {
		if (this.relationships_aggregate == null) return null;
		// Aggregates are keyed by their direct superclass, or by their own class when that
		// superclass is Relationship itself. With A extends Relationship and B extends A, both A
		// and B use key A, so they share one slot. Only one level is walked: C extends B keys
		// under B.
		Class<? extends Relationship> rsuper = (Class<? extends Relationship>)rclass.getSuperclass();
		Class<?> rkey = (rsuper == Relationship.class) ? rclass : rsuper;
		return (R)this.relationships_aggregate.get(rkey);
	}
	public <F> Optional<F> relationshipWhich(Class<F> filterclass) {
		if (this.relationships_aggregate == null) return Optional.empty();
		for (AggregateRelationship data : this.relationships_aggregate.values()) {
			// The cast is guarded by isAssignableFrom. When several aggregates match, HashMap
			// iteration order decides which one is returned.
			if (filterclass.isAssignableFrom(data.getClass())) return Optional.of((F)data);
		}
		return Optional.empty();
	}
	@Deprecated
	public AggregateRelationship getAggregateRelationship(Class<? extends Relationship> rclass) {
		if (this.relationships_aggregate == null) return null;
		Class<? extends Relationship> rsuper = (Class<? extends Relationship>)rclass.getSuperclass();
		Class<? extends Relationship> rkey = (rsuper == Relationship.class) ? rclass : rsuper;
		return this.relationships_aggregate.get(rkey);
	}
	/**
	 * Returns this State's aggregate Relationship that allows it to be placed in the world
	 * physically; for example, a LocationData relationship would make this possible. Which
	 * Relationship is allowed for this State is defined by this State's {@link #type()}.
	 * 
	 * @return the Relationship, if it exists
	 */
	@SuppressWarnings("unchecked")
	public <L extends AggregateRelationship> L location() {
		try {
			// Any exception here yields null instead of propagating. The cast to L is unchecked,
			// so a type mismatch surfaces at the caller's assignment.
			if (this.relationships_aggregate == null) return null;
			else return (L)this.relationships_aggregate.get(type().getAllowedLocationRelationshipClass());
		}
		catch (Exception e) { return null; }
	}
	/**
	 * Returns this State's aggregate Relationship stored for the given class (or for its
	 * superclass, when that is not Relationship itself). Returns null if there is none or if the
	 * stored Relationship is not of the requested type.
	 * 
	 * @return the Relationship, if it exists
	 */
	@SuppressWarnings("unchecked")
	public <L extends AggregateRelationship> L location(Class<L> desiredClass) {
		try {
			if (this.relationships_aggregate == null) return null;
			else {
				Class<? extends Relationship> rsuper = (Class<? extends Relationship>)desiredClass.getSuperclass();
				Class rkey = (rsuper == Relationship.class) ? desiredClass : rsuper;
				return (L)this.relationships_aggregate.get(rkey);
			}
		}
		catch (Exception e) { return null; }
	}
	/**
	 * Returns the first of this State's aggregate Relationships that is an {@link Appearance},
	 * which allows the State to be visually represented in some way.
	 * 
	 * @return the Appearance Relationship, if it exists
	 */
	public Appearance appearance() {
		try {
			if (this.relationships_aggregate == null) return null;
			else return this.relationships_aggregate.values().stream()
				.filter(r -> Appearance.class.isAssignableFrom(r.getClass()))
				.map(r -> (Appearance)r).findFirst().orElse(null);
		}
		catch (Exception e) { return null; }
	}
	/**
	 * Returns this State's aggregate Relationship stored for the given Appearance class (or for
	 * its superclass, when that is not Relationship itself). Returns null if there is none or if
	 * the stored Relationship is not of the requested type.
	 * 
	 * @return the Appearance Relationship, if it exists
	 */
	@SuppressWarnings("unchecked")
	public <A extends AggregateRelationship> A appearance(Class<A> desiredClass) {
		try {
			if (this.relationships_aggregate == null) return null;
			else {
				Class<? extends Relationship> rsuper = (Class<? extends Relationship>)desiredClass.getSuperclass();
				Class rkey = (rsuper == Relationship.class) ? desiredClass : rsuper;
				return (A)this.relationships_aggregate.get(rkey);
			}
		}
		catch (Exception e) { return null; }
	}
	/**
	 * Returns this State's single owner Relationship, of the owner relationship class allowed by
	 * this State's {@link #type()}, or null if there is none.
	 */
	public Relationship owner() {
		try {
			// Any exception from the stream lookup is turned into null.
			return new RelationshipStream(this.relationships, object()).byType(type().getAllowedOwnerRelationshipClass()).singleRelationship();
		}
		catch (Exception e) { return null; }
	}
	public RRObject ownerObject() throws UnresolvedLinkException {
		// Null when there is no owner, as RelationshipStream.singleObject gives for no relationship.
		Relationship owner = owner();
		return (owner == null) ? null : owner.getOther(object());
	}
	/**
	 * Adds a Relationship to this State and recalculates the State's fidelity, which notifies the
	 * timeline when the fidelity has changed.
	 */
	public void add(Relationship r) {
		if (r == null) throw new IllegalArgumentException("Can not add a null relationship to a State.");
		if (r instanceof AggregateRelationship) {
			@SuppressWarnings("unchecked")
			Class<? extends Relationship> rclass = (Class<? extends Relationship>)r.getClass();
			@SuppressWarnings("unchecked")
			Class<? extends Relationship> rsuper = (Class<? extends Relationship>)r.getClass().getSuperclass();
			// Same key rule as relationship(Class). A new aggregate replaces any existing one with
			// the same key, so there is at most one aggregate per key.
			Class<? extends Relationship> rkey = (rsuper == Relationship.class) ? rclass : rsuper;
			if (this.relationships_aggregate == null) this.relationships_aggregate = new HashMap<>();
			this.relationships_aggregate.put(rkey, (AggregateRelationship)r);
		}
		else {
			if (this.relationships == null) this.relationships = new ArrayList<>();
			// Plain relationships are kept in a list and an equal one is not added twice. Events,
			// by contrast, accept duplicates.
			if (!this.relationships.contains(r)) this.relationships.add(r);
		}
		revalidateFidelity();
	}
	public void remove(Relationship r) {
		if (r == null) throw new IllegalArgumentException("Can not remove a null relationship from a State.");
		if (r instanceof AggregateRelationship) {
			if (this.relationships_aggregate == null) return;
			Class<?> rsuper = r.getClass().getSuperclass();
			this.relationships_aggregate.remove((rsuper == Relationship.class) ? r.getClass() : rsuper);
		}
		else {
			if (this.relationships == null) return;
			this.relationships.remove(r);
		}
		revalidateFidelity();
	}


	private ArrayList<RREvent> events = null;
	public List<RREvent> events() {
		// The returned list is a read-only view; callers cannot add events through it.
		return (this.events == null) ? Collections.EMPTY_LIST : Collections.unmodifiableList(this.events);
	}
	public void add(RREvent e) {
		if (e == null) throw new IllegalArgumentException("Can not add a null event to a State."); 
		if (this.events == null) this.events = new ArrayList<RREvent>(2);
		this.events.add(e);
		revalidateFidelity();
	}
	public void remove(RREvent e) {
		if (e == null) throw new IllegalArgumentException("Can not remove a null event from a State."); 
		if (this.events == null) return;
		this.events.remove(e);
		revalidateFidelity();
	}


	/**
	 * Walks through this State's Relationships and runs {@link InterpolationHandler} operations to
	 * check for gaps in this objects self-defined data, and if there are any, fills them in.
	 * 
	 * @param navigator
	 *            the speedy data navigator used to walk through the {@link StateTimeline} this
	 *            method is associated with
	 */
	public void initialize(StateTimelineNavigator navigator) {

		// There are two interpolation passes. Failures of the general pass are ignored. In the
		// per-class pass a DataException is silently skipped and other exceptions are printed, so
		// one failing class does not stop the rest.
		try { RelationshipAssistant.interpolateState(navigator); }
		catch (Exception e) { }

		for (Class<? extends Relationship> rclass : type().relationships()) {
			try {
				HandlerCache.getInterpolationHandler(rclass).ifPresent(handler -> handler.interpolateState(this, rclass, navigator));
			}
			catch (DataException e) { }
			catch (Exception e) { e.printStackTrace(); }
		}

		// Fidelity is recomputed once, after all handlers have run.
		revalidateFidelity();

	}

}
