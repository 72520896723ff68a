/*
 * Drives the application's main window on the Swing event thread to create, edit and save factoids
 * through the object sidebar, its factoid editor and the matching editor on the map. One window
 * and one world holding a few objects are built once for the class. Each test selects an object,
 * opens an editor from a sidebar button and acts on the map or the editor's fields. It then either
 * presses Done and checks MyFactoids.xml, or cancels. Helpers run code on the event thread, poll
 * for conditions and answer modal dialogs from a virtual thread.
 */
package org.cymetix.manager.object.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREventTimeline;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.action.AddDataFactoidAction;
import org.cymetix.manager.object.action.AddEventFactoidAction;
import org.cymetix.manager.object.action.AddLinkFactoidAction;
import org.cymetix.manager.object.action.AddMetaDataFactoidAction;
import org.cymetix.manager.object.action.VertexSimplifyAction;
import org.cymetix.manager.object.view.FactoidSidebar;
import org.cymetix.manager.object.view.RelationshipSidebar;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.PopulationData;
import org.cymetix.model.demography.PopulationEditor;
import org.cymetix.model.technology.goods.Tent;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.event.Vanished;
import org.cymetix.model.technology.knowledge.Book;
import org.cymetix.model.technology.knowledge.event.Assembled;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationEditor;
import org.cymetix.model.world.location.relationship.LocationInMapEditor;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryEditor;
import org.cymetix.model.world.location.relationship.TerritoryInMapEditor;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.route.RailTracks;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteEditor;
import org.cymetix.model.world.route.relationship.RouteInMapEditor;
import org.cymetix.model.world.route.relationship.Track;
import org.cymetix.model.world.route.relationship.TrackData;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.Wall;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.event.Renovated;

