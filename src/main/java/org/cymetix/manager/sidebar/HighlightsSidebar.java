/*
 * Shows a sidebar list of highlights downloaded from the web for the baseline world, sorted by
 * year, with a row of tag buttons that filter the list. The first request starts a background
 * thread that fills the static cache highlights_cached and then posts the list update to the Swing
 * event thread; later requests rebuild the list straight from that cache. Picking an item hands a
 * copy of its position action to the current DisplayPosition and, when the highlight has details,
 * swaps in a HighlightPane. A listener on the DisplayPosition keeps the list scrolled to the first
 * item at or after the current year. The More and Fewer buttons add and remove extra tag buttons
 * fetched on another background thread that shares the same static thread field.
 */
package org.cymetix.manager.sidebar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.cymetix.api.world.Highlight;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.sidebar.list.HighlightListItem;
import org.cymetix.manager.util.tools.Tips;

public class HighlightsSidebar extends JPanel implements SidebarFullPane {

    /**
     * Order matters: initComponents must run first because every later step uses the components it
     * creates. Fewer starts hidden, and the first populateHighlights call either starts the
     * download or fills the list from the cache.
     */
    public HighlightsSidebar() {
        initComponents();
        Tips.hasPerformedAction(Tips.Tip.SEE_HIGHLIGHTS);
        // Without this renderer the list would draw each HighlightListItem through its toString
        // rather than as the component it is.
        jHighlightsList.setCellRenderer(new HighlightCellRenderer());
        jScrollPane.setViewportBorder(null);
        jFewerButton.setVisible(false);
        populateHighlights();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jHeaderPanel = new JPanel();
        jNameLabel = new JLabel();
        jCloseButton = new JButton();
        jTagsPanel = new JPanel();
        jTagButton1 = new JButton();
        jTagButton3 = new JButton();
        jTagButton2 = new JButton();
        jTagButton5 = new JButton();
        jTagButton4 = new JButton();
        jTagButton6 = new JButton();
        jMoreButton = new JButton();
        jFewerButton = new JButton();
        jScrollPane = new JScrollPane();
        jHighlightsList = new JList<>();

        setMaximumSize(new Dimension(300, 32767));
        setMinimumSize(new Dimension(300, 30));
        setPreferredSize(new Dimension(300, 567));
        // The click handler only consumes the event, so clicks on empty panel space are marked as
        // handled here.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        setLayout(new BorderLayout());

        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.PAGE_AXIS));

        jHeaderPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));
        jHeaderPanel.setMinimumSize(new Dimension(148, 35));
        jHeaderPanel.setPreferredSize(new Dimension(148, 35));
        jHeaderPanel.setLayout(new BorderLayout());

        jNameLabel.setFont(new Font("Helvetica Neue", 1, 18)); // NOI18N
        jNameLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/highlight.png"))); // NOI18N
        jNameLabel.setText("Highlights");
        jNameLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        jNameLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jNameLabelMouseClicked(evt);
            }
        });
        jHeaderPanel.add(jNameLabel, BorderLayout.LINE_START);

        jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Unselect this object and return to searching.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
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
        jHeaderPanel.add(jCloseButton, BorderLayout.LINE_END);

        jPanel1.add(jHeaderPanel);

        jTagsPanel.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        jTagsPanel.setMaximumSize(new Dimension(300, 3000));
        jTagsPanel.setMinimumSize(new Dimension(300, 30));
        jTagsPanel.setPreferredSize(new Dimension(300, 55));

        FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT, 0, 0);
        flowLayout1.setAlignOnBaseline(true);
        jTagsPanel.setLayout(flowLayout1);

        // None of the preset tag buttons sets an action command, so AbstractButton falls back to
        // the button text, and the text shown, such as "#cool cities", is the exact string passed
        // as the tag filter.
        jTagButton1.setBackground(new Color(218, 234, 218));
        jTagButton1.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTagButton1.setForeground(new Color(0, 153, 51));
        jTagButton1.setText("#cool cities");
        jTagButton1.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        // Only this button turns off its content area fill; the other preset buttons keep it.
        jTagButton1.setContentAreaFilled(false);
        jTagButton1.setHorizontalAlignment(SwingConstants.RIGHT);
        jTagButton1.setHorizontalTextPosition(SwingConstants.LEADING);
        jTagButton1.setMargin(new Insets(5, 5, 5, 5));
        jTagButton1.setOpaque(true);
        jTagButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTagButton1ActionPerformed(evt);
            }
        });
        jTagsPanel.add(jTagButton1);

        jTagButton3.setBackground(new Color(229, 210, 210));
        jTagButton3.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTagButton3.setForeground(new Color(155, 87, 87));
        jTagButton3.setText("#battles");
        jTagButton3.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        jTagButton3.setHorizontalAlignment(SwingConstants.RIGHT);
        jTagButton3.setHorizontalTextPosition(SwingConstants.LEADING);
        jTagButton3.setMargin(new Insets(5, 5, 5, 5));
        jTagButton3.setOpaque(true);
        jTagButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTagButton3ActionPerformed(evt);
            }
        });
        jTagsPanel.add(jTagButton3);

        jTagButton2.setBackground(new Color(224, 224, 224));
        jTagButton2.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTagButton2.setText("#ancient");
        jTagButton2.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        jTagButton2.setHorizontalAlignment(SwingConstants.RIGHT);
        jTagButton2.setHorizontalTextPosition(SwingConstants.LEADING);
        jTagButton2.setMargin(new Insets(5, 5, 5, 5));
        jTagButton2.setOpaque(true);
        jTagButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTagButton2ActionPerformed(evt);
            }
        });
        jTagsPanel.add(jTagButton2);

        jTagButton5.setBackground(new Color(210, 210, 210));
        jTagButton5.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTagButton5.setText("#asia");
        jTagButton5.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        jTagButton5.setHorizontalAlignment(SwingConstants.RIGHT);
        jTagButton5.setHorizontalTextPosition(SwingConstants.LEADING);
        jTagButton5.setMargin(new Insets(5, 5, 5, 5));
        jTagButton5.setOpaque(true);
        jTagButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTagButton5ActionPerformed(evt);
            }
        });
        jTagsPanel.add(jTagButton5);

        jTagButton4.setBackground(new Color(210, 210, 210));
        jTagButton4.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTagButton4.setText("#precolonial");
        jTagButton4.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        jTagButton4.setHorizontalAlignment(SwingConstants.RIGHT);
        jTagButton4.setHorizontalTextPosition(SwingConstants.LEADING);
        jTagButton4.setMargin(new Insets(5, 5, 5, 5));
        jTagButton4.setOpaque(true);
        jTagButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTagButton4ActionPerformed(evt);
            }
        });
        jTagsPanel.add(jTagButton4);

        jTagButton6.setBackground(new Color(224, 224, 224));
        jTagButton6.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jTagButton6.setText("#europe");
        jTagButton6.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
        jTagButton6.setHorizontalAlignment(SwingConstants.RIGHT);
        jTagButton6.setHorizontalTextPosition(SwingConstants.LEADING);
        jTagButton6.setMargin(new Insets(5, 5, 5, 5));
        jTagButton6.setOpaque(true);
        jTagButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTagButton6ActionPerformed(evt);
            }
        });
        jTagsPanel.add(jTagButton6);

        jMoreButton.setFont(new Font("Helvetica Neue", 0, 13)); // NOI18N
        jMoreButton.setForeground(new Color(51, 102, 255));
        jMoreButton.setText("<html><body><u>more...</u>");
        jMoreButton.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        jMoreButton.setBorderPainted(false);
        jMoreButton.setContentAreaFilled(false);
        jMoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMoreButtonActionPerformed(evt);
            }
        });
        jTagsPanel.add(jMoreButton);

        jFewerButton.setFont(new Font("Helvetica Neue", 0, 13)); // NOI18N
        jFewerButton.setForeground(new Color(51, 102, 255));
        jFewerButton.setText("<html><body><u>fewer...</u>");
        jFewerButton.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        jFewerButton.setBorderPainted(false);
        jFewerButton.setContentAreaFilled(false);
        jFewerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jFewerButtonActionPerformed(evt);
            }
        });
        jTagsPanel.add(jFewerButton);

        jPanel1.add(jTagsPanel);

        add(jPanel1, BorderLayout.NORTH);

        jScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Keeping the vertical bar always visible holds the list width steady when a filter
        // shrinks or grows the list.
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jScrollPane.setPreferredSize(new Dimension(273, 500));

        // Single selection keeps getSelectedValue in the selection handler down to one item per
        // change.
        jHighlightsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jHighlightsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                jHighlightsListValueChanged(evt);
            }
        });
        jScrollPane.setViewportView(jHighlightsList);

        add(jScrollPane, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Consumes the click so it goes no further as unhandled input.
     */
    private void formMouseClicked(MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
        evt.consume();
    }//GEN-LAST:event_formMouseClicked

    /**
     * Clamps the panel height to its maximum size after a resize. For example, if the maximum
     * height were 500 and a layout stretched the panel to 640, bounds are reset to height 500 and
     * the panel is laid out and repainted; with the default maximum of 32767 nothing changes.
     */
    private void formComponentResized(ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
        int h = Math.min(getHeight(), getMaximumSize().height);
        if (h != getHeight()) {
            setBounds(getX(), getY(), getWidth(), h);
            revalidate();
            repaint();
        }
    }//GEN-LAST:event_formComponentResized

    /**
     * Sends a "Close" event with id 0 and this panel as source to the single registered close
     * listener, if there is one.
     */
    private void jCloseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
        if (closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }//GEN-LAST:event_jCloseButtonActionPerformed

    /**
     * Runs on every selection change. It does nothing unless the selected value is a
     * HighlightListItem, so the gray "Downloading" placeholder string and an empty selection are
     * ignored.
     */
    private void jHighlightsListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_jHighlightsListValueChanged
        if (jHighlightsList.getSelectedValue() instanceof HighlightListItem) { // Not just a filler object.
            HighlightListItem hli = (HighlightListItem) jHighlightsList.getSelectedValue();
            DisplayPositionAction dpa = hli.getDisplayPositionAction();
            // The copy goes to the display position, so the action kept by the list item is not
            // the one handed over.
            dpa = new DisplayPositionAction(dpa); // Make a defensive copy.
            // getDisplayPosition returns whatever setDisplayPosition last stored; this line relies
            // on one having been set before an item is picked.
            getDisplayPosition().addAction(dpa);

            // Proceed to showing highlight details. If this highlight is eligible (has details).
            if (hli.getHighlight().details != null && hli.getHighlight().details.length() > 0) {
                // A null or empty details string leaves the sidebar on this list; only highlights
                // with text open a HighlightPane.
                HighlightPane hp = new HighlightPane(hli.getHighlight());
                SidebarActions.getSidebar().setSidebarPane(hp);
            }
        }
    }//GEN-LAST:event_jHighlightsListValueChanged

    /**
     * Clicking the title clears any tag filter and shows every highlight again.
     */
    private void jNameLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jNameLabelMouseClicked
        populateHighlights(); // No filter (nothing to do with the mouse click).
    }//GEN-LAST:event_jNameLabelMouseClicked

    private void jTagButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTagButton1ActionPerformed
        populateHighlights(jTagButton1.getActionCommand()); // Filter on this button tag.
    }//GEN-LAST:event_jTagButton1ActionPerformed

    private void jTagButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTagButton2ActionPerformed
        populateHighlights(jTagButton2.getActionCommand()); // Filter on this button tag.
    }//GEN-LAST:event_jTagButton2ActionPerformed

    private void jTagButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTagButton3ActionPerformed
        populateHighlights(jTagButton3.getActionCommand()); // Filter on this button tag.
    }//GEN-LAST:event_jTagButton3ActionPerformed

    private void jTagButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTagButton4ActionPerformed
        populateHighlights(jTagButton4.getActionCommand()); // Filter on this button tag.
    }//GEN-LAST:event_jTagButton4ActionPerformed

    private void jTagButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTagButton5ActionPerformed
        populateHighlights(jTagButton5.getActionCommand()); // Filter on this button tag.
    }//GEN-LAST:event_jTagButton5ActionPerformed

    private void jTagButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTagButton6ActionPerformed
        populateHighlights(jTagButton6.getActionCommand()); // Filter on this button tag.
    }//GEN-LAST:event_jTagButton6ActionPerformed

    /**
     * Starts a thread that downloads the tag list for the baseline world and, back on the event
     * thread, adds a button for each tag not already covered by a preset. The thread is stored in
     * the shared static field, replacing any earlier thread reference there, so a highlight
     * download requested afterwards waits on this thread instead.
     */
    private void jMoreButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMoreButtonActionPerformed
        configInBackground = new Thread() {
            @Override
            public void run() {
                World world = Directory.getBaselineWorld();
                List<String> tags = WebSite.getHighlightTags(world);

                // An interrupted thread, a null result or an empty list leaves the tag panel
                // untouched, and More stays visible so it can be pressed again.
                if (this.isInterrupted() == true || tags == null || tags.isEmpty() == true) {
                    return;
                }

                // Buttons are built and added on the event thread because Swing components must
                // only be changed there.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for (String tag : tags) {
                            // presets is one string, so contains is a substring test. For example
                            // "#asia" is found, and so is any tag that occurs inside the string,
                            // such as "#cool" or "era".
                            if (presets.contains(tag) == true) {
                                continue; // We already have buttons for these presets.
                            }

                            JButton jTagButton = new JButton();
                            jTagButton.setBackground(new Color(224, 224, 224));
                            jTagButton.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
                            jTagButton.setText(tag);
                            // Unlike the preset buttons, the action command is set explicitly, and
                            // the listener below reads it from the event rather than from the
                            // button.
                            jTagButton.setActionCommand(tag);
                            jTagButton.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Panel.background"), 3));
                            jTagButton.setHorizontalAlignment(SwingConstants.RIGHT);
                            jTagButton.setHorizontalTextPosition(SwingConstants.LEADING);
                            jTagButton.setMargin(new Insets(5, 5, 5, 5));
                            jTagButton.setOpaque(true);
                            // Fewer removes buttons by this name, so every added button must carry
                            // it and preset buttons must not.
                            jTagButton.setName("non-preset");
                            jTagButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent evt) {
                                    populateHighlights(evt.getActionCommand());
                                }
                            });

                            jTagsPanel.add(jTagButton);
                        }

                        // New buttons were appended after Fewer, so Fewer is removed and added
                        // again to put it back at the end of the flow.
                        jTagsPanel.remove(jFewerButton);
                        jTagsPanel.add(jFewerButton); // Move to last position.

                        // Hiding More stops a second press from adding the same tags again until
                        // Fewer has cleared them.
                        jMoreButton.setVisible(false);
                        jFewerButton.setVisible(true);

                        // The first validate lays out the panel so that Fewer has a real position
                        // to measure.
                        jTagsPanel.validate();
                        // The preferred height is the larger of Fewer's bottom edge and a rough
                        // estimate of 25 pixels per four tags in integer math. For 10 tags the
                        // estimate is 25 * 10 / 4 = 62, so a Fewer button ending at y = 90 gives a
                        // height of 90.
                        jTagsPanel.setPreferredSize(new Dimension(300, Math.max(jFewerButton.getY() + jFewerButton.getHeight(), 25 * tags.size() / 4)));
                        jTagsPanel.validate();
                        // The parent is validated too, so the list below moves to make room for
                        // the taller tag panel.
                        jTagsPanel.getParent().validate();
                    }
                });
            }
        };
        configInBackground.setName("Tag Sidebar Configurator");
        configInBackground.start();
    }//GEN-LAST:event_jMoreButtonActionPerformed

    /**
     * Undoes More: removes every button named "non-preset", swaps the two buttons back, and
     * restores the tag panel's starting preferred height of 55.
     */
    private void jFewerButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jFewerButtonActionPerformed
        // Matching buttons are gathered first and removed afterwards, so the scan is not mixed
        // with removals.
        ArrayList<Component> toRemove = new ArrayList<>();

        for (Component c : jTagsPanel.getComponents()) {
            if ("non-preset".equals(c.getName()) == true) {
                toRemove.add(c);
            }
        }

        for (Component c : toRemove) {
            jTagsPanel.remove(c);
        }

        jMoreButton.setVisible(true);
        jFewerButton.setVisible(false);

        jTagsPanel.setPreferredSize(new Dimension(300, 55));
        jTagsPanel.validate();
        jTagsPanel.getParent().validate();
    }//GEN-LAST:event_jFewerButtonActionPerformed

    // +------------------+
    // | SidebarFullPane  |
    // +------------------+
    private DisplayPosition dp = null;

    /**
     * Gets the display position upon which this pane is listening for changes.
     *
     * @return display position to listen to, or null to stop listening.
     */
    @Override
    public DisplayPosition getDisplayPosition() {
        return dp;
    }

    /**
     * Sets the display position upon which this pane is listening for changes.
     *
     * @param dp display position to listen to, or null to stop listening.
     */
    @Override
    public void setDisplayPosition(DisplayPosition dp) {
        // A new change listener is registered only when the position is non-null and differs from
        // the one held before. Setting the same position again, or null, registers nothing and
        // leaves earlier listeners where they are.
        final DisplayPosition olddp = this.dp;
        this.dp = dp;

        if (dp != null && dp != olddp) {
            this.dp_listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent evt) {
                    // Once the field has been set to null, events from a position that still holds
                    // this listener are ignored.
                    if (evt == null || HighlightsSidebar.this.dp == null) {
                        return;
                    }

                    centerHighlightsOnDate();
                }
            };

            this.dp.addChangeListener(dp_listener);
            // Scrolls at once so the list matches the new position without waiting for its first
            // change.
            centerHighlightsOnDate();
        }
    }
    /**
     * Holds the listener most recently registered; nothing in this class removes it from its
     * position.
     */
    private ChangeListener dp_listener = null;

    /**
     * Each listener slot holds one listener: adding replaces the current one, and removing clears
     * the slot whatever argument is passed.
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

    private ActionListener resizeListener = null;

    @Override
    public void addResizeListener(ActionListener listener) {
        resizeListener = listener;
    }

    @Override
    public void removeResizeListener(ActionListener listener) {
        resizeListener = null;
    }

    private SidebarListener editListener = null;

    @Override
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    @Override
    public boolean getShouldBlockObjectSelections() {
        // Always false, so this pane never asks the sidebar to block object selections.
        return false;
    }

    // +-----------------------------+
    // | Object Specific Properties  |
    // +-----------------------------+
    private static final String presets = "#cool cities #battles #europe #asia #precolonial #ancient era";

    /**
     * Static, so every instance shares one background thread slot, used both by the highlight
     * download and by the tag download started by More.
     */
    private static Thread configInBackground = null;
    /**
     * Static and package-visible, so once one instance has downloaded the highlights, every
     * instance built later fills its list from this cache without going back to the web.
     */
    static List<Highlight> highlights_cached = null;

    /**
     * The no-argument form passes null as the tag, which the list builder hands to hasTag
     * unchanged.
     */
    public final void populateHighlights() {
        populateHighlights(null); // No filter.
    }

    public final void populateHighlights(String filter_on_tag) {
        if (highlights_cached == null) { // We've not downloaded the highlights yet. Show some dummy text, then do all this in a background thread.
            // One static thread field serves both this download and the tag download started by
            // More. A download starts only while no thread stored there is still running. Calls
            // made while one runs change nothing, not even the placeholder.
            if (configInBackground == null || !configInBackground.isAlive()) {
                // The placeholder is a String, not a HighlightListItem, so the renderer draws it
                // in gray, the selection handler ignores it, and centerHighlightsOnDate skips it.
                DefaultListModel emptyModel = new DefaultListModel();
                emptyModel.addElement(" Downloading from the web...");
                jHighlightsList.setModel(emptyModel);

                jHighlightsList.repaint();

                configInBackground = new Thread() {
                    @Override
                    public void run() {
                        World world = Directory.getBaselineWorld();
                        // The download is requested with a null second argument, so the cache
                        // holds what the site returns for that argument, and tag filtering happens
                        // locally.
                        List<Highlight> highlights = WebSite.getHighlights(world, null);

                        // If the thread is interrupted, or the result is null or empty, nothing is
                        // cached and the list keeps the placeholder. The thread then ends, so a later
                        // call with an empty cache starts a new download.
                        if (this.isInterrupted() == true || highlights == null || highlights.isEmpty() == true) {
                            return;
                        }

                        // The cache is set on the background thread before the UI update is
                        // posted, so a call made in between already takes the cached branch.
                        highlights_cached = highlights;

                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // filter_on_tag is the one captured when the download started. A
                                // tag picked during the download was dropped by the alive check
                                // above, so the list appears with the first caller's filter.
                                populateHighlights(highlights, filter_on_tag);
                                centerHighlightsOnDate();
                            }
                        });
                    }
                };
                configInBackground.setName("Highlight Sidebar Configurator");
                configInBackground.start();
            }
        } else { // We've already downloaded these, just repopulate.
            populateHighlights(highlights_cached, filter_on_tag);
            centerHighlightsOnDate();
        }
    }

    /**
     * Builds a fresh model on the calling thread, which must be the event thread. Items are kept
     * in ascending year order by insertion, and items tagged "#featured" are gathered and placed
     * above the rest. The old model and its items are dropped.
     */
    final void populateHighlights(List<Highlight> highlights, String filter_on_tag) { // UI Update.
        DefaultListModel dlm = new DefaultListModel();

        List<HighlightListItem> featured = new ArrayList<>();

        for (Highlight h : highlights) {
            if (h.hasTag(filter_on_tag) == true) {
                HighlightListItem hb = new HighlightListItem(h);
                // Each new item repaints this panel when its image changes, so images that finish
                // loading later appear without any other trigger.
                hb.addImageChangeListener(imageChangeListener);

                int index = 0;

                if (h.hasTag("#featured") == true) {
                    featured.add(hb); // Set aside, to place at the top of the list.
                    continue;
                }

                // A linear insertion sort: the item goes before the first one whose year is at
                // least its own. With years 1500 and 1800 in the model, a new 1800 lands at index
                // 1, ahead of the existing 1800, and a new 1900 goes at the end. The cast holds
                // because only HighlightListItems are added to this model.
                for (; index < dlm.size(); index++) { // Iterate over model to determine which index to insert at.
                    if (((HighlightListItem) (dlm.get(index))).getYear() >= hb.getYear()) {
                        break; // Found the insertion index.
                    }
                }

                dlm.add(index, hb);
            }
        }

        // Each featured item is put at index 0, so featured items end up in reverse of the order
        // they were found and are not sorted by year. Featured A then B shows as B, A.
        for (HighlightListItem hb : featured) {
            dlm.add(0, hb);
        }

        jHighlightsList.setModel(dlm);
        jHighlightsList.repaint();
    }

    private final ChangeListener imageChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            // Repaints the whole panel rather than the one cell whose image changed.
            repaint();
        }
    };

    /**
     * Every maximum-size change on this panel is reported to the resize listener as a "Resize"
     * event. The call in initComponents runs before any listener can be added, so it reports
     * nothing.
     */
    @Override
    public void setMaximumSize(Dimension d) {
        super.setMaximumSize(d);
        if (resizeListener != null) {
            resizeListener.actionPerformed(new ActionEvent(this, 0, "Resize"));
        }
    }

    /**
     * Uses a raw ListCellRenderer because the list model holds both HighlightListItems and plain
     * strings.
     */
    private class HighlightCellRenderer implements ListCellRenderer {

        /**
         * One label is reused for every string cell, which works because a renderer component is
         * only used to paint and is not kept by the list.
         */
        JLabel label = new JLabel();

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A HighlightListItem is returned as the cell component itself, and isSelected and
            // cellHasFocus are not used, so selection is not shown by this renderer.
            if (value instanceof HighlightListItem) {
                return (HighlightListItem) value;
            } else { // String
                // Any other value, in practice the placeholder string, is drawn as gray text; a
                // null value here would fail on toString.
                label.setText(value.toString());
                label.setForeground(Color.gray);
                return label;
            }
        }
    }

    /**
     * Moves scroll list to show the current date (and therefore events at the
     * current date).
     */
    final void centerHighlightsOnDate() {
        // Without a display position there is no date to scroll to, so the list is left where it
        // is.
        if (dp == null) {
            return;
        }

        int year = dp.getCalendarDate().getYear();

        // Scrolls to the first HighlightListItem whose year is at least the current one. With
        // years 1500, 1700 and 1900 and a current year of 1600, index 1 is made visible. Featured
        // items sit at the top out of year order, so one dated 2000 would be matched first at
        // index 0. If no item qualifies, the list does not scroll.
        for (int i = 0; i < jHighlightsList.getModel().getSize(); i++) {
            Object o = jHighlightsList.getModel().getElementAt(i);
            if (o instanceof HighlightListItem hli) {
                if (hli.getYear() >= year) {
                    jHighlightsList.ensureIndexIsVisible(i);
                    break;
                }
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jCloseButton;
    /**
     * Package-visible, unlike most fields, as are jMoreButton and jTagsPanel, so code elsewhere in
     * this package can reach them.
     */
    JButton jFewerButton;
    private JPanel jHeaderPanel;
    private JList jHighlightsList;
    JButton jMoreButton;
    private JLabel jNameLabel;
    private JPanel jPanel1;
    private JScrollPane jScrollPane;
    private JButton jTagButton1;
    private JButton jTagButton2;
    private JButton jTagButton3;
    private JButton jTagButton4;
    private JButton jTagButton5;
    private JButton jTagButton6;
    JPanel jTagsPanel;
    // End of variables declaration//GEN-END:variables
}
