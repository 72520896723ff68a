package org.cymetix.manager.resource.layer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.resource.analysis.RadialBasisFunction;
import org.cymetix.manager.resource.analysis.ThinPlateSpline;
import org.cymetix.manager.resource.analysis.TransformationKernals;
import org.cymetix.manager.resource.editor.GeographicControlPoint;

/**
 * Owns georectification math in two spaces:
 *
 * <ul>
 *     <li><b>Source pixel space</b>: pixels in the unwarped source image. This is the
 *     coordinate system used by {@link GeographicControlPoint#imagepixel}.</li>
 *
 *     <li><b>Target raster space</b>: affine-rotated pixels in the unwarped output raster.
 *     This raster has the final image dimensions and is the coordinate system used before
 *     padded output texture mapping.</li>
 * </ul>
 *
 * The affine mapping from latitude/longitude to target raster space is always defined, as
 * long as the base target metadata has dimensions and extents. Control points define a TPS
 * distortion layer in that same affine target space. The affine map remains canonical for
 * lon/lat-to-target and target-to-lon/lat queries.
 */
public final class Georectification {

	private final double centerLatitude;
	private final double centerLongitude;
	private final double widthLongitude;
	private final double heightLatitude;
	private final double rotation;
	private final int imageWidth;
	private final int imageHeight;
	private final List<GeographicControlPoint> controlPoints;

	public Georectification(
			double centerLatitude,
			double centerLongitude,
			double widthLongitude,
			double heightLatitude,
			double rotation,
			int imageWidth,
			int imageHeight,
			List<GeographicControlPoint> controlPoints) {
		this.centerLatitude = centerLatitude;
		this.centerLongitude = centerLongitude;
		this.widthLongitude = widthLongitude;
		this.heightLatitude = heightLatitude;
		this.rotation = rotation;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.controlPoints = copyControlPoints(controlPoints);
	}

	public double centerLatitude() {
		return centerLatitude;
	}

	public double centerLongitude() {
		return centerLongitude;
	}

	public double widthLongitude() {
		return widthLongitude;
	}

	public double heightLatitude() {
		return heightLatitude;
	}

	public double rotation() {
		return rotation;
	}

	public int imageWidth() {
		return imageWidth;
	}

	public int imageHeight() {
		return imageHeight;
	}

	/**
	 * True when the affine metadata needed to interpret map coordinates exists.
	 */
	public boolean isGeorectified() {
		// Rotation is not checked. Zero or non-finite extents and non-positive sizes make every
		// coordinate conversion meaningless.
		return Double.isFinite(centerLatitude)
				&& Double.isFinite(centerLongitude)
				&& Double.isFinite(widthLongitude)
				&& Double.isFinite(heightLatitude)
				&& widthLongitude != 0.0
				&& heightLatitude != 0.0
				&& imageWidth > 0
				&& imageHeight > 0;
	}

	public boolean hasControlPointTransform() {
		return !controlPoints.isEmpty();
	}

	public List<GeographicControlPoint> controlPoints() {
		// Returns a fresh copy, so callers cannot change this instance's points.
		return copyControlPoints(controlPoints);
	}

	/**
	 * Converts a georectifiable coordinate into source pixel space.
	 *
	 * A coordinate always starts in affine target space. When control points exist, that
	 * target pixel is mapped into the source image by the inverse TPS transform.
	 */
	public Point2D.Double imagePixelForCoordinate(Coordinate coordinate) {
		Point2D.Double imagePixel = targetPixelForCoordinate(coordinate);
		// Without control points, target raster space and source pixel space are the same.
		if (!hasControlPointTransform()) {
			return new Point2D.Double(imagePixel.x, imagePixel.y);
		}
		Point2D.Double sourcePixel = targetToSourceTransform()
				.transform(imagePixel, new Point2D.Double());
		return new Point2D.Double(sourcePixel.x, sourcePixel.y);
	}

	/**
	 * Converts a source pixel into a coordinate.
	 *
	 * This is not the inverse of {@code targetPixelForCoordinate(Coordinate)}. It first lifts
	 * the source pixel into the unwarped target raster with the TPS transform, then applies the
	 * affine rotation and extents.
	 */
	public Coordinate coordinateForImagePixel(double x, double y) {
		Point2D.Double targetPixel = new Point2D.Double(x, y);
		if (hasControlPointTransform()) {
			targetPixel = sourceToTargetTransform().transform(targetPixel, new Point2D.Double());
		}
		return coordinateForTargetPixel(targetPixel.x, targetPixel.y);
	}

