/*
 * Builds a view of an object's citations: the distinct citations on its factoids, one primary
 * citation and, when allowed, a wiki link, image and summary. setObject fills the public fields by
 * reading the current world's factoid database twice, and the one-argument constructor runs it.
 * toJSON then writes each non-null field plus the full citation list. toJSON reads citations
 * without a null check, so setObject must have filled it first.
 */
package org.cymetix.api.data.view;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.resource.type.wiki.WikiSynopsis;

public class CitationView extends RRDataView {

    /**
     * Distinct, null-free citations in order of first appearance among the factoids; built with
     * Stream.toList, so the list cannot be modified.
     */
    public List<Citation> citations;
    public URL wikiLink = null, wikiImage = null;
    public String wikiSummary = null;
    /**
     * Citation behind the most factoids, leaving out Wikipedia, "General Knowledge" and "Educated
     * Guess"; null when no other citation remains.
     */
    public Citation primaryCite = null;

    public CitationView() {
    }

    public CitationView(RRObject o) {
        setObject(o);
    }

    /**
     * Adds nothing to the synopsis.
     */
    @Override
    public void summarize(Synopsis synopsis, CalendarDate relativeToDate) { }

    /**
     * Collects the citations of the given object's factoids, loads the wiki
     * synopsis when a Wikipedia citation is present and allowed, and picks a
     * primary citation.
     *
     * @param o the object whose factoids are cited
     */
    public final void setObject(RRObject o) {
        try {
            // The contains test below uses equals, while the primary-cite filter compares against
            // this instance by reference.
            var wikicite = Citation.lookup("Wikipedia");
            // distinct drops repeats by equals and keeps the first occurrence, so each citation
            // appears once however many factoids cite it.
            citations = Directory.getCurrentWorld().factoidDatabase().getByObject(o.name()).stream()
                    .filter(f -> f.citation != null)
                    .map(f -> f.citation)
                    .distinct()
                    .toList();
            // Both conditions must hold; otherwise the wiki fields stay null and toJSON leaves
            // their keys out.
            if (citations.contains(wikicite) && RenderPolicy.AllowWikiContent.isPolicy()) {
                WikiSynopsis wiki = new WikiSynopsis(o);
                wikiLink = wiki.link;
                wikiImage = wiki.image;
                wikiSummary = wiki.summary;
            }
            // groupingBy on the citation itself maps each citation to a list of its repeats, so
            // list size counts its factoids. For example, citations A, A, B give {A:[A,A], B:[B]},
            // and A sorts first; a tie keeps the map's own iteration order.
            var factoidsByCitation = Directory.getCurrentWorld().factoidDatabase().getByObject(o.name()).stream()
                    .filter(f -> f.citation != null)
                    .map(f -> f.citation)
                    .collect(Collectors.groupingBy(cite -> cite));
            // The sort is descending, so the citation with the most factoids comes first. Wikipedia,
            // "General Knowledge" and "Educated Guess" are skipped before findFirst, so the next
            // candidate is taken instead.
            primaryCite = factoidsByCitation.entrySet().stream()
                    .sorted((e1, e2) -> Integer.compare(e2.getValue().size(), e1.getValue().size()))
                    .map(e -> e.getKey())
                    .filter(cite -> cite != wikicite)
                    .filter(cite -> !"General Knowledge".equals(cite.cite))
                    .filter(cite -> !"Educated Guess".equals(cite.cite))
                    .findFirst()
                    .orElse(null);
        } catch (Exception ex) {
            // The failure is only printed, so any fields set before it stay set; if the wiki
            // synopsis throws, citations is filled but primaryCite is not.
            ex.printStackTrace();
        }
    }

    @Override
    public JsonObjectBuilder toJSON() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        // Each optional key is written only when its field is non-null.
        Optional.ofNullable(primaryCite).ifPresent(c -> json.add("primaryCite", citeToJSON(primaryCite)));
        Optional.ofNullable(wikiLink).ifPresent(w -> json.add("wikiLink", w.toString()));
        Optional.ofNullable(wikiImage).ifPresent(w -> json.add("wikiImage", w.toString()));
        Optional.ofNullable(wikiSummary).ifPresent(w -> json.add("wikiSummary", w));
        // Each non-null citation becomes one JSON object, in list order.
        JsonArrayBuilder json_citations = citations.stream()
                .filter(c -> c != null)
                .map(c -> citeToJSON(c))
                .collect(
                        () -> Json.createArrayBuilder(),
                        (array, json_cite) -> array.add(json_cite),
                        (array, json_cite) -> array.add(json_cite)
                );
        json.add("citations", json_citations);
        return json;
    }

    /**
     * Adds cite, name and url only when each is non-null, so a citation with all three null
     * encodes as {}.
     */
    private JsonObjectBuilder citeToJSON(Citation c) {
        JsonObjectBuilder json = Json.createObjectBuilder();
        if (c.cite != null) {
            json.add("cite", c.cite);
        }
        if (c.name != null) {
            json.add("name", c.name);
        }
        if (c.url != null) {
            json.add("url", c.url);
        }
        return json;
    }
}
