/*
 * Resolves the program's folders and moves text, JSON and images between files, URLs and memory.
 * Each folder is resolved in three steps: first a value set through a setter, then a system
 * property, then a default. The user folder is made and checked once for each distinct path, under
 * the class lock. Web loads always go through open, then read, which checks the HTTP status, then
 * decoding with the charset taken from the Content-Type. Preferences fall back to one shared
 * in-memory root when the persistent store fails.
 */
package org.cymetix.kernal.io;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import jakarta.json.JsonObject;

import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.kernal.util.JsonUtilities;
import org.cymetix.kernal.util.MemoryPreferences;

/**
 * Where the program keeps its files, and how it reads and writes them locally and over the web.
 * <p>
 * Folders: the user path holds the user's worlds and caches; the installed path holds the files
 * that ship with the program (model/, factoids/, assets/, maps/, addons/); the development path is
 * the source root holding org/cymetix/**. The system properties cymetix.userPath,
 * cymetix.installedPath and cymetix.developmentPath, or setUserPath and setInstalledPath, point
 * them elsewhere. Every path returned ends with a separator, and its folder is made when absent.
 */
public final class IOUtilities {

	private static final Logger log = Logger.getLogger(IOUtilities.class.getName());

	public static final String USER_PATH_PROPERTY = "cymetix.userPath";
	public static final String INSTALLED_PATH_PROPERTY = "cymetix.installedPath";
	public static final String DEVELOPMENT_PATH_PROPERTY = "cymetix.developmentPath";

