/*
 * A sidebar row is built for one search result, which may be a timeline object, an event, a
 * caller-described name with its own mouse listener, or a named coordinate. The visible text is
 * always rebuilt by syncLabel from the name, a suffix and an off-screen suffix, so every setter
 * that touches one of them calls it. A click goes to selectResult, which picks the listener by
 * looking at the fields the chosen constructor filled in: ev, o with or without stateToUse, or c.
 * Listeners are attached afterwards through chained add methods, and setIsOnScreen can update the
 * off-screen marker at any time.
 */
package org.cymetix.manager.sidebar.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Projection;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.ToolIcon;

public final class SearchResultListItem extends JPanel {

	public SearchResultListItem(RRObject o, CalendarDate currentDate) {
		initComponents();
		this.o=o;
		setName(o.name());
		// The subtype icon wins when present; otherwise the type icon is used, and a null icon
		// clears the label's default one.
		if ( o.subtype()!=null && o.subtype().icon()!=null )
		    setIcon(o.subtype().icon());
		else {
                setIcon(o.type().icon());
		}
		
		// A state is chosen in order of preference: the state on the current date, else the
		// earliest state with real data, else none.
		if ( o.existsOn(currentDate) ) {
			// A DataException leaves no state, which routes a later click to the no-location
			// listener.
			try { stateToUse = o.stateOn(currentDate); } catch ( DataException e ) { stateToUse = null; }
		} else if ( o.timeline().hasRealData() ) {
			// Any exception here, including a missing earliest state, also leaves no state.
			try {
			    stateToUse = o.timeline().getEarliestStateWithRealData();
			    // Positive years get AD and others BC with the sign dropped. For example, year
			    // 1862 gives " in 1862AD", year -44 gives " in 44BC", and year 0 gives " in 0BC".
			    setSuffix(" in "+(stateToUse.date().getYear()>0?stateToUse.date().getYear()+"AD":-stateToUse.date().getYear()+"BC"));
			} catch (Exception e) { stateToUse=null; }
		} else {
		    stateToUse = null;
		}
		 
		// This replaces any year suffix set above, so an object without a usable location shows
		// only " (no location)". The NOWHERE test compares references.
		if (stateToUse==null || stateToUse.coordinate()==Coordinate.NOWHERE) {
			setSuffix(" (no location)");
		}
	}

	/**
	 * Without the Icon annotation on the event's runtime class, the row keeps the default icon set
	 * in initComponents.
	 */
	public SearchResultListItem(RREvent ev) {
		initComponents();
		this.ev = ev;
		setName(ev.getName());
		if ( ev.getClass().isAnnotationPresent(RREvent.Icon.class) ) {
			setIcon( Source.getIcon( ev.getClass().getAnnotation(RREvent.Icon.class).value()) );
		}
	}
	
	/**
	 * None of o, ev or c is set, so selectResult does nothing for this row and clicks are handled
	 * only by the supplied listener.
	 */
	public SearchResultListItem(Name name,String suffix,BufferedImage icon,MouseListener listener) {
		initComponents();
		setName(name);
		setSuffix(suffix);
		setIcon(icon);
		addMouseListener(listener);
	}

	/**
	 * Only c is set here, so a click reports this name and coordinate to the object selection
	 * listener.
	 */
	public SearchResultListItem(String name,String altnames,Coordinate c) {
		initComponents();
		setName( new Name(name) );
		setIcon(new ToolIcon("163.png",28)); 
		addOtherNamesLabel(altnames);
		
		this.c = c;
	}

	private String suffixForOnScreen="";
	private String suffix="";
	public void setSuffix(String suffix) {
		this.suffix = suffix;
		syncLabel();
	}
	
	/**
	 * For example, name "Paris", empty suffix and off-screen marker give "Paris (off screen)". A
	 * null name leaves only the two suffixes.
	 */
	public void syncLabel() {
		jObjectLabel.setText(name!=null ? name.getDisplaySpelling()+suffix+suffixForOnScreen: suffix+suffixForOnScreen);
	}

	public void setIcon(ImageIcon icon) {
		jObjectLabel.setIcon(icon !=null ? icon : null);
	}
	public void setIcon(BufferedImage icon) {
		// A height of -1 keeps the aspect ratio while scaling the width to 24 pixels.
		jObjectLabel.setIcon(icon !=null ? new ImageIcon(icon.getScaledInstance(24,-1,Image.SCALE_FAST)) : null);
	}
	
	private Name name = Name.NONAME;
	public void setName(Name name) {
		this.name = name;
		syncLabel();
		// Other spellings are joined with ", ". For example, "A" and "B" give "Also known as A,
		// B".
		if ( name!=null && name.hasOtherSpellings() ) {
			String othernames = "";
			for ( String n : name.getOtherSpellings() ) {
				if ( othernames.length()>0)
					othernames += ", ";
				othernames = othernames + n;
			}
			addOtherNamesLabel(othernames);
		}
	}
	
