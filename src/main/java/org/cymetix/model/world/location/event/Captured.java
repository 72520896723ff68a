/*
 * Models the violent capture of a city as an event whose first object is the city and whose
 * second, optional, is the captor, with an optional name. It is built by chaining of, by and
 * knownAs before the event locks. As an EventRenderer it draws a fading burst of red, orange and
 * yellow dots around the event's map point, then registers an animation annotation there.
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

@MetaDataAnnotations.HistoricalMeaning("A city changes hands in a violent way, captured by a commander, army, or nation.")
@MetaDataAnnotations.WhenToUse("Use when a city is known to have been successfully attacked and captured on a specific date. " +
                               "Use changed hands if it was unclear if it was a violent event.")
@MetaDataAnnotations.Aggressive
@RREvent.Icon("/org/cymetix/model/world/location/event/Attacked.png")
public class Captured extends RREvent implements EventRenderer {

  public static Captured of(RRObject city) {
    Captured e = new Captured();
    e.setObject1(city);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the army, nation, of commander doing the capturing is known")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Captured by(RRObject nationGovernmentArmyOrPerson) {
    // Once the event is locked this throws, so every by or knownAs call must come before locking.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(nationGovernmentArmyOrPerson);
    return this;
  }

  // verb attributes
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If this capture is known by a specific name.")
  public Captured knownAs(Name eventName) {
    if(isLocked()) throw new IllegalArgumentException();
    setName(eventName);
    return this;
  }

  @Override
  public void render(MapGraphics map, Point eventCenterInPixels) {
    // Ties the scatter radius to the map scale: at 0.01 pixels per meter the radius is 50 pixels.
    int radius = (int)(5000 * map.dp.getXDirectionPixelsPerMeter());
    double daydiff = map.getDate().getDayDifference(getDate());
    // Nothing is drawn outside a day difference of 0 to 30 inclusive; inside it, a difference of 3
    // uses alpha50, 10 uses alpha20 and 20 uses alpha10.
    if(daydiff < 0 || daydiff > 30) return;
    map.g.setComposite(daydiff < 5 ? Renderer.alpha50 : daydiff < 15 ? Renderer.alpha20 : Renderer.alpha10);
    Random r = getObject1().name().getRandomizer();
    // Below the fixed zoom threshold the bound is 500 dots, otherwise 500 times 0.05, which is 25.
    for(int i = 0; i < 500 * (map.getDisplayPosition().getZoom() < 1.2566370614359172e-05 ? 1 : 0.05); i++) {
      // Squaring a uniform draw pulls dots toward the centre, and distance stays under 0.4 of the
      // radius, 20 pixels for a radius of 50.
      double dist = Math.pow(r.nextDouble(), 2) * 0.4 * radius;
      double angle = r.nextDouble() * 2 * Math.PI;
      int dx = (int) (dist * Math.cos(angle) + Math.random()*3);
      int dy = (int) (dist * Math.sin(angle) + Math.random()*3);
      map.g.setColor(r.nextDouble() > 0.6 ? Color.RED : r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW);
      map.g.fillRoundRect(eventCenterInPixels.x - dx - 2, eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
    }
    map.aa.addAnimationAnnotation(eventCenterInPixels);
  }
}
