/*
 * Shows each entry of a RelatedObjectList as a clickable label in a vertical, scrollable column.
 * setData and setMarkDate each store their value and then rebuild the whole list through initData,
 * so either can be called first. An entry whose object is found in the current world's directory
 * gets an object label; any other entry gets a name-only label. When a mark date is set, each
 * found entry also shows its year span, drawn black if active on that date and grey otherwise.
 * Selections from every label pass through one relay to the single registered listener.
 */
package org.cymetix.manager.object.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.view.RelatedObjectList;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.view.list.RRObjectLabel;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;

/**
 * Viewer component for viewing <code>RelatedObjectList</code> objects in a GUI
 * 
 */
public class RelatedObjectListViewer extends JPanel implements RRDataViewer<RelatedObjectList> {

    /**
     * Creates new form RelatedObjectListViewer
     */
    public RelatedObjectListViewer() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jListPanel = new javax.swing.JPanel();

        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(new java.awt.BorderLayout());

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        jListPanel.setBackground(new java.awt.Color(255, 255, 255));
        jListPanel.setLayout(new java.awt.GridBagLayout());
        jScrollPane1.setViewportView(jListPanel);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    RelatedObjectList data = null;

    @Override
    public void setData(RelatedObjectList dataview) {
        data = dataview;
        initData();
    }

    @Override
    public RelatedObjectList getData() {
        return data;
    }

    private void initData() {
        // Clearing first keeps repeated rebuilds from piling up rows; with null data the panel is
        // left empty.
        jListPanel.removeAll();
        if (data == null) {
            return;
        }
        for (RelatedObjectList.RelationshipSynopsis r : data) {
            // A name that is not found gets a name-only label, with no year span or colour even
            // when a mark date is set.
            RRObject o = Directory.getCurrentWorld().object(r.objectname);
            if (o == null) {
                jListPanel.add(new RRObjectLabel(r.objectname, selectionRelayListener), new GridBagConstraints_Bar());
            } else {
                if (markedDate == null) {
                    jListPanel.add(new RRObjectLabel(o, selectionRelayListener), new GridBagConstraints_Bar());
                } else {
                    String prepend = (r.preface==null)?"":r.preface+":";
                    // Integer.MAX_VALUE marks an open end and shows as two spaces, so start -500
                    // with an open conclusion gives "(500BC-  )"; only positive years get AD, so
                    // year 0 shows as "0BC".
                    String append = "("+
                            ((r.startyear==Integer.MAX_VALUE) ? "  " : (Math.abs(r.startyear)+(r.startyear>0?"AD":"BC")))+
                            "-"+
                            ((r.conclusionyear==Integer.MAX_VALUE) ? "  " : (Math.abs(r.conclusionyear)+(r.conclusionyear>0?"AD":"BC")))+
                            ")";
                    // The colour is the only cue for whether the relationship holds on the marked
                    // date.
                    Color c = r.isOnDate(markedDate) ? Color.black : Color.gray;
                    
                    // A non-null preface becomes a separate label to the left of the object label,
                    // in the same flow-laid row.
                    jListPanel.add(QuickPanel.of((r.preface==null)?null : new JLabel(r.preface), new RRObjectLabel(o, selectionRelayListener, "", append, c)), new GridBagConstraints_Bar());
                }
            }
        }
        // Placed at grid row 2000, below the relatively placed rows, with vertical weight 1, the
        // filler takes the spare height so the rows stay packed at the top.
        jListPanel.add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767)), new GridBagConstraints_Filler());
        // Re-lays out the children that were just added or removed.
        jListPanel.validate();
    }
    private CalendarDate markedDate = null;

    @Override
    public void setMarkDate(CalendarDate date) {
        // Every date change rebuilds all rows, because colour and year text are fixed when each
        // label is created.
        markedDate = date;
        initData();
    }
    private SelectionListener selectionListener = null;

    @Override
    public void addSelectionListener(SelectionListener listener) {
        // There is only one slot, so adding a listener replaces the previous one.
        selectionListener = listener;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        // Clears the slot whatever listener is passed in.
        selectionListener = null;
    }

    /**
     * Labels keep this fixed relay, so swapping selectionListener later takes effect without
     * rebuilding the rows.
     */
    private SelectionListener selectionRelayListener = new SelectionListener() {

        @Override
        public void objectSelected(SelectionEvent evt) {
            if (selectionListener != null) {
                selectionListener.objectSelected(evt);
            }
        }
    };

    /**
     * Each row sits in column 0, stretched across the full width, with 5-pixel insets above and at
     * both sides.
     */
    private class GridBagConstraints_Bar extends java.awt.GridBagConstraints {

        public GridBagConstraints_Bar() {
            gridx = 0;
            gridy = GridBagConstraints.RELATIVE;
            fill = GridBagConstraints.HORIZONTAL;
            weightx = 1;
            insets = new Insets(5, 5, 0, 5);
        }
    }

    private class GridBagConstraints_Filler extends java.awt.GridBagConstraints {

        public GridBagConstraints_Filler() {
            gridx = 0;
            gridy = 2000;
            fill = GridBagConstraints.VERTICAL;
            weighty = 1;
        }
    }
    
    private static class QuickPanel extends JPanel
    {
        private QuickPanel(){
            super();
            setLayout(new FlowLayout());
        }
        /**
         * Either argument may be null and is then left out of the row.
         */
        public static QuickPanel of(Component c1, Component c2){
            QuickPanel q = new QuickPanel();
            if (c1!=null)
                q.add(c1);
            if (c2!=null)
                q.add(c2);
            return q;
        }
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel jListPanel;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
