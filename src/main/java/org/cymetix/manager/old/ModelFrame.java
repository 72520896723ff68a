/*
 * A translucent panel with a title bar and an "X" button that hosts one graph component supplied
 * by the caller, and that acts as a WorldControl whose position, layer, activity and selected
 * object are set from outside. Closing is reported only as a "CLOSE_EVENT" property change, which
 * is fired both by the button and by setActive(false). Listeners registered through
 * addCloseListener therefore see both kinds of close, and activation listeners see every setActive
 * call. setObject keeps the title bar in step with the selected object's name.
 */
package org.cymetix.manager.old;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;

/**
 * Draws the model-specific data
 *
 */
public class ModelFrame extends javax.swing.JPanel implements WorldControl {

    /**
     * The panel is made non-opaque after the form is built, so Swing does not paint the solid
     * black background set in initComponents and the 40% black tint drawn in paintComponent shows
     * the content beneath.
     */
    public ModelFrame() {
        initComponents();
        this.setOpaque(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {
    // The title bar holds the label in the centre, the close button at the east edge and a
    // one-space spacer label at the line start; the graph panel stays transparent so the frame's
    // tint shows through it.
    jTitleBar = new javax.swing.JPanel();
    jTitleLabel = new javax.swing.JLabel();
    jCloseButton = new javax.swing.JButton();
    jSpacerLabel = new javax.swing.JLabel();
    jGraphPanel = new javax.swing.JPanel();

    setBackground(new java.awt.Color(0, 0, 0));
    setBorder(javax.swing.BorderFactory.createEtchedBorder());

    jTitleBar.setBackground(new java.awt.Color(102, 102, 102));
    jTitleBar.setLayout(new java.awt.BorderLayout(5, 0));

    jTitleLabel.setBackground(javax.swing.UIManager.getDefaults().getColor("InternalFrame.activeTitleBackground"));
    jTitleLabel.setFont(new java.awt.Font("Dialog", 1, 10));
    jTitleLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/chart_curve.png")));
    jTitleLabel.setText("Model Data");
    jTitleBar.add(jTitleLabel, java.awt.BorderLayout.CENTER);

    jCloseButton.setFont(new java.awt.Font("Dialog", 1, 10));
    jCloseButton.setText("X");
    jCloseButton.setBorderPainted(false);
    jCloseButton.setContentAreaFilled(false);
    jCloseButton.setMaximumSize(new java.awt.Dimension(25, 25));
    jCloseButton.setMinimumSize(new java.awt.Dimension(25, 25));
    jCloseButton.setPreferredSize(new java.awt.Dimension(25, 25));
    jCloseButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jCloseButtonActionPerformed(evt);
      }
    });
    jTitleBar.add(jCloseButton, java.awt.BorderLayout.EAST);

    jSpacerLabel.setText(" ");
    jTitleBar.add(jSpacerLabel, java.awt.BorderLayout.BEFORE_LINE_BEGINS);

    jGraphPanel.setOpaque(false);
    jGraphPanel.setLayout(new java.awt.BorderLayout());

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    setLayout(layout);
    // Horizontally the graph panel has a 12 px margin on each side while the title bar spans the
    // full width; vertically the title bar comes first, then an 18 px gap, then the graph panel at
    // a fixed preferred height of 311.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addGap(12, 12, 12)
        .addComponent(jGraphPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 274, Short.MAX_VALUE)
        .addGap(12, 12, 12))
      .addComponent(jTitleBar, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 298, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addComponent(jTitleBar, javax.swing.GroupLayout.DEFAULT_SIZE, 25, Short.MAX_VALUE)
        .addGap(18, 18, 18)
        .addComponent(jGraphPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 311, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents

    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCloseButtonActionPerformed
    {//GEN-HEADEREND:event_jCloseButtonActionPerformed
        // Component.firePropertyChange fires only when old and new values differ, so passing false
        // then true makes every click reach the close listeners.
        this.firePropertyChange("CLOSE_EVENT", false, true);
    }//GEN-LAST:event_jCloseButtonActionPerformed

    @Override
    protected void paintComponent(Graphics g)
    {
        // Drawing on a copy keeps the 0.4 composite from reaching g, which super.paintComponent
        // uses next; because the panel is non-opaque, super paints no background over the tint.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setComposite(alpha);
        g2.setPaint(Color.BLACK);
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
        super.paintComponent(g);
    }
    /**
     * SRC_OVER at 0.4 blends the black fill 40% over whatever lies behind the panel.
     */
    private AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            (float) 0.4);
    private String iconpath = "/org/cymetix/manager/palette/";
    private RRObject object = null;
    /**
     * Held only for the WorldControl getters and setters; nothing in this class reads it.
     */
    private DisplayPosition dpa;
    private WorldControlLayer worldControlLayer;

    @Override
    public DisplayPosition getDisplayPosition()
    {
        return dpa;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPositionAssistant)
    {
        dpa = displayPositionAssistant;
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
    /**
     * Defaults to 0 until setPreferredLayerDepth is called.
     */
    private int layer = 0;
    private JComponent graph;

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

    public String getTitle()
    {
        return jTitleLabel.getText();
    }

    public void setTitle(String title)
    {
        jTitleLabel.setText(title);
    }

    public JComponent getGraph()
    {
        return graph;
    }

    public void setGraph(JComponent graph)
    {
        this.graph = graph;
        // Clearing the panel first means at most one graph is hosted; CENTER in a BorderLayout
        // lets it fill the graph area.
        this.jGraphPanel.removeAll();
        this.jGraphPanel.add(graph, BorderLayout.CENTER);
    }

    @Override
    public boolean getShouldBlockObjectSelections()
    {
        // Always false, so this frame never asks for object selections to be blocked.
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
        this.isActive = active;

        // Old and new are always opposite, so the activation event fires on every call, even when
        // the state is unchanged; deactivation also fires a close event, so close listeners treat
        // it like a click on "X".
        this.firePropertyChange("ACTIVATION_EVENT", !active, active);
        if ( !active)
            firePropertyChange("CLOSE_EVENT", false, true);
    }

    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener)
    {
        // Registering by property name means close listeners receive only CLOSE_EVENT and never
        // ACTIVATION_EVENT.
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

    @Override
    public RRObject getObject()
    {
        return object;
    }

    @Override
    public void setObject(RRObject object)
    {
        this.object = object;
        // A null object puts a placeholder in the title; otherwise the title shows the object's
        // name.
        if ( object == null)
            setTitle("No object is selected.");
        else
            setTitle(object.name().toString());
    }

    public JPopupMenu getPopupMenu()
    {
        // Always null, so the frame offers no popup menu.
        return null;
    }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jCloseButton;
  private javax.swing.JPanel jGraphPanel;
  private javax.swing.JLabel jSpacerLabel;
  private javax.swing.JPanel jTitleBar;
  private javax.swing.JLabel jTitleLabel;
  // End of variables declaration//GEN-END:variables
}
