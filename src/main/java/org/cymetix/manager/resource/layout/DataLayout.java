/*
 * Describes how each record of a data source becomes factoids. A DataLayout holds an ordered list
 * of Field configurations and a list of saved Suggestion objects, checks that list, and saves and
 * restores both as JSON by reflection over public members. Single-input fields fetch a cell
 * through their RecordPosition, pass it through prepareInput, where an optional regex runs, and
 * convert it. Metadata fields yield one value per record, such as a name, type, date or
 * coordinate. Factoid fields emit factoid text, reading other fields' results from the record's
 * RecordMetaDataCache by label, so multi-input fields need those values to be there first.
 */
package org.cymetix.manager.resource.layout;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.awt.Point;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openide.util.Exceptions;
import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location.ThatCanConvertToAFactoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AIService;
import org.cymetix.manager.resource.analysis.FactoidStreamAdapter;
import org.cymetix.manager.resource.analysis.OpenAI;
import org.cymetix.manager.resource.analysis.OpenNLP;
import org.cymetix.manager.resource.collection.wiki.BuildingWikiImporter;
import org.cymetix.manager.resource.collection.wiki.CityWikiImporter;
import org.cymetix.manager.resource.collection.wiki.PersonWikiImporter;
import org.cymetix.manager.resource.collection.wiki.ShipWikiImporter;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.geocoder.GeoNames;
import org.cymetix.manager.resource.parse.geocoder.PeriodO;
import org.cymetix.manager.resource.parse.geocoder.Pleiades;
import org.cymetix.manager.resource.parse.llm.Attachment;
import org.cymetix.manager.resource.parse.llm.PreparedPrompt;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.util.CandidateMatch;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.parse.util.SanitizerUtilities;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.util.Authentication;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.technology.knowledge.relationship.TextFactoid;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.structure.Building;

/**
 * Holds one layout: the ordered fields that drive parsing, and the suggestions shown while editing
 * them. Field order matters. validate reads the list in sequence, and saved suggestion references
 * store positions in this list.
 */
public class DataLayout {

  //<editor-fold defaultstate="collapsed" desc="Abstract Field">
  public final List<Field> datalayout;

  /**
   * Suggestions kept with the layout and saved by toJSON. validate builds its own list and never
   * writes here, while hasBlockingSuggestions reads only this list.
   */
  public final List<Suggestion> suggestions = new ArrayList<>();

  /**
   * Signed decimal-degree format with up to five fractional digits and an explicit plus for
   * positive values. For example 23.7255 formats as +23.7255, and -122.419416 as -122.41942.
   */
  private static final DecimalFormat format_coord = new DecimalFormat("+#.#####;-#.#####");

  private static final Logger log = Logger.getLogger(DataLayout.class.getSimpleName());

  /**
   * Check the layout for missing or misconfigured fields.
   *
   * @return The errors, warnings, and suggestions for the layout; empty if
   * nothing needs attention.
   */
  public List<Suggestion> validate() {
    // A local list, so validation never changes the layout's stored suggestions. The order of the
    // additions below fixes the order the caller sees.
    ArrayList<Suggestion> suggestions = new ArrayList<>();

    // Each flag turns true when any field meets it. Flags still false after the loop add the
    // shared missing-piece suggestions.
    boolean hasRecords = false;
    boolean hasName = false;
    boolean hasType = false;
    boolean hasDate = false;
    boolean hasLocation = false;
    // Walks the list in order, which matters for the record-scope warning further down.
    for (Field field : datalayout) {
      //No nulls
      if (field == null) {
        // Null slots are skipped, not reported. A list holding only nulls gets every missing-piece
        // suggestion but not the get-started one, because the list is not empty.
        continue;
      }
      //NameField name
      if (field instanceof NameField namefield && namefield.useAsObjectName) {
        // Only a NameField with useAsObjectName counts. AnonymousNameField is a NameField and
        // counts too, while a NameField for a related name leaves the requirement open.
        hasName = true;
      }
      //TypeField/Global type
      if (field instanceof TypeField || field instanceof TypeGlobalField) {
        // TypeGlobalField is a subclass of TypeField, so either test alone covers it. A global
        // type with no class selected still counts here; its own error is added just below.
        hasType = true;
      }
      if (field instanceof SectionBreakGlobalField) {
        // Marks the layout as split into records. Only name fields that come after this field in
        // the list are checked against it.
        hasRecords = true;
      }
      if (field instanceof TypeGlobalField globalfield && globalfield.globalType == null) {
        suggestions.add(new Error("Select an object type for this field", field));
      }
      if (field instanceof PrehistoryDateField age && age.unit == null) {
        // PrehistoryDateField cannot convert a number without knowing its unit, so a missing unit
        // is an error rather than a warning.
        suggestions.add(new Error("Select the source age unit for this field", field));
      }

      //DateField date
      //DateGlobalField date
      if (field instanceof DateField
          || field instanceof PrehistoryDateField
          || field instanceof DateGlobalField
          || field instanceof DateISO8601FormatField
          || field instanceof DateCustomFormatField) {
        // DateRRField, DateJSONRangeField, PeriodODateField, DateISO8601FormatField and
        // DateCustomFormatField all extend DateField, so the first test already covers them.
        // PrehistoryDateField and DateGlobalField need their own tests.
        hasDate = true;
      }

      //All fields except multi-input, event, and relationship fields must have a position
      if (field.position == null
          && !(field instanceof MultiInputField)
          && !(field instanceof EventField)
          && !(field instanceof RelationshipField)) {
        // The exemption reaches subclasses through instanceof. MovementField and
        // LocationCompoundField are MultiInputFields, EventDataField and EventOnDateField are
        // EventFields, and NameRelationshipField is a RelationshipField.
        suggestions.add(new Error("Field has no position.", field));
      }

      //DraftFields
      if (field instanceof DraftField) {
        // A DraftField has no transform of its own, so it always blocks until it is replaced by a
        // concrete field type.
        suggestions.add(new Error("Select a data type for this field", field));
      }

      //At least one field for Location
      if (field instanceof LocationOutputField
          || field instanceof WikipediaInfoboxField) {
        // Matches canMapALocation: any LocationOutputField counts, whether or not its location
        // method can actually answer.
        hasLocation = true;
      }

      //NameField is per-record
      if (field instanceof NameField namefield
          && namefield.position instanceof RecordPosition.Global
          && hasRecords) {
        // hasRecords is true only once a SectionBreakGlobalField has been seen. The warning
        // therefore fires only when the section break comes before the global name field in the
        // list, and it carries no field reference.
        suggestions.add(new Warning("Name field is global, and not per-record or per-section"));
      }

      //WikipediaInfoboxField sets many values
      if (field instanceof WikipediaInfoboxField) {
        //One field for Type and/or Name
        hasType = true;
        //One field for Name
        hasName = true;
        //One field for Date
        hasDate = true;
        //At least one field for Location
        hasLocation = true;
      }
    }

    // The four missing-piece suggestions are shared static instances. Every layout that reports
    // one returns the same object, with one common id and one dismissed flag.
    if (!hasDate) {
      suggestions.add(DateSuggestion);
    }
    if (!hasType) {
      suggestions.add(TypeSuggestion);
    }
    if (!hasName) {
      // Inserted at the front so the name requirement leads. For an empty list the final order is
      // SuggestionToSuggest, NameSuggestion, DateSuggestion, TypeSuggestion, LocationSuggestion.
      suggestions.add(0, NameSuggestion);
    }
    if (!hasLocation) {
      suggestions.add(LocationSuggestion);
    }
    // The get-started suggestion goes ahead of everything else, including the name error inserted
    // just above.
    if (datalayout == null || datalayout.isEmpty()) {
      suggestions.add(0, new SuggestionToSuggest());
    }

    return suggestions;
  }

  /**
   * Valid means two things: a fresh validate gives no Error, and the stored suggestions list has
   * nothing blocking. Warnings, such as a missing date or location, never make a layout invalid.
   */
  public boolean isValid() {
    return validate()
        .stream()
        .anyMatch(s -> s instanceof Error) == false
        && hasBlockingSuggestions() == false;
  }

  /**
   * A dismissed suggestion never blocks. An undismissed Error always blocks. An undismissed
   * decision blocks while it is required and its resolution is null or blank. Warnings and add
   * suggestions never block.
   */
  public boolean hasBlockingSuggestions() {
    return suggestions.stream()
        .filter(s -> !s.dismissed)
        .anyMatch(s
            -> s instanceof Error
            || (s instanceof SuggestionWithDecisionNeeded decision
            && (decision.required && !decision.isResolved())));
  }

