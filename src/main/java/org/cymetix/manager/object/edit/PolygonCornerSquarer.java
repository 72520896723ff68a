package org.cymetix.manager.object.edit;

/**
 * Best-effort squaring of nearly right polygon corners, moving one vertex per
 * corner fix.
 */
final class PolygonCornerSquarer {

	/**
	 * Maximum vertex-angle discrepancy from perfectly square that we will adjust.
	 */
	private static final double ELIGIBLE = Math.sin(Math.toRadians(5));
	/**
	 * When the vertex-angle discrepancy falls below this threshold, consider it
	 * fully fixed.
	 */
	private static final double SQUARED = 1e-5;

	private PolygonCornerSquarer() {
	}

	/**
	 * Returns squared copies of the points and never modifies the input. ELIGIBLE is sin 5° ≈
	 * 0.087, and since error is |cos| of the corner angle, only corners within about 5° of 90° are
	 * eligible; an 88° corner, for example, has error ≈ 0.035.
	 */
	static double[][] squareAll(double[][] polygon, int anchor) {
		int n = polygon.length;
		double[][] p = new double[n][];
		boolean[] eligible = new boolean[n];
		boolean[] done = new boolean[n];
		boolean[] moved = new boolean[n];

		for (int i = 0; i < n; i++) {
			// Rows are copied first so that even the early return hands back new arrays.
			p[i] = polygon[i].clone();
		}

		// Need at least a triangle and a valid anchor vertex.
		if (n < 3 || anchor < 0 || anchor >= n) {
			return p;
		}

		// Cache which vertices are eligible once, before any in-pass moves.
		for (int i = 0; i < n; i++) {
			// Eligibility is fixed from the starting shape. A corner that later moves into range
			// is still never squared.
			eligible[i] = error(p, i) <= ELIGIBLE;
		}

		if (eligible[anchor]) {
			double[] corner = new double[2];
			// The anchor moves itself onto the circle whose diameter is prev-next, so it is
			// squared before any neighbour moves.
			squareCorner(p[anchor], p[(anchor + n - 1) % n], p[(anchor + 1) % n], corner);
			accept(p, anchor, anchor, corner, done, moved);
		}

		// Sweep repeatedly, since moving one vertex can change the angles of
		// neighboring corners.
		for (int pass = 0; pass < 5; pass++) {
			boolean changed = false;
			for (int off = 0; off < n; off++) {
				int corner = (anchor + off) % n;
                // Neighbor vertices on either side of corner
				int prev = (corner + n - 1) % n;
				int next = (corner + 1) % n;
				if (!eligible[corner] || done[corner]) {
					continue;
				}

				double err = error(p, corner);
				// Earlier moves can push an eligible corner out of range. Such a corner is skipped
				// for this pass but not marked done.
				if (err > ELIGIBLE) {
					continue;
				} else if (err <= SQUARED) {
					done[corner] = true;
					continue;
				}

				// Candidate fixes, in order of preference: move next, move prev,
				// then move the corner itself.
				int[] movePriority = {next, prev, corner, corner, corner};
				double[][] fixes = new double[movePriority.length][];
                // move next so corner-->next is perpendicular to corner-->prev
				fixes[0] = new double[2];
				perpendicular(p[corner], p[prev], p[next], fixes[0]);
                // move prev so corner-->prev is perpendicular to corner-->next
				fixes[1] = new double[2];
				perpendicular(p[corner], p[next], p[prev], fixes[1]);
                // circle centered at midpoint prev-->next
				fixes[2] = new double[2];
				squareCorner(p[corner], p[prev], p[next], fixes[2]);
				// slide corner along the prev-->corner line to the foot of the perpendicular from next
				fixes[3] = new double[2];
				project(p[prev], p[corner], p[next], fixes[3]);
				// slide corner along the next-->corner line to the foot of the perpendicular from prev
				fixes[4] = new double[2];
				project(p[next], p[corner], p[prev], fixes[4]);

				// Prefer vertices that have not been moved before; fall back
				// to previously moved vertices if necessary.
				boolean accepted = false;
				for (int fresh = 0; fresh < 2 && !accepted; fresh++) {
					for (int i = 0; i < movePriority.length && !accepted; i++) {
						// The first round tries only unmoved vertices and the second only already
						// moved ones, each in movePriority order.
						if (moved[movePriority[i]] == (fresh == 1)) {
							accepted = accept(p, corner, movePriority[i], fixes[i], done, moved);
						}
					}
				}
				changed |= accepted;
			}
			if (!changed) {
				break;
			}
		}
		return p;
	}

