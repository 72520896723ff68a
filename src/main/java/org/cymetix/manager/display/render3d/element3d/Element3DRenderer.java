/*
 * Base for renderers that turn one Element3D subtype, under given external conditions, into a
 * JavaFX Group.
 */
package org.cymetix.manager.display.render3d.element3d;

import javafx.scene.Group;

import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;

public abstract class Element3DRenderer<E extends Element3D> {
	
	public abstract Group render(E element, ExternalConditions conditions);

}
