package org.cymetix.manager.resource.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        Files.createDirectories(data.resolve("project/3"));
        Files.writeString(data.resolve("project/3.json"), "{\"id\":3,\"title\":\"" + ROADS + "\",\"tags\":\"#tutorial\"}");
        Files.writeString(data.resolve("project/5.json"), "{\"id\":5,\"title\":\"" + AQUEDUCTS + "\",\"tags\":\"#expert\"}");
        Files.writeString(data.resolve("project/3/tutorial.json"),
            "[{\"title\":\"First steps\",\"src\":\"{\\\"tutorial\\\":[{\\\"title\\\":\\\"Find Rome\\\"},{\\\"title\\\":\\\"Follow the road\\\"}]}\"}]");
        service = new WebServiceStandIn(0, data).start();
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());
    }

    @AfterAll
    static void stop()
    {
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    @Test
    void theSubscribedProjectsMenuListsTheServiceProjectsByTitle() throws Exception
    {
        CompletableFuture<List<ProjectAssistant.ProjectMenuItem>> menu = new CompletableFuture<>();
        ProjectAssistant.createProjectsMenu(menu::complete);
        List<ProjectAssistant.ProjectMenuItem> items = menu.get(10, TimeUnit.SECONDS);
        assertEquals(List.of(AQUEDUCTS, ROADS), items.stream().map(i -> i.getProject().getTitle()).toList());
    }

    @Test
    void aProjectChosenByItsIdBringsItsTutorial() throws Exception
    {
        Project p = WebSite.getProject(3).orElseThrow();
        List<Tutorial> tutorials = p.getTutorials().get(10, TimeUnit.SECONDS);
        assertEquals("First steps", tutorials.get(0).getTitle());
        assertEquals(List.of("Find Rome", "Follow the road"), tutorials.get(0).steps().stream().map(s -> s.title).toList());
    }
}
