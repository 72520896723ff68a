/*
 * Runs a parsing task on a background thread and publishes what it produces, one Stream per
 * submit, to Flow subscribers. start() hands the task this publisher, and the task pushes results
 * through submit() while reading isCancelled() to know when to stop. The publisher closes once two
 * things are both true: the main task has returned, and no registered sub-parser is still open.
 * Whichever of start's worker or closeActiveSubParser sees both true calls close(), and both check
 * under the same lock. Along the way it counts submissions, keeps the last factoid, and gathers
 * date, location and subtype metadata in a shared cache.
 */
package org.cymetix.manager.resource.parse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.stream.Stream;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordMetaDataCache;

public abstract class ParsePublisher<T> extends SubmissionPublisher<T> {
	
	private final ParsingTask parsingTask;

	/**
	 * Volatile because it is written by the worker thread and read inside closeActiveSubParser
	 * from other threads; it is always set while holding this publisher's lock.
	 */
	private volatile boolean parsingTaskComplete = false;
	
	public ParsePublisher(ParsingTask parsingTask) {
		this.parsingTask = parsingTask;
	}
	
	public ParsePublisher start() {
		// The no-arg super constructor leaves SubmissionPublisher's default async executor in
		// place, so the task runs off the caller's thread and start() returns at once.
		getExecutor().execute(() -> {
			initialDelay();
			try {
				parsingTask.parse(this);
				// Setting the flag and checking the sub-parser count under one lock keeps the
				// close from being missed: if sub-parsers are still open, the last
				// closeActiveSubParser call closes instead.
				synchronized (this) {
					parsingTaskComplete = true;
					if (countOfActiveSubParsers == 0)
						close();
				}
			} catch (Throwable t) { 
				t.printStackTrace();
				closeExceptionally(t);
			}
		});
		
		return this;
	}
	
	protected ParsingCanceller canceller = null;
	public ParsePublisher addParsingCanceller(ParsingCanceller canceller) {
		this.canceller = canceller;
		return this;
	}
	
	protected long epoch = 0;
	public ParsePublisher epoch(long epoch) {
		this.epoch = epoch;
		return this;
	}
	public long epoch() {
		return epoch;
	}
	
	private int initialDelay = 0;
	public ParsePublisher initialDelay(int milliseconds) {
		if (initialDelay < 0 || initialDelay > 10000) throw new IllegalArgumentException("Initial delay out of range.");
		initialDelay = milliseconds;
		return this;
	}
	/**
	 * Waits on a private monitor that nothing notifies, so it acts as a timed sleep of
	 * initialDelay milliseconds; an interrupt just ends the wait early.
	 */
	protected void initialDelay() {
		try {
			if (initialDelay > 0) {
				Object o = new Object();
				synchronized (o) {
					o.wait(initialDelay);
				}
			}
		} catch (InterruptedException ie) {}
	}
	
	/**
	 * Subclasses add one per submitted stream, not per element inside it.
	 */
	protected long records = 0;
	public long records() {
		return this.records;
	}
	
	protected long maxrecords = Long.MAX_VALUE;
	public ParsePublisher maxrecords(long maxrecords) {
		this.maxrecords = maxrecords;
		return this;
	}
	public long maxrecords() {
		return this.maxrecords;
	}
	
	protected long tracerecords = 5;
	public ParsePublisher tracerecords(long tracerecords) {
		this.tracerecords = tracerecords;
		return this;
	}
	public long tracerecords() {
		return this.tracerecords;
	}
	
	protected HashMap<Factoid, DataLayout.Field> traces = new HashMap<>();
	public void traceFactoid(Factoid f, DataLayout.Field dlfield) {
		traces.put(f, dlfield);
	}
	public Map<Factoid, DataLayout.Field> traces() {
		return this.traces;
	}
	
	/**
	 * Latches: once true, through either the canceller or the maxrecords limit in the subclasses,
	 * it stays true and the canceller is no longer asked.
	 */
	protected boolean isCancelled = false;
	public boolean isCancelled() {
		if (isCancelled) return true;
		if (canceller == null) return false;
		isCancelled = canceller.isCancelled(this);
		return isCancelled;
	}
	
	protected Factoid last = null;
	public Factoid last() {
		return last;
	}

	/**
	 * Only SimpleParseSubscriber subscribers hear status changes; other subscriber types are
	 * skipped silently.
	 */
	public void status(String status) {
		super.getSubscribers().stream()
			.filter(s -> s instanceof SimpleParseSubscriber)
			.map(s -> (SimpleParseSubscriber)s)
			.forEach(s -> s.onStatusChange(status));
	}
	
	public final RecordMetaDataCache meta = new RecordMetaDataCache();
	
