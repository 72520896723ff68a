/*
 * Reads collections and top-level items of a Zotero library over HTTP, from either a local desktop
 * endpoint or the web API, and saves PDF attachments to a local cache directory. Settings live in
 * a Preferences node behind static accessors, and the no-argument constructor reads them once to
 * choose the base URL, library path and API key. List calls go through getJsonObjects, which pages
 * through results with getJsonArray and send. getPDF picks a PDF attachment, fetches its bytes
 * from the file endpoint or from the attachment URL, and writes them with cacheFile; any non-2xx
 * answer becomes an IOException through requireSuccess.
 */
package org.cymetix.manager.resource.library;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.manager.util.Authentication;

/** Client for the Zotero web API and local Zotero desktop API. */
public class ZoteroService {

	/**
	 * One Preferences node holds every setting for all instances; the static getters and setters
	 * below read and write it.
	 */
	private static final Preferences prefs = IOUtilities.getPreferences(ZoteroService.class);

	public static final String LOCAL_BASE_URL = "http://localhost:23119/api/";
	public static final String WEB_BASE_URL = "https://api.zotero.org/";

	private final HttpClient httpClient;
	/**
	 * baseUrl always ends in "/", so request paths are appended to it directly. The paths built
	 * below append "collections", "items" and so on to libraryPath with no separator, so
	 * libraryPath must end in "/" as the default constructor's values do.
	 */
	private final String baseUrl, libraryPath, apiKey;
	private final boolean localAPI;

	/**
	 * Local mode uses the fixed path "users/0/" and no key. Web mode uses the trimmed stored user
	 * ID and the signed-in access key. The 5-second connect timeout is set on the shared client,
	 * so it applies to every request this instance makes.
	 */
	public ZoteroService() {

		this(HttpClient.newBuilder().connectTimeout(
				Duration.ofSeconds(5)).build(),
				useLocalAPI() ? LOCAL_BASE_URL : WEB_BASE_URL,
				useLocalAPI()
						? "users/0/"
						: "users/" + userID().trim() + "/",
				useLocalAPI() ? "" : apiKey());
	}

	ZoteroService(
			HttpClient httpClient, String baseUrl, String libraryPath, String apiKey) {

		this.httpClient = httpClient;
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		this.libraryPath = libraryPath;
		this.apiKey = apiKey == null ? "" : apiKey;
		localAPI = this.baseUrl.startsWith("http://localhost:") ||
				this.baseUrl.startsWith("http://127.0.0.1:");
	}

	public static boolean isEnabled() {
		// Defaults to true when the key has never been stored.
		return prefs.getBoolean("enabled", true);
	}

	public static void setEnabled(boolean enabled) {
		prefs.putBoolean("enabled", enabled);
	}

	public static boolean useLocalAPI() {
		// Defaults to the local API when unset.
		return prefs.getBoolean("useLocalAPI", true);
	}

	public static void setUseLocalAPI(boolean local) {
		prefs.putBoolean("useLocalAPI", local);
	}

	public static String userID() {
		return prefs.get("userID", "");
	}

	public static void setUserID(String userID) {
		// A null user ID is stored as "", and other values are stored trimmed.
		prefs.put("userID", userID == null ? "" : userID.trim());
	}

	public static String apiKey() {
		// Returns "" when not signed in or when no key is stored; a blank key makes send omit the
		// key header.
		return Authentication.isSignedIn("Zotero")
				? Authentication.getAccessKey("Zotero").orElse("")
				: "";
	}

	public static boolean isConfigured() {
		// Because && binds tighter than ||, local mode needs only the enabled flag, while web mode
		// also needs a non-blank user ID and a sign-in.
		return isEnabled() && (useLocalAPI() ||
				!userID().isBlank() && Authentication.isSignedIn("Zotero"));
	}

	public List<Collection> getCollections() throws IOException, InterruptedException {
		var json = getJsonObjects(libraryPath + "collections");
		var collections = new ArrayList<Collection>();
		for (JsonObject object : json) {
			// Entries may wrap their fields in "data" or carry them at top level. The key is read
			// from data first, then from the outer object, then defaults to "". parentKey is empty
			// when the value is absent or is not a string, for example a boolean.
			var data = object.containsKey("data") ? object.getJsonObject("data") : object;
			collections.add(new Collection(
					data.getString("key", object.getString("key", "")),
					data.getString("name", "Untitled collection"),
					optionalString(data, "parentCollection")));
		}
		return collections;
	}

