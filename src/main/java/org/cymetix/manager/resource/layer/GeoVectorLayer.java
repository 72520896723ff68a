/*
 * Builds a map layer from a data source's features and paints them onto a Graphics2D. The features
 * are loaded once and lazily, in one of three ways: from a supplier on a virtual thread, from a
 * publisher subscription that appends batches as they arrive, or handed in directly. Painting or
 * reading the features starts the load, and completion callbacks queued meanwhile run when it
 * ends; paint asks for a repaint once data exists. Rendering dispatches each item by geometry
 * type, using the first stored style and scaling alpha by the source's opacity.
 */
package org.cymetix.manager.resource.layer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.world.Project;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.LabelAssistant;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.route.relationship.RouteRenderer;

public class GeoVectorLayer extends Layer {
    private static final Logger log = Logger.getLogger(GeoVectorLayer.class.getName());

    ////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //

    private DataSource.ThatCanCreateALayer source;
    /**
     * Read once, in full, on a virtual thread by createFeatures; null unless the supplier
     * constructor was used.
     */
    private Supplier<Stream<Feature>> featuresource;
    /**
     * Subscribed to by the first createFeatures call; its batches are appended to features as they
     * arrive.
     */
    private ParsePublisher.FeaturePublisher featurepublisher;

    /**
     * Creates a layer without a feature source; features must be supplied through {@link #features(List)}.
     */
    @Deprecated
    public GeoVectorLayer(DataSource.ThatCanCreateALayer source) throws JSONException {
        this.source = source;
        initFromJSON(source.metadata());
    }

    public GeoVectorLayer(DataSource.ThatCanCreateALayer source, Supplier<Stream<Feature>> featuresource) throws JSONException {
        this.source = source;
        this.featuresource = featuresource;
        initFromJSON(source.metadata());
    }
    public GeoVectorLayer(DataSource.ThatCanCreateALayer source, ParsePublisher.FeaturePublisher featurepublisher) throws JSONException {
        this.source = source;
        this.featurepublisher = featurepublisher;
        initFromJSON(source.metadata());
    }

