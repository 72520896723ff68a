package org.cymetix.kernal.util;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class is convenience class to make it easier to store strings longer than 
 * Preferences.MAX_VALUE_LENGTH characters (which is 8192)
 */
public class LargeStringPersistent {

	private Preferences prefs;
	private String stringBaseName;

	public LargeStringPersistent(String stringBaseName, Preferences prefs) {
		this.prefs = prefs;
		this.stringBaseName = stringBaseName;
	}
	//
	//This needs to be less then Preferences.MAX_VALUE_LENGTH
	//
	private final int BLOCKSIZE = 7500;

	/**
	 * This function stores a long string in block of less then BLOCKSIZE
	 *
	 * This function is synchronized. If nesting with other locks remember that
	 * Java locks are reentrable for the same thread. So if your always locking
	 * object 'a' first and then 'b', but sometimes locking 'b' first and then
	 * 'a' you set your self up for deadlock.
	 *
	 * Storage format:
	 *
	 * {stringBaseName}.BlockCount = {int giving the number of string
	 * blocks} {stringBaseName}1 .. {stringBaseName}{n} = string blocks
	 *
	 * @param value The to be stored value
	 */
	public void put(String value) {
		//
		//The value may not be null
		//
		Objects.requireNonNull(value);

		// Locks on the Preferences node, so all instances sharing the node are serialized.
		synchronized (prefs) {

			//Delete the count so that we don't get a hit with a valid group 
			//of storage blocks and a wrong block count
			prefs.putInt(stringBaseName + (".BlockCount"), -1);

			// The do-while runs at least once, so an empty value stores block 1 as "" with a count
			// of 1 and reads back as "", not the default.
			int block_num = 0;
			int offset = 0;
			do {
				// Make sure we don't split a surrogate pair
				int end = offset + Math.min(BLOCKSIZE, value.length() - offset);
				// With 7500-char blocks, a high surrogate at index 7499 followed by its low
				// surrogate ends the block at 7499 chars. The pair then starts the next block.
				if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1)) && Character.isLowSurrogate(value.charAt(end))) {
					end--;
				}
				// Keys are the base name followed directly by the 1-based block number, such as
				// base1, base2.
				prefs.put(stringBaseName + (++block_num), value.substring(offset, end));
				offset = end;
			} while (offset < value.length());
			
			//Now write the number of blocks, only after all blocks are stored
			prefs.putInt(stringBaseName + (".BlockCount"), block_num);
			
			try {
				// Removes blocks left by a longer earlier value. An old 5-block value overwritten
				// with 2 blocks loses blocks 3 to 5.
				for (String key : prefs.keys()) {
					if (key.startsWith(stringBaseName)) {
						try {
							int oldBlock = Integer.parseInt(key.substring(stringBaseName.length()));
							//
							//If the block number is more then block_num then
							//remove the preference
							//
							if (oldBlock > block_num) {
								prefs.remove(key);
							}
						} catch (NumberFormatException ignore) {
							//Not a number only prefs option that could 
							//break this is blockcount but that is a 
							//pretty safe item.
						}
					}
				}
			} catch (BackingStoreException | RuntimeException ex) {
				// A cleanup failure is only logged. The count already points at the complete new
				// blocks.
				Logger.getLogger(LargeStringPersistent.class.getName()).
						log(Level.WARNING, "Could not remove unused preference blocks.", ex);
			}
		}
	}

	/**
	 * Gets the stored string
	 *
	 * This function is synchronized. If nesting with other locks remember that
	 * Java locks are reentrable for the same thread. So if your always locking
	 * object 'a' first and then 'b', but sometimes locking 'b' first and then
	 * 'a' you set your self up for deadlock.
	 *
	 * @return The stored string, an empty string if no such string exists
	 */
	public String get() {
		return get("");
	}
	
	public String get(String defaultValue) {
		synchronized (prefs) {
			StringBuilder result = new StringBuilder();
			//
			//Works with and without the use of BlockCount
			//
			if (prefs.get(stringBaseName + ".BlockCount", null) != null) {
				// put leaves -1 until every block is written, so a half-written value reads as the
				// default.
				int blockCount = prefs.getInt(stringBaseName + ".BlockCount", -1);

				//Check if the number of blocks is sane
				if (blockCount < 1) {
					return defaultValue;
				}

				for (int block_num = 1; block_num <= blockCount; block_num++) {
					String block = prefs.get(stringBaseName + block_num, null);
					if (block != null) {
						result.append(block);
					} else {
						//
						//If at any point one of the blocks doesn't exist then
						//the string never existed in the first place
						//
						return defaultValue;
					}
				}
			} else {
				//
				// Without .BlockCount, read blocks until one is missing
				//
				String block;
				int block_num = 1;
				// Layout without a count: reading stops at the first missing block number.
				for (block_num = 1; (block = prefs.get(stringBaseName + block_num, null)) != null; block_num++) {
					result.append(block);
				}
				//If no block was found, then mark it as not found
				if (block_num == 1) {
					return defaultValue;
				}
			}

			return result.toString();
		}
	}
	
	/**
	 * Removes the stored string from preferences 
	 * 
	 * This function is synchronized. If nesting with other locks remember that
	 * Java locks are reentrant for the same thread. So if your always locking
	 * object 'a' first and then 'b', but sometimes locking 'b' first and then
	 * 'a' you set your self up for deadlock.
	 *
	 * @throws BackingStoreException
	 */
	public void remove() throws BackingStoreException {
		// A failure listing keys propagates as BackingStoreException after the count is already
		// gone.
		synchronized(prefs) {
			prefs.remove(stringBaseName + ".BlockCount");
			for (String key : prefs.keys()) {
				if (key.startsWith(stringBaseName)) {
					try {
						//
						//If this is an integer remove it
						//
						Integer.parseInt(key.substring(stringBaseName.length()));
						// Only keys with a numeric suffix are removed. Other keys sharing the
						// prefix stay.
						prefs.remove(key);
					} catch (NumberFormatException ignore) {
						//Not a number only prefs option that could 
						//break this is blockcount but that is a 
						//pretty safe item.
					}
				}
			}
		}
	}

}
