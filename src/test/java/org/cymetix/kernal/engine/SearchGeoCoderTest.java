/*
 * Starts a WebServiceStandIn on a free port over a temporary data folder and points
 * WebSite.SERVER_PROPERTY at it for the whole class. The test writes a places file the service
 * answers from, then geocodes a name unique to this run through Search.usingGeoCoder. Only the
 * matching entry may come back, with its latitude converted to radians.
 */
package org.cymetix.kernal.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.world.SearchResult;
import org.cymetix.kernal.server.WebSite;

import stubs.webservice.WebServiceStandIn;

/** Geocoding in search, against the stand-in for the maker's web service. */
class SearchGeoCoderTest
{
    @TempDir
    static Path data;

    static WebServiceStandIn service;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system pick a free port; address() then gives the URL that is put in the
        // property.
        service = new WebServiceStandIn(0, data).start();
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());
    }

    @AfterAll
    static void stop()
    {
        // The property is cleared before the service stops, so later tests in the same JVM do not
        // reach a closed server.
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    @Test
    void searchTextIsGeocodedByTheService() throws Exception
    {
        // A name of its own each run, so no answer cached by an earlier run can stand in for the service's
        String place = "Lutetia" + System.nanoTime();
        Files.createDirectories(data.resolve("geocode"));
        // A second place that does not match shows the service filters by the query rather than
        // returning every entry.
        Files.writeString(data.resolve("geocode/places.json"),
            "[{\"name\":\"" + place + "\",\"altNames\":\"Paris\",\"sourceId\":7,\"latitude\":48.85,\"longitude\":2.35},"
            + "{\"name\":\"Londinium\",\"altNames\":\"London\",\"sourceId\":8,\"latitude\":51.5,\"longitude\":-0.1}]");

        // The timeout makes a hung request fail the test after ten seconds instead of blocking the
        // run.
        List<? extends SearchResult> results = Search.usingGeoCoder(place).get(10, TimeUnit.SECONDS).toList();

        assertEquals(1, results.size());
        SearchResult.LocationResult found = (SearchResult.LocationResult) results.get(0);
        assertEquals(place, found.name);
        // The file holds degrees and the result radians: 48.85 degrees is about 0.8526 radians,
        // compared within 1e-9.
        assertEquals(Math.toRadians(48.85), found.location.latitude, 1e-9);
    }
}
