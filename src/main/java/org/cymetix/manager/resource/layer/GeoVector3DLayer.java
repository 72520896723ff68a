/*
 * Draws the features of a wrapped GeoVectorLayer as JavaFX 3D nodes on a Display3D map, showing
 * only geometry that falls inside the current view and exists on the current date. Each view
 * update is moved onto the FX application thread and saved as a ViewRequest, so date, style and
 * feature changes can replay it later. Rendering walks every loaded feature's locations, culls
 * them against the visible ground rectangle and reuses nodes from an identity-keyed cache when
 * their style key is unchanged. Cache entries for locations that leave the view are dropped.
 * Points are rescaled on every pass so they keep a constant on-screen size.
 */
package org.cymetix.manager.resource.layer;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;

import org.json.JSONException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.world.Project;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Display3D;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.manager.display.render3d.util.LODGround;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.model.world.location.relationship.MovementData;

/**
 * Loading, styling and selection are delegated to the wrapped GeoVectorLayer; this class only
 * turns the loaded features into scene nodes under the map layer's root.
 */
public class GeoVector3DLayer extends Display3D.MapLayer {

    /**
     * Upper bound on nodes attached per render pass; once reached, the remaining locations are
     * neither shown nor kept in the cache.
     */
    private static final int MAX_VISIBLE_GEOMETRIES = 2500;

    /**
     * Target on-screen radius of point markers; it is turned into meters from the current
     * meters-per-pixel.
     */
    private static final double POINT_RADIUS_PIXELS = 3.0;
    /**
     * Route widths are derived from the stroke's pixel width and then clamped between this minimum
     * and the maximum below.
     */
    private static final float MIN_ROUTE_WIDTH_METERS = 1.0f;
    private static final float MAX_ROUTE_WIDTH_METERS = 100_000.0f;
    /**
     * Slab thickness and lift above the ground handed to the territory and route renderers; points
     * use only the elevation.
     */
    private static final float VECTOR_HEIGHT_METERS = 0.1f;
    private static final float VECTOR_ELEVATION_METERS = 0.10f;

    private final GeoVectorLayer featureLayer;
    /**
     * Keyed by object identity, so two equal but distinct Location instances get separate nodes.
     * It is read and written by renderVisibleFeatures and the refresh and dispose clears.
     */
    private final Map<Location, CachedGeometry> geometryCache = new IdentityHashMap<>();
    /**
     * Date used to filter features and movement data and passed to the renderers; it is part of
     * every cache key.
     */
    private CalendarDate.Fixed date = CalendarDate.NOW;
    /**
     * Parameters of the last accepted view; refreshLastView replays them, and null means nothing
     * has been drawn yet or the layer is disposed.
     */
    private ViewRequest lastView;
    /**
     * Volatile because dispose may run off the FX thread while queued view updates later check it.
     */
    private volatile boolean disposed = false;

    @Deprecated
    public GeoVector3DLayer(DataSource.ThatCanCreateALayer source) throws JSONException {
        this(new GeoVectorLayer(source));
    }

    public GeoVector3DLayer(DataSource.ThatCanCreateALayer source, Supplier<Stream<Feature>> featureSource) throws JSONException {
        this(new GeoVectorLayer(source, featureSource));
    }

    public GeoVector3DLayer(DataSource.ThatCanCreateALayer source, ParsePublisher.FeaturePublisher featurePublisher) throws JSONException {
        this(new GeoVectorLayer(source, featurePublisher));
    }

    /**
     * Takes the layer name and starting opacity from the wrapped layer; a null featureLayer fails
     * here with a NullPointerException.
     */
    public GeoVector3DLayer(GeoVectorLayer featureLayer) {
        super(Objects.requireNonNull(featureLayer).name());
        this.featureLayer = featureLayer;
        opacity(featureLayer.source().opacity());
    }

    public DataSource.ThatCanCreateALayer source() {
        return featureLayer.source();
    }

    public GeoVectorLayer getFeatureLayer() {
        return featureLayer;
    }

    public CalendarDate.Fixed getDate() {
        return date;
    }

