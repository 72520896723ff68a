package org.cymetix.kernal.engine.tools;

import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.HandlerCache;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * Helpers for object durations, state reinterpolation and world caches
 * during injection.
 */
public class InjectorAssistant {
	/**
	 * Clears the earliest and latest dates if they were estimated.
	 *
	 * @param o
	 *            The object on which to operate.
	 */
	public static void clearEstimatedObjectDuration(RRObject o) {
		// Dates that were set from real data are left untouched.
		StateTimeline timeline = o.timeline();

		timeline.clearEarliestDateIfEstimated();
		timeline.clearLatestDateIfEstimated();
	}

	/**
	 * Reinterpolates the relationship data of every state of the object.
	 * Missing or fully interpolated data is recomputed by the interpolation
	 * handler; partially interpolated structure data takes a missing 3D pattern
	 * from a neighbouring state.
	 *
	 * @param o
	 *            The object on which to operate.
	 */
	@SuppressWarnings("unchecked")
	public static void reinterpolateObjectStateData(RRObject o) {
		// Objects without real data have no states worth reinterpolating.
		if (o == null) return;
		if (!o.timeline().hasRealData()) return;

		StateTimelineNavigator o_navigator = o.timeline().navigator();

		while (o_navigator.isNotBeyondFinalState()) {
			State s = o_navigator.getCurrentState();

			// Fidelity is revalidated before relationships are read and again after they may have
			// changed.
			s.revalidateFidelity();

			for (Class<? extends Relationship> rclass : o.type().relationships()) {
				Relationship.Aggregate aggregate = rclass.getAnnotation(Relationship.Aggregate.class);
				AggregateRelationship r = s.getAggregateRelationship(rclass);

				// Relationships with no Aggregate annotation or no interpolator are left as they
				// are.
				if (aggregate == null || aggregate.interpolator() == null) continue;

				// Missing or fully interpolated data is recomputed by a navigator positioned at
				// this state for this relationship class. Without a registered handler nothing
				// changes.
				if (r == null || r.fidelity() == Fidelity.FULLY_INTERPOLATED) {
					StateTimelineNavigator r_navigator = o.timeline().navigator(s, (Class<Relationship>) rclass);
					try {
						@SuppressWarnings("rawtypes")
						Optional<InterpolationHandler> h = HandlerCache.getInterpolationHandler((Class) rclass);

						h.ifPresent(handler -> handler.interpolateState(r_navigator.getCurrentState(), (Class<Relationship>) rclass,
								r_navigator));

					} catch (DataException e) {
					} catch (Exception e) {
						System.out.println(
								" Unexpected DataHandler exception during interpolation. Handlers should throw DataNotAvailableException when they can't interpolate a value.");
					}
				} else if (r.fidelity() == Fidelity.PARTIALLY_INTERPOLATED) {
					StateTimelineNavigator r_navigator = o.timeline().navigator(s, rclass);

					try {
						/* fill in a missing 3D pattern from the neighbouring states */
						if (r instanceof StructureData) {
							StructureData data = (StructureData) r;
							StructureData prior = (r_navigator.getPriorState() == null) ? null
									: r_navigator.getPriorState()
											.relationship(StructureData.class);
							StructureData subsequent = (r_navigator.getSubsequentState() == null) ? null
									: r_navigator.getSubsequentState()
											.relationship(StructureData.class);

							// The prior state's pattern is preferred over the subsequent one. Only
							// a missing pattern is filled, and the copied value may itself be
							// null.
							if (data.pattern3D() == null) {
								if (prior != null) {
									data.pattern3D(prior.pattern3D());
								} else if (subsequent != null) {
									data.pattern3D(subsequent.pattern3D());
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			s.revalidateFidelity();

			o_navigator.advanceCurrentState();
		}

		// Runs after every state is processed, so any estimated earliest date is dropped.
		o.timeline().clearEarliestDateIfEstimated();
	}

	/**
	 * Uses the state timeline estimator for this type of game object to set the
	 * earliest and latest dates.
	 *
	 * @param o
	 *            The object on which to operate.
	 */
	public static void estimateObjectDuration(RRObject o) {
		if (o == null) return;

		if (o.type() == null) System.out.println("SEVERE: no type for object [" + o.name() + "] during injection");

		RRObjectType otype = o.type();

		StateTimeline timeline = o.timeline();

		StateTimelineDurationEstimator estimator = otype.getDurationEstimator();

		// Without an estimator both dates stay unchanged.
		if (estimator == null) return;

		// Only a missing or previously estimated date is replaced, never a real one.
		if (timeline.getEarliestDate() == null || timeline.isEarliestDateEstimated()) {
			CalendarDate earliestDateCandidate = estimator.estimateEarliestDateWithinEvidence(o);

			if (earliestDateCandidate != null) {
				// A candidate is accepted only on or before the first real-data date. A later
				// candidate leaves the current value in place.
				if (timeline.getEarliestDateOfRealData() == null
						|| earliestDateCandidate.before(timeline.getEarliestDateOfRealData())
						|| earliestDateCandidate.equals(timeline.getEarliestDateOfRealData())) {
					timeline.setEarliestDate(earliestDateCandidate);
					timeline.setEarliestDateEstimated(true);
				}
			} else {
				// A null estimate clears an earlier estimated date but keeps a real one.
				timeline.clearEarliestDateIfEstimated();
			}
		}

		if (timeline.getLatestDate() == null || timeline.isLatestDateEstimated()) {
			CalendarDate latestDateCandidate = estimator.estimateLatestDateWithinEvidence(o);

			if (latestDateCandidate != null) {
				// Mirror of the earliest-date rule: a candidate must fall on or after the last
				// real-data date.
				if (timeline.getLatestDateOfRealData() == null
						|| latestDateCandidate.after(timeline.getLatestDateOfRealData())
						|| latestDateCandidate.equals(timeline.getLatestDateOfRealData())) {
					timeline.setLatestDate(latestDateCandidate);
					timeline.setLatestDateEstimated(true);
				}
			} else {
				timeline.clearLatestDateIfEstimated();
			}
		}
	}

	/**
	 * Updates the relevant world caches based on the indicated movement.
	 *
	 * @param object
	 *            An object that just hit a location with injection data.
	 * @param prior
	 *            The object's most recent previously evidenced coordinate.
	 * @param current
	 *            The object's most recently evidenced coordinate.
	 */
	public static void updateWorldCaches(RRObject object, Coordinate prior, Coordinate current) {
		// Reference comparison: only an object arriving from NOWHERE itself is cached, and moves
		// between known places are ignored.
		if (prior != Coordinate.NOWHERE) {
			return;
		}

		if (current == Coordinate.NOWHERE) return;

		/* cache new objects */
		Directory.getCurrentWorld().update(object);
	}

}
