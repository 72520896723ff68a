package org.cymetix.manager.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

/**
 * Paints a horizontal timeline with year ticks and year labels
 * for the span between yearMin and yearMax.
 */
public class TimelineRenderer {

	
	/**
	 * All drawing is offset by this rectangle; width drives tick spacing and the year-to-x
	 * mapping.
	 */
	private Rectangle bounds = new Rectangle(0,0, 100, 30);
		
	private int yearMin = -4000;
	private int yearMax =  2500;
	private int yearOpeningMin = 2008;
	private int yearOpeningMax = 2008;
	private final int xInset = 30;
	private final int yInset =  9;
	private final int ticHeight = 16;
	
	private Color ticColor = new Color(200,200,200);
	private Color yearColor = new Color(240,240,240);
	
	private int timelineOpen = 0;

	public TimelineRenderer () {
		
	}

	public void paint(Graphics2D g) {
		
		int yearRange = getYearMax()-getYearMin();
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		
		// draw overall timeline ticks every 500 years
		g.setColor(ticColor);	
		// Major ticks start at yearMin, not at multiples of 500. With -4000..2500 there are
		// 6500/500 + 1 = 14 ticks.
		for (int year=getYearMin(); year<=getYearMax(); year+=500) {
			int x = getXForYear(year);
			// A 2 px wide tick is centred on x.
			g.fillRect(getX() + x - 1, getY() + getYInset(), 2, getTicHeight());
		}
		
		// draw micro-ticks every 50 years
		g.setColor(ticColor);
		// Minor ticks are drawn only if each gets more than about 3 px. At width 100 and range
		// 6500, 33 > 130 fails, so none are drawn.
		if (getWidth()/3 > yearRange/50) {
			for (int year=getYearMin();year<=getYearMax();year+=50) {
				int x = getXForYear(year);
				g.drawLine(getX() + x, getY() + getYInset() + getTicHeight()/2, getX() + x, getY() + getYInset());
			}
		}

		// draw nano-ticks every 5 years
		g.setColor(ticColor);
		// At range 6500, five-year ticks need width/3 > 1300, which means a width of at least
		// 3903.
		if (getWidth()/3 > yearRange/5) {
			for (int year=getYearMin();year<=getYearMax();year+=5) {
				int x = getXForYear(year);
				g.drawLine(getX() + x, getY() + getYInset() + getTicHeight()/6, getX() + x, getY() + getYInset());
			}
		}
		
		// Label spacing depends only on the year range. A range of 1000 or more gives 500,
		// 100..999 gives 50, and under 100 gives 5.
		int yearIncrement = 500;
		if (yearRange < 1000) {
			yearIncrement = 50;
		}
		if (yearRange < 100) {
			yearIncrement = 5;
		}			
		
		// draw year labels, spaced according to the visible range
		// first set the font to use for year labels
		g.setFont(font);
		g.setColor(yearColor);
		// Antialiasing is off while labels are drawn and is turned back on after the loop.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
				
		for (int year=getYearMin(); year<=getYearMax(); year+=yearIncrement) {
			
			// -4000 gives "4000BC"; year 0 gives "0AD".
			String s=Math.abs(year) + (year<0?"BC":"AD");
			Rectangle2D sBounds = font.getStringBounds(s, g.getFontRenderContext());
			// Shifts the label left by half its width so it is centred under its tick.
			int x = getXForYear(year) - (int)sBounds.getWidth()/2;
			// The baseline sits at 9 + 16 + 3 + 10 = 38 px below the top with the default font.
			int y = getYInset() + getTicHeight() + 3 + font.getSize();
			g.drawString(s, getX() + x, getY() + y);
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	}	
	
	/**
	 * getXForYear(int year)
	 * 
	 * Gets the x position of the given year on the graphic representation of the timeline.
	 * @param year is the year in question
	 * @return left x offset within timeline of year
	 */
	public int getXForYear(int year) {
		// yearMin and yearMax must differ; otherwise the double division yields NaN or infinity
		// instead of throwing. Example: width 100 and inset 30 give xWidth 40, and year -750 is
		// 0.5 of -4000..2500, so x = 50.
		int xWidth = getWidth() - 2*getXInset();
		double yearPercentage = (double)(year-getYearMin())/(getYearMax()-getYearMin());
		return (int)(getXInset() + xWidth*yearPercentage); 
	}
	
	/**
	 * getYearForX(int x)
	 * 
	 * Gets the year at the given x offset in the timeline.
	 * @param x is the x position within the timeline
	 * @return is the year at x
	 */
	public int getYearForX(int x) {
		// This is the inverse of getXForYear, truncating toward zero, so x = 50 maps back to -750.
		int xWidth = getWidth() - 2*getXInset();
		double xPercentage = (double)(x-getXInset())/xWidth;
		return (int)(getYearMin() + (getYearMax()-getYearMin())*xPercentage);
		
	}
	
	
	Font font = new Font("Dialog", Font.PLAIN, 10);
	
	public int getX(){ return bounds.x; }
	public void setX(int x) { bounds.x = x;} 
	public int getY(){ return bounds.y; }
	public void setY(int y) { bounds.y = y;}
	public int getWidth(){ return bounds.width; }
	public void setWidth(int width) { bounds.width = width;}
	public int getHeight(){ return bounds.height; }
	public void setHeight(int height) { bounds.height = height;}
	public Point getLocation(){ return bounds.getLocation(); }
	public void setLocation(int x, int y) { bounds.setLocation(x,y);}
	public void setLocation(Point p) { bounds.setLocation(p); }
	public Dimension getSize(){ return bounds.getSize(); }
	public void setSize(int width, int height) { bounds.setSize(width, height);}
	public void setSize(Dimension d){ bounds.setSize(d); }
	/**
	 * Returns the live rectangle, so changing it moves or resizes this renderer.
	 */
	public Rectangle getBounds(){ return bounds; }
	public void setBounds(int x, int y, int width, int height) { bounds.setBounds(x,y,width,height); }
	public void setBounds(Rectangle r) { bounds.setBounds(r); }
	public int getYearMin() { return yearMin; }
	public void setYearMin(int yearMin) { this.yearMin = yearMin; }
	public int getYearMax() { return yearMax; }
	public void setYearMax(int yearMax) { this.yearMax = yearMax; }
	public int getXInset() { return xInset; }
	public int getYInset() { return yInset; }
	public int getTicHeight() { return ticHeight; }
	public int getTimelineOpen() { return timelineOpen; }
	public void setTimelineOpen(int timelineOpen) {
		this.timelineOpen = timelineOpen;
	}

	public Color getTicColor() {return ticColor;}
	public void setTicColor(Color c) {ticColor = c;}
	
	public Color getYearColor() {return yearColor;}
	public void setYearColor(Color c) {yearColor = c;}	
	
}
