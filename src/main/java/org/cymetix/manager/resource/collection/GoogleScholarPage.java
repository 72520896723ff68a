/*
 * Looks up academic citations on Google Scholar in two ways. The static methods send one HTTP
 * request, reject browser-verification pages, and reduce up to eight result entries into
 * CitationMetadata. An instance downloads a result page once and reads the fields of its first
 * result by plain string searching. It keeps the raw HTML, a lowercased copy used for
 * case-insensitive offsets, and the offset of the first entry. Every getter starts from that
 * offset, returns empty when it is negative, and reports parsing failures as empty values.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.kernal.io.IOUtilities;

/**
 * Is a web page on Google Scholar (i.e. after a search query).
 * 
 * Note that this query could be a title search, DOI, or any other academic
 * query.
 */
public class GoogleScholarPage implements CitationSource {

	/**
	 * Shared by all static search calls; it gives up connecting after 10 seconds and follows
	 * redirects except from HTTPS to HTTP.
	 */
	private static final HttpClient SEARCH_CLIENT =
		HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/**
	 * Searches Google Scholar for citations similar to the title and author.
	 * 
	 * Google Scholar provides no public API. Callers should expect occasional
	 * access challenges and should treat this as a convenience lookup only.
	 * 
	 * @return a list (possibly empty) of similar citations found.
	 * 
	 * @throws IOException if the search fails or access is blocked
	 * @throws InterruptedException if the request is interrupted
	 */
	public static List<CitationSource> search(String title, String author)
		throws IOException, InterruptedException 
	{
		// A blank title returns an empty list without sending a request; neither argument may be
		// null, since both are checked with isBlank.
		if (title.isBlank()) return List.of();
		HttpRequest request =
			HttpRequest.newBuilder(searchUri(title, author))
				.timeout(Duration.ofSeconds(15))
				.header("User-Agent", "CymeTix (https://www.project.example)")
				.GET()
				.build();
		HttpResponse<String> response = 
			SEARCH_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

		if (response.statusCode() != 200) {
			throw new IOException("Google Scholar returned HTTP "
				+ response.statusCode());
		}
		// Parsed results are copied again with empty strings for missing fields and the date
		// reduced to its year text; the search URI is used when a result has no URL.
		return parseSearchResponse(response.body()).stream()
			.<CitationSource>map(source -> new CitationMetadata(
				source.title().orElse(""),
				source.author().orElse(""),
				source.publisher().orElse(""),
				source.date().map(date -> date.toYearString()).orElse(""),
				source.url().orElseGet(() -> searchUri(title, author).toString())))
			.toList();
	}

	public static URI searchUri(String title, String author) 
	{
		// The author is added as as_sauthors only when non-blank, so title "Deep nets" with author
		// "" gives scholar?as_q=Deep+nets.
		return URI.create("https://scholar.google.com/scholar?as_q="
			+ URLEncoder.encode(title, StandardCharsets.UTF_8)
			+ (author.isBlank() ? "" : "&as_sauthors="
				+ URLEncoder.encode(author, StandardCharsets.UTF_8)));
	}

