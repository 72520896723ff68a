/*
 * Loads one Wikidata entity, identified by a Q identifier, as JSON and reads typed values from its
 * claims. For a given property it can return the first usable quantity, the first full date, or
 * the distinct linked entity IDs. Linked entities are resolved to labels through further record
 * fetches, backed by a static label cache shared by every instance and thread. The property
 * constants name the claims read by the convenience getters.
 */
package org.cymetix.manager.resource.type.wiki;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.cymetix.kernal.io.IOUtilities;

public class WikiDataRecord
{
    public static final String HEIGHT_PROPERTY = "P2048";
    public static final String FLOORS_PROPERTY = "P1101";
    public static final String ARCHITECT_PROPERTY = "P84";
    public static final String OWNER_PROPERTY = "P127";
    public static final String ARCHITECTURAL_STYLE_PROPERTY = "P149";
    public static final String MATERIAL_PROPERTY = "P186";
    public static final String INCEPTION_PROPERTY = "P571";

    /**
     * Compared verbatim with a quantity's unit by height().
     */
    private static final String METRE_UNIT = "http://www.wikidata.org/entity/Q11573";
    /**
     * Only labels that were found are stored, and entries are never removed.
     */
    private static final ConcurrentMap<String, String> labelCache = new ConcurrentHashMap<>();

    private final String id;
    private final JsonObject entity;

    public WikiDataRecord(String id) throws IOException
    {
        // The ID is normalised first, so both the URL and the entities lookup use the canonical
        // form.
        this.id = normalizeId(id);
        JsonObject json = IOUtilities.loadURLAsJSON(new URL("https://www.wikidata.org/wiki/Special:EntityData/" + this.id + ".json"));
        this.entity = json.getJsonObject("entities").getJsonObject(this.id);

        if(entity == null)
            throw new IOException("Wikidata did not return entity " + this.id + ".");
    }

    public WikiDataRecord(String id, JsonObject json)
    {
        this.id = normalizeId(id);
        JsonObject entities = json.getJsonObject("entities");
        // If there is no entities key, the JSON is taken to be the bare entity object itself.
        this.entity = entities == null ? json : entities.getJsonObject(this.id);

        if(entity == null)
            throw new IllegalArgumentException("Wikidata JSON does not contain entity " + this.id + ".");
    }

    public String id()
    {
        return id;
    }

    /**
     * Prefers the English label, otherwise takes the first language with a value in the map's key
     * order.
     */
    public Optional<String> label()
    {
        JsonObject labels = entity.getJsonObject("labels");

        if(labels == null)
            return Optional.empty();

        JsonObject english = labels.getJsonObject("en");

        // If an English entry exists but has no value, the result is empty and other languages are
        // not tried.
        if(english != null)
            return Optional.ofNullable(english.getString("value", null));

        for(String language : labels.keySet())
        {
            String label = labels.getJsonObject(language).getString("value", null);

            if(label != null)
                return Optional.of(label);
        }

        return Optional.empty();
    }

    /**
     * Returns the first non-deprecated statement, in array order, whose snak carries a quantity.
     * Preferred rank gets no priority. A missing unit defaults to "1".
     */
    public Optional<Quantity> quantity(String property)
    {
        JsonObject claims = entity.getJsonObject("claims");

        if(claims == null)
            return Optional.empty();

        JsonArray statements = claims.getJsonArray(property);

        if(statements == null)
            return Optional.empty();

        for(int i = 0; i < statements.size(); i++)
        {
            JsonObject statement = statements.getJsonObject(i);

            // A statement without a rank counts as normal.
            if("deprecated".equals(statement.getString("rank", "normal")))
                continue;

            JsonObject mainsnak = statement.getJsonObject("mainsnak");

            // Snaks of type somevalue or novalue carry no datavalue and are skipped.
            if(mainsnak == null || !"value".equals(mainsnak.getString("snaktype", "")))
                continue;

            JsonObject datavalue = mainsnak.getJsonObject("datavalue");

            if(datavalue == null || !"quantity".equals(datavalue.getString("type", "")))
                continue;

            JsonObject value = datavalue.getJsonObject("value");

            if(value == null)
                continue;

            String amount = value.getString("amount", null);

            if(amount != null)
                return Optional.of(new Quantity(amount, value.getString("unit", "1")));
        }

        return Optional.empty();
    }

    public List<String> entityIds(String property)
    {
        // Duplicate IDs are dropped while keeping first-seen order. The returned copy is
        // unmodifiable.
        LinkedHashSet<String> results = new LinkedHashSet<>();
        JsonObject claims = entity.getJsonObject("claims");

        if(claims == null)
            return List.of();

        JsonArray statements = claims.getJsonArray(property);

        if(statements == null)
            return List.of();

        for(int i = 0; i < statements.size(); i++)
        {
            JsonObject statement = statements.getJsonObject(i);

            if("deprecated".equals(statement.getString("rank", "normal")))
                continue;

            JsonObject mainsnak = statement.getJsonObject("mainsnak");

            if(mainsnak == null || !"value".equals(mainsnak.getString("snaktype", "")))
                continue;

            JsonObject datavalue = mainsnak.getJsonObject("datavalue");

            if(datavalue == null || !"wikibase-entityid".equals(datavalue.getString("type", "")))
                continue;

            JsonObject value = datavalue.getJsonObject("value");

            if(value == null)
                continue;

            String entityId = value.getString("id", null);

            if(entityId != null)
                results.add(entityId);
        }

        return List.copyOf(results);
    }

