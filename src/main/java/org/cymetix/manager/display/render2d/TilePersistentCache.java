/*
 * Stores tiles as PNG files under the local tiles directory. The folder is named v2/ plus the
 * SHA-256 of the source URL, or by the cache name when no source is given. Reads go through a
 * TileQueue whose loader decodes files on its executor; writes are done directly and skip files
 * that already exist. Instances whose folders resolve to the same path share one CacheState: clear
 * increments its generation counter so that reads and writes begun before a clear are dropped, and
 * its monitor serializes directory work. Source-based caches can move a folder from the older
 * name-based layout once, and they record their last use in a marker file at most every ten
 * minutes.
 */
package org.cymetix.manager.display.render2d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.BufferedImageWrapper;

public class TilePersistentCache 
{
	private static final Logger log = Logger.getLogger(TilePersistentCache.class.getName());

	/**
	 * Keyed by the normalized absolute cache folder, so instances pointing at the same folder
	 * share the generation and the lock.
	 */
	private static final ConcurrentHashMap<Path, CacheState> cacheStates = new ConcurrentHashMap<>();
	/**
	 * Maps each old name-based folder to every source URL registered under it; a folder counts as
	 * owned only when exactly one URL is registered.
	 */
	private static final ConcurrentHashMap<Path, Set<String>> legacySources = new ConcurrentHashMap<>();
	/**
	 * Writing this file after a clear makes the new folder exist. The migration in
	 * prepareCacheDirectory needs that folder to be missing, so it does not bring old tiles back.
	 */
	private static final String MIGRATION_DISABLED = ".legacy-migration-disabled";
	static final long LAST_USE_UPDATE_INTERVAL_MILLIS = 10 * 60_000;

	private static final class CacheState
	{
		/**
		 * Incremented by each clear; work that captured an older value is discarded.
		 */
		final AtomicLong generation = new AtomicLong();
		/**
		 * Time of the last recorded use; 0 means none, which lets the next use write at once.
		 */
		final AtomicLong lastUseUpdate = new AtomicLong();
	}

	private final TileQueue queue = new TileQueue("Tile Service - Persistent Cache", (x, y, z, executor) -> {
		try {
			// Captured before the read, so a clear that happens during decoding can be detected
			// afterwards.
			long requestedGeneration = generation();
			File file = getFile(x, y, z);

			if (!file.exists()) {
				return CompletableFuture.failedFuture(new IllegalArgumentException("Tile is not in this cache"));
			}

			if (LocalCache.isCachedFileExpired(file)) {
				// An expired file is removed and treated as a miss.
				file.delete();
				return CompletableFuture.failedFuture(new IllegalArgumentException("Tile is not in this cache"));
			}

			return CompletableFuture.supplyAsync(() -> getImage(file)
					.orElseThrow(() -> new CompletionException(new IllegalArgumentException("Tile is not in this cache"))), executor)
					.thenApply(tile -> {
						if (requestedGeneration != generation()) {
							throw new CompletionException(new IllegalArgumentException("Tile cache was cleared"));
						}
						return tile;
					});
		} catch (IOException e) {
			e.printStackTrace();
			return CompletableFuture.failedFuture(new IllegalArgumentException("Tile is not in this cache"));
		}
	});
	private File tilesdir;
	private String name;
	private final String legacyName;
	private final String sourceURL;
	private final String cacheName;
	private final boolean migrateLegacy;
	private final CacheState cacheState;
	private boolean migrationChecked;

	public TilePersistentCache(String name) 
	{
		this(name, null, true, tilesDirectory());
	}
	
	public TilePersistentCache(String name, Source source) 
	{
		this(name, source.toString(), true, tilesDirectory());
	}

	public TilePersistentCache(String name, Source source, boolean migrateLegacy)
	{
		this(name, source.toString(), migrateLegacy, tilesDirectory());
	}

