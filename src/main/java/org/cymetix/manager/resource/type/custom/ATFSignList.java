/*
 * Maps cuneiform graphemes to sign values from a tab-separated list on the classpath, loaded once
 * at class initialisation. File keys and caller input pass through the same normalize step, so
 * ASCII and Unicode spellings meet on one form. resolve tries the exact key, then a lowercased
 * reading.
 */
package org.cymetix.manager.resource.type.custom;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Bundled Oracc Unicode sign-list lookup.
 */
public final class ATFSignList {
    /**
     * Immutable once built; a missing or unreadable resource fails class initialisation, so the
     * first use throws.
     */
    private static final Map<String, String> SIGNS=loadSigns();

    private ATFSignList() { }

    public static Optional<String> resolve(String grapheme) {
        if (grapheme == null || grapheme.isBlank())
            return Optional.empty();

        String key=normalize(grapheme);
        String value=SIGNS.get(key);

        // Retry with the part before any "(" lowercased and the qualifier kept: "KA(x)" becomes
        // "ka(x)". Keys starting with "|" are not retried.
        if (value == null && !key.startsWith("|")) {
            int qualifier=key.indexOf('(');
            String reading=(qualifier < 0?
                    key.toLowerCase(Locale.ROOT):
                    key.substring(0, qualifier).toLowerCase(Locale.ROOT)+key.substring(qualifier));

            value=SIGNS.get(reading);
        }

        // An empty value means no value or an ambiguous one and is reported as absent.
        return (value == null || value.isEmpty()?Optional.empty():Optional.of(value));
    }

    private static Map<String, String> loadSigns() {
        HashMap<String, String> result=new HashMap<>();
        InputStream stream=ATFSignList.class.getResourceAsStream("atf/osl-unicode.tsv");

        if (stream == null)
            throw new IllegalStateException("Missing bundled Oracc sign list");

        try (BufferedReader reader=new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;

            while ((line=reader.readLine()) != null) {
                if (line.startsWith("#") || line.isBlank())
                    continue;

                int separator=line.indexOf('\t');

                // No tab, or a tab at column 0 leaving an empty key, aborts loading.
                if (separator < 1)
                    throw new java.io.IOException("Malformed bundled Oracc sign list");

                String key=normalize(line.substring(0, separator));
                String value=line.substring(separator+1);

                if (value.equals("-"))
                    value="";

                // A key repeated with different values becomes empty, so resolve returns nothing
                // instead of picking one; equal repeats are kept.
                result.merge(key, value, (first, second) -> first.equals(second)?first:"");
            }
        } catch (java.io.IOException exception) {
            throw new UncheckedIOException("Cannot read bundled Oracc sign list", exception);
        }

        return Map.copyOf(result);
    }

    private static String normalize(String grapheme) {
        // Order matters: "s'" becomes ś before remaining apostrophes become ʾ. Marked h and ḫ fold
        // to plain h; j and ĝ to ŋ.
        String value=Normalizer.normalize(grapheme.strip(), Normalizer.Form.NFC)
            .replace("sz", "š").replace("SZ", "Š")
            .replace("s,", "ṣ").replace("S,", "Ṣ")
            .replace("t,", "ṭ").replace("T,", "Ṭ")
            .replace("s'", "ś").replace("S'", "Ś")
            .replace("h,", "h").replace("H,", "H")
            .replace('ḫ', 'h').replace('Ḫ', 'H')
            .replace('j', 'ŋ').replace('J', 'Ŋ').replace('ĝ', 'ŋ').replace('Ĝ', 'Ŋ')
            .replace('\'', 'ʾ').replace('×', 'x');
        StringBuilder result=new StringBuilder(value.length());

        for (int index=0; index < value.length(); index++) {
            char character=value.charAt(index);

            // Subscript digits become ASCII digits; subscript x becomes X after an uppercase
            // letter, else x. "sza₂" normalises to "ša2".
            if (character >= '₀' && character <= '₉')
                result.append((char) ('0'+(character-'₀')));
            else if (character == 'ₓ')
                result.append(index > 0 && Character.isUpperCase(value.charAt(index-1))?'X':'x');
            else
                result.append(character);
        }

        return result.toString();
    }
}
