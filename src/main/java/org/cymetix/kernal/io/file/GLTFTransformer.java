/*
 * Edits one glTF or GLB model in memory and writes it back out. It can shrink or re-encode texture
 * images (to PNG, or to WebP through WebPWriter with a PNG fallback), scale scene root nodes,
 * strip animations and non-base-color material textures, and Draco-compress triangle primitives.
 * The loaded GltfModel and its sourcePath are state that every public operation reads, so a load
 * must come first; transformForRuntime replaces that state several times as it writes and re-reads
 * intermediate files. saveBinary builds a GLB in two steps: jgltf writes an embedded .gltf, then
 * Jackson rewrites that JSON and packs its decoded data URIs into one binary chunk.
 */
package org.cymetix.kernal.io.file;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.openize.drako.DataBuffer;
import com.openize.drako.Draco;
import com.openize.drako.DracoCompressionLevel;
import com.openize.drako.DracoEncodeOptions;
import com.openize.drako.DracoMesh;
import com.openize.drako.PointAttribute;
import com.openize.drako.Vector2;
import com.openize.drako.Vector3;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorData;
import de.javagl.jgltf.model.AccessorDatas;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.BufferModel;
import de.javagl.jgltf.model.BufferViewModel;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.ImageModel;
import de.javagl.jgltf.model.MaterialModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.NodeModel;
import de.javagl.jgltf.model.SceneModel;
import de.javagl.jgltf.model.TextureModel;
import de.javagl.jgltf.model.impl.AbstractModelElement;
import de.javagl.jgltf.model.impl.DefaultAccessorModel;
import de.javagl.jgltf.model.impl.DefaultBufferModel;
import de.javagl.jgltf.model.impl.DefaultBufferViewModel;
import de.javagl.jgltf.model.impl.DefaultExtensionsModel;
import de.javagl.jgltf.model.impl.DefaultGltfModel;
import de.javagl.jgltf.model.impl.DefaultImageModel;
import de.javagl.jgltf.model.impl.DefaultTextureModel;
import de.javagl.jgltf.model.io.Buffers;
import de.javagl.jgltf.model.io.GltfModelReader;
import de.javagl.jgltf.model.io.GltfModelWriter;
import de.javagl.jgltf.model.v2.MaterialModelV2;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Instances hold mutable per-model state: the model, its file, the WebP fallback flag and the
 * Draco bookkeeping maps. Each load replaces the model and the path but leaves webPUnavailable as
 * it was.
 */
public class GLTFTransformer {
	private static final Logger log = Logger.getLogger("GLTFTransformer");
	private static final String EXT_TEXTURE_WEBP = "EXT_texture_webp";
	private static final String KHR_DRACO_MESH_COMPRESSION = "KHR_draco_mesh_compression";
	/**
	 * glTF primitive mode for triangle lists; compressMesh skips primitives with any other mode.
	 */
	private static final int GL_TRIANGLES = 4;
	/**
	 * Header and chunk type values that writeBinaryFromEmbeddedGltf writes as little-endian ints
	 * into the GLB container.
	 */
	private static final int GLB_MAGIC = 0x46546C67;
	private static final int GLB_VERSION_2 = 2;
	private static final int GLB_JSON_CHUNK_TYPE = 0x4E4F534A;
	private static final int GLB_BIN_CHUNK_TYPE = 0x004E4942;
	/**
	 * Shared by all instances; the static block below raises its read constraints.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	
	static {
		log.setLevel(Level.INFO);
		// Embedded files carry whole buffers and images as base64 data URI strings, so the maximum
		// string length is raised to 256 * 1024 * 1024 characters to let readTree accept them.
		jsonMapper.getFactory().setStreamReadConstraints(StreamReadConstraints.builder()
				.maxStringLength(256 * 1024 * 1024)
				.build());
	}
	
	private final GltfModelReader gltfModelReader = new GltfModelReader();
	private final GltfModelWriter gltfModelWriter = new GltfModelWriter();
	/**
	 * File the model was read from. It is null after load(GltfModel), which makes save() and the
	 * runtime transforms refuse to run.
	 */
	private Path sourcePath;
	private GltfModel gltfModel;
	/**
	 * Set by the first failed WebPWriter call. From then on, convertToWebP and writePrimaryTexture
	 * go straight to PNG for the life of this instance.
	 */
	private boolean webPUnavailable = false;

	/**
	 * Pixel dimensions of a texture; 0 by 0 stands for a missing or unreadable image.
	 */
	public record TextureSize(int width, int height) {
	}

	/**
	 * Loads the provided GLB or GLTF file and keeps it available for batch transforms.
	 * @param file GLB or GLTF file to load and later overwrite with save().
	 * @return this transformer for chaining.
	 * @throws IOException if the file contents cannot be parsed as glTF data.
	 */
	public GLTFTransformer load(File file) throws IOException {
		return load(file.toPath());
	}

	/**
	 * Loads the provided GLB or GLTF file and keeps it available for batch transforms.
	 * @param path GLB or GLTF file to load and later overwrite with save().
	 * @return this transformer for chaining.
	 * @throws IOException if the file contents cannot be parsed as glTF data.
	 */
	public GLTFTransformer load(Path path) throws IOException {
		sourcePath = path;
		// The path is stored before reading, so if the read throws, sourcePath already names the
		// new file while gltfModel still holds the previous model.
		gltfModel = gltfModelReader.read(path);
		return this;
	}
	
	public GltfModel getGltfModel() {
		// Throws IllegalStateException when no model has been loaded yet.
		ensureLoaded();
		return gltfModel;
	}

	/**
	 * Uses an already loaded glTF model. This transformer can modify and reserialize it, but save() requires a file-backed load().
	 * @param model loaded glTF model to modify.
	 * @return this transformer for chaining.
	 */
	public GLTFTransformer load(GltfModel model) {
		sourcePath = null;
		gltfModel = model;
		return this;
	}
	
	public void saveEmbedded(Path path) throws IOException {
		ensureLoaded();
		// jgltf writes the model with embedded data. The file is then re-read as JSON to drop
		// byteOffset from accessors that have no bufferView, such as the ones compressMesh
		// detaches.
		gltfModelWriter.writeEmbedded(gltfModel, path.toFile());
		removeAccessorByteOffsetsWithoutBufferViews(path);
	}

	public void saveBinary(Path path) throws IOException {
		// With an empty list, no rrTextureVariants entry is added to the output extras.
		saveBinary(path, List.of());
	}

	private void saveBinary(Path path, List<Integer> textureVariants) throws IOException {
		ensureLoaded();
		// The temporary embedded file sits beside the output and is named after it; for example,
		// model.glb gives model.glb.embedded.gltf.tmp. The finally block deletes it whether
		// packing succeeds or fails.
		Path embeddedPath = path.resolveSibling(path.getFileName().toString() + ".embedded.gltf.tmp");
		try {
			gltfModelWriter.writeEmbedded(gltfModel, embeddedPath.toFile());
			writeBinaryFromEmbeddedGltf(embeddedPath, path, textureVariants);
		} finally {
			Files.deleteIfExists(embeddedPath);
		}
	}

