/*
 * Defines an event that marks a vehicle as wrecked. The factory puts the vehicle in the first
 * object slot, and the optional by() puts the party responsible in the second. The Data annotation
 * registers the nested Handler for the event's proposals. The handler runs the inherited
 * simple-event handling first, then sets the proposer state's Structure aggregate to the wrecked
 * condition and attaches the proposal's factoids to that aggregate.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * Event to mark an object as wrecked.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A vehicle is wrecked without fully sinking.")
@MetaDataAnnotations.WhenToUse("Changes the condition. Use if the date of the "
        + "sinking is known, otherwise use a data factoid.")
@RREvent.AssociatedWithModelData("condition = wrecked")
@RREvent.Icon("/org/cymetix/model/technology/vehicle/event/Wrecked.png")
@RREvent.Data(handler=Wrecked.Handler.class)
public class Wrecked extends RREvent {

    /**
     * Static factory method.
     *
     * <p>
     * Creates a new Wrecked event for the given ship.
     * </p>
     */
    public static Wrecked of(RRObject structure) {
        Wrecked e = new Wrecked();
        e.setObject1(structure);
        return e;
    }


    /**
     * The organization, nation, government, or person who performed the sinking.
     *
     * @param nationGovernmentArmyOrPerson
     *      A nation, government, army, or person who sank the ship
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization doing the sinking is known")
    public Wrecked by(RRObject nationGovernmentArmyOrPerson) {
        // A locked event rejects the call with IllegalArgumentException instead of replacing its
        // second object.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }


    /**
     * Extends SimpleEventHandler, so the basic event handling is inherited and this class only
     * adds the change of condition.
     */
    public static class Handler extends SimpleEventHandler
            implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal,
                ProposalListener cascadingAccumulator)
                throws ProposalException {

            // The inherited handling runs before the condition is touched, so an exception thrown
            // there leaves the structure data unchanged.
            super.handleProposal(proposal, cascadingAccumulator);

            // The cast requires the state's Structure aggregate to be a StructureData; any other
            // type raises ClassCastException.
            StructureData d = (StructureData) proposal.getProposerState().getAggregateRelationship(Structure.class);
            d.condition(Condition.WRECKED);
            // The proposal's factoids go onto the structure data as well as the event, so the
            // wrecked condition carries the same factoids.
            d.addFactoids(proposal.getFactoids());
        }

    }

}
