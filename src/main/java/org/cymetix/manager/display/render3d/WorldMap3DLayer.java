/*
 * Keeps a grid of web-map tile shells in the 3D scene matched to the camera view. Each shell is
 * textured from layered caches, and missing tiles are loaded in the background. Each updateForView
 * call turns the view scale into a tile zoom and computes the covered tile keys. It hides shells
 * outside that set, then creates or reuses shells inside it. Each shell shows an FX image, the
 * shared memory cache, loaded children, a cropped parent quadrant or a placeholder colour.
 * Background completions check the cache generation and the current desired set before touching
 * the scene through Platform.runLater. Shell and image counts are trimmed least-recently-used
 * first, and memory-pressure events purge or clear them.
 */
package org.cymetix.manager.display.render3d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.display.render2d.DisplayCachePolicy;
import org.cymetix.manager.display.render2d.TileMemoryCache;
import org.cymetix.manager.display.render2d.TilePersistentCache;
import org.cymetix.manager.display.render2d.TilePersistentCacheBasemap;
import org.cymetix.manager.display.render2d.TileService;

/**
 * System/world 3D map layer backed by the shared tile cache and 2D display cache controls.
 * <p>
 * This layer owns the 3D scene-facing Map3DTile nodes and renderer-specific Image caches, and reuses tile
 * persistent/memory caches shared per layer name and URL template.
 *
 */
public class WorldMap3DLayer extends Display3D.MapLayer {

    private static final Logger log = Logger.getLogger(WorldMap3DLayer.class.getName());

    /**
     * Pixel width of one source tile; metersPerPixelToZoom divides the world width by this times
     * the metres per pixel to get the tile count across the world.
     */
    public static final int TILE_SIZE_PX = 256;

    /** Highest zoom requested from the tile source and its caches. */
    private static final int MAX_SOURCE_TILE_ZOOM = 16;

    /** Highest map zoom computed from the view scale. */
    private static final int MAX_SUPPORTED_TILE_ZOOM = 22;

    /** FX image LRU is keyed by tile zoom. These are compatibility defaults; shared cache policy drives live values. */
    public static final int DEFAULT_MAX_RETAINED_TILE_NODES_PER_ZOOM = 500;
    /**
     * Starting values only; applyCacheSizePreference replaces all four limits with
     * DisplayCachePolicy-scaled values during construction.
     */
    public static final int DEFAULT_MAX_RETAINED_TILE_NODES_TOTAL = 3000;

    public static final int DEFAULT_MAX_FX_IMAGES_PER_ZOOM = 128;
    public static final int DEFAULT_MAX_FX_IMAGES_TOTAL = 256;

    /** Vertical offset applied to tile shells relative to the ground plane. */
    private static final double TILE_ALTITUDE_METERS = -0.10;

    /**
     * One service and cache triple per "name|urlTemplate" key, created once and handed to every
     * layer built through the public name/URL constructor, so those layers share memory and
     * persistent tile data.
     */
    private static final Map<String, SharedTileResources> SHARED_URL_RESOURCES = new ConcurrentHashMap<>();

    private final TileService service;
    private final TilePersistentCache persistentCache;
    private final TileMemoryCache memoryCache;

    // TileKey -> Map3DTile; access-ordered so unused live 3D tile shells can leave memory when the cache is large.
    private final LinkedHashMap<TileKey, Map3DTile> tileNodes = new LinkedHashMap<>(128, 0.75f, true);

    // Per-zoom FX image LRU to bound memory across zooms.
    private final Map<Integer, LruImageCache> cachesByZoom = new HashMap<>();

    // Total FX image recency across all zooms. Access-ordered so eldest means least-recently-used.
    private final LinkedHashMap<TileKey, Boolean> fxImageAccessOrder = new LinkedHashMap<>(128, 0.75f, true);

    // de-dupe inflight loads (concurrent since loads may originate asynchronously)
    private final Set<TileKey> loading = ConcurrentHashMap.newKeySet();

    // Tiles whose most recent load failed.
    private final Set<TileKey> failedLoads = ConcurrentHashMap.newKeySet();

    /**
     * Most recent desired/visible tile set from {@link #updateForView(double, double, double, double, double, double)}.
     * This is not a separate cache; it lets asynchronous tile load completion distinguish an evicted/stale tile from a
     * still-needed tile.
     */
    private Set<TileKey> desiredTileKeys = Set.of();

    /**
     * Colour handed to new shells and to showPlaceholder through placeholderTileColor, which
     * subclasses may override.
     */
    private static final Color PLACEHOLDER_TILE_COLOR =
        Color.web("#72AED5");

    /**
     * Current retention limits, scaled from the compatibility defaults by the display cache policy.
     */
    private int maxRetainedTileNodesPerZoom = DEFAULT_MAX_RETAINED_TILE_NODES_PER_ZOOM;
    private int maxRetainedTileNodesTotal = DEFAULT_MAX_RETAINED_TILE_NODES_TOTAL;
    private int maxFxImagesPerZoom = DEFAULT_MAX_FX_IMAGES_PER_ZOOM;
    private int maxFxImagesTotal = DEFAULT_MAX_FX_IMAGES_TOTAL;


    /**
     * Held in a field so dispose removes the very listener object that was added; evaluating
     * this::memoryAdjustment again could produce a different instance.
     */
    private final MemoryManager.MemoryListener memoryListener = this::memoryAdjustment;
    /**
     * Kept so policy recomputes can cap the per-zoom FX image limit by the caller's request; it is
     * at least 1.
     */
    private final int requestedMaxTilesPerZoomCache;
    /**
     * Set after an OutOfMemoryError or an emergency while the MemoryManager is handling one; from
     * then on updateForView and load completions do nothing.
     */
    private final AtomicBoolean outOfMemory = new AtomicBoolean(false);
    /**
     * These three flags gate the one-shot initial-load report: a view pass has started, that first
     * pass finished scheduling, and the report has already been sent.
     */
    private final AtomicBoolean initialLoadStarted = new AtomicBoolean(false);
    private final AtomicBoolean initialLoadSchedulingComplete = new AtomicBoolean(false);
    private final AtomicBoolean initialLoadCompleteReported = new AtomicBoolean(false);
    /**
     * Volatile because load completions on background threads read it; cleared on dispose so a
     * queued report cannot run it.
     */
    private volatile Runnable initialLoadCompleteHandler = null;
    private volatile boolean disposed = false;

