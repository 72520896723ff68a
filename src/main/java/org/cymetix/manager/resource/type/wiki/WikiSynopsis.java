package org.cymetix.manager.resource.type.wiki;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.imageio.IIOException;
import javax.swing.ImageIcon;

import org.json.JSONException;
import org.json.JSONObject;
import org.openide.util.Exceptions;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.LocalCache;

/**
 * Obtain Wikipedia synopsis data for the given object.
 * If link or summary is null, then we were unable to find data for the object.
 */
public class WikiSynopsis
{
	private static final boolean USE_CACHE = true;
	
	public URL link = null;
	public URL image = null;
	public String summary = null;
	
	/**
	 * transient: left out of Java serialization.
	 */
	public transient RRObject object;
	
	public WikiSynopsis(RRObject object)
	{
		this(object, null, USE_CACHE);
	}

	public WikiSynopsis(RRObject object, ActionListener networkOperationComplete, boolean useCache)
	{
		this.object = object;
		
		if(useCache)
		{
			// use cache file
			try
			{
				// The cache is keyed by reference spelling. The default "{}" has length 0, which
				// counts as a miss and leads to a network fetch.
				JSONObject json = new JSONObject(LocalCache.getCachedString(LocalCache.getWikiCache(), object.name().getReferenceSpelling(), "{}"));
				if(json.length() > 0)
				{
					// Null values are never written, because putOpt skips them. An absent key
					// therefore means null.
					link = json.has("link")? new URL(json.getString("link")) : null; // some cache entries have json keys base link equal to null, some dont have "link"
					image = json.has("image")? new URL(json.getString("image")) : null;
					// A missing summary throws a JSONException. It is logged, and control falls
					// through to the network fetch.
					summary = json.getString("summary");
					
					if(summary.endsWith("may refer to:"))
					{
						summary = null;
					}
					
					// A cache hit neither notifies the listener nor rewrites the cache.
					return;
				}
			} catch (JSONException | MalformedURLException ex)
			{
				Exceptions.printStackTrace(ex);
			}
		}
		
		boolean tryAgain = true;
		int tryAttempts = 0;
		ImageIcon icon = null;
		String summaryText = "";
		// At most 3 attempts.
		while((tryAgain) && (tryAttempts < 3))
		{		
			try
			{
				tryAttempts++;

				// Load page html.
				String wikiName = getBestWikiName(object.name());
				URL pageURL = new URL("https://en.wikipedia.org/wiki/" + wikiName);
				String pageHTML = IOUtilities.loadURLAsString(pageURL);
				
				if(pageHTML.length() > 300)
				{
					tryAgain = false;
				}
				
				link = pageURL;
				image = extractImage(pageHTML);
				summary = extractSummary(pageHTML);
				
				if(networkOperationComplete != null)
				{
					networkOperationComplete.actionPerformed(new ActionEvent(this, 0, "Pulled wiki synopsis from fresh network call."));
				}
			}
			catch(Exception e)
			{
				// Retry only for selected exceptions.
				tryAgain = (e instanceof UnknownHostException)
							|| (e instanceof IIOException)
							|| (e.toString().contains("code: 400"))
							|| (e.toString().contains("no protocol:"));
				continue;
			}
			break;
		}
		
		// If every field is null, "{}" is stored. That reads back as a miss, so the next
		// construction goes to the network again.
		try
		{
			// Store to cache, whether cache was used or not. Data may have been refreshed.
			JSONObject json = new JSONObject();
			json.putOpt("link", (link == null)? null : link.toString());
			json.putOpt("image", (image == null)? null : image.toString());
			json.putOpt("summary", summary);

			LocalCache.putCachedString(LocalCache.getWikiCache(), object.name().getReferenceSpelling(), json.toString());
		}
		catch(Exception ex)
		{
			Exceptions.printStackTrace(ex);
		}
	}
	
	private URL extractImage(String pageHTML)
	{
		// Find the Wikipedia "infobox" for the object.
		URL imageURL = null;
		int imageSearchIndex = findInfoBox(pageHTML);
		
		// Keeps scanning images until one passes the filter or no "<img" remains. A start index of
		// 20 or less ends the search without a result.
		while((imageURL == null) && (imageSearchIndex > 20))
		{
			try
			{
				// Find an image that fits Wikipedia's standards for an object's image.
				int imageIndex01 = pageHTML.indexOf("<img", imageSearchIndex);
				if(imageIndex01 != -1)
				{
					int imageIndex02 = pageHTML.indexOf("width=", imageIndex01 + 1);
					// Skips the quote after width=. For width="220", the text from index + 7 up to
					// the next quote is "220".
					int imageIndex02a = pageHTML.indexOf((char) 34, imageIndex02 + 7);
					int imageIndex03 = pageHTML.indexOf("src=", imageIndex01 + 1);
					int imageIndex03a = pageHTML.indexOf((char) 34, imageIndex03 + 6);
					// The width counts only when "width=" lies within 100 characters past the end
					// of src. Otherwise the width is 0, and the image is rejected.
					int imageWidth = (imageIndex02 > 0) && (imageIndex02 < imageIndex03a + 100)
										? Integer.parseInt(pageHTML.substring(imageIndex02 + 7, imageIndex02a))
										: 0;
					String imageFilename = pageHTML.substring(imageIndex03 + 5, imageIndex03a).trim();
					// The image must be wider than 100 pixels and come from the commons path.
					boolean isImageAcceptible = (imageWidth > 100) && imageFilename.contains("/wikipedia/commons");

					if(isImageAcceptible)
					{
						// Wikipedia doesn't specify a protocol. Tell java to use https, just this time.
						imageURL = new URL("https:" + imageFilename);
					}
					else
					{
						// Resume search at the end of the img snippet.
						imageSearchIndex = imageIndex01 + 10;
					}
				}
				else
				{
					break; // No more image tags found.
				}
			}
			catch(Exception e)
			{
				// For any error, continue searching.
				e.printStackTrace();
				// Skips ahead on parse errors so the loop keeps moving.
				imageSearchIndex += 10;
			}		
		}

		return imageURL;
	}

