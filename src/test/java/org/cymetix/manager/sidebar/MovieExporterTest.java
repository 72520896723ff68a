/*
 * Exercises Share > Export movie from the main window and the exporter's private GIF and MP4
 * writers. export() reaches a nested writer class through reflection and calls init, write, finish
 * and close in that order over three odd-sized frames. The format tests then read the file back.
 * The window tests drive menus, fields and buttons on the event thread, wait for the resulting
 * dialog through ObjectTestWorld.dialog, and poll for the state that follows it.
 */
package org.cymetix.manager.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.sidebar.action.SidebarActions;

/**
 * Share > Export movie: the export from the main window, and the exporter's writers, chosen by the
 * file name, that write the rendered frames into an animated GIF or an MP4 that reads back with
 * every frame. The export needs a display (run under xvfb-run); without one it is skipped.
 */
class MovieExporterTest
{
    /**
     * Static, so the static setup can make it the program's user path for every test.
     */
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
        // Nested classes are named with a "$" after the outer class name.
        Class<?> c = Class.forName(MovieExporter.class.getName() + "$" + writerClass);
        // An inner class's constructor takes the enclosing MovieExporter as its first parameter.
        Constructor<?> constructor = c.getDeclaredConstructor(MovieExporter.class);
        constructor.setAccessible(true);
        Object writer = constructor.newInstance(exporter);
        Method init = c.getDeclaredMethod("init", File.class);
        Method write = c.getDeclaredMethod("write", BufferedImage.class);
        Method finish = c.getDeclaredMethod("finish");
        Method close = c.getDeclaredMethod("close");
        // The writer's members are private, so each one is made accessible before it is invoked.
        for (Method m : new Method[] { init, write, finish, close }) m.setAccessible(true);

        File file = user.resolve(filename).toFile();
        // init comes before any write.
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
            // finish runs only after all frames are written; close runs in finally so the file is
            // released even when a write throws.
            finish.invoke(writer);
        }
        finally
        {
            close.invoke(writer);
        }
        return file;
    }

    /**
     * Share > Export movie, Create Movie, then OK on "Export complete.": the map is back at the start
     * date and the event thread still answers.
     */
    @Test
    @Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void exportEndsAtTheStartDateWithTheProgramUsable() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        ObjectTestWorld.open(user, "Movie World");
        // A one-element array, so the lambda running on the event thread can hand the frame back.
        ApplicationFrame[] frame = new ApplicationFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = ApplicationFrame.getApplicationFrame();
            frame[0].setSize(800, 600);
            frame[0].setVisible(true);
        });
        DisplayPosition dp = frame[0].getDisplay().getDisplayPosition();
        // Recorded before the export so it can be compared with the date the export leaves behind.
        CalendarDate start = dp.getCalendarDate();
        // The map's listeners are Swing code: every move of the export reaches them on the event thread
        List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records, for every change of the map, whether it arrived on the event thread. The list
        // is copy-on-write because it is filled on other threads while the test reads it.
        ChangeListener listener = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
        dp.addChangeListener(listener);
        SwingUtilities.invokeAndWait(() -> {
            // Searches every menu of the menu bar for the item by its text and clicks it on the
            // event thread.
            for (JMenu menu : ObjectTestWorld.all(frame[0].getJMenuBar(), JMenu.class))
                for (Component c : menu.getMenuComponents())
                    if (c instanceof JMenuItem m && "Export movie to file".equals(m.getText())) m.doClick();
            // The menu item leaves the sidebar showing a MovieExporter.
            MovieExporter exporter = (MovieExporter) SidebarActions.getSidebar().getSidebarPane();
            // Ten years a frame: four frames over the 20 years offered
            ObjectTestWorld.all(exporter, JTextField.class).stream().filter(f -> "Date step per movie frame".equals(f.getToolTipText()))
                    .findFirst().orElseThrow().setText("10");
            ObjectTestWorld.all(exporter, JButton.class).stream().filter(b -> "Create Movie".equals(b.getText())).findFirst().orElseThrow().doClick();
        });

        // Waits up to 60 seconds for the export's dialog.
        JDialog shown = ObjectTestWorld.dialog("Export Complete", 60_000);
        // The click is queued with invokeLater, so the test thread moves straight on to polling.
        // The dialog's first button is its OK.
        SwingUtilities.invokeLater(() -> ObjectTestWorld.all(shown.getContentPane(), JButton.class).get(0).doClick());

        // Polls up to 100 times, 50 ms apart, so for about 5 seconds.
        for (int i = 0; i < 100 && !start.equals(dp.getCalendarDate()); i++) Thread.sleep(50);
        assertEquals(start, dp.getCalendarDate());
        // The event thread answers
        SwingUtilities.invokeAndWait(() -> {});
        dp.removeChangeListener(listener);
        // The message lists every recorded flag.
        assertFalse(onEventThread.contains(false), onEventThread.toString());
    }

    /** Create Movie with a step that is no number: after the error Create Movie can be pressed again. */
    @Test
    void aStepThatIsNoNumberLeavesCreateMovieUsable() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the error dialog needs a display");
        // An exporter built on its own, without opening a world or the main window.
        MovieExporter exporter = new MovieExporter();
        JButton create = ObjectTestWorld.all(exporter, JButton.class).stream().filter(b -> "Create Movie".equals(b.getText())).findFirst().orElseThrow();
        ObjectTestWorld.all(exporter, JTextField.class).stream().filter(f -> "Date step per movie frame".equals(f.getToolTipText()))
                .findFirst().orElseThrow().setText("ten");
        // The click is queued, so the error dialog it raises does not hold up the test thread.
        SwingUtilities.invokeLater(create::doClick);

        JDialog shown = ObjectTestWorld.dialog("Configuration Error", 20_000);
        SwingUtilities.invokeLater(() -> ObjectTestWorld.all(shown.getContentPane(), JButton.class).get(0).doClick());

        // Gives Create Movie up to 5 seconds to be enabled again after the dialog closes.
        for (int i = 0; i < 100 && !create.isEnabled(); i++) Thread.sleep(50);
        assertTrue(create.isEnabled());
    }

    @Test
    void gifHoldsEveryFrame() throws Exception
    {
        File gif = export("GIFWriterWrapper", "movie.gif");

        try (ImageInputStream in = ImageIO.createImageInputStream(gif))
        {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // getNumImages(true) reads through the whole file to count the frames.
            assertEquals(3, reader.getNumImages(true));
            BufferedImage last = reader.read(2);
            assertEquals(65, last.getWidth());
            // A pixel in the middle of the last frame keeps exactly the blue that was drawn.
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
            // getNativeFrame returns null once the frames run out.
            while ((picture = grab.getNativeFrame()) != null)
            {
                if (first == null) first = picture;
                frames++;
            }
            assertEquals(3, frames);
            assertNotNull(first);
            // The 65x47 frames come back as 64x46, one pixel smaller in each direction to an even
            // size.
            assertEquals(64, first.getCroppedWidth());
            assertEquals(46, first.getCroppedHeight());
        }
    }
}
