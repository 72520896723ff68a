package org.cymetix.model.demography;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;

/**
 * A physical object carried by a person between pickup and put-down events.
 */
@MetaDataAnnotations.HistoricalMeaning("An item physically carried by a person during a period of time.")
@MetaDataAnnotations.WhenToUse("Use [Inventory] has item = [Item] for an observation of carrying with unknown start and end dates. " +
		"Use picked up or put down when a source dates the action itself.")
@Relationship.Icon("/org/cymetix/model/technology/goods/Container.png")
@Relationship.Individual(
		 handler = InventoryHandler.class,
		 propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Inventory extends Relationship {

	/**
	 * Only Person objects may carry. The handler also rejects any other carrier type.
	 */
	@RelationshipLink.DisplayAs("Carried by")
	@RelationshipLink.AllowedObjects(Person.class)
	public static class Carrier extends RelationshipLink {
	}

	/**
	 * PickedUp creates this link and PutDown terminates it.
	 */
	@RelationshipLink.DisplayAs("Carried Items")
	@RelationshipLink.AllowedObjects({})
	@RelationshipLink.AssociatedWith(created = PickedUp.class, terminated = PutDown.class)
	public static class Item extends RelationshipLink {
	}

	// Date of the latest participant put-down before the factoid being rebuilt.
	private CalendarDate priorPutDown;

	// Date of the earliest participant pickup after the factoid being rebuilt.
	private CalendarDate nextPickup;

	/**
	 * Sets exclusive date boundaries outside which carrying is not inferred.
	 */
	void limitInference(CalendarDate priorPutDown, CalendarDate nextPickup) {
		// A null bound leaves that side of the interval open.
		this.priorPutDown = priorPutDown == null ? null : priorPutDown.toFixedDate();
		this.nextPickup = nextPickup == null ? null : nextPickup.toFixedDate();
	}

	/**
	 * Stops carrying from being inferred on or after the given date.
	 */
	void limitInferenceBefore(CalendarDate nextPickup) {
		// Only the upper bound moves. Any prior put-down bound is kept. The argument must not be
		// null.
		this.nextPickup = nextPickup.toFixedDate();
	}

	@Override
	public boolean isActiveOn(CalendarDate date) {
		// Both bounds are exclusive. With a put-down on day 5 and a pickup on day 9, only days 6
		// to 8 can be active.
		return super.isActiveOn(date)
				&& (priorPutDown == null || date.after(priorPutDown))
				&& (nextPickup == null || date.before(nextPickup));
	}
}
