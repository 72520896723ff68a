package org.cymetix.api.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.organization.military.event.Battle;
import org.junit.jupiter.api.Test;

class RREventTest {

    @Test
    void eventsOfOneClassAndObjectsAreEqualAndHashAlikeWhateverTheirNameAndDate() {
        RRObject army = new RRObject();
        RREvent named = Battle.of(army).knownAs(new Name("First Battle"));
        RREvent dated = Battle.of(army).on(CalendarDate.fromString2("100"));
        assertEquals(named, dated);
        assertEquals(named.hashCode(), dated.hashCode());
    }
}
