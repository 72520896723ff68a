/*
 * Reads GeoJSON-family files into Feature objects and writes edits back through the same parsed
 * JSON tree. Parsing is lazy: the feature getters, toTree, toLayer and toFactoids call parse while
 * the caches are null. parse loads the text, sets up a CRS transform when a crs member exists,
 * then walks a FeatureCollection or a lone Feature, refining the shared flavor from the members
 * each feature carries. Three caches share state: the feature list, a name map, and a map from
 * each Feature to the JSONObject it came from. update and delete keep these caches and the JSON
 * tree in step and set the unsaved flag that write clears; coordinates are degrees in the file and
 * radians in memory.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.PropertiesIgnoreCase;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.editor.VectorEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordMetaDataCache;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.world.location.relationship.MovementData;

/**
 * Geographic vector source reading and writing GeoJSON files.
 * <p>
 * Supported flavors:
 * <dl>
 * <dt>GeoJSON</dt>
 * <dd>Plain GeoJSON, optionally with date properties</dd>
 * <dt>GeoJSON-T</dt>
 * <dd>A <code>"when"</code> member on a feature</dd>
 * <dt>MF-JSON</dt>
 * <dd>Moving features with a <code>"datetimes"</code> array</dd>
 * <dt>Linked Places Format</dt>
 * <dd>Features with names, types, links, relations, id or label</dd>
 * </dl>
 * <p>
 * Coordinates are stored in radians. Files with a <code>"crs"</code> member 
 * are transformed to EPSG:4326 when read and back to their CRS when written.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_geo_icon.svg")
@DataSource.FileExtension(extension="geojson", description="GeoJSON extension of the JSON format")
@DataSource.Editor(VectorEditor.class)
public class GeoJSON extends BasicFileWithALayoutSource 
implements  DataSource.ThatHasATree, 
            DataSource.ThatCanCreateALayer, 
            DataSource.ThatCanBeEditedWithFeatures, 
            DataSource.ThatCanCreateFactoidsInOneStage,
            DataSource.ThatRequiresUserCitation,
            DataSource.ThatCanCreateFactoidsUsingALayout
{
 
    private static final Logger log = java.util.logging.Logger.getLogger(GeoJSON.class.getName());

    /**
     * Set from the file name in the constructor and overwritten by parseFeature. updateProperty
     * and toTree only distinguish plain GeoJSON from all other values.
     */
    public static enum	Flavor	
    {
        GeoJSON,
        /**
         * Chosen when a feature in a plain GeoJSON file has one of the datekeys among its
         * properties and no when object.
         */
        GeoJSON_withDateProperty,
        /**
         * Chosen when a feature has a when object or when property, unless the flavor is already
         * LinkedPlacesFormat.
         */
        GeoJSON_T,
        /**
         * Chosen whenever a feature's properties contain datetimes; that rule runs last in
         * parseFeature, so it overrides the others.
         */
        MF_JSON,
        /**
         * Chosen when a feature has any of the names, types, links, relations, id or label
         * members.
         */
        LinkedPlacesFormat
    }
    /**
     * Property keys recognised as dates<br>
     */
    public static final List<String> datekeys = List.of("when", "startdate", "enddate", "date", "starttime","endtime","time");
    
    /**
     * Deduced from the file extension and refined while parsing.<br>
     */
    private transient Flavor flavor = Flavor.GeoJSON;

    /**
     * The parsed document; update and delete edit it in place, so write serialises those edits
     * along with any members this code does not model.
     */
    private transient JSONObject json = null;

    /**
     * Null until parse or update runs; the getters and converters use a null list as the signal to
     * parse.
     */
    private transient ArrayList<Feature> features = null;

    /**
     * Keyed by feature name after parsing, or by a generated userfeature key for features added
     * through update. When several features share a name, the map keeps only the last one.
     */
    private transient HashMap<String,Feature> mappingNameToFeature = null;

    /**
     * Links each Feature to the JSONObject inside json that represents it. update rewrites that
     * object in place, and getIndexForFeature uses it to find the feature's position.
     */
    private transient HashMap<Feature,JSONObject> mappingFeaturetoJSON = null;

    /**
     * When set, write sends the text here instead of to the source file.
     */
    private transient Writer alternateWriter = null;

    /**
     * Set by update and delete, and cleared by write.
     */
    private transient boolean hasUnsavedChanges = false;
    
    
    /**
     * Every item is accepted.
     */
    @Override
    public boolean isAllowed(String item)
    {
        return true;
    }

    /**
     * Only the ending of s.toString() picks the starting flavor, and the test is case sensitive;
     * any other ending keeps GeoJSON. For example, data.mf.json gives MF_JSON and places.lp.json
     * gives LinkedPlacesFormat.
     */
    public GeoJSON( Source s )
    {
        super(s);
        String filename = s.toString();
        
        if( filename.endsWith(".geojson") ){
            flavor = Flavor.GeoJSON;
        }else if( filename.endsWith(".geojsont") || filename.endsWith(".geojson-t") ){
            flavor = Flavor.GeoJSON_T;
        }else if( filename.endsWith(".jsonmf") || filename.endsWith(".mfjson") || filename.endsWith(".mf.json") ){
            flavor = Flavor.MF_JSON;
        }else if( filename.endsWith(".jsonld") || filename.endsWith(".ldjson") || filename.endsWith(".ld.json") ){
            flavor = Flavor.LinkedPlacesFormat;
        }else if( filename.endsWith(".lp.json") ){
            flavor = Flavor.LinkedPlacesFormat;
        }
    }

    /**
     * Builds a source with an empty document whose output goes to w. The caches stay null until
     * update creates them.
     */
    public GeoJSON( Writer w )
    {
        super(null);
        alternateWriter = w;
        json = new JSONObject();
    }

    /**
     * Writes the JSON to the alternate writer if one is set, otherwise to the source file.
     * @throws IOException
     */
    @Override
    public void write() throws IOException
    {
        try {
            // Indents four spaces per nesting level.
            String rawtext = json.toString(4);

            if(alternateWriter != null) alternateWriter.write(rawtext);
            else IOUtilities.writeStringToFile(source(), rawtext);

            // Reached only after the text was written; if either exception is thrown, the flag
            // stays set.
            hasUnsavedChanges = false;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean hasUnsavedChanges() {
        return this.hasUnsavedChanges;
    }

    /**
     * Clears the feature's name and updates its dates when a date property changes.<br>
     * @param f
     * @param oldValue
     * @param newValue
     */
    @Override
    public void updateProperty(Feature f, Pair oldValue, Pair newValue)
    {
        f.name(null);

        // Plain GeoJSON never turns date properties into a When. For other flavors, the key must
        // match one of the lower-case datekeys exactly, so Date or StartDate are not recognised.
        if( flavor != Flavor.GeoJSON ){
            if(datekeys.contains(newValue.getKey().toString())){
                updateWhen(f, newValue.getKey().toString(), newValue.getValue());
            }
        }       

        // update rebuilds the feature's whole JSON object, so the edited property and any changed
        // when member are stored together.
        update(f);
    }

    @Override
    public void updateGeometry(Feature f)
    {
        update(f);
    }

    /**
     * Keeps a feature's When and its date properties in step. For date keys it parses value, which
     * must be a String, into f.when. For the when key it copies the dates of value, which must be
     * a When, into properties. A value of the wrong type throws ClassCastException.
     */
    public void updateWhen(Feature f, String key, Object value)
    {
        switch(key)
        {
            // Only GeoJSON_withDateProperty copies the When's date, startdate and enddate into
            // properties; the other flavors leave properties unchanged here.
            case "when":

                switch(flavor){
                    case GeoJSON_withDateProperty:
                    ((When)value).date().ifPresent(d -> f.properties.put("date", d.toString()));
                    ((When)value).startdate().ifPresent(d -> f.properties.put("startdate", d.toString()));
                    ((When)value).enddate().ifPresent(d -> f.properties.put("enddate", d.toString()));
                    break;

                    case MF_JSON: 
                    case GeoJSON_T: 
                    case LinkedPlacesFormat:
                    break;

                    case GeoJSON:
                    break;
                }
                break;

            case "date":
                // A value that no parser accepts sets f.when to null rather than keeping the old
                // date.
                f.when = ParseUtilities.toDateByAnyMeans( (String) value ).map( d -> new When(d)).orElse(null);
                break;

            case "startdate":
            // Keeps the existing end date and replaces the start. A When from A to B edited with
            // startdate C becomes C to B; if C does not parse, f.when becomes null.
            if(f.when != null){
                f.when = ParseUtilities.toDateByAnyMeans( (String) value ).map( d -> new When(d, f.when.enddate().orElse(null))).orElse(null);
            }else{
                f.when = ParseUtilities.toDateByAnyMeans( (String) value ).map( d -> new When(d, null) ).orElse(null);
            }
            break;

            case "enddate":
            // Mirrors the startdate case: a When from A to B edited with enddate D becomes A to D.
            if(f.when != null){
                f.when = ParseUtilities.toDateByAnyMeans( (String) value ).map( d -> new When(f.when.startdate().orElse(null), d)).orElse(null);
            }else{
                f.when = ParseUtilities.toDateByAnyMeans( (String) value ).map( d -> new When(null, d) ).orElse(null);
            }
            break;
        }
    }

    /**
     * Adds or updates a Feature in the cache and in the JSON document, 
     * and marks the source as having unsaved changes.<br>
     * @param f
     */
    @Override
    public void update(Feature f)
    {
        // Order matters: the caches and document are prepared first, then the feature's JSON
        // object is found or created, then convertFeature fills it. Only after all of that is the
        // source marked unsaved.
        try{
            // Caches are still null for a Writer-built source or one not yet parsed; creating them
            // empty here lets the first update start a new collection.
            if( features==null ) features = new ArrayList();
            if( mappingNameToFeature==null ) mappingNameToFeature = new HashMap();
            if( mappingFeaturetoJSON==null ) mappingFeaturetoJSON = new HashMap();

            // A feature not yet in the list is appended and registered under userfeature plus a
            // random number below 1,000,000. For example, a draw of 0.123456 gives
            // userfeature123456.
            if(!features.contains(f)){
                features.add(f);
                // generated key for features added by the user
                mappingNameToFeature.put("userfeature"+(int)(Math.random()*1000000), f);
            }

            // Null means the feature has no JSON object yet, because it did not come from the file
            // or an earlier update.
            JSONObject f_json = mappingFeaturetoJSON.get(f);

            if(f_json==null){
                if( this.json==null ) this.json = new JSONObject();

                // An empty document is first turned into an empty FeatureCollection.
                if(this.json.length() ==  0){
                    this.json.put("type", "FeatureCollection");
                    this.json.put("features", new JSONArray());
                }

                // If the document has no type member, get throws JSONException; the catch below
                // logs it, and no JSON object is made for the feature.
                if(Objects.equals(this.json.get("type"), "Feature")){
                    /**
                     * A single top-level Feature is moved into a new FeatureCollection.
                     */
                    JSONObject soloFeatureToMove = this.json;
                    this.json = new JSONObject();
                    this.json.put("type", "FeatureCollection");
                    this.json.put("features", new JSONArray());
                    // The moved object keeps its identity, so its entry in mappingFeaturetoJSON
                    // now points into the new features array.
                    this.json.getJSONArray("features").put( soloFeatureToMove );
                }

                // The new object is added to the array before convertFeature fills it. It is
                // registered so later updates rewrite it instead of appending another object.
                f_json = new JSONObject();
                json.getJSONArray("features").put(f_json);

                mappingFeaturetoJSON.put(f, f_json);
            }

            // convertFeature replaces type, geometry and properties on the object. Members it does
            // not write, such as names or links, are kept.
            convertFeature( f, f_json );

            hasUnsavedChanges = true;

        } catch( JSONException ex ){
            ex.printStackTrace();
        }
    }

    @Override
    public void delete(Feature f)
    {
        // The JSON entry is removed first, by position. getIndexForFeature throws
        // IllegalArgumentException when f has no object in the features array; in that case none
        // of the caches change.
        JSONArray json_f = json.optJSONArray("features");
        
        if( json_f!=null ){
            json_f.remove( getIndexForFeature(f) );
        }

        if( features==null ) return;
        if( mappingNameToFeature==null ) return;
        if( mappingFeaturetoJSON==null ) return;

        if(features.contains(f))
            features.remove(f);

        // removeIf compares with ==, so it drops every key mapped to this exact object.
        if(mappingNameToFeature.containsValue(f))
            mappingNameToFeature.entrySet().removeIf( entry-> entry.getValue() == f );

        if(mappingFeaturetoJSON.containsKey(f))
            mappingFeaturetoJSON.remove(f);

        hasUnsavedChanges = true;
    }

    /**
     * Loads the source file and rebuilds the feature caches.<br>
     */
    private void parse() throws IOException
    {
        // Rebuilds all three caches and the document from the file. Calling it again discards any
        // in-memory edits that were not written.
        log.fine("Parsing GeoJSON file...");

        try {

            features = new ArrayList();
            mappingNameToFeature = new HashMap();
            mappingFeaturetoJSON = new HashMap();

            String rawtext = IOUtilities.loadFileAsString( source() );

            // JSONTokener reads a single JSON value. A top level that is not an object throws
            // JSONException, which is turned into IOException below.
            this.json = new JSONObject( new JSONTokener( rawtext ) );

            // parseProjection sets the transforms that parseCoordinate reads, so it must run
            // before any feature is parsed.
            if( this.json.has("crs") ){

                parseProjection(this.json.getJSONObject("crs"));

                try {

                String projection = crsNameToEpsg( this.json.getJSONObject("crs").getJSONObject("properties").getString("name"));

                CRSFactory CRS_FACTORY = new CRSFactory();
                CoordinateTransformFactory CT_FACTORY = new CoordinateTransformFactory();

                CoordinateReferenceSystem srcCrs = CRS_FACTORY.createFromName( projection );
                CoordinateReferenceSystem dstCrs = CRS_FACTORY.createFromName( "EPSG:4326" );

                CT_FACTORY.createTransform( srcCrs, dstCrs );

                }catch(Exception ex1){
                    log.warning(ex1.getMessage());
                    ex1.printStackTrace();
                }
            }

            // The type is compared ignoring case. A document whose type is neither
            // FeatureCollection nor Feature loads with no features and no error.
            if( this.json.has("type") && this.json.getString("type").equalsIgnoreCase("FeatureCollection") ){

                parseFeatureCollection( this.json );
            }

            if( this.json.has("type") && this.json.getString("type").equalsIgnoreCase("Feature") ){

                parseFeature( this.json );
            }

        } catch (JSONException ex) {

            log.severe(ex.getMessage());
            ex.printStackTrace();
            throw new IOException(ex);
        }
    }

    /**
     * Matches by reference, not equals, because the cached object is the same instance that sits
     * in the array. For example, with features [a, b, c] and f mapped to b, it returns 1.
     */
    private int getIndexForFeature(Feature f)
    {
        JSONObject toCheck_f = mappingFeaturetoJSON.get(f);
        JSONArray json_features = this.json.optJSONArray("features");

        if( json_features !=null ){
            for( int i=0; i < json_features.length(); i++ ){
                Object json_f = json_features.opt(i);
                if( json_f!=null ){
                    if( json_f == toCheck_f ){
                        return i;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Feature is not in this GeoJSON file.");
    }

    /**
     * Parses each feature of a FeatureCollection; a feature that fails 
     * to parse is logged and skipped.
     * @param json 
     * @throws java.io.IOException 
     */
    
    private void parseFeatureCollection( JSONObject json )
    throws IOException
    {
        // A missing features member, or one that is not an array, gives no features.
        JSONArray fc_features_json = json.optJSONArray("features");

        if( fc_features_json == null ) return;

        for( int i=0; i< fc_features_json.length(); i++ )
        {
            try {

                // An entry that is not an object makes parseFeature fail. The catch logs the
                // failure and the loop goes on, so one bad feature does not stop the others.
                parseFeature(fc_features_json.optJSONObject(i));

            }catch( Exception ex ){
                log.severe(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds one Feature from a feature object. It finds a date in several places, refines the
     * shared flavor, copies the properties and parses the geometry. The result is registered in
     * all three caches against this exact JSONObject. Because flavor is a field, each feature can
     * change it for the whole file, and the last rule that fires wins.
     */
    private void parseFeature( JSONObject json )
    throws IOException, JSONException
    {
        String feature_type_json = json.optString("type","none");
        
        // Missing properties become an empty object, so the later has() checks need no null test.
        JSONObject properties_json = json.optJSONObject("properties", new JSONObject());
        JSONObject geometry_json = json.optJSONObject("geometry");
        JSONObject when_json = json.optJSONObject("when");
        JSONArray names_json = json.optJSONArray("names");
        JSONArray types_json = json.optJSONArray("types");
        JSONArray links_json = json.optJSONArray("links");
        JSONArray relations_json = json.optJSONArray("relations");
        // id and label are read as strings, or null when absent.
        String id_json = json.optString("id", null );
        String label_json = json.optString("label", null );
        JSONArray datetimes_json = null;

        When when = null;

        // A when value is searched in order: the feature's own when member, then the first types
        // entry, then the first names entry. Any failure while reading it is ignored and leaves
        // when null.
        try{
            if( when_json == null && types_json != null && types_json.length() > 0 && types_json.getJSONObject(0).has("when") ){
                when_json =

                types_json.getJSONObject(0).getJSONObject("when");
            }

            if( when_json == null && names_json != null && names_json.length() > 0 && names_json.getJSONObject(0).has("when") ){
                when_json =

                names_json.getJSONObject(0).getJSONObject("when");
            }

            // A when property string is used only when no when object was found.
            if( when_json == null && properties_json.has("when") ){
                when = new When( properties_json.getString( "when" ) );
            }

            if( when == null && when_json != null ){
                when = new When( when_json );
            }
        }catch(Exception e){}
        
        // Any of these Linked Places members sets the flavor, which then blocks the GeoJSON_T rule
        // below.
        if( names_json!=null || types_json!=null || links_json!=null || relations_json!=null || id_json!=null || label_json!=null){
            flavor = Flavor.LinkedPlacesFormat;
        }

        if( ( when_json != null || when != null) && flavor != Flavor.LinkedPlacesFormat ){
            flavor = Flavor.GeoJSON_T;
        }

        // The date-property check runs only while the flavor is still plain GeoJSON. For example,
        // a feature in a .geojson file with a startdate property and no when member sets
        // GeoJSON_withDateProperty.
        if( when_json==null && flavor == Flavor.GeoJSON ){
            for( String key : datekeys ){
                if( properties_json.has(key) ){
                    flavor = Flavor.GeoJSON_withDateProperty;
                    break;
                }
            }
        }

        // Date properties override any When found above, and startdate or enddate in turn override
        // date. A value that does not parse becomes a null side of the When.
        if (properties_json.has("date")) {
            when = new When( ParseUtilities.toDateByAnyMeans(properties_json.optString("date", "")).orElse(null) );
        }
        if (properties_json.has("startdate") || properties_json.has("enddate")) {
            when = new When(
                ParseUtilities.toDateByAnyMeans(properties_json.optString("startdate", "")).orElse(null),
                ParseUtilities.toDateByAnyMeans(properties_json.optString("enddate", "")).orElse(null)
            );
        }

        if( properties_json.has("datetimes") ) flavor = Flavor.MF_JSON;
        /**
         * Only more than one datetime makes the geometry a moving point.
         */
        if( properties_json.has("datetimes") && properties_json.getJSONArray("datetimes").length()>1 ) 
        datetimes_json = properties_json.getJSONArray("datetimes");

        // Scalar values are stored as strings, and nested arrays or objects as the JSON values
        // themselves. convertFeature later turns integer-looking strings back into numbers.
        PropertiesIgnoreCase properties = new PropertiesIgnoreCase();

        properties_json.keys().forEachRemaining((Object key) ->
        {
            try
            {
                Object value = properties_json.get(key.toString());

                if( !(value instanceof JSONArray || value instanceof JSONObject) ){
                    if(value!=null){
                        properties.put( key.toString(), value.toString() );
                    }
                }else{
                    properties.put( key.toString(), value );
                }

            }catch( JSONException ex ){
                log.severe(ex.getMessage());
                ex.printStackTrace();
            }
        });

        Feature feature = new Feature(
            properties,
            parseGeometry(geometry_json, datetimes_json),
            when
        );

        // label is applied after id, so a feature with both is named by its label.
        if( id_json!=null ) feature.name(id_json);
        if( label_json!=null ) feature.name(label_json);

        log.fine("Parsed GeoJSON feature for "+properties);

        features.add(feature);
        // When features share a name, the list keeps all of them but the name map keeps only the
        // last.
        mappingNameToFeature.put(feature.name(), feature);
        // The map points at the parsed object itself, which is still inside json, so later updates
        // change the document in place.
        mappingFeaturetoJSON.put(feature, json);
    }

    /**
     * A null geometry yields an empty list.
     * @param json
     * @param datetimes_json
     * @return
     * @throws IOException
     * @throws JSONException 
     */
    private ArrayList<Location> parseGeometry(JSONObject json, JSONArray datetimes_json)
    throws IOException, JSONException
    {
        if( json==null ){
            return new ArrayList();
        }

        // The type is lower-cased, so Point and point both match. An unknown type gives an empty
        // list through the default case.
        String type = json.optString("type").toLowerCase();
        final JSONArray coordinates = json.optJSONArray("coordinates");

        /**
         * Datetimes turn the geometry into a moving point.
         */
        if( datetimes_json==null && json.has("datetimes") ) datetimes_json = json.optJSONArray("datetimes");

        // Any datetimes array overrides the declared type. coordinates is then read as a list of
        // positions paired with datetimes by index.
        if( datetimes_json!=null ) type = "movingpoint";

        switch(type)
        {
            case "multipolygon":

                ArrayList<Location> polygons = new ArrayList();

                for( int i=0; i < coordinates.length(); i++ )
                {
                    final Region.Editable r = new Region.Editable();
                    JSONArray polygon = coordinates.getJSONArray(i);

                    // Each polygon becomes one Region from its outer ring, the first. A Region has
                    // one border, so inner rings (holes) are left out, as KML's are.
                    if( polygon.length() > 0 )
                    {
                        JSONArray polygon_inner_outer = polygon.getJSONArray(0);

                        for( int c=0; c < polygon_inner_outer.length(); c++ )
                        {
                            try{
                                JSONArray jcoord = polygon_inner_outer.getJSONArray(c);
                                r.addBorderCoordinate( parseCoordinate(jcoord) );
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    // A polygon with no rings still adds an empty Region, so the list has one
                    // entry per polygon.
                    polygons.add( r );
                }
                return polygons;

            case "polygon":
                final Region.Editable r = new Region.Editable();
                JSONArray polygon = coordinates;

                // Only the outer ring, the first, becomes the border; inner rings (holes) are left
                // out, as a Region has one border. A coordinate that fails to parse is logged and
                // skipped.
                if( polygon.length() > 0 )
                {
                    JSONArray polygon_inner_outer = polygon.getJSONArray(0);

                    for( int c=0; c < polygon_inner_outer.length(); c++ )
                    {
                        try{
                            JSONArray jcoord = polygon_inner_outer.getJSONArray(c);
                            r.addBorderCoordinate( parseCoordinate(jcoord) );
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                return new ArrayList( List.of( r ) );

            case "multilinestring":

                ArrayList<Location> lines = new ArrayList();

                // Each line becomes one Path. A position that fails to parse is logged and
                // skipped, and the rest of the line is kept.
                for( int i=0; i < coordinates.length(); i++ )
                {
                    JSONArray line = coordinates.getJSONArray(i);

                    final Path p = new Path();
                    for( int c=0; c < line.length(); c++ )
                    {
                        try{
                            JSONArray jcoord = line.getJSONArray(c);
                            p.addCoordinate( parseCoordinate(jcoord) );
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    lines.add( p );
                }
                return lines;

            case "linestring":

                final Path p = new Path();
                for( int c=0; c < coordinates.length(); c++ )
                {
                    try{
                        JSONArray jcoord = coordinates.getJSONArray(c);
                        p.addCoordinate( parseCoordinate(jcoord) );
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                return new ArrayList( List.of( p ) );

            case "multipoint":

                ArrayList<Location> points = new ArrayList();

                for( int c=0; c < coordinates.length(); c++ )
                {
                    try{
                        JSONArray jpoint = coordinates.getJSONArray(c);
                        points.add( parseCoordinate(jpoint) );
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                return points;

            case "point":

                // A point's coordinates is a single position such as [lon, lat]. A parse failure
                // here is not caught, so it fails the whole feature.
                JSONArray jcoord = coordinates;

                return new ArrayList( List.of( parseCoordinate(jcoord) ) );
                
            case "movingpoint":

                // Position c is paired with datetimes entry c, parsed as ISO 8601 and converted to
                // a fixed date; an unparseable datetime leaves the date null. If datetimes is
                // shorter than coordinates, getString throws for the extra positions, and they are
                // logged and skipped.
                ArrayList coords = new ArrayList( coordinates.length() );

                for( int c=0; c < coordinates.length(); c++ )
                {
                    try{

                        JSONArray jcoord2 = coordinates.getJSONArray(c);

                        coords.add( 
                            new MovementData(null)
                                .location( parseCoordinate(jcoord2) )
                                .date(CalendarDate.fromISO8601String( datetimes_json.getString(c) ).map( date -> date.toFixedDate() ).orElse(null))
                        );

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                return  coords;

            // GeometryCollection falls through to default and yields no locations.
            case "geometrycollection":

            default:
                return new ArrayList();
        }
    }

    /**
     * Reads a lon/lat pair in degrees, transformed from the file's CRS 
     * when one is set, and returns it in radians.<br>
     * @param jcoord
     * @return
     * @throws JSONException 
     */
    private Coordinate parseCoordinate( JSONArray jcoord )
    throws JSONException
    {
        // GeoJSON positions are [longitude, latitude], so index 1 is the latitude. For example,
        // [90, 0] gives latitude 0 and longitude π/2. Any third value such as altitude is ignored.
        double
        lat = Math.toRadians( jcoord.getDouble(1) ), 
        lon = Math.toRadians( jcoord.getDouble(0) );

        /**
         * The file's CRS replaces the plain degree values.
         */
        if( coordinatetransform != null ){

            // The raw file values go in as x and y, and EPSG:4326 degrees come out. These replace
            // the values above and are converted to radians.
            ProjCoordinate src = new ProjCoordinate(jcoord.getDouble(0), jcoord.getDouble(1));
            ProjCoordinate dst = new ProjCoordinate();
            coordinatetransform.transform(src, dst);

            lon = Math.toRadians(dst.x);
            lat = Math.toRadians(dst.y);
        }

        return new Coordinate( lat, lon );
    }

    /**
     * Reverses parseCoordinate: radians become degrees, pass through the inverse transform when a
     * file CRS was read, and are written as [lon, lat]. Without a CRS, latitude π/4 and longitude
     * 0 give about [0, 45].
     */
    private JSONArray convertCoordinate( Coordinate coord )
    {
        double lat = Math.toDegrees(coord.latitude),
               lon = Math.toDegrees(coord.longitude);

        if( coordinatetransforminverse != null ){

            ProjCoordinate src = new ProjCoordinate();
            ProjCoordinate dst = new ProjCoordinate(lon, lat);

            // Here dst holds the input in EPSG:4326 and src receives the result in the file's CRS.
            coordinatetransforminverse.transform( dst, src );
            
            lon = src.x;
            lat = src.y;
        }

        return new JSONArray(List.of( lon, lat ));
    }

    private JSONArray convertRegion( Region r )
    {
        // The border is written as a single ring wrapped in the polygon array, e.g.
        // [[[lon,lat],...]]. Only a file's outer ring was read, so its inner rings are not written.
        JSONArray inner = new JSONArray();
        JSONArray outer = new JSONArray(List.of(inner));

        for( Coordinate c : r.getBorderAsCoordinates() ){
            inner.put(convertCoordinate(c));
        }
        return outer;
    }

    /**
     * Writes one position per path coordinate, in order, as a LineString's coordinates.
     */
    private JSONArray convertPath( Path p )
    {
        JSONArray coordinates = new JSONArray();

        for( Coordinate c : p.getPathAsCoordinates() ){
            coordinates.put(convertCoordinate(c));
        }
        return coordinates;
    }

    /**
     * Every element must be MovementData or the cast throws ClassCastException. Only each step's
     * location is written, as a list of positions.
     */
    private JSONArray convertMovement( List<? extends Location> m )
    {
        JSONArray coordinates = new JSONArray();
        
        m.stream()
            .map( md -> (MovementData) md )
            .map( md -> md.location() )
            .map( c -> convertCoordinate(c) )
            .forEach( cc -> coordinates.put(cc) );

        return coordinates;
    }

    /**
     * Rebuilds the given object from the Feature. Fresh geometry and properties objects replace
     * any old ones, and type is always set to Feature.
     */
    private JSONObject convertFeature(Feature feature, JSONObject feature_json)
    throws JSONException
    {
        JSONObject geometry_json = new JSONObject();
        JSONObject properties_json = new JSONObject();

        feature_json.put("type","Feature");
        feature_json.put("geometry", geometry_json );
        feature_json.put("properties", properties_json );

        feature.properties.forEach( (key, value) -> {
            try{

                if( !(value instanceof JSONArray || value instanceof JSONObject) ){
                    // Only an optional sign plus digits without a leading zero becomes a number,
                    // e.g. "42" or "-7"; "3.5", "1e3" and "01234" stay strings. The value is parsed
                    // as a double, so very long digit runs lose precision.
                    if( value.toString().matches("^[+-]?(0|[1-9]\\d*)$") ){
                        try{
                            properties_json.put(key.toString(), Double.parseDouble(value.toString()));
                        }catch(JSONException | NumberFormatException e){
                            properties_json.put(key.toString(), value);
                        }
                    }else{
                        properties_json.put(key.toString(), value);
                    }
                }else{
                    properties_json.put(key.toString(), value);
                }

            }catch( JSONException ex ){
                ex.printStackTrace();
            }
        });

        // when is written only for a non-empty When; otherwise any when member already on the
        // object is left as it was.
        if( feature.when!=null && !feature.when.isEmpty() ){
            feature_json.put("when", feature.when.toJSON());
        }

        convertGeometry( feature.geometry, geometry_json );

        return feature_json;
    }

    private JSONObject convertGeometry(List<? extends Location> geometry, JSONObject geometry_json)
    throws JSONException
    {
        // When determineGeometryJSONType returns null, the geometry is left without coordinates.
        geometry_json.put("type", determineGeometryJSONType(geometry) );

        // no geometry to write
        if( determineGeometryJSONType(geometry) == null ) return geometry_json;

        // The case labels are lower case because the type names are returned capitalised.
        switch( determineGeometryJSONType(geometry).toLowerCase() )
        {
            case "multipolygon":

                JSONArray coordinates = new JSONArray();
                
                geometry.forEach(( Location location ) -> {
                    coordinates.put( convertRegion( (Region) location ) );
                });

                geometry_json.put( "coordinates", coordinates );

                break;

            case "polygon":

                geometry_json.put( "coordinates", convertRegion( (Region) (geometry.get(0)) ) );

                break;

            case "linestring":

                // A MovementData list is also typed LineString, so the first element decides which
                // converter writes it.
                if( geometry.get(0) instanceof MovementData ){
                    geometry_json.put( "coordinates", convertMovement( geometry ) );
                }else{
                    geometry_json.put( "coordinates", convertPath( (Path) (geometry.get(0)) ) );
                }
                break;

            case "point":

                geometry_json.put( "coordinates", convertCoordinate( (Coordinate) geometry.get(0) ) );
                break;

            case "multipoint":

                JSONArray points = new JSONArray();
                geometry.forEach(( Location location ) -> points.put( convertCoordinate( (Coordinate) location ) ));
                geometry_json.put( "coordinates", points );
                break;

            case "multilinestring":

                JSONArray lines = new JSONArray();
                geometry.forEach(( Location location ) -> lines.put( convertPath( (Path) location ) ));
                geometry_json.put( "coordinates", lines );
                break;
        }

        return geometry_json;
    }

    /**
     * Only the list size and the first element's class are checked. For example, three Regions
     * give MultiPolygon, one Path gives LineString, and any number of MovementData also gives
     * LineString.
     */
    private static String determineGeometryJSONType( List<? extends Location> geometry )
    {
        if( geometry.isEmpty() ){
            return null;
        }

        if( geometry.size() > 1 && geometry.get(0) instanceof Region ){
            return "MultiPolygon";
        }
        if( geometry.size() == 1 && geometry.get(0) instanceof Region ){
            return "Polygon";
        }
        if( geometry.size() > 1 && geometry.get(0) instanceof Path ){
            return "MultiLineString";
        }
        if( geometry.size() == 1 && geometry.get(0) instanceof Path ){
            return "LineString";
        }
        if( geometry.size() >= 1 && geometry.get(0) instanceof MovementData ){
            return "LineString";
        }
        if( geometry.size() > 1 && geometry.get(0) instanceof Coordinate ){
            return "MultiPoint";
        }
        if( geometry.size() == 1 && geometry.get(0) instanceof Coordinate ){
            return "Point";
        }
        return null;
    }

    /**
     * Transforms between the file's CRS and EPSG:4326; 
     * null when the file has no usable crs member.
     */
    CoordinateTransform coordinatetransform = null;
    /**
     * Set together with coordinatetransform in parseProjection; convertCoordinate reads this one
     * when writing.
     */
    CoordinateTransform coordinatetransforminverse = null;

    /**
     * Reads properties.name from the crs object and builds transforms both ways with EPSG:4326.
     * For example, urn:ogc:def:crs:EPSG::3857 becomes EPSG:3857. On any failure, such as a name
     * with no code, it only logs, and a transform not yet created stays as it was.
     */
    private void parseProjection(JSONObject json)
    {
        try {

            String projection = crsNameToEpsg( json.getJSONObject("properties").getString("name"));

            CRSFactory CRS_FACTORY = new CRSFactory();
            CoordinateTransformFactory CT_FACTORY = new CoordinateTransformFactory();

            CoordinateReferenceSystem srcCrs = CRS_FACTORY.createFromName( projection );
            CoordinateReferenceSystem dstCrs = CRS_FACTORY.createFromName( "EPSG:4326" );

            coordinatetransform = CT_FACTORY.createTransform( srcCrs, dstCrs );
            coordinatetransforminverse = CT_FACTORY.createTransform( dstCrs, srcCrs );

            }catch(Exception ex1){
                log.warning(ex1.getMessage());
                ex1.printStackTrace();
            }
    }

    /**
     * Converts a CRS name to the form EPSG:&lt;code&gt;, taking the code 
     * after the last colon.<br>
     * @param name
     * @return the EPSG name, or null if none can be derived
     */
    public String crsNameToEpsg(String name) 
    {
        if (name == null) {
            return null;
        }

        // Normalize spacing
        name = name.trim();

        // Already good
        if (name.startsWith("EPSG:")) {
            return name;
        }

        // For example, urn:ogc:def:crs:EPSG::4326 gives EPSG:4326. A name ending in a colon, or
        // with no colon such as 4326 alone, gives null.
        int idx = name.lastIndexOf(':');
        if (idx >= 0 && idx < name.length() - 1) {

            String code = name.substring(idx + 1).trim();
            return "EPSG:" + code;
        }

        // fallback: cannot parse
        return null;
    }

    public Set<String> getFeatureNames()
    {
        // parse creates the caches before reading the file, so after a failed load they are empty
        // rather than null, and later calls do not try again.
        if( mappingNameToFeature == null ){
            try {
                parse();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return mappingNameToFeature.keySet();
    }

    public Collection<Feature> getFeatures()
    {
        if( features == null ){
            try {
                parse();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return features;
    }

    /**
     * Returns the internal map itself, so callers see and make changes to the cache.
     */
    public HashMap<String, Feature> getFeatureMap()
    {
        if( mappingNameToFeature == null ){
            try {
                parse();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return mappingNameToFeature;
    }

    /**
     * Looks up by exact, case-sensitive key: either a parsed name or a generated userfeature key.
     */
    public Optional<Feature> getFeature( String name )
    {
        if( features == null ){
            try {
                parse();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return Optional.ofNullable( mappingNameToFeature.get(name) );
    }

    /**
     * Returns a tree of the features that pass the filter.<br>
     * @return javax.swing.tree.TreeModel
     * @throws java.io.IOException
     */
    @Override
    public TreeModel toTree() throws IOException
    {
        if( features == null ){
            parse();
        }

        // The filter is reloaded from metadata on every call, so a changed filter string applies
        // to the next tree.
        updateFilter();

        EditableTreeNode root = new EditableTreeNode();

        // The filter node is added first, ahead of the feature nodes.
        if(filter!=null){
            root.add( new EditableTreeNode(filter) );
        }

        // Each feature node is tagged with the current tags map.
        features.stream()
            .filter(f -> isFilteredIn(f))
            .map(f -> f.toTreeNode( (flavor != Flavor.GeoJSON ) ) )
            .map(node -> node.tag(tags))
            .forEach(node -> root.add(node));

        return new DefaultTreeModel( root );
    }

    @Override
    public Layer toLayer() throws IOException, JSONException
    {
        if( features == null ){
            parse();
        }

        updateFilter();

        // The supplier reads features and the filter each time it is called, so the layer reflects
        // later edits.
        return new GeoVectorLayer( this, () -> features.stream().filter(f -> isFilteredIn(f)) );
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException 
    {
        // Layout and citation must be injected before this call, or NullPointerException is thrown
        // with these messages.
        Objects.requireNonNull(layout(), "UI must inject a layout.");
        Objects.requireNonNull(cite(), "UI must inject a citation.");

        if( features == null ){
            parse();
        }

        updateFilter();

        /**
         * Factoids are generated in a single stage, one stream per 
         * feature that passes the filter, until the parser is cancelled 
         * or closed.<br>
         */
        return new ParsePublisher.FactoidPublisher( parser -> {

            // The citation is set on the parser's metadata before any feature is submitted.
            parser.meta.cite(cite());

            // takeWhile stops at the first feature reached after the parser is cancelled or
            // closed; streams already submitted are not withdrawn.
            features.stream()

                .takeWhile( feature-> !parser.isCancelled() && !parser.isClosed() )
                .filter(f -> isFilteredIn(f))
                .map(
                    feature -> 
                        DataParser
                        .toFactoids(
                        position ->{
                            // The layout asks for values by position. A Geometry position yields a
                            // key into interFieldData that holds the first location, and a
                            // Property position yields that property's value, matched ignoring
                            // case, or empty.
                            if( position instanceof RecordPosition.Geometry ){

                                RecordMetaDataCache meta = parser.meta;
                                // A feature without geometry gives no geometry value.
                                if( feature.geometry.isEmpty() ) return Optional.empty();
                                // The key is LocationKey plus a random whole number from 0 to
                                // 100000, for example LocationKey4217.
                                String key = "LocationKey"+Long.toString(Math.round(Math.random()*100000.0));
                                // Only the first location is used, and it must implement
                                // Location.ThatCanConvertToAFactoid or the cast throws.
                                Location.ThatCanConvertToAFactoid geometry = (Location.ThatCanConvertToAFactoid)(feature.geometry.get(0)); 

                                /**
                                 * The geometry is handed to the parser through 
                                 * interFieldData under a generated key.<br>
                                 */
                                parser.meta.interFieldData.put(key, geometry);

                                return Optional.of(key);
                            }
                            // Any position that is not Geometry is cast to Property.
                            return Optional.ofNullable( feature.properties.getPropertyIgnoreCase(((RecordPosition.Property)position).propertyName) );
                        },
                        layout(), 
                        parser
                    )
                )
                .forEach( stream -> parser.submit(stream) )
                ;
        });
    }

    public Flavor flavor() {
        return this.flavor;
    }

    public void flavor( Flavor flavor ) {
        this.flavor = flavor;
    }

    /**
     * Applied to every tree node in toTree. applyTags stores the caller's map itself, so later
     * changes to that map show here.
     */
    private transient HashMap<String,Tag> tags = new HashMap();

    @Override
    public HashMap<String,Tag> tags() 
    {
        return this.tags;
    }

    @Override
    public void clearTags() 
    {
        this.tags = new HashMap();
    }

    @Override
    public void applyTags(HashMap<String,Tag> tags)
    throws IOException
    {
        this.tags = tags;
    }

    /**
     * Null means every feature passes; updateFilter sets it from metadata.
     */
    private Filter filter = null;

    /**
     * Deserialize the import filter (if any) from metadata.
     */
    public void updateFilter()
    {
        filter = Filter.from( metadata().getString("filter", null) );
    }
    /**
     * Checks whether any property of the feature matches the filter.
     * @param f
     * @return true if there is no filter or a property matches
     */
    public boolean isFilteredIn( Feature f )
    {
        if( filter == null ) return true;

        // A match on any single property is enough. Values are compared through toString, so
        // nested arrays or objects match on their JSON text.
        return f.properties.entrySet().stream().anyMatch(e -> filter.isMatch(e.getKey().toString(), e.getValue().toString()));
    }

    @Override
    public Stream<String> tokens()
    throws IOException 
    {
        // Collects every property value of every feature, in feature order and including
        // duplicates; keys are not included.
        ArrayList<String> words = new ArrayList();
        
        getFeatures().forEach( feature -> 
            feature.properties.forEach((key,value) -> {
                words.add( value.toString() );
            })
        );
        return words.stream();
    }

    private transient Citation cite = null;

    @Override public void cite( Citation cite ) { this.cite = cite; }
    @Override public Citation cite()
    {
        // A citation set here takes precedence; otherwise the superclass supplies one.
        if(cite!=null) return cite;
        else return super.cite(); 
    }

    /**
     * Must be set before toFactoids, which requires it to be non-null.
     */
    private transient DataLayout layout = null;
    @Override public final void layout( final DataLayout layout ) {
        this.layout = layout;
    }
    @Override public DataLayout layout() {
        return this.layout;
    }

    @Override
    public List<Class<? extends RecordPosition>> recordpositions() {
        // Layouts can address a feature by property name or by its geometry, matching the two
        // branches in toFactoids.
        return List.of( RecordPosition.Property.class, RecordPosition.Geometry.class );
    }

    @Override
    public String toString()
    {
        return this.name();
    }

}// end class GeoJSON
