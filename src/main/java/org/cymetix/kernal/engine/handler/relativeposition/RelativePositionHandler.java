package org.cymetix.kernal.engine.handler.relativeposition;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;

/**
 * An interface that transfers state data between parents and children within an AggregateRelationship.
 * <br>
 * Examples: Riding, Pulling, Following, In Line, Formation
 * 
 */
@MetaDataAnnotations.HistoricalMeaning
public interface RelativePositionHandler {

	/**
	 * Sets the element's state and movement data from the state of the parent object.
	 * 
	 */
	void interpolateState(AggregateRelationship elementData, State elementState, State parentState) throws DataException;
}
