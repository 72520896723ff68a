package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A disease is identified as distinct from other diseases.
 * <ul>
 * <li>of: The disease.</li>
 * <li>at: The city where it was identified.</li>
 * <li>by: The person or organization by whom it was identified.</li>
 * </ul>
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A disease (bacteria or virus) is identified in the population or laboratory as distinct from other diseases.")
@MetaDataAnnotations.WhenToUse("Use when the person or organization identifying the disease is known, as is the date. Presumes the disease existed before being identified.")
public class Identified
extends RREvent
{
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The disease.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Identified of(RRObject disease)
	{
		// The disease is stored as the first object.
		setObject1(disease);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The city where the disease was identified.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Identified at(RRObject city)
	{
		// The city is stored as the second object.
		setObject2(city);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("The person or organization that identified the disease")
	@MetaDataAnnotations.MaxUsage(count=4)
	public Identified by(RRObject person)
	{
		setObject2(person);
		return this;
	}
}
