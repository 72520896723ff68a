package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A single games event, such as the Olympiad. See {@link #of(RRObject)} for a Factory expression.
 * <p>
 * Note that the organizational affiliation can also be applied as a preposition, {@link #by(Name)}.
 */
@MetaDataAnnotations.HistoricalMeaning("A games festival, like an Olympic games.")
@MetaDataAnnotations.WhenToUse("Use for a specific instance of a games festival. May be simultaneous with other festival events.")
@RREvent.Icon("/org/cymetix/model/demography/health/Games.png")
public class HeldGames
extends RREvent
{
	// EVENT FACTORY:

	public static HeldGames of(RRObject city)
	{
		// The city becomes the event's first object.
		HeldGames e = new HeldGames();
		e.setObject1(city);
		return e;
	}

	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this event is held by a game organization or federation, such as [Olympics][Summer]. ")
	public HeldGames by(Name games)
	{
		// by() and knownAs() both write the same event name, so the last call overwrites the
		// earlier one.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(games);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If these specific games are known by a specific name. e.g. [24th Olympiad].")
	public HeldGames knownAs(Name eventName)
	{
		// The name may only be set while the event is unlocked.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(eventName);
		return this;
	}
}
