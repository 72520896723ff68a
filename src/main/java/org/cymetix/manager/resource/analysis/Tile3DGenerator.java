/*
 * Turns a GeoTIFF elevation model and a z/x/y folder of WebP map tiles into textured binary glTF
 * terrain tiles with the same layout. generate visits every Web Mercator tile that overlaps the
 * DEM's WGS84 extent, for each zoom from minZoom to maxZoom, and skips tiles whose WebP source is
 * absent. For each remaining tile, createMeshData samples a 33×33 elevation grid through
 * CoverageSampler. createModel then packs the grid into one buffer with position,
 * texture-coordinate and index views and applies the WebP image as the base-colour texture.
 * generateTile passes the model to GLTFTransformer to write a .glb, while ProgressListener
 * receives progress and cancellation and GenerationSummary returns the final counts.
 */
package org.cymetix.manager.resource.analysis;

import de.javagl.jgltf.model.AccessorDatas;
import de.javagl.jgltf.model.ElementType;
import de.javagl.jgltf.model.impl.DefaultAccessorModel;
import de.javagl.jgltf.model.impl.DefaultBufferModel;
import de.javagl.jgltf.model.impl.DefaultBufferViewModel;
import de.javagl.jgltf.model.impl.DefaultExtensionsModel;
import de.javagl.jgltf.model.impl.DefaultGltfModel;
import de.javagl.jgltf.model.impl.DefaultImageModel;
import de.javagl.jgltf.model.impl.DefaultMeshModel;
import de.javagl.jgltf.model.impl.DefaultMeshPrimitiveModel;
import de.javagl.jgltf.model.impl.DefaultNodeModel;
import de.javagl.jgltf.model.impl.DefaultSceneModel;
import de.javagl.jgltf.model.impl.DefaultTextureModel;
import de.javagl.jgltf.model.v2.MaterialModelV2;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.opengis.coverage.CannotEvaluateException;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.cymetix.kernal.io.file.GLTFTransformer;

/**
 * Holds only configuration; all per-run state lives in generate's locals, and the GeoTIFF reader
 * is disposed when generate returns or throws.
 */
public class Tile3DGenerator
{
    public static final int DEFAULT_MIN_ZOOM = 6;
    public static final int DEFAULT_MAX_ZOOM = 13;
    public static final int TILE_IMAGE_SIZE = 256;
    /**
     * Each tile is split into 32×32 cells, so a mesh has 33×33 = 1089 vertices and 32·32·2 = 2048
     * triangles (6144 indices); 1089 is far below 65536, so indices fit in unsigned shorts.
     */
    public static final int TILE_CELLS = 32;
    public static final int TILE_VERTICES_PER_SIDE = TILE_CELLS + 1;

    /**
     * Standard OpenGL enum values written into the glTF buffer views, accessors and primitive.
     */
    private static final int GL_ARRAY_BUFFER = 34962;
    private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
    private static final int GL_TRIANGLES = 4;
    private static final int GL_FLOAT = 5126;
    private static final int GL_UNSIGNED_SHORT = 5123;
    /**
     * WGS84 equatorial radius used by spherical Web Mercator; at this radius one degree of
     * longitude is about 111319.5 m.
     */
    private static final double WEB_MERCATOR_RADIUS_METERS = 6378137.0;
    private static final String EXT_TEXTURE_WEBP = "EXT_texture_webp";

    private final Path demPath;
    private final Path sourceTilesDirectory;
    private final Path outputTilesDirectory;
    private final int minZoom;
    private final int maxZoom;

