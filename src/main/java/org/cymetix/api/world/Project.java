package org.cymetix.api.world;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONException;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;

/**
 * A persistent group of project tasks to create factoids for a given world.
 * One object will handle all caching of its own sub-properties whose access either requires extra WebAPI calls
 * or extra read operations from local disk.  Practically, accessors like
 * getRemoteDataSources() and getLocalDataSources() can be called multiple times, but should only involve one disk or
 * web access for populating the cache and rely on the cache for all other calls.
 */
public class Project
{
	private static Logger log = Logger.getLogger(Project.class.getSimpleName());
	
	
	/**
	 * Title and id are required and throw if absent. Other text fields default to "", so they are
	 * never null here.
	 */
	public Project(World world, JsonObject json) throws JSONException
	{
		this.world = world;
		
		title = json.getString("title");
		description = json.getString("description","");
		taskdescription = json.getString("taskdescription", "");
		tags = json.getString("tags", "");
		id = json.getInt("id");
		
		// Bounds are read only when a non-null north latitude is present. Then both date strings
		// are required, and any other missing bound stays NaN. Without it, all bounds keep their
		// defaults and isBounded() is false.
		if (json.containsKey("boundsNorthLatitude") && !json.isNull("boundsNorthLatitude"))
		{
			// Degrees in JSON, radians in the fields.
			northLatitude = Optional.ofNullable((JsonNumber)json.get("boundsNorthLatitude")).map(JsonNumber::doubleValue).map(v -> Math.toRadians(v)).orElse(Double.NaN);
			southLatitude = Optional.ofNullable((JsonNumber)json.get("boundsSouthLatitude")).map(JsonNumber::doubleValue).map(v -> Math.toRadians(v)).orElse(Double.NaN);
			eastLongitude = Optional.ofNullable((JsonNumber)json.get("boundsEastLongitude")).map(JsonNumber::doubleValue).map(v -> Math.toRadians(v)).orElse(Double.NaN);
			westLongitude = Optional.ofNullable((JsonNumber)json.get("boundsWestLongitude")).map(JsonNumber::doubleValue).map(v -> Math.toRadians(v)).orElse(Double.NaN);
			beginDate = CalendarDate.fromString2(json.getString("boundsStartDate"));
			endDate = CalendarDate.fromString2(json.getString("boundsEndDate"));
		}
	}


	private String title = null;

	/**
	 * Gets the title of the project
	 * @return title of the project
	 */
	public String getTitle() {
		return title;
	}	
	
	
	/**
	 * Gets the Project object's ID assigned by our database
	 * @return the object's ID
	 */
	public int getID()
	{
		return id;
	}

	
	/**
	 * Returns the Project's description. May be NULL.
	 */
	public String getDescription()
	{
		return description;
	}
	
	
	public String getTaskDescription()
	{
		return taskdescription;
	}
	
	
	/**
	 * Gets the Project's tags.  Tags is a space separated list of descriptors.
	 * May be NULL.
	 */
	public String getTags()
	{
		return tags;
	}
	
	
	/**
	 * Returns true if the specified tag is in the object's tag list.
	 */
	public boolean hasTag(String tag)
	{
		// The tag must be non-null. An empty tag matches every project, and matching is by
		// case-insensitive substring.
		return tags.toLowerCase().contains(tag.toLowerCase());
	}
	
	
	public static final BufferedImage DEFAULTICON = Source.getIcon("/org/cymetix/manager/palette/iconset1/project.png");
	/**
	 * Static, so every Project shares one icon.
	 */
	private static BufferedImage icon = DEFAULTICON;
	public BufferedImage getIcon()
	{
		return icon;
	}

	private BufferedImage thumbnail = null;
	@Deprecated
	public BufferedImage getThumbnail()
	{
		if (thumbnail == null)
		{
			// The callback fills the field later, so this returns null until a download finishes,
			// and each call before then starts another request.
			WebSite.getProjectThumbnailImage(this.getID(), (id, i) -> {thumbnail =i;});
		}
		return thumbnail;	
	}
	
	
	// Attributes
	private World world = null;  // The world this project is associated with
	private String description = "";
	private String taskdescription = "";
	private String tags = "";
	private int id = -1; // Database ID
	private CalendarDate openDate = CalendarDate.NOW;  // When it opens to the public
	private CalendarDate closedDate = CalendarDate.NOW;    // When it's shut down to the public
	
