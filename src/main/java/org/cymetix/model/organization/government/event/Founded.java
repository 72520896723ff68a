/*
 * Records the one-time founding of a government as an event, built by chaining calls in a scenario
 * or by the nested Handler from an agent proposal. The handler first sets the proposer's earliest
 * timeline date to the proposal date, revalidates fidelity and estimates the object's duration. If
 * any of these throws IllegalArgumentException, every factoid of the proposal is flagged as an
 * error, and for one kind of message an injection exception is fired on the world. The event is
 * then asserted and added to the proposer's state either way. by and from both write the second
 * object, so a later call replaces an earlier one.
 */
package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

/**
 * The founding of a government for a nation, city, or province.
 */
@MetaDataAnnotations.HistoricalMeaning("The founding of a government for a nation, city, or province.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a governing body has been formed. This event is the initial founding, not e.g. a later incorporation of a city.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler=Founded.Handler.class,
		  count = RREvent.Count.ONE_EVER)
public class Founded extends RREvent implements RREvent.Creation {

	/** Factory method signature usually used in scenario creation. */
	public static Founded of(RRObject government) {
		Founded e = new Founded();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the name of the person, people, or organization founding this entity, if not the nation itself. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If founder's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Founded by(RRObject personNationOrCity) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(personNationOrCity);
		return this;
	}
	
	/** Specifies the predecessor governing entity, if this one replaced it. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If a predecessor nation is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Founded from(RRObject predecessorNation) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		// This shares the second-object slot with by, so calling both keeps only the last value
		// given.
		setObject2(predecessorNation);
		return this;
	}
	
	/** Handles transcription of the event in the capacity of an agent. */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException {
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			RRObject government = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();
			try {
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				proposal.getFactoids().forEach(f -> { f.isError = true; });
				// Only a rejection whose message contains this phrase is reported to the world,
				// with the first factoid as its source; any other rejection only sets the error
				// flags.
				if (e.getMessage().contains("an allowed starting date after")) {
					cascadingAccumulator.world().fireEvent(new WorldEvent.WorldInjectionExceptionEvent(proposal.getFactoids().iterator().next(), e));
				}
			}
			RREvent e = Founded.of(government).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
