/*
 * Swaps the diffuse textures in this LOD's subtree between the embedded 512px images and larger
 * companion image files stored beside a GLB model, based on camera distance. Each update records
 * the distance from the LOD origin to the camera. Within the threshold, it looks for a companion
 * file, replaces the matching PhongMaterials with private copies, and loads the image on a virtual
 * thread; loads are shared across instances by path. The loaded image is applied on the FX thread.
 * Beyond the demotion distance, the original images are put back and the load state is reset so
 * the cycle can repeat.
 */
package org.cymetix.manager.display.render3d.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;

import javax.imageio.ImageIO;

import org.fxyz3d.shapes.polygon.PolygonMeshView;
import org.cymetix.manager.display.render3d.RRJFXMaterial;

/**
 * {@link LOD} variant that swaps LOD-wide {@link Image} textures between the default 512px in-GLB texture and
 * optional higher resolution companion files based on this LOD's scene-space distance from the camera.
 */
public class TextureManagedLOD extends LOD {

	private static final Logger log = Logger.getLogger(TextureManagedLOD.class.getName());

	/**
	 * Embedded textures are recognized by being exactly this size in both dimensions, and
	 * companion images must be larger than it.
	 */
	private static final int DEFAULT_TEXTURE_WIDTH = 512;
	/**
	 * Widths to probe, widest first, when the GLB carries no usable variant list.
	 */
	private static final List<Integer> DEFAULT_FULL_TEXTURE_WIDTHS = List.of(2048, 1024);
	/**
	 * Compared against the first little-endian int of the GLB header; the next constant is
	 * compared against the type of the first chunk.
	 */
	private static final int GLB_MAGIC = 0x46546C67;
	private static final int GLB_JSON_CHUNK_TYPE = 0x4E4F534A;
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	private static final String[] FULL_TEXTURE_EXTENSIONS = { ".webp", ".png" };
	/**
	 * Gives hysteresis. With a 10 m threshold the full texture is promoted at 10 m or closer but
	 * demoted only beyond 12.5 m, so a camera hovering near 10 m does not flip textures back and
	 * forth.
	 */
	private static final double FULL_TEXTURE_DEMOTE_MULTIPLIER = 1.25;
	public static final double DEFAULT_FULL_TEXTURE_DISTANCE_METERS = 10;
	public static final double BUILDING_FULL_TEXTURE_DISTANCE_METERS = 400;

	/**
	 * Guards textureLoads, which maps a normalized path to its in-flight load so LODs sharing a
	 * file decode it once.
	 */
	private static final Object TEXTURE_LOAD_LOCK = new Object();
	private static final Map<Path, CompletableFuture<LoadedTexture>> textureLoads = new HashMap<>();

	private final Path modelPath;
	private final double fullTextureDistance;

	/**
	 * Null until first captured; holds copies of the materials that only this LOD changes.
	 */
	private List<TextureTarget> textureTargets = null;
	private Path fullTexturePath = null;
	private Image fullTexture = null;
	private int fullTextureWidth = 0;
	/**
	 * Set once a lookup or load has begun, so repeated updates do not probe the disk again.
	 */
	private boolean fullTextureLoadRequested = false;
	private boolean fullTextureMounted = false;
	/**
	 * Infinity until an update supplies both positions, so nothing loads before that.
	 */
	private double lastDistance = Double.POSITIVE_INFINITY;
	/**
	 * Width last logged, 0 before any switch.
	 */
	private int mountedTextureWidth = 0;

	public TextureManagedLOD(File modelFile) {
		this(modelFile == null ? null : modelFile.toPath(), DEFAULT_FULL_TEXTURE_DISTANCE_METERS);
	}

	public TextureManagedLOD(File modelFile, double fullTextureDistance) {
		this(modelFile == null ? null : modelFile.toPath(), fullTextureDistance);
	}

	public TextureManagedLOD(File modelFile, String objectType) {
		this(modelFile, fullTextureDistanceForType(objectType));
	}

