package org.cymetix.manager.object.edit;

import org.cymetix.api.relationship.AggregateRelationship;

/**
 * A LinkEditor is a DataEditor for aggregate relationships, which contain
 * multiple elements and may need to display or bind to multiple objects.
 */
public interface LinkEditor<D extends AggregateRelationship>
        extends DataEditor {

}
