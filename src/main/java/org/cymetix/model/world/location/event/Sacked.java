/*
 * Models the sacking of a city, with the city as first object, the sacker as optional second
 * object and an optional name. It is built by chaining of, by and knownAs before locking. As an
 * EventRenderer it draws a short-lived burst of red, orange and yellow dots around the city and
 * then adds an animation annotation at that point.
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

@MetaDataAnnotations.HistoricalMeaning("The sacking of a city.")
@MetaDataAnnotations.WhenToUse("Use when a city is sacked by an army (even if just known by the nation or commander's name). A separate abandoned event should be used if the city is depopulated after sacking.")
@MetaDataAnnotations.Aggressive
@RREvent.Icon("/org/cymetix/model/world/location/event/Sacked.png")
public class Sacked extends RREvent implements EventRenderer {

  public static Sacked of(RRObject city) {
    Sacked e = new Sacked();
    e.setObject1(city);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the army, nation, of commander doing the sacking is known")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Sacked by(RRObject nationGovernmentArmyOrPerson) {
    // Throws once locked, so the sacker must be set while the event is still being built.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(nationGovernmentArmyOrPerson);
    return this;
  }

  // verb attributes
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If this sacking is known by a specific name.")
  public Sacked knownAs(Name eventName) {
    if(isLocked()) throw new IllegalArgumentException();
    setName(eventName);
    return this;
  }


  @Override
  public void render(MapGraphics map, Point eventCenterInPixels) {
    // Radius is 5000 meters in pixels; at 0.002 pixels per meter that is 10 pixels.
    int radius = (int)(5000 * map.dp.getXDirectionPixelsPerMeter());
    double daydiff = map.getDate().getDayDifference(getDate());
    // Skips drawing when the day difference is negative or above 30.
    if(daydiff < 0 || daydiff > 30) return;
    map.g.setComposite(daydiff < 5 ? Renderer.alpha50 : daydiff < 15 ? Renderer.alpha20 : Renderer.alpha10);
    Random r = getObject1().name().getRandomizer();
    // The fixed zoom threshold picks 500 dots when zoom is below it and 25 dots otherwise.
    for(int i = 0; i < 500 * (map.getDisplayPosition().getZoom() < 1.2566370614359172e-05 ? 1 : 0.05); i++) {
      // Squaring a uniform draw clusters dots near the centre; the farthest reach is 0.4 of the
      // radius, 4 pixels for a radius of 10.
      double dist = Math.pow(r.nextDouble(), 2) * 0.4 * radius;
      double angle = r.nextDouble() * 2 * Math.PI;
      int dx = (int) (dist * Math.cos(angle) + Math.random()*3);
      int dy = (int) (dist * Math.sin(angle) + Math.random()*3);
      // Each colour choice takes one or two draws from the same generator, which also shifts the
      // positions of later dots.
      map.g.setColor(r.nextDouble() > 0.6 ? Color.RED : r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW);
      map.g.fillRoundRect(eventCenterInPixels.x - dx - 2, eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
    }
    // Reached only when the date check passed, so the annotation appears only while the burst is
    // drawn.
    map.aa.addAnimationAnnotation(eventCenterInPixels);
  }

}
