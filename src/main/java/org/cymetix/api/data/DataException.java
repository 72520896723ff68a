package org.cymetix.api.data;

import org.cymetix.api.agent.ProposalForInterpolation;
import org.cymetix.api.object.RRObject;

/**
 * Thrown when there's a problem with the data, such as it not being available
 * or not being initialized.
 */
public class DataException extends IllegalArgumentException {
	/**
	 * As a subclass of IllegalArgumentException, this is also caught by any handler for
	 * IllegalArgumentException.
	 */
	public DataException() {
		super("This data is not available because it hasn't been initialized.");
	}
	public DataException(String m) {
		super(m);
	}
	
	/**
	 * Thrown when the data is not available, carrying a {@link ProposalForInterpolation} for it.
	 */
	public static class UnavailableDataException extends DataException {
		public final ProposalForInterpolation proposal;
		/**
		 * The proposal is fixed at construction and holds whatever was passed, including null.
		 */
		public UnavailableDataException(ProposalForInterpolation proposal, String message) {
			super(message);
			this.proposal = proposal;
		}
	}
	
	/**
	 * Thrown when the data isn't known for an object's timeline at a date.
	 */
	public static class TimelineDataException extends DataException {
		public RRObject object;
		public CalendarDate date;
		
		/**
		 * Unlike the proposal above, these public fields can be reassigned after construction.
		 */
		public TimelineDataException(RRObject object, CalendarDate date,String message) {
			super(message);
			this.object = object;
			this.date = date;
		}
	}
}
