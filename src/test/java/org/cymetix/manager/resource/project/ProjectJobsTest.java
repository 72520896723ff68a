/*
 * Serves project files from a temporary folder through WebServiceStandIn and points WebSite at it
 * by setting the server system property. It then checks what ProjectAssistant's menu and
 * WebSite.getProject read back. start() writes the files and sets the property before any test,
 * and stop() clears it after all of them. The last test opens a project file through
 * ApplicationFrame.initialize. It finds the tutorial overlay among the display's controls and
 * presses its buttons, matched by tooltip, on the event thread, reading the step title from its
 * HTML label.
 */
package org.cymetix.manager.resource.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.world.Project;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.overlay.TutorialOverlayLayer;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.api.world.Tutorial;
import org.cymetix.kernal.server.WebSite;

import stubs.webservice.WebServiceStandIn;

/**
 * The project jobs (the subscribed projects menu, a project chosen by its id, its tutorial) against
 * the stand-in for the maker's web service, which the cymetix.server property points at.
 */
class ProjectJobsTest
{
    @TempDir
    static Path data;

    static WebServiceStandIn service;

    /** Titles of their own each run, so the copy of the list kept from an earlier run can't stand in for the service's */
    static final String ROADS = "Roman roads " + System.nanoTime(), AQUEDUCTS = "Aqueducts " + System.nanoTime();

    @BeforeAll
    static void start() throws Exception
    {
        // Creates both the project folder and project 3's own subfolder, which holds its tutorial
        // file.
        Files.createDirectories(data.resolve("project/3"));
        Files.writeString(data.resolve("project/3.json"), "{\"id\":3,\"title\":\"" + ROADS + "\",\"tags\":\"#tutorial\"}");
        Files.writeString(data.resolve("project/5.json"), "{\"id\":5,\"title\":\"" + AQUEDUCTS + "\",\"tags\":\"#expert\"}");
        // One tutorial whose "src" is itself JSON stored as a string. It is escaped twice, once
        // for Java and once for the outer JSON, and holds the two steps checked below.
        Files.writeString(data.resolve("project/3/tutorial.json"),
            "[{\"title\":\"First steps\",\"src\":\"{\\\"tutorial\\\":[{\\\"title\\\":\\\"Find Rome\\\"},{\\\"title\\\":\\\"Follow the road\\\"}]}\"}]");
        service = new WebServiceStandIn(0, data).start();
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());
    }

    @AfterAll
    static void stop()
    {
        // Cleared before the stop, so later code in the same JVM does not reach the stopped
        // service through the property.
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    @Test
    void theSubscribedProjectsMenuListsTheServiceProjectsByTitle() throws Exception
    {
        CompletableFuture<List<ProjectAssistant.ProjectMenuItem>> menu = new CompletableFuture<>();
        // The menu comes back through a callback, so a future turns it into a value the test waits
        // on for up to 10 seconds.
        ProjectAssistant.createProjectsMenu(menu::complete);
        List<ProjectAssistant.ProjectMenuItem> items = menu.get(10, TimeUnit.SECONDS);
        // Aqueducts (id 5) is listed before Roman roads (id 3), so the expected order follows the
        // titles, not the ids.
        assertEquals(List.of(AQUEDUCTS, ROADS), items.stream().map(i -> i.getProject().getTitle()).toList());
    }

    @Test
    void aProjectChosenByItsIdBringsItsTutorial() throws Exception
    {
        // An empty Optional fails the test here.
        Project p = WebSite.getProject(3).orElseThrow();
        List<Tutorial> tutorials = p.getTutorials().get(10, TimeUnit.SECONDS);
        assertEquals("First steps", tutorials.get(0).getTitle());
        // The step titles come from parsing the tutorial's "src" string.
        assertEquals(List.of("Find Rome", "Follow the road"), tutorials.get(0).steps().stream().map(s -> s.title).toList());
    }

    /** The open tutorial overlays of the main window. */
    private static List<TutorialOverlayLayer> overlays() throws Exception
    {
        List<TutorialOverlayLayer> found = new ArrayList<>();
        // The display's controls are read on the event thread; invokeAndWait returns only once the
        // list is filled.
        SwingUtilities.invokeAndWait(() -> ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer()
                .getWorldControls(TutorialOverlayLayer.class).forEach(c -> found.add((TutorialOverlayLayer) c)));
        return found;
    }

    private static String title(TutorialOverlayLayer overlay)
    {
        // The step title is the label whose text begins with "<html><body>". The test fails when
        // no such label exists.
        return ObjectTestWorld.all(overlay, JLabel.class).stream().map(JLabel::getText)
                .filter(t -> t != null && t.startsWith("<html><body>")).findFirst().orElseThrow();
    }

    private static void press(TutorialOverlayLayer overlay, String tooltipStart) throws Exception
    {
        // Buttons are matched by the start of their tooltip and clicked on the event thread.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(overlay, AbstractButton.class).stream()
                .filter(b -> b.getToolTipText() != null && b.getToolTipText().startsWith(tooltipStart)).findFirst().orElseThrow().doClick());
    }

    @Test
    void aProjectFileOnTheCommandLineOpensItsTutorialOverlayAndSteps(@TempDir Path user) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the tutorial overlay needs the main window");
        // The world named in the project file must exist before the file is opened.
        World world = ObjectTestWorld.open(user, "Tutorial World");
        Path file = Files.writeString(user.resolve("roads.rrproject"), """
                {"world": "Tutorial World", "tutorial": [
                  {"title": "Find Rome", "description": "Zoom to Italy."},
                  {"title": "Follow the road", "description": "Select the Via Appia."}]}
                """);

        // The project file path is the only command-line argument.
        ApplicationFrame.initialize(new CommandLineParameters(new String[] { file.toString() }));
        TutorialOverlayLayer overlay = null;
        // Tries up to 50 times, sleeping 100 ms after each miss, so it gives up after about 5
        // seconds.
        for (int i = 0; i < 50 && overlay == null; i++, Thread.sleep(100)) overlay = overlays().stream().findFirst().orElse(null);
        assertEquals(world, overlay.tutorial().world());
        assertEquals("<html><body>Find Rome", title(overlay));

        // Next, then prior, must come back to the first step.
        press(overlay, "Go to the next");
        assertEquals("<html><body>Follow the road", title(overlay));
        press(overlay, "Go to the prior");
        assertEquals("<html><body>Find Rome", title(overlay));

        press(overlay, "Cancel this tutorial");
        // Cancelling takes the overlay off the display.
        assertFalse(overlays().contains(overlay));
    }
}
