/*
 * Defines the paved road type as one shared instance configured in its private constructor. The 2D
 * renderer pairs an 8-meter over stroke with an 8-meter under stroke whose second argument is 2,
 * each given its own default road color. The 3D renderer takes a DynamicMaterial built from an
 * editable calendar date and two materials, so a road's material is chosen by that object rather
 * than fixed. Traffic and Route are associated, and Surface is associated three times, each time
 * with a different group of events.
 */
package org.cymetix.model.world.route;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.event.Buried;
import org.cymetix.model.world.route.event.Damaged;
import org.cymetix.model.world.route.event.Excavated;
import org.cymetix.model.world.route.event.Improved;
import org.cymetix.model.world.route.event.Paved;
import org.cymetix.model.world.route.event.Repaired;
import org.cymetix.model.world.route.event.Ruined;
import org.cymetix.model.world.route.event.Submerged;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.Surface;
import org.cymetix.model.world.route.relationship.Traffic;
import org.cymetix.model.world.structure.event.Abandoned;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A paved road.
 */
public class Road extends RRObjectType {

	public static final Road TYPE = new Road();

    private Road() {
    	super();
		description("A paved road.");
		icon(Source.getIcon("/org/cymetix/model/world/route/Road.png"));
		// The under color is the _U variant of the natural road color, while the 3D renderer below
		// reuses the plain natural color.
		renderer(new RouteRenderer(new LineStrokeInMeters(8f), RouteRenderer.DefaultRoadColor_Natural, new LineStrokeInMeters(8f, 2), RouteRenderer.DefaultRoadColor_Natural_U));
        // The DynamicMaterial receives the year 1920 as an editable date together with Soil and
        // Black.
        renderer3D(new Route3DRenderer(new Renderer3D.DynamicMaterial(new CalendarDate.Editable(1920), Material.Soil, Material.Black), RouteRenderer.DefaultRoadColor_Natural, 8f, 0.2f, 0.02f).polygonOffset(1, 1));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 1000));
		pluralName("Roads");
		associateWith(Traffic.class);
		associateWith(Route.class);
		associateWith(Surface.class).add(Established.class).add(Built.class);
		// Abandoned and Destroyed here come from the structure event package, whereas Established,
		// Built and Retired come from the location event package.
		associateWith(Surface.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
		// This third Surface association carries the events for changes of condition after the
		// road exists: burial, damage, excavation, repair, paving, improvement, ruin and
		// submersion.
		associateWith(Surface.class).add(Buried.class).add(Damaged.class).add(Excavated.class).add(Repaired.class).add(Paved.class).add(Improved.class).add(Ruined.class).add(Submerged.class);

		setAllowedLocationRelationshipClass(Route.class);
	}
}
