/*
 * Turns GeoNames references into place data. id() pulls the numeric place id out of a page URL, a
 * getJSON URL or a bare number, and lookup fetches that id's JSON record from the GeoNames web
 * service. lookupCoordinate reads lat and lng from that record, converts them to radians and keeps
 * the result in a Preferences cache keyed by the reference string. Once the service reports a rate
 * limit, the public flag is raised and that lookup yields nothing. Word search uses an installed
 * local database when present, otherwise the site's remote search.
 */
package org.cymetix.manager.resource.parse.geocoder;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.SearchResult;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;

public class GeoNames {
    /**
     * Raised the first time a response's status message mentions "limit"; nothing here clears it,
     * and once raised it stops the raw response from being printed again.
     */
    public static boolean isRateLimitTriggered = false;
    /**
     * Opened lazily on the first coordinate lookup; keys are reference strings and values are
     * coordinates in the factoid text format.
     */
    private static Preferences cachedCoordinates = null;

    public static Optional<JsonObject> lookup(String referenceURL) {
        return id(referenceURL).flatMap((id) -> {
            //now use this to fetch from GeoNames
            try {
                final JsonObject json = IOUtilities.loadURLAsJSON(URI.create("https://www.geonames.org/getJSON?id=" + id).toURL());
                // The service reports a rate limit inside an ordinary JSON body under
                // status.message, so parsing succeeds and the message text has to be checked.
                if (json.containsKey("status") && json.getJsonObject("status").containsKey("message") && json.getJsonObject("status").getString("message").contains("limit")) {
                    if (!isRateLimitTriggered)
                        System.out.println(json);
                    isRateLimitTriggered = true;
                    return Optional.empty(); //we hit the rate limit
                } else
                    return Optional.of(json);
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached after any exception, so network and parse errors both become an empty
            // result.
            return Optional.empty();
        });
    }

    public static Optional<Coordinate> lookupCoordinate(URL referenceURL) {
        return lookupCoordinate(referenceURL.toString());
    }

    public static Optional<Coordinate> lookupCoordinate(String referenceURL) {
        if (cachedCoordinates == null)
            cachedCoordinates = IOUtilities.getPreferences(GeoNames.class);
        //check if this URL is already in our cache
        try {
            // Any failure reading or parsing the cached entry is ignored, and the lookup falls
            // through to the network.
            final String c_text = cachedCoordinates.get(referenceURL, null);
            // Entries of five characters or fewer are treated as absent.
            if (c_text != null && c_text.length() > 5) {
                System.out.println("Found a GeoNames URL already in the cache: " + referenceURL + " :: " + c_text);
                return Optional.of(Coordinate.fromFactoidFormat(c_text.trim()));
            }
        } catch (Exception e) {
        }
        return lookup(referenceURL).flatMap((json) -> {
            try {
                final double lat = getDouble(json, "lat");
                final double lon = getDouble(json, "lng");
                // lat and lng arrive in degrees, and Coordinate takes radians.
                final Coordinate c = new Coordinate(Math.toRadians(lat), Math.toRadians(lon));
                // Only successful parses are cached, so a failed or rate-limited lookup is tried
                // again on the next call.
                cachedCoordinates.put(referenceURL, c.toFactoidFormat());
                return Optional.of(c);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return Optional.empty();
        });
    }

    /**
     * Example: a page URL ending in /2643743/london.html is cut after ".org/" to
     * "2643743/london.html", then at the slash to "2643743", which passes the check for 5 to 8
     * characters with a leading digit. A bare string like "12345" is returned as is.
     */
    public static Optional<String> id(String s) {
        if (s == null || s.length() < 5)
            return Optional.empty();
        if (s.startsWith("https://www.geonames.org/") || s.startsWith("http://www.geonames.org/")) {
            if(s.contains("getJSON")) {
                // For a getJSON URL only the text after "id=" is kept, so "...getJSON?id=12345"
                // yields "12345", while a trailing "&..." parameter makes it fail the check.
                s = s.substring(s.indexOf("id=") + 3);
                if(s.length() >= 5 && s.length() <= 8  && Character.isDigit(s.charAt(0)) && !s.contains("/") && !s.contains("&"))
                    return Optional.of(s);
                return Optional.empty();
            }
            //remove http...org/
            s = s.substring(s.indexOf(".org/") + 5);
            //remove everything from the next slash on
            int i_slash = s.indexOf('/');
            if (i_slash > 0)
                s = s.substring(0, i_slash);
            if(s.length() >= 5 && s.length() <= 8  && Character.isDigit(s.charAt(0)) && !s.contains("/") && !s.contains("&") )
                return Optional.of(s);
            return Optional.empty();
        } else if(Character.isDigit(s.charAt(0)) && s.length() >= 5 && s.length() <= 8  && !s.contains("/") && !s.contains("&"))
            return Optional.of(s);
        return Optional.empty();
    }

    /**
     * GeoNames may send coordinates as JSON numbers or as strings, so both are accepted; anything
     * else, including a missing key, throws, and lookupCoordinate turns that into an empty result.
     */
    private static double getDouble(JsonObject json, String key) {
        final JsonValue value = json.get(key);
        if (value instanceof JsonNumber number)
            return number.doubleValue();
        if (value instanceof JsonString string)
            return Double.parseDouble(string.getString());
        throw new IllegalArgumentException("JSON value is not a number: " + key);
    }

    /**
     * On the local path each word's matches are flattened into one lazy stream; on the remote path
     * any failure, including the citation lookup, yields an empty stream.
     */
    public static Stream<Tag> lookup(List<String> words) {
        //use the local database if installed
        if(GeoCoderLocalDB.isInstalled())
            return words.stream().map((word) -> GeoCoderLocalDB.find(word)).flatMap(s -> s);
        //otherwise use the slow way
        try {
            final Citation citation = Citation.lookup("GeoNames");
            final List<SearchResult.LocationResult> results = WebSite.search(words, "geonames");
            return results.stream()
                    .map((result) -> new CrossReference(result.name, result, citation));
        } catch (Exception e) {
            return Stream.empty();
        }
    }
}
