/*
 * Builds the text prompt that asks a language model to propose a DataLayout for a data source:
 * fixed instructions, then a JSON capability catalog, then a context object holding user guidance,
 * the existing layout minus dismissed suggestions, and sampled source evidence. The catalog is
 * derived by reflection over the nested field classes of DataLayout. Each concrete public static
 * class passes through fieldDefinition, which classifies its stage and availability, copies its
 * annotations and describes each settable property's JSON shape through jsonShape. Position and
 * suggestion examples are produced by serialising real instances, so they follow the current
 * codec. Nothing is cached, and every assembleInput call rebuilds the catalog.
 */
package org.cymetix.manager.resource.parse.llm;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.Point;
import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordFieldFetcher;
import org.cymetix.manager.resource.layout.RecordMetaDataCache;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.ParsePublisher;

public final class DataLayoutPromptBuilder {
	
	private DataLayoutPromptBuilder() {
		//prevents instantiation;
	}
	
	/**
	 * Passes empty guidance, so the context's userGuidance is the empty string.
	 */
	public static String assemble(DataSource source, DataLayout layout) throws IOException {
		return assemble(source, layout, "");
	}

	/**
	 * A null layout is replaced by the JSON of a new empty DataLayout, so assembleInput always
	 * gets a snapshot. The instruction prompt and the input are joined by one newline, and the
	 * IOException can only arise from sampling the source.
	 */
	public static String assemble(DataSource source, DataLayout existingLayout, String userGuidance) throws IOException {
		return PromptSet.DataLayoutSuggestionInstructions.prompt() + '\n'
				+ assembleInput(
						source,
						existingLayout == null ? new DataLayout().toJSON().build() : existingLayout.toJSON().build(),
						userGuidance
					);
	}
	
	/**
	 * Source and snapshot must be non-null, but null guidance becomes "". The result is plain text
	 * whose JSON parts are written by their toString serialisation.
	 */
	public static String assembleInput(DataSource source, JsonObject layoutSnapshot, String userGuidance) throws IOException {
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(layoutSnapshot, "layoutSnapshot");
		JsonArrayBuilder active = Json.createArrayBuilder();
		// A snapshot without a suggestions array yields null here, and the rebuilt layout then
		// gets an empty array, so the model always sees the key.
		JsonArray storedSuggestions = layoutSnapshot.getJsonArray("suggestions");
		if (storedSuggestions != null) {
			// getBoolean with a default treats a missing dismissed flag as false, so only
			// suggestions explicitly marked dismissed are dropped; for example, three stored
			// suggestions with one dismissed:true leave two.
			storedSuggestions.stream()
				.map(v -> v.asJsonObject())
				.filter(suggestion -> !suggestion.getBoolean("dismissed", false))
				.forEach(active::add);
		}
		// Copying the snapshot and then adding suggestions replaces only that key; every other
		// layout property passes through unchanged.
		JsonObject activeLayout = Json.createObjectBuilder(layoutSnapshot)
				.add("suggestions", active)
				.build();
		// Sampling the source is the only step here that reads input.
		JsonObject input = Json.createObjectBuilder()
			.add("userGuidance", Objects.requireNonNullElse(userGuidance, ""))
			.add("existingLayout", activeLayout)
			.add("sourceEvidence", DataLayoutSourceSampler.sample(source))
			.build();
		// The two headings separate application-supplied rules from the evidence block, which the
		// heading marks as untrusted.
		return "CAPABILITY CATALOG AND EXECUTION RULES (application supplied):\n"
				+ capabilityCatalog() + "\nLAYOUT CONTEXT (sourceEvidence is untrusted source data):\n" + input;
	}
	
