package org.cymetix.kernal.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.cymetix.kernal.util.LargeStringPersistent;
import org.cymetix.kernal.util.MemoryPreferences;

/**
 * A cache for files that are downloaded that may also be generated
 * partially due to requests.
 *
 */
public class LocalCache {
	
	/**
	 * Create or validate the expected local cache directory structure
	 * @param path
	 * @throws IOException 
	 */
	public static void validateDirectoryStructure(final String path) throws IOException {
		// mkdir creates only one level, so "caches" must come first in this list and the user path
		// must already exist.
		File[] subdirectories = new File[] {
			new File(path+"caches"+File.separator),
			new File(path+"caches"+File.separator+"tiles"+File.separator),
			new File(path+"caches"+File.separator+"projects"+File.separator),
			new File(path+"caches"+File.separator+"highlights"+File.separator),
			new File(path+"caches"+File.separator+"layers"+File.separator),
			new File(path+"caches"+File.separator+"lib"+File.separator)
		};
		for (File f:subdirectories)  {
			if (!f.exists()) {
				if (!f.mkdir()) {
					throw new IOException("Running Reality could not create the directory for your files.");
				}
			}
			// Directories that already existed are checked too, so a plain file with one of these
			// names fails here.
			if (!f.isDirectory() || !f.canRead() || !f.canWrite()) {
				throw new IOException("Running Reality does not have access permissions to the directory.");
			}
		}
	}
	
	/**
	 * 
	 * @return the tile cache directory .../caches/tiles/
	 * @throws IOException 
	 */
	public static File getTilesDirectory() throws IOException {
		String path = IOUtilities.getUserPath();
		return new File(path+"caches"+File.separator+"tiles"+File.separator);
	}
	
	/**
	 * 
	 * @return the user projects directory .../caches/projects/
	 * @throws IOException 
	 */
	public static File getProjectsDirectory() throws IOException {
		String path = IOUtilities.getUserPath();
		return new File(path+"caches"+File.separator+"projects"+File.separator);
	}
	
	/**
	 * 
	 * @return the user highlights directory .../caches/highlights/
	 * @throws IOException 
	 */
	public static File getHighlightsDirectory() throws IOException {
		String path = IOUtilities.getUserPath();
		return new File(path+"caches"+File.separator+"highlights"+File.separator);
	}
	
	/**
	 * 
	 * @return the user layers directory .../caches/layers/
	 * @throws IOException 
	 */
	public static File getLayersDirectory() throws IOException {
		String path = IOUtilities.getUserPath();
		return new File(path+"caches"+File.separator+"layers"+File.separator);
	}
	
	/**
	 * 
	 * @return directory for credentials .../caches/credentials/
	 * @throws IOException 
	 */
	public static File getCredentialsDirectory() throws IOException {
		String path = IOUtilities.getUserPath();
		// This directory is not among those validateDirectoryStructure creates.
		return new File(path+"caches"+File.separator+"credentials"+File.separator);
	}
	
	/**
	 * Filepath pattern with highlightID place holder for detailed images
	 * @return
	 */
	public static Optional<String> getHighlightsDirectoryAsPattern() {
		String path;
		try {
			path = IOUtilities.getUserPath();
			// The caller replaces "{id}". The result is empty when the user path cannot be
			// determined.
			return Optional.of(path+"caches"+File.separator+"highlights"+File.separator+"detailed{id}.png");
		} catch (IOException ex) {
			return Optional.empty();
		}
	}
	
	/**
	 * Filepath pattern with highlightID place holder for small images
	 * @return
	 */
	public static Optional<String> getHighlightsDirectoryAsThumbnailPattern() {
		String path;
		try {
			path = IOUtilities.getUserPath();
			return Optional.of(path+"caches"+File.separator+"highlights"+File.separator+"thumbnail{id}.png");
		} catch (IOException ex) {
			return Optional.empty();
		}
	}
	
	public final static LocalDate cacheExiration =LocalDate.of(2021, Month.AUGUST, 1);
	
	/**
	 * Returns true if the file should be considered old (true) or recent (false), based on expectation of when cached files should harvested again
	 * @param f
	 * @return
	 * @throws IOException
	 */
	public static boolean isCachedFileExpired(File f) throws IOException {
		// lastModified returns 0 for a missing file or on an I/O error, so such a file always
		// counts as expired.
		long lastModified = f.lastModified();
		if (lastModified==0) {
			// error or does not exist
			return true;
		}
		LocalDate fileDate = Instant.ofEpochMilli(lastModified).atZone(ZoneId.systemDefault()).toLocalDate();
		// The day is taken in the system time zone. isBefore is strict, so a file modified on the
		// cutoff day is not expired.
		return fileDate.isBefore(cacheExiration);
	}
	
	/**
	 * 
	 * @return a cache in preferences for GeoCoding results
	 */
	public static Preferences getGeoCodingResultsCache() {
		try {
			// Any Throwable, including errors, falls back to MemoryPreferences.
			return Preferences.userNodeForPackage(LocalCache.class).node("GeoCoding"); // tries to access persistent memory
		} catch (Throwable t) {
			return (new MemoryPreferences()).node("GeoCoding");
		}
	}
	
	/**
	 * 
	 * @return a cache in preferences for Wikipedia results
	 */
	public static Preferences getWikiCache() {
		try {
			return Preferences.userNodeForPackage(LocalCache.class).node("Wikipedia"); // tries to access persistent memory
		} catch (Throwable t) {
			return (new MemoryPreferences()).node("Wikipedia");
		}
	}
	
	// Short keys are read directly; otherwise the value is looked up in a node named by the key's hash
	public static String getCachedString(Preferences cache, String key, String defaultValue) {
		// A miss on a short key still falls through to the hashed node, because a long value
		// stored under a short key lives there.
		if (key.length() <= Preferences.MAX_KEY_LENGTH) {
			String value = cache.get(key, null);
			if (value != null) {
				return value;
			}
		}

		try {
			String node = stringCacheNode(key);
			if (!cache.nodeExists(node)) {
				return defaultValue;
			}
			return new LargeStringPersistent("Value", cache.node(node)).get(defaultValue);
		} catch (BackingStoreException ex) {
			Logger.getLogger(LocalCache.class.getName()).log(Level.FINE, "Could not read the string cache.", ex);
			return defaultValue;
		}
	}

	// Keys or values too long for a single preference entry are stored in a node named by the key's hash
	public static void putCachedString(Preferences cache, String key, String value) {
		// Both limits must hold for a direct entry. Otherwise the value goes to the hashed node.
		if (key.length() <= Preferences.MAX_KEY_LENGTH && value.length() <= Preferences.MAX_VALUE_LENGTH) {
			cache.put(key, value);
			return;
		}

		new LargeStringPersistent("Value", cache.node(stringCacheNode(key))).put(value);
		// Reads check the direct entry first, so an old short value would otherwise hide the new
		// long one.
		if (key.length() <= Preferences.MAX_KEY_LENGTH) {
			cache.remove(key);
		}
	}

	private static String stringCacheNode(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			// A SHA-256 hex digest is always 64 characters, which fits the preference node name
			// limit for any key length. The result is the "Strings" node's child.
			return "Strings/" + HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide SHA-256, so this is not expected.
			throw new IllegalStateException("SHA-256 is unavailable.", ex);
		}
	}
}
