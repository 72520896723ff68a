/*
 * Reads glTF JSON or binary glTF bytes and rewrites textures whose image index sits only in a WebP
 * extension, so the jgltf parser sees a plain source. It then parses the model and decodes
 * Draco-compressed primitives into plain arrays, and materialize turns the parsed model into a
 * JavaFX Group tree of node groups, mesh views and materials. prepare does no scene-graph work,
 * and its PreparedGLTF carries the model, the cache key prefix and the decoded Draco data to
 * materialize. materialize writes the prefix and Draco map into instance fields that convertNode
 * and convertMesh read, so each call replaces the previous model's state. Materials, triangle
 * meshes and polygon meshes are shared across loads through three static access-ordered maps
 * guarded by CACHE_LOCK. A fourth map records access order across all three kinds and drives
 * count-based LRU eviction and memory-pressure purges.
 */
package org.cymetix.kernal.io.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.openize.drako.DracoMesh;
import com.openize.drako.DrakoException;
import com.openize.drako.PointAttribute;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.NamedModelElement;
import de.javagl.jgltf.model.NodeModel;
import de.javagl.jgltf.model.SkinModel;
import de.javagl.jgltf.model.io.GltfModelReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableArray;
import javafx.collections.ObservableFloatArray;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.Affine;
import javafx.scene.transform.MatrixType;
import javafx.scene.transform.Scale;

import org.fxyz3d.importers.Importer;
import org.fxyz3d.importers.Model3D;
import org.fxyz3d.shapes.polygon.PolygonMesh;
import org.fxyz3d.shapes.polygon.PolygonMeshView;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.display.render2d.DisplayCachePolicy;
import org.cymetix.manager.display.render3d.RRJFXMaterial;

public class GLTFImporter implements Importer {
	private static final Logger log = Logger.getLogger("GLTFImporter");
	/**
	 * Shared Jackson mapper, used only by the WebP patch step to read the JSON part of the input
	 * and write it back when a texture entry changed.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Compared with the first four input bytes, read as a little-endian int, to choose the binary
	 * path. The binary header is this word, the version at offset 4 and the total length at offset
	 * 8, which is 12 bytes, followed by chunks of length, type and data.
	 */
	private static final int GLB_MAGIC = 0x46546C67;
	private static final int GLB_VERSION_2 = 2;
	private static final int GLB_JSON_CHUNK_TYPE = 0x4E4F534A;

	/**
	 * List.contains uses equals, so the extension must be passed in lower case; "GLB" is not
	 * accepted.
	 */
	private static final List<String> SUPPORTED_EXT = List.of("gltf", "glb");

	/** Property key for the auto-play animation timer. */
	public static final String AUTO_PLAY_ANIMATION_TIMER_PROPERTY = GLTFImporter.class.getName() + ".autoPlayAnimationTimer";

	/**
	 * Defaults are passed through DisplayCachePolicy.scaledLimit in applyGltfCacheSizePreference,
	 * so the live limits can differ from these numbers.
	 */
	public static final int DEFAULT_MAX_CACHED_GLTF_MATERIALS = 1500;
	public static final int DEFAULT_MAX_CACHED_GLTF_TRIANGLE_MESHES = 750;
	public static final int DEFAULT_MAX_CACHED_GLTF_POLYGON_MESHES = 250;
	/**
	 * The per-kind defaults add up to 1500 + 750 + 250 = 2500, which is above this total of 2000.
	 * The total limit can therefore evict entries before any single kind reaches its own limit.
	 */
	public static final int DEFAULT_MAX_CACHED_GLTF_ENTRIES_TOTAL = 2000;

	/**
	 * Per-entry byte guesses used by getGltfCacheSnapshot only for a cache kind that is currently
	 * empty and so has no measured average.
	 */
	private static final long APPROX_BYTES_PER_GLTF_MATERIAL = 16 * 1024;
	private static final long APPROX_BYTES_PER_GLTF_MESH = 256 * 1024;

	/**
	 * Volatile so the getters can read limits without the lock, while every write happens under
	 * CACHE_LOCK together with an eviction pass.
	 */
	private static volatile int maxCachedGltfMaterials = DEFAULT_MAX_CACHED_GLTF_MATERIALS;
	private static volatile int maxCachedGltfTriangleMeshes = DEFAULT_MAX_CACHED_GLTF_TRIANGLE_MESHES;
	private static volatile int maxCachedGltfPolygonMeshes = DEFAULT_MAX_CACHED_GLTF_POLYGON_MESHES;
	private static volatile int maxCachedGltfEntriesTotal = DEFAULT_MAX_CACHED_GLTF_ENTRIES_TOTAL;
	/**
	 * Guards the four static LinkedHashMaps and the lazily created default material. Each
	 * access-ordered get or put reorders its map, so even reads must hold this lock.
	 */
	private static final Object CACHE_LOCK = new Object();
	/**
	 * The third constructor argument true makes iteration run from least to most recently accessed
	 * key, which is the eviction order across all kinds. A key pairs kind and name, so a material
	 * and a mesh with the same name are separate entries. The Boolean values carry no meaning.
	 */
	private static final LinkedHashMap<GltfCacheKey, Boolean> cache_access_order = new LinkedHashMap<>(128, 0.75f, true);
	/**
	 * Set by materialize and prepended to every cache key built during that call.
	 */
	private String cacheprefix;
	/**
	 * Starts empty, so a primitive not found here is decoded on the spot by
	 * preparedDracoPrimitive.
	 */
	private Map<MeshPrimitiveModel, PreparedDracoPrimitive> preparedDracoPrimitives = Map.of();
	/**
	 * Also access-ordered, so per-kind eviction removes this map's least recently used keys first.
	 */
	private static final LinkedHashMap<String, PhongMaterial> cache_materials = new LinkedHashMap<>(128, 0.75f, true);
	private static final LinkedHashMap<String, TriangleMesh> cache_trianglemesh = new LinkedHashMap<>(128, 0.75f, true);
	private static final LinkedHashMap<String, PolygonMesh> cache_polygonmesh = new LinkedHashMap<>(128, 0.75f, true);

	static {
		// Limits are scaled before any entry is cached, and memoryAdjustment is registered so
		// memory-pressure events purge the caches.
		log.setLevel(Level.INFO);
		applyGltfCacheSizePreference();
		MemoryManager.addListener(GLTFImporter::memoryAdjustment);
	}

	@Override
	public boolean isSupported(String extension) {
		return SUPPORTED_EXT.contains(extension);
	}

	@Override
	public Model3D load(URL url) throws IOException {
		Model3D model = new Model3D();

		// The cache prefix is the URL text plus "::" with no modification time, so later loads of
		// the same URL string reuse cached materials and meshes.
		try (var is = url.openStream()) {
			Group group = materialize(prepare(is, url.toString() + "::"));
			model.getRoot().getChildren().add(group);
		}

		return model;
	}

	@Override
	public Model3D loadAsPoly(URL url) throws IOException {
		// Polygon loading takes the same path as load, so the Model3D holds the same mixed
		// MeshView and PolygonMeshView tree.
		return load(url);
	}

	/**
	 * Loads a gltf or glb file into a JavaFX Group node.
	 * @param f the gltf / glb file
	 * @return a Group containing nodes
	 * @throws IOException if one occurs
	 */
	public Group load(File f) throws IOException {
		// Runs both phases on the calling thread, so the caller must already be on the JavaFX
		// Application Thread.
		return materialize(prepare(f));
	}

	/**
	 * Performs file parsing and glTF/Draco decoding away from the JavaFX
	 * Application Thread. {@link #materialize(PreparedGLTF)} creates the
	 * scene graph nodes and must remain on the JavaFX Application Thread.
	 */
	public PreparedGLTF prepare(File file) throws IOException {
		log.fine("Preparing GLTF Model: " + file);
		// The canonical path makes two routes to the same file share cache keys. The modification
		// time in the prefix gives an edited file new keys, e.g.
		// "file:/m/a.glb::<mtime>::Body::0".
		var canonicalFile = file.getCanonicalFile();
		var preparedCachePrefix = canonicalFile.toURI().toString() + "::" + file.lastModified() + "::";

		try (var is = new FileInputStream(file)) {
			return prepare(is, preparedCachePrefix);
		}
	}

	private PreparedGLTF prepare(InputStream is, String preparedCachePrefix) throws IOException {
		// The whole input is held in memory because the WebP patch may need to rewrite the JSON,
		// and for binary input the chunk layout too, before parsing.
		byte[] sourceBytes = is.readAllBytes();
		byte[] parserBytes = addParserVisibleWebPTextureSources(sourceBytes);
		GltfModel gltfModel;

		try (var modelStream = new ByteArrayInputStream(parserBytes)) {
			// The parser reads from the in-memory bytes without resolving external references.
			gltfModel = new GltfModelReader().readWithoutReferences(modelStream);
		}

		Map<MeshPrimitiveModel, PreparedDracoPrimitive> dracoPrimitives = prepareDracoPrimitives(gltfModel);
		// A rough retained size: the larger of the two byte arrays counted twice, plus the decoded
		// Draco arrays. For example, a 10 MB file that needs no patch gives 20 MB plus the Draco
		// data.
		long retainedBytes = (long) Math.max(sourceBytes.length, parserBytes.length) * 2
				+ dracoPrimitives.values().stream().mapToLong(PreparedDracoPrimitive::approximateBytes).sum();

		return new PreparedGLTF(gltfModel, preparedCachePrefix, dracoPrimitives, retainedBytes);
	}

	/**
	 * Finishes on-demand importing on the JavaFX Application Thread. Expensive
	 * glTF decoding should be performed first by {@link #prepare(File)}.
	 */
	public Group materialize(PreparedGLTF prepared) {
		GltfModel gltfModel = prepared.gltfModel;
		// These instance fields are read by convertMesh and preparedDracoPrimitive while the node
		// tree is built, so they must be set before any conversion below.
		cacheprefix = prepared.cachePrefix;
		preparedDracoPrimitives = prepared.dracoPrimitives;

		boolean hasRigging = gltfModel.getSkinModels() != null && !gltfModel.getSkinModels().isEmpty();

		gltfModel.getMaterialModels().stream().forEach(material -> {
			// Materials are keyed by name alone when named, and by class simple name plus
			// "::index" when anonymous, e.g. prefix + "Steel" or prefix + simple name + "::2".
			// convertMesh rebuilds the same keys to look them up.
			String material_name = createCacheableName(material, cacheprefix, gltfModel.getMaterialModels().indexOf(material), true);
			// An RRJFXMaterial is built only on a cache miss, so a model loaded again with the
			// same prefix reuses the existing materials.
			if (cachedMaterial(material_name) == null) {
				RRJFXMaterial rrcmat = new RRJFXMaterial(material, gltfModel.getImageModels());
				cacheMaterial(material_name, rrcmat);
			}
		});

		Group g = new Group();

		gltfModel.getSceneModels().forEach(gltf_scene -> {
			// Root nodes of every scene are converted and recentered one by one, then added side
			// by side to the one returned Group.
			gltf_scene.getNodeModels().stream()
			.map(gltf_node -> convertNode(gltf_node, gltfModel))
			.peek(gltf_g -> recenterNode(gltf_g, hasRigging))
			.forEach(gltf_g -> g.getChildren().add(gltf_g));
		});

		// Add rigging property to the group so it can be identified as a rigged object
		if (hasRigging) {
			g.getProperties().put("hasRigging", true);
		}

		// A supplier is passed so the summary string, which takes the cache lock, is built only
		// when FINER logging is enabled.
		log.finer(GLTFImporter::cacheSizeSummary);

		return g;
	}

	/**
	 * Immutable handoff from prepare to materialize. It also exposes size and Draco counts that
	 * callers can inspect before materializing.
	 */
	public static final class PreparedGLTF {
		private final GltfModel gltfModel;
		private final String cachePrefix;
		private final Map<MeshPrimitiveModel, PreparedDracoPrimitive> dracoPrimitives;
		private final long approximateBytes;

