/*
 * Turns a georectifiable layer's prepared image into flat textured meshes in the 3D map scene.
 * Camera updates from updateForView and change events from the source layer both lead to
 * requestPreparedImage. That method uses requestedRevision, guarded by requestLock, to allow only
 * one asynchronous preparation in flight at a time. The result reaches acceptPreparedImage on the
 * FX thread, which requests again if the revision, rendering mode or visible region moved on in
 * the meantime. Otherwise it cuts the image into tiles and builds a two-triangle mesh for each,
 * with corners projected through the georectification to Web Mercator. renderedTiles keeps the
 * meshes and textures so opacity can be reapplied without a rebuild.
 */
package org.cymetix.manager.resource.layer;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.display.render3d.Display3D;
import org.cymetix.manager.display.render3d.Map3DTile;

/**
 * Owns the currently materialized georectified imagery for one GLTF scene.
 *
 * FAST layers build a temporary tile cache around the camera and only rebuild it when
 * pan/zoom leaves that cached region or when the source imagery changes. FULL layers
 * build a finished image for the whole georectified raster. Neither mode bakes
 * terrain-dependent offsets while generating the image.
 */
public final class Georectifiable3DLayer extends Display3D.MapLayer {

	/**
	 * Largest texture side per tile; e.g. a 2500x1100 image becomes 3x2 tiles, with widths 1024,
	 * 1024 and 452 and heights 1024 and 76.
	 */
	static final int MAX_TEXTURE_TILE_PIXELS = 1024;

	/**
	 * Small vertical display lift above the tile layer's ground height.
	 */
	private static final double OVERLAY_LIFT_METERS = -1.0;

	private final GeorectifiableLayer sourceLayer;
	/**
	 * Meshes and textures of the displayed tiles; rebuildTiles and dispose change it on the FX
	 * thread.
	 */
	private final List<RenderedTile> renderedTiles = new ArrayList<>();
	/**
	 * Makes the check-and-set of requestedRevision atomic, so two callers cannot both start a
	 * preparation.
	 */
	private final Object requestLock = new Object();
	/**
	 * Kept in a field so dispose removes the same listener instance that the constructor added.
	 */
	private final ChangeListener georectificationListener = event -> refresh();
	/**
	 * Long.MIN_VALUE means no preparation is in flight; any other value is the revision of the
	 * outstanding request.
	 */
	private volatile long requestedRevision = Long.MIN_VALUE;
	private volatile long displayedRevision = Long.MIN_VALUE;
	private volatile Rectangle visibleTargetRegion = null;
	/**
	 * Region covered by the displayed tiles; a new visible region that lies inside it needs no
	 * rebuild.
	 */
	private volatile Rectangle displayedTargetRegion = null;
	private volatile boolean disposed = false;

	/**
	 * Always clamped to [0,1] and applied through each tile's material.
	 */
	private double opacity;

	public Georectifiable3DLayer(GeorectifiableLayer sourceLayer) {
		super(sourceLayer.name());
		this.sourceLayer = sourceLayer;
		this.opacity = boundedOpacity(sourceLayer.opacity());
		getRoot().setTranslateY(OVERLAY_LIFT_METERS);
		sourceLayer.addGeorectificationChangeListener(georectificationListener);
	}

	public GeorectifiableLayer getSourceLayer() {
		return this.sourceLayer;
	}

	public double opacity() {
		return this.opacity;
	}

	public void opacity(double opacity) {
		this.opacity = boundedOpacity(opacity);
		// Root opacity is held at 1, so transparency comes only from the per-tile materials set
		// below.
		getRoot().setOpacity(1.0d);
		for (final RenderedTile tile : this.renderedTiles) {
			applySurfaceOpacity(tile.node, tile.texture, this.opacity);
		}
	}

