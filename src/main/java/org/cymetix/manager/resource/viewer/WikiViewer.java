/*
 * Shows a wiki page by loading its view URL into an HTML viewer with navigation controls and no
 * status bar. Activated hyperlinks are only printed to standard output. If building the page
 * throws MalformedURLException, the exception is reported and this panel stays empty.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.net.MalformedURLException;

import javax.swing.event.HyperlinkEvent;

import org.openide.util.Exceptions;
import org.cymetix.manager.resource.type.HTML;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.util.view.HTMLViewer;

public class WikiViewer extends DataSourceViewerComponent<WikiPage>
{
	public WikiViewer(WikiPage datasource)
	{
		super();
		setDataSource(datasource);
		setLayout(new BorderLayout());

		HTML adjustedpage;

		try
		{
			adjustedpage = new HTML(datasource.getViewURL());

			HTMLViewer jHTMLViewer = new HTMLViewer(adjustedpage);
			jHTMLViewer.setControlsVisible(true);
			jHTMLViewer.setStatusBarVisible(false);
			jHTMLViewer.addHyperlinkListener((e) ->
			{
				// Only activations are reported; hover enter and exit events are ignored.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					System.out.println("Clicked on " + e.getDescription());
				}
			});

			add(jHTMLViewer, BorderLayout.CENTER);
		} catch (MalformedURLException ex)
		{
			Exceptions.printStackTrace(ex);
		}
	}
}
