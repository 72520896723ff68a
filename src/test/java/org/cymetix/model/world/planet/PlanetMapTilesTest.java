package org.cymetix.model.world.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;

import stubs.webservice.WebServiceStandIn;

/** The base map draws the .webp tiles of the tile server, here the stand-in that cymetix.server points at. */
class PlanetMapTilesTest
{
    @TempDir
    static Path data;

    static WebServiceStandIn service;

    @BeforeAll
    static void start(@TempDir Path user) throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        service = new WebServiceStandIn(0, data).start();
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());
    }

    @AfterAll
    static void stop()
    {
        // Cleared before stopping, so later code in the same JVM does not keep using an address
        // that no longer serves.
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    @Test
    void theMapDrawsItsTilesFromTheTileServer() throws Exception
    {
        GeorectifiedTiledLayer map = PlanetMap.EARTH.map();
        DisplayPosition dp = new DisplayPosition(new Coordinate(0.1, 0.1), CalendarDate.NOW, 2 * Math.PI / 2048);
        BufferedImage canvas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);

        // The first paint asks for the tiles; the layer calls back once they have arrived
        CountDownLatch arrived = new CountDownLatch(1);
        paint(map, dp, canvas, arrived::countDown);
        assertTrue(arrived.await(20, TimeUnit.SECONDS), "no tile arrived");

        // The tiles arrive one by one: paint again until the centre's tile is in
        Color centre = null;
        // Stops once red is within 12 of 222, or after 100 rounds. centre is null until the first
        // paint, and the first round does not sleep.
        for (int i = 0; i < 100 && (centre == null || Math.abs(centre.getRed() - 222) > 12); i++)
        {
            if (i > 0) Thread.sleep(100);
            paint(map, dp, canvas, () -> {});
            centre = new Color(canvas.getRGB(128, 128));
        }
        // The stand-in's plain land colour, within what lossy WebP changes
        assertEquals(222, centre.getRed(), 12);
        // The same tolerance of 12 as for red, applied to the other channels.
        assertEquals(214, centre.getGreen(), 12);
        assertEquals(190, centre.getBlue(), 12);
    }

    /**
     * A fresh Graphics for each paint, clipped to the whole canvas, so the layer paints all 256 by
     * 256 pixels. repaint::run passes the Runnable on as the layer's callback.
     */
    private static void paint(GeorectifiedTiledLayer map, DisplayPosition dp, BufferedImage canvas, Runnable repaint)
    {
        Graphics2D g = canvas.createGraphics();
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        map.paint(g, dp, repaint::run);
        g.dispose();
    }
}
