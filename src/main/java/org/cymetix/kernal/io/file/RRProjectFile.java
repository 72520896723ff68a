/*
 * Reads a .rrproject file once, parsing it as JSON when constructed, and interprets its keys on
 * demand. Except world(), every accessor re-reads its key on each call, and none of them fails
 * when the key is missing. Data source and tutorial entries are converted from org.json to
 * jakarta.json by a text round trip before being passed on. world() is resolved once and cached,
 * and tutorial() runs in that world.
 */
package org.cymetix.kernal.io.file;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.world.Tutorial;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

/**
 * A .rrproject file, a JSON object that opens a project, a tutorial or map data; every key is
 * optional:
 * <pre>
 * { "world": "name of the world to open",
 *   "projectid": 12,
 *   "projecttitle": "title of the web project",
 *   "layer": a data source summary of an image to lay on the map,
 *   "datasources": [ data source summaries ],
 *   "displayposition": "#1/1/1900&amp;40.0,-75.0&amp;zoom=5",
 *   "tutorial": [ tutorial steps ] }
 * </pre>
 * The data source summaries are those of {@link DataSource#toSummaryJSON()}.
 */
public class RRProjectFile
{
    private final String filename;
    private final JSONObject json;
    /**
     * Null means the world has not been looked up yet. After the first call this holds the result,
     * which may be empty.
     */
    private Optional<World> world = null;

    public RRProjectFile(String filename)
    throws IOException, JSONException
    {
        this.filename = filename;
        // The whole file is read and parsed here; content that is not a JSON object throws
        // JSONException.
        this.json = new JSONObject(IOUtilities.loadFileAsString(new Source(filename)));
    }

    public String filename()
    {
        return filename;
    }

    /**
     * The named world: the known world of that name, else a new world.
     */
    public synchronized Optional<World> world()
    {
        // The lookup, and any new World it makes, happens only once because the method is
        // synchronized and the result is cached, even when empty.
        if (world == null)
        {
            // optString with a null default gives null when the key is missing, which leaves the
            // Optional empty. A known world of that name is used first. Otherwise a new World is
            // made, and an IOException from that makes the result empty.
            world = Optional.ofNullable(json.optString("world", null))
                    .flatMap(name -> Directory.getWorldForName(name).or(() ->
                    {
                        try { return Optional.of(new World(name)); }
                        catch (IOException ioe) { return Optional.empty(); }
                    }));
        }
        return world;
    }

    public Optional<Integer> projectid()
    {
        // A projectid that is not a number throws JSONException rather than returning empty.
        return json.has("projectid") ? Optional.of(json.getInt("projectid")) : Optional.empty();
    }

    public Optional<String> projecttitle()
    {
        return Optional.ofNullable(json.optString("projecttitle", null));
    }

    /**
     * The image laid on the map, when the file names one that can be georectified.
     */
    public Optional<GeorectifiableLayer> layer()
    throws IOException
    {
        // A missing key or a value that is not an object gives an empty result.
        JSONObject json_layer = json.optJSONObject("layer");
        if (json_layer == null)
            return Optional.empty();

        try
        {
            // An empty result here means either that the source cannot make a layer or that its
            // layer is not georectifiable; MissingDataException becomes an IOException carrying
            // the same message.
            if (DataSource.fromSummaryJSON(toJsonObject(json_layer)) instanceof DataSource.ThatCanCreateALayer ds
                    && ds.toLayer() instanceof GeorectifiableLayer image)
                return Optional.of(image);
        }
        catch (DataSource.MissingDataException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return Optional.empty();
    }

    public List<DataSource> datasources()
    {
        ArrayList<DataSource> list = new ArrayList<>();
        JSONArray json_datasources = json.optJSONArray("datasources");
        if (json_datasources != null)
        {
            for (int i = 0; i < json_datasources.length(); i++)
            {
                // Unlike RRWorldFile.layers, nothing is caught here, so one bad entry or a
                // non-object item fails the whole call.
                list.add(DataSource.fromSummaryJSON(toJsonObject(json_datasources.getJSONObject(i))));
            }
        }
        return list;
    }

    /**
     * The tutorial, run in the file's world, or in the current world when the file names none.
     */
    public Optional<Tutorial> tutorial()
    {
        JSONArray json_steps = json.optJSONArray("tutorial");
        if (json_steps == null)
            return Optional.empty();

        // The steps go through their JSON text to become a jakarta JsonArray for Tutorial.
        JsonArray steps = Json.createReader(new StringReader(json_steps.toString())).readArray();
        // world() may make a new World here when the named one is not known.
        return Optional.of(new Tutorial(steps, world().orElse(Directory.getCurrentWorld())));
    }

    public Optional<DisplayPositionAction> dpa()
    {
        // When the key is missing, fromURLQuery receives null, and a null result becomes empty.
        return Optional.ofNullable(DisplayPositionAction.fromURLQuery(json.optString("displayposition", null)));
    }

    private static JsonObject toJsonObject(JSONObject json)
    {
        // The object is written out as text and parsed back into a jakarta JsonObject.
        return Json.createReader(new StringReader(json.toString())).readObject();
    }
}
