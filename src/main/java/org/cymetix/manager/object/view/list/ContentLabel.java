/*
 * A JLabel with the shared event font and dark grey text, drawn before its icon. Constructors can
 * add a tooltip and a click handler that queues a new DisplayPositionAction, built from the given
 * one, on the application display. markAsError and markAsVoid wrap the current text in HTML with a
 * wavy red underline or a strike-through, then size the label to the measured plain text.
 * Compressible keeps a fixed 14-pixel height and lets the width run from 10 to 500000.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.util.UIReference;

public class ContentLabel extends JLabel implements UIReference {

	public ContentLabel(final String text) {
		this.setFont(FONT_EVENT);
		this.setForeground(new Color(50,50,50));
		this.setOpaque(false);
		this.setText(text);
		// LEADING puts the text before the icon in left-to-right layouts.
		this.setHorizontalTextPosition(SwingConstants.LEADING);
		this.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		this.setIconTextGap(1);
	}

	public ContentLabel(final String text, final String tooltipText) {
		this(text);
		this.setToolTipText(tooltipText);
	}

	public ContentLabel(final String text, final DisplayPositionAction dpa) {
		this(text);

		this.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(final MouseEvent evt) {
				// The listener is always added; a null action is only caught at click time, when
				// the click does nothing.
				if (dpa==null) {
					return;
				}
				ApplicationFrame.getApplicationFrame().getDisplay()
						.getDisplayPosition()
						.addAction(new DisplayPositionAction(dpa));
            }
		});

	}

	public ContentLabel(final String text, final String tooltipText, final DisplayPositionAction dpa) {
		// Chains to the tooltip constructor, not the action one, so only one click listener is
		// added.
		this(text, tooltipText);

		this.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(final MouseEvent evt) {
				if (dpa==null) {
					return;
				}
				ApplicationFrame.getApplicationFrame().getDisplay()
						.getDisplayPosition()
						.addAction(new DisplayPositionAction(dpa));
            }
		});

	}

	public void markAsError(final String tooltipText) {

		// With empty text the label is left exactly as it was.
		if (this.getText().length()==0) {
			return;
		}

		// Width comes from getText() as it stands, so the text must still be plain. Example: 50 px
		// of text plus a 16 px icon and a gap of 1 gives 50 + 6 + 16 + 1 = 73.
		final Dimension d = this.getPreferredSize();
		final FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		d.width = (int)this.getFont().getStringBounds(this.getText(), frc).getWidth() + 6;
		d.height = (int)this.getFont().getStringBounds(this.getText(), frc).getHeight() + 4;
		if (this.getIcon()!=null) {
			d.width += this.getIcon().getIconWidth() + this.getIconTextGap();
		}
		// The HTML body asks for 800 px, but the preferred and maximum sizes set below keep the
		// label at the measured width.
		this.setText("<html><body style=\"width:800px;\" ><div style=\"text-decoration: underline red wavy; border-bottom:1px dashed red;\">" + this.getText() + "</div></body></html>");
		this.setToolTipText(tooltipText);
		this.setMinimumSize(new Dimension(10, 14));
		this.setPreferredSize(d);
		this.setMaximumSize(new Dimension(d.width+1, 14));
		// Applies the new size at once instead of waiting for the next layout pass.
		this.setBounds(this.getX(), this.getY(), d.width, d.height);
	}

	public void markAsVoid(final String tooltipText) {

		if (this.getText().length()==0) {
			return;
		}

		final Dimension d = this.getPreferredSize();
		final FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		d.width = (int)this.getFont().getStringBounds(this.getText(), frc).getWidth() + 6;
		d.height = (int)this.getFont().getStringBounds(this.getText(), frc).getHeight() + 4;
		if (this.getIcon()!=null) {
			d.width += this.getIcon().getIconWidth() + this.getIconTextGap();
		}
		// Same sizing as markAsError; only the decoration differs, a plain strike-through.
		this.setText("<html><body style=\"width:800px;\" ><div style=\"text-decoration: line-through;\">" + this.getText() + "</div></body></html>");
		this.setToolTipText(tooltipText);
		this.setMinimumSize(new Dimension(10, 14));
		this.setPreferredSize(d);
		this.setMaximumSize(new Dimension(d.width+1, 14));
		this.setBounds(this.getX(), this.getY(), d.width, d.height);
	}

	public static class Compressible extends ContentLabel {

		private static final int MAXLENGTH = 40;

		public Compressible(final String text) {
			super(text);
		}

		public Compressible(final String text, final String tooltipText) {
			super(text, tooltipText);
		}

		public Compressible(final String text, final DisplayPositionAction dpa) {
			super(text, dpa);
		}

		public Compressible(final String text, final String tooltipText, final DisplayPositionAction dpa) {
			super(text, tooltipText, dpa);
		}

		/**
		 * These overrides ignore any size set through the setters, including the ones in
		 * markAsError and markAsVoid.
		 */
		@Override
		public Dimension getMinimumSize() {
			return new Dimension(10, 14);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(500000, 14);
		}
		
	}

}
