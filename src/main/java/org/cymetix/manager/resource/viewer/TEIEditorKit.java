/*
 * Makes inline text runs in the cuneiform font measure and paint by the ink bounds of their
 * glyphs. The kit returns one shared factory that builds a CuneiformInlineView for every content
 * element. That view wraps whatever glyph painter it is given in a CuneiformPainter whenever its
 * font family matches. The painter measures its run once when built and reports those metrics. It
 * shifts the delegate's drawing onto its own baseline and passes spans, hit testing and caret
 * movement straight through to the delegate.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * HTML editor kit for the XML conversion text view. Inline text in the cuneiform font gets a glyph painter whose
 * ascent, descent and height follow the actual bounds of the glyphs.
 */
public class TEIEditorKit extends HTMLEditorKit {

	private static final String CUNEIFORM_FONT = "Noto Sans Cuneiform";

	private static final ViewFactory VIEW_FACTORY = new HTMLFactory() {
		@Override
		public View create(Element element) {

			// Only content elements, the text runs, get the custom view; every other element is
			// built by the standard HTML factory.
			if (HTML.Tag.CONTENT.equals(element.getAttributes().getAttribute(StyleConstants.NameAttribute))) {
				return new CuneiformInlineView(element);
			}

			return super.create(element);
		}
	};

	@Override
	public ViewFactory getViewFactory() {
		return VIEW_FACTORY;
	}

	private static final class CuneiformInlineView extends InlineView {

		CuneiformInlineView(Element element) {
			super(element);
		}

		@Override
		public void setGlyphPainter(GlyphView.GlyphPainter painter) {

			// Unwrapping first keeps wrappers from nesting when the painter is set again, and lets
			// the run be measured afresh from its current text.
			if (painter instanceof CuneiformPainter previous) {
				painter = previous.delegate;
			}

			// The font test runs on every call, so a run whose font leaves the cuneiform family
			// gets the plain painter back; a null painter is passed through unwrapped.
			if (painter != null && CUNEIFORM_FONT.equals(getFont().getFamily())) {
				painter = new CuneiformPainter(painter, this);
			}

			super.setGlyphPainter(painter);
		}
	}

	private static final class CuneiformPainter extends GlyphView.GlyphPainter {

		private final GlyphView.GlyphPainter delegate;

		/**
		 * The metrics are fixed for the painter's life; changed text is only remeasured through a
		 * new painter from setGlyphPainter or getPainter.
		 */
		private final float ascent;

		private final float descent;

		private final float height;

		CuneiformPainter(GlyphView.GlyphPainter delegate, GlyphView view) {

			this.delegate = delegate;

			try {
				int start = view.getStartOffset();
				// The end offset is capped at the document length, e.g. a view ending at 11 in a
				// document of length 10 reads up to 10, and the read length is kept non-negative.
				int end = Math.min(view.getEndOffset(), view.getDocument().getLength());

				String text = view.getDocument().getText(start, Math.max(0, end - start));

				Container container = view.getContainer();
				// Without a container, a render context with antialiasing and fractional metrics
				// switched on is used.
				FontRenderContext frc = container == null
						? new FontRenderContext(null, true, true)
						: container.getFontMetrics(view.getFont()).getFontRenderContext();

				// TextLayout rejects an empty string, so empty text gets an empty rectangle
				// instead.
				Rectangle2D bounds = text.isEmpty()
						? new Rectangle2D.Float()
						: new TextLayout(text, view.getFont(), frc).getBounds();

				// Empty bounds, from empty text or from glyphs with no ink, fall back to the
				// delegate's own metrics.
				if (bounds.isEmpty()) {

					ascent = delegate.getAscent(view);
					descent = delegate.getDescent(view);
					height = delegate.getHeight(view);
				} else {

					// Text layout bounds are Java2D coordinates with negative y values above the baseline.
					ascent = (float) Math.ceil(Math.max(0, -bounds.getMinY())) + 1f;
					// Each side is rounded up and padded by one, e.g. bounds from -12.3 to 3.2
					// give ascent 14, descent 5 and height 19; text lying wholly below the
					// baseline gets ascent 1.
					descent = (float) Math.ceil(Math.max(0, bounds.getMaxY())) + 1f;
					height = ascent + descent;
				}
			} catch (BadLocationException exception) {
				// Callers such as setGlyphPainter and getPainter cannot throw a checked exception,
				// so the failure is rethrown unchecked.
				throw new IllegalStateException("Cannot measure cuneiform text.", exception);
			}
		}

