package org.cymetix.api.relationship;

import java.io.Serializable;
import java.util.List;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.FactoidDatabase;

/**
 * Base class for objects that have links to other objects. These include map
 * relationship data like object parthoods, connections, roads, etc.
 *
 */
public interface Link extends Serializable {

    /**
     * Returns one side of this connection.
     */
    public RRObject getObject1();

    /**
     * Sets one side of this connection. Does not validate eligibility of
     * the object (for object types required, etc). Can be used to create
     * a "loose" bond between two objects. A Connection with only one
     * object attached may be convenient in calculations that happen
     * during creation, or may be used to describe a potential connection
     * that is up to the creator to make valid.
     *
     */
    public void setObject1(final RRObject object1);

    /**
     * Returns the other side of this connection.
     */
    public RRObject getObject2();

    /**
     * Sets the other side of this connection.
     */
    public void setObject2(final RRObject object2);

    /**
     * Convenience method for getting the other object when you already have
     * one object.
     */
    public RRObject getOtherObject(final RRObject object)
    throws IllegalArgumentException;

    /**
     * A fidelity. Must be nonnull. See {@link Fidelity}.
     */
    public Fidelity getFidelity();

    /**
     * A list of factoids. See {@link Factoid}.
     */
    public List<Factoid> getFactoids()
    throws FactoidDatabase.FactoidDatabaseException;

    /**
     * Generic "set of links" that a link relates. This includes both
     * {@link ResolvedLinkSet} and {@link UnresolvedLinkSet} in order to hide
     * between unresolved/resolved state.
     */
    public interface LinkSet {

        /**
         * Returns one side of this connection.
         */
        public RRObject getObject1();

        /**
         * Sets one side of this connection. Does not validate eligibility of
         * the object (for object types required, etc). Can be used to create
         * a "loose" bond between two objects. A Connection with only one
         * object attached may be convenient in calculations that happen
         * during creation, or may be used to describe a potential connection
         * that is up to the creator to make valid.
         *
         */
        public void setObject1(final RRObject object1);

        /**
         * Returns the other side of this connection.
         */
        public RRObject getObject2();

        /**
         * Sets the other side of this connection.
         */
        public void setObject2(final RRObject object2);

        /**
         * Returns the name of the first object in the connection.
         */
        public Name getObject1Name();

        /**
         * Returns the name of the second object in the connection. Null if
         * there is no second object.
         */
        public Name getObject2Name();
    }

    /**
     * "Resolved" set of links means each link in this set is to an {@link RRObject}.
     * As opposed to {@link UnresolvedLinkSet}, where the objects pointed to by the
     * set are referred to by name.
     */
    public class ResolvedLinkSet implements LinkSet {

        /**
         * A null object means that side of the link is absent.
         */
        RRObject object1 = null;

        RRObject object2 = null;

        /**
         * Resolve an {@link UnresolvedLinkSet}.
         * @throws IllegalArgumentException if the unresolved link objects cannot be
         * resolved for some reason.
         */
        public ResolvedLinkSet(final LinkSet set) {
            // An unresolved set's getters always throw, so it must be checked before the generic
            // branch below. Each non-null name is looked up with RRObject.all; a null name leaves
            // that side null.
            if (set instanceof final UnresolvedLinkSet unresv) {
                if (unresv.name1 != null) {
                    object1 = RRObject.all(unresv.name1);
                    // A name that finds no object fails construction here instead of yielding a
                    // half-resolved link.
                    if (object1 == null) {
                        throw new IllegalArgumentException(
                            "Can not yet resolve linkset for " + set // TODO - better message
                        );
                    }
                }

                if (unresv.name2 != null) {
                    object2 = RRObject.all(unresv.name2);
                    if (object2 == null) {
                        throw new IllegalArgumentException(
                            "Can not yet resolve linkset for " + set // TODO - better message
                        );
                    }
                }

            } else {
                // Other link sets are copied by reference with no lookup or validation.
                object1 = set.getObject1();
                object2 = set.getObject2();
            }
        }

        /**
         * For links that won't be part of the database (nor to be resolved, as they're
         * already resolved), simply pass the two objects to create a new link.
         */
        public ResolvedLinkSet(
            final RRObject o1,
            final RRObject o2
        ) {
            // No lookup or validation; either object may be null.
            this.object1 = o1;
            this.object2 = o2;
        }

        @Override
        public RRObject getObject1() {
            return object1;
        }

        @Override
        public void setObject1(final RRObject object1) {//TODO set up checks
            this.object1 = object1;
        }

        @Override
        public RRObject getObject2() {
            return object2;
        }

        @Override
        public void setObject2(final RRObject object2) {
            this.object2 = object2;
        }

        @Override
        public Name getObject1Name() {
            // Null-safe, so a one-sided link reports a null name for its missing side.
            if (object1 == null) {
                return null;
            }
            return object1.name();
        }

        @Override
        public Name getObject2Name() {
            if (object2 == null) {
                return null;
            }
            return object2.name();
        }

        @Override
        public String toString() {
            return "Link [" + getObject1() + "] and [" + getObject2() + "]";
        }
    }

    /**
     * Link between two objects, referred to by name.
     */
    public class UnresolvedLinkSet implements LinkSet, Serializable {

        /**
         * These names identify the linked objects until the set is turned into a ResolvedLinkSet.
         * Of the two link set classes, only this one implements Serializable.
         */
        Name name1 = null;

        Name name2 = null;

        /**
         * Creates an unresolved copy of the given link set, keeping only the object names.
         */
        public UnresolvedLinkSet(final LinkSet linkset) {
            // Names are copied directly because this class's object getters throw.
            if (linkset instanceof final UnresolvedLinkSet unresv) {
                name1 = unresv.name1;
                name2 = unresv.name2;
            } else {
                // A missing object leaves its name null, which ResolvedLinkSet later treats as an
                // absent side.
                if (linkset.getObject1() != null) {
                    name1 = linkset.getObject1().name();
                }
                if (linkset.getObject2() != null) {
                    name2 = linkset.getObject2().name();
                }
            }
        }

        @Override
        public RRObject getObject1() {
            // Object access always throws here; build a ResolvedLinkSet from this set to reach the
            // objects.
            throw new UnsupportedOperationException("LinkSet must be resolved first.");
        }

        @Override
        public void setObject1(RRObject o) {
            throw new UnsupportedOperationException("LinkSet must be resolved first.");
        }

        @Override
        public RRObject getObject2() {
            throw new UnsupportedOperationException("LinkSet must be resolved first.");
        }

        @Override
        public void setObject2(RRObject object2) {
            throw new UnsupportedOperationException("LinkSet must be resolved first.");
        }

        @Override
        public Name getObject1Name() {
            // Names stay readable without resolution, so they can be used before objects exist.
            return name1;
        }

        @Override
        public Name getObject2Name() {
            return name2;
        }

        @Override
        public String toString() {
            return "Link [" + name1 + "] and [" + name2 + "] (unresolved)";
        }
    }
}
