/*
 * Searches Allmaps for georeferenced maps whose footprint intersects the requested bounds, and
 * turns each returned GeoJSON feature into a MapDataSource that shows the map through a tile URL
 * template. The inherited machinery is expected to ask needsScan first and call scan only when the
 * bounds differ from those of the last successful search. scan clears the shared result list,
 * fetches the feature collection through loadMaps and searchURL, and passes each feature to
 * create. create validates the map id and the polygon footprint, computes the footprint's bounding
 * box and builds a display name from the labels that partOfLabel finds.
 */
package org.cymetix.manager.resource.collection;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.DataSource;

/**
 * Georeferenced historical maps from Allmaps, searched by their footprint
 * polygons. Each result is displayed through Allmaps' XYZ tile endpoint.
 */
public class AllmapsCollection extends GeoCollection
{
    private static final Logger log = Logger.getLogger(AllmapsCollection.class.getName());
    /**
     * Maximum number of results requested. A response holding this many features is reported as
     * capped, since more maps may intersect the bounds.
     */
    private static final int LIMIT = 200;
    private static final ImageIcon ICON = new ImageIcon(AllmapsCollection.class.getResource("allmaps.png"));
    /**
     * Results of the latest scan, returned by collection(). The list is cleared at the start of
     * every scan.
     */
    private final List<DataSource> collection = new ArrayList<>();
    /**
     * Bounds of the last scan that got a feature array, stored only after success. It stays null
     * until then, so the first needsScan call returns true.
     */
    private CoordinateBounds boundsUsed;

    @Override
    public String name()
    {
        return "Allmaps";
    }

    @Override
    public Citation citation()
    {
        return Citation.lookup("Allmaps");
    }

    @Override
    public ImageIcon icon()
    {
        return ICON;
    }

    @Override
    public Optional<String> description()
    {
        return Optional.of(
                "Historical maps georeferenced with Allmaps, from libraries and archives worldwide."
        );
    }

    @Override
    public Optional<URL> url()
    {
        try
        {
            return Optional.of(new URL("https://allmaps.org/"));
        }
        catch (MalformedURLException ex)
        {
            return Optional.empty();
        }
    }

    @Override
    protected List<DataSource> collection()
    {
        return this.collection;
    }

    @Override
    protected boolean needsScan(CoordinateBounds bounds)
    {
        // A failed search never sets boundsUsed, so the same bounds are searched again on the next
        // call.
        return this.boundsUsed == null || !bounds.equals(this.boundsUsed);
    }

    @Override
    protected void scan(CoordinateBounds bounds)
    {
        // Clearing first means a failed search leaves an empty list rather than results for other
        // bounds.
        this.collection.clear();
        try
        {
            JsonObject results = loadMaps(bounds);
            JsonArray features = results.getJsonArray("features");
            // This exception is caught below and reported like any other search failure.
            if (features == null)
                throw new IOException("Allmaps returned no feature collection");
            // Example: with LIMIT 200, a response of exactly 200 features is reported as capped
            // even though nothing was left out.
            if (features.size() >= LIMIT)
                reportSearchCapped();
            for (JsonValue item : features)
            {
                // A feature that create rejects, or that is not an object, is reported and
                // skipped, so one bad result does not drop the others.
                try { this.collection.add(create(item.asJsonObject())); }
                catch (RuntimeException e)
                {
                    reportSearchError();
                    log.log(Level.WARNING, "Could not read an Allmaps result", e);
                }
            }
            // Reached only after the feature array was read, even if some items were skipped.
            this.boundsUsed = bounds;
        }
        catch (IOException | RuntimeException e)
        {
            reportSearchError();
            log.log(Level.WARNING, "Could not search Allmaps", e);
        }
    }

    JsonObject loadMaps(CoordinateBounds bounds) throws IOException
    {
        return IOUtilities.loadURLAsJSON(searchURL(bounds));
    }

    /**
     * CoordinateBounds holds radians, and the query takes degrees in the order south, west, north,
     * east. For example, a southLatitude of 0.5 becomes 28.64788975654116.
     */
    static URL searchURL(CoordinateBounds bounds) throws MalformedURLException
    {
        return new URL(
                "https://api.allmaps.org/maps.geojson"
                        + "?limit=" + LIMIT
                        + "&intersects=" + Math.toDegrees(bounds.southLatitude)
                        + "," + Math.toDegrees(bounds.westLongitude)
                        + "," + Math.toDegrees(bounds.northLatitude)
                        + "," + Math.toDegrees(bounds.eastLongitude)
        );
    }

