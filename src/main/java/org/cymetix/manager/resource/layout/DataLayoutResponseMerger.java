/*
 * Merges a suggestion response into a data layout in two stages: prepare reads the current layout
 * JSON and the response, and builds an immutable Plan without touching any live layout; Plan.apply
 * later carries it out on the live layout. During prepare, each response field becomes a Target:
 * one of the layout's fields, a candidate field stored inside an earlier suggestion, or a freshly
 * decoded field. Targets are matched by content so that repeats reuse one instance, and new fields
 * are checked for conflicts and link order. Response suggestions that only restate an existing or
 * already planned one are dropped, and dismissed suggestions the response reopens are recorded as
 * revivals. Plan.apply first checks that the layout still equals the JSON snapshot taken at
 * prepare time, because the stored indices are only valid against that state.
 */
package org.cymetix.manager.resource.layout;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Turns a suggestion response into a plan of non-duplicate additions to a layout. */
public final class DataLayoutResponseMerger
{
    /**
     * Exposes only static methods, so it is never instantiated.
     */
    private DataLayoutResponseMerger()
    {
    }

//#region Interfaces

    /** Pure, request-scoped transaction created before any layout mutation. */
    public static final class Plan
    {
        /**
         * Layout JSON that prepare validated against; apply refuses to run unless the live layout
         * still serializes to exactly this.
         */
        private final JsonObject snapshot;
        /**
         * New fields only, in the order they will be appended after the existing ones; fields the
         * response repeats from the layout are excluded.
         */
        private final List<Target> fields;
        /**
         * New suggestions, each paired with the targets its fields must point at once resolved.
         */
        private final List<ProposedSuggestion> suggestions;
        /**
         * Ids of dismissed suggestions that the response returned as not dismissed.
         */
        private final List<String> revivals;
        /**
         * Id of the decision being answered, or null when the request was not tied to one
         * decision.
         */
        private final String activeDecisionId;
        /**
         * The decision as it was in the snapshot, used as the baseline for spotting changed
         * wording.
         */
        private final JsonObject savedDecision;
        /**
         * The response's entry for the selected decision id, or null if the response did not
         * return it.
         */
        private final JsonObject returnedDecision;

        private Plan(JsonObject snapshot, List<Target> fields, List<ProposedSuggestion> suggestions,
                List<String> revivals, String activeDecisionId, JsonObject savedDecision, JsonObject returnedDecision)
        {
            this.snapshot = snapshot;
            // List.copyOf copies the sublist view handed in by prepare, so the plan no longer
            // depends on prepare's working list; it also throws on null elements.
            this.fields = List.copyOf(fields);
            this.suggestions = List.copyOf(suggestions);
            this.revivals = List.copyOf(revivals);
            this.activeDecisionId = activeDecisionId;
            this.savedDecision = savedDecision;
            this.returnedDecision = returnedDecision;
        }

