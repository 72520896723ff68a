/*
 * Defines the base contract every map layer fulfils: painting with a callback for deferred
 * repaints, its source, status, icon and thumbnails. It also holds an opacity and a name, falling
 * back to a short name derived from the source URI.
 */
package org.cymetix.manager.resource.layer;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.resource.DataSource;

public abstract class Layer {

	public interface DeferredPaintListener {
		void repaintNeeded();
	}
	
	public abstract void paint(Graphics2D g, DisplayPosition viewpoint, Layer.DeferredPaintListener listener);

	public abstract DataSource source();

	public abstract String status();

	public abstract ImageIcon icon();

	public abstract ImageIcon thumbnail();

	public abstract ImageIcon thumbnail(WebSite.DownloadedImageListener listener);
	
	/**
	 * Stored unclamped; any range rules are left to callers.
	 */
	private double opacity = 0.5;

	public final double opacity() {
		return opacity;
	}
	
	public final void opacity(final double alpha) {
		opacity = alpha;
	}

	private String name = null;

	public String name() {
		if(name != null)
			return name;
		final int SHORTNAMELENGTH = 55;
		// Needs a non-null source whenever no explicit name was set.
		String shortname = source().source().toString();
		if (shortname.startsWith("http://")) {

			shortname = shortname.substring("http://".length());

			final int index_of_next_slash = shortname.indexOf('/');
			final int index_of_final_slash = shortname.lastIndexOf('/');
			if (index_of_next_slash >= 0 && index_of_final_slash >= 0
					&& index_of_next_slash != index_of_final_slash) {
				// keep domain name, remove extra directories
				shortname = shortname.substring(0, index_of_next_slash) + "/..." + shortname.substring(index_of_final_slash, shortname.length());
			}
			if (shortname.length() > SHORTNAMELENGTH)
				shortname = shortname.substring(0, SHORTNAMELENGTH);
			shortname = shortname.replace('/', '_').replace('\\', '_').replace('&', '_').replace('"', '_').replace(':', '_').replace('*', '_');

		} else {
			try {
				// Without a slash, lastIndexOf gives -1 and the whole string is kept. Non-http
				// names keep their last 55 characters rather than their first.
				shortname = shortname.substring(shortname.lastIndexOf('/') + 1);
			} catch (final Exception e) {

			}
			if (shortname.length() > SHORTNAMELENGTH)
				shortname = shortname.substring(shortname.length() - SHORTNAMELENGTH);
		}
		return shortname;
	}
	
	public void name(final String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name();
	}
}
