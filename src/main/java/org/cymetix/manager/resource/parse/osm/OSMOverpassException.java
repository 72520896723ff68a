package org.cymetix.manager.resource.parse.osm;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;

import javax.net.ssl.SSLException;

/**
 * A failure doing an OSM Overpass service query.
 * 
 * The kind indicates the nature of the failure, and {@link #userMessage()} gives a user-facing explanation of what went
 * wrong.
 */
public final class OSMOverpassException extends IOException {

  /** The general category of failure. */
  public enum Kind {
    /** A connection could not be established. */
    CONNECTION,
    /**
     * The server answered but could not satisfy the query.
     */
    SERVER,
    /** The request did not finish within the time limit. */
    TIMEOUT
  }

  private final Kind     kind;
  private final boolean  retryable;
  private final boolean  rateLimited;

  /**
   * This constructor always sets rateLimited to false. Only the rateLimited factory can set it to
   * true.
   */
  OSMOverpassException(Kind kind, String message, boolean retryable, Throwable cause) {
    this(kind, message, retryable, false, cause);
  }

  private OSMOverpassException(Kind kind, String message, boolean retryable, boolean rateLimited, Throwable cause) {
    super(message, cause);
    this.kind = kind;
    this.retryable = retryable;
    this.rateLimited = rateLimited;
  }

  /** What kind of failure occurred. */
  public Kind kind() {
    return this.kind;
  }

  /**
   * Whether trying again <b>later</b> has a reasonable chance of succeeding (connection problems, server overload,
   * timeouts).
   */
  boolean retryable() {
    return this.retryable;
  }

  /** Whether the failure is a rate limit imposed by the Overpass service */
  boolean rateLimited() {
    return this.rateLimited;
  }

  /** Failure for an Overpass request that was rejected by the service's rate limit */
  static OSMOverpassException rateLimited(int status, Throwable cause) {
    // Rate limiting counts as SERVER but is marked not retryable. For status 429 the message reads
    // "The server returned HTTP 429 (request rate limited).", and userMessage shows that text to
    // the user.
    return new OSMOverpassException(Kind.SERVER, "The server returned HTTP " + status + " (request rate limited).",
        false, true, cause);
  }

  /**
   * Classify a transport/IO cause into the most specific kind of exception, by looking through the cause chain for
   * secure connection failures and timeouts.
   */
  static OSMOverpassException transport(IOException cause) {
    // The walk starts at the cause itself and moves outward. Within each link, SSL is tested
    // before timeout, so the outermost match wins: an SSLException wrapping a timeout becomes
    // SERVER, not TIMEOUT.
    for (Throwable t = cause; t != null; t = t.getCause()) {
      if (t instanceof SSLException) {
        return new OSMOverpassException(Kind.SERVER,
            "The Overpass server's secure connection could not be verified.", true, cause);
      }
      if (t instanceof HttpTimeoutException || t instanceof SocketTimeoutException) {
        return timeout(cause);
      }
    }
    // This is reached only when nothing in the chain is an SSL or timeout failure. The failure is
    // then treated as a retryable connection problem.
    return new OSMOverpassException(Kind.CONNECTION, "Could not connect to an OpenStreetMap Overpass server.", true,
        cause);
  }

  /** Failure for an Overpass request that exceeded some time limit */
  public static OSMOverpassException timeout(Throwable cause) {
    // Unlike the other factories this one is public, so code outside the package can report
    // timeouts.
    return new OSMOverpassException(Kind.TIMEOUT, "The OpenStreetMap lookup timed out.", true, cause);
  }

  /** The user-facing message */
  public String userMessage() {
    // The switch has no default, so adding a Kind without a case here fails to compile. Only
    // SERVER appends getMessage(), which means server messages must be readable by users.
    return switch (this.kind) {
      case CONNECTION -> "Could not connect to OpenStreetMap.\n"
          + "Check your internet connection and try again.";
      case SERVER -> "OpenStreetMap Overpass could not complete the lookup.\n" + getMessage() + "\n"
          + "Please try again later.";
      case TIMEOUT -> "The OpenStreetMap lookup did not complete within the allowed time.\n"
          + "The Overpass servers may be busy. Please try again later.";
    };
  }
}