        /**
         * Applies the reviewed additions against the live layout after confirming it still matches the request snapshot.
         */
        public boolean apply(DataLayout layout)
        {
            // Target indices point into the snapshot's datalayout and suggestions lists; any edit
            // since prepare could make them point at other fields, so the whole transaction is
            // rejected instead.
            if (!snapshot.equals(layout.toJSON().build()))
            {
                throw new IllegalArgumentException("The layout changed while suggestions were being generated. Click Suggest again to use your latest edits.");
            }

            // Every target is resolved before anything is appended, so each index is read against
            // the layout exactly as it was at snapshot time. A target taken from an earlier
            // suggestion resolves to the field object that suggestion already holds.
            List<DataLayout.Field> additions = fields.stream().map(target -> target.resolve(layout)).toList();
            for (ProposedSuggestion proposal : suggestions)
            {
                // Each proposal's fields are replaced by the live objects, so a suggestion points
                // at the same instances that sit in the layout rather than at decoded copies.
                List<DataLayout.Field> targets = proposal.fields.stream().map(target -> target.resolve(layout)).toList();
                proposal.suggestion.fields.clear();
                proposal.suggestion.fields.addAll(targets);
            }

            layout.datalayout.addAll(additions);
            suggestions.forEach(proposal -> layout.suggestions.add(proposal.suggestion));
            for (String id : revivals)
            {
                // Reopens every suggestion carrying the id, not only the first.
                layout.suggestions.stream().filter(suggestion -> id.equals(suggestion.id)).forEach(suggestion -> suggestion.dismissed = false);
            }

            // Any new field or new suggestion counts as the response superseding the decision
            // being answered.
            boolean replacesActive = !fields.isEmpty() || !suggestions.isEmpty();
            if (activeDecisionId == null)
            {
                // Without a selected decision, the return value reports whether the layout was
                // changed at all.
                return replacesActive || !revivals.isEmpty();
            }

            // prepare checked that this id names a SuggestionWithDecisionNeeded in the snapshot,
            // and the snapshot check above shows the layout is unchanged, so the cast and the
            // lookup hold.
            DataLayout.SuggestionWithDecisionNeeded target = layout.suggestions.stream()
                    .filter(suggestion -> activeDecisionId.equals(suggestion.id))
                    .map(suggestion -> (DataLayout.SuggestionWithDecisionNeeded) suggestion)
                    .findFirst().orElseThrow();
            // When the response supplied concrete additions, the open decision is removed.
            // Otherwise it stays and only its discussion, choices and affected fields are updated.
            if (replacesActive)
            {
                layout.suggestions.remove(target);
                return true;
            }
            return updateDiscussion(target, savedDecision, returnedDecision) || !revivals.isEmpty();
        }
    }

    /** A decoded field that may be linked before it is appended at a safe position. */
    private record Target(JsonObject json, int existingIndex, int suggestionIndex, int candidateIndex,
            DataLayout.Field added)
    {
        /**
         * Equality and hashing are by identity, so contains, indexOf and hash sets treat two
         * targets with identical content as different. Deduplication is done explicitly through
         * match, and each logical field keeps a single instance.
         */
        @Override
        public boolean equals(Object object)
        {
            return this == object;
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(this);
        }

        /**
         * Gives the live field for this target. A decoded field wins; otherwise existingIndex
         * picks a layout field; otherwise suggestionIndex and candidateIndex pick a candidate
         * inside an existing suggestion. Indices use -1 for "not this kind".
         */
        DataLayout.Field resolve(DataLayout layout)
        {
            if (added != null)
            {
                return added;
            }
            if (existingIndex >= 0)
            {
                return layout.datalayout.get(existingIndex);
            }
            return layout.suggestions.get(suggestionIndex).fields.get(candidateIndex);
        }
    }

    /** A suggestion whose candidate fields are final targets in the transaction. */
    private record ProposedSuggestion(DataLayout.Suggestion suggestion, List<Target> fields) {}

//#end

//#region Methods

    /**
     * Prepares the response for the current live layout without touching that layout.
     */
    public static Plan prepare(String response, JsonObject currentLayoutJson)
    {
        // Without a selected decision, responses may not update any decision's discussion and no
        // decision is replaced.
        return prepare(response, currentLayoutJson, null);
    }

