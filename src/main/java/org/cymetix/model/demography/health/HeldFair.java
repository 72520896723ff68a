/*
 * Defines a fair or festival event: the factory makes a new event with the city as its first
 * object, and `knownAs` can then name it while the event is unlocked.
 */
package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A single fair or festival.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A fair or festival.")
@MetaDataAnnotations.WhenToUse("Use for a specific instance of a fair or festival, possibly associated with a holiday. May be simultaneous with market fair or game events.")
public class HeldFair
extends RREvent
{
	// EVENT FACTORY:

	public static HeldFair of(RRObject city)
	{
		// Each call builds a separate event, even when the city is the same.
		HeldFair e=new HeldFair();
		e.setObject1(city);
		return e;
	}

	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this specific festival is known by a specific name. ")
	public HeldFair knownAs(Name eventName)
	{
		// Naming is refused on a locked event by throwing IllegalArgumentException.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(eventName);
		// Returns the same event, so the name can be set right after the factory call.
		return this;
	}
}