	public static String subTypeKey(RRObjectType type, String name) {
		return RRObjectSubType.registryKey(type, name);
	}
	
	public boolean proposeSubType(RRObjectSubType subtype) {
		return meta.proposeSubType(subtype);
	}
	public Map<String, RRObjectSubType> proposedSubTypes() {
		return meta.proposedSubTypes();
	}
	
	/**
	 * A task that holds this publisher as a plain ParsePublisher submits a factoid here, as a
	 * stream of one; FactoidPublisher overrides it to record the factoid's date and location too.
	 */
	public void submit(Factoid f) {
		submit((T) Stream.of(f));
	}
	
	protected int countOfActiveSubParsers = 0;
	public synchronized void registerActiveSubParser() {
		countOfActiveSubParsers++;
	}
	public synchronized void closeActiveSubParser() {
		// Clamped at zero, so an extra close call cannot drive the count negative and block the
		// close.
		countOfActiveSubParsers = Math.max(countOfActiveSubParsers - 1, 0);
		// If the main task already finished, the last sub-parser to close ends the stream.
		if (countOfActiveSubParsers == 0 && parsingTaskComplete) {
			close();
		}
	}
	@Override
	public void subscribe(Flow.Subscriber s) {
		super.subscribe(s);
		// The back-reference is set after registration, so the subscriber can reach parser() from
		// its callbacks.
		if (s instanceof SimpleParseSubscriber) {
			SimpleParseSubscriber sps = (SimpleParseSubscriber) s;
			sps.parser(this);
		}
	}
	
	public static interface ParsingTask<T> {
		public void parse(ParsePublisher<T> publisher) throws IOException, DataSource.MissingDataException;
	}
	public static interface ParsingCanceller {
		public boolean isCancelled(ParsePublisher p);
	}
	
	public static abstract class SimpleParseSubscriber<T> implements Flow.Subscriber<Stream<T>> {
		@Override
		public void onSubscribe(Flow.Subscription subscription) {
            // Asks for unbounded demand once, so items flow without further request calls.
            subscription.request(Long.MAX_VALUE);
        }

		@Override
		public abstract void onNext(Stream<T> fstream);

		@Override
		public void onError(Throwable ex) {
			ex.printStackTrace();
		}

		@Override
		public void onComplete() {}
		
		public void onStatusChange(String status) {}
		
		private long epoch = 0;
		public SimpleParseSubscriber epoch(long epoch) {
			this.epoch = epoch;
			return this;
		}
		public long epoch() {
			return epoch;
		}
		
		private ParsePublisher parser = null;
		public void parser(ParsePublisher parser) {
			this.parser = parser;
		}
		public ParsePublisher parser() {
			return parser;
		}
	}
	public static abstract class FactoidParseSubscriber extends ParsePublisher.SimpleParseSubscriber<Factoid> {
		@Override
		public abstract void onNext(Stream<Factoid> fstream);
	}
	public static abstract class FeatureParseSubscriber extends ParsePublisher.SimpleParseSubscriber<Feature> {
		@Override
		public abstract void onNext(Stream<Feature> fstream);
	}
	
	public static class FactoidPublisher extends ParsePublisher<Stream<Factoid>> {
		public FactoidPublisher(ParsingTask parsingTask) {
			super(parsingTask);
		}
		@Override
		public int submit(Stream<Factoid> fstream) {
			// peek is lazy, so metadata and last are updated only when the subscriber consumes the
			// stream, on the subscriber's thread. A stream that is never traversed records
			// nothing.
			int result = super.submit(fstream.peek(f -> {
				if (f.date != null) meta.addDate(f.date);
				if (f.content.contains("location = ")) meta.addLocation();
				this.last = f;
			}));
			records++;
			// With maxrecords 10, the eleventh submit still publishes its stream and then latches
			// cancellation. The parsing task has to notice this through isCancelled().
			if (records > maxrecords) isCancelled = true;
			return result;
		}
		/**
		 * Records date and location before publishing, then sets last after submit returns.
		 */
		public void submit(Factoid f) {
			if (f.date != null) meta.addDate(f.date);
			if (f.content.contains("location = ")) meta.addLocation();
			submit(Stream.of(f));
			this.last = f;
		}
	}
	public static class FeaturePublisher extends ParsePublisher<Stream<Feature>> {
		public FeaturePublisher(ParsingTask parsingTask) {
			super(parsingTask);
		}
		@Override
		public int submit(Stream<Feature> fstream) {
			// Features carry no metadata here; only counting and the maxrecords cut-off apply.
			int result = super.submit(fstream);
			records++;
			if (records > maxrecords) isCancelled = true;
			return result;
		}
		public void submit(Feature f) {
			submit(Stream.of(f));
		}
	}
}
