/*
 * Draws a city on the 2D map in one of four forms, chosen from its population and the display
 * zoom, and answers hit tests for clicks on it. Abandoned places become three faint dots. Far out,
 * larger towns show as a small dot, and nearer in as an outlined oval with a second ring for
 * capitals. At the closest zooms each neighborhood of the city's StreetMapData is filled with
 * seeded random streets and inferred buildings, either scattered or laid out as a rotated grid of
 * blocks. The random choices draw from a Random obtained from the city's name, so repeated frames
 * reproduce the same layout. Screen extent and click radius both derive from population through
 * getArea.
 */
package org.cymetix.model.world.route.relationship;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.Random;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.State;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.model.demography.Population;
import org.cymetix.model.organization.government.relationship.Capital;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.relationship.StructureRenderer;

/**
 *   StreetMapRenderer implements representing the visual 2D maps of cities
 *
 *
 *     The responsibility of this visualization form is to convey an
 *        appropriate number of streets, buildings, and other objects.
 *
 */
public class StreetMapRenderer extends DataRenderer {

    /**
     * Smaller of the two zoom bounds: at or below it render draws full neighborhoods, and
     * isWithinAnonymousObject only searches streets here. Zoom behaves as coordinate units per
     * pixel, since renderStreetBlock multiplies pixel offsets by it, so a smaller value means
     * closer in.
     */
    public static final double zoomThreshold2 = 0.0002513274122871834;
    /**
     * Above this zoom a living city is drawn as a small dot; between this bound and zoomThreshold2
     * it is drawn as an outlined oval.
     */
    public static final double zoomThreshold1 = 0.00039269908169872416;


    /**
     * Shared by the anonymous-street pass and the source of the under and over colours for
     * inferred streets; the cast requires Road's renderer to be a RouteRenderer.
     */
    private final RouteRenderer roadRenderer = (RouteRenderer)Road.TYPE.renderer();
    private final StructureRenderer buildingRenderer = new StructureRenderer();
    private final Stroke perimeterStroke = new BasicStroke(1);


