/*
 * Looks up books through the Amazon Creators API and returns the matches as CitationMetadata
 * candidates. Each search posts to the searchItems endpoint with a bearer token that accessToken
 * obtains by a client-credentials grant. The token and its deadline are kept in fields that
 * accessToken and search share, and search is synchronized over them. A 401 reply drops the token
 * and retries once with a fresh one. Every HTTP exchange goes through a Transport. The public
 * constructors use a shared HttpClient, and the package constructor accepts any Transport.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Amazon Creators API 3.x book search client. Tokens remain in memory, and
 * responses are validated before structured citation metadata is returned.
 */
public final class AmazonBooks
{
    /** Creators API credentials. */
    public record Credentials(String id, String secret, String version, String partnerTag)
    {
        /** Prevents credentials from appearing in diagnostics. */
        @Override
        public String toString()
        {
            // The id, secret and partner tag are left out of the text.
            return "Amazon Creators API credentials [redacted]";
        }
    }

    /** Status code and body of an HTTP exchange. */
    record Response(int status, String body) {}
    /**
     * The single point where both token requests and search requests are sent.
     */
    @FunctionalInterface interface Transport
    {
        Response send(HttpRequest request) throws IOException, InterruptedException;
    }

    /**
     * Shared by every instance created through the public constructors, with a 10 second connect
     * timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    private final Credentials credentials;
    private final Transport transport;
    /**
     * Null when no token has been obtained yet, or after a 401 reply.
     */
    private String token;
    /**
     * Deadline on the System.nanoTime clock. It is compared only with nanoTime and means nothing
     * while token is null.
     */
    private long expiresAt;

    /** Loads credentials from environment variables. */
    public AmazonBooks()
    {
        // env turns an unset variable into "". A blank version variable selects "3.1", and blank
        // id, secret or tag values only fail later, in search.
        this(new Credentials(env("RR_AMAZON_CREDENTIAL_ID"), env("RR_AMAZON_CREDENTIAL_SECRET"),
                env("RR_AMAZON_CREDENTIAL_VERSION").isBlank() ? "3.1" : env("RR_AMAZON_CREDENTIAL_VERSION"),
                env("RR_AMAZON_PARTNER_TAG")));
    }

    /** Uses the supplied credentials with the default HTTP client. */
    public AmazonBooks(Credentials credentials)
    {
        this(credentials, request -> {
            // Any IOException or InterruptedException from the client passes straight to the
            // caller of search.
            var response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            return new Response(response.statusCode(), response.body());
        });
    }

    /** Uses the supplied transport for HTTP exchanges. */
    AmazonBooks(Credentials credentials, Transport transport)
    {
        this.credentials = credentials;
        this.transport = transport;
    }

    /** Produces an Amazon books search URI for the given title and author. */
    public static URI searchUri(String title, String author)
    {
        // Example: title "Dune" and a blank author give "Dune " stripped to "Dune". "Dune" with
        // "Frank Herbert" becomes k=Dune+Frank+Herbert, because URLEncoder encodes spaces as '+'.
        String query = (title + " " + author).strip();
        return URI.create("https://www.amazon.com/s?i=stripbooks&k="
                + URLEncoder.encode(query, StandardCharsets.UTF_8));
    }

