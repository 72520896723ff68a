/*
 * Holds a key and a value. The record supplies equality and hashing from both components, and the
 * get methods return the same values as the record accessors.
 */
package org.cymetix.manager.util;

/**
 * A key and its value, as shown and edited in property trees and lists. Two pairs are equal when
 * their keys and values are equal.
 */
public record Pair<K, V>(K key, V value) {

	public K getKey() { return key; }

	public V getValue() { return value; }

	/**
	 * @return true when the key is present and its text is not blank
	 */
	public boolean hasKey() {
		// A key made only of spaces counts as missing.
		return key != null && !key.toString().isBlank();
	}
}
