package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineDateSet;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.demography.Population;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * Static helpers that link buildings, neighborhoods, roads, cities and provinces to a city or
 * nation and store the relationship.
 */
public class GeographicRelationshipMarker {

	/**
	 * @param building
	 *            A building.
	 * @return A city that should reasonably be thought of as part of, or as a
	 *         parent/child of the indicated building.
	 */
	public static RRObject markBuildingAsPartOfALinkedCity(RRObject building) {
		if (!building.timeline().hasLocationData()) return null;

		// Builds a grid over every city on each call, so callers that link many buildings should
		// build one grid and use the other overload.
		GeographicSearchGrid allCities = new GeographicSearchGrid(RRObject.all(City.TYPE));

		return markBuildingAsPartOfALinkedCity(building, allCities);
	}

	/**
	 * @param building
	 *            A building.
	 * @param allCities
	 *            An Coordinate-indexed collection of cities.
	 * @return A city that should reasonably be thought of as part of, or as a
	 *         parent/child of the indicated building.
	 */
	public static RRObject markBuildingAsPartOfALinkedCity(RRObject building, GeographicSearchGrid allCities) {
		if (!building.timeline().hasLocationData()) return null;

		// Only the earliest real position counts, so later moves of the building are ignored.
		Coordinate building_c = building.timeline().getEarliestStateWithRealData().coordinate();

		// Only cities filed in the same one-degree grid cell as the building are candidates.
		for (RRObject city : allCities.getObjects(building_c)) {
			try {
				if (!city.timeline().hasLocationData()) continue;

				double city_r = city.timeline().getEarliestStateWithRealData().getAggregateRelationship(Population.class)
						.getCountOfObjects();

				Coordinate city_c = city.timeline().getEarliestStateWithRealData().coordinate();

				// The first candidate within 8000 m wins, in grid list order, not the nearest one.
				if (Projection.Equirectangular.getDistanceInM(building_c, city_c) < 8000) {

					// Estimation can fill a missing earliest date before it is used as the
					// relationship start.
					InjectorAssistant.estimateObjectDuration(building);

					Relationship r = new Structures()
							.address(building)
							.of(city);

					RelationshipAssistant.establishRelationship(r, building.timeline().getEarliestDate(), null);

					return city;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * A static method that determines if a Neighborhood should be considered as
	 * part of a City, and if so, stores those relationships and all implied
	 * relationships.
	 *
	 * @param neighborhood
	 *            The neighborhood to check for fit against each city.
	 * @return Returns a pointer to the city to which the neighborhood was
	 *         linked, or null if no city was an adequate fit.
	 */
	public static RRObject markNeighborhoodAsPartOfALinkedCity(RRObject neighborhood) {
		if (!neighborhood.timeline().hasLocationData()) return null;

		GeographicSearchGrid allCities = new GeographicSearchGrid(RRObject.all(City.TYPE));

		return markNeighborhoodAsPartOfALinkedCity(neighborhood, allCities);
	}

	/**
	 * A static method that determines if a Neighborhood should be considered as
	 * part of a City, and if so, stores those relationships and all implied
	 * relationships.
	 *
	 * @param neighborhood
	 *            The neighborhood to check for fit against each city.
	 * @param allCities
	 *            The collection of cities to search against.
	 * @return Returns a pointer to the city to which the neighborhood was
	 *         linked, or null if no city was an adequate fit.
	 */
	public static RRObject markNeighborhoodAsPartOfALinkedCity(RRObject neighborhood, GeographicSearchGrid allCities) {
		if (!neighborhood.timeline().hasLocationData()) return null;

		TerritoryData neighborhood_td = neighborhood.timeline().getEarliestStateWithRealData().location(TerritoryData.class);

		// The centre of the main region is both the grid lookup point and the distance origin.
		Coordinate neighborhood_c = neighborhood_td.getMainRegion().getCenter();

		RRObject bestCityCandidate = null;
		double bestCityScore = 0;

		for (RRObject city : allCities.getObjects(neighborhood_c)) {
			try {
				if (!city.timeline().hasLocationData()) continue;

				final double score;

				// A city whose name appears inside the neighborhood name gets a fixed 100000.
				// Distance scores can still beat it: a city of 1,000,000 people 0.00005 radians
				// away scores 6 / 0.00005 = 120000.
				if (neighborhood.name().getReferenceSpelling().contains(city.name().getReferenceSpelling())) {
					score = 100000;
				} else {
					double city_r = city.timeline().getLatestStateOfRealData().getAggregateRelationship(Population.class)
							.getCountOfObjects();

					Coordinate city_c = city.timeline().getEarliestStateWithRealData().coordinate();

					// A population of 1 gives log10 = 0 and a population of 0 gives negative
					// infinity, so neither can beat the starting score of 0. A city at zero
					// distance with more than one person scores positive infinity.
					double city_population_score_adjustment = Math.log10(city_r);
					double city_to_neighborhood_distance = Projection.Equirectangular.getDistanceAsRadians(city_c, neighborhood_c);
					score = city_population_score_adjustment / city_to_neighborhood_distance;
				}

				// The comparison is strict, so on a tie the city seen first is kept.
				if (score > bestCityScore) {
					bestCityCandidate = city;
					bestCityScore = score;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bestCityCandidate != null) {
			try {
				InjectorAssistant.estimateObjectDuration(neighborhood);
				// Falls back to the first real-data date when estimation leaves no earliest date.
				CalendarDate earliestDate = neighborhood.timeline().getEarliestDate();
				if (earliestDate == null)
					earliestDate = neighborhood.timeline().getEarliestDateOfRealData();

				Relationship r = new City.Neighborhoods().member(neighborhood).of(bestCityCandidate);
				// Without a date no relationship is stored, but the city is still returned.
				if (r != null && earliestDate != null) {
					RelationshipAssistant.establishRelationship(r, earliestDate, null);
				}
			} catch (Exception e) {
				System.out.println("Could not link [" + neighborhood.name() + "] to [" + bestCityCandidate.name() + "]");
				e.printStackTrace();
			}
		}

		// Returned even when storing the relationship failed.
		return bestCityCandidate;
	}

	/**
	 * A static method that determines if a Road should be considered as part of
	 * a City, and if so, stores those relationships and all implied
	 * relationships.
	 *
	 * @param road
	 *            The road to check for fit against each city.
	 * @return null, or the city to which the road was linked.
	 */
	public static RRObject markRoadAsStreetInALinkedCity(RRObject road) {
		if (!road.timeline().hasLocationData()) return null;

		GeographicSearchGrid allCities = new GeographicSearchGrid(RRObject.all(City.TYPE));

		return markRoadAsStreetInALinkedCity(road, allCities);
	}

	/**
	 * A static method that determines if a Road should be considered as part of
	 * a City, and if so, stores those relationships and all implied
	 * relationships.
	 *
	 * @param road
	 *            The road to check for fit against each city.
	 * @param allCities
	 *            A GeographicSearchGrid map of all relevant cities.
	 * @return null, or the city to which the road was linked.
	 */
	public static RRObject markRoadAsStreetInALinkedCity(RRObject road, GeographicSearchGrid allCities) {
		if (!road.timeline().hasLocationData()) return null;

		RouteData road_r = road.timeline().getEarliestStateWithRealData().location(RouteData.class);

		Path road_p = road_r.route();

		// An empty path has no endpoints or centre to test.
		if (road_p.getNumberOfCoordinates() == 0) return null;

		// Roads longer than 30 km are never linked to any city.
		if (road_p.getLengthInMeters() > 30000) return null;

		RRObject bestCityCandidate = null;
		double bestCityScore = 0;

		// Candidates come from every grid cell that the road's bounds overlap.
		for (RRObject city : allCities.getObjects(road_p.getBounds())) {
			try {
				if (!city.timeline().hasLocationData()) continue;

				Coordinate city_c = city.timeline().getEarliestStateWithRealData().coordinate();

				/* we require at least 1 road endpoint or the midpoint to be in the city bounds */
				CoordinateBounds city_b = new CoordinateBounds(city_c, GeographicAssistant.TYPICAL_CITY_RADIUS_IN_RADIANS);

				if (!city_b.contains(road_p.getFirstCoordinate()) && !city_b.contains(road_p.getLastCoordinate())
						&& !city_b.contains(road_p.getCenter())) continue;

				// Inverse distance to the road centre, so the nearest qualifying city wins. A city
				// exactly at the centre scores infinity.
				double score = 1 / Projection.Equirectangular.getDistanceAsRadians(city_c, road_p.getCenter());

				if (score > bestCityScore) {
					bestCityCandidate = city;
					bestCityScore = score;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bestCityCandidate != null) {
			try {
				InjectorAssistant.estimateObjectDuration(road);

				Relationship r = new Structures().address(road).of(bestCityCandidate);

				RelationshipAssistant.establishRelationship(r, road.timeline().getEarliestDate(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bestCityCandidate;
	}

	/**
	 * A static method that determines if the indicated cities should be
	 * considered as part of the indicated nation, and if so, stores those
	 * relationships (covering the entire date range in which such a membership
	 * made sense). We do this in date range chunks so that a single city can
	 * have its relationship end if its nation was overthrown, etc.
	 *
	 * @param nation
	 *            The nation to compare all cities with.
	 * @param cities
	 *            An collection of cities to check for containment against the
	 *            indicated nation.
	 */
	public static void markCitiesAsPartOfNation(RRObject nation, GeographicSearchGrid cities) {
		/* this call is expensive, so do it just once */
		CoordinateBounds nation_bounds = GeographicAssistant.determineWidestGeographicExtent(nation);

		// The grid returns whole cells, so the bounds test below is still needed.
		for (RRObject city : cities.getObjects(nation_bounds)) {
			if (!city.timeline().hasLocationData()) continue;
			if (!city.timeline().hasRealData()) continue;

			try {
				Coordinate city_c = city.timeline().getEarliestStateWithRealData().coordinate();

				if (!nation_bounds.contains(city_c)) continue;

				CalendarDate startDate = null;
				// endDate is always reassigned before use. The reset keeps both branches
				// consistent.
				CalendarDate endDate = nation.timeline().getLatestDate();

				StateTimelineNavigator nation_nav = nation.timeline().navigator();
				ArrayList<Factoid> factoids_relevant_to_relationship = new ArrayList<Factoid>();

				while (nation_nav.isNotBeyondFinalState()) {
					State nation_s = nation_nav.getCurrentState();
					// Advancing before any continue keeps the skipped states from stalling the
					// loop.
					nation_nav.advanceCurrentState();

					TerritoryData nation_td = nation_s.location(TerritoryData.class);

					// States with no territory or 3 or fewer border points neither open nor close
					// a range, and their factoids are not collected.
					if (nation_td == null || nation_td.getNumberOfBorderCoordinates() <= 3) continue;

					/* record factoids for relevance to relationship */
					for (Factoid f : nation_td.factoids()) {
						factoids_relevant_to_relationship.add(f);
					}

					// A state counts only if its territory contains the city and the city exists
					// on that date. A closed range ends at the last such state's date.
					if (nation_td.contains(city_c) && city.existsOn(nation_s.date())) {
						if (startDate == null) startDate = nation_s.date();

						endDate = nation_s.date();
					} else {
						if (startDate != null) {
							RelationshipAssistant.establishRelationship(
									new Nation.Cities()
											.member(city)
											.of(nation)
											.factoids(factoids_relevant_to_relationship),
									startDate, endDate);
						}

						/* reset for the next date(range) */
						startDate = null;
						endDate = nation.timeline().getLatestDate();
						factoids_relevant_to_relationship.clear();
					}
				}

				/* check to avoid storing a date range when we haven't been inside a nation */
				if (startDate != null) {
					// A range still open after the last state is extended to the nation's latest
					// date, not to the last containing state.
					endDate = nation.timeline().getLatestDate();
					RelationshipAssistant.establishRelationship(
							new Nation.Cities()
									.member(city)
									.of(nation)
									.factoids(factoids_relevant_to_relationship),
							startDate, endDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A static method that determines if the indicated provinces should be
	 * considered as part of the indicated nation, and if so, stores those
	 * relationships (covering the entire date range in which such a membership
	 * made sense). We do this in date range chunks so that a single province
	 * can have its relationship end if its nation was overthrown, etc.
	 *
	 * @param nation
	 *            The nation to compare all provinces with.
	 * @param provinces
	 *            Provinces to check for containment against the indicated
	 *            nation.
	 */
	public static void markProvincesAsPartOfNation(RRObject nation, Iterable<RRObject> provinces) {
		/* only a few nations are processed */
		String nationname = nation.name().getReferenceSpelling();
		// Substring match, so any name containing one of these strings passes.
		if (!nationname.contains("United States") && !nationname.contains("Roman Empire") && !nationname.contains("China")
				&& !nationname.contains("Canada"))
			return;

		/* this call is expensive, so do it just once */
		CoordinateBounds nation_bounds = GeographicAssistant.determineWidestGeographicExtent(nation);

		for (RRObject province : provinces) {
			if (!province.timeline().hasLocationData()) continue;
			if (!province.timeline().hasRealData()) continue;

			/* don't double-assign provinces to multiple nations */
			State province_ms = province.timeline().getLatestStateOfRealData();
			// Only the province's latest real state is checked, so whichever nation is processed
			// first claims the province.
			if (province_ms.relationships().byType(Nation.Provinces.class).hasRelationship()) continue;

			try {
				// Walks the union of both timelines' state dates.
				StateTimelineDateSet dates = new StateTimelineDateSet().addIfNotNull(nation).addIfNotNull(province);

				CalendarDate startDate = null;
				CalendarDate endDate = nation.timeline().getLatestDate();

				for (CalendarDate date : dates) {
					State province_s = province.stateOn(date);
					State nation_s = nation.stateOn(date);

					TerritoryData province_td = province_s.location(TerritoryData.class);

					TerritoryData nation_td = nation_s.location(TerritoryData.class);

					// Dates where either side has no territory, or the checks below skip, neither
					// open nor close a range.
					if (province_td != null && nation_td != null) {

						if (province_td.getMainRegion().getNumberOfBorderCoordinates() == 0) continue;
						if (nation_td.getMainRegion().getNumberOfBorderCoordinates() == 0) continue;

						/* just in case, save some calculations */
						if (!province_td.getBounds().intersects(nation_bounds)) continue;

						// Any overlap counts, not full containment.
						if (province_td.intersects(nation_td)) {
							if (startDate == null) startDate = date;

							endDate = date;
						} else {
							if (startDate != null) {
								RelationshipAssistant.establishRelationship(
										new Nation.Provinces()
												.member(province)
												.of(nation),
										startDate, endDate);
							}

							/* reset for the next date(range) */
							startDate = null;
							endDate = nation.timeline().getLatestDate();
						}
					}
				}

				// Unlike cities, a final open range ends at the last overlapping date.
				if (startDate != null) {
					RelationshipAssistant.establishRelationship(
							new Nation.Provinces()
									.member(province)
									.of(nation),
							startDate, endDate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
