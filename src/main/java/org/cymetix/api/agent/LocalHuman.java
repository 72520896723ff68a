package org.cymetix.api.agent;

/**
 * Represents a human (local user) agent within the system, capable of authoring proposals.
 */
public class LocalHuman extends Agent {

    /**
     * Returns the verb used to describe this agent performing an action.
     *
     * @return the string "Do"
     */
    @Override
    public String getProposalLabel() {
        // Label shown for proposals made by the local user.
        return "Do";
    }

}