	private String extractSummary(String pageHTML)
	{
		int infoBoxEnd = findInfoBoxEnd(pageHTML);
		int summarySearchIndex = infoBoxEnd;
		String summaryText = "";

		int safetyCheckOfCycles = 0;

		// Reads at most 20 paragraphs, which bounds the work on unusual pages.
		while((summaryText.length() == 0) && (summarySearchIndex > 0) && (safetyCheckOfCycles < 20))
		{
			// Find a summary entry that isn't related to a coordinate tool. State attempts so we can bail. Pathological pages can toss this into an infinite loop.
			safetyCheckOfCycles++;
			
			// Find an html paragraph. It may contain coordinate information, which should be a different paragraph if not next paragraph.
			// That should exclude html structures that aren't really paragraphs, but wikipedia uses <p> a lot so some won't be.
			int summaryIndex01 = pageHTML.indexOf("<p>", summarySearchIndex);
			int summaryIndex02 = pageHTML.indexOf("</p>", summaryIndex01 + 1);

			if((summaryIndex01 >= 0) && (summaryIndex02 > 0))
			{
				// Extract the paragraph cdata.
				summaryText = pageHTML.substring(summaryIndex01 + 3, summaryIndex02).trim();
				summaryText = cleanUpWikiText(summaryText, object.name().getReferenceSpelling());
			}

			// A paragraph that starts with coordinates is trimmed to begin at the object's name.
			// If the name is not in it, the paragraph is dropped.
			if(summaryText.startsWith("Coordinate"))
			{
				int foundNameIndex = summaryText.indexOf(object.name().toString());
				if(foundNameIndex < 0)
				{
					summaryText = "";
				}
				else
				{
					summaryText = summaryText.substring(foundNameIndex);
				}
			}

			if(summaryIndex01 < 0) // (valid, but) no more paragraphs found.
			{
				// When no paragraph follows the infobox, searching restarts at <body>. If there is
				// no <body> tag, the -1 ends the loop.
				summarySearchIndex = pageHTML.indexOf("<body>"); // start search from beginning of page
			}
			else // start search past this paragraph
			{
				summarySearchIndex = summaryIndex02 + 1;
			}
		}

		// A disambiguation page gives no summary.
		if(summaryText.endsWith("may refer to:"))
		{
			summaryText = null;
		}

		return summaryText;
	}
	
	/**
	 * Manual setting of the URL for an image, by a higher level mechanism.
	 * This only applies to the cache file.
	 * @param object The object whose image you are setting.
	 * @param url Image URL
	 */
	public static void image(RRObject object, URL url)
	{
		try
		{
			JSONObject json = new JSONObject(LocalCache.getCachedString(LocalCache.getWikiCache(), object.name().getReferenceSpelling(), "{}"));
			json.put("image", url.toString());
			LocalCache.putCachedString(LocalCache.getWikiCache(), object.name().getReferenceSpelling(), json.toString());
		}
		catch(Exception ex)
		{
			Exceptions.printStackTrace(ex);
		}
	}

	/**
	 * Finds location of Wikipedia infobox table.
	 * If no infobox table exists, return index of <body> tag.
	 */
	private int findInfoBox(String pageHTML)
	{
		int infoboxIndex1 = pageHTML.indexOf("<table class=\"infobox");
		int infoboxIndex2 = pageHTML.indexOf("</table>", infoboxIndex1 + 5);
		int infoboxTest = pageHTML.indexOf("<table", infoboxIndex1 + 5);
		if((infoboxTest > 0) && (infoboxTest < infoboxIndex2)) // pulled an extra, possibly nested table
		{
			infoboxIndex2 = pageHTML.indexOf("</table>", infoboxIndex2 + 1); // start looking past nested table
		}

		if((infoboxIndex1 < 0) || (infoboxIndex2 < 0))
		{
			infoboxIndex1 = infoboxIndex2 = pageHTML.indexOf("<body"); // re-point infobox bounds to start of body, need for error tolerance, might pull image tag out of thin air
		}

		return infoboxIndex1;
	}
	
