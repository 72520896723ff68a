/*
 * Records an explosion at a structure and, for ten days after its date, draws it on the map as a
 * small scatter of fire-coloured dots. of puts the structure in the first object slot, and by and
 * knownAs chain on the same unlocked instance to set the second slot and the name. render takes
 * its Random from the first slot's name to place and colour the dots.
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

@HistoricalMeaning("An explosion at a structure that partially or wholly damages it.")
@WhenToUse("Use to indicate a discrete explosion at a structure. If the structure is completely destroyed, use an additional destroyed event to indicate that.")
@Aggressive
@Icon(value = "/org/cymetix/model/world/location/event/Fire.png", showInMap = true)
public class Explosion extends RREvent implements EventRenderer
{
	public static Explosion of (RRObject building)
	{
		Explosion e = new Explosion();
		e.setObject1(building);
		return e;
	}


	@Preposition
	@WhenToUse("If the person setting the explosion is known")
	@MaxUsage(count = 1)
	public Explosion by (RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event rejects edits with IllegalArgumentException; returning this lets calls
		// chain.
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

	@Preposition
	@WhenToUse("If this explosion is known by a specific name.")
	public Explosion knownAs (Name eventName)
	{
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setName(eventName);
		return this;
	}


	@Override
	public void render(MapGraphics map, Point eventCenterInPixels)
	{
		// Ten metres converted to pixels along x: at 2 px per metre this gives 20 px.
		int radius = (int)(10.0 * map.dp.getXDirectionPixelsPerMeter());

		double daydiff = map.getDate().getDayDifference(this.getDate());
		// Draws nothing before the event date or more than ten days after it.
		if (daydiff < 0.0 || daydiff > 10.0) return;

		map.g.setComposite(daydiff < 5.0 ? Renderer.alpha50 : daydiff < 15.0 ? Renderer.alpha20 : Renderer.alpha10);

		Random r = this.getObject1().name().getRandomizer();
		// Ten dots past the zoom threshold; otherwise the bound is 10 × 0.05 = 0.5, so the loop
		// still runs once, at i = 0.
		for (int i = 0; i < 10 * ((map.getDisplayPosition().getZoom() < 3.141592653589794E-7) ? 1.0 : 0.05); ++i)
		{
			double dist = 0.4 * Math.pow(r.nextDouble(), 2) * radius;
			double angle = r.nextDouble() * 2 * Math.PI;
			// Math.random adds up to 3 px of jitter that does not come from r.
			int dx = (int)(dist * Math.cos(angle) + Math.random() * 3);
			int dy = (int)(dist * Math.sin(angle) + Math.random() * 3);
			map.g.setColor(r.nextDouble() > 0.6 ? Color.RED : r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW);

			// The 4 × 4 square is shifted by 2 px so it is centred on the offset point.
			map.g.fillRoundRect(eventCenterInPixels.x - dx - 2, eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
		}

		map.aa.addAnimationAnnotation(eventCenterInPixels);
	}
}
