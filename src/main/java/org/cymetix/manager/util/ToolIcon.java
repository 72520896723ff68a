package org.cymetix.manager.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.cymetix.kernal.io.Source;

/**
 * Icon loaded by resource path or by name from the palette icon sets, scaled down to a maximum
 * height.
 */
public class ToolIcon
extends ImageIcon
{
    public ToolIcon(String file, int maxHeight)
    {
        setFile(file, maxHeight);
    }
    public ToolIcon(String file)
    {
        setFile(file, 10000); // Effectively no height limit.
    }
    private void setFile(String file, int maxHeight)
    {
        Image i = null;
        
        // Lookup order: an absolute path, then iconset3 for names starting with a digit, then
        // iconset2, then iconset1; the first image found wins. file must be non-empty because
        // charAt(0) is read.
        if (file.startsWith("/"))
            i = Source.getIcon(file);

        // Names starting with a digit are looked up in iconset3.

        if (i == null && Character.isDigit(file.charAt(0)))
            i = Source.getIcon("/org/cymetix/manager/palette/iconset3/" + file);

        // Check iconset2 next.

        if (i == null && getClass().getResource("/org/cymetix/manager/palette/iconset2/" + file) != null)
            i = Source.getIcon("/org/cymetix/manager/palette/iconset2/" + file);

        // Check iconset1 next.

        if (i == null && getClass().getResource("/org/cymetix/manager/palette/iconset1/" + file) != null)
            i = Source.getIcon("/org/cymetix/manager/palette/iconset1/" + file);

        // Failure: make an empty icon.

        if (i == null)
            i = new BufferedImage(32, 32, BufferedImage.TYPE_3BYTE_BGR);

        // If the incoming image is too big, scale it to the maximum allowed size.

        if (i.getHeight(null) > maxHeight)
        {
            // Width -1 keeps the aspect ratio; e.g. a 64x64 image with maxHeight 32 becomes 32x32.
            i = i.getScaledInstance(-1, maxHeight, 0);
        }
        
        // Set the icon to the given image.
        
        setImage(i);
    }
    @Override
    public int getIconWidth()
    {
        return getImage().getWidth(null);
    }
    @Override
    public int getIconHeight()
    {
        return getImage().getHeight(null);
    }
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.drawImage(getImage(), x, y, null);
    }

    /**
     * Draws the arrow at the left and the icon 2 px after it. The canvas height is the arrow's, so
     * a taller icon is cut off. Changes this icon in place and returns it for chaining.
     */
    @Deprecated // Use CompositeIcon instead.
    public ToolIcon addArrow()
    {
        BufferedImage arrow = Source.getIcon("/org/cymetix/manager/palette/iconset1/popupmenu_reverse_action.png");
        BufferedImage i =
                new BufferedImage(arrow.getWidth()+getImage().getWidth(null)+3,
                                  arrow.getHeight(),
                                  BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = i.getGraphics();
        g.drawImage(arrow, 0, 0, null);
        g.drawImage(getImage(), arrow.getWidth()+2, 0, null);
        setImage(i);
        return this;
    }
}
