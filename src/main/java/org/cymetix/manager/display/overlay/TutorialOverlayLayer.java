/*
 * A transparent Swing overlay that walks the user through a Tutorial's steps in a floating step
 * panel and draws an arrow from that panel to each step's target. tutorial(Tutorial) registers
 * wlistener on the tutorial's world and requests a load. Step 0 is shown at once if no world is
 * loading, otherwise when WorldLoadedEvent arrives. step(Step) rewrites the labels, replaces the
 * Arrow and hands the step's display-position action to dp. setDisplayPosition installs a change
 * listener that re-fits the overlay and re-applies the current step on each view change. Closing
 * clears the tutorial world, detaches that listener, fires CLOSE_EVENT and asks the baseline world
 * to load.
 */
package org.cymetix.manager.display.overlay;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.Tutorial;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.action.SidebarActions;

/**
 * Tutorial window with interactive console to guide players through the editor
 * 
 */
public class TutorialOverlayLayer extends JPanel implements WorldControl {

    /**
     * Tutorial window with interactive console
     */
    public TutorialOverlayLayer() {
        // Builds the components only; with no tutorial, the first matchBoundsToMapCoordinates call
        // (on a hierarchy change) hides the overlay because tutorial is null.
        initComponents();
    }

    /**
     * Creates a new tutorial console for the given tutorial
     * 
     * @param tutorial The tutorial to begin immediately
     */
    public TutorialOverlayLayer(Tutorial tutorial) {
        // initComponents must run first because tutorial(...) writes to the labels and buttons it
        // creates; with the order reversed those fields would still be null.
        initComponents();

        tutorial(tutorial);
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // jStepPanel uses a BorderLayout: the title row goes north, the description and warning go
        // in the centre, and Back/Next go at the page end.
        jStepPanel = new javax.swing.JPanel();
        jTitlePanel = new javax.swing.JPanel();
        jTitleLabel = new javax.swing.JLabel();
        jCloseButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jDescriptionLabel = new javax.swing.JLabel();
        jWarningLabel = new javax.swing.JLabel();
        jControlPanel = new javax.swing.JPanel();
        jBackButton = new javax.swing.JButton();
        jNextButton = new javax.swing.JButton();

        // Because setOpaque(false) stops the background from being filled, only the step panel and
        // the arrow cover the layer beneath.
        setBackground(new java.awt.Color(51, 153, 255));
        setOpaque(false);
        // Being added to or removed from a parent (or other hierarchy changes) re-fits the overlay
        // to its parent and recomputes its visibility.
        addHierarchyListener(new java.awt.event.HierarchyListener() {
            public void hierarchyChanged(java.awt.event.HierarchyEvent evt) {
                formHierarchyChanged(evt);
            }
        });
        // With a null layout, children keep only the bounds set explicitly, so jStepPanel is
        // placed by setBounds here and in matchBoundsToMapCoordinates.
        setLayout(null);

        jStepPanel.setBackground(new java.awt.Color(255, 255, 255));
        jStepPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                jStepPanelMouseDragged(evt);
            }
        });
        jStepPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jStepPanelMouseClicked(evt);
            }
        });
        jStepPanel.setLayout(new java.awt.BorderLayout());

        jTitlePanel.setOpaque(false);
        jTitlePanel.setLayout(new java.awt.GridBagLayout());

        jTitleLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 16)); // NOI18N
        jTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // This text is a placeholder; step(), loading() and tutorial() replace the title,
        // description and warning before anything real is shown.
        jTitleLabel.setText("<html><body>Click on New York City");
        jTitleLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jTitleLabel.setMinimumSize(new java.awt.Dimension(0, 13));
        // jTitleLabel and jCloseButton share cell gridx 1, gridy 0. The label spans two columns
        // and fills horizontally, while the button anchors northeast, so the close icon sits over
        // the title's top-right corner.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jTitlePanel.add(jTitleLabel, gridBagConstraints);

        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Cancel this tutorial");
        jCloseButton.setBorder(null);
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jCloseButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 2, 2, 6);
        jTitlePanel.add(jCloseButton, gridBagConstraints);

        jStepPanel.add(jTitlePanel, java.awt.BorderLayout.NORTH);

        jPanel1.setOpaque(false);
        jPanel1.setLayout(new java.awt.BorderLayout());

        jDescriptionLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        jDescriptionLabel.setText("<html><body>Find the center of the city and click on it. This will select it and show its details in the sidebar to the left.");
        jDescriptionLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jDescriptionLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 5, 10));
        jDescriptionLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jPanel1.add(jDescriptionLabel, java.awt.BorderLayout.CENTER);

        jWarningLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jWarningLabel.setForeground(new java.awt.Color(224, 134, 0));
        jWarningLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/asterisk_orange.png"))); // NOI18N
        jWarningLabel.setText("<html><body>The sidebar has to be open to be able to see the ADD DATA button.");
        jWarningLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jWarningLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 5, 10));
        jPanel1.add(jWarningLabel, java.awt.BorderLayout.SOUTH);

        jStepPanel.add(jPanel1, java.awt.BorderLayout.CENTER);

        jControlPanel.setOpaque(false);
        jControlPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 6));

        jBackButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jBackButton.setForeground(new java.awt.Color(102, 102, 102));
        jBackButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_blue.png"))); // NOI18N
        jBackButton.setToolTipText("Go to the prior step in this tutorial");
        jBackButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jBackButton.setMargin(new java.awt.Insets(5, 5, 5, 10));
        jBackButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBackButtonActionPerformed(evt);
            }
        });
        jControlPanel.add(jBackButton);

        jNextButton.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jNextButton.setForeground(new java.awt.Color(0, 0, 204));
        jNextButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_blue.png"))); // NOI18N
        jNextButton.setText("Next");
        jNextButton.setToolTipText("Go to the next step in this tutorial");
        jNextButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jNextButton.setIconTextGap(8);
        jNextButton.setMargin(new java.awt.Insets(5, 10, 5, 5));
        jNextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNextButtonActionPerformed(evt);
            }
        });
        jControlPanel.add(jNextButton);

        jStepPanel.add(jControlPanel, java.awt.BorderLayout.PAGE_END);

        add(jStepPanel);
        // These are only initial bounds; matchBoundsToMapCoordinates moves the panel to 400,150 at
        // 300x200.
        jStepPanel.setBounds(100, 100, 300, 200);
    }// </editor-fold>//GEN-END:initComponents

    private void jCloseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
        // The tutorial world is cleared, then the display-position listener is removed so later
        // view changes no longer touch this overlay, and then CLOSE_EVENT goes from false to true
        // for listeners added through addCloseListener.
        tutorial.world().clear();
        if (dp != null && dp_listener != null) dp.removeChangeListener(dp_listener);
        dp_listener = null;
        firePropertyChange("CLOSE_EVENT", false, true);

        // After the tutorial closes, the baseline world is asked to load if it is not already
        // loaded.
        Directory.getBaselineWorld().persistence().ensureIsLoaded();
    }//GEN-LAST:event_jCloseButtonActionPerformed

    private void jNextButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jNextButtonActionPerformed
        // The position comes from indexOf on the current step; with step null this is -1, so Next
        // goes to index 0. Example with 3 steps at index 1: i=2 is shown, Back is enabled and Next
        // is disabled because 2 == size-1.
        int i = tutorial.steps().indexOf(step) + 1;
        if (i >= tutorial.steps().size()) return;

        step(tutorial.steps().get(i));

        jBackButton.setEnabled(i > 0);
        jNextButton.setEnabled(i < tutorial.steps().size()-1);

        revalidate();
        repaint();
    }//GEN-LAST:event_jNextButtonActionPerformed

    private void jBackButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jBackButtonActionPerformed
        // This mirrors Next. From index 1, i=0 shows step 0 and disables Back. From index 0, i=-1
        // returns without changing anything, including the button states.
        int i = tutorial.steps().indexOf(step) - 1;
        if (i < 0) return;

        step(tutorial.steps().get(i));

        jBackButton.setEnabled(i > 0);
        jNextButton.setEnabled(i < tutorial.steps().size()-1);

        doLayout();
        revalidate();
        repaint();
    }//GEN-LAST:event_jBackButtonActionPerformed

    private void jStepPanelMouseDragged(MouseEvent evt) {//GEN-FIRST:event_jStepPanelMouseDragged
        
        
    }//GEN-LAST:event_jStepPanelMouseDragged

    private void jStepPanelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jStepPanelMouseClicked
        
        
    }//GEN-LAST:event_jStepPanelMouseClicked

    private void formHierarchyChanged(HierarchyEvent evt) {//GEN-FIRST:event_formHierarchyChanged
        // Any hierarchy change, such as being added to the map's container, resizes the overlay to
        // its parent and re-checks visibility.
        matchBoundsToMapCoordinates();
    }//GEN-LAST:event_formHierarchyChanged

    @Override
    protected void paintComponent(Graphics g) {
        // The arrow is drawn before super.paintComponent. Since the panel is non-opaque, super
        // does not paint over it, and the child jStepPanel is painted afterwards, covering the
        // arrow's starting point at the panel's centre.
        jArrow.ifPresent( (arrow) -> arrow.paint(g, jStepPanel.getBounds()) );
        super.paintComponent(g);
    }

    
    /**
     * The overlay is visible only when both a display position and a tutorial are set. It is sized
     * to cover its parent from the origin, while the step panel always gets the fixed rectangle
     * below, whatever the view.
     */
    private void matchBoundsToMapCoordinates() {
        
        int x = 400, y=150, 
                w = 300, h = 200;
        
        if (dp != null && tutorial != null) {
            setVisible(true);
        } else {
            setVisible(false);
        }

        if (getParent() != null) {
            setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
        }
        jStepPanel.setBounds(x, y, w, h);

        revalidate();
        repaint();
    }
    
    /**
     * matchWorld registers this listener on the tutorial world. On a WorldLoadedEvent it starts
     * step 0 exactly as the non-loading path of tutorial(Tutorial) does; a one-step tutorial
     * leaves Next disabled.
     */
    WorldListener wlistener = (WorldEvent e) -> {

        if (e instanceof WorldEvent.WorldLoadedEvent) {
            step(tutorial().steps().get(0));
            this.jNextButton.requestFocus();
            
            this.jNextButton.setEnabled(tutorial().steps().size() > 1);
            this.jBackButton.setEnabled(false);
            
            revalidate();
            repaint();
        }
    };
    
    
    
    private void matchWorld(World w) {
        // The listener is added before ensureIsLoaded, so a WorldLoadedEvent raised by that load
        // reaches wlistener.
        w.addWorldListener(wlistener);
        w.persistence().ensureIsLoaded();
        
        // While any world is loading, the step text is replaced by the loading message and
        // navigation is disabled until wlistener runs.
        if (WorldPersistence.isAnyWorldLoading()) {
            loading();
        }
    }

    
    /**
     * The listener is kept in a field so that the close handler and setDisplayPosition can remove
     * it; at most one is registered at a time, and only on the current dp.
     */
    private ChangeListener dp_listener = null;
    private WorldControlLayer worldControlLayer;
    private DisplayPosition dp;

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition dp) {
        // The old listener is removed from the old DisplayPosition before the field is replaced,
        // so a discarded position can no longer drive this overlay.
        if (this.dp != null && dp_listener != null) this.dp.removeChangeListener(dp_listener);
        dp_listener = null;
        this.dp = dp;
        
        if (dp == null) return;
        
        // On each view change the overlay is re-fitted and the current step is re-applied. That
        // rebuilds the Arrow, re-resolving its target against the new dp, and adds the step's dpa
        // action again.
        dp_listener = (ChangeEvent e) -> {
            matchBoundsToMapCoordinates();

            if (step() != null) step(step());
            
            revalidate();
            repaint();
        };
        this.dp.addChangeListener(dp_listener);


        // Applies the new position immediately rather than waiting for the first change event.
        // This is also where a dpa skipped in step() (because dp was null) gets added.
        matchBoundsToMapCoordinates();
        if (step() != null) step(step());

    }
    
    @Override
    public RRObject getObject() {
        // Throws on every call, so callers must not ask this layer for a selected object.
        throw new IllegalArgumentException("OverlayGuideImage does not have a currently selected object.");
    }

    @Override
    public void setObject(RRObject object) {
        // Not implemented
    }

    @Override
    public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        this.worldControlLayer = worldControlLayer;
    }

    @Override
    public void setPreferredLayerDepth(int layer) {
    }

    @Override
    public int getPreferredLayerDepth() {
        // Returns a constant; setPreferredLayerDepth ignores its argument, so this value never
        // changes.
        return -1000;
    }

    private boolean isActive = true;
    
    @Override
    public boolean getShouldBlockObjectSelections() {
        return false;
    }
    
    @Override
    public boolean isActive() {
        return isActive;
    }
    
    @Override
    public void setActive(boolean active) {
        boolean oldValue = isActive;
        isActive = active;
        // firePropertyChange notifies nobody when the old and new values are equal, so setting the
        // same state twice fires only once.
        firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
    }
    
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        // Close and activation listeners are plain property-change listeners filtered by the names
        // CLOSE_EVENT and ACTIVATION_EVENT, which the close button and setActive fire.
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }
    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public void addActivationListener(PropertyChangeListener listener) {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public void removeActivationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    private Tutorial tutorial = null;
    
    public final Tutorial tutorial() {
        return tutorial;
    }
    
    /**
     * For a tutorial with steps, this attaches to its world and either starts step 0 or shows the
     * loading text. For a null or empty tutorial, it blanks the labels and disables both buttons.
     * Either way the bounds are re-fitted, which also hides the overlay when the tutorial is null.
     */
    public final void tutorial(Tutorial t) {
        tutorial = t;
        
        if (t != null && !t.steps().isEmpty()) {
            matchWorld(t.world());
        
            // When a load is in progress, wlistener starts step 0 on WorldLoadedEvent instead.
            if (WorldPersistence.isAnyWorldLoading()) { // Console has determined not yet ready to start step 1; see WorldListener
                loading();
            } else {
                step(t.steps().get(0));
                jNextButton.requestFocus();
                
                jNextButton.setEnabled(t.steps().size() > 1);
                jBackButton.setEnabled(false);
            }
            
        } else {
            jTitleLabel.setText("<html><body>");
            jDescriptionLabel.setText("<html><body>");
            
            jNextButton.setEnabled(false);
            jBackButton.setEnabled(false);
        }

        matchBoundsToMapCoordinates();
    }
    
    private Tutorial.Step step = null;
    
    public Tutorial.Step step() {
        return step;
    }
    
    /**
     * Each call detaches the previous Arrow's click listener before building a new Arrow, so a
     * target button keeps at most one listener from this overlay. The new Arrow starts with
     * target_clicked false, so the arrow shows again. Passing null clears the text and the arrow.
     */
    public final void step(Tutorial.Step step) {
        
        this.step = step;
        
        if (step != null) {
            // Step Arrow
            jArrow.ifPresent( (arrow) -> arrow.detach() );
            // step.arrow holds the target string parsed by Arrow; an empty Optional means this
            // step draws no arrow.
            jArrow = step.arrow.map( target -> new Arrow(target) );
                
            // Step Display Position
            if (dp != null) {
                // When dp is null the action is skipped here; setDisplayPosition later calls
                // step(step()), which adds it.
                step.dpa.ifPresent( dpa -> dp.addAction(dpa) );
            }
            
            // Step Text
            jTitleLabel.setText("<html><body>"+step.title);
            jDescriptionLabel.setText("<html><body>"+step.description);
            jWarningLabel.setText("<html><body>"+step.warning.orElse(""));
            // The warning appears only when the step has an arrow whose target cannot be located,
            // for example a sidebar button that is not showing; a step without an arrow never
            // shows it.
            jWarningLabel.setVisible( jArrow.isPresent() && !jArrow.get().isTargetPresent() );
            
        } else {
            jTitleLabel.setText("<html><body>");
            jDescriptionLabel.setText("<html><body>");
            jArrow.ifPresent( (arrow) -> arrow.detach() );
            jArrow = Optional.empty();
            jWarningLabel.setVisible( false );
            
        }
            
    }
    
    /**
     * This is empty whenever the current step has no arrow target or there is no step.
     */
    private Optional<Arrow> jArrow = Optional.empty();

    /**
     * Shown while a world loads. Both buttons stay disabled until wlistener or tutorial(...)
     * re-enables them for step 0.
     */
    private final void loading() {
        jTitleLabel.setText("<html><body>Loading Tutorial");
        jDescriptionLabel.setText("<html><body>Loading the tutorial world where you can make edits that don't save between sessions.");
        jWarningLabel.setText("<html><body>");
        jWarningLabel.setVisible( false );
        
        jNextButton.setEnabled(false);
        jBackButton.setEnabled(false);

        revalidate();
        repaint();
    }
    
    /**
     * Resolves a step's target string to either a world coordinate or a Swing component, and
     * paints an arrow to it until a target JButton is clicked. Accepted forms are "[id]",
     * "[id]->(Xm,Ym)", "sidebar.panel.control", "toolbar.control" and "toolbar.add.control".
     */
    class Arrow {
        String target = null;
        RRObject target_object = null;
        Coordinate target_coordinate = null;
        Component target_ui = null;
        boolean target_clicked = false;
        java.awt.event.ActionListener click_listener = null;
        
        public Arrow(String target) {
            this.target = target;
            
            if (target.startsWith("[") && target.contains("]")) {
                try {
                    // The object id is the trimmed text between the leading '[' and the first ']',
                    // looked up in the current world. Its coordinate is taken at dp's calendar
                    // date, so dp must be set. Any exception in this block is printed and leaves
                    // target_coordinate as far as it got.
                    target_object = Directory.getCurrentWorld().object(target.substring(1, target.indexOf(']')).trim());
                    target_coordinate = target_object == null ? null : new Coordinate(target_object.stateOn(dp.getCalendarDate()).coordinate());

                    if (target.contains("->") && target.contains("(") && target.contains(")")) {

                        // Example "[obj]->(120m,-40m)": the text from after '(' to the next 'm'
                        // gives 120, and the text from after the ',' to the following 'm' gives
                        // -40, which is added as a relative position (120, -40, 0). A space such
                        // as "( 120m" makes parseInt throw, which is caught, so the coordinate
                        // stays unshifted.
                        target_coordinate = target_coordinate.add(
                                new CoordinateRelativePosition(
                                    Integer.parseInt( target.substring( target.indexOf('(') +1, target.indexOf('m', target.indexOf('(')) ) ),
                                    Integer.parseInt( target.substring( target.indexOf(',', target.indexOf('(')) +1, target.indexOf('m', target.indexOf(',', target.indexOf('('))) ) ),
                                    0.0f
                        ));

                    }
                } catch (Exception any) {
                    any.printStackTrace();
                } 
            }
            
            // Example "sidebar.objects.adddata": s[1] is searched from the sidebar root and s[2]
            // within the panel found. If the panel is missing, target_ui becomes null and the tree
            // is dumped; the s[2] search on null then returns null and dumps it again.
            if (target.startsWith("sidebar.")) {
                String[] s = target.split("\\.");
                
                Sidebar sidebar = SidebarActions.getSidebar();
                target_ui = sidebar;
                
                if (s.length >= 2) {
                    Component panel = findComponent( sidebar,s[1] );
                    if (panel == null) listComponents(target, sidebar); // Dump the component tree to help locate the target
                    
                    target_ui = panel;
                        
                    if (s.length >= 3) {
                        Component control = findComponent(panel, s[2]);
                        if (control == null) {
                            listComponents(target, sidebar); // Dump the component tree to help locate the target
                        } else target_ui = control;
                    }
                    
                    
                }
            }
            
            if (target.startsWith("toolbar.")) {
                String[] s = target.split("\\.");
                
                InMapToolbar toolbar = ApplicationFrame.getApplicationFrame().getToolbar();
                target_ui = toolbar;
                
                if (s.length >= 2) {
                    Component control = findComponent( toolbar, s[1] );
                    // For "toolbar.add.x" the s[2] search over the whole toolbar replaces the s[1]
                    // result. Unlike the sidebar path, a miss keeps the toolbar itself as the
                    // target.
                    if (s.length >= 3 && s[1].equals("add")) control = findComponent(toolbar, s[2]);
                    if (control == null) {
                        listComponents(target, toolbar);
                    } else target_ui = control;
                }
            }
            
            // Only JButton targets track clicks. Once clicked, paint stops drawing for this Arrow
            // and repaint clears the arrow, until step() builds a new one.
            if (target_ui != null && target_ui instanceof JButton) {
                click_listener = (java.awt.event.ActionEvent e) -> {
                    target_clicked = true;
                    TutorialOverlayLayer.this.repaint();
                };
                ((JButton)target_ui).addActionListener(click_listener);
            }
        }

        private void detach() {
            // The cast holds because click_listener is assigned only when target_ui is a JButton.
            if (click_listener != null) ((JButton)target_ui).removeActionListener(click_listener);
            click_listener = null;
        }
        
        public boolean isTargetPresent() {
            // A coordinate target counts as present even when it lies off-screen, while a UI
            // target counts only while it is showing.
            return (target_ui != null && target_ui.isShowing()) || target_coordinate != null;
        }
        
        public Point target() {
            WorldControlLayer wcl = TutorialOverlayLayer.this.getWorldControlLayer();
            
            if (target_coordinate != null) {
                // Uses the offset from the view centre in degrees divided by zoom, with latitude
                // reversed because screen y grows downward. Example: dp longitude 10.0, zoom 0.01
                // and target 10.5 give x=50, so with a wcl width of 800 the point's x is 450. Both
                // dp and the world control layer must be set.
                int x = (int)(( target_coordinate.longitude - dp.getLongitude() ) / dp.getZoom());
                int y = (int)(( dp.getLatitude() - target_coordinate.latitude ) / dp.getZoom());

                return new Point(wcl.getWidth() / 2 + x, wcl.getHeight() / 2 + y);
                
            } else if (target_ui != null && target_ui.isShowing()) { 
                // This points just past the component's right edge (+5) and a tenth of its height
                // down (+2), converting screen positions into positions relative to wcl. Example:
                // a button at wcl-relative (100,40) sized 80x30 gives x=185 clamped to 325, and
                // y=45 clamped to 75 with x then 300.
                int x = target_ui.getLocationOnScreen().x - wcl.getLocationOnScreen().x + (target_ui.getWidth()) + 5;
                int y = target_ui.getLocationOnScreen().y - wcl.getLocationOnScreen().y + (target_ui.getHeight() / 10) + 2;

                
                if (x < 325) x = 325;
                if (y < 75) { y = 75; x -= 25; }
                
                return new Point(x,y);
                
            } else {
                
                return null;
                
            }
        }
        
        /**
         * The white arrow is 85% opaque over a 16% black shadow shifted by (3,3), with a 6 px
         * stroke and barbs 15 px long at 30 degrees either side of the shaft.
         */
        private final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f);
        private final AlphaComposite shadowalpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.16f);
        private final BasicStroke stroke = new BasicStroke(6.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        private final double arrowhead_angle = Math.toRadians(30.0);
        private final double arrowhead_len = 15.0;
        

        public void paint(Graphics g, Rectangle p) {
            
            if (!isTargetPresent() || target_clicked) return;
            
            Point t = target();
            if (t == null) return;
            
            
            // This is the angle from the step panel's centre to the target. Each barb is the tip
            // minus 15 px along that angle ±30°, so both barbs point back toward the panel.
            // Example, target straight right (angle 0): the barbs end about 12 px left of the tip
            // and 7 px above and below it.
            double arrowline_angle = Math.atan2(t.y - p.getCenterY(), t.x - p.getCenterX());
            
            //7-point polyline: shaft out, both arrowhead barbs, and back
            int[] x = new int[] {
                    (int)p.getCenterX(),
                    t.x,
                    (int)(t.x - (arrowhead_len * Math.cos(arrowline_angle + arrowhead_angle))),  
                    t.x,
                    (int)(t.x - (arrowhead_len * Math.cos(arrowline_angle - arrowhead_angle))),  
                    t.x,
                    (int)p.getCenterX()
                };
            // The polyline returns to the panel centre, so the shaft is drawn twice; the point
            // count of 7 passed to drawPolyline must match these arrays.
            int[] y = new int[] {
                    (int)p.getCenterY(),
                    t.y,
                    (int)(t.y - (arrowhead_len * Math.sin(arrowline_angle + arrowhead_angle))),  
                    t.y,
                    (int)(t.y - (arrowhead_len * Math.sin(arrowline_angle - arrowhead_angle))),  
                    t.y,
                    (int)p.getCenterY()
                };
            
            // Drawing on a copy keeps the stroke, composite and translation out of the caller's
            // Graphics. translate(-3,-3) undoes the shadow shift before the white pass, and
            // dispose frees the copy.
            Graphics2D g2 = (Graphics2D)g.create();
            
            g2.setStroke(stroke);
            g2.setPaint(Color.BLACK);
            g2.setComposite(shadowalpha);
            g2.translate(3, 3);
            g2.drawPolyline(x, y, 7);
            
            g2.setPaint(Color.WHITE);
            g2.setComposite(alpha);
            g2.translate(-3, -3);
            g2.drawPolyline(x, y, 7);
            
            g2.dispose();
        }

        /**
         * A depth-first search where the first match wins. It compares case-insensitively against
         * the component name, its simple class name, or JButton/JLabel text with spaces removed.
         * The search term is lowercased but keeps its spaces, so a JButton "Add Data" matches
         * "adddata" but not "add data".
         */
        private Component findComponent(Component c, String title) {
            if (c == null || title == null) return null;

            title = title.toLowerCase();
            
            if (c.getName() != null && c.getName().toLowerCase().equals(title)) return c;
            if (c.getClass().getSimpleName().toLowerCase().equals(title)) return c;
            if (c instanceof JButton && ((JButton)c).getText() != null && ((JButton)c).getText().replace(" ", "").toLowerCase().equals(title)) return c;
            if (c instanceof JLabel && ((JLabel)c).getText() != null && ((JLabel)c).getText().replace(" ", "").toLowerCase().equals(title)) return c;
            
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    var c1 = findComponent(child, title);
                    if (c1 != null) return c1;
                }
            }
            
            return null;
        }
        
        private void listComponents(String title, Component c) {
            System.out.println("-".repeat(20));
            System.out.println("SEARCHING FOR: " + title);
            listComponents(c, 0);
            System.out.println("-".repeat(20));
        }

        /**
         * Prints each component in the same lowercase forms findComponent compares, joined by
         * "::", with children bracketed and indented four spaces per level, so the output shows
         * which segment name to use in a target string.
         */
        private void listComponents(Component c, int indent) {
            String names = c.getClass().getSimpleName().toLowerCase();
            String indent_spaces = " ".repeat(indent * 4);
            
            if (c.getName() != null) names += "::" + c.getName().toLowerCase();
            if (c instanceof JButton && ((JButton)c).getText() != null) names += "::" + ((JButton)c).getText().replace(" ", "").toLowerCase();
            if (c instanceof JLabel && ((JLabel)c).getText() != null) names += "::" + ((JLabel)c).getText().replace(" ", "").toLowerCase();

            System.out.println(indent_spaces+names);
            
            if (c instanceof Container && ((Container) c).getComponentCount() > 0) {
                System.out.println(indent_spaces+"[");
                for (Component child : ((Container)c).getComponents()) {
                    listComponents(child, indent + 1);
                }
                System.out.println(indent_spaces+"]");
            }

            
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBackButton;
    private javax.swing.JButton jCloseButton;
    private javax.swing.JPanel jControlPanel;
    private javax.swing.JLabel jDescriptionLabel;
    private javax.swing.JButton jNextButton;
    private javax.swing.JPanel jPanel1;
    /**
     * jStepPanel is the overlay's only direct child; its bounds are passed to Arrow.paint as the
     * arrow's starting rectangle.
     */
    private javax.swing.JPanel jStepPanel;
    private javax.swing.JLabel jTitleLabel;
    private javax.swing.JPanel jTitlePanel;
    private javax.swing.JLabel jWarningLabel;
    // End of variables declaration//GEN-END:variables
}
