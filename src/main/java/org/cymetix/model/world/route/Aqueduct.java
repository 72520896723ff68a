/*
 * Defines the singleton object type for drinking-water aqueducts. Its instance fields hold the 2D
 * strokes and colours, which are set before the constructor body runs and are then passed to a
 * RouteRenderer, while a Route3DRenderer draws it with the water material. The constructor also
 * links the type to Route and Channel, attaching lifecycle events to Channel in two chained
 * groups, and restricts placement to Route.
 */
package org.cymetix.model.world.route;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.planet.event.Created;
import org.cymetix.model.world.planet.event.Drained;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Filled;
import org.cymetix.model.world.planet.event.Silted;
import org.cymetix.model.world.route.event.Buried;
import org.cymetix.model.world.route.event.Damaged;
import org.cymetix.model.world.route.event.Excavated;
import org.cymetix.model.world.route.event.Improved;
import org.cymetix.model.world.route.event.Repaired;
import org.cymetix.model.world.route.event.Ruined;
import org.cymetix.model.world.route.event.Submerged;
import org.cymetix.model.world.route.relationship.Channel;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A tube to carry drinking water.
 */
public class Aqueduct extends RRObjectType {
    /**
     * Created during class initialisation; because instance field initialisers run before the
     * constructor body, the stroke and colour fields below are already set when the constructor
     * uses them.
     */
    public static final Aqueduct TYPE = new Aqueduct();
    
    /**
     * Dashed one-unit line with round caps and joins, alternating 0.5 on and 0.5 off; transient,
     * so it is not serialised with the type.
     */
    public transient Stroke overStroke = new BasicStroke(
            1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 
            1.0f, new float[]{0.5f, 0.5f}, 0.0f);
    public transient Color overColor = new Color(114, 174, 213); 
    /**
     * Solid three-unit stroke, paired with a near-black colour and passed as the second stroke
     * pair to RouteRenderer.
     */
    public transient Stroke underStroke = new BasicStroke(3.0f);
    public transient Color underColor = new Color(20, 20, 20); 

    
    private Aqueduct() {
        description("An aqueduct for transporting drinking water.");
        icon(Source.getIcon("/org/cymetix/model/world/route/Aqueduct.png")); 
        
        renderer(new RouteRenderer(overStroke, overColor, underStroke, underColor));
        renderer3D(new Route3DRenderer(Material.Water,
                org.cymetix.api.data.Color.fromHex("#334499"),
                10.0f, 0.1f, 0.0f));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 500));
        
        pluralName("Aqueducts");
        
        associateWith(Route.class);
        // Channel is associated twice; each call starts its own chain, so the events form two
        // separate groups, the first holding Built, Dredged and Created.
        associateWith(Channel.class)
                .add(Built.class).add(Dredged.class).add(Created.class);
        associateWith(Channel.class)
                .add(Drained.class).add(Silted.class)
                .add(Filled.class).add(Retired.class)
                .add(Destroyed.class).add(Abandoned.class)
                .add(Buried.class).add(Damaged.class)
                .add(Excavated.class).add(Repaired.class)
                .add(Improved.class).add(Ruined.class)
                .add(Submerged.class);
        
        setAllowedLocationRelationshipClass(Route.class);
    }
}
