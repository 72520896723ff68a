/*
 * Draws a status strip for the current world. While a world is reconstructing or loading it shows
 * a progress bar with status text. Once the world is ready it shows either one solid baseline bar
 * or one marker per user factoid date, placed on a year axis. worldChanged turns world events into
 * the fields that paintComponent reads, then repaints. setWorld registers the listener and reads
 * the edit dates, and mouse handlers show date labels on hover and turn a click near a marker into
 * a scroll action for the display.
 */
package org.cymetix.manager.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.io.WorldPersistence;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPositionAction;

public class TimelineStatusRenderer
extends JComponent
implements WorldListener
{
    /**
     * Null until setWorld is called.
     */
    private World world = null;
    
    public World getWorld()
    {
        return world;
    }
    /**
     * Moves the listener from the old world to w, so events from a replaced world stop updating
     * this strip, then clears any old error and rereads the edits. A non-empty world counts as
     * fully loaded (1) and an empty one as not loaded (0), which picks the paint branch until
     * events arrive.
     */
    public void setWorld(World w)
    {
        errorText = "";
        
        if (world != null)
            world.removeWorldListener(this);
        world = w;
        world.addWorldListener(this);
        
        determineUserFactoidDates();
        
        loadingPercentage = world.isEmpty() ? 0f : 1f;
        
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Maps the click's pixel to a year and gets the first edit within 20 years, or
                // null when none is that close.
                CalendarDate d = getDateForX(e.getX());
                if (d != null)
                {
                    // When a factoid is clicked, scroll to it.
                    
                    DisplayPositionAction dpa = new DisplayPositionAction(d);
                    
                    // Queues the action on the application display's position object, which is how
                    // the view is moved to that date.
                    ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().addAction(dpa);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Date labels next to the markers are drawn only while the pointer is over the
                // strip.
                showDates = true;
                repaint();
            }
            @Override
            public void mouseExited(MouseEvent e)
            {
                showDates = false;
                repaint();
            }
        });
        
        repaint();
    }
    
    // Render state (from world events):
    private float loadingPercentage = 0f; // 0-1, or -1 on error loading
    private String errorText = "";
    /**
     * Message from the latest progress event, shown in the reconstructing text.
     */
    private String reconstructionstatus = "";
    
    // Render state (from events by listening to user factoids):
    private boolean showDates = false;
    /**
     * Years of user factoid edits, set by determineUserFactoidDates and read by both painting and
     * click lookup.
     */
    private List<CalendarDate> edits = null;
    
    // Render appearance:
    private final Color baseColor = new Color(40,40,40);
    private final Color isFactoidColor = new Color(50,70,150);
    private final Color noFactoidColor = new Color(70,70,70);
    /**
     * Each gradient runs from y 0 to 30 in component space, so on a tall strip a bar drawn near
     * the middle sits past the end and gets the flat end color.
     */
    private final Paint loadingPaint = new GradientPaint(0,0,Color.yellow,0,30,Color.yellow.darker().darker().darker());
    private final Paint baselinePaint = new GradientPaint(0,0,isFactoidColor.brighter(),0,30,isFactoidColor.darker());
    private final Paint isFactoidPaint = new GradientPaint(0,0,isFactoidColor.brighter(),0,30,isFactoidColor.darker());
    private final Color textColor = Color.white;
    private final Color errorColor = Color.orange;
    /**
     * The bar height matches the 10-pixel offset used for barY, which centers the bar on the
     * middle of the strip.
     */
    private final int barHeight = 20;
    private final int barFactoidWidth = 8;
    private final Font statusFont = new Font("Dialog", Font.PLAIN, 12),
                       dateFont = new Font("Dialog", Font.PLAIN, 10);
    
    
    /**
     * Chooses one of three states in order: any world reconstructing, then still loading or no
     * world, then ready. The error text is drawn over whichever state was painted. Exceptions are
     * printed instead of thrown, so a bad world state does not abort painting.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            Graphics2D g2d = (Graphics2D)g;
            
            g2d.setFont(statusFont);
            
            // Example: a 60-pixel-high strip gives barY 20, so the bar spans y 20 to 40 and the
            // text baseline sits at 35.
            int barY = (getHeight()/2)-10;
            
            if (WorldConstructor.isAnyWorldReconstructing()) // Reconstructing resources for a world.
            {
                // Draw base.
            
                g2d.setPaint(baseColor);
                g2d.fillRect(0, barY, getWidth(), barHeight);

                // Draw loading progress bar.

                g2d.setPaint(loadingPaint);
                // The fill width is the fraction times the strip width, so 0.5 on a 400-pixel
                // strip gives 200 pixels.
                g2d.fillRect(0, barY, (int)(loadingPercentage*getWidth()), barHeight);

                // Draw text description.

                g2d.setPaint(textColor);

                g2d.drawString("World is reconstructing. " + reconstructionstatus + " (" + world.size() + " objects and " + world.factoidDatabase().getCount() + " factoids)", 20, (getHeight()/2)+5);
            }
            else if (loadingPercentage < 1 || world == null || world.persistence().isModelLoading())  // Loading world objects, or no world is set, or the model is loading.
            {
                // Draw base.

                g2d.setPaint(baseColor);
                g2d.fillRect(0, barY, getWidth(), barHeight);
                
                if (world == null)
                {
                    g2d.setPaint(baseColor.brighter().brighter());
                    g2d.drawString("Determining world status...", 20, (getHeight()/2)+5);
                }
                else
                {
                    // 0 follows setWorld on an empty world or a clear, so only the persistence
                    // status text is shown, with no bar.
                    if (loadingPercentage == 0)  // The world is doing something else.
                    {
                        g2d.setPaint(baseColor.brighter().brighter());
                        g2d.drawString(world.persistence().getStatus(), 20, (getHeight()/2)+5);
                    }
                    else  // Loading world objects.
                    {
                        // Draw loading progress bar.
                        
                        g2d.setPaint(loadingPaint);
                        // Reached for partial fractions, for -1 after a load error and for 1 while
                        // the model is still loading.
                        g2d.fillRect(0, barY, (int)(loadingPercentage*getWidth()), barHeight);
                        
                        // Draw text description.
                        
                        g2d.setPaint(textColor);

                        g2d.drawString(world.persistence().getStatus(), 20, (getHeight()/2)+5);
                    }
                }
            }
            else  // Timeline empty or has factoid edits.
            {
                // A baseline world gets one full-width bar with no per-edit markers.
                if (world.isBaseline())  // Baseline world, not an altered timeline.
                {
                    // Draw baseline bar.
                    
                    g2d.setPaint(baselinePaint);
                    g2d.fillRect(0, barY, getWidth(), barHeight);
                }
                else // Timeline with factoids specified by the user.
                {
                    // Draw base.

                    g2d.setPaint(noFactoidColor);
                    g2d.fillRect(0, barY, getWidth(), barHeight);
                    
                    if (edits == null || edits.isEmpty())  // Timeline has no factoid edits.
                    {
                        g2d.setPaint(Color.BLACK);

                        g2d.drawString("There have been no edits to this timeline yet.", 20, (getHeight()/2)+5);
                    }
                    else  // Timeline with 1 or more factoid edits.
                    {
                        for(CalendarDate date : edits)
                        {
                            // Null dates are skipped. x is
                            // width*(year-xMinimum)/(xMaximum-xMinimum) in integer math,
                            // multiplying first. With the default -3000 to 2100 range on a
                            // 510-pixel strip, year 0 gives 510*3000/5100 = 300.
                            if (date != null)
                            {
                                // Draw edit bar for the user factoid's date.

                                int x = 0 + getWidth() * (date.getYear()-xMinimum)/(xMaximum-xMinimum);

                                g2d.setPaint(isFactoidPaint);
                                // The marker is centered on x, so with width 8 it covers x-4 to
                                // x+3.
                                g2d.fillRect(x-(barFactoidWidth/2), barY, barFactoidWidth, barHeight);

                                if (showDates)
                                {
                                    // Negative years are shown as positive with a BC suffix, so
                                    // -500 becomes 500BC.
                                    String date_s = String.valueOf(date.getYear());

                                    if (date.getYear() < 0)
                                        date_s = String.valueOf(0-date.getYear()) + "BC";

                                    Rectangle2D date_s_bounds = dateFont.getStringBounds(date_s, g2d.getFontRenderContext());

                                    g2d.setPaint(Color.WHITE);
                                    g2d.setFont(dateFont);
                                    // The label is right-aligned one pixel left of the marker's
                                    // left edge. The status font is restored afterward because the
                                    // count text below uses it.
                                    g2d.drawString(date_s, (int)(x-date_s_bounds.getWidth()-(barFactoidWidth/2)-1), (getHeight()/2)+4);
                                    g2d.setFont(statusFont);
                                }
                            }

                        }

                        // Draw text description.

                        g2d.setPaint(showDates ? Color.WHITE : Color.BLACK);

                        // The text is white while the labels are shown and black otherwise.
                        g2d.drawString(edits.size() + " factoid edits.", 20, (getHeight()/2)+5);
                    }
                }
            }

            if (errorText != null && !errorText.isEmpty())
            {
                g2d.setPaint(errorColor);
                // The error text starts at x 300, to the right of the status messages that start
                // at x 20.
                g2d.drawString(errorText, 300, (getHeight()/2)+5);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each branch only updates fields, and the one repaint at the end shows the result. The method
     * is synchronized per instance, so events from different threads are applied one at a time.
     */
    @Override
    public synchronized void worldChanged(WorldEvent evt)
    {
        if (evt instanceof WorldEvent.WorldProgressEvent worldProgressEvent)
        {
            loadingPercentage = worldProgressEvent.getPercentComplete();
            reconstructionstatus = evt.getMessage();
        }
        else if (evt instanceof WorldEvent.WorldLoadedExceptionEvent)
        {
            // -1 marks a failed load. paintComponent treats it as an incomplete load and also
            // shows the error text.
            loadingPercentage = -1f;
            errorText = evt.getMessage();
        }
        else if (evt instanceof WorldEvent.WorldLoadedEvent)
        {
            loadingPercentage = 1f;
            // The dates are reread once loading ends, because determineUserFactoidDates gives an
            // empty list while any world is loading.
            determineUserFactoidDates();
        }
        else if (evt instanceof WorldEvent.WorldInjectionEvent)
        {
            determineUserFactoidDates();
        }
        else if (evt instanceof WorldEvent.WorldClearEvent)
        {
            // A clear returns to the not-loaded state and drops any error.
            loadingPercentage = 0f;
            errorText = "";
            determineUserFactoidDates();
        }
        
        repaint();
    }

    /**
     * Reads the user factoid dates only when no world is loading or reconstructing. Otherwise it
     * stores an empty list, so no markers are drawn and clicks match nothing until a later event
     * rereads them.
     */
    private void determineUserFactoidDates()
    {
        if (!WorldPersistence.isAnyWorldLoading() && !WorldConstructor.isAnyWorldReconstructing())
        {
            edits = world.factoidDatabase().getDateRangesForUserFactoids();
        }
        else
        {
            edits = Collections.EMPTY_LIST;
        }
    }

    /**
     * Year range mapped onto the strip's width. The defaults hold until
     * useTimelineRendererForXAxis copies another renderer's range.
     */
    private int    xMinimum = -3000,
                   xMaximum = 2100;

    /**
     * Copies the renderer's year bounds so markers line up with its axis. It does not repaint, so
     * the new range appears on the next paint.
     */
    public void useTimelineRendererForXAxis(TimelineRenderer renderer)
    {
        xMinimum = renderer.getYearMin();
        xMaximum = renderer.getYearMax();
    }
    
    /**
     * Inverse of the marker formula: year = x*(xMaximum-xMinimum)/width + xMinimum. With the
     * default range on a 510-pixel strip, x 300 gives 300*5100/510 - 3000 = 0. The first edit in
     * list order less than 20 years away is returned.
     */
    private CalendarDate getDateForX(int pixelx)
    {
        int year = (pixelx*(xMaximum-xMinimum)/getWidth())+xMinimum;
        
        for(CalendarDate d : edits)
        {
            // Determine if the user clicked near the factoid date.
            
            if (d != null && Math.abs(d.getYear() - year) < 20)
                return d;
        }
        
        return null;
    }
}