    static MapDataSource create(JsonObject feature)
    {
        JsonObject properties = feature.getJsonObject("properties");
        String id = properties.getString("id");
        // Takes the text after the last slash. If there is no slash, lastIndexOf gives -1, so the
        // whole id is used. Example: "a/b/0123456789abcdef" gives "0123456789abcdef".
        String mapId = id.substring(id.lastIndexOf('/') + 1);
        // Only exactly sixteen lowercase hexadecimal digits are accepted, so the tile URL path
        // receives no other characters.
        if (!mapId.matches("[0-9a-f]{16}"))
            throw new IllegalArgumentException("Invalid Allmaps map ID");
        JsonObject geometry = feature.getJsonObject("geometry");
        // A missing type reads as "", so the feature is rejected rather than a null being
        // dereferenced.
        if (geometry == null || !"Polygon".equals(geometry.getString("type", "")))
            throw new IllegalArgumentException("Allmaps result has no map footprint");
        // In GeoJSON, the first ring of a Polygon is its outer boundary. Any holes are ignored
        // because they cannot widen the bounding box.
        JsonArray ring = geometry.getJsonArray("coordinates").getJsonArray(0);
        // A closed GeoJSON ring needs at least four positions: three corners plus the first one
        // repeated.
        if (ring.size() < 4)
            throw new IllegalArgumentException("Allmaps map footprint is incomplete");
        // Each extreme starts at the opposite limit, so the first coordinate replaces all four.
        double west = 180, east = -180, south = 90, north = -90;
        for (JsonValue value : ring)
        {
            JsonArray coordinate = value.asJsonArray();
            double longitude = coordinate.getJsonNumber(0).doubleValue();
            double latitude = coordinate.getJsonNumber(1).doubleValue();
            // Infinite or NaN values, and values outside the valid degree ranges, reject the whole
            // feature.
            if (!Double.isFinite(longitude) || !Double.isFinite(latitude) ||
                    Math.abs(longitude) > 180 || Math.abs(latitude) > 90)
                throw new IllegalArgumentException("Invalid Allmaps footprint coordinate");
            west = Math.min(west, longitude);
            east = Math.max(east, longitude);
            south = Math.min(south, latitude);
            north = Math.max(north, latitude);
        }
        JsonObject resource = properties.getJsonObject("resource");
        String manifest = partOfLabel(resource, "Manifest").orElse("");
        String canvas = partOfLabel(resource, "Canvas").orElse("");
        // Example: manifest "Atlas" and canvas "Plate 3" give "Atlas — Plate 3". A canvas equal to
        // the manifest adds nothing, and a blank manifest leaves the canvas alone.
        String name = manifest;
        if (!canvas.isBlank() && !canvas.equals(manifest))
            name = name.isBlank() ? canvas : name + " — " + canvas;
        // Falls back when both labels are blank or absent.
        if (name.isBlank()) name = "Allmaps map " + mapId;
        // The bounding box is converted back to radians. The description is the name and the full
        // id on two lines.
        MapDataSource map = new MapDataSource(0, name,
                "https://allmaps.xyz/maps/" + mapId + "/{z}/{x}/{y}.png",
                name + "\n" + id,
                "",
                new CoordinateBounds(Math.toRadians(west), Math.toRadians(east),
                                     Math.toRadians(north), Math.toRadians(south)));
        // The whole properties object from the feature is handed to the map as its metadata.
        map.metadata(properties);
        return map;
    }

    /**
     * Depth-first search through nested "partOf" arrays. It returns the first nonblank string from
     * any language array in the label of a parent with the wanted type. Each parent's own
     * ancestors are searched before its next sibling, and this happens even when the parent
     * matches but has no usable label.
     */
    private static Optional<String> partOfLabel(JsonObject object, String type)
    {
        // A null object, or a missing or non-array "partOf", ends this branch of the search.
        if (object == null || !(object.get("partOf") instanceof JsonArray parents))
            return Optional.empty();
        for (JsonValue value : parents)
        {
            // A parent that is not an object throws ClassCastException. scan catches it per
            // feature and skips that result.
            JsonObject parent = value.asJsonObject();
            if (type.equals(parent.getString("type", "")) &&
                    parent.get("label") instanceof JsonObject label)
            {
                for (JsonValue names : label.values())
                {
                    if (names instanceof JsonArray array)
                    {
                        for (JsonValue name : array)
                        {
                            if (name instanceof JsonString text)
                            {
                                String result = text.getString();
                                if (!result.isBlank()) return Optional.of(result);
                            }
                        }
                    }
                }
            }
            Optional<String> nested = partOfLabel(parent, type);
            if (nested.isPresent()) return nested;
        }
        return Optional.empty();
    }
}
