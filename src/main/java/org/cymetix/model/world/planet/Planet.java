/*
 * Defines the Planet object type, kept in TYPE, configured with only a description and an icon; no
 * renderer, estimator or associations are set in its constructor.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;

/**
 * A type of object that represents a planet.
 *
 */
public class Planet extends RRObjectType {

    public static final Planet TYPE = new Planet();

    private Planet() {
        description("A type of object that represents a planet.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Planet.png"));

    }

}
