/*
 * Converts a text field's stored string into one or more Value representations and back again.
 * representations first tries the XML envelope: it wraps the input in a fragment root and turns
 * each sibling text element into a Value, keeping TEI and EpiDoc bodies as markup and requiring
 * other formats to hold only text. Input without an envelope falls back to a "(format | language)"
 * prefix, then to EpiDoc detection by a leading TEI or text element or any lb element, and
 * otherwise to plain text. envelope writes the inverse form, escaping attributes and any body that
 * is not XML.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Pure parser and serializer for the text-field envelope:
 * {@code <text format="tei" language="grc" role="source">…</text>}. Prefixed
 * {@code (tei …)} and raw EpiDoc factoids remain readable.
 */
public final class TextFactoid
{
	/**
	 * Group 1 is the format name, group 2 an optional language after a pipe, group 3 the body; the
	 * closing parenthesis must be followed by one space or tab, or by a line end. For example
	 * "(tei | grc) <ab/>" gives format tei, language "grc" and body "<ab/>".
	 */
	private static final Pattern PREFIX = Pattern.compile
		(
			"\\A\\((plain(?: text)?|markdown|leiden|epidoc|tei)"
			+ "(?:[ \\t]*\\|[ \\t]*([^|()\\r\\n]*))?\\)(?:[ \\t]|(?=\\R|$))(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);

	/**
	 * Matches only a leading text element that carries a format attribute, possibly after other
	 * quoted attributes, so a bare <text> is not treated as an envelope.
	 */
	private static final Pattern ENVELOPE = Pattern.compile
		(
			"\\A\\s*<text(?:\\s+[\\w:.-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*?\\s+format\\s*=",
			Pattern.DOTALL
		);

	/**
	 * Skips leading XML declarations, processing instructions and comments, then requires a TEI or
	 * text element, optionally namespace-prefixed.
	 */
	private static final Pattern LEGACY_XML = Pattern.compile
		(
			"\\A\\s*(?:<\\?.*?\\?>\\s*|<!--.*?-->\\s*)*<(?:[\\w.-]+:)?(?:TEI|text)(?=[\\s/>])",
			Pattern.DOTALL
		);

	/**
	 * An lb element anywhere in the input is enough to mark it as EpiDoc.
	 */
	private static final Pattern LEGACY_LINE = Pattern.compile
		(
			"<(?:[\\w.-]+:)?lb(?=[\\s/>])"
		);

	/**
	 * Comments, CDATA sections and processing instructions are matched whole, so text tags inside
	 * them are not counted; text tags may carry quoted attributes that contain '>'.
	 */
	private static final Pattern COMMENT_BOUNDARY = Pattern.compile
		(
			"<!--.*?-->|<!\\[CDATA\\[.*?\\]\\]>|<\\?.*?\\?>|"
				+ "</?(?:[\\w.-]+:)?text(?=[\\s/>])(?:[^\"'>]|\"[^\"]*\"|'[^']*')*>",
			Pattern.DOTALL
		);

	/** One markup representation of a text field. */
	public record Value(String text, TextData.Format format, String language,
		String script, String role)
	{
		/**
		 * Convenience form for a representation without script or role.
		 */
		public Value(String text, TextData.Format format, String language)
		{
			this(text, format, language, null, null);
		}

		/**
		 * Joins the non-blank language, script and role with the format name; language "grc", role
		 * "source" and format LEIDEN give "grc · source · Leiden".
		 */
		public String label()
		{
			List<String> parts = new ArrayList<>();

			for (String part : new String[] { language, script, role })
				if (part != null && !part.isBlank())
					parts.add(part);

			// EpiDoc and TEI keep their usual capitals; any other format gets its first letter
			// upper-case and the rest lower-case.
			parts.add(format == TextData.Format.EPIDOC ? "EpiDoc"
				: format == TextData.Format.TEI ? "TEI"
				: format.name().substring(0, 1)
					+ format.name().substring(1).toLowerCase(Locale.ROOT));
			return String.join(" · ", parts);
		}
	}

	private TextFactoid() { }

	public static boolean isTextField(String field)
	{
		// Accepts "text" in any case, with surrounding whitespace ignored.
		return field != null && field.strip().equalsIgnoreCase("text");
	}

	/**
	 * Removes comments that lie outside any text element. A comment inside a
	 * text body remains literal.
	 */
	public static String withoutOutsideComments(String data)
	{
		if (!data.contains("<!--"))
			return data;

		Matcher matcher = COMMENT_BOUNDARY.matcher(data);
		StringBuilder blanked = new StringBuilder();
		// markup is the depth of open text elements; copied marks how far data has been copied
		// into the result.
		int markup = 0, copied = 0;

		// CDATA sections, processing instructions and self-closing text tags leave the depth
		// unchanged.
		while (matcher.find())
		{
			String token = matcher.group();

			if (token.startsWith("<!--"))
			{
				// A comment is dropped only at depth zero, so comments inside a text body stay
				// literal.
				if (markup == 0)
				{
					blanked.append(data, copied, matcher.start());
					copied = matcher.end();
				}
			}
			else if (token.startsWith("</"))
				markup = Math.max(0, markup - 1);
			else if (!token.startsWith("<!") && !token.startsWith("<?")
				&& !token.endsWith("/>"))
				markup++;
		}
		// Appends the tail after the last dropped comment; "<!--a--><text
		// format=\"tei\"><!--b--></text>" becomes "<text format=\"tei\"><!--b--></text>".
		return blanked.append(data, copied, data.length()).toString();
	}

	public static boolean hasEnvelope(String text)
	{
		return text != null && ENVELOPE.matcher(text).find();
	}

	public static boolean isLegacyEpidoc(String text)
	{
		// An envelope takes precedence, so enveloped TEI is never reported as legacy EpiDoc.
		return text != null && !hasEnvelope(text)
			&& (LEGACY_XML.matcher(text).find()
				|| LEGACY_LINE.matcher(text).find());
	}

	/**
	 * Returns the first representation, which for an envelope is its first text element.
	 */
	public static Value parse(String data)
	{
		return representations(data).getFirst();
	}

	public static List<Value> representations(String data)
	{
		// Null is read as the empty string, which ends as an empty plain Value.
		String text = data == null ? "" : data;

		if (hasEnvelope(text))
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
				factory.setNamespaceAware(true);
				// A DOCTYPE declaration makes parsing fail, and external DTD and schema access is
				// turned off.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

				DocumentBuilder builder = factory.newDocumentBuilder();
				// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
				// instead of the parser's default error printing.
				builder.setErrorHandler(new DefaultHandler());

				// The fragment root lets several sibling text elements form one well-formed
				// document.
				Document document = builder.parse(new InputSource(
					new StringReader("<fragment>" + text + "</fragment>")));
				Element root = document.getDocumentElement();
				List<Value> values = new ArrayList<>();

				for (Node childNode = root.getFirstChild(); childNode != null;
					childNode = childNode.getNextSibling())
				{
					if (!(childNode instanceof Element element))
					{
						// Whitespace between elements is allowed; comments and processing
						// instructions are skipped.
						if (childNode.getNodeType() == Node.TEXT_NODE
								&& !childNode.getTextContent().isBlank())
							throw new IllegalArgumentException(
								"Text outside a representation must be wrapped in a text element.");

						continue;
					}

					// Only an unprefixed text element with no namespace and a format attribute is
					// accepted.
					if (!element.getTagName().equals("text")
							|| element.getNamespaceURI() != null
							|| !element.hasAttribute("format"))
						throw new IllegalArgumentException(
							"Expected sibling <text format=\"…\"> elements.");

					// An unknown format name makes valueOf throw, which the catch below rewraps.
					TextData.Format format = format(element.getAttribute("format"));
					String contentText;

					if (format == TextData.Format.EPIDOC
							|| format == TextData.Format.TEI)
					{
						StringWriter writer = new StringWriter();
						TransformerFactory transformerFactory = TransformerFactory.newDefaultInstance();
						transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
						transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
						Transformer transformer = transformerFactory.newTransformer();
						transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

						// Each child node is serialized in turn, so the body keeps its markup and
						// text, without an XML declaration.
						for (Node content = element.getFirstChild(); content != null;
							content = content.getNextSibling())
							transformer.transform(new DOMSource(content), new StreamResult(writer));

						contentText = writer.toString();
					}
					else
					{
						for (Node content = element.getFirstChild(); content != null;
							content = content.getNextSibling())
							if (content instanceof Element)
								throw new IllegalArgumentException(
									"Escape markup in plain text, Markdown, or Leiden content.");

						// getTextContent decodes entities, so escaped markup comes back as literal
						// characters.
						contentText = element.getTextContent();
					}

					String language = attribute(element, "language");

					// xml:lang is used only when the language attribute is absent or blank.
					if (language == null && element.hasAttributeNS(
						"http://www.w3.org/XML/1998/namespace", "lang"))
						language = element.getAttributeNS(
							"http://www.w3.org/XML/1998/namespace", "lang");

					// alphabet takes precedence over script.
					String script = attribute(element, "alphabet");

					if (script == null)
						script = attribute(element, "script");

					values.add(new Value(contentText, format, language,
							script, attribute(element, "role")));
				}

				return List.copyOf(values);
			}
			catch (Exception exception)
			{
				// Every failure, including the IllegalArgumentExceptions above, is rewrapped with
				// a common message prefix.
				throw new IllegalArgumentException(
					"Cannot read text representations: " + exception.getMessage(),
					exception);
			}
		}

