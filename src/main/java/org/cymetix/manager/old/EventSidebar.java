/*
 * Swing sidebar pane that lists the dated events of a selected object and offers links to add
 * factoids for it. Setting the object, alone or with a relationship type, updates the factoid
 * count, clears the list and starts an EventListThread. That thread's EventListUpdater fills
 * jEventsPanel later on the event thread and checks selectedObject to discard stale results.
 * updateData recolours rows whose date label matches a given year, and the minimize, normal and
 * maximize methods switch between fixed size limits. Each of the three listener kinds is held in a
 * single slot that add replaces and remove clears.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.action.AddEventFactoidAction;
import org.cymetix.manager.object.action.AddExistsFactoidAction;
import org.cymetix.manager.object.action.AddMetaDataFactoidAction;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarMiniPane;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.UIReference;

public class EventSidebar extends javax.swing.JPanel implements SidebarMiniPane, SelectionSource {
    
    public EventSidebar() {
        initComponents();
    }

    /**
     * Lays out a header row (count label, factoid button, event graph button), the scrolling
     * events panel spanning the width below it, and the add-actions panel under that. The label
     * texts and sample rows set here stay visible until an object is set, because only
     * populateEventList clears the events panel and the count label.
     */
    private void initComponents() {

        jEventCountLabel = new JLabel();
        jShowFactoidsButton = new JButton();
        jShowEventsButton = new JButton();
        jEventsScrollPane = new JScrollPane();
        jEventsPanel = new JPanel();
        jLabel12 = new JLabel();
        jLabel20 = new JLabel();
        jLabel21 = new JLabel();
        // A maximum height of 32767 lets the filler stretch as tall as the panel needs.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
        jAddEventsPanel = new JPanel();

        setLayout(new GridBagLayout());

        jEventCountLabel.setFont(new Font("Helvetica", Font.PLAIN, 10));
        jEventCountLabel.setText("20 events");
        jEventCountLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jEventCountLabelMouseClicked(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 0);
        add(jEventCountLabel, gridBagConstraints);

        jShowFactoidsButton.setFont(new Font("Helvetica", Font.PLAIN, 10));
        jShowFactoidsButton.setForeground(new Color(0, 0, 204));
        jShowFactoidsButton.setText("Show 20 factoids");
        jShowFactoidsButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jShowFactoidsButton.setBorderPainted(false);
        jShowFactoidsButton.setContentAreaFilled(false);
        jShowFactoidsButton.setHorizontalAlignment(SwingConstants.RIGHT);
        jShowFactoidsButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jShowFactoidsButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jShowFactoidsButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The factoid button takes all the spare width, which pushes the event graph button to the
        // right end of the header row.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 2, 8);
        add(jShowFactoidsButton, gridBagConstraints);

        jShowEventsButton.setFont(new Font("Helvetica", Font.PLAIN, 10));
        jShowEventsButton.setForeground(new Color(0, 0, 204));
        jShowEventsButton.setText("Event graph");
        jShowEventsButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jShowEventsButton.setBorderPainted(false);
        jShowEventsButton.setContentAreaFilled(false);
        jShowEventsButton.setHorizontalAlignment(SwingConstants.RIGHT);
        jShowEventsButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jShowEventsButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jShowEventsButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        add(jShowEventsButton, gridBagConstraints);

        jEventsScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // With no horizontal scrollbar, rows are squeezed to the viewport width. The preferred
        // size of 230×400 sets the pane's default footprint.
        jEventsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jEventsScrollPane.setMinimumSize(new Dimension(200, 40));
        jEventsScrollPane.setPreferredSize(new Dimension(230, 400));

        jEventsPanel.setMinimumSize(new Dimension(201, 30));
        jEventsPanel.setLayout(new GridBagLayout());

        jLabel12.setFont(new Font("Helvetica", Font.BOLD, 12));
        jLabel12.setForeground(new Color(80, 80, 80));
        jLabel12.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jLabel12.setText("70AD");
        jLabel12.setHorizontalTextPosition(SwingConstants.LEADING);
        jLabel12.setIconTextGap(1);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jEventsPanel.add(jLabel12, gridBagConstraints);

        jLabel20.setFont(new Font("Helvetica", Font.PLAIN, 12));
        jLabel20.setForeground(new Color(50, 50, 50));
        jLabel20.setIcon(new ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jLabel20.setText("Built by [Vespasian");
        jLabel20.setHorizontalTextPosition(SwingConstants.LEADING);
        jLabel20.setIconTextGap(1);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jEventsPanel.add(jLabel20, gridBagConstraints);

        jLabel21.setFont(new Font("Helvetica", Font.PLAIN, 12));
        jLabel21.setForeground(new Color(50, 50, 50));
        jLabel21.setText("]");
        jLabel21.setHorizontalTextPosition(SwingConstants.LEADING);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jEventsPanel.add(jLabel21, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 100 keeps the filler below the sample rows, and its vertical weight pulls the spare
        // height down so the content stays at the top.
        gridBagConstraints.gridy = 100;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        jEventsPanel.add(filler1, gridBagConstraints);

        jEventsScrollPane.setViewportView(jEventsPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // Spanning 10 columns covers all three header columns. Weights of 1 in both directions
        // give the scroll pane all the spare space.
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jEventsScrollPane, gridBagConstraints);

        jAddEventsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        gridBagConstraints = new GridBagConstraints();
        // gridy stays RELATIVE, so the actions panel goes in the row under the scroll pane, the
        // last component added in column 0.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(jAddEventsPanel, gridBagConstraints);
    }

    /**
     * Clicking the count label maximizes this pane first, then notifies the maximize listener, if
     * one is set, with the command "Maximize".
     */
    private void jEventCountLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jEventCountLabelMouseClicked
        maximizeSize();
        if (maximizeListener != null) {
            maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
        }
    }//GEN-LAST:event_jEventCountLabelMouseClicked

    private void jShowEventsButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jShowEventsButtonMouseClicked
    }//GEN-LAST:event_jShowEventsButtonMouseClicked

    private void jShowFactoidsButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jShowFactoidsButtonMouseClicked
        new SelectionListener() {

            @Override
            public void objectSelected(SelectionEvent evt) {
                // relay listener
                if (selectionListener != null) {
                    selectionListener.objectSelected(evt);
                }
            }
        };
    }//GEN-LAST:event_jShowFactoidsButtonMouseClicked

    /**
     * Package-visible so EventListUpdater can compare it by identity with the object its rows were
     * built for and drop results for an object no longer shown.
     */
    RRObject selectedObject = null;
    private Class<? extends Relationship> selectedRType = null;

    @Override
    public RRObject getObject() {
        return selectedObject;
    }

    /**
     * Setting the same object again, by identity, does nothing, so no new thread starts. A
     * different object clears any relationship filter. Null shows a count of 0 and leaves the list
     * empty without starting a thread.
     */
    @Override
    public final void setObject(RRObject o) {
        if (o == selectedObject) {
            return;
        }
        selectedObject = o;
        selectedRType = null;
        // The count is looked up by the object's name in the current world's factoid database, on
        // the calling thread.
        long factoidCount = o == null ? 0 : Directory.getCurrentWorld().factoidDatabase().getCountByObject(o.name());
        jShowFactoidsButton.setText("Show " + factoidCount + " factoids");
        populateEventList(o, null);
        repaint();
    }

    @Override
    public Class<? extends Relationship> getAggregateRelationship() {
        return null;
    }

    /**
     * Unlike setObject, this has no same-object check, and o must be non-null because its name is
     * read. Besides refilling the list with rtype as the filter, it rebuilds the add-factoid links
     * on every call.
     */
    @Override
    public void setAggregateRelationship(RRObject o, Class<? extends Relationship> rtype) {
        selectedObject = o;
        selectedRType = rtype;
        long factoidCount = Directory.getCurrentWorld().factoidDatabase().getCountByObject(o.name());
        jShowFactoidsButton.setText("Show " + factoidCount + " factoids");
        populateEventList(o, rtype);

        // add excerpt action buttons

        SidebarListener relayListener = new SidebarListener() {

            @Override
            public void actionPerformed(SidebarEvent e) {
                // relay listener
                if (editListener != null) {
                    editListener.actionPerformed(e);
                }
            }
        };

        // The links are active only when the current world is editable, and this is read once per
        // call. Changing editability later needs another call to refresh them.
        boolean isWorldEditable = Directory.getCurrentWorld().isEditable();
        // Cleared first, so repeated calls replace the three links and their spacers instead of
        // adding more.
        jAddEventsPanel.removeAll();
        jAddEventsPanel.add(new AddEventFactoidAction(o, null, rtype).active(isWorldEditable).addListener(relayListener).hyperlink());
        jAddEventsPanel.add(Box.createHorizontalStrut(10));
        jAddEventsPanel.add(new AddExistsFactoidAction(o).active(isWorldEditable).addListener(relayListener).hyperlink());
        jAddEventsPanel.add(Box.createHorizontalStrut(10));
        jAddEventsPanel.add(new AddMetaDataFactoidAction(o, "other").active(isWorldEditable).addListener(relayListener).hyperlink());
        jAddEventsPanel.setVisible(true);
        repaint();
    }

    /**
     * Walks the events panel's direct children. Where a child's first child is a JLabel, it
     * highlights that label if its text equals date.toYearString() and sets the normal colour
     * otherwise. date must be non-null, and every child must be a JComponent for the cast.
     */
    @Override
    public void updateData(CalendarDate date) {
        for (int i = 0; i < jEventsPanel.getComponentCount(); i++) {
            JComponent c = (JComponent) jEventsPanel.getComponent(i);
            if (c.getComponentCount() > 0 && c.getComponent(0) instanceof JLabel) {
                JLabel jDateLabel = (JLabel) c.getComponent(0);
                if (jDateLabel.getText().equals(date.toYearString())) {
                    jDateLabel.setForeground(UIReference.COLOR_EVENTDATE_HIGHLIGHT);
                } else {
                    jDateLabel.setForeground(UIReference.COLOR_EVENTDATE);
                }
            }
        }
    }

    /**
     * Collapses the pane to a 36 px wide strip. Preferred, minimum and maximum sizes are all
     * pinned to 36×0, so the surrounding layout cannot widen it.
     */
    @Override
    public void minimizeSize() {
        setPreferredSize(new Dimension(36, 0));
        setSize(getPreferredSize());
        setMinimumSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
        getLayout().layoutContainer(this);
    }

    /**
     * Clearing all three sizes lets Swing compute them from the layout again, undoing either of
     * the fixed modes.
     */
    @Override
    public void normalSize() {
        setPreferredSize(null);
        setMinimumSize(null);
        setMaximumSize(null);
        getLayout().layoutContainer(this);
    }

    /**
     * Prefers 232×1000 but allows a width of 220 to 260 and a height of 200 to 2000. The size is
     * applied at once before the layout runs.
     */
    @Override
    public void maximizeSize() {
        setPreferredSize(new Dimension(232, 1000));
        setSize(getPreferredSize());
        setMinimumSize(new Dimension(220, 200));
        setMaximumSize(new Dimension(260, 2000));
        getLayout().layoutContainer(this);
    }
    // listeners////////

    private ActionListener maximizeListener = null;

    @Override
    public void addMaximizeListener(ActionListener listener) {
        // One slot: a second add replaces the first listener.
        maximizeListener = listener;
    }

    @Override
    public void removeMaximizeListener(ActionListener listener) {
        // Clears the slot whichever listener is passed.
        maximizeListener = null;
    }

    /**
     * Package-visible so EventListThread can give it to each row it builds. It is also relayed to
     * on clicks.
     */
    SelectionListener selectionListener = null;

    @Override
    public void addSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        // Clears the slot whichever listener is passed, but rows already built keep the listener
        // they were given.
        selectionListener = null;
    }

    private SidebarListener editListener = null;

    @Override
    public void addEditListener(SidebarListener listener) {
        // One slot: a second add replaces the first listener.
        editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    /**
     * Clears the rows and the count at once on the calling thread, then starts a new, named thread
     * for the background build. Nothing starts for null. Earlier threads keep running, so the
     * updater's selection check is what keeps their results off the panel.
     */
    private void populateEventList(RRObject o, Class<? extends Relationship> rtypeFilter) {
        // populate event items

        jEventsPanel.removeAll();
        jEventCountLabel.setText("");

        if (o == null) {
            return;
        }

        // initializate event list populator thread

        Thread configInBackground = new EventListThread(this, o, rtypeFilter);
        configInBackground.setName("Object Event Sidebar Configurator");
        configInBackground.start();
    }
    /**
     * Package-visible, like jEventsPanel, so EventListUpdater can write the count and add the
     * rows.
     */
    JLabel jEventCountLabel;
    JPanel jEventsPanel;
    private JScrollPane jEventsScrollPane;
    private JButton jShowEventsButton;
    private JButton jShowFactoidsButton;
    private javax.swing.Box.Filler filler1;
    private JPanel jAddEventsPanel;
    private JLabel jLabel12;
    private JLabel jLabel20;
    private JLabel jLabel21;
    // End of variables declaration//GEN-END:variables
}
