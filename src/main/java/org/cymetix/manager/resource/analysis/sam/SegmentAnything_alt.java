package org.cymetix.manager.resource.analysis.sam;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

public class SegmentAnything_alt {

	/**
	 * Location of the installed SAM model files
	 */
	static public final String PATH = "addons/machinelearning/segmentanything/";

	/**
	 * Runs the SAM encoder and decoder on the layer image and writes each mask as a PNG. The
	 * returned list is always empty.
	 */
	static public final List<Feature> identify(GeorectifiableLayer layer) {

		try {

			//Load SAM models - SAM core - download, extract, and put files in this location
			final SamPredictor predictor = new SamPredictor(
					new InstalledFile(PATH + "encoder-vit_b.quant.onnx").toFile().toPath(),
					new InstalledFile(PATH + "decoder-vit_b.quant.onnx").toFile().toPath()
			);

			//Set image
			BufferedImage image = layer.getImage();					   

			predictor.setImage(image);

			// A single foreground constraint, placed at the centre of the image.
			SamConstraint[] constraints = new SamConstraint[] {
					new SamConstraint(image.getWidth() / 2, image.getHeight() / 2, ConstraintType.FOREGROUND)
			};


			SamResult result = predictor.predict(constraints);

			// A pixelrange of 4 maps mask values from -2 to 2 onto 0..255, with 0 giving 128.
			List<BufferedImage> masks = new BxCxHxWxImage(result.masks, 4).toBufferedImages();

			for(int i = 0; i < masks.size(); i++)
				ImageIO.write(masks.get(i), "PNG", new File(System.getProperty("java.io.tmpdir"), "image" + i + ".png"));

		} catch (Exception e) {

			// Any failure is printed and swallowed, and the empty list is still returned.
			e.printStackTrace();

		}

		return List.of();
		
	}

	/**
	 * Converts a batch x channels x height x width array to one image per batch entry.
	 * @param BxCxHxW
	 * @return One image per batch entry.
	 */
	public static List<BufferedImage> convert(float[][][][] BxCxHxW) {
		// Same conversion as BxCxHxWxImage with a fixed pixelrange of 2. The array must be
		// non-empty and have at most 4 channels.
		int batchSize = BxCxHxW.length;
		int numChannels = BxCxHxW[0].length;
		int height = BxCxHxW[0][0].length;
		int width = BxCxHxW[0][0][0].length;

		ArrayList<BufferedImage> output = new ArrayList<>();
		
		for(int i = 0; i < batchSize; i++) {

			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

			WritableRaster raster = image.getRaster();

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					for (int b = 0; b < numChannels; b++) {
						raster.setSample(x, y, b, convertValue(BxCxHxW[i][b][y][x]));
					}
					if (numChannels < 4)
						raster.setSample(x, y, 3, 255);
				}
			}

			output.add(image);
		}
		
		return output;
	}

	public static int convertValue(float colourValue) {
		// -1 gives 0, 0 gives 128 and 1 gives 255. Anything outside -1 to 1 is clamped.
		float scaled = (colourValue / 2) + 0.5f;
		float clamped = (float) Math.min(1, Math.max(scaled, 0));

		int round = Math.round(clamped * 255);

		return round;
	}

	
}
