package org.cymetix.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.util.RetrievalKey;

/**
 * This is a base class for two kinds of set-like collections of Factoids: (1)
 * ResolvedFactoidSet and (2) UnresolvedFactoidSet.
 *
 * @category Data Type
 */
public abstract class FactoidSet {

    public abstract List<Factoid> get() throws FactoidDatabase.FactoidDatabaseException;

    public abstract boolean isEmpty();

    public abstract void add(Factoid f);

    public abstract void add(Iterable<? extends Factoid> i);

    public abstract void remove(Factoid f);

    public abstract void remove(RetrievalKey key);

    public abstract boolean hasFactoid(RetrievalKey key);

    public abstract boolean hasFactoid(CalendarDate date);

    /**
     * A Set of factoids that is resolved in RAM and so is faster, but it may
     * take up too much memory when dealing with a large collection.
     */
    public static class ResolvedFactoidSet extends FactoidSet {

        /*
         * Members
         * =========
         */

        private ArrayList<Factoid> list = null;

        /*
         * Constructors
         * ==============
         */

        public ResolvedFactoidSet(UnresolvedFactoidSet ufs) throws FactoidDatabase.FactoidDatabaseException {
            // The set is rebuilt from the keys by loading each factoid from the current world's
            // factoid database.
            this.list = Directory.getCurrentWorld().factoidDatabase().getByRetrievalKey(ufs.list);
        }

        public ResolvedFactoidSet() {
            list = new ArrayList<Factoid>(1);
        }

        /*
         * Methods
         * =========
         */

        /**
         * Get all the Factoids in the set.
         * @return List
         */
        public final List<Factoid> get() {
            // This returns the internal list itself, so any change the caller makes changes the
            // set.
            return list;
        }

        /**
         * Returns whether this FactoidSet does not have any data.
         * @return boolean
         */
        public final boolean isEmpty() {
            // The list can only be null when the database lookup in the converting constructor
            // returned null.
            return this.list == null || list.isEmpty();
        }

        /**
         * Add a Factoid to the list in this FactoidSet.
         */
        public final void add(Factoid f) {
            this.list.add(f);
        }

        /**
         * Add a bunch of Factoids to the list in this FactoidSet.
         */
        public final void add(Iterable<? extends Factoid> i) {
            for(Factoid f : i) {
                this.list.add(f);
            }
        }

        /**
         * Remove a Factoid from the list in this FactoidSet.
         */
        public void remove(Factoid f) {
            list.remove(f);
        }

        /**
         * Remove the first Factoid matching the given RetrievalKey from the
         * list in this FactoidSet.
         */
        public void remove(RetrievalKey key) {
            if(isEmpty()) return;

            for(Factoid f : list) {
                // Matching uses RetrievalKey.match against the full factoid, not key equality as
                // in UnresolvedFactoidSet.
                if(key.match(f)) {
                    // It returns straight after the removal, so the loop never advances an
                    // iterator over a list it has modified.
                    list.remove(f);
                    return;
                }
            }
        }

