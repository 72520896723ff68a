/*
 * Draws a year timeline with TimelineRenderer and lays a draggable handle label over it, and keeps
 * a current date whose year the handle marks. Clicking the panel, dragging the handle, or pressing
 * and releasing it without dragging each end in setCurrentDate(Editable). That method caps the
 * date at CalendarDate.NOW, moves the handle to renderer.getXForYear, and fires a "CurrentDate"
 * property change. Pressing and releasing also set selectionDirection, and animate(), run from
 * every paintComponent, steps selectorOpen toward 0 or 100 by asking for more repaints. Resizing
 * gives the renderer the new size before the handle is repositioned, so the handle is placed
 * against that size.
 */
package org.cymetix.manager.util.selector;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.util.TimelineRenderer;

public class TimelineDateSelector extends JPanel {
	private TimelineRenderer renderer = new TimelineRenderer();
	private CalendarDate.Editable currentDate = new CalendarDate.Editable(CalendarDate.NOW);
	/**
	 * Only animate() changes this value, in steps of 10, and drags are ignored while it is 0.
	 */
	private int selectorOpen = 0; //0..100%
	private int selectionDirection = 0; //-1, 0, or 1 indicating the selector is closing, not animating, or opening
	private boolean selectorMoved = false; //true if the selector has been moved
	/**
	 * Offset from the press point to the handle's center. It is added to later mouse x values, so
	 * the handle's center, not the press point, is what maps to a year.
	 */
	private int selectorMousePosition = 0; //When the selector moves, where the mouse is located on the selector, starting from the middle of its bounds

