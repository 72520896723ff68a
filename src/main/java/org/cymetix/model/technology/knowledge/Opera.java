/*
 * Defines the single type for a specific opera. The private constructor sets the description,
 * icon, renderer and a 0 and 500 duration estimator. It places the opera by Movement, links nine
 * events to Author and six to Publisher, and adds a Performer association. Unlike Book, Document
 * and Letter, it does not implement TypeThatAllowsSubTypes.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Bound;
import org.cymetix.model.technology.knowledge.event.Corrected;
import org.cymetix.model.technology.knowledge.event.Created;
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

public class Opera extends RRObjectType {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final Opera TYPE = new Opera();
	
	private Opera() { 

		description("A specific opera of historical note.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Opera.png"));

		renderer(new LocationRenderer(2.617993877991494e-05));
		
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
		
		associateWith(Movement.class);
		// Book's authoring events minus Damaged: writing stages, submission, editing, correction,
		// performance, destruction and Written.
		associateWith(Author.class)
		   .add(Created.class)
		   .add(WritingBegun.class)
		   .add(WritingCompleted.class)
		   .add(Submitted.class)
		   .add(Edited.class)
		   .add(Corrected.class)
		   .add(Performed.class)
		   .add(Destroyed.class)
		   .add(Written.class);

		// The same six production events as Book, attached to the Publisher link.
		associateWith(Publisher.class)
		   .add(Published.class)
		   .add(Bound.class)
		   .add(Printed.class)
		   .add(MassProduced.class)
		   .add(NewEdition.class)
		   .add(Translated.class);
		
		associateWith(Publisher.class);
		// Performer is associated with no event types chained; Performed events are on the Author
		// link above.
		associateWith(Performer.class);
		
		// Must match the Movement association above, so the opera's positions are read from
		// Movement.
		this.setAllowedLocationRelationshipClass(Movement.class);

	}
	
}
