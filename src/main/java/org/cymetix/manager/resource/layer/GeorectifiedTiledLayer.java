package org.cymetix.manager.resource.layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import javax.swing.ImageIcon;

import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.DisplayCachePolicy;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.TileMemoryCache;
import org.cymetix.manager.display.render2d.TilePersistentCache;
import org.cymetix.manager.display.render2d.TileQueue;
import org.cymetix.manager.display.render2d.TileService;
import org.cymetix.manager.display.render2d.TileTransformOp;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.MapDataSource;
import org.cymetix.manager.resource.parse.osm.OSMTileService;

/**
 * This also used for OpenStreetMap.
 */
public class GeorectifiedTiledLayer extends Layer {
	
	final TilePersistentCache persistentcache;
	
	final TileMemoryCache inmemorycache;
	
	final TileService service;
	
	public GeorectifiedTiledLayer(final DataSource source) {
		this.source = source;
		// The check order matters: any URI containing "openstreetmap" gets OSMTileService even if
		// it also looks like a WMS template; everything else falls back to XYZStyle.
		this.service = source.source().toString().contains("openstreetmap") ?
				new OSMTileService(source.source()) : MapDataSource.isWMSTemplate(source.source()) ?
				new TileService.WMS(source.source()) : new TileService.XYZStyle(source.source());
		// name() runs here with source already set, so the disk cache is named after the source
		// rather than the service host.
		this.persistentcache = new TilePersistentCache(name(), service.getSource()).maxzoom(service.maxzoom());
		this.inmemorycache = new TileMemoryCache().maxzoom(service.maxzoom());
		applyCacheSizePreference();
	}
	
	public GeorectifiedTiledLayer(TileService tileService) {
		this.service = tileService;
		// source is null here, so name() resolves to the service URL's host.
		this.persistentcache = new TilePersistentCache(name(), service.getSource()).maxzoom(service.maxzoom());
		this.inmemorycache = new TileMemoryCache().maxzoom(service.maxzoom());
		applyCacheSizePreference();
	}
	
	public GeorectifiedTiledLayer(final TileService tileService,
			final TilePersistentCache tileCache, final TileMemoryCache tileMemoryCache) {
		this.service = tileService;
		this.persistentcache = tileCache;
		this.inmemorycache = tileMemoryCache;
		applyCacheSizePreference();
	}
	
	public GeorectifiedTiledLayer(final TileService tileService,
			final TileTransformOp transformOp) {
		this.service = tileService;
		this.transform = transformOp;
		// The extra cache flag is true only when no transform is supplied.
		this.persistentcache = new TilePersistentCache(name(), service.getSource(), transformOp == null).maxzoom(service.maxzoom());
		this.inmemorycache = new TileMemoryCache().maxzoom(service.maxzoom());
		applyCacheSizePreference();
	}
	
	@Override
	public void name(String name) {
		super.name(name);
		// persistentcache is still null while a constructor is running, so renaming only reaches
		// the disk cache once it exists.
		if(persistentcache != null)
			persistentcache.name(name);
	}
	
	TileTransformOp transform = null;
	
	private static final boolean DEBUG = false;
	
	private static final boolean ANNOTATE = true;
	
	private static final boolean NOCACHE = false;
	
	private static final boolean NONETWORK = false;
	
	private static final Font annotationfont = new Font("Helvetica Neue", Font.PLAIN, 20);
	
	/**
	 * One three-thread pool shared by all instances carries every persistent-cache lookup started
	 * from paint.
	 */
	private static final ForkJoinPool forkJoinPool = new ForkJoinPool(3);
		
	@Override
	public final String name() {

		// The order of checks decides the name: with no source the service host wins even over a
		// name set by name(String), and a source's own name comes before any URL pattern.
		if(source == null && service != null) {
			try {
				return service.getSource().toURL().getHost();
			} catch (final IOException ex) {
				return "Invalid Service";
			}
		}
		
		if(source == null && super.name() != null)
			return super.name();
		
		if(source != null && source.name() != null)
			return source.name();
		
		final String shortname = source().source().toString();
		
		if(shortname.contains("https://a.tile.openstreetmap.org"))
			return "OpenStreetMap";
		
		if(shortname.contains("https://tiles.wmflabs.org/hillshading/"))
			return "OpenStreetMapHillShading";
		
		if(shortname.contains("http://maps.nypl.org")) {
			// Takes the path from "warper" onward and strips the tile-path prefix and the
			// "/{z}/{x}/{y}.png" suffix, leaving the layer id.
			final String id = source().source().toString().substring(source().source().toString().indexOf("warper")).replace("warper/layers/tile/", "").replace("/{z}/{x}/{y}.png", "");
			return "NYPublicLibrary_"+id;
		}
		
		// unknown
		return super.name();
	}
	
