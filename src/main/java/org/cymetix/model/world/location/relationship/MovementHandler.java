package org.cymetix.model.world.location.relationship;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.world.RouteNetwork;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.HandlerCache;
import org.cymetix.kernal.engine.handler.relativeposition.RelativePositionHandler;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.structure.Building;

public class MovementHandler implements ProposalHandler, InterpolationHandler {
	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
		if (!proposal.isDataProposal()) throw new IllegalArgumentException();

		MovementData d = (MovementData) proposal.getProposerRelationship();

		switch (proposal.dataName()) {
		case "LOCATION":
			// A fixed location can't be set on a state that is moving or starting a movement.
			if (d.isInMotion() || d.isStartingAMotion()) {
				throw new ProposalException(proposal, "There are conflicting, overlapping movements that can not be reconciled, probably due to a date error.");
			} else {
				Coordinate c = proposal.dataAsCoordinate();

				//no coordinate given: place near the co-located object instead
				if ((c == Coordinate.NOWHERE) && (proposal.dataAsObject() != null)) {
					RRObject o_colocated = proposal.dataAsObject();

					// The co-located object must exist and have a real coordinate on the proposal
					// date, otherwise the proposal is rejected as cascadable.
					if (!o_colocated.existsOn(proposal.getProposalDate()) ||
							(o_colocated.stateOn(proposal.getProposalDate()).coordinate() == null) ||
							(o_colocated.stateOn(proposal.getProposalDate()).coordinate() == Coordinate.NOWHERE)) {
						throw new ProposalException.CascadableProposalException(proposal, "No location yet for colocation.");
					} else {
						Coordinate c_colocated = o_colocated.stateOn(proposal.getProposalDate()).coordinate();

						//scatter around the co-located object, scaled (in metres) by its type:
						double scale;
						switch (o_colocated.type()) {
						case Building building -> { scale = 5.0; }
						case City city -> { scale = 1000.0; }
						default -> { scale = 100.0; }
						}

						Random r = proposal.getProposer().name().getRandomizer();

						// nextDouble is in [0,1), so offsets are never negative; e.g. a City (1000
						// m) with about 111,000 m per degree gives up to about 0.009 degrees.
						double dlat = r.nextDouble()*scale / Projection.Equirectangular.getMPerLatitude(c_colocated.latitude);
						double dlon = r.nextDouble()*scale / Projection.Equirectangular.getMPerLatitude(c_colocated.latitude);

						c = new Coordinate(c_colocated.latitude + dlat, c_colocated.longitude + dlon);
					}
				}

				//apply any factoids attached to this proposal:
				d.addFactoids(proposal.getFactoids());

				// Velocity is UNKNOWN but acceleration is STOPPED, so this state counts as not in
				// motion for later conflict checks.
				d.location(c).velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.STOPPED);
				proposal.getProposerState().coordinate(c);
			}

			break;
		case "MOVEMENT":
			RouteNetwork routeNetwork = cascadingAccumulator.world().routeNetwork();

			//check: any named locations not yet injected?
			boolean anyMissingLocations = proposal.dataAsTokens().stream()
					.filter(m -> m instanceof Proposal.LocationNameToken)
					.map(m -> (Proposal.LocationNameToken)m)
					.peek(m -> { if (!m.exists()) System.out.println("Missing location: " + m.data); })
					.peek(m -> { if (!m.exists()) System.out.println("Count of objects: " + Directory.getCurrentWorld().size()); })
					.anyMatch(m -> !m.exists());

			//check: is there an existing movement?
			boolean isInAnOverridableInferredMovement = (d.fidelity() == Fidelity.FULLY_INTERPOLATED) && (d.velocity() == CoordinateVector.MOVING) && (d.acceleration() == CoordinateVector.UNKNOWN);

			//get movement duration:
			Double duration = proposal
					.dataAsTokens()
					.stream()
					.filter(m -> m instanceof Proposal.DateDifferenceToken)
					.map(m -> ((Proposal.DateDifferenceToken)m).dayDiff())
					.collect(Collectors.summingDouble(Double::doubleValue));