    @Override
    public void render(RRObject o, boolean isSelected, MapGraphics map) {

        // Initial bounds treat every city as 50 km², a radius of sqrt(50)/π ≈ 2.25 km; only the
        // detailed branch recomputes them from population.
        Rectangle bounds = getBounds(o, 50, map);

        boolean isCapital = isCapital(o, map.getDate());
        long population = getPopulation(o, map.getDate());
        // Only a count of exactly zero marks a place abandoned; a failed lookup yields 10000, so
        // an error never reads as abandoned.
        boolean isAbandoned = population == 0;


        if (isAbandoned) {

            map.g.setColor(Color.BLACK);
            map.g.setStroke(perimeterStroke);
            // Three dots in a triangle around the centre of the bounds: 2 px dots at the larger
            // zooms, 5×4 px dots nearer in.
            if (map.dp.getZoom() > zoomThreshold1) {

                map.g.setComposite(alpha10);
                map.g.fillOval(bounds.x + bounds.width/2 - 2, bounds.y + bounds.height/2 + 1, 2, 2);
                map.g.fillOval(bounds.x + bounds.width/2 + 0, bounds.y + bounds.height/2 - 1, 2, 2);
                map.g.fillOval(bounds.x + bounds.width/2 + 2, bounds.y + bounds.height/2 + 1, 2, 2);

            } else {

                map.g.setComposite((map.dp.getZoom() > 0.0009817477042468104) ? alpha20 : alpha50);

                map.g.fillOval(bounds.x + bounds.width / 2 - 4, bounds.y + bounds.height / 2 + 3, 5, 4);
                map.g.fillOval(bounds.x + bounds.width / 2 + 0, bounds.y + bounds.height / 2 - 3, 5, 4);
                map.g.fillOval(bounds.x + bounds.width / 2 + 4, bounds.y + bounds.height / 2 + 3, 5, 4);

            }

            if (isSelected) {

                map.g.setColor(SELECTEDCOLOR);
                map.g.drawOval(bounds.x + bounds.width/2 - 8, bounds.y + bounds.height/2 - 8, 20, 20);

            }

        } else if (map.dp.getZoom() > zoomThreshold1) {


            // Far out, small towns are not drawn at all: the cutoff is 50000 people after the
            // cutoff year and 25000 before it.
            if (population < 50000 && map.dp.getCalendarDate().after(1600) ||
                    population < 25000 && map.dp.getCalendarDate().before(1600)) return;

            map.g.setColor(Color.BLACK);
            map.g.setStroke(perimeterStroke);

            map.g.setComposite((map.dp.getZoom() > 0.0009817477042468104) ? alpha25 : alpha40);
            // The dot shrinks as zoom grows: 1 px above the highest bound, 2 px in the middle
            // band, 4 px below it.
            if (map.dp.getZoom() > 0.0015707963267948967) {
                map.g.drawOval(bounds.x + 4, bounds.y + 4, 1, 1);
            } else if (map.dp.getZoom() > 0.0007853981633974483) {
                map.g.drawOval(bounds.x + 3, bounds.y + 3, 2, 2);
            } else {
                map.g.drawOval(bounds.x + 1, bounds.y + 1, 4, 4);
            }
            if (isSelected) {

                map.g.setColor(SELECTEDCOLOR);
                map.g.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
            }

        } else if (map.dp.getZoom() > zoomThreshold2) {

            // In the oval band the population cutoffs halve to 25000 and 12000.
            if (population < 25000 && map.dp.getCalendarDate().after(1600) ||
                    population < 12000 && map.dp.getCalendarDate().before(1600)) return;

            map.g.setColor(Color.WHITE);
            // The white fill appears only at HIGH detail; at LOW detail the outline keeps whatever
            // composite was set before.
            if (RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH) {
                map.g.setComposite((map.dp.getZoom() > 0.0010053096491487337) ? alpha25 : alpha15);
                map.g.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
            }

            if (RenderPolicy.detailLevelPolicy != RenderPolicy.DetailLevel.LOW) map.g.setComposite((map.dp.getZoom() > 0.0010053096491487337) ? alpha100 : ((map.dp.getZoom() > 0.0020106192982974674) ? alpha70 : alpha50 ));
            map.g.setColor(Color.BLACK);
            map.g.setStroke(perimeterStroke);
            map.g.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
            // Capitals get an inner ring inset 3 px horizontally and 2 px vertically.
            if (isCapital) map.g.drawOval(bounds.x + 3, bounds.y + 2, bounds.width - 6, bounds.height - 4);
            if (isSelected) {

                map.g.setColor(SELECTEDCOLOR);
                map.g.drawOval(bounds.x - 3, bounds.y - 2, bounds.width + 6, bounds.height + 4);
            }


        } else {

            // Example: a population of 704,414 gives about 166.5 km², and at 0.05 px per metre a
            // 300 m block is 15 px wide.
            double cityAreaInKM2 = getArea(population);
            double blocksizeInM = 300.0d;
            double blocksizeInPx = blocksizeInM * map.dp.getXDirectionPixelsPerMeter();
            // Bounds are replaced so the perimeter, the selection ring and the name label all
            // match the population-based extent.
            bounds = getBounds(o, cityAreaInKM2, map);


            // The faint white fill needs both HIGH detail and a zoom above the inner bound.
            if (map.dp.getZoom() > 8.377580409572781e-06) {
            if (RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH) {

                map.g.setColor(Color.WHITE);
                map.g.setComposite(alpha10);
                map.g.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
            }}

            map.g.setColor(Color.BLACK);
            // Outline opacity drops as zoom decreases: alpha50, then alpha25, then alpha10 at the
            // closest zooms.
            map.g.setComposite((map.dp.getZoom() > 8.377580409572781e-06) ? alpha50 : ((map.dp.getZoom() > 5.026548245743669e-07) ? alpha25 : alpha10));
            map.g.setStroke(perimeterStroke);
            map.g.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
            if (isCapital) {
                map.g.drawOval(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
            }
            if (isSelected) {

                map.g.setColor(SELECTEDCOLOR);
                map.g.drawOval(bounds.x - 3, bounds.y - 2, bounds.width + 6, bounds.height + 4);
            }

            map.g.setComposite(alpha100);
            map.g.setFont(LABELFONT);
            // Selection is split by the co-relationship the user picked: Structures highlights
            // streets and buildings, and Population turns on the density overlay.
            boolean isStructuresSelected = isSelected && getUserSelectedCoRelationshipToRender() == Structures.class;
            boolean isPopulationSelected = isSelected && getUserSelectedCoRelationshipToRender() == Population.class;
            StreetMapData data = o.stateOn(map.getDate()).relationship(StreetMapData.class);
            // Explicit structures are gathered only when blocks exceed 5 px; smaller blocks get an
            // ExclusionList built with no object or date.
            ExclusionList explicitBuildings = (blocksizeInPx > 5) ? new ExclusionList(o, Structures.class, map.getDate()) : new ExclusionList();
            try {
                for (StreetMapData.Neighborhood n : data.getNeighborhoods()) {

                    // Neighborhoods under 15000 density get scattered streets and buildings; those
                    // at 15000 or more get the rotated grid of blocks.
                    if (n.density < 15000)
                        renderNeighborhood(o, n, explicitBuildings, blocksizeInPx, isStructuresSelected, isPopulationSelected, map);
                    else
                        renderDenseNeighborhood(o, n, explicitBuildings, blocksizeInPx, isStructuresSelected, isPopulationSelected, map);

                }
            } catch (DataException.UnavailableDataException ex) {
                // A missing piece of neighborhood data ends the loop; an annotation is added only
                // when policy shows inferred roads.
                if (RenderPolicy.getPolicyToShowInferredObjectOfType(Road.TYPE).isPolicy())
                    map.aa.addUnavailableDataAnnotation(ex);

            }



            if (RenderPolicy.ShowAnonymousObjects.isPolicy() && data.getAnonymousStreets() != null &&
                     data.getAnonymousStreets().iterator().hasNext()) {

                    // Seeded from the name so the anonymous-street detail stays the same from
                    // frame to frame.
                    Random r = o.name().getRandomizer();

                    Graphics2D g2 = (Graphics2D) map.g.create();
                    g2.transform(map.getTransform());


                    // Cities above 30000 people space buildings every 100 m along anonymous
                    // streets, and others every 400 m; at 0.05 px per metre that is 5 px versus 20
                    // px.
                    double buildingspacingInPx = (population > 30000) ?
                            (100 * map.dp.getXDirectionPixelsPerMeter()) : (400 * map.dp.getXDirectionPixelsPerMeter());

                    Coordinate buildingspacingCenterpoint = o.stateOn(map.getDate()).coordinate();

                    for (StreetMapData.AnonymousStreet anon : data.getAnonymousStreets()) {

                        roadRenderer.renderAnonymousStreet(anon, blocksizeInPx, buildingspacingInPx,
                                buildingspacingCenterpoint, false, r, explicitBuildings, map);

                    }


                    g2.dispose();


            }

        }


        // Events are drawn after the city so they paint over it.
        if (existRelevantEvents(o, map.getDate(), 1.1))
            renderEvents(o, map);


        // The label population cutoffs are scaled by era: 0.10 before the first cutoff year, 0.50
        // before the second, and 1.00 after that.
        double thresholdFactor = (map.getDate().getYear() < 1500) ? 0.10 : ((map.getDate().getYear() < 1700) ? 0.50 : 1.00);

        // Example with factor 0.50: a town of 60000 lies between 50000 and 250000, so it is
        // labelled only below the middle zoom bound; a city of 300000, or any capital, is labelled
        // at every zoom the name policy allows.
        if (!isAbandoned && (isCapital || population >= (500000*thresholdFactor) || ((population < (100000*thresholdFactor)) && map.dp.getZoom() < 0.00020106192982974675) || (((population >= (100000*thresholdFactor)) && (population < (500000*thresholdFactor)) && map.dp.getZoom() < 0.0005026548245743669))) &&

                RenderPolicy.isNameShownByPolicy(map.dp.getZoom(), 0.00031415926535897936, 0.000001256637061435917, isSelected)) {
            // Names fade when zoomed out past this bound; the label priority is the population in
            // thousands, so 704,414 gives 704.
            boolean isFaded = ((map.dp.getZoom() > 0.00005890486225480862));

            map.la.add(o.name(), bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, NAMEFONT, NAMECOLOR, isFaded, (int) (population / 1000));
        }


    }

    /**
     * Visible only when the object exists on the map date and its coordinate lies inside the map's
     * coordinate-space bounds.
     */
    @Override public boolean isVisible(RRObject o, MapGraphics map) {
        if (o.existsOn(map.getDate())) {


            return map.getCoordinateSpaceBounds().contains(o.stateOn(map.getDate()).coordinate());
        } else
            return false;
    }



    @Override
    public boolean isWithin(Coordinate click, RRObject o, CalendarDate date) {

        // Any null argument throws at once, before a population lookup.
        if (click == null || o == null || date == null) throw new NullPointerException();


        long population = getPopulation(o, date);
        boolean isAbandoned = population == 0;

        // Abandoned places use a fixed area here, whereas getArea(0) would give 1 km².
        double cityAreaInKM2 = isAbandoned ? 4.0d /* 2km x 2km*/ : getArea(population);
        // The radius length sqrt(area)/π becomes an angle by dividing by Earth's equatorial
        // circumference and multiplying by 2π, to match the radian distance below.
        double cityRadiusInRadians = (Math.sqrt(cityAreaInKM2)/Math.PI) * (2.0 * Math.PI / PlanetMap.EARTH.getCircumferenceAtEquator());

        Coordinate location_center = o.stateOn(date).coordinate();

        double distance_in_radians = Projection.Equirectangular.getDistanceAsRadians(location_center, click);

        // A hit needs the distance to be no more than the radius plus the click's uncertainty, so
        // an imprecise click widens the target.
        if (distance_in_radians <= click.uncertainty + cityRadiusInRadians) return true;
        else return false;

    }

    @Override
    public AnonymousObjectData isWithinAnonymousObject(Coordinate click, RRObject o, DisplayPosition dp) {//TODO:  feature points should be a shared rendering interface


        // Anonymous streets are drawn only at or below zoomThreshold2, so above it nothing can be
        // hit.
        if (dp.getZoom() > zoomThreshold2) return null;

        StreetMapData md = (StreetMapData) getRelationshipData(o, dp.getCalendarDate());


        //click search threshold derived from the length of 1 pixel in meters
        final double km_threshold = (1.0/dp.getXDirectionPixelsPerMeter())/1000.0;

        if (RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).isPolicy()) {


        }

        // A street matches when any of its path coordinates lies within one pixel's length of the
        // click, and the first match is returned; at 0.5 px per metre the limit is 2 m, or 0.002
        // km.
        if (RenderPolicy.getPolicyToShowInferredObjectOfType(Road.TYPE).isPolicy()) {

            if (md.getAnonymousStreets() != null &&
                md.getAnonymousStreets().iterator().hasNext()) {

                for (StreetMapData.AnonymousStreet anon : md.getAnonymousStreets()) {

                    for (int i = 0; i < anon.path.getNumberOfCoordinates(); i++) {
                        if ((Projection.Equirectangular.getDistanceInM(click, anon.path.getCoordinate(i)) / 1000.0) < km_threshold) {
                            return anon;
                        }
                    }
                }

            }

        }




        return null;
    }


