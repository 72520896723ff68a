/*
 * Exposes a material through a getter and setter, both bound to the JSON property material.
 */
package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbProperty;

import org.cymetix.api.data.material.Material;

public interface Volume {

    @JsonbProperty("material")
    Material material();
    @JsonbProperty("material")
    void material(Material mat);
}
