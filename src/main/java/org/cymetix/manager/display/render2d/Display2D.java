package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;

import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldDataSourceLayer;
import org.cymetix.manager.resource.DataSourceInMapViewer;

/** 
 * Stacks the 2D map, object and data source layers of one display in a
 * layered pane and keeps them on the same display position.
 */
public class Display2D {
    private final JLayeredPane jLayeredPane;
    
    private final DisplayPosition displayPosition;

    public Display2D(JLayeredPane jLayeredPane, DisplayPosition displayPosition) {
        this.jLayeredPane = jLayeredPane;
        this.displayPosition = displayPosition;

        // Higher layer numbers draw on top, so data sources sit over objects, which sit over the
        // map.
        jLayeredPane.add(jWorldMapLayer, Integer.valueOf(1));        
        jLayeredPane.add(jWorldObjectLayer, Integer.valueOf(2));
        jLayeredPane.add(jWorldDataSourceLayer, Integer.valueOf(3));

        // All three layers share this one DisplayPosition instance, so they always show the same
        // position.
        jWorldMapLayer.setDisplayPosition(displayPosition);
        jWorldObjectLayer.setDisplayPosition(displayPosition);
        jWorldDataSourceLayer.setDisplayPosition(displayPosition);
    }

    public DisplayPosition getDisplayPosition() { return displayPosition; }
    
    public void setVisible(boolean visible) {
        jWorldMapLayer.setVisible(visible);
        jWorldObjectLayer.setVisible(visible);
        jWorldDataSourceLayer.setVisible(visible);
    }
    
    public void allowRepaint(boolean allowRepaint) { 
        this.allowRepaint = allowRepaint;

        // Only the map and object layers receive the flag.
        jWorldMapLayer.allowRepaint(allowRepaint);
        jWorldObjectLayer.allowRepaint(allowRepaint);
        
        if (allowRepaint == true) 
        {
            // On re-enabling, the whole pane is repainted once so it reflects changes made while
            // repainting was off.
            jLayeredPane.repaint();
        }
    }
    
    public boolean allowRepaint() { return allowRepaint; }
    
    private boolean allowRepaint = true;
    
    /**
     * This is the method that should be called. It repaints all
     * layers together, unless repainting is currently disallowed.
     */    
    public void repaint() {
        // While repainting is disallowed, the request is dropped rather than queued.
        if (allowRepaint) {
            jLayeredPane.repaint();
        }
    }
    
    public void revalidate() {
        if (allowRepaint) {
            jWorldMapLayer.revalidate();
            jWorldObjectLayer.revalidate();
            jWorldDataSourceLayer.revalidate();
        }
    }

    private final WorldMap2DLayer jWorldMapLayer = new WorldMap2DLayer();

    public WorldMap2DLayer getWorldMapLayer() {
        return jWorldMapLayer;
    }
    
    private final WorldObject2DLayer jWorldObjectLayer = new WorldObject2DLayer();

    public WorldObject2DLayer getWorldObjectLayer() {
        return jWorldObjectLayer;
    }

    private final WorldDataSourceLayer jWorldDataSourceLayer = new WorldDataSourceLayer();

    public WorldDataSourceLayer getWorldDataSourceLayer() {
        return jWorldDataSourceLayer;
    }

    public void addDataSourceLayer(DataSourceInMapViewer viewer) {
        jWorldDataSourceLayer.addWorldControl(viewer, false);

        // do only what's necessary now; #reLayout handles later size changes.
        // TODO: move this into a method on the WorldControlComponent, or some sort of listening impl
        layoutDataSourceLayer(viewer);
    }

    public void removeDataSourceLayer(DataSourceInMapViewer viewer) {
        jWorldDataSourceLayer.removeWorldControl(viewer);
    }

    public Rectangle getBounds() {
        return jWorldMapLayer.getBounds();
    }

    /**
     * Simply for convenience: the coordinate bounds currently covered by
     * the map layer at the display position's center and zoom.
     *
     * IMPROVEMENT: This would be logical here, but should exist in some MapGraphics-related class.
     */
    public CoordinateBounds getCoordinateBounds() {
        // Each edge is the center plus or minus half the layer size times zoom. For example, width
        // 800 at zoom 0.01 gives longitude center ±4. North comes before south.
        return new CoordinateBounds(

            displayPosition.getLongitude() - (displayPosition.getZoom() * jWorldMapLayer.getWidth() / 2),
            displayPosition.getLongitude() + (displayPosition.getZoom() * jWorldMapLayer.getWidth() / 2),
            displayPosition.getLatitude() + (displayPosition.getZoom() * jWorldMapLayer.getHeight() / 2),
            displayPosition.getLatitude() - (displayPosition.getZoom() * jWorldMapLayer.getHeight() / 2)
        );
    }

    /** Resizes all layers to the layered pane and lays out the data source viewers again. */
    public void reLayout() {
        // The pane must already have its final size, since every layer copies it.
        Dimension size = jLayeredPane.getSize();
        jWorldDataSourceLayer.setSize(size);
        jWorldObjectLayer.setSize(size);
        jWorldMapLayer.setSize(size);

        // Only DataSourceInMapViewer children are resized; other components keep their bounds.
        for (Component component : jWorldDataSourceLayer.getComponents())
            if (component instanceof DataSourceInMapViewer)
                layoutDataSourceLayer((DataSourceInMapViewer) component);
    }

    private void layoutDataSourceLayer(DataSourceInMapViewer viewer) {
        // Each viewer covers the whole data source layer.
        viewer.setBounds(0, 0, jWorldDataSourceLayer.getWidth(), jWorldDataSourceLayer.getHeight());
        viewer.revalidate();
        viewer.repaint();
    }

    /** Paints the map and object layers, centered, into a new image of the given size. */
    public BufferedImage renderIntoImage(int w, int h) {
        w = Math.IEEEremainder(w, 2) > 0.0 ? w - 1 : w;
        h = Math.IEEEremainder(h, 2) > 0.0 ? h - 1 : h;

        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D)i.getGraphics();

        // Parts of the image outside the display stay black.
        g.setBackground(new Color(0, 0, 0));
        g.clearRect(0, 0, w, h);

        // center the display within the image
        g.translate(-(getBounds().width / 2) + w / 2, - (getBounds().height / 2) + h / 2);

        g.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        // Only the map and object layers go into the image; data source viewers are left out.
        paint(g);

        g.dispose();

        return i;
    }

    public void paint(Graphics2D g) {
        jWorldMapLayer.paint(g);
        jWorldObjectLayer.paint(g);
    }

}
