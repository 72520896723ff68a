/*
 * Builds the right-click popup menu for a map click and starts object creation from its entries.
 * populatePopupMenu first lists the detected objects, split by whether they exist on the displayed
 * date. In an editable world zoomed in past a fixed threshold, it then adds creation entries for a
 * few types and polygon-based creation from loaded data sources. When the candidate policy is on,
 * it also starts an OpenStreetMap search on a virtual thread, whose results are added to the menu
 * later on the Swing event thread. Each creation entry first sends an empty SelectionEvent to the
 * listener, then passes a named draft, usually with a location, to CreateObjectAction.
 */
package org.cymetix.manager.object.create;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.ObjectAnonymousComparator;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.DraftObject;
import org.cymetix.api.world.NameTypePair;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.engine.tools.StructureAssistant;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.object.action.OSMLookupAction;
import org.cymetix.manager.object.action.PolygonImportAction;
import org.cymetix.manager.object.action.VertexContractAction;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.SceneCreator;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;
import org.cymetix.manager.resource.parse.osm.OSMOverpassResult;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.model.demography.Population;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.planet.Farmland;
import org.cymetix.model.world.planet.Forest;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.planet.Park;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.BlockOfBuildings;
import org.cymetix.model.world.structure.Building;

/**
 * Holds only static members, so no state survives between one menu build and the next.
 */
public class CreateMenuAssistant {

	private static final Logger log = Logger.getLogger(CreateMenuAssistant.class.getName());

	/**
	 * Shared by both sorts in populatePopupMenu, so the current and historical groups are ordered
	 * by the same rule.
	 */
	private static final ObjectAnonymousComparator comparator = new ObjectAnonymousComparator();

	/**
	 * The platform menu-shortcut modifier makes this Ctrl+B or Cmd+B; it is only shown as the
	 * accelerator on the New Building entry.
	 */
	public static final KeyStroke CREATE_BUILDING_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

	/**
	 * Shown as the accelerator on the New Building from polygon entry in the data source submenu.
	 */
	public static final KeyStroke CREATE_BUILDING_FROM_POLYGON_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

	/**
	 * Looks up building footprint polygons around the given coordinate,
	 * then opens the create dialog for a new Building with the footprints
	 * as structure alternatives, the first one being the active structure.
	 * An empty result or an error is shown in a message dialog.
	 */
	public static void createBuildingFromPolygon(Coordinate coordinate, CalendarDate date) {
		// A separate Coordinate with the same latitude and longitude becomes the Building's
		// location. The original coordinate stays the search center and the origin for turning
		// regions into 3D elements.
		Location location = new org.cymetix.api.data.Coordinate(coordinate.latitude, coordinate.longitude);
		new PolygonImportAction()
			.centerpoint(() -> coordinate)
			.profile(() -> EditorPolicy.simplificationProfile(Building.TYPE))
			.osmOnlyBuildings()
			.onEmpty(msg -> JOptionPane.showMessageDialog(null,
				msg,
				"Can not identify polygon",
				JOptionPane.WARNING_MESSAGE))
			.onError(msg -> JOptionPane.showMessageDialog(null,
				msg,
				"Can not identify polygon",
				JOptionPane.ERROR_MESSAGE))
			.onSuccess(regions -> {
				// Each region becomes a 3D pattern relative to the clicked coordinate. The order
				// is kept, so the first region found becomes the active footprint.
				List<Pattern3D> footprintAlternatives = regions.stream()
					.map(region -> new Pattern3D(GeographicAssistant.createElement3DFromRegion(region, coordinate)))
					.toList();
				// The structure is cited to the General Knowledge citation, and all footprints,
				// including the active one, stay selectable as alternatives.
				new CreateObjectAction(TypeSuggestor.createAnonymousName(Building.TYPE), Building.TYPE)
					.location(location, date)
					.structure(footprintAlternatives.getFirst(), date, Citation.lookup("General Knowledge"))
					.structureAlternatives(footprintAlternatives)
					.perform();
			})
			.perform();
	}

