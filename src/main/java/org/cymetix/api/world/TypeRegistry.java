/*
 * Keeps types keyed by registry key and rejects a second, distinct type under an existing key.
 * Types are found by exact key, by case-insensitive short name, or by a scan for entries stored
 * under older keys. The hash code is cached and reset by add and clear, and whether such legacy
 * entries exist is worked out once.
 */
package org.cymetix.api.world;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class TypeRegistry<T extends Type> implements Serializable {
    private static final long serialVersionUID = 6029059986004177162L;
    private TreeMap<String, T> types = new TreeMap<>();
    private transient Boolean hasLegacyKeys = null;
    
    /**
     * Adding the same instance again does nothing; a different type whose key matches, even a
     * legacy-stored one, throws IllegalArgumentException.
     */
    public void add(T type) {
        
        hashcode_cached = 0;
        
        String key = type.registryKey();
        T existing = getByRegistryKey(key);
        
        if(existing == null)
            types.put(key, type);
        
        else if(existing != type)
            throw new IllegalArgumentException("Type has a duplicate name to one already registered: " + type.shortName());

    }

    public T get(String typeName) {

        if (typeName == null) {
            return null;
        }

        T exact = types.get(typeName);

        if (exact != null) {
            return exact;
        }

        // The fallback scan runs in key order, and the first type whose short name matches
        // ignoring case wins.
        for (T type : types.values()) {
            if (type.shortName().equalsIgnoreCase(typeName)) {
                return type;
            }
        }

        return null;

    }

    public T getByRegistryKey(String key) {

        T exact = types.get(key);

        if (exact != null) {
            return exact;
        }
        
        //Legacy keys are entries stored under a key other than their registry key; check once whether any exist so the full scan can usually be skipped.
        if(hasLegacyKeys == null)
            hasLegacyKeys = types.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(entry.getValue().registryKey()));
        
        if(!hasLegacyKeys)
            return null;

        for (T type : types.values()) {
            if (type.registryKey().equals(key)) {
                return type;
            }
        }

        return null;

    }

    public Iterable<T> getAll() {
        return types.values();
    }

    public int getSize() {
        return types.size();
    }
    
    public Iterable<T> getAllInAlphabeticOrder() {
        // Sorting a new list leaves the map untouched; String.compareTo is case-sensitive, so
        // uppercase short names sort before lowercase ones.
        List list = new ArrayList(types.values());
        
        Collections.sort(list, new Comparator<Type>() {

            @Override
            public int compare(Type t, Type t1) {
                return t.shortName().compareTo(t1.shortName());
            }
        });
        
        return list;
    }
    
    @Override
    public Object clone() {
        TypeRegistry tr = new TypeRegistry<>();
        // TreeMap.clone is shallow, so both registries hold the same type objects, and the copy's
        // caches start empty.
        tr.types = (TreeMap) types.clone();
        return tr;
    }
    
    public void clear() {
        hashcode_cached = 0;
        types.clear();
        // An empty map has no legacy keys, and add always stores a type under its own key, so it
        // never creates one.
        hasLegacyKeys = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TypeRegistry<?> other = (TypeRegistry<?>) obj;
        if (!Objects.equals(this.types, other.types)) {
            return false;
        }
        return true;
    }

    /**
     * 0 means the hash is not computed yet; as a transient field it is also 0 after
     * deserialization, so the hash is recomputed.
     */
    private transient int hashcode_cached = 0;
    
    @Override
    public int hashCode() {
        if(hashcode_cached != 0)
            return hashcode_cached;
        
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.types);
        
        hashcode_cached = hash;
        return hash;
    }
}
