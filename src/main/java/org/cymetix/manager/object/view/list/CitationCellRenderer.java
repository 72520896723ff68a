/*
 * Sets the text and icon of the shared renderer component for each value: nothing for null, a
 * citation with the citation icon, and any other value by its toString with no icon. The same
 * component is returned for every cell, so each branch sets both the text and the icon to clear
 * what the previous cell left.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import org.cymetix.api.data.Citation;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

/**
 * Renders citations, and the plain String headers ("Common", "Atlas", "New citation...") that the
 * citation trees and lists put between them.
 */
public class CitationCellRenderer extends BasicCellRenderer {

	@Override
	protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor, Color defaultBackgroundColor) {
		switch (value) {
			case null -> {
				setText("");
				setIcon(null);
			}
			case Citation citation -> {
				// The full name is shown; a citation without one falls back to its short id.
				setText(citation.name != null ? citation.name : citation.cite);
				setIcon(ICON_CITATION);
			}
			default -> {
				setText(value.toString());
				setIcon(null);
			}
		}
		return this;
	}
}
