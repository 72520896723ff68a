/*
 * Paints two icons as one, left to right with a fixed gap, each centred within the taller one's
 * height.
 */
package org.cymetix.manager.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Two icons side by side: the first at the left and the second 2 px after it, both centred
 * vertically. Replaces {@link ToolIcon#addArrow()}, which draws the same into one image.
 */
public class CompositeIcon implements Icon
{
    private static final int GAP = 2;

    private final Icon first;
    private final Icon second;

    public CompositeIcon(Icon first, Icon second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        int h = getIconHeight();
        // With a 16x16 first icon and an 8x4 second, the total is 26x16. The second icon is drawn
        // 18 pixels right of and 6 pixels below the origin; odd height differences round down.
        first.paintIcon(c, g, x, y + (h - first.getIconHeight()) / 2);
        second.paintIcon(c, g, x + first.getIconWidth() + GAP, y + (h - second.getIconHeight()) / 2);
    }

    @Override
    public int getIconWidth()
    {
        return first.getIconWidth() + GAP + second.getIconWidth();
    }

    @Override
    public int getIconHeight()
    {
        return Math.max(first.getIconHeight(), second.getIconHeight());
    }
}