    @Override
    public double getZoomThreshold() {
        // Positive infinity, so no finite zoom exceeds this threshold.
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Centred on the object's screen point, or null when there is none. Example: 166.5 km² gives a
     * radius of about 4108 m, and at 0.01 px per metre the width is 2·4108·0.01·1.5 ≈ 123 px. A
     * side below 6 px is raised to 6.
     */
    public Rectangle getBounds(RRObject o, double cityAreaInKM2, MapGraphics map) {
        Point p = getObjectCenter(o, map);
        if (p == null) return null;

        double adjustmentFactor = 1.5d; //ensures border is represented,
                                        // since perimeter is constructed starting from circle represented by bounds


        double cityRadiusInMeters = (Math.sqrt(cityAreaInKM2)/Math.PI) * 1000.0d;


        int h = Math.max(6, (int)(2.0*cityRadiusInMeters*map.dp.getYDirectionPixelsPerMeter()*adjustmentFactor));
        int w = Math.max(6, (int)(2.0*cityRadiusInMeters*map.dp.getXDirectionPixelsPerMeter()*adjustmentFactor));

        return new Rectangle(p.x - w/2, p.y - h/2, w, h);
    }


    /*
         DETERMINING CITY EXTENTS

       TODO/FIXME

       Cities are assigned Bounding areas by population,

       Functionally, this is not a THAT suitable implementation.
       Instead, extents should be represented by some
       manner of 'Space' population relation,
          and not the Population object itself


       for now, use a simple model: Area of city extents is represented as

        Seville in 2006:
        Population, 704,414 residents, area 140.80 km², Population density 5,003.58/km²

     */


    private boolean isCapital(RRObject o, CalendarDate date) {

        // True when the state holds at least one Capital relationship; any exception during the
        // lookup reads as not a capital.
        State s = o.stateOn(date);

        try {

            if (!s.relationships().byType(Capital.class).isEmpty())
                return true;
            else
                return false;

        } catch (Exception e) {

            return false;
        }


    }

    //Possibly multiply simulated population by rand(1..1.2)  to add small 'missing' mapped data
    private long getPopulation(RRObject o, CalendarDate date) {

        // Count of the aggregated Population objects; any exception returns 10000 instead.
        State s = o.stateOn(date);

        try {

            return s.getAggregateRelationship(Population.class).getCountOfObjects();

        } catch (Exception e) {

            return (long)(10000);
        }

    }

    //TODO
    //Bounding radius from population heuristic is not generally suitable, but
    // is valid for EUR continent historical high density settlements
    private double getArea(double population) {

        // The area grows linearly: 1 km² plus 470·4/8,000,000 = 0.000235 km² per person, so
        // 704,414 people give 1 + 165.5 ≈ 166.5 km².
        double adjustment = 4.0d; // Adjusted from Seville, increased representation to
                                  //      include approximate neighboring regions containing
                                  //      the overflow of migrant workers and underrepresented locals
                                  //      in the population data.

        return 1.0d + (population / 8000000.0) * 470 * adjustment;
    }



    /**
     * Draws a sparse neighborhood: soil, then streets and buildings at random grid offsets rotated
     * by streetangle about the neighborhood centre and clipped to its border, then the selection
     * overlays.
     */
    private void renderNeighborhood(RRObject o, StreetMapData.Neighborhood n, ExclusionList explicitBuildings,
                                    double blocksizeInPx, boolean isNeighborhoodSelected, boolean isPopulationSelected, MapGraphics map) {

        // Regions with three or fewer border coordinates are skipped.
        if (n.region == null || n.region.getNumberOfBorderCoordinates() <= 3) return;

        Random r = o.name().getRandomizer();

        Point ncenter = map.getPointForCoordinate(n.center);

        // The shape is cloned before transforming, so the neighborhood's stored border stays in
        // coordinate space while this copy moves to pixels.
        Path2D border = (Path2D.Double)n.region.getBorderAsShape().clone();
            border.transform(map.getTransform());




        // Below 3 px a block gets a grey wash; otherwise a soil texture, stronger above 15 px.
        if (blocksizeInPx < 3.0) {
            map.g.setComposite(alpha10);
            map.g.setColor(Color.GRAY);
            map.g.fill(border);
        } else {
            Terrain.SOIL.renderer().render(border, (blocksizeInPx > 15) ? alpha10 : alpha5, r, map);
        }


        // The clip keeps streets and buildings inside the border; it is put back before the
        // overlays, which use the border shape directly.
        Shape priorClip = map.g.getClip();
        map.g.setClip(border);


        // Inferred streets need blocks over 2 px, a neighborhood not adapted to explicit streets,
        // and the road policy.
        if (blocksizeInPx > 2.0 && !n.adaptToExplicitStreets
                && RenderPolicy.getPolicyToShowInferredObjectOfType(Road.TYPE).isPolicy()) {


            // Layer 1 is a wide 3 px under-stroke, and layer 2 a thin 1 px over-stroke.
            for (int layer = 1; layer <= 2; layer++) {


                    map.g.setColor((layer == 1) ? roadRenderer.underColor : roadRenderer.overColor);
                    if (isNeighborhoodSelected)
                        map.g.setColor((layer == 1) ? roadRenderer.underColor : SELECTEDCOLOR);
                    map.g.setStroke((layer == 1) ? new BasicStroke(3.0f) : new BasicStroke(1.0f));
                    map.g.setComposite(
                            (blocksizeInPx < 15.0) ? ((layer == 1) ? alpha5 : alpha10) : ((layer == 1) ? alpha15 : alpha30));


                // Reseeding for each layer makes both layers produce identical segments, so the
                // thin line lands on the wide one.
                r = o.name().getRandomizer();
                // Street count is max(density/100, 50): a density of 3000 gives 50 and 12000 gives
                // 120.
                for (int i = 0; i < Math.max((double)n.density/100.0d, 50.0d); i++) {

                    // Start offset in [-10, 9] blocks on each axis; dir1 picks horizontal (0) or
                    // vertical (1), dir2 picks negative (0) or positive, and len is 0 to 19
                    // blocks.
                    int number = r.nextInt(20) - 10;
                    int avenue = r.nextInt(20) - 10;

                    int dir1   = r.nextInt(2);
                    int dir2   = r.nextInt(2);
                    int len    = r.nextInt(20);

                    // Example with 10 px blocks: number 3 and avenue -2 start at (30, -20); dir1
                    // 0, dir2 0 and len 5 end at (-20, -20).
                    Point street1 = new Point((int) (number * blocksizeInPx), (int) (avenue * blocksizeInPx));
                    Point street2 = new Point(street1.x + ((int) ((dir1==0)?len*blocksizeInPx:0)) * ((dir2==0)? -1:1), street1.y + ((int) ((dir1==1)?len*blocksizeInPx:0))* ((dir2==0)? -1:1));


                    // Both endpoints are rotated by streetangle with the standard 2D rotation and
                    // then shifted by the neighborhood's screen centre.
                    map.g.drawLine(ncenter.x + (int)(street1.x*Math.cos(n.streetangle)-street1.y*Math.sin(n.streetangle)), ncenter.y + (int)(street1.x*Math.sin(n.streetangle)+street1.y*Math.cos(n.streetangle)),
                            ncenter.x + (int)(street2.x*Math.cos(n.streetangle)-street2.y*Math.sin(n.streetangle)), ncenter.y + (int)(street2.x*Math.sin(n.streetangle)+street2.y*Math.cos(n.streetangle)));


                }

            }
        }



        // Buildings need blocks over 4 px and the building policy.
        if (blocksizeInPx > 4.0 &&
                RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).isPolicy()) {


            // Reseeded so building positions do not depend on whether streets were drawn.
            r = o.name().getRandomizer();
            // Building count is max(1.2·density/100, 70): a density of 10000 gives 120.
            for (int i = 0; i < Math.max(1.2d*(double)n.density/100.0d, 70.0d); i++) {

                double number = r.nextInt(20) - 10 + 0.25*r.nextInt(3) + 0.25; /* block index plus a quarter-block offset of 0.25, 0.5 or 0.75 */
                double avenue = r.nextInt(20) - 10 + 0.25*r.nextInt(3) + 0.25;

                Point address = new Point((int) (number * blocksizeInPx), (int) (avenue * blocksizeInPx));

                Point p = new Point((int)(address.x*Math.cos(n.streetangle)-address.y*Math.sin(n.streetangle)),
                                    (int)(address.x*Math.sin(n.streetangle)+address.y*Math.cos(n.streetangle)));

                // When adapting to explicit streets, the pixel offset is turned back into latitude
                // and longitude through zoom (y negated, as screen y grows downward), and
                // buildings over explicit structures are skipped; otherwise each building is
                // drawn.
                if (!n.adaptToExplicitStreets ||
                        !explicitBuildings.intersects(n.center.latitude - (p.y*map.dp.getZoom()), n.center.longitude + (p.x*map.dp.getZoom())) ) {


                    // The subtype comes from the neighborhood's usage, the shared Random and the
                    // density, so it repeats each frame.
                    RRObjectSubType ost = n.usage.estimateSubType(r,n.density);

                    p.x += ncenter.x;
                    p.y += ncenter.y;

                    buildingRenderer.renderInferredObject(Building.TYPE, ost, p, n.streetangle, isNeighborhoodSelected, r, null, map);

                }


            }

        }

        map.g.setClip(priorClip);

        // Later tests override earlier ones: a density of 6000 gives alpha25, 30000 keeps alpha50,
        // and 500 gives alpha5.
        if (isPopulationSelected) {

            map.g.setColor(Color.YELLOW);
            AlphaComposite a = alpha50;
            if (n.density < 25000) a = alpha40;
            if (n.density < 15000) a = alpha30;
            if (n.density < 8000) a = alpha25;
            if (n.density < 5000) a = alpha15;
            if (n.density < 1000) a = alpha5;
            map.g.setComposite(a);
            map.g.fill(border);
            map.g.setComposite(alpha100);

        }

        // The name is placed 20 px left of and 4 px above the centre, and the composite is reset
        // to alpha100 for whatever is drawn next.
        if (isNeighborhoodSelected) {

            map.g.setColor(Color.BLACK);
            map.g.setStroke(new BasicStroke(1));

            map.g.setComposite(alpha30);
            map.g.drawString(n.name.getReferenceSpelling(), ncenter.x - 20, ncenter.y - 4);
            map.g.setComposite(alpha15);
            map.g.draw(border);
            map.g.setComposite(alpha100);
        }

    }

