package org.cymetix.manager.display.render2d;

import static org.cymetix.manager.display.render2d.Renderer.alpha100;
import static org.cymetix.manager.display.render2d.Renderer.alpha15;
import static org.cymetix.manager.display.render2d.Renderer.alpha20;
import static org.cymetix.manager.display.render2d.Renderer.alpha25;
import static org.cymetix.manager.display.render2d.Renderer.alpha30;
import static org.cymetix.manager.display.render2d.Renderer.alpha5;
import static org.cymetix.manager.display.render2d.Renderer.alpha60;
import static org.cymetix.manager.display.render2d.Renderer.alpha80;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Paints one surface type in two ways. One is a tile blended with its eight neighbours' colours;
 * the other is a colour-plus-texture fill whose opacity follows the map zoom. type is only stored
 * and returned.
 */
public class ProceduralImageRenderer<T> implements ProceduralRenderer
{
	private final T              type;
	private final BufferedImage  image;
	private final Color			 defaultColor;
	private final TexturePaint 	 imageTexture;
	private final double	     SCALE;
	
	private boolean drawColorAsFullyOpaque = false;
	private boolean drawImageAsFullyOpaque = false;
	
	private boolean allowPerObjectColors   = false;
	
	protected static final boolean SHOWRGB = false;
	
	public ProceduralImageRenderer(T type, BufferedImage image, Color defaultColor)
	{
		this.type = type;

		/*
		 *  Size of one image pixel in the image texture. Note - this is intentionally
		 *  the same for x / y.
		 */
		SCALE = 1.0/2000000.0;
		
		this.image           = image;
		this.defaultColor    = defaultColor;
		
		if (image != null)
		{
			// One image pixel spans SCALE in x and -SCALE in y. A 1000x500 image thus tiles over a
			// 0.0005 by -0.00025 anchor rectangle.
			Rectangle2D r = new Rectangle2D.Double(0, 0, image.getWidth() * SCALE, -image.getHeight() * SCALE);
			this.imageTexture = new TexturePaint(image, r);
		}
		else
			this.imageTexture = null;
	}


	/**
	 * pixels holds a 3x3 neighbourhood in row order: 4 centre, 1 N, 7 S, 3 W, 5 E, 0/2/6/8
	 * corners, so it needs at least nine entries. new Color(int) ignores alpha bits. The composite
	 * ends at alpha100.
	 */
	@Override
	public void render(Graphics2D g, int []pixels, final int px, final int py, final int pw, final int ph)
	{
		g.setComposite(alpha100);	
		int inset;
		
		// Draw filled in main center square of entire tile image
		g.setPaint(new Color(pixels[4]));
		g.fillRect(px, py, pw, ph);
		
		// Draw sides - fill in differences between center sqaure and neighbors, if they exist
		
		// outer 25% region
		inset = pw * 25 / 100; // 25% of tile resolution 256x256 will be 64px
		g.setComposite(alpha25);
		g.setPaint(new Color(pixels[1])); // N
		g.fillRect(px, py, pw, inset);
		g.setPaint(new Color(pixels[7])); // S
		g.fillRect(px, py + ph - inset, pw, inset);
		g.setPaint(new Color(pixels[5])); // E
		g.fillRect(px + pw - inset, py, inset, ph);
		g.setPaint(new Color(pixels[3])); // W
		g.fillRect(px, py, inset, ph);
		
		// inner 10% region
		inset = pw * 10 / 100; // 10% of tile resolution 256x256 will be 25px
		g.setPaint(new Color(pixels[1])); // N
		g.fillRect(px, py, pw, inset);
		g.setPaint(new Color(pixels[7])); // S
		g.fillRect(px, py + ph - inset, pw, inset);
		g.setPaint(new Color(pixels[5])); // E
		g.fillRect(px + pw - inset, py, inset, ph);
		g.setPaint(new Color(pixels[3])); // W
		g.fillRect(px, py, inset, ph);
		
		// Corners
		inset = pw * 15 / 100;
		g.setComposite(alpha15);
		g.setPaint(new Color(pixels[0])); // NW
		g.fillRect(px, py, inset, inset);
		g.setPaint(new Color(pixels[2])); // NE
		g.fillRect(px + pw - inset, py, inset, inset);
		g.setPaint(new Color(pixels[6])); // SW
		g.fillRect(px, py + ph - inset, inset, inset);
		g.setPaint(new Color(pixels[8])); // SE
		g.fillRect(px + pw - inset, py + ph - inset, inset, inset);
		
		// Draw procedural image texture 
		g.setComposite(pw < 15 ? alpha5 : pw < 40 ? alpha15 : alpha25);
		g.drawImage(image, px, py, pw, ph, null);
		g.setComposite(alpha100);
	}
	
