/*
 * Places a small red handle 50 pixels from the parent's center, in the direction of the layer's
 * rotation, and turns drags of it into a new rotation angle for the layer. A press records the
 * handle's offset from the center and the pointer's screen position. Each drag adds the pointer's
 * screen movement to that offset, turns the result into an angle, sets it on the layer and
 * notifies the update listener, and the release notifies the save listener. Painting first
 * re-syncs the location from the layer's rotation, then draws a line to the center of rotation, a
 * ring marking it and the angle in whole degrees.
 */
package org.cymetix.manager.resource.editor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

/**
 * Draggable button which represents a geographic rotation.
 *
 */
public final class GeographicRotationButton extends JButton {

    // Geographic layer being rotated
    private GeorectifiableLayer layer;
    
    // Display position reference
    private final DisplayPosition dp;
    
    // Button rendering properties
    private final static Color buttonColor = new Color( 255, 0, 0 );
    
    // Button rendering properties
    private final static int buttonSize = 12;
    /**
     * Radius in pixels of the circle the handle moves on around the center of rotation.
     */
    private final static int buttonDistFromCenterOfRotation = 50;
    
    private final static int ovalRadius = 5;
    /**
     * The line and ring are drawn half transparent, while the label is drawn fully opaque.
     */
    private final static AlphaComposite ovalAlpha = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.5f );
    private final static AlphaComposite textAlpha = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f );
    private final static BasicStroke ovalStroke = new BasicStroke( 2.0f );
    
    // Geographic rotation button constructor
    public GeographicRotationButton( GeorectifiableLayer layer, DisplayPosition dp, ChangeListener updatelistener, ChangeListener savelistener ) {
        super();
        
        this.layer = layer;
        this.dp = dp;
        
        this.setSize( buttonSize, buttonSize );
        this.setBackground( GeographicRotationButton.buttonColor );
        this.setToolTipText( "Rotate the image to align image north to map north." );
        this.setBorder( BorderFactory.createBevelBorder( 0 ) );
        this.setMargin( new Insets( 2, 2, 2, 2 ) );
        this.setMaximumSize( new Dimension( buttonSize, buttonSize ) );
        this.setMinimumSize( new Dimension( buttonSize, buttonSize ) );
        this.setOpaque( true );
        this.setPreferredSize( new Dimension( buttonSize, buttonSize ) );

        // Rotation dragging
        this.addMouseMotionListener( new MouseMotionAdapter() {
            @Override
            public void mouseDragged( MouseEvent evt ) {
                // Calculate distance dragged
                int dx = evt.getXOnScreen() - dragX1;
                int dy = evt.getYOnScreen() - dragY1;
                // The pointer's position relative to the center is the start offset plus the
                // screen movement; negating that vector and subtracting a quarter turn undoes the
                // sin/-cos form of syncLocation, so a zero drag returns the starting rotation. At
                // rotation 0 the offset is (0, -50), giving atan2(50, 0) - π/2 = 0; at π/2 it is
                // (50, 0), giving atan2(0, -50) - π/2 = π/2.
                double angle = Math.atan2( -dy - dragStartY, -dx - dragStartX ) - (Math.PI/2.0);
                
                // Set rotation angle of image
                layer().setRotation( angle );
                
                // Notify change
                updatelistener.stateChanged( new ChangeEvent( GeographicRotationButton.this ) );
            }
        });
        
        this.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent evt ) {
                // Layer size in screen pixels
                int w = (int) ( layer().getWidthLongitude() / dp.getZoom() );
                int h = (int) ( layer().getHeightLatitude() / dp.getZoom() );
                
                // Store drag start
                dragStartX = (int) (Math.sin(layer().getRotation()) * (double) buttonDistFromCenterOfRotation);
                dragStartY = (int) (-Math.cos(layer().getRotation()) * (double) buttonDistFromCenterOfRotation);
                // Screen coordinates keep this reference fixed while the button itself moves
                // during the drag.
                dragX1 = evt.getXOnScreen();
                dragY1 = evt.getYOnScreen();
            }
            
            @Override
            public void mouseReleased( MouseEvent evt ) {
                savelistener.stateChanged( new ChangeEvent( GeographicRotationButton.this ) );
            }
        });
    }

    /**
     * The press handler writes these and each drag reads them; a drag with no prior press starts
     * from zero.
     */
    int dragStartX = 0;
    int dragStartY = 0;
    int dragX1 = 0;
    int dragY1 = 0;
    
    public void syncLocation() {
        // No dp or layer
        if ((layer == null) || (dp == null)) return;
        
        // Layer size in screen pixels, used when there is no parent
        int w = (int) ( layer.getWidthLongitude() / dp.getZoom() );
        int h = (int) ( layer.getHeightLatitude() / dp.getZoom() );
        // With a parent, the center is the parent's center; otherwise it is half the layer's size
        // in screen pixels, its extent divided by the zoom.
        int centerX =(getParent() != null) ? getParent().getWidth() / 2 : w/2;
        int centerY =(getParent() != null) ? getParent().getHeight() / 2 : h/2;
        
        // Angle 0 puts the handle straight above the center and positive angles move it clockwise,
        // since screen y grows downward; subtracting 6, half of the 12-pixel size, centers the
        // button on that point.
        setLocation( centerX + (int) (Math.sin(layer.getRotation()) * (double) buttonDistFromCenterOfRotation) - 6, centerY + (int)(-Math.cos(layer.getRotation()) * (double) buttonDistFromCenterOfRotation) - 6);
    }
    
    // Override paint to include line from center point
    @Override
    public void paint( Graphics g ) {
        // No dp or layer
        if ((layer == null) || (dp == null)) {
            super.paint(g);
            return;
        }
        
        // Re-syncing on every paint keeps the handle on the layer's current rotation even when
        // that rotation was changed elsewhere.
        syncLocation();
            
        // Get parent container and it's center location
        int centerX = (getParent() != null) ? getParent().getWidth() / 2 : this.getX() + (this.getWidth() / 2);
        int centerY = (getParent() != null) ? getParent().getHeight() / 2 : this.getY() + (this.getHeight() / 2);
        
        // Calculate distance to center
        int dx2center = centerX - this.getX();
        int dy2center = centerY - this.getY();

        // Paint a line to the center of rotation and mark the center with a circle
        Graphics2D g2d = (Graphics2D) g.create();
        // Clearing the clip on this copy lets the line, ring and label reach beyond the 12-pixel
        // bounds.
        g2d.setClip(null);
        g2d.setStroke( ovalStroke );
        g2d.setComposite( ovalAlpha );
        g2d.setColor( buttonColor );
        g2d.drawLine( this.getWidth() / 2, this.getHeight() / 2, dx2center, dy2center );
        g2d.setColor( Color.white );
        g2d.fillOval( dx2center-ovalRadius, dy2center-ovalRadius, ovalRadius*2, ovalRadius*2 );
        g2d.setColor( buttonColor );
        g2d.drawOval( dx2center-ovalRadius, dy2center-ovalRadius, ovalRadius*2, ovalRadius*2 );
        g2d.setComposite( textAlpha );
        g2d.setColor( Color.white );
        final int textX = -30;
        final int textY = -10;
        // White copies offset one pixel each way, then the colored text on top, give the label a
        // light outline; the angle is truncated, so 0.5 radians (28.6°) shows as 28 degrees.
        g2d.drawString( "%d degrees".formatted( (int) Math.toDegrees( layer.getRotation() ) ), textX-1, textY-1 );
        g2d.drawString( "%d degrees".formatted( (int) Math.toDegrees( layer.getRotation() ) ), textX+1, textY+1 );
        g2d.setColor( buttonColor );
        g2d.drawString( "%d degrees".formatted( (int) Math.toDegrees( layer.getRotation() ) ), textX, textY );
        g2d.dispose();
        
        // Drawn last so the button sits above its line and ring.
        super.paint( g );
    }

    /**
     * @return the layer
     */
    public final GeorectifiableLayer layer() {
        return layer;
    }

    /**
     * @param layer the layer to set
     */
    public final void layer(GeorectifiableLayer layer) {
        this.layer = layer;
    }
    
}
