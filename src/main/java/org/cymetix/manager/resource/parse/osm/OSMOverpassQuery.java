/*
 * Builds Overpass QL query text through a fluent setup and posts it to a fixed list of Overpass
 * servers, returning the JSON reply wrapped in an OSMOverpassResult. Static factories pick the
 * primary selector, and chained setters add a bounding box, a tag filter, node recursion,
 * connected-route expansion, limits and an optional rate limiter. fetch fixes one deadline, then
 * tries each query variant on the servers in order. It falls back to the next server only after a
 * retryable failure that is not rate limiting, and only while time remains; an empty reply moves
 * on to the next variant. A static OSMRequestPacer spaces requests for each server URL, and a
 * RateLimiter, when set, adds pauses after HTTP 429.
 */
package org.cymetix.manager.resource.parse.osm;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.NameTypePair;
import org.cymetix.manager.display.DisplayPosition;

public class OSMOverpassQuery
{
  private static Logger log = Logger.getLogger(OSMOverpassQuery.class.getSimpleName());
  /**
   * Sent as the User-Agent header on every request that sendQuery builds.
   */
  private static final String USER_AGENT = "CymeTix/1.0 (https://maps-client.example)";
  /**
   * One client shared by all queries; connecting is capped at 5 seconds, and NORMAL redirects are
   * followed, which excludes HTTPS-to-HTTP hops.
   */
  private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();
  /**
   * These gaps are passed into the shared pacer below; the pacer alone decides how they are
   * applied.
   */
  static final Duration MINIMUM_REQUEST_GAP = Duration.ofSeconds(15);
  static final Duration MINIMUM_THROTTLE_COOLDOWN = Duration.ofSeconds(30);
  static final Duration MINIMUM_ROUTE_EXPANSION_GAP = Duration.ofSeconds(15);
  /**
   * Static and shared by every query instance, so spacing is per server URL across the whole
   * process, not per query; the private fetch copies it into a local before use.
   */
  static OSMRequestPacer requestPacer = new OSMRequestPacer(
      MINIMUM_REQUEST_GAP, Duration.ofSeconds(30), MINIMUM_THROTTLE_COOLDOWN,
      MINIMUM_ROUTE_EXPANSION_GAP);

  public enum Limits
  {
    /** Query which should find nearby places while avoiding large results. */
    LOCAL(15, 4 * 1_048_576, 35),//4 MiB
    /** Query which may find an entire city or its suburbs. */
    AREA(180, 512 * 1_048_576, 210);//512 MiB

    /** Overpass timeout and memory limits. */
    private final String querySettings;
    /** Local timeout for the complete lookup, including every retry. */
    private final Duration lookupTimeout;

    /**
     * Builds the Overpass settings prefix and the local budget, e.g. LOCAL gives
     * "[timeout:15][maxsize:4194304]" and 35 seconds, AREA gives
     * "[timeout:180][maxsize:536870912]" and 210 seconds; both byte sizes fit in an int.
     */
    private Limits(int serverSeconds, int serverMemoryBytes, int totalSeconds)
    {
      querySettings = "[timeout:" + serverSeconds + "][maxsize:" + serverMemoryBytes + "]";
      lookupTimeout = Duration.ofSeconds(totalSeconds);
    }

    /** Returns the local timeout for a complete lookup. */
    public Duration lookupTimeout()
    {
      return lookupTimeout;
    }
  }

  // Overpass servers, tried in order as fallbacks
  public static final String[] overpass_server =
  new String[] {
      "https://overpass-api.de/api/interpreter",
      "https://overpass.private.coffee/api/interpreter",
      "https://overpass.osm.jp/api/interpreter"};

  // Settings
  private String format = "[out:json]";
  /**
   * AREA is used unless limits() is called, so an unconfigured query waits up to 210 seconds.
   */
  private Limits limits = Limits.AREA;

  // Queries
  private String name = "";
  /**
   * When non-null, buildInitialQuery puts it as a second statement in the same union, and
   * buildQueryPlan then never treats the initial query as an exact id.
   */
  private String name2 = null; // optional second query name
  /**
   * Appended after non-id selectors; left empty, the query has no spatial restriction.
   */
  private String bbox = "";
  /**
   * Default recursion: keeps the found set and adds the members and nodes beneath it, so geometry
   * can be built.
   */
  private String includeNodes = "(._;>;);";
  private boolean includeConnectedRoutes = false;
  private String excludeBoundaries = "";
  private String filter = "";
  private String output = "out";
  /**
   * Only when true does buildQueryPlan include the alternates in the queries list.
   */
  private boolean useAltQueries = false;
  /**
   * Alternate selectors added by the factories and byAltName; each becomes its own query in the
   * plan.
   */
  private ArrayList<String> queries = new ArrayList<String>();