    public List<String> labels(String property)
    {
        return entities(property).stream()
                .map(EntityValue::label)
                .toList();
    }

    /**
     * Resolves IDs one after another, fetching each uncached one. IDs that fail to load or have no
     * label are dropped silently, so this list can be shorter than entityIds.
     */
    public List<EntityValue> entities(String property)
    {
        ArrayList<EntityValue> results = new ArrayList<>();

        for(String entityId : entityIds(property))
        {
            try
            {
                labelFor(entityId).ifPresent(label -> results.add(new EntityValue(entityId, label)));
            }
            catch(IOException | IllegalArgumentException ignored)
            {
            }
        }

        return results;
    }

    public Optional<String> date(String property)
    {
        JsonObject claims = entity.getJsonObject("claims");

        if(claims == null)
            return Optional.empty();

        JsonArray statements = claims.getJsonArray(property);

        if(statements == null)
            return Optional.empty();

        for(int i = 0; i < statements.size(); i++)
        {
            JsonObject statement = statements.getJsonObject(i);

            if("deprecated".equals(statement.getString("rank", "normal")))
                continue;

            JsonObject mainsnak = statement.getJsonObject("mainsnak");

            if(mainsnak == null || !"value".equals(mainsnak.getString("snaktype", "")))
                continue;

            JsonObject datavalue = mainsnak.getJsonObject("datavalue");

            if(datavalue == null || !"time".equals(datavalue.getString("type", "")))
                continue;

            JsonObject value = datavalue.getJsonObject("value");
            String time = value == null ? null : value.getString("time", null);

            // Only times with a real month and day are accepted, so year-only or month-only
            // precision is skipped. For example, "+1931-05-01T00:00:00Z" yields "1931-05-01", and
            // the sign is dropped.
            if(time != null && time.matches("[+-][0-9]{4,}-[0-9]{2}-[0-9]{2}T.*") &&
                    !"00".equals(time.substring(6, 8)) && !"00".equals(time.substring(9, 11)))
                return Optional.of(time.substring(1, 11));
        }

        return Optional.empty();
    }

    /**
     * Only heights in metres are returned. For example, an amount of "+828" becomes "828 m".
     */
    public Optional<String> height()
    {
        return quantity(HEIGHT_PROPERTY)
                .filter(quantity -> METRE_UNIT.equals(quantity.unit()))
                .map(quantity -> quantity.amountWithoutSign() + " m");
    }

    /**
     * Only unitless counts, whose unit is "1", are accepted.
     */
    public Optional<String> floors()
    {
        return quantity(FLOORS_PROPERTY)
                .filter(quantity -> "1".equals(quantity.unit()))
                .map(Quantity::amountWithoutSign);
    }

    public List<String> architects()
    {
        return labels(ARCHITECT_PROPERTY);
    }

    public List<String> owners()
    {
        return labels(OWNER_PROPERTY);
    }

    public List<String> architecturalStyles()
    {
        return labels(ARCHITECTURAL_STYLE_PROPERTY);
    }

    public List<String> materials()
    {
        return labels(MATERIAL_PROPERTY);
    }

    public Optional<String> inception()
    {
        return date(INCEPTION_PROPERTY);
    }

    private Optional<String> labelFor(String entityId) throws IOException
    {
        // Two threads can both miss and both fetch; putIfAbsent keeps whichever label arrives
        // first.
        String cachedLabel = labelCache.get(entityId);

        if(cachedLabel != null)
            return Optional.of(cachedLabel);

        // Each miss builds a full record, which costs one HTTP fetch.
        Optional<String> label = new WikiDataRecord(entityId).label();
        label.ifPresent(value -> labelCache.putIfAbsent(entityId, value));

        return label;
    }

    private static String normalizeId(String id)
    {
        // Null becomes an empty string, which then fails the pattern. An input like " q42 "
        // becomes "Q42", while "Q0" or "P31" is rejected.
        String normalized = id == null ? "" : id.trim().toUpperCase(Locale.ROOT);

        if(!normalized.matches("Q[1-9][0-9]*"))
            throw new IllegalArgumentException("Wikidata record identifiers must be Q identifiers: " + id);

        return normalized;
    }

    public record Quantity(String amount, String unit)
    {
        public String amountWithoutSign()
        {
            // Only a leading plus is removed, so negative amounts keep their minus sign.
            return amount.startsWith("+") ? amount.substring(1) : amount;
        }
    }

    public record EntityValue(String id, String label)
    {
    }
}
