/*
 * Event for a torpedo hit that leaves the object's timeline open: of() puts the struck object in
 * the first slot, and by() puts whoever fired the torpedo in the second, returning the same event.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A vehicle is hit with a torpedo.")
@MetaDataAnnotations.WhenToUse("Use when the date is known. This does not end the object's timeline.")
@RREvent.Icon("/org/cymetix/model/world/location/event/Fire.png")
public class Torpedoed extends RREvent {

	public static Torpedoed of(final RRObject structure) {
		final Torpedoed e = new Torpedoed();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization or ship firing the torpedo is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Torpedoed by(final RRObject nationGovernmentArmyOrPerson) {
		// A locked event throws rather than being edited.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