  //Search result metadata
  private Name enclosingCity = null;
  private Coordinate searchCenter = null;
  /**
   * Collects every type passed to filter(RRObjectType); it reaches the result even when no tag
   * filter was set.
   */
  private ArrayList<RRObjectType> filterTypes = new ArrayList<RRObjectType>();
  /**
   * Null means no extra pause; the overload taking an argument lets several queries share one
   * limiter.
   */
  private RateLimiter multiThreadedRateLimiter = null;
  /**
   * When set and connectedRoutesQuery yields a query, fetch skips the name search and only expands
   * from these elements.
   */
  private JsonObject connectedRouteSeed = null;

  private OSMOverpassQuery(String name)
  {
    this.name = name;
  }

  private OSMOverpassQuery(String name1, String name2)
  {
    this.name = name1;
    this.name2 = name2;
  }

  //Construct query with name only
  public static OSMOverpassQuery byName(String name)
  {
    // The exact name is the primary selector, and the contains and anchored regex forms become
    // alternates, e.g. "Main St" gives wr["name"="Main St"], then wr["name"~"Main St"] and
    // wr["name"~"^Main St$"]; the name is inserted as given.
    OSMOverpassQuery opq = new OSMOverpassQuery("wr[\"name\"=\"" + name + "\"]");
    opq.queries.add("wr[\"name\"~\"" + name + "\"]");
    opq.queries.add("wr[\"name\"~\"^" + name + "$\"]");
    return opq;
  }

  // Construct query from a name and its other spellings; anonymous names are looked up by id
  public static OSMOverpassQuery byName(Name name)
  {
    // The id is read from the reference spelling between the text "[OSM" after its last '[' and
    // the final character, e.g. "Road [OSM12345]" gives 12345; Integer.parseInt throws
    // NumberFormatException if that part is not a valid int.
    if(name.isAnonymous())
    {
      int id = Integer.parseInt(
          name.getReferenceSpelling().substring(name.getReferenceSpelling().lastIndexOf('[') + "[OSM".length(),
              name.getReferenceSpelling().length() - 1));

      return byId(id);
    }
    else
    {
      OSMOverpassQuery opq = new OSMOverpassQuery(
          "wr[\"name\"=\"" + name.getReferenceSpelling() + "\"]");

      if(name.hasOtherSpellings())
      {
        for(String other : name.getOtherSpellings())
        {
          // A spelling made only of digits is taken as an OSM id rather than a name.
          boolean isInteger = true;
          for(char c : other.toCharArray())
          {
            if(!Character.isDigit(c))
            {
              isInteger = false;
            }
          }
          if(isInteger)
          {
            // Becomes e.g. "wr(123)", which isExactIdQuery accepts, so buildQueryPlan moves it
            // ahead and drops the bounding box for it.
            opq.queries.add("wr(" + other + ")");
          }
          else
          {
            opq.queries.add("wr[\"name\"=\"" + other + "\"]");
          }
        }
      }

      // Regex forms of the reference spelling come after all other spellings, so they come last
      // among the alternates.
      opq.queries.add("wr[\"name\"~\"" + name.getReferenceSpelling() + "\"]");
      opq.queries.add("wr[\"name\"~\"^" + name.getReferenceSpelling() + "$\"]");
      return opq;
    }
  }

  //Add alternate queries for another name
  public OSMOverpassQuery byAltName(String name)
  {
    // Adds the exact, contains and anchored forms as alternates; they run only after
    // allowBroaderPatternMatches.
    queries.add("wr[\"name\"=\"" + name + "\"]");
    queries.add("wr[\"name\"~\"" + name + "\"]");
    queries.add("wr[\"name\"~\"^" + name + "$\"]");
    return this;
  }

  //Construct query with id
  public static OSMOverpassQuery byId(int id)
  {
    // For example byId(42) gives "wr(42)", which is queried without the bounding box.
    return new OSMOverpassQuery("wr(" + id + ")");
  }