    /**
     * A null date means now. Note that updateForView overwrites date from the map's
     * DisplayPosition whenever one exists, so the value set here only lasts while the map has
     * none.
     */
    public void setDate(CalendarDate date) {
        this.date = date == null ? CalendarDate.NOW : date.toFixedDate();
        refreshLastView();
    }

    public double opacity() {
        return getRoot().getOpacity();
    }

    /**
     * Clamped to 0..1 and applied to the root, so it fades every node of the layer together.
     */
    public void opacity(double opacity) {
        getRoot().setOpacity(Math.max(0d, Math.min(1d, opacity)));
    }

    public Collection<Feature> features() {
        return featureLayer.features();
    }

    public void features(BiConsumer<Long, Collection<Feature>> progressCallback,
                         Consumer<Collection<Feature>> completionCallback,
                         long maxRecords) {
        featureLayer.features(progressCallback, completionCallback, maxRecords);
    }

    /**
     * Goes through refresh rather than only re-rendering, because cached nodes would otherwise be
     * reused for the old features' locations.
     */
    public void features(List<Feature> features) {
        featureLayer.features(features);
        refresh();
    }

    public void addStyle(Style style) {
        featureLayer.addStyle(style);
        refresh();
    }

    public void removeStyle(Style style) {
        featureLayer.removeStyle(style);
        refresh();
    }

    public void clearStyles() {
        featureLayer.clearStyles();
        refresh();
    }

    public Optional<Project> getProject() {
        return featureLayer.getProject();
    }

    public void setProject(Project project) {
        featureLayer.setProject(project);
    }

    public Optional<Feature> select(Coordinate selection, DisplayPosition displayPosition) {
        return featureLayer.select(selection, displayPosition);
    }

    /**
     * Before layout the node's width and height can be 0, so layout bounds are tried next; if both
     * are still empty the update is skipped.
     */
    public void updateForView(Display3D map, double groundY) {
        if (map == null)
            return;

        Display3D.GeoCoordinate center = map.getViewCenter();
        double viewportWidth = map.getWidth() > 0d ? map.getWidth() : map.getLayoutBounds().getWidth();
        double viewportHeight = map.getHeight() > 0d ? map.getHeight() : map.getLayoutBounds().getHeight();
        if (viewportWidth <= 0d || viewportHeight <= 0d)
            return;

        // Meters per pixel is asked of the map for the current viewport height.
        updateForView(map, center.latDeg(), center.lonDeg(),
                map.getMetersPerPixel(viewportHeight),
                viewportWidth, viewportHeight, groundY);
    }

