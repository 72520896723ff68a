/*
 * Groups primitives under one Material, which stays Material.Unspecified until the one-argument
 * material method replaces it.
 */
package org.cymetix.api.data.element3d;

import java.io.Serializable;

import org.cymetix.api.data.material.Material;

public class PrimitiveGroup extends ElementGroup implements Volume, Serializable {

    protected Material material = Material.Unspecified;

    @Override
    public Material material() {
        return material;
    }

    @Override
    public void material(Material material) {
        this.material = material;
    }
}
