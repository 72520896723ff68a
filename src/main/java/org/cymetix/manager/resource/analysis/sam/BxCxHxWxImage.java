/*
 * Holds a float array ordered batch, channel, height, width and either passes it to ONNX Runtime
 * as a tensor or renders each batch entry as an ABGR image. pixelrange, 2 unless given, sets the
 * span of values that maps onto 0 to 255.
 */
package org.cymetix.manager.resource.analysis.sam;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

public class BxCxHxWxImage {

	private float[][][][] data;
	private float pixelrange = 2;

	public BxCxHxWxImage(float[][][][] data) {
		this.data = data;
	}

	public BxCxHxWxImage(float[][][][] data, float pixelrange) {
		this.data = data;
		this.pixelrange = pixelrange;
	}

	public BxCxHxWxImage(BufferedImage img, int targetWidth, float pixelrange) {
		
	}
	
	public BxCxHxWxImage(BufferedImage img) {
		this(img, 1024, 256);
	}

	public List<BufferedImage> toBufferedImages() {

		int batches = data.length;
		// Sizes are read from the first entry, so the array must be non-empty and rectangular.
		int channels = data[0].length;
		int height = data[0][0].length;
		int width = data[0][0][0].length;

		ArrayList<BufferedImage> output = new ArrayList<>();

		for(int b = 0; b < batches; b++) {

			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

			WritableRaster raster = image.getRaster();

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					for (int c = 0; c < channels; c++) {
						raster.setSample(x, y, c, convertValue(data[b][c][y][x]));
					}
					// Band 3 of this raster is alpha, so with fewer than four channels each pixel
					// is made fully opaque.
					if (channels < 4) {
						raster.setSample(x, y, 3, 255);
					}
				}
			}

			output.add(image);
		}
		
		return output;
	}

	public OnnxTensor asTensor(OrtEnvironment env) throws OrtException {
		return OnnxTensor.createTensor(env, data);
	}

	/**
	 * The value is divided by pixelrange, shifted by 0.5 and clamped to [0,1]; with a range of 2,
	 * a value of 0 gives round(127.5)=128, 1 gives 255, and -3 clamps to 0.
	 */
	private int convertValue(float colourValue) {
		float scaled = (colourValue / pixelrange) + 0.5f;
		float clamped = Math.min(1, Math.max(scaled, 0));

		int round = Math.round(clamped * 255);

		return round;
	}
}
