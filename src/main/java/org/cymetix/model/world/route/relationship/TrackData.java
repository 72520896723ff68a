package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Elevation;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * POJA, Plain Old Java Aggregate, {@link Track} {@link Relationship}
 * with additional {@link Appearance} characteristics: width, condition
 * and elevation.
 */
public class TrackData extends Track
        implements AggregateRelationship, Appearance, Appearance.HasWidthData, Appearance.HasConditionData,
        Appearance.HasElevationData {

    /** See 'getter' for detail. */
    private Condition condition = Condition.NORMAL;

    /** See 'getter' for detail. */
    private Elevation elevation = Elevation.NORMAL;

    /** See 'getter' for detail. */
    private double width = Double.NaN;

    /**
     * Constructs a POJA version of {@link Track}.
     * 
     * @param object
     *            The {@link RRObject} to link to this {@link Track}
     *            through a {@link Track.OfTracks} link.
     */
    public TrackData(final RRObject object) {
        // The object is linked through Track.OfTracks, and getObject reads this link back, so
        // cloneDeep re-creates the copy from it.
        this.link(new OfTracks().object(object));
    }

    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.WhenToUse("")
    public Condition condition() {
        return this.condition;
    }

    public void condition(final Condition c) {
        this.condition = c;
    }

    @Override
    @MetaDataAnnotations.Featured
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("m")
    @MetaDataAnnotations.WhenToUse("The default width is the standard gage of 1.435m "
            + "(4'8.5\"). A factoid is only needed for other widths.")
    public double width() {
        // Stays NaN until a WIDTH proposal or interpolation sets it; the 1.435m in the annotation
        // is not applied by this class, so callers should treat NaN as unset.
        return this.width;

    }

    public void width(final double width) {
        this.width = width;
    }

    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.WhenToUse("")
    public Elevation elevation() {
        return this.elevation;
    }

    public void elevation(final Elevation elevation) {
        this.elevation = elevation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackData clone() {
        // clone, cloneShallow and clone_2 all end in cloneDeep, so every copy variant gives the
        // same kind of new instance.
        return this.cloneShallow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackData cloneShallow() {
        return this.cloneDeep();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TrackData cloneDeep() {
        // The constructor makes a new link to the same object; the three appearance fields are
        // then copied directly, bypassing the setters.
        final TrackData d = new TrackData(this.getObject());
        d.condition = this.condition;
        d.elevation = this.elevation;
        d.width = this.width;
        return d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RRObject getObject() {

        try {
            // An unresolved link is printed and rethrown as an unchecked NullPointerException, so
            // callers such as cloneDeep need not declare the checked exception.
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
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregateRelationship clone_2() {
        return this.clone();
    }

}
