/*
 * Looks books up in the Open Library search service by ISBN or by title and author. Both entry
 * points build a query for books, which sends it with the shared client, rejects any reply that is
 * not a 200, and hands the JSON to parse. parse turns each titled doc into a Book. Book reports
 * blank fields as empty and reads a four-digit year for its date.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;

/**
 * Book metadata from the Open Library search service, by ISBN or by title and author.
 */
public class OpenLibrary {

	/**
	 * Shared by every call: connections time out after 10 seconds and redirects are followed. Each
	 * request may take at most 15 seconds.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/**
	 * One book (a work's edition) found in Open Library.
	 */
	public record Book(String name, String authors, String publisherName, String year, String link)
	implements CitationSource {
		@Override public String shortcite() { return name; }
		/**
		 * Blank or null fields are reported as empty rather than as "".
		 */
		@Override public Optional<String> title() { return nonblank(name); }
		@Override public Optional<String> author() { return nonblank(authors); }
		@Override public Optional<String> publisher() { return nonblank(publisherName); }
		@Override public Optional<String> url() { return nonblank(link); }
		@Override public Optional<URL> toPDF() { return Optional.empty(); }
		@Override public Optional<CalendarDate> date() {
			// Takes the first run of exactly four digits: "1965" and "c. 1850s" give 1965 and
			// 1850, while "" or "12345" give no date.
			Matcher matcher = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)").matcher(year);
			return matcher.find() ? Optional.of(new CalendarDate.Editable(Integer
					.parseInt(matcher.group()))) : Optional.empty();
		}
		@Override public String toString() {
			// Blank parts are left out, so a book with no author and year 1965 shows as "Title
			// (1965)".
			return name + (authors.isBlank() ? "" : " — " + authors)
					+ (year.isBlank() ? "" : " (" + year + ")");
		}
	}

	private static Optional<String> nonblank(String value) {
		return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
	}

	public Optional<Book> findByIsbn(String isbn) throws IOException, InterruptedException {
		String normalized = ISBN.normalizeIsbn(isbn);
		// A null or blank ISBN returns empty without a request; otherwise only the first match is
		// kept.
		if (normalized.isBlank()) return Optional.empty();
		return books("isbn=" + URLEncoder.encode(normalized, StandardCharsets.UTF_8)).stream().findFirst();
	}

	public List<Book> search(String title, String author) throws IOException, InterruptedException {
		if (title == null || title.isBlank()) return List.of();
		// The author parameter is added only when the author is present and not blank; both values
		// are URL-encoded.
		return books("title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
				+ (author == null || author.isBlank() ? "" : "&author=" + URLEncoder.encode(author, StandardCharsets.UTF_8)));
	}

	private List<Book> books(String query) throws IOException, InterruptedException {
		// The result limit goes after the caller's query, so every search returns at most 8 docs.
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://openlibrary.org/search.json?" + query + "&limit=8"))
				.timeout(Duration.ofSeconds(15))
				.GET()
				.build();
		HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200)
			throw new IOException("Open Library returned HTTP " + response.statusCode());
		return parse(new JSONObject(response.body()));
	}

	static List<Book> parse(JSONObject response) {
		List<Book> books = new ArrayList<>();
		// A reply without docs gives an empty list rather than an error.
		JSONArray docs = response.optJSONArray("docs");
		if (docs == null) return books;
		for (int i = 0; i < docs.length(); i++) {
			JSONObject doc = docs.getJSONObject(i);
			String title = doc.optString("title", "");
			// Docs without a title are skipped.
			if (title.isBlank()) continue;
			// All author names are joined with ", " and only the first publisher is kept. The year
			// is present only when first_publish_year exists, and the link only when key exists.
			books.add(new Book(title,
					join(doc.optJSONArray("author_name")),
					first(doc.optJSONArray("publisher")),
					doc.has("first_publish_year") ? Integer.toString(doc.optInt("first_publish_year")) : "",
					doc.has("key") ? "https://openlibrary.org" + doc.optString("key") : ""));
		}
		return books;
	}

	private static String join(JSONArray values) {
		// A missing array gives "", and one name gives that name without a separator.
		if (values == null) return "";
		List<String> list = new ArrayList<>();
		for (int i = 0; i < values.length(); i++) list.add(values.optString(i));
		return String.join(", ", list);
	}

	private static String first(JSONArray values) {
		return values == null || values.isEmpty() ? "" : values.optString(0);
	}
}
