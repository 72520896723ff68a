package org.cymetix.api.data;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.cymetix.manager.display.render2d.DensityMapRenderer;

/**
 * A basic class for mapping the density of something on the globe. Pretty simple.
 * Used as raw data by other models for really weird overlays.
 */
public class DensityMap implements Serializable {

	public DensityMap() {
	}

	public DensityMap(Region r) {
		setParentRegion(r);
	}
	
	//---------------------------------------------------------------------
	// Density values and retrieval
	//---------------------------------------------------------------------
	
	public double getLevelAt(Coordinate c) {
		return getLevelAt(c.latitude,c.longitude);
	}
	public double getLevelAt(double lat, double lon) {
		// Until the map is allocated every read returns 0. The array is indexed
		// [longitude][latitude].
		if (map==null)
			return 0;
		// Indices are truncated toward zero, so a point slightly outside the north or west edge
		// still lands in cell 0. Points further out throw ArrayIndexOutOfBoundsException.
		return map[ getIndexForLongitude(lon) ][ getIndexForLatitude(lat) ];
	}
	
	public double getLevelAsPercentageAt(Coordinate c) {
		return getLevelAsPercentageAt(c.latitude,c.longitude);
	}
	public double getLevelAsPercentageAt(double lat, double lon) {
		if (map==null)
			return 0;
		// When the maximum is still 0, this gives NaN for an empty cell and an infinity for a
		// nonzero one.
		return map[ getIndexForLongitude(lon) ][ getIndexForLatitude(lat) ] / mapMaxLevel;
	}
	
	/**
	 * Raw data. For computers, not humans.
	 */
	public double getLevelAsPercentageAtPixel(int x, int y) {
		if (map==null)
			return 0;
		// x is the longitude index and y the latitude index, both raw array positions.
		return map[x][y] / mapMaxLevel;
	}

	//---------------------------------------------------------------------
	// Adding really small (or really big) levels
	//---------------------------------------------------------------------
	
	/**
	 * Add some density to one location. Right now that's just one pixel.
	 * @param c The location
	 * @param level How much level to add (or remove)
	 */
	public void addAtPoint(Coordinate c,double level) {
		addAtPoint(c.latitude,c.longitude,level);
	}

	/**
	 * Add some density to one location. Right now that's just one pixel.
	 * @param lat The latitude in radians
	 * @param lon The longitude in radians
	 * @param level How much level to add (or remove)
	 */
	public void addAtPoint(double lat, double lon, double level) {
		addAtPoint(lat,lon,level,1);
	}

	public void addAtPoint(Coordinate c,double level, double extentInKM) {
		addAtPoint(c.latitude,c.longitude,level,extentInKM);
	}
	/**
	 * Add some density to one location. Right now that's just one pixel.
	 * @param lat The latitude in radians
	 * @param lon The longitude in radians
	 * @param level How much level to add (or remove)
	 * @param extentInKM How much area this point should take up. Not used yet; the level
	 * only goes to one pixel.
	 */
	public void addAtPoint(double lat, double lon, double level, double extentInKM) {
		initMap();
		final int ix = getIndexForLongitude(lon);
		final int iy = getIndexForLatitude(lat);
		// level may be negative. The maximum is only ever raised, so after removal it can exceed
		// every cell.
		map[ix][iy] += level;
		
		if (map[ix][iy]>mapMaxLevel)
			mapMaxLevel = map[ix][iy];
		
		//TODO: Add it to the pixels surrounding this one
		//TODO: Check and change mapMinLevel as well
	}
	
	/**
	 * Add a level everywhere on the map. Use to push the zero line up so everything becomes more
	 * positive. Or to do the opposite.
	 */
	public void addEverywhere(double level) {
		initMap();
		
		// Reset before the scan so that afterwards mapMinLevel is the true minimum over all cells.
		mapMinLevel = Integer.MAX_VALUE;
		
		// The total is spread evenly across the cells. On a 30 x 15 map, level 450 adds 1 to each
		// cell.
		final double levelPerMapCell = level / (map.length*map[0].length);
		
		for (int x=0;x<map.length;x++)
			for (int y=0;y<map[0].length;y++) {
				map[x][y] += levelPerMapCell;
				
				if (map[x][y]<mapMinLevel)
					mapMinLevel = map[x][y];
				if (map[x][y]>mapMaxLevel)
					mapMaxLevel = map[x][y];
			}		
	}
	
	//---------------------------------------------------------------------
	// Getting the max and min levels added to the map
	//---------------------------------------------------------------------
	
