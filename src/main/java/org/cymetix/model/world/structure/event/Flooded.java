/*
 * Records the start of flooding at a structure or land as a plain event carrying only the
 * structure in its first object slot. Unlike Submerged, it declares no handler of its own.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Icon;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("Begin the (permanent) flooding of the land behind a dam or (temporary) flooding of buildings after a storm.")
@WhenToUse("Use when the date of the flooding is known. If a building is to be permanently under water, use a submerged event.")
@Icon("/org/cymetix/model/world/structure/event/Flooded.png")
public class Flooded extends RREvent
{
	public static Flooded of (RRObject structure)
	{
		Flooded e = new Flooded();
		e.setObject1(structure);
		return e;
	}

}
