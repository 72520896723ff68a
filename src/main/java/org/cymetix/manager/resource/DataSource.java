package org.cymetix.manager.resource;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

import java.awt.Image;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Flow;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;

import org.json.JSONException;
import org.openide.util.Exceptions;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.collection.CitationSource;
import org.cymetix.manager.resource.collection.DOI;
import org.cymetix.manager.resource.collection.DOIArticle;
import org.cymetix.manager.resource.collection.FolderSource;
import org.cymetix.manager.resource.collection.GitHubProject;
import org.cymetix.manager.resource.collection.MapDataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.geocoder.PeriodO;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.type.BasicImageSource;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.manager.resource.type.CityJSON;
import org.cymetix.manager.resource.type.EpiDoc;
import org.cymetix.manager.resource.type.GEDCOM;
import org.cymetix.manager.resource.type.GPX;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.GeoTIFF;
import org.cymetix.manager.resource.type.GoogleSheets;
import org.cymetix.manager.resource.type.HTML;
import org.cymetix.manager.resource.type.JSON;
import org.cymetix.manager.resource.type.KML;
import org.cymetix.manager.resource.type.NDJSON;
import org.cymetix.manager.resource.type.OSM;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.resource.type.SQL;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.manager.resource.type.TTL;
import org.cymetix.manager.resource.type.Text;
import org.cymetix.manager.resource.type.UnresolvedDataSource;
import org.cymetix.manager.resource.type.XLS;
import org.cymetix.manager.resource.type.XML;
import org.cymetix.manager.resource.type.custom.ATF;
import org.cymetix.manager.resource.type.custom.AWOISWrecks;
import org.cymetix.manager.resource.type.custom.CLIWOC;
import org.cymetix.manager.resource.type.custom.CityLines;
import org.cymetix.manager.resource.type.custom.ENCWrecks;
import org.cymetix.manager.resource.type.custom.HURDAT;
import org.cymetix.manager.resource.type.custom.SlaveVoyages;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.util.Pair;

