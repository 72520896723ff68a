/*
 * Renders a Citation as an HTML label in a padded, transparent panel, with a hyperlink button
 * along the bottom edge. Every change goes through setCitation. It rebuilds the whole label text,
 * decides whether the button shows, and remembers the citation. The button's action reads that
 * remembered citation when it is clicked, not the one present when the button was made.
 */
package org.cymetix.manager.sidebar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.util.HyperlinkButton;

/**
 * Shows the details of one citation: its name, short cite, type, authors, editor, journal,
 * publication date and copyright, with a link that opens the citation's web address in the
 * external browser. With no citation the panel is blank.
 */
public class CitationDetailsViewer extends JPanel {

	private final JLabel jDetailsLabel = new JLabel();
	private final JButton jLinkButton;
	/**
	 * Read by openLink when the button is clicked, and null while nothing is shown.
	 */
	private Citation citation = null;

	public CitationDetailsViewer() {
		setLayout(new BorderLayout());
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

		jDetailsLabel.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
		jDetailsLabel.setVerticalAlignment(SwingConstants.TOP);
		add(jDetailsLabel, BorderLayout.CENTER);

		jLinkButton = new HyperlinkButton(new AbstractAction("Open the source's web page...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				openLink();
			}
		});
		add(jLinkButton, BorderLayout.PAGE_END);

		// Starts in the empty state, so the link button stays hidden until a citation with an
		// address arrives.
		setCitation(null);
	}

	public CitationDetailsViewer(Citation citation) {
		// this() builds the label and button first, because setCitation writes to both.
		this();
		setCitation(citation);
	}

	/**
	 * Shows the given citation; null clears the panel.
	 */
	public void setCitation(Citation citation) {
		this.citation = citation;

		if (citation == null) {
			jDetailsLabel.setText("");
			jLinkButton.setVisible(false);
		} else {
			// The fixed body width makes the label wrap long values at 220 pixels instead of
			// growing into one wide line.
			StringBuilder html = new StringBuilder("<html><body style='width:220px'>");
			// String.valueOf keeps a null name from throwing; such a name is then shown as the
			// text null.
			html.append("<b>").append(escape(String.valueOf(citation.name))).append("</b><br>");
			row(html, "Cite", citation.cite);
			row(html, "Type", citation.type == null ? null : citation.type.toString());
			// Semicolon-separated authors get a space after each separator, so "A;B" shows as "A;
			// B".
			row(html, "Author", citation.author == null ? null : citation.author.replace(";", "; "));
			row(html, "Editor", citation.editor);
			row(html, "Journal", citation.journal);
			// This is an identity comparison: the shared NOW date is left out, as is a missing
			// date.
			if (citation.publicationDate != null && citation.publicationDate != CalendarDate.NOW) {
				row(html, "Published", citation.publicationDate.toString());
			}
			row(html, "Copyright", citation.copyright == null ? null : citation.copyright.toString());
			jDetailsLabel.setText(html.toString());
			jLinkButton.setVisible(hasLink(citation));
			jLinkButton.setToolTipText(hasLink(citation) ? citation.url : null);
		}

		// The label's preferred height changes with the number of rows, so the layout is redone
		// and the panel repainted.
		revalidate();
		repaint();
	}

	@Override
	public Dimension getMaximumSize() {
		// Any width is allowed, but the height is held at the preferred height, so a layout that
		// stretches children gives this panel no extra vertical space.
		return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
	}

	private void openLink() {
		if (!hasLink(citation)) {
			return;
		}
		try {
			// The address is trimmed before parsing. A malformed address or a failure to open the
			// browser is printed and otherwise ignored.
			IOUtilities.loadURLInExternalWebBrowser(new URI(citation.url.trim()).toURL());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "http://" alone is the empty value of the citation form's address field. */
	private static boolean hasLink(Citation c) {
		return c != null && c.url != null && !c.url.isBlank() && !c.url.equals("http://");
	}

	/**
	 * Null and blank values add nothing, so a citation that lacks a field simply has no row for
	 * it.
	 */
	private static void row(StringBuilder html, String label, String value) {
		if (value != null && !value.isBlank()) {
			html.append(label).append(": ").append(escape(value)).append("<br>");
		}
	}

	private static String escape(String s) {
		// The ampersand is replaced first. If it were replaced last, the ampersand inside "&lt;"
		// would be escaped again, and "a<b" would become "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
