/*
 * Defines the single type for physical maps. The private constructor sets the description, icon,
 * renderer and a 0 and 500 duration estimator, then places the map by Movement. It links seven
 * events to Author and five to Publisher. It has no writing-stage, Performed or Bound events,
 * which the book-like types carry.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Corrected;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Edited;
import org.cymetix.model.technology.knowledge.event.MassProduced;
import org.cymetix.model.technology.knowledge.event.NewEdition;
import org.cymetix.model.technology.knowledge.event.Printed;
import org.cymetix.model.technology.knowledge.event.Published;
import org.cymetix.model.technology.knowledge.event.Submitted;
import org.cymetix.model.technology.knowledge.event.Translated;
import org.cymetix.model.technology.knowledge.event.Written;
import org.cymetix.model.technology.knowledge.relationship.Author;
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

public class Map extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final Map TYPE = new Map();
	
	private Map() { 

		description("A physical map of historical significance.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Map.png"));

		renderer(new LocationRenderer(2.617993877991494e-05));
		
		// Uses the 0 and 500 arguments shared by the physical item types.
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
		
		associateWith(Movement.class);
		// Author carries Created, Damaged, Submitted, Edited, Corrected, Destroyed and Written,
		// with no WritingBegun, WritingCompleted or Performed.
		associateWith(Author.class)
		   .add(Created.class)
		   .add(Damaged.class)
		   .add(Submitted.class)
		   .add(Edited.class)
		   .add(Corrected.class)
		   .add(Destroyed.class)
		   .add(Written.class);

		// Publisher carries five events; Bound is not among them, unlike Book and Document.
		associateWith(Publisher.class)
		   .add(Published.class)
		   .add(Printed.class)
		   .add(MassProduced.class)
		   .add(NewEdition.class)
		   .add(Translated.class);
		
		associateWith(Publisher.class);
		
		// Must match the Movement association above, so the map's positions are read from
		// Movement.
		this.setAllowedLocationRelationshipClass(Movement.class);

	}
	
}
