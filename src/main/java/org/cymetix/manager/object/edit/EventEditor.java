package org.cymetix.manager.object.edit;

import org.cymetix.api.event.RREvent;
import org.cymetix.api.relationship.Relationship;

/**
 * An Editor that filters by Relationship type, RREvent type and RREvent tag. The relationship
 * accessors restate those of EditorWithARelationshipFilter.
 */
public interface EventEditor extends Editor, EditorWithARelationshipFilter {
	@Override
	Class<? extends Relationship> getRelationshipClass();

	@Override
	void setRelationshipClass(Class<? extends Relationship> rClazz);

	Class<? extends RREvent> getEventClass();

	void setEventClass(Class<? extends RREvent> eventClass);

	/**
	 * @return the Tag that filters the Events displayed in this object's Dates
	 */
	Class<? extends RREvent.RREventTag> getFilter();

	/**
	 * Sets the Tag that filters the Events displayed in this object's Dates
	 */
	void setFilter(Class<? extends RREvent.RREventTag> eventClass);
}