	@Override
	public ImageIcon icon() {
    	return new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/024.png"));
	}

	private String status = "";
	
	@Override
	public String status() {
		return status;
	}

	private DataSource source = null;
	
	@Override
	public DataSource source() {
		return source;
	}
	
	public TileService getService() {
		return service;
	}
	
	public TileMemoryCache getMemoryCache() {
		return inmemorycache;
	}
	
	public TilePersistentCache getPersistentCache() {
		return persistentcache;
	}

	public void applyCacheSizePreference() {
		DisplayCachePolicy.applyTileMemoryCacheSize(
			inmemorycache, DisplayCachePolicy.Cache.TWO_D_MAP_TILES);
	}
	
	public void clearMemoryCache() {
		inmemorycache.clear();
	}
	
	public TileTransformOp getTransform() {
		return transform;
	}
	
	public void setTransform(final TileTransformOp transform) {
		this.transform = transform;
		// Cached memory tiles were stored already transformed, so they are dropped. The disk cache
		// keeps untransformed tiles, and they are transformed again when they flow back through
		// cacheTile.
		this.inmemorycache.clear();
	}

	private Layer.DeferredPaintListener paintListener = null;
	
	@Override
	public void paint(final Graphics2D g, final DisplayPosition dp,
			final Layer.DeferredPaintListener paintListener) {
		
		// Kept so that tiles arriving asynchronously after this call can request a repaint.
		this.paintListener = paintListener;
		
		persistentcache.recordUse();
		
		final int w_tile = 256;
		final int h_tile = 256;
		
		// With HiDPI, pixel maths works at twice the resolution and the graphics is scaled by one
		// half, so tile images are drawn at device density.
		final double scale = RenderPolicy.UseHiDPI.isPolicy() ? 2.0 : 1.0;
		
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		
		g.getClipBounds(clipBounds);
		
		g.scale(1.0 / scale, 1.0 / scale);

		// Width and height of the whole world in pixels at the current zoom; only the width feeds
		// the tile zoom level.
		mapBounds.setBounds(0, 0,
				(int)((2.0 * Math.PI / dp.getZoom())),
				(int)((Math.PI / dp.getZoom())));
		
		final CoordinateBounds visibleBounds = new CoordinateBounds(
				dp.getLongitude() - clipBounds.width * dp.getZoom() / 2.0,
				dp.getLongitude() + clipBounds.width * dp.getZoom() / 2.0,
				dp.getLatitude() + clipBounds.height * dp.getZoom() / 2.0,
				dp.getLatitude() - clipBounds.height * dp.getZoom() / 2.0);
		
		// Example: a world 1024 px wide gives z_exact 2 and z 2. At 1800 px, z_exact is about
		// 2.81, and adding 0.3 pushes z up to 3, so a level is rounded up once its fraction
		// reaches 0.7.
		final double z_exact = (Math.log(mapBounds.width / 256.0) / Math.log(2));
		int z = (int)Math.floor(z_exact + 0.3);
		
		// HiDPI asks for one level deeper to fill the doubled pixel density, but maxzoom still
		// caps it below.
		z += (scale > 1.5 ? 1 : 0);
		
		if(z > service.maxzoom()) {
			z = service.maxzoom();
		}
		
		final int x_left = TileService.longitudeToTile(visibleBounds.westLongitude, z);
		
		final int y_top = TileService.latitudeToTile(visibleBounds.northLatitude, z);
		
		final int x_right = TileService.longitudeToTile(visibleBounds.eastLongitude, z);
		
		final int y_bottom = TileService.latitudeToTile(visibleBounds.southLatitude, z);
		
		// Start from the center and paint outwards, so the tiles "closest" to the user
		// are painted before the tiles "farthest" from the user which is nicer rendering.

		int xstep = 0;
		
		// The step flips sign and grows after each column. For x_left 0 and x_right 3, tx visits
		// 1, 0, 2, -1 (skipped), 3, -2, and stops at 4 because it passes x_right.
		for(int tx = ((x_left + x_right) / 2); tx <= x_right; tx += xstep) {
			for(int ty = y_top; ty <= y_bottom; ty++) {
				
				if(tx < 0 || ty < 0)
					continue;
				
				final int tx_f = tx;
				final int ty_f = ty;
				final int tz_f = z;
				
				// Read per tile, before any async work, so later results can be checked against
				// cache changes made meanwhile.
				final long requestedGeneration = persistentcache.generation();
				final TileQueue.TileListener tileListener = tileListener(requestedGeneration);
				
				// Tile edges are projected separately, so neighbouring tiles share exact pixel
				// boundaries with no gaps from rounding.
				final int px0 = longitudeToPixelX(TileService.tileToLongitude(tx, z), clipBounds.width, scale, dp);
				final int py0 = latitudeToPixelY(TileService.tileToLatitude(ty, z), clipBounds.height, scale, dp);
				final int px1 = longitudeToPixelX(TileService.tileToLongitude(tx + 1, z), clipBounds.width, scale, dp);
				final int py1 = latitudeToPixelY(TileService.tileToLatitude(ty + 1, z), clipBounds.height, scale, dp);

				inmemorycache.tile(tx_f, ty_f, tz_f)
				.ifPresentOrElse(
					// if an image at the tile exists then paint it
					tile -> {
						g.drawImage(tile, px0, py0, px1 - px0, py1 - py0, null);
					},
					// if an image at the tile does not exist then check for a parent
					() -> {

						// if the image not exist, then look in the image cache:
						// check for parent tile
						forkJoinPool.submit(() -> {
								// The persistent cache is tried first, and the network service
								// only when that future fails and the generation is still the one
								// requested.
								return persistentcache.tile(tx_f, ty_f, tz_f)
								.thenAccept(tile_downloaded -> {
									tileListener.tileAvailable(tx_f, ty_f, tz_f, tile_downloaded);
								})
								.exceptionally(e -> {
									if(requestedGeneration != persistentcache.generation())
										return null;
									service.tile(tx_f, ty_f, tz_f).thenAccept(tile_downloaded -> {
									tileListener.tileAvailable(tx_f, ty_f, tz_f, tile_downloaded);
									});
									return null;
								});
						});

						// The parent at z-1 covers four children, so an odd index takes the right
						// or bottom 128-pixel half. For example, tx 5 maps to parent 2 with x
						// offset 128.
						inmemorycache.tile(tx_f / 2, ty_f / 2, tz_f - 1)
						.ifPresentOrElse(
							parenttile -> {
								final int x_offset = ((tx_f / 2) * 2 == tx_f) ? 0 : 128;
								final int y_offset = ((ty_f / 2) * 2 == ty_f) ? 0 : 128;
								
								g.drawImage(parenttile, px0, py0, px1, py1,
										x_offset, y_offset, x_offset + 128, y_offset + 128, null);
							},
							// if the parent image not exist, then look in the image cache:
							// check for child tiles that can make up a quadtree for the tile
							() -> {
								
								// The background is filled before the children so that a missing
								// quarter shows the solid colour and not stale pixels.
								if(backgroundColor != null) {
									g.setColor(backgroundColor);
									g.fillRect(px0, py0, px1 - px0, py1 - py0);
								}
									
								final int px_mid = (px0 + px1) / 2;
								final int py_mid = (py0 + py1) / 2;
								
								// Each of the four z+1 children fills one quadrant split at the
								// tile's pixel midpoint; missing children leave their quadrant as
								// it was.
								inmemorycache.tile(tx_f * 2, ty_f * 2, tz_f + 1)
								.ifPresent(childtile -> {
									g.drawImage(childtile, px0, py0, px_mid - px0, py_mid - py0, null);
								});
								
								inmemorycache.tile((tx_f * 2) + 1, ty_f * 2, tz_f + 1)
								.ifPresent(childtile -> {
									g.drawImage(childtile, px_mid, py0, px1 - px_mid, py_mid - py0, null);
								});
								
								inmemorycache.tile(tx_f * 2, (ty_f * 2) + 1, tz_f + 1)
								.ifPresent(childtile -> {
									g.drawImage(childtile, px0, py_mid, px_mid - px0, py1 - py_mid, null);
								});
								
								inmemorycache.tile((tx_f * 2) + 1, (ty_f * 2) + 1, tz_f + 1)
								.ifPresent(childtile -> {
									g.drawImage(childtile, px_mid, py_mid, px1 - px_mid, py1 - py_mid, null);
								});
							}
						);
					}
				);

			}
			
			// zigzag to the left:
			xstep = ( xstep < 0 ? 1 : -1 ) * (Math.abs(xstep)+1);
			
		}
		
	}
	
