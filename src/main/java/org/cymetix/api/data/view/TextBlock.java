/*
 * Holds a block of text with an optional format and language, summarizes it as a line count,
 * writes it as JSON and renders it as HTML. representations() turns the public fields into
 * TextFactoid values and caches them until any of the three fields changes. annotatedText()
 * renders either the first of those values or a given one into an HTML page, and caches that page
 * until a different value is requested.
 */
package org.cymetix.api.data.view;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Objects;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.type.EpiDoc;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.technology.knowledge.relationship.TextFactoid;

public class TextBlock extends RRDataView {
    /**
     * Callers assign these fields directly, so representations() detects changes by comparing them
     * with the parsed copies below.
     */
    public String rawtext = null;
    public TextData.Format format = null;
    public String language = null;

    /**
     * Snapshot of the inputs the cached representations were built from.
     */
    private String parsedRawtext = null;
    private TextData.Format parsedFormat = null;
    private String parsedLanguage = null;

    private List<TextFactoid.Value> representations = null;
    private TextFactoid.Value renderedValue = null;

    private static final Parser markdownParser = Parser.builder().build();
    /**
     * escapeHtml(true) makes raw HTML inside Markdown come out as escaped text rather than live
     * markup.
     */
    private static final HtmlRenderer markdownRenderer = HtmlRenderer.builder().escapeHtml(true).build();
    
    @Override
    public void summarize(Synopsis synopsis, CalendarDate relativeToDate) {
        if (null == rawtext || rawtext.isEmpty()) {
            synopsis.inferredObjectSummary("No text");
        } else {
            // Line breaks are counted as "<lb" tags first, and as newlines plus one only when no
            // tag is found: "a<lb/>b<lb/>" gives 2, and "a\nb" also gives 2.
            int i = ParseUtilities.countMatches(rawtext, "<lb");
            if (0 == i) {
                i = 1 + ParseUtilities.countMatches(rawtext, "\n");
            }
            synopsis.inferredObjectSummary(i + " lines of text");
        }
    }

    @Override
    public JsonObjectBuilder toJSON() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        if (null != rawtext) {
            json.add("rawtext", rawtext);
        }
        if (null != format) {
            json.add("format", format.name());
        }
        if (null != language) {
            json.add("language", language);
        }

        return json;
    }

    public List<TextFactoid.Value> representations() {
        if (null == representations
                || !Objects.equals(rawtext, parsedRawtext)
                || format != parsedFormat
                || !Objects.equals(language, parsedLanguage)) {

            // With no format the text is handed to TextFactoid.representations; otherwise it
            // becomes one value with the given format and language.
            representations = null == format ? TextFactoid.representations(rawtext) : List.of(new TextFactoid.Value(rawtext, format, language));

            parsedRawtext = rawtext;
            parsedFormat = format;
            parsedLanguage = language;
        }

        return representations;
    }

    private String annotatedtext = null;

    public String annotatedText() {
        return null == rawtext ? null : annotatedText(representations().getFirst());
    }

    public String annotatedText(TextFactoid.Value value) {
        // Value equality decides whether the cached HTML still belongs to the requested value.
        if (!Objects.equals(value, renderedValue)) {
            annotatedtext = null;
            renderedValue = value;
        }

        if (null != value.text() && null == annotatedtext) {
            try {
                // A switch expression over the enum must name every format, so a new format needs
                // its own case here.
                annotatedtext = switch(value.format()) {
                    // The ampersand is escaped first so the entities made by the later
                    // replacements are not escaped twice; "a<b" becomes "a&lt;b".
                    case PLAIN, LEIDEN -> "<html><body><pre>"
                            + value.text().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                            + "</pre></body></html>";

                    case MARKDOWN -> "<html><body>" +
                            markdownRenderer.render(markdownParser.parse(value.text()))
                            + "</body></html>";

                    case EPIDOC -> EpiDoc.convertXML(value.text());

                    case TEI -> TEI.convertXML(value.text());
                };
            } catch (Exception ex) {
                ex.printStackTrace();
                // The fallback is cached like a result, so a failing value is not rendered again
                // until another value is requested.
                annotatedtext = "<html><body><div style=\"color:#444444\">" +
                        "Can not display text.</div>";
            }
        }

        return annotatedtext;
    }
}