	public List<Item> getItems(String collectionKey) throws IOException, InterruptedException {
		// collectionKey goes into the path as given, with no encoding. The title falls back to the
		// filename and then to "Untitled item".
		var path = libraryPath + "collections/" + collectionKey + "/items/top";
		var json = getJsonObjects(path);
		var items = new ArrayList<Item>();
		for (JsonObject object : json) {
			var data = object.containsKey("data") ? object.getJsonObject("data") : object;
			items.add(new Item(
					data.getString("key", object.getString("key", "")),
					data.getString("title", data.getString("filename", "Untitled item")),
					data.getString("itemType", ""),
					data.getString("contentType", ""),
					data.getString("linkMode", ""),
					data.getString("url", "")));
		}
		return items;
	}

	public File getPDF(Item item) throws IOException, InterruptedException {
		var attachment = item;
		// An item that is not itself a PDF attachment is replaced by its first PDF child. If it
		// has none, an IOException is thrown before any download.
		if (!item.isPDFAttachment()) {
			attachment = getChildren(item.key()).stream()
					.filter(Item::isPDFAttachment)
					.findFirst()
					.orElseThrow(() -> new IOException(
						"This Zotero item has no PDF attachment."));
		}
		// Stored files and every attachment on the local API use the file endpoint. Otherwise a
		// non-blank URL is fetched directly, and an attachment with neither fails.
		if (attachment.isStoredFile() || localAPI) {
			return downloadStoredPDF(attachment);
		}
		if (!attachment.url().isBlank()) {
			return downloadExternalPDF(attachment);
		}
		throw new IOException("This Zotero PDF attachment has no downloadable file or URL.");
	}

	public void testConnection() throws IOException, InterruptedException {
		// Asks for a single collection and throws the result away. Only the exception, whether a
		// network failure, a non-2xx status or a non-array body, carries information.
		getJsonArray(libraryPath + "collections?limit=1");
	}

	private List<Item> getChildren(String itemKey) throws IOException, InterruptedException {
		// Returns every child, notes included; getPDF does its own filtering. Parsing matches
		// getItems except that the fallback title is "Attachment".
		var json = getJsonObjects(libraryPath + "items/" + itemKey + "/children");
		var children = new ArrayList<Item>();
		for (JsonObject object : json) {
			var data = object.containsKey("data") ? object.getJsonObject("data") : object;
			children.add(new Item(
					data.getString("key", object.getString("key", "")),
					data.getString("title", data.getString("filename", "Attachment")),
					data.getString("itemType", ""),
					data.getString("contentType", ""),
					data.getString("linkMode", ""),
					data.getString("url", "")));
		}
		return children;
	}

	private File downloadStoredPDF(Item attachment) throws IOException, InterruptedException {
		var response = send(libraryPath + "items/" + attachment.key() + "/file");
		// The client built here does not follow redirects by default, so 3xx codes arrive here.
		if (response.statusCode() / 100 == 3) {
			// A "file" Location is copied from local disk. Any other scheme is downloaded without
			// Zotero headers. A non-3xx response is checked, and its body is the PDF itself.
			var location = URI.create(response.headers().firstValue("Location")
					.orElseThrow(() -> new IOException(
							"Zotero did not provide the attachment location.")));
			return "file".equalsIgnoreCase(location.getScheme())
					? locationToCachedFile(new File(location), attachment)
					: downloadToCache(location, attachment);
		}
		requireSuccess(response);
		return writeCache(response.body(), attachment);
	}

	private File downloadExternalPDF(Item attachment) throws IOException, InterruptedException {
		return downloadToCache(URI.create(attachment.url()), attachment);
	}

