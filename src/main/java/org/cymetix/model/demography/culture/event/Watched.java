/*
 * Describes a crowd watching someone or something, built with of for the watching object; by takes
 * a Name and stores it as the event's name, not as a second object, and no handler is declared
 * here.
 */
package org.cymetix.model.demography.culture.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(
	"If the gathered crowd starts to watch a speficic person or thing."
)
@MetaDataAnnotations.WhenToUse(
	"Use when a crowd is specifically an audience watching a known person or thing, such as a concert or balloon launch."
)
public class Watched extends RREvent{

	
	public static Watched of(RRObject city) {
		Watched e = new Watched();
		e.setObject1(city);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the gathered crowd starts to watch a speficic person or thing.")
	public Watched by(Name games) {
		// Locked events throw instead of renaming.
		if(isLocked()) throw new IllegalArgumentException();
		setName(games);
		return this;
	}

}
