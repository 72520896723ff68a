/*
 * Defines a boarding event whose subject is the boarded vehicle and whose optional second party is
 * the boarder; it declares no handler.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("A vehicle is forcibly boarded by a hostile entity.")
@WhenToUse("Use to indicate a boarding event. Does not change the condition or ownership of the ship.")
public class Boarded extends RREvent {
	public static Boarded of(RRObject structure) {
		val e = new Boarded();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the person, ship, or organization doing the boarding is known.")
	public Boarded by(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
