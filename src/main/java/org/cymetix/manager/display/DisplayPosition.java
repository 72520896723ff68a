package org.cymetix.manager.display;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.world.planet.PlanetMap;

/**
 * This class represents a position in the geographical world that is currently
 * viewed by the CymeTix user. Every instance of this class represents a
 * tuple of "Latitude", "Longitude", "Date", and zoom "level".
 */
public class DisplayPosition {

	// This semaphore acts like a mutex that allows for only one event notification at one time. Once an
	// event notification has started, there is no reason for an other one to follow immediately afterward, which is
	// why if a notify event is under way, there will not be another one for a little while.
	private Semaphore semaphore					= new Semaphore(1);

	private PlanetMap planet			= PlanetMap.EARTH;
	private double		latitude		= 0.6806784082777885; // = 39 degrees;
	private double		longitude		= -1.3089969389957472; // = -75 degrees;
	private CalendarDate.Fixed		date	= CalendarDate.NOW;
	private double		zoom			= 8.726646259971648E-4; // = 0.05 degrees per pixel;

	/**
	 * Creates a new display point at 39 degrees north, 75 degrees west on the current
	 * date with a reasonably large zoom factor.
	 */
	public DisplayPosition(){
	}

	/**
	 * Creates a new point on the display based on the given coordinate,
	 * date and zoom level.
	 *
	 * @param newCoord the location of the new point.
	 * @param newDate the date of the new point.
	 * @param zoom the zoom level of the display.
	 */
	public DisplayPosition(Coordinate newCoord, CalendarDate newDate, double zoom){
		// An invalid zoom makes this constructor throw. An out-of-range latitude or longitude
		// leaves the default in place.
		this.setLocation4D(newCoord, newDate, zoom);
	}

	/**
	 * {@return the latitude of this point on the Earth's surface as radian.}
	 */
	public synchronized double getLatitude() {
		return latitude;
	}

	/**
	 * {@return the longitude of this point on the Earth's surface as radian.}
	 */
	public synchronized double getLongitude() {
		return longitude;
	}

	/**
	 * {@return this point as a {@link Coordinate}}.
	 */
	public synchronized Coordinate getLocation(){
		return new Coordinate(this.latitude, this.longitude);
	}

	/**
	 * {@return this point's calendar date.}
	 */
	public synchronized CalendarDate.Fixed getCalendarDate(){
		return this.date;
	}

	/**
	 * Returns this point's zoom level in unit of "radians per pixel".
	 *
	 * @return this point's zoom level.
	 */
	public synchronized double getZoom(){
		return this.zoom;
	}

	/**
	 * Returns the zoom as a tile zoom level.
	 *
	 * @return the tile zoom level of this point's zoom.
	 */
	public synchronized int getZoomAsTileZoomLevel(){
		return getZoomAsTileZoomLevel(this.zoom);
	}

	/**
	 * This works only for the currently used tile dimension (256 x 256 pixels).
	 *
	 * @param zoomInRadiansPerPixel the zoom in radians per pixel.
	 * @return the matching tile zoom level.
	 */
	public static int getZoomAsTileZoomLevel(double zoomInRadiansPerPixel){
		// Let's first get the surrounding world's width in pixels as a floating-point number from the zoom level.
		// Earth's circumference is Pi x 2, and on the world map, the equator is represented as a straight
		// horizontal line on screen. That is why we can get the number of pixels from the circumference using
		// the current zoom factor.
		double w_1tile = 256.0;
		// Whole-world width in pixels is 2π divided by radians per pixel. With the default zoom of
		// 0.05 degrees per pixel this is 7200 pixels, or 28.125 tiles.
		double w_inPixels = (Math.PI * 2) / zoomInRadiansPerPixel;
		double w_inTiles = w_inPixels / w_1tile;

		// Now we can conclude from the width the image tile's zoom level. (width = 256*2^level)
		// (2^z) = (w / 256)
		// z = log[2](w / 256) = log(w/256) / log(2);
		double z_exact = Math.log(w_inTiles) / Math.log(2);
		// Rounding down picks the deepest level whose world is not wider than the current one.
		// 28.125 tiles gives log2 = 4.81, so level 4. The setZoom bounds give levels 22 (4e-9)
		// down to 2 (1600 pixels, 6.25 tiles).
		return (int)Math.floor(z_exact);
	}



