/*
 * Pairs a 3D pattern with a positive relative weight and converts that pair to and from one line
 * of factoid text, the pattern followed by "| weight N". fromFactoidFormat strips and checks the
 * optional weight suffix before handing the rest to Pattern3D, and toFactoidFormat writes the
 * suffix back in the form the parser strips.
 */
package org.cymetix.api.data;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymetix.api.data.element3d.Pattern3D;

/**
 * Represents the reusable portion of ownership metadata: Which 3D pattern to
 * use when selecting members and the relative weight assigned to that pattern.
 */
public class MemberTemplate implements java.io.Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * Anchored at the end and case-insensitive, so "[a] | Weight 3" yields 3; only unsigned digits
     * match, so 0 is the one value the range check can reject, while an over-long digit run makes
     * parseInt throw.
     */
    private static final Pattern WEIGHT_SUFFIX = Pattern.compile("\\s*\\|\\s*weight\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

    public MemberTemplate() {}

    public MemberTemplate(Pattern3D template, int relativeWeight) {
        this.template = template;
        this.relativeWeight = relativeWeight;
    }

    public Pattern3D template = null;
    public int relativeWeight = 1;

    public static MemberTemplate fromFactoidFormat(String format) {
        // Null is treated as empty text; without a suffix the weight stays 1.
        String remaining = (format == null) ? "" : format.trim();
        int weight = 1;

        Matcher weightMatcher = WEIGHT_SUFFIX.matcher(remaining);
        if(weightMatcher.find()) {
            weight = Integer.parseInt(weightMatcher.group(1));
            if(weight < 1) {
                throw new IllegalArgumentException("Template weight must be at least one.");
            }
            remaining = remaining.substring(0, weightMatcher.start()).trim();
        }

        // A pattern given as a bare bracket list gets the "model " prefix, e.g. "[a]" becomes
        // "model [a]" before parsing.
        if(remaining.startsWith("[")) {
            remaining = "model " + remaining;
        }
        Pattern3D template = Pattern3D.fromFactoidFormat(remaining);
        if(template.isEmpty()) {
            throw new IllegalArgumentException("A member template must contain a Pattern3D.");
        }
        return new MemberTemplate(template, weight);
    }

    public String toFactoidFormat() {
        if(template == null || template.isEmpty()) {
            throw new IllegalStateException("A member template must contain a Pattern3D.");
        }
        if(relativeWeight < 1) {
            throw new IllegalStateException("Template weight must be at least one.");
        }
        return patternToFactoidFormat(template) + " | weight " + relativeWeight;
    }

    protected static String patternToFactoidFormat(Pattern3D pattern) {
        pattern.getElements();
        return pattern.toFactoidFormat().trim();
    }
}
