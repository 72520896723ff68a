/*
 * Holds one content group as its only LOD level and uses the measured camera distance to swap the
 * materials of registered shapes between a base texture and wider medium and full variants. manage
 * binds a shape to a shared base material and records it as a target. Each update stores the
 * distance, and for every target it sets a desired width, applies the best variant already loaded,
 * and requests the missing ones. Variant loads are shared across instances in a static future
 * cache and run on virtual threads. Results are applied on the JavaFX thread.
 */
package org.cymetix.manager.display.render3d.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;

import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.material.Material;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.display.render3d.RRJFXMaterial;

/**
 * Shared-texture LOD coordinator for managed surfaces.
 *
 * <p>The coordinator switches all managed surfaces together based on the same distance value.</p>
 */
public final class StructureTextureLOD extends LOD {
    public static final int BASE_TEXTURE_WIDTH = 64;
    public static final int MEDIUM_TEXTURE_WIDTH = 512;
    public static final int FULL_TEXTURE_WIDTH = 1024;

    /**
     * Distances up to 100 get the full width, up to 400 the medium width, and anything beyond gets
     * the base width.
     */
    public static final double MEDIUM_TEXTURE_DISTANCE_METERS = 400.0;
    public static final double FULL_TEXTURE_DISTANCE_METERS = 100.0;

    /**
     * Entries are never removed, so each fallback and asset pair is loaded at most once per
     * process, including loads that ended empty or with an error.
     */
    private static final ConcurrentMap<MaterialAssetKey, CompletableFuture<RRJFXMaterial>> MATERIAL_LOADS = new ConcurrentHashMap<>();

    private final Group content = new Group();
    private final List<TextureTarget> targets = new ArrayList<>();
    /**
     * Kept so a later anchor change can re-measure without a new camera position.
     */
    private Point3D lastCameraScenePosition = null;
    /**
     * Stays infinite until the first update, so shapes managed earlier start at the base width.
     */
    private double lastDistance = Double.POSITIVE_INFINITY;

    public StructureTextureLOD() {
        // A single level at threshold 0 is always the active one, so the content group is never
        // hidden by the LOD logic.
        addLevel(content, 0.0);
    }

    public Group content() {
        return content;
    }

    @Override
    public StructureTextureLOD distanceAnchor(Point3D distanceAnchor) {
        super.distanceAnchor(distanceAnchor);
        // Re-measures with the new anchor so targets follow it at once.
        if (lastCameraScenePosition != null) {
            update(lastCameraScenePosition);
        }
        return this;
    }

    /**
     * Attach a shape to this coordinator and bind it to the base material.
     */
    public void manage(Shape3D shape, Material fallback, String baseAssetId) {
        if (shape == null) return;

        Material material = fallback == null ? Material.Unspecified : fallback;
        String assetId = baseAssetId == null ? "" : baseAssetId.trim();

        // The asset id may name a registered Material; use its texture asset then.
        Material referencedMaterial = Material.of(assetId);
        if (referencedMaterial != null && referencedMaterial.textureAssetId() != null) {
            assetId = referencedMaterial.textureAssetId();
        } else if (assetId.isEmpty() && material.textureAssetId() != null) {
            assetId = material.textureAssetId();
        }
        PhongMaterial baseMaterial = RRJFXMaterial.shared(material, assetId);
        shape.setMaterial(baseMaterial);
        TextureTarget target = new TextureTarget(shape, material, assetId, baseMaterial);
        targets.add(target);
        updateTarget(target);
    }

    @Override
    public void update(Point3D cameraScenePosition) {
        // A null position is still stored, and the distance then becomes infinite, dropping every
        // target to its base material.
        super.update(cameraScenePosition);
        lastCameraScenePosition = cameraScenePosition;
        Point3D anchor = distanceAnchorInScene();
        lastDistance = cameraScenePosition == null || anchor == null
                ? Double.POSITIVE_INFINITY
                : anchor.distance(cameraScenePosition);

        targets.forEach(this::updateTarget);
    }

    public double lastDistance() {
        return lastDistance;
    }

    private void updateTarget(TextureTarget target) {
        int desiredWidth = desiredTextureWidth(lastDistance);
        target.desiredWidth = desiredWidth;
        applyBestLoadedMaterial(target);

        // A blank asset id has no variants to fetch, and the base width needs none.
        if (target.baseAssetId.isBlank() || desiredWidth == BASE_TEXTURE_WIDTH) return;

        // Medium is requested even when full is wanted, so it can show while the full texture is
        // loading.
        request(target, MEDIUM_TEXTURE_WIDTH);
        if (desiredWidth == FULL_TEXTURE_WIDTH) request(target, FULL_TEXTURE_WIDTH);
    }

