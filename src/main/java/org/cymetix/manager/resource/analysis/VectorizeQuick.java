/*
 * Converts a 2-D grid of probabilities, indexed [row][column], into polygons that outline the
 * regions above threshold. toPolygons scans the interior cells row by row for edge cells and links
 * each one to a nearby earlier edge point with short two-point lines fed to a LineMerger. It then
 * runs two closeMicroGaps passes, which rely on hasZTail, before handing the result to a
 * Polygonizer and CoverageSimplifier. The static lists are cleared at the start of each toPolygons
 * call and refilled during it, so after it returns they hold that call's points and lines for
 * overlay drawing.
 */
package org.cymetix.manager.resource.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.coverage.CoverageSimplifier;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.linemerge.LineMerger;
import org.locationtech.jts.operation.polygonize.Polygonizer;

public class VectorizeQuick {

	/**
	 * A cell is a target only when strictly above this value, and a neighbour counts as background
	 * only when strictly below it, so a cell at exactly 0.85 is neither: it never becomes an edge
	 * point and never makes a neighbour one.
	 */
	public static float threshold = 0.85f;

	//For overlay rendering
	public static final ArrayList<Coordinate> edgepoints_all = new ArrayList<>();
	/**
	 * During the scan this holds the raw two-point links; once toPolygons finishes it holds the
	 * merged lines from the last gap-closing pass instead.
	 */
	public static final ArrayList<LineString> edgepoints_insegments = new ArrayList<>();
	
