/*
 * Coordinates a world view that shows either a 2D display or a lazily created 3D adapter inside
 * one JLayeredPane, with a control layer stacked above both. All parts share one DisplayPosition.
 * setMode switches visibility and tells the DataSourceLayerCoordinator which display should show
 * data sources. Repaint permission is cached here and pushed to each display, including a 3D
 * adapter created later. The 2D display can also be painted off-screen into a centered image.
 */
package org.cymetix.manager.display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.manager.display.render2d.Display2D;
import org.cymetix.manager.display.render2d.WorldMap2DLayer;
import org.cymetix.manager.display.render2d.WorldObject2DLayer;
import org.cymetix.manager.display.render3d.Display3D;
import org.cymetix.manager.display.render3d.Display3DAdapter;
import org.cymetix.manager.resource.DataSourceInMapViewer;
import org.cymetix.manager.resource.DataSourceManager;

/**
 * A High level container used to render the 2d or 3d display of a world.
 */
public class WorldDisplayPane {

    /**
     * Only MAP2D uses the 2D display; setMode treats MAP3D, AERIAL and LIVE the same and shows the
     * 3D adapter for all three.
     */
    public enum Mode {
        MAP2D, MAP3D, AERIAL, LIVE
    }

    private final JLayeredPane layeredPane;
    private final DisplayPosition displayPosition = new DisplayPosition();
    private final Display2D display2D;
    private final DataSourceLayerCoordinator dataSourceLayerCoordinator;
    private final WorldControlLayer worldControlLayer = new WorldControlLayer();
    /**
     * Stays null until the first switch to a non-2D mode, so every use of it checks for null.
     */
    private Display3DAdapter display3DAdapter = null;
    private Mode mode = Mode.MAP2D;
    /**
     * Kept here so a 3D adapter created after allowRepaint(false) starts with the same setting.
     */
    private boolean allowRepaint = true;

    public WorldDisplayPane(final JLayeredPane layeredPane) {
        this.layeredPane = layeredPane;
        display2D = new Display2D(layeredPane, displayPosition);
        dataSourceLayerCoordinator = new DataSourceLayerCoordinator(display2D);
        // Layer 4 is above DEFAULT_LAYER, where the 3D adapter is added, so the controls paint on
        // top of either display.
        layeredPane.add(worldControlLayer, Integer.valueOf(4));
        worldControlLayer.setDisplayPosition(displayPosition);
    }

    public DisplayPosition getDisplayPosition() {
        return displayPosition;
    }

    public Display2D getDisplay2D() {
        return display2D;
    }

    public Display3D getDisplay3D() {
        return display3DAdapter == null ? null : display3DAdapter.getMap3D();
    }

    public Display3DAdapter getDisplay3DAdapter() {
        return display3DAdapter;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
        switch (mode) {
            case MAP2D:
                dataSourceLayerCoordinator.show2D();
                display2D.setVisible(true);
                if (display3DAdapter != null) {
                    display3DAdapter.setVisible(false);
                }
                break;
            case MAP3D:
            case AERIAL:
            case LIVE:
                display2D.setVisible(false);
                if (display3DAdapter != null) {
                    display3DAdapter.setVisible(true);
                    final Display3D display3D = display3DAdapter.getMap3D();
                    // getMap3D can return null while the 3D display is still starting; in that
                    // case the ready listener set up in initDisplay3D calls show3D later.
                    if (display3D != null) {
                        dataSourceLayerCoordinator.show3D(display3D);
                    }
                } else {
                    // On the first non-2D switch, data sources are not shown here; the ready
                    // listener does that once the 3D display exists.
                    initDisplay3D();
                }
                break;
        }
    }

    private void initDisplay3D() {
        final Dimension size = layeredPane.getSize();
        display3DAdapter = new Display3DAdapter(displayPosition);
        display3DAdapter.addDisplayReadyListener(display3D -> {
            // The mode is read when the callback runs rather than when it is registered, so a
            // switch back to MAP2D before the 3D display is ready keeps data sources on the 2D
            // display.
            if (mode != Mode.MAP2D) {
                dataSourceLayerCoordinator.show3D(display3D);
            }
        });
        display3DAdapter.allowRepaint(allowRepaint);
        layeredPane.add(display3DAdapter, JLayeredPane.DEFAULT_LAYER);
        //Ensure the size of the 3d display is set while it is being started.
        display3DAdapter.setSize(size);
        // start runs in a later event-dispatch task, after the adapter has been added and sized.
        SwingUtilities.invokeLater(() -> display3DAdapter.start());
    }

