/*
 * Event for launching an object: of() sets it as the first slot, and by() optionally sets who
 * launched it as the second and hands back the same event.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A vehicle is launched on a journey.")
@MetaDataAnnotations.WhenToUse("Use when the launch date is known.")
public class Launched extends RREvent {

	public static Launched of(final RRObject structure) {
		final Launched e = new Launched();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the launch is known")
	public Launched by(final RRObject nationGovernmentArmyOrPerson) {
		// Throws rather than editing an event that is already locked.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
