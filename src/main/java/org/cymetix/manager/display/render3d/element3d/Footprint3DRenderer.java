/*
 * Turns a footprint outline and a property map into a JavaFX group holding an extruded building
 * with roof and facade panels. render cleans the outline points and builds a value-equal
 * preparation key from them. The key is passed to the shared Prepared3DObjectCache, either
 * directly or through a RenderPreparationService, and that step produces only PreparedMesh data.
 * materialize then turns that data into MeshViews inside a StructureTextureLOD. The outline is
 * split into polygon parts, by ear clipping when it is simple and by JTS noding and polygonizing
 * when it is not, and walls are extruded from each part's boundary rings. Roof surfaces, extra
 * wall surfaces and facade features come from StructureRenderResolver, are fan-triangulated, and
 * get planar-projected texture coordinates.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;
import org.locationtech.jts.triangulate.tri.Tri;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.material.Material;
import org.cymetix.manager.display.render3d.Prepared3DObject;
import org.cymetix.manager.display.render3d.Prepared3DObjectCache;
import org.cymetix.manager.display.render3d.PreparedMesh;
import org.cymetix.manager.display.render3d.RRJFXMaterial;
import org.cymetix.manager.display.render3d.RenderPreparationService;
import org.cymetix.manager.display.render3d.Renderer3DUtilities;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.manager.display.render3d.util.StructureTextureLOD;
import org.cymetix.model.world.structure.relationship.StructureRenderResolver;

/**
 * The renderer has no instance fields; everything it reuses between calls lives in the shared
 * preparation cache.
 */
public class Footprint3DRenderer extends Element3DRenderer<Footprint> {
    /**
     * Distance from the facade anchor beyond which the facade LOD shows an empty group instead of
     * the window and door panels.
     */
    static final double FACADE_DETAIL_DISTANCE_METERS = 750;
    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    /**
     * Tolerance for degenerate lengths and triangle cross products; it also floors texture extents
     * so the divisions below never divide by zero.
     */
    private static final double GEOMETRY_EPSILON = 1e-6;
    /**
     * World length covered by one wall texture tile: a 6 long, 9 tall wall edge gets u running
     * 0..2 and v running 0..3.
     */
    private static final double WALL_TEXTURE_REPEAT_METERS = 3.0;
    private static final Prepared3DObjectCache PREPARED_CACHE = Prepared3DObjectCache.shared();

    @Override
    public Group render(Footprint footprint, ExternalConditions externalConditions) {
        // A null preparation service makes the three-argument overload prepare the footprint
        // synchronously on the calling thread.
        return render(footprint, externalConditions, null);
    }

    public Group render(Footprint footprint, ExternalConditions externalConditions,
            RenderPreparationService preparationService) {
        // Seed 0 is used here; the seed only reaches the cache key and generation when the window
        // layout is irregular.
        return render(footprint, externalConditions, preparationService, 0L);
    }

