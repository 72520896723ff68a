/*
 * Records the end of construction for a structure as an event with no renderer or handler of its
 * own. The only member, of, builds the event and puts the given structure in its first object
 * slot.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Icon;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("Finish the construction phase for a structure.")
@WhenToUse("Use when the construction begin/finish dates are known. Separately, use a 'built' event to indicate start of structure's timeline, probably the same date as consruction began (or earlier).")
@Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
public class FinishConstruction extends RREvent
{
	public static FinishConstruction of (RRObject structure)
	{
		FinishConstruction e = new FinishConstruction();
		e.setObject1(structure);
		return e;
	}
}
