/*
 * Holds child elements and forwards every move, rotate and scale call to each child in list order.
 * When no origin is given, rotation and scaling pivot on the group's own position, which sync
 * recomputes from the children. getShadow merges the children's shadows into one Area.
 */
package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbTransient;

import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Footprint container and 3D Primitive composite.
 */
public class ElementGroup extends Element3D implements Serializable {
	/**
	 * Every transform, the shadow union and sync walk this list.
	 */
	public ArrayList<Element3D> elements = new ArrayList<Element3D>(1);
	
	@Override public String toString() {
		return "Node of " + elements.size() + " elements";
	}
	
	/**
	 * A null element is skipped, and the group is returned so calls can be chained.
	 */
	public ElementGroup add(Element3D element) {
		if (element!=null) elements.add(element);
		return this;
	}
	
	/**
	 * Only the first child is inspected, so a mixed list is classified by whatever was added
	 * first.
	 */
	@Deprecated public @JsonbTransient boolean isVoxelNode() {
		if (elements.size() > 0) {
			return elements.get(0) instanceof Footprint;
		} else return false;
	}
	@Deprecated public @JsonbTransient boolean isPolygonNode() {
		if (elements.size() > 0) {
			return elements.get(0) instanceof Primitive;
		} else return false;
	}

	@Override public void move(float dx, float dy) {
		for (Element3D e : elements) {
			e.move(dx, dy);
		}
	}
	@Override public void rotate(double deltaAngle, Element3D origin) {
		// With no origin given, children pivot on this group's dx/dy, so call sync first if those
		// should track the children.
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
	@Override public @JsonbTransient Area getShadow(double shadowOffsetX, double shadowOffsetY) {
		Area shadowArea = new Area();
		for (Element3D e : elements) {
			// Elements under 2 units tall add no shadow; nested groups filter their own children.
			if (e instanceof ElementGroup || e.sz >= 2) {
				shadowArea.add(e.getShadow(shadowOffsetX, shadowOffsetY));
			}
		}
		return shadowArea;
	}
	
	//Recalculate center and extent from the contained elements
	public final void sync() {
		this.dx = 0;
		this.dy = 0;
		this.dz = 0;
		
		//middle
		for (Element3D e : elements) {
			dx += e.dx;
			dy += e.dy;
			dz += e.dz;
		}
		// With an empty list this divides 0 by 0, leaving dx, dy and dz as NaN and the sizes at 0.
		this.dx /= (float)elements.size();
		this.dy /= (float)elements.size();
		this.dz /= (float)elements.size();
	
		this.sx = 0;
		this.sy = 0;
		this.sz = 0;
		
		//max / each corner
		for (Element3D e : elements) {
			// Each size is the largest distance from the center, not the full span; children at dx
			// 0 and 4 give center 2 and sx 2.
			this.sx = Math.max( this.sx, Math.abs(e.dx - this.dx) );
			this.sy = Math.max( this.sy, Math.abs(e.dy - this.dy) );
			this.sz = Math.max( this.sz, Math.abs(e.dz - this.dz) );
		}
	}
}
