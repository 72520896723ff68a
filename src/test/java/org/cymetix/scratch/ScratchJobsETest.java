package org.cymetix.scratch;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.*;
import org.cymetix.api.object.*;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.object.view.*;
import org.cymetix.manager.sidebar.action.SidebarActions;

class ScratchJobsETest
{
    @TempDir static Path user;
    static World world; static ApplicationFrame frame;
    static final Coordinate FORUM = new Coordinate(Math.toRadians(41.89), Math.toRadians(12.49));

    @BeforeAll static void window() throws Exception {
        world = ObjectTestWorld.open(user, "Scratch World");
        World reconstruction = new World(World.RECONSTRUCTION_NAME);
        reconstruction.factoidDatabase().initializeDatabaseConnection();
        reconstruction.factoidDatabase().clearBaseline();
        SwingUtilities.invokeAndWait(() -> { frame = ApplicationFrame.getApplicationFrame(); frame.setSize(1400, 900); frame.setVisible(true);
            frame.getDisplay().getDisplayPosition().setLocation4D(FORUM, CalendarDate.fromString2("150"), org.cymetix.model.world.structure.Building.TYPE.renderer().getZoomThreshold() / 4); });
    }

    static void paint(String tag) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                BufferedImage img = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
                frame.getContentPane().paint(img.createGraphics());
                javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/jobsE/" + tag + ".png"));
            } catch (Throwable t) { System.err.println("DBG paint " + tag); t.printStackTrace(); }
        });
    }

    static void tryType(RRObjectType t, String name, String... contents) throws Exception {
        System.err.println("DBG ===== " + t.name());
        RRObject o = ObjectTestWorld.make(world, name, t, contents);
        SwingUtilities.invokeAndWait(() -> SidebarActions.getSidebar().setObject(o));
        Thread.sleep(1500);
        paint("sb-" + t.name());
        var rclass = t.getAllowedLocationRelationshipClass();
        System.err.println("DBG loc rclass " + rclass + " rels " + t.relationships());
        SwingUtilities.invokeAndWait(() -> {
            for (RelationshipSidebar r : ObjectTestWorld.all(SidebarActions.getSidebar(), RelationshipSidebar.class)) {
                for (AbstractButton b : ObjectTestWorld.all(r, AbstractButton.class))
                    System.err.println("DBG pane " + r.relationship().getSimpleName() + " button " + b.getText() + " " + b.getAction());
            }
        });
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), RelationshipSidebar.class).stream()
                .filter(r -> r.relationship() == rclass)
                .flatMap(r -> ObjectTestWorld.all(r, AbstractButton.class).stream())
                .filter(b -> "Add data".equals(b.getText()) || b.getAction() instanceof org.cymetix.manager.object.action.AddDataFactoidAction).findFirst().ifPresentOrElse(AbstractButton::doClick, () -> System.err.println("DBG no add data")));
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {
            var p = SidebarActions.getSidebar().getSidebarPane();
            System.err.println("DBG pane now " + p.getClass().getSimpleName() + (p instanceof FactoidEditorSidebar f ? " editor " + f.getEditor() .getClass().getName(): ""));
            for (Component c : frame.getDisplay().getWorldControlLayer().getComponents()) System.err.println("DBG control " + c.getClass().getName() + " " + c.getBounds());
        });
        paint("ed-" + t.name());
        // click around in the in-map editor
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : frame.getDisplay().getWorldControlLayer().getComponents()) {
                if (c.getClass().getName().contains("InMapEditor")) {
                    int[][] pts = {{0,0},{40,0},{40,40},{0,40},{0,0}};
                    for (int[] p : pts) {
                        int x = c.getWidth()/2 + p[0], y = c.getHeight()/2 + p[1];
                        for (int id : new int[]{MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                            try { c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)); } catch (Throwable e) { System.err.println("DBG click"); e.printStackTrace(); }
                    }
                }
            }
            var p = SidebarActions.getSidebar().getSidebarPane();
            if (p instanceof FactoidEditorSidebar f && f.getEditor() instanceof org.cymetix.manager.object.edit.DataEditor de)
                System.err.println("DBG content " + de.getDataAsFactoidContent() + " edits " + f.getEditor().hasDataEdits());
        });
        paint("ed2-" + t.name());
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : frame.getDisplay().getWorldControlLayer().getComponents()) {
                if (c.getClass().getName().contains("InMapEditor")) {
                    for (AbstractButton b : ObjectTestWorld.all((Container) c, AbstractButton.class)) { System.err.println("DBG handle " + b.getClass().getSimpleName() + " " + b.getBounds()); }
                    ObjectTestWorld.all((Container) c, AbstractButton.class).stream().findFirst().ifPresent(AbstractButton::doClick);
                }
            }
            for (AbstractButton b : ObjectTestWorld.all(frame.getToolbar(), AbstractButton.class)) System.err.println("DBG tool " + b.getText() + " " + b.isEnabled());
            ObjectTestWorld.all(frame.getToolbar(), AbstractButton.class).stream().filter(b -> b.getText() != null && b.getText().startsWith("ADD") && b.isEnabled()).findFirst().ifPresent(b -> { System.err.println("DBG pressing " + b.getText()); b.doClick(); });
            var p = SidebarActions.getSidebar().getSidebarPane();
            if (p instanceof FactoidEditorSidebar f && f.getEditor() instanceof org.cymetix.manager.object.edit.DataEditor de)
                System.err.println("DBG content2 " + de.getDataAsFactoidContent() + " edits " + f.getEditor().hasDataEdits());
        });
        paint("ed3-" + t.name());
    }

    @Test void explore() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> { System.err.println("DBG uncaught " + th); e.printStackTrace(); });
        tryType(org.cymetix.model.world.structure.Wall.TYPE, "Servian Wall", "built");
        tryType(org.cymetix.model.technology.goods.Vessel.TYPE, "Argo", "exists", "[Movement] has location = " + FORUM.toFactoidFormat());
    }
}
