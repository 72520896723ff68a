/*
 * Runs the Identify Features analysis on a blank 64 x 48 GeoTIFF, with the model library forced
 * offline and its cache in an empty temporary folder, so the run reaches the model load and stops
 * there. A handler on the SegmentAnything logger captures its messages to show how far the run
 * got, and the status label gives the final outcome. The handler and both system properties are
 * restored in finally, so later tests see the earlier settings.
 */
package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.type.GeoTIFF;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image editor's Identify Features analysis runs Segment Anything on the image up to loading
 * its model, which can not be fetched here.
 */
class IdentifyFeaturesTest {

    @TempDir
    Path temp;

    @Test
    void identificationRunsUpToTheModelLoad() throws Exception {
        File tiff = temp.resolve("map.tif").toFile();
        // A 64 x 48 image gives the point (32,24) expected in the log, half of each side.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "tiff", tiff);
        GeoTIFF image = new GeoTIFF(new Source(tiff));
        // The editor shows the layer, which loads its image.
        image.toLayer().thumbnail();

        // Copy-on-write, because records may be published from the worker thread while the test
        // reads the list.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Looked up by the class's simple name, so the handler catches only what SegmentAnything
        // logs under that name.
        Logger logger = Logger.getLogger(SegmentAnything.class.getSimpleName());
        logger.addHandler(handler);
        // setProperty returns the previous value, kept for restore; null means the property was
        // unset.
        String offline = System.setProperty("ai.djl.offline", "true");
        String cacheDir = System.setProperty("DJL_CACHE_DIR", temp.resolve("djl").toString());
        try {
            IdentifyFeatures analysis = new IdentifyFeatures(() -> image, () -> null);
            analysis.config();
            analysis.perform();
            // Waits up to two minutes for the worker; the empty invokeAndWait then lets status
            // updates already queued on the event thread land before the label is read.
            analysis.activeWorker.join(120_000);
            SwingUtilities.invokeAndWait(() -> { });

            assertTrue(messages.stream().anyMatch(m -> m.startsWith("Starting SegmentAnything analysis of")
                    && m.contains("at point (32,24)")), messages + " " + analysis.statusLabel.getText());
            assertTrue(messages.stream().anyMatch(m -> m.startsWith("Loading AI/ML model")), messages.toString());
            assertEquals("No features were identified.", analysis.statusLabel.getText());
        } finally {
            logger.removeHandler(handler);
            restore("ai.djl.offline", offline);
            restore("DJL_CACHE_DIR", cacheDir);
        }
    }

    private static void restore(String key, String value) {
        // A null previous value clears the property instead, since System.setProperty rejects a
        // null value.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
