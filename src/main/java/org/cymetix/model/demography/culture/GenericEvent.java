/*
 * Defines the event object type as one shared TYPE instance; its private constructor, run once
 * when TYPE is built, sets the description, icon, map renderer, plural name and duration
 * estimator, and links the type to participants and a location.
 */
package org.cymetix.model.demography.culture;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.culture.event.Began;
import org.cymetix.model.demography.culture.event.Ended;
import org.cymetix.model.demography.culture.relationship.Participant;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class GenericEvent extends RRObjectType   implements RRObjectType.TypeThatAllowsSubTypes{
	public static final GenericEvent TYPE = new GenericEvent ();
	private GenericEvent() {
		description("A historical event of some duration at a location and not associated with a particular object.");
		icon(Source.getIcon("/org/cymetix/model/demography/culture/GenericEvent.png"));
		renderer(new LocationRenderer(3,3).labelProminenceFactor(10).showIcon(false));
		pluralName("Events");
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0,0));
		associateWith(Participant.class);
		// The chained add calls attach the Began and Ended event classes to the Location
		// association, not to the Participant one.
		associateWith(Location.class).add(Began.class).add(Ended.class);
		setAllowedLocationRelationshipClass(Location.class);

	}


}
