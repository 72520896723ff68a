package org.cymetix.api.object.util;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;

public class StateTimelineNavigator implements Iterable<org.cymetix.api.object.State> {
	
	private final StateTimeline.PrivateAccess states;
	private StateTimeline timeline = null;
	
	private org.cymetix.api.object.State currentState = null;
	private org.cymetix.api.object.State priorState = null;
	private org.cymetix.api.object.State subsequentState = null;
	
	private Class<? extends Relationship> relationshipTypeFilter = null;
	
	/**
	 * @param timeline the timeline being navigated
	 * @param states the timeline's state data, held through references
	 * @param currentState the state to start navigating from
	 */
	public StateTimelineNavigator(StateTimeline timeline, StateTimeline.PrivateAccess states, org.cymetix.api.object.State currentState){
		this.states = states;
		this.timeline = timeline;
		this.currentState = currentState;
		determinePriorAndSubsequentStates();
	}
	
	public StateTimelineNavigator(StateTimeline timeline,StateTimeline.PrivateAccess states, org.cymetix.api.object.State currentState, Class<? extends Relationship> rtype){
		
		this.states = states;
		this.timeline = timeline;
		this.currentState = currentState;
		this.relationshipTypeFilter = rtype;
		
		determinePriorAndSubsequentStates();
	}
	
	/**
	 * When set, the cursor sits just before the current state's reference, so next() returns it.
	 * Every move below restores that position.
	 */
	private ListIterator<Reference<org.cymetix.api.object.State>> listIterator = null; // initialized as needed
	
	/**
	 * Positions the list iterator at the current state and finds the nearest prior and
	 * subsequent states that pass the filter. Garbage collected references are removed on the way.
	 */
	private void determinePriorAndSubsequentStates(){
		
		if(states == null || currentState == null) return;
		
		// The reference list is walked and pruned here, so walks hold its lock.
		synchronized(states){

			if(listIterator == null){
				listIterator = states.data.listIterator();
				
				// get to the current position
				while(listIterator.hasNext()){
					Reference<org.cymetix.api.object.State> r = listIterator.next();
					org.cymetix.api.object.State s = r.get();
					
					if(s == null)
						listIterator.remove();
					else if(s == currentState){
						// Steps back so the cursor is again before the current state.
						listIterator.previous();
						break;
					}
				}
				
			}
			
			// prior state
			int stepsToGetBackToCurrentState = 0;
			priorState = null;
			while(listIterator.hasPrevious()){
				Reference<org.cymetix.api.object.State> r = listIterator.previous();
				stepsToGetBackToCurrentState++;
				if(r.get() == null) {
					// A removed entry no longer needs to be stepped back over.
					listIterator.remove(); stepsToGetBackToCurrentState--;
				}else if(isFilteredIn(r.get())){
					priorState = r.get();
					break;
				}
			}
			for(int i=0;i<stepsToGetBackToCurrentState;i++)
				listIterator.next(); // cancel out
			
			// subsequent state
			stepsToGetBackToCurrentState = 0;
			subsequentState = null;
			// Skips the current state's own entry so the search starts after it.
			if(listIterator.hasNext()){ // bypass current
				listIterator.next();
				stepsToGetBackToCurrentState++;
			}
			while(listIterator.hasNext()){
				Reference<org.cymetix.api.object.State> r = listIterator.next();
				stepsToGetBackToCurrentState++;
				if(r.get() == null) {
					listIterator.remove(); stepsToGetBackToCurrentState--;
				}else if(isFilteredIn(r.get())){
					subsequentState = r.get();
					break;
				}
			}
			for(int i=0;i<stepsToGetBackToCurrentState;i++)
				listIterator.previous(); // cancel out
			
			// (error check)
			if(currentState == subsequentState || currentState == priorState){
				throw new IllegalArgumentException("Internal Navigator error.");
			}
			
		}
	}
	