	TilePersistentCache(String name, String sourceURL, boolean migrateLegacy, File tilesdir)
	{
		this.name = name;
		this.legacyName = name;
		this.sourceURL = sourceURL;
		// SHA-256 gives 32 bytes, so the folder is v2/ followed by 64 hex characters, whatever
		// characters the URL contains.
		this.cacheName = sourceURL == null ? null : "v2/" + sourceHash(sourceURL);
		this.migrateLegacy = migrateLegacy;
		this.tilesdir = tilesdir;
		Path directory = tilesdir == null ? null : tilesdir.toPath().toAbsolutePath().normalize()
				.resolve(cacheName == null ? name : cacheName).normalize();
		// Without a tiles directory the state is private to this instance, and every disk
		// operation then fails or does nothing.
		this.cacheState = directory == null ? new CacheState()
				: cacheStates.computeIfAbsent(directory, ignored -> new CacheState());
		if (sourceURL != null && tilesdir != null)
			registerLegacySource(tilesdir, name, sourceURL);
	}

	/**
	 * Returns null instead of throwing, so construction still succeeds when the directory cannot
	 * be obtained.
	 */
	private static File tilesDirectory()
	{
		try
		{
			return LocalCache.getTilesDirectory();
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	private static String sourceHash(String sourceURL)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(sourceURL.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public static void registerLegacySource(String name, Source source)
	{
		File directory = tilesDirectory();
		if (directory != null && name != null && source != null)
			registerLegacySource(directory, name, source.toString());
	}

	static void registerLegacySource(File directory, String name, String sourceURL)
	{
		Path legacy = directory.toPath().toAbsolutePath().normalize().resolve(name).normalize();
		legacySources.computeIfAbsent(legacy, ignored -> ConcurrentHashMap.newKeySet()).add(sourceURL);
	}

	public long generation()
	{
		return cacheState.generation.get();
	}

	public boolean sharesCacheWith(TilePersistentCache other)
	{
		return other != null && cacheState == other.cacheState;
	}

	public CompletableFuture<Void> recordUse()
	{
		return recordUse(System.currentTimeMillis());
	}

	/**
	 * Writes are throttled: with a previous write at minute 0, a call at minute 5 returns at once
	 * and a call at minute 11 writes; a clock that went backwards also writes. The compareAndSet
	 * lets only one racing caller win, and the background write checks again under the lock that
	 * no clear or newer use has replaced its timestamp.
	 */
	CompletableFuture<Void> recordUse(long now)
	{
		if (tilesdir == null)
			return CompletableFuture.completedFuture(null);

		long previous = cacheState.lastUseUpdate.get();
		if (previous != 0 && now >= previous && now - previous < LAST_USE_UPDATE_INTERVAL_MILLIS)
			return CompletableFuture.completedFuture(null);
		if (!cacheState.lastUseUpdate.compareAndSet(previous, now))
			return CompletableFuture.completedFuture(null);

		long requestedGeneration = generation();
		CompletableFuture<Void> result = new CompletableFuture<>();
		Thread.ofVirtual().start(() -> {
			try
			{
				synchronized (cacheState)
				{
					if (requestedGeneration == generation() && cacheState.lastUseUpdate.get() == now)
					{
						Path directory = prepareCacheDirectory();
						Files.createDirectories(directory);
						Files.writeString(directory.resolve(".last-used"), Instant.ofEpochMilli(now).toString(),
								StandardCharsets.UTF_8);
					}
				}
				result.complete(null);
			}
			catch (IOException ex)
			{
				log.fine("Could not record tile cache use: " + ex.getMessage());
				result.completeExceptionally(ex);
			}
		});
		return result;
	}

	public String name()
	{
		return name;
	}
	public void name(String name)
	{
		this.name = name;
	}
	
	private int maxzoom = 19;
	public int maxzoom()
	{
		return maxzoom;
	}
	public TilePersistentCache maxzoom(int zoom)
	{
		this.maxzoom = zoom;
		return this;
	}
	
	public synchronized CompletableFuture<BufferedImageWrapper> tile(int x, int y, int z)
	{
		if (z > maxzoom || z < 1 || x < 0 || y < 0) 
		{
			return CompletableFuture.failedFuture(new IllegalArgumentException("Can not access this tile"));
		}
		
		if (tilesdir == null)
			return CompletableFuture.failedFuture(new IllegalArgumentException("Tile is not in this cache"));

		// Called before fetching, so misses also refresh the last-use marker.
		recordUse();
		return queue.fetch(x, y, z);
	}
	
	public synchronized void tile(int x, int y, int z, BufferedImageWrapper tileimage)
	{
		tile(x, y, z, tileimage, generation());
	}

	/**
	 * A caller that fetched a tile before a clear passes the generation it saw, so the stale tile
	 * is not written into the emptied folder. The generation check and the write both run under
	 * the shared lock.
	 */
	public void tile(int x, int y, int z, BufferedImageWrapper tileimage, long requestedGeneration)
	{
		if (z > maxzoom || z < 1 || x < 0 || y < 0)
			throw new IllegalArgumentException("Tile cache out of bounds: " + x + "," + y + "," + z);

		if (tilesdir == null)
			return;

		synchronized (cacheState)
		{
			if (requestedGeneration != generation())
				return;

			recordUse();
			try
			{
				File file = getFile(x, y, z);
				if (file.exists())
					return; // Tile exists
				saveImage(file, tileimage);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void clear()
	{
		if (tilesdir == null)
			return;

		synchronized (cacheState)
		{
			// The generation goes up first, so in-flight loads and pending writes from before the
			// clear are rejected. Resetting lastUseUpdate lets the next recordUse write straight
			// away.
			cacheState.generation.incrementAndGet();
			cacheState.lastUseUpdate.set(0);
			try
			{
				Path directory = cacheDirectory();
				deleteDirectory(directory);
				if (sourceURL != null)
				{
					// The old folder is deleted only when this source alone owns it.
					Path legacy = ownedLegacyDirectory();
					if (legacy != null)
						deleteDirectory(legacy);
					Files.createDirectories(directory);
					Files.writeString(directory.resolve(MIGRATION_DISABLED), "", StandardCharsets.UTF_8);
				}
				// Marks migration as done for this instance, so it does not move an old folder
				// into the folder it just emptied.
				migrationChecked = true;
			}
			catch (IOException ex)
			{
				throw new UncheckedIOException("Could not delete cached tiles", ex);
			}
		}
		queue.clear();
	}
	
	/**
	 * Files are laid out as z/x/y.png; for example, x=3, y=5 at zoom 4 maps to 4/3/5.png.
	 * Resolving the path runs the one-time migration under the shared lock.
	 */
	public final File getFile(int x, int y, int z) throws IOException
	{
		synchronized (cacheState)
		{
			Path directory = prepareCacheDirectory();
			return directory.resolve(Integer.toString(z))
					.resolve(Integer.toString(x))
					.resolve(y + ".png")
					.toFile();
		}
	}

	/**
	 * Runs once per instance for source-based caches. If migration is on and the new folder is
	 * missing, an owned old folder is moved into place, and a failed move is only logged. The
	 * folder is then created and the source URL is written to .source-url.
	 */
	private Path prepareCacheDirectory() throws IOException
	{
		Path directory = cacheDirectory();
		if (sourceURL != null && !migrationChecked)
		{
			if (migrateLegacy && !Files.exists(directory))
			{
				try
				{
					Path legacy = ownedLegacyDirectory();
					if (legacy != null && Files.isDirectory(legacy))
					{
						Files.createDirectories(directory.getParent());
						Files.move(legacy, directory);
					}
				}
				catch (IOException ex)
				{
					log.warning("Could not migrate the legacy tile cache: " + ex.getMessage());
				}
			}
			migrationChecked = true;
			Files.createDirectories(directory);
			Files.writeString(directory.resolve(".source-url"), sourceURL, StandardCharsets.UTF_8);
		}
		return directory;
	}

	private Path cacheDirectory() throws IOException
	{
		if (tilesdir == null)
			throw new IOException("The tile cache directory is unavailable");
		return safeDirectory(cacheName == null ? name : cacheName);
	}

	/**
	 * Returns null unless the old path lies outside v2 and its registered set holds only this URL.
	 * If two sources registered the same name, the set has 2 entries, so neither source migrates
	 * or deletes that folder.
	 */
	private Path ownedLegacyDirectory()
	{
		try
		{
			Path legacy = safeDirectory(legacyName);
			Set<String> sources = legacySources.get(legacy);
			if (legacy.startsWith(tilesdir.toPath().toAbsolutePath().normalize().resolve("v2"))
					|| sources == null || sources.size() != 1 || !sources.contains(sourceURL))
				return null;
			return legacy;
		}
		catch (IOException ex)
		{
			log.warning("Could not use the legacy tile cache: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Rejects names that normalize to the root or leave it, such as a/.. or ../x. It also checks
	 * each part of the path from the root and rejects any symbolic link, so deletes and moves stay
	 * inside the tiles directory.
	 */
	private Path safeDirectory(String relativeName) throws IOException
	{
		Path root = tilesdir.toPath().toAbsolutePath().normalize();
		Path directory = root.resolve(relativeName).normalize();
		if (!directory.startsWith(root) || directory.equals(root))
			throw new IOException("Invalid tile cache directory");

		Path component = root;
		for (Path part : root.relativize(directory))
		{
			component = component.resolve(part);
			if (Files.isSymbolicLink(component))
				throw new IOException("The tile cache directory contains a symbolic link");
		}
		return directory;
	}

	/**
	 * Deletes depth first: each file as it is visited, and each folder after its contents; an
	 * error while listing a folder is rethrown.
	 */
	private static void deleteDirectory(Path directory) throws IOException
	{
		if (!Files.exists(directory))
			return;
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
			{
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException
			{
				if (error != null)
					throw error;
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	/**
	 * Returns empty when ImageIO finds no reader for the file. When a read fails while the file
	 * still exists, it waits up to 60 ms on the shared monitor, which releases the lock meanwhile,
	 * then tries again, for three attempts in all before returning empty.
	 */
	protected Optional<BufferedImageWrapper> getImage(File file)
	{
		try
		{
			return Optional.ofNullable(ImageIO.read(file)).map(image -> new BufferedImageWrapper(image, file.toString()).fixWebP(file.toString()));
		}
		catch (IOException e)
		{
			if (!file.exists())
				return Optional.empty();

			synchronized (cacheState)
			{
				try
				{
					cacheState.wait(60);
				}
				catch (InterruptedException e1)
				{
				}

				try
				{
					return Optional.ofNullable(ImageIO.read(file)).map(image -> new BufferedImageWrapper(image, file.toString()).fixWebP(file.toString()));
				}
				catch (IOException e2)
				{
					try
					{
						cacheState.wait(60);
					}
					catch (InterruptedException e1)
					{
					}
					try
					{
						return Optional.ofNullable(ImageIO.read(file)).map(image -> new BufferedImageWrapper(image, file.toString()).fixWebP(file.toString()));
					}
					catch (IOException e3)
					{
						return Optional.empty();
					}
				}
			}
		}

	}

	/**
	 * A null image writes nothing. Missing parent folders are created, and a failed write is
	 * retried once after waiting up to 60 ms; a second failure is only printed.
	 */
	protected void saveImage(File file, BufferedImage image) throws IOException 
	{
		if (image == null)
			return;
		
		file.getParentFile().mkdirs();
		try
		{
			ImageIO.write(image, "png", file);
		}
		catch (Exception e)
		{
			synchronized (cacheState)
			{
				try
				{
					cacheState.wait(60);
				}
				catch (InterruptedException e1)
				{
				}

				try
				{
					ImageIO.write(image, "png", file);
				}
				catch (Exception e2)
				{
					System.out.println("Unable to write map tile to persistent cache: " + e2.getMessage());
				}
			}
		}
	}
}
