/*
 * Defines a city-wide bombardment event that can be given a name and draws itself on the 2D map.
 * While the day difference runs from 0 to 30, it scatters small red, orange and yellow dots within
 * a radius derived from 5 km. The dots fade in steps as days pass, and the center is marked for
 * animation.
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

@MetaDataAnnotations.HistoricalMeaning("A large-scale, city-wide bombardment causing many fires "
  + "and consuming many of the structures.")
@MetaDataAnnotations.WhenToUse("Use for a city-wide event. Use individual fire or explosion "
  + "events for specific buildings.")
@MetaDataAnnotations.Aggressive
public class AerialBombardment extends RREvent
implements EventRenderer {

  /*=========================================================================*
   * Static methods
   *=========================================================================*/
  public static AerialBombardment of(RRObject city) {
    AerialBombardment e = new AerialBombardment();
    e.setObject1(city);
    return e;
  }

  /*=========================================================================*
   * Semantic methods
   *=========================================================================*/
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If this bombardment is known by a specific name.")
  public AerialBombardment knownAs(Name eventName) {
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
    // Converts 5000 m to pixels at the current scale. At 0.01 pixels per meter this gives 50,
    // truncated toward zero by the int cast.
    int radius = (int)(5000.0 * map.dp.getXDirectionPixelsPerMeter()); // 5km

    double daydiff = map.getDate().getDayDifference(this.getDate());
    if (daydiff < 0 || daydiff > 30) {
      return;
    }

    // There are three fade steps: a day difference below 5 uses alpha50, below 15 uses alpha20,
    // and up to 30 uses alpha10. For example, 10 days gives alpha20.
    map.g.setComposite(daydiff < 5 ?
      Renderer.alpha50 : daydiff < 15 ? Renderer.alpha20 : Renderer.alpha10);

    Random r = this.getObject1().name().getRandomizer();

    for (int i = 0;
        i < 500.0 * (map.getDisplayPosition().getZoom() < 1.2566370614359172e-05 ?
            1 : 0.05);
        ++i) {
      // Squaring a uniform draw pulls dots toward the center, and 0.4 caps the spread. With a
      // 50-pixel radius, a draw of 0.5 gives 0.25 × 0.4 × 50 = 5 pixels, and the largest possible
      // distance is 20.
      double dist = Math.pow(r.nextDouble(), 2) * 0.4 * radius;
      double angle = r.nextDouble() * 2 * Math.PI;
      int dx = (int)(dist * Math.cos(angle) + Math.random() * 3);
      int dy = (int)(dist * Math.sin(angle) + Math.random() * 3);
      // A first draw above 0.6 gives red, about 40% of dots. Otherwise a second draw splits the
      // rest between orange and yellow.
      map.g.setColor(r.nextDouble() > 0.6 ? Color.RED :
        (r.nextDouble() > 0.5 ? Color.ORANGE : Color.YELLOW));
      map.g.fillRoundRect(
        eventCenterInPixels.x - dx - 2,
        eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
    }

    map.aa.addAnimationAnnotation(eventCenterInPixels);
  }
}
