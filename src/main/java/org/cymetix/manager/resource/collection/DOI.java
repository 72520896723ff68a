/*
 * Wraps a DOI URL and fetches the article's CSL JSON metadata only when first needed, caching each
 * response per URL in a static map that all instances share. Each metadata accessor calls
 * initialize first, which fills json from the cache or from a network request. Those accessors
 * turn IO and JSON failures into an empty Optional. url() and id() answer straight from the stored
 * URL when it is set, so they need no request. citationUri is a separate static helper that turns
 * a bare DOI or a doi.org link into an https doi.org URI.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.kernal.io.IOUtilities;

/**
 * A Digital Object Identifier, which is a unique citation-like identifier
 * commonly used for academic articles.
 */
public class DOI implements CitationSource {

    private URL url;
	private JSONObject json;

	public static URI citationUri(String value) {
		String id = value.strip()
				.replaceFirst("(?i)^https?://(?:(?:dx|www)\\.)?doi\\.org/", "");
		// A valid id is "10." followed by a 4 to 9 digit registrant, a slash, and a suffix with no
		// whitespace.
		if (!id.matches("10\\.\\d{4,9}/\\S+")) {
			throw new IllegalArgumentException("Invalid DOI");
		}
		// Only input given as a link is percent-decoded, and bare DOIs stay literal; "+" is
		// escaped to %2B first so that decoding keeps it instead of turning it into a space.
		if (value.strip().matches("(?i)^https?://.*")) {
			id = URLDecoder.decode(id.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		try {
			// The multi-argument URI constructor quotes characters that are illegal in a path, so
			// most suffixes still give a valid URI; a syntax failure is rethrown as the same
			// IllegalArgumentException.
			return new URI("https", "doi.org", "/" + id, null);
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException("Invalid DOI", ex);
		}
	}

	/**
	 * Shared by all instances and never emptied, so each distinct URL is fetched at most once per
	 * run unless its fetch fails.
	 */
	private static HashMap<URL, JSONObject> cache = new HashMap<>();
	
    /**
     * Constructs a new DOI based on the URL identifer.  The URL can look like:
	 * 10.3389/fphar.2018.00789
	 * or
	 * https://doi.org/10.3389/fphar.2018.00789
     * @param url
     * @throws MalformedURLException
     */
    public DOI(String url) throws MalformedURLException {
		// A bare DOI gets the resolver host, http is upgraded to https, and anything that still
		// isn't https is rejected.
		if (url.startsWith("10.")) {
			url = "https://doi.org/"+url;
		}

		if (url.startsWith("http://")) {
			url = url.replace("http://", "https://");
		}

		if (!url.startsWith("https://")) {
			throw new IllegalArgumentException(url + " is not a valid DOI URL");
		}
	
	    // May still throw MalformedURLException if the https string is not a well-formed URL.
	    this.url = new URL(url);
    }
	
	/**
	 * The URL is stored as given, with none of the normalising done by the String constructor.
	 */
	public DOI(URL url) {
		this.url = url;
	}

	private void initialize() throws IOException, JSONException {
		// Caching: so we reuse the json if we've recently looked this
		// article up
		if (json == null && cache.containsKey(this.url)) {
			json = cache.get(this.url);
		}

		if (json == null) {
			System.out.println("Checking for DOI: " + this.url);
			// The second argument lists the CSL JSON and plain JSON media types; any network
			// failure propagates as IOException.
			String json_s = IOUtilities.loadURLAsString(this.url,
					"application/vnd.citationstyles.csl+json, application/json");
			this.json = new JSONObject(json_s);

			// Only a response that parsed is cached; on failure json stays null, so the next
			// accessor call tries again.
			cache.put(this.url, this.json);
		}
	}

	/**
	 * Only the prefix is checked, case-sensitively, with no check of the rest of the syntax; a
	 * null argument throws.
	 */
	public static boolean isDOI(String s) {
		return !s.isEmpty()
				&& (s.startsWith("10.") 
					|| s.startsWith("https://www.doi.org")
					|| s.startsWith("https://dx.doi.org")
					|| s.startsWith("https://doi.org")
					|| s.startsWith("http://www.doi.org")
					|| s.startsWith("http://dx.doi.org")
					|| s.startsWith("http://doi.org"));
	}

	@Override
	public String shortcite() {
		// Preference order is the id, then the title, then the path and query of the URL.
		return this.id().orElseGet(() -> this.title().orElse(this.url.getFile()));
	}

	@Override
	public Optional<String> title() {
		try {
			this.initialize();
			// An empty title counts as absent; a non-string title makes getString throw, which
			// also gives empty.
			if (this.json.has("title") && !this.json.getString("title").isEmpty()) {
				return Optional.ofNullable(this.json.getString("title"));
			}
			return Optional.empty();
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
	}

	@Override
	public Optional<String> url() {
		// The stored URL wins; the "URL" field of the metadata is only read when no URL was
		// stored.
		if (this.url != null) {
			return Optional.of(this.url.toString());
		}

		try {
			this.initialize();
			if (this.json.has("URL")) {
				return Optional.of(this.json.getString("URL"));
			}
			return Optional.empty();
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
	}

	public Optional<String> id() {
		if (this.url != null) {
			return Optional.of(this.url.toString().substring(this.url.toString().indexOf("10.")));
		}
		
		try {
			this.initialize();
			if (this.json.has("URL")) {
				return Optional.of(this.json.getString("URL").replace("http://", "https://")
						
						.replace("https://www.doi.org/", "")
						.replace("https://dx.doi.org/", ""));
			}
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
		
		return Optional.empty();
	}

    public Optional<String> abstract1() {
        try {
			this.initialize();
			if (this.json.has("abstract")) {
				return Optional.of(this.json.getString("abstract"));
			}
			return Optional.empty();
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
    }
	
	@Override
	public Optional<String> author() {
		try {
			this.initialize();
			
			if (!this.json.has("author")) {
				return Optional.empty();
			}
			
			JSONArray authors = this.json.getJSONArray("author");
			
			ArrayList<String> authorLastNames = new ArrayList<>();
			// Every author needs a "family" string; e.g. [{"family":"Smith"},{"family":"Lee"}]
			// gives "Smith, Lee", while one missing family makes getString throw, so the whole
			// result is empty.
			for (int i=0; i < authors.length(); i++) {
				authorLastNames.add(authors.getJSONObject(i).getString("family"));
			}

			return Optional.of(authorLastNames.stream().collect(Collectors.joining(", ")));
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
	}

	@Override
	public Optional<String> publisher() {
		try {
			this.initialize();
			if (this.json.has("publisher")) {
				return Optional.of(this.json.getString("publisher"));
			}
			return Optional.empty();
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
	}

	@Override
	public Optional<CalendarDate> date() {
		try {
			this.initialize();
			// "published" is preferred over "issued", and only the first date-parts array is read.
			// One part gives a year only. Otherwise year and month are read, with the first of
			// the month where no day is given.
			if (this.json.has("published") || this.json.has("issued")) {
				JSONObject json_date = this.json.optJSONObject("published");
				if (json_date == null) {
					json_date = this.json.optJSONObject("issued");
				}
				
				// A missing "date-parts" key or an empty outer array throws JSONException, which
				// ends in an empty result.
				JSONArray dateparts = json_date.getJSONArray("date-parts")
						.getJSONArray(0);

				// E.g. [[2018]] gives a year-only date, [[2018,6]] gives 2018-06-01 and
				// [[2018,6,15]] gives 2018-06-15.
				if (dateparts.length() == 1) {
					int year = dateparts.getInt(0);
					return Optional.of(new CalendarDate.Editable(year));
				} else {
					int year = dateparts.getInt(0);
					int month = dateparts.getInt(1);
					int day = dateparts.optInt(2, 1);
					return Optional.of(new CalendarDate.Editable(year, month, day));
				}

			}
		} catch (IOException | JSONException ex) {
			return Optional.empty();
		}
		return Optional.empty();
	}

	@Override
	public Optional<URL> toPDF() throws IOException {
		try {
			this.initialize();
			
			// IOException from initialize reaches the caller, since this method declares it; only
			// JSON failures become empty.
			return new GoogleScholarPage(this).toPDF();
		} catch (JSONException ex) {
			return Optional.empty();
		}
	}
}
