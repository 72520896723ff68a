/*
 * Defines the urban area type as a single shared instance that renders as a filled territory
 * instead of a line route. The type color and the 2D interior fill both come from Terrain.URBAN,
 * the 3D territory renderer sets height, elevation, opacity and polygon offset in a builder chain,
 * and Territory is both associated, with Founded and Retired, and set as the allowed location
 * relationship class.
 */
package org.cymetix.model.world.route;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.organization.government.event.Founded;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

/**
 * Urban ground cover showing the extent of the urbanized area of a settlement.
 * It is drawn below water, trees, parks, roads, and buildings.
 */
public class UrbanArea extends RRObjectType {

	public static final UrbanArea TYPE = new UrbanArea();

    private UrbanArea() {
    	super();
		description("Urban ground cover showing the extent of the urbanized area of a settlement." +
				    " It is drawn below water, trees, parks, roads, and buildings.");
		icon(Source.getIcon("/org/cymetix/model/world/route/UrbanArea.png"));
		color(Terrain.URBAN.color());
		// TerritoryRenderer receives null, fills the interior with the urban terrain renderer and
		// suppresses the name label.
		renderer(new TerritoryRenderer(null).fillInterior(Terrain.URBAN.renderer()).showNameLabel(false));
		// The polygon offset of (1, 100) is larger than water's (1, 40) and road's (1, 1).
		renderer3D(new Territory3DRenderer(Color.fromHex("#D1D7CB")).height(0.02f).elevation(0f).opacity(1f).polygonOffset(1, 100));
		pluralName("Terrain adjustments");
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 1000));
		associateWith(Territory.class).add(Founded.class).add(Retired.class);
		setAllowedLocationRelationshipClass(Territory.class);
	}
}
