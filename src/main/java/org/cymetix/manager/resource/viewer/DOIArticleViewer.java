package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.cymetix.manager.resource.collection.DOIArticle;
import org.cymetix.manager.resource.collection.DOILabel;

/**
 * Displays the main metadata, abstract, and author of a DOI article.
 *
 */
public class DOIArticleViewer extends DataSourceViewerComponent<DOIArticle>{
            
    public DOIArticleViewer(DOIArticle datasource)
    {
        super();
        
        setDataSource(datasource);
                
        setLayout(new BorderLayout());
        try
        {
            JPanel jViewer = new JPanel();
            
            // Fixed preferred size. Content beyond it is reached through the scroll pane.
            jViewer.setPreferredSize(new Dimension(290,800));
            
            jViewer.setLayout(new BoxLayout(jViewer, BoxLayout.Y_AXIS));
            
            jViewer.add(Box.createVerticalStrut(6));
            // The "<html>" prefix makes the label render its text as HTML, which lets long values
            // wrap.
            datasource.doi().title().ifPresent(t -> jViewer.add(new JLabel("<html><body><b>"+t)));

            jViewer.add(Box.createVerticalStrut(6));
            jViewer.add(new DOILabel(datasource.doi()));

            jViewer.add(Box.createVerticalStrut(12));
            datasource.doi().author().ifPresent(t -> jViewer.add(new JLabel("<html><body>"+t)));
            datasource.doi().date().ifPresent(t -> jViewer.add(new JLabel("<html><body>"+t)));
            
            jViewer.add(Box.createVerticalStrut(20));
            datasource.doi().abstract1().ifPresent(t -> jViewer.add(new JLabel("<html><body>"+t)));
                                       
            JScrollPane jScrollPane = new JScrollPane(jViewer);
            add(jScrollPane, BorderLayout.CENTER);
        }
        catch(Exception ex)
        {
            // Any failure while reading the metadata replaces the whole view with this message.
            // Labels already added are discarded with jViewer.
            add(new JLabel("Problem loading file..."), BorderLayout.CENTER);
        }
    }

}
