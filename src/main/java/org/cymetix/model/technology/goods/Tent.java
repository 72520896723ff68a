/*
 * Defines the single tent object type, which differs from the portable goods types in several
 * settings. Its renderer takes two integers, it sets a duration estimator, and its event list
 * hangs off the Structure relationship. Its allowed location relationship is Location, even though
 * Movement is also associated.
 */
package org.cymetix.model.technology.goods;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.technology.knowledge.event.Assembled;
import org.cymetix.model.technology.knowledge.event.Burnt;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Disassembled;
import org.cymetix.model.technology.knowledge.relationship.Inscription;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.structure.relationship.Structure;

/**
 * A portable tent.
 * <p/>
 */
public class Tent extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Sole instance, created through the private constructor during class initialisation.
     */
    public static final Tent TYPE = new Tent();

    private Tent() {
        description("A portable tent.");
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Tent.png"));
        // TentLine passes the same two integers, so both types share this renderer configuration.
        renderer(new LocationRenderer(17, 19));
        // TentGroup and TentLine use the same NameDataEstimator arguments.
        setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
        associateWith(Inscription.class);
        associateWith(Movement.class);
        // Six event classes, from creation through assembly and disassembly to destruction;
        // TentGroup and TentLine attach the same six, in the same order, to StructureArrangement
        // instead.
        associateWith(Structure.class)
                .add(Created.class)
                .add(Damaged.class)
                .add(Burnt.class)
                .add(Assembled.class)
                .add(Disassembled.class)
                .add(Destroyed.class);
        associateWith(Owner.class);
        // Location is allowed here rather than Movement, unlike the goods types that carry Artist
        // events.
        setAllowedLocationRelationshipClass(Location.class);
    }

}
