/*
 * Turns SAM2 decoder output into one full-image mask per candidate together with its score. Logits
 * in the first tensor are resized bilinearly to the width and height attachments, thresholded at
 * zero and stripped of the batch axis. Scores come from the second tensor. The helpers treat a
 * single mask whose score squeezes to a scalar and whose mask squeezes to two dimensions the same
 * way as indexed multi-mask output.
 */
package org.cymetix.manager.resource.analysis;

import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.output.BoundingBox;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Mask;
import ai.djl.modality.cv.translator.Sam2Translator;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.types.DataType;
import ai.djl.translate.TranslatorContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Adapts DJL's SAM2 translator to return every mask the model produces, each with its score.
 *
 * <p>The mask logits are resized to the input dimensions, thresholded, and stripped of their
 * leading batch dimension.</p>
 */
public class Sam2MultiMaskTranslator extends Sam2Translator {

    private static final Logger log = Logger.getLogger(Sam2MultiMaskTranslator.class.getSimpleName());

    public Sam2MultiMaskTranslator() {
        this(Map.of());
    }

    public Sam2MultiMaskTranslator(Map<String, ?> arguments) {
        super(Sam2Translator.builder(arguments));
    }

    @Override
    public DetectedObjects processOutput(TranslatorContext ctx, NDList list) {
        var rawMasks = list.get(0);
        var rawScores = list.get(1);
        var scores = rawScores.squeeze(0);
        // These attachments must already be set on the context; unboxing a missing one into the
        // long array throws NullPointerException.
        var originalWidth = (Integer) ctx.getAttachment("width");
        var originalHeight = (Integer) ctx.getAttachment("height");
        // For example, logits shaped (1, 3, 256, 256) become (3, H, W) booleans, true wherever a
        // logit is positive.
        var masks = rawMasks
            .getNDArrayInternal()
            .interpolation(
                new long[] { originalHeight, originalWidth },
                Image.Interpolation.BILINEAR.ordinal(),
                false)
            .gt(0)
            .squeeze(0);
        var maskCount = getMaskCount(scores);

        log.info(() -> "SAM2 returned " + maskCount + " masks with raw mask shape "
            + rawMasks.getShape() + " and score shape " + rawScores.getShape() + ".");

        var names = new ArrayList<String>((int) maskCount);
        var scoreAry = new ArrayList<Double>((int) maskCount);
        var maskAry = new ArrayList<BoundingBox>((int) maskCount);

        for (long i = 0; i < maskCount; i++) {
            // Converted to FLOAT32 so Mask.toMask receives 0/1 float data rather than booleans.
            var mask = getMaskData(masks, maskCount, i).toType(DataType.FLOAT32, true);
            var box = new Mask(0, 0, originalWidth, originalHeight, Mask.toMask(mask), true);

            maskAry.add(box);
            scoreAry.add((double) getScore(scores, i));
            // Masks carry no class label, so each name is empty, keeping the three lists the same
            // length.
            names.add("");
        }

        return new DetectedObjects(names, scoreAry, maskAry);
    }

    private static long getMaskCount(NDArray scores) {
        // Scores shaped (1, 3) squeeze to (3) and yield 3 masks, while scores shaped (1) squeeze
        // to a scalar and yield 1.
        return scores.getShape().isScalar() ? 1 : scores.getShape().get(0);
    }

    private static float getScore(NDArray scores, long index) {
        return scores.getShape().isScalar()
            ? scores.getFloat()
            : scores.getFloat(index);
    }

    private static NDArray getMaskData(NDArray masks, long maskCount, long index) {
        // A lone mask that squeezed to (H, W) is used whole, because indexing it would select a
        // row instead of a mask.
        return maskCount == 1 && masks.getShape().dimension() == 2
            ? masks
            : masks.get(index);
    }
}
