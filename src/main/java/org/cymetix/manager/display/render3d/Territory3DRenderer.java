/*
 * Builds JavaFX nodes for territory locations. Regions with three or more border points become
 * flat or extruded fill meshes with optional solid or dashed border strips, and a territory with a
 * single border coordinate becomes a disc sized from its population. Any 3D pattern carried by the
 * appearance is rendered into the same group. Border points are projected to Web Mercator meters
 * around one center and cleaned of repeated vertices. They are then triangulated by ear clipping
 * or, for self-intersecting outlines, by JTS noding, polygonizing and triangulation, and the
 * results are cached by point list, mesh kind, elevation and height. The fluent setters drive a
 * configured path, while a Territory3DRenderStyle drives the style path; with a preparation
 * service, fills are submitted to it and attached to a container by a callback. Border nodes store
 * three zoom-tier opacities in their properties, so updateBorderOpacity can restyle them without
 * rebuilding geometry.
 */
package org.cymetix.manager.display.render3d;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Point2D;
import javafx.scene.DepthTest;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Scale;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.Location3DRenderer.ViewContext;
import org.cymetix.manager.display.render3d.util.LODGround;
import org.cymetix.model.demography.PopulationData;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.structure.relationship.StructureArrangementData;
import org.cymetix.model.world.structure.relationship.StructureRenderResolver;

/**
 * Renders territory data in 3D: region fills, borders, city markers and attached 3D patterns.
 */
public class Territory3DRenderer extends Renderer3D {
    /**
     * Used only by createClosedOutline to turn local points into JTS line strings.
     */
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    /**
     * Shared across all renderer instances. Entries are keyed by RegionMeshPreparationKey, a
     * record of immutable lists of records, so equal point lists with the same kind, elevation and
     * height reuse one triangulation.
     */
    private static final Prepared3DObjectCache PREPARED_CACHE = Prepared3DObjectCache.shared();

    /**
     * Thickness in meters of configured borders and the default thickness of style-path objects;
     * as it is below UNLIT_HEIGHT_THRESHOLD_METERS, meshes using it get unlit materials.
     */
    private static final double DEFAULT_HEIGHT_METERS = 0.1;
    /**
     * Lift in meters of style-path fills above the ground.
     */
    private static final double DEFAULT_HOVER_METERS = 0.05;
    /**
     * Triangles whose cross product, twice their area in square meters, is at or below this value
     * are dropped as degenerate in toPolygonPart.
     */
    private static final double GEOMETRY_EPSILON = 0.000001;
    /**
     * Camera altitude in meters at which LODGround switches a fill from its textured material to
     * its flat-color material.
     */
    private static final double TEXTURE_TO_FLAT_GROUND_LOD_ALTITUDE_METERS = 50;
    /**
     * Meshes thinner than this get unlit materials; for example a 0.1 m border is unlit while a
     * 0.5 m dock is lit.
     */
    private static final double UNLIT_HEIGHT_THRESHOLD_METERS = 0.3;
    private static final double DIAGNOSTIC_FILL_OPACITY = 0.05;
    private static final double DIAGNOSTIC_BORDER_OPACITY = 1.0;
    /**
     * Style-path height for type "Dock". It raises the dock's border and makes its fill lit, but
     * the fill itself stays flat.
     */
    private static final double DOCK_HEIGHT_METERS = 0.5;
    /**
     * Style-path border strip size: 2 m wide and 0.1 m tall.
     */
    private static final double BORDER_WIDTH_METERS = 2;
    private static final double BORDER_HEIGHT_METERS = 0.1;
    /**
     * Dashed borders repeat a 16 m pattern: a 10 m dash followed by a 6 m gap.
     */
    private static final double BORDER_DASH_LENGTH_METERS = 10;
    private static final double BORDER_DASH_GAP_METERS = 6;
    /**
     * Number of vertices on a city disc outline.
     */
    private static final int DEFAULT_CITY_CIRCLE_SEGMENTS = 32;
    /**
     * Starting fill opacity. It is very low, so fills look faint until opacity(...) or the
     * five-argument constructor changes it.
     */
    private static final float TEMPORARY_TERRITORY_OPACITY = 0.05f;
    /**
     * Width in meters used by configured borders, while the style path uses BORDER_WIDTH_METERS.
     */
    private static final float DEFAULT_BORDER_WIDTH = 2.0f;
    /**
     * Keys under which each configured border node stores its low, medium and deep zoom opacities,
     * read back by updateBorderOpacity.
     */
    private static final String BORDER_LOW_ZOOM_OPACITY = "rrBorderLowZoomOpacity";
    private static final String BORDER_MEDIUM_ZOOM_OPACITY = "rrBorderMediumZoomOpacity";
    private static final String BORDER_DEEP_ZOOM_OPACITY = "rrBorderDeepZoomOpacity";

    /**
     * Static material for configured fills; lowAltitudeDynamic takes precedence whenever it is
     * non-null.
     */
    private Material lowAltitude = null;
    /**
     * Date-dependent material source, asked for a material on the render date.
     */
    private DynamicMaterial lowAltitudeDynamic = null;
    /**
     * Flat color for configured fills and borders when no material applies or when the material is
     * overridden; a null value falls back to Renderer.SELECTEDCOLOR.
     */
    private org.cymetix.api.data.Color highAltitude = org.cymetix.api.data.Color.fromHex("#787369");
    /**
     * Configured fill thickness in meters; above 0.2 under NORMAL condition the fill is extruded
     * instead of flat.
     */
    private float defaultPerTypeHeight = 0.1f;
    /**
     * Configured base elevation in meters for fills and borders.
     */
    private float defaultPerTypeElevation = 0f;
    private float opacity = TEMPORARY_TERRITORY_OPACITY;
    /**
     * Set only by the five-argument constructor. When true, configuredMaterial ignores the
     * material and uses a flat color.
     */
    private boolean overrideFootprintColor = false;
    /**
     * When true and the object has a color, that color replaces highAltitude in configured fills
     * and borders, and materials are ignored.
     */
    private boolean useObjectColorIfAvail = false;
    private Color configuredBorderColor = null;
    /**
     * A null value or NONE means the configured path draws no borders; DASHED selects the dashed
     * mesh, and any other value selects the solid mesh.
     */
    private BorderType borderType = null;
    /**
     * Configured border opacities for tile zoom below 8, 8 to 14, and 15 and above; they are
     * clamped to 0..1 when used.
     */
    private float borderLowZoomOpacity = 1.0f;
    private float borderMediumZoomOpacity = 1.0f;
    private float borderDeepZoomOpacity = 1.0f;
    /**
     * Polygon offset settings passed to JavaFXPolygonOffsetAdapter on each returned root;
     * polygonOffset(...) turns the offset on.
     */
    private boolean usePolygonOffset = false;
    private int polygonOffsetFactor = -1;
    private int polygonOffsetUnits = -2;
    /**
     * Forces configured and style fills to be unlit regardless of their height; borders and city
     * discs are unaffected.
     */
    private boolean forceUnlitFillMaterials = false;

    /**
     * A single pattern renderer shared by every instance of this class.
     */
    private static final Pattern3DRenderer p3dr = new Pattern3DRenderer();

    public Territory3DRenderer() {
    }

    /**
     * Configured renderer with no material, so fills use the given flat color.
     */
    public Territory3DRenderer(org.cymetix.api.data.Color highAltitude) {
        this.lowAltitude = null;
        this.highAltitude = highAltitude;
    }

    public Territory3DRenderer(Material lowAltitude, org.cymetix.api.data.Color highAltitude) {
        this.lowAltitude = lowAltitude;
        this.highAltitude = highAltitude;
    }

    /**
     * Configured renderer whose fill material is resolved per render date.
     */
    public Territory3DRenderer(DynamicMaterial lowAltitude, org.cymetix.api.data.Color highAltitude) {
        this.lowAltitudeDynamic = lowAltitude;
        this.highAltitude = highAltitude;
    }

    /**
     * Also enables overrideFootprintColor, so fills use highAltitude or the object color even
     * though a material is given.
     */
    public Territory3DRenderer(Material lowAltitude, org.cymetix.api.data.Color highAltitude, float defaultPerTypeHeight, float defaultPerTypeElevation, float opacity) {
        this.lowAltitude = lowAltitude;
        this.highAltitude = highAltitude;
        this.defaultPerTypeHeight = defaultPerTypeHeight;
        this.defaultPerTypeElevation = defaultPerTypeElevation;
        this.opacity = opacity;
        this.overrideFootprintColor = true;
    }

    /**
     * The fluent setters return this for chaining. They change only nodes built after the call;
     * existing nodes keep their materials and opacity.
     */
    public Territory3DRenderer opacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public Territory3DRenderer height(float defaultPerTypeHeight) {
        this.defaultPerTypeHeight = defaultPerTypeHeight;
        return this;
    }

    public Territory3DRenderer elevation(float defaultPerTypeElevation) {
        this.defaultPerTypeElevation = defaultPerTypeElevation;
        return this;
    }

    public Territory3DRenderer border(BorderType border) {
        this.borderType = border;
        return this;
    }

    public Territory3DRenderer borderColor(Color color) {
        this.configuredBorderColor = color;
        return this;
    }

    public Territory3DRenderer borderOpacity(float lowZoom, float mediumZoom, float deepZoom) {
        this.borderLowZoomOpacity = lowZoom;
        this.borderMediumZoomOpacity = mediumZoom;
        this.borderDeepZoomOpacity = deepZoom;
        return this;
    }

    public Territory3DRenderer useObjectColor(boolean useObjectColorIfAvail) {
        this.useObjectColorIfAvail = useObjectColorIfAvail;
        return this;
    }

