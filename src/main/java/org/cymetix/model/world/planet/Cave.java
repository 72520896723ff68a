/*
 * Defines the Cave object type, kept in TYPE and drawn with a LocationRenderer. It is associated
 * with Structure and Location, takes Location as its allowed location relationship class, and
 * implements TypeThatAllowsSubTypes.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.structure.relationship.Structure;

public class Cave extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    public static final Cave TYPE = new Cave();

    private Cave() {
        description("The entrance to a natural cave of historical importance.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Cave.png"));

        // Passes an explicit numeric argument, whereas Island uses the no-argument
        // LocationRenderer constructor.
        renderer(new LocationRenderer(2.617993877991494E-5));

        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());

        pluralName("Caves");

        // Structure and Location are associated with no event classes added, the same pair of
        // calls Island makes.
        associateWith(Structure.class);
        associateWith(Location.class);

        setAllowedLocationRelationshipClass(Location.class);

    }

}
