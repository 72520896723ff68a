/*
 * Presents Historic Aerials as a map collection with a name, citation, icon and viewer link, but
 * holds no maps of its own: scan does nothing, so the static list from collection() stays empty.
 */
package org.cymetix.manager.resource.collection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

public class HistoricAerialsCollection extends GeoCollection {

	private static Logger log = Logger.getLogger(
		HistoricAerialsCollection.class.getName());
	
	@Override public String name() { return "Historic Aerials"; }

	@Override public Citation citation() {
		return Citation.lookup("historicaerials");
	}

	/**
	 * Loaded from the classpath and scaled to 24 by 24 pixels.
	 */
	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/ha.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("Aerial maps and imagery of the U.S.");
	}

	private static final ArrayList<DataSource> collection = new ArrayList<>();
	@Override protected ArrayList<DataSource> collection() {
		return collection;
	}

	@Override protected void scan(CoordinateBounds bounds) {
		// No scanning is done; the collection stays empty.
	}
	
	/**
	 * The viewer address is a fixed literal; the catch only turns a malformed URL into an empty
	 * result.
	 */
	@Override public Optional<URL> url() {
		try {
			return Optional.of(new URL("https://www.historicaerials.com/viewer"));
		} catch(MalformedURLException ex) {
			return Optional.empty();
		}
	}
}
