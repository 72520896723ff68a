/*
 * Earthquake tags an affected object with a quake and draws itself on the 2D map as an
 * EventRenderer. render(...) first scatters small coloured particles near the event centre using
 * the alpha50 composite. It then draws five rings at alpha20 whose radii shift with the current
 * animation frame, so they expand and wrap. Finally it registers the centre with the animation
 * annotations.
 */
package org.cymetix.model.world.structure.event;

import java.awt.BasicStroke;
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

@MetaDataAnnotations.HistoricalMeaning("An earthquake affects a city, potentially toppling structures.")
@MetaDataAnnotations.WhenToUse("Use when it is known that an earthquake affected a city and its date is roughly known.")
@MetaDataAnnotations.Aggressive
public class Earthquake extends RREvent implements EventRenderer {

    /**
     * Object 1 is the affected object.
     */
    public static Earthquake of(RRObject affectedObject) {
        Earthquake e = new Earthquake();
        e.setObject1(affectedObject);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the magnitude is known.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Earthquake where(String richterscalevalue) {
        if (isLocked()) throw new IllegalArgumentException();
        return this;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If this particular earthquake is known by a specific name.")
    public Earthquake knownAs(Name eventName) {
        if (isLocked()) throw new IllegalArgumentException();
        setName(eventName);
        return this;
    }

    /**
     * Each darker() step scales by 0.7 and truncates, taking red from 255 to 178, then 124, then
     * 86. The result is a dark red of (86, 0, 0).
     */
    private static final transient Color quakeRingColor = Color.RED.darker().darker().darker();
    private static final transient BasicStroke quakeRingStroke = new BasicStroke(3f);

    @Override
    public void render(MapGraphics map, Point eventCenterInPixels) {
        // render a series of concentric rings and display a bit larger area where quake was felt
        // rings increase in radius over a few frames
        map.g.setComposite(Renderer.alpha50);
        // This is 5000 metres converted to pixels at the current scale, and the particles spread
        // over at most 40 percent of it.
        int radius = (int) (5000 * map.dp.getXDirectionPixelsPerMeter());

        Random r = getObject1().name().getRandomizer();
        // particle for severe damage
        for (int i = 0; i < 500 * (map.getDisplayPosition().getZoom() < 1.2566370614359172e-05 ? 1 : .05); i++) {
            // Squaring a uniform draw packs particles toward the centre. With a radius of 1000
            // pixels, a draw of 0.5 lands 0.25 * 0.4 * 1000 = 100 pixels out.
            double dist = Math.pow(r.nextDouble(), 2) * .4 * radius;
            double angle = r.nextDouble() * 2 * Math.PI;
            int dx = (int) ((dist * Math.cos(angle)) + (Math.random() * 3));
            int dy = (int) ((dist * Math.sin(angle)) + (Math.random() * 3));
            // The colour is red for about 40 percent of particles. Otherwise a second draw,
            // consumed only on this path, splits the rest evenly between orange and yellow.
            map.g.setColor(r.nextDouble() > .6 ? Color.RED : r.nextDouble() > .5 ? Color.ORANGE : Color.YELLOW);
            map.g.fillRoundRect(eventCenterInPixels.x - dx - 2, eventCenterInPixels.y + dy - 2, 4, 4, 2, 2);
        }

        // ring
        map.g.setComposite(Renderer.alpha20);
        map.g.setColor(quakeRingColor);
        map.g.setStroke(quakeRingStroke);
        int totalrings = 5;
        int ringspacing =(int) (60.0 / totalrings * map.dp.getXDirectionPixelsPerMeter()); // rings span 60m in total
        // A spacing of 0 would make the modulus below divide by zero, so rings are drawn only when
        // spacing exceeds one pixel.
        if (ringspacing > 1) {
            for (int i=0; i<totalrings; i++) {
                // Each ring sits i spacings out plus a frame-driven shift, wrapped to the full
                // span. With spacing 12 and frame 10, the shift is 10*5*12/100 = 6, giving radii
                // 6, 18, 30, 42 and 54.
                radius = (i * ringspacing + (map.aa.getCurrentFrame() * totalrings * ringspacing / 100)) % (totalrings * ringspacing);
                map.g.drawOval(eventCenterInPixels.x - radius, eventCenterInPixels.y - radius, radius * 2, radius * 2);
            }
        }
        map.aa.addAnimationAnnotation(eventCenterInPixels);
    }
}