	/**
	 * Converts an unpadded target raster pixel into a coordinate by inverting only the base
	 * affine transform.
	 */
	public Coordinate coordinateForTargetPixel(double x, double y) {
		// Rotates by +rotation, undoing the -rotation applied in targetPixelForCoordinate.
		Point2D.Double rotatedPixel = rotateAroundImageCenter(x, y, rotation);
		// Raster y grows southward, so latitude falls as y rises. Example: imageHeight 100,
		// heightLatitude 0.01, rotated y 75 gives centerLatitude - 0.0025.
		double latitude = centerLatitude - ((rotatedPixel.y - imageHeight / 2.0) * heightLatitude / imageHeight);
		double longitude = centerLongitude + ((rotatedPixel.x - imageWidth / 2.0) * widthLongitude / imageWidth);
		return new Coordinate(latitude, longitude);
	}

	/**
	 * Converts a target raster pixel into source-image pixel space using the inverse of the TPS
	 * transform.
	 *
	 * @return empty when no control point transform exists or extents are unavailable.
	 */
	public Optional<Point2D.Double> sourcePixelForTargetPixel(Point2D targetPixel) {
		if (!hasControlPointTransform() || imageWidth == 0 || imageHeight == 0) {
			return Optional.empty();
		}

		Point2D.Double sourcePixel = targetToSourceTransform()
				.transform(new Point2D.Double(targetPixel.getX(), targetPixel.getY()), new Point2D.Double());
		return Optional.of(new Point2D.Double(sourcePixel.x, sourcePixel.y));
	}

	public boolean contains(Coordinate coordinate) {
		if (imageWidth == 0 || imageHeight == 0) {
			return false;
		}
		Point2D.Double imagePixel = imagePixelForCoordinate(coordinate);
		// Half-open bounds: x equal to imageWidth lies outside.
		return imagePixel.x >= 0
				&& imagePixel.y >= 0
				&& imagePixel.x < imageWidth
				&& imagePixel.y < imageHeight;
	}

	/**
	 * Produces the owned output image. Affine-only metadata leaves the image untouched;
	 * control-point metadata warps source space into target raster space and adds padding.
	 */
	public BufferedImage transformImage(BufferedImage sourceImage, int pixelPadding) {
		// Returns the caller's own instance with no padding added, so callers cannot assume the
		// output is padded.
		if (!hasControlPointTransform()) {
			return sourceImage;
		}
		return ThinPlateSpline.transform(
				sourceImage,
				allControlPoints(),
				pixelPadding,
				this::targetPixelForCoordinate);
	}

	/**
	 * Produces one padded target-space window of the warped image. Affine-only metadata
	 * leaves the image untouched.
	 */
	public BufferedImage transformImageRegion(
			BufferedImage sourceImage,
			int pixelPadding,
			int regionX,
			int regionY,
			int regionWidth,
			int regionHeight,
			int outputScale) {
		// With no control points the whole source image is returned, and region, padding and scale
		// are all ignored.
		if (!hasControlPointTransform()) {
			return sourceImage;
		}
		return ThinPlateSpline.transformRegion(
				sourceImage,
				allControlPoints(),
				pixelPadding,
				this::targetPixelForCoordinate,
				regionX,
				regionY,
				regionWidth,
				regionHeight,
				outputScale);
	}

