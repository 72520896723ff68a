/*
 * Keeps a JavaFX scene group of 3D nodes in step with the world objects visible in a Display3D
 * view. A view change on the FX thread is recorded and passed as one latest request to a
 * background worker. The worker picks visible objects through a synthetic 2D visibility map and
 * caps their count, then hands the result back to the FX thread, where cached nodes are reused and
 * missing ones are queued for building. An animation timer builds and attaches queued nodes a few
 * per frame. An access-ordered cache, trimmed by size and by memory-pressure events, keeps built
 * nodes for later views, and two epoch counters let stale scan results and render requests be
 * dropped.
 */
package org.cymetix.manager.display.render3d;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.world.WorldLayer;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.LabelAssistant;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.manager.display.render3d.util.LODGround;
import org.cymetix.manager.object.create.ObjectImporterRegistry;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.structure.relationship.StructureRenderer;

/**
 * Each WorldLayer gets its own child group under the root, so a layer can be shown or hidden on
 * its own; objects are sorted into these groups by layerFor.
 */
public class WorldObject3DLayer extends Display3D.MapLayer {

    private static final Logger log = Logger.getLogger(WorldObject3DLayer.class.getName());

    /**
     * Lower bound on the visibility map's zoom, so a very small view still yields a finite
     * synthetic image size.
     */
    private static final double MIN_DISPLAYPOSITION_ZOOM = 4.0e-9;
    private static final double MAX_DISPLAYPOSITION_ZOOM = 0.003926990816987242;
    /**
     * Pixel count given to the longer axis of the synthetic visibility map, unless the zoom floor
     * or the zoom cap changes it.
     */
    private static final double SYNTHETIC_MAP_PIXELS = 2048.0;
    /**
     * Fraction of the visible ground width and depth added on each side before the visibility
     * test; 0.35 makes the tested span 1.7 times the visible span on each axis.
     */
    private static final double VIEW_BOUNDS_PADDING_FACTOR = 0.35;
    /**
     * Most items handled per animation frame, with completed preparation work and queued render
     * requests counted together.
     */
    private static final int FX_RENDER_BATCH_SIZE = 12;
    /**
     * Caps used by limitVisibleObjects; when either is exceeded, the objects nearest the view
     * center are kept.
     */
    private static final int MAX_VISIBLE_OBJECTS_PER_VIEW = 2500;
    private static final int MAX_MODEL_OBJECTS_PER_VIEW = 75;

    /**
     * Default size limit for renderedObjectNodes; keys of the current view are never evicted, so
     * the cache can grow past this limit.
     */
    public static final int DEFAULT_MAX_RENDERED_OBJECT_CACHE_SIZE = 1000;

    /* Shared, layer-scoped 2D label support, cleared on each applied view. */
    private final LabelAssistant labelAssistant = new LabelAssistant();

    /**
     * Shared renderer instances. A renderer's identity is part of each cache key, so a node built
     * by one renderer is not reused for another.
     */
    private final Location3DRenderer locationRenderer = new Location3DRenderer();
    private final Territory3DRenderer territoryRenderer = new Territory3DRenderer();
    private final Farmland3DRenderer farmlandRenderer = new Farmland3DRenderer();
    private final Route3DRenderer routeRenderer = new Route3DRenderer();
    private final Structure3DRenderer structureRenderer = new Structure3DRenderer();
    private final Movement3DRenderer movementRenderer = new Movement3DRenderer();
    private final Tree3DRenderer treeRenderer = new Tree3DRenderer();
    /**
     * One Group per WorldLayer, each a child of the root; layerGroupFor rebuilds them if this map
     * has been emptied.
     */
    private final Map<WorldLayer, Group> layerGroups = new EnumMap<>(WorldLayer.class);
    /**
     * Built nodes under identity-based keys. Access order (third constructor argument true) makes
     * iteration run from least to most recently used, and the trim and purge loops rely on this to
     * evict the oldest entries first.
     */
    private final Map<RenderedObjectKey, Group> renderedObjectNodes = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Key that each object of the latest applied view maps to; these keys are protected from
     * eviction and decide whether a finished node gets attached.
     */
    private final Map<RRObject, RenderedObjectKey> currentRenderedObjectKeys = new HashMap<>();
    /**
     * Objects of the latest applied view; the render pump reads it to drop requests for objects
     * that have left the view.
     */
    private final Set<RRObject> currentVisibleObjects = new HashSet<>();
    /**
     * For each key with a build in flight, the view epoch that requested it; used to avoid
     * requesting a key twice in one view and to tell when the initial load is done.
     */
    private final Map<RenderedObjectKey, Long> pendingObjectRequestEpochs = new HashMap<>();
    /**
     * Single virtual-thread worker, so at most one visibility scan runs at a time.
     */
    private final ExecutorService visibilityExecutor = Executors.newSingleThreadExecutor(Thread.ofVirtual().name("Map3D-visibility-", 0).factory());
    /**
     * Holds only the newest view request; a newer one overwrites an older one that has not been
     * scanned yet.
     */
    private final AtomicReference<VisibilityRequest> pendingVisibilityRequest = new AtomicReference<>();
    /**
     * True while a drain task is queued or running, so scheduleVisibilityWorker submits at most
     * one.
     */
    private final AtomicBoolean visibilityWorkerScheduled = new AtomicBoolean(false);
    /**
     * Set on the first out-of-memory stop and never cleared in this class, so later view scans and
     * render builds are skipped from then on.
     */
    private final AtomicBoolean outOfMemory = new AtomicBoolean(false);
    /**
     * Set once a visibility scan has finished; the initial-load report waits for it.
     */
    private final AtomicBoolean initialVisibilityCollected = new AtomicBoolean(false);
    /**
     * Each task only enqueues a request and wakes the pump; the build itself happens on the FX
     * thread.
     */
    private final ExecutorService renderRequestExecutor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Render requests waiting for the pump; filled from virtual threads and drained on the FX
     * thread.
     */
    private final Queue<PendingRenderRequest> pendingRenderQueue = new ConcurrentLinkedQueue<>();
    private final RenderPreparationService preparationService;
    private final MemoryManager.MemoryListener memoryListener;
    private CalendarDate.Fixed date = CalendarDate.NOW;
    /**
     * Incremented whenever the cache is cleared; a render request stamped with an older value is
     * discarded.
     */
    private long renderEpoch = 0L;
    /**
     * Incremented for every view request and on every cache clear; volatile because the visibility
     * worker compares against it.
     */
    private volatile long viewRequestEpoch = 0L;
    /**
     * Parameters of the last accepted view, replayed by refreshLastView; NaN means no view has
     * been recorded yet.
     */
    private Display3D lastMap = null;
    private double lastCenterLatDeg = Double.NaN;
    private double lastCenterLonDeg = Double.NaN;
    private double lastMetersPerPixel = Double.NaN;
    private double lastViewportWidthPx = Double.NaN;
    private double lastViewportHeightPx = Double.NaN;
    private double lastGroundY = 0.0;
    private AnimationTimer renderBatchPump = null;
    /**
     * Mirrors the timer's started state, so requestRenderBatchPump starts the timer only when it
     * is stopped.
     */
    private boolean renderBatchPumpRunning = false;
    /**
     * Makes sure the initial-load handler runs at most once per layer.
     */
    private boolean initialLoadCompleteReported = false;
    private Runnable initialLoadCompleteHandler = null;
    private volatile boolean disposed = false;
    /**
     * Volatile so setMaxRenderedObjectCacheSize can be called from any thread; the trim itself
     * runs on the FX thread.
     */
    private volatile int maxRenderedObjectCacheSize = DEFAULT_MAX_RENDERED_OBJECT_CACHE_SIZE;

