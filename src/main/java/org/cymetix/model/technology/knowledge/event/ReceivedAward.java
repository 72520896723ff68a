/*
 * Builds a ReceivedAward event: of stores the receiving item in the first slot, and from names the
 * giver in the second slot and returns the same event.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class ReceivedAward extends RREvent {
	public static ReceivedAward of(RRObject art) {
		ReceivedAward e = new ReceivedAward();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public ReceivedAward from(RRObject person) {
		// A locked event rejects a giver, and nothing is changed before the throw.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
