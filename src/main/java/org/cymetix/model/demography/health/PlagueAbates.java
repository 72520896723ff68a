package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * An existing plague has abated. This event is the companion of a preceding {@link PlagueArrived}.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A plague of a particular disease has mostly abated in a city.")
@MetaDataAnnotations.WhenToUse("Use when the rough date by which the plague has abated is known, whether or not the disease is known.")
public class PlagueAbates
extends RREvent
{
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The disease that is causing the plague.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public PlagueAbates of(RRObject disease)
	{
		// This returns this PlagueAbates holding the disease as its first object, keeping any city
		// already set.
		setObject1(disease);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The city where the disease has arrived as a plague.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public PlagueAbates at(RRObject city)
	{
		// This returns this PlagueAbates holding the city as its second object, keeping any disease
		// already set.
		setObject2(city);
		return this;
	}
}
