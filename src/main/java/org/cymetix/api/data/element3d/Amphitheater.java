package org.cymetix.api.data.element3d;

/**
 * A 32-sided full Theater.
 */
public class Amphitheater extends Theater
{
	public Amphitheater() {
		// A full circle of 2π radians split into 32 sides.
		super(2d * Math.PI, 32);
	}
}
