package org.cymetix.manager.resource.analysis;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.resource.editor.GeographicControlPoint;

/**
 * Warps source rasters using control points and a thin-plate radial basis function.
 */
public class ThinPlateSpline
{
	/**
	 * Warps the whole padded target area.
	 *
	 * <p>This method produces a new image whose dimensions are those of {@code sourceImage}
	 * plus {@code pixelPadding} on <i>each</i> side.
	 * @param sourceImage The source to extract pixels from
	 * @param gcps The list of control points bounded by the {@code sourceImage}'s borders <i>plus</i>
	 * {@code pixelPadding}
	 * @param pixelPadding The border width around {@code sourceImage}
	 * @param targetPixelForCoordinate The desired control point position on the processed
	 * {@code sourceImage}
	 * @return The rendered image
	 */
	public static BufferedImage transform(BufferedImage sourceImage,
		List<GeographicControlPoint> gcps,
		int pixelPadding,
		Function<Coordinate,Point2D.Double> targetPixelForCoordinate)
	{
		// The output covers the whole padded area; for example, a 1000x800 source with padding 50
		// gives 1100x900.
		return transformRegion(sourceImage, gcps, pixelPadding, targetPixelForCoordinate,
				0, 0, sourceImage.getWidth() + pixelPadding * 2, sourceImage.getHeight() + pixelPadding * 2, 1);
	}

