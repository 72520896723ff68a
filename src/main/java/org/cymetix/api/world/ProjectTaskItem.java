/*
 * Builds one project task item from a JSON object, with id, title, description, urgency and status
 * read as required fields and a resource list that may arrive in several shapes. parseResources
 * turns those shapes into an immutable list of name and source pairs.
 */
package org.cymetix.api.world;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A single task item of a Project, built from the web site's JSON.
 */
public class ProjectTaskItem
{
	public ProjectTaskItem(JsonObject json)
	{
		id = json.getInt("id");
		title = json.getString("title");
		description = json.getString("description");
		urgency = json.getString("urgency");
		status = json.getString("status");
		workingCount = json.getInt("workingCount", 0);
		// Prefers the resources key and falls back to referenceURL, so records of either form
		// yield resources.
		JsonValue resourcesJSON = json.containsKey("resources")
			? json.get("resources")
			: json.get("referenceURL");
		resources = parseResources(resourcesJSON);
	}
	
	public int id;
	public String title;
	public String description;
	public String urgency;
	public String status;
	public int workingCount;
	public List<Resource> resources;

	public record Resource(String name, String source)
	{
	}

	/**
	 * Reads the resource list; a string that is not JSON is taken as a single legacy reference.
	 */
	static List<Resource> parseResources(JsonValue value)
	{
		if (value == null || value.getValueType() == JsonValue.ValueType.NULL)
			return List.of();
		if (value instanceof JsonString stringValue)
		{
			String valueString = stringValue.getString().trim();
			if (valueString.isEmpty())
				return List.of();
			// The string is parsed as JSON and handed back to this method; text that fails to
			// parse, such as a bare address, becomes one legacy resource.
			try (var reader = Json.createReader(new StringReader(valueString)))
			{
				return parseResources(reader.readValue());
			}
			catch (Exception ex)
			{
				return List.of(legacyResource(valueString));
			}
		}
		// Only an object holding a resources array yields entries, so an array at the top level
		// gives an empty list.
		if (!(value instanceof JsonObject root))
			return List.of();
		JsonArray array = root.getJsonArray("resources");
		if (array == null)
			return List.of();
		ArrayList<Resource> resources = new ArrayList<Resource>();
		for (JsonValue resourceValue : array)
		{
			if (resourceValue instanceof JsonObject resource)
			{
				String source = resource.getString("src", "").trim();
				if (source.isEmpty())
					continue;
				// Entries without a nonblank src are skipped, and a missing or blank name takes
				// the source, so {"src":" a ","name":""} becomes Resource("a","a").
				String name = resource.getString("name", source).trim();
				resources.add(new Resource(name.isEmpty() ? source : name, source));
			}
		}
		return List.copyOf(resources);
	}

	private static Resource legacyResource(String source)
	{
		// The check ignores case, so any source containing wikipedia.org gets the Wikipedia label.
		String name = source.toLowerCase().contains("wikipedia.org")
			? "Wikipedia Reference" : "Reference Material";
		return new Resource(name, source);
	}
}
