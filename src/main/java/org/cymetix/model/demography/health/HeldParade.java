/*
 * Defines a single parade event in a city. The factory makes a new event with the city as its
 * first object. The `by` and `knownAs` prepositions both set the event's name through setName, and
 * both work only while the event is unlocked.
 */
package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A single parade in a city.
 * <p>
 * Note that the organizational affiliation can also be applied as a preposition, {@link #by(Name)}.
 */
@MetaDataAnnotations.HistoricalMeaning("A parade in a city.")
@MetaDataAnnotations.WhenToUse("Use for a specific, single instance of a parade on a known date. May be simultaneous with other festival events.")
@RREvent.Icon("/org/cymetix/model/demography/health/Games.png")
public class HeldParade
extends RREvent
{
	// EVENT FACTORY:

	public static HeldParade of(RRObject city)
	{
		// Each factory call makes its own event, even when the city is the same.
		HeldParade e = new HeldParade();
		e.setObject1(city);
		return e;
	}

	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this event is held by an organization or federation, such as [Olympics][Summer]. ")
	public HeldParade by(Name parade)
	{
		// Once the event is locked, `by` throws IllegalArgumentException, leaving it unchanged.
		if ( isLocked() )
			throw new IllegalArgumentException();

		// The organization is stored as the event's name, the same value that knownAs sets.
		setName(parade);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this specific parade is known by a specific name. e.g. [25th Macy's Day Parade].")
	public HeldParade knownAs(Name eventName)
	{
		// Renaming follows the same lock rule as `by`.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(eventName);
		// Returns this for chaining, for example after the factory call and `by`.
		return this;
	}
}
