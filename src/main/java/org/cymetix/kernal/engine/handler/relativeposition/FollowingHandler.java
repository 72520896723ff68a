/*
 * Ties a following element to its parent by giving its movement data a clone of the parent's
 * coordinate and co-located velocity and acceleration; the element state is not touched.
 */
package org.cymetix.kernal.engine.handler.relativeposition;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.model.world.location.relationship.MovementData;

@MetaDataAnnotations.HistoricalMeaning("Following the track or path of the other object, such as a truck following a road or a train following tracks.")
public class FollowingHandler implements RelativePositionHandler {

	@Override
	public void interpolateState(AggregateRelationship elementData, State elementState, State parentState) throws DataException {
		
		// The aggregate data must be MovementData, otherwise this cast throws ClassCastException.
		MovementData d = (MovementData) elementData;
		d.location((Coordinate) parentState.coordinate().clone())
				.velocity(CoordinateVector.COLOCATED)
				.acceleration(CoordinateVector.COLOCATED);
	}
}
