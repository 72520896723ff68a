/*
 * Holds one entry of a suggestion list (text, tooltip description, kind, optional action) and
 * renders it in a list cell with a lightbulb icon.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

public record SuggestionListItem(String text, String description, Kind kind, Action action) {

	/**
	 * Uses the text as its own description, with kind SUGGESTION and no action.
	 */
	public SuggestionListItem(String text) {
		this(text,text,Kind.SUGGESTION,null);
	}

	public SuggestionListItem(String text, String description, Kind kind) {
		this(text,description,kind,null);
	}

	public enum Kind {
		SUGGESTION, ACTION, WARNING, ERROR
	}

	@Override
	public String toString() {
		return text == null ? "" : text;
	}


	public static class Renderer extends BasicCellRenderer {

		private static final Icon ICON_SUGGESTION =
			new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconfinder/lightbulb.png")
						.getScaledInstance(16, 16, 0));

		public Renderer() {
			setOpaque(false);
			setBorder(null);

			// Fixes the row height at 24 pixels.
			setPreferredSize(new Dimension(10,24));
		}

		@Override
		protected Component configure(Object value, Font defaultFont,
				Color defaultForegroundColor, Color defaultBackgroundColor) {
			// Non-item values are wrapped through String.valueOf, so a null value shows the text
			// "null"; every item gets the same lightbulb icon and black text whatever its kind.
			final var item = value instanceof SuggestionListItem i ? i : new SuggestionListItem(String.valueOf(value));

			setFont(defaultFont);
			setText(item.toString());

			setIcon(ICON_SUGGESTION);
			setToolTipText(item.description());

			setForeground(Color.BLACK);

			return this;
		}

	}

}
