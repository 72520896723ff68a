/*
 * Finds a coordinate for a place name without blocking the caller. It first reads a coordinate
 * from the place's wiki page, then falls back to a web search, and reports each stage through
 * statusMessage. A coordinate that is found recenters the map, or asks the user first if it lies
 * far outside the view. It is then handed to handleResult.
 */
package org.cymetix.manager.resource.parse.geocoder;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Projection;
import org.cymetix.api.world.SearchResult;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.type.wiki.WikiPage;

public class GeoCoderAssistant {

	public static void importCoordinate(String name, DisplayPosition dp, Consumer<String> statusMessage, Consumer<Coordinate> handleResult) {
		
		// Runs on the common async pool, so statusMessage is called off the Swing event thread and
		// must handle that.
		CompletableFuture.supplyAsync(() -> {
			statusMessage.accept("Checking Wikipedia for location...");
			try {
				WikiPage p = new WikiPage(new Name(name));
				Optional<Coordinate> c = p.findCoordinate();
				if (!c.isPresent()) throw new Exception("No location in Wikipage.");
				else
					return c.get();
			} catch (Exception ex) {
				// Every failure, including a page with no coordinate, becomes one exception so
				// that the search stage runs.
				throw new IllegalArgumentException("No location found at Wikipedia.");
			}
		}).exceptionallyAsync(t -> {
			statusMessage.accept("Checking Running Reality geocoder (this could take a few seconds)...");
			List<SearchResult.LocationResult> results = WebSite.search(name);
			if (results.isEmpty())
				throw new IllegalArgumentException("No location found using the geocoder.");
			else {
				Coordinate exactmatch = null;
				Coordinate closematch = null;
				Coordinate firstmatch = results.get(0).location;
				// The loop keeps the last exact match and the last alternate-name match. An exact
				// match wins, the name comparison ignores case, and the altnames check does not.
				for (SearchResult.LocationResult r : results) {
					if (r.name.equalsIgnoreCase(name)) exactmatch = r.location;
					if (r.altnames.contains(name)) closematch = r.location;
				}
				return exactmatch != null ? exactmatch : (closematch != null ? closematch : firstmatch);
			}
		}).exceptionallyAsync(t -> { statusMessage.accept("Could not find a location."); return null; })
		.whenComplete((c_found, t) -> {
			
			if (c_found != null) {
				statusMessage.accept("Found a location.");
				
				// Compares the distance divided by zoom with half the frame width. With a width of
				// 1000 the threshold is 500, so a quotient of 600 counts as outside the view and
				// triggers the dialog.
				if (Projection.Equirectangular.getDistanceAsRadians(c_found, dp.getLocation()) / dp.getZoom() 
					> ApplicationFrame.getApplicationFrame().getWidth() / 2) {
					// The dialog runs on the event thread, but handleResult below is called right
					// away, whatever the user answers.
					SwingUtilities.invokeLater(() -> {
						int i = JOptionPane.showConfirmDialog(null, "The location found is outside the view.\nWould you like to move the map?", "New Location", JOptionPane.YES_NO_OPTION);
						if (i == JOptionPane.YES_OPTION)
							ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(new DisplayPositionAction(c_found));
					});
				} else {
					ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(new DisplayPositionAction(c_found));
				}
				
				handleResult.accept(c_found);
			}
			if (t != null) {
				statusMessage.accept("Could not find a location.");
			}
			
		});
	}
}
