/*
 * Turns a density map into a tinted, stippled image once, at construction. It then paints that
 * image either scaled into a screen rectangle over a solid fill, or as a texture that fills map
 * shapes in coordinate space. The image and texture are final, so a changed map needs a new
 * renderer.
 */
package org.cymetix.manager.display.render2d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

import org.cymetix.api.data.DensityMap;

public class DensityMapRenderer implements ProceduralRenderer {
    private final BufferedImage image;
    private final Color color;
    
    /** Builds a tinted, stippled texture from the density levels of the map. */
    public DensityMapRenderer(DensityMap map, Color color) {
        this.color = color;
        
        // One pixel per map index: the bounds in radians times indices per radian, truncated to
        // whole pixels.
        image = new BufferedImage(
            (int)(map.getBounds().getWidth() * map.getIndiciesPerRadian()),
            (int)(map.getBounds().getHeight() * map.getIndiciesPerRadian()),
            BufferedImage.TYPE_INT_ARGB
        );

        // Writing PIXELS (rgba) array
        int[] pixels = new int[image.getWidth()*image.getHeight()*4];
        
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
            {
                // Four ints per pixel, rows in order, matching the raster's red, green, blue,
                // alpha band order.
                int i = (x + y * image.getWidth()) * 4;
                
                double level = map.getLevelAsPercentageAtPixel(x, y);
                
                // For a level in [0, 1], level 0 gives 0.4, level 0.5 gives about 0.92 and level 1
                // gives 1.0, so low densities stay visible.
                level = Math.pow(level, 0.2) * 0.6 + 0.4; // compress into [0.4, 1.0]
                
                // x*y is odd only when both x and y are odd, so one pixel in four gets 85% alpha.
                double stipple = (x * y) % 2 == 0 ? 1.0 : 0.85;
                
                pixels[i+0] = (int)(level * (double)color.getRed());
                pixels[i+1] = (int)(level * (double)color.getGreen());
                pixels[i+2] = (int)(level * (double)color.getBlue());
                pixels[i+3] = (int)(level * 255.0 * stipple);
            }
       
        WritableRaster raster = image.getRaster();
        raster.setPixels(0, 0, image.getWidth(), image.getHeight(), pixels);

        // Anchors one copy of the image at the bounds' corner, sized back from indices to radians.
        Rectangle2D r = new Rectangle2D.Double(
            map.getBounds().getX(), 
            map.getBounds().getY(),
            (double)image.getWidth() / map.getIndiciesPerRadian(), 
            (double)-image.getHeight() / map.getIndiciesPerRadian()
        );

        this.imageTexture = new TexturePaint(image, r);
    }
    private final TexturePaint imageTexture;

    @Override
    public void render(Graphics2D g, int[] pixels, int px, int py, int pw, int ph)
    {
        g.setPaint(color);
        g.fillRect(px, py, pw, ph);
        
        // A width of 30 picks alpha15; resetting the composite afterwards keeps later drawing on g
        // unfaded.
        g.setComposite(pw < 25 ? Renderer.alpha5 : pw < 40 ? Renderer.alpha15 : Renderer.alpha25);
        g.drawImage(image, px, py, pw, ph, null);
        g.setComposite(Renderer.alpha100);
        
    }
    private final double baseLevel = 0.4;

    @Override
    public void render(Path2D shape, Random r, MapGraphics map)
    {
        map.g.setPaint(imageTexture);
        map.g.fill(shape);
    }

    @Override
    public void render(Path2D shape, Random r, MapGraphics map, Color colorPerObject) {
        render(shape, r, map);
    }

    /**
     * Leaves the given composite set on map.g, so callers restore it themselves.
     */
    public void render(Path2D shape, AlphaComposite alpha, Random r, MapGraphics map) {
        map.g.setComposite(alpha);
        map.g.setPaint(imageTexture);
        map.g.fill(shape);
    }
}
