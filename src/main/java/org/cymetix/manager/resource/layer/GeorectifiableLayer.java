/*
 * Loads a raster image for a map layer, keeps its georectification (centre latitude and longitude,
 * width, height, rotation and ground control points), and paints it onto the map. Every setter
 * clears the cached transformed images, increments a revision counter and notifies change
 * listeners. It then merges the georectification as JSON into the data source's metadata, except
 * while initFromJSON holds interlock_metadata. Loading and control-point transforms run on a
 * shared cached thread pool: results are stored only if the revision they were computed for is
 * still current, and the DeferredPaintListener is asked to repaint. The nested LocalFileImage and
 * URLImage bind a DataSource, and URLImage also caches downloads as PNG per project.
 */
package org.cymetix.manager.resource.layer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.Project;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.GeographicControlPoint;
import org.cymetix.manager.resource.parse.util.XMLSnippet;
import org.cymetix.manager.resource.type.BasicImageSource;
import org.cymetix.manager.resource.type.GeoTIFF;

/**
 * Subclasses provide source(); both nested subclasses call clearCachedImage whenever their
 * DataSource changes, so no image or transform from an earlier source survives.
 */
public abstract class GeorectifiableLayer extends Layer {

	private static final Logger log = Logger.getLogger(GeorectifiableLayer.class.getName());

	/**
	 * FAST paints with nearest-neighbour interpolation, transforms only the visible region at
	 * FAST_RENDER_SCALE, and makes notifyGCPChanged skip the metadata save. FULL transforms the
	 * whole padded image once and caches it.
	 */
	public static enum RenderingMode {
		FULL,
		FAST
	}

	/**
	 * Passed as the scale argument to Georectification.transformImageRegion for fast-mode renders.
	 */
	public static final int FAST_RENDER_SCALE = 2;
	/**
	 * Fast target regions are snapped outward to multiples of this size, so small pans inside the
	 * same 1024-pixel cells ask for the same region and can reuse the last fast image.
	 */
	static final int FAST_TARGET_TILE_PIXELS = 1024;
	/**
	 * Upper bound on tiles per axis when a large image is drawn in pieces; a 300x10 image gets 16
	 * columns but only 10 rows.
	 */
	static final int FULL_RENDER_TILE_GRID_WIDTH = 16;
	/**
	 * Multiplier on device bounds for the off-screen tests: 1 when headless or at 96 dpi or less,
	 * otherwise 2, so a 1920-pixel-wide device at 144 dpi gives a test width of 3840.
	 */
	private static final int hidpi = GraphicsEnvironment.isHeadless() ? 1
			: (Toolkit.getDefaultToolkit().getScreenResolution() > 96 ? 2 : 1);

	/**
	 * @return the image
	 */
	public BufferedImage getImage() {
		// Does not trigger loading; stays null until loadImage succeeds, and clearCachedImage sets
		// it back to null.
		return image;
	}

	/**
	 * @return the width of this layer's source image, in image width pixels.
	 */
	public int getWidthImagePixels() {
		// Zero before loading; georectification() and getImagePixelForDisplayedPixel receive this
		// zero until an image is present.
		return image == null ? 0 : image.getWidth();
	}

	/**
	 * @return the height of this layer's source image, in image height pixels.
	 */
	public int getHeightImagePixels() {
		return image == null ? 0 : image.getHeight();
	}

	// Prevents re-writing the source while the center, width, etc are being
	// modified
	private boolean interlock_metadata = false;
	/**
	 * Written in place of NaN, because JSON numbers cannot hold NaN; initGeorectificationFromJSON
	 * turns it back into NaN, or into 0 for rotation.
	 */
	public static final double FAKENAN = 1000000.0d;

	@SuppressWarnings("ConvertToStringSwitch")
	private JsonObjectBuilder toGeorectificationJSON() {
		// Any NaN field is written as FAKENAN, so an ungeorectified layer still produces a
		// complete object with all five keys.
		JsonObjectBuilder json = Json.createObjectBuilder()
				.add("mapLatitude", Double.isNaN(getCenterLatitude()) ? FAKENAN : getCenterLatitude())
				.add("mapLongitude", Double.isNaN(getCenterLongitude()) ? FAKENAN : getCenterLongitude())
				.add("mapWidth", Double.isNaN(getWidthLongitude()) ? FAKENAN : getWidthLongitude())
				.add("mapHeight", Double.isNaN(getHeightLatitude()) ? FAKENAN : getHeightLatitude())
				.add("mapRotation", Double.isNaN(getRotation()) ? FAKENAN : getRotation());

		// Null when there are no control points, which leaves the geoControlPoints key out
		// entirely.
		JsonArrayBuilder json_gcps = createJSONForGCPs();
		if (json_gcps!=null) json.add("geoControlPoints", json_gcps);

		return json;
	}

	/**
	 * Accepts the georectification either nested under a "georectification" key, as
	 * updateGeorectificationMetaData writes it, or as top-level keys in either spelling. Holding
	 * the interlock stops each setter from writing the metadata back into the source while it is
	 * being read. If neither form is present, the layer keeps its defaults.
	 */
	public final void initFromJSON(JsonObject json) {
		interlock_metadata = true;
		if (json.containsKey("georectification")) {
			initGeorectificationFromJSON(json.getJsonObject("georectification"));
		} else {
			// Top-level keys are only read when a latitude key in one of the two spellings is
			// there, so unrelated metadata leaves the layer's values alone.
			if (json.containsKey("maplatitude") || json.containsKey("mapLatitude"))
				initGeorectificationFromJSON(json);
		}
		// From here on, each setter saves the georectification to the source again.
		interlock_metadata = false;
	}

	/**
	 * A spelling is used only when the other latitude spelling is absent, so an object that has
	 * both skips both blocks; its control points are still loaded.
	 */
	@SuppressWarnings("ConvertToStringSwitch")
	private void initGeorectificationFromJSON(JsonObject json) {
		// The JSON output (above) uses camel case keys...
		if (json.containsKey("mapLatitude") && !json.containsKey("maplatitude")) {
			setCenterLatitude(json.getJsonNumber("mapLatitude").doubleValue());
			setCenterLongitude(json.getJsonNumber("mapLongitude").doubleValue());
			setWidthLongitude(json.getJsonNumber("mapWidth").doubleValue());
			setHeightLatitude(json.getJsonNumber("mapHeight").doubleValue());
			// A missing rotation key gives 0 rather than an error, so objects written without
			// rotation still load.
			setRotation(Optional.ofNullable(json.get("mapRotation"))
					.map(v -> ((JsonNumber) v).doubleValue())
					.orElse(0.0d));
		}

		// ...but lowercase keys are supported too
		if (json.containsKey("maplatitude") && !json.containsKey("mapLatitude")) {
			setCenterLatitude(json.getJsonNumber("maplatitude").doubleValue());
			setCenterLongitude(json.getJsonNumber("maplongitude").doubleValue());
			setWidthLongitude(json.getJsonNumber("mapwidth").doubleValue());
			setHeightLatitude(json.getJsonNumber("mapheight").doubleValue());
			setRotation(Optional.ofNullable(json.get("maprotation"))
					.map(v -> ((JsonNumber) v).doubleValue())
					.orElse(0.0d));
		}

		// This is a bit of a hack using FAKENAN, but I'm not sure how else to do it.
		// The simple solution - saving NaN, is actually illegal JSON!
		// So let's use some number that I'm relatively sure the user will never use.
		if (getCenterLatitude() == FAKENAN) setCenterLatitude(Double.NaN);
		if (getCenterLongitude()  == FAKENAN) setCenterLongitude(Double.NaN);
		if (getWidthLongitude()  == FAKENAN) setWidthLongitude(Double.NaN);
		if (getHeightLatitude()  == FAKENAN) setHeightLatitude(Double.NaN);
		// Rotation comes back as 0 rather than NaN, matching its default, so rotation code never
		// sees NaN from saved data; a saved NaN latitude comes back as NaN and makes
		// isGeorectified false.
		if (getRotation() == FAKENAN) setRotation(0d);

		// Load the ground control points too, if they are present
		if (json.containsKey("geoControlPoints")) {
			JsonArray list = json.getJsonArray("geoControlPoints");
			// Control points held already are swapped for the loaded list, not added to.
			gcps.clear();
			// Each element must itself be a JSON array; GeographicControlPoint builds the point
			// from it.
			for (int i=0; i<list.size(); i++) gcps.add(new GeographicControlPoint(list.getJsonArray(i)));
		}
	}

