/*
 * Keeps one LayerBinding per datasource handler of the current manager and shows each handler's
 * layer either in the Swing 2D display or inside one aggregate group in a JavaFX 3D display.
 * Binding bookkeeping and 2D attachment run on the Swing event thread, while creating, disposing
 * and updating 3D layers runs on the FX thread. The volatile bindingSnapshot, showing3D and
 * requestedDisplay3D fields are the state that FX tasks read. Manager changes and handler property
 * events trigger a reconciliation, which adds or removes bindings and then either syncs 2D viewers
 * or schedules a 3D sync. A 3D sync captures layer and opacity per handler on the Swing thread and
 * applies them on the FX thread only if the same display is still requested.
 */
package org.cymetix.manager.display;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Group;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.manager.display.render2d.Display2D;
import org.cymetix.manager.display.render2d.TilePersistentCache;
import org.cymetix.manager.display.render3d.Display3D;
import org.cymetix.manager.display.render3d.WorldMap3DLayer;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.DataSourceManager;
import org.cymetix.manager.resource.layer.GeoVector3DLayer;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Georectifiable3DLayer;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.layer.Georectified3DTiledLayer;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.manager.resource.layer.Layer;

/**
 * Shows the loaded {@link DataSourceManager} layers in whichever display is active.
 * <p>
 * The 2D and 3D displays both begin from the same managed layer objects. This
 * coordinator therefore attaches exactly one representation at a time: either
 * its {@link InMapLayerViewer} in the Swing display, or a JavaFX
 * representation in the 3D display. Switching displays detaches the current
 * renderer before the requested renderer attaches.
 */
public final class DataSourceLayerCoordinator {

    /**
     * Used only to report datasource layers that could not be converted into a 3D layer.
     */
    private static final Logger log = Logger.getLogger(DataSourceLayerCoordinator.class.getName());

    private final Display2D display2D;
    /**
     * Keyed by handler identity, so two handlers that are equal under equals still get separate
     * bindings; read and changed on the Swing thread.
     */
    private final Map<DataSourceHandler, LayerBinding> bindings = new IdentityHashMap<>();
    /**
     * Immutable copy of the bindings, republished after each reconciliation, so FX-thread code can
     * iterate it without touching the map the Swing thread changes.
     */
    private volatile List<LayerBinding> bindingSnapshot = List.of();
    /**
     * Held in a field so the same listener instance can be removed from the old manager when the
     * manager is replaced.
     */
    private final ChangeListener managerListener = this::onManagerChanged;

    private DataSourceManager dataSourceManager;
    /**
     * Written by whichever thread calls show2D or show3D and read by queued tasks, which check
     * them again so that a request superseded before it runs does nothing.
     */
    private volatile boolean showing3D = false;
    private volatile Display3D requestedDisplay3D = null;
    /**
     * FX-thread state: the display holding aggregate3DLayer, the aggregate layer and the view
     * listener are set together in attachToDisplay3D and cleared together in detachFromDisplay3D.
     */
    private Display3D attachedDisplay3D = null;
    private Display3D.MapLayer aggregate3DLayer = null;
    private Display3D.ViewChangeListener viewChangeListener = null;

    public DataSourceLayerCoordinator(Display2D display2D) {
        this.display2D = display2D;
    }

    /**
     * Binds the coordinator to a datasource manager and reconciles the currently
     * loaded layers into the active display representation.
     *
     * @param manager datasource manager, or {@code null} to clear all layers.
     */
    public void setDataSourceManager(DataSourceManager manager) {
        // Manager and binding changes run on the Swing thread; when called from another thread,
        // the work is queued.
        runOnSwingThread(() -> {
            // Setting the same manager again leaves existing bindings and listeners untouched.
            if (this.dataSourceManager == manager) {
                return;
            }
            if (this.dataSourceManager != null) {
                this.dataSourceManager.removeDataSourceChangeListener(managerListener);
            }
            // Each old binding drops its handler listener and 2D viewer now, and its 3D layer in a
            // queued FX task.
            for (LayerBinding binding : new ArrayList<>(bindings.values())) {
                removeBinding(binding);
            }
            bindings.clear();
            this.dataSourceManager = manager;
            if (this.dataSourceManager != null) {
                this.dataSourceManager.addDataSourceChangeListener(managerListener);
            }
            // With a null manager this finds no handlers, so bindings stay empty and the snapshot
            // becomes empty.
            reconcileHandlersOnSwingThread();
        });
    }

