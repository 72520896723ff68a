/*
 * Defines the TerrainAdjustment object type, a territory drawn over the basemap with the
 * adjustment terrain's colour and fill renderer. PlanetMap.getTerrain checks territory objects
 * whose renderer holds a ProceduralImageRenderer before it falls back to sampling a basemap tile.
 * No duration estimator is set for this type.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Created;
import org.cymetix.model.world.planet.event.Ended;

/**
 * TerrainAdjustment
 * 
 */
public class TerrainAdjustment extends RRObjectType {

	public static final TerrainAdjustment TYPE = new TerrainAdjustment();
	
	private TerrainAdjustment() {
		
		description("An adjustment to the underlying landscape to render differently than the basemap.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/TerrainAdjustment.png"));
		
		color(
			Terrain.ADJUSTMENT.color()
		);
		
		// The name label is turned off, so the adjustment shows only as a fill.
		renderer(new TerritoryRenderer(
			null
		).fillInterior(Terrain.ADJUSTMENT.renderer()).showNameLabel(false)
		);
		
		// The polygon offset here is (1, 180), rather than the (1, 1) used by Plaza and Swamp.
		renderer3D(new Territory3DRenderer(
			Material.Grass, Color.fromHex("#AFC8A2")
		)
		.height(0.01f)
		.elevation(0)
		.opacity(1)
		.useObjectColor(true)
		.polygonOffset(1, 180)
		);
		
		pluralName("Terrain adjustments");
		
		associateWith(Territory.class).add(Created.class).add(Ended.class);
		
		setAllowedLocationRelationshipClass(Territory.class);
		
	}
	
}