	/**
	 * Keeps the cached tile layer mounted under its source GLTF while ground height changes.
	 * The transform only applies UI display lift. It never feeds back into image generation.
	 */
	public void updateForView(
			Display3D map,
			double centerLatDeg,
			double centerLonDeg,
			double metersPerPixel,
			double viewportWidth,
			double viewportHeight,
			double groundY) {
		// Follows the ground height on every call; this only moves the meshes and never changes
		// the requested region.
		getRoot().setTranslateY(groundY + OVERLAY_LIFT_METERS);

		// FULL mode uses a null region, which asks for the whole raster.
		final Rectangle newVisibleTargetRegion =
				this.sourceLayer.getRenderingMode() == GeorectifiableLayer.RenderingMode.FAST
						? visibleTargetRegion(
								map,
								viewportWidth,
								viewportHeight,
								groundY)
						: null;
		final boolean visibleRegionChanged = !Objects.equals(visibleTargetRegion, newVisibleTargetRegion);
		visibleTargetRegion = newVisibleTargetRegion;

		final boolean revisionChanged = displayedRevision != sourceLayer.getGeorectificationRevision();
		// e.g. displayed (0,0,2000,2000) and visible (500,500,800,800) keeps the cache; a null
		// visible region counts as contained and never forces a request.
		final boolean escapedCache = visibleRegionChanged
				&& !contains(displayedTargetRegion, newVisibleTargetRegion);
		if (revisionChanged || escapedCache) {
			requestPreparedImage();
		}
	}

	public void refresh() {
		requestPreparedImage();
	}

	public void dispose() {
		disposed = true;
		sourceLayer.removeGeorectificationChangeListener(georectificationListener);
		// The disposed flag is set first, so a preparation that finishes later is dropped in
		// acceptPreparedImage.
		runOnFxThread(() -> {
			renderedTiles.clear();
			getRoot().getChildren().clear();
		});
	}

	private void requestPreparedImage() {
		if (disposed) {
			return;
		}
		final long revision = sourceLayer.getGeorectificationRevision();
		final boolean isFast = sourceLayer.getRenderingMode() == GeorectifiableLayer.RenderingMode.FAST;
		// The preparation gets its own copy of the region, independent of the field.
		final Rectangle targetRegion = isFast ? copy(visibleTargetRegion) : null;
		// FAST mode with no visible region has nothing to prepare, so return before claiming the
		// request slot.
		if (isFast && targetRegion == null) {
			return;
		}
		synchronized (requestLock) {
			// Triggers that arrive while a request is outstanding are dropped here; the staleness
			// checks in acceptPreparedImage catch up afterwards.
			if (requestedRevision != Long.MIN_VALUE) {
				return;
			}
			requestedRevision = revision;
		}

		sourceLayer.prepareGeorectifiedImage(targetRegion, prepared -> {
			// A null result leaves the tiles unchanged and frees the slot so the next trigger can
			// retry.
			if (prepared == null) {
				synchronized (requestLock) {
					requestedRevision = Long.MIN_VALUE;
				}
				return;
			}
			runOnFxThread(() -> acceptPreparedImage(prepared));
		});
	}

	private void acceptPreparedImage(GeorectifiableLayer.PreparedGeorectifiedImage prepared) {
		if (disposed) {
			return;
		}
		// The slot is freed before any re-request below, otherwise those calls would return at
		// once.
		synchronized (requestLock) {
			requestedRevision = Long.MIN_VALUE;
		}
		// The source changed during preparation, so the image is discarded and the current
		// revision is requested.
		if (prepared.revision() != sourceLayer.getGeorectificationRevision()) {
			requestPreparedImage();
			return;
		}

		final Rectangle currentVisibleTargetRegion = visibleTargetRegion;
		final Rectangle preparedTargetRegion = new Rectangle(
				prepared.targetX(),
				prepared.targetY(),
				prepared.targetWidth(),
				prepared.targetHeight());
		final boolean modeChanged = prepared.renderingMode() != sourceLayer.getRenderingMode();
		// A FAST image is stale once it no longer covers what the camera sees now.
		final boolean fastTargetStale = prepared.renderingMode() == GeorectifiableLayer.RenderingMode.FAST
				&& !contains(preparedTargetRegion, currentVisibleTargetRegion);
		if (modeChanged || fastTargetStale) {
			requestPreparedImage();
			return;
		}

		rebuildTiles(prepared);
		// Recorded after the rebuild, so later view updates compare against what is actually
		// shown.
		displayedRevision = prepared.revision();
		displayedTargetRegion = preparedTargetRegion;
	}

