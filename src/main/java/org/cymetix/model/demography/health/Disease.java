/*
 * Builds the one object type for diseases. It sets the description, icon, renderer and plural
 * name, then links the type to populations and to territories, and allows only territory location
 * relationships.
 */
package org.cymetix.model.demography.health;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.Population;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

/**
 * Type of object that represents a historically significant viral or bacterial disease.
 */
public class Disease
extends RRObjectType
{
	/**
	 * The constructor is private, so this field is the only instance of the type.
	 */
	public static final Disease TYPE=new Disease();

	private Disease()
	{
		description("A type of object that represents a widespread viral or bacterial disease. "
				+ "It must represent a historically significant disease, such as one that caused a plague.");
		icon(Source.getIcon("/org/cymetix/model/demography/ethnicity/CulturalGroup.png"));
		renderer(new TerritoryRenderer());
		pluralName("Diseases");

		associateWith(Population.class);

		// The chained adds list which event classes go with the territory association: Identified,
		// DiseaseEmerges, DiseaseDissipates, PlagueArrived and PlagueAbates.
		associateWith(Territory.class)
			.add(Identified.class)
			.add(DiseaseEmerges.class)
			.add(DiseaseDissipates.class)
			.add(PlagueArrived.class)
			.add(PlagueAbates.class);

		setAllowedLocationRelationshipClass(Territory.class);
	}
}
