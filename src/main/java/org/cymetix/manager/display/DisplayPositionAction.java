package org.cymetix.manager.display;

import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;

/**
 * An action is an applier for display position data with special methods to figure out whether
 * the action is done already, or how far the action would have to be applied to a specific
 * display position (<i>See isAtGoal and calculateOneStep</i>).
 */
public final class DisplayPositionAction {

	private String 			worldName 			 = null;
	private Coordinate		goalCoordinate 		 = null;
	private CalendarDate	goalCalendarDate 	 = null;
	private double 			goalZoom 			 = 0.0;
	/**
	 * Flags start true, so a goal that was never set counts as reached. The goal setters reset
	 * them to false.
	 */
	private boolean 		atGoalCoordinate	 = true;
	private boolean 		atGoalCalendarDate   = true;
	private boolean 		atGoalZoom 			 = true;
	private int 			stepsTakenSoFar    	 = 0;
	private String 			actionName 		   	 = null;
	private String 			actionMessage      	 = null;
	private boolean 		showAction 			 = false;

	/**
	 * Creates a new DisplayPositionAction from a list of "key=value" arguments as used in Factoid or
	 * similar media. The arguments might look something like this:
	 *
	 * date=1900_01_01, coord=(40 00' 00"N, 75 00' 00"W), zoom=0.0001, world=Earth___Planet_Earth
	 *
	 * Any aspect that appears to be not parsable is simply ignored.
	 */
	public DisplayPositionAction(List<String> args){
		for(String arg: args){
			try {
				// A missing "=" throws at parts[1], and that argument is skipped. Anything after a
				// second "=" is lost. endsWith also accepts keys with a prefix.
				String[] parts = arg.split("=");
				if(parts[0].endsWith("world")){
					String w = parts[1].trim();
					// The triple underscore must be replaced first. "Earth___Planet_Earth" becomes
					// "Earth - Planet Earth".
					w = w.replace("___", " - ").replace('_', ' ');
					this.setWorldName(w);
				}
				else if(parts[0].endsWith("planet")){
					// The planet argument is ignored.
				}
				else if(parts[0].endsWith("coord")){
					String c = parts[1].trim().toUpperCase();
					// The text is upper-cased first so lowercase hemisphere letters also become
					// signs.
					c = c.replace(' ', '+').replace('N', '+').replace('S', '-').replace('E','+').replace('W','-');
					this.setGoalCoordinate(Coordinate.fromFactoidFormat(c));
				}
				else if(parts[0].endsWith("date")){
					// "1900_01_01" becomes "1900/01/01". "TODAY" is matched in any letter case.
					parts[1] = parts[1].replace('_', '/');
					if(parts[1].toUpperCase().contains("TODAY")) this.setGoalCalendarDate(CalendarDate.NOW);
					else this.setGoalCalendarDate(CalendarDate.fromString2(parts[1].trim()));
				}
				else if(parts[0].endsWith("zoom")){
					double goalzoom;
					// Infinite, non-positive or larger values fall back to 0.0004.
					if(parts[1].contains("Infinity")) goalzoom = 0.0004;
					else goalzoom = Double.parseDouble(parts[1].trim());
					if(goalzoom <= 0.0 || goalzoom > 0.0004) goalzoom = 0.0004;
					// Raised to DisplayPosition's lowest zoom so that setZoom will not throw
					// later.
					if(goalzoom < 0.000000004) goalzoom = 0.000000004;
					if(goalzoom > 0.003926990816987242) goalzoom = 0.003926990816987242;
					this.setGoalZoom(goalzoom);
				}
			}
			catch(Exception e){ System.out.println("Can not process an input argument:" + arg); }
		}
	}

	/**
	 * Creates an action to move to the given location.
	 *
	 * @param c the coordinate the display position is moving onto next.
	 */
	public DisplayPositionAction(Coordinate c){
		this.setGoalCoordinate(c);
	}


	/**
	 * Creates an action to move to the given location with the given zoom level.
	 *
	 * @param c the coordinate (location) the display position is moving onto next.
	 * @param zoom the zoom level the display point has to reach.
	 */
	public DisplayPositionAction(Coordinate c, double zoom){
		this.setGoalCoordinate(c);
		this.setGoalZoom(zoom);
	}


	/**
	 * Creates an action to move to the given date.
	 *
	 * @param d the date the display position is moving onto next.
	 */
	public DisplayPositionAction(CalendarDate d){
		this.setGoalCalendarDate(d);
	}

