/*
 * Event for a fire on an object: of() puts the object in the first slot, and the optional by()
 * puts whoever set the fire in the second, returning the same event so the calls can chain.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A vehicle has an onboard fire.")
@MetaDataAnnotations.WhenToUse("Use when a vehicle has a fire.")
@RREvent.Icon("/org/cymetix/model/technology/vehicle/event/Fire.png")
public class Fire extends RREvent {

	public static Fire of(final RRObject structure) {
		final Fire e = new Fire();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization setting the fire is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Fire by(final RRObject nationGovernmentArmyOrPerson) {
		// A locked event cannot be changed, so setting the second slot then throws.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
