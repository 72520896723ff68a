/*
 * Draws a transparent Swing "shelf" (a trapezoid with a thin shadow strip under its front edge)
 * and lines up icon buttons, separators and groups of object buttons along it from left to right.
 * paintComponent fetches the cached outline from getShelfShape before drawing the shadow, because
 * getShelfShape refreshes lastWidth, which sets the strip's width. The inner ShelfLayout places
 * every child, and the overridden setLayout installs it whatever manager is passed. Each add
 * method appends a child and validates so the row is laid out again. setColor derives the shadow
 * color from the shelf color.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.io.Source;

public class ShelfPanel extends JPanel
{

    /**
     * The shelf spans x from inset to width minus inset, with its back edge at y = inset and its
     * front edge at y = inset + depth; taper is how far each end of the back edge is pulled
     * inward.
     */
    int inset = 20;
    int taper = 15;
    int depth = 30;

    public ShelfPanel()
    {
        initComponents();

        setLayout(new ShelfLayout());
    }

    private void initComponents()
    {
        setOpaque(false);
        setLayout(null);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        // Drawing on a copy keeps the color changes off the caller's graphics context.
        Graphics2D g2 = (Graphics2D)g.create();

        g2.setColor(shelfColor);

        g2.fill(getShelfShape());

        g2.setColor(shadowColor);

        // The strip is 3 pixels high and starts one pixel below the front edge (y = 51 by
        // default); at width 300 it runs from x = 20 for 260 pixels.
        g2.fillRect(0+inset, inset+depth+1, lastWidth-inset*2, 3);
    }

    private Path2D.Double shelf = null;
    /**
     * A value of -1 never matches a real width, so the first paint always builds the outline.
     */
    private int lastWidth = -1;

    // Rebuilds the trapezoid outline only when the panel width changes
    private Shape getShelfShape()
    {
        // For a width of 200 the corners are (20,50), (35,20), (165,20) and (180,50).
        if (shelf == null || lastWidth != getWidth())
        {
            lastWidth = getWidth();

            shelf = new Path2D.Double();
            shelf.moveTo(0 + inset, inset + depth);
            shelf.lineTo(0 + inset + taper, inset);
            shelf.lineTo(lastWidth - inset - taper, inset);
            shelf.lineTo(lastWidth - inset, inset + depth);
            shelf.lineTo(0 + inset, inset + depth);
        }

        return shelf;
    }

    // Always uses the shelf layout, whatever manager is passed in
    @Override
    public void setLayout(LayoutManager mgr)
    {
        // The JPanel constructor and initComponents' setLayout(null) also land here, so each of
        // those calls installs a fresh ShelfLayout too.
        super.setLayout(new ShelfLayout());
    }

    /**
     * If the source cannot be turned into an image, the stack trace is printed and no button is
     * added.
     */
    public void addButton(String text, Source icon, ActionListener listener)
    {
        try
        {
            addButton(text, icon.toImage(), listener);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The button shows only its icon; text becomes the tooltip and the action command, so a shared
     * listener can tell buttons apart through getActionCommand.
     */
    public void addButton(String text, BufferedImage icon, ActionListener listener)
    {
        JButton objButton = new JButton();

        objButton.setIcon(new ImageIcon(icon));
        objButton.setToolTipText(text);
        objButton.setActionCommand(text);
        objButton.setBorderPainted(false);
        objButton.setContentAreaFilled(false);
        objButton.setFocusPainted(false);
        objButton.setMargin(new Insets(2, 2, 2, 2));
        objButton.addActionListener(listener);
        add(objButton);
        validate();
        doLayout();
    }

    public void addCollapsablePanel(Iterable items, ActionListener listener)
    {
        // The group's buttons sit inside one child panel that uses JPanel's default FlowLayout,
        // and ShelfLayout places that panel as a single unit.
        CollapsablePanel cPanel = new CollapsablePanel(items);
        cPanel.addActionListener(listener);
        add(cPanel);
        validate();
    }

    public void addSeparator()
    {
        JComponent separator = new JComponent()
        {
            @Override
            public void paintComponent(Graphics g)
            {
                // Tilt the line to follow the slope of the shelf at this horizontal position
                int offset = (int)( ShelfPanel.this.taper * ( (double)( this.getBounds().x-ShelfPanel.this.inset-ShelfPanel.this.taper/2 ) / (this.getParent().getWidth()-2*ShelfPanel.this.inset-ShelfPanel.this.taper) - 0.5 )/2.0);

                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(ShelfPanel.this.shadowColor);
                // With inset 20, taper 15, a parent width of 300 and a separator at x = 100, the
                // fraction is 73/245, about 0.298, and the offset is (int)(15 × -0.202 / 2) = -1.
                // The line then runs from (8,0) to (6,height).
                g2.drawLine(ShelfPanel.this.taper/2 - offset, 0, ShelfPanel.this.taper/2+offset, getHeight());
            }
        };
        // At 15 by 20 pixels by default, the separator takes one taper's width in the row.
        separator.setPreferredSize(new Dimension(taper, depth - 10));
        add(separator);
        validate();
    }

    private class ShelfLayout implements LayoutManager
    {
        int currentXOffset = 0;
        /**
         * This is the horizontal gap added after each child, in both the size calculation and the
         * placement.
         */
        int spacingXOffset = 5;

        @Override
        public void addLayoutComponent(String name, Component comp)
        {
        }

        @Override
        public void removeLayoutComponent(Component comp)
        {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent)
        {
            int w = 0;

            for (Component c : parent.getComponents())
            {
                w += c.getPreferredSize().width + spacingXOffset;
            }

            // Includes a trailing gap after the last component. Two 30-pixel buttons give a width
            // of 105. The height covers the shelf and the shadow strip below it, and the minimum
            // size equals the preferred size.
            return new Dimension( w + inset + 15, inset + depth + 1 + 3 );
        }

        @Override
        public Dimension minimumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent)
        {
            int x = 0;

            for (Component c : parent.getComponents())
            {
                // Each child's bottom edge sits 5 pixels above the shelf's front edge, so a
                // 24-pixel-high button gets y = 21. The row starts at x = 35, and a second button
                // follows a 30-wide first one at x = 70.
                c.setBounds(x + inset + 15, inset + depth -5- c.getPreferredSize().height, c.getPreferredSize().width, c.getPreferredSize().height);

                x += c.getPreferredSize().width + spacingXOffset;
            }
        }
    }

    private class CollapsablePanel extends JPanel
    {
        public CollapsablePanel(Iterable items)
        {
            setOpaque(false);

            JButton objButton = new JButton();
            // With null items the group has no buttons.
            if (items == null) return;

            int get1or2 = 0;

            // Count relationships, stopping at two: a single one shows its first object, otherwise the second
            for (Object oo : items)
            {
                if (oo instanceof Relationship)
                {
                    get1or2++;
                    if (get1or2 == 2) break;
                }
            }

            // RRObjects show their type icon and name, and relationships show one of their ends.
            // Any other item gets a brick icon with no tooltip or action command.
            for (Object oo : items)
            {
                objButton = new JButton();

                if (oo instanceof RRObject)
                {
                    RRObject rro = (RRObject)oo;
                    objButton.setIcon(new ImageIcon(rro.type().icon()));
                    objButton.setToolTipText(rro.name().toString());
                    objButton.setActionCommand(rro.name().toString());
                }
                else
                if (oo instanceof Relationship)
                {
                    try
                    {
                        RRObject rro;
                        Relationship r = (Relationship)oo;
                        if (get1or2 == 1) rro = r.getObject1();
                        else rro = r.getObject2();

                        objButton.setIcon(new ImageIcon(rro.type().icon()));
                        objButton.setToolTipText(rro.name().toString());
                        objButton.setActionCommand(rro.name().toString());
                    }
                    catch (UnresolvedLinkException ex)
                    {
                        // The failure is logged, and the button is still added with no icon or
                        // tooltip.
                        Logger.getLogger(ShelfPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                else
                {
                    objButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/brick.png")));
                }

                objButton.setBorderPainted(false);
                objButton.setContentAreaFilled(false);
                objButton.setFocusPainted(false);
                objButton.setMargin(new Insets(2, 2, 2, 2));

                add(objButton);
            }
        }

        public void addActionListener(ActionListener listener)
        {
        }
    }

    private Color shelfColor = Color.WHITE;
    /**
     * The shadow always starts as a darker shade of the shelf color.
     */
    private Color shadowColor = Color.WHITE.darker();

    public Color getColor()
    {
        return shelfColor;
    }

    public void setColor(Color newColor)
    {
        shelfColor = newColor;
        // The shadow cannot be set on its own, because every color change recomputes it; a null
        // color throws at darker().
        shadowColor = newColor.darker();
    }
}
