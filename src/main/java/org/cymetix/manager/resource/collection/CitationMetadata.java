/*
 * Holds a book's metadata as plain strings and exposes it through CitationSource, with blank
 * fields reported as empty Optionals. The publication date stays free text until date() extracts a
 * year from it.
 */
package org.cymetix.manager.resource.collection;

import java.net.URL;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymetix.api.data.CalendarDate;

/**
 * A structured external metadata source which can produce its own citation view.
 *
 */
public record CitationMetadata(String name, String authors, String publisherName,
        String publicationDate, String link) implements CitationSource
{
    /**
     * The short cite is the name even when it is blank, unlike title(), which reports a blank name
     * as missing.
     */
    @Override public String shortcite() { return name; }
    @Override public Optional<String> title() { return nonblank(name); }
    @Override public Optional<String> author() { return nonblank(authors); }
    @Override public Optional<String> publisher() { return nonblank(publisherName); }
    @Override public Optional<String> url() { return nonblank(link); }
    @Override public Optional<URL> toPDF() { return Optional.empty(); }

    @Override
    public Optional<CalendarDate> date()
    {
        // Finds the first run of exactly four digits not touching other digits. Example:
        // "2003-05-01" gives 2003, "May 1999" gives 1999, and "12345" gives nothing.
        Matcher matcher = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)").matcher(publicationDate);
        return matcher.find() ? Optional.of(new CalendarDate.Editable(Integer
                .parseInt(matcher.group()))) : Optional.empty();
    }

    /** Returns concise reference text from the name, authors and publication date. */
    @Override public String toString()
    {
        // Example: "Dune", "Frank Herbert" and "1965" give "Dune — Frank Herbert (1965)". Blank
        // parts and their separators are dropped.
        return name + (authors.isBlank() ? "" : " — " + authors)
                + (publicationDate.isBlank() ? "" : " (" + publicationDate + ")");
    }

    /** Treats blank metadata fields as missing values. */
    private static Optional<String> nonblank(String value)
    {
        return value.isBlank() ? Optional.empty() : Optional.of(value);
    }
}
