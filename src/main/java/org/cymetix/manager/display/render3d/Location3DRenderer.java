/*
 * Builds JavaFX scene content for an object that has a place on a 3D globe: a floating icon, a
 * group of rendered 3D pattern elements, and a name label queued with a label assistant.
 * toObject3D builds a fixed Group at the location's center, with no per-view updates. render
 * builds a LocationNode that updateNode repositions, rescales and relabels for each ViewContext.
 * Zoom is measured as radians per screen pixel, and is also turned into a tile zoom level where -1
 * bounds mean unbounded. The fluent setters change this shared renderer, so they should be called
 * before nodes are rendered or updated.
 */
package org.cymetix.manager.display.render3d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Ellipse;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Scale;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.LabelAssistant;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render2d.ThresholdParameter;
import org.cymetix.manager.display.render3d.element3d.Model3DRenderer;
import org.cymetix.manager.display.render3d.util.TextureManagedLOD;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.structure.relationship.StructureData;

public class Location3DRenderer extends Renderer3D {

    private static final int DEFAULT_DETAIL_ZOOM_THRESHOLD = 17;
    /**
     * Height of the icon above the ground point, in the parent's units; it is applied as a
     * negative translateY because JavaFX's Y axis points down.
     */
    private static final double ICON_HOVER_METERS = 10.0;
    /**
     * Selection ellipse size in icon-image pixels; the billboard transform scales image pixels to
     * meters, so on screen the marker is about 50 × iconScale pixels wide.
     */
    private static final double SELECTION_WIDTH_PIXELS = 50;
    private static final double SELECTION_HEIGHT_PIXELS = 30;
    /**
     * Converts each BufferedImage to an FX Image at most once while it stays reachable; weak keys
     * let entries go with their image, and the synchronized wrapper lets render run off the FX
     * thread.
     */
    private static final Map<BufferedImage, Image> ICON_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One pattern renderer shared by every instance of this class.
     */
    private static final Pattern3DRenderer p3dr = new Pattern3DRenderer();

    /**
     * Largest radians per pixel at which shouldRender accepts an object; the label and scale
     * fields below are derived from it, and setZoomThreshold recomputes all of them.
     */
    private double zoomThreshold = 0.0010471975511965976;
    private int detailZoomThreshold = DEFAULT_DETAIL_ZOOM_THRESHOLD;
    private IconStrategy iconstrategy = IconStrategy.DYNACOLOR;

    /**
     * Icon scale factors keyed to fractions 0.4, 0.2 and 0.05 of zoomThreshold, going from 0.3 at
     * the largest bound to 1.0 below the smallest; the bounds are fixed numbers, so
     * setZoomThreshold must rebuild this.
     */
    private ThresholdParameter<Float> scale = new ThresholdParameter<>()
        .above(zoomThreshold * .4).valueIS(0.3f)
        .above(zoomThreshold * .2).valueIS(0.6f)
        .above(zoomThreshold * .05).valueIS(0.8f)
        .below(zoomThreshold * .05).valueIS(1.0f);
    private boolean showIcon = true;
    /**
     * Tile zoom bounds for the icon, inclusive; -1 leaves that side open.
     */
    private int showIconBelowZoom = -1;
    private int showIconAboveZoom = -1;
    /**
     * Linear fade window in tile zoom: full opacity at or below 19 and fully gone at 20, so tile
     * zoom 19.5 gives opacity 0.5.
     */
    private int iconFadeStartZoom = 19;
    private int iconFadeEndZoom = 20;

    private boolean showLabel = false;
    private int showLabelBelowZoom = -1;
    private int showLabelAboveZoom = -1;
    /**
     * Only label(int,int) sets this, so until then the label tile-zoom bounds are ignored and only
     * RenderPolicy decides.
     */
    private boolean useConfiguredLabelZoomRange = false;
    private boolean labelAppearsBig = false;
    /**
     * Multiplies label priority only when greater than 1; see queueLabel.
     */
    private int labelProminenceFactor = 1;

    /**
     * Radians-per-pixel limits handed to RenderPolicy for showing names; queueLabel also treats
     * anything coarser than a twentieth of labelAppearsZoom as faded.
     */
    private double labelAppearsZoom = zoomThreshold * 50;
    private double labelNoLongerAppearsZoom = zoomThreshold / 1000;

    public Location3DRenderer() {
    }

    public Location3DRenderer(double zoomThreshold) {
        setZoomThreshold(zoomThreshold);
    }

