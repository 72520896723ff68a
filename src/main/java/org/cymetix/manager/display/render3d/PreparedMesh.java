package org.cymetix.manager.display.render3d;

import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable triangle mesh payload.
 *
 * <p>Points contain packed arrays of x, y, and z coordinates. Faces contain packed pairs of
 * vertex and texture-coordinate indexes, three pairs per triangle.</p>
 */
public final class PreparedMesh implements Prepared3DObject
{
    private static final long ARRAY_HEADER_ESTIMATE_BYTES = 16L;

    private final float[] points;
    private final float[] textureCoordinates;
    private final int[] faces;

    private PreparedMesh(float[] points, float[] textureCoordinates, int[] faces)
    {
        this.points = Objects.requireNonNull(points);
        this.textureCoordinates = Objects.requireNonNull(textureCoordinates);
        this.faces = Objects.requireNonNull(faces);
    }

    /**
     * @return a builder for prepared meshes
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * @return true if this mesh has no drawable faces
     */
    public boolean isEmpty()
    {
        // Empty when either points or faces are missing; texture coordinates do not affect this.
        return points.length == 0 || faces.length == 0;
    }

    /**
     * @return number of x/y/z point triplets
     */
    public int pointCount()
    {
        return points.length / 3;
    }

    /**
     * @return number of triangular faces
     */
    public int faceCount()
    {
        // Each triangle stores three vertex/texture index pairs, which is six ints.
        return faces.length / 6;
    }

    /**
     * @return approximate retained bytes for point, texture, and face arrays
     */
    @Override
    public long approximateBytes()
    {
        // Four bytes per float or int plus a fixed 48. For example, 4 points (12 floats), 1
        // texture coordinate (2 floats) and 2 faces (12 ints) give 48 + 56 + 48 = 152.
        return 48L
                + (4L * (long) (points.length + textureCoordinates.length))
                + (4L * (long) faces.length);
    }

    /**
     * Supplies the packed array instances to a mesh consumer.
     *
     * @param consumer receiver of packed point, texture-coordinate, and face arrays
     */
    public void supplyTo(MeshDataConsumer consumer)
    {
        // The internal arrays are passed without copying. Writes made by the consumer would be
        // visible to every holder of this mesh, including one held in a cache.
        Objects.requireNonNull(consumer).accept(points, textureCoordinates, faces);
    }

    /** Consumer for the three packed mesh arrays. */
    @FunctionalInterface
    public interface MeshDataConsumer
    {
        /**
         * Accepts the packed x/y/z points, texture coordinates, and face indexes.
         *
         * @param points packed x/y/z point data
         * @param textureCoordinates packed u/v texture data
         * @param faces packed face indexes
         */
        void accept(float[] points, float[] textureCoordinates, int[] faces);
    }

    /** Mutable builder for {@link PreparedMesh}. */
    public static final class Builder
    {
        /**
         * Initial room for 32 points, 8 texture coordinates and 32 faces.
         */
        private float[] points = new float[96];
        private float[] textureCoordinates = new float[16];
        private int[] faces = new int[192];
        private int pointSize;
        private int textureCoordinateSize;
        private int faceSize;

        /**
         * Adds a 3D point.
         *
         * @param x x coordinate
         * @param y y coordinate
         * @param z z coordinate
         * @return zero-based point index
         */
        public int addPoint(float x, float y, float z)
        {
            ensurePointCapacity(3);
            // The index is taken before appending, so the first point is 0.
            int pointIndex = pointSize / 3;
            points[pointSize++] = x;
            points[pointSize++] = y;
            points[pointSize++] = z;
            return pointIndex;
        }

        /**
         * Adds a texture coordinate.
         *
         * @param u horizontal texture coordinate
         * @param v vertical texture coordinate
         * @return zero-based texture coordinate index
         */
        public int addTextureCoordinate(float u, float v)
        {
            ensureTextureCoordinateCapacity(2);
            int textureCoordinateIndex = textureCoordinateSize / 2;
            textureCoordinates[textureCoordinateSize++] = u;
            textureCoordinates[textureCoordinateSize++] = v;
            return textureCoordinateIndex;
        }

