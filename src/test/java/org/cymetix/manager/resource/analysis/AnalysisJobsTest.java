/*
 * Drives the table editor's analysis jobs, plus the concave hull and the Pleiades importer,
 * against one world opened in the main window; without a display every test is skipped. The world
 * and its temporary folder are shared by all tests, and each test adds cities of its own. CSV and
 * GeoJSON files are written into that folder and loaded through DataSource.fromSource. The start
 * helper clicks the editor's button on the event thread and waits for the dialog's Start button.
 * It then clicks the chosen options and Start in one event-thread task, after which each test
 * polls the table model until the job's columns appear. The hull and importer are called directly
 * instead of through a dialog.
 */
package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.GenericEditor;
import org.cymetix.manager.resource.editor.TableEditor;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.geocoder.GeoNames;
import org.cymetix.manager.resource.parse.geocoder.Pleiades.PlaceNames;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.model.world.location.City;

/**
 * The table editor's analysis buttons, started as a user starts them (the button, then Start in
 * the analysis dialog), inside the main window, and the Pleiades importer's matching rules. Needs
 * a display.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AnalysisJobsTest
{
    /**
     * Static so the world opened once in window() can live here for every test. JUnit removes the
     * folder only after the last test.
     */
    @TempDir
    static Path user;

    /**
     * Every test adds places to this same world, so city names are kept distinct across tests.
     */
    static World world;

    @BeforeAll
    static void window() throws Exception
    {
        // Skips, rather than fails, every test when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        world = ObjectTestWorld.open(user, "Analysis Jobs");
        // Opening the world must have created the main window, whose cursor and display date later
        // tests read.
        assertNotNull(ApplicationFrame.getApplicationFrame());
    }

    private static CSV csv(String name, String content) throws Exception
    {
        Path file = user.resolve(name);
        Files.writeString(file, content);
        // Fails the test unless the file is read as CSV.
        return assertInstanceOf(CSV.class, DataSource.fromSource(new Source(file.toFile())));
    }

    /** Presses the editor's button, then the dialog's options that start with the texts given, then Start. */
    private static void start(TableEditor editor, String button, String... options) throws Exception
    {
        // The click is queued rather than waited for, because the test thread must go on to poll
        // for the dialog the click opens.
        SwingUtilities.invokeLater(() -> AIStandIn.all(editor, AbstractButton.class).stream()
                .filter(b -> button.equals(b.getText())).findFirst().orElseThrow().doClick());
        AIStandIn.waitFor(() -> startButton() != null, 20_000);
        // Options and Start run in one event-thread task, so the options are clicked in the order
        // given before Start. Each option is found by text prefix in any open window, and a
        // missing one throws. A click toggles a box, so naming a box already ticked unticks it.
        SwingUtilities.invokeAndWait(() -> {
            for (String option : options)
            {
                AIStandIn.all(Window.getWindows(), AbstractButton.class).stream()
                        .filter(b -> b.getText() != null && b.getText().startsWith(option)).findFirst().orElseThrow().doClick();
            }
            startButton().doClick();
        });
    }

    private static AbstractButton startButton()
    {
        // Looks only inside option panes of open windows. It returns null while none shows a Start
        // button, which is what start polls for.
        return AIStandIn.all(Window.getWindows(), JOptionPane.class).stream()
                .flatMap(pane -> AIStandIn.all(pane, AbstractButton.class).stream())
                .filter(b -> "Start".equals(b.getText())).findFirst().orElse(null);
    }

    @Test
    void identifyPlaceNamesWritesTheLocationsOfThisWorldsPlaces() throws Exception
    {
        // Coordinate takes latitude, then longitude, in radians; the table is expected to show
        // degrees.
        Coordinate ostia = new Coordinate(Math.toRadians(41.75), Math.toRadians(12.29));
        ObjectTestWorld.make(world, "Ostia", City.TYPE, "[Territory] has location = " + ostia.toFactoidFormat());
        ObjectTestWorld.make(world, "Antium", City.TYPE, "[Territory] has location = " + new Coordinate(Math.toRadians(41.45), Math.toRadians(12.63)).toFactoidFormat());
        // A place name at a cell's line end is a word of its own.
        CSV csv = csv("ports.csv", "Ostia,harbour of Rome\nPuteoli,\"harbour near Antium\nin Campania\"\n");
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        csv.layout(layout);
        // The viewer beside the editor shows the table.
        TableModel table = csv.toTable();
        TableEditor editor = new TableEditor(csv, null);

        // Besides the button, two options are clicked: the capitalized-word rule and generating
        // coordinates.
        start(editor, "Identify Place Names", "Single capitalized words", "Generate latitude and longitude");
        // The added columns are the third and fourth, latitude then longitude. An empty cell means
        // the job has not yet written row 0.
        AIStandIn.waitFor(() -> table.getColumnCount() == 4 && !String.valueOf(table.getValueAt(0, 2)).isEmpty(), 60_000);

        assertEquals(41.75, Double.parseDouble(String.valueOf(table.getValueAt(0, 2))), 1e-6);
        assertEquals(12.29, Double.parseDouble(String.valueOf(table.getValueAt(0, 3))), 1e-6);
        // The name is linked to the world's object; a name that is no place of this world gets
        // no link and no location.
        assertTrue(String.valueOf(table.getValueAt(0, 0)).contains(">Ostia</a>"), String.valueOf(table.getValueAt(0, 0)));
        // Puteoli stays plain text, since no city of that name is made.
        assertEquals("Puteoli", table.getValueAt(1, 0));
        assertEquals("", String.valueOf(table.getValueAt(1, 2)).trim());
        // Each place found is a point of the source's map layer.
        GeoVectorLayer layer = assertInstanceOf(GeoVectorLayer.class, csv.toLayer());
        // Two points are expected: Ostia from row 0, and Antium from row 1's quoted cell, even
        // though row 1's own coordinate cells stay blank.
        AIStandIn.waitFor(() -> layer.features().size() == 2, 20_000);
        // Compared as a set, so the order of features does not matter.
        assertEquals(Set.of("Ostia", "Antium"), layer.features().stream().map(f -> f.properties.get("Name")).collect(Collectors.toSet()));
    }

    @Test
    void identifyPlaceNamesLooksUpTheLayoutsNameColumnByDefault() throws Exception
    {
        ObjectTestWorld.make(world, "Tarracina", City.TYPE, "[Territory] has location = " + new Coordinate(Math.toRadians(41.29), Math.toRadians(13.25)).toFactoidFormat());
        CSV csv = csv("names.csv", "Tarracina,harbour of Latium\n");
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        csv.layout(layout);
        TableModel table = csv.toTable();
        TableEditor editor = new TableEditor(csv, null);

        // The names are taken from the layout's name column, the option chosen when the dialog opens.
        start(editor, "Identify Place Names", "Generate latitude and longitude");
        AIStandIn.waitFor(() -> table.getColumnCount() == 4 && !String.valueOf(table.getValueAt(0, 2)).isEmpty(), 60_000);

        // The radians given to make come back as 41.29 and 13.25 degrees.
        assertEquals(41.29, Double.parseDouble(String.valueOf(table.getValueAt(0, 2))), 1e-6);
        assertEquals(13.25, Double.parseDouble(String.valueOf(table.getValueAt(0, 3))), 1e-6);
    }

    /** A table of place names, each with its GeoNames link, laid out as such. */
    private static CSV linkedPlaces(String name, String text) throws Exception
    {
        CSV csv = csv(name, text);
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        // Column 1 is laid out as the GeoNames link field, the link the job follows.
        layout.datalayout.add(new DataLayout.GeoNamesURLField().from(new RecordPosition.Column(1)));
        csv.layout(layout);
        return csv;
    }

    @Test
    void gatherLinkedDataWritesTheCoordinatesOfTheLinkedPlaces() throws Exception
    {
        String link = "https://www.geonames.org/3172391/test-naples.html";
        Coordinate naples = new Coordinate(Math.toRadians(40.85), Math.toRadians(14.27));
        // A place looked up before is answered from the program's own cache of GeoNames links.
        IOUtilities.getPreferences(GeoNames.class).put(link, naples.toFactoidFormat());
        // The entry is removed in finally, even when an assertion fails, because preferences
        // outlive the temporary folder.
        try
        {
            CSV csv = linkedPlaces("links.csv", "Naples," + link + "\n");
            // The viewer beside the editor shows the table.
            TableModel table = csv.toTable();
            TableEditor editor = new TableEditor(csv, null);

            // No options are clicked, so the dialog's initial choices are used.
            start(editor, "Gather Linked Data");
            AIStandIn.waitFor(() -> table.getColumnCount() == 4 && !String.valueOf(table.getValueAt(0, 2)).isEmpty(), 60_000);

            // Row 0's new cells must hold the cached coordinate, converted back to degrees.
            assertEquals(40.85, Double.parseDouble(String.valueOf(table.getValueAt(0, 2))), 1e-6);
            assertEquals(14.27, Double.parseDouble(String.valueOf(table.getValueAt(0, 3))), 1e-6);
        }
        finally
        {
            IOUtilities.getPreferences(GeoNames.class).remove(link);
        }
    }

    @Test
    void gatherLinkedDataFollowsNoLinksOfAnUntickedSource() throws Exception
    {
        String link = "https://www.geonames.org/3169070/test-rome.html";
        // The cache answers this link, so empty cells afterwards can only mean the link was not
        // followed.
        IOUtilities.getPreferences(GeoNames.class).put(link, new Coordinate(Math.toRadians(41.89), Math.toRadians(12.48)).toFactoidFormat());
        try
        {
            CSV csv = linkedPlaces("unticked.csv", "Rome," + link + "\n");
            TableModel table = csv.toTable();
            TableEditor editor = new TableEditor(csv, null);

            // The user unticks the GeoNames box before Start.
            start(editor, "Gather Linked Data", "GeoNames");
            // The columns are added even when no source is followed, so their presence alone does
            // not show that the run has ended.
            AIStandIn.waitFor(() -> table.getColumnCount() == 4, 60_000);
            // The run sets the wait cursor before it adds the columns and resets it when done.
            SwingUtilities.invokeAndWait(() -> { });
            AIStandIn.waitFor(() -> ApplicationFrame.getApplicationFrame().getRootPane().getCursor().getType() == Cursor.DEFAULT_CURSOR, 60_000);

            // Only after the cursor resets are these empty cells the run's final result.
            assertEquals("", String.valueOf(table.getValueAt(0, 2)));
            assertEquals("", String.valueOf(table.getValueAt(0, 3)));
        }
        finally
        {
            IOUtilities.getPreferences(GeoNames.class).remove(link);
        }
    }

    @Test
    void concaveHullOutlinesOnEachDateOnlyThePointsThatExistThen() throws Exception
    {
        // GeoJSON lists longitude first, so A lies at latitude 41.0 and longitude 12.0, B 0.1
        // degrees east of A, and C 0.1 degrees north of A.
        Files.writeString(user.resolve("finds.geojson"), """
            {"type":"FeatureCollection","features":[
             {"type":"Feature","properties":{"name":"A"},"geometry":{"type":"Point","coordinates":[12.0,41.0]}},
             {"type":"Feature","properties":{"name":"B"},"geometry":{"type":"Point","coordinates":[12.1,41.0]}},
             {"type":"Feature","properties":{"name":"C"},"geometry":{"type":"Point","coordinates":[12.0,41.1]}}]}""");
        // The extent file starts with no features; the hull writes its outlines into it.
        Files.writeString(user.resolve("extents.geojson"), "{\"type\":\"FeatureCollection\",\"features\":[]}");
        GeoJSON finds = assertInstanceOf(GeoJSON.class, DataSource.fromSource(new Source(user.resolve("finds.geojson").toFile())));
        GeoJSON extents = assertInstanceOf(GeoJSON.class, DataSource.fromSource(new Source(user.resolve("extents.geojson").toFile())));
        // The main window's display date anchors the finds' ten-year span.
        CalendarDate date = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();
        // The finds exist for ten years from the display's date, so only the first of two 50-year
        // steps finds them.
        finds.getFeatures().forEach(f -> f.when = new When(date, 10));
        // The first supplier gives the source that receives the outlines, and the second gives an
        // editor on that source.
        ConcaveHull hull = new ConcaveHull(() -> extents, () -> new GenericEditor(extents, null));
        hull.config();
        // The controls are set between config() and perform(): finds as the other source, a 5 m
        // margin, 50-year steps and two steps.
        hull.jOtherSourceList.setModel(new DefaultComboBoxModel<>(new DataSource[] {finds}));
        hull.jRadius.setValue(5);
        hull.jTimeStep.setValue(50);
        hull.jTimeStepCount.setValue(2);
        hull.perform();
        // Exactly one feature, named for the display date's year. The second step, 50 years on,
        // has no finds alive and adds no outline.
        assertEquals(List.of("Extent in " + date.toYearString()), extents.getFeatures().stream().map(f -> f.name()).toList());
        // The margin is the 5 m asked for, so a point about 110 m south of A lies outside.
        Region outline = (Region)extents.getFeatures().iterator().next().geometry.get(0);
        // Coordinate takes latitude first, so this point is 0.001 degrees due south of A.
        assertFalse(outline.contains(new Coordinate(Math.toRadians(40.999), Math.toRadians(12.0))));
    }

    @Test
    void concaveHullFollowsTheNotchOfAnLAtTheLowestK() throws Exception
    {
        // A filled L of points 0.1 degrees apart: two columns up and two rows across.
        String points = IntStream.range(0, 25).filter(n -> n / 5 < 2 || n % 5 < 2)
            .mapToObj(n -> "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                + (12.0 + n / 5 * 0.1) + "," + (41.0 + n % 5 * 0.1) + "]}}")
            .collect(Collectors.joining(","));
        // In the points joined above, n/5 is the longitude step and n%5 the latitude step. The
        // filter keeps columns 0 and 1 and rows 0 and 1, 16 of the 25 points. For n = 7, 7/5 = 1
        // and 7%5 = 2, giving 12.1, 41.2, which is kept. For n = 13 the steps are 2 and 3, so that
        // point is dropped.
        Files.writeString(user.resolve("ell.geojson"), "{\"type\":\"FeatureCollection\",\"features\":[" + points + "]}");
        Files.writeString(user.resolve("ell-extent.geojson"), "{\"type\":\"FeatureCollection\",\"features\":[]}");
        GeoJSON ell = assertInstanceOf(GeoJSON.class, DataSource.fromSource(new Source(user.resolve("ell.geojson").toFile())));
        GeoJSON extent = assertInstanceOf(GeoJSON.class, DataSource.fromSource(new Source(user.resolve("ell-extent.geojson").toFile())));
        ConcaveHull hull = new ConcaveHull(() -> extent, () -> new GenericEditor(extent, null));
        hull.config();
        hull.jOtherSourceList.setModel(new DefaultComboBoxModel<>(new DataSource[] {ell}));
        // Zero margin and k = 1, with a single 50-year step, so only the hull's own edge is
        // tested.
        hull.jRadius.setValue(0);
        hull.jTimeStep.setValue(50);
        hull.jTimeStepCount.setValue(1);
        hull.jKValue.setValue(1);
        hull.perform();
        // The first geometry of the only outline feature.
        Region outline = (Region)extent.getFeatures().iterator().next().geometry.get(0);
        // Inside the L's inner corner, which only a looser hull cuts across.
        assertFalse(outline.contains(new Coordinate(Math.toRadians(41.13), Math.toRadians(12.13))));
    }

    @Test
    void pleiadesPlacesAreMatchedOnlyOneToOneUnlessTheirIdIsAlreadyLinked() throws Exception
    {
        Citation pleiades = new Citation();
        pleiades.cite = pleiades.name = "Pleiades";
        // An object's Pleiades ID is stored as a catalog code citing this citation, as done for
        // Cumae below.
        world.citationDatabase().add(pleiades);
        RRObject capua = ObjectTestWorld.make(world, "Capua", City.TYPE);
        RRObject nola = ObjectTestWorld.make(world, "Nola", City.TYPE);
        RRObject cumae = ObjectTestWorld.make(world, "Cumae", City.TYPE);
        // Cumae's catalog code 432815 is the same ID that cumaePlace carries.
        cumae.name().addOtherSpelling("432815", new Name.DisplayRule.CatalogCode(pleiades));

        PleiadesNameImporter.ImportIndex index = new PleiadesNameImporter.ImportIndex(pleiades);
        // Objects are added before places are considered, and resolve() runs last.
        List.of(capua, nola, cumae).forEach(index::add);
        // Capua: one place and one object of that name, so the two match one to one.
        PlaceNames capuaPlace = new PlaceNames("432754", Set.of("Capua"), Set.of("Capua"), List.of());
        PlaceNames nolaOrCumae = new PlaceNames("433032", Set.of("Nola", "Cumae"), Set.of("Nola"), List.of());
        // Named only Kyme, this place can reach Cumae only through the ID.
        PlaceNames cumaePlace = new PlaceNames("432815", Set.of("Kyme"), Set.of("Kyme"), List.of());
        List.of(capuaPlace, nolaOrCumae, cumaePlace).forEach(index::consider);

        Map<RRObject, PlaceNames> matches = index.resolve();
        // Cumae keeps the place its catalog ID links although another place has its name; that
        // place also names Nola, so Nola is left out as ambiguous.
        assertEquals(Map.of(capua, capuaPlace, cumae, cumaePlace), matches);
        // The one ambiguous object is Nola; Capua and Cumae are matched.
        assertEquals(1, index.ambiguousObjects());
    }
}