	// Applies a move and keeps it only if the corner becomes square without
	// breaking any already squared corner.
	private static boolean accept(double[][] polygon, int corner, int vertex, double[] fix, boolean[] done,
			boolean[] moved) {
		double[] original = polygon[vertex];
		// The candidate is rounded to float precision before it is tested, so the checks see the
		// values that are actually stored.
		polygon[vertex] = new double[] { (float) fix[0], (float) fix[1] };

		// A move is kept only if it squares this corner and leaves every done corner within
		// SQUARED; otherwise the old row is restored.
		boolean valid = error(polygon, corner) <= SQUARED;
		for (int i = 0; i < polygon.length && valid; i++) {
			if (done[i] && error(polygon, i) > SQUARED) {
				valid = false;
			}
		}

		if (!valid) {
			polygon[vertex] = original;
			return false;
		}

		done[corner] = true;
		moved[vertex] = true;
		return true;
	}

	/**
	 * Error metric vs exact square at vertex i: the absolute cosine of the corner
	 * angle (0 == perfectly square). Degenerate or non-finite edges give infinity.
	 */
	static double error(double[][] polygon, int i) {
		double[] a = polygon[(i + polygon.length - 1) % polygon.length];
		double[] vertex = polygon[i];
		double[] c = polygon[(i + 1) % polygon.length];
		double ux = a[0] - vertex[0], uy = a[1] - vertex[1];
		double vx = c[0] - vertex[0], vy = c[1] - vertex[1];
		double length = Math.hypot(ux, uy) * Math.hypot(vx, vy);
		// Zero-length or overflowing edges give infinity, so such a corner is never eligible or
		// done.
		if (length == 0 || !Double.isFinite(length)) {
			return Double.POSITIVE_INFINITY;
		}
		double dot = ux * vx + uy * vy;
		return Math.abs(dot / length);
	}

	// Projects point onto the infinite line from origin through along.
	private static void project(double[] origin, double[] along, double[] point, double[] out) {
		double lineX = along[0] - origin[0];
		double lineY = along[1] - origin[1];
		double t = ((point[0] - origin[0]) * lineX + (point[1] - origin[1]) * lineY)
				/ (lineX * lineX + lineY * lineY);
		out[0] = origin[0] + t * lineX;
		out[1] = origin[1] + t * lineY;
	}

	// Moves point to projectedFrom plus the component of point perpendicular to
	// the line projectedFrom-->origin.
	private static void perpendicular(double[] projectedFrom, double[] origin, double[] point, double[] out) {
		project(projectedFrom, origin, point, out);
		// Example: projectedFrom (0,0), origin (10,0), point (9,5) projects to (9,0), giving
		// (0,5), which is perpendicular to the line toward origin.
		out[0] = point[0] - out[0] + projectedFrom[0];
		out[1] = point[1] - out[1] + projectedFrom[1];
	}

	/**
	 * Places vertex on the circle whose diameter is the segment a-b. Degenerate
	 * cases leave the vertex unchanged.
	 */
	static void squareCorner(double[] vertex, double[] a, double[] b, double[] out) {
		double midX = 0.5 * (a[0] + b[0]);
		double midY = 0.5 * (a[1] + b[1]);
		double sideX = b[0] - a[0];
		double sideY = b[1] - a[1];
		double side = Math.sqrt(sideX * sideX + sideY * sideY);
		double radius = 0.5 * side;
		double toVertexX = vertex[0] - midX;
		double toVertexY = vertex[1] - midY;
		double distance = Math.sqrt(toVertexX * toVertexX + toVertexY * toVertexY);
		if (side == 0 || distance == 0) {
			out[0] = vertex[0];
			out[1] = vertex[1];
			return;
		}
		// Example: a (0,0), b (4,0) and vertex (2,3) give mid (2,0), radius 2, distance 3, output
		// (2,2), and the angle at (2,2) is exactly 90°.
		double scale = radius / distance;
		out[0] = midX + toVertexX * scale;
		out[1] = midY + toVertexY * scale;
	}
}
