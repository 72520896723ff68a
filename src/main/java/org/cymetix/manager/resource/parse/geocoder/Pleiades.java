/*
 * Connects place references to the Pleiades gazetteer in three ways. id and lookup normalize a
 * place URL and fetch its JSON record, from which lookupCoordinate reads the representative point
 * in radians after first consulting a Preferences cache. lookup(List) sends words to the site's
 * remote search and wraps each hit as a cross reference. downloadLatestPlaces streams the gzipped
 * full export one place at a time through placeNames, which gathers each place's published names
 * into a PlaceNames record handed to the caller's consumer; normalizedName gives a comparable form
 * of a name.
 */
package org.cymetix.manager.resource.parse.geocoder;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.SearchResult;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.SanitizerUtilities;

public class Pleiades {
    public static boolean isRateLimitTriggered = false;
    /**
     * Opened lazily on the first coordinate lookup and read for entries stored in the coordinate
     * factoid format.
     */
    private static Preferences cachedCoordinates = null;
    public static final String urlprefix = "https://pleiades.stoa.org/places/";
    private static final String legacyUrlPrefix = "http://pleiades.stoa.org/places/";

    /**
     * An attested spelling paired with the language code given in the same name entry.
     */
    public record LanguageName(String name, String language) {
    }

    /**
     * matchNames holds the title, romanized and attested forms; alternateNames holds only the
     * title and romanized forms; languageNames keeps each attested form with its language.
     */
    public record PlaceNames(String id, Set<String> matchNames, Set<String> alternateNames,
                             List<LanguageName> languageNames) {
    }

    public static final URI latestExport =
        URI.create("https://atlantides.org/downloads/pleiades/json/pleiades-places-latest.json.gz");
    /**
     * One mapper serves both to create the streaming parser and to read each place as a tree.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Example: a place URL ending in 579885/json/ loses its prefix, then "/json", then the
     * trailing slash, leaving "579885". Both the https and http prefixes are accepted, and
     * anything else gives empty.
     */
    public static Optional<String> id(String url) {
        if (url == null)
            return Optional.empty();
        if (url.startsWith(urlprefix))
            url = url.substring(urlprefix.length());
        else if (url.startsWith(legacyUrlPrefix))
            url = url.substring(legacyUrlPrefix.length());
        else
            return Optional.empty();

        //clean it
        url = url
                .replace("/json", "")
                .replace("/atom", "")
                .replace("/kml", "")
                .replace("/rdf", "")
                .replace("/turtle", "")
                .replace("#this", "");
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        url = SanitizerUtilities.cleanForXML(url);
        return Optional.of(url);
    }

    public static Optional<JsonObject> lookup(URL url) {
        return lookup(url.toString());
    }

    public static Optional<JsonObject> lookup(String url) {
        // Only the https prefix is accepted here, unlike id().
        if(!url.startsWith(urlprefix))
            return Optional.empty();
        //sanitize the final url
        if (!url.endsWith("/json")) {
            //remove /atom, /kml, /rdf, /turtle
            url = url.replace("/atom", "")
                    .replace("/kml", "")
                    .replace("/rdf", "")
                    .replace("/turtle", "");
            //remove the final slash if it exists
            if (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);
            // Example: a URL ending in 579885/kml/ becomes one ending in 579885, then 579885/json;
            // a URL already ending in /json is used unchanged.
            url = url + "/json";
        }
        try {
            //now use this to fetch from Pleiades
            final JsonObject json = IOUtilities.loadURLAsJSON(new URL(url));
            // Any failure to fetch or parse is swallowed and gives an empty result.
            return Optional.ofNullable(json);
        } catch (Exception ex) {
        }
        return Optional.empty();
    }

