package org.cymetix.model.world.structure;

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
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.relationship.WallRenderer;
import org.cymetix.model.world.structure.relationship.WallStructure;

/**
 * A {@link RRObjectType} that represents a fence, located along a
 * {@link Route}.
 */
public class Fence extends RRObjectType {

    /** The static reference to the type. */
    public static final Fence TYPE = new Fence();

    /** Used to build the renderer; not serialized. */
    public transient LineStrokeInMeters overStroke = new LineStrokeInMeters(1f);

    /** Used to build the renderer; not serialized. */
    public transient Color overColor = new Color(40, 40, 40);

    /** Used to build the renderer; not serialized. */
    public transient LineStrokeInMeters underStroke = new LineStrokeInMeters(1.5f);

    /** Used to build the renderer; not serialized. */
    public transient Color underColor = new Color(90, 90, 90);

    /**
     * Constructs the singleton for this class.
     */
    private Fence() {
        this.description("A line of fence.");

        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Fence.png"));

        // Strokes are 1 and 1.5, so the under stroke is 0.25 wider on each side; the fields are
        // initialized before this body runs, so they are set when passed.
        this.renderer(new WallRenderer(this.overStroke, this.overColor, this.underStroke,
                this.underColor));

        // The fully qualified Color is needed because java.awt.Color is imported for the 2D
        // fields.
        this.renderer3D(
                new Route3DRenderer(Material.Wood, org.cymetix.api.data.Color.fromHex("#664433"), 0.1f, 1.5f, 0));

        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 50));

        this.pluralName("Fences");

        // Uses WallStructure rather than the Structure relationship that Dam uses.
        this.associateWith(WallStructure.class).add(Built.class);

        this.associateWith(WallStructure.class).add(Retired.class).add(Destroyed.class)
                .add(Abandoned.class);

        this.associateWith(Route.class);

        // Placed only along a Route.
        this.setAllowedLocationRelationshipClass(Route.class);
    }
}
