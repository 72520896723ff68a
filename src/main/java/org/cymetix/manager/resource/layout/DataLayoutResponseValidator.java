/*
 * Parses a layout response that may be wrapped in one Markdown JSON fence, then checks it against
 * the public nested field classes of DataLayout using reflection. parse strips the fence and
 * builds the tree itself through readValue, so duplicate keys, deep nesting and trailing content
 * can be rejected. validate walks "datalayout" and then "suggestions". Each field object goes
 * through field, which resolves its "class" and hands every option to property, and property
 * recurses into field for nested fields. A field equal to one in a trusted original, under the
 * comparisonField view, skips the stricter checks. Every failure is an IllegalArgumentException
 * whose message starts with the JSON path.
 */
package org.cymetix.manager.resource.layout;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;

import java.awt.Point;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.resource.parse.llm.Question;

public final class DataLayoutResponseValidator {
    private DataLayoutResponseValidator() {
    }

    /**
     * Maps simple class names to DataLayout's public, static, non-abstract nested classes that
     * extend DataLayout.Field. A field's "class" value is looked up here, so any other name is
     * rejected. If two such classes shared a simple name, toUnmodifiableMap would throw while this
     * class initializes.
     */
    private static final Map<String, Class<?>> FIELD_CLASSES =
        Arrays.stream(DataLayout.class.getDeclaredClasses())
            .filter(DataLayout.Field.class::isAssignableFrom)
            .filter(c -> Modifier.isPublic(c.getModifiers()) &&
                    Modifier.isStatic(c.getModifiers()))
            .filter(c -> !Modifier.isAbstract(c.getModifiers()))
            .collect(Collectors.toUnmodifiableMap(Class::getSimpleName, c -> c));

    /**
     * Class names that resolve in FIELD_CLASSES but may appear only in fields that match a trusted
     * original.
     */
    private static final Set<String> UNAVAILABLE_FIELDS =
        Set.of("DraftField", "CatalogIDField", "PointField",
                "FactoidOutputSingleInputField", "MovementField");

    /**
     * Returns the top-level object or throws IllegalArgumentException. A null or blank response is
     * rejected before any parsing.
     */
    public static JsonObject parse(String response) {
        if (response == null || response.isBlank()) {
            throw invalid("response", "is empty");
        }

        String text = response.strip();
        // A fence is accepted only when its first line is exactly "```json" or "```" and the text
        // ends with a newline and "```". For example, "```json\n{}\n```" yields "{}", while a
        // "```js" opening line or a missing closing fence is rejected.
        if (text.startsWith("```")) {
            int newline = text.indexOf('\n');
            if (newline < 0 || (!text.substring(0, newline).strip().equals("```json") &&
                        !text.substring(0, newline).strip().equals("```")) ||
                    !text.endsWith("\n```")) {
                throw invalid("response",
                        "must contain only one JSON object or one surrounding JSON fence");
            }
            text = text.substring(newline + 1, text.length() - 3).strip();
        }

        // Malformed JSON raises JsonException, which is wrapped below. The exceptions built by
        // invalid are not JsonException, so they pass through unchanged.
        try (var parser = Json.createParser(new StringReader(text))) {
            if (!parser.hasNext()) {
                throw invalid("response", "is empty");
            }

            // Building the tree here, rather than asking the parser for a whole object, is what
            // lets duplicate keys and nesting depth be checked.
            JsonValue value = readValue(parser, parser.next(), 0);
            // Anything after the first value fails, so "{}{}" is rejected even though each part is
            // valid alone.
            if (parser.hasNext()) {
                throw invalid("response", "contains trailing content");
            }
            // A top-level value that is not an object, such as "[1]", fails here with "response
            // must be an object".
            return object(value, "response");
        } catch (JsonException exception) {
            throw new IllegalArgumentException(
                    "Invalid layout response JSON: " + exception.getMessage(),
                    exception);
        }
    }

