/*
 * Holds a world's .rrworld file in memory: the name, an optional project title, raw layer entries
 * and parsed data sources. A constructor fills the fields from the file. Changes then go only to
 * memory through synchronized methods until write() rebuilds the whole JSON object and overwrites
 * the file. Layers stay as the JSON that was read and are turned into Layer objects on each
 * layers() call. Data sources are parsed once and serialized back on each write.
 */
package org.cymetix.kernal.io.file;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.world.Project;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.JsonUtilities;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.project.ProjectAssistant;

/**
 * The .rrworld file of a world, a JSON object kept in the world's folder:
 * <pre>
 * { "world": "name of the world",
 *   "project": "title of the web project this world works on",   (optional)
 *   "layers": [ data source summaries of map layers ],
 *   "datasources": [ data source summaries ] }
 * </pre>
 * The data source summaries are those of {@link DataSource#toSummaryJSON()}.
 */
public class RRWorldFile
{
    private static final Logger log = Logger.getLogger(RRWorldFile.class.getName());

    private final Source source;
    /**
     * In the World constructor, an existing file's "world" key replaces the name taken from the
     * World.
     */
    private String worldname;
    private Optional<String> projecttitle = Optional.empty();
    /**
     * Nothing shown here changes these entries after reading, so write() saves them as they were
     * read.
     */
    private JSONArray layers = new JSONArray();
    /**
     * Order is kept and saved by write(). addDataSource, the only adder shown, keeps out entries
     * equal to one already held.
     */
    private final ArrayList<DataSource> datasources = new ArrayList<>();

    /**
     * Reads a .rrworld file.
     */
    public RRWorldFile(Source source)
    throws IOException, JSONException
    {
        this.source = source;
        // A file without a "world" key fails here with JSONException.
        read(new JSONObject(IOUtilities.loadFileAsString(source)));
    }

    /**
     * The world's own .rrworld file, in its folder and named after it. A world without one starts
     * with an empty file, written on the first write().
     */
    public RRWorldFile(World world)
    throws IOException, JSONException
    {
        // The file name is the world's name plus ".rrworld", appended to the world's persistence
        // source.
        this.source = new Source(world.persistence().source() + world.name() + ".rrworld");
        this.worldname = world.name();

        // With no file, the title stays empty and both lists stay empty until something is added
        // and written.
        if (source.exists())
            read(new JSONObject(IOUtilities.loadFileAsString(source)));
    }

    private void read(JSONObject json)
    throws JSONException
    {
        worldname = json.getString("world");
        projecttitle = Optional.ofNullable(json.optString("project", null));
        layers = json.optJSONArray("layers", new JSONArray());

        JSONArray json_datasources = json.optJSONArray("datasources", new JSONArray());
        // Any entry that fails to parse aborts the read, and with it the constructor.
        for (int i = 0; i < json_datasources.length(); i++)
        {
            datasources.add(DataSource.fromSummaryJSON(toJsonObject(json_datasources.getJSONObject(i))));
        }
    }

    public synchronized void write()
    throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        json.put("world", worldname);
        // With no title the key is left out, so the file reads back with hasProject false.
        projecttitle.ifPresent(title -> json.put("project", title));
        json.put("layers", layers);

        JSONArray json_datasources = new JSONArray();
        for (DataSource ds : datasources)
        {
            // Each summary is turned into minified text and parsed back as an org.json object so
            // it can be placed in the array.
            json_datasources.put(new JSONObject(JsonUtilities.jsonToMinifiedString(ds.toSummaryJSON())));
        }
        json.put("datasources", json_datasources);

        // The file is overwritten in full, indented by two spaces.
        IOUtilities.writeStringToFile(source, json.toString(2));
    }

    public String worldname()
    {
        return worldname;
    }

    /**
     * The map layers of the file. A layer whose data source can not be made into a layer is left
     * out.
     */
    public synchronized List<Layer> layers()
    {
        ArrayList<Layer> list = new ArrayList<>();
        // Each entry is tried on its own: one that fails is logged and skipped, and one whose data
        // source cannot make a layer is dropped without a log.
        for (int i = 0; i < layers.length(); i++)
        {
            try
            {
                DataSource ds = DataSource.fromSummaryJSON(toJsonObject(layers.getJSONObject(i)));
                if (ds instanceof DataSource.ThatCanCreateALayer layered)
                    list.add(layered.toLayer());
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Can not open the layer " + layers.opt(i), e);
            }
        }
        return list;
    }

    public synchronized List<DataSource> datasources()
    {
        // The caller gets a copy, so changing it does not touch the file's list.
        return new ArrayList<>(datasources);
    }

    public synchronized void addDataSource(DataSource ds)
    {
        // Duplicates are found with equals on the data source.
        if (!datasources.contains(ds))
            datasources.add(ds);
    }

    public synchronized void removeDataSource(DataSource ds)
    {
        datasources.remove(ds);
    }

    /**
     * Puts the data sources of the file in the given order. Those the list doesn't name keep
     * their order after it, and those the file doesn't hold are not added.
     */
    public synchronized void reorderDataSources(List<DataSource> ordered)
    {
        // For example, with the file holding A, B, C and the list giving C, X, C, the first loop
        // keeps only C, since X is not held and the second C is a repeat. The second loop then
        // adds A and B, which leaves C, A, B.
        ArrayList<DataSource> reordered = new ArrayList<>();
        for (DataSource ds : ordered)
            if (datasources.contains(ds) && !reordered.contains(ds))
                reordered.add(ds);
        for (DataSource ds : datasources)
            if (!reordered.contains(ds))
                reordered.add(ds);
        datasources.clear();
        datasources.addAll(reordered);
    }

    public Optional<String> projecttitle()
    {
        return projecttitle;
    }

    public boolean hasProject()
    {
        return projecttitle.isPresent();
    }

    /**
     * Records the project that this world works on.
     */
    public synchronized RRWorldFile project(Project p)
    {
        // A null title empties the field, so the next write() drops the project key; nothing is
        // saved until write() runs. The method returns this so calls can be chained.
        projecttitle = Optional.ofNullable(p.getTitle());
        return this;
    }

    /**
     * The project that this world works on, as the web site lists it.
     *
     * @throws NoSuchElementException when this world is not a project
     */
    public CompletableFuture<Project> project()
    {
        // When there is no title, orElseThrow throws at once, before any future is made.
        return ProjectAssistant.getProject(projecttitle
                .orElseThrow(() -> new NoSuchElementException("The world [" + worldname + "] is not a project.")));
    }

    private static JsonObject toJsonObject(JSONObject json)
    {
        // The object is written out as text and parsed back into a jakarta JsonObject for
        // DataSource.fromSummaryJSON.
        return Json.createReader(new StringReader(json.toString())).readObject();
    }
}
