/*
 * Turns a TEI XML file into HTML for display and into one document factoid on import. parse, body,
 * children and local are shared DOM helpers. displayChoices and convertXML both classify the
 * body's top-level div elements with representation and choice, so a DisplayChoice that one lists
 * is exactly what the other matches. render walks the tree recursively, writing Leiden-style HTML
 * into one StringBuilder. The instance methods read the file into the inherited rawtext cache; the
 * static ones work on any XML string.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.technology.knowledge.relationship.TextFactoid;

/**
 * A Text Encoding Initiative document. It is shown as HTML converted from its body, and imported
 * whole as the text of a document.
 * <p>
 * The body's top-level divisions are its representations: an "edition" division with the subtype
 * cuneiform, transliteration or normalization, any other edition (the original), and "translation"
 * divisions, each in its xml:lang language and script. {@link #displayChoices(String)} lists
 * them and {@link #convertXML(String, DisplayChoice)} renders one.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
@DataSource.FileExtension(extension = "tei", description = "Text Encoding Initiative XML")
public class TEI extends Text {

	/**
	 * The kinds of representation a TEI division holds.
	 */
	public enum Representation {
		/**
		 * ORIGINAL is what an edition division gets when its subtype is missing or none of the
		 * others.
		 */
		ORIGINAL, CUNEIFORM, TRANSLITERATION, NORMALIZATION, TRANSLATION
	}

	/**
	 * One representation to display: a null representation stands for the undivided document.
	 * Language is an xml:lang tag and script its four-letter script subtag, both "" when unknown.
	 */
	public record DisplayChoice(Representation representation, String language, String script) {
	}

	public TEI(Source s) {
		super(s);
	}

	/**
	 * @return the document converted to HTML
	 */
	@Override
	public synchronized String text() throws IOException {
		// The conversion runs on every call; nothing converted is cached here.
		String raw = super.text();
		// tagged text is already HTML
		return linkedtext != null ? raw : toHTML(raw);
	}

	/**
	 * How the document's XML is shown.
	 */
	protected String toHTML(String xml) throws IOException {
		// Overridable hook; this default renders the whole body.
		return convertXML(xml);
	}

	/**
	 * @return the document's XML as read from its file
	 */
	public String xml() throws IOException {
		// The file is loaded into the inherited rawtext field on the first call only; later calls
		// reuse that string.
		if (rawtext == null)
			rawtext = IOUtilities.loadFileAsString(source());
		return rawtext;
	}

	/**
	 * The whole document becomes the text, dated by its origDate when that can be read, of a
	 * document named by its title.
	 */
	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		// Reading and parsing happen before the publisher is built, so unreadable XML fails here
		// with IOException rather than during the import.
		String xml = xml();
		var doc = parse(xml);
		// Falls back on the source's own name when no non-blank title exists; the date is null
		// without a readable origDate.
		Name name = new Name(title(doc).orElse(name()));
		CalendarDate date = origDate(doc);
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			// Two factoids on the same name: one giving it the document type, one holding the full
			// unconverted XML as TEI text.
			parser.submit(java.util.stream.Stream.of(new Factoid(name, null, "type = " + org.cymetix.model.technology.knowledge.Document.class.getName(), cite()),
					new Factoid(name, date, TextFactoid.content(xml, TextData.Format.TEI, null), cite())));
		});
	}

	/**
	 * The conversion is fixed (the title names a document, whose text is the file), so without a
	 * layout of the user's the source falls back on its own.
	 */
	@Override
	public DataLayout layout() {
		// The default is installed only while no layout is set, so a layout set beforehand is
		// kept.
		if (super.layout() == null)
			layout(new DataLayout(List.of(new DataLayout.NameField().useAsObjectName().from(new RecordPosition.TextSection()),
					new DataLayout.TypeGlobalField(org.cymetix.model.technology.knowledge.Document.TYPE))));
		return super.layout();
	}

	/**
	 * Lists the representations of the body's top-level divisions, in document order and without
	 * repeats. A document without such divisions gives one choice with no representation.
	 */
	public static List<DisplayChoice> displayChoices(String xml) throws IOException {
		Element root = parse(xml).getDocumentElement();
		List<DisplayChoice> choices = new ArrayList<>();
		// Only direct div children of the body are classified. An edition with subtype
		// transliteration in "akk-Latn" plus a translation in "en" gives (TRANSLITERATION,
		// "akk-Latn", "Latn") and (TRANSLATION, "en", "").
		for (Element div : children(body(root), "div")) {
			Representation r = representation(div);
			if (r == null) continue;
			DisplayChoice choice = choice(r, language(div));
			// Records compare by value, so divisions with the same representation and language
			// collapse into one choice.
			if (!choices.contains(choice)) choices.add(choice);
		}
		// The fallback still carries the body's language, so a caller can show it.
		if (choices.isEmpty())
			choices.add(choice(null, language(body(root))));
		return choices;
	}

	/**
	 * Converts the whole body to HTML.
	 */
	public static String convertXML(String xml) throws IOException {
		return convertXML(xml, null);
	}

	/**
	 * Converts the divisions that match the choice to HTML; a null choice, or one with no
	 * representation, converts the whole body.
	 */
	public static String convertXML(String xml, DisplayChoice choice) throws IOException {
		Element root = parse(xml).getDocumentElement();
		StringBuilder html = new StringBuilder("<html><body>");
		title(root.getOwnerDocument()).ifPresent(t -> html.append("<h2>").append(escape(t)).append("</h2>"));
		Element body = body(root);
		// Otherwise each top-level division whose representation and language equal the choice is
		// rendered, in document order. Divisions that are neither edition nor translation have a
		// null representation and never match a choice that reaches this branch.
		if (choice == null || choice.representation() == null) {
			render(body, html, false);
		} else {
			for (Element div : children(body, "div")) {
				if (choice.equals(choice(representation(div), language(div))))
					render(div, html, false);
			}
		}
		return html.append("</body></html>").toString();
	}

	static Document parse(String xml) throws IOException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Leading whitespace is stripped because XML allows nothing before the declaration;
			// every failure, configuration errors included, becomes an IOException.
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml.strip())));
		} catch (Exception ex) {
			throw new IOException("Not readable XML: " + ex.getMessage(), ex);
		}
	}

	static Optional<String> title(Document doc) {
		var titles = doc.getElementsByTagNameNS("*", "title");
		for (int i = 0; i < titles.getLength(); i++) {
			// The first title anywhere in the document that has text wins, with whitespace runs
			// collapsed: "  Letter\n  to a  friend " becomes "Letter to a friend".
			String t = titles.item(i).getTextContent().strip().replaceAll("\\s+", " ");
			if (!t.isEmpty()) return Optional.of(t);
		}
		return Optional.empty();
	}

	/**
	 * The date of the header's first origDate (its when, else its notBefore, else its text), or
	 * null when there is none or it can't be read.
	 */
	static CalendarDate origDate(Document doc) {
		var dates = doc.getElementsByTagNameNS("*", "origDate");
		if (dates.getLength() == 0) return null;
		Element origDate = (Element) dates.item(0);
		// when is preferred, then notBefore; if both are empty the element's own text is tried.
		String when = origDate.getAttribute("when").isEmpty() ? origDate.getAttribute("notBefore") : origDate.getAttribute("when");
		return ParseUtilities.toDateByAnyMeans(when.isEmpty() ? origDate.getTextContent().strip() : when).orElse(null);
	}

	/**
	 * The body element, or the root itself for a fragment without one.
	 */
	static Element body(Element root) {
		var bodies = root.getElementsByTagNameNS("*", "body");
		return bodies.getLength() > 0 ? (Element) bodies.item(0) : root;
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e && localName.equals(local(e))) list.add(e);
		return list;
	}

	static String local(Element e) {
		// Without namespace awareness getLocalName is null, so the tag name, prefix included, is
		// used.
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}

	private static Representation representation(Element div) {
		String type = div.getAttribute("type");
		if (type.equals("translation")) return Representation.TRANSLATION;
		if (!type.equals("edition")) return null;
		// Subtypes compare case-insensitively and accept both spellings of normalization. Any
		// other div type gives null, which displayChoices skips.
		return switch (div.getAttribute("subtype").toLowerCase(Locale.ROOT)) {
			case "cuneiform" -> Representation.CUNEIFORM;
			case "transliteration" -> Representation.TRANSLITERATION;
			case "normalization", "normalisation" -> Representation.NORMALIZATION;
			default -> Representation.ORIGINAL;
		};
	}

	/**
	 * The nearest xml:lang, on the element or an ancestor.
	 */
	private static String language(Element e) {
		// The walk stops at the Document node, which is not an Element; the plain "xml:lang"
		// attribute name covers DOMs built without namespace awareness.
		for (Node n = e; n instanceof Element el; n = n.getParentNode()) {
			String lang = el.getAttributeNS(XMLConstants.XML_NS_URI, "lang");
			if (lang.isEmpty()) lang = el.getAttribute("xml:lang");
			if (!lang.isEmpty()) return lang;
		}
		return "";
	}

	private static DisplayChoice choice(Representation r, String language) {
		// "akk-Latn" is in the script Latn.
		String script = "";
		// The match is case-sensitive and the last matching subtag wins, so "en" or "akk-latn"
		// give "" as script.
		for (String subtag : language.split("-"))
			if (subtag.matches("[A-Z][a-z]{3}")) script = subtag;
		return new DisplayChoice(r, language, script);
	}

	/**
	 * Renders TEI markup as HTML with Leiden conventions: supplied text in [ ], expansions in ( ),
	 * deletions in ⟦ ⟧, surplus in { }, gaps as [---], unclear letters dotted, and line beginnings
	 * numbered. A diplomatic rendering leaves out what the editor added (supplied text and
	 * expansions) and shows letters in capitals.
	 */
	static void render(Node node, StringBuilder html, boolean diplomatic) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Whitespace runs, newlines included, collapse to one space, so source indentation
				// doesn't reach the HTML.
				String text = n.getNodeValue().replaceAll("\\s+", " ");
				html.append(escape(diplomatic ? text.toUpperCase(Locale.ROOT) : text));
				continue;
			}
			if (!(n instanceof Element e)) continue;
			switch (local(e)) {
				// Header, notes and facsimile are skipped together with all their content.
				case "teiHeader", "note", "facsimile" -> { }
				case "head" -> { html.append("<h3>"); render(e, html, diplomatic); html.append("</h3>"); }
				case "p", "ab" -> { html.append("<p>"); render(e, html, diplomatic); html.append("</p>"); }
				case "l" -> { render(e, html, diplomatic); html.append("<br/>"); }
				case "lb" -> {
					// break="no" marks a break inside a word, so no <br/> is written, except into
					// an empty builder such as the one unclear renders into. A number n follows as
					// a small label.
					if (!"no".equals(e.getAttribute("break")) || html.length() == 0) html.append("<br/>");
					if (!e.getAttribute("n").isEmpty()) html.append("<small>").append(escape(e.getAttribute("n"))).append("</small> ");
				}
				case "div" -> {
					// A numbered textpart is headed by its subtype and number: subtype "column"
					// and n "2" give "column 2", and with no subtype the strip leaves "2".
					if (e.getAttribute("type").equals("textpart") && !e.getAttribute("n").isEmpty())
						html.append("<h4>").append(escape(e.getAttribute("subtype") + " " + e.getAttribute("n")).strip()).append("</h4>");
					else if (e.getAttribute("type").equals("translation"))
						html.append("<h3>Translation").append(language(e).isEmpty() ? "" : " (" + escape(language(e)) + ")").append("</h3>");
					render(e, html, diplomatic);
				}
				case "gap" -> html.append(diplomatic ? "..." : "[---]");
				// Editorial additions are dropped in diplomatic mode; otherwise their content is
				// bracketed.
				case "supplied" -> { if (!diplomatic) { html.append('['); render(e, html, false); html.append(']'); } }
				case "ex" -> { if (!diplomatic) { html.append('('); render(e, html, false); html.append(')'); } }
				// In diplomatic mode a deletion's text stays, only without the double brackets.
				case "del" -> { if (!diplomatic) html.append('\u27E6'); render(e, html, diplomatic); if (!diplomatic) html.append('\u27E7'); }
				case "surplus" -> { html.append('{'); render(e, html, diplomatic); html.append('}'); }
				case "unclear" -> {
					StringBuilder inner = new StringBuilder();
					// The content is rendered apart so a combining dot below (U+0323) can follow
					// each letter: "ab" gets a dot under both a and b, while spaces and
					// punctuation get none.
					render(e, inner, diplomatic);
					html.append(diplomatic ? inner : inner.toString().replaceAll("(\\p{L})", "$1\u0323"));
				}
				case "choice" -> {
					// the regularized, corrected or expanded reading is shown
					Element pick = null;
					// reg is preferred over corr over expan, and only the first such child is
					// used; a choice with none of them renders all its children, so every reading
					// appears.
					for (String preferred : List.of("reg", "corr", "expan"))
						if (pick == null && !children(e, preferred).isEmpty()) pick = children(e, preferred).getFirst();
					render(pick != null ? pick : e, html, diplomatic);
				}
				case "hi" -> { html.append("<i>"); render(e, html, diplomatic); html.append("</i>"); }
				case "g" -> {
					// An empty glyph element shows its ref attribute instead, escaped as text.
					if (e.getTextContent().isBlank()) html.append(escape(e.getAttribute("ref")));
					else render(e, html, diplomatic);
				}
				// Any other element contributes just its content.
				default -> render(e, html, diplomatic);
			}
		}
	}

	static String escape(String text) {
		// & must be replaced first, or the & in the entities added after it would be escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
