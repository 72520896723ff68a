/*
 * Describes how a model object looks as a fidelity plus optional aspects, each a nested interface
 * extending Appearance. An implementation takes on arrangement, elevation, 3D pattern, condition
 * or width by implementing the matching sub-interface. Elevation, condition and width declare
 * default values as constants, and their getters are annotated as model data, with width in
 * meters.
 */
package org.cymetix.api.data;

import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.element3d.Pattern3D;

public interface Appearance 
{
    public Fidelity fidelity();
    
    public static interface HasArrangementData extends Appearance
    {
        public long getCountOfObjects();
        
        public Pattern3D layout();
        
        /**
         * Returns a HasArrangementData rather than void, so callers should keep the returned
         * object after setting a layout.
         */
        public HasArrangementData layout(Pattern3D pattern);
        
        public List<? extends MemberTemplate> templates();
    }
    
    public static interface HasElevationData extends Appearance
    {
        public static final Elevation defaultElevation = Elevation.NORMAL;
        
        @MetaDataAnnotations.ModelData
        @MetaDataAnnotations.WhenToUse("")
        public Elevation elevation();
    }
    
    public static interface HasPattern3DData extends Appearance
    {
        @MetaDataAnnotations.ModelData
        @MetaDataAnnotations.WhenToUse("")
        public Pattern3D pattern3D();
    }
    
    public static interface HasConditionData extends Appearance
    {
        public static final Condition defaultCondition = Condition.NORMAL;
    
        @MetaDataAnnotations.ModelData
        @MetaDataAnnotations.WhenToUse("")
        public Condition condition();
    }
    
    public static interface HasWidthData extends Appearance
    {
        public static final double defaultWidthInMeters = 10d;
    
        @MetaDataAnnotations.ModelData
        @MetaDataAnnotations.Units("m")
        @MetaDataAnnotations.WhenToUse("")
        public double width();
    }
}
