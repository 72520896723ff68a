/*
 * Draws an army's deployment pattern and occasional weapons-fire marks on the 2D map. configure
 * runs per object and date, setting icon and path colours, the shared ExternalConditions and the
 * isShooting flag. render_underlayer and render_overlayer then read that state, so they depend on
 * configure having run first for the same object. Click testing accepts a click within the click's
 * uncertainty of the object's coordinate.
 */
package org.cymetix.model.organization.military.relationship;

import java.awt.BasicStroke;
import java.awt.Point;
import java.util.Random;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.InferredObjectRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.demography.PersonRenderer;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.FieldHeadquarters;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.structure.FieldFortification;
import org.cymetix.model.world.structure.relationship.WallRenderer;

public class UnitsRenderer extends MovementRenderer implements InferredObjectRenderer {
    
    PersonRenderer personRenderer = new PersonRenderer();
    WallRenderer wallRenderer = new WallRenderer();

    /**
     * Computed during construction through the overridden getZoomThreshold. The value is therefore
     * 1% of twice the parent threshold.
     */
    private final double individualUnitZoomThreshhold = getZoomThreshold() * 0.01;
    private final BasicStroke stroke = new BasicStroke(1);
    private boolean isShooting = false;

    /**
     * One mutable set of conditions is shared by every object this renderer draws. configure and
     * addContext overwrite its type, colour, strength and angle before each render.
     */
    ExternalConditions ec = new ExternalConditions()
        .property("strength", 1000f)
        .property("pathAngle", 0f)
        .property("isShooting", "false");