	public TextureManagedLOD(Path modelPath) {
		this(modelPath, DEFAULT_FULL_TEXTURE_DISTANCE_METERS);
	}

	public TextureManagedLOD(Path modelPath, double fullTextureDistance) {
		this.modelPath = modelPath == null ? null : modelPath.toAbsolutePath().normalize();
		// Negative distances clamp to 0, so the full texture is then used only at zero distance.
		this.fullTextureDistance = Math.max(0, fullTextureDistance);
	}

	static double fullTextureDistanceForType(String objectType) {
		// Any other type, including null, gets the 10 m default.
		return "Building".equals(objectType) ? BUILDING_FULL_TEXTURE_DISTANCE_METERS : DEFAULT_FULL_TEXTURE_DISTANCE_METERS;
	}

	@Override
	public void update(Point3D cameraScenePosition) {
		super.update(cameraScenePosition);
		if (cameraScenePosition == null) {
			return;
		}

		// The LOD's local origin in scene coordinates is the point measured against the camera.
		Point3D lodScenePosition = localToScene(Point3D.ZERO);
		if (lodScenePosition == null) {
			return;
		}

		lastDistance = lodScenePosition.distance(cameraScenePosition);
		updateMountedTexture();
	}


	public double lastDistance() {
		return lastDistance;
	}

	public int mountedTextureWidth() {
		return mountedTextureWidth;
	}

	public void contentChanged() {
		// Restores the original images on the old copies before dropping them, then forgets
		// targets and path so the next request captures and probes again.
		if (fullTextureMounted) {
			mountDefaultTexture();
		}
		textureTargets = null;
		fullTextureLoadRequested = false;
		fullTexturePath = null;
		updateMountedTexture();
	}

	private void updateMountedTexture() {
		// Between the threshold and 1.25 times it, neither branch runs, so whatever is mounted
		// stays.
		if (lastDistance <= fullTextureDistance) {
			requestFullTexture();
			// Mounts an image that is already held without waiting for another load.
			if (fullTexture != null && !fullTextureMounted) {
				mountFullTexture();
			}
		} else if (lastDistance > fullTextureDistance * FULL_TEXTURE_DEMOTE_MULTIPLIER && fullTextureMounted) {
			mountDefaultTexture();
		}

	}

	private void requestFullTexture() {
		if (fullTextureLoadRequested) {
			return;
		}

		// Probing comes before capture, so models without companion files never have their
		// materials replaced.
		fullTexturePath = findFullTexturePath(modelPath);
		if (fullTexturePath == null) {
			fullTextureLoadRequested = true;
			return;
		}

		if (textureTargets == null) {
			textureTargets = captureTextureTargets(this);
		}
		// Empty when no PhongMaterial has a 512×512 diffuse map; the flag stays set, so this is
		// not retried until contentChanged.
		if (textureTargets.isEmpty()) {
			fullTextureLoadRequested = true;
			return;
		}

		fullTextureLoadRequested = true;
		// Materials are changed only on the FX thread. Distance is checked again because the
		// camera may have moved away during the load; in that case the request is cleared so a
		// later approach starts over. After an error the flag stays set, so there is no retry
		// until contentChanged.
		sharedTextureLoad(fullTexturePath).whenComplete((loadedTexture, error) -> runOnFxThread(() -> {
			if (error != null) {
				log.log(java.util.logging.Level.WARNING, "Unable to load high-resolution GLTF texture " + fullTexturePath + ".", error);
				return;
			}
			if (lastDistance <= fullTextureDistance) {
				fullTexture = loadedTexture.image();
				fullTextureWidth = loadedTexture.width();
				mountFullTexture();
			} else {
				fullTextureLoadRequested = false;
				fullTexturePath = null;
			}
		}));
	}

	private void mountFullTexture() {
		if (fullTexture == null || textureTargets == null) {
			return;
		}
		// Every copy receives the same loaded Image.
		textureTargets.forEach(target -> target.material().setDiffuseMap(fullTexture));
		fullTextureMounted = true;
		logTextureSwitch(fullTextureWidth);
	}

