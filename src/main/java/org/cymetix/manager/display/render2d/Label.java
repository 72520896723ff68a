package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;

public class Label {
	String text;
	int x;
	int y;
	int w;
	
	Font font;
	Color color;
	boolean isFaded;
	int priority;

	public Label(String text, int x, int y, Font font, Color c, boolean isFaded, int priority) {
		this.text = text;
		this.x = x;
		this.y = y;
		
		// Until measured, a width of -1 makes overlaps treat the label as having no width.
		this.w = -1; // unknown until #determineBounds
		
		this.font = font;
		this.color = c;
		this.isFaded = isFaded;
		this.priority = priority;
	}
	
	/** @return true if the labels are horizontally within 5 pixels and vertically within 18 pixels of each other. */
	public boolean overlaps(Label other) {
		// For example, a label at x=0 with w=50 meets one at x=54, since 0+50+5 ≥ 54. They still
		// miss if 19 or more pixels apart vertically.
		if (this.x + this.w + 5 < other.x || other.x + other.w + 5 < this.x)
			return false;
		if (Math.abs(this.y - other.y) > 18)
			return false;
		return true;
	}
	
	/** Measures the text width once. */
	public void determineBounds(FontRenderContext frc) {
		// A later change to text or font keeps the old width.
		if (w == -1)
			this.w = (int)font.getStringBounds(text, frc).getWidth();
	}
	
	/** @return the text associated with this instance */
	public String getText() {
	    return text;
	}
}
