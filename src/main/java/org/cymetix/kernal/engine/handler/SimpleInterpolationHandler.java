/*
 * Interpolation handler that leaves every state unchanged, for relationships that need no
 * interpolation. Its method body is empty and never throws.
 */
package org.cymetix.kernal.engine.handler;

import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class SimpleInterpolationHandler implements InterpolationHandler {

    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> rclass, StateTimelineNavigator navigator) throws DataException {
        //Nothing to interpolate.
    }
    
}
