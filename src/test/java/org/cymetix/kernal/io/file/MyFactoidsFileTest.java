/*
 * Tests the world's MyFactoids file and the XML factoid reader and writers around it. Most tests
 * make and select a new world and write factoids through the engine or the file. They then read
 * the file back as text, or through XMLFactoidReader with listeners for voids and notes. Other
 * tests place submission files by hand in status folders and check what submittedXMLFiles and
 * syncWithSubmission make of them, or grow a file with the mapped writer. All tests share one
 * temporary user folder.
 */
package org.cymetix.kernal.io.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.operation.XMLFactoidReader;
import org.cymetix.kernal.io.operation.XMLFactoidWriter_MMB;

/**
 * The user's factoid file: what the engine writes into it, what a void takes out of it, and what a
 * confirmed submission takes out of it.
 */
class MyFactoidsFileTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void paths() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        // As the program's start does, so the database's log lands in the user's logs folder
        System.setProperty("derby.system.home", IOUtilities.getLogPath());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
    }

    /** The citation of the test's edits, known to the current world. */
    private static Citation cite()
    {
        // Adds a new Citation to the current world on every call, so it must follow newWorld; two
        // calls add two objects with the same cite and name.
        Citation c = new Citation();
        c.cite = "Field Notes";
        c.name = "Field Notes";
        Directory.getCurrentWorld().citationDatabase().add(c);
        return c;
    }

    private static World newWorld(String name) throws Exception
    {
        World w = new World(name);
        // The tests write into factoids folders such as pending and partially_accepted without
        // creating them, so they rely on this call.
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        Directory.addWorld(w);
        Directory.setCurrentWorld(w);
        return w;
    }

    private static String myFactoids(World w) throws Exception
    {
        // Reads the file as plain text so that tests can search it for names.
        return Files.readString(w.persistence().myFactoidsXMLFile().getSource().toFile().toPath());
    }

    @Test
    void voidingAUsersFactoidTakesItOutOfTheFile() throws Exception
    {
        World w = newWorld("Voided Edits");
        Name name = new Name("Gone Town");
        Factoid type = new Factoid(name, null, "type = City", cite());
        // The object is created from its type factoid; proposing that factoid as the user then
        // writes it into MyFactoids.
        RRObject o = w.engine().create(name, RRObjectType.lookupFromFactoidList(List.of(type)));
        w.engine().propose(o, type, w.userAgent());
        assertTrue(myFactoids(w).contains("Gone Town"));

        // A Void of the same factoid, proposed by the user, is what takes the line out.
        w.engine().propose(o, new org.cymetix.api.data.Void(type), w.userAgent());

        // The file's text is the failure message, to show what was left.
        assertFalse(myFactoids(w).contains("Gone Town"), myFactoids(w));
    }

    @Test
    void voidingABaselineFactoidWithAnAmpersandIsReadBack() throws Exception
    {
        World w = newWorld("Voided Baseline");
        Name name = new Name("Harbour Town");
        Factoid type = new Factoid(name, null, "type = City", cite());
        RRObject o = w.engine().create(name, RRObjectType.lookupFromFactoidList(List.of(type)));
        w.engine().propose(o, type, w.userAgent());
        // The baseline factoid itself is never written here; only its void is, so the file gets a
        // void whose text holds an ampersand.
        Factoid baseline = new Factoid(name, CalendarDate.fromString2("100"), "built by [Smith & Sons]", cite(), World.BASELINE_SOURCE);

        w.engine().propose(o, new org.cymetix.api.data.Void(baseline), w.userAgent());

        List<org.cymetix.api.data.Void> voids = new ArrayList<>();
        try (XMLFactoidReader reader = new XMLFactoidReader(w.persistence().myFactoidsXMLFile().getSource()))
        {
            // Collects each void the reader meets; factoids read alongside are ignored.
            reader.addVoidReadListener(voids::add);
            while (reader.hasMoreFactoids()) reader.readFactoid();
        }
        assertEquals(1, voids.size(), myFactoids(w));
        // The snippet must start with the ampersand as written, so it was escaped on write and
        // unescaped on read.
        assertTrue(voids.get(0).getFactoidSnippet().startsWith("built by [Smith & Sons]"), voids.get(0).getFactoidSnippet());
    }

    @Test
    void aFactoidCitingATitleInQuotesReadsBackFromTheFile() throws Exception
    {
        World w = newWorld("Quoted Edits");
        Citation c = new Citation();
        // The cite holds double quotes, which must survive being written to the XML file and read
        // back.
        c.cite = c.name = "Smith, \"Old Roads\"";
        w.citationDatabase().add(c);
        w.persistence().myFactoidsXMLFile().writeFactoid(new Factoid(new Name("Quoted Town"), null, "type = City", c));

        try (XMLFactoidReader reader = new XMLFactoidReader(w.persistence().myFactoidsXMLFile().getSource()))
        {
            // readFactoid can return an empty result, so reading goes on until the first factoid
            // or the end of the file.
            Optional<Factoid> read = Optional.empty();
            while (read.isEmpty() && reader.hasMoreFactoids()) read = reader.readFactoid();
            assertEquals(c.cite, read.orElseThrow().citation.cite);
        }
    }

    @Test
    void aSubmissionTakesOutOnlyWhatItHolds() throws Exception
    {
        World w = newWorld("Submitted Edits");
        MyFactoidsFile my = w.persistence().myFactoidsXMLFile();
        my.writeFactoid(new Factoid(new Name("Sent Town"), null, "type = City", cite()));
        my.writeFactoid(new Factoid(new Name("Kept Town"), null, "type = City", cite()));

        Submission.ID id = new Submission.ID("ID.0.1234567.7654321");
        // A submission file placed by hand in factoids/pending, named from the ID and holding only
        // Sent Town.
        File pending = new File(w.persistence().source().toFile(), "factoids/pending/" + id.toFilename());
        Files.writeString(pending.toPath(), """
                <?xml version="1.0" encoding="UTF-8" ?>
                <Root>
                    <Factoid object="Sent Town" cite="Field Notes" > type = City </Factoid>
                </Root>
                """);
        // The hand-placed file is the world's only submitted file, so it comes first.
        SubmissionFile submission = w.persistence().submittedXMLFiles().get(0);

        // The 1 matches the one factoid the submission holds and the file loses; Kept Town is not
        // in the submission and stays.
        assertEquals(1, my.syncWithSubmission(submission));
        assertFalse(myFactoids(w).contains("Sent Town"));
        assertTrue(myFactoids(w).contains("Kept Town"));
    }

    @Test
    void everySubmissionStatusHasItsFolder() throws Exception
    {
        World w = newWorld("Statuses");
        File factoids = new File(w.persistence().source().toFile(), "factoids");

        Submission.ID id = new Submission.ID("ID.0.1234567.1111111");
        // The folder a file sits in gives its status: a file in partially_accepted reads as
        // PARTIALLY_ACCEPTED.
        Files.writeString(new File(factoids, "partially_accepted/" + id.toFilename()).toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Root>\n</Root>\n");

        List<SubmissionFile> files = w.persistence().submittedXMLFiles();
        assertEquals(1, files.size());
        assertEquals(Submission.Status.PARTIALLY_ACCEPTED, files.get(0).getStatus());
    }

    @Test
    void aLinkReachesTheNoteListenerAsItsOwnNote() throws Exception
    {
        // One Note and one Link, in that order.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Root>\n<Note>first</Note>\n<Link>see the harbour map</Link>\n</Root>\n";
        List<Note> notes = new ArrayList<>();
        try (XMLFactoidReader reader = new XMLFactoidReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))))
        {
            reader.addNoteReadListener(notes::add);
            while (reader.hasMoreFactoids()) reader.readFactoid();
        }
        // Both reach the note listener in document order, each as its own Note.
        assertEquals(List.of("first", "see the harbour map"), notes.stream().map(Note::getText).toList());
    }

    @Test
    void theMappedWriterKeepsWritingPastItsFirstMapping() throws Exception
    {
        File file = user.resolve("mapped.xml").toFile();
        Files.writeString(file.toPath(), "<Root>\n</Root>\n");
        XMLFactoidWriter_MMB writer = new XMLFactoidWriter_MMB(new Source(file));
        // 400 factoids grow the file far past its starting two lines.
        for (int i = 0; i < 400; i++)
            writer.writeFactoid(new Name("Town " + i), null, "type = City", "Field Notes", null);

        String text = Files.readString(file.toPath());
        int last = text.indexOf("\"Town 399\"");
        // The last town is present, and the closing tag still follows it.
        assertTrue(last > 0 && text.indexOf("</Root>") > last);
    }
}
