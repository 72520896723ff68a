/*
 * Defines the single LanguageFamily type. The private constructor sets the description, icon, a 0
 * and 3000 duration estimator and the map renderer. It places the family by Location and gives
 * Inventor the same five events as Language and Dialect.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Invented;
import org.cymetix.model.technology.knowledge.event.Known;
import org.cymetix.model.technology.knowledge.event.Matured;
import org.cymetix.model.technology.knowledge.event.Onset;
import org.cymetix.model.technology.knowledge.relationship.Inventor;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class LanguageFamily extends RRObjectType {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final LanguageFamily TYPE = new LanguageFamily();
	
	private LanguageFamily() { 

		description("A family of languages.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/LanguageFamily.png"));
		
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 3000));
		
		renderer(new LocationRenderer(2.617993877991494e-05));
		
		associateWith(Location.class);
		
		// The same five events as Language, chained onto the Inventor association that
		// associateWith returns.
		associateWith(Inventor.class)
		   .add(Onset.class)
		   .add(Invented.class)
		   .add(Created.class)
		   .add(Known.class)
		   .add(Matured.class);

		// Fixed placement by Location, matching the association above.
		this.setAllowedLocationRelationshipClass(Location.class);

	}
	
}
