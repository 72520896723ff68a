package org.cymetix.manager.object.view.list;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

import org.cymetix.api.data.Fidelity;

/**
 * Draws a Factoid fidelity icon which consists of a main color (depending on
 * fidelity), along with a contrasting outline color.
 * <br/><br/>
 * The goal is to make it easy to identify a completely interpolated Factoid
 * from a partially (or more fully) explicit Factoid, in the given color
 * scheme.
 */
public class FactoidFidelityRenderer {

    /**
     * Star outline around the origin, spanning about -8.5..7.5 across and -7.3..7.5 down, so the
     * icon is centred on the point passed to draw.
     */
    private Path2D.Float factoidStar = new Path2D.Float();

    public Color highFidelityColor = Color.blue;
    public Color lowFidelityColor = Color.gray;
    public Color underColor = Color.white;

    public FactoidFidelityRenderer() {

        factoidStar.moveTo(-1.7, 7.5);
        factoidStar.lineTo(-3.8, 3.4);
        factoidStar.lineTo(-8.5, 1.2);
        factoidStar.lineTo(-4.8, -2.2);
        factoidStar.lineTo(-4.3, -7.3);
        factoidStar.lineTo(0.4, -4.8);
        factoidStar.lineTo(5.9, -5.5);
        factoidStar.lineTo(5.0, -0.5);
        factoidStar.lineTo(7.5, 3.8);
        factoidStar.lineTo(2.9, 3.8);
        factoidStar.closePath();

    }

    /**
     * Draws a Factoid fidelity icon.
     */
    public void draw(Fidelity fidelity, Graphics2D g, int x, int y) {

        // The caller's colour is saved here, and the translation is undone at the end, so the
        // Graphics2D is left as it was found.
        Color priorColor = g.getColor();

        g.translate(x, y);

        // Any other fidelity value, including null, draws nothing.
        if (fidelity == Fidelity.FULLY_INTERPOLATED) {

            // Background
            g.setColor(lowFidelityColor);
            // A 7-pixel oval from -3 covers -3..4, so it sits about on the origin.
            g.fillOval(-3, -3, 7, 7);

            // Outline
            g.setColor(underColor);
            g.setStroke(new BasicStroke(1f));
            g.drawOval(-3, -3, 7, 7);

        }
        else if (fidelity == Fidelity.PARTIALLY_INTERPOLATED ||
            fidelity == Fidelity.FULLY_EXPLICIT) {

            // Outline
            g.setStroke(new BasicStroke(5f));
            g.setColor(underColor);
            g.draw(factoidStar);

            // Fill
            g.setStroke(new BasicStroke(4f));
            g.setColor(highFidelityColor);
            g.draw(factoidStar);

        }

        g.setColor(priorColor);
        g.translate(-x, -y);

    }

}
