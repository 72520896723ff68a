package org.cymetix.api.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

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

    @Test
    void aClonedBattleIsABattleEqualToItsOriginal() {
        RRObject army = new RRObject();
        Battle battle = (Battle) Battle.of(army).against(new RRObject()).on(CalendarDate.fromString2("100"));
        battle.addParty(new RRObject(), java.util.List.of());
        Object clone = battle.clone();
        assertSame(Battle.class, clone.getClass());
        assertEquals(battle, clone);
        // a party added to the copy stays off the original
        ((Battle) clone).addParty(new RRObject(), java.util.List.of());
        assertEquals(1, battle.getOtherParties().size());
    }
}
