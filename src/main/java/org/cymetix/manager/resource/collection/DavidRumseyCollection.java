/*
 * Describes the David Rumsey map collection by its name, citation, scaled icon, description and
 * home page. Its static collection list starts empty and scan does nothing, so the inherited
 * bounded data() finds no maps. needsScan stays true on every call.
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

public class DavidRumseyCollection extends GeoCollection {

    private static Logger log = Logger.getLogger(DavidRumseyCollection.class.getName());

	public DavidRumseyCollection() {
	}

	@Override
	public String name() {
		return "David Rumsey";
	}

	@Override
	public Citation citation() {
		return Citation.lookup("Rumsey");
	}

	@Override
	public ImageIcon icon() {
		// The bundled image is scaled to 24 by 24 pixels before it is wrapped as an icon.
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/dr.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override
	public Optional<String> description() {
		return Optional.of("David Rumsey historical map collection");
	}

	/**
	 * Static, so all instances share it; nothing in this class adds to it.
	 */
	private static final ArrayList<DataSource> collection = new ArrayList<>(
			);

	@Override
	protected ArrayList<DataSource> collection() {
		return collection;
	}

	@Override
	protected void scan(CoordinateBounds bounds) {
	}

	@Override
	public Optional<URL> url() {
		try {
			// The literal is a well-formed URL, so the empty branch is not expected to run.
			return Optional.of(new URL("https://www.davidrumsey.com"));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}
}