    /**
     * Prepares a response while validating it against one selected decision.
     */
    public static Plan prepare(String response, JsonObject currentLayoutJson, String selectedDecisionId)
    {
        // Parsing and structural validation both happen before any matching, so the steps below
        // assume the validator has accepted the shape.
        JsonObject jsonResponse = DataLayoutResponseValidator.parse(response);
        DataLayoutResponseValidator.validate(jsonResponse, currentLayoutJson);

        List<Target> fieldTargets = new ArrayList<>();
        JsonArray existingFields = currentLayoutJson.getJsonArray("datalayout");
        for (int i = 0; i < existingFields.size(); i++)
        {
            // Existing fields take the first existingFieldCount slots of fieldTargets. New targets
            // are only appended after them, so a position below that count always means a field
            // already in the layout.
            fieldTargets.add(new Target(existingFields.getJsonObject(i), i, -1, -1, null));
        }
        int existingFieldCount = fieldTargets.size();

        List<Target> previousCandidates = new ArrayList<>();
        JsonArray previousSuggestions = currentLayoutJson.getJsonArray("suggestions");
        if (previousSuggestions != null)
        {
            for (int suggestionIndex = 0; suggestionIndex < previousSuggestions.size(); suggestionIndex++)
            {
                // Collects only inline candidates. Entries with fieldIndex just point at a layout
                // field, which is already covered by the targets above.
                JsonArray fields = previousSuggestions.getJsonObject(suggestionIndex).getJsonArray("fields");
                for (int candidateIndex = 0; candidateIndex < fields.size(); candidateIndex++)
                {
                    JsonObject field = fields.getJsonObject(candidateIndex);
                    if (!field.containsKey("fieldIndex"))
                    {
                        previousCandidates.add(new Target(field, -1, suggestionIndex, candidateIndex, null));
                    }
                }
            }
        }
        List<Target> responseTargets = new ArrayList<>();
        for (JsonValue element : jsonResponse.getJsonArray("datalayout"))
        {
            // Lookup order is layout field, then a candidate from an earlier suggestion, then a
            // new decode; the first hit wins, so a restated existing field adds nothing.
            Target target = match(element.asJsonObject(), fieldTargets);
            if (target == null)
            {
                target = match(element.asJsonObject(), previousCandidates);
                if (target == null)
                {
                    target = decode(element.asJsonObject());
                }
                // Decoding canonicalizes the JSON, so a second match catches a field written
                // differently from an existing one but equal once normalized; that field is reused
                // rather than added.
                Target sameEffect = match(target.json, fieldTargets);
                if (sameEffect != null)
                {
                    target = sameEffect;
                }
                else
                {
                    // Only genuinely new fields are conflict-checked. They are checked against
                    // existing fields and against additions accepted earlier in the same response.
                    rejectConflicts(target, fieldTargets);
                    fieldTargets.add(target);
                }
            }
            // responseTargets stays parallel to the response's datalayout array, so a response
            // suggestion's fieldIndex n resolves to the target for the response's nth field.
            responseTargets.add(target);
        }

        // Link checks run only after all additions are known, because a consumer may come before
        // its producer within the response.
        validateNewLinks(fieldTargets, existingFieldCount);

        Set<String> previousIds = new HashSet<>();
        Set<String> dismissedIds = new HashSet<>();
        Set<JsonObject> addedSuggestionKeys = new HashSet<>();
        // Pool for matching suggestion fields. It starts with every layout and new field target,
        // then gains the previous suggestions' candidates and any newly decoded suggestion fields.
        List<Target> reusableCandidates = new ArrayList<>(fieldTargets);
        JsonObject previousActiveDecision = null;

        if (previousSuggestions != null)
        {
            for (int suggestionIndex = 0; suggestionIndex < previousSuggestions.size(); suggestionIndex++)
            {
                JsonObject previous = previousSuggestions.getJsonObject(suggestionIndex);
                previousIds.add(previous.getString("id"));
                if (previous.getBoolean("dismissed", false))
                {
                    dismissedIds.add(previous.getString("id"));
                }
                if (selectedDecisionId != null && selectedDecisionId.equals(previous.getString("id")))
                {
                    previousActiveDecision = previous;
                }

                List<Target> candidates = new ArrayList<>();
                JsonArray previousFields = previous.getJsonArray("fields");
                for (int candidateIndex = 0; candidateIndex < previousFields.size(); candidateIndex++)
                {
                    JsonObject field = previousFields.getJsonObject(candidateIndex);
                    // A fieldIndex reference reuses the layout field's own target, so
                    // identity-based contains checks later see it as the same field.
                    Target reference = field.containsKey("fieldIndex")
                            ? fieldTargets.get(field.getInt("fieldIndex"))
                            : new Target(field, -1, suggestionIndex, candidateIndex, null);
                    candidates.add(reference);
                    reusableCandidates.add(reference);
                }
                // Dismissed suggestions leave no key, so a response repeating a dismissed
                // suggestion under a new id is still proposed.
                if (!previous.getBoolean("dismissed", false))
                {
                    addedSuggestionKeys.add(suggestionKey(previous, candidates));
                }
            }
        }

        // The selected id must still exist and must be a decision-type suggestion, or there is
        // nothing to answer.
        if (selectedDecisionId != null
                && (previousActiveDecision == null
                || !"SuggestionWithDecisionNeeded".equals(previousActiveDecision.getString("class"))))
        {
            throw new IllegalArgumentException("The decision being answered is no longer in the layout.");
        }

        List<ProposedSuggestion> proposals = new ArrayList<>();
        List<String> revivalIds = new ArrayList<>();
        JsonObject responseActiveDecision = null;
        for (JsonValue element : array(jsonResponse, "suggestions"))
        {
            JsonObject response_suggestion = element.asJsonObject();
            // A known id never creates a new suggestion; the entry can only reopen a dismissed one
            // or serve as the reply to the selected decision.
            if (previousIds.contains(response_suggestion.getString("id", "")))
            {
                if (selectedDecisionId != null && selectedDecisionId.equals(response_suggestion.getString("id")))
                {
                    responseActiveDecision = response_suggestion;
                }
                // A fresh LLM view of the same existing issue can reopen an explicitly dismissed suggestion.
                if (dismissedIds.contains(response_suggestion.getString("id"))
                        && !response_suggestion.getBoolean("dismissed", false))
                {
                    revivalIds.add(response_suggestion.getString("id"));
                }
                continue;
            }

            List<Target> localReferences = new ArrayList<>();
            for (JsonValue fieldElement : array(response_suggestion, "fields"))
            {
                JsonObject linked = fieldElement.asJsonObject();
                Target reference;
                if (linked.containsKey("fieldIndex"))
                {
                    // Response fieldIndex values address the response's own datalayout array, not
                    // the live layout.
                    reference = responseTargets.get(linked.getInt("fieldIndex"));
                }
                else
                {
                    reference = match(linked, reusableCandidates);
                    if (reference == null)
                    {
                        reference = decode(linked);
                        // As with fields, the decoded canonical form gets a second match, so only
                        // content not already in the pool becomes a new target.
                        Target duplicate = match(reference.json, reusableCandidates);
                        if (duplicate != null)
                        {
                            reference = duplicate;
                        }
                    }
                }
                if (!reusableCandidates.contains(reference))
                {
                    reusableCandidates.add(reference);
                }
                // Repeated references within one suggestion collapse to one entry, keeping the
                // order of first appearance.
                if (!localReferences.contains(reference))
                {
                    localReferences.add(reference);
                }
            }

            String suggestionClass = response_suggestion.getString("class");
            // An add or question suggestion whose fields all belong to the layout or the planned
            // additions adds nothing more. Example: a SuggestionToAdd for a field the response
            // also lists in datalayout is skipped, because that field is appended directly.
            boolean addsNewField = (suggestionClass.equals("SuggestionToAdd") || suggestionClass.equals("SuggestionWithQuestion"))
                    && !localReferences.isEmpty()
                    && localReferences.stream().allMatch(fieldTargets::contains);
            if (addsNewField)
            {
                continue;
            }

            // The suggestion is loaded through a throwaway layout with no fields. Its canonical
            // JSON then matches what toJSON writes for existing suggestions, so the keys below
            // compare like with like.
            JsonObject field = Json.createObjectBuilder(response_suggestion).add("fields", Json.createArrayBuilder()).build();
            DataLayout normalizer = new DataLayout(Json.createObjectBuilder()
                    .add("datalayout", Json.createArrayBuilder())
                    .add("suggestions", Json.createArrayBuilder().add(field)).build());
            JsonObject key = normalizer.toJSON().build().getJsonArray("suggestions").getJsonObject(0);
            // Set.add returns false for a key seen before, which drops duplicates both of live
            // undismissed suggestions and of earlier entries in this response.
            if (addedSuggestionKeys.add(suggestionKey(key, localReferences)))
            {
                DataLayout.Suggestion suggestion = normalizer.suggestions.getFirst();
                // A new proposal always starts undismissed, not yet added and unresolved, whatever
                // state flags the response carried.
                suggestion.dismissed = false;
                if (suggestion instanceof DataLayout.SuggestionToAdd toAdd)
                {
                    toAdd.hasBeenAdded = false;
                }
                if (suggestion instanceof DataLayout.SuggestionWithDecisionNeeded issue)
                {
                    issue.resolution = null;
                }
                proposals.add(new ProposedSuggestion(suggestion, localReferences));
            }
        }

        // Only the tail past existingFieldCount is passed on, so the plan appends new fields and
        // never re-adds existing ones.
        return new Plan(currentLayoutJson, fieldTargets.subList(existingFieldCount, fieldTargets.size()), proposals,
                revivalIds, selectedDecisionId, previousActiveDecision, responseActiveDecision);
    }

