package org.cymetix.model.world.location.relationship;

import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.api.world.FactoidDatabase;

/**
 * Movement of one object at one date. Every field starts at a sentinel rather than null, and the
 * setters reject null, so reads never see null apart from a date set to null.
 */
public class MovementData extends Movement implements AggregateRelationship {
    private Coordinate location = Coordinate.NOWHERE;
    private CoordinateVector velocity = CoordinateVector.UNKNOWN;
    private CoordinateVector acceleration = CoordinateVector.UNKNOWN;
    
    //TODO replace date with life-cycle position for local movement and with date (Gregorian) for global
    private CalendarDate.Fixed date = CalendarDate.NOW;
    
    public MovementData(RRObject object) {
        this.link(new Movement.Of().object(object));
    }

    /** Movement is defined by either the velocity vector changing, or nonzero and usually defined (last-known) acceleration.
     * @return whether there is any known movement, ignoring coordinates
     */
    public boolean isInMotion() {
        // The sentinel checks must come before any rate is read, because rates cannot be read from
        // UNKNOWN.
        if (velocity.equals(CoordinateVector.MOVING)) return true;
        if (velocity.equals(CoordinateVector.STOPPED) || velocity.equals(CoordinateVector.IMMOBILE)) return false;
        if (velocity.equals(CoordinateVector.COLOCATED)) return false;
        
        if (acceleration.equals(CoordinateVector.STARTING) || acceleration.equals(CoordinateVector.STOPPING) || acceleration.equals(CoordinateVector.PAUSING))
            // a motion is just starting, stopping or pausing, so it is ambiguous whether moving or not
            return false;
        
        // these values are known, i.e. accelerating or decelerating; note, 'unknown' can never be compared with getRateIn___ as those will throw an exception
        if (! acceleration.equals(CoordinateVector.UNKNOWN) && (acceleration.getRateInDirectionOfALatitudeLine() != 0 || acceleration.getRateInDirectionOfALongitudeLine() != 0)) return true;
        
        // UNKNOWN is ruled out before its rates are read.
        if (velocity.equals(CoordinateVector.UNKNOWN) || velocity.getRateMagnitude() == 0) return false;
        if (velocity.getRateInDirectionOfALatitudeLine() == 0 && velocity.getRateInDirectionOfALongitudeLine() == 0) return false; // might be moving but only in ways too negligible to be meaningful

        return true;
    }
    
    /** Same as isInMotion, but only if there are factoids backing this movement data.
     * @return whether there is any known movement, ignoring coordinates
     */
    public boolean isInMotion_HighFidelity() {
        try {
            // A failing factoid lookup counts the same as having no factoids: not in motion.
            if (this.factoids().isEmpty()) return false;
        } catch (FactoidDatabase.FactoidDatabaseException ex) {
            return false;
        }
        
        return isInMotion();
    }
    
    /** Comparable to isInMotion and uses the same criteria.
     * @return true iff currently starting, stopping or pausing a motion
     */
    public boolean isStartingOrStoppingAMotion() {
        return acceleration.equals(CoordinateVector.STARTING) || acceleration.equals(CoordinateVector.STOPPING) || acceleration.equals(CoordinateVector.PAUSING);
    }
    
    /** Comparable to isInMotion and uses the same criteria.
     * @return true iff currently starting a new motion
     */
    public boolean isStartingAMotion() {
        return acceleration.equals(CoordinateVector.STARTING);
    }
    
    /** Comparable to isInMotion and uses the same criteria.
     * @return true iff currently stopping a motion
     */
    public boolean isStoppingAMotion() {
        return acceleration.equals(CoordinateVector.STOPPING);
    }
    
    public boolean isCoLocated() {
        return velocity.equals(CoordinateVector.COLOCATED);
    }
    
    @MetaDataAnnotations.ModelData @MetaDataAnnotations.DedicatedEditing
    @MetaDataAnnotations.WhenToUse("")
    public Coordinate location() { return location; }
    public MovementData location(Coordinate location) {
        if (location == null)
            throw new IllegalArgumentException("Location can not be null, use Coordinate.UNKNOWN instead.");

        this.location = location;
        return this;
    }
    
