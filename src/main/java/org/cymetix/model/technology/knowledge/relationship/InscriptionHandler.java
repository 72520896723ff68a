package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

/**
 * The InscriptionHandler class handles Inscription data proposals and interpolates Inscription data between states.
 * 
 */
public class InscriptionHandler implements ProposalHandler, InterpolationHandler
{

    /**
     * Only data proposals are handled. Anything else throws IllegalArgumentException.
     */
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException 
    {
        if (!proposal.isDataProposal()) { throw new IllegalArgumentException(); }
        
        // TODO: Determine if we should accept the proposal or not, based on whatever logic we find worth while.
        
        Object key = proposal.dataName();
        // The proposer must be InscriptionData, otherwise the cast throws ClassCastException.
        InscriptionData d = (InscriptionData) proposal.getProposerRelationship();
        
        // The key must be a non-null String. Only the exact upper-case key "TEXT" sets the text,
        // but the factoids are added for every key.
        switch ((String) key)
        {
        	case "TEXT": { d.text(proposal.data()); break; }
        	default: break;
        }
        d.addFactoids(proposal.getFactoids());
    }

    
    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState, StateTimelineNavigator navigator) throws DataException 
    {
        InscriptionData d;
        
        try 
        {
            // The copy starts the new state with the earlier text. Any failure here, including
            // having no earlier state or no aggregate, falls back to empty data.
            d = (InscriptionData) navigator.getStateToUseForExtrapolation().getAggregateRelationship(relationshipTypeWithinState).clone_2();
        } catch (Exception e)
        { 
        	// No earlier data to extrapolate from, so start with empty data.
        	d = new InscriptionData(stateToInterpolate.object());
        }
        
        stateToInterpolate.add(d);
    }
    
}
