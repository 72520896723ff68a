/*
 * Offers the New York Public Library's georectified maps by reusing HarvardCollection's scanning
 * and tile addresses unchanged. Only the name, citation, icon and description are overridden.
 */
package org.cymetix.manager.resource.collection;

import java.util.Optional;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.Source;

/**
 * The New York Public Library's georectified maps. The search and tile addresses of its Map Warper
 * are those that HarvardCollection scans, so only the name, citation and icon differ.
 */
public class NYPLCollection extends HarvardCollection {

	@Override public String name() { return "New York Public Library"; }

	@Override public Citation citation() {
		// The citation is looked up by the short key "NYPL", not by the display name.
		return Citation.lookup("NYPL");
	}

	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/nypl.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("Historical maps georectified by the New York Public Library.");
	}
}