    /* The velocity, measured with respect to latitude/longitude. */
    @MetaDataAnnotations.ModelData @MetaDataAnnotations.Units("km per hour")
    @MetaDataAnnotations.WhenToUse("")
    public CoordinateVector velocity() { return velocity; }
    public MovementData velocity(CoordinateVector velocity) {
        if (velocity == null)
            throw new IllegalArgumentException("Velocity can not be null, use CoordinateVector.UNKNOWN instead.");

        this.velocity = velocity;
        return this;
    }
    
    /* The acceleration, measured with respect to latitude/longitude. */
    @MetaDataAnnotations.ModelData @MetaDataAnnotations.Units("km per hour")
    @MetaDataAnnotations.WhenToUse("")
    public CoordinateVector acceleration() { return acceleration; }
    public MovementData acceleration(CoordinateVector acceleration) {
        if (acceleration == null)
            throw new IllegalArgumentException("Acceleration can not be null, use CoordinateVector.UNKNOWN instead.");

        this.acceleration = acceleration;
        return this;
    }

    /* The magnitude of the velocity. */
    @MetaDataAnnotations.ModelData @MetaDataAnnotations.Units("km per hour")
    @MetaDataAnnotations.WhenToUse("")
    public double speed() { return velocity.getRateMagnitude(); }

    @Override
    public Coordinate getCenter() {
        return location;
    }

    @Override
    public CoordinateBounds getBounds() {
        // A tiny box of extent 1e-13 around the single point.
        return new CoordinateBounds(this.location, 1e-13);
    }

    @Override
    public MovementData clone() {
        // All clone variants end in cloneDeep, so location, velocity and acceleration are always
        // copied.
        return this.cloneShallow();
    }

    @Override
    public MovementData cloneShallow() {
        return this.cloneDeep();
    }

    @Override
    public MovementData cloneDeep() {
        // The copy links to the same object. This throws NullPointerException if that link cannot
        // be resolved.
        MovementData d = new MovementData(getObject());
        d.location((Coordinate) location().clone());
        d.velocity((CoordinateVector) velocity().clone());
        d.acceleration((CoordinateVector) acceleration().clone());
        // The date is shared, not copied.
        d.setDate(getDate());
        
        return d;
    }

    @Override
    public boolean isEmpty() {
        // NOWHERE is matched by identity. A date cleared with setDate(null) also makes the data
        // empty.
        return location == null || location == Coordinate.NOWHERE || date == null;
    }

    @Override
    public RRObject getObject() {
        try {
            return this.getObject1();
        } catch (UnresolvedLinkException ex) {
            // An unresolved link is printed and then reported as NullPointerException, never
            // returned as null.
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    @Override
    public long getCountOfObjects() {
        return 1;
    }
    
    public CalendarDate.Fixed getDate() { return date; }
    public CalendarDate.Fixed date() { return date; }
    public void setDate(CalendarDate.Fixed date) { this.date = date; }
    public MovementData date(CalendarDate.Fixed date) { this.date = date; return this; }

    public static String toFactoidFormat(List<MovementData> movementData) {
        String s = "[Location] has ";
        
        // One entry gives "location = …". Any other size, including an empty list, gives "movement
        // = " followed by each location in list order.
        if (movementData.size() == 1) {
            s += "location = ";
            s += movementData.get(0).location().toFactoidFormat();
        }
        else {
            s += "movement = ";
            CalendarDate priorDate = null;
            for (MovementData d : movementData) {
                // Gaps are rounded to thousandths of a day and never drop below 0.001. For
                // example, 2.34567 prints as +2.346days, and repeated dates print +0.001days.
                if (priorDate != null)
                    s += "+" + Math.max(0.001, Math.round(1000 * d.getDate().getDayDifference(priorDate)) / 1000.0) + "days ";
                
                s += d.location().toFactoidFormat();
                priorDate = d.getDate();
            }
        }
        
        return s;
    }
    
    @Override
    public String toString() {
        return "Movement on " + date + " @ " + location + " with v=" + velocity + " a=" + acceleration;
    }

    @Override
    public AggregateRelationship clone_2() {
        return this.clone();
    }
    
}
