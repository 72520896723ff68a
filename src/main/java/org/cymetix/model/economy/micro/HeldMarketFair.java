/*
 * Defines an event for one held market fair. It is created through the of factory and can be named
 * through knownAs, which returns this so both calls fit in one expression.
 */
package org.cymetix.model.economy.micro;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("A specific instance of a market fair, such as an occassional fair in a city.")
@WhenToUse("Use when the date of the fair is known.")
public class HeldMarketFair extends RREvent
{
	public static HeldMarketFair of(RRObject person)
	{
		HeldMarketFair e = new HeldMarketFair();
		e.setObject1(person);
		return e;
	}

	@Preposition
	@WhenToUse("If this market fair is known by a specific name.")
	public HeldMarketFair knownAs(Name eventName)
	{
		// A locked event cannot be renamed; the attempt fails with IllegalArgumentException
		// instead of changing the name.
		if (isLocked()) { throw new IllegalArgumentException(); }
		setName(eventName);
		return this;
	}
	
}
