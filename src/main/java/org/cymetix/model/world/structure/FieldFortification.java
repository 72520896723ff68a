/*
 * Defines the one shared type descriptor for field fortifications. Its private constructor runs
 * once, when TYPE is initialized. It sets the description, the icon, a 2D WallRenderer, a soil
 * Route3DRenderer, the duration estimator and the plural name. It then registers Structure, with
 * event groups, and Route. Because only Route relationships are allowed, each fortification is
 * laid along a route.
 */
package org.cymetix.model.world.structure;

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
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.WallRenderer;

public class FieldFortification extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * The constructor is private and is called only here, so this is the single instance, created
     * when the class is initialized.
     */
    public final static FieldFortification TYPE = new FieldFortification();
    
    /**
     * Instance field initializers run before the constructor body, so these four strokes and
     * colors are already set when they are passed to the WallRenderer. They are marked transient,
     * so Java serialization skips them.
     */
    public transient Stroke overStroke = new BasicStroke(1);
    public transient java.awt.Color overColor = new java.awt.Color(40,40,40); 
    
    public transient Stroke underStroke = new BasicStroke(3);
    public transient java.awt.Color underColor = new java.awt.Color(90,90,90);
    
    private FieldFortification() {
        this.description("A temporary military field fortification, such as a trench for trench warfare.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/FieldFortification.png"));
        this.renderer(new WallRenderer(overStroke, overColor, underStroke, underColor));
        this.renderer3D(new Route3DRenderer(Material.Soil, org.cymetix.api.data.Color.fromHex("#443322"), 2, 2, 0));
        this.setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(30, 2));
        this.pluralName("Field fortifications");
        // Structure is associated twice. Each call carries its own event group: first Built, then
        // Retired, Destroyed and Abandoned.
        this.associateWith(Structure.class).add(Built.class);
        this.associateWith(Structure.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        this.associateWith(Route.class);
        // This matches the Route association registered just above. No other kind of location
        // relationship is accepted.
        this.setAllowedLocationRelationshipClass(Route.class);
    }
    
}
