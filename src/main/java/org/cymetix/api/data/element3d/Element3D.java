package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbSubtype;
import jakarta.json.bind.annotation.JsonbTypeInfo;

import java.awt.geom.Area;
import java.io.Serializable;

import org.cymetix.api.data.CoordinateRelativePosition;

/**
 * 3D Element composite.
 */
@JsonbTypeInfo({
	// JSON-B writes and reads these aliases as type discriminators. A subclass missing here cannot
	// be deserialized as Element3D, and renaming an alias breaks stored JSON.
	@JsonbSubtype(alias="Element3D", type=Element3D.class),
	@JsonbSubtype(alias="Model", type=Model.class),
	@JsonbSubtype(alias="Footprint", type=Footprint.class),
	@JsonbSubtype(alias="Polygon", type=Polygon.class),
	@JsonbSubtype(alias="Square", type=Square.class),
	@JsonbSubtype(alias="Block", type=Block.class),
	@JsonbSubtype(alias="Cylinder", type=Cylinder.class),
	@JsonbSubtype(alias="Cone", type=Cone.class),
	@JsonbSubtype(alias="Circle", type=Circle.class),
	@JsonbSubtype(alias="Dome", type=Dome.class),
	@JsonbSubtype(alias="Pyramid", type=Pyramid.class),
	@JsonbSubtype(alias="Ramp", type=Ramp.class),
	@JsonbSubtype(alias="Theater", type=Theater.class),
	@JsonbSubtype(alias="Amphitheater", type=Amphitheater.class),
	@JsonbSubtype(alias="PitchedRoof", type=PitchedRoof.class),
	@JsonbSubtype(alias="Sphere", type=Sphere.class),
	@JsonbSubtype(alias="Triangle", type=Triangle.class),
	@JsonbSubtype(alias="Quad", type=Quad.class),
	@JsonbSubtype(alias="Deployment", type=Deployment.class),
	@JsonbSubtype(alias="ElementGroup", type=ElementGroup.class),
	@JsonbSubtype(alias="BlockGroup", type=BlockGroup.class),
	@JsonbSubtype(alias="EdgeGroup", type=EdgeGroup.class),
	@JsonbSubtype(alias="PrimitiveGroup", type=PrimitiveGroup.class),
	@JsonbSubtype(alias="RandomGroup", type=RandomGroup.class),
	@JsonbSubtype(alias="Space", type=Space.class)
	})
public abstract class Element3D extends CoordinateRelativePosition implements Serializable {
	// Transient index constants for the x, y and z axes; they are not serialized.
	protected final transient int x = 0;
	protected final transient int y = 1;
	protected final transient int z = 2;
	
	//size in each axis
	public float sx = 0; //can be negative
	public float sy = 0; //can be negative
	public float sz = 0; //can be negative
	
	//rotation in each axis
	public float rx = 0; //rotation around x axis
	public float ry = 0; //rotation around y axis
	public float rz = 0; //rotation around z axis
	
	//Move this element by dx, dy
	public abstract void move(float dx, float dy);
	
	//Rotate around Origin Element3D
	public abstract void rotate(double deltaAngle, Element3D origin);
	
	//Scale this element in X-axis relative origin center point
	public abstract void scaleX(float percentScale, Element3D origin);
	
	//Scale this element in Y-axis relative origin center point
	public abstract void scaleY(float percentScale, Element3D origin);
	
	//USE METHODS TO SET VALUES!!!
	public final Element3D setSize(float sx, float sy, float sz) {
		// Returns this so calls can be chained after new.
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
		return this;
	}
	public final Element3D setRotation(float rotationx, float rotationy, float rotationz) {
		this.rx = rotationx;
		this.ry = rotationy;
		this.rz = rotationz;
		return this;
	}
	
