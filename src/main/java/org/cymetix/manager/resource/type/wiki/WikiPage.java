/*
 * Wraps one English Wikipedia article as a read-only data source. It fetches the page's raw
 * wikitext, following one redirect, then locates the first infobox and offers lookups for infobox
 * fields, template blocks, categories, coordinates and infobox images. Loading is lazy: sections,
 * summaryText, identifyType, text and the instance image readers call load() first, while the
 * field, block and category lookups expect the text to be held already. toFactoids identifies the
 * page's object type from its infobox, picks or suggests a layout, and feeds the parser the whole
 * text and then each header-delimited section. Static helpers compress wikitext for summaries and
 * match lead images to the article's bolded subject name.
 */
package org.cymetix.manager.resource.type.wiki;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.OpenAI;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.DataLayoutSuggestor;
import org.cymetix.manager.resource.layout.RecordFieldFetcher;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.type.BasicFileWithALayoutSource;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.world.location.City;

@DataSource.Icon("org/cymetix/manager/resource/collection/wikipedia.png")
public class WikiPage extends BasicFileWithALayoutSource implements DataSource.ThatHasText,
                                                                     DataSource.ThatCanCreateALayer,
                                                                     DataSource.ThatCanCreateFactoidsInOneStage,
                                                                     DataSource.ThatCanCreateFactoidsUsingALayout,
                                                                     DataSource.ThatCanBeTagged
{
	/**
	 * Matches a whole heading line such as "== See also ==" with two to six equals signs on each
	 * side, case-insensitively; compress cuts the text at the earliest such line.
	 */
	private static final Pattern WIKI_POST_ARTICLE_SECTION_PATTERN = Pattern.compile("(?im)^\\s*={2,6}\\s*(See also|Bibliography|External links)\\s*={2,6}\\s*$");
	/**
	 * Matches an HTML heading of any level whose text names a trailing section; the \1
	 * backreference makes the closing tag the same level as the opening one.
	 */
	private static final Pattern HTML_POST_ARTICLE_SECTION_PATTERN = Pattern.compile("(?is)<h([1-6])\\b[^>]*>.*?\\b(See\\s*also|Bibliography|External\\s*links)\\b.*?</h\\1>");
	private static final Pattern HTML_TABLE_PATTERN = Pattern.compile("(?is)<table\\b.*?</table>");
	private static final Pattern HTML_GALLERY_PATTERN = Pattern.compile("(?is)<gallery\\b.*?</gallery>");
	private static final Pattern HTML_REF_PATTERN = Pattern.compile("(?is)<ref\\b[^>]*>(.*?)</ref>");
	private static final Pattern HTML_SELF_CLOSING_REF_PATTERN = Pattern.compile("(?is)<ref\\b[^>]*/\\s*>");
	private static final Pattern HTML_COMMENT_PATTERN = Pattern.compile("(?is)<!--.*?-->");
	/**
	 * Non-greedy, so a "{| ... |}" wiki table ends at the first "|}"; a nested table leaves the
	 * rest of the outer table behind.
	 */
	private static final Pattern WIKI_TABLE_PATTERN = Pattern.compile("(?is)\\{\\|.*?\\|\\}");
	private static final Pattern WIKI_REF_PATTERN = Pattern.compile("(?is)<ref\\b[^>]*>(.*?)</ref>");
	/**
	 * Removes a category link only when it fills its own line.
	 */
	private static final Pattern WIKI_CATEGORY_PATTERN = Pattern.compile("(?im)^\\s*\\[\\[Category:.*?]]\\s*$");
	private static final Pattern WIKI_FILE_PATTERN = Pattern.compile("(?is)\\[\\[(File|Image):.*?]]");
	/**
	 * Only these navigation and reference-list templates are dropped; other templates survive
	 * compress, apart from the lines starting with | or ! that compress removes later.
	 */
	private static final Pattern WIKI_TEMPLATE_PATTERN = Pattern.compile("(?is)\\{\\{(reflist|notelist|main|see also|further|portal)\\b.*?\\}\\}");
	/**
	 * Captures a run between triple apostrophes that holds no apostrophe, which is wikitext bold;
	 * the first long enough run is taken as the article's subject.
	 */
	private static final Pattern WIKI_BOLDED_NAME_PATTERN = Pattern.compile("'''([^']+)'''");
	
	private URL url = null;
	private Name name = null;
	/**
	 * Holds the page text as fetched from the action=raw URL, so it is normally wikitext;
	 * sections() also looks for HTML heading tags in it.
	 */
	private String html = null;
	/**
	 * Indices found in this copy are used directly on html, so the two strings must stay in step;
	 * every place that sets html also resets this.
	 */
	private String html_allLowerCase = null;
	/**
	 * Index of the "{{" that opens the first infobox-like template, or -1 when none is found.
	 */
	private int infoboxIndex = -1;
	/**
	 * Index of the first '}' of the "}}" that closes the infobox at depth zero, or -1; callers add
	 * 2 to step past the braces.
	 */
	private int infoboxIndex_Close = -1;	
	
	/**
	 * Shared by all pages; cite() looks it up again if it is null.
	 */
	private static Citation wikipediaCite = Citation.lookup("Wikipedia");
	
	/**
	 * Records the name and URL but does not fetch; the text is loaded on the first call that needs
	 * it. If the source cannot give a URL, the trace is printed and url and name stay null.
	 */
	public WikiPage(Source source)
	{
		super(source);
		
		try
		{
			this.name = createNameFromURL(source.toURL());
			this.url = source.toURL();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Fetches the page at once, so the object is ready to read when construction returns.
	 */
	public WikiPage(URL url) throws IOException
	{
		super(new Source(url));
		this.name = createNameFromURL(url);
		this.url = url;
		load();
	}
	/**
	 * The URL is built from the name's Wikipedia spelling, or its reference spelling when it has
	 * none.
	 */
	public WikiPage(Name name) throws IOException
	{
		super(new Source(createURLFromName(name)));
		this.name = name;
		this.url = createURLFromName(name);
		load();
	}
	
	/**
	 * Builds a page from text already in hand; because html is set here, load() returns early and
	 * never reaches the network. Null text becomes "", which finds no infobox and leaves both
	 * infobox indices at -1.
	 */
	public static WikiPage fromRawText(String rawWikiText)
	{
		WikiPage page = new WikiPage();
		page.html = rawWikiText == null ? "" : rawWikiText;
		page.html_allLowerCase = page.html.toLowerCase();
		page.findInfoboxIndex();
		page.findInfoboxIndex_Close();
		return page;
	}

	/**
	 * A non-null html makes repeated calls cheap and lets pages built by fromRawText skip the
	 * fetch.
	 */
	private void load() throws IOException
	{
		if(html != null)
			return;
		
		html = IOUtilities.loadURLAsString(getRawURL());
		html_allLowerCase = html.toLowerCase();
		
		// Only one redirect is followed; the fetched target is not checked again. Example:
		// "#REDIRECT [[Ada Lovelace]]" takes the text between the brackets, rebuilds url from that
		// name, and getRawURL then reads the new url.
		int redirect = html.indexOf("#REDIRECT [[");
		if(redirect >= 0)
		{
			String redirectedName = html.substring(redirect + "#REDIRECT [[".length(), 
				html.indexOf("]]", redirect));
			if(redirectedName != null && redirectedName.length() > 0)
			{
				url = createURLFromName(new Name(redirectedName));
				html = IOUtilities.loadURLAsString(getRawURL());
				html_allLowerCase = html.toLowerCase();
			}
		}
		
		// Runs after any redirect, so the infobox indices refer to the final text.
		findInfoboxIndex();
		findInfoboxIndex_Close();
	}

	@Override
	public void write() throws IOException
	{
		//Do nothing: only read
	}
	@Override
	public boolean hasUnsavedChanges()
	{
		return false;
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids() throws IOException
	{
		// The type and layout chosen here are kept in fields and reused by later calls.
		load();
		
		if(pageContentType == null)
			pageContentType = identifyType().orElse(null);
		
		if(pageContentType == null)
			throw new IOException("No handler for this type of Wikipedia page.");
		
		if(layout == null)
			layout = createSuggestedLayout();

		final boolean layoutUsesLLM  = layout.requiresAuthentication();
		final List<String> excludedSections = List.of(
			"Climate",
			"Sports",
			"Notes",
			"References",
			"Notable People",
			"Geography"
		);
		
		//On the first pass, run the entire document through the parser as text.  If the layout
		//requires an LLM (like OpenAI's GPT), then sections are cut off at a shorter size to
		//avoid hitting token limits.
		final int contextbuffer = layoutUsesLLM ? 
			OpenAI.PreferredModelVersion.policy().contextbuffer : 1000000;
		
		// Every factoid is tagged with this page as its source, the Wikipedia citation, and the
		// page name and type as the object those records describe.
		return new ParsePublisher.FactoidPublisher(parser ->
		{
			parser.meta.datasource(this);
			parser.meta.cite(wikipediaCite);
			parser.meta.crossRecordData.put("UseAsObjectName", name);
			parser.meta.crossRecordData.put("UseAsObjectType", pageContentType.getClass());
			
			System.out.println("NOW ASSESSING DOCUMENT:\n\n");
			
			// The first pass offers only the Document position, carrying the whole text.
			RecordFieldFetcher fetcher = position -> switch (position)
			{
				case RecordPosition.Document document -> Optional.of(html);
				default -> Optional.empty();
			};
			// Sections are streamed lazily, so takeWhile rechecks cancellation before each one. A
			// section without a title compares as "", which is not on the exclusion list. A
			// section of contextbuffer * 3 characters or more is cut to its first contextbuffer *
			// 3 characters; with the non-LLM buffer of 1,000,000 that is 3,000,000.
			DataParser.toFactoids(fetcher, layout, parser, 
				DataParser.PublicationPolicy.PUBLISH_IMMEDIATELY);
			
			//Now, process each section of the document separately, skipping excluded
			//sections and truncating overly long ones.
			sections().takeWhile(sec -> 
				!parser.isCancelled() && !parser.isClosed())
				.filter(sec -> !excludedSections.contains(sec.title().orElse("")))
				.limit(sectioncountmax)
				.map(sec -> sec.length() < (contextbuffer * 3) ? sec : 
					new WikiText(sec.toString().substring(0, contextbuffer * 3)))
				.forEach(section ->
			{
				System.out.println("NOW ASSESSING SECTION: \n\n" + section + "\n\n");
				// Each section pass offers only the TextSection position, holding that section's
				// text.
				RecordFieldFetcher fetcher_by_section = position -> switch (position)
				{
					case RecordPosition.TextSection textsection -> Optional.of(section.toString());
					default -> Optional.empty();
				};
				DataParser.toFactoids(fetcher_by_section, layout, parser, 
					DataParser.PublicationPolicy.PUBLISH_IMMEDIATELY);
			});
		});
	}
	@Override
	public String toString()
	{
		return url.toString();
	}

	/**
	 * The lead runs up to the first line that is a "==" heading. The infobox is cut out only when
	 * it sits wholly inside the lead; close + 2 skips its closing braces. Because the lead starts
	 * at index 0, the infobox indices apply to it unchanged.
	 */
	public String summaryText() throws IOException
	{
		load();

		Matcher heading = Pattern.compile("(?m)^\\s*==+[^\\n]*==+\\s*$").matcher(html);
		String lead = heading.find() ? html.substring(0, heading.start()) : html;
		if(infoboxIndex >= 0 && infoboxIndex_Close >= infoboxIndex && 
			(infoboxIndex_Close + 2) <= lead.length())
		{
			lead = lead.substring(0, infoboxIndex) + lead.substring(infoboxIndex_Close + 2);
		}
		return compress(lead);
	}

	/**
	 * Steps run in order: the text is cut at the first trailing section; comments go first, so
	 * tags inside them cannot pair with real ones; tables, galleries, file links, categories and
	 * navigation templates become spaces; reference tags keep their inner text. Lines starting
	 * with | or ! are blanked and whitespace is collapsed. Example: "Ada was a writer.<ref>Smith
	 * 1990</ref>\n== See also ==\n* X" becomes "Ada was a writer. Smith 1990".
	 */
	public static String compress(String text)
	{
		if(text == null || text.isBlank())
			return text;

		String compressed = truncateAtPostArticleSections(text);
		compressed = HTML_COMMENT_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = HTML_TABLE_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = HTML_GALLERY_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = HTML_REF_PATTERN.matcher(compressed).replaceAll(" $1 ");
		compressed = HTML_SELF_CLOSING_REF_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = WIKI_TABLE_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = WIKI_REF_PATTERN.matcher(compressed).replaceAll(" $1 ");
		compressed = WIKI_FILE_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = WIKI_CATEGORY_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = WIKI_TEMPLATE_PATTERN.matcher(compressed).replaceAll(" ");
		compressed = compressed.replaceAll("(?im)^\\s*[|!].*$", " ");
		compressed = compressed.replaceAll("(?im)^\\s*\\|-\\s*$", " ");
		compressed = compressed.replaceAll("\\s+", " ").trim();
		return compressed;
	}

	/**
	 * Parses the text as HTML and tries the selectors in order; the first element with non-blank
	 * text wins, and its text is returned trimmed.
	 */
	public static Optional<String> articleText(String html)
	{
		if(html == null || html.isBlank())
			return Optional.empty();

		Document document = Jsoup.parse(html);
		for(String selector : List.of(
			"article",
			"div#mw-content-text",
			"div#content",
			"main"))
		{
			Element article = document.selectFirst(selector);
			if(article != null && !article.text().isBlank())
				return Optional.of(article.text().trim());
		}
		return Optional.empty();
	}

	/**
	 * Cuts at whichever trailing heading comes first, wiki or HTML, and returns the text unchanged
	 * when neither occurs.
	 */
	private static String truncateAtPostArticleSections(String text)
	{
		int wikiSectionStart = firstMatchStart(text, WIKI_POST_ARTICLE_SECTION_PATTERN);
		int htmlSectionStart = firstMatchStart(text, HTML_POST_ARTICLE_SECTION_PATTERN);
		if(wikiSectionStart < 0 && htmlSectionStart < 0)
			return text;

		int truncateIndex = wikiSectionStart < 0 ? htmlSectionStart :
			htmlSectionStart < 0 ? wikiSectionStart :
				Math.min(wikiSectionStart, htmlSectionStart);
		return text.substring(0, truncateIndex).trim();
	}

	private static int firstMatchStart(String text, Pattern pattern)
	{
		Matcher matcher = pattern.matcher(text);
		return matcher.find() ? matcher.start() : -1;
	}
	
	public boolean hasInfoBox()
	{
		return infoboxIndex >= 0 && infoboxIndex_Close > 0;
	}
	
	/**
	 * Finds the first occurrence of the template name, prefixing "{{" if it is missing, and ends
	 * the block at the first "}}" after it rather than at a depth-matched close; the +2 keeps the
	 * closing braces in the block.
	 */
	public WikiText findBlock(String blockname)
	{
		if(blockname == null || blockname.length() == 0)
			return null;
		
		if(!blockname.startsWith("{{"))
			blockname = "{{" + blockname;
		
		int itag1 = html.indexOf(blockname);
		if(itag1 < 0)
			return null;
		
		int itag2 = html.indexOf("}}", itag1) + 2;
		if(itag2 <= itag1)
			return null;
		
		return new WikiText(html.substring(itag1, itag2));
	}
	/**
	 * Tries the names in the order given and returns the first block found, or null.
	 */
	public WikiText findBlock(String... blockname)
	{
		for(String b : blockname)
		{
			WikiText t = findBlock(b);
			if(t != null)
				return t;
		}
		
		return null;
	}
	
	/**
	 * Returns empty when the page has no closed infobox. Example: in "{{Infobox person\n| name =
	 * Ada {{nowrap|X}}\n| birth_date = ...", findField("Name") matches "| name =", and the scan
	 * keeps the nested template whole and stops at the newline before "| birth_date", giving "Ada
	 * {{nowrap|X}}".
	 */
	public Optional<WikiText> findField(String field)
	{
		if(infoboxIndex < 0 || infoboxIndex_Close < 0)
			return Optional.empty();
		
		field = field.toLowerCase();
		int iEquals = findInfoboxFieldEqualsIndex(field);
		
		if(iEquals < 0)
			return Optional.empty();
		
		// A value end before the value start is raised to the start, which gives an empty value
		// rather than a bad substring.
		int iValueEnd = findInfoboxFieldValueEnd(iEquals + 1);
		if(iValueEnd < iEquals + 1)
			iValueEnd = iEquals + 1;
		
		return Optional.of(
			new WikiText(html.substring(iEquals + 1, iValueEnd).trim()));
	}

	/**
	 * Matching uses the lowercased infobox, so field names compare without regard to case, but
	 * only where "|" begins a line. The match ends just after '='; end - 1 is the '=' itself,
	 * shifted back to an index in html.
	 */
	private int findInfoboxFieldEqualsIndex(String field)
	{
		String infobox = html_allLowerCase.substring(infoboxIndex, infoboxIndex_Close);
		Pattern pattern = Pattern.compile("(?m)^\\|\\s*" + Pattern.quote(field) + "\\s*=");
		Matcher matcher = pattern.matcher(infobox);
		if(!matcher.find())
			return -1;

		return infoboxIndex + matcher.end() - 1;
	}

	/**
	 * Scans forward from the value start, skipping comments and ref tags and counting {{ }} and [[
	 * ]] nesting. The value ends at a "}}" seen at depth zero, which is the infobox's own close,
	 * or at a line break outside any nesting that is followed by the close or by the next "| field
	 * =" line. Without a clear end it runs to the infobox close.
	 */
	private int findInfoboxFieldValueEnd(int valueStartIndex)
	{
		int templateDepth = 0;
		int linkDepth = 0;

		for(int i = valueStartIndex; i < infoboxIndex_Close; i++)
		{
			if(startsWithAt(html, i, "<!--"))
			{
				int commentEnd = html.indexOf("-->", i + 4);
				if(commentEnd < 0)
					return infoboxIndex_Close;
				// Leaves i on the final '>' so that the loop's increment steps past the comment.
				i = commentEnd + 2;
			}
			else if(startsWithAt(html_allLowerCase, i, "<ref"))
			{
				int refTagEnd = html_allLowerCase.indexOf('>', i);
				if(refTagEnd < 0)
					return infoboxIndex_Close;
				// "<ref name=a/>" is self-closing: the character before '>' is '/', so the scan
				// skips only the tag. Otherwise it jumps to the last character of the matching
				// "</ref>".
				boolean selfClosing = refTagEnd > i && html_allLowerCase.charAt(refTagEnd - 1) == '/';
				i = refTagEnd;
				if(!selfClosing)
				{
					int refClose = html_allLowerCase.indexOf("</ref>", i + 1);
					if(refClose < 0)
						return infoboxIndex_Close;
					i = refClose + "</ref>".length() - 1;
				}
			}
			else if(startsWithAt(html, i, "{{"))
			{
				templateDepth++;
				// Each two-character marker advances i once here and once more through the loop's
				// increment.
				i++;
			}
			else if(startsWithAt(html, i, "}}"))
			{
				if(templateDepth <= 0)
					return i;
				templateDepth--;
				i++;
			}
			else if(startsWithAt(html, i, "[["))
			{
				linkDepth++;
				i++;
			}
			else if(startsWithAt(html, i, "]]"))
			{
				if(linkDepth > 0)
					linkDepth--;
				i++;
			}
			else if((html.charAt(i) == '\n' || html.charAt(i) == '\r') && templateDepth == 0 && linkDepth == 0)
			{
				// A line break alone does not end a value: multi-line values such as lists
				// continue until the next line opens a field or closes the infobox.
				int next = skipLineWhitespace(i + 1);
				if(next >= infoboxIndex_Close)
					return i;
				if(startsWithAt(html, next, "}}"))
					return i;
				if(looksLikeInfoboxFieldStart(next))
					return i;
			}
		}

		return infoboxIndex_Close;
	}

	private int skipLineWhitespace(int index)
	{
		int i = index;
		while(i < infoboxIndex_Close && (html.charAt(i) == ' ' || html.charAt(i) == '\t'))
			i++;
		return i;
	}

	/**
	 * Accepts '|', optional blanks, then letters, digits, '_', '-' or spaces up to '=', with at
	 * least one non-blank before it. "| birth_date =" passes; "|-" and "| [[Link]]" fail on the
	 * line break or the bracket.
	 */
	private boolean looksLikeInfoboxFieldStart(int index)
	{
		if(index < 0 || index >= infoboxIndex_Close || html.charAt(index) != '|')
			return false;

		int i = index + 1;
		while(i < infoboxIndex_Close && (html.charAt(i) == ' ' || html.charAt(i) == '\t'))
			i++;

		boolean sawFieldChar = false;
		for(; i < infoboxIndex_Close; i++)
		{
			char c = html.charAt(i);
			if(c == '=')
				return sawFieldChar;
			if(c == '\n' || c == '\r')
				return false;
			if(!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != ' ')
				return false;
			if(!Character.isWhitespace(c))
				sawFieldChar = true;
		}

		return false;
	}

	/**
	 * Bounds-checked startsWith; out-of-range indices and null arguments give false rather than an
	 * exception.
	 */
	private static boolean startsWithAt(String text, int index, String fragment)
	{
		return text != null && fragment != null &&
			index >= 0 && index + fragment.length() <= text.length() &&
			text.startsWith(fragment, index);
	}
	
	/**
	 * Tries the names in the order given and returns the first field present, even when its value
	 * is empty.
	 */
	public Optional<WikiText> findField(String... fields)
	{
		for(String f : fields)
		{
			Optional<WikiText> t = findField(f);
			if(t.isPresent())
				return t;
		}
		
		return Optional.empty();
	}
	
	/**
	 * A term starting with ^ or \ is also tried as a regex against each category; any other term
	 * is matched as a substring only. The result carries the term that matched.
	 */
	public Optional<WikiCategory> findCategory(String searchcategory)
	{
		boolean isRegex = (searchcategory.startsWith("^") || searchcategory.startsWith("\\"));
		for(WikiCategory category : findCategories())
		{
			if(category.contains(searchcategory))
				return Optional.of(new WikiCategory(category.toString(), searchcategory));
			else if(isRegex && category.matches(searchcategory))
				return Optional.of(new WikiCategory(category.toString(), searchcategory));
		}
		
		return Optional.empty();
	}
	/**
	 * The outer loop runs over the terms, so an earlier term wins even if a later term matches an
	 * earlier category. This version does no regex matching.
	 */
	public Optional<WikiCategory> findCategory(String... searchcategories)
	{
		List<WikiCategory> categories = findCategories();
		
		/* Search all categories for matches among each of the proposed categories, in 
		* sequence from most relevant (as associated with the class) to least.  For
		* instance, for countries, search for "country" first then "town" then "city", etc. */
		for(String searchcategory : searchcategories)
		{
			for(WikiCategory category : categories)
			{
				if(category.contains(searchcategory))
					return Optional.of(new WikiCategory(category.toString(), searchcategory));
			}
		}
		
		return Optional.empty();
	}	
	
	/**
	 * Starting at 100 keeps the first indexOf result above zero, so the loop ends only when no tag
	 * is left (-1). Each tag yields the trimmed text between its colon and "]]", kept when it is
	 * longer than two characters, so "[[Category:1815 births|Lovelace]]" gives "1815
	 * births|Lovelace". Any exception is printed and the categories found so far are returned.
	 */
	public List<WikiCategory> findCategories()
	{
		ArrayList<WikiCategory> categories = new ArrayList<>();
		
		int i = 100;
		try
		{
			while(i > 0)
			{
				//find the next [[Category: tag and get its bounds
				i = html.indexOf("[[Category:", i);
				if(i > 0)
				{
					int colonIndex = html.indexOf(':', i);
					int closeIndex = html.indexOf("]]", i);
					if(colonIndex > 0 && closeIndex > 0 && colonIndex + 1 < closeIndex)
					{
						String category = html.substring(colonIndex + 1, closeIndex).trim();
						if(category.length() > 2)
							categories.add(new WikiCategory(category));
					}
					
					// Moves past the "[[" just found so that the next search cannot match the same
					// tag.
					i = i + 5;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return categories;
	}	
	
	//Optional parameters set by an external caller
	private RRObjectType pageContentType = null;
	public WikiPage pageContentType(RRObjectType pageContentType)
	{
		this.pageContentType = pageContentType;
		this.sections = null;
		return this;
	}
	private boolean excludeTablesFromSections = false;
	public WikiPage excludeTablesFromSections(boolean b)
	{
		this.excludeTablesFromSections = b;
		this.sections = null;
		return this;
	}
	private boolean excludeListsFromSections = false;
	public WikiPage excludeListsFromSections(boolean b)
	{
		this.excludeListsFromSections = b;
		this.sections = null;
		return this;
	}
	private int sectioncountmax = 1000000;
	public WikiPage limitNumberOfSections(int c)
	{
		this.sectioncountmax = c;
		this.sections = null;
		return this;
	}
	
	//Sections of the article, organized by headers
	private ArrayList<WikiText> sections = null;
	/**
	 * The scan starts at the first "<h1", or failing that the first "==", so text before it is not
	 * in any section; it stops at the See_also or References anchor, or at the end. Each section
	 * runs to the nearest following h2/h3 tag or "=="-style heading. Example: for "Intro\n==
	 * History ==\nText\n== Geography ==\n…", the first section is "== History ==\nText", indices 6
	 * to 24.
	 */
	public Stream<WikiText> sections() throws IOException
	{
		load();
		
		if(this.sections != null)
			return sections.stream();
		
		this.sections = new ArrayList<WikiText>();
		int h1tag = html.indexOf("<h1");
		int h1rawtag = html.indexOf("==");
		int satag = html.indexOf("id=\"See_also\"", h1tag);
		int reftag = html.indexOf("id=\"References\"", h1tag);
		int endtag = satag > 0 ? satag : reftag > 0 ? reftag : html.length();
		int currenttag = h1tag > 0 ? h1tag : h1rawtag > 0 ? h1rawtag : 0;
		int nexttag = currenttag;
		while(currenttag < endtag)
		{
			int nexttagseachstartindex = currenttag + 1;
			// For a wiki heading the search resumes after its line, so the heading's own trailing
			// "==" is not taken as the next heading.
			if(html.charAt(currenttag) == '=')
			{
				int currentHeaderLineEnd = html.indexOf("\n", currenttag + 1);
				nexttagseachstartindex = currentHeaderLineEnd >= 0 ? currentHeaderLineEnd + 1 : currenttag + 1;
			}

			int h2tag = html.indexOf("<h2", nexttagseachstartindex);
			int h3tag = html.indexOf("<h3", nexttagseachstartindex);
			
			int h2rawtag = html.indexOf("==", nexttagseachstartindex);
			int h3rawtag = html.indexOf("===", nexttagseachstartindex);
			int h4rawtag = html.indexOf("====", nexttagseachstartindex);
			
			// Heading kinds that are absent are set to a large sentinel so that Math.min ignores
			// them.
			h2tag = h2tag == -1 ? 1000000000 : h2tag;
			h3tag = h3tag == -1 ? 1000000000 : h3tag;
			
			h2rawtag = h2rawtag == -1 ? 1000000000 : h2rawtag;
			h3rawtag = h3rawtag == -1 ? 1000000000 : h3rawtag;
			h4rawtag = h4rawtag == -1 ? 1000000000 : h4rawtag;
			
			nexttag = Math.min(h4rawtag, Math.min(h3rawtag, Math.min(h2rawtag, Math.min(h2tag, h3tag))));
			nexttag = nexttag > endtag ? endtag : nexttag;
			
			// Guarantees progress: every pass moves currenttag forward, and the loop ends once it
			// reaches endtag.
			if(nexttag <= currenttag)
				nexttag = endtag;
			
			// nexttag - 1 drops the character just before the next heading, normally the line
			// break.
			WikiText section = new WikiText(html.substring(currenttag, nexttag - 1));
			// In an HTML lead, the text from the first <div up to the first <p is dropped, keeping
			// the heading and the paragraphs.
			if(currenttag == h1tag)
			{
				int firstDiv = html.indexOf("<div", h1tag + 1);
				int firstP = html.indexOf("<p", h1tag + 1);
				if(firstDiv > currenttag && firstDiv < nexttag && firstP > firstDiv && firstP < nexttag)
				{
					section = new WikiText(
						html.substring(currenttag, firstDiv - 1) + 
						html.substring(firstP, nexttag - 1));
				}
			}
			section = section.stripExtraTags("<style", "</style>");
			if(excludeTablesFromSections)
				section = section.stripExtraTags("<table", "</table>");
			if(excludeListsFromSections)
				section = section.stripExtraTags("<ul", "</ul>").stripExtraTags("<ol", "</ol>");
			sections.add(section);
			System.out.println("------------------------\n" + section);
			
			currenttag = nexttag;
			nexttag = -1;
		}
		
		return sections.stream();
	}
	
	/**
	 * The end is searched from two characters past the start of startText, and the result holds
	 * only the text between the two markers.
	 */
	public Optional<WikiText> findText(String startText, String endText)
	{
		assert startText != null && endText != null;
		
		int itag1 = html.indexOf(startText);
		if(itag1 < 0)
			return Optional.empty();
		
		int itag2 = html.indexOf(endText, itag1 + 2);
		if(itag2 <= itag1)
			return Optional.empty();
		
		return Optional.of(new WikiText(html.substring(itag1 + startText.length(), itag2)));
	}
	
	public boolean containsText(String searchText)
	{
		return html.indexOf(searchText) >= 0;
	}	
	
	/**
	 * Sources are tried in order: a Geolink template, then the Coor templates, then separate
	 * infobox fields under several spellings. Missing hemispheres default to N and E, and missing
	 * seconds to "00"; the minutes have no default, so their absence lands in the catch and gives
	 * an empty result. Example: 51 / 30 / W with longd 0 and longm 7 gives "51 30 00 N 0 7 00 W".
	 */
	public Optional<Coordinate> findCoordinate()
	{
		WikiText t;
		
		//Try one of the simple {{Geolink}} tag first
		t = this.findBlock("Geolink");
		if(t != null)
			return t.toCoordinate();
		
		//Try various other coordinate templates
		t = this.findBlock("Coor", "CoorHeader", "coor");
		if(t != null)
			return t.toCoordinate();
		
		try
		{
			Optional<WikiText> latd = this.findField("latd", "lat_d", "lat_deg", "LatDeg", "latitude", "lat_degrees");
			Optional<WikiText> latm = this.findField("latm", "lat_m", "lat_min", "LatMin", "lat_minutes");
			Optional<WikiText> lats = this.findField("lats", "lat_s", "lat_sec", "LatSec", "lat_seconds");		
			Optional<WikiText> latNS = this.findField("latNS", "lat_NS", "lat_direction");
			Optional<WikiText> longd = this.findField("longd", "long_d", "lon_deg", "LonDeg", "longitude", "long_degrees");
			Optional<WikiText> longm = this.findField("longm", "long_m", "lon_min", "LonMin", "long_minutes");
			Optional<WikiText> longs = this.findField("longs", "long_s", "lon_sec", "LonSec", "long_seconds");	
			Optional<WikiText> longEW = this.findField("longEW", "long_EW", "long_direction");
			if((!latd.isPresent() && !longd.isPresent()) || latd.get().isEmpty() || longd.get().isEmpty())
				return Optional.empty();
			if(!latNS.isPresent() || latNS.get().isEmpty())
				latNS = Optional.of(new WikiText("N"));
			if(!longEW.isPresent() || longEW.get().isEmpty())
				longEW = Optional.of(new WikiText("E"));
			if(!lats.isPresent() || lats.get().isEmpty())
				lats = Optional.of(new WikiText("00"));
			if(!longs.isPresent() || longs.get().isEmpty())
				longs = Optional.of(new WikiText("00"));
			
			// A '.' in the latitude degrees means both values are read as decimal degrees, and the
			// minute and second fields are ignored.
			if(latd.get().indexOf('.') >= 0)
				return Optional.of(Coordinate.fromDecimalFormat(latd.get().toString(), longd.get().toString()));
			return Optional.of(Coordinate.fromNSEWFormat(
				latd.get() + " " + latm.get() + " " + lats.get() + " " + latNS.get() + " " + 
				longd.get() + " " + longm.get() + " " + longs.get() + " " + longEW.get()));
		}
		catch(Exception e)
		{
			return Optional.empty();
		}
	}
	
	/**
	 * A coordinate wins over the named fields; the fields are tried in order, and the first whose
	 * text converts to a location is used. Failures in either step are swallowed so that the next
	 * source can be tried.
	 */
	public Optional<String> findLocation(String... fields)
	{
		//First try the main article integrated location fields
		try
		{
			Optional<Coordinate> simpleCoordinate = this.findCoordinate();
			if(simpleCoordinate.isPresent())
				return Optional.of(simpleCoordinate.get().toFactoidFormat());
		}
		catch(Exception e)
		{
		}
		
		for(String field : fields)
		{
			try
			{
				Optional<WikiText> place = findField(field);
				if(!place.isPresent() || ! place.get().toLocation().isPresent())
					continue;
				
				return place.get().toLocation();
			}
			catch(Exception e)
			{
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Titles ending in "stanbul" are forced to "Istanbul"; all others pass through with spaces
	 * turned to underscores. The URL uses the index.php edit action.
	 */
	private static URL createURLFromName(Name name) throws MalformedURLException
	{
		String title = name.byCatalog(wikipediaCite).orElse(name.getReferenceSpelling());
		title = title.replace(" ", "_");
		if(title.endsWith("stanbul")) // FIX FOR AN EDGE CASE
			title = "Istanbul";
		return createIndexURL(title, "edit");
	}
	/**
	 * Reads the title from a "title=" query parameter, which must come first since its value runs
	 * to the first '&', or from the last path segment of a /wiki/ URL. Example:
	 * ".../wiki/Ada_Lovelace" decodes to the name "Ada Lovelace".
	 */
	private static Name createNameFromURL(URL url) throws MalformedURLException
	{
		String title = "";
		String query = url.getQuery();
		if(query != null)
		{
			int titleStart = query.indexOf("title=") + "title=".length();
			int titleEnd = query.indexOf('&');
			if(titleEnd == -1)
				titleEnd = query.length();
			title = query.substring(titleStart, titleEnd);
		}
		if(url.toString().contains(".wikipedia.org/wiki/"))
			title = url.toString().substring(url.toString().lastIndexOf('/') + 1);
		title = URLDecoder.decode(title, StandardCharsets.UTF_8);
		title = title.replace("_", " ");
		return new Name(title);
	}

	/**
	 * Each URL is rebuilt from the current url, so after a redirect these follow the target page.
	 */
	public URL getViewURL() throws MalformedURLException
	{
		return createViewURL(createNameFromURL(this.url), true);
	}
	public URL getEditURL() throws MalformedURLException
	{
		return createIndexURL(createNameFromURL(this.url).getReferenceSpelling(), "edit");
	}
	public URL getRawURL() throws MalformedURLException
	{
		return createIndexURL(createNameFromURL(this.url).getReferenceSpelling(), "raw");
	}
	
	private static URL createIndexURL(String pageTitle, String action) throws MalformedURLException
	{
		String encodedTitle = encodeWikipediaTitle(pageTitle);
		return new URL("https://en.wikipedia.org/w/index.php?title=" + encodedTitle + "&action=" + action);
	}
	private static URL createViewURL(Name name, boolean mobile) throws MalformedURLException
	{
		String host = mobile ? "https://en.m.wikipedia.org/wiki/" : "https://en.wikipedia.org/wiki/";
		return new URL(host + encodeWikipediaTitle(name.getReferenceSpelling()));
	}
	/**
	 * Trims, turns spaces into underscores, then percent-encodes, so characters such as '&' in a
	 * title cannot break the query string. Example: " Ada Lovelace " gives "Ada_Lovelace".
	 */
	private static String encodeWikipediaTitle(String pageTitle)
	{
		String normalized = pageTitle == null ? "" : pageTitle.trim().replace(' ', '_');
		return URLEncoder.encode(normalized, StandardCharsets.UTF_8).replace("+", "_");
	}

	/**
	 * The keyword must appear within a few characters of the infobox start in the lowercased text:
	 * within 35 for person or officeholder, within 30 for the others. Example: "{{Infobox
	 * settlement" has "settlement" at offset 10 and gives City. Checks run in a fixed order, so
	 * person beats settlement. A conflict or unit infobox is then split by whether its conflict or
	 * unit_name field mentions war or army.
	 */
	public Optional<RRObjectType> identifyType() throws IOException
	{
		//Load the page if not already loaded
		load();

		//Look for tags for infoboxes
		if(infoboxIndex < 0)
			findInfoboxIndex();

		if(infoboxIndex < 0)
			return Optional.empty();

		//Look for any characteristic words of different types to match them with
		//associated models
		int offset;
		
		offset = infoboxTypeOffset("person", "officeholder");
		if(offset > 0 && offset < 35)
			return Optional.of(Person.TYPE);
		
		offset = html_allLowerCase.indexOf("settlement", infoboxIndex) - infoboxIndex;
		if(offset > 0 && offset < 30)
			return Optional.of(City.TYPE);
		
		offset = html_allLowerCase.indexOf("conflict", infoboxIndex) - infoboxIndex;
		if(offset > 0 && offset < 30)
		{
			boolean isWar = findField("conflict").filter(n -> n.contains("war")).isPresent();
			if(isWar)
				return Optional.of(War.TYPE);
			else
				return Optional.of(Battle.TYPE);
		}
		
		offset = html_allLowerCase.indexOf("unit", infoboxIndex) - infoboxIndex;
		if(offset > 0 && offset < 30)
		{
			boolean isArmy = findField("unit_name").filter(n -> n.contains("army")).isPresent();
			if(isArmy)
				return Optional.of(Army.TYPE);
			else
				return Optional.of(Infantry.TYPE);
		}

		if(looksLikeBiographicalInfobox())
			return Optional.of(Person.TYPE);
		
		//Could not find a known {{infobox}} tag keyword
		return Optional.empty();
	}

	/**
	 * Returns the smallest positive offset among the names, or -1 when none occurs after the
	 * infobox start.
	 */
	private int infoboxTypeOffset(String... typeNames)
	{
		int bestOffset = Integer.MAX_VALUE;
		for(String typeName : typeNames)
		{
			int i = html_allLowerCase.indexOf(typeName, infoboxIndex) - infoboxIndex;
			if(i > 0 && i < bestOffset)
				bestOffset = i;
		}

		return bestOffset == Integer.MAX_VALUE ? -1 : bestOffset;
	}

	/**
	 * Used when no keyword matches: a birth field plus at least one other personal, career or
	 * military field counts as a person.
	 */
	private boolean looksLikeBiographicalInfobox()
	{
		boolean hasBirthData = findField("birth_date", "birth_place").isPresent();
		if(!hasBirthData)
			return false;

		return findField(
			"death_date",
			"death_place",
			"occupation",
			"profession",
			"spouse",
			"children",
			"parents",
			"mother",
			"father",
			"office",
			"term_start",
			"allegiance",
			"branch",
			"rank").isPresent();
	}

	public Optional<String> infoboxImageFileName() throws IOException
	{
		load();
		return infoboxImageFileName(this.html);
	}
	public Optional<URL> infoboxImageURL() throws IOException
	{
		load();
		return infoboxImageURL(this.html);
	}
	public List<String> infoboxImageFileNames() throws IOException
	{
		load();
		return infoboxImageFileNames(this.html);
	}
	public List<URL> infoboxImageURLs() throws IOException
	{
		load();
		return infoboxImageURLs(this.html);
	}
	/**
	 * Only the first present image-like field is read, and its value is reduced to a bare file
	 * name.
	 */
	public static Optional<String> infoboxImageFileName(String rawWikiText)
	{
		if(rawWikiText == null || rawWikiText.isBlank())
			return Optional.empty();

		WikiPage page = WikiPage.fromRawText(rawWikiText);
		return page.findField(
			"image",
			"image_name",
			"portrait",
			"photo",
			"illustration")
			.map(WikiText::toString)
			.flatMap(WikiPage::normalizeInfoboxImageFileName);
	}
	public static Optional<URL> infoboxImageURL(String rawWikiText)
	{
		return infoboxImageFileName(rawWikiText).flatMap(WikiPage::toWikipediaImageURL);
	}
	/**
	 * The LinkedHashSet keeps the order of the fields and drops duplicates. The lead-image
	 * fallback runs only when no field gave a usable name.
	 */
	public static List<String> infoboxImageFileNames(String rawWikiText)
	{
		if(rawWikiText == null || rawWikiText.isBlank())
			return List.of();

		WikiPage page = WikiPage.fromRawText(rawWikiText);
		LinkedHashSet<String> fileNames = new LinkedHashSet<>();
		for(String fieldName : List.of(
			"image",
			"image_name",
			"portrait",
			"photo",
			"illustration",
			"image1",
			"image2",
			"image3",
			"image4",
			"portrait1",
			"portrait2",
			"portrait3",
			"portrait4",
			"photo1",
			"photo2",
			"photo3",
			"photo4",
			"illustration1",
			"illustration2",
			"illustration3",
			"illustration4"))
		{
			try
			{
				page.findField(fieldName)
					.map(WikiText::toString)
					.flatMap(WikiPage::normalizeInfoboxImageFileName)
					.ifPresent(fileNames::add);
			}
			catch(Exception ignored)
			{
				//Ignore malformed fields and continue with fallback image sources.
			}
		}

		if(fileNames.isEmpty())
			fallbackShortBiographyImageFileName(rawWikiText).ifPresent(fileNames::add);

		return List.copyOf(fileNames);
	}
	public static List<URL> infoboxImageURLs(String rawWikiText)
	{
		return infoboxImageFileNames(rawWikiText).stream()
			.map(WikiPage::toWikipediaImageURL)
			.flatMap(Optional::stream)
			.toList();
	}

	/**
	 * Example: "[[File:Ada portrait.jpg|thumb|Ada]]" loses its brackets, everything from the first
	 * pipe, and the File: prefix, giving "Ada portrait.jpg". Names without one of the listed image
	 * extensions, such as "Map.svg", give empty.
	 */
	private static Optional<String> normalizeInfoboxImageFileName(String rawValue)
	{
		if(rawValue == null)
			return Optional.empty();

		String value = rawValue.trim();
		if(value.isEmpty())
			return Optional.empty();

		if(value.startsWith("[["))
			value = value.substring(2);
		if(value.endsWith("]]"))
			value = value.substring(0, value.length() - 2);

		int pipeIndex = value.indexOf('|');
		if(pipeIndex >= 0)
			value = value.substring(0, pipeIndex);

		value = value.replaceFirst("(?i)^(File|Image):", "").trim();
		value = value.replaceAll("[\\[\\]{}]", "").trim();
		if(value.isBlank())
			return Optional.empty();

		String lower = value.toLowerCase();
		if(!lower.endsWith(".jpg") &&
			!lower.endsWith(".jpeg") &&
			!lower.endsWith(".png") &&
			!lower.endsWith(".gif") &&
			!lower.endsWith(".tif") &&
			!lower.endsWith(".tiff") &&
			!lower.endsWith(".webp"))
		{
			return Optional.empty();
		}

		return Optional.of(value);
	}

	/**
	 * Runs only for leads that read like a biography: the compressed lead, capped at 2400
	 * characters, must contain " was " and the bolded subject name. It then returns the first file
	 * link in the lead whose name or caption matches that subject.
	 */
	private static Optional<String> fallbackShortBiographyImageFileName(String rawWikiText)
	{
		if(rawWikiText == null || rawWikiText.isBlank())
			return Optional.empty();

		String leadText = extractLeadText(rawWikiText);
		String compressed = compress(leadText);
		if(compressed.isBlank())
			return Optional.empty();

		if(compressed.length() > 2400)
			compressed = compressed.substring(0, 2400).trim();

		String subjectName = extractLikelySubjectName(rawWikiText).orElse("");
		if(subjectName.isBlank() || !looksLikeShortBiography(rawWikiText, compressed, subjectName))
			return Optional.empty();

		List<String> pageImageBlocks = pageImageBlocks(leadText);
		for(String imageBlock : pageImageBlocks)
		{
			String imageFileName = normalizeInfoboxImageFileName(imageBlock).orElse("");
			if(imageFileName.isBlank())
				continue;
			if(imageMatchesSubject(imageFileName, imageBlock, subjectName))
				return Optional.of(imageFileName);
		}

		return Optional.empty();
	}

	/**
	 * Cuts before the first line starting with "=="; with no heading it keeps at most the first
	 * 3200 characters.
	 */
	private static String extractLeadText(String rawWikiText)
	{
		if(rawWikiText == null || rawWikiText.isBlank())
			return "";

		int sectionIndex = rawWikiText.indexOf("\n==");
		if(sectionIndex < 0)
			sectionIndex = rawWikiText.indexOf("\r\n==");
		if(sectionIndex < 0)
			return rawWikiText.length() <= 3200 ? rawWikiText : rawWikiText.substring(0, 3200);

		return rawWikiText.substring(0, sectionIndex);
	}

	private static List<String> pageImageFileNames(String rawWikiText)
	{
		return pageImageBlocks(rawWikiText).stream()
			.map(WikiPage::normalizeInfoboxImageFileName)
			.flatMap(Optional::stream)
			.toList();
	}

	/**
	 * Collects each [[File:...]] or [[Image:...]] link in order of appearance, with exact
	 * duplicates removed.
	 */
	private static List<String> pageImageBlocks(String rawWikiText)
	{
		if(rawWikiText == null || rawWikiText.isBlank())
			return List.of();

		LinkedHashSet<String> fileBlocks = new LinkedHashSet<>();
		Matcher matcher = WIKI_FILE_PATTERN.matcher(rawWikiText);
		while(matcher.find())
			fileBlocks.add(matcher.group());
		return List.copyOf(fileBlocks);
	}

	/**
	 * Takes the first bolded run of at least four characters after whitespace is collapsed, so
	 * "'''Al'''" is skipped and "'''Ada Lovelace'''" is taken.
	 */
	private static Optional<String> extractLikelySubjectName(String rawWikiText)
	{
		if(rawWikiText == null || rawWikiText.isBlank())
			return Optional.empty();

		Matcher matcher = WIKI_BOLDED_NAME_PATTERN.matcher(rawWikiText);
		while(matcher.find())
		{
			String candidate = matcher.group(1);
			if(candidate == null || candidate.isBlank())
				continue;
			candidate = candidate.replaceAll("\\s+", " ").trim();
			if(candidate.length() >= 4)
				return Optional.of(candidate);
		}

		return Optional.empty();
	}

	/**
	 * Both checks use the loosely normalized forms, so case, punctuation and parenthesized text do
	 * not matter.
	 */
	private static boolean looksLikeShortBiography(String rawWikiText, String compressedText, String subjectName)
	{
		String normalizedCompressed = normalizeForLooseNameMatch(compressedText);
		String normalizedSubject = normalizeForLooseNameMatch(subjectName);
		if(!normalizedCompressed.contains(" was "))
			return false;
		if(!normalizedCompressed.contains(normalizedSubject))
			return false;
		return true;
	}

	/**
	 * A match is either containment of one normalized form in the other, or enough loose token
	 * matches: one for a one-token name, at least two otherwise. Example: "Ada Byron
	 * daguerreotype" against "Ada Lovelace" matches only "ada", so this returns false.
	 */
	private static boolean imageMatchesSubjectName(String imageFileName, String subjectName)
	{
		String normalizedImage = normalizeForLooseNameMatch(stripImageExtension(imageFileName));
		String normalizedName = normalizeForLooseNameMatch(subjectName);
		if(normalizedImage.isBlank() || normalizedName.isBlank())
			return false;
		if(normalizedImage.contains(normalizedName) || normalizedName.contains(normalizedImage))
			return true;

		List<String> subjectTokens = significantNameTokens(normalizedName);
		if(subjectTokens.isEmpty())
			return false;
		List<String> imageTokens = significantNameTokens(normalizedImage);
		long matches = subjectTokens.stream()
			.filter(token -> imageTokens.stream().anyMatch(imageToken -> tokensMatchLoosely(token, imageToken)))
			.count();
		if(subjectTokens.size() == 1)
			return matches == 1;
		return matches >= 2;
	}

	/**
	 * Compares every name variant with the file name and with the caption. Failing that, a loose
	 * match of any surname-like token is enough; in the example above, "ada" among the last two
	 * tokens makes this return true.
	 */
	private static boolean imageMatchesSubject(String imageFileName, String imageBlock, String subjectName)
	{
		List<String> descriptors = new ArrayList<>();
		descriptors.add(imageFileName);
		extractImageCaption(imageBlock).ifPresent(descriptors::add);

		for(String subjectVariant : subjectNameVariants(subjectName))
		{
			for(String descriptor : descriptors)
			{
				if(imageMatchesSubjectName(descriptor, subjectVariant))
					return true;
			}
		}

		List<String> surnameTokens = surnameLikeTokens(subjectName);
		if(surnameTokens.isEmpty())
			return false;

		for(String descriptor : descriptors)
		{
			String normalizedDescriptor = normalizeForLooseNameMatch(descriptor);
			List<String> descriptorTokens = significantNameTokens(normalizedDescriptor);
			long surnameMatches = surnameTokens.stream()
				.filter(token -> descriptorTokens.stream().anyMatch(descriptorToken -> tokensMatchLoosely(token, descriptorToken)))
				.count();
			if(surnameMatches >= 1)
				return true;
		}

		return false;
	}

	/**
	 * Takes the last pipe-separated part that is not a layout keyword or a pixel size. Example:
	 * "[[File:A.jpg|thumb|220px|Ada in 1840]]" gives "Ada in 1840".
	 */
	private static Optional<String> extractImageCaption(String imageBlock)
	{
		if(imageBlock == null || imageBlock.isBlank())
			return Optional.empty();

		String value = imageBlock.trim();
		if(value.startsWith("[["))
			value = value.substring(2);
		if(value.endsWith("]]"))
			value = value.substring(0, value.length() - 2);

		String[] parts = value.split("\\|");
		if(parts.length < 2)
			return Optional.empty();

		for(int i = parts.length - 1; i >= 1; i--)
		{
			String part = parts[i] == null ? "" : parts[i].trim();
			if(part.isBlank())
				continue;
			String lower = part.toLowerCase();
			if(lower.matches("(thumb|thumbnail|frame|frameless|right|left|center|none|upright.*|\\d+px)"))
				continue;
			return Optional.of(part);
		}

		return Optional.empty();
	}

	/**
	 * Each separator is applied to every variant found so far, and pieces of at least three
	 * characters are kept. Example: "Ada or Augusta" gives "Ada or Augusta", "Ada" and "Augusta".
	 */
	private static List<String> subjectNameVariants(String subjectName)
	{
		LinkedHashSet<String> variants = new LinkedHashSet<>();
		if(subjectName == null || subjectName.isBlank())
			return List.of();

		variants.add(subjectName.trim());
		for(String splitRegex : List.of("(?i)\\balso known as\\b", "(?i)\\baka\\b", "(?i)\\balso called\\b", "(?i)\\bor\\b"))
		{
			List<String> snapshot = List.copyOf(variants);
			for(String variant : snapshot)
			{
				for(String split : variant.split(splitRegex))
				{
					split = split.trim();
					if(split.length() >= 3)
						variants.add(split);
				}
			}
		}

		return List.copyOf(variants);
	}

	/**
	 * Returns the last two significant tokens, or the only one, so that a trailing given name or
	 * title still leaves the surname in play.
	 */
	private static List<String> surnameLikeTokens(String subjectName)
	{
		String normalized = normalizeForLooseNameMatch(subjectName);
		List<String> tokens = significantNameTokens(normalized);
		if(tokens.isEmpty())
			return List.of();
		if(tokens.size() == 1)
			return List.of(tokens.get(0));
		return List.of(tokens.get(tokens.size() - 2), tokens.get(tokens.size() - 1));
	}

	/**
	 * Drops one-character tokens and the filler words used in alias phrases, so they cannot
	 * produce matches on their own.
	 */
	private static List<String> significantNameTokens(String normalizedName)
	{
		return Arrays.stream(normalizedName.split("\\s+"))
			.map(String::trim)
			.filter(token -> token.length() >= 2)
			.filter(token -> !token.equals("the"))
			.filter(token -> !token.equals("and"))
			.filter(token -> !token.equals("also"))
			.filter(token -> !token.equals("known"))
			.filter(token -> !token.equals("as"))
			.filter(token -> !token.equals("aka"))
			.toList();
	}

	/**
	 * Tokens match when one contains the other, or when they share a prefix of at least three or a
	 * suffix of at least four characters. Example: "william" and "willem" share "will".
	 */
	private static boolean tokensMatchLoosely(String left, String right)
	{
		if(left == null || right == null || left.isBlank() || right.isBlank())
			return false;
		if(left.equals(right))
			return true;
		if(left.contains(right) || right.contains(left))
			return true;

		return commonPrefixLength(left, right) >= 3 || commonSuffixLength(left, right) >= 4;
	}

	private static int commonPrefixLength(String left, String right)
	{
		int max = Math.min(left.length(), right.length());
		int i = 0;
		while(i < max && left.charAt(i) == right.charAt(i))
			i++;
		return i;
	}

	private static int commonSuffixLength(String left, String right)
	{
		int leftIndex = left.length() - 1;
		int rightIndex = right.length() - 1;
		int length = 0;
		while(leftIndex >= 0 && rightIndex >= 0 && left.charAt(leftIndex) == right.charAt(rightIndex))
		{
			length++;
			leftIndex--;
			rightIndex--;
		}
		return length;
	}

	private static String stripImageExtension(String imageFileName)
	{
		if(imageFileName == null)
			return "";
		int extensionIndex = imageFileName.lastIndexOf('.');
		return extensionIndex >= 0 ? imageFileName.substring(0, extensionIndex) : imageFileName;
	}

	/**
	 * Order matters: ordinals lose their suffix before letters and digits are split apart, so
	 * "2nd_Baron" becomes "2 baron" and "Ada1840" becomes "ada 1840". Parenthesized text and any
	 * other symbols become spaces.
	 */
	private static String normalizeForLooseNameMatch(String value)
	{
		if(value == null)
			return "";
		return value.toLowerCase()
			.replace('_', ' ')
			.replaceAll("\\b(\\d+)(st|nd|rd|th)\\b", "$1")
			.replaceAll("(?<=[a-z])(?=\\d)|(?<=\\d)(?=[a-z])", " ")
			.replaceAll("\\([^)]*\\)", " ")
			.replaceAll("[^a-z0-9 ]", " ")
			.replaceAll("\\s+", " ")
			.trim();
	}

	/**
	 * Underscores become spaces before encoding, and the encoder's '+' is turned into %20 for the
	 * path. Example: "Ada_Lovelace.jpg" gives ".../Special:FilePath/Ada%20Lovelace.jpg".
	 */
	private static Optional<URL> toWikipediaImageURL(String imageFileName)
	{
		try
		{
			String encoded = URLEncoder.encode(imageFileName.replace('_', ' ').trim(), StandardCharsets.UTF_8)
				.replace("+", "%20");
			return Optional.of(new URL("https://en.wikipedia.org/wiki/Special:FilePath/" + encoded));
		}
		catch(Exception ex)
		{
			return Optional.empty();
		}
	}
	
	/**
	 * Spellings are tried in a fixed order and the first found wins, so "{{Infobox Settlement" is
	 * preferred even if another infobox comes earlier in the text.
	 */
	private void findInfoboxIndex()
	{
		//Location
		infoboxIndex = html.indexOf("{{Infobox Settlement");
		if(infoboxIndex >= 0)
			return;
		infoboxIndex = html.indexOf("{{Infobox");
		if(infoboxIndex >= 0)
			return;
		infoboxIndex = html.indexOf("{{infobox");
		if(infoboxIndex >= 0)
			return;
		infoboxIndex = html.indexOf("{{ Infobox");
		if(infoboxIndex >= 0)
			return;
		infoboxIndex = html.indexOf("{{ infobox");
		if(infoboxIndex >= 0)
			return;

		//Geolinks, like this: {{Geobox|Settlement
		infoboxIndex = html.indexOf("{{Geobox|Settlement");
		if(infoboxIndex >= 0)
			return;
		
		//Warfare
		infoboxIndex = html.indexOf("{{Warbox");
		if(infoboxIndex >= 0)
			return;
		infoboxIndex = html.indexOf("{{warbox");
		if(infoboxIndex >= 0)
			return;
		infoboxIndex = html.indexOf("{{Warbox");
		if(infoboxIndex >= 0)
			return;
		
		infoboxIndex = -1;
	}	
	
	/**
	 * Used only by fromRawText; url and name stay null.
	 */
	private WikiPage()
	{	
		super((Source)null);
	}
	
	/**
	 * Counts template depth from the infobox's own "{{". The first "}}" that brings the depth back
	 * to zero marks the close; if none does, the index keeps its earlier value. The loop stops one
	 * character early because every test reads two characters.
	 */
	private void findInfoboxIndex_Close()
	{
		if(infoboxIndex < 0)
			return;
		
		int depth = 0;
		for(int i = infoboxIndex; i < html.length() - 1; i++)
		{
			if(html.startsWith("{{", i))
			{
				depth++;
				i++;
			}
			else if(html.startsWith("}}", i))
			{
				depth--;
				if(depth <= 0)
				{
					infoboxIndex_Close = i;
					break;
				}
				i++;
			}
		}
	}

	/**
	 * The map is replaced as a whole by applyTags and clearTags, not merged.
	 */
	private transient HashMap<String, Tag> tags = new HashMap<>();
	
	@Override
	public HashMap<String, Tag> tags()
	{
		return tags;
	}
	@Override
	public void applyTags(HashMap<String, Tag> tags) throws IOException
	{
		this.tags = tags;
	}

	@Override
	public void clearTags()
	{
		this.tags = new HashMap<>();
	}
	
	/**
	 * The supplier reads the tags field whenever the layer asks for features, so tags applied
	 * later are seen. Only cross references that have a coordinate become features.
	 */
	@Override
	public GeoVectorLayer toLayer() throws IOException, JSONException, DataSource.MissingDataException
	{
		if(tags.isEmpty())
			throw new DataSource.MissingDataException("No cross references to show in a map layer.");

		return new GeoVectorLayer(this, () -> tags.values().stream().
			filter(tag -> tag instanceof CrossReference).map(tag -> (CrossReference)tag).
			filter(ref -> ref.coord != null).
			map(ref -> new Feature(ref.word, ref.coord)));
	}
	
	private transient DataLayout layout = null;
	@Override
	public final void layout(DataLayout layout)
	{
		this.layout = layout;
	}
	@Override
	public DataLayout layout()
	{
		// Reached when no layout has been set; the suggested layout is then kept for later calls.
		if(layout == null)
			layout = createSuggestedLayout(); // From HTML and similar always fall back on its own layout
		
		return layout;
	}
	@Override
	public List<Class<? extends RecordPosition>> recordpositions()
	{
		return List.of(RecordPosition.Document.class, //Full raw text of HTML
				RecordPosition.TextSection.class,     //Main body of the article
				RecordPosition.Property.class);       //Infobox table members
	}
	
	@Override
	public Citation cite()
	{
		if(wikipediaCite == null)
			wikipediaCite = Citation.lookup("Wikipedia");
		return wikipediaCite;
	}	
	
	/**
	 * Flattens the fields of every suggested layout into one layout.
	 */
	private DataLayout createSuggestedLayout()
	{
		return new DataLayout(DataLayoutSuggestor.analyze(this, null).
			stream().map(l -> l.fields).flatMap(l -> l.stream()).toList());
	}

	/**
	 * Returns the text, calling load() first if it is not yet held.
	 */
	@Override
	public String text() throws IOException
	{
		load();
		return html;
	}

	@Override
	public List<String> pages() throws IOException
	{
		// The whole text is treated as a single page.
		return List.of(text());
	}

	@Override
	public Stream<String> tokens() throws IOException
	{
		return ParseUtilities.parseWords(text());
	}
}
