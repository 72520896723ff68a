/*
 * Describes a kind of object by name, short name, description, icon and renderer; the registry key
 * defaults to name.
 */
package org.cymetix.api.world;

import java.awt.image.BufferedImage;

import org.cymetix.manager.display.render2d.Renderer;

public interface Type {
    public String description();
    public BufferedImage icon();
    public String name();
    default public String registryKey() {
        return name();
    }
    public Renderer renderer();
    public String shortName();
    @Override
    public String toString();
}
