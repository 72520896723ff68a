package org.cymetix.manager.resource.analysis;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Citation fields read from a camera transcription. */
public record CameraCitation(String isbn, String doi, String title, String author, String publisher, String date)
    {
    /** Matches a DOI string. */
    private static final Pattern DOI = Pattern.compile("(?i)\\b10\\.\\d{4,9}/[^\\s<>\\\"]+");

    /** Finds a DOI string in OCR text. */
    public static Optional<String> findDoi(String text)
        {
        // The text must not be null, and only the first DOI found is returned. Trailing periods,
        // commas and semicolons are removed, e.g. "10.1000/abc." becomes "10.1000/abc".
        Matcher matches = DOI.matcher(text);
        return matches.find() ? Optional.of(matches.group().replaceAll("[.,;]+$", "")) : Optional.empty();
        }
    }
