/*
 * Guesses a gender from the words of a name, returning UNKNOWN unless a word matches one of four
 * fixed lowercase sets. The name is lowercased, split into words and stripped of punctuation, then
 * scanned once. The first title found anywhere decides at once. Failing that, only the first word
 * is tried against the given-name sets.
 */
package org.cymetix.kernal.engine.tools;

import java.util.Locale;
import java.util.Set;

import org.cymetix.model.demography.physique.PhysiqueData;

/**
 * Guesses a person's gender from the way their name is written. Only titles, honorifics and
 * common given names that are strongly tied to one gender count; anything else is UNKNOWN.
 */
public class GenderAssistant {

    /**
     * Matched against every cleaned, lowercased word, so a title decides the result wherever it
     * stands. For example, "John, Lady" is FEMALE.
     */
    private static final Set<String> MALE_TITLES = Set.of(
            "mr", "sir", "lord", "king", "prince", "duke", "earl", "count", "baron", "marquess",
            "emperor", "tsar", "czar", "sultan", "pharaoh", "father", "brother", "monsieur", "herr",
            "don", "señor", "senor", "signor", "master");
    private static final Set<String> FEMALE_TITLES = Set.of(
            "mrs", "ms", "miss", "lady", "dame", "queen", "princess", "duchess", "countess",
            "baroness", "marchioness", "empress", "tsarina", "czarina", "sultana", "mother", "sister",
            "madame", "mme", "mademoiselle", "mlle", "frau", "fräulein", "doña", "dona", "señora",
            "senora", "signora", "mistress");

    /**
     * Only the first word of a name without any title is looked up here, so "Smith John" is
     * UNKNOWN.
     */
    private static final Set<String> MALE_NAMES = Set.of(
            "john", "william", "james", "george", "charles", "thomas", "henry", "robert", "edward",
            "richard", "joseph", "samuel", "david", "peter", "paul", "michael", "francis", "frederick",
            "benjamin", "alexander", "andrew", "daniel", "abraham", "isaac", "jacob", "louis", "napoleon",
            "ulysses", "stonewall", "winfield", "ambrose", "jefferson", "giuseppe", "giovanni", "johann",
            "friedrich", "wilhelm", "karl", "pierre", "jacques", "ivan", "nikolai");
    private static final Set<String> FEMALE_NAMES = Set.of(
            "mary", "elizabeth", "anne", "ann", "margaret", "catherine", "katherine", "sarah", "jane",
            "martha", "abigail", "harriet", "susan", "emily", "clara", "florence", "victoria", "eleanor",
            "dorothy", "helen", "louisa", "charlotte", "caroline", "rose", "rosa", "isabella", "maria",
            "marie", "joan", "emma", "alice", "julia", "amelia", "sojourner", "dolley", "mercy", "phillis",
            "cleopatra", "hannah", "rebecca", "rachel", "ruth", "esther");

    private GenderAssistant() {}

    /**
     * Titles are looked for first, in any position, then the first remaining word is matched as a
     * given name. For example "Queen Victoria" and "Mrs. Smith" are FEMALE, "Sir Smith" is MALE,
     * and "Smith" or a blank name is UNKNOWN.
     */
    public static PhysiqueData.Gender inferGenderFromName(String name) {
        // Null, empty and whitespace-only names stop here, before any splitting.
        if (name == null || name.isBlank()) {
            return PhysiqueData.Gender.UNKNOWN;
        }
        // Locale.ROOT keeps lowercasing the same on every machine. Underscores count as spaces, so
        // "mr_smith" gives "mr" and "smith". The split on whitespace, commas and parentheses turns
        // "Washington, George (General)" into "washington", "george" and "general", which is
        // UNKNOWN because "washington" is the first word.
        String[] words = name.toLowerCase(Locale.ROOT).replace('_', ' ').split("[\\s,()]+");
        String givenName = null;
        for (String raw : words) {
            // Dots, apostrophes and double quotes are removed, so "Mrs." becomes "mrs". A word
            // made only of them, or the empty first piece left by a leading separator as in "
            // John", is skipped.
            String word = raw.replaceAll("[.'\"]", "");
            if (word.isEmpty()) {
                continue;
            }
            if (MALE_TITLES.contains(word)) {
                return PhysiqueData.Gender.MALE;
            }
            if (FEMALE_TITLES.contains(word)) {
                return PhysiqueData.Gender.FEMALE;
            }
            // Any title returns early, so when the loop ends this holds the first non-empty word,
            // or null if every piece was empty.
            if (givenName == null) {
                givenName = word;
            }
        }
        if (givenName != null && MALE_NAMES.contains(givenName)) {
            return PhysiqueData.Gender.MALE;
        }
        if (givenName != null && FEMALE_NAMES.contains(givenName)) {
            return PhysiqueData.Gender.FEMALE;
        }
        return PhysiqueData.Gender.UNKNOWN;
    }
}
