/*
 * Wraps the util HTMLViewer around an HTML data source, showing its navigation controls but hiding
 * its status bar.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;

import javax.swing.event.HyperlinkEvent;

import org.cymetix.manager.resource.type.HTML;

/**
 * Displays an HTML page.
 *
 */
public class HTMLViewer extends DataSourceViewerComponent<HTML>{

    public HTMLViewer(HTML datasource)
    {
        super();
        
        setDataSource(datasource);
                
        setLayout(new BorderLayout());       
                               
        var jHTMLViewer = new org.cymetix.manager.util.view.HTMLViewer(datasource);
        jHTMLViewer.setControlsVisible(true);
        jHTMLViewer.setStatusBarVisible(false);
        jHTMLViewer.addHyperlinkListener(e -> {

            // The listener only prints the description of an activated link to standard output.
            if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                System.out.println("Clicked on "+e.getDescription());
        });

        add(jHTMLViewer, BorderLayout.CENTER);
    }
                
}