        /**
         * Adds a triangular face using the default texture coordinate index.
         *
         * @param first first vertex index
         * @param second second vertex index
         * @param third third vertex index
         */
        public void addFace(int first, int second, int third)
        {
            // Guarantees that texture index 0 exists. If coordinates were already added, index 0
            // is the first one added rather than (0, 0).
            if (textureCoordinateSize == 0)
            {
                addTextureCoordinate(0.0f, 0.0f);
            }
            addFace(first, 0, second, 0, third, 0);
        }

        /**
         * Adds a triangular face with explicit texture coordinate indexes.
         *
         * @param first first vertex index
         * @param firstTextureCoordinate first texture coordinate index
         * @param second second vertex index
         * @param secondTextureCoordinate second texture coordinate index
         * @param third third vertex index
         * @param thirdTextureCoordinate third texture coordinate index
         */
        public void addFace(
                int first,
                int firstTextureCoordinate,
                int second,
                int secondTextureCoordinate,
                int third,
                int thirdTextureCoordinate)
        {
            // Indexes are stored without checking them against the point or texture coordinate
            // counts.
            ensureFaceCapacity(6);
            faces[faceSize++] = first;
            faces[faceSize++] = firstTextureCoordinate;
            faces[faceSize++] = second;
            faces[faceSize++] = secondTextureCoordinate;
            faces[faceSize++] = third;
            faces[faceSize++] = thirdTextureCoordinate;
        }

        /**
         * Adds a quad as two triangular faces.
         *
         * @param first first vertex index
         * @param second second vertex index
         * @param third third vertex index
         * @param fourth fourth vertex index
         */
        public void addQuad(int first, int second, int third, int fourth)
        {
            // Splits along the first/third diagonal into (first, second, third) and (first, third,
            // fourth), keeping the quad's vertex order in both triangles.
            addFace(first, second, third);
            addFace(first, third, fourth);
        }

        /**
         * @return number of points added so far
         */
        public int pointCount()
        {
            return pointSize / 3;
        }

        /**
         * @return number of texture coordinates added so far
         */
        public int textureCoordinateCount()
        {
            return textureCoordinateSize / 2;
        }

        /**
         * @return immutable prepared mesh built from the supplied geometry
         */
        public PreparedMesh build()
        {
            // Arrays are trimmed to their used length. The builder stays usable, and later
            // additions do not change a mesh that was already built.
            return new PreparedMesh(
                    Arrays.copyOf(points, pointSize),
                    Arrays.copyOf(textureCoordinates, textureCoordinateSize),
                    Arrays.copyOf(faces, faceSize));
        }

        private void ensurePointCapacity(int additionalValues)
        {
            if (pointSize + additionalValues > points.length)
            {
                points = Arrays.copyOf(points, expandedCapacity(points.length, pointSize + additionalValues));
            }
        }

        private void ensureTextureCoordinateCapacity(int additionalValues)
        {
            if (textureCoordinateSize + additionalValues > textureCoordinates.length)
            {
                textureCoordinates =
                        Arrays.copyOf(textureCoordinates,
                                expandedCapacity(textureCoordinates.length, textureCoordinateSize + additionalValues));
            }
        }

        private void ensureFaceCapacity(int additionalValues)
        {
            if (faceSize + additionalValues > faces.length)
            {
                faces = Arrays.copyOf(faces, expandedCapacity(faces.length, faceSize + additionalValues));
            }
        }

        private int expandedCapacity(int currentCapacity, int requiredCapacity)
        {
            // Grows by half, at least to what is required. For example, 96 becomes 144.
            return Math.max(requiredCapacity, currentCapacity + (currentCapacity / 2));
        }
    }
}