  public OSMOverpassQuery byType(RRObjectType type)
  {
    filter(type); //At the moment both these do the same thing
    return this;
  }

  //Construct query with every open street map element (dangerous, probably)
  public static OSMOverpassQuery allWaysAndRelations()
  {
    // Selects every way and relation, narrowed only by the bbox and tag filter, so without them
    // the reply can reach the memory limit.
    return new OSMOverpassQuery("wr");
  }

  //Construct query all ways
  public static OSMOverpassQuery allWays()
  {
    return new OSMOverpassQuery("way");
  }

  //Construct query with all relations
  public static OSMOverpassQuery allRelations()
  {
    return new OSMOverpassQuery("relation");
  }

  //Also output the child nodes of way/relation objects
  public OSMOverpassQuery includeNodes()
  {
    // Restores the default recursion after excludeNodes.
    includeNodes = "(._;>;);";
    return this;
  }

  //Output only way/relation objects, do not return the coordinates of their child nodes
  public OSMOverpassQuery excludeNodes()
  {
    // An empty recursion also turns off connected-route expansion, since geometryQuery and
    // connectedRoutesQuery both check for it.
    includeNodes = "";
    return this;
  }

  //Also fetch connected routes that share a name with the found ways
  public OSMOverpassQuery includeConnectedRoutes(boolean include)
  {
    includeConnectedRoutes = include;
    return this;
  }

  /** Starts this query from selected candidates plus matching connected routes. */
  public OSMOverpassQuery seedConnectedRoutesFrom(OSMOverpassResult candidates,
      NameTypePair candidate)
  {
    // With a null argument any earlier seed is kept; otherwise the seed is what
    // candidates.elements returns for the candidate's ids.
    if(candidates != null && candidate != null)
    {
      connectedRouteSeed = candidates.elements(candidate.ids);
    }
    return this;
  }

  //Output without administrative boundaries of any kind
  public OSMOverpassQuery excludeBoundaries()
  {
    // Applied only to the primary statements in buildInitialQuery; alternate queries do not get
    // it.
    excludeBoundaries = "[!boundary]";
    return this;
  }

  //Limit query to an area around some coordinate
  public OSMOverpassQuery filter(Coordinate c, double search_radius)
  {
    // Bounds are south,west,north,east; the coordinate and radius share one angle unit and are
    // converted to degrees together, e.g. latitude 0.9 with radius 0.001 gives about 51.51 and
    // 51.62.
    bbox = "(" + Math.toDegrees(c.latitude - search_radius) + ","
        + Math.toDegrees(c.longitude - search_radius) + ","
        + Math.toDegrees(c.latitude + search_radius) + ","
        + Math.toDegrees(c.longitude + search_radius) + ")";
    searchCenter = c;
    return this;
  }

  //Limit query to an area at some coordinate (basically a single point)
  public OSMOverpassQuery filter(Coordinate c)
  {
    // Replaces any box set earlier, so only the last filter(...) call that sets a location takes
    // effect.
    bbox = "is_in(" + Math.toDegrees(c.latitude) + "," + Math.toDegrees(c.longitude) + ")";
    searchCenter = c;
    return this;
  }

  //Limit query to an area matching the given world object type
  public OSMOverpassQuery filter(RRObjectType type)
  {
    if (type != null) 
    {
      String filter = "";
      // Every type is recorded, but the tag filter is derived from the first one only.
      filterTypes.add(type);
      // A second type leaves the local filter empty, so it clears the tag, e.g. Road sets
      // "[highway]" and a later Building resets it to ""; types other than Road and Building also
      // give "".
      if(filterTypes.size() == 1) {
        switch (type.shortName()) {
          case "Road":
            filter = "[highway]";
            break;
          case "Building":
            filter = "[building]";
            break;
          default:
            break;
        }
      }

      this.filter = filter;
    }
    return this;
  }

  //Limit query to an area around a display position with specified zoom radius
  public OSMOverpassQuery filter(DisplayPosition dp)
  {
    // The radius is 800 times the zoom, added to latitude and longitude in the position's own unit
    // before Math.toDegrees converts the sums.
    double search_radius = 800.0 * dp.getZoom();
    bbox = "(" + Math.toDegrees(dp.getLatitude() - search_radius) + ","
        + Math.toDegrees(dp.getLongitude() - search_radius) + ","
        + Math.toDegrees(dp.getLatitude() + search_radius) + ","
        + Math.toDegrees(dp.getLongitude() + search_radius)+ ")";
    searchCenter = dp.getLocation();
    return this;
  }

