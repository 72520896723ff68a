/*
 * Records when a structure was opened for use, with the structure in the first object slot and,
 * through by, the builder or opener in the second. by may be chained on the returned instance only
 * while the event is unlocked.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("The opening of building for use.")
@WhenToUse("Use to indicate the date a building was opened for use, i.e. construction was completed or tenants were allowed entry.")
public class Opened extends RREvent
{
	public static Opened of (RRObject structure)
	{
		Opened e = new Opened();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If builder's name or organization is known.")
	@MaxUsage(count = 2)
	public Opened by (RRObject personNationOrCity)
	{
		// Locked events reject the change.
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setObject2(personNationOrCity);
		return this;
	}
}