	public static List<Polygon> toPolygons(float[][] probDist) {

		//reset
		edgepoints_all.clear();
		edgepoints_insegments.clear();

		//initialize
		ArrayList<Coordinate> edgepoints_unused = new ArrayList<>();
		Coordinate edgepoint_prior_left = null;
		Coordinate edgepoint_prior_row = null;

		GeometryFactory geometryFactory = new GeometryFactory();
		LineMerger lineMerger = new LineMerger();

		//for each row find edge points
		for(int yCor = 1; yCor < probDist.length-1; yCor++) {
			// Border rows and columns are skipped so the eight neighbour lookups stay in bounds,
			// and every row is assumed to be as long as row 0; a grid under 3 cells in either
			// direction yields no edge points and no polygons.
			for(int xCor = 1; xCor < probDist[0].length-1; xCor++) {

				//if this is an edge and is a target
				if(
						probDist[yCor][xCor] > threshold
						&&
						(	probDist[yCor+1][xCor+1] < threshold
							|| probDist[yCor+1][xCor+0] < threshold
							|| probDist[yCor+1][xCor-1] < threshold
							|| probDist[yCor+0][xCor+1] < threshold
							|| probDist[yCor+0][xCor-1] < threshold
							|| probDist[yCor-1][xCor+1] < threshold
							|| probDist[yCor-1][xCor+0] < threshold
							|| probDist[yCor-1][xCor-1] < threshold
						)
				){
					// x is the column and y the row, so every coordinate sits on whole grid units,
					// which the exact comparisons in hasZTail depend on.
					Coordinate edgepoint_test = new Coordinate(xCor, yCor);

					// The first edge point has nothing to link to; it only becomes prior_left.
					if(edgepoint_prior_left != null) {

						//check if this next point is along a new row
						if(edgepoint_test.y == edgepoint_prior_left.y + 1) {
							edgepoint_prior_row = edgepoint_prior_left;
						}

						//Check distance prior_left to current
						if(edgepoint_test.distance(edgepoint_prior_left) <= 1.5) {

							//Connect edges here if the points are immediately next to each other
							LineString boundary = geometryFactory.createLineString(
									new Coordinate[] {
											edgepoint_test,
											edgepoint_prior_left
									});

							// Because prior_left is the previous edge point in scan order, a
							// distance of at most 1.5 covers the next cell on the same row (1) or
							// a diagonal step (about 1.414); for example (5,3) then (6,3) links,
							// while (5,3) then (9,3) at distance 4 takes the other branch.
							lineMerger.add(boundary);
							edgepoints_insegments.add(boundary);

						} else {

							// The pool is searched from its oldest entry, and the first point
							// within 2 is linked, so (4,6) joins (4,5) at distance 1, and a point
							// two cells straight away still qualifies, but (2,1) away at about
							// 2.236 does not.
							edgepoints_unused.add(edgepoint_prior_left);	// use in case the point directly above selected as joint

							//look above, connect to topmost point if within distance (short search)
							for(int i = 0; i < edgepoints_unused.size(); i++) {
								final Coordinate edgepoint_unused = edgepoints_unused.get(i);
								if(edgepoint_test.distance(edgepoint_unused) <= 2) {

									LineString boundary = geometryFactory.createLineString(
											new Coordinate[] {
													edgepoint_test,
													edgepoint_unused
											});

									lineMerger.add(boundary);
									edgepoints_insegments.add(boundary);

									// Each pooled point is used for at most one link; breaking
									// right after the removal keeps the index from skipping
									// entries.
									edgepoints_unused.remove(edgepoint_unused);

									break;
								}
							}
						}
					}

					// Every edge point becomes the new prior_left whether or not it was linked, so
					// a point left unlinked survives only if it later enters the pool.
					edgepoint_prior_left = edgepoint_test;

					edgepoints_all.add(edgepoint_test);
				}
			}
		}

		//Join segments - simplifies downstream processing
		ArrayList<LineString> joinpass1 = (ArrayList<LineString>) lineMerger.getMergedLineStrings();

		// The first pass bridges only head-to-tail gaps, so the second pass sees the
		// already-lengthened lines and compares fewer, farther-apart endpoints.
		ArrayList<LineString> joinpass2 = closeMicroGaps(joinpass1, true, false, geometryFactory);	// close head-2-tail
		ArrayList<LineString> joinpass3 = closeMicroGaps(joinpass2, true, true, geometryFactory);		// close head-2-tail, head-2-head and tail-2-tail

		edgepoints_insegments.clear();
		edgepoints_insegments.addAll(joinpass3);

		//Create shapes from the segments
		Polygonizer polygonizer = new Polygonizer();
		polygonizer.add(joinpass3);
		// Only closed rings form polygons, so lines left open add none; the 1.5 tolerance
		// simplification follows, and any result that is not a single Polygon is dropped.
		List<Polygon> polygons = (List<Polygon>) polygonizer.getPolygons();

		//Simplify to deal with 1x1 features on edges
		Geometry[] polygons_simplified = CoverageSimplifier.simplify(polygons.toArray(new Polygon[polygons.size()]), 1.5);

		//Remove multipolygons
		return Arrays.stream(polygons_simplified)
				.filter(g -> g instanceof Polygon)
				.map(g -> (Polygon) g)
				.toList();
	}

