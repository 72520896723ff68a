package org.cymetix.model.world.location.relationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * Represents the area of effect of something, something's control over something, or something's
 * home.
 * <p>
 * Once constructed you cannot change the containing associating RRObject.
 * 
 */
public class TerritoryData extends Territory implements AggregateRelationship, org.cymetix.api.data.Location {

	/** 
	 * The territory has one primary region with potentially many subregions. For instance if the
	 * territory is a nation with island territories, using the main region will ensure that the
	 * primary part of the territory is represented within the basic view.
	 */
	private Region mainRegion = null;
	
	/**
	 * The main region plus any other aggregated regions that represent the total border.
	 */
	private final List<Region> regions = new ArrayList<>();
	
	/**
	 * Re-calculating the optimal label location is a somewhat expensive operation. As an optimization,
	 * this variable caches the result from the previous calculation. This value is only
	 * re-calculated if the main region vertex count is different than the
	 * optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation variable.
	 */
	private transient Coordinate optimalLabelLocation = null;
	/**
	 * The number of vertices in the main region at the time of the last optimal label location
	 * calculation. Once the value changes (i.e. via an edit) the new value needs to be
	 * recalculated. THIS CACHING CALCULATION ASSUMES THE MAIN REGION IS NEVER CHANGED
	 * TO A SAME-SIZED REGION. 
	 */
	private transient int optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation = 0;

	/**
	 * @param object The owning object.
	 */
	public TerritoryData(RRObject object) {
		// Only the owner link is set here: mainRegion stays null and regions stays empty, so
		// getCenter() returns Coordinate.NOWHERE and isEmpty() is true until regions are set.
		link(new Of().object(object));
	}
	
	/**
	 * @param link The link to the owning object.
	 */
	protected TerritoryData(Of link) {
		// Used by cloneShallow() and cloneDeep() so the copy shares the same owner link rather
		// than building a new one.
		link(link);
	}
	
	/**
	 * It does not clone or modify the input objects.
	 * 
	 * @param object
	 * @param mainRegion
	 */
	public TerritoryData(RRObject object, Region mainRegion) {
		link(new Of().object(object));
		setMainRegion(mainRegion);
		// Added directly, with no duplicate check, because the list is still empty at this point.
		this.regions.add(mainRegion);
	}
	
	/**
	 * The first provided region becomes the main region.
	 * It does not clone or modify the input objects.
	 * 
	 * @param object
	 * @param regions
	 */
	public TerritoryData(RRObject object, Iterable<? extends Region> regions) {
		link(new Of().object(object));
		// An empty iterable throws NoSuchElementException here. The first element is then added
		// again by addRegions, so the main region is always in the list too.
		setMainRegion(regions.iterator().next());
		this.addRegions(regions);
	}
	
	/**
	 * @return The main region. The same returned region is returned until the main region
	 * is explicitly changed by methods such as setRegions().
	 */
	public final Region getMainRegion() {
		return this.mainRegion;
	}
	/**
	 * @param r The primary represented region, for mapping applications, etc.
	 */
	private void setMainRegion(Region r) {
		if (r == null) {
			throw new IllegalArgumentException("Main region can not be null.");
		}
		this.mainRegion = r;
	}
	/**
	 * @return True if the territory has multiple regions. False indicates that it contains only its main region. 
	 */
	public final boolean hasMultipleRegions() {
		return this.regions.size() > 1;
	}
	/**
	 * @return An unmodifiable view of the regions list.
	 * @see #addRegion(Region)
	 */
	public final List<Region> regions() {
		return Collections.unmodifiableList(this.regions);
	}
	/**
	 * @param r A new region to add, potentially not the primary (main) region.
	 */
	public final void addRegion(Region r) {
		if (r == null) {
			throw new IllegalArgumentException("Can not add a null region.");
		}
		// Regions already present (by equals) are ignored, and the label cache is left untouched.
		if (this.regions.contains(r)) {
			return;
		}
		this.regions.add(r);
		// A new region clears the cached label location so the next call recalculates it.
		this.optimalLabelLocation = null;
	}
	/**
	 * @see #addRegion(Region)
	 * @param newRegions New regions to add, potentially not the primary (main) region. The collection
	 * can include the main region.
	 */
	public final void addRegions(Iterable<? extends Region> newRegions) {
		if (newRegions == null) {
			throw new IllegalArgumentException("Can not add a null region.");
		}
		Iterator<? extends Region> i = newRegions.iterator();
		while (i.hasNext()) {
			this.addRegion(i.next());
		}
		this.optimalLabelLocation = null;
	}
	/**
	 * Sets the aggregate regions. First, code sets the main region to the first member
	 * of the newRegions iterable, and then adds all regions to the region list. This
	 * is equivalent to clearing and adding one region at a time using
	 * addRegion().
	 * 
	 * @param newRegions Regions to set
	 */
	public final void setRegions(Iterable<? extends Region> newRegions) {
		if (newRegions == null) {
			throw new IllegalArgumentException("Can not add a null region.");
		}
		this.regions.clear();
		// The main region is set before the list is refilled. The iterable is walked twice, so it
		// must return the same elements each time. An empty iterable throws NoSuchElementException
		// after the list has already been cleared.
		setMainRegion(newRegions.iterator().next());
		Iterator<? extends Region> i = newRegions.iterator();
		while (i.hasNext()) {
			this.addRegion(i.next());
		}
		this.optimalLabelLocation = null;
	}
	/**
	 * @param r A region to remove, potentially not the primary (main) region.
	 */
	public final void removeRegion(Region r) {
		this.regions.remove(r);
		this.optimalLabelLocation = null;
	}