	private void rebuildTiles(GeorectifiableLayer.PreparedGeorectifiedImage prepared) {
		renderedTiles.clear();
		final List<Node> nodes = new ArrayList<>();
		final BufferedImage image = prepared.image();
		final Georectification transform = prepared.transform();
		// With no image or no affine metadata, every tile is removed.
		if (image == null || !transform.isGeorectified()) {
			getRoot().getChildren().clear();
			return;
		}

		// Maps image pixels to target raster pixels; e.g. targetWidth 4000 over an image width of
		// 2000 gives 2.0, so image column 1024 lies 2048 target pixels from targetX.
		final double targetScaleX = (double) prepared.targetWidth() / image.getWidth();
		final double targetScaleY = (double) prepared.targetHeight() / image.getHeight();
		for (int y = 0; y < image.getHeight(); y += MAX_TEXTURE_TILE_PIXELS) {
			final int tileHeight = Math.min(MAX_TEXTURE_TILE_PIXELS, image.getHeight() - y);
			for (int x = 0; x < image.getWidth(); x += MAX_TEXTURE_TILE_PIXELS) {
				final int tileWidth = Math.min(MAX_TEXTURE_TILE_PIXELS, image.getWidth() - x);
				final BufferedImage imageTile = copyImageTile(image, x, y, tileWidth, tileHeight);
				final Image texture = SwingFXUtils.toFXImage(imageTile, null);
				// Tile edges are in padded target coordinates minus pixelPadding, giving the
				// unpadded pixels that coordinateForTargetPixel expects; e.g. targetX 300, x 1024,
				// scale 1 and padding 200 give a west edge of 1124.
				final MeshView node = createTileMesh(
						transform,
						prepared.targetX() + x * targetScaleX - prepared.pixelPadding(),
						prepared.targetY() + y * targetScaleY - prepared.pixelPadding(),
						prepared.targetX() + (x + tileWidth) * targetScaleX - prepared.pixelPadding(),
						prepared.targetY() + (y + tileHeight) * targetScaleY - prepared.pixelPadding());
				applySurfaceOpacity(node, texture, opacity);
				renderedTiles.add(new RenderedTile(node, texture));
				nodes.add(node);
			}
		}
		// setAll replaces every tile node in one step.
		getRoot().getChildren().setAll(nodes);
	}

	static void applySurfaceOpacity(MeshView node, Image texture, double opacity) {
		Map3DTile.applyUnlitTextureMaterial(node, texture, boundedOpacity(opacity));
	}

	/**
	 * Projects the current visible GLTF ground footprint into padded target raster coordinates.
	 */
	private Rectangle visibleTargetRegion(
			Display3D map,
			double viewportWidth,
			double viewportHeight,
			double groundY) {
		if (map == null) {
			return null;
		}
		final Georectification transform = sourceLayer.georectification();
		if (!transform.isGeorectified()) {
			return null;
		}
		final Display3D.GroundBounds bounds = map.getVisibleGroundBounds(groundY, viewportWidth, viewportHeight);
		if (bounds == null) {
			return null;
		}
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		// Each corner of the visible ground bounds, in scene X/Z, is unprojected to degrees and
		// then converted to radians for Coordinate.
		for (double[] corner : new double[][]{
				{bounds.minX(), bounds.minZ()},
				{bounds.maxX(), bounds.minZ()},
				{bounds.maxX(), bounds.maxZ()},
				{bounds.minX(), bounds.maxZ()}
		}) {
			final Display3D.GeoCoordinate coordinate = Display3D.WebMercator.unproject(corner[0], corner[1]);
			final Point2D targetPixel = transform.targetPixelForCoordinate(
					new org.cymetix.api.data.Coordinate(Math.toRadians(coordinate.latDeg()),
							Math.toRadians(coordinate.lonDeg())));
			// Shifts into padded raster coordinates with 200 pixels on each side, which is why the
			// full size below adds 400.
			final double padded_x = targetPixel.getX() + 200.0;
			final double padded_y = targetPixel.getY() + 200.0;
			minX = Math.min(minX, padded_x);
			minY = Math.min(minY, padded_y);
			maxX = Math.max(maxX, padded_x);
			maxY = Math.max(maxY, padded_y);
		}

		// Floor and ceil plus one pixel of margin, clamped to the padded raster; e.g. minX 149.3
		// gives x0 148, and maxX 900.2 gives x1 902.
		final int x0 = Math.max(0, (int) Math.floor(minX) - 1);
		final int y0 = Math.max(0, (int) Math.floor(minY) - 1);
		final int fullTargetWidth = transform.imageWidth() + 400;
		final int fullTargetHeight = transform.imageHeight() + 400;
		final int x1 = Math.min(fullTargetWidth, (int) Math.ceil(maxX) + 1);
		final int y1 = Math.min(fullTargetHeight, (int) Math.ceil(maxY) + 1);
		// Empty after clamping when the view lies wholly outside the raster.
		if (x1 <= x0 || y1 <= y0) {
			return null;
		}
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}

