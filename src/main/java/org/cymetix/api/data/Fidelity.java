package org.cymetix.api.data;

import java.io.Serializable;

import org.cymetix.api.relationship.AggregateRelationship;

/*
 * Notes
 * =======
 *
 * * Describes how much of a motion is explicitly given versus interpolated.
 *   For composites (N-D Relationships), the method aggregateWith combines
 *   fidelities into a single value.
 */
public enum Fidelity implements Serializable {

    /**
     * No explicit points are known within the duration.
     */
    FULLY_INTERPOLATED,

    /**
     * Some explicit points are known within the duration, but the rest of the
     * path is interpolated.
     */
    PARTIALLY_INTERPOLATED,

    /**
     * All the points along the duration are explicitly given.
     */
    FULLY_EXPLICIT;

    /**
     * Combine this Fidelity with another Fidelity to produce a composite
     * Fidelity. This can be used in sequence at each step of a duration that
     * has N-D relationships.
     *
     * If both fidelities match (or the other is null), the result is this
     * Fidelity. If they differ, the result is PARTIALLY_INTERPOLATED.
     *
     * @param other The other Fidelity which may be null.
     * @return The resulting, aggregate Fidelity.
     */
    public Fidelity aggregateWith(Fidelity other) {
        // For example, FULLY_EXPLICIT combined with FULLY_INTERPOLATED gives
        // PARTIALLY_INTERPOLATED. Once a run turns partial it stays partial.
        return(this == other || other == null) ? this : Fidelity.PARTIALLY_INTERPOLATED;
    }

    /**
     * Only compares the fidelity, not the actual weight. A null relationship
     * or fidelity sorts lower.
     */
    public static int compare(AggregateRelationship d2test, AggregateRelationship d2compareAgainst) {
        if(d2test == null) {
            return -1;
        } else if(d2compareAgainst == null) {
            return 1;
        }
        // Only the fidelities are compared. A null relationship or a null fidelity sorts below any
        // present one.
        Fidelity f2test = d2test.fidelity();
        Fidelity f2compareAgainst = d2compareAgainst.fidelity();
        if(f2test == null) {
            return -1;
        } else if(f2compareAgainst == null) {
            return 1;
        }
        // This uses declaration order, FULLY_INTERPOLATED < PARTIALLY_INTERPOLATED <
        // FULLY_EXPLICIT, so reordering the constants changes the result.
        return(f2test.compareTo(f2compareAgainst));
    }
}
