/*
 * Destroyed is the forcible, terminal end of a structure or route, counted ONE_EVER, with up to
 * three destroyers named through by(...). Its Handler runs three steps in order. First it sets the
 * timeline's latest date to the proposal date and refreshes fidelity and duration. Next it records
 * a Destroyed fact with the proposal's factoids. Last, it probes five aggregate kinds (Structure,
 * WallStructure, Surface, Channel and Track) and sets Condition.DESTROYED plus the factoids on
 * each matching data object.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.model.world.route.relationship.Channel;
import org.cymetix.model.world.route.relationship.ChannelData;
import org.cymetix.model.world.route.relationship.Surface;
import org.cymetix.model.world.route.relationship.SurfaceData;
import org.cymetix.model.world.route.relationship.Track;
import org.cymetix.model.world.route.relationship.TrackData;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;
import org.cymetix.model.world.structure.relationship.WallStructure;
import org.cymetix.model.world.structure.relationship.WallStructureData;

@MetaDataAnnotations.HistoricalMeaning("A structure or route is destroyed by force.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a structure or route has been forcibly destroyed or demolished, such as during a conquest, with no further trace of remains.")
@RREvent.AssociatedWithModelData("condition = destroyed")
@RREvent.Data(
        handler = Destroyed.Handler.class,
        count = RREvent.Count.ONE_EVER
)
public class Destroyed extends RREvent implements RREvent.Termination {

    public static Destroyed of(RRObject route) {
        Destroyed e = new Destroyed();
        e.setObject1(route);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If destroyer's name or organization is known.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Destroyed by(RRObject personNationOrCity) {
        // Locked events throw IllegalArgumentException rather than take a new object 2.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(personNationOrCity);
        return this;
    }

    public static class Handler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            // Rejects non-event proposals before touching the timeline or state.
            if (!proposal.isEventProposal()) throw new IllegalArgumentException();
            RRObject route = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();
            try {
                // An IllegalArgumentException from any of these three calls is swallowed. When
                // setLatestDate is the one that throws, the two recomputations after it never run.
                timeline.setLatestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {
                // the timeline could not be updated; the event is still recorded
            }
            // The fact is rebuilt from the proposer and the proposal date and added to the
            // proposer state before any condition is set.
            RREvent e = Destroyed.of(route).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
            // Conditions are set only after the fact is stored. If adding the event throws, every
            // data object's condition stays as it was.
            markDestroyedCondition(proposal);
        }

        /**
         * Asks the proposer state for each of the five kinds in turn and passes on whatever each
         * lookup returns. The overload below decides what, if anything, to change.
         */
        private void markDestroyedCondition(Proposal proposal) {
            markDestroyedCondition(proposal.getProposerState().getAggregateRelationship(Structure.class), proposal);
            markDestroyedCondition(proposal.getProposerState().getAggregateRelationship(WallStructure.class), proposal);
            markDestroyedCondition(proposal.getProposerState().getAggregateRelationship(Surface.class), proposal);
            markDestroyedCondition(proposal.getProposerState().getAggregateRelationship(Channel.class), proposal);
            markDestroyedCondition(proposal.getProposerState().getAggregateRelationship(Track.class), proposal);
        }

        private void markDestroyedCondition(AggregateRelationship data, Proposal proposal) {
            // Dispatches on the runtime data type, and a null or unrecognised value matches no
            // branch and is left alone. For example, for an object whose only data is a Surface,
            // only its SurfaceData is marked if the other four lookups return null.
            if (data instanceof StructureData) {
                ((StructureData) data).condition(Condition.DESTROYED);
                ((StructureData) data).addFactoids(proposal.getFactoids());
            }
            else if (data instanceof WallStructureData) {
                ((WallStructureData) data).condition(Condition.DESTROYED);
                ((WallStructureData) data).addFactoids(proposal.getFactoids());
            }
            else if (data instanceof SurfaceData) {
                ((SurfaceData) data).condition(Condition.DESTROYED);
                ((SurfaceData) data).addFactoids(proposal.getFactoids());
            }
            else if (data instanceof ChannelData) {
                ((ChannelData) data).condition(Condition.DESTROYED);
                ((ChannelData) data).addFactoids(proposal.getFactoids());
            }
            else if (data instanceof TrackData) {
                ((TrackData) data).condition(Condition.DESTROYED);
                ((TrackData) data).addFactoids(proposal.getFactoids());
            }
        }
    }

}
