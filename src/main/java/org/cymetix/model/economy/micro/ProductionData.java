/*
 * Holds the aggregate values for one Production: the linked land, a primary crop and an optional
 * 3D display pattern. Every copy is rebuilt from the land link, so cloning fails if that link
 * cannot be resolved.
 */
package org.cymetix.model.economy.micro;

import org.cymetix.api.agent.MetaDataAnnotations.ModelData;
import org.cymetix.api.agent.MetaDataAnnotations.Units;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

public class ProductionData extends Production implements AggregateRelationship, Appearance.HasPattern3DData
{	
	public ProductionData(RRObject land)
	{
		this.link(new Area().object(land));
	}

	/**
	 * Primary crop (model data).
	 */
	private String crop = "Corn";

	@ModelData
	@Units("")
	@WhenToUse("")
	public String crop()
	{ return this.crop; }

	public void crop(String crop)
	{ this.crop = crop; }
	
	/**
	 * The pattern for showing farmland (model data).
	 */
	private Pattern3D pattern3d = null;

	/**
	 * The pattern for showing farmland.
	 */
	@Override
	@ModelData
	@Units("")
	@WhenToUse("")
	public Pattern3D pattern3D()
	{ return this.pattern3d; }	

	/**
	 * Sets the pattern for showing farmland.
	 * @return this
	 */
	public ProductionData pattern3d(Pattern3D pattern3d)
	{
		this.pattern3d = pattern3d;
		return this;
	}
	
	/*
	 * Implementation of object interface methods begin below.
	 */
	
	@Override
	public ProductionData clone()
	{ return this.cloneShallow(); }

	@Override
	public ProductionData cloneShallow()
	{
		ProductionData d = new ProductionData(this.getObject());
		d.crop = this.crop;
		// The shallow copy shares the same Pattern3D instance, so a change made through one copy
		// shows in the other.
		d.pattern3d = this.pattern3d;
		return d;
	}

	@Override
	public ProductionData cloneDeep()
	{
		ProductionData d = cloneShallow();
		// Replaces the shared pattern with its own clone; a null pattern stays null.
		d.pattern3d = d.pattern3d == null ? null : (Pattern3D) d.pattern3d.clone();
		return d;
	}
	
	@Override
	public RRObject getObject()
	{
		// An unresolved land link is printed and turned into a NullPointerException, which also
		// aborts any clone in progress.
		try { return super.getObject1(); } catch (UnresolvedLinkException ex)
		{ ex.printStackTrace(); throw new NullPointerException(); }
	}

	/**
	 * The count is always 1, whatever the crop or pattern.
	 */
	@Override
	public long getCountOfObjects()
	{ return 1L; }

	@Override
	public AggregateRelationship clone_2()
	{ return clone(); }

}