	static List<CitationSource> parseSearchResponse(String html)
		throws IOException {
		Document document = Jsoup.parse(html, "https://scholar.google.com/");
		// A captcha element, a form posting to a "sorry" path, or either warning phrase means the
		// page holds no results, so it is rejected instead of parsed as an empty list.
		if (document.selectFirst("#gs_captcha_ccl, #captcha, form[action*=sorry]")
			!= null || document.text().contains("unusual traffic")
			|| document.text().contains("automated queries")) {
			throw new IOException("Google Scholar requires browser verification");
		}

		ArrayList<CitationSource> matches = new ArrayList<>();
		for (Element entry : document.select(".gs_r.gs_or")) {
			Element heading = entry.selectFirst(".gs_rt");
			if (heading == null) continue;
			// Leading type markers are dropped, so "[PDF] Deep nets" becomes "Deep nets"; entries
			// whose title ends up blank are skipped.
			String title = heading.text()
				.replaceFirst("^\\[(?:BOOK|PDF|HTML|CITATION)\\]\\s*", "")
				.strip();
			if (title.isBlank()) continue;
			Element link = heading.selectFirst("a[href]");
			String url = link == null ? "" : link.absUrl("href");
			// Only absolute http or https links are kept; any other href is stored as an empty
			// URL.
			if (!url.startsWith("https://") && !url.startsWith("http://")) {
				url = "";
			}

			Element byline = entry.selectFirst(".gs_a");
			// The byline splits on a spaced en dash, minus sign or hyphen into at most three
			// parts, so "A Smith, B Jones - Nature, 2015 - nature.com" gives authors "A Smith, B
			// Jones" and year 2015 from "Nature, 2015".
			String[] parts = byline == null ? new String[0] 
				: byline.text().split("\\s+[\u2013\u2212-]\\s+", 3);
			String author = parts.length == 0 ? "" : parts[0];
			// Accepts 1800 to 2099 when not part of a longer number; only the first match in the
			// second part counts.
			Matcher year = Pattern.compile("(?<!\\d)(?:18|19|20)\\d{2}(?!\\d)")
				.matcher(parts.length > 1 ? parts[1] : "");
			matches.add(new CitationMetadata(title, author, "",
				year.find() ? year.group() : "", url));
			if (matches.size() == 8) break;
		}
		return List.copyOf(matches);
	}

	
	private URL url = null;
	private String html = null;
	/**
	 * Offsets found in this copy are used to cut html, so the two must line up character for
	 * character.
	 */
	private String html_allLowerCase = null;
	/**
	 * Offset of the first result entry, or -1 when the page has none; getTagInnerHTML starts every
	 * search here.
	 */
	private int i_entry = -1;
	
	public GoogleScholarPage(URL url) throws IOException {
		this.url = url;
		html = IOUtilities.loadURLAsString(url);
		html_allLowerCase = html.toLowerCase();
		i_entry = html_allLowerCase.indexOf("<div class=\"gs_r gs_or");
	}
	
	public GoogleScholarPage(String publicationTitle) throws IOException {
		// The title is UTF-8 form-encoded, so spaces become '+' and reserved characters are
		// escaped.
		this(new URL("https://scholar.google.com/scholar?q="
				+ URLEncoder.encode(publicationTitle, StandardCharsets.UTF_8)));
	}
	
	public GoogleScholarPage(DOI doi) throws IOException {
		// The DOI id is appended without encoding; a DOI with no id makes orElseThrow throw
		// NoSuchElementException.
		url = new URL("https://scholar.google.com/scholar?q="
				+ doi.id().orElseThrow());
		html = IOUtilities.loadURLAsString(url);
		html_allLowerCase = html.toLowerCase();
		i_entry = html_allLowerCase.indexOf("<div class=\"gs_r gs_or");
	}

	@Override public String shortcite() {
		// A DOI page such as scholar?q=10.1000/xyz shortens to "10.1000/xyz"; other pages fall
		// back to the title, then the URL's path and query.
		if (url.toString().contains("10.")) {
			return url.toString()
					.substring(url.toString().indexOf("10."));
		}
		return title().orElse(url.getFile());
	}

	@Override public Optional<String> title() {
		if (i_entry < 0) return Optional.empty();
		try {
			String raw = getTagInnerHTML("h3", "gs_rt");
			return Optional.ofNullable(flatten(
					raw.replace("[BOOK] [B]", "")));
		} catch (Exception ex) {
			return Optional.empty();
		}
	}

	@Override public Optional<String> url() {
		if (i_entry < 0) return Optional.empty();
		try {
			String raw = getTagInnerHTML("div", "gs_ggs");
			int i_href = raw.indexOf("href=");
			if (i_href < 0) return Optional.empty();
			int i_end_href = raw.indexOf('"', i_href + "href=".length() + 2);
			raw = raw.substring(i_href + "href=".length() + 1, i_end_href);
			if (raw.endsWith(".pdf")) return Optional.of(raw);
		} catch (Exception ex) { }
		return Optional.empty();
	}
	
