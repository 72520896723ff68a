/*
 * Reads a KML file into features once and serves them as a sidebar tree, a vector map layer,
 * search tokens and factoids. getFeatures parses lazily into the shared features list that every
 * view uses. readFeatures is the hook GPX overrides, and elements, child and coordinates are
 * helpers both classes share. toFactoids needs a layout and a citation injected first; tags,
 * citation and layout live in transient fields set from outside.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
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

/**
 * Geographic vector source read from a KML file. Each Placemark becomes a feature: its name,
 * description and ExtendedData become properties, its TimeStamp or TimeSpan its when, and its
 * Point, LineString, Polygon (outer boundary) or MultiGeometry its geometry, in radians.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_geo_icon.svg")
@DataSource.FileExtension(extension="kml", description="Keyhole Markup Language format")
public class KML extends BasicFileWithALayoutSource
implements  DataSource.ThatHasATree,
            DataSource.ThatCanCreateALayer,
            DataSource.ThatCanCreateFactoidsInOneStage,
            DataSource.ThatRequiresUserCitation,
            DataSource.ThatCanCreateFactoidsUsingALayout
{
    /**
     * Null until the first getFeatures call, and a list after it, empty if the file couldn't be
     * read. Transient, so it is not serialized; a null value makes the next getFeatures read the
     * file.
     */
    protected transient ArrayList<Feature> features = null;

    public KML( Source s )
    {
        super(s);
    }

    /**
     * Reads the file once; later calls return the same features. A file that cannot be read
     * gives no features.
     */
    public Collection<Feature> getFeatures()
    {
        if( features == null ){
            try {
                parse();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Caching an empty list keeps a broken file from being reopened on every call; the
                // tree, layer and factoids then simply see no features.
                features = new ArrayList<>();
            }
        }
        return features;
    }

    private void parse() throws IOException
    {
        try( InputStream in = source().toInputStream() ){
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets elements and child match by local name whatever the prefix.
            dbf.setNamespaceAware(true);
            // Secure processing is on and any DOCTYPE declaration is rejected, so such a file
            // fails as unreadable.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(in);
            features = readFeatures(doc);
        } catch( ParserConfigurationException | SAXException ex ){
            // Parser errors become an IOException naming the runtime class, so a GPX file reports
            // "GPX"; getFeatures turns it into an empty result.
            throw new IOException("Not a readable " + getClass().getSimpleName() + " file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds one feature per Placemark found anywhere in the document; a placemark that ends with
     * no geometry is dropped.
     */
    protected ArrayList<Feature> readFeatures( Document doc )
    {
        ArrayList<Feature> list = new ArrayList<>();
        for( Element placemark : elements(doc.getDocumentElement(), "Placemark") ){
            Feature f = new Feature();
            child(placemark, "name").ifPresent(name -> f.properties.put("name", name));
            child(placemark, "description").ifPresent(d -> f.properties.put("description", d));
            // ExtendedData values: Data takes its direct value child and SimpleData its own text,
            // both keyed by the name attribute, so a repeated name keeps the last value.
            for( Element data : elements(placemark, "Data") ){
                child(data, "value").ifPresent(v -> f.properties.put(data.getAttribute("name"), v));
            }
            for( Element data : elements(placemark, "SimpleData") ){
                f.properties.put(data.getAttribute("name"), data.getTextContent().strip());
            }
            // Only the first TimeStamp's when is used; a date that can't be read leaves when
            // unset.
            Optional<String> when = elements(placemark, "TimeStamp").stream().findFirst().flatMap(ts -> child(ts, "when"));
            if( when.isPresent() ){
                ParseUtilities.toDateByAnyMeans(when.get()).ifPresent(d -> f.when = new When(d));
            }
            // The TimeSpan is applied after the TimeStamp, so when both exist the span wins; a
            // missing or unreadable begin or end becomes null.
            elements(placemark, "TimeSpan").stream().findFirst().ifPresent(span -> f.when = new When(
                    child(span, "begin").flatMap(ParseUtilities::toDateByAnyMeans).orElse(null),
                    child(span, "end").flatMap(ParseUtilities::toDateByAnyMeans).orElse(null)));

            // Geometry is found by descendant search, so each part of a MultiGeometry is added in
            // turn. A Point keeps only its first coordinate, and one without any adds nothing.
            for( Element point : elements(placemark, "Point") ){
                coordinates(point).stream().findFirst().ifPresent(f.geometry::add);
            }
            for( Element line : elements(placemark, "LineString") ){
                f.geometry.add(new Path(coordinates(line)));
            }
            for( Element polygon : elements(placemark, "Polygon") ){
                Region.Editable r = new Region.Editable();
                // Without an outerBoundaryIs the whole polygon is searched, so every coordinates
                // element inside it, inner boundaries included, adds border points.
                Element ring = elements(polygon, "outerBoundaryIs").stream().findFirst().orElse(polygon);
                coordinates(ring).forEach(r::addBorderCoordinate);
                f.geometry.add(r);
            }
            if( !f.geometry.isEmpty() ){
                list.add(f);
            }
        }
        return list;
    }

    /**
     * All descendants with this local name, in document order, whatever their namespace.
     */
    protected static List<Element> elements( Element parent, String localName )
    {
        // The wildcard namespace matches any namespace or none; the live NodeList is copied into a
        // plain list.
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        List<Element> list = new ArrayList<>(nodes.getLength());
        for( int i = 0; i < nodes.getLength(); i++ ){
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * The trimmed text of the first direct child with this local name.
     */
    protected static Optional<String> child( Element parent, String localName )
    {
        for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() ){
            // A DOM built without namespace awareness has no local names, so the tag name is
            // compared instead. An empty child gives "" rather than an empty Optional.
            if( n instanceof Element e && localName.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName()) ){
                return Optional.of(e.getTextContent().strip());
            }
        }
        return Optional.empty();
    }

    /**
     * KML writes "longitude,latitude[,altitude]" tuples separated by white space, in degrees.
     */
    private static List<Coordinate> coordinates( Element geometry )
    {
        List<Coordinate> coords = new ArrayList<>();
        for( Element c : elements(geometry, "coordinates") ){
            // Example: "10.5,45.2,100 11,46" splits into two tuples; the first becomes latitude
            // 45.2° and longitude 10.5° in radians, with the altitude ignored. Empty text splits
            // into one "" tuple, which has fewer than two parts and is skipped.
            for( String tuple : c.getTextContent().strip().split("\\s+") ){
                String[] parts = tuple.split(",");
                if( parts.length < 2 ) continue;
                try{
                    coords.add(new Coordinate(Math.toRadians(Double.parseDouble(parts[1])), Math.toRadians(Double.parseDouble(parts[0]))));
                }catch( NumberFormatException skipped ){
                    // a malformed tuple is left out
                }
            }
        }
        return coords;
    }

    @Override
    public void write() throws IOException
    {
        // The features are only read; there is nothing to write back.
    }

    @Override
    public boolean hasUnsavedChanges()
    {
        return false;
    }

    @Override
    public TreeModel toTree() throws IOException
    {
        EditableTreeNode root = new EditableTreeNode();
        // Each feature's node is tagged with the tags map current at this call, so tags applied
        // earlier show in the tree.
        getFeatures().stream()
            .map(f -> f.toTreeNode(true))
            .map(node -> node.tag(tags))
            .forEach(node -> root.add(node));
        return new DefaultTreeModel( root );
    }

    @Override
    public Layer toLayer() throws IOException
    {
        // Forces the read so the supplier below sees a non-null list; the supplier streams that
        // list afresh each time the layer asks.
        getFeatures();
        return new GeoVectorLayer( this, () -> features.stream() );
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException
    {
        // Both checks run before any work, and getFeatures runs here so the publisher's lambda can
        // use features directly.
        Objects.requireNonNull(layout(), "UI must inject a layout.");
        Objects.requireNonNull(cite(), "UI must inject a citation.");
        getFeatures();

        return new ParsePublisher.FactoidPublisher( parser -> {
            parser.meta.cite(cite());
            // takeWhile stops submitting once the parser is cancelled or closed; features already
            // submitted stay.
            features.stream()
                .takeWhile( feature -> !parser.isCancelled() && !parser.isClosed() )
                .map( feature -> DataParser.toFactoids(
                        position -> {
                            // A Geometry position stores the feature's first geometry in the
                            // parser's interFieldData under a generated key and returns that key
                            // for the layout to resolve. KML's readFeatures keeps only features
                            // with geometry, so get(0) exists for them.
                            if( position instanceof RecordPosition.Geometry ){
                                RecordMetaDataCache meta = parser.meta;
                                String key = "LocationKey"+Long.toString(Math.round(Math.random()*100000.0));
                                meta.interFieldData.put(key, (Location.ThatCanConvertToAFactoid) feature.geometry.get(0));
                                return Optional.of(key);
                            }
                            // Any other position is taken as a Property and looked up by name
                            // ignoring case; a missing property gives empty.
                            return Optional.ofNullable( feature.properties.getPropertyIgnoreCase(((RecordPosition.Property)position).propertyName) );
                        },
                        layout(),
                        parser ) )
                .forEach( stream -> parser.submit(stream) );
        });
    }

    /**
     * Replaced whole by clearTags and applyTags, so toTree tags with whichever map was set last.
     */
    private transient HashMap<String,Tag> tags = new HashMap<>();

    @Override
    public HashMap<String,Tag> tags()
    {
        return this.tags;
    }

    @Override
    public void clearTags()
    {
        this.tags = new HashMap<>();
    }

    @Override
    public void applyTags(HashMap<String,Tag> tags) throws IOException
    {
        this.tags = tags;
    }

    @Override
    public Stream<String> tokens() throws IOException
    {
        ArrayList<String> words = new ArrayList<>();
        // Every property value of every feature becomes one token; keys are not included.
        getFeatures().forEach( feature -> feature.properties.forEach((key,value) -> words.add( value.toString() )) );
        return words.stream();
    }

    private transient Citation cite = null;

    @Override public void cite( Citation cite ) { this.cite = cite; }
    @Override public Citation cite()
    {
        // An injected citation overrides the one the superclass supplies.
        if(cite!=null) return cite;
        else return super.cite();
    }

    private transient DataLayout layout = null;
    @Override public final void layout( final DataLayout layout ) {
        this.layout = layout;
    }
    @Override public DataLayout layout() {
        return this.layout;
    }

    @Override
    public List<Class<? extends RecordPosition>> recordpositions() {
        // Property and Geometry are exactly the two positions the resolver in toFactoids answers.
        return List.of( RecordPosition.Property.class, RecordPosition.Geometry.class );
    }

    @Override
    public String toString()
    {
        return this.name();
    }
}