    /** Searches Amazon books and returns metadata-only candidates or throws on service failure. */
    public synchronized List<CitationSource> search(String title, String author)
            throws IOException, InterruptedException
    {
        // A blank title returns no candidates, without checking credentials or making any request.
        if (title.isBlank()) return List.of();
        // The check runs before any token request, so missing configuration makes no network call.
        if (credentials.id().isBlank() || credentials.secret().isBlank() ||
                credentials.partnerTag().isBlank())
            throw new IOException("Amazon metadata lookup is not configured "
                    + "(Creators API credentials and partner tag required)");
        // JSONException is unchecked. Parsing failures from the token reply or the search reply
        // become a single IOException.
        try
        {
        // At most 8 items are requested, with only the title, byline and content resources.
        var body = new JSONObject().put("title", title).put("searchIndex", "Books")
                .put("marketplace", "www.amazon.com").put("partnerTag", credentials.partnerTag())
                .put("itemCount", 8).put("resources", new JSONArray(List.of(
                        "itemInfo.title", "itemInfo.byLineInfo", "itemInfo.contentInfo")));
        // Author is sent only when given. Otherwise the search is by title alone.
        if (!author.isBlank()) body.put("author", author);
        Response exchange = null;
        // At most two attempts. A 401 clears the token so the second attempt's accessToken call
        // fetches a new one. A second 401 ends the loop and is thrown by the status check below.
        for (int attempt = 0; attempt < 2; attempt++)
        {
            var request = HttpRequest.newBuilder(URI.create("https://creatorsapi.amazon/catalog/v1/searchItems"))
                    .timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + accessToken())
                    .header("x-marketplace", "www.amazon.com").POST(HttpRequest.BodyPublishers
                            .ofString(body.toString())).build();
            exchange = transport.send(request);
            if (exchange.status() != 401) break;
            token = null;
        }
        if (exchange.status() != 200) throw new IOException("Amazon metadata lookup returned HTTP "
                + exchange.status());
        // The website search link serves as the URL for any item without an https detail page.
        return parseSearchResponse(new JSONObject(exchange.body()), searchUri(title, author).toString());
        }
        catch (JSONException exception)
        {
            throw new IOException("Invalid Amazon metadata response");
        }
    }

    /** Reuses the cached access token or obtains one from the host for the credential version. */
    private String accessToken() throws IOException, InterruptedException, JSONException
    {
        // The cached token is reused until its deadline and no request is made.
        if (token != null && System.nanoTime() < expiresAt) return token;
        // The credential version selects the token host. Any other version throws before any
        // request is made.
        String domain = switch (credentials.version())
        {
            case "3.1" -> "api.amazon.com";
            case "3.2" -> "api.amazon.co.uk";
            case "3.3" -> "api.amazon.co.jp";
            default -> throw new IOException("Unsupported Amazon credential version; use Creators "
                    + "API version 3.1, 3.2, or 3.3");
        };
        var body = new JSONObject().put("grant_type", "client_credentials")
                .put("client_id", credentials.id()).put("client_secret", credentials.secret())
                .put("scope", "creatorsapi::default");
        var request = HttpRequest.newBuilder(URI.create("https://" + domain + "/auth/o2/token"))
                .timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json").POST(
                        HttpRequest.BodyPublishers.ofString(body.toString())).build();
        var response = transport.send(request);
        if (response.status() != 200) throw new IOException("Amazon authentication returned HTTP "
                + response.status());
        var values = new JSONObject(response.body());
        // optString returns "" when the field is missing, so a missing token is caught by the
        // blank check.
        String granted = values.optString("access_token");
        if (granted.isBlank()) throw new IOException("Amazon authentication did not return an access token");
        // Example: expires_in 3600 gives a deadline 3540 seconds ahead. A missing value counts as
        // 3600. A value of 30 gives max(0, -30) = 0, so the token is reused by the retry that
        // follows a 401 but not by later searches.
        token = granted;
        // Refresh one minute before expiry, with the lifetime capped at one hour.
        expiresAt = System.nanoTime() + Duration.ofSeconds(Math.max(0,
                Math.min(3600, values.optLong("expires_in", 3600)) - 60)).toNanos();
        return token;
    }

    /** Converts an untrusted Creators API response into immutable citation metadata. */
    static List<CitationSource> parseSearchResponse(JSONObject response, String fallbackUrl)
            throws IOException
    {
        // A missing searchResult or items array is treated as having no items.
        var result = response.optJSONObject("searchResult");
        var items = result == null ? null : result.optJSONArray("items");
        // Errors are examined only when there are no items. Every error must have the code
        // "NoResults", in which case an empty list is returned; any other error throws.
        if ((items == null || items.length() == 0) && response.optJSONArray("errors") != null)
        {
            var errors = response.optJSONArray("errors");
            for (int index = 0; index < errors.length(); index++)
            {
                var failure = errors.optJSONObject(index);
                if (failure == null || !"NoResults".equals(failure.optString("code")))
                    throw new IOException("Amazon metadata service returned an error");
            }
        }
        var matches = new ArrayList<CitationSource>();
        // A null item gives a null detail and a blank title, so it is skipped. This means detail
        // is non-null past the title check.
        if (items != null) for (int index = 0; index < items.length(); index++)
        {
            var item = items.optJSONObject(index);
            var detail = item == null ? null : item.optJSONObject("itemInfo");
            String title = display(detail, "title");
            if (title.isBlank()) continue;
            var byline = detail.optJSONObject("byLineInfo");
            var contributors = byline == null ? null : byline.optJSONArray("contributors");
            var authors = new ArrayList<String>();
            // Only contributors whose roleType is "author", in any letter case, and who have a
            // nonblank name are kept, in response order.
            if (contributors != null) for (int role = 0; role < contributors.length(); role++)
            {
                var contributor = contributors.optJSONObject(role);
                if (contributor != null && "author".equalsIgnoreCase(contributor.optString("roleType"))
                        && !contributor.optString("name").isBlank())
                    authors.add(contributor.optString("name"));
            }
            String url = item.optString("detailPageURL");
            // A missing detail URL, or one that does not use https, is replaced by the search
            // link.
            if (!url.startsWith("https://")) url = fallbackUrl;
            // The byline's manufacturer becomes the publisher. The content date is passed as
            // display text, and CitationMetadata extracts the year from it later.
            matches.add(new CitationMetadata(title, String.join(", ", authors),
                    display(byline, "manufacturer"), display(detail.optJSONObject("contentInfo"),
                    "publicationDate"), url));
        }
        // The returned list is unmodifiable.
        return List.copyOf(matches);
    }

    /**
     * Reads the displayValue of a nested object. It returns "" when the object, the nested field
     * or the value is missing.
     */
    private static String display(JSONObject object, String name)
    {
        var value = object == null ? null : object.optJSONObject(name);
        return value == null ? "" : value.optString("displayValue");
    }

    private static String env(String name)
    {
        // An unset variable becomes "". Surrounding whitespace is removed so that whitespace-only
        // values count as blank.
        return Objects.requireNonNullElse(System.getenv(name), "").strip();
    }
}