	/**
	 * @return The total count of border coordinates used by all regions of this territory.
	 */
	public final int getNumberOfBorderCoordinates() {
		if (this.regions == null || this.regions.isEmpty()) {
			return 0;
		}
		int count = 0;
		for (Region r: this.regions) {
			// Null entries count as zero coordinates.
			count += r == null ? 0 : r.getNumberOfBorderCoordinates();
		}
		return count;
	}
	
	@Override
	public Coordinate getCenter() throws IllegalStateException {
		if (this.mainRegion == null || this.mainRegion.getNumberOfBorderCoordinates() == 0) {
			return Coordinate.NOWHERE;
		}
		// We use the main region center because the secondary aggregated regions could be arbitrarily far away.		
		return this.mainRegion.getCenter();
	}
	/**
	 * Obtains the optimal location at which to place a label.
	 * <p>
	 * <b>Note for developers:</b> This method is computationally expensive. It
	 * implements optimizations to call faster for a region that has already been
	 * previously interrogated, however the very first caller will incur the penalty.
	 * See the private members of this class.
	 */
	public Coordinate getOptimalLabelLocation() throws IllegalStateException {
		/*
		 * Return the old result unless the main region has changed
		 * (detectable by a number-of-vertices change).
		 */
		if (this.optimalLabelLocation != null && this.optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation == this.mainRegion.getNumberOfBorderCoordinates()) {
			// The cache is valid only while the main region's vertex count matches the count
			// stored when it was computed.
			return this.optimalLabelLocation;
		}
		
		// Use the center of the major region's boundary for performance.
		if (this.mainRegion == null || this.mainRegion.getNumberOfBorderCoordinates() == 0) {
			return Coordinate.NOWHERE;
		}
		// A single-vertex region has no area, so its one vertex is the label position.
		if (this.mainRegion.getNumberOfBorderCoordinates() == 1) {
			return this.mainRegion.getBorderCoordinate(0);
		}
		// For a concave region the centre can lie outside the border, which the next test catches.
		Coordinate optimalLocation = this.mainRegion.getCenter();
		// If the region is concave, then try to improve the position.
		// Test the new positions against the concavity.
		if (!this.mainRegion.contains(optimalLocation)) {			
			
			ArrayList<Coordinate> candidates = new ArrayList<>();
			
			// Create points halfway between the center and each vertex and test for legality.
			for (Coordinate test: this.mainRegion.getBorderAsCoordinates()) {
				// Midpoint between the centre and a vertex, e.g. centre (10, 20) and vertex (12,
				// 24) give (11, 22).
				Coordinate c = new Coordinate((test.latitude + optimalLocation.latitude) / 2, (test.longitude + optimalLocation.longitude) / 2);
				if (this.mainRegion.contains(c)) {
					candidates.add(c);
				}
			}
			
			// Select the point that has the shortest combined distance to all vertices.
			double bestCandidate_dist = 1E200;
			Coordinate bestCandidate = null;
			
			// Each candidate is scored by summed planar latitude/longitude distance to every
			// vertex, not by distance on the sphere.
			for (Coordinate test: candidates) {
				double test_dist = 0;
				for (Coordinate c: this.mainRegion.getBorderAsCoordinates()) {
					test_dist += Math.sqrt(
							Math.pow(test.latitude - c.latitude, 2) + 
							Math.pow(test.longitude - c.longitude, 2));
				}
				// With "<=", a tie goes to the later candidate.
				if (test_dist <= bestCandidate_dist) {
					bestCandidate_dist = test_dist;
					bestCandidate = test;
				}
			}
			// Reassign the optimal location to the best candidate location.
			if (bestCandidate != null) {
				optimalLocation = bestCandidate;
			}
		}
		
		// Cache the result for next time.
		this.optimalLabelLocation = optimalLocation;
		// Stores the vertex count that the cache check compares against.
		this.optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation = this.mainRegion.getNumberOfBorderCoordinates();
		
		return optimalLocation;
	}
	@Override
	public CoordinateBounds getBounds() {
		if (this.mainRegion == null || this.mainRegion.getBounds() == null) {
			return null;
		}
		// The bounds start from the main region's bounds and are built together with every region
		// in the list.
		return new CoordinateBounds(this.mainRegion.getBounds(), this.regions);
	}

