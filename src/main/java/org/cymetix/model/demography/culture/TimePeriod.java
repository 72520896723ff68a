/*
 * Defines the time-period object type as one shared TYPE instance configured in its private
 * constructor; it matches the event type's setup except that it has no participant link and its
 * map label is drawn big.
 */
package org.cymetix.model.demography.culture;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.culture.event.Began;
import org.cymetix.model.demography.culture.event.Ended;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class TimePeriod extends RRObjectType   implements RRObjectType.TypeThatAllowsSubTypes{
	public static final TimePeriod TYPE = new TimePeriod ();
	private TimePeriod() {
		description("A historical time period in a region.");
		icon(Source.getIcon("/org/cymetix/model/demography/culture/TimePeriod.png"));
		// The label prominence factor is 1000, a hundred times the event type's 10.
		renderer(new LocationRenderer(1,1).labelAppearsBig(true).labelProminenceFactor(1000).showIcon(false));
		pluralName("Periods");
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0,0));
		associateWith(Location.class).add(Began.class).add(Ended.class);
		setAllowedLocationRelationshipClass(Location.class);

	}



}
