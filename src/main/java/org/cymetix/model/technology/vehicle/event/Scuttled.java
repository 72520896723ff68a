/*
 * Event for a deliberate sinking: of() stores the structure in the first slot, and by() stores who
 * scuttled it in the second, returning the same event.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A ship is sunk intentionally.")
@MetaDataAnnotations.WhenToUse("Changes the condition of a ship. Use sunk if the intention of the sinking is unknown.")
@RREvent.Icon("/org/cymetix/model/world/planet/event/Lake.png")
public class Scuttled extends RREvent {

	public static Scuttled of(final RRObject structure) {
		final Scuttled e = new Scuttled();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the scuttling is known")
	public Scuttled by(final RRObject nationGovernmentArmyOrPerson) {
		// Once the event is locked, by() throws IllegalArgumentException.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
