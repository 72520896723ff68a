/*
 * Defines the single Dialect type. The private constructor sets the description, icon, a 0 and
 * 3000 duration estimator and the map renderer. It places the dialect by Location and gives
 * Inventor the same five events as Language.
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

public class Dialect extends RRObjectType {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final Dialect TYPE = new Dialect();
	
	private Dialect() { 

		description("A spoken or written language.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Language.png"));
		
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 3000));

		renderer(new LocationRenderer(2.617993877991494e-05));
		
		associateWith(Location.class);
		
		// Onset, Invented, Created, Known and Matured attach to the Inventor link, so a dialect's
		// dates come through an inventor.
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
