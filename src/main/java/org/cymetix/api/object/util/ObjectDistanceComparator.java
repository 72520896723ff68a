/*
 * Orders objects by how far their position on one fixed date lies from one fixed center, nearest
 * first, using the equirectangular projection's distance in radians. The center and date are set
 * once in the constructor and shared by every comparison.
 */
package org.cymetix.api.object.util;

import java.util.Comparator;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;

public class ObjectDistanceComparator implements Comparator<RRObject> {
	Coordinate center;
	CalendarDate viewdate;
	
	public ObjectDistanceComparator(Coordinate center, CalendarDate viewdate) {
		this.center = center;
		this.viewdate = viewdate;
	}

	@Override
	public int compare(RRObject o1, RRObject o2) {
		// compare the distances of both objects' positions on viewdate from the center
		return Double.compare(
				Projection.Equirectangular.getDistanceAsRadians(this.center, o1.stateOn(this.viewdate).coordinate()),
				Projection.Equirectangular.getDistanceAsRadians(this.center, o2.stateOn(this.viewdate).coordinate())
		);
	}
}
