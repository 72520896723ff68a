/*
 * Puts a pulling element where its parent is: movement data takes a clone of the parent coordinate
 * and co-located velocity and acceleration, with no lead offset and no change to the element
 * state.
 */
package org.cymetix.kernal.engine.handler.relativeposition;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.model.world.location.relationship.MovementData;

@MetaDataAnnotations.HistoricalMeaning("In the lead of other elements of the parent, pulling the other elements, such as would be a locomotive.")
public class PullingHandler implements RelativePositionHandler {

	@Override
	public void interpolateState(AggregateRelationship elementData, State elementState, State parentState) throws DataException {
		
		// The cast fails with ClassCastException unless the data is MovementData.
		MovementData d = (MovementData) elementData;
		d.location((Coordinate) parentState.coordinate().clone())
				.velocity(CoordinateVector.COLOCATED)
				.acceleration(CoordinateVector.COLOCATED);
	}
}
