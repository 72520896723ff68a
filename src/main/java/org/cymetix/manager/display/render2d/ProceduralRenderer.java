package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.Random;

/**
 * Fills map shapes. The constants below index the 3 x 3 neighbor array given to the last render
 * overload.
 */
public interface ProceduralRenderer {
	/**
         * digit to represent the center of an 8-way layout
         * digits are laid out like so:
         * <p>
         * ---------
         * <br>| 0 1 2 |
         * <br>| 3 4 5 |
         * <br>| 6 7 8 |
         * ---------
         */
	public static int CENTERPIX = 4;
        /**
         * Edge cells of that grid: north above the center, south below, east to the right, west to
         * the left.
         */
        public static int NORTHPIX = 1;
        public static int SOUTHPIX = 7;
        public static int EASTPIX = 5;
        public static int WESTPIX = 3;

	/**
	 * @param shape The shape to fill
	 * @param determinism State used to initialize seeded pseudo-random values
	 * @param supplimentals Additional data that may be useful when rendering the shape
	 */
	void render(Path2D shape, Random determinism, MapGraphics supplimentals);
	void render(Path2D shape, Random determinism, MapGraphics supplimentals, Color primarycolor); //used to style items such as bridges with the color of the tile they represent

	/**
	 * Provide ways for fill algorithm to query 3 x 3 array of pixels in an easy way
	 * @param g The graphics renderer to use
	 * @param pixelcolors A 1-D array of colors, in row-first order, representing the 8 neigbhoring tiles around the center tile and the tile's own color
	 * @param x The tile's horizontal offset in overall polygon, from 0 to w image size
	 * @param y The tile's vertical offset in overall polygon, from 0 to entire map image size
	 * @param w The total width for which the tile's colors will be used to fill
	 * @param h The total height for which the tile's colors will be used to fill
	 */
	void render(Graphics2D g, int[] pixelcolors, int x, int y, int w, int h);
}