	private File downloadToCache(URI uri, Item attachment)
			throws IOException, InterruptedException {
		// No Zotero headers or API key are sent to external or redirected hosts. Redirects are
		// followed here until one leads back to an address already requested.
		var visited = new HashSet<URI>();
		while (true) {
			var request = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofSeconds(30)).GET().build();
			var response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
			var location = response.headers().firstValue("Location");
			if (response.statusCode() / 100 == 3 && location.isPresent() && visited.add(uri)) {
				uri = uri.resolve(location.get());
				continue;
			}
			requireSuccess(response);
			return writeCache(response.body(), attachment);
		}
	}

	private File locationToCachedFile(File source, Item attachment) throws IOException {
		// The source must exist and be a regular file. REPLACE_EXISTING lets a later fetch of the
		// same attachment overwrite the cached copy.
		if (!source.isFile()) {
			throw new IOException("Zotero attachment is not available on disk: " + source);
		}
		var target = cacheFile(attachment);
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	private File writeCache(byte[] bytes, Item attachment) throws IOException {
		var target = cacheFile(attachment);
		// With default options, Files.write creates the file or truncates an existing one.
		Files.write(target.toPath(), bytes);
		return target;
	}

	private File cacheFile(Item attachment) throws IOException {
		var directory = new File(LocalCache.getLayersDirectory(), "zotero");
		// mkdir creates only the last directory level, so the layers directory must already exist.
		// The file name is the attachment key plus ".pdf", so each attachment maps to one cache
		// file.
		if (!directory.exists() && !directory.mkdir()) {
			throw new IOException("Could not create the Zotero attachment cache.");
		}
		return new File(directory, attachment.key() + ".pdf");
	}

	private JsonArray getJsonArray(String path) throws IOException, InterruptedException {
		var response = send(path);
		requireSuccess(response);
		// readArray throws when the body is not a JSON array, for example an error object.
		try (JsonReader reader = Json.createReader(new ByteArrayInputStream(response.body()))) {
			return reader.readArray();
		}
	}

	private List<JsonObject> getJsonObjects(String path) throws IOException, InterruptedException {
		var objects = new ArrayList<JsonObject>();
		final int pageSize = 100;
		for (int offset = 0;;offset += pageSize) {
			// limit and start are joined with "?" or "&", depending on whether the path already
			// has a query. For 250 results, pages at start 0, 100 and 200 return 100, 100 and 50,
			// and the short page ends the loop. For exactly 200 results, a third request returns
			// an empty page and then stops.
			var page = getJsonArray(path + (path.contains("?") ? "&" : "?") +
					"limit=" + pageSize + "&start=" + offset);
			// asJsonObject throws if any array element is not an object.
			page.forEach(value -> objects.add(value.asJsonObject()));
			if (page.size() < pageSize) {
				return objects;
			}
		}
	}

	private HttpResponse<byte[]> send(String path) throws IOException, InterruptedException {
		// Used only for requests to the library's base URL. The Zotero headers and key are never
		// sent by downloadToCache.
		var request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.timeout(Duration.ofSeconds(30))
				.header("Accept", "application/json")
				.header("Zotero-API-Version", "3")
				.header("Zotero-Allowed-Request", "1")
				.GET();
		if (!apiKey.isBlank()) {
			request.header("Zotero-API-Key", apiKey);
		}
		return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static void requireSuccess(HttpResponse<?> response) throws IOException {
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			// The 403 hint is added whichever API is in use.
			throw new IOException("Zotero returned HTTP " + response.statusCode() +
					(response.statusCode() == HttpURLConnection.HTTP_FORBIDDEN
							? ". Enable local API access in Zotero Settings → Advanced."
							: "."));
		}
	}

	private static Optional<String> optionalString(JsonObject object, String key) {
		// Returns empty when the key is missing or holds a non-string value.
		return object.containsKey(key) &&
				object.get(key).getValueType() == JsonValue.ValueType.STRING
						? Optional.of(object.getString(key))
						: Optional.empty();
	}

	public record Collection(String key, String name, Optional<String> parentKey) {
		@Override
		public String toString() {
			// String conversion shows only the name.
			return name;
		}
	}

	public record Item(
			String key, String title, String itemType, String contentType,
			String linkMode, String url) {

		public boolean isPDFAttachment() {
			// itemType must match exactly, while contentType is compared ignoring case.
			return "attachment".equals(itemType) &&
					"application/pdf".equalsIgnoreCase(contentType);
		}

		public boolean isStoredFile() {
			// Only these two link modes count as stored; any other value, including "", does not.
			return "imported_file".equals(linkMode) || "imported_url".equals(linkMode);
		}

		@Override
		public String toString() {
			return title;
		}
	}
}