/**
 * A reference to a document, dataset, database or web resource that can be read.
 * Implementations are identified from their {@link Source} by
 * {@link #fromSource(Source)} and persisted as a summary with
 * {@link #toSummaryJSON()}.
 *
 * @see Source
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
public interface DataSource {

	/**
	 * A Source whose underlying data can be edited and written back.
	 */
	public static interface ThatCanBeEdited extends DataSource {
		/**
		 * Write new data or update existing data in the underlying Source.
		 */
		public void write() throws IOException;

		/**
		 * Determine if the underlying Source has unsaved changes.
		 *
		 * @return
		 */
		public boolean hasUnsavedChanges();
	}

	public static interface ThatCanBeEditedWithFeatures extends ThatCanBeEdited {
		public void update(Feature f);

		public void updateProperty(Feature f, Pair propKeyName, Pair propKeyVal);

		public void updateGeometry(Feature f);

		public void delete(Feature f);

		/**
		 * Check if a certain attribute of this should be shown.
		 *
		 * @param permission
		 * @return
		 */
		public boolean isAllowed(String permission);
	}

	/**
	 * This interface refers to any Sources that provide access to String data.
	 */
	public static interface ThatHasText extends DataSource {
		/**
		 * The total full text derived from the Source data.
		 *
		 * @return
		 * @throws java.io.IOException
		 */
		public String text() throws IOException;

		/**
		 * The pages of text derived from the Source data.
		 *
		 * @return
		 * @throws java.io.IOException
		 */
		public List<String> pages() throws IOException;

		/**
		 * Return a stream of tokens from all Strings representing a Source.
		 *
		 * @return
		 * @throws IOException
		 */
		public Stream<String> tokens() throws IOException;
	}

	/**
	 * ThatCanBeTagged and ThatHasText also declare tokens(), so one implementation satisfies each
	 * of them.
	 */
	public static interface ThatHasATable extends DataSource, ThatCanBeEdited, ThatCanBeTagged, ThatCanCreateFactoidsUsingALayout {
		/**
		 * A representation of the resource as a flat table.
		 *
		 * @return
		 * @throws IOException
		 */
		public TableModel toTable() throws IOException;

		/**
		 * @return the query used to select data from this Source.
		 */
		String query();

		/**
		 * Set the query used to select data from this Source.
		 * @param query
		 */
		void query(String query);

		/**
		 * The names of the tables in this Source.
		 * @return
		 */
		List<String> tables();

		/**
		 * Changes the current table.
		 * @param tableName
		 */
		void currentTable(String tableName);

		/**
		 * @return The current table.
		 */
		String currentTable();

		/**
		 * Add a row at the indicated row.
		 * @param row
		 */
		void addRow(int row);

		/**
		 * Append a blank column to the end of the row.
		 * @return the column index of the newly added column
		 */
		public default int addColumn() {
			// A column index of -1 asks for the new column at the end.
			return addColumn(-1);
		}

		/**
		 * Append a column to the end of the row with the given name.
		 * @param headertext
		 * @return the column index of the newly added column
		 */
		public default int addColumn(String headertext) {
			return addColumn(-1, headertext);
		}

		/**
		 * Add a blank column to the left of the indicated column index.
		 * @param column2left
		 * @return
		 */
		public default int addColumn(int column2left) {
			// A null header text gives a blank column.
			return addColumn(column2left, null);
		}

		/**
		 * Add a column to the left of the indicated column index with the given
		 * name.
		 * @param column2left
		 * @param headertext
		 * @return
		 */
		int addColumn(int column2left, String headertext);

		/**
		 * Retrieve the preferred width of the column at colIndex. The column
		 * is specified by the model's column index.
		 * @param colIndex the column index of the column to be queried
		 * @return the column width
		 */
		public Optional<Integer> columnWidth(int colIndex);


		/**
		 * Set the preferred width of the column at colIndex. The column
		 * is specified by the model's column index.
		 * @param colIndex the column index of the column to be updated
		 * @param width in pixels
		 */
		public void columnWidth(int colIndex, int width);
	}

	public static interface ThatHasATree extends DataSource, ThatCanBeEdited, ThatCanBeTagged, ThatCanCreateFactoidsUsingALayout {
		/**
		 * @return the tree representation of the Source.
		 * @throws IOException
		 */
		public TreeModel toTree() throws IOException;
	}

	/**
	 * This interface should be used for DataSources that provide an image.
	 */
	public static interface ThatHasAnImage extends DataSource {
		/**
		 * Returns an image shown to the user as a thumbnail in the UI.
		 *
		 * @return
		 */
		public ImageIcon thumbnail();

		/**
		 * Retrieve the thumbnail, notifying the listener when it is available.
		 *
		 * @param handler
		 */
		public void thumbnail(WebSite.DownloadedImageListener handler);

		/**
		 * Retrieve the {@link NativeMetaData} of the image.
		 * @return
		 */
		public Optional<NativeMetaData> getNativeMetaData();
	}

	/**
	 * This interface refers to any Sources that contain images embedded
	 * in a text/data file.
	 */
	public static interface ThatHasImagesEmbedded extends DataSource {
		List<Image> toImages(int maxWidth) throws IOException;
	}

	/**
	 * This interface refers to any Sources that support tokenization and
	 * applying {@link Tag Tags}.
	 */
	public static interface ThatCanBeTagged extends DataSource, ThatCanBeEdited  {
		/**
		 * Return a stream of tokens from all Strings representing a Source.
		 *
		 * @return
		 * @throws IOException
		 */
		public Stream<String> tokens() throws IOException;

		/**
		 * Tags will be directly edited here. Doesn't load the tags file.
		 * @return
		 */
		public HashMap<String, Tag> tags();

		/**
		 * The {@link ThatCanBeTagged} implementation should determine for itself
		 * the matching tokens indices.
		 * @param tags
		 */
		public void applyTags(HashMap<String, Tag> tags) throws IOException;

		/**
		 * Reset the tags.
		 */
		public void clearTags();
	}

	/**
	 * This interface refers to any Sources that can provide citation data.
	 */
	public static interface ThatCanCreateACitation extends DataSource {
		public Optional<CitationSource> toCitationSource();
	}

	/**
	 * This interface refers to any data that can be displayed on a Map as a Layer.
	 */
	public static interface ThatCanCreateALayer extends DataSource {
		/**
		 * Retrieve the opacity for the Layer, 50% by default.
		 *
		 * @return a value between 0 and 1
		 */
		public default double opacity() {
			// Falls back to 0.5 when no "opacity" key is set. A non-numeric "opacity" value
			// throws.
			return metadata().containsKey("opacity") ? metadata().getJsonNumber("opacity").doubleValue() : 0.5;
		}

		/**
		 * Set the opacity for the Layer.
		 *
		 * @param alpha a value between 0 and 1
		 */
		public default void opacity(double alpha) {
			// Builds a copy of the current metadata with "opacity" added or replaced, keeps every
			// other key, and stores it through the setter.
			metadata(Json.createObjectBuilder(metadata()).add("opacity", alpha).build());
		}

		/**
		 * @return
		 * @throws java.io.IOException
		 * @throws org.json.JSONException
		 */
		public Layer toLayer() throws IOException, JSONException, MissingDataException;

		/**
		 * Check if a coordinate is within the bounds of this DataSource.
		 * If un-implemented, default behavior is that it always returns true.
		 *
		 * @param c
		 * @return
		 */
		public default boolean contains(Coordinate c) {
			// With this default every coordinate counts as inside, so a location filter keeps
			// everything.
			return true;
		}
	}

	/**
	 * This interface refers to any Sources that create Factoids.
	 */
	public static interface ThatCanCreateFactoids extends DataSource {
	}

	/**
	 * For when the data source can present Factoids in a single step.
	 */
	public static interface ThatCanCreateFactoidsInOneStage extends ThatCanCreateFactoids {
		public ParsePublisher.FactoidPublisher toFactoids() throws IOException, MissingDataException;
	}

	/**
	 * For breaking the process of acquiring Factoids into two
	 * stages: first the Names, then the Factoids for a Name.
	 */
	public static interface ThatCanCreateFactoidsInTwoStages extends ThatCanCreateFactoids {
		public List<Name> toNames() throws IOException;
		public ParsePublisher.FactoidPublisher toFactoids(Name names) throws IOException, MissingDataException;
	}

	/**
	 * For data from which Factoids are extracted by location.
	 */
	public static interface ThatCanCreateFactoidsInALocation extends ThatCanCreateFactoids {
		/**
		 * @param bounds
		 * @return
		 */
		public Flow.Publisher<Stream<Factoid>> toFactoids(CoordinateBounds bounds) throws IOException, MissingDataException;
	}

	/**
	 * Interpret a Source using a {@link DataLayout}.
	 */
	public static interface ThatCanCreateFactoidsUsingALayout extends ThatCanCreateFactoids {
		/**
		 * The kinds of record positions that can be used in a layout of this Source.
		 * @return
		 */
		public List<Class<? extends RecordPosition>> recordpositions();

		/**
		 * Set the {@link DataLayout} of this Source.
		 * @param layout
		 */
		public void layout(DataLayout layout);

		/**
		 * @return the {@link DataLayout} of this Source.
		 */
		public DataLayout layout();
	}

	/**
	 * Requires a loaded world.
	 */
	public static interface ThatRequiresLoadedWorld extends ThatCanCreateALayer {}

	/**
	 * Implementations of this interface require a citation to be provided
	 * by the user.
	 */
	public static interface ThatRequiresUserCitation {
		public abstract void cite(Citation citation);
	}

	public static interface ThatRequiresAuthentication {
		/**
		 * @return whether the Source is authenticated.
		 */
		public abstract boolean isAuthenticated();

		/**
		 * Authenticate the source.
		 *
		 * @throws AuthenticationException
		 */
		public abstract void authenticate() throws AuthenticationException;

		/**
		 * Authenticate the source and run the Runnable only if successful.
		 * @param onSuccess
		 * @throws AuthenticationException
		 */
		public abstract void authenticate(Runnable onSuccess) throws AuthenticationException;
	}

	/**
	 * This interface refers to any Sources that authenticate with a user id
	 * and password.
	 */
	public static interface ThatRequiresAuthenticationCredentials extends ThatRequiresAuthentication {
		/**
		 * Set a user id or user name.
		 *
		 * @param userid
		 */
		public void userid(String userid);

		/**
		 * Get a user id or user name.
		 */
		public String userid();

		/**
		 * Set the password.
		 *
		 * @param password
		 */
		public void password(char[] password);

		/**
		 * Get the password.
		 *
		 * @return
		 */
		public char[] password();
	}

	/**
	 * Annotation targeting Classes should be used to store a String representing
	 * the extension of the file that the class can open.
	 *
	 * @see DataSource
	 */
	@Inherited
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@interface FileExtension {
		public String extension();
		public String description();
	}

	/**
	 * Annotation targeting Classes should be used to store a String representing
	 * the icon resource path of a {@link DataSource}.
	 * The path should refer to the path of the resource relative to the root
	 * of a CLASSPATH, e.g. {@code org/cymetix/manager/resources/icons/flat-ui/svg/archive-7.svg}
	 */
	@Inherited
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Icon {
		public String value();
	}

	/**
	 * Annotation targeting Classes naming the {@link DataSourceEditor} used
	 * for a {@link DataSource}.
	 */
	@Inherited
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Editor {
		public abstract Class<? extends DataSourceEditor> value();
	}

	/**
	 * Annotation targeting Classes should be used to store a String representing
	 * the ID of a citation that is automatically used.
	 */
	@Inherited
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Cite {
		public abstract String value();
	}

	/**
	 * This Exception should be thrown when a source could be
	 * obtained but it does not provide the expected data.
	 */
	static class MissingDataException extends Exception {
		public MissingDataException(String missingDataMessage) {
			super(missingDataMessage);
		}
	}

	/**
	 * Extends IOException, so it passes through methods that declare only IOException, such as
	 * authenticate().
	 */
	public static class AuthenticationException extends IOException {
		public AuthenticationException(String message) {
			super(message);
		}

		public AuthenticationException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * The {@link RRObjectType} that a Source produces.
	 */
	@Inherited
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Result {
		public Class<? extends RRObjectType> value() default RRObjectType.class;
	}

	/**
	 * Metadata embedded natively in a media file.
	 */
	public static interface NativeMetaData {
		/**
		 * @return the metadata as HTML
		 */
		public String toHTML();
	}

	/**
	 * Inspect a Source and return the most appropriate {@link DataSource}.
	 *
	 * @param source
	 * @return the DataSource, or null if no type matches
	 */
	static DataSource fromSource(Source source) {
		// Matching is case-insensitive through this lower-cased copy, while the constructors still
		// receive the unchanged source. Locale.ROOT keeps the lower-casing the same under any
		// default locale.
		String value = source.getValue().toLowerCase(Locale.ROOT);

		// relative website asset paths are resolved against the website
		if (value.startsWith("/data/asset/")) {
			Logger.getLogger("DataSource").info("Found RR website asset: " + source.getValue());
			final String assetURL = "https://www.timeline-maps.example" + source.getValue();
			source.setValue(assetURL);
			// The value is recomputed so every later test sees the absolute URL. An asset without
			// an image extension is then caught by the website prefix test further down, before
			// the generic web branch.
			value = source.getValue().toLowerCase(Locale.ROOT);
			Logger.getLogger("DataSource").info("Adjusted RR website asset: " + source.getValue());
		}

		// The branches are tested in order and the first match wins. Content tests such as
		// "cliwoc", "awois", "dataclips_" or "periodo.csv" must stay above the extension tests, or
		// ".csv" and ".txt" would claim those sources first. The tile server test reads the
		// source's own text, not the lower-cased value.
		if (MapDataSource.isXYZTemplate(source) && source.toString().contains("https://a.tile.openstreetmap.org")) {
			return new OSM(source);
		}
		else if (MapDataSource.isXYZTemplate(source)) {
			return new MapDataSource(source);
		}
		else if (MapDataSource.isWMSTemplate(source)) {
			return new MapDataSource(source);
		}
		else if (value.startsWith("jdbc:") || value.startsWith("mysql:") || value.startsWith("derby:")) {
			return new SQL(source);
		}
		else if (DOI.isDOI(value)) {
			// Unlike the other branches, this one receives the lower-cased value rather than the
			// source.
			return new DOIArticle(value);
		}

		else if (value.startsWith("https://github.com/")) {
			// GitHubProject picks the concrete type itself and may return any DataSource, or null.
			return GitHubProject.identifyExactType(source);
		}

		else if (value.contains("https://docs.google.com/spreadsheets")) {
			return new GoogleSheets(source);
		}

		else if (value.startsWith("https://wikipedia.org/") ||
				value.startsWith("https://en.wikipedia.org/") ||
				value.startsWith("https://en.m.wikipedia.org/")) {
			return new WikiPage(source);
		}

		else if (value.contains("cliwoc")) {
			return new CLIWOC(source);
		}

		else if (value.contains("awois")) {
			return new AWOISWrecks(source);
		}
		else if (value.contains("encwrecks")) {
			return new ENCWrecks(source);
		}
		else if (value.contains("dataclips_") && value.endsWith(".csv") && value.length() > 20) {
			return new CityLines(source);
		}
		else if (value.contains("slavevoyages")) {
			return new SlaveVoyages(source);
		}
		else if (value.endsWith(".hurdat")) {
			return new HURDAT(source);
		}

		else if (value.contains("periodo.csv")) {
			return new PeriodO(source);
		}

		else if (value.endsWith(".ged") || value.endsWith(".gedcom") || value.endsWith(".ged.txt")) {
			return new GEDCOM(source);
		}

		else if (value.endsWith(".epidoc")) {
			return new EpiDoc(source);
		}
		else if (value.endsWith(".tei")) {
			return new TEI(source);
		}
		else if (value.endsWith(".atf")) {
			return new ATF(source);
		}

		else if (value.endsWith(".rdf") || value.endsWith(".owl")) {
			return new RDF(source);
		}

		else if (value.endsWith(".ttl")) {
			return new TTL(source);
		}

		else if (value.endsWith(".gpx")) {
			return new GPX(source);
		}

		else if (value.endsWith(".geojson")) {
			return new GeoJSON(source);
		}
		else if (value.endsWith(".cityjson")) {
			return new CityJSON(source);
		}
		else if (value.endsWith(".jsonmf") || value.endsWith(".mfjson") || value.endsWith(".mf.json")) {
			return new GeoJSON(source);
		}
		else if (value.endsWith(".lp.json")) {
			return new GeoJSON(source);
		}
		// JSON-LD is read as GeoJSON
		else if (value.endsWith(".jsonld") || value.endsWith(".ldjson") || value.endsWith(".ld.json")) {
			return new GeoJSON(source);
		}

		else if (value.endsWith(".ndjson")) {
			return new NDJSON(source);
		}

		else if (value.endsWith(".kml")) {
			return new KML(source);
		}

		else if (value.endsWith(".geotiff") ||
				value.endsWith(".gtiff") ||
				value.endsWith(".tif") ||
				value.endsWith(".tiff")
				) {
			return new GeoTIFF(source);
		}

		else if (value.endsWith(".png")) {
			return new BasicImageSource(source);
		}

		else if (value.endsWith(".gif")) {
			return new BasicImageSource(source);
		}

		else if (value.endsWith(".jpeg") || value.endsWith(".jpg")) {
			return new BasicImageSource(source);
		}

		else if (value.startsWith("https://www.timeline-maps.example/data/asset/")) {
			return new BasicImageSource(source);
		}

		else if (value.endsWith(".txt")) {
			return new Text(source);
		}

		else if (value.endsWith(".csv")) {
			return new CSV(source);
		}

		else if (value.endsWith(".xls") || value.endsWith(".xlsx")) {
			return new XLS(source);
		}

		else if (value.endsWith(".pdf")) {
			return new PDF(source);
		}

		else if (value.endsWith(".xml")) {
			// XML picks the concrete type itself, which is how TEI-like content without its own
			// extension is resolved.
			return XML.identifyExactType(source);
		}

		else if (value.startsWith("https://") || value.startsWith("http://")) {
			try {
				// identify other web resources by their MIME type
				return IOUtilities.determineURLMIMEType(source.toURL(), true)
						.map(mime -> {
							// A MIME type containing "geojson" also contains "json", and one such
							// as application/rdf+xml also contains "xml". The more specific test
							// must therefore come first, or the resource goes to the wrong reader.
							if (mime.contains("geojson")) {
								return new GeoJSON(source);
							}
							else if (mime.contains("rdf")) {
								return new RDF(source);
							}
							else if (mime.contains("json")) {
								return new JSON(source);
							}
							else if (mime.contains("xml")) {
								return XML.identifyExactType(source);
							}
							else if (mime.contains("pdf")) {
								return new PDF(source);
							}
							else if (mime.contains("image")) {
								return new BasicImageSource(source);
							}
							else if (mime.contains("html")) {
								return new HTML(source);
							}
							// any other web resource is treated as a web page
							return new HTML(source);
						})
						.orElse(new HTML(source));
			} catch (IOException ex) {
				return new HTML(source);
			}
		}

		else {
			try {
				// Only path-like values naming an existing directory become a FolderSource. Any
				// other unmatched value, or one whose directory check throws an IOException, ends
				// in null.
				if ((value.startsWith("/") ||
						value.startsWith("file:") ||
						Source.isWindowsDrivePath(source.getValue())) &&
						source.toFile().isDirectory()) {
					return new FolderSource(source);
				}
			} catch (IOException ex) {
				Exceptions.printStackTrace(ex);
			}
		}
		return null;
	}

	public static List<FileNameExtensionFilter> filenameExtensionFilters() {
		// List.of returns an unmodifiable list, so callers cannot add filters to it.
		return List.of(
				new FileNameExtensionFilter("All Data Source Files", "jpg", "jpeg", "gif", "png",
						// image/GIS
						"tiff", "tif", "gtiff", "geotiff",
						// spreadsheets
						"csv",
						"xls", "xlsx",
						// vectors / text
						"geojson", "cityjson", "kml", "gpx", "txt",
						// linked / semantic data
						"gedcom", "ged", "owl",
						"epidoc", "tei", "atf", "rdf", "ttl", "jsonld",
						// pdf
						"pdf",
						// xml
						"xml"
				),
				new FileNameExtensionFilter("Text Files", "txt", "pdf", "xml", "tei", "epidoc", "atf"),
				new FileNameExtensionFilter("Linked / Semantic Data Files", "ged", "gedcom", "owl", "epidoc", "tei", "rdf", "jsonld", "ttl"),
				new FileNameExtensionFilter("Spreadsheet Files", "csv", "xls", "xlsx"),
				new FileNameExtensionFilter("Map Image Files", "jpg", "jpeg", "gif", "png", "tiff", "tif", "gtiff", "geotiff"),
				new FileNameExtensionFilter("GIS Data Files", "csv", "geojson", "cityjson", "kml", "gpx")
		);
	}

	/**
	 * Every implementation of {@link DataSource} should write itself back to
	 * a JsonObject that provides enough data to initialize the {@link DataSource}
	 * without calling any "read" methods (such as "load from {@link #source()}").
	 * @return
	 */
	public JsonObjectBuilder toSummaryJSON();

	/**
	 * Implementations of {@link DataSource} may initialize their own properties from
	 * the summary JsonObject without loading the {@link #source()}.
	 * @param json
	 */
	public default void initFromSummaryJSON(JsonObject json) {}

	/**
	 * Apply the common DataSource properties from a summary JsonObject.
	 */
	public static void initFromSummaryJSON(DataSource ds, JsonObject json) {
		if (ds == null) {
			Logger.getLogger("DataSource").warning("Can not initialize a datasource: " + json);
		}
		// Only keys present in the summary are applied, and absent keys leave the current values.
		// A value of the wrong JSON type throws a runtime exception that is not caught here but by
		// the caller.
		if (json.containsKey("name")) {
			ds.name(json.getString("name"));
		}
		if (json.containsKey("isPinned")) {
			ds.pinned(json.getBoolean("isPinned"));
		}
		if (json.containsKey("date")) {
			ds.date(CalendarDate.fromString2(json.getString("date")));
		}
		if (json.containsKey("description")) {
			ds.description(json.getString("description"));
		}
		if (json.containsKey("metadata")) {
			ds.metadata(json.getJsonObject("metadata"));
		}
		// The citation is ignored unless the DataSource implements ThatRequiresUserCitation.
		if (json.containsKey("citation") && ds instanceof ThatRequiresUserCitation) {
			((ThatRequiresUserCitation) ds).cite(citationFromSummaryJSON(json.getJsonObject("citation")));
		}
	}

	private static Citation citationFromSummaryJSON(JsonObject json) {
		// "cite" is required: getString throws when the key is missing.
		String cite = json.getString("cite");
		// A citation already known under this id is returned and the rest of the summary is
		// ignored.
		Citation citation = Citation.lookup(cite);
		// a known citation takes precedence over the summary
		if (citation != null) {
			return citation;
		}
		citation = new Citation();
		citation.cite = cite;
		// Without a "name", the citation id doubles as the name.
		citation.name = json.getString("name", cite);
		citation.url = json.getString("url", null);
		if (json.containsKey("publicationDate")) {
			citation.publicationDate = CalendarDate.fromString2(json.getString("publicationDate"));
		}
		if (json.containsKey("type")) {
			// valueOf throws IllegalArgumentException for an unknown constant name, which the
			// callers treat as an invalid property.
			citation.type = Citation.Type.valueOf(json.getString("type"));
		}
		if (json.containsKey("copyright")) {
			citation.copyright = Citation.Copyright.valueOf(json.getString("copyright"));
		}
		citation.author = json.getString("author", null);
		citation.editor = json.getString("editor", null);
		citation.journal = json.getString("journal", null);
		if (json.containsKey("prominence")) {
			citation.prominence = Citation.Prominence.valueOf(json.getString("prominence"));
		}
		return citation;
	}

	/**
	 * Apply only the valid "generic" DataSource properties from a summary JsonObject.
	 * Invalid property values are logged but do not abort restoring the rest of the
	 * valid property values.
	 *
	 * @param ds
	 * @param json
	 */
	public static void initValidCommonPropertiesFromSummaryJSON(DataSource ds, JsonObject json) {
		// Each property has its own try block. A non-boolean "isPinned", for example, is logged
		// while name, date, description, metadata and citation are still restored.
		try {
			if (json.containsKey("name")) {
				ds.name(json.getString("name"));
			}
		} catch (RuntimeException ex) {
			logInvalidSummaryProperty("name", ex);
		}
		try {
			if (json.containsKey("isPinned")) {
				ds.pinned(json.getBoolean("isPinned"));
			}
		} catch (RuntimeException ex) {
			logInvalidSummaryProperty("isPinned", ex);
		}
		try {
			if (json.containsKey("date")) {
				ds.date(CalendarDate.fromString2(json.getString("date")));
			}
		} catch (RuntimeException ex) {
			logInvalidSummaryProperty("date", ex);
		}
		try {
			if (json.containsKey("description")) {
				ds.description(json.getString("description"));
			}
		} catch (RuntimeException ex) {
			logInvalidSummaryProperty("description", ex);
		}
		try {
			if (json.containsKey("metadata")) {
				ds.metadata(json.getJsonObject("metadata"));
			}
		} catch (RuntimeException ex) {
			logInvalidSummaryProperty("metadata", ex);
		}
		try {
			if (json.containsKey("citation") && ds instanceof ThatRequiresUserCitation) {
				((ThatRequiresUserCitation) ds).cite(
						citationFromSummaryJSON(json.getJsonObject("citation")));
			}
		} catch (RuntimeException ex) {
			logInvalidSummaryProperty("citation", ex);
		}
	}

	public static DataSource fromSummaryJSON(JsonObject json) {
		Source source;
		try {
			// A missing or non-string "src" throws here and a blank one is rejected. Either case
			// becomes an unresolved DataSource without a source.
			final String persistedSource = json.getString("src");
			if (persistedSource.isBlank()) {
				throw new IllegalArgumentException("The persisted source is blank.");
			}
			source = new Source(persistedSource);

			// persisted paths may have been encoded more than once; decode "%25"
			// until an existing file is found
			if ((source.getProtocol() == Source.Protocol.FILE || source.getProtocol() == Source.Protocol.USERHOME)
					&& persistedSource.contains("%25")) {
				try {
					// Decoding is tried only when the persisted path does not exist, so an
					// existing file whose name really contains "%25" is kept as it is.
					if (!source.exists()) {
						String candidateValue = source.toString();
						Source candidate;
						// Each pass replaces every "%25" with "%", so "a%252520b" becomes
						// "a%2520b" and then "a%20b". The string shrinks on every pass, so the
						// loop ends once no "%25" is left or a candidate exists. If no candidate
						// exists, the source stays as persisted.
						do {
							if (!candidateValue.contains("%25")) {
								break;
							}
							candidateValue = candidateValue.replace("%25", "%");
							candidate = new Source(candidateValue);
							if (candidate.exists()) {
								Logger.getLogger("DataSource").warning("Repairing multiply encoded "
										+ "persisted datasource path from " + source + " to " + candidate);
								source = candidate;
								break;
							}
						} while (true);
					}
				} catch (IOException ex) {
					Logger.getLogger("DataSource").warning("Could not check for a multiply encoded "
							+ "persisted datasource path: " + ex.getMessage());
				}
			}
		} catch (RuntimeException ex) {
			// still no source to hang the invalid source info on.
			return unresolvedDataSource(null, json, ex);
		}

		try {
			final DataSource ds = fromSource(source);
			// no DataSource type matches this source
			if (ds == null) {
				return unresolvedDataSource(source, json, null);
			}
			// The shared properties are applied before the type-specific ones, so an
			// implementation can override them. The flag is set last, only after both succeed. Any
			// RuntimeException here drops the typed instance and returns an unresolved one
			// instead.
			initFromSummaryJSON(ds, json);
			ds.initFromSummaryJSON(json);
			// Marks the instance so later code can tell it was restored from a summary, not read
			// from its source.
			ds.initializedFromSummary(true);
			return ds;
		} catch (RuntimeException ex) {
			return unresolvedDataSource(source, json, ex);
		}
	}

	private static DataSource unresolvedDataSource(Source source, JsonObject json, RuntimeException cause) {
		final Logger logger = Logger.getLogger("DataSource");
		// The raw JSON text of "src" is used, so a non-string value can still be logged, and a
		// missing one shows as "<missing>".
		final String persistedSource = json.containsKey("src") ? json.get("src").toString() : "<missing>";
		if (cause == null) {
			logger.warning("Can not identify the persisted datasource type: " + persistedSource);
		} else {
			logger.warning("Can not initialize the persisted datasource " + persistedSource
					+ ": " + exceptionDescription(cause));
		}
		final StringWriter sw = new StringWriter();
		// Pretty printing applies only to the logged copy of the summary. The try-with-resources
		// closes the writer before the text is logged.
		try (final JsonWriter jw = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(sw)) {
			jw.writeObject(json);
		}
		logger.info(sw.toString());

		// With no usable source, a fixed resource path is used, so UnresolvedDataSource always
		// receives a Source.
		final Source unresolvedSource = source == null ? new Source("/org/cymetix/unresolved-datasource") : source;
		final DataSource unresolved = new UnresolvedDataSource(unresolvedSource);
		// The type-specific init runs first. The common properties are then restored one by one,
		// so a bad value in one field does not lose the others.
		unresolved.initFromSummaryJSON(json);
		initValidCommonPropertiesFromSummaryJSON(unresolved, json);
		unresolved.initializedFromSummary(true);
		return unresolved;
	}

	private static void logInvalidSummaryProperty(String property, RuntimeException cause) {
		Logger.getLogger("DataSource").warning("Can not restore persisted datasource property '"
				+ property + "': " + exceptionDescription(cause));
	}

	private static String exceptionDescription(RuntimeException cause) {
		// For example "ClassCastException: " followed by the message, or just
		// "NullPointerException" when the message is null or blank.
		String message = cause.getMessage();
		return cause.getClass().getSimpleName()
				+ (message == null || message.isBlank() ? "" : ": " + message);
	}

	/**
	 * Determine if this DataSource has been initialized from its summary JSON.
	 * @return false by default
	 */
	public default boolean isInitializedFromSummary() {
		return false;
	}

	/**
	 * Mark whether this DataSource has been initialized from its summary JSON.
	 * @param value
	 */
	public default void initializedFromSummary(boolean value) {}

	public String name();

	public void name(String name);

	public Source source();

	public Optional<CalendarDate> date();

	public void date(CalendarDate date);

	public Optional<String> description();

	public void description(String description);

	/**
	 * Retrieve the metadata of the Source.
	 *
	 * @return
	 */
	public JsonObject metadata();

	/**
	 * Update the metadata of the Source.
	 *
	 * @param metadata
	 */
	public void metadata(JsonObject metadata);

	/**
	 * Whether this DataSource is pinned for convenient access.
	 *
	 * @return
	 */
	public boolean isPinned();

	/**
	 * @see #isPinned()
	 * @param isPinned
	 */
	public void pinned(boolean isPinned);

	public default Citation cite() {
		// Cite is @Inherited, so a subclass of an annotated class gets the same citation. Without
		// the annotation no citation applies and null is returned.
		if (this.getClass().getAnnotation(Cite.class) == null) {
			return null;
		}
		return Citation.lookup(this.getClass().getAnnotation(Cite.class).value());
	}

	/**
	 * Orders Comparable DataSources by their natural order and others by name.
	 */
	public static final Comparator<DataSource> COMPARATOR = new Comparator<DataSource>() {
		@Override
		public int compare(DataSource ds1, DataSource ds2) {
			// Natural order is used only when both are Comparable, and names are compared
			// otherwise. Any exception makes the two count as equal, such as a ClassCastException
			// between unrelated Comparable types or a null name.
			try {
				if (ds1 instanceof Comparable && ds2 instanceof Comparable) {
					return ((Comparable) ds1).compareTo(ds2);
				}
				return ds1.name().compareTo(ds2.name());
			} catch (Exception e) {
				return 0;
			}
		}
	};

}
