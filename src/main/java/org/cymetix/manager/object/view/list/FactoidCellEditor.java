/*
 * Swing panel used as the JTable editor for Factoid cells, with one instance serving every row.
 * getTableCellEditorComponent stores the cell value in factoid, rebuilds the widgets through
 * configureForFactoid or configureForOther, and then grows the row to fit the content panel.
 * Bracketed names in the content become text labels, each followed by a small jump button that
 * passes the name to the single jump listener. Content starting with type, altname, color or flag
 * is shown as one plain label instead. The date and citation buttons act on whichever factoid was
 * loaded last, and the CellEditor methods hand that same factoid back and relay stop and cancel to
 * registered listeners.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPositionAction;

/**
 * Table cell editor for {@link Factoid} objects.
 */
public class FactoidCellEditor extends javax.swing.JPanel implements TableCellEditor {

    /** 
     * Creates new form FactoidCellEditor 
     */
    public FactoidCellEditor() 
    {
        initComponents();
    }
    
    /** 
     * Creates new form FactoidCellEditor 
     */
    public FactoidCellEditor(RRObject c) 
    {
        initComponents();
        setObject(c);
    }
    
    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings({ "unchecked", "checkstyle:MethodLength" })
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        jDatePanel = new javax.swing.JPanel();
        jDateLabel = new javax.swing.JLabel();
        jDateJumpButton = new javax.swing.JButton();
        jFactoidLabel = new javax.swing.JLabel();
        jContentLabel = new javax.swing.JLabel();
        jContentPanel = new javax.swing.JPanel();
        jCitationPanel = new javax.swing.JPanel();
        jCitationLabel = new javax.swing.JLabel();
        jCitationJumpButton = new javax.swing.JButton();

        setBackground(new java.awt.Color(180, 180, 165));
        setMinimumSize(new java.awt.Dimension(400, 20));
        setPreferredSize(new java.awt.Dimension(800, 25));
        setLayout(new java.awt.GridBagLayout());

