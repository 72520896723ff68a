/*
 * Holds a formation element at its parent's position: the movement data receives a clone of the
 * parent coordinate and co-located vectors, and the element state is left as it is.
 */
package org.cymetix.kernal.engine.handler.relativeposition;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.model.world.location.relationship.MovementData;

@MetaDataAnnotations.HistoricalMeaning("In formation, such as ships in a battle group.")
public class FormationHandler implements RelativePositionHandler {

	@Override
	public void interpolateState(AggregateRelationship elementData, State elementState, State parentState) throws DataException {
		
		// A non-MovementData argument fails here with ClassCastException.
		MovementData d = (MovementData) elementData;
		d.location((Coordinate) parentState.coordinate().clone())
				.velocity(CoordinateVector.COLOCATED)
				.acceleration(CoordinateVector.COLOCATED);
	}
}
