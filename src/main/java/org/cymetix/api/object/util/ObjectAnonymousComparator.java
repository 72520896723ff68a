package org.cymetix.api.object.util;

import java.util.Comparator;

import org.cymetix.api.object.RRObject;

/**
 * Named objects sort before anonymous ones, and each group is ordered by reference spelling, so
 * anonymous entries always end up last.
 */
public class ObjectAnonymousComparator implements Comparator<RRObject> {
	@Override
	public int compare(RRObject o1, RRObject o2) {
		// if both objects are anonymous, sort by reference spelling
		if (o1.name().isAnonymous() && o2.name().isAnonymous()) {
			return o1.name().getReferenceSpelling().compareTo(o2.name().getReferenceSpelling());
			
		// if just o1 is anonymous, o2 gets priority
		} else if (o1.name().isAnonymous()) {
			return 1;
			
		// if just o2 is anonymous, o1 gets priority
		} else if (o2.name().isAnonymous()) {
			return -1;
		}
		
		// otherwise, just sort by reference spelling
		return o1.name().getReferenceSpelling().compareTo(o2.name().getReferenceSpelling());
	}
}