	/**
	 * This works only for the currently used tile dimension (256 x 256 pixels).
	 *
	 * @param zoomForTiles the tile zoom level.
	 * @return the matching zoom in radians per pixel.
	 */
	public static double getZoomFromTileZoomLevel(int zoomForTiles){
		// Inverse of getZoomAsTileZoomLevel. Level 4 gives 16 tiles, 4096 pixels and 2π/4096 ≈
		// 0.001534 radians per pixel.
		double w_inTiles = Math.pow(2.0, zoomForTiles);
		double w_1tile = 256.0;
		double w_inPixels = w_inTiles * w_1tile;
		return (Math.PI * 2) / w_inPixels;
	}


	/**
	 * Sets the latitude for this display point.
	 *
	 * @param newLatitude the new latitude for this point.
	 */
	public synchronized void setLatitude(double newLatitude){
		// Setting the same value fires no event. An out-of-range latitude is ignored without an
		// exception, and the old value stays.
		if(newLatitude == this.latitude) return;
		if(newLatitude < (-Math.PI/2)) return;
		if(newLatitude > ( Math.PI/2)) return;
		this.latitude = newLatitude;
		// The semaphore is not reentrant. While a composite setter or a background animation holds
		// the permit, this notification is skipped and the holder notifies instead.
		if(semaphore.tryAcquire()){
			try { this.fireChangeListeners(); }
			finally { semaphore.release(); }
		}
	}

	/**
	 * Sets the longitude for this display point.
	 *
	 * @param newLongitude the new longitude for this point.
	 */
	public synchronized void setLongitude(double newLongitude){
		if(newLongitude == this.longitude) return;
		if(newLongitude < (-Math.PI)) return;
		if(newLongitude > ( Math.PI)) return;
		this.longitude = newLongitude;
		if(semaphore.tryAcquire()){
			try { this.fireChangeListeners(); }
			finally { semaphore.release(); }
		}
	}

	/**
	 * Sets the date for this display point.
	 *
	 * @param newDate the new date for this point.
	 */
	public synchronized void setCalendarDate(CalendarDate newDate){
		if(newDate.equals(this.date)) return;
		// The date is stored as a fixed date. A null date throws at the equality check.
		this.date = newDate.toFixedDate();
		if(semaphore.tryAcquire()){
			try { this.fireChangeListeners(); }
			finally { semaphore.release(); }
		}
	}

	/**
	 * Sets both latitude and longitude to the given values at once.
	 *
	 * @param newLatitude the new latitude of this point.
	 * @param newLongitude the new longitude of this point.
	 */
	public synchronized void setLocation(double newLatitude, double newLongitude){
		// Holding the permit while calling the single setters turns their notifications off.
		// Listeners then get one event after both fields have changed, not one per field.
		if(newLatitude == this.latitude  &&
		   newLongitude == this.longitude) return;
		if(semaphore.tryAcquire()){
			try {
				// Each value is range-checked on its own, so a valid longitude is applied even
				// when the latitude is rejected.
				setLongitude(newLongitude);
				setLatitude(newLatitude);
				this.fireChangeListeners();
			}
			finally { semaphore.release(); }
		}
		else {
			setLongitude(newLongitude);
			setLatitude(newLatitude);
		}
	}

	/**
	 * Sets the location for this point.
	 *
	 * @param newCoord the new location for this point.
	 */
	public synchronized void setLocation(Coordinate newCoord){
		if(newCoord.latitude  == this.latitude  &&
		   newCoord.longitude == this.longitude) return;
		if(semaphore.tryAcquire()){
			try {
				setLongitude(newCoord.longitude);
				setLatitude(newCoord.latitude);
				this.fireChangeListeners();
			}
			finally { semaphore.release(); }
		}
		else {
			setLongitude(newCoord.longitude);
			setLatitude(newCoord.latitude);
		}
	}

