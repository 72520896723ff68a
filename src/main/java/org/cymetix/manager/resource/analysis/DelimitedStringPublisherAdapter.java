/*
 * Re-chunks a stream of strings so each emitted item ends with, and includes, the delimiter; text
 * after the last delimiter stays buffered until more arrives or upstream completes, when it is
 * emitted as a final partial chunk. With delimiter "</F>", inputs "a</F>b" and "c</F>" yield
 * "a</F>" then "bc</F>".
 */
package org.cymetix.manager.resource.analysis;

import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.logging.Logger;

public class DelimitedStringPublisherAdapter extends SubmissionPublisher<String> implements Flow.Processor<String, String>
{
	private final static Logger log = Logger.getLogger( DelimitedStringPublisherAdapter.class.getSimpleName() );
	
	private final String delimiter;
	private final StringBuilder buffer = new StringBuilder();
	
	private Flow.Subscription subscription;

	public DelimitedStringPublisherAdapter( final String delimiter )
	{
		if( delimiter == null || delimiter.isBlank() )
		{
			throw new IllegalArgumentException( "Delimiter must not be blank." );
		}

		this.delimiter = delimiter;
	}

	@Override
	public void onSubscribe( final Flow.Subscription subscription )
	{
		this.subscription = subscription;
		// Demand upstream is unbounded; pacing toward subscribers is left to SubmissionPublisher,
		// whose submit blocks when a subscriber's buffer is full.
		this.subscription.request( Long.MAX_VALUE );
	}

	@Override
	public synchronized void onNext( final String item )
	{
		if( item == null || item.isEmpty() )
		{
			return;
		}

		buffer.append( item );
		emitCompletedChunks();
	}

	@Override
	public synchronized void onError( final Throwable throwable )
	{
		log.warning( throwable.getMessage() );
		closeExceptionally( throwable );
	}

	@Override
	public synchronized void onComplete()
	{
		if( !buffer.isEmpty() )
		{
			submit( buffer.toString() );
		}

		close();
	}

	private void emitCompletedChunks()
	{
		int delimiterIndex;

		while( ( delimiterIndex = buffer.indexOf( delimiter ) ) >= 0 )
		{
			final int endIndex = delimiterIndex + delimiter.length();
			submit( buffer.substring( 0, endIndex ) );
			buffer.delete( 0, endIndex );
		}
	}
}