  // Restrict query to objects whos center is within the given city
  public OSMOverpassQuery city(Name enclosingCity)
  {
    // Only passed on to the result; the query text does not change.
    this.enclosingCity = enclosingCity;
    return this;
  }

  // Indicate that alternate name variations should only be searched for if the
  // provided one is unsuccessful
  public OSMOverpassQuery allowBroaderPatternMatches()
  {
    this.useAltQueries = true;
    return this;
  }

  /** Sets the lookup class and its derived server and local timeouts. */
  public OSMOverpassQuery limits(Limits limits)
  {
    // A null argument throws NullPointerException, so the derived settings are never read from
    // null.
    this.limits = Objects.requireNonNull(limits);
    return this;
  }


  public OSMOverpassQuery useRateLimiterIfNeeded()
  {
    // Gives this query its own limiter, so a 429 here does not pause other queries.
    multiThreadedRateLimiter = new RateLimiter();
    return this;
  }

  public OSMOverpassQuery useRateLimiterIfNeeded(RateLimiter multiThreadedRateLimiter)
  {
    this.multiThreadedRateLimiter = multiThreadedRateLimiter;
    return this;
  }

  /** Fetches response data from OSM using the configured query limits. */
  public OSMOverpassResult fetch() throws IOException
  {
    return fetch(limits.lookupTimeout);
  }

  /** Fetches response data using the smaller of this query's budget and {@code remainingTime}. */
  public OSMOverpassResult fetch(Duration remainingTime) throws IOException
  {
    if(remainingTime.isZero() || remainingTime.isNegative())
    {
      throw OSMOverpassException.timeout(null);
    }
    // The smaller budget serves as both the whole-lookup and the per-request timeout, e.g. 20 s
    // remaining with LOCAL (35 s) gives 20 s for each.
    Duration allowance = remainingTime.compareTo(limits.lookupTimeout) < 0
        ? remainingTime : limits.lookupTimeout;
    return fetch(allowance, allowance);
  }

  // Fetch response data from OSM
  OSMOverpassResult fetch(Duration lookupTimeout, Duration requestTimeout) throws IOException
  {
    // One deadline covers every variant, server, pacer wait and expansion request in this lookup.
    long deadline = System.nanoTime() + lookupTimeout.toNanos();
    String seededExpansion = connectedRouteSeed == null ? null
        : connectedRoutesQuery(connectedRouteSeed);
    if(seededExpansion != null)
    {
      // A seeded lookup runs only the expansion query and never falls back to the name search.
      return fetchConnectedRoutes(connectedRouteSeed, seededExpansion, deadline, requestTimeout);
    }

    List<QueryVariant> queryPlan = buildQueryPlan();
    for(QueryVariant queryVariant : queryPlan)
    {
      for(int server = 0; server < overpass_server.length; server++)
      {
        try
        {
          // Null means the server finished with an empty elements array.
          JsonObject json = fetch(queryVariant.query(), server, deadline, requestTimeout);
          if(json == null)
          {
            // An empty reply counts as a real answer, so the other servers are not asked for this
            // variant.
            break; // No results; move on to the next query variant.
          }
          // Route-name candidates are searched outward for connected routes with
          // the same name before their shared topology is retrieved.
          json = expandConnectedRoutes(json, server, deadline, requestTimeout);
          return new OSMOverpassResult(json, filterTypes, searchCenter, enclosingCity);
        }
        catch(OSMOverpassException failure)
        {
          // Rate limiting, a non-retryable error, the last server or an expired deadline ends the
          // lookup; otherwise the loop tries the next server.
          if(failure.rateLimited() || !failure.retryable()
              || server + 1 == overpass_server.length || deadline - System.nanoTime() <= 0L)
          {
            throw failure;
          }
          // Used only in the log message.
          final String fallbackServerUrl = overpass_server[server + 1];
          log.info(() -> "OSM server lookup failed: " + failure.getMessage() + " Trying fallback server: " + fallbackServerUrl);
        }
      }
    }

    // Every variant came back empty, so the result carries null JSON.
    return new OSMOverpassResult(null, filterTypes, searchCenter, enclosingCity);
  }