	/**
	 * Computes the current display placement using the affine placement behavior.
	 */
	public ImagePlacement placement(
			double viewLatitude,
			double viewLongitude,
			double radiansPerPixel,
			int viewportWidth,
			int viewportHeight,
			int renderedImageWidth,
			int renderedImageHeight) {
		// Target raster dimensions remain the affine placement contract; padding is a renderer concern.
		int width = (int) (widthLongitude / radiansPerPixel);
		// Casts truncate toward zero, so placements can be off by up to one pixel.
		int height = (int) (heightLatitude / radiansPerPixel);
		int x = (int) ((centerLongitude - viewLongitude) / radiansPerPixel) + viewportWidth / 2 - width / 2;
		int y = (int) ((viewLatitude - centerLatitude) / radiansPerPixel) + viewportHeight / 2 - height / 2;

		int drawX = x;
		int drawY = y;
		int drawWidth = width;
		int drawHeight = height;
		// The draw rectangle grows about the same centre to cover padding. Example: width 100,
		// imageWidth 1000, rendered 1400 gives drawWidth 140 and drawX = x - 20.
		if (renderedImageWidth != imageWidth || renderedImageHeight != imageHeight) {
			double widthRatio = renderedImageWidth / (double) imageWidth;
			double heightRatio = renderedImageHeight / (double) imageHeight;
			drawX = x - (int) (width * widthRatio - width) / 2;
			drawY = y - (int) (height * heightRatio - height) / 2;
			drawWidth = (int) (width * widthRatio);
			drawHeight = (int) (height * heightRatio);
		}

		return new ImagePlacement(x, y, width, height, drawX, drawY, drawWidth, drawHeight, rotation);
	}

	/**
	 * Computes a viewport transform for a padded target-space image, such as the BufferedImage
	 * passed to JavaFX/Swing rendering.
	 */
	public AffineTransform imageToViewportTransform(
			double viewLatitude,
			double viewLongitude,
			double radiansPerPixel,
			int viewportWidth,
			int viewportHeight,
			int renderedImageWidth,
			int renderedImageHeight) {
		// Padding is split evenly. Example: rendered 1400, imageWidth 1000 gives 200 per side.
		double paddingX = (renderedImageWidth - imageWidth) / 2.0;
		double paddingY = (renderedImageHeight - imageHeight) / 2.0;
		AffineTransform transform = targetPixelToViewportTransform(
				viewLatitude,
				viewLongitude,
				radiansPerPixel,
				viewportWidth,
				viewportHeight);
		transform.translate(-paddingX, -paddingY);
		return transform;
	}

	/**
	 * Computes a viewport transform for unpadded target-space image coordinates.
	 */
	public AffineTransform targetPixelToViewportTransform(
			double viewLatitude,
			double viewLongitude,
			double radiansPerPixel,
			int viewportWidth,
			int viewportHeight) {
		double centerX = viewportWidth / 2.0 + ((centerLongitude - viewLongitude) / radiansPerPixel);
		double centerY = viewportHeight / 2.0 + ((viewLatitude - centerLatitude) / radiansPerPixel);
		double scaleX = widthLongitude / (imageWidth * radiansPerPixel);
		double scaleY = heightLatitude / (imageHeight * radiansPerPixel);

		AffineTransform transform = new AffineTransform();
		// AffineTransform applies the last-added step first: move the image centre to the origin,
		// rotate, scale to viewport pixels, then move to the view position. Reordering these
		// changes the result.
		transform.translate(centerX, centerY);
		transform.scale(scaleX, scaleY);
		transform.rotate(rotation);
		transform.translate(-imageWidth / 2.0, -imageHeight / 2.0);
		return transform;
	}

	/**
	 * Computes a viewport transform for a cached window from a padded target-space image.
	 */
	public AffineTransform targetRegionImageToViewportTransform(
			double viewLatitude,
			double viewLongitude,
			double radiansPerPixel,
			int viewportWidth,
			int viewportHeight,
			int pixelPadding,
			int targetX,
			int targetY,
			int targetWidth,
			int targetHeight,
			int renderedImageWidth,
			int renderedImageHeight) {
		final AffineTransform transform = targetPixelToViewportTransform(
				viewLatitude,
				viewLongitude,
				radiansPerPixel,
				viewportWidth,
				viewportHeight);
		// The window image is first scaled back to target pixels, then offset by the window origin
		// minus the padding.
		transform.translate(targetX - pixelPadding, targetY - pixelPadding);
		transform.scale(
				targetWidth / (double) renderedImageWidth,
				targetHeight / (double) renderedImageHeight);
		return transform;
	}

