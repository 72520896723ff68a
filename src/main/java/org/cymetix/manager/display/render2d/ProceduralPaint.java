package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.cymetix.api.data.terrain.Terrain;

/**
 * An image that is computed on-the-fly, blending a tile's color with the colors of its neighboring tiles
 */
public class ProceduralPaint implements Paint {
	private final Terrain terraintype;
	private final BufferedImage image;
	private final Color defaultColor;

	/**
	 * Must be set through configureNeighboringPixelColors before any raster is drawn: nine entries
	 * in the color model's pixel encoding.
	 */
	private int[] colors = null;
	private int tx = 0; //x-offset of topleft tile in tile's polygon
	private int ty = 0; //y-offset of topleft tile in tile's polygon
	private int tw = 0; //width of tile
	private int th = 0; //height of tile

	private WritableRaster raster = null;
	private ColorModel cm = null;
	private Context context = new Context();

	public ProceduralPaint(Terrain type, BufferedImage img, Color defCol){
		terraintype = type;
		image = img;
		defaultColor = defCol;
	}

	/**
	 * @param pixels An int-encoded array of 9 pixels, given in layout direction form:
	 * <br>0 1 2
	 * <br>3 4 5
	 * <br>6 7 8
	 * @param x Horizontal offset for where within the tile polygon to drawn
	 * @param y Vertial offset for where within the tile polygon to drawn
	 * @param width Tile with
	 * @param height Tile height
	 */
	public void configureNeighboringPixelColors(int[] pixels, int x, int y, int width, int height){
		// The array is kept by reference, so later edits to the caller's array change every raster
		// drawn afterwards.
		colors = pixels;
		tx = x;
		ty = y;
		tw = width;
		th = height;
	}

	@Override
	public PaintContext createContext(ColorModel cm, Rectangle dRect, Rectangle2D uRect, AffineTransform xform,
			RenderingHints hints) {
		// A cached raster has the old color model's layout, so it is dropped when the model
		// changes.
		if(this.cm != cm){
			this.cm = cm;
			raster = null;
		}
		// One shared context and one raster serve every call, so each getRaster overwrites the
		// raster it returned before.
		return context;
	}

	@Override
	public int getTransparency() {
		return Paint.OPAQUE;
	}

	class Context implements PaintContext {
		private int tilex, tiley;
		private int totalpercent;
		private int[] percent = new int[9];
		private int[] c = new int[4];
		private final int R = 0, G = 1, B = 2, A = 3;

		public Context(){
			c[A] = 255;
		}

		@Override
		public void dispose() {
		}

		@Override
		public ColorModel getColorModel() {
			return cm;
		}

		@Override
		public Raster getRaster(int x, int y, int w, int h) {
			if(raster == null || raster.getWidth() != w || raster.getHeight() != h)
				raster = cm.createCompatibleWritableRaster(w, h);
			for(int j = 0; j < h; j++){
				for(int i = 0; i < w; i++){
					//get percentage away from tile borders
					tilex = ((x + i) - tx) * 100 / tw;
					// Position as a percent of tile size, so tw and th must be nonzero. For
					// example, x+i = tx+15 with tw = 50 gives 30.
					tiley = ((y + j) - ty) * 100 / th;
					//get percentage affected by every nearby colored pixel
					percent[0] = ((tilex < 30) && (tiley < 30)) ? 20 : 0;
					percent[1] = (tiley < 20) ? 50 : ((tiley < 40) ? 20 : 0);
					percent[2] = ((tilex > 70) && (tiley < 30)) ? 20 : 0;
					percent[3] = (tilex < 20) ? 50 : ((tilex < 40) ? 20 : 0);
					// The center always weighs 100, so totalpercent is never zero.
					percent[4] = 100;
					percent[5] = (tilex > 80) ? 50 : ((tilex > 60) ? 20 : 0);
					percent[6] = ((tilex < 30) && (tiley > 70)) ? 20 : 0;
					percent[7] = (tiley > 80) ? 50 : ((tiley > 60) ? 20 : 0);
					percent[8] = ((tilex > 70) && (tiley > 70)) ? 20 : 0;
					//compute compound color for this pixel
					c[R] = c[G] = c[B] = 0;
					totalpercent = 0;
					// Near the top-left corner (tilex = tiley = 10) the weights are 20, 50, 50 and
					// 100 for cells 0, 1, 3 and 4, for a total of 220.
					for(int k = 0; k < 9; k++) totalpercent += percent[k];
					for(int k = 0; k < 9; k++){
						// Zero-weight neighbors are skipped, so their colors entries are never
						// decoded.
						if(percent[k] != 0){
							c[R] += percent[k] * cm.getRed(colors[k]);
							c[G] += percent[k] * cm.getGreen(colors[k]);
							c[B] += percent[k] * cm.getBlue(colors[k]);
						}
					}
					// Integer truncation. Alpha stays at the 255 set in the constructor, which
					// matches the OPAQUE transparency.
					c[R] = (int)((double)c[R] / (double)totalpercent);
					c[G] = (int)((double)c[G] / (double)totalpercent);
					c[B] = (int)((double)c[B] / (double)totalpercent);
					//write pixel
					raster.setPixel(i, j, c);
				}
			}
			return raster;
		}
	}
}
