/*
 * Defines an onboard explosion event for a vehicle, with an optional responsible party as object 2
 * and its own icon resource; no handler is declared.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Icon;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("There is an onboard explosion on a vehicle or vessel.")
@WhenToUse("Use when there is damage due to a single, known explosion onboard.")
@Icon("/org/cymetix/model/technology/vehicle/event/Explosion.png")
public class Explosion extends RREvent {
	public static Explosion of(RRObject structure) {
		val e = new Explosion();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the person or organization setting the explosion is known")
	@MaxUsage(count = 1)
	public Explosion by(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
