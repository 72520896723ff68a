package org.cymetix.manager.resource.type.wiki;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;

/**
 * Parse a Wikipedia category page. Returns a list of all the dereferenced values.
 */
public class WikiListPage
{
	private URL url = null;
	private String html = null;
	private String nameOfTableColumnThatHasObjects = null; // For most pages, the list of objects is NOT in a table.
	/**
	 * Looked up once when the class loads and shared by every instance. It tags href spellings as
	 * Wikipedia catalog codes.
	 */
	private static Citation wikipediaCite = Citation.lookup("Wikipedia");

	/**
	 * Wrapper for the url.
	 * @param url A valid URL that's a category page.
	 * @throws IOException
	 */
	public WikiListPage(URL url) throws IOException
	{
		this.url = url;
		// The page is downloaded here, so constructing an instance does network I/O, and an
		// IOException means no instance exists. All parsing afterwards only searches this string.
		this.html = IOUtilities.loadURLAsString(url);
	}
	
	/**
	 * Wrapper for the url plus specifier for the table name that holds our objects.
	 */
	public WikiListPage(URL url, String columnNameWithObjectNames) throws IOException
	{
		this.url = url;
		this.html = IOUtilities.loadURLAsString(url);
		this.nameOfTableColumnThatHasObjects = columnNameWithObjectNames;
	}

	/**
	 * Returns the URL initially specified.
	 */
	public URL getURL()
	{
		return url;
	}

	/**
	 * Parse a Wikipedia category page.
	 * This will be error-tolerant; improbable errors will simply make a page's results be incomplete.
	 */
	public List<Name> parseNames()
	{
		ArrayList<Name> names = new ArrayList<>(100);
		
		// Both passes append to the same list, which never removes duplicates. A link that appears
		// in both a list item and a table cell is added twice.
		if(nameOfTableColumnThatHasObjects == null)
		{
			// Try multiple parses.
			this.parse(names, "li", null, 0);
			this.parse(names, "td", null, 0);
		}
		else
		{
			// Gets -1 when no header matches. The row parse then skips column stepping and takes
			// the first link in each row.
			int i_column = this.getColumnIndexForColumnName(nameOfTableColumnThatHasObjects);
			this.parse(names, "tr", "td", i_column);			
		}
		
		return names;
	}
	
	/**
	 * Workhorse of parsing.
	 * If columnTag and columnIndex are valid, we're parsing a table. 
	 */
	private void parse(ArrayList<Name> names, String rowTag, String columnTag, int columnIndex)
	{
		try
		{
			int i_row = 0;

			// Remove most of the junk at the front of the page, that can confuse the parser.
			i_row = html.indexOf("<table id=\"toc\" class=\"toc\">");
			// Order of start anchors: table of contents, then the category members block, then the
			// first wikitable. If none is found, scanning starts at the top of the page.
			if(i_row == -1)
			{
				i_row = html.indexOf("div id=\"mw-pages\"");
			}
			if(i_row == -1)
			{
				i_row = html.indexOf("<table class=\"wikitable");
			}
			if(i_row == -1)
			{
				i_row = 0;
			}

			// Remove junk at the tail end of the page.
			int i_pagefooter = html.indexOf("<div class=\"printfooter\">");
			if(i_pagefooter == -1)
			{
				// Without a print footer the scan may run to the end of the page.
				i_pagefooter = html.length();
			}

			while(true)
			{
				// Find the next tag. If that's the pagefooter, we're done.
				i_row = html.indexOf("<" + rowTag, i_row);
				int i_row_close = html.indexOf("</" + rowTag + ">", i_row);
				// Moves the close index past the close tag, so it becomes the exclusive end of the
				// row. For "</li>" that adds 5.
				if(i_row_close >= 0) { i_row_close += ("</" + rowTag + ">").length(); }
				// A missing open tag, a missing close tag, or an open tag at or past the footer
				// ends this pass.
				if((i_row < 0) || (i_row_close < 0) || (i_row >= i_pagefooter)) { break; }

				int i = i_row;
				if((columnTag != null) && (columnIndex >= 0))
				{
					// Runs columnIndex + 1 searches and lands on that column's cell. With
					// columnIndex 2, the third "<td" after the row start is found. Starting each
					// search at i + 1 keeps it from re-finding the same tag.
					for(int i_column = 0; i_column <= columnIndex; i_column++)
					{
						i = html.indexOf("<" + columnTag, i + 1);
					}
				}
				
				// Only the first link that lies entirely between i and the row end counts.
				// "/wiki/" is stripped so the href spelling is the bare page name.
				new Tag("a").findNext(html, i, i_row_close)
						.ifPresent(t-> // Do nothing if there's no (valid) link here.
							createNameCandidate(t.attribute("href").replace("/wiki/",""), t.attribute("title"), t.cdata())
								.ifPresent(n-> names.add(n))); // Don't add invalids to the list.
				// i_row_close already points past the close tag, so the next search begins after
				// this row.
				i_row = i_row_close + 1; // Resume immediately past the last </li> (or whatever tag) we encountered.
			}
		}
		catch(Exception e)
		{
			// Any exception ends this pass quietly. Names already added stay in the list.
			return;
		}
	}
	
