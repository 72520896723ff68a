/*
 * Defines the single shared Plaza object type. Its private constructor sets the description, icon,
 * 2D and 3D renderers, duration estimate, plural name and associations once, and TYPE exposes the
 * result. Unlike Shallows or Swamp, it also implements TypeThatAllowsSubTypes.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Commissioned;
import org.cymetix.model.world.planet.event.Decommissioned;
import org.cymetix.model.world.planet.event.Disestablished;
import org.cymetix.model.world.planet.event.Established;

/**
 * Plaza
 * 
 */
public class Plaza extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	public static final Plaza TYPE = new Plaza();
	
	private Plaza() {
		
		description("A paved plaza in a town or city.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/Plaza.png"));
		
		// The 2D interior is filled with the pavement terrain renderer, so a plaza draws as paved
		// ground.
		renderer(new TerritoryRenderer(
			null
			).fillInterior(Terrain.PAVEMENT.renderer()).zoomThreshold(1E-3)
		);
		renderer3D(new Territory3DRenderer(
			Material.Soil, Color.fromHex("#969664")
		).height(0.01f).elevation(0).opacity(1.0f).polygonOffset(1, 1));
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 300));
		
		pluralName("Plazas");
		
		associateWith(Owner.class);
		
		// Two separate Territory association calls register four events: Commissioned and
		// Established in this one, Decommissioned and Disestablished in the next.
		associateWith(Territory.class).add(Commissioned.class).add(Established.class);
		associateWith(Territory.class).add(Decommissioned.class).add(Disestablished.class);
		
		// Location data for a plaza is limited to Territory relationships, which matches the
		// associations above.
		setAllowedLocationRelationshipClass(Territory.class);
		
	}
	
}