		private PreparedGLTF(GltfModel gltfModel, String cachePrefix, Map<MeshPrimitiveModel, PreparedDracoPrimitive> dracoPrimitives, long approximateBytes) {
			this.gltfModel = gltfModel;
			this.cachePrefix = cachePrefix;
			this.dracoPrimitives = dracoPrimitives;
			this.approximateBytes = approximateBytes;
		}

		public GltfModel gltfModel() {
			return gltfModel;
		}

		public String cachePrefix() {
			return cachePrefix;
		}

		private Map<MeshPrimitiveModel, PreparedDracoPrimitive> dracoPrimitives() {
			return dracoPrimitives;
		}

		public long approximateBytes() {
			return approximateBytes;
		}

		int dracoPrimitiveCount() {
			return dracoPrimitives.size();
		}

		/**
		 * Counts decoded Draco primitives that carry both joint indices and weights.
		 */
		int skinnedDracoPrimitiveCount() {
			return (int) dracoPrimitives.values().stream().filter(PreparedDracoPrimitive::hasSkinningData).count();
		}
	}

	/**
	 * An IdentityHashMap is used because convertMesh looks primitives up by the same model
	 * instances. A primitive whose decode throws is logged and left out, so it is decoded again
	 * during materialize and its failure is handled there.
	 */
	private Map<MeshPrimitiveModel, PreparedDracoPrimitive> prepareDracoPrimitives(GltfModel gltfModel) {
		IdentityHashMap<MeshPrimitiveModel, PreparedDracoPrimitive> prepared = new IdentityHashMap<>();

		for (MeshModel meshModel : gltfModel.getMeshModels()) {
			for (var primitive : meshModel.getMeshPrimitiveModels()) {
				if (primitive.getExtensions() != null && primitive.getExtensions().containsKey("KHR_draco_mesh_compression")) {
					try {
						prepared.put(primitive, decodeDracoPrimitiveData(primitive, gltfModel));
					} catch (Exception ex) {
						log.warning(() -> "Draco data could not be prepared in the background. " + ex.getMessage());
					}
				}
			}
		}

		return Collections.unmodifiableMap(prepared);
	}

	/**
	 * Empty input is returned unchanged, and so is input where no texture needed a source added,
	 * so the parser then sees the original bytes.
	 */
	private byte[] addParserVisibleWebPTextureSources(byte[] bytes) throws IOException {
		if (bytes.length == 0) {
			return bytes;
		}

		if (isBinaryGltf(bytes)) {
			return addParserVisibleWebPTextureSourcesToBinaryGltf(bytes);
		}

		return addParserVisibleWebPTextureSourcesToJsonGltf(bytes);
	}

	private boolean isBinaryGltf(byte[] bytes) {
		// Fewer than four bytes cannot hold the header word, so such input goes down the JSON
		// path.
		return bytes.length >= 4 && ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == GLB_MAGIC;
	}

	private byte[] addParserVisibleWebPTextureSourcesToJsonGltf(byte[] bytes) throws IOException {
		// On the JSON path, a root that is not an object, or a tree with no texture change,
		// returns the original bytes and keeps their formatting. Otherwise the whole document is
		// re-serialized.
		JsonNode rootNode = jsonMapper.readTree(bytes);
		if (!(rootNode instanceof ObjectNode root)) {
			return bytes;
		}

		if (!addParserVisibleWebPTextureSources(root)) {
			return bytes;
		}

		return jsonMapper.writeValueAsBytes(root);
	}

	private byte[] addParserVisibleWebPTextureSourcesToBinaryGltf(byte[] bytes) throws IOException {
		// Twenty bytes is the 12-byte header plus one 8-byte chunk header, the least that can hold
		// a JSON chunk. Shorter input is passed to the parser untouched.
		if (bytes.length < 20) {
			return bytes;
		}

		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Only version 2 containers are rewritten. A different version, a declared length beyond
		// the array or below 20, a chunk that overruns, or no JSON chunk at all all return the
		// input unchanged.
		if (buffer.getInt(4) != GLB_VERSION_2) {
			return bytes;
		}

		int glbLength = buffer.getInt(8);
		if (glbLength > bytes.length || glbLength < 20) {
			return bytes;
		}

		// First pass: walk the chunks from offset 12 and stop at the first JSON chunk. For
		// example, a 1000-byte JSON chunk at offset 12 has data at 20..1019, and the next chunk
		// header would start at 1020.
		int jsonChunkOffset = -1;
		int jsonChunkLength = -1;
		int offset = 12;
		while (offset + 8 <= glbLength) {
			int chunkLength = buffer.getInt(offset);
			int chunkType = buffer.getInt(offset + 4);
			int chunkDataOffset = offset + 8;
			if (chunkLength < 0 || chunkDataOffset + chunkLength > glbLength) {
				return bytes;
			}

			if (chunkType == GLB_JSON_CHUNK_TYPE) {
				jsonChunkOffset = offset;
				jsonChunkLength = chunkLength;
				break;
			}

			offset = chunkDataOffset + chunkLength;
		}

		if (jsonChunkOffset < 0) {
			return bytes;
		}

		int jsonDataOffset = jsonChunkOffset + 8;
		// The JSON chunk is decoded as UTF-8 text from its data offset, which skips the 8-byte
		// chunk header.
		String jsonText = new String(bytes, jsonDataOffset, jsonChunkLength, StandardCharsets.UTF_8);
		JsonNode rootNode = jsonMapper.readTree(jsonText);
		if (!(rootNode instanceof ObjectNode root)) {
			return bytes;
		}

		if (!addParserVisibleWebPTextureSources(root)) {
			return bytes;
		}

		// The new JSON is padded to a multiple of four before the length is recomputed. For
		// example, glbLength 2048 with an old chunk of 1000 bytes and a new padded chunk of 1040
		// bytes gives 2088.
		byte[] jsonChunk = padJsonChunk(jsonMapper.writeValueAsBytes(root));
		int newGlbLength = glbLength - jsonChunkLength + jsonChunk.length;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(newGlbLength);

		// A fresh 12-byte header is written because the total length changes with the new JSON
		// size.
		ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(GLB_MAGIC);
		header.putInt(GLB_VERSION_2);
		header.putInt(newGlbLength);
		outputStream.write(header.array());

		offset = 12;
		// Second pass over the same chunk layout: every JSON-typed chunk is replaced by the new
		// one and every other chunk is copied with its 8-byte header unchanged. Bytes past the
		// last complete chunk header are not copied.
		while (offset + 8 <= glbLength) {
			int chunkLength = buffer.getInt(offset);
			int chunkType = buffer.getInt(offset + 4);
			int chunkDataOffset = offset + 8;

			if (chunkType == GLB_JSON_CHUNK_TYPE) {
				writeChunk(outputStream, GLB_JSON_CHUNK_TYPE, jsonChunk);
			} else {
				outputStream.write(bytes, offset, 8 + chunkLength);
			}

			offset = chunkDataOffset + chunkLength;
		}

		return outputStream.toByteArray();
	}

	/**
	 * Needs both textures and images to be JSON arrays. A texture that already has a source is
	 * left alone, so only entries whose image is given solely through the extension are touched.
	 * Returns true when at least one texture gained a source.
	 */
	private boolean addParserVisibleWebPTextureSources(ObjectNode root) {
		JsonNode texturesNode = root.get("textures");
		JsonNode imagesNode = root.get("images");
		if (!(texturesNode instanceof ArrayNode textures) || !(imagesNode instanceof ArrayNode images)) {
			return false;
		}

		boolean changed = false;
		for (JsonNode textureNode : textures) {
			if (!(textureNode instanceof ObjectNode texture) || texture.has("source")) {
				continue;
			}

			Integer webpSource = webpTextureSource(texture);
			if (webpSource == null) {
				continue;
			}

			// The index is checked against the images array in the same document, so a bad index
			// only logs a warning and that texture keeps no source.
			if (webpSource < 0 || webpSource >= images.size()) {
				log.warning(() -> "GLTF EXT_texture_webp source index is out of range: " + webpSource);
				continue;
			}

			// The referenced image must look like WebP by mime type or by URI suffix before it is
			// exposed as a plain source.
			if (!isWebPImage(images.get(webpSource))) {
				log.warning(() -> "GLTF EXT_texture_webp source does not reference a WebP image: " + webpSource);
				continue;
			}

			// Once source is set, the parser resolves this texture's image like any other, and
			// RRJFXMaterial later receives it through getImageModels.
			texture.put("source", webpSource);
			changed = true;
		}

		return changed;
	}

	/**
	 * Returns null when extensions, the WebP entry or an int-convertible source is missing at any
	 * level, and the caller then skips that texture.
	 */
	private Integer webpTextureSource(ObjectNode texture) {
		JsonNode extensionsNode = texture.get("extensions");
		if (!(extensionsNode instanceof ObjectNode extensions)) {
			return null;
		}

		JsonNode webpNode = extensions.get("EXT_texture_webp");
		if (!(webpNode instanceof ObjectNode webpExtension)) {
			return null;
		}

		JsonNode sourceNode = webpExtension.get("source");
		return sourceNode != null && sourceNode.canConvertToInt() ? sourceNode.asInt() : null;
	}

	private boolean isWebPImage(JsonNode imageNode) {
		if (!(imageNode instanceof ObjectNode image)) {
			return false;
		}

		JsonNode mimeTypeNode = image.get("mimeType");
		// The mime type is compared without case. When it is absent or different, the URI is
		// lowercased with Locale.ROOT, so "Tex.WEBP" also matches.
		if (mimeTypeNode != null && mimeTypeNode.isTextual() && "image/webp".equalsIgnoreCase(mimeTypeNode.asText())) {
			return true;
		}

		JsonNode uriNode = image.get("uri");
		return uriNode != null && uriNode.isTextual() && uriNode.asText().toLowerCase(Locale.ROOT).endsWith(".webp");
	}

	/**
	 * Chunk layout: little-endian data length, then chunk type, then the data bytes.
	 */
	private void writeChunk(ByteArrayOutputStream outputStream, int chunkType, byte[] chunkData) throws IOException {
		ByteBuffer chunkHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		chunkHeader.putInt(chunkData.length);
		chunkHeader.putInt(chunkType);
		outputStream.write(chunkHeader.array());
		outputStream.write(chunkData);
	}

