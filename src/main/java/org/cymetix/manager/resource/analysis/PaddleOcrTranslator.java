/*
 * Converts between images and the tensors of two OCR models, keeping all pixel arithmetic in plain
 * Java arrays. Detection scales a page into a 1×3×H×W tensor and stores the scale factors as
 * context attachments; its output step reads them back to map connected probability regions into
 * page pixels and sort them into reading order. crop() then cuts each Box out of the page, and
 * Recognition scales that crop to a fixed height, pads it and greedily decodes the model's class
 * scores into Words. Each translator's processInput must run before processOutput on the same
 * context, as the attachments are their only shared state.
 */
package org.cymetix.manager.resource.analysis;

import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.types.Shape;
import ai.djl.translate.NoBatchifyTranslator;
import ai.djl.translate.TranslatorContext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pre- and post-processing for the PaddleOCR text detection (DB) and line recognition (CTC) ONNX
 * models. All pixel and tensor work is done on plain arrays, so the translators only need the
 * engine to create and read tensors.
 */
final class PaddleOcrTranslator {

    /** The longest side a page is scaled down to before detection. */
    private static final int DETECTION_MAX_SIDE = 960;
    /** Detection input sides are multiples of this. */
    private static final int DETECTION_STRIDE = 32;
    /** A map cell above this probability is text. */
    private static final float DETECTION_THRESHOLD = 0.3f;
    /** A region whose mean probability is below this is dropped. */
    private static final float BOX_THRESHOLD = 0.6f;
    /** Regions are grown by area * ratio / perimeter on every side, as the shrunk DB maps need. */
    private static final double UNCLIP_RATIO = 1.5;
    /** Regions narrower or shorter than this, in map cells, are noise. */
    private static final int MIN_BOX_SIDE = 3;
    /** Rows whose tops differ by less than this many pixels are read left to right. */
    private static final double SAME_LINE_PIXELS = 10;

    /**
     * Recognition input is always 48 rows high; lines whose scaled width is under 320 are padded
     * to that width.
     */
    private static final int RECOGNITION_HEIGHT = 48;
    private static final int RECOGNITION_MIN_WIDTH = 320;

    /**
     * Indexed by the loop's channel c, so index 0 is applied to blue, 1 to green and 2 to red.
     */
    private static final float[] DETECTION_MEAN = { 0.485f, 0.456f, 0.406f };
    private static final float[] DETECTION_STD = { 0.229f, 0.224f, 0.225f };

    /**
     * Never instantiated; only static helpers and nested types are used.
     */
    private PaddleOcrTranslator() {
    }

    /**
     * A text region in source-image pixels. The corners run clockwise from the top left.
     */
    record Box(List<OpticalCharacterRecognition.Pixel> corners, double score) {
        Box {
            // List.copyOf makes the corners unmodifiable and rejects a null list or null corners.
            corners = List.copyOf(corners);
        }

        double minX() {
            // With no corners, this and the other three bounds return 0.
            return corners.stream().mapToDouble(OpticalCharacterRecognition.Pixel::x).min().orElse(0);
        }

        double minY() {
            return corners.stream().mapToDouble(OpticalCharacterRecognition.Pixel::y).min().orElse(0);
        }

        double maxX() {
            return corners.stream().mapToDouble(OpticalCharacterRecognition.Pixel::x).max().orElse(0);
        }

        double maxY() {
            return corners.stream().mapToDouble(OpticalCharacterRecognition.Pixel::y).max().orElse(0);
        }
    }

    /** The text regions of a page, top to bottom and, within a row, left to right. */
    record Detections(List<Box> boxes) {
        Detections {
            boxes = List.copyOf(boxes);
        }
    }

    /** One recognised line; confidence is the mean probability of its characters. */
    record Words(String text, double confidence) {
    }

