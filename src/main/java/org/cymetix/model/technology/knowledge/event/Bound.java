package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * An event representing the binding of a work of art into a more permanent
 * fixed form.
 */
@MetaDataAnnotations.HistoricalMeaning(
	"A written work was bound into a single volume or book."
)
@MetaDataAnnotations.WhenToUse (
	"Use to indicate the specific date of the binding process, if known."
)
public class Bound extends RREvent {
	
	 
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided creative work.
	 * @param art The object involved in this event.
	 * @return The new event instance.
	 */
	static public Bound of(RRObject art) {
		// WorkOfMusic attaches this event to its Publisher relationship. Only the work is set
		// here; by(...) adds the binder.
		Bound e = new Bound();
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
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Bound by(RRObject person) {
		// Changing a locked event is refused with IllegalArgumentException rather than ignored.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
}
