/*
 * Builds JavaFX Phong materials from three kinds of input: a plain color, an application Material
 * (with a catalog texture and optional installed texture asset), or a glTF material model with its
 * images. Unlit variants set diffuse and specular to black and put the color or texture into the
 * self-illumination map, so scene lighting does not change their look. shared keeps one instance
 * per normalized material and texture id pair. For glTF v2 the base color factor becomes the
 * diffuse color and the base color texture, or failing that an EXT_texture_webp source image,
 * becomes the diffuse map, and the chosen image index is recorded for callers. Texture loading
 * failures are logged or printed and leave the material with its colors.
 */
package org.cymetix.manager.display.render3d;

import de.javagl.jgltf.model.ImageModel;
import de.javagl.jgltf.model.MaterialModel;
import de.javagl.jgltf.model.io.Buffers;
import de.javagl.jgltf.model.v1.MaterialModelV1;
import de.javagl.jgltf.model.v2.MaterialModelV2;

import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

import javax.imageio.ImageIO;

import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.material.Material;
import org.cymetix.kernal.io.InstalledFile;

public class RRJFXMaterial extends PhongMaterial
{
	private static final Logger log = Logger.getLogger("RRJFXMaterial");
	static
	{
		// At INFO the fine and finer diagnostics below are not written unless the level is changed
		// elsewhere.
		log.setLevel(Level.INFO);
	}

	/**
	 * Reused by every unlit material whose base texture is not a plain color, instead of creating
	 * a new 1x1 image each time.
	 */
	private static final WritableImage WHITE_SELF_ILLUMINATION_MAP = solidImage(Color.WHITE);
	private static final ConcurrentMap<SharedMaterialKey, RRJFXMaterial> SHARED_MATERIALS = new ConcurrentHashMap<>();

	/**
	 * Stays -1 unless a glTF diffuse map was loaded; -1 is also recorded when the texture image is
	 * not found in the supplied image list.
	 */
	private int gltfDiffuseTextureSourceIndex = -1;

	public RRJFXMaterial(final Color color)
	{
		this(color, false);
	}

	public RRJFXMaterial(final Color color, final boolean unlit)
	{
		this.setSpecularColor(unlit ? Color.BLACK : Color.WHITE);
		this.setDiffuseColor(unlit ? Color.BLACK : color);
		if(unlit)
		{
			setSelfIlluminationMap(solidImage(color));
		}
		else
		{
			setSelfIlluminationMap(null);
		}
	}

	public RRJFXMaterial(Material rrmaterial)
	{
		this(rrmaterial, false);
	}

	/**
	 * The texture id is first tried as a material reference; the installed texture is then loaded
	 * afterwards, so when it exists it replaces any diffuse map the catalog lookup set.
	 */
	public RRJFXMaterial(Material rrmaterial, final String textureAssetId)
	{
		this(materialFromReference(textureAssetId, rrmaterial), false);
		applyInstalledTexture(textureAssetId, false);
	}

	public static RRJFXMaterial shared(final Material rrmaterial, final String textureAssetId)
	{
		// A null material becomes Material.Unspecified and a null texture id becomes empty after
		// trimming, so " a" and "a" share an entry. Every caller with an equal key gets the same
		// instance, so a change to its properties is seen by all of them.
		final SharedMaterialKey key = new SharedMaterialKey(rrmaterial == null ? Material.Unspecified : rrmaterial, textureAssetId == null ? "" : textureAssetId.trim());
		return SHARED_MATERIALS.computeIfAbsent(key, ignored -> new RRJFXMaterial(key.material(), key.textureAssetId()));
	}

	private static Material materialFromReference(final String textureAssetId, final Material fallback)
	{
		final Material referencedMaterial = Material.of(textureAssetId);
		return referencedMaterial == null ? fallback : referencedMaterial;
	}

