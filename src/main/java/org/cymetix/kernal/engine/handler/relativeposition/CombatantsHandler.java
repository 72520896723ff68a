/*
 * Positions a combatant element relative to its parent. The element state gets a coordinate offset
 * from the parent's along a fixed diagonal, mirrored to the opposite side once the parent already
 * holds a co-located relationship. The movement data keeps the parent's own coordinate, with
 * co-located velocity and acceleration.
 */
package org.cymetix.kernal.engine.handler.relativeposition;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.location.relationship.MovementData;

@MetaDataAnnotations.HistoricalMeaning("Arrayed for battle perpendicular to the axis of the battle line.")
public class CombatantsHandler implements RelativePositionHandler {

	/**
	 * Bearing of the offset: π/4 radians, or 45 degrees.
	 */
	final static double lineOfBattle = (Math.PI / 4);
	final static double distanceOfBattle = 0.2;

	@Override
	public void interpolateState(AggregateRelationship elementData, State elementState, State parentState) throws DataException {
		
		MovementData md = (MovementData) elementData;
		
		// a second combatant is placed on the opposite side of the parent
		boolean isAlreadyAnotherElement = !parentState.relationships().byAnnotation(RelationshipLink.CoLocated.class).isEmpty();
		// For the first element the angle is π/4 ≈ 0.785. If a co-located relationship is already
		// present, it becomes π/4 + π = 5π/4 ≈ 3.927, pointing the opposite way.
		double elementAngle = lineOfBattle + (isAlreadyAnotherElement ? Math.PI : 0.0);
		Coordinate elementLocation = new Coordinate(parentState.coordinate(), distanceOfBattle, elementAngle);
		elementState.coordinate(elementLocation);
		
		md.location((Coordinate) parentState.coordinate().clone())
				.velocity(CoordinateVector.COLOCATED)
				.acceleration(CoordinateVector.COLOCATED);
	}
}