	/**
	 * @return True if the aggregated regions contain the coordinate, or if a region's center
	 * lies within the uncertainty radius of the coordinate.
	 */
	public boolean contains(Coordinate c) {
		// Every region is tested, not only the main one, and the first match ends the search.
		for (Region r: this.regions) {
			if (r.contains(c)) {
				return true;
			}
			// c.uncertainty is compared with a distance in radians, so it must be in radians too.
			// A zero uncertainty skips this test.
			if (c.uncertainty > 0 && Projection.Equirectangular.getDistanceAsRadians(c, r.getCenter()) < c.uncertainty) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares two groups of regions and detects if any regions intersect any
	 * other regions from the sets of regions. Note that this comparison does not
	 * use only the main regions.
	 * <p>
	 * It does not merge regions or perform any other transformation, merely a
	 * crude NxM comparison of intersectivity.
	 * 
	 * @param other Another territory data object to compare against this territory
	 * data object.
	 * @return True if any combination of region comparisons resulted in an intersection.
	 */
	public boolean intersects(TerritoryData other) {
		for (Region this_r: this.regions) {
			for (Region other_r: other.regions) {
				// Stops at the first intersecting pair. If either territory has no regions, the
				// result is false.
				if (this_r.intersects(other_r)) {
					return true;
				}
			}			
		}
		return false;
	}
	
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("km squared")
	@MetaDataAnnotations.Important
	@MetaDataAnnotations.WhenToUse("")
	public double area() {
		double area = 0.0;
		for (Region r: this.regions) {
			area += r.getArea();
		}
		return area;
	}
	
	@Override
	public TerritoryData clone() {
		return cloneDeep();
	}
	@Override
	public TerritoryData cloneShallow() {
		TerritoryData d = new TerritoryData((Of) this.getRelationshipLink1());
		// Each region is turned into a fixed region. The shallow copy does not clone the regions
		// before this.
		this.regions.forEach((r) -> d.regions.add(r.toFixedRegion()));
		// The main region is taken as the first list entry. It stays null when there are no
		// regions.
		d.mainRegion = d.regions.isEmpty() ? null : d.regions.get(0).toFixedRegion();
		// The label cache is copied along with the regions, so a matching vertex count lets the
		// copy skip recalculation.
		d.optimalLabelLocation = this.optimalLabelLocation;
		d.optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation = this.optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation;
		return d;
	}
	@Override
	public TerritoryData cloneDeep() {
		TerritoryData d = new TerritoryData((Of) this.getRelationshipLink1());
		// Each region is cloned before it is turned into a fixed region.
		this.regions.forEach((r) -> d.regions.add(((Region) r.clone()).toFixedRegion()));
		d.mainRegion = d.regions.isEmpty() ? null : d.regions.get(0).toFixedRegion();
		d.optimalLabelLocation = this.optimalLabelLocation;
		d.optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation = this.optimalLabelLocation_mainRegionVerticesAtTimeOfCalculation;
		return d;
	}
	
	@Override
	public RRObject getObject() {
		try {
			return this.getObject1();
		} catch (UnresolvedLinkException ex) {
			// Print the stack trace and fail with a NullPointerException.
			ex.printStackTrace();
			// An unresolved owner link is printed and then reported as a NullPointerException, not
			// as UnresolvedLinkException.
			throw new NullPointerException();
		}
	}
	
	@Override
	public Fidelity fidelity() {
		// A fully explicit border with three or fewer coordinates in total, across all regions, is
		// reported as partially interpolated.
		if (super.fidelity() == Fidelity.FULLY_EXPLICIT && this.getNumberOfBorderCoordinates() <= 3) {
			return Fidelity.PARTIALLY_INTERPOLATED;
		}
		return super.fidelity();
	}
	
	@Override
	public boolean isEmpty() {
		// Only the main region is checked. Other regions do not make the territory non-empty.
		return this.getMainRegion() == null || this.getMainRegion().getNumberOfBorderCoordinates() == 0;
	}
	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("km squared")
	public long getCountOfObjects() {
		// Truncates the area to whole square kilometres, e.g. 12.9 becomes 12.
		return (long) this.area();
	}
	@Override
	public AggregateRelationship clone_2() {
		return this.clone();
	}
}