	/**
	 * Creates new form TimelineDateSelector
	 */
	public TimelineDateSelector() {
		initComponents();
		
		// The click, drag and release-after-drag paths clamp the years they compute to this range.
		renderer.setYearMin(-3000);
		renderer.setYearMax(2100);
		
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The renderer is sized first because repositionComponents asks it for the x of
				// the current year.
				renderer.setSize(e.getComponent().getWidth(), e.getComponent().getHeight());
				repositionComponents();
				repaint();
			}
		});
		
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		jAdjustDateHandle = new JLabel();

		setBackground(new java.awt.Color(0, 0, 102));
		setOpaque(false);
		addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				formMouseClicked(evt);
			}
		});
		// With no layout manager the handle keeps whatever location repositionComponents gives it;
		// the bounds set below only hold until the first resize or date change.
		setLayout(null);

		jAdjustDateHandle.setHorizontalAlignment(SwingConstants.CENTER);
		jAdjustDateHandle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_slider.png"))); // NOI18N
		jAdjustDateHandle.setSize(new java.awt.Dimension(70, 25));
		jAdjustDateHandle.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				jAdjustDateHandleMousePressed(evt);
			}
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				jAdjustDateHandleMouseReleased(evt);
			}
			public void mouseExited(java.awt.event.MouseEvent evt) {
				jAdjustDateHandleMouseExited(evt);
			}
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jAdjustDateHandleMouseEntered(evt);
			}
		});
		jAdjustDateHandle.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			public void mouseDragged(java.awt.event.MouseEvent evt) {
				jAdjustDateHandleMouseDragged(evt);
			}
		});
		add(jAdjustDateHandle);
		jAdjustDateHandle.setBounds(500, 0, 70, 25);
	}// </editor-fold>//GEN-END:initComponents

	private void jAdjustDateHandleMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jAdjustDateHandleMouseDragged
		if (selectorOpen == 0) {
			return;
		}
		selectorMoved = true;
		// evt.getX() is relative to the handle, so the handle's x is added back. Example: handle
		// at 500, pressed at x 20 on a 70-wide handle (offset 15), dragged to x 30, gives 545,
		// which is the handle center 535 moved 10 pixels.
		int year = renderer.getYearForX(jAdjustDateHandle.getX() + evt.getX() + selectorMousePosition);
		if (year > renderer.getYearMax()){
			year = renderer.getYearMax();
		}
		if (year < renderer.getYearMin()) {
			year = renderer.getYearMin();
		}
		setCurrentDate(year);
	}//GEN-LAST:event_jAdjustDateHandleMouseDragged

	private void jAdjustDateHandleMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jAdjustDateHandleMousePressed
		selectionDirection = 1;
		selectorMoved = false;
		// Example: a press at x 20 on a 70-pixel handle gives 35 - 20 = 15.
		selectorMousePosition = (jAdjustDateHandle.getWidth() / 2) - evt.getX();
		repaint();
	}//GEN-LAST:event_jAdjustDateHandleMousePressed

	private void jAdjustDateHandleMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jAdjustDateHandleMouseReleased
		if (selectorMoved) {
			int year = renderer.getYearForX(jAdjustDateHandle.getX() + evt.getX() + selectorMousePosition);
			if (year > renderer.getYearMax()){
				year = renderer.getYearMax();
			}
			if (year < renderer.getYearMin()) {
				year = renderer.getYearMin();
			}
			setCurrentDate(year);
		}else{
			// A press with no drag in between is a one-year step: releasing on the left half (x
			// below 35 for a 70-pixel handle) goes back a year, anywhere else goes forward. This
			// step is not clamped to the renderer's year range.
			int dyear = evt.getX() < jAdjustDateHandle.getWidth()/2? -1 : 1;
			setCurrentDate(getCurrentDate().getYear() + dyear);
		}
		// Starts the close animation, which animate() runs on the next paints.
		selectionDirection = -1;
		repaint();
	}//GEN-LAST:event_jAdjustDateHandleMouseReleased

	private void jAdjustDateHandleMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jAdjustDateHandleMouseEntered
		jAdjustDateHandle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_slider_highlight.png"))); // NOI18N
		// Only entered and exited events are passed on, and only to the single listener last set.
		if(adjustDateHandleMouseListener != null){
			adjustDateHandleMouseListener.mouseEntered(evt);
		}
	}//GEN-LAST:event_jAdjustDateHandleMouseEntered

	private void jAdjustDateHandleMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jAdjustDateHandleMouseExited
		jAdjustDateHandle.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/wm_slider.png"))); // NOI18N
		if(adjustDateHandleMouseListener != null){
			adjustDateHandleMouseListener.mouseExited(evt);
		}
	}//GEN-LAST:event_jAdjustDateHandleMouseExited

	private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
		// Here evt.getX() is already in panel coordinates, so no handle offset is added.
		int year = renderer.getYearForX(evt.getX());
		if (year > renderer.getYearMax()){
			year = renderer.getYearMax();
		}
		if (year < renderer.getYearMin()) {
			year = renderer.getYearMin();
		}
		setCurrentDate(year);
	}//GEN-LAST:event_formMouseClicked

	@Override
	public void paintComponent(Graphics g) {
		// The renderer draws on its own copy of the Graphics, so state it changes there does not
		// reach later painting.
		renderer.paint((Graphics2D) g.create());
		// Each paint advances the animation by one frame; animate() asks for the next paint
		// itself.
		animate();
	}
	
	private void animate() {
		if (selectorOpen == 0 && selectionDirection == 0) {
			return;
		}
		// Example when opening: 90 becomes 100 and asks for another repaint, then 110 is clamped
		// to 100 and the direction resets to 0.
		selectorOpen += 10 * selectionDirection;
		if (selectorOpen > 100) {
			selectionDirection = 0;
			selectorOpen = 100;
		} else if (selectorOpen < 0) {
			selectionDirection = 0;
			selectorOpen = 0;
		} else {
			//Animate to the next frame
			repaint();
		}
	}
	
	private void repositionComponents() {
		int year = currentDate.getYear();

		int x = renderer.getXForYear(year) - (jAdjustDateHandle.getWidth() / 2);
		int y = 0;
		jAdjustDateHandle.setLocation(x, y);
	}
	
	private MouseListener adjustDateHandleMouseListener = null;
	public void addAdjustDateHandleMouseListener(MouseListener listener){
		adjustDateHandleMouseListener = listener;
	}
	
	//Getters and Setters
	public CalendarDate.Editable copyCurrentDate() {
		// The copy lets callers and setCurrentDate(int) change a date without changing the one
		// stored here.
		return (CalendarDate.Editable) currentDate.clone();
	}

	public CalendarDate.Editable getCurrentDate() {
		// This returns the stored object itself; changing it moves neither the handle nor fires an
		// event.
		return currentDate;
	}
	
	public void setCurrentDate(CalendarDate.Editable currentDate) {
		// Dates later than NOW are replaced by NOW, so the handle never goes past the present.
		if (currentDate.after(CalendarDate.NOW)) {
			currentDate = CalendarDate.NOW.toEditableDate();
		}
		
		CalendarDate oldCurrentDate = this.currentDate;
		// The passed object is stored as it is, so the caller still holds a reference to the
		// current date.
		this.currentDate = currentDate;
		repositionComponents();
		// Component.firePropertyChange sends nothing when old and new values are equal and
		// non-null, which is why setCurrentDate(int) builds a new object rather than changing the
		// stored one.
		firePropertyChange("CurrentDate", oldCurrentDate, currentDate);
		repaint();
	}

	public void setCurrentDate(int year) {
		// Works on a copy so the old value sent in the property change stays unchanged.
		CalendarDate.Editable newDate = copyCurrentDate();
		newDate.setYear(year);
		setCurrentDate(newDate);
	}

	public TimelineRenderer getTimelineRenderer() {
		return renderer;
	}
	
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel jAdjustDateHandle;
	// End of variables declaration//GEN-END:variables
}
