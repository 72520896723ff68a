package org.cymetix.manager.resource.parse.llm;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills %{key} placeholders from a JSON object. Placeholders whose key is absent from the data
 * stay in the text unchanged.
 */
@Deprecated
public class DataTemplate {
    public final String template;

    public DataTemplate(String template) {
        this.template = template;
    }

    /**
     *
     * @param data A JSON object whose keys supply values for the %{key}
     * placeholders in this template
     * @return The template with each placeholder found in data replaced by its
     * value, or empty if a value cannot be read as a string.
     */
    public Optional<String> extract(JSONObject data) {
        String result = template;

        try {
            Pattern p = Pattern.compile("\\%\\{([^}]+)\\}");
            Matcher m = p.matcher(template);
            // Matching runs over the original template, so substituted values are never rescanned
            // for placeholders. replace() swaps every occurrence of the placeholder.
            while (m.find()) {
                String key = m.group();
                String key_name = key.replace("%{", "").replace("}", "");
                if (data.has(key_name)) {
                    result = result.replace(key, data.getString(key_name));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return Optional.empty();
        }

        return Optional.of(result);
    }
}