	/**
	 * Creates an action to move to the given date and location.
	 *
	 * @param d the date the display position is moving onto next.
	 * @param c the coordinate the display position is moving onto next.
	 */
	public DisplayPositionAction(CalendarDate d, Coordinate c){
		this.setGoalCalendarDate(d);
		this.setGoalCoordinate(c);
	}

	/**
	 * Creates an action to move to the given date, location and zoom level.
	 *
	 * @param d the date the display position is moving onto next.
	 * @param c the coordinate the display position is moving onto next.
	 * @param zoom the zoom level the display position is moving onto next.
	 */
	public DisplayPositionAction(CalendarDate d, Coordinate c, double zoom){
		this.setGoalCalendarDate(d);
		this.setGoalCoordinate(c);
		this.setGoalZoom(zoom);
	}

	/**
	 * Creates a new action that will move the map to the given CymeTix state object.
	 * The zoom level will be automatically figured out by the state object.
	 *
	 * @param s the state object whose location and date will be the goal coordinate
	 *    	    to move to.
	 */
	public DisplayPositionAction(State s){
		this.setGoalCoordinate(s.coordinate());
		this.setGoalCalendarDate(s.date());
		// Needs a running application frame. Its current display position caps the goal zoom.
		this.setGoalZoom(s.type(), ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition());
	}


	/**
	 * Creates a new display position action that is a copy from the base action that is given
	 * to this constructor.
	 */
	public DisplayPositionAction(DisplayPositionAction other){
		// Copying through the setters resets the flags of the goals that are set. Step count and
		// showAction start fresh, so a copy animates again from the start.
		if(other.getGoalCoordinate() != null) this.setGoalCoordinate(other.getGoalCoordinate());
		if(other.getGoalCalendarDate() != null) this.setGoalCalendarDate(other.getGoalCalendarDate());
		this.setGoalZoom(other.getGoalZoom());
		this.actionName = other.actionName;
		this.actionMessage = other.actionMessage;
		this.worldName = other.worldName;
	}


	/**
	 * Generates a DisplayPositionAction from a URL query as used in CymeTix links.
	 * The query string might look like this:
	 *
	 * #1900/01/01&40.0,-75.0&zoom=5
	 *
	 * @param urlQuery the URL query string as the <i>#when&where&zoom</i> as seen above.
	 * @return a new DisplayPositionAction based on the information given.
	 */
	public static DisplayPositionAction fromURLQuery(String urlQuery){
		if(urlQuery == null) return null;

		// Let's remove the leading #. We don't need that.
		if(urlQuery.startsWith("#")) urlQuery = urlQuery.substring(1);

		// Let's divide by an ampersand first
		String[] args = urlQuery.split("&");

		// Expects exactly "date&coord&zoom=N". Missing parts or a bad number throw here and are
		// not caught. "zoom=5" gives 2π/8192 ≈ 7.67e-4 radians per pixel.
		CalendarDate date = CalendarDate.fromString2(args[0].trim());
		Coordinate coord = Coordinate.fromFactoidFormat("(" + args[1].trim() + ")");
		double zoom = DisplayPosition.getZoomFromTileZoomLevel(Integer.parseInt(args[2].substring("zoom=".length()).trim()));

		return new DisplayPositionAction(date, coord, zoom);
	}

	/**
	 * Moves the given display position one step towards this action's goals.
	 *
	 * @param dp the display position to move.
	 * @param percentage the fraction of the remaining distance to cover in this step.
	 */
	public void calculateOneStep(DisplayPosition dp, float percentage){
		Coordinate coord = (Coordinate)dp.getLocation().clone();
		CalendarDate date = dp.getCalendarDate();
		double zoom = dp.getZoom();

		if(this.goalCoordinate != null){
			// At 0.35 of the remaining distance per step, a gap of 1 radian falls below the 0.01
			// snap distance after 11 steps (0.65^11 ≈ 0.0088).
			coord = new Coordinate(dp.getLocation(), this.goalCoordinate, percentage);
			if(Projection.Equirectangular.getDistanceAsRadians(goalCoordinate, coord) < 0.01){
				this.atGoalCoordinate = true;
				coord.latitude = this.goalCoordinate.latitude;
				coord.longitude = this.goalCoordinate.longitude;
			}
		}

		if(this.goalCalendarDate != null){
			// The date jumps to its goal in a single step.
			this.atGoalCalendarDate = true;
			date = goalCalendarDate;
		}

		if(this.goalZoom != 0.0){
			// Each step halves the zoom gap. A gap of 0.0008 falls under 1e-7 after 13 steps, and
			// a fraction above 0.8 snaps at once.
			if(percentage > 0.8 || Math.abs(this.goalZoom - zoom) < 0.0000001){
				this.atGoalZoom = true;
				zoom = this.goalZoom;
			}
			else zoom = ((this.goalZoom + zoom) / 2.0);
		}

		if(goalZoom > 0.003926990816987242) goalZoom = 0.003926990816987242;
		try {
			// If the zoom is rejected, the step is retried at the maximum zoom. The first call may
			// already have moved the location and date.
			dp.setLocation4D(coord, date, zoom);
		}
		catch(Exception e){
			dp.setLocation4D(coord, date, 0.003926990816987242);
		}
		this.stepsTakenSoFar++;
	}