    /**
     * Always returns a non-null group. It stays empty for a null footprint, for null or empty
     * points, or for fewer than three usable points. It receives a white fallback box when
     * anything in this method throws.
     */
    public Group render(Footprint footprint, ExternalConditions externalConditions,
            RenderPreparationService preparationService, long objectSeed) {
        Group container = new Group();
        if (footprint == null) {
            return container;
        }
        try {
            // Defaults replace missing conditions so the property lookups below need no null
            // checks.
            if (externalConditions == null) {
                externalConditions = new ExternalConditions();
            }

            double[][] sourcePoints = footprint.points();
            if (sourcePoints == null || sourcePoints.length == 0) {
                return container;
            }

            // Requested height, defaulting to 5; procedural generation receives it and returns the
            // wall height actually extruded.
            float height = externalConditions.properties_number.getOrDefault("height", 5.0f).floatValue();
            float footprintScale = Renderer3DUtilities.webMercatorScale(externalConditions);
            List<LocalPoint> points = snapshotPoints(sourcePoints);
            Material material = Material.Unspecified;
            String wallFinish = (String) externalConditions.properties.get("wallFinishId");
            // Checked after snapshotting because invalid, repeated and closing points are dropped
            // first. A triangle given as four points with a repeated closing point still counts as
            // 3.
            if (points.size() < 3) {
                return container;
            }

            ArchitectureKey architectureKey = ArchitectureKey.from(externalConditions);
            // Only irregular window layouts put the object seed into the key. All other footprints
            // with equal points, height, scale and architecture share one cache entry whatever
            // their seed.
            FootprintPreparationKey preparationKey = new FootprintPreparationKey(points, height, footprintScale,
                    architectureKey, architectureKey.usesObjectSeed() ? objectSeed : 0L);
            // The LOD node is attached before any mesh exists, so the returned group is usable at
            // once and an asynchronous result fills it in later.
            StructureTextureLOD textureLod = new StructureTextureLOD();
            container.getChildren().add(textureLod);
            if (preparationService == null) {
                materialize(textureLod, prepareFootprint(preparationKey), material, wallFinish);
            } else {
                // The queued work captures only the immutable key and final locals. The source
                // array was already copied into records, so later edits to the footprint's array
                // do not reach this work.
                preparationService.submit(
                        () -> prepareFootprint(preparationKey),
                        preparedMesh -> materialize(textureLod, preparedMesh, material, wallFinish));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A white box stands in for the building when setup throws.
            addFallback(container);
        }
        return container;
    }

    /**
     * Looks the key up in the shared cache and hands over the full geometry build, using the key's
     * own values, as the supplier for preparing it.
     */
    private PreparedFootprint prepareFootprint(FootprintPreparationKey key) {
        return PREPARED_CACHE.getOrPrepare(
                key,
                PreparedFootprint.class,
                () -> prepareFootprint(key.points(), key.height(), key.horizontalScale(), key.architecture(),
                        key.objectSeed()));
    }

    /**
     * Keeps points whose first two values are finite and skips repeats of the previous kept point
     * within 0.001 on each axis. For example, (0,0),(10,0),(10,0.0005),(10,10),(0,0) becomes
     * (0,0),(10,0),(10,10).
     */
    private List<LocalPoint> snapshotPoints(double[][] sourcePoints) {
        List<LocalPoint> points = new ArrayList<>(sourcePoints.length);
        for (double[] sourcePoint : sourcePoints) {
            if (sourcePoint == null || sourcePoint.length < 2
                    || !Double.isFinite(sourcePoint[0]) || !Double.isFinite(sourcePoint[1])) {
                continue;
            }
            LocalPoint point = new LocalPoint(sourcePoint[0], sourcePoint[1]);
            if (points.isEmpty() || !samePoint(points.get(points.size() - 1), point)) {
                points.add(point);
            }
        }
        // A closing point equal to the first one is removed, so rings are handled as open vertex
        // lists everywhere below.
        if (points.size() > 1 && samePoint(points.get(0), points.get(points.size() - 1))) {
            points.remove(points.size() - 1);
        }
        // An immutable copy, since the list becomes part of the cache key and its equality must
        // not change.
        return List.copyOf(points);
    }

    /**
     * Builds every mesh for one footprint from plain values. It touches no scene nodes, so it can
     * run wherever the preparation service executes it.
     */
    private PreparedFootprint prepareFootprint(List<LocalPoint> inputPoints, float height, float horizontalScale,
            ArchitectureKey architectureKey, long objectSeed) {
        // Generation works on unscaled coordinates; its x and z values are multiplied by
        // horizontalScale later, while y values stay unscaled.
        StructureRenderResolver.ProceduralGeometry proceduralGeometry = StructureRenderResolver.generateProceduralGeometry(
                pointArray(inputPoints),
                height,
                architectureKey.toArchitecture(),
                objectSeed);
        PreparedMesh buildingMass = prepareBuildingMass(
                scaledPoints(inputPoints, horizontalScale),
                (float) proceduralGeometry.wallHeight(),
                proceduralGeometry.wallSurfaces(),
                horizontalScale);
        PreparedMesh roof = prepareSurfaces(proceduralGeometry.roofSurfaces(), 0, horizontalScale);
        List<PreparedFacadeMesh> facadeMeshes = prepareFacadeMeshes(proceduralGeometry.facadeFeatures(), horizontalScale);
        // The anchor is the plain average of the outline vertices, not the area centroid. Vertices
        // (0,0),(10,0),(10,10),(0,10) at scale 2 give (10, wallHeight/2, 10).
        double anchorX = inputPoints.stream().mapToDouble(LocalPoint::x).average().orElse(0) * horizontalScale;
        double anchorZ = inputPoints.stream().mapToDouble(LocalPoint::z).average().orElse(0) * horizontalScale;
        StructureRenderResolver.Point3D facadeAnchor = new StructureRenderResolver.Point3D(
                anchorX, proceduralGeometry.wallHeight() / 2.0, anchorZ);
        return new PreparedFootprint(buildingMass, roof, architectureKey.roofFinish(), facadeMeshes, facadeAnchor);
    }

    /**
     * Extrudes each polygon part's boundary rings from y 0 to height as vertical walls, then
     * appends the extra procedural wall surfaces. Part triangles are not emitted here.
     */
    private PreparedMesh prepareBuildingMass(List<LocalPoint> inputPoints, float height,
            List<StructureRenderResolver.ProceduralSurface> additionalWallSurfaces, float horizontalScale) {
        PreparedMesh.Builder mesh = PreparedMesh.builder();
        // Every building-mass mesh starts with these four unit-square coordinates at texture
        // indices 0..3.
        mesh.addTextureCoordinate(0, 0);
        mesh.addTextureCoordinate(0, 1);
        mesh.addTextureCoordinate(1, 1);
        mesh.addTextureCoordinate(1, 0);
        for (PolygonPart part : polygonParts(inputPoints)) {
            // Each part gets its own bottom and top rings, so vertex j of a part sits at
            // bottomOffset+j and topOffset+j, matching the part-local indices in its boundaries.
            int bottomOffset = mesh.pointCount();
            for (LocalPoint point : part.vertices()) {
                mesh.addPoint((float) point.x(), 0.0f, (float) point.z());
            }

            int topOffset = mesh.pointCount();
            for (LocalPoint point : part.vertices()) {
                mesh.addPoint((float) point.x(), height, (float) point.z());
            }

            // One boundary per ring: the exterior first and then any holes, each walked as a
            // closed loop via the modulo on the next index.
            for (int[] boundary : part.boundaries()) {
                for (int i = 0; i < boundary.length; i++) {
                    int current = boundary[i];
                    int next = boundary[(i + 1) % boundary.length];
                    LocalPoint currentPoint = part.vertices().get(current);
                    LocalPoint nextPoint = part.vertices().get(next);
                    // Edge length in tile repeats, measured on already scaled coordinates. A 7.5
                    // long edge gives 2.5.
                    float widthInRepeats = (float) (Math.hypot(
                            nextPoint.x() - currentPoint.x(),
                            nextPoint.z() - currentPoint.z()) / WALL_TEXTURE_REPEAT_METERS);
                    float heightInRepeats = height / (float) WALL_TEXTURE_REPEAT_METERS;

                    // Each edge appends its own four coordinates, so tiling restarts at u 0 on
                    // every corner of the outline.
                    int wallTextureOffset = mesh.textureCoordinateCount();
                    mesh.addTextureCoordinate(0, 0);
                    mesh.addTextureCoordinate(widthInRepeats, 0);
                    mesh.addTextureCoordinate(0, heightInRepeats);
                    mesh.addTextureCoordinate(widthInRepeats, heightInRepeats);
                    // Two triangles per wall segment between the bottom and top rings.
                    mesh.addFace(bottomOffset + next, wallTextureOffset + 1,
                            bottomOffset + current, wallTextureOffset,
                            topOffset + current, wallTextureOffset + 2);
                    mesh.addFace(bottomOffset + next, wallTextureOffset + 1,
                            topOffset + current, wallTextureOffset + 2,
                            topOffset + next, wallTextureOffset + 3);
                }
            }
        }
        // Extra wall surfaces tile at wall scale so their texture density matches the extruded
        // walls.
        for (StructureRenderResolver.ProceduralSurface surface : additionalWallSurfaces) {
            addSurface(mesh, surface, 0.0, horizontalScale, true);
        }
        return mesh.build();
    }

    private List<LocalPoint> scaledPoints(List<LocalPoint> points, float horizontalScale) {
        // An exact scale of 1 returns the input list itself, without copying.
        if (horizontalScale == 1.0f) {
            return points;
        }
        return points.stream()
                .map(point -> new LocalPoint(point.x() * horizontalScale, point.z() * horizontalScale))
                .toList();
    }

    /**
     * Converts the points to the [x, z] row format that StructureRenderResolver takes.
     */
    private double[][] pointArray(List<LocalPoint> points) {
        double[][] array = new double[points.size()][2];
        for (int i = 0; i < points.size(); i++) {
            array[i][0] = points.get(i).x();
            array[i][1] = points.get(i).z();
        }
        return array;
    }

    /**
     * Used for the roof; surfaces built here stretch their texture once over each surface's
     * projected extent instead of tiling.
     */
    private PreparedMesh prepareSurfaces(List<StructureRenderResolver.ProceduralSurface> surfaces,
            double verticalOffset, float horizontalScale) {
        PreparedMesh.Builder mesh = PreparedMesh.builder();
        for (StructureRenderResolver.ProceduralSurface surface : surfaces) {
            addSurface(mesh, surface, verticalOffset, horizontalScale, false);
        }
        return mesh.build();
    }

    private List<PreparedFacadeMesh> prepareFacadeMeshes(List<StructureRenderResolver.FacadeFeature> features,
            float horizontalScale) {
        // Features are grouped by type and asset id in first-seen order. Each distinct pair
        // becomes one mesh and later one MeshView with one material.
        Map<FacadeMaterialKey, PreparedMesh.Builder> builders = new LinkedHashMap<>();
        for (StructureRenderResolver.FacadeFeature feature : features) {
            // Null features, features without a surface, and surfaces with fewer than three
            // vertices cannot form a face and are skipped.
            if (feature == null || feature.surface() == null || feature.surface().vertices().size() < 3) {
                continue;
            }
            FacadeMaterialKey key = new FacadeMaterialKey(feature.type(), feature.surface().assetId());
            PreparedMesh.Builder builder = builders.computeIfAbsent(key,
                    ignored -> PreparedMesh.builder());
            addFacadeFeature(builder, feature, horizontalScale);
        }
        List<PreparedFacadeMesh> meshes = new ArrayList<>(builders.size());
        builders.forEach((key, builder) -> meshes.add(new PreparedFacadeMesh(key, builder.build())));
        return List.copyOf(meshes);
    }

    private void addFacadeFeature(PreparedMesh.Builder mesh, StructureRenderResolver.FacadeFeature feature,
            float horizontalScale) {
        List<StructureRenderResolver.Point3D> vertices = feature.surface().vertices();
        int pointOffset = mesh.pointCount();
        // Each vertex is shifted 0.015 along the feature's horizontal normal before scaling, so
        // the panel does not lie exactly in the wall plane; y is unchanged.
        double panelOffset = 0.015;
        for (StructureRenderResolver.Point3D point : vertices) {
            mesh.addPoint(
                    (float) ((point.x() + feature.normalX() * panelOffset) * horizontalScale),
                    (float) point.y(),
                    (float) ((point.z() + feature.normalZ() * panelOffset) * horizontalScale));
        }

        // The texture corners are fixed per feature, and the mapping fits quads: vertices 0..3
        // take corners (0,1),(1,1),(1,0),(0,0).
        int textureOffset = mesh.textureCoordinateCount();
        mesh.addTextureCoordinate(0, 1);
        mesh.addTextureCoordinate(1, 1);
        mesh.addTextureCoordinate(1, 0);
        mesh.addTextureCoordinate(0, 0);
        // Fan triangles from vertex 0. Math.min clamps texture indices, so with five or more
        // vertices every vertex from index 3 onward reuses corner (0,0). A quad yields faces
        // (0,1,2) and (0,2,3).
        for (int i = 1; i < vertices.size() - 1; i++) {
            mesh.addFace(pointOffset, textureOffset,
                    pointOffset + i, textureOffset + Math.min(i, 3),
                    pointOffset + i + 1, textureOffset + Math.min(i + 1, 3));
        }
    }

    /**
     * Appends one procedural surface to the builder, scaling x and z and adding verticalOffset to
     * y. Null surfaces and surfaces with fewer than three vertices add nothing.
     */
    private void addSurface(PreparedMesh.Builder mesh, StructureRenderResolver.ProceduralSurface surface,
            double verticalOffset, float horizontalScale, boolean tileAtWallScale) {
        List<StructureRenderResolver.Point3D> vertices = surface == null ? List.of() : surface.vertices();
        if (vertices.size() < 3) {
            return;
        }

        int pointOffset = mesh.pointCount();
        for (StructureRenderResolver.Point3D point : vertices) {
            mesh.addPoint(
                    (float) (point.x() * horizontalScale),
                    (float) (point.y() + verticalOffset),
                    (float) (point.z() * horizontalScale));
        }

        // One texture coordinate is added per vertex in vertex order, so vertex i uses
        // textureOffset+i in the faces below.
        int textureOffset = addSurfaceTextureCoordinates(mesh, vertices, horizontalScale, tileAtWallScale);
        for (int i = 1; i < vertices.size() - 1; i++) {
            // Fan triangulation from the first vertex, keeping the surface's winding.
            mesh.addFace(
                    pointOffset, textureOffset,
                    pointOffset + i, textureOffset + i,
                    pointOffset + i + 1, textureOffset + i + 1);
        }
    }

    /**
     * Projects the surface onto a plane basis and returns the index of its first new texture
     * coordinate. u runs from vertex 0 toward the farthest vertex, and v lies in the surface plane
     * at right angles to u.
     */
    private int addSurfaceTextureCoordinates(PreparedMesh.Builder mesh,
            List<StructureRenderResolver.Point3D> vertices, float horizontalScale, boolean tileAtWallScale) {
        StructureRenderResolver.Point3D origin = vertices.get(0);
        // Picks the vertex farthest from vertex 0. For the quad (0,0,0),(6,0,0),(6,3,0),(0,3,0)
        // that is (6,3,0), so u runs along the diagonal. The orElse branch needs an empty list,
        // which the size check in addSurface rules out.
        StructureRenderResolver.Point3D uEnd = vertices.stream()
                .max((first, other) -> Double.compare(
                        distanceSquared(origin, first),
                        distanceSquared(origin, other)))
                .orElse(vertices.get(1));

        double ux = uEnd.x() - origin.x();
        double uy = uEnd.y() - origin.y();
        double uz = uEnd.z() - origin.z();
        double uLength = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // When every vertex lies on the origin, the length is forced to 1 so the normalisation
        // below does not divide by about zero.
        if (uLength <= GEOMETRY_EPSILON) {
            uLength = 1;
        }
        ux /= uLength;
        uy /= uLength;
        uz /= uLength;

        StructureRenderResolver.Point3D second = vertices.get(1);
        StructureRenderResolver.Point3D third = vertices.get(2);
        double ax = second.x() - origin.x();
        double ay = second.y() - origin.y();
        double az = second.z() - origin.z();
        double bx = third.x() - origin.x();
        double by = third.y() - origin.y();
        double bz = third.z() - origin.z();
        // Surface normal from the cross product of the edges from vertex 0 to vertices 1 and 2, so
        // its direction follows the surface winding.
        double nx = ay * bz - az * by;
        double ny = az * bx - ax * bz;
        double nz = ax * by - ay * bx;

        // n × u gives a direction inside the surface plane at right angles to u.
        double vx = ny * uz - nz * uy;
        double vy = nz * ux - nx * uz;
        double vz = nx * uy - ny * ux;
        double vLength = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // When the first three vertices are collinear, or u is parallel to the normal, v falls
        // back to world up.
        if (vLength <= GEOMETRY_EPSILON) {
            vx = 0;
            vy = 1;
            vz = 0;
            vLength = 1;
        }
        vx /= vLength;
        vy /= vLength;
        vz /= vLength;

        // Projects every vertex onto u and v and records the bounds, so coordinates can be shifted
        // to start at 0.
        double[] uValues = new double[vertices.size()];
        double[] vValues = new double[vertices.size()];
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY;
        double maxV = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < vertices.size(); i++) {
            StructureRenderResolver.Point3D point = vertices.get(i);
            double dx = point.x() - origin.x();
            double dy = point.y() - origin.y();
            double dz = point.z() - origin.z();
            uValues[i] = dx * ux + dy * uy + dz * uz;
            vValues[i] = dx * vx + dy * vy + dz * vz;
            minU = Math.min(minU, uValues[i]);
            maxU = Math.max(maxU, uValues[i]);
            minV = Math.min(minV, vValues[i]);
            maxV = Math.max(maxV, vValues[i]);
        }

        // The floors keep stretched coordinates finite even for a surface of zero extent.
        double width = Math.max(GEOMETRY_EPSILON, maxU - minU);
        double height = Math.max(GEOMETRY_EPSILON, maxV - minV);
        int textureOffset = mesh.textureCoordinateCount();
        for (int i = 0; i < vertices.size(); i++) {
            // In wall-scale mode the shifted projections are divided by the repeat length. u is
            // multiplied by horizontalScale because projections use unscaled coordinates while
            // positions were scaled, and v is not, because y is never scaled. Otherwise both axes
            // are stretched to 0..1.
            float u = tileAtWallScale
                    ? (float) ((uValues[i] - minU) * horizontalScale / WALL_TEXTURE_REPEAT_METERS)
                    : (float) ((uValues[i] - minU) / width);
            float v = tileAtWallScale
                    ? (float) ((vValues[i] - minV) / WALL_TEXTURE_REPEAT_METERS)
                    : (float) ((vValues[i] - minV) / height);
            mesh.addTextureCoordinate(u, v);
        }
        return textureOffset;
    }

