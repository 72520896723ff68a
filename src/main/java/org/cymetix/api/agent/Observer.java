package org.cymetix.api.agent;

/**
 * {@code Observer} represents an agent that observes the world model.
 * <p>
 * Its prompt label is "No Action".
 * </p>
 */
public class Observer extends Agent {

    /**
     * Returns the prompt label for this agent.
     *
     * @return the string "No Action"
     */
    @Override
    public String getProposalLabel() {
        // Label shown for an agent that only observes.
        return "No Action";
    }

}