    /**
     * If the key is missing or holds "default", styles stays empty and styleForFeature falls back
     * to Style.BasicStyle. Otherwise every static Style constant whose name matches
     * case-insensitively is added, and each addStyle call rewrites the "style" entry in the source
     * metadata. A non-string "style" value makes getString throw.
     */
    protected final void initFromJSON(JsonObject metadata) throws JSONException {
        if (! metadata.containsKey("style")) {
            return;
        }
        String match = metadata.getString("style");
        if (match.equals("default")) {
            return;
        }
        // Look up the named style among the static Style constants
        Arrays.stream(Style.class.getDeclaredFields())
                .filter(f->Modifier.isStatic(f.getModifiers()))
                .map(f->{
                    try {
                        // A static field is read with a null receiver; an inaccessible field
                        // yields null, which the instanceof filter below then drops.
                        return f.get(null);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                })
                .filter(o-> o instanceof Style)
                .map(o->(Style)o)
                .filter(style-> style.name.equalsIgnoreCase(match)).forEach(style->addStyle(style));
    }

    /**
     * Loaded once when the class initializes and shared by all layers that have neither a project
     * nor an icon annotation.
     */
    private static BufferedImage defaultIcon = Source.getIcon("/org/cymetix/manager/palette/iconset3/164.png");

    /**
     * Order of precedence: the linked project's icon, then the Icon annotation on the source's
     * class, then the shared default.
     */
    public ImageIcon icon() {
        if (linkedProject.isPresent()) {
            return new ImageIcon(linkedProject.get().getIcon());
        } else if (source.getClass().getAnnotation(DataSource.Icon.class) != null) {
            return new ImageIcon(Source.getIcon(source.getClass().getAnnotation(DataSource.Icon.class).value()));
        } else {
            return new ImageIcon(defaultIcon);
        }
    }

    public DataSource.ThatCanCreateALayer source() {
        return source;
    }

    public ImageIcon thumbnail() {
        return null;
    }

    public ImageIcon thumbnail(WebSite.DownloadedImageListener listener) {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Status
    //

    /**
     * Contains most recent status update. Blank if there are no messages.
     */
    private String status = "";
    public String status() {
        return status;
    }

    /**
     * We can override the icon if we have a linked project.
     */
    private Optional<Project> linkedProject = Optional.empty();
    public Optional<Project> getProject() {
        return linkedProject;
    }
    /**
     * Passing null clears the link, so icon() falls back to the annotation or the default.
     */
    public void setProject(Project p) {
        linkedProject = Optional.ofNullable(p);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Display
    //

    /**
     * Parsed data from source
     */
    private volatile List<Feature> features = List.of();
    /**
     * Stays true from the start of a load until it finishes or fails; further requests made
     * meanwhile only queue their callbacks.
     */
    private volatile boolean featuresBeingCreated = false;
    /**
     * Once true, createFeatures never loads again.
     */
    private volatile boolean featuresWereCreated = false;
    /**
     * Drained by notifyFeatureCreationComplete; callbacks are queued here while a load is running.
     */
    private final Queue<Runnable> featureCompletionCallbacks = new ConcurrentLinkedQueue<>();

    /**
     * Returns the current set of loaded features.
     * May be empty while the features are still being created.
     */
    public Collection<Feature> features() {
        // No record cap and no-op callbacks. The returned list may be empty or, with a publisher,
        // still growing.
        if (features.isEmpty()) {
            // Start creation lazily when caller needs data immediately.
            createFeatures((recordcount) -> {}, () -> {}, Long.MAX_VALUE);
        }
        return features;
    }

    /**
     * Starts feature creation if no features are loaded yet, reporting progress and completion to the callbacks.
     */
    public void features(BiConsumer<Long, Collection<Feature>> progresscallback, Consumer<Collection<Feature>> completioncallback, long maxrecords) {
        // Nothing is called when features already exist. The completion callback fires only if the
        // load produced at least one feature, so a failed or empty load never reaches it.
        if (features.isEmpty()) {
            createFeatures(
                    (recordcount) -> progresscallback.accept(recordcount, features()),
                    () -> {
                        if (! features.isEmpty())
                            completioncallback.accept(features());
                    },
                    maxrecords
            );
        }
    }

    /**
     * Use to set loaded features directly.
     * @param features
     */
    public void features(List<Feature> features) {
        // Marking the data as created makes any later createFeatures call return early instead of
        // loading over this list.
        this.features = features;
        featuresBeingCreated = false;
        featuresWereCreated = true;
    }

    Collection<Feature> loadedFeatures() {
        // Hides partial results: while a publisher is still appending, this returns an empty list
        // rather than the growing one.
        return featuresWereCreated ? features : List.of();
    }

    private void createFeatures(Consumer<Long> progresscallback, Runnable completioncallback, long maxrecords) {
        // The guards run in this order: a load in progress only queues the callback; a finished
        // load returns without running it; the world-loading check returns without changing any
        // state, so a later call can try again.
        if (featuresBeingCreated) {
            featureCompletionCallbacks.add(completioncallback);
            // If creation already finished, flush callbacks immediately.
            if (featuresWereCreated) {
                notifyFeatureCreationComplete();
            }
            return;
        }
        if (featuresWereCreated) {
            return;
        }

        // if we are starting while a world is loading and the source needs a loaded world, stop here
        if (WorldPersistence.isAnyWorldLoading() && 
                ( (source() instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && dsl.layout() != null && dsl.layout().requiresLoadedWorld()) || 
                  (source() instanceof DataSource.ThatRequiresLoadedWorld))) {
            return;
        }

        // The callback is queued and the flag is set before any work starts, so the code that
        // finishes the load is sure to find the callback.
        featureCompletionCallbacks.add(completioncallback);
        featuresBeingCreated = true;
        
        if (featurepublisher != null) {
            // A copy-on-write list lets readers such as render iterate a stable snapshot while
            // onNext appends batches.
            features = new CopyOnWriteArrayList<>();
            featurepublisher.maxrecords(maxrecords);
            featurepublisher.subscribe(new ParsePublisher.FeatureParseSubscriber() {
                @Override
                public void onNext(Stream<Feature> stream) {
                    features.addAll(stream.toList());
                    progresscallback.accept(featurepublisher.records());
                }

                @Override
                public void onComplete() {
                    // Both flags are updated before the callbacks run, so a callback that reads
                    // the features sees the load as complete.
                    featuresWereCreated = true;
                    featuresBeingCreated = false;
                    notifyFeatureCreationComplete();
                }

                @Override
                public void onError(Throwable ex) {
                    // featuresWereCreated stays false, so a later call starts a new load; queued
                    // callbacks still run.
                    super.onError(ex);
                    featuresBeingCreated = false;
                    notifyFeatureCreationComplete();
                }
            });
            featurepublisher.start();
        }

        // With the deprecated constructor neither branch runs, and features arrive only through
        // features(List).
        if (featuresource != null) {
            Thread.ofVirtual().start(()->{
                log.info(()-> "Start background thread to create features for " + source().name() + "...");
                try {
                    // The whole unmodifiable list is published in a single write to the volatile
                    // field; no reader sees a half-built list.
                    features = featuresource.get().toList();
                    featuresWereCreated = true;
                } catch (RuntimeException ex) {
                    log.log(Level.WARNING, "Could not create features for " + source().name() + ".", ex);
                }
                featuresBeingCreated = false;
                log.info(()-> "Finish background thread to create " + (features != null?features.size():"no") + " features for " + source().name() + ". Now sending notifications");
                notifyFeatureCreationComplete();
            });
        }
    }

    private void notifyFeatureCreationComplete() {
        Runnable callback;
        // Polls until the queue is empty, so callbacks added during the drain also run, and each
        // one runs exactly once.
        while ((callback = featureCompletionCallbacks.poll()) != null) {
            try {
                callback.run();
            } catch (RuntimeException ex) {
                // A failing callback is logged so the rest still run.
                log.log(Level.WARNING, "Feature completion callback failed.", ex);
            }
        }
    }

    /**
     * Styles by name. Only the first one found is used for rendering and stored in the source metadata.
     */
    private HashMap<String, Style> styles = new HashMap<>();

    /**
     * A style with the same name replaces the old one. The metadata then records the first value
     * in HashMap iteration order, which need not be the style just added when several are stored.
     */
    public void addStyle(Style style) {
        styles.put(style.name, style);
        source().metadata(Json.createObjectBuilder(source().metadata()).add("style", styles.isEmpty() ? "default" : styles.values().iterator().next().name).build());
    }

    public void removeStyle(Style style) {
        // The two-argument remove deletes the entry only if the name currently maps to an equal
        // style.
        styles.remove(style.name, style);
        source().metadata(Json.createObjectBuilder(source().metadata()).add("style", styles.isEmpty() ? "default" : styles.values().iterator().next().name).build());
    }

    public void clearStyles() {
        styles.clear();
        // With the map now empty, the metadata gets "default", which initFromJSON treats as no
        // style.
        source().metadata(Json.createObjectBuilder(source().metadata()).add("style", styles.isEmpty() ? "default" : styles.values().iterator().next().name).build());
    }

    /**
     * Returns the first feature, in list order, whose geometry contains the point. A point feature
     * also matches when it lies closer than dp.getZoom() * 5.0 radians: with a zoom of 0.001,
     * anything within 0.005 radians. Plain Location items never match. Calling this before any
     * load has started begins one.
     */
    public Optional<Feature> select(Coordinate selection, DisplayPosition dp) {

        for (Object o : features()) {

            // Nested lists are skipped.
            if (o instanceof List) {
                continue;

            } else if (o instanceof Feature f) {
                for (Location l : f.geometry) {
                    if (l instanceof Region && ((Region)l).contains(selection)) {
                        return Optional.of(f);

                    } else if (l instanceof Path && ((Path)l).contains(selection)) {
                        return Optional.of(f);

                    } else if (l instanceof Coordinate && Projection.Equirectangular.getDistanceAsRadians((Coordinate)l, selection) < dp.getZoom() * 5.0) {
                        return Optional.of(f);
                    }
                }


            } else if (o instanceof Location) {
            }
        }
        return Optional.empty();
    }

    /**
     * Draw ourselves onto Graphics2D
     */
    public void paint(Graphics2D g, DisplayPosition dp, DeferredPaintListener listener) {

        // With no features, this pass draws nothing. Layouts needing external services never
        // trigger a load from painting; otherwise a load starts, and a repaint is queued on the
        // Swing event thread only if it yields features.
        if (features.isEmpty()) {
            if (source instanceof DataSource.ThatCanCreateFactoidsUsingALayout dsl && dsl.layout() != null && dsl.layout().requiresExternalServices()) {
                return;
            }
            createFeatures(complete->{}, ()->{
                if (! features.isEmpty()) {
                    SwingUtilities.invokeLater(()->listener.repaintNeeded());
                }
            }, Long.MAX_VALUE);
            return;
        }

        // Labels are collected into the LabelAssistant during render and drawn only after all
        // geometry, so they sit on top of it.
        MapGraphics map = new MapGraphics(dp, g, g.getClipBounds(), null, new LabelAssistant().adjustOpacity(false)).setOrigin(dp.getLocation());
        // render changes the composite for every item, so the caller's composite is saved here and
        // restored afterwards.
        Composite opacity = map.g.getComposite();
        render(features(), map);
        map.g.setComposite(opacity);

        map.la.draw(g);
    }

    /**
     * Recurses into nested lists, which inherit nothing from their parent. The current composite
     * must be an AlphaComposite, or the cast throws; it is restored when the loop ends.
     */
    private void render(Collection features, MapGraphics map) {
        AlphaComposite opacity = (AlphaComposite)map.g.getComposite();
        float datasourceopacity = (float) source.opacity();

        for (Object o : features) {
            Style style = styleForFeature(o);
            map.g.setPaint(style.border_color);
            map.g.setStroke(style.border_stroke);
            // Border alpha is scaled by the source's opacity: a style alpha of 0.8 with source
            // opacity 0.5 draws at 0.4.
            map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() * datasourceopacity));
            
            // Flatten nested collections so child geometry/features are rendered too.
            if (o instanceof List list) {
                render(list, map);

            } else if (o instanceof Feature f) {
                // A feature is skipped when it has no geometry or does not exist on the map's
                // date; a null when means it is always shown.
                if (f.geometry != null && ! f.geometry.isEmpty()
                        && (f.when == null || f.when.existsOn(map.getDate()))) {

                    // If features move, pass in all changing locations
                    if (f.geometry.get(0) instanceof MovementData) {
                        movementRenderer.render(f.geometry.stream().map(md->(MovementData)md).toList(), false, false, map);
                    }

                    for (Location l : f.geometry) {
                        render(l, map, style);
                    }

                    if (style.showNameLabel) {
                        String name = f.name();
                        // LabelZoom defaults to 1. A non-numeric value also falls
                        // back to 1.
                        int zoom;
                        try {
                            // A LabelZoom of "12" shows the name only at tile zoom level 12 or
                            // higher.
                            zoom = Integer.parseInt(f.properties.getPropertyIgnoreCase("LabelZoom", "1"));
                        } catch (NumberFormatException ex) {
                            zoom = 1;
                        }
                        // The label is anchored at the center of the first geometry entry; a null
                        // point skips the label.
                        Point p = map.getPointForCoordinate(f.geometry.get(0).getCenter());
                        if (p != null && name != null && map.dp.getZoomAsTileZoomLevel() >= zoom) {
                            // The label uses the composite saved at entry, scaled by source
                            // opacity, not the style's border alpha.
                            map.g.setComposite(opacity.derive(opacity.getAlpha() * datasourceopacity));
                            map.la.add(name, p.x, p.y, Renderer.NAMEFONT, style.border_color, false, 1000);
                        }
                    }

                }
            } else if (o instanceof Location) {
                render((Location)o, map, style);
            }
        }
        map.g.setComposite(opacity);
    }

    /**
     * Regions and paths go to the shared renderers with the style's scaled alpha; regions also
     * take its stroke. Coordinates and movement points are drawn as dots here.
     */
    private void render(Location location, MapGraphics map, Style style) {
        float datasourceopacity = (float) source.opacity();
        if (location instanceof Region region) {
            territoryRenderer
                    .opacityOverride(style.border_alpha.derive(style.border_alpha.getAlpha() * datasourceopacity))
                    .strokeOverride(style.border_stroke)
                    .render(region, false, map);

        } else if (location instanceof Path path) {
            routeRenderer
                    .opacityOverride(style.border_alpha.derive(style.border_alpha.getAlpha() * datasourceopacity))
                    .render(path, false, map);

        } else if (location instanceof Coordinate coordinate) {
            Point p = map.getPointForCoordinate(coordinate);
            if (p != null) {
                // Three concentric dots of increasing opacity
                map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() / 8 * datasourceopacity));
                map.g.fillOval(p.x - 12, p.y - 12, 25, 25);
                map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() / 4 * datasourceopacity));
                map.g.fillOval(p.x - 5, p.y - 5, 11, 11);
                map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() * datasourceopacity));
                map.g.fillOval(p.x - 2, p.y - 2, 5, 5);
            }

        } else if (location instanceof MovementData movement) {
            // A movement point is marked only on the exact calendar date it records; on other
            // dates nothing is drawn for it.
            if (map.dp.getCalendarDate().equals(movement.date())) {
                Point p = map.getPointForCoordinate(movement.location());
                if (p != null) {
                    // Three concentric dots of increasing opacity
                    map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() / 8 * datasourceopacity));
                    map.g.fillOval(p.x - 12, p.y - 12, 25, 25);
                    map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() / 4 * datasourceopacity));
                    map.g.fillOval(p.x - 5, p.y - 5, 11, 11);
                    map.g.setComposite(style.border_alpha.derive(style.border_alpha.getAlpha() * datasourceopacity));
                    map.g.fillOval(p.x - 2, p.y - 2, 5, 5);
                }
            }
        }
    }

    private final RouteRenderer routeRenderer = new RouteRenderer();
    private final TerritoryRenderer territoryRenderer = new TerritoryRenderer();
    private final Pattern3DRenderer structureRenderer = new Pattern3DRenderer();
    private final MovementRenderer movementRenderer = new MovementRenderer();

    /**
     * Returns the first stored style, or BasicStyle when none is stored. A DynamicStyle is one
     * shared instance reconfigured for each feature, so its fields must be read before the next
     * call, as render does right away.
     */
    Style styleForFeature(Object f) {
        if (styles.isEmpty())
            return Style.BasicStyle;
        Style style = styles.values().iterator().next();
        if (f instanceof Feature && style instanceof Style.DynamicStyle dynamic)
            dynamic.configure((Feature)f);
        return style;
    }
}
