/*
 * Base type for events that link one or two objects on a date, backed by factoids. The objects sit
 * in a LinkSet that may be unresolved, as after deserialization, and is replaced by a
 * ResolvedLinkSet the first time an object is needed; the factoids follow the same lazy pattern
 * through FactoidSet. An event is built by setting its objects, calling on(date), then
 * assertAsFact, which locks it so that setName, setDate and the factoid adders throw. Static
 * helpers inspect event classes by reflection for preposition methods, and the nested annotations
 * and tag interfaces describe event classes.
 */
package org.cymetix.api.event;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.FactoidSet;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Link;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.Becomes;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.kernal.util.RetrievalKey;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.labor.BeginReign;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.world.location.event.Sacked;

@MetaDataAnnotations.HistoricalMeaning
@RREvent.Data
public class RREvent implements Link, Cloneable {

    /**
     * Only subclasses create events.
     */
    protected RREvent() {
    }

    @Override
    public String toString() {
        // An unresolved event prints as "EVENT", so printing never forces resolution.
        if (objectLinks instanceof UnresolvedLinkSet) {
            return "EVENT";
        } else if (null == getObject2()) {
            return "Event (" + this.getClass().getSimpleName() + ") for [" + getObject1() + "]";
        } else {
            return "Event (" + this.getClass().getSimpleName() + ") between [" + getObject1() + "] and [" + getObject2() + "]";
        }
    }

    public String toDisplay() {
        if (objectLinks instanceof UnresolvedLinkSet) {
            return "EVENT";
        }
        // Unnamed events show their class name split at capitals, e.g. Sacked as "sacked".
        return null == getName() ? fromCamelCase(getClass()) : getName().getReferenceSpelling();
    }

    /**
     * Starts resolved with no objects; only deserialization installs an unresolved set.
     */
    private LinkSet objectLinks = new ResolvedLinkSet(null, null);