	/**
	 * Warps a region of the padded target area.
	 * @param sourceImage The source to extract pixels from
	 * @param gcps The list of control points bounded by the {@code sourceImage}'s borders <i>plus</i>
	 * {@code pixelPadding}
	 * @param pixelPadding The border width around {@code sourceImage}
	 * @param targetPixelForCoordinate The desired control point position on the processed
	 * {@code sourceImage}
	 * @param regionX The left edge of the target region in padded target pixels
	 * @param regionY The top edge of the target region in padded target pixels
	 * @param regionWidth The target-region width in pixels
	 * @param regionHeight The target-region height in pixels
	 * @param outputScale The number of target pixels represented by each output pixel; exact
	 * display uses 1
	 * @return The rendered image
	 */
	public static BufferedImage transformRegion(BufferedImage sourceImage,
		List<GeographicControlPoint> gcps,
		int pixelPadding,
		Function<Coordinate,Point2D.Double> targetPixelForCoordinate,
		int regionX,
		int regionY,
		int regionWidth,
		int regionHeight,
		int outputScale)
	{
		// Both checks come before the control points are read, so bad sizes fail without fitting
		// the spline.
		if (regionWidth <= 0 || regionHeight <= 0)
			throw new IllegalArgumentException("The transform region must have positive dimensions.");
		if (outputScale <= 0)
			throw new IllegalArgumentException("The output scale must be positive.");

		List<Point2D.Double> sourcePoints = gcps.stream().map(gcp -> gcp.imagepixel).toList();
		// Source and target points are paired by index. The function is fitted from target to
		// source so that each output pixel can be mapped back, which leaves no holes.
		List<Point2D.Double> targetPoints = gcps.stream().map(gcp -> gcp.coordinate).map(targetPixelForCoordinate).toList();
		
		Options opts = new Options();
		
		// Maps target pixels back to source pixels
		RadialBasisFunction rbf = new RadialBasisFunction(
			targetPoints,
			sourcePoints,
			new TransformationKernals.ThinPlateKernel(),
			new EuclideanNorm(),
			opts
		);
		
		// The output size rounds up, and the sample step is then recomputed so the samples span
		// the region exactly. For example, width 1000 at scale 3 gives 334 pixels and a step of
		// about 2.994.
		int outputWidth = (int)Math.ceil((double)regionWidth / outputScale);
		int outputHeight = (int)Math.ceil((double)regionHeight / outputScale);
		double sampleScaleX = (double)regionWidth / outputWidth;
		double sampleScaleY = (double)regionHeight / outputHeight;
		// When downscaling, each sample is taken at the centre of its step. At scale 1 samples
		// fall on whole target pixels.
		double sampleOffsetX = outputScale == 1 ? 0 : sampleScaleX / 2;
		double sampleOffsetY = outputScale == 1 ? 0 : sampleScaleY / 2;
		
		// The destination uses the source color model, so raw packed ints can be copied across
		// unchanged.
		BufferedImage dest = new BufferedImage(
				sourceImage.getColorModel(),
				sourceImage.getColorModel().createCompatibleWritableRaster(outputWidth, outputHeight),
				sourceImage.getColorModel().isAlphaPremultiplied(),
				null);
		
		int[] sourcePixels = null;
		int[] destPixels = null;
		int sourceStride = 0;
		int destStride = 0;
		int sourceOffset = 0;
		int destOffset = 0;
		// The direct array path is used only for int-packed single-pixel layouts. Any other layout
		// falls back to getRGB and setRGB.
		if (sourceImage.getRaster().getDataBuffer() instanceof DataBufferInt sourceBuffer
			&& sourceImage.getRaster().getSampleModel() instanceof SinglePixelPackedSampleModel sourceModel)
		{
			sourcePixels = sourceBuffer.getData();
			sourceStride = sourceModel.getScanlineStride();
			sourceOffset = sourceBuffer.getOffset();
		}
		if (dest.getRaster().getDataBuffer() instanceof DataBufferInt destBuffer
			&& dest.getRaster().getSampleModel() instanceof SinglePixelPackedSampleModel destModel)
		{
			destPixels = destBuffer.getData();
			destStride = destModel.getScanlineStride();
			destOffset = destBuffer.getOffset();
		}
		// Effectively final copies are needed for use inside the lambda.
		int[] sourcePixelData = sourcePixels;
		int[] destPixelData = destPixels;
		int sourceRowStride = sourceStride;
		int destRowStride = destStride;
		int sourceDataOffset = sourceOffset;
		int destDataOffset = destOffset;
		
		// Iterate over the destination pixels
		IntStream.range(0, dest.getHeight()).parallel().forEach(y ->
		{
			Point2D.Double dstPt = new Point2D.Double();
			Point2D.Double srcPt = new Point2D.Double();
			
			for (int x=0; x<dest.getWidth(); x++)
			{
				// Subtracting the padding moves padded output pixels into the source-relative
				// space of the target points.
				dstPt.x = regionX + x * sampleScaleX + sampleOffsetX - pixelPadding;
				dstPt.y = regionY + y * sampleScaleY + sampleOffsetY - pixelPadding;
				
				srcPt = rbf.transform(dstPt, srcPt);
				
				// Nearest-neighbor sampling
					
				int sx = (int)Math.round(srcPt.x);
				int sy = (int)Math.round(srcPt.y);
				
				if (sx >= 0 && sy >= 0 && sx < sourceImage.getWidth() && sy < sourceImage.getHeight())
				{
					int rgb = sourcePixelData != null
						? sourcePixelData[sourceDataOffset + sy * sourceRowStride + sx]
						: sourceImage.getRGB(sx, sy);
					if (destPixelData != null)
						destPixelData[destDataOffset + y * destRowStride + x] = rgb;
					else
						dest.setRGB(x, y, rgb);
				}
				else
				{
					// Pixels that map outside the source are written as zero, which is transparent
					// in ARGB.
					if (destPixelData != null)
						destPixelData[destDataOffset + y * destRowStride + x] = 0;
					else
						dest.setRGB(x, y, 0x00000000);
				}
			}
		});
		
		return dest;
	}
	
	// === Internal RBF code ===

	// Options
	public static class Options
	{
		public int derivative=1;
		public double epsilon=Double.NaN;
		public Options(){}
		public Options(int derivative, double epsilon)
		{
			this.derivative = derivative;
			this.epsilon = epsilon;
		}
	}

	// Interfaces
	public interface KernelFunction
	{ double compute(double r, Options options); }

	public interface NormFunction
	{ double compute(Point2D.Double p0, Point2D.Double p1); }

	// Euclidean distance
	public static class EuclideanNorm implements NormFunction
	{
		@Override
		public double compute(Point2D.Double p0, Point2D.Double p1)
		{
			double dx = p1.x - p0.x;
			double dy = p1.y - p0.y;
			return Math.sqrt(dx * dx + dy * dy);
		}
	}
}
