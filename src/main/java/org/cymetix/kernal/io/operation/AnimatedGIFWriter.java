/*
 * Builds one GIF writer and one metadata object in the constructor, then reuses both for every
 * frame. The constructor sets the per-frame timing and, optionally, the looping extension on the
 * GIF plugin's native metadata tree. It then writes that tree back and opens the write sequence.
 * The required order is: construct, call writeToSequence any number of times, then call close
 * exactly once, after which the writer is disposed and can't be used again.
 */
package org.cymetix.kernal.io.operation;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes frames one by one into an animated GIF on an image output stream, through the GIF
 * writer of javax.imageio. Every frame is shown for the same delay; the animation loops forever
 * or plays once. {@link #close()} ends the sequence; the stream itself stays open for its owner.
 */
public class AnimatedGIFWriter
{
	/**
	 * Name of the GIF plugin's native metadata format; the tree is read and written back under
	 * this name.
	 */
	private static final String FORMAT = "javax_imageio_gif_image_1.0";

	private final ImageWriter writer;
	private final ImageWriteParam param;
	private final IIOMetadata metadata;

	/**
	 * @param output the stream the GIF is written to
	 * @param imageType the BufferedImage type of the frames (e.g. BufferedImage.TYPE_INT_RGB)
	 * @param delayMs the time each frame is shown, in milliseconds (GIF keeps hundredths)
	 * @param loop true to repeat the animation without end, false to play it once
	 */
	public AnimatedGIFWriter(ImageOutputStream output, int imageType, int delayMs, boolean loop) throws IOException
	{
		// Takes the first GIF writer that ImageIO reports; with none, the constructor fails before
		// touching the stream.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("gif");
		if (!writers.hasNext())
		{
			throw new IOException("No GIF image writer is available.");
		}
		writer = writers.next();
		param = writer.getDefaultWriteParam();

		ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(imageType);
		// Default metadata for the frame type; all later edits go into this object, which every
		// frame then shares.
		metadata = writer.getDefaultImageMetadata(type, param);

		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);

		IIOMetadataNode control = child(root, "GraphicControlExtension");
		control.setAttribute("disposalMethod", "none");
		control.setAttribute("userInputFlag", "FALSE");
		control.setAttribute("transparentColorFlag", "FALSE");
		// GIF stores delays in hundredths of a second, so the milliseconds are divided by 10 with
		// truncation. For example, 250 ms gives 25, 5 ms gives 0, and a negative delay is clamped
		// to 0.
		control.setAttribute("delayTime", Integer.toString(Math.max(0, delayMs / 10)));
		control.setAttribute("transparentColorIndex", "0");

		if (loop)
		{
			// NETSCAPE2.0 application extension: sub-block 1, loop count 0 (forever).
			IIOMetadataNode extensions = child(root, "ApplicationExtensions");
			IIOMetadataNode extension = new IIOMetadataNode("ApplicationExtension");
			extension.setAttribute("applicationID", "NETSCAPE");
			extension.setAttribute("authenticationCode", "2.0");
			extension.setUserObject(new byte[] { 0x1, 0x0, 0x0 });
			extensions.appendChild(extension);
		}

		try
		{
			// The edited tree only takes effect once merged back. An invalid tree is rethrown as
			// IOException so the constructor declares one exception type.
			metadata.setFromTree(FORMAT, root);
		}
		catch (IIOInvalidTreeException e)
		{
			throw new IOException(e);
		}

		writer.setOutput(output);
		// Must come before the first writeToSequence. Passing null writes no stream-level
		// metadata, so the GIF's header information comes from the writer's defaults.
		writer.prepareWriteSequence(null);
	}

	/** Appends one frame to the animation. */
	public void writeToSequence(RenderedImage image) throws IOException
	{
		// Every frame carries the same metadata object, which is why all frames get the same delay
		// and, when looping, the same NETSCAPE extension.
		writer.writeToSequence(new IIOImage(image, null, metadata), param);
	}

	/** Ends the sequence (writes the GIF trailer). The output stream is not closed. */
	public void close() throws IOException
	{
		try
		{
			writer.endWriteSequence();
		}
		finally
		{
			// Dispose runs even if ending the sequence throws, so the writer's resources are
			// released either way.
			writer.dispose();
		}
	}

	/** Returns the child node of that name, adding it when the tree has none. */
	private static IIOMetadataNode child(IIOMetadataNode root, String name)
	{
		// Names are matched ignoring case, and the first match wins. The new node is appended only
		// when no child matches, so a second call with the same name returns that node.
		for (int i = 0; i < root.getLength(); i++)
		{
			if (root.item(i).getNodeName().equalsIgnoreCase(name))
			{
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
