/*
 * Presents US Geological Survey topographic map scans as a map collection. scan asks an ArcGIS
 * identify service which quadrangles lie at the centre of the requested bounds. create turns each
 * result into a USGSMapDataSource with radian bounds and the raw attributes as metadata, and the
 * static collection list holds them until the bounds change. data(bounds) passes whatever the
 * GeoCollection base returns through groupDuplicates, which folds scans of the same quadrangle,
 * state and year with nearly the same footprint into one entry whose alternatives are the other
 * scans. The no-argument data() offers only one fixed tile layer.
 */
package org.cymetix.manager.resource.collection;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

public class USGSCollection
extends GeoCollection
{
    private static Logger log = Logger.getLogger( USGSCollection.class.getName() );



    public USGSCollection()
    {
    }

    @Override
    public String name()
    {
        return "US Geological Survey";
    }

    @Override
    public Citation citation()
    {
        return Citation.lookup( "USGS Topographical Maps" );
    }

    @Override
    public ImageIcon icon()
    {
        return new ImageIcon(
            Source.getIcon( "/org/cymetix/manager/resource/collection/usgs.png" )
                .getScaledInstance( 24, 24, 0 )
        );
    }

    @Override
    public Optional<String> description()
    {
        return Optional.of(
            "Detailed historical topographical maps of the U.S."
        );
    }

    @Override
    public List<DataSource> data()
    {
        // A tile URL template with {z}/{y}/{x} placeholders for zoom, row and column, dated
        // CalendarDate.NOW; it needs no scan and is the same for every area.
        return List.of( new USGSMapDataSource(
            "USGS Current Topographic Map",
            "https://services.arcgisonline.com/ArcGIS/rest/services/USA_Topo_Maps/MapServer/tile/{z}/{y}/{x}",
            CalendarDate.NOW
        ));
    }



    /**
     * Bounds of the last scan that converted every result; needsScan compares against it, and
     * being static it is shared by every instance.
     */
    private static CoordinateBounds                    collection_boundsUsed = null;
    /**
     * Results of the last scan with one entry per scan, cleared at the start of each scan and
     * shared by every instance.
     */
    private static final ArrayList<DataSource>          collection           = new ArrayList<>();

    @Override
    protected List<DataSource> collection()
    {
        return collection;
    }

    @Override
    public List<DataSource> data( CoordinateBounds bounds )
    {
        // Grouping runs on every call and is never stored, so the grouped entries and their
        // alternatives lists are rebuilt each time.
        return groupDuplicates( super.data( bounds ) );
    }

    @Override
    public List<DataSource> alternatives( DataSource source )
    {
        // Only entries built by groupDuplicates carry a non-empty list; single scans and any other
        // kind of source give an empty list.
        return source instanceof USGSMapDataSource map
            ? map.alternatives
            : List.of();
    }

    /** Collapse scans of the same DRG quadrangle, keeping the highest-detail copy visible. */
    List<DataSource> groupDuplicates( List<DataSource> maps )
    {
        // Every element must be a USGSMapDataSource, or the cast throws. The ranking makes the
        // first map of each group its preferred copy: smallest positive map_scale first, with a
        // missing or zero scale sorted last through Long.MAX_VALUE, then the larger byte_count,
        // then the lower id. E.g. 1:24000 ranks before 1:62500, and of two 1:24000 scans of
        // 9,000,000 and 7,000,000 bytes the larger comes first.
        List<USGSMapDataSource> ranked = maps.stream()
            .map( USGSMapDataSource.class::cast )
            .sorted(
                Comparator.comparingLong( ( USGSMapDataSource map ) -> {
                    long scale = number( map.metadata(), "map_scale" );
                    return scale > 0 ? scale : Long.MAX_VALUE;
                })
                .thenComparing( Comparator.comparingLong(
                    ( USGSMapDataSource map ) -> number( map.metadata(), "byte_count" )
                ).reversed() )
                .thenComparingInt( map -> map.id )
            )
            .toList();

        // Greedy grouping: each map joins the first group whose leading map it duplicates, or else
        // starts a new group. Maps arrive in rank order, so each group's leader is its best copy.
        // A map is compared only with the leaders, so two members of one group need not match each
        // other.
        ArrayList<ArrayList<USGSMapDataSource>> groups = new ArrayList<>();
        for( USGSMapDataSource map : ranked )
        {
            Optional<ArrayList<USGSMapDataSource>> group = groups.stream()
                .filter( candidate -> duplicationCandidate( candidate.getFirst(), map ) )
                .findFirst();

            if( group.isPresent() ) group.get().add( map );
            else groups.add( new ArrayList<>( List.of( map ) ) );
        }

        // Single-member groups pass through unchanged, and larger groups become a new source
        // copied from the leader with the rest as alternatives. The final order comes from
        // DataSource.COMPARATOR, not from the ranking.
        return groups.stream()
            .map( group -> group.size() == 1
                ? (DataSource)group.getFirst()
                : new USGSMapDataSource( group.getFirst(), new ArrayList<>( group.subList( 1, group.size() ) ) ) )
            .sorted( DataSource.COMPARATOR )
            .toList();
    }

    /**
     * Two scans are duplicates only when map_name and primary_state match after trimming,
     * collapsing whitespace and lower-casing, when both have the same positive date_on_map, and
     * when their overlap covers at least 90% of the smaller footprint.
     */
    private boolean duplicationCandidate( USGSMapDataSource first, USGSMapDataSource second )
    {
        for( String field : List.of( "map_name", "primary_state" ) )
        {
            String value = attribute( first.metadata(), field ).trim().replaceAll( "\\s+", " " )
                .toLowerCase( Locale.ROOT );
            // An empty value on the first map never matches, so scans missing a name or a state
            // always stay separate.
            if( value.isEmpty() || !value.equals( attribute( second.metadata(), field ).trim()
                .replaceAll( "\\s+", " " ).toLowerCase( Locale.ROOT ) ) ) return false;
        }

        long year = number( first.metadata(), "date_on_map" );
        // A year of 0 means the year is missing or unparseable, and such scans are never merged.
        if( year <= 0 || year != number( second.metadata(), "date_on_map" ) ) return false;

        CoordinateBounds a = first.bounds;
        CoordinateBounds b = second.bounds;
        if( a == null || b == null ) return false;

        // Overlap area of the two boxes in radians, with each side clamped at zero so disjoint
        // boxes give 0. E.g. boxes of 0.002 by 0.002 that are offset by 0.0001 in longitude
        // overlap 0.0019 × 0.002 = 0.0000038, which is 95% of 0.000004, so they match.
        double overlap = Math.max( 0,
            Math.min( a.eastLongitude, b.eastLongitude ) - Math.max( a.westLongitude, b.westLongitude ) )
            * Math.max( 0,
                Math.min( a.northLatitude, b.northLatitude ) - Math.max( a.southLatitude, b.southLatitude ) );
        double smallerArea = Math.min( a.getWidth() * a.getHeight(), b.getWidth() * b.getHeight() );
        // A zero-area footprint never matches, which also keeps the test from passing on 0 >= 0.
        return smallerArea > 0 && overlap >= smallerArea * 0.9;
    }

    /**
     * Reads an attribute as text: strings as they are, numbers in their JSON form, and anything
     * else, including an absent key or JSON null, as an empty string.
     */
    private static String attribute( JsonObject attributes, String name )
    {
        JsonValue value = attributes.get( name );
        return value instanceof JsonString string
            ? string.getString()
            : value instanceof JsonNumber number ? number.toString() : "";
    }

    /**
     * Parses a whole-number attribute after dropping commas, so "24,000" gives 24000. Negative
     * values clamp to 0, and empty or non-integer text such as "24000.0" also gives 0, so callers
     * treat 0 as missing.
     */
    private static long number( JsonObject attributes, String name )
    {
        try { return Math.max( 0, Long.parseLong(
            attribute( attributes, name ).replace( ",", "" ).trim()) ); }
        catch( NumberFormatException ex ) { return 0; }
    }



    /**
     * Set for the length of scan, so a call made while it runs returns at once without a second
     * query.
     */
    private boolean     isScanning = false;

    @Override
    protected boolean needsScan( CoordinateBounds bounds )
    {
        // Rescans when nothing is stored, when no scan has finished yet, or when the bounds differ
        // from the last finished scan under CoordinateBounds.equals.
        return collection().isEmpty() ||
            collection_boundsUsed == null ||
            !collection_boundsUsed.equals( bounds );
    }

    @Override
    protected void scan( CoordinateBounds bounds )
    {
        if( isScanning ) return;

        isScanning = true;
        log.info( "Updating map list from USGS." );

        // The list is emptied before the query. A failed request therefore leaves
        // collection_boundsUsed unchanged, and needsScan asks again next time.
        collection.clear();
        // Bounds are held in radians but sent in degrees as west,south,east,north, with %2C as the
        // URL-encoded comma; the centre point is the geometry the identify call tests.
        var boundsAsString = Math.toDegrees( bounds.westLongitude ) + "%2C" + Math.toDegrees( bounds.southLatitude ) + "%2C" + Math.toDegrees( bounds.eastLongitude ) + "%2C" + Math.toDegrees( bounds.northLatitude );
        var centerAsString = Math.toDegrees( bounds.getCenter().longitude ) + "%2C" + Math.toDegrees( bounds.getCenter().latitude );

        try
        {
            // Queries all layers at the centre point with a 3-pixel tolerance. The percent-encoded
            // layer definition keeps bin_num at most 5 and date_on_map from 1700 to 2020, and
            // leaves out the US Topo series.
            var url = "https://ngmdb.usgs.gov/arcgis/rest/services/topoview/ustOverlay/MapServer/identify?sr=4326&layers=all&tolerance=3&imageDisplay=364%2C826%2C96&f=json" +
                "&mapExtent=" + boundsAsString + "&geometry=" + centerAsString + "&geometryType=esriGeometryPoint" +
                "&layerDefs=0%3Abin_num%3C%3D5%20AND%20date_on_map%3E%3D1700%20AND%20date_on_map%3C%3D2020%20AND%20" +
                "series%20NOT%20IN%20(%27US%20Topo%27)%3A";
            log.info( () -> "Checking: " + url );
            var json = IOUtilities.loadURLAsJSON(new URL(url));
            System.out.println(url);
            System.out.println(json.toString());

            // An error object in the reply becomes an IOException, so it takes the same reporting
            // path as a network failure.
            if(json.containsKey("error")) throw new IOException("USGS returned an error: " + json.get("error"));

            // A truncated reply is flagged through reportSearchCapped, and its partial results are
            // still kept.
            if( json.getBoolean( "exceededTransferLimit", false ) ) reportSearchCapped();

            var items = json.getJsonArray("results");
            for (var ii = 0; ii < items.size(); ii++)
            {
                // A malformed result throws from create and stops the loop; maps already added
                // stay in the list, but the bounds are not recorded.
                collection.add(create(items.getJsonObject(ii)));
            }

            // Recorded only after every result has converted, so a partial or failed scan is
            // retried.
            collection_boundsUsed = bounds;
        }
        catch( IOException | RuntimeException ex )
        {
            reportSearchError();
            log.log( Level.SEVERE, null, ex );
        }

        log.info( () -> "Updated map list from USGS: " + collection.size() + " maps within bbox " + boundsAsString );

        // Cleared after the catch, so the guard is released whether the query succeeded or failed.
        isScanning = false;
    }

    /**
     * Builds one map from an identify result. Points 0 and 2 of the first ring are read as
     * opposite corners, converted to radians and swapped where needed, so that west <= east and
     * south <= north.
     */
    USGSMapDataSource create(JsonObject json)
    {
        var attributes = json.getJsonObject("attributes");

        var bounds_ring = json.getJsonObject("geometry").getJsonArray("rings").getJsonArray(0);
        var west  = Math.toRadians(bounds_ring.getJsonArray(0).getJsonNumber(0).doubleValue());
        var east  = Math.toRadians(bounds_ring.getJsonArray(2).getJsonNumber(0).doubleValue());
        var north = Math.toRadians(bounds_ring.getJsonArray(2).getJsonNumber(1).doubleValue());
        var south = Math.toRadians(bounds_ring.getJsonArray(0).getJsonNumber(1).doubleValue());
        if( north < south ) { var temp = north; north = south; south = temp; }
        if( west  > east  ) { var temp = east; east = west; west = temp; }
        var bounds = new CoordinateBounds( west, east, north, south );

        // The label carries scale and scan id so otherwise identical scans can be told apart.
        var scanId = Integer.parseInt( attribute( attributes, "scan_id" ) );
        // A missing scale gives 0 and leaves the scale out of the label; e.g. name Springfield,
        // scale 24000 and scan 12345 give "Springfield 1:24000 (scan 12345)".
        var scale = number( attributes, "map_scale" );

        // The thumbnail path joins map_state and drg_name, swapping .pdf for .jpg and encoding
        // spaces as %20. getString throws when either key is missing or not a string.
        var map = new USGSMapDataSource(
            scanId,
            attribute( attributes, "map_name" ) +
                (scale > 0 ? " 1:" + scale : "")
                + " (scan " + scanId + ")",
            "https://ngmdb.usgs.gov/img4/ht_icons/overlay/" +
                attributes.getString("map_state") + "/" +
                attributes.getString("drg_name").replace(".pdf", ".jpg").replace(" ", "%20"),
            attributes.getString("drg_name") + "\nImprint year: " + attribute( attributes, "imprint_year" ),
            attribute( attributes, "date_on_map" ),
            bounds
        );
        // The whole attribute object is kept because the grouping code later reads scale, byte
        // count, name, state and year from it.
        map.metadata( attributes );

        return map;
    }

    /**
     * A map source that can carry other scans of the same quadrangle; as an inner class, each
     * instance is tied to a USGSCollection.
     */
    @DataSource.Icon( "/org/cymetix/manager/resource/collection/usgs.png" )
    class USGSMapDataSource
    extends MapDataSource
    {
        /**
         * Empty for single scans; only the grouping constructor fills it, with an unmodifiable
         * copy.
         */
        private List<DataSource> alternatives = List.of();

        /**
         * Copies id, name, source, description, bounds, date and metadata from the preferred scan.
         * The year is passed empty and the date is set afterwards.
         */
        private USGSMapDataSource( USGSMapDataSource preferred,
            List<DataSource> alternatives )
        {
            super( preferred.id, preferred.name(), preferred.source().toString(),
                preferred.description().orElse( "" ), "", preferred.bounds );
            date( preferred.date().orElse( null ) );
            metadata( preferred.metadata() );
            this.alternatives = List.copyOf( alternatives );
        }

        public USGSMapDataSource(int id, String name, String url, String description, String year, CoordinateBounds bounds)
        {
            super(id, name, url, description, year, bounds);
        }

        public USGSMapDataSource(String name, String url, CalendarDate.Fixed date)
        {
            super(name, url, date);
        }

        public USGSMapDataSource(int id, String name, String url, String description, CoordinateBounds bounds)
        {
            super(id, name, url, description, bounds);
        }
    }

    @Override
    public Optional<URL> url()
    {
        try
        {
            return Optional.of( new URL( "https://ngmdb.usgs.gov/topoview/viewer/" ) );
        }
        catch( MalformedURLException ex )
        {
            return Optional.empty();
        }
    }

    @Override
    public Optional<URL> url( CoordinateBounds bounds )
    {
        try
        {
            // Viewer link at zoom 11, centred on the bounds, with latitude before longitude and
            // both converted from radians to degrees.
            return Optional.of(new URL("https://ngmdb.usgs.gov/topoview/viewer/#11/" + Math.toDegrees(bounds.getCenter().latitude) + "/" + Math.toDegrees(bounds.getCenter().longitude)));
        }
        catch( MalformedURLException ex )
        {
            return Optional.empty();
        }
    }

}
