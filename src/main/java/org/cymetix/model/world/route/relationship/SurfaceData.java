/*
 * Holds one road's surface condition, width and material as an aggregate relationship, linked to
 * the road through `Surface.OfRoad`.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * The SurfaceData relationship is an aggregate relationship on a road
 * describing the surface of that road.
 * It has a condition, a width and a material.
 */
public class SurfaceData extends Surface implements AggregateRelationship,
    Appearance,
    Appearance.HasWidthData,
    Appearance.HasConditionData
{
    private Condition condition      = Condition.NORMAL;
    /**
     * `NaN` stands until a width is set, either through a proposal or by interpolation from a
     * neighbouring state.
     */
    private double width             = Double.NaN;
    private Material material       = null;
    
    /**
     * Links the object as a road. `Surface.OfRoad` allows only `Road` objects.
     */
    public SurfaceData(RRObject object)
    {
        super.link(new Surface.OfRoad().object(object));
    }

    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.WhenToUse("The default condition is 'normal'. Use this if there is no specific event " +
        "known that changed the condition.")
    public Condition condition()
    {
        return this.condition;
    }
    
    public void condition(final Condition condition)
    {
        this.condition = condition;
    }

    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Featured
    @MetaDataAnnotations.Units("m")
    @MetaDataAnnotations.WhenToUse("The default width of a road is 8m. Residential streets are 6m, " +
        "primary roads are 10m, and major highways are 16m.")
    @MetaDataAnnotations.EditFirst
    public double width()
    {
        return this.width;
    }
    
    public void width(final double width)
    {
        this.width = width;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.WhenToUse("")
    public Material material()
    {
        return this.material;
    }

    public void material(final Material material)
    {
        this.material = material;
    }
    
    @Override
    public SurfaceData clone()
    {
        // `clone` and `cloneShallow` both end in `cloneDeep`, so all three return the same kind of
        // copy. That copy shares the `material` reference.
        return this.cloneShallow();
    }
    
    @Override
    public SurfaceData cloneShallow()
    {
        return this.cloneDeep();
    }
    
    @Override
    public SurfaceData cloneDeep()
    {
        final SurfaceData copy = new SurfaceData(this.getObject());
        copy.condition = this.condition;
        copy.width = this.width;
        copy.material = this.material;
        
        return copy;
    }
    
    @Override
    public RRObject getObject()
    {
        try
        {
            // An unresolved link prints its stack trace and is rethrown as a
            // `NullPointerException`, so callers never receive null from this method.
            return super.getObject1();
        }
        catch(UnresolvedLinkException ex)
        {
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    @Override
    public long getCountOfObjects()
    {
        // Always zero, since a surface counts no objects.
        return 0L;
    }
    
    @Override
    public AggregateRelationship clone_2()
    {
        return this.clone();
    }
}
