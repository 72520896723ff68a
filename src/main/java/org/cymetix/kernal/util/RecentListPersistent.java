/*
 * Keeps the recent list in a Preferences node and rewrites it after every add or remove. Each item
 * becomes a string through the serializer, or through toString when none is set. It is read back
 * with the deserializer, or else with the element class's String constructor. A save stages the
 * new contents under the inactive of two key generations, "Recent.A." and "Recent.B.", flushes,
 * switches the active-generation key, flushes again, and only then clears the old generation and
 * the legacy "Recent.N" keys. Loading reads the active generation, or the legacy keys when no
 * valid generation is recorded, and removes any entry that fails to deserialize.
 */
package org.cymetix.kernal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A RecentList that keeps its elements in prefs, saving after every change.
 */
public class RecentListPersistent<T> extends RecentList<T> implements Iterable<T>
{
    private static final Logger log = Logger.getLogger(RecentListPersistent.class.getName());
    private static final String ACTIVE_GENERATION_KEY = "Recent.ActiveGeneration";
    private static final String GENERATION_A = "A";
    private static final String GENERATION_B = "B";
    private static final String LEGACY_PREFIX = "Recent.";

    private final Preferences prefs;
    /**
     * Used only to find the String constructor when no deserializer is set.
     */
    private final Class elementClass;

