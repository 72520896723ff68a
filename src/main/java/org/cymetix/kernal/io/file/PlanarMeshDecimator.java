/*
 * Rewrites a glTF model so that each indexed triangle primitive uses fewer triangles wherever
 * neighbouring faces are nearly coplanar, then saves it through a temporary file. `decimate` first
 * builds a `PrimitivePlan` for every triangle primitive. `dissolvePlanarRegions` groups faces with
 * `RegionSet`, traces each group's boundary with `boundaryLoops`, drops nearly straight boundary
 * vertices in `removableBoundaryVertices`, and re-triangulates each group in a 2D projection with
 * JTS. The model is mutated only after all plans exist: `applyPlan` compacts vertex attributes and
 * rewrites index bytes inside the buffer views they already occupy. Both steps rely on accessor
 * and buffer-view reference counts taken from the unmodified model. The written GLB is read back
 * and its counts are compared with the planned totals before it replaces the destination.
 */
package org.cymetix.kernal.io.file;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorDatas;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.AnimationModel;
import de.javagl.jgltf.model.BufferViewModel;
import de.javagl.jgltf.model.ElementType;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.impl.AbstractModelElement;
import de.javagl.jgltf.model.impl.DefaultAccessorModel;
import de.javagl.jgltf.model.impl.DefaultGltfModel;
import de.javagl.jgltf.model.impl.DefaultMeshPrimitiveModel;
import de.javagl.jgltf.model.io.GltfModelReader;
import de.javagl.jgltf.model.io.GltfModelWriter;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.logging.Logger;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;
import org.locationtech.jts.triangulate.tri.Tri;

/**
 * Dissolves nearly coplanar neighboring triangles in indexed glTF meshes.
 * <p>
 * Adjacent triangles whose normals lie within the angle limit are merged into regions,
 * which are re-triangulated from their boundary loops. Boundary vertices where a loop is
 * nearly straight are removed unless they lie on a non-manifold edge or in a region
 * without clean boundary loops. When any primitive is reduced, the generated GLB is
 * reparsed and its triangle and vertex counts are verified.
 */
public final class PlanarMeshDecimator {

    private static final Logger log = Logger.getLogger(PlanarMeshDecimator.class.getName());

    /**
     * Extension key checked on each triangle primitive; compressed geometry cannot be reindexed
     * here, so its presence aborts the whole run.
     */
    private static final String KHR_DRACO_MESH_COMPRESSION = "KHR_draco_mesh_compression";
    /**
     * glTF primitive mode value for a plain triangle list; strips, fans, lines and points are
     * neither decimated nor counted.
     */
    private static final int GL_TRIANGLES = 4;

    /**
     * Single tolerance for every "too small" test in this class: cross-product lengths, normal
     * lengths, loop areas in projection, and triangle orientation against a region normal.
     */
    private static final double VECTOR_EPSILON = 1e-12;

    /**
     * Shared factory used only to build the rings and polygons handed to the JTS triangulator.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory();

    /**
     * Static entry point only; the class holds no per-call state, and every structure is built
     * inside `decimate` and passed down explicitly.
     */
    private PlanarMeshDecimator() {
    }