    @Override
    protected void configure(RRObject o, CalendarDate date) {
        // Reset on each configure, so a shooting flag from one object does not carry over to the
        // next.
        isShooting = false;
        try {
            colorForIcon = null;
            colorForPath = AppearanceAssistant.USE_OBJECT_COLOR;
            scalefactorForIcon = 1;
            transparencyForIcon = alpha100;
            Color color = AppearanceAssistant.determineColor(o, o.stateOn(date),
                    (c) -> {
                        colorForIcon = c;
                        colorForPath = c;
                        scalefactorForIcon = 1.5f;
                        transparencyForIcon = alpha20;
                    },
                    (c, parent) -> {
                        isShooting = existRelevantEvents(parent, date, 1.1);
                        colorForIcon = c;
                        colorForPath = c;
                        scalefactorForIcon = 0.8f;
                    });

            
            // The colour returned by determineColor replaces any icon colour set by the callbacks.
            colorForIcon = color;

            ec
                .type(o.type().shortName())
                .subtype(o.subtype() != null ? o.subtype().shortName() : null)
                .date(o.timeline().getEarliestDateOfRealData())
                .color(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void render_underlayer(RRObject object, Point center, boolean isSelected, MapGraphics map) {
        // Deployments are drawn only when the zoom value is at or below the individual-unit
        // threshold.
        if (map.dp.getZoom() > individualUnitZoomThreshhold) return;
        try {
            UnitsData d = object.stateOn(map.getDate()).relationship(UnitsData.class);
            // Uses the object's own deployment when it has one, otherwise the catalogue default
            // for the current conditions.
            Pattern3D deployment = d != null && d.deployment() != null
                    ? d.deployment()
                    : AssetCatalog.getDefault(ec).orElse(null);
            addContext(ec, d, object, map.getDate())
                    .property("isShooting",  Boolean.toString(isShooting));
            Pattern3DRenderer.render(getObjectCenter(object, map), deployment, isSelected, Renderer.RenderedStyle.NORMAL, ec, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void render_overlayer(RRObject object, Point center, boolean isSelected, MapGraphics map) {
        if (isShooting) renderWeaponsFire(object.type(), center, map);
    }

    @Override
    public void renderInferredObject(RRObjectType type, RRObjectSubType subtype, Location location, double angle, boolean isSelected, Random random, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }
    
    @Override
    public void renderInferredObject(RRObjectType type, RRObjectSubType subtype, Point point, double angle, boolean isSelected, Random random, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }
    
    @Override
    public boolean isWithin(Coordinate click, RRObject object, CalendarDate date) {
        // Null arguments raise NullPointerException rather than returning false.
        if (click == null || object == null || date == null) throw new NullPointerException();

        Coordinate location_center = object.stateOn(date).coordinate();
        // Objects at NOWHERE can never be hit.
        if (location_center == Coordinate.NOWHERE) return false;
        // The equirectangular distance in radians is compared directly with the click's
        // uncertainty.
        if (Projection.Equirectangular.getDistanceAsRadians(location_center, click) <= click.uncertainty) 
            return true;
                
        try {
            UnitsData data = object.stateOn(date).relationship(UnitsData.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }

    @Override
    public AnonymousObjectData isWithinAnonymousObject(Coordinate click, RRObject object, DisplayPosition dp) {
        if (click == null || object == null || dp == null) return null;
        // Returns null above 4% of the zoom threshold, which is four times the underlayer cut-off.
        if (dp.getZoom() > getZoomThreshold() * 0.04) return null;
        
        try {
            UnitsData data = object.stateOn(dp.getCalendarDate()).relationship(UnitsData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
         
        return null;
    }

    /**
     * When there is no units record, strength defaults to 1000. Otherwise it is the record's total
     * object count. The same conditions object is returned for chaining.
     */
    static public ExternalConditions addContext(ExternalConditions ec, UnitsData d, RRObject object, CalendarDate date) {
        long strength = d == null ? 1000 : d.getCountOfObjects();
        ec
            .property("strength", strength)
            .property("pathAngle", (float)getObjectDirection(object, date));
        return ec;
    }

    private void renderWeaponsFire(RRObjectType type, Point p, MapGraphics map) {
    
        // Nothing is drawn or annotated without an animation annotator.
        if (map.aa == null) return;        
        
        if (type == FieldHeadquarters.TYPE || type == FieldFortification.TYPE) 
            return;
        
        // Marks are drawn on only about 2% of calls, giving flickering fire across frames.
        if (Math.random() < 0.02) {
            
            java.awt.Color c = map.g.getColor();
            // The radius scales inversely with zoom. For example, a zoom of 1e-6 gives (40 / 1e6)
            // / 1e-6 = 40 pixels.
            final int radius = (int)((40 / 1000000.0) / map.dp.getZoom());
                
            // Archers draw 20 one-pixel marks within ±0.25 of the radius around the point, plus a
            // small black dot above it.
            if (type == Archer.TYPE) {
                map.g.setComposite(alpha100);
                map.g.setColor(java.awt.Color.BLACK);
                
                final int shots = 20;
                for (int i = 0; i < shots; ++i) {
                     
                    int dx = (int)((Math.random() - 0.5) * 0.5 * radius);
                    int dy = (int)((Math.random() - 0.5) * 0.5 * radius);                    
                    map.g.drawRect(p.x + dx, p.y + dy, 1, 1);
                }
                    
                map.g.fillOval(p.x, p.y - 5, 3, 3);
                
            } else {
                
                // Other types draw smoke only after 1450: three grey puffs spread ±1.5 radius
                // across and ±0.75 radius down, plus a red flash.
                if (map.getDate().after(1450)) {
                    map.g.setComposite(alpha25);
                    map.g.setColor(java.awt.Color.GRAY);

                    final int shots = 3;
                    for (int i = 0; i < shots; ++i) {

                        int dx = (int)((Math.random() - 0.5) * 3 * radius);
                        int dy = (int)((Math.random() - 0.5) * 1.5 * radius);
                        map.g.fillOval(p.x + dx - radius * 1, p.y + dy - radius * 1, radius * 2, radius * 2);
                    }
                
                    map.g.setComposite(alpha75);
                    map.g.setColor(java.awt.Color.RED);
                    map.g.fillOval(p.x, p.y - 5, 3, 3);
                }
            }
                
            map.g.setColor(c);
        }
        // The point is annotated on every call that passes the guards, whether or not marks were
        // drawn this time.
        map.aa.addAnimationAnnotation(p);
        
    }    
    
    @Override
    public double getZoomThreshold() {
        return 2 * super.getZoomThreshold();
    }
}