	/**
	 * Unlike paint, this never reaches the network and does not copy a persistent-cache hit into
	 * memory.
	 */
	public CompletableFuture<BufferedImageWrapper> tile(final int x, final int y, final int z) {
		return inmemorycache.tile(x, y, z)
				.map(tile -> CompletableFuture.completedFuture(tile))
				.orElseGet(() -> persistentcache.tile(x, y, z));
	}

	@Override
	public ImageIcon thumbnail() {
		
		try {

			// A blank 256x256 image is returned at once, and the fixed tile (15, 10, 5) replaces
			// it when the download finishes.
			final ImageIcon thumbnail = new ImageIcon(new BufferedImage(256, 256, BufferedImage.TYPE_4BYTE_ABGR));

			service.tile(15, 10, 5).thenAcceptAsync(tile -> thumbnail.setImage(tile));
			// Set as soon as the request is issued, before the tile has actually arrived; only
			// exceptions thrown synchronously reach the catch.
			status = "Online.";
			return thumbnail;

		} catch (final Exception e) {
			e.printStackTrace();
			status = "Can not access the file service.";
		}

		return null;
	}

	@Override
	public ImageIcon thumbnail(final WebSite.DownloadedImageListener listener) {
		
		try {

			final ImageIcon thumbnail = new ImageIcon(new BufferedImage(256, 256, BufferedImage.TYPE_4BYTE_ABGR));

			service.tile(15, 10, 5).thenAcceptAsync(tile -> {
				thumbnail.setImage(tile);
				listener.downloadCompleted(0, tile);
			});
			status = "Online.";
			return thumbnail;

		} catch (final Exception e) {
			e.printStackTrace();
			status = "Can not access the file service.";
		}

		return null;
	}
	