	/**
	 * Return true if the current state is an interpolation between 
	 * prior/subsequent states who both meet the filter requirements. 
	 * Returns false if the current state is beyond the filtered timeline bounds.
	 */
	public boolean isInterpolation(){
		
		if(priorState == null || subsequentState == null){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Returns true if the current state is beyond the timeline bounds.
	 */
	public boolean isExtrapolation(){
		
		// Exactly one filtered neighbour. With none at all, neither interpolation nor
		// extrapolation applies.
		if(isInterpolation()) return false;
		if(priorState == null && subsequentState == null) return false; // no neighbouring states at all
		if(priorState == null || subsequentState == null) return true; // must be extrapolation
		return false;

	}
	
	
	/**
	 * Returns true if the subsequent state is on the same day as the current state.
	 */
	public boolean isSubsequentOnSameDay(){
		if(subsequentState == null) return false;
		
		CalendarDate current = currentState.date();
		CalendarDate subsequent = subsequentState.date();
		
		return (
		  current.year() == subsequent.year() &&
		  current.month() == subsequent.month() &&
		  current.day() == subsequent.day()
		);
	
	}
	
	/**
	 * Returns true if the prior state is on the same day as the current state.
	 */
	public boolean isPriorOnSameDay(){
		if(priorState == null) return false;
		
		CalendarDate current = currentState.date();
		CalendarDate prior = priorState.date();
		
		return (
		  current.year() == prior.year() &&
		  current.month() == prior.month() &&
		  current.day() == prior.day()
		);
		
	}
	

	public void setCurrentState(org.cymetix.api.object.State newCurrentState){
		
		if(newCurrentState == null)
			throw new IllegalArgumentException("The State can not be null.");
		if(currentState == null)
			listIterator = null; // beyond the final state, so reposition by scanning
		else if(currentState.object() != newCurrentState.object())
			throw new IllegalArgumentException("The State does not belong to this timeline.");
		if(currentState == newCurrentState)
			return;

		this.currentState = newCurrentState;

		// Moving to a neighbour shifts the cursor instead of rescanning. Without a filter it is a
		// single step. With a filter, filtered-out states may lie between, so it scans to the
		// target. Any other target, or a list changed underneath, drops the cursor so the next
		// positioning scans from the start.
		if(listIterator != null){
			try{
				if(newCurrentState == priorState){
					if(relationshipTypeFilter != null){
						while(listIterator.hasPrevious()){
							Reference<org.cymetix.api.object.State> r = listIterator.previous();
							if(r.get() == newCurrentState)
								break;
						}
					}else{
						listIterator.previous();
					}
				}else if(newCurrentState == subsequentState){
					if(relationshipTypeFilter != null){
						while(listIterator.hasNext()){
							Reference<org.cymetix.api.object.State> r = listIterator.next();
							if(r.get() == newCurrentState){
								// Steps back so the target is what next() returns.
								listIterator.previous();
								break;
							}
						}
					}else{
						listIterator.next();
					}
				}else{
					listIterator = null;
				}
			}catch(ConcurrentModificationException cme){
				listIterator = null;
			}
		}

		determinePriorAndSubsequentStates();
		
	}

	/**
	 * Get the current state. States are only current after the navigator
	 * is initialized and until it is advanced beyond the final state.
	 * @throws DataException thrown if there is no current state because the navigator has reached
	 * the end of the timeline.
	 */
	public org.cymetix.api.object.State getCurrentState() throws DataException{
		if(currentState == null)
			throw new DataException("There is no current state. The navigator may be beyond the end of the timeline.");
		return currentState;
	}

	public org.cymetix.api.object.State getStateToUseForExtrapolation() throws DataException{

		if(currentState == null)
			throw new DataException("There is no current state. The navigator may be beyond the end of the timeline.");

		// The prior state is preferred over the subsequent one.
		if(priorState != null)
			return priorState;

		if(subsequentState != null)
			return subsequentState;

		throw new DataException("No prior or subsequent state to use.");

	}
	
	/**
	 * Get the nearest prior state that meets the filter.
	 * Returns null if no such state exists.
	 */
	public org.cymetix.api.object.State getPriorState(){
		return priorState;
	}

	/**
	 * Get the nearest subsequent state that meets the filter.
	 * Returns null if no such state exists.
	 */
	public org.cymetix.api.object.State getSubsequentState(){
		return subsequentState;
	}
	
	/**
	 * Get the last high fidelity state before the current state's date.
	 * Returns null if no such state exists.
	 */
	public org.cymetix.api.object.State getPriorHighFidelityState(){
		
		CalendarDate date = currentState.date();
		
		org.cymetix.api.object.State pHFState = null;
	
		// Relies on the high-fidelity list being in date order: the scan stops at the first state
		// after the date. States on the same date are never returned.
		for(ListIterator<org.cymetix.api.object.State> i = iterator_highfidelity(); i.hasNext(); ){
			org.cymetix.api.object.State s = i.next();
			if(s.isBefore(date)){
				pHFState = s;
				continue;
			}else if(s.isAfter(date))
				break;
		}
		
		return pHFState;
		
	}
	
	/**
	 * Get the first high fidelity state after the current state's date.
	 * Returns null if no such state exists.
	 */
	public org.cymetix.api.object.State getSubsequentHighFidelityState(){
		
		CalendarDate date = currentState.date();

		for(ListIterator<org.cymetix.api.object.State> i = iterator_highfidelity(); i.hasNext(); ){
			org.cymetix.api.object.State s = i.next();
			if(s.isAfter(date))
				return s;
		}
		
		return null;
		
	}
	
	
	@Override
	public String toString(){
		
		String oname = timeline.getObject().name().getReferenceSpelling();
		
		if(currentState == null){
			if(subsequentState == null){
				return "Navigator [beyond final state] for " + oname;
			}else{
				return "Navigator [not yet initialized] for " + oname;
			}
		}
		
		String priortext = (priorState == null) ? "[no prior]" : ("[prior@" + priorState.date() + "]");
		String subsequenttext = (subsequentState == null) ? "[no subsequent]" : ("[subsequent@" + subsequentState.date() + "]");
		String filtertext = (relationshipTypeFilter == null) ? "" : (" by [" + relationshipTypeFilter.getSimpleName() + "]");
		
		return "Navigator " + priortext + "::[" + currentState.date() + "]::" + subsequenttext + filtertext + " for " + oname;
	}


	/**
	 * @return the relationship type filter, or null if there is none
	 */
	public Class<? extends Relationship> filter() {
		return relationshipTypeFilter;	
	}
	
	/**
	 * Verify that a state meets the filter requirements.
	 */
	public boolean isFilteredIn(org.cymetix.api.object.State s){
		// With a filter, a state passes only if it has that relationship type and its value is not
		// fully interpolated. Interpolated values therefore never serve as neighbours.
		return filter() == null 
			|| (s.getAggregateRelationship(filter()) != null 
			&& s.getAggregateRelationship(filter()).fidelity() != Fidelity.FULLY_INTERPOLATED);
	}

	/**
	 * Iterate the current state to the subsequent state while maintaining
	 * the subsequent and prior data. Garbage collected states met on the way
	 * are removed from the timeline.
	 */
	public void advanceCurrentState(){
		
		if(states == null) return;
		if(currentState == subsequentState || currentState == priorState){
			throw new IllegalArgumentException("Internal Navigator error.");
		}else if(subsequentState == null){
			
			priorState = currentState;
			currentState = null;
			subsequentState = null;
			
		}else
			setCurrentState(subsequentState);
		
	}
	
	
	/**
	 * This is a version of advanceCurrentState that allows a state to be advanced
	 * by a specific number of years.
	 */
	public void advanceCurrentState(int yearStep){
		
		if(currentState == null) return;
		
		CalendarDate.Fixed d = currentState.date().getProximateYear(yearStep);
		
		// If the step reaches or passes the subsequent state, it moves there instead, so that
		// state is not skipped.
		if(subsequentState != null && !subsequentState.isAfter(d))
			setCurrentState(getSubsequentState()); // edge condition
		else if(timeline.existsOn(d) && d.before(Directory.getCurrentWorld().getLatestDateAllowed()))
			setCurrentState(timeline.stateOn(d)); // exact match or interpolation
		else{
			priorState = currentState;
			currentState = null;
			subsequentState = null;
		}
		
	}
	
	/**
	 * @return true if we have not reached the
	 * end date of iteration (GC may still fail to return proper navigation data)
	 */
	public boolean isNotBeyondFinalState() {
		
		if(states == null)
			return false;
		
		if(currentState != null)
			return true;
		
		if(subsequentState == currentState){
			return false;
		}
		
		if(subsequentState != null)
			return true;
		
		return false;
		
	}
	

	/** 
	 * Iterates the states that have not been garbage collected.
	 */
	@Override
	public Iterator<org.cymetix.api.object.State> iterator() {
		if(states == null) return Collections.EMPTY_LIST.iterator();
		return new StateIterator<org.cymetix.api.object.State>(states.data);
	}
	
	/**
	 * Returns a listiterator that will run through each high fidelity state
	 * sequentially.
	 */
	@SuppressWarnings("unchecked")
	public ListIterator<org.cymetix.api.object.State> iterator_highfidelity() {
		if(states == null) return Collections.EMPTY_LIST.listIterator();
		return states.data_highfidelity.listIterator();
	}


	/**
	 * Skips and removes references that were cleared by garbage collection. Index and modification
	 * operations throw.
	 */
	private class StateIterator<State> implements java.util.Iterator<State>, java.util.ListIterator<State> {

		private final ListIterator<Reference<State>> i;
		private final LinkedList<Reference<State>> data;
		
		public StateIterator(LinkedList<Reference<State>> references) {
			i = references.listIterator();
			data = references;
		}
		
		/**
		 * These fields hold strong references to the states just found, so they cannot be
		 * collected between hasNext and next.
		 */
		protected State nextStateStrongReference = null;
		protected State previousStateStrongReference = null;
		
		@Override
		public boolean hasNext() {
			
			while(i.hasNext()){
				Reference<State> r = i.next();
				State s = r.get();
				if(s != null){
					nextStateStrongReference = s; // do not remove this or process
					// Leaves the cursor before the found entry, so next() returns the same state.
					i.previous();
					return true;
				}else{
					i.remove();
				}
				
			}
			
			nextStateStrongReference = null; // do not remove this or process
			return false;
		}

		@Override
		public State next() {
			while(i.hasNext()){
				Reference<State> r = i.next();
				State s = r.get();
				if(s != null)
					return (nextStateStrongReference = s); // do not remove this or process!
				else{
					i.remove();
				}
			}
			return null;
		}

		@Override
		public boolean hasPrevious() {
			while(i.hasPrevious()){
				Reference<State> r = i.previous();
				State s = r.get();
				if(s != null){
					previousStateStrongReference = s; // do not remove this or process
					// Leaves the cursor after the found entry, so previous() returns the same
					// state.
					i.next();
					return true;
				}else{
					i.remove();
				}
				
			}
			previousStateStrongReference = null; // do not remove this or process
			return false;
		}

		@Override
		public State previous() {
			while(i.hasPrevious()){
				Reference<State> r = i.previous();
				State s = r.get();
				if(s != null)
					return (previousStateStrongReference = s); // do not remove this or process
				else{
					i.remove();
				}
			}
			return null;
		}

		
		
		/* Index and modification operations are not supported. */

		@Override public int nextIndex(){ throw new UnsupportedOperationException(getClass() + " Not supported yet."); }
		@Override public int previousIndex(){ throw new UnsupportedOperationException(getClass() + " Not supported yet."); }
		@Override public void set(State e){ throw new UnsupportedOperationException(getClass() + " Not supported."); }
		@Override public void add(State e){ throw new UnsupportedOperationException(getClass() + " Not supported."); }
		@Override public void remove(){ throw new UnsupportedOperationException(getClass() + " Not supported."); }

	}
	
}
