/*
 * Defines the single Alphabet object type. Its private constructor sets the description, icon,
 * duration estimator and map renderer, then links the type to Location and to Inventor. Inventor
 * carries six event types, from Onset through Matured.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Found;
import org.cymetix.model.technology.knowledge.event.Invented;
import org.cymetix.model.technology.knowledge.event.Known;
import org.cymetix.model.technology.knowledge.event.Matured;
import org.cymetix.model.technology.knowledge.event.Onset;
import org.cymetix.model.technology.knowledge.relationship.Inventor;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class Alphabet extends RRObjectType  {

	/**
	 * The one shared instance; because the constructor is private, no other instance can be made
	 * outside this class.
	 */
	public static final Alphabet TYPE = new Alphabet();
	
	private Alphabet() { 

		description("A written alphabet.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Alphabet.png"));
		
		// Uses the same 0 and 3000 estimator arguments as the other knowledge types placed by
		// Location, rather than the 0 and 500 used by the physical items.
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 3000));

		renderer(new LocationRenderer(2.617993877991494e-05));
		
		associateWith(Location.class);
		// Each add call chains on the association that associateWith returns, so these events
		// belong to the Inventor link.
		associateWith(Inventor.class)
			.add(Onset.class)
			.add(Invented.class)
			.add(Created.class)
			.add(Found.class)
			.add(Known.class)	
			.add(Matured.class);		

		// Placement is by the fixed Location relationship, not Movement.
		this.setAllowedLocationRelationshipClass(Location.class);

	}
	
}
