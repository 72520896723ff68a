/*
 * Lets the user pick an object with a search selector and shows a report on its visibility in a
 * scrolling label. Selecting an object, with or without a location, reads the main display's date
 * and zoom at that moment and passes them to predict, which builds the HTML. The report is not
 * recomputed when the map moves afterwards. predict runs every check even after one fails, so the
 * report lists every reason at once.
 */
package org.cymetix.manager.util.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.util.selector.SearchSelector;

/**
 * Tool that tells whether an object will be drawn on the map at the date and zoom of the main
 * display, and why not when it won't: its type's render policy, whether it exists on that date,
 * whether it has a location then, and the zoom from which its type's renderer draws it (the map
 * draws an object when the zoom, in radians per pixel, is below the renderer's threshold).
 */
public class VisibilityPredictor extends JPanel
{
    private SearchSelector jSearchSelector;
    private JLabel jPredictionLabel;

    public VisibilityPredictor()
    {
        initComponents();
    }

    private void initComponents()
    {
        jSearchSelector = new SearchSelector();
        jPredictionLabel = new JLabel();

        setBackground(new Color(255, 255, 255));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setLayout(new BorderLayout(0, 10));

        JLabel jTitleLabel = new JLabel("<html><body>Search for an object to predict whether it shows on the map at the current date and zoom.");
        jTitleLabel.setFont(new Font("Helvetica Neue", 0, 13)); // NOI18N
        JPanel jTopPanel = new JPanel(new BorderLayout(0, 6));
        jTopPanel.setOpaque(false);
        jTopPanel.add(jTitleLabel, BorderLayout.NORTH);
        jTopPanel.add(jSearchSelector, BorderLayout.CENTER);
        add(jTopPanel, BorderLayout.NORTH);

        jPredictionLabel.setFont(new Font("Helvetica Neue", 0, 13)); // NOI18N
        jPredictionLabel.setVerticalAlignment(SwingConstants.TOP);
        JScrollPane jScrollPane = new JScrollPane(jPredictionLabel);
        jScrollPane.setBorder(null);
        jScrollPane.setPreferredSize(new Dimension(600, 260));
        add(jScrollPane, BorderLayout.CENTER);

        // Both listeners are needed: objects without a location come through their own selection
        // event and would otherwise get no report.
        jSearchSelector.addSelectionListener(e -> showPrediction(e.object));
        jSearchSelector.addObjectNoLocationSelectionListener(e -> showPrediction(e.object));
    }

    private void showPrediction(RRObject o)
    {
        // Date and zoom are read once, when the object is selected.
        DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        jPredictionLabel.setText(predict(o, dp.getCalendarDate(), dp.getZoom()));
    }

    /**
     * {@return an HTML report on whether the object is drawn at that date and zoom}
     */
    static String predict(RRObject o, CalendarDate date, double zoom)
    {
        if (o == null)
        {
            // A null object gives empty text, which clears the label.
            return "";
        }

        StringBuilder html = new StringBuilder("<html><body>");
        html.append("<b>").append(o.name()).append("</b> (").append(o.type().shortName()).append(")<br><br>");

        // Starts true, and any failed check sets it false; no check sets it back.
        boolean visible = true;

        // Each check adds one line that starts with a passed or failed mark.
        if (!o.type().getRenderPolicyForExplicitObjects().isPolicy())
        {
            visible = false;
            html.append("&#10007; Objects of this type are hidden by the map's display settings.<br>");
        }
        else
        {
            html.append("&#10003; Objects of this type are shown by the map's display settings.<br>");
        }

        if (!o.existsOn(date))
        {
            visible = false;
            html.append("&#10007; It does not exist on ").append(date).append(".<br>");
        }
        else
        {
            html.append("&#10003; It exists on ").append(date).append(".<br>");

            // Location is checked only for an object that exists on the date; an object that
            // doesn't exist gets no location line.
            Coordinate c = null;
            try
            {
                // Any exception from stateOn or coordinate is taken to mean there is no state on
                // that date, so it shows as no location.
                c = o.stateOn(date).coordinate();
            }
            catch (Exception e)
            {
                // No state on that date: no location either.
            }
            // An identity comparison with the shared NOWHERE coordinate, which is treated like a
            // missing one.
            if (c == null || c == Coordinate.NOWHERE)
            {
                visible = false;
                html.append("&#10007; It has no location on that date.<br>");
            }
            else
            {
                html.append("&#10003; Its location on that date is ").append(c.toFactoidFormat().trim()).append(".<br>");
            }
        }

        double threshold = o.type().renderer().getZoomThreshold();
        // Zoom is in radians per pixel, so a smaller value is closer, and a zoom equal to the
        // threshold counts as too far out. With a threshold of 0.001 and a zoom of 0.002, the
        // failed line names both tile levels.
        if (zoom < threshold)
        {
            html.append("&#10003; The map is zoomed in far enough (tile level ")
                .append(DisplayPosition.getZoomAsTileZoomLevel(zoom)).append(").<br>");
        }
        else
        {
            visible = false;
            html.append("&#10007; The map has to be zoomed in closer than tile level ")
                .append(DisplayPosition.getZoomAsTileZoomLevel(threshold))
                .append(" (now ").append(DisplayPosition.getZoomAsTileZoomLevel(zoom)).append(").<br>");
        }

        // The verdict combines all the checks above.
        html.append("<br><b>").append(visible ? "It will be shown on the map." : "It will not be shown on the map.").append("</b>");

        return html.toString();
    }
}
