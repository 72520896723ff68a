/*
 * Describes an aggregate of objects with a count, one representative object, a fidelity and a
 * mutable set of factoids looked up by retrieval key, plus shallow and deep cloning.
 */
package org.cymetix.api.relationship;

import java.util.List;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.util.RetrievalKey;

public interface AggregateRelationship
extends
    Cloneable
    {

    long getCountOfObjects();

    RRObject getObject();// TODO - change to List<RRObject>

    Fidelity fidelity();

    List<Factoid> factoids() throws FactoidDatabase.FactoidDatabaseException;

    void addFactoids(Iterable<Factoid> factoids);

    boolean hasFactoid(RetrievalKey key);

    void removeFactoid(RetrievalKey key);

    void removeFactoid(Factoid factoid);

    default boolean isEmpty() {
        return false;
    }

    /**
     * Returns the shallow copy unless overridden.
     */
    public default AggregateRelationship clone_2() {
        return cloneShallow();
    }

    public AggregateRelationship cloneShallow();

    public AggregateRelationship cloneDeep();
}
