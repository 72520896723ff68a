package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * A nation is made a vassal of another nation or sovereign.
 */
@MetaDataAnnotations.HistoricalMeaning("A nation is made a vassal of another nation or soverign.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a nation has been made a vassal. This establishes a vassal relation between them until another related event.")
public class MadeVassal extends RREvent {

	/** Factory method signature usually used in scenario creation. */
	public static MadeVassal of(RRObject government) {
		// The given government is object1; by and to fill object2.
		MadeVassal e = new MadeVassal();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the person or organization initiating the vassalage, if not the nation itself. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person initiating the vassasge is known and different from the nation.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public MadeVassal by(RRObject personNationOrCity) {
		// Once locked, the event's objects are fixed and any change fails with
		// IllegalArgumentException.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(personNationOrCity);
		return this;
	}
	
	/** Specifies the nation this nation becomes a vassal of. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the nation to whom this nation is becoming a vassal is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public MadeVassal to(RRObject nation) {
		// to keeps the same lock rule as by and also writes object2.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nation);
		return this;
	}
}
