/*
 * Loads a JSON file into a single org.json object; a top-level array is wrapped under the key
 * "array". toTree, toLayer and toFactoids each parse on first use and refresh the filter from
 * metadata. The tree mirrors the JSON structure, and factoids give each top-level key's value to
 * Property positions. write() prints the object with a 4-space indent to an alternate writer, or
 * else back to the source file. Tags are only stored.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.editor.VectorEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;

@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
@DataSource.FileExtension(extension="geojson", description="JSON format")
@DataSource.Editor(VectorEditor.class)
public class JSON extends BasicFileWithALayoutSource implements DataSource.ThatHasATree, DataSource.ThatCanCreateALayer, 
DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation, 
DataSource.ThatCanCreateFactoidsUsingALayout {
	
	private static final Logger log = Logger.getLogger(JSON.class.getName());

	public JSON(Source source) {
		super(source);
	}
	
	/**
	 * Null until parse() runs; the writer constructor starts it as an empty object.
	 */
	private transient JSONObject json = null;
	/**
	 * When set, write() goes here instead of to the source file.
	 */
	private transient Writer alternateWriter = null;
	/**
	 * Cleared after each successful write.
	 */
	private transient boolean hasUnsavedChanges = false;
	/**
	 * Has no source, and because json is already set, parse() is never triggered.
	 */
	public JSON(Writer writer) {
		super(null);
		this.alternateWriter = writer;
		this.json = new JSONObject();
	}
	
	// TODO this needs to write reducing geographic precision to 6 digits after decimal as well
	@Override
	public void write() throws IOException {
		try {
			var rawtext = json.toString(4);
			if(alternateWriter != null) {
				alternateWriter.write(rawtext);
			} else 
				IOUtilities.writeStringToFile(this.source(), rawtext);
			this.hasUnsavedChanges = false;
		} catch(JSONException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public boolean hasUnsavedChanges() {
		return this.hasUnsavedChanges;
	}

	// Tags, enables feature to cross reference words to their tokens like in PlainText
	private transient HashMap<String, Tag> tags = new HashMap<>();
		
	@Override
	public HashMap<String, Tag> tags() {
		return tags;
	}
	
	@Override
	public void clearTags() {
		tags = new HashMap<>();
	}
	
	/**
	 * Only stores the map; no text is rewritten, unlike HTML.
	 */
	@Override
	public void applyTags(HashMap<String, Tag> tags) throws IOException {
		this.tags = tags;
	}
	
	/**
	 * The filter, when present, becomes the first child, followed by one subtree for each
	 * top-level key in the order keys() yields them.
	 */
	@Override
	public TreeModel toTree() throws IOException {
		var root = new EditableTreeNode();
		if(json == null)
			parse();
		updateFilter();
		if(filter != null)
			root.add(new EditableTreeNode(filter));
		json.keys().forEachRemaining(key -> {
			var value = json.opt(key.toString());
			root.add(toTreeNode(key.toString(), value));
		});
		return new DefaultTreeModel(root);
	}
	
	/**
	 * For example {"a":[1,{"b":2}]} gives node a with leaf (0,"1") and node 1, which holds leaf
	 * (b,"2"). JSON nulls arrive from opt as JSONObject.NULL, so they reach the leaf branch as
	 * (key,"null").
	 */
	private EditableTreeNode toTreeNode(String key, Object json) {
		if(json == null) {
			return new EditableTreeNode("null");
		} else if(json instanceof JSONObject) {
			var jsonObject = (JSONObject) json;
			var node = new EditableTreeNode(key);
			jsonObject.keys().forEachRemaining(subKey -> {
				var subValue = jsonObject.opt(subKey.toString());
				node.add(toTreeNode(subKey.toString(), subValue));
			});
			return node;
		} else if (json instanceof JSONArray) {
			var jsonArray = (JSONArray) json;
			var node = new EditableTreeNode(key);
			for(var i = 0; i < jsonArray.length(); i++) { 
				var value = jsonArray.opt(i);
				node.add(toTreeNode(Integer.toString(i), value));
			}
			return node;
		} else { // just save the string representation as a leaf.
			return new EditableTreeNode(new Pair(key, json.toString()));
		}
	}
	
	// todo move me to factory
	private Filter filter = null;
	
	public void updateFilter() {
		filter = Filter.from(metadata().getString("filter", null));
	}
	
	/**
	 * With a filter set, a feature passes if any one property entry matches, so a feature with no
	 * properties is filtered out.
	 */
	public boolean isFilteredIn(Feature feature) {
		if(filter == null) {
			return true;
		} else {
			return feature.properties.entrySet().stream()
				.anyMatch(entry -> filter.isMatch(entry.getKey().toString(), entry.getValue().toString()   ));
		}
	}
	
	private void parse() throws IOException {
		log.fine("Parsing JSON file...");
		try {
			var rawtext = IOUtilities.loadFileAsString(source());
			// a top-level array is wrapped in an object under the key "array"
			if(rawtext.startsWith("[")) {
				// For example "[1,2]" is parsed as {"array" : [1,2]}.
				this.json = new JSONObject(new JSONTokener("{\"array\" : " + rawtext + "}"));
			} else {
				this.json = new JSONObject(new JSONTokener(rawtext));
			}
		} catch (JSONException ex) {
			log.severe(ex.getMessage());
			ex.printStackTrace();
			// Logged, then wrapped so that callers handle a single exception type.
			throw new IOException(ex);
		}
	}
	
	@Override
	public Layer toLayer() throws IOException, JSONException {
		if(json == null)
			parse();
		updateFilter();
		// The filter is refreshed, but the publisher given to the layer supplies no features.
		return new GeoVectorLayer(this, () -> Stream.empty());
	}
	
	/**
	 * Each top-level key is offered in turn: every Property position reads that key's value as
	 * text, and other positions are empty. For {"name":"X","pop":5}, one pass sees "X" and another
	 * sees "5".
	 */
	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		Objects.requireNonNull(layout(), "UI must inject a layout.");
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		if(json == null)
			parse();
		updateFilter();
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			this.json.keys()
				.forEachRemaining(key -> {
					DataParser.toFactoids(position -> {
						if(position instanceof RecordPosition.Property
							&& this.json.opt(key.toString()) != null) {
							return Optional.ofNullable(this.json.opt(key.toString()).toString());
						} else {
							return Optional.empty();
						}
					}, layout(), parser)
					// submit one factoid stream at a time
					.forEach(stream -> parser.submit(stream));
				});
		});
	}

	@Override
	public Stream<String> tokens() throws IOException {
		// JSON content is not tokenized
		var words = new ArrayList<String>();
		return words.stream();
	}

	private transient Citation cite = null;
	
	@Override
	public void cite(Citation cite) {
		this.cite = cite;
	};
	
	@Override
	public Citation cite() {
		if(cite != null) {
			return cite;
		} else {
			return super.cite(); // fall back to the inherited citation
		}
	}

	// todo move to factory
	private transient DataLayout layout = null;
	
	@Override
	public final void layout(DataLayout layout) {
		this.layout = layout;
	}

	@Override
	public DataLayout layout() {
		return layout;
	}
	
	/**
	 * Matches the Property check in toFactoids.
	 */
	@Override
	public List<Class<? extends RecordPosition>> recordpositions() {
		return List.of(RecordPosition.Property.class); // TODO maybe subproperty?
	}
	
	@Override
	public String toString() {
		return this.name();
	}
}