	@Override public Optional<String> author() {
		if (i_entry < 0) return Optional.empty();
		try {
			String raw = getTagInnerHTML("div", "gs_a");
			raw = flatten(raw);
			// The author is everything before the first spaced hyphen of the byline.
			if (raw.contains("-")) {
				// Splits at the first hyphen with whitespace, a no-break space or an &nbsp; entity
				// on both sides, so "A Smith - Nature, 2015" gives "A Smith".
				raw = raw.split("(?:\\s|\u00a0|&nbsp;)+-(?:\\s|\u00a0|&nbsp;)", 2)[0];
			}
			return Optional.ofNullable(raw.trim());
		} catch(Exception ex) {
			return Optional.empty();
		}
	}
	
	@Override public Optional<String> publisher() { return Optional.empty(); }

	@Override public Optional<CalendarDate> date() {
		if (i_entry < 0) return Optional.empty();
		try {
			String raw = getTagInnerHTML("div","gs_a");
			raw = flatten(raw);
			// Only years 1900 to 2099 match here, and the first one anywhere in the byline is
			// used.
			Matcher year = Pattern.compile("(?<!\\d)(?:19|20)\\d{2}(?!\\d)").matcher(raw);
			if (year.find()) {
				return Optional.of(new CalendarDate.Editable(
						Integer.parseInt(year.group())));
			}
		} catch(Exception ex) {}
		return Optional.empty();
	}
	
	@Override public Optional<URL> toPDF() {
		if (i_entry < 0) return Optional.empty();
		try {
			String raw = getTagInnerHTML("div", "gs_or_ggsm");
			// The link is the text between the quote before ".pdf\"" and the quote after it; with
			// no such link the index arithmetic throws, and the catch prints the trace and returns
			// empty.
			int i_pdf = raw.indexOf(".pdf\"");
			int i_openquote = raw.lastIndexOf('"', i_pdf);
			int i_closequote = raw.indexOf('"', i_pdf);
			raw = raw.substring(i_openquote, i_closequote).replace('"', ' ')
					.trim();
			return Optional.ofNullable(new URL(raw));
		} catch (Exception ex) {
			ex.printStackTrace();
			return Optional.empty();
		}
	}
	
	/** 
	 * Returns the content inside a tag (i.e. between its opening and closing
	 * tags), starting at the current location.
	 * 
	 * The location is considered the first case of the tag with the given
	 * attribute. 
	 * 
	 * @param openTagStr Name of tag, excluding braces.
	 * @param tagClass Class name of a tag.
	 */
	private String getTagInnerHTML(String openTagStr, String tagClass) {
		// Both arguments are matched against the lowercased page, so they must be lowercase; the
		// class matches as a prefix of the attribute.
		int i_tag = html_allLowerCase
				.indexOf("<" + openTagStr + " class=\"" + tagClass, i_entry);
		int i_tag_start = html_allLowerCase.indexOf(">", i_tag) + 1;
		int i_tag_end = html_allLowerCase
				.indexOf("</" + openTagStr + ">", i_tag);
		String innerHTML = html.substring(i_tag_start, i_tag_end);
		// A nested opening tag of the same name moves the end to the next closing tag, which
		// covers only one level of nesting.
		if (innerHTML.contains("<" + openTagStr)) {
			i_tag_end = html_allLowerCase
					.indexOf("</" + openTagStr + ">", i_tag_end + 2);
			innerHTML = html.substring(i_tag_start, i_tag_end);
		}
		return innerHTML;
	}
	
	private String flatten(String raw) {
		// Cuts each span from '<' to the next '>', so "<b>Deep</b> nets" becomes "Deep nets";
		// entities are left undecoded.
		String flat = "";
		int i_open_tag = raw.indexOf('<');
		while (i_open_tag >= 0) {
			flat += raw.substring(0, i_open_tag);
			int i_close_tag = raw.indexOf('>');
			raw = raw.substring(i_close_tag + 1);
			i_open_tag = raw.indexOf('<');
		}
		flat += raw;
		return flat;
	}
	
}
