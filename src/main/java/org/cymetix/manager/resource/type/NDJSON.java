/*
 * Reads a newline-delimited JSON file into a cached list of objects, one per non-blank line. The
 * list is shown as a tree of numbered records and turned into factoids through an injected layout
 * and citation. records() is the single reader that toTree and toFactoids both go through, and
 * toFactoids needs the layout and citation set first. Only property positions are offered, and
 * nothing is tokenized or written back.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;

/**
 * Newline-delimited JSON: one JSON object per line, each line one record. Blank lines are skipped;
 * a line that is not a JSON object makes the file unreadable.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
@DataSource.FileExtension(extension="ndjson", description="Newline-delimited JSON format")
public class NDJSON extends BasicFileWithALayoutSource implements DataSource.ThatHasATree,
DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation,
DataSource.ThatCanCreateFactoidsUsingALayout {

	/**
	 * Null until the whole file has been read. It is set only after every line has parsed, so a
	 * failed read is retried on the next call.
	 */
	private transient List<JSONObject> records = null;

	public NDJSON(Source source) {
		super(source);
	}

	private List<JSONObject> records() throws IOException {
		if (records == null) {
			List<JSONObject> list = new ArrayList<>();
			int lineNumber = 0;
			for (String line : IOUtilities.loadFileAsString(source()).split("\\R")) {
				lineNumber++;
				if (line.isBlank()) continue;
				try {
					list.add(new JSONObject(line));
				} catch (JSONException ex) {
					throw new IOException("Line " + lineNumber + " is not a JSON object: " + ex.getMessage(), ex);
				}
			}
			records = list;
		}
		return records;
	}

	@Override
	public void write() throws IOException {
		// Records are only read; there is nothing to write back.
	}

	@Override
	public boolean hasUnsavedChanges() {
		return false;
	}

	@Override
	public TreeModel toTree() throws IOException {
		var root = new EditableTreeNode();
		int i = 1;
		// Records are numbered from 1 in file order; each key becomes a key–value child, and a
		// JSON null shows as "null".
		for (JSONObject record : records()) {
			var node = new EditableTreeNode("Record " + i++);
			record.keys().forEachRemaining(key -> node.add(new EditableTreeNode(new Pair(key, String.valueOf(record.opt(key))))));
			root.add(node);
		}
		return new DefaultTreeModel(root);
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		Objects.requireNonNull(layout(), "UI must inject a layout.");
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		// Reading now makes an unreadable file fail here with IOException rather than inside the
		// publisher, and sets records for the lambda.
		records();
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			// Records stop being submitted once the parser is cancelled or closed.
			records.stream()
				.takeWhile(record -> !parser.isCancelled() && !parser.isClosed())
				.map(record -> DataParser.toFactoids(position -> {
						// Only a Property naming a key in this record gives a value; numbers,
						// arrays and nested objects arrive as their JSON text, such as 3 as "3".
						if (position instanceof RecordPosition.Property property && record.opt(property.propertyName) != null)
							return Optional.of(record.opt(property.propertyName).toString());
						return Optional.empty();
					}, layout(), parser))
				.forEach(stream -> parser.submit(stream));
		});
	}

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
	public void applyTags(HashMap<String, Tag> tags) throws IOException {
		this.tags = tags;
	}

	@Override
	public Stream<String> tokens() throws IOException {
		// Like JSON, the content is not tokenized.
		return Stream.empty();
	}

	private transient Citation cite = null;

	@Override
	public void cite(Citation cite) {
		this.cite = cite;
	}

	@Override
	public Citation cite() {
		return cite != null ? cite : super.cite();
	}

	private transient DataLayout layout = null;

	@Override
	public final void layout(DataLayout layout) {
		this.layout = layout;
	}

	@Override
	public DataLayout layout() {
		return layout;
	}

	@Override
	public List<Class<? extends RecordPosition>> recordpositions() {
		// Only properties can be addressed, matching the resolver in toFactoids.
		return List.of(RecordPosition.Property.class);
	}

	@Override
	public String toString() {
		return name();
	}
}