		@Override
		public float getSpan(GlyphView view, int p0, int p1, TabExpander expander, float x) {
			return delegate.getSpan(view, p0, p1, expander, x);
		}

		@Override
		public float getHeight(GlyphView view) {
			return height;
		}

		@Override
		public float getAscent(GlyphView view) {
			return ascent;
		}

		@Override
		public float getDescent(GlyphView view) {
			return descent;
		}

		@Override
		public void paint(GlyphView view, Graphics graphics, Shape allocation, int p0, int p1) {

			if (!(graphics instanceof Graphics2D)) {
				delegate.paint(view, graphics, allocation, p0, p1);
				return;
			}

			// Clip and translation go on a copy, disposed in finally, so the caller's graphics
			// stay unchanged.
			Graphics2D copy = (Graphics2D) graphics.create();

			try {
				// A clip is only needed when just part of the run is asked for.
				if (p0 > view.getStartOffset() || p1 < view.getEndOffset()) {
					copy.clip(view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, allocation));
				}

				// Move the delegate's baseline onto this painter's baseline and paint the whole run; the clip above
				// limits the output to the requested range.
				double delegateTextAscent = delegate.getHeight(view) - delegate.getDescent(view);
				// E.g. delegate height 20 and descent 4 give a delegate ascent of 16; with this
				// painter's height 19 and descent 5 the shift is 14 - 16 = -2, moving the text up
				// two pixels.
				copy.translate(0, height - descent - delegateTextAscent);
				delegate.paint(view, copy, allocation, view.getStartOffset(), view.getEndOffset());
			} catch (BadLocationException exception) {
				throw new IllegalStateException("Cannot paint cuneiform text.", exception);
			} finally {
				copy.dispose();
			}
		}

		@Override
		public Shape modelToView(GlyphView view, int offset, Position.Bias bias, Shape allocation)
				throws BadLocationException {

			// The caret and selection box keep the delegate's x and width but span the whole
			// allocation height, so they cover the taller measured line.
			Rectangle2D original = delegate.modelToView(view, offset, bias, allocation).getBounds2D();
			Rectangle2D box = allocation.getBounds2D();
			return new Rectangle2D.Double(original.getX(), box.getY(), original.getWidth(), box.getHeight());
		}

		@Override
		public int viewToModel(GlyphView view, float x, float y, Shape allocation, Position.Bias[] biasReturn) {
			return delegate.viewToModel(view, x, y, allocation, biasReturn);
		}

		@Override
		public int getBoundedPosition(GlyphView view, int p0, float x, float len) {
			return delegate.getBoundedPosition(view, p0, x, len);
		}

		@Override
		public GlyphView.GlyphPainter getPainter(GlyphView view, int p0, int p1) {
			// Fragments made while breaking lines get a new wrapper measured from the fragment
			// view's own text, unless that view's font is no longer cuneiform.
			GlyphView.GlyphPainter painter = delegate.getPainter(view, p0, p1);
			return painter == null || !CUNEIFORM_FONT.equals(view.getFont().getFamily())
					? painter
					: new CuneiformPainter(painter, view);
		}

		@Override
		public int getNextVisualPositionFrom(GlyphView view, int position, Position.Bias bias, Shape allocation,
				int direction, Position.Bias[] biasRet) throws BadLocationException {
			return delegate.getNextVisualPositionFrom(view, position, bias, allocation, direction, biasRet);
		}
	}
}
