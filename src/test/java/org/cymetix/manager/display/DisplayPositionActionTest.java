/*
 * Checks how DisplayPositionAction reads its goals and how it reaches them. It reads key=value
 * arguments, a copy of another action, or a link query, and its getters expose the goal place,
 * date, zoom and world. calculateOneStep then moves a DisplayPosition toward those goals until
 * isAtGoal. Coordinates are held in radians, which is why the tests convert them with toDegrees.
 */
package org.cymetix.manager.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;

/** The rules by which command-line and link positions are read and then reached. */
class DisplayPositionActionTest
{
    @Test
    void hemisphereLettersInAnyCaseBecomeSigns()
    {
        // Southern and western letters make the value negative in either case. So "s33.87" gives
        // -33.87, and "W151.21" gives -151.21.
        DisplayPositionAction a = new DisplayPositionAction(List.of("coord=(s33.87,W151.21)"));
        assertEquals(-33.87, Math.toDegrees(a.getGoalCoordinate().latitude), 1e-6);
        assertEquals(-151.21, Math.toDegrees(a.getGoalCoordinate().longitude), 1e-6);
    }

    @Test
    void zoomOutsideTheAllowedRangeFallsBackToTheWidestView()
    {
        // Zoom 5, zoom -1 and zoom Infinity are all out of range and fall back to 0.0004, while
        // 0.00002 is in range and is kept as it is.
        assertEquals(0.0004, new DisplayPositionAction(List.of("zoom=5")).getGoalZoom());
        assertEquals(0.0004, new DisplayPositionAction(List.of("zoom=-1")).getGoalZoom());
        assertEquals(0.0004, new DisplayPositionAction(List.of("zoom=Infinity")).getGoalZoom());
        assertEquals(0.00002, new DisplayPositionAction(List.of("zoom=0.00002")).getGoalZoom());
    }

    @Test
    void anUnreadableArgumentIsSkippedAndTheOthersStillApply()
    {
        // "date" has no '=' and "zoom=abc" isn't a number, so both are skipped. The zoom then
        // stays at 0.0, not the 0.0004 fallback that an out-of-range number gets. In the world
        // name, "___" becomes " - " and "_" becomes a space.
        DisplayPositionAction a = new DisplayPositionAction(List.of("date", "zoom=abc", "world=Earth___Planet_Earth", "date=4_6_1862"));
        assertEquals(0.0, a.getGoalZoom());
        assertEquals("Earth - Planet Earth", a.getWorldName());
        assertEquals(1862, a.getGoalCalendarDate().year());
    }

    @Test
    void stepsReachTheGoalPlaceDateAndZoom()
    {
        DisplayPosition dp = new DisplayPosition(new Coordinate(0.1, 0.2), CalendarDate.fromString2("1900"), 0.0001);
        DisplayPositionAction a = new DisplayPositionAction(List.of("coord=(N35.10,W88.20)", "date=4_6_1862", "zoom=0.00002"));
        while (!a.isAtGoal()) a.calculateOneStep(dp, 0.35f);

        assertEquals(35.10, Math.toDegrees(dp.getLatitude()), 1e-9);
        assertEquals(-88.20, Math.toDegrees(dp.getLongitude()), 1e-9);
        assertEquals(1862, dp.getCalendarDate().year());
        assertEquals(0.00002, dp.getZoom(), 1e-12);
    }

    @Test
    void aCopyOfADateOnlyActionIsAtItsGoalAfterOneStep()
    {
        DisplayPosition dp = new DisplayPosition(new Coordinate(0.1, 0.2), CalendarDate.fromString2("1900"), 0.0001);
        // The action is built as a copy of a date-only action. One step is enough, because only
        // the date has to change.
        DisplayPositionAction a = new DisplayPositionAction(new DisplayPositionAction(CalendarDate.fromString2("4/6/1862")));
        a.calculateOneStep(dp, 0.35f);

        assertTrue(a.isAtGoal());
        assertEquals(1862, dp.getCalendarDate().year());
    }

    @Test
    void aLinkQueryGivesDatePlaceAndTileZoom()
    {
        // In a link the zoom is a tile level that goes through getZoomFromTileZoomLevel. So
        // "zoom=5" here is valid, while as a command-line argument it is out of range. A null
        // query gives null rather than an action.
        DisplayPositionAction a = DisplayPositionAction.fromURLQuery("#1/1/1900&40.0,-75.0&zoom=5");
        assertEquals(1900, a.getGoalCalendarDate().year());
        assertEquals(-75.0, Math.toDegrees(a.getGoalCoordinate().longitude), 1e-6);
        assertEquals(DisplayPosition.getZoomFromTileZoomLevel(5), a.getGoalZoom());
        assertNull(DisplayPositionAction.fromURLQuery(null));
    }
}