    /**
     * Draws a dense neighborhood as an axis-aligned grid of square blocks, drawn inside a frame
     * rotated by streetangle and clipped to the border.
     */
    private void renderDenseNeighborhood(RRObject o, StreetMapData.Neighborhood n, ExclusionList explicitBuildings,
                                    double blocksizeInPx, boolean isNeighborhoodSelected, boolean isPopulationSelected, MapGraphics map) {

        if (n.region == null || n.region.getNumberOfBorderCoordinates() <= 3) return;

        Random r = o.name().getRandomizer();

        Point ncenter = map.getPointForCoordinate(n.center);

        Path2D border = (Path2D.Double)n.region.getBorderAsShape().clone();
        border.transform(map.getTransform());


        // Neighborhoods outside the pixel bounds are dropped before any drawing.
        if (!border.intersects(map.getPixelSpaceBounds())) return;



        if (blocksizeInPx < 3.0) {
            map.g.setComposite(alpha10);
            map.g.setColor(Color.GRAY);
            map.g.fill(border);
        } else {
            Terrain.SOIL.renderer().render(border, (blocksizeInPx > 15) ? alpha10 : alpha5, r, map);
        }


        Shape priorClip = map.g.getClip();
        // The transform is saved because rotate below changes it.
        AffineTransform priorTransform = map.g.getTransform();

        map.g.setClip(border);

        map.g.rotate(n.streetangle, ncenter.x, ncenter.y);


        // Blocks, and so their buildings, are only drawn when these street conditions hold.
        if (blocksizeInPx > 2.0 && !n.adaptToExplicitStreets
                && RenderPolicy.getPolicyToShowInferredObjectOfType(Road.TYPE).isPolicy()) {

            // Region extent divided by zoom gives pixels, then divided by block size gives blocks:
            // an extent of 0.02 at zoom 0.0001 is 200 px, and with 20 px blocks that makes a 10×10
            // grid.
            int maxStreets = (int)(Math.max(n.region.getBounds().getWidth(), n.region.getBounds().getHeight())/map.dp.getZoom()/blocksizeInPx);
            int maxAvenues = maxStreets;

            Point bcenter = new Point();

            for (int street = 0; street < maxStreets; street++) {
                for (int avenue = 0; avenue < maxAvenues; avenue++) {

                    // The grid is centred on the neighborhood: with ten 20 px blocks the first
                    // sits 100 px before the centre and the last 80 px after it.
                    bcenter.x = ncenter.x + ((int)((street*blocksizeInPx)-((maxStreets*blocksizeInPx)/2.0)));
                    bcenter.y = ncenter.y + ((int)((avenue*blocksizeInPx)-((maxAvenues*blocksizeInPx)/2.0)));

                    renderStreetBlock(o, n, explicitBuildings, ncenter, bcenter, r, blocksizeInPx, isNeighborhoodSelected, isPopulationSelected, map);

                }

            }

        }


        // The transform is restored before the overlays, so the overlay fill uses the unrotated
        // border.
        map.g.setTransform(priorTransform);
        map.g.setClip(priorClip);

        if (isPopulationSelected) {

            map.g.setColor(Color.YELLOW);
            AlphaComposite a = alpha50;
            if (n.density < 25000) a = alpha40;
            if (n.density < 15000) a = alpha30;
            if (n.density < 8000) a = alpha25;
            if (n.density < 5000) a = alpha15;
            if (n.density < 1000) a = alpha5;
            map.g.setComposite(a);
            map.g.fill(border);
            map.g.setComposite(alpha100);

        }

        if (isNeighborhoodSelected) {

            map.g.setColor(Color.BLACK);
            map.g.setStroke(new BasicStroke(1));

            map.g.setComposite(alpha30);
            map.g.drawString(n.name.getReferenceSpelling(), ncenter.x - 20, ncenter.y - 4);
            map.g.setComposite(alpha15);
            map.g.draw(border);
            map.g.setComposite(alpha100);
        }

    }