    /**
     * Merges a reply to an open decision into it and reports whether anything changed. Entries are
     * added only when no existing entry has the same text, so repeating a reply adds nothing.
     */
    private static boolean updateDiscussion(DataLayout.SuggestionWithDecisionNeeded target,
            JsonObject previous, JsonObject returned)
    {
        if (returned == null)
        {
            return false;
        }
        if (!"SuggestionWithDecisionNeeded".equals(returned.getString("class")))
        {
            throw new IllegalArgumentException("The reply reused the decision ID for a different suggestion type.");
        }
        boolean changed = false;
        String question = returned.getString("suggestion");
        // A missing or null reason falls back to the stored one, so a reply that only rewords the
        // question keeps its earlier reason.
        String reason = returned.containsKey("reason") && !returned.isNull("reason") ? returned.getString("reason") : previous.getString("reason", "");
        if (!question.equals(previous.getString("suggestion")) || !reason.equals(previous.getString("reason", "")))
        {
            // Example: previous question "A?" with reason "r" and a reply "B?" with no reason
            // gives the turn "B?\n\nr"; a blank reason gives just "B?".
            String turn = question + (reason.isBlank() ? "" : "\n\n" + reason);
            if (target.discussion.stream().noneMatch(entry -> entry.text().equals(turn)))
            {
                target.discussion.add(new DataLayout.DiscussionEntry("LLM", turn));
                changed = true;
            }
        }
        for (JsonValue element : array(returned, "discussion"))
        {
            String text = element.asJsonObject().getString("text");
            if (target.discussion.stream().noneMatch(entry -> entry.text().equals(text)))
            {
                target.discussion.add(new DataLayout.DiscussionEntry("LLM", text));
                changed = true;
            }
        }
        // Choices and affected fields are replaced only when the reply includes the key and the
        // list differs, so leaving a key out keeps the stored list.
        if (returned.containsKey("choices"))
        {
            List<String> choices = returned.getJsonArray("choices").getValuesAs(JsonString.class).stream().map(JsonString::getString).toList();
            if (!target.choices.equals(choices))
            {
                target.choices.clear();
                target.choices.addAll(choices);
                changed = true;
            }
        }
        if (returned.containsKey("affectedFields"))
        {
            List<String> affected = returned.getJsonArray("affectedFields").getValuesAs(JsonString.class).stream()
                    .map(JsonString::getString).toList();
            if (!target.affectedFields.equals(affected))
            {
                target.affectedFields.clear();
                target.affectedFields.addAll(affected);
                changed = true;
            }
        }
        return changed;
    }

