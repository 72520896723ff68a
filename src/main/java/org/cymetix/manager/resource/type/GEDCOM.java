/*
 * Parses a GEDCOM file into a tree of Record objects and turns its individuals into person
 * factoids and a display tree. records reads the file once, building the top-level list and an
 * xref index; the family and parent lookups depend on that index, so records must run before any
 * use of byXref. individuals applies the metadata filter. toPersonFactoids then builds, for each
 * individual, a type factoid plus dated birth and death factoids naming the parents found through
 * FAMC, HUSB and WIFE. Tags, the citation and the layout are held in transient fields set by the
 * caller.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.demography.Person;

/**
 * A genealogy file in GEDCOM's line format, "level [@xref@] TAG [value]". Each individual (INDI)
 * record becomes a person: its name, its birth to the parents of its family (FAMC) and its death.
 * The metadata "filter" (for example "WHERE BIRT EQUALS 1900") keeps only the individuals with a
 * matching tag.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
@DataSource.FileExtension(extension="ged", description="GEDCOM genealogy format")
public class GEDCOM extends BasicFileWithALayoutSource implements DataSource.ThatHasATree,
DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation,
DataSource.ThatCanCreateFactoidsUsingALayout {

	private static final Pattern LINE = Pattern.compile("^\\s*(\\d+)\\s+(?:(@[^@]+@)\\s+)?(\\S+)(?:\\s(.*))?$");

	/**
	 * One GEDCOM line with the lines nested under it.
	 */
	public static final class Record {
		public final int level;
		public final String xref;
		public final String tag;
		/**
		 * Not final, because CONT and CONC lines are appended to it.
		 */
		public String value;
		public final List<Record> children = new ArrayList<>();

		Record(int level, String xref, String tag, String value) {
			this.level = level;
			this.xref = xref;
			this.tag = tag;
			// A missing value becomes "", so appending and isBlank never see null.
			this.value = value == null ? "" : value;
		}

		public Optional<Record> child(String tag) {
			return children.stream().filter(c -> c.tag.equals(tag)).findFirst();
		}

		public Optional<String> value(String tag) {
			// A child whose value is blank counts as absent.
			return child(tag).map(c -> c.value).filter(v -> !v.isBlank());
		}
	}

	/**
	 * Both are null until records() runs, and both are transient.
	 */
	private transient List<Record> records = null;
	private transient Map<String, Record> byXref = null;

	public GEDCOM(Source source) {
		super(source);
	}

	/**
	 * The top-level records (HEAD, INDI, FAM, ...), read once. CONT and CONC lines are joined to
	 * the value of the line they continue.
	 */
	public List<Record> records() throws IOException {
		if (records == null) {
			List<Record> top = new ArrayList<>();
			Map<String, Record> xrefs = new LinkedHashMap<>();
			ArrayList<Record> stack = new ArrayList<>();
			String text = IOUtilities.loadFileAsString(source());
			// Drops a leading byte-order mark so that the first line matches the pattern.
			if (text.startsWith("\uFEFF")) text = text.substring(1);
			// \R splits on any line break, including CRLF, CR and LF.
			for (String line : text.split("\\R")) {
				if (line.isBlank()) continue;
				Matcher m = LINE.matcher(line);
				if (!m.matches())
					throw new IOException("Not a GEDCOM line: " + line);
				Record r = new Record(Integer.parseInt(m.group(1)), m.group(2), m.group(3), m.group(4));
				// Pops until the top of the stack is this line's parent. For example, after "0
				// INDI", "1 BIRT" and "2 DATE", a new "1 DEAT" pops DATE and BIRT, leaving INDI.
				while (!stack.isEmpty() && stack.getLast().level >= r.level)
					stack.removeLast();
				// A line above level 0 with nothing open is kept as a top-level record too.
				if (r.level == 0 || stack.isEmpty()) {
					top.add(r);
				} else if (r.tag.equals("CONT")) {
					// CONT joins with a newline and CONC joins directly. Either way the line goes
					// to its parent's value and is neither indexed nor pushed.
					stack.getLast().value += "\n" + r.value;
					continue;
				} else if (r.tag.equals("CONC")) {
					stack.getLast().value += r.value;
					continue;
				} else {
					stack.getLast().children.add(r);
				}
				// Xrefs are indexed at any level; if an xref repeats, the later line replaces the
				// earlier one.
				if (r.xref != null) xrefs.put(r.xref, r);
				stack.add(r);
			}
			// Both are set only after the whole file parses, so a failed read leaves them null and
			// the next call tries again.
			records = top;
			byXref = xrefs;
		}
		return records;
	}

	/**
	 * @return the individuals that pass the filter
	 */
	public List<Record> individuals() throws IOException {
		// A null filter lets every individual through.
		Filter filter = Filter.from(metadata().getString("filter", null));
		return records().stream()
			.filter(r -> r.tag.equals("INDI"))
			.filter(r -> filter == null || matches(r, filter))
			.toList();
	}

	/**
	 * An event line such as BIRT carries its date on a DATE line beneath it; that date is what the
	 * filter compares.
	 */
	private static boolean matches(Record r, Filter filter) {
		for (Record c : r.children) {
			// A line with a blank value, such as BIRT, is compared by its DATE child; for example,
			// "1 BIRT" over "2 DATE 1900" compares "1900". Nested lines are searched recursively.
			String value = c.value.isBlank() ? c.value("DATE").orElse("") : c.value;
			if (filter.isMatch(c.tag, value) || matches(c, filter))
				return true;
		}
		return false;
	}

	public static Name name(Record individual) {
		// "John /Smith/" is written "John Smith".
		return new Name(individual.value("NAME").orElse("unknown").replace("/", " ").replaceAll("\\s+", " ").strip());
	}

	/**
	 * "ABT 1850", "BEF 12 MAR 1850" and the like are read by their date; qualifiers are dropped.
	 */
	public static Optional<CalendarDate> date(Record event) {
		// Strips one leading qualifier, with an optional dot; for example, "ABT. 1850" becomes
		// "1850". The match is case-sensitive, and "FROM 1850 TO 1860" passes on "1850 TO 1860".
		return event.value("DATE")
			.map(d -> d.replaceAll("^(ABT|ABOUT|BEF|AFT|EST|CAL|CIRCA|FROM|TO|INT)\\.?\\s+", ""))
			.flatMap(ParseUtilities::toDateByAnyMeans);
	}

	/**
	 * The factoids of each individual that passes the filter: its type, its birth to its parents
	 * and its death.
	 */
	public List<List<Factoid>> toPersonFactoids(Citation cite) throws IOException {
		// Fills byXref before the lookups below rely on it.
		records();
		List<List<Factoid>> people = new ArrayList<>();
		for (Record indi : individuals()) {
			List<Factoid> factoids = new ArrayList<>();
			Name name = name(indi);
			factoids.add(new Factoid(name, null, "type = " + Person.class.getName(), cite));
			// The FAMC value is an xref such as "@F1@". An xref that is not in the index gives an
			// empty Optional rather than null.
			Optional<Record> family = indi.value("FAMC").map(byXref::get);
			// A missing family, husband or wife gives Name.UNKNOWN.
			Name father = family.flatMap(f -> f.value("HUSB")).map(byXref::get).map(GEDCOM::name).orElse(Name.UNKNOWN);
			Name mother = family.flatMap(f -> f.value("WIFE")).map(byXref::get).map(GEDCOM::name).orElse(Name.UNKNOWN);
			// The birth and death factoids are added only when their dates parse.
			indi.child("BIRT").flatMap(GEDCOM::date).ifPresent(d -> factoids.add(
				new Factoid(name, d, "[Family] birth to [" + father + "] and [" + mother + "]", cite)));
			indi.child("DEAT").flatMap(GEDCOM::date).ifPresent(d -> factoids.add(
				new Factoid(name, d, "[Family] death", cite)));
			// Each individual gets its own list, even when it holds only the type factoid.
			people.add(factoids);
		}
		return people;
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		List<List<Factoid>> people = toPersonFactoids(cite());
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			people.stream()
				.takeWhile(person -> !parser.isCancelled() && !parser.isClosed())
				.forEach(person -> parser.submit(person.stream()));
		});
	}

	@Override
	public TreeModel toTree() throws IOException {
		EditableTreeNode root = new EditableTreeNode();
		for (Record indi : individuals())
			root.add(toTreeNode(indi, name(indi).toString()));
		return new DefaultTreeModel(root);
	}

	private EditableTreeNode toTreeNode(Record r, String label) {
		// A line without children becomes a tag and value pair, and the label passed in is not
		// used.
		if (r.children.isEmpty())
			return new EditableTreeNode(new Pair<>(r.tag, r.value));
		EditableTreeNode node = new EditableTreeNode(label);
		// A child's label is "TAG value", or just the tag when the value is blank.
		r.children.forEach(c -> node.add(toTreeNode(c, c.value.isBlank() ? c.tag : c.tag + " " + c.value)));
		return node.tag(tags);
	}

	@Override
	public void write() throws IOException {
		// Records are only read; there is nothing to write back.
	}

	@Override
	public boolean hasUnsavedChanges() {
		return false;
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
		// Names every INDI record without the filter, unlike individuals().
		return records().stream().filter(r -> r.tag.equals("INDI")).map(r -> name(r).toString());
	}

	private transient Citation cite = null;

	@Override
	public void cite(Citation cite) {
		this.cite = cite;
	}

	@Override
	public Citation cite() {
		// An injected citation takes precedence over the superclass's.
		return cite != null ? cite : super.cite();
	}

	private transient DataLayout layout = null;

	@Override
	public final void layout(DataLayout layout) {
		this.layout = layout;
	}

	/**
	 * The conversion is fixed (each individual is a person named by its NAME), so without a layout
	 * of the user's the source falls back on its own.
	 */
	@Override
	public DataLayout layout() {
		// The default layout is built once and kept, and setting null brings it back on the next
		// call.
		if (layout == null)
			layout = new DataLayout(List.of(new DataLayout.NameField().useAsObjectName().from(new RecordPosition.Property("NAME")),
					new DataLayout.TypeGlobalField(Person.TYPE)));
		return layout;
	}

	@Override
	public List<Class<? extends RecordPosition>> recordpositions() {
		// Only Property positions are offered for a GEDCOM layout.
		return List.of(RecordPosition.Property.class);
	}

	@Override
	public String toString() {
		return name();
	}
}