    /**
     * Uses the shared resources for this name and URL, so a second layer with the same pair reuses
     * the first one's tile service and caches.
     */
    public WorldMap3DLayer(String name, String urlTemplate, int maxTilesPerZoomCache) {
        this(name, sharedResourcesFor(name, urlTemplate), maxTilesPerZoomCache);
    }

    private WorldMap3DLayer(String name, SharedTileResources sharedResources, int maxTilesPerZoomCache) {
        this(name, sharedResources.service(), sharedResources.persistentCache(), sharedResources.memoryCache(),
             maxTilesPerZoomCache);
    }

    /**
     * Both caches are capped at the service's max zoom before use, so cache lookups never go past
     * what the service can supply.
     */
    public WorldMap3DLayer(String name, TileService service, TilePersistentCache persistentCache,
                          TileMemoryCache memoryCache, int maxTilesPerZoomCache) {
        super(name);
        this.service = Objects.requireNonNull(service);
        this.persistentCache = Objects.requireNonNull(persistentCache).maxzoom(this.service.maxzoom());
        this.memoryCache = Objects.requireNonNull(memoryCache).maxzoom(this.service.maxzoom());
        this.requestedMaxTilesPerZoomCache = Math.max(1, maxTilesPerZoomCache);
        this.maxFxImagesPerZoom = Math.max(1, Math.min(DEFAULT_MAX_FX_IMAGES_PER_ZOOM, requestedMaxTilesPerZoomCache));
        // Limits are not enforced here because no shells or images exist yet; the listener is
        // registered last, once all fields are set.
        applyCacheSizePreference(false);
        MemoryManager.addListener(memoryListener);
    }

    /** Removes local tile nodes/images from the live FX scene and releases this layer's global memory-pressure listener. */
    public void dispose() {
        // The flag is raised first so deferred FX tasks and load completions that run afterwards
        // see it and exit early.
        disposed = true;
        initialLoadCompleteHandler = null;
        MemoryManager.removeListener(memoryListener);
        // Local caches belong to the FX thread; off it they are cleared through runLater, or
        // directly when the toolkit no longer accepts tasks.
        if (Platform.isFxApplicationThread()) {
            clearLocalTileCaches();
            return;
        }
        try {
            Platform.runLater(this::clearLocalTileCaches);
        } catch (IllegalStateException ex) {
            // JavaFX may already be shut down; clear directly.
            clearLocalTileCaches();
        }
    }

    public int getMaxRetainedTileNodesPerZoom() {
        return maxRetainedTileNodesPerZoom;
    }

    /**
     * Package-private; the handler runs at most once, on the FX thread, after the first view's
     * loads drain.
     */
    void setInitialLoadCompleteHandler(Runnable initialLoadCompleteHandler) {
        this.initialLoadCompleteHandler = initialLoadCompleteHandler;
    }

    /**
     * Each limit setter clamps to at least 1 and re-runs eviction on the FX thread; shell limits
     * protect the currently visible shells before evicting them.
     */
    public void setMaxRetainedTileNodesPerZoom(int maxRetainedTileNodesPerZoom) {
        this.maxRetainedTileNodesPerZoom = Math.max(1, maxRetainedTileNodesPerZoom);
        runOnFxThread(() -> enforceTileNodeLimits(currentVisibleTileKeys()));
    }

    public int getMaxRetainedTileNodesTotal() {
        return maxRetainedTileNodesTotal;
    }

    public void setMaxRetainedTileNodesTotal(int maxRetainedTileNodesTotal) {
        this.maxRetainedTileNodesTotal = Math.max(1, maxRetainedTileNodesTotal);
        runOnFxThread(() -> enforceTileNodeLimits(currentVisibleTileKeys()));
    }

    public int getMaxFxImagesPerZoom() {
        return maxFxImagesPerZoom;
    }

    public void setMaxFxImagesPerZoom(int maxFxImagesPerZoom) {
        this.maxFxImagesPerZoom = Math.max(1, maxFxImagesPerZoom);
        runOnFxThread(this::enforceFxImageCacheLimits);
    }

    public int getMaxFxImagesTotal() {
        return maxFxImagesTotal;
    }

    public void setMaxFxImagesTotal(int maxFxImagesTotal) {
        this.maxFxImagesTotal = Math.max(1, maxFxImagesTotal);
        runOnFxThread(this::enforceFxImageCacheLimits);
    }

    public int getMaxProtectedMemoryTilesPerZoom() {
        return memoryCache.getMaxProtectedTilesPerZoom();
    }

    /**
     * Delegates to the shared memory cache, so the change also applies to any other layer sharing
     * it.
     */
    public void setMaxProtectedMemoryTilesPerZoom(int maxProtectedMemoryTilesPerZoom) {
        memoryCache.setMaxProtectedTilesPerZoom(maxProtectedMemoryTilesPerZoom);
    }

    public int getMaxProtectedMemoryTilesTotal() {
        return memoryCache.getMaxProtectedTilesTotal();
    }

    public void setMaxProtectedMemoryTilesTotal(int maxProtectedMemoryTilesTotal) {
        memoryCache.setMaxProtectedTilesTotal(maxProtectedMemoryTilesTotal);
    }

    /** Reapplies the shared display cache preference to this live 3D map layer's tile shells/image LRUs and memory tiles. */
    public void applyCacheSizePreference() {
        applyCacheSizePreference(true);
    }

