package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbTransient;

import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * Group of virtual building footprints placed along the legs of a route.
 */
public class EdgeGroup extends AggregateGroup implements Serializable {
	
	//TODO: revise using exterior or interior wall locations
	//TODO: add ceiling types, materials, colors properties, wall decals
	
	private static final float defaultBuildingFacadeWidth = 10f; //Default building facade width
	/**
	 * Facades are spaced one width plus one gap apart, so 12 m per step. Starting at 5 m along a
	 * 40 m leg gives facades at 5, 17 and 29 m, because 29 + 10 < 40 but 41 + 10 is not.
	 */
	private static final float defaultBuildingGap = 2.0f; //Gap between building facades
	/**
	 * Depth is width times this ratio: 10 × 2 = 20 m, so each footprint is 10 by 20.
	 */
	private static final float defaultBuildingDepthRatio = 2f; //Building depth ratio to width unit
	private static final float defaultBuildingSidewalk = 2.0f; //Sidewalk area, no buildings within distance from route edge

	//the source route of this group
	private final @JsonbTransient RouteData linkedRouteData;
	
	public ArrayList<Element3D> virtualbuildings = new ArrayList<Element3D>(); //list of buildings inclusive
	@JsonbTransient public ArrayList<Coordinate> virtualbuildinglocations = new ArrayList<Coordinate>(); //list of facade locations
	
	//default constructor which creates new group without route information
	public EdgeGroup() {
		super();
		this.linkedRouteData = null;
	}
	
	//Constructor which creates new group, placing buildings along the
	//route of the given route data
	public EdgeGroup(CalendarDate date, RouteData rd) {
		super();
		linkedRouteData = rd;
		// With no route the group keeps both lists empty, and instances() returns 0.
		if (linkedRouteData == null || linkedRouteData.isEmpty() || linkedRouteData.route() == null) return;
		
		Path r = linkedRouteData.route();
		
		@SuppressWarnings("unused")
		CoordinateRelativePosition p = new CoordinateRelativePosition();
		
		// Walks each pair of consecutive coordinates. A route with fewer than two coordinates
		// yields no buildings.
		for (int i=0; i < r.getNumberOfCoordinates() - 1; i++) {
			Coordinate c0 = r.getCoordinate(i);
			Coordinate c1 = r.getCoordinate(i+1);
			
			//Compute distance between current and next
			double dist = Projection.Mercator.getDistanceInM(c0, c1);
			// The heading comes from raw latitude and longitude differences, not from projected
			// metres. It serves as both the facade offset direction and the footprint rotation.
			double angle = Math.atan2(-c0.latitude + c1.latitude, c0.longitude - c1.longitude);
			
			//Iterate along that distance for interval width starting at first route section
			for (float j = 5f; j + defaultBuildingFacadeWidth < dist; j+=defaultBuildingFacadeWidth + defaultBuildingGap) {
				
				//Make facade coordinate from current point to next
				Coordinate c_facade = new Coordinate(c0.latitude  * (1-j/dist) + c1.latitude * (0 + j/dist),
						  		 						   c0.longitude * (1-j/dist) + c1.longitude* (0 + j/dist));
				
				//Get relative coordinate position from route
				CoordinateRelativePosition position = Projection.Mercator.getDistanceAsCoordinateRelativePosition(c_facade, r.getCoordinate(0));
				
				//Offset center position of facade away from the route by sin/cos theta
				position.dx += (defaultBuildingFacadeWidth + defaultBuildingGap) * Math.sin(angle);
				// Positions are relative to the route's first coordinate. The offset length is
				// always 12 m whatever the angle, since sin² + cos² = 1.
				position.dy -= (defaultBuildingFacadeWidth + defaultBuildingGap) * Math.cos(angle);
				
				//SQUARE FOOTPRINT
				Element3D Building = new Square()
						.add(position) //relative position from route
						.setSize(defaultBuildingFacadeWidth, defaultBuildingFacadeWidth*defaultBuildingDepthRatio, 0) //size by width/depth/height
						.setRotation((float)angle, 0, 0); //rotation transform
				
				//Check that the new building isn't intersecting with any of the prior few buildings

				boolean overlapsWithPriorBuilding = false;
				// Only the last four and the first four accepted buildings are compared, so
				// overlaps with buildings in between go unchecked.
				int howManychecks = 4;
				
				// The backward check runs only in the first third or first 50 m of a leg. While
				// four or fewer buildings exist nothing is checked, so the first four are always
				// kept. The casts require virtualbuildings to hold only Square.
				if ((j < dist * 0.33 || j < 50) && virtualbuildings.size() > howManychecks) 
					for (int i_goback = 1; i_goback <= howManychecks; i_goback++) {
						if (intersectsXY(	(Square)virtualbuildings.get(virtualbuildings.size() - i_goback), 
											(Square) Building)) 
							overlapsWithPriorBuilding = true;
					}
				
				//if we are more than 80% into the leg or have more than 50m remaining until its end,
				//check the first "howManychecks" buildings
				if ((j > dist * 0.8  || (dist - j > 50)) && virtualbuildings.size() > howManychecks) 
					for (int i_gotostart = 0; i_gotostart < howManychecks; i_gotostart++) {
						// Compares against the first four buildings of the whole group, not of
						// this leg.
						if (intersectsXY(	(Square)virtualbuildings.get(0 + i_gotostart), 
											(Square)Building)) 
							overlapsWithPriorBuilding = true;
						
					}

				//Add the building if no intersection/overlap
				if (!overlapsWithPriorBuilding) {
					// Both lists grow together, so index i of one matches index i of the other.
					virtualbuildings.add(Building);
					virtualbuildinglocations.add(c_facade);
				}
			}
		}
	}
	