	//MATH COMMANDS
	//Set value using relative value of another element
	@Override public final void setValue(CoordinateRelativePosition copyFrom) {
		//set xyz
		setRelativePosition(copyFrom.dx, copyFrom.dy, copyFrom.dz);
		
		//This is basic Position class, don't set size or rotation data
		if (copyFrom instanceof Element3D) {
			//set sizes
			Element3D copyFromElement = (Element3D)copyFrom;
			// When copying from a plain position, only position changes and size and rotation keep
			// their old values.
			setSize(copyFromElement.sx, copyFromElement.sy, copyFromElement.sz);
			
			//set rotations
			setRotation(copyFromElement.rx, copyFromElement.ry, copyFromElement.rz);
		}
	}
	
	//Add another element to self position/size/rotation
	@Override public final Element3D add(CoordinateRelativePosition addFrom) {
		//set xyz
		setRelativePosition(dx + addFrom.dx, dy + addFrom.dy, dz + addFrom.dz);
		
		//Add definitions if not a basic Position class
		if (addFrom instanceof Element3D) {

			// Sizes and rotations are summed too. Adding another element therefore grows size and
			// turns the element, while adding a plain position only offsets it.
			Element3D addFromElement = (Element3D)addFrom;
			
			//add sizes
			setSize(sx + addFromElement.sx, sy + addFromElement.sy, sz + addFromElement.sz);
	
			//add rotations
			setRotation(rx + addFromElement.rx, ry + addFromElement.ry, rz + addFromElement.rz);
		}
		
		return this; //for daisy chaining
	}
	
	//Subtract another element from self position/size/rotation
	@Override public final Element3D subtract(CoordinateRelativePosition subtractFrom) {
		//set xyz
		setRelativePosition(dx - subtractFrom.dx, dy - subtractFrom.dy, dz - subtractFrom.dz);
		
		// Mirrors add: a plain position only shifts the element back.
		if (subtractFrom instanceof Element3D) {
			
			Element3D subtractFromElement = (Element3D)subtractFrom;
			
			//set sizes
			setSize(sx - subtractFromElement.sx, sy - subtractFromElement.sy, sz - subtractFromElement.sz);
		
			//set rotations
			setRotation(rx - subtractFromElement.rx, ry - subtractFromElement.ry, rz - subtractFromElement.rz);
		}
		
		return this; //for daisy chaining
	}
	//END MATH COMMANDS
	
	//Hit Detection
	public boolean contains(float xToTest, float yToTest) {
		// The test is in local coordinates centred on zero and ignores dx, dy and rotation.
		// Boundary points are outside. A negative size makes the range empty, so the result is
		// always false.
		return (xToTest > -sx/2 
			 && xToTest < sx/2
			 && yToTest > -sy/2
			 && yToTest < sy/2);
	}
	
	//Get Shadow area
	public Area getShadow(double shadowOffsetX, double shadowOffsetY) {
		return new Area();
	}
	
	//Text Factoid formatting for output
	@Override public String toFactoidFormat(boolean showBlankValues) {
		String s = "("  + format1.get().format(dx) + "," 
						+ format1.get().format(dy) + "," 
						+ format1.get().format(dz) + ") ";

		//Include size if any of the size values are present
		//or showBlankValues is enabled
		boolean includedSizing = false;
		// The size group is left out when all three sizes are zero, unless blank values are
		// requested.
		if (showBlankValues || sx!=0 || sy!=0 || sz!=0) {
			s+= "("  + format1.get().format(sx) + "," 
					+ format1.get().format(sy) + "," 
					+ format1.get().format(sz) + ") ";
			includedSizing = true;
		}
		//Include rotation if any of the rotation values are present
		//or showBlankValues is enabled
		if (showBlankValues || rx!=0 || ry!=0 || rz!=0) {
			//if no sizing was included in output, add (+0,+0,+0) to compensate
			if (!includedSizing) {
				// Keeps rotation in the third group so a reader can tell rotation from size by
				// position.
				s+= "(+0,+0,+0) ";
			}
			s+= "("  + format1.get().format(rx) + "," 
					+ format1.get().format(ry) + "," 
					+ format1.get().format(rz) + ") "; 
		}
		
		return s;
	}
	// Short form that omits all-zero size and rotation groups.
	public final String toFactoidFormat() {
		return toFactoidFormat(false);
	}
}