    private double distanceSquared(StructureRenderResolver.Point3D first,
            StructureRenderResolver.Point3D second) {
        double dx = second.x() - first.x();
        double dy = second.y() - first.y();
        double dz = second.z() - first.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Maps x and z linearly onto 0..1 over the points' bounding box. For a box from (2,4) to
     * (12,9), point (7,4) gets (0.5, 0).
     */
    private int addRoofTextureCoordinates(PreparedMesh.Builder mesh, List<LocalPoint> points) {
        double minX = points.stream().mapToDouble(LocalPoint::x).min().orElse(0);
        double maxX = points.stream().mapToDouble(LocalPoint::x).max().orElse(minX + 1);
        double minZ = points.stream().mapToDouble(LocalPoint::z).min().orElse(0);
        double maxZ = points.stream().mapToDouble(LocalPoint::z).max().orElse(minZ + 1);
        double width = Math.max(GEOMETRY_EPSILON, maxX - minX);
        double depth = Math.max(GEOMETRY_EPSILON, maxZ - minZ);
        int textureOffset = mesh.textureCoordinateCount();
        for (LocalPoint point : points) {
            mesh.addTextureCoordinate(
                    (float) ((point.x() - minX) / width),
                    (float) ((point.z() - minZ) / depth));
        }
        return textureOffset;
    }

    /**
     * Runs after preparation and creates the scene nodes from prepared data. A null result leaves
     * the texture LOD empty.
     */
    private void materialize(StructureTextureLOD textureLod, PreparedFootprint prepared, Material material,
            String wallFinish) {
        if (prepared == null) {
            return;
        }
        Group container = textureLod.content();
        // The building mass uses the base material with the wall finish from the properties. The
        // roof always uses roof tiles with the architecture's roof finish.
        MeshView buildingMass = addMesh(container, prepared.buildingMass(),
                RRJFXMaterial.shared(material, wallFinish));
        textureLod.manage(buildingMass, material, wallFinish);

        MeshView roof = addMesh(container, prepared.roof(),
                RRJFXMaterial.shared(Material.RoofTiles, prepared.roofFinish()));
        textureLod.manage(roof, Material.RoofTiles, prepared.roofFinish());

        Group facadeGroup = new Group();
        for (PreparedFacadeMesh facade : prepared.facades()) {
            // Windows fall back to glass and every other facade type to wood when the asset id
            // gives no texture.
            Material fallback = facade.material().type() == StructureRenderResolver.FacadeFeatureType.WINDOW
                    ? Material.Glass : Material.Wood;
            MeshView facadeMesh = addMesh(facadeGroup, facade.mesh(),
                    RRJFXMaterial.shared(fallback, facade.material().assetId()));
            textureLod.manage(facadeMesh, fallback, facade.material().assetId());
        }
        if (!facadeGroup.getChildren().isEmpty()) {
            StructureRenderResolver.Point3D anchor = prepared.facadeAnchor();
            // Full facade detail from distance 0, and an empty group once the anchor is at least
            // FACADE_DETAIL_DISTANCE_METERS away.
            LOD facadeLod = new LOD()
                    .distanceAnchor(new javafx.geometry.Point3D(anchor.x(), anchor.y(), anchor.z()))
                    .addLevel(facadeGroup, 0)
                    .addLevel(new Group(), FACADE_DETAIL_DISTANCE_METERS);
            container.getChildren().add(facadeLod);
        }
        // The texture LOD uses the same anchor, even when there are no facade panels.
        StructureRenderResolver.Point3D anchor = prepared.facadeAnchor();
        textureLod.distanceAnchor(new javafx.geometry.Point3D(anchor.x(), anchor.y(), anchor.z()));
    }

    /**
     * Copies prepared arrays into a new TriangleMesh and adds its view to the container. It
     * returns null, adding nothing, for null or empty data.
     */
    private MeshView addMesh(Group container, PreparedMesh preparedMesh,
            javafx.scene.paint.Material material) {
        if (preparedMesh == null || preparedMesh.isEmpty()) {
            return null;
        }
        TriangleMesh mesh = new TriangleMesh();
        preparedMesh.supplyTo((points, textureCoordinates, faces) -> {
            mesh.getPoints().addAll(points);
            mesh.getTexCoords().addAll(textureCoordinates);
            mesh.getFaces().addAll(faces);
        });
        MeshView meshView = new MeshView(mesh);
        meshView.setDrawMode(DrawMode.FILL);
        meshView.setMaterial(material);
        // With culling off, both sides render, so faces wound either way stay visible.
        meshView.setCullFace(CullFace.NONE);
        container.getChildren().add(meshView);
        return meshView;
    }

    private void addFallback(Group container) {
        // A 20 by 10 by 20 white box centred on the group origin.
        Box box = new Box(20, 10, 20);
        box.setMaterial(new RRJFXMaterial(Color.WHITE));
        box.setCullFace(CullFace.NONE);
        container.getChildren().add(box);
    }

    /**
     * Splits the outline into triangulable parts with index rings for walls. An outline with fewer
     * than three points gives no parts, and a failed repair gives an empty list, so no walls are
     * built.
     */
    private List<PolygonPart> polygonParts(List<LocalPoint> inputPoints) {
        if (inputPoints.size() < 3) {
            return Collections.emptyList();
        }

        List<LocalPoint> points = new ArrayList<>(inputPoints);
        LineString outline = createClosedOutline(points);
        // A simple outline is turned counterclockwise, because isEar only accepts left turns. It
        // is then ear-clipped and kept as one part whose boundary is the points in order.
        if (outline.isSimple()) {
            if (signedArea(points) < 0) {
                Collections.reverse(points);
            }
            List<int[]> triangles = triangulate(points);
            if (!triangles.isEmpty()) {
                return List.of(new PolygonPart(points, triangles, List.of(sequentialIndices(points.size()))));
            }
        }
        // Reached when the outline crosses itself or ear clipping finds no ear.
        return polygonizeAndTriangulate(points, outline);
    }

    /**
     * Builds a closed JTS ring by repeating the first coordinate at the end; local z goes into the
     * coordinate's y.
     */
    private LineString createClosedOutline(List<LocalPoint> points) {
        Coordinate[] coordinates = new Coordinate[points.size() + 1];
        for (int i = 0; i < points.size(); i++) {
            LocalPoint point = points.get(i);
            coordinates[i] = new Coordinate(point.x(), point.z());
        }
        coordinates[points.size()] = coordinates[0].copy();
        return GEOMETRY_FACTORY.createLineString(coordinates);
    }

    /**
     * Repairs a self-crossing or unclippable outline. Noding splits it at crossings, the
     * polygonizer forms the enclosed faces, and faces are kept when their interior point is inside
     * the original outline under the nonzero winding rule. The kept faces are merged and each
     * resulting polygon becomes a part. Any JTS exception returns an empty list.
     */
    private List<PolygonPart> polygonizeAndTriangulate(List<LocalPoint> points, LineString outline) {
        // Nonzero winding decides which polygonized faces were covered by the original, possibly
        // self-crossing, outline.
        Path2D.Double originalFill = new Path2D.Double(Path2D.WIND_NON_ZERO);
        originalFill.moveTo(points.get(0).x(), points.get(0).z());
        for (int i = 1; i < points.size(); i++) {
            originalFill.lineTo(points.get(i).x(), points.get(i).z());
        }
        originalFill.closePath();

        Geometry nodedOutline;
        try {
            // Unioning the ring with itself nodes it, adding vertices where segments cross.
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
                // A bowtie (0,0),(2,2),(2,0),(0,2) is noded at (1,1) into two triangles; both
                // interior points lie inside the nonzero fill, so both are kept.
                Coordinate interiorPoint = polygon.getInteriorPoint().getCoordinate();
                if (interiorPoint != null
                        && originalFill.contains(interiorPoint.x, interiorPoint.y)) {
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
            // The union merges adjacent kept faces, so a face split only by noding does not add an
            // inner wall.
            repairedArea = UnaryUnionOp.union(selectedFaces);
        } catch (RuntimeException ex) {
            return Collections.emptyList();
        }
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
     * Triangulates one JTS polygon and shares vertex indices between its triangles and its rings
     * through exact-coordinate deduplication. Returns null when triangulation throws or leaves no
     * usable triangle.
     */
    private PolygonPart toPolygonPart(Polygon polygon) {
        Map<LocalPoint, Integer> vertexIndices = new LinkedHashMap<>();
        List<LocalPoint> vertices = new ArrayList<>();
        List<int[]> triangles = new ArrayList<>();
        try {
            for (Tri triangle : new PolygonTriangulator(polygon).getTriangles()) {
                int first = vertexIndex(vertexIndices, vertices, triangle.getCoordinate(0));
                int second = vertexIndex(vertexIndices, vertices, triangle.getCoordinate(1));
                int third = vertexIndex(vertexIndices, vertices, triangle.getCoordinate(2));
                // Triangles that collapse onto a repeated vertex are dropped.
                if (first == second || second == third || third == first) {
                    continue;
                }
                LocalPoint a = vertices.get(first);
                LocalPoint b = vertices.get(second);
                LocalPoint c = vertices.get(third);
                // Near-zero area triangles are dropped, and the rest are rewound so that every
                // kept triple turns counterclockwise, like the ear-clipping output.
                double triangleCross = cross(a, b, c);
                if (Math.abs(triangleCross) <= GEOMETRY_EPSILON) {
                    continue;
                }
                triangles.add(triangleCross > 0 ? new int[]{first, second, third}
                        : new int[]{first, third, second});
            }
        } catch (RuntimeException ex) {
            return null;
        }
        if (triangles.isEmpty()) {
            return null;
        }

        // The exterior ring comes first and holes follow, all indexed into the same vertex list; a
        // ring vertex missing from every triangle is appended there.
        List<int[]> boundaries = new ArrayList<>(polygon.getNumInteriorRing() + 1);
        boundaries.add(boundaryIndices(vertexIndices, vertices, polygon.getExteriorRing()));
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            boundaries.add(boundaryIndices(vertexIndices, vertices, polygon.getInteriorRingN(i)));
        }
        // Rings with fewer than two indices cannot form a wall edge.
        boundaries.removeIf(boundary -> boundary.length < 2);
        return new PolygonPart(List.copyOf(vertices), List.copyOf(triangles), List.copyOf(boundaries));
    }

    private int vertexIndex(Map<LocalPoint, Integer> vertexIndices, List<LocalPoint> vertices,
            Coordinate coordinate) {
        // Record equality compares doubles with Double.compare, which treats -0.0 and 0.0 as
        // different, so zeros are normalised before lookup.
        LocalPoint point = new LocalPoint(
                normalizeZero(coordinate.x), normalizeZero(coordinate.y));
        Integer existingIndex = vertexIndices.get(point);
        if (existingIndex != null) {
            return existingIndex;
        }
        int index = vertices.size();
        vertexIndices.put(point, index);
        vertices.add(point);
        return index;
    }

    private int[] boundaryIndices(Map<LocalPoint, Integer> vertexIndices, List<LocalPoint> vertices,
            LineString ring) {
        Coordinate[] coordinates = ring.getCoordinates();
        // The closing coordinate is left out because wall building wraps from the last index to
        // the first; an empty ring gives an empty array.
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
     * Ear clipping over indices into points, which must be counterclockwise. For
     * (0,0),(1,0),(1,1),(0,1) it clips ear (3,0,1) and then emits (1,2,3). An empty result means
     * no ear was found and the caller switches to the JTS path.
     */
    private List<int[]> triangulate(List<LocalPoint> points) {
        List<Integer> remaining = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            remaining.add(i);
        }

        List<int[]> triangles = new ArrayList<>();
        // Each successful pass removes one vertex, so n² passes are far more than a valid polygon
        // needs and only cap the loop.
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
        // Fewer than three points, or a loop stopped by the guard, leave no final triangle to add.
        if (remaining.size() == 3) {
            triangles.add(new int[]{remaining.get(0), remaining.get(1), remaining.get(2)});
        }
        return triangles;
    }

    private boolean isEar(List<LocalPoint> points, List<Integer> remaining, int previousIndex, int currentIndex, int nextIndex) {
        LocalPoint previous = points.get(previousIndex);
        LocalPoint current = points.get(currentIndex);
        LocalPoint next = points.get(nextIndex);
        // Only strictly convex corners qualify, so collinear corners never become ears.
        if (cross(previous, current, next) <= 0) {
            return false;
        }
        for (int testIndex : remaining) {
            if (testIndex == previousIndex || testIndex == currentIndex || testIndex == nextIndex) {
                continue;
            }
            // Containment includes the triangle's edges, so a remaining vertex on an edge, or
            // duplicating a corner, also blocks the ear.
            if (pointInTriangle(points.get(testIndex), previous, current, next)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the three edge-side tests do not disagree in sign, which counts points on an edge
     * or corner as inside.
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
     * Shoelace area in the (x, z) plane, positive for counterclockwise order; the unit square in
     * that order gives 1.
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
     * Z component of (b - a) × (c - a): positive when a, b, c turn left, and twice the triangle's
     * signed area.
     */
    private double cross(LocalPoint a, LocalPoint b, LocalPoint c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    /**
     * Per-axis tolerance of 0.001, used only when snapshotting input points.
     */
    private boolean samePoint(LocalPoint a, LocalPoint b) {
        return Math.abs(a.x() - b.x()) < 0.001 && Math.abs(a.z() - b.z()) < 0.001;
    }

    /**
     * Turns -0.0 into 0.0 and leaves every other value as it is.
     */
    private double normalizeZero(double value) {
        return value == 0 ? 0 : value;
    }

    private record LocalPoint(double x, double z) {
    }

    /**
     * Cache key whose record equality covers point values, height, scale, architecture strings and
     * seed.
     */
    private record FootprintPreparationKey(List<LocalPoint> points, float height,
                                           float horizontalScale, ArchitectureKey architecture,
                                           long objectSeed) {
    }

    /**
     * Part-local vertices, counterclockwise index triples, and boundary rings with the exterior
     * first.
     */
    private record PolygonPart(List<LocalPoint> vertices, List<int[]> triangles, List<int[]> boundaries) {
    }

    /**
     * Architecture properties reduced to strings, so they can take part in key equality and
     * rebuild an Architecture for generation.
     */
    private record ArchitectureKey(String wallFinish, String windowStyle, String windowLayout,
                                   String doorStyle, String doorLayout, String roofForm,
                                   String roofFinish) {
        private static ArchitectureKey from(ExternalConditions conditions) {
            return new ArchitectureKey(
                    stringProperty(conditions, "wallFinishId"),
                    stringProperty(conditions, "windowStyleId"),
                    stringProperty(conditions, "windowLayoutId"),
                    stringProperty(conditions, "doorStyleId"),
                    stringProperty(conditions, "doorLayoutId"),
                    stringProperty(conditions, "roofFormId"),
                    stringProperty(conditions, "roofFinishId"));
        }

        private Architecture toArchitecture() {
            Architecture architecture = new Architecture();
            architecture.wallFinishId = wallFinish;
            architecture.windowStyleId = windowStyle;
            architecture.windowLayoutId = windowLayout;
            architecture.doorStyleId = doorStyle;
            architecture.doorLayoutId = doorLayout;
            architecture.roofFormId = roofForm;
            architecture.roofFinishId = roofFinish;
            return architecture;
        }

        /**
         * Case-insensitive match of "irregular" anywhere in the window layout id.
         */
        private boolean usesObjectSeed() {
            return windowLayout != null
                    && windowLayout.toLowerCase(Locale.ROOT).contains("irregular");
        }

        private static String stringProperty(ExternalConditions conditions, String name) {
            Object value = conditions.properties.get(name);
            // Missing values, non-String values and blank strings all become null.
            return value instanceof String text && !text.isBlank() ? text : null;
        }
    }

    private record FacadeMaterialKey(StructureRenderResolver.FacadeFeatureType type,
                                     String assetId) {
    }

    private record PreparedFacadeMesh(FacadeMaterialKey material, PreparedMesh mesh) {
    }

    /**
     * Prepared mesh data for one footprint, stored in the cache and sized through
     * approximateBytes.
     */
    private record PreparedFootprint(PreparedMesh buildingMass, PreparedMesh roof,
                                     String roofFinish, List<PreparedFacadeMesh> facades,
                                     StructureRenderResolver.Point3D facadeAnchor)
            implements Prepared3DObject {
        @Override
        public long approximateBytes() {
            // Sums the mesh estimates, counting a null building mass or roof as 0; every facade
            // entry is expected to hold a mesh.
            long bytes = buildingMass == null ? 0 : buildingMass.approximateBytes();
            bytes += roof == null ? 0 : roof.approximateBytes();
            for (PreparedFacadeMesh facade : facades) {
                bytes += facade.mesh().approximateBytes();
            }
            return bytes;
        }
    }
}