    public WorldObject3DLayer() {
        this("Objects");
    }

    public WorldObject3DLayer(String name) {
        this(name, DEFAULT_MAX_RENDERED_OBJECT_CACHE_SIZE);
    }

    /**
     * The memory listener is kept in a field so dispose removes the same instance that was added.
     * The timer is created on the FX thread, either directly or through runLater.
     */
    public WorldObject3DLayer(String name, int maxRenderedObjectCacheSize) {
        super(name);
        // The preparation service calls back to wake the pump when work completes and to stop all
        // work on out-of-memory.
        preparationService = new RenderPreparationService(this::requestRenderBatchPump, this::stopWorkAfterOutOfMemory);
        memoryListener = this::memoryAdjustment;
        // Negative limits become 0; with a limit of 0, a trim evicts every unprotected node.
        this.maxRenderedObjectCacheSize = Math.max(0, maxRenderedObjectCacheSize);
        initializeLayerGroups();
        MemoryManager.addListener(memoryListener);
        if (Platform.isFxApplicationThread()) {
            ensureRenderBatchPump();
        } else {
            Platform.runLater(this::ensureRenderBatchPump);
        }
    }

    public CalendarDate.Fixed getDate() {
        return date;
    }

    public int getMaxRenderedObjectCacheSize() {
        return maxRenderedObjectCacheSize;
    }

