package org.cymetix.manager.display.render3d;

import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * One ground map tile in the 3D scene.
 *
 * <p>The tile is a unit quad positioned and scaled in Web Mercator meters, with the caller
 * controlling the ground height. Textured tiles use an unlit material: the diffuse and specular
 * colors are black and the texture is shown through the self-illumination map, with opacity baked
 * into the texture pixels.
 */
public class Map3DTile extends MeshView {
    /**
     * This is the full Web Mercator extent along each axis.
     */
    private static final double WORLD_METERS = 40_075_016.68557849;
    private static final String DEFAULT_GROUND_COLOR = "#d7e2cf";
    public static final int DEPTH_OFFSET = 200;

    private final int x;
    private final int y;
    private final int zoom;
    private double surfaceOpacity = 1.0;
    private Image sourceTexture = null;

    /** Creates a textured-ready quad using the default placeholder floor color. */
    public Map3DTile(int x, int y, int zoom, double groundY) {
        this(x, y, zoom, groundY, Color.web(DEFAULT_GROUND_COLOR));
    }

    /**
     * Creates the tile and shows a solid placeholder color until a texture is set.
     */
    public Map3DTile(int x, int y, int zoom, double groundY, Color placeholderColor) {
        // All tiles share one mesh, so size and placement must be changed through node transforms,
        // never the mesh.
        super(UnitQuadHolder.UNIT_QUAD);
        if (zoom < 0 || zoom > 30) {
            throw new IllegalArgumentException("Map tile zoom must be between 0 and 30.");
        }
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        // Both sides of the quad stay visible, whichever way the ground is viewed.
        setCullFace(CullFace.NONE);
        showPlaceholder(placeholderColor);
        // positionAt is final, so calling it from the constructor cannot reach an override.
        positionAt(groundY);
    }

    /** Horizontal slippy-map tile index. */
    public int x() {
        return x;
    }

    /** Vertical slippy-map tile index. */
    public int y() {
        return y;
    }

    /** Slippy-map zoom level. */
    public int zoom() {
        return zoom;
    }

    public final void positionAt(double groundY) {
        BoundsXZ bounds = boundsInMeters(x, y, zoom);
        setTranslateX((bounds.minX + bounds.maxX) * 0.5);
        setTranslateZ((bounds.minZ + bounds.maxZ) * 0.5);
        setTranslateY(groundY);
        // The quad is one unit wide, so the scale equals the tile width in meters; at zoom 0 that
        // is 40,075,016.69.
        setScaleX(bounds.maxX - bounds.minX);
        setScaleZ(bounds.maxZ - bounds.minZ);
        setScaleY(1.0);
    }

    public final void showPlaceholder(Color color) {
        // Dropping the texture reference keeps later opacity changes from bringing the texture
        // back.
        sourceTexture = null;
        setMaterial(new PhongMaterial(Objects.requireNonNull(color)));
    }

    public final void setTexture(Image image) {
        Image newTexture = Objects.requireNonNull(image);
        // The same image is reapplied only if the material was removed in the meantime.
        if (sourceTexture == newTexture && getMaterial() != null) {
            return;
        }
        sourceTexture = newTexture;
        applyTextureMaterial();
    }

    public final void clearTexture() {
        // Clearing the reference stops setSurfaceOpacity from rebuilding a material.
        sourceTexture = null;
        setMaterial(null);
    }

    private void applyTextureMaterial() {
        applyUnlitTextureMaterial(this, sourceTexture, surfaceOpacity);
    }

    /** Texture-only material with zero lighting response and opacity baked into the maps. */
    public static PhongMaterial createUnlitTextureMaterial(Image sourceTexture, double opacity) {
        Objects.requireNonNull(sourceTexture);
        double boundedOpacity = Math.max(0, Math.min(1, opacity));
        PhongMaterial material = new PhongMaterial();
        material.setDiffuseColor(Color.BLACK);
        material.setSpecularColor(Color.BLACK);
        material.setDiffuseMap(applyDiffuseOpacity(sourceTexture, boundedOpacity));
        material.setSelfIlluminationMap(premultiplySelfIllumination(sourceTexture, boundedOpacity));
        return material;
    }

    /** Applies an unlit texture material whose maps carry the fade alpha to a fully opaque node. */
    public static void applyUnlitTextureMaterial(
            MeshView surface, Image sourceTexture, double opacity) {
        Objects.requireNonNull(surface);
        // Fade through material alpha, not Node.opacity.
        surface.setOpacity(1);
        surface.setMaterial(createUnlitTextureMaterial(sourceTexture, opacity));
    }

    public final double getSurfaceOpacity() {
        return surfaceOpacity;
    }

