/*
 * Records a fire at a structure and paints it on the map as a cluster of red, orange and yellow
 * dots for ten days after its date. of fills the first object slot with the burning structure, and
 * by and knownAs chain on the returned instance while it is unlocked. render draws the dots around
 * the given pixel centre, using the structure name's Random for their offsets and colours.
 */
package org.cymetix.model.world.structure.event;

import java.awt.Color;
import java.awt.Point;
import java.util.Random;

import org.cymetix.api.agent.MetaDataAnnotations.Aggressive;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.EventRenderer;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Icon;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;

@HistoricalMeaning("A fire at a structure that partially or wholly burns it.")
@WhenToUse("Use to indicate a fire at a structure. If the structure is completely destroyed, use an additional destroyed event to indicate that.")
@Aggressive
@Icon(value = "/org/cymetix/model/world/location/event/Fire.png", showInMap = true)
public class Fire extends RREvent implements EventRenderer
{
	public static Fire of (RRObject building)
	{
		Fire e = new Fire();
		e.setObject1(building);
		return e;
	}


	@Preposition
	@WhenToUse("If the person setting the fire is known")
	@MaxUsage(count = 1)
	public Fire by (RRObject nationGovernmentArmyOrPerson)
	{
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

	@Preposition
	@WhenToUse("If this fire is known by a specific name.")
	public Fire knownAs (Name eventName)
	{
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setName(eventName);
		return this;
	}


	@Override
	public void render(MapGraphics map, Point eventCenterInPixels)
	{
		// Thirty metres in pixels, three times the explosion radius, so a fire covers a wider
		// patch.
		int radius = (int)(30.0 * map.dp.getXDirectionPixelsPerMeter());

		double daydiff = map.getDate().getDayDifference(this.getDate());
		if (daydiff < 0.0 || daydiff > 10.0) return;

		map.g.setComposite(daydiff < 5.0 ? Renderer.alpha50 : daydiff < 15.0 ? Renderer.alpha20 : Renderer.alpha10);

		Random r = this.getObject1().name().getRandomizer();
		// Twenty dots when zoomed in past the threshold; otherwise 20 × 0.05 = 1, a single dot.
		for (int i = 0; i < 20 * ((map.getDisplayPosition().getZoom() < 3.141592653589794E-7) ? 1.0 : 0.05); ++i)
		{
			// Squaring a uniform draw pulls dots toward the centre, and the 0.4 factor keeps them
			// within 0.4 × radius, e.g. 12 px for a 30 px radius.
			double dist = 0.4 * Math.pow(r.nextDouble(), 2) * radius;
			double angle = r.nextDouble() * 2 * Math.PI;
			int dx = (int)(dist * Math.cos(angle) + Math.random() * 3);
			int dy = (int)(dist * Math.sin(angle) + Math.random() * 3);
			// About 40% of dots are red; the rest are split evenly, 30% orange and 30% yellow.
			map.g.setColor(r.nextDouble() > 0.6 ? Color.RED : r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW);

			map.g.fillRoundRect(eventCenterInPixels.x - dx - 2, eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
		}

		map.aa.addAnimationAnnotation(eventCenterInPixels);
	}
}
