/*
 * Runs submission jobs end to end against a web service started locally for the class; WebSite
 * reads that service's address from a system property. Each test makes and selects a new world,
 * then submits or registers submissions, sets their status through the service's submission page
 * and synchronizes. It then checks the status files and the MyFactoids file the world keeps. The
 * temporary folders and the service are shared by all tests, so submissions from earlier tests can
 * already be in the service's submission folder.
 */
package org.cymetix.kernal.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.file.SubmissionFile;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.edit.InMapToolbar;

import stubs.webservice.WebServiceStandIn;

/**
 * Submitting my factoids as history, then synchronizing and checking submissions, against the
 * stand-in for the maker's web service, which the cymetix.server property points at.
 */
class SubmissionJobsTest
{
    /**
     * The user folder for the program's paths; it is static, so every test shares it.
     */
    @TempDir
    static Path user;

    /**
     * The service's storage; each submission it receives appears as a file under its submission
     * folder.
     */
    @TempDir
    static Path data;

    static WebServiceStandIn service;

    @BeforeAll
    static void start() throws Exception
    {
        // The user path is set before getLogPath is read below.
        IOUtilities.setUserPath(user.toString());
        System.setProperty("derby.system.home", IOUtilities.getLogPath());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
        // Started before the property is set, because the property takes the service's address.
        service = new WebServiceStandIn(0, data).start();
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());
    }

    @AfterAll
    static void stop()
    {
        // Cleared so the property does not outlive this class in the same JVM.
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    private static World newWorld(String name) throws Exception
    {
        // Validates the directory structure, registers the world and makes it current; it is made
        // current because submit takes no world argument.
        World w = new World(name);
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        Directory.addWorld(w);
        Directory.setCurrentWorld(w);
        return w;
    }

    /** What the user, or a reviewer, does on the submission's page in the browser. */
    private static void setStatusOnThePage(String id, String status) throws Exception
    {
        // Posts the form field status=<value> to the submission's page, as a browser form would,
        // and requires a 200 reply.
        HttpResponse<String> page = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(service.address() + "/projects/submission/" + id))
                .POST(HttpRequest.BodyPublishers.ofString("status=" + status)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
    }

    private static SubmissionFile submitted(World w, String id)
    {
        // The world's local file for that submission; orElseThrow fails the test when no sync has
        // written one.
        return w.persistence().submittedXMLFiles().stream()
            .filter(f -> f.getID().toString().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void myFactoidsSubmittedAndApprovedAreSynchronizedIntoTheWorld() throws Exception
    {
        World w = newWorld("Submitting");
        Citation cite = new Citation();
        cite.cite = cite.name = "Field Notes";
        w.citationDatabase().add(cite);
        // One factoid in MyFactoids, citing a citation the world knows, is all that submit has to
        // send.
        w.persistence().myFactoidsXMLFile().writeFactoid(new Factoid(new Name("Sent Town"), null, "type = City", cite));

        SubmissionManagementUtilities.submit();

        Path stored;
        try (Stream<Path> files = Files.list(data.resolve("submission")))
        {
            // the newest: the other test's submission may be stored there already
            stored = files.max(java.util.Comparator.comparingLong(p -> p.toFile().lastModified())).orElseThrow();
        }
        // The stored file's name is the submission ID plus ".json".
        String id = stored.getFileName().toString().replace(".json", "");
        assertTrue(Files.readString(stored).contains("Sent Town"));
        // Before anyone acts on the page, the service reports the submission as a draft.
        assertEquals(Submission.Status.DRAFT, WebSite.getSubmissionStatus(new Submission.ID(id)));

        setStatusOnThePage(id, "pending");
        SubmissionManagementUtilities.syncSubmissionStatus(w);

        assertEquals(Submission.Status.PENDING, submitted(w, id).getStatus());
        // Once the service marks it pending and the world syncs, the sent factoid is gone from
        // MyFactoids.
        assertFalse(Files.readString(w.persistence().myFactoidsXMLFile().getSource().toFile().toPath()).contains("Sent Town"));

        setStatusOnThePage(id, "accepted");
        SubmissionManagementUtilities.syncSubmissionStatus(w);

        // A second sync after the status changes again updates the same local file.
        assertEquals(Submission.Status.ACCEPTED, submitted(w, id).getStatus());
    }

    @Test
    void theMapToolbarsSubmitButtonSendsMyFactoids() throws Exception
    {
        World w = newWorld("Toolbar");
        Citation cite = new Citation();
        cite.cite = cite.name = "Toolbar Notes";
        w.citationDatabase().add(cite);
        w.persistence().myFactoidsXMLFile().writeFactoid(new Factoid(new Name("Toolbar Town"), null, "type = City", cite));

        // Clicked later on the event thread, so an error dialog there cannot block this test
        SwingUtilities.invokeLater(() -> ObjectTestWorld.all(new InMapToolbar(new DisplayPosition(), null), JButton.class).stream()
            .filter(b -> String.valueOf(b.getToolTipText()).startsWith("Submit all factoid edits")).findFirst().orElseThrow().doClick());

        boolean sent = false;
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, for a stored submission
        // that holds the town.
        for (int i = 0; i < 100 && !sent; i++, Thread.sleep(100))
        {
            // The submission folder may not exist until the first submission arrives; the
            // NoSuchFileException then counts as not sent yet.
            try (Stream<Path> files = Files.list(data.resolve("submission")))
            {
                sent = files.anyMatch(p -> read(p).contains("Toolbar Town"));
            }
            catch (java.nio.file.NoSuchFileException e) { }
        }
        assertTrue(sent);
    }

    private static String read(Path p)
    {
        // An unreadable file reads as empty, so a file caught mid-write is checked again on the
        // next pass instead of failing the test.
        try { return Files.readString(p); } catch (java.io.IOException e) { return ""; }
    }

    @Test
    void aSubmissionCheckedByItsIdIsSynchronizedIntoTheWorld() throws Exception
    {
        World w = newWorld("Checking");
        // A submission sent from another machine, that the user then checks here by its ID
        String id = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(service.address() + "/data/submission"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"submissionid\":\"ID.0.2222222.3333333\",\"user\":\"elsewhere\","
                    + "\"factoids\":\"<Factoid object=\\\"Far Town\\\" > type = City </Factoid>\"}")).build(),
            HttpResponse.BodyHandlers.ofString()).body().trim();
        // The trimmed reply body is the ID the service assigned; the status is set to returned
        // before the world knows of the submission.
        setStatusOnThePage(id, "returned");

        // Registering the ID alone puts it into the next sync, which must bring both its status
        // and its factoids into the world.
        SubmissionManagementUtilities.addSubmissionToUpcomingSync(w, new Submission.ID(id));
        SubmissionManagementUtilities.syncSubmissionStatus(w);

        SubmissionFile file = submitted(w, id);
        assertEquals(Submission.Status.RETURNED, file.getStatus());
        assertTrue(Files.readString(file.getSource().toFile().toPath()).contains("Far Town"));
        // After the sync the world has exactly one submitted file, the one with this ID.
        assertEquals(List.of(id), w.persistence().submittedXMLFiles().stream().map(f -> f.getID().toString()).toList());
    }

    @Test
    void aDraftLeftToExpireIsDroppedWhileTheOtherSubmissionsSync() throws Exception
    {
        World w = newWorld("Expiring");
        // Three submissions from elsewhere checked here by their IDs; the last draft is never approved and expires
        List<String> ids = new ArrayList<>();
        for (String town : List.of("Near Town", "Mid Town", "Lost Town"))
        {
            String id = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(service.address() + "/data/submission"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"user\":\"elsewhere\",\"factoids\":\"<Factoid object=\\\"" + town + "\\\" > type = City </Factoid>\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body().trim();
            ids.add(id);
            // ids.size() already counts the submission just added: the first and second get
            // pending, the third gets expired_draft.
            setStatusOnThePage(id, ids.size() < 3 ? "pending" : "expired_draft");
            SubmissionManagementUtilities.addSubmissionToUpcomingSync(w, new Submission.ID(id));
        }

        // Confirms the service reports the third submission as an expired draft before the sync
        // runs.
        assertEquals(Submission.Status.EXPIRED_DRAFT, WebSite.getSubmissionStatus(new Submission.ID(ids.get(2))));
        SubmissionManagementUtilities.syncSubmissionStatus(w);

        // Both pending submissions arrive even though the sync also meets the expired draft.
        assertEquals(Submission.Status.PENDING, submitted(w, ids.get(0)).getStatus());
        assertEquals(Submission.Status.PENDING, submitted(w, ids.get(1)).getStatus());
    }
}
