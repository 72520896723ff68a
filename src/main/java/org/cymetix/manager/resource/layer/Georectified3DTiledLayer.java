/*
 * Presents the same tile imagery as the 2D georectified layer as a JavaFX 3D world-map layer. It
 * either derives everything from a DataSource or copies an existing 2D layer. The constructors
 * compute a TileService and its two caches through static helpers. They then funnel into one
 * private constructor that hands the service and caches to WorldMap3DLayer. Opacity is kept
 * clamped on this object and pushed to every Map3DTile already under the root, and to each new
 * tile through configureTileNode.
 */
package org.cymetix.manager.resource.layer;

import java.io.IOException;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.paint.Color;

import org.cymetix.manager.display.render2d.TileMemoryCache;
import org.cymetix.manager.display.render2d.TilePersistentCache;
import org.cymetix.manager.display.render2d.TileService;
import org.cymetix.manager.display.render3d.Map3DTile;
import org.cymetix.manager.display.render3d.WorldMap3DLayer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.osm.OSMTileService;

/**
 * Renders georectified tile service imagery as tiles of a 3D world map layer.
 */
public class Georectified3DTiledLayer extends WorldMap3DLayer {

    /**
     * Handed to WorldMap3DLayer as its per-zoom tile limit for every instance built here.
     */
    public static final int DEFAULT_MAX_TILES_PER_ZOOM_CACHE = 512;
    /**
     * JavaFX y grows downward, so translating the root by -1 moves the whole layer one unit up.
     */
    private static final double OVERLAY_LIFT_METERS = -1.0;

    private final DataSource source;
    private final TileService service;
    private final TilePersistentCache persistentCache;
    private final TileMemoryCache memoryCache;
    private double opacity = 1.0;

    public Georectified3DTiledLayer(final DataSource source) {
        // OpenStreetMap sources get an OSMTileService and all others an XYZStyle service; no WMS
        // service is chosen here.
        this(Objects.requireNonNull(source), tileServiceFor(source));
    }

    public Georectified3DTiledLayer(final GeorectifiedTiledLayer layer) {
        // The 2D layer's service is duplicated rather than shared, and fresh caches are built
        // under the 2D layer's name. The 2D layer's source may be null, which layerName handles.
        this(Objects.requireNonNull(layer).source(),
            resourcesFor(layer.name(), copyTileService(layer)));
        // This runs after the chained constructor, so the 2D layer's opacity overrides any opacity
        // taken from the source there.
        opacity(layer.opacity());
    }

    private Georectified3DTiledLayer(final DataSource source, final TileService service) {
        // Java allows no statement before this(...), so the service and both caches are built by
        // one static call and unpacked by the next constructor.
        this(source, resourcesFor(layerName(source, service), service));
    }

    private Georectified3DTiledLayer(final DataSource source, final TileResources resources) {
        this(source, resources.service, resources.persistentCache, resources.memoryCache);
    }

    public Georectified3DTiledLayer(final TileService tileService) {
        // With no source, the name comes from the service URL's host.
        this(null, resourcesFor(layerName(null, tileService), tileService));
    }

    public Georectified3DTiledLayer(final TileService tileService,
        final TilePersistentCache tileCache, final TileMemoryCache tileMemoryCache) {
        this(null, tileService, tileCache, tileMemoryCache);
    }

    private Georectified3DTiledLayer(final DataSource source, final TileService tileService,
        final TilePersistentCache tileCache, final TileMemoryCache tileMemoryCache) {
        // The name is computed before the null checks, so a null service falls through to the "3D
        // Tile Layer" name and then fails in requireNonNull.
        super(
            layerName(source, tileService),
            Objects.requireNonNull(tileService),
            Objects.requireNonNull(tileCache),
            Objects.requireNonNull(tileMemoryCache),
            DEFAULT_MAX_TILES_PER_ZOOM_CACHE);
        this.source = source;
        this.service = tileService;
        this.persistentCache = tileCache;
        this.memoryCache = tileMemoryCache;
        getRoot().setTranslateY(OVERLAY_LIFT_METERS);
        // Only sources that can create a layer carry an opacity; for other sources the field stays
        // at 1.0.
        if (source instanceof DataSource.ThatCanCreateALayer layerSource) {
            opacity(layerSource.opacity());
        }
    }

    public DataSource source() {
        return source;
    }

    public TileService getService() {
        return service;
    }

    public TilePersistentCache getPersistentCache() {
        return persistentCache;
    }

    public TileMemoryCache getMemoryCache() {
        return memoryCache;
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public double opacity() {
        return opacity;
    }

    /**
     * Clamps to [0, 1], for example 1.4 becomes 1.0 and -0.2 becomes 0.0, then updates tiles
     * already in the scene.
     */
    public void opacity(final double opacity) {
        this.opacity = Math.max(0.0, Math.min(1.0, opacity));
        for (final Node node : getRoot().getChildren()) {
            if (node instanceof Map3DTile tile) {
                tile.setSurfaceOpacity(this.opacity);
            }
        }
    }

    @Override
    protected void configureTileNode(final Map3DTile tile) {
        // New tiles pick up the current opacity, so tiles loaded after an opacity change still
        // match.
        tile.setSurfaceOpacity(opacity);
    }

    @Override
    protected Color placeholderTileColor() {
        // Placeholder tiles are fully transparent, so nothing opaque covers the map before imagery
        // arrives.
        return Color.TRANSPARENT;
    }

    @Override
    protected boolean hideParentFallbackAfterFailedLoad() {
        return true;
    }

    private static TileService tileServiceFor(final DataSource source) {
        return source.source().toString().contains("openstreetmap")
            ? new OSMTileService(source.source())
            : new TileService.XYZStyle(source.source());
    }

    /**
     * Only the service family (OSM or XYZ), the source URI and maxzoom carry over to the copy; a
     * WMS service on the 2D layer becomes XYZStyle here.
     */
    private static TileService copyTileService(final GeorectifiedTiledLayer layer) {
        final TileService original = layer.getService();
        final TileService copy = original instanceof OSMTileService
            ? new OSMTileService(original.getSource())
            : new TileService.XYZStyle(original.getSource());
        return copy.maxzoom(original.maxzoom());
    }

    /**
     * The persistent cache is keyed by layer name and source URI. Both caches are capped at the
     * service's maxzoom so that all three agree on depth.
     */
    private static TileResources resourcesFor(final String name, final TileService service) {
        Objects.requireNonNull(service);
        return new TileResources(
            service,
            new TilePersistentCache(name, service.getSource()).maxzoom(service.maxzoom()),
            new TileMemoryCache().maxzoom(service.maxzoom()));
    }

    /**
     * A blank source name counts as missing. A malformed URL surfaces as MalformedURLException, an
     * IOException, and yields "Invalid Service".
     */
    private static String layerName(final DataSource source, final TileService service) {
        if (source != null && source.name() != null && !source.name().isBlank()) {
            return source.name();
        }
        if (service != null) {
            try {
                return service.getSource().toURL().getHost();
            } catch (final IOException ex) {
                return "Invalid Service";
            }
        }
        return "3D Tile Layer";
    }

    /**
     * Lets one static helper return all three objects through a single this(...) call.
     */
    private record TileResources(TileService service, TilePersistentCache persistentCache,
        TileMemoryCache memoryCache) {
    }
}
