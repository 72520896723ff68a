/*
 * Paces Overpass requests so only one runs at a time across all servers, and each server waits out
 * both its pacing gap and any rate-limit cooldown. A caller blocks in awaitTurn, sends its
 * request, then must call completed, which is the only place that clears inFlight and sets the
 * next gap. deferRouteExpansion and defer push a server's next allowed time further out, and
 * notifyAll wakes waiters to recheck. All state is guarded by this object's monitor.
 */
package org.cymetix.manager.resource.parse.osm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Serializes Overpass requests and paces them per server. */
final class OSMRequestPacer {

	private final long minimumGapNanos, maximumSuccessGapNanos, routeExpansionGapNanos;
	private final Duration minimumCooldown;
	private final Map<String, Long> serverNextRequests = new HashMap<>(), serverCooldowns = new HashMap<>();
	private boolean inFlight;

	OSMRequestPacer(Duration minimumGap, Duration maximumSuccessGap, Duration minimumCooldown,
					Duration routeExpansionGap){
		minimumGapNanos = minimumGap.toNanos();
		maximumSuccessGapNanos = maximumSuccessGap.toNanos();
		this.minimumCooldown = minimumCooldown;
		routeExpansionGapNanos = routeExpansionGap.toNanos();
	}

	/**
	 * Loops because a wakeup can come from another server's change. The pause is the later of the
	 * server's pacing time and its cooldown, and is zero or less when neither is stored.
	 */
	synchronized void awaitTurn(String server, long deadline) throws IOException{
		for(;;){
			long remaining = OSMOverpassQuery.remainingNanos(deadline);
			long now = System.nanoTime(),
				 pause = Math.max(
					 serverNextRequests.getOrDefault(server, now) - now,
					 serverCooldowns.getOrDefault(server, now) - now);
			if((!inFlight) && pause <= 0){
				inFlight = true;
				// Clearing both entries once a turn is granted consumes that gap and cooldown, so
				// the maps hold only servers still waiting out a time.
				serverNextRequests.remove(server);
				serverCooldowns.remove(server);
				return;
			}
			try{
				// While another request is in flight, only completed can end the wait, so it
				// sleeps until the deadline. Otherwise it wakes when the pause ends.
				TimeUnit.NANOSECONDS.timedWait(this,
					inFlight ? remaining : Math.min(pause, remaining));
			}catch(InterruptedException interrupted){
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("OpenStreetMap lookup cancelled");
			}
		}
	}

	synchronized void completed(String server, long startedNanos){
		long now = System.nanoTime();
		long elapsed = Math.max(0, now - startedNanos),
				gap = Math.max(minimumGapNanos, Math.min(elapsed, maximumSuccessGapNanos));
		serverNextRequests.put(server, now + gap);
		inFlight = false;
		notifyAll();
	}

	synchronized void deferRouteExpansion(String server){
		long now = System.nanoTime(),
			previous = serverNextRequests.getOrDefault(server, now),
			gap = Math.max(previous - now, routeExpansionGapNanos);
		serverNextRequests.put(server, now + gap);
		notifyAll();
	}

	synchronized void defer(String server, String retryAfter){
		Duration delay = retryDelay(retryAfter);
		if(delay.compareTo(minimumCooldown) < 0)
			delay = minimumCooldown;
		long nanos;
		try{
			// toNanos throws ArithmeticException for a duration too large for a long, and that
			// case takes the same Long.MAX_VALUE / 2 cap.
			nanos = Math.min(delay.toNanos(), Long.MAX_VALUE / 2);
		}catch(ArithmeticException overflow){
			nanos = Long.MAX_VALUE / 2;
		}
		long now = System.nanoTime(), previous = serverCooldowns.getOrDefault(server, now);
		serverCooldowns.put(server, now + Math.max(previous - now, nanos));
		notifyAll();
	}

	/**
	 * Accepts a Retry-After value as whole seconds or as an RFC 1123 date. A null or unparseable
	 * value gives zero, and so does a past date, as a negative delay; defer raises all of these to
	 * minimumCooldown.
	 */
	private static Duration retryDelay(String retryAfter){
		if(retryAfter == null)
			return Duration.ZERO;
		try{
			return Duration.ofSeconds(Long.parseLong(retryAfter.trim()));
		}catch(NumberFormatException invalidSeconds){
			try{
				return Duration.between(Instant.now(),
					ZonedDateTime.parse(retryAfter.trim(),
						DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
			}catch(DateTimeParseException invalidDate){
				return Duration.ZERO;
			}
		}
	}
}
