package org.cymetix.api.agent;

import java.util.Comparator;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;

/**
 * {@code ProposalForInterpolation} represents a deferred proposal for interpolating a relationship
 * of an object on a specific date.
 * <p>
 * Implementing classes are responsible for specifying the computation.
 * A default priority of 10 can be overridden for proposal sequencing.
 */
public abstract class ProposalForInterpolation {

    /**
     * The object for which the interpolation is being proposed.
     */
    public final RRObject object;

    /**
     * The relationship to interpolate.
     */
    public final Relationship relationship;

    /**
     * The date on which the interpolation should occur.
     */
    public final CalendarDate date;

    /**
     * Constructs a new interpolation proposal for the given object, relationship, and date.
     *
     * @param object       the subject of the interpolation
     * @param relationship the relationship to infer
     * @param date         the date on which to compute the value
     */
    public ProposalForInterpolation(RRObject object, Relationship relationship, CalendarDate date) {
        this.object = object;
        this.relationship = relationship;
        this.date = date;
    }

    /**
     * Returns the priority of this proposal. Default is {@code 10}.
     *
     * @return the proposal priority
     */
    public int getPriority() {
        // Lower values sort earlier under getComparator, so a subclass returning 5 runs before the
        // default 10.
        return 10;
    }

    /**
     * Performs the interpolation logic.
     *
     * @throws ProposalException if the proposal cannot be generated
     */
    public abstract void performComputation() throws ProposalException;

    /**
     * Compares this proposal to another {@code ProposalForInterpolation} instance.
     *
     * @param other the object to compare
     * @return {@code true} if both proposals match
     */
    @Override
    public boolean equals(Object other) {
        // Delegates to the typed overload so that both equals methods agree.
        if (other == null) return false;
        if (other instanceof ProposalForInterpolation) {
            return this.equals((ProposalForInterpolation) other);
        }
        return false;
    }

    /**
     * Compares this proposal to another by identity of object, relationship, and date.
     *
     * @param other the proposal to compare
     * @return {@code true} if all fields are the same instances
     */
    public boolean equals(ProposalForInterpolation other) {
        if (other == null) return false;
        // All three fields are compared by reference, so two distinct but equal CalendarDate
        // instances make the proposals unequal.
        return object == other.object &&
               relationship == other.relationship &&
               date == other.date;
    }

    @Override
    public int hashCode() {
        // Identity hashes of the fields, consistent with the reference comparison in equals.
        return 31 * (31 * System.identityHashCode(object) + System.identityHashCode(relationship))
                + System.identityHashCode(date);
    }

    /**
     * Returns a string representation of this proposal for logging or debugging.
     *
     * @return formatted string descriptor
     */
    @Override
    public String toString() {
        return "Proposal for [%s][%s] interpolation on %s".formatted(
                object.name(),
                relationship.getClass().getSimpleName(),
                date
        );
    }

    /**
     * Returns a comparator that orders proposals by priority ascending.
     *
     * @return a comparator for sorting proposals
     */
    public static Comparator<ProposalForInterpolation> getComparator() {
        return new Comparator<ProposalForInterpolation>() {
            @Override
            public int compare(ProposalForInterpolation o1, ProposalForInterpolation o2) {
                // Ascending order by priority: for example, priorities 10, 5 and 20 sort as 5, 10,
                // 20.
                if (o1.getPriority() > o2.getPriority()) return 1;
                if (o1.getPriority() == o2.getPriority()) return 0;
                if (o1.getPriority() < o2.getPriority()) return -1;
                return 0;
            }
        };
    }

}