	private double mapMaxLevel = 0;
	/**
	 * Get the highest level that exists anywhere on the map. If the map was empty
	 * this will be 0. If the map was negative it will also be 0.
	 */
	public double getMaximumLevel() {
		return mapMaxLevel;
	}
	
	private double mapMinLevel = 0;
	/**
	 * Get the lowest level that exists anywhere on the map. If the map only contained positive
	 * values this will be 0.
	 */
	public double getMinimumLevel() {
		return mapMinLevel;
	}
	
	//---------------------------------------------------------------------
	// Getting a particular contour (for making isobars, etc)
	//---------------------------------------------------------------------
	
	/**
	 * Get an area from this density map where all the density is at a certain level.
	 * Not supported yet.
	 */
	public Region getContourForLevel(double level) {
		throw new UnsupportedOperationException();
	}
	
	//---------------------------------------------------------------------
	// Adding a particular contour (for importing isobars, etc)
	//---------------------------------------------------------------------
	
	/**
	 * Sets all the levels for within a certain area to a particular level.
	 * Not supported yet.
	 */
	public void addContour(Region contour, double level) {
		throw new UnsupportedOperationException();
	}
	
	//---------------------------------------------------------------------
	// Get an image of the map
	//---------------------------------------------------------------------
	
	/**
	 * Get a DensityMapRenderer that can draw the map on the screen. It is created once
	 * and then reused.
	 */
	private transient DensityMapRenderer renderer = null;
	/**
	 * Built with the first color passed; later colors are ignored. Being transient, it is not
	 * serialized and is rebuilt after deserialization.
	 */
	public DensityMapRenderer getRenderer(java.awt.Color c) {
		if (renderer==null)
			renderer = new DensityMapRenderer(this,c);
		return renderer;
	}
	
	//---------------------------------------------------------------------
	// internals specifying and setting up how this map was created
	//---------------------------------------------------------------------
	private Region region = null;
	/**
	 * The boundary of the region this map is currently covering. If it's never set
	 * the map covers the whole globe.
	 */
	public final Region getParentRegion() {
		return region;
	}
	
	public final void setParentRegion(Region r) {
		// initMap returns early once the array exists, so a region set after the first add or read
		// does not change the grid.
		region = r;
		initMap();
	}
	
	/**
	 * The lowest level besides nothing is 0. It can go negative, but it will increase
	 * in the positive direction.
	 */
	private double[][] map = null;
	private double mapLat = 0, mapLon = 0;
	private double mapLatH = 0, mapLonW = 0;
	/**
	 * A region map uses 3 cells per degree. A 10 by 5 degree region therefore gets 30 x 15 cells.
	 */
	private double indiciesPerRadian = (3/Math.toRadians(1));
	
	private void initMap() {
		if (map!=null)
			return;
		
		if (region==null) {
			// Whole-globe maps use 2 cells per degree, roughly 720 x 360 cells, anchored at the
			// north-west corner (90, -180).
			mapLon = Math.toRadians(-180);
			mapLat = Math.toRadians(90);
			mapLonW = Math.toRadians(360*1);
			mapLatH = Math.toRadians(180);
			indiciesPerRadian = (2/Math.toRadians(1));
		}else {
			CoordinateBounds cbounds = region.getBounds();
			mapLon = cbounds.westLongitude;
			mapLat = cbounds.northLatitude;
			mapLonW = cbounds.getWidth(); 
			mapLatH = cbounds.getHeight(); 
		}
		bounds = new Rectangle2D.Double(mapLon,mapLat,mapLonW,mapLatH);
		
		// Truncation means a region narrower than one cell gets a zero-length dimension, and every
		// later index into it throws.
		final int mapW=(int)(mapLonW*indiciesPerRadian);
		final int mapH=(int)(mapLatH*indiciesPerRadian);
		map = new double[mapW][mapH];
	}
	
	private Rectangle2D.Double bounds = null;
	public Rectangle2D getBounds() {
		return bounds;
	}
	public double getIndiciesPerRadian() {
		return indiciesPerRadian;
	}
	
	private int getIndexForLatitude(double lat) {
		// Rows count southward from the north edge. On the whole globe, latitude 0 is (pi/2) x
		// (360/pi), which gives row 180.
		return (int) ( (-lat+mapLat)*indiciesPerRadian );
	}
	private int getIndexForLongitude(double lon) {
		return (int) ( (lon-mapLon)*indiciesPerRadian);
	}
}
