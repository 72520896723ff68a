/*
 * Turns an Inventory proposal into a carrying interval between one person and one item, whether it
 * is a has item data claim or a picked up or put down event. After validation, a put-down closes
 * the carrier's active interval on the date, and anything else creates or reuses one. That
 * interval is bounded by put-down and pickup events that boundaryEvent finds on the carrier's
 * timeline. The item is then marked for reinterpolation.
 */
package org.cymetix.model.demography;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.util.StateTimelineDateSet;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;

/**
 * Handles Inventory factoids one carrying interval at a time.
 */
public class InventoryHandler implements ProposalHandler {

	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
		if (proposal.getRelationshipClass() != Inventory.class) {
			throw new ProposalException(proposal, "Inventory factoids must specify [Inventory].");
		}

		RRObject carrier = proposal.getProposer();
		RRObject item;
		if (proposal.isDataProposal()) {
			// The constant comes first, so a null data name also fails this check.
			if (!"ITEM".equals(proposal.dataName())) {
				throw new ProposalException(proposal, "Use [Inventory] has item = [Item].");
			}

			item = proposal.dataAsObject();
		} else {
			if (proposal.eventClass() != PickedUp.class && proposal.eventClass() != PutDown.class) {
				throw new ProposalException(proposal, "Inventory events must be picked up or put down.");
			}

			// Exactly one phrase with no preposition is required, so a single direct object after
			// the verb passes, while two objects are rejected.
			if (proposal.phrases().size() != 1
					|| proposal.phrases().getFirst().preposition() != null) {
				throw new ProposalException(proposal, "An inventory event must name one item directly after the verb.");
			}

			item = proposal.phrases().getFirst().asObject();
		}

		CalendarDate date = proposal.getProposalDate();
		// An object cannot carry itself, and only a Person carries.
		if (!(carrier != null &&
				carrier.type() == Person.TYPE &&
				item != null &&
				carrier != item)) {
			throw new ProposalException(proposal, "Inventory requires a person and a distinct item.");
		}

		if (!(carrier.existsOn(date) && item.existsOn(date))) {
			throw new ProposalException(proposal, "Both the carrier and item must exist on the factoid date.");
		}

		Inventory relationship = null;
		// Takes the first Inventory that links the item and is active on the date.
		// Inventory.isActiveOn also applies any put-down and pickup bounds set earlier.
		for (Relationship candidate : carrier.stateOn(date).relationships()
				.byType(Inventory.class)
				.byObject(item)) {
			if (candidate.isActiveOn(date)) {
				relationship = (Inventory) candidate;
				break;
			}
		}

		// A put-down can close an already-open carrying interval. No acquisition event is inferred from it.
		if (proposal.isEventProposal() && proposal.eventClass() == PutDown.class) {
			RREvent event = PutDown.of(carrier)
					.item(item)
					.on(date)
					.assertAsFact(proposal.getFactoids());
			RelationshipAssistant.establishEndOfRelationship(event, relationship, date);
		} else {
			if (proposal.isEventProposal() && relationship != null) {
				try {
					// When the active interval holds evidence dated before this pickup, it is
					// capped before the pickup and dropped, so the pickup starts a fresh
					// Inventory. Undated or same-date evidence keeps the existing interval.
					if (relationship.factoids().stream().anyMatch(f -> f.date != null && f.date.before(date))) {
						// A pickup establishes a later acquisition. Revise away an earlier ownership claim.
						relationship.limitInferenceBefore(date);
						RelationshipAssistant.revalidateRelationshipDates(relationship);
						relationship = null;
					}
				} catch (FactoidDatabase.FactoidDatabaseException ex) {
					throw new ProposalException(proposal, "Cannot read the existing inventory evidence.");
				}
			}

			if (relationship == null) {
				relationship = new Inventory();
				relationship.link(new Inventory.Carrier().object(carrier))
						.link(new Inventory.Item().object(item));
			}

			// The put-down bound is strictly before the date and the pickup bound strictly after
			// it, so the interval never reaches those events.
			RREvent priorPutDown = boundaryEvent(carrier, item, date, PutDown.class, false);
			RREvent nextPickup = boundaryEvent(carrier, item, date, PickedUp.class, true);
			relationship.limitInference(priorPutDown == null ? null : priorPutDown.getDate(),
					nextPickup == null ? null : nextPickup.getDate());

			relationship.addFactoids(proposal.getFactoids());

			if (proposal.isEventProposal()) {
				RREvent event = PickedUp.of(carrier)
						.item(item)
						.on(date)
						.assertAsFact(proposal.getFactoids());
				relationship.linkInitiatingEvent(event);

				// The closing put-down may share the pickup's date. If none is found, a null end
				// date is passed on.
				RREvent end = boundaryEvent(carrier, item, date, PutDown.class, true);
				relationship.linkConcludingEvent(end);
				RelationshipAssistant.establishRelationship(relationship, date, end == null ? null : end.getDate());
			} else if (!relationship.hasAssociatedInitiatingEvent()) {
				// No pickup is known, so establish the interval around the observation date.
				RREvent end = boundaryEvent(carrier, item, date, PutDown.class, true);
				relationship.linkConcludingEvent(end);
				RelationshipAssistant.establishRelationshipUsingMiddleDate(relationship, null, date,
						end == null ? null : end.getDate());
			} else {
				// An observation on an interval that already has its pickup only adds the
				// relationship to both participants' states on this date.
				carrier.stateOn(date).add(relationship);
				item.stateOn(date).add(relationship);
			}
		}

		// Mark the other participant for reinterpolation.
		if (cascadingAccumulator != null) {
			cascadingAccumulator.markLinkedObjectForReinterpolation(carrier == proposal.getProposer() ? item : carrier);
		}
	}

	/**
	 * Finds a matching pickup or put-down from the same carrier and item, searching timeline dates only.
	 */
	private RREvent boundaryEvent(RRObject carrier, RRObject item, CalendarDate date, Class<? extends RREvent> type, boolean future) {
		RREvent result = null;

		for (CalendarDate stateDate : new StateTimelineDateSet().addIfNotNull(carrier)) {
			// Past searches keep only dates before the given one, and future searches keep that
			// date and later. Same-date pickups are skipped because a next pickup equal to the
			// date would make isActiveOn false on the day the interval starts.
			if ((future ? stateDate.before(date) : !stateDate.before(date))
					|| (type == PickedUp.class && stateDate.equals(date))) {
				continue;
			}

			for (RREvent event : carrier.stateOn(stateDate).events()) {
				// Matching uses the exact class and the identity of both objects, so subclasses of
				// the event type do not count.
				if (event.getClass() == type && event.getObject1() == carrier && event.getObject2() == item) {
					if (future) {
						// The first later match bounds the interval.
						return event;
					}

					// Past searches keep overwriting, so the one returned is the last match in the
					// date set's iteration order.
					result = event;
				}
			}
		}

		return result;
	}
}
