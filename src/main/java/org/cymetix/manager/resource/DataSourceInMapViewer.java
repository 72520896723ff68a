/*
 * Paints one layer over the world display through a translucent SRC_OVER composite, taking the
 * opacity from the layer whenever a non-null layer is supplied. Changing the layer or the alpha
 * stores it and requests a repaint. Painting draws into a copy of the graphics context with white
 * paint, a small font and bicubic interpolation, clipped to the component bounds, and hands it to
 * the layer with the current display position and the optional deferred paint listener.
 */
package org.cymetix.manager.resource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.logging.Logger;

import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.util.BasicWorldControl;

/**
 * A <code>DataSourceInMapViewer</code> paints a single layer over the
 * world display with a configurable opacity.
 */
public class DataSourceInMapViewer extends BasicWorldControl {

    private static Logger log = Logger.getLogger(DataSourceInMapViewer.class.getSimpleName());

    public DataSourceInMapViewer() {}

    public DataSourceInMapViewer(Layer layer) {
        this.layer = layer;
        if(layer != null)
            alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)layer.opacity());
    }

    public DataSourceInMapViewer(Layer.DeferredPaintListener paintlistener) {
        this.paintlistener = paintlistener;
    }

    public DataSourceInMapViewer(Layer layer, Layer.DeferredPaintListener paintlistener) {
        this.layer = layer;
        if(layer != null)
            alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)layer.opacity());
        this.paintlistener = paintlistener;
    }

    private Layer.DeferredPaintListener paintlistener = null;
    private Layer layer = null;

    public Layer layer() {
        return layer;
    }

    /**
     * A null layer keeps the previous alpha, and the repaint then draws nothing.
     */
    public void layer(Layer layer) {
        this.layer = layer;

        if(layer != null)
            alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)layer.opacity());

        repaint();
    }

    /**
     * Default until a layer or an explicit alpha replaces it: 0.3 lets the layer show at 30
     * percent over what lies beneath.
     */
    private AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
    public AlphaComposite alpha() {
        return alpha;
    }

    public void alpha(AlphaComposite alpha) {
        this.alpha = alpha;

        repaint();
    }

    public void alpha(float opacity) {
        this.alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);

        repaint();
    }

    private Font font = new Font("Arial", Font.PLAIN, 10);

    @Override
    public void paint(Graphics g) {
        // Skips all drawing without a layer or at zero opacity, for example after alpha(0f).
        if (layer == null || alpha.getAlpha() == 0)
            return;
        // Working on a copy keeps the composite, clip and hints out of the caller's context; the
        // copy is disposed below.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setPaint(Color.WHITE);
        g2d.setComposite(alpha);
        g2d.setFont(font);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setClip(0, 0, getWidth(), getHeight());
        try {
            layer.paint(g2d, getDisplayPosition(), paintlistener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        g2d.dispose();
    }
}
