/*
 * Tests RREvent equality, hashing, cloning and Java serialization through Battle events. Equality
 * must ignore name and date, and a clone must be a separate Battle. A serialized copy must answer
 * getPreposition as the live event does, whether an army is given as an object or by its name.
 */
package org.cymetix.api.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.event.Battle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RREventTest {

    @Test
    void eventsOfOneClassAndObjectsAreEqualAndHashAlikeWhateverTheirNameAndDate() {
        RRObject army = new RRObject();
        RREvent named = Battle.of(army).knownAs(new Name("First Battle"));
        RREvent dated = Battle.of(army).on(CalendarDate.fromString2("100"));
        // One event carries only a name and the other only a date, yet they are equal and share a
        // hash code.
        assertEquals(named, dated);
        assertEquals(named.hashCode(), dated.hashCode());
    }

    @Test
    void aClonedBattleIsABattleEqualToItsOriginal() {
        RRObject army = new RRObject();
        Battle battle = (Battle) Battle.of(army).against(new RRObject()).on(CalendarDate.fromString2("100"));
        battle.addParty(new RRObject(), java.util.List.of());
        Object clone = battle.clone();
        // The clone keeps the runtime class Battle rather than some base event class.
        assertSame(Battle.class, clone.getClass());
        assertEquals(battle, clone);
        // a party added to the copy stays off the original
        ((Battle) clone).addParty(new RRObject(), java.util.List.of());
        // The original still reports one other party after the copy's addParty, so the copy does
        // not share its party list.
        assertEquals(1, battle.getOtherParties().size());
    }

    /** Writes the event out and reads it back, as the world's model file does; the copy holds its links unresolved. */
    private static RREvent readBack(RREvent e) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(e);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (RREvent) in.readObject();
        }
    }

    @Test
    void aReadBackBattleGivesThePrepositionOfEitherArmyByObjectAndByName(@TempDir Path user) throws Exception {
        // Opens a world in the temporary user folder so the two armies can be made in it.
        World w = ObjectTestWorld.open(user, "Event World");
        RRObject first = ObjectTestWorld.make(w, "Legio I", Army.TYPE);
        RRObject second = ObjectTestWorld.make(w, "Legio II", Army.TYPE);
        RREvent battle = Battle.of(first).against(second).on(CalendarDate.fromString2("100"));
        // The copy is asked with the object itself for the second army and with the name for the
        // first; each answer must match the live event's.
        assertEquals(battle.getPreposition(second), readBack(battle).getPreposition(second));
        assertEquals(battle.getPreposition(first), readBack(battle).getPreposition(first.name()));
    }
}