    /**
     * Lowering the limit trims at once on the FX thread; raising it has no immediate effect.
     */
    public void setMaxRenderedObjectCacheSize(int maxRenderedObjectCacheSize) {
        this.maxRenderedObjectCacheSize = Math.max(0, maxRenderedObjectCacheSize);
        if (disposed) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            trimRenderedObjectCache();
        } else {
            Platform.runLater(() -> {
                if (!disposed) {
                    trimRenderedObjectCache();
                }
            });
        }
    }

    /**
     * The handler runs on the FX thread, from reportInitialLoadCompleteIfReady, the first time no
     * work is pending.
     */
    void setInitialLoadCompleteHandler(Runnable initialLoadCompleteHandler) {
        this.initialLoadCompleteHandler = initialLoadCompleteHandler;
    }

    /**
     * The date chooses object states and so feeds the cache keys; replaying the last view builds
     * new nodes for objects whose keyed data differs on the new date.
     */
    public void setDate(CalendarDate date) {
        this.date = date == null ? CalendarDate.NOW : date.toFixedDate();
        refreshLastView();
    }

    /**
     * Drops every cached node and in-flight request, then replays the last view so all visible
     * objects are rebuilt from scratch; if no view has been recorded, it only clears.
     */
    public void refreshWorldObjects() {
        if (disposed || outOfMemory.get()) {
            return;
        }
        Runnable refresh = () -> {
            if (disposed || outOfMemory.get()) {
                return;
            }
            clearRenderedObjectCacheNow();
            refreshLastView();
        };
        if (Platform.isFxApplicationThread()) {
            refresh.run();
        } else {
            Platform.runLater(refresh);
        }
    }

    /**
     * A null layer gives null; a missing group is recreated by layerGroupFor.
     */
    public Group getLayerGroup(WorldLayer layer) {
        return layer == null ? null : layerGroupFor(layer);
    }

    public void setLayerVisible(WorldLayer layer, boolean visible) {
        Group layerGroup = getLayerGroup(layer);
        if (layerGroup != null) {
            layerGroup.setVisible(visible);
        }
    }

    /**
     * Background executors and the preparation service are stopped from the calling thread, while
     * scene and cache state is cleared on the FX thread. Work already queued with runLater checks
     * disposed and returns early.
     */
    public void dispose() {
        disposed = true;
        MemoryManager.removeListener(memoryListener);
        pendingVisibilityRequest.set(null);
        visibilityExecutor.shutdownNow();
        renderRequestExecutor.shutdownNow();
        preparationService.close();
        Runnable clear = () -> {
            if (renderBatchPump != null) {
                renderBatchPump.stop();
            }
            renderBatchPumpRunning = false;
            clearRenderedObjectCacheNow();
            labelAssistant.clear();
            initialLoadCompleteHandler = null;
            lastMap = null;
            lastCenterLatDeg = Double.NaN;
            lastCenterLonDeg = Double.NaN;
            lastMetersPerPixel = Double.NaN;
            lastViewportWidthPx = Double.NaN;
            lastViewportHeightPx = Double.NaN;
            lastGroundY = 0.0;
            // The root is emptied before layerGroups, so a later getLayerGroup call rebuilds fresh
            // groups through layerGroupFor.
            getRoot().getChildren().clear();
            layerGroups.clear();
        };
        if (Platform.isFxApplicationThread()) {
            clear.run();
        } else {
            Platform.runLater(clear);
        }
    }

    /**
     * Reads the center and size from the map. When width or height is still 0, layout bounds are
     * used instead, and if a size is still not positive the view is ignored. Meters per pixel is
     * taken from the map for the viewport height.
     */
    public void updateForView(Display3D map, double groundY) {
        if (disposed) {
            return;
        }
        if (map == null) return;
        Display3D.GeoCoordinate centerCoord = map.getViewCenter();
        double viewportWidthPx = map.getWidth() > 0.0 ? map.getWidth() : map.getLayoutBounds().getWidth();
        double viewportHeightPx = map.getHeight() > 0.0 ? map.getHeight() : map.getLayoutBounds().getHeight();
        if (viewportWidthPx <= 0.0 || viewportHeightPx <= 0.0) return;

        updateForView(
                map,
                centerCoord.latDeg(),
                centerCoord.lonDeg(),
                map.getMetersPerPixel(viewportHeightPx),
                viewportWidthPx,
                viewportHeightPx,
                groundY
        );
    }

    /**
     * Records the view and queues a visibility scan; no scanning happens here. Calls made while a
     * world is loading, reconstructing or importing are dropped without being recorded, so the
     * layer only catches up on a later call.
     */
    public void updateForView(Display3D map,
                              double centerLatDeg,
                              double centerLonDeg,
                              double metersPerPixel,
                              double viewportWidthPx,
                              double viewportHeightPx,
                              double groundY) {
        if (disposed) {
            return;
        }
        if (outOfMemory.get()) {
            return;
        }

        if (map == null || viewportWidthPx <= 0.0 || viewportHeightPx <= 0.0 || metersPerPixel <= 0.0) {
            return;
        }

        if (WorldPersistence.isAnyWorldLoading()
                || WorldConstructor.isAnyWorldReconstructing()
                || ObjectImporterRegistry.isAnyWorldImporting()) {
            return;
        }

        // Calls from other threads are reposted to the FX thread, where every check runs again.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateForView(map, centerLatDeg, centerLonDeg, metersPerPixel, viewportWidthPx, viewportHeightPx, groundY));
            return;
        }

        // Stored before the scan so refreshLastView and attachRenderedNode use this view even if
        // the scan is later superseded.
        lastMap = map;
        lastCenterLatDeg = centerLatDeg;
        lastCenterLonDeg = centerLonDeg;
        lastMetersPerPixel = metersPerPixel;
        lastViewportWidthPx = viewportWidthPx;
        lastViewportHeightPx = viewportHeightPx;
        lastGroundY = groundY;

        // The pre-increment makes this request the current one; any older scan or apply with a
        // different epoch is discarded.
        long requestEpoch = ++viewRequestEpoch;
        // Ground bounds are taken on the FX thread and carried in the request; the worker's scan
        // uses them rather than reading the map.
        Display3D.GroundBounds visibleGroundBounds = map.getVisibleGroundBounds(groundY, viewportWidthPx, viewportHeightPx);
        pendingVisibilityRequest.set(new VisibilityRequest(
                map,
                visibleGroundBounds,
                centerLatDeg,
                centerLonDeg,
                metersPerPixel,
                viewportWidthPx,
                viewportHeightPx,
                groundY,
                requestEpoch
        ));
        scheduleVisibilityWorker();
    }

    /**
     * compareAndSet lets only one drain task be submitted until the flag is reset. A rejected
     * submission (executor shut down) or an out-of-memory error resets the flag.
     */
    private void scheduleVisibilityWorker() {
        if (disposed || outOfMemory.get()) {
            return;
        }
        if (visibilityWorkerScheduled.compareAndSet(false, true)) {
            try {
                visibilityExecutor.execute(this::drainVisibilityRequests);
            } catch (RejectedExecutionException ignored) {
                visibilityWorkerScheduled.set(false);
            } catch (OutOfMemoryError error) {
                visibilityWorkerScheduled.set(false);
                stopWorkAfterOutOfMemory(error);
            }
        }
    }

    /**
     * Each loop pass takes the newest request with getAndSet(null), so several requests arriving
     * during one scan collapse into a single next scan.
     */
    private void drainVisibilityRequests() {
        try {
            VisibilityRequest request;
            while (!disposed && !outOfMemory.get() && (request = pendingVisibilityRequest.getAndSet(null)) != null) {
                List<RRObject> visibleObjects;
                try {
                    visibleObjects = collectVisibleObjects(
                            request.visibleGroundBounds(),
                            request.centerLatDeg(),
                            request.centerLonDeg(),
                            request.metersPerPixel(),
                            request.viewportWidthPx(),
                            request.viewportHeightPx()
                    );
                } catch (ConcurrentModificationException ignored) {
                    // The world collections changed while this request was being scanned.
                    // Skip it and continue with any newer pending request.
                    continue;
                }
                // Set even when the scan turns out to be stale, because a scan has still finished.
                initialVisibilityCollected.set(true);
                // A newer view was requested during the scan. Returning ends the loop, and the
                // finally block schedules a new drain if a request is waiting.
                if (disposed || request.requestEpoch() != viewRequestEpoch) {
                    return;
                }

                // Effectively final copy for the lambda, since the loop reassigns request.
                final var scanned = request;
                Platform.runLater(() -> applyVisibleObjects(
                        scanned.map(),
                        scanned.groundY(),
                        scanned.viewportHeightPx(),
                        visibleObjects,
                        scanned.requestEpoch()
                ));
            }
        } catch (OutOfMemoryError error) {
            stopWorkAfterOutOfMemory(error);
        } finally {
            // The flag is cleared before the recheck, so a request set between the loop's exit and
            // here still gets a worker.
            visibilityWorkerScheduled.set(false);
            if (!disposed && !outOfMemory.get() && pendingVisibilityRequest.get() != null) {
                scheduleVisibilityWorker();
            }
        }
    }

    /**
     * Runs on the FX thread. Rebuilds the visible set, reuses cached nodes for keys already built
     * and requests builds for the rest; the result is thrown away if a newer view was requested or
     * the map has changed.
     */
    private void applyVisibleObjects(Display3D map,
                                     double groundY,
                                     double viewportHeightPx,
                                     List<RRObject> visibleObjects,
                                     long requestEpoch) {
        if (disposed) {
            return;
        }
        if (outOfMemory.get()) {
            return;
        }
        if (requestEpoch != viewRequestEpoch || map != lastMap) {
            return;
        }
        try {
            labelAssistant.clear();
            // liveView carries the label assistant and is used to update nodes already built;
            // buildView carries the preparation service instead and travels with background build
            // requests.
            Location3DRenderer.ViewContext liveView = new Location3DRenderer.ViewContext(map, date, groundY, viewportHeightPx, labelAssistant);
            Location3DRenderer.ViewContext buildView = new Location3DRenderer.ViewContext(map, date, groundY, viewportHeightPx, null, preparationService);

            Map<WorldLayer, List<Group>> cachedNodes = emptyLayerNodeLists();
            Set<RRObject> stillVisible = new HashSet<>(visibleObjects);
            currentVisibleObjects.clear();
            currentVisibleObjects.addAll(stillVisible);
            // Drops object-to-key entries for objects no longer in view, which also makes their
            // keys evictable.
            currentRenderedObjectKeys.keySet().retainAll(stillVisible);
            // Pending markers and queued requests for objects that left the view are dropped.
            // Queued requests from earlier views go as well and are requested again below if still
            // needed.
            pendingObjectRequestEpochs.keySet().removeIf(key -> !stillVisible.contains(key.object().value()));
            pendingRenderQueue.removeIf(request -> request.viewEpoch() != requestEpoch || !stillVisible.contains(request.object()));

            for (RRObject object : visibleObjects) {
                Renderer3D renderer = rendererFor(object);
                // The key depends on this date's state, so an object whose rendered data changed
                // gets a new key and a new build, while its old node stays in the cache.
                RenderedObjectKey key = renderedObjectKey(object, renderer, date);
                currentRenderedObjectKeys.put(object, key);
                // get also moves the entry to the most recently used end of the access order.
                Group node = renderedObjectNodes.get(key);
                if (node == null) {
                    Long pendingRequestEpoch = pendingObjectRequestEpochs.get(key);
                    // Skips a key already requested in this view, which happens when the object is
                    // listed twice. A marker from an older view is overwritten, because that older
                    // request is dropped as stale when it reaches the pump.
                    if (pendingRequestEpoch != null && pendingRequestEpoch == requestEpoch) {
                        continue;
                    }
                    pendingObjectRequestEpochs.put(key, requestEpoch);
                    startBackgroundRender(key, object, renderer, buildView, renderEpoch, requestEpoch);
                    continue;
                }

                // Cached nodes are refreshed with the live context before they are placed in their
                // layer's list.
                renderer.update(node, object, false, liveView);
                cachedNodes.get(layerFor(object)).add(node);
            }

            // Layer children are replaced first, because the LOD update skips nodes that are not
            // in a scene. The trim comes after, once the current view's protected keys are known.
            replaceLayerChildren(cachedNodes);
            updateAttachedLods(cachedNodes, map);
            trimRenderedObjectCache();
            reportInitialLoadCompleteIfReady();
        } catch (OutOfMemoryError error) {
            stopWorkAfterOutOfMemory(error);
        }
    }

    /**
     * Hands the request to a virtual thread that only enqueues it and wakes the pump; epoch is the
     * render epoch and requestEpoch is the view epoch at the time of the request.
     */
    private void startBackgroundRender(RenderedObjectKey key,
                                       RRObject object,
                                       Renderer3D renderer,
                                       Location3DRenderer.ViewContext buildView,
                                       long epoch,
                                       long requestEpoch) {
        if (disposed || outOfMemory.get()) {
            return;
        }
        try {
            renderRequestExecutor.execute(() -> {
                try {
                    if (disposed || outOfMemory.get()) {
                        return;
                    }
                    pendingRenderQueue.add(new PendingRenderRequest(key, object, renderer, buildView, epoch, requestEpoch));
                    requestRenderBatchPump();
                } catch (OutOfMemoryError renderError) {
                    stopWorkAfterOutOfMemory(renderError);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor has been shut down; nothing is scheduled.
        } catch (OutOfMemoryError error) {
            stopWorkAfterOutOfMemory(error);
        }
    }

    /**
     * Created once; handle runs on the FX thread every frame while the timer is started.
     */
    private void ensureRenderBatchPump() {
        if (renderBatchPump != null) {
            return;
        }

        renderBatchPump = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // Completed preparation work is drained first and counts against the same
                // per-frame limit; for example, 5 completions leave room for 7 queued requests.
                int processed = preparationService.drainCompleted(FX_RENDER_BATCH_SIZE);
                while (processed < FX_RENDER_BATCH_SIZE) {
                    PendingRenderRequest request = pendingRenderQueue.poll();
                    if (request == null) {
                        break;
                    }
                    processPendingRenderRequest(request);
                    processed++;
                }
                if (processed > 0 && !initialLoadCompleteReported) {
                    reportInitialLoadCompleteIfReady();
                }

                // Stops once nothing is queued or preparing, so the timer stays idle between
                // views.
                if (pendingRenderQueue.isEmpty() && !preparationService.hasPendingWork()) {
                    stop();
                    renderBatchPumpRunning = false;

                    /* A background renderer may finish immediately after the queue became
                     * empty but before this timer observes the empty queue.  Restart the
                     * pump if another render request was added/completed concurrently. */
                    if (!pendingRenderQueue.isEmpty() || preparationService.hasPendingWork()) {
                        requestRenderBatchPump();
                    }
                }
            }
        };
    }

    /**
     * Fires once, and only after the first scan has finished and no pending marker, queued request
     * or preparation work remains. It is checked after each apply and from the pump.
     */
    private void reportInitialLoadCompleteIfReady() {
        if (initialLoadCompleteReported
                || !initialVisibilityCollected.get()
                || !pendingObjectRequestEpochs.isEmpty()
                || !pendingRenderQueue.isEmpty()
                || preparationService.hasPendingWork()) {
            return;
        }
        initialLoadCompleteReported = true;
        Runnable handler = initialLoadCompleteHandler;
        if (handler != null) {
            handler.run();
        }
    }

    /**
     * Off the FX thread it reposts itself. On the FX thread it creates the timer if needed and
     * starts it only when it is stopped.
     */
    private void requestRenderBatchPump() {
        if (disposed || outOfMemory.get()) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            ensureRenderBatchPump();
            if (!renderBatchPumpRunning) {
                renderBatchPump.start();
                renderBatchPumpRunning = true;
            }
        } else {
            Platform.runLater(this::requestRenderBatchPump);
        }
    }

    /**
     * Drops a request when the layer is disposed, when the request belongs to an older cache
     * generation or view, or when its object is no longer visible. It releases the pending marker
     * if that marker is still its own.
     */
    private void processPendingRenderRequest(PendingRenderRequest request) {
        if (disposed) {
            clearPendingIfCurrent(request == null ? null : request.key(), request == null ? Long.MIN_VALUE : request.viewEpoch());
            return;
        }
        if (request == null || request.epoch() != renderEpoch || request.viewEpoch() != viewRequestEpoch || !currentVisibleObjects.contains(request.object())) {
            clearPendingIfCurrent(request == null ? null : request.key(), request == null ? Long.MIN_VALUE : request.viewEpoch());
            return;
        }

        Group node = null;
        try {
            // The build runs on the FX thread inside the timer, one request per call.
            node = request.renderer().render(request.object(), false, request.buildView());
        } catch (OutOfMemoryError error) {
            clearPendingIfCurrent(request.key(), request.viewEpoch());
            stopWorkAfterOutOfMemory(error);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            attachRenderedNode(request.key(), request.object(), request.renderer(), node, request.epoch(), request.viewEpoch());
        } catch (OutOfMemoryError error) {
            stopWorkAfterOutOfMemory(error);
        }
    }

    /**
     * Only the call that first sets the flag reports the error to MemoryManager.
     */
    private void stopWorkAfterOutOfMemory(OutOfMemoryError error) {
        if (!suspendWorkAfterOutOfMemory()) {
            return;
        }
        MemoryManager.handleOutOfMemoryError(error);
    }

    /**
     * Returns true only for the first caller. That caller empties the queues and shuts down both
     * executors and the preparation service, so no further background work is accepted.
     */
    private boolean suspendWorkAfterOutOfMemory() {
        if (!outOfMemory.compareAndSet(false, true)) {
            return false;
        }
        pendingVisibilityRequest.set(null);
        pendingRenderQueue.clear();
        visibilityExecutor.shutdownNow();
        renderRequestExecutor.shutdownNow();
        preparationService.close();
        return true;
    }

    /**
     * Caches a finished node, then attaches it only if its key is still the object's current key
     * and the object is still visible.
     */
    private void attachRenderedNode(RenderedObjectKey key,
                                    RRObject object,
                                    Renderer3D renderer,
                                    Group node,
                                    long epoch,
                                    long requestEpoch) {
        if (disposed) {
            clearPendingIfCurrent(key, requestEpoch);
            return;
        }

        // The marker is released before the checks, so a discarded result still counts toward
        // initial-load completion.
        clearPendingIfCurrent(key, requestEpoch);
        if (epoch != renderEpoch || node == null || lastMap == null) {
            return;
        }

        // The node is cached even if the view has moved on, so a later view can reuse it.
        renderedObjectNodes.put(key, node);
        if (!key.equals(currentRenderedObjectKeys.get(object))) {
            return;
        }

        Location3DRenderer.ViewContext liveView = new Location3DRenderer.ViewContext(
                lastMap,
                date,
                lastGroundY,
                lastViewportHeightPx,
                labelAssistant
        );
        // Updated with the last view's parameters, because the view may have changed while the
        // build was waiting in the queue.
        renderer.update(node, object, false, liveView);
        if (!currentVisibleObjects.contains(object)) {
            return;
        }
        Group layerGroup = layerGroupFor(layerFor(object));
        // The contains check keeps the same node from being added to the group twice.
        if (!layerGroup.getChildren().contains(node)) {
            layerGroup.getChildren().add(node);
        }
        lastMap.addSunLightScopeSubtree(node);
        updateAttachedLods(node, lastMap);
        // The trim that follows may evict other unprotected nodes to stay within the limit.
        trimRenderedObjectCache();
    }

    /**
     * Clears the root first, so a repeated call replaces every group. Each group gets an id and
     * its WorldLayer as user data.
     */
    private void initializeLayerGroups() {
        getRoot().getChildren().clear();
        layerGroups.clear();
        for (WorldLayer layer : WorldLayer.values()) {
            Group layerGroup = new Group();
            layerGroup.setId("Map3D-" + layer.name());
            layerGroup.setUserData(layer);
            layerGroups.put(layer, layerGroup);
            getRoot().getChildren().add(layerGroup);
        }
    }

    /**
     * Every layer gets a list, so a lookup with layerFor's result never returns null.
     */
    private Map<WorldLayer, List<Group>> emptyLayerNodeLists() {
        Map<WorldLayer, List<Group>> nodesByLayer = new EnumMap<>(WorldLayer.class);
        for (WorldLayer layer : WorldLayer.values()) {
            nodesByLayer.put(layer, new ArrayList<>());
        }
        return nodesByLayer;
    }

    /**
     * Skips layers whose children already match the desired list in order. Nodes leaving a layer
     * are removed from the map's sunlight scope and newly arriving ones are added, so nodes that
     * stay are not touched.
     */
    private void replaceLayerChildren(Map<WorldLayer, List<Group>> nodesByLayer) {
        for (WorldLayer layer : WorldLayer.values()) {
            Group layerGroup = layerGroupFor(layer);
            List<Group> desiredNodes = nodesByLayer.get(layer);
            if (!layerGroup.getChildren().equals(desiredNodes)) {
                if (lastMap != null) {
                    Set<Group> desiredNodeSet = new HashSet<>(desiredNodes);
                    for (Node child : layerGroup.getChildren()) {
                        if (!desiredNodeSet.contains(child)) {
                            lastMap.removeSunLightScopeSubtree(child);
                        }
                    }
                }
                // The snapshot is taken before setAll, which is what lets newly arriving nodes be
                // told apart from existing ones.
                Set<Node> previousNodeSet = new HashSet<>(layerGroup.getChildren());

                layerGroup.getChildren().setAll(desiredNodes);
                if (lastMap != null) {
                    for (Group child : desiredNodes) {
                        if (!previousNodeSet.contains(child)) {
                            lastMap.addSunLightScopeSubtree(child);
                        }
                    }
                }
            }
        }
    }

    private void updateAttachedLods(Map<WorldLayer, List<Group>> nodesByLayer, Display3D map) {
        for (List<Group> nodes : nodesByLayer.values()) {
            for (Group node : nodes) {
                updateAttachedLods(node, map);
            }
        }
    }

    /**
     * Nodes not yet in a scene are skipped; otherwise both LOD and ground LOD update the node's
     * subtree for the map.
     */
    private void updateAttachedLods(Group node, Display3D map) {
        if (node == null || map == null || node.getScene() == null) {
            return;
        }
        LOD.updateSubtree(node, map);
        LODGround.updateSubtree(node, map);
    }

    /**
     * Walks from the least recently used entry and skips keys of the current view. Example: limit
     * 1000, 1003 entries, 2 oldest protected removes the next 3 oldest. If too few entries are
     * unprotected, the cache stays over the limit.
     */
    private void trimRenderedObjectCache() {
        int cacheSizeLimit = maxRenderedObjectCacheSize;
        if (renderedObjectNodes.size() <= cacheSizeLimit) {
            return;
        }

        Set<RenderedObjectKey> protectedKeys = new HashSet<>(currentRenderedObjectKeys.values());
        Iterator<Map.Entry<RenderedObjectKey, Group>> iterator = renderedObjectNodes.entrySet().iterator();
        while (renderedObjectNodes.size() > cacheSizeLimit && iterator.hasNext()) {
            Map.Entry<RenderedObjectKey, Group> entry = iterator.next();
            if (protectedKeys.contains(entry.getKey())) {
                continue;
            }

            detachCachedObjectNode(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * An EMERGENCY while MemoryManager is already handling an OutOfMemoryError suspends work
     * without reporting the error again; the cache purge below still runs on the FX thread.
     */
    private void memoryAdjustment(MemoryManager.MemorySituation situation) {
        if (disposed) {
            return;
        }
        if (situation == MemoryManager.MemorySituation.EMERGENCY
                && MemoryManager.isHandlingOutOfMemoryError()) {
            suspendWorkAfterOutOfMemory();
        }
        switch (situation) {
            case CAUTION -> /* Remove the least recently used quarter of removable cached rendered object nodes. */
                    runOnFxThread(() -> purgeRenderedObjectCache(situation, 0.25));
            case CRITICAL -> /* Remove half of the removable cache, again preferring least recently used entries. */
                    runOnFxThread(() -> purgeRenderedObjectCache(situation, 0.5));
            case EMERGENCY -> /* Clear the whole rendered object cache. */
                    runOnFxThread(() -> clearRenderedObjectCacheForMemoryEvent(situation));
            default -> {
            }
        }
    }

    /**
     * Counts unprotected entries and evicts ceil(fraction × count) of them, oldest first. For
     * example, 40 removable at 0.25 evicts 10, and 3 removable at 0.25 still evicts 1.
     */
    private void purgeRenderedObjectCache(MemoryManager.MemorySituation situation, double fractionToPurge) {
        if (fractionToPurge <= 0.0 || renderedObjectNodes.isEmpty()) {
            return;
        }

        int renderedNodesBefore = renderedObjectNodes.size();
        Set<RenderedObjectKey> protectedKeys = new HashSet<>(currentRenderedObjectKeys.values());
        int removableCount = 0;
        for (RenderedObjectKey key : renderedObjectNodes.keySet()) {
            if (!protectedKeys.contains(key)) {
                removableCount++;
            }
        }

        int target = (int) Math.ceil(removableCount * Math.min(1.0, fractionToPurge));
        int evicted = 0;

        Iterator<Map.Entry<RenderedObjectKey, Group>> iterator = renderedObjectNodes.entrySet().iterator();
        while (target > 0 && iterator.hasNext()) {
            Map.Entry<RenderedObjectKey, Group> entry = iterator.next();
            if (protectedKeys.contains(entry.getKey())) {
                continue;
            }

            detachCachedObjectNode(entry.getValue());
            iterator.remove();
            target--;
            evicted++;
        }

        final int evictedCount = evicted;
        final int renderedNodesAfter = renderedObjectNodes.size();
        final int protectedKeyCount = protectedKeys.size();
        final int removableNodeCount = removableCount;
        log.log(Level.WARNING, () -> "MapObjectsLayer memory purge for %s: renderedNodesBefore=%d, visibleRenderedKeys=%d, evictableRenderedNodes=%d, renderedNodesEvicted=%d, renderedNodesAfter=%d.".formatted(situation, renderedNodesBefore, protectedKeyCount, removableNodeCount, evictedCount, renderedNodesAfter));
    }

    /**
     * Removes everything, including nodes of the current view, and advances both epochs, so a
     * later view has to rebuild them.
     */
    private void clearRenderedObjectCacheForMemoryEvent(MemoryManager.MemorySituation situation) {
        int renderedNodesBefore = renderedObjectNodes.size();

        clearRenderedObjectCacheNow();

        log.log(Level.SEVERE, () -> "MapObjectsLayer EMERGENCY clear: renderedNodesBefore=%d, renderedNodesEvicted=%d.".formatted(renderedNodesBefore, renderedNodesBefore));
    }

    /**
     * A null runnable is ignored.
     */
    private void runOnFxThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            // Skip queued memory-pressure work once the layer has been disposed.
            Platform.runLater(() -> {
                if (!disposed) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * The node's layer is not known here, so the node is removed from every layer group.
     */
    private void detachCachedObjectNode(Group node) {
        if (node == null) {
            return;
        }
        if (lastMap != null) {
            lastMap.removeSunLightScopeSubtree(node);
        }
        for (Group layerGroup : layerGroups.values()) {
            layerGroup.getChildren().remove(node);
        }
    }

    /**
     * A missing group, as after dispose, causes all groups to be rebuilt.
     */
    private Group layerGroupFor(WorldLayer layer) {
        Group layerGroup = layerGroups.get(layer);
        if (layerGroup == null) {
            initializeLayerGroups();
            layerGroup = layerGroups.get(layer);
        }
        return layerGroup;
    }

    /**
     * Null objects map to NOLOCATION, a layer that collectVisibleObjects never gathers.
     */
    private WorldLayer layerFor(RRObject object) {
        if (object == null) {
            return WorldLayer.NOLOCATION;
        }
        return WorldLayer.forType(object.type(), object.timeline().hasLocationData());
    }

    @SuppressWarnings("unused")
    private void clearRenderedObjectCache() {
        Runnable clear = this::clearRenderedObjectCacheNow;
        if (Platform.isFxApplicationThread()) {
            clear.run();
        } else {
            Platform.runLater(clear);
        }
    }

    /**
     * Both epochs advance, so queued requests, in-flight builds and any scan or apply already
     * under way are all discarded. Callers run it on the FX thread because it changes scene
     * children.
     */
    private void clearRenderedObjectCacheNow() {
        renderEpoch++;
        viewRequestEpoch++;
        pendingVisibilityRequest.set(null);
        currentVisibleObjects.clear();
        currentRenderedObjectKeys.clear();
        pendingObjectRequestEpochs.clear();
        pendingRenderQueue.clear();
        preparationService.cancelPending();
        if (lastMap != null) {
            for (Group node : renderedObjectNodes.values()) {
                lastMap.removeSunLightScopeSubtree(node);
            }
        }
        renderedObjectNodes.clear();
        for (Group layerGroup : layerGroups.values()) {
            layerGroup.getChildren().clear();
        }
    }

    /**
     * Removes a marker only if it was set by the same view epoch, so a late stale result cannot
     * clear the marker of a newer request.
     */
    private void clearPendingIfCurrent(RenderedObjectKey key, long requestEpoch) {
        if (key == null) {
            return;
        }
        Long currentPendingEpoch = pendingObjectRequestEpochs.get(key);
        if (currentPendingEpoch != null && currentPendingEpoch == requestEpoch) {
            pendingObjectRequestEpochs.remove(key);
        }
    }

    /**
     * epoch is the render epoch and viewEpoch the view request epoch, both taken when the request
     * was made.
     */
    private record PendingRenderRequest(RenderedObjectKey key, RRObject object, Renderer3D renderer, Location3DRenderer.ViewContext buildView, long epoch, long viewEpoch) {
    }

    /**
     * Snapshot of one view, taken on the FX thread and scanned on the worker.
     */
    private record VisibilityRequest(Display3D map, Display3D.GroundBounds visibleGroundBounds, double centerLatDeg, double centerLonDeg, double metersPerPixel, double viewportWidthPx, double viewportHeightPx, double groundY, long requestEpoch) {
    }

    /**
     * Builds the cache key from the identities of the object, the renderer and the data drawn for
     * this date's state. Moving objects use the state itself; other objects use the route, the
     * territory regions and the 3D pattern elements, with the state as the fallback when none of
     * these apply.
     */
    private RenderedObjectKey renderedObjectKey(RRObject object, Renderer3D renderer, CalendarDate renderDate) {
        State state = object.stateOn(renderDate);

        List<IdentityPart> renderedData = new ArrayList<>();
        Location location = (Location) state.location();
        if (location instanceof MovementData) {
            renderedData.add(new IdentityPart(state));
        } else {
            if (location instanceof RouteData routeData) {
                renderedData.add(new IdentityPart(routeData.route()));
            } else if (location instanceof TerritoryData territoryData) {
                territoryData.regions().forEach(region -> renderedData.add(new IdentityPart(region)));
            }

            Appearance appearance = state.appearance();
            if (appearance instanceof Appearance.HasPattern3DData hasPattern3D) {
                Pattern3D pattern3D = hasPattern3D.pattern3D();
                if (pattern3D != null) {
                    pattern3D.getElements().forEach(element -> renderedData.add(new IdentityPart(element)));
                }
            }
        }
        if (renderedData.isEmpty()) {
            renderedData.add(new IdentityPart(state));
        }
        return new RenderedObjectKey(
                new IdentityPart(object),
                new IdentityPart(renderer),
                List.copyOf(renderedData)
        );
    }

    /**
     * Record equality compares the parts by identity and the list in order, so two keys match only
     * when they hold the same instances in the same order.
     */
    private record RenderedObjectKey(
            IdentityPart object,
            IdentityPart renderer,
            List<IdentityPart> renderedData
    ) {
    }

    /**
     * Equality and hash use reference identity, so values that are equal but distinct give
     * different keys.
     */
    private static final class IdentityPart {

        private final Object value;

        private IdentityPart(Object value) {
            this.value = value;
        }

        private Object value() {
            return value;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof IdentityPart other && value == other.value;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(value);
        }
    }

    /**
     * Replays the stored view; does nothing until updateForView has recorded one.
     */
    private void refreshLastView() {
        if (disposed) {
            return;
        }
        if (lastMap == null || Double.isNaN(lastCenterLatDeg) || Double.isNaN(lastMetersPerPixel)) return;
        updateForView(
                lastMap,
                lastCenterLatDeg,
                lastCenterLonDeg,
                lastMetersPerPixel,
                lastViewportWidthPx,
                lastViewportHeightPx,
                lastGroundY
        );
    }

    /**
     * Runs on the visibility worker. Builds a synthetic map for the view, gathers the objects of
     * each layer that pass the filters, then caps the list.
     */
    private List<RRObject> collectVisibleObjects(Display3D.GroundBounds visibleGroundBounds,
                                                 double centerLatDeg,
                                                 double centerLonDeg,
                                                 double metersPerPixel,
                                                 double viewportWidthPx,
                                                 double viewportHeightPx) {
        // Local functional interface, so the per-layer query and its filters are written once.
        interface Gatherer {

            Stream<RRObject> objects(WorldLayer layer);
        }

        MapGraphics visibilityMap = createVisibilityMap(visibleGroundBounds, centerLatDeg, centerLonDeg, metersPerPixel, viewportWidthPx, viewportHeightPx);
        try {
            List<RRObject> objects = new ArrayList<>();
            // Nation and Province objects are excluded; for every other object, its type's render
            // policy and its 2D renderer's visibility test against the synthetic map decide
            // whether it is included.
            Gatherer stream = (layer) -> layer.objects(this.date)
                    .filter(o -> o.type() != Nation.TYPE && o.type() != Province.TYPE)
                    .filter(o -> o.type().getRenderPolicyForExplicitObjects().isPolicy())
                    .filter(o -> o.type().renderer().isVisible(o, visibilityMap));
            for (WorldLayer layer : WorldLayer.values()) {
                switch (layer) {
                    case NOLOCATION -> {
                        // NOLOCATION objects are not rendered in 3D
                    }
                    case HIGHZOOM -> {
                        // Zoom here is radians per synthetic pixel, so a smaller value means a
                        // closer view; high-zoom objects are gathered only below this threshold.
                        if (visibilityMap.dp.getZoom() < 0.0005235987755982988) {
                            stream.objects(layer).forEachOrdered(objects::add);
                        }
                    }
                    case ROAD -> {
                        stream.objects(layer).forEachOrdered(objects::add);
                    }
                    default -> {
                        stream.objects(layer).forEachOrdered(objects::add);
                    }
                }
            }
            return limitVisibleObjects(objects, centerLatDeg, centerLonDeg);
        } finally {
            // The synthetic map is disposed even when the scan throws, for example on a concurrent
            // modification.
            visibilityMap.dispose();
        }
    }

    /**
     * Returns the list unchanged unless it holds more than 2500 objects or more than 75
     * model-backed ones. Otherwise it keeps the objects nearest the view center, skips
     * model-backed ones after the 75th and stops at 2500. For example, 2000 objects with 80 models
     * keep every non-model object and the 75 nearest models.
     */
    private List<RRObject> limitVisibleObjects(List<RRObject> objects, double centerLatDeg, double centerLonDeg) {
        if (objects.size() <= MAX_VISIBLE_OBJECTS_PER_VIEW
                && objects.stream().filter(this::hasModelBackedAppearance).count() <= MAX_MODEL_OBJECTS_PER_VIEW) {
            return objects;
        }
        double centerLatRad = Math.toRadians(centerLatDeg);
        double centerLonRad = Math.toRadians(centerLonDeg);
        // cos(latitude) shrinks longitude gaps toward the poles, and the 0.01 floor keeps the
        // scale positive. At 60° the scale is 0.5, so 0.02 rad of longitude weighs the same as
        // 0.01 rad of latitude.
        double lonScale = Math.max(0.01, Math.cos(centerLatRad));
        List<RRObject> sortedObjects = new ArrayList<>(objects);
        sortedObjects.sort(Comparator.comparingDouble(object -> distanceFromViewCenterSq(object, centerLatRad, centerLonRad, lonScale)));
        List<RRObject> limitedObjects = new ArrayList<>(Math.min(MAX_VISIBLE_OBJECTS_PER_VIEW, sortedObjects.size()));
        int modelObjects = 0;
        for (RRObject object : sortedObjects) {
            boolean modelBacked = hasModelBackedAppearance(object);
            if (modelBacked && modelObjects >= MAX_MODEL_OBJECTS_PER_VIEW) {
                continue;
            }
            limitedObjects.add(object);
            if (modelBacked) {
                modelObjects++;
            }
            if (limitedObjects.size() >= MAX_VISIBLE_OBJECTS_PER_VIEW) {
                break;
            }
        }
        int visibleCount = objects.size();
        int limitedCount = limitedObjects.size();
        int modelCount = modelObjects;
        log.fine(() -> "MapObjectsLayer limited visible 3D objects from " + visibleCount + " to " + limitedCount + " including " + modelCount + " model-backed objects.");
        return limitedObjects;
    }

    /**
     * Squared planar distance in radians; objects with no coordinate get infinity and sort last.
     */
    private double distanceFromViewCenterSq(RRObject object, double centerLatRad, double centerLonRad, double lonScale) {
        Coordinate coordinate = object == null ? null : object.stateOn(date).coordinate();
        if (coordinate == null || coordinate == Coordinate.NOWHERE) {
            return Double.POSITIVE_INFINITY;
        }
        double dLat = coordinate.latitude - centerLatRad;
        double dLon = (coordinate.longitude - centerLonRad) * lonScale;
        return (dLat * dLat) + (dLon * dLon);
    }

    /**
     * True when the state's 3D pattern contains a Model anywhere, including inside nested
     * ElementGroups.
     */
    private boolean hasModelBackedAppearance(RRObject object) {
        if (object == null) {
            return false;
        }
        Appearance appearance = object.stateOn(date).appearance();
        if (appearance instanceof Appearance.HasPattern3DData hasPattern3D) {
            return containsModelElement(hasPattern3D.pattern3D());
        }
        return false;
    }

    private boolean containsModelElement(Pattern3D pattern3D) {
        return pattern3D != null
                && pattern3D.getElements() != null
                && pattern3D.getElements().stream().anyMatch(this::containsModelElement);
    }

    private boolean containsModelElement(Element3D element) {
        if (element instanceof Model) {
            return true;
        }
        if (element instanceof ElementGroup elementGroup) {
            return elementGroup.elements.stream().anyMatch(this::containsModelElement);
        }
        return false;
    }

    /**
     * Uses the ground bounds when they are given. Otherwise it derives the radii from the
     * viewport: half the height in meters divided by the meters per latitude at the center. For
     * example, 10 m per pixel and 800 px give 4000 m before the division.
     */
    private MapGraphics createVisibilityMap(Display3D.GroundBounds visibleGroundBounds,
                                            double centerLatDeg,
                                            double centerLonDeg,
                                            double metersPerPixel,
                                            double viewportWidthPx,
                                            double viewportHeightPx) {
        if (visibleGroundBounds != null) {
            return createVisibilityMap(visibleGroundBounds);
        }
        Coordinate center = new Coordinate(Math.toRadians(centerLatDeg), Math.toRadians(centerLonDeg));
        double latRadiusRadians = ((metersPerPixel * viewportHeightPx) / 2.0) / Projection.Equirectangular.getMPerLatitude(center.latitude);
        double lonRadiusRadians = ((metersPerPixel * viewportWidthPx) / 2.0) / Projection.Equirectangular.getMPerLongitudeAtLatitude(center.latitude);
        return createVisibilityMap(center, latRadiusRadians, lonRadiusRadians);
    }

    /**
     * Pads both axes, unprojects the corners and the center with Web Mercator, and takes half of
     * the latitude and longitude spans as the radii.
     */
    private MapGraphics createVisibilityMap(Display3D.GroundBounds bounds) {
        double widthMeters = bounds.maxX() - bounds.minX();
        double depthMeters = bounds.maxZ() - bounds.minZ();
        // For example, a visible width of 1000 is widened by 350 on each side.
        double paddedMinX = bounds.minX() - widthMeters * VIEW_BOUNDS_PADDING_FACTOR;
        double paddedMaxX = bounds.maxX() + widthMeters * VIEW_BOUNDS_PADDING_FACTOR;
        double paddedMinZ = bounds.minZ() - depthMeters * VIEW_BOUNDS_PADDING_FACTOR;
        double paddedMaxZ = bounds.maxZ() + depthMeters * VIEW_BOUNDS_PADDING_FACTOR;

        Display3D.GeoCoordinate southwest = Display3D.WebMercator.unproject(paddedMinX, paddedMinZ);
        Display3D.GeoCoordinate northeast = Display3D.WebMercator.unproject(paddedMaxX, paddedMaxZ);
        Display3D.GeoCoordinate centerPoint = Display3D.WebMercator.unproject((paddedMinX + paddedMaxX) / 2.0, (paddedMinZ + paddedMaxZ) / 2.0);
        Coordinate center = new Coordinate(Math.toRadians(centerPoint.latDeg()), Math.toRadians(centerPoint.lonDeg()));
        double latRadiusRadians = Math.abs(Math.toRadians(northeast.latDeg() - southwest.latDeg())) / 2.0;
        double lonRadiusRadians = Math.abs(Math.toRadians(northeast.lonDeg() - southwest.lonDeg())) / 2.0;

        return createVisibilityMap(center, latRadiusRadians, lonRadiusRadians);
    }

    /**
     * The zoom is the larger diameter spread over 2048 pixels, with MIN as the floor; each axis
     * then gets ceil(diameter / zoom) pixels, at least 1. For example, radii of 0.001 and 0.002
     * rad give a zoom near 1.95e-6, a width of 2048 and a height of 1024.
     */
    private MapGraphics createVisibilityMap(Coordinate center, double latRadiusRadians, double lonRadiusRadians) {

        double visibilityZoom = Math.max((Math.max(latRadiusRadians, lonRadiusRadians) * 2.0) / SYNTHETIC_MAP_PIXELS, MIN_DISPLAYPOSITION_ZOOM);
        // Capped at 95% of MAX_DISPLAYPOSITION_ZOOM
        visibilityZoom = Math.min(visibilityZoom, 0.0037306412761378793);
        // When the cap applies, the longer axis comes out larger than 2048 pixels.
        int syntheticWidth = Math.max(1, (int) Math.ceil((lonRadiusRadians * 2.0) / visibilityZoom));
        int syntheticHeight = Math.max(1, (int) Math.ceil((latRadiusRadians * 2.0) / visibilityZoom));
        Rectangle windowBounds = new Rectangle(0, 0, syntheticWidth, syntheticHeight);
        // The backing image is there only to supply a Graphics2D for MapGraphics; the caller
        // disposes the map after the scan.
        BufferedImage backing = new BufferedImage(syntheticWidth, syntheticHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = backing.createGraphics();
        DisplayPosition visibilityPosition = new DisplayPosition(center, date, visibilityZoom);
        return new MapGraphics(
                visibilityPosition,
                graphics,
                windowBounds
        );
    }

    /**
     * A type's own renderer3D wins. Next, a moving state gets the movement renderer. Otherwise the
     * class of the type's 2D renderer picks the 3D renderer, and the location renderer is the
     * fallback, also used for null objects and null types.
     */
    private Renderer3D rendererFor(RRObject object) {
        if (object == null || object.type() == null) {
            return locationRenderer;
        }
        if (object.type().renderer3D() != null) {
            return object.type().renderer3D();
        }
        if (object.stateOn(date).location() instanceof MovementData) {
            return movementRenderer;
        }
        return switch (object.type().renderer()) {
            case StructureRenderer ignored -> structureRenderer;
            case MovementRenderer ignored -> movementRenderer;
            case TerritoryRenderer ignored -> territoryRenderer;
            case RouteRenderer ignored -> routeRenderer;
            case LocationRenderer ignored -> locationRenderer;
            default -> locationRenderer;
        };
    }
}
