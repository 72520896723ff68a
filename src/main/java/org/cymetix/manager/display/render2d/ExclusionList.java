package org.cymetix.manager.display.render2d;

import java.util.Collections;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.structure.Building;

/** 
 * Description of the affects of one or more RRObjects on the rendering
 * of other objects.
 */
public class ExclusionList {
	
	/** Explicit set of RRObjects that can be obscured */
	private List<RRObject> explicitObjects = null;
		
	/** The date of the RRObject that yielded this list */
	private CalendarDate date = null;
	
    /** Mock constructor that assumes no objects hide other objects. */
    public ExclusionList() {}

	/** 
	 * The one true constructor
	 * @param parent is the RRObject that triggers this exclusion list
	 * @param rtype represents a functional aspect of the present state
	 *        of the parent. This yields explicit objects.
	 * @param date is the present date of the parent.
	 */
	public ExclusionList(RRObject parent, Class<? extends Relationship> rtype,
			             CalendarDate date) {
	    // The date is set before the lookup, so it is non-null even when the lookup fails.
	    this.date = date;
	    State s = parent.stateOn(date);
	    try {	        
    		// Only Structures relationships that resolve in the current world count.
    		explicitObjects = s.relationships()
                .byType(Structures.class)
                .skipUnresolved(Directory.getCurrentWorld())
                .objectList()
            ;
	    } catch (Exception e) {
	        // Any failure leaves an empty list, so intersects then always returns false.
	        explicitObjects = Collections.EMPTY_LIST;
	    }
	}
	
	/**
	 * @return the current date. When null, this instance is empty
	 *         and will have no effect on rendering.
	 */
	public CalendarDate getDate() { return date; }
	/**
	 * @return the list of RRObjects that may be obscured by the
	 *         parent.
	 */
	public List<RRObject> getExplicitObjects() { return explicitObjects; }
	
	/** @return true if potentially hidden objects are under c. */
	public boolean intersects(Coordinate c) {
		return intersects(c.latitude, c.longitude);
	}
		
	/** @return true if potentially hidden objects are under (lat, lon). */
	public boolean intersects(double latitude, double longtude) {
		// A list from the no-argument constructor never intersects.
		if (explicitObjects == null) {
			return false;
		}
		double adjustment = 1.0;
		double proximityThresholdInRadians
			= 1.2566370614359172 / PlanetMap.EARTH.getCircumferenceAtEquator();
		for (RRObject object : explicitObjects) {
			// # IMPROVEMENT: Object-specific dimensions.
			//  This gets ugly for difficult objects (ie, spheres). 
			if (object.type() == Building.TYPE) {
				// The building's position is taken on this list's date, not the caller's.
				Coordinate c1 = object.stateOn(date).coordinate();
				double distInRadians = Projection.Equirectangular.getDistanceAsRadians(c1, latitude, longtude);
				// With adjustment at 1.0, the threshold applies unchanged.
				if (distInRadians < (proximityThresholdInRadians / adjustment))
					return true;
			}
		}
		return false;
	}
}
