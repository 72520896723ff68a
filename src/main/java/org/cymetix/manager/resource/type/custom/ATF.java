/*
 * Reads a CDLI ATF transliteration file as a data source and turns each text in it into TEI XML.
 * ATFRecords splits the input into texts. recordCount builds a cached index of byte ranges that
 * record() uses to reread one text, while records() streams texts in order and holds the input
 * open until it is exhausted or closed. toTEI feeds lines to a per-text Record builder that keeps
 * parallel transliteration and cuneiform editions, tracks nested textparts and line labels, and
 * links translations to lines in finish(). toFactoids maps each text onto the configured
 * DataLayout by property name.
 */
package org.cymetix.manager.resource.type.custom;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.CitationSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.type.BasicFileWithALayoutSource;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.model.technology.knowledge.Document;
import org.w3c.dom.Element;

@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
@DataSource.FileExtension(extension = "atf", description = "Cuneiform transliteration (CDLI ATF)")
public class ATF extends BasicFileWithALayoutSource implements DataSource.ThatHasText,
		DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation,
		DataSource.ThatCanCreateACitation {

	/**
	 * TEI namespace given to every element that element() creates, so all output elements share
	 * it.
	 */
	private static final String NS = "http://www.tei-c.org/ns/1.0";
	/** ATF header: a CDLI identifier followed by an optional free designation. */
	static final Pattern HEADER = Pattern.compile(
			"^\\s*&\\s*([A-Za-z][0-9]{6,})(?:\\s*=\\s*(.*))?\\s*$");
	/**
	 * Group 1 is the line label and group 2 the optional content; for example "1'. a-na" gives
	 * label "1'" and content "a-na", and "12) x" gives label "12".
	 */
	private static final Pattern LINE = Pattern.compile(
			"^((?:\\S+(?=\\.)|[0-9]+(?=\\))))[.)](?:\\s+(.*))?$");
	/**
	 * For "#tr.de: text" group 1 is "de"; for "#tr: text" group 1 is null, and accept() then
	 * defaults the language to "en".
	 */
	private static final Pattern TRANSLATION = Pattern.compile(
			"^#tr(?:\\.([\\w-]+))?:\\s*(.*)$");
	/**
	 * structure() maps these object kinds to nesting level 0, surfaces to level 1, "column" to
	 * level 2 and discourse kinds to level 3.
	 */
	private static final Set<String> OBJECTS = Set.of(
			"tablet", "envelope", "bulla", "prism", "cylinder", "fragment", "object");
	private static final Set<String> SURFACES = Set.of(
			"obverse", "reverse", "left", "right", "top", "bottom", "edge", "face", "surface", "seal");
	private static final Set<String> DISCOURSE = Set.of(
			"colophon", "catchline", "date", "summary", "witnesses", "signature", "signatures");

	/**
	 * The property names objectName, title and tei match the cases that toFactoids answers, so
	 * this default layout is filled from each text.
	 */
	private DataLayout layout = new DataLayout(List.of(
			new DataLayout.TypeGlobalField(Document.class),
			new DataLayout.NameField().from(new RecordPosition.Property("objectName")),
			new DataLayout.AltNameField().from(new RecordPosition.Property("title")),
			new DataLayout.TEITextField().from(new RecordPosition.Property("tei"))));
	/**
	 * When set, overrides the citation that cite() otherwise builds from the file name.
	 */
	private Citation citation;
	/**
	 * Null until recordCount runs; it is then kept until the object is discarded, so a changed
	 * source is detected only when record() gets a short read.
	 */
	private transient List<RecordIndex> index;

	public ATF(Source source) {
		super(source);
	}

	/** One CDLI text: its identifier, designation and raw ATF. */
	public record TextRecord(String id, String title, String atf) {
		/**
		 * Converts only this text's ATF, so the result is a single TEI element rather than a
		 * corpus.
		 */
		public String toTEI() throws IOException { return ATF.toTEI(atf); }
	}

	/** Byte range of a text in the source, so a record can be replayed after indexing. */
	private record RecordIndex(long start, long length) { }

	/** Counts CDLI text records by indexing only their byte offsets. */
	public synchronized int recordCount() throws IOException {
		// The index is built on the first call only; synchronized keeps two threads from building
		// it twice.
		if (index == null) {
			List<RecordIndex> records = new ArrayList<>();
			// Each record's range is the reader's start offset and the length up to its end
			// offset.
			try (var reader = new ATFRecords(source().toInputStream())) {
				while (reader.next() != null) {
					records.add(new RecordIndex(reader.start(), reader.end() - reader.start()));
				}
			}
			index = List.copyOf(records);
		}
		return index.size();
	}

	/** Returns a text record selected by zero-based index. */
	public TextRecord record(int number) throws IOException {
		// Ensures the index exists; a number outside 0..count-1 fails in List.get.
		recordCount();
		RecordIndex entry = index.get(number);
		try (InputStream input = source().toInputStream()) {
			// A file stream can jump to the offset by moving its channel instead of reading and
			// discarding the preceding bytes.
			if (input instanceof FileInputStream file) {
				file.getChannel().position(entry.start());
			} else {
				// skipNBytes throws EOFException when the stream is shorter than the offset.
				input.skipNBytes(entry.start());
			}
			// A text longer than an int can address fails here with ArithmeticException rather
			// than being truncated.
			int length = Math.toIntExact(entry.length());
			byte[] bytes = input.readNBytes(length);
			// Fewer bytes than indexed means the source shrank after indexing.
			if (bytes.length != length) {
				throw new IOException("ATF source changed after it was indexed. Reopen the data source.");
			}
			// The slice is parsed on its own, so the reader sees exactly one text starting at its
			// header.
			try (var reader = new ATFRecords(new ByteArrayInputStream(bytes))) {
				TextRecord first = reader.next();
				if (first == null) {
					throw new IOException("ATF record contains no text header.");
				}
				return first;
			}
		}
	}

	/**
	 * The reader opens at once and closes when the stream is exhausted, when a read fails, or when
	 * the stream is closed. Callers that stop early must close the stream.
	 */
	public Stream<TextRecord> records() throws IOException {
		ATFRecords reader = new ATFRecords(source().toInputStream());
		return StreamSupport.stream(
				new Spliterators.AbstractSpliterator<TextRecord>(
						Long.MAX_VALUE,
						java.util.Spliterator.ORDERED | java.util.Spliterator.NONNULL) {
					private boolean finished;

					@Override
					public boolean tryAdvance(Consumer<? super TextRecord> action) {
						// Once the reader has been closed, later calls report the end without
						// touching it.
						if (finished) return false;
						try {
							TextRecord record = reader.next();
							if (record == null) {
								finished = true;
								reader.close();
								return false;
							}
							action.accept(record);
							return true;
						} catch (IOException error) {
							finished = true;
							try {
								reader.close();
							} catch (IOException closeError) {
								error.addSuppressed(closeError);
							}
							throw new UncheckedIOException(error);
						}
					}
				},
				false).onClose(() -> {
					try {
						reader.close();
					} catch (IOException error) {
						throw new UncheckedIOException(error);
					}
				});
	}

	/**
	 * Returns the first text's ATF, or "" when the source has none. Unchecked errors from reading
	 * or closing are unwrapped back to IOException.
	 */
	public String rawtext() throws IOException {
		try (var records = records()) {
			return records.findFirst().map(ATF.TextRecord::atf).orElse("");
		} catch (UncheckedIOException error) {
			throw error.getCause();
		}
	}

	@Override
	public String text() throws IOException {
		String preview = rawtext();
		// Previews only the first text, rendered from its TEI by TEI.convertXML.
		return preview.isEmpty() ? "" : TEI.convertXML(toTEI(preview));
	}

	@Override
	public List<String> pages() throws IOException {
		// The size is fixed when the list is made; each get rereads one text through the index and
		// converts it, with IOException surfacing unchecked.
		int count = recordCount();
		return new AbstractList<>() {
			@Override
			public int size() { return count; }

			@Override
			public String get(int number) {
				try {
					return TEI.convertXML(record(number).toTEI());
				} catch (IOException error) {
					throw new UncheckedIOException(error);
				}
			}
		};
	}

	@Override
	public Stream<String> tokens() throws IOException {
		// The stream keeps the source reader open until it is consumed or closed.
		return records().flatMap(record -> ParseUtilities.parseWords(record.atf()));
	}

	@Override
	public DataLayout layout() {
		return layout;
	}

	@Override
	public void layout(DataLayout layout) {
		this.layout = layout;
	}

	@Override
	public List<Class<? extends RecordPosition>> recordpositions() {
		// A layout may draw on named properties or on the whole text section; toFactoids answers
		// both.
		return List.of(RecordPosition.Property.class, RecordPosition.TextSection.class);
	}

	@Override
	public void cite(Citation citation) {
		this.citation = citation;
	}

	@Override
	public Citation cite() {
		// Without a user citation, a new generated citation is built on each call.
		return citation != null
				? citation
				: toCitationSource().flatMap(CitationSource::toCitation).orElse(null);
	}

	@Override
	public Optional<CitationSource> toCitationSource() {
		return Optional.of(new ExportCitation(name()));
	}

	/**
	 * Fixed CDLI publisher details; only the title varies, with the file name.
	 */
	private record ExportCitation(String filename) implements CitationSource {
		@Override public String shortcite() { return "CDLI ATF"; }
		@Override public Optional<String> title() { return Optional.of("CDLI ATF export: " + filename); }
		@Override public Optional<String> url() { return Optional.of("https://cdli.earth/"); }
		@Override public Optional<String> publisher() { return Optional.of("Cuneiform Digital Library Initiative"); }
		@Override public Optional<String> author() { return Optional.empty(); }
		@Override public Optional<CalendarDate> date() { return Optional.empty(); }
		@Override public Optional<URL> toPDF() { return Optional.empty(); }
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		// Checked before publishing so an unusable layout fails early instead of inside the
		// parser.
		DataLayout selectedLayout = layout();
		if (selectedLayout == null || !selectedLayout.isValid()) {
			throw new IOException("ATF requires a valid data layout.");
		}
		// Resolved once so every factoid from this run shares the same citation.
		Citation selectedCitation = cite();
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(selectedCitation);
			try (var reader = new ATFRecords(source().toInputStream())) {
				// Stops on cancel, parser close, the record limit or end of input; the reader is
				// closed on every exit.
				while (!parser.isCancelled() && !parser.isClosed()
						&& parser.records() < parser.maxrecords()) {
					TextRecord record = reader.next();
					if (record == null) break;
					String tei;
					try {
						// TEI is built for every text even if the layout never asks for it. The
						// error numbers texts from 1, for example "record 3" after two
						// submissions.
						tei = record.toTEI();
					} catch (IOException error) {
						throw new IOException("Cannot convert ATF record "
								+ (parser.records() + 1L) + " (" + record.id() + ").", error);
					}
					// TextSection positions receive the raw ATF; Property positions are answered
					// by name, and unknown names give empty.
					parser.submit(DataParser.toFactoids(position -> {
						if (position instanceof RecordPosition.TextSection) {
							return Optional.of(record.atf());
						}
						if (position instanceof RecordPosition.Property property) {
							return switch (property.propertyName) {
								case "id" -> Optional.of(record.id());
								case "objectName" -> Optional.of("CDLI " + record.id());
								case "title" -> Optional.of(record.title());
								case "atf" -> Optional.of(record.atf());
								case "tei" -> Optional.of(tei);
								default -> Optional.empty();
							};
						}
						return Optional.empty();
					}, selectedLayout, parser));
				}
			}
		});
	}

	/** Converts one or more ATF records to TEI in memory. */
	public static String toTEI(String atf) throws IOException {
		// Null or blank input is rejected before any XML is built.
		if (atf == null || atf.isBlank()) throw new IOException("ATF contains no texts.");
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
			var document = builder.newDocument();
			List<Record> records = new ArrayList<>();
			Record record = null;
			var ids = new HashSet<String>();
			// A leading byte order mark would otherwise keep the first header from matching.
			if (atf.startsWith("\uFEFF")) atf = atf.substring(1);
			// Splits on CRLF, CR or LF; the -1 limit keeps trailing empty lines, which are ignored
			// later as blank.
			for (String originalLine : atf.split("\\r\\n|\\r|\\n", -1)) {
				// Forbidden code points are replaced before matching, so the markers reach the XML
				// and the header pattern sees the replaced text.
				String line = preserveInvalidXMLCharacters(originalLine);
				Matcher header = HEADER.matcher(line);
				if (header.matches()) {
					// Identifiers become xml:id values, so a repeated one would give the output
					// duplicate ids.
					if (!ids.add(header.group(1))) {
						throw new IOException("Duplicate ATF text identifier: " + header.group(1));
					}
					// "&P123456 = BM 1" gives id P123456 and title "BM 1"; "&P123456" alone uses
					// the id as the title.
					String title = header.group(2) == null || header.group(2).isBlank()
							? header.group(1) : header.group(2).strip();
					record = new Record(document, header.group(1), title);
					records.add(record);
				} else if (line.stripLeading().startsWith("&")
						&& !line.strip().equals("& blank space")) {
					throw new IOException("Invalid ATF text header: " + line);
				} else if (record != null) {
					record.accept(line);
				} else if (!line.isBlank() && !line.startsWith("#")) {
					// Before the first header only blank lines and lines starting with "#" are
					// allowed.
					throw new IOException("Expected an ATF &identifier = designation header before: " + line);
				}
				// Marks the current text, including one just opened by this line, so finish() can
				// explain the markers.
				if (record != null && !line.equals(originalLine)) {
					record.hasInvalidXMLCharacters = true;
				}
			}
			if (records.isEmpty()) throw new IOException("ATF contains no &identifier = designation headers.");
			// One text becomes the TEI root; several are wrapped in a teiCorpus with one shared
			// generic header.
			if (records.size() == 1) {
				document.appendChild(records.getFirst().finish());
			} else {
				var corpus = element(document, "teiCorpus");
				document.appendChild(corpus);
				header(document, corpus, "CDLI ATF export", null);
				for (Record text : records) corpus.appendChild(text.finish());
			}
			var factory = TransformerFactory.newDefaultInstance();
			// The serializer is barred from fetching external DTDs and stylesheets.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer serializer = factory.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// No indentation, so whitespace inside mixed text content is left as built.
			serializer.setOutputProperty(OutputKeys.INDENT, "no");
			var output = new StringWriter();
			serializer.transform(new DOMSource(document), new StreamResult(output));
			return output.toString();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Cannot convert ATF to TEI.", ex);
		}
	}

	/** Makes code points forbidden in XML 1.0 visible while keeping the export well-formed. */
	private static String preserveInvalidXMLCharacters(String source) {
		// Allocated only at the first invalid code point, so clean input returns the same string.
		StringBuilder safe = null;
		for (int offset = 0; offset < source.length();) {
			int codepoint = source.codePointAt(offset);
			// These are the XML 1.0 Char ranges; a lone surrogate is read as its own value in
			// D800–DFFF and is invalid.
			boolean valid = codepoint == 0x9 || codepoint == 0xA || codepoint == 0xD
					|| codepoint >= 0x20 && codepoint <= 0xD7FF
					|| codepoint >= 0xE000 && codepoint <= 0xFFFD
					|| codepoint >= 0x10000 && codepoint <= 0x10FFFF;
			if (valid) {
				if (safe != null) safe.appendCodePoint(codepoint);
			} else {
				// Copies the valid prefix before the first bad code point; U+0001 then becomes
				// "⟦U+0001⟧".
				if (safe == null) safe = new StringBuilder(source.length() + 16).append(source, 0, offset);
				safe.append(String.format(Locale.ROOT, "⟦U+%04X⟧", codepoint));
			}
			// Advances two chars for a supplementary code point so it is not split.
			offset += Character.charCount(codepoint);
		}
		return safe == null ? source : safe.toString();
	}

	private static Element element(org.w3c.dom.Document doc, String name) {
		return doc.createElementNS(NS, name);
	}

	private static Element add(Element parent, String name) {
		Element child = element(parent.getOwnerDocument(), name);
		parent.appendChild(child);
		return child;
	}

	private static Element text(Element parent, String name, String value) {
		Element child = add(parent, name);
		child.setTextContent(value);
		return child;
	}

	/**
	 * Writes attributes in the XML namespace such as xml:id and xml:lang.
	 */
	private static void xml(Element element, String name, String value) {
		element.setAttributeNS(XMLConstants.XML_NS_URI, "xml:" + name, value);
	}

	/**
	 * A null id gives the corpus header with a plain description; otherwise the header holds a
	 * bibl with the CDLI number and a link to it.
	 */
	private static Element header(org.w3c.dom.Document doc, Element root, String title, String id) {
		Element header = add(root, "teiHeader");
		Element file = add(header, "fileDesc");
		text(add(file, "titleStmt"), "title", title);
		text(add(file, "publicationStmt"), "p", "Converted from ATF by Running Reality.");
		Element source = add(file, "sourceDesc");
		if (id == null) {
			text(source, "p", "Cuneiform texts supplied in ATF.");
		} else {
			Element bibl = add(source, "bibl");
			text(bibl, "idno", id).setAttribute("type", "CDLI");
			Element ref = text(bibl, "ref", "CDLI " + id);
			ref.setAttribute("target", "https://cdli.earth/" + id);
		}
		return header;
	}

	/**
	 * Every textpart, line and inline wrapper is created in both editions at once, and this pair
	 * keeps them in step.
	 */
	private record Editions(Element transliteration, Element cuneiform) { }
	/**
	 * A null reference means finish() resolves it from the label; an empty string means no link.
	 */
	private record TranslationLine(String language, String label, String reference, String text) { }

	/**
	 * Builds the TEI element for one text as its lines arrive through accept(); finish() must run
	 * after the last line because it adds the header parts and translations.
	 */
	private static final class Record {
		final org.w3c.dom.Document doc;
		final String id;
		final Element root;
		final Element header;
		final Element body;
		final Element transliteration;
		final Element cuneiform;
		/**
		 * Maps nesting level to the open textpart pair; clearing from a level upward closes that
		 * level and everything deeper.
		 */
		final TreeMap<Integer, Editions> parts = new TreeMap<>();
		/**
		 * Maps level to short label, for example {0:"tablet", 1:"o", 2:"ii"}, used to build line
		 * labels.
		 */
		final TreeMap<Integer, String> labels = new TreeMap<>();
		/**
		 * One character declaration per distinct unresolved sign name, in first-seen order, which
		 * also sets their numbering.
		 */
		final Map<String, Element> unknownSigns = new LinkedHashMap<>();
		/**
		 * Maps a full line label to its xml:id so translations can point at lines; a repeated
		 * label keeps the later id.
		 */
		final Map<String, String> lineIds = new LinkedHashMap<>();
		final List<TranslationLine> translations = new ArrayList<>();
		String language = "und";
		/**
		 * Null when no line is open, which blocks indented continuation lines from attaching.
		 */
		String currentLineId;
		String currentLineLabel;
		Element currentLatin;
		Element currentSigns;
		String translationLanguage;
		String translationLabel;
		final TreeMap<Integer, String> translationLabels = new TreeMap<>();
		int lineNumber;
		boolean hasInvalidXMLCharacters;

		Record(org.w3c.dom.Document doc, String id, String title) {
			this.doc = doc;
			this.id = id;
			// The cuneiform edition is created first so it precedes the transliteration in the
			// body.
			root = element(doc, "TEI");
			xml(root, "id", id);
			header = header(doc, root, title, id);
			body = add(add(root, "text"), "body");
			cuneiform = edition("cuneiform");
			transliteration = edition("transliteration");
		}

		Element edition(String subtype) {
			Element div = add(body, "div");
			div.setAttribute("type", "edition");
			div.setAttribute("subtype", subtype);
			return div;
		}

		/**
		 * The deepest open textpart, or the edition divs when none is open.
		 */
		Editions current() {
			return parts.isEmpty() ? new Editions(transliteration, cuneiform) : parts.lastEntry().getValue();
		}

		void accept(String source) throws IOException {
			String value = source.strip();
			if (value.isEmpty()) return;
			var translation = TRANSLATION.matcher(value);
			if (translation.matches()) {
				String lang = Optional.ofNullable(translation.group(1)).orElse("en");
				// An inline #tr links directly to the line just read, or carries no label or link
				// when no line is open.
				translations.add(new TranslationLine(lang,
						currentLineId == null ? "" : currentLineLabel,
						currentLineId == null ? "" : "#" + currentLineId,
						translation.group(2)));
			} else if (value.startsWith("#atf: lang ")) {
				language = value.substring("#atf: lang ".length()).strip();
				// A malformed language tag is kept as a note and the language falls back to "und".
				if (!language.matches("[A-Za-z][A-Za-z0-9-]*")) {
					note(current().transliteration, "language", value);
					language = "und";
				}
			} else if (value.startsWith("@translation ")) {
				String[] words = value.split("\\s+");
				// Only "parallel" and "labeled" are accepted; "@translation parallel en project"
				// sets language "en".
				if (words.length < 3 || !words[1].equals("parallel") && !words[1].equals("labeled")) {
					throw new IOException(id + ": unsupported translation declaration " + value);
				}
				translationLanguage = words[2];
				translationLabel = null;
				translationLabels.clear();
			} else if (translationLanguage != null) {
				acceptTranslation(value);
			} else if (value.startsWith("@")) {
				structure(value, false);
			} else if (value.startsWith("$") || value.startsWith("#") || value.startsWith(">>")) {
				note(current().transliteration, value.startsWith("$") ? "structure" : "atf", value);
				if (value.startsWith("$")) note(current().cuneiform, "structure", value);
			} else {
				var line = LINE.matcher(value);
				// An indented line that looks numbered while a line is open is taken as a
				// continuation rather than a new line.
				if (line.matches() && !(Character.isWhitespace(source.charAt(0)) && currentLineId != null)) {
					// Line ids count across the whole text, for example "P123456-l3".
					currentLineId = id + "-l" + ++lineNumber;
					// With labels {0:"tablet", 1:"o", 2:"ii"}, line "3." gets label "o ii 3".
					currentLineLabel = label(labels, line.group(1));
					lineIds.put(currentLineLabel, currentLineId);
					Element latin = add(current().transliteration, "ab");
					xml(latin, "id", currentLineId);
					latin.setAttribute("n", line.group(1));
					Element signs = add(current().cuneiform, "ab");
					xml(signs, "id", currentLineId + "-c");
					signs.setAttribute("n", line.group(1));
					signs.setAttribute("corresp", "#" + currentLineId);
					currentLatin = latin;
					currentSigns = signs;
					inline(Optional.ofNullable(line.group(2)).orElse(""), latin, signs);
				} else if (!source.isEmpty() && Character.isWhitespace(source.charAt(0))
						&& currentLineId != null) {
					literal(currentLatin, " ");
					literal(currentSigns, " ");
					inline(value, currentLatin, currentSigns);
				} else {
					// An unrecognised line is kept verbatim as a note and ends the open line.
					note(current().transliteration, "atf", source);
					currentLineId = null;
				}
			}
		}

		void acceptTranslation(String value) throws IOException {
			if (value.startsWith("@label ")) {
				// Once set, this label overrides numbering for every later translation line until
				// a new @translation.
				translationLabel = value.substring(7).strip();
			} else if (value.startsWith("@")) {
				structure(value, true);
			} else if (value.startsWith("#") || value.startsWith("$")) {
				note(current().transliteration, "atf", value);
			} else {
				var line = LINE.matcher(value);
				String label = translationLabel;
				String content = value;
				if (label == null && line.matches()) {
					// Numbered lines build labels from the translation's own structure path, so
					// they match transliteration labels when the same @ lines repeat.
					label = label(translationLabels, line.group(1));
					content = Optional.ofNullable(line.group(2)).orElse("");
				}
				if (label == null) {
					throw new IOException(id + ": translation has neither @label nor a numbered line: " + value);
				}
				translations.add(new TranslationLine(translationLanguage, label, null, content));
			}
		}

		void structure(String value, boolean translating) {
			String[] words = value.substring(1).split("\\s+", 2);
			// Trailing ?, ! and ' are dropped, so "@reverse?" is treated as reverse.
			String kind = words[0].replaceAll("[?!']+$", "");
			int level = OBJECTS.contains(kind) ? 0 : SURFACES.contains(kind) ? 1
					: kind.equals("column") ? 2 : DISCOURSE.contains(kind) ? 3 : -1;
			if (level < 0) {
				note(current().transliteration, "atf", value);
				if (!translating) currentLineId = null;
				return;
			}
			// "@column 2" names the part "2"; "@obverse" alone uses the kind as its name.
			String name = words.length == 2 ? words[1] : words[0];
			var path = translating ? translationLabels : labels;
			// A new surface clears the column label, for example, so the next line reads "r 1",
			// not "o ii 1".
			path.tailMap(level).clear();
			// Surfaces and edges get short labels and columns become Roman numerals; other kinds
			// use their name.
			path.put(level, switch (kind) {
				case "column" -> columnLabel(name);
				case "obverse" -> "o";
				case "reverse" -> "r";
				case "left" -> "l.e.";
				case "right" -> "r.e.";
				case "top" -> "t.e.";
				case "bottom" -> "b.e.";
				case "edge" -> "e.";
				default -> name;
			});
			// Translation sections only track labels; they create no textparts.
			if (translating) return;
			// Closing this level and deeper makes current() return the nearest shallower part as
			// the parent.
			parts.tailMap(level).clear();
			Editions parent = current();
			Element latin = add(parent.transliteration, "div");
			Element signs = add(parent.cuneiform, "div");
			for (Element div : List.of(latin, signs)) {
				div.setAttribute("type", "textpart");
				div.setAttribute("subtype", kind);
				div.setAttribute("n", name);
			}
			parts.put(level, new Editions(latin, signs));
			currentLineId = null;
		}

		static String label(TreeMap<Integer, String> path, String line) {
			// Only levels 1 and above count, so the object name never enters a line label.
			String prefix = String.join(" ", path.tailMap(1).values());
			return prefix.isEmpty() ? line : prefix + " " + line;
		}

		/**
		 * Converts a leading number to lowercase Roman and keeps the rest: "2'" gives "ii'", "14"
		 * gives "xiv". Zero, numbers above 3999 or too large for an int stay unchanged.
		 */
		static String columnLabel(String value) {
			var number = Pattern.compile("^(\\d+)(.*)$").matcher(value);
			if (!number.matches()) return value;
			int column;
			try {
				column = Integer.parseInt(number.group(1));
			} catch (NumberFormatException ex) {
				return value;
			}
			if (column < 1 || column > 3999) return value;
			int[] amounts = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
			String[] digits = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
			StringBuilder roman = new StringBuilder();
			for (int i = 0; i < amounts.length; i++) {
				while (column >= amounts[i]) {
					roman.append(digits[i]);
					column -= amounts[i];
				}
			}
			return roman + number.group(2);
		}

		void note(Element parent, String type, String value) {
			text(parent, "note", value).setAttribute("type", type);
		}

		/**
		 * Walks the line once, with a bracket depth for lost text and a toggle for logograms.
		 * context caches the wrapper pair so neighbouring tokens share one supplied or seg
		 * element, and any change of state resets it.
		 */
		void inline(String input, Element latin, Element signs) {
			int lost = 0;
			boolean logogram = false;
			Editions context = null;
			for (int i = 0; i < input.length();) {
				char ch = input.charAt(i);
				if (ch == '[') {
					lost++;
					context = null;
					i++;
					continue;
				}
				// A "]" with no open bracket is not a state change; it falls through and is kept
				// as literal text.
				if (ch == ']' && lost > 0) {
					lost--;
					context = null;
					i++;
					continue;
				}
				if (ch == '_') {
					logogram = !logogram;
					context = null;
					i++;
					continue;
				}
				if (context == null) {
					Element l = latin;
					Element c = signs;
					if (lost > 0) {
						l = add(l, "supplied");
						l.setAttribute("reason", "lost");
						c = add(c, "supplied");
						c.setAttribute("reason", "lost");
					}
					if (logogram) {
						l = add(l, "seg");
						l.setAttribute("type", "logogram");
						c = add(c, "seg");
						c.setAttribute("type", "logogram");
					}
					context = new Editions(l, c);
				}
				Element l = context.transliteration;
				Element c = context.cuneiform;
				if (ch == '{') {
					int end = input.indexOf('}', i + 1);
					// With no closing brace the rest of the line is kept literally and stops the
					// walk.
					if (end < 0) {
						literal(l, input.substring(i));
						unresolved(c, input.substring(i));
						break;
					}
					String content = input.substring(i + 1, end);
					Element mark = add(l, "seg");
					mark.setAttribute("type", content.startsWith("+")
							? "phonetic-gloss" : "determinative");
					Element det = add(mark, "hi");
					det.setAttribute("rend", "superscript");
					// Brace content is parsed recursively with fresh state; in the transliteration
					// it sits in a superscript, and in the cuneiform it goes straight into the
					// current element.
					inline(content.startsWith("+") ? content.substring(1) : content, det, c);
					i = end + 1;
				} else if (ch == ']' || ch == '}') {
					literal(l, String.valueOf(ch));
					literal(c, String.valueOf(ch));
					i++;
				} else if (Character.isWhitespace(ch) || ch == '-' || ch == '.'
						|| ch == ':' || ch == '+') {
					if (ch == '.' && input.startsWith("...", i)) {
						gap(l, "unknown");
						gap(c, "unknown");
						i += 3;
					} else {
						literal(l, String.valueOf(ch));
						// Separators appear only in the transliteration; the cuneiform keeps just
						// a space for whitespace.
						if (Character.isWhitespace(ch)) literal(c, " ");
						i++;
					}
				} else if (ch == '%') {
					// A %code language switch runs to the next whitespace and is kept as a note in
					// the transliteration only.
					int end = i + 1;
					while (end < input.length() && !Character.isWhitespace(input.charAt(end))) end++;
					note(l, "language", input.substring(i, end));
					i = end;
				} else {
					int end = i;
					int parentheses = 0;
					boolean pipe = false;
					while (end < input.length()) {
						char part = input.charAt(end);
						// Pipes and parentheses keep separators inside one token, so "|GA2.AN|"
						// and "szu!(sza)" are read whole.
						if (part == '|') pipe = !pipe;
						if (!pipe && parentheses == 0 && (Character.isWhitespace(part)
								|| "-.:_+[]{}".indexOf(part) >= 0)) break;
						if (part == '(') parentheses++;
						if (part == ')') parentheses--;
						end++;
					}
					// Ensures the walk always advances at least one char.
					if (end == i) end++;
					sign(input.substring(i, end), l, c);
					i = end;
				}
			}
		}

		void sign(String token, Element latin, Element signs) {
			// "ka#?" splits into bare "ka" and flags "#?".
			String bare = token.replaceAll("[#!?*]+$", "");
			String flags = token.substring(bare.length());
			if (bare.equals("x") || bare.equals("X")) {
				gap(latin, "illegible");
				gap(signs, "illegible");
				return;
			}
			Element l = latin;
			Element s = signs;
			// # marks damage and ? low certainty; both go on one unclear wrapper in each edition.
			if (flags.contains("#") || flags.contains("?")) {
				l = add(latin, "unclear");
				s = add(signs, "unclear");
				if (flags.contains("#")) {
					l.setAttribute("reason", "damage");
					s.setAttribute("reason", "damage");
				}
				if (flags.contains("?")) {
					l.setAttribute("cert", "low");
					s.setAttribute("cert", "low");
				}
			}
			var correction = Pattern.compile("^(.+)!\\((.+)\\)$").matcher(bare);
			String signName = bare;
			// For "a!(b)" sic holds b and corr holds a; the cuneiform sign is looked up from b.
			if (correction.matches()) {
				Element choice = add(l, "choice");
				text(choice, "sic", normalizeTransliteration(correction.group(2)));
				text(choice, "corr", normalizeTransliteration(correction.group(1)));
				signName = correction.group(2);
			} else {
				literal(l, normalizeTransliteration(bare));
			}
			var unicode = ATFSignList.resolve(signName);
			if (unicode.isPresent()) {
				Element sign = text(s, "seg", unicode.get());
				sign.setAttribute("type", "sign");
				sign.setAttribute("n", bare);
			} else {
				unresolved(s, signName);
			}
			// Any flags left, ! or *, are copied as text after the sign in both editions.
			flags = flags.replace("#", "").replace("?", "");
			literal(l, flags);
			literal(s, flags);
		}

		void literal(Element parent, String value) {
			parent.appendChild(doc.createTextNode(value));
		}

		void gap(Element parent, String reason) {
			Element gap = add(parent, "gap");
			gap.setAttribute("reason", reason);
			gap.setAttribute("unit", "character");
			if (reason.equals("illegible")) gap.setAttribute("quantity", "1");
			else gap.setAttribute("extent", "unknown");
		}

		void unresolved(Element parent, String value) {
			// The lambda runs before insertion, so size()+1 numbers the first unknown sign
			// "P123456-sign1"; every later use refers to the same declaration through a □ glyph.
			var declaration = unknownSigns.computeIfAbsent(value, key -> {
				var c = element(doc, "char");
				xml(c, "id", id + "-sign" + (unknownSigns.size() + 1));
				text(c, "desc", "Unresolved ATF sign: " + key);
				text(c, "mapping", normalizeTransliteration(key)).setAttribute("type", "transliteration");
				return c;
			});
			Element glyph = text(parent, "g", "\u25A1");
			glyph.setAttribute("ref", "#" + declaration.getAttributeNS(XMLConstants.XML_NS_URI, "id"));
		}

		Element finish() {
			// Language "akk" gives xml:lang "akk-Latn" and "akk-Xsux".
			xml(transliteration, "lang", script(language, "Latn"));
			xml(cuneiform, "lang", script(language, "Xsux"));
			Element encoding = add(header, "encodingDesc");
			Element editorial = add(encoding, "editorialDecl");
			text(editorial, "p", "Cuneiform signs generated from ATF using the Oracc Sign List; "
					+ "unresolved signs are retained as character references. This is a typeset edition, not a facsimile.");
			if (hasInvalidXMLCharacters) {
				text(editorial, "p", "Source characters forbidden by XML 1.0 are preserved "
						+ "as visible ⟦U+XXXX⟧ markers giving their original Unicode code points. "
						+ "The native ATF source remains unchanged.");
			}
			if (!unknownSigns.isEmpty()) {
				Element declarations = add(encoding, "charDecl");
				unknownSigns.values().forEach(declarations::appendChild);
			}
			var divisions = new LinkedHashMap<String, Element>();
			int number = 0;
			for (TranslationLine line : translations) {
				// One division per translation language in first-seen order; "ts" becomes a
				// normalization edition.
				Element div = divisions.computeIfAbsent(line.language, lang -> {
					Element d = add(body, "div");
					d.setAttribute("type", lang.equals("ts") ? "edition" : "translation");
					if (lang.equals("ts")) d.setAttribute("subtype", "normalization");
					xml(d, "lang", lang.equals("ts") ? script(language, "Latn") : lang);
					return d;
				});
				Element translated = text(div, "ab", line.text);
				xml(translated, "id", id + "-tr" + ++number);
				if (!line.label.isEmpty()) translated.setAttribute("n", line.label);
				// Translations with a null reference are linked through their label, for example
				// "o 1 - o 3".
				String reference = line.reference == null ? references(line.label) : line.reference;
				if (!reference.isEmpty()) translated.setAttribute("corresp", reference);
			}
			return root;
		}

		String references(String label) {
			String[] range = label.split("\\s+-\\s+", 2);
			// An unknown start or end label yields no link.
			String start = lineIds.get(range[0].strip());
			if (start == null) return "";
			if (range.length == 1) return "#" + start;
			String end = lineIds.get(range[1].strip());
			if (end == null) return "";
			var references = new ArrayList<String>();
			boolean include = false;
			// Collects every line id in reading order from the start line through the end line.
			for (String value : lineIds.values()) {
				if (value.equals(start)) include = true;
				if (include) references.add("#" + value);
				if (value.equals(end)) break;
			}
			return String.join(" ", references);
		}
	}

	/**
	 * The script goes after the primary subtag: "akk" gives "akk-Latn", "akk-x-old" gives
	 * "akk-Latn-x-old".
	 */
	private static String script(String language, String script) {
		int suffix = language.indexOf('-');
		return suffix < 0
				? language + "-" + script
				: language.substring(0, suffix) + "-" + script + language.substring(suffix);
	}

	/** Converts common ATF ASCII conventions to conventional transliteration characters. */
	public static String normalizeTransliteration(String value) {
		// Two-letter forms are replaced before the bare h and H, so "h," becomes ḫ without leaving
		// a stray comma.
		String normalized = value
				.replace("sz", "š").replace("SZ", "Š")
				.replace("s,", "ṣ").replace("S,", "Ṣ")
				.replace("t,", "ṭ").replace("T,", "Ṭ")
				.replace("s'", "ś").replace("S'", "Ś")
				.replace("h,", "ḫ").replace("H,", "Ḫ")
				.replace("h", "ḫ").replace("H", "Ḫ")
				.replace("j", "ŋ").replace("J", "Ŋ");
		StringBuilder output = new StringBuilder();
		boolean index = false;
		for (int i = 0; i < normalized.length(); i++) {
			char ch = normalized.charAt(i);
			// A digit after a letter becomes subscript, and the run continues: "du11" gives
			// "du₁₁", while "3" at the start or after "-" stays as is.
			if (ch >= '0' && ch <= '9' && index) {
				output.append((char) ('₀' + ch - '0'));
			} else {
				output.append(ch);
				index = Character.isLetter(ch);
			}
		}
		return output.toString();
	}
}