    /**
     * Draws one block of the dense grid; bcenter and ncenter are in the rotated frame.
     */
    private void  renderStreetBlock(RRObject o, StreetMapData.Neighborhood n, ExclusionList explicitBuildings,
                                    Point ncenter, Point bcenter, Random r,
                                    double blocksizeInPx, boolean isNeighborhoodSelected, boolean isPopulationSelected,
                                    MapGraphics map) {



        // The block offset is rotated back into screen space, scaled by zoom and applied to the
        // neighborhood centre, giving the block's coordinate for the exclusion test.
        double b_lat = n.center.latitude - (( ((bcenter.y - ncenter.y)*Math.cos(n.streetangle)) + ((bcenter.x - ncenter.x)*Math.sin(n.streetangle)))*map.dp.getZoom());
        double b_lon = n.center.longitude + (( ((bcenter.x - ncenter.x)*Math.cos(n.streetangle)) - ((bcenter.y - ncenter.y)*Math.sin(n.streetangle)))*map.dp.getZoom());

        if (n.adaptToExplicitStreets ||
                explicitBuildings.intersects(b_lat, b_lon))
            return;

        // About 3% of blocks become green parks with no streets or buildings; since r is shared
        // across the grid, which blocks become parks depends on the order they are visited.
        if (r.nextDouble() < 0.03 ) {
            map.g.setColor(Color.GREEN);
            map.g.setComposite(alpha10);
            map.g.fillRect(bcenter.x + (int)(-blocksizeInPx/2.0), bcenter.y + (int)(-blocksizeInPx/2.0), (int)blocksizeInPx, (int)blocksizeInPx);
            return;
        }


        // The same two-layer outline as sparse streets, but with the stronger composites starting
        // at 24 px.
        for (int layer = 1; layer <= 2; layer++) {


            map.g.setColor((layer == 1) ? roadRenderer.underColor : roadRenderer.overColor);
            if (isNeighborhoodSelected)
                map.g.setColor((layer == 1) ? roadRenderer.underColor : SELECTEDCOLOR);
            map.g.setStroke((layer == 1) ? new BasicStroke(3.0f) : new BasicStroke(1.0f));
            map.g.setComposite(
                    (blocksizeInPx < 24.0) ? ((layer == 1) ? alpha5 : alpha10) : ((layer == 1) ? alpha15 : alpha30));


            map.g.drawRect(bcenter.x + (int)(-blocksizeInPx/2.0), bcenter.y + (int)(-blocksizeInPx/2.0), (int)blocksizeInPx, (int)blocksizeInPx);


        }



        // Buildings inside a block need blocks over 6 px and the building policy.
        if (blocksizeInPx > 6.0 &&
                RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).isPolicy()) {


            // By default there are eight positions on the ring of a 3×3 layout; below 30000
            // density four positions are used, and above 55000 sixteen on the ring of a 5×5
            // layout.
            double[] building_streetaddress_x = {-1,  0,  1,  -1,  1, -1,  0,  1};
            double[] building_streetaddress_y = {-1, -1, -1,   0,  0,  1,  1,  1};

            if (n.density < 30000) {
                building_streetaddress_x = new double[]{-1,  0,  -1,  1};
                building_streetaddress_y = new double[]{-1, -1,   1,  1};
            } else if (n.density > 55000) {
                building_streetaddress_x = new double[]{-2,  -1,  0,  1, 2,   -2, -2, -2,   2, 2, 2,   -2, -1, 0, 1, 2};
                building_streetaddress_y = new double[]{-2,  -2, -2, -2, -2,  -1,  0,  1,  -1, 0, 1,   2,  2,  2, 2, 2};
            }

            Point address = new Point();

            for (int i = 0; i < building_streetaddress_x.length; i++) {


                // The divisor is 1 − 2·(first entry): −1 gives 3, so offsets are thirds of a
                // block, and −2 gives 5, so fifths. With 30 px blocks, x = 1 gives 10 px and the
                // dense x = 2 gives 12 px.
                address.x = bcenter.x + (int) ((building_streetaddress_x[i]/((-building_streetaddress_x[0]*2.0)+1.0)) * blocksizeInPx);
                address.y = bcenter.y + (int) ((building_streetaddress_y[i]/((-building_streetaddress_y[0]*2.0)+1.0)) * blocksizeInPx);

                RRObjectSubType ost = n.usage.estimateSubType(r, n.density);

                // An angle of 0 is passed because the graphics are already rotated by streetangle.
                buildingRenderer.renderInferredObject(Building.TYPE, ost, address, 0.0, isNeighborhoodSelected, null, null, map);

            }

        }

    }


}