  private OSMOverpassResult fetchConnectedRoutes(JsonObject selected, String query,
      long deadline, Duration requestTimeout) throws IOException
  {
    for(int server = 0; server < overpass_server.length; server++)
    {
      try
      {
        JsonObject connected = fetch(query, server, deadline, requestTimeout);
        if(connected == null)
        {
          // Unlike the main search, an empty reply here is retryable, so the next server is tried.
          throw new OSMOverpassException(OSMOverpassException.Kind.SERVER,
              "The server returned no geometry for the selected routes.", true, null);
        }
        return new OSMOverpassResult(combine(selected, connected), filterTypes,
            searchCenter, enclosingCity);
      }
      catch(OSMOverpassException failure)
      {
        if(failure.rateLimited() || !failure.retryable()
            || server + 1 == overpass_server.length || deadline - System.nanoTime() <= 0L)
        {
          throw failure;
        }
        final String fallbackServerUrl = overpass_server[server + 1];
        log.info(() -> "OSM server lookup failed: " + failure.getMessage()
            + " Trying fallback server: " + fallbackServerUrl);
      }
    }

    // Only reached when overpass_server is empty, since the final iteration either returns or
    // throws.
    throw new OSMOverpassException(OSMOverpassException.Kind.SERVER,
        "No OpenStreetMap Overpass server is configured.", false, null);
  }

  /**
   * Order: the exact-id initial query, exact-id alternates, the initial query with bbox, then
   * other alternates; e.g. spellings "X" and "123" with broader matches give wr(123) before
   * wr["name"="X"] and its regex forms.
   */
  private List<QueryVariant> buildQueryPlan()
  {
    var queryPlan = new ArrayList<QueryVariant>();
    // A second name in the union means the initial query is not a single id.
    boolean initialQueryIsExactId = name2 == null && isExactIdQuery(name);
    if(initialQueryIsExactId)
    {
      queryPlan.add(new QueryVariant(buildInitialQuery(), true));
    }
    if(useAltQueries)
    {
      // Exact IDs skip the bounding box, so they are tried first.
      for(String alternateQuery : queries)
      {
        if(isExactIdQuery(alternateQuery))
        {
          queryPlan.add(new QueryVariant(buildAlternateQuery(alternateQuery), true));
        }
      }
    }
    if(!initialQueryIsExactId)
    {
      queryPlan.add(new QueryVariant(buildInitialQuery(), false));
    }
    if(useAltQueries)
    {
      for(String alternateQuery : queries)
      {
        if(!isExactIdQuery(alternateQuery))
        {
          queryPlan.add(new QueryVariant(buildAlternateQuery(alternateQuery), false));
        }
      }
    }
    return queryPlan;
  }

  private String buildInitialQuery()
  {
    // For byId(42) with defaults this gives
    // "[out:json][timeout:180][maxsize:536870912];(wr(42););(._;>;);out;".
    return format + limits.querySettings + ";("
        + name + excludeBoundaries + filter + boundingBoxFor(name) + ";"
        + (name2 == null ? "" : name2 + excludeBoundaries + filter + boundingBoxFor(name2) + ";")
        + ");" + geometryQuery() + output + ";";
  }

  private String buildAlternateQuery(String alternateQuery)
  {
    // Alternates keep the bbox but not the boundary exclusion or type filter.
    return format + limits.querySettings + ";" + alternateQuery + boundingBoxFor(alternateQuery)
        + ";" + geometryQuery() + output + ";";
  }

  private String geometryQuery()
  {
    // With expansion on, ">>" recurses through all levels of members, not just one; with nodes
    // excluded nothing is added.
    if (includeConnectedRoutes && !includeNodes.isEmpty()) {
      return "(._;>>;);";
    }
    return includeNodes;
  }

  private JsonObject expandConnectedRoutes(JsonObject selected, int server,
      long deadline, Duration requestTimeout) throws IOException
  {
    String query = connectedRoutesQuery(selected);
    if(query == null)
    {
      // No named routes to expand.
      return selected;
    }

    // Wait the route-expansion gap for this server.
    requestPacer.deferRouteExpansion(overpass_server[server]);
    JsonObject connected = fetch(query, server, deadline, requestTimeout);
    if(connected == null)
    {
      throw new OSMOverpassException(OSMOverpassException.Kind.SERVER,
          "The server returned no geometry for the selected routes.", true, null);
    }
    return combine(selected, connected);
  }