    @Override
    public final RRObject getObject1() {
        if (objectLinks instanceof UnresolvedLinkSet) {
            // Replacing the field means resolution happens once, and later calls use the resolved
            // set.
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        return objectLinks.getObject1();
    }

    public final Name getObject1Name() {
        // The name getters read whichever set is present, so they never resolve.
        return objectLinks.getObject1Name();
    }

    @Override
    public final void setObject1(RRObject o) {
        if (objectLinks instanceof UnresolvedLinkSet) {
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        objectLinks.setObject1(o);
    }

    @Override
    public final RRObject getObject2() {
        if (objectLinks instanceof UnresolvedLinkSet) {
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        return objectLinks.getObject2();
    }

    public final Name getObject2Name() {
        return objectLinks.getObject2Name();
    }

    @Override
    public final void setObject2(RRObject o) {
        if (objectLinks instanceof UnresolvedLinkSet) {
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        objectLinks.setObject2(o);
    }

    @Override
    public final RRObject getOtherObject(RRObject o) throws IllegalArgumentException {
        if (objectLinks instanceof UnresolvedLinkSet) {
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        // Objects are compared by identity; passing an object that is neither of the two throws.
        if (o == objectLinks.getObject1()) {
            return objectLinks.getObject2();
        } else if (o == objectLinks.getObject2()) {
            return objectLinks.getObject1();
        }
        throw new IllegalArgumentException("Object is not one of the two in an event.");
    }

    public final Name getOtherObjectName(Name n) throws IllegalArgumentException {
        // Compares by name without resolving; n must not be null.
        if (n.equals(objectLinks.getObject1Name())) {
            return objectLinks.getObject2Name();
        } else if (n.equals(objectLinks.getObject2Name())) {
            return objectLinks.getObject1Name();
        }
        throw new IllegalArgumentException("Object is not one of the two in an event.");
    }

    public final boolean hasObject(RRObject o) throws IllegalArgumentException {
        if (objectLinks instanceof UnresolvedLinkSet) {
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        return o == objectLinks.getObject1() || o == objectLinks.getObject2();
    }

    private Name name = null;

    public final Name getName() {
        return name;
    }

    /**
     * Once the event is locked the setters throw, so edits must come before assertAsFact or lock.
     */
    protected final void setName(Name name) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        this.name = name;
    }

    private CalendarDate date = null;

    public final CalendarDate getDate() {
        return date;
    }

    protected final void setDate(CalendarDate date) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        this.date = date;
    }

    public String getPreposition(Name relatedName) {
        // Maps a name to its resolved object, then uses the object-based lookup below.
        if (relatedName.equals(objectLinks.getObject1Name())) {
            return getPreposition(getObject1());
        } else if (relatedName.equals(objectLinks.getObject2Name())) {
            return getPreposition(getObject2());
        }
        throw new IllegalArgumentException("Object is not one of the two in an event.");
    }

    public String getPreposition(RRObject relatedObject) {
        if (relatedObject != getObject1()
                && relatedObject != getObject2()) {
            throw new IllegalArgumentException("Object is not one of the two in an event.");
        } else {
            // A few pairs are fixed here: Sacked with a Nation gives "by", BeginReign gives "by"
            // for a Person and "of" for a Nation.
            Class eclass = getClass();
            if (eclass == Becomes.class) {
                return "";
            } else if (eclass == Sacked.class && relatedObject.type() == Nation.TYPE) {
                return "by";
            } else if (eclass == BeginReign.class && relatedObject.type() == Person.TYPE) {
                return "by";
            } else if (eclass == BeginReign.class && relatedObject.type() == Nation.TYPE) {
                return "of";
            } else {
                // fall back to the first single-object preposition method of the event class
                try {
                    // Otherwise the first public method marked Preposition that takes a single
                    // RRObject supplies the word in lowercase. Battle's "by" method is passed
                    // over, and the JDK gives getMethods no fixed order.
                    for (java.lang.reflect.Method m : eclass.getMethods()) {
                        if (!(eclass == Battle.class && m.getName().equals("by"))
                                && !(eclass == Battle.class && m.getName().equals("by"))
                                && m.isAnnotationPresent(MetaDataAnnotations.Preposition.class)) {
                            if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == RRObject.class) {
                                return m.getName().toLowerCase();
                            }

                        }
                    }
                    return "";
                } catch (Exception e) {
                    return "";
                }
            }
        }

    }

    /**
     * Marker interfaces that place an event class in a taxonomy.
     */
    public interface RREventTag {
    }

    /**
     * This tag indicates that this event belongs in the taxonomy of creation.
     */
    public interface Creation extends RREventTag {
    }

    /**
     * This tag indicates that this event belongs in the taxonomy of destruction.
     */
    public interface Termination extends RREventTag {
    }

    public interface HasEventLocation extends RREventTag {
        RREvent at(Coordinate location);

        Coordinate at();
    }

    public interface HasOtherParties extends RREventTag {
        RREvent addParty(RRObject party, Iterable<Factoid> factoids);

        List<RRObject> getOtherParties();
    }

    /**
     * Throws once locked, so the date must be set before assertAsFact.
     */
    public final RREvent on(CalendarDate date) {
        if (locked) {
            throw new IllegalArgumentException("Attempting to modify an already existing event.");
        }

        this.setDate(date);
        return this;
    }

    /**
     * Needs at least one object and a date. The factoids are added before locked is set, because
     * addFactoids itself rejects a locked event.
     */
    public final RREvent assertAsFact(Iterable<Factoid> factoids) {
        if (null == getObject1() && null == getObject2()) {
            throw new IllegalArgumentException("Attempting to complete an event but it does not have any object.");
        } else if (null == date) {
            throw new IllegalArgumentException("Attempting to complete an event but it does not have a date.");
        } else if (locked) {
            throw new IllegalArgumentException("Attempting to modify an already existing event.");
        }

        this.addFactoids(factoids);

        locked = true;
        return this;
    }

    private FactoidSet factoidSet = null;

    /**
     * Returns the factoids of this event, resolving them first if needed.
     */
    @Override
    public final List<Factoid> getFactoids() throws FactoidDatabase.FactoidDatabaseException {
        // this is where resolution will happen for the set
        if (factoidSet instanceof FactoidSet.UnresolvedFactoidSet ufs) {
            // Resolution can throw FactoidDatabaseException, which reaches the caller.
            factoidSet = new FactoidSet.ResolvedFactoidSet(ufs);
        }

        // An event that never received a factoid reports an empty list.
        return null == factoidSet ? Collections.EMPTY_LIST : factoidSet.get();
    }

    /**
     * Adds a single factoid to the event.
     */
    protected final void addFactoid(Factoid f) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        if (null == f) {
            return;
        } else if (null == factoidSet) {
            // A null factoid returns above, so no empty set is ever created for it.
            factoidSet = new FactoidSet.ResolvedFactoidSet();
        } else if (factoidSet instanceof FactoidSet.UnresolvedFactoidSet ufs) {
            try {
                factoidSet = new FactoidSet.ResolvedFactoidSet(ufs);
            } catch (FactoidDatabase.FactoidDatabaseException e) {
            }
        }
        factoidSet.add(f);
    }

    /**
     * Add iterable of factoids.
     */
    protected final void addFactoids(Iterable<Factoid> i) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        // if the iterable is completely empty, skip the rest
        if (null == i || !i.iterator().hasNext()) {
            return;
        }

        if (null == factoidSet) {
            factoidSet = new FactoidSet.ResolvedFactoidSet();
        } else if (factoidSet instanceof FactoidSet.UnresolvedFactoidSet ufs) {
            try {
                factoidSet = new FactoidSet.ResolvedFactoidSet(ufs);
            } catch (FactoidDatabase.FactoidDatabaseException e) {
            }
        }
        factoidSet.add(i);
    }

    /**
     * Checks if an object contains a factoid with the same key.
     */
    public final boolean hasFactoid(RetrievalKey key) {
        // False when no factoid was ever added.
        return null == factoidSet ? false : factoidSet.hasFactoid(key);
    }

    /**
     * Removes a specific factoid from the factoid list.
     */
    public final void removeFactoid(RetrievalKey key) {
        factoidSet.remove(key);
    }

    /**
     * Removes a factoid from the factoid list.
     */
    public final void removeFactoid(Factoid f) {
        factoidSet.remove(f);
    }

    @Override
    public final Fidelity getFidelity() {
        // An event without factoids counts as fully interpolated; one or more factoids make it
        // fully explicit.
        return null == factoidSet || factoidSet.isEmpty() ? Fidelity.FULLY_INTERPOLATED : Fidelity.FULLY_EXPLICIT;
    }

    /**
     * Not serialized, so a deserialized event starts unlocked.
     */
    private transient boolean locked = false;

    protected final boolean isLocked() {
        return locked;
    }

    protected final void lock() {
        locked = true;
    }

    protected final void unlock() {
        locked = false;
    }

    public static String toCamelCase(String eventverb) {
        // Only removes spaces and keeps the case: "begin reign" becomes "beginreign".
        return eventverb.replace(" ", "");
    }

    public static String fromCamelCase(Class<? extends RREvent> c) {
        // Puts a space before each capital, trims and lowercases: BeginReign becomes "begin
        // reign".
        return c.getSimpleName().replaceAll("([A-Z])", " $1").trim().toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RREvent) {
            if (objectLinks instanceof UnresolvedLinkSet) {
                objectLinks = new ResolvedLinkSet(objectLinks);
            }
            RREvent evt = (RREvent) o;
            // Equal means the same exact class and the same two object instances, so equals
            // resolves the links first.
            return evt.getObject1() == getObject1()
                    && evt.getObject2() == getObject2()
                    && evt.getClass() == this.getClass();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes what equals compares, the class and the two objects, the objects by their names,
        // which resolved and unresolved links both hold, so hashing never resolves the links.
        int hash = 7;
        hash = 23 * hash + (null != getObject1Name() ? getObject1Name().hashCode() : 0);
        hash = 23 * hash + (null != getObject2Name() ? getObject2Name().hashCode() : 0);
        hash = 23 * hash + getClass().hashCode();
        return hash;
    }

    @Override
    public Object clone() {
        if (objectLinks instanceof UnresolvedLinkSet) {
            objectLinks = new ResolvedLinkSet(objectLinks);
        }
        RREvent clone;
        try {
            // A copy of this event's own class, the subclass's fields included.
            clone = (RREvent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        clone.name = this.name;
        clone.date = this.date;
        clone.locked = this.locked;
        // The clone gets its own resolved link set, so setting its objects does not change this
        // event.
        clone.objectLinks = new ResolvedLinkSet(objectLinks);
        // The clone's factoids start unresolved and are resolved on its first getFactoids call.
        clone.factoidSet = new FactoidSet.UnresolvedFactoidSet(factoidSet);
        return clone;
    }

    public static Stream<RREvent> all() {
        return Directory.getCurrentWorld().events();
    }

    // links and factoids are deserialized in their unresolved form
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The casts need a stream written by writeObject below, which always writes the unresolved
        // forms.
        objectLinks = (UnresolvedLinkSet) in.readObject();
        name = (Name) in.readObject();
        date = (CalendarDate) in.readObject();
        factoidSet = (FactoidSet.UnresolvedFactoidSet) in.readObject();
        // These counters tally how many events were read and written.
        readcount += 1L;
    }

    static transient long readcount = 0L;

    // links and factoids are serialized in their unresolved form
    private void writeObject(ObjectOutputStream out) throws IOException {
        writecount += 1L;
        // Both sets are converted to unresolved form before writing, whatever form they are in.
        out.writeObject(new UnresolvedLinkSet(objectLinks));
        out.writeObject(name);
        out.writeObject(date);
        out.writeObject(new FactoidSet.UnresolvedFactoidSet(factoidSet));
    }

    static transient long writecount = 0L;

    public static boolean hasPrepositions(Class<? extends RREvent> eclass) {
        for (Method m : eclass.getMethods()) {
            if (m.isAnnotationPresent(MetaDataAnnotations.Preposition.class)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasByMethod(Class<? extends RREvent> eclass) {
        return hasMethod("by", eclass);
    }

    public static boolean hasAtMethod(Class<? extends RREvent> eclass) {
        return hasMethod("at", eclass);
    }

    /**
     * A method is returned only if it carries both Preposition and the filter annotation.
     */
    public static List<Method> getPrepositions(Class<? extends RREvent> eclass, Class filterAnnotation) {
        ArrayList<Method> list = new ArrayList<>();
        for (Method m : eclass.getMethods()) {
            if (m.isAnnotationPresent(MetaDataAnnotations.Preposition.class) && m.isAnnotationPresent(filterAnnotation)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * getMethods covers only public methods, inherited ones included.
     */
    public static boolean hasMethod(String name, Class<? extends RREvent> eclass) {
        try {
            for (Method m : eclass.getMethods()) {
                if (m.getName().equals(name)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Data {
        /**
         * The handler class that processes proposals for this event type.
         */
        Class<? extends ProposalHandler> handler() default SimpleEventHandler.class;

        Count count() default Count.ANY_NUMBER;
    }

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Icon {
        String value();

        boolean showInMap() default false;
    }

    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AssociatedWithModelData {
        String value() default "";
    }

    /**
     * How many events of a type may exist: one ever, one at a time, or any number.
     */
    public enum Count implements Serializable {
        ONE_EVER,
        ONE_AT_A_TIME,
        ANY_NUMBER
    }

}
