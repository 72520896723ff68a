package org.cymetix.manager.display.render2d;

import java.awt.Point;
import java.util.Random;

import org.cymetix.api.data.Location;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;

/**
 * This interface is used for objects that are neither Structures (drawn
 * in the context of an Event) nor known Native Objects (drawn in the
 * context of a Rendered3DObject). Sort of like a cloud. 
 * 
 */
public interface InferredObjectRenderer {
	
    /**
     * @param type is the RRObject type to be rendered.
     * @param subType is the RRObject subtype
     * @param location is the map location of the object
     * @param size is the object's mean diameter
     * @param isSelected indicates if the mouse selected this rendering
     * @param r is used for pseudorandom drawing
     * @param exclusion effectively describes one or more ObjectRenderers that should be omitted from rendering altogether.
     * @param map represents the Display and provides all rendering facilities.
     */
    public void renderInferredObject(RRObjectType type, RRObjectSubType subType, 
            Location location, double size, boolean isSelected, 
            Random r, ExclusionList exclusion, MapGraphics map);

    /**
     * @param type is the RRObject type to be rendered.
     * @param subType is the RRObject subtype
     * @param location is the screen location of the object
     * @param size is the object's mean diameter
     * @param isSelected indicates if the mouse selected this rendering
     * @param r is used for pseudorandom drawing
     * @param exclusion effectively describes one or more ObjectRenderers that should be omitted from rendering altogether.
     * @param map represents the Display and provides all rendering facilities.
     */
    public void renderInferredObject(RRObjectType type, RRObjectSubType subType, 
            Point location, double size, boolean isSelected, 
            Random r, ExclusionList exclusion, MapGraphics map);
    
}