    public static Optional<Coordinate> lookupCoordinate(String referenceURL) {
        if (cachedCoordinates == null)
            cachedCoordinates = IOUtilities.getPreferences(Pleiades.class);
        //check if this URL is already in our cache
        try {
            final String c_text = cachedCoordinates.get(referenceURL, null);
            // Entries of five characters or fewer are treated as absent.
            if (c_text != null && c_text.length() > 5) {
                System.out.println("Found a Pleiades URL already in the cache: " + referenceURL + " :: " + c_text);
                return Optional.of(Coordinate.fromFactoidFormat(c_text));
            }
        } catch (Exception e) {
        }
        return lookup(referenceURL).flatMap((json) -> {
            try {
                // reprPoint is ordered longitude then latitude, so index 1 is latitude and index 0
                // is longitude; both are degrees and are converted to radians.
                final double lat = json.getJsonArray("reprPoint").getJsonNumber(1).doubleValue();
                final double lon = json.getJsonArray("reprPoint").getJsonNumber(0).doubleValue();
                return Optional.of(new Coordinate(Math.toRadians(lat), Math.toRadians(lon)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A missing reprPoint or a non-numeric element ends up here.
            return Optional.empty();
        });
    }

    public static Stream<Tag> lookup(List<String> words) {
        // The citation lookup sits outside the try, so a failure there propagates, while a failed
        // search gives an empty stream.
        final Citation citation = Citation.lookup("Pleiades");
        try {
            final List<SearchResult.LocationResult> results = WebSite.search(words, "pleiades");
            return results.stream()
                    .map((result) -> new CrossReference(result.name, result, citation));
        } catch (Exception e) {
            return Stream.empty();
        }
    }

    public static void downloadLatestPlaces(Consumer<PlaceNames> consumer) throws IOException, InterruptedException {
        // The connection gets 20 seconds but the whole request gets 10 minutes, since the full
        // export is large; redirects are followed.
        final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        final HttpRequest request = HttpRequest.newBuilder(latestExport)
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", "CymeTix Pleiades name importer")
                .build();
        final HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // A non-2xx response has its body closed before the throw, so the connection is not left
        // open.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IOException("Pleiades export download returned HTTP " + response.statusCode() + ".");
        }

        // Closing the gzip stream also closes the response body.
        try (InputStream input = new GZIPInputStream(response.body())) {
            readPlaces(input, consumer);
        }
    }

    /**
     * Each element of the top-level array is read as its own tree, so only one place is held in
     * memory at a time. The loop ends at the first token that is not an object start, normally the
     * closing bracket.
     */
    static void readPlaces(InputStream input, Consumer<PlaceNames> consumer) throws IOException {
        try (JsonParser parser = JSON.getFactory().createParser(input)) {
            if (parser.nextToken() != JsonToken.START_ARRAY)
                throw new IOException("The Pleiades export does not begin with a JSON array.");
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                final JsonNode place = JSON.readTree(parser);
                placeNames(place).ifPresent(consumer);
            }
        }
    }

    static Optional<PlaceNames> placeNames(JsonNode place) {
        // A blank id falls back to the id parsed from the uri field, and places with neither are
        // skipped.
        String id = text(place, "id");
        if (id.isBlank())
            id = id(text(place, "uri")).orElse("");
        if (id.isBlank())
            return Optional.empty();

        final LinkedHashSet<String> matchNames = new LinkedHashSet<>();
        final LinkedHashSet<String> alternateNames = new LinkedHashSet<>();
        final ArrayList<LanguageName> languageNames = new ArrayList<>();
        // The title goes into both sets, so a place with a title can always be matched by it.
        addName(matchNames, text(place, "title"));
        addName(alternateNames, text(place, "title"));

        final JsonNode names = place.path("names");
        if (names.isArray()) {
            for (JsonNode name : names) {
                // Names in any review state other than published are ignored, including those with
                // no review_state field.
                if (!"published".equalsIgnoreCase(text(name, "review_state")))
                    continue;
                //romanized alternatives are stored in one comma-separated field
                for (String romanized : splitRomanized(text(name, "romanized"))) {
                    addName(matchNames, romanized);
                    addName(alternateNames, romanized);
                }
                final String attested = text(name, "attested");
                if (!attested.isBlank()) {
                    // attested spellings are matched and kept with their language
                    addName(matchNames, attested);
                    languageNames.add(new LanguageName(attested, text(name, "language")));
                }
            }
        }
        // Set.copyOf returns unmodifiable sets with unspecified iteration order, so the insertion
        // order kept by the LinkedHashSets is not carried into the record; duplicates are already
        // gone.
        return Optional.of(new PlaceNames(
                id,
                Set.copyOf(matchNames),
                Set.copyOf(alternateNames),
                List.copyOf(languageNames)));
    }

    /**
     * Example: "Athenae, , Athenai " is split on commas, trimmed, and stripped of the blank piece,
     * giving Athenae and Athenai.
     */
    private static List<String> splitRomanized(String value) {
        if (value.isBlank())
            return List.of();
        return Stream.of(value.split(","))
                .map(String::trim)
                .filter((name) -> !name.isBlank())
                .toList();
    }

    /**
     * Null or blank values are dropped and the rest are stored trimmed, so set membership compares
     * trimmed text.
     */
    private static void addName(Collection<String> names, String value) {
        if (value != null && !value.isBlank())
            names.add(value.trim());
    }

    /**
     * A missing field or a JSON null gives an empty string, which lets callers test isBlank
     * without null checks.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? "" : value.asText("").trim();
    }

    /**
     * Example: "New  York [en]" loses the trailing bracketed tag and the whitespace before it,
     * giving "New  York". Whitespace then collapses and case folds, giving "new york". The tag
     * must be non-empty, end the string and contain no closing bracket or line break, and null
     * gives "".
     */
    public static String normalizedName(String name) {
        if (name == null)
            return "";
        final String withoutLanguage = name.trim()
                .replaceFirst("\\s+\\[[^]\\r\\n]+]$", "");
        return withoutLanguage.trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }
}