    /**
     * All four limits come from the same THREE_D_MAP_TILES policy scale. The per-zoom image limit
     * starts from the smaller of 128 and the requested per-zoom size. For example, a request of 64
     * scales from 64 instead of 128.
     */
    private void applyCacheSizePreference(boolean enforceLimits) {
        maxRetainedTileNodesPerZoom = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, DEFAULT_MAX_RETAINED_TILE_NODES_PER_ZOOM);
        maxRetainedTileNodesTotal = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, DEFAULT_MAX_RETAINED_TILE_NODES_TOTAL);
        maxFxImagesPerZoom = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, Math.min(DEFAULT_MAX_FX_IMAGES_PER_ZOOM, requestedMaxTilesPerZoomCache));
        maxFxImagesTotal = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.THREE_D_MAP_TILES, DEFAULT_MAX_FX_IMAGES_TOTAL);
        // Resizes the shared memory cache, which other layers with the same name and URL also see.
        DisplayCachePolicy.applyTileMemoryCacheSize(memoryCache, DisplayCachePolicy.Cache.THREE_D_MAP_TILES);
        if (enforceLimits) {
            runOnFxThread(() -> {
                enforceTileNodeLimits(currentVisibleTileKeys());
                enforceFxImageCacheLimits();
            });
        }
    }

    /** Returns a lightweight diagnostic snapshot of live 3D tile retention. */
    public CompletableFuture<CacheSnapshot> cacheSnapshot() {
        // The snapshot reads FX-thread state, so it is taken on that thread and the future
        // completes there.
        final CompletableFuture<CacheSnapshot> result = new CompletableFuture<>();
        final Runnable snapshot = () -> result.complete(cacheSnapshotNow());
        if (Platform.isFxApplicationThread()) snapshot.run();
        else Platform.runLater(snapshot);
        return result;
    }

    /** Clears this live 3D map layer's pending loads, FX tile shells, retained Images, and shared memory-cache tiles. */
    public CompletableFuture<Void> clearTileCaches() {
        final CompletableFuture<Void> result = new CompletableFuture<>();
        final Runnable clear = () -> {
            // Pending service requests are dropped before the shared memory cache is emptied, and
            // then the local shells, images and load bookkeeping. The future completes only after
            // all three steps.
            service.clearPendingRequests();
            memoryCache.clear();
            clearLocalTileCaches();
            result.complete(null);
        };
        if (Platform.isFxApplicationThread()) clear.run();
        else Platform.runLater(clear);
        return result;
    }

    /**
     * Sync to the given map view.
     *
     * @param map optional renderer for exact ground intersection; pass null for the fallback math
     * @param centerLatDeg center latitude (deg)
     * @param centerLonDeg center longitude (deg)
     * @param metersPerPixel world meters per screen pixel
     * @param viewportWidthPx viewport width in pixels
     * @param viewportHeightPx viewport height in pixels
     * @param groundY ground plane height in meters for the current controller viewpoint
     */
    public void updateForView(Display3D map, double centerLatDeg, double centerLonDeg, double metersPerPixel,
                              double viewportWidthPx, double viewportHeightPx, double groundY) {
        // After an out-of-memory stop the layer no longer reacts to view changes until it is
        // replaced.
        if (disposed || outOfMemory.get()) return;
        try {
            // Record use for the persistent-cache eviction clock.
            persistentCache.recordUse();

            // Choose zoom and compute visible XZ bounds in world meters
            int z = sourceTileZoomForMetersPerPixel(metersPerPixel);

            // Tile indices are computed from these world-metre bounds. X is Mercator X, and Z
            // holds Mercator Y with north toward larger Z.
            BoundsXZ visibleBounds = computeVisibleBounds(map, centerLatDeg, centerLonDeg, metersPerPixel,
                                                          viewportWidthPx, viewportHeightPx, groundY);
            Set<TileKey> desired = computeCoveredTiles(z, visibleBounds.minX, visibleBounds.maxX, visibleBounds.minZ, visibleBounds.maxZ);
            // Stored before loads start so asynchronous completions can tell whether their tile is
            // still wanted.
            desiredTileKeys = Set.copyOf(desired);
            // Only the first call after construction wins this flag, and it marks scheduling
            // complete only after its loads have been started.
            boolean initialSchedulingPass = initialLoadStarted.compareAndSet(false, true);

            // Show only desired tiles, then create/texture them
            pruneNotVisible(desired);
            // Runs after the pruning pass so child shells shown as fallbacks in this pass are not
            // hidden again right away.
            ensureNodesAndStartLoads(desired, groundY);

            if (initialSchedulingPass) initialLoadSchedulingComplete.set(true);
            // The desired set is passed as the protected set, so off-screen shells are evicted
            // before any wanted ones.
            enforceTileNodeLimits(desired);
            // Covers the case where every desired tile was already cached and no load was started.
            reportInitialLoadCompleteIfReady();
        } catch (OutOfMemoryError error) {
            // Allocation failures anywhere in the pass stop further work instead of propagating to
            // the renderer.
            stopWorkAfterOutOfMemory(error);
        }
    }

    /** Overload without a renderer for exact ground bounds. */
    public void updateForView(double centerLatDeg, double centerLonDeg, double metersPerPixel,
                              double viewportWidthPx, double viewportHeightPx, double groundY) {
        updateForView(null, centerLatDeg, centerLonDeg, metersPerPixel, viewportWidthPx, viewportHeightPx, groundY);
    }

    /**
     * Axis-aligned ground rectangle in world metres on the X and Z axes.
     */
    private static final class BoundsXZ {
        final double minX, minZ, maxX, maxZ;

        BoundsXZ(double minX, double minZ, double maxX, double maxZ) {
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }
    }

    private BoundsXZ computeVisibleBounds(Display3D map, double centerLatDeg, double centerLonDeg, double metersPerPixel,
                                          double viewportWidthPx, double viewportHeightPx, double groundY) {
        // The renderer's exact ground intersection is preferred; a null map or null result falls
        // back to the box below.
        if (map != null) {
            Display3D.GroundBounds bounds = map.getVisibleGroundBounds(groundY, viewportWidthPx, viewportHeightPx);
            if (bounds != null) return new BoundsXZ(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
        }

        // The fallback box is centred on the projected view centre and sized from scale times
        // viewport only. For example, 10 m/px over 800×600 px gives 8000 m by 6000 m.
        Point2D centerMeters = Display3D.WebMercator.project(centerLatDeg, centerLonDeg);
        double spanXMeters = metersPerPixel * viewportWidthPx;
        double spanZMeters = metersPerPixel * viewportHeightPx;
        double minX = centerMeters.getX() - spanXMeters / 2.0;
        double maxX = centerMeters.getX() + spanXMeters / 2.0;
        // Mercator Y is used directly as Z
        double minZ = centerMeters.getY() - spanZMeters / 2.0;
        double maxZ = centerMeters.getY() + spanZMeters / 2.0;
        return new BoundsXZ(minX, minZ, maxX, maxZ);
    }

    /**
     * Per-zoom image caches are created up front with the current per-zoom limit, so later puts
     * and lookups find them.
     */
    private void ensureNodesAndStartLoads(Set<TileKey> desired, double groundY) {
        // Ensure per-zoom caches exist
        desired.stream().map(k -> k.z).distinct()
            .forEach(z -> cachesByZoom.computeIfAbsent(z, zz -> new LruImageCache(maxFxImagesPerZoom)));
        for (TileKey key : desired) {
            Map3DTile tileNode = tileNodeFor(key, groundY);
            // Lookup order is the FX image cache, then the shared memory cache converted to an FX
            // image.
            Image img = getFromCache(key);

            if (img != null) {
                failedLoads.remove(key);
                setTileTexture(tileNode, img);
                tileNode.setVisible(true);
            } else {
                // Fallback: show loaded children, else the parent, while loading
                boolean viaChildren = tryChildrenFallback(key, tileNode);
                // When any child tile is ready, the parent shell is hidden and the textured
                // children cover its area instead.
                if (viaChildren) {
                    tileNode.setVisible(false);
                } else {
                    tileNode.setVisible(true);
                    // failedLoads only gains entries when the hook returns true, so the base layer
                    // always tries the parent fallback here.
                    if (failedLoads.contains(key) && hideParentFallbackAfterFailedLoad()) {
                        tileNode.showPlaceholder(placeholderTileColor());
                    } else {
                        boolean viaParent = tryParentFallback(key, tileNode);
                        if (!viaParent) tileNode.showPlaceholder(placeholderTileColor());
                    }
                }
            }

            // Start load if needed
            startLoadIfNeeded(key, img);
        }
    }

    /**
     * Every retained shell is revisited. Shells outside the desired set are hidden and lose their
     * texture but stay attached, so returning to a view reuses them.
     */
    private void pruneNotVisible(Set<TileKey> desired) {
        //TODO: <*=== THIS IS AN EXPENSIVE ITERATION, IT HITS ALL TILE NODES EVERY UPDATE >=========
        for (Map.Entry<TileKey, Map3DTile> e : tileNodes.entrySet()) {
            boolean visible = desired.contains(e.getKey());
            e.getValue().setVisible(visible);
            if (!visible) {
                // Release scene-graph retention for the shell while keeping the SubScene/root graph stable.
                e.getValue().clearTexture();
            }
        }
    }

    /**
     * Child keys are (z+1, 2x..2x+1, 2y..2y+1). For example, (3,5,2) checks (4,10,4), (4,11,4),
     * (4,10,5) and (4,11,5).
     */
    private boolean tryChildrenFallback(TileKey key, Map3DTile placeholder) {
        int childZoom = key.z + 1;
        // No children are used past the service's max zoom or zoom 22. Because the view zoom is
        // already capped by the service, this fallback only applies below that cap.
        if (childZoom > Math.min(service.maxzoom(), MAX_SUPPORTED_TILE_ZOOM)) return false;
        TileKey c00 = new TileKey(childZoom, key.x * 2,     key.y * 2);
        TileKey c10 = new TileKey(childZoom, key.x * 2 + 1, key.y * 2);
        TileKey c01 = new TileKey(childZoom, key.x * 2,     key.y * 2 + 1);
        TileKey c11 = new TileKey(childZoom, key.x * 2 + 1, key.y * 2 + 1);
        // Uses |= rather than || so all four children are checked and every ready one is shown,
        // not just the first.
        boolean any = false;
        any |= showChildIfReady(c00, placeholder);
        any |= showChildIfReady(c10, placeholder);
        any |= showChildIfReady(c01, placeholder);
        any |= showChildIfReady(c11, placeholder);
        return any;
    }

    private boolean showChildIfReady(TileKey childKey, Map3DTile parentQuad) {
        Image img = getFromCache(childKey);
        if (img == null) return false;
        // Passes the parent's Y plus the offset; tileNodeFor subtracts the offset again, so new
        // child shells get the parent's Y value.
        Map3DTile childNode = tileNodeFor(childKey, parentQuad.getTranslateY() + TILE_ALTITUDE_METERS);
        setTileTexture(childNode, img);
        childNode.setVisible(true);
        return true;
    }

    /**
     * A get on the access-ordered map also marks the shell as recently used, which moves it away
     * from eviction.
     */
    private Map3DTile tileNodeFor(TileKey key, double groundY) {
        Map3DTile node = tileNodes.get(key);
        if (node != null) return node;
        Map3DTile created = new Map3DTile(
            key.x, key.y, key.z,
            groundY - TILE_ALTITUDE_METERS,
            placeholderTileColor());
        configureTileNode(created);
        // The map entry and the scene child are added together; detachTileNode and the eviction
        // loops remove both.
        tileNodes.put(key, created);
        getRoot().getChildren().add(created);
        return created;
    }

    /** Subclass hook for newly created tile shells. */
    protected void configureTileNode(Map3DTile tile) {}

    private boolean tryParentFallback(TileKey key, Map3DTile tileNode) {
        if (key.z == 0) return false;
        // Integer halving maps the child to its parent. For example, (4,11,5) maps to (3,5,2).
        TileKey parent = new TileKey(key.z - 1, key.x / 2, key.y / 2);
        Image parentImage = getFromCache(parent);
        if (parentImage == null) return false;
        // Only this shell's quarter of the parent image is used, not the whole parent image.
        setTileTexture(tileNode, parentTileQuadrant(parentImage, key.x, key.y));
        tileNode.setVisible(true);
        return true;
    }

    /**
     * Crop the correct child quadrant from a parent tile, so the fallback doesn't stretch the whole parent tile
     * across the child shell.
     */
    static Image parentTileQuadrant(Image parent, int childX, int childY) {
        // Without a pixel reader the whole parent image is returned uncropped.
        PixelReader reader = parent.getPixelReader();
        if (reader == null) return parent; // Graceful degradation for image implementations without readable pixels.

        int parentWidth = (int) parent.getWidth();
        int parentHeight = (int) parent.getHeight();
        // Odd indices take the right or bottom half. For example, child (5,2) of a 256×256 parent
        // crops x 128..256, y 0..128.
        int x0 = (childX & 1) == 0 ? 0 : parentWidth / 2;
        int y0 = (childY & 1) == 0 ? 0 : parentHeight / 2;
        int x1 = (childX & 1) == 0 ? parentWidth / 2 : parentWidth;
        int y1 = (childY & 1) == 0 ? parentHeight / 2 : parentHeight;
        return new WritableImage(reader, x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Nothing is requested when an image already exists or after an out-of-memory stop. The
     * loading set keeps a second request for the same key from starting while one is in flight.
     */
    private void startLoadIfNeeded(TileKey key, Image already) {
        if (outOfMemory.get() || already != null) return;
        if (!loading.contains(key)) {
            loading.add(key);
            // The cache generation is captured so any result arriving after the generation changes
            // is dropped.
            long requestedGeneration = persistentCache.generation();
            persistentCache
                .tile(key.x, key.y, key.z)
                .exceptionallyCompose(ex -> {
                    // A persistent-cache miss or failure falls back to the tile service, unless
                    // the generation changed or the failure came from running out of memory.
                    if (requestedGeneration != persistentCache.generation()) {
                        return CompletableFuture.failedFuture(new IllegalArgumentException("Tile cache was cleared"));
                    }
                    OutOfMemoryError error = findOutOfMemoryError(ex);
                    if (error != null) {
                        stopWorkAfterOutOfMemory(error);
                        return CompletableFuture.failedFuture(error);
                    }
                    return service.tile(key.x, key.y, key.z);
                })
                .thenAccept(tile -> tileAvailable(key, tile, requestedGeneration))
                .exceptionally(ex -> {
                    // Failures from a stale generation are ignored. Memory failures stop all work,
                    // and any other failure goes through tileLoadFailed.
                    if (requestedGeneration != persistentCache.generation()) return null;
                    OutOfMemoryError error = findOutOfMemoryError(ex);
                    if (error != null) {
                        loading.remove(key);
                        stopWorkAfterOutOfMemory(error);
                    } else {
                        tileLoadFailed(key, requestedGeneration);
                    }
                    return null;
                });
        }
    }

    private static void setTileTexture(Map3DTile tile, Image image) {
        tile.setTexture(image);
    }

    /** Subclass hook for the placeholder color shown before a texture is resolved. */
    protected Color placeholderTileColor() {
        return PLACEHOLDER_TILE_COLOR;
    }

    /**
     * Whether this layer should hide the last-resolved parent tile when a real tile request has failed. The base
     * implementation keeps live visual behavior unchanged; subclasses can opt in.
     */
    protected boolean hideParentFallbackAfterFailedLoad() {
        // Returning true makes failed tiles show loaded children or the placeholder instead of a
        // cropped parent.
        return false;
    }

    // Compute tile indices covering the view at zoom z, with X-seam wrap support
    private Set<TileKey> computeCoveredTiles(int z, double minX, double maxX, double minZ, double maxZ) {
        // n tiles span each axis at zoom z, so one index step is world/n metres. The constant half
        // of world is added to X and subtracted from Y to shift the origin to the top-left corner.
        final int n = 1 << z;
        final double world = 4.007501668557849E07;

        final double xToIdx = n / world;
        final double zToIdx = n / world;

        // Map Z meters to mercator Y (minYmerc = minZ; maxYmerc = maxZ)
        final double minYmerc = minZ;
        final double maxYmerc = maxZ;

        // Example at z=1, n=2: minX=-1e6 gives floor(0.95)=0, and maxX=1e6 gives floor(1.05)=1.
        // Both indices are clamped to 0..n-1.
        int x0 = clampInt((int)Math.floor((minX + 2.0037508342789244E07) * xToIdx), 0, n - 1);
        int x1 = clampInt((int)Math.floor((maxX + 2.0037508342789244E07) * xToIdx), 0, n - 1);

        // Y index inversion: idx = (halfWorld - mercatorY) * (n / world)
        int y0 = clampInt((int)Math.floor((2.0037508342789244E07 - maxYmerc) * zToIdx), 0, n - 1);
        // Y is inverted, so maxZ gives the smaller row index y0 and minZ gives y1.
        int y1 = clampInt((int)Math.floor((2.0037508342789244E07 - minYmerc) * zToIdx), 0, n - 1);

        Set<TileKey> out = new LinkedHashSet<>();
        // Normally a plain rectangle. When x1 falls below x0, columns 0..x1 and x0..n-1 are both
        // taken.
        if (x1 >= x0) {
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    out.add(new TileKey(z, x, y));
        } else {
            // wrap in X
            for (int x = 0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    out.add(new TileKey(z, x, y));
            for (int x = x0; x < n; x++)
                for (int y = y0; y <= y1; y++)
                    out.add(new TileKey(z, x, y));
        }
        return out;
    }

    /** Returns the Web Mercator map zoom needed for a screen density at 256px tile resolution. */
    public static int metersPerPixelToZoom(double metersPerPixel) {
        double world = 4.007501668557849E07;
        // z = log2(world / (256 × mpp)), rounded and clamped to 0..22. For example, mpp=100 gives
        // log2(about 1565) ≈ 10.61, so zoom 11.
        double z = Math.log(world / (TILE_SIZE_PX * metersPerPixel)) / Math.log(2.0);
        return (int)Math.round(clamp(z, 0.0, MAX_SUPPORTED_TILE_ZOOM));
    }

    /** Returns the source tile zoom to request for the current view, capped at the service's max zoom. */
    private int sourceTileZoomForMetersPerPixel(double metersPerPixel) {
        // Example: if the view needs zoom 18 and the service tops out at 16, tiles are requested
        // at 16.
        return Math.min(metersPerPixelToZoom(metersPerPixel), service.maxzoom());
    }

    /**
     * Returns null when neither cache has the key. A memory-cache hit is converted once and stored
     * as an FX image, so later lookups skip the conversion.
     */
    private Image getFromCache(TileKey k) {
        LruImageCache c = cachesByZoom.get(k.z);
        Image cached = (c == null) ? null : c.get(k);
        if (cached != null) {
            touchFxImage(k);
            return cached;
        }
        // Tile cache fallback: build FX Image on demand from in-memory tile
        java.util.Optional<BufferedImageWrapper> mcOpt = memoryCache.tile(k.x, k.y, k.z);
        // The new FX image goes through cacheFxImage, which may evict older images to stay within
        // limits.
        return mcOpt.map(tile -> {
            Image img = toFxImage(tile);
            cacheFxImage(k, img);
            return img;
        }).orElse(null);
    }

    /**
     * Runs on whatever thread completed the load. It checks the generation, stores the tile in
     * both shared caches, builds the FX image, and then applies it on the FX thread.
     */
    private void tileAvailable(TileKey key, BufferedImageWrapper tile, long requestedGeneration) {
        if (requestedGeneration != persistentCache.generation()) return;
        if (disposed || outOfMemory.get()) {
            loading.remove(key);
            return;
        }
        // A null tile counts as a failed load.
        if (tile == null) {
            tileLoadFailed(key, requestedGeneration);
            return;
        }
        try {
            failedLoads.remove(key);
            // Put tile into memory cache too for parent fallbacks and fast reloads.
            // Store under the memoryCache lock, re-checking the requested generation first.
            try {
                // Holding the memory-cache lock while rechecking the generation keeps a tile from
                // a stale generation out of either cache.
                synchronized (memoryCache) {
                    if (requestedGeneration != persistentCache.generation()) return;
                    memoryCache.tile(key.x, key.y, key.z, tile);
                    // Put tile into persistent cache too
                    persistentCache.tile(key.x, key.y, key.z, tile, requestedGeneration);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Built before the FX hop so the pixel copy stays off the FX thread.
            final Image image = toFxImage(tile);

            // State is checked again here because a clear, dispose or memory stop may happen while
            // the task is queued.
            Platform.runLater(() -> {
                if (requestedGeneration != persistentCache.generation()) return;
                if (disposed || outOfMemory.get()) {
                    loading.remove(key);
                    return;
                }

                try {
                    loading.remove(key);

                    // Cache the FX image by tile zoom.
                    cacheFxImage(key, image);

                    Map3DTile tileNode = tileNodes.get(key);
                    // Tiles no longer desired are only cached; their shells stay as pruning left
                    // them.
                    if (tileNode != null && desiredTileKeys.contains(key)) {
                        setTileTexture(tileNode, image);
                        tileNode.setVisible(true);
                    }
                    reportInitialLoadCompleteIfReady();
                } catch (OutOfMemoryError error) {
                    stopWorkAfterOutOfMemory(error);
                }
            });
        } catch (OutOfMemoryError error) {
            stopWorkAfterOutOfMemory(error);
        }
    }

    /**
     * With the base hook this only ends the load. Otherwise the key is recorded, and the shell is
     * switched to children or a placeholder if it is still untextured.
     */
    private void tileLoadFailed(TileKey key, long requestedGeneration) {
        if (requestedGeneration != persistentCache.generation()) return;
        loading.remove(key);
        if (!hideParentFallbackAfterFailedLoad()) {
            reportInitialLoadCompleteIfReady();
            return;
        }
        failedLoads.add(key);
        runOnFxThread(() -> {
            if (requestedGeneration != persistentCache.generation()) return;
            Map3DTile tile = tileNodes.get(key);
            if (tile != null && getFromCache(key) == null) {
                boolean viaChildren = tryChildrenFallback(key, tile);
                tile.setVisible(!viaChildren);
                if (!viaChildren) tile.showPlaceholder(placeholderTileColor());
            }
            reportInitialLoadCompleteIfReady();
        });
    }

    /**
     * Fires once, after the first pass finished scheduling and no loads remain. The compareAndSet
     * makes concurrent callers report only once.
     */
    private void reportInitialLoadCompleteIfReady() {
        if (disposed || !initialLoadStarted.get() || !initialLoadSchedulingComplete.get() || !loading.isEmpty()) return;
        if (!initialLoadCompleteReported.compareAndSet(false, true)) return;

        Runnable handler = initialLoadCompleteHandler;
        if (handler == null) return;
        // Off the FX thread the handler is queued and skipped if the layer was disposed in the
        // meantime.
        if (Platform.isFxApplicationThread()) {
            handler.run();
        } else {
            Platform.runLater(() -> {
                if (!disposed) handler.run();
            });
        }
    }

    /**
     * Order: per-zoom over-limit shells off-screen, then on-screen; then total over-limit shells
     * off-screen, then on-screen. Each pass goes least recently used first.
     */
    private void enforceTileNodeLimits(Set<TileKey> visibleTiles) {
        Map<Integer, Integer> countsByZoom = tileNodeCountsByZoom();
        evictExcessTileNodesByZoom(countsByZoom, visibleTiles, false);
        evictExcessTileNodesByZoom(countsByZoom, visibleTiles, true);
        evictExcessTileNodesTotal(visibleTiles, false);
        evictExcessTileNodesTotal(visibleTiles, true);
    }

    /** Reacts to global app memory pressure by purging off-screen FX tile shells and images, or clearing them all in an emergency. */
    private void memoryAdjustment(MemoryManager.MemorySituation situation) {
        // A disposed layer ignores memory events.
        if (disposed) return;
        // Loads stop only for an emergency raised while MemoryManager is handling an
        // OutOfMemoryError; other emergencies just clear the caches.
        if (situation == MemoryManager.MemorySituation.EMERGENCY && MemoryManager.isHandlingOutOfMemoryError()) {
            outOfMemory.set(true);
            loading.clear();
        }
        // CAUTION evicts a quarter and CRITICAL half of the off-screen shells and images;
        // EMERGENCY clears everything local.
        switch (situation) {
            case CAUTION -> runOnFxThread(() -> purgeLocalTileCaches(situation, 0.25));
            case CRITICAL -> runOnFxThread(() -> purgeLocalTileCaches(situation, 0.50));
            case EMERGENCY -> runOnFxThread(() -> clearLocalTileCaches(situation));
            default -> {
            }
        }
    }

    /** Stops further renderer/cache work after an allocation failure; does not clear existing useful image data. */
    private void stopWorkAfterOutOfMemory(OutOfMemoryError error) {
        // Only the first failure clears loads and notifies MemoryManager; later ones return at
        // once.
        if (!outOfMemory.compareAndSet(false, true)) return;
        loading.clear();
        MemoryManager.handleOutOfMemoryError(error);
    }

    /** Finds an OutOfMemoryError in a synchronous or exceptionally-completed load chain. */
    private OutOfMemoryError findOutOfMemoryError(Throwable throwable) {
        // Walks the cause chain, because async stages wrap the original error, for example in a
        // CompletionException.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof OutOfMemoryError error) return error;
        }
        return null;
    }

    private void purgeLocalTileCaches(MemoryManager.MemorySituation situation, double fractionToPurge) {
        if (fractionToPurge <= 0) return;
        int tileNodesBefore = tileNodes.size();
        int fxImagesBefore = fxImageCount();
        // Visible shells are protected, so a purge never blanks the current view.
        Set<TileKey> visibleTiles = currentVisibleTileKeys();
        int tileNodesEvicted = purgeTileNodes(fractionToPurge, visibleTiles);
        int fxImagesEvicted = purgeFxImages(fractionToPurge, visibleTiles);
        int tileNodesAfter = tileNodes.size();
        int fxImagesAfter = fxImageCount();
        log.log(Level.WARNING, () -> "MapTileLayer memory purge for %s: tileNodesBefore=%d, visibleTileNodes=%d, tileNodesEvicted=%d, tileNodesAfter=%d, fxImagesBefore=%d, fxImagesEvicted=%d, fxImagesAfter=%d."
            .formatted(situation, tileNodesBefore, visibleTiles.size(), tileNodesEvicted, tileNodesAfter, fxImagesBefore, fxImagesEvicted, fxImagesAfter));
    }

    private int purgeTileNodes(double fractionToPurge, Set<TileKey> visibleTiles) {
        int removableCount = 0;
        for (TileKey key : tileNodes.keySet()) {
            if (!visibleTiles.contains(key)) removableCount++;
        }
        // Example: 40 off-screen shells at fraction 0.25 gives ceil(10)=10, removed least recently
        // used first. Fractions above 1 are treated as 1.
        int target = (int) Math.ceil(removableCount * Math.min(1, fractionToPurge));
        int evicted = 0;
        Iterator<Map.Entry<TileKey, Map3DTile>> iterator = tileNodes.entrySet().iterator();
        while (target > 0 && iterator.hasNext()) {
            Map.Entry<TileKey, Map3DTile> entry = iterator.next();
            if (visibleTiles.contains(entry.getKey())) continue;
            detachTileNode(entry.getValue());
            iterator.remove();
            target--;
            evicted++;
        }
        return evicted;
    }

    private int purgeFxImages(double fractionToPurge, Set<TileKey> visibleTiles) {
        int removableCount = 0;
        for (TileKey key : fxImageAccessOrder.keySet()) {
            if (!visibleTiles.contains(key)) removableCount++;
        }
        // The same rule applies to images, counted from the global access order.
        int target = (int) Math.ceil(removableCount * Math.min(1, fractionToPurge));
        int evicted = 0;
        Iterator<TileKey> iterator = fxImageAccessOrder.keySet().iterator();
        while (target > 0 && iterator.hasNext()) {
            TileKey key = iterator.next();
            if (visibleTiles.contains(key)) continue;
            iterator.remove();
            removeFxImageFromZoomCache(key);
            target--;
            evicted++;
        }
        return evicted;
    }

    /**
     * Shared memory and persistent caches are left untouched; only this layer's shells, images and
     * bookkeeping are reset.
     */
    private void clearLocalTileCaches() {
        for (Map3DTile node : tileNodes.values()) detachTileNode(node);
        tileNodes.clear();
        cachesByZoom.clear();
        fxImageAccessOrder.clear();
        desiredTileKeys = Set.of();
        loading.clear();
        failedLoads.clear();
    }

    private void clearLocalTileCaches(MemoryManager.MemorySituation situation) {
        int tileNodesBefore = tileNodes.size();
        int fxImagesBefore = fxImageCount();
        clearLocalTileCaches();
        log.log(Level.SEVERE, () -> "MapTileLayer EMERGENCY clear: tileNodesBefore=%d, tileNodesEvicted=%d, fxImagesBefore=%d, fxImagesEvicted=%d."
            .formatted(tileNodesBefore, tileNodesBefore, fxImagesBefore, fxImagesBefore));
    }

    /**
     * Built fresh for each enforcement, because per-zoom counts are not tracked as shells come and
     * go.
     */
    private Map<Integer, Integer> tileNodeCountsByZoom() {
        Map<Integer, Integer> countsByZoom = new HashMap<>();
        for (TileKey key : tileNodes.keySet()) countsByZoom.merge(key.z, 1, Integer::sum);
        return countsByZoom;
    }

    private void evictExcessTileNodesByZoom(Map<Integer, Integer> countsByZoom, Set<TileKey> visibleTiles, boolean allowVisibleEviction) {
        Iterator<Map.Entry<TileKey, Map3DTile>> iterator = tileNodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TileKey, Map3DTile> entry = iterator.next();
            TileKey key = entry.getKey();
            int count = countsByZoom.getOrDefault(key.z, 0);
            // The running count is decremented as shells go, so removal stops once the zoom drops
            // to its limit.
            if (count <= maxRetainedTileNodesPerZoom) continue;
            if (!allowVisibleEviction && visibleTiles.contains(key)) continue;
            detachTileNode(entry.getValue());
            iterator.remove();
            countsByZoom.put(key.z, count - 1);
        }
    }

    private void evictExcessTileNodesTotal(Set<TileKey> visibleTiles, boolean allowVisibleEviction) {
        Iterator<Map.Entry<TileKey, Map3DTile>> iterator = tileNodes.entrySet().iterator();
        // Removes least recently used shells until the total fits or the iteration ends.
        while (tileNodes.size() > maxRetainedTileNodesTotal && iterator.hasNext()) {
            Map.Entry<TileKey, Map3DTile> entry = iterator.next();
            if (!allowVisibleEviction && visibleTiles.contains(entry.getKey())) continue;
            detachTileNode(entry.getValue());
            iterator.remove();
        }
    }

    private void detachTileNode(Map3DTile node) {
        if (node == null) return;
        node.setVisible(false);
        // Clearing the material and removing the node from the root lets the scene graph release
        // its texture.
        node.setMaterial(null);
        getRoot().getChildren().remove(node);
    }

    /**
     * The zoom cache may drop its own eldest entry on put. The total limit is then enforced across
     * all zooms.
     */
    private void cacheFxImage(TileKey key, Image image) {
        if (image == null) return;
        cachesByZoom.computeIfAbsent(key.z, z -> new LruImageCache(maxFxImagesPerZoom)).put(key, image);
        fxImageAccessOrder.put(key, Boolean.TRUE);
        enforceFxImageCacheLimits();
    }

    private void touchFxImage(TileKey key) {
        if (fxImageAccessOrder.containsKey(key)) {
            // Reading the entry is enough to move it to the most-recent end.
            fxImageAccessOrder.get(key); // Touch; LinkedHashMap access order moves the entry to the most-recent end.
        } else {
            fxImageAccessOrder.put(key, Boolean.TRUE);
        }
    }

    private void enforceFxImageCacheLimits() {
        // Applies a changed per-zoom limit, trimming each zoom's eldest images first.
        for (LruImageCache cache : cachesByZoom.values()) cache.setMaxSize(maxFxImagesPerZoom);
        // Drops access entries whose image a zoom cache has already evicted, so the loop below
        // only evicts images that are still held.
        removeStaleFxImageAccessEntries();
        // Example: limit 256 with 260 images removes the 4 least recently used across all zooms.
        while (fxImageCount() > maxFxImagesTotal && !fxImageAccessOrder.isEmpty()) {
            TileKey eldest = fxImageAccessOrder.keySet().iterator().next();
            removeFxImage(eldest);
        }
    }

    /**
     * Visibility stands in for the current desired set here, so child shells shown as fallbacks
     * also count as visible.
     */
    private Set<TileKey> currentVisibleTileKeys() {
        Set<TileKey> visibleTiles = new HashSet<>();
        for (Map.Entry<TileKey, Map3DTile> entry : tileNodes.entrySet()) {
            if (entry.getValue().isVisible()) visibleTiles.add(entry.getKey());
        }
        return visibleTiles;
    }


    /** Runs tile cache/scene mutations immediately on the FX thread, or via Platform.runLater from background loaders. */
    private void runOnFxThread(Runnable runnable) {
        if (runnable == null) return;
        if (Platform.isFxApplicationThread()) runnable.run();
        else Platform.runLater(() -> {
            if (!disposed) runnable.run();
        });
    }

    private void removeStaleFxImageAccessEntries() {
        Iterator<TileKey> iterator = fxImageAccessOrder.keySet().iterator();
        while (iterator.hasNext()) {
            TileKey key = iterator.next();
            LruImageCache cache = cachesByZoom.get(key.z);
            if (cache == null || !cache.containsKey(key)) iterator.remove();
        }
    }

    /**
     * Counts live images per zoom cache, not the access-order map.
     */
    private int fxImageCount() {
        int count = 0;
        for (LruImageCache cache : cachesByZoom.values()) count += cache.size();
        return count;
    }

    private CacheSnapshot cacheSnapshotNow() {
        return new CacheSnapshot(
            tileNodes.size(),
            fxImageCount(),
            memoryCache.getProtectedTileCount(),
            memoryCache.getApproximateEntryCount(),
            maxRetainedTileNodesTotal,
            maxFxImagesTotal,
            memoryCache.getMaxProtectedTilesTotal());
    }

    /**
     * Removes the image from both the global order and its zoom cache, keeping the two in step.
     */
    private void removeFxImage(TileKey key) {
        fxImageAccessOrder.remove(key);
        removeFxImageFromZoomCache(key);
    }

    private void removeFxImageFromZoomCache(TileKey key) {
        LruImageCache cache = cachesByZoom.get(key.z);
        if (cache != null) {
            cache.remove(key);
            // Empty zoom caches are dropped, so cachesByZoom only holds zooms with images.
            if (cache.isEmpty()) cachesByZoom.remove(key.z);
        }
    }

    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Copies the wrapped image into a new FX image of the same size.
     */
    private Image toFxImage(BufferedImageWrapper tile) {
        WritableImage image = new WritableImage(tile.getWidth(), tile.getHeight());
        SwingFXUtils.toFXImage(tile, image);
        return image;
    }

    /** Bundled basemap tile URLs use the basemap persistent cache; other URLs get a named persistent cache. */
    private static TilePersistentCache persistentCacheFor(String name, String urlTemplate) {
        // Tile URLs containing "/lib/map/tiles/" use the basemap persistent cache; all others get
        // a cache named for the layer and source.
        if (urlTemplate != null && urlTemplate.contains("/lib/map/tiles/")) {
            return new TilePersistentCacheBasemap().maxzoom(MAX_SOURCE_TILE_ZOOM);
        }
        return new TilePersistentCache(name, new Source(urlTemplate)).maxzoom(MAX_SOURCE_TILE_ZOOM);
    }

    private static SharedTileResources sharedResourcesFor(String name, String urlTemplate) {
        // Null name or URL become empty strings in the key, so for example a null name and an
        // empty name share resources.
        String resourceKey = (name == null ? "" : name) + "|" + (urlTemplate == null ? "" : urlTemplate);
        return SHARED_URL_RESOURCES.computeIfAbsent(resourceKey, ignored -> new SharedTileResources(
            new TileService.XYZStyle(new Source(urlTemplate)).maxzoom(MAX_SOURCE_TILE_ZOOM),
            persistentCacheFor(name, urlTemplate),
            new TileMemoryCache().maxzoom(MAX_SOURCE_TILE_ZOOM)));
    }

    /** Diagnostic snapshot of live 3D tile retention counts and limits. */
    public record CacheSnapshot(int tileNodeCount, int fxImageCount, int protectedMemoryTileCount,
                                int approximateMemoryTileCount, int maxRetainedTileNodesTotal,
                                int maxFxImagesTotal, int maxProtectedMemoryTilesTotal) {
    }

    private record SharedTileResources(TileService service, TilePersistentCache persistentCache,
                                       TileMemoryCache memoryCache) {
    }

    /**
     * Access-ordered, so iteration starts at the least recently used image.
     */
    private static final class LruImageCache extends LinkedHashMap<TileKey, Image> {
        private int maxSize;
        LruImageCache(int maxSize) {
            super(128, 0.75f, true);
            this.maxSize = maxSize;
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry<TileKey, Image> eldest) {
            // Drops the eldest image once a put takes the size over the limit.
            return size() > maxSize;
        }
        /**
         * Clamps to at least 1 and trims at once, since removeEldestEntry only acts on later puts.
         */
        private void setMaxSize(int maxSize) {
            this.maxSize = Math.max(1, maxSize);
            while (size() > this.maxSize) {
                remove(keySet().iterator().next());
            }
        }
    }

    /**
     * Record equality on (z, x, y) makes it usable as a key in every map and set here.
     */
    private record TileKey(int z, int x, int y) {}
}
