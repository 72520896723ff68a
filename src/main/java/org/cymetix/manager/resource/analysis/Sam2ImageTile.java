package org.cymetix.manager.resource.analysis;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RescaleOp;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Describes one fixed source crop and its model-resolution preparation.
 *
 * @param x The crop's leftmost source pixel.
 * @param y The crop's topmost source pixel.
 * @param width The crop's source width.
 * @param height The crop's source height.
 * @param outputWidth The model input width.
 * @param outputHeight The model input height.
 */
record Sam2ImageTile(
    int x,
    int y,
    int width,
    int height,
    int outputWidth,
    int outputHeight) {

    /**
     * Selects a crop containing the prompt, either centred on it or aligned to a half-crop grid
     * so that nearby prompts share the same crop.
     *
     * @param image The source image.
     * @param x The prompt's X coordinate.
     * @param y The prompt's Y coordinate.
     * @param cropSize The desired crop width and height.
     * @param outputSize The model input width and height.
     * @param reusable Whether the crop may be aligned and quantized to increase reuse.
     * @return The crop's source coordinates and output dimensions.
     */
    static Sam2ImageTile at(BufferedImage image, int x, int y, int cropSize, int outputSize, boolean reusable) {
        // The crop shrinks to the image when the image is smaller than cropSize.
        var width = Math.min(cropSize, image.getWidth());
        var height = Math.min(cropSize, image.getHeight());
        var step = cropSize / 2;
        // The prompt is snapped to a grid of half-crops and shifted back by a quarter crop, so it
        // lands in the middle half. For example, cropSize 1024, step 512 and x = 700 give left =
        // 512 - 256 = 256. A cropSize below 2 makes step 0, and floorDiv then throws.
        var left = reusable ? Math.floorDiv(x, step) * step - step / 2 : x - width / 2;
        var top = reusable ? Math.floorDiv(y, step) * step - step / 2 : y - height / 2;
        // Clamping keeps the crop inside the image, which can move the prompt off-centre near
        // edges.
        return new Sam2ImageTile(
            Math.max(0, Math.min(image.getWidth() - width, left)),
            Math.max(0, Math.min(image.getHeight() - height, top)),
            width,
            height,
            outputSize,
            outputSize);
    }

    /**
     * Represents an image that retains its original dimensions.
     *
     * @param image The source image.
     * @return A tile covering the entire image.
     */
    static Sam2ImageTile fullImage(BufferedImage image) {
        // Output size equals source size, so prepare() skips resampling.
        return new Sam2ImageTile(0, 0, image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight());
    }

    /**
     * For example, with x = 256, width 1024 and outputWidth 512, source X 700 maps to 222. sourceX
     * reverses the mapping.
     */
    double outputX(double sourceX) {
        return (sourceX - x) * outputWidth / width;
    }

    double outputY(double sourceY) {
        return (sourceY - y) * outputHeight / height;
    }

    double sourceX(double outputX) {
        return x + outputX * width / outputWidth;
    }

    double sourceY(double outputY) {
        return y + outputY * height / outputHeight;
    }

    /**
     * Produces an exact content revision of the crop.
     *
     * @param source The source image.
     * @return A SHA-256 hex digest of the image type and crop pixels.
     */
    String revision(BufferedImage source) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            // The buffer is reused for every row. clear() only resets the position, but each row
            // overwrites all width * 4 bytes.
            var row = ByteBuffer.allocate(width * Integer.BYTES);
            var pixels = new int[width];
            // getRGB converts pixels to default ARGB, so the image type is hashed separately to
            // tell types apart.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(source.getType()).array());
            for (var sourceY = y; sourceY < y + height; sourceY++) {
                source.getRGB(x, sourceY, width, 1, pixels, 0, width);
                row.clear();
                for (var pixel : pixels) {
                    row.putInt(pixel);
                }
                digest.update(row.array());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Crops, resizes, and brightens the image by scaling each component by 1.2.
     *
     * @param source The source image.
     * @return The model input image.
     */
    BufferedImage prepare(BufferedImage source) {
        var image = source;
        // Record equality compares all six components, so only a full, unscaled tile of a
        // non-indexed image skips the redraw.
        var indexed = source.getColorModel() instanceof IndexColorModel;
        if (!equals(fullImage(source)) || indexed) {
            // A custom image type cannot be created directly, and RescaleOp rejects indexed
            // colour models, so fall back to RGB.
            var type = source.getType() == BufferedImage.TYPE_CUSTOM || indexed ? BufferedImage.TYPE_INT_RGB : source.getType();
            image = new BufferedImage(outputWidth, outputHeight, type);
            var graphics = image.createGraphics();
            try {
                graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(
                    source,
                    0, 0, outputWidth, outputHeight,
                    x, y, x + width, y + height,
                    null);
            } finally {
                graphics.dispose();
            }
        }
        // The 1.2 scaling also applies to full images, and values are clipped at the maximum. For
        // example, 200 becomes 240 and 220 becomes 255. Passing null creates a new image and
        // leaves the source untouched.
        return new RescaleOp(1.2f, 0, null).filter(image, null);
    }
}
