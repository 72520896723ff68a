package org.cymetix.manager.resource.layout;

import java.util.Optional;

/**
 * A way to fetch data from the current record at a given position.
 */
@FunctionalInterface
public interface RecordFieldFetcher {
	/**
	 * An empty Optional means the current record has no value at that position.
	 */
	Optional<String> fetch(RecordPosition position);
	//TODO maybe there could be an accessor to an interestness factor about the operation
	//and/or existence of the fetch function.
}
