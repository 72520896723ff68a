package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.json.bind.annotation.JsonbTransient;
import jakarta.json.bind.annotation.JsonbTypeSerializer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

import org.cymetix.kernal.io.convert.TwoDecimalDoubleArraySerializer;

/**
 * Two-dimensional footprint element described by a list of points.
 */
public abstract class Footprint extends Element3D {
	//calculate area from represented points in inheriting methods
	public abstract @JsonbProperty("points")
			@JsonbTypeSerializer(TwoDecimalDoubleArraySerializer.class)
			double[][] points();
	
	protected @JsonbTransient double[][] toPoints(Shape s) {
		// A null shape gives null rather than an empty array.
		if (s==null) return null;
		
		//create affine transform, rotating around this element's position
		AffineTransform t = new AffineTransform();
		// Rotates by rx radians about this element's own position.
		if (rx != 0) t.rotate(rx, dx, dy);
			
		//iterate flattened path
		PathIterator pi = s.getPathIterator(t, 2);
			
		// Six floats is the buffer size PathIterator.currentSegment needs. The flattened iterator,
		// with flatness 2, replaces curves with lines.
		float[] point_in_meters = new float[6];
		ArrayList<double[]> points = new ArrayList<double[]>();
			
		while (!pi.isDone()) {
			int move = pi.currentSegment(point_in_meters);
			// Only move-to (0) and line-to (1) points are kept. Close segments add no point, so
			// the first point is not repeated at the end.
			if (move==0 || move==1) {
				points.add(new double[] {point_in_meters[0], point_in_meters[1]});
			}
			pi.next();
		}
			
		//convert to array
		double[][] pointArray = new double[points.size()][2];
		for (int i=0; i < pointArray.length; i++) {
			pointArray[i][0] = points.get(i)[0]; //x
			pointArray[i][1] = points.get(i)[1]; //y
		}
			
		return pointArray;
	}
	
	//Ignoring height value, move relative center point to new coordinate
	@Override public void move(float dx, float dy) {
		// Height dz is left unchanged.
		this.dx += dx;
		this.dy += dy;
	}
	//Rotation primitive around origin
	@Override public void rotate(double deltaAngle, Element3D origin) {
		// rx always changes, but the position orbits only when an origin is given.
		rx += deltaAngle;
		if (origin != null) {
			float ddx = dx - origin.dx;
			float ddy = dy - origin.dy;
			dx = (float)( (ddx) * Math.cos(deltaAngle) - (ddy) * Math.sin(deltaAngle) ) + origin.dx;
			dy = (float)( (ddy) * Math.cos(deltaAngle) + (ddx) * Math.sin(deltaAngle) ) + origin.dy;
		}
	}
	
	//Scale this element in X-axis relative origin center point
	@Override public void scaleX(float percentScale, Element3D origin) {
		// Scales both the size and the distance from the origin, so children stay in proportion.
		sx *= percentScale;
		if (origin != null) dx = (dx - origin.dx) * percentScale + origin.dx;
	}
	//Scale this element in Y-axis relative origin center point
	@Override public void scaleY(float percentScale, Element3D origin) {
		sy *= percentScale;
		if (origin != null) dy = (dy - origin.dy) * percentScale + origin.dy;
	}
}