	/**
	 * Pads with spaces until the size is a multiple of four. For example, 1037 bytes of JSON get
	 * three spaces and become 1040 bytes.
	 */
	private byte[] padJsonChunk(byte[] jsonBytes) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(jsonBytes);
		while (outputStream.size() % 4 != 0) {
			outputStream.write(' ');
		}
		return outputStream.toByteArray();
	}

	/**
	 * Convert from gltf node model to JavaFX scene graph Group
	 * @param node gltf node model
	 * @return JavaFX Group containing meshes and subnodes / subgroups
	 */
	private Group convertNode(NodeModel node, GltfModel gltfModel) {
		// Each glTF node becomes one Group whose id is the node name, which can be null. Child
		// node groups are added before mesh groups.
		log.finer(() -> "Node: ["+node.getName()+"] " + node.getChildren().size() + " subnodes and " + node.getMeshModels().size() + " meshes");

		Group g = new Group();
		// A node with a skin gets no transform here. Its pose comes from the GLTFMesh joints, and
		// recenterNode handles the root.
		g.setId(node.getName());

		// transforms are skipped for rigged / skinned nodes
		if (node.getSkinModel() != null) {
			log.finer(() -> "Node: ["+node.getName()+"] Skipping transforms for a rigged / skinned mesh.");
		} else {
			log.finer(() -> "Node: ["+node.getName()+"] Processing transforms...");
			// A node with no meshes and no children, for example a bare joint, gets its whole
			// local transform as one Affine. Nodes with content go through convertTransforms.
			if (node.getMeshModels().isEmpty() && node.getChildren().isEmpty()) {
				var transform = convertMatrixToAffine(node.computeLocalTransform(null));
				g.getTransforms().add(transform);
			} else {
				convertTransforms(node, g);
			}
		}

		// recurse nodes
		log.finer(() -> "Node: ["+node.getName()+"] Processing nodes...");
		// Recursion depth equals the depth of the node hierarchy, and every child keeps its own
		// transforms inside the parent group.
		node.getChildren().stream()
		.map(node_child -> convertNode(node_child, gltfModel))
		.forEach(group_child -> g.getChildren().add(group_child));

		// loop through all the submeshes and convert into meshviews
		log.finer(() -> "Node: ["+node.getName()+"] Processing meshes...");
		// The node's skin, which is null when unskinned, is passed down and decides whether each
		// primitive gets its own deforming mesh or a cached shared one.
		node.getMeshModels().stream()
		.map(mesh_child -> convertMesh(mesh_child, gltfModel, node.getSkinModel()))
		.forEach(group_child -> g.getChildren().add(group_child));

		return g;
	}

	/**
	 * Converts from a single gltf mesh to one or more MeshViews. A gltf mesh
	 * with multiple primitives will need to be presented using
	 * multiple MeshViews. All MeshViews generated from a single MeshModel will
	 * be placed in a Group. This method can not process the nodes so this step,
	 * which includes any affine transformations will need to be performed by
	 * the caller.
	 * @param meshmodel the gltf mesh model
	 * @return JavaFX Group containing one or more MeshView
	 */
	private Group convertMesh(MeshModel meshmodel, GltfModel gltfModel, SkinModel skin) {
		// Each primitive becomes one view, and the branches differ only in mesh type and caching:
		// Draco or plain, each skinned or static. Every view gets FILL drawing and no face
		// culling.
		log.fine(() -> "Mesh: [" + meshmodel.getName() + "] with " + meshmodel.getMeshPrimitiveModels().size() + " submeshes");
		Group g = new Group();

		try {
			meshmodel.getMeshPrimitiveModels().stream().map(primitive -> {
				// Mesh keys always end in the primitive index. For example, mesh "Body" with two
				// primitives gives prefix + "Body::0" and prefix + "Body::1".
				int submeshindex = meshmodel.getMeshPrimitiveModels().indexOf(primitive);
				String name = createCacheableName(meshmodel, cacheprefix, submeshindex, false);
				PhongMaterial m = null;
				// A named material is looked up by prefix plus name, which is the same key
				// materialize built for named materials. An anonymous one uses its index in the
				// model's material list. A primitive with no material gets the shared coral
				// default.
				if (primitive.getMaterialModel() != null && primitive.getMaterialModel().getName() != null) {
					m = cachedMaterial(createCacheableName(primitive.getMaterialModel(), cacheprefix));
				} else if (primitive.getMaterialModel() != null) {
					m = cachedMaterial(createCacheableName(primitive.getMaterialModel(), cacheprefix,
							gltfModel.getMaterialModels().indexOf(primitive.getMaterialModel()), true));
				} else {
					m = defaultMaterial();
				}

				if (primitive.getExtensions() != null && primitive.getExtensions().containsKey("KHR_draco_mesh_compression")) {
					// A skinned Draco primitive needs its own GLTFMesh, so any polygon mesh cached
					// under the same name is dropped first and nothing is cached. If joints or
					// weights are missing, a static Draco mesh is used instead.
					if (skin != null) {
						// Skinned Draco primitives get their own uncached PolygonMesh.
						log.fine(() -> "Mesh: ["+name+"] BEING CREATED WITH ITS OWN DRACO SKINNING STATE.");
						removePolygonMesh(name);
						PolygonMesh jfxMesh;
						try {
							jfxMesh = convertDracoMeshToPolygonMesh(primitive, gltfModel, skin);
						} catch (Exception ex) {
							log.warning(() -> "Mesh: ["+name+"] Draco skinning data could not be used. " +
									"Falling back to a static Draco mesh. " + ex.getMessage());
							jfxMesh = convertDracoMeshToPolygonMesh(primitive, gltfModel);
						}

						PolygonMeshView mv = new PolygonMeshView(jfxMesh);
						mv.setMaterial(m);
						mv.setDrawMode(DrawMode.FILL);
						mv.setCullFace(CullFace.NONE);
						return mv;
					}

					// An unskinned Draco primitive builds a template once per key, and each view
					// below gets its own copy of it.
					PolygonMesh jfxMesh = cachedPolygonMesh(name);
					if (jfxMesh == null) {
						log.fine(() -> "Mesh: ["+name+"] BEING CREATED AND THEN CACHED SO THAT IT MAY BE INSTANCED!");
						try {
							jfxMesh = convertDracoMeshToPolygonMesh(primitive, gltfModel);
						} catch (Exception ex) {
							// When Draco decoding fails, the primitive's uncompressed accessors
							// are read into a TriangleMesh, which is cached under the same name in
							// the triangle cache.
							log.warning(() -> "Mesh: ["+name+"] Draco data could not be used. " +
									"Falling back to uncompressed primitive data. " + ex.getMessage());
							TriangleMesh fallbackMesh = cachedTriangleMesh(name);
							if (fallbackMesh == null) {
								fallbackMesh = convertMeshPrimitiveToTriangleMesh(primitive);
								// Anonymous meshes are never cached, because their keys fall back
								// to the class simple name plus index and different meshes in one
								// file would share them.
								if (meshmodel.getName() != null && !meshmodel.getName().isEmpty()) {
									cacheTriangleMesh(name, fallbackMesh);
								}
							}

							MeshView mv = new MeshView(fallbackMesh);
							mv.setMaterial(m);
							mv.setDrawMode(DrawMode.FILL);
							mv.setCullFace(CullFace.NONE);
							return mv;
						}

						if (meshmodel.getName() != null && !meshmodel.getName().isEmpty()) {
							cachePolygonMesh(name, jfxMesh);
						}
					} else {
						log.fine(() -> "Mesh: ["+name+"] INSTANCED!");
					}

					// Each view gets a fresh PolygonMesh built from the cached template, so views
					// never hold the cached instance itself.
					PolygonMeshView mv = new PolygonMeshView(copyStaticPolygonMesh(jfxMesh));
					mv.setMaterial(m);
					mv.setDrawMode(DrawMode.FILL);
					mv.setCullFace(CullFace.NONE);
					return mv;

				} else {
					// Regular glTF non-Draco-compressed primitive
					if (skin != null) {
						// Skinned primitives get their own uncached PolygonMesh driven by GLTFMesh.
						log.fine(() -> "Mesh: ["+name+"] BEING CREATED WITH ITS OWN SKINNING STATE.");
						// Skinned non-Draco primitives also bypass the cache, because the GLTFMesh
						// holds per-instance joint state that is changed by update.
						removePolygonMesh(name);
						PolygonMesh jfxMesh = convertMeshPrimitiveToPolygonMesh(primitive, skin);
						PolygonMeshView mv = new PolygonMeshView(jfxMesh);
						mv.setMaterial(m);
						mv.setDrawMode(DrawMode.FILL);
						mv.setCullFace(CullFace.NONE);
						return mv;
					} else {
						// Non-skinned: cache for instancing with a name that includes the submesh index
						TriangleMesh jfxMesh = cachedTriangleMesh(name);
						// For unskinned plain primitives the cached TriangleMesh itself is shared
						// by every MeshView that uses the same key.
						if (jfxMesh == null) {
							log.fine(() -> "Mesh: ["+name+"] BEING CREATED AND THEN CACHED SO THAT IT MAY BE INSTANCED!");
							jfxMesh = convertMeshPrimitiveToTriangleMesh(primitive);
							if (meshmodel.getName() != null && !meshmodel.getName().isEmpty()) {
								cacheTriangleMesh(name, jfxMesh);
							}
						} else {
							log.fine(() -> "Mesh: ["+name+"] INSTANCED!");
						}

						MeshView mv = new MeshView(jfxMesh);
						mv.setMaterial(m);
						mv.setDrawMode(DrawMode.FILL);
						mv.setCullFace(CullFace.NONE);
						return mv;
					}
				}
			}).forEach(mv -> g.getChildren().add(mv));
		} catch (Exception e) {
			// An exception in any primitive ends the stream. Views already added stay in the group
			// and the partly filled group is returned.
			e.printStackTrace();
		}

		return g;
	}

	/**
	 * Points, texture coordinates and smoothing groups are copied into new observable arrays, and
	 * the faces are handed to setFaces.
	 */
	private static PolygonMesh copyStaticPolygonMesh(PolygonMesh template) {
		PolygonMesh mesh = new PolygonMesh();
		mesh.getPoints().setAll(template.getPoints());
		mesh.getTexCoords().setAll(template.getTexCoords());
		mesh.getFaceSmoothingGroups().setAll(template.getFaceSmoothingGroups());
		mesh.setFaces(template.getFaces());
		return mesh;
	}

	private static PhongMaterial defaultmaterial = null;
	/**
	 * Created once under CACHE_LOCK and then shared by every primitive without a material, so
	 * changing it affects all of them.
	 */
	private static PhongMaterial defaultMaterial() {
		synchronized (CACHE_LOCK) {
			if (defaultmaterial == null) {
				defaultmaterial = new PhongMaterial();
				defaultmaterial.setSpecularColor(Color.CORAL);
				defaultmaterial.setDiffuseColor(Color.CORAL);
			}

			return defaultmaterial;
		}
	}

	/**
	 * Builds the skinned variant. Faces use the PolygonMesh layout {v0,t0,v1,t1,v2,t2}, with
	 * texture index equal to vertex index.
	 */
	private PolygonMesh convertMeshPrimitiveToPolygonMesh(MeshPrimitiveModel primitive, SkinModel skin) {
		log.fine("PrimitiveMesh: ");
		var jfxMesh = new PolygonMesh();
		copyArray(primitive.getAttributes().get("POSITION"), jfxMesh.getPoints());
		copyArray(primitive.getAttributes().get("TEXCOORD_0"), jfxMesh.getTexCoords());

		// initialize lookup data
		int[][] jointindex = getInt2DArray(primitive.getAttributes().get("JOINTS_0"));
		// JOINTS_0 and WEIGHTS_0 are both required here; getInt2DArray and getFloat2DArray throw
		// when an accessor is null, and getFloat2DArray also throws for non-float weights.
		float[][] weights = getFloat2DArray(primitive.getAttributes().get("WEIGHTS_0"));

		if (primitive.getIndices() != null && primitive.getIndices().getAccessorData() != null) {
			jfxMesh.setFaces(convertFaceIndex(primitive.getIndices(), 3));
			jfxMesh.getFaceSmoothingGroups().resize(jfxMesh.getFaces().length);
		} else if (primitive.getIndices() == null && primitive.getAttributes().get("POSITION") != null) {
			// Non-indexed primitive: vertices are used in order.
			int[][] faces = new int[primitive.getAttributes().get("POSITION").getCount() / 3][];
			// For non-indexed input, every three positions form a face. For example, 9 positions
			// give 3 faces, and face 1 is {3,3,4,4,5,5}.
			for (int i = 0; i < faces.length; i++)
				faces[i] = new int[]{3 * i, 3 * i, 3 * i + 1, 3 * i + 1, 3 * i + 2, 3 * i + 2};
			jfxMesh.setFaces(faces);
			jfxMesh.getFaceSmoothingGroups().resize(faces.length);
		} else {
			log.warning("No indices were given for the faces.");
		}

		// The returned mesh is a GLTFMesh, which convertMesh places in a PolygonMeshView.
		var mesh = createGltfMesh(jfxMesh, skin, jointindex, weights);
		log.fine(() -> "PrimitiveMesh: " + jfxMesh.getPoints().size() + " points and " + jfxMesh.getFaces().length + " faces");

		return mesh;
	}

	private GLTFMesh createGltfMesh(PolygonMesh jfxMesh, SkinModel skin, int[][] jointindex, float[][] weights) {
		// Joint i is the i-th entry of the skin's joint list, which matches the indices stored in
		// JOINTS_0.
		ArrayList<GLTFJoint> joints = new ArrayList<>(skin.getJoints().size());
		for (int i = 0; i < skin.getJoints().size(); i++) {
			var j = skin.getJoints().get(i);
			joints.add(new GLTFJoint(i, j));
		}
		// assemble relationship tree from node models
		GLTFJoint.assembleTree(joints, skin.getJoints());

		// initialize an identity matrix which can be used to only apply joint transforms
		Affine global = new Affine();

		// The vertex count passed to convertWeights is the point array length divided by three,
		// because points are stored as flat x, y, z triples.
		var mesh = new GLTFMesh(jfxMesh,
				GLTFMesh.convertWeights(jointindex, weights, joints.size(), jfxMesh.getPoints().size() / 3),
				GLTFMesh.convertInverseBindMatrix(skin),
				global,
				joints,
				rootMotionTranslationScale(skin));
		// One update applies the bind pose before the mesh is shown.
		mesh.update();
		return mesh;
	}

	/**
	 * Averages the global scale of every non-joint parent of a root joint. For example, two root
	 * joints under one node scaled by 0.01 give 0.01. With no such parent, including joints whose
	 * parent is null, the result is 1.0.
	 */
	private double rootMotionTranslationScale(SkinModel skin) {
		List<NodeModel> jointNodes = skin.getJoints();
		HashSet<NodeModel> jointSet = new HashSet<>(jointNodes);
		double totalScale = 0;
		int roots = 0;

		for (NodeModel joint : jointNodes) {
			NodeModel parent = joint.getParent();
			if (parent == null || jointSet.contains(parent)) {
				continue;
			}

			totalScale += approximateScale(parent.computeGlobalTransform(null));
			roots++;
		}

		return roots == 0 ? 1.0 : totalScale / roots;
	}

	/**
	 * Reads the lengths of the first three columns of a column-major 4x4 matrix and averages them.
	 * A uniform scale of 2 gives 2.0, and a null, short, zero or NaN result falls back to 1.0.
	 */
	private double approximateScale(float[] matrix) {
		if (matrix == null || matrix.length < 16) {
			return 1.0;
		}

		double x = Math.sqrt(matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2]);
		double y = Math.sqrt(matrix[4] * matrix[4] + matrix[5] * matrix[5] + matrix[6] * matrix[6]);
		double z = Math.sqrt(matrix[8] * matrix[8] + matrix[9] * matrix[9] + matrix[10] * matrix[10]);
		double scale = (x + y + z) / 3.0;
		return scale > 0 ? scale : 1.0;
	}

	private TriangleMesh convertMeshPrimitiveToTriangleMesh(MeshPrimitiveModel primitive) {
		// POINT_NORMAL_TEXCOORD faces take three ints per face vertex: a point index, a normal
		// index and a texture index.
		var jfxMesh = new TriangleMesh(VertexFormat.POINT_NORMAL_TEXCOORD);
		copyArray(primitive.getAttributes().get("POSITION"), jfxMesh.getPoints());
		copyArray(primitive.getAttributes().get("NORMAL"), jfxMesh.getNormals());
		copyArray(primitive.getAttributes().get("TEXCOORD_0"), jfxMesh.getTexCoords());

		if (primitive.getIndices() != null && primitive.getIndices().getAccessorData() != null) {
			// This counts indices, not triangles. Each index becomes one point/normal/texcoord
			// triple with the same value in all three, so 36 indices give 108 ints, which is 12
			// triangles.
			int faces_num = primitive.getIndices().getAccessorData().getTotalNumComponents();
			int faces_num_components = 3;
			int[] faces_temp = new int[faces_num * faces_num_components];

			// Specific data handling for the three (and only three) types of face
			// indices that the GLTF standard specifies: unsigned bytes, unsigned
			// shorts, and unsigned ints.
			switch (primitive.getIndices().getAccessorData()) {
			case AccessorShortData d:
				for (int i = 0; i < faces_num; i++)
					for (int j = 0; j < faces_num_components; j++)
						faces_temp[i * faces_num_components + j] = d.getInt(i);
			break;
			case AccessorIntData d:
				for (int i = 0; i < faces_num; i++)
					for (int j = 0; j < faces_num_components; j++)
						faces_temp[i * faces_num_components + j] = (int)d.getLong(i);
			break;
			case AccessorFloatData d:
				break;
			case AccessorByteData d:
				for (int i = 0; i < faces_num; i++)
					for (int j = 0; j < faces_num_components; j++)
						faces_temp[i * faces_num_components + j] = d.getInt(i);
				break;
			default:
				break;
			}

			jfxMesh.getFaces().setAll(faces_temp, 0, faces_temp.length);
		} else if (primitive.getIndices() == null && primitive.getAttributes().get("POSITION") != null) {
			// Non-indexed primitive: vertices are used in order.
			int vertex_num = primitive.getAttributes().get("POSITION").getCount();
			// For non-indexed input, vertex i becomes the triple i,i,i, and each consecutive group
			// of three vertices forms a triangle.
			int[] faces_temp = new int[vertex_num * 3];
			for (int i = 0; i < vertex_num; i++)
				for (int j = 0; j < 3; j++)
					faces_temp[i * 3 + j] = i;
			jfxMesh.getFaces().setAll(faces_temp, 0, faces_temp.length);
		} else
			log.warning(() -> "No indices were given for the faces.");

		return jfxMesh;
	}

	/**
	 * Converts a single mesh primitive whose data has been stored by using
	 * KHR_draco_mesh_compression to a JavaFX PolygonMesh.
	 * @param primitive gltf mesh primitive model
	 * @return JavaFX PolygonMesh
	 */
	public PolygonMesh convertDracoMeshToPolygonMesh(MeshPrimitiveModel primitive, GltfModel gltfModel) {
		// Uses the pre-decoded data when prepare produced it; otherwise it decodes on the calling
		// thread.
		return materializeDracoPolygonMesh(preparedDracoPrimitive(primitive, gltfModel));
	}

	private PolygonMesh convertDracoMeshToPolygonMesh(MeshPrimitiveModel primitive, GltfModel gltfModel, SkinModel skin) {
		PreparedDracoPrimitive decoded = preparedDracoPrimitive(primitive, gltfModel);
		// Throws when joints or weights are absent, and convertMesh catches this to fall back to a
		// static Draco mesh.
		if (decoded.jointIndices() == null || decoded.weights() == null) {
			throw new IllegalStateException("Draco-compressed skinned mesh is missing JOINTS_0 or WEIGHTS_0.");
		}

		return createGltfMesh(materializeDracoPolygonMesh(decoded), skin, decoded.jointIndices(), decoded.weights());
	}

	private PreparedDracoPrimitive preparedDracoPrimitive(MeshPrimitiveModel primitive, GltfModel gltfModel) {
		PreparedDracoPrimitive prepared = preparedDracoPrimitives.get(primitive);
		// A lookup miss covers both primitives that were never prepared and those whose background
		// decode failed.
		return prepared == null ? decodeDracoPrimitiveData(primitive, gltfModel) : prepared;
	}

	/**
	 * Copies points and texture coordinates into the mesh's observable arrays and gives it one
	 * smoothing-group slot per face.
	 */
	private PolygonMesh materializeDracoPolygonMesh(PreparedDracoPrimitive prepared) {
		var polyMesh = new PolygonMesh();
		polyMesh.getPoints().setAll(prepared.points());
		polyMesh.getTexCoords().setAll(prepared.textureCoordinates());
		polyMesh.setFaces(prepared.faces());
		polyMesh.getFaceSmoothingGroups().resize(polyMesh.getFaces().length);
		return polyMesh;
	}

	private PreparedDracoPrimitive decodeDracoPrimitiveData(MeshPrimitiveModel primitive, GltfModel gltfModel) {
		try
		{
			// The extension object supplies the bufferView index and the map from glTF attribute
			// names to Draco attribute ids.
			Map<String, Object> dracoConfig = dracoConfig(primitive);

			// Get buffer view for compressed data
			int bufferViewIndex = (Integer) dracoConfig.get("bufferView");
			// The index is checked against the loaded bufferView list before use, so a bad value
			// becomes an IllegalStateException that callers handle.
			if (bufferViewIndex < 0 || bufferViewIndex >= gltfModel.getBufferViewModels().size()) {
				throw new IllegalStateException("Draco bufferView index "+bufferViewIndex+" is outside the loaded bufferView list.");
			}

			var bufferViewData = gltfModel.getBufferViewModels().get(bufferViewIndex).getBufferViewData();
			if (bufferViewData == null || gltfModel.getBufferViewModels().get(bufferViewIndex).getByteLength() == 0)
				throw new IllegalStateException("No mesh data for Draco-compressed mesh.");

			// A read-only duplicate is read, so the position of the model's shared buffer stays
			// unchanged.
			ByteBuffer source = bufferViewData.asReadOnlyBuffer();
			byte[] bytes = new byte[source.remaining()];
			source.get(bytes);
			DracoMesh dm = (DracoMesh)com.openize.drako.Draco.decode(bytes);
			if (dm == null)
				throw new IllegalStateException("Draco-compressed mesh can not be decoded.");

			// named attribute fallbacks: 0 = position, 3 = texture coordinate
			PointAttribute attrPos = dracoAttribute(primitive, dm, "POSITION", 0);
			// POSITION is required and TEXCOORD_0 is optional. Each falls back to the decoded
			// mesh's named attribute when the extension map gives no usable id.
			PointAttribute attrUv = dracoAttribute(primitive, dm, "TEXCOORD_0", 3);
			if (attrPos == null)
				throw new IllegalStateException("Draco-compressed mesh has no POSITION attribute.");

			int numPoints = dm.getNumPoints();
			int numFaces = dm.getNumFaces();

			// Points
			float[] points = new float[numPoints*3];
			float[] p3 = new float[3];
			for (int p = 0; p < numPoints; p++)
			{
				// mappedIndex converts a point index into the attribute's value index, so points
				// that share a value read the same entry.
				int id = attrPos.mappedIndex(p);
				attrPos.getValue(id, p3);
				points[p * 3 + 0] = p3[0];
				points[p * 3 + 1] = p3[1];
				points[p * 3 + 2] = p3[2];
			}

			// TexCoords
			float[] texCoords;
			// Without UVs a single (0,0) pair is stored and every face texture index below is 0,
			// which keeps the face indices in range.
			if (attrUv != null)
			{
				texCoords = new float[numPoints*2];

				float[] uv = new float[2];
				for (int p = 0; p < numPoints; p++)
				{
					int id = attrUv.mappedIndex(p);
					attrUv.getValue(id, uv);
					texCoords[p * 2 + 0] = uv[0];
					texCoords[p * 2 + 1] = uv[1];
				}
			}
			else
			{
				texCoords = new float[]{0.f, 0.f};
			}

			// Faces (each face: v, t, v, t, v, t)
			int[][] faces = new int[numFaces][6];
			// Face f becomes {i0,i0,i1,i1,i2,i2} when UVs exist, because texture coordinates were
			// written per point above, or {i0,0,i1,0,i2,0} when they do not.
			int[] tri = new int[3];
			for (int f = 0; f < numFaces; f++)
			{
				dm.readFace(f, tri);
				int i0 = tri[0], i1 = tri[1], i2 = tri[2];
				faces[f][0] = i0; faces[f][2] = i1; faces[f][4] = i2;
				// t0/t1/t2 indices must be valid (if no real UVs, use vertex idx or 0)
				int t0 = (attrUv != null) ? i0 : 0;
				int t1 = (attrUv != null) ? i1 : 0;
				int t2 = (attrUv != null) ? i2 : 0;
				faces[f][1] = t0; faces[f][3] = t1; faces[f][5] = t2;
			}

			// Joint and weight attributes are found only through the extension's attribute map,
			// since -1 turns off the named fallback; without them both stay null.
			PointAttribute attrJoints = dracoAttribute(primitive, dm, "JOINTS_0", -1);
			PointAttribute attrWeights = dracoAttribute(primitive, dm, "WEIGHTS_0", -1);
			int[][] jointIndices = attrJoints == null ? null : readDracoJointIndices(attrJoints, numPoints);
			float[][] weights = attrWeights == null ? null : readDracoWeights(attrWeights, numPoints);

			return new PreparedDracoPrimitive(points, texCoords, faces, jointIndices, weights);
		} catch (DrakoException e) {
			throw new IllegalStateException("Draco-compressed mesh can not be decoded.", e);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> dracoConfig(MeshPrimitiveModel primitive) {
		if (primitive.getExtensions() == null || !primitive.getExtensions().containsKey("KHR_draco_mesh_compression"))
			throw new IllegalStateException("Primitive does not contain KHR_draco_mesh_compression.");

		// The parser exposes the extension as a generic object, so it must be a Map before its
		// keys can be read.
		Object config = primitive.getExtensions().get("KHR_draco_mesh_compression");
		if (config instanceof Map<?, ?> map) {
			return (Map<String, Object>) map;
		}

		throw new IllegalStateException("KHR_draco_mesh_compression extension is not a map.");
	}

	/**
	 * The extension's attribute id is tried first. The named attribute type is used only when that
	 * id is missing, not a number or not found, and only when the type is 0 or above.
	 */
	private PointAttribute dracoAttribute(MeshPrimitiveModel primitive, DracoMesh dm,
			String attributeName, int namedAttributeType) {
		Map<String, Object> config = dracoConfig(primitive);
		Object attributesObject = config.get("attributes");
		if (attributesObject instanceof Map<?, ?> attributes) {
			Object attributeIdObject = attributes.get(attributeName);
			if (attributeIdObject instanceof Number attributeIdNumber) {
				PointAttribute attribute = dracoAttributeByUniqueId(dm, attributeIdNumber.intValue());
				if (attribute != null) {
					return attribute;
				}
			}
		}

		return namedAttributeType >= 0 ? dm.getNamedAttribute(namedAttributeType) : null;
	}

	private PointAttribute dracoAttributeByUniqueId(DracoMesh dm, int uniqueId) {
		for (int i = 0; i < dm.getNumAttributes(); i++) {
			PointAttribute attribute = dm.attribute(i);
			// Unique ids are compared unsigned, so a stored short of -1 matches id 65535.
			if (Short.toUnsignedInt(attribute.getUniqueId()) == uniqueId) {
				return attribute;
			}
		}

		// When no attribute carries the id, the id is read as a position in the attribute list if
		// it is in range.
		return uniqueId >= 0 && uniqueId < dm.getNumAttributes() ? dm.attribute(uniqueId) : null;
	}

	private int[][] readDracoJointIndices(PointAttribute attribute, int numPoints) {
		if (numPoints == 0) {
			return new int[0][0];
		}

		// Rows are at least four wide, so a two-component attribute gives rows like {a,b,0,0} and
		// the zero padding meets the width that weight conversion reads.
		int components = Math.max(1, attribute.getComponentsCount());
		int[][] result = new int[numPoints][Math.max(4, components)];
		// The byte buffer holds one whole value: the larger of the byte stride and components
		// times the type width. For example, four uint16 components need 8 bytes.
		byte[] byteValue = new byte[Math.max(attribute.getByteStride(), components * dracoDataTypeLength(attribute.getDataType()))];
		short[] shortValue = new short[components];
		int[] intValue = new int[components];
		float[] floatValue = new float[components];

		for (int p = 0; p < numPoints; p++) {
			int mappedIndex = attribute.mappedIndex(p);
			switch (attribute.getDataType()) {
			case 1: // int8
				attribute.getValue(mappedIndex, byteValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = byteValue[i];
				}
				break;
			case 2: // uint8
				attribute.getValue(mappedIndex, byteValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = Byte.toUnsignedInt(byteValue[i]);
				}
				break;
			case 3: // int16
				attribute.getValue(mappedIndex, shortValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = shortValue[i];
				}
				break;
			case 4: // uint16
				attribute.getValue(mappedIndex, shortValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = Short.toUnsignedInt(shortValue[i]);
				}
				break;
			case 5: // int32
				attribute.getValue(mappedIndex, intValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = intValue[i];
				}
				break;
			case 6: // uint32
				attribute.getValue(mappedIndex, intValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = (int) Integer.toUnsignedLong(intValue[i]);
				}
				break;
			case 9: // float32
				attribute.getValue(mappedIndex, floatValue);
				for (int i = 0; i < components; i++) {
					// Float joint indices are rounded to the nearest int, so 2.9999 becomes joint
					// 3.
					result[p][i] = Math.round(floatValue[i]);
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported Draco joint index data type: " + attribute.getDataType());
			}
		}

		return result;
	}

	private float[][] readDracoWeights(PointAttribute attribute, int numPoints) {
		if (numPoints == 0) {
			return new float[0][0];
		}

		int components = Math.max(1, attribute.getComponentsCount());
		// Rows are padded to at least four weights, and the padding is zero, so the extra slots
		// add no influence.
		float[][] result = new float[numPoints][Math.max(4, components)];
		byte[] byteValue = new byte[Math.max(attribute.getByteStride(), components * dracoDataTypeLength(attribute.getDataType()))];
		short[] shortValue = new short[components];
		int[] intValue = new int[components];
		float[] floatValue = new float[components];

		for (int p = 0; p < numPoints; p++) {
			int mappedIndex = attribute.mappedIndex(p);
			switch (attribute.getDataType()) {
			case 1: // int8
				attribute.getValue(mappedIndex, byteValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = dracoIntegerWeight(attribute, byteValue[i]);
				}
				break;
			case 2: // uint8
				attribute.getValue(mappedIndex, byteValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = dracoUnsignedIntegerWeight(attribute, Byte.toUnsignedInt(byteValue[i]));
				}
				break;
			case 3: // int16
				attribute.getValue(mappedIndex, shortValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = dracoIntegerWeight(attribute, shortValue[i]);
				}
				break;
			case 4: // uint16
				attribute.getValue(mappedIndex, shortValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = dracoUnsignedIntegerWeight(attribute, Short.toUnsignedInt(shortValue[i]));
				}
				break;
			case 5: // int32
				attribute.getValue(mappedIndex, intValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = dracoIntegerWeight(attribute, intValue[i]);
				}
				break;
			case 6: // uint32
				attribute.getValue(mappedIndex, intValue);
				for (int i = 0; i < components; i++) {
					result[p][i] = dracoUnsignedIntegerWeight(attribute, Integer.toUnsignedLong(intValue[i]));
				}
				break;
			case 9: // float32
				attribute.getValue(mappedIndex, floatValue);
				// Float weights are copied as they are, with no normalization.
				System.arraycopy(floatValue, 0, result[p], 0, components);
				break;
			case 10: // float64
				attribute.getValue(mappedIndex, byteValue);
				for (int i = 0; i < components; i++) {
					// float64 values are read from the raw byte buffer, eight little-endian bytes
					// per component, and narrowed to float.
					result[p][i] = (float) readLittleEndianDouble(byteValue, i * 8);
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported Draco weight data type: " + attribute.getDataType());
			}
		}

		return result;
	}

	// byte length per component of a Draco data type id
	private int dracoDataTypeLength(int dataType) {
		return switch (dataType) {
			case 1, 2, 11 -> 1;
			case 3, 4 -> 2;
			case 5, 6, 9 -> 4;
			case 7, 8, 10 -> 8;
			// Unknown type ids are treated as four bytes wide for sizing the read buffer.
			default -> 4;
		};
	}

	/**
	 * Unnormalized values pass through as plain numbers. Normalized signed values are divided by
	 * the type's largest positive value and clamped at -1. For example, int8 -128 / 127 gives
	 * -1.0079, which becomes -1.0.
	 */
	private float dracoIntegerWeight(PointAttribute attribute, int value) {
		if (!attribute.getNormalized()) {
			return value;
		}

		return switch (attribute.getDataType()) {
			case 1 -> Math.max(value / 127.0f, -1.0f);
			case 3 -> Math.max(value / 32767.0f, -1.0f);
			case 5 -> Math.max(value / 2147483647.0f, -1.0f);
			default -> value;
		};
	}

	/**
	 * Normalized unsigned values are divided by the type's maximum. For example, uint8 255 gives
	 * 1.0 and 128 gives about 0.502, while uint32 is divided in double to keep precision.
	 */
	private float dracoUnsignedIntegerWeight(PointAttribute attribute, long value) {
		if (!attribute.getNormalized()) {
			return value;
		}

		return switch (attribute.getDataType()) {
			case 2 -> value / 255.0f;
			case 4 -> value / 65535.0f;
			case 6 -> (float) (value / 4294967295.0);
			default -> value;
		};
	}

	private double readLittleEndianDouble(byte[] value, int offset) {
		long bits = 0;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xff stops sign extension, so byte 0x80 adds 128 at its position rather
			// than setting every higher bit.
			bits |= ((long) value[offset + i] & 0xffL) << (8 * i);
		}

		return Double.longBitsToDouble(bits);
	}

	/**
	 * Holds decoded arrays in the PolygonMesh layout: flat x, y, z points, flat u, v pairs, and
	 * six-int faces. Joint indices and weights are per point, or null when absent.
	 */
	private record PreparedDracoPrimitive(float[] points, float[] textureCoordinates, int[][] faces,
	        int[][] jointIndices, float[][] weights) {
		private boolean hasSkinningData() {
			return jointIndices != null && weights != null;
		}

		/**
		 * Counts four bytes per array element and ignores array headers. For example, 1000 points
		 * give 3000 floats, which is 12000 bytes.
		 */
		private long approximateBytes() {
			long bytes = 4L * (points.length + textureCoordinates.length);
			for (int[] face : faces) {
				bytes += 4L * face.length;
			}
			if (jointIndices != null) {
				for (int[] indices : jointIndices) {
					bytes += 4L * indices.length;
				}
			}
			if (weights != null) {
				for (float[] pointWeights : weights) {
					bytes += 4L * pointWeights.length;
				}
			}
			return bytes;
		}
	}

	/**
	 * Applies the (expected) single local transform of node having mesh model(s)
	 * to the corresponding Group (in place of the local transform of the gltf
	 * model Node).
	 * @param node the nodemodel with the transformation information
	 * @param g the Group having the JavaFX Transformations added
	 */
	private void convertTransforms(NodeModel node, Group g) {
		// set the indices of the 3D axis vectors to allow axis swapping (if
		// desired)
		int x_axis = 0;
		int y_axis = 1; //Value = 1 keeps y-axis in model three axis coordinates system.
		int z_axis = 2;

		// direction of the y translation; -1 would flip it
		int y_axis_dir = 1;

		// The node matrix is transposed before being appended to the Affine.
		if (node.getMatrix() != null) {
			// mtx[i+4j] = m[j+4i] transposes the column-major glTF array into the row-major order
			// that MT_3D_4x4 reads. The translation at m[12], m[13], m[14] lands in mtx[3],
			// mtx[7], mtx[11].
			var transformationMatrix = new Affine(); double[] mtx = new double[16];
			try {
				for(int i = 0; i <4; i++){
					for(int j = 0; j<4; j++){
						   mtx[i+4*j] = node.getMatrix()[j+i*4];
					}	
				}
				
				// Perform transposed matrix
				transformationMatrix.append(mtx, MatrixType.MT_3D_4x4, 0);
			}
			catch (Exception e)
			{
				log.fine(() -> node.getName());
				for(int i = 0; i <4; i++){
					for(int j = 0; j<4; j++){
						System.out.print(" "+ mtx[4*i+j] );
					}
					log.fine(() -> "");
				}
				e.printStackTrace();
			}
			
		    // The matrix goes into the transforms list. Rotation, scale and translation below use
		    // the node's own properties, which JavaFX applies before the transforms list, rotating
		    // and scaling about the centre of the layout bounds.
		    g.getTransforms().add(transformationMatrix);
		    log.finer("Affine Transformation: [0...15]");
		    }
		    
		// Rotation
		    if (node.getRotation() != null) {
			// convert from quaternion to rotation axis and angle
			double halfangle = Math.acos(node.getRotation()[3]);
			double sinhalfangle = Math.sin(halfangle);

			// When the sine is near zero the axis cannot be divided out, so a zero rotation about
			// X is set.
			if (Math.abs(sinhalfangle) > 0.000001) {
				g.rotationAxisProperty()
				.setValue(new Point3D(
						node.getRotation()[x_axis] / sinhalfangle,
						node.getRotation()[y_axis] / sinhalfangle,
						node.getRotation()[z_axis] / sinhalfangle));
				g.rotateProperty().set(Math.toDegrees(2 * halfangle));
			} else {
				// handle the case of zero rotation
				g.rotationAxisProperty().setValue(new Point3D(1, 0, 0));
				g.rotateProperty().set(0);
			}
			log.finer(() -> "Node: [" + node.getName() + "] Rotation: " + node.getRotation()[0] + " " + node.getRotation()[1] + " " + node.getRotation()[2] + " " + node.getRotation()[3]);
		}

		// Scale
		if (node.getScale() != null) {
			g.setScaleX(node.getScale()[x_axis]);
			g.setScaleY(node.getScale()[y_axis]);
			g.setScaleZ(node.getScale()[z_axis]);
			log.finer(() -> "Node: [" + node.getName() + "] Scale: " + node.getScale()[0] + " " + node.getScale()[1] + " " + node.getScale()[2]);
		}

		if (node.getTranslation() != null) {
			g.setTranslateX(node.getTranslation()[x_axis]);
			g.setTranslateY(node.getTranslation()[y_axis] * y_axis_dir);
			g.setTranslateZ(node.getTranslation()[z_axis]);

			log.finer(() -> "Node: [" + node.getName() + "] Translation: " + node.getTranslation()[0] + " " + node.getTranslation()[1] + " " + node.getTranslation()[2]);
		}
	}

	/**
	 * Adjusts translations in Y-axis direction to bring the
	 * bounds minimum to the origin (y=0)
	 * (so the object is placed on top of ground and not accidentally buried under ground plane).
	 *
	 * @param g group having mesh models with modified transformations
	 * @param hasRigging whether the model has rigging (skinning)
	 */
	private void recenterNode(Group g, boolean hasRigging) {
		// Works only on a root group of one scene. The rigged branch separates bones from meshes
		// and then lifts the model to y = 0, while the unrigged branch shifts the group by its
		// bounds.
		log.finer(() -> "Node: Adjusting vertical translation BEFORE: bounds="+g.getBoundsInParent()+" scale=["+g.getScaleX()+" "+g.getScaleY()+" "+g.getScaleZ()+"]");

		if (hasRigging) {
			// Check if any descendant has a GLTF mesh (identified by GLTFMesh)
			boolean hasGltfSkinningMesh = containsGltfMesh(g);
			// The root scale is read before it is cleared or moved, so the bone tree below can
			// take the original values.
			double rootScaleX = g.getScaleX();
			double rootScaleY = g.getScaleY();
			double rootScaleZ = g.getScaleZ();
			// With a GLTFMesh below, the scale moves into a Scale transform so the group keeps its
			// size. Without one, the scale is reset to 1.
			if (hasGltfSkinningMesh) {
				moveScalePropertiesToOriginTransform(g);
			} else {
				g.setScaleX(1);
				g.setScaleY(1);
				g.setScaleZ(1);
			}

			// New group that takes the root's original scale and translation and becomes the
			// parent of the bone-only subtrees.
			Group boneTree = new Group();
			boneTree.setScaleX(rootScaleX);
			boneTree.setScaleY(rootScaleY);
			boneTree.setScaleZ(rootScaleZ);
			boneTree.setTranslateX(g.getTranslateX());
			boneTree.setTranslateY(g.getTranslateY());
			boneTree.setTranslateZ(g.getTranslateZ());

			// Collect bones first to avoid ConcurrentModificationException
			ArrayList<Node> bonesFound = new ArrayList<>();
			g.getChildren().forEach(n -> {
				if (!containsMeshView(n)) {
					bonesFound.add(n);
				};
			});
			// Move the bone-only subtrees out of g into the bone tree
			bonesFound.forEach(n -> {
				// each scene node can only have one parent
				g.getChildren().remove(n);
				boneTree.getChildren().add(n);
			});

			// Set initial bone transformations after moving the bones.
			updateSkinnedMeshes(g);

			// Keep skinned mesh and parent nodes transform independent because parent
			// transform is not used in calculations for skinned mesh.
			log.fine(() -> "NODE_SKINNED_MESH_NON_ROOT Node with a skinned mesh is not root. Parent transforms will not affect a skinned mesh.");

			// Recenter the root group (after removing any transformations)
			Bounds b = g.getBoundsInParent();
			// The group is lifted so its lowest point sits at y = 0, but only when the bounds are
			// finite and have height. Empty or degenerate bounds leave it unmoved.
			if (Double.isFinite(b.getMinY()) && b.getMaxY() > b.getMinY()) {
				g.setTranslateY(g.getTranslateY() - b.getMinY());
			}

			log.finer(() -> "Node: Adjusting model root transformations AFTER: bounds="+g.getBoundsInParent());
			return;
		} else {
			// no rigging
			Bounds b = g.getBoundsInParent();
			// When the bottom lies between -1.5 and -0.5 and the model is under 2.5 units tall,
			// the group is lifted so its bottom sits at y = 0. For example, bounds -1..1 move up
			// by 1. Other bounds are also shifted by the negative of their minimum.
			if (b.getMinY() < -0.5 && b.getMinY() > -1.5 && b.getMaxY() - b.getMinY() < 2.5) {
				// object fairly likely can be centered without being buried
				g.setTranslateY(g.getTranslateY() - b.getMinY());
				return;
			} else {
				// other cases - likely underwater / buried - e.g. submarine
				g.setTranslateY(g.getTranslateY() - b.getMinY());
				if (b.getMaxY() < 0) {
					// everything is underwater
					g.setTranslateY(g.getTranslateY() + -b.getMinY());
				}
			}
		}

		log.finer(() -> "Node: Adjusting vertical translation AFTER: bounds="+g.getBoundsInParent()+" scale=["+g.getScaleX()+" "+g.getScaleY()+" "+g.getScaleZ()+"]");
	}

	/**
	 * Moves the scale properties into a Scale transform without changing
	 * the final scale of the Group.
	 */
	private void moveScalePropertiesToOriginTransform(Group g) {
		// A null group or a scale already at 1 on every axis needs no change.
		if (g == null) {
			return;
		}

		double sx = g.getScaleX();
		double sy = g.getScaleY();
		double sz = g.getScaleZ();

		if (sx == 1.0 && sy == 1.0 && sz == 1.0) {
			return;
		}

		g.setScaleX(1.0);
		g.setScaleY(1.0);
		g.setScaleZ(1.0);
		// A Scale transform built this way pivots at the group's local origin, unlike the scale
		// properties, which pivot at the bounds centre.
		g.getTransforms().add(new Scale(sx, sy, sz));
	}

	/**
	 * Recursively checks if a node or any of its descendants contains a MeshView, PolygonMeshView,
	 * indicating that the subtree represents geometry rather than a pure skeletal (bone) hierarchy.
	 *
	 * @param node the node to check
	 * @return true if the node or any descendant is a MeshView or PolygonMeshView
	 */
	private boolean containsMeshView(Node node) {
		// A subtree counts as geometry when any descendant is a MeshView or PolygonMeshView.
		// Subtrees with none are treated as bones and moved out of the mesh group.
		if (node instanceof MeshView || node instanceof PolygonMeshView) {
			return true;
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				if (containsMeshView(child)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recursively checks if a node or any of its descendants is a PolygonMeshView whose mesh is a GLTFMesh.
	 *
	 * @param node the node to check
	 * @return true if the node or any descendant is a PolygonMeshView with a GLTFMesh
	 */
	private boolean containsGltfMesh(Node node) {
		// Stops at the first PolygonMeshView whose mesh is a GLTFMesh. It decides whether the root
		// scale is kept as a transform.
		if (node instanceof PolygonMeshView meshView) {
			if (meshView.getMesh() instanceof GLTFMesh) {
				return true;
			}
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				if (containsGltfMesh(child)) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateSkinnedMeshes(Node node) {
		// Depth-first walk that calls update on every GLTFMesh, so every skinned mesh is refreshed
		// after the bone subtrees move.
		if (node instanceof PolygonMeshView meshView) {
			if (meshView.getMesh() instanceof GLTFMesh mesh) {
				mesh.update();
			}
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				updateSkinnedMeshes(child);
			}
		}
	}

	/**
	 * Converts from a gltf 'accessor data' array type to a corresponding
	 * JavaFX observable array (e.g. ObservableFloatArray <- AccessorFloatData).
	 * Only float data is copied.
	 * @param src the gltf model accessor model holding the data
	 * @param dest the JavaFX observable array
	 */

	private void copyArray(AccessorModel src, ObservableArray dest)	{
		// A missing accessor or missing data leaves the destination empty.
		if (src == null || src.getAccessorData() == null) return;
		
		switch (src.getAccessorData())
		{
		// Float data needs a float destination, because the cast throws ClassCastException for any
		// other array type.
		case AccessorFloatData d		: copyFloatArray(d, (ObservableFloatArray)dest);
		break;
		case AccessorByteData d			: //not implemented
		break;
		case AccessorShortData d		: //not implemented
		break;
		case AccessorIntData d			: //not implemented
		break;
		default:
			break;
		}

	}
	/**
	 * Copies float array data from a GLTF accessor model to a JavaFX observable float array
	 * @param src AccessorFloatData from the GLTF accessor model
	 * @param dest ObservableFloatArray of the JavaFX TriangleMesh
	 */
	private void copyFloatArray(AccessorFloatData src, ObservableFloatArray dest) {
		// Copies all components flattened. For example, four vec3 elements give twelve floats in
		// x, y, z order.
		int n = src.getTotalNumComponents();
		float[] temp = new float[n];
		for (int i = 0; i < n; i++) {
			temp[i] = src.get(i);
		}
		dest.setAll(temp, 0, n);
	}

	/**
	 * Converts an Accessor Data Model containing a single dimensional float data
	 * (e.g. Normals) into a float array of the same length
	 * @param am the gltf Accessor Data Model
	 * @return the float values, scaled by 1/256 if the accessor is normalized
	 */
	public static float[] getFloatArray(AccessorModel am) {
		if (am == null || am.getAccessorData() == null) throw new NullPointerException("AccessorModel is null");

		int num_elements = am.getAccessorData().getTotalNumComponents();
		float[] result = new float[num_elements];
		// Non-float accessors throw IllegalArgumentException, and a null accessor throws
		// NullPointerException.
		float scale = (am.isNormalized()) ? 1 / 256f : 1;

		switch (am.getAccessorData())
		{
		case AccessorFloatData d:
			for (int i = 0; i < num_elements; i++)
				result[i] = d.get(i) * scale;
		break;
		default:
			throw new IllegalArgumentException("Incompatible accessor data type: "+am.getElementType());
		}

		return result;
	}

	/**
	 * Converts an Accessor Data Model of an array containing float elements
	 * (vec2, vec3, vec4, matrices) to
	 * a Java float[][] array containing float[] elements.
	 * (e.g. Texture coordinates, [2 components per element / grouped into 2
	 * uv coordinates ])
	 * @param am the gltf Accessor Data Model
	 * @return one float[] per element
	 */
	public static float[][] getFloat2DArray(AccessorModel am) {
		if (am == null || am.getAccessorData() == null) throw new NullPointerException("AccessorModel is null");

		int num_components_per_element = am.getAccessorData().getNumComponentsPerElement();
		int num_elements = am.getAccessorData().getNumElements();
		// One row per element. For example, WEIGHTS_0 as vec4 for 100 vertices gives a 100 x 4
		// array.
		float[][] result = new float[num_elements][num_components_per_element];

		switch (am.getAccessorData()) {
		case AccessorFloatData d:
			for (int i = 0; i < num_elements; i++)
				for (int j = 0; j < num_components_per_element; j++)
					result[i][j] = d.get(i,j);
		break;
		default:
			throw new IllegalArgumentException("Incompatible accessor data type: "+am.getElementType());
		}

		return result;
	}

	/**
	 * Converts an Accessor Data Model containing only a single dimensional int
	 * data (e.g. Indices) into an int array of the same length
	 * @param am the gltf Accessor Data Model
	 * @return the int values
	 */
	public static int[] getIntArray(AccessorModel am) {
		if (am == null || am.getAccessorData() == null) throw new NullPointerException("AccessorModel is null");

		// Short and int accessors are read; byte accessors and every other type throw
		// IllegalArgumentException.
		int num_elements = am.getAccessorData().getTotalNumComponents();
		int[] result = new int[num_elements];

		switch (am.getAccessorData())
		{
		case AccessorShortData d:
			for (int i = 0; i < num_elements; i++)
				result[i] = (int)d.get(i);
		break;
		case AccessorIntData d:
			for (int i = 0; i < num_elements; i++)
				result[i] = d.get(i);
		break;
		default:
			throw new IllegalArgumentException("Incompatible accessor data type: "+am.getElementType());
		}

		return result;
	}

	public static int[][] getInt2DArray(AccessorModel am) {
		if (am == null || am.getAccessorData() == null) throw new NullPointerException("AccessorModel is null");

		// Byte, short and int accessors are read into one row per element. For example, JOINTS_0
		// as vec4 for 100 vertices gives 100 x 4.
		int num_components_per_element = am.getAccessorData().getNumComponentsPerElement();
		int num_elements = am.getAccessorData().getNumElements();
		int[][] result = new int[num_elements][num_components_per_element];

		switch(am.getAccessorData())
		{
		case AccessorByteData d:
			for (int i = 0; i < num_elements; i++)
				for (int j = 0; j < num_components_per_element; j++)
					result[i][j] = d.get(i,j);
		break;
		case AccessorShortData d:
			for (int i = 0; i < num_elements; i++)
				for (int j = 0; j < num_components_per_element; j++)
					result[i][j] = d.get(i,j);
		break;
		case AccessorIntData d:
			for (int i = 0; i < num_elements; i++)
				for (int j = 0; j < num_components_per_element; j++)
					result[i][j] = d.get(i,j);
		break;
		default:
			throw new IllegalArgumentException("Incompatible accessor data type: "+am.getElementType());
		}

		return result;
	}

	public static int[][] convertFaceIndex(AccessorModel am, int num_components) {
		// Returns null when there is no accessor or data. Callers check for both before calling.
		if (am == null || am.getAccessorData() == null) return null;

		int faces_num_components = num_components;
		// Integer division drops a trailing partial face. For example, 36 indices give 12 faces
		// and 37 indices also give 12.
		int faces_num = am.getAccessorData().getTotalNumComponents() / faces_num_components;
		// Rows are sized for index pairs, and each case below replaces them with
		// {i0,i0,i1,i1,i2,i2}. Other accessor types keep the zero-filled rows.
		int[][] faces = new int[faces_num][faces_num_components * 2]; 

		// The GLTF standard specifies three valid face index component types:
		// unsigned bytes, unsigned shorts, and unsigned ints.
		//
		// Note the conversion from long to int for unsigned int. Therefore, an
		// unsigned int is considered invalid (unsupported) when exceeding
		// than the maximum possible value of a signed int.
		switch (am.getAccessorData()){
		case AccessorShortData d:
			for (int i = 0; i < faces_num; i++){
				int i0 = d.getInt(i * faces_num_components + 0);
				int i1 = d.getInt(i * faces_num_components + 1);
				int i2 = d.getInt(i * faces_num_components + 2);
				faces[i] = new int[]{i0, i0, i1, i1, i2, i2};
			}
			break;
		case AccessorIntData d:
			for (int i = 0; i < faces_num; i++){
				int i0 = (int)d.getLong(i * faces_num_components + 0);
				int i1 = (int)d.getLong(i * faces_num_components + 1);
				int i2 = (int)d.getLong(i * faces_num_components + 2);
				faces[i] = new int[]{i0, i0, i1, i1, i2, i2};
			}
			break;
		case AccessorByteData d:
			for (int i = 0; i < faces_num; i++){
				int i0 = d.getInt(i * faces_num_components + 0);
				int i1 = d.getInt(i * faces_num_components + 1);
				int i2 = d.getInt(i * faces_num_components + 2);
				faces[i] = new int[]{i0, i0, i1, i1, i2, i2};
			}
			break;
		default:
			break;
		}
		return faces;
	}

	/**
	 * Converts a glTF matrix to a JavaFX affine matrix. glTF matrices are
	 * specified in column major order.
	 * @param gltfMatrix the 16 element glTF matrix
	 * @return the corresponding Affine
	 */
	public static Affine convertMatrixToAffine(float[] gltfMatrix)
	{
		if (gltfMatrix == null || gltfMatrix.length != 16)
			throw new IllegalArgumentException("glTF matrix must be a 4x4 (length 16) matrix");
		// Column-major input puts column c, row r at index 4c+r, so the three Affine rows take
		// indices 0,4,8,12 then 1,5,9,13 then 2,6,10,14. A value of 5 at index 12 becomes tx = 5.
		return new Affine(
				gltfMatrix[0],gltfMatrix[4],gltfMatrix[8],gltfMatrix[12],
				gltfMatrix[1],gltfMatrix[5],gltfMatrix[9],gltfMatrix[13],
				gltfMatrix[2],gltfMatrix[6],gltfMatrix[10],gltfMatrix[14]
				);
	}


	/**
	 * A hit also refreshes the entry in the global access order. A miss leaves both maps
	 * unchanged.
	 */
	private static PhongMaterial cachedMaterial(String name) {
		synchronized (CACHE_LOCK) {
			PhongMaterial mat = cache_materials.get(name);
			if (mat != null) {
				touchGltfCacheEntry(GltfCacheKind.MATERIAL, name);
			}
			return mat;
		}
	}
	/**
	 * Null names or values are ignored. Put, touch and eviction all run under the lock, so the new
	 * entry is most recent and survives the eviction pass unless a limit is 0 or below.
	 */
	private static void cacheMaterial(String name, PhongMaterial material) {
		if (name == null || material == null) {
			return;
		}

		synchronized (CACHE_LOCK) {
			cache_materials.put(name, material);
			touchGltfCacheEntry(GltfCacheKind.MATERIAL, name);
			enforceGltfCacheLimits();
		}
	}

	/**
	 * Same hit-and-touch rule as cachedMaterial, for the triangle mesh map.
	 */
	private static TriangleMesh cachedTriangleMesh(String name) {
		synchronized (CACHE_LOCK) {
			TriangleMesh mesh = cache_trianglemesh.get(name);
			if (mesh != null) {
				touchGltfCacheEntry(GltfCacheKind.TRIANGLE_MESH, name);
			}
			return mesh;
		}
	}
	/**
	 * Same insert-then-evict rule as cacheMaterial, for triangle meshes.
	 */
	private static void cacheTriangleMesh(String name, TriangleMesh triangleMesh) {
		if (name == null || triangleMesh == null) {
			return;
		}

		synchronized (CACHE_LOCK) {
			cache_trianglemesh.put(name, triangleMesh);
			touchGltfCacheEntry(GltfCacheKind.TRIANGLE_MESH, name);
			enforceGltfCacheLimits();
		}
	}

	/**
	 * Same hit-and-touch rule as cachedMaterial, for the polygon mesh map.
	 */
	private static PolygonMesh cachedPolygonMesh(String name) {
		synchronized (CACHE_LOCK) {
			PolygonMesh mesh = cache_polygonmesh.get(name);
			if (mesh != null) {
				touchGltfCacheEntry(GltfCacheKind.POLYGON_MESH, name);
			}
			return mesh;
		}
	}
	/**
	 * Same insert-then-evict rule as cacheMaterial, for polygon meshes.
	 */
	private static void cachePolygonMesh(String name, PolygonMesh polygonMesh) {
		if (name == null || polygonMesh == null) {
			return;
		}

		synchronized (CACHE_LOCK) {
			cache_polygonmesh.put(name, polygonMesh);
			touchGltfCacheEntry(GltfCacheKind.POLYGON_MESH, name);
			enforceGltfCacheLimits();
		}
	}

	private static void removePolygonMesh(String name) {
		if (name == null) {
			return;
		}

		synchronized (CACHE_LOCK) {
			cache_polygonmesh.remove(name);
			// Removes the access-order key as well, so the global order does not keep a key with
			// no value.
			cache_access_order.remove(new GltfCacheKey(GltfCacheKind.POLYGON_MESH, name));
		}
	}

	/**
	 * The caller must hold CACHE_LOCK. A put on the access-ordered map moves the key to the most
	 * recent end.
	 */
	private static void touchGltfCacheEntry(GltfCacheKind kind, String name) {
		cache_access_order.put(new GltfCacheKey(kind, name), Boolean.TRUE);
	}

	/**
	 * Per-kind limits run first, then stale access keys are dropped so the total pass walks only
	 * live entries. For example, with limits of 2000 total and 1500 materials, 1500 materials plus
	 * 600 meshes lose 100 of the oldest entries of any kind.
	 */
	private static void enforceGltfCacheLimits() {
		int evicted = 0;
		evicted += evictExcessGltfCacheEntries(cache_materials, GltfCacheKind.MATERIAL, maxCachedGltfMaterials);
		evicted += evictExcessGltfCacheEntries(cache_trianglemesh, GltfCacheKind.TRIANGLE_MESH, maxCachedGltfTriangleMeshes);
		evicted += evictExcessGltfCacheEntries(cache_polygonmesh, GltfCacheKind.POLYGON_MESH, maxCachedGltfPolygonMeshes);
		removeStaleGltfCacheAccessEntries();
		evicted += evictExcessGltfCacheEntriesTotal();

		if (evicted > 0) {
			int evictedCount = evicted;
			log.fine(() -> "GLTF cache LRU eviction removed " + evictedCount + " entries. " + cacheSizeSummary());
		}
	}

	private static int evictExcessGltfCacheEntries(Map<String, ?> cache, GltfCacheKind kind, int maxSize) {
		int evicted = 0;
		var iterator = cache.keySet().iterator();
		// The limit is never taken below 1. The map's own iteration runs oldest first, and
		// iterating does not count as an access, so the order is not changed by the walk.
		while (cache.size() > Math.max(1, maxSize) && iterator.hasNext()) {
			String key = iterator.next();
			iterator.remove();
			cache_access_order.remove(new GltfCacheKey(kind, key));
			evicted++;
		}
		return evicted;
	}

	private static int evictExcessGltfCacheEntriesTotal() {
		int evicted = 0;
		var iterator = cache_access_order.keySet().iterator();
		// Walks the global order oldest first. A key whose value is already gone is removed but
		// not counted.
		while (gltfCacheEntryCount() > maxCachedGltfEntriesTotal && iterator.hasNext()) {
			GltfCacheKey key = iterator.next();
			iterator.remove();
			if (removeGltfCacheValue(key)) {
				evicted++;
			}
		}
		return evicted;
	}

	/**
	 * CAUTION purges a quarter of the entries, CRITICAL half, and EMERGENCY all of them. Any other
	 * situation does nothing.
	 */
	private static void memoryAdjustment(MemoryManager.MemorySituation situation) {
		switch (situation) {
		case CAUTION -> purgeGltfCaches(situation, 0.25);
		case CRITICAL -> purgeGltfCaches(situation, 0.50);
		case EMERGENCY -> clearGltfCaches(situation);
		default -> {
		}
		}
	}

	private static void purgeGltfCaches(MemoryManager.MemorySituation situation, double fractionToPurge) {
		if (fractionToPurge <= 0) {
			return;
		}

		int materialsBefore;
		int triangleMeshesBefore;
		int polygonMeshesBefore;
		int totalBefore;
		int evicted = 0;

		synchronized (CACHE_LOCK) {
			removeStaleGltfCacheAccessEntries();
			materialsBefore = cache_materials.size();
			triangleMeshesBefore = cache_trianglemesh.size();
			polygonMeshesBefore = cache_polygonmesh.size();
			totalBefore = gltfCacheEntryCount();

			// The target rounds up. For example, 10 entries at 0.25 gives ceil(2.5) = 3 evictions.
			int target = (int) Math.ceil(totalBefore * Math.min(1.0, fractionToPurge));
			var iterator = cache_access_order.keySet().iterator();
			while (target > 0 && iterator.hasNext()) {
				GltfCacheKey key = iterator.next();
				iterator.remove();
				if (removeGltfCacheValue(key)) {
					target--;
					evicted++;
				}
			}
		}

		// The count is copied to an effectively final local so the lambda can use it. The log runs
		// after the lock is released, and cacheSizeSummary takes the lock again.
		int evictedCount = evicted;
		log.log(Level.WARNING, () -> "GLTF cache memory purge for %s: materialsBefore=%d, triangleMeshesBefore=%d, polygonMeshesBefore=%d, totalBefore=%d, entriesEvicted=%d, %s"
				.formatted(situation, materialsBefore, triangleMeshesBefore, polygonMeshesBefore, totalBefore, evictedCount, cacheSizeSummary()));
	}

	private static void clearGltfCaches(MemoryManager.MemorySituation situation) {
		int totalBefore;
		synchronized (CACHE_LOCK) {
			totalBefore = gltfCacheEntryCount();
			clearGltfCachesNow();
		}
		// After a full clear, the evicted count equals the count before clearing, so both numbers
		// in the log are the same.
		log.log(Level.SEVERE, () -> "GLTF cache EMERGENCY clear: entriesBefore=%d, entriesEvicted=%d."
				.formatted(totalBefore, totalBefore));
	}

	private static void clearGltfCachesNow() {
		cache_materials.clear();
		cache_trianglemesh.clear();
		cache_polygonmesh.clear();
		cache_access_order.clear();
	}

	/**
	 * Returns true only when a value was present, which lets callers count real evictions.
	 */
	private static boolean removeGltfCacheValue(GltfCacheKey key) {
		return switch (key.kind()) {
			case MATERIAL -> cache_materials.remove(key.name()) != null;
			case TRIANGLE_MESH -> cache_trianglemesh.remove(key.name()) != null;
			case POLYGON_MESH -> cache_polygonmesh.remove(key.name()) != null;
		};
	}

	/**
	 * Drops access keys whose value is missing from its map, so the counts and targets in the
	 * total pass and in purges match the live entries.
	 */
	private static void removeStaleGltfCacheAccessEntries() {
		var iterator = cache_access_order.keySet().iterator();
		while (iterator.hasNext()) {
			if (!containsGltfCacheEntry(iterator.next())) {
				iterator.remove();
			}
		}
	}

	private static boolean containsGltfCacheEntry(GltfCacheKey key) {
		return switch (key.kind()) {
			case MATERIAL -> cache_materials.containsKey(key.name());
			case TRIANGLE_MESH -> cache_trianglemesh.containsKey(key.name());
			case POLYGON_MESH -> cache_polygonmesh.containsKey(key.name());
		};
	}

	/**
	 * The caller must hold CACHE_LOCK. Counts values in the three maps, not access-order keys.
	 */
	private static int gltfCacheEntryCount() {
		return cache_materials.size() + cache_trianglemesh.size() + cache_polygonmesh.size();
	}

	private static String cacheSizeSummary() {
		synchronized (CACHE_LOCK) {
			return "GLTF Cache sizes: materials=%d, triangleMeshes=%d, polygonMeshes=%d, total=%d."
					.formatted(cache_materials.size(), cache_trianglemesh.size(),
							cache_polygonmesh.size(), gltfCacheEntryCount());
		}
	}

	private static long approximateMaterialBytes(int materialCount) {
		return (long) Math.max(0, materialCount) * APPROX_BYTES_PER_GLTF_MATERIAL;
	}

	/**
	 * A rough size: 1024 bytes of overhead plus four bytes per element of every mesh array.
	 */
	private static long approximateTriangleMeshBytes(TriangleMesh mesh) {
		if (mesh == null) {
			return 0;
		}
		return 1024
				+ 4L * mesh.getPoints().size()
				+ 4L * mesh.getNormals().size()
				+ 4L * mesh.getTexCoords().size()
				+ 4L * mesh.getFaces().size();
	}

	private static long approximatePolygonMeshBytes(PolygonMesh mesh) {
		if (mesh == null) {
			return 0;
		}
		long bytes = 1024
				+ 4L * mesh.getPoints().size()
				+ 4L * mesh.getTexCoords().size();
		int[][] faces = mesh.getFaces();
		if (faces != null) {
			for (int[] face : faces) {
				if (face != null) {
					// Each face adds 16 bytes of array overhead plus four bytes per index. A
					// six-index triangle face adds 40.
					bytes += 16 + 4L * face.length;
				}
			}
		}
		return bytes;
	}

	private static long approximateMaxBytes(long currentBytes, int currentCount, int maxCount, long defaultBytesPerEntry) {
		// Scales the observed average per entry up to the limit. For example, 10 meshes taking 5
		// MB average 0.5 MB, and a limit of 750 gives 375 MB. An empty kind uses the default size
		// per entry instead.
		long bytesPerEntry = currentCount > 0 ? Math.max(1, currentBytes / currentCount) : defaultBytesPerEntry;
		return (long) Math.max(0, maxCount) * bytesPerEntry;
	}

	/**
	 * Point-in-time view of counts, limits and estimated bytes, all read under one hold of the
	 * lock.
	 */
	public record GltfCacheSnapshot(
			int materialCount,
			int triangleMeshCount,
			int polygonMeshCount,
			int totalCount,
			int maxMaterials,
			int maxTriangleMeshes,
			int maxPolygonMeshes,
			int maxEntriesTotal,
			long approximateCurrentBytes,
			long approximateMaxBytes) {
	}

	private enum GltfCacheKind {
		MATERIAL,
		TRIANGLE_MESH,
		POLYGON_MESH
	}

	/**
	 * Key type for the global access order, so entries of different kinds but equal names stay
	 * apart.
	 */
	private record GltfCacheKey(GltfCacheKind kind, String name) {
	}
	/*
	 * Builds a cache key from the given prefix and the element name. Anonymous
	 * elements fall back to the class name of the element. The variant with a
	 * subindex appends "::" and the subindex for anonymous elements, and also
	 * for named elements unless onlyUseIndexForAnonymous is set.
	 */
	private String createCacheableName(NamedModelElement e, String prefix) {
		return new StringBuilder()
				.append(prefix)
				// always use getClass().getSimpleName() rather than a constant
				// so that this will still pick up changes upstream in jgltf
				.append((e.getName() != null) ? e.getName() : e.getClass().getSimpleName())
				.toString();
	}

	private String createCacheableName(NamedModelElement e, String prefix, int subindex, boolean onlyUseIndexForAnonymous) {
		// The index is added for anonymous elements, and for named ones unless
		// onlyUseIndexForAnonymous is set. For example, "Body" with index 1 gives "Body::1" with
		// false and "Body" with true.
		boolean appendIndex = (e.getName() == null) || (e.getName() != null && !onlyUseIndexForAnonymous);

		return new StringBuilder()
				.append(prefix)
				.append((e.getName() != null) ? e.getName() : e.getClass().getSimpleName())
				.append(appendIndex ? "::"+subindex : "")
				.toString();
	}


	public static int getMaxCachedGltfMaterials() {
		return maxCachedGltfMaterials;
	}

	/**
	 * The value is clamped to at least 1, and eviction runs at once, so lowering a limit shrinks
	 * the cache before the call returns.
	 */
	public static void setMaxCachedGltfMaterials(int maxCachedGltfMaterials) {
		synchronized (CACHE_LOCK) {
			GLTFImporter.maxCachedGltfMaterials = Math.max(1, maxCachedGltfMaterials);
			enforceGltfCacheLimits();
		}
	}

	public static int getMaxCachedGltfTriangleMeshes() {
		return maxCachedGltfTriangleMeshes;
	}

	public static void setMaxCachedGltfTriangleMeshes(int maxCachedGltfTriangleMeshes) {
		synchronized (CACHE_LOCK) {
			GLTFImporter.maxCachedGltfTriangleMeshes = Math.max(1, maxCachedGltfTriangleMeshes);
			enforceGltfCacheLimits();
		}
	}

	public static int getMaxCachedGltfPolygonMeshes() {
		return maxCachedGltfPolygonMeshes;
	}

	public static void setMaxCachedGltfPolygonMeshes(int maxCachedGltfPolygonMeshes) {
		synchronized (CACHE_LOCK) {
			GLTFImporter.maxCachedGltfPolygonMeshes = Math.max(1, maxCachedGltfPolygonMeshes);
			enforceGltfCacheLimits();
		}
	}

	public static int getMaxCachedGltfEntriesTotal() {
		return maxCachedGltfEntriesTotal;
	}

	public static void setMaxCachedGltfEntriesTotal(int maxCachedGltfEntriesTotal) {
		synchronized (CACHE_LOCK) {
			GLTFImporter.maxCachedGltfEntriesTotal = Math.max(1, maxCachedGltfEntriesTotal);
			enforceGltfCacheLimits();
		}
	}

	public static void applyGltfCacheSizePreference() {
		synchronized (CACHE_LOCK) {
			// All four limits are scaled by the same GLTF_MODELS policy, and eviction applies the
			// new limits straight away.
			maxCachedGltfMaterials = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.GLTF_MODELS, DEFAULT_MAX_CACHED_GLTF_MATERIALS);
			maxCachedGltfTriangleMeshes = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.GLTF_MODELS, DEFAULT_MAX_CACHED_GLTF_TRIANGLE_MESHES);
			maxCachedGltfPolygonMeshes = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.GLTF_MODELS, DEFAULT_MAX_CACHED_GLTF_POLYGON_MESHES);
			maxCachedGltfEntriesTotal = DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.GLTF_MODELS, DEFAULT_MAX_CACHED_GLTF_ENTRIES_TOTAL);
			enforceGltfCacheLimits();
		}
	}

	public static int getCachedGltfMaterialCount() {
		synchronized (CACHE_LOCK) {
			return cache_materials.size();
		}
	}

	public static int getCachedGltfTriangleMeshCount() {
		synchronized (CACHE_LOCK) {
			return cache_trianglemesh.size();
		}
	}

	public static int getCachedGltfPolygonMeshCount() {
		synchronized (CACHE_LOCK) {
			return cache_polygonmesh.size();
		}
	}

	public static int getCachedGltfEntryCount() {
		synchronized (CACHE_LOCK) {
			return gltfCacheEntryCount();
		}
	}

	/**
	 * Clears every cache without logging. Materials and meshes already placed in scene graphs are
	 * not affected.
	 */
	public static void clearGltfCaches() {
		synchronized (CACHE_LOCK) {
			clearGltfCachesNow();
		}
	}

	public static GltfCacheSnapshot getGltfCacheSnapshot() {
		synchronized (CACHE_LOCK) {
			long materialBytes = approximateMaterialBytes(cache_materials.size());
			long triangleMeshBytes = cache_trianglemesh.values().stream()
					.mapToLong(GLTFImporter::approximateTriangleMeshBytes)
					.sum();
			long polygonMeshBytes = cache_polygonmesh.values().stream()
					.mapToLong(GLTFImporter::approximatePolygonMeshBytes)
					.sum();
			long currentBytes = materialBytes + triangleMeshBytes + polygonMeshBytes;

			long maxMaterialBytes = approximateMaxBytes(materialBytes, cache_materials.size(), maxCachedGltfMaterials, APPROX_BYTES_PER_GLTF_MATERIAL);
			long maxTriangleMeshBytes = approximateMaxBytes(triangleMeshBytes, cache_trianglemesh.size(), maxCachedGltfTriangleMeshes, APPROX_BYTES_PER_GLTF_MESH);
			long maxPolygonMeshBytes = approximateMaxBytes(polygonMeshBytes, cache_polygonmesh.size(), maxCachedGltfPolygonMeshes, APPROX_BYTES_PER_GLTF_MESH);
			long configuredMaxBytes = maxMaterialBytes + maxTriangleMeshBytes + maxPolygonMeshBytes;
			int configuredMaxCount = maxCachedGltfMaterials + maxCachedGltfTriangleMeshes + maxCachedGltfPolygonMeshes;
			// When the per-kind limits add up to more than the total limit, the byte estimate is
			// scaled down. With the defaults, 2500 against 2000 gives 0.8 times the per-kind sum.
			long maxBytes = configuredMaxCount > maxCachedGltfEntriesTotal
					? configuredMaxBytes * maxCachedGltfEntriesTotal / configuredMaxCount
					: configuredMaxBytes;

			return new GltfCacheSnapshot(cache_materials.size(), cache_trianglemesh.size(),
					cache_polygonmesh.size(), gltfCacheEntryCount(),
					maxCachedGltfMaterials, maxCachedGltfTriangleMeshes, maxCachedGltfPolygonMeshes, maxCachedGltfEntriesTotal,
					currentBytes, maxBytes);
		}
	}


}