	/**
	 * A non-empty list whose points all lack an image pixel or a coordinate yields an empty array
	 * rather than null, so the key is then written with no entries.
	 */
	private JsonArrayBuilder createJSONForGCPs() {
		if (gcps.isEmpty()) return null;
		JsonArrayBuilder list = Json.createArrayBuilder();
		for (GeographicControlPoint gcp : gcps) if (gcp.imagepixel!=null && gcp.coordinate!=null) list.add(gcp.toJSON());
		return list;
	}

	/**
	 * With no centre set, the coordinate carries NaN latitude and longitude.
	 */
	public DisplayPositionAction toDPA() {
		// There probably is a more accurate zoom level than this
		return new DisplayPositionAction(new Coordinate(getCenterLatitude(), getCenterLongitude()));
	}

	/**
	 * Returns the image already held without doing any work. Otherwise it tries the persistent
	 * cache first, then reads a GeoTIFF through its ImageIO reader or fetches any other source by
	 * URL. Failures are turned into a status message and a null return instead of being thrown. It
	 * is called from the paint worker, the thumbnail thread and prepareGeorectifiedImage, and each
	 * cache miss counts toward a limit of four attempts.
	 */
	protected BufferedImage loadImage() {
		if (image==null && loadAttempts < 4) {
			try {
				image = loadFromPersistentCache();
				if (image==null) {
					// Counted before the attempt, so a load that throws still uses up one of the
					// four tries; paint stops requesting loads once maxLoadAttempts is reached.
					loadAttempts++;
					// Check for GeoTIFF
					if (source() instanceof GeoTIFF) {
						GeoTIFF geoTIFF = (GeoTIFF) source();
						ImageReader r = geoTIFF.getReader();

						// A null parameter makes the reader use its default read settings for
						// image 0.
						ImageReadParam tiffReadParam = null;

						// Load the image
						try {
							// Errors while reading the TIFF metadata are only printed, so the
							// image read below still runs. The TIFF's georectification is then
							// loaded through initFromJSON, which replaces its control points and
							// does not rewrite the source.
							r.setInput(ImageIO.createImageInputStream(source().source().toFile()));
							geoTIFF.updateRRMetaDataWithGeoTIFFMetaData(r.getImageMetadata(0));
						} catch (Exception etiff) {
							etiff.printStackTrace();
						}
						// Read any metadata from the TIFF
						this.initFromJSON(geoTIFF.metadata());

						// Read the image
						image = r.read(0, tiffReadParam);
					} else {
						// Only URL loads are written to the persistent cache, and only after image
						// is assigned, because saveToPersistentCache reads it through getImage().
						image = IOUtilities.loadURLAsImage(source().source().toURL()).optimize(true);
						saveToPersistentCache();
					}
					log.info("Layer image loaded: " + source().toString());
				}
				// Also reached when the image came from the persistent cache.
				status = "Online.";
			}
			catch (MalformedURLException mfue) {
				// Caught before IOException, of which it is a subclass, so a malformed address
				// gets its own message.
				status = "Incomplete URL.";
			}
			catch(IOException ioe) {
				status = "No image found at this URL.";
				log.warning("Layer image not loaded: " + ioe.getMessage());
			} catch (Exception e) {
				// Any other failure, including a failure of the GeoTIFF read, leaves image null
				// and records a generic status.
				e.printStackTrace();
				status = "There was an error loading the image";
				log.warning("Layer image not loaded: " + e.getMessage());
			}
		}
		// Null after a failed load or once the four attempts are used up.
		return image;
	}

	/**
	 * Use a single-threaded Executor for the thumbnails because they generally
	 * have to go to the website on a single-pipe connection.  Trying to open up
	 * pipes to download images while another download is running may even drive
	 * IO down.  Once the images are cached locally, the thumbnails can be
	 * provided one-by-one faster.
	 */
	private final static ExecutorService threadpool = Executors.newFixedThreadPool(1, (r) -> {
		// The single worker of a fixed pool of size one, so queued thumbnail loads run one after
		// another in submission order.
		return new Thread(r, "Website Check In");
	});

	/**
	 * Loads the image (if it is unavailable) and then returns the thumbnail.
	 */
	@Override
	public ImageIcon thumbnail() {
		// Loads synchronously on the caller's thread, which can block for the whole download.
		if (this.image==null) {
			this.loadImage();
		}

		if (this.image!=null) {
			// Always scaled to 300x200 whatever the image's aspect ratio, so a 1000x1000 image is
			// squashed.
			return new ImageIcon(this.image.getScaledInstance(300, 200, Image.SCALE_FAST));
		}
		return null;
	}

	@Override
	public ImageIcon thumbnail(final WebSite.DownloadedImageListener listener) {
		if (image == null) {
			threadpool.submit(() -> {
				loadImage();
				listener.downloadCompleted(0, image);
			});
			return null;
		} else {
			listener.downloadCompleted(0, image);
			return new ImageIcon(image.getScaledInstance(300, 200, Image.SCALE_FAST));
		}
	}

	/**
	 * Loads a previously cached image, if there is one.
	 */
	protected BufferedImage loadFromPersistentCache() { return null; }

	/**
	 * Saves our downloaded image to the local cache folder.
	 */
	protected void saveToPersistentCache() {}

	/**
	 * Drops the source image and every image derived from it, then bumps the revision so in-flight
	 * transforms discard their results. loadAttempts is not reset.
	 */
	protected void clearCachedImage() {
		image = null;
		tiledGridImage = null;
		fastTransformedImage = null;
		fullTransformedImageTiles = null;
		invalidateGeorectification();
	}

	/**
	 * NaN centre means not georectified; see isGeorectified.
	 */
	private double mapLatitude = Double.NaN;
	private double mapLongitude = Double.NaN;
	/**
	 * Same default span that resetScale uses when it has no display position.
	 */
	private double mapWidth = 0.3d;
	private double mapHeight = 0.3d;
	private double mapRotation = 0.0d;

	/**
	 * The list of ground control points
	 */
	private ArrayList<GeographicControlPoint> gcps = new ArrayList<>();

	public final double getCenterLatitude() { return mapLatitude; }
	public final double getCenterLongitude() { return mapLongitude; }
	/**
	 * Each of these setters stores the value, invalidates cached transforms (raising the revision
	 * and notifying listeners), then saves to the source's metadata unless initFromJSON holds the
	 * interlock.
	 */
	public final void setCenterLatitude(double value) { mapLatitude = value; invalidateGeorectification(); updateGeorectificationMetaData(); }

	public final void setCenterLongitude(double value) { mapLongitude = value; invalidateGeorectification(); updateGeorectificationMetaData(); }

	public final double getHeightLatitude() { return mapHeight; }
	public final double getWidthLongitude() { return mapWidth; }
	public final void setHeightLatitude(double value) { mapHeight = value; invalidateGeorectification(); updateGeorectificationMetaData(); }

