/*
 * Floating transparent panel that sits on the world-control layer just above an object's map
 * point, holding a close button and a shelf of tool buttons. Setting the display position, the
 * layer, the active flag or the object calls matchBoundsToObjectCenter, which projects the
 * object's coordinate on the display date into layer pixels; setting the object also rebuilds the
 * shelf. A shelf button hands this panel's display position and object to a new WorldControl,
 * attaches it to the application's layer when it has none, activates it and fires CLOSE_EVENT.
 * Closing is reported to listeners as a CLOSE_EVENT property change.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.model.world.location.relationship.TerritoryInMapEditor;

public class ObjectEditingControlsBrowser extends JPanel
implements WorldControl
{
    public ObjectEditingControlsBrowser()
    {
        initComponents();
    }

    public ObjectEditingControlsBrowser(DisplayPosition dpa)
    {
        initComponents();
        // Set after initComponents so the change listener and the first re-centering work on
        // existing components.
        setDisplayPosition(dpa);
    }

    private void initComponents()
    {
        jCloseButton = new JButton();

        setBackground(new Color(0, 0, 0));
        setMinimumSize(new Dimension(400, 60));
        setOpaque(false);
        // With a null layout every child needs explicit bounds; the close button sits at x 330
        // inside the 400 pixel wide panel.
        setLayout(null);

        jCloseButton.setFont(new Font("Dialog", 1, 10)); // NOI18N
        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close.png"))); // NOI18N
        jCloseButton.setToolTipText("Close this object's timeline...");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setMaximumSize(new Dimension(25, 25));
        jCloseButton.setMinimumSize(new Dimension(25, 25));
        jCloseButton.setPreferredSize(new Dimension(25, 25));
        jCloseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jCloseButtonActionPerformed(evt);
            }
        });
        add(jCloseButton);
        jCloseButton.setBounds(330, 20, 25, 25);
        // The shelf gets no bounds here; its size is set in matchButtonsToObjectType, so it is
        // sized only after setObject has run.
        add(jShelfPanel);

    }

    private void jCloseButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jCloseButtonActionPerformed
    {//GEN-HEADEREND:event_jCloseButtonActionPerformed
        // Old value false and new value true always differ, so each click reaches the listeners
        // registered through addCloseListener.
        this.firePropertyChange("CLOSE_EVENT", false, true);
    }//GEN-LAST:event_jCloseButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    ShelfPanel jShelfPanel = new ShelfPanel();
    private JButton jCloseButton;// End of variables declaration//GEN-END:variables
    private DisplayPosition dp;
    private ChangeListener dp_listener = null;

    @Override
    public DisplayPosition getDisplayPosition()
    {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition dp)
    {
        this.dp = dp;
        if (dp != null)
        {
            // Re-centers the panel whenever the display position reports a change, so it follows
            // the object on the map.
            dp_listener = new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    matchBoundsToObjectCenter();
                }
            };
            this.dp.addChangeListener(dp_listener);
        }
        // Runs even for a null position; the null pointer fallback in matchBoundsToObjectCenter
        // then parks the panel at 100,100.
        matchBoundsToObjectCenter();
    }

    private WorldControlLayer worldControlLayer;

    @Override
    public WorldControlLayer getWorldControlLayer()
    {
        return worldControlLayer;
    }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        // Same layer again returns early and skips a needless re-layout.
        if (this.worldControlLayer == worldControlLayer)
        {
            return;
        }

        this.worldControlLayer = worldControlLayer;

        matchBoundsToObjectCenter();
    }

    private int layer = 0;

    @Override
    public void setPreferredLayerDepth(int layer)
    {
        this.layer = layer;
    }

    @Override
    public int getPreferredLayerDepth()
    {
        return layer;
    }

    @Override
    public boolean getShouldBlockObjectSelections()
    {
        // False lets object selections on the map pass through while this panel is shown.
        return false;
    }

    private boolean isActive = true;

    @Override
    public boolean isActive()
    {
        return isActive;
    }

    @Override
    public void setActive(boolean active)
    {
        isActive = active;
        // Passing !active as the old value guarantees the values differ, so activation listeners
        // are notified on every call.
        firePropertyChange("ACTIVATION_EVENT", !active, active);
        if (!active)
        {
            // Deactivating also counts as closing, so close listeners can remove the panel.
            firePropertyChange("CLOSE_EVENT", false, true);
        }
        matchBoundsToObjectCenter();
    }

    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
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
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public void removeActivationListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    private RRObject object = null;

    @Override
    public RRObject getObject()
    {
        return object;
    }

    @Override
    public void setObject(RRObject object)
    {
        this.object = object;
        matchBoundsToObjectCenter();
        matchButtonsToObjectType();
    }

    private void matchBoundsToObjectCenter()
    {
        int w = 400;
        int h = 100;
        try
        {
            Coordinate objectCenter = object.stateOn(dp.getCalendarDate()).coordinate();
            // x is the longitude offset divided by zoom plus half the layer width; object
            // longitude 10, display longitude 8, zoom 0.01 and an 800 wide layer give 200 + 400 =
            // 600.
            int xLayer = (int)((objectCenter.longitude - dp.getLongitude()) / dp.getZoom()) + getWorldControlLayer().getWidth() / 2;
            // Latitude is subtracted the other way because screen y grows downward, and h is
            // subtracted so the bottom edge sits on the object; display latitude 50, object 49,
            // zoom 0.01, 600 high layer give 100 + 300 - 100 = 300.
            int yLayer = (int)((dp.getLatitude() - objectCenter.latitude) / dp.getZoom()) + getWorldControlLayer().getHeight() / 2 - h;
            setBounds(xLayer, yLayer, w, h);
        } catch (NullPointerException npe)
        {
            setBounds(100, 100, w, h);
        }
        // Needed because the null layout does not re-lay out on its own after setBounds.
        revalidate();
        repaint();
    }

    private void matchButtonsToObjectType()
    {
        try
        {
            // Clears the shelf first so repeated setObject calls do not stack duplicate buttons;
            // any exception below leaves the buttons added so far.
            jShelfPanel.removeAll();
            // About the location:
            jShelfPanel.addButton("Create a territory's border", new org.cymetix.kernal.io.Source("/org/cymetix/manager/palette/iconset1/gnome/import_territory.png").toImage(), createWorldControlListener(new TerritoryInMapEditor()));
            jShelfPanel.addSeparator();
            // Overlay functions:
            jShelfPanel.addButton("Overlay a guide image onto the display", new org.cymetix.kernal.io.Source("/org/cymetix/manager/palette/iconset1/gnome/overlay_mapimage.png").toImage(), createWorldControlListener(new OverlayGuideImage()));
            jShelfPanel.addButton("Overlay a WMS layer onto the display", new org.cymetix.kernal.io.Source("/org/cymetix/manager/palette/iconset1/gnome/overlay_WMS.png").toImage(), createWorldControlListener(new OverlayWMSLayer()));
            jShelfPanel.setSize(jShelfPanel.getPreferredSize());
        } catch (Exception e)
        {
        }
    }

    private ActionListener createWorldControlListener(final WorldControl worldControl)
    {
        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The new control gets this panel's position and object before it is activated.
                worldControl.setDisplayPosition(dp);
                worldControl.setObject(getObject());
                if (worldControl.getWorldControlLayer() == null)
                {
                    // Only a control not yet on a layer is added to the application's layer, so
                    // reuse does not add it twice.
                    ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(worldControl);
                }
                worldControl.setActive(true);
                // Closes this browser once the chosen tool has taken over.
                firePropertyChange("CLOSE_EVENT", false, true);
            }
        };
    }
}