    /**
     * The part of the image under the box. A line standing on end (at least 1.5 times taller than
     * wide) is turned upright, as the recogniser reads horizontal lines only.
     */
    static BufferedImage crop(BufferedImage image, Box box) {
        // The clamps keep x0 inside the image and x1 at least x0 + 1. For example, a box from 99.6
        // to 99.8 on a 100-pixel-wide image gives x0 = 99 and x1 = 100, so the crop is never
        // empty.
        int x0 = clamp((int) Math.floor(box.minX()), 0, image.getWidth() - 1);
        int y0 = clamp((int) Math.floor(box.minY()), 0, image.getHeight() - 1);
        int x1 = clamp((int) Math.ceil(box.maxX()), x0 + 1, image.getWidth());
        int y1 = clamp((int) Math.ceil(box.maxY()), y0 + 1, image.getHeight());
        int width = x1 - x0;
        int height = y1 - y0;
        // For example, a 20×30 region is upright (30 ≥ 30) and becomes a 30×20 crop.
        boolean upright = height >= 1.5 * width;
        BufferedImage crop = new BufferedImage(upright ? height : width, upright ? width : height,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = crop.createGraphics();
        if (upright) {
            // Rotates a quarter turn anticlockwise, so text written downward reads left to right.
            g.translate(0, width);
            // With the translation applied first, a source point (x, y) lands at (y, width − x),
            // so the width×height region exactly fills the height×width crop.
            g.rotate(-Math.PI / 2);
        }
        // The source rectangle and destination are the same size, so pixels are copied without
        // scaling.
        g.drawImage(image, 0, 0, width, height, x0, y0, x1, y1, null);
        g.dispose();
        return crop;
    }

    /**
     * Finds text regions with a DB probability map. The input is scaled so its longest side is at
     * most 960 pixels and both sides are multiples of 32, then normalised per channel in BGR order.
     */
    static final class Detection implements NoBatchifyTranslator<BufferedImage, Detections> {

        @Override
        public NDList processInput(TranslatorContext ctx, BufferedImage input) {
            // Scale is capped at 1, so pages are never enlarged here. Example: 1234×567 gives
            // scale 0.778, so sides of 960 and 441.1, which roundToStride makes 960 and 448.
            double scale = Math.min(1.0, DETECTION_MAX_SIDE / (double) Math.max(input.getWidth(), input.getHeight()));
            int width = roundToStride(input.getWidth() * scale);
            int height = roundToStride(input.getHeight() * scale);
            // These are source pixels per map cell (567 / 448 = 1.266 in the example), used by
            // processOutput to map boxes back to the page.
            ctx.setAttachment("scaleX", input.getWidth() / (double) width);
            ctx.setAttachment("scaleY", input.getHeight() / (double) height);
            ctx.setAttachment("width", input.getWidth());
            ctx.setAttachment("height", input.getHeight());
            BufferedImage resized = resize(input, width, height);
            float[] data = new float[3 * width * height];
            int plane = width * height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = resized.getRGB(x, y);
                    // Takes the low byte of the packed colour first, so channel 0 is blue.
                    int[] bgr = { rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF };
                    for (int c = 0; c < 3; c++) {
                        // Planar layout: channel c, row y and column x are stored at c·plane +
                        // y·width + x.
                        data[c * plane + y * width + x] = (bgr[c] / 255f - DETECTION_MEAN[c]) / DETECTION_STD[c];
                    }
                }
            }
            return new NDList(ctx.getNDManager().create(data, new Shape(1, 3, height, width)));
        }

