package org.cymetix.api.agent;

/**
 * {@code Contributor} represents an agent that contributes data changes to the world model.
 * <p>
 * Its prompt label is "Done".
 * </p>
 */
public class Contributor extends Agent {

    /**
     * Returns the prompt label for this agent.
     *
     * @return the string "Done"
     */
    @Override
    public String getProposalLabel() {
        // The same label that ImportSaveOnlyAgent uses.
        return "Done";
    }
}
