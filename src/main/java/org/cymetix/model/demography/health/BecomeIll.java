/*
 * Defines an illness event for one person: the static factory makes a fresh event with the person
 * as its first object, and the `with` preposition can then be chained on it while the event is
 * still unlocked.
 */
package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * Event to model a person becoming ill.
 */
@MetaDataAnnotations.HistoricalMeaning("Become ill and lose health from an illness.")
@MetaDataAnnotations.WhenToUse("Use when the beginning of the illness is known.")
public class BecomeIll
extends RREvent
{
	// EVENT FACTORY:

	public static BecomeIll of(RRObject person)
	{
		// Each call builds a new event, so events made from the same person are separate objects.
		BecomeIll e = new BecomeIll();
		e.setObject1(person);
		return e;
	}

	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the specific name of the disease is known.")
	public BecomeIll with(Name disease)
	{
		// Once the event is locked, no preposition may change it, and an IllegalArgumentException
		// is thrown.
		if ( isLocked() )
			throw new IllegalArgumentException();

		return this;
	}
}
