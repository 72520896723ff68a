/*
 * Draws a translucent black speech bubble over a map layer, showing an object's name and any other
 * spellings, placed so the bubble's arrow tip lands on the object's projected coordinate.
 * setObject fills the label, repositions the bubble and restarts a one-shot 8-second Swing timer
 * that removes the control from its WorldControlLayer. setDisplayPosition hooks a change listener
 * so that changes to the display position reposition it, and setWorldControlLayer repositions it
 * as well. Positioning needs the object, the display position and the layer all set; until then
 * the bubble stays hidden at zero size.
 */
package org.cymetix.manager.object.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;

/**
 * A WorldControl that shows the object's name (and its other spellings) in a small
 * bubble pointing at the object's location in the WorldControlLayer.
 * Will remove itself after a certain amount of time.
 */
public final class ObjectHover extends JPanelBase implements WorldControl {

    public ObjectHover() {
        initComponents();
    }

    public ObjectHover(DisplayPosition dpa) {
        initComponents();
        setDisplayPosition(dpa);
    }

    private void initComponents() {
        jShowAsButtonGroup = new javax.swing.ButtonGroup();
        jShowLinkButtonGroup = new javax.swing.ButtonGroup();
        jObjectLabel = new javax.swing.JLabel();

        setBackground(new java.awt.Color(0, 0, 0));
        setMaximumSize(new java.awt.Dimension(400, 35));
        setMinimumSize(new java.awt.Dimension(250, 35));
        setPreferredSize(new java.awt.Dimension(250, 35));
        setLayout(new java.awt.GridBagLayout());

        jObjectLabel.setFont(new java.awt.Font("Arial", 0, 10)); // NOI18N
        jObjectLabel.setForeground(new java.awt.Color(255, 255, 255));
        jObjectLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jObjectLabel.setText("Rome");
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5,5,5,5);
        add(jObjectLabel, gridBagConstraints);
    }

    private javax.swing.ButtonGroup jShowAsButtonGroup;
    private javax.swing.ButtonGroup jShowLinkButtonGroup;
    private javax.swing.JLabel jObjectLabel;

    /**
     * Bubble body in component coordinates; the 800x300 start value is replaced by w x (h-12) once
     * the bubble is positioned.
     */
    private Rectangle jBackground = new Rectangle(0, 0, 800, 300);

    /**
     * Triangle whose base lies on the body's bottom edge and whose tip is 12 px lower; the y
     * values read jBackground.height, so jBackground must stay declared above these arrays.
     */
    private int[] jBackgroundArrow_x = new int[]{40, 50, 60};
    private int[] jBackgroundArrow_y = new int[]{jBackground.height, jBackground.height+12, jBackground.height};

    /**
     * Black drawn at 30% opacity gives the see-through bubble.
     */
    private AlphaComposite alpha = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, .3f);

    /**
     * super.paint is not called, so only the bubble and the children are drawn, never the opaque
     * black background set in initComponents. The composite goes on a copy of the Graphics, so the
     * label drawn through the original g stays fully opaque.
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(alpha);
        g2.setPaint(Color.BLACK);
        g2.fillRoundRect(jBackground.x, jBackground.y, jBackground.width, jBackground.height, 20, 20);
        g2.fillPolygon(jBackgroundArrow_x, jBackgroundArrow_y, 3);
        g2.dispose();
        paintChildren(g);
    }

    /* ----------------------------------
	 * Other Properties
	 * ---------------------------------- */

    private RRObject object = null;

    public RRObject getObject() {
        return object;
    }

    public void setObject(RRObject object) {
        this.object = object;

        if(object == null) {
            jObjectLabel.setText("No object");
        } else {
            Name name = object.name();
            String text = name.toString();
            // For example "Rome" with spellings Roma and Rom gives "Rome (Roma, Rom)": every
            // spelling adds ", " and the final two characters are cut before the closing
            // parenthesis.
            if(name.hasOtherSpellings()) {
                text += " (";
                for(String spelling : name.getOtherSpellings()) {
                    text += (spelling + ", ");
                }
                text = text.substring(0, text.length()-2);
                text += ")";
            }
            jObjectLabel.setText(text);
        }

        matchBoundsToObjectCenter();

        // Stopping the old countdown means only the latest object's 8 seconds count, so
        // re-targeting the hover keeps it alive.
        if(timer != null) {
            timer.stop();
        }
        // Runs once on the event thread; the layer can be null if the hover was never attached, so
        // removal is skipped then.
        timer = new Timer(8000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(getWorldControlLayer() != null) {
                    getWorldControlLayer().removeWorldControl(ObjectHover.this);
                }
                timer = null;
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    private Timer timer = null;

    private DisplayPosition dp;
    private ChangeListener dp_listener = null;

    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    /**
     * The listener reads this.dp at event time, so each pan, zoom or date change re-centres the
     * bubble on the object.
     */
    public void setDisplayPosition(DisplayPosition dp) {
        this.dp = dp;

        if(dp != null) {
            dp_listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    matchBoundsToObjectCenter();
                }
            };
            this.dp.addChangeListener(dp_listener);
        }
        matchBoundsToObjectCenter();
    }

    @Override
    public boolean getShouldBlockObjectSelections() {
        return false;
    }

    private WorldControlLayer worldControlLayer;

    @Override
    public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }

    private int layer = 0;
    @Override
    public void setPreferredLayerDepth(int level) {
        layer = level;
    }
    @Override
    public int getPreferredLayerDepth() {
        return layer;
    }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        // Reattaching to the same layer is a no-op and skips the reposition.
        if(this.worldControlLayer == worldControlLayer) return;

        this.worldControlLayer = worldControlLayer;

        matchBoundsToObjectCenter();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void setActive(boolean newValue) {
    }

    /**
     * Listeners are kept as property-change listeners under the "CLOSE_EVENT" and
     * "ACTIVATION_EVENT" property names.
     */
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    public void addActivationListener(PropertyChangeListener listener) {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    public void removeActivationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    /**
     * Width comes from the rendered label text plus 25 px, clamped to 70..300; height stays the
     * preferred 35. With w=125, xObject=31, the arrow spans x 21..41 and its tip sits at (31, 35),
     * which is the point aligned with the object's screen position.
     */
    private void matchBoundsToObjectCenter() {
        int w = getPreferredSize().width;
        int h = getPreferredSize().height;

        try {
            // getGraphics returns null before the label is displayable, which throws here and
            // leaves the preferred width of 250.
            Graphics g = jObjectLabel.getGraphics();
            w = (int) g.getFontMetrics(jObjectLabel.getFont()).getStringBounds(jObjectLabel.getText(), g).getWidth() + 25;
            w = Math.max(70, Math.min(w, 300));
        } catch(Exception e) {
            // Not yet displayable; keep the preferred width.
        }

        try {
            Coordinate objectCenter = null;
            if(object.existsOn(dp.getCalendarDate())) {
                objectCenter = object.stateOn(dp.getCalendarDate()).coordinate();

                int xObject = w / 4;
                int yObject = h;

                jBackground.setBounds(0, 0, w, h-12);
                jBackgroundArrow_x = new int[]{xObject-10, xObject, xObject+10};
                jBackgroundArrow_y = new int[]{jBackground.height, jBackground.height+12, jBackground.height};

                // Longitude offset from the view centre divided by zoom, plus half the layer
                // width, gives the screen x; latitude is subtracted the other way because screen y
                // grows downward.
                int xLayer = (int) ((objectCenter.longitude - dp.getLongitude()) / dp.getZoom())
                        + (getWorldControlLayer().getWidth() / 2);
                int yLayer = (int) ((dp.getLatitude() - objectCenter.latitude) / dp.getZoom())
                        + (getWorldControlLayer().getHeight() / 2);

                setBounds(xLayer - xObject, yLayer - yObject, w, h);

                setVisible(true);
            } else {
                setBounds(100, 100, 0, 0);
                setVisible(false);
            }
        } catch (NullPointerException npe) {
            setBounds(100, 100, 0, 0);
            setVisible(false);
        }

        revalidate();
        repaint();
    }
}
