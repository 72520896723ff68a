/*
 * Supplies the storage operations that AbstractPreferences needs, using two hash maps per node.
 * Key-value pairs stay in the node's own map. Each child node is kept in its parent's map under
 * its name, and removing a child drops that entry. Sync and flush do nothing because nothing is
 * persisted.
 */
package org.cymetix.kernal.util;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;

/**
 * Preferences held in memory only, for when the persistent preferences store can not be reached.
 * Values and child nodes last as long as the tree of nodes does.
 */
public class MemoryPreferences extends AbstractPreferences {

	/**
	 * Keys and values of this node only; AbstractPreferences does the locking and argument checks
	 * before these methods are called.
	 */
	private final Map<String, String> values = new HashMap<>();
	private final Map<String, MemoryPreferences> children = new HashMap<>();

	/** Creates a new, empty root node. */
	public MemoryPreferences() {
		// A root has no parent and the empty name, which is what AbstractPreferences expects of a
		// root.
		this(null, "");
	}

	private MemoryPreferences(MemoryPreferences parent, String name) {
		super(parent, name);
	}

	@Override
	protected void putSpi(String key, String value) { values.put(key, value); }

	@Override
	protected String getSpi(String key) { return values.get(key); }

	@Override
	protected void removeSpi(String key) { values.remove(key); }

	@Override
	protected void removeNodeSpi() {
		// Unlinks this node from its parent's map so the parent no longer lists it among
		// childrenNamesSpi.
		if (parent() instanceof MemoryPreferences p) {
			p.children.remove(name());
		}
	}

	@Override
	protected String[] keysSpi() { return values.keySet().toArray(new String[0]); }

	@Override
	protected String[] childrenNamesSpi() { return children.keySet().toArray(new String[0]); }

	@Override
	protected AbstractPreferences childSpi(String name) {
		// Returns the existing child on a repeated name, so asking for the same path twice gives
		// the same node and the same values.
		return children.computeIfAbsent(name, n -> new MemoryPreferences(this, n));
	}

	@Override
	protected void syncSpi() { }

	@Override
	protected void flushSpi() { }
}
