/*
 * Builds an image filter that makes two marker colours transparent and makes near matches of the
 * first one partly transparent, then applies it to tiles by drawing them into a new ARGB image.
 * createTransparencyOp is the only way to get an instance. transform returns a new image and does
 * not write to the input.
 */
package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import org.cymetix.kernal.util.BufferedImageWrapper;

public class TileTransformOp { 
    private ImageFilter filter;
    private TileTransformOp() {}
    public static TileTransformOp createTransparencyOp(Color colorToMakeTransparent1,Color colorToMakeTransparent2) {
        //converts specific colors to transparent, and colors close to the first one to partially transparent
        TileTransformOp op= new TileTransformOp();
        op.filter=new RGBImageFilter() {
            // Marker colours are compared with alpha forced to opaque, so their own alpha never
            // affects matching; the first marker's channels are kept for the distance tests.
            final int markerRGB1 = colorToMakeTransparent1.getRGB() | 0xFF000000, markerR1=(colorToMakeTransparent1.getRGB() >> 16) & 0xFF, markerG1=(colorToMakeTransparent1.getRGB() >> 8) & 0xFF, markerB1=colorToMakeTransparent1.getRGB() & 0xFF;
            final int markerRGB2 = colorToMakeTransparent2.getRGB() | 0xFF000000;
            @Override
            public final int filterRGB(int x, int y, int rgb) {
                // Forcing the pixel opaque first makes the tests ignore source alpha, so unmatched
                // pixels come out fully opaque.
                rgb|=0xFF000000;
                int r=(rgb >> 16) & 0xFF, g=(rgb >> 8) & 0xFF, b=rgb & 0xFF;
                if (rgb == markerRGB1) {
                    return 0x00FFFFFF & rgb;   // Mark the alpha bits as zero - transparent
                } else if (rgb == markerRGB2) {
                    return 0x00FFFFFF & rgb;   // Mark the alpha bits as zero - transparent
                } else if(Math.abs(markerR1 - r)<3&&Math.abs(markerG1 - g)<3&&Math.abs(markerB1 - b)<3) {
                    return 0x55FFFFFF & rgb;
                } else if(Math.abs(markerR1 - r)<10&&Math.abs(markerG1 - g)<10&&Math.abs(markerB1 - b)<10) {
                    return 0x99FFFFFF & rgb;
                } else {
                    // keep the original color, fully opaque
                    return rgb;}
            }
        };
        return op;
    }
    public BufferedImageWrapper transform(BufferedImageWrapper image){
        // The result is a new TYPE_INT_ARGB image, so the filtered alpha values survive the
        // drawing.
        BufferedImageWrapper result=new BufferedImageWrapper(new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_INT_ARGB));
        ImageProducer ip=new FilteredImageSource(image.getSource(),filter);
        Image temp=Toolkit.getDefaultToolkit().createImage(ip);
        result.getGraphics().drawImage(temp,0,0,null);
        return result;
    }
    /**
     * Public and not final, so any caller can reassign these colours before building an op.
     */
    public static Color OSM_LAND_COLOR = new Color(241,238,232);
    public static Color OSM_OCEAN_COLOR = new Color(181,208,208);
}