/**
 * Editing factoids from the object sidebar through the factoid editor and its map editor; the edits
 * are kept in the world's MyFactoids.xml. Needs a display (run under xvfb-run); without one it is
 * skipped.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FactoidEditingJobsTest
{
    /**
     * One user folder for the whole class, holding the shared world's files.
     */
    @TempDir
    static Path user;

    /**
     * Shared by every test, so objects made in one test remain for later ones.
     */
    static World world;
    static ApplicationFrame frame;
    /**
     * Latitude and longitude in radians: the point where Curia stands and where the map is placed.
     */
    static final Coordinate FORUM = new Coordinate(Math.toRadians(41.89), Math.toRadians(12.49));

    @BeforeAll
    static void window() throws Exception
    {
        // Skips every test in the class when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        world = ObjectTestWorld.open(user, "Editing World");
        ObjectTestWorld.make(world, "Curia", Building.TYPE, "built", "[Location] has location = " + FORUM.toFactoidFormat());
        ObjectTestWorld.make(world, "Servian Wall", Wall.TYPE, "built");
        ObjectTestWorld.make(world, "Testville", City.TYPE, "exists", "[Territory] has location = " + FORUM.toFactoidFormat());
        // Forum stands a little away from FORUM.
        ObjectTestWorld.make(world, "Forum", Building.TYPE, "built", "[Location] has location = "
                + new Coordinate(Math.toRadians(41.8925), Math.toRadians(12.4853)).toFactoidFormat());
        // An installation ships the baseline factoid database; this one starts empty, as a reconstruction makes it
        World reconstruction = new World(World.RECONSTRUCTION_NAME);
        reconstruction.factoidDatabase().initializeDatabaseConnection();
        reconstruction.factoidDatabase().clearBaseline();
        // Window work runs on the event thread; invokeAndWait returns only once the frame is shown
        // and the map is placed.
        SwingUtilities.invokeAndWait(() -> {
            frame = ApplicationFrame.getApplicationFrame();
            frame.setSize(1400, 900);
            frame.setVisible(true);
            // The map is placed at FORUM, with the zoom set to a quarter of the building
            // renderer's zoom threshold.
            frame.getDisplay().getDisplayPosition().setLocation4D(FORUM, CalendarDate.fromString2("150"), Building.TYPE.renderer().getZoomThreshold() / 4);
        });
    }

    /**
     * Runs the callable on the event thread and returns its value on the calling thread. The
     * one-element arrays carry the result and any checked exception out of the lambda, which
     * cannot assign local variables, and the exception is rethrown here. An Error such as a failed
     * assertion is not caught inside, so invokeAndWait reports it as an InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] x = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { x[0] = e; } });
        if (x[0] != null) throw x[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    /** Closes the editor with its Cancel button. */
    private static void cancel(FactoidEditorSidebar editor) throws Exception
    {
        // Throws if the editor has no button labelled Cancel.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(editor, AbstractButton.class).stream()
                .filter(b -> "Cancel".equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Checks up to 200 times, 50 ms apart, for about ten seconds; the condition runs on the
        // event thread each time.
        for (int i = 0; i < 200 && !onEdt(condition); i++) Thread.sleep(50);
        // A last check that fails the test if the condition never held.
        assertTrue(onEdt(condition));
    }

    /** Answers the editor's modal questions with the first of the answers given that a dialog offers. */
    private static Thread answering(String... answers)
    {
        // A separate thread is needed: a modal dialog opened by a click on the event thread keeps
        // that click from returning until the dialog closes, so the test's own thread stays stuck
        // in invokeAndWait.
        return Thread.ofVirtual().start(() -> {
            while (!Thread.currentThread().isInterrupted())
            {
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog d && d.isShowing())
                    {
                        // The first button whose text is one of the answers is clicked later on
                        // the event thread, which a modal dialog's own event loop still serves.
                        ObjectTestWorld.all(d, AbstractButton.class).stream().filter(b -> List.of(answers).contains(b.getText()))
                                .findFirst().ifPresent(b -> SwingUtilities.invokeLater(b::doClick));
                    }
                }
                // Polls every 200 ms; an interrupt during the sleep ends the thread, as does one
                // seen by the loop check.
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        });
    }

    private static String myFactoids() throws Exception
    {
        // Read from the current world's factoids folder, where the edits are kept.
        return Files.readString(new File(Directory.getCurrentWorld().persistence().source().toFile(), "factoids/MyFactoids.xml").toPath());
    }

    /** Selects the object and presses Add data on its sidebar's pane for the relationship. */
    private static FactoidEditorSidebar addData(String object, Class<?> rclass) throws Exception
    {
        return add(object, rclass, AddDataFactoidAction.class);
    }

    /** Selects the object and presses the pane's button for the relationship with that action. */
    private static FactoidEditorSidebar add(String object, Class<?> rclass, Class<?> action) throws Exception
    {
        // The object is looked up by name in the shared world on each call.
        RRObject o = world.object(new Name(object));
        SwingUtilities.invokeAndWait(() -> SidebarActions.getSidebar().setObject(o));
        // The relationship panes appear after setObject, so the test waits until one for that
        // relationship is there.
        await(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), RelationshipSidebar.class).stream().anyMatch(r -> r.relationship() == rclass));
        // Clicks the first button on that pane whose action is an instance of the given action
        // class.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), RelationshipSidebar.class).stream()
                .filter(r -> r.relationship() == rclass)
                .flatMap(r -> ObjectTestWorld.all(r, AbstractButton.class).stream())
                .filter(b -> action.isInstance(b.getAction())).findFirst().orElseThrow().doClick());
        // assertInstanceOf returns the pane cast to FactoidEditorSidebar, so the caller gets the
        // open editor.
        return onEdt(() -> assertInstanceOf(FactoidEditorSidebar.class, SidebarActions.getSidebar().getSidebarPane()));
    }

    /** Chooses a citation and presses Done, answering the editor's questions. */
    private static void done(FactoidEditorSidebar editor) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> editor.setCitation(Citation.lookup("Educated Guess")));
        // Started before Done, so the questions raised by the proposal are answered while the
        // click is still blocked on them.
        Thread answer = answering("No, leave the prior factiod", "Yes, just proceed", "Confirm");
        try
        {
            // The Done button is found by the current agent's proposal label rather than by fixed
            // text.
            SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(editor, AbstractButton.class).stream()
                    .filter(b -> Directory.getCurrentAgent().getProposalLabel().equals(b.getText())).findFirst().orElseThrow().doClick());
        }
        finally
        {
            // Interrupted in finally so the answering thread ends even when the click fails.
            answer.interrupt();
        }
        // After Done, the sidebar no longer shows the factoid editor.
        assertFalse(onEdt(() -> SidebarActions.getSidebar().getSidebarPane() instanceof FactoidEditorSidebar));
    }

    @Test
    void newLocationPlacedOnTheMapIsSavedAndBackAfterReload() throws Exception
    {
        // The object sidebar's Location pane: Add data
        FactoidEditorSidebar editor = addData("Curia", Location.class);
        // Add data on the Location pane opens a LocationEditor.
        assertInstanceOf(LocationEditor.class, editor.getEditor());

        // The map editor shows the building where it stands: one click lifts it, the next places it 40 pixels east
        LocationInMapEditor inMap = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), LocationInMapEditor.class).getFirst());
        SwingUtilities.invokeAndWait(() -> {
            // Click, move, click, all at the centre plus 40 pixels along x.
            for (int id : new int[] { MouseEvent.MOUSE_CLICKED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED })
                inMap.dispatchEvent(new MouseEvent(inMap, id, System.currentTimeMillis(), 0, inMap.getWidth() / 2 + 40, inMap.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
        });
        Coordinate placed = onEdt(() -> ((LocationEditor) editor.getEditor()).getDataAsCoordinate());
        // East of FORUM means a larger longitude; the placed coordinate is the failure message.
        assertTrue(placed.longitude > FORUM.longitude, placed.toString());
        // The exact factoid text the editor should save, built from the placed coordinate.
        String content = ("[Location] has location = " + placed.toFactoidFormat()).strip();

        done(editor);
        assertTrue(myFactoids().contains(content), myFactoids());

        // Edit > History engine > Reload this world
        CompletableFuture<WorldEvent> loaded = new CompletableFuture<>();
        // The listener is added before the menu click, so the loaded event cannot be missed.
        world.addWorldListener(e -> { if (e instanceof WorldEvent.WorldLoadedEvent) loaded.complete(e); });
        SwingUtilities.invokeAndWait(() -> menuItem("Reload this world...").doClick());
        // Waits up to 60 seconds for the reload to finish.
        loaded.get(60, TimeUnit.SECONDS);
        // Looked up again after the reload.
        RRObject reloaded = world.object(new Name("Curia"));
        // The reloaded world's database holds a factoid for Curia with the same content.
        assertTrue(world.factoidDatabase().getByObject(reloaded.name()).stream().anyMatch(f -> content.equals(f.content)));
    }

    @Test
    void routeGrowsByAVertexAddedFromTheMapEditorsToolbar() throws Exception
    {
        FactoidEditorSidebar editor = addData("Servian Wall", Route.class);
        RouteEditor route = assertInstanceOf(RouteEditor.class, editor.getEditor());
        RouteInMapEditor inMap = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), RouteInMapEditor.class).getFirst());

        // Press the route's one vertex, then ADD CLOCKWISE on the map's toolbar
        SwingUtilities.invokeAndWait(() -> {
            // In one event-thread task the vertex is pressed before the toolbar button, so the
            // button acts on the selected vertex.
            VertexHandleButton handle = ObjectTestWorld.all(inMap, VertexHandleButton.class).getFirst();
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                handle.dispatchEvent(new MouseEvent(handle, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            ObjectTestWorld.all(frame.getToolbar(), AbstractButton.class).stream()
                    .filter(b -> "ADD CLOCKWISE".equals(b.getText()) && b.isEnabled()).findFirst().orElseThrow().doClick();
        });
        String content = onEdt(() -> route.getDataAsFactoidContent()).strip();
        assertTrue(route.hasDataEdits());
        // Splitting on ") (" gives two parts, one per coordinate: the route's single vertex plus
        // the one added.
        assertTrue(content.startsWith("[Route] has path = ") && content.split("\\) \\(").length == 2, content);

        done(editor);
        assertTrue(myFactoids().contains(content), myFactoids());
    }

    /** Presses the map editor's first vertex and the map toolbar's buttons in turn, then the Delete key. */
    private static void pressAndDelete(Container inMap, String... buttons) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            VertexHandleButton handle = ObjectTestWorld.all(inMap, VertexHandleButton.class).getFirst();
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                handle.dispatchEvent(new MouseEvent(handle, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            for (String text : buttons)
                ObjectTestWorld.all(frame.getToolbar(), AbstractButton.class).stream()
                        .filter(b -> text.equals(b.getText()) && b.isEnabled()).findFirst().orElseThrow().doClick();
            // Looked up again once the buttons have changed the vertices, so the key reaches a
            // handle that is on the map now.
            handle = ObjectTestWorld.all(inMap, VertexHandleButton.class).getFirst();
            // The Delete key is sent as a key release.
            handle.dispatchEvent(new KeyEvent(handle, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        });
    }

    @Test
    void deletingAllTheSelectedVerticesOfARouteKeepsItsFirst() throws Exception
    {
        FactoidEditorSidebar editor = addData("Servian Wall", Route.class);
        RouteEditor route = assertInstanceOf(RouteEditor.class, editor.getEditor());
        RouteInMapEditor inMap = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), RouteInMapEditor.class).getFirst());
        // The first vertex as factoid text, to compare with after the deletion.
        String first = onEdt(() -> route.getData().route().getCoordinate(0).toFactoidFormat());

        // Two additions make three vertices; all three are then selected and deleted.
        pressAndDelete(inMap, "ADD CLOCKWISE", "ADD CLOCKWISE", "SELECT ALL");
        // Only the first vertex is left in the path.
        assertEquals(("[Route] has path = " + first).strip(), onEdt(() -> route.getDataAsFactoidContent()).strip());
        cancel(editor);
    }

    @Test
    void deletingAllTheSelectedVerticesOfANewBorderKeepsThree() throws Exception
    {
        // A new nation with no border, made for this test only.
        ObjectTestWorld.make(world, "Latium", Nation.TYPE, "exists");
        FactoidEditorSidebar editor = addData("Latium", Territory.class);
        TerritoryEditor border = assertInstanceOf(TerritoryEditor.class, editor.getEditor());
        TerritoryInMapEditor inMap = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), TerritoryInMapEditor.class).getFirst());

        pressAndDelete(inMap, "SELECT ALL");
        // Deleting every vertex of the new border still leaves three border coordinates.
        assertEquals(3, onEdt(() -> border.getData().getMainRegion().getNumberOfBorderCoordinates()));
        cancel(editor);
    }

    @Test
    void metadataTypedInTheEditorIsSaved() throws Exception
    {
        RRObject o = world.object(new Name("Forum"));
        SwingUtilities.invokeAndWait(() -> SidebarActions.getSidebar().setObject(o));
        // The factoid pane's button for a special factoid
        await(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), FactoidSidebar.class).stream()
                .flatMap(f -> ObjectTestWorld.all(f, AbstractButton.class).stream()).anyMatch(b -> b.getAction() instanceof AddMetaDataFactoidAction));
        // The metadata button sits on the factoid pane rather than on a relationship pane, so add
        // cannot reach it.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), FactoidSidebar.class).stream()
                .flatMap(f -> ObjectTestWorld.all(f, AbstractButton.class).stream())
                .filter(b -> b.getAction() instanceof AddMetaDataFactoidAction).findFirst().orElseThrow().doClick());
        FactoidEditorSidebar editor = onEdt(() -> assertInstanceOf(FactoidEditorSidebar.class, SidebarActions.getSidebar().getSidebarPane()));
        MetaDataEditor metadata = assertInstanceOf(MetaDataEditor.class, editor.getEditor());
        // The editor opens on the displayname key.
        assertTrue("displayname".equals(metadata.getSelectedItem()));

        SwingUtilities.invokeAndWait(() -> {
            // Only a text field that is showing is used.
            javax.swing.JTextField value = ObjectTestWorld.all(metadata, javax.swing.JTextField.class).stream().filter(Component::isShowing).findFirst().orElseThrow();
            value.setText("Forum Romanum");
            // A key press follows setText, as typing would send one; setText alone sends no key
            // event.
            value.dispatchEvent(new java.awt.event.KeyEvent(value, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_M, 'm'));
        });
        String content = onEdt(() -> metadata.getDataAsFactoidContent()).strip();
        assertTrue(content.startsWith("displayname = Forum Romanum"), content);

        done(editor);
        assertTrue(myFactoids().contains(content), myFactoids());
    }

    @Test
    void eventChosenInTheEditorIsSaved() throws Exception
    {
        RRObject o = world.object(new Name("Forum"));
        SwingUtilities.invokeAndWait(() -> SidebarActions.getSidebar().setObject(o));
        await(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), FactoidSidebar.class).stream()
                .flatMap(f -> ObjectTestWorld.all(f, AbstractButton.class).stream()).anyMatch(b -> b.getAction() instanceof AddEventFactoidAction));
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(SidebarActions.getSidebar(), FactoidSidebar.class).stream()
                .flatMap(f -> ObjectTestWorld.all(f, AbstractButton.class).stream())
                .filter(b -> b.getAction() instanceof AddEventFactoidAction).findFirst().orElseThrow().doClick());
        FactoidEditorSidebar editor = onEdt(() -> assertInstanceOf(FactoidEditorSidebar.class, SidebarActions.getSidebar().getSidebarPane()));
        BasicEventEditor event = assertInstanceOf(BasicEventEditor.class, editor.getEditor());
        // The event list offers the type's events: pick "renovated"
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(event, javax.swing.JComboBox.class).stream()
                .filter(b -> "eventlist".equals(b.getName())).findFirst().orElseThrow().setSelectedItem(Renovated.class));
        // The content ends with the event's name, made from the class name by fromCamelCase.
        String content = onEdt(() -> event.getDataAsFactoidContent()).strip();
        assertTrue(content.endsWith(RREvent.fromCamelCase(Renovated.class)), content);

        done(editor);
        // The saved line must hold both Forum's object attribute and the event content after the
        // tag's closing bracket.
        assertTrue(myFactoids().lines().anyMatch(l -> l.contains("object=\"Forum\"") && l.contains("> " + content)), myFactoids());
    }

    @Test
    void linkToAnObjectCheckedOnTheMapIsSaved() throws Exception
    {
        // The link button on Testville's Structures pane.
        FactoidEditorSidebar editor = add("Testville", Structures.class, AddLinkFactoidAction.class);
        BasicLinkEditor link = assertInstanceOf(BasicLinkEditor.class, editor.getEditor());
        // The map shows a check box over each building that may be linked
        await(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), FactoidMultiInMapEditor.class).stream()
                .anyMatch(e -> !ObjectTestWorld.all(e, javax.swing.JCheckBox.class).isEmpty()));
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), FactoidMultiInMapEditor.class).stream()
                .flatMap(e -> ObjectTestWorld.all(e, javax.swing.JCheckBox.class).stream()).findFirst().orElseThrow().doClick());
        String content = onEdt(() -> link.getDataAsFactoidContent()).strip();
        // Either building may get the first check box, so either name is accepted.
        assertTrue(content.startsWith("[Structures]") && (content.endsWith(" is [Forum]") || content.endsWith(" is [Curia]")), content);

        done(editor);
        assertTrue(myFactoids().contains(content), myFactoids());
    }

    @Test
    void anObjectChosenFromTheRecentlyLinkedListIsLinked() throws Exception
    {
        FactoidEditorSidebar editor = add("Testville", Structures.class, AddLinkFactoidAction.class);
        BasicLinkEditor link = assertInstanceOf(BasicLinkEditor.class, editor.getEditor());
        org.cymetix.manager.util.selector.SearchSelector search = onEdt(() -> ObjectTestWorld.all(link, org.cymetix.manager.util.selector.SearchSelector.class).getFirst());
        // A link written to the typed name records it; the box is then cleared and the name chosen again from the list
        SwingUtilities.invokeAndWait(() -> { search.setText("Curia"); link.getDataAsFactoidContent(); search.setText(""); });
        // The recent list is the combo box whose model is a BasicLinkEditor.PersistentList.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(link, javax.swing.JComboBox.class).stream()
                .filter(c -> c.getModel() instanceof BasicLinkEditor.PersistentList).findFirst().orElseThrow().setSelectedItem("Curia"));

        String content = onEdt(() -> link.getDataAsFactoidContent()).strip();
        // Curia must come from the list choice, since the text box is empty.
        assertTrue(content.startsWith("[Structures]") && content.endsWith(" is [Curia]"), content);
        cancel(editor);
    }

    @Test
    void dataWrittenWithNoSpaceBeforeTheEqualsSignIsRead() throws Exception
    {
        // "population=5000" has no spaces around the equals sign.
        RRObject ostia = ObjectTestWorld.make(world, "Ostia", City.TYPE, "exists", "[Population] has population=5000");

        // The state on date 100 reads a population of 5000.
        assertEquals(5000, ostia.stateOn(CalendarDate.fromString2("100")).relationship(PopulationData.class).population());
    }

    @Test
    void populationTermTypedInTheEditorGivesItsCount() throws Exception
    {
        FactoidEditorSidebar editor = addData("Testville", Population.class);
        PopulationEditor population = assertInstanceOf(PopulationEditor.class, editor.getEditor());
        // The word abandoned goes into the first formatted field, where a number is expected.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(population, javax.swing.JFormattedTextField.class).getFirst().setText("abandoned"));

        // The term gives a population of 0.
        assertEquals(0, onEdt(() -> ((PopulationData) population.getData()).population()));
        cancel(editor);
    }

    @Test
    void wordTypedAsANumberIsInvalid() throws Exception
    {
        ObjectTestWorld.make(world, "Via Nova", RailTracks.TYPE, "built");
        FactoidEditorSidebar editor = addData("Via Nova", Track.class);
        BasicDataEditor track = assertInstanceOf(BasicDataEditor.class, editor.getEditor());
        // A word typed into the track's number field.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(track, javax.swing.JFormattedTextField.class).getFirst().setText("wide"));

        // The IllegalArgumentException thrown on the event thread is rethrown on this thread by
        // onEdt.
        assertThrows(IllegalArgumentException.class, () -> onEdt(track::getDataAsFactoidContent));
        cancel(editor);
    }

    @Test
    void assembledRecordsAnAssembledEvent() throws Exception
    {
        // The Tent is made with the assembled factoid, which must give its state an Assembled
        // event.
        RRObject tent = ObjectTestWorld.make(world, "Tent", Tent.TYPE, "assembled");

        assertTrue(tent.stateOn(CalendarDate.fromString2("100")).events().stream().anyMatch(e -> e instanceof Assembled));
    }

    @Test
    void vanishedRecordsAVanishedEvent() throws Exception
    {
        RRObject ship = ObjectTestWorld.make(world, "Flying Dutchman", Ship.TYPE, "vanished");

        // Vanished is searched for on the ship's whole event timeline rather than in one date's
        // state.
        assertTrue(RREventTimeline.of(ship).anyMatch(e -> e instanceof Vanished));
    }

    @Test
    void trackDataIsLinkedToItsRailTracksThroughTheTrackLink() throws Exception
    {
        RRObject line = ObjectTestWorld.make(world, "Appian Line", RailTracks.TYPE, "built", "[Track] has width = 1.0");

        // For the line, the TrackData relationship reports Track.OfTracks as its link class.
        assertEquals(Track.OfTracks.class, line.stateOn(CalendarDate.fromString2("100")).relationship(TrackData.class).getRelationshipLinkClass(line));
    }

    @Test
    void aSecondEarlierWrittenDateIsRefused() throws Exception
    {
        RRObject annals = ObjectTestWorld.make(world, "Annals", Book.TYPE, "written");
        // A second written factoid for the same book, dated 90.
        Factoid earlier = new Factoid(annals.name(), CalendarDate.fromString2("90"), "written", Citation.lookup("General Knowledge"));

        // Proposing it fails with a ProposalException.
        assertThrows(ProposalException.class, () -> world.engine().propose(annals, earlier, world.userAgent()));
    }

    @Test
    void simplifyingOneFootprintPolygonKeepsTheOthers() throws Exception
    {
        // The first polygon has six points, four of them on the line x = 10, with (10,5) and
        // (10,5.001) almost together; the second has four points.
        ObjectTestWorld.make(world, "Temple", Building.TYPE, "built", "[Structure] has footprint = "
                + "polygon (+0,+0,+0) (+10,+0,+0) (+10,+5,+0) (+10,+5.001,+0) (+10,+10,+0) (+0,+10,+0) ; "
                + "polygon (+20,+0,+0) (+30,+0,+0) (+30,+10,+0) (+20,+10,+0) ; ");
        FactoidEditorSidebar editor = addData("Temple", Structure.class);
        // Waits until the map editor shows at least two element selector buttons.
        await(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), Pattern3DInMapEditor.class).stream()
                .anyMatch(e -> ObjectTestWorld.all(e, VertexElement3DSelectorButton.class).size() >= 2));
        Pattern3DInMapEditor inMap = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), Pattern3DInMapEditor.class).getFirst());
        // Press the six-point polygon's handle, then Simplify on the map's toolbar, and OK
        SwingUtilities.invokeAndWait(() -> {
            // The six-point polygon's handle is picked by the number of points in its element.
            VertexHandleButton polygon = ObjectTestWorld.all(inMap, VertexElement3DSelectorButton.class).stream()
                    .filter(b -> ((Polygon) b.getElement()).points().length == 6).findFirst().orElseThrow();
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                polygon.dispatchEvent(new MouseEvent(polygon, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        // The OK that follows Simplify is clicked from the answering thread.
        Thread answer = answering("OK");
        try
        {
            SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(frame.getToolbar(), AbstractButton.class).stream()
                    .filter(b -> b.getAction() instanceof VertexSimplifyAction && b.isEnabled()).findFirst().orElseThrow().doClick());
        }
        finally
        {
            answer.interrupt();
        }
        // Point counts of every polygon left in the pattern, smallest first.
        List<Integer> points = onEdt(() -> inMap.getDataAsPattern3D().getElements().stream().map(e -> ((Polygon) e).points().length).sorted().toList());
        // More than one polygon must remain, and the smallest count must be below six.
        assertTrue(points.size() > 1 && points.getFirst() < 6, points.toString());
        cancel(editor);
    }

    private static JMenuItem menuItem(String text)
    {
        // Walks the menu bar's components breadth first: pop takes from the front and addAll
        // appends to the back.
        java.util.ArrayDeque<Component> todo = new java.util.ArrayDeque<>(List.of(frame.getJMenuBar().getComponents()));
        while (!todo.isEmpty())
        {
            Component c = todo.pop();
            // A menu's own items are queued; any other item is matched by its text.
            if (c instanceof JMenu m) todo.addAll(List.of(m.getMenuComponents()));
            else if (c instanceof JMenuItem m && text.equals(m.getText())) return m;
        }
        // No item in any menu has that text.
        throw new AssertionError("no menu item " + text);
    }
}
