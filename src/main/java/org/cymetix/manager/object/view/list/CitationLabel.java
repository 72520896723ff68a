/*
 * Shows a citation as a small label with its short cite text and its name as tooltip. Clicking
 * opens a popup holding a CitationDetailsViewer for the same citation. The nested classes reuse
 * that behaviour with other fixed sizes: a wider one for menus and an icon-only 16x16 one.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import org.cymetix.api.data.Citation;
import org.cymetix.manager.sidebar.CitationDetailsViewer;
import org.cymetix.manager.util.UIReference;

public class CitationLabel extends JLabel implements UIReference {

	private static final int microsize = 14;

	public static final ImageIcon icon_small =
			new FlatSVGIcon("org/cymetix/manager/palette/pyconic/citation.svg", microsize, microsize);

	private final Citation cite;

	public CitationLabel(final Citation cite) {
		this.cite=cite;
		// A null citation or null fields fall back to "NO CITATION" for both text and tooltip, so
		// the label can be built from null.
		this.setText(cite!=null && cite.cite!=null ? cite.cite : "NO CITATION");
		this.setToolTipText(cite!=null && cite.name!=null ? cite.name : "NO CITATION");
			this.setFont(FONT_EVENT);
			this.setIcon(ICON_CITATION);
			this.setMaximumSize(new Dimension(180,24));
			this.setMinimumSize(new Dimension(180,24));
			this.setPreferredSize(new Dimension(175,24));
			this.setForeground(new Color(50,50,50));
			this.setOpaque(false);

			// ma is an instance field initialiser, and those run before the rest of the
			// constructor body, so it is already set here.
			this.addMouseListener(ma);
	}

	public Citation getCitation() {
		return cite;
	}

	public static class MenuListItem extends CitationLabel{

		public MenuListItem(final Citation cite) {
			super(cite);

			this.setMaximumSize(new Dimension(280,24));
			this.setMinimumSize(new Dimension(280,24));
			this.setPreferredSize(new Dimension(280,24));
		}

	}

	public static class Micro extends CitationLabel {

		public Micro(final Citation cite) {
			super(cite);

			// Clears the inherited text and swaps to the 14-pixel icon; the tooltip set by the
			// parent constructor stays.
			this.setText("");
			this.setIcon(icon_small);

			this.setMaximumSize(new Dimension(16,16));
			this.setMinimumSize(new Dimension(16,16));
			this.setPreferredSize(new Dimension(16,16));
		}

	}

	/**
	 * Builds a new popup on each click and shows it 20 pixels right of and 15 pixels below the
	 * label's top-left corner.
	 */
	MouseAdapter ma = new MouseAdapter() {

		@Override
		public void mouseClicked(final MouseEvent e) {
			final JPopupMenu jPopupMenu = new JPopupMenu();
			jPopupMenu.add(new CitationDetailsViewer(cite));
			jPopupMenu.show(CitationLabel.this, 20, 15);
		}
		
		
	};

}
