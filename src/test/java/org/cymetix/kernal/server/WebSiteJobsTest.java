/*
 * Checks WebSite's web service calls against a local service started in start(), which keeps its
 * files in the temp folder data. SERVER_PROPERTY is pointed at that service's address before any
 * test runs. Each test either seeds files into data for WebSite to fetch (the highlights), or
 * looks in data for what a WebSite call left there (checkin.log, dialog drafts). After all tests
 * the property is cleared and the service is stopped.
 */
package org.cymetix.kernal.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.world.Highlight;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;

import stubs.webservice.WebServiceStandIn;

/**
 * The web service jobs of WebSite (highlights, draft assets, check-in, chat dialogs) against the stand-in for the
 * maker's web service, which the cymetix.server property points at.
 */
class WebSiteJobsTest
{
    @TempDir
    static Path data;

    @TempDir
    static Path user;

    static WebServiceStandIn service;

    @BeforeAll
    static void start() throws Exception
    {
        // The program's user files go to the second temp folder, apart from the service's data
        // folder.
        IOUtilities.setUserPath(user.toString());
        service = new WebServiceStandIn(0, data).start();
        // The property is set only after the service has started, using the address the service
        // reports, so every WebSite call in the tests reaches it.
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());
    }

    @AfterAll
    static void stop()
    {
        // System properties belong to the whole JVM, so the property is cleared before the service
        // stops. Later test classes then don't pick up an address that no longer answers.
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    @Test
    void highlightsAndTheirTagsComeFromTheService() throws Exception
    {
        Files.createDirectories(data.resolve("highlight"));
        Files.writeString(data.resolve("highlight/1.json"), "{\"id\":1,\"title\":\"Rome\",\"tags\":\"ancient city\"}");
        Files.writeString(data.resolve("highlight/2.json"), "{\"id\":2,\"title\":\"Paris\",\"tags\":\"city modern\"}");

        CompletableFuture<List<Highlight>> remote = new CompletableFuture<>();
        // getHighlights answers through its callback rather than returning, so the future collects
        // the list and the test waits up to 10 seconds for it.
        WebSite.getHighlights(null, remote::complete);
        assertEquals(List.of("Rome", "Paris"), remote.get(10, TimeUnit.SECONDS).stream().map(h -> h.title).toList());

        // Tags are the space-separated words of each highlight's tags, listed once each. For
        // example, "city" appears in both "ancient city" and "city modern" but shows up a single
        // time among the three.
        assertEquals(List.of("ancient", "city", "modern"), WebSite.getHighlightTags(null));

    }

    @Test
    void aDraftAssetUploadedComesBackByItsCode() throws Exception
    {
        Path map = user.resolve("old map.png");
        // The image is 30 by 20 and its file name has a space in it. A width of 30 coming back
        // shows that the same image made the round trip.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", map.toFile());

        String code = WebSite.uploadDraftAsset(new Source(map.toString()));

        CompletableFuture<BufferedImage> asset = new CompletableFuture<>();
        // The asset is fetched by the code that the upload returned, prefixed with "asset/", and
        // the callback delivers the decoded image.
        WebSite.getAsset("asset/" + code, (id, image) -> asset.complete(image));
        assertEquals(30, asset.get(10, TimeUnit.SECONDS).getWidth());
    }

    @Test
    void checkInReportsTheLaunchWithTheAppID() throws Exception
    {
        // checkIn returns before the service has written its log, so the loop polls up to 100
        // times at 50 ms, 5 seconds in all. If the log is still missing after that, readString
        // throws.
        WebSite.checkIn();
        Path log = data.resolve("checkin.log");
        for (int i = 0; i < 100 && !Files.exists(log); i++)
            Thread.sleep(50);
        assertTrue(Files.readString(log).contains(AppID.get() + " launch"));
    }

    @Test
    void aSubmittedDialogDraftOnceApprovedIsAChatDialog() throws Exception
    {
        assertFalse(WebSite.hasChatDialog("Joan of Arc"));

        WebSite.submitDialog("{\"lines\":[\"I am Joan.\"]}", "Joan of Arc", "female");

        // The user approves the draft on the page the program opens in the browser
        Path name;
        // Each draft that the service keeps has a ".name" file holding the character's name. That
        // file's name without ".name" is the draft id used in the approval request.
        try (Stream<Path> drafts = Files.list(data.resolve("dialog/drafts")))
        {
            name = drafts.filter(f -> f.toString().endsWith(".name")).findFirst().orElseThrow();
        }
        assertEquals("Joan of Arc", Files.readString(name));
        String draftid = name.getFileName().toString().replace(".name", "");
        // The approval is sent straight to the service's admin path as a form body, which is what
        // the browser page would otherwise do. Only after this does the draft become a chat
        // dialog.
        HttpResponse<String> approved = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(service.address() + "/projects/admin/dialog"))
                .POST(HttpRequest.BodyPublishers.ofString("draftid=" + draftid)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, approved.statusCode());

        assertTrue(WebSite.hasChatDialog("Joan of Arc"));
        // The text is trimmed, so whitespace that the service adds around the stored dialog
        // doesn't fail the comparison.
        assertEquals("{\"lines\":[\"I am Joan.\"]}", WebSite.getChatDialog("Joan of Arc").trim());
    }
}