    public Territory3DRenderer forceUnlitFillMaterials(boolean forceUnlitFillMaterials) {
        this.forceUnlitFillMaterials = forceUnlitFillMaterials;
        return this;
    }

    /**
     * Calling this enables the polygon offset; there is no setter that disables it again.
     */
    public Territory3DRenderer polygonOffset(int factor, int units) {
        this.usePolygonOffset = true;
        this.polygonOffsetFactor = factor;
        this.polygonOffsetUnits = units;
        return this;
    }

    /**
     * Builds a standalone group for one region with the configured settings and no object color,
     * so colors come from highAltitude. Returns null for a null region, fewer than three border
     * points, a missing center, or when neither fill nor border was produced.
     */
    public Group render(org.cymetix.api.data.Region region, CalendarDate date) {
        if (region == null || region.getNumberOfBorderCoordinates() < 3) {
            return null;
        }

        Coordinate center = region.getCenter();
        if (center == null || center == Coordinate.NOWHERE) {
            return null;
        }

        Group root = createRoot(center);

        Node fill = createConfiguredRegionFill(region, center, date, Condition.NORMAL, null);
        if (fill != null) {
            root.getChildren().add(fill);
        }

        // A standalone region starts its border at the low-zoom opacity, since no view is
        // available to pick a tier.
        MeshView border = createConfiguredRegionBorder(region, center, null, Condition.NORMAL, borderLowZoomOpacity);
        if (border != null) {
            root.getChildren().add(border);
        }

        // A group with no children is reported as null, so callers never receive an empty group.
        if (root.getChildren().isEmpty()) {
            return null;
        }
        JavaFXPolygonOffsetAdapter.applyToWrapper(root, usePolygonOffset, polygonOffsetFactor, polygonOffsetUnits);
        return root;
    }

    /**
     * Handles only TerritoryData locations and throws for any other location. Returns null for a
     * null object, for the territory types skipped as too large, for a missing center, or when
     * nothing was drawn. A single border coordinate yields a city disc; otherwise every region
     * gets a configured fill and border. An appearance pattern is then added, using the caller's
     * controller registry.
     */
    @Override
    public Node toObject3D(RRObject object, Location location, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry) {
        if (location instanceof TerritoryData territoryData) {
            if (object == null) {
                return null;
            }

            if (shouldSkipLargeTerritoryPolygonRendering(object)) {
                return null;
            }

            Coordinate center = centerCoordinateFor(territoryData);
            if (center == null || center == Coordinate.NOWHERE) {
                return null;
            }

            Group root = createRoot(center);
            // The group id is the object's reference spelling.
            root.setId(object.name().getReferenceSpelling());
            Condition condition = conditionFor(appearance);
            // One border coordinate is treated as a point settlement rather than a polygon.
            if (territoryData.getNumberOfBorderCoordinates() == 1) {
                renderCity(root, appearance, date, condition, object.color());
            } else {
                renderRegions(root, territoryData, center, date, condition, object.color());
                renderConfiguredBorders(root, territoryData, center, object.color(), condition, borderLowZoomOpacity);
            }

            Pattern3D appearancePattern = patternForAppearance(object, date, appearance);
            if (appearancePattern != null) {
                addPattern3D(root, appearancePattern, appearance, object, center, date, controllerRegistry, null);
            }

            if (root.getChildren().isEmpty()) {
                return null;
            }

            JavaFXPolygonOffsetAdapter.applyToWrapper(root, usePolygonOffset, polygonOffsetFactor, polygonOffsetUnits);
            return root;
        }
        throw new IllegalArgumentException("Territory3DRenderer can only render TerritoryData");
    }

    /**
     * Style-driven placement for the map view. It returns null when the view is zoomed out past
     * the style threshold, when the object has no territory on the view date, or when nothing was
     * drawn. If the object type's 3D renderer is this very instance, the configured settings are
     * used; otherwise the Territory3DRenderStyle decides fill, border and colors. The group is
     * then placed at the center's latitude and longitude on the ground plane.
     */
    @Override
    public javafx.scene.Group render(RRObject object, boolean isSelected, ViewContext view) {
        if (object == null || view == null) {
            return null;
        }

        if (shouldSkipLargeTerritoryPolygonRendering(object)) {
            return null;
        }
        TerritoryRenderer territoryRenderer = object.type().renderer() instanceof TerritoryRenderer tr ? tr : null;
        Territory3DRenderStyle style = Territory3DRenderStyle.from(territoryRenderer);
        // A larger radiansPerPixel means the view is zoomed further out, so this hides territories
        // when the view is coarser than the style allows.
        if (view.radiansPerPixel() > style.zoomThreshold()) {
            return null;
        }

        TerritoryData territory = object.stateOn(view.date()).location(TerritoryData.class);
        if (territory == null) {
            return null;
        }

        Coordinate center = centerCoordinateFor(territory);
        if (center == null || center == Coordinate.NOWHERE) {
            return null;
        }

        Appearance appearance = object.stateOn(view.date()).appearance();
        Group territoryGroup = new Group();
        RenderPreparationService preparationService = view.preparationService();
        // Configured path. With no preparation service, fills are built inline; with one, they are
        // submitted, and their container is added only if the submission was accepted.
        if (usesConfiguredRendererInstance(object)) {
            if (territory.getNumberOfBorderCoordinates() == 1) {
                renderCity(territoryGroup, appearance, view.date(), conditionFor(appearance), object.color());
            } else {
                if (preparationService == null) {
                    renderRegions(territoryGroup, territory, center, view.date(), conditionFor(appearance), object.color());
                } else {
                    Group preparedFillContainer = new Group();
                    if (scheduleConfiguredRegionFills(preparedFillContainer, territory, center, view.date(), conditionFor(appearance), object.color(), view)) {
                        territoryGroup.getChildren().add(preparedFillContainer);
                    }
                }

                for (org.cymetix.api.data.Region region : territory.regions()) {
                    if (region == null || region.getNumberOfBorderCoordinates() < 3) {
                        continue;
                    }

                    // Borders built here start at the opacity of the current zoom tier rather than
                    // the low-zoom value.
                    MeshView border = createConfiguredRegionBorder(region, center, object.color(), conditionFor(appearance), borderOpacityForZoom(view.radiansPerPixel()));
                    if (border != null) {
                        territoryGroup.getChildren().add(border);
                    }
                }
            }
        } else {
            if (territory.getNumberOfBorderCoordinates() == 1) {
                renderCity(territoryGroup, appearance, view.date(), conditionFor(appearance), object.color());
            } else {
                // Style path. The container exists only when a service is present, and
                // scheduleRegionFills returns false when the style hides fills or the fill opacity
                // is zero.
                Group preparedFillContainer = (preparationService == null) ? null : new Group();
                boolean preparedFillScheduled = preparedFillContainer != null && scheduleRegionFills(preparedFillContainer, object, isSelected, territory, center, style, view);
                if (preparedFillScheduled) {
                    territoryGroup.getChildren().add(preparedFillContainer);
                }

                for (org.cymetix.api.data.Region region : territory.regions()) {
                    if (region == null || region.getNumberOfBorderCoordinates() < 3) {
                        continue;
                    }

                    // Fills are built inline only when there is no preparation service at all.
                    if (preparationService == null) {
                        Node fill = createRegionFill(object, isSelected, region, center, style);
                        if (fill != null) {
                            territoryGroup.getChildren().add(fill);
                        }
                    }

                    MeshView border = createRegionBorder(object, isSelected, region, center, style, style.borderOpacity(isSelected));
                    if (border != null) {
                        territoryGroup.getChildren().add(border);
                    }
                }
            }
        }

        // Patterns on this path get the view's preparation service but no controller registry.
        org.cymetix.api.data.element3d.Pattern3D appearancePattern = patternForAppearance(object, view.date(), appearance);
        if (appearancePattern != null) {
            addPattern3D(territoryGroup, appearancePattern, appearance, object, center, view.date(), null, view.preparationService());
        }

        if (territoryGroup.getChildren().isEmpty()) {
            return null;
        }

        // The center coordinate is stored in radians and converted to degrees for placement; the
        // object is kept as user data on the placed node.
        Group node = view.map().placeAtLatLon(territoryGroup, Math.toDegrees(center.latitude), Math.toDegrees(center.longitude), view.groundY());
        node.setUserData(object);
        JavaFXPolygonOffsetAdapter.applyToWrapper(node, usePolygonOffset, polygonOffsetFactor, polygonOffsetUnits);
        return node;
    }

    /**
     * Only border opacity follows zoom changes here; geometry, materials and fills are left as
     * built.
     */
    @Override
    public void update(Group node, RRObject object, boolean isSelected, ViewContext view) {
        if (node == null || view == null) {
            return;
        }

        updateBorderOpacity(node, DisplayPosition.getZoomAsTileZoomLevel(view.radiansPerPixel()));
    }

    /**
     * Walks the subtree recursively. Any node carrying the low-zoom key gets its opacity from the
     * tier: below 8 uses low, 8 to 14 uses medium, and 15 or above uses deep. A missing medium or
     * deep value falls back to low; for example, at zoom 10 with medium 0.4 the opacity becomes
     * 0.4. The node's own children are visited even after its opacity was set.
     */
    public static void updateBorderOpacity(Node root, int zoom) {
        if (root == null) {
            return;
        }

        Object lowZoomOpacity = root.getProperties().get(BORDER_LOW_ZOOM_OPACITY);
        if (lowZoomOpacity instanceof Number lowOpacity) {
            Object mediumZoomOpacity = root.getProperties().get(BORDER_MEDIUM_ZOOM_OPACITY);
            Object deepZoomOpacity = root.getProperties().get(BORDER_DEEP_ZOOM_OPACITY);
            double opacity;
            if (zoom < 8) {
                opacity = lowOpacity.doubleValue();
            } else if (zoom < 15) {
                opacity = mediumZoomOpacity instanceof Number number ? number.doubleValue() : lowOpacity.doubleValue();
            } else {
                opacity = deepZoomOpacity instanceof Number number ? number.doubleValue() : lowOpacity.doubleValue();
            }
            root.setOpacity(clampOpacity(opacity));
        }

        if (root instanceof Group group) {
            for (Node child : group.getChildren()) {
                updateBorderOpacity(child, zoom);
            }
        }
    }

