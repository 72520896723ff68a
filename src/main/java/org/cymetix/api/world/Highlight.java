package org.cymetix.api.world;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;

/**
 * A user-created highlight (POI)
 */
public class Highlight
{
    public int id = -1;	// Our database ID for this highlight
    public String title;
    public String description;
    public String details;
    public Coordinate coordinate; // Location of highlight
    public CalendarDate date;    // Time of highlight
    public double zoom;   // Zoom level of highlight
    public int year;    // Year of highlight
    public String tags;

    /**
     * Constructs a highlight with the given text, coordinate, and date
     */
    public Highlight(String desc, Coordinate c, CalendarDate d, double zoom, int id, String tags)
    {
        // These defaults are all overwritten below; d must be non-null, because the year is read
        // from it.
        this.coordinate = Coordinate.NOWHERE;
        this.date = CalendarDate.NOW;
        this.id = -1;
        this.year = -1000000;
        this.tags = null;
        description = desc;
        this.id = id;
        this.tags = tags;
        coordinate = c;
        date = d;
        year = d.getYear();
        this.zoom = zoom;
    }

    /**
     * Constructs a Highlight from JSON
     */
    public Highlight(JsonObject json)
    {
        this.coordinate = Coordinate.NOWHERE;
        this.date = CalendarDate.NOW;
        this.id = -1;
        this.year = -1000000;
        this.tags = null;
        // The id key is required; a missing or non-numeric id throws from getInt.
        id = json.getInt("id");
        title = json.getString("title", null);
        description = json.getString("description", "");
        tags = json.getString("tags", "");
        // JSON gives degrees, stored as radians; 90 becomes about 1.5708. A missing latitude or
        // longitude becomes 0.0, not Coordinate.NOWHERE. A non-number value fails the JsonNumber
        // cast.
        coordinate = new Coordinate(
            Optional.ofNullable(json.get("coordinateLatitude"))
                .map(JsonNumber.class::cast)
                .map(JsonNumber::doubleValue)
                .map(v -> Math.toRadians(v))
                .orElse(0.0),
            Optional.ofNullable(json.get("coordinateLongitude"))
                .map(JsonNumber.class::cast)
                .map(JsonNumber::doubleValue)
                .map(v -> Math.toRadians(v))
                .orElse(0.0)
        );
        date = CalendarDate.fromString2(json.getString("date", "1/1/1000"));
        // JSON holds a tile zoom level, defaulting to 6, which DisplayPosition converts to a
        // display zoom.
        zoom = DisplayPosition.getZoomFromTileZoomLevel(json.getInt("zoom", 6));
        year = date.getYear();
        // Missing details and title stay null, while missing description and tags become empty
        // strings.
        details = json.getString("details", null);
    }

    /**
     * Converts the Highlight to a DisplayPositionAction
     */
    public DisplayPositionAction createAction()
    {
        return new DisplayPositionAction(date, coordinate, zoom);
    }
    
	/**
	 * Matches case-insensitively by substring, so "art" matches tags "party". A null or empty tag
	 * matches every highlight.
	 */
	public boolean hasTag(String tag)
	{
		if (tag == null || tag.length()==0)
			return true;

		if (tags == null || tags.length()==0)
			return false;
		
		if (tags.toLowerCase().contains(tag.toLowerCase()))
			return true;
		
		return false;
	}
	
	
	/**
	 * Transient, so Java serialization leaves these image caches out.
	 */
	private transient BufferedImage thumbnailimage = null;
	private transient BufferedImage detailedimage = null;
	
	/**
	 * If the highlight's location image is already downloaded, then it is returned without
	 * intervention.  If the image is not yet downloaded, then the method starts the
	 * download, returns NULL, and installs a listener to receive the image once the download
	 * is completed.
	 * @param imageDownloadListener
	 * @return downloaded image if available, or NULL if the image must be downloaded.
	 */
	public BufferedImage getThumbnailImage(WebSite.DownloadedImageListener imageDownloadListener)
	{
		// While the cache is null, each call asks WebSite again. The listener runs only when a
		// download completes.
		if (thumbnailimage == null)
		{
			thumbnailimage = WebSite.getHighlightThumbnailImage(Directory.getBaselineWorld(), this.id, new WebSite.DownloadedImageListener()
			{
				@Override public void downloadCompleted(int id, BufferedImage updatedimage)
				{
					// Caches before forwarding, so later calls return the image without another
					// request.
					thumbnailimage = updatedimage;
					imageDownloadListener.downloadCompleted(id, thumbnailimage);
				}
			});
		}
		return thumbnailimage;
	}
	
	
	/**
	 * Same caching as the thumbnail, with its own field, so the two images load independently.
	 */
	public BufferedImage getDetailedImage(WebSite.DownloadedImageListener imageDownloadListener)
	{
		if (detailedimage == null)
		{
			detailedimage = WebSite.getHighlightDetailedImage(Directory.getBaselineWorld(), this.id, new WebSite.DownloadedImageListener()
			{
				@Override public void downloadCompleted(int id, BufferedImage updatedimage)
				{
					detailedimage = updatedimage;
					imageDownloadListener.downloadCompleted(id, detailedimage);
				}
			});
		}
		return detailedimage;
	}
	
    
    @Override
    public String toString()
    {
    	return "{description:\"" + description + "\",id:" + id + ",tags:\"" + tags + "\"}";
    }

}
