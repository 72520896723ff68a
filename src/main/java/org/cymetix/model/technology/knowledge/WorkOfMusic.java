/*
 * Defines the one shared type for musical works of historical note and sets it up once, when TYPE
 * is built as the class loads. The private constructor fills in the description, icon, location
 * renderer and duration estimator. It then links relationship classes to the type, attaching to
 * Author and to Publisher the event classes each may carry. Location relationships are limited to
 * Movement as the last step.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Bound;
import org.cymetix.model.technology.knowledge.event.Corrected;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Edited;
import org.cymetix.model.technology.knowledge.event.MassProduced;
import org.cymetix.model.technology.knowledge.event.NewEdition;
import org.cymetix.model.technology.knowledge.event.Performed;
import org.cymetix.model.technology.knowledge.event.Printed;
import org.cymetix.model.technology.knowledge.event.Published;
import org.cymetix.model.technology.knowledge.event.Submitted;
import org.cymetix.model.technology.knowledge.event.Translated;
import org.cymetix.model.technology.knowledge.event.WritingBegun;
import org.cymetix.model.technology.knowledge.event.WritingCompleted;
import org.cymetix.model.technology.knowledge.event.Written;
import org.cymetix.model.technology.knowledge.relationship.Author;
import org.cymetix.model.technology.knowledge.relationship.Performer;
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * The type for specific musical works of historical note.
 */
public class WorkOfMusic extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
	
	
	/**
	 * The singleton instance of this type. Creating instances of this type
	 * is illegal. Its constructor is private by design.
	 */
	public static final WorkOfMusic TYPE = new WorkOfMusic();
	
	
	/**
	 * Private so that the TYPE field holds the only instance, and every setting below is applied
	 * once to it.
	 */
	private WorkOfMusic() {
		super();
		
		description("A musical composition of historical note.");
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/WorkOfMusic.png"));
		renderer(new LocationRenderer(0.000026179938779914940));
		// Object durations for this type come from a simple date estimator built with the
		// arguments 0 and 500.
		setDurationEstimator(
				new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
		
		// Location relationships.
		associateWith(Movement.class);
		
		
		// People relationships.
		associateWith(Author.class)
				.add(Created.class)
				.add(WritingBegun.class)
				.add(WritingCompleted.class)
				.add(Submitted.class)
				.add(Edited.class)
				.add(Corrected.class)
				.add(Performed.class)
				.add(Damaged.class)
				.add(Destroyed.class)
				.add(Written.class);
		

		// Organization relationships.
		associateWith(Publisher.class)
				.add(Published.class)
				.add(Bound.class)
				.add(Printed.class)
				.add(MassProduced.class)
				.add(NewEdition.class)
				.add(Translated.class);
		associateWith(Publisher.class);
		// Performer is associated with no event classes here, unlike the Author and Publisher
		// chains above.
		associateWith(Performer.class);
		
		
		// CONSTRAINTS
		setAllowedLocationRelationshipClass(Movement.class);
	}
	
	
}