		Matcher prefix = PREFIX.matcher(text);

		// matches() requires the whole input to fit; a blank language becomes null.
		if (prefix.matches())
			return List.of(new Value(prefix.group(3),
				format(prefix.group(1)),
				prefix.group(2) == null || prefix.group(2).isBlank() ? null
					: prefix.group(2).strip()));

		return List.of(new Value(text,
			isLegacyEpidoc(text)
				? TextData.Format.EPIDOC
				: TextData.Format.PLAIN, null));
	}

	private static String attribute(Element element, String name)
	{
		String value = element.getAttribute(name);
		// getAttribute returns an empty string for a missing attribute, so absent and blank both
		// map to null.
		return value.isBlank() ? null : value;
	}

	private static TextData.Format format(String name)
	{
		String value = name.strip().toUpperCase(Locale.ROOT);
		// "plain text" maps to PLAIN; other names must equal an enum constant once upper-cased.
		return TextData.Format.valueOf(value.equals("PLAIN TEXT") ? "PLAIN" : value);
	}

	public static String content(String text, TextData.Format format, String language)
	{
		// Produces the factoid line that TextHandler's text pattern reads back.
		return "[Text] has text = " + envelope(new Value(text, format, language));
	}

	public static String envelope(Value value)
	{
		// The format is written lower-case; format() upper-cases it again when parsing.
		StringBuilder result = new StringBuilder("<text format=\"")
			.append(value.format().name().toLowerCase(Locale.ROOT)).append('"');

		String[] names = { "language", "script", "role" };
		String[] attributeValues = { value.language(), value.script(), value.role() };

		// Quotes, newlines and tabs become character references so that attribute normalization
		// does not turn them into spaces.
		for (int i = 0; i < names.length; i++)
			if (attributeValues[i] != null && !attributeValues[i].isBlank())
				result.append(' ').append(names[i]).append("=\"")
					.append(escape(attributeValues[i])
						.replace("\"", "&quot;")
						.replace("\n", "&#10;")
						.replace("\t", "&#9;"))
					.append('"');

		String body = value.text() == null ? "" : value.text();

		// TEI and EpiDoc bodies go in as markup, minus any leading XML declaration, which cannot
		// appear inside an element; other bodies are escaped so that getTextContent restores them.
		if (value.format() == TextData.Format.EPIDOC
				|| value.format() == TextData.Format.TEI)
			body = body.replaceFirst("\\A\\s*<\\?xml\\s[^?]*\\?>", "");
		else
			body = escape(body);

		return result.append('>').append(body).append("</text>").toString();
	}

	private static String escape(String text)
	{
		// '&' is replaced first so the entities added afterwards are not escaped twice; '\r'
		// becomes a reference so parsers do not normalize it away.
		return text.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\r", "&#13;");
	}
}
