/*
 * Applies data proposals to an ArrangementData and builds arrangement data for interpolated
 * states. A proposal either appends one parsed member template or replaces the whole layout.
 * Interpolation copies the layout and templates from the nearest neighbouring state, preferring
 * the prior one, then passes the result to ArrangementRenderResolver.ensureLayout.
 */
package org.cymetix.model.world.location.relationship;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class ArrangementHandler implements ProposalHandler, InterpolationHandler {
    
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
        
        if (!proposal.isDataProposal()) throw new IllegalArgumentException();
        
        ArrangementData d = (ArrangementData) proposal.getProposerRelationship();
        
        // Singular and plural names are aliases. A template proposal adds to the existing list,
        // while a layout proposal replaces the pattern outright.
        switch (proposal.dataName()){
            case "TEMPLATE":
            case "TEMPLATES": 
                d.templates(templatesWith(d, proposal.data()));
                break;
            case "ARRANGEMENT":
            case "LAYOUT": 
                d.layout(Pattern3D.fromFactoidFormat(proposal.data()));
                break;
            default: throw new IllegalArgumentException("Arrangement data type doesn't exist: " + proposal.dataName());
        }     
        // Runs only after the switch completes, so an unknown name or a parse exception leaves the
        // factoids unrecorded.
        d.addFactoids(proposal.getFactoids());
        
    }
        
    /**
     * Builds a new list from the current templates plus the parsed one, so the list previously
     * returned by templates() is not modified here. A null list starts empty.
     */
    public static List<MemberTemplate> templatesWith(Appearance.HasArrangementData data, String templateAsFactoidText) {
        List<MemberTemplate> templates = new ArrayList<>();
        if (data.templates() != null) {
            templates.addAll(data.templates());
        }
        templates.add( MemberTemplate.fromFactoidFormat(templateAsFactoidText));
        return templates;
    }    

    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState, StateTimelineNavigator navigator) throws DataException {
        
        ArrangementData d = new ArrangementData(stateToInterpolate.object());
        // Added before the lookup, so the state gets an ArrangementData even when the block below
        // fails and the data stays empty.
        stateToInterpolate.add(d);
        
        try {
            ArrangementData prior = navigator.getPriorState() == null ? null : navigator.getPriorState().relationship(ArrangementData.class);
            ArrangementData subsequent = navigator.getSubsequentState() == null ? null : navigator.getSubsequentState().relationship(ArrangementData.class);
            
            // References are shared with the neighbour, not copied. With neither neighbour
            // present, the data stays empty.
            if (prior != null){
                d.layout(prior.layout());
                d.templates(prior.templates());
            } else if (subsequent != null) {
                d.layout(subsequent.layout());
                d.templates(subsequent.templates());
            }
            
            ArrangementRenderResolver.ensureLayout(stateToInterpolate, d);
        } catch (Exception e){
            e.printStackTrace();
        }
        
    }
}
