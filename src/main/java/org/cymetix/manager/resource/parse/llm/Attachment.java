/*
 * Loads a page from a URL as an attachment for model input, sharing fetched HTML across instances
 * through a static cache capped at 25 entries with random eviction. Callers read the extracted
 * article text where extraction succeeds, or the raw HTML otherwise. They can size that text in
 * tokens at three characters per token and obtain truncated copies that hold only plain text.
 */
package org.cymetix.manager.resource.parse.llm;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.type.wiki.WikiPage;

public class Attachment {

	private static final int MAX_CACHED_ATTACHMENTS = 25;
	private static final int ESTIMATED_CHARACTERS_PER_TOKEN = 3;
	private static final String TRUNCATION_NOTICE = "\n\n[Attachment truncated to fit the selected model context window.]";

	private static final HashMap<URL, String> cache = new HashMap<>();
	private static final Random random = new Random();

	public final URL url;
	private final String html;
	/**
	 * True only for copies built by truncatedToCharacters, where html already holds plain text and
	 * must not be passed to article extraction again.
	 */
	private final boolean preferredTextOnly;

	public Attachment(String url) throws IOException {
		this(new URL(url));
	}

	public Attachment(URL url) throws IOException {
		this.url = url;
		this.preferredTextOnly = false;

		// Attempt to obtain HTML from cache
        synchronized (cache) {
            String cachedHtml = cache.get(url);
            if (cachedHtml != null) {
                html = cachedHtml;
                return;
            }
        }

		// The fetch runs outside the lock so a slow load does not block other threads; two
		// concurrent misses on the same URL both fetch it, and the later put replaces the earlier
		// entry.
		html = IOUtilities.loadURLAsString(url);

		// Add HTML to cache
        synchronized (cache) {
            cache.put(url, html);

            // Remove a random entry from cache if necessary
            if (cache.size() > MAX_CACHED_ATTACHMENTS) {
                // Each put of a new URL grows the map to at most 26 entries, and one removal
                // brings it back to 25.
                purgeOneAtRandom();
            }
        }
	}

	private Attachment(URL url, String preferredText) {
		this.url = url;
		this.html = preferredText;
		this.preferredTextOnly = true;
	}

	public String html() {
		return html;
	}

	public Optional<String> articleText() {
		return preferredTextOnly ? Optional.of(html) : WikiPage.articleText(html);
	}

	public String preferredText() {
		return articleText().orElse(html());
	}

	public int estimatedTokens() {
		return estimatedTokens(preferredText());
	}

	/**
	 * Returns this when the text already fits. Otherwise the copy is exactly maxCharacters long:
	 * either a bare prefix, when the budget cannot hold the notice, or a shorter prefix followed
	 * by the notice.
	 */
	Attachment truncatedToCharacters(int maxCharacters) {
		String text = preferredText();
		if (text == null || text.length() <= maxCharacters)
			return this;
		if (maxCharacters <= 0)
			return new Attachment(url, "");
		if (maxCharacters <= TRUNCATION_NOTICE.length())
			return new Attachment(url, text.substring(0, maxCharacters));
		int contentLength = maxCharacters - TRUNCATION_NOTICE.length();
		return new Attachment(url, text.substring(0, contentLength) + TRUNCATION_NOTICE);
	}

	public static int estimatedTokens(List<? extends Attachment> attachments) {
		if (attachments == null || attachments.isEmpty())
			return 0;
		// Null entries are skipped rather than counted.
		return attachments.stream().filter(Objects::nonNull).mapToInt(Attachment::estimatedTokens).sum();
	}

	public static int estimatedTokens(String text) {
		if (text == null || text.isBlank())
			return 0;
		// Ceiling division, so 10 characters gives (10 + 2) / 3 = 4 tokens.
		return Math.max(1, (text.length() + ESTIMATED_CHARACTERS_PER_TOKEN - 1) / ESTIMATED_CHARACTERS_PER_TOKEN);
	}

	public static int estimatedCharacters(int tokens) {
		// Inverse of the token estimate, with negatives clamped: 4 tokens allow 12 characters.
		return Math.max(0, tokens) * ESTIMATED_CHARACTERS_PER_TOKEN;
	}

	/**
	 * Only called while holding the cache lock; it walks the key iterator to a random position and
	 * removes that entry.
	 */
	private static void purgeOneAtRandom() {
		if (cache.isEmpty())
			return;
		
        int index = random.nextInt(cache.size());

		Iterator<URL> urls = cache.keySet().iterator();
		for(int i = 0; urls.hasNext(); i++) {
            URL url = urls.next();
            if(i == index) {
                urls.remove();
                return;
            }
		}
	}
}
