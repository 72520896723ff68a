/*
 * Static helpers for the crop control: two factory methods build a crop button, the no-argument
 * one starting from the text variant and then shrinking it to a fixed icon-only button, and
 * paintSelection draws a crop frame with short corner marks onto a copy of a caller's graphics
 * context.
 */
package org.cymetix.manager.util.selector;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;

import org.cymetix.manager.util.UIReference;

public final class ImageCropUI {

	private ImageCropUI() {
	}

	public static JButton createButton() {
		// Passing null reuses the text variant's focus, tooltip and accessible name setup, then
		// swaps in a 16-pixel icon derived from ICON_CROP; the cast throws ClassCastException if
		// that icon is not a FlatSVGIcon.
		JButton button = createButton(null);
		button.setIcon(((FlatSVGIcon) UIReference.ICON_CROP).derive(16, 16));
		// Pinning preferred, minimum and maximum to the same 24x24 size, with zero margin, keeps
		// layouts from stretching or padding the button.
		button.setPreferredSize(new Dimension(24, 24));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	public static JButton createButton(String text) {
		JButton button = new JButton(text, UIReference.ICON_CROP);
		button.setFocusPainted(false);
		button.setToolTipText("Crop the selected image");
		button.getAccessibleContext().setAccessibleName("Crop");
		return button;
	}

	public static void paintSelection(Graphics2D target, Rectangle rectangle) {
		// Drawing on a created copy means the hint, colour and stroke changes are thrown away by
		// dispose in finally, so the caller's context is left as it was.
		Graphics2D graphics = (Graphics2D) target.create();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setColor(UIReference.COLOR_CROP_SELECTION);
			graphics.setStroke(new BasicStroke(4.0f));
			// Width and height minus one keep the outline on the rectangle's last pixel row and
			// column; Math.max with 0 keeps an empty rectangle from giving a negative size.
			graphics.drawRect(rectangle.x, rectangle.y, Math.max(0, rectangle.width - 1),
					Math.max(0, rectangle.height - 1));

			graphics.setColor(UIReference.COLOR_CROP_HANDLE);
			graphics.setStroke(new BasicStroke(2.0f));
			paintCropCornerControls(graphics, rectangle);
		} finally {
			graphics.dispose();
		}
	}

	private static void paintCropCornerControls(Graphics2D graphics, Rectangle cropRectangle) {
		int left = cropRectangle.x;
		int top = cropRectangle.y;
		// Right and bottom are the last pixel column and row inside the rectangle, e.g. x 10 and
		// width 50 give right 59.
		int right = cropRectangle.x + cropRectangle.width - 1;
		int bottom = cropRectangle.y + cropRectangle.height - 1;

		// Each corner gets two CROP_CORNER_LENGTH (5-pixel) strokes running inward along its two
		// edges.
		graphics.drawLine(left, top, left + CROP_CORNER_LENGTH, top);
		graphics.drawLine(left, top, left, top + CROP_CORNER_LENGTH);

		graphics.drawLine(right, top, right - CROP_CORNER_LENGTH, top);
		graphics.drawLine(right, top, right, top + CROP_CORNER_LENGTH);

		graphics.drawLine(left, bottom, left + CROP_CORNER_LENGTH, bottom);
		graphics.drawLine(left, bottom, left, bottom - CROP_CORNER_LENGTH);

		graphics.drawLine(right, bottom, right - CROP_CORNER_LENGTH, bottom);
		graphics.drawLine(right, bottom, right, bottom - CROP_CORNER_LENGTH);
	}

	private static final int CROP_CORNER_LENGTH = 5;
}