	public final void setWidthLongitude(double value) { mapWidth = value; invalidateGeorectification(); updateGeorectificationMetaData(); }

	public final double getRotation() { return mapRotation; }

	public final void setRotation(double value) { mapRotation = value; invalidateGeorectification(); updateGeorectificationMetaData(); }

	/**
	 * Checks whether or not the map image has a position on the globe.
	 *
	 * @return Whether or not the map image is georectified.
	 */
	public boolean isGeorectified() {
		// Only the centre is checked; width, height, rotation and control points do not affect the
		// result.
		return !Double.isNaN(mapLatitude) && !Double.isNaN(mapLongitude);
	}

	/**
	 * Saves the current georectification values to the layer's data source.
	 */
	private void updateGeorectificationMetaData() {
		// Skipping here is what keeps initFromJSON from rewriting the metadata it is reading.
		if (interlock_metadata) return;
		// Copies the existing metadata and replaces only its "georectification" entry, so any
		// other keys survive.
		source().metadata(Json.createObjectBuilder(source().metadata())
			.add("georectification", this.toGeorectificationJSON())
			.build());
	}

	/**
	 * Saves a default georectification to the given source.
	 */
	public static void resetGeorectification(BasicImageSource source, DisplayPosition dp) {
		// A temporary layer reads the source's current metadata, is reset, and its JSON is written
		// back. The cast is needed because a private method of GeorectifiableLayer is not a member
		// of the subclass type.
		LocalFileImage layer = new LocalFileImage(source);
		layer.resetGeorectification(dp);
		source.metadata(Json.createObjectBuilder(source.metadata())
			.add("georectification", ((GeorectifiableLayer) layer).toGeorectificationJSON())
			.build());
	}

	/**
	 * Puts this image in a default position on the map and saves it, if possible.
	 */
	public void resetGeorectification(DisplayPosition dp) {
		// Rotation and control points are left as they were; only the centre and the span change.
		resetCenter(dp);
		resetScale(dp);

		updateGeorectificationMetaData();
	}

	public void resetCenter(DisplayPosition dp) {
		// A null display position still yields a georectified layer, centred at 0,0.
		mapLatitude = dp==null ? 0d : dp.getLatitude();
		mapLongitude = dp==null ? 0d : dp.getLongitude();

		invalidateGeorectification();
		updateGeorectificationMetaData();
	}

	/**
	 * Width and height both become zoom times 500, so zoom 0.001 gives 0.5 for each; without a
	 * display position both fall back to 0.3.
	 */
	public void resetScale(DisplayPosition dp) {
		// Scale the image to 500x the globe zoom
		mapWidth = dp==null ? 0.3f : dp.getZoom() * 500.0d;
		mapHeight = dp==null ? 0.3f : dp.getZoom() * 500.0d;

		invalidateGeorectification();
		updateGeorectificationMetaData();
	}

	/**
	 * @return Whether or not there are ground control points to transform the
	 * image with
	 */
	public boolean hasSufficientGCPsForTransform() {
		// True with a single point; paint and transformImage use this to choose the control-point
		// path over simple placement.
		return (!gcps.isEmpty());
	}

	/**
	 * Adds a ground control point.
	 */
	public void addGCP(GeographicControlPoint gcp) {
		// No duplicate check, so the same point can be added twice; removeGCP then removes only
		// the first equal entry.
		gcps.add(gcp);
		invalidateGeorectification();
		updateGeorectificationMetaData();
	}

	public void removeGCP(GeographicControlPoint gcp) {
		gcps.remove(gcp);
		invalidateGeorectification();
		updateGeorectificationMetaData();
	}

	/**
	 * @return An unmodifiable view of the existing ground control points.
	 */
	public List<GeographicControlPoint> getGCPs() {
		// A live read-only view: later adds, removes and JSON loads show through it.
		return Collections.unmodifiableList(gcps);
	}

	public void clearGCPs() {
		gcps.clear();
		invalidateGeorectification();
		updateGeorectificationMetaData();
	}

	/**
	 * Use if a GCP changes.
	 */
	public void notifyGCPChanged(GeographicControlPoint gcp) {
		// For in-place edits to a point already in the list; the whole georectification is
		// invalidated and saved.
		invalidateGeorectification();
		updateGeorectificationMetaData();
	}

	/**
	 * Notifies that an interactive GCP edit may change georectification many
	 * times before settling. Fast mode allows the editor to avoid expensive repaint
	 * work while control points are being dragged around.
	 */
	public void notifyGCPChanged(GeographicControlPoint gcp, RenderingMode renderingMode) {
		// The mode persists after this call. Since FAST skips the save, an edit sequence has to
		// finish with a FULL call, or the final control-point positions never reach the metadata.
		this.renderingMode = Objects.requireNonNull(renderingMode);
		invalidateGeorectification();
		if (renderingMode == RenderingMode.FULL) updateGeorectificationMetaData();
	}

	public RenderingMode getRenderingMode() {
		return renderingMode;
	}

	public void setRenderingMode(RenderingMode renderingMode) {
		this.renderingMode = Objects.requireNonNull(renderingMode);
	}

	public void addGeorectificationChangeListener(ChangeListener listener) {
		// Null listeners are rejected. The copy-on-write list lets listeners be added or removed
		// while invalidateGeorectification is iterating.
		georectificationListeners.add(Objects.requireNonNull(listener));
	}

	public void removeGeorectificationChangeListener(ChangeListener listener) {
		georectificationListeners.remove(listener);
	}

	/**
	 * Synchronized because the counter is not volatile; this pairs with the locked increment in
	 * invalidateGeorectification.
	 */
	public synchronized long getGeorectificationRevision() {
		return georectificationRevision;
	}

