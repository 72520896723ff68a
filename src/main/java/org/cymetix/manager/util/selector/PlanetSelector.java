/*
 * A Swing panel that draws the solar system as a row of clickable images and lets the user pick a
 * body to view. Clicking a planet or the Moon passes the matching PlanetMap constant to setPlanet
 * and then fires a CLOSE_EVENT property change, while the close button fires CLOSE_EVENT alone. As
 * a WorldControl it keeps an active flag and a WorldControlLayer reference. Close and activation
 * listeners are ordinary property-change listeners registered under the CLOSE_EVENT and
 * ACTIVATION_EVENT names. Attaching a layer stretches the panel to the layer's width.
 */
package org.cymetix.manager.util.selector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.model.world.planet.PlanetMap;

/**
 * Allows the user to select a planet map and set their display to show it.
 */
public class PlanetSelector extends JPanel implements WorldControl
{
    
    /**
     * Constructor for a new PlanetSelector.
     */
    public PlanetSelector()
    {
        
        // Builds and places every child first, then gives the panel its own bounds. The panel
        // stays 800 pixels wide until setWorldControlLayer supplies a layer.
        this.initComponents();
        this.setBounds(0, 75, 800, 195);
        
        // Relayout and redraw so the new bounds and children show at once rather than on the next
        // unrelated repaint.
        this.revalidate();
        this.repaint();
        
    }
    
