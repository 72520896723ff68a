/*
 * Starts an HTTP server on the loopback address that answers tile paths with a 256-pixel PNG, a
 * 500 error page or a 404, chosen by how the path ends, and a WMS endpoint that records its query
 * and always returns a PNG. The tests build TileService instances against it, either directly from
 * an XYZ template or through DataSource.fromSource and the layer that source creates. They wait on
 * each tile future for at most ten seconds. The server, its base address and the last WMS query
 * are static state shared by all the tests.
 */
package org.cymetix.manager.display.render2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tiles are fetched through IOUtilities.loadURLAsImage from a server on this machine; a missing
 * tile must be told apart from a failing server by the "HTTP &lt;code&gt; " start of the message.
 */
class TileServiceTest {

    static HttpServer server;
    static String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it after
     * the tile future completes.
     */
    static volatile String wmsQuery;

    @BeforeAll
    static void start(@TempDir Path user) throws IOException {
        IOUtilities.setUserPath(user.toString());
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tiles/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int code;
            // With the template {z}/{x}/{y}.png, tile(1, 1, 1) asks for .../1/1/1.png, and only
            // that path gets an image.
            if (path.endsWith("/1/1/1.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
                body = png.toByteArray();
                code = 200;
                exchange.getResponseHeaders().add("Content-Type", "image/png");
            } else if (path.endsWith("/1/2/2.png")) {
                body = "<html>server broke</html>".getBytes(StandardCharsets.UTF_8);
                code = 500;
            } else {
                body = "no such tile".getBytes(StandardCharsets.UTF_8);
                code = 404;
            }
            // The length is the exact byte count, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/wms", exchange -> {
            // The query is kept so a test can check the layers and bbox parameters the service
            // sent.
            wmsQuery = exchange.getRequestURI().getQuery();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The base ends in /tiles/ so the WMS tests can swap that part for /wms.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tiles/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static Throwable failure(TileService service, int x, int y, int z) {
        // get wraps a failed future in an ExecutionException; if its cause is a
        // CompletionException, that layer is peeled off too, so the caller gets the underlying
        // IOException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> service.tile(x, y, z).get(10, TimeUnit.SECONDS));
        return e.getCause() instanceof java.util.concurrent.CompletionException c ? c.getCause() : e.getCause();
    }

    @Test
    void loadsATileAndSeparatesMissingTilesFromServerFailures() throws Exception {
        TileService service = new TileService.XYZStyle(new Source(base + "{z}/{x}/{y}.png"));

        BufferedImageWrapper tile = service.tile(1, 1, 1).get(10, TimeUnit.SECONDS);
        assertEquals(256, tile.getWidth());

        // A 404 must count as an expected missing tile, and its message must start with the
        // status.
        IOException missing = (IOException) failure(service, 3, 3, 1);
        assertTrue(missing.getMessage().startsWith("HTTP 404 "), missing.getMessage());
        assertTrue(TileService.isExpectedMissingTile(missing));

        // A 500 is not an expected missing tile: the full message carries the body, while
        // shortMessage leaves it out.
        IOException broken = (IOException) failure(service, 2, 2, 1);
        assertFalse(TileService.isExpectedMissingTile(broken));
        assertTrue(broken.getMessage().contains(" body=<html>server broke</html>"), broken.getMessage());
        assertFalse(TileService.shortMessage(broken).contains("server broke"));
    }

    @Test
    void wmsSourceIsDrawnThroughGetMapRequestsWithEachTilesBounds() throws Exception {
        DataSource source = DataSource.fromSource(new Source(base.replace("/tiles/", "/wms") + "?service=WMS&request=GetMap&layers=roads"));
        TileService service = ((GeorectifiedTiledLayer) ((DataSource.ThatCanCreateALayer) source).toLayer()).getService();
        assertTrue(service instanceof TileService.WMS, String.valueOf(service));
        assertEquals(256, service.tile(1, 0, 1).get(10, TimeUnit.SECONDS).getWidth());
        // Tile x=1, y=0 at zoom 1 is the north-east quarter of the Web Mercator world: longitude 0
        // to 180 and latitude 0 to about 85.05.
        assertTrue(wmsQuery.contains("layers=roads") && wmsQuery.contains("width=256&height=256&bbox=0.0,0.0,180.0,85.05"), wmsQuery);
    }

    @Test
    void wmsAddressCopiedWithItsBoundsFirstKeepsItsQuery() throws Exception {
        // The copied bounds are dropped, and each tile asks for its own
        wmsQuery = null;
        // wmsQuery was set to null above, so a query left over from the other WMS test can't pass
        // the null check; this address starts with its own bbox=0,0,1,1.
        DataSource source = DataSource.fromSource(new Source(base.replace("/tiles/", "/wms") + "?bbox=0,0,1,1&service=WMS&request=GetMap&layers=roads"));
        TileService service = ((GeorectifiedTiledLayer) ((DataSource.ThatCanCreateALayer) source).toLayer()).getService();
        assertEquals(256, service.tile(1, 0, 1).get(10, TimeUnit.SECONDS).getWidth());
        // The bbox sent is the tile's own, not the 0,0,1,1 from the address.
        assertTrue(wmsQuery != null && wmsQuery.contains("layers=roads") && wmsQuery.contains("width=256&height=256&bbox=0.0,0.0,180.0,85.05"), wmsQuery);
    }
}
