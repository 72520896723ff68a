/*
 * Sets up a world for the UI tests. open points the user and installed paths into a temporary
 * folder, then registers, loads and makes current a new world. It waits for the world's loaded
 * event and adds the reference citations that make looks up. make creates objects and proposes
 * factoids through the world's engine, while all and dialog search the Swing component tree and
 * the open windows.
 */
package org.cymetix.manager.object;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import javax.swing.JDialog;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.WorldManagementUtilities;

/** Test fixture: a new, editable world in a temporary user folder, and objects made in it as the engine makes them. */
public final class ObjectTestWorld
{
    private ObjectTestWorld() {}

    /** Opens a new world as World > New world... does, and makes it current. */
    public static World open(Path user, String name) throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        // The installed path sits inside the temporary user folder, so nothing outside it is read.
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
        World w = new World(name);
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        Directory.addWorld(w);
        Directory.setCurrentWorld(w);
        CompletableFuture<WorldEvent> done = new CompletableFuture<>();
        // The listener is added before load so a load that finishes early can't be missed; get
        // then fails with a TimeoutException after 60 seconds.
        w.addWorldListener(e -> { if (e instanceof WorldEvent.WorldLoadedEvent) done.complete(e); });
        w.persistence().load();
        done.get(60, TimeUnit.SECONDS);
        // The reference citations that the installed factoids hold (installed/factoids/ReferenceCitations.xml)
        for (String reference : List.of("General Knowledge", "Educated Guess"))
        {
            Citation c = new Citation();
            c.cite = c.name = reference;
            // Without these, Citation.lookup("General Knowledge") in make would have nothing to
            // find.
            w.citationDatabase().add(c);
        }
        return w;
    }

    /** Creates an object of the type and proposes its type factoid and the dated factoids given. */
    public static RRObject make(World w, String n, RRObjectType t, String... contents) throws Exception
    {
        Name name = new Name(n);
        Citation cite = Citation.lookup("General Knowledge");
        // The type factoid has no date; every content factoid below gets the same date.
        Factoid type = new Factoid(name, null, "type = " + t.name(), cite);
        RRObject o = w.engine().create(name, t);
        // Proposals go through the engine as the world's user agent.
        w.engine().propose(o, type, w.userAgent());
        for (String content : contents)
        {
            w.engine().propose(o, new Factoid(name, CalendarDate.fromString2("100"), content, cite), w.userAgent());
        }
        return o;
    }

    /** Every component of the type under c, depth first. */
    public static <T extends Component> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            // A match is added before its descendants, so the list is in pre-order.
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container cc) found.addAll(all(cc, type));
        }
        return found;
    }

    /** Waits up to the given milliseconds for a showing dialog with this title. */
    public static JDialog dialog(String title, long millis) throws InterruptedException
    {
        // Checks every 50 ms. With millis 0 it checks once, sleeps 50 ms, then throws.
        for (long waited = 0; waited <= millis; waited += 50)
        {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("the dialog \"" + title + "\" did not open");
    }
}