	/**
	 * Method returns if the display position has reached the goal or not yet.
	 *
	 * @return true if this display position has reached its goal or more than 100 steps
	 *         have been taken. Otherwise false.
	 */
	public boolean isAtGoal(){
		// The step cap ends the loop even when a goal is never reached.
		if(this.stepsTakenSoFar > 100) return true;
		return(this.atGoalCoordinate & this.atGoalCalendarDate & this.atGoalZoom);
	}

	/**
	 * Getter for goalCoordinate.
	 * @return the goalCoordinate
	 */
	public Coordinate getGoalCoordinate() {
		return goalCoordinate;
	}

	/**
	 * Setter for goalCoordinate. {@link Coordinate#NOWHERE} clears the goal.
	 * @param goalCoordinate the goalCoordinate to set
	 */
	public void setGoalCoordinate(Coordinate goalCoordinate) {
		if(goalCoordinate == Coordinate.NOWHERE){
			this.goalCoordinate = null;
			this.atGoalCoordinate = true;
		}
		else {
			this.goalCoordinate = goalCoordinate;
			this.atGoalCoordinate = false;
		}

	}


	/**
	 * {@return the goalCalendarDate}.
	 */
	public CalendarDate getGoalCalendarDate() {
		return goalCalendarDate;
	}


	/**
	 * Sets a new value for the goal calendar date that the action performer will have
	 * to reach in order to perform the action.
	 *
	 * @param goalCalendarDate the calendar date to be reached next.
	 */
	public void setGoalCalendarDate(CalendarDate goalCalendarDate) {
		this.goalCalendarDate = goalCalendarDate;
		this.atGoalCalendarDate = false;
	}

	/**
	 * {@return the goalZoom in radians per pixel unit}.
	 */
	public double getGoalZoom() {
		return goalZoom;
	}

	/**
	 * Sets a new value for the zoom level to be reached by this action's performer.
	 * A value of zero means no zoom goal.
	 * @param goalZoom the goalZoom to set
	 */
	public void setGoalZoom(double goalZoom) {
		if(goalZoom > 0.003926990816987242) goalZoom = 0.003926990816987242;
		// Values above the maximum are clamped before the negative check. Zero clears the zoom
		// goal.
		if(goalZoom < 0.0) throw new IllegalArgumentException("The goal zoom level can not be negative.");
		if(goalZoom == 0.0){
			this.goalZoom = 0.0;
			this.atGoalZoom = true;
		}
		else {
			this.goalZoom = goalZoom;
			this.atGoalZoom = false;
		}
	}

	/**
	 * Sets the goal zoom based on the object type we want to visit now, so that objects of that
	 * type are within their renderer's zoom threshold. Nations and cities leave the zoom unchanged.
	 * 
	 * @param t that represents the state we want to reach next.
	 * @param dp that represents the current position in our world.
	 */
	public void setGoalZoom(RRObjectType t, DisplayPosition dp){
		// The check is by identity. For these types any earlier zoom goal is kept.
		if(t == Nation.TYPE || t == City.TYPE) return; 
		else {
			// Smaller radians per pixel means closer in, so the minimum never zooms out from the
			// current view.
			this.goalZoom = Math.min(t.renderer().getZoomThreshold() * 0.80, dp.getZoom());
			this.atGoalZoom = false;
		}
	}


	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}


	public String getActionMessage() {
		return actionMessage;
	}


	public void setActionMessage(String actionMessage) {
		this.actionMessage = actionMessage;
	}


	public boolean isShowAction() {
		return showAction;
	}


	public void setShowAction(boolean showAction) {
		this.showAction = showAction;
	}


	/**
	 * {@return the name of the world that this action should provide}.
	 */
	public String getWorldName() {
		return worldName;
	}


	/**
	 * Sets the name of the world that this action should provide.
	 * @param worldName to be displayed.
	 */
	public void setWorldName(String worldName) {
		this.worldName = worldName;
	}

}