	private static boolean contains(Rectangle outer, Rectangle inner) {
		// A null inner region counts as contained; a null outer region contains nothing else.
		return inner == null || (outer != null && outer.contains(inner));
	}

	private static Rectangle copy(Rectangle rectangle) {
		return rectangle == null ? null : new Rectangle(rectangle);
	}

	/**
	 * createWritableChild shares the parent's data, so setRect copies the pixels into a fresh
	 * raster with the same color model, and the tile owns its pixels.
	 */
	static BufferedImage copyImageTile(
			BufferedImage source,
			int x,
			int y,
			int width,
			int height) {
		final WritableRaster tileRaster = source.getColorModel().createCompatibleWritableRaster(width, height);
		final WritableRaster sourceRaster = source.getRaster().createWritableChild(x, y, width, height, 0, 0, null);
		tileRaster.setRect(sourceRaster);
		return new BufferedImage(
				source.getColorModel(),
				tileRaster,
				source.isAlphaPremultiplied(),
				null);
	}

	/**
	 * Vertices are stored relative to the centroid of the four projected corners, and the node is
	 * translated to that centroid. This keeps the float vertex values small while the double
	 * translation carries the large map offset.
	 */
	static MeshView createTileMesh(
			Georectification transform,
			double westImagePixel,
			double northImagePixel,
			double eastImagePixel,
			double southImagePixel) {
		final javafx.geometry.Point2D northWest = project(transform.coordinateForTargetPixel(westImagePixel, northImagePixel));
		final javafx.geometry.Point2D northEast = project(transform.coordinateForTargetPixel(eastImagePixel, northImagePixel));
		final javafx.geometry.Point2D southEast = project(transform.coordinateForTargetPixel(eastImagePixel, southImagePixel));
		final javafx.geometry.Point2D southWest = project(transform.coordinateForTargetPixel(westImagePixel, southImagePixel));
		final double centerX = (northWest.getX() + northEast.getX() + southEast.getX() + southWest.getX()) / 4.0;
		final double centerZ = (northWest.getY() + northEast.getY() + southEast.getY() + southWest.getY()) / 4.0;

		final TriangleMesh mesh = new TriangleMesh();
		mesh.getPoints().setAll(new float[]{
				(float) (northWest.getX() - centerX), 0f, (float) (northWest.getY() - centerZ),
				(float) (northEast.getX() - centerX), 0f, (float) (northEast.getY() - centerZ),
				(float) (southEast.getX() - centerX), 0f, (float) (southEast.getY() - centerZ),
				(float) (southWest.getX() - centerX), 0f, (float) (southWest.getY() - centerZ)
		});
		// Maps the image's top-left to the northwest corner, and so on clockwise to southwest.
		mesh.getTexCoords().setAll(new float[]{
				0f, 0f,
				1f, 0f,
				1f, 1f,
				0f, 1f
		});
		// Two triangles, 0-1-2 and 0-2-3, each written as point index followed by
		// texture-coordinate index.
		mesh.getFaces().setAll(new int[]{
				0, 0, 1, 1, 2, 2,
				0, 0, 2, 2, 3, 3
		});
		final MeshView node = new MeshView(mesh);
		// No culling, so the tile is drawn whichever side faces the camera.
		node.setCullFace(CullFace.NONE);
		node.setTranslateX(centerX);
		node.setTranslateZ(centerZ);
		return node;
	}

	/**
	 * Coordinate holds radians here, while WebMercator takes degrees.
	 */
	private static javafx.geometry.Point2D project(org.cymetix.api.data.Coordinate coordinate) {
		return Display3D.WebMercator.project(
				Math.toDegrees(coordinate.latitude),
				Math.toDegrees(coordinate.longitude));
	}

	private static double boundedOpacity(double opacity) {
		return Math.max(0.0d, Math.min(1.0d, opacity));
	}

	private static void runOnFxThread(Runnable action) {
		// Runs immediately on the FX thread, otherwise queues the action. If runLater throws
		// IllegalStateException, the action runs on the caller's thread.
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}
		try {
			Platform.runLater(action);
		} catch (IllegalStateException ex) {
			// FX toolkit unavailable: run on the calling thread instead.
			action.run();
		}
	}

	/**
	 * The texture is kept so opacity changes can rebuild the material without converting the image
	 * again.
	 */
	private record RenderedTile(MeshView node, Image texture) {}
}
