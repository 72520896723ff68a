/*
 * Callbacks for drawing an event at a map screen point and for drawing an event's details.
 */
package org.cymetix.api.event;

import java.awt.Point;

import org.cymetix.manager.display.render2d.MapGraphics;

public interface EventRenderer {

    void render(MapGraphics graphics, Point screenpoint);

    public interface RenderEventDetailsCallBack {
        void renderEventDetails(RREvent re, MapGraphics graphics);
    }

}