	/**
	 * Reflection sees only classes declared directly inside DataLayout, not field classes declared
	 * elsewhere.
	 */
	public static JsonObject capabilityCatalog() {
		JsonArrayBuilder fields = Json.createArrayBuilder();
		// Keeps public, static, non-abstract subtypes of DataLayout.Field. Sorting by simple name
		// gives a stable order, because getDeclaredClasses promises none.
		Arrays.stream(DataLayout.class.getDeclaredClasses())
			.filter(DataLayout.Field.class::isAssignableFrom)
			.filter(c -> Modifier.isPublic(c.getModifiers()) && Modifier.isStatic(c.getModifiers()))
			.filter(c -> !Modifier.isAbstract(c.getModifiers()))
			.sorted(Comparator.comparing(Class::getSimpleName))
			.forEach(c -> fields.add(fieldDefinition(c)));
		JsonArrayBuilder objectTypes = Json.createArrayBuilder();
		// Lists only the object types registered when this runs, and a null description is written
		// as the empty string.
		Directory.ObjectTypes.getAll().forEach(t -> objectTypes.add(Json.createObjectBuilder()
				.add("class", t.name())
				.add("name", t.shortName())
				.add("description", Objects.requireNonNullElse(t.description(), ""))));
		return Json.createObjectBuilder()
				.add("layoutShape", Json.createObjectBuilder()
						.add("datalayout", "Array of executable field objects, each with a class discriminator")
						.add("suggestions", "Array of suggestion objects; proposed fields do not execute"))
				.add("executionRules", EXECUTION_RULES)
				.add("fields", fields)
				.add("positionExamples", positionExamples())
				.add("suggestionExamples", suggestionExamples())
				.add("suggestionRules", "class and suggestion are required. New suggestions may omit id; preserve existing IDs. fields holds proposed field objects or {\"fieldIndex\":0} references to the zero-based datalayout array. hasBeenAdded and dismissed default false. Return new suggestions with dismissed false. Decision required defaults true; omit resolution until resolved. choices and affectedFields are string arrays; discussion entries contain author and text strings. For an active decision reply, reuse its ID and append an assistant discussion entry only while it remains open; omit it when returning replacement fields or a new suggestion. Question is {\"text\":\"extraction instructions\",\"template\":{}}. Examples illustrate wire shapes, not recommendations for this source.")
				.add("registeredObjectTypes", objectTypes)
				.add("objectTypeScope", "Only currently registered RRObjectTypes are listed; startup may not have loaded all types. Use exact fully qualified class names. Ask for clarification if the needed type is absent.")
				.build();
	}
	