	public RouteData route() {
		return linkedRouteData;
	}
	
	//INSTANCING
	@Override public int instances() {
		// Counts only route-generated buildings; elements added through add() are not instances.
		return virtualbuildings.size();
	}
	@Override public CoordinateRelativePosition location(int instanceid, CoordinateRelativePosition position) {
		// Returns the given position unchanged, whatever the instance id.
		return position; //TODO: location generator for route buildings
	}
	@Override public Optional<Element3D> element(int instanceid) {
		// Ids outside 0 to instances() - 1 throw IndexOutOfBoundsException.
		return Optional.of(virtualbuildings.get(instanceid));
	}
	//END
	
	//Text output
	@Override public String toString() {
		// Being empty, the factoid output starts with a single space.
		return "";
	}
	@Override public String toFactoidFormat(boolean showBlankValues) {
		return "%s %s".formatted(toString(), super.toFactoidFormat(showBlankValues));
	}
	
	@Override public EdgeGroup add(Element3D element) {
		// Stores into elements, not virtualbuildings. move, rotate, scale and getShadow act only
		// on elements, so generated buildings are never transformed.
		if (element!=null) elements.add(element);
		return this;
	}

	@Override public void move(float dx, float dy) {
		for (Element3D e : elements) {
			e.move(dx, dy);
		}
	}
	@Override public void rotate(double deltaAngle, Element3D origin) {
		// A null origin rotates about the group's own position.
		if (origin==null) origin = this;
		for (Element3D e : elements) {
			e.rotate(deltaAngle, origin);
		}
	}
	@Override public void scaleX(float percentScale, Element3D origin) {
		if (origin==null) origin = this;
		for (Element3D e : elements) {
			e.scaleX(percentScale, origin);
		}
	}
	@Override public void scaleY(float percentScale, Element3D origin) {
		if (origin==null) origin = this;
		for (Element3D e : elements) {
			e.scaleY(percentScale, origin);
		}
	}
	@Override public Area getShadow(double shadowOffsetX, double shadowOffsetY) {
		Area shadowArea = new Area();
		for (Element3D e : elements) {
			// Only elements at least 2 units tall cast a shadow.
			if (e.sz >= 2) {
				shadowArea.add(e.getShadow(shadowOffsetX, shadowOffsetY));
			}
		}
		return shadowArea;
	}
	
