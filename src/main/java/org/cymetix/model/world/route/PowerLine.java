/*
 * Defines the singleton object type for power lines, drawn in 2D as one dashed dark line with no
 * under-stroke and given no 3D renderer. It is linked to Route and to Structure, which receives
 * Built in one group and Retired, Destroyed and Abandoned in another.
 */
package org.cymetix.model.world.route;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.relationship.Structure;

/**
 * A aerial rope-like conductor.
 */
public class PowerLine extends RRObjectType  {
    /**
     * Created at class initialisation, after the stroke and colour fields below are set.
     */
    public static final PowerLine TYPE = new PowerLine();
    
    /**
     * One-unit dashes of 5 on and 5 off, with round caps and joins; transient, so not serialised.
     */
    public transient Stroke overStroke = new BasicStroke(
            1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 
            1.0f, new float[]{5.0f, 5.0f}, 0.0f);
    public transient Color overColor = new Color(40, 40, 40); 
    

    private PowerLine() {
        description("A power transportation line, either low or high voltage.");
        icon(Source.getIcon("/org/cymetix/model/world/route/PowerLine.png")); 
        
        renderer(new RouteRenderer(overStroke, overColor, null, null));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 500));
        
        pluralName("Powerlines");
        
        associateWith(Route.class);
        associateWith(Structure.class)
                .add(Built.class);
        associateWith(Structure.class)
                .add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        
        // Placement is limited to Route, even though Structure is also associated.
        setAllowedLocationRelationshipClass(Route.class); 
    }
     
}
