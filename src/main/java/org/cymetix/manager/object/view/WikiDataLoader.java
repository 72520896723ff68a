/*
 * A background thread that fetches one object's English Wikipedia article, pulls out the first
 * usable paragraph and a large infobox or body image, and posts the result to the event thread as
 * a WikiDataUpdater. A pass makes up to three attempts, and retries only after an exception of one
 * of the listed kinds. The page is parsed with plain string searches, and the text is cleaned by
 * calling back into PhotoSidebar.
 */
package org.cymetix.manager.object.view;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.IOUtilities;

class WikiDataLoader extends Thread {

	final RRObject object;
	final PhotoSidebar sidebar;

	WikiDataLoader(final PhotoSidebar sidebar, final RRObject object) {
		this.object = object;
		this.sidebar = sidebar;
	}

	@Override
	public void run() {
		// icon and summaryText live outside the loop, so a summary found before a failed attempt
		// is kept, and the paragraph search does not run again while it is non-empty.
		boolean tryAgain = true;
		int tryAttempts = 0;
		ImageIcon icon = null;
		String summaryText = "";
		while (tryAgain && tryAttempts < 3) {
			String wikiName;
			URL pageURL;
			String pageHTML;
			URL imageURL;
			try {
				tryAttempts++;

				// Get the Wikipedia Name
				wikiName = sidebar.getBestWikiName(object.name());
				pageURL = new URL("http://en.wikipedia.org/wiki/" + wikiName);

				// Read from the URL
				pageHTML = IOUtilities.loadURLAsString(pageURL);
				if (pageHTML.length() > 300) {
					tryAgain = false;
				}

				// Get summary text
				int infoboxIndex1 = pageHTML.indexOf("<table class=\"infobox");
				int infoboxIndex2 = pageHTML.indexOf("</table>", infoboxIndex1 + 5);
				int infoboxTest = pageHTML.indexOf("<table", infoboxIndex1 + 5);
				// Handles one nested table: if another "<table" opens before the first "</table>",
				// the end moves to the next "</table>".
				if (infoboxTest > 0 && infoboxTest < infoboxIndex2) {
					infoboxIndex2 = pageHTML.indexOf("</table>", infoboxIndex2 + 1);
				}
				if (infoboxIndex1 < 0 || infoboxIndex2 < 0) {
					// Without an infobox, both the summary search and the image search start at
					// "<body".
					infoboxIndex1 = infoboxIndex2 = pageHTML.indexOf("<body");
				}
				int summarySearchIndex = infoboxIndex2;
				int summaryIndex01;
				int summaryIndex02;
				while (summaryText.length() == 0 && summarySearchIndex > 0) {
					summaryIndex01 = pageHTML.indexOf("<p>", summarySearchIndex);
					if (summaryIndex01 < 0) {
						break;
					}
					summaryIndex02 = pageHTML.indexOf("</p>", summaryIndex01 + 1);
					if (summaryIndex01 > 0 && summaryIndex02 > 0) {
						summaryText = pageHTML.substring(summaryIndex01 + 3, summaryIndex02).trim();
						summaryText = sidebar.cleanUpWikiText(summaryText, object.name().getReferenceSpelling());
					}
					// A paragraph that begins with coordinates is cut to start at the object's
					// name, or emptied so the loop tries the next paragraph.
					if (summaryText.startsWith("Coordinate")) {
						int foundNameIndex = summaryText.indexOf(object.name().toString());
						if (foundNameIndex < 0) {
							summaryText = "";
						} else {
							summaryText = summaryText.substring(foundNameIndex);
						}
					}
					// Continue searching after the end of this paragraph
					summarySearchIndex = summaryIndex02;
				}

				// Get sidebar image
				int imageIndex01 = -1;
				int imageIndex02;
				int imageIndex02a;
				int imageIndex03;
				int imageIndex03a;
				int imageWidth;
				boolean isImageAcceptible;
				String imageFilename;
				imageURL = null;
				int imageSearchIndex = infoboxIndex1;
				// Searches for images from the infobox start; a start index of 20 or less,
				// including -1 when "<body" is not found, skips the search.
				while (imageURL == null && imageSearchIndex > 20) {
					try {
						imageIndex01 = pageHTML.indexOf("<img", imageSearchIndex);
						if (imageIndex01 != -1) {
							imageIndex02 = pageHTML.indexOf("width=", imageIndex01 + 1);
							imageIndex02a = pageHTML.indexOf(34, imageIndex02 + 7);
							imageIndex03 = pageHTML.indexOf("src=", imageIndex01 + 1);
							imageIndex03a = pageHTML.indexOf(34, imageIndex03 + 6);
							// The width counts only if "width=" appears before the src quote plus
							// 100 characters. The value is read after the 7 characters of width="
							// up to the next double quote; the src value is read after src=" in
							// the same way.
							imageWidth = (imageIndex02 > 0 && imageIndex02 < imageIndex03a + 100) ? Integer.parseInt(pageHTML.substring(imageIndex02 + 7, imageIndex02a)) : 0;
							imageFilename = pageHTML.substring(imageIndex03 + 5, imageIndex03a).trim();
							isImageAcceptible = imageWidth > 100 && imageFilename.contains("/wikipedia/commons");
							if (isImageAcceptible) {
								// The src value has no scheme, so "http:" is prepended to form an
								// absolute URL.
								imageURL = new URL("http:" + imageFilename);
							} else {
								imageSearchIndex = imageIndex01 + 10;
							}
						} else {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse failure for this tag advances the search by 10 characters and
						// tries the next "<img".
						imageSearchIndex += 10;
					}
				}

				// Get and scale the image
				if (imageURL != null) {
					BufferedImage image = IOUtilities.loadURLAsImage(imageURL);
					// A width of 290 matches the photo cap in PhotoSidebar, and -1 keeps the
					// aspect ratio.
					icon = new ImageIcon(image.getScaledInstance(290, -1, Image.SCALE_FAST));
				}

			} catch (Exception e) {
				// Only unknown-host, image-I/O, HTTP 400 or "no protocol:" failures lead to
				// another attempt; any other exception ends the loop on the next check.
				tryAgain = e instanceof UnknownHostException || e instanceof javax.imageio.IIOException
						|| e.toString().contains("code: 400")
						|| e.toString().contains("no protocol:");
				continue;
			}
			break;
		}
		// Runs even after failure, so the updater always gets a result, which may have a null icon
		// and an empty summary.
		SwingUtilities.invokeLater(new WikiDataUpdater(sidebar, object, icon, summaryText));
	}

}
