package org.cymetix.api.relationship;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;

public class RelationshipUtility
{
	/**
	 * Gets a list of every related object across all states from this object.
	 * 
	 * @param o object to examine
	 * @return list of related object names, never null (but may be empty)
	 */
	public static List<Name> getAllRelatedObjectsAcrossAllStates(RRObject o)
	{
		ArrayList<Name> objects = new ArrayList<>();
		// Visits every state from the first to the final one.
		StateTimelineNavigator nav = o.timeline().navigator();
		nav.advanceCurrentState();
		while(nav.isNotBeyondFinalState())
		{
			for(Relationship r : nav.getCurrentState().relationships())
			{
				// Only names are compared, so related objects need not be resolved.
				Name other = r.getOther(o.name());
				if(other != null)
				{
					// Linear search keeps first-seen order but costs O(n²) over many
					// relationships.
					if(!objects.contains(other))
					{
						objects.add(other);
					}
				}
			}
			nav.advanceCurrentState();
		}
		
		return objects;
	}
	
	/**
	 * Determines the start date and end date of the provided relationship, using sensible rules
	 * to figure out how far the relationship can be stretched forward and back in time.
	 * 
	 * @param r relationship to examine; its first link must be resolved, otherwise a duration of
	 * 	[null,null] will be returned
	 * @return two-element array of CalendarDate objects, where index 0 is the inclusive start date
	 * and index 1 is the inclusive end date; you better make sure you've checked for hitting a null
	 * date somewhere in this array (and meaning that date can't be determined using the blank state
	 * trick, aka, we don't know when the relationship was connected/disconnected and it's the same
	 * time as the object's creation/death)
	 */
	public static CalendarDate[] getDurationOfRelationship(Relationship r)
	{
		// Only link1 is checked here. An unresolved object2 is tolerated later by the extension
		// helpers.
		if(r == null || !r.getRelationshipLink1().isResolved())
		{
			return new CalendarDate[] {null,null};
		}
		
		CalendarDate startDate = null;
		CalendarDate endDate = null;
		try
		{
			// An object with no high-fidelity states gives no dates to scan.
			if(r.getObject1().timeline().countOfHighFidelityStates() == 0)
			{
				return new CalendarDate[] {null, null};
			}

			// Step through object 1's state timeline and determine when the relationship existed
			StateTimelineNavigator nav = r.getObject1().timeline().navigator();
			nav.advanceCurrentState();
			while(nav.isNotBeyondFinalState())
			{
				State s = nav.getCurrentState();
				if(s.relationships().contains(r))
				{
					// startDate is the first state holding r. Each state holding r sets
					// endDate, so it ends as the last state holding r.
					if(startDate == null)
					{
						startDate = s.date();
						endDate = s.date();
					}
					else
					{
						// Example: r held on states dated 1 and 2 and absent on 3 gives start 1
						// and end 2. r held only on 1 and absent on 2 gives end 1. r held only on
						// the last state gives that state's date as end.
						endDate = s.date();
					}
				}
				else
				{
					// An end date is already known once the relationship has started, so it is kept.
					// If the startdate is still null, then we
					// haven't yet hit the timeframe when the relationship existed.
					if(startDate != null)
					{
						if(endDate == null)
						{
							endDate = s.date();
						}
					}
				}

				nav.advanceCurrentState();
			}
			
			// Now we have to see if this relationship can be extended to earlier dates where both sides
			// existed but the relationship didn't explicitly mention it
			CalendarDate potentialEarlierDate = potentialForRelationshipToExtendEarlier(startDate, r);
			// A null result, given when an initiating event is associated, keeps the explicit
			// start.
			if(potentialEarlierDate != null)
			{
				startDate = potentialEarlierDate;
			}

			// That was for extending start date earlier. Here, we check to see if the extension for the
			// end date later can be done.
			CalendarDate potentialLaterDate = potentialForRelationshipToExtendLater(endDate, r);
			if(potentialLaterDate != null)
			{
				endDate = potentialLaterDate;
			}

		}
		catch(UnresolvedLinkException ex)
		{
			// The error is logged, and the dates found so far are still returned.
			Logger.getLogger(RelationshipUtility.class.getName()).log(Level.SEVERE, null, ex);
		}
		return new CalendarDate[] {startDate,endDate};
	}

	private static CalendarDate potentialForRelationshipToExtendEarlier(CalendarDate firstExplicitStartDate, Relationship r)
	{
		/*
		 * Relationships that have an associated initiating event cannot be fabricated to start
		 * earlier than explicitly stated.
		 */
		if(r.hasAssociatedInitiatingEvent())
		{
			return null;
		}

		// Will hold absolute earliest possible start date for the relationship
		CalendarDate candidate1 = null;
		// Each candidate stays null when its object or timeline cannot be reached.
		CalendarDate candidate2 = null;

		// The object that has the latest start date will prevail
		try { candidate1 = r.getObject1().timeline().getEarliestDate(); } catch(UnresolvedLinkException | NullPointerException npe) {}
		try { candidate2 = r.getObject2().timeline().getEarliestDate(); } catch(UnresolvedLinkException | NullPointerException npe) {}

		// The earliest point in history that both objects overlap at is the candidate for the relationship to start earlier
		// because neither object can represent any kind of life/properties/events before their defined
		// existence timespans.
		CalendarDate candidateThatIsNoEarlierThanEitherStart = CalendarDate.determineLaterDate(candidate1, candidate2);
		
		// We found an absolute date that is no earlier than either object is generally in existence, so if
		// this is earlier than the relationship's currently discovered start date, then use that instead.
		boolean useCandidate = candidateThatIsNoEarlierThanEitherStart != null && candidateThatIsNoEarlierThanEitherStart.before(firstExplicitStartDate);
		
		// A null explicit start comes back as null unless the candidate test accepts it.
		return useCandidate ? candidateThatIsNoEarlierThanEitherStart : firstExplicitStartDate;
	}

	private static CalendarDate potentialForRelationshipToExtendLater(CalendarDate lastExplicitEndDate, Relationship r)
	{
		/*
		 * Relationships that have an associated concluding event cannot be fabricated to end
		 * later than explicitly stated.
		 */
		if(r.hasAssociatedConcludingEvent())
		{
			return null;
		}

		// Will hold absolute latest possible end date for the relationship
		CalendarDate candidate1 = null;
		// Each candidate stays null when its object or timeline cannot be reached.
		CalendarDate candidate2 = null;

		// The object that has the earliest end date will prevail
		try { candidate1 = r.getObject1().timeline().getLatestDate(); } catch(UnresolvedLinkException | NullPointerException npe) {}
		try { candidate2 = r.getObject2().timeline().getLatestDate(); } catch(UnresolvedLinkException | NullPointerException npe) {}

		// The latest point in history that both objects overlap at is the candidate for the relationship to end later
		// because neither object can represent any kind of life/properties/events after their defined
		// existence timespans.
		CalendarDate candidateThatIsNoLaterThanEitherEnd = CalendarDate.determineEarlierDate(candidate1, candidate2);
		
		// We found an absolute date that is no later than either object is generally in existence, so if
		// this is later than the relationship's currently discovered end date, then use that instead.
		boolean useCandidate = candidateThatIsNoLaterThanEitherEnd != null && candidateThatIsNoLaterThanEitherEnd.after(lastExplicitEndDate);
		
		return useCandidate ? candidateThatIsNoLaterThanEitherEnd : lastExplicitEndDate;
	}
}