    /**
     * Creates each child, styles it, registers its listener, adds it, then fixes its position with
     * setBounds. Each icon is loaded from the classpath. A missing image makes getResource return
     * null, and the ImageIcon constructor then throws, so construction fails.
     */
    private void initComponents()
    {
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        jComboBox1 = new JComboBox<>();
        jCloseButton = new JButton();
        jSunLabel = new JLabel();
        jMercuryButton = new JButton();
        jVenusButton = new JButton();
        jEarthButton = new JButton();
        jMarsButton = new JButton();
        jJupiterButton = new JButton();
        jSaturnButton = new JButton();
        jUranusButton = new JButton();
        jNeptuneButton = new JButton();
        jPlutoButton = new JButton();
        jMoonButton = new JButton();
        
        setBackground(new Color(0, 0, 0));
        setMinimumSize(new Dimension(432, 213));
        setPreferredSize(new Dimension(432, 213));
        // With no layout manager, only setBounds places a child. A child added without bounds
        // stays zero by zero and never shows. The size hints set on some buttons below are
        // therefore not used for placement.
        setLayout(null);
        
        jLabel1.setFont(new Font("Lucida Grande", Font.BOLD, 13));
        jLabel1.setForeground(new Color(255, 255, 0));
        jLabel1.setText("Select a planet to switch your display to its surface.");
        add(jLabel1);
        // The label starts at x 230, just right of the combo box, which spans x 40 to 220 on the
        // same row.
        jLabel1.setBounds(230, 150, 490, 30);
        
        jLabel3.setFont(new Font("Lucida Grande", Font.PLAIN, 8));
        jLabel3.setForeground(new Color(153, 153, 153));
        jLabel3.setText("Neither planet sizes nor distances are to scale.");
        jLabel3.setHorizontalTextPosition(SwingConstants.LEADING);
        add(jLabel3);
        // At x 1200 this hint is drawn only once the panel is wider than 1200 pixels, which can
        // happen after setWorldControlLayer widens it.
        jLabel3.setBounds(1200, 0, 210, 20);
        
        // A fixed list of star-system names. It is disabled, so the first entry always stays
        // selected, and no shown code reads the selection.
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "Sol Solar System", "Alpha Centauri", "Barnard's Star", "Wolf 359", "Sirius", "Tau Ceti", "Epsilon Eridani", "Procyon", "Lalande 21185" }));
        jComboBox1.setEnabled(false);
        add(jComboBox1);
        jComboBox1.setBounds(40, 160, 180, 27);
        
        jCloseButton.setFont(new Font("Dialog", Font.BOLD, 10));
        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close.png")));
        jCloseButton.setToolTipText("Close this timeline window.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setMaximumSize(new Dimension(25, 25));
        jCloseButton.setMinimumSize(new Dimension(25, 25));
        jCloseButton.setPreferredSize(new Dimension(25, 25));
        // Each button uses this same wiring: an anonymous listener that forwards the event to the
        // button's private handler method.
        jCloseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jCloseButtonActionPerformed(evt);
            }
        });
        add(jCloseButton);
        jCloseButton.setBounds(10, 160, 25, 25);
        
        jSunLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Sun.jpg")));
        add(jSunLabel);
        // The negative origin pushes part of the 150 by 265 sun image off the top-left edge, so
        // only its right portion shows at the panel's edge.
        jSunLabel.setBounds(-70, -30, 150, 265);
        
        jMercuryButton.setForeground(new Color(153, 153, 153));
        jMercuryButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Mercury.jpg")));
        jMercuryButton.setText("Mercury");
        jMercuryButton.setBorderPainted(false);
        jMercuryButton.setContentAreaFilled(false);
        // The name sits centred below the planet image. All planet buttons use this pair.
        jMercuryButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // These size hints match the bounds set at the end of this block, 70 by 62, which are what
        // actually size the button.
        jMercuryButton.setMaximumSize(new Dimension(100, 62));
        jMercuryButton.setMinimumSize(new Dimension(70, 62));
        jMercuryButton.setPreferredSize(new Dimension(70, 62));
        jMercuryButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jMercuryButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jMercuryButtonActionPerformed(evt);
            }
        });
        add(jMercuryButton);
        jMercuryButton.setBounds(110, 60, 70, 62);
        
        jVenusButton.setForeground(new Color(255, 102, 51));
        jVenusButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Venus.jpg")));
        jVenusButton.setText("Venus");
        jVenusButton.setBorderPainted(false);
        jVenusButton.setContentAreaFilled(false);
        jVenusButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jVenusButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jVenusButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jVenusButtonActionPerformed(evt);
            }
        });
        add(jVenusButton);
        // Planet buttons are placed left to right at increasing x. Each width and height are
        // chosen per icon, so sizes differ from button to button.
        jVenusButton.setBounds(210, 50, 70, 84);
        
        jEarthButton.setForeground(new Color(153, 153, 255));
        jEarthButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/EarthView.jpg")));
        jEarthButton.setText("Earth");
        jEarthButton.setBorderPainted(false);
        jEarthButton.setContentAreaFilled(false);
        jEarthButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jEarthButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jEarthButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jEarthButtonActionPerformed(evt);
            }
        });
        add(jEarthButton);
        jEarthButton.setBounds(320, 50, 79, 93);
        
        jMarsButton.setForeground(new Color(255, 204, 102));
        jMarsButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Mars.jpg")));
        jMarsButton.setText("Mars");
        jMarsButton.setBorderPainted(false);
        jMarsButton.setContentAreaFilled(false);
        jMarsButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jMarsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jMarsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jMarsButtonActionPerformed(evt);
            }
        });
        add(jMarsButton);
        jMarsButton.setBounds(510, 50, 67, 80);
        
        jJupiterButton.setForeground(new Color(255, 204, 102));
        jJupiterButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Jupiter.jpg")));
        jJupiterButton.setText("Jupiter");
        jJupiterButton.setBorderPainted(false);
        jJupiterButton.setContentAreaFilled(false);
        jJupiterButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jJupiterButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jJupiterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jJupiterButtonActionPerformed(evt);
            }
        });
        add(jJupiterButton);
        jJupiterButton.setBounds(620, 20, 123, 139);
        
        jSaturnButton.setForeground(new Color(255, 204, 102));
        jSaturnButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Saturn.jpg")));
        jSaturnButton.setText("Saturn");
        jSaturnButton.setBorderPainted(false);
        jSaturnButton.setContentAreaFilled(false);
        jSaturnButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // A zero gap puts the name directly under the Saturn image. The other buttons keep the
        // default gap.
        jSaturnButton.setIconTextGap(0);
        jSaturnButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jSaturnButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jSaturnButtonActionPerformed(evt);
            }
        });
        add(jSaturnButton);
        // Saturn spans x 760 to 960. At the initial 800-pixel width only its first 40 pixels are
        // visible, and children past the right edge are clipped.
        jSaturnButton.setBounds(760, 10, 200, 150);
        
        jUranusButton.setForeground(new Color(0, 204, 204));
        jUranusButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Uranus.jpg")));
        jUranusButton.setText("Uranus");
        jUranusButton.setBorderPainted(false);
        jUranusButton.setContentAreaFilled(false);
        jUranusButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jUranusButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jUranusButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jUranusButtonActionPerformed(evt);
            }
        });
        add(jUranusButton);
        jUranusButton.setBounds(980, 30, 99, 119);
        
        jNeptuneButton.setForeground(new Color(153, 153, 255));
        jNeptuneButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Neptune.jpg")));
        jNeptuneButton.setText("Neptune");
        jNeptuneButton.setBorderPainted(false);
        jNeptuneButton.setContentAreaFilled(false);
        jNeptuneButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jNeptuneButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jNeptuneButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jNeptuneButtonActionPerformed(evt);
            }
        });
        add(jNeptuneButton);
        jNeptuneButton.setBounds(1150, 30, 107, 121);
        
        jPlutoButton.setForeground(new Color(153, 153, 153));
        jPlutoButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Pluto.jpg")));
        jPlutoButton.setText("Pluto");
        jPlutoButton.setBorderPainted(false);
        jPlutoButton.setContentAreaFilled(false);
        jPlutoButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jPlutoButton.setMaximumSize(new Dimension(600, 50));
        jPlutoButton.setMinimumSize(new Dimension(60, 50));
        jPlutoButton.setPreferredSize(new Dimension(60, 50));
        jPlutoButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jPlutoButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jPlutoButtonActionPerformed(evt);
            }
        });
        add(jPlutoButton);
        // Pluto ends at x 1370, the rightmost child, so the whole row shows only when the layer is
        // at least about 1370 pixels wide.
        jPlutoButton.setBounds(1310, 70, 60, 50);
        
        jMoonButton.setForeground(new Color(153, 153, 153));
        jMoonButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/Moon.jpg")));
        jMoonButton.setText("Moon");
        jMoonButton.setBorderPainted(false);
        jMoonButton.setContentAreaFilled(false);
        jMoonButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jMoonButton.setMaximumSize(new Dimension(100, 100));
        jMoonButton.setMinimumSize(new Dimension(70, 70));
        jMoonButton.setPreferredSize(new Dimension(70, 70));
        jMoonButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jMoonButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jMoonButtonActionPerformed(evt);
            }
        });
        add(jMoonButton);
        // The Moon sits at x 380 to 450, overlapping the right edge of Earth's 320 to 399 span.
        jMoonButton.setBounds(380, 60, 70, 70);
    }
    
    /**
     * Each planet handler follows this pattern: it hands its PlanetMap constant to setPlanet, then
     * fires CLOSE_EVENT from false to true. Because the two values differ,
     * Component.firePropertyChange always delivers the event to listeners added through
     * addCloseListener.
     */
    private void jMercuryButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.MERCURY);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jVenusButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.VENUS);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jEarthButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.EARTH);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jMarsButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.MARS);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jJupiterButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.JUPITER);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jSaturnButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.SATURN);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jUranusButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.URANUS);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jNeptuneButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.NEPTUNE);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jPlutoButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.PLUTO);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void jMoonButtonActionPerformed(ActionEvent evt)
    {
        
        this.setPlanet(PlanetMap.MOON);
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    /**
     * Fires the same CLOSE_EVENT as the planet handlers but skips setPlanet, so listeners cannot
     * tell a plain close from a selection by this event alone.
     */
    private void jCloseButtonActionPerformed(ActionEvent evt)
    {
        
        this.firePropertyChange("CLOSE_EVENT", false, true);
        
    }
    
    private void setPlanet(PlanetMap map)
    {
        
        //Do nothing yet.
        
    }
    
    /**
     * Every call throws, so callers of this WorldControl must not ask it for a selected object.
     */
    @Override
    public RRObject getObject()
    {
        
        throw new IllegalArgumentException("PlanetSelector does not have a "
                + "currently selected object.");
        
    }
    
    /**
     * The argument is ignored, so a later getObject still throws.
     */
    @Override
    public void setObject(RRObject object)
    {
        
        //Do nothing.
        
    }
    
    /**
     * Null until setWorldControlLayer is called, and it may be set back to null.
     */
    private WorldControlLayer worldControlLayer;
    
    @Override
    public WorldControlLayer getWorldControlLayer()
    {
        
        return this.worldControlLayer;
        
    }
    
    /**
     * Stores the layer even when it is null. Only a non-null layer changes the bounds, so passing
     * null keeps the last size.
     */
    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        
        //Set the layer.
        
        this.worldControlLayer = worldControlLayer;
        
        //If the controlLayer isn't null, resize to fit the WorldControlLayer's dimensions.
        
        if(worldControlLayer != null)
        {
            
            // Keeps y at 75 and height at 195 and takes the layer's width plus one. For example, a
            // 1024-pixel layer gives bounds of 0, 75, 1025, 195.
            this.setBounds(0, 75, worldControlLayer.getWidth() + 1, 195);
            
            this.revalidate();
            this.repaint();
            
        }
        
    }
    
    /**
     * The result is false in every state, independent of the active flag or the chosen planet.
     */
    @Override
    public boolean getShouldBlockObjectSelections()
    {
        
        return false;
        
    }
    
    /**
     * Starts true, so a new panel reports itself active before any setActive call.
     */
    private boolean isActive = true;
    
    @Override
    public boolean isActive()
    {
        
        return this.isActive;
        
    }
    
    /**
     * Component.firePropertyChange drops events whose old and new values are equal. Going from
     * true to false notifies listeners with true and then false, but calling setActive(true) on an
     * already active panel notifies no one.
     */
    @Override
    public void setActive(boolean active)
    {
        
        //Get the old value.
        
        boolean oldValue = this.isActive;
        
        //Set as the new value.
        
        this.isActive = active;
        
        //Throw a PropertyChangeEvent.
        
        this.firePropertyChange("ACTIVATION_EVENT", oldValue, this.isActive);
        
    }
    
    /**
     * The listener is keyed to the CLOSE_EVENT name, so it hears close and planet clicks but not
     * ACTIVATION_EVENT changes.
     */
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
        
        //Add as a PropertyChangeListener.
        
        this.addPropertyChangeListener("CLOSE_EVENT", listener);
        
    }
    
    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener)
    {
        
        //Remove as a PropertyChangeListener.
        
        this.removePropertyChangeListener("CLOSE_EVENT", listener);
        
    }
    
    /**
     * Registered only for ACTIVATION_EVENT, so it is notified solely by setActive calls that
     * change the flag.
     */
    @Override
    public void addActivationListener(PropertyChangeListener listener)
    {
        
        //Add as a PropertyChangeListener.
        
        this.addPropertyChangeListener("ACTIVATION_EVENT", listener);
        
    }
    
    @Override
    public void removeActivationListener(PropertyChangeListener listener)
    {
        
        //Remove as a PropertyChangeListener.
        
        this.removePropertyChangeListener("ACTIVATION_EVENT", listener);
        
    }
    
    @Override
    public DisplayPosition getDisplayPosition()
    {
        
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
        
    }
    
    /**
     * The argument is ignored and nothing is stored.
     */
    @Override
    public void setDisplayPosition(DisplayPosition displayPositionAssistant)
    {
        
        //Do nothing.
        
    }
    
    /**
     * The requested depth is discarded, so getPreferredLayerDepth keeps returning its fixed value.
     */
    @Override
    public void setPreferredLayerDepth(int layer)
    {
        
        //Do nothing.
        
    }
    
    /**
     * A constant: the same -50 is returned whatever was passed to setPreferredLayerDepth.
     */
    @Override
    public int getPreferredLayerDepth()
    {
        
        return -50;
        
    }
    
    /**
     * Child components assigned in initComponents, which the constructor calls first. Before that
     * call they are all null.
     */
    private JButton jCloseButton;
    /**
     * Declared with a raw type although it holds a String model. It is used only for display here.
     */
    private JComboBox jComboBox1;
    private JButton jEarthButton;
    private JButton jJupiterButton;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JButton jMarsButton;
    private JButton jMercuryButton;
    private JButton jMoonButton;
    private JButton jNeptuneButton;
    private JButton jPlutoButton;
    private JButton jSaturnButton;
    private JLabel jSunLabel;
    private JButton jUranusButton;
    private JButton jVenusButton;
    
}
