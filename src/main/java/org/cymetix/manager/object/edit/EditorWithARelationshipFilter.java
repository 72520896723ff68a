package org.cymetix.manager.object.edit;

import org.cymetix.api.relationship.Relationship;

/**
 * Indicates that an {@link Editor} can filter to display particular {@link Relationship} types.
 */
public interface EditorWithARelationshipFilter {
	/**
	 * Returns the Relationship type this editor currently filters its display to.
	 */
	Class<? extends Relationship> getRelationshipClass();

	void setRelationshipClass(Class<? extends Relationship> rClazz);
}
