/*
 * Draws the world's located objects into a translucent off-screen image, reuses that image across
 * paints until something flushes it, and maps mouse clicks back to the objects under them. World
 * events, resizes, revalidation, selection changes and display-position changes all go through
 * flushBackingStore, which only sets the needs-repaint flag and asks Swing for a repaint. paint
 * then rebuilds the image under the interlock monitor, draws it, and draws labels over it. While a
 * world loads, progress events cause a rebuild only when progress enters a new tenth. Hit-testing
 * turns the click into a latitude and longitude, collects the matching objects sorted by zoom
 * threshold, and picks one by a fixed type priority; repeated clicks on the same pixel step
 * through the general matches.
 */
package org.cymetix.manager.display.render2d;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldLayer;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.create.ObjectImporterRegistry;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.planet.TerrainAdjustment;
import org.cymetix.model.world.route.UrbanArea;
import org.cymetix.model.world.route.relationship.RouteRenderer;

/**
 * 2D Layer for the rendering of in-world objects: cities, neighborhoods, routes, etc.,
 * but not the terrain or the overlay.
 * 
 * @see WorldObject2DLayer#checkForObject(Point, SelectionEvent.SelectionType)
 * @see WorldObject2DLayer#getObjectForPixelCoordinate(Point)
 */
public final class WorldObject2DLayer extends JComponent implements SelectionSource {
	private final static Logger log = Logger.getLogger(WorldObject2DLayer.class.getSimpleName());

	/**
	 * Progress is split into this many tenths, so a load triggers roughly ten backing-store
	 * rebuilds instead of one per progress event.
	 */
	private static final int WORLD_LOADING_REPAINT_BUCKET_COUNT = 10;

	/**
	 * -1 means no bucket has been seen yet, so the first progress event, which is bucket 0, always
	 * causes a repaint.
	 */
	private int lastWorldLoadingRepaintBucket = -1;

	public WorldObject2DLayer() {
		// Not opaque, so wherever no object is drawn the components beneath this one show through.
		this.setOpaque(false);
		initializeListeners();
	}

	public WorldObject2DLayer(DisplayPosition dp) {
		// The change listener is attached before the world and component listeners are set up.
		setDisplayPosition(dp);
		this.setOpaque(false);
		initializeListeners();
	}

	private void initializeListeners() {
		// The listener is attached to whichever world is current when the layer is built.
		Directory.getCurrentWorld().addWorldListener(new WorldListener() {
			@Override
			public void worldChanged(WorldEvent e) {
				if (e instanceof WorldEvent.WorldSwitchEvent) {
					resetWorldLoadingRepaintProgress();
					// After a switch, the same listener is added to the newly current world so
					// that events keep arriving from it.
					Directory.getCurrentWorld().addWorldListener(this);
				}

				// While any world is reconstructing or importing, every event except the progress
				// reset done for a switch is ignored, so bulk changes don't cause a rebuild per
				// event.
				if (!WorldConstructor.isAnyWorldReconstructing() && !ObjectImporterRegistry.isAnyWorldImporting()) {
					if (e instanceof WorldEvent.WorldInjectionEvent) {
						// Injections during a world load don't flush the backing store
						if (!WorldPersistence.isAnyWorldLoading())
							flushBackingStore();
					} else if (e instanceof WorldEvent.WorldClearEvent) {
						resetWorldLoadingRepaintProgress();
						flushBackingStore();
					} else if (e instanceof WorldEvent.WorldProgressEvent progressEvent) {
						// For example, progress 0.34 and then 0.38 both fall in bucket 3, so only
						// the first of the two flushes.
						if (shouldRepaintForWorldLoadingProgress(progressEvent.getPercentComplete()))
							flushBackingStore();
					} else if (e instanceof WorldEvent.WorldLoadedEvent) {
						resetWorldLoadingRepaintProgress();
						flushBackingStore();
					}
				}
			}
		});
		
		// The backing store is sized from the bounds, so a resize must flag it for rebuilding;
		// otherwise the old-sized image would be reused.
		addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				flushBackingStore();
				revalidate();
				repaint();
			}

			@Override
			public void componentMoved(ComponentEvent e) { }

			@Override
			public void componentShown(ComponentEvent e) { }

