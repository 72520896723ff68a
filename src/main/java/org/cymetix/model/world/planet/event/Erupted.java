/*
 * Defines a volcanic eruption event built through of(), with no Data annotation or handler, that
 * draws itself on the 2D map. render paints ten translucent gray circles, scattered mostly right
 * of and above the event point. Over them it lays four small red dots just above the point, then
 * registers the point for animation. The offsets come from Math.random, so each redraw looks
 * different.
 */
package org.cymetix.model.world.planet.event;

import java.awt.Color;
import java.awt.Point;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.EventRenderer;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;

@MetaDataAnnotations.HistoricalMeaning("An eruption of a volcano.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date an eruption starts.")
public class Erupted extends RREvent implements EventRenderer {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Erupted of(RRObject geographicFeature) {
		final var e = new Erupted();
		e.setObject1(geographicFeature);
		return e;
	}
	
	
	@Override
	public void render(MapGraphics map, Point eventCenterInPixels) {
		//Make gray column
		final int radius = (int)(20000 * map.dp.getXDirectionPixelsPerMeter());
		map.g.setComposite(Renderer.alpha25);
		map.g.setColor(Color.GRAY);
		for(int i = 0; i < 10; i++) {
			// With a radius of 10 px, dx falls in [-6, 24) and dy in [-9, 6), so the plume drifts
			// right and upward.
			int dx = (int)((Math.random() - 0.2) * 3 * radius);
			int dy = (int)((Math.random() - 0.6) * 1.5 * radius);
			map.g.fillOval(eventCenterInPixels.x-radius+dx, eventCenterInPixels.y-radius+dy, radius*2, radius*2);
		}
		//Make red lava
		map.g.setComposite(Renderer.alpha75);
		map.g.setColor(Color.RED);
		for(int i = 0; i < 4; i++) {
			// dy in [0, 12) puts each 3 px dot between 20 and 9 px above the centre, centred on x.
			int dy = (int)(Math.random() * 12);
			map.g.fillOval(eventCenterInPixels.x-1, eventCenterInPixels.y-20+dy, 3, 3);
		}
		
		//Animate
		map.aa.addAnimationAnnotation(eventCenterInPixels);
	}
}