	private TileQueue.TileListener tileListener(final long requestedGeneration) {
		return (x, y, z, tile) -> cacheTile(x, y, z, tile, requestedGeneration);
	}

	private void cacheTile(final int x, final int y, final int z,
			BufferedImageWrapper tile,
			final long requestedGeneration) {

		if(tile == null)
			return;

		// Locking the memory cache makes the generation check and both cache writes a single step
		// with respect to other arriving tiles.
		synchronized(inmemorycache) {
			if(requestedGeneration != persistentcache.generation())
				return;
			try {
				// The disk cache gets the raw tile; the transform, if any, applies only to the
				// memory copy.
				persistentcache.tile(x, y, z, tile, requestedGeneration);
				if(transform != null)
					tile = transform.transform(tile);
				inmemorycache.tile(x, y, z, tile);
			} catch (final Exception e) {
				// The message depends on whether the service and both caches agree on maxzoom;
				// only in the matching case is the stack trace printed.
				if(inmemorycache.maxzoom() == persistentcache.maxzoom() &&
						service.maxzoom() == persistentcache.maxzoom() &&
						service.maxzoom() == inmemorycache.maxzoom()) {
					System.out.println("Error saving downloaded tile ["+x+","+y+","+z+"] to inmemorycache and persistentcache");
					e.printStackTrace();
				} else {
					System.out.println("Mismatched max zoom depth causing an error saving a downloaded tile ["+x+","+y+","+z+"] to inmemorycache and persistentcache");
				}
			}
		}

		// Reached after a successful or failed save, but not after a null tile or a stale
		// generation, which return earlier.
		if(paintListener != null) {
			paintListener.repaintNeeded();
		}
	}

	public GeorectifiedTiledLayer useSolidBackground(final Color c) {
		backgroundColor = c;
		return this;
	}
	private Color backgroundColor = null;

	private final Rectangle clipBounds = new Rectangle();

	private final Rectangle mapBounds = new Rectangle();

	private final Rectangle viewBounds = new Rectangle();

	private CoordinateBounds visibleBounds;

	private int longitudeToPixelX(final double longitude,
		final double viewportWidth, final double scale, final DisplayPosition dp) {
		// Example: a point at the view centre with scale 2 and width 800 gives 800, which the 1/2
		// graphics scale places at logical pixel 400.
		return (int)(((longitude - dp.getLongitude()) / dp.getZoom()) * scale + (viewportWidth * scale / 2));
	}

	private int latitudeToPixelY(final double latitude, final double viewportHeight,
		final double scale, final DisplayPosition dp) {
		// Latitude is negated because pixel y grows downward while latitude grows northward.
		return (int)((-(latitude - dp.getLatitude()) / dp.getZoom()) * scale + (viewportHeight * scale / 2));
	}
}
