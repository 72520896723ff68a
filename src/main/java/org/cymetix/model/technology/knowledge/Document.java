/*
 * Defines the single type for physical document copies, with the same setup as Book plus a Text
 * association. The private constructor sets the description, icon, renderer and a duration
 * estimator, then allows Movement and Text. It links ten authoring and condition events to Author
 * and six production events to Publisher. As a TypeThatAllowsSubTypes, it can serve as a parent
 * type.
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
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.technology.knowledge.relationship.Text;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

public class Document extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	/**
	 * The only instance; the private constructor keeps others from being built elsewhere.
	 */
	public static final Document TYPE = new Document();
	
	private Document() { 

		description("A physical copy of a document, the copy of which is of historical note.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Document.png"));

		renderer(new LocationRenderer(2.617993877991494e-05));
		
		// Uses the 0 and 500 arguments shared by the physical item types, not the 3000 of the
		// Location-placed knowledge types.
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
		
		// Movement lets the copy change place over time.
		associateWith(Movement.class);
		// Text has no events chained here, so it is a plain association with no event types.
		associateWith(Text.class);
		// These events hang off the Author link: writing stages, editing, correction, performance,
		// damage and destruction.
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

		// Publication, binding, printing, editions and translation are recorded through the
		// Publisher link.
		associateWith(Publisher.class)
		   .add(Published.class)
		   .add(Bound.class)
		   .add(Printed.class)
		   .add(MassProduced.class)
		   .add(NewEdition.class)
		   .add(Translated.class);
		
		// Must name the same class as the Movement association above, so positions are read from
		// Movement.
		this.setAllowedLocationRelationshipClass(Movement.class);

	}
	
}
