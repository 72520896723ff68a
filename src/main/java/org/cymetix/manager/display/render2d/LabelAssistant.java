package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.data.Name;

/**
 * An instance of this class can be used to render and manage a large number of text labels efficiently.
 *
 * Labels are indexed by display position, allowing for fast retrieval of labels that may be drawn in
 * a specific screen area.
 *
 * Labels that would overlap in screen space are automatically eliminated according to specified
 * priorities.
 *
 * This class can optionally draw faded labels more transparently.
 */
public class LabelAssistant {

    /**
     * Overlaps are resolved before anything is drawn, so eliminated labels never reach the screen.
     * On an exception the rest of the labels are skipped and the antialiasing hint is left on.
     */
    public void draw(Graphics2D g) {
        try {
            // Draw labels!
            g.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Elimination runs only once between changes to the labels. A later call with a
            // different FontRenderContext reuses the earlier result.
            eliminateOverlaps(g.getFontRenderContext());
            for (int x = 0; x < labels.length; x++)
                for (int y = 0; y < labels[0].length; y++)
                    if (labels[x][y] != null)
                        for (Label label : labels[x][y]) {

            	        g.setFont(label.font);
            	        // When opacity adjustment is off the composite is left as the caller set
            	        // it.
            	        if (adjustOpacity)
            		        g.setComposite(
            		                label.isFaded ?
            				        Renderer.alpha50 :
            			  	        Renderer.alpha100);
            	        // White halo behind the text
            	        g.setColor(Color.white);
            	        // Three white copies offset by half a pixel form a halo. The colored text
            	        // is then drawn on top. The text is centered on x using w, and its
            	        // baseline sits 5 pixels above y.
            	        g.drawString(label.text, label.x - label.w / 2 - 0.5f, label.y - 5 - 0.5f);
                    	g.drawString(label.text, label.x - label.w / 2 + 0.5f, label.y - 5 + 0.5f);
            	        g.drawString(label.text, label.x - label.w / 2 + 0.5f, label.y - 5 - 0.5f);
                        g.setColor(label.color);
                        g.drawString(label.text, label.x - label.w / 2, label.y - 5);
            }

            // This resets to the default hint, not to whatever the caller had before.
            g.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a label built from the given text and appearance.
     *
     * @param label Text of the label.
     */
    public void add(String label,
            int x, int y,
            Font font, Color c,
            boolean isFaded, int priority) {

        // Any add invalidates the previous overlap pass.
        overlapsHaveBeenProcessed = false;
        labelsForPixel(x, y).add(new Label(label, x, y, font, c, isFaded, priority));
        count++;
    }

    /**
     * Adds an already constructed label to be managed.
     *
     * @param l Label object containing text, position, appearance, rendering priority.
     */
    public void add(Label l) {
        overlapsHaveBeenProcessed = false;
        labelsForPixel(l.x, l.y).add(l);
        count++;
    }

    /**
     * Adds a label that will be generated using the given name object.
     *
     * @param n Name for this label
     * @param x Label center
     * @param y Label center
     * @param font
     * @param c
     * @param isFaded
     * @param priority
     */
    public void add(Name n,
            int x, int y,
            Font font, Color c,
            boolean isFaded, int priority) {

        // The spelling is fixed when the label is added, using the condition set at that moment.
        // Set the condition before adding.
        add(n.getDisplaySpelling(nameDisplayCondition), x, y, font, c, isFaded, priority);
    }


    /**
     * The cell lists stay allocated and are only emptied.
     */
    public void clear() {
        overlapsHaveBeenProcessed = false;
        count = 0;
        for (int x = 0; x < labels.length; x++)
            for (int y = 0; y < labels[0].length; y++)
                if (labels[x][y] != null)
                    labels[x][y].clear();
    }

	/* Adding labels given a name supports this! The condition is set here
	 * so that labels do not have to be recomputed if display logic changes */
	private Name.DisplayCondition nameDisplayCondition = null;
	public Name.DisplayCondition getNameDisplayCondition() {
		return nameDisplayCondition;
	}
	public void setNameDisplayCondition(Name.DisplayCondition condition) {
		nameDisplayCondition = condition;
	}

    /**
     * The number of labels being managed.
     *
     * @return Number of labels.
     */
    public int count() {
  	      // This counts every add since the last clear, including labels that overlap elimination
  	      // later removed.
  	      return count;
    }


    /**
     * Returns a list of all visible labels in this label assistant.
     *
     * If you will be calling this frequently, save the label list rather than
     * relying on repeating this method.
     *
     * @return A list containing all the labels.
     */
    public List<Label> labels(FontRenderContext frc) {
    	// A new list is built on each call. Labels come out cell by cell, x outer and y inner.
    	eliminateOverlaps(frc);
    	ArrayList<Label> list = new ArrayList<Label>();

        for (int x = 0; x < labels.length; x++)
            for (int y = 0; y < labels[0].length; y++)
                if (labels[x][y] != null)
                	for (Label label : labels[x][y])
                		list.add(label);

        return list;
    }

    private boolean adjustOpacity = true;

    /**
     * Sets whether faded labels are drawn more transparently.
     *
     * @param adjustOpacity Whether to apply the faded opacity when drawing.
     * @return This label assistant (for chaining).
     */
    public LabelAssistant adjustOpacity(boolean adjustOpacity) {
    	this.adjustOpacity = adjustOpacity;
    	return this;
    }


    private boolean overlapsHaveBeenProcessed = false;

    /**
     * Only labels in the same grid cell are compared, so labels in neighbouring cells are never
     * tested against each other.
     */
    private void eliminateOverlaps(FontRenderContext frc) {
    	if (overlapsHaveBeenProcessed) {
     	    return;
    	}

    	for (int x = 0; x < labels.length; x++)
            for (int y = 0; y < labels[0].length; y++)
                if (labels[x][y] != null) {
            		// Removals are collected and applied after the loops. Removing during
            		// iteration would throw ConcurrentModificationException.
            		ArrayList<Label> upForElimination = new ArrayList<Label>();

                    /* Compare every label against every other in the same cell to find overlaps. */
                    for (Label label : labels[x][y]) {
                    	label.determineBounds(frc);

                	    for (Label other : labels[x][y]) {
                	    	// A lower priority value loses. On a tie, the text that sorts later
                	    	// loses, so the result does not depend on insertion order.
                	    	if (label == other) continue;

                	    	other.determineBounds(frc);

                	    	if (label.overlaps(other)) {
                	    		Label toEliminate = null;

                	    		/* Labels at the same priority are deterministically eliminated
                	    		 * according to their text. */
                	    		if (label.priority < other.priority)
                	    			toEliminate = label;
                	    		else if (label.priority > other.priority)
                	    			toEliminate = other;
                	    		else
                	    			toEliminate =
                	    				label.text.compareTo(other.text) > 0
                	    				|| (label.text.compareTo(other.text) == 0
                	    					&& upForElimination.contains(label)) ?
                	    				label :
                	    				other;

                	    		// A label may be listed more than once. Removing an already
                	    		// removed label has no effect.
                	    		upForElimination.add(toEliminate);

                	    		// Once the current label loses, comparing it further changes
                	    		// nothing. It can still eliminate others later as "other", because
                	    		// it is removed only after the loop.
                	    		if (toEliminate == label) break;
                	    	}

                	    }
                    }

                    for (Label l : upForElimination)
                    	labels[x][y].remove(l);
                }

    	overlapsHaveBeenProcessed = true;
    }


    private final ArrayList<Label> labels[][] = new ArrayList[10][10];
    int count = 0;

    /**
     * Retrieves the correct list of labels for a particular pixel
     * taking into account how the labels data structure works.
     *
     * The pixel space is divided into a 10x10 grid of 200 pixel cells; pixels outside
     * the grid are clamped to the edge cells.
     *
     * @param pixelx Label position
     * @param pixely Label position
     * @return The list of labels for the cell containing the pixel.
     */
    private ArrayList<Label> labelsForPixel(int pixelx, int pixely) {
    	// Integer division truncates toward zero. So x = -150 and x = 150 both land in cell 5, x =
    	// -250 in cell 4, and x = 2000 clamps to cell 9. Cell 5 therefore spans -199..399.
    	int arrayx = Math.max(Math.min(pixelx / 200 + 5, 9), 0);
    	int arrayy = Math.max(Math.min(pixely / 200 + 5, 9), 0);

    	if (labels[arrayx][arrayy] == null)
    		labels[arrayx][arrayy] = new ArrayList<Label>();

    	return labels[arrayx][arrayy];
    }
}