    public DataSourceManager getDataSourceManager() {
        return dataSourceManager;
    }

    /**
     * Clears pending tile requests and in-memory tile caches for all datasource
     * layers that share the persistent cache of the requested layer.
     *
     * @param sourceLayer tiled layer whose cache should be cleared; must not be
     * {@code null}
     * @return completion future for the clearing pass currently executing
     */
    public CompletableFuture<Void> refreshCachedTiles(GeorectifiedTiledLayer sourceLayer) {
        // A null sourceLayer throws NullPointerException here, before anything is cleared.
        final TilePersistentCache cache = sourceLayer.getPersistentCache();

        // The source layer is cleared directly; the loop then clears every managed tiled layer
        // whose persistent cache is shared with it, which can include the source layer again.
        sourceLayer.getService().clearPendingRequests();
        sourceLayer.clearMemoryCache();

        for (DataSourceHandler handler : orderedHandlers()) {
            if (!(handler.getLayer() instanceof GeorectifiedTiledLayer tiledLayer)
                    || !cache.sharesCacheWith(tiledLayer.getPersistentCache())) {
                continue;
            }

            tiledLayer.getService().clearPendingRequests();
            tiledLayer.clearMemoryCache();
        }

        // Repaints so the 2D display redraws after its memory caches were emptied.
        display2D.repaint();

        // Completes only after the FX task has cleared matching 3D tile caches and rerun the view
        // update; a failure there completes it exceptionally instead.
        final CompletableFuture<Void> result = new CompletableFuture<>();
        runOnFxThread(() -> {
            try {
                for (LayerBinding binding : bindingSnapshot) {
                    final Display3D.MapLayer layer3D = binding.layer3D;
                    if (layer3D instanceof Georectified3DTiledLayer tiledLayer3D
                            && cache.sharesCacheWith(tiledLayer3D.getPersistentCache())) {
                        tiledLayer3D.clearTileCaches();
                    }
                }
                update3DLayersForCurrentView();
                result.complete(null);
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    /**
     * Detaches 3D representations and restores the Swing 2D datasource layers.
     */
    public void show2D() {
        // The flags are cleared first so that any pending 3D attach or sync task sees them and
        // skips its work.
        showing3D = false;
        requestedDisplay3D = null;
        runOnSwingThread(this::sync2DLayers);
        // On the FX side this removes the aggregate layer and disposes every 3D layer listed in
        // the snapshot.
        runOnFxThread(this::detachFromDisplay3D);
    }

    /**
     * Detaches 2D representations and attaches 3D representations to the given
     * JavaFX display.
     *
     * @param display3D 3D display to which datasource layers should be attached;
     * the call is ignored when {@code null}
     */
    public void show3D(Display3D display3D) {
        if (display3D == null) {
            return;
        }
        showing3D = true;
        // Identifies this call: if show2D or another show3D runs before the FX task, the identity
        // check below drops this attach.
        requestedDisplay3D = display3D;
        runOnSwingThread(this::detachAll2DLayers);
        runOnFxThread(() -> {
            if (showing3D && requestedDisplay3D == display3D) {
                attachToDisplay3D(display3D);
            }
        });
    }

    /**
     * Manager notifications may arrive on any thread, so reconciliation is moved onto the Swing
     * thread.
     */
    private void onManagerChanged(ChangeEvent event) {
        runOnSwingThread(this::reconcileHandlersOnSwingThread);
    }

    private void reconcileHandlersOnSwingThread() {
        final List<DataSourceHandler> handlers = dataSourceManager == null
                ? List.of()
                : dataSourceManager.getDataSources();

        // Removals come first, then additions, so a handler keeps its binding and listener for as
        // long as it stays in the manager.
        for (LayerBinding binding : new ArrayList<>(bindings.values())) {
            if (!handlers.contains(binding.handler)) {
                bindings.remove(binding.handler);
                removeBinding(binding);
            }
        }
        for (DataSourceHandler handler : handlers) {
            if (!bindings.containsKey(handler)) {
                addBinding(handler);
            }
        }
        // Republished before the sync below so that FX tasks queued by it iterate the current set.
        bindingSnapshot = List.copyOf(bindings.values());

        // In 3D mode a newly added handler's viewer must not appear in 2D, so all 2D viewers are
        // detached again before the 3D sync.
        if (showing3D) {
            detachAll2DLayers();
            schedule3DSync();
        } else {
            sync2DLayers();
        }
    }

    private void addBinding(DataSourceHandler handler) {
        final LayerBinding binding = new LayerBinding(handler);
        // Property events may come from any thread; each reaction is handed to the thread that
        // owns the state it touches.
        binding.propertyListener = event -> {
            // A changed layer resyncs the active mode; in 3D, sync3DLayers compares the new layer
            // with sourceLayer3D and rebuilds the 3D layer only if they differ.
            if ("layer".equals(event.getPropertyName())) {
                if (showing3D) {
                    runOnSwingThread(this::schedule3DSync);
                } else {
                    runOnSwingThread(this::sync2DLayers);
                }
            } else if ("dataSourceName".equals(event.getPropertyName())) {
                // Name and opacity are read from the event here, so the queued FX task applies the
                // value current when the event fired; with no 3D layer yet, the next sync applies
                // the opacity instead.
                final String name = (String) event.getNewValue();
                runOnFxThread(() -> {
                    if (binding.layer3D != null) {
                        binding.layer3D.setName(name);
                    }
                });
            } else if ("opacity".equals(event.getPropertyName())) {
                // The new value must be a Number; a null or another type throws here, inside the
                // listener.
                final double opacity = ((Number) event.getNewValue()).doubleValue();
                runOnFxThread(() -> {
                    if (binding.layer3D != null) {
                        apply3DOpacity(binding.layer3D, opacity);
                    }
                });
            }
        };
        // The same listener instance is kept on the binding so removeBinding can unregister it.
        handler.addPropertyChangeListener(binding.propertyListener);
        bindings.put(handler, binding);
    }

    /**
     * Callers either remove the binding from the map first or clear the map afterwards; this
     * method leaves the map alone.
     */
    private void removeBinding(LayerBinding binding) {
        binding.handler.removePropertyChangeListener(binding.propertyListener);
        detach2DLayer(binding);
        // 3D disposal is queued because the 3D layer belongs to the FX thread.
        runOnFxThread(() -> dispose3DLayer(binding));
    }

    private void sync2DLayers() {
        if (!SwingUtilities.isEventDispatchThread()) {
            runOnSwingThread(this::sync2DLayers);
            return;
        }
        // Walks handlers in manager order, so viewers are added in that order; a handler without a
        // layer has its viewer removed, and one without a binding is skipped.
        final List<DataSourceHandler> handlers = orderedHandlers();

        for (DataSourceHandler handler : handlers) {
            final LayerBinding binding = bindings.get(handler);
            if (binding == null) {
                continue;
            }
            if (handler.getLayer() != null) {
                attach2DLayer(binding);
            } else {
                detach2DLayer(binding);
            }
        }
    }

    private void attach2DLayer(LayerBinding binding) {
        // attached2D keeps attach and detach idempotent, so repeated syncs never add or remove the
        // same viewer twice.
        if (binding.attached2D) {
            return;
        }
        display2D.addDataSourceLayer(binding.handler.getInMapLayerViewer());
        binding.attached2D = true;
    }

    private void detach2DLayer(LayerBinding binding) {
        if (!binding.attached2D) {
            return;
        }
        display2D.removeDataSourceLayer(binding.handler.getInMapLayerViewer());
        binding.attached2D = false;
    }

    private void detachAll2DLayers() {
        if (!SwingUtilities.isEventDispatchThread()) {
            runOnSwingThread(this::detachAll2DLayers);
            return;
        }
        for (LayerBinding binding : bindings.values()) {
            detach2DLayer(binding);
        }
    }

    /**
     * Runs on the Swing thread and captures layer and opacity per handler into LayerRequests, so
     * the FX task does not read handler state itself.
     */
    private void schedule3DSync() {
        // Read once so that the check below and the FX task refer to the same display.
        final Display3D display3D = requestedDisplay3D;
        if (!showing3D || display3D == null) {
            return;
        }

        final List<LayerRequest> requests = new ArrayList<>();
        // Requests keep manager order; a handler with a null layer still yields a request, so its
        // old 3D layer gets disposed and none is built.
        for (DataSourceHandler handler : orderedHandlers()) {
            final LayerBinding binding = bindings.get(handler);
            if (binding != null) {
                requests.add(new LayerRequest(binding, handler.getLayer(), handler.getOpacity()));
            }
        }

        runOnFxThread(() -> {
            // Attaching first ensures aggregate3DLayer exists before sync3DLayers uses it.
            if (showing3D && requestedDisplay3D == display3D) {
                attachToDisplay3D(display3D);
                sync3DLayers(requests);
            }
        });
    }

    private void attachToDisplay3D(Display3D display3D) {
        // Re-attaching to the same display is a no-op, so repeated syncs do not rebuild the
        // aggregate layer.
        if (attachedDisplay3D == display3D) {
            return;
        }

        // Also disposes existing 3D layers, so everything is rebuilt for the new display.
        detachFromDisplay3D();
        attachedDisplay3D = display3D;
        aggregate3DLayer = new Display3D.MapLayer("Data Sources");
        attachedDisplay3D.addLayer(aggregate3DLayer);
        // The listener passes the display captured here, not the field, to update3DLayers.
        viewChangeListener = (center, metersPerPixel, viewportWidth, viewportHeight)
                -> update3DLayers(display3D, center, metersPerPixel, viewportWidth, viewportHeight);
        attachedDisplay3D.addViewChangeListener(viewChangeListener);
        // Needed after show3D, which attaches without any layer requests; when attaching from a
        // sync, this extra pass finds unchanged layers and rebuilds nothing.
        SwingUtilities.invokeLater(this::schedule3DSync);
    }

    /**
     * Without an attached aggregate layer there is nowhere to put the roots.
     */
    private void sync3DLayers(List<LayerRequest> requests) {
        if (aggregate3DLayer == null) {
            return;
        }

        final List<Group> orderedRoots = new ArrayList<>();
        for (LayerRequest request : requests) {
            final LayerBinding binding = request.binding;
            // Identity comparison: a 3D layer is rebuilt only when the handler now returns a
            // different layer object; on the first sync sourceLayer3D is null, so any non-null
            // layer is built.
            if (binding.sourceLayer3D != request.layer2D) {
                dispose3DLayer(binding);
                binding.sourceLayer3D = request.layer2D;
                binding.layer3D = create3DLayer(request.layer2D);
            }
            if (binding.layer3D != null) {
                // Opacity is reapplied on every sync, even for layers that were not rebuilt.
                apply3DOpacity(binding.layer3D, request.opacity);
                orderedRoots.add(binding.layer3D.getRoot());
            }
        }

        // Handlers A, B, C give children C, B, A; JavaFX draws later children on top, so the first
        // handler in manager order is drawn on top.
        Collections.reverse(orderedRoots);
        // setAll replaces the children in one step, dropping the roots of disposed or unbuildable
        // layers.
        aggregate3DLayer.getRoot().getChildren().setAll(orderedRoots);
        // New layers get an immediate view update instead of waiting for the next view change.
        update3DLayersForCurrentView();
    }

    /**
     * Tiled and image 3D layers take opacity through their own method; any other layer gets it on
     * its root node.
     */
    private static void apply3DOpacity(Display3D.MapLayer layer3D, double opacity) {
        if (layer3D instanceof Georectified3DTiledLayer tiledLayer) {
            tiledLayer.opacity(opacity);
        } else if (layer3D instanceof Georectifiable3DLayer imageLayer) {
            imageLayer.opacity(opacity);
        } else {
            layer3D.getRoot().setOpacity(opacity);
        }
    }

    /**
     * Returns null when the layer is null, of an unsupported type, a tiled layer with a non-null
     * transform, or when construction throws.
     */
    static Display3D.MapLayer create3DLayer(Layer layer2D) {
        try {
            if (layer2D instanceof GeoVectorLayer vectorLayer) {
                return new GeoVector3DLayer(vectorLayer);
            }
            if (layer2D instanceof GeorectifiableLayer imageLayer) {
                return new Georectifiable3DLayer(imageLayer);
            }
            if (layer2D instanceof GeorectifiedTiledLayer tiledLayer
                    && tiledLayer.getTransform() == null) {
                return new Georectified3DTiledLayer(tiledLayer);
            }
        } catch (RuntimeException e) {
            //A layer that cannot be built for 3D is skipped instead of failing the sync.
            log.log(Level.WARNING, "Could not create a 3D datasource layer for "
                    + layer2D.name(), e);
        }
        return null;
    }

    /**
     * Used after a sync or cache refresh, when no view-change event supplies the view parameters.
     */
    private void update3DLayersForCurrentView() {
        final Display3D display3D = attachedDisplay3D;
        if (display3D == null) {
            return;
        }
        // Falls back to layout bounds when the node's own width or height is not positive.
        final double width = display3D.getWidth() > 0
                ? display3D.getWidth()
                : display3D.getLayoutBounds().getWidth();
        final double height = display3D.getHeight() > 0
                ? display3D.getHeight()
                : display3D.getLayoutBounds().getHeight();
        // A display with no size cannot define a view, so the update waits for a later view
        // change.
        if (width <= 0 || height <= 0) {
            return;
        }
        update3DLayers(display3D, display3D.getViewCenter(), display3D.getMetersPerPixel(height),
                width, height);
    }

    private void update3DLayers(Display3D display3D, Display3D.GeoCoordinate center,
            double metersPerPixel, double viewportWidth, double viewportHeight) {
        // Reads bindingSnapshot rather than the map so it can run on the FX thread while the Swing
        // thread changes bindings; bindings with no 3D layer or another type are skipped.
        for (LayerBinding binding : bindingSnapshot) {
            if (binding.layer3D instanceof GeoVector3DLayer vectorLayer) {
                vectorLayer.updateForView(display3D, center.latDeg(), center.lonDeg(),
                        metersPerPixel, viewportWidth, viewportHeight, 0.0);
            } else if (binding.layer3D instanceof Georectifiable3DLayer imageLayer) {
                imageLayer.updateForView(display3D, center.latDeg(), center.lonDeg(),
                        metersPerPixel, viewportWidth, viewportHeight, 0.0);
            } else if (binding.layer3D instanceof WorldMap3DLayer tiledLayer) {
                tiledLayer.updateForView(display3D, center.latDeg(), center.lonDeg(),
                        metersPerPixel, viewportWidth, viewportHeight, 0.0);
            }
        }
    }

    /**
     * With nothing attached, this still disposes any 3D layers in the snapshot and resets the
     * fields.
     */
    private void detachFromDisplay3D() {
        if (attachedDisplay3D != null) {
            if (viewChangeListener != null) {
                attachedDisplay3D.removeViewChangeListener(viewChangeListener);
            }
            if (aggregate3DLayer != null) {
                attachedDisplay3D.removeLayer(aggregate3DLayer);
            }
        }
        // Disposal goes through the snapshot, so a binding removed since the last reconciliation
        // is not reached here; removeBinding disposes those itself.
        for (LayerBinding binding : bindingSnapshot) {
            dispose3DLayer(binding);
        }
        attachedDisplay3D = null;
        aggregate3DLayer = null;
        viewChangeListener = null;
    }

    /**
     * Layers of other types are not disposed, only dropped.
     */
    private void dispose3DLayer(LayerBinding binding) {
        if (binding.layer3D instanceof GeoVector3DLayer vectorLayer) {
            vectorLayer.dispose();
        } else if (binding.layer3D instanceof Georectifiable3DLayer imageLayer) {
            imageLayer.dispose();
        } else if (binding.layer3D instanceof WorldMap3DLayer tiledLayer) {
            tiledLayer.dispose();
        }
        binding.layer3D = null;
        // Clearing sourceLayer3D as well forces the next sync3DLayers to rebuild this binding's
        // layer.
        binding.sourceLayer3D = null;
    }

    /**
     * Manager order is the display order used by both the 2D and 3D sync.
     */
    private List<DataSourceHandler> orderedHandlers() {
        return dataSourceManager == null ? List.of() : dataSourceManager.getDataSources();
    }

    /**
     * Runs inline on the event thread, so callers there see the effect before it returns; anywhere
     * else it is queued.
     */
    private static void runOnSwingThread(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    /**
     * Runs inline on the FX thread and is queued otherwise; queued actions run in the order they
     * were submitted to Platform.runLater.
     */
    private static void runOnFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            try {
                Platform.runLater(action);
            } catch (IllegalStateException e) {
                //FX toolkit is not initialized; run the action directly.
                action.run();
            }
        }
    }

    /**
     * Per-handler state: attached2D is Swing-thread state, while sourceLayer3D and layer3D are
     * FX-thread state recording which 2D layer the current 3D layer was built from.
     */
    private static final class LayerBinding {
        private final DataSourceHandler handler;
        private PropertyChangeListener propertyListener;
        private boolean attached2D = false;
        private Layer sourceLayer3D = null;
        private Display3D.MapLayer layer3D = null;

        private LayerBinding(DataSourceHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Values captured on the Swing thread for one handler and handed to the FX thread.
     */
    private record LayerRequest(LayerBinding binding, Layer layer2D, double opacity) {
    }
}