    /** Deserializes one new field in an isolated document without making it addressable or wiring it yet. */
    private static Target decode(JsonObject fieldJson)
    {
        // Round-tripping through a one-field layout gives the JSON in the layout's own serialized
        // form together with a field object. That object belongs to no live layout until apply
        // appends it.
        DataLayout singleField = new DataLayout(Json.createObjectBuilder()
                .add("datalayout", Json.createArrayBuilder().add(fieldJson)).build());
        JsonObject canonical = singleField.toJSON().build().getJsonArray("datalayout").getJsonObject(0);
        return new Target(canonical, -1, -1, -1, singleField.datalayout.getFirst());
    }

    private static Target match(JsonObject candidate, List<Target> fields)
    {
        // Returns the first match in list order, so earlier entries (existing layout fields) take
        // precedence over later ones.
        return fields.stream()
                .filter(field -> DataLayoutResponseValidator.sameField(candidate, field.json))
                .findFirst().orElse(null);
    }

    private static JsonArray array(JsonObject object, String name)
    {
        // Missing arrays read as empty, so optional keys need no null checks.
        return object.containsKey(name) ? object.getJsonArray(name) : Json.createArrayBuilder().build();
    }

    /** Preserves pre-existing layouts instead of reordering or silently changing configured fields. */
    private static void rejectConflicts(Target candidate, List<Target> existingFields)
    {
        for (Target existing : existingFields)
        {
            // Equal apart from the label means the response renamed an existing field, which would
            // change its configuration.
            if (DataLayoutResponseValidator.sameField(withoutLabel(candidate.json), withoutLabel(existing.json)))
            {
                throw new IllegalArgumentException("The response duplicates '" + name(existing) + "' with a different label. Keep the existing label and links.");
            }
            // Example: a new unlabeled "DateField" and an existing unlabeled "DateField" both have
            // the name "Date". This throws only if either is metadata or carries a label; two
            // plain unlabeled fields of one class may coexist.
            if (name(candidate).equals(name(existing)) && (metadata(candidate) || metadata(existing)
                    || candidate.json.containsKey("label") || existing.json.containsKey("label")))
            {
                throw new IllegalArgumentException("The response changes or conflicts with existing field '" + name(existing)
                        + "'. Existing fields were preserved.");
            }
            if (primaryName(candidate) && primaryName(existing))
            {
                throw new IllegalArgumentException("The response adds a second primary object name. Keep the existing name mapping.");
            }
            // At most one type field of any kind may exist among the layout and its planned
            // additions.
            if (DataLayout.TypeField.class.isAssignableFrom(type(candidate))
                    && DataLayout.TypeField.class.isAssignableFrom(type(existing)))
            {
                throw new IllegalArgumentException("The response conflicts with the existing object type mapping.");
            }
        }
    }

