/*
 * Turns an 'is' data proposal into a relationship between the proposer and the object named by the
 * proposal data, after checking that both exist on the proposal date. The relationship is
 * established around the middle date through RelationshipAssistant. If it has a co-located link,
 * the co-located object's interpolated movement is repositioned against its partner and the world
 * caches are refreshed for it. Failures while creating the relationship become a
 * ProposalException; failures during co-location are only printed.
 */
package org.cymetix.kernal.engine.handler;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.engine.handler.relativeposition.RelativePositionHandler;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;
import org.cymetix.model.technology.vehicle.relationship.FlagNation;
import org.cymetix.model.world.location.relationship.MovementData;

public class IsHandler implements ProposalHandler {
    
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
        if (!proposal.isDataProposal()) throw new IllegalArgumentException();
        //FlagNation relationships are ignored.
        if (proposal.getRelationshipClass() == FlagNation.class) return;
        
        RRObject o1 = proposal.getProposer();
        RRObject o2 = proposal.dataAsObject();
        
        // Both objects must exist on the proposal date. Otherwise a DataException names the first
        // side that fails, with the proposer checked first.
        if (o1 != null && o1.existsOn(proposal.getProposalDate())) {
            if (o2 != null && o2.existsOn(proposal.getProposalDate())) {
                try {
                    // Both link classes are requested once before the relationship is built. Their
                    // results are not kept, and they are requested again when linking.
                    proposal.getRelationshipLinkClass(o1);
                    proposal.getRelationshipLinkClass(o2);
                    Relationship r = proposal.getRelationshipClass().newInstance()
                            .link(o1, proposal.getRelationshipLinkClass(o1)).link(o2, proposal.getRelationshipLinkClass(o2))
                            .factoids(proposal.getFactoids());
                    RelationshipAssistant.establishRelationshipUsingMiddleDate(r, proposal.getProposalDate());
                    
                    //Position a co-located object relative to its parent when its location is fully interpolated movement.
                    r.getRelationshipLink(RelationshipLink.CoLocated.class).ifPresent(
                        rlink -> {
                            try {
                                //TODO for data driven cadence of movement speeds, find out if both objects are airports, ports, or stations. Then grab that possible movement speed and cadence. Adjust times later if it's a little taxi or etc.
                                State s_toColocate = rlink.object().stateOn(proposal.getProposalDate());
                                State s_parent = r.getOther(rlink.object()).stateOn(proposal.getProposalDate());
                                AggregateRelationship d_toColocate = s_toColocate.location();
                                // The relative-position handler class comes from the value of the
                                // CoLocated annotation on the link's own class.
                                Class<? extends RelativePositionHandler> hclass = rlink.getClass().getAnnotation(RelationshipLink.CoLocated.class).value();
                                // Only movement locations whose fidelity is FULLY_INTERPOLATED are
                                // repositioned. Other locations still go on to the duration and
                                // cache updates below.
                                if (d_toColocate instanceof MovementData && d_toColocate.fidelity() == Fidelity.FULLY_INTERPOLATED) {
                                    HandlerCache.getRelativePositionHandler(hclass).ifPresent(h -> h.interpolateState(d_toColocate, s_toColocate, s_parent));
                                }
                                InjectorAssistant.estimateObjectDuration(rlink.object());
                                // The caches are updated as a move from Coordinate.NOWHERE to the
                                // co-located state's coordinate.
                                InjectorAssistant.updateWorldCaches(rlink.object(), Coordinate.NOWHERE, s_toColocate.coordinate());
                            }
                            catch (Exception ex) {
                                System.out.println("CAN NOT HANDLE A COLOCATED MOVEMENT: " + proposal.getFactoids().iterator().next().toString());
                                ex.printStackTrace();
                            }
                        }
                    );
                    
                } catch (InstantiationException | IllegalAccessException e) {
                    // Reflection failures become a ProposalException that carries the class name
                    // and the first factoid.
                    e.printStackTrace();
                    throw new ProposalException("Unable to create a relationship of class "+proposal.getRelationshipClass().getSimpleName()+"   "+proposal.getFactoids().iterator().next().toString());
                }
            }
            else
                throw new DataException(o2==null?proposal.data():o2.name() + " does not exist on " + proposal.getProposalDate() + " for an 'is' relationship.");
        }
        else 
            throw new DataException(o1==null?proposal.data():o1.name() + " does not exist on " + proposal.getProposalDate() + " for an 'is' relationship.");
    }

}