	private void mountDefaultTexture() {
		if (textureTargets == null) {
			return;
		}
		// Each copy gets back the exact Image it held when it was captured.
		textureTargets.forEach(target -> target.material().setDiffuseMap(target.defaultTexture()));
		fullTextureMounted = false;
		logTextureSwitch(DEFAULT_TEXTURE_WIDTH);
		// Releases the large image and clears the request state, so coming close again probes and
		// loads anew.
		fullTexture = null;
		fullTextureWidth = 0;
		fullTextureLoadRequested = false;
		fullTexturePath = null;
	}

	private void logTextureSwitch(int textureWidth) {
		// Logs only when the width actually changes.
		if (mountedTextureWidth == textureWidth) {
			return;
		}
		mountedTextureWidth = textureWidth;
		String distanceMessage = Double.isInfinite(lastDistance) ? "" : ", distance " + Math.round(lastDistance) + "m";
		String modelMessage = modelPath == null ? "" : ", model=\"" + modelPath + "\"";
		log.info(() -> "TextureManagedLOD switched texture to " + textureWidth + "px" + distanceMessage + modelMessage + ".");
	}

	/**
	 * The first material in depth-first order with a 512×512 map is the primary one. Only
	 * materials drawing the same texture are targeted. Each distinct material is copied once by
	 * identity, and every node that used it gets that same copy. Sharing within the subtree is
	 * kept, while the original instances are left unchanged.
	 */
	private static List<TextureTarget> captureTextureTargets(Node root) {
		List<MaterialUse> materialUses = new ArrayList<>();
		collectMaterialUses(root, materialUses);
		MaterialUse primaryUse = materialUses.stream()
				.filter(materialUse -> isDefaultTexture(materialUse.material().getDiffuseMap()))
				.findFirst()
				.orElse(null);
		if (primaryUse == null) {
			return List.of();
		}

		int primarySourceIndex = textureSourceIndex(primaryUse.material());
		Image primaryTexture = primaryUse.material().getDiffuseMap();
		IdentityHashMap<PhongMaterial, TextureTarget> copiedMaterials = new IdentityHashMap<>();

		for (MaterialUse use : materialUses) {
			PhongMaterial material = use.material();
			if (!isDefaultTexture(material.getDiffuseMap()) || !usesPrimaryTexture(material, primarySourceIndex, primaryTexture)) {
				continue;
			}

			TextureTarget target = copiedMaterials.get(material);
			if (target == null) {
				PhongMaterial materialCopy = copyMaterial(material);
				target = new TextureTarget(materialCopy, material.getDiffuseMap());
				copiedMaterials.put(material, target);
			}
			setMaterial(use.node(), target.material());
		}

		return List.copyOf(copiedMaterials.values());
	}