	/**
	 * Clears the full transform and its tiles and raises the revision under one lock, so a worker
	 * that checks the revision under the same lock cannot store an image built for older values.
	 * fastTransformedImage is kept: it is recognised as stale by its revision and still painted
	 * until a newer one arrives. Listeners run afterwards, outside the lock, on the calling
	 * thread.
	 */
	private void invalidateGeorectification() {
		synchronized (this) {
			transformedImage = null;
			fullTransformedImageTiles = null;
			georectificationRevision++;
		}
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : georectificationListeners) {
			listener.stateChanged(event);
		}
	}

	public Point2D.Double getImagePixelForCoordinate(Coordinate c) {
		// Each call builds a fresh Georectification from the current fields.
		return georectification().imagePixelForCoordinate(c);
	}

	/**
	 * Takes an x,y pixel on the source image and calculates the corresponding
	 * latitude and longitude.
	 */
	public Coordinate getCoordinateForImagePixel(Point2D imagePixel) {
		return this.getCoordinateForImagePixel(imagePixel.getX(), imagePixel.getY());
	}

	/**
	 * Takes an x,y pixel on the source image and calculates the corresponding
	 * latitude and longitude.
	 */
	public Coordinate getCoordinateForImagePixel(double x, double y) {
		return georectification().coordinateForImagePixel(x, y);
	}

	/**
	 * Maps a point on an on-screen image of the given size back to a source-image pixel. Example
	 * without rotation or a transformed image: a 1000x500 image shown at 500x250, point (100, 50),
	 * gives (200, 100).
	 */
	public Point2D.Double getImagePixelForDisplayedPixel(Point2D displayedPixel,
			double displayedWidthPixels, double displayedHeightPixels) {
		// With no image or a zero display size, the point is returned unchanged rather than
		// divided by zero.
		if (getWidthImagePixels() == 0 || getHeightImagePixels() == 0
				|| displayedWidthPixels == 0 || displayedHeightPixels == 0) {
			return new Point2D.Double(displayedPixel.getX(), displayedPixel.getY());
		}

		// When a control-point transform has been built, the point is scaled to source-image
		// dimensions and mapped back through it; if the transform has no source pixel there, the
		// scaled point itself is returned.
		if (transformedImage != null) {
			Point2D.Double transformedPixel = new Point2D.Double(
					displayedPixel.getX() * getWidthImagePixels() / displayedWidthPixels,
					displayedPixel.getY() * getHeightImagePixels() / displayedHeightPixels);
			return getImagePixelForTransformedPixel(transformedPixel)
					.orElse(transformedPixel);
		}

		Point2D.Double unrotatedDisplayedPixel = new Point2D.Double(
				displayedPixel.getX(), displayedPixel.getY());
		// Rotation is undone about the display centre before scaling, matching the rotation paint
		// applies about the image centre.
		if (mapRotation != 0.0d) {
			AffineTransform inverseRotation = AffineTransform.getRotateInstance(
					-mapRotation,
					displayedWidthPixels / 2.0d,
					displayedHeightPixels / 2.0d);
			inverseRotation.transform(unrotatedDisplayedPixel, unrotatedDisplayedPixel);
		}

		return new Point2D.Double(
				unrotatedDisplayedPixel.getX() * getWidthImagePixels() / displayedWidthPixels,
				unrotatedDisplayedPixel.getY() * getHeightImagePixels() / displayedHeightPixels);
	}

	/**
	 * Whether or not the georectified image contains this coordinate.
	 */
	public boolean contains(Coordinate c) {
		return georectification().contains(c);
	}

	/**
	 * The transformed pixel is the pixel after it has been transformed with the
	 * GCPs.  For now, no transform... other than identity.
	 */
	public Optional<Point2D> getTransformedPixelforImagePixel(Point2D imagePixel) {
		// Identity for now: returns the same point, or empty for null.
		return Optional.ofNullable(imagePixel);
	}

	/**
	 * Maps a pixel of the transformed image back to a pixel of the source image.
	 */
	private Optional<Point2D.Double> getImagePixelForTransformedPixel(Point2D transformedPixel) {
		// Empty when the transform gives no source pixel for that target pixel.
		return georectification().sourcePixelForTargetPixel(transformedPixel);
	}

	/**
	 * Transforms the source image with the GCPs into a buffer padded by 200
	 * pixels on each side, unless the georectification changed meanwhile.
	 */
	protected void transformImage() {
		// Reads the volatile image once, so a concurrent clearCachedImage cannot null it partway
		// through.
		BufferedImage sourceImage = image;
		if (!hasSufficientGCPsForTransform() || sourceImage == null) {
			return;
		}

		// The revision is taken before the slow transform and compared after it under the lock; if
		// anything changed meanwhile, the result is dropped and transformedImage stays null.
		long revision = getGeorectificationRevision();
		Georectification transform = georectification();
		BufferedImage preparedImage = transform.transformImage(sourceImage, TRANSFORMED_IMAGE_PIXEL_PADDING);
		synchronized (this) {
			if (revision == georectificationRevision) {
				transformedImage = preparedImage;
				fullTransformedImageTiles = null;
			}
		}
	}

	/**
	 * A null region makes fast mode transform the whole padded target.
	 */
	public void prepareGeorectifiedImage(Consumer<PreparedGeorectifiedImage> completed) {
		prepareGeorectifiedImage(null, completed);
	}

	/**
	 * Runs on the cached pool and may load the image first. The callback always runs on a worker
	 * thread, receiving null when there is no image or on any exception. Without a control-point
	 * transform the source image comes back unpadded at (0, 0). FULL reuses or fills the
	 * transformedImage cache; FAST transforms only the snapped region and caches nothing here,
	 * leaving the caller to store it.
	 */
	public void prepareGeorectifiedImage(Rectangle requestedTargetRegion,
			Consumer<PreparedGeorectifiedImage> completed) {
		Objects.requireNonNull(completed);
		executor.submit(() -> {
			try {
			BufferedImage sourceImage = loadImage();
			if (sourceImage == null) {
				completed.accept(null);
				return;
			}
			long revision = getGeorectificationRevision();
			// Snapshot, so a mode change during the work cannot mix FULL and FAST steps; the
			// result records the mode it was built for.
			RenderingMode requestedRenderingMode = renderingMode;
			Georectification transform = georectification();
			BufferedImage preparedImage = sourceImage;
			int pixelPadding = 0;
			int targetX = 0;
			int targetY = 0;
			int targetWidth = sourceImage.getWidth();
			int targetHeight = sourceImage.getHeight();
			// The Georectification decides whether a control-point transform applies, not
			// gcps.isEmpty() directly.
			if (transform.hasControlPointTransform()) {
				pixelPadding = TRANSFORMED_IMAGE_PIXEL_PADDING;
				if (requestedRenderingMode == RenderingMode.FULL) {
					BufferedImage cachedTransform = transformedImage;
					if (cachedTransform == null) {
						cachedTransform = transform.transformImage(sourceImage, pixelPadding);
						// Cached only if no georectification change happened during the transform,
						// like transformImage.
						synchronized (this) {
							if (revision == georectificationRevision) {
								transformedImage = cachedTransform;
								fullTransformedImageTiles = null;
							}
						}
					}
					preparedImage = cachedTransform;
					targetWidth = preparedImage.getWidth();
					targetHeight = preparedImage.getHeight();
				} else {
					// The full target includes the padding on both sides: a 1000x800 source gives
					// a 1400x1200 target.
					Rectangle targetRegion = normalizeFastTargetRegion(
							requestedTargetRegion,
							sourceImage.getWidth() + pixelPadding * 2,
							sourceImage.getHeight() + pixelPadding * 2);
					preparedImage = transform.transformImageRegion(
							sourceImage,
							pixelPadding,
							targetRegion.x,
							targetRegion.y,
							targetRegion.width,
							targetRegion.height,
							FAST_RENDER_SCALE);
					// Target offsets and size are in padded target-pixel space, so the painter can
					// place the region within the full transform.
					targetX = targetRegion.x;
					targetY = targetRegion.y;
					targetWidth = targetRegion.width;
					targetHeight = targetRegion.height;
				}
			}
			completed.accept(new PreparedGeorectifiedImage(
					preparedImage,
					transform,
					pixelPadding,
					revision,
					requestedRenderingMode,
					targetX,
					targetY,
					targetWidth,
					targetHeight));
			} catch (Exception e) {
				e.printStackTrace();
				completed.accept(null);
			}
		});
	}

	/**
	 * Snaps a requested region outward to 1024-pixel cells and clamps it to the target. Example:
	 * request (1500, 300, 800, 400) in a 3000x2000 target gives minX 1024, minY 0, maxX ceil(2300)
	 * = 3072 clamped to 3000, maxY 1024, so (1024, 0, 1976, 1024). A null request, or one entirely
	 * outside the target, yields the whole target.
	 */
	static Rectangle normalizeFastTargetRegion(Rectangle requestedTargetRegion,
			int fullTargetWidth, int fullTargetHeight) {
		if (requestedTargetRegion == null) return new Rectangle(0, 0, fullTargetWidth, fullTargetHeight);
		// floorDiv rounds negative coordinates down, and the max with 0 then keeps the region
		// inside the target.
		int minX = Math.max(0, Math.floorDiv(requestedTargetRegion.x, FAST_TARGET_TILE_PIXELS)
				* FAST_TARGET_TILE_PIXELS);
		int minY = Math.max(0, Math.floorDiv(requestedTargetRegion.y, FAST_TARGET_TILE_PIXELS)
				* FAST_TARGET_TILE_PIXELS);
		int requestedMaxX = requestedTargetRegion.x + requestedTargetRegion.width;
		int requestedMaxY = requestedTargetRegion.y + requestedTargetRegion.height;
		// Adding 1023 before floorDiv rounds the far edge up to the next cell boundary.
		int maxX = Math.min(fullTargetWidth,
				Math.floorDiv(requestedMaxX + FAST_TARGET_TILE_PIXELS - 1, FAST_TARGET_TILE_PIXELS)
						* FAST_TARGET_TILE_PIXELS);
		int maxY = Math.min(fullTargetHeight,
				Math.floorDiv(requestedMaxY + FAST_TARGET_TILE_PIXELS - 1, FAST_TARGET_TILE_PIXELS)
						* FAST_TARGET_TILE_PIXELS);
		if (maxX <= minX || maxY <= minY) {
			return new Rectangle(0, 0, fullTargetWidth, fullTargetHeight);
		}
		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * A new snapshot of the current fields on each call; callers that need consistent results hold
	 * on to one instance instead of calling again.
	 */
	Georectification georectification() {
		return new Georectification(
			mapLatitude,
			mapLongitude,
			mapWidth,
			mapHeight,
			mapRotation,
			getWidthImagePixels(),
			getHeightImagePixels(),
			gcps);
	}

	/**
	 * Result of a background preparation. revision identifies the georectification state it was
	 * built for, renderingMode tells the painter whether tiling may be used, and the target fields
	 * locate the image within the padded full target.
	 */
	public record PreparedGeorectifiedImage(
			BufferedImage image,
			Georectification transform,
			int pixelPadding,
			long revision,
			RenderingMode renderingMode,
			int targetX,
			int targetY,
			int targetWidth,
			int targetHeight) {
	}

	/**
	 * @return Whether or not this layer type is able to be stretched to a desired
	 * size.
	 */
	public boolean isSizeable() { return true; }

	/**
	 * @return Whether or not this layer type is able to be rotated to a desired
	 * angle.
	 */
	public boolean isRotatable() { return false; }

	/**
	 * @return Whether or not this layer type is able to be resized by pinching
	 * in upon itself or stretching apart.
	 */
	public boolean isPinchable() { return true; }

	/**
	 * Loaded once per class and shared by all layers without a linked project.
	 */
	private static BufferedImage icon_default = Source.getIcon("/org/cymetix/manager/palette/iconset3/164.png");

	@Override
	public ImageIcon icon() {
		// A linked project's icon takes precedence; LocalFileImage overrides this method entirely.
		if (linkedProject.isPresent()) {
			return new ImageIcon(linkedProject.get().getIcon());
		} else {
			return new ImageIcon(icon_default);
		}
	}

	/**
	 * Empty until the first load attempt; loadImage replaces it with the outcome.
	 */
	private String status = "";

	@Override
	public String status() {
		return status;
	}

	/**
	 * Also decides whether, and where, URLImage caches downloaded images.
	 */
	private Optional<Project> linkedProject = Optional.empty();

	public Optional<Project> getProject() { return linkedProject; }

	public void setProject(Project p) {
		linkedProject = Optional.ofNullable(p);
	}

	/**
	 * The source image.
	 */
	private volatile BufferedImage image = null;
	/**
	 * Full padded control-point transform; cleared by every invalidation.
	 */
	private volatile BufferedImage transformedImage = null;
	/**
	 * Last accepted fast-mode result; not cleared by invalidation, so it can be painted while a
	 * newer one is prepared.
	 */
	private volatile PreparedGeorectifiedImage fastTransformedImage = null;
	/**
	 * Read once per paint or preparation, so each pass works with a single mode.
	 */
	private volatile RenderingMode renderingMode = RenderingMode.FULL;
	static final int TRANSFORMED_IMAGE_PIXEL_PADDING = 200;
	/**
	 * Pre-scaled tiles for the non-control-point path; built once and only cleared by
	 * clearCachedImage.
	 */
	private Image[][] tiledGridImage = null;
	private volatile CachedImageTiles fullTransformedImageTiles = null;
	/**
	 * Tiles are stored at four times their source size, so a 62x50 tile becomes 248x200.
	 */
	private final int tilePreScalingFactor = 4;
	private int loadAttempts = 0;
	private final static int maxLoadAttempts = 4;
	/**
	 * Set by paint and cleared by the load worker; while it is set, paint neither queues another
	 * load nor draws.
	 */
	private boolean isLoadRequested = false;
	/**
	 * Shared by full and fast requests, so at most one transform request from paint is pending at
	 * a time.
	 */
	private volatile boolean isTransformationRequested = false;
	/**
	 * Guarded by this; incremented by every invalidation and compared by workers before storing
	 * results.
	 */
	private long georectificationRevision = 0L;
	private final List<ChangeListener> georectificationListeners = new CopyOnWriteArrayList<>();

	/*
	 * Use a cached thread pool so that several images can be loaded and
	 * transformed at the same time.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Paints the image onto the map.  Loading and transforming the image is done
	 * in the background; the listener is told when a repaint is needed.
	 *
	 * @param g The graphics2d context that contains the AffineTransform for the
	 * map.  Caution is required when using this.
	 */
	@Override
	public void paint(Graphics2D g, DisplayPosition dp, final DeferredPaintListener listener) {
		// The mode is read once here so the rendering hints and the paint path agree even if
		// another thread changes it.
		RenderingMode renderingModeSnapshot = renderingMode;
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				renderingModeSnapshot == RenderingMode.FAST
						? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
						: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		if (renderingModeSnapshot == RenderingMode.FAST) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
		}

		// Use the clip as the viewport, or the whole device if there is none
		final Rectangle viewportBounds = g.getClipBounds();
		// The clip bounds act as the viewport; with no clip, the whole device is used.
		final int viewportWidth = viewportBounds == null
				? g.getDeviceConfiguration().getBounds().width
				: viewportBounds.width;
		final int viewportHeight = viewportBounds == null
				? g.getDeviceConfiguration().getBounds().height
				: viewportBounds.height;

		// smargin is the slack in pixels that lets an image just beyond the screen edge still
		// count as on-screen.
		final int sw = g.getDeviceConfiguration().getBounds().width * hidpi;
		final int sh = g.getDeviceConfiguration().getBounds().height * hidpi;
		int smargin = 100;

		if (image == null) {
			// Once four attempts have failed, paint returns without drawing and stops requesting
			// loads.
			if (loadAttempts < maxLoadAttempts) {
				if (!isLoadRequested) {
					executor.submit(() -> {
						loadImage();

						// Done - Turn off
						isLoadRequested = false;
						// The flag is cleared before the repaint request, so the repaint can draw
						// the new image.
						listener.repaintNeeded();
					});
				}
				isLoadRequested = true;
			} else {
				// We tried and that's all we can do.
				return;
			}
		}

		// Only paint once the image is available
		if (image != null && !isLoadRequested) {
			// Snapshot of the volatile cache, so the null check and the draw see the same image.
			BufferedImage transformedImageSnapshot = transformedImage;
			Georectification transform = georectification();

			// Control-point path: paints a prepared transformed image rather than placing the
			// source image directly.
			if (hasSufficientGCPsForTransform()) {
				PreparedGeorectifiedImage fastImageSnapshot = fastTransformedImage;
				if (renderingModeSnapshot == RenderingMode.FAST) {
					// Padding on both sides gives the full target that visibleTargetRegion and the
					// fast regions are measured against.
					int fullTargetWidth = image.getWidth() + TRANSFORMED_IMAGE_PIXEL_PADDING * 2;
					int fullTargetHeight = image.getHeight() + TRANSFORMED_IMAGE_PIXEL_PADDING * 2;
					AffineTransform fullImageToViewport = transform.imageToViewportTransform(
							dp.getLatitude(),
							dp.getLongitude(),
							dp.getZoom(),
							viewportWidth,
							viewportHeight,
							fullTargetWidth,
							fullTargetHeight);
					Rectangle visibleTargetRegion = visibleTargetRegion(
							fullImageToViewport,
							viewportBounds == null
									? new Rectangle(0, 0, viewportWidth, viewportHeight)
									: viewportBounds,
							fullTargetWidth,
							fullTargetHeight);
					// No part of the target overlaps the viewport, so nothing is drawn or
					// requested.
					if (visibleTargetRegion == null) return;
					// A stale or too-small fast image triggers a new request, but is still painted
					// below so the layer does not vanish while the new one is prepared.
					if (!isCurrentFastImage(fastImageSnapshot, visibleTargetRegion)) {
						requestFastTransformedImage(visibleTargetRegion, listener);
					}
					if (fastImageSnapshot != null) {
						paintPreparedImage(g, dp, viewportWidth, viewportHeight,
								sw, sh, smargin, fastImageSnapshot);
						return;
					}
					// No fast image yet; the worker will repaint when it is ready.
					return;
				}
				// In FULL mode a missing transform is requested in the background; until it
				// arrives, any fast image, even a stale one, is painted instead.
				if (transformedImageSnapshot == null) requestFullTransformedImage(listener);
				if (transformedImageSnapshot != null) {
					paintPreparedImage(g, dp, viewportWidth, viewportHeight, sw, sh, smargin,
							new PreparedGeorectifiedImage(
									transformedImageSnapshot,
									transform,
									TRANSFORMED_IMAGE_PIXEL_PADDING,
									getGeorectificationRevision(),
									RenderingMode.FULL,
									0,
									0,
									transformedImageSnapshot.getWidth(),
									transformedImageSnapshot.getHeight()));
					return;
				}
				if (fastImageSnapshot != null) {
					paintPreparedImage(g, dp, viewportWidth, viewportHeight, sw, sh, smargin, fastImageSnapshot);
				}
				return;
			}

			// Simple path without control points: the source image is placed from the centre, span
			// and zoom, then rotated if needed.
			BufferedImage renderedImage = image;
			Georectification.ImagePlacement placement = transform.placement(
					dp.getLatitude(),
					dp.getLongitude(),
					dp.getZoom(),
					viewportWidth,
					viewportHeight,
					renderedImage.getWidth(),
					renderedImage.getHeight());

			int x = placement.x();
			int y = placement.y();
			int w = placement.width();
			int h = placement.height();
			int drawx = placement.drawX();
			int drawy = placement.drawY();
			int draww = placement.drawWidth();
			int drawh = placement.drawHeight();

			/**
			 * Don't paint the map if it's already offscreen
			 */
			double pts[] = new double[]{
				drawx, drawy, // top-left
				drawx+draww, drawy, // top-right
				drawx+draww, drawy+drawh, // bottom-right
				drawx, drawy+drawh // bottom-left
			};
			// Corners are rotated the same way the drawing will be, then mapped by the graphics
			// transform, so the off-screen test uses screen pixels.
			if (mapRotation != 0.0d) {
				AffineTransform at = AffineTransform.getRotateInstance(mapRotation, x+w/2.0d, y+h/2.0d);
				at.transform(pts, 0, pts, 0, 4);
			}
			g.getTransform().transform(pts, 0, pts, 0, 4);
			double minx = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
			double maxx = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
			double miny = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
			double maxy = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));

			// Off-screen only when the whole bounding box lies beyond the screen plus margin on
			// one side.
			boolean isOffscreen = minx > sw + smargin || miny > sh + smargin
					|| maxx < 0 - smargin || maxy < 0 - smargin;

			if (isOffscreen) {
				return;
			}

			boolean isBig = ((image.getWidth() > 4000 || image.getHeight() > 4000)
					|| (w > 2000 || h > 2000));

			/**
			 * Apply the rotation transform if it is nonzero to match what the
			 * calculation above predicts.
			 */
			if (mapRotation != 0.0d) {
				// The rotation is applied to g itself and the clip removed, so the rotated image
				// is not cut by the unrotated clip; the margin widens for the tile tests, e.g. sw
				// 1920 and w 800 give 960 + 200 = 1160.
				AffineTransform at = new AffineTransform();
				at.rotate(mapRotation, x+w/2.0d, y+h/2.0d);
				g.setClip(null);
				g.transform(at);
				smargin = sw / 2 + w / 4;
			}

			/**
			 * Draw images larger than the viewport in tiles, so off-screen
			 * tiles can be skipped.
			 */
			if (shouldUseFullImageTiling(w, h, viewportWidth, viewportHeight)) {
				// Built once from the full image and reused at every zoom until clearCachedImage.
				if (tiledGridImage==null) {
					// Cap the grid at 16x16 tiles
					int tileColumns = Math.min(FULL_RENDER_TILE_GRID_WIDTH, image.getWidth());
					int tileRows = Math.min(FULL_RENDER_TILE_GRID_WIDTH, image.getHeight());
					tiledGridImage = new Image[tileColumns][tileRows];

					for (int tx = 0; tx < tileColumns; tx++) {
						// Integer tile bounds share edges with their neighbours, so the tiles
						// cover the image with no gaps; a 1000-pixel width in 16 columns starts
						// tiles at 0, 62, 125 and so on.
						int sourceX0 = tx * image.getWidth() / tileColumns;
						int sourceX1 = (tx + 1) * image.getWidth() / tileColumns;
						for (int ty = 0; ty < tileRows; ty++) {
							int sourceY0 = ty * image.getHeight() / tileRows;
							int sourceY1 = (ty + 1) * image.getHeight() / tileRows;
							tiledGridImage[tx][ty] = image.getSubimage(
								sourceX0, sourceY0,
								sourceX1 - sourceX0, sourceY1 - sourceY0)
							.getScaledInstance(
								(sourceX1 - sourceX0) * tilePreScalingFactor,
								(sourceY1 - sourceY0) * tilePreScalingFactor,
								Image.SCALE_SMOOTH);
						}
					}
				}

				int tileColumns = tiledGridImage.length;
				int tileRows = tiledGridImage[0].length;

				for (int tx = 0; tx < tileColumns; tx++) {
					// Destination edges are rounded from doubles, and each tile ends where the
					// next begins.
					int tilex0 = x + (int) Math.round((double) tx * w / tileColumns);
					int tilex1 = x + (int) Math.round((double) (tx+1) * w / tileColumns);
					for (int ty = 0; ty < tileRows; ty++) {
						int tiley0 = y + (int) Math.round((double) ty * h / tileRows);
						int tiley1 = y + (int) Math.round((double) (ty+1) * h / tileRows);

						// Skip tiles that are off-screen
						double tpts[] = new double[]{
							tilex0, tiley0,
							tilex1, tiley1
						};
						// Only the top-left and bottom-right corners are transformed for this
						// per-tile test.
						g.getTransform().transform(tpts, 0, tpts, 0, 2);
						boolean isTileOffscreen = tpts[0] > sw + smargin || tpts[1] > sh + smargin
								|| tpts[2] < 0 - smargin || tpts[3] < 0 - smargin;

						if (!isTileOffscreen) {
							g.drawImage(tiledGridImage[tx][ty],
									tilex0, tiley0,
									tilex1-tilex0, tiley1-tiley0,
								null);
						}
					}
				}
			} else {
				// Small images are drawn in one call, scaled to the placement size.
				g.drawImage(image,
					x, y,
					w, h,
					null);
			}
		}
	}

	/**
	 * The flag drops repeat requests while one is pending; the finally clause clears it and asks
	 * for a repaint even when the transform fails.
	 */
	private void requestFullTransformedImage(final DeferredPaintListener listener) {
		if (isTransformationRequested) return;
		isTransformationRequested = true;
		executor.submit(() -> {
			try {
				transformImage();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				isTransformationRequested = false;
				listener.repaintNeeded();
			}
		});
	}

	/**
	 * A result is stored only if the georectification is unchanged and the layer is still in FAST
	 * mode; otherwise it is dropped, but the repaint still runs and can start a fresh request.
	 */
	private void requestFastTransformedImage(final Rectangle visibleTargetRegion,
			final DeferredPaintListener listener) {
		if (isTransformationRequested) return;
		isTransformationRequested = true;
		prepareGeorectifiedImage(visibleTargetRegion, (prepared) -> {
			if (prepared != null && prepared.revision() == getGeorectificationRevision()
					&& renderingMode == RenderingMode.FAST) {
				fastTransformedImage = prepared;
			}
			isTransformationRequested = false;
			listener.repaintNeeded();
		});
	}

	private boolean isCurrentFastImage(PreparedGeorectifiedImage prepared,
			Rectangle visibleTargetRegion) {
		// Current when revision and mode match and the prepared region fully covers the visible
		// one: prepared (1024, 0, 1976, 1024) covers visible (1100, 100, 500, 300).
		return prepared != null
				&& prepared.revision() == getGeorectificationRevision()
				&& prepared.renderingMode() == RenderingMode.FAST
				&& prepared.targetX() <= visibleTargetRegion.x
				&& prepared.targetY() <= visibleTargetRegion.y
				&& prepared.targetX() + prepared.targetWidth()
						>= visibleTargetRegion.x + visibleTargetRegion.width
				&& prepared.targetY() + prepared.targetHeight()
						>= visibleTargetRegion.y + visibleTargetRegion.height;
	}

	/**
	 * Places a prepared image with a transform from its pixels to the viewport. It skips it when
	 * the transformed bounds are off-screen, and tiles it only in FULL mode when it renders at
	 * least as large as the viewport.
	 */
	private void paintPreparedImage(Graphics2D g, DisplayPosition dp, int viewportWidth,
			int viewportHeight, int screenWidth, int screenHeight, int screenMargin,
			PreparedGeorectifiedImage prepared) {
		BufferedImage preparedImage = prepared.image();
		AffineTransform imageToViewport = prepared.transform().targetRegionImageToViewportTransform(
				dp.getLatitude(),
				dp.getLongitude(),
				dp.getZoom(),
				viewportWidth,
				viewportHeight,
				prepared.pixelPadding(),
				prepared.targetX(),
				prepared.targetY(),
				prepared.targetWidth(),
				prepared.targetHeight(),
				preparedImage.getWidth(),
				preparedImage.getHeight());
		double pts[] = new double[]{
			0, 0,
			preparedImage.getWidth(), 0,
			preparedImage.getWidth(), preparedImage.getHeight(),
			0, preparedImage.getHeight()
		};
		imageToViewport.transform(pts, 0, pts, 0, 4);
		g.getTransform().transform(pts, 0, pts, 0, 4);
		double minx = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
		double maxx = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
		double miny = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
		double maxy = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));
		boolean isOffscreen = minx > screenWidth + screenMargin
				|| miny > screenHeight + screenMargin
				|| maxx < 0 - screenMargin
				|| maxy < 0 - screenMargin;
		if (isOffscreen) return;

		/*
		 * The fast pass is still an image-space raster path but it is reduced in size.
		 * Drawing it directly is fine; tiling it only creates unnecessary Image handles
		 * and scaled tile volatility.  The full-resolution pass can still cache tiles.
		 */
		g.setClip(null);
		// The length of the transform's x column is the on-screen scale along the image's width,
		// rotation included; scale 0.5 on a 2000-pixel width gives 1000.
		double renderedWidth = Math.hypot(imageToViewport.getScaleX(), imageToViewport.getShearY())
				* preparedImage.getWidth();
		double renderedHeight = Math.hypot(imageToViewport.getShearX(), imageToViewport.getScaleY())
				* preparedImage.getHeight();
		if (prepared.renderingMode() == RenderingMode.FULL
				&& shouldUseFullImageTiling(renderedWidth, renderedHeight, viewportWidth, viewportHeight)) {
			paintPreparedImageTiles(g, preparedImage, imageToViewport, viewportWidth, viewportHeight, screenMargin);
		} else {
			g.drawImage(preparedImage, imageToViewport, null);
		}
	}

	private void paintPreparedImageTiles(Graphics2D g, BufferedImage preparedImage,
			AffineTransform imageToViewport, int viewportWidth, int viewportHeight, int screenMargin) {
		// Checked again under the lock, so two threads painting at once build the tiles only once;
		// a different image object always gets new tiles.
		CachedImageTiles cachedTiles = fullTransformedImageTiles;
		if (cachedTiles == null || cachedTiles.source() != preparedImage) {
			synchronized (this) {
				cachedTiles = fullTransformedImageTiles;
				if (cachedTiles == null || cachedTiles.source() != preparedImage) {
					cachedTiles = createImageTiles(preparedImage);
					fullTransformedImageTiles = cachedTiles;
				}
			}
		}

		for (CachedImageTile tile : cachedTiles.tiles()) {
			if (isTileOffscreen(tile, imageToViewport, viewportWidth, viewportHeight, screenMargin)) {
				continue;
			}
			// Each tile is drawn through the image transform shifted to the tile's offset, so the
			// tiles line up with one unscaled drawing.
			AffineTransform tileToViewport = new AffineTransform(imageToViewport);
			tileToViewport.translate(tile.x(), tile.y());
			g.drawImage(tile.image(), tileToViewport, null);
		}
	}

	/**
	 * Tiles are unscaled subimages at their offsets in the source; BufferedImage subimages share
	 * the source's pixel data.
	 */
	private static CachedImageTiles createImageTiles(BufferedImage source) {
		int tileColumns = Math.min(FULL_RENDER_TILE_GRID_WIDTH, source.getWidth());
		int tileRows = Math.min(FULL_RENDER_TILE_GRID_WIDTH, source.getHeight());
		List<CachedImageTile> tiles = new ArrayList<>(tileColumns * tileRows);
		for (int tileX = 0; tileX < tileColumns; tileX++) {
			int sourceX0 = tileX * source.getWidth() / tileColumns;
			int sourceX1 = (tileX + 1) * source.getWidth() / tileColumns;
			for (int tileY = 0; tileY < tileRows; tileY++) {
				int sourceY0 = tileY * source.getHeight() / tileRows;
				int sourceY1 = (tileY + 1) * source.getHeight() / tileRows;
				tiles.add(new CachedImageTile(
						sourceX0,
						sourceY0,
						source.getSubimage(sourceX0, sourceY0, sourceX1 - sourceX0, sourceY1 - sourceY0)));
			}
		}
		// Kept with the image they were cut from, which paintPreparedImageTiles compares by
		// identity.
		return new CachedImageTiles(source, List.copyOf(tiles));
	}

	/**
	 * All four corners are transformed so rotated tiles are tested by their full bounding box; the
	 * test is against the viewport, not the screen.
	 */
	private static boolean isTileOffscreen(CachedImageTile tile, AffineTransform imageToViewport,
			int viewportWidth, int viewportHeight, int screenMargin) {
		double x0 = tile.x();
		double y0 = tile.y();
		double x1 = x0 + tile.image().getWidth();
		double y1 = y0 + tile.image().getHeight();
		double[] points = new double[] { x0, y0, x1, y0, x1, y1, x0, y1 };
		imageToViewport.transform(points, 0, points, 0, 4);
		double minX = Math.min(Math.min(points[0], points[2]), Math.min(points[4], points[6]));
		double maxX = Math.max(Math.max(points[0], points[2]), Math.max(points[4], points[6]));
		double minY = Math.min(Math.min(points[1], points[3]), Math.min(points[5], points[7]));
		double maxY = Math.max(Math.max(points[1], points[3]), Math.max(points[5], points[7]));
		return minX > viewportWidth + screenMargin
				|| minY > viewportHeight + screenMargin
				|| maxX < 0 - screenMargin
				|| maxY < 0 - screenMargin;
	}

	/**
	 * Tiling is used once the rendered image is at least as large as the viewport in either axis:
	 * 1200 wide on a 1000 viewport gives true. A zero-sized viewport never tiles.
	 */
	static boolean shouldUseFullImageTiling(double renderedWidth, double renderedHeight,
			int viewportWidth, int viewportHeight) {
		return viewportWidth > 0 && viewportHeight > 0
				&& (Math.abs(renderedWidth) >= viewportWidth
						|| Math.abs(renderedHeight) >= viewportHeight);
	}

	/**
	 * Maps the viewport corners back into full-target pixels and takes their bounds. These are
	 * widened by one pixel on each side and clamped: bounds 10.4 to 509.6 give x0 9 and x1 511.
	 * The result is null when nothing overlaps, and the whole target when the transform cannot be
	 * inverted.
	 */
	static Rectangle visibleTargetRegion(AffineTransform fullImageToViewport, Rectangle viewportBounds,
			int fullTargetWidth, int fullTargetHeight) {
		try {
			double[] pts = new double[] {
					viewportBounds.getMinX(), viewportBounds.getMinY(),
					viewportBounds.getMaxX(), viewportBounds.getMinY(),
					viewportBounds.getMaxX(), viewportBounds.getMaxY(),
					viewportBounds.getMinX(), viewportBounds.getMaxY()
			};
			fullImageToViewport.createInverse().transform(pts, 0, pts, 0, 4);
			double minx = Math.min(Math.min(pts[0], pts[2]), Math.min(pts[4], pts[6]));
			double maxx = Math.max(Math.max(pts[0], pts[2]), Math.max(pts[4], pts[6]));
			double miny = Math.min(Math.min(pts[1], pts[3]), Math.min(pts[5], pts[7]));
			double maxy = Math.max(Math.max(pts[1], pts[3]), Math.max(pts[5], pts[7]));
			int x0 = Math.max(0, (int) Math.floor(minx) - 1);
			int y0 = Math.max(0, (int) Math.floor(miny) - 1);
			int x1 = Math.min(fullTargetWidth, (int) Math.ceil(maxx) + 1);
			int y1 = Math.min(fullTargetHeight, (int) Math.ceil(maxy) + 1);
			if (x1 <= x0 || y1 <= y0) return null;
			return new Rectangle(x0, y0, x1 - x0, y1 - y0);
		} catch (NoninvertibleTransformException ex) {
			return new Rectangle(0, 0, fullTargetWidth, fullTargetHeight);
		}
	}

	private record CachedImageTiles(BufferedImage source, List<CachedImageTile> tiles) {
	}

	private record CachedImageTile(int x, int y, BufferedImage image) {
	}

	/**
	 * Layer over a DataSource with no persistent cache of its own.
	 */
	public static class LocalFileImage extends GeorectifiableLayer {
		/**
		 * The source of this image.
		 */
		private DataSource source;

		public LocalFileImage(DataSource source) {
			setSource(source);
			// The source is set first because initFromJSON's setters call source(); the interlock
			// keeps them from writing back.
			initFromJSON(source.metadata());
		}

		@Override
		public DataSource source() {
			return source;
		}

		/**
		 * Clean up any copies of the image
		 */
		public final void setSource(DataSource source) {
			// Clearing the caches makes the next paint load the new source's image.
			this.source = source;
			clearCachedImage();
		}

		@Override
		public ImageIcon icon() {
			// Overrides the project icon that the base class would use.
			return new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/126.png"));
		}

		@Override
		public int hashCode() {
			int hash = super.hashCode();
			// Combines the base hash with the source, in line with equals.
			hash = 97 * hash + Objects.hashCode(this.source);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			if (!super.equals(obj)) {
				return false;
			}
			final GeorectifiableLayer.LocalFileImage other = (GeorectifiableLayer.LocalFileImage) obj;
			if (!Objects.equals(this.source, other.source)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Layer whose image comes from a URL and is cached as PNG under the linked project's folder.
	 */
	public static class URLImage extends GeorectifiableLayer {
		/**
		 * The source of this image.
		 */
		private DataSource source;

		public URLImage(DataSource source) {
			setSource(source);
			initFromJSON(source.metadata());
		}

		/**
		 * Builds the source from the XML's src property. The setters run outside initFromJSON, so
		 * each writes the georectification into the new source's metadata; rotation is not read
		 * and stays 0.
		 */
		public URLImage(XMLSnippet xml) {
			setSource(DataSource.fromSource(new Source(xml.getProperty("src"))));
			setCenterLatitude(Double.valueOf(xml.getProperty("mapLatitude")));
			setCenterLongitude(Double.valueOf(xml.getProperty("mapLongitude")));
			setWidthLongitude(Double.valueOf(xml.getProperty("mapWidth")));
			setHeightLatitude(Double.valueOf(xml.getProperty("mapHeight")));
		}

		@Override
		public DataSource source() {
			return source;
		}

		/**
		 * Clean up any copies of the image
		 */
		public final void setSource(DataSource source) {
			this.source = source;
			clearCachedImage();
		}

		@Override
		protected BufferedImage loadFromPersistentCache() {
			// Without a linked project there is no cache folder, so loadImage goes straight to the
			// URL.
			if (getProject().isEmpty()) return null;

			try {
				// Cache path is the projects directory, then the project ID, then this layer's
				// name().
				final File name = new File(LocalCache.getProjectsDirectory() + File.separator
						+ getProject().get().getID() + File.separator + this.name());

				// A missing file means a cache miss; ImageIO.read also returns null when no reader
				// accepts the file.
				return (name.exists()) ? ImageIO.read(name) : null;
			} catch (IOException ex) {
				// A failed read is logged and treated as a miss, so loadImage falls back to the
				// URL.
				Logger.getLogger(GeorectifiableLayer.class.getName()).log(Level.SEVERE, null, ex);
				return null;
			}
		}

		@Override
		protected void saveToPersistentCache() {
			if (getProject().isEmpty()) return;

			try {
				final File name = new File(LocalCache.getProjectsDirectory() + File.separator
					+ getProject().get().getID() + File.separator + this.name());
				// The project folder may not exist yet
				name.getParentFile().mkdirs();
				// Always written as PNG, whatever the format of the downloaded image.
				ImageIO.write(this.getImage(), "png", name);
			} catch (IOException ex) {
				// Save failures are only logged; the loaded image stays in use.
				Logger.getLogger(GeorectifiableLayer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		@Override
		public int hashCode() {
			int hash = super.hashCode();
			// Combines the base hash with the source, in line with equals.
			hash = 97 * hash + Objects.hashCode(this.source);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			if (!super.equals(obj)) {
				return false;
			}
			final GeorectifiableLayer.URLImage other = (GeorectifiableLayer.URLImage) obj;
			if (!Objects.equals(this.source, other.source)) {
				return false;
			}
			return true;
		}

	}

}