    private static JsonObject withoutLabel(JsonObject field)
    {
        // Compares with the label removed, so a difference in label alone is detected.
        return Json.createObjectBuilder(field).remove("label").build();
    }

    private static boolean primaryName(Target target)
    {
        // Reading the value as text and stripping quotes treats both boolean false and the string
        // "false" as opting out; if the key is missing, the field counts as primary.
        return DataLayout.NameField.class.isAssignableFrom(type(target))
                && !target.json.getOrDefault("useAsObjectName", JsonValue.TRUE).toString().replace("\"", "").equals("false");
    }

    /** Builds a comparison key for a suggestion, ignoring its id and state and comparing its fields by content. */
    private static JsonObject suggestionKey(JsonObject suggestion, List<Target> fields)
    {
        JsonArrayBuilder values = Json.createArrayBuilder();
        // Fields are compared through the validator's comparison form, so the same field
        // referenced by index or inline gives the same key.
        fields.forEach(field -> values.add(DataLayoutResponseValidator.comparisonField(field.json)));
        return Json.createObjectBuilder(suggestion)
                .remove("id").remove("hasBeenAdded").remove("dismissed").remove("resolution").remove("discussion")
                .add("fields", values).build();
    }

    private static Class<?> type(Target target)
    {
        // Maps the JSON "class" string to the nested DataLayout class with that simple name; an
        // unknown name throws NoSuchElementException.
        return Arrays.stream(DataLayout.class.getDeclaredClasses())
                .filter(type -> type.getSimpleName().equals(target.json.getString("class")))
                .findFirst().orElseThrow();
    }

    private static String name(Target target)
    {
        // Without a label, the name is the class name with "Field" removed; this name is what
        // links refer to as fieldName.
        return target.json.getString("label", target.json.getString("class").replace("Field", ""));
    }

    private static boolean metadata(Target target)
    {
        return DataLayout.MetaDataField.class.isAssignableFrom(type(target));
    }

    private static boolean global(Target target)
    {
        // A field counts as global only when its position object has class "Global"; a missing
        // position counts as per-record.
        JsonObject position = target.json.getJsonObject("position");
        return position != null && position.getString("class").equals("Global");
    }

