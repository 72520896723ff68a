package org.cymetix.model.world.route;

import java.awt.Color;

import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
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
import org.cymetix.model.world.route.relationship.Traffic;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A man-made channel.
 */
public class Canal extends RRObjectType {
    /**
     * Class initialisation creates this instance; the stroke and colour fields are initialised
     * first, so they are ready when passed to the renderer.
     */
    public static final Canal TYPE = new Canal();
    
    /**
     * Line width is given in metres, matching the 60.0f width passed to the 3D renderer.
     */
    public transient LineStrokeInMeters overStroke = new LineStrokeInMeters(60.0f);
    /**
     * RGB 114, 174, 213 is the same colour as the hex #72AED5 used for 3D.
     */
    public transient Color overColor = new Color(114, 174, 213); 

    
    private Canal() {
        description("A navigable canal.");
        icon(Source.getIcon("/org/cymetix/model/world/route/Canal.png")); 
        
        // The null under-stroke and under-colour leave RouteRenderer with only one stroke and
        // colour pair.
        renderer(new RouteRenderer(overStroke, overColor, null, null));
        renderer3D(new Route3DRenderer(Material.Water,
                org.cymetix.api.data.Color.fromHex("#72AED5"),
                60.0f, 0.1f, 0.0f).polygonOffset(1, 40));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 500));
        
        pluralName("Canals");
        
        // Traffic is associated with no events, unlike MetroLine, which adds Opened.
        associateWith(Traffic.class);
        associateWith(Route.class);
        // The first Channel group holds Built, Dredged and Created; the second holds the remaining
        // events.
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
