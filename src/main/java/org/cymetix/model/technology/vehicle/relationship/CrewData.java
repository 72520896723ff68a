package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * Data values for the Crew relationship.
 * See {@link Crew}.
 *
 */
public class CrewData extends Crew
        implements AggregateRelationship {

    /**
     * 0 stands for both unknown and none. The two cannot be told apart.
     */
    private long crew = 0;


    /**
     * Creates a new CrewData aggregate.
     *
     * @param object
     *      The vehicle containing the crew
     */
    public CrewData(RRObject object) {
        // The vehicle is linked as Of, which getObject returns as the first object.
        link(new Of().object(object));
    }


    @Override
    public RRObject getObject() {
        try {
            return getObject1();
        } catch (UnresolvedLinkException ex) {
            throw new IllegalStateException(ex);
        }
    }


    /**
     * The number of crew on the vehicle.
     *
     * @return
     *      how many crew members, or 0 if unknown
     */
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people")
    @MetaDataAnnotations.WhenToUse("")
    public long crew() {
        return this.crew;
    }


    /**
     * Sets the number of crew on board.
     *
     * @param crew
     *      the number of crew members. Must be greater
     *      than or equal to zero and less than 100,000,000.
     */
    public void crew(long crew) {
        // Allowed values run from 0 to 99,999,999. An invalid value throws and keeps the old
        // count.
        if (crew < 0 || crew >= 100_000_000) throw new IllegalArgumentException("Invalid crew count: " + crew);
        this.crew = crew;
    }


    @Override
    public CrewData clone() {
        // clone and cloneShallow delegate to cloneDeep. With a single long field, the copy is
        // always complete.
        return cloneShallow();
    }

    @Override
    public CrewData cloneShallow() {
        return cloneDeep();
    }

    @Override
    public CrewData cloneDeep() {
        CrewData data = new CrewData(getObject());
        data.crew = this.crew;

        return data;
    }


    /**
     * The number of crew on the vessel.
     *
     * @return
     *      how many crew members, or 0 if unknown
     */
    @Override
    public long getCountOfObjects() {
        // The object count is the crew number itself.
        return this.crew;
    }

}
