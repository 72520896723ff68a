package org.cymetix.api.data.view;

import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;

import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;

public class Synopsis {

	public Synopsis() {
	}
	
	/** 
	 * Resets this synopsis.
	 */
	public void clear() {
		// Does not reset detailDisclosed, which stays as last set.
		inferredObjectSummary = "";
		explictObjectCount = 0;
		explictObjectName = null;
		explictObjectIcon = null;
		explictObjectsAtOtherTimes = 0;
	}
	
	/** 
	 * Convenience method. Defers to {@link RRDataView#summarize(Synopsis, CalendarDate)}.
	 * 
	 * @param dataview
	 * @param date
	 */
	public void update(RRDataView dataview, CalendarDate date) {
		dataview.summarize(this, date);
	}
	
	
	// "explict" objects are objects explicitly linked by somebody else to a relationship
	
	private String inferredObjectSummary = "";
	private int explictObjectCount = 0;
	private String explictObjectName = null;
	private ImageIcon explictObjectIcon = null;
	
	/** 
	 * Adds a list of objects to this synopsis. 
	 * 
	 * @param list
	 * @see #getText()
	 */
	public void summarize(List<RRObject> list) {
		this.explictObjectCount += list.size();
		if(list.size() == 1) {
			explictObjectName = list.get(0).name().getDisplaySpelling();
			// The name here depends only on this list's size, not on objects added earlier, while
			// the count still accumulates.
			explictObjectIcon = new ImageIcon(list.get(0).type().icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH));
		} else {
			explictObjectName = null;
			explictObjectIcon = null;
		}
	}
	
	/** 
	 * Adds an object with a name to this synopsis.
	 * 
	 * @param oname
	 * @see #getText()
	 */
	public void addObject(Name oname) {
		this.explictObjectCount++;
		// The name and icon are kept only while exactly one object has been added. A second object
		// clears them, so the text shows a count instead.
		if(explictObjectCount == 1) {
			explictObjectName = oname.getDisplaySpelling();
			// Scales the icon to a height of 14 pixels; a width of -1 keeps its aspect ratio. A
			// name without an object gets no icon.
			explictObjectIcon = oname.getObject() == null ? null : new ImageIcon(oname.getObject().type().icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH));
		} else {
			explictObjectName = null;
			explictObjectIcon = null;
		}
	}
	
	/** 
	 * Adds an object to this synopsis.
	 * 
	 * @param o
	 * @see #getText()
	 */
	public void addObject(RRObject o) {
		this.explictObjectCount++;
		if(explictObjectCount == 1) {
			explictObjectName = o.name().getDisplaySpelling();
			explictObjectIcon = new ImageIcon(o.type().icon().getScaledInstance(-1, 14, Image.SCALE_SMOOTH));
		} else {
			explictObjectName = null;
			explictObjectIcon = null;
		}
	}
	
	private int explictObjectsAtOtherTimes = 0;
	
	/** 
	 * Adds an object to this synopsis for the sake of a text summary.
	 * 
	 * @param o
	 * @see #getText()
	 */
	public void addObjectAtOtherTime(RRObject o) {
		this.explictObjectsAtOtherTimes++;
	}
	
	/** 
	 * Adds an object to this synopsis for the sake of a text summary.
	 * 
	 * @param oname
	 * @see #getText()
	 */
	public void addObjectAtOtherTime(Name oname) {
		this.explictObjectsAtOtherTimes++;
	}
	

	private boolean detailDisclosed = false;
	
	/**
	 * @return whether the full detail of the objects has been disclosed yet, thus preventing
	 * the system from taking shortcuts
	 */
	public boolean isDetailDisclosed() {
		return this.detailDisclosed;
	}
	
	/**
	 * @param detailDisclosed whether the full detail of the objects has been disclosed yet, thus preventing
	 * the system from taking shortcuts
	 */
	public void setDetailDisclosed(boolean detailDisclosed) {
		this.detailDisclosed = detailDisclosed;
	}

	/**
	 * Used for setting the text of the object (automatically generated based on the object's relationships,
	 * but not specific to such (e.g. "Battle with [something]"))
	 * 
	 * @param s Text to set
	 */
	public void inferredObjectSummary(String s) {
		this.inferredObjectSummary = s;
	}
	
	/**
	 * @return The text of the object (automatically generated based on the object's relationships,
	 * but not specific to such (e.g. "Battle with [something]"))
	 */
	public String inferredObjectSummary() {
		return this.inferredObjectSummary;
	}
	
	/**
	 * @return the text (albeit inferred) summarizing an object in all its relationships
	 */
	public String getText() {
		String s = this.inferredObjectSummary;
		String with = this.inferredObjectSummary.length() == 0 ? "" : " with ";
		
		int fulllength = this.inferredObjectSummary.length() + with.length() + (this.explictObjectName == null ? 0 :this. explictObjectName.length());
		
		// For example, summary "Battle" and name "Rome" give "Battle with Rome" (16 characters).
		// At 50 characters or more, or once detail is disclosed, it becomes "Battle with 1
		// current".
		if(this.explictObjectName != null && fulllength < 50 && !this.detailDisclosed) {
			s += with + this.explictObjectName;
		} else {
			if(this.explictObjectCount > 0) {
				s += with + this.explictObjectCount + " current";
			}
		}
		
		// Only when there is no summary and nothing current does the text become, for example, "2
		// at other times".
		if(this.inferredObjectSummary.length() == 0 && this.explictObjectCount == 0 && this.explictObjectsAtOtherTimes > 0) {
			s = this.explictObjectsAtOtherTimes + " at other times";
		}
		
		return s;
	}
	
	/**
	 * @return the icon corresponding to the text, if appropriate
	 */
	public ImageIcon getIcon() {
		ImageIcon i = null;
		// The icon is returned only when a single name is known and detail has not been disclosed.
		if(this.explictObjectName != null && !this.detailDisclosed) {
			i = this.explictObjectIcon;
		}
		return i;
	}
	
	public JSONObject toJSON() {
		return null;
	}
}