    /**
     * Writes a copy of {@code source} to {@code destination}, with accepted planar
     * triangle regions simplified.
     *
     * @throws IllegalArgumentException if the paths are missing or identical, or the
     *         angle limit is out of range
     * @throws IOException if the source cannot be decimated safely
     */
    public static Result decimate(
        final Path source,
        final Path destination,
        final double angleLimitDegrees
    ) throws IOException {
        // Argument checks run before any file is touched, so bad arguments never leave a temporary
        // file behind.
        if (source == null || destination == null) {
            throw new IllegalArgumentException("Source and destination paths are required.");
        }

        // Accepts only the open interval (0, 180) degrees; `isFinite` also rejects NaN, which
        // would otherwise slip past both comparisons.
        if (!Double.isFinite(angleLimitDegrees) ||
            angleLimitDegrees <= 0 ||
            angleLimitDegrees >= 180
        ) {
            throw new IllegalArgumentException(
                "The planar angle limit must be greater than 0 and less than 180 degrees."
            );
        }

        // Both paths are made absolute and normalized so that different spellings of one location,
        // such as `out/../a.glb` and `a.glb`, compare equal in the identity check below.
        final var normalizedSource = source.toAbsolutePath().normalize();
        final var normalizedDestination = destination.toAbsolutePath().normalize();

        if (normalizedSource.equals(normalizedDestination)) {
            throw new IllegalArgumentException(
                "Planar decimation requires a destination separate from the source file."
            );
        }

        if (!Files.isRegularFile(normalizedSource)) {
            throw new IOException("The source glTF file does not exist: " + normalizedSource);
        }

        // The same reader is reused later to parse the written temporary file for validation.
        final var reader = new GltfModelReader();
        final GltfModel gltfModel = reader.read(normalizedSource);

        // `applyPlan` adds and removes accessor models, which needs the concrete mutable model
        // type.
        if (!(gltfModel instanceof DefaultGltfModel defaultGltfModel)) {
            throw new IOException("The loaded glTF model is not mutable.");
        }

        // All later angle tests (edge candidates, region coherence, boundary straightness) compare
        // against this radian value.
        final double angleLimitRadians = Math.toRadians(angleLimitDegrees);

        // Counted once over the untouched model, before any plan is applied.
        // `validateExclusiveAccessor` uses these counts to refuse rewriting data that another
        // primitive, animation, skin or image also reads.
        final var accessorReferences = countAccessorReferences(gltfModel);
        final var bufferViewReferences = countBufferViewReferences(gltfModel);

        // Every primitive is planned before any is applied, so an IOException raised while
        // planning leaves the in-memory model unchanged and writes nothing.
        final List<PrimitivePlan> plans = new ArrayList<>();

        int primitiveCount = 0;
        int sourceTriangleCount = 0;
        int outputTriangleCount = 0;
        int sourceVertexCount = 0;
        int outputVertexCount = 0;

        for (final MeshModel meshModel : gltfModel.getMeshModels()) {
            for (
                final MeshPrimitiveModel meshPrimitive :
                    meshModel.getMeshPrimitiveModels()
            ) {

                if (meshPrimitive.getMode() != GL_TRIANGLES) {
                    continue;
                }

                primitiveCount++;

                // A single compressed triangle primitive aborts the entire call, even if other
                // primitives could be reduced.
                if (meshPrimitive.getExtensions() != null &&
                    meshPrimitive.getExtensions().containsKey(KHR_DRACO_MESH_COMPRESSION)
                ) {
                    throw new IOException(
                        "Planar decimation requires an uncompressed source " +
                        "primitive. Use the _original.glb file."
                    );
                }

                // Checked per primitive because `applyPlan` replaces attributes, targets and
                // indices through the mutable primitive API.
                if (!(meshPrimitive instanceof DefaultMeshPrimitiveModel primitive)) {
                    throw new IOException("The glTF triangle primitive is not mutable.");
                }

                final var plan = createPlan(
                    primitive,
                    angleLimitRadians,
                    accessorReferences,
                    bufferViewReferences
                );

                plans.add(plan);

                // Totals include unreduced primitives, whose source and output counts are equal,
                // so they match what `validateOutput` sums over every triangle primitive of the
                // written file.
                sourceTriangleCount += plan.sourceTriangleCount();
                outputTriangleCount += plan.outputTriangleCount();
                sourceVertexCount += plan.sourceVertexCount();
                outputVertexCount += plan.outputVertexCount();
            }
        }

        int reducedPrimitiveCount = 0;

        // Unreduced plans are skipped, so their accessors and buffer views keep their original
        // bytes.
        for (final var plan : plans) {
            if (!plan.reduced()) {
                continue;
            }

            applyPlan(defaultGltfModel, plan);
            reducedPrimitiveCount++;
        }

        // A normalized absolute path has no parent only when it is a file-system root.
        final Path parent = normalizedDestination.getParent();

        if (parent == null) {
            throw new IOException(
                "The destination must have a parent directory: " +
                normalizedDestination
            );
        }

        Files.createDirectories(parent);

        // The temporary file sits beside the destination and is named after it, so the final move
        // stays inside one directory and can usually be done atomically.
        final Path tempPath = Files.createTempFile(
            parent,
            normalizedDestination.getFileName().toString(),
            ".planar.tmp"
        );

        try {
            // With nothing reduced, the source bytes are copied unchanged instead of being
            // re-serialized; otherwise the model is always written in binary GLB form, whatever
            // format the source had.
            if (reducedPrimitiveCount == 0) {
                Files.copy(
                    normalizedSource,
                    tempPath,
                    StandardCopyOption.REPLACE_EXISTING
                );
            } else {
                new GltfModelWriter().writeBinary(
                    defaultGltfModel,
                    tempPath.toFile()
                );

                // Parsing the freshly written GLB and recounting it confirms that serialization
                // kept exactly the planned triangle and vertex totals; a mismatch throws before
                // the destination is replaced.
                validateOutput(
                    reader.read(tempPath),
                    outputTriangleCount,
                    outputVertexCount
                );
            }

            // An atomic replace is tried first, so readers of the destination never see a
            // half-written file. If the file system cannot move atomically, a plain replacing move
            // is used instead.
            try {
                Files.move(
                    tempPath,
                    normalizedDestination,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (final AtomicMoveNotSupportedException exception) {
                Files.move(
                    tempPath,
                    normalizedDestination,
                    StandardCopyOption.REPLACE_EXISTING
                );
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing.
            // On any failure it removes the leftover temporary file.
            Files.deleteIfExists(tempPath);
        }

        log.info(
            ("Planar mesh decimation completed: primitives=%d, reduced=%d, " +
            "triangles=%d -> %d, vertices=%d -> %d")
                .formatted(
                    primitiveCount,
                    reducedPrimitiveCount,
                    sourceTriangleCount,
                    outputTriangleCount,
                    sourceVertexCount,
                    outputVertexCount
                )
        );

        // Counts describe triangle primitives only; `reducedPrimitiveCount` is the number of plans
        // that `applyPlan` actually changed.
        return new Result(
            primitiveCount,
            reducedPrimitiveCount,
            sourceTriangleCount,
            outputTriangleCount,
            sourceVertexCount,
            outputVertexCount
        );
    }

    /**
     * Plans one primitive without changing it. It reads indices and positions, runs the planar
     * dissolve, and either returns an unreduced plan (same index array, identity vertex mapping)
     * or compacts the referenced vertices and checks that every affected accessor can be rewritten
     * in place. Any IOException aborts the whole `decimate` call.
     */
    private static PrimitivePlan createPlan(
        final DefaultMeshPrimitiveModel primitive,
        final double angleLimitRadians,
        final IdentityHashMap<AccessorModel, Integer> accessorReferences,
        final IdentityHashMap<BufferViewModel, Integer> bufferViewReferences
    ) throws IOException {
        final AccessorModel positionAccessor =
            primitive.getAttributes().get("POSITION");

        if (positionAccessor == null) {
            throw new IOException("A triangle primitive has no POSITION accessor.");
        }

        final AccessorModel indexAccessor = primitive.getIndices();

        if (indexAccessor == null) {
            throw new IOException(
                "Planar decimation currently requires indexed triangle primitives."
            );
        }

        // The index count must describe whole triangles, because later steps read indices in
        // groups of three.
        if (indexAccessor.getCount() % 3 != 0) {
            throw new IOException(
                "A triangle primitive index count is not divisible by three."
            );
        }

        // `readIndices` also rejects any index outside [0, POSITION count), so later array lookups
        // by vertex id stay in bounds.
        final int[] sourceIndices =
            readIndices(indexAccessor, positionAccessor.getCount());

        final double[][] positions =
            readPositions(positionAccessor);

        final int[] outputIndices =
            dissolvePlanarRegions(
                sourceIndices,
                positions,
                angleLimitRadians
            );

        // A result that is not shorter means no change. The same array is stored as both source
        // and output, so `reduced()` is false, and accessor sharing is never checked for
        // primitives left as they are.
        if (outputIndices.length >= sourceIndices.length) {
            return new PrimitivePlan(
                primitive,
                sourceIndices,
                sourceIndices,
                identityMapping(positionAccessor.getCount()),
                positionAccessor.getCount(),
                positionAccessor.getCount()
            );
        }

        // Renumbers only the vertices still referenced. For example, output indices [5, 2, 5, 9]
        // become [0, 1, 0, 2] with newToOld [5, 2, 9]. Interior vertices of merged regions and
        // removed boundary vertices are dropped this way.
        final CompactMesh compactMesh =
            compact(outputIndices, positionAccessor.getCount());

        // Validation runs before `applyPlan`, so a primitive whose accessors are shared or
        // unsuitable fails the whole call before anything is mutated.
        validateCompactableAccessors(
            primitive,
            positionAccessor.getCount(),
            accessorReferences,
            bufferViewReferences
        );

        // The output vertex count is the number of distinct vertices referenced by the new
        // indices.
        return new PrimitivePlan(
            primitive,
            sourceIndices,
            compactMesh.indices(),
            compactMesh.newToOld(),
            positionAccessor.getCount(),
            compactMesh.newToOld().length
        );
    }

    /**
     * Returns new triangle-list indices into the same vertex array, or `sourceIndices` itself when
     * no shorter result was found. Faces are merged across manifold, consistently wound edges and
     * grouped into regions. Each region's boundary is traced and its straight boundary vertices
     * are thinned; every region is then re-triangulated, falling back to its original faces where
     * re-triangulation does not help.
     */
    private static int[] dissolvePlanarRegions(
        final int[] sourceIndices,
        final double[][] positions,
        final double angleLimitRadians
    ) {
        final List<Triangle> triangles =
            createTriangles(sourceIndices, positions);

        // Keys are undirected, so each list gathers every directed use of one vertex pair across
        // all triangles.
        final Map<EdgeKey, List<EdgeUse>> edgeUses =
            collectEdgeUses(triangles);

        // Vertices that must survive boundary thinning: endpoints of boundary, non-manifold or
        // inconsistently wound edges, and every vertex of a region whose boundary could not be
        // traced.
        final Set<Integer> protectedVertices =
            new HashSet<>();

        final List<EdgeCandidate> candidates =
            new ArrayList<>();

        for (final var entry : edgeUses.entrySet()) {
            final var uses = entry.getValue();

            // An edge counts as an interior manifold edge only with exactly two uses in opposite
            // directions. A single use (open border), three or more uses, or two uses in the same
            // direction (flipped winding) protects both endpoints and never merges the two faces.
            if (uses.size() != 2 ||
                uses.get(0).from() != uses.get(1).to() ||
                uses.get(0).to() != uses.get(1).from()
            ) {
                protectedVertices.add(entry.getKey().first());
                protectedVertices.add(entry.getKey().second());
                continue;
            }

            final var first =
                triangles.get(uses.get(0).triangleIndex());

            final var second =
                triangles.get(uses.get(1).triangleIndex());

            // Degenerate triangles have no normal and never become candidates; they stay
            // single-face regions.
            if (first.hasNormal() && second.hasNormal()) {
                final double angle =
                    angle(
                        first.nx(),
                        first.ny(),
                        first.nz(),
                        second.nx(),
                        second.ny(),
                        second.nz()
                    );

                // The angle is the arc cosine of the dot product of the two unit normals; a 5
                // degree limit means any pair within about 0.0873 radians qualifies.
                if (angle <= angleLimitRadians) {
                    candidates.add(
                        new EdgeCandidate(
                            uses.get(0).triangleIndex(),
                            uses.get(1).triangleIndex(),
                            angle
                        )
                    );
                }
            }
        }

        // Flattest pairs merge first. Because `RegionSet.merge` also tests whole-region normals,
        // this order decides which faces end up together when a region could grow in more than one
        // direction.
        candidates.sort(
            Comparator.comparingDouble(
                EdgeCandidate::angle
            )
        );

        final var regionSet =
            new RegionSet(triangles);

        // A merge can still be refused once either side has grown, so a candidate that passed its
        // own edge test may leave the two faces in separate regions.
        for (final var candidate : candidates) {
            regionSet.merge(
                candidate.firstTriangle(),
                candidate.secondTriangle(),
                angleLimitRadians
            );
        }

        // Insertion order follows the lowest triangle index in each region, which fixes the order
        // of regions, and therefore of output triangles, from one run to the next.
        final Map<Integer, List<Integer>> regionFaces =
            new LinkedHashMap<>();

        for (
            int triangleIndex = 0;
            triangleIndex < triangles.size();
            triangleIndex++
        ) {
            regionFaces
                .computeIfAbsent(
                    regionSet.find(triangleIndex),
                    ignored -> new ArrayList<>()
                )
                .add(triangleIndex);
        }

        final List<Region> regions =
            new ArrayList<>();

        for (final var faces : regionFaces.values()) {
            // The region normal is the normalized sum of face cross products, so larger faces
            // weigh more; it is zero only if they cancel or every face is degenerate.
            final var normal =
                regionNormal(faces, triangles);

            final var loops =
                boundaryLoops(faces, triangles);

            // A region with no clean boundary keeps all its vertices protected, so no neighbouring
            // region can thin a border it shares with this one; `triangulateRegions` copies such a
            // region's faces unchanged.
            if (loops == null) {
                for (final int face : faces) {
                    final var triangle = triangles.get(face);

                    protectedVertices.add(triangle.a());
                    protectedVertices.add(triangle.b());
                    protectedVertices.add(triangle.c());
                }
            }

            regions.add(
                new Region(
                    faces,
                    loops,
                    normal
                )
            );
        }

        // Removal works on one graph built from all regions' loops. A vertex on a border shared by
        // two regions has the same two neighbours in both loops, so it is removed from both or
        // from neither.
        final Set<Integer> removedVertices =
            removableBoundaryVertices(
                regions,
                positions,
                protectedVertices,
                angleLimitRadians
            );

        // The first attempt triangulates every region without the removed boundary vertices.
        int[] result =
            triangulateRegions(
                regions,
                triangles,
                positions,
                removedVertices
            );

        // A null result means some region that lost a vertex could not be re-triangulated with
        // fewer faces. Everything is then redone with no removals, so no region keeps a vertex
        // that its neighbour dropped from their common border.
        if (result == null && !removedVertices.isEmpty()) {
            result =
                triangulateRegions(
                    regions,
                    triangles,
                    positions,
                    Set.of()
                );
        }

        // Anything that is not strictly shorter falls back to the source array; `createPlan`
        // detects that case by comparing lengths.
        return result == null ||
            result.length >= sourceIndices.length
                ? sourceIndices
                : result;
    }

    /**
     * Builds one `Triangle` per index triple. The cross product (b − a) × (c − a) follows the
     * a→b→c winding; its length is twice the area and its direction is the unit normal. For a =
     * (0,0,0), b = (1,0,0), c = (0,1,0), the cross product is (0,0,1), area2 is 1 and the normal
     * is (0,0,1).
     */
    private static List<Triangle> createTriangles(
        final int[] indices,
        final double[][] positions
    ) {
        final List<Triangle> triangles =
            new ArrayList<>(indices.length / 3);

        for (int i = 0; i < indices.length; i += 3) {
            final int a = indices[i];
            final int b = indices[i + 1];
            final int c = indices[i + 2];

            final var ab = subtract(positions[b], positions[a]);
            final var ac = subtract(positions[c], positions[a]);
            final var cross = cross(ab, ac);

            final double area2 = length(cross);

            // Near-zero cross products mark collinear or repeated corners; these get a zero normal
            // and zero area, so they add nothing to region normals and are refused by
            // `RegionSet.merge`.
            if (area2 <= VECTOR_EPSILON) {
                triangles.add(
                    new Triangle(a, b, c, 0, 0, 0, 0)
                );
            } else {
                triangles.add(
                    new Triangle(
                        a,
                        b,
                        c,
                        cross[0] / area2,
                        cross[1] / area2,
                        cross[2] / area2,
                        area2
                    )
                );
            }
        }

        return triangles;
    }

    /**
     * Records three directed uses per triangle, in winding order. In a closed, consistently wound
     * manifold, every undirected key ends up with exactly two uses that run in opposite
     * directions.
     */
    private static Map<EdgeKey, List<EdgeUse>> collectEdgeUses(
        final List<Triangle> triangles
    ) {
        final Map<EdgeKey, List<EdgeUse>> edgeUses =
            new HashMap<>();

        for (
            int triangleIndex = 0;
            triangleIndex < triangles.size();
            triangleIndex++
        ) {
            final var triangle = triangles.get(triangleIndex);

            addEdgeUse(
                edgeUses,
                triangleIndex,
                triangle.a(),
                triangle.b()
            );

            addEdgeUse(
                edgeUses,
                triangleIndex,
                triangle.b(),
                triangle.c()
            );

            addEdgeUse(
                edgeUses,
                triangleIndex,
                triangle.c(),
                triangle.a()
            );
        }

        return edgeUses;
    }

    private static void addEdgeUse(
        final Map<EdgeKey, List<EdgeUse>> edgeUses,
        final int triangleIndex,
        final int from,
        final int to
    ) {
        // Lists start with capacity two, the count expected for an interior manifold edge.
        edgeUses
            .computeIfAbsent(
                new EdgeKey(from, to),
                ignored -> new ArrayList<>(2)
            )
            .add(
                new EdgeUse(
                    triangleIndex,
                    from,
                    to
                )
            );
    }

    /**
     * Sums normal × area2 for each face, which equals the sum of the raw cross products, then
     * normalizes. A zero vector is returned when the sum vanishes; `triangulateRegion` treats that
     * as "cannot project".
     */
    private static double[] regionNormal(
        final List<Integer> faces,
        final List<Triangle> triangles
    ) {
        double x = 0;
        double y = 0;
        double z = 0;

        for (final int face : faces) {
            final var triangle = triangles.get(face);

            x += triangle.nx() * triangle.area2();
            y += triangle.ny() * triangle.area2();
            z += triangle.nz() * triangle.area2();
        }

        final double length = length(x, y, z);

        if (length <= VECTOR_EPSILON) {
            return new double[] { 0, 0, 0 };
        }

        return new double[] {
            x / length,
            y / length,
            z / length
        };
    }

    /**
     * Traces a region's boundary by keeping the directed edges used only once inside the region
     * and chaining each edge's `from` to its `to`. Returns null for any region that does not form
     * simple closed loops. For two faces (0,1,2) and (0,2,3), edge 0–2 is used in both directions
     * and dropped, leaving the single loop [0, 1, 2, 3].
     */
    private static List<List<Integer>> boundaryLoops(
        final List<Integer> faces,
        final List<Triangle> triangles
    ) {
        // Insertion order is kept so the loops come out in a repeatable order and start at a
        // repeatable vertex.
        final Map<EdgeKey, List<DirectedEdge>> regionEdges =
            new LinkedHashMap<>();

        for (final int face : faces) {
            final var triangle = triangles.get(face);

            addRegionEdge(regionEdges, triangle.a(), triangle.b());
            addRegionEdge(regionEdges, triangle.b(), triangle.c());
            addRegionEdge(regionEdges, triangle.c(), triangle.a());
        }

        final Map<Integer, Integer> nextVertex =
            new LinkedHashMap<>();

        final Map<Integer, Integer> incomingCount =
            new HashMap<>();

        for (final var uses : regionEdges.values()) {
            // Two opposite uses form an interior edge of the region. Two uses in the same
            // direction mean flipped winding, so the region's boundary is not traced.
            if (uses.size() == 2) {
                if (uses.get(0).from() == uses.get(1).to() &&
                    uses.get(0).to() == uses.get(1).from()
                ) {
                    continue;
                }

                return null;
            }

            // Three or more uses of one pair inside a region cannot be part of a simple boundary.
            if (uses.size() != 1) {
                return null;
            }

            final var edge = uses.getFirst();

            // A second outgoing boundary edge from one vertex means two loops touch at that
            // vertex, so the successor would be ambiguous.
            if (nextVertex.put(edge.from(), edge.to()) != null) {
                return null;
            }

            incomingCount.merge(edge.to(), 1, Integer::sum);
        }

        // An empty boundary means the faces enclose a closed surface with no outline to
        // re-triangulate.
        if (nextVertex.isEmpty()) {
            return null;
        }

        // Every vertex with an outgoing boundary edge must also have exactly one incoming edge;
        // with one successor each, this makes the edges split into disjoint cycles.
        for (final int vertex : nextVertex.keySet()) {
            if (incomingCount.getOrDefault(vertex, 0) != 1) {
                return null;
            }
        }

        final List<List<Integer>> loops =
            new ArrayList<>();

        final Set<Integer> visitedStarts =
            new HashSet<>();

        // Each unvisited vertex starts a walk along successors until it reaches a visited vertex;
        // a valid walk closes exactly at its start.
        for (final int start : nextVertex.keySet()) {
            if (visitedStarts.contains(start)) {
                continue;
            }

            final List<Integer> loop =
                new ArrayList<>();

            int current = start;

            while (!visitedStarts.contains(current)) {
                visitedStarts.add(current);
                loop.add(current);

                final Integer next = nextVertex.get(current);

                if (next == null) {
                    return null;
                }

                current = next;
            }

            // A walk that ends somewhere other than its start, or a cycle of fewer than three
            // vertices, cannot bound a polygon.
            if (current != start || loop.size() < 3) {
                return null;
            }

            loops.add(loop);
        }

        return loops;
    }

    /**
     * Region-local twin of `addEdgeUse` that keeps only direction, since the owning face is not
     * needed for loop tracing.
     */
    private static void addRegionEdge(
        final Map<EdgeKey, List<DirectedEdge>> regionEdges,
        final int from,
        final int to
    ) {
        regionEdges
            .computeIfAbsent(
                new EdgeKey(from, to),
                ignored -> new ArrayList<>(2)
            )
            .add(
                new DirectedEdge(from, to)
            );
    }

    /**
     * Returns the boundary vertices to drop. Each candidate's error is its deviation from a
     * straight line in radians. Candidates are processed smallest error first while the error
     * stays within the angle limit; each removal splices the vertex's two neighbours together and
     * re-scores them. Stale queue entries are skipped lazily using per-vertex version numbers.
     */
    private static Set<Integer> removableBoundaryVertices(
        final List<Region> regions,
        final double[][] positions,
        final Set<Integer> protectedVertices,
        final double angleLimitRadians
    ) {
        // Undirected adjacency over all boundary loops. A vertex with more than two neighbours
        // sits where borders branch and is never removed.
        final Map<Integer, LinkedHashSet<Integer>> neighbors =
            new HashMap<>();

        final List<List<Integer>> loops =
            new ArrayList<>();

        // Indexed by vertex id; each set holds the global indices of the loops passing through
        // that vertex.
        final List<Set<Integer>> vertexLoops =
            new ArrayList<>(positions.length);

        for (int i = 0; i < positions.length; i++) {
            vertexLoops.add(new HashSet<>());
        }

        for (final var region : regions) {
            if (region.loops() == null) {
                continue;
            }

            for (final var loop : region.loops()) {
                // Loop indices run across all regions, so a loop shared conceptually by two
                // regions is still tracked separately in each.
                final int loopIndex = loops.size();
                loops.add(loop);

                for (int i = 0; i < loop.size(); i++) {
                    final int first = loop.get(i);
                    final int second =
                        loop.get((i + 1) % loop.size());

                    neighbors
                        .computeIfAbsent(
                            first,
                            ignored -> new LinkedHashSet<>()
                        )
                        .add(second);

                    neighbors
                        .computeIfAbsent(
                            second,
                            ignored -> new LinkedHashSet<>()
                        )
                        .add(first);

                    vertexLoops.get(first).add(loopIndex);
                    vertexLoops.get(second).add(loopIndex);
                }
            }
        }

        // Remaining vertex count of each loop; removal stops at three so every loop still bounds a
        // triangle.
        final int[] activeLoopSizes =
            loops.stream()
                .mapToInt(List::size)
                .toArray();

        // A vertex's version goes up whenever its neighbours change; queued entries carrying an
        // older version are ignored.
        final int[] versions =
            new int[positions.length];

        final boolean[] removed =
            new boolean[positions.length];

        final PriorityQueue<VertexCandidate> candidates =
            new PriorityQueue<>(
                Comparator.comparingDouble(
                    VertexCandidate::error
                )
            );

        // Only vertices that currently pass `boundaryError` are queued; the angle-limit test is
        // applied later, when an entry is polled.
        for (final int vertex : neighbors.keySet()) {
            enqueueBoundaryCandidate(
                candidates,
                vertex,
                versions,
                removed,
                neighbors,
                positions,
                protectedVertices,
                vertexLoops,
                activeLoopSizes
            );
        }

        while (!candidates.isEmpty()) {
            final var candidate = candidates.poll();
            final int vertex = candidate.vertex();

            // The vertex was already removed, or its neighbours changed after this entry was
            // queued and a newer entry exists.
            if (removed[vertex] ||
                candidate.version() != versions[vertex]
            ) {
                continue;
            }

            // Recomputed because loop sizes can shrink through removals elsewhere without bumping
            // this vertex's version, which could make it ineligible now.
            final Double currentError =
                boundaryError(
                    vertex,
                    removed,
                    neighbors,
                    positions,
                    protectedVertices,
                    vertexLoops,
                    activeLoopSizes
                );

            // Entries above the limit are still queued but discarded here; since the queue is
            // ordered by error, any later entries have equal or larger errors.
            if (currentError == null ||
                currentError > angleLimitRadians
            ) {
                continue;
            }

            // Exactly two neighbours are guaranteed, because `boundaryError` just returned a
            // value.
            final var adjacent =
                new ArrayList<>(neighbors.get(vertex));

            final int first = adjacent.get(0);
            final int second = adjacent.get(1);

            // Splices the neighbours together. For a chain u–v–w, removing v leaves the edge u–w.
            neighbors.get(first).remove(vertex);
            neighbors.get(second).remove(vertex);

            neighbors.get(first).add(second);
            neighbors.get(second).add(first);

            neighbors.get(vertex).clear();
            removed[vertex] = true;

            // Every loop through the vertex loses one member, including loops of both regions when
            // the vertex lies on their shared border.
            for (final int loop : vertexLoops.get(vertex)) {
                activeLoopSizes[loop]--;
            }

            // Only the two neighbours' errors depend on the changed edges, so only they get new
            // versions and fresh queue entries.
            versions[first]++;
            versions[second]++;

            enqueueBoundaryCandidate(
                candidates,
                first,
                versions,
                removed,
                neighbors,
                positions,
                protectedVertices,
                vertexLoops,
                activeLoopSizes
            );

            enqueueBoundaryCandidate(
                candidates,
                second,
                versions,
                removed,
                neighbors,
                positions,
                protectedVertices,
                vertexLoops,
                activeLoopSizes
            );
        }

        final Set<Integer> removedVertices =
            new HashSet<>();

        for (int vertex = 0; vertex < removed.length; vertex++) {
            if (removed[vertex]) {
                removedVertices.add(vertex);
            }
        }

        return removedVertices;
    }

    /**
     * Queues the vertex with its current version when it is removable at all, whatever the size of
     * its error.
     */
    private static void enqueueBoundaryCandidate(
        final PriorityQueue<VertexCandidate> candidates,
        final int vertex,
        final int[] versions,
        final boolean[] removed,
        final Map<Integer, LinkedHashSet<Integer>> neighbors,
        final double[][] positions,
        final Set<Integer> protectedVertices,
        final List<Set<Integer>> vertexLoops,
        final int[] activeLoopSizes
    ) {
        final Double error =
            boundaryError(
                vertex,
                removed,
                neighbors,
                positions,
                protectedVertices,
                vertexLoops,
                activeLoopSizes
            );

        if (error != null) {
            candidates.add(
                new VertexCandidate(
                    vertex,
                    error,
                    versions[vertex]
                )
            );
        }
    }

    /**
     * Returns null when the vertex may not be removed; otherwise returns π minus the angle between
     * the directions to its two neighbours. Collinear neighbours (−1,0,0) and (1,0,0) give dot −1
     * and error 0; a right-angle corner with neighbours (−1,0,0) and (0,1,0) gives dot 0 and error
     * π/2.
     */
    private static Double boundaryError(
        final int vertex,
        final boolean[] removed,
        final Map<Integer, LinkedHashSet<Integer>> neighbors,
        final double[][] positions,
        final Set<Integer> protectedVertices,
        final List<Set<Integer>> vertexLoops,
        final int[] activeLoopSizes
    ) {
        if (removed[vertex] || protectedVertices.contains(vertex)) {
            return null;
        }

        final var adjacent = neighbors.get(vertex);

        // A vertex with no entry is not on any boundary; a vertex with more than two neighbours is
        // a junction of borders.
        if (adjacent == null || adjacent.size() != 2) {
            return null;
        }

        // Each loop through the vertex must keep at least three vertices after the removal.
        for (final int loop : vertexLoops.get(vertex)) {
            if (activeLoopSizes[loop] <= 3) {
                return null;
            }
        }

        final var adjacentList =
            new ArrayList<>(adjacent);

        final int first = adjacentList.get(0);
        final int second = adjacentList.get(1);

        // If the neighbours are already adjacent, for example in a triangular loop, splicing would
        // not create a new edge, so the vertex is kept.
        if (neighbors.get(first).contains(second)) {
            return null;
        }

        final var firstDirection =
            subtract(positions[first], positions[vertex]);

        final var secondDirection =
            subtract(positions[second], positions[vertex]);

        final double firstLength =
            length(firstDirection);

        final double secondLength =
            length(secondDirection);

        // A zero-length edge has no direction, so no angle can be measured.
        if (firstLength <= VECTOR_EPSILON ||
            secondLength <= VECTOR_EPSILON
        ) {
            return null;
        }

        final double dot =
            dot(
                firstDirection[0] / firstLength,
                firstDirection[1] / firstLength,
                firstDirection[2] / firstLength,
                secondDirection[0] / secondLength,
                secondDirection[1] / secondLength,
                secondDirection[2] / secondLength
            );

        // Clamping keeps rounding slightly beyond ±1 from producing NaN in `acos`.
        return Math.PI - Math.acos(clamp(dot));
    }

    /**
     * Builds the output index list region by region, in region order. Regions without loops, and
     * regions whose re-triangulation fails or saves nothing, contribute their original faces. The
     * exception is a region that lost a removed boundary vertex: it returns null so the caller can
     * retry every region with no removals.
     */
    private static int[] triangulateRegions(
        final List<Region> regions,
        final List<Triangle> sourceTriangles,
        final double[][] positions,
        final Set<Integer> removedVertices
    ) {
        final List<Integer> result =
            new ArrayList<>();

        for (final var region : regions) {
            if (region.loops() == null) {
                appendSourceTriangles(
                    result,
                    region.faces(),
                    sourceTriangles
                );
                continue;
            }

            final var triangulated =
                triangulateRegion(
                    region,
                    positions,
                    removedVertices
                );

            // Falling back to the original faces is only allowed if this region kept all its
            // boundary vertices, because those faces still use the vertices a neighbour may have
            // dropped.
            if (triangulated == null) {
                final boolean removedRegionVertex =
                    region.loops()
                        .stream()
                        .flatMap(List::stream)
                        .anyMatch(removedVertices::contains);

                if (removedRegionVertex) {
                    return null;
                }

                appendSourceTriangles(
                    result,
                    region.faces(),
                    sourceTriangles
                );
                continue;
            }

            final int outputTriangleCount =
                triangulated.size() / 3;

            final boolean removedRegionVertex =
                region.loops()
                    .stream()
                    .flatMap(List::stream)
                    .anyMatch(removedVertices::contains);

            // A re-triangulation is accepted only if it has strictly fewer triangles than the
            // region's original faces.
            if (outputTriangleCount >= region.faces().size()) {
                if (removedRegionVertex) {
                    return null;
                }

                appendSourceTriangles(
                    result,
                    region.faces(),
                    sourceTriangles
                );
                continue;
            }

            result.addAll(triangulated);
        }

        return result
            .stream()
            .mapToInt(Integer::intValue)
            .toArray();
    }

    /**
     * Re-triangulates one region from its loops, or returns null. Loops are projected to 2D, the
     * largest becomes the JTS shell and the rest become holes. The triangles are mapped back to
     * vertex ids by exact projected coordinates and wound to agree with the region normal. Finally
     * the result must have exactly the loop edges as its boundary.
     */
    private static List<Integer> triangulateRegion(
        final Region region,
        final double[][] positions,
        final Set<Integer> removedVertices
    ) {
        if (length(region.normal()) <= VECTOR_EPSILON) {
            return null;
        }

        // The axis with the largest normal component is dropped, so the projection never collapses
        // a planar region. A normal of (0.1, 0.2, 0.97) drops z and triangulates in (x, y).
        final int droppedAxis =
            dominantAxis(region.normal());

        final List<List<Integer>> filteredLoops =
            new ArrayList<>();

        for (final var loop : region.loops()) {
            final var filtered =
                loop.stream()
                    .filter(vertex -> !removedVertices.contains(vertex))
                    .toList();

            // A loop reduced below three vertices cannot form a ring.
            if (filtered.size() < 3) {
                return null;
            }

            filteredLoops.add(
                new ArrayList<>(filtered)
            );
        }

        // Maps each projected point back to its vertex id. Keys are exact bit patterns, so the
        // triangulator's points must match input points exactly.
        final Map<CoordinateKey, Integer> coordinateVertices =
            new HashMap<>();

        final List<Coordinate[]> loopCoordinates =
            new ArrayList<>();

        int shellIndex = -1;
        double shellArea = -1;

        for (
            int loopIndex = 0;
            loopIndex < filteredLoops.size();
            loopIndex++
        ) {
            final var loop = filteredLoops.get(loopIndex);
            // One extra slot closes the ring by repeating the first point, as a JTS linear ring
            // requires.
            final var coordinates = new Coordinate[loop.size() + 1];

            for (int i = 0; i < loop.size(); i++) {
                final int vertex = loop.get(i);
                final var projected =
                    project(positions[vertex], droppedAxis);

                final var key =
                    new CoordinateKey(
                        projected[0],
                        projected[1]
                    );

                final Integer previous =
                    coordinateVertices.putIfAbsent(
                        key,
                        vertex
                    );

                // Two distinct vertices landing on the same projected point would make the mapping
                // back ambiguous.
                if (previous != null && previous != vertex) {
                    return null;
                }

                coordinates[i] =
                    new Coordinate(
                        projected[0],
                        projected[1]
                    );
            }

            coordinates[coordinates.length - 1] =
                coordinates[0].copy();

            // `signedArea` is positive for counter-clockwise order, so the magnitude is used for
            // choosing the shell and the sign is ignored.
            final double area =
                Math.abs(
                    signedArea(coordinates)
                );

            if (area <= VECTOR_EPSILON) {
                return null;
            }

            // The loop with the largest projected area is taken as the outer boundary; `isValid`
            // below confirms the others fit inside it as holes.
            if (area > shellArea) {
                shellArea = area;
                shellIndex = loopIndex;
            }

            loopCoordinates.add(coordinates);
        }

        if (shellIndex < 0) {
            return null;
        }

        // Orientation is normalized here, with the shell counter-clockwise and holes clockwise.
        final var shellCoordinates =
            orientedCoordinates(
                loopCoordinates.get(shellIndex),
                true
            );

        final LinearRing shell =
            geometryFactory.createLinearRing(shellCoordinates);

        final List<LinearRing> holes =
            new ArrayList<>();

        for (
            int loopIndex = 0;
            loopIndex < loopCoordinates.size();
            loopIndex++
        ) {
            if (loopIndex == shellIndex) {
                continue;
            }

            holes.add(
                geometryFactory.createLinearRing(
                    orientedCoordinates(
                        loopCoordinates.get(loopIndex),
                        false
                    )
                )
            );
        }

        final Polygon polygon =
            geometryFactory.createPolygon(
                shell,
                holes.toArray(LinearRing[]::new)
            );

        // Invalid polygons are rejected before triangulation, for example self-intersecting rings
        // or holes that cross or lie outside the shell.
        if (!polygon.isValid()) {
            return null;
        }

        final List<Integer> result =
            new ArrayList<>();

        // Any runtime failure inside the triangulator turns into a null result, which makes the
        // caller fall back to the region's original faces.
        try {
            for (
                final Tri tri :
                    new PolygonTriangulator(polygon).getTriangles()
            ) {
                final Integer a =
                    coordinateVertices.get(
                        new CoordinateKey(
                            tri.getCoordinate(0).x,
                            tri.getCoordinate(0).y
                        )
                    );

                final Integer b =
                    coordinateVertices.get(
                        new CoordinateKey(
                            tri.getCoordinate(1).x,
                            tri.getCoordinate(1).y
                        )
                    );

                final Integer c =
                    coordinateVertices.get(
                        new CoordinateKey(
                            tri.getCoordinate(2).x,
                            tri.getCoordinate(2).y
                        )
                    );

                // A corner that maps to no input vertex, or a triangle with repeated vertex ids,
                // cannot be expressed in the original vertex set.
                if (a == null ||
                    b == null ||
                    c == null ||
                    a.equals(b) ||
                    b.equals(c) ||
                    c.equals(a)
                ) {
                    return null;
                }

                final var ab =
                    subtract(positions[b], positions[a]);

                final var ac =
                    subtract(positions[c], positions[a]);

                // The sign of the 3D cross product against the region normal tells whether a→b→c
                // matches the region's facing. A negative sign is fixed by emitting a, c, b, so
                // output winding agrees with the source faces.
                final double orientation =
                    dot(cross(ab, ac),
                    region.normal());

                // A near-zero value means a sliver with no usable facing, so the whole region is
                // rejected.
                if (Math.abs(orientation) <= VECTOR_EPSILON) {
                    return null;
                }

                result.add(a);

                if (orientation > 0) {
                    result.add(b);
                    result.add(c);
                } else {
                    result.add(c);
                    result.add(b);
                }
            }
        } catch (final RuntimeException ignored) {
            return null;
        }

        // The boundary check rejects triangulations that leave out part of the polygon or add
        // edges not found on the loops.
        return hasExpectedBoundary(
            result,
            filteredLoops
        )
            ? result
            : null;
    }

    /**
     * True only if every undirected edge of `indices` is used once or twice, and the set of edges
     * used once equals exactly the set of loop edges. For loop [0,1,2,3] split into (0,1,2) and
     * (0,2,3), edge 0–2 counts twice and the four single-use edges match the loop.
     */
    private static boolean hasExpectedBoundary(
        final List<Integer> indices,
        final List<List<Integer>> loops
    ) {
        final Map<EdgeKey, Integer> edgeCounts =
            new HashMap<>();

        for (int i = 0; i < indices.size(); i += 3) {
            countEdge(
                edgeCounts,
                indices.get(i),
                indices.get(i + 1)
            );

            countEdge(
                edgeCounts,
                indices.get(i + 1),
                indices.get(i + 2)
            );

            countEdge(
                edgeCounts,
                indices.get(i + 2),
                indices.get(i)
            );
        }

        final Set<EdgeKey> actualBoundary =
            new HashSet<>();

        // Edges used three or more times make the triangulation non-manifold, so it is rejected
        // right away.
        for (final var entry : edgeCounts.entrySet()) {
            if (entry.getValue() == 1) {
                actualBoundary.add(entry.getKey());
            } else if (entry.getValue() != 2) {
                return false;
            }
        }

        final Set<EdgeKey> expectedBoundary =
            new HashSet<>();

        for (final var loop : loops) {
            for (int i = 0; i < loop.size(); i++) {
                expectedBoundary.add(
                    new EdgeKey(
                        loop.get(i),
                        loop.get((i + 1) % loop.size())
                    )
                );
            }
        }

        return actualBoundary.equals(expectedBoundary);
    }

    /**
     * Counts undirected occurrences, so (3,7) and (7,3) add to the same entry.
     */
    private static void countEdge(
        final Map<EdgeKey, Integer> edgeCounts,
        final int first,
        final int second
    ) {
        edgeCounts.merge(
            new EdgeKey(first, second),
            1,
            Integer::sum
        );
    }

    /**
     * Copies the region's original faces unchanged, keeping their vertex ids and winding.
     */
    private static void appendSourceTriangles(
        final List<Integer> result,
        final List<Integer> faces,
        final List<Triangle> sourceTriangles
    ) {
        for (final int face : faces) {
            final var triangle = sourceTriangles.get(face);

            result.add(triangle.a());
            result.add(triangle.b());
            result.add(triangle.c());
        }
    }

    /**
     * Returns a copy of a closed ring in the requested orientation. A ring [A,B,C,A] in the wrong
     * order has its distinct points reversed to [C,B,A,A], and the closing point is then reset to
     * give [C,B,A,C].
     */
    private static Coordinate[] orientedCoordinates(
        final Coordinate[] source,
        final boolean counterClockwise
    ) {
        final var coordinates =
            Arrays.stream(source)
                .map(Coordinate::copy)
                .toArray(Coordinate[]::new);

        if (Orientation.isCCW(coordinates) != counterClockwise) {
            // The reversal stops before the last element, which only repeats the first point and
            // is rebuilt afterwards.
            int right = coordinates.length - 2;

            for (
                int left = 0;
                left < right;
                left++, right--
            ) {
                final var value = coordinates[left];
                coordinates[left] = coordinates[right];
                coordinates[right] = value;
            }

            coordinates[coordinates.length - 1] =
                coordinates[0].copy();
        }

        return coordinates;
    }

    /**
     * Shoelace formula over a closed ring; the unit square (0,0),(1,0),(1,1),(0,1),(0,0) gives +1,
     * and the reversed order gives −1.
     */
    private static double signedArea(final Coordinate[] coordinates) {
        double area = 0;

        for (int i = 0; i + 1 < coordinates.length; i++) {
            area +=
                coordinates[i].x * coordinates[i + 1].y -
                coordinates[i + 1].x * coordinates[i].y;
        }

        return area * 0.5d;
    }

    /**
     * Ties favour x, then y; (0.6, 0.6, 0.53) returns 0.
     */
    private static int dominantAxis(final double[] normal) {
        final double x = Math.abs(normal[0]);
        final double y = Math.abs(normal[1]);
        final double z = Math.abs(normal[2]);

        if (x >= y && x >= z) {
            return 0;
        }

        return y >= z ? 1 : 2;
    }

    /**
     * Keeps the two coordinates other than the dropped axis, in ascending axis order.
     */
    private static double[] project(
        final double[] position,
        final int droppedAxis
    ) {
        return switch (droppedAxis) {
            case 0 -> new double[] {
                position[1],
                position[2]
            };

            case 1 -> new double[] {
                position[0],
                position[2]
            };

            default -> new double[] {
                position[0],
                position[1]
            };
        };
    }

    /**
     * Assigns new vertex ids in order of first appearance in `indices`, returning the rewritten
     * indices together with the new-to-old id table. Every index must be below
     * `sourceVertexCount`, which `readIndices` has already ensured.
     */
    private static CompactMesh compact(
        final int[] indices,
        final int sourceVertexCount
    ) {
        // Slot value −1 marks an old vertex that has not been seen yet.
        final int[] oldToNew =
            new int[sourceVertexCount];

        Arrays.fill(oldToNew, -1);

        final List<Integer> newToOld =
            new ArrayList<>();

        final int[] compactIndices =
            new int[indices.length];

        for (int i = 0; i < indices.length; i++) {
            final int oldIndex = indices[i];
            int newIndex = oldToNew[oldIndex];

            if (newIndex < 0) {
                newIndex = newToOld.size();
                oldToNew[oldIndex] = newIndex;
                newToOld.add(oldIndex);
            }

            compactIndices[i] = newIndex;
        }

        return new CompactMesh(
            compactIndices,
            newToOld.stream()
                .mapToInt(Integer::intValue)
                .toArray()
        );
    }

    /**
     * Every vertex attribute and morph-target accessor is reindexed with the same new-to-old
     * table, so each must have exactly as many elements as POSITION. Each of them, and the index
     * accessor, must also be safe to rewrite in place.
     */
    private static void validateCompactableAccessors(
        final DefaultMeshPrimitiveModel primitive,
        final int sourceVertexCount,
        final IdentityHashMap<AccessorModel, Integer> accessorReferences,
        final IdentityHashMap<BufferViewModel, Integer> bufferViewReferences
    ) throws IOException {
        // Identity semantics let one accessor that is used under two keys be checked only once.
        final Set<AccessorModel> accessors =
            Collections.newSetFromMap(
                new IdentityHashMap<>()
            );

        accessors.addAll(
            primitive.getAttributes().values()
        );

        for (
            final var target : primitive.getTargets()
        ) {
            accessors.addAll(target.values());
        }

        for (final var accessor : accessors) {
            if (accessor.getCount() != sourceVertexCount) {
                throw new IOException(
                    "A mesh vertex accessor count does not match POSITION."
                );
            }

            validateExclusiveAccessor(
                accessor,
                accessorReferences,
                bufferViewReferences
            );
        }

        validateExclusiveAccessor(
            primitive.getIndices(),
            accessorReferences,
            bufferViewReferences
        );
    }

    /**
     * Requirements for rewriting an accessor's bytes in place. It must be the mutable type
     * (`applyPlan` casts it when removing it from the model), be backed by a buffer view, be
     * referenced exactly once in the model, sit alone in a buffer view that no other accessor or
     * image uses, and have a writable view.
     */
    private static void validateExclusiveAccessor(
        final AccessorModel accessor,
        final IdentityHashMap<AccessorModel, Integer> accessorReferences,
        final IdentityHashMap<BufferViewModel, Integer> bufferViewReferences
    ) throws IOException {
        if (!(accessor instanceof DefaultAccessorModel)) {
            throw new IOException("A mesh accessor is not mutable.");
        }

        final var bufferView =
            accessor.getBufferViewModel();

        if (bufferView == null) {
            throw new IOException(
                "Sparse or bufferless mesh accessors are not supported yet."
            );
        }

        // A count other than one means another primitive, animation sampler or skin also reads
        // this accessor and would see the compacted data.
        if (accessorReferences.getOrDefault(accessor, 0) != 1) {
            throw new IOException(
                "Shared mesh accessors are not supported yet."
            );
        }

        // Compaction writes over the start of the view, which would corrupt any other accessor or
        // image stored in the same view.
        if (bufferViewReferences.getOrDefault(bufferView, 0) != 1) {
            throw new IOException(
                "Interleaved or shared mesh buffer views are not supported yet."
            );
        }

        if (bufferView.getBufferViewData().isReadOnly()) {
            throw new IOException(
                "A mesh buffer view is read-only."
            );
        }
    }

    /**
     * Applies a reduced plan to the model. New accessors over the same buffer views replace every
     * attribute and morph-target accessor, with contents compacted through `newToOld`. The index
     * accessor is replaced by one holding the new indices. Then the model's accessor list swaps
     * each old accessor for its replacement.
     */
    private static void applyPlan(
        final DefaultGltfModel gltfModel,
        final PrimitivePlan plan
    ) throws IOException {
        final var primitive = plan.primitive();
        // Maps each old accessor to its replacement, so one accessor used under several keys is
        // compacted only once; compacting twice would reorder its bytes twice.
        final Map<AccessorModel, DefaultAccessorModel> replacements =
            new IdentityHashMap<>();

        for (final var entry : primitive.getAttributes().entrySet()) {
            var replacement = replacements.get(entry.getValue());

            if (replacement == null) {
                replacement =
                    compactAccessor(
                        entry.getValue(),
                        plan.newToOld()
                    );

                replacements.put(entry.getValue(), replacement);
            }

            primitive.putAttribute(entry.getKey(), replacement);
        }

        for (int targetIndex = 0; targetIndex < primitive.getTargets().size(); targetIndex++) {
            for (
                final var entry : primitive.getTargets().get(targetIndex).entrySet()
            ) {
                var replacement = replacements.get(entry.getValue());

                if (replacement == null) {
                    replacement =
                        compactAccessor(
                            entry.getValue(),
                            plan.newToOld()
                        );

                    replacements.put(entry.getValue(), replacement);
                }

                primitive.putTarget(
                    targetIndex,
                    entry.getKey(),
                    replacement
                );
            }
        }

        // Index bytes are written into the old index accessor's own buffer view at its original
        // offset. The old accessor is kept in a variable so it can be removed from the model
        // afterwards.
        final DefaultAccessorModel compactIndices =
            writeIndices(
                primitive.getIndices(),
                plan.outputIndices()
            );

        final AccessorModel oldIndices =
            primitive.getIndices();

        primitive.setIndices(compactIndices);

        // Replacements are added before the old accessors are removed.
        for (final var replacement : replacements.entrySet()) {
            gltfModel.addAccessorModel(replacement.getValue());
            gltfModel.removeAccessorModel(
                (DefaultAccessorModel) replacement.getKey()
            );
        }

        gltfModel.addAccessorModel(compactIndices);
        gltfModel.removeAccessorModel(
            (DefaultAccessorModel) oldIndices
        );
    }

    /**
     * Reorders elements in place at the start of the source buffer view and returns a shorter
     * accessor over the same view, offset and stride. All elements are gathered into a temporary
     * array first, because writing directly could overwrite data not yet read. With newToOld [2,
     * 0], writing new element 0 would overwrite old element 0, which new element 1 still needs.
     */
    private static DefaultAccessorModel compactAccessor(
        final AccessorModel source,
        final int[] newToOld
    ) throws IOException {
        final var bufferView = source.getBufferViewModel();
        final var data = bufferView.getBufferViewData();

        final int elementSize =
            source.getPaddedElementSizeInBytes();

        final int stride =
            source.getByteStride();

        final int byteOffset =
            source.getByteOffset();

        // Holds exactly one element per kept vertex, using the padded element size, so each copy
        // moves whole elements.
        final byte[] compactData =
            new byte[newToOld.length * elementSize];

        for (int newIndex = 0; newIndex < newToOld.length; newIndex++) {
            final int sourcePosition =
                byteOffset + newToOld[newIndex] * stride;

            // Every element must lie inside the view's limit; an accessor reaching past its view
            // throws instead of being read.
            if (sourcePosition < 0 ||
                sourcePosition + elementSize > data.limit()
            ) {
                throw new IOException(
                    "A mesh accessor points outside its buffer view."
                );
            }

            for (
                int byteIndex = 0;
                byteIndex < elementSize;
                byteIndex++
            ) {
                compactData[newIndex * elementSize + byteIndex] =
                    data.get(sourcePosition + byteIndex);
            }
        }

        for (int newIndex = 0; newIndex < newToOld.length; newIndex++) {
            final int targetPosition =
                byteOffset + newIndex * stride;

            for (
                int byteIndex = 0;
                byteIndex < elementSize;
                byteIndex++
            ) {
                data.put(
                    targetPosition + byteIndex,
                    compactData[newIndex * elementSize + byteIndex]
                );
            }
        }

        // The new accessor keeps the source's component and element types; only the count changes,
        // to the number of kept vertices.
        final var result =
            new DefaultAccessorModel(
                source.getComponentType(),
                newToOld.length,
                source.getElementType()
            );

        copyAccessorProperties(source, result);
        result.setBufferViewModel(bufferView);
        result.setByteOffset(byteOffset);
        result.setByteStride(stride);
        // Rebuilds the accessor data from the buffer view, so reads of the new accessor see the
        // compacted bytes.
        result.setAccessorData(AccessorDatas.create(result));

        return result;
    }

    /**
     * Writes the compacted indices over the start of the old index accessor's view, using its
     * component type, offset and stride, and returns a matching accessor. Each value is
     * range-checked against that component type; a value that does not fit throws instead of being
     * truncated.
     */
    private static DefaultAccessorModel writeIndices(
        final AccessorModel source,
        final int[] indices
    ) throws IOException {
        final int componentType =
            source.getComponentType();

        // 5121, 5123 and 5125 are GL unsigned byte, short and int
        if (componentType != 5121 &&
            componentType != 5123 &&
            componentType != 5125
        ) {
            throw new IOException(
                "Unsupported index component type: " +
                componentType
            );
        }

        final var bufferView = source.getBufferViewModel();

        // glTF binary data is little-endian, so the byte order is set before any multi-byte put.
        final var data =
            bufferView.getBufferViewData()
                .order(ByteOrder.LITTLE_ENDIAN);

        final int byteOffset =
            source.getByteOffset();

        final int stride =
            source.getByteStride();

        final int componentSize =
            source.getComponentSizeInBytes();

        for (int index = 0; index < indices.length; index++) {
            final int value = indices[index];
            final int targetPosition =
                byteOffset + index * stride;

            // Each index must fit inside the view's limit before it is written.
            if (targetPosition < 0 ||
                targetPosition + componentSize >
                data.limit()
            ) {
                throw new IOException(
                    "The compact index accessor exceeds its buffer view."
                );
            }

            switch (componentType) {
                case 5121 -> {
                    // The unsigned byte limit is 255; a larger value would wrap when cast and
                    // point to the wrong vertex.
                    if (value > 0xff) {
                        throw new IOException(
                            "A compact index exceeds the unsigned byte range."
                        );
                    }

                    data.put(
                        targetPosition,
                        (byte) value
                    );
                }

                case 5123 -> {
                    if (value > 0xffff) {
                        throw new IOException(
                            "A compact index exceeds the unsigned short range."
                        );
                    }

                    data.putShort(
                        targetPosition,
                        (short) value
                    );
                }

                case 5125 ->
                        data.putInt(
                            targetPosition,
                            value
                        );

                default ->
                        throw new IOException(
                            "Unsupported index component type: " +
                            componentType
                        );
            }
        }

        // The index accessor is always scalar, and its count equals the new index count.
        final var result =
            new DefaultAccessorModel(
                componentType,
                indices.length,
                ElementType.SCALAR
            );

        copyAccessorProperties(source, result);
        result.setBufferViewModel(bufferView);
        result.setByteOffset(byteOffset);
        result.setByteStride(stride);
        result.setAccessorData(AccessorDatas.create(result));

        return result;
    }

    /**
     * Copies the name, normalized flag, extensions and extras onto a replacement accessor; buffer
     * placement and data are set separately by the callers.
     */
    private static void copyAccessorProperties(
        final AccessorModel source,
        final DefaultAccessorModel destination
    ) {
        destination.setName(source.getName());
        destination.setNormalized(source.isNormalized());

        // Extensions and extras are copied only when the source exposes them through the base
        // model element type.
        if (source instanceof AbstractModelElement sourceElement) {
            destination.setExtensions(sourceElement.getExtensions());
            destination.setExtras(sourceElement.getExtras());
        }
    }

    /**
     * Reads every index as an int, whatever component type the accessor stores, and rejects any
     * value outside [0, positionCount). Data types other than int, short or byte throw.
     */
    private static int[] readIndices(
        final AccessorModel accessor,
        final int positionCount
    ) throws IOException {
        final var data =
            AccessorDatas.create(accessor);

        final int[] indices =
            new int[accessor.getCount()];

        for (int i = 0; i < indices.length; i++) {
            final int index = switch (data) {
                case AccessorIntData intData ->
                    intData.get(i);

                case AccessorShortData shortData ->
                    shortData.getInt(i);

                case AccessorByteData byteData ->
                    byteData.getInt(i);

                default ->
                        throw new IOException(
                            "Unsupported index accessor data type: " +
                            data.getClass().getName()
                        );
            };

            if (index < 0 || index >= positionCount) {
                throw new IOException(
                    "A triangle index is outside the POSITION accessor."
                );
            }

            indices[i] = index;
        }

        return indices;
    }

    /**
     * Reads the first three components of each POSITION element as doubles. Failure to read the
     * accessor as floating point becomes an IOException that keeps the original cause.
     */
    private static double[][] readPositions(
        final AccessorModel accessor
    ) throws IOException {
        final AccessorFloatData data;

        try {
            data = AccessorDatas.createFloat(accessor);
        } catch (final RuntimeException exception) {
            throw new IOException(
                "The POSITION accessor could not be read as floating point coordinates.",
                exception
            );
        }

        // Fewer than three components cannot give 3D positions; extra components are ignored.
        if (data.getNumComponentsPerElement() < 3) {
            throw new IOException(
                "The POSITION accessor does not contain three components."
            );
        }

        final double[][] positions =
            new double[accessor.getCount()][3];

        for (int i = 0; i < positions.length; i++) {
            positions[i][0] = data.get(i, 0);
            positions[i][1] = data.get(i, 1);
            positions[i][2] = data.get(i, 2);
        }

        return positions;
    }

    /**
     * Counts, by object identity, every place that reads an accessor. These are mesh attributes,
     * indices and morph targets, animation sampler inputs and outputs, and skin inverse bind
     * matrices. A count above one marks the accessor as shared.
     */
    private static IdentityHashMap<AccessorModel, Integer> countAccessorReferences(
        final GltfModel gltfModel
    ) {
        final IdentityHashMap<AccessorModel, Integer> references =
            new IdentityHashMap<>();

        for (final var meshModel : gltfModel.getMeshModels()) {
            for (
                final var primitive :
                    meshModel.getMeshPrimitiveModels()
            ) {
                primitive.getAttributes()
                    .values()
                    .forEach(accessor -> increment(references, accessor));

                if (primitive.getIndices() != null) {
                    increment(references, primitive.getIndices());
                }

                for (final var target : primitive.getTargets()) {
                    target.values()
                        .forEach(accessor -> increment(references, accessor));
                }
            }
        }

        for (final var animation : gltfModel.getAnimationModels()) {
            // Samplers are de-duplicated per animation, so a sampler used by several channels
            // counts its accessors only once.
            final Set<AnimationModel.Sampler> samplers =
                Collections.newSetFromMap(
                    new IdentityHashMap<>()
                );

            animation.getChannels()
                .forEach(channel ->
                    samplers.add(channel.getSampler())
                );

            for (final var sampler : samplers) {
                increment(references, sampler.getInput());
                increment(references, sampler.getOutput());
            }
        }

        for (final var skin : gltfModel.getSkinModels()) {
            if (skin.getInverseBindMatrices() != null) {
                increment(
                    references,
                    skin.getInverseBindMatrices()
                );
            }
        }

        return references;
    }

    /**
     * Counts how many accessors and images in the whole model point at each buffer view;
     * `validateExclusiveAccessor` requires a count of exactly one.
     */
    private static IdentityHashMap<BufferViewModel, Integer> countBufferViewReferences(
        final GltfModel gltfModel
    ) {
        final IdentityHashMap<BufferViewModel, Integer> references =
            new IdentityHashMap<>();

        for (final var accessor : gltfModel.getAccessorModels()) {
            if (accessor.getBufferViewModel() != null) {
                increment(
                    references,
                    accessor.getBufferViewModel()
                );
            }
        }

        for (final var image : gltfModel.getImageModels()) {
            if (image.getBufferViewModel() != null) {
                increment(
                    references,
                    image.getBufferViewModel()
                );
            }
        }

        return references;
    }

    /**
     * Adds one to the value's count, creating the entry at one on first use.
     */
    private static <T> void increment(
        final IdentityHashMap<T, Integer> counts,
        final T value
    ) {
        counts.merge(value, 1, Integer::sum);
    }

    /**
     * Recounts triangles and POSITION vertices over every triangle primitive of the re-read file
     * and compares them with the totals planned by `decimate`. Structural problems throw as well:
     * a missing POSITION or index accessor, an index count not divisible by three, out-of-range
     * indices, or attribute and morph-target counts that differ from POSITION.
     */
    private static void validateOutput(
        final GltfModel gltfModel,
        final int expectedTriangleCount,
        final int expectedVertexCount
    ) throws IOException {
        int triangleCount = 0;
        int vertexCount = 0;

        for (final var meshModel : gltfModel.getMeshModels()) {
            for (
                final var primitive :
                    meshModel.getMeshPrimitiveModels()
            ) {
                if (primitive.getMode() != GL_TRIANGLES) {
                    continue;
                }

                final AccessorModel positions =
                    primitive.getAttributes().get("POSITION");

                final AccessorModel indices =
                    primitive.getIndices();

                if (positions == null ||
                    indices == null ||
                    indices.getCount() % 3 != 0
                ) {
                    throw new IOException(
                        "The decimated output contains an invalid triangle primitive."
                    );
                }

                // `readIndices` throws for any index outside the POSITION range, so a successful
                // read also proves every index is valid.
                final int[] indexValues =
                    readIndices(indices, positions.getCount());

                if (indexValues.length != indices.getCount()) {
                    throw new IOException(
                        "The decimated output index data could not be validated."
                    );
                }

                for (final var attribute : primitive.getAttributes().values()) {
                    if (attribute.getCount() != positions.getCount()) {
                        throw new IOException(
                            "A decimated output vertex attribute count does not match POSITION."
                        );
                    }
                }

                for (final var target : primitive.getTargets()) {
                    for (final var attribute : target.values()) {
                        if (attribute.getCount() != positions.getCount()) {
                            throw new IOException(
                                "A decimated output morph target count does not match POSITION."
                            );
                        }
                    }
                }

                triangleCount += indices.getCount() / 3;
                vertexCount += positions.getCount();
            }
        }

        if (triangleCount != expectedTriangleCount ||
            vertexCount != expectedVertexCount
        ) {
            throw new IOException(
                "The decimated output counts changed while saving: " +
                "triangles=%d/%d, vertices=%d/%d"
                    .formatted(
                        triangleCount,
                        expectedTriangleCount,
                        vertexCount,
                        expectedVertexCount
                    )
            );
        }
    }

    /**
     * Used as the new-to-old table for unreduced plans, where vertex i keeps id i.
     */
    private static int[] identityMapping(final int count) {
        final int[] mapping = new int[count];

        for (int i = 0; i < count; i++) {
            mapping[i] = i;
        }

        return mapping;
    }

    /**
     * Component-wise first minus second.
     */
    private static double[] subtract(
        final double[] first,
        final double[] second
    ) {
        return new double[] {
            first[0] - second[0],
            first[1] - second[1],
            first[2] - second[2]
        };
    }

    /**
     * Right-handed cross product; its direction follows the first-to-second winding.
     */
    private static double[] cross(
        final double[] first,
        final double[] second
    ) {
        return new double[] {
            first[1] * second[2] - first[2] * second[1],
            first[2] * second[0] - first[0] * second[2],
            first[0] * second[1] - first[1] * second[0]
        };
    }

    private static double dot(
        final double[] first,
        final double[] second
    ) {
        return dot(
            first[0],
            first[1],
            first[2],
            second[0],
            second[1],
            second[2]
        );
    }

    private static double dot(
        final double firstX,
        final double firstY,
        final double firstZ,
        final double secondX,
        final double secondY,
        final double secondZ
    ) {
        return firstX * secondX +
               firstY * secondY +
               firstZ * secondZ;
    }

    private static double length(final double[] vector) {
        return length(
            vector[0],
            vector[1],
            vector[2]
        );
    }

    private static double length(
        final double x,
        final double y,
        final double z
    ) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Angle in radians between two vectors assumed to be unit length; clamping keeps rounding from
     * producing NaN.
     */
    private static double angle(
        final double firstX,
        final double firstY,
        final double firstZ,
        final double secondX,
        final double secondY,
        final double secondZ
    ) {
        return Math.acos(
            clamp(
                dot(
                    firstX,
                    firstY,
                    firstZ,
                    secondX,
                    secondY,
                    secondZ
                )
            )
        );
    }

    private static double clamp(final double value) {
        return Math.max(-1, Math.min(1, value));
    }

    /**
     * Result statistics for planar mesh decimation.
     */
    public static record Result(
        int primitiveCount,
        int reducedPrimitiveCount,
        int sourceTriangleCount,
        int outputTriangleCount,
        int sourceVertexCount,
        int outputVertexCount
    ) {
    }

    /**
     * Union-find over triangle indices, with path compression and union by size. For each root it
     * stores the sum of the member faces' area-weighted normals, which equals the sum of their
     * cross products, and their total area2. This lets a merge judge whole regions, not single
     * faces.
     */
    private static final class RegionSet {

        private final int[] parents;
        private final int[] sizes;
        private final double[] normalX;
        private final double[] normalY;
        private final double[] normalZ;
        /**
         * Twice the summed face area of the set at each root; zero for degenerate singletons.
         */
        private final double[] area;

        RegionSet(final List<Triangle> triangles) {
            parents = new int[triangles.size()];
            sizes = new int[triangles.size()];
            normalX = new double[triangles.size()];
            normalY = new double[triangles.size()];
            normalZ = new double[triangles.size()];
            area = new double[triangles.size()];

            for (int i = 0; i < triangles.size(); i++) {
                final var triangle = triangles.get(i);

                parents[i] = i;
                sizes[i] = 1;
                normalX[i] = triangle.nx() * triangle.area2();
                normalY[i] = triangle.ny() * triangle.area2();
                normalZ[i] = triangle.nz() * triangle.area2();
                area[i] = triangle.area2();
            }
        }

        /**
         * Finds the root, then points every node on the walked path directly at it, so later
         * lookups take a single step.
         */
        int find(int value) {
            int root = value;

            while (parents[root] != root) {
                root = parents[root];
            }

            while (parents[value] != value) {
                final int parent = parents[value];
                parents[value] = root;
                value = parent;
            }

            return root;
        }

        /**
         * Joins the sets of the two triangles only if both have area, their region normals lie
         * within the angle limit, and the combined set stays coherent. The smaller set is attached
         * under the larger, and the root takes the summed normal and area.
         */
        void merge(
            final int first,
            final int second,
            final double angleLimitRadians
        ) {
            int firstRoot = find(first);
            int secondRoot = find(second);

            if (firstRoot == secondRoot ||
                area[firstRoot] <= VECTOR_EPSILON ||
                area[secondRoot] <= VECTOR_EPSILON
            ) {
                return;
            }

            final double firstLength =
                length(
                    normalX[firstRoot],
                    normalY[firstRoot],
                    normalZ[firstRoot]
                );

            final double secondLength =
                length(
                    normalX[secondRoot],
                    normalY[secondRoot],
                    normalZ[secondRoot]
                );

            // The region normals are normalized before comparison, because the stored vectors
            // scale with area.
            final double normalAngle =
                angle(
                    normalX[firstRoot] / firstLength,
                    normalY[firstRoot] / firstLength,
                    normalZ[firstRoot] / firstLength,
                    normalX[secondRoot] / secondLength,
                    normalY[secondRoot] / secondLength,
                    normalZ[secondRoot] / secondLength
                );

            if (normalAngle > angleLimitRadians) {
                return;
            }

            final double combinedX =
                normalX[firstRoot] + normalX[secondRoot];

            final double combinedY =
                normalY[firstRoot] + normalY[secondRoot];

            final double combinedZ =
                normalZ[firstRoot] + normalZ[secondRoot];

            final double combinedArea =
                area[firstRoot] + area[secondRoot];

            // Coherence is the length of the summed normal divided by the total area: 1 when every
            // face is parallel, smaller as they spread. Two equal faces with normals 10 degrees
            // apart give 2cos5° / 2 = cos5°, a spread of 5 degrees, while their region normals
            // differ by 10 degrees.
            final double coherence =
                length(
                    combinedX,
                    combinedY,
                    combinedZ
                ) / combinedArea;

            if (Math.acos(clamp(coherence)) > angleLimitRadians) {
                return;
            } else if (sizes[firstRoot] < sizes[secondRoot]) {
                final int value = firstRoot;
                firstRoot = secondRoot;
                secondRoot = value;
            }

            // The combined normal and area are stored on the surviving root only; values at
            // non-root indices are no longer read.
            parents[secondRoot] = firstRoot;
            sizes[firstRoot] += sizes[secondRoot];
            normalX[firstRoot] = combinedX;
            normalY[firstRoot] = combinedY;
            normalZ[firstRoot] = combinedZ;
            area[firstRoot] = combinedArea;
        }

    }

    /**
     * Renumbered indices plus the table from each new vertex id to its old id.
     */
    private static record CompactMesh(
        int[] indices,
        int[] newToOld) {
    }

    /**
     * Exact-match key for projected points with no tolerance, so points that differ in the last
     * bit are separate keys.
     */
    private static record CoordinateKey(long x, long y) {

        CoordinateKey(final double x, final double y) {
            this(bits(x), bits(y));
        }

        // Treats 0.0 and -0.0 as the same coordinate.
        private static long bits(final double value) {
            return value == 0.0
                ? 0L
                : Double.doubleToLongBits(value);
        }

    }

    /**
     * One directed edge inside a region, used only while tracing boundary loops.
     */
    private static record DirectedEdge(int from, int to) {
    }

    /**
     * A pair of adjacent faces whose normals lie within the limit, with the angle used to order
     * merge attempts.
     */
    private static record EdgeCandidate(
        int firstTriangle,
        int secondTriangle,
        double angle) {
    }

    private static record EdgeKey(int first, int second) {

        /**
         * Stores the smaller id first so both directions share one key; EdgeKey(7, 3) equals
         * EdgeKey(3, 7).
         */
        EdgeKey(final int first, final int second) {
            this.first = Math.min(first, second);
            this.second = Math.max(first, second);
        }

    }

    /**
     * One directed occurrence of an edge, together with the triangle that uses it.
     */
    private static record EdgeUse(
        int triangleIndex,
        int from,
        int to) {
    }

    /**
     * Everything `applyPlan` needs for one primitive. An unreduced plan holds the same index array
     * twice and an identity mapping.
     */
    private static record PrimitivePlan(
        DefaultMeshPrimitiveModel primitive,
        int[] sourceIndices,
        int[] outputIndices,
        int[] newToOld,
        int sourceVertexCount,
        int outputVertexCount) {

        int sourceTriangleCount() {
            return sourceIndices.length / 3;
        }

        int outputTriangleCount() {
            return outputIndices.length / 3;
        }

        /**
         * Reduced only when the output has fewer indices; only such plans are applied.
         */
        boolean reduced() {
            return outputIndices.length < sourceIndices.length;
        }

    }

    /**
     * A merged face group with its boundary loops (null when untraceable) and its unit
     * area-weighted normal (zero when undefined).
     */
    private static record Region(
        List<Integer> faces,
        List<List<Integer>> loops,
        double[] normal) {
    }

    /**
     * Source face in winding order with its unit normal and area2, which is twice its area;
     * degenerate faces carry a zero normal and zero area2.
     */
    private static record Triangle(
        int a,
        int b,
        int c,
        double nx,
        double ny,
        double nz,
        double area2) {

        /**
         * Uses the same tolerance that `createTriangles` used to decide whether to compute a
         * normal.
         */
        boolean hasNormal() {
            return area2 > VECTOR_EPSILON;
        }

    }

    /**
     * Queue entry holding the vertex's straightness error and the version number current when it
     * was queued.
     */
    private static record VertexCandidate(
        int vertex,
        double error,
        int version) {
    }

}