	/**
	 * Workhorse of parsing.
	 */
	private void parse(ArrayList<Name> names, String rowStart, String hrefStart, String titleStart, String titleEnd, String cdataStart, String cdataEnd)
	{
		int rowIndex = 0;
		int hrefIndex = 0;
		int titleStartIndex = 0;
		int titleEndIndex = 0;
		int cdataStartIndex = 0;
		int cdataEndIndex = 0;

		try
		{
			int footerIndex = html.indexOf("<div class=\"printfooter\">");

			// Skip the table of contents, for speed, avoid unintentional hits on the TOC,
			// and because we know it wont have the table entries we're interested in.
			rowIndex = html.indexOf("<table id=\"toc\" class=\"toc\">");
			while(true)
			{
				rowIndex = html.indexOf(rowStart, rowIndex + 4);
				if((rowIndex <= 0) || (rowIndex >= footerIndex)) { break; }
				hrefIndex = html.indexOf(hrefStart, rowIndex); if(hrefIndex <= 0) { break; }
				if(hrefIndex > rowIndex + 15) { continue; }
				String href = html.substring(hrefIndex + hrefStart.length() - 0, html.indexOf((char) 34, hrefIndex + hrefStart.length() + 2));
				
				titleStartIndex = html.indexOf(titleStart, hrefIndex); if(titleStartIndex <= 0) { break; }
				titleEndIndex = html.indexOf(titleEnd, titleStartIndex); if(titleEndIndex <= 0) { break; }
				String title = html.substring(titleStartIndex + titleStart.length() + 1, titleEndIndex);
				
				cdataStartIndex = html.indexOf(cdataStart, hrefIndex); if(cdataStartIndex <= 0) { break; }
				cdataEndIndex = html.indexOf(cdataEnd, cdataStartIndex); if(cdataEndIndex <= 0) { break; }
				String cdata = html.substring(cdataStartIndex + cdataStart.length() + 0, cdataEndIndex);

				if(titleStartIndex > cdataStartIndex)
				{
					title = null; // title was after the cdata, no revealing spelling.
				}

				createNameCandidate(href, title, cdata)
					.ifPresent(n-> names.add(n));
			}
		}
		catch(Exception e)
		{
			return;
		}
	}
	
	/**
	 * Returns a name, or empty if invalid input, or if this is just a category (of categories, etc.).
	 */
	private Optional<Name> createNameCandidate(String href, String title, String cdata)
	{
		try
		{
			String referenceName = cdata;
			// The link text becomes the reference spelling. The title and href are added only as
			// other spellings.
			Optional<Name> name = new WikiText(referenceName).toName();
			
			if(!name.isPresent())
			{
				return name;
			}
			else if((title != null) && (title.length() > 0) && !title.equals(name.get().getReferenceSpelling()))
			{
				name.get().addOtherSpelling(title, Name.DisplayRule.Always);
			}
			if((href != null) && (href.length() > 0) && !href.equals(name.get().getReferenceSpelling()))
			{
				name.get().addOtherSpelling(href, new Name.DisplayRule.CatalogCode(wikipediaCite));
			}
			
			// Checked after the spellings are added, so the category test sees the complete name.
			if(WikiCategory.isWikiCategory(name.get()))
			{
				return Optional.empty(); // category of categories, not an object
			}
			else
			{
				return name;
			}
		}
		catch(Exception e)
		{
			// Bad candidates are logged and dropped, so one link never aborts the pass.
			System.out.println("Name: [" + cdata + "] invalid");
			return Optional.empty();
		}
	}
	
	
	/**
	 * A node in the tag->cdata->tag html subset of xml.
	 */
	private class Tag
	{
		String tagText = "a"; // "a" for http link, etc.
		String htmlSnippet = "";
		
		public Tag(String tagText)
		{
			this.tagText = tagText;
		}
		
