package org.cymetix.manager.resource.editor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

/**
 * Draggable button which represents a geographic control point.
 *
 */
public final class GeographicControlPointButton extends JButton {

    // Geographic control point reference
    private final GeographicControlPoint gcp;

    // Geographic layer the control point is associated with
    private final GeorectifiableLayer layer;

    // Display position reference
    private final DisplayPosition dp;

    // Should details be shown
    private boolean showDetails = false;

    // Drag start track
    private Point dragStart = null;

    // Button rendering properties
    private final static Color buttonColor = new Color( 120, 40, 150 );

    // Button rendering properties
    private final static int buttonSize = 12;

    private final static int ovalRadius = 30;
    private final static AlphaComposite ovalAlpha = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.2f );
    private final static BasicStroke ovalStroke = new BasicStroke( 8.0f );

    private JPopupMenu jPopupMenu = new JPopupMenu();

    // Geographic control point button constructor
    public GeographicControlPointButton( GeographicControlPoint gcp, GeorectifiableLayer layer, DisplayPosition dp, ChangeListener gcpUpdateListener ) {
        super();

        this.gcp = gcp;
        this.layer = layer;
        this.dp = dp;

        this.setSize( buttonSize, buttonSize );
        this.setBackground( buttonColor );
        this.setToolTipText( "Georectify the image by matching control points from the image to the map." );
        this.setBorder( BorderFactory.createBevelBorder( 0 ) );
        this.setMargin( new Insets( 2, 2, 2, 2 ) );
        this.setMaximumSize( new Dimension( buttonSize, buttonSize ) );
        this.setMinimumSize( new Dimension( buttonSize, buttonSize ) );
        this.setOpaque( true );
        this.setPreferredSize( new Dimension( buttonSize, buttonSize ) );

        // Control point dragging
        this.addMouseMotionListener( new MouseMotionAdapter() {
            @Override
            public void mouseDragged( MouseEvent evt ) {
                // Dragging only moves a point that is already placed; before the image point
                // exists, a click places it instead.
                if (hasImagePointSet()) {
                    // Update coordinate
                    updateCoordinateFromMousePointer( evt );

                    // Update control point for fast rendering
                    layer.notifyGCPChanged(gcp, GeorectifiableLayer.RenderingMode.FAST);

                    // Repaint map parent container
                    if (getParent() != null) {
                        // The point's marker is drawn by the layer outside this button, so the
                        // parent must repaint, not just the button.
                        getParent().repaint();
                    }
                }
            }
        });

        this.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseEntered( MouseEvent evt ) {
                // Show details
                showDetails = true;

                // Refresh button
                revalidate();
                repaint();
            }

            @Override
            public void mouseExited( MouseEvent evt ) {
                // Hide details
                showDetails = false;

                // Refresh button
                revalidate();
                repaint();
            }

            // A press, release and click arrive in that order. On the placing click, mouseReleased
            // runs while imagepixel is still null and does nothing, so the point is placed only
            // here. Later clicks only open the popup.
            @Override
            public void mouseClicked( MouseEvent evt ) {
                // Check if having set image point
                if (!hasImagePointSet()) {
                    // Update coordinate
                    updateCoordinateFromMousePointer( evt );

                    // Calculate new image pixel
                    gcp.imagepixel = layer.getImagePixelForCoordinate( gcp.coordinate );

                    // Add control point to layer
                    layer.addGCP( gcp );

                    // Update button position
                    updateButtonLocation();

                    // Notify change
                    gcpUpdateListener.stateChanged( new ChangeEvent( gcp ) );

                    // Repaint map parent container
                    if (getParent() != null) {
                        getParent().repaint();
                    }
                }

                // Having image point set
                else {
                    // Check for popup trigger
                    if (evt.isPopupTrigger() || evt.getButton() == MouseEvent.BUTTON2) {
                        // Show popup menu
                        jPopupMenu.show( GeographicControlPointButton.this, 0, 6 );
                    }
                }
            }

            // Popup triggers are checked on press as well as on click, because some platforms
            // report isPopupTrigger only on press. BUTTON2 is the middle button.
            @Override
            public void mousePressed( MouseEvent evt ) {
                // Check for popup trigger
                if (evt.isPopupTrigger() || evt.getButton() == MouseEvent.BUTTON2) {
                    // Show popup menu
                    jPopupMenu.show( GeographicControlPointButton.this, 0, 6 );
                }
                
                // No popup trigger
                else {
                    // Check if having set image point
                    if (hasImagePointSet()) {
                        // Set fast rendering on drag start
                        layer.setRenderingMode( GeorectifiableLayer.RenderingMode.FAST );
                    }

                    // Store drag start
                    dragStart = new Point();
                    dragStart.x = evt.getX();
                    dragStart.y = evt.getY();
                }
            }

            // Stores the final position and switches the layer back to full rendering after the
            // fast rendering used while dragging.
            @Override
            public void mouseReleased( MouseEvent evt ) {
                // Check if having set image point
                if (hasImagePointSet()) {
                    // Update coordinate
                    updateCoordinateFromMousePointer( evt );

                    // Update control point in layer
                    layer.notifyGCPChanged(gcp, GeorectifiableLayer.RenderingMode.FULL);

                    // Notify change
                    gcpUpdateListener.stateChanged( new ChangeEvent( gcp ) );

                    // Refresh button
                    revalidate();

                    // Repaint map parent container
                    if (getParent() != null) {
                        getParent().repaint();
                    }

                    // Some platforms report the popup trigger only on release
                    if (evt.isPopupTrigger()) {
                        // Show popup menu
                        jPopupMenu.show( GeographicControlPointButton.this, 0, 6 );
                    }
                }
            }
        });

        // Popup menu

        // Delete control point menu item
        JMenuItem jDeleteMenuItem = new JMenuItem();

        jDeleteMenuItem.setText( "Remove control point" );
        // The parent is captured before removal because getParent() returns null once the button
        // is removed.
        jDeleteMenuItem.addActionListener( e -> {
            // Get parent container
            Container c = GeographicControlPointButton.this.getParent();

            // Remove control point button
            c.remove( GeographicControlPointButton.this );

            // Remove control point
            layer.removeGCP( gcp );

            // Notify change
            gcpUpdateListener.stateChanged( new ChangeEvent( gcp ) );

            // Revalidate and repaint parent container
            c.revalidate();
            c.repaint();
        } );

        jPopupMenu.add( jDeleteMenuItem );

        // reset control point to neutral position
        JMenuItem jResetMenuItem = new JMenuItem();

        jResetMenuItem.setText( "Reset control point to neutral position" );
        // Moves the coordinate back to where the layer's current georectification maps the stored
        // image pixel, discarding the user's offset.
        jResetMenuItem.addActionListener(e -> {
            // Update control point
            gcp.coordinate = layer.getCoordinateForImagePixel(gcp.imagepixel);

            // Update control point in layer
            layer.notifyGCPChanged(gcp, GeorectifiableLayer.RenderingMode.FULL);

            // Update button location
            updateButtonLocation();

            // Notify change
            gcpUpdateListener.stateChanged(new ChangeEvent(gcp));

            // Revalidate and repaint parent container
            revalidate();
            if (getParent() != null) {
                getParent().repaint();
            }
        } );

        jPopupMenu.add( jResetMenuItem );
    }

    // Update gcp.coordinate from MouseEvent's location on screen
    private void updateCoordinateFromMousePointer( MouseEvent evt ) {
        // Get parent container
        Container parent = getParent();

        // Calculate pointer X, Y screen point
        Point screenPixels = new Point( evt.getLocationOnScreen() );

        // The result is relative to the parent, whose centre is taken as the layer's centre
        // coordinate below.
        SwingUtilities.convertPointFromScreen( screenPixels, parent );

        // Calculate new (latitude, longitude)
        Coordinate c = new Coordinate(
            -((((float) screenPixels.y - 0.2f) - ((float) parent.getHeight() / 2.0f)) * dp.getZoom() ) +  layer.getCenterLatitude(),
            (((float) screenPixels.x - 0.1f) - ((float) parent.getWidth() / 2.0f)) * dp.getZoom() + layer.getCenterLongitude()
        );

        // Update control point
        gcp.coordinate = c;
    }

    // Update button location
    private void updateButtonLocation() {
        // A coordinate takes precedence over the image pixel. This is the inverse of the mapping
        // in updateCoordinateFromMousePointer, with an int cast that truncates toward zero.
        // Example: coordinate (11, 21), centre (10, 20), zoom 0.01, parent 800x600 gives (500,
        // 200), so the location is (494, 194).
        if (gcp.coordinate != null) {
            int x, y;

            // Get parent container and it's center location
            Container parent = this.getParent();

            // Without a parent the centre is taken as 0, so the location is relative to the
            // origin.
            int centerX = (parent == null) ? 0 : parent.getWidth() / 2;
            int centerY = (parent == null) ? 0 : parent.getHeight() / 2;

            // Calculate current new screen x, y
            x = ((int) ((gcp.coordinate.longitude - layer.getCenterLongitude()) / dp.getZoom())) + centerX;
            y = ((int) ((-gcp.coordinate.latitude + layer.getCenterLatitude()) / dp.getZoom())) + centerY;

            // Set new location
            setLocation(x - (buttonSize/2), y - (buttonSize/2));
        }

        else if (gcp.imagepixel != null) {
            // Set new location
            setLocation( (int) gcp.imagepixel.getX() - (buttonSize/2), (int) gcp.imagepixel.getY() - (buttonSize/2) );
        }
    }

    // Sync control point button location with gcp.coordinate
    public void syncLocation() {
        updateButtonLocation();
    }

    // Once the image point is set, repaint the enclosing control layer (or parent) instead of just the button
    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        // gcp is null if this runs from the JButton constructor, before the field is assigned.
        if ((gcp == null) || (!hasImagePointSet())) {
            super.repaint(tm,x,y,width,height);
            return;
        }

        // Once placed, paint draws past the button's bounds, so the whole control layer is
        // repainted to avoid stale strokes.
        WorldControlLayer worldControlLayer = 
            (WorldControlLayer) SwingUtilities.getAncestorOfClass(WorldControlLayer.class, this);

        if (worldControlLayer != null) {
            worldControlLayer.repaint();
        } else if (getParent() != null) {
            getParent().repaint();
        }
    }

    // Override paint to include line from center point
    @Override
    public void paint( Graphics g ) {
        // Repositioning on every paint keeps the button aligned with the current zoom and layer
        // centre.
        updateButtonLocation();
        if (hasImagePointSet()) {
            if (showDetails) {
                // A copy of the graphics is used so that clearing the clip does not affect the
                // caller's graphics.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setClip(null);
                g2d.setColor( buttonColor );

                // The line runs from the button's top-left corner; an empty Optional draws no
                // line.
                layer.getTransformedPixelforImagePixel( gcp.imagepixel )
                    .ifPresent(p -> {
                        g2d.drawLine(
                            0,
                            0,
                            (int) (p.getX() * layer.getWidthLongitude() * dp.getZoom() / layer.getWidthImagePixels()),
                            (int) (p.getY() * layer.getHeightLatitude() * dp.getZoom() / layer.getHeightImagePixels())
                        );
                    }
                );

                g2d.dispose();
            }
            // The face and border are drawn after the detail line so the button sits on top of it.
            super.paintComponent( g );
            super.paintBorder( g );
        } else if ((this.getX() != 0) && (this.getY() != 0)) {
            // Create graphics intance to paint an circle to help find coordinate point
            Graphics2D g2d = (Graphics2D) g.create();
            // Until the image point is set, only the finder circle and label are drawn, not the
            // button face. Nothing is drawn while the button is still at x 0 or y 0.
            g2d.setClip(null);
            g2d.setColor( GeographicControlPointButton.buttonColor );
            g2d.drawString( "SELECT IMAGE POINT", -50, -10 );
            g2d.setPaint( Color.yellow );
            g2d.setStroke( ovalStroke );
            g2d.setComposite( ovalAlpha );
            // The circle is centred on the button: radius 30 on a 12 px button starts at (-24,
            // -24) with a 60 px diameter.
            g2d.drawOval((0-ovalRadius) + (this.getWidth() / 2), (0-ovalRadius) + (this.getHeight() / 2), ovalRadius*2, ovalRadius*2 );
            g2d.dispose();
        }
    }

    // Check if the image point is set
    public boolean hasImagePointSet() {
        // The point counts as placed once imagepixel exists, whether or not a coordinate is set.
        return ( (gcp != null) && (gcp.imagepixel != null) );
    }

}