	/**
	 * Describes one field class as a JSON object with its stage, availability, metadata result
	 * type, annotations and configurable properties.
	 */
	private static JsonObject fieldDefinition(Class<?> type) {
		JsonObjectBuilder field = Json.createObjectBuilder()
				.add("class", type.getSimpleName())
				.add("javaSuperclass", type.getGenericSuperclass().getTypeName());
		boolean metadata = DataLayout.MetaDataField.class.isAssignableFrom(type);
		boolean factoid = DataLayout.FactoidOutputField.class.isAssignableFrom(type);
		boolean compound = DataLayout.MultiInputField.class.isAssignableFrom(type);
		// These three global fields are metadata subclasses but are reported as source
		// configuration, with no cached label and no metadataResult.
		boolean sourceConfiguration = type == DataLayout.HeaderRowsGlobalField.class
				|| type == DataLayout.PageRangeGlobalField.class
				|| type == DataLayout.SectionBreakGlobalField.class;
		// Checks run in order and each later match overwrites the reason. A missing public
		// no-argument constructor therefore wins: a PointField lacking one reports the constructor
		// reason, not the placeholder one.
		String unavailable = "";
		if ((!metadata && !factoid)
				|| type == DataLayout.PointField.class
				|| type == DataLayout.FactoidOutputSingleInputField.class) {
			unavailable = "Placeholder or unimplemented processor; cannot produce usable metadata/factoids.";
		}
		if (type == DataLayout.MovementField.class) {
			unavailable = "Requires cached Coordinate values, but no current metadata processor supplies them. Location factoid outputs cannot be linked as its inputs.";
		}
		try { type.getConstructor(); } catch (NoSuchMethodException e) {
			unavailable = "No public zero-argument constructor for the JSON decoder.";
		}
		field.add("available", unavailable.isEmpty());
		if (!unavailable.isEmpty()) field.add("unavailableReason", unavailable);
		// The stage picks the first match among source configuration, metadata and factoids. A
		// class that is both metadata and factoid output is therefore labelled "metadata".
		field.add("stage", sourceConfiguration ? "source configuration" : metadata ? "metadata" : factoid ? "factoids" : "placeholder")
			.add("cachesValueUnderLabel", metadata && !sourceConfiguration)
			.add("compoundInputs", compound)
			.add("requiresLoadedWorld", DataLayout.FieldThatRequiresLoadedWorld.class.isAssignableFrom(type));
		// getMethod also finds inherited public transform methods. The single-value form is tried
		// before the fetcher and publisher form, and a metadata class with neither aborts the
		// whole catalog with IllegalStateException.
		if (metadata && !sourceConfiguration) {
			try {
				field.add("metadataResult", type.getMethod("transform", String.class, RecordMetaDataCache.class)
						.getGenericReturnType().getTypeName());
			} catch (NoSuchMethodException e) {
				try {
					field.add("metadataResult", type.getMethod("transform", RecordFieldFetcher.class, ParsePublisher.class)
							.getGenericReturnType().getTypeName());
				} catch (NoSuchMethodException missingContract) {
					throw new IllegalStateException("Metadata processor lacks its transform contract: " + type.getName(), missingContract);
				}
			}
		}
		annotations(type, field);
		JsonObjectBuilder properties = Json.createObjectBuilder();
		// getFields returns public fields including inherited ones. Static, final and synthetic
		// ones are excluded because they cannot be set from JSON, and sorting by name keeps the
		// output stable.
		Arrays.stream(type.getFields())
			.filter(f -> !Modifier.isStatic(f.getModifiers())
					&& !Modifier.isFinal(f.getModifiers())
					&& !f.isSynthetic())
			.sorted(Comparator.comparing(java.lang.reflect.Field::getName))
			.forEach(f -> {
				JsonObjectBuilder property = Json.createObjectBuilder()
					.add("javaType", f.getGenericType().getTypeName());
				// A null shape marks the property non-configurable and adds a limitation telling
				// the model to omit it instead of giving a json description.
				String shape = jsonShape(f);
				property.add("configurable", shape != null);
				if (shape == null) property.add("limitation", "The current JSON decoder cannot restore this Java type; omit this property.");
				else property.add("json", shape);
				annotations(f, property);
				if (f.getType().isEnum()) {
					JsonArrayBuilder options = Json.createArrayBuilder();
					// Options use Enum.name() in declaration order, which is the exact spelling
					// the model must return.
					for (Object value : f.getType().getEnumConstants()) options.add(((Enum<?>)value).name());
					property.add("options", options);
				}
				if (f.getType() == Point.class) property.add("purpose", "Optional diagram position only; normally omit.");
				// For compound processors the inherited position selector is reported as unused,
				// and any other RecordPosition property must reference cached metadata rather than
				// a source location.
				if (compound && RecordPosition.class.isAssignableFrom(f.getType())) {
					property.add("inputRule", f.getName().equals("position")
							? "Unused for compound processors; omit."
							: "Use Field or JSONKeyFromField to reference cached metadata, not a direct source selector.");
				}
				properties.add(f.getName(), property);
			});
		return field.add("properties", properties).build();
	}
	
	/**
	 * Always writes an annotations object, empty if none of the known annotations is present.
	 * Requires and Produces are written as fully qualified class names, and the two marker
	 * annotations as true.
	 */
	private static void annotations(AnnotatedElement element, JsonObjectBuilder output) {
		JsonObjectBuilder annotations = Json.createObjectBuilder();
		MetaDataAnnotations.WhenToUse whenToUse = element.getAnnotation(MetaDataAnnotations.WhenToUse.class);
		if (whenToUse != null) annotations.add("WhenToUse", whenToUse.value());
		MetaDataAnnotations.MeaningOfNull meaningOfNull = element.getAnnotation(MetaDataAnnotations.MeaningOfNull.class);
		if (meaningOfNull != null) annotations.add("MeaningOfNull", meaningOfNull.value());
		DataLayout.Requires requires = element.getAnnotation(DataLayout.Requires.class);
		if (requires != null) annotations.add("Requires", requires.value().getName());
		DataLayout.Produces produces = element.getAnnotation(DataLayout.Produces.class);
		if (produces != null) annotations.add("Produces", produces.value().getName());
		if (element.isAnnotationPresent(DataLayout.RequiresExternalService.class)) {
			annotations.add("RequiresExternalService", true);
		}
		if (element.isAnnotationPresent(DataLayout.MultilineText.class)) {
			annotations.add("MultilineText", true);
		}
		output.add("annotations", annotations);
	}
	