    public final void setSurfaceOpacity(double opacity) {
        double boundedOpacity = Math.max(0, Math.min(1, opacity));
        if (surfaceOpacity == boundedOpacity) {
            return;
        }
        surfaceOpacity = boundedOpacity;
        // Placeholder colors ignore surface opacity, but the value is kept for the next texture.
        if (sourceTexture != null) {
            applyTextureMaterial();
        }
    }

    private static Image premultiplySelfIllumination(Image source, double opacity) {
        PixelReader reader = source.getPixelReader();
        // Without a pixel reader, the source is used as-is and no opacity is baked in.
        if (reader == null) {
            return source;
        }

        int width = (int) source.getWidth();
        int height = (int) source.getHeight();
        // A copy is made only when fading or when some pixel is not fully opaque; otherwise the
        // source image is reused.
        boolean needsAdjustment = opacity < 1.0;
        for (int py = 0; !needsAdjustment && py < height; py++) {
            for (int px = 0; px < width; px++) {
                if ((reader.getArgb(px, py) >>> 24) != 255) {
                    needsAdjustment = true;
                    break;
                }
            }
        }
        if (!needsAdjustment) {
            return source;
        }

        WritableImage adjusted = new WritableImage(width, height);
        PixelWriter writer = adjusted.getPixelWriter();
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                int argb = reader.getArgb(px, py);
                // Scale the self-illumination color by pixel alpha and opacity so transparent
                // pixels do not keep their full color. Straight alpha is assumed.
                double effectiveOpacity = opacity * ((argb >>> 24) & 255) / 255.0;
                int red = (int) Math.round(((argb >>> 16) & 255) * effectiveOpacity);
                int green = (int) Math.round(((argb >>> 8) & 255) * effectiveOpacity);
                int blue = (int) Math.round((argb & 255) * effectiveOpacity);
                // The map itself is written opaque; transparency shows only as darkened color.
                writer.setArgb(px, py, 0xff000000 | (red << 16) | (green << 8) | blue);
            }
        }
        return adjusted;
    }

    private static Image applyDiffuseOpacity(Image source, double opacity) {
        if (opacity >= 1.0) {
            return source;
        }
        PixelReader reader = source.getPixelReader();
        if (reader == null) {
            return source;
        }
        int width = (int) source.getWidth();
        int height = (int) source.getHeight();
        WritableImage adjusted = new WritableImage(width, height);
        PixelWriter writer = adjusted.getPixelWriter();
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                int argb = reader.getArgb(px, py);
                // Only alpha is scaled, so alpha 255 at opacity 0.4 becomes 102 while the color
                // bits stay unchanged.
                int alpha = (int) Math.round(((argb >>> 24) & 255) * opacity);
                writer.setArgb(px, py, (alpha << 24) | (argb & 0x00ffffff));
            }
        }
        return adjusted;
    }

    static BoundsXZ boundsInMeters(int x, int y, int zoom) {
        // Zoom is capped at 30 in the constructor, so this shift stays a positive int.
        int tilesPerAxis = 1 << zoom;
        double half = WORLD_METERS * 0.5;
        // Columns run west to east from -half and rows run north to south from +half, so z shrinks
        // as y grows. At zoom 1 (2 tiles per axis), x=0,y=0 gives x from -20,037,508.34 to 0 and z
        // from 20,037,508.34 down to 0.
        double x0 = -half + WORLD_METERS * x / tilesPerAxis;
        double x1 = -half + WORLD_METERS * (x + 1) / tilesPerAxis;
        double z0 = half - WORLD_METERS * y / tilesPerAxis;
        double z1 = half - WORLD_METERS * (y + 1) / tilesPerAxis;
        // The min and max are reordered because z0 is always greater than z1.
        return new BoundsXZ(
                Math.min(x0, x1), Math.min(z0, z1),
                Math.max(x0, x1), Math.max(z0, z1));
    }

    private static TriangleMesh buildUnitQuad() {
        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().addAll(
                -0.5f, 0f, -0.5f,
                 0.5f, 0f, -0.5f,
                 0.5f, 0f,  0.5f,
                -0.5f, 0f,  0.5f
        );
        // JavaFX's image origin is top-left. Flipping V keeps north at the back and east at the
        // right while looking down from above the ground plane.
        mesh.getTexCoords().setAll(
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,
                0.0f, 0.0f
        );
        mesh.getFaces().setAll(
                0,0, 1,1, 2,2,
                0,0, 2,2, 3,3
        );
        return mesh;
    }

    private static class UnitQuadHolder {
        /**
         * The mesh is built once, on first use of the holder class.
         */
        private static final TriangleMesh UNIT_QUAD = buildUnitQuad();
    }

    record BoundsXZ(double minX, double minZ, double maxX, double maxZ) {}
}