			@Override
			public void componentHidden(ComponentEvent e) { }
		});
	}

	/**
	 * A bucket lower than the last one means a new load has started. The tracker is reset, so the
	 * event repaints. Example: last bucket 7, progress 0.05 gives bucket 0, which is below 7, so
	 * the last bucket becomes -1 and the method returns true.
	 */
	private synchronized boolean shouldRepaintForWorldLoadingProgress(float percentComplete) {
		int repaintBucket = worldLoadingRepaintBucket(percentComplete);
		if (repaintBucket < lastWorldLoadingRepaintBucket)
			lastWorldLoadingRepaintBucket = -1;

		if (repaintBucket == lastWorldLoadingRepaintBucket)
			return false;

		lastWorldLoadingRepaintBucket = repaintBucket;
		return true;
	}

	private synchronized void resetWorldLoadingRepaintProgress() {
		lastWorldLoadingRepaintBucket = -1;
	}

	/**
	 * NaN or infinite progress maps to bucket 0. Other values are clamped to 0..1 and then
	 * truncated. 0.37 gives 3, 0.999 gives 9, and exactly 1.0 gives 10, so there are eleven
	 * buckets, numbered 0 to 10.
	 */
	static int worldLoadingRepaintBucket(float percentComplete) {
		if (!Float.isFinite(percentComplete))
			return 0;

		float boundedProgress = Math.max(0F, Math.min(1F, percentComplete));
		return Math.min(WORLD_LOADING_REPAINT_BUCKET_COUNT, (int) (boundedProgress * WORLD_LOADING_REPAINT_BUCKET_COUNT));
	}
	public void handleMouseClicked(MouseEvent evt) {
		// The selection type is derived from the mouse event; a MENU type makes the search ignore
		// the displayed date.
		checkForObject(evt.getPoint(), SelectionEvent.SelectionType.forMouseEvent(evt));
	}

	/**
	 * Listeners are added and removed while holding this object's monitor.
	 */
	private ArrayList<SelectionListener> selectionListeners = new ArrayList<>(1);
	public synchronized void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}
	
	public synchronized void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * The cached rendering. It is created or resized lazily in paint, and while the flag below is
	 * false it is drawn again without rendering anything.
	 */
	private BufferedImage offScreenImage = null;
	private boolean offScreenImageNeedsRepaint = true;
	/**
	 * Serializes paint calls, so only one thread renders into or reads the off-screen image at a
	 * time.
	 */
	private final Object interlock = new Object();

	private final AnimationAssistant aa = new AnimationAssistant();
	private final LabelAssistant la = new LabelAssistant();
	
	/**
	 * Schedules the delayed repaints that drive animation; its tasks run on the timer's own
	 * background thread.
	 */
	private final Timer animationTimer = new Timer();
	
	/**
	 * Captured once at construction, so later changes to the default locale don't affect label
	 * naming.
	 */
	private final Locale locale = Locale.getDefault();

	private boolean allowRepaint = true;
	/**
	 * When false, paint returns at once and draws nothing.
	 */
	public void allowRepaint(boolean allowRepaint) {
		this.allowRepaint = allowRepaint;
	}
	public boolean allowRepaint() {
		return allowRepaint;
	}

	@Override
	public void update(Graphics g) {
		// A Graphics that is not a Graphics2D is ignored, so nothing is drawn with it.
		if (g instanceof Graphics2D graphics2D)
			paint(graphics2D);
	}


	@Override
	public void paint(Graphics g) {
		if (g instanceof Graphics2D graphics2D)
			paint(graphics2D);
	}

	public void paint(Graphics2D g) {


		interface Gatherer {
			Stream<RRObject> objects(WorldLayer layer);
		}

		interface Painter {
			void paint(RRObject object);
		}

		if (!allowRepaint)
			return;

		// Java monitors are reentrant, so the retry inside the catch below can enter this block
		// again on the same thread.
		synchronized(interlock) {
			// Only the EARTH planet map is rendered; any other map leaves this layer empty.
			if (dp.getPlanet()!=PlanetMap.EARTH)
				return;

				try {
					// On HiDPI the backing store has twice the pixel size. An 800x600 component
					// gets a 1600x1200 image.
					double scale = RenderPolicy.UseHiDPI.isPolicy() ? 2.0 : 1.0;

					Rectangle clip = this.getBounds();
					Rectangle backingStore_clip = this.getBounds();
					backingStore_clip.setSize((int)(backingStore_clip.width * scale),
									(int)(backingStore_clip.height * scale));
					// An existing image is replaced only when a rebuild is already flagged and its
					// size differs, so a size change alone keeps the old image until something
					// flushes.
					if (offScreenImage==null || (this.offScreenImageNeedsRepaint &&
									(offScreenImage.getWidth()!=backingStore_clip.width || offScreenImage.getHeight()!=backingStore_clip.height))) {

						// Create an appropriately-sized image.
						GraphicsConfiguration gconfig =                         
										GraphicsEnvironment.getLocalGraphicsEnvironment()
														.getDefaultScreenDevice()
														.getDefaultConfiguration();

						// TRANSLUCENT keeps pixels that were never painted transparent over the
						// lower layers.
						offScreenImage = gconfig.createCompatibleImage(
										backingStore_clip.width, backingStore_clip.height,
										Transparency.TRANSLUCENT);

						// Since this is a new image, we need to repaint.
						offScreenImageNeedsRepaint = true;
					}

					if (offScreenImageNeedsRepaint) {
						MapGraphics map = new MapGraphics(dp, (Graphics2D)offScreenImage.getGraphics(), backingStore_clip, aa, la);
						map.clear();

						// With this scale applied, renderers draw in component coordinates and
						// fill the larger HiDPI image.
						map.g.scale(scale, scale);

						// Labels are collected again only while the image is rebuilt. Between
						// flushes, the labels from the last rebuild are drawn again.
						la.clear();
						la.setNameDisplayCondition(new Name.DisplayCondition(dp.getCalendarDate(), locale));

						// parallel only speeds up the filters; the forEachOrdered calls below
						// still paint one object at a time in encounter order. A new stream is
						// built on each call because a stream can be consumed only once.
						Gatherer stream = (worldLayer) -> worldLayer.objects(dp.getCalendarDate())
										.parallel()
										.filter(o -> {
											return o.type().getRenderPolicyForExplicitObjects().isPolicy();
										})
										.filter(o -> o.type().renderer().isVisible(o, map));
						
						Painter painter = o -> {
							// Each object is caught on its own, so one failing renderer doesn't
							// stop the rest of the layer. The selected object is matched by
							// identity.
							try { o.type().renderer().render(o, (o == this.selectedObject), map); }
							catch (Exception e) { e.printStackTrace(); }
							
						};

						Painter painter_understroke = o -> {
							// The cast assumes a RouteRenderer. A ClassCastException is caught and
							// printed like any other render failure.
							try { ((RouteRenderer)o.type().renderer()).renderUnderStrokeOnly(o, (o == this.selectedObject), map); }
							catch (Exception e) { e.printStackTrace(); }
							
						};

						Painter painter_overstroke = o -> {
							try { ((RouteRenderer)o.type().renderer()).renderOverStrokeOnly(o, (o == this.selectedObject), map); }
							catch (Exception e) { e.printStackTrace(); }
							
						};

						long t1 = System.currentTimeMillis();

						// Layers are painted in the enum's declaration order, so objects in later
						// layers are drawn over those in earlier ones.
						for (WorldLayer layer : WorldLayer.values()) {
							switch (layer) {
								case NOLOCATION: 
									break;

								case HIGHZOOM:
									// Only rendered when zoomed in far enough
									if (dp.getZoom() < 0.0005235987755982988) {
										stream.objects(layer).forEachOrdered(o -> painter.paint(o));
									}
									break;

								// Roads: all under-strokes first, then all over-strokes.
								case ROAD:
									// Every under-stroke is drawn before any over-stroke, so where
									// roads cross, the over-strokes sit above all the
									// under-strokes.
									stream.objects(layer).forEachOrdered(o -> painter_understroke.paint(o));
									stream.objects(layer).forEachOrdered(o -> painter_overstroke.paint(o));
									break;

								default:
									stream.objects(layer).forEachOrdered(o -> painter.paint(o));
							}
						}

						long t2 = System.currentTimeMillis();

						// Passes the rendering rate in frames per second: a 250 ms render gives
						// 1/0.25 = 4. A render under 1 ms divides by 0.0 and passes Infinity.
						RenderPolicy.adjustDetailLevelPolicy(1D/((t2-t1)/1000D));

						offScreenImageNeedsRepaint = false;
						map.dispose();
					}

					// Scaling by 1/scale makes a 2x image land at the component's size; the next
					// scale call restores the transform for the labels.
					g.scale(1D / scale, 1D / scale);
					g.drawImage(offScreenImage, null, 0, 0);
					g.scale(scale, scale);

					// Draw the labels
					g.translate(clip.width / 2, clip.height / 2); // label putting coordinate is top-left -> center
					if (RenderPolicy.ShowLabels.isPolicy()) {
						la.draw(g);
					}
					g.translate(-(clip.width / 2), -(clip.height / 2)); // undo translation


					// Animation keeps the rebuild flag set, and each such paint schedules one more
					// repaint about 1.2 s later, with up to 400 ms of coalescing. The loop
					// continues for as long as this condition holds.
					if (aa.isDataInterpolationAnnotation() ||
							(aa.isAnnotation() && RenderPolicy.detailLevelPolicy != RenderPolicy.DetailLevel.LOW  && RenderPolicy.ShowAnimations.isPolicy())) {
						
						// Animated content: the backing store is rerendered on the next paint.
						this.offScreenImageNeedsRepaint = true;

						// Advance the animation by 10 units.
						aa.advance(10);
						
						// Schedule the next repaint.
						animationTimer.schedule(new TimerTask() {
								public void run() {
										WorldObject2DLayer.this.repaint(400L);
								}
						}, 1200L);
					}
				} catch (ConcurrentModificationException cme) {
					// Retry while the world is still loading.
					if (WorldPersistence.isAnyWorldLoading()) {
						// The retry happens only while a world is loading; otherwise this frame is
						// dropped. Each retry that hits the exception again recurses one level
						// deeper.
						this.paint(g);
					}
				}
			
		}
	}

	/**
	 * Make sure the offscreen buffered image is flush and ready to be repainted.
	 */
	@Override
	public void revalidate() {
		// Flagging the image here means any layout pass rebuilds the image on the next paint.
		flushBackingStore();
		super.revalidate();
	}

	private void flushBackingStore() {
		// Only sets the flag; the image itself is kept, and paint decides whether to reuse it,
		// resize it or redraw it.
		this.offScreenImageNeedsRepaint = true;
		this.repaint();
	}
	
	/**
	 * Find the object at the pixel coordinate p and notify the selection listeners of it.
	 * A MENU selection considers all objects, not only those in-world on the displayed date.
	 * 
	 * @param p The Point to be checked (usually corresponds to a user's mouse location)
	 * @param type The kind of selection
	 */
	public void checkForObject(Point p, SelectionEvent.SelectionType type) {
		// The result is null for a non-EARTH map or a null point. The type is then left unset and
		// the listeners receive null.
		SelectionEvent event = getObjectForPixelCoordinate(p, type == SelectionEvent.SelectionType.MENU);
		if (event != null)
			event.type = type;

		// Notify the listeners
		for (SelectionListener listener : selectionListeners) {
			listener.objectSelected(event);
		}
	}

	public SelectionEvent getObjectForPixelCoordinate(Point p) {
		return getObjectForPixelCoordinate(p, false);
	}
	
	/**
	 * Returns null for the early exits, and an empty SelectionEvent when nothing matches or an
	 * exception occurs.
	 */
	private SelectionEvent getObjectForPixelCoordinate(Point p, boolean findAll) {
		if (dp.getPlanet()!=PlanetMap.EARTH)
			return null;

		if (p == null)
			return null;

		// Repeated clicks on the same point step through the candidates
		if (lastPixelCoordinateChecked == null || !p.equals(lastPixelCoordinateChecked))
			lastPixelCoordinateIndex = 0;

		int sensitivity = 12; // How many pixels radius to use for checking objects using this distance function?

		try {
			// Pixel to map coordinates, with y negated because screen y grows downward. Width 800,
			// p.x 500, zoom 0.001, longitude 0.5 gives (500-400)*0.001+0.5 = 0.6. Height 600, p.y
			// 200, latitude 0.3 gives -((200-300)*0.001-0.3) = 0.4.
			double lon = (p.x - this.getWidth() / 2) * dp.getZoom() + dp.getLongitude();
			double lat = -((p.y - this.getHeight() / 2) * dp.getZoom() - dp.getLatitude());

			// The 12-pixel tolerance is turned into the same angular units by multiplying by zoom.
			float radius = (float)(sensitivity * dp.getZoom());
			Coordinate click = new Coordinate(lat, lon, radius);

			Rectangle bounds = this.getBounds();
			Rectangle click_bounds = new Rectangle(p.x - sensitivity/2, p.y - sensitivity/2, sensitivity, sensitivity); // in pixels

			// Holds the latest match per category. Because the matches arrive in descending
			// threshold order, each category field ends up with the match that has the smallest
			// threshold.
			class Candidate {
				RRObject o = null; int o_countdown = lastPixelCoordinateIndex;
				RRObject maybeTerrainAdj  = null;
				RRObject maybeHood        = null;
				RRObject maybeSite        = null;
				RRObject maybeCity        = null;
				RRObject maybeProvince    = null;
				RRObject maybeNation      = null;
				RRObject maybeMoveable    = null;
			}

			Candidate     soloCandidates = new Candidate();
			ArrayList<RRObject> allCandidates = new ArrayList<>(2);

			// The stream below:
			//  1. Gets every RRObject in the World, or every RRObject in-world on the current calendar date.
			//  2. Keeps types that are selectable on the current map.
			//  3. Keeps types that render at this zoom level.
			//  4. Keeps objects that contain the clicked coordinate.
			//  5. Sorts by descending zoom threshold.
			//  6. Logs each match.
			//  7. Sorts the matches into the Candidate fields.
			
			// When all objects are considered, the displayed date doesn't matter.
			Stream<RRObject> all = findAll ? Directory.getCurrentWorld().objects() : Directory.getCurrentWorld().objects(dp.getCalendarDate());
			// An object is selectable only when zoom is below half its renderer's threshold; a
			// threshold of 0.01 needs zoom below 0.005.
			all.parallel()
			   .filter(o -> RenderPolicy.isTypeSelectableByPolicy(o.type()))
			   .filter(o -> o.type().getRenderPolicyForExplicitObjects().isPolicy())
			   .filter(o -> o.type().renderer().getZoomThreshold()/2 > dp.getZoom())
			   .filter(o -> findAll ? o.type().renderer().isWithin(click, o) : o.type().renderer().isWithin(click, o, dp.getCalendarDate()))
			   .sorted((o1, o2) -> -Double.compare(o1.type().renderer().getZoomThreshold(), o2.type().renderer().getZoomThreshold()))
			   .<RRObject>peek(o -> log.info(() -> "Found " + o.type() + " with zt=" + o.type().renderer().getZoomThreshold() + "/2 vs z=" + dp.getZoom() + "   [" + o.name() + "]"))
			   .forEachOrdered(o -> {
				   if (findAll) allCandidates.add(o);
				if (o.type() == Nation.TYPE)              soloCandidates.maybeNation       = o;
				else if (o.type() == Province.TYPE)       soloCandidates.maybeProvince     = o;
				else if (o.type() == City.TYPE && dp.getZoom() < 0.0002513274122871834)
								soloCandidates.maybeCity         = o;
				else if (o.type() == Neighborhood.TYPE)   soloCandidates.maybeHood         = o;
				else if (o.type() == Site.TYPE)           soloCandidates.maybeSite         = o;
				else if (o.type() == TerrainAdjustment.TYPE || o.type() == UrbanArea.TYPE || o.type() == Bay.TYPE)
								soloCandidates.maybeTerrainAdj   = o;
				else {
					// Types that allow Movement relationships always win over every other
					// candidate.
					if (o.type().getAllowedLocationRelationshipClass() == Movement.class) {
						soloCandidates.maybeMoveable = o;
					} else 
						if (soloCandidates.o == null || soloCandidates.o_countdown > 0) {
						soloCandidates.o = o;
						soloCandidates.o_countdown--;
					}
				}
			   });

			// Updated only when the search finishes without an exception, so a failed search
			// doesn't advance the cycle.
			lastPixelCoordinateChecked = p;
			lastPixelCoordinateIndex += 1;

			if (findAll)
				return new SelectionEvent(allCandidates, p, click);

			if (soloCandidates.maybeMoveable != null)
				return new SelectionEvent(soloCandidates.maybeMoveable).at(p, click);

			else if (soloCandidates.o != null &&
					(soloCandidates.o.type() != Nation.TYPE && soloCandidates.o.type() != Province.TYPE && 
					 soloCandidates.o.type() != City.TYPE   && soloCandidates.o.type() != Neighborhood.TYPE && 
					 soloCandidates.o.type() != Site.TYPE   && soloCandidates.o.type() != TerrainAdjustment.TYPE))
				return new SelectionEvent(soloCandidates.o).at(p, click);

			else if (soloCandidates.maybeSite != null)
				return new SelectionEvent(soloCandidates.maybeSite).at(p, click);
			else if (soloCandidates.maybeHood != null)
				return new SelectionEvent(soloCandidates.maybeHood).at(p, click);
			else if (soloCandidates.maybeCity != null)
				return new SelectionEvent(soloCandidates.maybeCity).at(p, click);
			// A province or nation is chosen only if its centre on the displayed date lies within
			// half the view width of the view centre. Width 800 and zoom 0.001 allow a distance
			// below 0.4.
			if (soloCandidates.maybeProvince != null) {
				Coordinate maybeProvinceCenter = soloCandidates.maybeProvince.timeline().stateOn(dp.getCalendarDate()).coordinate();
				if (Projection.Equirectangular.getDistanceAsRadians(maybeProvinceCenter, dp.getLocation()) < this.getWidth()/2 * dp.getZoom())
					return new SelectionEvent(soloCandidates.maybeProvince).at(p, click);
			}
			if (soloCandidates.maybeNation != null) {
				Coordinate maybeNationCenter = soloCandidates.maybeNation.timeline().stateOn(dp.getCalendarDate()).coordinate();
				if (Projection.Equirectangular.getDistanceAsRadians(maybeNationCenter, dp.getLocation()) < this.getWidth()/2 * dp.getZoom())
					return new SelectionEvent(soloCandidates.maybeNation).at(p, click);
			}
			if (soloCandidates.maybeTerrainAdj != null)
				return new SelectionEvent(soloCandidates.maybeTerrainAdj).at(p, click);
			else if (soloCandidates.o != null)
				return new SelectionEvent(soloCandidates.o).at(p, click);
		}
		catch (ConcurrentModificationException e) { } // will drop the object, but that's okay
		catch (Exception e) { log.severe(e.getMessage()); e.printStackTrace(); }
		return new SelectionEvent();
	}

	
	private Point lastPixelCoordinateChecked = null;
	private int lastPixelCoordinateIndex = 0;
	
	
	
	
	/**
	 * Render calls compare objects to this by reference to draw the selected state.
	 */
	private RRObject selectedObject = null;
	public RRObject getSelectedObject() { return selectedObject ; }
	public void setSelectedObject(RRObject selectedObject) {
		// Setting the same reference again does nothing, so listeners are not notified twice.
		if (selectedObject == this.selectedObject)
			return;
		this.selectedObject = selectedObject;
		for (SelectionListener listener : selectionListeners) {
			listener.objectSelected(new SelectionEvent(selectedObject, SelectionEvent.SelectionType.SELECT));
		}
		flushBackingStore();
	}
	public void setSelectedRelationship(RRObject selectedObject, Class<? extends Relationship> selectedRelationship) {
		setSelectedObject(selectedObject);
		// Flushes even when the selection didn't change, because setSelectedObject returns early
		// in that case without flushing.
		flushBackingStore();
	}

	private ChangeListener dp_listener = null;
	private DisplayPosition dp;
	protected DisplayPosition getDisplayPosition() {
		return dp;
	}

	/**
	 * Sets the display position and flushes the backing store whenever it changes.
	 *
	 * @param dp a non-null display position to set.
	 *
	 * @throws NullPointerException if dp is null
	 */
	public void setDisplayPosition(DisplayPosition dp) {
		this.dp = dp;

		// Any change to the display position, such as a pan, zoom or date change, causes a full
		// rebuild on the next paint.
		dp_listener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				flushBackingStore();
			}};


		this.dp.addChangeListener(dp_listener);
	}
}
