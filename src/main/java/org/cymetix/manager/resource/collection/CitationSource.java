/*
 * Describes a candidate source that can build a Citation on demand from optional title, author,
 * publisher, date and URL values plus a required short cite. toCitation is the shared conversion
 * into a Citation.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.manager.resource.parse.util.SanitizerUtilities;

/**
 * Presents a lightweight source with an explicit cite without requiring it to be pre-cited.
 *
 */
public interface CitationSource
{
    public abstract String shortcite();

    public abstract Optional<String> title();
    public abstract Optional<String> url();
    public abstract Optional<String> author();
    public abstract Optional<String> publisher();
    public abstract Optional<CalendarDate> date();

    public abstract Optional<URL> toPDF() throws IOException;

    /**
     * The title falls back to the short cite. XML tags are stripped from the title, author and
     * publisher but not from the cite or the URL. The publisher is stored in the journal field.
     * The result is always present.
     */
    default Optional<Citation> toCitation()
    {
        var citation = new Citation();

        citation.cite = shortcite();
        title().map(t -> SanitizerUtilities.stripAllXMLTags(t))
                .ifPresentOrElse(t -> citation.name = t, () -> citation.name = citation.cite);
        author().map(t -> SanitizerUtilities.stripAllXMLTags(t)).ifPresent(t -> citation.author = t);
        date().ifPresent(t -> citation.publicationDate = t);
        url().ifPresent(t -> citation.url = t);
        publisher().map(t -> SanitizerUtilities.stripAllXMLTags(t)).ifPresent(t -> citation.journal = t);

        return Optional.of(citation);
    }
}