	/**
	 * Re-merges the given lines together with short bridging lines found by comparing the
	 * endpoints of every pair i<j, and the two flags choose which endpoint pairings may be
	 * bridged. A gap is bridged only when it is above 0 and at most 1.9, so endpoints that already
	 * coincide are left to the merger, and a straight two-cell gap of 2 stays open.
	 */
	private static ArrayList<LineString> closeMicroGaps(ArrayList<LineString> initial, boolean closeHead2TailGaps, boolean closeHead2HeadAndTail2TailGaps, GeometryFactory geometryFactory) {

		LineMerger linemerger = new LineMerger();
		linemerger.add(initial);

		//Join segments which are close to each other
		//Also, remove z-pinch issues where possible

		float MICRO_GAP_DIST = 1.9f;

		//for each segment
		for(int i = 0; i < initial.size() - 1; i++) {
			for(int j = i+1; j < initial.size(); j++) {

				LineString istr = initial.get(i);
				LineString jstr = initial.get(j);

				Coordinate startOfi = istr.getCoordinateN(0);
				Coordinate endOfi = istr.getCoordinateN(initial.get(i).getNumPoints() - 1);

				Coordinate startOfj = jstr.getCoordinateN(0);
				Coordinate endOfj = jstr.getCoordinateN(initial.get(j).getNumPoints() - 1);

				//check for relative endpoint connections
				if(closeHead2TailGaps) {

					// Start of i to end of j, then start of j to end of i, covers both orders in
					// which the two lines could chain.
					if(startOfi.distance(endOfj) <= MICRO_GAP_DIST && startOfi.distance(endOfj) > 0)	{

						LineString fillLine = geometryFactory.createLineString(new Coordinate[]{startOfi, endOfj});
						linemerger.add(fillLine);
					}

					if(startOfj.distance(endOfi) <= MICRO_GAP_DIST && startOfj.distance(endOfi) > 0) {

						LineString fillLine = geometryFactory.createLineString(new Coordinate[]{startOfj, endOfi});
						linemerger.add(fillLine);
					}
				}

				if(closeHead2HeadAndTail2TailGaps) {

					// Head-to-head and tail-to-tail bridges join lines that were traced in
					// opposite directions.
					if(startOfi.distance(startOfj) <= MICRO_GAP_DIST && startOfi.distance(startOfj) > 0) 	{

						LineString fillLine = geometryFactory.createLineString(new Coordinate[]{startOfi, startOfj});
						linemerger.add(fillLine);
					}

					if(endOfi.distance(endOfj) <= MICRO_GAP_DIST && endOfi.distance(endOfj) > 0) {

						LineString fillLine = geometryFactory.createLineString(new Coordinate[]{endOfi, endOfj});
						linemerger.add(fillLine);
					}
				}

				//simplify joins at recurving ends
				if(initial.get(i).getNumPoints() > 3 && initial.get(j).getNumPoints() > 3) {

					// Direction 1 tests the start of the line, so these are head checks even
					// though the method is named for tails.
					boolean iHasZHead = hasZTail(istr, 1);
					boolean jHasZHead = hasZTail(jstr, 1);

					boolean iHasZTail = hasZTail(istr, -1);
					boolean jHasZTail = hasZTail(jstr, -1);

					// When both lines hook at the same end and their second vertices lie under 1.2
					// apart, for example (3,4) and (4,4) at distance 1, their end vertices are
					// joined directly.
					if(iHasZHead && jHasZHead) {
						double ijDistance = istr.getCoordinateN(1).distance(jstr.getCoordinateN(1));

						if(ijDistance < 1.2)
							linemerger.add(geometryFactory.createLineString(new Coordinate[] {istr.getCoordinateN(0), jstr.getCoordinateN(0)}));
					}

					if(iHasZTail && jHasZTail) {
						double ijDistance = istr.getCoordinateN(istr.getNumPoints() - 2).distance(jstr.getCoordinateN(jstr.getNumPoints() - 2));

						if(ijDistance < 1.2)
							linemerger.add(geometryFactory.createLineString(new Coordinate[] {istr.getCoordinateN(istr.getNumPoints() - 1), jstr.getCoordinateN(jstr.getNumPoints() - 1)}));
					}
				}
			}
		}

		return (ArrayList<LineString>)linemerger.getMergedLineStrings();
	}

	/**
	 * direction 1 inspects the first three vertices and -1 the last three. For example,
	 * (5,5),(6,5),(5,6) passes: the first two vertices share y, the first and third share x, and
	 * each step is exactly 1. Lines of three or fewer points always return false.
	 */
	private static boolean hasZTail(LineString line, int direction) {

		if(line.getNumPoints() <= 3)
			return false;

		int i = direction > 0 ? 0 : line.getNumPoints() - 1;

		return line.getCoordinateN(i).y == line.getCoordinateN(i + direction * 1).y
				&& line.getCoordinateN(i).x == line.getCoordinateN(i + direction * 2).x

				&& Math.abs(line.getCoordinateN(i).x - line.getCoordinateN(i + direction * 1).x) == 1
				&& Math.abs(line.getCoordinateN(i).y - line.getCoordinateN(i + direction * 2).y) == 1;
	}
	
}