	/**
	 * Built once from the running Java version and sent as the User-Agent on every load that does
	 * not pass its own.
	 */
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Java " + System.getProperty("java.version") + ")";
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int DEFAULT_TIMEOUT = 30_000;
	/** How much of an error page goes into the message of a failed load. */
	private static final int ERROR_BODY_LIMIT = 200;

	/**
	 * Set only by setUserPath; while null, getUserPath uses the property or the suggested folder.
	 */
	private static String userPath = null;
	/**
	 * The last user path that was made and checked, so getUserPath repeats that work only when the
	 * resolved path changes.
	 */
	private static String validatedUserPath = null;
	/**
	 * Null means the installed-path property, else the working folder.
	 */
	private static String installedPath = null;
	/**
	 * Made on the first failure of Preferences.userRoot and then shared by every later call.
	 */
	private static Preferences memoryPreferences = null;

	private IOUtilities() { }

	////////////////////////////////////////////////////////////////////////////
	// preferences

	/**
	 * @return the application's preferences node, or one held in memory when the persistent store
	 *         can not be reached
	 */
	public static Preferences getPreferences() {
		return preferencesRoot().node("org/cymetix");
	}

	/**
	 * @return the preferences node of a class, at the path of its full name
	 */
	public static Preferences getPreferences(Class<?> c) {
		// For example, org.cymetix.kernal.io.IOUtilities maps to the node
		// org/cymetix/kernal/io/IOUtilities.
		return preferencesRoot().node(c.getName().replace('.', '/'));
	}

	/**
	 * @return a child node of a class's preferences
	 */
	public static Preferences getPreferences(Class<?> c, String child) {
		return getPreferences(c).node(child);
	}

	private static Preferences preferencesRoot() {
		try {
			// Any Throwable here, including errors raised while the backing store starts up, sends
			// callers to the in-memory root instead of failing.
			return Preferences.userRoot();
		} catch (Throwable t) {
			log.log(Level.FINE, "Preferences are kept in memory only.", t);
			// The lock ensures that concurrent failures all get the same in-memory root rather
			// than separate ones.
			synchronized (IOUtilities.class) {
				if (memoryPreferences == null) { memoryPreferences = new MemoryPreferences(); }
				return memoryPreferences;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// folders

	/**
	 * @return the root of the file system, such as "/" on Unix
	 */
	public static String getOSRoot() {
		// This is the root of the drive that holds the home folder. On Windows that may be a drive
		// such as C:\, and when no root can be found the plain separator is used.
		Path root = Path.of(System.getProperty("user.home")).toAbsolutePath().getRoot();
		return root == null ? File.separator : root.toString();
	}

	/**
	 * @return where the user's data is kept when nothing else is set: ~/.CymeTix/ on Unix,
	 *         Documents/CymeTix/ in the home folder on MacOS and Windows
	 */
	public static String getSuggestedUserPath() {
		String home = System.getProperty("user.home");
		String os = System.getProperty("os.name", "");
		File folder;
		// os.name values such as "Mac OS X" or "Windows 11" match here; any other system gets the
		// hidden .CymeTix folder in home.
		if (os.contains("Mac") || os.contains("Win")) {
			folder = new File(new File(home, "Documents"), "CymeTix");
		} else {
			folder = new File(home, ".CymeTix");
		}
		return withSeparator(folder.getAbsolutePath());
	}

	/**
	 * @return the folder of the user's worlds and caches, made with its cache folders when absent
	 * @throws IOException when the folder can not be made or used
	 */
	public static String getUserPath() throws IOException {
		String path;
		// The field is only read under the lock, so the property lookup runs outside it.
		synchronized (IOUtilities.class) {
			path = userPath;
		}
		if (path == null) {
			String property = System.getProperty(USER_PATH_PROPERTY);
			// A property value gets a trailing separator but is not made absolute, so a relative
			// value depends on the working folder.
			path = property != null && !property.isBlank() ? withSeparator(property) : getSuggestedUserPath();
		}
		synchronized (IOUtilities.class) {
			// If making or checking the folder throws, validatedUserPath keeps its old value, so
			// the next call tries again.
			if (!path.equals(validatedUserPath)) {
				makeFolder(new File(path));
				LocalCache.validateDirectoryStructure(path);
				validatedUserPath = path;
			}
		}
		return path;
	}

	/**
	 * Moves the user's data root to the given folder, which is made when absent.
	 * @throws IOException when the folder can not be made or used
	 */
	public static void setUserPath(String path) throws IOException {
		if (path == null || path.isBlank()) { throw new IOException("No folder was given."); }
		// The value is trimmed and made absolute. For example, "data" with working folder /home/a
		// becomes /home/a/data/.
		String newPath = withSeparator(new File(path.trim()).getAbsolutePath());
		// The folder is made and checked before the fields change, so a failure leaves the
		// previous user path in use.
		makeFolder(new File(newPath));
		LocalCache.validateDirectoryStructure(newPath);
		synchronized (IOUtilities.class) {
			userPath = newPath;
			validatedUserPath = newPath;
		}
	}

	/**
	 * @return the folder of the user's worlds, user path + worlds/
	 */
	public static Source getWorldsPath() throws IOException {
		// The worlds folder is made on every call, not only the first.
		String path = getUserPath() + "worlds" + File.separator;
		makeFolder(new File(path));
		return new Source(path);
	}

	/**
	 * @return the folder of application.log and the database files, the user path + logs/
	 */
	public static String getLogPath() throws IOException {
		String path = getUserPath() + "logs" + File.separator;
		makeFolder(new File(path));
		return path;
	}

	/**
	 * @return the folder holding the files installed with the program: the installer's folder when
	 *         set, else the folder the program runs from
	 */
	public static String getInstalledPath() throws IOException {
		String path;
		synchronized (IOUtilities.class) {
			path = installedPath;
		}
		if (path == null) {
			String property = System.getProperty(INSTALLED_PATH_PROPERTY);
			path = property != null && !property.isBlank() ? property : System.getProperty("user.dir");
		}
		// Unlike the user path, this folder is only made when absent and never checked for read or
		// write access.
		File folder = new File(path).getAbsoluteFile();
		// the installed files are only read, so the folder need not be writable
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can not make the folder " + folder.getAbsolutePath());
		}
		return withSeparator(folder.getAbsolutePath());
	}

	/**
	 * The value is stored as given, without trimming or checking; null goes back to the property
	 * or working folder, and problems surface only in getInstalledPath.
	 */
	public static void setInstalledPath(String path) {
		synchronized (IOUtilities.class) {
			installedPath = path;
		}
	}

	/**
	 * @return the source root holding org/cymetix/**: the cymetix.developmentPath property, else
	 *         src/main/java/ in the folder the program runs from
	 * @throws IOException when no such source root is present
	 */
	public static String getDevelopmentPath() throws IOException {
		String property = System.getProperty(DEVELOPMENT_PATH_PROPERTY);
		File folder = property != null && !property.isBlank()
				? new File(property)
				: new File(System.getProperty("user.dir"), "src" + File.separator + "main" + File.separator + "java");
		// Only the org/cymetix folder inside the candidate marks it as a source root.
		if (!new File(folder, "org" + File.separator + "cymetix").isDirectory()) {
			throw new IOException("The development source folder is not available: " + folder.getAbsolutePath());
		}
		return withSeparator(folder.getAbsolutePath());
	}

	/**
	 * @return true on a development machine, one that has the program's sources
	 */
	public static boolean isDevelopment() {
		try {
			// The call is made only for its exception; the path it returns is discarded.
			getDevelopmentPath();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// files

	public static String loadFileAsString(Source source) throws IOException {
		// The whole source is read into memory and decoded as UTF-8, whatever the file holds; the
		// stream is closed even when reading fails.
		try (InputStream in = source.toInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void writeStringToFile(Source source, String content) throws IOException {
		// The content is encoded as UTF-8 and written in one call, and the stream is closed even
		// when writing fails.
		try (OutputStream out = source.toOutputStream(false)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// web

	/**
	 * @return false where no web browser can be started
	 */
	public static boolean loadURLInExternalWebBrowser(URL url) {
		try {
			// Headless or unsupported desktops land in the RuntimeException branch or fail this
			// check; both cases return false, and only the catch branch logs.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
				return true;
			}
		} catch (IOException | URISyntaxException | RuntimeException e) {
			log.log(Level.WARNING, "Can not open " + url + " in a web browser.", e);
		}
		return false;
	}

	public static String loadURLAsString(URL url) throws IOException {
		return loadURLAsString(url, null);
	}

	/**
	 * @param accept the Accept header, or null for none
	 */
	public static String loadURLAsString(URL url, String accept) throws IOException {
		URLConnection connection = open(url, DEFAULT_USER_AGENT, DEFAULT_TIMEOUT, accept);
		byte[] content = read(connection);
		// For example, a Content-Type of "text/html; charset=ISO-8859-1" decodes the bytes as
		// ISO-8859-1; with no charset given, UTF-8 is used.
		return new String(content, charsetOf(connection.getContentType()));
	}

	public static JsonObject loadURLAsJSON(URL url) throws IOException {
		// The Accept header asks the server for JSON; the text is then parsed by
		// JsonUtilities.toJson.
		return JsonUtilities.toJson(loadURLAsString(url, "application/json"));
	}

	public static BufferedImageWrapper loadURLAsImage(URL url) throws IOException {
		return loadURLAsImage(url, DEFAULT_USER_AGENT, DEFAULT_TIMEOUT);
	}

	/**
	 * @throws IOException when the load fails; for an HTTP error the message starts with
	 *         "HTTP &lt;code&gt; "
	 */
	public static BufferedImageWrapper loadURLAsImage(URL url, String userAgent, int timeout) throws IOException {
		URLConnection connection = open(url, userAgent, timeout, null);
		byte[] content = read(connection);
		// ImageIO.read returns null when no registered reader recognizes the bytes, such as an
		// HTML page served with status 200; that case becomes the exception below, with the served
		// type in its message.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
		if (image == null) {
			throw new IOException("No image could be read from " + url + " (" + connection.getContentType() + ")");
		}
		return new BufferedImageWrapper(image, url.toString());
	}

	/**
	 * @param askServer whether to ask the server for the type; otherwise, or where it gives none,
	 *                  the type is guessed from the name
	 * @return the MIME type, or empty when unknown
	 */
	public static Optional<String> determineURLMIMEType(URL url, boolean askServer) throws IOException {
		String type = null;
		if (askServer) {
			URLConnection connection = open(url, DEFAULT_USER_AGENT, DEFAULT_TIMEOUT, null);
			try {
				if (connection instanceof HttpURLConnection http) {
					// The method must be set before checkResponse, which sends the request; HEAD
					// asks only for the headers.
					http.setRequestMethod("HEAD");
					checkResponse(http);
				}
				type = connection.getContentType();
			} finally {
				// The connection is released even when checkResponse throws.
				if (connection instanceof HttpURLConnection http) { http.disconnect(); }
			}
		}
		if (type == null || type.isBlank()) {
			// This is guessed from the URL path alone, with any query left out.
			type = URLConnection.guessContentTypeFromName(url.getPath());
		}
		// A null or blank type becomes an empty Optional.
		return Optional.ofNullable(type).filter(t -> !t.isBlank());
	}

	////////////////////////////////////////////////////////////////////////////
	// helpers

	private static URLConnection open(URL url, String userAgent, int timeout, String accept) throws IOException {
		// openConnection does not connect yet, which is why the timeouts and headers below can
		// still be set.
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (userAgent != null) { connection.setRequestProperty("User-Agent", userAgent); }
		if (accept != null) { connection.setRequestProperty("Accept", accept); }
		if (connection instanceof HttpURLConnection http) { http.setInstanceFollowRedirects(true); }
		return connection;
	}

	private static byte[] read(URLConnection connection) throws IOException {
		try {
			// The status is checked before getInputStream, so a failure reports the code, the
			// reason and the start of the error page.
			if (connection instanceof HttpURLConnection http) { checkResponse(http); }
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			// The disconnect runs whether reading succeeded or threw.
			if (connection instanceof HttpURLConnection http) { http.disconnect(); }
		}
	}

	/** Fails with "HTTP &lt;code&gt; &lt;reason&gt; body=&lt;start of the error page&gt;" for a status of 400 or more. */
	private static void checkResponse(HttpURLConnection http) throws IOException {
		int code = http.getResponseCode();
		// Statuses below 400, redirects included, pass.
		if (code < 400) { return; }
		String body = "";
		try (InputStream err = http.getErrorStream()) {
			if (err != null) {
				// At most ERROR_BODY_LIMIT bytes are read and decoded, with their ends stripped; a
				// failing read leaves the body empty.
				body = new String(err.readNBytes(ERROR_BODY_LIMIT), charsetOf(http.getContentType())).strip();
			}
		} catch (IOException e) {
			// the status alone is reported
		}
		String reason = http.getResponseMessage();
		throw new IOException("HTTP " + code + " " + (reason == null ? "" : reason)
				+ (body.isEmpty() ? "" : " body=" + body) + " (" + http.getURL() + ")");
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			// Only the first charset parameter counts. For example, "text/html; charset=\"utf-8\""
			// gives utf-8 once the quotes are removed.
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring("charset=".length()).replace("\"", "").trim());
					} catch (RuntimeException e) {
						// An unknown or malformed charset name ends the search, and UTF-8 is used.
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static void makeFolder(File folder) throws IOException {
		// Both an existing folder and one just made must also be readable and writable.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Can not make the folder " + folder.getAbsolutePath());
		}
		if (!folder.canRead() || !folder.canWrite()) {
			throw new IOException("No access to the folder " + folder.getAbsolutePath());
		}
	}

	private static String withSeparator(String path) {
		// A path ending in "/" also counts, so a property written with forward slashes on Windows
		// gets no second separator; "/a/b" becomes "/a/b/".
		return path.endsWith(File.separator) || path.endsWith("/") ? path : path + File.separator;
	}
}
