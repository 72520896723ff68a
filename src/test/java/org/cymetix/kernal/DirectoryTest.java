/*
 * Points the user folder at a temporary directory, makes one world current, listens on it and on a
 * second world, then switches to the second; exactly two switch events must arrive in all.
 */
package org.cymetix.kernal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.io.IOUtilities;

class DirectoryTest
{
    @TempDir
    Path user;

    @Test
    void switchingToAnotherWorldTellsBothWorlds() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        // Derby reads derby.system.home for its home folder, so it is set to the temporary log
        // folder before any world is built.
        System.setProperty("derby.system.home", IOUtilities.getLogPath());
        World from = new World("Switch From");
        World to = new World("Switch To");
        Directory.setCurrentWorld(from);

        List<WorldEvent> seen = new ArrayList<>();
        // Only switch events are kept, so other events either world fires do not change the count.
        from.addWorldListener(e -> { if (e instanceof WorldEvent.WorldSwitchEvent) seen.add(e); });
        to.addWorldListener(e -> { if (e instanceof WorldEvent.WorldSwitchEvent) seen.add(e); });

        Directory.setCurrentWorld(to);

        // Two means both the world left and the world entered each told its own listeners.
        assertEquals(2, seen.size());
    }
}