  /**
   * Merges the two element lists, one entry per type and id.
   */
  private static JsonObject combine(JsonObject selected, JsonObject connected)
  {
    var elements = new LinkedHashMap<String, JsonObject>();
    for(JsonObject response : List.of(selected, connected))
    {
      for(JsonObject element : response.getJsonArray("elements").getValuesAs(JsonObject.class))
      {
        // A duplicate key keeps its first position but takes the later element, so connected data
        // replaces selected data; e.g. way:5 in both keeps the connected copy.
        elements.put(element.getString("type") + ":" + element.getJsonNumber("id"), element);
      }
    }

    var combined = Json.createArrayBuilder();
    elements.values().forEach(combined::add);
    // Other top-level fields are copied from the selected response, and only elements is replaced.
    return Json.createObjectBuilder(selected)
        .add("elements", combined)
        .build();
  }

  /** Builds a query for connected routes sharing a candidate's name. */
  private String connectedRoutesQuery(JsonObject selected)
  {
    // Returning null makes both callers skip expansion.
    if(!includeConnectedRoutes || includeNodes.isEmpty())
    {
      return null;
    }

    // Ways are grouped by route key plus normalized name so each group becomes one query block.
    record NamedRoute(String key, String name)
    {
    }
    var routes = new LinkedHashMap<NamedRoute, StringJoiner>();
    for(JsonObject element : selected.getJsonArray("elements").getValuesAs(JsonObject.class))
    {
      // Only ways can seed expansion; nodes and relations in the reply are ignored.
      if(!element.getString("type", "").equals("way"))
      {
        continue;
      }

      OSMOverpassResult.JSONTags tags = OSMOverpassResult.JSONTags.fromParent(element);
      String key = OSMOverpassSuggestor.routeKey(tags);
      String name = OSMRouteName.normalized(tags.optString("name"));
      // Ways without a route key or a name cannot be matched, so they are left out.
      if(!key.isEmpty() && !name.isEmpty())
      {
        // Ids of one group are joined with commas, e.g. ways 11 and 12 with the same key and name
        // give "11,12".
        routes.computeIfAbsent(new NamedRoute(key, name), namedRoute -> new StringJoiner(","))
            .add(element.getJsonNumber("id").toString());
      }
    }
    if(routes.isEmpty())
    {
      return null;
    }

    // Excludes area-like and water features and buildings so that only linear route ways are
    // followed.
    var areaFilter = "[area!=yes][!\"area:highway\"][place!=square]"
        + "[amenity!~\"^(parking|parking_space)$\"]"
        + "[waterway!=riverbank][natural!=water][!building][\"man_made\"!=bridge]";
    var geometry = new StringBuilder(format).append(limits.querySettings).append(";(");
    for(var route : routes.entrySet())
    {
      String candidates = "way(bn.junctions)[" + route.getKey().key() + "]" + areaFilter;
      // createValue(...).toString() gives the pattern as a double-quoted JSON string with escapes,
      // which is then used as the Overpass regex literal.
      String pattern = jakarta.json.Json.createValue(OSMRouteName.pattern(route.getKey().name()))
          .toString();
      // The Overpass complete block repeats until the set stops growing: each pass takes the nodes
      // of the current ways as junctions, then adds ways through them with the route key whose
      // name matches case-insensitively, or that are bridges or tunnels.
      geometry.append("way(id:").append(route.getValue()).append(");complete {")
          .append("node(w)->.junctions;(")
          .append(candidates).append("[name~").append(pattern).append(",i];")
          .append(candidates).append("(if:(t[\"bridge\"]!=\"\" && t[\"bridge\"]!=\"no\")")
          .append(" || (t[\"tunnel\"]!=\"\" && t[\"tunnel\"]!=\"no\")")
          .append("););}");
    }
    // After the union, only the plain recursion and output are added, not ">>".
    return geometry.append(");").append(includeNodes).append(output).append(';').toString();
  }

  private String boundingBoxFor(String queryName)
  {
    // An exact OSM id identifies a specific element; a map-view bbox would make
    // it disappear unless that element crossed the viewport.
    return isExactIdQuery(queryName) ? "" : bbox;
  }

  private static boolean isExactIdQuery(String queryName)
  {
    // For example "wr(42)" is accepted, while "wr()", "wr(4a)" and "way(42)" are not.
    if(!queryName.startsWith("wr(") || !queryName.endsWith(")"))
    {
      return false;
    }

    String value = queryName.substring("wr(".length(), queryName.length() - 1);
    return !value.isEmpty() && value.chars().allMatch(Character::isDigit);
  }

