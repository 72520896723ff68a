/*
 * Wraps one Pattern3D and serializes it under "structure" with RRObjectJSONEncoder; without a
 * pattern, toJSON returns an empty object.
 */
package org.cymetix.api.data.view;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.kernal.io.RRObjectJSONEncoder;

public class Diagram extends RRDataView {

    Pattern3D pattern3D;

    public Diagram() {
    }

    public Diagram(Pattern3D pattern3D) {
        this.pattern3D = pattern3D;
    }

    public Pattern3D getPattern3D() {
        return pattern3D;
    }

    @Override
    public JsonObjectBuilder toJSON() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        if (pattern3D != null) {
            json.add("structure", RRObjectJSONEncoder.encodePattern3D(pattern3D));
        }
        return json;
    }
}
