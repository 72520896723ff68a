package org.cymetix.api.object;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.file.ModelBinaryFile;

public class RRObject implements Serializable {
    /**
     * The unique referring name for this object.
     */
    private Name name = Name.NONAME;
    /**
     * @return The unique referring name for this object for cross-reference with 
     * all other objects.
     */
    public Name name() {
        // Never returns null; falls back to NONAME.
        if(name == null)
            return Name.NONAME;
        return name;
    }
    /**
     * Set the name of this object.
     * @param name the Name used to identify this object.
     * @throws IllegalArgumentException If the name is null or if the name is
     * already owned by another object.
     */
    public void name(Name name) {
        // Binds both ways: the object keeps the name and the name points back at the object.
        // Rebinding a name already bound to this object is allowed. A name bound to a different
        // object is refused before any field changes.
        if(name == null || name.getReferenceSpelling() == null)
            throw new IllegalArgumentException("The referenced name can not be null.");
        else if(name.getObject() != null && name.getObject() != this)
            throw new IllegalArgumentException("The name [" + name.toString() + "] is already the name of another RRObject.");
        
        this.name = name;
        name.setObject(this);
    }
    @Override
    public String toString() {
        if(type() == null)
            return name() + "::Unknown Type";
        else
            return name() + "::" + type().toString();
    }

    private Color color = null;
    public Color color() {
        if(color == null) {
            // The type's color is looked up on each call and never cached. Only the random color,
            // derived from the name's randomizer, is kept so that later calls return the same one.
            if(type != null && type.color().isPresent()) {
                return type.color().get();
            }
            color = new Color.RandomColor(name.getRandomizer());
        }
        return color;
    }
    public void color(Color color) {
        this.color = color;
    }

    private RRObjectType type = null;
    public RRObjectType type() {
        return type;
    }
    public void type(RRObjectType type) {
        // Once a non-null type is set, any further call throws, even with the same type.
        if(this.type != null)
            throw new IllegalArgumentException("The RRObject's type can not be changed once already set.");
        this.type = type;
    }

    private RRObjectSubType subtype = null;
    public RRObjectSubType subtype() {
        return subtype;
    }
    public void subtype(RRObjectSubType subtype) {
        this.subtype = subtype;
    }

    /**
     * Each object owns its timeline, created together with the object.
     */
    private StateTimeline timeline = new StateTimeline(this);
    public StateTimeline timeline() {
        return timeline;
    }
    public State stateOn(CalendarDate date) throws DataException {
        return timeline.stateOn(date);
    }

    public boolean existsOn(CalendarDate date) {
        return timeline.existsOn(date);
    }

    /**
     * Returns the matching object from the current world.
     * @param name The target object's name.
     * @return The matching object from the current world.
     */
    public static RRObject all(Name name) {
        return Directory.getCurrentWorld().object(name);
    }
    /**
     * Convenience method for all objects in the current world.
     * Equivalent to calling: Directory.getCurrentWorld().objects();
     * @return All objects of the current world.
     */
    public static Stream<RRObject> all() {
        return Directory.getCurrentWorld().objects();
    }
    /**
     * Convenience method for all objects that exist on the given date.
     * Equivalent to calling: Directory.getCurrentWorld().objects(date);
     * @param date The target date.
     * @return A collection of all objects that exist during the given date.
     */
    public static Stream<RRObject> all(CalendarDate date) {
        return Directory.getCurrentWorld().objects(date);
    }
    /**
     * Convenience method for all objects that match a type.
     * Equivalent to calling: Directory.getCurrentWorld().objects(type);
     * @param type The target type.
     * @return A collection of all objects that match the type.
     */
    public static Stream<RRObject> all(RRObjectType type) {
        return Directory.getCurrentWorld().objects(type);
    }
    /**
     * Convenience method for all objects that match a partial name.
     * Equivalent to calling: Directory.getCurrentWorld().objects(partialName);
     * @param partialName The target partial name.
     * @return A collection of all objects that match the partial name.
     */
    public static Stream<RRObject> all(String partialName) {
        return Directory.getCurrentWorld().objects(partialName);
    }

    //Serialization
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // readnest counts reads in progress, so it goes above 1 while nested RRObjects are read
        // inside defaultReadObject. readcount counts finished reads. All of these counters are
        // static and shared by every instance.
        readnest++;
        ModelBinaryFile.objectCountAccumulator++;

        in.defaultReadObject();

        readcount++;
        readnest--;
    }
    //Serialization ancillary fields
    static transient long readnest = 0, readcount = 0;

    /**
     * Unlike readcount, writecount is raised before the write, so it also counts writes that
     * throw.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writecount++;
        writenest++;
        
        out.defaultWriteObject();
        
        writenest--;
    }
    //Serialization ancillary fields
    static transient long writenest = 0, writecount = 0;
}
