/*
 * Builds the fixed catalogue of language-model questions used to pull facts about people and
 * cities. Each entry pairs a question and answer template with the data field that receives the
 * answer. personquestions and cityquestions build a fresh immutable list on every call; all
 * gathers both into a new map keyed by object type, and forType picks one list. The only shared
 * value is the static suffix, a JSON reply instruction.
 */
package org.cymetix.manager.resource.parse.llm;

import java.util.HashMap;
import java.util.List;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.parse.llm.Question.QuestionAboutASubject;
import org.cymetix.model.demography.Person;
import org.cymetix.model.world.location.City;

/**
 * Default questions to ask about different object types we know how to parse,
 * <b>as well as</b> the catalogue of overall questions to ask.
 */
public class QuestionSet {
  /**
   * Retrieve all object questions and templates
   * 
   * @return the questions for each object type
   */
  public static HashMap<RRObjectType, List<? extends DataLayout.SuggestionWithQuestion>> all() {
    // A new mutable HashMap is made on every call, so a caller may change it without affecting
    // later calls; only two types get entries.
    var result = new HashMap<RRObjectType, List<? extends DataLayout.SuggestionWithQuestion>>();
    // Each list is rebuilt here, so the map never shares suggestion objects with results from
    // forType.
    result.put(Person.TYPE, personquestions());
    result.put(City.TYPE, cityquestions());
    return result;
  }

  /**
   * Retrieve the set of questions for an object type
   * 
   * @param type the object type to pull questions for
   * @return the list of default questions and field mappings
   */
  public static List<? extends DataLayout.SuggestionWithQuestion> forType(RRObjectType type) {

    // The switch matches on the runtime class of the type argument itself: an argument that is a
    // Person instance gets the person questions, one that is a City gets the city questions, and a
    // null argument throws NullPointerException because no case handles null.
    return switch (type) {
      case Person p -> personquestions();
      case City c -> cityquestions();
      // Any other type yields an empty immutable list rather than null, so callers can iterate the
      // result without a check.
      default -> List.of();
    };
  }

  /**
   * The set of questions commonly asked about Person instances
   * 
   * @return list of questions
   */
  public static List<? extends DataLayout.SuggestionWithQuestion> personquestions() {
    // A single suggestion whose question has a %{subject} placeholder and whose template arguments
    // come as name/description pairs (latitude→value, longitude→value, date→ISO 8601 text); then
    // names the LocationCoordinateField that receives the answer, and build ends the chain.
    return List.of(DataLayout.Suggestion
        // Where lived
        .to("Identify places lived")
        .from(new QuestionAboutASubject(
            "Identify where %{subject} is lived and when they lived there.")
            .usingTemplate("latitude", "value", "longitude", "value", "date", "value in ISO 8601 date format"))
        .then(new DataLayout.LocationCoordinateField())
        .build());
  }

  /**
   * The set of questions about Cities
   * 
   * @return list of questions
   */
  public static List<? extends DataLayout.SuggestionWithQuestion> cityquestions() {
    // Eight suggestions in fixed order: founding, conquering, sacking, earthquake, great fire,
    // population, abandonment, location. Six go to EventDataField entries told apart only by their
    // knownAs label and the event word in the template; the earthquake, fire and abandonment
    // templates have no 'by' pair. Population goes to a RelationshipField whose data prefix
    // matches the template's 'population' key, and location uses a LocationCompoundField with
    // latitude and longitude but no date.
    return List.of(DataLayout.Suggestion
        // Founding Event
        .to("Identify city founder")
        .from(new QuestionAboutASubject(
            "Identify who founded %{subject} and when it was founded.")
            .usingTemplate("event", "founded", "by", "value", "date", "value in ISO 8601 date format"))
        .then(new DataLayout.EventDataField().knownAs("Founding Event"))
        .build(), DataLayout.Suggestion
            // Conquering Event
            .to("Identify any conquering events")
            .from(new QuestionAboutASubject(
                "Identify whether %{subject} was ever conquered or captured and when it was conquered.")
                .usingTemplate("event", "conquered", "by", "value", "date", "value in ISO 8601 date format"))
            .then(new DataLayout.EventDataField().knownAs("Conquering Event"))
            .build(), DataLayout.Suggestion
                // Sacking Event
                .to("Identify any sacking events")
                .from(new QuestionAboutASubject(
                    "Identify whether %{subject} was ever sacked and when it was sacked.")
                    .usingTemplate("event", "sacked", "by", "value", "date", "value in ISO 8601 date format"))
                .then(new DataLayout.EventDataField().knownAs("Sacking Event"))
                .build(), DataLayout.Suggestion
                    // Earthquake
                    .to("Identify any earthquakes")
                    .from(
                        new QuestionAboutASubject(
                            "Identify any earthquakes at %{subject} and the date when they occured.")
                            .usingTemplate("event", "earthquake", "date", "value in ISO 8601 date format"))
                    .then(new DataLayout.EventDataField()
                        .knownAs("Earthquake Event"))
                    .build(), DataLayout.Suggestion
                        // The Great Fire
                        .to("Identify whether there was a great fire in the city")
                        .from(
                            new QuestionAboutASubject(
                                "Identify whether %{subject} ever had a great fire and when.")
                                .usingTemplate("event", "greatfire", "date", "value in ISO 8601 date format"))
                        .then(new DataLayout.EventDataField()
                            .knownAs("Fire Event"))
                        .build(),

        DataLayout.Suggestion
            // Population
            .to("Identify population values")
            .from(new QuestionAboutASubject(
                "Identify any %{subject} population levels and when it had those levels ")
                .usingTemplate("population", "value", "date", "value in ISO 8601 date format"))
            .then(new DataLayout.RelationshipField()
                .relationship("Population")
                .dataprefix("population")
                .verb(Proposal.Verb.IS))
            .build(), DataLayout.Suggestion
                // Abandoned (other than as part of an attack)
                .to("Identify whether the city was ever abandoned")
                .from(new QuestionAboutASubject(
                    "Identify whether %{subject} was ever completely abandoned, not as part of an attack, and when it was abandoned.")
                    .usingTemplate("event", "abandoned", "date", "value in ISO 8601 date format"))
                .then(new DataLayout.EventDataField().knownAs("Abandoned Event"))
                .build(), DataLayout.Suggestion
                    // Location
                    .to("Identify the location")
                    .from(new QuestionAboutASubject(
                        "Identify where %{subject} is located.")
                        .usingTemplate("latitude", "value", "longitude", "value"))
                    .then(new DataLayout.LocationCompoundField())
                    .build()

    );

  }

  /**
   * Asks for a JSON reply with exactly two keys, 'firstName' and 'summary'; being public, static
   * and not final, it is a single value any code can read or reassign.
   */
  public static String suffix = "Your response should be in JSON format with two parameters 'firstName' and 'summary'.";

}