        jDatePanel.setMinimumSize(new java.awt.Dimension(110, 20));
        jDatePanel.setOpaque(false);
        jDatePanel.setPreferredSize(new java.awt.Dimension(110, 20));
        jDatePanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));

        jDateLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 12)); // NOI18N
        jDateLabel.setText("01/01/2007AD");
        jDateLabel.setRequestFocusEnabled(false);
        jDatePanel.add(jDateLabel);

        jDateJumpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); 
        jDateJumpButton.setToolTipText("Jump to this date.");
        jDateJumpButton.setBorderPainted(false);
        jDateJumpButton.setContentAreaFilled(false);
        jDateJumpButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jDateJumpButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jDateJumpButton.setIconTextGap(0);
        jDateJumpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jDateJumpButton.addActionListener(
            new java.awt.event.ActionListener() 
            {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    jDateJumpButtonActionPerformed(evt);
                }
            }
        );
        jDatePanel.add(jDateJumpButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(6, 8, 0, 0);
        add(jDatePanel, gridBagConstraints);

        jFactoidLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid.png"))); 
        jFactoidLabel.setMaximumSize(new java.awt.Dimension(35, 33));
        jFactoidLabel.setMinimumSize(new java.awt.Dimension(35, 33));
        jFactoidLabel.setPreferredSize(new java.awt.Dimension(35, 33));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.001;
        gridBagConstraints.insets = new java.awt.Insets(1, 0, 0, 0);
        add(jFactoidLabel, gridBagConstraints);

        jContentLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jContentLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jContentLabel.setMaximumSize(new java.awt.Dimension(10000, 20));
        jContentLabel.setMinimumSize(new java.awt.Dimension(107, 20));
        jContentLabel.setPreferredSize(new java.awt.Dimension(107, 20));
        jContentLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 4, 0, 2);
        add(jContentLabel, gridBagConstraints);

        jContentPanel.setMinimumSize(new java.awt.Dimension(107, 20));
        jContentPanel.setOpaque(false);
        jContentPanel.setPreferredSize(new java.awt.Dimension(107, 20));
        jContentPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Occupies the same grid cell (3,0) as jContentLabel; configureForFactoid fills one of the
        // two and blanks the other, so only one of them carries content once a Factoid is loaded.
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 4, 0, 2);
        add(jContentPanel, gridBagConstraints);

        jCitationPanel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(102, 102, 102)));
        jCitationPanel.setMinimumSize(new java.awt.Dimension(130, 20));
        jCitationPanel.setOpaque(false);
        jCitationPanel.setPreferredSize(new java.awt.Dimension(130, 24));
        jCitationPanel.setLayout(new java.awt.BorderLayout());

        jCitationLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jCitationLabel.setForeground(new java.awt.Color(51, 51, 51));
        jCitationLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); 
        jCitationLabel.setText("Citation");
        jCitationLabel.setToolTipText("This factoid's citation.");
        jCitationLabel.setMaximumSize(new java.awt.Dimension(110, 20));
        jCitationLabel.setMinimumSize(new java.awt.Dimension(90, 20));
        jCitationLabel.setPreferredSize(new java.awt.Dimension(90, 20));
        jCitationPanel.add(jCitationLabel, java.awt.BorderLayout.CENTER);

        jCitationJumpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); 
        jCitationJumpButton.setToolTipText("Jump to the web site for this citation.");
        jCitationJumpButton.setBorderPainted(false);
        jCitationJumpButton.setContentAreaFilled(false);
        jCitationJumpButton.setIconTextGap(0);
        jCitationJumpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jCitationJumpButton.addActionListener(
            new java.awt.event.ActionListener() 
            {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    jCitationJumpButtonActionPerformed(evt);
                }
            }
        );
        jCitationPanel.add(jCitationJumpButton, java.awt.BorderLayout.EAST);

        // No gridx or gridy is set, so the citation panel takes the default RELATIVE grid position
        // rather than a fixed cell.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(7, 0, 0, 4);
        add(jCitationPanel, gridBagConstraints);
    }// </editor-fold>                        


    private void jDateJumpButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Reads the date of the factoid stored by the last getTableCellEditorComponent or
        // setFactoid call and queues a position action on the application display.
        DisplayPositionAction a = 
            new DisplayPositionAction(factoid.date);
        ApplicationFrame.getApplicationFrame().getDisplay().
            getDisplayPosition().addAction(a);
    }

    private void jCitationJumpButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Any exception, whether thrown while building the URL from factoid.citation.url (a
        // malformed URL or a missing citation) or while opening the external browser, ends in the
        // same error dialog and does not propagate out of the button handler.
        try {
            IOUtilities.loadURLInExternalWebBrowser(
                new URL(factoid.citation.url));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, 
                "Could not open the citation's web site.", 
                "Network error", JOptionPane.ERROR_MESSAGE);
        }
    }


    // Variables declaration 
    private javax.swing.JButton jCitationJumpButton;
    private javax.swing.JLabel jCitationLabel;
    private javax.swing.JPanel jCitationPanel;
    private javax.swing.JLabel jContentLabel;
    private javax.swing.JPanel jContentPanel;
    private javax.swing.JButton jDateJumpButton;
    private javax.swing.JLabel jDateLabel;
    private javax.swing.JPanel jDatePanel;
    private javax.swing.JLabel jFactoidLabel;
    // End of variables declaration 

    private CalendarDate defaultDate = CalendarDate.NOW;
    private Citation defaultCitation = Citation.lookup("General Knowledge");
    private Citation citation = defaultCitation;

    Color selectedColor = 
        UIManager.getDefaults().getColor("List.selectionBackground");
    Color bkg1Color = 
        UIManager.getDefaults().getColor("List.background");
    Color bkg2Color = 
        UIManager.getDefaults().getColor("Label.background");

    /**
     * Set on every label built by getLabelsForString before its preferred width is measured, so
     * the wrap arithmetic in configureForFactoid uses the same metrics the labels are painted
     * with.
     */
    Font font = new Font("Helvetica Neue", Font.PLAIN, 12);

    /**
     * Implements TableCellEditor interface method.
     */
    @Override
    public Component getTableCellEditorComponent(
        JTable table,
        Object value,
        boolean isSelected,
        int row,
        int column)
    {
      // A single panel serves every row, so factoid and all widgets are overwritten for whichever
      // cell starts editing; a non-Factoid value clears factoid, so getCellEditorValue then
      // returns null.
      if(value instanceof Factoid) {
        factoid = (Factoid)value;
        configureForFactoid(factoid);
        // The row grows to the content panel's preferred height but never drops below the table's
        // default. For example, three estimated lines give 3*15+14 = 59, so with a default of 16
        // the row becomes 59; a plain-label factoid, whose preferred height is 0, keeps 16.
        table.setRowHeight(row, Math.max(table.getRowHeight(), 
            jContentPanel.getPreferredSize().height));
      } else {
        factoid = null;
        configureForOther();
      }
        
      return this;
    }
     
    /**
     * Configure the GUI for the given {@link Factoid}.
     */
    private void configureForFactoid(Factoid f)
    {
        jContentLabel.setForeground(Color.BLACK);
        try {
            // The tokenized layout is used when content starts with '[' or starts with none of
            // type, altname, color or flag. For example, "[Rome] fell" and "Rome fell" are
            // tokenized, while "color red" goes to the plain-label branch. Any exception inside,
            // such as null content, lands in the BAD FACTOID handler.
            if(f.content.startsWith("[") 
                || !(f.content.startsWith("type")
                || f.content.startsWith("altname")
                || f.content.startsWith("color")
                || f.content.startsWith("flag")))
            {
                if(f.date == null) {
                    jDateLabel.setText("");
                } else {
                    jDateLabel.setText(f.date.toString());
                }
                jFactoidLabel.setIcon(f.getIcon());
                jContentLabel.setText("");
                // Old children and the old preferred size are cleared first, so widgets from the
                // previously edited row never mix into this layout.
                jContentPanel.removeAll();
                jContentPanel.setPreferredSize(new Dimension(0, 0));
                // lineWidth and lineCount only estimate how the FlowLayout will wrap at 440
                // pixels; the final lineCount sets the panel height, not where labels actually
                // break.
                int lineMaxWidth = 440;
                int lineWidth = 0;
                int lineCount = 1;
                // The loop ends only through a break. Since end > start >= i, i strictly increases
                // on each pass, so the loop always terminates.
                for(int i = 0, start = 0, end = 0;
                    i >= 0; i = end) 
                {
                    //for each [token]: labels for the text from i up to
                    //the closing ], then a JButton that jumps to the
                    //object named inside the brackets
                    start = f.content.indexOf('[', i);
                    // With no '[' left, the rest of the content from i is added as plain labels;
                    // if a token came before, that rest begins with its ']'.
                    if(start < 0) {
                        //no more tokens -- add the rest of the string 
                        //and break
                        jContentPanel.validate();
                        String tail = f.content.substring(i);
                        for(JLabel l : getLabelsForString(tail, 
                            lineMaxWidth - lineWidth)) 
                        {
                            jContentPanel.add(l);
                            lineWidth += l.getPreferredSize().width;
                            // When a label pushes the running width past 440, the estimate starts
                            // a new line at 0 and counts it, so each overflow adds 15 pixels to
                            // the final height.
                            if(lineWidth > lineMaxWidth) {
                                lineWidth = 0;
                                lineCount++;
                            }
                        }
                        break;
                    } else {
                        end = f.content.indexOf(']', start);
                        // An unclosed '[' ends the loop, so the text from i onward, including that
                        // bracket, is not shown.
                        if(end < 0) {
                            //mal-formed factoid!
                            break;
                        } else {
                            //a complete token found; add the text up to
                            //(not including) the ], then a JButton for the
                            //inside of []; the ] starts the next segment
                            String text = f.content.substring(i, end);
                            // text runs from i up to but not including ']', so it keeps the '['
                            // and the name. For "a [B] c", the first pass gives text "a [B" and
                            // objectName "B"; then i = 4 and the tail "] c" is added, so the row
                            // reads a [B, a jump button, then ] c.
                            final String objectName = f.content.substring(
                                start + 1, end);
                            //add label(s) for text, then button
                            for(JLabel l : getLabelsForString(text, 
                                lineMaxWidth - lineWidth)) 
                            {
                                jContentPanel.add(l);
                                lineWidth += l.getPreferredSize().width;
                                if(lineWidth > lineMaxWidth) {
                                    lineWidth = 0;
                                    lineCount++;
                                }
                            }
                            // Each bracketed name gets its own button, rebuilt on every configure
                            // call, with the name shown in its tooltip.
                            JButton jumpButton = new JButton();
                            jumpButton.setIcon(new javax.swing.ImageIcon(
                                getClass().getResource(
                                "/org/cymetix/manager/palette/" +
                                "iconset1/arrow_jump.png")));
                            jumpButton.setToolTipText(
                                "Jump to object [" + objectName + "]");
                            jumpButton.setBorderPainted(false);
                            jumpButton.setContentAreaFilled(false);
                            jumpButton.
                                setHorizontalAlignment(JButton.LEFT);
                            jumpButton.
                                setHorizontalTextPosition(JButton.LEFT);
                            jumpButton.
                                setIconTextGap(0);
                            jumpButton.setMargin(new java.awt.Insets(0, 0, 
                                0, 0));
                            // This fixed 20-pixel width is the amount added to lineWidth after the
                            // button is placed.
                            jumpButton.setPreferredSize(new Dimension(20, 12));
                            jumpButton.addActionListener(
                                new java.awt.event.ActionListener() 
                                {
                                    @Override
                                    public void actionPerformed(
                                        java.awt.event.ActionEvent evt)
                                    {
                                        // factoidJumpListener is read at click time, so a listener
                                        // set after the buttons were built still gets the event.
                                        // Inside the anonymous class, this is the button's
                                        // ActionListener, so that object is the event source, and
                                        // the command string is objectName.
                                        if(factoidJumpListener != null) {
                                            factoidJumpListener.
                                                actionPerformed(
                                                new ActionEvent(this, 0, 
                                                    objectName));
                                        }
                                    }
                                }
                            );
                            jContentPanel.add(jumpButton);
                            // The button width is added without the overflow check, so lineWidth
                            // can pass 440 here. The next getLabelsForString call then gets a
                            // negative remaining width and splits its text into words.
                            lineWidth += jumpButton.getPreferredSize().width;
                            jContentPanel.validate();
                        }
                    }
                }
                // Height is 15 pixels per estimated line plus 14, so one line gives 29 and two
                // give 44; getTableCellEditorComponent reads it to size the row.
                jContentPanel.setPreferredSize(
                    new Dimension(440, lineCount * 15 + 14));
                // Shown again here because the BAD FACTOID and configureForOther paths hide the
                // citation label; a null citation shows NO CITATION instead of failing.
                jCitationLabel.setVisible(true);
                if(f.citation == null) {
                    jCitationLabel.setText("NO CITATION");
                } else {
                    jCitationLabel.setText(f.citation.cite);
                }
            } else {
                // Prefix-typed content is shown whole in jContentLabel with no date, while the
                // content panel is emptied and collapsed in the cell it shares with that label.
                jDateLabel.setText("");
                jFactoidLabel.setIcon(f.getIcon());
                jContentLabel.setText(f.content);
                jContentPanel.removeAll();
                jContentPanel.setPreferredSize(new Dimension(0, 0));
                if(f.citation == null) {
                    jCitationLabel.setText("NO CITATION");
                } else {
                    jCitationLabel.setText(f.citation.cite);
                }
            }
        } catch(Exception e) {
            // Any failure leaves BAD FACTOID text, an empty collapsed content panel and a hidden
            // citation; the factoid icon keeps whatever it showed before.
            jDateLabel.setText("");
            jContentLabel.setText("BAD FACTOID");
            jContentPanel.removeAll();
            jContentPanel.setPreferredSize(new Dimension(0, 0));
            jCitationLabel.setVisible(false);
            jCitationLabel.setText("");
        }
    }
     
    /**
     * Configure the GUI for other Object types.
     * This gets called when the cell isn't a {@link Factoid}.
     */
    private void configureForOther()
    {
        // Placeholder for a cell holding no Factoid: dark gray "new...", no icon or date, a hidden
        // citation, and a zero preferred height so the row is not enlarged.
        jDateLabel.setText("");
        jFactoidLabel.setIcon(null);
        jContentLabel.setForeground(Color.DARK_GRAY);
        jContentLabel.setText("new...");
        jCitationLabel.setVisible(false);
        jContentPanel.setPreferredSize(new Dimension(0, 0));
    }
     
    /**
     * Returns a single label when the whole string is strictly narrower than remainingPixOnLine,
     * and otherwise one label per space-separated word with a trailing space. For example, a
     * 300-pixel "alpha beta" with 200 pixels left becomes "alpha " and "beta ", which lets the
     * FlowLayout wrap between words.
     */
    private ArrayList<JLabel> getLabelsForString(String string, 
        int remainingPixOnLine) 
    {
        ArrayList<JLabel> labels = new ArrayList<JLabel>(10);
        JLabel testLabel = new JLabel(string);
        testLabel.setFont(font);
        if(testLabel.getPreferredSize().width < remainingPixOnLine) {
            labels.add(testLabel);
        } else {
            //adding the label would push the label past the allowed width!
            //split the text into one label per word
            for(String s : string.split(" ")) {
                // split(" ") drops trailing empty strings but keeps inner ones, so doubled spaces
                // yield labels holding only a space.
                JLabel word = new JLabel(s + " ");
                word.setFont(font);
                labels.add(word);
            }
        }
        return labels;
    }

    /**
     * The factoid currently loaded into the widgets; the date and citation handlers and
     * getCellEditorValue all read it. It is null after a non-Factoid cell.
     */
    private Factoid factoid = null;
     
    /** Getter for property factoid.
     * @return Value of property factoid.
     *
     */
    public Factoid getFactoid() {
        return this.factoid;
    }
    
    /** Setter for property factoid.
     * @param factoid New value of property factoid.
     *
     */
    public void setFactoid(Factoid factoid) {
        // Updates the widgets but, unlike getTableCellEditorComponent, resizes no table row. A
        // null argument ends in the BAD FACTOID display, because configureForFactoid catches the
        // resulting exception.
        this.factoid = factoid;
        
        //update the display
        configureForFactoid(factoid);
    }
    
    private RRObject object = null;
     
    /**
     * Getter for property {@link #object}.
     * @return Value of property object.
     */
    public RRObject getObject() {
        return this.object;
    }
     
    /**
     * Setter for property {@link #object}.
     * @param c New value of property object.
     */
    public final void setObject(RRObject c) {
        // Final because the RRObject constructor calls it, so a subclass override cannot run
        // before the subclass is initialized.
        this.object = c;
    }

    /**
     * Implements the {@link TableCellEditor} interface method.
     * @return  The value at the current (active) cell.
     */
    @Override
    public Object getCellEditorValue() 
    { 
        // Returns the very Factoid passed in as the cell value, or null for a non-Factoid cell, so
        // the table stores back whatever this editor was given.
        return getFactoid();
    }

    /**
     * Implements the {@link TableCellEditor} interface method.
     */
    @Override
    public boolean isCellEditable(EventObject anEvent) 
    { 
        // Every event, including a single click, starts editing.
        return true;
    }

    /**
     * Implements the {@link TableCellEditor} interface method.
     */
    @Override
    public boolean shouldSelectCell(EventObject anEvent)
    {
        return true;
    }

    /**
     * Implements the {@link TableCellEditor} interface method.
     */
    @Override
    public boolean stopCellEditing()
    {
        // Listeners are notified in registration order, and the method always reports success. Any
        // listener exception is swallowed but also ends the loop, so later listeners are not told.
        ChangeEvent e = new ChangeEvent(this);
        try {
            for(CellEditorListener l : listeners) {
                l.editingStopped(e);
            }
        } catch(Exception ignored) {
            //listener failures are ignored
        }
        return true;
    }

    /**
     * Implements the {@link TableCellEditor} interface method.
     */
    @Override
    public void cancelCellEditing()
    {
        ChangeEvent e = new ChangeEvent(this);
        // Iterates over a copy, so a listener that removes itself during editingCanceled does not
        // disturb the loop.
        for(CellEditorListener l : new ArrayList<CellEditorListener>(listeners)) {
            l.editingCanceled(e);
        }
    }

    /**
     * Registered CellEditorListener instances; duplicates are kept, and removeCellEditorListener
     * drops only the first match.
     */
    private Vector<CellEditorListener> listeners = new Vector<CellEditorListener>(5);
    /**
     * Implements the {@link TableCellEditor} interface method.
     */
    @Override
    public void addCellEditorListener(CellEditorListener l)
    {
        listeners.add(l);
    }

    /**
     * Implements the {@link TableCellEditor} interface method.
     */
    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        listeners.remove(l);
    }

    private ActionListener factoidEditorListener = null;
    /**
     * Sets the ActionListener for factoid editor events,
     * replacing any previous one.
     * @param al the action listener for factoid editor events.
     */
    public void addFactoidEditorListener(ActionListener al)
    {
        factoidEditorListener = al;
    }

    /**
     * A single slot read by every bracketed-name button at click time; while it is null, those
     * clicks do nothing.
     */
    private ActionListener factoidJumpListener = null;
    /**
     * Sets the ActionListener that is told when the user
     * clicks the jump button of one of a factoid's object tags;
     * the event's command is the object name. Replaces any
     * previous listener.
     * @param al the action listener for object jump events.
     */
    public void addFactoidJumpListener(ActionListener al)
    {
        factoidJumpListener = al;
    }

}