    private void request(TextureTarget target, int width) {
        // The width is marked as requested before the id is checked, so each width is tried at
        // most once per target.
        if (!target.requestedWidths.add(width)) return;
        String companionAssetId = companionTextureAssetId(target.baseAssetId, width);
        if (companionAssetId == null) return;

        sharedMaterialLoad(target.fallback, companionAssetId).whenComplete((material, error) -> {
            if (error != null || material == null) return;
            // The future completes on a virtual thread, but materials must be set on the JavaFX
            // thread.
            runOnFxThread(() -> {
                // A late result is still stored, but the current desired width decides whether it
                // is shown.
                target.loadedMaterials.put(width, material);
                applyBestLoadedMaterial(target);
            });
        });
    }

    private void applyBestLoadedMaterial(TextureTarget target) {
        PhongMaterial material = target.baseMaterial;
        // If full is wanted but only medium has loaded, the medium material is used; with nothing
        // loaded, the base material stays.
        if (target.desiredWidth >= MEDIUM_TEXTURE_WIDTH) {
            material = target.loadedMaterials.getOrDefault(MEDIUM_TEXTURE_WIDTH, material);
        }
        if (target.desiredWidth >= FULL_TEXTURE_WIDTH) {
            material = target.loadedMaterials.getOrDefault(FULL_TEXTURE_WIDTH, material);
        }
        // Identity check avoids resetting a material that is already applied.
        if (target.shape.getMaterial() != material) {
            target.shape.setMaterial(material);
        }
    }

    /**
     * For example, 100 gives 1024, 250 gives 512, and 401 gives 64.
     */
    static int desiredTextureWidth(double distance) {
        if (distance <= FULL_TEXTURE_DISTANCE_METERS) return FULL_TEXTURE_WIDTH;
        if (distance <= MEDIUM_TEXTURE_DISTANCE_METERS) return MEDIUM_TEXTURE_WIDTH;
        return BASE_TEXTURE_WIDTH;
    }

    /**
     * Build the asset id of a texture variant by inserting the width suffix before the
     * file extension. Returns null for blank ids or widths not above the base width.
     */
    public static String companionTextureAssetId(String baseAssetId, int width) {
        // For example, "brick.png" at 512 gives "brick_512.png", and "brick" gives "brick_512".
        if (baseAssetId == null || baseAssetId.isBlank() || width <= BASE_TEXTURE_WIDTH) return null;
        int extension = baseAssetId.lastIndexOf('.');
        if (extension < 0) return baseAssetId + "_" + width;
        return baseAssetId.substring(0, extension) + "_" + width + baseAssetId.substring(extension);
    }

    private static CompletableFuture<RRJFXMaterial> sharedMaterialLoad(Material fallback, String assetId) {
        MaterialAssetKey key = new MaterialAssetKey(fallback, assetId);
        // computeIfAbsent makes concurrent callers for the same key share one future and one
        // loader thread.
        return MATERIAL_LOADS.computeIfAbsent(key, ignored -> {
            CompletableFuture<RRJFXMaterial> load = new CompletableFuture<>();
            Thread.startVirtualThread(() -> {
                try {
                    String texturePath = AssetCatalog.texturePath(assetId);
                    // A missing texture completes with null, which request treats as nothing to
                    // apply.
                    if (texturePath == null || !new InstalledFile(texturePath).exists()) {
                        load.complete(null);
                        return;
                    }
                    load.complete(RRJFXMaterial.shared(fallback, assetId));
                } catch (Exception ex) {
                    load.completeExceptionally(ex);
                }
            });
            return load;
        });
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Per-shape load state; its maps are only changed on the JavaFX thread or in the caller of
     * update and manage.
     */
    private static final class TextureTarget {
        private final Shape3D shape;
        private final Material fallback;
        private final String baseAssetId;
        private final PhongMaterial baseMaterial;
        private final Map<Integer, PhongMaterial> loadedMaterials = new HashMap<>();
        private final Set<Integer> requestedWidths = new HashSet<>();
        private int desiredWidth = BASE_TEXTURE_WIDTH;

        private TextureTarget(Shape3D shape, Material fallback, String baseAssetId, PhongMaterial baseMaterial) {
            this.shape = shape;
            this.fallback = fallback;
            this.baseAssetId = baseAssetId;
            this.baseMaterial = baseMaterial;
        }
    }

    /**
     * Record equality makes identical fallback and asset pairs share one cache entry.
     */
    private record MaterialAssetKey(Material fallback, String assetId) {}
}