			//movement data at the end date of the movement (if there is no duration then this is the same as the start):
			MovementData d_end = proposal.getProposer().
					stateOn(proposal.getProposalDate().toEditableDate().addDayDifference(duration))
					.location(MovementData.class);

			// Both checks run before any state is changed, so a rejected movement leaves the
			// timeline untouched.
			if (!routeNetwork.allRoutesRegistered()) {
				throw new ProposalException.CascadableProposalException(proposal, "Route calculation before all routes are registered.");
			} else if (anyMissingLocations) {
				throw new ProposalException.CascadableProposalException(proposal, "There are named locations in this movement that have not yet been injected.");
			} else {
			// The movement is accepted only if neither its start nor its end state is already used
			// by another movement, unless the start is an inferred movement (fully interpolated,
			// moving, unknown acceleration) that may be overwritten.
			if (((!d.isInMotion() && !d.isStartingAMotion()) && (!d_end.isInMotion_HighFidelity() && !d_end.isStoppingAMotion())) ||
					isInAnOverridableInferredMovement) {
				MovementData d_first = null;
				MovementData d_last = null;
				MovementData d_prior = null;
				boolean d_first_shouldBeMarkedAsAPause = false;
				boolean d_last_shouldBeMarkedAsAPause = false;

				//get starting point so we can ratchet dates as we step through the movement segments (legs):
				CalendarDate.Editable date = proposal.getProposalDate().toEditableDate();
				try {
					//step through movement sequence:
					List<Proposal.DataToken> tokens = proposal.dataAsTokens();

					for (Proposal.DataToken movement : tokens) {
						// The date only advances on a date-difference token, so locations before
						// the first difference all land on the proposal date.
						switch (movement) {
						case Proposal.LocationToken locationToken: {
							//get coordinate to attach to the state:
							Coordinate c = locationToken.coordinate(date);

							if (c == Coordinate.NOWHERE) {
								throw new ProposalException(proposal, "The movement has a missing coordinate or matches a named location that maps to no coordinate: " + locationToken.data);
							}

							//get the relationship info for this:
							State s = proposal.getProposer().stateOn(date);
							MovementData d_current = (MovementData) s.getAggregateRelationship(proposal.getRelationshipClass());

							//check: is this the first movement?
							if (d_first == null) {
								//track the position for the start state:
								d_first = d_current;
								// A first point that is already in motion is marked PAUSING rather
								// than STARTING in the finally block, unless the start is an
								// overwritable inferred movement.
								d_first_shouldBeMarkedAsAPause = d_first.isInMotion() && !isInAnOverridableInferredMovement;
							}

							//always update the position for the final state:
							d_last = d_current;
							d_last_shouldBeMarkedAsAPause = d_last.isInMotion() && !isInAnOverridableInferredMovement;

							//apply any factoids attached to this proposal:
							d_current.addFactoids(proposal.getFactoids());

							//set the position data:
							d_current
							.location(c)
							.velocity(CoordinateVector.MOVING)
							.acceleration(CoordinateVector.MOVING);

							//apply location to state object:
							s.coordinate(c);

							//now see if we need to augment the state stream with some routing...
							if (routeNetwork.shouldRouteBeCalculated(d_prior, d_current, movement, tokens, proposal.getProposer().type())) {
								if (!routeNetwork.allRoutesRegistered()) {
									throw new ProposalException.CascadableProposalException(proposal, "Route calculation before all routes are registered.");
								}

								List<Coordinate> route_extra = routeNetwork.calculateSeaRoute(d_prior.location(), c);
								CalendarDate.Editable date_extra = new CalendarDate.Editable(d_prior.date());
								//days to advance per route point within the loop:
								double days = date.getDayDifference(date_extra) / Math.max(route_extra.size(), 1);

								route_extra.forEach(c_extra -> {
									date_extra.add(Calendar.DAY_OF_YEAR, (int) days); //note that we're precariously trying to round to days here
									State s_extra = proposal.getProposer().stateOn(date_extra);
									MovementData d_extra = (MovementData) s_extra.getAggregateRelationship(proposal.getRelationshipClass());

									//apply any factoids attached to this proposal:
									d_extra.addFactoids(proposal.getFactoids());

									//set the position data:
									d_extra
									.location(c_extra)
									.velocity(CoordinateVector.MOVING)
									.acceleration(CoordinateVector.MOVING);

									//apply location to state object:
									s_extra.coordinate(c_extra);
								});
							}

							d_prior = d_current;
							break;
						}
						case Proposal.DateDifferenceToken dateDifferenceToken: {
							date.addDayDifference(dateDifferenceToken.dayDiff());
							break;
						}
						default: {
							break;
						}
						}
					}
				} catch (ProposalException e) {
					e.printStackTrace();
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					throw new ProposalException(proposal, "Can not implement a corrupted movement: " + proposal.data() + " :: " + e.getMessage());
				} finally {
					//update the position data to "stopped" for the start and end states:
					if (d_first != null) {
						// This block runs even when the loop throws, so the first and last points
						// reached are still given a stopped velocity before the exception
						// propagates.
						d_first.velocity(CoordinateVector.STOPPED).acceleration(d_first_shouldBeMarkedAsAPause ? CoordinateVector.PAUSING : CoordinateVector.STARTING);
					}
					if (d_last != null) {
						// A movement with a single location has the same first and last point, so
						// it is marked fully stopped rather than stopping.
						if (d_last != d_first) {
							d_last.velocity(CoordinateVector.STOPPED).acceleration(d_last_shouldBeMarkedAsAPause ? CoordinateVector.PAUSING : CoordinateVector.STOPPING);
						} else {
							//the first and last are the same if it's an immediate stop,
							//so treat it as having stayed at this point
							d_last.velocity(CoordinateVector.STOPPED).acceleration(CoordinateVector.STOPPED);
						}
					}
				}
			} else {
				throw new ProposalException.CascadableProposalException(proposal, "There are conflicting, overlapping movements that can not be reconciled, probably due to a date error.");
			}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState, StateTimelineNavigator navigator) throws DataException {
		MovementData d;

		//start from a copy of the movement data of the state used for extrapolation:
		try {
			// Work on a clone so the source state's data is not changed; if the state has no
			// movement data, the failure falls back to a new, empty MovementData.
			d = (MovementData)navigator.getStateToUseForExtrapolation().getAggregateRelationship(relationshipTypeWithinState).clone_2();
		} catch (Exception e) {
			d = new MovementData(stateToInterpolate.object());
		}

		//add to new state:
		stateToInterpolate.add(d);

		//date this relationship:
		d.setDate(stateToInterpolate.date());


		// Co-location takes precedence over interpolation and extrapolation, and only fully
		// interpolated data takes the parent's position, read at the current state's date.
		if (navigator.getStateToUseForExtrapolation().relationships().byAnnotation(RelationshipLink.CoLocated.class).hasRelationship()) {
			if (d.fidelity() == Fidelity.FULLY_INTERPOLATED) {
				//inherit the position from the co-location parent through its relative position handler:
				try {
					MovementData d_final = d;

					Relationship r = navigator.getStateToUseForExtrapolation().relationships().byAnnotation(RelationshipLink.CoLocated.class).singleRelationship();
					Class<? extends RelativePositionHandler> hclass = r.getRelationshipLinkClass(stateToInterpolate.object()).getAnnotation(RelationshipLink.CoLocated.class).value();
					State s_parent = r.getOther(stateToInterpolate.object()).stateOn(navigator.getCurrentState().date());
					HandlerCache.getRelativePositionHandler(hclass).ifPresent(h -> h.interpolateState(d_final, stateToInterpolate, s_parent));
				} catch (Exception ex) {
					System.out.println("CAN NOT HANDLE A CO-LOCATED MOVEMENT: " + ex.getMessage());
				}
			}

		} else if (navigator.isInterpolation()) {
			try {
				MovementData d0 = (MovementData) navigator.getPriorState().getAggregateRelationship(relationshipTypeWithinState);
				MovementData d2 = (MovementData) navigator.getSubsequentState().getAggregateRelationship(relationshipTypeWithinState);

				if ((d0 == null) || (d2 == null) || (d0.location() == Coordinate.NOWHERE) || (d2.location() == Coordinate.NOWHERE)) {
					d.velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.UNKNOWN);
				} else if (((d0.velocity() != CoordinateVector.STOPPED) && (d0.velocity() != CoordinateVector.UNKNOWN)) || (d0.acceleration() == CoordinateVector.STARTING) || (d2.acceleration() != CoordinateVector.STARTING)) {
					double d0to2_inM = Projection.Equirectangular.getDistanceInM(d0.location().getCenter(), d2.location().getCenter());

					// Anchors less than 1 m apart are treated as the same point, which also avoids
					// interpolating over a zero distance.
					if (d0to2_inM < 1) {
						//don't bother, the anchor points are essentially the same
						d.location((Coordinate) d0.location().clone()).velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.UNKNOWN);
					} else if ((!d0.isInMotion() && (d0.acceleration() != CoordinateVector.STARTING)) || (!d2.isInMotion() && (d2.acceleration() != CoordinateVector.STOPPING))) {
						//get a linear point between them, based on time elapsed:
						CalendarDate t0 = navigator.getPriorState().date();
						CalendarDate t1 = stateToInterpolate.date();
						CalendarDate t2 = navigator.getSubsequentState().date();

						CalendarDate.Editable t2_minus30 = new CalendarDate.Editable(t2);
						t2_minus30.addDayDifference(-30d);

						//only move during the last 30 days before the subsequent state:
						if ((Math.abs(t2.getDayDifference(t0)) > 30)) {
							t0 = t2_minus30;
						}

						// States more than 30 days before t2 stay at d0's location.
						if ((Math.abs(t2.getDayDifference(t1)) < 30)) {
							double t0to1 = t1.getYearDifference(t0);
							double t0to2 = t2.getYearDifference(t0);

							d.location(new Coordinate(d0.location(), d2.location(), t0to1 / t0to2)).velocity(CoordinateVector.MOVING).acceleration(CoordinateVector.UNKNOWN);
						} else {
							d.location((Coordinate) d0.location().clone()).velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.UNKNOWN);
						}
					} else {
						double t0to1 = 0;
						double t0to2 = 0;
						CalendarDate t0 = navigator.getPriorState().date();
						CalendarDate t1 = stateToInterpolate.date();
						CalendarDate t2 = navigator.getSubsequentState().date();

						t0to1 = t1.getYearDifference(t0);
						t0to2 = t2.getYearDifference(t0);

						// A zero time span would divide by zero, so the location stays at d0.
						Coordinate c = (t0to1 == 0) || (t0to2 == 0) ? d0.location() : new Coordinate(d0.location(), d2.location(), t0to1 / t0to2);

						d
						.location(c)
						.velocity(CoordinateVector.MOVING).acceleration(CoordinateVector.MOVING);
					}
				} else {
					d.location((Coordinate)d0.location().clone()).velocity(CoordinateVector.STOPPED).acceleration(CoordinateVector.STOPPED);
				}
			} catch (Exception e) {
				System.out.println("Movement interpolation error for [" + stateToInterpolate.object() + "] @ " + stateToInterpolate.toString() + " : " + e);
				e.printStackTrace();
			}
		} else if (navigator.isExtrapolation()) {
			// Extrapolation keeps the last known location but can't know the motion.
			MovementData d0 = (MovementData) navigator.getStateToUseForExtrapolation().getAggregateRelationship(relationshipTypeWithinState);

			if (d0 == null) {
				d.location(Coordinate.NOWHERE).velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.UNKNOWN);
			} else {
				d.location((Coordinate)d0.location().clone()).velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.UNKNOWN);
			}
		} else {
			d.location(Coordinate.NOWHERE).velocity(CoordinateVector.UNKNOWN).acceleration(CoordinateVector.UNKNOWN);
		}

		//set attached state coordinate:
		stateToInterpolate.coordinate(d.location());
	}

	/**
	 * Keeps the location but clears velocity and acceleration to UNKNOWN.
	 */
	public static void handleVoid(MovementData d) {
		//keep the location, reset the motion:
		d
				.location(d.location())
				.velocity(CoordinateVector.UNKNOWN)
				.acceleration(CoordinateVector.UNKNOWN);
	}
}