	/**
	 * Separating axis test on the XY plane using dx/dy as centres, sx/sy as full sizes and rx as
	 * the angle. Touching edges count as intersecting, because separation needs a strictly larger
	 * distance.
	 */
	private static final boolean intersectsXY(Square a, Square b) {

		// returns true if the square intersects with q.
		
		//SAT method:
		//Determine local axes for both objects
			/*
		     * AxisUx is given by { cos(rx), sin(rx) }
		     *
		     * AxisUy is given by { -sin(rx), cos(rx) }
		     */
		
		// Half-extents
		final double ahx = 0.5 * a.sx,  ahy = 0.5 * a.sy;
		// sx and sy are full sizes, so a 10 by 20 footprint has half-extents 5 and 10.
		final double bhx = 0.5 * b.sx,  bhy = 0.5 * b.sy;
		
		// Local axes
		final double ac = Math.cos(a.rx), as = Math.sin(a.rx);
		// rx is treated as an in-plane angle in radians.
		final double aUxX = ac,   aUxY = as;    // Ux = (cos, sin)
		final double aUyX = -as,  aUyY = ac;    // Uy = (-sin, cos)
		
		final double bc = Math.cos(b.rx), bs = Math.sin(b.rx);
		final double bUxX = bc,   bUxY = bs;    // Ux = (cos, sin)
		final double bUyX = -bs,  bUyY = bc;    // Uy = (-sin, cos)
		
		// Distance vector (center A -> center B)
		final double dx = b.dx - a.dx;
		// Only the centre difference matters; absolute positions cancel out.
		final double dy = b.dy - a.dy;
		
		//Determine if there is an axis that separates completely
		// 1: A axis Ux, check projections on L with rA, rB
		// 2: A axis Uy
		// 3: B axis Ux
		// 4: B axis Uy

		// 1: A axis Ux, L = (aUxX, aUxY)
		if (isSeparated(dx, dy,
		             aUxX, aUxY, 
		             ahx, ahy,
		             aUxX, aUxY, aUyX, aUyY,
		             bhx, bhy,
		             bUxX, bUxY, bUyX, bUyY)) 
		{
		    //collision not happening
		    return false;
		}
		
		// 2: A axis Uy, L = (aUyX, aUyY)
		if (isSeparated(dx, dy,
		             aUyX, aUyY, 
		             ahx, ahy,
		             aUxX, aUxY, aUyX, aUyY,
		             bhx, bhy,
		             bUxX, bUxY, bUyX, bUyY)) 
		{
		    //collision not happening
		    return false;
		}
		
		// 3: B axis Ux, L = (bUxX, bUxY)
		if (isSeparated(dx, dy,
		             bUxX, bUxY, 
		             ahx, ahy,
		             aUxX, aUxY, aUyX, aUyY,
		             bhx, bhy,
		             bUxX, bUxY, bUyX, bUyY)) 
		{
		    //collision not happening
		    return false;
		}
		
		// 4: B axis Uy, L = (bUyX, bUyY)
		if (isSeparated(dx, dy,
		             bUyX, bUyY, 
		             ahx, ahy,
		             aUxX, aUxY, aUyX, aUyY,
		             bhx, bhy,
		             bUxX, bUxY, bUyX, bUyY)) 
		{
		    //collision not happening
		    return false;
		}

		//no axis separated completely; collision must be happening
		return true;
	}
		
	//Performs the separating axis test for OBB vs OBB
	// Returns true if there's a gap (separation) on axis L
	private static final boolean isSeparated(
	    double  dx, double  dy,
	    // World-space separating axis L
	    double  Lx, double  Ly,
	    // A info
	    double  ahx, double  ahy,
	    double  aUxX, double  aUxY,
	    double  aUyX, double  aUyY,
	    // B info
	    double  bhx, double  bhy,
	    double  bUxX, double  bUxY,
	    double  bUyX, double  bUyY)
	{
	    // 1) Distance between centers projected onto L
	    double  dist = Math.abs(dx * Lx + dy * Ly);
	
	    // 2) Radius of A projected onto L
	    double  rA = ahx * Math.abs(aUxX * Lx + aUxY * Ly) +
	                   ahy * Math.abs(aUyX * Lx + aUyY * Ly);
	
	    // 3) Radius of B projected onto L
	    double  rB = bhx * Math.abs(bUxX * Lx + bUxY * Ly) +
	                   bhy * Math.abs(bUyX * Lx + bUyY * Ly);
	
	    // 4) Check separation
	    return dist > rA + rB;
	}
}
