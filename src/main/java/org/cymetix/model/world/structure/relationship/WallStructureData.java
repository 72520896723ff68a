/*
 * Holds the wall appearance of one object in one state: condition, width and height in metres, and
 * material. Width and height start as NaN and material as null until WallStructureHandler sets
 * them from proposals. Every clone path ends in cloneDeep, which builds a new instance for the
 * same object and copies each field, sharing the material reference.
 */
package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

public class WallStructureData extends WallStructure
		implements AggregateRelationship, Appearance, Appearance.HasWidthData, Appearance.HasConditionData {
	private Condition condition=Condition.NORMAL;
	/**
	 * NaN marks a value that was never set; since any comparison with NaN is false, checks must
	 * use Double.isNaN.
	 */
	private double width=Double.NaN;
	private double height=Double.NaN;
	private Material material=null;

	public WallStructureData(RRObject obj) {
		// Registers the owning object as a link as soon as the data is created.
		this.link( new Structure.Of().object(obj) );
	}

	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("""
				The default condition is 'normal'. Use this if there is no specific \
				event known that changed the condition.""")
	public Condition condition() {
		return condition;
	}
	
	public void condition(Condition inCondition) {
		condition=inCondition;
	}

	@Override
	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("m")
	@MetaDataAnnotations.WhenToUse("")
	public double width() {
		return width;
	}

	public void width(double inWidth) {
		width=inWidth;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("m")
	@MetaDataAnnotations.WhenToUse("")
	public double height() {
		return height;
	}

	public void height(double inHeight) {
		height=inHeight;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("""
				""")
	public Material material() {
		return material;
	}

	public void material(Material inMaterial) {
		material=inMaterial;
	}

	public WallStructureData clone() {
		return cloneShallow();
	}
	
	public WallStructureData cloneShallow() {
		return cloneDeep();
	}
	
	public WallStructureData cloneDeep() {
		// The copy is built from getObject, so an unresolved link makes cloning throw.
		WallStructureData copy=new WallStructureData(getObject());
		copy.condition=this.condition;
		copy.width=this.width;
		copy.height=this.height;
		copy.material=this.material;
		return copy;
	}

	@Override
	public RRObject getObject() {
		try {
			return this.getObject1();
		} catch (UnresolvedLinkException ex) {
			// An unresolved link is printed and then rethrown as a NullPointerException.
			ex.printStackTrace();
			throw new NullPointerException();
		}
	}

	@Override
	public long getCountOfObjects() {
		return 0;
	}

	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}

}