	private double northLatitude = Double.NaN;
	private double southLatitude = Double.NaN;
	private double eastLongitude = Double.NaN;
	private double westLongitude = Double.NaN;
	private CalendarDate beginDate = CalendarDate.FIRSTDATE;
	private CalendarDate endDate = CalendarDate.LASTDATE;
	
	public double getBoundsNorthLatitude() { return northLatitude; }
	public double getBoundsSouthLatitude() { return southLatitude; }
	public double getBoundsWestLongitude() { return westLongitude; }
	public double getBoundsEastLongitude() { return eastLongitude; }
	/**
	 * Argument order is west, east, north, south.
	 */
	public CoordinateBounds getBounds()
	{
		return new CoordinateBounds(westLongitude, eastLongitude, northLatitude, southLatitude);
	}
	
	public Coordinate getCenter()
	{
		// Midpoint of the radian bounds; north 0.6 and south 0.4 give latitude 0.5. NaN bounds
		// give a NaN center.
		return new Coordinate((northLatitude + southLatitude)/2, (eastLongitude + westLongitude)/2);
	}
	
	public CalendarDate getBeginDate()
	{
		return beginDate;
	}
	
	public CalendarDate getEndDate()
	{
		return endDate;
	}
	

	public DisplayPositionAction toAction(Rectangle windowForComputingBestZoom)
	{
		// Radian span per window pixel, padded 25% horizontally and 35% vertically; the larger
		// axis wins. For 0.2 rad across 800 px: 0.2/800*1.25 = 0.0003125; 0.1 rad over 600 px
		// gives 0.000225, so 0.0003125 is used.
		double best_fit_zoom = Math.max(
				 // Convert from range-of-coordinates to window-dimension-pixels
				  Math.abs(this.getBoundsEastLongitude() - this.getBoundsWestLongitude()) / windowForComputingBestZoom.getWidth() * 1.25,
				  Math.abs(this.getBoundsNorthLatitude() - this.getBoundsSouthLatitude()) / windowForComputingBestZoom.getHeight() * 1.35);
		// The floor keeps zero-size bounds from giving zoom 0. NaN bounds pass through unchanged,
		// since NaN <= 1e-05 is false.
		if (best_fit_zoom <= 1e-05)
			best_fit_zoom = 1e-05;
		
		DisplayPositionAction dpa = new DisplayPositionAction(this.getCenter());
		dpa.setGoalCalendarDate(this.getBeginDate());
		dpa.setGoalZoom(best_fit_zoom);
		return dpa;
	}
	
	/**
	 * Checks the latitude, longitude, and time bounds to see if
	 * they are set to non-default values.  Any default values in
	 * bounds imply that the bounds are not set to any purposeful limits.
	 * @return
	 */
	public boolean isBounded()
	{
		// Dates are compared by identity with the default constants, so only the unset defaults
		// count as unbounded.
		if (Double.isNaN(northLatitude)
			|| Double.isNaN(southLatitude))
			return false;
		if (Double.isNaN(eastLongitude)
			|| Double.isNaN(westLongitude))
			return false;
		if (beginDate == CalendarDate.FIRSTDATE
			|| endDate == CalendarDate.LASTDATE)
			return false;
		return true;
	}
	
	/**
	 * Checks if the given date falls within the Project's date bounds
	 * @param date
	 * @return - True if the date falls within the Project's date bounds
	 */
	public boolean isInBounds(CalendarDate date)
	{
		// Both ends are inclusive.
		if (   (date.after(this.getBeginDate()) 
				&& date.before(this.getEndDate()))
			|| date.equals(this.getBeginDate())
			|| date.equals(this.getEndDate())
				)
			return true;
		else
			return false;
	}
	
	/**
	 * The executor used for creating threads.
	 */
	Executor executor = Executors.newVirtualThreadPerTaskExecutor();;
	
	private ArrayList<Tutorial> tutorials = null;
	
