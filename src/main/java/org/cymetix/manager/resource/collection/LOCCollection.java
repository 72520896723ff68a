/*
 * Presents the Library of Congress as a map collection that lists nothing itself and only links to
 * the site's maps page. It also looks up books through the catalogue's JSON search. findByIsbn and
 * search each build a query string for books. books sends it with the shared client and hands the
 * reply to parse, which turns each result into a CitationSource.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.net.MalformedURLException;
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

import javax.swing.ImageIcon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

/**
 * The Library of Congress: its map collection is linked (no bounds search is listed here), and
 * its catalogue answers book lookups by ISBN or by title and author.
 */
public class LOCCollection extends GeoCollection {

	/**
	 * One client shared by every instance: connections time out after 10 seconds and redirects are
	 * followed.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	@Override public String name() { return "Library of Congress"; }

	@Override public Citation citation() {
		return Citation.lookup("Library of Congress");
	}

	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/loc.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("Maps and books of the U.S. Library of Congress.");
	}

	/**
	 * Static, so all instances share one list; scan never adds to it, so it stays empty.
	 */
	private static final ArrayList<DataSource> collection = new ArrayList<>();
	@Override protected ArrayList<DataSource> collection() {
		return collection;
	}

	@Override protected void scan(CoordinateBounds bounds) {
		// The catalogue has no bounds search; url() links to its map collection.
	}

	@Override public Optional<URL> url() {
		try {
			return Optional.of(new URL("https://www.loc.gov/maps/"));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}

	/**
	 * A blank ISBN, including a null one (which normalizes to ""), returns empty without a
	 * request. Otherwise the normalized digits go in as a free-text q query, and only the first
	 * parsed result is kept.
	 */
	public Optional<CitationSource> findByIsbn(String isbn) throws IOException, InterruptedException {
		String normalized = ISBN.normalizeIsbn(isbn);
		if (normalized.isBlank()) return Optional.empty();
		return books("q=" + URLEncoder.encode(normalized, StandardCharsets.UTF_8)).stream().findFirst();
	}

	public List<CitationSource> search(String title, String author) throws IOException, InterruptedException {
		if (title == null || title.isBlank()) return List.of();
		// A null author adds nothing, and strip drops the trailing space, so "Atlas" with no
		// author queries "Atlas".
		String query = (title + " " + (author == null ? "" : author)).strip();
		return books("q=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
	}

	private List<CitationSource> books(String query) throws IOException, InterruptedException {
		// The caller's query is appended after the fixed parameters. Each request may take at most
		// 15 seconds.
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://www.loc.gov/books/?fo=json&c=8&" + query))
				.timeout(Duration.ofSeconds(15))
				.GET()
				.build();
		HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 becomes an IOException, so callers never parse an error page.
		if (response.statusCode() != 200)
			throw new IOException("Library of Congress returned HTTP " + response.statusCode());
		return parse(new JSONObject(response.body()));
	}

	static List<CitationSource> parse(JSONObject response) {
		List<CitationSource> books = new ArrayList<>();
		// A reply without a results array gives an empty list rather than an error.
		JSONArray results = response.optJSONArray("results");
		if (results == null) return books;
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			String title = result.optString("title", "");
			// Results without a title are dropped.
			if (title.isBlank()) continue;
			JSONArray contributors = result.optJSONArray("contributor");
			// Only the first contributor is kept, and the third argument is always blank. The link
			// is the result's url, or its id when url is absent, or blank.
			books.add(new CitationMetadata(title,
					contributors == null || contributors.isEmpty() ? "" : contributors.optString(0),
					"",
					result.optString("date", ""),
					result.optString("url", result.optString("id", ""))));
		}
		return books;
	}
}