        /**
         * Returns whether this set has a Factoid that matches the given
         * RetrievalKey.
         * @param key
         * @return boolean
         */
        public boolean hasFactoid(RetrievalKey key) {
            if(isEmpty()) return(false);

            for(Factoid f : list) {
                if(key.match(f)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns whether this set has a Factoid that has the given date.
         * @param date
         * @return boolean
         */
        public boolean hasFactoid(CalendarDate date) {
            if(isEmpty()) return(false);

            for(Factoid f : list) {
                // Factoids with a null date never match.
                if(f.date != null && f.date.equals(date)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            if(list == null || list.isEmpty()) {
                return "Factoid set (empty)";
            } else {
                return "Factoid set (" + this.list.size() + " factoids)";
            }
        }

    }

    /**
     * A lightweight, serializable way to store some factoids without having to
     * store them in RAM. Each factoid is reduced to a RetrievalKey, so the
     * actual factoids must then be reloaded from the database in order to
     * fully use them.
     */
    public static class UnresolvedFactoidSet extends FactoidSet implements Serializable {

        /*
         * Members
         * =========
         */

        private ArrayList<RetrievalKey> list = null;

        /*
         * Constructors
         * ==============
         */

        public UnresolvedFactoidSet(FactoidSet fs) {

            // Other FactoidSet subclasses, and null, leave the list null, which isEmpty reports as
            // empty.
            if(fs instanceof ResolvedFactoidSet) {
                ResolvedFactoidSet rfs = (ResolvedFactoidSet) fs;
                this.list = new ArrayList<RetrievalKey>(rfs.list.size());
                for(Factoid f : rfs.list) {
                    this.list.add(new RetrievalKey(f));
                }
            } else if(fs instanceof UnresolvedFactoidSet) {
                UnresolvedFactoidSet ufs = (UnresolvedFactoidSet) fs;
                if(ufs.list != null) {
                    // ArrayList.clone is shallow: the two sets get separate lists that hold the
                    // same RetrievalKey objects.
                    this.list = (ArrayList<RetrievalKey>) ufs.list.clone();
                }
            }
        }

        /*
         * Methods
         * ===========
         */

        /**
         * Always throws an exception to alert programmer that this should not be
         * used as an in-RAM set of factoids. Convert it to a ResolvedFactoidSet
         * to get the factoids themselves.
         */
        public List<Factoid> get() throws FactoidDatabase.FactoidDatabaseException {
            // This never returns a list, even when the set is empty.
            throw new FactoidDatabase.FactoidDatabaseException();
        }

        /**
         * Returns whether this set does not hold any retrieval keys.
         * @return boolean
         */
        public boolean isEmpty() {
            return this.list == null || list.isEmpty();
        }

        /**
         * Add a Factoid to the set.
         * @param f
         */
        public final void add(Factoid f) {
            // Any change invalidates the cached hasFactoid(CalendarDate) answer.
            lastCheckedDate = null; //dirty

            if(list == null) {
                list = new ArrayList<RetrievalKey>(1);
            }
            this.list.add(new RetrievalKey(f));
        }

        /**
         * Add a bunch of Factoids to the set.
         * @param i
         */
        public final void add(Iterable<? extends Factoid> i) {
            lastCheckedDate = null; //dirty

            if(list == null) {
                list = new ArrayList<RetrievalKey>(1);
            }
            for(Factoid f : i) {
                this.list.add(new RetrievalKey(f));
            }
        }

        /**
         * Remove a Factoid from the set.
         * @param f
         */
        public void remove(Factoid f) { // not supported
            // Factoids can only be removed by RetrievalKey; this call leaves the set unchanged.
            return;
        }

        /**
         * Remove a Factoid from the set.
         * @param key
         */
        public void remove(RetrievalKey key) {
            if(isEmpty()) return;

            // The cache is cleared even when no key turns out to match.
            lastCheckedDate = null; //dirty

            for(RetrievalKey k : list) {
                if(key.equals(k)) {
                    // It returns immediately after removing, so only the first equal key goes and
                    // the loop never continues over the changed list.
                    list.remove(k);
                    return;
                }
            }
        }

        /**
         * Returns whether this set has a Factoid that matches the given
         * RetrievalKey.
         * @param key
         * @return boolean
         */
        public boolean hasFactoid(RetrievalKey key) {
            if(isEmpty()) return(false);

            for(RetrievalKey k : list) {
                if(key.equals(k)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns whether this set has a Factoid that has the given date.
         * Because this can be used in an intensive, repetitive way inside of
         * loops, it remembers its last date checked and result for quick
         * shortcutting. If this set changes (such as adding a new member
         * factoid), the remembered date is cleared.
         *
         * @param date
         * @return boolean
         */
        private transient CalendarDate lastCheckedDate = null;
        /**
         * Both cache fields are transient, so a deserialized set starts with no remembered date.
         */
        private transient boolean lastCheckedResult = false;
        public boolean hasFactoid(CalendarDate date) {
            if(isEmpty()) return(false);

            // This is an identity check: only the very same date object hits the cache, and an
            // equal but distinct date triggers a full scan.
            if(date == lastCheckedDate) {
                return lastCheckedResult;
            }

            for(RetrievalKey k : list) {
                // It compares against the date stored in each key, so the result depends on how
                // RetrievalKey captured the factoid's date.
                if(date.equals(k.date)) {
                    lastCheckedDate = date;
                    lastCheckedResult = true;
                    return true;
                }
            }

            lastCheckedDate = date;
            lastCheckedResult = false;
            return false;
        }

        @Override
        public String toString() {
            if(list == null || list.isEmpty()) {
                return "Factoid set (empty) (unresolved)";
            } else {
                return "Factoid set (" + this.list.size() + " factoids) (unresolved)";
            }
        }
    }

}
