/*
 * Defines the Island object type, kept in TYPE. It is drawn with a default LocationRenderer, given
 * a geologic-date estimator, associated with Structure and Location, and limited to Location as
 * its location relationship class.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.structure.relationship.Structure;

/**
 * A named island that is referenced through history.
 *
 */
public class Island extends RRObjectType {

    public static final Island TYPE = new Island();

    private Island() {
        description("A named island that is referenced through history.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Island.png"));

        // No-argument constructor, unlike Cave, which passes a numeric value.
        renderer(new LocationRenderer());

        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
        
        pluralName("Islands");

        // Same pair of bare associations as Cave.
        associateWith(Structure.class);
        associateWith(Location.class);

        setAllowedLocationRelationshipClass(Location.class);

    }

}