	private static void collectMaterialUses(Node node, List<MaterialUse> materialUses) {
		// Returns before the Parent check, so the children of a PolygonMeshView are not visited.
		if (node instanceof PolygonMeshView meshView) {
			addMaterialUse(meshView, meshView.getMaterial(), materialUses);
			return;
		}
		if (node instanceof Shape3D shape) {
			addMaterialUse(shape, shape.getMaterial(), materialUses);
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				collectMaterialUses(child, materialUses);
			}
		}
	}

	private static void addMaterialUse(Node node, Material material, List<MaterialUse> materialUses) {
		// Null and non-Phong materials are skipped.
		if (material instanceof PhongMaterial phongMaterial) {
			materialUses.add(new MaterialUse(node, phongMaterial));
		}
	}

	/**
	 * Compares glTF source indices when both are known. For example, primary index 3 and material
	 * index 3 match even if the Image objects differ. If either index is -1, only the very same
	 * Image instance matches.
	 */
	private static boolean usesPrimaryTexture(PhongMaterial material, int primarySourceIndex, Image primaryTexture) {
		int sourceIndex = textureSourceIndex(material);
		if (primarySourceIndex >= 0 && sourceIndex >= 0) {
			return sourceIndex == primarySourceIndex;
		}
		return material.getDiffuseMap() == primaryTexture;
	}

	private static int textureSourceIndex(PhongMaterial material) {
		// -1 means no source index is known.
		return material instanceof RRJFXMaterial rrMaterial ? rrMaterial.gltfDiffuseTextureSourceIndex() : -1;
	}

	private static boolean isDefaultTexture(Image image) {
		// Rounding lets a 511.6px dimension count as 512.
		return image != null
				&& Math.round(image.getWidth()) == DEFAULT_TEXTURE_WIDTH
				&& Math.round(image.getHeight()) == DEFAULT_TEXTURE_WIDTH;
	}

	private static PhongMaterial copyMaterial(PhongMaterial source) {
		// The copy lets this LOD change the diffuse map without touching the original instance.
		PhongMaterial copy = new PhongMaterial();
		copy.setDiffuseColor(source.getDiffuseColor());
		copy.setDiffuseMap(source.getDiffuseMap());
		copy.setSpecularColor(source.getSpecularColor());
		copy.setSpecularMap(source.getSpecularMap());
		copy.setSpecularPower(source.getSpecularPower());
		copy.setBumpMap(source.getBumpMap());
		copy.setSelfIlluminationMap(source.getSelfIlluminationMap());
		return copy;
	}

	/**
	 * Other node types are left as they are.
	 */
	private static void setMaterial(Node node, PhongMaterial material) {
		if (node instanceof PolygonMeshView meshView) {
			meshView.setMaterial(material);
		} else if (node instanceof Shape3D shape) {
			shape.setMaterial(material);
		}
	}

	/**
	 * Tries widths widest first and .webp before .png at each width; the first regular file found
	 * wins. For tree.glb with [2048, 1024], the order is tree_2048.webp, tree_2048.png,
	 * tree_1024.webp, tree_1024.png.
	 */
	static Path findFullTexturePath(Path modelPath) {
		for (int textureWidth : availableTextureWidths(modelPath)) {
			for (String extension : FULL_TEXTURE_EXTENSIONS) {
				Path texturePath = companionTexturePath(modelPath, textureWidth, extension);
				if (texturePath != null && Files.isRegularFile(texturePath)) {
					return texturePath;
				}
			}
		}
		return null;
	}

	static List<Integer> availableTextureWidths(Path modelPath) {
		// A missing model falls back to the default widths.
		if (modelPath == null || !Files.isRegularFile(modelPath)) {
			return DEFAULT_FULL_TEXTURE_WIDTHS;
		}

		try (InputStream input = Files.newInputStream(modelPath)) {
			// Reads the 12-byte GLB header plus the first chunk's length and type.
			byte[] header = input.readNBytes(20);
			if (header.length != 20) {
				return DEFAULT_FULL_TEXTURE_WIDTHS;
			}

			ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			// Requires the magic value, version 2, and a JSON first chunk.
			if (buffer.getInt(0) != GLB_MAGIC
					|| buffer.getInt(4) != 2
					|| buffer.getInt(16) != GLB_JSON_CHUNK_TYPE) {
				return DEFAULT_FULL_TEXTURE_WIDTHS;
			}

			int jsonLength = buffer.getInt(12);
			// Rejects lengths beyond the file's remaining bytes before reading that many.
			if (jsonLength < 2 || jsonLength > Files.size(modelPath) - 20) {
				return DEFAULT_FULL_TEXTURE_WIDTHS;
			}

			// path() yields missing nodes rather than null, so absent keys simply fail the isArray
			// check.
			JsonNode variants = jsonMapper.readTree(input.readNBytes(jsonLength))
					.path("extras")
					.path("rrTextureVariants");
			if (!variants.isArray()) {
				return DEFAULT_FULL_TEXTURE_WIDTHS;
			}

			List<Integer> widths = new ArrayList<>();
			// Keeps integral values that fit in an int and exceed 512. For example, [1024, 4096,
			// 512, 1024.5, "2048", 4096] gives [4096, 1024]. An array with no such values gives an
			// empty list, so nothing is probed.
			for (JsonNode variant : variants) {
				if (variant.isIntegralNumber()
						&& variant.canConvertToInt()
						&& variant.intValue() > DEFAULT_TEXTURE_WIDTH) {
					widths.add(variant.intValue());
				}
			}
			return widths.stream().distinct().sorted(Comparator.reverseOrder()).toList();
		} catch (IOException | RuntimeException ex) {
			log.fine(() -> "Unable to read GLB texture variants from " + modelPath + ": " + ex.getMessage());
			return DEFAULT_FULL_TEXTURE_WIDTHS;
		}
	}

	static Path companionTexturePath(Path modelPath, int textureWidth, String extension) {
		if (modelPath == null || textureWidth <= 0 || extension == null) {
			return null;
		}
		Path fileName = modelPath.getFileName();
		if (fileName == null) {
			return null;
		}

		String modelFileName = fileName.toString();
		if (!modelFileName.toLowerCase(Locale.ROOT).endsWith(".glb")) {
			return null;
		}

		// Strips the suffix whatever its case, so /m/Tree.GLB with 2048 and ".png" gives
		// /m/Tree_2048.png.
		String modelBaseName = modelFileName.substring(0, modelFileName.length() - ".glb".length());
		return modelPath.resolveSibling(modelBaseName + "_" + textureWidth + extension);
	}

	private static CompletableFuture<LoadedTexture> sharedTextureLoad(Path texturePath) {
		Path normalizedPath = texturePath.toAbsolutePath().normalize();
		synchronized (TEXTURE_LOAD_LOCK) {
			CompletableFuture<LoadedTexture> existingLoad = textureLoads.get(normalizedPath);
			if (existingLoad != null) {
				return existingLoad;
			}
			CompletableFuture<LoadedTexture> newLoad = new CompletableFuture<>();
			textureLoads.put(normalizedPath, newLoad);
			// remove(key, value) removes only this future, so it cannot evict a newer load for the
			// same path.
			newLoad.whenComplete((texture, error) -> {
				synchronized (TEXTURE_LOAD_LOCK) {
					textureLoads.remove(normalizedPath, newLoad);
				}
			});
			Thread.startVirtualThread(() -> {
				try {
					// An IOException from decoding or the size check completes the load
					// exceptionally, and the caller logs it.
					newLoad.complete(loadTexture(normalizedPath));
				} catch (IOException ex) {
					newLoad.completeExceptionally(ex);
				}
			});
			return newLoad;
		}
	}

	private static LoadedTexture loadTexture(Path texturePath) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(texturePath.toFile());
		if (bufferedImage == null) {
			throw new IOException("No ImageIO reader could decode " + texturePath + ".");
		}
		// Rejected only when both sides are at most 512. A 2048×512 image is accepted, with 2048
		// reported as its width.
		if (bufferedImage.getWidth() <= DEFAULT_TEXTURE_WIDTH && bufferedImage.getHeight() <= DEFAULT_TEXTURE_WIDTH) {
			throw new IOException("The companion texture is not higher resolution than the embedded 512px texture: " + texturePath + ".");
		}
		return new LoadedTexture(SwingFXUtils.toFXImage(bufferedImage, null), Math.max(bufferedImage.getWidth(), bufferedImage.getHeight()));
	}

	private static void runOnFxThread(Runnable runnable) {
		// Runs inline when already on the FX thread; otherwise it is queued.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}

	/**
	 * A node found in the walk, paired with its PhongMaterial.
	 */
	private record MaterialUse(Node node, PhongMaterial material) {
	}

	/**
	 * A private material copy and the original 512px image to restore on it.
	 */
	private record TextureTarget(PhongMaterial material, Image defaultTexture) {
	}

	/**
	 * The converted image and its larger side, used for logging.
	 */
	private record LoadedTexture(Image image, int width) {
	}
}
