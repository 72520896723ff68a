package org.cymetix.kernal.server;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.cymetix.api.world.Highlight;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.LargeStringPersistent;

/**
 * Downloads and caches local copies of web photos for the Highlight objects.
 */
public class HighlightSynchronizer extends Thread {
	private static final Logger log = Logger.getLogger(HighlightSynchronizer.class.getName());
	/**
	 * Not final, because localusercache() switches it on.
	 */
	private boolean ALLOW_LOCALUSER_CACHING = true;
	private final boolean ALLOW_DEVELOPER_CACHING = false;

	private class Request {
		public int id;
		public WebSite.DownloadedImageListener listener;
		
		public Request(final int id, final WebSite.DownloadedImageListener listener) {
			this.id = id;
			this.listener = listener;
		}
	}
	
	private final Queue<Request> queue = new ConcurrentLinkedQueue<>();
	private final Object interlock = new Object();
	
	private String urlPattern = WebSite.at("http://www.history-portal.example") + "/data/highlight/{id}/image/thumbnail";
	private String localuserCacheFilenamePattern = null;	// Stores local copies of downloaded highlight photos for the runtime user.
	private String developerCacheFilenamePattern = null;	// Stores local copies of downloaded highlight photos in the repository for the Highlight objects.

	/**
	 * Create the Highlight Synchronizer runnable. Call .start() 
	 * on this synchronizer to begin its runtime (it will otherwise just sit there 
	 * doing nothing, waiting for images to download).
	 */
	public HighlightSynchronizer() {
		super("Highlight Synchronizer");
	}
	
	/**
	 * Set the filename/directory pattern to use when caching downloaded images for the current
	 * runtime user. The pattern's {id} is replaced with the highlight id.
	 * @param cacheFilenamePattern Filename/directory pattern to use when caching downloads of highlight photos.
	 */
	public HighlightSynchronizer localusercache(final String cacheFilenamePattern) {
		this.localuserCacheFilenamePattern = cacheFilenamePattern;
		ALLOW_LOCALUSER_CACHING = true;
		return this;
	}
	
	/**
	 * Set the filename/directory pattern to use when caching downloaded images in the repository
	 * for the Highlight objects. The pattern's {id} is replaced with the highlight id.
	 * @param cacheFilenamePattern Filename/directory pattern to use when caching downloads of highlight photos.
	 */
	public HighlightSynchronizer developercache(final String cacheFilenamePattern) {
		this.developerCacheFilenamePattern = cacheFilenamePattern;
		return this;
	}
	
	/**
	 * Set the URL pattern used to download highlight photos.
	 * The pattern must contain {id}, which is replaced with the highlight id. 
	 * @param url URL pattern to use when downloading highlight photos.
	 */
	public HighlightSynchronizer url(final String url) {
		if (!url.contains("{id}")) throw new IllegalArgumentException("Url pattern must contain {id} for the id swap.");
		this.urlPattern = url;
		return this;
	}
	
	/**
	 * Adds a photo download Request to the Queue.
	 */
	public void addRequest(final int id, final WebSite.DownloadedImageListener listener) {
		this.queue.add(new Request(id, listener));
		synchronized(this.interlock) {
			// Wakes the run() loop if it is waiting on interlock.
			this.interlock.notifyAll();
		}
	}
	
