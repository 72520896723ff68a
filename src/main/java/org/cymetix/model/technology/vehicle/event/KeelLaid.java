/*
 * Event for laying a keel: of() places the structure in the first slot, and by() places the
 * builder in the second, returning this so both can be chained in one expression.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The keel is laid to begin ship construction.")
@MetaDataAnnotations.WhenToUse("Use when this specific event date is known.")
public class KeelLaid extends RREvent {

	public static KeelLaid of(final RRObject structure) {
		final KeelLaid e = new KeelLaid();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the construction is known")
	public KeelLaid by(final RRObject nationGovernmentArmyOrPerson) {
		// Once locked, the event rejects further changes with IllegalArgumentException.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