	@Override
	public void render(Path2D shape, Random random, MapGraphics map)
	{
		render(shape, random, map, null);
	}
	
	/**
	 * The per-object colour is used only when allowed and non-null. Colour opacity: zoom up to
	 * SCALE gives alpha80, up to 100x SCALE (5e-5) alpha60, up to 1000x (5e-4) alpha30, and alpha5
	 * above that; each upper bound is inclusive.
	 */
	@Override
	public void render(Path2D shape, Random random, MapGraphics map, Color colorPerObject)
	{
		double zoom = map.dp.getZoom();
		

		map.g.setPaint(allowPerObjectColors  ? colorPerObject == null ? defaultColor : colorPerObject : defaultColor);
		
		if (drawColorAsFullyOpaque)
			// Always draw as fully opaque
			map.g.setComposite(alpha100);
		else
		{
			// Automatically set opacity based on zoom level
			map.g.setComposite(zoom > SCALE ? // zoom above the image scale?
				/*Yes*/ zoom > (SCALE * 100) ? 
								( zoom > (SCALE * 1000) ? // zoom above 1000x the image scale?
					/*Yes, color almost invisible*/ alpha5
					/*No, fade out the color of the sample*/    : alpha30) :
				/*Between 1x and 100x the image scale*/ alpha60 :
				/*No, show the color mostly opaque*/ alpha80);
		}
		      
		
		map.g.fill(shape);
		
		// Draw the image only below 100x the image scale
		if (zoom < SCALE * 100 && imageTexture != null)
		{
			// At zoom exactly 5e-5 the colour uses alpha60 but the texture is skipped. Texture
			// opacity: above 10x SCALE alpha5, above 0.1x alpha20, otherwise alpha30. The
			// composite is left at that value.
			if (drawImageAsFullyOpaque)
				// Always draw as fully opaque
				map.g.setComposite(alpha100);
			else
			{			
				// Automatically set opacity based on zoom level
				map.g.setComposite(zoom > (SCALE * 10) ? alpha5 : // if our zoom level is >10x original scale, make image more or less invisible
					zoom > SCALE * 0.1 ? alpha20 : // if our zoom level is >0.10x original scale, draw faintly
					alpha30); // otherwise, more visible
			}
			
			map.g.setPaint(imageTexture);
			map.g.fill(shape);
		}
	}

	/**
	 * Uses the caller's composite and leaves it set. With no image it falls back to defaultColor.
	 */
	public void render(Path2D shape, AlphaComposite alpha, Random random, MapGraphics map)
	{
		map.g.setComposite(alpha);
		
		// Draw image texture tiled across the patch shape
		map.g.setPaint(imageTexture == null ? defaultColor : imageTexture);
		map.g.fill(shape);
	}

	public T getType()
	{
		return type;
	}
	
	public boolean getDrawColorAsFullyOpaque()
	{
		return drawColorAsFullyOpaque;
	}
	
	public void setDrawColorAsFullyOpaque(boolean value)
	{
		drawColorAsFullyOpaque = value;
	}
	
	public boolean getDrawImageAsFullyOpaque()
	{
		return drawImageAsFullyOpaque;
	}
	
	public void setDrawImageAsFullyOpaque(boolean value)
	{
		drawImageAsFullyOpaque = value;
	}
	
	public boolean getAllowPerObjectColors()
	{
		return allowPerObjectColors;
	}
	
	public void setAllowPerObjectColors(boolean value)
	{
		allowPerObjectColors = value;
	}
	
	/**
	 * The hex string has eight digits only when alpha is at least 0x10. substring(2) then drops
	 * the alpha: 0xFFFF0000 gives "ff0000". The baseline sits 12 px below py.
	 */
	protected void drawRGB(Graphics2D g, Color color, int px, int py)
	{
		g.setFont(font);
		g.setColor(Color.black);
		g.drawString("#" + Integer.toHexString(color.getRGB()).substring(2), px + 2, py + 2 + 10);
	}
	
	private static final Font font = new Font("Arial", Font.PLAIN, 8);
	
	
}