        /**
         * Each 8-connected region of cells above the threshold becomes one box when its mean
         * probability reaches the box threshold. Its bounding rectangle is grown, scaled back to
         * source pixels and clamped to the image.
         */
        @Override
        public Detections processOutput(TranslatorContext ctx, NDList list) {
            NDArray map = list.get(0);
            Shape shape = map.getShape();
            // Reads the last two dimensions, so leading batch or channel dimensions of size one do
            // not matter.
            int height = (int) shape.get(shape.dimension() - 2);
            int width = (int) shape.get(shape.dimension() - 1);
            float[] probabilities = map.toFloatArray();
            double scaleX = (Double) ctx.getAttachment("scaleX");
            double scaleY = (Double) ctx.getAttachment("scaleY");
            int imageWidth = (Integer) ctx.getAttachment("width");
            int imageHeight = (Integer) ctx.getAttachment("height");

            boolean[] visited = new boolean[width * height];
            List<Box> boxes = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            // Also bounded by visited.length in case the map holds more values than height ×
            // width.
            for (int start = 0; start < probabilities.length && start < visited.length; start++) {
                // Cells exactly at the threshold count as background.
                if (visited[start] || probabilities[start] <= DETECTION_THRESHOLD) {
                    continue;
                }
                // Breadth-first flood fill. It tracks the region's bounding rectangle and
                // probability sum, and it marks cells when they are queued so that no cell is
                // queued twice.
                int minX = width, minY = height, maxX = -1, maxY = -1, cells = 0;
                double sum = 0;
                visited[start] = true;
                queue.add(start);
                while (!queue.isEmpty()) {
                    int cell = queue.poll();
                    int cx = cell % width;
                    int cy = cell / width;
                    minX = Math.min(minX, cx);
                    maxX = Math.max(maxX, cx);
                    minY = Math.min(minY, cy);
                    maxY = Math.max(maxY, cy);
                    sum += probabilities[cell];
                    cells++;
                    // The 3×3 scan includes the cell itself, which is already visited and so is
                    // skipped.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = cx + dx;
                            int ny = cy + dy;
                            if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                                continue;
                            }
                            int next = ny * width + nx;
                            if (!visited[next] && probabilities[next] > DETECTION_THRESHOLD) {
                                visited[next] = true;
                                queue.add(next);
                            }
                        }
                    }
                }
                // Adds 1 because both ends of the range are inclusive cells.
                double boxWidth = maxX - minX + 1;
                double boxHeight = maxY - minY + 1;
                double score = sum / cells;
                // Regions that are too thin or too faint produce no box.
                if (boxWidth < MIN_BOX_SIDE || boxHeight < MIN_BOX_SIDE || score < BOX_THRESHOLD) {
                    continue;
                }
                // Example: a 40×10 region grows by 400 × 1.5 / (2 × 50) = 6 cells on each side,
                // that is 52×22 cells before scaling.
                double grow = boxWidth * boxHeight * UNCLIP_RATIO / (2 * (boxWidth + boxHeight));
                double left = Math.max(0, (minX - grow) * scaleX);
                double top = Math.max(0, (minY - grow) * scaleY);
                // maxX + 1 is the far edge of the last cell; the result is clamped to the source
                // image size.
                double right = Math.min(imageWidth, (maxX + 1 + grow) * scaleX);
                double bottom = Math.min(imageHeight, (maxY + 1 + grow) * scaleY);
                boxes.add(new Box(List.of(
                        new OpticalCharacterRecognition.Pixel(left, top),
                        new OpticalCharacterRecognition.Pixel(right, top),
                        new OpticalCharacterRecognition.Pixel(right, bottom),
                        new OpticalCharacterRecognition.Pixel(left, bottom)), score));
            }
            // Sorts by top edge, then left edge, before the same-line pass below.
            boxes.sort(Comparator.comparingDouble(Box::minY).thenComparingDouble(Box::minX));
            // Boxes on one line may start a few pixels apart vertically; those are read left to
            // right instead of by their tops.
            for (int i = 1; i < boxes.size(); i++) {
                // Each box moves back past earlier boxes that start within 10 pixels vertically
                // but further right. Example: A at top 100, left 300 and B at top 104, left 50
                // sort as A, B; since |104 − 100| < 10 and 50 < 300, they swap to B, A.
                for (int j = i; j > 0; j--) {
                    Box before = boxes.get(j - 1);
                    Box after = boxes.get(j);
                    if (Math.abs(after.minY() - before.minY()) < SAME_LINE_PIXELS && after.minX() < before.minX()) {
                        boxes.set(j - 1, after);
                        boxes.set(j, before);
                    } else {
                        // Stops at the first box on a different line or already to the left, as in
                        // an insertion sort.
                        break;
                    }
                }
            }
            return new Detections(boxes);
        }
    }

    /**
     * Reads one line with a CTC model. The line is scaled to 48 pixels high, keeping its aspect,
     * and padded on the right to at least 320 pixels; pixels are scaled to [-1, 1] in BGR order.
     * Class 0 of the output is the CTC blank, classes 1..n the dictionary entries and the class
     * after them a space.
     */
    static final class Recognition implements NoBatchifyTranslator<BufferedImage, Words> {

        private final List<String> characters;

        Recognition(List<String> dictionary) {
            // Index 0 is the blank as an empty string, then the dictionary, then a space. For
            // example, a 3-entry dictionary gives 5 classes, with the space at index 4.
            List<String> all = new ArrayList<>(dictionary.size() + 2);
            all.add("");
            all.addAll(dictionary);
            all.add(" ");
            this.characters = List.copyOf(all);
        }

        @Override
        public NDList processInput(TranslatorContext ctx, BufferedImage input) {
            // Keeps the aspect ratio: a 200×40 crop becomes 240×48. Math.max keeps at least one
            // column for very thin crops.
            int lineWidth = Math.max(1, (int) Math.ceil(RECOGNITION_HEIGHT * input.getWidth() / (double) input.getHeight()));
            // A line wider than 320 keeps its full width instead of being squeezed; a 240-wide one
            // is padded to 320.
            int width = Math.max(RECOGNITION_MIN_WIDTH, lineWidth);
            BufferedImage resized = resize(input, lineWidth, RECOGNITION_HEIGHT);
            int plane = width * RECOGNITION_HEIGHT;
            // The padding stays 0, the normalised middle grey.
            float[] data = new float[3 * plane];
            for (int y = 0; y < RECOGNITION_HEIGHT; y++) {
                for (int x = 0; x < lineWidth; x++) {
                    int rgb = resized.getRGB(x, y);
                    int[] bgr = { rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF };
                    for (int c = 0; c < 3; c++) {
                        // Maps 0 to −1 and 255 to 1.
                        data[c * plane + y * width + x] = (bgr[c] / 255f - 0.5f) / 0.5f;
                    }
                }
            }
            return new NDList(ctx.getNDManager().create(data, new Shape(1, 3, RECOGNITION_HEIGHT, width)));
        }

        /**
         * Greedy CTC decoding: the most probable class of each step is kept unless it is the blank
         * or repeats the class of the step before.
         */
        @Override
        public Words processOutput(TranslatorContext ctx, NDList list) {
            NDArray output = list.get(0);
            Shape shape = output.getShape();
            // The class count is the last dimension; every other value is counted as a time step.
            int classes = (int) shape.get(shape.dimension() - 1);
            float[] probabilities = output.toFloatArray();
            int steps = probabilities.length / classes;
            StringBuilder text = new StringBuilder();
            double confidence = 0;
            int kept = 0;
            int previous = -1;
            for (int step = 0; step < steps; step++) {
                // Ties keep the lower index, so a step tied with the blank counts as blank.
                int best = 0;
                for (int c = 1; c < classes; c++) {
                    if (probabilities[step * classes + c] > probabilities[step * classes + best]) {
                        best = c;
                    }
                }
                // Indices beyond the characters list are skipped. Example: the sequence 0, 5, 5,
                // 0, 5, 7 gives characters 5, 5, 7, because the blank separates the two runs of 5.
                if (best != 0 && best != previous && best < characters.size()) {
                    text.append(characters.get(best));
                    confidence += probabilities[step * classes + best];
                    kept++;
                }
                // Updated on blanks too; that is what lets a blank separate a real doubled
                // character.
                previous = best;
            }
            // A line with no kept characters gets confidence 0 instead of dividing by zero.
            return new Words(text.toString(), kept == 0 ? 0 : confidence / kept);
        }
    }

    private static int roundToStride(double side) {
        // Rounds to the nearest multiple of 32, with 32 as the minimum: 441.1 becomes 448, and 10
        // becomes 32.
        return Math.max(DETECTION_STRIDE, (int) Math.round(side / DETECTION_STRIDE) * DETECTION_STRIDE);
    }

    private static int clamp(int value, int min, int max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    private static BufferedImage resize(BufferedImage image, int width, int height) {
        // TYPE_INT_RGB drops any alpha channel; the bilinear hint smooths the scaling.
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return resized;
    }
}
