/*
 * Reads text from an image with two ONNX models run on the CPU through DJL: a detector finds
 * text-line boxes, and a recognizer reads each cropped box using a character dictionary. The model
 * files and the dictionary are downloaded once into the DJL cache and loaded on first use. The
 * loaded models stay in static fields shared by all callers until releaseModels closes them, and
 * MODEL_LOCK serialises loading, inference and release. Both recognize methods refuse to run on
 * the Swing event thread, and the progress helper is moved through fixed stages from 0 to 99 as
 * downloading, loading, detection and recognition proceed.
 */
package org.cymetix.manager.resource.analysis;

import ai.djl.Device;
import ai.djl.inference.Predictor;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.training.util.DownloadUtils;
import ai.djl.util.Utils;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public final class OpticalCharacterRecognition {
    /**
     * A point in image coordinates, used for the corners of a detected line box.
     */
    public record Pixel(double x, double y) {
    }
    /**
     * One recognized line. The compact constructor stores an unmodifiable copy of corners, so a
     * null list or a null element fails with NullPointerException.
     */
    public record Line(String text, double confidence, List<Pixel> corners) {
        public Line {
            corners = List.copyOf(corners);
        }
    }
    /**
     * text joins the lines in box order with newlines, giving an empty string when nothing was
     * read.
     */
    public record Result(List<Line> lines) {
        public Result {
            lines = List.copyOf(lines);
        }
        public String text() {
            return lines.stream().map(Line::text).collect(Collectors.joining("\n"));
        }
    }
    /**
     * Each pinned revision also names its own cache directory, so changing one makes cachedAsset
     * download a fresh file instead of reusing the old one.
     */
    private static final String DETECTOR_REVISION =
            "e6f4fa85f00e168c862bc462aebca69eef9b3d3d";
    private static final String RECOGNIZER_REVISION =
            "ed152b8b495f84de93cda5709d768548a9127622";
    private static final String DICTIONARY_REVISION =
            "dab3fe35379033fdcb2d0e9572fac0b36c9a9ebf";
    private static final String MODEL_HOST =
            "https://huggingface.co/PaddlePaddle/";
    /**
     * Guards detector and recognizer, which are null until loadModels succeeds and become null
     * again after releaseModels.
     */
    private static final ReentrantLock MODEL_LOCK = new ReentrantLock();
    private static ZooModel<BufferedImage, PaddleOcrTranslator.Detections> detector;
    private static ZooModel<BufferedImage, PaddleOcrTranslator.Words> recognizer;
    private OpticalCharacterRecognition() {
    }
    public static Result recognize(BufferedImage image) throws Exception {
        return recognize(image, null);
    }

    /**
     * MODEL_LOCK is held from loading through the last prediction. A concurrent releaseModels
     * therefore cannot close the models mid-run, and two callers cannot both load them.
     */
    public static Result recognize(BufferedImage image, ProgressMonitor monitor)
            throws Exception {
        Objects.requireNonNull(image, "image");
        if (SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Run OCR off the EDT.");
        var progress = new ModelLoadingProgress(monitor);
        progress.stage("Preparing OCR…", 0, 5);
        // Polls the lock in 200 ms slices rather than blocking, calling checkCancelled between
        // attempts while another caller holds it.
        while (!MODEL_LOCK.tryLock(200, TimeUnit.MILLISECONDS))
            progress.checkCancelled();
        try {
            progress.checkCancelled();
            loadModels(progress);
            // Predictors are opened per call and closed by try-with-resources, while the shared
            // models stay open.
            try (var detection = detector.newPredictor();
                 var recognition = recognizer.newPredictor()) {
                progress.stage("Finding text lines…", 70, 75);
                var boxes = detection.predict(image).boxes();
                progress.checkCancelled();
                var lines = new ArrayList<Line>();
                progress.stage("Reading text lines…", 75, 99);
                // Math.max keeps the total at 1 or more, for example 1 rather than 0 when the
                // detector finds no boxes.
                progress.reset("Recognition", Math.max(1, boxes.size()));
                for (var box : boxes) {
                    progress.checkCancelled();
                    var words = recognition.predict(PaddleOcrTranslator.crop(image, box));
                    // Blank readings are dropped but still counted, so the count always reaches
                    // the number of boxes.
                    if (!words.text().isBlank())
                        lines.add(new Line(words.text(), words.confidence(), box.corners()));
                    progress.increment(1);
                }
                progress.checkCancelled();
                progress.stage("OCR complete. Review the transcription.", 99, 99);
                return new Result(lines);
            }
        } finally {
            MODEL_LOCK.unlock();
        }
    }

    /**
     * Creates the monitor on the event thread with invokeAndWait, which cannot be called from that
     * thread, hence the check. The monitor pops up only if the work looks like it will outlast the
     * 250 and 500 ms thresholds.
     */
    public static Result recognizeWithProgress(BufferedImage image,
                                               Component parent) throws Exception {
        if (SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Run OCR off the EDT.");
        var monitor = new AtomicReference<ProgressMonitor>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                var value = new ProgressMonitor(
                        parent, "Read text from image", "Preparing OCR…", 0, 100);
                value.setMillisToDecideToPopup(250);
                value.setMillisToPopup(500);
                monitor.set(value);
            });
            return recognize(image, monitor.get());
        } finally {
            // Closing is queued on the event thread in every case. The null check covers a monitor
            // that was never created.
            SwingUtilities.invokeLater(() -> {
                if (monitor.get() != null)
                    monitor.get().close();
            });
        }
    }

    private static void loadModels(ModelLoadingProgress progress)
            throws Exception {
        // Loading is skipped only when both fields are set.
        if (detector != null && recognizer != null)
            return;
        // The three downloads use progress ranges 5 to 25, 25 to 55 and 55 to 60, and a file
        // already cached skips its stage.
        var detectionFile = cachedAsset("det-" + DETECTOR_REVISION, "inference.onnx",
                MODEL_HOST + "PP-OCRv5_mobile_det_onnx/resolve/" + DETECTOR_REVISION
                        + "/inference.onnx", progress, 5, 25);
        var recognitionFile = cachedAsset("rec-" + RECOGNIZER_REVISION, "inference.onnx",
                MODEL_HOST + "PP-OCRv5_mobile_rec_onnx/resolve/" + RECOGNIZER_REVISION
                        + "/inference.onnx", progress, 25, 55);
        var vocabulary = cachedAsset("dict-" + DICTIONARY_REVISION, "ppocrv5_dict.txt",
                "https://raw.githubusercontent.com/PaddlePaddle/PaddleOCR/"
                        + DICTIONARY_REVISION + "/ppocr/utils/dict/ppocrv5_dict.txt", progress, 55, 60);
        var dictionary = Files.readAllLines(vocabulary, StandardCharsets.UTF_8);
        // Expected number of entries in the pinned dictionary revision
        if (dictionary.size() != 18383)
            throw new IOException("The PaddleOCR dictionary is incomplete. Remove "
                    + vocabulary + " and retry.");
        progress.stage("Loading OCR models…", 60, 70);
        // The models are loaded into locals first, so the shared fields change only after both
        // models load and the last cancel check passes. On any failure, including a LinkageError,
        // whatever did load is closed before the error is rethrown.
        ZooModel<BufferedImage, PaddleOcrTranslator.Detections> loadedDetector = null;
        ZooModel<BufferedImage, PaddleOcrTranslator.Words> loadedRecognizer = null;
        try {
            loadedDetector = Criteria
                    .builder()
                    .setTypes(BufferedImage.class, PaddleOcrTranslator.Detections.class)
                    .optModelPath(detectionFile)
                    .optEngine("OnnxRuntime")
                    .optDevice(Device.cpu())
                    .optTranslator(new PaddleOcrTranslator.Detection())
                    .optProgress(progress)
                    .build().loadModel();
            progress.checkCancelled();
            loadedRecognizer = Criteria
                    .builder()
                    .setTypes(BufferedImage.class, PaddleOcrTranslator.Words.class)
                    .optModelPath(recognitionFile)
                    .optEngine("OnnxRuntime")
                    .optDevice(Device.cpu())
                    .optTranslator(new PaddleOcrTranslator.Recognition(dictionary))
                    .optProgress(progress)
                    .build().loadModel();
            progress.checkCancelled();
            detector = loadedDetector;
            recognizer = loadedRecognizer;
        } catch (Exception | LinkageError e) {
            if (loadedDetector != null)
                loadedDetector.close();
            if (loadedRecognizer != null)
                loadedRecognizer.close();
            throw e;
        }
    }

    private static Path cachedAsset(String revision, String name, String url,
                                    ModelLoadingProgress progress, int start, int end)
            throws IOException {
        // Each revision gets its own directory under the DJL cache, for example
        // paddleocr/det-<revision>/inference.onnx.
        var directory = Utils.getCacheDir().resolve("paddleocr").resolve(revision);
        var target = directory.resolve(name);
        progress.checkCancelled();
        // A non-empty regular file is reused as is; an empty one is downloaded again.
        if (Files.isRegularFile(target) && Files.size(target) > 0)
            return target;
        if (Utils.isOfflineMode())
            throw new IOException("OCR models are not cached. Connect to the "
                    + "internet and disable DJL offline mode for the first download.");
        progress.stage("Downloading OCR "
                + (name.endsWith(".txt") ? "dictionary" : "model")
                + " (one-time download)…", start, end);
        Files.createDirectories(directory);
        // The temporary directory sits inside the target directory, so the finished file is moved
        // within the same file system. The move replaces any empty leftover at target.
        var temporaryDirectory = Files.createTempDirectory(directory, "download-");
        var partial = temporaryDirectory.resolve(name);
        try {
            DownloadUtils.download(url, partial.toString(), progress);
            progress.checkCancelled();
            if (Files.size(partial) == 0)
                throw new IOException("Empty OCR download: " + name);
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } finally {
            // After a successful move, partial no longer exists and only the empty temporary
            // directory is removed; after a failure, both are deleted.
            Files.deleteIfExists(partial);
            Files.deleteIfExists(temporaryDirectory);
        }
    }

    /**
     * Waits on the lock until any running recognition finishes, then closes and clears both models
     * so the next recognize loads them again.
     */
    public static void releaseModels() {
        if (SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Release OCR models off the EDT.");
        MODEL_LOCK.lock();
        try {
            if (detector != null)
                detector.close();
            if (recognizer != null)
                recognizer.close();
            detector = null;
            recognizer = null;
        } finally {
            MODEL_LOCK.unlock();
        }
    }
}
