/*
 * Builds a TipsOverlay while only the baseline world is open. It checks that the overlay starts on
 * BRANCH_WORLD with that tip's text and a CREATE button, that "Next tip" moves to another tip, and
 * that the close button fires exactly one close event. The components are found with
 * WorldBrancherTest's find and button helpers. Setup removes worlds left in the temporary
 * directory and skips the test if any other world remains, since the tip chosen depends on which
 * worlds exist.
 */
package org.cymetix.manager.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;

/** Help > Show application tips...: the overlay shows the best tip, moves on and closes. */
class TipsOverlayTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void onlyTheBaselineWorld() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
        // Without a world of one's own, the best tip is to create one. Worlds that other tests
        // made in temporary folders are closed; a user's own worlds are left alone.
        String tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
        // Baseline worlds and worlds with no source are never removed; only those stored under the
        // temporary directory are.
        for (World w : Directory.getWorlds())
            if (!w.isBaseline() && w.persistence().source() != null
                    && w.persistence().source().toFile().getCanonicalPath().startsWith(tmp))
                Directory.removeWorld(w);
        // At most one world may remain, which after the removals is the baseline alone.
        assumeTrue(Directory.getWorlds().size() <= 1, "the user has worlds of their own");
    }

    private static boolean shows(TipsOverlay overlay, String text)
    {
        // A label counts if its text contains the given text; labels with null text are skipped.
        return WorldBrancherTest.find(overlay, JLabel.class).stream()
                .anyMatch(l -> l.getText() != null && l.getText().contains(text));
    }

    @Test
    void showsTheBestTipWithItsActionThenTheNextAndCloses()
    {
        TipsOverlay overlay = new TipsOverlay();

        assertEquals(Tips.Tip.BRANCH_WORLD, overlay.getTip());
        assertTrue(shows(overlay, Tips.Tip.BRANCH_WORLD.description));
        // The result is not used: the helper call checks that a CREATE button exists, and the
        // button is not clicked.
        WorldBrancherTest.button(overlay, "CREATE");

        WorldBrancherTest.button(overlay, "Next tip").doClick();
        assertNotEquals(Tips.Tip.BRANCH_WORLD, overlay.getTip());
        // The new tip's own description must be on show.
        assertTrue(shows(overlay, overlay.getTip().description));

        List<Object> closes = new ArrayList<>();
        overlay.addCloseListener(closes::add);
        // The close button is found by its tooltip, and the first match is clicked.
        WorldBrancherTest.find(overlay, javax.swing.JButton.class).stream()
                .filter(b -> "Close the tips".equals(b.getToolTipText())).findFirst().orElseThrow().doClick();
        // Exactly one close event must reach the listener.
        assertEquals(1, closes.size());
    }
}
