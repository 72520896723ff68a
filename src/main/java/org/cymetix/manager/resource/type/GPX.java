/*
 * Turns a GPX document into features through KML's reading path. KML's parse calls this
 * readFeatures override, so caching, layers, trees and factoids are inherited unchanged. Waypoints
 * come first as single-coordinate features, then routes, then tracks, each route or track as one
 * path. Name, description and type are copied from direct children, and dates from time elements.
 */
package org.cymetix.manager.resource.type;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Path;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

/**
 * GPS Exchange Format: each waypoint (wpt) becomes a point feature, and each route (rte) and track
 * (trk) a path, named by its name element and dated by its time elements. Reading, layers and
 * factoids work as for KML.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_geo_icon.svg")
@DataSource.FileExtension(extension="gpx", description="GPS Exchange Format")
public class GPX extends KML {

    public GPX( Source s )
    {
        super(s);
    }

    @Override
    protected ArrayList<Feature> readFeatures( Document doc )
    {
        ArrayList<Feature> list = new ArrayList<>();
        // elements searches all descendants, so waypoints anywhere under the root are read, in
        // document order.
        for( Element wpt : elements(doc.getDocumentElement(), "wpt") ){
            Feature f = new Feature(point(wpt));
            properties(wpt, f);
            child(wpt, "time").flatMap(ParseUtilities::toDateByAnyMeans).ifPresent(d -> f.when = new When(d));
            list.add(f);
        }
        for( String kind : List.of("rte", "trk") ){
            for( Element route : elements(doc.getDocumentElement(), kind) ){
                // Because the search is by descendant, a track's points from all of its trkseg
                // segments are joined into one path.
                List<Element> points = elements(route, kind.equals("rte") ? "rtept" : "trkpt");
                // A route or track without points would give an empty path, so it is left out.
                if( points.isEmpty() ) continue;
                Feature f = new Feature(new Path(points.stream().map(GPX::point).toList()));
                properties(route, f);
                // child gives "" for an empty time element, hence the blank filter. With points
                // timed t1, none and t2, the span runs from t1 to t2; an end that can't be read
                // becomes null.
                List<String> times = points.stream().map(p -> child(p, "time").orElse("")).filter(t -> !t.isBlank()).toList();
                if( !times.isEmpty() ){
                    f.when = new When(ParseUtilities.toDateByAnyMeans(times.getFirst()).orElse(null),
                                      ParseUtilities.toDateByAnyMeans(times.getLast()).orElse(null));
                }
                list.add(f);
            }
        }
        return list;
    }

    private static void properties( Element e, Feature f )
    {
        child(e, "name").ifPresent(v -> f.properties.put("name", v));
        child(e, "desc").ifPresent(v -> f.properties.put("description", v));
        child(e, "type").ifPresent(v -> f.properties.put("type", v));
    }

    private static Coordinate point( Element e )
    {
        // GPX gives decimal degrees in lat and lon attributes; they are converted to radians with
        // latitude first, the same order KML's coordinates uses.
        return new Coordinate(Math.toRadians(Double.parseDouble(e.getAttribute("lat"))),
                              Math.toRadians(Double.parseDouble(e.getAttribute("lon"))));
    }
}
