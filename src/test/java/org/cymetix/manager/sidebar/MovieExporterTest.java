package org.cymetix.manager.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.kernal.io.IOUtilities;

/**
 * Share > Export movie: the exporter's writers, chosen by the file name, write the rendered frames
 * into an animated GIF or an MP4 that reads back with every frame.
 */
class MovieExporterTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void paths() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
    }

    /** Runs the exporter's writer of that class over three frames, as its export thread does. */
    private static File export(String writerClass, String filename) throws Exception
    {
        MovieExporter exporter = new MovieExporter();
        Class<?> c = Class.forName(MovieExporter.class.getName() + "$" + writerClass);
        Constructor<?> constructor = c.getDeclaredConstructor(MovieExporter.class);
        constructor.setAccessible(true);
        Object writer = constructor.newInstance(exporter);
        Method init = c.getDeclaredMethod("init", File.class);
        Method write = c.getDeclaredMethod("write", BufferedImage.class);
        Method finish = c.getDeclaredMethod("finish");
        Method close = c.getDeclaredMethod("close");
        for (Method m : new Method[] { init, write, finish, close }) m.setAccessible(true);

        File file = user.resolve(filename).toFile();
        init.invoke(writer, file);
        try
        {
            for (Color color : new Color[] { Color.RED, Color.GREEN, Color.BLUE })
            {
                // An odd size, as the display may render.
                BufferedImage frame = new BufferedImage(65, 47, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.setColor(color);
                g.fillRect(0, 0, 65, 47);
                g.dispose();
                write.invoke(writer, frame);
            }
            finish.invoke(writer);
        }
        finally
        {
            close.invoke(writer);
        }
        return file;
    }

    @Test
    void gifHoldsEveryFrame() throws Exception
    {
        File gif = export("GIFWriterWrapper", "movie.gif");

        try (ImageInputStream in = ImageIO.createImageInputStream(gif))
        {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            BufferedImage last = reader.read(2);
            assertEquals(65, last.getWidth());
            assertEquals(Color.BLUE.getRGB(), last.getRGB(30, 20));
            reader.dispose();
        }
    }

    @Test
    void mp4HoldsEveryFrameAtAnEvenSize() throws Exception
    {
        File mp4 = export("MPEGWriterWrapper", "movie.mp4");

        try (var channel = NIOUtils.readableChannel(mp4))
        {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            int frames = 0;
            Picture picture;
            Picture first = null;
            while ((picture = grab.getNativeFrame()) != null)
            {
                if (first == null) first = picture;
                frames++;
            }
            assertEquals(3, frames);
            assertNotNull(first);
            assertEquals(64, first.getCroppedWidth());
            assertEquals(46, first.getCroppedHeight());
        }
    }
}
