package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * POJA, Plain Old Java Aggregate, {@link Traffic} {@link Relationship}
 * holding speed and traffic level data.
 */
public class TrafficData extends Traffic implements AggregateRelationship {

    /** See 'getter' for detail. */
    private double maxSpeed = Double.NaN;

    /** See 'getter' for detail. */
    private double avgCurrentSpeed = Double.NaN;

    /** See 'getter' for detail. */
    private double trafficLevel = Double.NaN;

    /**
     * Constructs a POJA version of {@link Traffic}.
     * 
     * @param object
     *            The {@link RRObject} to link to this {@link Traffic}
     *            through a {@link Traffic.OnRoad} link.
     */
    public TrafficData(final RRObject object) {
        // The road is linked through Traffic.OnRoad, and getObject reads this link back.
        this.link(new Traffic.OnRoad().object(object));
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("km per hour")
    @MetaDataAnnotations.WhenToUse("")
    public double maxSpeed() {
        // NaN means not set; the unit is km per hour, per the annotation.
        return this.maxSpeed;
    }

    public void maxSpeed(final double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("km per hour")
    @MetaDataAnnotations.WhenToUse("")
    public double averageCurrentSpeed() {
        return this.avgCurrentSpeed;
    }

    public void averageCurrentSpeed(final double avgCurrentSpeed) {
        this.avgCurrentSpeed = avgCurrentSpeed;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("vehicles per hour")
    @MetaDataAnnotations.WhenToUse("")
    public double trafficLevel() {
        // Vehicles per hour; NaN until set.
        return this.trafficLevel;
    }

    public void trafficLevel(final double trafficLevel) {
        this.trafficLevel = trafficLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrafficData clone() {
        // clone, cloneShallow and clone_2 all resolve to cloneDeep, so each returns a new instance
        // holding the same three values.
        return this.cloneShallow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrafficData cloneShallow() {
        return this.cloneDeep();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrafficData cloneDeep() {
        // Copies the private fields directly; a new field must be added here or clones lose it.
        final TrafficData d = new TrafficData(this.getObject());
        d.maxSpeed = this.maxSpeed;
        d.avgCurrentSpeed = this.avgCurrentSpeed;
        d.trafficLevel = this.trafficLevel;
        return d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RRObject getObject() {

        try {
            // An unresolved OnRoad link is printed and rethrown as an unchecked
            // NullPointerException, which cloneDeep lets propagate.
            return this.getObject1();

        } catch (final UnresolvedLinkException ex) {
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCountOfObjects() {
        // Reports one linked object, the road linked by the constructor.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregateRelationship clone_2() {
        return this.clone();
    }

}