    /**
     * Picks the center that all regions are laid out around: the first region with border points
     * and a real center, otherwise the territory's own center. NOWHERE is reported as null.
     */
    private Coordinate centerCoordinateFor(TerritoryData territoryData) {
        if (territoryData == null || territoryData.regions().isEmpty()) {
            return null;
        }

        for (org.cymetix.api.data.Region region : territoryData.regions()) {
            if (region != null && region.getNumberOfBorderCoordinates() > 0) {
                Coordinate center = region.getCenter();
                if (center != null && center != Coordinate.NOWHERE) {
                    return center;
                }
            }
        }

        Coordinate center = territoryData.getCenter();
        return (center == Coordinate.NOWHERE) ? null : center;
    }

    private void renderCity(Group root, Appearance appearance, CalendarDate date, Condition condition, org.cymetix.api.data.Color objectColor) {
        Node city = createCityObject3D(appearance, date, condition, objectColor);
        if (city != null) {
            root.getChildren().add(city);
        }
    }

    /**
     * Returns null when opacity is zero or less. Without population data the radius is 300 m. With
     * it, area in km² is 1 + (population / 8e6 × 470) × 4 and the radius in km is sqrt(area) / π.
     * For example, 2,000,000 people give 1 + 0.25 × 470 × 4 = 471 km², and sqrt(471) / π ≈ 6.91
     * km, which is about 6,908 m.
     */
    private Node createCityObject3D(Appearance appearance, CalendarDate date, Condition condition, org.cymetix.api.data.Color objectColor) {
        if (opacity <= 0) {
            return null;
        }

        double radiusMeters = 300;
        if (appearance instanceof PopulationData populationData) {
            float adjustment = 4.00f;
            float cityAreaInKM2 = 1f + ((populationData.population() / 8e6f) * 470) * adjustment;
            float cityRadiusInKM = (float) (Math.sqrt(cityAreaInKM2) / Math.PI);
            radiusMeters = cityRadiusInKM * 1_000;
        }

        // The 32 outline points run counterclockwise in the x–z plane, starting on the +x axis.
        List<LocalPoint> points = new ArrayList<>(DEFAULT_CITY_CIRCLE_SEGMENTS);
        for (int i = 0; i < DEFAULT_CITY_CIRCLE_SEGMENTS; i++) {
            double angle = (Math.PI * 2 * i) / DEFAULT_CITY_CIRCLE_SEGMENTS;
            points.add(new LocalPoint(Math.cos(angle) * radiusMeters, Math.sin(angle) * radiusMeters));
        }

        // The disc floats 10 m above ground and is 1 m thick. That thickness is above the unlit
        // threshold, so the disc is always lit.
        MeshView meshView = new MeshView(buildExtrudedPolygonMesh(points, 10, 1));
        meshView.setDrawMode(DrawMode.FILL);
        meshView.setCullFace(CullFace.NONE);
        boolean unlit = shouldUseUnlitMaterial(1.0);
        // Material.Black is used unless the footprint color is overridden or object colors are
        // enabled, in which case a flat color is used instead.
        meshView.setMaterial(configuredMaterial(Material.Black, objectColor, condition, opacity, unlit));
        meshView.setOpacity(opacity);
        applyLightingMode(meshView, unlit);
        return meshView;
    }

    private void renderRegions(Group root, TerritoryData territory, Coordinate center, CalendarDate date, Condition condition, org.cymetix.api.data.Color objectColor) {
        for (org.cymetix.api.data.Region region : territory.regions()) {
            Node regionNode = createConfiguredRegionFill(region, center, date, condition, objectColor);
            if (regionNode != null) {
                root.getChildren().add(regionNode);
            }
        }
    }

    /**
     * The mesh is extruded only when the effective height exceeds 0.2 m, the condition is not
     * BURIED, and the material is not Water; any non-NORMAL condition reduces the height to 0.001
     * m, so such fills are always flat. Flat meshes are raised 0.01 m above the elevation. For
     * example, a height of 0.1 gives a flat sheet at elevation + 0.01, while a height of 1.0 under
     * NORMAL gives a 1 m prism starting at the elevation.
     */
    private Node createConfiguredRegionFill(org.cymetix.api.data.Region region, Coordinate center, CalendarDate date, Condition condition, org.cymetix.api.data.Color objectColor) {
        if (opacity <= 0 || region == null || region.getNumberOfBorderCoordinates() < 3) {
            return null;
        }

        List<LocalPoint> points = toLocalPoints(region, center);
        if (points.size() < 3) {
            return null;
        }

        Material material = (lowAltitudeDynamic != null) ? lowAltitudeDynamic.material(date) : lowAltitude;
        double heightAboveGround = defaultPerTypeElevation;
        double height = defaultPerTypeHeight;
        double renderHeight = effectiveRenderHeight(condition, height);
        boolean extruded = renderHeight > 0.2 && condition != Condition.BURIED && material != Material.Water;
        PreparedMesh preparedMesh = prepareSingleRegionMesh(points,
                extruded ? RegionMeshKind.EXTRUDED : RegionMeshKind.FLAT,
                extruded ? heightAboveGround : heightAboveGround + 0.01,
                extruded ? renderHeight : 0);
        return createConfiguredRegionFill(preparedMesh, material, condition, objectColor, renderHeight);
    }

    /**
     * Buried meshes are shifted 3 units along +Y, which is downward in JavaFX, since heights
     * elsewhere are written as negative Y. Textured materials get a two-level LOD that switches to
     * a flat color far away, and the depth test stays enabled for configured fills.
     */
    private Node createConfiguredRegionFill(PreparedMesh preparedMesh, Material material, Condition condition, org.cymetix.api.data.Color objectColor, double renderHeight) {
        if (preparedMesh == null || preparedMesh.isEmpty()) {
            return null;
        }

        boolean unlit = shouldUseUnlitFillMaterial(renderHeight);
        TriangleMesh mesh = toTriangleMesh(preparedMesh);
        double translateY = (condition == Condition.BURIED) ? 3 : 0;
        PhongMaterial texturedMaterial = configuredMaterial(material, objectColor, condition, opacity, unlit);
        if (hasTexture(material)) {
            PhongMaterial flatMaterial = configuredFlatColorMaterial(objectColor, opacity, unlit);
            return createGroundMaterialLod(mesh, texturedMaterial, flatMaterial, opacity, unlit, translateY, false);
        }
        return createConfiguredMeshView(mesh, texturedMaterial, opacity, unlit, translateY, false);
    }

    /**
     * Snapshots the region points on the calling thread into immutable lists. Material, render
     * height and condition are fixed before submission, and the callback builds one fill per
     * prepared mesh into the container. It returns whatever the service reports for the
     * submission, or false when opacity is zero, there is no service, or no usable regions remain.
     */
    private boolean scheduleConfiguredRegionFills(Group container, TerritoryData territory, Coordinate center, CalendarDate date, Condition condition, org.cymetix.api.data.Color objectColor, ViewContext view) {
        if (opacity <= 0 || view.preparationService() == null) {
            return false;
        }

        List<List<LocalPoint>> regionPoints = snapshotRegionPoints(territory, center);
        if (regionPoints.isEmpty()) {
            return false;
        }

        Material material = (lowAltitudeDynamic != null) ? lowAltitudeDynamic.material(date) : lowAltitude;
        double renderHeight = effectiveRenderHeight(condition, defaultPerTypeHeight);
        double renderElevation = defaultPerTypeElevation;
        boolean extruded = renderHeight > 0.2 && condition != Condition.BURIED && material != Material.Water;
        RegionMeshPreparationKey preparationKey = new RegionMeshPreparationKey(regionPoints,
                extruded ? RegionMeshKind.EXTRUDED : RegionMeshKind.FLAT,
                extruded ? renderElevation : renderElevation + 0.01,
                extruded ? renderHeight : 0);
        return view.preparationService().submit(() -> prepareRegionMeshes(preparationKey),
                preparedMeshes -> {
                    for (PreparedMesh preparedMesh : preparedMeshes.meshes()) {
                        Node regionNode = createConfiguredRegionFill(preparedMesh, material, condition, objectColor, renderHeight);
                        addPreparedRegionNode(container, regionNode, view);
                    }
                });
    }

    /**
     * Does nothing unless a border type other than NONE is configured.
     */
    private void renderConfiguredBorders(Group root, TerritoryData territory, Coordinate center, org.cymetix.api.data.Color objectColor, Condition condition, double initialOpacity) {
        if (!hasConfiguredBorder()) {
            return;
        }

        for (org.cymetix.api.data.Region region : territory.regions()) {
            MeshView border = createConfiguredRegionBorder(region, center, objectColor, condition, initialOpacity);
            if (border != null) {
                root.getChildren().add(border);
            }
        }
    }

