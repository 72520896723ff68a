/*
 * Defines an attack on a city; the attacker and a name can be set until the event is locked. On
 * the 2D map it draws the same fading scatter of red, orange and yellow dots as AerialBombardment,
 * with the same radius, day window, fade steps and dot counts.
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

@MetaDataAnnotations.HistoricalMeaning("An attack on a city that may or may not have been "
  + "successful.")
@MetaDataAnnotations.WhenToUse("Use when a city is known to have been attacked by an army "
  + "but the result is unsuccessful, unknown, or inconclusive.")
@MetaDataAnnotations.Aggressive
@RREvent.Icon("/org/cymetix/model/world/location/event/Attacked.png")
public class Attacked extends RREvent
implements EventRenderer {

  /*=========================================================================*
   * Static methods
   *=========================================================================*/
  public static Attacked of(RRObject city) {
    Attacked e = new Attacked();
    e.setObject1(city);
    return e;
  }

  /*=========================================================================*
   * Semantic methods
   *=========================================================================*/
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the army, nation, of commander doing the attacking is known")
  @MetaDataAnnotations.MaxUsage(count=1)
  public Attacked by(RRObject nationGovernmentArmyOrPerson) {
    // A locked event rejects any change with IllegalArgumentException, and knownAs below makes the
    // same check.
    if (this.isLocked()) {
      throw new IllegalArgumentException();
    }
    // The attacker is stored as the second object, with the city from of as the first. MaxUsage
    // limits this preposition to one use.
    this.setObject2(nationGovernmentArmyOrPerson);
    return this;
  }

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If this attack is known by a specific name.")
  public Attacked knownAs(Name eventName) {
    if (this.isLocked()) {
      throw new IllegalArgumentException();
    }
    this.setName(eventName);
    return this;
  }

  /*=========================================================================*
   * Must-be-implemented interface methods
   *=========================================================================*/
  @Override
  public void render(MapGraphics map, Point eventCenterInPixels) {
    int radius = (int)(5000.0 * map.dp.getXDirectionPixelsPerMeter());

    double daydiff = map.getDate().getDayDifference(this.getDate());
    // Nothing is drawn unless the day difference lies between 0 and 30 inclusive.
    if (daydiff < 0 || daydiff > 30) {
      return;
    }

    map.g.setComposite(daydiff < 5 ?
      Renderer.alpha50 : daydiff < 15 ? Renderer.alpha20 : Renderer.alpha10);

    Random r = this.getObject1().name().getRandomizer();

    // The bound is 500 dots when zoom is under the threshold and 25 (500 × 0.05) otherwise, so the
    // loop does twenty times less work past it.
    for (int i = 0;
        i < 500.0 * (map.getDisplayPosition().getZoom() < 1.2566370614359172e-05 ?
            1 : 0.05);
        ++i) {
      double dist = Math.pow(r.nextDouble(), 2) * 0.4 * radius;
      double angle = r.nextDouble() * 2 * Math.PI;
      // Offsets mix r, taken from the city name's randomizer, with up to 3 extra pixels from
      // Math.random on each axis.
      int dx = (int)(dist * Math.cos(angle) + Math.random() * 3);
      int dy = (int)(dist * Math.sin(angle) + Math.random() * 3);
      map.g.setColor(r.nextDouble() > 0.6 ? Color.RED :
        (r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW));
      // dx is subtracted from x while dy is added to y. The 2-pixel shift centers each 4 by 4
      // rounded dot on its point.
      map.g.fillRoundRect(eventCenterInPixels.x - dx - 2,
        eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
    }

    // After the dots are drawn, the center is registered with the map's animation annotations.
    map.aa.addAnimationAnnotation(eventCenterInPixels);
  }
}
