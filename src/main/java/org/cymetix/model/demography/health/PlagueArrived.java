package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A plague has hit a city.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A plague of a particular disease is spreading as a plague and has arrived in a city.")
@MetaDataAnnotations.WhenToUse("Use when the arrival date in the city is known, whether or not the disease is known.")
public class PlagueArrived
extends RREvent
{
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The disease that is causing the plague.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public PlagueArrived of(RRObject disease)
	{
		// This returns this PlagueArrived holding the disease as its first object, keeping any city
		// already set.
		setObject1(disease);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The city where the disease has arrived as a plague.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public PlagueArrived at(RRObject city)
	{
		// This returns this PlagueArrived holding the city as its second object, keeping any disease
		// already set.
		setObject2(city);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this marriage is known by a specific name.")
	public PlagueArrived knownAs(Name eventName)
	{
		// This changes this event, and only while it is unlocked.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setName(eventName);
		return this;
	}
}
