/*
 * Loads an RDF source lazily into a Jena Model and turns it into three products: a Swing tree of
 * subject, predicate and object nodes, a stream of map features for a vector layer, and factoids
 * built through a data layout. All three call parse() first, so the model is read once and then
 * shared. The filter stored in metadata decides which subjects appear, and the tag map decides how
 * their text is shown. tokens() gathers short words from subjects and literal values, and nested
 * helpers wrap a statement or node for display and build URIs under fixed ontology prefixes.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.Json;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;
import org.json.JSONException;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.editor.TupleEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.layout.RecordSource;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;

/**
 * Parses RDF (RDF/XML) file into a {@link Model} and exposes the model as a
 * tree. Each node in the tree {@link TupleElement} that represents either a RDF {@link Statement}
 * or a RDF {@link RDFNode}.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
@DataSource.FileExtension(extension = "rdf", description = "RDF/XML is a standardized XML file for RDF graphs")
@DataSource.Editor(TupleEditor.class)
public class RDF extends BasicFileWithALayoutSource
implements DataSource.ThatHasATree,
		DataSource.ThatCanCreateFactoidsInOneStage,
		DataSource.ThatCanCreateFactoidsUsingALayout,
		DataSource.ThatCanCreateALayer,
		DataSource.ThatRequiresUserCitation {
	
	/**
	 * Starts empty. parse() fills it on first demand, later edits act on this same instance, and
	 * write() serializes it.
	 */
	private transient Model model = ModelFactory.createDefaultModel();
	/**
	 * Guards parse() so the source is read at most once per instance; nothing here resets it.
	 */
	private transient boolean modelInit = false;
	private transient boolean hasUnsavedChanges = false;
	
	public RDF(final Source s) {
		super(s);
	}
	
	/**
	 * Synchronized together with the flag so that concurrent first calls do not read the stream
	 * twice into the same model. A null format lets Jena pick the syntax; otherwise the format's
	 * language label is passed as the syntax name.
	 */
	private synchronized void parse() throws IOException {
		if (modelInit)
			return;
		if (getFormat()==null)
			model.read(source().toInputStream(), null);
		else
			model.read(source().toInputStream(), null, getFormat().getLang().getLabel());
		modelInit = true;
	}
	
	@Override
	public void write() throws IOException {
		// Serializes the in-memory model, including edits, back to the source in the same format
		// that parse() uses for reading.
		RDFDataMgr.write(source().toOutputStream(false), model, getFormat());
	}
	
	@Override
	public boolean hasUnsavedChanges() {
		return hasUnsavedChanges;
	}
	
	public void hasUnsavedChanges(final boolean hasUnsavedChanges) {
		this.hasUnsavedChanges = hasUnsavedChanges;
	}
	
	public Model getModel() throws IOException {
		parse();
		return model;
	}
	
	/**
	 * Subclasses can override this to read and write another RDF syntax; the default is plain
	 * RDF/XML.
	 */
	protected RDFFormat getFormat() {
		return RDFFormat.RDFXML_PLAIN;
	}
	
	@Override
	public TreeModel toTree() throws IOException {
		parse();
		// Re-reading the filter here means a changed metadata filter takes effect on the next tree
		// build.
		updateFilter();
		final boolean useShortURIs = useShortURIs();
		final DefaultMutableTreeNode root = new EditableTreeNode();
		// Builds one node per named subject, with one predicate node per statement under it and
		// that statement's single object node under the predicate. Blank-node subjects (null URI)
		// and filtered-out subjects are skipped, and a subject with two statements on the same
		// predicate gets two separate predicate nodes.
		model.listSubjects()
			.filterKeep(subject -> subject.getURI() != null)
			.filterKeep(subject -> isFilteredIn(subject))
			.forEach(subject -> {
				// Subject nodes allow adding elements, predicate nodes can become data fields and
				// object nodes can be removed, so the editor offers different actions per level.
				final DefaultMutableTreeNode node4Subject = new EditableTreeNode(new TupleElement(subject, useShortURIs, tags))
						.canAddElement(true);
				subject.listProperties().forEach(statement -> {
					final EditableTreeNode node4Predicate = new EditableTreeNode(new TupleElement(statement, statement.getPredicate(), useShortURIs, tags))
							.canBeDataField(true);
					final EditableTreeNode node4Object = new EditableTreeNode(new TupleElement(statement, statement.getObject(), useShortURIs, tags))
							.canRemoveElement(true);
					node4Predicate.add(node4Object);
					node4Subject.add(node4Predicate);
				});
				root.add(node4Subject);
			});
		return new DefaultTreeModel(root);
	}
	
	@Override
	public Layer toLayer() throws IOException, JSONException, DataSource.MissingDataException {
		// Fails early when there are neither tags nor a location-capable layout, since nothing
		// could then yield coordinates.
		if ((tags==null || tags.isEmpty()) && (layout==null || !layout.canMapALocation()))
			throw new DataSource.MissingDataException("Geographic layer requires a data layout that maps location data in the data source.");
		parse();
		return new GeoVectorLayer(this, new ParsePublisher.FeaturePublisher(parser -> {
			if ((tags==null || tags.isEmpty()) && (layout==null || !layout.canMapALocation()))
				return;
			// Cross-reference tags already carry a word and a coordinate, so each becomes a
			// feature directly, before any subject is read.
			tags.values().stream()
				.filter(tag -> tag instanceof CrossReference)
				.map(tag -> (CrossReference)tag)
				.map(ref -> new Feature(ref.word, ref.coord))
				.forEach(feature -> parser.submit(Stream.of(feature)));
			// Jena's iterator is wrapped as a sequential stream, so subjects are processed lazily
			// and the cancelled/closed check runs per subject, which stops further work once the
			// parser is cancelled.
			StreamSupport.stream(Spliterators.spliteratorUnknownSize(model.listSubjects(),16), false)
				.filter(subject -> subject.getURI() != null)
				.filter(subject -> !parser.isCancelled() && !parser.isClosed())
				.filter(subject -> isFilteredIn(subject))
				.peek(subject -> parser.meta.currentRecord = new RecordSource.TabularSource(subject, subject.listProperties().toList().size(),
						(i) -> new Pair<String,String>(
								subject.listProperties().toList().get(i).getPredicate().toString(),
								subject.listProperties().toList().get(i).getObject().isLiteral() ?
										subject.listProperties().toList().get(i).getObject().asLiteral().getLexicalForm() :
										subject.listProperties().toList().get(i).getObject().asResource().getURI())))
				.map(subject -> DataParser.toFeatures((position) -> {
					// Only predicate positions resolve: the first property whose predicate matches
					// gives its literal lexical form or resource URI, and other position kinds
					// yield null. For example, a subject with two matching properties contributes
					// only the first one listed.
					if (position instanceof RecordPosition.Predicate positionpredicate)
						return subject.listProperties()
							.filterKeep(property -> positionpredicate.isMatch(property.getPredicate().toString())).mapWith(
									property -> property.getObject().isLiteral() ?
											property.getObject().asLiteral().getLexicalForm() :
											property.getObject().asResource().getURI())
							.nextOptional();
					return null;
				}, layout(), parser))
				.forEach(stream -> parser.submit(stream));
		}));
	}
	
	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		// A layout and a citation must both be set before calling, otherwise these checks throw
		// with the given messages. cite() falls back to the resource's default, so the second
		// check fails only when that default is null too.
		Objects.requireNonNull(layout(), "UI must inject a layout.");
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		parse();
		return new ParsePublisher.FactoidPublisher(parser -> {
			// The citation is attached to the parser metadata before any factoid is submitted.
			parser.meta.cite(cite());
			// Uses the same subject selection and predicate lookup as toLayer, but runs on Jena's
			// own iterator methods rather than a stream.
			model.listSubjects()
				.filterKeep(subject -> subject.getURI() != null)
				.filterKeep(subject -> !parser.isCancelled() && !parser.isClosed())
				.filterKeep(subject -> isFilteredIn(subject))
				.mapWith(subject -> DataParser.toFactoids((position) -> {
					if (position instanceof RecordPosition.Predicate positionpredicate)
						return subject.listProperties()
							.filterKeep(property -> positionpredicate.isMatch(property.getPredicate().toString())).mapWith(
								property -> property.getObject().isLiteral() ?
									property.getObject().asLiteral().getLexicalForm() :
									property.getObject().asResource().getURI())
							.nextOptional();
					return null;
				}, layout(), parser))
				.forEach(stream -> parser.submit(stream));
		});
	}
	
	@Override
	public Stream<String> tokens() throws IOException {
		// For each named subject, collects every literal whose text starts with a letter and then
		// the subject itself, all passed through cleanToken. Empty literals and those beginning
		// with a digit or symbol are dropped, and the filter is not applied here.
		parse();
		final ArrayList<String> words = new ArrayList<>();
		model.listSubjects().filterKeep(subject -> subject.getURI() != null).forEach(subject -> {
			subject.listProperties()
				.filterKeep(property -> property.getObject().isLiteral())
				.filterKeep(property -> !property.getObject().asLiteral().getString().isEmpty()
						&& Character.isAlphabetic(property.getObject().asLiteral().getString().charAt(0)))
				.forEach(property -> {
					words.add(cleanToken(property.getObject().asLiteral().getString()));
				});
			words.add(cleanToken(subject.toString()));
				
		});
		words.forEach(w -> System.out.println("word: "+w ));
		return words.stream();
	}
	
	/**
	 * Passed by reference to every TupleElement built by toTree, so replacing the map through
	 * applyTags or clearTags does not change elements already built.
	 */
	private transient HashMap<String, Tag> tags = new HashMap<>();
	
	@Override
	public HashMap<String, Tag> tags() {
		return tags;
	}
	
	@Override
	public void clearTags() {
		tags = new HashMap<>();
	}
	
	@Override
	public void applyTags(HashMap<String,Tag> tags) throws IOException {
		this.tags = tags;
	}
	
	/**
	 * Strips in this order: everything from '@' on, then everything up to the last '#', then
	 * everything up to the last '/', then removes quotes and turns '%2C' into commas and
	 * underscores into spaces. For example, "a/b#New_York%2C_NY" becomes "New_York%2C_NY" and then
	 * "New York, NY".
	 */
	private String cleanToken(String token) {
		if (token.contains("@"))
			token = token.substring(0, token.indexOf('@'));
		if (token.contains("#"))
			token = token.substring(token.lastIndexOf('#')+1);
		if (token.contains("/"))
			token = token.substring(token.lastIndexOf('/')+1);
		return token.replace("\"","").replace("%2C", ",").replace("_", " ");
	}
	
	/**
	 * Overrides the inherited citation when set; null means cite() falls back to the default.
	 */
	private transient Citation cite = null;
	
	/**
	 * Assigns a resource {@link Citation} that should be applied to all 
	 * parsed resources.
	 */
	@Override
	public void cite(final Citation cite) {
		this.cite = cite;
	}
	
	/**
	 * Returns the resource {@link Citation} that should be applied to all
	 * parsed resources. If a citation was not injected using {@link #cite(Citation)},
	 * then the default citation of the resource is returned.
	 */
	@Override
	public Citation cite() {
		if (cite != null)
			return cite;
		return super.cite();
	}
	
	/**
	 * Injected by the UI. toFactoids requires it, and toLayer requires it only when no tags exist.
	 */
	private transient DataLayout layout = null;
	
	@Override
	public final void layout(final DataLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public DataLayout layout() {
		return layout;
	}
	
	@Override
	public List<Class<? extends RecordPosition>> recordpositions() {
		return List.of(RecordPosition.Predicate.class);
	}
	
	private Filter filter = null;
	
	/**
	 * Parses the "filter" metadata string; a missing entry passes null to Filter.from.
	 */
	public void updateFilter() {
		filter = Filter.from(metadata().getString("filter", null));
	}
	
	/**
	 * Keeps a subject when no filter or filter property is set. Otherwise it keeps the subject
	 * when at least one of its statements passes the filter's predicate/object test, with the
	 * object compared by its toString form.
	 */
	public boolean isFilteredIn(final Resource subject) {
		if (filter==null || filter.property==null)
			return true;
		return subject.listProperties()
			.filterKeep(property -> filter.isMatch(property.getPredicate().toString(), property.getObject().toString()))
			.nextOptional().isPresent();
	}
	
	public void useShortURIs(final boolean useShortURIs) {
		// Copies the metadata object with the flag added, because JSON objects are immutable, then
		// stores the copy.
		metadata(Json.createObjectBuilder(metadata()).add("useShortURIs", useShortURIs).build());
	}
	
	public boolean useShortURIs() {
		return metadata().getBoolean("useShortURIs", false);
	}

	@Override
	public String toString() {
		return name();
	}
	
	/**
	 * List of predicates that are likely to reference a human readable name.
	 */
	public static List<String> predicatesForNames() {
		return List.of("https://www.geonames.org/ontology#name", "http://www.geonames.org/ontology#name", "http://xmlns.com/foaf/0.1/name");
	}
	
	/**
	 * Tree node representing either a RDF {@link Statement} or a RDF {@link RDFNode}.
	 */
	public static class TupleElement {
		String displayText = null;
		public final Statement statement;
		public final RDFNode rdfNode;
		final boolean useShortURIs;
		final HashMap<String, Tag> tags;
		
		/**
		 * Plain-node constructor that applies no URI shortening and no tags.
		 */
		public TupleElement(final RDFNode rdfNode) {
			statement = null;
			this.rdfNode = rdfNode;
			this.useShortURIs = false;
			this.tags = null;
		}
		
		public TupleElement(final RDFNode rdfNode, final boolean useShortURIs, final HashMap<String, Tag> tags) {
			statement = null;
			this.rdfNode = rdfNode;
			this.useShortURIs = useShortURIs;
			this.tags = tags;
		}
		
		public TupleElement(final Statement statement, final RDFNode rdfNode, final boolean useShortURIs, final HashMap<String, Tag> tags) {
			this.statement = statement;
			this.rdfNode = rdfNode;
			this.useShortURIs = useShortURIs;
			this.tags = tags;
		}
		
		/**
		 * Rebuilds a one-statement resource from factoid content shaped like "[rel] property =
		 * value". For example, "[lives] city = [Paris]" gives relationship "[lives]", property
		 * "city" and value "[Paris]", so the predicate is resolve("[lives]/city") and the object
		 * is the resource individual("Paris"). A value without brackets becomes a string literal,
		 * and the model belongs to this element alone.
		 */
		public TupleElement(final Factoid factoid, final boolean useShortURIs) {
			String content = factoid.content;
			final String relationship = content.substring(0,factoid.content.indexOf(']')+1).trim();
			if (content.contains("]")&&content.indexOf(']')<content.indexOf('='))
				content = content.substring(content.indexOf(']')+1).trim();
			final String property = content.contains("=") ?
					content.substring(0,content.indexOf('=')).trim() :
					"";
			final String value = content.substring(content.indexOf('=')+1).trim();
			final String fullrrproperty = RROntology.resolve(relationship+"/"+property);
			final Model model = ModelFactory.createDefaultModel();
			statement = null;
			rdfNode = model.createResource(RROntology.individual(factoid.object.getReferenceSpelling()));
			if (value.startsWith("[")) {
				((Resource)rdfNode).addProperty(model.createProperty(fullrrproperty),
					model.createResource(RROntology.individual(value.replace("[","").replace("]", ""))));
			}
			else {
				((Resource)rdfNode).addLiteral(model.createProperty(fullrrproperty), value);
			}
			this.useShortURIs = useShortURIs;
			this.tags = null;
		}
			
		@Override
		public String toString() {
			return toDisplayString();
		}
		
		/**
		 * Order matters: first literal text or the URL-decoded URI, then shortening after the last
		 * '/' and then after the last '#', then each tag rewrite in map iteration order. A null
		 * node shows as empty text, and a blank node's null URI also decodes to empty. With short
		 * URIs, "x/onto#name" becomes "onto#name" and then "name".
		 */
		public synchronized String toDisplayString() {
			// dirty way to cache displayText
			if (displayText == null) {
				displayText = rdfNode == null ?
						"" :
						rdfNode.isLiteral() ?
								rdfNode.asLiteral().getString() :
								URLDecoder.decode(Objects.requireNonNullElse(rdfNode.asResource().getURI(), ""), StandardCharsets.UTF_8);
				if (displayText == null)
					displayText = rdfNode.toString();
				if (useShortURIs && displayText.contains("/"))
					displayText = displayText.substring(displayText.lastIndexOf('/')+1);
				if (useShortURIs && displayText.contains("#"))
					displayText = displayText.substring(displayText.lastIndexOf('#')+1);
				if (tags!=null) {
					for (final Tag tag : tags.values())
						displayText = tag.apply(displayText);
				}
			}
			return displayText;
		}
		
		/**
		 * Rebuilds the subject, predicate and object subtree that toTree makes for one subject.
		 * The node must be a resource, since the cast fails on a literal.
		 */
		public EditableTreeNode toTreeNode() {
			final EditableTreeNode node4Subject = new EditableTreeNode(new TupleElement(rdfNode, useShortURIs, tags))
					.canAddElement(true);
			((Resource)rdfNode).listProperties().forEach(statement -> {
				final EditableTreeNode node4Predicate = new EditableTreeNode(new TupleElement(statement, statement.getPredicate(), useShortURIs, tags))
						.canBeDataField(true);
				final EditableTreeNode node4Object = new EditableTreeNode(new TupleElement(statement, statement.getObject(), useShortURIs, tags))
						.canRemoveElement(true);
				node4Predicate.add(node4Object);
				node4Subject.add(node4Predicate);
			});
			return node4Subject;
		}
	
	}
	
	/**
	 * Builds URIs of the ontology's individuals and classes.
	 */
	public static class RROntology {
		/**
		 * Appends the id to the individual prefix, collapses every "//" to "/", then restores the
		 * scheme's "://". For example, an id "/x" first gives "individual//x", which collapses to
		 * "individual/x".
		 */
		public static String individual(final String id) {
			final String prefix = "https://www.ontology-host.example/data/owl/individual/";
			return (prefix + id).replace("//","/").replaceFirst(":/", "://");
		}
		/**
		 * Applies the same normalization to class names, as used by the factoid constructor with
		 * "relationship/property".
		 */
		public static String resolve(final String className) {
			final String prefix = "https://www.ontology-host.example/data/owl/class/";
			return (prefix + className).replace("//","/").replaceFirst(":/", "://");
		}
	}
	
}
