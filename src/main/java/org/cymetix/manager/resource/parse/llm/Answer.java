/*
 * Pairs the raw reply text with the Question that produced it. The deprecated toName pulls a Name
 * out of that reply: from the first-to-last brace span parsed as JSON when the reply contains a
 * brace, otherwise by cutting trailing explanatory phrases from the plain text.
 */
package org.cymetix.manager.resource.parse.llm;

import java.util.Optional;

import org.json.JSONObject;
import org.cymetix.api.data.Name;

public class Answer {
	
    public final String text;
    public final Question question;

    public Answer(Question question, String answer) {
        text = answer;
        this.question = question;
    }

    @Override
    public String toString() {
        return text;
    }

    @Deprecated
    public Optional<String> toValue() {
        return Optional.of(text);
    }

    @Deprecated
    public Optional<Name> toName() {
        try {

            if (text.contains("{")) {
                // Extract JSON object from the answer text
                var s = text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1).trim();
                var json = new JSONObject(s);
                if (json.has("name")) {
                    return Optional.of(new Name(json.getString("name")));
                } else {
                    // Without a "name" key, the value of whichever key the iterator yields first
                    // is used; an empty object makes next() throw, which ends in an empty result.
                    return Optional.of(new Name(json.getString(json.keys().next())));
                }
            } else {
                var s = text.split("(.*?)", 1)[0];
                // Keep only the part before "is the ..."
                if (s.contains("is the proper name") || s.contains("is the name")) {
                    // For example, "Paris is the name of the city" becomes "Paris".
                    s = s.substring(0, s.indexOf("is the")).trim();
                }
                // Parenthesised or bracketed asides are dropped, so "Alice (the author)" becomes
                // "Alice".
                if (s.contains("(")) {
                    s = s.substring(0, s.indexOf('(')).trim();
                }
                if (s.contains("[")) {
                    s = s.substring(0, s.indexOf('[')).trim();
                }
                return Optional.of(new Name(s));
            }
        } catch (Exception e) {
            // Malformed JSON, a non-string value or a missing key all land here; the trace is
            // printed and the caller gets an empty Optional.
            e.printStackTrace();
        }
        return Optional.empty();
    }
}
