package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.type.Text;
import org.cymetix.manager.util.view.HTMLViewer;

public class TextViewer extends DataSourceViewerComponent<Text> {

	public TextViewer(Text datasource) {
		
		setDataSource(datasource);
		
		setLayout(new BorderLayout());
		

		HTMLViewer jTextViewer = new HTMLViewer(); // No scrolling, need to scroll viewport instead.
		jTextViewer.setControlsVisible(false);
		try {
			// Each newline gains a following <p>, e.g. "a\nb" becomes "a\n<p>b", so line breaks
			// survive HTML rendering.
			jTextViewer.setText(datasource.text().replace("\n", "\n<p>"));
		} catch(Exception ex) {
			jTextViewer.setText("Problem loading text...");
			ex.printStackTrace();
		}
		
		jTextViewer.addHyperlinkListener(e -> {
			if(e.getEventType() == HyperlinkEvent.EventType.ENTERED) { 
				// The cursor is set on the whole application root pane, so it has to be reset on
				// EXITED below.
				ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if(e.getDescription().startsWith("rrmap://")) {
					Tag tag = datasource.tags().get(e.getDescription().substring("rrmap://".length()));
					if(tag instanceof CrossReference ref) {
						if(ref.object == null) { // Sub record cross-reference. 
							// Without a citation the tooltip names the word; otherwise it shows
							// the citation's name.
							jTextViewer.setToolTipText(ref.cite == null ? "Go to " + ref.word + " in the map..." : ref.cite.name);
						} else {
							jTextViewer.setToolTipText("Go to the " + ref.object.type().shortName().toLowerCase() + " named " + ref.word + " in the map...");
						}
					}
				}
			}
			if(e.getEventType() == HyperlinkEvent.EventType.EXITED) {
				ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				// Clearing the tooltip keeps an old link's text from showing over plain text.
				jTextViewer.setToolTipText("");
			}
			if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				System.out.println("Clicked on " + e.getDescription());
				if(e.getDescription().startsWith("rrmap://")) {
					Tag tag = datasource.tags().get(e.getDescription().substring("rrmap://".length()));
					if(tag instanceof CrossReference ref) {
						System.out.println("Tag is a cross reference with location " + ref.coord);
						// The display position is taken from the application frame at click time
						// rather than passed in.
						DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
						dp.addAction(new DisplayPositionAction(ref.coord)); 
					}
				}
			}
		});
		
		JScrollPane jScrollPane = new JScrollPane(jTextViewer);
		add(jScrollPane, BorderLayout.CENTER);
		
		// When loading the page content, reset the vertical scroll to the beginning..
	    SwingUtilities.invokeLater(() -> jScrollPane.getViewport().setViewPosition(new Point(0,0)));

	}
	
	

}