		/**
		 * Find the next occurrence of the given tag type within the start/end index range.
		 */
		public Optional<Tag> findNext(String html, int startindex, int endindex)
		{
			int i_start = html.indexOf("<" + tagText, startindex);
			int i_close = html.indexOf("</" + tagText + ">", i_start) + ("</" + tagText + ">").length();

			// The whole link, from "<a" through "</a>", must end at or before endindex.
			if((i_start < 0) || (i_close < 0) || (i_start > endindex) || (i_close > endindex))
			{
				return Optional.empty();
			}
			
			// The snippet is stored on this Tag and this Tag is returned. Each call to findNext
			// replaces the previous result.
			this.htmlSnippet = html.substring(i_start, i_close);
			return Optional.of(this);
		}
		
		/**
		 * Get the text between <link ...> and </link>. Find a name encoded in the character data.
		 */
		public String cdata()
		{
			// Text between the first '>' and the next '<'. For <a href="/wiki/Mars"
			// title="Mars">Mars</a> this gives "Mars". With nested markup, only the text before
			// the first inner tag is returned.
			int start = htmlSnippet.indexOf('>') + 1;
			if(start < 0) { return ""; }

			int end = htmlSnippet.indexOf('<', start);
			if(end < 0) { return ""; }
			
			return htmlSnippet.substring(start, end);
		}
		
		/**
		 * Retrieve an attribute of the tag.
		 */
		public String attribute(String attr)
		{
			// Finds the first occurrence of the attribute name anywhere in the snippet. The value
			// is taken between the next pair of double quotes.
			int attrIndex = htmlSnippet.indexOf(attr); if(attrIndex < 0) { return ""; }
			int valueStart = htmlSnippet.indexOf('"', attrIndex) + 1; if(valueStart < 0) { return ""; }
			int valueEnd = htmlSnippet.indexOf('"', valueStart); if(valueEnd < 0) { return ""; }
			return htmlSnippet.substring(valueStart, valueEnd);
		}
	}
	
	/**
	 * Returns the column index of the given column name.
	 */
	private int getColumnIndexForColumnName(String columnName)
	{
		List<String> columns = this.getColumnNames();
		for(int i = 0; i < columns.size(); i++)
		{
			if(columns.get(i).equals(columnName))
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Get column names for the first table that appears on the page.
	 * Here we merely want the column names, not the table that they go with.
	 */
	private List<String> getColumnNames()
	{
		ArrayList<String> columnNames = new ArrayList<>();

		try
		{
			// Find the table.
			int i_table = 0;
			int i_table_close = html.length();
			
			// Skip the table of contents, for speed, avoid unintentional hits on the TOC,
			// and because we know it wont have the table entries we're interested in.
			i_table = html.indexOf("<table id=\"toc\" class=\"toc\">");
			// Needs the exact text class="wikitable" with its closing quote, so tables with extra
			// classes are not matched. When there is no table of contents, the -1 start is treated
			// as 0 and the search covers the whole page.
			i_table = html.indexOf("<table class=\"wikitable\"", i_table);
			
			// Note that we don't *require* that the table start match the page layout, because many pages
			// don't have a table of contents. So, you got some silly stuff to trip through.
			i_table_close = (i_table < 0) ? -1 : html.indexOf("</table", i_table);
			
			// Get the column headers out of the table.
			int i_th_close;
			for(int i = i_table; (i >= 0) && (i < i_table_close); i = i_th_close + 4) // resume past this header cell
			{ 
				// Exit if table is busted, or if we've run off the end of the page.
				if((i < 0) || (i >= html.length())) { break; }

				int i_th = html.indexOf("<th>", i);
				if(i_th >= 0) { i_th += "<th>".length(); }
				i_th_close = (i_th < 0) ? -1 : html.indexOf("</th>", i_th);
				// A header cell that begins after the table's end belongs to another table, so the
				// scan stops.
				if((i_th >= 0) && (i_th_close >= 0) && (i_th < i_table_close))
				{
					String columnName = html.substring(i_th, i_th_close);
					// Tabs and line breaks become spaces and runs of spaces are collapsed. For
					// example, "Name\n  of star" becomes "Name of star". A column name must equal
					// this cleaned text exactly, including any inner markup.
					columnName = columnName.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').replace("    ", " ").replace("   ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").trim();
					columnNames.add(columnName);
				}
				else
				{
					// No further header cell in this table.
					break;
				}
			} // end scan for header cell (<table> row)
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return columnNames;
	}


}
