/*
 * Shows a guide image as a translucent, movable and resizable Swing panel over a map display,
 * placed by a centre latitude/longitude and a width/height in map units.
 * matchBoundsToMapCoordinates turns those four values into pixel bounds using the
 * DisplayPosition's centre and zoom and the WorldControlLayer's size. Dragging the panel or its
 * corner buttons converts the pixel travel back into map units, updates the values, re-fits the
 * bounds and saves them to Preferences under keys built from the image file name. A lock toggle
 * switches the active state, which shows or hides the controls and attaches or detaches the move
 * handler. Close requests and lock changes leave as property change events.
 */
package org.cymetix.manager.old;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;

public class OverlayGuideImage extends JPanel implements WorldControl
{
    /**
     * Constructs a new guide image overlay.
     */
    public OverlayGuideImage()
    {
        // Field initializers such as alpha, prefs, dragStart and mouseHandler run before this
        // body, so mouseHandler already exists when it is attached below. dp is still null at this
        // point, so the reset leaves the centre at 0,0 with a size of 0.5 by 0.5.
        resetMapCoordinates();
        initComponents();
        // The control starts active, so the mouse handler for moving the image is attached now.
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        revalidate();
        repaint();
    }
    
    /**
     * Builds the tools popup menu and the child controls at fixed pixel positions. The corner
     * buttons keep these starting positions only until matchBoundsToMapCoordinates first runs and
     * moves them to the panel's real corners.
     */
    private void initComponents()
    {
        jToolsPopupMenu = new javax.swing.JPopupMenu();
        jLoadMenuItem = new javax.swing.JMenuItem();
        jCloseMenuItem = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        jOpacityMenuItem = new javax.swing.JMenuItem();
        jCheckBoxMenuItem1 = new javax.swing.JCheckBoxMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        jMenuItem4 = new javax.swing.JMenuItem();
        jRadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItem3 = new javax.swing.JRadioButtonMenuItem();
        buttonGroup1 = new javax.swing.ButtonGroup();
        jOpacitySlider = new javax.swing.JSlider();
        jBRSizeButton = new javax.swing.JButton();
        jTLSizeButton = new javax.swing.JButton();
        jBLSizeButton = new javax.swing.JButton();
        jTRSizeButton = new javax.swing.JButton();
        jLockButton = new javax.swing.JToggleButton();
        jToolsButton = new javax.swing.JButton();
        jCloseButton = new javax.swing.JButton();

        jLoadMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/map.png"))); // NOI18N
        jLoadMenuItem.setText("Load guide image...");
        jLoadMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jLoadMenuItemActionPerformed(evt);
            }
        });
        jToolsPopupMenu.add(jLoadMenuItem);

        jCloseMenuItem.setText("Close");
        jCloseMenuItem.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCloseMenuItemActionPerformed(evt);
            }
        });
        jToolsPopupMenu.add(jCloseMenuItem);
        jToolsPopupMenu.add(jSeparator3);

        jOpacityMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/shading.png"))); // NOI18N
        jOpacityMenuItem.setText("Opacity:");
        jOpacityMenuItem.setEnabled(false);
        jToolsPopupMenu.add(jOpacityMenuItem);

        jCheckBoxMenuItem1.setSelected(true);
        jCheckBoxMenuItem1.setText("50%");
        jToolsPopupMenu.add(jCheckBoxMenuItem1);
        jToolsPopupMenu.add(jSeparator4);

        jMenuItem4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/shape_handles.png"))); // NOI18N
        jMenuItem4.setText("Position controls:");
        jMenuItem4.setEnabled(false);
        jToolsPopupMenu.add(jMenuItem4);

        buttonGroup1.add(jRadioButtonMenuItem1);
        jRadioButtonMenuItem1.setSelected(true);
        jRadioButtonMenuItem1.setText("Sizing");
        jToolsPopupMenu.add(jRadioButtonMenuItem1);

        buttonGroup1.add(jRadioButtonMenuItem2);
        jRadioButtonMenuItem2.setText("Rotation");
        jToolsPopupMenu.add(jRadioButtonMenuItem2);

        buttonGroup1.add(jRadioButtonMenuItem3);
        jRadioButtonMenuItem3.setText("Pinching");
        jToolsPopupMenu.add(jRadioButtonMenuItem3);

        setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(102, 102, 102)));
        // A non-opaque panel lets the map underneath show wherever paintComponent draws with
        // partial alpha.
        setOpaque(false);
        // With no layout manager, each child stays where setBounds or setLocation puts it, and
        // matchBoundsToMapCoordinates relies on that to pin the buttons to the corners.
        setLayout(null);

        jOpacitySlider.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        // 40 matches the 0.4f starting value of alpha. The value is set before the change listener
        // is attached, so it fires no event.
        jOpacitySlider.setValue(40);
        jOpacitySlider.setPreferredSize(new java.awt.Dimension(100, 16));
        jOpacitySlider.addChangeListener(new javax.swing.event.ChangeListener()
        {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jOpacitySliderStateChanged(evt);
            }
        });
        add(jOpacitySlider);
        jOpacitySlider.setBounds(100, 10, 90, 30);

        jBRSizeButton.setToolTipText("Resize the ");
        jBRSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jBRSizeButton.setMaximumSize(new java.awt.Dimension(20, 20));
        jBRSizeButton.setMinimumSize(new java.awt.Dimension(20, 20));
        jBRSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
        // The listeners sit on the button itself, so press and release coordinates are relative to
        // the button. The button does not move during the drag, so their difference is the
        // pointer's travel in pixels.
        jBRSizeButton.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                jBRSizeButtonMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                jBRSizeButtonMouseReleased(evt);
            }
        });
        add(jBRSizeButton);
        jBRSizeButton.setBounds(0, 0, 12, 12);

        jTLSizeButton.setToolTipText("Resize the ");
        jTLSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jTLSizeButton.setMaximumSize(new java.awt.Dimension(20, 20));
        jTLSizeButton.setMinimumSize(new java.awt.Dimension(20, 20));
        jTLSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
        jTLSizeButton.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                jTLSizeButtonMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                jTLSizeButtonMouseReleased(evt);
            }
        });
        add(jTLSizeButton);
        jTLSizeButton.setBounds(280, 0, 12, 12);

        jBLSizeButton.setToolTipText("Resize the ");
        jBLSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jBLSizeButton.setMaximumSize(new java.awt.Dimension(20, 20));
        jBLSizeButton.setMinimumSize(new java.awt.Dimension(20, 20));
        jBLSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
        jBLSizeButton.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                jBLSizeButtonMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                jBLSizeButtonMouseReleased(evt);
            }
        });
        add(jBLSizeButton);
        jBLSizeButton.setBounds(0, 190, 12, 12);

        jTRSizeButton.setToolTipText("Resize the ");
        jTRSizeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jTRSizeButton.setMaximumSize(new java.awt.Dimension(20, 20));
        jTRSizeButton.setMinimumSize(new java.awt.Dimension(20, 20));
        jTRSizeButton.setPreferredSize(new java.awt.Dimension(12, 12));
        jTRSizeButton.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                jTRSizeButtonMousePressed(evt);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                jTRSizeButtonMouseReleased(evt);
            }
        });
        add(jTRSizeButton);
        jTRSizeButton.setBounds(280, 190, 12, 12);

        jLockButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/unlock.png"))); // NOI18N
        jLockButton.setBorderPainted(false);
        jLockButton.setContentAreaFilled(false);
        jLockButton.setFocusPainted(false);
        jLockButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/encrypted.png"))); // NOI18N
        // A selected lock button means locked, which is why the handler passes the inverse of the
        // selection to setActive.
        jLockButton.addItemListener(new java.awt.event.ItemListener()
        {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                jLockButtonItemStateChanged(evt);
            }
        });
        add(jLockButton);
        jLockButton.setBounds(10, 10, 30, 30);

        jToolsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/action.png"))); // NOI18N
        jToolsButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jToolsButtonActionPerformed(evt);
            }
        });
        add(jToolsButton);
        jToolsButton.setBounds(40, 10, 60, 30);

        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close.png"))); // NOI18N
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCloseButtonActionPerformed(evt);
            }
        });
        add(jCloseButton);
        jCloseButton.setBounds(240, 10, 40, 32);
    }
    
    private void jOpacitySliderStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_jOpacitySliderStateChanged
    {//GEN-HEADEREND:event_jOpacitySliderStateChanged
        
        // Over the slider's default 0 to 100 range, the value becomes a fraction: 40 gives 0.4f,
        // and 0 makes the image fully transparent.
        alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, jOpacitySlider.getValue() * 0.01f);
        repaint();
        
    }//GEN-LAST:event_jOpacitySliderStateChanged

    /**
     * Resizes from the top-right corner while keeping the bottom-left corner fixed. The width
     * changes by the full horizontal travel and the centre moves by half of it. For example, with
     * zoom 0.25 and a drag 20 pixels right, the width grows by 5 and the longitude by 2.5.
     */
    private void jTRSizeButtonMouseReleased(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jTRSizeButtonMouseReleased
    {//GEN-HEADEREND:event_jTRSizeButtonMouseReleased
        
        // Make sure the mouse is enabled...
        if(!isActive)
        {
            return;
        }
        
        // Update map coordinates...
        mapLongitude += (evt.getX() - dragStart[TR].x) * getDisplayPosition().getZoom() / 2.0;
        // Screen y grows downward while latitude grows upward, hence the subtraction. Dragging up
        // 8 pixels at zoom 0.25 gives dy = -8, so the latitude rises by 1 and the height grows by
        // 2, leaving the bottom edge in place.
        mapLatitude  -= (evt.getY() - dragStart[TR].y) * getDisplayPosition().getZoom() / 2.0;
        mapWidth     += (evt.getX() - dragStart[TR].x) * getDisplayPosition().getZoom();
        mapHeight    -= (evt.getY() - dragStart[TR].y) * getDisplayPosition().getZoom();
        // The bounds are re-fitted before saving so the panel shows the new values straight away.
        // Saving writes nothing when no image file is set, because saveMapCoordinates swallows the
        // resulting exception.
        matchBoundsToMapCoordinates();

        // Save parameters for this guide image...
        saveMapCoordinates();
        
    }//GEN-LAST:event_jTRSizeButtonMouseReleased

    /**
     * Records where the drag began, in the button's own coordinates. The matching release handler
     * subtracts this point, so both ends share one coordinate space.
     */
    private void jTRSizeButtonMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jTRSizeButtonMousePressed
    {//GEN-HEADEREND:event_jTRSizeButtonMousePressed
        
        // Set drag point...
        dragStart[TR].x = evt.getX();
        dragStart[TR].y = evt.getY();
        
    }//GEN-LAST:event_jTRSizeButtonMousePressed

    /**
     * Resizes from the top-left corner, keeping the bottom-right fixed, so the width shrinks as x
     * grows. A drag 20 pixels left at zoom 0.25 gives dx = -20: the longitude falls by 2.5 and the
     * width grows by 5.
     */
    private void jTLSizeButtonMouseReleased(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jTLSizeButtonMouseReleased
    {//GEN-HEADEREND:event_jTLSizeButtonMouseReleased
        
        // Make sure the mouse is enabled...
        if(!isActive)
        {
            return;
        }
        
        // Update map coordinates...
        mapLongitude += (evt.getX() - dragStart[TL].x) * getDisplayPosition().getZoom() / 2.0;
        mapLatitude  -= (evt.getY() - dragStart[TL].y) * getDisplayPosition().getZoom() / 2.0;
        mapWidth     -= (evt.getX() - dragStart[TL].x) * getDisplayPosition().getZoom();
        mapHeight    -= (evt.getY() - dragStart[TL].y) * getDisplayPosition().getZoom();
        matchBoundsToMapCoordinates();
        
        // Save parameters for this guide image...
        saveMapCoordinates();

    }//GEN-LAST:event_jTLSizeButtonMouseReleased

    private void jTLSizeButtonMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jTLSizeButtonMousePressed
    {//GEN-HEADEREND:event_jTLSizeButtonMousePressed
        
        // Set drag point...
        dragStart[TL].x = evt.getX();
        dragStart[TL].y = evt.getY();
        
    }//GEN-LAST:event_jTLSizeButtonMousePressed

    /**
     * Resizes from the bottom-right corner, keeping the top-left fixed. A drag 8 pixels down at
     * zoom 0.25 lowers the latitude by 1 and grows the height by 2, so the top edge stays put.
     */
    private void jBRSizeButtonMouseReleased(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jBRSizeButtonMouseReleased
    {//GEN-HEADEREND:event_jBRSizeButtonMouseReleased
        
        // Make sure the mouse is enabled...
        if(!isActive)
        {
            return;
        }
        
        // Update map coordinates...
        mapLongitude += (evt.getX() - dragStart[BR].x) * getDisplayPosition().getZoom() / 2.0;
        mapLatitude  -= (evt.getY() - dragStart[BR].y) * getDisplayPosition().getZoom() / 2.0;
        mapWidth     += (evt.getX() - dragStart[BR].x) * getDisplayPosition().getZoom();
        mapHeight    += (evt.getY() - dragStart[BR].y) * getDisplayPosition().getZoom();
        matchBoundsToMapCoordinates();

        // Save parameters for this guide image...
        saveMapCoordinates();
        
    }//GEN-LAST:event_jBRSizeButtonMouseReleased

    /**
     * Resizes from the bottom-left corner, keeping the top-right fixed: the width shrinks as x
     * grows and the height grows as y grows.
     */
    private void jBLSizeButtonMouseReleased(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jBLSizeButtonMouseReleased
    {//GEN-HEADEREND:event_jBLSizeButtonMouseReleased
        
        // Make sure the mouse is enabled...
        if(!isActive)
        {
            return;
        }
        
        // Update map coordinates...
        mapLongitude += (evt.getX() - dragStart[BL].x) * getDisplayPosition().getZoom() / 2.0;
        mapLatitude  -= (evt.getY() - dragStart[BL].y) * getDisplayPosition().getZoom() / 2.0;
        mapWidth     -= (evt.getX() - dragStart[BL].x) * getDisplayPosition().getZoom();
        mapHeight    += (evt.getY() - dragStart[BL].y) * getDisplayPosition().getZoom();
        matchBoundsToMapCoordinates();

        // Save parameters for this guide image...
        saveMapCoordinates();
        
    }//GEN-LAST:event_jBLSizeButtonMouseReleased

    private void jBLSizeButtonMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jBLSizeButtonMousePressed
    {//GEN-HEADEREND:event_jBLSizeButtonMousePressed
        
        // Set drag point...
        dragStart[BL].x = evt.getX();
        dragStart[BL].y = evt.getY();
        
    }//GEN-LAST:event_jBLSizeButtonMousePressed

    private void jBRSizeButtonMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jBRSizeButtonMousePressed
    {//GEN-HEADEREND:event_jBRSizeButtonMousePressed
        
        // Set drag point...
        dragStart[BR].x = evt.getX();
        dragStart[BR].y = evt.getY();
        
    }//GEN-LAST:event_jBRSizeButtonMousePressed

    private void jLockButtonItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jLockButtonItemStateChanged
    {//GEN-HEADEREND:event_jLockButtonItemStateChanged
        
        // setActive writes the selection back to the button, and that write causes no further item
        // event because the selection already matches.
        setActive(!jLockButton.isSelected());
        
    }//GEN-LAST:event_jLockButtonItemStateChanged

    /**
     * Lets the user pick a JPG, GIF or PNG file, then loads it. Loading also restores any
     * coordinates saved earlier for that file name.
     */
    private void jLoadMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jLoadMenuItemActionPerformed
    {//GEN-HEADEREND:event_jLoadMenuItemActionPerformed
        
        // Create the file chooser...
        JFileChooser chooser = new JFileChooser();

        // Set file filter...
        chooser.setFileFilter(new FileNameExtensionFilter("JPG, PNG, and GIF Images",
                                                          "jpg","gif","png"));
        
        // Set current directory...
        try
        {
            chooser.setCurrentDirectory(new File(IOUtilities.getUserPath()));
        }
        catch(IOException ioe)
        {
            // When the user path cannot be resolved, the chooser opens in the suggested path
            // instead.
            chooser.setCurrentDirectory(new File(IOUtilities.getSuggestedUserPath()));
        }
        
        // Show the dialog; wait for the response...
        int returnVal = chooser.showOpenDialog(this);
        
        // Open the image file...
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            // Set the map image from the selected file
            setMapImageFilename(chooser.getSelectedFile());
        }

    }//GEN-LAST:event_jLoadMenuItemActionPerformed

    /**
     * jCloseMenuItemActionPerformed; jCloseButtonActionPerformed:
     */
    private void jCloseMenuItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCloseMenuItemActionPerformed
    {//GEN-HEADEREND:event_jCloseMenuItemActionPerformed
    
        // The old and new values always differ, so the event is always delivered to listeners
        // registered through addCloseListener.
        firePropertyChange("CLOSE_EVENT", false, true);
    
    }//GEN-LAST:event_jCloseMenuItemActionPerformed

    private void jToolsButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jToolsButtonActionPerformed
    {//GEN-HEADEREND:event_jToolsButtonActionPerformed
        
        // Open the popup menu...
        jToolsPopupMenu.show(jToolsButton, 0, jToolsButton.getHeight());
        
    }//GEN-LAST:event_jToolsButtonActionPerformed

    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCloseButtonActionPerformed
    {//GEN-HEADEREND:event_jCloseButtonActionPerformed
    
        firePropertyChange("CLOSE_EVENT", false, true);
    
    }//GEN-LAST:event_jCloseButtonActionPerformed

    @Override
    protected void paintComponent(Graphics g)
    {
        // Draws through a copy of the Graphics so the alpha composite does not leak into the
        // border and child controls, which Swing paints later with the original.
        Graphics2D g2 = (Graphics2D)g.create();
        
        if(getMapImage() == null)
        {
            g2.setComposite(alpha);
            g2.setPaint(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());

            // The text goes through g, not g2, so it draws at full opacity. The offsets of 80 and
            // 8 only roughly centre it.
            g.drawString("SELECT A GUIDE IMAGE",
                         getWidth()/2 - 80,
                         getHeight()/2 - 8);
        }
        else
        {
            g2.setComposite(alpha);
            // The image is stretched to the panel's bounds without keeping its aspect ratio. Those
            // bounds come from mapWidth and mapHeight, so the aspect ratio is whatever the user
            // sized.
            g2.drawImage(getMapImage(), 0, 0, getWidth(), getHeight(), null);
        }
        g2.dispose();
    }
    
    /**
     * Centres the image on the current display position when one exists, otherwise at 0,0. The
     * size is always reset to 0.5 by 0.5 map units.
     */
    private void resetMapCoordinates()
    {
        // Store map coordinates...
        if(dp == null)
        {
            mapLatitude = 0.0;
            mapLongitude = 0.0;
        }
        else
        {
            mapLatitude = dp.getLatitude();
            mapLongitude = dp.getLongitude();
        }

        // Set size of map...
        mapWidth = 0.5;
        mapHeight = 0.5;
    }
    
    /**
     * Starts from reset values, then overrides them with any saved ones. For a file named
     * guide.png, the keys are guide.png.mapLatitude and so on. When no file is set, getName
     * throws, the exception is ignored, and the reset values remain. Keys use only the file name,
     * so same-named files in different folders share one saved placement.
     */
    private void loadMapCoordinates()
    {
        try
        {
            // Reset map coordinates...
            resetMapCoordinates();
            
            // Modify local map coordinates for the map image...
            String mif = getMapImageFile().getName() + ".";
            mapLatitude = prefs.getDouble(mif + "mapLatitude", mapLatitude);
            mapLongitude = prefs.getDouble(mif + "mapLongitude", mapLongitude);
            mapWidth = prefs.getDouble(mif + "mapWidth", mapWidth);
            mapHeight = prefs.getDouble(mif + "mapHeight", mapHeight);
        }
        catch(Exception e)
        {
            // catch and ignore the exception
        }
    }
    
    /**
     * Uses the same file-name key prefix as loadMapCoordinates, so a later load of the same file
     * name gets these values back.
     */
    private void saveMapCoordinates()
    {
        try
        {
            // Write map coordinates to the preferences...
            String mif = getMapImageFile().getName() + ".";
            prefs.putDouble(mif + "mapLatitude", mapLatitude);
            prefs.putDouble(mif + "mapLongitude", mapLongitude);
            prefs.putDouble(mif + "mapWidth", mapWidth);
            prefs.putDouble(mif + "mapHeight", mapHeight);
        }
        catch(Exception e)
        {
            // catch and ignore the exception
        }
    }
    
    private void matchBoundsToMapCoordinates()
    {
        // Calculate bounds in pixels using latitude, longitude, and size
        // coordinates storing the instance variables; also, calculation
        // depends on values of the WorldControlLayer and DisplayPosition,
        // storing those instance variables...
        int x = 200;
        int y = 200;
        int w = 300;
        int h = 200;
        // Fixed bounds of 300 by 200 centred at 200,200 are used until a display position, a
        // control layer and an image are all present. Otherwise the offset from the display centre
        // in map units is divided by zoom and added to half the layer size. For example, with
        // mapLongitude 12, display longitude 10, zoom 0.25 and layer width 800, x is 8 + 400 =
        // 408. With latitude 4 against 5 and layer height 600, y is 4 + 300 = 304. A 50 by 25 size
        // gives w 200 and h 100, so the bounds become (308, 254, 200, 100).
        if(dp != null && getWorldControlLayer() != null && mapImage != null)
        {
            x = (int)((mapLongitude - dp.getLongitude()) / dp.getZoom()) + getWorldControlLayer().getWidth()/2;
            y = (int)((dp.getLatitude() - mapLatitude) / dp.getZoom()) + getWorldControlLayer().getHeight()/2;
            w = (int)(mapWidth / dp.getZoom());
            h = (int)(mapHeight / dp.getZoom());        
        }
        
        // Set bounds...
        setBounds(x - w/2, y - h/2, w, h);
        
        // Set the location of the buttons...
        jTLSizeButton.setLocation(0, 0);
        // The buttons are pinned to the new corners on every re-fit. With w 200 and 12-pixel
        // buttons, the right-hand ones sit at x 188, and the 40-wide close button at 200 - 40 - 10
        // = 150.
        jTRSizeButton.setLocation(w - jTRSizeButton.getWidth(), 0);
        jBLSizeButton.setLocation(0, h - jBLSizeButton.getHeight());
        jBRSizeButton.setLocation(w - jBRSizeButton.getWidth(), h - jBRSizeButton.getHeight());
        jCloseButton.setLocation(w - jCloseButton.getWidth() - 10, 10);

        // Revalidate and repaint...
        revalidate();
        repaint();
    }
    
    /**
     * Drag start points, indexed by the MOVE, TL, TR, BL and BR constants below. Each gesture
     * writes only its own slot, so a move and a resize never overwrite each other's start point.
     */
    private Point[] dragStart = { new Point(), new Point(), new Point(),
                                  new Point(), new Point(), new Point() };
    private static final int MOVE = 0,
                             TL = 1, TR = 2,
                             BL = 3, BR = 4;
    private AlphaComposite   alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
    private AlphaComposite   alpha80 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
    private AffineTransform  transform = new AffineTransform();
    /**
     * Saved placements for every guide image share this one node, told apart by the file-name key
     * prefix.
     */
    private Preferences      prefs = IOUtilities.getPreferences(OverlayGuideImage.class);
    private File             mapImageFile; // filename
    private BufferedImage    mapImage;
    private DisplayPosition  dp; // display position
    
    public File getMapImageFile()
    {
        return mapImageFile;
    }
    
    /**
     * The file is stored before reading, so coordinates are keyed by it even if the read fails. If
     * ImageIO finds no reader for the file, it returns null and the panel shows the placeholder.
     * On an IOException, the previous image stays.
     */
    public void setMapImageFilename(File mapImageFile)
    {
        // Store the file...
        this.mapImageFile = mapImageFile;
        
        // Catch IOExceptions from the following:
        try
        {
            // Read the file into a buffered image...
            setMapImage(ImageIO.read(mapImageFile));
        }
        catch(IOException ioe)
        {
            System.out.println("Problem loading map imagery: " + ioe);
        }
    }
    
    public BufferedImage getMapImage()
    {
        return mapImage;
    }
    
    /**
     * Coordinates must be loaded before the bounds are matched, or the panel would be sized from
     * the old image's values.
     */
    public void setMapImage(BufferedImage mapImage)
    {
        // Store the map imagery...
        this.mapImage = mapImage;
        
        // Load the map coordinates...
        loadMapCoordinates();
        
        // Match map coordinates to drawing (panel)...
        matchBoundsToMapCoordinates();
    }

    private ChangeListener dp_listener = null;
    private WorldControlLayer  worldControlLayer;
    
    @Override
    public DisplayPosition getDisplayPosition()
    {
        return dp;
    }
    
    @Override
    public void setDisplayPosition(DisplayPosition dp)
    {
        // The panel has to follow the map when it pans or zooms, so the listener re-fits the
        // bounds whenever the display position changes. Setting null stores it and returns without
        // re-fitting.
        this.dp = dp;
        
        // Nothing to listen to without a display position...
        if(dp == null)
        {
            return;
        }
        
        // Add a listener
        this.dp_listener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                matchBoundsToMapCoordinates();
            }
        };
        this.dp.addChangeListener(dp_listener);
        
        // Match bounds to map coordinates...
        matchBoundsToMapCoordinates();
    }
    
    @Override
    public RRObject getObject()
    {
        // Always throws, because this control never has a selected object. setObject accordingly
        // ignores its argument.
        throw new IllegalArgumentException("OverlayGuideImage does not have a "
                                         + "currently selected object.");
    }
    
    @Override
    public void setObject(RRObject object)
    {
        // no-op
    }
    
    @Override
    public WorldControlLayer getWorldControlLayer()
    {
        return worldControlLayer;
    }
    
    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        this.worldControlLayer = worldControlLayer;
    }
    
    @Override
    public void setPreferredLayerDepth(int layer)
    {
        // no-op
    }
    
    @Override
    public int getPreferredLayerDepth()
    {
        // Always 100, whatever setPreferredLayerDepth was given.
        return 100;
    }
    
    @Override
    public boolean getShouldBlockObjectSelections()
    {
        // Never blocks object selection in the layers beneath.
        return false;
    }
    
    private boolean isActive = true;
    
    /**
     * Returns true if this world control layer can affect change to the
     * objects in the scene.
     * @return a boolean signifying the active state of this control
     */
    @Override
    public boolean isActive()
    {
        return isActive;
    }
    
    /**
     * Sets the active state of this world control layer; shows or hides the
     * editing controls and adds or removes the mouse handler used to move
     * the guide image.
     * @param active - true if these edit functions can be used; false otherwise
     */
    @Override
    public void setActive(boolean active)
    {
        // The new state is stored before the button is updated. If setSelected fires the item
        // listener, the nested setActive then sees no transition, adds or removes no listener, and
        // its property event is dropped because the old and new values are equal.
        boolean oldValue = isActive;
        this.isActive = active;
        
        // Reflect change in state to the toggle button...
        jLockButton.setSelected(!active);
        
        // Show or hide the sizing buttons depending...
        jBLSizeButton.setVisible(active);
        jBRSizeButton.setVisible(active);
        jTLSizeButton.setVisible(active);
        jTRSizeButton.setVisible(active);
        jOpacitySlider.setVisible(active);
        jToolsButton.setVisible(active);
        jCloseButton.setVisible(active);

        // Which additional listeners to add or remove depend on the new
        // activation state of this window.
        if(active && !oldValue)
        {
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
        }
        else if(!active && oldValue)
        {
            removeMouseListener(mouseHandler);
            removeMouseMotionListener(mouseHandler);
        }

        // Notify listeners that the guide image is now locked or unlocked:
        firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
    }
    
    /**
     * Moves the image without resizing it. Press and release coordinates are relative to this
     * panel, which does not move during the drag, so their difference is the total travel.
     */
    private transient MouseAdapter mouseHandler = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent evt)
        {
            dragStart[MOVE].x = evt.getX();
            dragStart[MOVE].y = evt.getY();
        }

        // For example, at zoom 0.25, a drag 40 pixels right and 8 down adds 10 to the longitude
        // and subtracts 2 from the latitude. The bounds are then re-fitted and saved.
        @Override
        public void mouseReleased(MouseEvent evt)
        {
            // Make sure the mouse is enabled...
            if(!isActive)
            {
                return;
            }

            // Update map coordinates...
            mapLongitude += (evt.getX() - dragStart[MOVE].x) * getDisplayPosition().getZoom();
            mapLatitude  -= (evt.getY() - dragStart[MOVE].y) * getDisplayPosition().getZoom();
            matchBoundsToMapCoordinates();

            // Save parameters for this guide image...
            saveMapCoordinates();
        }
    };
    
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
        // Listeners hear only CLOSE_EVENT, fired by both the close button and the close menu item.
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    @Override
    public void addActivationListener(PropertyChangeListener listener)
    {
        // Listeners hear only ACTIVATION_EVENT, fired by setActive with the old and new active
        // states.
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    @Override
    public void removeActivationListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    /**
     * Centre and size in the same map units as the display position, where one pixel equals zoom
     * units. matchBoundsToMapCoordinates derives the panel bounds from these, and the mouse
     * handlers update them.
     */
    private double mapLatitude, mapLongitude;
    private double mapWidth, mapHeight;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jBLSizeButton;
    private javax.swing.JButton jBRSizeButton;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItem1;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JMenuItem jCloseMenuItem;
    private javax.swing.JMenuItem jLoadMenuItem;
    private javax.swing.JToggleButton jLockButton;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jOpacityMenuItem;
    private javax.swing.JSlider jOpacitySlider;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem1;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem2;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItem3;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JButton jTLSizeButton;
    private javax.swing.JButton jTRSizeButton;
    private javax.swing.JButton jToolsButton;
    private javax.swing.JPopupMenu jToolsPopupMenu;
}