    /**
     * The event passed in has already been consumed and starts the value to build. The top level
     * has depth 0 and each container level adds one, so a value 129 levels down is rejected.
     */
    private static JsonValue readValue(JsonParser parser, JsonParser.Event event, int depth) {
        if (depth > 128) {
            throw invalid("response", "JSON nesting is too deep");
        }

        return switch (event) {
            case START_OBJECT -> {
                var object = Json.createObjectBuilder();
                // Duplicates are tracked per object only, so the same key may appear in sibling or
                // nested objects.
                HashSet<String> keys = new HashSet<>();
                while (true) {
                    JsonParser.Event next = parser.next();
                    if (next == JsonParser.Event.END_OBJECT) {
                        yield object.build();
                    }
                    if (next != JsonParser.Event.KEY_NAME) {
                        throw invalid("response", "expected an object property");
                    }
                    String key = parser.getString();
                    if (!keys.add(key)) {
                        throw invalid("response", "contains duplicate property " + key);
                    }
                    // parser.next() moves to the event that starts this property's value, which
                    // the recursive call then consumes.
                    object.add(key, readValue(parser, parser.next(), depth + 1));
                }
            }
            case START_ARRAY -> {
                var array = Json.createArrayBuilder();
                while (true) {
                    JsonParser.Event next = parser.next();
                    if (next == JsonParser.Event.END_ARRAY) {
                        yield array.build();
                    }
                    array.add(readValue(parser, next, depth + 1));
                }
            }
            case VALUE_STRING -> Json.createValue(parser.getString());
            // Numbers are kept as exact BigDecimal values, so integer() can later reject 3.5 while
            // accepting 3.0.
            case VALUE_NUMBER -> Json.createValue(parser.getBigDecimal());
            case VALUE_TRUE -> JsonValue.TRUE;
            case VALUE_FALSE -> JsonValue.FALSE;
            case VALUE_NULL -> JsonValue.NULL;
            // Reached when an END or KEY_NAME event turns up where a value should start.
            default -> throw invalid("response", "expected a JSON value");
        };
    }

    /**
     * With no trusted original, every field gets the full class, availability and option checks.
     */
    public static void validate(JsonObject response) {
        validate(response, null);
    }

