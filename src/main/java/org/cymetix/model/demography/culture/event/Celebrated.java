/*
 * Describes a celebration by a crowd, built with of for the celebrating object and optionally
 * named with knownAs; unlike the timeline events beside it, it declares no handler of its own.
 */
package org.cymetix.model.demography.culture.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(
	"A crowd of people celebrates or cheers, including for another person, organization, or event."
)
@MetaDataAnnotations.WhenToUse(
	"Use for a specific instance of celebration for an already gathered crowd."
)
public class Celebrated extends RREvent{

	
	public static Celebrated of(RRObject city) {
		Celebrated e = new Celebrated();
		e.setObject1(city);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If this specific celebration is known by a specific name. e.g. [24th Olympiad].")
	public Celebrated knownAs(Name eventName) {
		// Locked events reject a new name by throwing.
		if(isLocked()) throw new IllegalArgumentException();
		setName(eventName);
		return this;
	}

}
