/*
 * Turns a JSON array of extracted person-location records into an XML string of Factoid elements
 * wrapped in one Root element, and counts how many records were written. In convert, each record
 * passes a chain of filters. Its subject must name the person, its relation and target type must
 * describe presence at a place, its target and date must be plain and exact, and parseDate must
 * yield a date. Each surviving record is written with the caller's person and citation, and note
 * attaches its relation, date and evidence as an XML comment.
 */
package org.cymetix.manager.resource.analysis;

import java.io.StringWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Note;

/** Converts high-precision source-location candidates into direct content. */
final class PersonLocationConverter {

  /**
   * Relations taken as presence at the target; a record with any other relation is not written and
   * ends up in the deferred count.
   */
  private static final Set<String> PRESENCE_RELATIONS = Set.of(
      "presentAt", "bornAt", "diedAt", "residedAt", "arrivedAt", "departedFrom",
      "studiedAt", "stationedAt", "imprisonedAt");

  /**
   * deferred is every record not written, whichever filter dropped it.
   */
  record Result(String xml, int converted, int deferred) {}

  /**
   * The JSON getters throw when subject, target, relation, targetType or evidence is absent, which
   * aborts the whole conversion instead of skipping that record.
   */
  static Result convert(JSONArray locations, String person, String wikiName, String citation)
  throws Exception {
    var text = new StringWriter();
    var xml = XMLOutputFactory.newFactory().createXMLStreamWriter(text);
    xml.writeStartElement("Root");
    xml.writeCharacters("\n");
    int converted = 0;
    for(int i = 0; i < locations.length(); i++) {
      var record = locations.getJSONObject(i);
      var subject = record.getString("subject");
      var target = record.getString("target");
      // A subject matches either spelling after normalized folds underscores to spaces, trims and
      // lowercases, so "Julius_Caesar" equals " julius caesar".
      if(!normalized(subject).equals(normalized(person))
          && !normalized(subject).equals(normalized(wikiName))) {
        continue;
      }
      if(!PRESENCE_RELATIONS.contains(record.getString("relation"))
          || !Set.of("place", "building").contains(record.getString("targetType"))) {
        continue;
      }
      // Brackets are refused because the target is written inside [ ] in the factoid text; records
      // carrying date wording, or a vague precision, are not written.
      if(target.contains("[") || target.contains("]")
          || record.has("dateRelation") || record.has("dateText")
          || Set.of("relative", "unknown", "range", "season")
              .contains(record.optString("datePrecision"))) {
        continue;
      }
      Optional<CalendarDate> date = parseDate(record.optString("date"));
      if(date.isEmpty()) {
        continue;
      }
      xml.writeStartElement("Factoid");
      xml.writeAttribute("object", person);
      xml.writeAttribute("date", date.get().toString());
      xml.writeAttribute("cite", citation);
      xml.writeCharacters("[Location] has location = [" + target + "] ");
      // The note goes into an XML comment, which is why note rewrites "--".
      xml.writeComment(" " + note(record).getText() + " ");
      xml.writeEndElement();
      xml.writeCharacters("\n");
      converted++;
    }
    xml.writeEndElement();
    xml.writeCharacters("\n");
    xml.close();
    // Example: 12 records with 5 written gives converted 5 and deferred 7.
    return new Result(text.toString(), converted, locations.length() - converted);
  }

  private static String normalized(String name) {
    return name.replace('_', ' ').strip().toLowerCase(Locale.ROOT);
  }

  /**
   * Builds "relation; date: D; evidence", then appends the date evidence and evidence mode only
   * when those keys exist.
   */
  private static Note note(JSONObject record) throws JSONException {
    var text = new StringBuilder(record.getString("relation"))
        .append("; date: ").append(record.optString("date"))
        .append("; ").append(record.getString("evidence"));
    if(record.has("dateEvidence")) {
      text.append("; date evidence: ").append(record.getString("dateEvidence"));
    }
    if(record.has("evidenceMode")) {
      text.append("; ").append(record.getString("evidenceMode"));
    }
    var compact = text.toString().replaceAll("\\s+", " ").strip();
    // Cuts to 797 characters plus "...", exactly 800, before the "--" rewrite, which can lengthen
    // it again.
    if(compact.length() > 800) {
      compact = compact.substring(0, 797) + "...";
    }
    // One replace pass is not enough: "---" becomes "- --", which still holds "--", so the loop
    // repeats until none remain.
    while(compact.contains("--")) {
      compact = compact.replace("--", "- -");
    }
    return new Note(compact);
  }

  /**
   * Drops a leading circa, c., ca. or about, notes a BC/BCE suffix, strips any era suffix, and
   * then tries the patterns in order, with a missing month or day defaulting to 1. Example: "c. 44
   * BC" becomes "44" with bc set, matches "u", and yields "1/1/44BC".
   */
  static Optional<CalendarDate> parseDate(String source) {
    var value = source.strip().replaceAll("(?i)^(circa|c\\.|ca\\.|about)\\s+", "");
    // Only a BC or BCE ending marks the year as BC; CE and AD are removed without setting bc.
    boolean bc = value.matches("(?i).*\\s*BCE?$");
    value = value.replaceAll("(?i)\\s*(BCE?|CE|AD)$", "").strip();
    for(String pattern : List.of(
        "u", "M/d/u", "u-MM-dd", "d MMMM u", "MMMM d, u", "MMMM d u",
        "MMMM u", "d MMM u", "MMM u")) {
      try {
        // The STRICT resolver with the "u" year rejects impossible dates such as "February 30,
        // 1900", and case-insensitive parsing accepts "march 3 1900".
        var formatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern(pattern)
            .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
            .toFormatter(Locale.ENGLISH)
            .withResolverStyle(ResolverStyle.STRICT);
        var date = LocalDate.parse(value, formatter);
        // Year zero or below is refused because the era is taken only from the stripped suffix.
        if(date.getYear() <= 0) {
          continue;
        }
        // The first pattern that parses decides the result; an empty value from
        // CalendarDate.fromString is returned as it is, and later patterns are not tried.
        return CalendarDate.fromString(date.getMonthValue() + "/" + date.getDayOfMonth()
            + "/" + date.getYear() + (bc ? "BC" : ""));
      } catch(RuntimeException ignored) {
        // Try the next supported date precision.
      }
    }
    return Optional.empty();
  }
}