	/**
	 * Sets both latitude and longitude to the given values at once and sets the zoom level to the given value
	 * at the same time. This method can also be used if you do not want to change one of the values. Just
	 * pass the currently set (but unchanged) value in the currently set position in the parameter list.
	 *
	 * @param newLatitude the new latitude of this point.
	 * @param newLongitude the new longitude of this point.
	 * @param zoom the new zoom level of this point.
	 */
	public synchronized void setLocation(double newLatitude, double newLongitude, double zoom){
		// If setZoom throws, latitude and longitude have already changed. The finally block still
		// returns the permit, but no event is fired.
		if(newLatitude == this.latitude  &&
		   newLongitude == this.longitude  &&
		   zoom == this.zoom) return;
		if(semaphore.tryAcquire()){
			try {
				setLongitude(newLongitude);
				setLatitude(newLatitude);
				setZoom(zoom);
				this.fireChangeListeners();
			}
			finally { semaphore.release(); }
		}
		else {
			setLongitude(newLongitude);
			setLatitude(newLatitude);
			setZoom(zoom);
		}
	}

	/**
	 * Sets this point's location and date at the same time. The zoom level will not be changed.
	 *
	 * @param newCoord the new coordinate for this point.
	 * @param newDate the new calendar date for this point.
	 */
	public synchronized void setLocation4D(Coordinate newCoord, CalendarDate newDate){
		if(newCoord.latitude  == this.latitude  &&
		   newCoord.longitude == this.longitude &&
		   newDate.equals(this.date)) return;
		if(semaphore.tryAcquire()){
			try {
				setLongitude(newCoord.longitude);
				setLatitude(newCoord.latitude);
				setCalendarDate(newDate);
				this.fireChangeListeners();
			}
			finally { semaphore.release(); }
		}
		else {
			setLongitude(newCoord.longitude);
			setLatitude(newCoord.latitude);
			setCalendarDate(newDate);
		}
	}

	/**
	 * Sets location, date and zoom level at once.
	 *
	 * @param newCoord the new location of the point.
	 * @param newDate the date of the point.
	 * @param zoom the zoom level of the point.
	 */
	public synchronized void setLocation4D(Coordinate newCoord, CalendarDate newDate, double zoom){
		if(newCoord.latitude  == this.latitude   &&
		   newCoord.longitude == this.longitude  &&
		   newDate.equals(this.date) &&
		   zoom == this.zoom) return;
		if(semaphore.tryAcquire()){
			try {
				setLongitude(newCoord.longitude);
				setLatitude(newCoord.latitude);
				setCalendarDate(newDate);
				setZoom(zoom);
				this.fireChangeListeners();
			}
			finally { semaphore.release(); }
		}
		else {
			setLongitude(newCoord.longitude);
			setLatitude(newCoord.latitude);
			setCalendarDate(newDate);
			setZoom(zoom);
		}
	}

	/**
	 * Sets the zoom level of this point. Acceptable values for the zoom level are from
	 * 0.000000004 to 0.003926990816987242 radians per pixel.
	 *
	 * @param radiansperpixel the new zoom level of this point.
	 * @throws IllegalArgumentException if the zoom level is not between the acceptable bounds.
	 */
	public synchronized void setZoom(double radiansperpixel){
		if(this.zoom == radiansperpixel) return;
		// At the upper bound 2π/zoom is 1600 pixels for the whole world. Values outside the range
		// throw, unlike latitude and longitude, which are silently ignored.
		if(radiansperpixel < 0.000000004d || radiansperpixel > 0.003926990816987242d)
			throw new IllegalArgumentException("Invalid zoom level: " + radiansperpixel);
		this.zoom = radiansperpixel;
		if(semaphore.tryAcquire()){
			try { this.fireChangeListeners(); }
			finally { semaphore.release(); }
		}
	}


	/**
	 * Tells how many pixels there will be per meter in x direction at the current latitude.
	 *
	 * @return Number of pixels per meter in the x direction.
	 */
	public double getXDirectionPixelsPerMeter(){
		return Projection.Equirectangular.getXDirectionPixelsPerMeter(latitude, zoom);
	}

