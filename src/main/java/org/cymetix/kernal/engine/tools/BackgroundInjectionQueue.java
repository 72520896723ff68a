/*
 * Runs interpolation proposals on one background thread. add queues a proposal in the comparator's
 * priority order and starts the thread on first use. The thread takes and computes proposals one
 * by one. inWork marks the proposal currently running, so duplicates can be rejected and
 * isInjecting can report activity.
 */
package org.cymetix.kernal.engine.tools;

import java.util.concurrent.PriorityBlockingQueue;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalForInterpolation;
import org.cymetix.kernal.Directory;

public class BackgroundInjectionQueue {

	/**
	 * 200 is only the initial capacity; the queue grows as needed.
	 */
	private static final PriorityBlockingQueue<ProposalForInterpolation> queue = new PriorityBlockingQueue<>(200, ProposalForInterpolation.getComparator());
	private static ProposalForInterpolation inWork = null;

	// takes queued proposals one at a time and computes them
	static Thread injector = new Thread("Background Injector Engine") {

		@Override
		public void run() {

			while (true) {
				try {
					// take blocks until a proposal is available.
					BackgroundInjectionQueue.inWork = BackgroundInjectionQueue.queue.take();
					BackgroundInjectionQueue.inWork.performComputation();
				}
				catch (InterruptedException e) {
				}
				catch (ProposalException e) {
					Directory.getCurrentWorld().persistence().getEngineLogFile().logEvent(e.getMessage());
				}
				catch (Exception e) {
					Directory.getCurrentWorld().persistence().getEngineLogFile().logEvent(e.getMessage());
					e.printStackTrace();
				}
				finally {
					// Reset after every attempt, failed or not, so a finished proposal can be
					// added again.
					BackgroundInjectionQueue.inWork = null;
				}
			}
		}
	};


	public static void add(ProposalForInterpolation proposal) {
		
		if (proposal == null)
			return;
		else if (BackgroundInjectionQueue.queue.contains(proposal)) {
			// possible conflict or re-injection
			return;
		}
		else if (proposal.equals(BackgroundInjectionQueue.inWork))
			// conflict
			return;
		else {
			
			BackgroundInjectionQueue.queue.offer(proposal);
			if (!injector.isAlive()) {
				
				try {
					injector.setPriority(Thread.NORM_PRIORITY - 2);
				}
				catch (Throwable t) {
					Directory.getCurrentWorld().persistence().getEngineLogFile().logEvent("Can not set the thread priority of the background injector.");
				}
				injector.start();
			}
		}
	}

	
	public static boolean isInjecting() {
		
		return !BackgroundInjectionQueue.queue.isEmpty() || BackgroundInjectionQueue.inWork != null;
	}

	public static void clear() {
		
		// Drops pending proposals only; one already taken keeps running.
		queue.clear();
	}
}