	/**
	 * Appends entries for one click to the given menu. A null list_alreadyDetected leaves both
	 * object groups empty, so only their headers appear. dp supplies the displayed date and the
	 * zoom used for existence checks, search radii and offsets. Picking an existing object reports
	 * that object to listener; creation entries report an empty SelectionEvent instead.
	 */
	public static void populatePopupMenu(JPopupMenu menu, Coordinate coordinateOfClick, List<RRObject> list_alreadyDetected, DisplayPosition dp, SelectionListener listener) {

		List<RRObject> list_current = new ArrayList<>();
		List<RRObject> list_allDates = new ArrayList<>();
		RRObject isWithinThisCity = null;
		boolean isOnAStreet = false;
		log.info("Click: " + coordinateOfClick.toFactoidFormat());

		// One pass sorts each detected object into exactly one of the two groups, by whether it
		// exists on the displayed date. The same pass remembers an inhabited City as the naming
		// context for new objects.
		if (list_alreadyDetected != null) {
			for (RRObject o : list_alreadyDetected) {
				if (o.type() == City.TYPE) {
					boolean isAbandoned = false;
					try {
						State s = o.stateOn(dp.getCalendarDate());
						long population = s.getAggregateRelationship(Population.class).getCountOfObjects();
						// Only a population count of exactly zero marks the City as abandoned.
						isAbandoned = (population == 0);
					} catch (Exception e1) {
						// Unknown population: treat the city as inhabited
					}
					// When several inhabited cities are detected, the last one in list order wins.
					if (!isAbandoned) {
						isWithinThisCity = o;
					}
				}
				if (o.type() == Road.TYPE) {
					isOnAStreet = true;
				}
				if (o.existsOn(dp.getCalendarDate())) {
					list_current.add(o);
				} else {
					list_allDates.add(o);
				}
			}
		}
		list_current.sort(comparator);
		list_allDates.sort(comparator);

		// Effectively-final copy, so the lambdas below can capture the city even though the
		// variable above is reassigned in the loop.
		final RRObject isWithinThisCity_final = isWithinThisCity;

		// ==========================================================
		// 1. EXISTING OBJECTS AT THIS LOCATION. The "current" group
		// gets its own header, separate from the objects that exist
		// at other dates.
		JMenuItem mi_header = new JMenuItem("Objects at this location now:");
		// A disabled item serves as a section header that cannot be picked.
		mi_header.setEnabled(false);
		menu.add(mi_header);
		for (RRObject o : list_current) {
			// Icons are scaled to 16x16.
			JMenuItem mi = new JMenuItem(o.name().getDisplaySpelling(), new ImageIcon(o.type().icon().getScaledInstance(16, 16, Image.SCALE_FAST)));
			// Each listener captures its own loop object, so picking the item reports exactly that
			// object.
			mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { listener.objectSelected(new SelectionEvent(o)); }
				}
			);
			menu.add(mi);
		}

		JMenuItem mi_header2 = new JMenuItem("Objects across history:");
		mi_header2.setEnabled(false);
		menu.add(mi_header2);
		for (RRObject o : list_allDates) {
			JMenuItem mi = new JMenuItem(o.name().getDisplaySpelling(), new ImageIcon(o.type().icon().getScaledInstance(16, 16, Image.SCALE_FAST)));
			mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { listener.objectSelected(new SelectionEvent(o)); }
				}
			);
			menu.add(mi);
			// The count includes every component in the menu, including headers and the current
			// group. For example, with 10 current objects and 2 headers, 4 historical objects fit
			// before the count reaches 16 and the more... item ends the list.
			if (menu.getComponentCount() > 15) {
				JMenuItem mi_more = new JMenuItem("more...");
				mi_more.setEnabled(false);
				menu.add(mi_more);
				break;
			}
		}

		// ==========================================================
		// 2. OBJECTS THAT COULD BE CREATED, only offered in an editable
		// world that is zoomed in far enough.
		if (Directory.getCurrentWorld().isEditable() && dp.getZoom() < 0.00041887902047863906) {
			// An exception anywhere in this section is printed, and any items already added stay
			// in the menu.
			try {
			// Both radii grow linearly with zoom. At zoom 0.0001, the click radius is 0.003 and
			// the named-feature radius is 1.5.
			double search_radius_of_click = 30 * dp.getZoom();
			double search_radius_for_named_feature = 15e3 * dp.getZoom();

			JMenuItem mi_header3 = new JMenuItem("Objects that could be created:");
			mi_header3.setEnabled(false);
			menu.add(mi_header3);

			// Historical scene for the clicked coordinate and the displayed date.
			JMenuItem sceneMenuItem = new JMenuItem(
				"New historical scene",
				new FlatSVGIcon("org/cymetix/manager/palette/iconset4/scene_creator.svg", 16, 16)
			);
			// The displayed date is read when the item is picked, while the click coordinate is
			// the one captured for this menu.
			sceneMenuItem.addActionListener(e -> new AnalysisAction(new SceneCreator(coordinateOfClick, dp.getCalendarDate())).actionPerformed(e));
			menu.add(sceneMenuItem);

			// The most recently created type comes first; it may be null or a repeat of Road,
			// Building or Site. Nulls are dropped and distinct keeps the first occurrence, so a
			// recent Building yields Building, Road, Site. BlockOfBuildings is filtered out here,
			// and its entry is added right under New Building instead.
			Stream.of(
				ObjectCreator.getTypeMostRecentlyCreated(),
				Road.TYPE,
				Building.TYPE,
				Site.TYPE
			)
				.filter(type -> type != null)
				.filter(type -> type != BlockOfBuildings.TYPE)
				.distinct()
				.forEach(type -> {
					JMenuItem mi = new JMenuItem("New " + type.shortName(), new ImageIcon(type.icon().getScaledInstance(16, 16, Image.SCALE_FAST)));
					if (type == Building.TYPE) {
						mi.setAccelerator(CREATE_BUILDING_KEY_STROKE);
					}
					mi.addActionListener(e -> {
						// The wait cursor covers the synchronous perform call below and is reset
						// after it returns.
						ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						listener.objectSelected(new SelectionEvent());
						// Types with other location relationships start without a location
						Location location = null;
						Class<? extends Relationship> location_relationship = type.getAllowedLocationRelationshipClass();
						// The starting location depends on the type's location relationship. A
						// Route gets a two-point Path whose second point is 50 zoom units east in
						// longitude, which is 0.01 at zoom 0.0002. A Movement gets a one-point
						// Path and a plain Location relationship gets a Coordinate copy. Any other
						// relationship starts with no location.
						if (location_relationship == Route.class) {
							location = new Path(coordinateOfClick);
							((Path) location).addCoordinate(new Coordinate(coordinateOfClick.latitude, coordinateOfClick.longitude + 50 * dp.getZoom()));
						} else if (location_relationship == Movement.class) {
							location = new Path(coordinateOfClick);
						} else if (location_relationship == org.cymetix.model.world.location.relationship.Location.class) {
							location = new Coordinate(coordinateOfClick.latitude, coordinateOfClick.longitude);
						}
						// The suggested anonymous name takes the detected city into account, and
						// that city may be null.
						CreateObjectAction action = new CreateObjectAction(TypeSuggestor.createAnonymousName(type, isWithinThisCity_final), type);
						if (location != null) {
							action.location(location, dp.getCalendarDate());
						}
						action.perform();
						ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					});
					menu.add(mi);

					// Right under New Building, offer a block of buildings
					// located on the city block detected at the click.
					if (type == Building.TYPE) {
						JMenuItem blockMenuItem = new JMenuItem(
								"New Block of Buildings",
								new ImageIcon(Building.TYPE.icon().getScaledInstance(16, 16, Image.SCALE_FAST)));
						// A failed block detection is only logged, and the click point becomes the
						// location. The finally block restores the cursor even if creation throws.
						blockMenuItem.addActionListener(e -> {
							ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							listener.objectSelected(new SelectionEvent());
							try {
								// At most one region is detected. It passes through the vertex
								// contraction and is then used both as the location and as the
								// only alternative.
								List<Region.Editable> detectedRegions = new ArrayList<>(1);
								try {
									StructureAssistant.determineCityBlockRegion(coordinateOfClick, dp.getCalendarDate())
											.map(VertexContractAction.RegionAction::contract)
											.ifPresent(detectedRegions::add);
								} catch (Exception ex) {
									// Without a detected block, the click point is used as location
									log.warning("Could not determine a city block region: " + ex.getMessage());
								}
								CreateObjectAction action = new CreateObjectAction(TypeSuggestor.createAnonymousName(BlockOfBuildings.TYPE, isWithinThisCity_final), BlockOfBuildings.TYPE);
								if (!detectedRegions.isEmpty()) {
									action.location(detectedRegions.getFirst(), dp.getCalendarDate())
											.locationAlternatives(detectedRegions);
								} else {
									action.location(new org.cymetix.api.data.Coordinate(
											coordinateOfClick.latitude, coordinateOfClick.longitude), dp.getCalendarDate());
								}
								action.perform();
							} finally {
								ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
						});
						menu.add(blockMenuItem);
					}
				});

			// =============================================================
			// POLYGON-BASED DATA SOURCES
			// Only offered when at least one loaded data source has an
			// image or is GeoJSON.
			final JMenu submenu_datasource = new JMenu("New from data source");
			// The data sources are scanned each time the menu is built, so a newly loaded source
			// takes effect on the next right-click.
			final boolean hasImageDataSources = ApplicationFrame.getApplicationFrame().getDataSourceManager().getDataSources().stream()
				.map(dsh -> dsh.getDataSource())
				.anyMatch(ds -> ds instanceof DataSource.ThatHasAnImage || ds instanceof GeoJSON);
			if (hasImageDataSources) {
				// The most recently created type comes first if it takes a territory.
				ArrayList<RRObjectType> types = new ArrayList<>(List.of(Building.TYPE, BlockOfBuildings.TYPE, Site.TYPE, Forest.TYPE, Plaza.TYPE, Park.TYPE, Farmland.TYPE, Lake.TYPE));
				if (ObjectCreator.getTypeMostRecentlyCreated() != null
						&& ObjectCreator.getTypeMostRecentlyCreated().hasLocation()
						&& ObjectCreator.getTypeMostRecentlyCreated().getAllowedLocationRelationshipClass() == Territory.class
				) {
					types.addFirst(ObjectCreator.getTypeMostRecentlyCreated());
				}
				types.stream()
					.distinct()
					.map(type -> {
					JMenuItem mi = new JMenuItem("New %s from polygon".formatted(type.shortName()), new ImageIcon(type.icon().getScaledInstance(16, 16, Image.SCALE_FAST)));
					if (type == Building.TYPE) {
						mi.setAccelerator(CREATE_BUILDING_FROM_POLYGON_KEY_STROKE);
					}
					// For non-Building types, the import uses that type's own simplification
					// profile and, unlike createBuildingFromPolygon, has no buildings-only
					// restriction.
					mi.addActionListener(e -> {
						listener.objectSelected(new SelectionEvent());
						// Buildings get the polygons as structure footprints.
						if (type == Building.TYPE) {
							createBuildingFromPolygon(coordinateOfClick, dp.getCalendarDate());
							// The return skips the generic location import below.
							return;
						}
						// All other types get the polygons as location
						// alternatives, the first one as the location.
						new PolygonImportAction()
						    .centerpoint(() -> coordinateOfClick)
						    .profile(() -> EditorPolicy.simplificationProfile(type))
						    .onEmpty(msg -> JOptionPane.showMessageDialog(null,
						        msg,
						        "Can not identify polygon",
						        JOptionPane.WARNING_MESSAGE))
						    .onError(msg -> JOptionPane.showMessageDialog(null,
						        msg,
						        "Can not identify polygon",
						        JOptionPane.ERROR_MESSAGE))
						    .onSuccess(regions -> new CreateObjectAction(
						            TypeSuggestor.createAnonymousName(type), type)
						        .location(regions.getFirst(), dp.getCalendarDate())
						        .locationAlternatives(regions)
						        .perform())
						    .perform();
					});
					return mi;
				})
					.forEach(mi -> submenu_datasource.add(mi));
				JMenuItem mi = new JMenuItem("These use a downloadable AI model");
				mi.setEnabled(false);
				submenu_datasource.add(mi);
			} else {
				JMenuItem mi = new JMenuItem("No GeoJSON or image data sources with polygons.");
				mi.setEnabled(false);
				submenu_datasource.add(mi);
			}
			// The submenu is always added, holding either the type entries or the disabled
			// explanation.
			menu.add(submenu_datasource);

			// =============================================================
			// CANDIDATE HUNTER — background thread that searches
			// OpenStreetMap for nearby features that could be created and
			// adds them to the menu. Gated by RenderPolicy.AllowCandidates.
			if (RenderPolicy.AllowCandidates.isPolicy()) {
			// Placeholder that the background search later removes, relabels, or turns into an
			// error item.
			JMenuItem mi_searching = new JMenuItem("Searching online for more...");
			mi_searching.setEnabled(false);
			menu.add(mi_searching);

			// The query runs on a virtual thread so the menu appears at once. Every menu change
			// made from its results is posted back with invokeLater, because Swing components must
			// be touched on the event thread.
			Thread.ofVirtual()
				.name("Object Creation Candidate Hunter")
				.start(() -> {
					// The query radius is 2.5 times the click radius. The detected city's name, or
					// null, is passed along to the query.
					try {
						// Ways and relations around the click, without nodes and boundaries
						OSMOverpassResult candidateResult = OSMOverpassQuery.allWaysAndRelations()
								.limits(OSMOverpassQuery.Limits.LOCAL)
								.excludeNodes()
								.excludeBoundaries()
								.filter(coordinateOfClick, 2.5 * search_radius_of_click)
								.city(isWithinThisCity_final == null ? null : isWithinThisCity_final.name())
								.fetch();
						List<NameTypePair> candidates = candidateResult.asNameTypePairs();

						SwingUtilities.invokeLater(() -> {
							if (!candidates.isEmpty()) {
								menu.remove(mi_searching);
								// count starts at the menu's current component count, so the cap
								// of 25 applies to the whole menu. Building candidates go into the
								// submenu and do not raise count.
								int count = menu.getComponentCount();
								int anon_count = 0;
								JMenu submenu_buildings = new JMenu("Buildings");
								for (NameTypePair candidate : candidates) {
									// After a sixth anonymous candidate is seen, that candidate
									// and every later one, named or not, are skipped, because
									// anon_count never falls.
									if (candidate.proposedName.isAnonymous()) {
										anon_count++;
									}
									if (anon_count > 5) {
										continue;
									}
									JMenuItem mi = new JMenuItem(candidate.proposedName.getDisplaySpelling(), new ImageIcon(candidate.proposedType.icon().getScaledInstance(16, 16, Image.SCALE_FAST)));
									mi.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent e) {
											listener.objectSelected(new SelectionEvent());
											try {
												// Picking a candidate runs a second, name-based
												// lookup within the named-feature radius. Connected
												// routes are included only for Route-located types
												// and are seeded from the first result. The lookup
												// returns a draft, which then goes to
												// CreateObjectAction.
												DraftObject dc = OSMLookupAction.run(
														ApplicationFrame.getApplicationFrame(),
														() -> OSMOverpassQuery.byName(candidate.proposedName)
																.limits(OSMOverpassQuery.Limits.LOCAL)
																.filter(coordinateOfClick, search_radius_for_named_feature)
																.includeConnectedRoutes(candidate.proposedType.getAllowedLocationRelationshipClass() == org.cymetix.model.world.route.relationship.Route.class)
																.seedConnectedRoutesFrom(candidateResult, candidate)
																.allowBroaderPatternMatches()
																.fetch()
																.asDraftObject(candidate),
														OSMOverpassQuery.Limits.LOCAL
												);
												new CreateObjectAction(dc)
													.perform();
											}
											catch(IOException ioe) {
												OSMLookupAction.showError(ApplicationFrame.getApplicationFrame(), ioe);
											}
											catch(Exception ex) {
												OSMLookupAction.showError(ApplicationFrame.getApplicationFrame(), ex);
											}
										}
									});
									// A candidate whose name already finds existing objects stays
									// in the menu but is disabled and marked (exists).
									if (RRObject.all(candidate.proposedName) != null) {
										mi.setEnabled(false);
										mi.setText(mi.getText() + " (exists)");
									}
									if (candidate.proposedType == Building.TYPE) {
										submenu_buildings.add(mi);
									} else {
										menu.add(mi);
										count++;
									}
									// The cap is checked after each candidate. With 20 components
									// already in the menu, six non-building candidates are added
									// before count reaches 26 and the loop stops.
									if (count > 25) {
										break;
									}
								} // end for loop
								// The Buildings submenu is added after the other candidates, and
								// only if it holds at least one item.
								if (submenu_buildings.getItemCount() > 0) {
									menu.add(submenu_buildings);
								}
								if (count > 25) {
									JMenuItem more = new JMenuItem("more...");
									more.setEnabled(false);
									menu.add(more);
								}
							} else {
								mi_searching.setText("No candidates found online.");
							}
							// revalidate and pack resize the already-visible popup to fit the
							// changed items.
							menu.revalidate();
							menu.pack();
						});

					} catch (Exception e) {
						// On failure, the placeholder becomes an enabled item that shows the
						// captured exception when picked.
						SwingUtilities.invokeLater(() -> {
							mi_searching.setText("OpenStreetMap lookup failed — click for details");
							mi_searching.setEnabled(true);
							mi_searching.addActionListener(e2 -> OSMLookupAction.showError(
									ApplicationFrame.getApplicationFrame(), e));
							menu.revalidate();
							menu.pack();
						});
						e.printStackTrace();
					}
				}); // end candidate hunting thread
			} // end AllowCandidates policy gate
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		}
	}
}
