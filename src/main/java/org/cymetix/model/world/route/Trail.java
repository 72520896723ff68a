/*
 * Defines the trail type as one shared instance configured in its private constructor. The 2D
 * renderer uses a plain java.awt BasicStroke dotted pattern in the natural road color with no
 * under stroke, and the 3D renderer draws soil. Route is associated and is the allowed location
 * relationship class; Surface is associated twice, once with Established and Built and once with
 * Retired, Destroyed and Abandoned. No Traffic association is made.
 */
package org.cymetix.model.world.route;

import java.awt.BasicStroke;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.Surface;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A modern walking or hiking trail, usually unpaved.
 * Use roads for ancient trail-like paths.
 */
public class Trail extends RRObjectType {

	public static final Trail TYPE = new Trail();

    private Trail() {
    	super();
		description("A modern walking or hiking trail, usually unpaved. Use roads for ancient trail-like paths.");
		icon(Source.getIcon("/org/cymetix/model/world/route/Trail.png"));
		// Round caps extend each dash by half the width of 2 at both ends, so the 1-unit dash
		// draws about 3 units long and the 4-unit gap shrinks to about 2, giving a dotted line.
		renderer(new RouteRenderer(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{1.0f, 4.0f}, 0), RouteRenderer.DefaultRoadColor_Natural, null, null));
        // Color in this file is the imported org.cymetix.api.data.Color, not java.awt.Color; only
        // BasicStroke comes from java.awt.
        renderer3D(new Route3DRenderer(Material.Soil, Color.fromHex("#787369"), 1.0f, 0.1f, 0.0f));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 100));
		pluralName("Trails");
		associateWith(Route.class);
		associateWith(Surface.class).add(Established.class).add(Built.class);
		associateWith(Surface.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
		setAllowedLocationRelationshipClass(Route.class);
	}
}