  /**
   * Sends a query to the given server
   *
   * @param query The given query
   * @param server The index of the given server
   * @return The response of the server as a JSON object
   * @throws IOException if the request fails.
   */
  private JsonObject fetch(String query, int server, long deadline, Duration requestTimeout)
      throws IOException
  {
    // The limiter pause and timestamp come before the pacer, so a 429 pause is counted from this
    // attempt.
    if(multiThreadedRateLimiter != null)
    {
      multiThreadedRateLimiter.pauseIfActive(deadline);
      multiThreadedRateLimiter.recordQueryTime();
    }

    // Wait for this server's turn before sending the query.
    String serverUrl = overpass_server[server];
    // Keeps one pacer for both awaitTurn and completed even if the static field is reassigned
    // meanwhile.
    OSMRequestPacer pacer = requestPacer;
    pacer.awaitTurn(serverUrl, deadline);
    long startedNanos = System.nanoTime();
    try
    {
      return sendQuery(query, serverUrl, deadline, requestTimeout, pacer);
    }
    finally
    {
      // Runs even when sending fails, so the pacer records every request it allowed.
      pacer.completed(serverUrl, startedNanos);
    }
  }

  private JsonObject sendQuery(String query, String serverUrl, long deadline,
      Duration requestTimeout, OSMRequestPacer pacer) throws IOException
  {
    // Per-request time is capped by what remains of the lookup; remainingNanos throws first if
    // that is already spent or the thread was interrupted.
    long timeout = Math.min(remainingNanos(deadline), requestTimeout.toNanos());
    var request = HttpRequest.newBuilder(URI.create(serverUrl))
        .timeout(Duration.ofNanos(timeout))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .header("User-Agent", USER_AGENT)
        .POST(HttpRequest.BodyPublishers.ofString(
            "data=" + URLEncoder.encode(query, StandardCharsets.UTF_8)))
        .build();

    // Logs the full query text before it is URL-encoded.
    log.info(() -> "Making OSM query: POST " + serverUrl + " :: data=" + query);
    // Sent asynchronously so the wait below can be bounded by the deadline and cancelled.
    CompletableFuture<HttpResponse<String>> pending = HTTP_CLIENT.sendAsync(request,
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    try
    {
      HttpResponse<String> response =
          pending.get(Math.min(timeout, remainingNanos(deadline)), TimeUnit.NANOSECONDS);
      int status = response.statusCode();
      // Both statuses make the pacer defer this server, passing Retry-After or null when the
      // header is absent.
      if(status == 429 || status == 406)
      {
        pacer.defer(serverUrl, response.headers().firstValue("Retry-After").orElse(null));
      }
      // Only 429 escalates the shared limiter, and the time is recorded again so the longer pause
      // starts now.
      if(status == 429 && multiThreadedRateLimiter != null)
      {
        multiThreadedRateLimiter.activate();
        multiThreadedRateLimiter.recordQueryTime();
      }
      if(status == 429 || status == 406)
      {
        // Rate-limited failures are rethrown by both fetch loops without trying another server.
        throw OSMOverpassException.rateLimited(status, null);
      }
      if(status != 200)
      {
        // Only 408 and 5xx are retryable, e.g. a 404 ends the lookup at once.
        throw new OSMOverpassException(OSMOverpassException.Kind.SERVER,
            "The server returned HTTP " + status + ".", status == 408 || status >= 500, null);
      }

      JsonObject json;
      try(JsonReader reader = Json.createReader(new StringReader(response.body())))
      {
        json = reader.readObject();
      }
      catch(JsonException | IllegalStateException invalid)
      {
        throw new OSMOverpassException(OSMOverpassException.Kind.SERVER,
            "The server returned an invalid response.", true, invalid);
      }
      // A remark field or a missing or non-array elements field means the query did not finish, so
      // it is retryable.
      if(json.containsKey("remark") || !json.containsKey("elements")
          || !(json.get("elements") instanceof JsonArray))
      {
        throw new OSMOverpassException(OSMOverpassException.Kind.SERVER,
            "The server could not finish the query or returned incomplete data.", true, null);
      }

      // Distinguish a completed empty response from an exhausted lookup budget.
      remainingNanos(deadline);
      // Null tells callers the query finished with no elements.
      return json.getJsonArray("elements").isEmpty() ? null : json;
    }
    catch(TimeoutException timeoutFailure)
    {
      throw OSMOverpassException.timeout(timeoutFailure);
    }
    catch(InterruptedException interrupted)
    {
      // Restores the interrupt flag so callers can still see the cancellation.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("OpenStreetMap lookup cancelled");
    }
    catch(ExecutionException failed)
    {
      Throwable cause = failed.getCause();
      // Transport failures keep an IOException cause as is and wrap any other cause.
      throw OSMOverpassException.transport(cause instanceof IOException ioe
          ? ioe : new IOException(cause));
    }
    finally
    {
      // Cancel a request that is still pending after a timeout or failure.
      if(!pending.isDone())
      {
        pending.cancel(true);
      }
    }
  }

  static long remainingNanos(long deadline) throws IOException
  {
    // Interruption is checked before the clock, so a cancelled thread reports cancellation even
    // with time left.
    if(Thread.currentThread().isInterrupted())
    {
      throw new InterruptedIOException("OpenStreetMap lookup cancelled");
    }
    long remaining = deadline - System.nanoTime();
    if(remaining <= 0L)
    {
      throw OSMOverpassException.timeout(null);
    }
    return remaining;
  }

  private record QueryVariant(String query, boolean exactId)
  {
  }

  /**
   * A class to keep track of when the last query was made and rate limit if OSM server asks
   */
  public static class RateLimiter
  {
    /**
     * Pause in milliseconds between queries while active.
     */
    long pauseTime;
    /**
     * System.nanoTime of the last recorded query; pauses are measured from it.
     */
    long lastquery;
    boolean isActive;
    /**
     * Both the starting pause and the step added by each later activation.
     */
    static long initialPauseTime = 1000l;

    public RateLimiter()
    {
      this.pauseTime = initialPauseTime;
      this.lastquery = 0;
      this.isActive = false;
    }

    public synchronized void recordQueryTime()
    {
      this.lastquery = System.nanoTime();
    }

    /**
     * Activates the rate limiter if it is inactive.
     * If the rate limiter is already active its pause time is increased.
     */
    public synchronized void activate()
    {
      // The first 429 activates with 1000 ms; later ones add 1000 ms each, giving 2000 ms, then
      // 3000 ms.
      if(isActive)
      {
        pauseTime += initialPauseTime;
        log.warning(() -> "OSM Query rate limiter pause time has been increased to " + pauseTime + " milliseconds.");
      }
      else
      {
        isActive = true;
        log.warning(() -> "OSM Query rate limiter has been activated with a pause time of " + pauseTime + " milliseconds.");
      }
    }

    public synchronized void pauseIfActive()
    {
      try
      {
        // Uses the AREA budget of 210 s as its deadline; on interruption the flag stays set when
        // the exception is swallowed.
        pauseIfActive(System.nanoTime() + Limits.AREA.lookupTimeout.toNanos());
      }
      catch(IOException ignored)
      {
        // A timeout or interruption simply ends the pause.
      }
    }

    synchronized void pauseIfActive(long deadline) throws IOException
    {
      if(!isActive)
      {
        return;
      }

      long pauseTimeNanos = TimeUnit.MILLISECONDS.toNanos(pauseTime);
      long remainingNanos = lastquery + pauseTimeNanos - System.nanoTime();
      // Object.wait releases the monitor, so other threads can record or activate meanwhile; the
      // remainder is recomputed because a wake may come early or lastquery may move.
      while(remainingNanos > 0L)
      {
        // Never waits past the lookup deadline; remainingNanos throws once the deadline has
        // passed.
        long waitNanos = Math.min(
            remainingNanos, OSMOverpassQuery.remainingNanos(deadline));
        // Object.wait takes milliseconds plus extra nanoseconds, e.g. 1,500,250,000 ns splits into
        // 1500 ms and 250,000 ns; the remainder stays under one million, so it fits in an int.
        long remainingMillis = TimeUnit.NANOSECONDS.toMillis(waitNanos);
        int remainingNanoseconds = (int)(waitNanos
            - TimeUnit.MILLISECONDS.toNanos(remainingMillis));
        try
        {
          this.wait(remainingMillis, remainingNanoseconds);
        }
        catch(InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("OpenStreetMap lookup cancelled");
        }
        remainingNanos = lastquery + pauseTimeNanos - System.nanoTime();
      }
    }
  }
}