  /**
   * True as soon as any non-null field is a LocationOutputField or WikipediaInfoboxField. It does
   * not check whether that field can produce a coordinate.
   */
  public boolean canMapALocation() {
    for (Field field : datalayout) {
      if (field == null || !(field instanceof LocationOutputField
          || field instanceof WikipediaInfoboxField)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * True when any field is an AIQueryField or AIField, the two field kinds that send record text
   * to an LLM service with an access key.
   */
  public boolean requiresAuthentication() {
    for (Field field : datalayout) {
      if (field == null || !(field instanceof AIQueryField
          || field instanceof AIField)) {
        continue;
      }
      return true;
    }
    return false;
  }

  public boolean requiresExternalServices() {
    for (Field field : datalayout) {
      if (field == null || !field.getClass().isAnnotationPresent(RequiresExternalService.class)) {
        continue;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the first metadata field, in list order, whose position is Global and whose class is c
   * or a subclass of it. For example, global(TypeField.class) can return a TypeGlobalField; the
   * unchecked cast rests on the isAssignableFrom filter.
   */
  public <F extends MetaDataField> Optional<F> global(Class<F> c) {
    return datalayout.stream()
        .filter(field -> field instanceof MetaDataField)
        .filter(field -> field.position instanceof RecordPosition.Global)
        .filter(field -> c.isAssignableFrom(field.getClass()))
        .<F>map(field -> (F) field)
        .findFirst();
  }

  public DataLayout() {
    this.datalayout = new ArrayList<>();
  }

  /**
   * Copies the given list, so later changes to the caller's list do not reach the layout. Null
   * gives an empty layout.
   */
  public DataLayout(List<Field> datalayout) {
    this.datalayout = datalayout == null ? new ArrayList<>() : new ArrayList<>(datalayout);
  }

  /**
   * Loads fields and suggestions through fromJSON, which throws IllegalArgumentException for input
   * that is not a layout, so no half-built layout is returned.
   */
  public DataLayout(JsonObject json) {
    this.datalayout = new ArrayList<>();
    this.fromJSON(json);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Suggestions">
  public static abstract class Suggestion {

    /**
     * Random identity used to save suggestions and to reject duplicates when loading. equals and
     * hashCode ignore it, just as they ignore dismissed.
     */
    public String id = UUID.randomUUID().toString();

    /**
     * If the user dismisses this suggestion, we will retain it, but not show
     * the message or require it to be true, like being added to the layout.
     */
    public boolean dismissed = false;

    /**
     * A short and sweet description of what has to be changed.
     */
    public final String suggestion;

    /**
     * A list of fields most closely related to this error or suggestion.
     */
    public final ArrayList<Field> fields = new ArrayList<>();

    public Suggestion(String suggestion) {
      this.suggestion = suggestion;
    }

    public Suggestion(String suggestion, Field field) {
      this.suggestion = suggestion;
      this.fields.add(field);
    }

    @Override
    public String toString() {
      return suggestion;
    }

    /**
     * Entry point for builder chains, for example
     * Suggestion.to(text).from(position).using(field).then(other).build().
     */
    public static SuggestionBuilder to(String suggestion) {
      return new SuggestionBuilder(suggestion);
    }

    @Override
    public boolean equals(Object o) {
      // Two suggestions are equal when they have exactly the same class, the same text and the
      // same related fields in the same order, compared with Field.equals. Neither id nor
      // dismissed takes part.
      if (this == o) {
        return true;
      }
      if (o == null) {
        return false;
      }
      if (getClass() != o.getClass()) {
        return false;
      }

      if (o instanceof Suggestion other) {
        if (!Objects.equals(this.suggestion, other.suggestion)) {
          return false;
        }

        return Objects.equals(this.fields, other.fields);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Built from the same two members as equals, so equal suggestions hash alike.
      int hash = 7;
      hash = 17 * hash + Objects.hashCode(this.suggestion);
      hash = 17 * hash + Objects.hashCode(this.fields);
      return hash;
    }
  }

  /**
   * Something that is wrong with the layout that will block the factoid layout
   * from working.
   */
  public static class Error extends Suggestion {

    public Error(String suggestion) {
      super(suggestion);
    }

    public Error(String suggestion, Field field) {
      super(suggestion, field);
    }
  }

  /**
   * Something that Running Reality recommends but will not allow automatic
   * transformation.
   */
  public static class Warning extends Suggestion {

    public Warning(String suggestion) {
      super(suggestion);
    }
  }

  /**
   * A suggestion on the next steps to building the factoid layout.
   */
  public static class SuggestionToAdd extends Suggestion {

    public SuggestionToAdd(String suggestion, Field field) {
      super(suggestion, field);
    }

    /**
     * Copies the given fields into this suggestion's own list, leaving the caller's list
     * untouched.
     */
    public SuggestionToAdd(String suggestion, List<Field> fields) {
      super(suggestion);
      this.fields.addAll(fields);
    }
    /**
     * Saved flag for whether the suggested fields were added. toJSON writes it for every
     * SuggestionToAdd, including SuggestionWithQuestion.
     */
    public boolean hasBeenAdded = false;
  }

  /**
   * A specific suggestion by using an AI question.
   */
  public static class SuggestionWithQuestion extends SuggestionToAdd {

    public Question question;

    public SuggestionWithQuestion(String suggestion,
                                  Question question,
                                  List<Field> fields) {
      super(suggestion, fields);
      this.question = question;
    }

    @Override
    public boolean equals(Object o) {
      // Adds the question to the inherited comparison. The exact-class test in super.equals
      // already keeps a plain SuggestionToAdd from matching.
      if (o instanceof SuggestionWithQuestion other) {
        return super.equals(o) && Objects.equals(question, other.question);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return super.hashCode() + Objects.hashCode(question);
    }
  }

  /**
   * Surface a concrete product decision that the user should make before a
   * policy is applied or a change is accepted.
   */
  public static class SuggestionWithDecisionNeeded extends Suggestion {

    /**
     * Decision state: the reason, the offered choices, the affected field labels as plain strings,
     * the discussion thread and the chosen resolution. toJSON saves all of it, and equals compares
     * all of it.
     */
    public String reason;
    public final List<String> choices = new ArrayList<>();
    public final List<String> affectedFields = new ArrayList<>();
    public final List<DiscussionEntry> discussion = new ArrayList<>();
    /**
     * When false, the decision never blocks, even while it has no resolution.
     */
    public boolean required = true;
    public String resolution;

    public SuggestionWithDecisionNeeded(String suggestion) {
      super(suggestion);
    }

    public SuggestionWithDecisionNeeded(String suggestion,
                                        List<Field> fields) {
      super(suggestion);
      this.fields.addAll(fields);
    }

    /**
     * Blank text does not count as a resolution, so a whitespace-only answer still blocks a
     * required decision.
     */
    public boolean isResolved() {
      return this.resolution != null && !this.resolution.isBlank();
    }

    @Override
    public boolean equals(Object o) {
      // Compares every decision member after the inherited class, text and field comparison. id
      // and dismissed still do not take part.
      return o instanceof SuggestionWithDecisionNeeded other
          && (super.equals(o)
          && Objects.equals(this.reason, other.reason)
          && this.choices.equals(other.choices)
          && this.affectedFields.equals(other.affectedFields)
          && this.discussion.equals(other.discussion)
          && this.required == other.required
          && Objects.equals(this.resolution, other.resolution));
    }

    @Override
    public int hashCode() {
      // Objects.hash over the same members as equals, so equal decisions hash alike.
      return Objects.hash(super.hashCode(), reason, choices, affectedFields,
                          discussion, required, resolution);
    }
  }

  /** A discussion entry retained with the decision it belongs to. */
  public record DiscussionEntry(String author, String text) {
    /**
     * Rejects a null or blank author or text. A saved entry missing either one therefore fails
     * toSuggestion, and with it the whole layout load.
     */
    public DiscussionEntry {
      if (author == null || author.isBlank()
          || text == null || text.isBlank()) {
        throw new IllegalArgumentException("Discussion entries require an author and text.");
      }
    }
  }

  /**
   * A suggestion by the Running Reality software.
   */
  public static class SuggestionToSuggest extends Suggestion {

    public SuggestionToSuggest() {
      this("Get started by automatically identifying common data fields.");
    }

    public SuggestionToSuggest(String suggestion) {
      super(suggestion);
    }
  }

  /**
   * Shared instances used by validate. NameSuggestion and TypeSuggestion are Errors and make
   * isValid false; DateSuggestion and LocationSuggestion are Warnings and never do.
   */
  public static Suggestion NameSuggestion = new DataLayout.Error("Layout must have one 'Name' field per-record that is also set to 'UseAsObjectName'.");
  public static Suggestion TypeSuggestion = new DataLayout.Error("Layout must have one 'Type' field, either per-record or fixed across the whole data source.");
  public static Suggestion DateSuggestion = new DataLayout.Warning("Layout should have at least one 'Date' field, either per-record or fixed across the whole data source.");
  public static Suggestion LocationSuggestion = new DataLayout.Warning("Identify location fields so that the results can be shown in the map.");
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="SuggestionBuilders">
  /**
   * Help people build the suggestions in Java code.
   */
  public static class SuggestionBuilder {

    /**
     * State gathered by the chain: the text, a position that is applied only to the first field
     * added, and the fields in the order they were added.
     */
    protected String suggestion = null;
    protected RecordPosition position = null;
    protected ArrayList<Field> fields = new ArrayList<>();

    protected SuggestionBuilder(String suggestion) {
      this.suggestion = suggestion;
    }

    /**
     * Copies the text, position and fields, so the question builder carries on the same chain.
     */
    protected SuggestionBuilder(SuggestionBuilder other) {
      this.suggestion = other.suggestion;
      this.fields.addAll(other.fields);
      this.position = other.position;
    }

    /**
     * Sets the position for the first field. Once any field has been added it has no effect,
     * because then applies it only while the list is empty.
     */
    public SuggestionBuilder from(RecordPosition position) {
      this.position = position;
      return this;
    }

    /**
     * Adds an AIQueryField that reads the text section as the first field, then switches to the
     * question builder. The AI field gets its position directly, and because the list is now
     * non-empty, a position set earlier by from(RecordPosition) reaches no later field.
     */
    public SuggestionBuilderWithQuestion from(Question question) {
      this.fields.add(new AIQueryField().query(question).from(new RecordPosition.TextSection()));
      return new SuggestionBuilderWithQuestion(this, question);
    }

    /**
     * Same as then; the two names just read differently in a chain.
     */
    public SuggestionBuilder using(Field field) {
      then(field);
      return this;
    }

    /**
     * The builder's position is copied only onto the first field, replacing whatever position that
     * field had. Later fields keep their own positions.
     */
    public SuggestionBuilder then(Field field) {
      if (position != null
          && fields.isEmpty()) {
        field.position = position;
      }
      fields.add(field);
      return this;
    }

    /**
     * Produces a SuggestionToAdd that holds a copy of the builder's fields.
     */
    public Suggestion build() {
      return new SuggestionToAdd(this.suggestion, this.fields);
    }
  }

  /**
   * Help people build the suggestions in Java code.
   */
  public static class SuggestionBuilderWithQuestion extends SuggestionBuilder {

    protected Question question = null;

    protected SuggestionBuilderWithQuestion(SuggestionBuilder builder,
                                            Question question) {
      super(builder);
      this.question = question;
    }

    @Override
    public SuggestionBuilderWithQuestion then(Field field) {
      // After adding, the chain's second field is linked to the AI field's JSON output, provided
      // the AI question has a template. Its inputs become JSONKeyFromField references under the AI
      // field's label. Only the second field is linked; a third or later field is added unchanged.
      super.then(field);
      if (fields.size() == 2
          && fields.get(0) instanceof AIQueryField ai
          && ai.query.template != null) {
        // Without a label, the suggestion text becomes the AI field's label, so the references
        // below have a name to point at. For example, text 'Find ships' makes a NameField read key
        // 'name' of the field labelled 'Find ships'.
        if (ai.label == null) {
          ai.label = suggestion;
        }
        String label = ai.label;
        JsonObject template = ai.query.template;
        // Only event, name and compound-location fields are linked. A field of any other type
        // keeps whatever position it already had.
        switch (field) {
          // An event reads its date, name and performer from the keys date, event and by.
          case EventDataField edf -> {
            edf.date = new RecordPosition.JSONKeyFromField(label, "date");
            edf.eventName = new RecordPosition.JSONKeyFromField(label, "event");
            edf.by = new RecordPosition.JSONKeyFromField(label, "by");
          }
          case NameField nf
                -> nf.position = new RecordPosition.JSONKeyFromField(label, "name");
          case LocationCompoundField lcf -> {
            lcf.date = new RecordPosition.JSONKeyFromField(label, "date");
            lcf.latitude = new RecordPosition.JSONKeyFromField(label, "latitude");
            lcf.longitude = new RecordPosition.JSONKeyFromField(label, "longitude");
          }
          default -> {
          }
        }
      }
      return this;
    }

    @Override
    public SuggestionWithQuestion build() {
      // Keeps the question with the suggestion so it can be saved and compared.
      return new SuggestionWithQuestion(this.suggestion, this.question, this.fields);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Fields">
  ////////////////////////////////////////
  // ANNOTATION KEYS
  ////////////////////////////////////////
  /**
   * Annotate a data field class with the Java class type of the data it
   * produces.
   */
  @Inherited
  @Target(value = {ElementType.TYPE})
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Produces {

    // Retained at run time so reflection can read it. For example, LatitudeField declares Float,
    // which matches the Float that LocationCompoundField's Requires annotations ask of its
    // latitude and longitude links.
    public Class value();
  }

  /**
   * Annotate a DataLayout method or field for when it requires data of a
   * certain Java class type.
   */
  @Inherited
  @Target(value = {ElementType.METHOD, ElementType.FIELD})
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Requires {

    // The counterpart of Produces. A link marked Requires(Float.class) expects to point at a field
    // that produces a Float.
    public Class value();
  }

  /**
   * Annotate a data field class for when it requires an external service to do
   * its work.
   */
  @Inherited
  @Target(value = {ElementType.TYPE})
  @Retention(RetentionPolicy.RUNTIME)
  public @interface RequiresExternalService {
  }

  /**
   * Annotate a DataLayout method or field whose text is edited as multiple
   * lines.
   */
  @Inherited
  @Target(value = {ElementType.METHOD, ElementType.FIELD})
  @Retention(RetentionPolicy.RUNTIME)
  public @interface MultilineText {
  }

  /**
   * The relationship a record's location factoid is written under: Territory for types located by
   * a territory (cities, sites, nations...), and Location for every other type and for a missing type.
   */
  private static String locationRelationship(RecordMetaDataCache meta) {
    // Compares the type's allowed relationship class with Territory. Any other class, Movement
    // included, gives Location.
    return meta.type()
        .map(type -> type.getAllowedLocationRelationshipClass() == Territory.class ? "Territory" : "Location")
        .orElse("Location");
  }

  /**
   * Describes a particular data field to be parsed from a data source.
   *
   * The data field has several default and common parameters, and will have
   * additional parameters based on the specific subclass that ultimately
   * implements how the data gets parsed.
   *
   */
  public static abstract class Field {

    /**
     * An optional self-descriptive label for this field. If not null it can be
     * referenced for "earlier" label dependencies. See the RecordPosition class
     * for how those are configured.
     */
    @MetaDataAnnotations.WhenToUse("A name for this field by which it can be referenced or linked as an input to other fields.")
    public String label;

    /**
     * The position in the input data from which this field transforms data into
     * output.
     */
    @MetaDataAnnotations.WhenToUse("The link to the input data that this data field transforms.")
    @MetaDataAnnotations.MeaningOfNull("Required")
    public RecordPosition position;

    /**
     * Where in the DataLayout GUI is this field shown at.
     */
    public Point pixelposition = new Point(20, 20);

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    public Field() {
    }

    public Field(String label) {
      this.label = label;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Transform">
    public final Field from(RecordPosition p) {
      // Final and returns Field, so chaining after it loses the subclass type. Call
      // subclass-specific setters before from or knownAs in a chain.
      this.position = p;
      return this;
    }

    public final Field knownAs(String label) {
      this.label = label;
      return this;
    }

    public final String knownAs() {
      // Returns the label if set. Otherwise it returns the simple class name with 'Field' removed,
      // so an unlabelled LocationByNameField reads as LocationByName.
      return (this.label != null) ? this.label : this.getClass().getSimpleName().replace("Field", "");
    }

    // The last compiled regex, reused while the expression is unchanged.
    private transient volatile CompiledRegex compiledRegex;

    /**
     * Pairs the expression with its Pattern, so one volatile read yields a matching pair. The
     * cache belongs to one field instance and holds only the most recent expression.
     */
    private record CompiledRegex(String expression, Pattern pattern) {
    }

    /**
     * Apply the configured regex, using group 1 when present and otherwise the
     * entire match. A nonmatch is a normal skipped value, not an error.
     */
    protected final Optional<String> extractRegex(String value, String regex) {
      // A null input gives no value at all. A null regex passes the input through untouched,
      // without trimming.
      if (value == null) {
        return Optional.empty();
      }
      if (regex == null) {
        return Optional.of(value);
      }

      // Reads the cache once into a local, so a concurrent replacement cannot mix one expression
      // with another's pattern. An invalid expression makes Pattern.compile throw from here.
      CompiledRegex cached = compiledRegex;
      if (cached == null || !cached.expression.equals(regex)) {
        cached = new CompiledRegex(regex, Pattern.compile(regex));
        compiledRegex = cached;
      }
      Matcher match = cached.pattern.matcher(value);
      // find searches anywhere in the value, so the regex need not match the whole cell. With no
      // match the value is skipped.
      if (!match.find()) {
        return Optional.empty();
      }
      // Uses group 1 when the regex has any group, otherwise the whole match. A group 1 that took
      // no part in the match yields null and so no value. For example, 'Site (\d+)' and plain
      // '\d+' both turn 'Site 42, trench B' into '42'.
      return Optional.ofNullable(match.group(match.groupCount() > 0 ? 1 : 0))
        .map(String::trim);
    }

    /**
     * Let anyone override how they prepare any of the input data before
     * transform it.
     */
    protected Optional<String> prepareInput(String rawvalue) {
      // Passes the value through unchanged; the regex-capable subclasses override this with
      // extractRegex.
      return Optional.of(rawvalue);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="util">
    @Override
    public boolean equals(Object o) {
      // Equality means exact class, label and position. pixelposition and subclass options are
      // ignored, so two NameFields with the same label and position but different flags are equal,
      // which also affects Suggestion.equals.
      if (this == o) {
        return true;
      }
      if (o == null) {
        return false;
      }
      if (getClass() != o.getClass()) {
        return false;
      }
      if (o instanceof Field other) {
        if (!Objects.equals(this.label, other.label)) {
          return false;
        }
        return Objects.equals(this.position, other.position);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Built from the same label and position as equals.
      int hash = 7;
      hash = 71 * hash + Objects.hashCode(this.label);
      return 71 * hash + Objects.hashCode(this.position);
    }
    //</editor-fold>
  }

  /**
   * Reserve the data field but do nothing with it... yet.
   */
  public static class DraftField extends Field {
  }

  /**
   * Data from this field is used to define other data fields, not to create
   * factoids itself.
   */
  public static abstract class MetaDataField<T>
      extends Field {

    /**
     * Transform the single input data into another output type.
     */
    public Optional<T> transform(RecordFieldFetcher fetcher,
                                 ParsePublisher parser) {
      // A missing position and a fetch with no value both become the empty string, so the field
      // still gets to answer. Global fields rely on this to return their fixed value. Any
      // exception, an invalid regex included, gives no value.
      try {
        return Optional.ofNullable(this.position)
            .flatMap(p -> p.fetch(fetcher))
            .or(() -> Optional.of(""))
            .flatMap(this::prepareInput)
            .flatMap(rawvalue -> transform(rawvalue, parser.meta));
      } catch (Exception e) {
        //log, but it happens
      }
      return Optional.empty();
    }

    /**
     * The default answers nothing. Subclasses override it to convert one prepared string, using
     * the record's metadata when they need it.
     */
    protected Optional<T> transform(String data, RecordMetaDataCache meta) {
      return Optional.empty();
    }
  }

  /** Optionally extract the portion of a metadata field's value used as input. */
  public static abstract class RegexMetaDataField<T> extends MetaDataField<T> {

    @MetaDataAnnotations.WhenToUse("Optional Java Pattern regex applied to source text before this field parses it. Matcher.find uses capture group 1 when present, otherwise the whole match. A nonmatch produces no value. Multiple fields may read one source cell with different regexes. Escape backslashes in JSON.")
    @MetaDataAnnotations.MeaningOfNull("Use the entire source value unchanged")
    public String regex = null;

    @Override
    protected Optional<String> prepareInput(String rawvalue) {
      // The regex runs before transform, so subclass parsers only ever see the extracted text.
      return extractRegex(rawvalue, regex);
    }
  }

  /**
   * An input source that has or use multiple columns.
   */
  public static interface MultiInputField {
  }

  /**
   * Marker for metadata fields that can answer locat(e/ion) from their page
   * fetcher and parse publisher, and possibly other data.
   */
  public static interface LocationOutputField {

    /**
     * Default implementation will do nothing, leaving each subclass to solve
     * what to do with multi-input source fields.
     */
    default Optional<? extends ThatCanConvertToAFactoid> location(
        RecordFieldFetcher fetcher, ParsePublisher parser) {
      // Answers nothing; the single-input and multi-input interfaces below replace this default.
      return Optional.empty();
    }
  }

  /**
   * Marker for metadata fields that can answer location from a single input
   * data and any other data they have access to from a parser.
   */
  public static interface LocationOutputSingleInputField
      extends LocationOutputField {

    @Override
    default Optional<? extends ThatCanConvertToAFactoid> location(
        RecordFieldFetcher fetcher, ParsePublisher parser) {
      // Same fetch, empty-string fallback and prepareInput path as MetaDataField.transform. The
      // position is read through a cast to Field because an interface has none, so the
      // implementing class must extend Field; otherwise the cast throws and is caught as no
      // location.
      try {
        return Optional.ofNullable(((Field) this).position)
            .flatMap(p -> p.fetch(fetcher))
            .or(() -> Optional.of(""))
            .flatMap(((Field) this)::prepareInput)
            .flatMap(rawvalue -> location(rawvalue, parser.meta));
      } catch (Exception e) {
        //log, but it happens
      }
      return Optional.empty();
    }

    public Optional<? extends ThatCanConvertToAFactoid> location(String rawvalue,
                                                                 RecordMetaDataCache meta);
  }

  /**
   * Marker for metadata fields that can answer location from all column inputs
   * and/or any other data they have access to from a parser.
   */
  public static interface LocationOutputMultiInputField
      extends LocationOutputField {

    /**
     * Answer the location from the record's metadata gathered by other fields.
     */
    @Override
    default Optional<? extends ThatCanConvertToAFactoid> location(
        RecordFieldFetcher fetcher, ParsePublisher parser) {
      // Ignores the fetcher: the location is built from values that other fields have already
      // placed in parser.meta.
      return location(parser.meta);
    }

    public Optional<? extends ThatCanConvertToAFactoid> location(RecordMetaDataCache meta);
  }

  /**
   * A field that produces factoids, such as population data, structure data,
   * timeline data, location data, other data.
   */
  public static abstract class FactoidOutputField
      extends Field {

    public abstract Stream<Factoid> transform(RecordFieldFetcher fetcher,
                                              ParsePublisher parser);

    public Flow.Publisher<Stream<Factoid>> transformStreaming(RecordFieldFetcher fetcher,
                                                              ParsePublisher parser) {
      // Each factoid is submitted as its own one-element stream, and submit blocks while a
      // subscriber's buffer is full. The work starts once a subscriber has subscribed, and the
      // no-argument SubmissionPublisher runs it on its default executor.
      return subscriber -> {
        SubmissionPublisher<Stream<Factoid>> publisher = new SubmissionPublisher<>();
        // Subscribing before the task starts matters because SubmissionPublisher only delivers to
        // subscribers it already has; items submitted before that would reach no one.
        publisher.subscribe(subscriber);
        publisher.getExecutor().execute(() -> {
          try {
            // transform runs on the executor thread, not the caller's. Any throwable ends the
            // stream through closeExceptionally instead of escaping the task.
            transform(fetcher, parser).forEach(f -> publisher.submit(Stream.of(f)));
            publisher.close();
          } catch (Throwable t) {
            publisher.closeExceptionally(t);
          }
        });
      };
    }
  }

  /**
   * A field that reads one input and creates zero or more factoids from it.
   */
  public static class FactoidOutputSingleInputField
      extends FactoidOutputField {

    /**
     * The default turns one prepared string into no factoids; subclasses override it.
     */
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      return Stream.empty();
    }

    /**
     * Transform the single input data into one or more factoids.
     */
    @Override
    public Stream<Factoid> transform(RecordFieldFetcher fetcher,
                                     ParsePublisher parser) {
      // Same input path as MetaDataField.transform, and an exception gives an empty stream. The
      // stream is returned without being consumed, so an exception raised later, while a caller
      // consumes a lazy stream, is not caught here.
      try {
        return Optional.ofNullable(this.position)
            .flatMap(p -> p.fetch(fetcher))
            .or(() -> Optional.of(""))
            .flatMap(this::prepareInput)
            .map(rawvalue -> transform(rawvalue, parser.meta))
            .orElse(Stream.empty());
      } catch (Exception e) {
        //log, but it happens
      }
      return Stream.empty();
    }
  }

  /**
   * Generic parent of other field types that produce factoids, with the caveat
   * that they support a label for the date.
   */
  public static abstract class FactoidOutputSingleInputWithDateField
      extends FactoidOutputSingleInputField {

    /**
     * Subclasses look this link up with meta.date. Most of them emit nothing when the link is set
     * but does not resolve.
     */
    @MetaDataAnnotations.WhenToUse("This data occurs on a date represented by another (labeled) data field.")
    @MetaDataAnnotations.MeaningOfNull("Use any identified date")
    @DataLayout.Requires(CalendarDate.class)
    public RecordPosition.Field date = null;

    public FactoidOutputSingleInputWithDateField usingDate(RecordPosition.Field datelabel) {
      this.date = datelabel;
      return this;
    }
  }

  /** Apply optional regex extraction before date-bearing factoid transformation. */
  public static abstract class RegexFactoidOutputSingleInputWithDateField
      extends FactoidOutputSingleInputWithDateField {

    @MetaDataAnnotations.WhenToUse("Optional Java Pattern regex applied to source text before this field parses it. Matcher.find uses capture group 1 when present, otherwise the whole match. A nonmatch produces no factoid. Multiple fields may read one source cell with different regexes. Escape backslashes in JSON.")
    @MetaDataAnnotations.MeaningOfNull("Use the entire source value unchanged")
    public String regex = null;

    @Override
    protected Optional<String> prepareInput(String rawvalue) {
      return extractRegex(rawvalue, regex);
    }
  }

  /**
   * Parent of other field types that produce factoids from the data of
   * multiple other fields.
   */
  @MetaDataAnnotations.WhenToUse("")
  public static abstract class FactoidOutputMultiInputField
      extends FactoidOutputField
      implements MultiInputField {

    /**
     * The default produces nothing. Subclasses build factoids only from values already in the
     * record's metadata.
     */
    public Stream<Factoid> transform(RecordMetaDataCache meta) {
      return Stream.empty();
    }

    /**
     * Transform the multiple input data into one or more factoids.
     */
    @Override
    public final Stream<Factoid> transform(RecordFieldFetcher fetcher,
                                           ParsePublisher parser) {
      // Final, so every multi-input field ignores the fetcher and takes its inputs from
      // parser.meta alone.
      return transform(parser.meta);
    }
  }

  /**
   * Generic parent of other field types that produce factoids, with the caveat
   * that they support a label for the date.
   */
  @MetaDataAnnotations.WhenToUse("")
  public static abstract class FactoidOutputMultiInputWithDateField
      extends FactoidOutputMultiInputField
      implements MultiInputField {

    @MetaDataAnnotations.WhenToUse("This data occurs on a date represented by another (labeled) data field.")
    @MetaDataAnnotations.MeaningOfNull("Use any identified date")
    @DataLayout.Requires(CalendarDate.class)
    public RecordPosition.Field date = null;

    public FactoidOutputMultiInputWithDateField usingDate(RecordPosition.Field datelabel) {
      this.date = datelabel;
      return this;
    }
  }

  /**
   * Use this interface for fields that need access to the world to be able to
   * make determinations or proposals.
   */
  public static interface FieldThatRequiresLoadedWorld {
  }

  /**
   * A data field that links to a separate data source, which is loaded and
   * transformed on its own, submitting its factoids to the parent parser.
   */
  @MetaDataAnnotations.WhenToUse("Use this for a data field that links to a completely separate data source, such as a URL pointing to .")
  public static abstract class LinkedDataSourceField
      extends FactoidOutputField {

    @MetaDataAnnotations.WhenToUse("Optional Java Pattern regex to extract a linked source URL from surrounding text. Matcher.find uses capture group 1 when present, otherwise the whole match. A nonmatch skips the linked source. Escape backslashes in JSON.")
    @MetaDataAnnotations.MeaningOfNull("Use the entire source value unchanged")
    public String regex = null;

    @MetaDataAnnotations.WhenToUse("A nested layout for parsing the linked data source.")
    @MetaDataAnnotations.MeaningOfNull("Use default layout for this datasource")
    public ArrayList<Field> layout = null;

    protected DataSource datasource(String rawvalue,
                                    RecordMetaDataCache meta) throws IOException {
      // Opens the prepared value as a source location. WikipediaURLField overrides this to build a
      // WikiPage. An IOException skips just that one value.
      return DataSource.fromSource(new Source(rawvalue));
    }

    /**
     * Perform the required transformation, with the helpful addition of a
     * {@code parser} that points to the parent source _and_ gets access to the
     * resulting stream of factoids related to this data field.
     *
     * @param source
     * @param parser
     */
    public abstract void transform(DataSource source, ParsePublisher parser);

    @Override
    protected Optional<String> prepareInput(String rawvalue) {
      return extractRegex(rawvalue, regex);
    }

    /**
     * Transform the compound input data as a series of factoid streams.
     */
    @Override
    public final Stream<Factoid> transform(RecordFieldFetcher fetcher,
                                           ParsePublisher parser) {
      // The position must be set, because it is used directly here without the empty-string
      // fallback of the single-input fields. Each fetched value that survives the regex is opened,
      // and its source is transformed for its effect on the parser.
      this.position.fetch(fetcher)
          .stream()
          .flatMap(rawvalue -> prepareInput(rawvalue).stream())
          .map(rawvalue -> {
            try {
              return datasource(rawvalue, parser.meta);
            } catch (IOException e) {
              //todo log
              return null;
            }
          })
          .filter(datasource -> datasource != null)
          .forEach(datasource -> transform(datasource, parser));
      // Always empty: factoids from the linked source reach the parser through
      // transform(DataSource, ParsePublisher).
      return Stream.empty();
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Nonspatial fields">
  /**
   * Parse the name of the object represented by this record.
   */
  @MetaDataAnnotations.WhenToUse("Use this to identify the primary name of the object represented by this record.")
  public static class NameField
      extends RegexMetaDataField<Name> {

    @Override
    public Optional<Name> transform(String data, RecordMetaDataCache meta) {
      // Blank input yields a generated bracketed name, but only when anonymous names are allowed.
      // For example, anonymousPrefix 'Ship' gives a name like '[Ship][4821937]', where the number
      // is a random integer below 10,000,000.
      if (data == null
          || data.length() == 0
          || data.isBlank()) {
        if (allowAnonymousIfBlank) {
          return Optional.of(new Name("[" + anonymousPrefix + "]"
              + "[" + (int) (Math.random() * 10000000) + "]"));
        }
        return Optional.empty();
      }
      // Placeholder values never produce a name, even with anonymous names allowed, because this
      // check comes after the blank check.
      if (data.equalsIgnoreCase("Unknown")
          || data.equalsIgnoreCase("Unk")
          || data.equalsIgnoreCase("NA")
          || data.equalsIgnoreCase("N/A")) {
        return Optional.empty();
      }
      // Each cut needs the mark at index 1 or later, so a value that starts with a bracket is kept
      // whole. With both options on, 'Athens (Attica), Greece' is cut to 'Athens' at the
      // parenthesis, and the comma cut then finds nothing.
      if (excludeParentheticals && data.indexOf('(') > 0) {
        data = data.substring(0, data.indexOf('(')).trim();
      }
      if (excludeParentheticals && data.indexOf('[') > 0) {
        data = data.substring(0, data.indexOf('[')).trim();
      }
      if (excludeParentheticals && data.indexOf('{') > 0) {
        data = data.substring(0, data.indexOf('{')).trim();
      }
      // The punctuation cuts run after the bracket cuts, and each one re-scans the text already
      // shortened. A hyphen counts as punctuation, so 'Aix-en-Provence' becomes 'Aix'.
      if (excludeAfterPunctuation && data.indexOf(',') > 0) {
        data = data.substring(0, data.indexOf(',')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf(';') > 0) {
        data = data.substring(0, data.indexOf(';')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf('-') > 0) {
        data = data.substring(0, data.indexOf('-')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf(':') > 0) {
        data = data.substring(0, data.indexOf(':')).trim();
      }
      // The 150-character cap applies before cleaning and before the prefix is added, so a
      // prefixed name can end up longer than 150.
      if (data.length() > 150) {
        data = data.substring(0, 150);
      }
      data = SanitizerUtilities.cleanForXML(data);
      // The prefix is joined with one space, and the world lookup below uses the prefixed text.
      if (prefix != null && prefix.isBlank() == false) {
        data = SanitizerUtilities.cleanForXML(prefix.trim()) + " " + data;
      }
      // When an object with this name already exists, the result depends on suffixType. If
      // suffixType is set and the object has another type, the suffix string is appended.
      // Otherwise the text becomes the existing object's reference spelling, so both records name
      // the same object.
      RRObject o = Directory.getCurrentWorld().object(data);
      if (o != null) {
        if (suffixType != null
            && o.type() != suffixType) {
          data = data + suffixIfNameExistsAndIsAnotherType;
        } else {
          data = o.name().getReferenceSpelling();
        }
      }
      return Optional.ofNullable(new Name(data));
    }

    /**
     * validate requires at least one name field with this flag set; it defaults to true.
     */
    @MetaDataAnnotations.WhenToUse("This data is either the primary name of the object represented by this record or another related name.")
    public boolean useAsObjectName = true;

    @MetaDataAnnotations.WhenToUse("Use when names are hierarchical or catalog-scoped and a source value is not unique without its parent or catalog context. The prefix becomes part of the object's identity: prefix 'PBDB occurrence' and value '1' produce the ordinary name 'PBDB occurrence 1'. Leave null for standalone names. AnonymousNameField uses the prefix as a bracketed catalog component instead.")
    @MetaDataAnnotations.MeaningOfNull("Use the source name or identifier unchanged.")
    public String prefix = null;

    public NameField useAsObjectName() {
      this.useAsObjectName = true;
      return this;
    }

    public NameField useAsObjectName(boolean useAsObjectName) {
      this.useAsObjectName = useAsObjectName;
      return this;
    }

    /**
     * Set together with anonymousPrefix by allowAnonymousIfBlank(String).
     */
    public boolean allowAnonymousIfBlank = false;

    public String anonymousPrefix = "";

    public NameField allowAnonymousIfBlank(String prefix) {
      this.allowAnonymousIfBlank = true;
      this.anonymousPrefix = prefix;
      return this;
    }

    /**
     * Used only when an object of a different type already has the name; both values are set by
     * suffixIfNameExistsAndIsAnotherType.
     */
    public String suffixIfNameExistsAndIsAnotherType = null;
    public RRObjectType suffixType = null;

    public NameField suffixIfNameExistsAndIsAnotherType(RRObjectType type,
                                                        String s) {
      this.suffixType = type;
      this.suffixIfNameExistsAndIsAnotherType = s;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Exclude any text in the data field after a parenthesis or bracket")
    public boolean excludeParentheticals = false;

    @MetaDataAnnotations.WhenToUse("Exclude any text in the data field after a comma, semicolon, dash, or colon")
    public boolean excludeAfterPunctuation = false;
  }

  /**
   * Give the object an anonymous name built from its type, an optional prefix,
   * and a random number.
   */
  @MetaDataAnnotations.WhenToUse("Generate an anonymous name from the type (or Unknown), an optional prefix, and a random identifier. Source data does not determine the identity.")
  public static class AnonymousNameField
      extends NameField {

    @Override
    public Optional<Name> transform(String data, RecordMetaDataCache meta) {
      // Ignores the input value entirely. A record typed with short name 'Army' and prefix
      // 'Legion' gives '[Army][Legion][<random>]'. With no type, or with useTypeIfAvailable off,
      // the first part is '[Unknown]', and a null prefix adds nothing. A regex that fails to match
      // still leaves the record unnamed, because extraction runs first.
      String name = "";
      name += meta.type()
          .filter(t -> useTypeIfAvailable)
          .map(otype -> "[%s]".formatted(otype.shortName()))
          .orElse("[Unknown]");
      name += (this.prefix == null)
          ? ""
          : "[%s]".formatted(SanitizerUtilities.cleanForXML(this.prefix));
      name += "[%s]".formatted((int) (Math.random() * 10000000));
      return Optional.of(new Name(name));
    }

    @MetaDataAnnotations.WhenToUse("Add the type as a prefix to the name to improve categorization, like [Army][123456789].")
    public boolean useTypeIfAvailable = true;
  }

  /**
   * Parse a date by any available means. If the text cannot be parsed, no date
   * is produced.
   */
  @MetaDataAnnotations.WhenToUse("Parse a date using all available means, including: RR format, ISO 8601 format, custom format, and word descriptions like 5th century.")
  public static class DateField
      extends RegexMetaDataField {

    @MetaDataAnnotations.WhenToUse("Override all dates to make then BC because the data may not explicitly mark BC dates, i.e. due  to inconsistent ISO8601 BC handling.")
    public boolean alwaysMakeDatesBC = false;

    @MetaDataAnnotations.WhenToUse("Ignore any candidate month and day values from the data, instead using 01/01.")
    public boolean ignoreMonthAndDay = false;

    @MetaDataAnnotations.WhenToUse("Exclude any dates that are before this year, as a validation check")
    public int noDatesBefore = -10000;

    public DateField noDatesBefore(int noDatesBefore) {
      this.noDatesBefore = noDatesBefore;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Exclude any dates that are after this year, as a validation check")
    public int noDatesAfter = 2020;

    public DateField noDatesAfter(int noDatesAfter) {
      this.noDatesAfter = noDatesAfter;
      return this;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Parses by any supported means, then applies the BC, month-and-day and year-range options
      // through extraChecks.
      return ParseUtilities.toDateByAnyMeans(data)
          .flatMap(date -> extraChecks(date,
                                       this.alwaysMakeDatesBC, this.ignoreMonthAndDay,
                                       this.noDatesBefore, this.noDatesAfter));
    }

    protected static Optional<CalendarDate> extraChecks(CalendarDate date,
                                                        boolean alwaysMakeDatesBC,
                                                        boolean ignoreMonthAndDay,
                                                        int noDatesBefore,
                                                        int noDatesAfter) {
      if (date == null) {
        return Optional.empty();
      }
      // The BC flip comes before the range test. With the default floor of -10000, a source year
      // 12000 becomes -12000 and is then rejected.
      if (alwaysMakeDatesBC && date.after(0)) {
        date = new CalendarDate.Editable(-Math.abs(date.year()), date.month(), date.day());
      }

      // Keeps only the year, dropping month and day from the date as it stands after any BC flip.
      if (ignoreMonthAndDay) {
        date = new CalendarDate.Editable(date.year());
      }
      // Both bounds are year comparisons through CalendarDate.before and after; the default window
      // runs from -10000 to 2020.
      if (date.before(noDatesBefore)) {
        return Optional.empty();
      }
      if (date.after(noDatesAfter)) {
        return Optional.empty();
      }
      return Optional.ofNullable(date);
    }
  }

  /**
   * Convert data that expresses a point in time before this project's 1950 CE
   * present day epoch by using the declared geologic or calendar-offset unit.
   */
  @MetaDataAnnotations.WhenToUse("Use for numeric geological or archaeological ages such as PBDB max_ma/min_ma, 66 Ma, 12.5 ka, or 5000 calendar years BP. Choose the source's unit explicitly; two fields may read the same record for older and younger age boundaries. All units use 1950 CE as present. BP is a calendar-year offset, not radiocarbon calibration. The source's original precision and uncertainty should be retained separately. This field has no historical cutoff, but ages beyond CalendarDate's representable range produce no date.")
  public static class PrehistoryDateField extends RegexMetaDataField<CalendarDate> {

    /**
     * Each unit fixes a multiplier to whole years and the suffixes accepted after the number.
     */
    public enum Unit {
      MYA,
      KYA,
      BP
    }

    @MetaDataAnnotations.WhenToUse("Required source unit: MYA accepts Ma/Mya (million years), KYA accepts ka/Kya (thousand years), and BP accepts calendar years before 1950 CE. Bare numbers use this selected unit.")
    @MetaDataAnnotations.MeaningOfNull("Required: select the unit established by the source")
    public Unit unit = null;

    /**
     * Group 1 is an unsigned decimal number with an optional exponent, such as '12.5', '.5' or
     * '6.6e1'. Group 2 is whatever text follows it, checked later by matchesUnit. A leading minus
     * sign never matches.
     */
    private static final Pattern AGE = Pattern.compile("(?i)^\\s*([+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:e[+-]?\\d+)?)\\s*(.*?)\\s*$");
    /**
     * Upper bound on elapsed years, checked before narrowing. Together with the int check below,
     * it keeps the computed year within the range the code accepts.
     */
    private static final BigDecimal MAX_YEARS = BigDecimal.valueOf(2_147_485_597L);

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Without a unit the value is not guessed; validate reports the missing unit as an error.
      if (data == null || unit == null) {
        return Optional.empty();
      }
      Matcher match = AGE.matcher(data);
      // A suffix for a different unit rejects the value rather than converting it, so with unit
      // KYA the text '66 Ma' gives no date.
      if (!match.matches() || !matchesUnit(match.group(2))) {
        return Optional.empty();
      }
      try {
        BigDecimal multiplier = switch (unit) {
          case MYA -> BigDecimal.valueOf(1_000_000L);
          case KYA -> BigDecimal.valueOf(1_000L);
          case BP -> BigDecimal.ONE;
        };
        // BigDecimal keeps fractional ages exact until rounding: '12.5' with KYA gives exactly
        // 12500 years.
        BigDecimal years = new BigDecimal(match.group(1)).multiply(multiplier);
        if (years.signum() < 0 || years.compareTo(MAX_YEARS) >= 0) {
          return Optional.empty();
        }
        // Rounds half up to whole years and counts back from 1950. Results at 0 or below shift
        // down by one because the calendar has no year 0. So 5000 BP gives -3050, then -3051; 1950
        // BP gives 0, then -1; 66 Ma gives -65998050, then -65998051.
        long elapsedYears = years.setScale(0, RoundingMode.HALF_UP).longValueExact();
        long astronomicalYear = 1950L - elapsedYears;
        long calendarYear = astronomicalYear <= 0L ? astronomicalYear - 1L : astronomicalYear;
        // Rejects anything outside int range, including a value that rounded up onto
        // Integer.MIN_VALUE.
        if (calendarYear <= Integer.MIN_VALUE || calendarYear > Integer.MAX_VALUE) {
          return Optional.empty();
        }
        CalendarDate date = new CalendarDate.Editable((int) calendarYear);
        // Returns the date only when CalendarDate kept the year exactly as given; otherwise the
        // age is outside what it can represent.
        return date.year() == calendarYear ? Optional.of(date.toFixedDate()) : Optional.empty();
      } catch (ArithmeticException | IllegalArgumentException ex) {
        // Overflow in the exact conversion, or a malformed number, becomes no date instead of an
        // error.
        return Optional.empty();
      }
    }

    /**
     * An empty suffix accepts a bare number in the configured unit. Suffixes are trimmed,
     * lower-cased and whitespace-collapsed before an exact comparison, so 'Cal  Yr BP' matches BP
     * while 'Myr' matches nothing.
     */
    private boolean matchesUnit(String suffix) {
      if (suffix.isBlank()) {
        return true;
      }
      String normalized = suffix.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
      return switch (unit) {
        case MYA -> normalized.equals("ma")
            || normalized.equals("mya")
            || normalized.equals("million years ago");
        case KYA -> normalized.equals("ka")
            || normalized.equals("kya")
            || normalized.equals("thousand years ago");
        case BP -> normalized.equals("bp")
            || normalized.equals("yr bp")
            || normalized.equals("years bp")
            || normalized.equals("cal bp")
            || normalized.equals("cal yr bp")
            || normalized.equals("calendar years bp")
            || normalized.equals("years before present");
      };
    }
  }

  /**
   * Parse a date in the ISO 8601 format. If it cannot be parsed, no date is
   * produced.
   */
  @MetaDataAnnotations.WhenToUse("Parses a date using the ISO 8601 format.")
  public static class DateISO8601FormatField
      extends DateField {

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Delegates to CalendarDate's ISO parser. The BC, month-and-day and range options inherited
      // from DateField are not applied on this path, and a parse failure gives no date.
      try {
        return CalendarDate.fromISO8601String(data);
      } catch (Exception e) {
        return Optional.empty();
        //todo: log
      }
    }
  }

  /**
   * Use a specialized date format that goes beyond ISO and Running Reality.
   */
  @MetaDataAnnotations.WhenToUse("Parses a date using a custom Java DateTimeFormatter format. ")
  public static class DateCustomFormatField
      extends DateField {

    @MetaDataAnnotations.WhenToUse("Parse a date using a custom Java DateTimeFormatter format.")
    public DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;

    public DateCustomFormatField format(String format) {
      this.formatter = DateTimeFormatter.ofPattern(format);
      return this;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Parses with the configured formatter. As with the ISO variant, DateField's BC and range
      // options are not applied, and any failure gives no date.
      try {
        return CalendarDate.fromCustomString(data, formatter);
      } catch (Exception e) {
        return Optional.empty();
        //todo: log
      }
    }
  }

  /**
   * Resolve a PeriodO period, or entire reference, to a date.
   */
  @MetaDataAnnotations.WhenToUse("Use when a source cell contains a named historical period or full PeriodO URL rather than a literal date. This resolves one PeriodO boundary as a date: start by default, or end when useStartOfPeriod is false. For both boundaries, use two PeriodODateFields with distinct labels and link dated outputs to the appropriate one. Ambiguous labels shared by multiple PeriodO entries and unknown periods produce no date unless periodURLsByName explicitly maps the source label to a reviewed PeriodO URL.")
  public static class PeriodODateField
      extends DateField {

    @MetaDataAnnotations.WhenToUse("True uses the period's start date; false uses its end date. A historical period is a range, so choose the boundary according to the source's meaning rather than treating the whole period as one exact date.")
    public boolean useStartOfPeriod = true;

    @MetaDataAnnotations.WhenToUse("Map an exact source period label to a full PeriodO URL when several PeriodO authorities use that label. Add entries only after the intended authority has been established; unmatched labels still use unique-name lookup.")
    public HashMap<String, String> periodURLsByName = new HashMap<>();

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      try {
        // A mapping for the trimmed label takes priority; otherwise the label itself is looked up.
        // Null input becomes an empty name. For example, with 'Bronze Age' mapped to a PeriodO
        // URL, that URL is looked up, while an unmapped 'Iron Age' is looked up by name.
        String periodName = data == null ? "" : data.trim();
        return PeriodO
          .lookup(periodURLsByName.getOrDefault(periodName, periodName))
          .map(period -> this.useStartOfPeriod ? period.start : period.end);
      } catch (Exception e) {
        return Optional.empty();
        //todo log
      }
    }
  }

  /**
   * Parse a date in the Running Reality format. If it cannot be parsed, no
   * date is produced.
   */
  @MetaDataAnnotations.WhenToUse("Parses a date using the Running Reality MM/DD/YYYYEE format.")
  public static class DateRRField
      extends DateField {

    @MetaDataAnnotations.WhenToUse("Parse a date using a custom Java DateTimeFormatter format.")
    public DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;

    public DateRRField format(String format) {
      this.formatter = DateTimeFormatter.ofPattern(format);
      return this;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      try {
        // Parses with CalendarDate.fromString2 and, unlike the ISO and custom-format variants,
        // applies extraChecks.
        return extraChecks(CalendarDate.fromString2(data),
                           this.alwaysMakeDatesBC, this.ignoreMonthAndDay,
                           this.noDatesBefore, this.noDatesAfter);
      } catch (Exception e) {
        //todo log, but it happens
      }
      return Optional.empty();
    }
  }

  /**
   * Select one date from a date range in the JSON format: the configured key,
   * otherwise the first of the common range keys, otherwise the first value.
   */
  @MetaDataAnnotations.WhenToUse("Select and parse one date value from a JSON object using DateField. This field does not produce a date interval.")
  public static class DateJSONRangeField
      extends DateField {

    @MetaDataAnnotations.WhenToUse("Exclude any plain text that might be ahead of or behind the JSON snippet")
    public boolean excludePlainText = false;

    public DateJSONRangeField excludePlainText() {
      this.excludePlainText = true;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Use this JSON key when present. Otherwise select the first present key in this order: start, end, earliest, latest, duration; if none is present, use the first value encountered in the JSON object.")
    public String rangestartJSONKey = "";

    public DateJSONRangeField rangestartJSONKey(String rangestartJSONKey) {
      this.rangestartJSONKey = rangestartJSONKey;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Reserved and currently ignored. Only the single date selected by rangestartJSONKey or the fallback keys is returned.")
    public String rangeendJSONKey = "";

    public DateJSONRangeField rangeendJSONKey(String rangeendJSONKey) {
      this.rangeendJSONKey = rangeendJSONKey;
      return this;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      try {
        // Without a brace anywhere, the value cannot hold a JSON object, so no date is produced.
        if (data.indexOf('{') < 0) {
          return Optional.empty();
        }
        // A fenced reply, or excludePlainText, keeps only the text from the first '{' to the last
        // '}', dropping whatever surrounds the object.
        if (excludePlainText || (data.startsWith("```json"))) //goofy AI fix
        {
          data = data.substring(data.indexOf('{'), data.lastIndexOf('}') + 1).trim();
        }
        JSONObject json
            = new JSONObject(data.trim());
        // A configured key takes priority when present. getString throws for a non-string value
        // there, and the outer catch then gives no date.
        if (rangestartJSONKey.isEmpty() == false
            && json.has(rangestartJSONKey)) {
          return super.transform(json.getString(rangestartJSONKey), meta);
        }
        try {
          // Otherwise the first present key among start, end, earliest, latest and duration is
          // used, in that order. {"end":"1300","start":"1200"} gives 1200, since start is tried
          // first. If the chosen value fails to parse, no other key is tried.
          return super.transform(Stream.of("start", "end", "earliest", "latest", "duration")
              .filter(key -> json.has(key))
              .map(key -> json.optString(key))
              .findFirst()
              .orElseThrow(), meta);
        } catch (Exception e) {
          // With none of those keys, findFirst is empty, orElseThrow throws, and the first key
          // from the JSONObject's key iterator is used instead. An empty object throws again and
          // ends in the outer catch.
          return super.transform(StreamSupport.stream(Spliterators.spliteratorUnknownSize(json.keys(),
                                                                                          Spliterator.ORDERED),
                                                      false)
              .map(key -> json.optString(key))
              .findFirst()
              .orElseThrow(), meta);
        }
      } catch (Exception e) {
        e.printStackTrace();
        //todo: log
        return Optional.empty();
      }
    }
  }

  /**
   * A single date that is global across all records.
   */
  @MetaDataAnnotations.WhenToUse("Use this for a global date used by all records in the data. Set a label so other fields can reference it.")
  public static class DateGlobalField
      extends MetaDataField {

    public CalendarDate fixedDate;

    /**
     * The Global position and fixed label GlobalDate let other fields link to this date by label.
     */
    public DateGlobalField() {
      this.fixedDate = null;
      this.from(new RecordPosition.Global());
      this.knownAs("GlobalDate");
    }

    public DateGlobalField(CalendarDate date) {
      this.fixedDate = date;
      this.from(new RecordPosition.Global());
      this.knownAs("GlobalDate");
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      try {
        // Returns the fixed date for every record whatever the input; a null fixedDate gives no
        // date.
        return Optional.ofNullable(this.fixedDate);
      } catch (Exception e) {
        //todo: log
      }
      return Optional.empty();
    }
  }

  /**
   * Map to a Running Reality type from a simple string. The Transform will need
   * a "type" field for any mapping to happen.
   */
  @MetaDataAnnotations.WhenToUse("Use this when each record has its own type data for the Running Reality type. Use TypeGlobal when every record has the same type.")
  public static class TypeField
      extends MetaDataField<Class<? extends RRObjectType>> {

    @Override
    public Optional<Class<? extends RRObjectType>> transform(String data,
                                                             RecordMetaDataCache meta) {
      // The result is the class of whatever RRObjectType.lookup returns for the text. If anything
      // here throws, MetaDataField.transform turns it into no type.
      return Optional.ofNullable(RRObjectType.lookup(data).getClass());
    }
  }

  /**
   * Map to a Running Reality type from a simple global string.
   */
  @MetaDataAnnotations.WhenToUse("Use this for the Running Reality type that applies globally for ALL records in that file. Each record must map to a type to be imported.")
  public static class TypeGlobalField
      extends TypeField {

    @MetaDataAnnotations.MeaningOfNull("Required")
    public Class<? extends RRObjectType> globalType;

    /**
     * Starts with no type selected; validate reports the missing globalType as an error.
     */
    public TypeGlobalField() {
      this.globalType = null;
      this.from(new RecordPosition.Global());
      this.knownAs("GlobalType");
    }

    public TypeGlobalField(Class<? extends RRObjectType> fixedType) {
      this.globalType = fixedType;
      this.from(new RecordPosition.Global());
      this.knownAs("GlobalType");
    }

    public TypeGlobalField(RRObjectType fixedType) {
      // Stores the instance's runtime class. The unchecked cast holds because the class of any
      // RRObjectType instance is RRObjectType or a subclass.
      this.globalType = (Class<? extends RRObjectType>) fixedType.getClass();
      this.from(new RecordPosition.Global());
      this.knownAs("GlobalType");
    }

    @Override
    public Optional<Class<? extends RRObjectType>> transform(String data,
                                                             RecordMetaDataCache meta) {
      // Ignores the input and returns the configured class for every record.
      return Optional.ofNullable(this.globalType);
    }
  }

  /**
   * Import the value from the record as a secondary semantic subtype for the
   * record's object. The record's RRObjectType and behavior are unchanged.
   */
  @MetaDataAnnotations.WhenToUse("Use a source column to assign one semantic subtype to each record's RRObject. A subtype does not change the object's RRObjectType, behavior, or timeline. The record must have a type that allows subtypes. Existing definitions for that parent type are reused. Enable createMissingSubTypeDefinitions only when source values are suitable subtype names; missing definitions appear as separate approval rows above the factoids during import review. Otherwise missing subtypes are skipped.")
  public static class SubTypeField
      extends FactoidOutputField
      implements FieldThatRequiresLoadedWorld {

    @MetaDataAnnotations.WhenToUse("Propose a <SubType> definition for a previously undefined value under this record's RRObjectType. The definition is reviewed separately from its subtype factoids. Leave false to use only defined subtypes.")
    public boolean createMissingSubTypeDefinitions = false;

    @MetaDataAnnotations.WhenToUse("Optional Java Pattern regex selecting a subtype name from the source value. Matcher.find uses capture group 1 when present, otherwise the whole match. A nonmatch skips the subtype.")
    @MetaDataAnnotations.MeaningOfNull("Use the entire source value unchanged")
    public String regex = null;

    @Override
    protected Optional<String> prepareInput(String rawvalue) {
      return extractRegex(rawvalue, regex);
    }

    @Override
    public Flow.Publisher<Stream<Factoid>> transformStreaming(RecordFieldFetcher fetcher,
                                                              ParsePublisher parser) {
      // Delivers the whole result as a single stream on the subscribing thread, then completes.
      // request and cancel do nothing, and an exception from transform goes to onError.
      return subscriber -> {
        subscriber.onSubscribe(new Flow.Subscription() {
          @Override
          public void request(long count) {
          }

          @Override
          public void cancel() {
          }
        });
        try {
          subscriber.onNext(transform(fetcher, parser));
          subscriber.onComplete();
        } catch (Throwable error) {
          subscriber.onError(error);
        }
      };
    }

    @Override
    public Stream<Factoid> transform(RecordFieldFetcher fetcher, ParsePublisher parser) {
      // Needs a position, a record name and a type that allows subtypes; if any of these is
      // missing, no factoid is produced.
      if (position == null || parser.meta.name() == null) {
        return Stream.empty();
      }
      RRObjectType type = parser.meta.type().orElse(null);
      if (type == null || type instanceof RRObjectType.TypeThatAllowsSubTypes == false) {
        return Stream.empty();
      }

      // Applies the regex, trims, cleans XML and strips malformed characters, checking for blanks
      // both before and after cleaning. For example, ' Trireme ' becomes 'Trireme'.
      Optional<String> value = position.fetch(fetcher)
          .flatMap(this::prepareInput)
          .map(String::trim)
          .filter(s -> !s.isBlank())
          .map(SanitizerUtilities::cleanForXML)
          .map(SanitizerUtilities::stripMalformedCharacters)
          .map(String::trim)
          .filter(s -> !s.isBlank());
      if (value.isEmpty()) {
        return Stream.empty();
      }
      String subtypeName = value.get();
      // A subtype that is not yet defined is used only when definition creation is enabled and the
      // parser accepts the proposal; otherwise the value is skipped.
      boolean defined = Directory.getCurrentWorld().subtype(subtypeName, type) != null;
      if (!defined) {
        if (!createMissingSubTypeDefinitions
            || !parser.proposeSubType(new RRObjectSubType(type, subtypeName))) {
          return Stream.empty();
        }
      }
      // An undated factoid on the record's name, such as 'subtype = Trireme'.
      return Stream.of(new Factoid(parser.meta.name(), null,
          "subtype = " + subtypeName, parser.meta.cite()));
    }
  }

  /**
   * Activate the section break flag to separate some records in the data source
   * when the input data has multiple subject entries or explanations.
   */
  @MetaDataAnnotations.WhenToUse("Use section breaks to separate a multi-subject text into a series of records where each record covers a single historical subject.")
  public static class SectionBreakGlobalField
      extends MetaDataField {

    public static enum Methodology {
      HTML,
      RegEx,
      Tagged,
      BlankLine,
      BoldedLine,
      SectionTitles,
      LargerFont
    }

    public Methodology methodology = Methodology.BlankLine;

    public String delineators = "";

    /**
     * Global position and fixed label 'Section Break'. validate treats the presence of this field
     * as a sign that the layout is split into records.
     */
    public SectionBreakGlobalField() {
      this.from(new RecordPosition.Global());
      this.knownAs("Section Break");
    }

    public SectionBreakGlobalField(Methodology methodology) {
      this();
      this.methodology = methodology;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Configuration only: transform yields nothing, so readers take methodology and delineators
      // from the field itself, for example through global(SectionBreakGlobalField.class).
      return Optional.empty();
    }
  }

  /**
   * Limit PDF parsing to a range of pages.
   */
  @MetaDataAnnotations.WhenToUse("Limit PDF parsing to the selected starting and finishing pages.")
  public static class PageRangeGlobalField
      extends MetaDataField {

    public int startingFromPage = -1;
    public int finishingOnPage = -1;

    /**
     * Global position and fixed label 'Page Range'. Both page bounds default to -1.
     */
    public PageRangeGlobalField() {
      this.from(new RecordPosition.Global());
      this.knownAs("Page Range");
    }

    public PageRangeGlobalField(int startingFromPage,
                                int finishingOnPage) {
      this();
      this.startingFromPage = startingFromPage;
      this.finishingOnPage = finishingOnPage;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Configuration only; the page bounds are read from the field object, never from transform.
      return Optional.empty();
    }
  }

  /**
   * The number of header rows at the start of a table that the parser ignores
   * when transforming rows as records.
   */
  @MetaDataAnnotations.WhenToUse("The number of header rows in a table to ignore when transforming rows as records.")
  public static class HeaderRowsGlobalField
      extends MetaDataField {

    @MetaDataAnnotations.WhenToUse("The number of header rows in a table to ignore when transforming rows as records.")
    public int headerRows = 0;

    /**
     * Global position and fixed label 'Header Rows'; zero rows by default.
     */
    public HeaderRowsGlobalField() {
      this.from(new RecordPosition.Global());
      this.knownAs("Header Rows");
    }

    public HeaderRowsGlobalField(int rows) {
      this();
      this.headerRows = rows;
    }

    @Override
    public Optional<CalendarDate> transform(String data, RecordMetaDataCache meta) {
      // Configuration only; headerRows is read from the field object.
      return Optional.empty();
    }
  }

  /**
   * Parse a number as a latitude in decimal degrees.
   */
  @MetaDataAnnotations.WhenToUse("Parse a field that contains a latitude in decimal degrees. It must be combined into a (compound) location field")
  @DataLayout.Produces(Float.class)
  public static class LatitudeField
      extends RegexMetaDataField {

    @Override
    public Optional<Float> transform(String data, RecordMetaDataCache meta) {
      try {
        // The range check is inclusive, so -90 and 90 pass and 90.5 gives no value. Text that is
        // not a number throws and also gives no value.
        float lat = Float.parseFloat(data);
        if (lat < -90.0f || lat > 90.0f) {
          return Optional.empty();
        }
        return Optional.of(lat);
      } catch (Exception e) {
        //log, but it happens
      }
      return Optional.empty();
    }
  }

  /**
   * Parse a number as a longitude in decimal degrees.
   */
  @MetaDataAnnotations.WhenToUse("Parse a field that contains a longitude in decimal degrees. It must be combined into a (compound) location field")
  @DataLayout.Produces(Float.class)
  public static class LongitudeField
      extends RegexMetaDataField {

    @Override
    public Optional<Float> transform(String data, RecordMetaDataCache meta) {
      try {
        // Same shape as latitude, with the inclusive range -180 to 180.
        float lon = Float.parseFloat(data);
        if (lon < -180.0f || lon > 180.0f) {
          return Optional.empty();
        }
        return Optional.of(lon);
      } catch (Exception e) {
        //log, but it happens
      }
      return Optional.empty();
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Spatial Data Fields">
  /**
   * Combine latitude and longitude from different fields into a single
   * coordinate.
   */
  @MetaDataAnnotations.WhenToUse("Combine a latitude from one field and a longitude from another (labeled) field, i.e. from data stored in two spreadsheet columns.")
  @DataLayout.Produces(Coordinate.class)
  public static class LocationCompoundField
      extends FactoidOutputMultiInputWithDateField
      implements LocationOutputMultiInputField {

    /**
     * Links to labelled fields whose values are read from the metadata cache as Float.
     */
    @MetaDataAnnotations.WhenToUse(".")
    @MetaDataAnnotations.MeaningOfNull("Required")
    @Requires(Float.class)
    public RecordPosition.Field latitude;

    @MetaDataAnnotations.WhenToUse(".")
    @MetaDataAnnotations.MeaningOfNull("Required")
    @Requires(Float.class)
    public RecordPosition.Field longitude;

    @Override
    public Stream<Factoid> transform(RecordMetaDataCache meta) {
      // A date link that is set but does not resolve suppresses the factoid. An unset link lets
      // any cached date through, or no date at all.
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }

      try {
        // A missing latitude or longitude makes get throw, and the catch returns nothing. Degrees
        // are converted to radians for Coordinate, so 45 becomes about 0.7854.
        Optional<Float> lat = meta.data(latitude, Float.class);
        Optional<Float> lon = meta.data(longitude, Float.class);
        Coordinate c = new Coordinate(Math.toRadians(lat.get()),
                                      Math.toRadians(lon.get()));
        // Types located by a territory get [Territory]; all other types, and records without a
        // type, get [Location].
        String rtype = locationRelationship(meta);
        return Stream.of(new Factoid(meta.name(), dateToUse.orElse(null),
                                     "[" + rtype + "] has location = " + c.toFactoidFormat(), meta.cite()));
      } catch (Exception e) {
        //log, but it happens somehow
      }
      return Stream.empty();
    }

    /**
     * Builds the same coordinate as transform but ignores the date link, so a map point is
     * available even when the dated factoid is suppressed.
     */
    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(RecordMetaDataCache meta) {
      try {
        Optional<Float> lat = meta.data(latitude, Float.class);
        Optional<Float> lon = meta.data(longitude, Float.class);
        Coordinate c = new Coordinate(Math.toRadians(lat.get()),
                                      Math.toRadians(lon.get()));
        return Optional.of(c);
      } catch (Exception e) {
        //log, but it happens somehow
      }
      return Optional.empty();
    }
  }

  /**
   * Define a location by locating a city or other place by name.
   */
  @MetaDataAnnotations.WhenToUse("Use as a standalone location field for one named place per record, such as a findspot, excavation site, city, or region. It creates a dated location factoid without requiring a movement field. The place must match a location already modeled in Running Reality; unmatched names do not produce a location. For entries like 'Uruk (mod. Warka)', set excludeParentheticals when the parenthetical is a qualifier rather than part of the place name. Set excludeAfterPunctuation to remove a suffix following a comma, semicolon, dash, or colon when that suffix is not part of the place name.")
  public static class LocationByNameField
      extends RegexFactoidOutputSingleInputWithDateField
      implements LocationOutputSingleInputField, FieldThatRequiresLoadedWorld {

    @MetaDataAnnotations.WhenToUse("A phrase or series of characters within a data field to ignore during transforming, by removing it from the text before starting the location name match.")
    public List<String> phrasesToIgnore = new ArrayList<>();

    public LocationByNameField phraseToIgnore(String phraseToIgnore) {
      this.phrasesToIgnore.add(phraseToIgnore);
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Ignore a trailing parenthetical or bracketed qualifier when matching a single named place; 'Uruk (mod. Warka)' is matched as 'Uruk'. Leave false when the bracketed text is part of the place name.")
    public boolean excludeParentheticals = false;

    @MetaDataAnnotations.WhenToUse("Ignore text after a comma, semicolon, dash, or colon when it is a qualifier or suffix rather than part of the place name. Leave false for place names containing that punctuation.")
    public boolean excludeAfterPunctuation = false;

    /**
     * Exact normalized names mapped straight to coordinates or to existing objects. Both maps are
     * checked before any search, coordinates first.
     */
    public HashMap<String, Coordinate> phrasesToMap = new HashMap<>();

    public LocationByNameField phraseToMap(String phraseToMap, Coordinate c) {
      this.phrasesToMap.put(phraseToMap, c);
      return this;
    }

    public HashMap<String, Name> phrasesToMapToNames = new HashMap<>();

    public LocationByNameField phraseToMap(String phraseToMap, Name n) {
      this.phrasesToMapToNames.put(phraseToMap, n);
      return this;
    }

    /**
     * Static cache of location() results, shared by every instance and keyed by normalized name.
     * It is cleared when the world's object count changes. Only hits are stored, so a miss
     * searches again each time.
     */
    private static transient HashMap<String, ThatCanConvertToAFactoid> cachedResults = new HashMap<>();
    private static transient int cachedResults_numRRObjectAtTime = 0;

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }

      // Normalization happens before the map lookups, so map keys must be written in normalized
      // form. With excludeParentheticals on, the key 'Uruk' matches the cell 'Uruk (mod. Warka)'.
      String data_adjusted = this.locationNameToMatch(data);
      if (data_adjusted.isBlank()) {
        return Stream.empty();
      }
      // The coordinate map and then the name map answer before any world search. A name mapping
      // writes a bracketed object reference, not a coordinate.
      if (phrasesToMap.containsKey(data_adjusted)) {
        return Stream.of(new Factoid(
            meta.name(),
            dateToUse.orElse(null),
            "[Location] has location = " + phrasesToMap.get(data_adjusted).toFactoidFormat(),
            meta.cite()
        ));
      }
      if (phrasesToMapToNames.containsKey(data_adjusted)) {
        return Stream.of(new Factoid(
            meta.name(),
            dateToUse.orElse(null),
            "[Location] has location = [" + phrasesToMapToNames.get(data_adjusted) + "]",
            meta.cite()
        ));
      }

      // Scores every object in parallel, leaving out types located by Movement. It keeps scores
      // above 25 and takes the first in CandidateMatch's sort order. The factoid names the matched
      // object rather than a coordinate.
      RRObject bestCandidate = RRObject.all().parallel()
          .filter(o -> (o.type().getAllowedLocationRelationshipClass() != Movement.class))
          .map(o -> new CandidateMatch(o, data_adjusted))
          .filter(can -> can.score > 25.0)
          .sorted()
          .map(can -> can.o)
          .findFirst()
          .orElse(null);

      if (bestCandidate == null) {
        // No match prints a console note and produces no factoid; it is not treated as an error.
        System.out.println("No match found for the location named: " + data);
        return Stream.empty();
      }

      return Stream.of(new Factoid(
          meta.name(),
          dateToUse.orElse(null),
          "[Location] has location = [" + bestCandidate.name().getReferenceSpelling() + "]",
          meta.cite()
      ));
    }

    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(String data,
                                                                 RecordMetaDataCache meta) {
      String data_adjusted = this.locationNameToMatch(data);
      if (data_adjusted.isBlank()) {
        return Optional.empty();
      }

      if (phrasesToMap.containsKey(data_adjusted)) {
        return Optional.of(phrasesToMap.get(data_adjusted));
      }
      if (phrasesToMapToNames.containsKey(data_adjusted)) {
        // Resolves a mapped name to the centre of that object's territory in its latest real
        // state. If any step fails, the caller's catch gives no location.
        return Optional.of(RRObject.all(phrasesToMapToNames.get(data_adjusted))
            .timeline()
            .getLatestStateOfRealData()
            .location(TerritoryData.class)
            .getCenter());
      }

      // A change in world size is taken as a different world. Clearing the cache stops old matches
      // from outliving objects that were added or removed.
      if (Directory.getCurrentWorld().size() != cachedResults_numRRObjectAtTime) {
        cachedResults.clear();
        cachedResults_numRRObjectAtTime = Directory.getCurrentWorld().size();
      }
      ThatCanConvertToAFactoid c_cached = cachedResults.get(data_adjusted);
      if (c_cached != null) {
        return Optional.of(c_cached);
      }

      // Unlike transform, this search leaves out only persons, and the best match must have
      // location data. Its earliest real-data coordinate is returned and cached.
      Optional<Coordinate> c = RRObject.all().parallel()
          .filter(o -> o.type() != Person.TYPE)
          .map(o -> new CandidateMatch(o, data_adjusted))
          .filter(can -> can.score > 25.0)
          .sorted()
          .map(can -> can.o)
          .findFirst()
          .filter(o -> o.timeline().hasLocationData())
          .map(o -> o.timeline().getEarliestStateWithRealData().coordinate());
      c.ifPresent(c1 -> cachedResults.put(data_adjusted, c1));
      return c;
    }

    /**
     * Normalize the source value to the place name to match, removing ignored
     * phrases and any configured qualifiers.
     */
    private String locationNameToMatch(String data) {
      // Null becomes blank, and every caller treats blank as no result.
      if (data == null) {
        return "";
      }

      // Ignored phrases are removed first, so a bracket or punctuation mark inside an ignored
      // phrase never triggers the cuts below.
      String name = SanitizerUtilities
          .removePhrasesToIgnore(data, this.phrasesToIgnore)
          .trim();

      if (this.excludeParentheticals) {
        // The brackets are tried in the order (, [, {, each on the text left by the previous cut.
        for (char bracket : new char[] {'(', '[', '{'}) {
          int qualifier = name.indexOf(bracket);
          // A leading bracket may be part of the name, so never empty it.
          if (qualifier > 0) {
            name = name.substring(0, qualifier).trim();
          }
        }
      }

      if (this.excludeAfterPunctuation) {
        // 'Carthage, Tunisia - ruins' is cut to 'Carthage' at the comma, so the later dash no
        // longer appears in the text.
        for (char punctuation : new char[] {',', ';', '-', ':'}) {
          int suffix = name.indexOf(punctuation);
          // Preserve intentional leading punctuation in the place name.
          if (suffix > 0) {
            name = name.substring(0, suffix).trim();
          }
        }
      }
      return name;
    }
  }

  /**
   * Define a location by giving the latitude and longitude in decimal degrees.
   */
  @MetaDataAnnotations.WhenToUse("Parse a field that contains both a latitude and longitude, in decimal degrees, separated by a comma.")
  @DataLayout.Produces(Coordinate.class)
  public static class LocationCoordinateField
      extends RegexFactoidOutputSingleInputWithDateField
      implements LocationOutputSingleInputField {

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }
      // The relationship name comes from the record's type, so a record without a type makes get()
      // throw, and the caller's catch yields no factoid. A Coordinate reads '[Location] has
      // location = ...'; any other value writes its own clause after 'has '.
      return location(data, meta)
          .map(c -> (ThatCanConvertToAFactoid) c)
          .map(c -> new Factoid(meta.name(), dateToUse.orElse(null),
                                "[%s] has %s%s"
                                .formatted(meta.type().get().getAllowedLocationRelationshipClass().getSimpleName(),
                                           (c instanceof Coordinate) ? "location = " : "",
                                           c.toFactoidFormat()),
                                meta.cite()))
          .map(f -> Stream.of(f))
          .orElse(Stream.of(new Factoid[0]));
    }

    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(String data,
                                                                 RecordMetaDataCache meta) {
      // A value starting with LocationKey is a key into interFieldData, which lets another field
      // pass on a finished location object. A missing key gives no location.
      if (data.startsWith("LocationKey")) {
        return Optional.ofNullable((ThatCanConvertToAFactoid) meta.interFieldData.get(data));
      }
      try {
        // Otherwise the value must be exactly two comma-separated decimal degrees, latitude first:
        // '41.9, 12.5' becomes about (0.7313, 0.2182) radians. Three parts, or a part that is not
        // a number, give no location. No range check is made.
        String[] data_s = data.split(",");
        if (data_s.length != 2) {
          return Optional.empty();
        }
        double[] data_d = new double[data_s.length];
        for (int i = 0; i < data_s.length; i++) {
          data_d[i] = Math.toRadians(Double.parseDouble(data_s[i].trim()));
        }
        return Optional.of(new Coordinate(data_d[0], data_d[1]));
      } catch (Exception e) {
        //
      }
      return Optional.empty();
    }
  }

  /**
   * Find named places in free text and geocode them into location factoids.
   */
  @MetaDataAnnotations.WhenToUse("Parse a paragraph (or more) of text that contains named locations, such as cities. Uses geocoders (internal, Plieades, and GeoNames) to resolve proper names to a lat/lon.")
  public static class LocationFromTextField
      extends FactoidOutputSingleInputWithDateField
      implements LocationOutputSingleInputField, FieldThatRequiresLoadedWorld {

    ////////////////////////
    //  How to Detect Names
    ////////////////////////
    @MetaDataAnnotations.WhenToUse("Use the Apache NLP machine learning algorithm to identify multi-word names.")
    public boolean useApacheOpenNLP = false;

    public LocationFromTextField useApacheOpenNLP() {
      this.useApacheOpenNLP = true;
      return this;
    }

    ///////////////////////////
    //  What Geocoders use
    ///////////////////////////
    @MetaDataAnnotations.WhenToUse("Use the internal Running Reality geocoder to identify the locations of named places.")
    public boolean useInternalGeocoder = true;

    public LocationFromTextField useInternalGeocoder() {
      this.useInternalGeocoder = true;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Use the Pleiades geocoder to identify the locations of named places.")
    public boolean usePleiadesGeocoder = true;

    public LocationFromTextField usePleiadesGeocoder() {
      this.usePleiadesGeocoder = true;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Use the GeoNames geocoder to identify the locations of named places.")
    public boolean useGeoNamesGeocoder = true;

    public LocationFromTextField useGeoNamesGeocoder() {
      this.useGeoNamesGeocoder = true;
      return this;
    }

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }

      // Candidate names are uncommon words that start with an upper-case letter; OpenNLP can then
      // narrow them further to proper names.
      Stream<String> wordsstream = ParseUtilities.parseWords(data);

      //only try to look up uncommon words
      wordsstream = ParseUtilities.identifyUncommonWords(wordsstream)
          .filter(word -> Character.isUpperCase(word.charAt(0)));

      if (this.useApacheOpenNLP) {
        wordsstream = OpenNLP.identifyProperNamesFromTokens(wordsstream);
      }

      // Collected into a list because up to three geocoders each walk the words, and a Stream can
      // be consumed only once.
      List<String> words = wordsstream.toList();
      String rtype = locationRelationship(meta);
      ArrayList<Factoid> results = new ArrayList<>();
      // Each enabled geocoder adds its own factoids, so a place found by several geocoders yields
      // one factoid from each.
      if (this.useInternalGeocoder) {
        words.stream()
            .flatMap(word -> lookupWithRR(word, dateToUse.orElse(null)))
            .filter(ref -> ref instanceof CrossReference)
            .map(ref -> new Factoid(meta.name(), dateToUse.orElse(null),
                                    "[" + rtype + "] has location = " + ref.coord.toFactoidFormat(), meta.cite()))
            .forEach(f -> results.add(f));
      }
      if (this.usePleiadesGeocoder) {
        Pleiades
            .lookup(words)
            .filter(ref -> ref instanceof CrossReference)
            .map(ref -> (CrossReference) ref)
            .map(ref -> new Factoid(meta.name(), dateToUse.orElse(null),
                                    "[" + rtype + "] has location = " + ref.coord.toFactoidFormat(), meta.cite()))
            .forEach(f -> results.add(f));
      }
      if (this.useGeoNamesGeocoder) {
        GeoNames
            .lookup(words)
            .filter(ref -> ref instanceof CrossReference)
            .map(ref -> (CrossReference) ref)
            .map(ref -> new Factoid(meta.name(), dateToUse.orElse(null),
                                    "[" + rtype + "] has location = " + ref.coord.toFactoidFormat(), meta.cite()))
            .forEach(f -> results.add(f));
      }
      return results.stream();
    }

    /**
     * Always answers nothing, so this field counts for canMapALocation but never supplies a map
     * point itself.
     */
    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(String data,
                                                                 RecordMetaDataCache meta) {
      return Optional.empty();
    }

    private Stream<CrossReference> lookupWithRR(String word, CalendarDate date) {
      try {
        // Looks the word up as an exact object name. Ships and persons are skipped as places.
        RRObject o = Directory.getCurrentWorld().object(word);
        if (o == null) {
          return Stream.empty();
        }
        if (o.type() == Ship.TYPE
            || o.type() == Person.TYPE) {
          return Stream.empty();
        }
        // If the object does not exist on the record date, its latest real-data date is used
        // instead, so a known place still resolves when the dates do not overlap.
        if (o.existsOn(date) == false) {
          date = o.timeline().getLatestDateOfRealData();
        }
        // An object with no position on that date gives no reference, and any exception counts as
        // a miss.
        if (o.stateOn(date).coordinate() == Coordinate.NOWHERE) {
          return Stream.empty();
        }
        CrossReference ref = new CrossReference(word,
                                                o.stateOn(date).coordinate(),
                                                o,
                                                Citation.lookup("Running Reality"));
        return Stream.of(ref);
      } catch (Exception e) {
        //nothing to log
      }
      return Stream.empty();
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Alt Fields">
  /**
   * Apply alternative names.
   */
  @MetaDataAnnotations.WhenToUse("A field with an alternative name for the same object, such as an older name, different language, or different alphabet.")
  public static class AltNameField
      extends RegexFactoidOutputSingleInputWithDateField {

    @MetaDataAnnotations.WhenToUse("Exclude any text in the data field after a parenthesis or bracket")
    public boolean excludeParentheticals = false;

    @MetaDataAnnotations.WhenToUse("Exclude any text in the data field after a comma, semicolon, dash, or colon")
    public boolean excludeAfterPunctuation = false;

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }

      // Blank or placeholder values ('Unknown', 'Unk', 'NA', 'N/A', in any case) give no
      // alternative name.
      if (data == null
          || data.length() == 0
          || data.isBlank()) {
        return Stream.of(new Factoid[0]);
      }

      if (data.equalsIgnoreCase("Unknown")
          || data.equalsIgnoreCase("Unk")
          || data.equalsIgnoreCase("NA")
          || data.equalsIgnoreCase("N/A")) {
        return Stream.of(new Factoid[0]);
      }

      // Applies the same cuts, 150-character cap and XML cleaning as NameField, but no world
      // lookup. The result becomes an 'altname = ...' factoid on the linked date, or on any cached
      // date.
      data = transform(data);
      return Stream.of(new Factoid(meta.name(), dateToUse.orElse(null),
                                   "altname = " + data, meta.cite()));
    }

    /**
     * With excludeParentheticals on, 'Byzantium [Greek]' becomes 'Byzantium'. A value that starts
     * with a bracket is kept whole, because each cut needs index 1 or later.
     */
    protected String transform(String data) {
      if (excludeParentheticals && data.indexOf('(') > 0) {
        data = data.substring(0, data.indexOf('(')).trim();
      }
      if (excludeParentheticals && data.indexOf('[') > 0) {
        data = data.substring(0, data.indexOf('[')).trim();
      }
      if (excludeParentheticals && data.indexOf('{') > 0) {
        data = data.substring(0, data.indexOf('{')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf(',') > 0) {
        data = data.substring(0, data.indexOf(',')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf(';') > 0) {
        data = data.substring(0, data.indexOf(';')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf('-') > 0) {
        data = data.substring(0, data.indexOf('-')).trim();
      }
      if (excludeAfterPunctuation && data.indexOf(':') > 0) {
        data = data.substring(0, data.indexOf(':')).trim();
      }
      if (data.length() > 150) {
        data = data.substring(0, 150);
      }
      data = SanitizerUtilities.cleanForXML(data);
      return data;
    }
  }

  @MetaDataAnnotations.WhenToUse("A field with a list of alternative names for the same object, formatted in JSON with keys for names and values for languages and alphabets.")
  public static class AltNameListJSONField
      extends AltNameField {

    @MetaDataAnnotations.WhenToUse("Exclude any plain text that might be ahead of or behind the JSON snippet")
    public boolean excludePlainText = false;

    public AltNameListJSONField excludePlainText() {
      this.excludePlainText = true;
      return this;
    }

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }

      try {
        if (data == null
            || data.length() == 0
            || data.isBlank()) {
          return Stream.of(new Factoid[0]);
        }
        // The value must contain a '{' even though it is parsed as an array, because each entry is
        // an object.
        if (data.indexOf('{') < 0) {
          return Stream.empty();
        }
        // Trimming here cuts from the first '[' to the last ']', the brackets of the array.
        if (excludePlainText || (data.startsWith("```json"))) //goofy AI fix
        {
          data = data.substring(data.indexOf('['), data.lastIndexOf(']') + 1).trim();
        }
        JSONArray json
            = new JSONArray(data.trim());
        ArrayList<Factoid> results = new ArrayList<>();
        IntStream.range(0, json.length())
            .mapToObj(i -> json.optJSONObject(i))
            .forEach(json_o -> {
              try {
                String altname = transform(json_o.getString("name"));
                // optString returns an empty string for a missing key, so an entry with no
                // language still produces a factoid, ending in ' []'.
                String alphabet = SanitizerUtilities.cleanForXML(json_o.optString("alphabet"));
                String language = SanitizerUtilities.cleanForXML(json_o.optString("language"));
                if (altname != null && language != null) {
                  results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                          "altname = " + altname + " [" + language + "]", meta.cite()));
                }
                if (altname != null && alphabet != null && !alphabet.isBlank() && !alphabet.equalsIgnoreCase("latin") && !alphabet.equalsIgnoreCase(language)) {
                  results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                          "altname = " + altname + " [" + alphabet + "]", meta.cite()));
                }
              } catch (JSONException ex) {
                // An entry with no name raises JSONException, which is printed and skips only that
                // entry.
                Exceptions.printStackTrace(ex);
              }
            });
        return results.stream();
      } catch (Exception e) {
        //log, but it happens somehow
        e.printStackTrace();
      }
      return Stream.of(new Factoid[0]);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Geocoders">
  /**
   * Use the GeoNames id for this location to look up its lat/lon and store it
   * for this record by the given label name.
   */
  @MetaDataAnnotations.WhenToUse("Parse a field that contains a URL or id for a GeoNames.com lookup to resolve location, altnames, and possibly other data.")
  @DataLayout.RequiresExternalService
  public static class GeoNamesURLField
      extends RegexFactoidOutputSingleInputWithDateField
      implements LocationOutputSingleInputField {

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      ArrayList<Factoid> list = new ArrayList<>();
      // Nothing is produced unless the coordinate lookup succeeds. The catalog-id factoid is
      // undated and added whenever an id parses, while the location factoid follows the date link.
      GeoNames.lookupCoordinate(data).ifPresent(c -> {
        Citation gcite = Citation.lookup("GeoNames");
        GeoNames.id(data).ifPresent(id
            -> list.add(new Factoid(meta.name(), null, "catalogname = " + id, gcite)));
        String rtype = locationRelationship(meta);
        if (this.date == null || dateToUse.isPresent()) {
          list.add(new Factoid(meta.name(), dateToUse.orElse(null),
                               "[" + rtype + "] has location = " + c.toFactoidFormat(), gcite));
        }
      });
      return list.stream();
    }

    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(String data,
                                                                 RecordMetaDataCache meta) {
      return GeoNames.lookupCoordinate(data);
    }
  }

  /**
   * Use the Pleiades id for this location to look up its lat/lon and store it
   * for this record by the given label name.
   */
  @MetaDataAnnotations.WhenToUse("Parse a field that contains a URL or id for a Pleiades lookup to resolve location, altnames, and possibly other data.")
  @DataLayout.RequiresExternalService
  public static class PleiadesURLField
      extends RegexFactoidOutputSingleInputWithDateField
      implements LocationOutputSingleInputField {

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      ArrayList<Factoid> list = new ArrayList<>();
      // Works from the place record returned by the Pleiades lookup. Its locations give founding
      // and abandonment events, reprPoint gives the map point, and names give alternative names.
      // Each block fails on its own without affecting the others.
      Pleiades.lookup(data).ifPresent(json -> {
        Citation pcite = Citation.lookup("Pleiades");
        Pleiades.id(data).ifPresent(id
            -> list.add(new Factoid(meta.name(), null, "catalogname = " + id, pcite)));
        if (json.containsKey("locations")) {
          try {
            JsonArray locations
                = json.getJsonArray("locations");
            JsonObject json_l_first = locations.getJsonObject(0);
            if (json_l_first.containsKey("start")) {
              // The first location's start year dates a founding event, and it is also added to
              // the record's dates for later fields.
              CalendarDate.Editable date = new CalendarDate.Editable(json_l_first.getInt("start"));
              list.add(new Factoid(meta.name(), date, "[Government] founded", pcite));
              meta.addDate(date);
            }
            JsonObject json_l_last = locations.getJsonObject(locations.size() - 1);
            // The last location's end becomes an abandonment event only when that year is before
            // the current year. An end at or after the current year gives no abandonment.
            if (json_l_last.containsKey("end")
                && json_l_last.getInt("end", 2200) < CalendarDate.NOW.year()) {
              list.add(new Factoid(meta.name(), new CalendarDate.Editable(json_l_last.getInt("end")),
                                   "[Population] abandoned", pcite));
            }
          } catch (Exception e) {
            //..log
          }
        }
        // Same date rule as the GeoNames field: the point is written only when no date link is
        // set, or when the link resolves.
        if (json.containsKey("reprPoint") && (this.date == null || dateToUse.isPresent())) {
          try {
            JsonArray reprPoint
                = json.getJsonArray("reprPoint");
            String rtype = locationRelationship(meta);
            // reprPoint is ordered [lon, lat], so index 1 is written first: [23.7255, 37.9718]
            // becomes '(+37.9718,+23.7255)'.
            list.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                 "[" + rtype + "] has location = ("
                                 + format_coord.format(reprPoint.getJsonNumber(1).doubleValue()) + ","
                                 + format_coord.format(reprPoint.getJsonNumber(0).doubleValue()) + ")", //reprPoint is ordered (lon,lat)
                                 pcite));
          } catch (Exception e) {
            //..log
          }
        }
        if (json.containsKey("names")) {
          try {
            JsonArray names
                = json.getJsonArray("names");
            // Only names that have a romanized spelling become undated altname factoids.
            IntStream.range(0, names.size())
                .parallel()
                .mapToObj(i -> names.getJsonObject(i))
                .filter(jsono -> jsono.containsKey("romanized"))
                .map(jsono -> jsono.getString("romanized"))
                .map(altname -> SanitizerUtilities.cleanForXML(altname))
                .forEach(altname -> list.add(new Factoid(meta.name(), null,
                                                         "altname = " + altname, pcite)));
          } catch (Exception e) {
            //..log
          }
        }
      });
      return list.stream();
    }

    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(String data,
                                                                 RecordMetaDataCache meta) {
      return Pleiades.lookupCoordinate(data);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="AI Fields">
  /**
   * Prompt an AI LLM to create factoids from this data source.
   */
  @MetaDataAnnotations.WhenToUse("Use general guidance for an AI Large Language Model (LLM) to extract factoids.")
  @DataLayout.RequiresExternalService
  public static class AIField
      extends FactoidOutputSingleInputField {

    /**
     * Reference pages attached to each query when includeAttachments is on.
     */
    private static final List<String> DOCUMENTATION_URLS = List.of(
      "https://docs.example/docs/reference/factoids.jsp",
      "https://docs.example/docs/tutorial/editing.jsp",
      "https://docs.example/docs/tutorial/editingstyleguide.jsp");
    @MetaDataAnnotations.WhenToUse("The specific transformation to request.")
    @MultilineText
    public String request = """
                            Create factoids for all people ships, and military units in this document.""";

    /**
     * Overwritten with the provider's label each time a query is built. Because it is a public
     * field, a saved layout records the provider used last.
     */
    @MetaDataAnnotations.WhenToUse("The AI LLM service to use to ask the question")
    public String aiservice = "<grey>Default";

    @MetaDataAnnotations.WhenToUse("Send no queries to the LLM (which consume tokens) during data layout testing. Only send queries when you explicitly click the transform button.")
    public boolean noQueriesDuringTesting = true;

    @MetaDataAnnotations.WhenToUse("Include extra factoid documentation as attachments to the query. Increases accuracy but also token count.")
    public boolean includeAttachments = true;

    /**
     * Prompt header. ${request} and ${cite} are replaced literally, and the record text is
     * appended after the last line.
     */
    private static final String template = """
            ${request}
            Use this citation for the factoids: ${cite}
            Use this input document:
            """;

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      try {
        // Blocking path: collects the streamed reply into factoids and discards status messages.
        // Any failure is printed and gives no factoids.
        return FactoidStreamAdapter.collectFactoids(streamFactoids(data, meta, statusMessage -> {
        }));
      } catch (Exception e) {
        System.out.println("Problem submitting a query to the AI LLM");
        e.printStackTrace();
      }
      return Stream.of(new Factoid[0]);
    }

    @Override
    public Stream<Factoid> transform(RecordFieldFetcher fetcher,
                                     ParsePublisher parser) {
      // A run limited to fewer than 10 records counts as a layout test; with
      // noQueriesDuringTesting on, no query is sent.
      if (noQueriesDuringTesting && parser.maxrecords() < 10) {
        return Stream.empty();
      }
      return super.transform(fetcher, parser);
    }

    @Override
    public Flow.Publisher<Stream<Factoid>> transformStreaming(RecordFieldFetcher fetcher,
                                                              ParsePublisher parser) {
      try {
        if (noQueriesDuringTesting && parser.maxrecords() < 10) {
          return FactoidStreamAdapter.emptyFactoidPublisher();
        }
        // Streaming path. It fetches the cell with the same empty-string fallback but without
        // prepareInput, and forwards status messages to the parser.
        return Optional.ofNullable(this.position)
            .flatMap(p -> p.fetch(fetcher))
            .or(() -> Optional.of(""))
            .map(rawvalue -> streamFactoids(rawvalue, parser.meta, parser::status))
            .orElseGet(FactoidStreamAdapter::emptyFactoidPublisher);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return FactoidStreamAdapter.emptyFactoidPublisher();
    }

    private Flow.Publisher<Stream<Factoid>> streamFactoids(String data,
                                                           RecordMetaDataCache meta,
                                                           Consumer<String> statusListener) {
      // Blank or placeholder input sends nothing and gives an empty publisher.
      if (data == null
          || data.length() == 0
          || data.isBlank()) {
        return FactoidStreamAdapter.emptyFactoidPublisher();
      }

      if (data.equalsIgnoreCase("Unknown")
          || data.equalsIgnoreCase("Unk")
          || data.equalsIgnoreCase("NA")
          || data.equalsIgnoreCase("N/A")) {
        return FactoidStreamAdapter.emptyFactoidPublisher();
      }

      // The provider, key, model label and context size come from the default text-service policy
      // at call time, not from this field's settings.
      AIService.DefaultTextServiceProvider provider
          = AIService.DefaultTextService.policy();
      var textService = provider.service();
      var accesskey = provider.accessKey();
      var model = provider.preferredModelLabel();
      var contextBuffer = provider.preferredContextBuffer();
      aiservice = provider.serviceLabel();
      log.info(() -> "AI provider: " + provider.displayName
          + ", model: " + model
          + ", context buffer: " + contextBuffer);
      // The request, the citation and the record text are fitted together, along with the
      // attachments, to the provider's context buffer.
      var prompt = PreparedPrompt.fitToContextWindow(
          (template
              .replace("${request}", this.request)
              .replace("${cite}", meta.cite().cite))
          + data,
          attachments(),
          contextBuffer);
      // Sends the fitted query with the shared basic factoid instructions; the returned publisher
      // turns the streamed reply into factoid streams.
      return FactoidStreamAdapter.toFactoids(textService.analyzeStreaming(
          prompt.query(), PromptSet.BasicFactoidInstructions,
          prompt.attachments(), accesskey, statusListener));
    }

    private List<Attachment> attachments() {
      // The list is sized for every page. An unreadable page is printed and left out, and with
      // includeAttachments off the list stays empty.
      var attachments = new ArrayList<Attachment>(DOCUMENTATION_URLS.size());
      if (this.includeAttachments) {
        for (String url : DOCUMENTATION_URLS) {
          try {
            attachments.add(new Attachment(url));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return attachments;
    }

  }

  /**
   * Send a configureable query to an OpenAI ChatGPT API to parse a question and
   * return a result in the JSON format.
   */
  @MetaDataAnnotations.WhenToUse("Use a question and an AI Large Language Model (LLM) to extract structured data in the JSON format.")
  @DataLayout.Produces(JSONObject.class)
  @DataLayout.RequiresExternalService
  public static class AIQueryField
      extends MetaDataField<JSONObject> {

    @MetaDataAnnotations.WhenToUse("The query \"prompt\" language to send to the AI LLM to have it extract structured output data from the input.")
    public Question query = null;

    public AIQueryField query(Question query) {
      this.query = query;
      return this;
    }

    /**
     * Descriptive label built from the preferred model when the field is created. The query path
     * below calls the service object directly.
     */
    @MetaDataAnnotations.WhenToUse("The AI LLM service to use to ask the question")
    public String aiservice = "OpenAI " + OpenAI.PreferredModelVersion.policy().name();

    @MetaDataAnnotations.WhenToUse("Exclude from the input any HTML, Wikipedia markup, XML, or JSON formatting to reduce the number of tokens sent to the LLM")
    public boolean excludeFormatting = true;

    public AIQueryField excludeFormatting() {
      this.excludeFormatting = true;
      return this;
    }

    /**
     * Same date options as DateField, applied to a 'date' key in the JSON reply.
     */
    @MetaDataAnnotations.WhenToUse("Override all dates to make then BC because the data may not explicitly mark BC dates, i.e. due  to inconsistent ISO8601 BC handling.")
    public boolean alwaysMakeDatesBC = false;

    @MetaDataAnnotations.WhenToUse("Ignore any candidate month and day values from the data, instead using 01/01.")
    public boolean ignoreMonthAndDay = false;

    @MetaDataAnnotations.WhenToUse("Exclude any dates that are before this year, as a validation check")
    public int noDatesBefore = -10000;

    @MetaDataAnnotations.WhenToUse("Exclude any dates that are after this year, as a validation check")
    public int noDatesAfter = 2020;

    @MetaDataAnnotations.WhenToUse("Send no queries to the LLM (which consume tokens) during data layout testing. Only send queries when you explicitly click the transform button.")
    public boolean noQueriesDuringTesting = true;

    private static final boolean debug = false;

    /**
     * We should override the normal transform method to take advantage of the
     * RecordParser-supplied methods to get data from other fields. This is
     * particularly important for passing through data from earlier questions.
     */
    @Override
    public final Optional<JSONObject> transform(RecordFieldFetcher fetcher,
                                                ParsePublisher parser) {
      // A run of fewer than 10 records counts as a test. With noQueriesDuringTesting on, the field
      // answers nothing and sends no query.
      if (noQueriesDuringTesting && parser.maxrecords() < 10) {
        System.out.println("Not calling OpenAI ChatGPT during a test transformation.");
      }
      if (noQueriesDuringTesting && parser.maxrecords() < 10) {
        return Optional.empty();
      }

      // A global or missing position gives nothing, because the query needs per-record input.
      if (position == null
          || position instanceof RecordPosition.Global) {
        return Optional.empty();
      }

      // Unlike MetaDataField.transform, a fetch with no value sends nothing, and prepareInput is
      // not applied.
      Optional<JSONObject> result = this.position.fetch(fetcher)
          .flatMap(rawvalue -> transform(rawvalue, parser.meta, s -> parser.status(s)));
      // Rate limiting is reported to the parser after the call, whether or not the call returned a
      // value.
      if (OpenAI.isRateLimited()) {
        parser.status(OpenAI.ratelimit());
      }
      return result;
    }

    /**
     * Transform requires "meta" for when a question needs to fill in one its
     * variables by referencing data from an earlier field question.
     */
    @Override
    protected Optional<JSONObject> transform(String data,
                                             RecordMetaDataCache meta) {
      // Status messages are dropped on this path.
      return transform(data, meta, s -> {
      });
    }

    protected Optional<JSONObject> transform(String data,
                                             RecordMetaDataCache meta,
                                             Consumer<String> statusListener) {
      // A stored access key is required. With none, orElseThrow throws before the try below, so
      // the exception reaches the caller instead of becoming an empty result;
      // requiresAuthentication identifies the layouts that get here.
      String accesskey = Authentication.getAccessKey("OpenAI").orElseThrow();
      try {
        // Markup is stripped before the size check, so the limit applies to the text actually
        // sent.
        if (excludeFormatting) {
          data = SanitizerUtilities.stripReferenceTags(SanitizerUtilities.cleanForUseAsXML(data));
        }
        // When data and question together exceed the context buffer, data is cut to the buffer
        // minus the question length minus 1000. A buffer of 16000 and a 500-character question
        // leave 14500 characters of data.
        if (data.length() + query.text.length() > OpenAI.PreferredModelVersion.policy().contextbuffer) {
          data = data.substring(0, OpenAI.PreferredModelVersion.policy().contextbuffer - query.text.length() - 1000);
        }
        // The reply is cut from its first '{' to its last '}' before parsing, dropping any text
        // around the object. A reply with no brace makes substring throw, which is reported like
        // any other failure and gives no value.
        return OpenAI.SERVICE
            .analyze(data, meta.name(), query, accesskey, statusListener)
            .map(a -> a.text)
            .map(a -> a.substring(a.indexOf('{'), a.lastIndexOf('}') + 1).trim())
            .flatMap(a -> toJSON(a))
            .map(json -> extraChecksForDates(json, meta));
      } catch (Exception e) {
        System.out.println("Problem submitting a query to the AI LLM");
        e.printStackTrace();
      }
      return Optional.empty();
    }

    private Optional<JSONObject> toJSON(String s) {
      try {
        return Optional.of(new JSONObject(s));
      } catch (Exception e) {
        //todo: log if possible
        return Optional.empty();
      }
    }

    private JSONObject extraChecksForDates(JSONObject json,
                                           RecordMetaDataCache meta) {
      // When the reply holds a date that parses and passes the range options, the string is
      // replaced by the CalendarDate object and the date is added to the record. Otherwise the
      // original text stays in place.
      if (json.has("date")) {
        ParseUtilities.toDateByAnyMeans(json.optString("date"))
            .flatMap(date -> DateField.extraChecks(date,
                                                   this.alwaysMakeDatesBC, this.ignoreMonthAndDay,
                                                   this.noDatesBefore, this.noDatesAfter))
            .ifPresent(date -> {
              try {
                json.put("date", date);
              } catch (Exception ee) {
              }
              meta.addDate(date);
            });
      }
      return json;
    }

    @Override
    public boolean equals(Object o) {
      // Two AI fields differ when both have questions and the question texts differ. If either
      // question is null, only label and position decide.
      if (o instanceof AIQueryField other) {
        if (this.query != null && other.query != null
            && !Objects.equals(this.query.text, other.query.text)) {
          return false;
        }
        return super.equals(o);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return super.hashCode() + this.query.hashCode();
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Wikitext Fields">
  /**
   * Parse a Wikipedia infobox from a Wikipedia page.
   */
  @MetaDataAnnotations.WhenToUse("Parse a Wikipedia infobox from a Wikipedia page to gather name, dates, events, locations, and type-specific data.")
  @DataLayout.RequiresExternalService
  public static class WikipediaInfoboxField
      extends FactoidOutputField {

    @Override
    public Stream<Factoid> transform(RecordFieldFetcher fetcher,
                                     ParsePublisher parser) {
      // Dispatches on the runtime class of the record's type to one infobox importer, which is
      // handed the whole parser. This method's own stream is always empty; a type with no
      // importer, or no type at all, does nothing.
      parser.meta.type().ifPresent(type -> {
        switch (type) {
          case Person p -> PersonWikiImporter.parseInfoBox(parser);
          case City c -> CityWikiImporter.parseInfoBox(parser);
          case Building b -> BuildingWikiImporter.parseInfoBox(parser);
          case Ship s -> ShipWikiImporter.parseInfoBox(parser);
          default -> {
          }
        }
      });

      return Stream.of(new Factoid[0]);
    }
  }

  /**
   * Load a linked Wikipedia page and transform it with its default data
   * layout.
   */
  @MetaDataAnnotations.WhenToUse("Load a Wikipedia page from the input URL and import factoids using its default data layout.")
  @DataLayout.RequiresExternalService
  public static class WikipediaURLField
      extends LinkedDataSourceField {

    @MetaDataAnnotations.WhenToUse("Use named locations already known to Running Reality, if possible, to reduce lookup time.")
    public boolean useDefaultWikipediaDataLayout = true;

    @MetaDataAnnotations.WhenToUse("Use named locations already known to Running Reality, if possible, to reduce lookup time.")
    public boolean useInfoBoxParser = true;

    @MetaDataAnnotations.WhenToUse("Exclude tables from each section. Table data in HTML can be more verbose than can be transformed by a large language model.")
    public boolean excludeTablesFromSections = true;

    @MetaDataAnnotations.WhenToUse("Exclude lists from each section. List data in HTML can be more verbose than can be transformed by a large language model.")
    public boolean excludeListsFromSections = true;

    @Override
    protected DataSource datasource(String rawvalue,
                                    RecordMetaDataCache meta) throws IOException {
      // Builds the page with the record's type, defaulting to City, excludes tables and lists as
      // configured, and limits it to four sections.
      return new WikiPage(new URL(rawvalue))
          .pageContentType(meta.type().orElse(City.TYPE))
          .excludeTablesFromSections(excludeTablesFromSections)
          .excludeListsFromSections(excludeListsFromSections)
          .limitNumberOfSections(4);
    }

    @Override
    public void transform(DataSource datasource,
                          ParsePublisher parser) {
      try {
        if (useInfoBoxParser) {
        }
        // Only a WikiPage is parsed here, and only with the default-layout option on; other
        // sources are ignored.
        if (useDefaultWikipediaDataLayout
            && datasource instanceof WikiPage page) {
          // Registered before any work starts. Every path after this reaches closeActiveSubParser:
          // completion, error, or the catch when setup throws.
          parser.registerActiveSubParser();
          try {
          parser.status("Parsing linked data source: " + datasource);
          ParsePublisher.FactoidPublisher linked = page.toFactoids();
          linked.subscribe(new ParsePublisher.FactoidParseSubscriber() {
                @Override
                public void onNext(Stream<Factoid> stream) {
                  // Passes each stream of the linked page's factoids on to the parent parser.
                  parser.submit(stream);
                }

                @Override
                public void onComplete() {
                  parser.closeActiveSubParser();
                  parser.status("Parsed linked data source: " + datasource);
                }

                @Override
                public void onError(Throwable t) {
                  parser.closeActiveSubParser();
                  parser.status("Error transforming data source: " + datasource);
                  t.printStackTrace();
                }
              });
          linked.start();
          } catch (IOException | RuntimeException ex) {
            parser.closeActiveSubParser();
            // Rethrown after closing. An IOException is then printed by the outer catch, while a
            // RuntimeException leaves this method.
            throw ex;
          }
        }
      } catch (IOException ex) {
        ex.printStackTrace();
        //todo log
      }
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="RDF Fields">
  /**
   * Parse a URI for location data.
   */
  @MetaDataAnnotations.WhenToUse("Parse a location from data containing a resource URI linking to an RDF resource.")
  @DataLayout.RequiresExternalService
  public static class URILocationField
      extends LocationByNameField {

    @MetaDataAnnotations.WhenToUse("Use named locations already known to Running Reality, if possible, to reduce lookup time.")
    public boolean useKnownLocations = true;

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      // A URI is cut down to its last path segment before matching, so a URI ending '/Rome' is
      // matched as 'Rome'. Other values pass through unchanged.
      if (data.startsWith("http")) {
        data = data.substring(data.lastIndexOf('/') + 1, data.length());
      }
      return super.transform(data, meta);
    }

    @Override
    public Optional<? extends ThatCanConvertToAFactoid> location(String data,
                                                                 RecordMetaDataCache meta) {
      // Same last-segment reduction as transform, applied before the cached name search.
      if (data.startsWith("http")) {
        data = data.substring(data.lastIndexOf('/') + 1, data.length());
      }
      return super.location(data, meta);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Event Data Fields">
  /**
   * A parent class for other parser subclasses to find and classify events.
   */
  public static abstract class EventField
      extends FactoidOutputMultiInputWithDateField {

    /**
     * Lazy map, shared by all event fields, from lower-cased event class names to classes across
     * every object type. When two types list event classes with the same simple name, the first
     * one wins.
     */
    protected static Map<String, Class<? extends RREvent>> allEvents = null;

    protected void initEvents() {
      allEvents
          = StreamSupport.stream(Directory.ObjectTypes.getAll().spliterator(), false)
              .flatMap(otype -> otype.events().stream())
              .collect(Collectors.toMap(
                  (etype) -> etype.getSimpleName().toLowerCase(), etype -> etype, (etype1, etype2) -> etype1));
    }

    @MetaDataAnnotations.WhenToUse("If this event is the date on which the object's timeline starts. The object won't appear on the map before this date. Leave false for an 'exists' assertion that only establishes presence on one date.")
    public boolean isStartDate = false;

    public EventField isStartDate() {
      this.isStartDate = true;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("If this event is the date by which the object's timeline is finished. The object won't appear on the map after this date. Leave false for an 'exists' assertion that only establishes presence on one date.")
    public boolean isFinishDate = false;

    public EventField isFinishDate() {
      this.isFinishDate = true;
      return this;
    }

    /**
     * Resolves the linked date from the record metadata; subclasses also register the date under
     * their event name.
     */
    public Optional<CalendarDate> date(RecordFieldFetcher fetcher,
                                       ParsePublisher parser) {
      return parser.meta.date(this.date);
    }
  }

  /**
   * Something happened to someone on a specific date, such as born, built,
   * crowned, reigned, destroyed, or collapsed.
   */
  @MetaDataAnnotations.WhenToUse("Use when the input data contains named events.")
  public static class EventDataField
      extends EventField {

    @MetaDataAnnotations.WhenToUse("Reference a labeled metadata field containing the event name for this record.")
    @MetaDataAnnotations.MeaningOfNull("Required; no event is produced without an event name.")
    @Requires(String.class)
    public RecordPosition eventName = null;

    @MetaDataAnnotations.WhenToUse("Reserved for the performer of the event; currently ignored by this processor.")
    @MetaDataAnnotations.MeaningOfNull("No one performs the event")
    @Requires(String.class)
    public RecordPosition by = null;

    @MetaDataAnnotations.WhenToUse("Only allow names that are valid for this object type. I.e. roads are built not born.")
    public boolean onlyAllowEventsForThisType = true;

    @MetaDataAnnotations.WhenToUse("White list specific data as event names from the input data.")
    @MetaDataAnnotations.MeaningOfNull("Allow all")
    public List<String> onlyAllowEventNames = null;

    @MetaDataAnnotations.WhenToUse("Exclude specific data from event names from the input data.")
    @MetaDataAnnotations.MeaningOfNull("No exclusions")
    public List<String> excludeEventNames = null;

    @MetaDataAnnotations.WhenToUse("Exclude input data that contains negated phrases. I.e. \"the event did not occur\" or \"no founding event is known\"")
    public boolean excludeNegativeTerminology = true;

    @Override
    public Stream<Factoid> transform(RecordMetaDataCache meta) {
      // Both the date and the event name must resolve. A missing one makes orElseThrow throw, and
      // the exception is printed and gives no factoid.
      try {
        /////////////////
        // Event Date
        CalendarDate dateToUse = meta.date(this.date).orElseThrow();
        /////////////////
        // Find Event Name
        String eventNameToUse = meta.data(this.eventName, String.class).orElseThrow();
        String eventNameToUse_lower = eventNameToUse.toLowerCase();
        // Negative phrases are matched as substrings of the lower-cased name, so 'not' also
        // matches inside longer words such as 'notable'.
        if (excludeNegativeTerminology
            && NegativePhrases.stream()
                .anyMatch(negatedPhrase -> eventNameToUse_lower.contains(negatedPhrase))) {
          return Stream.of(new Factoid[0]);
        }
        // With a known type, the name must contain one of that type's event class names in lower
        // case; 'born in Rome' passes if the type has an event class named Born. With the option
        // on but no type, no name check is made. With the option off, any type's event names are
        // accepted.
        if (onlyAllowEventsForThisType
            && meta.type().isPresent()
            && !isValidEventName(eventNameToUse_lower, meta.type().get())) {
          return Stream.of(new Factoid[0]);
        }
        if (!onlyAllowEventsForThisType
            && !isValidEventName(eventNameToUse_lower)) {
          return Stream.of(new Factoid[0]);
        }
        // Whitelist and exclusion entries are matched as substrings of the lower-cased name, so an
        // entry containing capitals never matches.
        if (onlyAllowEventNames != null
            && !onlyAllowEventNames.stream()
                .anyMatch(whitelistEventName -> eventNameToUse_lower.contains(whitelistEventName))) {
          return Stream.of(new Factoid[0]);
        }
        if (excludeEventNames != null
            && excludeEventNames.stream()
                .anyMatch(skiplistEventName -> eventNameToUse_lower.contains(skiplistEventName))) {
          return Stream.of(new Factoid[0]);
        }
        // Records the date under the event name in its original case, then emits that name as the
        // factoid text.
        meta.addDate(eventNameToUse, dateToUse);
        return Stream.of(new Factoid(meta.name(), dateToUse, eventNameToUse, meta.cite()));
      } catch (Exception e) {
        e.printStackTrace();
        return Stream.of(new Factoid[0]);
      }
    }

    private boolean isValidEventName(String candidateEventName,
                                     RRObjectType otype) {
      return otype.events().stream()
          .map(eclass -> eclass.getSimpleName().toLowerCase())
          .anyMatch(eventname -> candidateEventName.contains(eventname));
    }

    private boolean isValidEventName(String candidateEventName) {
      // Builds the shared map the first time it is needed.
      if (allEvents == null) {
        initEvents();
      }
      return allEvents.keySet().stream()
          .anyMatch(eventname -> candidateEventName.contains(eventname));
    }

    @Override
    public Optional<CalendarDate> date(RecordFieldFetcher fetcher,
                                       ParsePublisher parser) {
      // Registering the date during date lookup makes it available under the event name even
      // before transform runs.
      Optional<CalendarDate> dateToUse = super.date(fetcher, parser);
      Optional<String> eventNameToUse = parser.meta.data(this.eventName, String.class);
      if (dateToUse.isPresent() && eventNameToUse.isPresent()) {
        parser.meta.addDate(eventNameToUse.get(), dateToUse.get());
      }
      return dateToUse;
    }
  }

  /** Attach one declared event to a date metadata field already parsed for the record. */
  @MetaDataAnnotations.WhenToUse("Create a fixed named event using a linked date metadata field. For any object type, use eventName 'exists' when the source supports presence on a date but not a specific birth, construction, fossilization, or other event. Link date to that named date field; an 'exists' factoid anchors an approximate timeline without claiming an exact start or finish.")
  public static class EventOnDateField extends EventField {
    @MetaDataAnnotations.WhenToUse("The event name represented by the linked date. Use 'exists' for evidence of presence when no more specific event is known.")
    @MetaDataAnnotations.MeaningOfNull("Required; no event is produced without an event name.")
    public String eventName = null;

    public EventOnDateField eventName(String eventName) {
      this.eventName = eventName;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("Reserved for the performer of the event; currently ignored by this processor.")
    @MetaDataAnnotations.MeaningOfNull("No one performs the event")
    @Requires(String.class)
    public RecordPosition by = null;

    @Override
    public Stream<Factoid> transform(RecordMetaDataCache meta) {
      try {
        // The linked date must resolve; if it does not, the exception is printed and nothing is
        // produced. The configured name, such as 'exists', is recorded and emitted unchanged.
        CalendarDate dateToUse = meta.date(this.date).orElseThrow();
        if (eventName == null || eventName.isEmpty()) {
          return Stream.of(new Factoid[0]);
        }
        meta.addDate(eventName, dateToUse);
        return Stream.of(new Factoid(meta.name(), dateToUse, eventName, meta.cite()));
      } catch (Exception e) { e.printStackTrace(); return Stream.of(new Factoid[0]); }
    }

    @Override
    public Optional<CalendarDate> date(RecordFieldFetcher fetcher, ParsePublisher parser) {
      Optional<CalendarDate> dateToUse = super.date(fetcher, parser);
      if (dateToUse.isPresent() && eventName != null && !eventName.isEmpty()) {
        parser.meta.addDate(eventName, dateToUse.get());
      }
      return dateToUse;
    }
  }

  //<editor-fold defaultstate="collapsed" desc="TEI">
  /** Store a complete TEI XML document as a text factoid. */
  @MetaDataAnnotations.WhenToUse("Import a complete TEI XML document as text, preserving its header, divisions, and editorial markup.")
  public static class TEITextField extends FactoidOutputSingleInputWithDateField {
    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }
      // The whole document becomes one text factoid in TEI format; blank input gives none.
      return data == null || data.isBlank()
          ? Stream.empty()
          : Stream.of(new Factoid(meta.name(), dateToUse.orElse(null),
              TextFactoid.content(data, TextData.Format.TEI, null), meta.cite()));
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Data Fields">
  /**
   * Simply add the data itself as a factoid for Population or any other
   * relationship.
   */
  @MetaDataAnnotations.WhenToUse("Create a dated relationship factoid from a data value, using the selected relationship, data prefix, optional unit suffix, and optional verb.")
  public static class RelationshipField
      extends FactoidOutputSingleInputWithDateField {

    @MetaDataAnnotations.WhenToUse("The Running Reality relationship, such as Population, Structure, or Condition.")
    public String relationship = "";

    @MetaDataAnnotations.WhenToUse("The relationship's data prefix, such as population, width, height, etc.")
    public String dataprefix = "";

    @MetaDataAnnotations.WhenToUse("The relationship's data suffix, usually a unit of measure, such as m for meters.")
    public String datasuffix = "";

    @MetaDataAnnotations.WhenToUse("Do not create a result if the data value is blank.")
    public boolean skipIfBlank = true;

    @MetaDataAnnotations.WhenToUse("Do not create a result if the data value is other than a number.")
    public boolean skipIfNotNumber = false;

    @MetaDataAnnotations.WhenToUse("Exclude negated phrases, like \"the event did not occur\" or \"no founding event is known\"")
    public boolean excludeNegativeTerminology = true;

    public Proposal.Verb verb = null;

    public RelationshipField verb(Proposal.Verb verb) {
      this.verb = verb;
      return this;
    }

    public RelationshipField relationship(String relationship) {
      // Brackets are stripped, so '[Population]' and 'Population' configure the same relationship.
      this.relationship = relationship.trim()
          .replace("[", "")
          .replace("]", "");
      return this;
    }

    public RelationshipField dataprefix(String dataprefix) {
      // Every ' =' is removed because transform adds its own, so 'population =' becomes
      // 'population'.
      this.dataprefix = dataprefix.trim()
          .replace(" =", "");
      return this;
    }

    public RelationshipField datasuffix(String datasuffix) {
      this.datasuffix = datasuffix.trim();
      return this;
    }

    public RelationshipField skipIfBlank(boolean skipIfBlank) {
      this.skipIfBlank = skipIfBlank;
      return this;
    }

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }
      if (skipIfBlank
          && (data == null
          || data.length() == 0
          || data.isBlank())) {
        return Stream.of(new Factoid[0]);
      }
      // The first character must be a digit or a sign, and the whole text must parse as a Float.
      // '1,200' and '~500' are skipped; '1200' and '-3.5' pass.
      if (skipIfNotNumber) {
        try {
          if (!(Character.isDigit(data.charAt(0)) || data.charAt(0) == '+' || data.charAt(0) == '-')) {
            return Stream.of(new Factoid[0]);
          }
          Float.valueOf(data);
        } catch (NumberFormatException e) {
          return Stream.of(new Factoid[0]);
        }
      }
      String data_lower = data.toLowerCase();
      // Negative phrases are matched as substrings of the lower-cased value, as in EventDataField.
      if (excludeNegativeTerminology
          && NegativePhrases.stream()
              .anyMatch(negatedPhrase -> data_lower.contains(negatedPhrase))) {
        return Stream.of(new Factoid[0]);
      }

      ArrayList<Factoid> results = new ArrayList<>(2);
      data = SanitizerUtilities.cleanForXML(data);
      // Without a verb, relationship Population, prefix population, data 5000 and suffix people
      // give '[Population] population = 5000 people'; an empty suffix leaves a trailing space.
      // With a verb, its lower-case name goes between the relationship and the prefix.
      if (verb == null) {
        results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                "[" + relationship + "] " + dataprefix + " = " + data + " " + datasuffix, meta.cite()));
      } else {
        results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                "[" + relationship + "] " + verb.toString().toLowerCase() + " " + dataprefix + " = " + data + " " + datasuffix, meta.cite()));
      }
      return results.stream();
    }
  }

  /**
   * Reference a named object as a relationship target, optionally verifying or
   * creating the object definition.
   */
  @MetaDataAnnotations.WhenToUse("Use a related object's name as the target of a dated relationship factoid. Set the relationship and, for an object link, the verb; optional checks resolve names in the loaded world.")
  public static class NameRelationshipField
      extends RelationshipField {

    /**
     * Override some methods so they return the Derived type not the parent type
     */
    @Override
    public NameRelationshipField relationship(String relationship) {
      // These overrides return the derived type so chains keep NameRelationshipField's own
      // setters.
      super.relationship(relationship);
      return this;
    }

    @Override
    public NameRelationshipField verb(Proposal.Verb verb) {
      super.verb(verb);
      return this;
    }

    public boolean checkIfNameExists = false;

    public NameRelationshipField checkIfNameExists() {
      this.checkIfNameExists = true;
      return this;
    }

    public boolean createIfNameDoesntExist = false;

    public NameRelationshipField createIfNameDoesntExist() {
      this.createIfNameDoesntExist = true;
      return this;
    }

    public RRObjectType expectedType = null;

    public NameRelationshipField expectedType(RRObjectType type) {
      this.expectedType = type;
      return this;
    }

    public String suffixIfNameExistsAndIsAnotherType = null;

    public NameRelationshipField suffixIfNameExistsAndIsAnotherType(String s) {
      this.suffixIfNameExistsAndIsAnotherType = s;
      return this;
    }

    public boolean reverseIfLastNameComesFirst = false;

    public NameRelationshipField reverseIfLastNameComesFirst() {
      this.reverseIfLastNameComesFirst = true;
      return this;
    }

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }
      if (skipIfBlank
          && (data == null || data.length() == 0 || data.isBlank())) {
        return Stream.of(new Factoid[0]);
      }

      ArrayList<Factoid> results = new ArrayList<>(2);
      data = SanitizerUtilities.cleanForXML(data);
      // 'Caesar, Julius' becomes 'Julius Caesar'; only the first comma is used.
      if (reverseIfLastNameComesFirst && data.contains(",")) {
        int i = data.indexOf(',');
        String first = data.substring(i + 1).trim();
        String last = data.substring(0, i).trim();
        data = first + " " + last;
      }

      if (checkIfNameExists) {
        // The looked-up object decides the final text. A match of the wrong type gets the suffix
        // when one is set. A match of the expected type, or any match when there is no expected
        // type or no suffix, is replaced by its reference spelling.
        RRObject o = Directory.getCurrentWorld().object(data);
        if (expectedType != null) {
          if (o != null && o.type() != expectedType && suffixIfNameExistsAndIsAnotherType != null) {
            data = data + suffixIfNameExistsAndIsAnotherType;
          }
          // With an expected type and no existing object, and with creation enabled, an undated
          // type factoid for the new name is added first.
          if (o == null && createIfNameDoesntExist) {
            results.add(new Factoid(new Name(data), null,
                                    "type = " + expectedType.getClass().getName(),
                                    meta.cite()));
          }
        }
        if (o != null && (expectedType == null || o.type() == expectedType || suffixIfNameExistsAndIsAnotherType == null)) {
          data = o.name().getReferenceSpelling();
        }
      }

      // With a verb, the target is written as a bracketed name reference, and the prefix and
      // suffix are not used.
      if (verb == null) {
        results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                "[" + relationship + "] " + dataprefix + " = " + data + " " + datasuffix, meta.cite()));
      } else {
        results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                                "[" + relationship + "] " + verb.toString().toLowerCase() + " [" + data + "]", meta.cite()));
      }
      return results.stream();
    }
  }

  /**
   * Piece together multiple data points to build a movement factoid.
   */
  @MetaDataAnnotations.WhenToUse("Assemble a movement over time from multiple other pieces of location information. This is a compound data field.")
  public static class MovementField
      extends FactoidOutputMultiInputField {

    @MetaDataAnnotations.WhenToUse(".")
    public RecordPosition.Field startingLocation;

    @MetaDataAnnotations.WhenToUse(".")
    @Requires(CalendarDate.class)
    public RecordPosition.Field startingDate;

    @MetaDataAnnotations.WhenToUse(".")
    public RecordPosition.Field finishingLocation;

    @MetaDataAnnotations.WhenToUse(".")
    @Requires(CalendarDate.class)
    public RecordPosition.Field finishingDate;

    public MovementField startingAt(RecordPosition.Field startingLocation,
                                    RecordPosition.Field startingDate) {
      this.startingLocation = startingLocation;
      this.startingDate = startingDate;
      return this;
    }

    public MovementField finishingAt(RecordPosition.Field finishingLocation,
                                     RecordPosition.Field finishingDate) {
      this.finishingLocation = finishingLocation;
      this.finishingDate = finishingDate;
      return this;
    }

    @MetaDataAnnotations.WhenToUse("This movement between two coordinates/points/cities will take this default number of days if there is no other duration data like start/end dates.")
    public int defaultDays = 10;

    public MovementField defaultDaysIfDateIsMissing(int defaultDays) {
      this.defaultDays = defaultDays;
      return this;
    }

    /**
     * A floor on the day count when above 0; the default of -1 turns it off.
     */
    @MetaDataAnnotations.WhenToUse("This movement between two coordinates/points/cities will take this default number of days if there is no other duration data like start/end dates.")
    public int minimumDays = -1;

    public MovementField minimumDays(int minimumDays) {
      this.minimumDays = minimumDays;
      return this;
    }

    @Override
    public Stream<Factoid> transform(RecordMetaDataCache meta) {
      // Coordinates are read from crossFieldData by each link's field name, so the location fields
      // linked to must have stored Coordinate values there. startingLocation and finishingLocation
      // must both be set, since they are used without a null check.
      Coordinate start = (Coordinate) meta.crossFieldData.get(startingLocation.fieldName);
      Coordinate finish = (Coordinate) meta.crossFieldData.get(finishingLocation.fieldName);
      Optional<CalendarDate> resolvedStart = meta.date(startingDate);
      Optional<CalendarDate> resolvedFinish = finishingDate == null
          ? Optional.empty()
          : meta.date(finishingDate);
      // A start date and both coordinates are required. A finishing date is optional, but once it
      // is linked it must resolve.
      if (resolvedStart.isEmpty() || start == null || finish == null
          || (finishingDate != null && resolvedFinish.isEmpty())) {
        return Stream.empty();
      }

      CalendarDate startdate = resolvedStart.get();
      CalendarDate finishdate = resolvedFinish.orElse(null);
      String movementPath = ("[Location] has movement = ");
      movementPath += start.toFactoidFormat();
      // Without both dates the movement takes defaultDays. With no finishing date, defaultDays 10
      // and minimumDays 14, the result is 14.0, written '+14.0days'.
      double dayDelta = this.defaultDays;
      if (startdate != null
          && finishdate != null) {
        dayDelta = startdate.getDayDifference(finishdate);
      }
      if (minimumDays > 0 && dayDelta < minimumDays) {
        dayDelta = minimumDays;
      }
      movementPath += " +" + dayDelta + "days ";
      movementPath += finish.toFactoidFormat();
      // Dated at the start, reading '[Location] has movement = <start> +<days>days <finish>'.
      return Stream.of(new Factoid(meta.name(), startdate, movementPath, meta.cite()));
    }
  }

  /** Store region geometry already represented as Running Reality factoid data. */
  @MetaDataAnnotations.WhenToUse("Import region geometry already expressed as a Running Reality factoid data clause (region = ...), using the object's allowed location relationship and selected date.")
  public static class RegionField extends FactoidOutputSingleInputWithDateField {
    @Override public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(date);
      if (date != null && dateToUse.isEmpty()) return Stream.empty();
      // The input must already be a complete clause such as 'region = ...'. It is appended
      // unchanged after 'has ', under the type's relationship name, or Location when there is no
      // type.
      String relationship = meta.type()
          .map(type -> type.getAllowedLocationRelationshipClass().getSimpleName())
          .orElse("Location");
      return Stream.of(new Factoid(meta.name(), dateToUse.orElse(null),
          "[" + relationship + "] has " + data, meta.cite()));
    }
  }

  /** Store a geographic path using the object's allowed location relationship. */
  @MetaDataAnnotations.WhenToUse("Parse geographic path data, such as a road's route or a wall's path. Use a Movement data field for a movement over time along a line or path.")
  public static class PathField extends FactoidOutputSingleInputWithDateField {
    @Override public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(date);
      if (date != null && dateToUse.isEmpty()) return Stream.empty();
      // As with RegionField, the input must already be a complete path clause; it is written after
      // the type's relationship name unchanged.
      String relationship = meta.type()
          .map(type -> type.getAllowedLocationRelationshipClass().getSimpleName())
          .orElse("Location");
      return Stream.of(new Factoid(meta.name(), dateToUse.orElse(null),
          "[" + relationship + "] has " + data, meta.cite()));
    }
  }

  /** A point location field; it produces no factoids itself. */
  @MetaDataAnnotations.WhenToUse("")
  public static class PointField extends FactoidOutputSingleInputWithDateField {}

  /**
   * Formaly associate the data with the id from a given catalog that has its
   * name in the given key.
   */
  @MetaDataAnnotations.WhenToUse("Parse a catalog id from the data, which uses a catalog citation. If the citation is set up correctly, will allow clicking on the id to go to the catalog.")
  public static class CatalogIDField
      extends Field {

    public Citation catalog = null;

    public CatalogIDField catalog(Citation catalog) {
      this.catalog = catalog;
      return this;
    }

    /**
     * Returns one undated 'catalogname = <data>' factoid cited to the configured catalog. The
     * class extends Field directly, so it has none of the position-fetching transform paths above.
     */
    public List<Factoid> transform(String data, RecordMetaDataCache meta) {
      return List.of(new Factoid(meta.name(), null, "catalogname = " + data, this.catalog));
    }
  }

  /**
   * A list of phases that indicate that there is no meaningful data.
   */
  private static final List<String> NegativePhrases = List.of(
      "no information provided",
      "there is no information",
      "n/a",
      "not",
      "none", "null", "unknown", "not applicable",
      "i'm sorry",
      "did not",
      "unfortunately",
      ": \"unknown\"}",
      ": \"value\"}"
  );
  //</editor-fold>

  /**
   * Import color data on an object, such as what color a road is on a map.
   */
  @MetaDataAnnotations.WhenToUse("Data field represents a color in a hex format (like #FFFF00) or other W3C standard color name (like RED)")
  public static class ColorField
      extends RegexFactoidOutputSingleInputWithDateField {

    @MetaDataAnnotations.WhenToUse("A mapping from non-color input data to specific output colors in a hex format (like Stone = #779955 or Greek Village = #FF0000).")
    public HashMap<String, String> colorMapping = new HashMap<>();

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }
      if (data == null
          || data.length() == 0
          || data.isBlank()) {
        return Stream.of(new Factoid[0]);
      }

      // At most one factoid: 'color = ' followed by the color's hex text.
      return color(data, meta)
          .stream()
          .map(color -> new Factoid(meta.name(), dateToUse.orElse(null),
                                    "color = " + color.toHex(), meta.cite()));
    }

    /**
     * Same fetch, fallback and regex path as the single-input transform, for callers that want the
     * Color itself rather than a factoid.
     */
    public Optional<Color> color(RecordFieldFetcher fetcher, ParsePublisher parser) {
      return Optional.ofNullable(this.position)
          .flatMap(p -> p.fetch(fetcher))
          .or(() -> Optional.of(""))
          .flatMap(this::prepareInput)
          .flatMap(rawvalue -> color(rawvalue, parser.meta));
    }

    public Optional<Color> color(String data, RecordMetaDataCache meta) {
      if (data == null
          || data.length() == 0
          || data.isBlank()) {
        return Optional.empty();
      }

      // A mapping is looked up by the exact cell text and is used only when its value starts with
      // '#'. A non-hex mapping falls through to parsing the cell itself.
      if (colorMapping != null && !colorMapping.isEmpty()) {
        Optional<Color> mappedcolor = Optional.ofNullable(colorMapping.get(data))
            .filter(c -> c.startsWith("#"))
            .map(hex -> Color.fromHex(hex));
        if (mappedcolor.isPresent()) {
          return Optional.of(mappedcolor.get());
        }
      }

      // A leading '#' is read directly as hex.
      if (data.startsWith("#")) {
        return Optional.of(Color.fromHex(data));
      }
      try {
        // Anything else goes through JavaFX web-color parsing. Channels in 0..1 are scaled and
        // truncated, so 'red' gives (255, 0, 0) and 0.5 gives 127; an unknown name gives no color.
        javafx.scene.paint.Color jfxcolor = javafx.scene.paint.Color.web(data.toLowerCase());
        return Optional.of(new Color((int) (jfxcolor.getRed() * 255),
                                     (int) (jfxcolor.getGreen() * 255),
                                     (int) (jfxcolor.getBlue() * 255)));
      } catch (Exception e) {
      }

      return Optional.empty();
    }
  }

  /**
   * Just document any other data in case of re-exporting it later.
   */
  @MetaDataAnnotations.WhenToUse("Create a factoid to record other data that Running Reality doesn't handle so that it can be re-export later to another format such as RDF.")
  public static class OtherDataField
      extends RegexFactoidOutputSingleInputWithDateField {

    @Override
    public Stream<Factoid> transform(String data, RecordMetaDataCache meta) {
      Optional<CalendarDate> dateToUse = meta.date(this.date);
      if (this.date != null && dateToUse.isEmpty()) {
        return Stream.empty();
      }
      if (data == null
          || data.length() == 0
          || data.isBlank()) {
        return Stream.of(new Factoid[0]);
      }

      ArrayList<Factoid> results = new ArrayList<>(2);
      // Stores the raw value after '[Other] ' with no cleaning.
      results.add(new Factoid(meta.name(), dateToUse.orElse(null),
                              "[Other] " + data, meta.cite()));
      return results.stream();
    }
  }
  //</editor-fold>

  public boolean requiresLoadedWorld() {
    // True when any field implements the FieldThatRequiresLoadedWorld marker.
    return datalayout.stream()
        .anyMatch(field -> field instanceof FieldThatRequiresLoadedWorld);
  }

  //<editor-fold defaultstate="collapsed" desc="json conversion">
  /**
   * Persist the layout while preserving interactive suggestion state.
   *
   * <p>Fields referenced by suggestions that are also in the layout are stored
   * by datalayout index; any other referenced field is stored in full.</p>
   */
  public JsonObjectBuilder toJSON() {
    // Fields are written in list order, which is the order the fieldIndex references in saved
    // suggestions count against.
    JsonArrayBuilder fields = Json.createArrayBuilder();
    datalayout
        .stream()
        .map(field -> toJSON(field))
        .forEach(json -> fields.add(json));

    JsonArrayBuilder savedSuggestions = Json.createArrayBuilder();
    suggestions.forEach(suggestion -> savedSuggestions.add(toJSON(suggestion)));

    return Json.createObjectBuilder()
        .add("datalayout", fields)
        .add("suggestions", savedSuggestions);
  }

  /**
   * Fields are matched by identity, not equals, so an equal but separate copy is saved in full.
   */
  private JsonObjectBuilder toJSON(Suggestion suggestion) {
    JsonArrayBuilder fields = Json.createArrayBuilder();
    for (Field field : suggestion.fields) {
      int index = -1;
      for (int i = 0; i < datalayout.size(); i++) {
        if (datalayout.get(i) == field) {
          index = i;
          break;
        }
      }
      // A field that is in the layout becomes {"fieldIndex": n}; any other field is written inline
      // with toJSON(Field).
      fields.add(index >= 0
          ? Json.createObjectBuilder().add("fieldIndex", index)
          : toJSON(field));
    }

    JsonObjectBuilder json = Json.createObjectBuilder()
        .add("class", suggestion.getClass().getSimpleName())
        .add("id", suggestion.id)
        .add("dismissed", suggestion.dismissed)
        .add("suggestion", suggestion.suggestion)
        .add("fields", fields);
    // SuggestionWithQuestion must come before SuggestionToAdd because it is a subclass and the
    // switch takes the first matching case. An unknown suggestion class aborts the save.
    switch (suggestion) {
      case SuggestionWithQuestion question -> {
        json.add("hasBeenAdded", question.hasBeenAdded);
        if (question.question != null) {
          json.add("question", question.question.toJSON());
        }
      }
      case SuggestionToAdd add ->
        json.add("hasBeenAdded", add.hasBeenAdded);
      case SuggestionWithDecisionNeeded decision -> {
        // Decision lists are saved as plain arrays. reason and resolution are left out when null,
        // and so come back null on load.
        json.add("required", decision.required)
            .add("choices", Json.createArrayBuilder(decision.choices))
            .add("affectedFields", Json.createArrayBuilder(decision.affectedFields));
        if (decision.reason != null) {
          json.add("reason", decision.reason);
        }
        if (decision.resolution != null) {
          json.add("resolution", decision.resolution);
        }
        JsonArrayBuilder discussion = Json.createArrayBuilder();
        decision.discussion.forEach(entry -> discussion.add(Json.createObjectBuilder()
            .add("author", entry.author())
            .add("text", entry.text())));
        json.add("discussion", discussion);
      }
      case Error error -> {
      }
      case Warning warning -> {
      }
      case SuggestionToSuggest suggest -> {
      }
      default -> throw new IllegalArgumentException(
          "Unsupported layout suggestion: " + suggestion.getClass().getName());
    }
    return json;
  }

  /** Save each field's non-null public configuration by reflection. */
  private JsonObjectBuilder toJSON(Field field) {
    // Walks every public member, inherited ones included. A null value is left out, so on load the
    // no-argument constructor's default stands. A member set to null whose default is not null
    // therefore comes back with its default.
    JsonObjectBuilder field_json = Json.createObjectBuilder();
    try {
      field_json.add("class", field.getClass().getSimpleName());
      for (java.lang.reflect.Field f : field.getClass().getFields()) {
        if (f.get(field) == null) {
          continue;
        }
        if (f.getType() == RecordPosition.class) {
          field_json.add(f.getName(), ((RecordPosition) f.get(field)).toJSON());
        } else if (f.getType() == RecordPosition.Field.class) {
          field_json.add(f.getName(), ((RecordPosition) f.get(field)).toJSON());
        } else if (f.getType() == Question.class) {
          field_json.add(f.getName(), ((Question) f.get(field)).toJSON());
        } else if (f.getType() == Citation.class) {
          // Citations are saved as their cite text and restored through Citation.lookup.
          field_json.add(f.getName(), ((Citation) f.get(field)).cite);
        } else if (f.getType() == CalendarDate.class) {
          field_json.add(f.getName(), ((CalendarDate) f.get(field)).toString());
        } else if (f.getType() == Proposal.Verb.class) {
          field_json.add(f.getName(), ((Proposal.Verb) f.get(field)).name());
        } else if (f.getType() == Boolean.class) {
          // Booleans are saved as the strings 'true' and 'false'; toField reads string values back
          // for primitive boolean members.
          field_json.add(f.getName(), ((Boolean) f.get(field)).toString());
        } else if (f.getType() == boolean.class) {
          field_json.add(f.getName(), Boolean.toString(((Boolean) f.get(field))));
        } else if (f.getType() == Double.class) {
          field_json.add(f.getName(), f.getDouble(field));
        } else if (f.getType() == double.class) {
          field_json.add(f.getName(), f.getDouble(field));
        } else if (f.getType() == Integer.class) {
          field_json.add(f.getName(), f.getInt(field));
        } else if (f.getType() == int.class) {
          field_json.add(f.getName(), f.getInt(field));
        } else if (f.getType() == List.class || f.getType() == ArrayList.class) {
          // Lists become a JSON array of their elements.
          field_json.add(f.getName(), Json.createArrayBuilder((List) f.get(field)));
        } else if (f.getType() == Map.class || f.getType() == HashMap.class) {
          // The JSON builder takes plain values only, so coordinates are written in factoid format
          // and names as their reference spelling.
          Map<String, Object> map = new HashMap<>((Map<String, Object>) f.get(field));
          map.replaceAll((key, value) -> value instanceof Coordinate c ? c.toFactoidFormat().trim()
              : value instanceof Name n ? n.getReferenceSpelling() : value);
          field_json.add(f.getName(), Json.createObjectBuilder(map));
        } else if (Field.class.isAssignableFrom(f.getType())) {
          // Nested fields are saved in full, recursively.
          field_json.add(f.getName(), toJSON((Field) f.get(field)));
        } else if (f.getType() == Class.class) {
          // Classes are saved by fully qualified name and restored with Class.forName.
          field_json.add(f.getName(), ((Class) f.get(field)).getName());
        } else if (f.getType() == Point.class) {
          // A Point is saved as 'x,y', for example '20,20'.
          field_json.add(f.getName(),
                         (((Point) f.get(field)).x) + "," + (((Point) f.get(field)).y));
        } else {
          // Any other type is saved by toString. An enum with the default toString round-trips,
          // because that is its constant name, which toField reads back.
          field_json.add(f.getName(), f.get(field).toString());
        }
      }

    } catch (Exception e) {
      //todo: log
      e.printStackTrace();
    }
    // A failure part-way through keeps the members written so far, and the field still appears in
    // the saved layout.
    return field_json;
  }

  /** Decode and validate the entire layout before adding it to the current state. */
  public DataLayout fromJSON(JsonObject json) {
    // Rejects null input, an empty object, or an object with no datalayout key before anything is
    // decoded.
    if (json == null
        || json.size() == 0
        || json.containsKey("datalayout") == false) {
      throw new IllegalArgumentException("This is not a valid Running Reality data source layout.");
    }
    // Decoded into local lists first, so a failure anywhere leaves the layout unchanged.
    var decodedFields = new ArrayList<Field>();
    var decodedSuggestions = new ArrayList<Suggestion>();

    try {
      JsonArray fields = json.getJsonArray("datalayout");
      for (int i = 0; i < fields.size(); i++) {
        decodedFields.add(toField(fields.getJsonObject(i)));
      }
      if (json.containsKey("suggestions")) {
        JsonArray savedSuggestions = json.getJsonArray("suggestions");
        // Ids already on this layout count as taken, so loading the same saved layout twice into
        // one object fails on the first repeated id.
        var ids = new HashSet<String>();
        suggestions.forEach(suggestion -> ids.add(suggestion.id));
        for (int i = 0; i < savedSuggestions.size(); i++) {
          // fieldIndex references resolve against the fields decoded from this same JSON, which
          // lines up with toJSON's indexes when the layout was empty before loading.
          var suggestion = toSuggestion(savedSuggestions.getJsonObject(i), decodedFields);
          if (!ids.add(suggestion.id)) {
            throw new IllegalArgumentException("Duplicate layout suggestion ID: " + suggestion.id);
          }
          decodedSuggestions.add(suggestion);
        }
      }
    } catch (Exception ex) {
      // Every decoding exception is rethrown as IllegalArgumentException, carrying the cause's
      // message or, if that is blank, its class name.
      String reason = ex.getMessage();
      if (reason == null || reason.isBlank()) {
        reason = ex.getClass().getSimpleName();
      }
      throw new IllegalArgumentException(
          "This is not a valid Running Reality data source layout: " + reason, ex);
    }
    // Appends rather than replaces. Load into an empty layout, as the JsonObject constructor does,
    // to get exactly the saved state.
    datalayout.addAll(decodedFields);
    suggestions.addAll(decodedSuggestions);
    return this;
  }

  /** Restore one suggestion and resolve field references against the new load. */
  private Suggestion toSuggestion(JsonObject json, List<Field> fields)
      throws ReflectiveOperationException {
    String text = json.getString("suggestion");
    // Builds the base object from the saved class name, then fills in the stored members. An
    // unknown class name fails the load.
    var suggestion = switch (json.getString("class")) {
      case "Error" -> new Error(text);
      case "Warning" -> new Warning(text);
      case "SuggestionToAdd" -> new SuggestionToAdd(text, List.of());
      case "SuggestionWithQuestion" -> new SuggestionWithQuestion(text, null, List.of());
      case "SuggestionToSuggest" -> new SuggestionToSuggest(text);
      case "SuggestionWithDecisionNeeded" -> new SuggestionWithDecisionNeeded(text);
      default -> throw new IllegalArgumentException(
          "Unsupported layout suggestion: " + json.getString("class"));
    };
    // A saved id replaces the random one; without an id the suggestion keeps a fresh random id.
    if (json.containsKey("id")) {
      suggestion.id = json.getString("id");
      if (suggestion.id.isBlank()) {
        throw new IllegalArgumentException("Layout suggestion IDs must not be blank.");
      }
    }
    if (json.containsKey("dismissed")) {
      suggestion.dismissed = json.getBoolean("dismissed");
    }
    if (json.containsKey("fields")) {
      for (JsonValue value : json.getJsonArray("fields")) {
        JsonObject field = value.asJsonObject();
        if (field.containsKey("fieldIndex")) {
          int index = field.getJsonNumber("fieldIndex").intValueExact();
          // A reference must be an object holding only fieldIndex, with an index inside the
          // decoded list. intValueExact rejects fractional indexes.
          if (field.size() != 1 || index < 0 || index >= fields.size()) {
            throw new IllegalArgumentException("Invalid layout suggestion field reference: " + index);
          }
          suggestion.fields.add(fields.get(index));
        } else {
          // Inline fields are rebuilt as new objects, separate from the layout's list.
          suggestion.fields.add(toField(field));
        }
      }
    }
    if (suggestion instanceof SuggestionToAdd add && json.containsKey("hasBeenAdded")) {
      add.hasBeenAdded = json.getBoolean("hasBeenAdded");
    }
    if (suggestion instanceof SuggestionWithQuestion question && json.containsKey("question")) {
      question.question = Question.fromJSON(json.getJsonObject("question"));
    }
    if (suggestion instanceof SuggestionWithDecisionNeeded decision) {
      if (json.containsKey("required")) {
        decision.required = json.getBoolean("required");
      }
      if (json.containsKey("reason") && !json.isNull("reason")) {
        decision.reason = json.getString("reason");
      }
      if (json.containsKey("resolution") && !json.isNull("resolution")) {
        decision.resolution = json.getString("resolution");
      }
      if (json.containsKey("choices")) {
        // Choices and affected fields must be JSON strings; any other value type makes the cast
        // throw and fails the load.
        json.getJsonArray("choices").forEach(value -> decision.choices.add(((JsonString) value).getString()));
      }
      if (json.containsKey("affectedFields")) {
        json.getJsonArray("affectedFields").forEach(value -> decision.affectedFields.add(((JsonString) value).getString()));
      }
      if (json.containsKey("discussion")) {
        for (JsonValue value : json.getJsonArray("discussion")) {
          JsonObject entry = value.asJsonObject();
          // A blank or missing author or text fails the load, through DiscussionEntry's check or
          // through getString.
          decision.discussion.add(new DiscussionEntry(
              entry.getString("author"), entry.getString("text")));
        }
      }
    }
    return suggestion;
  }

  /**
   * Instantiate one field by its class name and set its public configuration
   * by reflection; values that fail to convert are skipped.
   */
  private Field toField(JsonObject field_json)
      throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    // Without a class name no field can be created.
    if (field_json.containsKey("class") == false) {
      throw new IllegalArgumentException("This is not a valid Running Reality data source layout.");
    }
    // A saved EventField with a Global position is read as an EventOnDateField whose eventName is
    // the saved label, because EventField itself is abstract. The label must be present, or
    // getString throws and the load fails.
    if (field_json.getString("class").equals("EventField")
        && field_json.containsKey("position")
        && field_json.getJsonObject("position").getString("class").equals("Global")) {
      field_json = Json.createObjectBuilder(field_json)
          .add("class", "EventOnDateField")
          .add("eventName", field_json.getString("label"))
          .build();
    }
    // A 'datelabel' key without a 'date' key becomes a date link to the field with that label.
    if (!field_json.containsKey("date")
        && field_json.containsKey("datelabel")
        && !field_json.isNull("datelabel")) {
      field_json = Json.createObjectBuilder(field_json)
          .add("date", new RecordPosition.Field(field_json.getString("datelabel")).toJSON())
          .build();
    }

    // Class names are simple names of this class's nested classes, so 'NameField' resolves to
    // DataLayout$NameField. Each needs a public no-argument constructor.
    String classNamePrefix = this.getClass().getName() + "$";
    Class<? extends Field> c = (Class<? extends Field>) Class.forName(classNamePrefix + field_json.getString("class"));
    Field field = c.getConstructor().newInstance();
    // Each public member present in the JSON is converted by its declared type. A conversion that
    // throws is printed, and that member keeps its constructor default while the others still
    // load.
    for (java.lang.reflect.Field f : field.getClass().getFields()) {
      try {
        if (field_json.containsKey(f.getName()) == false) {
          continue;
        }

        if (f.getType() == String.class) {
          f.set(field, field_json.getString(f.getName()));
        } else if (f.getType() == Double.class) {
          f.set(field, field_json.getJsonNumber(f.getName()).doubleValue());
        } else if (f.getType() == double.class) {
          f.set(field, field_json.getJsonNumber(f.getName()).doubleValue());
        } else if (f.getType() == Integer.class) {
          f.set(field, field_json.getInt(f.getName()));
        } else if (f.getType() == int.class) {
          f.set(field, field_json.getInt(f.getName()));
        } else if (f.getType() == Boolean.class) {
          f.set(field, field_json.getBoolean(f.getName()));
        } else if (f.getType() == boolean.class && field_json.get(f.getName()).getValueType() == JsonValue.ValueType.STRING) {
          f.set(field, Boolean.valueOf(field_json.getString(f.getName(), "false")));
        } else if (f.getType() == boolean.class) {
          f.set(field, field_json.getBoolean(f.getName()));
        } else if (f.getType() == RecordPosition.class) {
          f.set(field, RecordPosition.fromJSON(field_json.getJsonObject(f.getName())));
        } else if (f.getType() == RecordPosition.Field.class) {
          f.set(field, RecordPosition.fromJSON(field_json.getJsonObject(f.getName())));
        } else if (f.getType() == Question.class) {
          f.set(field, Question.fromJSON(field_json.getJsonObject(f.getName())));
        } else if (f.getType() == Class.class) {
          f.set(field, Class.forName(field_json.getString(f.getName())));
        } else if (f.getType() == Citation.class) {
          f.set(field, Citation.lookup(field_json.getString(f.getName())));
        } else if (f.getType() == CalendarDate.class) {
          f.set(field, CalendarDate.fromString(field_json.getString(f.getName())).orElseThrow());
        } else if (f.getType() == Proposal.Verb.class) {
          f.set(field, Proposal.Verb.valueOf(field_json.getString(f.getName())));
        } else if (f.getType().isEnum()) {
          // Other enums are restored by constant name.
          f.set(field, Enum.valueOf((Class) f.getType(), field_json.getString(f.getName())));
        } else if (f.getType() == Point.class && field_json.containsKey(f.getName())) {
          // A Point is parsed from 'x,y', split at the first comma.
          f.set(field,
                new Point(
                    Integer.parseInt(field_json.getString(f.getName()).substring(0,
                                                                                 field_json.getString(f.getName()).indexOf(','))),
                    Integer.parseInt(field_json.getString(f.getName()).substring(field_json.getString(f.getName()).indexOf(',') + 1))));
        } else if (f.getType() == List.class || f.getType() == ArrayList.class) {
          // List elements come back as strings; a non-string element becomes its JSON text.
          f.set(field,
                field_json.getJsonArray(f.getName())
                    .stream()
                    .map(jsonvalue
                        -> jsonvalue.getValueType() == JsonValue.ValueType.STRING
                        ? ((JsonString) jsonvalue).getString()
                        : jsonvalue.toString())
                    .collect(Collectors.toCollection(ArrayList::new)));
        } else if (f.getType() == Map.class || f.getType() == HashMap.class) {
          // Map values come back as coordinates or names where the map holds those, as strings,
          // as doubles for numbers, and as JSON text for anything else.
          HashMap map = new HashMap();
          JsonObject json_map = field_json.getJsonObject(f.getName());
          // The map's declared value type chooses the conversion. Coordinate values are parsed
          // from factoid format and Name values are wrapped, matching how toJSON wrote them. Other
          // maps get strings, doubles for every number, or JSON text. A map member with no type
          // arguments makes the cast throw, and it is skipped.
          var valueType = ((java.lang.reflect.ParameterizedType) f.getGenericType()).getActualTypeArguments()[1];
          json_map.entrySet()
              .forEach(entry -> map.put(
              entry.getKey(),
              valueType == Coordinate.class ? Coordinate.fromFactoidFormat(((JsonString) entry.getValue()).getString())
              : valueType == Name.class ? new Name(((JsonString) entry.getValue()).getString())
              : entry.getValue().getValueType() == JsonValue.ValueType.STRING
              ? ((JsonString) entry.getValue()).getString()
              : entry.getValue().getValueType() == JsonValue.ValueType.NUMBER
              ? ((JsonNumber) entry.getValue()).doubleValue()
              : entry.getValue().toString()
          ));
          f.set(field, map);
        } else if (Field.class.isAssignableFrom(f.getType())) {
          // Nested fields are rebuilt recursively.
          f.set(field, toField(field_json.getJsonObject(f.getName())));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Canvas positions outside 0..5000 on either axis reset to 20, so a saved point of (-5, 7000)
    // loads as (20, 20).
    if (field.pixelposition.x < 0 || field.pixelposition.x > 5000) {
      field.pixelposition.x = 20;
    }
    if (field.pixelposition.y < 0 || field.pixelposition.y > 5000) {
      field.pixelposition.y = 20;
    }

    return field;
  }
  //</editor-fold>
}