	private int findInfoBoxEnd(String pageHTML)
	{
		int infoboxIndex1 = pageHTML.indexOf("<table class=\"infobox");
		int infoboxIndex2 = pageHTML.indexOf("</table>", infoboxIndex1 + 5);
		int infoboxTest = pageHTML.indexOf("<table", infoboxIndex1 + 5);
		if((infoboxTest > 0) && (infoboxTest < infoboxIndex2)) // pulled an extra, possibly nested table
		{
			infoboxIndex2 = pageHTML.indexOf("</table>", infoboxIndex2 + 1); // start looking past nested table
		}

		if((infoboxIndex1 < 0) || (infoboxIndex2 < 0))
		{
			// Without an infobox, both bounds point at "<body", so image and summary searches
			// start there.
			infoboxIndex1 = infoboxIndex2 = pageHTML.indexOf("<body"); // re-point infobox bounds to start of body, need for error tolerance, might pull image tag out of thin air
		}

		return infoboxIndex2;
	}
	
	/**
	 * Takes a name and puts out a best guess for a Wikipedia page.
	 * @param n A name. ideally one which came from wiki in the first place.
	 * @return A Wikiname to use in a "https://en.wikipedia.org/wiki/" path.
	 */
	private String getBestWikiName(Name n)
	{
		// find latest wikiName we can tease out of Name.
		String wikiName = n.getReferenceSpelling();
		// If there are several Wikipedia catalog spellings, the last one wins.
		for(String s : n.getOtherSpellingsByCatalog(Citation.lookup("Wikipedia")))
		{
			wikiName = s;
		}

		// For example, "Alpha Centauri" becomes "Alpha_Centauri".
		wikiName = wikiName.replace(" ", "_");
		return wikiName;
	}

	/**
	 * Clean up Wikipedia HTML text.
	 */
	private String cleanUpWikiText(String text, String objectName)
	{
		// Clean up miscellaneous tags, citations, etc. Anything that uses angle brackets is stuff we dont want.
		int safetyCounter = 0;

		// Decode encoded square brackets so the citation removal below finds them.
		text = text.replace("&#91;", "[").replace("&#93;", "]");

		// safetyCounter is shared by all three loops, so together they make at most 200 removals.
		for(; safetyCounter < 200; safetyCounter++)
		{
			int openIndex = text.indexOf((char) 60);
			if(openIndex < 0)
			{
				break;
			}
			int closeIndex = text.indexOf((char) 62, openIndex);
			if(closeIndex < 0)
			{
				break;
			}

			if(openIndex == 0)
			{
				// cdata starts with tag
				text = text.substring(closeIndex + 1);
			}
			else if(closeIndex == text.length())
			{
				// cdata ends with tag. Shouldn't happen, but should handle it for completeness.
				text = text.substring(0, openIndex);
			}
			else
			{
				// cdata in middle of tags
				text = text.substring(0, openIndex) + text.substring(closeIndex + 1);
			}
		}
		text = text.replace("(listen)", ""); // extract/remove flat text instead of interpolating. Don't try to parse out remaining bracket context.
		
		// Remove citations.
		for(; safetyCounter < 200; safetyCounter++)
		{
			// Removes bracketed citation markers such as "[1]".
			int openIndex = text.indexOf((char) 91);
			if(openIndex < 0)
			{
				break;
			}
			int closeIndex = text.indexOf((char) 93, openIndex);
			if(closeIndex < 0)
			{
				break;
			}

			if(openIndex == 0)
			{
				// cdata starts with tag
				text = text.substring(closeIndex + 1);
			}
			else if(closeIndex == text.length())
			{
				// cdata ends with tag. Shouldn't happen, but should handle it for completeness.
				text = text.substring(0, openIndex);
			}
			else
			{
				// cdata in middle of tags
				text = text.substring(0, openIndex) + text.substring(closeIndex + 1);
			}
		}

		// Remove parenthetical info, but only if it's close to the beginning of the string.
		for(; safetyCounter < 200; safetyCounter++)
		{
			int openIndex = text.indexOf(40);
			// A parenthesis is removed only if it opens within twice the name's length. For
			// "Mars", only a '(' at index 8 or earlier qualifies.
			if((openIndex < 0) || (openIndex > objectName.length() * 2))
			{
				break;
			}
			int closeIndex = text.indexOf(41, openIndex);
			if(closeIndex < 0)
			{
				break;
			}

			if(openIndex == 0)
			{
				// cdata starts with tag
				text = text.substring(closeIndex + 1);
			}
			else if(closeIndex == text.length())
			{
				// cdata ends with tag. Shouldn't happen, but should handle it for completeness.
				text = text.substring(0, openIndex);
			}
			else
			{
				// cdata in middle of tags
				text = text.substring(0, openIndex) + text.substring(closeIndex + 1);
			}
		}

		// A single pass: three spaces in a row still leave two.
		text = text.replace("  ", " ");

		return text;
	}
}