	/**
	 * Tells how many pixels there will be per meter in y direction at the current latitude.
	 *
	 * @return Number of pixels per meter in the y direction.
	 */
	public double getYDirectionPixelsPerMeter(){
		return Projection.Equirectangular.getYDirectionPixelsPerMeter(latitude, zoom);
	}


	/**
	 * Adds a new action to this display position. If <i>isBackground</i> is true, the action is
	 * animated step by step in a background thread. Otherwise its goals are applied at once.
	 *
	 * @param action the action to apply.
	 * @param isBackground <i>true</i> if the action is to be animated in the background.
	 */
	public synchronized void addAction(DisplayPositionAction action, boolean isBackground){
		if(isBackground){
			this.addAction(action);
		}
		else {
			// A goal zoom of zero means no zoom goal. The widest matching setter is chosen so that
			// listeners are notified once.
			if(action.getGoalCoordinate() != null && action.getGoalCalendarDate() != null && action.getGoalZoom() != 0){
				this.setLocation4D(action.getGoalCoordinate(), action.getGoalCalendarDate(), action.getGoalZoom());
			}
			else if(action.getGoalCoordinate() != null && action.getGoalCalendarDate() != null){
				this.setLocation4D(action.getGoalCoordinate(), action.getGoalCalendarDate());
			}
			else {
				// Apply whichever goals are set
				if(action.getGoalCoordinate() != null) this.setLocation(action.getGoalCoordinate());
				if(action.getGoalCalendarDate() != null) this.setCalendarDate(action.getGoalCalendarDate());
				if(action.getGoalZoom() != 0) this.setZoom(action.getGoalZoom());
			}
		}
	}

	/**
	 * Animates the given action on this display position in a background thread. A null action is ignored.
	 *
	 * @param action the action to be performed.
	 */
	public synchronized void addAction(DisplayPositionAction action){
		if(action == null) return;
		// The animation runs on a virtual thread, outside this object's lock. Only the permit
		// orders it against other animations.
		Thread.ofVirtual().start(() -> {
			try {
				// This blocks until a running animation gives up the permit. While the permit is
				// held, every setter skips its own notification.
				semaphore.acquire();
				while(true){
					// isAtGoal turns true after 101 steps at the latest. At about 150 ms per step,
					// one animation ends within roughly 15 seconds.
					if(action.isAtGoal()) break;
					// setLocation4D inside this step finds the permit taken, so it fires nothing.
					// The event is sent from the next line on the Swing event thread.
					action.calculateOneStep(this, 0.35f);
					SwingUtilities.invokeLater(()->this.fireChangeListeners());
					waitABit();
					// Stop if another action is waiting to take over
					if(semaphore.hasQueuedThreads()) break;
				}
			}
			catch(Exception e){
				// Any exception ends the animation, and the finally block frees the permit for the
				// next one.
				System.out.println("Exception while trying to move the display position.\n" + e);
				e.printStackTrace();
			}
			finally { semaphore.release(); }
		});
	}

	/**
	 * Nothing ever notifies this private monitor, so the call waits the full 150 ms unless it is
	 * interrupted. An interrupt only shortens the pause.
	 */
	private void waitABit(){
			try {
				Object o = new Object();
				synchronized(o){ o.wait(150L); }
			} catch(InterruptedException e){}
	}

	/**
	 * Stays null until the first listener is added, and fire and remove return at once while it is
	 * null.
	 */
	private List<WeakReference<ChangeListener>> listenerList	= null;

	/**
	 * Adds a new change listener to this display position object. A change listener will
	 * be notified if anything changes on the display position. An example for that is
	 * scrolling to a different location. Listeners are held by weak references and are
	 * dropped once they have been garbage collected; they can also be removed by passing
	 * the listener to {@link DisplayPosition#removeChangeListener(ChangeListener)}.
	 *
	 * @param listener the new listener to be notified, if anything has changed.
	 */
	public synchronized void addChangeListener(ChangeListener listener){
		if(listenerList == null) listenerList = new ArrayList<WeakReference<ChangeListener>>();
		for(WeakReference<ChangeListener> ref: listenerList){
			// The check is by identity, so adding the same listener twice has no effect.
			if(ref.get() == listener) return;
		}
		// Only a weak reference is kept. A caller must hold its own strong reference, or the
		// listener disappears after garbage collection.
		listenerList.add(new WeakReference<ChangeListener>(listener));
	}