	/**
	 * Asynchronously returns tutorial objects associated with
	 * this project.  If the tutorial objects are already retrieved,
	 * then the completablefuture will be complete.
	 */
	public CompletableFuture<ArrayList<Tutorial>> getTutorials()
	{
		// There is no lock: calls made before the first fetch finishes each fetch again. A null
		// server reply leaves the cache null and completes the future with null. A connection
		// failure completes the future exceptionally.
		if (tutorials == null)
			return CompletableFuture.supplyAsync(() ->
			{
				try
				{
					JsonArray json = WebSite.getDataService().getJsonArray("project/" + id + "/tutorial");
			        if (json != null)
			        {
				        ArrayList<Tutorial> candidates = new ArrayList<Tutorial>();
				        for (int i = 0 ; i < json.size() ; i++)
				        {
				            JsonObject ti_json = json.getJsonObject(i);
				            candidates.add(new Tutorial(this, ti_json, world));
				        }
				        // The cache is set only after every item parsed, so a failing Tutorial
				        // leaves it empty for a retry.
				        tutorials = candidates;
			        }
			        return tutorials;
				}
				catch(IOException ex_failedToConnectToWebServer)
				{
					ex_failedToConnectToWebServer.printStackTrace();
					throw new UncheckedIOException(ex_failedToConnectToWebServer);
				}
			}, executor);
		else
			return CompletableFuture.completedFuture(tutorials);
	}

	
	private ArrayList<ProjectTaskItem> taskitems = null;
	
	/**
	 * Asynchronously returns list of task items associated with
	 * this project.  If the task items are already cached
	 * locally, then the completablefuture will be complete.
	 */
	public CompletableFuture<ArrayList<ProjectTaskItem>> getTaskItems()
	{
		// Same caching and failure rules as getTutorials.
		if (taskitems == null)
			return CompletableFuture.supplyAsync(() -> 
			{
				try
				{
					JsonArray json = WebSite.getDataService().getJsonArray("project/" + id + "/item");
			        if (json != null)
			        {
				        ArrayList<ProjectTaskItem> candidates = new ArrayList<ProjectTaskItem>();
				        for (int i = 0 ; i < json.size() ; i++)
				        {
				            JsonObject ti_json = json.getJsonObject(i);
				            candidates.add(new ProjectTaskItem(ti_json));
				        }
				        taskitems = candidates;
			        }
			        return taskitems;
				}
				catch(IOException ex_failedToConnectToWebServer)
				{
					ex_failedToConnectToWebServer.printStackTrace();
					throw new UncheckedIOException(ex_failedToConnectToWebServer);
				}
			}, executor);			
		else
			return CompletableFuture.completedFuture(taskitems);
	}

	
	/**
	 * Remote data sources fetched from the web site, cached together with the world they were loaded for.
	 */
	private ArrayList<DataSource> datasources = null;
	private World dataSourceWorld = null;
	
	
	/**
	 * Asynchronously returns remote data sources associated
	 * with this project.  If the data sources are already
	 * cached locally for the current world, then the completablefuture will be
	 * complete.
	 */
	public CompletableFuture<ArrayList<DataSource>> getRemoteDataSources()
	{
		log.info("Project.getRemoteDataSources() for [%s]".formatted(title));

		// The world is captured now, so the async task caches under the world that asked, even if
		// the current world changes meanwhile.
		World receivingWorld = Directory.getCurrentWorld();
		// The cache is valid only for the same World instance, compared by reference.
		if (datasources != null && dataSourceWorld == receivingWorld)
		{
			log.info("DS list already exists with " + datasources.size() + " sources.");
			return CompletableFuture.completedFuture(datasources);
		}
		
		log.info("DS list is empty. Reloading it.");
		return CompletableFuture.supplyAsync(() ->
		{
			try
			{
				log.info("Calling RR website for remote DS list.");
				JsonArray json = WebSite.getDataService().getJsonArray("project/" + id + "/datasource");
				// Unlike getTutorials, a null reply is a failure, not a cached null.
				if ( json == null)
				{
					throw new IOException("Result from server call was a null JSON object.");
				}
				log.info("Received DS list from RR website");
				
				ArrayList<DataSource> candidates = new ArrayList<DataSource>();
				for (int i = 0 ; i < json.size() ; i++)
				{
					// A bad entry is logged and skipped; the rest of the list is still cached.
					try
					{
						log.info("Converting JSON for DS");
						DataSource ds = dataSourceFromWebJSON(receivingWorld,json.getJsonObject(i));
						ds.name();
						log.info("Converted JSON for DS [%s]".formatted(ds.name()));
						candidates.add(ds);
					}
					catch (Exception ex)
					{
						log.severe(ex.getMessage());
						ex.printStackTrace();
					}
				}
				datasources = candidates;
				dataSourceWorld = receivingWorld;
				log.info("Successfully received and processed the full DS list from RR website. Now caching the list.");
				return candidates;
			}
			catch(IOException ex_failedToConnectToWebServer)
			{
				log.severe(ex_failedToConnectToWebServer.getMessage());
				ex_failedToConnectToWebServer.printStackTrace();
				// Failure clears the list, so the next call reloads whatever the world.
				datasources = null;
				throw new UncheckedIOException(ex_failedToConnectToWebServer);
			}
		}, executor);
	}
	
