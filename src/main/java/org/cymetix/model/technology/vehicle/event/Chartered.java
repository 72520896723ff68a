/*
 * Defines a chartering event for a vehicle or expedition yet to be assembled, with an optional
 * chartering party as object 2; it declares no handler.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("Charter a vehicle or expedition to be organized, put together, or built.")
@WhenToUse("For chartering construction. Use a different event for chartering a specific journey of a vehicle or expedition.")
public class Chartered extends RREvent {
	public static Chartered of(RRObject structure) {
		val e = new Chartered();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the person or organization doing the chartering is known")
	@MaxUsage(count = 1)
	public Chartered by(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