    /**
     * labelAppearsZoom must be set after setZoomThreshold, which would otherwise reset it to 50 ×
     * threshold; for example a factor of 2 gives 2 × threshold.
     */
    public Location3DRenderer(double zoomThreshold,
                              boolean showLabel,
                              double labelAppearsAtFactorOfZoomThreshold,
                              boolean labelAppearsBig) {
        setZoomThreshold(zoomThreshold);
        this.showLabel = showLabel;
        this.labelAppearsBig = labelAppearsBig;
        this.labelAppearsZoom = zoomThreshold * labelAppearsAtFactorOfZoomThreshold;
    }

    /**
     * Changes only the detail level; zoomThreshold and the label limits keep their defaults.
     */
    public Location3DRenderer(int detailZoomThreshold) {
        this.detailZoomThreshold = detailZoomThreshold;
    }

    public Location3DRenderer(IconStrategy strategy) {
        this.iconstrategy = strategy == null ? IconStrategy.DYNACOLOR : strategy;
    }

    public Location3DRenderer(int zoomBecomesVisible,
                              int zoomWhenLabelAppears) {
        this(zoomBecomesVisible, zoomWhenLabelAppears, false);
    }

    /**
     * Takes tile zoom levels and converts them to radians per pixel; this form always shows
     * labels, and it fixes the no-longer-appears limit at the conversion of level 30.
     */
    public Location3DRenderer(int zoomBecomesVisible,
                              int zoomWhenLabelAppears,
                              boolean labelAppearsBig) {
        setZoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(zoomBecomesVisible));
        showLabel = true;
        this.labelAppearsBig = labelAppearsBig;
        labelAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelAppears);
        labelNoLongerAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(30);
    }

    public Location3DRenderer(int zoomBecomesVisible,
                              int zoomWhenLabelAppears,
                              int zoomWhenLabelNoLongerAppears,
                              boolean labelAppearsBig) {
        setZoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(zoomBecomesVisible));
        showLabel = true;
        this.labelAppearsBig = labelAppearsBig;
        labelAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelAppears);
        labelNoLongerAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelNoLongerAppears);
    }

    public Location3DRenderer zoom(int zoom) {
        this.detailZoomThreshold = zoom;
        return this;
    }

    public Location3DRenderer icon(IconStrategy strategy) {
        this.iconstrategy = strategy == null ? IconStrategy.DYNACOLOR : strategy;
        return this;
    }

    /**
     * Validation runs before any field changes, so a rejected range leaves the strategy and bounds
     * as they were.
     */
    public Location3DRenderer icon(IconStrategy strategy, int showBelowZoom, int showAboveZoom) {
        validateZoomRange(showBelowZoom, showAboveZoom);
        icon(strategy);
        this.showIconBelowZoom = showBelowZoom;
        this.showIconAboveZoom = showAboveZoom;
        return this;
    }

    /**
     * Accepts (-1, -1) to turn fading off, or 1 ≤ start < end ≤ 20; a mixed pair such as (-1, 5)
     * fails the start ≥ 1 check. Requiring start < end keeps iconOpacityAtZoom from dividing by
     * zero.
     */
    public Location3DRenderer iconFade(int startZoom, int endZoom) {
        if ((startZoom != -1 || endZoom != -1) && (startZoom < 1 || endZoom > 20 || startZoom >= endZoom)) {
            throw new IllegalArgumentException("Icon fade must be increasing zooms 1-20 or (-1, -1)");
        }
        this.iconFadeStartZoom = startZoom;
        this.iconFadeEndZoom = endZoom;
        return this;
    }

    /**
     * Visible tile zooms run from showBelowZoom up to showAboveZoom inclusive, as isVisibleAtZoom
     * tests. The matching radians-per-pixel limits are moved one ulp outward; a -1 bound becomes
     * infinity or zero, so it puts no limit on RenderPolicy.
     */
    public Location3DRenderer label(int showBelowZoom, int showAboveZoom) {
        validateZoomRange(showBelowZoom, showAboveZoom);
        this.showLabel = true;
        this.showLabelBelowZoom = showBelowZoom;
        this.showLabelAboveZoom = showAboveZoom;
        this.useConfiguredLabelZoomRange = true;
        this.labelAppearsZoom = showBelowZoom == -1 ? Double.POSITIVE_INFINITY : Math.nextUp(DisplayPosition.getZoomFromTileZoomLevel(showBelowZoom));
        this.labelNoLongerAppearsZoom = showAboveZoom == -1 ? 0 : Math.nextDown(DisplayPosition.getZoomFromTileZoomLevel(showAboveZoom));
        return this;
    }

    /**
     * Only LocationData can be rendered; any other Location throws instead of returning null.
     */
    @Override
    public Node toObject3D(RRObject object, Location location, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry) {
        if (location instanceof LocationData locationData) {
            return toObject3D(object, locationData, appearance, date, controllerRegistry);
        }
        throw new IllegalArgumentException("Location3DRenderer can only render LocationData");
    }

    public final Node toObject3D(RRObject object, Location location, Appearance appearance, Consumer<Pattern3DController> controllerRegistry) {
        if (location instanceof LocationData locationData) {
            return toObject3D(object, locationData, appearance, CalendarDate.NOW, controllerRegistry);
        }
        throw new IllegalArgumentException("Location3DRenderer can only render LocationData");
    }

    /**
     * Package path that may force a pattern and builds plain model groups without texture-managed
     * LOD wrapping.
     */
    Node toObject3D(RRObject object, LocationData locationData, Appearance appearance, CalendarDate date, Pattern3D pattern3DOverride, Consumer<Pattern3DController> controllerRegistry) {
        return toObject3D(object, locationData, appearance, date, controllerRegistry, pattern3DOverride, false);
    }

    private Node toObject3D(RRObject object, LocationData locationData, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry) {
        return toObject3D(object, locationData, appearance, date, controllerRegistry, null, true);
    }

    /**
     * Returns null when the location has no usable center. Otherwise the root is named by the
     * object's reference spelling, and the icon goes in before the pattern. A non-NORMAL structure
     * condition is recorded in the root's properties. A pattern override wins over the
     * appearance's own pattern, and an empty pattern adds nothing because addPattern3D returns
     * early.
     */
    private Node toObject3D(RRObject object, LocationData locationData, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry, Pattern3D pattern3DOverride, boolean textureManagedModels) {
        Coordinate coordinate = locationData.getCenter();
        if (coordinate == null || coordinate == Coordinate.NOWHERE) {
            return null;
        }

        Group root = createRoot(coordinate);
        root.setId(object.name().getReferenceSpelling());
        createIconNode(object, date).ifPresent(root.getChildren()::add);

        if (appearance instanceof StructureData structure && structure.condition() != Condition.NORMAL) {
            root.getProperties().put("condition", structure.condition().name());
        }

        Pattern3D pattern3D = pattern3DOverride;
        if (pattern3D == null && appearance instanceof Appearance.HasPattern3DData patternData) {
            pattern3D = patternData.pattern3D();
        }
        if (pattern3D != null) {
            addPattern3D(root, pattern3D, appearance, object, coordinate, date, controllerRegistry, textureManagedModels, null);
        }

        return root;
    }

    @Override
    public LocationNode render(RRObject object, boolean isSelected, ViewContext view) {
        return render(object, isSelected, view, null, null);
    }

    LocationNode render(RRObject object, boolean isSelected, ViewContext view, Appearance appearanceOverride, Pattern3D pattern3DOverride) {
        return render(object, isSelected, view, appearanceOverride, pattern3DOverride, null);
    }

    /**
     * A freshly made Pattern3D is passed as the override so createPatternNode does not look up the
     * object's own pattern; the annotation is drawn with the given icon.
     */
    LocationNode renderAnnotation(RRObject object, boolean isSelected, ViewContext view, BufferedImage iconOverride) {
        return render(object, isSelected, view, null, new Pattern3D(), iconOverride);
    }

    /**
     * Returns null for a null object or view, an object failing shouldRender, or a node with no
     * icon, no pattern and no label to show. When labels are on, the node is kept even if it draws
     * nothing, so a name can still be queued. The icon override goes through the same image cache.
     */
    LocationNode render(RRObject object, boolean isSelected, ViewContext view, Appearance appearanceOverride, Pattern3D pattern3DOverride, BufferedImage iconOverride) {
        if (object == null || view == null) {
            return null;
        }
        if (!shouldRender(object, view)) {
            return null;
        }

        Appearance appearance = appearanceOverride != null ? appearanceOverride : object.stateOn(view.date()).appearance();
        Image icon = iconOverride == null ? getIcon(object, view.date()) : getIcon(iconOverride);
        Group patternNode = createPatternNode(object, appearance, view.date(), null, pattern3DOverride, view.preparationService());
        if (icon == null && patternNode == null && !showLabel) {
            return null;
        }

        LocationNode node = new LocationNode(this, object, isSelected, icon, patternNode);
        // Scene properties are only touched on the FX application thread; a node built on another
        // thread keeps default transforms and no label until updateNode is called for it.
        if (Platform.isFxApplicationThread()) {
            updateNode(node, view);
        }
        return node;
    }

    /**
     * The node's own renderer queues the label, so its settings apply even if this renderer
     * differs. Positioning happens before the label is queued.
     */
    public void updateNode(LocationNode node, ViewContext view) {
        if (node != null && view != null) {
            node.updateForView(view);
            node.renderer.queueLabel(node.getObject(), node.isSelected(), view);
        }
    }

    @Override
    public void update(Group node, RRObject object, boolean isSelected, ViewContext view) {
        if (node instanceof LocationNode locationNode) {
            updateNode(locationNode, view);
        }
    }

    /**
     * Needs a coordinate at the view's date and a view at least as zoomed in as the threshold; at
     * 2 × zoomThreshold radians per pixel this returns false.
     */
    public boolean shouldRender(RRObject object, ViewContext view) {
        Coordinate coordinate = getCoordinate(object, view.date());
        if (coordinate == null) {
            return false;
        }
        return view.radiansPerPixel() <= zoomThreshold;
    }

    public double getZoomThreshold() {
        return zoomThreshold;
    }

    public int getDetailZoomThreshold() {
        return detailZoomThreshold;
    }

    public Location3DRenderer showLabel(boolean show) {
        this.showLabel = show;
        return this;
    }

    public Location3DRenderer showIcon(boolean show) {
        this.showIcon = show;
        return this;
    }

    public Location3DRenderer labelAppearsBig(boolean big) {
        labelAppearsBig = big;
        return this;
    }

    public Location3DRenderer labelProminenceFactor(int factor) {
        labelProminenceFactor = factor;
        return this;
    }

    /**
     * Resets labelAppearsZoom to 50 × threshold and labelNoLongerAppearsZoom to threshold / 1000,
     * and rebuilds the icon scale steps.
     */
    private void setZoomThreshold(double zoomThreshold) {
        this.zoomThreshold = zoomThreshold;
        labelAppearsZoom = zoomThreshold * 50;
        labelNoLongerAppearsZoom = zoomThreshold / 1000;
        scale = new ThresholdParameter<>()
            .above(zoomThreshold * .4).valueIS(0.3f)
            .above(zoomThreshold * .2).valueIS(0.6f)
            .above(zoomThreshold * .05).valueIS(0.8f)
            .below(zoomThreshold * .05).valueIS(1.0f);
    }

    /**
     * NONE gives no icon, and NORMAL uses the type icon. SUBTYPE prefers the subtype icon and
     * falls back to the type icon. DYNACOLOR asks ObjectIcon3DAdapter for a per-object, per-date
     * icon. A missing type yields null rather than an exception.
     */
    private Image getIcon(RRObject object, CalendarDate date) {
        BufferedImage icon = switch (iconstrategy) {
            case NONE -> null;
            case NORMAL -> object.type() == null ? null : object.type().icon();
            case SUBTYPE -> object.subtype() != null && object.subtype().icon() != null
                ? object.subtype().icon()
                : (object.type() == null ? null : object.type().icon());
            case DYNACOLOR -> ObjectIcon3DAdapter.iconFor(object, date);
        };

        if (icon == null) {
            return null;
        }

        return getIcon(icon);
    }

    private Image getIcon(BufferedImage icon) {
        return ICON_CACHE.computeIfAbsent(icon, image -> SwingFXUtils.toFXImage(image, null));
    }

    /**
     * Centers the icon horizontally and puts its bottom 4 pixels below the anchor; a 32×32 icon
     * spans x −16..16 and y −28..4 before the group is lifted. No billboard transform is applied
     * here, so image pixels are scene units.
     */
    private Optional<Group> createIconNode(RRObject object, CalendarDate date) {
        Image icon = getIcon(object, date);
        if (icon == null) {
            return Optional.empty();
        }

        ImageView iconView = new ImageView(icon);
        iconView.setSmooth(true);
        iconView.setPreserveRatio(true);
        iconView.setX(-icon.getWidth() / 2.0);
        iconView.setY(-icon.getHeight() + 4);

        Group iconGroup = new Group(iconView);
        iconGroup.setTranslateY(-ICON_HOVER_METERS);
        return Optional.of(iconGroup);
    }

    private Group createPatternNode(RRObject object, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry) {
        return createPatternNode(object, appearance, date, controllerRegistry, null, null);
    }

    /**
     * Returns null when there is no pattern or coordinate, or when every element was filtered out;
     * models are always wrapped for texture-managed LOD on this path.
     */
    private Group createPatternNode(RRObject object, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry, Pattern3D patternOverride, RenderPreparationService preparationService) {
        Pattern3D pattern = patternOverride != null ? patternOverride : getPattern3D(object, date);
        if (pattern == null) {
            return null;
        }

        Coordinate coordinate = getCoordinate(object, date);
        if (coordinate == null) {
            return null;
        }

        Group root = new Group();
        addPattern3D(root, pattern, appearance, object, coordinate, date, controllerRegistry, true, preparationService);
        return root.getChildren().isEmpty() ? null : root;
    }

    /**
     * Builds the conditions each element sees: date, type and subtype short names, color,
     * structure condition and units context. Latitude and longitude are added as floats in
     * radians. One seed is drawn per call and shared by all elements of this object. Elements are
     * filtered, rendered by the shared pattern renderer and optionally wrapped. If none remain,
     * root is left unchanged.
     */
    private void addPattern3D(Group root, Pattern3D pattern3D, Appearance appearance, RRObject object, Coordinate coordinate, CalendarDate date, Consumer<Pattern3DController> controllerRegistry, boolean textureManagedModels, RenderPreparationService preparationService) {
        if (root == null || pattern3D == null || pattern3D.getElements() == null || pattern3D.getElements().isEmpty()) {
            return;
        }

        ExternalConditions externalConditions = new ExternalConditions()
            .date(date)
            .type(object.type().shortName())
            .subtype(object.subtype() == null ? null : object.subtype().shortName())
            .color(object.color());
        if (appearance instanceof StructureData structure) {
            externalConditions.property("condition", structure.condition().toString());
        }
        if (appearance instanceof UnitsData units) {
            UnitsRenderer.addContext(externalConditions, units, object, date);
        }
        List<? extends MemberTemplate> templates = appearance instanceof Appearance.HasArrangementData arrangement
            ? arrangement.templates()
            : null;
        long objectSeed = object.name().getRandomizer().nextLong();
        externalConditions.property("latitude", (float)coordinate.latitude)
            .property("longitude", (float)coordinate.longitude);

        Group patternGroup = new Group();
        pattern3D.getElements().stream()
            .filter(element -> shouldRenderPatternElement(pattern3D, element, externalConditions))
            .map(element -> {
                Group renderedElement = p3dr.render(element, externalConditions, controllerRegistry, preparationService, templates, objectSeed);
                return textureManagedModels ? textureManagedModel(element, renderedElement, externalConditions.type) : renderedElement;
            })
            .forEach(patternGroup.getChildren()::add);
        if (patternGroup.getChildren().isEmpty()) {
            return;
        }

        // Negating both Y and Z is a 180° turn about X, which keeps handedness while turning the
        // pattern's +Y into the scene's upward −Y.
        patternGroup.getTransforms().add(new Scale(1, -1, -1));
        markPointLit(patternGroup);
        root.getChildren().add(patternGroup);
    }

    /**
     * Only a Model element whose rendered group is a ModelGroup with a model file is wrapped, in a
     * TextureManagedLOD with the rendered group as level 0; any other element comes back
     * unchanged.
     */
    private Node textureManagedModel(Element3D element, Group renderedElement, String objectType) {
        if (element instanceof Model && renderedElement instanceof Model3DRenderer.ModelGroup modelGroup && modelGroup.modelFile() != null) {
            TextureManagedLOD modelLod = new TextureManagedLOD(modelGroup.modelFile(), objectType);
            modelLod.addLevel(renderedElement, 0);
            return modelLod;
        }
        return renderedElement;
    }

    /**
     * Reads the pattern from the object's state at the given date; a missing or empty pattern
     * gives null.
     */
    private Pattern3D getPattern3D(RRObject object, CalendarDate date) {
        Appearance appearance = object.stateOn(date).appearance();
        if (appearance instanceof Appearance.HasPattern3DData patternData) {
            Pattern3D pattern = patternData.pattern3D();
            if (pattern != null && !pattern.isEmpty()) {
                return pattern;
            }
        }
        return null;
    }

    /**
     * For a Building whose pattern has exactly two elements, one Model and one non-Model, only the
     * Model is drawn; [Model, Box] drops the Box, while [Model, Model] or any other type draws
     * every element.
     */
    private boolean shouldRenderPatternElement(Pattern3D pattern, Element3D element, ExternalConditions externalConditions) {
        boolean hasMultipleLOD = Objects.equals(externalConditions.type, "Building") &&
            pattern.getElements().size() == 2 &&
            ((pattern.getElements().get(0) instanceof Model && !(pattern.getElements().get(1) instanceof Model)) ||
                (pattern.getElements().get(1) instanceof Model && !(pattern.getElements().get(0) instanceof Model)));
        return !hasMultipleLOD || element instanceof Model;
    }

    /**
     * Maps Coordinate.NOWHERE to null so callers handle a single missing case.
     */
    private Coordinate getCoordinate(RRObject object, CalendarDate date) {
        if (object == null) {
            return null;
        }
        Coordinate coordinate = object.stateOn(date).coordinate();
        return coordinate == Coordinate.NOWHERE ? null : coordinate;
    }

    private float iconScale(double radiansPerPixel) {
        return scale.get(radiansPerPixel).floatValue();
    }

    /**
     * Needs showIcon, a tile zoom inside the icon bounds and a positive fade opacity; with the
     * default fade, tile zoom 20 gives opacity 0, so the icon is hidden.
     */
    boolean isIconVisibleAtZoom(double tileZoom) {
        return showIcon && isVisibleAtZoom(tileZoom, showIconBelowZoom, showIconAboveZoom) && iconOpacityAtZoom(tileZoom) > 0;
    }

    /**
     * Clamped linear ramp: with fade 19–20, tile zoom 18 gives 2, clamped to 1; 19.25 gives 0.75;
     * 21 gives −1, clamped to 0.
     */
    double iconOpacityAtZoom(double tileZoom) {
        if (iconFadeStartZoom == -1) {
            return 1;
        }
        return Math.max(0, Math.min(1, (iconFadeEndZoom - tileZoom) / (iconFadeEndZoom - iconFadeStartZoom)));
    }

    boolean isLabelVisibleAtZoom(double tileZoom) {
        return showLabel && (!useConfiguredLabelZoomRange || isVisibleAtZoom(tileZoom, showLabelBelowZoom, showLabelAboveZoom));
    }

    /**
     * Divides the world's circumference in pixels by the tile size and takes log base 2, so
     * halving radians per pixel adds one tile zoom level.
     */
    static double tileZoomFor(double radiansPerPixel) {
        double pixelsAroundWorld = (2 * Math.PI) / radiansPerPixel;
        return Math.log(pixelsAroundWorld / WorldMap3DLayer.TILE_SIZE_PX) / Math.log(2);
    }

    /**
     * Inclusive on both sides; -1 removes that side's limit.
     */
    private static boolean isVisibleAtZoom(double zoom, int below, int above) {
        return (below == -1 || zoom >= below) && (above == -1 || zoom <= above);
    }

    /**
     * Each bound must be -1 or 1–20, and two real bounds must not be inverted: (5, 3) throws, (-1,
     * 3) and (4, 4) pass.
     */
    private static void validateZoomRange(int below, int above) {
        if ((below != -1 && (below < 1 || below > 20)) ||
            (above != -1 && (above < 1 || above > 20)) ||
            (below != -1 && above != -1 && below > above)) {
            throw new IllegalArgumentException("Zoom bounds must be 1-20 or -1, with below <= above");
        }
    }

    /**
     * Skips the label when labels are off, no assistant exists, the tile zoom is outside the
     * configured range, RenderPolicy declines, the name is anonymous, or there is no coordinate.
     * Priority is (1 + high-fidelity state count), multiplied by factor × 1000 when the factor
     * exceeds 1: 3 states with factor 2 gives 4 × 2000 = 8000, and with factor 1 it gives 4. Big
     * labels use the big name font in darker red.
     */
    private void queueLabel(RRObject object, boolean isSelected, ViewContext view) {
        LabelAssistant labels = view.labelAssistant();
        if (!showLabel || labels == null) {
            return;
        }

        double zoom = view.radiansPerPixel();
        if (!isLabelVisibleAtZoom(tileZoomFor(zoom))) {
            return;
        }
        if (!RenderPolicy.isNameShownByPolicy(zoom, labelAppearsZoom, labelNoLongerAppearsZoom, isSelected)) {
            return;
        }
        if (object.name().isAnonymousForDisplay()) {
            return;
        }

        Point point = getPointForCoordinate(getCoordinate(object, view.date()), view);
        if (point == null) {
            return;
        }

        boolean isFaded = zoom > labelAppearsZoom / 20;
        int factoidCount = object.timeline().countOfHighFidelityStates();
        int priority = (1 + factoidCount) * (labelProminenceFactor > 1 ? labelProminenceFactor * 1000 : 1);
        Font font = labelAppearsBig ? Renderer.NAMEFONTBIG : Renderer.NAMEFONT;
        Color color = labelAppearsBig ? Color.RED.darker() : Renderer.NAMECOLOR;
        labels.add(object.name(), point.x, point.y, font, color, isFaded, priority);
    }

    /**
     * Gives a flat pixel offset from the view center: the longitude and latitude differences in
     * radians divided by radians per pixel. Y is inverted so north is negative, and the int casts
     * truncate toward zero. For example, 0.01 rad east at 0.001 rad per pixel gives x = 10.
     */
    private Point getPointForCoordinate(Coordinate coordinate, ViewContext view) {
        if (coordinate == null) {
            return null;
        }
        Display3D.GeoCoordinate center = view.map().getViewCenter();
        double centerLatitude = Math.toRadians(center.latDeg());
        double centerLongitude = Math.toRadians(center.lonDeg());
        double zoom = view.radiansPerPixel();
        int x = (int)((coordinate.longitude - centerLongitude) / zoom);
        int y = (int)((centerLatitude - coordinate.latitude) / zoom);
        return new Point(x, y);
    }

    /**
     * Snapshot of one view. A null date becomes NOW, and it is fixed to a date either way. The
     * scale values are read from the map once, in the constructor, so a new context is needed
     * after the camera or viewport changes. The label assistant and preparation service may be
     * null.
     */
    public static final class ViewContext {
        private final Display3D map;
        private final CalendarDate.Fixed date;
        private final double groundY;
        private final double viewportHeightPx;
        private final LabelAssistant labelAssistant;
        private final RenderPreparationService preparationService;
        private final double metersPerPixel;
        private final double radiansPerPixel;

        public ViewContext(Display3D map, CalendarDate date, double groundY, double viewportHeightPx, LabelAssistant labelAssistant) {
            this(map, date, groundY, viewportHeightPx, labelAssistant, null);
        }

        public ViewContext(Display3D map, CalendarDate date, double groundY, double viewportHeightPx, LabelAssistant labelAssistant, RenderPreparationService preparationService) {
            if (map == null) {
                throw new IllegalArgumentException("Location3DRenderer requires a Map3D.");
            }
            this.map = map;
            this.date = date == null ? CalendarDate.NOW : date.toFixedDate();
            this.groundY = groundY;
            this.viewportHeightPx = viewportHeightPx;
            this.labelAssistant = labelAssistant;
            this.preparationService = preparationService;
            this.metersPerPixel = map.getMetersPerPixel(viewportHeightPx);
            this.radiansPerPixel = map.getRadiansPerPixel(viewportHeightPx);
        }

        public Display3D map() {
            return map;
        }

        public CalendarDate.Fixed date() {
            return date;
        }

        public double groundY() {
            return groundY;
        }

        public double viewportHeightPx() {
            return viewportHeightPx;
        }

        public LabelAssistant labelAssistant() {
            return labelAssistant;
        }

        public RenderPreparationService preparationService() {
            return preparationService;
        }

        public double metersPerPixel() {
            return metersPerPixel;
        }

        public double radiansPerPixel() {
            return radiansPerPixel;
        }
    }

    /**
     * Scene node for one rendered object. An optional pattern group sits at the ground point, and
     * a camera-facing group holds the selection ellipse and the icon. Object and selection are
     * fixed when the node is made, so a change of selection needs a new node. The object is also
     * stored as user data.
     */
    public static final class LocationNode extends Group {
        private final Location3DRenderer renderer;
        private final RRObject object;
        private final boolean selected;
        private final ImageView iconView;
        private final Ellipse selectionMarker;
        private final Group billboardGroup = new Group();
        private final Group patternGroup;
        private final Affine billboard = new Affine();

        private LocationNode(Location3DRenderer renderer, RRObject object, boolean selected, Image icon, Group patternGroup) {
            this.renderer = renderer;
            this.object = object;
            this.selected = selected;
            this.patternGroup = patternGroup;

            // An ImageView is made even for a null icon, so updateForView can test getImage
            // instead of tracking a separate flag.
            iconView = new ImageView(icon);
            iconView.setSmooth(true);
            iconView.setPreserveRatio(true);
            iconView.setVisible(icon != null && renderer.showIcon);
            if (icon != null) {
                iconView.setX(-icon.getWidth() / 2.0);
                iconView.setY(-icon.getHeight() + 4);
            }

            selectionMarker = new Ellipse(0, 0, SELECTION_WIDTH_PIXELS / 2, SELECTION_HEIGHT_PIXELS / 2);
            selectionMarker.setFill(javafx.scene.paint.Color.rgb(255, 255, 0, 0.35));
            selectionMarker.setStroke(javafx.scene.paint.Color.YELLOW);
            selectionMarker.setStrokeWidth(2);
            selectionMarker.setVisible(selected);

            billboardGroup.getTransforms().add(billboard);
            billboardGroup.setTranslateY(-ICON_HOVER_METERS);
            // The marker is added before the icon in the same billboard group, so both share the
            // scaling and camera-facing transform.
            billboardGroup.getChildren().addAll(selectionMarker, iconView);

            if (patternGroup != null) {
                getChildren().add(patternGroup);
            }
            getChildren().add(billboardGroup);
            setUserData(object);
        }

        public RRObject getObject() {
            return object;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Hides the node when there is no coordinate or the viewport has no height; otherwise
         * visibility follows shouldRender. Position comes from projectToWorld in degrees, with Y
         * negated into scene space. The billboard uses metersPerPixel × iconScale per image pixel:
         * at 2 m per pixel and scale 0.6, a 32-pixel icon is 38.4 m wide, or 19.2 screen pixels.
         */
        public void updateForView(ViewContext view) {
            Coordinate coordinate = renderer.getCoordinate(object, view.date());
            if (coordinate == null || view.viewportHeightPx() <= 0) {
                setVisible(false);
                return;
            }

            setVisible(renderer.shouldRender(object, view));
            Point3D position = view.map().projectToWorld(Math.toDegrees(coordinate.latitude), Math.toDegrees(coordinate.longitude), view.groundY());
            setTranslateX(position.getX());
            setTranslateY(-position.getY());
            setTranslateZ(position.getZ());

            double metersPerPixel = view.metersPerPixel();
            double iconScale = renderer.iconScale(view.radiansPerPixel());
            double tileZoom = tileZoomFor(view.radiansPerPixel());
            iconView.setVisible(iconView.getImage() != null && renderer.isIconVisibleAtZoom(tileZoom));
            iconView.setOpacity(renderer.iconOpacityAtZoom(tileZoom));

            applyBillboard(view.map(), metersPerPixel * iconScale);
        }

        /**
         * Writes the camera's right, down and toward-camera directions, each scaled, as the
         * affine's three columns. Local x then follows screen right and local y screen down, so
         * the icon faces the camera upright at a fixed pixel size. The translation is zeroed
         * because the group's own translateY does the lift.
         */
        private void applyBillboard(Display3D map, double metersPerImagePixel) {
            Point3D right = normalizedOr(map.getCameraRightDirectionInWorld(), new Point3D(1, 0, 0)).multiply(metersPerImagePixel);
            Point3D down = normalizedOr(map.getCameraDownDirectionInWorld(), new Point3D(0, 1, 0)).multiply(metersPerImagePixel);
            Point3D towardCamera = normalizedOr(map.getCameraForwardDirectionInWorld().multiply(-1), new Point3D(0, 0, -1)).multiply(metersPerImagePixel);

            billboard.setMxx(right.getX());
            billboard.setMyx(right.getY());
            billboard.setMzx(right.getZ());
            billboard.setMxy(down.getX());
            billboard.setMyy(down.getY());
            billboard.setMzy(down.getZ());
            billboard.setMxz(towardCamera.getX());
            billboard.setMyz(towardCamera.getY());
            billboard.setMzz(towardCamera.getZ());
            billboard.setTx(0);
            billboard.setTy(0);
            billboard.setTz(0);
        }

        /**
         * Falls back to a fixed axis when the camera gives a null or zero-length direction, which
         * normalize could not handle.
         */
        private Point3D normalizedOr(Point3D direction, Point3D fallback) {
            return direction == null || direction.magnitude() == 0 ? fallback : direction.normalize();
        }
    }

}
