package org.cymetix.manager.display.render2d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.world.location.relationship.MovementData;

/**
 * TODO: migrate #isWithin* and #getRelationshipDataList to ObjectRenderer
 * 
 * IMPROVEMENT: Instead of #setRelationshipToRender, we could try for the 1st vector. This would help
 * simplify the dependance on inspecting Model Classes:
 * - Event happy place selection, the vector determines heading
 * - Wind (eventually), the speed of wind vectorly increases as if it was aggregate motion
 */
public abstract class DataRenderer extends Renderer {

	// #DEFECT: When we have the concept of MultiAggregates, these getters/setters will become necessary. 
	/**
	 * This is really just a temporary convenience method. We should migrate away from it.
     * @return intentionally does not specify what {@link Model} we should use.
	 */
    @Deprecated
	public Class<? extends Relationship> getRelationshipToRender() { return relationshipToRender; }
	
	/** This is really just a temporary convenience method. We should migrate away from it. */
    @Deprecated
	public void setRelationshipToRender(Class<? extends Relationship> relationshipToRender)
	{
	    // This changes the type used by both getRelationshipData and getRelationshipDataList for
	    // all objects.
	    this.relationshipToRender = relationshipToRender;
	}

	/** See class and method for documentation */
	private Class<? extends Relationship> relationshipToRender = null;
	
	/** 
	 * This is for convenience. The world selection manager performs
	 * this lookup and manages the reference.
	 */
	public final Class<? extends Relationship> getUserSelectedCoRelationshipToRender ()
	{
	    // The lookup is repeated on every call.
	    return ApplicationFrame.getApplicationFrame().getWorldSelectionManager().getSelectedAggregateRelationship();
	}
	
	/**
	 * Returns the Relationship to be rendered.
     * @return intentionally does not specify what {@link Model} we should use.
	 */
	@Deprecated // in favour of the above
	public AggregateRelationship getRelationshipData(RRObject o, CalendarDate date)
	{
		// When no type is set, the state's location is used.
		if (relationshipToRender == null)
			return o.stateOn(date).location();

		return o.stateOn(date).getAggregateRelationship(relationshipToRender);
	}

	/**
	 * Retrieves the past relationship data that will be used for rendering.
     * @return intentionally does not specify what {@link Model} we should use.	  
	 */
	public List<? extends AggregateRelationship> getRelationshipDataList(RRObject o, DisplayPosition dp)
	{
		State s_current = o.stateOn(dp.getCalendarDate());
		if (relationshipToRender == null)
		{		    
			// With no type set and no location, there is nothing to render and the list is empty.
			if (s_current.location() == null)
				return Collections.EMPTY_LIST;
			// This side effect fixes the relationship type for every later call on this renderer,
			// whichever object is passed.
			relationshipToRender = (Class<? extends Relationship>) s_current.location().getClass();
		}

		AggregateRelationship r_current = s_current.getAggregateRelationship(relationshipToRender);
		if (r_current == null) // This `#isWithin(dp) == false`
			return Collections.EMPTY_LIST;

		ArrayList<AggregateRelationship> list = new ArrayList<AggregateRelationship>();
		StateTimelineNavigator navigator = o.timeline().navigator(s_current, relationshipToRender); 
			
		boolean isAtStart = false;
		// A MovementData just starting has no earlier motion, so the walk back is skipped.
		if (r_current instanceof MovementData)
			isAtStart = ((MovementData)r_current).acceleration() == CoordinateVector.STARTING;
		
		if (!isAtStart) // Go back far enough in time 
		{
			// Walk back until there is no prior state, no relationship, or a MovementData at rest.
			// The stopping state becomes current, so the list starts at the rest point before the
			// motion.
			do
			{	
				State s = navigator.getPriorHighFidelityState();
				if (s == null) break;
				
				AggregateRelationship r = s.getAggregateRelationship(relationshipToRender); // #DEFECT: #skipUnresolved
				if (r == null) break;
				
				navigator.setCurrentState(s);
				if (r instanceof MovementData)				
					if (!((MovementData)r).isInMotion())
						break;
			} while (true);
		}
		
		int stateCount = 0;
		while (navigator.isNotBeyondFinalState())
		{	
			AggregateRelationship r = navigator.getCurrentState().getAggregateRelationship(relationshipToRender);
			if (r == null)
				break;
			list.add(r);
			// The first entry is always kept. After that, the first MovementData at rest is kept
			// and then the loop stops, so the path ends at its destination.
			if (stateCount > 0) if (r instanceof MovementData)
				if (!((MovementData)r).isInMotion()) // get one more aggregate beyond in order to render to clean destination
					break;
			
			// This logs one line at exactly 10000 states; the loop itself keeps going.
			if (++stateCount == 10000)
			    System.out.println("Runaway loop: [" + o.name() + "]");
			
			navigator.advanceCurrentState();
		}
		
		return list;
	}
	
	// #TODO: refactor these next two methods
	
	/**
	 * TEMPORARY: Changing DataRenderer#isWithin to accomodate static/dynamic objects that are neither
	 * Events nor Structures. In cleaning up renderers, we should migrate this method over to ObjectRenderer. 
	 * 
	 * This is a utility method that Renderer uses as a utility method.
	 */
	@Override
	public boolean isWithin(Coordinate c, RRObject o) // c could implement RRObject and we could simplify more later
	{
		if (c == null || o == null)
			throw new NullPointerException();

		if (!o.timeline().hasLocationData()) return false;
		try {
            StateTimelineNavigator navigator = o.timeline().navigator();
            while (navigator.isNotBeyondFinalState()) {
                State s = navigator.getCurrentState();
                // This returns at the first state on whose date the object is within c.
                if (isWithin(c, o, s.date())) return true;
                navigator.advanceCurrentState();
            }
		} catch (DataException.TimelineDataException tde)
		{
		    // unreadable timeline data counts as not within
		}
		return false;
	}
	
	/**
	 * This is a utility method that Renderer uses as a utility method.
     * @return intentionally does not specify what {@link Model} we should use.	 
	 */    
    @Override // TEMPORARY: for static/dynamic objects
    public AnonymousObjectData isWithinAnonymousObject(Coordinate c, RRObject o, DisplayPosition dp) {
        // No anonymous object is ever reported here.
        return null;
    }
}