	/* Accessors without a bufferView must not carry a byteOffset; strips any such byteOffset from the written file.
	 */
	private void removeAccessorByteOffsetsWithoutBufferViews(Path path) throws IOException {
		// The file is rewritten, pretty-printed, only when at least one accessor actually changed.
		JsonNode root = jsonMapper.readTree(path.toFile());
		if (removeAccessorByteOffsetsWithoutBufferViews(root)) {
			jsonMapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), root);
		}
	}

	private boolean removeAccessorByteOffsetsWithoutBufferViews(JsonNode root) {
		// Returns true if any byteOffset was removed. A missing or non-array accessors node, or
		// entries that are not objects, change nothing.
		JsonNode accessorsNode = root.get("accessors");
		if (!(accessorsNode instanceof ArrayNode accessors)) return false;
		boolean changed = false;
		for (JsonNode accessorNode : accessors) {
			if (!(accessorNode instanceof ObjectNode accessor)) continue;
			if (!accessor.has("bufferView") && accessor.has("byteOffset")) {
				accessor.remove("byteOffset");
				changed = true;
			}
		}
		return changed;
	}

	private void removeCoreTextureSourcesForWebPOnlyTextures(ObjectNode root) {
		// Core glTF image references are limited to PNG and JPEG. When a texture's core source and
		// its EXT_texture_webp source name the same image index and that image is WebP, the core
		// source is removed, so the image is reached only through the extension. Textures whose
		// two sources differ, or whose index is out of range, keep both.
		JsonNode texturesNode = root.get("textures");
		JsonNode imagesNode = root.get("images");
		if (!(texturesNode instanceof ArrayNode textures)
				|| !(imagesNode instanceof ArrayNode images)) return;
		for (JsonNode textureNode : textures) {
			if (!(textureNode instanceof ObjectNode texture)) continue;
			JsonNode coreSourceNode = texture.get("source");
			Integer webpSource = webpTextureSource(texture);
			if (coreSourceNode == null || !coreSourceNode.canConvertToInt() || webpSource == null
					|| coreSourceNode.asInt() != webpSource || webpSource < 0
					|| webpSource >= images.size()) continue;
			JsonNode image = images.get(webpSource);
			if (isWebPImage(image)) texture.remove("source");
		}
	}

	private Integer webpTextureSource(ObjectNode texture) {
		// Returns the integer source of the texture's EXT_texture_webp extension, or null when the
		// extensions, the extension itself or a source convertible to int is missing.
		JsonNode extensionsNode = texture.get("extensions");
		if (!(extensionsNode instanceof ObjectNode extensions)) return null;
		JsonNode webpNode = extensions.get(EXT_TEXTURE_WEBP);
		if (!(webpNode instanceof ObjectNode webpExtension)) return null;
		JsonNode sourceNode = webpExtension.get("source");
		return sourceNode != null && sourceNode.canConvertToInt() ? sourceNode.asInt() : null;
	}

	private boolean isWebPImage(JsonNode imageNode) {
		// An image counts as WebP by its mimeType, or failing that by a uri ending in .webp in any
		// letter case. A data URI never ends in .webp, so embedded images are recognized only by
		// mimeType.
		if (!(imageNode instanceof ObjectNode image)) return false;
		JsonNode mimeTypeNode = image.get("mimeType");
		if (mimeTypeNode != null && mimeTypeNode.isTextual() && "image/webp".equals(mimeTypeNode.asText())) {
			return true;
		}
		JsonNode uriNode = image.get("uri");
		return uriNode != null && uriNode.isTextual()
				&& uriNode.asText().toLowerCase(Locale.ROOT).endsWith(".webp");
	}

	private void writeBinaryFromEmbeddedGltf(Path embeddedPath, Path outputPath, List<Integer> textureVariants) throws IOException {
		// Order matters here. The JSON is cleaned and the extras added before the binary chunk is
		// built. The primary buffer is unpacked before the images, so its bytes start at offset 0
		// of the BIN chunk and the image views follow it.
		JsonNode rootNode = jsonMapper.readTree(embeddedPath.toFile());
		if (!(rootNode instanceof ObjectNode root)) {
			throw new IOException("Embedded glTF root is not a JSON object.");
		}
		removeAccessorByteOffsetsWithoutBufferViews(root);
		removeCoreTextureSourcesForWebPOnlyTextures(root);
		if (!textureVariants.isEmpty()) {
			// withObject creates extras if it is absent; putArray replaces any existing
			// rrTextureVariants array.
			ObjectNode extras = root.withObject("extras");
			ArrayNode variants = extras.putArray("rrTextureVariants");
			textureVariants.forEach(variants::add);
		}
		ByteArrayOutputStream binaryBuffer = new ByteArrayOutputStream();
		unpackEmbeddedBuffer(root, binaryBuffer);
		unpackEmbeddedImages(root, binaryBuffer);

		// The JSON is serialized only after both unpack steps, because they remove data URIs and
		// add bufferViews and byteLength values.
		byte[] jsonChunk = padJsonChunk(jsonMapper.writeValueAsBytes(root));
		byte[] binaryChunk = padBinaryChunk(binaryBuffer.toByteArray());
		// The total counts the 12-byte header plus an 8-byte header per chunk. For example, a
		// 1000-byte JSON chunk and a 2048-byte BIN chunk give 12 + 8 + 1000 + 8 + 2048 = 3076.
		int glbLength = 12 + 8 + jsonChunk.length + 8 + binaryChunk.length;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(glbLength);
		ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(GLB_MAGIC);
		header.putInt(GLB_VERSION_2);
		header.putInt(glbLength);
		outputStream.write(header.array());
		writeChunk(outputStream, GLB_JSON_CHUNK_TYPE, jsonChunk);
		// The BIN chunk is written even when it is empty, with length 0.
		writeChunk(outputStream, GLB_BIN_CHUNK_TYPE, binaryChunk);
		Files.write(outputPath, outputStream.toByteArray());
	}

	private void unpackEmbeddedBuffer(ObjectNode root, ByteArrayOutputStream binaryBuffer) throws IOException {
		// Only buffer 0 is unpacked: its data URI bytes go first into the BIN stream and its uri
		// is removed. Its byteLength is set to the stream size, which is 0 when it had no textual
		// uri. Buffers after the first are left as written. A missing or empty buffers array means
		// there is nothing to unpack.
		JsonNode buffersNode = root.get("buffers");
		if (!(buffersNode instanceof ArrayNode buffers) || buffers.isEmpty()) return;
		// A first buffer that is not a JSON object cannot be rewritten, so packing fails.
		if (!(buffers.get(0) instanceof ObjectNode buffer)) {
			throw new IOException("Primary glTF buffer is not a JSON object.");
		}
		JsonNode uriNode = buffer.get("uri");
		if (uriNode != null && uriNode.isTextual()) {
			DataUri dataUri = decodeDataUri(uriNode.asText());
			binaryBuffer.write(dataUri.bytes());
			buffer.remove("uri");
		}
		buffer.put("byteLength", binaryBuffer.size());
	}

	private void unpackEmbeddedImages(ObjectNode root, ByteArrayOutputStream binaryBuffer) throws IOException {
		// Each image with a textual uri is decoded, placed at a four-byte offset in the BIN stream
		// and pointed at a new bufferView of buffer 0. For example, with 10 bytes already written,
		// the image starts at 12 after two zero bytes. Images that already use a bufferView keep
		// it. A uri that is not a base64 data URI aborts packing with an IOException.
		JsonNode imagesNode = root.get("images");
		if (!(imagesNode instanceof ArrayNode images)) return;
		ArrayNode bufferViews = root.withArray("bufferViews");
		ObjectNode buffer = primaryBuffer(root);
		for (JsonNode imageNode : images) {
			if (!(imageNode instanceof ObjectNode image)) continue;
			JsonNode uriNode = image.get("uri");
			if (uriNode == null || !uriNode.isTextual()) continue;
			DataUri dataUri = decodeDataUri(uriNode.asText());
			int byteOffset = alignToFourBytes(binaryBuffer.size());
			while (binaryBuffer.size() < byteOffset) {
				binaryBuffer.write(0);
			}
			binaryBuffer.write(dataUri.bytes());
			ObjectNode imageBufferView = bufferViews.addObject();
			imageBufferView.put("buffer", 0);
			imageBufferView.put("byteOffset", byteOffset);
			imageBufferView.put("byteLength", dataUri.bytes().length);
			image.remove("uri");
			// The view was just appended, so its index is the last one.
			image.put("bufferView", bufferViews.size() - 1);
			// glTF requires a mimeType for images stored in a bufferView, and the data URI
			// supplies it.
			image.put("mimeType", dataUri.mimeType());
			// byteLength is refreshed after every image, so buffer 0 always spans the whole stream
			// written so far.
			buffer.put("byteLength", binaryBuffer.size());
		}
	}

	private ObjectNode primaryBuffer(ObjectNode root) {
		// withArray creates buffers when it is absent, and an empty object is added to an empty
		// array, so the image views always have a buffer 0 to point at.
		ArrayNode buffers = root.withArray("buffers");
		if (buffers.isEmpty()) buffers.addObject();
		return (ObjectNode) buffers.get(0);
	}

	private DataUri decodeDataUri(String uri) throws IOException {
		// Accepts only the form data:<mime>;base64,<payload>. The mime type is the text between
		// data: and ;base64, so data:image/png;base64,... gives image/png. The payload after the
		// first comma is base64-decoded, and an invalid payload makes the decoder throw
		// IllegalArgumentException.
		int commaIndex = uri.indexOf(',');
		if (!uri.startsWith("data:") || commaIndex < 0 || !uri.substring(0, commaIndex).endsWith(";base64")) {
			throw new IOException("Only base64 data URIs can be packed into GLB files.");
		}
		String mimeType = uri.substring("data:".length(), commaIndex - ";base64".length());
		return new DataUri(mimeType, Base64.getDecoder().decode(uri.substring(commaIndex + 1)));
	}

	private void writeChunk(ByteArrayOutputStream outputStream, int chunkType, byte[] chunkData) throws IOException {
		// Each chunk is its length, then its type, both as little-endian 32-bit ints, followed by
		// the data. The length already includes the padding.
		ByteBuffer chunkHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		chunkHeader.putInt(chunkData.length);
		chunkHeader.putInt(chunkType);
		outputStream.write(chunkHeader.array());
		outputStream.write(chunkData);
	}

	private byte[] padJsonChunk(byte[] jsonBytes) throws IOException {
		// GLB chunks must be four-byte aligned. JSON is padded with spaces so it still parses; for
		// example, 1001 bytes become 1004.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(jsonBytes);
		while (outputStream.size() % 4 != 0) {
			outputStream.write(' ');
		}
		return outputStream.toByteArray();
	}

	private byte[] padBinaryChunk(byte[] bytes) throws IOException {
		// The BIN chunk is padded with zero bytes to a multiple of four.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(bytes);
		while (outputStream.size() % 4 != 0) {
			outputStream.write(0);
		}
		return outputStream.toByteArray();
	}

	/**
	 * Mime type and decoded payload of one data URI.
	 */
	private record DataUri(String mimeType, byte[] bytes) {
	}

	/**
	 * Overwrites the originally loaded file with the current in-memory model.
	 */
	public void save() throws IOException {
		// Writes with jgltf's own binary writer, not saveBinary, so neither the accessor
		// byteOffset cleanup nor the WebP source removal is applied.
		ensureLoaded();

		if (sourcePath == null) {
			throw new IllegalStateException("No source path is available. Load from a file before calling save().");
		}

		// The backup is made only if none exists, so repeated saves keep the first file. For
		// example, model.glb backs up to model.original.glb, and scene.gltf to
		// scene.gltf.original.glb.
		Path backupPath = createBackupPath(sourcePath);
		boolean backupExists = Files.exists(backupPath);
		Path tempPath = sourcePath.resolveSibling(sourcePath.getFileName().toString() + ".transform.tmp");
		// A temp file left by an earlier run is removed first.
		Files.deleteIfExists(tempPath);
		boolean backupCreated = false;
		
		try {
			// The model is fully written to the temp file before the source is touched, so a
			// writer failure leaves the source and any backup as they were.
			gltfModelWriter.writeBinary(gltfModel, tempPath.toFile());

			if (!backupExists) {
				Files.copy(sourcePath, backupPath);
				backupCreated = true;
			}

			// The backup copy must come before this move, because the move overwrites the source.
			// REPLACE_EXISTING is needed because the source still exists.
			Files.move(tempPath, sourcePath, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException ex) {
			Files.deleteIfExists(tempPath);
			// Only a backup made by this call is removed; an older backup stays.
			if (backupCreated) {
				Files.deleteIfExists(backupPath);
			}
			throw ex;
		}
	}

	/**
	 * Resizes every larger loaded image associated with the model.
	 * @param goalWidth maximum width in pixels.
	 * @param goalHeight maximum height in pixels.
	 * @throws IOException if the model image data cannot be read.
	 */
	public void resize(int goalWidth, int goalHeight) throws IOException {
		ensureLoaded();
		// Non-positive goals would give a zero or negative scale, so they are rejected before any
		// image is touched.
		if (goalWidth <= 0 || goalHeight <= 0) {
			throw new IllegalArgumentException("Resize goals must be positive.");
		}

		// An image shared by several textures appears once in the set and is resized once. Only
		// images larger than the goal box change, and those are re-encoded as PNG.
		Set<ImageModel> images = collectTextureImages();
		for (ImageModel imageModel : images) {
			resizeImage(imageModel, goalWidth, goalHeight);
		}
	}

	/**
	 * Converts every texture image in the model to WebP and registers the EXT_texture_webp extension required by renderers.
	 * @return true when the model contains WebP textures.
	 */
	public boolean convertToWebP() throws IOException {
		ensureLoaded();
		Set<ImageModel> images = collectTextureImages();
		if (images.isEmpty()) {
			throw new IOException("The glTF model does not contain a texture image to convert to WebP.");
		}

		// Identity maps keyed by the mutable image models. pngImages holds a PNG re-encoding of
		// each image that was not WebP, as a fallback; webPImages holds the WebP bytes to install
		// if every encode succeeds.
		Map<DefaultImageModel, byte[]> pngImages = new IdentityHashMap<>();
		Map<DefaultImageModel, byte[]> webPImages = new IdentityHashMap<>();
		for (ImageModel imageModel : images) {
			if (!(imageModel instanceof DefaultImageModel defaultImageModel)) {
				throw new IOException("The glTF texture image is not mutable: " + imageModel.getName());
			}

			ByteBuffer imageData = imageModel.getImageData();
			if (imageData == null) {
				throw new IOException("The glTF texture image has no loaded data: " + imageModel.getName());
			}

			// Images already in WebP keep their bytes and are never re-encoded.
			if ("webp".equals(getImageFormat(imageModel))) {
				byte[] webPBytes = new byte[imageData.remaining()];
				// slice() has its own position, so reading from it does not move the model
				// buffer's position.
				imageData.slice().get(webPBytes);
				webPImages.put(defaultImageModel, webPBytes);
				continue;
			}

			BufferedImage sourceImage;
			try (InputStream inputStream = Buffers.createByteBufferInputStream(imageData.slice())) {
				sourceImage = ImageIO.read(inputStream);
			}
			if (sourceImage == null) {
				throw new IOException("The glTF texture image could not be read: " + imageModel.getName());
			}

			ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
			// A PNG copy is made for every decodable image, even when WebP later succeeds, so a
			// failure at any image can still fall back for all of them.
			if (!ImageIO.write(sourceImage, "png", pngOutputStream)) {
				throw new IOException("No PNG ImageIO writer is available for texture conversion.");
			}
			byte[] pngBytes = pngOutputStream.toByteArray();
			pngImages.put(defaultImageModel, pngBytes);
			// After the first failure, no further WebP encodes are attempted; the remaining images
			// get only their PNG copy.
			if (webPUnavailable) continue;

			Path sourceImageFile = Files.createTempFile("rr-gltf-texture-", ".png");
			Path webPImageFile = Files.createTempFile("rr-gltf-texture-", ".webp");
			try {
				Files.write(sourceImageFile, pngBytes);
				// A false result marks WebP as unavailable and discards the WebP bytes gathered so
				// far, including those of images that were WebP from the start.
				if (!WebPWriter.write(sourceImageFile, webPImageFile, 0, 0)) {
					webPUnavailable = true;
					webPImages.clear();
					continue;
				}
				webPImages.put(defaultImageModel, Files.readAllBytes(webPImageFile));
			} finally {
				Files.deleteIfExists(sourceImageFile);
				Files.deleteIfExists(webPImageFile);
			}
		}

		// Fallback path: each image that was not already WebP becomes PNG. Images that were WebP
		// stay WebP, since no PNG exists for them.
		if (webPUnavailable) {
			for (Map.Entry<DefaultImageModel, byte[]> entry : pngImages.entrySet()) {
				DefaultImageModel imageModel = entry.getKey();
				imageModel.setImageData(ByteBuffer.wrap(entry.getValue()));
				imageModel.setMimeType("image/png");
				imageModel.setUri(null);
				imageModel.setBufferViewModel(null);
			}

			// The extension is then settled texture by texture. It is kept where a texture still
			// resolves to a WebP image and removed elsewhere. It is dropped from the model's used
			// and required lists when no texture keeps it, and the return value says whether any
			// WebP remains.
			boolean webPRemains = false;
			for (TextureModel textureModel : gltfModel.getTextureModels()) {
				// A texture whose image is still WebP keeps the extension, since no PNG exists for
				// that image. A direct image may have been renumbered, so its index is set anew.
				ImageModel imageModel = textureModel.getImageModel();
				if (imageModel != null && "webp".equals(getImageFormat(imageModel))
						&& textureModel instanceof AbstractModelElement abstractModelElement) {
					abstractModelElement.addExtension(EXT_TEXTURE_WEBP,
							new LinkedHashMap<>(Map.of("source", gltfModel.getImageModels().indexOf(imageModel))));
					webPRemains = true;
				} else if (imageModel == null && textureModel.getExtensions() != null
						&& textureModel.getExtensions().get(EXT_TEXTURE_WEBP) instanceof Map<?, ?> webPExtension
						&& webPExtension.get("source") instanceof Number sourceNumber
						&& sourceNumber.intValue() >= 0
						&& sourceNumber.intValue() < gltfModel.getImageModels().size()
						&& "webp".equals(getImageFormat(gltfModel.getImageModels().get(sourceNumber.intValue())))) {
					webPRemains = true;
				} else if (textureModel instanceof AbstractModelElement abstractModelElement) {
					abstractModelElement.removeExtension(EXT_TEXTURE_WEBP);
				}
			}
			// Uses DefaultExtensionsModel's remove methods when available, otherwise removes from
			// the lists returned by the getters.
			if (!webPRemains && gltfModel.getExtensionsModel() instanceof DefaultExtensionsModel defaultExtensionsModel) {
				defaultExtensionsModel.removeExtensionUsed(EXT_TEXTURE_WEBP);
				defaultExtensionsModel.removeExtensionRequired(EXT_TEXTURE_WEBP);
			} else if (!webPRemains) {
				gltfModel.getExtensionsModel().getExtensionsUsed().remove(EXT_TEXTURE_WEBP);
				gltfModel.getExtensionsModel().getExtensionsRequired().remove(EXT_TEXTURE_WEBP);
			}
			return webPRemains;
		}

		// Success path: each image's data becomes its WebP bytes, and the uri and bufferView
		// references to the old encoding are cleared.
		for (Map.Entry<DefaultImageModel, byte[]> entry : webPImages.entrySet()) {
			DefaultImageModel imageModel = entry.getKey();
			imageModel.setImageData(ByteBuffer.wrap(entry.getValue()));
			imageModel.setMimeType("image/webp");
			imageModel.setUri(null);
			imageModel.setBufferViewModel(null);
		}

		// Each texture whose direct image was converted gets EXT_texture_webp pointing at that
		// image's index; for example, an image at index 2 gives {source: 2}. Textures that reach
		// their image only through an existing extension keep it unchanged.
		for (TextureModel textureModel : gltfModel.getTextureModels()) {
			ImageModel imageModel = textureModel.getImageModel();
			if (imageModel == null || !images.contains(imageModel)) continue;

			int imageIndex = gltfModel.getImageModels().indexOf(imageModel);
			// An image missing from the model's image list would give index -1, which cannot be
			// written as a source.
			if (imageIndex < 0) {
				throw new IOException("The WebP texture image is not registered in the glTF model.");
			}

			Map<String, Object> webPExtension = new LinkedHashMap<>();
			webPExtension.put("source", imageIndex);
			if (textureModel instanceof AbstractModelElement abstractModelElement) {
				abstractModelElement.addExtension(EXT_TEXTURE_WEBP, webPExtension);
			} else {
				throw new IOException("The glTF texture model is not mutable: " + textureModel.getName());
			}
		}

		// The extension is listed as both used and required. addExtensionUsed and the contains
		// check keep each list free of duplicates on the non-default path.
		addExtensionUsed(EXT_TEXTURE_WEBP);
		if (gltfModel.getExtensionsModel() instanceof DefaultExtensionsModel defaultExtensionsModel) {
			defaultExtensionsModel.addExtensionRequired(EXT_TEXTURE_WEBP);
		} else if (!gltfModel.getExtensionsModel().getExtensionsRequired().contains(EXT_TEXTURE_WEBP)) {
			gltfModel.getExtensionsModel().getExtensionsRequired().add(EXT_TEXTURE_WEBP);
		}
		return true;
	}

	/**
	 * Reports the main base-color texture dimensions without changing the model.
	 */
	public TextureSize getPrimaryTextureSize() throws IOException {
		ensureLoaded();
		// Returns 0 by 0 when there is no primary image, when it has no data, or when ImageIO has
		// no reader for its format.
		ImageModel imageModel = primaryTextureImage();
		if (imageModel == null || imageModel.getImageData() == null) {
			return new TextureSize(0, 0);
		}
		try (InputStream inputStream = Buffers.createByteBufferInputStream(imageModel.getImageData().slice())) {
			BufferedImage image = ImageIO.read(inputStream);
			return image == null ? new TextureSize(0, 0) : new TextureSize(image.getWidth(), image.getHeight());
		}
	}

	/**
	 * Writes the image used by the main base-color texture directly to a native WebP file.
	 * @param outputPath WebP file to create, or another supported texture file for rendered fallback output.
	 * @param goalWidth maximum width in pixels.
	 * @param goalHeight maximum height in pixels.
	 * @return the written texture path.
	 */
	public Path writePrimaryTexture(Path outputPath, int goalWidth, int goalHeight) throws IOException {
		ensureLoaded();
		if (outputPath == null) {
			throw new IllegalArgumentException("A WebP texture output path is required.");
		}
		if (goalWidth <= 0 || goalHeight <= 0) {
			throw new IllegalArgumentException("Texture size goals must be positive.");
		}

		ImageModel imageModel = primaryTextureImage();
		if (imageModel == null || imageModel.getImageData() == null) {
			throw new IOException("The glTF model does not contain a primary texture image.");
		}
		// Fast path: a WebP source written to a .webp target goes to WebPWriter with the goal
		// size, without ImageIO. If that call fails, the code falls through to the decode path
		// below.
		if ("webp".equals(getImageFormat(imageModel))
				&& outputPath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".webp")) {
			Path normalizedOutputPath = outputPath.toAbsolutePath().normalize();
			Path parent = normalizedOutputPath.getParent();
			if (parent == null) {
				throw new IOException("The WebP texture output must have a parent directory: "
						+ normalizedOutputPath);
			}
			Files.createDirectories(parent);

			// The temporary source file lives in the target directory and is deleted whether or
			// not WebPWriter succeeds.
			Path sourceWebP = Files.createTempFile(parent, "rr-model-texture-source-", ".webp");
			try {
				ByteBuffer imageData = imageModel.getImageData().slice();
				byte[] webPBytes = new byte[imageData.remaining()];
				imageData.get(webPBytes);
				Files.write(sourceWebP, webPBytes);
				if (WebPWriter.write(sourceWebP, normalizedOutputPath, goalWidth, goalHeight)) {
					return normalizedOutputPath;
				}
			} finally {
				Files.deleteIfExists(sourceWebP);
			}
		}

		BufferedImage sourceImage;
		try (InputStream inputStream = Buffers.createByteBufferInputStream(imageModel.getImageData().slice())) {
			sourceImage = ImageIO.read(inputStream);
		}
		if (sourceImage == null) {
			throw new IOException("The primary glTF texture image could not be read.");
		}

		BufferedImage outputImage = sourceImage;
		// Images are only shrunk, keeping their aspect ratio. For example, 2048x1024 with 512x512
		// goals uses scale min(0.25, 0.5) = 0.25 and gives 512x256. Math.max keeps each side at
		// least 1 pixel.
		if (sourceImage.getWidth() > goalWidth || sourceImage.getHeight() > goalHeight) {
			double scale = Math.min((double) goalWidth / sourceImage.getWidth(),
					(double) goalHeight / sourceImage.getHeight());
			int targetWidth = Math.max(1, (int) Math.round(sourceImage.getWidth() * scale));
			int targetHeight = Math.max(1, (int) Math.round(sourceImage.getHeight() * scale));
			outputImage = resizeImage(sourceImage, targetWidth, targetHeight, getOutputImageType(sourceImage));
		}

		Path normalizedOutputPath = outputPath.toAbsolutePath().normalize();
		Path parent = normalizedOutputPath.getParent();
		if (parent == null) {
			throw new IOException("The WebP texture output must have a parent directory: "
					+ normalizedOutputPath);
		}
		Files.createDirectories(parent);
		String outputFilename = normalizedOutputPath.getFileName().toString();
		String lowerOutputFilename = outputFilename.toLowerCase(Locale.ROOT);
		// Only .webp and .png targets are accepted. This check runs after the image has been read
		// and resized.
		if (!lowerOutputFilename.endsWith(".webp") && !lowerOutputFilename.endsWith(".png")) {
			throw new IllegalArgumentException("The texture output path must end in .webp or .png.");
		}
		// For a .webp target, the PNG fallback goes to a sibling with the extension swapped; for
		// example, tex.webp falls back to tex.png. A .png target is used as it is.
		Path pngOutputPath = lowerOutputFilename.endsWith(".webp")
				? normalizedOutputPath.resolveSibling(outputFilename.substring(0,
						outputFilename.length() - ".webp".length()) + ".png")
				: normalizedOutputPath;

		// The resized image is first written as a PNG in the target directory. That file is both
		// the WebPWriter input and the fallback output.
		Path sourceImageFile = Files.createTempFile(parent, "rr-model-texture-", ".png");
		Path webPImageFile = null;
		try {
			if (!ImageIO.write(outputImage, "png", sourceImageFile.toFile())) {
				throw new IOException("No PNG ImageIO writer is available for WebP conversion.");
			}
			if (lowerOutputFilename.endsWith(".webp") && !webPUnavailable) {
				webPImageFile = Files.createTempFile(parent, "rr-model-texture-", ".tmp.webp");
				// On success, the PNG sibling is deleted so that a fallback file from an earlier
				// run does not remain beside the WebP.
				if (WebPWriter.write(sourceImageFile, webPImageFile, 0, 0)) {
					Files.move(webPImageFile, normalizedOutputPath, StandardCopyOption.REPLACE_EXISTING);
					Files.deleteIfExists(pngOutputPath);
					return normalizedOutputPath;
				}
				// A failure switches this instance to PNG for all later calls.
				webPUnavailable = true;
			}
			Files.move(sourceImageFile, pngOutputPath, StandardCopyOption.REPLACE_EXISTING);
			// When falling back from a .webp target, any older file at that path is removed, so
			// only the returned PNG remains.
			if (!normalizedOutputPath.equals(pngOutputPath)) {
				Files.deleteIfExists(normalizedOutputPath);
			}
			return pngOutputPath;
		} finally {
			// Files that were moved are already gone; these deletes only clear temp files left
			// behind by a failure.
			Files.deleteIfExists(sourceImageFile);
			if (webPImageFile != null) Files.deleteIfExists(webPImageFile);
		}
	}

	private ImageModel primaryTextureImage() {
		// Picks the image of the first MaterialModelV2 whose base-color texture resolves to one,
		// either directly or through an in-range EXT_texture_webp source. If none does, the first
		// texture with a direct image is used; otherwise the result is null.
		ImageModel imageModel = null;
		for (MaterialModel materialModel : gltfModel.getMaterialModels()) {
			if (!(materialModel instanceof MaterialModelV2 materialModelV2)
					|| materialModelV2.getBaseColorTexture() == null) continue;
			TextureModel baseColorTexture = materialModelV2.getBaseColorTexture();
			imageModel = baseColorTexture.getImageModel();
			if (imageModel == null && baseColorTexture.getExtensions() != null
					&& baseColorTexture.getExtensions().get(EXT_TEXTURE_WEBP)
							instanceof Map<?, ?> webPExtension
					&& webPExtension.get("source") instanceof Number sourceNumber) {
				int imageIndex = sourceNumber.intValue();
				if (imageIndex >= 0 && imageIndex < gltfModel.getImageModels().size()) {
					imageModel = gltfModel.getImageModels().get(imageIndex);
				}
			}
			if (imageModel != null) break;
		}
		if (imageModel == null) {
			for (TextureModel textureModel : gltfModel.getTextureModels()) {
				if (textureModel.getImageModel() != null) {
					imageModel = textureModel.getImageModel();
					break;
				}
			}
		}
		return imageModel;
	}

	/**
	 * Scales the scene root nodes and writes the transformed model to outputPath. Scene-level nodes are treated as roots for this helper.
	 * @param scale positive multiplier, such as 1.25 for 125 percent.
	 * @throws IOException if the model data cannot be read.
	 */
	public void setRootNodeScale(double scale, Path outputPath) throws IOException {
		// Runs the same pipeline as optimizeForRuntime except that animations are kept: textures
		// are still reduced, non-base-color textures stripped and meshes Draco-compressed.
		transformForRuntime(scale, outputPath, false);
	}

	/**
	 * Removes animation data, reduces textures and compresses meshes, writing the result to outputPath.
	 */
	public void optimizeForRuntime(double scale, Path outputPath) throws IOException {
		optimizeForRuntime(scale, outputPath, List.of());
	}

	public void optimizeForRuntime(double scale, Path outputPath, List<Integer> textureVariants) throws IOException {
		// textureVariants appear as extras.rrTextureVariants only in the final GLB; the
		// intermediate file carries none.
		transformForRuntime(scale, outputPath, true, textureVariants);
	}

	private void transformForRuntime(double scale, Path outputPath, boolean removeAnimations) throws IOException {
		transformForRuntime(scale, outputPath, removeAnimations, List.of());
	}

	private void transformForRuntime(double scale, Path outputPath, boolean removeAnimations,
			List<Integer> textureVariants) throws IOException {
		ensureLoaded();
		// NaN needs its own check because every comparison with NaN is false, so scale <= 0.0
		// alone would let it through.
		if (Double.isNaN(scale) || Double.isInfinite(scale) || scale <= 0.0) {
			throw new IllegalArgumentException("Root node scale must be a positive finite number.");
		}
		if (sourcePath == null) {
			throw new IllegalStateException("No source path is available. Load from a file before calling setRootNodeScale().");
		}
		Path originalPath = sourcePath;
		if (outputPath == null) {
			throw new IllegalArgumentException("An output GLB path is required.");
		}
		Path optimizedPath = outputPath;
		// Both paths are made absolute and normalized before the comparison, so ./a.glb and a.glb
		// count as the same file.
		if (originalPath.toAbsolutePath().normalize().equals(optimizedPath.toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("The input and output GLB paths must be different.");
		}
		if (!Files.exists(originalPath)) {
			throw new IOException("The original GLB file could not be found: " + originalPath);
		}
		// Work files sit beside the output; for example, out.glb gives out.glb.intermediate.glb
		// and out.glb.transform.tmp.glb. Leftovers from an earlier run are deleted first.
		Path intermediatePath = optimizedPath.resolveSibling(optimizedPath.getFileName().toString()
				+ ".intermediate.glb");
		Path tempOptimizedPath = optimizedPath.resolveSibling(optimizedPath.getFileName().toString()
				+ ".transform.tmp.glb");
		Files.deleteIfExists(intermediatePath);
		Files.deleteIfExists(tempOptimizedPath);
		try {
			sourcePath = originalPath;
			// The model is re-read from the source file, so in-memory edits made since load are
			// discarded before the pipeline starts.
			gltfModel = gltfModelReader.read(originalPath);
			if (!(gltfModel instanceof DefaultGltfModel defaultGltfModel)) {
				throw new IllegalStateException("Loaded glTF model is not mutable.");
			}
			if (removeAnimations) {
				defaultGltfModel.clearAnimationModels();
			}

			// Every MaterialModelV2 loses its normal, metallic-roughness, occlusion and emissive
			// textures and gets metallic 0 and roughness 1, whether or not it has a base color. A
			// base-color texture is kept only if its image resolves, directly or through an
			// in-range EXT_texture_webp source.
			Set<TextureModel> baseColorTextures = new HashSet<>();
			Map<TextureModel, ImageModel> baseColorImages = new IdentityHashMap<>();
			for (MaterialModel materialModel : gltfModel.getMaterialModels()) {
				if (!(materialModel instanceof MaterialModelV2 materialModelV2)) continue;
				TextureModel baseColorTexture = materialModelV2.getBaseColorTexture();
				if (baseColorTexture != null) {
					ImageModel baseColorImage = baseColorTexture.getImageModel();
					if (baseColorImage == null && baseColorTexture.getExtensions() != null
							&& baseColorTexture.getExtensions().get(EXT_TEXTURE_WEBP)
									instanceof Map<?, ?> webPExtension
							&& webPExtension.get("source") instanceof Number sourceNumber) {
						int imageIndex = sourceNumber.intValue();
						if (imageIndex >= 0 && imageIndex < gltfModel.getImageModels().size()) {
							baseColorImage = gltfModel.getImageModels().get(imageIndex);
						}
					}
					if (baseColorImage != null) {
						baseColorTextures.add(baseColorTexture);
						baseColorImages.put(baseColorTexture, baseColorImage);
					}
				}
				materialModelV2.setNormalTexture(null);
				materialModelV2.setMetallicRoughnessTexture(null);
				materialModelV2.setMetallicFactor(0f);
				materialModelV2.setRoughnessFactor(1f);
				materialModelV2.setOcclusionTexture(null);
				materialModelV2.setEmissiveTexture(null);
			}

			// Copying the values into a set makes an image shared by several textures shrink once.
			// WebP images go to WebPWriter with 512x512 goals and stay WebP. If that fails, or the
			// image is not WebP, resizeImage fits it into 512x512 as PNG.
			for (ImageModel baseColorImage : new HashSet<>(baseColorImages.values())) {
				if ("webp".equals(getImageFormat(baseColorImage))
						&& baseColorImage instanceof DefaultImageModel defaultImageModel) {
					Path sourceWebP = Files.createTempFile("rr-gltf-texture-source-", ".webp");
					Path resizedWebP = Files.createTempFile("rr-gltf-texture-resized-", ".webp");
					try {
						ByteBuffer imageData = baseColorImage.getImageData().slice();
						byte[] webPBytes = new byte[imageData.remaining()];
						imageData.get(webPBytes);
						Files.write(sourceWebP, webPBytes);
						if (WebPWriter.write(sourceWebP, resizedWebP, 512, 512)) {
							defaultImageModel.setImageData(ByteBuffer.wrap(Files.readAllBytes(resizedWebP)));
							defaultImageModel.setMimeType("image/webp");
							defaultImageModel.setUri(null);
							defaultImageModel.setBufferViewModel(null);
							continue;
						}
					} finally {
						Files.deleteIfExists(sourceWebP);
						Files.deleteIfExists(resizedWebP);
					}
				}
				resizeImage(baseColorImage, 512, 512);
			}

			// The texture and image lists are rebuilt from the base-color textures alone, so every
			// other texture and image leaves the model. The contains check keeps a shared image
			// from being added twice.
			defaultGltfModel.clearTextureModels();
			defaultGltfModel.clearImageModels();
			for (TextureModel baseColorTexture : baseColorTextures) {
				if (!(baseColorTexture instanceof DefaultTextureModel defaultTextureModel)
						|| !(baseColorImages.get(baseColorTexture) instanceof DefaultImageModel defaultImageModel)) {
					throw new IllegalStateException("The base-color texture is not mutable.");
				}
				defaultTextureModel.setImageModel(defaultImageModel);
				defaultGltfModel.addTextureModel(defaultTextureModel);
				if (!defaultGltfModel.getImageModels().contains(defaultImageModel)) {
					defaultGltfModel.addImageModel(defaultImageModel);
				}
			}
			// When no base-color image survives, convertToWebP throws an IOException, which aborts
			// the whole transform.
			convertToWebP();

			// glTF matrices are column-major, so indices 0-2, 4-6 and 8-10 form the upper-left 3x3
			// part. Multiplying them scales the node uniformly, while the translation at 12-14
			// stays. TRS nodes get their scale multiplied instead: [2, 2, 2] at 1.25 becomes [2.5,
			// 2.5, 2.5], and a missing scale becomes [s, s, s]. The matrix is cloned before it is
			// changed and then set back.
			if (scale != 1.0) {
				for (SceneModel sceneModel : gltfModel.getSceneModels()) {
					for (NodeModel rootNodeModel : sceneModel.getNodeModels()) {
						if (rootNodeModel.getMatrix() != null) {
							float[] matrix = rootNodeModel.getMatrix().clone();
							matrix[0] *= scale;
							matrix[1] *= scale;
							matrix[2] *= scale;
							matrix[4] *= scale;
							matrix[5] *= scale;
							matrix[6] *= scale;
							matrix[8] *= scale;
							matrix[9] *= scale;
							matrix[10] *= scale;
							rootNodeModel.setMatrix(matrix);
						} else {
							float[] existingScale = rootNodeModel.getScale();
							if (existingScale == null) {
								rootNodeModel.setScale(new float[] { (float) scale, (float) scale, (float) scale });
							} else {
								rootNodeModel.setScale(new float[] {
										(float) (existingScale[0] * scale),
										(float) (existingScale[1] * scale),
										(float) (existingScale[2] * scale) });
							}
						}
					}
				}
			}
			// The model is written and read back before compression, so compressMesh works on the
			// model as stored in the intermediate GLB rather than on the objects edited above.
			saveBinary(intermediatePath);
			sourcePath = intermediatePath;
			gltfModel = gltfModelReader.read(intermediatePath);
			compressMesh();
			saveBinary(tempOptimizedPath, textureVariants);
			// With ATOMIC_MOVE the move fails instead of falling back to a copy when the
			// filesystem cannot move atomically. Afterwards the output is re-read, so this
			// instance holds the written result.
			Files.move(tempOptimizedPath, optimizedPath, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			sourcePath = optimizedPath;
			gltfModel = gltfModelReader.read(optimizedPath);
		} catch (IOException | RuntimeException ex) {
			Files.deleteIfExists(tempOptimizedPath);
			throw ex;
		} finally {
			Files.deleteIfExists(intermediatePath);
			Files.deleteIfExists(tempOptimizedPath);
		}
	}

	/**
	 * Per-call bookkeeping for compressMesh: the Draco attribute ids of each compressed primitive,
	 * keyed by identity.
	 */
	private final Map<MeshPrimitiveModel, Map<String, Integer>> primitiveDracoAttributeIds = new IdentityHashMap<>();
	/**
	 * Each KHR_draco_mesh_compression extension map, keyed by identity, paired with the buffer
	 * view holding its Draco data. The pairs keep those views through the repack and let their
	 * indices be rewritten.
	 */
	private final Map<Map<String, Object>, DefaultBufferViewModel> primitiveDracoBufferViews = new IdentityHashMap<>();

	/**
	 * Compresses triangle-list primitives with Draco and attaches the KHR_draco_mesh_compression extension.
	 */
	public void compressMesh() throws IOException {
		ensureLoaded();
		if (!(gltfModel instanceof DefaultGltfModel defaultGltfModel)) {
			throw new IllegalStateException("Loaded glTF model is not mutable.");
		}
		// Both maps are reset so nothing from an earlier call carries into this one.
		primitiveDracoAttributeIds.clear();
		primitiveDracoBufferViews.clear();
		Set<AccessorModel> compressedPrimitiveAccessors = new HashSet<>();

		for (MeshModel meshModel : gltfModel.getMeshModels()) {
			for (MeshPrimitiveModel primitive : meshModel.getMeshPrimitiveModels()) {
				// Primitives already Draco-compressed are recorded first, so their Draco buffer
				// views survive the repack below. An out-of-range or immutable view aborts with an
				// IOException.
				if (primitive.getExtensions() == null
						|| !(primitive.getExtensions().get(KHR_DRACO_MESH_COMPRESSION)
								instanceof Map<?, ?> dracoExtension)
						|| !(dracoExtension.get("bufferView") instanceof Number bufferViewNumber)) continue;
				int bufferViewIndex = bufferViewNumber.intValue();
				if (bufferViewIndex < 0 || bufferViewIndex >= defaultGltfModel.getBufferViewModels().size()
						|| !(defaultGltfModel.getBufferViewModels().get(bufferViewIndex)
								instanceof DefaultBufferViewModel dracoBufferView)) {
					throw new IOException("The Draco extension references an invalid bufferView: " + bufferViewIndex);
				}
				primitiveDracoBufferViews.put((Map<String, Object>) dracoExtension, dracoBufferView);
			}
			compressMesh(defaultGltfModel, meshModel, compressedPrimitiveAccessors);
		}

		/* Accessors of compressed primitives are now represented only by the Draco data; detach their
		 * uncompressed buffer views so that data is dropped from the repacked buffer.
		 */
		for (AccessorModel accessor : compressedPrimitiveAccessors) {
			if (!(accessor instanceof DefaultAccessorModel defaultAccessorModel)) {
				throw new IllegalStateException("Compressed mesh accessor is not mutable.");
			}
			defaultAccessorModel.setBufferViewModel(null);
			defaultAccessorModel.setByteOffset(0);
		}

		// A buffer view is kept only if an accessor, an image or a Draco extension still refers to
		// it. All others are dropped, including the views just detached.
		Set<BufferViewModel> retainedBufferViews = new HashSet<>();
		for (AccessorModel accessor : gltfModel.getAccessorModels()) {
			BufferViewModel bufferViewModel = accessor.getBufferViewModel();
			if (bufferViewModel != null) retainedBufferViews.add(bufferViewModel);
		}
		for (ImageModel imageModel : gltfModel.getImageModels()) {
			BufferViewModel bufferViewModel = imageModel.getBufferViewModel();
			if (bufferViewModel != null) retainedBufferViews.add(bufferViewModel);
		}
		retainedBufferViews.addAll(primitiveDracoBufferViews.values());

		List<DefaultBufferViewModel> retainedDefaultBufferViews = new ArrayList<>();
		Map<DefaultBufferViewModel, byte[]> retainedBufferViewData = new LinkedHashMap<>();
		// The bytes of every kept view are copied before the buffer is replaced, because the views
		// read from the old buffer data. Kept views keep their original order.
		for (BufferViewModel bufferViewModel : defaultGltfModel.getBufferViewModels()) {
			if (!retainedBufferViews.contains(bufferViewModel)) continue;
			if (!(bufferViewModel instanceof DefaultBufferViewModel defaultBufferViewModel)) {
				throw new IllegalStateException("Retained buffer view is not mutable.");
			}
			ByteBuffer bufferViewData = defaultBufferViewModel.getBufferViewData();
			byte[] bytes = new byte[bufferViewData.remaining()];
			bufferViewData.get(bytes);
			retainedDefaultBufferViews.add(defaultBufferViewModel);
			retainedBufferViewData.put(defaultBufferViewModel, bytes);
		}

		// All kept views are packed into buffer 0 at four-byte offsets; for example, views of 6
		// and 8 bytes land at offsets 0 and 8, with two zero bytes between them. Every buffer
		// other than this one is then removed from the model.
		DefaultBufferModel bufferModel = getOrCreatePrimaryBuffer(defaultGltfModel);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		for (DefaultBufferViewModel bufferViewModel : retainedDefaultBufferViews) {
			int byteOffset = alignToFourBytes(outputStream.size());
			while (outputStream.size() < byteOffset) {
				outputStream.write(0);
			}
			byte[] bytes = retainedBufferViewData.get(bufferViewModel);
			outputStream.write(bytes);
			bufferViewModel.setBufferModel(bufferModel);
			bufferViewModel.setByteOffset(byteOffset);
			bufferViewModel.setByteLength(bytes.length);
		}
		bufferModel.setBufferData(ByteBuffer.wrap(outputStream.toByteArray()));
		defaultGltfModel.clearBufferModels();
		defaultGltfModel.addBufferModel(bufferModel);
		defaultGltfModel.clearBufferViewModels();
		for (DefaultBufferViewModel bufferViewModel : retainedDefaultBufferViews) {
			defaultGltfModel.addBufferViewModel(bufferViewModel);
		}
		// Kept views are re-added in packing order, so their indices change. Each Draco
		// extension's bufferView is therefore rewritten from its view's new position.
		for (Map.Entry<Map<String, Object>, DefaultBufferViewModel> entry
				: primitiveDracoBufferViews.entrySet()) {
			entry.getKey().put("bufferView", defaultGltfModel.getBufferViewModels().indexOf(entry.getValue()));
		}
	}

	private void resizeImage(ImageModel imageModel, int goalWidth, int goalHeight) throws IOException {
		// Immutable images, images without loaded data and images ImageIO cannot decode are logged
		// and skipped rather than failing the caller.
		if (!(imageModel instanceof DefaultImageModel defaultImageModel)) {
			log.warning("Skipping immutable image model: " + imageModel.getName());
			return;
		}

		ByteBuffer imageData = imageModel.getImageData();
		if (imageData == null) {
			log.warning("Skipping image with no loaded data: " + imageModel.getName());
			return;
		}

		BufferedImage sourceImage;
		try (InputStream inputStream = Buffers.createByteBufferInputStream(imageData.slice())) {
			sourceImage = ImageIO.read(inputStream);
		}

		if (sourceImage == null) {
			log.warning("Skipping unreadable image: " + imageModel.getName());
			return;
		}

		// Images already within the box are left untouched and keep their original bytes and
		// format.
		if (sourceImage.getWidth() <= goalWidth && sourceImage.getHeight() <= goalHeight) return;
		double scale = Math.min((double) goalWidth / sourceImage.getWidth(), (double) goalHeight / sourceImage.getHeight());
		int targetWidth = Math.max(1, (int) Math.round(sourceImage.getWidth() * scale));
		int targetHeight = Math.max(1, (int) Math.round(sourceImage.getHeight() * scale));
		BufferedImage resizedImage = resizeImage(sourceImage, targetWidth, targetHeight, getOutputImageType(sourceImage));

		// The result is always PNG, whatever the source format was.
		String imageFormat = "png";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		boolean written = ImageIO.write(resizedImage, imageFormat, outputStream);
		if (!written) {
			log.warning("Skipping image because no ImageIO writer was found for format: " + imageFormat);
			return;
		}

		byte[] bytes = outputStream.toByteArray();
		defaultImageModel.setImageData(ByteBuffer.wrap(bytes));
		defaultImageModel.setMimeType(toMimeType(imageFormat));
		defaultImageModel.setUri(null);
		defaultImageModel.setBufferViewModel(null);
	}

	private BufferedImage resizeImage(BufferedImage sourceImage, int targetWidth, int targetHeight, int outputImageType) {
		// Draws the source scaled into a new image of the given type using bicubic, quality and
		// antialiasing hints. The graphics context is disposed even if drawing throws.
		BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, outputImageType);
		Graphics2D graphics = resizedImage.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.drawImage(sourceImage, 0, 0, targetWidth, targetHeight, null);
		} finally {
			graphics.dispose();
		}
		return resizedImage;
	}

	private int getOutputImageType(BufferedImage sourceImage) {
		// Images with an alpha channel keep it in ARGB; all others are drawn to RGB.
		if (sourceImage.getColorModel().hasAlpha()) return BufferedImage.TYPE_INT_ARGB;
		return BufferedImage.TYPE_INT_RGB;
	}

	private String getImageFormat(ImageModel imageModel) {
		// The mime type is checked before the uri; for example, image/jpeg gives jpg. A uri is
		// checked only for .jpg, .jpeg and .webp. Anything unrecognized, including a missing mime
		// type and uri, counts as png.
		String mimeType = imageModel.getMimeType();
		if (mimeType != null) {
			String lower = mimeType.toLowerCase(Locale.ROOT);
			if (lower.contains("jpeg") || lower.contains("jpg")) return "jpg";
			if (lower.contains("png")) return "png";
			if (lower.contains("webp")) return "webp";
		}
		String uri = imageModel.getUri();
		if (uri != null) {
			String lower = uri.toLowerCase(Locale.ROOT);
			if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "jpg";
			if (lower.endsWith(".webp")) return "webp";
		}
		return "png";
	}

	private String toMimeType(String imageFormat) {
		// Unknown formats map to image/png.
		return switch (imageFormat.toLowerCase(Locale.ROOT)) {
			case "jpg", "jpeg" -> "image/jpeg";
			case "webp" -> "image/webp";
			default -> "image/png";
		};
	}

	private void compressMesh(DefaultGltfModel defaultGltfModel, MeshModel meshModel, Set<AccessorModel> compressedPrimitiveAccessors) throws IOException {
		// Primitives that already carry the Draco extension are skipped, as are non-triangle
		// primitives and those without POSITION, for which createCompressedMesh returns null.
		for (MeshPrimitiveModel primitive : meshModel.getMeshPrimitiveModels()) {
			if (primitive.getExtensions() != null && primitive.getExtensions().containsKey(KHR_DRACO_MESH_COMPRESSION)) continue;
			if (primitive.getMode() != GL_TRIANGLES) {
				log.fine(() -> "Skipping non-triangle primitive in mesh: " + meshModel.getName());
				continue;
			}

			byte[] compressedMesh = createCompressedMesh(primitive);
			if (compressedMesh == null) continue;

			// The Draco bytes are appended to buffer 0 as a new view. The index written here is
			// provisional, since the public compressMesh rewrites it after repacking.
			DefaultBufferViewModel dracoBufferView = appendBufferView(defaultGltfModel, compressedMesh);
			Map<String, Object> dracoExtension = new LinkedHashMap<>();
			dracoExtension.put("bufferView", defaultGltfModel.getBufferViewModels().indexOf(dracoBufferView));
			dracoExtension.put("attributes", createDracoAttributeMap(primitive));
			// Recorded so the new view survives the repack and its index is updated.
			primitiveDracoBufferViews.put(dracoExtension, dracoBufferView);

			if (primitive instanceof AbstractModelElement abstractModelElement) {
				abstractModelElement.addExtension(KHR_DRACO_MESH_COMPRESSION, dracoExtension);
			} else {
				primitive.getExtensions().put(KHR_DRACO_MESH_COMPRESSION, dracoExtension);
			}
			addExtensionUsed(KHR_DRACO_MESH_COMPRESSION);
			if (gltfModel.getExtensionsModel() instanceof DefaultExtensionsModel defaultExtensionsModel) {
				defaultExtensionsModel.addExtensionRequired(KHR_DRACO_MESH_COMPRESSION);
			}
			// Only the attribute accessors the encoder wrote are collected and detached later.
			// The others keep their uncompressed data.
			Map<String, Integer> encodedAttributeIds = primitiveDracoAttributeIds.get(primitive);
			primitive.getAttributes().forEach((attributeName, accessor) -> {
				if (encodedAttributeIds.containsKey(attributeName)) compressedPrimitiveAccessors.add(accessor);
			});
			// Indices always go to Draco as faces, so the index accessor is detached whenever one
			// is present.
			if (primitive.getIndices() != null) compressedPrimitiveAccessors.add(primitive.getIndices());
		}
	}

	private byte[] createCompressedMesh(MeshPrimitiveModel primitive) throws IOException {
		AccessorModel positionAccessor = primitive.getAttributes().get("POSITION");
		if (positionAccessor == null) {
			log.warning("Skipping primitive without POSITION accessor.");
			return null;
		}

		DracoMesh dracoMesh = new DracoMesh();
		// The POSITION count sets the number of points, and every other attribute is checked
		// against it.
		dracoMesh.setNumPoints(positionAccessor.getCount());

		// Draco attribute types: 0 position, 1 normal, 2 color, 3 texture coordinate, 4 generic
		Map<String, Integer> dracoAttributeIds = new HashMap<>();
		PointAttribute positionAttribute = createVector3Attribute(0, positionAccessor);
		dracoMesh.addAttribute(positionAttribute);
		dracoAttributeIds.put("POSITION", (int) positionAttribute.getUniqueId());

		AccessorModel normalAccessor = primitive.getAttributes().get("NORMAL");
		// NORMAL and TEXCOORD_0 are silently left out when their counts differ from POSITION, and
		// then keep their uncompressed accessors. JOINTS_0 and WEIGHTS_0 instead throw on a
		// mismatch.
		if (normalAccessor != null && normalAccessor.getCount() == positionAccessor.getCount()) {
			PointAttribute normalAttribute = createVector3Attribute(1, normalAccessor);
			dracoMesh.addAttribute(normalAttribute);
			dracoAttributeIds.put("NORMAL", (int) normalAttribute.getUniqueId());
		}

		AccessorModel texCoordAccessor = primitive.getAttributes().get("TEXCOORD_0");
		if (texCoordAccessor != null && texCoordAccessor.getCount() == positionAccessor.getCount()) {
			PointAttribute texCoordAttribute = createVector2Attribute(3, texCoordAccessor);
			dracoMesh.addAttribute(texCoordAttribute);
			dracoAttributeIds.put("TEXCOORD_0", (int) texCoordAttribute.getUniqueId());
		}

		addGenericDracoAttribute(dracoMesh, dracoAttributeIds, primitive, "JOINTS_0", positionAccessor.getCount());
		addGenericDracoAttribute(dracoMesh, dracoAttributeIds, primitive, "WEIGHTS_0", positionAccessor.getCount());
		addFaces(dracoMesh, primitive, positionAccessor.getCount());
		// Ids are stored before encoding, because createDracoAttributeMap and the caller's
		// accessor collection read them after this method returns.
		primitiveDracoAttributeIds.put(primitive, dracoAttributeIds);

		DracoEncodeOptions options = new DracoEncodeOptions();
		options.setCompressionLevel(DracoCompressionLevel.STANDARD);
		options.setColorBits(10);
		try {
			// Any encoder exception is wrapped in an IOException, with the original kept as its
			// cause.
			return Draco.encode(dracoMesh, options);
		} catch (Exception ex) {
			throw new IOException("Failed to encode Draco mesh.", ex);
		}
	}

	private Map<String, Object> createDracoAttributeMap(MeshPrimitiveModel primitive) {
		// Lists each primitive attribute that Draco encoded, in the primitive's attribute order,
		// with its Draco unique id. Attributes left uncompressed are omitted.
		Map<String, Integer> attributeIds = primitiveDracoAttributeIds.get(primitive);
		Map<String, Object> attributeMap = new LinkedHashMap<>();
		primitive.getAttributes().keySet().forEach(attributeName -> {
			Integer attributeId = attributeIds.get(attributeName);
			if (attributeId != null) attributeMap.put(attributeName, attributeId);
		});
		return attributeMap;
	}

	private PointAttribute createVector3Attribute(int attributeType, AccessorModel accessor) {
		// Reads the first three components of each element as floats, giving one Vector3 per
		// accessor element.
		AccessorFloatData accessorData = AccessorDatas.createFloat(accessor);
		Vector3[] values = new Vector3[accessor.getCount()];
		for (int i = 0; i < accessor.getCount(); i++) {
			values[i] = new Vector3(accessorData.get(i, 0), accessorData.get(i, 1), accessorData.get(i, 2));
		}
		return PointAttribute.wrap(attributeType, values);
	}

	private PointAttribute createVector2Attribute(int attributeType, AccessorModel accessor) {
		// Reads the first two components of each element as floats, giving one Vector2 per
		// accessor element.
		AccessorFloatData accessorData = AccessorDatas.createFloat(accessor);
		Vector2[] values = new Vector2[accessor.getCount()];
		for (int i = 0; i < accessor.getCount(); i++) {
			values[i] = new Vector2(accessorData.get(i, 0), accessorData.get(i, 1));
		}
		return PointAttribute.wrap(attributeType, values);
	}

	private void addGenericDracoAttribute(DracoMesh dracoMesh, Map<String, Integer> dracoAttributeIds, MeshPrimitiveModel primitive,
			String attributeName, int positionCount) {
		AccessorModel accessor = primitive.getAttributes().get(attributeName);
		// An absent attribute is not an error; it is simply not encoded.
		if (accessor == null) return;
		if (accessor.getCount() != positionCount) {
			throw new IllegalArgumentException("Accessor " + attributeName + " count does not match POSITION count.");
		}

		PointAttribute attribute = createGenericAttribute(accessor, attributeName);
		dracoMesh.addAttribute(attribute);
		dracoAttributeIds.put(attributeName, (int) attribute.getUniqueId());
	}

	private PointAttribute createGenericAttribute(AccessorModel accessor, String attributeName) {
		// Copies the accessor's component values element by element into a little-endian byte
		// array of count x components x type length bytes. For example, a VEC4 unsigned-short
		// JOINTS_0 (5123, Draco code 4, 2 bytes) with 100 elements needs 100 x 4 x 2 = 800 bytes.
		AccessorData accessorData = AccessorDatas.create(accessor);
		int components = accessorData.getNumComponentsPerElement();
		boolean quantizeRiggingAttribute = "WEIGHTS_0".equals(attributeName);
		int dataType = dracoDataType(accessor.getComponentType());
		ByteBuffer bytes = ByteBuffer.allocate(accessor.getCount() * components * dracoDataTypeLength(dataType))
				.order(ByteOrder.LITTLE_ENDIAN);
		for (int element = 0; element < accessor.getCount(); element++) {
			for (int component = 0; component < components; component++) {
				writeAccessorComponent(bytes, accessorData, element, component);
			}
		}
		// Weights use the color attribute type (2) so they are quantized with the color bits; others are generic (4)
		return new PointAttribute(quantizeRiggingAttribute ? 2 : 4,
				dataType, components, accessor.isNormalized(), -1, 0,
				new DataBuffer(bytes.array()));
	}

	private void writeAccessorComponent(ByteBuffer bytes, AccessorData accessorData, int element, int component) {
		// Each value is written with the width of its jgltf data class (byte, short, int or
		// float); any other data class is rejected.
		switch (accessorData) {
			case AccessorByteData byteData -> bytes.put(byteData.get(element, component));
			case AccessorShortData shortData -> bytes.putShort(shortData.get(element, component));
			case AccessorIntData intData -> bytes.putInt(intData.get(element, component));
			case AccessorFloatData floatData -> bytes.putFloat(floatData.get(element, component));
			default -> throw new IllegalArgumentException("Unsupported accessor data type for Draco attribute: " + accessorData.getClass());
		}
	}

	/** Maps a glTF component type to the Draco data type code. */
	private int dracoDataType(int glComponentType) {
		// Covers glTF's six accessor component types: 5120 byte, 5121 unsigned byte, 5122 short,
		// 5123 unsigned short, 5125 unsigned int and 5126 float. Any other value throws.
		return switch (glComponentType) {
			case 5123 -> 4;
			case 5125 -> 6;
			case 5126 -> 9;
			case 5120 -> 1;
			case 5121 -> 2;
			case 5122 -> 3;
			default -> throw new IllegalArgumentException("Unsupported accessor component type for Draco attribute: " + glComponentType);
		};
	}

	/** Byte length of a single value of the given Draco data type code. */
	private int dracoDataTypeLength(int dataType) {
		// Widths in bytes for the listed codes; of these, dracoDataType produces only 1, 2, 3, 4,
		// 6 and 9.
		return switch (dataType) {
			case 1, 2, 11 -> 1;
			case 3, 4 -> 2;
			case 5, 6, 9 -> 4;
			case 7, 8, 10 -> 8;
			default -> throw new IllegalArgumentException("Unsupported Draco data type: " + dataType);
		};
	}

	private void addFaces(DracoMesh dracoMesh, MeshPrimitiveModel primitive, int positionCount) {
		// Without indices, consecutive position triplets form faces; for example, 7 positions give
		// (0,1,2) and (3,4,5), and the last vertex is ignored. With indices, triplets of index
		// values are used the same way, and a trailing partial triangle is dropped.
		AccessorModel indices = primitive.getIndices();
		if (indices == null) {
			for (int i = 0; i + 2 < positionCount; i += 3) {
				dracoMesh.addFace(new int[] { i, i + 1, i + 2 });
			}
			return;
		}

		AccessorData indexData = AccessorDatas.create(indices);
		for (int i = 0; i + 2 < indices.getCount(); i += 3) {
			dracoMesh.addFace(new int[] {
					getIndex(indexData, i),
					getIndex(indexData, i + 1),
					getIndex(indexData, i + 2) });
		}
	}

	private int getIndex(AccessorData indexData, int index) {
		// Short and byte index data are read through getInt so that each value comes back as an
		// int.
		return switch (indexData) {
			case AccessorIntData intData -> intData.get(index);
			case AccessorShortData shortData -> shortData.getInt(index);
			case AccessorByteData byteData -> byteData.getInt(index);
			default -> throw new IllegalArgumentException("Unsupported index accessor data type: " + indexData.getClass());
		};
	}

	private DefaultBufferViewModel appendBufferView(DefaultGltfModel defaultGltfModel, byte[] data) {
		// Builds a new buffer from the existing bytes, zero padding up to a four-byte offset, and
		// then the data. For example, 10 existing bytes and 20 new ones give offset 12 and a
		// 32-byte buffer. Null buffer data counts as empty.
		DefaultBufferModel bufferModel = getOrCreatePrimaryBuffer(defaultGltfModel);
		ByteBuffer existingBufferData = bufferModel.getBufferData();
		ByteBuffer existingSlice = existingBufferData == null ? ByteBuffer.allocate(0) : existingBufferData.slice();
		int existingLength = existingSlice.remaining();
		int byteOffset = alignToFourBytes(existingLength);

		int newLength = byteOffset + data.length;
		ByteBuffer newBufferData = ByteBuffer.allocate(newLength);
		newBufferData.put(existingSlice);
		while (newBufferData.position() < byteOffset) {
			newBufferData.put((byte) 0);
		}
		newBufferData.put(data);
		// flip() sets the limit to the bytes written and the position to 0, so readers see the
		// whole new buffer.
		newBufferData.flip();
		bufferModel.setBufferData(newBufferData);

		// The new view is appended to the model's list, so it is the last view when this method
		// returns.
		DefaultBufferViewModel bufferViewModel = new DefaultBufferViewModel(null);
		bufferViewModel.setBufferModel(bufferModel);
		bufferViewModel.setByteOffset(byteOffset);
		bufferViewModel.setByteLength(data.length);
		defaultGltfModel.addBufferViewModel(bufferViewModel);
		return bufferViewModel;
	}

	private DefaultBufferModel getOrCreatePrimaryBuffer(DefaultGltfModel defaultGltfModel) {
		// Buffer 0 is reused; a model without buffers gets a new empty buffer registered.
		if (!defaultGltfModel.getBufferModels().isEmpty()) {
			BufferModel bufferModel = defaultGltfModel.getBufferModels().getFirst();
			if (bufferModel instanceof DefaultBufferModel defaultBufferModel) {
				return defaultBufferModel;
			}
			throw new IllegalStateException("Primary buffer model is not mutable.");
		}

		DefaultBufferModel bufferModel = new DefaultBufferModel();
		bufferModel.setBufferData(ByteBuffer.allocate(0));
		defaultGltfModel.addBufferModel(bufferModel);
		return bufferModel;
	}

	private int alignToFourBytes(int value) {
		// Rounds up to a multiple of four: 13 becomes 16, and 12 stays 12.
		return (value + 3) & ~3;
	}

	private Set<ImageModel> collectTextureImages() {
		// Gathers each texture's direct image, or else the image named by an in-range
		// EXT_texture_webp source. The set holds an image shared by several textures only once.
		Set<ImageModel> images = new HashSet<>();
		for (TextureModel textureModel : gltfModel.getTextureModels()) {
			ImageModel imageModel = textureModel.getImageModel();
			if (imageModel != null) {
				images.add(imageModel);
				continue;
			}
			Map<String, Object> extensions = textureModel.getExtensions();
			if (extensions != null && extensions.get(EXT_TEXTURE_WEBP) instanceof Map<?, ?> webPExtension) {
				Object source = webPExtension.get("source");
				if (source instanceof Number sourceNumber) {
					int imageIndex = sourceNumber.intValue();
					if (imageIndex >= 0 && imageIndex < gltfModel.getImageModels().size()) {
						images.add(gltfModel.getImageModels().get(imageIndex));
					}
				}
			}
		}
		return images;
	}

	private Set<MeshModel> collectSkinnedMeshes() {
		// Gathers the meshes of every node that has a skin.
		Set<MeshModel> skinnedMeshes = new HashSet<>();
		for (NodeModel nodeModel : gltfModel.getNodeModels()) {
			if (nodeModel.getSkinModel() != null) {
				skinnedMeshes.addAll(nodeModel.getMeshModels());
			}
		}
		return skinnedMeshes;
	}

	private void addExtensionUsed(String extensionName) {
		// Adds the name only when it is not already listed, on both the DefaultExtensionsModel
		// path and the plain-list path.
		if (gltfModel.getExtensionsModel() instanceof DefaultExtensionsModel defaultExtensionsModel) {
			if (!defaultExtensionsModel.getExtensionsUsed().contains(extensionName)) {
				defaultExtensionsModel.addExtensionUsed(extensionName);
			}
		} else if (!gltfModel.getExtensionsModel().getExtensionsUsed().contains(extensionName)) {
			gltfModel.getExtensionsModel().getExtensionsUsed().add(extensionName);
		}
	}

	private Path createBackupPath(Path path) {
		// Replaces a .glb ending in any letter case with .original.glb; any other name gets
		// .original.glb appended. For example, Model.GLB gives Model.original.glb.
		String filename = path.getFileName().toString();
		String lowerFilename = filename.toLowerCase(Locale.ROOT);
		if (lowerFilename.endsWith(".glb")) {
			return path.resolveSibling(filename.substring(0, filename.length() - ".glb".length()) + ".original.glb");
		}
		return path.resolveSibling(filename + ".original.glb");
	}

	private void ensureLoaded() {
		if (gltfModel == null) {
			throw new IllegalStateException("No glTF model has been loaded.");
		}
	}
}