    /**
     * Borders sit 0.02 m above the fill's base elevation; when the fill is extruded they are
     * raised by its height as well, so with elevation 0 and height 1.0 a border sits at 1.02 m.
     * Unlike the fill, this check does not consider Water. The color is the configured border
     * color, or else a darker version of the configured fill color. The material is opaque, and
     * the node's own opacity carries the initial tier value.
     */
    private MeshView createConfiguredRegionBorder(org.cymetix.api.data.Region region, Coordinate center, org.cymetix.api.data.Color objectColor, Condition condition, double initialOpacity) {
        if (!hasConfiguredBorder() || region == null || region.getNumberOfBorderCoordinates() < 3) {
            return null;
        }

        List<LocalPoint> points = toLocalPoints(region, center);
        if (points.size() < 3) {
            return null;
        }

        double borderElevation = defaultPerTypeElevation + 0.02;
        double renderHeight = effectiveRenderHeight(condition, defaultPerTypeHeight);
        if (renderHeight > 0.2 && condition != Condition.BURIED) {
            borderElevation += renderHeight;
        }

        TriangleMesh mesh = (borderType == BorderType.DASHED)
                ? buildDashedBorderMesh(points, DEFAULT_BORDER_WIDTH, DEFAULT_HEIGHT_METERS, borderElevation)
                : buildSolidBorderMesh(points, DEFAULT_BORDER_WIDTH, DEFAULT_HEIGHT_METERS, borderElevation);
        // The API Color is used here as an AWT color, so darker() and the RGB getters apply to it.
        java.awt.Color borderColor = (configuredBorderColor == null) ? configuredColor(objectColor).darker() : configuredBorderColor;
        boolean unlit = shouldUseUnlitMaterial(DEFAULT_HEIGHT_METERS);
        MeshView border = createConfiguredMeshView(mesh, materialWithOpacity(borderColor, 1.0, unlit), clampOpacity(initialOpacity), unlit, (condition == Condition.BURIED) ? 3 : 0, false);
        // Stores the three tier opacities so updateBorderOpacity can adjust this node later.
        setBorderOpacityProperties(border);
        return border;
    }

