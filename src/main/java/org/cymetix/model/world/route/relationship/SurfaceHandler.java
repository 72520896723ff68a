/*
 * Fills `SurfaceData` from data proposals and interpolates it for states between known ones.
 * Proposals set width, material or condition by data name. Interpolation copies the prior state's
 * values, or the subsequent state's width and material with a normal condition, and otherwise
 * leaves the defaults.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

/**
 * Handler responds to data proposals for surface relationship
 */
public class SurfaceHandler implements ProposalHandler, InterpolationHandler
{
    @Override
    public void handleProposal(final Proposal proposal, final ProposalListener cascadingAccumulator)
        throws ProposalException
    {
        // Only data proposals are handled; any other kind raises `IllegalArgumentException`.
        if(!proposal.isDataProposal()) throw new IllegalArgumentException();
        
        final SurfaceData surface = (SurfaceData) proposal.getProposerRelationship();
        
        // Unknown data names change no field, but their factoids are still attached below.
        switch(proposal.dataName())
        {
            case "WIDTH":
                surface.width(proposal.dataAsNumber().doubleValue());
                break;
            case "MATERIAL":
                surface.material(Material.of(proposal.data()));
                break;
            case "CONDITION":
                surface.condition(Condition.of(proposal.data()));
                break;
            default:
                // unrecognized data name
                break;
        }
        
        surface.addFactoids(proposal.getFactoids());
    }

    @Override
    public void interpolateState(final State stateToInterpolate, final Class<? extends Relationship> relationshipTypeWithinState,
        final StateTimelineNavigator navigator)
        throws DataException
    {
        // The surface is added before the lookups, so the state keeps a default surface even if
        // reading a neighbouring state throws.
        final SurfaceData surface = new SurfaceData(stateToInterpolate.object());
        
        stateToInterpolate.add(surface);
        
        try
        {
            final SurfaceData prior = navigator.getPriorState() == null ? null : navigator.getPriorState().relationship(SurfaceData.class);
            final SurfaceData subsequent = navigator.getSubsequentState() == null ? null : navigator.getSubsequentState().relationship(SurfaceData.class);
            
            // The prior state wins whenever it is present. Only without it does the subsequent
            // state supply width and material.
            if(prior != null)
            {
                // interpolate
                
                surface.condition(prior.condition());
                surface.width(prior.width());
                surface.material(prior.material());
            }
            else if(subsequent != null)
            {
                // The condition resets to normal rather than copying the later state's, because a
                // later condition may not yet have applied.
                surface.condition(Condition.NORMAL);
                surface.width(subsequent.width());
                surface.material(subsequent.material());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // no need to set any data
        }
    }
}
