/*
 * Turns XML text holding Factoid elements into published batches of Factoid objects. The static
 * toFactoids methods wire a pipeline: a source publisher, then a DelimitedStringPublisherAdapter
 * that cuts the text after each "</Factoid>", then this processor, which parses each chunk and
 * submits any non-empty result as a Stream. collectFactoids subscribes to such a publisher and
 * blocks until it completes or fails, returning everything gathered.
 */
package org.cymetix.manager.resource.analysis;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.cymetix.api.data.Factoid;
import org.cymetix.kernal.io.operation.XMLFactoidReader;

public class FactoidStreamAdapter extends SubmissionPublisher<Stream<Factoid>> implements Flow.Processor<String, Stream<Factoid>>
{
	private final static Logger log = Logger.getLogger( FactoidStreamAdapter.class.getSimpleName() );

	private Flow.Subscription subscription;
	
	@Override
    public void onSubscribe( Flow.Subscription subscription )
    {
        this.subscription = subscription;
        this.subscription.request( Long.MAX_VALUE );
    }
	
	@Override
    public void onNext( final String item )
    {
		final List<Factoid> factoids = parse( item );
		
		if( !factoids.isEmpty() )
		{
			submit( factoids.stream() );
		}
    }
	
	@Override
	public void onError( final Throwable throwable )
	{
		log.warning( throwable.getMessage() );
		closeExceptionally( throwable );
	}
	
	@Override
    public void onComplete()
    {
        close();
    }
	
	public static Flow.Publisher<Stream<Factoid>> toFactoids( final String responseText )
	{
		if( responseText == null || responseText.isBlank() )
		{
			return emptyFactoidPublisher();
		}
		
		final SubmissionPublisher<String> publisher = new SubmissionPublisher<>();
		final DelimitedStringPublisherAdapter chunker = new DelimitedStringPublisherAdapter( "</Factoid>" );
		final FactoidStreamAdapter factoids = new FactoidStreamAdapter();
		publisher.subscribe( chunker );
		chunker.subscribe( factoids );
		// The text is submitted only after the caller is subscribed, since SubmissionPublisher
		// does not replay items to subscribers that join later; the lock and closed check let only
		// the first subscription submit the text.
		return subscriber ->
		{
			factoids.subscribe( subscriber );
			synchronized( publisher )
			{
				if( !publisher.isClosed() )
				{
					publisher.submit( responseText );
					publisher.close();
				}
			}
		};
	}
	
	/**
	 * The given publisher is subscribed once the caller has subscribed to the returned publisher.
	 */
	public static Flow.Publisher<Stream<Factoid>> toFactoids( final Flow.Publisher<String> responsePublisher )
	{
		final DelimitedStringPublisherAdapter chunker = new DelimitedStringPublisherAdapter( "</Factoid>" );
		final FactoidStreamAdapter factoids = new FactoidStreamAdapter();
		chunker.subscribe( factoids );
		return subscriber ->
		{
			factoids.subscribe( subscriber );
			// The upstream is subscribed last for the same reason, so no chunk is published before
			// the caller is listening.
			responsePublisher.subscribe( chunker );
		};
	}

	public static Stream<Factoid> collectFactoids( final Flow.Publisher<Stream<Factoid>> publisher ) throws InterruptedException
	{
		final ConcurrentLinkedQueue<Factoid> factoids = new ConcurrentLinkedQueue<>();
		final CountDownLatch latch = new CountDownLatch( 1 );
		publisher.subscribe( new Flow.Subscriber<>()
		{
			@Override
			public void onSubscribe( final Flow.Subscription subscription )
			{
				subscription.request( Long.MAX_VALUE );
			}

			@Override
			public void onNext( final Stream<Factoid> item )
			{
				item.forEach( factoids::add );
			}

			@Override
			public void onError( final Throwable throwable )
			{
				throwable.printStackTrace();
				// An error also releases the latch, so the caller gets whatever factoids arrived
				// before the failure instead of waiting forever.
				latch.countDown();
			}

			@Override
			public void onComplete()
			{
				latch.countDown();
			}
		} );
		latch.await();
		return factoids.stream();
	}

	public static Flow.Publisher<Stream<Factoid>> emptyFactoidPublisher()
	{
		final SubmissionPublisher<Stream<Factoid>> publisher = new SubmissionPublisher<>();
		publisher.close();
		return publisher;
	}
	
	private List<Factoid> parse( final String response )
	{
		if( response == null || response.isBlank() || response.startsWith( "ERROR:" ) )
		{
			return List.of();
		}

		try
		{
			String xml = response.trim();
			// Trims text before the first opening tag and after the last closing tag; a final
			// chunk flushed without a closing tag leaves i2 below zero and is parsed untrimmed.
			final int i1 = xml.indexOf( "<Factoid" );
			final int i2 = xml.lastIndexOf( "</Factoid>" );

			if( i1 >= 0 && i2 > i1 )
			{
				xml = xml.substring( i1, i2 + "</Factoid>".length() );
			}

			// Wraps the fragment in one root element so the reader sees a single top-level node.
			if( !xml.contains( "<Root>" ) )
			{
				xml = "<Root>\n" + xml + "\n</Root>";
			}

			final ArrayList<Factoid> factoids = new ArrayList<>();

			try( final ByteArrayInputStream input = new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) );
				final XMLFactoidReader reader = new XMLFactoidReader( input ) )
			{
				while( reader.hasMoreFactoids() )
				{
					reader.readFactoid().ifPresent( factoids::add );
				}
			}

			return factoids;
		}
		catch( final Exception e )
		{
			// A parse failure drops the whole chunk as an empty list, which onNext then skips.
			log.warning( e.getMessage() );
			return List.of();
		}
	}
}
