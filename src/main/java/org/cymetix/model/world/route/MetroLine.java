/*
 * Defines the singleton object type for urban passenger rail lines, a type that also allows
 * subtypes. Its instance fields give a dashed dark stroke and a thinner solid one for 2D drawing,
 * and a Route3DRenderer draws it in black. The constructor links the type to Traffic with an
 * Opened event, to Route, and to Track with two groups of lifecycle events.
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
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.event.Opened;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.Track;
import org.cymetix.model.world.route.relationship.Traffic;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A subway, metro, or tube line.
 * Like the Bakerloo Line or the Red Line
 */
public class MetroLine extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * Built during class initialisation, after the instance field initialisers below have run.
     */
    public static final MetroLine TYPE = new MetroLine();
    
    /**
     * Four-unit dashes, 2 on and 8 off with flat caps, so only a fifth of the line's length is
     * inked.
     */
    public transient Stroke overStroke = new BasicStroke(
            4.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 
            1.0f, new float[]{2.0f, 8.0f}, 0.0f);
    public transient Color overColor = new Color(40, 40, 40); 
    /**
     * Solid two-unit stroke in the same grey as the dashed one.
     */
    public transient Stroke underStroke = new BasicStroke(2.0f);
    public transient Color underColor = new Color(40, 40, 40); 


    private MetroLine() {
        description("A subway, metro, or tube passenger light rail line in a city. "
                + "I.e. the Bakerloo Line, the Red Line, or the Northeast Direct.");
        icon(Source.getIcon("/org/cymetix/model/world/route/MetroLine.png")); 
        
        renderer(new RouteRenderer(overStroke, overColor, underStroke, underColor));
        renderer3D(new Route3DRenderer(Material.Black,
                org.cymetix.api.data.Color.fromHex("#424235"), 
                4.0f, 0.6f, 0.0f));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 250));
        
        pluralName("Metro lines");
        
        associateWith(Traffic.class).add(Opened.class);
        associateWith(Route.class);
        // Track is associated twice, so Established and Built form one group and Retired,
        // Destroyed and Abandoned another.
        associateWith(Track.class)
                .add(Established.class).add(Built.class);
        associateWith(Track.class)
                .add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        
        setAllowedLocationRelationshipClass(Route.class); 
    }
}