	/**
	 * Clears any locally cached datasource list for this world
	 */
	public void clearRemoteDataSourceCache()
	{
		if (datasources != null)
			log.info("Clearing cached DS list with " + datasources.size() + " sources.");
		else
			log.info("Clearing cached DS list that is already empty.");
			
		this.datasources = null;
		this.dataSourceWorld = null;
	}

	
	/**
	 * Local data sources hosted on the local drive.
	 */
	private ArrayList<DataSource> localimages = null;
	
	/**
	 * Returns local data sources associated
	 * with this project.  If the local list is already
	 * cached, then the cached list is returned.
	 */
	public ArrayList<DataSource> getLocalDataSources()
	{
		// Starts empty and lives only in memory; addLocalDataSource appends to this same list.
		if (localimages == null)
			try
			{
				// TODO:  Need a LocalImage record type?
				localimages = new ArrayList<DataSource>();
			}
			catch (Exception ex_failedToAccessLocalDisk)
			{
				localimages = null;
				return new ArrayList<DataSource>();
			}
		return localimages;
	}
	
	
	public void addLocalDataSource(DataSource datasource)
	{
		getLocalDataSources().add(datasource);
	}
	
	
	/**
	 * @return true if the given factoid's object and date falls inside this
	 * project's space/time bounds.  Returns false otherwise.
	 */
	public boolean isFactoidInProject(Factoid f)
	{
		if (f == null)
			return false;
		
		// The date range is inclusive, like isInBounds; a null date is never inside.
		if (   f.date == null
			|| f.date.before(beginDate)
			|| f.date.after(endDate))
			return false;
		
		// Does the object exists at that date
		RRObject o = RRObject.all(f.object);
		if (o == null)
			return false;
		
		// Does the object have a valid coordinate at that date?
		Coordinate c = o.stateOn(f.date).coordinate();
		// Coordinate.NOWHERE is matched by identity.
		if (c == null || c == Coordinate.NOWHERE)
			return false;
		
		// Is the valid coordinate within the project's space bounds?
		if (!this.getBounds().contains(c))
			return false;
		
		return true;
	}
	
	
	@Override
	public String toString()
	{
		return "Project: " + title;
	}
	
	
	/**
	 * This factory method should be used wherever we produce DataSource records directly from our web
	 * db JSON.  It will ensure we always consistently access the current web JSON format and convert
	 * it to the internal format needed by the DataSource class.
	 * <p>
	 * This factory's format is intended to follow the web database and the 
	 * object factory will extract the data elements as needed to create appropriate
	 * objects following the DataSource specification.
	 *
	 */
	static DataSource dataSourceFromWebJSON(World receivingWorld, JsonObject json) throws java.io.IOException, ProposalException
	{		
		// Only sources needing a user citation, with a non-blank cite, touch the shared database.
		// An existing citation with the same key replaces the source's own. A new one is written
		// to file and then added, and only for non-baseline worlds. If the write throws, the
		// citation is not added and the caller skips this source.
		DataSource dataSource = DataSource.fromSummaryJSON(convertJSONfromWebDStoAppDS(json));
		
		// Merge the citation into our local set of citations
		Citation citation = dataSource.cite();
		if (dataSource instanceof DataSource.ThatRequiresUserCitation citedSource)
			if (citation != null && citation.cite != null && !citation.cite.isBlank())
			{
				CitationDatabase citations = receivingWorld.citationDatabase();
				synchronized (citations) // prevents us from processing the same citation at the same time if one is shared between sources.
				{
					Citation existing = citations.get(citation.cite);
					if (existing != null)
						citedSource.cite(existing);
					else if (!receivingWorld.isBaseline())
					{
						receivingWorld.persistence().myFactoidsXMLFile().writeCitation(citation);
						citations.add(citation);
					}
				}
			}
		
		return dataSource;
	}
	
	
	/**
	 * Converts JSON coming back from the web site to the DataSource JSON format used in our factory
	 */
	public static JsonObject convertJSONfromWebDStoAppDS(JsonObject json_web)
	{		
		JsonObject metadata = Json.createObjectBuilder().build();
		// Metadata may be an object or a string holding JSON. Unparsable text throws
		// JsonException, which is not caught here.
		if (json_web.containsKey("metadata") && !json_web.isNull("metadata"))
		{
			if (json_web.get("metadata") instanceof JsonObject mo)
				metadata = mo;
			else
				metadata = Json.createReader(new StringReader(json_web.getString("metadata"))).readObject();
		}
		JsonObjectBuilder projectMetadata = metadata.containsKey("project") && metadata.get("project") instanceof JsonObject
			? Json.createObjectBuilder(metadata.getJsonObject("project"))
			: Json.createObjectBuilder();

		// "projectid" wins over "projectId"; both are stored as "projectid" in metadata.project,
		// overriding any value there. For {"id":7,"projectId":3} the result is
		// {"project":{"projectid":3,"datasourceid":7}}.
		if (json_web.containsKey("projectid") && !json_web.isNull("projectid"))
			projectMetadata.add("projectid", json_web.getInt("projectid"));
		else if (json_web.containsKey("projectId") && !json_web.isNull("projectId"))
			projectMetadata.add("projectid", json_web.getInt("projectId"));

		if (json_web.containsKey("id") && !json_web.isNull("id"))
			projectMetadata.add("datasourceid", json_web.getInt("id"));
		
		metadata = Json.createObjectBuilder(metadata).add("project", projectMetadata).build();
		
		// When converting to the internal JSON format, always include our metadata
		// from the system even if the system doesn't end up using it in this case
		JsonObjectBuilder appJSON = Json.createObjectBuilder(json_web).add("metadata", metadata);

		// If the web JSON is using a null to represent defaulting, but our dataSource level JSON-factory
		// uses the presence-or-absence of that node to represent defaulting, then delete the node
		// from the JSON so that it will be defaulted instead of set to null.
		if (json_web.get("name") == JsonValue.NULL)
			appJSON.remove("name");
		// metadata.name is the fallback only when the web name is absent or null, and only if it
		// is a string.
		if (!json_web.containsKey("name") || json_web.isNull("name"))
			if (metadata.get("name") instanceof JsonString name)
				appJSON.add("name", name.getString());
		if (json_web.get("description") == JsonValue.NULL)
			appJSON.remove("description");

		// An object citation passes through unchanged. A string is parsed into an object; blank or
		// unparsable text drops the citation, unparsable text with a warning.
		if (json_web.get("citation") == JsonValue.NULL)
			appJSON.remove("citation");
		else if (json_web.get("citation") instanceof JsonString citation)
		{
			// The citation we receive is formatted as a JSONString inside a JSONObject and needs to
			// be broken out into an inner JSONObject before being modeled by the DataSource parser
			appJSON.remove("citation");
			if (!citation.getString().isBlank())
				try (JsonReader reader = Json.createReader(new StringReader(citation.getString())))
				{
					appJSON.add("citation", reader.readObject());
				}
				catch (JsonException ex)
				{
					log.warning("Could not read the project's datasource citation: " + ex.getMessage());
				}
		}
		
		return appJSON.build();
	}
	
}
