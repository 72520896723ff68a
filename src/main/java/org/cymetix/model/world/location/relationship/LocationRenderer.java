package org.cymetix.model.world.location.relationship;

import java.awt.Color;
import java.awt.Point;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.ThresholdParameter;

/**
 * The renderer for a location.
 */
public class LocationRenderer extends DataRenderer {
    
    /**
     * Default threshold, used by the no-argument constructor and by field initialisers before any
     * constructor runs.
     */
    private double zoomThreshold = 0.0010471975511965976;
    /**
     * Icon scale steps relative to zoomThreshold: above 0.4× draws at 0.3, above 0.2× at 0.6,
     * above 0.05× at 0.8, and below 0.05× at full size.
     */
    private ThresholdParameter<Float> scale =
            new ThresholdParameter<Float>()
            .above(zoomThreshold * 0.4 ).valueIS(0.3f)
            .above(zoomThreshold * 0.2 ).valueIS(0.6f)
            .above(zoomThreshold * 0.05).valueIS(0.8f)
            .below(zoomThreshold * 0.05).valueIS(1.0f);

    private boolean showIcon          = true;  // show icon for location, or never show if this is false
    private boolean showLabel         = false; // whether or not to show label for this-type object at all, or as defined by labelAppearsZoom
    private boolean labelAppearsBig   = false; // should usually be true for moving towns/countries/etc than stay fixed much smaller, e.g., interesting venues; use to control starred or selected objects independently
    private int     labelProminenceFactor= 1;  // should be set >1 for special objects that should be considered very prominent

    private double labelAppearsZoom          = zoomThreshold * 50;// todo move into CulturalRenderer.... // 50 is an example!
    private double labelNoLongerAppearsZoom  = zoomThreshold / 1000;// todo move into CulturalRenderer.... // /1000 is an example

    /**
     * The field initialisers used the default threshold, so the label zooms and the scale steps
     * are rebuilt here from the given one.
     */
    public LocationRenderer(double zoomThreshold) {
        this.zoomThreshold = zoomThreshold;
        this.labelAppearsZoom = zoomThreshold * 50;// todo move into CulturalRenderer.... // 50 is an example!
        this.labelNoLongerAppearsZoom = zoomThreshold / 1000;// todo move into CulturalRenderer.... // /1000 is an example
        
        rebuildScale();
    }
    
    public LocationRenderer() {}
    
    private void rebuildScale() {
        this.scale =
            new ThresholdParameter<Float>()
            .above(zoomThreshold * 0.4 ).valueIS(0.3f)
            .above(zoomThreshold * 0.2 ).valueIS(0.6f)
            .above(zoomThreshold * 0.05).valueIS(0.8f)
            .below(zoomThreshold * 0.05).valueIS(1.0f);
    }
    
    /**
     * 
     * @param zoomThreshold at what zoom level should this renderer be used
     * @param showLabel whether or not the label for this-type object should ever display
     * @param labelAppearsAtFactorOfZoomThreshold at what fraction of zoom level specified by zoomThreshold, should the label appear (as a scaling of zoomThreshold). E.g., 5 would mean labels appear at 5 times the zoom that points do.
     * @param labelAppearsBig whether the label should be larger-than-normal, e.g., for starred objects
     */
    public LocationRenderer(double zoomThreshold, boolean showLabel, double labelAppearsAtFactorOfZoomThreshold, boolean labelAppearsBig) {
        this.zoomThreshold = zoomThreshold;
        
        this.showLabel = showLabel;
        this.labelAppearsBig = labelAppearsBig;
        
        // Label appears at a multiple of the threshold. For example, factor 5 with threshold 0.001
        // gives 0.005.
        this.labelAppearsZoom = zoomThreshold * labelAppearsAtFactorOfZoomThreshold;
        this.labelNoLongerAppearsZoom = zoomThreshold / 1000;
        rebuildScale();
    }
    
