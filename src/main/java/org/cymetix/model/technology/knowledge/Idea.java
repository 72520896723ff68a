/*
 * Defines the single Idea type for ideas or pieces of knowledge. The private constructor sets the
 * description, icon, a 0 and 3000 duration estimator and the map renderer. It places the idea by
 * Location and links nine events to Inventor, the widest event set among the Inventor-based types
 * here, since it adds Discovered, Published and Patented.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Discovered;
import org.cymetix.model.technology.knowledge.event.Found;
import org.cymetix.model.technology.knowledge.event.Invented;
import org.cymetix.model.technology.knowledge.event.Known;
import org.cymetix.model.technology.knowledge.event.Matured;
import org.cymetix.model.technology.knowledge.event.Onset;
import org.cymetix.model.technology.knowledge.event.Patented;
import org.cymetix.model.technology.knowledge.event.Published;
import org.cymetix.model.technology.knowledge.relationship.Inventor;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class Idea extends RRObjectType {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final Idea TYPE = new Idea();
	
	private Idea() { 

		description("A type of object that represents an idea or piece of knowledge.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Idea.png"));
		
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 3000));
		
		renderer(new LocationRenderer(2.617993877991494e-05));
		
		associateWith(Location.class);
		
		// Compared with Alphabet, this adds Discovered, Published and Patented, so an idea can be
		// dated by discovery, publication or patent.
		associateWith(Inventor.class)
		   .add(Onset.class)
		   .add(Discovered.class)
		   .add(Published.class)
		   .add(Patented.class)
		   .add(Invented.class)
		   .add(Created.class)
		   .add(Found.class)
		   .add(Known.class)
		   .add(Matured.class);

		// Fixed placement by Location, matching the association above.
		this.setAllowedLocationRelationshipClass(Location.class);

	}
	
}
