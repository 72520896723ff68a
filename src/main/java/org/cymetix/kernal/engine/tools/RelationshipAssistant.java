package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineDateSet;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipStream;
import org.cymetix.api.relationship.UnresolvedLinkException;

public class RelationshipAssistant {
    public static void validateRelationshipDuration() {

    }

    /**
     * The events default to those associated with the relationship.
     */
    public static synchronized void establishRelationship(Relationship r,
            CalendarDate startDate, CalendarDate concludingDate) throws ProposalException {
        establishRelationship(null, null, r, startDate, concludingDate);
    }

    public static synchronized void establishRelationship(RREvent initiatingEvent,
            RREvent concludingEvent, Relationship r,
            CalendarDate startDate, CalendarDate concludingDate) throws ProposalException {

        // Only link 1 must be resolved. With link 2 unresolved, only object1 receives the
        // relationship.
        if (r == null || !r.getRelationshipLink1().isResolved())
        {
            throw new IllegalArgumentException("Improperly initialized relationship");
        }

        if (startDate == null) {
            throw new IllegalArgumentException("Improperly initialized relationship");
        }

        establishRelationship(initiatingEvent, concludingEvent, r,
                startDate, null, concludingDate);
    }

    private static synchronized void establishRelationship(
            RREvent initiatingEvent, RREvent concludingEvent, Relationship r,
            CalendarDate startDate, CalendarDate middleDate, CalendarDate concludingDate) throws ProposalException {

        if (r == null || !r.getRelationshipLink1().isResolved())
        {
            throw new IllegalArgumentException("Improperly initialized relationship");
        }

        ///==========================
        //   Object 1 is technically the other.
        //   Object 2 is the proposer.
        RRObject object1 = null;
        RRObject object2 = null;
        // Every relationship class must carry Relationship.Individual. Without it the annotation
        // is null and reading its propagation fails.
        Relationship.Individual i = r.getClass().getAnnotation(Relationship.Individual.class);
        final Relationship.PropagationBehavior behavior = i.propagation();

        try {
            object1 = r.getObject1();

            if (r.getRelationshipLink2().isResolved()) {
                object2 = r.getObject2();
            }
        } catch (UnresolvedLinkException ex) {
            // An unresolved link is logged rather than thrown, and the affected object stays null.
            // The steps below skip a null object.
            Logger.getLogger(RelationshipAssistant.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (startDate == null && middleDate == null) {
            throw new IllegalArgumentException("The start date can not be null.");
        }
        if (startDate == null && middleDate != null)
        {
            // The objects are passed swapped, object2 first. The derived start can still be null
            // when the later earliest date falls after middleDate.
            startDate = detectStartDate(object2, object1, middleDate, r);
        }

        if (concludingDate == null)
        {
            concludingDate = detectEndDate(object2, object1);
        }

        ///==========================
        //   Our events should match the relationship.
        ///==========================
        if (initiatingEvent == null)
        {
            initiatingEvent = r.getAssociatedInitiatingEvent();
        }

        if (concludingEvent == null)
        {
            concludingEvent = r.getAssociatedConcludingEvent();
        }

        // Without propagation the span collapses to the start date. The relationship is placed
        // only there, and no concluding event is recorded.
        if (behavior == Relationship.PropagationBehavior.NO_PROPAGATION)
        {
            concludingDate = startDate;
            concludingEvent = null;
        }

        ///==========================
        //   Collect the known dates of both timelines between the start and
        //   concluding dates.
        ///==========================
        StateTimelineDateSet dates = new StateTimelineDateSet()
                .after(startDate).before(concludingDate)
                .addIfNotNull(object2).addIfNotNull(object1);

        // The given dates are added to those collected from both timelines, so the relationship is
        // placed on them as well.
        if (startDate != null)
        {
            dates.add(startDate);
        }

        if (middleDate != null)
        {
            dates.add(middleDate);
        }

        if (concludingDate != null) {
            dates.add(concludingDate);
        }

        ///===================
        //   If we are not propagating a relationship for the sake of tracking when it
        //   changes, do not worry about previous instances. If we are truly breaking
        //   up a relationhsip that was established before, then we need to add a new
        //   relationship instance.
        if (isAlreadyAnIdenticalRelationship(r, object2, startDate) &&
            behavior != Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES
                )
        {
            throw new ProposalException("Redundant relationship. The relationship was established previously.");
        }


        ///===================
        //   Refuse an initiating event that is already present on either
        //   object's state on the start date.
        ///===================
        if (isAlreadyAnIdenticalEvent(initiatingEvent, object2, startDate))
        {
            throw new ProposalException("Redundant event " +
                    "[" + initiatingEvent.toDisplay() + "]@" + startDate +
                    ". There is already an identical one in place.");
        }

        if (isAlreadyAnIdenticalEvent(initiatingEvent, object1, startDate))
        {
            throw new ProposalException("Redundant event " +
                    "[" + initiatingEvent.toDisplay() + "]@" + startDate +
                    ". There is already an identical one in place.");
        }

        if (initiatingEvent != null &&
            behavior != Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
        {
            // Object2 is checked before object1, and object1 only if object2 passed. In
            // overrunning mode the first call has already removed object2's matches. A null object
            // makes the check fail, so the set is then cut at the first date.
            for (CalendarDate date : dates) {
                ///===================
                //   When walking along the object1's time line and object2's timeline, we
                //   need to make sure there is a matching event for <code>initiatingEvent</code>
                //   that doesn't overrun what's there already.
                boolean shouldContinue = true;
                shouldContinue = handleRelationshipAndEventMatches(
                        initiatingEvent, r.getClass(), object2, date, behavior);

                if (shouldContinue) {
                    shouldContinue = handleRelationshipAndEventMatches(
                            initiatingEvent, r.getClass(), object1, date, behavior);

                    if (shouldContinue) {
                        continue;
                    }
                }

                ///===================
                //   If any of the places we matched failed to pass checks for
                //   event over-running we need to chop where match failed
                //   because that's where we stop propagation.
                dates.truncateAt(date);
            }
        }

        if (object2 != null) {
            final RRObject object = object2;

            // The order matters. Stale placements are cleared first, then the initiating event
            // goes on the start date and the relationship on each remaining date. The concluding
            // event is added last. The initiating event is added even if the walk truncated the
            // dates.
            removeRelationshipOutsideKnownDates(object, r);

            if (initiatingEvent != null && startDate != null) {
                State s = object.stateOn(startDate);
                s.add(initiatingEvent);
            }

            for (CalendarDate date : dates) {
                State s = object.stateOn(date);
                addRelationshipWithRetry(s, r);
            }
          
            if (concludingEvent != null && concludingDate != null) {
                State s = object.stateOn(concludingDate);
                s.add(concludingEvent);
            }
        }

        ///=========================
        //   Now do everything we just did for <code>object2</code> for
        //   <code>object1</code>.
        ///=========================
        if (object1 != null) {
            final RRObject object = object1;

            removeRelationshipOutsideKnownDates(object, r);

            if (initiatingEvent != null && startDate != null) {
                State s = object.stateOn(startDate);
                s.add(initiatingEvent);
            }

            for (CalendarDate date : dates) {
                State s = object.stateOn(date);
                addRelationshipWithRetry(s, r);
            }

            if (concludingEvent != null && concludingDate != null) {
                State s = object.stateOn(concludingDate);
                s.add(concludingEvent);
            }
        }
    }

    public static boolean isAlreadyAnIdenticalRelationship(Relationship relationship,
            RRObject object, CalendarDate date) {
        return false;
    }

    private static final int STATE_RELATIONSHIP_ADD_ATTEMPTS = 3;

    /**
     * Skips states on whose date the relationship is inactive. The add is tried up to
     * STATE_RELATIONSHIP_ADD_ATTEMPTS times on ConcurrentModificationException, yielding between
     * tries, and the last failure is rethrown.
     */
    private static void addRelationshipWithRetry(final State state, final Relationship relationship) {
        if (!relationship.isActiveOn(state.date())) {
            return;
        }

        int attempt = 1;

        while (attempt <= STATE_RELATIONSHIP_ADD_ATTEMPTS) {
            try {
                state.add(relationship);
                break;
            } catch (ConcurrentModificationException ex) {
                if (attempt == STATE_RELATIONSHIP_ADD_ATTEMPTS) {
                    throw ex;
                }

                Thread.yield();
            } finally {
                // The counter also advances on success, but the break has already left the loop.
                attempt++;
            }
        }
    }

    /**
     * Walks every dated state of the object and removes the relationship wherever it is not active
     * on that date. A null object gives an empty set.
     */
    private static void removeRelationshipOutsideKnownDates(final RRObject object, final Relationship relationship) {
        StateTimelineDateSet dateSet = new StateTimelineDateSet().addIfNotNull(object);

        for (CalendarDate date : dateSet) {
            if (!relationship.isActiveOn(date)) {
                State state = object.stateOn(date);
                state.remove(relationship);
            }
        }
    }

    /**
     * An unresolved link on either side is reported as a ProposalException.
     */
    public static void revalidateRelationshipDates(Relationship relationship) throws ProposalException {
        try {
            RRObject object = relationship.getObject1();
            removeRelationshipOutsideKnownDates(object, relationship);

            object = relationship.getObject2();
            removeRelationshipOutsideKnownDates(object, relationship);
        } catch (UnresolvedLinkException ex) {
            throw new ProposalException("Cannot revalidate an unresolved relationship.");
        }
    }

    /**
     * A null startDate here means the start is derived from the timelines, bounded by middleDate.
     * A null concludingDate is derived from the timelines too.
     */
    public static synchronized void establishRelationshipUsingMiddleDate(
            RREvent initiatingEvent, RREvent concludingEvent, Relationship r,
            CalendarDate startDate, CalendarDate middleDate, CalendarDate concludingDate) throws ProposalException {
        ///==========================
        //   This is the signature to say that the dates are only an extrapolation
        //   and we should not assume we know the entire timeline that these two
        //   objects share. However, <b>we know they existed between the
        //   start and end dates</b>.
        //
        //   Providing the <code>startDate</code> DIRECTLY means to us that we
        //   saw the two objects interact on the start date. Providing the
        //   <code>concludingDate</code> and not the <code>concludingEvent</code> says we
        //   saw then interact on the end date. 
        ///==========================

        if (middleDate == null) {
            throw new IllegalArgumentException("Improperly initialized relationship");
        }

        establishRelationship(initiatingEvent, concludingEvent, r,
                startDate, middleDate, concludingDate);
    }

    public static synchronized void establishRelationshipUsingMiddleDate(
            Relationship r, CalendarDate startDate, CalendarDate middleDate, CalendarDate concludingDate) throws ProposalException {
        establishRelationshipUsingMiddleDate(null, null, r, startDate,
                middleDate, concludingDate);
    }

    public static synchronized void establishRelationshipUsingMiddleDate(
            Relationship r, CalendarDate middleDate) throws ProposalException {
        // Only the middle date is known, so both ends are derived from the two timelines.
        establishRelationshipUsingMiddleDate(r, null, middleDate, null);
    }

    public static void establishEndOfRelationship(RREvent concludingEvent,
            Relationship r, CalendarDate endDate) throws ProposalException {

        if (concludingEvent == null || endDate == null) {
            throw new IllegalArgumentException("The concluding event and date nust not be null.");
        }

        RRObject object1 = concludingEvent.getObject1();
        RRObject object2 = concludingEvent.getObject2();

        // With no relationship given, the one linking object1 to object2 on endDate is looked up,
        // narrowed by the relationship class mapped to this event's class when there is one.
        if (r == null) {
            ///===================
            //   Use this class's event map to locate the relevant relationship class
            ///===================
            Class<? extends Relationship> rclass_criteria = object1.type().getAssociatedRelationshipForEventClass(concludingEvent.getClass());

            RelationshipStream rs = object1.stateOn(endDate).relationships().byObject(object2);

            if (rclass_criteria != null) {
                rs = rs.byType(rclass_criteria);
            }

            r = rs.singleRelationship();
        }

        if (object1 != null) {
            State s = object1.stateOn(endDate);
            s.add(concludingEvent);
        }

        if (object2 != null) {
            State s = object2.stateOn(endDate);
            s.add(concludingEvent);
        }

        // The event stays on both timelines even when no relationship is found to link it to.
        if (r == null)
        {
            return;
        }

        ///===================
        //   Now that this event was anchored with relevant objects OR relationship,
        //   we can link them together for easier tracking.
        ///===================
        r.linkConcludingEvent(concludingEvent);

        // The relationship is removed from every state after endDate. It is matched by identity,
        // and the state on endDate itself keeps it.
        if (object1 != null) {
            State proposer_s = object1.stateOn(endDate);
            StateTimelineNavigator proposer_nav = object1.timeline().navigator(proposer_s);

            ///===================
            //   Remove this relationship from every later state.
            ///===================
            proposer_s.add(concludingEvent);
            proposer_nav.advanceCurrentState();

            while (proposer_nav.isNotBeyondFinalState()) {
                State s = proposer_nav.getCurrentState();
                
                for (Relationship r1 : s.relationships().byType(r.getClass())) {
                    if (r1 == r) {
                        s.remove(r1);
                    }
                }

                proposer_nav.advanceCurrentState();
            }
        }

        if (object2 != null) {
            State other_s = object2.stateOn(endDate);
            StateTimelineNavigator other_nav = object2.timeline().navigator(other_s);

            ///===================
            //   Remove this relationship from every later state.
            ///===================
            other_s.add(concludingEvent);
            other_nav.advanceCurrentState();

            while (other_nav.isNotBeyondFinalState()) {
                State s = other_nav.getCurrentState();

                for (Relationship r1 : s.relationships().byType(r.getClass())) {
                    if (r1 == r) {
                        s.remove(r1);
                    }
                }

                other_nav.advanceCurrentState();
            }
        }
    }

    /**
     * An event counts as identical if it is the same instance, or if it has the same class and the
     * same object1 and object2 by reference.
     */
    public static boolean isAlreadyAnIdenticalEvent(RREvent event, RRObject object, CalendarDate date) {
        if (object == null || event == null) {
            return false;
        }

        State s = object.stateOn(date);

        // This is a quick exit when no event of the same class exists on that date.
        if (!s.events().stream().anyMatch(e_check -> e_check.getClass() == event.getClass())) {
            return false;
        }

        for (RREvent e : s.events()) {
            if (event == e) {
                return true;
            }

            boolean matchType = e.getClass().equals(event.getClass());
            boolean matchProposer = e.getObject2() == event.getObject2();
            boolean matchOther = e.getObject1() == event.getObject1();

            if (matchType && matchProposer && matchOther) {
                return true;
            }
        }

        return false;
    }

    ///==========================================================================
    //   If <code>startdate</code> and <code>endDate</code> are NULL, we don't
    //     know the hard parameters for the lifespan of the relationship, so we
    //     derive them from the timelines of the objects.
    ///==========================================================================
    private static CalendarDate detectEndDate(RRObject o1, RRObject o2) {
        CalendarDate d1 = (o1 != null ? o1.timeline().getLatestDate() : null);
        CalendarDate d2 = (o2 != null ? o2.timeline().getLatestDate() : null);

        CalendarDate newEndDate = null;

        if (d1 != null && d1.before(CalendarDate.NOW)) {
            newEndDate = d1;
        }

        if (d2 != null && d2.before(CalendarDate.NOW)) {
            newEndDate = d2;
        }

        if (d1 != null && d2 != null && d1.before(d2)) {
            newEndDate = d1;
        }

        return newEndDate;
    }

    /**
     * Returns the later of the two earliest timeline dates, but only if it is not after
     * middleDate. With earliest dates 1900 and 1910 and a middle date of 1920 it returns 1910;
     * with a middle date of 1905 it returns null; if neither timeline has a date it returns the
     * middle date.
     */
    private static CalendarDate detectStartDate(RRObject o1, RRObject o2,
            CalendarDate middleDate, Relationship r) {
        CalendarDate d1 = (o1 != null ? o1.timeline().getEarliestDate() : null);
        CalendarDate d2 = (o2 != null ? o2.timeline().getEarliestDate() : null);

        CalendarDate newStartDate = null;

        if (d1 != null) {
            newStartDate = d1;
        }

        if (d2 != null) {
            newStartDate = d2;
        }

        if (d1 != null && d2 != null && d1.after(d2)) {
            newStartDate = d1;
        }

        if (middleDate != null && (newStartDate == null || !newStartDate.after(middleDate))) {
            if (newStartDate == null) {
                newStartDate = middleDate;
            }
        } else {
            newStartDate = null;
        }

        return newStartDate;
    }

    /**
     * Propagation events are markers of reality changing when several relationships
     * start at the same time based on the same fact. When (1) object 1 is divorcing
     * and (2) object 2 is divorcing, then they both need divorce events to exist
     * on their timelines!
     *
     * To make sure this happens correctly WITHOUT DUPLICATES and typos creeping
     * into data patterns, we walk this method for every date where we add a relationship
     * to either object in the relationshipip and PER RELATIONS associaiton type.
     */
    private static boolean handleRelationshipAndEventMatches(RREvent eventToMatch,
                Class<? extends Relationship> rclassToMatch,
                RRObject object, CalendarDate date,
                Relationship.PropagationBehavior behavior
            ) {
        ///==========================
        //   Look at all events and relationships on this date for matches.
        ///==========================
        if (object == null) {
            return false;
        }

        State stateToMatch = object.stateOn(date);

        boolean gotTypeMatch = false;
        boolean gotExactMatch = false;

        ArrayList<RREvent> eventsToOverrun = new ArrayList<>(1);
        ArrayList<Relationship> relationshipsToOverrun = new ArrayList<>(1);

        if (eventToMatch != null) {
            for (RREvent e : stateToMatch.events()) {
                ///===================
                //   The event we're trying to match is itself skipped; only
                //   other events count as matches.
                ///===================
                if (eventToMatch == e) {
                    continue;
                }

                boolean matchType = e.getClass().equals(eventToMatch.getClass());
                boolean matchProposer = e.getObject2() == eventToMatch.getObject2();
                boolean matchOther = e.getObject1() == eventToMatch.getObject1();

                if (matchType) {
                    gotTypeMatch = true;

                    if (matchProposer && matchOther) {
                        gotExactMatch = true;
                        eventsToOverrun.add(e);
                    }
                }
            }
        }

        // Unlike the event loop, nothing here skips the relationship being established. An earlier
        // placement of it on this date therefore counts as a match. Relationships are matched by
        // object name, not by object reference.
        for (Relationship r : stateToMatch.relationships().byType(rclassToMatch)) {
            boolean matchType = true;
            boolean matchProposer = r.hasName(eventToMatch.getObject2().name());
            boolean matchOther = r.hasName(eventToMatch.getObject1().name());

            if (matchType) {
                gotTypeMatch = true;

                if (matchProposer && matchOther) {
                    gotExactMatch = true;
                    relationshipsToOverrun.add(r);
                }
            }
        }

        // A true result lets propagation continue to the next date, and false truncates the date
        // set there. Overrunning deletes the exact matches and carries on. The until-hit behavior
        // stops at any same-type match, even one between other objects.
        switch (behavior) {
            case PROPAGATE_OVERRUNNING_IDENTICAL_RELATIONSHIPS_AND_EVENTS:
                if (gotExactMatch) {
                    for (RREvent e : eventsToOverrun) {
                        stateToMatch.remove(e);
                    }

                    for (Relationship r : relationshipsToOverrun) {
                        stateToMatch.remove(r);
                    }
                }

                return true;
            case PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE:
                return !gotTypeMatch;
            default:
                return true;
        }
    }

    // Fills the navigator's current state with the relationships of the prior
    // and subsequent high fidelity states that are active on its date and whose
    // other object exists on that date. Failures are ignored.
    public static void interpolateState(StateTimelineNavigator navigator) {
        try {
            State s = navigator.getCurrentState();

            // Either neighbour may be null, and each is handled on its own.
            State s1 = navigator.getPriorHighFidelityState();
            State s2 = navigator.getSubsequentHighFidelityState();

            if (s1 != null) {
                for (Relationship r : s1.relationships()) {
                    if (r.isActiveOn(s.date()) && r.getOther(s.object()).existsOn(s.date())) {
                        s.add(r);
                    }
                }
            }

            if (s2 != null) {
                for (Relationship r : s2.relationships()) {
                    if (r.isActiveOn(s.date()) && r.getOther(s.object()).existsOn(s.date())) {
                        s.add(r);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
