/*
 * Event for an illness breaking out aboard an object: of() stores the object in the first slot,
 * and by() stores the illness itself, not a person, in the second.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("An illness has broken out onboard a vehicle or vessel.")
@MetaDataAnnotations.WhenToUse("Use when the illness begins or is discovered.")
public class IllnessOnboard extends RREvent {

	public static IllnessOnboard of(final RRObject structure) {
		final IllnessOnboard e = new IllnessOnboard();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the virus is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public IllnessOnboard by(final RRObject virus) {
		// A locked event throws instead of taking a new second slot.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(virus);
		return this;
	}

}
