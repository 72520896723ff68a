package org.cymetix.model.world.planet;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.ProceduralImageRenderer;
import org.cymetix.manager.display.render2d.TerrainPixelMapper;
import org.cymetix.manager.display.render2d.TileMemoryCache;
import org.cymetix.manager.display.render2d.TilePersistentCache;
import org.cymetix.manager.display.render2d.TilePersistentCacheBasemap;
import org.cymetix.manager.display.render2d.TileService;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

/**
 * Model a planetary body.
 * 
 */
public final class PlanetMap extends JComponent {
	private static final Logger log = Logger.getLogger(PlanetMap.class.getName());
	
	public static PlanetMap MERCURY = null;
	public static PlanetMap VENUS = null;
	/**
	 * Only Earth is constructed; every other body stays null, so callers must check before use.
	 */
	public static PlanetMap EARTH = new PlanetMap("Earth");
	public static PlanetMap MARS = null;
	public static PlanetMap JUPITER = null;
	public static PlanetMap SATURN = null;
	public static PlanetMap URANUS = null;
	public static PlanetMap NEPTUNE = null;
	public static PlanetMap PLUTO = null;
	public static PlanetMap MOON = null;
	
	/**
	 * Field initializers run before this body even though they are declared below it, so the Earth
	 * radius set here is not overwritten by the 1000.0 default.
	 */
	private PlanetMap(String name) {
		this.name = name;
		if (name.equals("Earth")) radius = 6378.1;
	}
	
	private GeorectifiedTiledLayer map = null;
	private HashMap<Integer, GeorectifiedTiledLayer> historicalmaps = new HashMap<>();
	
	/**
	 * Return the main planetary map.
	 */
	public GeorectifiedTiledLayer map() {
		return map(0);
	}
	
	/**
	 * Return the planetary map for the date requested.
	 * Passing in 0 will return the main map, which is presumed to be the current day.
	 * 
	 * @param year the year to show
	 * @return the map layer for that year
	 */
	public GeorectifiedTiledLayer map(int year) {

		// Present day
		if (map == null) {
			// The present-day layer is built on the first call for any year, so it appears in
			// loadedMaps() once any map has been requested.
			map = new GeorectifiedTiledLayer(
				new TileService.XYZStyle(
					new Source(WebSite.at("https://tiles.example") + "/lib/map/tiles/{z}/{x}/{y}.webp")
				).maxzoom(20),
				new TilePersistentCacheBasemap().maxzoom(20),
				new TileMemoryCache().maxzoom(20)).useSolidBackground(new java.awt.Color(114, 174, 213));
		}
		// Every year above -100000, including 0 and future years, shares the present-day layer.
		if (year > -100000) {
			return map;
		}

		// Historical layer: truncate to steps of 10 million years
		int date_inMya = year/1000000/10*10;
		// Dates older than 410 Mya all use the 410 Mya layer.
		if (date_inMya < -410) date_inMya = -410;
		// Keyed by the truncated step, so all years within one step reuse a single layer.
		if (historicalmaps.containsKey(date_inMya)) {
			return historicalmaps.get(date_inMya);
		}
		// Historical tiles are cached only to zoom 6, although the source serves up to zoom 20.
		GeorectifiedTiledLayer historicalmap = new GeorectifiedTiledLayer(
			new TileService.XYZStyle(
				new Source(WebSite.at("https://tiles.example") + "/lib/map/historical/"+Math.abs(date_inMya)+"Mya/{z}/{x}/{y}.webp")
			).maxzoom(20),
			new TilePersistentCache(Math.abs(date_inMya)+"Mya").maxzoom(6),
			new TileMemoryCache().maxzoom(6)).useSolidBackground(new java.awt.Color(114, 174, 213));
		historicalmaps.put(date_inMya, historicalmap);
		return historicalmap;
	}
	
	/**
	 * Return a list of all the maps that have been requested so far.
	 * 
	 * @return an unmodifiable list of the loaded maps
	 */
	public List<GeorectifiedTiledLayer> loadedMaps() {
		ArrayList<GeorectifiedTiledLayer> maps = new ArrayList<>();
		if (map != null) maps.add(map);
		maps.addAll(historicalmaps.values());
		// Returns a snapshot, so maps requested later do not appear in it.
		return List.copyOf(maps);
	}
	
