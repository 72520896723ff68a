package org.cymetix.manager.resource.analysis;

import ai.djl.ModelException;
import ai.djl.modality.cv.ImageFactory;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Point;
import ai.djl.modality.cv.translator.Sam2Translator;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;
import ai.djl.ndarray.types.Shape;
import ai.djl.translate.NoBatchifyTranslator;
import ai.djl.translate.TranslatorContext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Decorates the SAM2 mask translator so image encoding is skipped on a cache hit. It delegates the
 * decoder preparation to the existing processor.
 */
final class Sam2CachingTranslator implements NoBatchifyTranslator<Sam2CachingTranslator.Input, DetectedObjects> {

    private static final Logger log = Logger.getLogger(Sam2CachingTranslator.class.getName());

    private final Sam2MultiMaskTranslator delegate;
    private final Sam2EmbeddingCache cache;
    private final boolean splitEncoder;
    private final String signature;

    /**
     * A source image crop, together with one prompt in its coordinates.
     *
     * @param source The source image.
     * @param tile The selected crop.
     * @param x The prompt's X coordinate.
     * @param y The prompt's Y coordinate.
     * @param imageRevision The source-image revision.
     */
    record Input(BufferedImage source, Sam2ImageTile tile, double x, double y, String imageRevision) {

        /**
         * Prepares the selected crop for the delegate translator.
         *
         * @return The SAM2 input for the delegate translator.
         */
        Sam2Translator.Sam2Input prepare() {
            return new Sam2Translator.Sam2Input(
                ImageFactory.getInstance().fromImage(tile.prepare(source)),
                new Point[] { new Point(x, y) },
                new int[] { 1 });
        }
    }

    Sam2CachingTranslator(Map<String, ?> arguments, String modelSignature, Sam2EmbeddingCache cache) {
        delegate = new Sam2MultiMaskTranslator(arguments);
        this.cache = cache;
        // Only with "encode_method" does the delegate produce separate encoder outputs worth
        // caching. Otherwise every call simply passes through.
        splitEncoder = arguments.containsKey("encode_method");
        // The arguments and the fixed tags are part of the key. Changing any of them, or the model
        // signature, means existing embeddings are never matched.
        signature = modelSignature + ":djl-0.36.0:rgb-rescale-1.20:tile-v1:" + arguments;
    }

    @Override
    public void prepare(TranslatorContext ctx) throws IOException, ModelException {
        delegate.prepare(ctx);
    }

    @Override
    public NDList processInput(TranslatorContext ctx, Input input) throws Exception {
        if (!splitEncoder) {
            return delegate.processInput(ctx, input.prepare());
        }

        var manager = ctx.getNDManager();
        var key = new Sam2EmbeddingCache.Key(
            input.imageRevision(),
            input.tile(),
            signature,
            manager.getDevice());

        // The generation is taken before lookup and encoding. A clear or memory adjustment during
        // a slow encode then makes the later put a no-op.
        var generation = cache.generation();
        var cached = cache.copyTo(key, manager);

        if (cached == null) {
            var start = System.nanoTime();
            var encoded = delegate.processInput(ctx, input.prepare());
            // The request manager owns the returned tensors. The cache stores its own copies, so
            // this list can be returned and freed with the request.
            encoded.attach(manager);

            // The split SAM2 path produces seven decoder inputs.
            if (encoded.size() != 7) {
                throw new IllegalStateException("Expected seven SAM2 split-decoder inputs, got " + encoded.size());
            }

            cache.put(key, encoded, generation);
            log.info("SAM2 embedding cache miss: preparation/encoding "
                + (System.nanoTime() - start) / 1_000_000 + " ms; cached "
                + cache.size() + " tiles, " + cache.bytes() + " native tensor bytes.");
            return encoded;
        }

        // On a hit the delegate's processInput is skipped. The width and height that processOutput
        // reads to resize masks must therefore be set here.
        ctx.setAttachment("width", input.tile().outputWidth());
        ctx.setAttachment("height", input.tile().outputHeight());

        // The prompt is scaled into the model's 1024 space. For example, x = 256 on a tile of
        // output width 512 becomes 512.
        cached.add(manager.create(
            new float[] {
                (float) input.x() / input.tile().outputWidth() * 1024,
                (float) input.y() / input.tile().outputHeight() * 1024
            },
            new Shape(1, 1, 2)));
        // Label 1 marks the point as foreground, the same label prepare() uses.
        cached.add(manager.create(new float[][] { { 1.0f } }));
        // These four tensors follow the three cached ones in this order, giving the seven decoder
        // inputs a miss produces.
        cached.add(manager.zeros(new Shape(1, 1, 256, 256)));
        cached.add(manager.zeros(new Shape(1)));

        log.info("SAM2 embedding cache hit: skipped image preparation and encoding.");
        return cached;
    }

    @Override
    public DetectedObjects processOutput(TranslatorContext ctx, NDList list) {
        return delegate.processOutput(ctx, list);
    }
}