    public WorldDataSourceLayer getWorldDataSourceLayer() {
        return display2D.getWorldDataSourceLayer();
    }

    public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }

    public DataSourceLayerCoordinator getDataSourceLayerCoordinator() {
        return dataSourceLayerCoordinator;
    }

    public void setDataSourceManager(final DataSourceManager dataSourceManager) {
        dataSourceLayerCoordinator.setDataSourceManager(dataSourceManager);
    }

    /**
     * Returns the world map layer used to display background map tiles.
     * @return The world map layer used to display background map tiles.
     */
    public WorldMap2DLayer getWorldMapLayer() {
        return display2D.getWorldMapLayer();
    }

    public WorldObject2DLayer getWorldObjectLayer() {
        return display2D.getWorldObjectLayer();
    }

    public Display3DAdapter getWorldMap3D() {
        return getDisplay3DAdapter();
    }

    /**
     * Sets the flag on every display that exists and repaints at once when re-enabled, so changes
     * made while painting was off become visible.
     */
    public void allowRepaint(final boolean allowRepaint) {
        this.allowRepaint = allowRepaint;
        display2D.allowRepaint(allowRepaint);
        if (display3DAdapter != null) {
            display3DAdapter.allowRepaint(allowRepaint);
        }
        if (allowRepaint) {
            layeredPane.repaint();
        }
    }

    public boolean allowRepaint() {
        return allowRepaint;
    }

    public void repaint() {
        if (allowRepaint) {
            layeredPane.repaint();
        }
    }    

    /**
     * When repainting is off this does nothing at all, including the 2D revalidate.
     */
    public void revalidate() {
        if (allowRepaint) {
            display2D.revalidate();
            layeredPane.repaint();
        }
    }

    public Rectangle getBounds() {
        return display2D.getBounds();
    }

    public CoordinateBounds getCoordinateBounds() {
        return display2D.getCoordinateBounds();
    }

    /**
     * Every child takes the layered pane's current size; the 3D adapter is resized only if it has
     * been created.
     */
    public void reLayout() {
        final Dimension size = layeredPane.getSize();
        worldControlLayer.setSize(size);
        display2D.reLayout();
        if (display3DAdapter != null) {
            display3DAdapter.setSize(size);
        }
    }

    /**
     * Renders the world using all {@code Display2D} layers into a BufferedImage despite what layers are visible in the
     * component respectively. Additional control is available through
     * {@code renderIntoImage(w, h, showDataSourceLayers)}.
     * @return a BufferedImage
     */
    public BufferedImage renderIntoImage() {
        return renderIntoImage(getBounds().width, getBounds().height, true);
    }

    public BufferedImage renderIntoImage(final boolean showDataSourceLayers) {
        return renderIntoImage(getBounds().width, getBounds().height, showDataSourceLayers);
    }
    
    /**
     * Renders the world using all {@code Display2D} layers into a BufferedImage despite what layers are visible in the
     * component, centered on the center of the display.
     * @param w the image width, reduced to an even number
     * @param h the image height, reduced to an even number
     * @param showDataSourceLayers whether data source layers are painted on top
     * @return a BufferedImage
     */
    public BufferedImage renderIntoImage(int w, int h, final boolean showDataSourceLayers) {
        // IEEEremainder returns 1 or -1 for an odd value and 0 for an even one, so 801 becomes 800
        // and 800 stays 800.
        w = (Math.IEEEremainder(w, 2) != 0) ? w - 1 : w;
        h = (Math.IEEEremainder(h, 2) != 0) ? h - 1 : h;
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = (Graphics2D) image.getGraphics();
        g.setBackground(new Color(0, 0, 0));
        g.clearRect(0, 0, w, h);
        // Maps the display's center to the image's center. For a 1000x800 display and a 600x400
        // image, the translation is (-200, -200), so the display point (500, 400) lands at (300,
        // 200).
        g.translate(-getBounds().width / 2 + w / 2, -getBounds().height / 2 + h / 2);
        //Add anti-aliasing.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        display2D.paint(g);
        if (showDataSourceLayers) {
            // The instanceof test keeps only controls that can be cast to DataSourceInMapViewer
            // before their paint is called.
            for (final WorldControl worldControl : display2D.getWorldDataSourceLayer().getWorldControls(DataSourceInMapViewer.class)) {
                if (worldControl instanceof DataSourceInMapViewer) {
                    ((DataSourceInMapViewer) worldControl).paint(g);
                }
            }
        }
        // Frees the Graphics2D taken from the image; the image itself keeps the rendered pixels.
        g.dispose();
        return image;
    }
}
