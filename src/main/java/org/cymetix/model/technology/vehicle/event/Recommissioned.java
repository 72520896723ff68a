/*
 * Event for recommissioning: of() stores the structure as the first slot, and by() stores who
 * recommissioned it as the second, returning this so the calls chain.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A ship is recommissioned.")
@MetaDataAnnotations.WhenToUse("Use when the event occurs.")
public class Recommissioned extends RREvent {

	public static Recommissioned of(final RRObject structure) {
		final Recommissioned e = new Recommissioned();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the recommissioning is known")
	public Recommissioned by(final RRObject nationGovernmentArmyOrPerson) {
		// Editing stops once the event is locked; the call then throws IllegalArgumentException.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