    /**
     * One box per edge, including the closing edge from the last point back to the first. The
     * single texture coordinate exists because every face refers to texture index 0.
     */
    private TriangleMesh buildSolidBorderMesh(List<LocalPoint> points, double width, double height, double heightAboveGround) {
        TriangleMesh mesh = new TriangleMesh();
        mesh.getTexCoords().addAll(0, 0);
        List<Integer> faces = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            addBorderDash(mesh, faces, points.get(i), points.get((i + 1) % points.size()), width, height, heightAboveGround);
        }
        mesh.getFaces().addAll(faces.stream().mapToInt(Integer::intValue).toArray());
        return mesh;
    }

    /**
     * The 16 m dash pattern carries over across vertices through patternOffset, so dashes continue
     * around corners. For a 20 m first edge, a dash covers 0–10, a gap covers 10–16, and a second
     * dash covers 16–20. The next edge then starts 4 m into the pattern and opens with a 6 m dash.
     */
    private TriangleMesh buildDashedBorderMesh(List<LocalPoint> points, double width, double height, double heightAboveGround) {
        TriangleMesh mesh = new TriangleMesh();
        mesh.getTexCoords().addAll(0, 0);
        List<Integer> faces = new ArrayList<>();
        double patternLength = BORDER_DASH_LENGTH_METERS + BORDER_DASH_GAP_METERS;
        double patternOffset = 0;
        for (int i = 0; i < points.size(); i++) {
            LocalPoint start = points.get(i);
            LocalPoint end = points.get((i + 1) % points.size());
            double dx = end.x() - start.x();
            double dz = end.z() - start.z();
            double segmentLength = Math.hypot(dx, dz);
            // Zero-length edges add nothing and leave the pattern offset unchanged.
            if (segmentLength <= 0) {
                continue;
            }

            double distance = 0;
            while (distance < segmentLength) {
                double positionInPattern = (patternOffset + distance) % patternLength;
                // A position a hair below the pattern length is the start of the next pattern.
                if (patternLength - positionInPattern <= 1e-09) {
                    positionInPattern = 0;
                }
                // Each step runs to the end of the edge or the end of the current pattern,
                // whichever is nearer; only the part of a step that lies in the dash portion
                // produces geometry.
                double step = Math.min(segmentLength - distance, patternLength - positionInPattern);
                // Stops the loop when floating-point leftovers would otherwise produce a
                // zero-length step and loop forever.
                if (step <= 1e-09) {
                    break;
                }

                if (positionInPattern < BORDER_DASH_LENGTH_METERS) {
                    double dashLength = Math.min(step, BORDER_DASH_LENGTH_METERS - positionInPattern);
                    addBorderDash(mesh, faces,
                            interpolate(start, end, distance / segmentLength),
                            interpolate(start, end, (distance + dashLength) / segmentLength),
                            width, height, heightAboveGround);
                }
                distance += step;
            }
            // Remainder of the edge length carried into the next edge, for example 20 m into a 16
            // m pattern leaves 4.
            patternOffset = (patternOffset + segmentLength) % patternLength;
        }
        mesh.getFaces().addAll(faces.stream().mapToInt(Integer::intValue).toArray());
        return mesh;
    }

    /**
     * Builds a closed box from start to end. The perpendicular (nx, nz) is half the width long, so
     * a 10 m edge along +x with width 2 spans z = −1 to +1. Y values are negated so that elevation
     * and height rise upward in JavaFX's Y-down space. Zero-length segments are skipped.
     */
    private void addBorderDash(TriangleMesh mesh, List<Integer> faces, LocalPoint start, LocalPoint end, double width, double height, double heightAboveGround) {
        double dx = end.x() - start.x();
        double dz = end.z() - start.z();
        double length = Math.hypot(dx, dz);
        if (length <= 0) {
            return;
        }

        double nx = -dz / length * width / 2;
        double nz = dx / length * width / 2;
        float bottomY = (float) -heightAboveGround;
        float topY = (float) -(heightAboveGround + height);
        // Index of the first new vertex, since each point takes three floats.
        int base = mesh.getPoints().size() / 3;
        mesh.getPoints().addAll(
                (float) (start.x() + nx), bottomY, (float) (start.z() + nz),
                (float) (start.x() - nx), bottomY, (float) (start.z() - nz),
                (float) (end.x() + nx), bottomY, (float) (end.z() + nz),
                (float) (end.x() - nx), bottomY, (float) (end.z() - nz),
                (float) (start.x() + nx), topY, (float) (start.z() + nz),
                (float) (start.x() - nx), topY, (float) (start.z() - nz),
                (float) (end.x() + nx), topY, (float) (end.z() + nz),
                (float) (end.x() - nx), topY, (float) (end.z() - nz));
        // Six quads in order: top, bottom, the two long sides, then the two end caps.
        addQuad(faces, base + 4, base + 5, base + 7, base + 6);
        addQuad(faces, base, base + 2, base + 3, base + 1);
        addQuad(faces, base, base + 4, base + 6, base + 2);
        addQuad(faces, base + 1, base + 3, base + 7, base + 5);
        addQuad(faces, base, base + 1, base + 5, base + 4);
        addQuad(faces, base + 2, base + 6, base + 7, base + 3);
    }

    /**
     * Linear blend along the edge; a fraction of 0 gives start and 1 gives end.
     */
    private LocalPoint interpolate(LocalPoint start, LocalPoint end, double fraction) {
        return new LocalPoint(start.x() + (end.x() - start.x()) * fraction,
                start.z() + (end.z() - start.z()) * fraction);
    }

    private boolean hasConfiguredBorder() {
        return borderType != null && borderType != BorderType.NONE;
    }

    /**
     * Values are clamped to 0..1 before storing, so updateBorderOpacity only ever reads valid
     * opacities.
     */
    private void setBorderOpacityProperties(Node border) {
        border.getProperties().put(BORDER_LOW_ZOOM_OPACITY, clampOpacity(borderLowZoomOpacity));
        border.getProperties().put(BORDER_MEDIUM_ZOOM_OPACITY, clampOpacity(borderMediumZoomOpacity));
        border.getProperties().put(BORDER_DEEP_ZOOM_OPACITY, clampOpacity(borderDeepZoomOpacity));
    }

    /**
     * Uses the same tiers as updateBorderOpacity: tile zoom below 8, 8 to 14, and 15 and above.
     */
    private double borderOpacityForZoom(double radiansPerPixel) {
        int zoom = DisplayPosition.getZoomAsTileZoomLevel(radiansPerPixel);
        if (zoom < 8) {
            return clampOpacity(borderLowZoomOpacity);
        }
        if (zoom < 15) {
            return clampOpacity(borderMediumZoomOpacity);
        }
        return clampOpacity(borderDeepZoomOpacity);
    }

    /**
     * Describes the object to the pattern renderer through ExternalConditions: date, type,
     * subtype, color and the center latitude and longitude as floats in the coordinate's stored
     * units. A condition is added only when it is not NORMAL, and structure arrangements also
     * resolve and apply an architecture. Each kept element is rendered with the arrangement
     * templates, if any, and a seed drawn from the object name's randomizer. The pattern group is
     * mirrored on Y and Z before it is attached.
     */
    private void addPattern3D(Group root, org.cymetix.api.data.element3d.Pattern3D pattern3D, Appearance appearance, RRObject object, Coordinate coordinate, CalendarDate date, Consumer<Pattern3DController> controllerRegistry, RenderPreparationService preparationService) {
        if (root == null || pattern3D == null || pattern3D.getElements() == null || pattern3D.getElements().isEmpty()) {
            return;
        }

        ExternalConditions externalConditions = new ExternalConditions()
                .date(date)
                .type(object.type().shortName())
                .subtype(object.subtype() == null ? null : object.subtype().shortName())
                .color(object.color())
                .property("latitude", (float) coordinate.latitude)
                .property("longitude", (float) coordinate.longitude);
        Condition condition = conditionFor(appearance);
        if (condition != null && condition != Condition.NORMAL) {
            externalConditions.property("condition", condition.toString());
        }
        if (appearance instanceof StructureArrangementData structureArrangement) {
            Architecture architecture = StructureRenderResolver.resolveArrangementArchitecture(structureArrangement.architecture(), externalConditions, object.timeline().getEarliestDate());
            StructureRenderResolver.applyArchitecture(externalConditions, architecture);
        }
        List<? extends MemberTemplate> templates = (appearance instanceof Appearance.HasArrangementData arrangement)
                ? arrangement.templates()
                : null;
        // Drawing the seed advances the name's randomizer, so each call can receive a different
        // seed.
        long objectSeed = object.name().getRandomizer().nextLong();

        Group patternGroup = new Group();
        pattern3D.getElements().stream()
                .filter(element -> shouldRenderPatternElement(pattern3D, element, externalConditions))
                .map(element -> p3dr.render(element, externalConditions, controllerRegistry, preparationService, templates, objectSeed))
                .forEach(patternGroup.getChildren()::add);
        // An empty pattern group is discarded rather than attached.
        if (patternGroup.getChildren().isEmpty()) {
            return;
        }
        patternGroup.getTransforms().add(new Scale(1, -1, -1));
        root.getChildren().add(patternGroup);
    }

    /**
     * Arrangement data is checked first; its layout is ensured against the object's state on the
     * date. Only after that is plain pattern data used.
     */
    private org.cymetix.api.data.element3d.Pattern3D patternForAppearance(RRObject object, CalendarDate date, Appearance appearance) {
        if (appearance instanceof Appearance.HasArrangementData arrangement) {
            return ArrangementRenderResolver.ensureLayout(object.stateOn(date), arrangement);
        }
        if (appearance instanceof Appearance.HasPattern3DData patternData) {
            return patternData.pattern3D();
        }
        return null;
    }

    /**
     * A "Building" pattern with exactly two elements, one a Model and the other not, is treated as
     * two detail levels, and only the Model is drawn. For example, [Model, Box] skips the Box.
     * Every other pattern draws all of its elements.
     */
    private boolean shouldRenderPatternElement(org.cymetix.api.data.element3d.Pattern3D pattern, org.cymetix.api.data.element3d.Element3D element, ExternalConditions externalConditions) {
        boolean hasMultipleLOD = Objects.equals(externalConditions.type, "Building")
                && pattern.getElements().size() == 2
                && (
                (pattern.getElements().get(0) instanceof org.cymetix.api.data.element3d.Model && !(pattern.getElements().get(1) instanceof org.cymetix.api.data.element3d.Model))
                        || (pattern.getElements().get(1) instanceof org.cymetix.api.data.element3d.Model && !(pattern.getElements().get(0) instanceof org.cymetix.api.data.element3d.Model))
        );
        return (!hasMultipleLOD || element instanceof Model);
    }

    /**
     * Appearances without condition data count as NORMAL.
     */
    private Condition conditionFor(Appearance appearance) {
        if (appearance instanceof Appearance.HasConditionData conditionData) {
            return conditionData.condition();
        }
        return Condition.NORMAL;
    }

    /**
     * Style-path fills are always flat and sit at the hover height. They return null when the
     * style disables fills, the fill opacity is zero or less, or the region reduces to fewer than
     * three points.
     */
    private Node createRegionFill(RRObject object, boolean isSelected, org.cymetix.api.data.Region region, Coordinate center, Territory3DRenderStyle style) {
        if (!style.renderFill()) {
            return null;
        }

        double effectiveOpacity = style.fillOpacity(isSelected, opacity);
        if (effectiveOpacity <= 0) {
            return null;
        }

        List<LocalPoint> points = toLocalPoints(region, center);
        if (points.size() < 3) {
            return null;
        }

        PreparedMesh preparedMesh = prepareSingleRegionMesh(points, RegionMeshKind.FLAT, heightAboveGroundFor(object), 0);
        return createRegionFill(preparedMesh, object, isSelected, style, effectiveOpacity);
    }

    /**
     * Lighting follows the type height, so a Dock at 0.5 m is lit unless unlit fills are forced.
     * Only Bay, Lake and Dock have texture materials, and a texture switches to a flat style color
     * at a distance. Style fills disable the depth test.
     */
    private Node createRegionFill(PreparedMesh preparedMesh, RRObject object, boolean isSelected, Territory3DRenderStyle style, double effectiveOpacity) {
        if (preparedMesh == null || preparedMesh.isEmpty()) {
            return null;
        }

        TriangleMesh mesh = toTriangleMesh(preparedMesh);
        boolean unlit = shouldUseUnlitFillMaterial(heightFor(object));
        Material textureMaterial = textureMaterialFor(object);
        PhongMaterial texturedMaterial = materialFor(object, isSelected, style, effectiveOpacity, unlit);
        if (hasTexture(textureMaterial)) {
            PhongMaterial flatMaterial = materialWithOpacity(style.colorFor(object), effectiveOpacity, unlit);
            return createGroundMaterialLod(mesh, texturedMaterial, flatMaterial, effectiveOpacity, unlit, 0, true);
        }
        return createConfiguredMeshView(mesh, texturedMaterial, effectiveOpacity, unlit, 0, true);
    }

    /**
     * Mirrors scheduleConfiguredRegionFills for the style path: it captures opacity and hover
     * height, submits flat meshes, and builds fills in the callback. It returns false before
     * submitting when the style hides fills, there is no service, the opacity is zero or less, or
     * no usable regions remain.
     */
    private boolean scheduleRegionFills(Group container, RRObject object, boolean isSelected, TerritoryData territory, Coordinate center, Territory3DRenderStyle style, ViewContext view) {
        if (!style.renderFill() || view.preparationService() == null) {
            return false;
        }

        double effectiveOpacity = style.fillOpacity(isSelected, opacity);
        if (effectiveOpacity <= 0) {
            return false;
        }

        List<List<LocalPoint>> regionPoints = snapshotRegionPoints(territory, center);
        if (regionPoints.isEmpty()) {
            return false;
        }

        double heightAboveGround = heightAboveGroundFor(object);
        RegionMeshPreparationKey preparationKey = new RegionMeshPreparationKey(regionPoints, RegionMeshKind.FLAT, heightAboveGround, 0);
        return view.preparationService().submit(() -> prepareRegionMeshes(preparationKey),
                preparedMeshes -> {
                    for (PreparedMesh preparedMesh : preparedMeshes.meshes()) {
                        Node regionNode = createRegionFill(preparedMesh, object, isSelected, style, effectiveOpacity);
                        addPreparedRegionNode(container, regionNode, view);
                    }
                });
    }

    /**
     * Skips null regions, regions with fewer than three border points, and regions that shrink
     * below three points after cleanup. The copies are immutable, so the snapshot is unaffected by
     * later changes to the lists and compares by value as a cache key.
     */
    private List<List<LocalPoint>> snapshotRegionPoints(TerritoryData territory, Coordinate center) {
        List<List<LocalPoint>> regionPoints = new ArrayList<>();
        for (org.cymetix.api.data.Region region : territory.regions()) {
            if (region == null || region.getNumberOfBorderCoordinates() < 3) {
                continue;
            }

            List<LocalPoint> points = toLocalPoints(region, center);
            if (points.size() >= 3) {
                regionPoints.add(List.copyOf(points));
            }
        }
        return List.copyOf(regionPoints);
    }

    /**
     * Checks for thread interruption before each region and stops early, returning the meshes
     * built so far. Empty or null meshes are dropped, so the result can hold fewer meshes than
     * regions.
     */
    private PreparedRegionMeshes prepareRegionMeshes(List<List<LocalPoint>> regionPoints, Function<List<LocalPoint>, PreparedMesh> meshPreparation) {
        List<PreparedMesh> meshes = new ArrayList<>(regionPoints.size());
        for (List<LocalPoint> points : regionPoints) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            PreparedMesh preparedMesh = meshPreparation.apply(points);
            if (preparedMesh != null && !preparedMesh.isEmpty()) {
                meshes.add(preparedMesh);
            }
        }
        return new PreparedRegionMeshes(List.copyOf(meshes));
    }

    /**
     * Wraps one region in a preparation key, so inline builds share cache entries with scheduled
     * ones. It returns null when triangulation produced nothing.
     */
    private PreparedMesh prepareSingleRegionMesh(List<LocalPoint> points, RegionMeshKind kind, double elevation, double height) {
        PreparedRegionMeshes prepared = prepareRegionMeshes(new RegionMeshPreparationKey(List.of(List.copyOf(points)), kind, elevation, height));
        return prepared.meshes().isEmpty() ? null : prepared.meshes().getFirst();
    }

    /**
     * Looks up the key in the shared cache with a supplier that triangulates each region as a flat
     * sheet or as an extruded prism, depending on the key's kind.
     */
    private PreparedRegionMeshes prepareRegionMeshes(RegionMeshPreparationKey key) {
        return PREPARED_CACHE.getOrPrepare(key, PreparedRegionMeshes.class,
                () -> prepareRegionMeshes(key.regionPoints(), points -> switch (key.kind()) {
                    case FLAT -> prepareFlatPolygonMesh(points, key.elevation());
                    case EXTRUDED -> prepareExtrudedPolygonMesh(points, key.elevation(), key.height());
                }));
    }

    /**
     * Fills that arrive after the scene was built are added to the map's sunlight scope, and their
     * LOD state is refreshed against the map.
     */
    private void addPreparedRegionNode(Group container, Node regionNode, ViewContext view) {
        if (regionNode == null) {
            return;
        }
        container.getChildren().add(regionNode);
        view.map().addSunLightScopeSubtree(regionNode);
        LODGround.updateSubtree(regionNode, view.map());
    }

    /**
     * Solid style borders are built from the raw coordinates by Route3DRenderer, while dashed ones
     * use the cleaned local points. Both sit at hover height plus type height: 0.15 m by default
     * and 0.55 m for a Dock.
     */
    private MeshView createRegionBorder(RRObject object, boolean isSelected, org.cymetix.api.data.Region region, Coordinate center, Territory3DRenderStyle style, double opacity) {
        if (!style.renderBorder(isSelected) || opacity <= 0) {
            return null;
        }

        TriangleMesh borderMesh;
        if (style.borderType() == BorderType.DASHED) {
            List<LocalPoint> points = toLocalPoints(region, center);
            if (points.size() < 3) {
                return null;
            }
            borderMesh = buildDashedBorderMesh(points, BORDER_WIDTH_METERS, BORDER_HEIGHT_METERS,
                    heightAboveGroundFor(object) + heightFor(object));
        } else {
            List<Coordinate> coordinates = new ArrayList<>();
            for (org.cymetix.api.data.Coordinate coordinate : region.getBorderAsCoordinates()) {
                if (coordinate != null && coordinate != Coordinate.NOWHERE) {
                    coordinates.add(coordinate);
                }
            }
            if (coordinates.size() < 3) {
                return null;
            }
            // Repeats the first coordinate so the strip closes the loop.
            coordinates.add(coordinates.get(0));
            borderMesh = Route3DRenderer.buildStripMesh(coordinates, center, BORDER_WIDTH_METERS, BORDER_HEIGHT_METERS,
                    heightAboveGroundFor(object) + heightFor(object));
        }
        MeshView meshView = new MeshView(borderMesh);
        meshView.setDrawMode(DrawMode.FILL);
        meshView.setCullFace(CullFace.NONE);
        boolean unlit = shouldUseUnlitMaterial(BORDER_HEIGHT_METERS);
        meshView.setMaterial(borderMaterialFor(object, isSelected, style, opacity, unlit));
        meshView.setOpacity(opacity);
        applyLightingMode(meshView, unlit);
        return meshView;
    }

    /**
     * Compares by identity: the configured path applies only when the type's registered 3D
     * renderer is this exact instance.
     */
    private boolean usesConfiguredRendererInstance(RRObject object) {
        return object != null && object.type() != null && object.type().renderer3D() == this;
    }

    /**
     * Cultural groups, nations and provinces are never drawn as territory polygons by this
     * renderer.
     */
    private boolean shouldSkipLargeTerritoryPolygonRendering(RRObject object) {
        return object != null && object.type() != null && (
                object.type() == CulturalGroup.TYPE
                        || object.type() == Nation.TYPE
                        || object.type() == Province.TYPE
        );
    }

    /**
     * Projects each border coordinate and the center to Web Mercator meters and stores the
     * difference: x is the east offset and z is the Mercator Y offset. Null and NOWHERE
     * coordinates are dropped, as are consecutive points within 1 mm of each other. A closing
     * point equal to the first is also removed, so A, B, C, A becomes A, B, C.
     */
    private List<LocalPoint> toLocalPoints(org.cymetix.api.data.Region region, Coordinate center) {
        Point2D centerMeters = Display3D.WebMercator.project(Math.toDegrees(center.latitude),
                Math.toDegrees(center.longitude));
        List<LocalPoint> points = new ArrayList<>(region.getNumberOfBorderCoordinates());
        for (org.cymetix.api.data.Coordinate coordinate : region.getBorderAsCoordinates()) {
            if (coordinate != null && coordinate != Coordinate.NOWHERE) {
                Point2D pointMeters = Display3D.WebMercator.project(Math.toDegrees(coordinate.latitude),
                        Math.toDegrees(coordinate.longitude));
                LocalPoint point = new LocalPoint(pointMeters.getX() - centerMeters.getX(),
                        pointMeters.getY() - centerMeters.getY());
                if (points.isEmpty() || !samePoint(points.get(points.size() - 1), point)) {
                    points.add(point);
                }
            }
        }
        if (points.size() > 1 && samePoint(points.get(0), points.get(points.size() - 1))) {
            points.remove(points.size() - 1);
        }
        return points;
    }

    private TriangleMesh buildExtrudedPolygonMesh(List<LocalPoint> inputPoints, double heightAboveGround, double height) {
        return toTriangleMesh(prepareExtrudedPolygonMesh(inputPoints, heightAboveGround, height));
    }

    /**
     * For each polygon part, writes the vertices twice, at the bottom and top heights. The top
     * faces use the part's triangle order and the bottom faces use the reverse order. Side quads
     * follow every boundary ring, holes included. Heights are negated for JavaFX's Y-down axis.
     */
    private PreparedMesh prepareExtrudedPolygonMesh(List<LocalPoint> inputPoints, double heightAboveGround, double height) {
        PreparedMesh.Builder mesh = PreparedMesh.builder();
        mesh.addTextureCoordinate(0, 0);
        float bottomY = (float) -heightAboveGround;
        float topY = (float) -(heightAboveGround + height);
        for (PolygonPart part : polygonParts(inputPoints)) {
            int bottomOffset = mesh.pointCount();
            for (LocalPoint point : part.vertices()) {
                mesh.addPoint((float) point.x(), bottomY, (float) point.z());
            }
            int topOffset = mesh.pointCount();
            for (LocalPoint point : part.vertices()) {
                mesh.addPoint((float) point.x(), topY, (float) point.z());
            }

            for (int[] triangle : part.triangles()) {
                mesh.addFace(topOffset + triangle[0], topOffset + triangle[1], topOffset + triangle[2]);
                mesh.addFace(bottomOffset + triangle[2], bottomOffset + triangle[1], bottomOffset + triangle[0]);
            }
            for (int[] boundary : part.boundaries()) {
                for (int i = 0; i < boundary.length; i++) {
                    int current = boundary[i];
                    int next = boundary[(i + 1) % boundary.length];
                    mesh.addQuad(bottomOffset + current, bottomOffset + next,
                            topOffset + next, topOffset + current);
                }
            }
        }
        return mesh.build();
    }

    private TriangleMesh buildFlatPolygonMesh(List<LocalPoint> inputPoints, double heightAboveGround) {
        return toTriangleMesh(prepareFlatPolygonMesh(inputPoints, heightAboveGround));
    }

    /**
     * A single sheet at one height made of the part triangles; each part's indices are offset by
     * the points already in the builder.
     */
    private PreparedMesh prepareFlatPolygonMesh(List<LocalPoint> inputPoints, double heightAboveGround) {
        PreparedMesh.Builder mesh = PreparedMesh.builder();
        mesh.addTextureCoordinate(0, 0);
        float y = (float) -heightAboveGround;
        for (PolygonPart part : polygonParts(inputPoints)) {
            int pointOffset = mesh.pointCount();
            for (LocalPoint point : part.vertices()) {
                mesh.addPoint((float) point.x(), y, (float) point.z());
            }
            for (int[] triangle : part.triangles()) {
                mesh.addFace(pointOffset + triangle[0], pointOffset + triangle[1], pointOffset + triangle[2]);
            }
        }
        return mesh.build();
    }

    /**
     * Copies the prepared arrays into a new JavaFX mesh, so each call returns its own mesh even
     * when the prepared mesh came from the cache.
     */
    private TriangleMesh toTriangleMesh(PreparedMesh preparedMesh) {
        TriangleMesh mesh = new TriangleMesh();
        preparedMesh.supplyTo((points, textureCoordinates, faces) -> {
            mesh.getPoints().addAll(points);
            mesh.getTexCoords().addAll(textureCoordinates);
            mesh.getFaces().addAll(faces);
        });
        return mesh;
    }

    /**
     * Fewer than three points give no parts. A simple outline is turned counterclockwise when
     * needed, since ear clipping requires a positive cross product, and is then ear-clipped with a
     * single boundary of indices 0..n−1. If the outline self-intersects or ear clipping finds no
     * ear, the JTS repair path is used.
     */
    private List<PolygonPart> polygonParts(List<LocalPoint> inputPoints) {
        if (inputPoints.size() < 3) {
            return Collections.emptyList();
        }
        List<LocalPoint> points = new ArrayList<>(inputPoints);
        LineString outline = createClosedOutline(points);
        if (outline.isSimple()) {
            if (signedArea(points) < 0) {
                Collections.reverse(points);
            }
            List<int[]> triangles = triangulate(points);
            if (!triangles.isEmpty()) {
                return List.of(new PolygonPart(points, triangles, List.of(sequentialIndices(points.size()))));
            }
        }
        return polygonizeAndTriangulate(points, outline);
    }

    /**
     * Maps x to JTS x and z to JTS y, and repeats the first coordinate at the end so the line
     * string is closed.
     */
    private LineString createClosedOutline(List<LocalPoint> points) {
        org.locationtech.jts.geom.Coordinate[] coordinates = new org.locationtech.jts.geom.Coordinate[points.size() + 1];
        for (int i = 0; i < points.size(); i++) {
            LocalPoint point = points.get(i);
            coordinates[i] = new org.locationtech.jts.geom.Coordinate(point.x(), point.z());
        }
        coordinates[points.size()] = coordinates[0].copy();
        return GEOMETRY_FACTORY.createLineString(coordinates);
    }

    /**
     * The original ring, read with the non-zero winding rule, decides which areas are inside.
     * Unioning the outline nodes it at each self-crossing, and the Polygonizer then forms the
     * enclosed faces. A face is kept when its interior point lies inside the original fill, and
     * the kept faces are unioned back into polygons. For example, a figure-eight ring yields two
     * triangular lobes with winding +1 and −1, and both are kept. Any JTS failure returns no
     * parts, so the region draws nothing.
     */
    private List<PolygonPart> polygonizeAndTriangulate(List<LocalPoint> points, LineString outline) {
        Path2D.Double originalFill = new Path2D.Double(Path2D.WIND_NON_ZERO);
        originalFill.moveTo(points.get(0).x(), points.get(0).z());
        for (int i = 1; i < points.size(); i++) {
            originalFill.lineTo(points.get(i).x(), points.get(i).z());
        }
        originalFill.closePath();

        Geometry nodedOutline;
        try {
            nodedOutline = UnaryUnionOp.union(outline);
        } catch (RuntimeException ex) {
            return Collections.emptyList();
        }

        List<Polygon> selectedFaces = new ArrayList<>();
        try {
            Polygonizer polygonizer = new Polygonizer();
            polygonizer.add(nodedOutline);
            for (Object candidate : polygonizer.getPolygons()) {
                if (!(candidate instanceof Polygon polygon) || polygon.isEmpty()) {
                    continue;
                }
                org.locationtech.jts.geom.Coordinate interiorPoint = polygon.getInteriorPoint().getCoordinate();
                if (interiorPoint != null && originalFill.contains(interiorPoint.x, interiorPoint.y)) {
                    selectedFaces.add(polygon);
                }
            }
        } catch (RuntimeException ex) {
            return Collections.emptyList();
        }

        if (selectedFaces.isEmpty()) {
            return Collections.emptyList();
        }

        Geometry repairedArea;
        try {
            repairedArea = UnaryUnionOp.union(selectedFaces);
        } catch (RuntimeException ex) {
            return Collections.emptyList();
        }

        // Each polygon of the union becomes one part; polygons that fail to triangulate are left
        // out.
        List<PolygonPart> parts = new ArrayList<>(repairedArea.getNumGeometries());
        for (int i = 0; i < repairedArea.getNumGeometries(); i++) {
            if (repairedArea.getGeometryN(i) instanceof Polygon polygon) {
                PolygonPart part = toPolygonPart(polygon);
                if (part != null) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * Triangulates with JTS and shares vertices between triangles by their exact coordinates.
     * Triangles that repeat an index or have near-zero area are dropped. The rest are wound
     * counterclockwise to match the ear-clipping path. Boundaries list the exterior ring first,
     * then each hole, as vertex indices. It returns null if triangulation throws or leaves no
     * triangles.
     */
    private PolygonPart toPolygonPart(Polygon polygon) {
        Map<LocalPoint, Integer> vertexIndices = new LinkedHashMap<>();
        List<LocalPoint> vertices = new ArrayList<>();
        List<int[]> triangles = new ArrayList<>();
        try {
            for (org.locationtech.jts.triangulate.tri.Tri triangle : new PolygonTriangulator(polygon).getTriangles()) {
                int first = vertexIndex(vertexIndices, vertices, triangle.getCoordinate(0));
                int second = vertexIndex(vertexIndices, vertices, triangle.getCoordinate(1));
                int third = vertexIndex(vertexIndices, vertices, triangle.getCoordinate(2));
                if (first == second || second == third || third == first) {
                    continue;
                }

                LocalPoint a = vertices.get(first);
                LocalPoint b = vertices.get(second);
                LocalPoint c = vertices.get(third);
                if (Math.abs(cross(a, b, c)) <= GEOMETRY_EPSILON) {
                    continue;
                }

                // A negative cross product means clockwise order, so the last two indices are
                // swapped.
                triangles.add(cross(a, b, c) > 0 ? new int[]{first, second, third} : new int[]{first, third, second});
            }
        } catch (RuntimeException ex) {
            return null;
        }
        if (triangles.isEmpty()) {
            return null;
        }

        List<int[]> boundaries = new ArrayList<>(polygon.getNumInteriorRing() + 1);
        boundaries.add(boundaryIndices(vertexIndices, vertices, polygon.getExteriorRing()));
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            boundaries.add(boundaryIndices(vertexIndices, vertices, polygon.getInteriorRingN(i)));
        }
        return new PolygonPart(vertices, triangles, boundaries);
    }

    /**
     * Returns the existing index for a point, or appends the point and returns its new index. Zero
     * is normalized first because record equality compares doubles bit-wise, which would keep −0.0
     * and 0.0 apart.
     */
    private int vertexIndex(Map<LocalPoint, Integer> vertexIndices, List<LocalPoint> vertices, org.locationtech.jts.geom.Coordinate coordinate) {
        LocalPoint point = new LocalPoint(normalizeZero(coordinate.x), normalizeZero(coordinate.y));
        Integer existingIndex = vertexIndices.get(point);
        if (existingIndex != null) {
            return existingIndex;
        }

        int index = vertices.size();
        vertexIndices.put(point, index);
        vertices.add(point);
        return index;
    }

    /**
     * A JTS ring repeats its first coordinate at the end, so one fewer index is kept; an empty
     * ring gives an empty array.
     */
    private int[] boundaryIndices(Map<LocalPoint, Integer> vertexIndices, List<LocalPoint> vertices, LineString ring) {
        org.locationtech.jts.geom.Coordinate[] coordinates = ring.getCoordinates();
        int[] indices = new int[Math.max(0, coordinates.length - 1)];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = vertexIndex(vertexIndices, vertices, coordinates[i]);
        }
        return indices;
    }

    private int[] sequentialIndices(int size) {
        int[] indices = new int[size];
        for (int i = 0; i < size; i++) {
            indices[i] = i;
        }
        return indices;
    }

    /**
     * −0.0 compares equal to 0, so this returns positive zero for both.
     */
    private double normalizeZero(double value) {
        return (value == 0) ? 0 : value;
    }

    /**
     * Offset in meters from the layout center: x east, z along projected Mercator Y.
     */
    private record LocalPoint(double x, double z) {
    }

    private enum RegionMeshKind {
        FLAT,
        EXTRUDED
    }

    /**
     * Record equality over nested lists of LocalPoint records makes equal inputs map to the same
     * cache entry.
     */
    private record RegionMeshPreparationKey(List<List<LocalPoint>> regionPoints, RegionMeshKind kind, double elevation, double height) {
    }

    /**
     * Triangles and boundaries both index into vertices; boundaries hold the exterior ring first,
     * then the holes.
     */
    private record PolygonPart(List<LocalPoint> vertices, List<int[]> triangles, List<int[]> boundaries) {
    }

    private record PreparedRegionMeshes(List<PreparedMesh> meshes) implements Prepared3DObject {
        @Override
        public long approximateBytes() {
            // Size estimate reported to the shared cache: the sum of the estimates of its meshes.
            return meshes.stream().mapToLong(PreparedMesh::approximateBytes).sum();
        }
    }

    /**
     * Ear clipping over a counterclockwise ring. Each pass removes the first convex vertex whose
     * triangle holds no other remaining vertex. The guard allows at most n² passes, and a pass
     * that finds no ear returns an empty list so the caller falls back to JTS. For the square
     * (0,0), (1,0), (1,1), (0,1), the first ear gives (3,0,1) and the remaining three points give
     * (1,2,3).
     */
    private List<int[]> triangulate(List<LocalPoint> points) {
        List<Integer> remaining = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            remaining.add(i);
        }

        List<int[]> triangles = new ArrayList<>();
        int guard = points.size() * points.size();
        while (remaining.size() > 3 && guard-- > 0) {
            boolean clippedEar = false;
            for (int i = 0; i < remaining.size(); i++) {
                int previousIndex = remaining.get((i + remaining.size() - 1) % remaining.size());
                int currentIndex = remaining.get(i);
                int nextIndex = remaining.get((i + 1) % remaining.size());
                if (isEar(points, remaining, previousIndex, currentIndex, nextIndex)) {
                    triangles.add(new int[]{previousIndex, currentIndex, nextIndex});
                    remaining.remove(i);
                    clippedEar = true;
                    break;
                }
            }
            if (!clippedEar) {
                return Collections.emptyList();
            }
        }

        // The last three remaining vertices form the final triangle.
        if (remaining.size() == 3) {
            triangles.add(new int[]{remaining.get(0), remaining.get(1), remaining.get(2)});
        }
        return triangles;
    }

    /**
     * A vertex is an ear when its corner turns left and no other remaining vertex lies inside or
     * on the candidate triangle. Collinear corners, with a cross product of zero, are rejected.
     */
    private boolean isEar(List<LocalPoint> points, List<Integer> remaining, int previousIndex, int currentIndex, int nextIndex) {
        LocalPoint previous = points.get(previousIndex);
        LocalPoint current = points.get(currentIndex);
        LocalPoint next = points.get(nextIndex);
        if (cross(previous, current, next) <= 0) {
            return false;
        }

        for (int testIndex : remaining) {
            if (testIndex == previousIndex || testIndex == currentIndex || testIndex == nextIndex) {
                continue;
            }
            if (pointInTriangle(points.get(testIndex), previous, current, next)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts boundary points as inside: the point is outside only when the three edge tests give
     * both negative and positive signs.
     */
    private boolean pointInTriangle(LocalPoint point, LocalPoint a, LocalPoint b, LocalPoint c) {
        double c1 = cross(point, a, b);
        double c2 = cross(point, b, c);
        double c3 = cross(point, c, a);
        boolean hasNegative = c1 < 0 || c2 < 0 || c3 < 0;
        boolean hasPositive = c1 > 0 || c2 > 0 || c3 > 0;
        return !(hasNegative && hasPositive);
    }

    /**
     * Shoelace formula; the result is positive when the ring winds counterclockwise in the x–z
     * plane.
     */
    private double signedArea(List<LocalPoint> points) {
        double area = 0;
        for (int i = 0; i < points.size(); i++) {
            LocalPoint point = points.get(i);
            LocalPoint next = points.get((i + 1) % points.size());
            area += point.x() * next.z() - next.x() * point.z();
        }
        return area / 2;
    }

    /**
     * Z component of (b − a) × (c − a); positive when c lies to the left of the direction from a
     * to b.
     */
    private double cross(LocalPoint a, LocalPoint b, LocalPoint c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    /**
     * Points within 1 mm on both axes count as the same.
     */
    private boolean samePoint(LocalPoint a, LocalPoint b) {
        return Math.abs(a.x() - b.x()) < 0.001 && Math.abs(a.z() - b.z()) < 0.001;
    }

    /**
     * Style-path fills and borders start DEFAULT_HOVER_METERS above ground.
     */
    private double heightAboveGroundFor(RRObject object) {
        return isWater(object) ? DEFAULT_HOVER_METERS : DEFAULT_HOVER_METERS;
    }

    /**
     * Type height for the style path, used for border elevation and the lit decision; style fills
     * themselves stay flat.
     */
    private double heightFor(RRObject object) {
        return switch (object.type().shortName()) {
            case "Dock" -> DOCK_HEIGHT_METERS;
            default -> DEFAULT_HEIGHT_METERS;
        };
    }

    /**
     * Any condition other than NORMAL reduces the height to 0.001 m, below the 0.2 m extrusion
     * cutoff.
     */
    private double effectiveRenderHeight(Condition condition, double height) {
        return (condition == Condition.NORMAL) ? height : 0.001;
    }

    private boolean shouldUseUnlitMaterial(double renderHeight) {
        return renderHeight < UNLIT_HEIGHT_THRESHOLD_METERS;
    }

    /**
     * Forcing applies only to fills; borders and city discs still decide by height alone.
     */
    private boolean shouldUseUnlitFillMaterial(double renderHeight) {
        return forceUnlitFillMaterials || shouldUseUnlitMaterial(renderHeight);
    }

    /**
     * Only lit nodes are marked; unlit nodes are left unchanged.
     */
    private void applyLightingMode(Node node, boolean unlit) {
        if (!unlit) {
            markPointLit(node);
        }
    }

    /**
     * Selection wins and uses the selection color. Translucent fills use the style color, and only
     * opaque Bay, Lake and Dock fills get a textured material. Lit textured materials carry the
     * opacity in a white diffuse color, and specular highlights are removed.
     */
    private PhongMaterial materialFor(RRObject object, boolean isSelected, Territory3DRenderStyle style, double opacity, boolean unlit) {
        if (isSelected) {
            return materialWithOpacity(Renderer.SELECTEDCOLOR, opacity, unlit);
        }

        if (opacity < 1.0) {
            return materialWithOpacity(style.colorFor(object), opacity, unlit);
        }

        Material material = switch (object.type().shortName()) {
            case "Bay", "Lake" -> Material.Water;
            case "Dock" -> Material.Wood;
            default -> null;
        };
        if (material != null) {
            RRJFXMaterial rrMaterial = new RRJFXMaterial(material, unlit);
            if (!unlit) {
                rrMaterial.setDiffuseColor(javafx.scene.paint.Color.color(1, 1, 1, opacity));
            }
            rrMaterial.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
            return rrMaterial;
        }
        return materialWithOpacity(style.colorFor(object), opacity, unlit);
    }

    /**
     * Selected borders use the selection color; otherwise the border is a darker shade of the
     * style color.
     */
    private PhongMaterial borderMaterialFor(RRObject object, boolean isSelected, Territory3DRenderStyle style, double opacity, boolean unlit) {
        if (isSelected) {
            return materialWithOpacity(Renderer.SELECTEDCOLOR, opacity, unlit);
        }
        return materialWithOpacity(style.colorFor(object).darker(), opacity, unlit);
    }

    /**
     * The material is used only when neither the footprint override nor object colors are active.
     * Otherwise the flat color is the object color when enabled and present, then highAltitude,
     * then the selection color when highAltitude is null.
     */
    private PhongMaterial configuredMaterial(Material material, org.cymetix.api.data.Color objectColor, Condition condition, double opacity, boolean unlit) {
        if (material != null && !overrideFootprintColor && !useObjectColorIfAvail) {
            RRJFXMaterial rrMaterial = new RRJFXMaterial(material, unlit);
            if (!unlit) {
                rrMaterial.setDiffuseColor(javafx.scene.paint.Color.color(1, 1, 1, opacity));
            }
            rrMaterial.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
            return rrMaterial;
        } else {
            org.cymetix.api.data.Color colorToUse = highAltitude;
            if (useObjectColorIfAvail && objectColor != null) {
                colorToUse = objectColor;
            }
            PhongMaterial materialToUse = materialWithOpacity((colorToUse == null) ? Renderer.SELECTEDCOLOR : colorToUse, opacity, unlit);
            materialToUse.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
            return materialToUse;
        }
    }

    private boolean isWater(RRObject object) {
        return switch (object.type().shortName()) {
            case "Bay", "Lake" -> true;
            default -> false;
        };
    }

    /**
     * Only Bay, Lake and Dock types have a texture material; every other type gets null.
     */
    private Material textureMaterialFor(RRObject object) {
        return switch (object.type().shortName()) {
            case "Bay", "Lake" -> Material.Water;
            case "Dock" -> Material.Wood;
            default -> null;
        };
    }

    /**
     * A material counts as textured only when the asset catalog has a texture registered under the
     * material's name.
     */
    private boolean hasTexture(Material material) {
        return material != null
                && AssetCatalog.getTexture(new ExternalConditions().type(material.toString())).isPresent();
    }

    private PhongMaterial configuredFlatColorMaterial(org.cymetix.api.data.Color objectColor, double opacity, boolean unlit) {
        java.awt.Color colorToUse = configuredColor(objectColor);
        PhongMaterial materialToUse = materialWithOpacity((colorToUse == null) ? Renderer.SELECTEDCOLOR : colorToUse, opacity, unlit);
        materialToUse.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
        return materialToUse;
    }

    /**
     * The object color wins only when object colors are enabled and present; otherwise
     * highAltitude, or the selection color when highAltitude is null.
     */
    private java.awt.Color configuredColor(org.cymetix.api.data.Color objectColor) {
        if (useObjectColorIfAvail && objectColor != null) {
            return objectColor;
        }
        return (highAltitude == null) ? Renderer.SELECTEDCOLOR : highAltitude;
    }

    /**
     * Keeps opacity within 0..1; for example 1.4 becomes 1 and −0.2 becomes 0.
     */
    private static double clampOpacity(double opacity) {
        return Math.max(0, Math.min(1, opacity));
    }

    /**
     * Both levels share one mesh: the near level uses the textured material from 0 m and the far
     * level uses the flat color from 50 m.
     */
    private Node createGroundMaterialLod(TriangleMesh mesh, PhongMaterial nearMaterial, PhongMaterial farMaterial, double opacity, boolean unlit, double translateY, boolean disableDepthTest) {
        LODGround lodGround = new LODGround();
        lodGround.addLevel(createConfiguredMeshView(mesh, nearMaterial, opacity, unlit, translateY, disableDepthTest), 0);
        lodGround.addLevel(createConfiguredMeshView(mesh, farMaterial, opacity, unlit, translateY, disableDepthTest), TEXTURE_TO_FLAT_GROUND_LOD_ALTITUDE_METERS);
        return lodGround;
    }

    /**
     * Back-face culling is off so both sides of flat and extruded meshes are visible. The Y shift
     * is applied only when it is non-zero.
     */
    private MeshView createConfiguredMeshView(TriangleMesh mesh, PhongMaterial material, double opacity, boolean unlit, double translateY, boolean disableDepthTest) {
        MeshView meshView = new MeshView(mesh);
        meshView.setDrawMode(DrawMode.FILL);
        meshView.setCullFace(CullFace.NONE);
        meshView.setMaterial(material);
        meshView.setOpacity(opacity);
        if (disableDepthTest) {
            meshView.setDepthTest(DepthTest.DISABLE);
        }
        if (translateY != 0) {
            meshView.setTranslateY(translateY);
        }
        applyLightingMode(meshView, unlit);
        return meshView;
    }

    /**
     * Unlit materials take the color with its alpha directly. Lit opaque materials use the color
     * as diffuse. Lit translucent materials use a white base with a one-pixel diffuse map that
     * holds the color and its alpha. Specular highlights are removed in every case.
     */
    private PhongMaterial materialWithOpacity(java.awt.Color color, double opacity, boolean unlit) {
        if (unlit) {
            RRJFXMaterial material = new RRJFXMaterial(toFxColor(color, opacity), true);
            material.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
            return material;
        }

        PhongMaterial material = new PhongMaterial((opacity >= 1.0) ? toFxColor(color, 1.0) : javafx.scene.paint.Color.WHITE);
        if (opacity < 1.0) {
            WritableImage alphaMap = new WritableImage(1, 1);
            alphaMap.getPixelWriter().setColor(0, 0, toFxColor(color, opacity));
            material.setDiffuseMap(alphaMap);
        }
        material.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
        return material;
    }

    /**
     * Keeps the AWT RGB channels and replaces the alpha with the given opacity.
     */
    private javafx.scene.paint.Color toFxColor(java.awt.Color color, double opacity) {
        return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), opacity);
    }

    /**
     * Splits the quad along its first-to-third diagonal into two triangles, with the vertices
     * given in boundary order.
     */
    private static void addQuad(List<Integer> faces, int first, int second, int third, int fourth) {
        addFace(faces, first, second, third);
        addFace(faces, first, third, fourth);
    }

    /**
     * JavaFX face entries alternate point index and texture index; every face uses texture
     * coordinate 0.
     */
    private static void addFace(List<Integer> faces, int first, int second, int third) {
        faces.add(first);
        faces.add(0);
        faces.add(second);
        faces.add(0);
        faces.add(third);
        faces.add(0);
    }
}
