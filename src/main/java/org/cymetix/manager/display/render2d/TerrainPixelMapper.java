package org.cymetix.manager.display.render2d;

import java.awt.Color;

import org.cymetix.api.data.terrain.Terrain;

public abstract class TerrainPixelMapper
{
	/**
	 * Classifies an RGB pixel with rules tried in order, where the first match wins and null means
	 * no match. Alpha is dropped by new Color(int). (30,60,120) is WATER. (80,150,60) fails the
	 * SOIL test because 80 is not above 60 + 20, so it becomes FOREST since 150 < 160.
	 */
	public static Terrain getTerrain(int pixel)
	{
		Color c = new Color(pixel);
		
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		
		// if blue is greater than red and green by a certain amount, it is water.  Otherwise, evaluate additional details other than color.
		if (b >= g+25 && b > r+15 )
			return Terrain.WATER;
		// if red is greater than blue by a certain amount and green is greater than blue, it is soil.  Otherwise, evaluate additional details other than color.
		else if (r > 70 && r > b+20 && g > b)
			return Terrain.SOIL;
		// if green is greater than both blue and red, it is forest when darker and field when brighter.
		else if ( g > r && g > b ) 
				return g < 160 ? Terrain.FOREST : Terrain.FIELD;
		// if green is not far below both red and blue, it is field.  Otherwise, see if it is soil.
		else if ( g > b-25 && g > r-10 )
			return Terrain.FIELD;
		// If red and blue are close to one another and red and green are too, then it is soil.  Otherwise, see if it is water.
		else if ( Math.abs(r-b) < 20 && Math.abs(r-g) < 15 )
			return Terrain.SOIL;
		else if ( g < 40 && r < 40 )
			return Terrain.WATER;
		else
			return null;
	}
	
	/**
	 * Reads only element 4 with the same rules as the single-pixel form. Arrays shorter than five
	 * elements throw ArrayIndexOutOfBoundsException.
	 */
	public static Terrain getTerrain(int pixels[])
	{
		// For now, just use the pixel at index 4 to get color.
		int middlePixel = 4;
		
		Color c = new Color(pixels[middlePixel]);
		
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		
		// if blue is greater than red and green by a certain amount, it is water.  Otherwise, evaluate additional details other than color.
		if (b >= g+25 && b > r+15 )
			return Terrain.WATER;
		// if red is greater than blue by a certain amount and green is greater than blue, it is soil.  Otherwise, evaluate additional details other than color.
		else if (r > 70 && r > b+20 && g > b)
			return Terrain.SOIL;
		// if green is greater than both blue and red, it is forest when darker and field when brighter.
		else if ( g > r && g > b ) 
				return g < 160 ? Terrain.FOREST : Terrain.FIELD;
		// if green is not far below both red and blue, it is field.  Otherwise, see if it is soil.
		else if ( g > b-25 && g > r-10 )
			return Terrain.FIELD;
		// If red and blue are close to one another and red and green are too, then it is soil.  Otherwise, see if it is water.
		else if ( Math.abs(r-b) < 20 && Math.abs(r-g) < 15 )
			return Terrain.SOIL;
		else if ( g < 40 && r < 40 )
			return Terrain.WATER;
		else
			return null;
	}
	
}