    /**
     * Ensures added metadata binds uniquely and runs before its consumer. Existing field order is preserved.
     */
    private static void validateNewLinks(List<Target> fields, int existingFieldCount)
    {
        // Producers are metadata fields grouped by name, apart from the header-row, page-range and
        // section-break global kinds, which are not link targets.
        Map<String, List<Target>> producers = new HashMap<>();
        fields.stream().filter(DataLayoutResponseMerger::metadata)
                .filter(field -> !(type(field) == DataLayout.HeaderRowsGlobalField.class
                        || type(field) == DataLayout.PageRangeGlobalField.class
                        || type(field) == DataLayout.SectionBreakGlobalField.class))
                .forEach(field -> producers.computeIfAbsent(name(field), ignored -> new ArrayList<>()).add(field));

        for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++)
        {
            Target field = fields.get(fieldIndex);
            // Inspects each public field of the field's class whose type is a RecordPosition; only
            // those with class Field or JSONKeyFromField refer to another field by name.
            for (Field property : type(field).getFields())
            {
                if (!RecordPosition.class.isAssignableFrom(property.getType()))
                {
                    continue;
                }
                JsonObject link = field.json.getJsonObject(property.getName());
                if (link == null || !Set.of("Field", "JSONKeyFromField").contains(link.getString("class")))
                {
                    continue;
                }

                List<Target> matches = producers.getOrDefault(link.getString("fieldName"), List.of());
                // A duplicate from the existing layout is an operator setup error and must not block unrelated additions.
                if (fieldIndex < existingFieldCount && matches.stream().noneMatch(target -> fields.indexOf(target) >= existingFieldCount))
                {
                    continue;
                }
                // Zero producers leave the link unresolved, and two or more make it ambiguous;
                // both are rejected.
                if (matches.size() != 1)
                {
                    throw new IllegalArgumentException("Field '" + name(field) + "' has an unresolved or ambiguous link to '"
                            + link.getString("fieldName") + "'.");
                }
                Target producer = matches.getFirst();
                // A global consumer needs a global producer earlier in the list. A per-record
                // consumer is satisfied by any global producer or by any producer earlier in the
                // list.
                boolean producerRunsFirst = global(field)
                        ? global(producer) && fields.indexOf(producer) < fieldIndex
                        : global(producer) || fields.indexOf(producer) < fieldIndex;
                // Order is enforced only for metadata consumers; for other consumers only binding
                // and output type are checked.
                if (metadata(field) && !producerRunsFirst)
                {
                    throw new IllegalArgumentException("Metadata for '" + name(field) + "' must be supplied before it runs. "
                            + "Existing field order was preserved.");
                }

                Class<?> outputType = outputType(producer);
                if (link.getString("class").equals("JSONKeyFromField"))
                {
                    // Key lookups need a producer whose output is org.json JSONObject exactly.
                    if (outputType != JSONObject.class)
                    {
                        throw new IllegalArgumentException("Field '" + name(producer) + "' does not produce JSON for a key lookup.");
                    }
                    continue;
                }

                DataLayout.Requires requirement = property.getAnnotation(DataLayout.Requires.class);
                // An unknown output type (null) skips the check instead of failing.
                if (requirement != null && outputType != null && !requirement.value().isAssignableFrom(outputType))
                {
                    throw new IllegalArgumentException("Field '" + name(field) + "' requires "
                            + requirement.value().getSimpleName() + " from '" + name(producer) + "'.");
                }
            }

            // New fields are always appended after existing ones, so a new per-record type field
            // would run after any existing primary name field; such an addition is rejected.
            if (fieldIndex >= existingFieldCount && metadata(field) && !global(field)
                    && DataLayout.TypeField.class.isAssignableFrom(type(field))
                    && fields.subList(0, fieldIndex).stream().anyMatch(DataLayoutResponseMerger::primaryName))
            {
                throw new IllegalArgumentException("A per-record type must precede the existing primary name field. "
                        + "Existing field order was preserved.");
            }
        }
    }

    private static Class<?> outputType(Target target)
    {
        // An explicit Produces annotation takes priority over the return type of transform.
        DataLayout.Produces declaredOutput = type(target).getAnnotation(DataLayout.Produces.class);
        if (declaredOutput != null)
        {
            return declaredOutput.value();
        }
        try
        {
            // Reads the first type argument of transform's generic return type. Example: a return
            // type of SomeType<Integer> yields Integer, while a raw or wildcard return yields
            // null.
            Type output = type(target).getMethod("transform", String.class, RecordMetaDataCache.class).getGenericReturnType();
            if (!(output instanceof ParameterizedType generic) || !(generic.getActualTypeArguments()[0] instanceof Class<?> actual))
            {
                return null;
            }
            return actual;
        }
        catch (NoSuchMethodException missing)
        {
            return null;
        }
    }
//#end
}