    /**
     * Invalid input or a disposed layer is ignored silently, and lastView is left as it was.
     */
    public void updateForView(Display3D map,
                              double centerLatDeg,
                              double centerLonDeg,
                              double metersPerPixel,
                              double viewportWidth,
                              double viewportHeight,
                              double groundY) {
        if (disposed || map == null || metersPerPixel <= 0d || viewportWidth <= 0d || viewportHeight <= 0d)
            return;

        // Scene graph and cache changes must happen on the FX thread, so calls from elsewhere
        // re-post themselves with the same arguments and return.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateForView(map, centerLatDeg, centerLonDeg, metersPerPixel,
                    viewportWidth, viewportHeight, groundY));
            return;
        }

        // Saved before the empty-features check so that the loading completion below can replay
        // this exact view.
        this.lastView = new ViewRequest(map, centerLatDeg, centerLonDeg, metersPerPixel,
                viewportWidth, viewportHeight, groundY);

        // The map's display position wins over setDate; without one, the date already held is
        // kept.
        DisplayPosition displayPosition = map.getDisplayPosition();
        if (displayPosition != null)
            this.date = displayPosition.getCalendarDate().toFixedDate();

        Collection<Feature> loadedFeatures = featureLayer.loadedFeatures();
        // Loading is asked for with no record limit and an empty progress callback; only the
        // completion matters, and it re-renders through refreshLastView on the FX thread.
        if (loadedFeatures.isEmpty()) {
            // Nothing loaded yet: start loading and re-render the last view once complete.
            featureLayer.features((recordCount, partialFeatures) -> { },
                    completedFeatures -> Platform.runLater(this::refreshLastView),
                    Long.MAX_VALUE);
            // Clears nodes from any earlier render while the features load.
            getRoot().getChildren().clear();
            return;
        }

        renderVisibleFeatures(loadedFeatures, lastView);
    }

    /**
     * The cache key only covers style, route width and date, so new features or styles need the cache
     * emptied for every node to be rebuilt.
     */
    public void refresh() {
        Runnable refresh = () -> {
            geometryCache.clear();
            getRoot().getChildren().clear();
            refreshLastView();
        };
        if (Platform.isFxApplicationThread())
            refresh.run();
        else
            Platform.runLater(refresh);
    }

    /**
     * Sets the flag first so that queued updates and refreshes become no-ops, then empties the
     * cache and scene.
     */
    public void dispose() {
        disposed = true;
        lastView = null;

        Runnable clear = () -> {
            geometryCache.clear();
            getRoot().getChildren().clear();
        };
        if (Platform.isFxApplicationThread()) {
            clear.run();
        } else {
            // Platform.runLater throws IllegalStateException when the FX toolkit is not running;
            // in that case the clear runs directly on the calling thread.
            try {
                Platform.runLater(clear);
            } catch (IllegalStateException ex) {
                clear.run();
            }
        }
    }

    /**
     * Goes through updateForView, so it also re-posts to the FX thread and reads the date from the
     * display position again.
     */
    private void refreshLastView() {
        if (disposed || lastView == null)
            return;
        ViewRequest view = lastView;
        updateForView(view.map, view.centerLatDeg, view.centerLonDeg,
                view.metersPerPixel, view.viewportWidth, view.viewportHeight, view.groundY);
    }

    /**
     * Builds the full child list in one pass and swaps it in with setAll, so the root never shows
     * a half-built frame.
     */
    private void renderVisibleFeatures(Collection<Feature> features, ViewRequest view) {
        Display3D.GroundBounds visibleBounds = visibleBounds(view);

        List<Node> visibleNodes = new ArrayList<>();
        // Identity set of locations drawn this pass; it removes duplicates and also decides which
        // cache entries survive the prune below.
        Set<Location> visibleLocations = Collections.newSetFromMap(new IdentityHashMap<>());

        visible:
        for (Feature feature : features) {
            if (feature == null || feature.geometry == null || feature.geometry.isEmpty())
                continue;
            // Features with no time range are shown on every date.
            if (feature.when != null && !feature.when.existsOn(date))
                continue;

            // Resolved once per feature, so every location of a feature shares one style and one
            // key.
            StyleSnapshot style = StyleSnapshot.from(featureLayer.styleForFeature(feature));
            for (Location location : feature.geometry) {
                // The cache key and duplicate check use the original location, while node building
                // and culling use the resolved one.
                Location renderLocation = renderLocation(location);
                if (renderLocation == null || !isVisible(renderLocation, visibleBounds))
                    continue;
                // A location instance shared by several features is drawn once, with the style of
                // the first feature that reaches it.
                if (!visibleLocations.add(location))
                    continue;

                CachedGeometry cached = geometryCache.get(location);
                // Only paths depend on zoom. For example, a 2 px stroke gives 20 m at 10 m/px and
                // 10 m at 5 m/px, so a path's key changes and it is rebuilt after each zoom, while
                // regions and points use width 0 and are rebuilt only on style or date change.
                float routeWidth = renderLocation instanceof Path
                        ? routeWidthMeters(style, view.metersPerPixel)
                        : 0f;
                GeometryStyleKey styleKey = new GeometryStyleKey(style, routeWidth, date);

                if (cached == null || !cached.styleKey.equals(styleKey)) {
                    Group node = createGeometryNode(feature, renderLocation, style, routeWidth, view);
                    // A location that cannot be built is skipped and not cached, but it stays in
                    // visibleLocations.
                    if (node == null)
                        continue;
                    // Anything that is neither a Region nor a Path is drawn as a sphere by
                    // createGeometryNode, so only those nodes need rescaling.
                    boolean point = !(renderLocation instanceof Region) && !(renderLocation instanceof Path);
                    cached = new CachedGeometry(node, styleKey, point);
                    geometryCache.put(location, cached);
                }

                // Cached points are rescaled even when reused, because their meter size depends on
                // the current zoom.
                if (cached.point)
                    updatePointScale(cached.node, view.metersPerPixel);

                // Level-of-detail state is refreshed for reused nodes as well as new ones, since
                // it depends on the map's current view.
                LOD.updateSubtree(cached.node, view.map);
                LODGround.updateSubtree(cached.node, view.map);
                visibleNodes.add(cached.node);
                // The labeled break leaves both loops, so no feature after the cap is looked at
                // this pass.
                if (visibleNodes.size() >= MAX_VISIBLE_GEOMETRIES)
                    break visible;
            }
        }

        // Drop cached geometry that is no longer in view.
        geometryCache.keySet().removeIf(location -> !visibleLocations.contains(location));
        getRoot().getChildren().setAll(visibleNodes);
    }

    /**
     * Regions and paths are rendered in local coordinates and then placed at their center on the
     * ground; other locations become sphere markers. Every returned node carries the feature as
     * user data.
     */
    private Group createGeometryNode(Feature feature,
                                     Location location,
                                     StyleSnapshot style,
                                     float routeWidth,
                                     ViewRequest view) {
        Node localNode;
        Coordinate center;
        if (location instanceof Region region) {
            // Fill and border come from the style snapshot; the same border opacity is passed for
            // all three border opacity arguments.
            Territory3DRenderer renderer = new Territory3DRenderer(style.fillColor)
                    .height(VECTOR_HEIGHT_METERS)
                    .elevation(VECTOR_ELEVATION_METERS)
                    .opacity(style.fillOpacity)
                    .border(style.dashed ? Renderer3D.BorderType.DASHED : Renderer3D.BorderType.SOLID)
                    .borderColor(style.borderColor)
                    .borderOpacity(style.borderOpacity, style.borderOpacity, style.borderOpacity)
                    .forceUnlitFillMaterials(true);
            localNode = renderer.render(region, date);
            center = region.getCenter();
        } else if (location instanceof Path path) {
            // Paths get no material and use the border colour, width, height and elevation given
            // here.
            Route3DRenderer renderer = new Route3DRenderer(
                    (Material) null,
                    style.borderColor,
                    routeWidth,
                    VECTOR_HEIGHT_METERS,
                    VECTOR_ELEVATION_METERS);
            localNode = renderer.render(path, date);
            center = path.getCenter();
        } else if (location instanceof Coordinate coordinate) {
            Group point = createPointNode(coordinate, style, view);
            point.setUserData(feature);
            return point;
        } else {
            // A location of any other kind is drawn as a point at its center, or not at all when
            // it has none.
            Coordinate coordinate = location.getCenter();
            if (coordinate == null)
                return null;
            Group point = createPointNode(coordinate, style, view);
            point.setUserData(feature);
            return point;
        }

        // NOWHERE is compared by reference, like the null check.
        if (localNode == null || center == null || center == Coordinate.NOWHERE)
            return null;

        // Coordinate fields are converted with Math.toDegrees before placing, because
        // placeAtLatLon takes degrees.
        Group placed = view.map.placeAtLatLon(localNode,
                Math.toDegrees(center.latitude),
                Math.toDegrees(center.longitude),
                view.groundY);
        // The route renderer gets no opacity of its own, so the path's group takes the border
        // opacity; regions already applied their opacities inside the renderer.
        placed.setOpacity(location instanceof Path ? style.borderOpacity : 1.0);
        placed.setUserData(feature);
        return placed;
    }

    private Group createPointNode(Coordinate coordinate, StyleSnapshot style, ViewRequest view) {
        // Built with radius 1 so that scale equals the radius in meters; 12 is the sphere's
        // division count.
        Sphere marker = new Sphere(1.0, 12);
        marker.setMaterial(new PhongMaterial(toFxColor(style.borderColor, style.borderOpacity)));
        // Depth test is off so the marker is not hidden by geometry in front of it.
        marker.setDepthTest(DepthTest.DISABLE);
        // The property tag is how updatePointScale finds the sphere inside the placed group.
        marker.getProperties().put(PointMarker.PROPERTY, Boolean.TRUE);

        // Lifted by the same elevation as the vector slabs.
        Group placed = view.map.placeAtLatLon(marker,
                Math.toDegrees(coordinate.latitude),
                Math.toDegrees(coordinate.longitude),
                view.groundY + VECTOR_ELEVATION_METERS);
        updatePointScale(placed, view.metersPerPixel);
        return placed;
    }

    /**
     * Only direct children carrying the marker tag are scaled. At 10 m/px the radius is 30 m,
     * about 3 px on screen; at 0.1 m/px the 0.3 m result is raised to the 0.5 m floor.
     */
    private void updatePointScale(Group node, double metersPerPixel) {
        double radiusMeters = Math.max(0.5d, metersPerPixel * POINT_RADIUS_PIXELS);
        for (Node child : node.getChildren()) {
            if (Boolean.TRUE.equals(child.getProperties().get(PointMarker.PROPERTY))) {
                child.setScaleX(radiusMeters);
                child.setScaleY(radiusMeters);
                child.setScaleZ(radiusMeters);
            }
        }
    }

    /**
     * Returns null to hide the entry, and the caller then skips it; any other location is drawn as
     * it is.
     */
    private Location renderLocation(Location location) {
        // Movement data is only drawn on the date it applies to.
        if (location instanceof MovementData movement)
            return date.equals(movement.date()) ? movement.location() : null;
        return location;
    }

    /**
     * Prefers the map's own ground rectangle for this viewport; when the map returns null, it
     * builds a rectangle around the projected center.
     */
    private Display3D.GroundBounds visibleBounds(ViewRequest view) {
        Display3D.GroundBounds bounds = view.map.getVisibleGroundBounds(
                view.groundY,
                view.viewportWidth,
                view.viewportHeight);
        if (bounds != null)
            return bounds;

        Point2D center = Display3D.WebMercator.project(view.centerLatDeg, view.centerLonDeg);
        // For example, at 10 m/px an 800 px wide viewport gives a half width of 4000 m on each
        // side of the center.
        double halfWidth = view.metersPerPixel * view.viewportWidth * 0.5;
        double halfHeight = view.metersPerPixel * view.viewportHeight * 0.5;
        return new Display3D.GroundBounds(
                center.getX() - halfWidth,
                center.getY() - halfHeight,
                center.getX() + halfWidth,
                center.getY() + halfHeight);
    }

    /**
     * Locations with bounds are kept when their projected box overlaps the view; coordinates and
     * bound-less locations are tested as single points.
     */
    static boolean isVisible(Location location, Display3D.GroundBounds visibleBounds) {
        if (location instanceof Coordinate coordinate)
            return isVisible(coordinate, visibleBounds);

        CoordinateBounds bounds;
        // A location that cannot report bounds is tested by its center instead.
        try {
            bounds = location.getBounds();
        } catch (UnsupportedOperationException ex) {
            return isVisible(location.getCenter(), visibleBounds);
        }
        if (bounds == null)
            return false;

        Point2D southWest = Display3D.WebMercator.project(
                Math.toDegrees(bounds.southLatitude),
                Math.toDegrees(bounds.westLongitude));
        Point2D northEast = Display3D.WebMercator.project(
                Math.toDegrees(bounds.northLatitude),
                Math.toDegrees(bounds.eastLongitude));

        // Min and max are taken on each axis, so the test holds whichever way the projection
        // orders north and south; the projection's Y is treated as ground Z.
        double minX = Math.min(southWest.getX(), northEast.getX());
        double maxX = Math.max(southWest.getX(), northEast.getX());
        double minZ = Math.min(southWest.getY(), northEast.getY());
        double maxZ = Math.max(southWest.getY(), northEast.getY());
        // Overlap test on both axes; a box that only touches the view edge counts as visible.
        return maxX >= visibleBounds.minX()
                && minX <= visibleBounds.maxX()
                && maxZ >= visibleBounds.minZ()
                && minZ <= visibleBounds.maxZ();
    }

    /**
     * Missing, NOWHERE or non-finite coordinates are never visible; the bounds test is inclusive.
     */
    private static boolean isVisible(Coordinate coordinate, Display3D.GroundBounds visibleBounds) {
        if (coordinate == null || coordinate == Coordinate.NOWHERE
                || !Double.isFinite(coordinate.latitude) || !Double.isFinite(coordinate.longitude))
            return false;
        Point2D point = Display3D.WebMercator.project(
                Math.toDegrees(coordinate.latitude),
                Math.toDegrees(coordinate.longitude));
        return point.getX() >= visibleBounds.minX() && point.getX() <= visibleBounds.maxX()
                && point.getY() >= visibleBounds.minZ() && point.getY() <= visibleBounds.maxZ();
    }

    /**
     * Stroke pixels times meters per pixel, clamped. A 2 px stroke at 0.1 m/px gives 0.2, raised
     * to 1 m; at 100000 m/px it gives 200000, lowered to 100000 m.
     */
    private float routeWidthMeters(StyleSnapshot style, double metersPerPixel) {
        return (float) Math.max(MIN_ROUTE_WIDTH_METERS,
                Math.min(MAX_ROUTE_WIDTH_METERS, style.strokeWidthPixels * metersPerPixel));
    }

    /**
     * Only RGB is copied; the alpha channel is dropped because opacities are carried separately in
     * the snapshot.
     */
    private static Color toRRColor(java.awt.Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Opacity is clamped to 0..1 before it becomes the alpha.
     */
    private static javafx.scene.paint.Color toFxColor(Color color, float opacity) {
        return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(0d, Math.min(1d, opacity)));
    }

    /**
     * Holds all arguments of the main updateForView, so a view can be replayed exactly.
     */
    private record ViewRequest(Display3D map,
                               double centerLatDeg,
                               double centerLonDeg,
                               double metersPerPixel,
                               double viewportWidth,
                               double viewportHeight,
                               double groundY) {
    }

    /**
     * The point flag, fixed when the node is built, decides whether later passes rescale it.
     */
    private record CachedGeometry(Group node, GeometryStyleKey styleKey, boolean point) {
    }

    /**
     * Value equality over the record fields decides whether a cached node can be reused; any
     * change in style, route width or date forces a rebuild.
     */
    private record GeometryStyleKey(StyleSnapshot style, float routeWidthMeters, CalendarDate.Fixed date) {
    }

    /**
     * A fixed copy of the drawing values taken from a Style, giving the cache key value equality
     * and keeping later Style changes from altering a key already stored.
     */
    private record StyleSnapshot(Color borderColor,
                                 Color fillColor,
                                 float borderOpacity,
                                 float fillOpacity,
                                 float strokeWidthPixels,
                                 boolean dashed) {

        private static StyleSnapshot from(Style style) {
            Stroke stroke = style.border_stroke;
            // A stroke that is not a BasicStroke is treated as a solid 2 px line.
            BasicStroke basicStroke = stroke instanceof BasicStroke bs
                    ? bs
                    : new BasicStroke(2f);
            float borderOpacity = style.border_alpha == null ? 1f : style.border_alpha.getAlpha();
            // Unfilled shapes still get a faint 0.05 fill; filled ones default to 0.5 when no fill
            // alpha is set.
            float fillOpacity = style.fillInterior
                    ? (style.fill_alpha == null ? 0.5f : style.fill_alpha.getAlpha())
                    : 0.05f;
            // Falls back to the border colour when the interior is unfilled or has no fill colour,
            // so the faint fill uses the border hue.
            java.awt.Color fillColor = style.fillInterior && style.fill_color != null
                    ? style.fill_color
                    : style.border_color;

            return new StyleSnapshot(
                    toRRColor(style.border_color),
                    toRRColor(fillColor),
                    borderOpacity,
                    fillOpacity,
                    basicStroke.getLineWidth(),
                    basicStroke.getDashArray() != null);
        }
    }

    /**
     * Holds only the key for the node property that marks point spheres.
     */
    private static class PointMarker {
        private static final String PROPERTY = "geoVector3DPointMarker";
    }

}
