/*
 * Tests the text-reading pipeline in pieces: the whole recognize call offline, the detection
 * translator's input scaling and output boxes, the crop that turns a standing box upright, and the
 * recognition translator's decoding of scores per step. The translators are driven directly
 * through FakeContext, which hands out one ND manager and keeps attachments in a map, so values
 * that processInput stores are there for processOutput to read. Each manager is closed by
 * try-with-resources, which releases the tensors made in that test.
 */
package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.djl.Model;
import ai.djl.metric.Metrics;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;
import ai.djl.ndarray.types.Shape;
import ai.djl.nn.Block;
import ai.djl.translate.TranslatorContext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading text from an image: the job stops at its model download when the models are not cached,
 * and the detection and recognition models' outputs are turned into lines.
 */
class OpticalCharacterRecognitionTest {

    @TempDir
    Path cache;

    static {
        // Tensors are made by the ONNX Runtime engine alone, without fetching a second engine.
        System.setProperty("ai.djl.onnx.disable_alternative", "true");
    }

    @Test
    void recognitionRunsUpToTheModelDownload() {
        // Offline mode with an empty cache folder makes the model download fail; the previous
        // values are put back in finally.
        String offline = System.setProperty("ai.djl.offline", "true");
        String cacheDir = System.setProperty("DJL_CACHE_DIR", cache.toString());
        try {
            IOException ex = assertThrows(IOException.class,
                    () -> OpticalCharacterRecognition.recognize(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)));
            assertTrue(ex.getMessage().contains("OCR models are not cached"), ex.getMessage());
        } finally {
            restore("ai.djl.offline", offline);
            restore("DJL_CACHE_DIR", cacheDir);
        }
    }

    @Test
    void detectionKeepsConfidentRegionsInReadingOrder() throws Exception {
        int width = 40;
        int height = 20;
        // Laid out row by row at index y * width + x, matching fill and the 1 x 1 x height x width
        // shape below.
        float[] map = new float[width * height];
        fill(map, width, 22, 2, 30, 6, 0.9f);  // right word of the first line
        fill(map, width, 2, 3, 12, 7, 0.9f);   // left word, one row lower
        fill(map, width, 2, 12, 20, 16, 0.8f); // second line
        fill(map, width, 30, 12, 36, 16, 0.4f); // above the map threshold but not confident
        fill(map, width, 36, 2, 37, 3, 0.9f);  // 2 x 2 speck
        try (NDManager manager = NDManager.newBaseManager("OnnxRuntime")) {
            FakeContext ctx = new FakeContext(manager);
            // A scale of 2 maps the 40 x 20 map onto the 80 x 40 image; the test sets these
            // attachments by hand instead of running processInput.
            ctx.setAttachment("scaleX", 2.0);
            ctx.setAttachment("scaleY", 2.0);
            ctx.setAttachment("width", 80);
            ctx.setAttachment("height", 40);

            PaddleOcrTranslator.Detections detections = new PaddleOcrTranslator.Detection()
                    .processOutput(ctx, new NDList(manager.create(map, new Shape(1, 1, height, width))));

            // Three boxes: the two words of the first line and the second line; the 0.4 region and
            // the speck are dropped.
            assertEquals(3, detections.boxes().size());
            // The first line is read left to right although its right word starts higher.
            PaddleOcrTranslator.Box left = detections.boxes().get(0);
            PaddleOcrTranslator.Box right = detections.boxes().get(1);
            // The left word's maxX is about 31.16; the right word, cells 22..30 x 2..6, grows by
            // 45*1.5/28 to a minX of about 39.18.
            assertTrue(left.maxX() < right.minX());
            // The second line, 19 x 5 cells from row 12, grows by 95*1.5/48, about 2.97, so its
            // minY is about (12 - 2.97) * 2 = 18.06.
            assertTrue(detections.boxes().get(2).minY() > 15);
            // The left word covers cells 2..12 x 3..7 (11 x 5), is grown by 11*5*1.5/32 cells on
            // every side, scaled by 2 and clamped to the image.
            double grow = 11 * 5 * 1.5 / 32;
            // (2 - 2.578) * 2 is negative, so it is clamped to 0; maxX uses 13, the edge just past
            // cell 12, giving about 31.16, and minY is about 0.84.
            assertEquals(0, left.minX(), 1e-9);
            assertEquals((13 + grow) * 2, left.maxX(), 1e-9);
            assertEquals((3 - grow) * 2, left.minY(), 1e-9);
        }
    }

    @Test
    void inputsAreSizedForTheModels() throws Exception {
        try (NDManager manager = NDManager.newBaseManager("OnnxRuntime")) {
            FakeContext ctx = new FakeContext(manager);
            // A page is scaled to at most 960 pixels on its longest side, in multiples of 32.
            NDList page = new PaddleOcrTranslator.Detection()
                    .processInput(ctx, new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB));
            // 1000 x 500 scaled by 960/1000 gives 960 x 480, both multiples of 32, in batch,
            // channel, height, width order.
            assertEquals(new Shape(1, 3, 480, 960), page.get(0).getShape());
            // scaleX is the original width over the scaled width, the factor that output boxes are
            // multiplied by.
            assertEquals(1000 / 960.0, (Double) ctx.getAttachment("scaleX"), 1e-9);
            // A line is 48 pixels high and at least 320 wide; a long one keeps its aspect.
            PaddleOcrTranslator.Recognition recognition = new PaddleOcrTranslator.Recognition(List.of("a"));
            // 100 x 20 scaled to height 48 would be 240 wide, so it is raised to the 320 minimum.
            assertEquals(new Shape(1, 3, 48, 320), recognition
                    .processInput(ctx, new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB)).get(0).getShape());
            // 400 x 20 scaled to height 48 is 960 wide, above the minimum, so its aspect is kept.
            assertEquals(new Shape(1, 3, 48, 960), recognition
                    .processInput(ctx, new BufferedImage(400, 20, BufferedImage.TYPE_INT_RGB)).get(0).getShape());
        }
    }

    @Test
    void standingLinesAreTurnedUpright() {
        BufferedImage page = new BufferedImage(20, 100, BufferedImage.TYPE_INT_RGB);
        // Marks the top right corner red so the rotation can be traced.
        page.setRGB(19, 0, 0xFF0000);
        PaddleOcrTranslator.Box column = new PaddleOcrTranslator.Box(List.of(
                new OpticalCharacterRecognition.Pixel(0, 0), new OpticalCharacterRecognition.Pixel(20, 0),
                new OpticalCharacterRecognition.Pixel(20, 100), new OpticalCharacterRecognition.Pixel(0, 100)), 1);

        BufferedImage line = PaddleOcrTranslator.crop(page, column);

        // The 20 x 100 column comes out 100 x 20, with width and height swapped.
        assertEquals(100, line.getWidth());
        assertEquals(20, line.getHeight());
        // A quarter turn anticlockwise brings the top right corner to the top left.
        assertEquals(0xFF0000, line.getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    void recognitionDropsBlanksAndRepeats() throws Exception {
        List<String> dictionary = List.of("a", "b", "c");
        // Classes: 0 blank, 1..3 the dictionary, 4 a space.
        int[] best = { 1, 1, 0, 1, 2, 2, 4, 3 };
        // Five class scores per step, stored at step * 5 + c to match the 1 x steps x 5 shape.
        float[] probabilities = new float[best.length * 5];
        for (int step = 0; step < best.length; step++) {
            for (int c = 0; c < 5; c++) {
                probabilities[step * 5 + c] = c == best[step] ? 0.8f : 0.05f;
            }
        }
        try (NDManager manager = NDManager.newBaseManager("OnnxRuntime")) {
            PaddleOcrTranslator.Words words = new PaddleOcrTranslator.Recognition(dictionary)
                    .processOutput(new FakeContext(manager),
                            new NDList(manager.create(probabilities, new Shape(1, best.length, 5))));

            assertEquals("aab c", words.text());
            // Every chosen class scores 0.8, so any average of them is 0.8.
            assertEquals(0.8, words.confidence(), 1e-6);
        }
    }

    /**
     * Both bounds are inclusive, so fill from 2,3 to 12,7 covers 11 x 5 cells.
     */
    private static void fill(float[] map, int width, int x0, int y0, int x1, int y1, float value) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                map[y * width + x] = value;
            }
        }
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Only the manager and attachments do anything; model, block and metrics are null, so the
     * translator steps tested here must not use them.
     */
    private static final class FakeContext implements TranslatorContext {
        private final NDManager manager;
        private final Map<String, Object> attachments = new HashMap<>();

        FakeContext(NDManager manager) {
            this.manager = manager;
        }

        @Override
        public Model getModel() {
            return null;
        }

        @Override
        public NDManager getNDManager() {
            return manager;
        }

        @Override
        public NDManager getPredictorManager() {
            return manager;
        }

        @Override
        public Block getBlock() {
            return null;
        }

        @Override
        public Metrics getMetrics() {
            return null;
        }

        @Override
        public Object getAttachment(String key) {
            return attachments.get(key);
        }

        @Override
        public void setAttachment(String key, Object value) {
            attachments.put(key, value);
        }

        @Override
        public void close() {
        }
    }
}
