/*
 * Defines the event recording that a route was opened. of() sets the route as object1, and by()
 * sets the builder as object2. The class has no Data annotation or nested Handler, so it changes
 * no surface condition.
 */
package org.cymetix.model.world.route.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The opening of a route.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date a route has been established or constructed " +
           "and is opened for use.")
public class Opened extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Opened of(RRObject route)
	{
		Opened e = new Opened();
		e.setObject1(route);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If builder's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Opened by(RRObject personNationOrCity)
	{
		// A locked event throws IllegalArgumentException. MaxUsage declares up to two uses, and
		// each call overwrites object2.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrCity);
		return this;
	}

}
