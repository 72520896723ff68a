package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * The beginning of negotiations toward a document or agreement.
 */
@MetaDataAnnotations.HistoricalMeaning("The beginning of negotiations toward a document or agreement.")
@MetaDataAnnotations.WhenToUse("Use to indicate the start of negotiation, with a signed event to follow.")
public class Negotiated extends RREvent {

	/** Factory method signature usually used in scenario creation. */
	public static Negotiated of(RRObject government) {
		// The given government is object1, one side of the negotiation; by and to fill object2.
		Negotiated e = new Negotiated();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the person or organization initiating the negotiation. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person initiating the vassasge is known and different from the nation.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Negotiated by(RRObject personNationOrCity) {
		// Once locked, the event's objects are fixed and any change fails with
		// IllegalArgumentException.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(personNationOrCity);
		return this;
	}
	
	/** Specifies the nation on the other side of the negotiation. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the nation to whom this nation is becoming a vassal is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Negotiated to(RRObject nation) {
		// to keeps the same lock rule as by and also writes object2.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nation);
		return this;
	}
}
