/*
 * Builds a scrollable column of HTML labels from a DOI article's metadata: bold title, DOI label,
 * author, date and abstract, each added only when its optional value is present. The panel's
 * preferred width is fixed so that long labels wrap.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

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
            // Fixed preferred width; the height grows with the content, reached through the scroll pane.
            // Each HTML label is wrapped at that width first, so its preferred height counts all of
            // its lines.
            JPanel jViewer = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    // Sets each HTML label's view to width 290 before measuring, so its preferred
                    // height counts its wrapped lines; the panel reports at least 800 pixels of
                    // height even for short content.
                    for (Component c : getComponents())
                        if (c instanceof JLabel l && l.getClientProperty(BasicHTML.propertyKey) instanceof View v)
                            v.setSize(290, 0);
                    return new Dimension(290, Math.max(800, getLayout().preferredLayoutSize(this).height));
                }
            };
            
            jViewer.setLayout(new BoxLayout(jViewer, BoxLayout.Y_AXIS));
            
            // Vertical struts of 6, 6, 12 and 20 pixels separate the title, DOI, author block and
            // abstract.
            jViewer.add(Box.createVerticalStrut(6));
            // Text starting with "<html>" is rendered by Swing as HTML, which gives the label the
            // BasicHTML view that getPreferredSize resizes.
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
            // Any failure while building replaces the whole view with this message; labels already
            // added to jViewer are not shown, because jViewer is never added.
            add(new JLabel("Problem loading file..."), BorderLayout.CENTER);
        }
    }

}
