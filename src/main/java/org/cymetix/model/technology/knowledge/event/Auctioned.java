package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Auctioned extends RREvent {
	
	 
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided creative work.
	 * @param art The object involved in this event.
	 * @return The new event instance.
	 */
	static public Auctioned of(RRObject art) {
		// Sets only the work; the other party is added afterwards through by(...).
		Auctioned e = new Auctioned();
		e.setObject1(art);
		return e;
	}
	
	
	/**
	 * Define the secondary object involved in this event, the object involved
	 * as the creator of the first object. Usually a person, this could also
	 * be an organization (publisher, distributor), an empire (Greek or Norman
	 * artifact), or an event (comet).
	 * @param person The object involved in this event.
	 * @return This event (chaining).
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the creator's name or organization is known.")
	public Auctioned by(RRObject person) {
		// Participants are fixed once the event is locked, so later calls fail with
		// IllegalArgumentException.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
}
