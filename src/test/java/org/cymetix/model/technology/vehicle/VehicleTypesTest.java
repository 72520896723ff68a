/*
 * Runs each of eight vehicle and unit types through the same steps. It checks that a lookup by the
 * type's full class name returns the same instance. It creates an object of the type, gives it a
 * location through a factoid at a fixed date, and draws it as selected into a transparent 200 by
 * 200 image. Opaque pixels must appear within 30 px of the point the map computes for that
 * location. The engine's save and add policies are turned off before any object is created.
 */
package org.cymetix.model.technology.vehicle;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.api.agent.Agent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldEngine;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.AnimationAssistant;
import org.cymetix.manager.display.render2d.LabelAssistant;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The vehicle and unit types that saved worlds name: each is found by its full class name, and an
 * object of it, placed by a factoid, is drawn on the map at the factoid's date.
 */
class VehicleTypesTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void folders() throws Exception {
        IOUtilities.setUserPath(home.resolve("user").toString());
        IOUtilities.setInstalledPath(home.resolve("installed").toString());
    }

    private static final List<RRObjectType> TYPES = List.of(Archer.TYPE, Armor.TYPE, Artillery.TYPE,
            Battery.TYPE, BomberPlane.TYPE, CargoPlane.TYPE, Car.TYPE, Cavalry.TYPE);

    @Test
    void eachTypeIsCreatedAndDrawnAtItsPlace() {
        World world = Directory.getCurrentWorld();
        WorldEngine engine = world.engine();
        engine.setPolicyToSave(false);
        engine.setPolicyToAdd(false);
        // The same fixed date is used for the factoid, the existence check and the display
        // position.
        CalendarDate date = new CalendarDate.Editable(1944, 6, 6).toFixedDate();
        // Degrees are converted to radians for Coordinate.
        Coordinate place = new Coordinate(Math.toRadians(49.3), Math.toRadians(-0.6));

        for (RRObjectType type : TYPES) {
            String className = type.getClass().getName();
            // A saved world names the type by its full class name.
            assertSame(type, RRObjectType.lookup(className));

            // Putting the short name in the object's name gives each type its own object.
            RRObject o = engine.create(new Name("Test " + type.shortName()), type);
            // A single location factoid for the date, cited as "Test" and proposed as the super
            // user.
            engine.propose(o, List.of(new Factoid(o.name(), date,
                    "[Movement] has location = " + place.toFactoidFormat(), Citation.lookup("Test"))),
                    Agent.getSuperUser());
            assertTrue(o.existsOn(date), className);

            DisplayPosition dp = new DisplayPosition(place, date, DisplayPosition.getZoomFromTileZoomLevel(16));
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            MapGraphics map = new MapGraphics(dp, g, new Rectangle(0, 0, 200, 200), new AnimationAssistant(), new LabelAssistant());
            // Visibility is checked first; without it, an empty image would not say why the object
            // was missing.
            assertTrue(o.type().renderer().isVisible(o, map), className);
            // Drawn as selected, so its place is ringed whatever its icon looks like.
            o.type().renderer().render(o, true, map);
            g.dispose();

            // Map points are counted from the window's centre.
            Point p = map.getPointForCoordinate(place);
            // Shifts by half the 200 px image to get image coordinates; for example, a point at
            // (-5, 3) from the centre becomes (95, 103).
            p.translate(100, 100);
            assertTrue(paintedNear(image, p, 30), className + " is drawn at its place");
        }
    }

    /**
     * Scans the square from p minus radius up to, but not including, p plus radius, clipped to the
     * image. It returns on the first pixel with nonzero alpha, and a new ARGB image starts fully
     * transparent. With p at (100, 100) and radius 30, x and y each run from 70 to 129.
     */
    private static boolean paintedNear(BufferedImage image, Point p, int radius) {
        for (int x = Math.max(0, p.x - radius); x < Math.min(image.getWidth(), p.x + radius); x++) {
            for (int y = Math.max(0, p.y - radius); y < Math.min(image.getHeight(), p.y + radius); y++) {
                if ((image.getRGB(x, y) >>> 24) != 0) return true;
            }
        }
        return false;
    }
}
