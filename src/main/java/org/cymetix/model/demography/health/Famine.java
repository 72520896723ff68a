/*
 * Defines a city famine event with no factory: `of` sets the city as first object, and `knownAs`
 * names the event while it is unlocked; both return the same instance for chaining.
 */
package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * Famine: a city-wide famine.
 */
@MetaDataAnnotations.HistoricalMeaning("A city-wide famine has begun in a city.")
@MetaDataAnnotations.WhenToUse("Use on the approximate date when the famine begins in the city.")
public class Famine
extends RREvent
{
	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The city in which there is a famine.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Famine of(RRObject disease)
	{
		// This changes and returns this Famine. The argument becomes its first object.
		setObject1(disease);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this famine is known by a specific name.")
	public Famine knownAs(Name eventName)
	{
		// A locked event rejects renaming with an IllegalArgumentException.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(eventName);
		// Returning this lets knownAs follow of in one expression.
		return this;
	}
}
