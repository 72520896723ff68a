/*
 * Runs EmbeddingTest.test after AIStandIn.use(). It checks three things: every term gets a "term:
 * distance" line, Rome's own distance reads 0.0, and plot.csv ends up with one line per term.
 * user.home is redirected to a temporary folder before the panel is built, and the Downloads
 * folder is created in advance. The shown text and the file both arrive asynchronously, so each is
 * waited for for up to 60 s.
 */
package org.cymetix.manager.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JEditorPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.analysis.AIStandIn;

/**
 * Tools > Embedding Vector Test asks the embedding service for a vector per term and shows each
 * term's distance to "Rome", then writes the terms' 2-D t-SNE plot to ~/Downloads/plot.csv through
 * ND4J's CPU backend. Needs a display for the sign-in dialog.
 */
class EmbeddingVectorJobTest
{
    @TempDir
    static Path user;

    @Test
    void runTestShowsEachTermsDistanceToRome() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        Path plot = Files.createDirectories(user.resolve("home/Downloads")).resolve("plot.csv");
        System.setProperty("user.home", user.resolve("home").toString());
        AIStandIn.use();
        EmbeddingTest panel = new EmbeddingTest();
        JEditorPane results = AIStandIn.all(panel, JEditorPane.class).getFirst();

        panel.test();
        // Waits until the text holds the "China: " entry before reading the results.
        AIStandIn.waitFor(() -> results.getText().contains("China: "), 60_000);

        String text = results.getText();
        // The number of lines of the form "name: number" must equal the number of terms, and the
        // full text is shown on failure.
        assertEquals(panel.list.size(), text.lines().filter(l -> l.matches(".+: [0-9.]+")).count(), text);
        // The leading newline requires Rome's entry to begin a line that is not the first one.
        assertTrue(text.contains("\nRome: 0.0"), text);
        assertEquals(panel.list.size(), panel.results.size());
        // lines() returns -1 while the file can't be read, so the wait goes on instead of throwing
        // while the file is still being written.
        AIStandIn.waitFor(() -> Files.exists(plot) && lines(plot) == panel.list.size(), 60_000);
        // Each plot line must be two numbers, which may carry a sign or an exponent, followed by a
        // non-empty label.
        assertTrue(Files.readAllLines(plot).stream().allMatch(l -> l.matches("[-0-9.eE]+,[-0-9.eE]+,.+")), Files.readString(plot));
    }

    private static long lines(Path p)
    {
        // Any read error becomes -1, which never equals a term count.
        try { return Files.readAllLines(p).size(); } catch (Exception e) { return -1; }
    }
}
