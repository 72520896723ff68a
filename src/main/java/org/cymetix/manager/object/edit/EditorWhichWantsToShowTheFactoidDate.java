package org.cymetix.manager.object.edit;

import org.cymetix.api.data.CalendarDate;

/**
 * If implemented by an {@link Editor}, it's a sign that the Editor wants to be told
 *   the {@link CalendarDate} of the Factoid so it can show it.
 */
public interface EditorWhichWantsToShowTheFactoidDate {

	/**
	 * The Factoid's date is passed in for showing; this interface offers no way to read it back.
	 */
	public void setDate(CalendarDate date);
	
}