    public RecentListPersistent(Preferences prefs, int listLength, Class<T> c)
    {
        super(listLength);
        this.prefs = prefs;
        elementClass = c;

        try
        {
            // Checks for a String constructor before loading. If there is none, the
            // InstantiationException is logged and load is skipped, so the list starts empty.
            getStringConstructor(elementClass);
            load();
        }
        catch (BackingStoreException ex)
        {
            Logger.getLogger(RecentListPersistent.class.getName()).log(
                    Level.WARNING, null, ex);
        }
        catch (InstantiationException ex)
        {
            Logger.getLogger(RecentListPersistent.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * Field initializers run before this body, so the serializer and deserializer set here stay in
     * place, and load uses them. No String-constructor check is made.
     */
    public RecentListPersistent(Preferences prefs, int listLength, Class<T> c, Serializer<T> s,
            Deserializer<T> d)
    {
        super(listLength);
        this.prefs = prefs;
        elementClass = c;
        addSerializer(s);
        addDeserializer(d);

        try
        {
            load();
        }
        catch (BackingStoreException ex)
        {
            Logger.getLogger(RecentListPersistent.class.getName()).log(
                    Level.WARNING, null, ex);
        }
        catch (InstantiationException ex)
        {
            Logger.getLogger(RecentListPersistent.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    /**
     * The in-memory list changes before save runs, so if save fails the item stays in memory and
     * the failure is only logged.
     */
    @Override
    public synchronized void add(T item)
    {
        try
        {
            add_nologging(item);
        }
        catch (BackingStoreException ex)
        {
            Logger.getLogger(RecentListPersistent.class.getName()).log(
                    Level.WARNING, null, ex);
        }
    }

    /**
     * Same as add, but a save failure reaches the caller.
     */
    public synchronized void add_nologging(T item) throws BackingStoreException
    {
    	super.add(item);
		save();
    }

    @Override
	public synchronized void remove(T item)
    {
		try
        {
			remove_nologging(item);
		}
        catch (BackingStoreException ex)
        {
			Logger.getLogger(RecentListPersistent.class.getName()).log(Level.WARNING, null, ex);
		}
    }

    public synchronized void remove_nologging(T item) throws BackingStoreException
    {
        super.remove(item);
        save();
    }

    //Removes each of the given items; every removal goes through remove, which saves.
    @Override
    public synchronized void removeAll(Collection<T> items)
    {
        super.removeAll(items);
    }

    @Override
    public Iterator<T> iterator()
    {
        return super.iterator();
    }
    
    private synchronized void save() throws BackingStoreException
    {
        List<String> serializedList = serializeList();
        // An absent key counts as A, so the first save stages generation B.
        String activeGeneration = prefs.get(ACTIVE_GENERATION_KEY, GENERATION_A);
        String newGeneration = GENERATION_A.equals(activeGeneration) ? GENERATION_B : GENERATION_A;
        String newGenerationPrefix = generationPrefix(newGeneration);

        try
        {
            // Removes keys left from an earlier save that staged this generation and never
            // activated it.
            clearGeneration(newGenerationPrefix);

            for (int index = 0; index < serializedList.size(); index++)
            {
                String value = serializedList.get(index);

                // Longer values are stored through LargeStringPersistent under the index key plus
                // "#". load checks that form first.
                if (value.length() <= Preferences.MAX_VALUE_LENGTH)
                {
                    prefs.put(newGenerationPrefix + index, value);
                }
                else
                {
                    new LargeStringPersistent(newGenerationPrefix + index + "#", prefs).put(value);
                }
            }
        }
        catch (RuntimeException ex)
        {
            // Any runtime failure while staging is rethrown as a BackingStoreException, and the
            // active generation stays as it was.
            throw persistenceFailure("Could not stage the recent list.", ex);
        }

        // Commit new entries before changing which generation is active.
        prefs.flush();

        try
        {
            // This single put is the switch to the new generation.
            prefs.put(ACTIVE_GENERATION_KEY, newGeneration);
        }
        catch (RuntimeException ex)
        {
            throw persistenceFailure("Could not activate the staged recent list.", ex);
        }

        // Active generation is committed before old entries are removed.
        prefs.flush();

        try
        {
            // By now the new generation is active, so a failed cleanup is only logged and leaves
            // stale keys that the next save clears.
            clearGeneration(generationPrefix(activeGeneration));
            clearLegacyEntries();
            prefs.flush();
        }
        catch (BackingStoreException | RuntimeException ex)
        {
            log.log(Level.WARNING, "Could not clean up the inactive recent-list generation.", ex);
        }
    }

    private List<String> serializeList() throws BackingStoreException
    {
        // The whole list is turned into strings before anything is written, so a serialization
        // failure aborts the save with prefs untouched.
        List<String> serializedList = new ArrayList<>(list.size());

        for (int index = 0; index < list.size(); index++)
        {
            String serialized;

            try
            {
                serialized = serializer == null ? list.get(index).toString() : serializer.serialize(list.get(index));
            }
            catch (RuntimeException ex)
            {
                throw persistenceFailure("Could not serialize recent-list item " + index + ".", ex);
            }

            if (serialized == null)
            {
                // A null result aborts the save; an empty string is accepted and stored.
                throw new BackingStoreException("Could not serialize recent-list item " + index
                        + ": serializer returned null.");
            }

            serializedList.add(serialized);
        }

        return serializedList;
    }

    private void clearGeneration(String prefix) throws BackingStoreException
    {
        // Each prefix ends in a dot, so clearing "Recent.A." never touches "Recent.B." keys.
        for (String key : prefs.keys())
        {
            if (key.startsWith(prefix))
            {
                prefs.remove(key);
            }
        }
    }

    private void clearLegacyEntries()
    {
        // Only legacy indexes below the list length are removed.
        for (int index = 0; index < RECENTLISTLENGTH; index++)
        {
            prefs.remove(LEGACY_PREFIX + index);
        }
    }

    private static String generationPrefix(String generation)
    {
        // For example, "B" gives "Recent.B.", so item 2 is stored under "Recent.B.2".
        return LEGACY_PREFIX + generation + ".";
    }

    private static BackingStoreException persistenceFailure(String message, RuntimeException cause)
    {
        // The cause's message is appended and the cause is attached, so both show in the log.
        BackingStoreException failure = new BackingStoreException(message + " " + cause.getMessage());
        failure.initCause(cause);
        return failure;
    }
    
    private synchronized void load() throws BackingStoreException, InstantiationException
    {
        list.clear();
        // A missing or unknown value falls back to the legacy "Recent.0", "Recent.1", … keys.
        String activeGeneration = prefs.get(ACTIVE_GENERATION_KEY, null);
        String activePrefix = GENERATION_A.equals(activeGeneration) || GENERATION_B.equals(activeGeneration)
                ? generationPrefix(activeGeneration) : LEGACY_PREFIX;

        // Reads indexes 0 up to length−1 in order, matching the order save writes. Missing indexes
        // are skipped, so later items move up.
        for (int i = 0; i < RECENTLISTLENGTH; i++)
        {
            String preferenceKey = activePrefix + i;
            // The large-string form is tried first; the plain key is used when that gives null.
            String s = (new LargeStringPersistent(preferenceKey + "#", prefs)).get(null);
            if (s == null) s = prefs.get(preferenceKey, null);
            if (s != null)
            {
                try
                {
                    T item = deserializer == null ? deserialize(s) : (T) deserializer.deserialize(s);

                    if (item != null)
                    {
                        list.add(item);
                    }
                    else
                    {
                        // A null result removes both stored forms; for example, BasicDeserializer
                        // returns null for unreadable data.
                        new LargeStringPersistent(preferenceKey + "#", prefs).remove();
                        prefs.remove(preferenceKey);
                    }
                }
                catch (Exception e)
                {
                    //Remove the preference if it causes problems
                    new LargeStringPersistent(preferenceKey + "#", prefs).remove();
                    // Any exception, including an InstantiationException from the
                    // String-constructor path, removes the entry so it is not retried on the next
                    // load.
                    prefs.remove(preferenceKey);
                    e.printStackTrace();
                }
            }
        }
    }
    
    //------------------------------------------------------------------
    //ELEMENT SERIALIZATION

    private Serializer serializer = null;
    /**
     * Raw-typed; null means toString is used for writing and the String constructor for reading.
     */
    private Deserializer deserializer = null;

    public final void addDeserializer(Deserializer<T> ftn)
    {
        // Replaces any earlier deserializer; passing null brings back the String-constructor path.
        deserializer = ftn;
    }

    public final void addSerializer(Serializer<T> ftn)
    {
        serializer = ftn;
    }

    private T deserialize(String s) throws InstantiationException
    {
        // The constructor is looked up again on every call, and setAccessible lets a non-public
        // one be used.
        Constructor constructor = getStringConstructor(elementClass);

        constructor.setAccessible(true);
        
        try
        {
            return (T) constructor.newInstance(s);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            // Reflection failures become InstantiationException, which load catches and then drops
            // the entry.
            throw new InstantiationException(ex.getMessage());
        }
    }
    
    //Finds the declared constructor that takes a single String
    private Constructor getStringConstructor(Class c) throws InstantiationException
    {
        // Declared constructors include non-public ones; the first whose only parameter is String
        // is returned.
        Constructor[] ctors = c.getDeclaredConstructors();
        
        for (int i = 0; i < ctors.length; i++)
        {
            Constructor ctor = ctors[i];

            if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0] == String.class)
            {
                return ctor;
            }
        }

        throw new InstantiationException("Element class does not have a constructor that takes a String value.");
    }
    
    public interface Deserializer<T>
    {
        T deserialize(String s);
    }

    public interface Serializer<T>
    {
        String serialize(T t);
    }
    
    /**
     * Uses Java object serialization, Base64-encoded so the bytes fit in a string preference.
     */
    public static class BasicSerializer<T> implements Serializer<T>
    {
        @Override
        public String serialize(T t)
        {
            try
            {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(baos))
                {
                    oos.writeObject(t);
                    
                    return Base64.getEncoder().encodeToString(baos.toByteArray());
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The empty string is not null, so serializeList accepts it and it is saved.
                return "";
            }
        }
    }
    
    public static class BasicDeserializer<T> implements Deserializer<T>
    {
        @Override
        public T deserialize(String s)
        {
            // Invalid Base64 throws IllegalArgumentException here, outside the try. load catches
            // it and removes the entry.
            byte[] data = Base64.getDecoder().decode(s);
            
            try
            {
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)))
                {
                    return (T) ois.readObject();
                }
            }
            catch (IOException | ClassNotFoundException e)
            {
                e.printStackTrace();
                // A null result makes load remove the stored entry.
                return null;
            }
        }
    }
}
