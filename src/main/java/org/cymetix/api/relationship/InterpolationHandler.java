package org.cymetix.api.relationship;

import java.io.Serializable;

import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;

/**
 * Class that gets attached to an {@link AggregateRelationship} in order to handle state
 * interpolation when an object of that type needs to infer information about a given state.
 *
 */
public interface InterpolationHandler extends Serializable {

    /**
     * Infers state data for relationship type c, using timeline to reach neighbouring states.
     */
    public void interpolateState(
        final State state,
        final Class<? extends Relationship> c,
        final StateTimelineNavigator timeline
    ) throws DataException;
}
