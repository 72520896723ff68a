/*
 * Provides a tool action that finds polygons containing a caller-supplied point in the visible
 * data sources and hands them back through caller-registered callbacks rather than applying them.
 * Callers configure it through chained setters before it fires. actionPerformed reads the point
 * and the simplification options on the calling thread, then searches each source in turn on a
 * virtual thread: GeoJSON features that contain the point, Segment Anything outlines from an image
 * layer, or an Overpass query whose radius widens until something matches. Candidates are
 * normalized by simplifyCandidates and pooled. The outcome goes to onSuccess, onCitation, onEmpty
 * or onError on the event thread, while a pulsing ProgressMonitor runs until the worker ends.
 */
package org.cymetix.manager.object.action;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.analysis.SegmentAnything;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;
import org.cymetix.manager.resource.parse.osm.OSMOverpassResult;
import org.cymetix.manager.resource.type.BasicImageSource;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.OSM;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.model.world.structure.Building;

/**
 * Offers an action to import polygon outlines from visible data sources.  Produces geometry
 * and lets the *caller* to decide what do with it.  It searches for polygons at the
 * location provided by the caller.
 */
public class PolygonImportAction extends ToolButtonAction {

	private static final Logger log = Logger.getLogger(PolygonImportAction.class.getSimpleName());

	/**
	 * Stores the hasUsedSAM flag, so download consent is asked only until the user first accepts.
	 */
	private static final Preferences prefs = IOUtilities.getPreferences(PolygonImportAction.class);

	/**
	 * Without a centerpoint supplier no data source qualifies and the user gets the onEmpty
	 * message.
	 */
	private Supplier<Coordinate> centerPoint = null;
	/**
	 * Every callback is optional; when one is null, that outcome passes silently.
	 */
	private Consumer<List<Region>> onSuccess = null;
	private Consumer<Citation> onCitation = null;
	private Consumer<String> onEmpty = null;
	private Consumer<String> onError = null;
	private boolean osmOnlyBuildings = false;
	/**
	 * Supplies the profile used for the normalization options; it defaults to NATURAL.
	 */
	private Supplier<GeographicAssistant.SimplificationProfile> profile = () -> GeographicAssistant.SimplificationProfile.NATURAL;

	public PolygonImportAction() {
		super("From data source", new ToolIcon("069.png"),
				"Import a polygon from the data in a data source at this location");
	}

	/**
	 * Centerpoint from which to search for polygons.
	 */
	public PolygonImportAction centerpoint(Supplier<Coordinate> c) {
		this.centerPoint = c;
		return this;
	}

	/**
	 * Limit OpenStreetMap lookup to buildings.
	 */
	public PolygonImportAction osmOnlyBuildings() {
		this.osmOnlyBuildings = true;
		return this;
	}

	/**
	 * Callback for success.
	 */
	public PolygonImportAction onSuccess(Consumer<List<Region>> onSuccess) {
		this.onSuccess = onSuccess;
		return this;
	}
	
	public PolygonImportAction profile(Supplier<GeographicAssistant.SimplificationProfile> profile) {
		this.profile = profile;
		return this;
	}

	/**
	 * Callback for informing the user that this polygon is from a data source that asks for a
	 * citation in return.
	 */
	public PolygonImportAction onCitation(Consumer<Citation> onCitation) {
		this.onCitation = onCitation;
		return this;
	}

	/**
	 * Callback for informing the user that no data could be found.
	 */
	public PolygonImportAction onEmpty(Consumer<String> onEmpty) {
		this.onEmpty = onEmpty;
		return this;
	}

