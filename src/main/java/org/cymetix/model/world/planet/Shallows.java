/*
 * Defines the Shallows object type as a single shared TYPE. Its private constructor sets the
 * description, icon, a 2D territory renderer filled with the shallows terrain, a GeoDateEstimator,
 * and Territory-only location with four events.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Drained;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Filled;
import org.cymetix.model.world.planet.event.Silted;

/**
 * Shallows: sandy areas near water
 * 
 */
public class Shallows extends RRObjectType {

	public static final Shallows TYPE = new Shallows();
	
	private Shallows() {
		
		description("An area of sand near water, such as beach, mudflats, or tidal flats.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/Beach.png"));
		
		// No 3D renderer is configured here, unlike Plaza and Swamp, so only the 2D fill is set.
		renderer(new TerritoryRenderer(
			null
		).fillInterior(Terrain.SHALLOWS.renderer()).zoomThreshold(1E-7)
		);
		
		setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
		
		pluralName("Shallows");
		
		// All four events are chained on a single Territory association.
		associateWith(Territory.class).add(Drained.class).add(Dredged.class).add(Filled.class).add(Silted.class);
		
		setAllowedLocationRelationshipClass(Territory.class);
		
	}
	
}
