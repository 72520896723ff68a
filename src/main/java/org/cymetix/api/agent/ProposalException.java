package org.cymetix.api.agent;

/**
 * {@code ProposalException} is thrown when a {@link Proposal} fails to apply successfully.
 * <p>
 * It includes specialized subclasses for more granular failure categorization, such as:
 * <ul>
 *     <li>{@link CascadableProposalException} for failures that carry the failed proposal.</li>
 *     <li>{@link PermissionException} for violations of permission rules.</li>
 * </ul>
 * This exception can carry the original {@link Proposal} and a specific failure message.
 */
public class ProposalException extends Exception {

    /**
     * Protected so that subclass constructors can assign it. It stays null when the exception is
     * built from a message alone.
     */
    protected Proposal proposal = null;

    /**
     * Constructs a new exception with a specified message.
     *
     * @param message a message describing the failure
     */
    public ProposalException(String message) {
        // This constructor leaves proposal null.
        super(message);
    }

    /**
     * Constructs a new exception with an associated {@link Proposal} and a message.
     *
     * @param proposal the proposal that failed
     * @param message a message describing the failure
     */
    public ProposalException(Proposal proposal, String message) {
        super(message);
        this.proposal = proposal;
    }

    /**
     * Returns a simplified string description of the exception.
     *
     * @return string representation of this exception
     */
    @Override
    public String toString() {
        // The prefix is fixed, so subclasses also print as "ProposalException: ...".
        return "ProposalException: " + this.getMessage();
    }

    /**
     * Returns the {@link Proposal} associated with this failure, if available.
     *
     * @return the failed proposal, or null if not provided
     */
    public Proposal getProposal() {
        return this.proposal;
    }

    /**
     * {@code PermissionException} indicates that a proposal was denied due to permission restrictions.
     */
    public static class PermissionException extends ProposalException {
        public PermissionException(String message) {
            // A permission failure carries no proposal, so getProposal returns null.
            super(message);
        }
    }

    /**
     * {@code CascadableProposalException} indicates that a specific {@link Proposal} failed
     * in a way that may cascade.
     */
    public static class CascadableProposalException extends ProposalException {
        /**
         * Constructs a cascadable exception with a failed proposal and message.
         *
         * @param proposal the proposal that failed
         * @param message explanation of the failure
         */
        public CascadableProposalException(Proposal proposal, String message) {
            // Assigns the field directly after super(message); the result is the same as the
            // two-argument parent constructor.
            super(message);
            this.proposal = proposal;
        }
    }

}