	public RRJFXMaterial(Material rrmaterial, final boolean unlit)
	{
		setSpecularColor(Color.WHITE);
		final Paint baseTexture = rrmaterial == null ? null : rrmaterial.getTexture(0.0d);
		if(baseTexture instanceof final java.awt.Color baseColor)
		{
			// AWT alpha 0-255 is scaled to JavaFX opacity 0-1, e.g. 128 becomes about 0.502.
			final Color color = Color.rgb(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), baseColor.getAlpha() / 255.0d);
			setDiffuseColor(unlit ? Color.BLACK : color);
			if(unlit)
			{
				setSelfIlluminationMap(solidImage(color));
			}
		}
		else
		{
			setDiffuseColor(unlit ? Color.BLACK : Color.WHITE);
			if(unlit)
			{
				setSelfIlluminationMap(WHITE_SELF_ILLUMINATION_MAP);
			}
		}
		if(rrmaterial != null)
		{
			// The catalog is queried by the material's string form; a found texture becomes the
			// self-illumination map when unlit or the diffuse map otherwise, and any read failure
			// only prints a stack trace.
			AssetCatalog.getTexture(new ExternalConditions().type(rrmaterial.toString())).ifPresent(texturepath -> {
				try(final InputStream inputStream = new InstalledFile(texturepath).toInputStream())
				{
					final BufferedImage webpimage = ImageIO.read(inputStream);
					final WritableImage jfxwebpimage = SwingFXUtils.toFXImage(webpimage, null);
					if(unlit)
					{
						setSelfIlluminationMap(jfxwebpimage);
					}
					else
					{
						setDiffuseMap(jfxwebpimage);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			});
		}
		// Applied last so an unlit material ends with no specular highlight regardless of the
		// earlier white specular color.
		if(unlit)
		{
			setSpecularColor(Color.BLACK);
			setSpecularPower(1.0d);
		}
	}

	private void applyInstalledTexture(final String textureAssetId, final boolean unlit)
	{
		// Null or blank ids, missing files and images ImageIO cannot decode all return quietly,
		// leaving the material as the other constructor built it.
		if(textureAssetId == null || textureAssetId.isBlank())
		{
			return;
		}

		final String texturePath = AssetCatalog.texturePath(textureAssetId);
		try
		{
			final InstalledFile textureFile = new InstalledFile(texturePath);
			if(!textureFile.exists())
			{
				return;
			}

			try(final InputStream inputStream = textureFile.toInputStream())
			{
				final BufferedImage image = ImageIO.read(inputStream);
				if(image == null)
				{
					return;
				}

				final Image fxImage = SwingFXUtils.toFXImage(image, null);
				if(unlit)
				{
					setSelfIlluminationMap(fxImage);
				}
				else
				{
					setDiffuseMap(fxImage);
				}
			}
		}
		catch(Exception ex)
		{
			log.log(Level.FINE, "Unable to load structure texture " + texturePath, ex);
		}
	}

	private record SharedMaterialKey(Material material, String textureAssetId)
	{
	}

	public RRJFXMaterial(MaterialModel materialmodel)
	{
		this(materialmodel, List.of());
	}

	public RRJFXMaterial(MaterialModel materialmodel, List<ImageModel> imagemodels)
	{
		log.fine(() -> "Material: [" + materialmodel.getName() + "]");

		setDiffuseColor(Color.WHITE);
		// Start from a white diffuse color with a faint, tight specular highlight; v2 factors and
		// textures below override the diffuse values.
		setSpecularColor((new Color(1, 1, 1, 0.1d)));
		setSpecularPower(100.0d);

		switch(materialmodel)
		{
			// glTF v1 materials keep the default white appearance.
			case MaterialModelV1 m1 -> log.warning(() -> "GLTF v1 Material Type :: UNSUPPORTED");
			case MaterialModelV2 m2 -> {
				log.finer(() -> "GLTF v2 Material Type");

				if(m2.getBaseColorFactor() != null)
				{
					log.finer(() -> "color: " + m2.getBaseColorFactor()[0] + " " + m2.getBaseColorFactor()[1] + " " + m2.getBaseColorFactor()[2]);
					this.setDiffuseColor(new Color(m2.getBaseColorFactor()[0], m2.getBaseColorFactor()[1], m2.getBaseColorFactor()[2], m2.getBaseColorFactor()[3]));
				}

				if(m2.getBaseColorTexture() != null)
				{
					final ImageModel imageModel = m2.getBaseColorTexture().getImageModel();
					if(imageModel != null)
					{
						// indexOf yields -1 when the image is not in the list, and that -1 is what
						// gltfDiffuseTextureSourceIndex then reports.
						final int imageIndex = imagemodels == null ? -1 : imagemodels.indexOf(imageModel);
						applyDiffuseMap(imageModel, "base color texture", imageIndex);
						// Once the texture has an image model, the EXT_texture_webp fallback below
						// is skipped, whether or not the image loaded.
						break;
					}

					final Map<String, Object> extensions = m2.getBaseColorTexture().getExtensions();
					if(extensions != null && extensions.containsKey("EXT_texture_webp"))
					{
						applyDiffuseMapFromWebPExtension(extensions.get("EXT_texture_webp"), imagemodels);
					}
				}
			}
			default -> {
			}
		}
	}

	private boolean applyDiffuseMapFromWebPExtension(final Object extension, final List<ImageModel> imagemodels)
	{
		if(extension instanceof final Map<?, ?> webpExtension)
		{
			final Object source = webpExtension.get("source");
			if(source instanceof final Number sourceNumber)
			{
				// The source number is an index into the glTF image list, e.g. source 2 selects
				// imagemodels.get(2); indexes outside the list are logged and ignored.
				final int imageindex = sourceNumber.intValue();
				if(imagemodels != null && imageindex >= 0 && imageindex < imagemodels.size())
				{
					return applyDiffuseMap(imagemodels.get(imageindex), "EXT_texture_webp source " + imageindex, imageindex);
				}

				log.warning(() -> "GLTF EXT_texture_webp source index is out of range: " + imageindex);
				return false;
			}

			log.warning("GLTF EXT_texture_webp extension did not contain a numeric source.");
			return false;
		}

		log.warning("GLTF EXT_texture_webp extension was not an object.");
		return false;
	}

	private boolean applyDiffuseMap(final ImageModel imageModel, final String sourceDescription, final int sourceIndex)
	{
		if(imageModel == null)
		{
			log.warning(() -> "GLTF texture image was missing for " + sourceDescription + ".");
			return false;
		}

		if(imageModel.getImageData() == null)
		{
			log.warning(() -> "GLTF texture image data was missing for " + sourceDescription + ".");
			return false;
		}

		log.finer(() -> "GLTF v2 Texture: " + imageModel.getName());

		// slice gives the stream its own position over the same bytes, so reading does not move
		// the image model's buffer position.
		try(final InputStream inputStream = Buffers.createByteBufferInputStream(imageModel.getImageData().slice()))
		{
			// Images identified as WebP by MIME type or file name are decoded with ImageIO; all
			// others go through the JavaFX Image decoder.
			final Image image = isWebP(imageModel)
					? readWebPImage(inputStream, sourceDescription)
					: readJavaFXImage(inputStream, sourceDescription);
			if(image == null)
			{
				return false;
			}

			// Only after a successful decode is the diffuse color made opaque white when it was
			// transparent, then the map and its source index are recorded.
			neutralizeTransparentTextureColor();
			setDiffuseMap(image);
			gltfDiffuseTextureSourceIndex = sourceIndex;
			return true;
		}
		catch(Exception ex)
		{
			log.log(Level.WARNING, "Unable to load GLTF texture for " + sourceDescription + ".", ex);
			return false;
		}
	}

	private Image readWebPImage(final InputStream inputStream, final String sourceDescription) throws Exception
	{
		final BufferedImage webpimage = ImageIO.read(inputStream);
		if(webpimage == null)
		{
			log.warning(() -> "No ImageIO reader could decode GLTF WebP texture for " + sourceDescription + ".");
			return null;
		}

		return SwingFXUtils.toFXImage(webpimage, null);
	}

	private Image readJavaFXImage(final InputStream inputStream, final String sourceDescription)
	{
		// The JavaFX Image constructor reports decode failures through isError instead of
		// throwing, so the error is checked and logged here.
		final Image image = new Image(inputStream);
		if(image.isError())
		{
			if(image.getException() != null)
			{
				log.log(Level.WARNING, "JavaFX could not decode GLTF texture for " + sourceDescription + ".", image.getException());
			}
			else
			{
				log.warning(() -> "JavaFX could not decode GLTF texture for " + sourceDescription + ".");
			}
			return null;
		}

		return image;
	}

	private boolean isWebP(final ImageModel imageModel)
	{
		final String mimeType = imageModel.getMimeType();
		if(mimeType != null && mimeType.toLowerCase(Locale.ROOT).contains("webp"))
		{
			return true;
		}

		final String name = imageModel.getName();
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".webp");
	}

	// A fully transparent diffuse color would hide the texture, so fall back to white.
	private void neutralizeTransparentTextureColor()
	{
		final Color color = getDiffuseColor();
		if(color == null || color.getOpacity() == 0.0d)
		{
			setDiffuseColor(Color.WHITE);
		}
	}

	public int gltfDiffuseTextureSourceIndex()
	{
		return gltfDiffuseTextureSourceIndex;
	}

	private static WritableImage solidImage(final Color color)
	{
		final BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		// Converts the JavaFX color channels, including opacity, to a single ARGB pixel, giving a
		// 1x1 image usable as an illumination map.
		final java.awt.Color awtColor = new java.awt.Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity());
		image.setRGB(0, 0, awtColor.getRGB());
		return SwingFXUtils.toFXImage(image, null);
	}
}