    /** Creates a new instance of LocationRenderer
    * @param zoomBecomesVisible tile zoom level at which to show this location
    * @param zoomWhenLabelAppears tile zoom level at which to show this location's label (if known)
     */
    public LocationRenderer(int zoomBecomesVisible, int zoomWhenLabelAppears) {
        // Tile zoom levels are converted to zoom values. The label stops showing at tile level 30.
        zoomThreshold = DisplayPosition.getZoomFromTileZoomLevel(zoomBecomesVisible);
        rebuildScale();
        
        this.showLabel = true;
        this.labelAppearsBig = false; //default to normal font
        
        this.labelAppearsZoom         = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelAppears);
        this.labelNoLongerAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(30);
    }
    
    /** Creates a new instance of LocationRenderer
    * @param zoomBecomesVisible tile zoom level at which to show this location
    * @param zoomWhenLabelAppears tile zoom level at which to show this location's label (if known)
    * @param labelAppearsBig whether this label is somehow emphasized (e.g., selected or starred item)
     */
    public LocationRenderer(int zoomBecomesVisible, int zoomWhenLabelAppears, boolean labelAppearsBig) {
        zoomThreshold = DisplayPosition.getZoomFromTileZoomLevel(zoomBecomesVisible);
        rebuildScale();
        
        this.showLabel = true;
        this.labelAppearsBig = labelAppearsBig;
        
        this.labelAppearsZoom         = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelAppears);
        this.labelNoLongerAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(30);
    }
    
    /** Creates a new instance of LocationRenderer
    * @param zoomBecomesVisible tile zoom level at which to show this location
    * @param zoomWhenLabelAppears tile zoom level at which to show this location's label (if known)
    * @param zoomWhenLabelNoLongerAppears tile zoom level beyond which this location's label is no longer shown
    * @param labelAppearsBig whether this label is somehow emphasized (e.g., selected or starred item)
     */
    public LocationRenderer(int zoomBecomesVisible, int zoomWhenLabelAppears, int zoomWhenLabelNoLongerAppears, boolean labelAppearsBig) {
        zoomThreshold = DisplayPosition.getZoomFromTileZoomLevel(zoomBecomesVisible);
        rebuildScale();
        
        this.showLabel = true;
        this.labelAppearsBig = labelAppearsBig;
        
        this.labelAppearsZoom         = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelAppears);
        this.labelNoLongerAppearsZoom = DisplayPosition.getZoomFromTileZoomLevel(zoomWhenLabelNoLongerAppears);
    }

    @Override
    public void render(RRObject o, boolean isSelected, MapGraphics map) {
        // Zoom values above the threshold skip the object entirely: no icon, events or label.
        if (map.dp.getZoom() > zoomThreshold)
            return;
        
        Point p = this.getObjectCenter(o, map);
        if (showIcon) {
            // The subtype icon is preferred when one exists. Otherwise the type icon is used.
            if (o.subtype() != null && o.subtype().icon() != null)
                renderSimpleIcon(o.subtype(), p, map.g, isSelected, scale.get(map.dp.getZoom()), alpha100);
            else
                renderSimpleIcon(o.type(), p, map.g, isSelected, scale.get(map.dp.getZoom()), alpha100);
        }
        
        if (this.existRelevantEvents(o, map.getDate(), 1.1))
            renderEvents(o, map);

        if (this.showLabel && map.la != null && RenderPolicy.isNameShownByPolicy(map.dp.getZoom(), labelAppearsZoom, labelNoLongerAppearsZoom, isSelected) && ! o.name().isAnonymousForDisplay()) {
            // The label stays faded until zoom drops below a twentieth of labelAppearsZoom. For
            // example, 0.05 fades it above 0.0025.
            boolean isFaded = map.dp.getZoom() > labelAppearsZoom / 20;
            
            int factoidCount = o.timeline().countOfHighFidelityStates();
            
            // objects with more high-fidelity states, and prominent objects, get a higher label priority
            int priority = (1 + factoidCount) * ((this.labelProminenceFactor > 1) ? this.labelProminenceFactor * 1000 : 1);
            
            map.la.add(o.name(), p.x, p.y, labelAppearsBig ? NAMEFONTBIG : NAMEFONT, labelAppearsBig ? Color.RED.darker() : NAMECOLOR, isFaded, priority);
        }
    }

    @Override
    public boolean isVisible(RRObject o, MapGraphics map) {
        // Visibility uses the object's coordinate on the map's date, so a moving object can enter
        // and leave view over time.
        return map.getCoordinateSpaceBounds().contains(o.stateOn(map.getDate()).coordinate());
    }

    @Override
    public boolean isWithin(Coordinate click, RRObject o, CalendarDate date) {
        if (click != null && o != null ) {
            Coordinate location_center = o.stateOn(date).coordinate();
	
            // NOWHERE is compared by identity. A missing position never counts as a hit.
            if (location_center == Coordinate.NOWHERE)
                // location undefined for this object, even though known to exist in some sense
                // location could be known for only some parts of the life cycle
                return false;
            
            // within the click's uncertainty radius around the location
            if (Projection.Equirectangular.getDistanceAsRadians(location_center, click) <= click.uncertainty) {
                return true;
            }
            else {
                return false;
            }
        }
        
        // A null click or object throws rather than answering false.
        throw new NullPointerException();
    }
    
    @Override
    public double getZoomThreshold() {
        return this.zoomThreshold;
    }
    
    public LocationRenderer showLabel(boolean b) { this.showLabel = b; return this; } //TODO replace with convention on # of features that define a feature-sized object (or overall popularity?)
    public LocationRenderer showIcon(boolean b) { this.showIcon = b; return this; }
    public LocationRenderer labelAppearsBig(boolean b) { this.labelAppearsBig = b; return this; }
    /**
     * Values of 1 or less leave label priority unscaled.
     */
    public LocationRenderer labelProminenceFactor(int i) { this.labelProminenceFactor = i; return this; } // if > 1 it will apply
}