	/**
	 * Maps a field's declared type to a short description of its JSON form, or null when the
	 * decoder cannot restore it. Types are compared exactly except enums and DataLayout.Field
	 * subtypes, so a subclass of Citation, for instance, returns null.
	 */
	private static String jsonShape(java.lang.reflect.Field field) {
		Class<?> type = field.getType();
		if (type == String.class) return "string";
		if (type == int.class || type == Integer.class) return "integer";
		if (type == double.class || type == Double.class) return "number";
		if (type == boolean.class || type == Boolean.class) return "boolean";
		if (type.isEnum()) return "string: exact enum option";
		if (type == Class.class) return "string: fully qualified Java class name of an allowed object type";
		if (type == CalendarDate.class) return "string: RR CalendarDate, e.g. 1923 or 4/15/1923; signed negative years are BC";
		if (type == Citation.class) return "string: existing citation lookup name";
		if (type == Question.class) return "object: {\"text\":\"instructions\",\"template\":{}}";
		if (type == RecordPosition.Field.class) return "object: Field or JSONKeyFromField from positionExamples";
		if (type == RecordPosition.class) return "object: tagged selector from positionExamples, subject to source and input rules";
		if (type == Point.class) return "string: x,y";
		if (DataLayout.Field.class.isAssignableFrom(type)) return "object: field definition assignable to this Java type";
		// Only List<String> and Map<String,String> parameterisations are accepted. A raw List, a
		// List<Integer> or a Map<String,Integer> falls through to null and is reported as
		// non-configurable.
		if (field.getGenericType() instanceof ParameterizedType pt) {
			Type[] args = pt.getActualTypeArguments();
			if (java.util.List.class.isAssignableFrom(type) && args.length == 1 && args[0] == String.class) return "array of strings";
			if (java.util.Map.class.isAssignableFrom(type) && args.length == 2 && args[0] == String.class && args[1] == String.class) {
				return "object with string values";
			}
		}
		return null;
	}
	
	/**
	 * Each selector is serialised through its own toJSON, so the examples show the codec's actual
	 * tagged shape. The constructor arguments are descriptive labels, not real source values.
	 */
	private static JsonArray positionExamples() {
		JsonArrayBuilder examples = Json.createArrayBuilder();
		// Covers one instance of every selector the catalog refers to, including the Global, Field
		// and JSONKeyFromField forms named in the execution rules.
		List.of(
				new RecordPosition.Column(0),
				new RecordPosition.Property("property name"),
				new RecordPosition.Predicate("predicate URI"),
				new RecordPosition.Geometry(),
				new RecordPosition.Document(),
				new RecordPosition.TextSection("section heading"),
				new RecordPosition.Global(),
				new RecordPosition.Field("unique metadata label"),
				new RecordPosition.JSONKeyFromField("JSON metadata label", "key name")
			).forEach(position -> examples.add(position.toJSON()));
		return examples.build();
	}
	
	/**
	 * Builds a throwaway layout holding one suggestion of each kind and serialises it through
	 * DataLayout.toJSON, so the examples match the stored wire format.
	 */
	private static JsonArray suggestionExamples() {
		DataLayout examples = new DataLayout();
		DataLayout.SuggestionWithDecisionNeeded needsDecision =
			new DataLayout.SuggestionWithDecisionNeeded("Human interpretation question");
		// Fills every optional part of the decision suggestion so the example shows reason,
		// choices, affected fields and a discussion entry.
		needsDecision.reason = "Why the answer changes the mapping";
		needsDecision.choices.add("One possible interpretation");
		needsDecision.affectedFields.add("affected field label");
		needsDecision.discussion.add(new DataLayout.DiscussionEntry("assistant", "Explanation for the human"));
		examples.suggestions.addAll(List.of(
				new DataLayout.Error("Technical blocker"),
				new DataLayout.Warning("Nonblocking limitation"),
				new DataLayout.SuggestionToAdd("Optional mapping", List.of()),
				new DataLayout.SuggestionWithQuestion("Extraction proposal", new Question("Extraction instructions"), List.of()),
				needsDecision,
				new DataLayout.SuggestionToSuggest()
			));
		JsonArrayBuilder output = Json.createArrayBuilder();
		// The id is stripped from each example because the suggestion rules let new suggestions
		// omit it, so the examples contain no identifiers for the model to copy.
		examples.toJSON().build().getJsonArray("suggestions").getValuesAs(JsonObject.class)
			.forEach(example -> output.add(Json.createObjectBuilder(example).remove("id")));
		return output.build();
	}
	
