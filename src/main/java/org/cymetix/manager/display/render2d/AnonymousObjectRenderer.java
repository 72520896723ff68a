package org.cymetix.manager.display.render2d;

import java.util.Random;

import org.cymetix.api.data.AnonymousObjectData;

/**
 * This interface is used for objects that are neither Structures (drawn
 * in the context of an Event) nor known Native Objects (drawn in the
 * context of a Rendered3DObject).
 */
@Deprecated
public interface AnonymousObjectRenderer {
	/**
	 * @param data is the AnonymousObjectData instance to be rendered
	 * @param isSelected indicates if the mouse selected this rendering
	 * @param r is used for pseudorandom drawing
	 * @param exclusion effectively describes one or more ObjectRenderers
	 *        that should be omitted from rendering altogether.
	 * @param map represents the Display and provides all rendering facilities.
	 */
	@Deprecated
	public void renderAnonymousObject(AnonymousObjectData data, boolean isSelected, Random r, ExclusionList exclusion, MapGraphics map);
}
