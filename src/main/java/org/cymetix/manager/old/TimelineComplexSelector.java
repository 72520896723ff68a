package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.util.TimelineRenderer;

/**
 * A complex timeline selector component.
 *
 * Allows selection of any point in time on a rendered timeline, and also
 * includes decade, year, month, and day adjusters that appear when the mouse
 * hovers over the current date label. The current date can also be dragged
 * along the timeline.
 *
 * Broadcasts events on a property change listener named "CurrentDate" when
 * the date is changed.
 *
 */
public class TimelineComplexSelector extends JPanel {
    private TimelineRenderer renderer = new TimelineRenderer();
    /**
     * The constructor replaces this value at its end through setCurrentDate, which also sets the
     * label text and the panel position.
     */
    private CalendarDate.Editable currentDate = CalendarDate.NOW.toEditableDate();

    // Animation variables
    private int selectorOpen = 0;
    /**
     * This field steps selectorOpen, which is kept within 0..100, by 10 per paint: 1 opens, -1
     * closes and 0 holds.
     */
    private int selectionDirection = 0;
    /**
     * Set by any drag while the selector is open and cleared on each press. It decides whether the
     * release sets the year.
     */
    private boolean selectorMoved = false;

    /**
     * Creates new form TimelineComplexSelector
     */
    public TimelineComplexSelector() {
        // Initialize components
        initComponents();

        // Make sure we always see the range that this selector is used for
        renderer.setYearMin(-3000);
        // The drag handlers clamp to these limits, so they also bound any year chosen by dragging.
        // The button handlers apply no such clamp.
        renderer.setYearMax(2100);

        // Listen for size changes and forward those to the renderer
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The renderer maps years to X within this size. The panel must be placed again
                // after a resize, or it stays at the X computed for the old width.
                renderer.setSize(e.getComponent().getWidth(), e.getComponent().getHeight());
                repositionComponents();

                repaint();
            }
        });

        // Make sure adjustment panel components start hidden
        jDown1DayButton.setVisible(false);
        jDown1MonthButton.setVisible(false);
        jDown1YearButton.setVisible(false);
        jDown1DecadeButton.setVisible(false);

        jUp1DayButton.setVisible(false);
        jUp1MonthButton.setVisible(false);
        jUp1YearButton.setVisible(false);
        jUp1DecadeButton.setVisible(false);

        // Set the current time
        setCurrentDate(CalendarDate.NOW.toEditableDate());
    }

    /**
     * Initializes all components.
     */
    private void initComponents() {

        jAdjustPanel = new JPanel();
        jCurrentDateLabel = new JLabel();
        jCurrentDateLabelShadow1 = new JLabel();
        jCurrentDateLabelShadow2 = new JLabel();
        jDown1DecadeButton = new JButton();
        jDown1YearButton = new JButton();
        jDown1MonthButton = new JButton();
        jDown1DayButton = new JButton();
        jAdjustDateHandle = new JLabel();
        jUp1DayButton = new JButton();
        jUp1MonthButton = new JButton();
        jUp1YearButton = new JButton();
        jUp1DecadeButton = new JButton();

        setBackground(new java.awt.Color(0, 0, 102));
        // With opacity off, the background colour is not filled in, and only what the renderer
        // paints appears behind the panel.
        setOpaque(false);
        // With no layout manager, jAdjustPanel is placed by hand through setBounds and
        // repositionComponents.
        setLayout(null);

        jAdjustPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        jAdjustPanel.setFocusable(false);
        jAdjustPanel.setOpaque(false);
        jAdjustPanel.setRequestFocusEnabled(false);
        jAdjustPanel.setVerifyInputWhenFocusTarget(false);
        jAdjustPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent evt) {
                jAdjustPanelMouseExited(evt);
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                jAdjustPanelMouseEntered(evt);
            }
        });
        jAdjustPanel.setLayout(new GridBagLayout());

        jCurrentDateLabel.setFont(new Font("Dialog", 1, 18)); // NOI18N
        jCurrentDateLabel.setForeground(new Color(255, 255, 230));
        jCurrentDateLabel.setHorizontalAlignment(SwingConstants.CENTER);
        jCurrentDateLabel.setText("12/12/2007AD");
        jCurrentDateLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        jCurrentDateLabel.setIconTextGap(0);
        jCurrentDateLabel.setMaximumSize(new Dimension(100, 20));
        jCurrentDateLabel.setMinimumSize(new Dimension(100, 20));
        jCurrentDateLabel.setPreferredSize(new Dimension(50, 20));
        jCurrentDateLabel.setVerticalTextPosition(SwingConstants.TOP);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The label spans the whole control row below it, so the date is centred over the buttons
        // and the handle.
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(1, 1, 0, 0);
        // The main label is added first so it paints on top, since Swing paints earlier-added
        // children last. The three labels share cell (0,0) and differ only by insets: the first
        // shadow shows 1 px up and left of the main text, and the second 1 px down and 2 px right.
        jAdjustPanel.add(jCurrentDateLabel, gridBagConstraints);

        jCurrentDateLabelShadow1.setFont(new Font("Dialog", 1, 18)); // NOI18N
        jCurrentDateLabelShadow1.setForeground(new Color(102, 102, 102));
        jCurrentDateLabelShadow1.setHorizontalAlignment(SwingConstants.CENTER);
        jCurrentDateLabelShadow1.setText("12/12/2007AD");
        jCurrentDateLabelShadow1.setHorizontalTextPosition(SwingConstants.CENTER);
        jCurrentDateLabelShadow1.setIconTextGap(0);
        jCurrentDateLabelShadow1.setMaximumSize(new Dimension(100, 20));
        jCurrentDateLabelShadow1.setMinimumSize(new Dimension(100, 20));
        jCurrentDateLabelShadow1.setPreferredSize(new Dimension(50, 20));
        jCurrentDateLabelShadow1.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jAdjustPanel.add(jCurrentDateLabelShadow1, gridBagConstraints);

        jCurrentDateLabelShadow2.setFont(new Font("Dialog", 1, 18)); // NOI18N
        jCurrentDateLabelShadow2.setForeground(new Color(51, 51, 51));
        jCurrentDateLabelShadow2.setHorizontalAlignment(SwingConstants.CENTER);
        jCurrentDateLabelShadow2.setText("12/12/2007AD");
        jCurrentDateLabelShadow2.setHorizontalTextPosition(SwingConstants.CENTER);
        jCurrentDateLabelShadow2.setIconTextGap(0);
        jCurrentDateLabelShadow2.setMaximumSize(new Dimension(100, 20));
        jCurrentDateLabelShadow2.setMinimumSize(new Dimension(100, 20));
        jCurrentDateLabelShadow2.setPreferredSize(new Dimension(50, 20));
        jCurrentDateLabelShadow2.setVerticalTextPosition(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 3, 0, 0);
        jAdjustPanel.add(jCurrentDateLabelShadow2, gridBagConstraints);

        jDown1DecadeButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Back16.gif"))); // NOI18N
        jDown1DecadeButton.setToolTipText("Move back one decade");
        jDown1DecadeButton.setBorderPainted(false);
        jDown1DecadeButton.setContentAreaFilled(false);
        jDown1DecadeButton.setFocusPainted(false);
        jDown1DecadeButton.setMargin(new Insets(0, 0, 0, 0));
        jDown1DecadeButton.setMaximumSize(new Dimension(16, 16));
        jDown1DecadeButton.setMinimumSize(new Dimension(16, 16));
        jDown1DecadeButton.setPreferredSize(new Dimension(16, 16));
        jDown1DecadeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jDown1DecadeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        // The up-decade button carries the same weight, so most spare width goes to the two outer
        // buttons. Both are anchored inward, which keeps the row packed around the handle.
        gridBagConstraints.weightx = 0.5;
        jAdjustPanel.add(jDown1DecadeButton, gridBagConstraints);

        jDown1YearButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Back16.gif"))); // NOI18N
        jDown1YearButton.setToolTipText("Move back one year");
        jDown1YearButton.setBorderPainted(false);
        jDown1YearButton.setContentAreaFilled(false);
        jDown1YearButton.setFocusPainted(false);
        jDown1YearButton.setMargin(new Insets(0, 0, 0, 0));
        jDown1YearButton.setMaximumSize(new Dimension(16, 16));
        jDown1YearButton.setMinimumSize(new Dimension(16, 16));
        jDown1YearButton.setPreferredSize(new Dimension(16, 16));
        jDown1YearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jDown1YearButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jAdjustPanel.add(jDown1YearButton, gridBagConstraints);

        jDown1MonthButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Back16.gif"))); // NOI18N
        jDown1MonthButton.setToolTipText("Move back one month");
        jDown1MonthButton.setBorderPainted(false);
        jDown1MonthButton.setContentAreaFilled(false);
        jDown1MonthButton.setFocusPainted(false);
        jDown1MonthButton.setMargin(new Insets(0, 0, 0, 0));
        jDown1MonthButton.setMaximumSize(new Dimension(16, 16));
        jDown1MonthButton.setMinimumSize(new Dimension(16, 16));
        jDown1MonthButton.setPreferredSize(new Dimension(16, 16));
        jDown1MonthButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jDown1MonthButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jAdjustPanel.add(jDown1MonthButton, gridBagConstraints);

        jDown1DayButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Back16.gif"))); // NOI18N
        jDown1DayButton.setToolTipText("Move back one day");
        jDown1DayButton.setBorderPainted(false);
        jDown1DayButton.setContentAreaFilled(false);
        jDown1DayButton.setFocusPainted(false);
        jDown1DayButton.setMargin(new Insets(0, 0, 0, 0));
        jDown1DayButton.setMaximumSize(new Dimension(16, 16));
        jDown1DayButton.setMinimumSize(new Dimension(16, 16));
        jDown1DayButton.setPreferredSize(new Dimension(16, 16));
        jDown1DayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jDown1DayButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jAdjustPanel.add(jDown1DayButton, gridBagConstraints);

        jAdjustDateHandle.setHorizontalAlignment(SwingConstants.CENTER);
        jAdjustDateHandle.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/pointer.png"))); // NOI18N
        jAdjustDateHandle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                jAdjustDateHandleMousePressed(evt);
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                jAdjustDateHandleMouseReleased(evt);
            }
        });
        jAdjustDateHandle.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                jAdjustDateHandleMouseDragged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.1;
        jAdjustPanel.add(jAdjustDateHandle, gridBagConstraints);

        jUp1DayButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Forward16.gif"))); // NOI18N
        jUp1DayButton.setToolTipText("Move forward one day");
        jUp1DayButton.setBorderPainted(false);
        jUp1DayButton.setContentAreaFilled(false);
        jUp1DayButton.setFocusPainted(false);
        jUp1DayButton.setMargin(new Insets(0, 0, 0, 0));
        jUp1DayButton.setMaximumSize(new Dimension(16, 16));
        jUp1DayButton.setMinimumSize(new Dimension(16, 16));
        jUp1DayButton.setPreferredSize(new Dimension(16, 16));
        jUp1DayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jUp1DayButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jAdjustPanel.add(jUp1DayButton, gridBagConstraints);

        jUp1MonthButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Forward16.gif"))); // NOI18N
        jUp1MonthButton.setToolTipText("Move forward one month");
        jUp1MonthButton.setBorderPainted(false);
        jUp1MonthButton.setContentAreaFilled(false);
        jUp1MonthButton.setFocusPainted(false);
        jUp1MonthButton.setMargin(new Insets(0, 0, 0, 0));
        jUp1MonthButton.setMaximumSize(new Dimension(16, 16));
        jUp1MonthButton.setMinimumSize(new Dimension(16, 16));
        jUp1MonthButton.setPreferredSize(new Dimension(16, 16));
        jUp1MonthButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jUp1MonthButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jAdjustPanel.add(jUp1MonthButton, gridBagConstraints);

        jUp1YearButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Forward16.gif"))); // NOI18N
        jUp1YearButton.setToolTipText("Move forward one year");
        jUp1YearButton.setBorderPainted(false);
        jUp1YearButton.setContentAreaFilled(false);
        jUp1YearButton.setFocusPainted(false);
        jUp1YearButton.setMargin(new Insets(0, 0, 0, 0));
        jUp1YearButton.setMaximumSize(new Dimension(16, 16));
        jUp1YearButton.setMinimumSize(new Dimension(16, 16));
        jUp1YearButton.setPreferredSize(new Dimension(16, 16));
        jUp1YearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jUp1YearButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jAdjustPanel.add(jUp1YearButton, gridBagConstraints);

        jUp1DecadeButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Forward16.gif"))); // NOI18N
        jUp1DecadeButton.setToolTipText("Move forward one decade");
        jUp1DecadeButton.setBorderPainted(false);
        jUp1DecadeButton.setContentAreaFilled(false);
        jUp1DecadeButton.setFocusPainted(false);
        jUp1DecadeButton.setMargin(new Insets(0, 0, 0, 0));
        jUp1DecadeButton.setMaximumSize(new Dimension(16, 16));
        jUp1DecadeButton.setMinimumSize(new Dimension(16, 16));
        jUp1DecadeButton.setPreferredSize(new Dimension(16, 16));
        jUp1DecadeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jUp1DecadeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        jAdjustPanel.add(jUp1DecadeButton, gridBagConstraints);

        add(jAdjustPanel);
        // The 200x50 size stays, but repositionComponents replaces this location on every date
        // change, resize and hover change.
        jAdjustPanel.setBounds(280, -4, 200, 50);
    }

    /**
     * When the year down button is hit, move back a year.
     *
     * @param evt The action event
     */
    private void jDown1YearButtonActionPerformed(ActionEvent evt) {
        // The handlers change a clone, never currentDate itself, so the old value handed to
        // firePropertyChange stays a separate object. PropertyChangeSupport sends no event when
        // old and new are equal and non-null, so editing currentDate in place and passing it back
        // would notify no one.
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.YEAR, -1);
        setCurrentDate(newDate);
    }

    /**
     * When the year up button is hit, move forward a year.
     *
     * @param evt The action event.
     */
    private void jUp1YearButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.YEAR, 1);
        setCurrentDate(newDate);
    }

    /**
     * When the month up button is hit, move forward a month.
     *
     * @param evt The action event
     */
    private void jUp1MonthButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.MONTH, 1);
        setCurrentDate(newDate);
    }

    /**
     * When the day down button is hit, move back a day.
     *
     * @param evt The action event.
     */
    private void jDown1DayButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.DAY_OF_MONTH, -1);
        setCurrentDate(newDate);
    }

    /**
     * When the day up button is hit, move forward a day.
     *
     * @param evt The action event.
     */
    private void jUp1DayButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.DAY_OF_MONTH, 1);
        setCurrentDate(newDate);
    }

    /**
     * When the month down button is hit, move back a month.
     *
     * @param evt The action event.
     */
    private void jDown1MonthButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.MONTH, -1);
        setCurrentDate(newDate);
    }

    /**
     * When the mouse enters the adjust panel, bring in all the adjustment buttons
     *
     * @param evt The mouse event
     */
    private void jAdjustPanelMouseEntered(MouseEvent evt) {
        // The day button's visibility stands for all eight, because they are always shown and
        // hidden together. Repositioning then redraws the label with month and day.
        if (!jDown1DayButton.isVisible()) {
            jDown1DayButton.setVisible(true);
            jDown1MonthButton.setVisible(true);
            jDown1YearButton.setVisible(true);
            jDown1DecadeButton.setVisible(true);

            jUp1DayButton.setVisible(true);
            jUp1MonthButton.setVisible(true);
            jUp1YearButton.setVisible(true);
            jUp1DecadeButton.setVisible(true);

            repositionComponents();
        }
    }

    /**
     * When the mouse exits the adjust panel, remove all of the adjustment buttons.
     * <p>
     * Be careful here - this exit might be due to the event catcher leaving the
     * panel and going to some other component INSIDE of the panel. If that occurs,
     * leave the buttons visible.
     *
     * @param evt The mouse event
     */
    private void jAdjustPanelMouseExited(MouseEvent evt) {
        // evt.getPoint() is in the panel's own coordinates, which is what contains() expects.
        if (!jAdjustPanel.contains(evt.getPoint())) {
            jDown1DayButton.setVisible(false);
            jDown1MonthButton.setVisible(false);
            jDown1YearButton.setVisible(false);
            jDown1DecadeButton.setVisible(false);

            jUp1DayButton.setVisible(false);
            jUp1MonthButton.setVisible(false);
            jUp1YearButton.setVisible(false);
            jUp1DecadeButton.setVisible(false);

            repositionComponents();
        }
    }

    /**
     * When the date adjust handle is dragged, move the current date along the
     * timeline - but don't re-render the renderer.
     *
     * @param evt The mouse event
     */
    private void jAdjustDateHandleMouseDragged(MouseEvent evt) {
        // The press only sets the direction; the first opening step runs on the next paint. Until
        // then selectorOpen is still 0, so a drag event that arrives before that paint is dropped.
        if(selectorOpen == 0)
            return;

        // Note that we moved
        selectorMoved = true;

        // Get the real X position plus the current drag position
        int year = renderer.getYearForX(jAdjustPanel.getX() + jAdjustDateHandle.getX() + evt.getX());

        // Limit between max and min
        if(year > renderer.getYearMax())
            year = renderer.getYearMax();
        // Both limits are inclusive, so dragging past either end pins the year there: -3000 or
        // 2100 with the range set in the constructor.
        if(year < renderer.getYearMin())
            year = renderer.getYearMin();

        setCurrentDate(year);
    }

    /**
     * When the date adjust handle is pressed, expand the timeline (bring in the
     * selector handle and whatnot).
     *
     * @param evt The mouse event
     */
    private void jAdjustDateHandleMousePressed(MouseEvent evt) {
        // selectorOpen stays 0 until animate() runs on the repaint requested below, and the drag
        // handler checks exactly that.
        selectionDirection = 1;
        selectorMoved = false;
        repaint();
    }

    /**
     * When the date adjust handle is released, collapse the timeline (close up
     * the handle and whatnot).
     *
     * @param evt The mouse event
     */
    private void jAdjustDateHandleMouseReleased(MouseEvent evt) {
        // A press and release without any drag leaves the date alone. selectorMoved is cleared on
        // every press, so only motion within this press counts. The event X is relative to the
        // handle, so the handle's X in the panel and the panel's X in this component are added to
        // reach this component's coordinates, the space the renderer is sized to.
        if(selectorMoved) {
            // Get the real X position plus the current drag position
            int year = renderer.getYearForX(jAdjustPanel.getX() + jAdjustDateHandle.getX() + evt.getX());

            // Limit between max and min
            if(year > renderer.getYearMax())
                year = renderer.getYearMax();
            if(year < renderer.getYearMin())
                year = renderer.getYearMin();

            setCurrentDate(year);
        }

        // Starts closing, and animate() then steps selectorOpen down by 10 per paint until it
        // clamps at 0.
        selectionDirection = -1;
        repaint();
    }

    /**
     * When the decade down button is hit, move back a decade.
     *
     * @param evt The action event
     */
    private void jDown1DecadeButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.YEAR, -10);
        setCurrentDate(newDate);
    }

    /**
     * When the decade up button is hit, move forward a decade.
     *
     * @param evt The action event
     */
    private void jUp1DecadeButtonActionPerformed(ActionEvent evt) {
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.add(Calendar.YEAR, 10);
        setCurrentDate(newDate);
    }

    /**
     * Draws the timeline.
     * <p>
     * The current date adjust handle (just a pointer label) and the adjust controls
     * are simply part of this panel and positioned using the usual Java layout
     * manager, therefore no painting of those is necessary here.
     * <p>
     * What has to be painted by hand is the tics and labels of the actual timeline
     * key points.
     *
     * @param g The old school Graphics object to paint to
     */
    @Override
    public void paintComponent(Graphics g) {
        // Create a Graphics2D copy of whatever this is
        Graphics2D g2 = (Graphics2D)g.create();

        // Have the renderer draw the timeline
        renderer.paint(g2);

        // Dispose after creating Graphics2D copies
        g2.dispose();

        // Animation support
        animate();
    }

    /**
     * Handles any animation of the timeline adjust panel.
     */
    private void animate() {
        // Each paint moves selectorOpen 10 steps in the current direction, so opening from 0
        // passes 10, 20 … 100 and clamps on the step that would reach 110. The repaint in the last
        // branch schedules the next step, while the clamping branches reset the direction instead.
        if(selectorOpen != 0 || selectionDirection != 0) {
            // Adjust the selection open flag
            selectorOpen += 10 * selectionDirection;

            // Check limits
            if(selectorOpen > 100) {
                selectionDirection = 0;
                selectorOpen = 100;
            }
            else if(selectorOpen < 0) {
                selectionDirection = 0;
                selectorOpen = 0;
            }
            else {
                repaint();
            }
        }
    }

    /**
     * Repositions components when things have changed.
     */
    private void repositionComponents() {
        // Update the current time label
        int year = currentDate.getYear();
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        // Month and day show only while the adjust buttons are visible, that is while the pointer
        // is over the panel. Otherwise only the year is shown.
        String prefix = jDown1DayButton.isVisible() ?
                (month + "/" + day + "/") : "";
        // Negative years print as their magnitude with "BC", so -44 gives "44BC" and 1969 gives
        // "1969AD". Year 0 prints as "0AD".
        jCurrentDateLabel.setText(prefix + Math.abs(year) + (year < 0 ? "BC" : "AD"));
        jCurrentDateLabelShadow1.setText(jCurrentDateLabel.getText());
        jCurrentDateLabelShadow2.setText(jCurrentDateLabel.getText());

        // Position the adjust panel
        int x = renderer.getXForYear(year) - (jAdjustPanel.getWidth() / 2);
        // The panel is centred on the year's X: with the 200-wide panel, X 500 puts its left edge
        // at 400. Its bottom rests 5 px above the renderer's bottom inset, so a 300-high component
        // with inset 20 and the 50-high panel gives y = 225.
        int y = getHeight() - renderer.getYInset() - jAdjustPanel.getHeight() - 5;

        // Position the adjust panel
        jAdjustPanel.setLocation(x, y);
    }

    // <editor-fold defaultstate="collapsed" desc="Getters and Setters">
    /**
     * Gets a copy of the current date.
     * <p>
     * A copy comes back so that changes to it do not alter the current date
     * setting.
     *
     * @return A copy of the current date.
     */
    public CalendarDate.Editable copyCurrentDate() {
        // Every adjuster and the year setter start from this copy, so within this class
        // currentDate is only ever replaced, never edited.
        return (CalendarDate.Editable)currentDate.clone();
    }

    /**
     * Gets the current date.
     * <p>
     * This is the actual current date setting. Altering this object will alter
     * the current date setting so don't do it unless you mean to. To just read
     * its setting, use copyCurrentDate() instead.
     *
     * @return The current date
     */
    public CalendarDate.Editable getCurrentDate() {
        // Editing this object and passing it back to setCurrentDate fires no "CurrentDate" event,
        // because the old and new values are then the same object.
        return currentDate;
    }

    /**
     * Sets the current date.
     * <p>
     * Does NOT update the timeline renderer and resets all adjust components
     * to the new date.
     *
     * @param currentDate The new date
     */
    public void setCurrentDate(CalendarDate.Editable currentDate) {
        // Copy the current date for event
        CalendarDate oldCurrentDate = this.currentDate;

        // Update current date
        this.currentDate = currentDate;

        // Reposition components / update labels
        repositionComponents();

        // Update listeners
        firePropertyChange("CurrentDate", oldCurrentDate, currentDate);

        // Repaint
        repaint();
    }

    /**
     * Set the current date from a year only.
     * <p>
     * A wrapper for setCurrentDate that just changes the year.
     *
     * @param year The year
     */
    public void setCurrentDate(int year) {
        // Only the year is replaced, and month and day carry over from the current date.
        // setCurrentDate keeps the object it is given, so this fresh copy becomes the live date.
        CalendarDate.Editable newDate = copyCurrentDate();
        newDate.setYear(year);
        setCurrentDate(newDate);
    }
    // </editor-fold>

    // Variables declaration - do not modify
    private JLabel jAdjustDateHandle;
    private JPanel jAdjustPanel;
    private JLabel jCurrentDateLabel;
    private JLabel jCurrentDateLabelShadow1;
    private JLabel jCurrentDateLabelShadow2;
    private JButton jDown1DayButton;
    private JButton jDown1DecadeButton;
    private JButton jDown1MonthButton;
    private JButton jDown1YearButton;
    private JButton jUp1DayButton;
    private JButton jUp1DecadeButton;
    private JButton jUp1MonthButton;
    private JButton jUp1YearButton;
    // End of variables declaration
}
