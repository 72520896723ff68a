/*
 * Renders a table name in a list as its text with the document icon. A null value shows as blank
 * with no icon.
 */
package org.cymetix.manager.resource.editor.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import org.cymetix.manager.sidebar.list.BasicCellRenderer;

/**
 * Renders the name of a table of a data source, such as a spreadsheet's sheet or a database
 * table.
 */
public class DatabaseCellRenderer extends BasicCellRenderer {

	@Override
	protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor,
			Color defaultBackgroundColor) {
		// Supplied fonts and colours are ignored; the same renderer is returned for every cell.
		setText(value == null ? "" : value.toString());
		setIcon(value == null ? null : ICON_DOCUMENT);
		return this;
	}
}
