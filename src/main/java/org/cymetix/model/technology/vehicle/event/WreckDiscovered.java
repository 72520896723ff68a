package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

/**
 * This event marks when a ship wreck is discovered.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A ship wreck is discovered.")
@MetaDataAnnotations.WhenToUse("Use when details of the discovery are known, "
        + "including the date. Changes the condition of the ship.")
public class WreckDiscovered extends RREvent {

    /**
     * Static factory method.
     *
     * <p>
     * Creates a new WreckDiscovered event for the given ship.
     * </p>
     */
    public static WreckDiscovered of(RRObject structure) {
        WreckDiscovered e = new WreckDiscovered();
        e.setObject1(structure);
        return e;
    }


    /**
     * The organization, nation, government, or person who performed the discovery.
     *
     * @param nationGovernmentArmyOrPerson
     *      A nation, government, army, or person who discovered the ship wreck
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization doing the discovery "
            + "is known")
    @MetaDataAnnotations.MaxUsage(count=1)
    public WreckDiscovered by(RRObject nationGovernmentArmyOrPerson) {
        // A locked event cannot change. Setting the discoverer then throws.
        if (isLocked()) throw new IllegalArgumentException();
        // The discoverer is the second object. MaxUsage allows one use, and a second call would
        // overwrite the first.
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }

}
