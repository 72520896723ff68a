/*
 * Exercises IOUtilities' folder setup, its development-path check, UTF-8 file text and URL
 * loading. Each test gets its own TempDir. The user path is static state inside IOUtilities, so
 * every test that depends on it sets it first, and the development property is restored in a
 * finally block. The web test answers from a JDK HttpServer on a free loopback port.
 */
package org.cymetix.kernal.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilitiesTest {

    @Test
    void userPathIsMadeWithItsCacheWorldAndLogFolders(@TempDir Path temp) throws IOException {
        // Setting the user path must also create the cache subfolders, the worlds folder and the
        // log folder checked below.
        IOUtilities.setUserPath(temp.resolve("data").toString());
        String user = IOUtilities.getUserPath();

        // The returned path ends with the separator, so names can be appended to it directly.
        assertTrue(user.endsWith(File.separator));
        for (String folder : new String[] {"caches/tiles", "caches/projects", "caches/highlights", "caches/layers", "caches/lib"}) {
            assertTrue(new File(user, folder).isDirectory(), folder);
        }
        assertEquals(new File(user, "worlds"), IOUtilities.getWorldsPath().toFile());
        assertTrue(new File(user, "worlds").isDirectory());
        assertTrue(new File(IOUtilities.getLogPath()).isDirectory());
        // the tile cache that LocalCache hands out lies in the folder just made
        assertEquals(new File(user, "caches/tiles"), LocalCache.getTilesDirectory());
    }

    @Test
    void aUserPathThatIsAFileIsRefused(@TempDir Path temp) throws IOException {
        Path file = Files.writeString(temp.resolve("not-a-folder"), "x");
        // An existing regular file at the given path is refused with an IOException instead of
        // being used as a folder.
        assertThrows(IOException.class, () -> IOUtilities.setUserPath(file.toString()));
    }

    @Test
    void developmentNeedsTheSourceFolder(@TempDir Path temp) throws IOException {
        // The property's prior value is kept so the finally block can put it back for other tests.
        String saved = System.getProperty(IOUtilities.DEVELOPMENT_PATH_PROPERTY);
        try {
            System.setProperty(IOUtilities.DEVELOPMENT_PATH_PROPERTY, temp.toString());
            // The folder exists but holds no org/cymetix/model, so it does not count as
            // development and getDevelopmentPath throws.
            assertFalse(IOUtilities.isDevelopment());
            assertThrows(IOException.class, IOUtilities::getDevelopmentPath);

            // Creating just that subfolder is enough to turn development on.
            Files.createDirectories(temp.resolve("org/cymetix/model"));
            assertTrue(IOUtilities.isDevelopment());
            // The subfolder is appended with no separator, so the development path must end with
            // one.
            assertTrue(new File(IOUtilities.getDevelopmentPath() + "org/cymetix/model/").isDirectory());
        } finally {
            if (saved == null) System.clearProperty(IOUtilities.DEVELOPMENT_PATH_PROPERTY);
            else System.setProperty(IOUtilities.DEVELOPMENT_PATH_PROPERTY, saved);
        }
    }

    @Test
    void textIsWrittenAndReadAsUtf8(@TempDir Path temp) throws IOException {
        IOUtilities.setUserPath(temp.toString());
        Source source = new Source(temp.resolve("note.txt").toFile());
        // Accented Latin, an arrow and CJK characters only come back equal if writing and reading
        // both use UTF-8.
        IOUtilities.writeStringToFile(source, "Zürich → 東京");
        assertEquals("Zürich → 東京", IOUtilities.loadFileAsString(source));
    }

    @Test
    void webTextHonoursTheCharsetAndTheTypeComesFromTheServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // echoes the Accept header, in the charset the header names
            String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept"));
            // In ISO-8859-1, "é" is the single byte 0xE9; read as UTF-8 it would not come back as
            // "é", so the match proves the charset from the header is honoured.
            byte[] body = ("é " + accept).getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", "application/geo+json; charset=ISO-8859-1");
            // A HEAD request gets headers only (length -1), so a type lookup made with HEAD is
            // answered too.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            var url = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/data").toURL();
            // The echoed text shows loadURLAsString sent the given type as its Accept header.
            assertEquals("é application/json", IOUtilities.loadURLAsString(url, "application/json"));
            Optional<String> type = IOUtilities.determineURLMIMEType(url, true);
            // The type comes from the server's Content-Type, geo+json, not from the type the
            // client asked for.
            assertTrue(type.orElseThrow().contains("geo+json"), type.toString());
        } finally {
            server.stop(0);
        }
    }
}
