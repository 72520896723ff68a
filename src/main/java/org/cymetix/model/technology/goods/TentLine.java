/*
 * Defines the single tent-line object type, built like Tent and TentGroup but placed along a path.
 * Route is both associated and set as the allowed location relationship. Its renderer and
 * estimator arguments match Tent, while its six lifecycle events attach to StructureArrangement,
 * as in TentGroup.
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
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.relationship.StructureArrangement;

/**
 * A line of portable tents.
 * <p/>
 */
public class TentLine extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Sole instance, created once through the private constructor.
     */
    public static final TentLine TYPE = new TentLine();

    private TentLine() {
        description("A line of portable tents.");

        // TODO: Create a custom icon
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Tent.png"));

        // Same LocationRenderer arguments as Tent, so a tent line gets the tent renderer
        // configuration, not TentGroup's territory renderers.
        renderer(new LocationRenderer(17, 19));
        setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
        associateWith(Inscription.class);
        associateWith(Route.class);
        // Same six events and order as Tent and TentGroup.
        associateWith(StructureArrangement.class)
                .add(Created.class)
                .add(Damaged.class)
                .add(Burnt.class)
                .add(Assembled.class)
                .add(Disassembled.class)
                .add(Destroyed.class);
        associateWith(Owner.class);
        // Route is the allowed location relationship, so a tent line is positioned by a route
        // rather than by a point or a territory.
        setAllowedLocationRelationshipClass(Route.class);
    }

}