	/**
	 * Callback for communicating errors to the user rather than just exceptions in the terminal.
	 */
	public PolygonImportAction onError(Consumer<String> onError) {
		this.onError = onError;
		return this;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Coordinate selectedCenter = this.centerPoint == null ? null : this.centerPoint.get();
		// Options are computed once per firing and shared by every data source.
		GeographicAssistant.SimplificationOptions options = 
			GeographicAssistant.SimplificationOptions.automatic(this.profile.get(),
				EditorPolicy.GeometrySimplification.policy());

		// Done before the worker starts, so the source list is fixed on the calling thread.
		List<DataSource.ThatCanCreateALayer> ds_list = identifyDataSourcesAtCenterPoint(selectedCenter);

		// The 50 ms thresholds make the monitor appear almost at once; the bar only pulses because
		// real progress is unknown.
		ProgressMonitor pm = new ProgressMonitor(null, "Identifying Features", "", 0, 100);
		pm.setMillisToDecideToPopup(50);
		pm.setMillisToPopup(50);
		pm.setNote("Looking for visible data sources...");
		pm.setProgress(0);
		// Shared with the pulse thread and cleared in the worker's finally block.
		AtomicBoolean progressActive = new AtomicBoolean(true);
		startProgressPulse(pm, progressActive);

		Thread.ofVirtual().start(() -> {
			try {
			// With no qualifying sources the worker returns early; the finally block still stops
			// the pulse.
			if(ds_list.isEmpty()) {
				if(onEmpty != null) {
					SwingUtilities.invokeLater(() -> {
						onEmpty.accept(
							"There is no visible data source \nwith data at this location \non the map."); });
				}
				return;
			}

			// Sources are searched one after another on this thread, so the plain list is filled
			// by a single thread and handed to the event thread only after the loop.
			ArrayList<Region> results = new ArrayList<>();
			// The first source that yields any regions supplies the citation; later sources are
			// not cited.
			AtomicReference<Citation> citation = new AtomicReference<>();

			ds_list.forEach(ds -> {

				log.info(() -> "Searching for polygons in data source [" + ds.name() + "]");
				SwingUtilities.invokeLater(() -> pm.setNote("Searching " + ds.name() + "..."));
				try {

				List<Region> rawRegions = switch(ds) {
					// Each matching feature contributes only its first geometry, cast to Region. A
					// feature without geometries makes getFirst throw, which aborts that source
					// and is reported through onError.
					case GeoJSON gj -> gj.getFeatures().parallelStream()
						.filter(f -> f.contains(selectedCenter))
						.map(f -> f.geometry.stream().map(g -> (Region) g).toList().getFirst())
						.toList();
					case BasicImageSource bis -> { // Segment Anything Model
						// A declined download gives no regions from this source and no error.
						if(!authorizeSegmentAnythingDownload()) {
							yield List.of();
						}
						SwingUtilities.invokeLater(() -> pm.setNote("Preparing Segment Anything..."));
						yield SegmentAnything.identifyRaw((GeorectifiableLayer) bis.toLayer(), selectedCenter, pm)
							.stream()
							.map(f -> f.geometry.stream().map(g -> (Region) g).toList().getFirst())
							.toList();
					}
					case OSM osm -> {
						// Buildings-only lookups use LOCAL limits; others use AREA limits.
						OSMOverpassQuery.Limits limits = this.osmOnlyBuildings ? OSMOverpassQuery.Limits.LOCAL
							: OSMOverpassQuery.Limits.AREA;
						// One deadline covers all tries: each fetch is given only the time still
						// left, so the four queries together stay within the limits' lookup
						// timeout.
						long deadline = System.nanoTime() + limits.lookupTimeout().toNanos();
						// The radius doubles after each empty try, 20, 40, 80 and then 160 m, and
						// is turned into degrees by dividing by metres per degree of latitude at
						// the point.
						double radiusinmeters = 20.0;
                                                for(int tries = 1; tries <= 4; tries++) {
                                                        List<Region> matches = OSMOverpassQuery.allWaysAndRelations().limits(limits)
							      .filter(selectedCenter, radiusinmeters /
								      Projection.Equirectangular.getMPerLatitude(selectedCenter.latitude))
                                                              .filter(this.osmOnlyBuildings ? Building.TYPE : null)
								      .fetch(Duration.ofNanos(deadline - System.nanoTime()))
							      .toRegions(OSMOverpassResult.ALL_IDs,
								      new GeographicAssistant.SimplificationOptions(GeographicAssistant.SimplificationProfile.NATURAL, 0.0f))
                                                                .stream().filter(r -> r.contains(selectedCenter)).toList();
                                                        // The first try with any enclosing region ends the
                                                        // search for this source.
                                                        if(!matches.isEmpty())yield matches;
                                                        radiusinmeters *= 2.0;
                                                }
                                                yield List.of();
					}
					default -> List.of();
				};
				// Every candidate passes through the shared options before it is pooled.
				List<Region> regions = simplifyCandidates(rawRegions, selectedCenter, options);

				log.info(() -> "Found " + regions.size() + " polygons in data source [" + ds.name() + "].");

				if(!regions.isEmpty() && citation.get() == null) {
					citation.set(ds.cite());
				}

				results.addAll(regions);
				} catch (Exception ex) {

					ex.printStackTrace();

					if(this.onError != null) {
						SwingUtilities.invokeLater(() -> {
							this.onError.accept(ex.getMessage());
						});
					}

				}
			});

			log.info(() -> "Found " + results.size() + " polygons across all data sources.");

			// onEmpty fires when nothing was found, even when failures have already been sent to
			// onError.
			if(results.isEmpty() && this.onEmpty != null) {
				SwingUtilities.invokeLater(() -> {
					this.onEmpty.accept("No polygons were identified \nin the data at this location \non the map.");
				});
			}

			if(!results.isEmpty()) {
				if(this.onCitation != null && citation.get() != null) {
					// invokeLater runs tasks in posting order, so the citation callback runs
					// before onSuccess.
					SwingUtilities.invokeLater(() -> {
						this.onCitation.accept(citation.get());
					});
				}

				if(this.onSuccess != null) {
					SwingUtilities.invokeLater(() -> {
						this.onSuccess.accept(results);
					});
				}
			}
			} finally {
				// Whatever path the worker took, the pulse is stopped and the monitor closed.
				stopProgressPulse(pm, progressActive);
			}
		});

	}

