/*
 * Lets callers share an image by reference while its pixels are swapped out underneath them. The
 * class extends BufferedImage only to be accepted wherever one is expected: the superclass is
 * built as a 1x1 placeholder, and each method overridden here forwards to the held image instead.
 * adjust and optimize build a new image and reassign the held one, so every holder of the same
 * wrapper sees the result. Those methods return the wrapper itself, so calls can be chained, for
 * example optimize().brighten().
 */
package org.cymetix.kernal.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.SampleModel;
import java.awt.image.TileObserver;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Helper class to allow manipulation/sharing of BufferedImages by-reference within KERNAL
 */
public class BufferedImageWrapper extends BufferedImage {
	/**
	 * Target of every forwarded call; it is replaced, never mutated in place, by adjust and
	 * optimize.
	 */
	private BufferedImage image;

	/**
	 * Wrap an existing BufferedImage
	 */
	public BufferedImageWrapper(BufferedImage image) {
		// Placeholder size and type, as all methods are delegated to the wrapped image
		super(1, 1, BufferedImage.TYPE_3BYTE_BGR);

		// The assert only runs with assertions enabled; the explicit check below throws either
		// way, so a null image never yields a usable wrapper.
		assert image != null;

		this.image = image;

		if (image == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Construct using an image and metadata
	 * @param image
	 * @param metadata
	 */
	public BufferedImageWrapper(BufferedImage image, String metadata) {
		this(image);

		// The field initializer for metadata runs inside this(image), before this line, so this
		// assignment is the value that survives.
		this.metadata = metadata;
	}

	/**
	 * Stays empty unless the two-argument constructor supplied a value.
	 */
	private String metadata = "";
	/**
	 * Contains metadata relevant to the image
	 * @return metadata
	 */
	public String getMetaData() {
		return metadata;
	}

	public BufferedImageWrapper fixWebP(String filename) {
		// Returns the wrapper unchanged; the filename is not read.
		return this;
	}

	private static final float[] nooffset = {0.f, 0.f, 0.f, 0.f};
	/**
	 * Multiplies each of the three colour bands by 1.5 with no offset; for example a sample of 100
	 * becomes 150, while 200 would become 300 and is clipped to 255.
	 */
	private static final RescaleOp brightenOp = new RescaleOp(new float[]{1.5f, 1.5f, 1.5f}, nooffset, null);
	public BufferedImageWrapper brighten() {
		adjust(brightenOp);
		return this;
	}

	public BufferedImageWrapper adjust(float scales[], float offsets[]) {
		// Builds a new operation on every call, with no rendering hints.
		adjust(new RescaleOp(scales, offsets, null));
		return this;
	}

	public BufferedImageWrapper adjust(RescaleOp rop) {
		try {
			// The destination matches the default screen's configuration and keeps the source's
			// size and transparency. Any exception thrown here or by the filter is printed, and
			// the held image is left as it was.
			GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().
					getDefaultScreenDevice().getDefaultConfiguration();
			BufferedImage adjustedImage = gconfig.createCompatibleImage(image.getWidth(), image.getHeight(),
					image.getTransparency());
			adjustedImage = rop.filter(image, adjustedImage);

			// Replacement happens only after filter succeeded, so a failure never leaves a partly
			// processed image behind.
			image = adjustedImage;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public BufferedImageWrapper optimize() {
		return optimize(false);
	}
	
	public BufferedImageWrapper optimize(boolean letThereBeAlpha) {
		GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().
				getDefaultScreenDevice().getDefaultConfiguration();

		//	See if image type is already the best type available
		if (image.getColorModel().equals(gconfig.getColorModel())) {
			return this;
		}

		// Passing true forces a translucent destination, so later drawing can add alpha even to an
		// opaque source.
		BufferedImage optimizedImage = gconfig.createCompatibleImage(image.getWidth(), image.getHeight(),
				(letThereBeAlpha) ? BufferedImage.TRANSLUCENT : image.getTransparency());
		Graphics2D g2d = optimizedImage.createGraphics();
		// Drawing the old image onto the new one converts its pixels to the screen-compatible
		// colour model.
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();

		image = optimizedImage;
		return this;
	}

	public void addTileObserver(TileObserver to) {
		image.addTileObserver(to);
	}

	public void coerceData(boolean isAlphaPremultiplied) {
		image.coerceData(isAlphaPremultiplied);
	}

	public WritableRaster copyData(WritableRaster outRaster) {
		return image.copyData(outRaster);
	}

	/**
	 * The Graphics draws onto the image held at the time of the call; after adjust or optimize
	 * replaces it, that Graphics still targets the old image.
	 */
	public Graphics2D createGraphics() {
		return image.createGraphics();
	}

	public WritableRaster getAlphaRaster() {
		return image.getAlphaRaster();
	}

	public ColorModel getColorModel() {
		return image.getColorModel();
	}

	public Raster getData() {
		return image.getData();
	}

	public Raster getData(Rectangle rect) {
		return image.getData(rect);
	}

	public Graphics getGraphics() {
		return image.getGraphics();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getHeight(ImageObserver observer) {
		return image.getHeight(observer);
	}

	public int getMinTileX() {
		return image.getMinTileX();
	}

	public int getMinTileY() {
		return image.getMinTileY();
	}

	public int getMinX() {
		return image.getMinX();
	}

	public int getMinY() {
		return image.getMinY();
	}

	public int getNumXTiles() {
		return image.getNumXTiles();
	}

	public int getNumYTiles() {
		return image.getNumYTiles();
	}

	public Object getProperty(String name) {
		return image.getProperty(name);
	}

	public Object getProperty(String name, ImageObserver observer) {
		return image.getProperty(name, observer);
	}

	public String[] getPropertyNames() {
		return image.getPropertyNames();
	}

	/**
	 * As with createGraphics, the raster belongs to the current image and goes stale once adjust
	 * or optimize swaps it.
	 */
	public WritableRaster getRaster() {
		return image.getRaster();
	}

	public int getRGB(int x, int y) {
		return image.getRGB(x, y);
	}

	public int[] getRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
		return image.getRGB(startX, startY, w, h, rgbArray, offset, scansize);
	}

	public SampleModel getSampleModel() {
		return image.getSampleModel();
	}

	public ImageProducer getSource() {
		return image.getSource();
	}

	public Vector<RenderedImage> getSources() {
		return image.getSources();
	}

	/**
	 * The subimage shares pixel data with the image held now, not with the wrapper.
	 */
	public BufferedImage getSubimage(int x, int y, int w, int h) {
		return image.getSubimage(x, y, w, h);
	}

	public Raster getTile(int tileX, int tileY) {
		return image.getTile(tileX, tileY);
	}

	public int getTileGridXOffset() {
		return image.getTileGridXOffset();
	}

	public int getTileGridYOffset() {
		return image.getTileGridYOffset();
	}

	public int getTileHeight() {
		return image.getTileHeight();
	}

	public int getTileWidth() {
		return image.getTileWidth();
	}

	public int getTransparency() {
		return image.getTransparency();
	}

	/**
	 * Reports the held image's type rather than the placeholder's TYPE_3BYTE_BGR.
	 */
	public int getType() {
		return image.getType();
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getWidth(ImageObserver observer) {
		return image.getWidth(observer);
	}

	public WritableRaster getWritableTile(int tileX, int tileY) {
		return image.getWritableTile(tileX, tileY);
	}

	public Point[] getWritableTileIndices() {
		return image.getWritableTileIndices();
	}

	public boolean hasTileWriters() {
		return image.hasTileWriters();
	}

	public boolean isAlphaPremultiplied() {
		return image.isAlphaPremultiplied();
	}

	public boolean isTileWritable(int tileX, int tileY) {
		return image.isTileWritable(tileX, tileY);
	}

	public void releaseWritableTile(int tileX, int tileY) {
		image.releaseWritableTile(tileX, tileY);
	}

	public void removeTileObserver(TileObserver to) {
		image.removeTileObserver(to);
	}

	public void setData(Raster raster) {
		image.setData(raster);
	}

	public void setRGB(int x, int y, int rgb) {
		image.setRGB(x, y, rgb);
	}

	public void setRGB(int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize) {
		image.setRGB(startX, startY, w, h, rgbArray, offset, scansize);
	}

	public String toString() {
		return image.toString();
	}
}
