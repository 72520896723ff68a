/*
 * Creates a city with a location and a population at a fixed date and reads the street-map data
 * from its state. The first test draws the city twice at about 13 m a pixel: once with inferred
 * streets and buildings hidden and once with them shown, switching global render policies and
 * restoring them afterwards. It checks that the virtual neighborhoods are densest at the centre,
 * cover every quarter of the image, and add many opaque pixels when streets are shown. The second
 * test adds one explicit neighborhood to fresh data and checks that it comes first and that no
 * virtual neighborhood is centred inside it.
 */
package org.cymetix.model.world.route.relationship;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldEngine;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.BooleanPolicy;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.AnimationAssistant;
import org.cymetix.manager.display.render2d.LabelAssistant;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A city's street map: virtual neighborhoods generated from its population and drawn with their
 * streets and buildings when the map is zoomed in.
 */
class StreetMapDataTest {

    @TempDir
    static Path home;

    /**
     * Shared by the factoids, both renders and the octagon, so every part refers to the same date
     * and place.
     */
    private static final CalendarDate DATE = new CalendarDate.Editable(1900, 6, 1).toFixedDate();
    private static final Coordinate CENTER = new Coordinate(Math.toRadians(48.0), Math.toRadians(11.5));

    @BeforeAll
    static void folders() throws Exception {
        IOUtilities.setUserPath(home.resolve("user").toString());
        IOUtilities.setInstalledPath(home.resolve("installed").toString());
    }

    /**
     * Each call creates a new city, so the two tests use different names. The save and add
     * policies are turned off before the object is created.
     */
    private static RRObject city(String name, long population) {
        WorldEngine engine = Directory.getCurrentWorld().engine();
        engine.setPolicyToSave(false);
        engine.setPolicyToAdd(false);
        RRObject o = engine.create(new Name(name), City.TYPE);
        engine.propose(o, List.of(
                new Factoid(o.name(), DATE, "[Territory] has location = " + CENTER.toFactoidFormat(), Citation.lookup("Test")),
                new Factoid(o.name(), DATE, "[Population] has population = " + population, Citation.lookup("Test"))),
                Agent.getSuperUser());
        return o;
    }

    @Test
    void zoomedInCityDrawsItsGeneratedNeighborhoods() {
        // A population of 500000, which the test expects to yield several neighborhoods.
        RRObject o = city("Streetmaptown", 500000);

        // The order does not matter: render restores the policies after each call.
        BufferedImage plain = render(o, false);
        BufferedImage streets = render(o, true);

        StreetMapData data = o.stateOn(DATE).relationship(StreetMapData.class);
        assertNotNull(data);
        List<StreetMapData.Neighborhood> neighborhoods = data.getNeighborhoods();
        assertTrue(neighborhoods.size() > 1, "a city of 500000 gets several neighborhoods");
        neighborhoods.forEach(n -> assertInstanceOf(StreetMapData.VirtualNeighborhood.class, n));
        assertFalse(data.hasExplicitNeighborhoods());
        // The centre is the densest part, so its blocks are drawn as a regular grid.
        StreetMapData.Neighborhood central = neighborhoods.get(0);
        assertTrue(central.region.contains(CENTER));
        assertTrue(neighborhoods.stream().allMatch(n -> n.density <= central.density));

        // The neighborhoods fill the city on every side of its centre, not just its outline.
        for (Rectangle quarter : List.of(new Rectangle(0, 0, 200, 200), new Rectangle(200, 0, 200, 200),
                new Rectangle(0, 200, 200, 200), new Rectangle(200, 200, 200, 200))) {
            // Alpha of at least 1 counts any pixel that is not fully transparent; each quarter
            // needs more than 30000 of its 40000 pixels.
            assertTrue(count(plain, quarter, 1) > 200 * 200 * 3 / 4, "neighborhoods in " + quarter);
        }
        // Their streets and buildings show once inferred ones are shown.
        Rectangle all = new Rectangle(0, 0, 400, 400);
        // A threshold of 40 ignores faint pixels, and showing streets and buildings must add more
        // than 1000 pixels over the plain render.
        assertTrue(count(streets, all, 40) > count(plain, all, 40) + 1000);
    }

    /** Draws the city at about 13 m a pixel, where a 300 m block is over 20 px wide. */
    private static BufferedImage render(RRObject o, boolean showInferred) {
        // 2e-6 times an Earth radius of about 6371 km is about 12.7 m, the 13 m a pixel of the
        // comment above.
        DisplayPosition dp = new DisplayPosition(CENTER, DATE, 2e-6);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        MapGraphics map = new MapGraphics(dp, g, new Rectangle(0, 0, 400, 400), new AnimationAssistant(), new LabelAssistant());
        // Inferred streets and buildings are drawn once the user chooses to show them.
        BooleanPolicy streets = RenderPolicy.getPolicyToShowInferredObjectOfType(Road.TYPE);
        BooleanPolicy buildings = RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE);
        // The policies are global, so their values are saved and restored in finally. That way the
        // other render and later tests see the original settings even when rendering throws.
        boolean streetsBefore = streets.isPolicy(), buildingsBefore = buildings.isPolicy();
        try {
            streets.setPolicy(showInferred);
            buildings.setPolicy(showInferred);
            o.type().renderer().render(o, false, map);
        } finally {
            streets.setPolicy(streetsBefore);
            buildings.setPolicy(buildingsBefore);
            g.dispose();
        }
        return image;
    }

    /** Pixels in the area whose opacity is at least the given alpha. */
    private static int count(BufferedImage image, Rectangle area, int alpha) {
        // Counts pixels whose alpha byte is at least the threshold. The area must lie inside the
        // image, because getRGB throws outside it.
        int n = 0;
        for (int x = area.x; x < area.x + area.width; x++)
            for (int y = area.y; y < area.y + area.height; y++)
                if ((image.getRGB(x, y) >>> 24) >= alpha) n++;
        return n;
    }

    @Test
    void explicitNeighborhoodTakesThePlaceOfTheVirtualOnesUnderIt() {
        RRObject o = city("Explicitville", 500000);
        // A small octagon around the centre that serves as the explicit neighborhood's region.
        Region.Editable old = new Region.Editable().resetBorderToOctagon(CENTER, 0.0002);
        StreetMapData.Neighborhood oldTown = new StreetMapData.Neighborhood(new Name("Old Town"), CENTER, old,
                30000, 0.3, false, new StreetMapData.LandUsage());

        // Built directly from the city, population and date rather than read from the city's
        // state, so only the one explicit neighborhood is added.
        StreetMapData data = new StreetMapData(o, 500000, DATE);
        data.addNeighborhood(oldTown);

        List<StreetMapData.Neighborhood> neighborhoods = data.getNeighborhoods();
        assertTrue(data.hasExplicitNeighborhoods());
        // Identity check: the explicit neighborhood itself must come first, ahead of the generated
        // ones.
        assertSame(oldTown, neighborhoods.get(0));
        assertTrue(neighborhoods.size() > 1);
        // Everything after the explicit neighborhood must be virtual and centred outside its
        // octagon.
        for (StreetMapData.Neighborhood n : neighborhoods.subList(1, neighborhoods.size())) {
            assertInstanceOf(StreetMapData.VirtualNeighborhood.class, n);
            assertFalse(old.contains(n.center), "no virtual neighborhood is centred in the old town");
        }
    }
}
