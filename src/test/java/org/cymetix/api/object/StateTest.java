/*
 * Checks that a State built with no relationships returns null from ownerObject.
 */
package org.cymetix.api.object;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.model.organization.military.Army;
import org.junit.jupiter.api.Test;

class StateTest {

    @Test
    void aStateWithoutAnOwnerHasNoOwnerObject() throws Exception {
        RRObject army = new RRObject();
        army.type(Army.TYPE);
        // as StateTimeline.stateOn makes it, before any relationship is added
        State state = new State(army.type(), army.timeline(), CalendarDate.FIRSTDATE);
        // Null rather than an exception, with the state exactly as built above.
        assertNull(state.ownerObject());
    }
}