	/**
	 * Removes a change listener that has been added with the same parameter to this list of
	 * change listeners.
	 *
	 * @param listener the change listener that might get removed from this list.
	 */
	public synchronized void removeChangeListener(ChangeListener listener){
		if(listenerList == null) return;
		WeakReference<ChangeListener> toBeRemoved = null;
		for(WeakReference<ChangeListener> ref: listenerList){
			if(ref.get() == listener) toBeRemoved = ref;
		}
		if(toBeRemoved != null){
			listenerList.remove(toBeRemoved);
		}
	}

	/**
	 * Fires an event on the registered change listener list, so the change listener can
	 * be notified about the change.
	 */
	private void fireChangeListeners(){
		if(listenerList == null) return;
		ChangeEvent e = new ChangeEvent(this);
		ArrayList<WeakReference<ChangeListener>> toBeRemoved = null;
		// Cleared references are removed only after the loop, because removing inside a for-each
		// loop throws ConcurrentModificationException. A listener that throws has its stack trace
		// printed, and the others are still notified.
		for(WeakReference<ChangeListener> ref: listenerList){
			try {
				ChangeListener listener = ref.get();
				if(listener == null){
					if(toBeRemoved == null) toBeRemoved = new ArrayList<>();
					toBeRemoved.add(ref);
				}
				else {
					try { listener.stateChanged(e); }
					catch(Exception ex){ ex.printStackTrace(); }
				}
			}
			catch(Exception ex){}
		}
		if(toBeRemoved != null){
			for(WeakReference<ChangeListener> ref: toBeRemoved){
				listenerList.remove(ref);
			}
		}
	}


	/**
	 * {@return the planet of this display position.}
	 */
	public synchronized PlanetMap getPlanet(){
		return planet;
	}

	/**
	 * Sets (or switches) the planet.
	 * @param planet to be active from now on.
	 */
	public synchronized void setPlanet(PlanetMap planet){
		// Switching the planet fires no change event.
		this.planet = planet;
	}


	public URL toURL() throws MalformedURLException {
		// The query goes after '#', and fromURLQuery strips that character again.
		return new URL("https://www.mapviewer.example/#" + this.toURLQuery());
}

	public String toURLQuery(){
		return toURLQuery(this.getLocation(), this.getCalendarDate(), this.getZoom());
	}

	public static String toURLQuery(RRObject o){
		try {
			CalendarDate d = o.timeline().getEarliestDateOfRealData();
			Coordinate c = o.stateOn(d).coordinate();
			// Zooms in to 80% of the renderer's threshold so the object gets drawn. Any failure
			// along this chain gives an empty string.
			double z = o.type().renderer().getZoomThreshold()*0.80;
			return toURLQuery(c, d, z);
		}
		catch(Exception e){
			return "";
		}
	}

	public static String toURLQuery(Coordinate c, CalendarDate d, double zoom){
		if(c != null && d != null){
			// Infinite, non-positive or too large zooms become 0.0004 radians per pixel. That is
			// 15708 pixels, or 61.4 tiles, which gives level 5.
			if(zoom == Double.POSITIVE_INFINITY || zoom > 0.01 || zoom <= 0.0) zoom = 0.0004d;
			int zoom_level = getZoomAsTileZoomLevel(zoom);
			String url = "";
			url += d.toString() + "&";
			// Rounds to four decimal places in degrees. The default position gives
			// "<date>&39.0,-75.0&zoom=4", which matches what fromURLQuery reads.
			url += Double.toString(Math.round(Math.toDegrees(c.latitude) *10000d)/10000d) + "," +
				   Double.toString(Math.round(Math.toDegrees(c.longitude)*10000d)/10000d) + "&";
			url += "zoom=" + zoom_level;
			return url;
		} else return "";
	}
}