    /**
     * Returns normally or throws on the first problem found. The layout fields are checked before
     * suggestions, and their count bounds the "fieldIndex" references inside suggestions.
     */
    public static void validate(JsonObject response, JsonObject trustedOriginal) {
        if (response == null) {
            throw invalid("response", "must be an object");
        }

        // Only these two keys are allowed. "datalayout" is effectively required, because a missing
        // key reaches array() as null and fails with "must be an array". "suggestions" is
        // optional.
        onlyKeys(response, Set.of("datalayout", "suggestions"), "response");

        JsonArray fields = array(response.get("datalayout"), "datalayout");
        // Built once and shared by every field check, including nested fields and suggestion
        // fields.
        List<JsonObject> trusted = trustedFields(trustedOriginal);
        for (int index = 0; index < fields.size(); index++) {
            field(object(fields.get(index), "datalayout[" + index + "]"),
                    "datalayout[" + index + "]", trusted);
        }

        if (response.containsKey("suggestions")) {
            JsonArray suggestions = array(response.get("suggestions"), "suggestions");
            // One ID set for all suggestions, so IDs must be unique across the whole response.
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < suggestions.size(); index++) {
                suggestion(object(suggestions.get(index), "suggestions[" + index + "]"),
                        "suggestions[" + index + "]", fields.size(), ids, trusted);
            }
        }
    }

    /**
     * A null argument never counts as equal. Otherwise both fields are compared through
     * comparisonField.
     */
    public static boolean sameField(JsonObject first, JsonObject second) {
        return first != null && second != null &&
            comparisonField(first).equals(comparisonField(second));
    }

    public static JsonObject comparisonField(JsonObject field) {
        // Ignore the layout position and turn legacy "true"/"false" strings on
        // boolean options into real booleans so equal fields compare equal.
        var object = Json.createObjectBuilder(field).remove("pixelposition");
        // Without a string "class" that names a known field class, only "pixelposition" is
        // dropped. For a known class, {"class":…,"pixelposition":…,"x":"true"} becomes
        // {"class":…,"x":true} when x is a primitive boolean field. A value like "yes" stays a
        // string.
        Class<?> type = field.get("class") instanceof JsonString name ?
            FIELD_CLASSES.get(name.getString()) : null;
        if (type == null) {
            return object.build();
        }

        for (Map.Entry<String, JsonValue> entry : field.entrySet()) {
            try {
                // Only primitive boolean fields are normalized, which matches the legacy strings
                // booleanValue accepts for primitive booleans alone.
                if (type.getField(entry.getKey()).getType() == boolean.class &&
                        entry.getValue() instanceof JsonString value) {
                    if (value.getString().equals("true")) {
                        object.add(entry.getKey(), true);
                    } else if (value.getString().equals("false")) {
                        object.add(entry.getKey(), false);
                    }
                }
            } catch (NoSuchFieldException ignored) {
                // Unknown options are left unchanged in the comparison view.
            }
        }
        return object.build();
    }

    /**
     * Collects every object in the original's "datalayout" and every suggestion field object that
     * has a "class". That excludes "fieldIndex" references. Parts of the original with the wrong
     * shape are skipped silently rather than rejected.
     */
    private static List<JsonObject> trustedFields(JsonObject original) {
        var trusted = new ArrayList<JsonObject>();
        if (original == null) {
            return trusted;
        }
        if (original.get("datalayout") instanceof JsonArray fields) {
            fields.forEach(value -> {
                if (value instanceof JsonObject field) {
                    trusted.add(field);
                }
            });
        }
        if (original.get("suggestions") instanceof JsonArray suggestions) {
            for (JsonValue value : suggestions) {
                if (value instanceof JsonObject suggestion &&
                        suggestion.get("fields") instanceof JsonArray fields) {
                    fields.forEach(field -> {
                        if (field instanceof JsonObject object &&
                                object.containsKey("class")) {
                            trusted.add(object);
                        }
                    });
                }
            }
        }
        return trusted;
    }

    /**
     * Returns the resolved class so that a nested-field caller can check assignability. The steps
     * run in this order: resolve the class, match against trusted fields, then the availability,
     * constructor and option checks.
     */
    private static Class<?> field(JsonObject object, String path,
            List<JsonObject> trusted) {
        String className = string(object.get("class"), path + ".class", true);
        Class<?> type = FIELD_CLASSES.get(className);
        if (type == null) {
            throw invalid(path + ".class",
                    "is not a supported field class: " + className);
        }
        // The whole object is compared, so changing any option except "pixelposition" means the
        // field gets the full checks.
        if (trusted.stream().anyMatch(value -> sameField(object, value))) {
            // Fields unchanged from the trusted original skip the availability checks.
            return type;
        }
        if (UNAVAILABLE_FIELDS.contains(className)) {
            throw invalid(path + ".class",
                    "is not an available processor: " + className);
        }

        try {
            // The field class needs a public no-argument constructor.
            type.getConstructor();
        } catch (NoSuchMethodException exception) {
            throw invalid(path + ".class", "has no decoder constructor");
        }

        // Allowed options are the public, non-static, non-final, non-synthetic fields, including
        // inherited ones. Options missing from the JSON are not required.
        Map<String, Field> properties = Arrays.stream(type.getFields())
            .filter(field -> !Modifier.isStatic(field.getModifiers()) &&
                    !Modifier.isFinal(field.getModifiers()) && !field.isSynthetic())
            .collect(Collectors.toMap(Field::getName, field -> field));

        for (Map.Entry<String, JsonValue> entry : object.entrySet()) {
            if (entry.getKey().equals("class")) {
                continue;
            }
            Field property = properties.get(entry.getKey());
            if (property == null) {
                throw invalid(path + "." + entry.getKey(), "is an unknown option");
            }
            // The nested-field branch of property calls back into field, so checking recurses
            // through nested fields with the same trusted list.
            property(entry.getValue(), property, path + "." + entry.getKey(), trusted);
        }
        return type;
    }

    /**
     * Dispatches on the declared Java type of the property. The DataLayout.Field branch comes
     * after all the concrete types. A type no branch handles is rejected even when the value
     * itself looks valid.
     */
    private static void property(JsonValue value, Field property, String path,
            List<JsonObject> trusted) {
        Class<?> type = property.getType();
        if (type == String.class) {
            // Only "label" and "regex" must be nonblank. Other string options may be empty or
            // whitespace.
            String text = string(value, path,
                    property.getName().equals("label") ||
                        property.getName().equals("regex"));
            if (property.getName().equals("regex")) {
                try {
                    // An unclosed pattern such as "[a-" fails here, and its syntax description
                    // goes into the message.
                    Pattern.compile(text);
                } catch (PatternSyntaxException exception) {
                    throw invalid(path,
                            "is not a valid Java regex: " + exception.getDescription());
                }
            }
        } else if (type == int.class || type == Integer.class) {
            // The number must fit exactly in 32 bits. The value itself is discarded.
            integer(value, path);
        } else if (type == double.class || type == Double.class) {
            // doubleValue of an exact number too large for a double, such as 1e400, becomes
            // infinite and is rejected.
            if (!(value instanceof JsonNumber number) ||
                    !Double.isFinite(number.doubleValue())) {
                throw invalid(path, "must be a finite number");
            }
        } else if (type == boolean.class || type == Boolean.class) {
            // "true" and "false" strings are accepted only for primitive booleans. Boxed Boolean
            // options need real JSON booleans.
            booleanValue(value, path, type == boolean.class);
        } else if (type.isEnum()) {
            String name = string(value, path, true);
            // Names are matched exactly against Enum.name(), so case must match.
            if (Arrays.stream(type.getEnumConstants())
                    .noneMatch(option -> ((Enum<?>) option).name().equals(name))) {
                throw invalid(path, "is not a recognized enum option: " + name);
            }
        } else if (type == Class.class) {
            String name = string(value, path, true);
            RRObjectType objectType = Directory.ObjectTypes.get(name);
            // The registered type's name must also equal the given string exactly, not just be
            // found by the lookup.
            if (objectType == null || !objectType.name().equals(name)) {
                throw invalid(path, "must name a registered RRObjectType");
            }
        } else if (type == CalendarDate.class) {
            String text = string(value, path, true);
            // An empty result from fromString means the text did not parse as a date.
            if (CalendarDate.fromString(text).isEmpty()) {
                throw invalid(path, "is not a valid Running Reality date");
            }
        } else if (type == Citation.class) {
            String name = string(value, path, true);
            // Without a current world loaded, every citation name is rejected.
            if (Directory.getCurrentWorld() == null ||
                    Citation.lookup(name) == null) {
                throw invalid(path, "must name an existing citation");
            }
        } else if (type == Question.class) {
            question(object(value, path), path);
        } else if (type == RecordPosition.class ||
                type == RecordPosition.Field.class) {
            // A RecordPosition.Field property accepts only the field-based selectors.
            position(object(value, path), path, type == RecordPosition.Field.class);
        } else if (type == Point.class) {
            // The limit -1 keeps trailing empty parts, so "10," gives two parts and fails in
            // parseInt. "10,20" passes, while "10,20,30" and " 10,20" fail. Each coordinate must
            // lie between 0 and 5000 inclusive.
            String[] parts = string(value, path, true).split(",", -1);
            if (parts.length != 2) {
                throw invalid(path, "must be x,y integer coordinates");
            }
            try {
                // The range error thrown inside this try is not a NumberFormatException, so it
                // passes through with its own message.
                for (String part : parts) {
                    int coordinate = Integer.parseInt(part);
                    if (coordinate < 0 || coordinate > 5000) {
                        throw invalid(path,
                                "coordinates must be between 0 and 5000");
                    }
                }
            } catch (NumberFormatException exception) {
                throw invalid(path, "must be x,y integer coordinates");
            }
        } else if (DataLayout.Field.class.isAssignableFrom(type)) {
            Class<?> actual = field(object(value, path), path, trusted);
            // For example, a property declared as a particular Field subclass rejects a nested
            // field whose class is a sibling subclass.
            if (!type.isAssignableFrom(actual)) {
                throw invalid(path, "has the wrong nested field type");
            }
        } else if (property.getGenericType() instanceof ParameterizedType generic &&
                (type == List.class || type == ArrayList.class) &&
                generic.getActualTypeArguments().length == 1 &&
                generic.getActualTypeArguments()[0] == String.class) {
            // Only List or ArrayList properties whose type argument is String are handled here.
            // Elements may be blank.
            strings(value, path);
        } else if (property.getGenericType() instanceof ParameterizedType map &&
                (type == Map.class || type == HashMap.class) &&
                map.getActualTypeArguments().length == 2 &&
                map.getActualTypeArguments()[0] == String.class &&
                map.getActualTypeArguments()[1] == String.class) {
            // Map keys are not restricted. Each value must be a string, possibly blank.
            object(value, path).forEach((key, item) ->
                    string(item, path + "." + key, false));
        } else {
            throw invalid(path, "cannot be restored by the current layout decoder");
        }
    }

    /**
     * The selector's "class" decides which keys are permitted. Every selector must carry exactly
     * the keys for its kind and nothing else.
     */
    private static void position(JsonObject object, String path, boolean fieldOnly) {
        String type = string(object.get("class"), path + ".class", true);
        if (fieldOnly && !type.equals("Field") &&
                !type.equals("JSONKeyFromField")) {
            throw invalid(path, "must reference a metadata field");
        }
        switch (type) {
            case "Global", "Document", "Geometry" -> onlyKeys(object, Set.of("class"), path);
            case "Property", "Predicate", "TextSection" -> {
                // The name key differs by selector. It must be present, because string(null)
                // fails, but its value may be blank.
                String key = switch (type) {
                    case "Property" -> "propertyName";
                    case "Predicate" -> "predicateName";
                    default -> "headername";
                };
                onlyKeys(object, Set.of("class", key), path);
                string(object.get(key), path + "." + key, false);
            }
            case "Column" -> {
                onlyKeys(object, Set.of("class", "index"), path);
                if (integer(object.get("index"), path + ".index") < 0) {
                    throw invalid(path + ".index", "must be nonnegative");
                }
            }
            case "Field", "JSONKeyFromField" -> {
                // "fieldName" must be nonblank. "keyName" is required only for JSONKeyFromField,
                // where it may be blank.
                onlyKeys(object, type.equals("Field") ? Set.of("class", "fieldName") :
                        Set.of("class", "fieldName", "keyName"), path);
                string(object.get("fieldName"), path + ".fieldName", true);
                if (type.equals("JSONKeyFromField")) {
                    string(object.get("keyName"), path + ".keyName", false);
                }
            }
            default -> throw invalid(path + ".class",
                    "is not a supported selector: " + type);
        }
    }

    /**
     * The class is read first because it decides which keys beyond the common five are allowed. Of
     * the keys, only "class" and "suggestion" are always required. Each other key is checked only
     * when present.
     */
    private static void suggestion(JsonObject object, String path, int fieldCount,
            Set<String> ids, List<JsonObject> trusted) {
        String type = string(object.get("class"), path + ".class", true);
        var keys = new HashSet<>(Set.of("class", "id", "dismissed", "suggestion", "fields"));
        switch (type) {
            case "Error", "Warning", "SuggestionToSuggest" -> { }
            case "SuggestionToAdd" -> keys.add("hasBeenAdded");
            case "SuggestionWithQuestion" -> keys.addAll(Set.of("hasBeenAdded", "question"));
            case "SuggestionWithDecisionNeeded" -> keys.addAll(Set.of(
                "reason", "choices", "affectedFields", "discussion", "required", "resolution"));
            default -> throw invalid(path + ".class", "is not a supported suggestion: " + type);
        }
        onlyKeys(object, keys, path);
        string(object.get("suggestion"), path + ".suggestion", true);
        if (object.containsKey("dismissed")) {
            booleanValue(object.get("dismissed"), path + ".dismissed", false);
        }
        // The ID is added to the shared set only when the key is present. A repeated ID fails
        // because add returns false.
        if (object.containsKey("id") &&
                !ids.add(string(object.get("id"), path + ".id", true))) {
            throw invalid(path + ".id", "duplicates another suggestion ID");
        }
        if (object.containsKey("fields")) {
            JsonArray fields = array(object.get("fields"), path + ".fields");
            for (int index = 0; index < fields.size(); index++) {
                String fieldPath = path + ".fields[" + index + "]";
                JsonObject candidate = object(fields.get(index), fieldPath);
                // An entry is either a reference holding only "fieldIndex" or a full field. With
                // three datalayout fields, indexes 0 to 2 pass and 3 fails.
                if (candidate.containsKey("fieldIndex")) {
                    onlyKeys(candidate, Set.of("fieldIndex"), fieldPath);
                    int fieldIndex = integer(candidate.get("fieldIndex"),
                            fieldPath + ".fieldIndex");
                    if (fieldIndex < 0 || fieldIndex >= fieldCount) {
                        throw invalid(fieldPath + ".fieldIndex",
                                "is outside datalayout");
                    }
                } else {
                    // A full field here is checked exactly like a layout field, including the
                    // trusted-original exemption.
                    field(candidate, fieldPath, trusted);
                }
            }
        }
        if (object.containsKey("hasBeenAdded")) {
            booleanValue(object.get("hasBeenAdded"), path + ".hasBeenAdded", false);
        }
        if (object.containsKey("question")) {
            question(object(object.get("question"), path + ".question"), path + ".question");
        }
        if (object.containsKey("required")) {
            booleanValue(object.get("required"), path + ".required", false);
        }
        for (String key : List.of("reason", "resolution")) {
            // "reason" and "resolution" may be explicit JSON null. Otherwise they must be strings.
            if (object.containsKey(key) && !object.isNull(key)) {
                string(object.get(key), path + "." + key, false);
            }
        }
        for (String key : List.of("choices", "affectedFields")) {
            if (object.containsKey(key)) {
                strings(object.get(key), path + "." + key);
            }
        }
        if (object.containsKey("discussion")) {
            JsonArray discussion = array(object.get("discussion"), path + ".discussion");
            for (int index = 0; index < discussion.size(); index++) {
                String entryPath = path + ".discussion[" + index + "]";
                JsonObject entry = object(discussion.get(index), entryPath);
                // Each discussion entry needs a nonblank author and text, and no other keys.
                onlyKeys(entry, Set.of("author", "text"), entryPath);
                string(entry.get("author"), entryPath + ".author", true);
                string(entry.get("text"), entryPath + ".text", true);
            }
        }
    }

    /**
     * "text" is required and nonblank. "template" must be an object if present, but its contents
     * are not checked.
     */
    private static void question(JsonObject object, String path) {
        onlyKeys(object, Set.of("text", "template"), path);
        string(object.get("text"), path + ".text", true);
        if (object.containsKey("template")) {
            object(object.get("template"), path + ".template");
        }
    }

    private static void strings(JsonValue value, String path) {
        JsonArray values = array(value, path);
        for (int index = 0; index < values.size(); index++) {
            string(values.get(index), path + "[" + index + "]", false);
        }
    }

    /**
     * Parsed booleans are the JsonValue.TRUE and FALSE constants stored by readValue, so the
     * identity comparison matches them. Callers use this only for its check and ignore the result.
     */
    private static Boolean booleanValue(JsonValue value, String path,
            boolean allowLegacyString) {
        if (value == JsonValue.TRUE) {
            return true;
        }
        if (value == JsonValue.FALSE) {
            return false;
        }
        if (allowLegacyString && value instanceof JsonString text) {
            if (text.getString().equals("true")) {
                return true;
            }
            if (text.getString().equals("false")) {
                return false;
            }
        }
        throw invalid(path, "must be a boolean");
    }

    /**
     * The check is exact: 7 and 7.0 pass, while 7.5 and 3000000000 fail with "must be a 32-bit
     * integer". Strings such as "7" fail as "must be an integer".
     */
    private static int integer(JsonValue value, String path) {
        if (value instanceof JsonNumber number) {
            try {
                return number.intValueExact();
            } catch (ArithmeticException exception) {
                throw invalid(path, "must be a 32-bit integer");
            }
        }
        throw invalid(path, "must be an integer");
    }

    /**
     * A missing key arrives as null and is reported as "must be a string". Blank text is rejected
     * only when nonblank is true.
     */
    private static String string(JsonValue value, String path, boolean nonblank) {
        if (value instanceof JsonString text) {
            if (nonblank && text.getString().isBlank()) {
                throw invalid(path, "must not be blank");
            }
            return text.getString();
        }
        throw invalid(path, "must be a string");
    }

    private static JsonObject object(JsonValue value, String path) {
        if (value instanceof JsonObject object) {
            return object;
        }
        throw invalid(path, "must be an object");
    }

    private static JsonArray array(JsonValue value, String path) {
        if (value instanceof JsonArray array) {
            return array;
        }
        throw invalid(path, "must be an array");
    }

    /**
     * Only rejects extra keys. Required keys are enforced by the later string, integer or object
     * calls on missing values.
     */
    private static void onlyKeys(JsonObject object, Set<String> allowed,
            String path) {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                throw invalid(path + "." + key, "is an unknown property");
            }
        }
    }

    /**
     * Returns the exception rather than throwing it, so that callers can write "throw
     * invalid(...)". An example message is "Invalid layout response: datalayout[0].class is not a
     * supported field class: Foo".
     */
    private static IllegalArgumentException invalid(String path, String reason) {
        return new IllegalArgumentException(
                "Invalid layout response: " + path + " " + reason);
    }
}
