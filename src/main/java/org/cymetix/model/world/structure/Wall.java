/*
 * Defines the single Wall type descriptor for defensive walls laid along a route. Its strokes and
 * colors are instance fields, set before the constructor body runs, and are passed to a
 * WallRenderer. Both strokes are LineStrokeInMeters of width 18, and the lower one uses square
 * caps. A stone Route3DRenderer with a chained materialLod call provides the 3D form.
 * WallStructure is associated three times with separate event groups, and placement is limited to
 * Route relationships.
 */
package org.cymetix.model.world.structure;

import java.awt.BasicStroke;
import java.awt.Color;

import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.event.Abandoned;
import org.cymetix.model.world.structure.event.Buried;
import org.cymetix.model.world.structure.event.Damaged;
import org.cymetix.model.world.structure.event.Dedicated;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.Excavated;
import org.cymetix.model.world.structure.event.Renovated;
import org.cymetix.model.world.structure.event.Ruined;
import org.cymetix.model.world.structure.relationship.WallRenderer;
import org.cymetix.model.world.structure.relationship.WallStructure;

public class Wall extends RRObjectType {
    
    /**
     * Although TYPE is declared above the instance fields, those fields are still initialized
     * inside this instance's construction, before the constructor body. That means the renderers
     * never see them unset.
     */
    public final static Wall TYPE = new Wall();
    
    public transient LineStrokeInMeters overStroke = new LineStrokeInMeters(18);
    public transient java.awt.Color overColor = new java.awt.Color(40,40,40); 
    
    /**
     * This stroke has the same width as overStroke but passes BasicStroke.CAP_SQUARE, while
     * overStroke keeps LineStrokeInMeters' default cap.
     */
    public transient LineStrokeInMeters underStroke = new LineStrokeInMeters(18, BasicStroke.CAP_SQUARE);
    public transient java.awt.Color underColor = new java.awt.Color(90,90,90);
    
    private Wall() {
        this.description("A defensive wall.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Wall.png"));
        // The fields above are read here after their initializers have run, so the renderer
        // receives non-null strokes and colors.
        this.renderer(new WallRenderer(overStroke, overColor, underStroke, underColor));
        // Both the base material and the materialLod call use Material.Stone with the same hex
        // color. Only the numeric arguments differ between the two calls.
        this.renderer3D(new Route3DRenderer(Material.Stone, org.cymetix.api.data.Color.fromHex("#222222"), 18, 8, 0).materialLod(Material.Stone, org.cymetix.api.data.Color.fromHex("#222222"), 750));
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 10000));
        this.pluralName("Walls");
        // WallStructure is associated three times. Built goes here, the damage, dedication and
        // renovation style events on the next line, and Retired, Destroyed and Abandoned after
        // that.
        this.associateWith(WallStructure.class).add(Built.class);
        this.associateWith(WallStructure.class).add(Buried.class).add(Damaged.class).add(Dedicated.class).add(Excavated.class).add(Renovated.class).add(Ruined.class);
        this.associateWith(WallStructure.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        this.associateWith(Route.class);
        // This matches the Route association just above. A wall must be located by a Route
        // relationship.
        this.setAllowedLocationRelationshipClass(Route.class);
    }
    
}