	private void addOtherNamesLabel(String othernames) {
		// Null or blank text adds no label. Otherwise a wrapped grey line is placed below the
		// name, indented 28 pixels.
		if ( othernames!=null && !othernames.isBlank() ) {
			JLabel othernamesLabel = new JLabel();
			othernamesLabel.setText("<html><body><div style=\"width:260;\">Also known as "+othernames);
			othernamesLabel.setFont(new Font("Helvetica",0, 10));
			othernamesLabel.setForeground(Color.gray);
			othernamesLabel.setBorder(BorderFactory.createEmptyBorder(0, 28, 0, 0));
			add(othernamesLabel,BorderLayout.SOUTH);
		}
	}

	/**
	 * Which of these fields is non-null decides how selectResult routes a click.
	 */
	private RRObject o = null;
	private RREvent ev = null;
	private State stateToUse = null;
	private Coordinate c = null;

	/**
	 * This method is called from within the constructor to initialize the form. WARNING: Do NOT
	 * modify this code. The content of this method is always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jObjectLabel = new JLabel();

        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setMaximumSize(new Dimension(290, 100));
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }

            public void mouseExited(MouseEvent evt) {
                formMouseExited(evt);
            }

            public void mouseEntered(MouseEvent evt) {
                formMouseEntered(evt);
            }
        });
        // The name label sits at the top and the optional also-known-as label at the bottom, with
        // a 3-pixel gap between them.
        setLayout(new BorderLayout(0, 3));

        jObjectLabel.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
        jObjectLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/model/world/location/City.png"))); // NOI18N
        jObjectLabel.setText("Name");
        jObjectLabel.setMaximumSize(new Dimension(300, 25));
        jObjectLabel.setMinimumSize(new Dimension(280, 25));
        jObjectLabel.setPreferredSize(new Dimension(279, 25));
        add(jObjectLabel, BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents

	private void formMouseClicked(MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
		selectResult();
	}//GEN-LAST:event_formMouseClicked
	
	/**
	 * The checks are independent, so every listener whose conditions hold is called. Any exception
	 * is printed and not passed on to the caller.
	 */
	public void selectResult() {
		try {
			if ( eventSelectionListener!=null && ev!=null )
				eventSelectionListener.actionPerformed(new ActionEvent(ev, 0, "Event Selection"));
			if ( objectSelectionListener != null && o!=null && stateToUse!=null )
				objectSelectionListener.objectSelected(new SelectionEvent(stateToUse));
			if ( objectSelectionListener != null && c!=null )
				objectSelectionListener.objectSelected(new SelectionEvent(name.getReferenceSpelling(),c));
			if ( objectNoLocationSelectionListener != null && o!=null && stateToUse ==null )
				objectNoLocationSelectionListener.objectSelected(new SelectionEvent(o));
		} catch ( Exception ex ) { ex.printStackTrace(); }
	}

	private void formMouseEntered(MouseEvent evt) {//GEN-FIRST:event_formMouseEntered
		// The 2-pixel line border matches the 2-pixel empty border restored on exit, so hovering
		// does not change the row's size.
		setBorder(BorderFactory.createLineBorder(new Color(200, 100, 0),2));
	}//GEN-LAST:event_formMouseEntered

	private void formMouseExited(MouseEvent evt) {//GEN-FIRST:event_formMouseExited
		setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
	}//GEN-LAST:event_formMouseExited

	/**
	 * Each slot holds one listener; calling the matching add method again replaces the earlier
	 * one.
	 */
	private ActionListener eventSelectionListener = null;
	private SelectionListener objectSelectionListener = null;
	private SelectionListener objectNoLocationSelectionListener = null;
	
	public SearchResultListItem addEventListener(ActionListener eventSelectionListener) {
		this.eventSelectionListener = eventSelectionListener;
		return this;
	}
	
	public SearchResultListItem addObjectSelectionListener(SelectionListener objectSelectionListener) {
		this.objectSelectionListener = objectSelectionListener;
		return this;
	}
	public SearchResultListItem addObjectNoLocationSelectionListener(SelectionListener objectNoLocationSelectionListener) {
		this.objectNoLocationSelectionListener = objectNoLocationSelectionListener;
		return this;
	}
	
	/**
	 * Only coordinate rows are tested, and dp must be non-null for them. The angular distance in
	 * radians divided by the zoom must stay under 600: 0.1 radians at zoom 0.0001 gives 1000,
	 * which marks the row off screen.
	 */
	public SearchResultListItem setIsOnScreen(DisplayPosition dp){
	    if ( c != null )
	        setIsOnScreen(Projection.Equirectangular.getDistanceAsRadians(c, dp.getLocation()) / dp.getZoom() < 600 );
            return this;
	}
	public SearchResultListItem setIsOnScreen(boolean isOnScreen){
		suffixForOnScreen = isOnScreen ? "" : " (off screen)";
		syncLabel();
		// The text length changes, so the layout is revalidated before repainting.
		revalidate();
		repaint();
		return this;
	}

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jObjectLabel;
    // End of variables declaration//GEN-END:variables

}
