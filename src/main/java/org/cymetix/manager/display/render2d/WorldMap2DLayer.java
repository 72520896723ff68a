package org.cymetix.manager.display.render2d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.util.selector.PlanetSelector;
import org.cymetix.model.world.planet.PlanetMap;

/**
 * This is a layer of the Application's display and is intended to be
 * stacked with other non-interactive components for world rendering.
 *
 */
public final class WorldMap2DLayer extends JPanel {
    public WorldMap2DLayer() {
        initComponents();

        setPlanetMap( PlanetMap.EARTH );
    }

    private PlanetMap jPlanetMap;
    public PlanetMap getPlanetMap() {
        return jPlanetMap;
    }
    public void setPlanetMap(PlanetMap map) {
        jPlanetMap = map;

        // The constructor runs this before any DisplayPosition exists. setDisplayPosition links
        // the map later.
        if (dp != null ) {
            jPlanetMap.setDisplayPosition( getDisplayPosition() );
            jPlanetMap.getDisplayPosition().setPlanet( map );
        }
    }

    private boolean allowRepaint = true;

    /**
     * Set to false if the display does not need to be repainted;
     * only the background is filled then.
     * @param allowRepaint
     */
    public void allowRepaint(boolean allowRepaint) {
        this.allowRepaint = allowRepaint;
    }

    public boolean allowRepaint() {
        return allowRepaint;
    }

    @Override
    public void update(Graphics g) {
        if ( g instanceof Graphics2D ) {
            Graphics2D graphics2D = (Graphics2D) g;
            // Painting without clearing avoids a flash of the background. A non-Graphics2D context
            // paints nothing.
            paint(graphics2D); // prevents calling clearRect(...)
        }
    }

    public static final int mapMaxPix = 250_000;
    public static final int mapMinPix = 1_800;

    private Color backgroundColor = new Color(114, 174, 213);

    /**
     * Needs dp set first, since it is read without a null check.
     */
    @Override
    public void paint(Graphics g) {
        if ( !allowRepaint ) {
            g.setColor( backgroundColor );
            g.fillRect(0, 0, getWidth(), getHeight());

            return; // only the background if repaint not allowed
        }

        // Work on a copy so the clip and hints do not leak into the children painted with g.
        Graphics2D g2 = (Graphics2D) g.create();

        g2.setPaint( Terrain.WATER.color() );
        g2.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC
        );
        g2.setClip(0, 0, getWidth(), getHeight());

        /* If we are zoomed far out then paint ocean */
        if ( dp.getZoomAsTileZoomLevel() <= 7 ) {
            g2.fillRect(0, 0, getWidth(), getHeight());
        }

        // The callback asks this layer to repaint again.
        jPlanetMap.map( dp.getCalendarDate().year() ).paint(g2, dp, () -> {
            repaint();
        });

        g2.dispose();

        super.paintChildren(g);
    }

    private int dragStartX = 0;
    private int dragStartY = 0;

    private void formMousePressed(MouseEvent evt) {
        dragStartX = evt.getXOnScreen();
        dragStartY = evt.getYOnScreen();
    }

    private void formMouseDragged(MouseEvent evt) {
        /* Change the tracked latitude/longitude values */
        double dx = dragStartX - evt.getXOnScreen();
        double dy = dragStartY - evt.getYOnScreen();

        /* Prevent jerking around... ensure delta is greater than 2px */
        if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
            return;
        }
        // Zoom acts as degrees per pixel. Screen y grows downward, so dy is subtracted from the
        // latitude.
        double lat = dp.getLatitude()  - (dy * dp.getZoom());
        double lon = dp.getLongitude() + (dx * dp.getZoom());

        dp.setLocation(lat, lon);

        dragStartX = evt.getXOnScreen();
        dragStartY = evt.getYOnScreen();
    }

    private void formMouseWheelMoved(MouseWheelEvent evt) {
        // Scale factor per wheel step: 1.15 raised to the rotation, floored at 0.05. One notch
        // forward (+1) gives 1.15, which grows the zoom value; one notch back (-1) gives about
        // 0.87.
        double dz = Math.max(Math.pow(1.15, evt.getPreciseWheelRotation()), 0.05);
        int dx = evt.getX() - (getWidth() / 2);
        int dy = evt.getY() - (getHeight() / 2);

        /**
         * Ensure the zoom value does not float too far away from the
         * MIN or MAX value, adjusting the dz value up
         * or down (resp.) so it will not "overflow"
         */
        if (dp.getZoom() > 0.003490658503988659) {
            // If the zoom is already above the maximum, this factor brings it back to exactly the
            // maximum.
            dz = 0.003490658503988659 / dp.getZoom();
        }
        // Cancel the step if it would push past the maximum, or shrink below the minimum.
        if (dp.getZoom() * dz > 0.003490658503988659 ||
            (dz < 1 && dp.getZoom() * dz < 3.999999975690116e-08)) {

            dz = 1;
        }

        // Shift the center so the point under the cursor stays fixed. For example, dx=100,
        // zoom=0.001 and dz=1.15 give dlon = 100 * 0.001 * -0.15 = -0.015.
        double dlon = dx * dp.getZoom() * (1 - dz);
        double dlat = -dy * dp.getZoom() * (1 - dz);

        /**
         * dlat, dlon are going to be slightly off due to the elliptical
         * shape of the earth. We won't adjust for this.
         */
        dp.setLocation(dp.getLatitude() + dlat, dp.getLongitude() + dlon, dp.getZoom() * dz);
    }

    private DisplayPosition dp = null;
    public DisplayPosition getDisplayPosition(){
        return dp;
    }

    private ChangeListener dp_listener = null;

    /**
     * Will call dp.setPlanet( jPlanetMap ), so call setPlanetMap
     * before this if you intend to use a specific planet map. Else
     * Earth will default be used.
     * @param dp
     */
    public void setDisplayPosition(DisplayPosition dp) {
        this.dp = dp;
        this.dp_listener = (ChangeEvent e) -> {
            repaint();
        };
        this.dp.addChangeListener(dp_listener);

        if (jPlanetMap != null) {
            jPlanetMap.setDisplayPosition( this.dp );
            this.dp.setPlanet( jPlanetMap );
        }
    }

    private void initComponents() {
        setBackground(new Color(114, 174, 213));
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                formMouseDragged(evt);
            }
            public void mouseMoved(MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent evt) {
                formMouseWheelMoved(evt);
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }
        });
        setLayout(new BorderLayout());
    }

    /* Mouse movement is not handled */
    private void formMouseMoved(MouseEvent evt) {
    }

    private void formMouseClicked(MouseEvent evt) {
        ApplicationFrame
            .getApplicationFrame()
            .getDisplay()
            .getWorldObjectLayer()
            .handleMouseClicked(evt);
    }

    private PlanetSelector jPlanetSelector = new PlanetSelector();
}
