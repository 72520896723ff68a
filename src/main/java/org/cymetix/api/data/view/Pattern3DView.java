/*
 * Holds one object's dated 3D patterns with its type and subtype, picks the pattern in force at a
 * date, writes a short summary label and serializes everything to JSON. Each Pattern3DAtATime
 * pairs a pattern with its date, external conditions, inferred flag, member templates and a seed.
 * patternOn chooses among the entries, summarize looks only at the first entry, and toJSON encodes
 * each non-null entry through RRObjectJSONEncoder.
 */
package org.cymetix.api.data.view;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.kernal.io.RRObjectJSONEncoder;
import org.cymetix.kernal.util.JsonUtilities;

public class Pattern3DView extends RRDataView {

    /**
     * type must be set before use: toJSON always adds it, and summarize calls endsWith on it
     * whenever the first pattern counts as inferred.
     */
    public String type = null, subtype = null;
    /**
     * Order matters, because summarize reads only index 0.
     */
    public ArrayList<Pattern3DAtATime> patterns = new ArrayList<>(1);

    /**
     * Ignores entries lacking a pattern or date, then takes the latest one dated on or before the
     * given date, or else the earliest dated entry. With entries dated 1800 and 1850, a query for
     * 1820 gives 1800, 1700 gives 1800 and 1900 gives 1850. A null date always takes the earliest,
     * and the result is empty only when no entry is dated.
     */
    public Optional<Pattern3DAtATime> patternOn(CalendarDate date) {
        List<Pattern3DAtATime> datedPatterns = patterns.stream().filter(pattern -> pattern.pattern3d != null && pattern.date != null).toList();
        return datedPatterns.stream().filter(pattern -> date != null && pattern.date.isOnOrBefore(date)).max(Comparator.comparing(pattern -> pattern.date))
                .or(() -> datedPatterns.stream().min(Comparator.comparing(pattern -> pattern.date)));
    }

    @Override
    public void summarize(Synopsis synopsis, CalendarDate relativeToDate) {
        // When the first pattern is missing, inferred or empty, the label comes from the type
        // suffix: Person gives "Inferred model", Infantry, Army, Cavalry, Artillery or Archer
        // gives "Inferred deployment", and anything else gives "Inferred structure". Otherwise the
        // label comes from the class of the first element, and the chained replaces turn both
        // Block and BlockGroup into "Block footprint": BlockGroup becomes Block, then Block
        // footprint.
        synopsis.inferredObjectSummary(patterns.isEmpty() || patterns.get(0).pattern3d == null || patterns.get(0).inferred || patterns.get(0).pattern3d.getElements().isEmpty() ? (type.endsWith("Person") ? "Inferred model" : (type.endsWith("Infantry") || type.endsWith("Army") || type.endsWith("Cavalry") || type.endsWith("Artillery") || type.endsWith("Archer") ? "Inferred deployment" : "Inferred structure")) : patterns.get(0).pattern3d.getElements().get(0).getClass().getSimpleName().replace("Polygon", "Polygon footprint").replace("BlockGroup", "Block").replace("Block", "Block footprint"));
    }

    @Override
    public JsonObjectBuilder toJSON() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        JsonArrayBuilder json_patterns = Json.createArrayBuilder();
        json.add("type", type);
        if (subtype != null) {
            json.add("subtype", subtype);
        }
        // Null entries, and entries whose pattern encodes to null, are skipped; every other entry
        // needs a non-null date.
        for (Pattern3DAtATime p3daat : patterns) {
            if (p3daat == null) continue;
            JsonArrayBuilder json_p3d = RRObjectJSONEncoder.encodePattern3D(p3daat.pattern3d);
            if (json_p3d == null) continue;
            // The seed is written as a decimal string, so all 64 bits survive readers that parse
            // JSON numbers as doubles.
            json_patterns.add(Json.createObjectBuilder()
                    .add("pattern3d", Json.createObjectBuilder().add("elements", json_p3d))
                    .add("date", p3daat.date.toString())
                    .add("externalconditions", JsonUtilities.toJson(p3daat.externalconditions))
                    .add("isinferred", p3daat.inferred)
                    .add("objectseed", Long.toString(p3daat.objectSeed))
                    .add("templates", encodeTemplates(p3daat.templates))
            );
        }
        json.add("patterns", json_patterns);
        return json;
    }

    /**
     * A null list gives an empty array, while null elements stay as JSON null so positions match
     * the list.
     */
    private static JsonArrayBuilder encodeTemplates(List<? extends MemberTemplate> templates) {
        JsonArrayBuilder json = Json.createArrayBuilder();
        if (templates != null) {
            for (MemberTemplate template : templates) {
                if (template == null) {
                    json.addNull();
                } else {
                    json.add(RRObjectJSONEncoder.encodeMemberTemplate(template));
                }
            }
        }
        return json;
    }

    /**
     * One dated snapshot of the pattern, with the conditions, templates and seed that go with it.
     */
    public static class Pattern3DAtATime implements Serializable {

        public Pattern3D pattern3d;
        public CalendarDate date;
        public ExternalConditions externalconditions;
        public boolean inferred;
        public List<MemberTemplate> templates;
        public long objectSeed;

        /**
         * Defaults to inferred with no pattern, so summarize treats such a first entry as
         * inferred.
         */
        public Pattern3DAtATime() {
            this.pattern3d = null;
            this.date = null;
            this.externalconditions = null;
            this.inferred = true;
        }

        public Pattern3DAtATime(Pattern3D pattern3d, CalendarDate date, ExternalConditions externalconditions, boolean inferred) {
            // Leaves templates null and the seed 0, which toJSON writes as an empty array and "0".
            this(pattern3d, date, externalconditions, inferred, null, 0L);
        }

        public Pattern3DAtATime(Pattern3D pattern3d, CalendarDate date, ExternalConditions externalconditions, boolean inferred, List<? extends MemberTemplate> templates, long objectSeed) {
            this.pattern3d = pattern3d;
            this.date = date;
            this.externalconditions = externalconditions;
            this.inferred = inferred;
            // Copies the list so later changes to the caller's list do not reach this entry, and
            // widens it to List<MemberTemplate>; null stays null.
            this.templates = templates == null ? null : new ArrayList<>(templates);
            this.objectSeed = objectSeed;
        }
    }
}