	private BufferedImage midres = null;
	
	private static final int terrainMappingCacheCapacity = 15000;
	/**
	 * Static, so it is shared by every planet, and lookups depend on Coordinate equality.
	 */
	private static final HashMap<Coordinate, Terrain> terrainMappingCache = new HashMap<>(terrainMappingCacheCapacity);
	
	public CompletableFuture<Terrain> getTerrain(Coordinate c) {
		if (c == null) return CompletableFuture.failedFuture(new IllegalArgumentException("No coordinate"));
		
		// Look in the cache for this coordinate's terrain type
		Terrain t = terrainMappingCache.get(c);
		if (t != null) return CompletableFuture.completedFuture(t);
		// Near capacity (14,990 entries) the whole cache is dropped rather than evicting single
		// entries.
		if (terrainMappingCache.size() >= terrainMappingCacheCapacity - 10) terrainMappingCache.clear();
		
		// Look for a mapped terrain adjustment
		t = Directory.getCurrentWorld().objectsGeographic()
			// Filter down to RRObjects that have location data
			.filter(o -> o.timeline().hasLocationData())
			// At the earliest date with real data, this object had geography data
			.filter(o -> o.timeline().getEarliestStateWithRealData().location(TerritoryData.class) != null)
			// The object's geography contains the provided coordinate
			.filter(o -> o.timeline().getEarliestStateWithRealData().location(TerritoryData.class).contains(c))
			// The icon can be cast to a ProceduralImageRenderer
			.filter(o -> ((TerritoryRenderer)o.type().renderer()).getProceduralRenderer() instanceof ProceduralImageRenderer)
			// Grab the terrain type from the icon
			.map(o -> (Terrain)((ProceduralImageRenderer)((TerritoryRenderer)o.type().renderer()).getProceduralRenderer()).getType())
			// Find the first terrain type that matches
			.findFirst().orElse(null);
		
		// If it matches a terrain adjustment, return that
		if (t != null) {
			// Only adjustment hits are cached; basemap lookups fetch the tile on every call.
			terrainMappingCache.put(c, t);
			return CompletableFuture.completedFuture(t);
		}
		
		// Get the tile information used for terrain mapping
		int zoom = 6;
		int tx = TileService.longitudeToTile(c.longitude, zoom);
		int ty = TileService.latitudeToTile(c.latitude, zoom);
		// Longitude is in radians. A zoom-6 tile spans 2π/64 and 256 px, so a point half a tile
		// east of the tile's edge gives px 128.
		int px = (int)((c.longitude-TileService.tileToLongitude(tx, zoom)) * Math.pow(2, zoom) * 256 / (2*Math.PI));
		// Negated because pixel rows grow southward while latitude grows northward.
		int py = (int)(-(c.latitude-TileService.tileToLatitude(ty, zoom)) * Math.pow(2, zoom) * 256 / (2*Math.PI));
		
		// Request the tile, and return the detected terrain type as a future ...not blocking the event thread
		CompletableFuture<Terrain> tileRequest =
			map().tile(tx, ty, zoom)
			.thenApply(tile -> TerrainPixelMapper.getTerrain(tile.getRGB(px, py)));
		return tileRequest;

	}
	
	private String name = null;
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Default for bodies other than Earth, in kilometers.
	 */
	private double radius = 1000.0;
	private DisplayPosition dp;
	
	/**
	 * Return the planetary radius at the equator.
	 * 
	 * @return Radius in kilometers
	 */
	public double getRadiusAtEquator() {
		return radius;
	}
	
	/**
	 * In kilometers; Earth gives about 40,075.
	 */
	public double getCircumferenceAtEquator() {
		return 2 * Math.PI * radius;
	}
	
	/**
	 * Null until setDisplayPosition is called.
	 */
	public DisplayPosition getDisplayPosition() {
		return dp;
	}
	
	public void setDisplayPosition(DisplayPosition displayPosition) {
		dp = displayPosition;
	}
	
}
