/*
 * Event marking that an object's weapons were firing: of() stores the firing object in the first
 * slot, and at() stores the target in the second, returning the same instance so the calls chain.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The weaponry of a ship is being fired, such as cannons or guns.")
@MetaDataAnnotations.WhenToUse("Use to denote a day on which the ship was known to be firing.")
@RREvent.Icon("/org/cymetix/model/technology/vehicle/event/Explosion.png")
public class Firing extends RREvent {

	public static Firing of(final RRObject structure) {
		final Firing e = new Firing();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the target of the weaponry is known")
	public Firing at(final RRObject nationGovernmentArmyOrPerson) {
		// at() only writes while the event is unlocked; a locked one throws
		// IllegalArgumentException.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