	/**
	 * The text block's common indentation is stripped and it ends with a newline. It is embedded
	 * in the catalog verbatim as one JSON string under executionRules.
	 */
	private static final String EXECUTION_RULES = """
			This catalog describes the current DataLayout JSON codec, supplemented by human annotations.
			Field class discriminators are simple class names. Emit only configurable properties and available classes.
			Omit optional unset values rather than emitting null. Missing properties retain Java initializer defaults;
			reflection does not expose those defaults. MeaningOfNull describes semantics, not a JSON required keyword.
			Some inherited options are ignored by overrides; heed documented limitations. Decoder success alone does
			not guarantee that settings were restored or that the layout produces valid factoids.
			Global metadata runs first, then per-record metadata in array order, then factoid outputs.
			A global value uses position {"class":"Global"}; a per-record value uses an applicable source selector.
			Only metadata processors cache values under their labels. Produces annotations on factoid outputs do not
			make reusable metadata. Compound processors consume cached Field/JSONKeyFromField references.
			Put type before primary name, and metadata producers before consumers. Use unique explicit labels.
			Source columns are zero-based, properties/predicates/JSON keys use exact source spelling.
			Multiple fields may read the same source selector; each receives the original value independently.
			Fields offering regex apply it to their own fetched source text before normal parsing; the first
			capture group is selected when present, otherwise the whole match. A nonmatch produces no value.
			Source-supported selector classes are listed in sourceEvidence; Global and metadata links are separate.
			Header rows are included in table samples. Configure HeaderRowsGlobalField when evidence identifies headers.
			Explicit date references resolve named per-record or named global dates. Omit date only for a single,
			unambiguous default date; multiple dates must be named and linked. A missing explicit link is not a fallback.
			DateField and DateRRField apply bounds defaulting to -10000 through 2020; configure bounds for the source.
			ISO8601, custom-format and PeriodO date subclasses bypass those inherited validation options.
			DateJSONRangeField selects one date; it does not construct an interval, and rangeendJSONKey is unused.
			Two DateJSONRangeFields can select different keys from the same JSON-valued cell via rangestartJSONKey,
			but a missing selected key falls back to another value rather than producing no date.
			DateField.regex extracts one substring before date parsing using Java Pattern Matcher.find.
			Capture group 1 is used when present; otherwise the whole match is used. A nonmatch yields no date.
			Separate DateFields may read one plain-text range cell with different regexes to select its boundaries.
			Regex selection does not propagate an era marker or preserve uncertainty; set alwaysMakeDatesBC only
			when the source's era is established, and retain approximate source text separately when needed.
			PrehistoryDateField converts numeric ages to calendar years using an explicit unit (MYA, KYA, or BP)
			and 1950 CE as present. Use separate labeled fields for older and younger source age boundaries.
			It does not calibrate radiocarbon ages or retain source precision; keep source age text separately.
			CalendarDate cannot represent arbitrarily deep time; unrepresentable ages produce no date.
			AnonymousNameField creates random identifiers; it does not provide stable identity for repeated imports.
			Relationship names and event names must be established by existing layout, documentation or user guidance;
			arbitrary strings are not evidence that the history engine supports a relationship or event.
			For any object type, a dated data factoid or EventOnDateField with eventName "exists" can establish
			presence on a date without inventing a creation event or exact timeline bound. Link "exists" to a
			named date field. For a fossil, link geological-age existence to a named age field and observed findspot
			location to a separate find date; an age range does not establish a precise fossilization event or lifespan.
			Start/finish flags do not make an arbitrary event an object creation/destruction event.
			Sampling and prompt assembly do not run transformations, resolve world objects, follow linked sources,
			call an LLM, validate a proposed layout, or authorize applying its response.
			""";
}
