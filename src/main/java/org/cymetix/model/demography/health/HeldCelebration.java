package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A single celebration, such as an Olympic games. See {@link #of(RRObject)} for a Factory expression.
 * <p>
 * Note that the organizational affiliation can also be applied as a preposition, {@link #by(Name)}.
 */
@MetaDataAnnotations.HistoricalMeaning("A games festival, like an Olympic games.")
@MetaDataAnnotations.WhenToUse("Use for a specific instance of a games festival. May be simultaneous with other festival events.")
@RREvent.Icon("/org/cymetix/model/demography/health/Games.png")
public class HeldCelebration
extends RREvent
{
	// EVENT FACTORY:

	public static HeldCelebration of(RRObject city)
	{
		// The city becomes the event's first object.
		HeldCelebration e = new HeldCelebration();
		e.setObject1(city);
		return e;
	}

	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this event is held by a game organization or federation, such as [Olympics][Summer]. ")
	public HeldCelebration by(Name games)
	{
		// by() and knownAs() both write the event name, so whichever is called last wins.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(games);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this specific celebration is known by a specific name. e.g. [24th Olympiad].")
	public HeldCelebration knownAs(Name eventName)
	{
		// The name may only be set while the event is unlocked. Once locked, this throws.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(eventName);
		return this;
	}
}
