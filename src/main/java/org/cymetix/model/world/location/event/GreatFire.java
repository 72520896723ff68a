/*
 * Models a city-wide fire as an event on one city with an optional name, built by chaining of and
 * knownAs. As an EventRenderer it draws a dated, fading scatter of fire-coloured dots around the
 * city's map point and then registers an animation annotation there.
 */
package org.cymetix.model.world.location.event;

import java.awt.Color;
import java.awt.Point;
import java.util.Random;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.EventRenderer;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;

@MetaDataAnnotations.HistoricalMeaning("A large, city-wide fire consuming many of the structures.")
@MetaDataAnnotations.WhenToUse("Use when it was known there was a great fire or large fire. Use the sacked event instead, if the city burned due to sacking.")
@MetaDataAnnotations.Aggressive
@RREvent.Icon("/org/cymetix/model/world/location/event/GreatFire.png")
public class GreatFire extends RREvent implements EventRenderer {

  public static GreatFire of(RRObject city) {
    GreatFire e = new GreatFire();
    e.setObject1(city);
    return e;
  }

  // verb attributes
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If this fire is known by a specific name, like The Great Fire of London.")
  public GreatFire knownAs(Name eventName) {
    if(isLocked()) throw new IllegalArgumentException();
    setName(eventName);
    return this;
  }


  @Override
  public void render(MapGraphics map, Point eventCenterInPixels) {
    int radius = (int)(5000 * map.dp.getXDirectionPixelsPerMeter());
    double daydiff = map.getDate().getDayDifference(getDate());
    if(daydiff < 0 || daydiff > 30) return;
    // Three fade steps: under 5 days alpha50, under 15 alpha20, up to 30 alpha10.
    map.g.setComposite(daydiff < 5 ? Renderer.alpha50 : daydiff < 15 ? Renderer.alpha20 : Renderer.alpha10);
    // Dot positions and colours come from the randomizer of the city's name, while Math.random
    // adds separate jitter.
    Random r = getObject1().name().getRandomizer();
    for(int i = 0; i < 500 * (map.getDisplayPosition().getZoom() < 1.2566370614359172e-05 ? 1 : 0.05); i++) {
      double dist = Math.pow(r.nextDouble(), 2) * 0.4 * radius;
      double angle = r.nextDouble() * 2 * Math.PI;
      // Math.random adds 0 to under 3 pixels before truncation, so dots shift by a few pixels on
      // each render.
      int dx = (int) (dist * Math.cos(angle) + Math.random()*3);
      int dy = (int) (dist * Math.sin(angle) + Math.random()*3);
      // Red when the first draw exceeds 0.6, about 40 percent; otherwise a second draw splits
      // orange and yellow at about 30 percent each.
      map.g.setColor(r.nextDouble() > 0.6 ? Color.RED : r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW);
      // x subtracts dx while y adds dy, and the offset of 2 centres the 4 by 4 rounded square on
      // the point.
      map.g.fillRoundRect(eventCenterInPixels.x - dx - 2, eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
    }
    map.aa.addAnimationAnnotation(eventCenterInPixels);
  }

}