	/**
	 * Returns true at once after consent was stored; otherwise shows the dialog on the event
	 * thread, directly or through invokeAndWait so the worker waits for the answer. Only OK stores
	 * the flag; a failure to show the dialog counts as a refusal.
	 */
	private boolean authorizeSegmentAnythingDownload() {
		if(prefs.getBoolean("hasUsedSAM", false)) {
			return true;
		}
		// Set on the event thread and read afterwards on the calling thread.
		AtomicBoolean authorized = new AtomicBoolean(false);
		Runnable showDialog = () -> {
			JTextArea message = new JTextArea("""
				The first time that you use this feature, it will download the Segment Anything AI model.

				This may take a few minutes.""");
			message.setEditable(false);
			message.setOpaque(false);
			message.setLineWrap(true);
			message.setWrapStyleWord(true);
			message.setColumns(36);
			message.setRows(4);
			message.setFont(UIManager.getFont("OptionPane.messageFont"));
			JPanel panel = new JPanel(new BorderLayout());
				panel.add(message, BorderLayout.CENTER);
				int result = JOptionPane.showConfirmDialog(null, panel, "Authorize Download",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			authorized.set(result == JOptionPane.OK_OPTION);
		};
		try {
			if(SwingUtilities.isEventDispatchThread()) {
				showDialog.run();
			} else {
				SwingUtilities.invokeAndWait(showDialog);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		if(authorized.get()) {
			prefs.putBoolean("hasUsedSAM", true);
		}
		return authorized.get();
	}

	private void startProgressPulse(ProgressMonitor pm, AtomicBoolean progressActive) {
		final AtomicInteger progress = new AtomicInteger(0);
		Thread.ofVirtual().start(() -> {
			while(progressActive.get() && !pm.isCanceled()) {
				// The counter runs 0 to 98 and wraps, so the shown value cycles 1 to 99 (97 shows
				// 99, then 98 wraps and shows 1) and never reaches the maximum of 100, which would
				// close the monitor.
				int visibleProgress = 1 + progress.updateAndGet(value -> value >= 98 ? 0 : value + 1);
				SwingUtilities.invokeLater(() -> {
					// Rechecked on the event thread so an update queued just before stop cannot
					// land after the monitor was closed.
					if(progressActive.get() && !pm.isCanceled()) {
						pm.setProgress(visibleProgress);
					}
				});
				try {
					Thread.sleep(150L);
				} catch (InterruptedException ex) {
					// Restores the interrupt flag and ends the pulse.
					Thread.currentThread().interrupt();
					return;
				}
			}
		});
	}

	private void stopProgressPulse(ProgressMonitor pm, AtomicBoolean progressActive) {
		// The flag is cleared first so the pulse loop stops queueing updates before the close is
		// posted.
		progressActive.set(false);
		SwingUtilities.invokeLater(() -> {
			try {
				pm.setProgress(100);
				pm.close();
			} catch (Exception ex) {
				// Ignore close failures; the lookup thread has already finished.
			}
		});
	}
	/**
	 * Normalizes each candidate with the given options and the click point, keeping the order; an
	 * empty list yields an empty list.
	 */
	static List<Region> simplifyCandidates(List<Region> candidates, Coordinate click,
		GeographicAssistant.SimplificationOptions options) {
		return candidates.stream()
			.<Region>map(region -> GeographicAssistant.normalizePrecision(region, options, click))
			.toList();
	}

	private List<DataSource.ThatCanCreateALayer> identifyDataSourcesAtCenterPoint(Coordinate c) {
		// A null point or a NaN coordinate yields no sources.
		if(c == null || Double.isNaN(c.latitude) || Double.isNaN(c.longitude)) {
			return List.of();
		}
		// Keeps only layer-capable image, GeoJSON and OSM sources that contain the point and have
		// opacity above zero; the manager's order sets both the search order and which source gets
		// cited.
		return ApplicationFrame.getApplicationFrame().getDataSourceManager().getDataSources().stream()
			.map(DataSourceHandler::getDataSource)
			.filter(ds -> ds instanceof DataSource.ThatCanCreateALayer)
			.filter(ds -> ds instanceof BasicImageSource || ds instanceof GeoJSON || ds instanceof OSM)
			.map(ds -> (DataSource.ThatCanCreateALayer) ds)
			.filter(ds -> ds.contains(c))
			.filter(ds -> ds.opacity() > 0.0)
			.toList();
	}

}
