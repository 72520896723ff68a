/*
 * Opens the citation creator for the given citation source, passing a callback that does nothing
 * with the created citation.
 */
package org.cymetix.manager.resource.editor.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.cymetix.manager.resource.collection.CitationSource;
import org.cymetix.manager.util.CitationCreator;

public class CreateCitation extends AbstractAction {

    /**
     * Each instance loads its icon from the classpath when it is constructed.
     */
    private final ImageIcon icon = new ImageIcon(getClass().getResource(
            "/org/cymetix/manager/palette/iconset3/021.png"));

    private CitationSource citeSource;

    public CreateCitation(CitationSource citeSource) {
        putValue(NAME, "CREATE CITATION");
        putValue(SMALL_ICON, icon);
        this.citeSource = citeSource;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        CitationCreator.open(null, citeSource, c -> { });
    }
}