	@Override
	public void run() {

		// The loop never exits, and interrupts are ignored, so the thread runs until the JVM
		// stops.
		while(true) {
			if (!this.queue.isEmpty()) {
				try {
					Request request = this.queue.poll();
					if (request != null) {
						BufferedImage image = null;
						
						// Check if we're caching downloaded images.
						if ((ALLOW_LOCALUSER_CACHING) && (localuserCacheFilenamePattern != null)) {
							try {
								// Check for matching local file.
								final File localfile = new File(localuserCacheFilenamePattern.replace("{id}", Integer.toString(request.id)));
								image = ImageIO.read(localfile);
								if (image != null) log.fine(() -> "Found local file: " + request.id);
								
							} catch (final IOException | NullPointerException e) { }
						}
						
						// Download.
						if (image == null) {							
							final Source s = new Source(urlPattern.replace("{id}", Integer.toString(request.id)));
							log.fine(() -> "Downloading: " + s);
							image = s.toImage();
							
							// Save.
							if ((ALLOW_LOCALUSER_CACHING) && (localuserCacheFilenamePattern != null)) {
								try {
									final File destination = new File(localuserCacheFilenamePattern.replace("{id}", Integer.toString(request.id)));
									// The image is always stored as PNG, whatever extension the
									// pattern has.
									ImageIO.write(image, "png", destination);
								} catch (final IOException | NullPointerException e) { ; }
							}
						}
						
						// This is reached only if nothing above threw; after an exception the
						// listener is not called for this request.
						request.listener.downloadCompleted(request.id, image);						
					}
				} catch (final Exception e) {
					// Unknown hosts and unreachable networks get one warning line instead of a
					// stack trace.
					if ((e.getCause() != null) && (e.getCause() instanceof UnknownHostException || (e.getCause().getMessage() != null && e.getCause().getMessage().contains("Network is unreachable")))) {
						log.warning("Network is unreachable.");
					} else e.printStackTrace();
				}
			}
			
			if (queue.isEmpty()) {
				// The thread waits only while the queue is empty, and addRequest() wakes it.
				try { synchronized(interlock) { if (queue.isEmpty()) interlock.wait(); }
				} catch (InterruptedException e) { ; }
			}
		}
		
		
	}
	
	/**
	 * Returns the list of Highlights that is stored locally in the resource folder of this application,
	 * without going to the website.
	 * @return List of highlights loaded, empty if the resource could not be read.
	 */
	public List<Highlight> getLocalList() {
		ArrayList<Highlight> list = new ArrayList<>();
		JsonArray json = null;
		
		try {
			json = Json.createReader(
					new Source("/org/cymetix/manager/palette/highlights/Highlights.json")
					.toInputStream()
					).readArray();
		} catch (Exception e1) {
			// Retry once.
			try {
				json = Json.createReader(
						new Source("/org/cymetix/manager/palette/highlights/Highlights.json")
						.toInputStream()
						).readArray();
			} catch (Exception e2) { e2.printStackTrace(); }
		}
		
		if (json != null) {
			for (int i = 0; i < json.size(); i++) {
				list.add(new Highlight(json.getJsonObject(i)));
			}
		}
		
		return list;
	}
	
	/**
	 * Fetches the list of Highlights from the website in a background thread and passes it to the listener.
	 * If the website can not be reached, the listener is not called.
	 */
	public void getRemoteList(final WebSite.DownloadedListListener downloadlistener) {
		
		final Thread listFetch = new Thread("Highlight List Synchronizer") {
			
			public void run() {
				ArrayList<Highlight> list = new ArrayList<>();
				JsonArray json = null;
				
				// Load from the website.
				try {
					json = WebSite.getDataService().getJsonArray("highlight");
					if (json != null) {
						for (int i = 0; i < json.size(); i++) {
							list.add(new Highlight(json.getJsonObject(i)));
						}
					}
				} catch (final Exception ex_failedToConnectToWebServer) {
					// Returning here skips both the local save and the listener.
					log.warning("Unable to connect to the website to synchronize the list of history highlights.  (" + ex_failedToConnectToWebServer.getMessage() + ")"); return;
				}
				
				// Persist local copy, replacing the old copy.
				try {
					// Stores the raw JSON text, replacing any earlier copy under "Highlight".
					if (ALLOW_LOCALUSER_CACHING) new LargeStringPersistent("Highlight", IOUtilities.getPreferences()).put(json.toString());
				} catch (final Exception ex_failedToPersistData) { log.warning("Unable to locally save the list of history highlights."); ex_failedToPersistData.printStackTrace(); }
				
				log.info("Downloaded an updated list of all history highlights from the website.");
				// The listener runs on this background thread, not the caller's thread.
				if (downloadlistener != null) downloadlistener.downloadCompleted(list);
			}
		};
		
		listFetch.start();
	}

}