	/**
	 * Converts a coordinate into unpadded target raster space.
	 */
	public Point2D.Double targetPixelForCoordinate(Coordinate coordinate) {
		// Example: centerLongitude 0, widthLongitude 0.02, imageWidth 200, longitude 0.005 gives x
		// = 0.25 * 200 + 100 = 150.
		double x = (coordinate.longitude - centerLongitude) / widthLongitude * imageWidth + imageWidth / 2.0;
		double y = -(coordinate.latitude - centerLatitude) / heightLatitude * imageHeight + imageHeight / 2.0;
		// Rotation is applied last, about the image centre, and the result is still unpadded.
		Point2D.Double targetPixel = rotateAroundImageCenter(x, y, -rotation);
		return new Point2D.Double(targetPixel.x, targetPixel.y);
	}

	/**
	 * Builds the source-to-target shape mapping using the render corners plus authored
	 * control points. The four corners keep image bounds anchored while GCPs bend the middle.
	 */
	private RadialBasisFunction sourceToTargetTransform() {
		// A new spline is solved on every call.
		List<GeographicControlPoint> allPoints = allControlPoints();
		return new RadialBasisFunction(
				allPoints.stream()
						.map(gcp -> new Point2D.Double(gcp.imagepixel.x, gcp.imagepixel.y))
						.toList(),
				allPoints.stream()
						.map(gcp -> targetPixelForCoordinate(gcp.coordinate))
						.toList(),
				new TransformationKernals.ThinPlateKernel(),
				new ThinPlateSpline.EuclideanNorm(),
				new ThinPlateSpline.Options());
	}

	/**
	 * Inverts the same TPS correspondences.
	 */
	private RadialBasisFunction targetToSourceTransform() {
		List<GeographicControlPoint> allPoints = allControlPoints();
		return new RadialBasisFunction(
				allPoints.stream()
						.map(gcp -> targetPixelForCoordinate(gcp.coordinate))
						.toList(),
				allPoints.stream()
						.map(gcp -> new Point2D.Double(gcp.imagepixel.x, gcp.imagepixel.y))
						.toList(),
				new TransformationKernals.ThinPlateKernel(),
				new ThinPlateSpline.EuclideanNorm(),
				new ThinPlateSpline.Options());
	}

	private List<GeographicControlPoint> allControlPoints() {
		// Each corner maps a source pixel to the coordinate of the same target pixel, so corners
		// stay fixed while the authored points bend the interior.
		ArrayList<GeographicControlPoint> allPoints = new ArrayList<>(4 + controlPoints.size());
		allPoints.add(new GeographicControlPoint(
				new Point2D.Double(0, 0),
				coordinateForTargetPixel(0, 0)));
		allPoints.add(new GeographicControlPoint(
				new Point2D.Double(imageWidth, 0),
				coordinateForTargetPixel(imageWidth, 0)));
		allPoints.add(new GeographicControlPoint(
				new Point2D.Double(imageWidth, imageHeight),
				coordinateForTargetPixel(imageWidth, imageHeight)));
		allPoints.add(new GeographicControlPoint(
				new Point2D.Double(0, imageHeight),
				coordinateForTargetPixel(0, imageHeight)));
		allPoints.addAll(controlPoints);
		return allPoints;
	}

	private Point2D.Double rotateAroundImageCenter(double x, double y, double angle) {
		double offsetX = x - imageWidth / 2.0;
		double offsetY = y - imageHeight / 2.0;
		// Example: rotating (imageWidth, imageHeight/2) by pi/2 gives (imageWidth/2, imageHeight/2
		// + imageWidth/2).
		return new Point2D.Double(
				offsetX * Math.cos(angle) - offsetY * Math.sin(angle) + imageWidth / 2.0,
				offsetX * Math.sin(angle) + offsetY * Math.cos(angle) + imageHeight / 2.0);
	}

	private static List<GeographicControlPoint> copyControlPoints(List<GeographicControlPoint> controlPoints) {
		if (controlPoints == null || controlPoints.isEmpty()) {
			return List.of();
		}
		// Entries that are null or have null fields are dropped. The copy is deep, and the
		// returned list is unmodifiable.
		return controlPoints.stream()
				.filter(point -> point != null && point.imagepixel != null && point.coordinate != null)
				.map(point -> new GeographicControlPoint(
						new Point2D.Double(point.imagepixel.x, point.imagepixel.y),
						new Coordinate(point.coordinate.latitude, point.coordinate.longitude)))
				.toList();
	}

	public record ImagePlacement(
			int x,
			int y,
			int width,
			int height,
			int drawX,
			int drawY,
			int drawWidth,
			int drawHeight,
			double rotation) {}
}
