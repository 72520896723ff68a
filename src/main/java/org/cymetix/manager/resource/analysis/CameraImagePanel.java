/*
 * Displays an image scaled to fit and centred, and in editable mode lets the user drag out a
 * rectangular selection or drag a corner of the current one to resize it. The selection is kept in
 * image pixels, and imageBounds, imagePoint and displaySelection convert between panel and image
 * coordinates for the mouse handlers and for painting. crop replaces the image with the selected
 * part, and setImage always drops the selection and any drag in progress.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.cymetix.manager.util.selector.ImageCropUI;

final class CameraImagePanel extends JPanel {
    private BufferedImage image;
    /**
     * Held in image pixel coordinates and kept within the image, because drag ends are clamped by
     * imagePoint; null or empty means nothing is selected.
     */
    private Rectangle selection;
    /**
     * Fixed drag corner in image pixels. It is set on a press over the image and cleared on
     * release, so drags outside that span do nothing.
     */
    private Point anchor;

    CameraImagePanel(boolean editable) {
        if (editable) {
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (image != null && imageBounds().contains(e.getPoint())) {
                        // A press within 5 pixels of a selection corner keeps the selection and
                        // pins the opposite corner, so the drag resizes the selection instead of
                        // starting a new one.
                        anchor = oppositeCropCorner(e.getPoint());
                        if (anchor != null) return;
                        anchor = imagePoint(e.getPoint());
                        selection = null;
                        repaint();
                    }
                }
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (anchor == null) return;
                    // min and abs make any drag direction work: anchor (100,80) and end (40,120)
                    // give Rectangle(40,80,60,40).
                    Point end = imagePoint(e.getPoint());
                    selection = new Rectangle(
                        Math.min(anchor.x, end.x), Math.min(anchor.y, end.y),
                        Math.abs(end.x - anchor.x), Math.abs(end.y - anchor.y));
                    repaint();
                }
                @Override
                public void mouseReleased(MouseEvent e) { anchor = null; }
            };
            addMouseListener(mouse); addMouseMotionListener(mouse);
        }
    }
    BufferedImage getImage() { return image; }
    /**
     * Selection and anchor are in the old image's pixels, so they are reset.
     */
    void setImage(BufferedImage image) {
        this.image = image; selection = null; anchor = null; repaint();
    }
    void crop() { setImage(selectedImage()); }
    BufferedImage selectedImage() {
        return selection == null || selection.isEmpty() ? copy(image) : crop(image, selection);
    }
    /**
     * The smaller of the two ratios fits both axes without distortion. A 400x300 panel and an
     * 800x400 image give scale 0.5, so the image is drawn at 400x200 from (0,50). With no image or
     * a zero-sized panel, an empty rectangle is returned.
     */
    Rectangle imageBounds() {
        if (image == null || getWidth() <= 0 || getHeight() <= 0) return new Rectangle();
        double scale = Math.min((double)getWidth() / image.getWidth(), (double)getHeight() / image.getHeight());
        int width = Math.max(1, (int)Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int)Math.round(image.getHeight() * scale));
        return new Rectangle((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
    }
    /**
     * Inverse of imageBounds, clamped to 0..width and 0..height inclusive so a selection can reach
     * the far edge. With the example above, panel point (200,150) maps to image point (400,200).
     */
    Point imagePoint(Point point) {
        Rectangle bounds = imageBounds();
        return new Point(
            Math.max(0, Math.min(image.getWidth(), (int)Math.round((double)((point.x - bounds.x) * image.getWidth()) / bounds.width))),
            Math.max(0, Math.min(image.getHeight(), (int)Math.round((double)((point.y - bounds.y) * image.getHeight()) / bounds.height))));
    }
    /**
     * Maps the selection to panel pixels, with at least 1 pixel each way so a very thin selection
     * is still drawn and can be grabbed.
     */
    private Rectangle displaySelection() {
        Rectangle bounds = imageBounds();
        double sx = (double)bounds.width / image.getWidth();
        double sy = (double)bounds.height / image.getHeight();
        return new Rectangle(
            bounds.x + (int)Math.round(selection.x * sx), bounds.y + (int)Math.round(selection.y * sy),
            Math.max(1, (int)Math.round(selection.width * sx)),
            Math.max(1, (int)Math.round(selection.height * sy)));
    }
    /**
     * Right and bottom corners are taken at the last pixel inside. The first corner within 5
     * pixels on both axes wins, and its diagonal opposite is returned in image pixels; for
     * example, the bottom-right of Rectangle(40,80,60,40) gives (40,80).
     */
    private Point oppositeCropCorner(Point point) {
        if (selection == null || selection.isEmpty()) return null;
        Rectangle displayed = displaySelection();
        for (int x = 0; x <= 1; x++)
            for (int y = 0; y <= 1; y++)
                if (Math.abs(point.x - (displayed.x + x * (displayed.width - 1))) <= 5
                    && Math.abs(point.y - (displayed.y + y * (displayed.height - 1))) <= 5)
                    return new Point(selection.x + (1 - x) * selection.width, selection.y + (1 - y) * selection.height);
        return null;
    }
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (image == null) return;
        // Painting on a copy of the Graphics keeps the interpolation hint from leaking into other
        // painting, and the copy is disposed in finally.
        Graphics2D g = (Graphics2D)graphics.create();
        try {
            Rectangle bounds = imageBounds();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
            if (selection != null && !selection.isEmpty())
                ImageCropUI.paintSelection(g, displaySelection());
        } finally {
            g.dispose();
        }
    }
    static BufferedImage copy(BufferedImage source) {
        return crop(source, new Rectangle(0, 0, source.getWidth(), source.getHeight()));
    }
    /**
     * Rejects a region that is empty or not wholly inside the source, then copies its pixels 1:1
     * into a new RGB image, dropping any alpha.
     */
    static BufferedImage crop(BufferedImage source, Rectangle region) {
        if (region.isEmpty() || !new Rectangle(0, 0, source.getWidth(), source.getHeight()).contains(region))
            throw new IllegalArgumentException("Crop must lie within the image.");
        BufferedImage output = new BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = output.createGraphics();
        try {
            g.drawImage(source, 0, 0, region.width, region.height, region.x, region.y,
                region.x + region.width, region.y + region.height, null);
        } finally {
            g.dispose();
        }
        return output;
    }
    /**
     * The output swaps width and height, and translating and then turning a quarter maps source
     * (x, y) to (height - y, x), which is a clockwise turn.
     */
    static BufferedImage rotateClockwise(BufferedImage source) {
        BufferedImage output = new BufferedImage(source.getHeight(), source.getWidth(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = output.createGraphics();
        try {
            g.translate(source.getHeight(), 0);
            g.rotate(Math.PI / 2);
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return output;
    }
}
