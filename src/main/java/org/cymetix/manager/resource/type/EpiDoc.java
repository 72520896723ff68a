/*
 * Adds EpiDoc behaviour on top of the TEI source: three display settings kept in the JSON
 * metadata, HTML rendering and factoid import. Each setter rebuilds the metadata with one key
 * replaced, and each getter falls back on the first entry of its options array when the key is
 * missing. convertXML renders the divisions typed "edition", or the whole body when there are
 * none, followed by any translation. convert sends text that does not start with "<" to a
 * preformatted block instead.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.util.Objects;
import java.util.stream.Stream;

import jakarta.json.Json;

import org.w3c.dom.Element;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.EpiDocEditor;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.model.technology.knowledge.Document;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.technology.knowledge.relationship.TextFactoid;

/**
 * An EpiDoc inscription: TEI whose "edition" division holds the text of an inscription in Leiden
 * markup. It is shown in the chosen edition type, interpretive (the editor's readings in Leiden
 * brackets) or diplomatic (only the letters on the stone), and imported as the EpiDoc text of a
 * document. The edition type, Leiden style and edition structure are kept in the metadata.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
@DataSource.FileExtension(extension = "epidoc", description = "EpiDoc inscription XML")
@DataSource.Editor(EpiDocEditor.class)
public class EpiDoc extends TEI {

	/**
	 * Index 0 of each array is the default returned by the matching getter.
	 */
	public static final String[] EditionTypeOptions = { "interpretive", "diplomatic" };
	public static final String[] LeidenStyleOptions = { "panciera", "london", "ddbdp", "seg" };
	public static final String[] EDNStructureOptions = { "default", "london", "inslib", "ddbdp" };

	public EpiDoc(Source s) {
		super(s);
	}

	public String editiontype() {
		return metadata().getString("editiontype", EditionTypeOptions[0]);
	}

	public void editiontype(String type) {
		// The builder starts from a copy of the current metadata, so other keys survive and only
		// this key changes.
		metadata(Json.createObjectBuilder(metadata()).add("editiontype", type).build());
	}

	public String leidenStyle() {
		return metadata().getString("leidenstyle", LeidenStyleOptions[0]);
	}

	public void leidenStyle(String style) {
		metadata(Json.createObjectBuilder(metadata()).add("leidenstyle", style).build());
	}

	public String ednstructure() {
		return metadata().getString("ednstructure", EDNStructureOptions[0]);
	}

	public void ednstructure(String structure) {
		metadata(Json.createObjectBuilder(metadata()).add("ednstructure", structure).build());
	}

	/**
	 * The inscription is shown in the chosen edition type.
	 */
	@Override
	protected String toHTML(String xml) throws IOException {
		return convertXML(xml, editiontype());
	}

	/**
	 * The inscription's text, dated by its origDate when that can be read, of the document named by
	 * its title.
	 */
	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		// The citation must be set before import; without one this throws NullPointerException
		// with the given message.
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		String xml = xml();
		var doc = parse(xml);
		// Uses the document's title, or the source's own name when the title cannot be read.
		Name name = new Name(title(doc).orElse(name()));
		// The whole stripped XML is stored as EpiDoc content, dated by origDate.
		Factoid text = new Factoid(name, origDate(doc), TextFactoid.content(xml.strip(), TextData.Format.EPIDOC, null), cite());
		// The factoids are built here, so parse errors surface from toFactoids itself; the
		// publisher only submits them later.
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			// Submits a Document type factoid with no date first, then the text factoid, both
			// under the same name.
			parser.submit(Stream.of(new Factoid(name, null, "type = " + Document.class.getName(), cite()), text));
		});
	}

	/**
	 * Converts the interpretive edition, and any translation, to HTML.
	 */
	public static String convertXML(String xml) throws IOException {
		return convertXML(xml, EditionTypeOptions[0]);
	}

	/**
	 * Converts the edition divisions (or, without any, the whole body) in the given edition type,
	 * followed by any translation, to HTML.
	 */
	public static String convertXML(String xml, String editiontype) throws IOException {
		// Any value other than exactly "diplomatic", null included, gives the interpretive
		// rendering.
		boolean diplomatic = "diplomatic".equals(editiontype);
		Element root = parse(xml).getDocumentElement();
		Element body = body(root);
		StringBuilder html = new StringBuilder("<html><body>");
		title(root.getOwnerDocument()).ifPresent(t -> html.append("<h2>").append(escape(t)).append("</h2>"));
		var divs = children(body, "div");
		// When no division is typed "edition", the whole body is rendered in the chosen type.
		if (divs.stream().noneMatch(d -> d.getAttribute("type").equals("edition"))) {
			render(body, html, diplomatic);
		} else {
			for (Element div : divs) {
				// Divisions are rendered in document order; a translation is never diplomatic, and
				// divisions of other types are skipped.
				if (div.getAttribute("type").equals("edition")) render(div, html, diplomatic);
				else if (div.getAttribute("type").equals("translation")) render(div, html, false);
			}
		}
		return html.append("</body></html>").toString();
	}

	/**
	 * EpiDoc XML is converted to HTML; any other text (plain or Leiden) is kept as preformatted
	 * HTML.
	 */
	public static String convert(String text) throws IOException {
		// Null gives an empty string rather than an empty HTML page.
		if (text == null) return "";
		// Leading whitespace is ignored, so "  <TEI>" still takes the XML path.
		if (text.stripLeading().startsWith("<")) return convertXML(text);
		return "<html><body><pre>" + escape(text) + "</pre></body></html>";
	}
}
