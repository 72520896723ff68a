/*
 * Shows one selected world object in a sidebar panel. The top holds a header with the name,
 * alternate names, parent chain, type and a start/end timeline bar; below it sit stacked subpanels
 * for a 3D overview, factoids, citations and relationships. Selections arrive through the
 * constructors or objectSelected and flow into setObject or setSelectedAggregateRelationship,
 * which store the object first and then fill each area. The 3D, citation and relationship areas
 * finish later on the Swing event thread and drop their results if the selection has moved on by
 * then. Subpanel sizes are coordinated by minimizeOtherPanels and setSubPanelsToDefaultSize, and
 * the class of the maximized subpanel is remembered across instances so it can be reopened.
 * Holding Shift or Command shows a map editor for picking several objects, and a card layout swaps
 * in a multi-object sidebar while such a selection is active.
 */
package org.cymetix.manager.object.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.agent.MetaDataAnnotations.Featured;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.view.CitationView;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.object.util.ParentSuggestor;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarMiniPane;
import org.cymetix.manager.sidebar.action.ShowWorldTypes;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.Population;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.world.planet.Planet;

/**
 * Acts both as a selection source, forwarding clicks in its subpanels to one listener, and as a
 * selection listener reacting to selections made elsewhere. The hosting sidebar talks to it
 * through the SidebarFullPane close, resize and edit hooks.
 */
public class ObjectSidebar extends JPanel implements SidebarFullPane, SelectionSource, SelectionListener {
    private static final Logger log = Logger.getLogger(ObjectSidebar.class.getSimpleName());

    /**
     * Calling setObject with null takes the empty-selection path, which queues a task that
     * disposes any 3D viewers and hides the 3D panel. The same-object early return is not taken
     * here because the argument is null.
     */
    public ObjectSidebar() {
        initComponents();
        initMultiSelectListener();
        setObject(null); // update the initial state of component values
        Tips.hasPerformedAction(Tips.Tip.OPEN_OBJECT); // show first time tip
    }
    
    /**
     * Same setup as the no-argument constructor, but fills the panels for o. A Planet-typed object
     * still ends up as an empty view, because setObject turns it into null.
     */
    public ObjectSidebar(RRObject o) {
        initComponents();
        initMultiSelectListener();
        setObject(o);
        Tips.hasPerformedAction(Tips.Tip.OPEN_OBJECT); // show first time tip
    }

    /**
     * Opens directly in aggregate-relationship mode. setSelectedAggregateRelationship stores
     * rtype, so that relationship's subpanel is sorted first and maximized while the other
     * subpanels collapse.
     */
    public ObjectSidebar(RRObject o, Class<? extends Relationship> rtype) {
        initComponents();
        initMultiSelectListener();
        setSelectedAggregateRelationship(o, rtype);
        Tips.hasPerformedAction(Tips.Tip.OPEN_OBJECT); // show first time tip
    }
    
    @Override
    public void removeNotify() { // called when removed from UI
        // Setting this flag makes any citation load still running discard its result instead of
        // adding it to a detached panel.
        removed = true;
        
        // remember which subpanel was maximized so we can display it again
        // if user selects another object
        log.info("Remembering that the ObjectSidebar had open the " + currentOpenSubPanel + " subpanel.");
        // priorOpenSubPanel is static, so the next ObjectSidebar to receive an object sees this
        // value. If the ShowLastSubpanelInSidebar policy is on, it reopens the same kind of
        // subpanel.
        priorOpenSubPanel = currentOpenSubPanel;
        
        // remove multi-selection map editor if we added one
        if (jMultiSelectionInMapEditor != null) {
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
        }
        
        // dispose any 3D viewers
        dispose3DViewers();
        
        super.removeNotify();
    }
    
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds the widget tree: a card layout holding a Single card for one object and a
        // Multiple card for multi-selection. The header texts and icons set below are replaced by
        // populateHeader once an object is shown.
        jNamePopupMenu = new JPopupMenu();
        jCopyMenuItem = new JMenuItem();
        jCopyReferenceNameMenuItem = new JMenuItem();
        jSinglePanel = new JPanel();
        jNameLabel = new JLabel();
        jCloseButton = new JButton();
        jContextPanel = new JPanel();
        jParentsLabelSample = new JLabel();
        jTypeLabelSample = new JLabel();
        jAltNamesLabel = new JLabel();
        jTimelinePanel = new JPanel();
        jStartDateLabel = new JLabel();
        jEndDateLabel = new JLabel();
        jPanel1 = new JPanel();
        jSeparator1 = new JSeparator();
        jSubPanels = new JPanel();
        j3DPanel = new JPanel();
        jFactoidsPanel = new JPanel();
        // These fillers keep a 2-pixel vertical gap between stacked subpanels while stretching
        // horizontally up to 32767.
        filler2 = new Box.Filler(new Dimension(0, 2), new Dimension(0, 2), new Dimension(32767, 2));
        jPhotoPanel = new JPanel();
        filler3 = new Box.Filler(new Dimension(0, 2), new Dimension(0, 2), new Dimension(32767, 2));
        jRelationshipPanel = new JPanel();
        jMinimizedTray = new JPanel();
        jRelationshipMinimizedPanel = new JPanel();
        // filler1 gets a vertical weight of only 0.01 further down, so nearly all spare height
        // goes to jSubPanels, which has weight 1.0.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
        jMultiplePanel = new JPanel();

        jCopyMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        jCopyMenuItem.setText("Copy name");
        jCopyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { jCopyMenuItemActionPerformed(evt); }
        });
        jNamePopupMenu.add(jCopyMenuItem);

        jCopyReferenceNameMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/material/copy.png"))); // NOI18N
        jCopyReferenceNameMenuItem.setText("Copy reference name");
        jCopyReferenceNameMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { jCopyReferenceNameMenuItemActionPerformed(evt); }
        });
        jNamePopupMenu.add(jCopyReferenceNameMenuItem);

        // Width is capped at 250 pixels while height is effectively unbounded;
        // formComponentResized enforces the height cap. The setMaximumSize override reports this
        // call to the resize listener, but that listener is still null at this point.
        setMaximumSize(new Dimension(250, Short.MAX_VALUE));
        setMinimumSize(new Dimension(200, 30));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) { formMouseClicked(evt); }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) { formComponentResized(evt); }
        });
        // CardLayout shows the first card added, Single, until the multi-select code switches by
        // card name.
        setLayout(new CardLayout());

        jSinglePanel.setLayout(new GridBagLayout());

        jNameLabel.setFont(new Font("Helvetica Neue", 1, 18)); // NOI18N
        jNameLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/model/world/structure/Building.png"))); // NOI18N
        jNameLabel.setText("Colosseum");
        jNameLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Both press and release are handled because platforms differ in which of the two events
        // reports the popup trigger.
        jNameLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jNameLabelMousePressed(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                jNameLabelMouseReleased(evt);
            }
        });
        // The label receives key events only after jNameLabelMousePressed has made it focusable
        // and requested focus.
        jNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jNameLabelKeyReleased(evt);
            }
        });
        // Rows use gridy values 0, 1, 10, 20, 31 and 100. GridBagLayout only uses their order, so
        // new rows can go into the gaps without renumbering.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 6, 2, 0);
        jSinglePanel.add(jNameLabel, gridBagConstraints);

        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Unselect this object and return to searching.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setHorizontalAlignment(SwingConstants.RIGHT);
        jCloseButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jCloseButton.setIconTextGap(0);
        jCloseButton.setMargin(new Insets(0, 0, 0, 0));
        jCloseButton.setVerticalAlignment(SwingConstants.TOP);
        jCloseButton.setVerticalTextPosition(SwingConstants.TOP);
        jCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // Spanning five rows in column 1 keeps the close button at the top right, beside the
        // context line and the name.
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(6, 0, 0, 4);
        jSinglePanel.add(jCloseButton, gridBagConstraints);

        // populateHeader clears this panel and adds fresh clickable parent and type labels. The
        // two sample labels added here exist only until the first object is shown.
        jContextPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        jParentsLabelSample.setFont(new Font("Helvetica", 0, 10)); // NOI18N
        jParentsLabelSample.setForeground(new Color(102, 102, 102));
        jParentsLabelSample.setText("Roman Empire > Rome >");
        jContextPanel.add(jParentsLabelSample);

        jTypeLabelSample.setFont(new Font("Helvetica", 0, 10)); // NOI18N
        jTypeLabelSample.setForeground(new Color(102, 102, 102));
        jTypeLabelSample.setText(" Building > Stadium");
        jContextPanel.add(jTypeLabelSample);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 0, 2);
        jSinglePanel.add(jContextPanel, gridBagConstraints);

        jAltNamesLabel.setFont(new Font("Helvetica", 0, 10)); // NOI18N
        jAltNamesLabel.setForeground(new Color(102, 102, 102));
        jAltNamesLabel.setText("Collosseo, Flavian Amphitheatre");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(1, 6, 0, 0);
        jSinglePanel.add(jAltNamesLabel, gridBagConstraints);

        // The bar starts with a white 5-pixel border; the hover handlers replace it with 1-pixel
        // orange or white borders.
        jTimelinePanel.setBackground(new Color(255, 255, 255));
        jTimelinePanel.setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255), 5));
        jTimelinePanel.setMinimumSize(new Dimension(290, 25));
        jTimelinePanel.setPreferredSize(new Dimension(300, 25));
        jTimelinePanel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jTimelinePanelMouseClicked(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                jTimelinePanelMouseEntered(evt);
            }
            public void mouseExited(MouseEvent evt) {
                jTimelinePanelMouseExited(evt);
            }
        });
        jTimelinePanel.setLayout(new BorderLayout());

        jStartDateLabel.setFont(new Font("Helvetica", 1, 14)); // NOI18N
        jStartDateLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jStartDateLabel.setText("70AD");
        jStartDateLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        jStartDateLabel.setVerticalTextPosition(SwingConstants.TOP);
        jStartDateLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jStartDateLabelMouseClicked(evt);
            }
        });
        // Start date on the left and end date on the right, with a separator stretched between
        // them in the center.
        jTimelinePanel.add(jStartDateLabel, BorderLayout.WEST);

        jEndDateLabel.setFont(new Font("Helvetica", 1, 14)); // NOI18N
        jEndDateLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jEndDateLabel.setText("TODAY");
        jEndDateLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        jEndDateLabel.setVerticalTextPosition(SwingConstants.TOP);
        jEndDateLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jEndDateLabelMouseClicked(evt);
            }
        });
        jTimelinePanel.add(jEndDateLabel, BorderLayout.EAST);

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setLayout(new GridBagLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 4, 2, 4);
        jPanel1.add(jSeparator1, gridBagConstraints);

        jTimelinePanel.add(jPanel1, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 83;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 4, 6);
        jSinglePanel.add(jTimelinePanel, gridBagConstraints);

        // Subpanels stack top to bottom in a fixed order: 3D view, factoids, citations, open
        // relationships, then the tray of minimized relationships.
        jSubPanels.setLayout(new BoxLayout(jSubPanels, BoxLayout.PAGE_AXIS));

        j3DPanel.setLayout(new BorderLayout());
        jSubPanels.add(j3DPanel);

        jFactoidsPanel.setLayout(new BorderLayout());
        jSubPanels.add(jFactoidsPanel);
        jSubPanels.add(filler2);

        jPhotoPanel.setLayout(new BorderLayout());
        jSubPanels.add(jPhotoPanel);
        jSubPanels.add(filler3);

        jRelationshipPanel.setAlignmentX(0.5F);
        jRelationshipPanel.setLayout(new BoxLayout(jRelationshipPanel, BoxLayout.PAGE_AXIS));
        jSubPanels.add(jRelationshipPanel);

        jMinimizedTray.setLayout(new BorderLayout());

        // The minimized relationships sit side by side, left to right, at the west edge of the
        // tray.
        jRelationshipMinimizedPanel.setLayout(new BoxLayout(jRelationshipMinimizedPanel, BoxLayout.LINE_AXIS));
        jMinimizedTray.add(jRelationshipMinimizedPanel, BorderLayout.WEST);

        jSubPanels.add(jMinimizedTray);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 100;
        gridBagConstraints.gridwidth = 2;
        // jSubPanels takes all spare space in both directions.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jSinglePanel.add(jSubPanels, gridBagConstraints);

        filler1.setAlignmentX(0.0F);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 31;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 0.01;
        jSinglePanel.add(filler1, gridBagConstraints);

        add(jSinglePanel, "Single");

        jMultiplePanel.setLayout(new BorderLayout());
        add(jMultiplePanel, "Multiple");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Jumps the display date to the object's end. The label reads TODAY when populateTimelineBar
     * found no end date, or an end year at or after the current year. In that case it jumps to
     * CalendarDate.NOW rather than to the timeline's latest date.
     */
    private void jEndDateLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jEndDateLabelMouseClicked
        if (selectedObject == null) return;
        if (jEndDateLabel.getText().equals("TODAY")) {
            getDisplayPosition().setCalendarDate(CalendarDate.NOW);
        }
        else {
            getDisplayPosition().setCalendarDate(selectedObject.timeline().getLatestDate());
        }
    }//GEN-LAST:event_jEndDateLabelMouseClicked

    private void jStartDateLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jStartDateLabelMouseClicked
        // Nothing happens with no object selected; otherwise the display date jumps to the
        // timeline's earliest date.
        if (selectedObject == null) return;
        getDisplayPosition().setCalendarDate(selectedObject.timeline().getEarliestDate());
    }//GEN-LAST:event_jStartDateLabelMouseClicked

    /**
     * Clicking anywhere on the timeline bar expands the factoid list, collapses the other
     * subpanels and records FactoidSidebar as the open subpanel.
     */
    private void jTimelinePanelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTimelinePanelMouseClicked
        minimizeOtherPanels(jFactoidSidebar);
        jFactoidSidebar.maximizeSize();
    }//GEN-LAST:event_jTimelinePanelMouseClicked

    private void jTimelinePanelMouseEntered(MouseEvent evt) {//GEN-FIRST:event_jTimelinePanelMouseEntered
        // Hovering outlines the bar in orange, and leaving restores a white outline.
        jTimelinePanel.setBorder(BorderFactory.createLineBorder(new Color(255, 200, 0)));
    }//GEN-LAST:event_jTimelinePanelMouseEntered

    private void jTimelinePanelMouseExited(MouseEvent evt) {//GEN-FIRST:event_jTimelinePanelMouseExited
        jTimelinePanel.setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255)));
    }//GEN-LAST:event_jTimelinePanelMouseExited

    private void formMouseClicked(MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
        evt.consume(); // do not pass click events to the underlying map view
    }//GEN-LAST:event_formMouseClicked

    /**
     * Keeps the height within the maximum size after each resize. Example: with a maximum height
     * of 600 and a resize to 800, h becomes 600, so the bounds are reset and the panel is laid out
     * and painted again; a resize to 500 changes nothing.
     */
    private void formComponentResized(ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
        int h = Math.min(getHeight(), getMaximumSize().height);
        if (h != getHeight())  {
            setBounds(getX(), getY(), getWidth(), h);
            revalidate();
            repaint();
        }
    }//GEN-LAST:event_formComponentResized

    /**
     * Close runs in this order: take the multi-select map editor off the map, notify the host
     * through the close listener with command Close, then send the selection listener an
     * argument-less SelectionEvent. The multi-object sidebar's close button also lands here.
     */
    private void jCloseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
        if (jMultiSelectionInMapEditor != null) {
            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
        }
        if (closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }

        // notify any selection listeners that the object is no longer selected (but only if we are closing it!)
        if (objectSelectionListener != null) {
            objectSelectionListener.objectSelected(new SelectionEvent());
        }
    }//GEN-LAST:event_jCloseButtonActionPerformed

    private void jNameLabelKeyReleased(KeyEvent evt) {//GEN-FIRST:event_jNameLabelKeyReleased
        // Ctrl+C or Command+C copies the name as displayed for the current display date and
        // default locale. The spelling can differ from the reference spelling.
        if (evt.getKeyCode() == KeyEvent.VK_C
         && (evt.isMetaDown() || evt.isControlDown())) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(selectedObject.name().getDisplaySpelling(new Name.DisplayCondition(dp.getCalendarDate(), Locale.getDefault()))), null);
        } 
    }//GEN-LAST:event_jNameLabelKeyReleased

    private void jNameLabelMousePressed(MouseEvent evt) {//GEN-FIRST:event_jNameLabelMousePressed
        // Pressing the name first reselects the object through the selection listener. It then
        // outlines the label in orange and gives it focus so the copy shortcut can reach it.
        if (objectSelectionListener != null) {
            objectSelectionListener.objectSelected(new SelectionEvent(selectedObject));
        }
        jNameLabel.setBorder(BorderFactory.createLineBorder(Color.orange));
        jNameLabel.setOpaque(true);
        jNameLabel.setFocusable(true);
        jNameLabel.revalidate();
        jNameLabel.repaint();
        jNameLabel.requestFocusInWindow();

        if (evt.isPopupTrigger()) {
            jNamePopupMenu.show(jNameLabel, 20, 20);
        }
    }//GEN-LAST:event_jNameLabelMousePressed

    private void jCopyMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCopyMenuItemActionPerformed
        // Copies the same date- and locale-dependent spelling as the keyboard shortcut.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(selectedObject.name().getDisplaySpelling(new Name.DisplayCondition(dp.getCalendarDate(), Locale.getDefault()))), null);
    }//GEN-LAST:event_jCopyMenuItemActionPerformed

    private void jNameLabelMouseReleased(MouseEvent evt) {//GEN-FIRST:event_jNameLabelMouseReleased
        if (evt.isPopupTrigger()) {
            jNamePopupMenu.show(jNameLabel, 20, 20);
        }
    }//GEN-LAST:event_jNameLabelMouseReleased

    private void jCopyReferenceNameMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCopyReferenceNameMenuItemActionPerformed
        // Copies the reference spelling. populateHeader shows this menu item only when the
        // object's name is anonymous.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(selectedObject.name().getReferenceSpelling()), null);
    }//GEN-LAST:event_jCopyReferenceNameMenuItemActionPerformed


    // <editor-fold defaultstate="collapsed" desc="Variables Declaration">//GEN-BEGIN:variables
    private Box.Filler filler1;
    private Box.Filler filler2;
    private Box.Filler filler3;
    private JPanel j3DPanel;
    private JLabel jAltNamesLabel;
    private JButton jCloseButton;
    private JPanel jContextPanel;
    private JMenuItem jCopyMenuItem;
    private JMenuItem jCopyReferenceNameMenuItem;
    private JLabel jEndDateLabel;
    private JPanel jFactoidsPanel;
    /**
     * jMinimizedTray wraps jRelationshipMinimizedPanel so the minimized relationship subpanels
     * stay at the tray's left edge.
     */
    private JPanel jMinimizedTray;
    private JPanel jMultiplePanel;
    private JLabel jNameLabel;
    private JPopupMenu jNamePopupMenu;
    private JPanel jPanel1;
    private JLabel jParentsLabelSample;
    private JPanel jPhotoPanel;
    private JPanel jRelationshipMinimizedPanel;
    private JPanel jRelationshipPanel;
    private JSeparator jSeparator1;
    private JPanel jSinglePanel;
    private JLabel jStartDateLabel;
    private JPanel jSubPanels;
    private JPanel jTimelinePanel;
    private JLabel jTypeLabelSample;
    // End of variables declaration//GEN-END:variables

    
    private RRObject selectedObject = null;
    /**
     * selectedRType is null for a plain object view. A non-null value means aggregate-relationship
     * mode, in which that relationship's subpanel is maximized and setSubPanelsToDefaultSize
     * collapses everything else. setObject always resets it to null. selectedObject, above it, is
     * what each deferred task compares against to tell whether its result is still wanted.
     */
    private Class<? extends Relationship> selectedRType = null;

    /**
     * Set only in removeNotify and never cleared. Citation results that arrive afterwards are
     * dropped.
     */
    private boolean removed = false;
    
       
    public RRObject getObject() {
        return selectedObject;
    }
    
    /**
     * Replaces the shown object. The early return applies only when the same object is set again
     * in plain mode. Setting the current object again while in aggregate mode therefore rebuilds
     * everything in plain mode.
     */
    public final void setObject(RRObject o) {
        log.info("ObjectSidebar.setObject()");
        // if selected object has not changed, do nothing!
        if (o != null && o == selectedObject && selectedRType == null) {
            return;
        }

        // hide planets from the manager
        if (o != null && o.type() == Planet.TYPE) {
            // A Planet-typed object is handled exactly like null, so the sidebar goes empty.
            o = null;
        }
        
        // remove object-specific controls from the world control layer 
        if (selectedObject != null) {
            // Object-specific world controls are removed only when an object was shown before this
            // call.
            ApplicationFrame.getApplicationFrame().getWorldControlLayer().removeAllObjectSpecific();
        }
        
        // make sure a display position is set
        if (dp == null) {
            // Fetched from the application display on first use. This path does not register
            // dp_listener; only setDisplayPosition does that.
            dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        }
        
        // Assigned before the populate calls, because their deferred parts compare against
        // selectedObject to decide whether their results are still wanted.
        selectedObject = o;
        selectedRType = null; // clear state of any relationship type selected
        
        if (o != null) {
            populateHeader(o);
            populate3DView(o);
            // A null filter shows all factoids. Relationships likewise get no maximized type here.
            populateFactoidList(o, null); 
            populateCitationViewer(o);
            populateRelationships(o, null);
            // This sizing pass sees only the subpanels that already exist. The citation panel runs
            // it again once it arrives, while the 3D and relationship subpanels are added later on
            // the event thread.
            setSubPanelsToDefaultSize();

            if (RenderPolicy.ShowLastSubpanelInSidebar.isPolicy()
                    && priorOpenSubPanel != null) {
                // With the policy on, a one-second timer reopens the kind of subpanel that was
                // open when an ObjectSidebar was last removed.
                showPriorExpandedSubPanel();
            }
        }
        else {
            
            // defer to the EDT
            SwingUtilities.invokeLater(() -> {

                // must check if still no object!
                if (selectedObject == null) {
                    // get rid of 3D viewers
                    dispose3DViewers();

                    // hide the 3D view!
                    j3DPanel.setVisible(false);
                }
                
            });
        }

        if (resizeListener != null) {
            // The host is asked to re-measure after every selection change, including a clear.
            resizeListener.actionPerformed(new ActionEvent(this, 0, "Resize"));
        }
        repaint();

        // log object access
        if (o != null) {
            // Access is reported through WebSite.checkIn with the OPEN_OBJECT tip and the object's
            // name, only when an object is shown.
            WebSite.checkIn(Tips.Tip.OPEN_OBJECT, o.name());
        }
    }
    
    public Class<? extends Relationship> getSelectedAggregateRelationship() {
        return selectedRType;
    }
    
    /**
     * Unlike setObject, there is no early return, no Planet check, no removal of object-specific
     * world controls and no check-in. rtype reaches populateRelationships so its subpanel is
     * sorted first and maximized. A null object only stores the nulls, sends a resize and
     * repaints.
     */
    public final void setSelectedAggregateRelationship(RRObject o, Class<? extends Relationship> rtype) {
        // make sure a display position is set
        if (dp == null) {
            dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        }
        
        selectedObject = o;
        selectedRType = rtype;
        
        if (o != null) {
            populateHeader(o);
            populate3DView(o);
            populateFactoidList(o, null);
            populateCitationViewer(o);
            populateRelationships(o, rtype);
            setSubPanelsToDefaultSize();
        }

        if (resizeListener != null) {
            resizeListener.actionPerformed(new ActionEvent(this, 0, "Resize"));
        }
        repaint();
    }
 
    
    
    /**
     * Null until setDisplayPosition runs or a setter fetches it. Header text and every
     * date-dependent lookup read its calendar date, so the populate methods rely on it being set
     * first.
     */
    private DisplayPosition dp = null;
    /**
     * Registered on dp by setDisplayPosition. On each date change it respells the name for the new
     * date and calls updateData on every SidebarMiniPane directly inside the 3D, factoid and open
     * relationship panels. Alternate names, parents, the citation panel and the minimized tray are
     * not refreshed. Nothing happens until an object is selected.
     */
    private ChangeListener dp_listener  = new ChangeListener() {
        
        @Override
        public void stateChanged(ChangeEvent evt) {
            if (evt == null || dp == null || selectedObject == null) return;
            
            // update header
            jNameLabel.setText(selectedObject.name().getDisplaySpelling(new Name.DisplayCondition(dp.getCalendarDate(), Locale.getDefault())));
            
            // update time-dependent details in sub-panels
            JPanel[] panels = {j3DPanel, jFactoidsPanel, jRelationshipPanel};
            for (JPanel panel : panels) {
                for (Component c : panel.getComponents()) {
                    if (c instanceof SidebarMiniPane) {
                        SidebarMiniPane smp = (SidebarMiniPane)c;
                        smp.updateData(dp.getCalendarDate());
                    }
                }
            }
        }
        
    };

    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    @Override
    public void setDisplayPosition(DisplayPosition displayPosition) {
        DisplayPosition olddp = dp;
        dp = displayPosition;
        if (dp != null) {
            // Registers dp_listener on the new position so date changes refresh the header name
            // and subpanels.
            dp.addChangeListener(dp_listener);
        }
    }

    
    @Override
    public boolean getShouldBlockObjectSelections() {
        // Returns false on every call.
        return false;
    }
    
    /**
     * Each listener slot holds one listener: adding replaces the previous one, and removing clears
     * the slot whatever listener is passed.
     */
    private SelectionListener objectSelectionListener = null;
    @Override
    public void addSelectionListener(SelectionListener listener) {
        objectSelectionListener = listener;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        objectSelectionListener = null;
    }
    
    /**
     * Same single-slot rule. Notified with command Close from jCloseButtonActionPerformed.
     */
    private ActionListener closeListener = null;
    @Override
    public void addCloseListener(ActionListener listener) {
        closeListener = listener;
    }

    @Override
    public void removeCloseListener(ActionListener listener) {
        closeListener = null;
    }

    /**
     * Same single-slot rule. Notified with command Resize after each selection change and each
     * setMaximumSize call.
     */
    private ActionListener resizeListener = null;
    @Override
    public void addResizeListener(ActionListener listener) {
        resizeListener = listener;
    }

    @Override
    public void removeResizeListener(ActionListener listener) {
        resizeListener = null;
    }

    /**
     * Same single-slot rule. Receives edit events forwarded from the factoid and relationship
     * subpanels.
     */
    private SidebarListener editListener = null;
    @Override
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }
             
    /**
     * Routes incoming selections. An event with no object clears the sidebar, one carrying a
     * relationship type opens aggregate mode, and anything else shows the object in plain mode;
     * null events are ignored.
     */
    @Override
    public synchronized void objectSelected(SelectionEvent evt) {
        if (evt == null) return;

        // clear, show an aggregate relationship, or show the new object
        if (evt.object == null) {
            setObject(null);
        }
        else if (evt.relationshiptype != null) {
            setSelectedAggregateRelationship(evt.object, evt.relationshiptype);
        }
        else {
            setObject(evt.object);
        }
    }
    
      
    /**
     * Fills in the state of the header text fields with data from the selected
     * object.  If the object parameter is null, their state will be reset to 
     * empty.
     * 
     * @param o the selected object
     */
    private void populateHeader(RRObject o) {
        if (o == null) {
            jNameLabel.setText("");
            jNameLabel.setIcon(null);
            jAltNamesLabel.setText("");
            jParentsLabelSample.setText("");
            
        }
        else {            
            // The name depends on the display date and locale, so dp must already be set when this
            // runs.
            jNameLabel.setText(o.name().getDisplaySpelling(new Name.DisplayCondition(dp.getCalendarDate(), Locale.getDefault())));
            // The font is reset to 18-point bold on each call, then shrunk for long names. For
            // example, a 25-character name gets 14 point and a 31-character name gets 10 point.
            jNameLabel.setFont(new Font("Helvetica", Font.BOLD, 18));
            // use the icon for the object type for the name label
            jNameLabel.setIcon(new ImageIcon(o.type().icon()));
            jCopyReferenceNameMenuItem.setVisible(o.name().isAnonymous());
            
            // if the object has an icon defined for the subtype, use that
            if (o.subtype() != null && o.subtype().icon() != null) {
                jNameLabel.setIcon(new ImageIcon(o.subtype().icon()));
            }
            
            // reset the alt names
            jAltNamesLabel.setText("");
            
            // name text is too long, shrink the font
            if(jNameLabel.getText().length() > 30) {
                jNameLabel.setFont(new Font("Helvetica", Font.BOLD, 10));
            }
            else if(jNameLabel.getText().length() > 20) {
                jNameLabel.setFont(new Font("Helvetica", Font.BOLD, 14));
            }
            
            // check on other names and add them if they exist
            if (o.name().hasOtherSpellings()) {
                // Alternate spellings are joined with a comma and space; spellings A and B give
                // "A, B".
                for (String altname : o.name().getOtherSpellings()) {
                    if(jAltNamesLabel.getText().length() == 0) {
                        jAltNamesLabel.setText(altname);
                    }
                    else {
                        jAltNamesLabel.setText(jAltNamesLabel.getText() + ", " + altname);
                    }
                }
            }
            
            // configure the timeline bar
            populateTimelineBar(o);
            
            // check on parent names and remove all current parents
            jContextPanel.removeAll();
            // set new ones
            for (Name n : ParentSuggestor.getParentObjects(o, dp.getCalendarDate())) {
                // Parents come from ParentSuggestor for the current display date. Each is shown as
                // its spelling followed by " > ", and null entries are skipped.
                if (n != null){
                    final JLabel jParentLabel = new JLabel(n.getDisplaySpelling(new Name.DisplayCondition(dp.getCalendarDate(), Locale.getDefault()))
                                                           + " > ");
                    jParentLabel.setFont(new Font("Helvetica", Font.PLAIN, 10));
                    jParentLabel.setForeground(new Color(102, 102, 102));

                    jParentLabel.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            // do nothing if no one listens for selections
                            if (objectSelectionListener == null) {
                                return;
                            }
                            
                            // Clicking a parent resolves its Name to an object in the current
                            // world and selects it through the listener. A name that does not
                            // resolve does nothing.
                            final RRObject o_parent = Directory.getCurrentWorld().object(n);
                            if (o_parent == null) return;
                            objectSelectionListener.objectSelected(new SelectionEvent(o_parent));
                        }

                        @Override
                        public void mouseEntered(MouseEvent e) {
                            // Hovering turns the label amber, and leaving restores the grey used
                            // by the other context labels.
                            jParentLabel.setForeground(new Color(200, 150, 0));
                        }

                        @Override
                        public void mouseExited(MouseEvent e) {
                            jParentLabel.setForeground(new Color(102, 102, 102));
                        }
                    });
                    jContextPanel.add(jParentLabel);
                }
            }
            
            // The type label follows the parents. Clicking it opens the ShowWorldTypes view for
            // the object's type.
            final JLabel jTypeLabel = new JLabel(o.type().shortName());
            jTypeLabel.setFont(new Font("Helvetica", Font.PLAIN, 10));
            jTypeLabel.setForeground(new Color(102, 102, 102));

            jTypeLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // popup open the object type information
                    new ShowWorldTypes(o.type()).perform();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    jTypeLabel.setForeground(new Color(200, 150, 0));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    jTypeLabel.setForeground(new Color(102, 102, 102));
                }
            });
            
            jContextPanel.add(jTypeLabel);
            
            // set the subtype if available
            if (o.subtype() != null) {
                // The subtype label is appended last and has no click or hover behavior.
                final JLabel jSubTypeLabel = new JLabel(" > " + o.subtype().shortName());
                jSubTypeLabel.setFont(new Font("Helvetica", Font.PLAIN, 10));
                jSubTypeLabel.setForeground(new Color(102, 102, 102));
                jContextPanel.add(jSubTypeLabel);
            }
        }
    }

    /**
     * Created for the first non-null object and reused afterwards. Its listeners stay attached for
     * the sidebar's lifetime and read the current selectedObject whenever they fire.
     */
    private FactoidSidebar jFactoidSidebar = null;
    private void populateFactoidList(RRObject o, Class<? extends Relationship> rtype_filter) {
        // A null object leaves the existing factoid list untouched.
        if (o != null) {
            
            // reuse the existing factoid sidebar if there is one
            if (jFactoidSidebar != null) {
                jFactoidSidebar.setAggregateRelationship(o, rtype_filter);
            }   
            else {
                
                jFactoidSidebar = new FactoidSidebar();
                jFactoidSidebar.setAggregateRelationship(o, rtype_filter);
                jFactoidSidebar.addMaximizeListener((ActionEvent e) -> {
                    // Maximizing collapses the other subpanels. Minimizing only clears the
                    // remembered open subpanel and leaves the others as they are, unlike the 3D
                    // and citation subpanels, which reset all sizes.
                    if ("Maximize".equalsIgnoreCase(e.getActionCommand())) {
                        minimizeOtherPanels(jFactoidSidebar);
                    }
                    if ("Minimize".equalsIgnoreCase(e.getActionCommand())) {
                        currentOpenSubPanel = null;
                    }
                });
                jFactoidSidebar.addSelectionListener((SelectionEvent e) -> {
                    // forward popup selections to listeners
                    if (objectSelectionListener != null) {
                        objectSelectionListener.objectSelected(e);
                    }
                    
                    // if it is the same object we have open, recreate view so
                    // relationship info updates too
                    if (e.object == selectedObject) {
                        // temporarily clear the selection so the object is repopulated
                        selectedObject = null;
                        // selectedObject is null at this point, so setObject skips removing the
                        // object-specific world controls during this rebuild.
                        setObject(e.object);
                    }
                    
                    // refresh the relationship panel layout
                    jRelationshipPanel.revalidate();
                });
                // After an edit the timeline bar is rebuilt so the start and end labels reflect
                // the edited data.
                jFactoidSidebar.addEditListener(e -> {
                    // forward edit events to listeners
                    if (editListener != null) {
                        editListener.actionPerformed(e);
                    }
                    // reset the timeline bar
                    if (selectedObject != null) {
                        populateTimelineBar(selectedObject);
                    }
                });

                // Starts at normal size; setSubPanelsToDefaultSize then decides whether to
                // maximize it.
                jFactoidSidebar.normalSize();
                jFactoidsPanel.add(jFactoidSidebar);
            }
            
        }
    }
    
    private void populateCitationViewer(RRObject o) {
        // The panel is emptied and hidden at once. A citation sidebar is added only when the
        // background load finishes.
        jPhotoPanel.removeAll();
        if (o != null) {
            jPhotoPanel.setVisible(false);
            
            // load citations in another thread
            Thread.ofVirtual().start(() -> {

                // CitationView is built on a virtual thread, off the Swing event thread. The
                // sidebar that shows it is then built on the event thread.
                final CitationView citations = new CitationView(o);

                // The result is thrown away if the sidebar has been removed from the UI while
                // loading.
                SwingUtilities.invokeLater(() -> {
                    // only update UI if we haven't changed object, as this can happen
                    if (removed || o != selectedObject) return;

                    // update the UI
                    final CitationSidebar cview = new CitationSidebar();
                    cview.addMaximizeListener((ActionEvent e) -> {
                        if ("Maximize".equalsIgnoreCase(e.getActionCommand())) {
                            minimizeOtherPanels(cview);
                        }
                        if ("Minimize".equalsIgnoreCase(e.getActionCommand())) {
                            setSubPanelsToDefaultSize();
                        }
                    });
                    cview.setObject(o, citations);
                    cview.normalSize();
                    jPhotoPanel.add(cview);

                    jPhotoPanel.setVisible(true);
                    jPhotoPanel.revalidate();
                    jPhotoPanel.repaint();

                    // reset subpanel sizes unless one is open or a relationship is selected
                    if (currentOpenSubPanel == null && selectedRType == null) {
                        // Sizes are reset because a newly added photo can change which subpanel
                        // gets maximized. The reset is skipped when a subpanel is already open or
                        // aggregate mode is active.
                        setSubPanelsToDefaultSize();
                    }

                });
            });
        }
        else {
            jPhotoPanel.setVisible(false);
        }
    }
    
    private void populateRelationships(RRObject o, Class<? extends Relationship> rtype_maximized) {
        // Both relationship containers are cleared immediately on the calling thread. New sidebars
        // are built on a virtual thread and added on the event thread.
        jRelationshipPanel.removeAll();
        jRelationshipMinimizedPanel.removeAll();
        
        // create the relationship sidebars off the EDT
        Thread.ofVirtual().start(() -> {
            try {
                // populate the relationship sidebars (which represent each relationship type) for object
                log.info("Creating relationship sidebars...");
                // Builds one RelationshipSidebar per relationship type of the object's type, in
                // parallel. Person objects never get a Population subpanel, and Engagements
                // appears only for War and Battle objects. toList keeps the order of the type
                // list.
                List<RelationshipSidebar> rsbars = o.type().relationships().parallelStream()
                        .filter((rtype) -> o.type() != Person.TYPE || rtype != Population.class)
                        .filter((rtype) -> rtype != Engagements.class || o.type() == War.TYPE || o.type() == Battle.TYPE) // only show engagements for wars and battles
                        .map((rtype) -> new RelationshipSidebar(o, rtype)).toList();

                
                // If the selection changed while building, the whole batch is discarded. Otherwise
                // sorting puts the requested maximized type first, then @Featured types, then the
                // rest.
                SwingUtilities.invokeLater(() -> {
                    // skip if another object has been selected meanwhile
                    if (o != selectedObject) return;
                    // on EDT, add sidebar instances in special order and update the UI
                    rsbars.stream()
                        .sorted((rsbar1, rsbar2) -> {
                            // put maximized one first, then anything with @Featured, then everything else
                            return (rsbar1.relationship() == rtype_maximized) ? -1 
                                    : (rsbar2.relationship() == rtype_maximized) ? 1
                                    : rsbar1.relationship().isAnnotationPresent(Featured.class) ? -1
                                    : rsbar2.relationship().isAnnotationPresent(Featured.class) ? 1
                                    : 0;
                        })
                        .forEach((rsbar) -> {
                        
                        // Each sidebar gets three listeners: maximize/minimize sizing, selection
                        // forwarding and edit forwarding. It is then placed by its kind.
                        log.info(() -> "Creating relationship sidebar for " + rsbar.relationship().getSimpleName());
                        // make sure the sub panel is accounted for when another is maximized,
                        // and put the maximized one in view
                        rsbar.addMaximizeListener((ActionEvent e) -> {
                            // A subpanel maximized from the tray is first moved back into the open
                            // relationship panel, then the others collapse.
                            if ("Maximize".equalsIgnoreCase(e.getActionCommand())) {
                                // make sure it is on the open side if we had minimized it
                                if (rsbar.getParent() != jRelationshipPanel) {
                                    rsbar.getParent().remove(rsbar);
                                    jRelationshipPanel.add(rsbar);
                                }
                                minimizeOtherPanels(rsbar);
                            }
                            if ("Minimize".equalsIgnoreCase(e.getActionCommand())) {
                                // Minimizing any relationship subpanel resets all subpanels to
                                // their default sizes.
                                setSubPanelsToDefaultSize();
                            }
                        });
                        // forward popup selections to listeners
                        rsbar.addSelectionListener((SelectionEvent e) -> {
                            if (objectSelectionListener != null) {
                                objectSelectionListener.objectSelected(e);
                            }
                            // refresh the relationship panel layout
                            jRelationshipPanel.revalidate();
                        });
                        rsbar.addEditListener(e -> {
                            // forward edit events to listeners
                            if (editListener != null) {
                                editListener.actionPerformed(e);
                            }
                        });

                        // maximize this relationship sidebar if it is the maximized one requested for this object
                        if (rsbar.relationship() == rtype_maximized) {
                            // The requested type goes into the open panel, maximized.
                            rsbar.maximizeSize();
                            jRelationshipPanel.add(rsbar);
                            jRelationshipPanel.add(Box.createVerticalStrut(2));
                            jRelationshipPanel.revalidate();
                        } 
                        else if (rsbar.relationship().isAnnotationPresent(Featured.class)) { // @Featured relationship
                            // A @Featured type is maximized only when no type was requested and
                            // its annotation sets expanded. Otherwise it sits in the open panel at
                            // normal size.
                            if (rtype_maximized == null && rsbar.relationship().getAnnotation(Featured.class).expanded()) {
                                rsbar.maximizeSize();
                            }
                            else {
                                rsbar.normalSize();
                            }
                            jRelationshipPanel.add(rsbar);
                            jRelationshipPanel.add(Box.createVerticalStrut(2));
                            jRelationshipPanel.revalidate();
                        }
                        else { // regular relationship, to be put in minimized tray
                            // All other types start minimized in the tray, separated by 2-pixel
                            // struts.
                            rsbar.minimizeSize();
                            jRelationshipMinimizedPanel.add(rsbar);
                            jRelationshipMinimizedPanel.add(Box.createHorizontalStrut(2));
                            jRelationshipMinimizedPanel.revalidate();
                        }
                    });
                    
                    // The counts include the struts, so each equals twice the number of sidebars
                    // in that container.
                    log.info(() -> "Created " + jRelationshipPanel.getComponentCount() + " open relationship subpanels and " +
                                     jRelationshipMinimizedPanel.getComponentCount() + " minimized subpanels in bottom tray.");
                });

            } catch (Exception e) {
                // A failure while building is printed, and both containers stay empty.
                e.printStackTrace();
            }
        });
        
    }
    
    
    /**
     * Writes the start and end labels from the object's timeline. If either date is missing,
     * InjectorAssistant.estimateObjectDuration runs first, and both dates are read again
     * afterwards.
     */
    private void populateTimelineBar(RRObject o) {
        // get the earliest/latest dates from the timeline
        StateTimeline timeline = o.timeline();
        
        // if any are null, estimate the duration
        if (timeline.getEarliestDate() == null || timeline.getLatestDate() == null) {
            InjectorAssistant.estimateObjectDuration(o);
        }
        
        // configure the start date with year, BC/AD and tilde to denote estimate
        try {
            // 500000 marks a missing earliest date, and any year at or above it shows "?".
            // Otherwise the label is the absolute year with AD for positive years and BC for zero
            // or negative ones, prefixed with a tilde when estimated. For example, -44 estimated
            // gives "~44BC" and 1200 gives "1200AD".
            int startYear = 500000;
            if (timeline.getEarliestDate() != null) {
                startYear = timeline.getEarliestDate().getYear();
            }
            String startText = Integer.toString(Math.abs(startYear)) + (startYear > 0 ? "AD" : "BC");
            if (timeline.isEarliestDateEstimated()) {
                startText = "~" + startText;
            }
            if (startYear >= 500000) {
                startText = "?";
            }
            // A geographic feature with an estimated start at or before year -500000 also shows
            // "?".
            if (startYear <= -500000 && o.type().isGeographicFeature() && timeline.isEarliestDateEstimated()) {
                startText = "?"; // very old estimated start of a geographic feature is unknown
            }
            
            jStartDateLabel.setText(startText);
        }
        catch (Exception e) {
            // Any exception while reading the start date shows "?".
            jStartDateLabel.setText("?");
        }
        
        
        // configure the end date with year, BC/AD and tilde to denote estimate
        try {
            // A missing end date counts as the current year. Any end year at or after the current
            // year shows TODAY, dropping the tilde; jEndDateLabelMouseClicked tests for this exact
            // text.
            int endYear = CalendarDate.NOW.getYear();
            if (timeline.getLatestDate() != null) {
                endYear = timeline.getLatestDate().getYear();
            }
            String endText = Integer.toString(Math.abs(endYear)) + (endYear > 0 ? "AD" : "BC");
            if (timeline.isLatestDateEstimated()) {
                endText = "~" + endText;
            }
            if (endYear >= CalendarDate.NOW.getYear()) {
                endText = "TODAY";
            }
            
            jEndDateLabel.setText(endText);
        }
        catch (Exception e) {
            jEndDateLabel.setText("?");
        }
    }
    
    /**
     * Builds the 3D overview later on the event thread. If another object has been selected by the
     * time the task runs, it does nothing.
     */
    private void populate3DView(RRObject o) {
        
        // run on the EDT
        SwingUtilities.invokeLater(() -> {
            if (o != selectedObject) return; // fast way to avoid queuing up multiple population calls

            // kill any existing 3D viewers in the j3DPanel
            dispose3DViewers();

            // only add a new aggregate 3D view if the necessary structure data exists
            if (RenderPolicy.Show3DOverviewInSidebar.isPolicy()
             && o.stateOn(dp.getCalendarDate()).appearance() instanceof Appearance.HasPattern3DData) {
                // The overview is added only when the Show3DOverviewInSidebar policy is on and the
                // object's appearance at the current display date carries 3D pattern data.
                // Otherwise the panel is hidden.
                final Overview3DSidebar o3dv  = new Overview3DSidebar(o, dp.getCalendarDate());
                o3dv.addMaximizeListener((ActionEvent e) -> {
                    if ("Maximize".equalsIgnoreCase(e.getActionCommand())) {
                        minimizeOtherPanels(o3dv);
                    }
                    if ("Minimize".equalsIgnoreCase(e.getActionCommand())) {
                        setSubPanelsToDefaultSize();
                    }
                });
                // Starts maximized. A later setSubPanelsToDefaultSize also maximizes it, because
                // the 3D panel is then non-empty.
                o3dv.maximizeSize();
                j3DPanel.add(o3dv, BorderLayout.CENTER);
                j3DPanel.setVisible(true);
            }
            else {
                j3DPanel.setVisible(false);
            }

            // fix the layout via re-validation
            j3DPanel.revalidate();
            j3DPanel.repaint();
        });
        
    }
    
    /**
     * Invoke {@link Overview3DSidebar#dispose()} on every 3D viewer that exists
     * as a subpanel of this {@code ObjectSidebar}.
     */
    private void dispose3DViewers() {
        // Only Overview3DSidebar children are disposed. removeAll then clears every child,
        // whatever its type.
        for (Component component : j3DPanel.getComponents()) {
            
            // get rid of any set to preview
            if (component instanceof Overview3DSidebar) {
                ((Overview3DSidebar)component).dispose();
            }
        }

        j3DPanel.removeAll();
    }
    
    
    // some event propagation stuff
    @Override
    public void setMaximumSize(Dimension d) {
        // Each change to the maximum size is reported to the resize listener with command Resize.
        super.setMaximumSize(d);
        
        if (resizeListener != null) {
            resizeListener.actionPerformed(new ActionEvent(this, 0, "Resize"));
        }
    }
    
    // keep track of the maximized subpanel so we can keep it open if the sidebar is
    // removed from the UI and made visible again
    private Class currentOpenSubPanel = null;
    /**
     * Static, so it is shared by all ObjectSidebar instances. It is written in removeNotify and
     * read by setObject and showPriorExpandedSubPanel.
     */
    private static Class priorOpenSubPanel = null;
    
    private void minimizeOtherPanels(JComponent subpanelToNotMinimize) {
        // do nothing if no object
        if (selectedObject == null) return;
        // store the maximized panel so we can open it again on return
        currentOpenSubPanel = (subpanelToNotMinimize == null) ? null : subpanelToNotMinimize.getClass();
        log.info("Current subpanel is " + currentOpenSubPanel);
        
        // 3d viewer
        for (int i = 0; i < j3DPanel.getComponentCount(); i++) {
            Component c = j3DPanel.getComponent(i);
            if (subpanelToNotMinimize != c
             && c instanceof SidebarMiniPane) {
                ((SidebarMiniPane)c).minimizeSize();
            }
        }
        
        // relationship panels
        for (int i = 0; i < jRelationshipPanel.getComponentCount(); i++) {
            Component c = jRelationshipPanel.getComponent(i);
            if (subpanelToNotMinimize != c
             && c instanceof SidebarMiniPane) {
                SidebarMiniPane smp = (SidebarMiniPane)c;
                
                // return @Featured relationship to normal view if user has maximized something else
                if (((RelationshipSidebar)smp).relationship().isAnnotationPresent(Featured.class)) {
                    smp.normalSize();
                }
                else { // regular relationship panel
                    smp.minimizeSize();
                    // add to the minimized tray if not already there
                    if (((Component)smp).getParent() != jRelationshipMinimizedPanel) {
                        ((Component)smp).getParent().remove((Component)smp);
                        // The minimized subpanel is moved from the open relationship panel into
                        // the tray.
                        jRelationshipMinimizedPanel.add((Component)smp);
                    }
                }
            }
        }
        
        // photo panel (should only ever be one element) 
        for (int i = 0; i < jPhotoPanel.getComponentCount(); i++) {
            Component c = jPhotoPanel.getComponent(i);
            if (subpanelToNotMinimize != c
             && c instanceof SidebarMiniPane) {
                ((SidebarMiniPane)c).minimizeSize();
            }
        }
        
        // factoid panel
        if (subpanelToNotMinimize != jFactoidSidebar
         && jFactoidSidebar != null) {
            // The factoid list is minimized unless it is the subpanel kept open.
            jFactoidSidebar.minimizeSize();
        }

        // in case they are minimized, this will display them
        jRelationshipMinimizedPanel.revalidate();
        
        // force a fresh layout of the subpanels
        jSubPanels.invalidate();
        // The explicit invalidate, validate and layout apply the size changes in this call instead
        // of waiting for a later layout pass.
        jSubPanels.validate();
        jSubPanels.layout();
        jSubPanels.repaint();
    }
    
    /**
     * Return all the open subpanels within the sidebar to their default size, which
     * depends on whether there is a 3D view and/or a photo.
     */
    private void setSubPanelsToDefaultSize() {
        // do nothing if no object
        if (selectedObject == null) return;
        
        if (selectedRType != null) { // aggregate relationship view always collapses others
            minimizeOtherPanels(null);
            return;
        }
        
        // Clearing this means a later removeNotify stores null, so the next sidebar opens in its
        // default layout.
        currentOpenSubPanel = null;
        
        // detect 3D data availability
        final boolean is3D = j3DPanel.getComponentCount() > 0;
        // detect photo exists
        boolean isWikiImage = jPhotoPanel.getComponentCount() > 0
                        && ((CitationSidebar)jPhotoPanel.getComponent(0)).hasWikiImage();
        
        // Priority is the 3D view, then a citation sidebar with a wiki image, then factoids. For
        // example, with no 3D view but a wiki image, the photo is maximized and factoids stay at
        // normal size.
        if (is3D) { // if there is a 3D view, maximize it
            if (j3DPanel.getComponent(0) instanceof SidebarMiniPane) {
                ((SidebarMiniPane)j3DPanel.getComponent(0)).maximizeSize();
            }
            jFactoidSidebar.normalSize();
        }
        else if (isWikiImage) { // if only a photo exists, maximize that instead
            if (jPhotoPanel.getComponent(0) instanceof SidebarMiniPane) {
                ((SidebarMiniPane)jPhotoPanel.getComponent(0)).maximizeSize();
            }
            if (jFactoidSidebar != null) {
                jFactoidSidebar.normalSize();
            }
        }
        else if (jFactoidSidebar != null) {   // maximize factoids if have neither 3D data nor a photo
            jFactoidSidebar.maximizeSize();
        }
        
    }
    
    /**
     * Show the prior open subpanel in the sidebar, minimizing all the others.  
     * This will wait one second for the object data to populate before 
     * expanding the subpanel so that there is time for it to be shown.
     */
    private void showPriorExpandedSubPanel() {
        // The class is captured now, so later changes to priorOpenSubPanel do not affect this
        // timer. The single-shot Swing timer fires on the event thread after 1000 ms. Only
        // FactoidSidebar, Overview3DSidebar and CitationSidebar are handled, and the 3D and
        // citation cases do nothing if their panel is still empty.
        final Class subPanelToExpand = priorOpenSubPanel;
        Timer expandTimer = new Timer(1000, (e) -> {
            log.info("Expanding prior open subpanel " + subPanelToExpand);
            if (subPanelToExpand == FactoidSidebar.class) {
                jFactoidSidebar.maximizeSize();
                minimizeOtherPanels(jFactoidSidebar);
            }
            else if (subPanelToExpand == Overview3DSidebar.class
                    && j3DPanel.getComponentCount() > 0 && j3DPanel.getComponent(0) instanceof SidebarMiniPane) {
                ((SidebarMiniPane) j3DPanel.getComponent(0)).maximizeSize();
                minimizeOtherPanels((JComponent) j3DPanel.getComponent(0));
            }
            else if (subPanelToExpand == CitationSidebar.class
                    && jPhotoPanel.getComponentCount() > 0 && jPhotoPanel.getComponent(0) instanceof SidebarMiniPane) {
                ((SidebarMiniPane) jPhotoPanel.getComponent(0)).maximizeSize();
                minimizeOtherPanels((JComponent) jPhotoPanel.getComponent(0));
            }
        });
        expandTimer.setRepeats(false);
        expandTimer.start();
    }
    
    /**
     * Created on a Shift or Command press and bound to the object selected at that moment.
     * removeNotify and the close button take it off the map.
     */
    private FactoidMultiInMapEditor jMultiSelectionInMapEditor = null;
    private void initMultiSelectListener() {
        
        final String ACTION_DOWN="Down", ACTION_UP="Up";
        // WHEN_IN_FOCUSED_WINDOW makes these keys act whenever the window has focus, not only when
        // this panel does.
        final InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);

        // set up map widget to change when holding down the SHIFT key
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK, false), ACTION_DOWN);
        // The press binding carries the modifier mask because pressing Shift sets the Shift flag
        // on its own event. The release binding has none because the flag is already cleared on
        // release.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), ACTION_UP);
        
        // set up map widget to change when holding down the COMMAND key
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_META, InputEvent.META_DOWN_MASK, false), ACTION_DOWN);
        // Command (Meta) uses the same press and release pair, mapped to the same two actions.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_META, 0, true), ACTION_UP);

        // Shows the multi-select map editor. It does nothing if the editor is already on the map
        // or the current world is not editable.
        getActionMap().put(ACTION_DOWN, new AbstractAction(ACTION_DOWN){
            @Override
            public void actionPerformed(ActionEvent evt) {
                
                // do nothing if the map selection panel is already shown
                if (ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().hasWorldControl(jMultiSelectionInMapEditor)) return;
                
                // do nothing if the world is not editable
                if (!Directory.getCurrentWorld().isEditable()) return;
                
                // show map editor to select multiple objects
                if (jMultiSelectionInMapEditor == null || jMultiSelectionInMapEditor.getObject() != selectedObject) { // lazy instantiate so we only do lookup when needed
                    // The editor is created lazily on a key press and bound to the object selected
                    // at that time. Later presses reuse it until another object is selected.
                    jMultiplePanel.removeAll();
                    // The Multiple card was emptied just before, so a fresh ObjectMultiSidebar is
                    // made for this new editor.
                    jMultiSelectionInMapEditor = new FactoidMultiInMapEditor(selectedObject);
                    jMultiSelectionInMapEditor.putClientProperty("creator", ObjectSidebar.class.getSimpleName());
                    jMultiSelectionInMapEditor.setButtonDisabledIfObjectAlreadyExists(false);
                    jMultiSelectionInMapEditor.setMultiSelectAllowed(true);
                    jMultiSelectionInMapEditor.setShowButtons(true);
                    // When the selection count drops to zero, the editor leaves the map and the
                    // Single card returns. Otherwise the Multiple card is shown, and its
                    // ObjectMultiSidebar is created on first use.
                    jMultiSelectionInMapEditor.addSelectionListener(e -> {
                        // show multi sidebar if we are now selecting multiple objects
                        if (jMultiSelectionInMapEditor.getSelectionCount() == 0) {
                            ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
                            ((CardLayout)getLayout()).show(ObjectSidebar.this, "Single");
                        }
                        else {
                            // add multi edit sidebar if not already exists
                            if (jMultiplePanel.getComponentCount() == 0) {
                                final ObjectMultiSidebar jOMS = new ObjectMultiSidebar(jMultiSelectionInMapEditor);
                                // Closing the multi-object sidebar runs the same close sequence as
                                // the header close button.
                                jOMS.addCloseListener((ActionEvent eclose) -> {
                                    jCloseButtonActionPerformed(eclose);
                                });
                                
                                jMultiplePanel.add(jOMS, BorderLayout.CENTER);
                            }
                            ((CardLayout)getLayout()).show(ObjectSidebar.this, "Multiple");
                        }
                        
                    });
                }
                
                // Reached both for a newly built editor and for an existing one bound to the
                // current object.
                ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(jMultiSelectionInMapEditor);
                
            }
        });
        
        // On key release the editor is hidden only if nothing is selected in it. With a selection
        // in progress it stays until the selection count returns to zero.
        getActionMap().put(ACTION_UP, new AbstractAction(ACTION_UP){
            @Override
            public void actionPerformed(ActionEvent evt) {
                // nothing to hide if the map selection panel was never created
                if (jMultiSelectionInMapEditor == null) return;
                
                // do not remove the button as we are in the middle of a selection
                if (jMultiSelectionInMapEditor.getSelectionCount() != 0) return;
                
                ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jMultiSelectionInMapEditor);
            }
        });
    }

    
}
