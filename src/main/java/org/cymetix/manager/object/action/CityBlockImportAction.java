/*
 * Provides a toolbar action that finds the city block around a map location at a date and passes
 * the result to caller-supplied callbacks. Inputs and callbacks are set through chained setters
 * before the action runs. Each is optional, and an unset callback just means that outcome is
 * ignored. On a click the location and date are read once, detection runs on a virtual thread
 * while a wait cursor shows, and each outcome is posted back to the Swing event thread.
 */
package org.cymetix.manager.object.action;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.kernal.engine.tools.StructureAssistant;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;

/**Toolbar action that detects the city block containing a map location and hands the
 * detected region to a callback.*/
public class CityBlockImportAction extends ToolButtonAction
{
    private Supplier<Coordinate> centerPoint;
    private Supplier<CalendarDate> date;
    private Consumer<Region.Editable> onSuccess;
    private Consumer<String> onEmpty;
    private Consumer<String> onError;

    public CityBlockImportAction()
    {
        super("From detected city block", new ToolIcon("/org/cymetix/model/world/structure/Building.png", 16), "Detect the road-bounded city block containing a map location.");
    }

    public CityBlockImportAction centerpoint(Supplier<Coordinate> centerPoint)
    {
        this.centerPoint = centerPoint;
        return this;
    }

    public CityBlockImportAction date(Supplier<CalendarDate> date)
    {
        this.date = date;
        return this;
    }

    public CityBlockImportAction onSuccess(Consumer<Region.Editable> onSuccess)
    {
        this.onSuccess = onSuccess;
        return this;
    }

    public CityBlockImportAction onEmpty(Consumer<String> onEmpty)
    {
        this.onEmpty = onEmpty;
        return this;
    }

    public CityBlockImportAction onError(Consumer<String> onError)
    {
        this.onError = onError;
        return this;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The suppliers are read here, once per click, so the background work uses these snapshots
        // even if their source changes meanwhile.
        Coordinate selectedCenterPoint = centerPoint == null ? null : centerPoint.get();
        CalendarDate selectedDate = date == null ? null : date.get();

        // Returning before the wait cursor is set means no cursor reset is needed on this path.
        if(selectedCenterPoint == null || selectedDate == null)
        {
            if(onError != null) onError.accept("A map location and date are required.");
            return;
        }

        ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Detection runs off the calling thread so the interface stays responsive; all interface
        // updates below go through invokeLater.
        Thread.ofVirtual().name("City Block Polygon Detector").start(() ->
        {
            try
            {
                //detect the enclosing city block
                Optional<Region.Editable> detectedRegion = StructureAssistant.determineCityBlockRegion(selectedCenterPoint, selectedDate);
                // With no success callback the found region is dropped and never contracted.
                if(detectedRegion.isPresent() && onSuccess != null)
                {
                    //contract the detected region before handing it on
                    Region.Editable contractedRegion = VertexContractAction.RegionAction.contract(detectedRegion.get());
                    // The contraction runs on the worker thread; only the callback is posted to
                    // the event thread.
                    SwingUtilities.invokeLater(() -> onSuccess.accept(contractedRegion));
                }
                else if(detectedRegion.isEmpty() && onEmpty != null)
                {
                    SwingUtilities.invokeLater(() -> onEmpty.accept("No enclosed city block could be detected at that location."));
                }
            }
            catch(Exception ex)
            {
                // Failures from either detection or contraction land here, and a null exception
                // message is replaced by a fixed text.
                if(onError != null) SwingUtilities.invokeLater(() -> onError.accept(ex.getMessage() == null ? "The city block could not be detected." : ex.getMessage()));
            }
            finally
            {
                // Posted from finally so the cursor is restored on every outcome, including errors
                // and an empty result.
                SwingUtilities.invokeLater(() -> ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getDefaultCursor()));
            }
        });
    }
}
