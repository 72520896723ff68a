/*
 * Defines the Swamp object type as a single shared TYPE configured by its private constructor. It
 * uses territory-based location, a swamp-terrain 2D fill, a flat grass-material 3D territory and a
 * GeoDateEstimator.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Drained;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Silted;

/**
 * Swamp land.
 * 
 */
public class Swamp extends RRObjectType {

	public static final Swamp TYPE = new Swamp();

	private Swamp() {

		description("Swamp land.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/Bay.png"));

		renderer(new TerritoryRenderer(null
				).fillInterior(Terrain.SWAMP.renderer()).zoomThreshold(1E-5));
		
		// The 3D territory uses height 0.01, elevation 0, full opacity and a polygon offset of (1,
		// 1), the same settings Plaza uses, but with grass material and its own hex colour.
		renderer3D(new Territory3DRenderer(
			Material.Grass, Color.fromHex("#AACC4E")
		).height(0.01f).elevation(0).opacity(1.0f).polygonOffset(1, 1));
		
		setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());

		pluralName("Swamp land.");

		// Dredged is added in one Territory association call, and Silted and Drained in a second.
		associateWith(Territory.class).add(Dredged.class);
		associateWith(Territory.class).add(Silted.class).add(Drained.class);

		setAllowedLocationRelationshipClass(Territory.class);

	}

}
