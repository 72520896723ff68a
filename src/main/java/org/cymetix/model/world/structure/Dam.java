package org.cymetix.model.world.structure;

import java.awt.Color;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.Drained;
import org.cymetix.model.world.structure.event.Flooded;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.WallRenderer;

/**
 * A retaining wall to hold back water, located along a {@link Route}.
 */
public class Dam extends RRObjectType {

    /** The static reference to the type. */
    public static final Dam TYPE = new Dam();

    /** Used to build the renderer; not serialized. */
    public transient LineStrokeInMeters overStroke = new LineStrokeInMeters(12f);

    /** Used to build the renderer; not serialized. */
    public transient Color overColor = new Color(40, 40, 40);

    /** Used to build the renderer; not serialized. */
    public transient LineStrokeInMeters underStroke = new LineStrokeInMeters(18f);

    /** Used to build the renderer; not serialized. */
    public transient Color underColor = new Color(90, 90, 90);

    /**
     * Constructs the singleton for this class.
     */
    private Dam() {
        this.description("A retaining wall to hold back water.");

        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Wall.png"));

        // Instance field initializers run before this constructor body, so the four stroke and
        // colour fields are already set when WallRenderer receives them. The under stroke is 18
        // wide against 12, so 3 more on each side.
        this.renderer(new WallRenderer(this.overStroke, this.overColor, this.underStroke,
                this.underColor));

        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));

        this.pluralName("Dams");

        // Flooded and Drained are grouped with Built; end-of-life events follow in the second
        // group.
        this.associateWith(Structure.class).add(Flooded.class).add(Drained.class)
                .add(Built.class);

        this.associateWith(Structure.class).add(Retired.class).add(Destroyed.class)
                .add(Abandoned.class);

        // Located along a Route, which is also the only allowed location relationship.
        this.associateWith(Route.class);

        this.setAllowedLocationRelationshipClass(Route.class);
    }
}
