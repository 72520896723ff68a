/*
 * Applies physique data proposals to a PhysiqueData relationship and fills in physique for states
 * that lack one. A proposal names a field: BODY or PHYSIQUE parses a pattern from factoid text,
 * and GENDER maps the text to the enum ignoring case; the proposal's factoids are then added.
 * Interpolation adds a fresh PhysiqueData for the state's object. It copies values from the prior
 * state if there is one, else it takes the next state's body, else the catalog default.
 */
package org.cymetix.model.demography.physique;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class PhysiqueHandler implements ProposalHandler, InterpolationHandler {
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
        if (! proposal.isDataProposal())
            throw new IllegalArgumentException();

        PhysiqueData d = (PhysiqueData)proposal.getProposerRelationship();

        // An unrecognized data name leaves the values unchanged, but the factoids are still
        // recorded after the switch.
        switch (proposal.dataName()) {
            case "BODY":
            case "PHYSIQUE":
                d.body(Pattern3D.fromFactoidFormat(proposal.data()));
                break;
            case "GENDER":
                // For example "female" becomes FEMALE, while any word outside the enum makes
                // valueOf throw IllegalArgumentException.
                d.gender(PhysiqueData.Gender.valueOf(proposal.data().toUpperCase()));
                break;
        }

        d.addFactoids(proposal.getFactoids());
    }

    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState, StateTimelineNavigator navigator) throws DataException {
        PhysiqueData d = new PhysiqueData(stateToInterpolate.object());

        // The new data is added to the state before it is filled, so it stays in the state even if
        // a lookup below fails.
        stateToInterpolate.add(d);

        try {
            PhysiqueData prior = navigator.getPriorState() == null ? null : navigator.getPriorState().relationship(PhysiqueData.class);
            PhysiqueData subsequent = navigator.getSubsequentState() == null ? null : navigator.getSubsequentState().relationship(PhysiqueData.class);

            if (prior != null) {
                d.gender(prior.gender());
                d.body(prior.body());
            } else if (subsequent != null) {
                d.gender(PhysiqueData.Gender.UNKNOWN);
                d.body(subsequent.body());
            } else {
                d.gender(PhysiqueData.Gender.UNKNOWN);
                d.body(AssetCatalog.getDefault(stateToInterpolate));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
