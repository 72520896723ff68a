/*
 * Represents a web page as a data source that holds a DOM document, its serialized text, or both,
 * and reads the text from the source when neither is held. When tags are applied, the text is
 * wrapped in an html element and each tag rewrites it in turn; text() then returns this linked
 * text in place of the raw text. Factoids and layer features come from one text section cut out of
 * the page's main content element. Images come from img elements, with relative src values
 * resolved against the source URL. The static helpers read a title, author, date and citation type
 * from a jsoup document, trying JSON-LD scripts first and then meta tags and common elements.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.TextEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@link DataSource#FileExtension DS: .txt} plain text with references that have
 * geo-coded locations as well as optional place names described in text. Includes hyperlinks.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
@DataSource.FileExtension(extension="txt", description="Plain text in which to identify names and places")
@DataSource.Editor(TextEditor.class)
public class HTML extends BasicFileWithALayoutSource implements DataSource.ThatHasText,
DataSource.ThatHasImagesEmbedded, DataSource.ThatCanCreateALayer, DataSource.ThatRequiresLoadedWorld, 
DataSource.ThatRequiresUserCitation, DataSource.ThatCanCreateFactoidsInOneStage,
DataSource.ThatCanCreateFactoidsUsingALayout, DataSource.ThatCanBeTagged {

	/**
	 * The document is serialized at once; if that fails rawtext stays null, and text() tries the
	 * conversion again before falling back to the source file.
	 */
	public HTML(URL url, Document document) {
		super(new Source(url));
		this.document = document;
		rawtext = convertDocumentToString(document);
	}

	public HTML(URL url) {
		super(new Source(url));
	}

	public HTML(Source source) {
		super(source);
	}	
	
	/**
	 * Transient and null until it is set by a constructor or setter, or parsed by document().
	 */
	protected transient Document document = null;
	/**
	 * Raw page text, not changed by tags; document(), tokens() and applyTags() all read this
	 * field.
	 */
	protected transient String rawtext = null;
	
	/**
	 * Throws IllegalArgumentException until a world is loaded. A held document takes precedence
	 * over the file, and the file is read only when nothing else supplies text. Synchronized, so
	 * two first calls on one instance cannot both run the lazy load.
	 */
	@Override
	public synchronized String text() throws IOException {
		if(Directory.getCurrentWorld().isEmpty()) {
			throw new IllegalArgumentException("World is not yet loaded.");
		}
		if(document != null && rawtext == null) {
			rawtext = convertDocumentToString(document);
		}
		if(rawtext == null) {
			rawtext = IOUtilities.loadFileAsString(source());
		}
		// After applyTags, callers see the tagged text rather than rawtext.
		if(linkedtext != null) 
			return linkedtext;
		return rawtext;
	}
	
	/**
	 * Returns the document passed to a constructor or setter, or else one parsed from the page's
	 * text, which text() reads from the source when none is held.
	 */
	public Document document() throws IOException {
		// text() is called for its side effect of filling rawtext; the parse reads rawtext rather
		// than text()'s result, so tag markup never enters the parsed document.
		if(document == null && text() != null) {
			document = W3CDom.convert(Jsoup.parse(rawtext));
		}
		return document;
	}
	
	/**
	 * Replaces both document and rawtext; linkedtext is not touched, so earlier tagged text is
	 * still returned until applyTags or clearTags runs.
	 */
	public void document(Document document) {
		this.document = document;
		rawtext = convertDocumentToString(document);
	}
	
	@Override
	public void write() throws IOException {
		
	}
	
	@Override
	public boolean hasUnsavedChanges() {
		return false;
	}
	
	/**
	 * The whole text, linked if tags are applied, is one page.
	 */
	@Override
	public List<String> pages() throws IOException {
		return List.of(text());
	}
	
	@Override
	public Stream<String> tokens() throws IOException {
		text(); // reads rawtext when first needed
		if(document != null) {
			// The non-greedy pattern removes each bracketed span separately, so "<p>Paris</p>"
			// becomes "Paris" rather than an empty string.
			var notags = rawtext.replaceAll("\\<.*?\\>", "");
			if(notags.contains("<main")) {
				notags = notags.substring(notags.indexOf("<main"), notags.indexOf("</main"));
			}
			if(notags.contains("<article")) {
				notags = notags.substring(notags.indexOf("<article"), notags.indexOf("</article"));
			}
			return ParseUtilities.parseWords(notags);
		}
		// Tokens always come from rawtext, so applied tags never change the token stream.
		var notags = rawtext.replaceAll("\\<.*?\\>", "");
		return ParseUtilities.parseWords(notags);
	}
	
	/**
	 * Null until applyTags runs, and reset to null by clearTags.
	 */
	protected transient String linkedtext = null;
	
	/**
	 * Replaced as a whole by applyTags and clearTags, never merged.
	 */
	private transient HashMap<String, Tag> tags = new HashMap<>();
	
	@Override
	public HashMap<String, Tag> tags() {
		return tags;
	}
	
	@Override
	public void applyTags(HashMap<String, Tag> tags) throws IOException {
		this.tags = tags;
		// Clearing first makes text() return the raw text; otherwise the tags would be applied
		// again on top of the previous linked text.
		this.linkedtext = null;
		this.linkedtext = "<html>" + text() + "</html>";
		// Each tag receives the previous tag's output. The order follows HashMap iteration, not
		// the order in which tags were added.
		for(var tag : tags().values()) {
			linkedtext = tag.apply(linkedtext);
		}
	}
	
	@Override
	public void clearTags() {
		tags = new HashMap<>();
		linkedtext = null;
	}
	
	/**
	 * Both layout and citation have to be set before the call, or a NullPointerException with the
	 * given message is thrown.
	 */
	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
		Objects.requireNonNull(layout(), "UI must inject a layout.");
		Objects.requireNonNull(cite(), "UI must inject a citation.");
		// The work runs only when the publisher runs the lambda. Each section is offered as the
		// value of every record position, and takeWhile stops once the parser is cancelled or
		// closed.
		return new ParsePublisher.FactoidPublisher(parser -> {
			parser.meta.cite(cite());
			toSections()
				.stream()
				.takeWhile(section -> !parser.isCancelled() && !parser.isClosed())
				.map(section -> DataParser.toFactoids(position -> Optional.of(section), layout(), parser))
				.forEach(stream -> parser.submit(stream));
		});
	}

	@Override
	public GeoVectorLayer toLayer() throws IOException, JSONException, DataSource.MissingDataException {
		// With no tags and no layout that maps locations, no layer can be made, so the exception
		// below is thrown.
		if((tags != null && !tags.isEmpty()) // contains tags
				|| (layout != null && layout.canMapALocation())) { // layout contains location cells
			return new GeoVectorLayer(this, new ParsePublisher.FeaturePublisher(parser -> {
				// The tags field is read when the publisher runs, not when toLayer is called. Each
				// CrossReference that has a coordinate becomes one Feature named by its word and
				// is submitted as its own stream.
				Objects.requireNonNullElse(tags, Map.<String, Tag>of()).values()
					.stream()
					.filter(tag -> tag instanceof CrossReference)
					.map(tag -> (CrossReference) tag)
					.filter(ref -> ref.coord != null)
					.map(ref -> new Feature(ref.word, ref.coord))
					.forEach(feature -> parser.submit(Stream.of(feature)));
				if(layout != null && layout.canMapALocation()) {
					// Without a user citation, these features are cited to the "General Knowledge"
					// citation.
					parser.meta.cite(Objects.requireNonNullElse(cite(), Citation.lookup("General Knowledge")));
					toSections()
						.stream()
						.takeWhile(section -> !parser.isCancelled() && !parser.isClosed())
						.map(section -> DataParser.toFeatures(position -> Optional.of(section), layout(), parser))
						.forEach(stream -> parser.submit(stream));
				}
			}));
		}
		throw new DataSource.MissingDataException("Geographic layer requires a data layout that maps location "
				+ "data in the data source.");
	}
	
	private List<String> toSections() throws IOException {
		// The content element is looked up by id mw-content-text, then by id content, then as the
		// first main element, then as the body.
		Document document = document();
		// A document parsed from text has no typed ids: its id attributes are marked as ids.
		NodeList all = document.getElementsByTagName("*");
		for(int i = 0; i < all.getLength(); i++) {
			if(((Element) all.item(i)).hasAttribute("id")) ((Element) all.item(i)).setIdAttribute("id", true);
		}
		Element article = document.getElementById("mw-content-text");
		if(article == null) {
			article  = document.getElementById("content");
		}
		if(article == null) {
			article = (Element) document.getElementsByTagName("main").item(0);
		}
		if(article == null) {
			article = (Element) document.getElementsByTagName("body").item(0);
		}
		// getTextContent joins the text of every descendant, so the section is plain text for the
		// whole chosen element.
		String synopsis = article.getTextContent();
		if(synopsis.contains("<h2")) {
			synopsis = synopsis.substring(0, synopsis.indexOf("<h2"));
		}
		//TODO need to work on a cleaner way to pick out the first section and crop out the
		// titles as well as contents references
		// if the article contains Contents embedded list, cut off the text at that position
		if(synopsis.contains("Contents\n1")) {
			synopsis = synopsis.substring(0, synopsis.indexOf("Contents\n1"));
		}
		// Always a single section, so toFactoids and toLayer run the layout once per call.
		return List.of(synopsis);
	}

	@Override
	public List<Image> toImages(int page) throws IOException {
		// Pixels; the same bound is applied to the declared attributes and to the loaded image.
		final var min_size = 75;
		final var domain_url = source().toString().substring(0, source().toString()
				.indexOf('/', "https://".length() + 1));
		final var page_url = source().toString().substring(0,  source().toString().lastIndexOf('/')) + "/";
		var images = new ArrayList<Image>();
		var imageTags = document().getElementsByTagName("img");
		for (int i = 0; i < imageTags.getLength(); i++) {
			try {
				// Reads the img attributes from a plain DOM element.
				var imageTag = (Element) imageTags.item(i);
				// The match is on the end of src, so "a.png" is kept but "a.png?w=200" is skipped.
				if(!imageTag.getAttribute("src").endsWith("jpg") && !imageTag.getAttribute("src").endsWith("jpeg")
						&& !imageTag.getAttribute("src").endsWith("png")) {
					continue;
				}
				try {
					// Declared sizes let small images be skipped before download, for example
					// width="40". A value such as "100%" makes parseInt throw, and the catch lets
					// the image through.
					if((!imageTag.getAttribute("width").isEmpty() && Integer.parseInt(imageTag.getAttribute("width")) < min_size)
							|| (!imageTag.getAttribute("height").isEmpty() && Integer.parseInt(imageTag.getAttribute("height")) < min_size)) { 
						continue; // height or width tag are too small
					}
				} catch(Exception e) {
					// just try adding the image to the list anyway if parsing
					// width or height fails
				}
				System.out.println(imageTag.getAttribute("src"));
				var prefix = "";
				if(!imageTag.getAttribute("src").startsWith("http")) {
					if(imageTag.getAttribute("src").startsWith("/")) {
						prefix = domain_url;
					} else {
						prefix = page_url;
					}
				}
				var imageURL = new URL(prefix + imageTag.getAttribute("src"));
				var image = IOUtilities.loadURLAsImage(imageURL);
				// The loaded image's real size is checked as well, because the attributes may be
				// missing or may not match the file.
				if(image.getWidth() < min_size || image.getHeight() < min_size) {
					// if the image is too small, skip it
					continue;
				}
				images.add(image);
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		return images;
	}
	
	/**
	 * Unlike JSON, there is no fallback; cite() returns null until this is set.
	 */
	private transient Citation cite = null;
	
	@Override
	public void cite(Citation cite) {
		this.cite = cite;
	};
	
	@Override
	public Citation cite() {
		return cite;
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
	
	/**
	 * A single TextSection position matches the single section that toSections produces.
	 */
	@Override
	public List<Class<? extends RecordPosition>> recordpositions() {
		return List.of(RecordPosition.TextSection.class); // <---- really? What about Paragraph?
	}
	
	@Override
	public String toString() {
		return name();
	}
	
	/**
	 * Writes the DOM as indented XML with a declaration, a 4-space indent and UTF-8 encoding. On
	 * any failure it prints the trace and returns null, which callers store as a null rawtext.
	 */
	private String convertDocumentToString(Document document) {
		try {
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        TransformerFactory factory = TransformerFactory.newInstance();
	        Transformer transformer;
	        transformer = factory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	        transformer.transform(new DOMSource(document), new StreamResult(new OutputStreamWriter(os, "UTF-8")));
	        return new String(os.toByteArray());
		} catch (Exception ex) {
	        ex.printStackTrace();
	        return null;
		}
	}
	
	/**
	 * The sources are tried in order: Open Graph, Twitter Card, the title element, then the first
	 * h1. jsoup's attr returns "" when nothing matches, so a missing or empty meta tag falls
	 * through to the next source.
	 */
	public static Optional<String> extractTitle(org.jsoup.nodes.Document doc) {
        // Try Open Graph
        String title = doc.select("meta[property=og:title]").attr("content");
        if (!title.isEmpty()) return Optional.ofNullable(title);
        
        // Try Twitter Card
        title = doc.select("meta[name=twitter:title]").attr("content");
        if (!title.isEmpty()) return Optional.ofNullable(title);
        
        // Try standard title tag
        if (!doc.title().isEmpty()) return Optional.ofNullable(doc.title());
        
        // Try first h1
        org.jsoup.nodes.Element h1 = doc.selectFirst("h1");
        return h1 != null ? Optional.ofNullable(h1.text()) : Optional.empty();
    }
    
    /**
     * A JSON-LD author wins. Then the meta name and property variants are tried, then the text of
     * the first rel=author element, then the first element whose class contains "author", so
     * "post-author" and "authorship" both match.
     */
    public static Optional<String> extractAuthor(org.jsoup.nodes.Document doc) {
        // Try JSON-LD
        Map<String, String> jsonld = extractFromJSONLD(doc);
        if (jsonld.containsKey("author")) {
            return Optional.of(jsonld.get("author"));
        }
        
        // Try multiple meta name variants
        String author = doc.select("meta[name=author]").attr("content");
        if (!author.isEmpty()) return Optional.ofNullable(author);
        
        // Try Open Graph and article metadata
        author = doc.select("meta[property=article:author]").attr("content");
        if (!author.isEmpty()) return Optional.ofNullable(author);
        
        author = doc.select("meta[name=article:author]").attr("content");
        if (!author.isEmpty()) return Optional.ofNullable(author);
        
        // Try common HTML patterns
        org.jsoup.nodes.Element relAuthor = doc.selectFirst("[rel=author]");
        if (relAuthor != null) return Optional.ofNullable(relAuthor.text());
        
        org.jsoup.nodes.Element authorClass = doc.selectFirst("[class*=author]");
        if (authorClass != null) return Optional.ofNullable(authorClass.text());
        
        return Optional.empty();
    }

    /**
     * The date is returned exactly as the page gives it and is never parsed. A time element's
     * datetime attribute is preferred to the visible text of the first time element.
     */
    public static Optional<String> extractDate(org.jsoup.nodes.Document doc) {
        // Try JSON-LD
        Map<String, String> jsonld = extractFromJSONLD(doc);
        if (jsonld.containsKey("publicationDate")) {
            return Optional.of(jsonld.get("publicationDate"));
        }
        
        // Try Open Graph
        String date = doc.select("meta[property=article:published_time]").attr("content");
        if (!date.isEmpty()) return Optional.ofNullable(date);
        
        // Try other common meta names
        date = doc.select("meta[name=pubdate]").attr("content");
        if (!date.isEmpty()) return Optional.ofNullable(date);
        
        date = doc.select("meta[itemprop=datePublished]").attr("content");
        if (!date.isEmpty()) return Optional.ofNullable(date);
        
        // Try time elements
        org.jsoup.nodes.Element time = doc.selectFirst("time[datetime]");
        if (time != null) return Optional.ofNullable(time.attr("datetime"));
        
        org.jsoup.nodes.Element timeText = doc.selectFirst("time");
        if (timeText != null) return Optional.ofNullable(timeText.text());
        
        return Optional.empty();
    }
    
    /**
     * Only exact JSON-LD type strings are mapped. "ScholarlyArticle", or a page with no JSON-LD
     * type, gives WEBSITE.
     */
    public static Citation.Type extractWebsiteType(org.jsoup.nodes.Document doc) {
        // Try JSON-LD first
        Map<String, String> jsonld = extractFromJSONLD(doc);
        if (jsonld.containsKey("type")) {
            return switch(jsonld.get("type")) {
                case "Article" -> Citation.Type.SCHOLARLY_ARTICLE;
                case "BlogPosting" -> Citation.Type.BLOG;
                case "NewsArticle" -> Citation.Type.NEWS_ARTICLE;
                default -> Citation.Type.WEBSITE;
            };
        }
        
        return Citation.Type.WEBSITE;
    }

    /**
     * Collects "author", "publicationDate" and "type" from every application/ld+json script in
     * document order. Blank or malformed scripts are skipped without error. Author and date keep
     * the first value found, while type is overwritten by each object's type. The loop stops once
     * both author and date are known.
     */
    private static Map<String, String> extractFromJSONLD(org.jsoup.nodes.Document doc) {
        Map<String, String> result = new HashMap<>();
        for (org.jsoup.nodes.Element script : doc.select("script[type=application/ld+json]")) {
            String jsonText = script.data();
            if (jsonText == null || jsonText.isBlank()) continue;
            
            try (var reader = Json.createReader(new StringReader(jsonText))) {
                JsonStructure jsonValue = reader.read();
                
                // JSON-LD can be a single object or array of objects
                if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
                    processJSONLDObject(jsonValue.asJsonObject(), result);
                } else if (jsonValue.getValueType() == JsonValue.ValueType.ARRAY) {
                    JsonArray array = jsonValue.asJsonArray();
                    for (JsonValue value : array) {
                        if (value.getValueType() == JsonValue.ValueType.OBJECT) {
                            processJSONLDObject(value.asJsonObject(), result);
                        }
                    }
                }
            } catch (Exception e) {
            	// ignore the error
                // JSON-LD parsing failed, continue to next script tag
            }
            
            if (result.containsKey("author") && result.containsKey("publicationDate")) break;
        }
        
        return result;
    }

    private static void processJSONLDObject(JsonObject obj, Map<String, String> result) {
        // Check if it's an article type
        if (!isArticleType(obj, result)) {
            return;
        }
        
        // Extract author
        if (!result.containsKey("author") && obj.containsKey("author")) {
            JsonValue authorVal = obj.get("author");
            
            // Author can be a string, an object or an array of objects
            if (authorVal.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject authorObj = authorVal.asJsonObject();
                String name = authorObj.getString("name", null);
                if (name != null) {
                    result.put("author", name);
                }
            } else if (authorVal.getValueType() == JsonValue.ValueType.ARRAY) {
                JsonArray authors = authorVal.asJsonArray();
                if (!authors.isEmpty() && authors.get(0).getValueType() == JsonValue.ValueType.OBJECT) {
                    String name = authors.getJsonObject(0).getString("name", null);
                    if (name != null) {
                        result.put("author", name);
                    }
                }
            } else if (authorVal.getValueType() == JsonValue.ValueType.STRING) {
                // It's a string value - use getString with null default
                result.put("author", obj.getString("author", null));
            }
        }
        
        // Extract publication date
        if (!result.containsKey("publicationDate") && obj.containsKey("datePublished")) {
            result.put("publicationDate", obj.getString("datePublished", null));
        }
    }

    private static boolean isArticleType(JsonObject obj, Map<String, String> result) {
        if (!obj.containsKey("@type")) {
            return false;
        }
        
        JsonValue typeVal = obj.get("@type");
        
        // Handle string type
        if (typeVal.getValueType() == JsonValue.ValueType.STRING) {
            String type = obj.getString("@type");
            result.put("type", type);
            return type.contains("Article") || 
                   type.contains("BlogPosting") || 
                   type.contains("NewsArticle");
        }
        
        // Handle array of types
        if (typeVal.getValueType() == JsonValue.ValueType.ARRAY) {
            JsonArray types = obj.getJsonArray("@type");
            for (JsonValue v : types) {
                // Only process string types
                if (v.getValueType() == JsonValue.ValueType.STRING) {
                    String type = ((JsonString) v).getString();
                    result.put("type", type);
                    if (type.contains("Article") || 
                        type.contains("BlogPosting") || 
                        type.contains("NewsArticle")) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}