    public Tile3DGenerator(
        Path demPath,
        Path sourceTilesDirectory,
        Path outputTilesDirectory,
        int minZoom,
        int maxZoom
    )
    {
        this.demPath = demPath;
        this.sourceTilesDirectory = sourceTilesDirectory;
        this.outputTilesDirectory = outputTilesDirectory;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public GenerationSummary generate(ProgressListener progressListener) throws Exception
    {
        // Both inputs are checked before anything is written; createDirectories does not fail when
        // the output root already exists.
        if (Files.isRegularFile(this.demPath) == false) throw new IOException("DEM file does not exist: " + this.demPath);
        if (Files.isDirectory(this.sourceTilesDirectory) == false) throw new IOException("2D tile folder does not exist: " + this.sourceTilesDirectory);
        Files.createDirectories(this.outputTilesDirectory);

        GeoTiffReader reader = new GeoTiffReader(demPath.toFile());
        try {
            // A null parameter array reads the whole coverage with the reader's defaults.
            GridCoverage2D coverage = reader.read(null);
            CoverageSampler sampler = new CoverageSampler(coverage);
            ReferencedEnvelope region = sampler.wgs84Envelope();
            // Computed up front with the same TileRange logic as the loop below, so on a full run
            // totalCandidates equals the number of iterations.
            int totalCandidates = countCandidateTiles(region);
            int[] completedCandidates = { 0 };
            int[] createdTiles = { 0 };
            int[] skippedTiles = { 0 };

            for (int z = this.minZoom; z <= this.maxZoom; z++) {
                TileRange range = TileRange.forEnvelope(region, z);
                for (int x = range.minX(); x <= range.maxX(); x++) {
                    for (int y = range.minY(); y <= range.maxY(); y++) {
                        // Checked before each tile; the summary returned here has cancelled set
                        // and counts only the tiles already handled.
                        if (Thread.currentThread().isInterrupted() || progressListener.isCancelled()) {
                            return new GenerationSummary(createdTiles[0], skippedTiles[0], completedCandidates[0], totalCandidates, true);
                        }
                        completedCandidates[0]++;

                        // Source tiles are looked up as z/x/y.webp, and output mirrors that layout
                        // as z/x/y.glb.
                        Path sourceTile = this.sourceTilesDirectory.resolve(String.valueOf(z))
                            .resolve(String.valueOf(x))
                            .resolve(y + ".webp");
                        if (Files.isRegularFile(sourceTile) == false) {
                            skippedTiles[0]++;
                            progressListener.progress(completedCandidates[0], totalCandidates, "Skipping missing 2D tile " + z + "/" + x + "/" + y);
                            continue;
                        }

                        Path outputTile = this.outputTilesDirectory.resolve(String.valueOf(z))
                            .resolve(String.valueOf(x))
                            .resolve(y + ".glb");
                        progressListener.progress(completedCandidates[0], totalCandidates, "Creating 3D tile " + z + "/" + x + "/" + y);
                        // A tile is also counted as skipped when the DEM has no valid sample
                        // anywhere inside it.
                        if (generateTile(sampler, sourceTile, outputTile, z, x, y)) createdTiles[0]++;
                        else skippedTiles[0]++;
                    }
                }
            }

            return new GenerationSummary(createdTiles[0], skippedTiles[0], completedCandidates[0], totalCandidates, false);
        }
        finally {
            reader.dispose();
        }
    }

    /**
     * Sums (maxX−minX+1)·(maxY−minY+1) per zoom; for example, a range of x 10..11 and y 20..22
     * adds 2·3 = 6.
     */
    private int countCandidateTiles(ReferencedEnvelope region)
    {
        int count = 0;
        for (int z = this.minZoom; z <= this.maxZoom; z++) {
            TileRange range = TileRange.forEnvelope(region, z);
            count += (range.maxX() - range.minX() + 1) * (range.maxY() - range.minY() + 1);
        }
        return count;
    }

    private boolean generateTile(
        CoverageSampler sampler,
        Path sourceTile,
        Path outputTile,
        int z,
        int x,
        int y
    ) throws Exception
    {
        // The parent directory exists before the model is built, so saveBinary can write straight
        // to outputTile.
        Files.createDirectories(outputTile.getParent());
        byte[] imageBytes = Files.readAllBytes(sourceTile);
        DefaultGltfModel model = createModel(sampler, imageBytes, z, x, y);
        // null means every grid sample fell outside the DEM or was invalid.
        if (model == null) return false;

        // The model is loaded into GLTFTransformer and compressMesh is called before saveBinary
        // writes the .glb file.
        GLTFTransformer transformer = new GLTFTransformer().load(model);
        transformer.compressMesh();
        transformer.saveBinary(outputTile);
        return true;
    }

    private DefaultGltfModel createModel(
        CoverageSampler sampler,
        byte[] webpImageBytes,
        int z,
        int x,
        int y
    ) throws Exception
    {
        MeshData meshData = createMeshData(sampler, z, x, y);
        if (meshData.validSampleCount() == 0) return null;

        DefaultGltfModel model = new DefaultGltfModel();

        DefaultBufferModel bufferModel = new DefaultBufferModel();
        // byteLength leaves room for alignment padding; the later flip limits the buffer to the
        // bytes actually written.
        ByteBuffer bufferData = ByteBuffer.allocate(meshData.byteLength()).order(ByteOrder.LITTLE_ENDIAN);
        // The three blocks are written back to back, each starting on a 4-byte boundary as glTF
        // needs for float and short accessor data; the returned offsets become the buffer-view
        // offsets.
        int positionOffset = putAligned(bufferData, meshData.positions());
        int texCoordOffset = putAligned(bufferData, meshData.texCoords());
        int indexOffset = putAligned(bufferData, meshData.indices());
        bufferData.flip();
        bufferModel.setBufferData(bufferData);
        model.addBufferModel(bufferModel);

        DefaultBufferViewModel positionView = bufferView(
            bufferModel,
            positionOffset,
            meshData.positions().length,
            GL_ARRAY_BUFFER
        );
        DefaultBufferViewModel texCoordView = bufferView(
            bufferModel,
            texCoordOffset,
            meshData.texCoords().length,
            GL_ARRAY_BUFFER
        );
        DefaultBufferViewModel indexView = bufferView(
            bufferModel,
            indexOffset,
            meshData.indices().length,
            GL_ELEMENT_ARRAY_BUFFER
        );
        model.addBufferViewModel(positionView);
        model.addBufferViewModel(texCoordView);
        model.addBufferViewModel(indexView);

        // Counts are in elements, not bytes: 1089 VEC3 positions, 1089 VEC2 coordinates and 6144
        // scalar indices, matching each view's byte length divided by the element size.
        DefaultAccessorModel positionAccessor = accessor(positionView, GL_FLOAT, meshData.vertexCount(), ElementType.VEC3);
        DefaultAccessorModel texCoordAccessor = accessor(texCoordView, GL_FLOAT, meshData.vertexCount(), ElementType.VEC2);
        DefaultAccessorModel indexAccessor = accessor(indexView, GL_UNSIGNED_SHORT, meshData.indexCount(), ElementType.SCALAR);
        model.addAccessorModel(positionAccessor);
        model.addAccessorModel(texCoordAccessor);
        model.addAccessorModel(indexAccessor);

        DefaultImageModel imageModel = new DefaultImageModel();
        imageModel.setMimeType("image/webp");
        imageModel.setImageData(ByteBuffer.wrap(webpImageBytes));
        model.addImageModel(imageModel);

        DefaultTextureModel textureModel = new DefaultTextureModel();
        textureModel.setImageModel(imageModel);
        Map<String, Object> webpExtension = new LinkedHashMap<>();
        // Image index 0 is the only image this model holds, the one added just above.
        webpExtension.put("source", 0);
        textureModel.addExtension(EXT_TEXTURE_WEBP, webpExtension);
        // The extension is marked both used and required because the only texture source is WebP;
        // addExtensionRequired is reached through the DefaultExtensionsModel pattern match.
        model.getExtensionsModel().addExtensionUsed(EXT_TEXTURE_WEBP);
        if (model.getExtensionsModel() instanceof DefaultExtensionsModel extensionsModel) {
            extensionsModel.addExtensionRequired(EXT_TEXTURE_WEBP);
        }
        model.addTextureModel(textureModel);

        MaterialModelV2 material = new MaterialModelV2();
        material.setBaseColorTexture(textureModel);
        // A non-metallic, fully rough material shows the tile image as flat colour, and
        // double-siding keeps the surface visible from beneath.
        material.setMetallicFactor(0.0f);
        material.setRoughnessFactor(1.0f);
        material.setDoubleSided(true);
        model.addMaterialModel(material);

        // One triangle primitive holds the whole tile, and the node and scene add no transform, so
        // vertex coordinates stay in the metres computed by createMeshData.
        DefaultMeshPrimitiveModel primitive = new DefaultMeshPrimitiveModel(GL_TRIANGLES);
        primitive.putAttribute("POSITION", positionAccessor);
        primitive.putAttribute("TEXCOORD_0", texCoordAccessor);
        primitive.setIndices(indexAccessor);
        primitive.setMaterialModel(material);

        DefaultMeshModel meshModel = new DefaultMeshModel();
        meshModel.addMeshPrimitiveModel(primitive);
        model.addMeshModel(meshModel);

        DefaultNodeModel nodeModel = new DefaultNodeModel();
        nodeModel.addMeshModel(meshModel);
        model.addNodeModel(nodeModel);

        DefaultSceneModel sceneModel = new DefaultSceneModel();
        sceneModel.addNode(nodeModel);
        model.addSceneModel(sceneModel);

        return model;
    }

    /**
     * Builds the vertex grid row by row from the tile's north-west corner. x is metres east of the
     * west edge, y is elevation (0 where no sample exists), and z is Mercator metres relative to
     * the north edge, so z is 0 on that edge and negative going south. Texture coordinates run
     * from 0 to 1 with v growing southwards, so the image's top row lies on the north edge.
     */
    private MeshData createMeshData(
        CoverageSampler sampler,
        int z,
        int x,
        int y
    ) throws Exception
    {
        int vertexCount = TILE_VERTICES_PER_SIDE * TILE_VERTICES_PER_SIDE;
        ByteBuffer positions = ByteBuffer.allocate(vertexCount * 3 * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer texCoords = ByteBuffer.allocate(vertexCount * 2 * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer indices = ByteBuffer.allocate(TILE_CELLS * TILE_CELLS * 6 * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        int validSampleCount = 0;

        // Tile origin in Mercator metres; for example, x=0 at z=0 gives longitude −180° and about
        // −20037508.34 m.
        double westMeters = lonToMercatorX(tileToLon(x, z));
        double northMeters = latToMercatorY(tileToLat(y, z));

        int tileScale = 1 << z;
        for (int row = 0; row < TILE_VERTICES_PER_SIDE; row++) {
            for (int col = 0; col < TILE_VERTICES_PER_SIDE; col++) {
                // Fractional tile coordinates; column 16 of tile x=5 gives 5.5, the middle of the
                // tile.
                double globalTileX = x + col / (double)TILE_CELLS;
                double globalTileY = y + row / (double)TILE_CELLS;
                double lon = tileToLon(globalTileX, (double)tileScale);
                double lat = tileToLat(globalTileY, (double)tileScale);
                float px = (float)(lonToMercatorX(lon) - westMeters);
                // NaN marks a point outside the DEM; the vertex is still emitted at height 0 so
                // the fixed grid and index layout stay valid.
                double elevation = sampler.elevation(lon, lat);
                if (Double.isNaN(elevation) == false) validSampleCount++;
                float py = Double.isNaN(elevation) ? 0.0f : (float)elevation;
                float pz = (float)(latToMercatorY(lat) - northMeters);

                positions.putFloat(px);
                positions.putFloat(py);
                positions.putFloat(pz);

                texCoords.putFloat(col / (float)TILE_CELLS);
                texCoords.putFloat(row / (float)TILE_CELLS);
            }
        }

        for (int row = 0; row < TILE_CELLS; row++) {
            for (int col = 0; col < TILE_CELLS; col++) {
                // Vertices are numbered row·33+col; for row 0 and column 0 the cell uses vertices
                // 0, 1, 33 and 34.
                int nw = row * TILE_VERTICES_PER_SIDE + col;
                int ne = nw + 1;
                int sw = nw + TILE_VERTICES_PER_SIDE;
                int se = sw + 1;

                // Two triangles per cell, nw-sw-ne and ne-sw-se, both wound the same way.
                indices.putShort((short)nw);
                indices.putShort((short)sw);
                indices.putShort((short)ne);

                indices.putShort((short)ne);
                indices.putShort((short)sw);
                indices.putShort((short)se);
            }
        }

        // Flipping sets each limit to the written bytes, so copyRemaining copies exactly those
        // bytes.
        positions.flip();
        texCoords.flip();
        indices.flip();
        return new MeshData(
            copyRemaining(positions),
            copyRemaining(texCoords),
            copyRemaining(indices),
            vertexCount,
            TILE_CELLS * TILE_CELLS * 6,
            validSampleCount
        );
    }

    /**
     * Lengths passed in are the raw block sizes, so each view covers exactly one block and none of
     * the padding.
     */
    private DefaultBufferViewModel bufferView(
        DefaultBufferModel bufferModel,
        int offset,
        int length,
        int target
    )
    {
        DefaultBufferViewModel view = new DefaultBufferViewModel(target);
        view.setBufferModel(bufferModel);
        view.setByteOffset(offset);
        view.setByteLength(length);
        return view;
    }

    private DefaultAccessorModel accessor(
        DefaultBufferViewModel view,
        int componentType,
        int count,
        ElementType elementType
    )
    {
        DefaultAccessorModel accessor = new DefaultAccessorModel(componentType, count, elementType);
        accessor.setBufferViewModel(view);
        // Accessor data is derived from the view's buffer, which is why createModel sets the
        // buffer data before creating any accessor.
        accessor.setAccessorData(AccessorDatas.create(accessor));
        return accessor;
    }

    /**
     * Pads with zero bytes to the next multiple of 4 and returns the offset where the block
     * begins; with the fixed block sizes of 13068, 8712 and 12288 bytes, no padding is written and
     * the offsets are 0, 13068 and 21780.
     */
    private int putAligned(ByteBuffer target, byte[] bytes)
    {
        while ((target.position() % Float.BYTES) != 0) target.put((byte)0);
        int offset = target.position();
        target.put(bytes);
        return offset;
    }

    /**
     * Copies from position to limit into a new array through a slice, so the source buffer's own
     * position is unchanged.
     */
    private byte[] copyRemaining(ByteBuffer buffer)
    {
        ByteBuffer slice = buffer.slice();
        byte[] bytes = new byte[slice.remaining()];
        slice.get(bytes);
        return bytes;
    }

    private double tileToLon(double tileX, int zoom)
    {
        return tileToLon(tileX, (double)(1 << zoom));
    }

    /**
     * Linear in tileX: 0 maps to −180° and tileScale maps to +180°; for example, 0.5 at scale 1
     * gives 0°.
     */
    private double tileToLon(double tileX, double tileScale)
    {
        return tileX / tileScale * 360.0 - 180.0;
    }

    private double tileToLat(double tileY, int zoom)
    {
        return tileToLat(tileY, (double)(1 << zoom));
    }

    /**
     * Inverse Web Mercator: tileY 0 gives about 85.0511° N, tileScale/2 gives the equator, and
     * tileScale gives about 85.0511° S.
     */
    private double tileToLat(double tileY, double tileScale)
    {
        double mercatorY = Math.PI * (1.0 - 2.0 * tileY / tileScale);
        return Math.toDegrees(Math.atan(Math.sinh(mercatorY)));
    }

    private double lonToMercatorX(double lon)
    {
        return WEB_MERCATOR_RADIUS_METERS * Math.toRadians(lon);
    }

    /**
     * Latitude is clamped to the Mercator limit first, because the log term diverges at the poles;
     * 0° gives 0 m.
     */
    private double latToMercatorY(double lat)
    {
        double clampedLat = Math.max(-TileRange.MAX_LATITUDE, Math.min(TileRange.MAX_LATITUDE, lat));
        double radians = Math.toRadians(clampedLat);
        return WEB_MERCATOR_RADIUS_METERS * Math.log(Math.tan(Math.PI / 4.0 + radians / 2.0));
    }

    /**
     * generate calls progress once per visited tile with the running count, and polls isCancelled
     * before each tile.
     */
    public interface ProgressListener
    {
        void progress(int current, int total, String message);

        boolean isCancelled();
    }

    /**
     * On a normal return createdTiles + skippedTiles equals completedCandidates, and on a full run
     * that equals totalCandidates.
     */
    public record GenerationSummary(
        int createdTiles,
        int skippedTiles,
        int completedCandidates,
        int totalCandidates,
        boolean cancelled
    )
    {
    }

    private record MeshData(
        byte[] positions,
        byte[] texCoords,
        byte[] indices,
        int vertexCount,
        int indexCount,
        int validSampleCount
    )
    {
        int byteLength()
        {
            // Adds 8 spare bytes on top of the three blocks to cover the up to 3 padding bytes
            // that putAligned may insert before each of the second and third blocks.
            return this.positions.length + this.texCoords.length + this.indices.length + 2 * Float.BYTES;
        }
    }

    private record TileRange(
        int minX,
        int maxX,
        int minY,
        int maxY
    )
    {
        /**
         * Latitude where Web Mercator's square world ends; used for clamping both here and in
         * latToMercatorY.
         */
        private static final double MAX_LATITUDE = 85.05112878;

        /**
         * Tile Y grows southwards, so the north latitude gives minY; min and max are reapplied at
         * the end. At z=1, longitude 180 maps to tileX 2, which clampTile reduces to 1.
         */
        static TileRange forEnvelope(ReferencedEnvelope envelope, int z)
        {
            int tileCount = 1 << z;
            double minLon = clampLon(envelope.getMinX());
            double maxLon = clampLon(envelope.getMaxX());
            double minLat = clampLat(envelope.getMinY());
            double maxLat = clampLat(envelope.getMaxY());

            int minX = clampTile((int)Math.floor(lonToTileX(minLon, tileCount)), tileCount);
            int maxX = clampTile((int)Math.floor(lonToTileX(maxLon, tileCount)), tileCount);
            int minY = clampTile((int)Math.floor(latToTileY(maxLat, tileCount)), tileCount);
            int maxY = clampTile((int)Math.floor(latToTileY(minLat, tileCount)), tileCount);

            return new TileRange(Math.min(minX, maxX), Math.max(minX, maxX), Math.min(minY, maxY), Math.max(minY, maxY));
        }

        private static double lonToTileX(double lon, int tileCount)
        {
            return (lon + 180.0) / 360.0 * tileCount;
        }

        private static double latToTileY(double lat, int tileCount)
        {
            double latRadians = Math.toRadians(lat);
            // Example: latitude 0 gives log(0 + 1) = 0, so tileY is tileCount/2.
            return (1.0 - Math.log(Math.tan(latRadians) + 1.0 / Math.cos(latRadians)) /
                Math.PI) / 2.0 * tileCount;
        }

        private static int clampTile(int value, int tileCount)
        {
            return Math.max(0, Math.min(tileCount - 1, value));
        }

        private static double clampLon(double value)
        {
            return Math.max(-180.0, Math.min(180.0, value));
        }

        private static double clampLat(double value)
        {
            return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, value));
        }
    }

    private static class CoverageSampler
    {
        private final GridCoverage2D coverage;
        private final CoordinateReferenceSystem coverageCrs;
        private final CoordinateReferenceSystem wgs84Crs;
        private final MathTransform wgs84ToCoverage;
        private final int sampleDimensionCount;

        /**
         * EPSG:4326 is decoded with longitude-first axis order so that DirectPosition2D(lon, lat)
         * matches it; the lenient lookup still returns a transform when datum-shift information is
         * missing.
         */
        CoverageSampler(GridCoverage2D coverage) throws Exception
        {
            this.coverage = coverage;
            this.coverageCrs = coverage.getCoordinateReferenceSystem2D();
            this.wgs84Crs = CRS.decode("EPSG:4326", true);
            this.wgs84ToCoverage = CRS.findMathTransform(this.wgs84Crs, this.coverageCrs, true);
            RenderedImage renderedImage = coverage.getRenderedImage();
            // The sample array is sized to the larger of the two band counts, so evaluate has room
            // for every band.
            this.sampleDimensionCount = Math.max(
                coverage.getNumSampleDimensions(),
                renderedImage.getSampleModel().getNumBands()
            );
        }

        ReferencedEnvelope wgs84Envelope() throws Exception
        {
            // Supplies the extent used for tile ranges, transformed leniently like the
            // constructor's transform lookup.
            return new ReferencedEnvelope(this.coverage.getEnvelope()).transform(this.wgs84Crs, true);
        }

        double elevation(double lon, double lat) throws Exception
        {
            DirectPosition source = new DirectPosition2D(this.wgs84Crs, lon, lat);
            DirectPosition target = this.wgs84ToCoverage.transform(source, null);
            double[] sample;
            try {
                // Points outside the grid raise one of the caught exceptions and become NaN
                // instead of aborting the tile.
                sample = this.coverage.evaluate(target, new double[this.sampleDimensionCount]);
            }
            catch (CannotEvaluateException | ArrayIndexOutOfBoundsException ex) {
                return Double.NaN;
            }
            // Only band 0 is read as elevation; an empty sample or a NaN or infinite value is
            // reported as missing.
            if (sample.length == 0 || Double.isNaN(sample[0]) || Double.isInfinite(sample[0])) return Double.NaN;
            return sample[0];
        }
    }
}
