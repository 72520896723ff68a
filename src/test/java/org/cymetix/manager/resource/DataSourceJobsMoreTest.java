/*
 * Drives the real main window end to end. It adds data sources through the menu or through the
 * overlay's import button, and checks which source type each one becomes and which viewer the
 * sidebar shows for it. It also presses TRANSFORM, Transform, Import or Add to turn sources into
 * objects of the world. A local HttpServer on a free port serves fixed pages, RDF, and an Overpass
 * interpreter reply read from a volatile field. Windows and viewers appear asynchronously, so the
 * onEdt helper runs each lookup on the Swing event thread and await polls until a lookup succeeds.
 * The world, frame and server are static and shared, so sources and objects added by one test stay
 * for the rest. Each test gets 120 seconds, run on a separate thread.
 */
package org.cymetix.manager.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.action.ImportAction;
import org.cymetix.manager.object.create.ObjectImporter;
import org.cymetix.manager.object.create.ObjectImporterByLocation;
import org.cymetix.manager.resource.collection.OSMCollection;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.resource.collection.FolderSource;
import org.cymetix.manager.resource.collection.MapDataSource;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.GeoTIFF;
import org.cymetix.manager.resource.type.HTML;
import org.cymetix.manager.resource.type.NDJSON;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.resource.type.TTL;
import org.cymetix.manager.resource.type.XLS;
import org.cymetix.manager.resource.type.XML;
import org.cymetix.manager.resource.type.custom.ATF;
import org.cymetix.manager.util.Pair;
import org.cymetix.manager.resource.viewer.ATFViewer;
import org.cymetix.manager.resource.viewer.FolderViewer;
import org.cymetix.manager.resource.viewer.HTMLViewer;
import org.cymetix.manager.resource.viewer.ImageViewer;
import org.cymetix.manager.resource.viewer.PDFViewer;
import org.cymetix.manager.resource.viewer.TableViewer;
import org.cymetix.manager.resource.viewer.TextViewer;
import org.cymetix.manager.resource.viewer.TreeViewer;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.knowledge.Document;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.structure.Building;

/**
 * Data sources added from the main window (World/Edit > Add data source... and the data source
 * overlay's "+"), shown in the sidebar's data source viewer, and transformed into objects of the
 * world. Needs a display.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DataSourceJobsMoreTest
{
    /**
     * Static, so JUnit makes one directory for the class; it holds the world and every file the
     * tests write.
     */
    @TempDir
    static Path user;

    static World world;
    static ApplicationFrame frame;
    static HttpServer server;
    static String local;
    /**
     * Volatile because the server's handler threads read it while a test thread writes it; the
     * default is an empty element list.
     */
    static volatile String overpassAnswer = "{\"elements\":[]}";

    @BeforeAll
    static void window() throws Exception
    {
        // On a headless machine the assumption skips the whole class, so no tests run instead of
        // all of them failing.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        world = ObjectTestWorld.open(user, "Source World");
        // The reference citation that the installed world holds for map vector data
        Citation osm = new Citation();
        // The chained assignment gives the citation the same string for both cite and name.
        osm.cite = osm.name = "OpenStreetMap";
        world.citationDatabase().add(osm);
        // Port 0 lets the system pick a free port; a backlog of 0 leaves it at the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/ship", "application/rdf+xml", RDF_XML);
        serve("/page", "text/html", "<html><body><main>Ostia</main></body></html>");
        // The reply is read from overpassAnswer on each request, so a test can change it after the
        // server has started.
        server.createContext("/api/interpreter", exchange -> {
            byte[] bytes = overpassAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // Every served path is reached under this base address, using the port the system chose.
        local = "http://127.0.0.1:" + server.getAddress().getPort();
        // invokeAndWait blocks until the frame is sized and visible on the event thread, so every
        // test finds it ready.
        SwingUtilities.invokeAndWait(() -> {
            frame = ApplicationFrame.getApplicationFrame();
            frame.setSize(1400, 900);
            frame.setVisible(true);
        });
    }

    @AfterAll
    static void stop()
    {
        // server is still null when the display assumption skips the class before it is created.
        if (server != null) server.stop(0);
    }

    /**
     * Registers a fixed reply at a path; HttpServer throws if the same path is registered twice,
     * so each test serves its own path.
     */
    private static void serve(String path, String type, String body)
    {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            // For a HEAD request the length -1 tells the server to send no body, and the body
            // write below is skipped to match.
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!"HEAD".equals(exchange.getRequestMethod())) out.write(bytes);
            }
        });
    }

    /**
     * Runs c on the event thread and waits for it. A checked exception cannot escape the Runnable,
     * so it is held in x and rethrown on the calling thread. The one-slot arrays act as holders
     * because lambdas may only capture effectively final variables.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] x = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { x[0] = e; } });
        if (x[0] != null) throw x[0];
        // The cast is unchecked; a wrong T fails only where the caller uses the result.
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    private static <T> T await(Callable<T> found) throws Exception
    {
        // Polls up to 400 times with 50 ms between tries, so about 20 seconds plus event-thread
        // time. Both null and Boolean.FALSE count as not found, so one helper serves object
        // lookups and readiness checks; for example, await(transform::isEnabled) returns once
        // isEnabled gives true.
        for (int i = 0; i < 400; i++) {
            T t = onEdt(found);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("not found in time");
    }

    private static <T extends Component> T first(Class<T> type)
    {
        // Returns null rather than throwing when nothing matches, so callers inside await keep
        // polling.
        List<T> all = ObjectTestWorld.all(frame.getRootPane(), type);
        return all.isEmpty() ? null : all.getFirst();
    }

    private static JMenuItem menuItem(String text)
    {
        // Walks the menu bar breadth-first: pop takes from the head and addAll appends submenu
        // items at the tail.
        java.util.ArrayDeque<Component> todo = new java.util.ArrayDeque<>(List.of(frame.getJMenuBar().getComponents()));
        while (!todo.isEmpty()) {
            Component c = todo.pop();
            // JMenu extends JMenuItem, so menus are tested first; otherwise a menu whose title
            // matched would be returned instead of being expanded.
            if (c instanceof javax.swing.JMenu m) todo.addAll(List.of(m.getMenuComponents()));
            else if (c instanceof JMenuItem m && text.equals(m.getText())) return m;
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Opens the selector (from the menu, or from the data source overlay's "+"), enters the file
     * or address and presses Add, then returns the data source viewer that the sidebar shows.
     */
    private static DataSourceViewer add(String value, boolean fromOverlay) throws Exception
    {
        // Viewers present before the add are remembered, so the one returned is new even when the
        // same path was added earlier.
        List<DataSourceViewer> before = onEdt(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceViewer.class));
        SwingUtilities.invokeAndWait(() -> {
            // The overlay's "+" is found as the first button whose action is an ImportAction.
            if (fromOverlay) ObjectTestWorld.all(frame.getRootPane(), AbstractButton.class).stream()
                    .filter(b -> b.getAction() instanceof ImportAction).findFirst().orElseThrow().doClick();
            else menuItem("Add data source...").doClick();
        });
        // The selector opens asynchronously, so it is awaited before use.
        DataSourceSelector selector = await(() -> first(DataSourceSelector.class));
        SwingUtilities.invokeAndWait(() -> {
            // The value goes into the selector's first text field before Add is pressed.
            ObjectTestWorld.all(selector, JTextField.class).getFirst().setText(value);
            ObjectTestWorld.all(selector, AbstractButton.class).stream()
                    .filter(b -> "Add".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // A viewer matches only when it is new and its source value equals the exact entered text,
        // so a file path must match Path.toString.
        return await(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceViewer.class).stream()
                .filter(v -> !before.contains(v) && v.getDataSource().source().getValue().equals(value))
                .findFirst().orElse(null));
    }

    private static DataSourceViewer add(Path file) throws Exception
    {
        return add(file.toString(), false);
    }

    private static Path write(String name, String content) throws Exception
    {
        // Writes the text as a file in the temporary folder, replacing any earlier file of that
        // name, and returns its path.
        return Files.writeString(user.resolve(name), content);
    }

    private static Path xls() throws Exception
    {
        // Builds a one-row sheet with a text cell and a numeric cell; each call rewrites the same
        // ships.xls.
        Path file = user.resolve("ships.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            var row = wb.createSheet("Ships").createRow(0);
            row.createCell(0).setCellValue("Victory");
            row.createCell(1).setCellValue(1765);
            wb.write(out);
        }
        return file;
    }

    /**
     * One resource with a single label, so a model read from it holds exactly one statement.
     */
    private static final String RDF_XML = """
        <?xml version="1.0"?>
        <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:rdfs="http://www.w3.org/2000/01/rdf-schema#">
          <rdf:Description rdf:about="http://example.org/Victory"><rdfs:label>Victory</rdfs:label></rdf:Description>
        </rdf:RDF>""";

    /**
     * The tests expect this text to read as one record and to open in the ATF viewer.
     */
    private static final String ATF_TEXT = """
        &P100001 = Letter to the king
        @tablet
        @obverse
        1. a-na LUGAL
        #tr.en: To the king
        """;

    @Test
    void eachKindOfSourceIsAddedFromTheWindow() throws Exception
    {
        // old Excel
        XLS xls = assertInstanceOf(XLS.class, add(xls()).getDataSource());
        // The first cell of the source's table must be the text cell written by xls().
        assertEquals("Victory", xls.toTable().getValueAt(0, 0).toString());
        // newline-delimited JSON
        assertInstanceOf(NDJSON.class, add(write("ships.ndjson", "{\"name\":\"Victory\"}\n{\"name\":\"Beagle\"}\n")).getDataSource());
        // cuneiform ATF
        ATF atf = assertInstanceOf(ATF.class, add(write("letter.atf", ATF_TEXT)).getDataSource());
        assertEquals(1, atf.recordCount());
        // linked data, read with Jena
        RDF rdf = assertInstanceOf(RDF.class, add(write("ship.rdf", RDF_XML)).getDataSource());
        // One statement, from the single rdfs:label in RDF_XML.
        assertEquals(1, rdf.getModel().size());
        TTL ttl = assertInstanceOf(TTL.class, add(write("ship.ttl",
                "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n<http://example.org/Beagle> rdfs:label \"Beagle\" .\n")).getDataSource());
        // The Turtle text states one label, so the model holds one triple.
        assertEquals(1, ttl.getModel().size());
        // JSON-LD places are read as GeoJSON
        GeoJSON ld = assertInstanceOf(GeoJSON.class, add(write("places.jsonld", """
            {"@context":"https://raw.githubusercontent.com/LinkedPasts/linked-places/master/linkedplaces-context-v1.1.jsonld",
             "type":"FeatureCollection","features":[{"@id":"http://example.org/Lyon","type":"Feature",
             "properties":{"title":"Lyon"},"geometry":{"type":"Point","coordinates":[4.83,45.76]}}]}""")).getDataSource());
        // The collection holds one feature.
        assertEquals(1, ld.getFeatures().size());
        // GeoTIFF
        Path tif = user.resolve("map.tif");
        // An 8 by 8 black RGB image written through ImageIO's TIFF writer; the assertion below
        // expects it to be read as a GeoTIFF.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "tiff", tif.toFile());
        assertInstanceOf(GeoTIFF.class, add(tif).getDataSource());
        // a folder, from the overlay's "+"
        Path folder = Files.createDirectories(user.resolve("letters"));
        Files.writeString(folder.resolve("a.txt"), "a");
        // Added through the overlay's "+", so both ways of opening the selector are exercised.
        assertInstanceOf(FolderSource.class, add(folder.toString(), true).getDataSource());
        // a web address, identified by its MIME type (an RDF type, though it also names XML)
        RDF web = assertInstanceOf(RDF.class, add(local + "/ship", false).getDataSource());
        assertEquals(1, web.getModel().size());
        // tile and WMS templates
        assertInstanceOf(MapDataSource.class, add(local + "/tiles/{z}/{x}/{y}.png", false).getDataSource());
        assertInstanceOf(MapDataSource.class, add(local + "/wms?SERVICE=WMS&REQUEST=GetMap&layers=a", true).getDataSource());
        // each is listed in the world's data sources
        assertTrue(onEdt(() -> frame.getDataSourceManager().getDataSources().size()) >= 11);
    }

    /**
     * Waits until the viewer contains a component of the given type and returns the first one
     * found.
     */
    private static <T extends Component> T shows(DataSourceViewer viewer, Class<T> type) throws Exception
    {
        return await(() -> ObjectTestWorld.all(viewer, type).stream().findFirst().orElse(null));
    }

    @Test
    void eachSourceIsShownByItsViewer() throws Exception
    {
        // Calling xls() again rewrites ships.xls, and add still returns a fresh viewer because it
        // ignores viewers that already existed.
        shows(add(xls()), TableViewer.class);
        shows(add(write("crew.ndjson", "{\"name\":\"Nelson\"}\n")), TreeViewer.class);
        Path tif = user.resolve("plan.tif");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "tiff", tif.toFile());
        shows(add(tif), ImageViewer.class);
        shows(add(write("log.txt", "Sailed at dawn.")), TextViewer.class);
        // Both the TEI and EpiDoc files are expected to open in the plain text viewer.
        shows(add(write("letter.tei", """
            <?xml version="1.0" encoding="UTF-8"?>
            <TEI xmlns="http://www.tei-c.org/ns/1.0"><teiHeader><fileDesc><titleStmt><title>Letter</title></titleStmt></fileDesc></teiHeader>
              <text><body><div type="translation" xml:lang="en"><ab>To my lord</ab></div></body></text></TEI>""")), TextViewer.class);
        shows(add(write("stone.epidoc", """
            <?xml version="1.0" encoding="UTF-8"?>
            <TEI xmlns="http://www.tei-c.org/ns/1.0"><teiHeader><fileDesc><titleStmt><title>Altar</title></titleStmt></fileDesc></teiHeader>
              <text><body><div type="edition"><ab><lb n="1"/>Iovi</ab></div></body></text></TEI>""")), TextViewer.class);
        shows(add(write("tablet.atf", ATF_TEXT)), ATFViewer.class);
        // A generic XML file is expected to show as a tree.
        DataSourceViewer roads = add(write("roads.xml", "<roads><note>From Dravenport to Kellmoor</note></roads>"));
        JTree tree = shows(roads, JTree.class);
        // The tree model may fill in later, so its root's first leaf is awaited; it holds a Pair
        // of the element name and its text.
        assertEquals(new Pair<>("note", "From Dravenport to Kellmoor"), await(() -> tree.getModel().getRoot() instanceof EditableTreeNode root ? root.getFirstLeaf().getUserObject() : null));
        // The source's token stream must include the place word found inside the note element.
        assertTrue(((XML) roads.getDataSource()).tokens().toList().contains("Dravenport"));
        Path pdf = user.resolve("log.pdf");
        // PDFBox saves a document with one empty page, which is enough to open the PDF viewer.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf.toFile());
        }
        shows(add(pdf), PDFViewer.class);
        Path folder = Files.createDirectories(user.resolve("charts"));
        Files.writeString(folder.resolve("b.txt"), "b");
        // This folder goes through the menu, while the other test adds a folder through the
        // overlay.
        shows(add(folder.toString(), false), FolderViewer.class);
        DataSourceViewer page = add(local + "/page", false);
        // The server sends text/html, so the source must be an HTML one.
        assertInstanceOf(HTML.class, page.getDataSource());
        shows(page, HTMLViewer.class);
    }

    @Test
    void laidOutCsvIsTransformedIntoObjectsOfTheWorld() throws Exception
    {
        // Two rows with no header line; the name sits in column 0.
        DataSourceViewer viewer = add(write("scholars.csv", "Hypatia,370\nEratosthenes,276\n"));
        CSV csv = assertInstanceOf(CSV.class, viewer.getDataSource());
        // the layout and citation that the layout editor and citation selector give the source
        DataLayout layout = new DataLayout();
        // Each record's name comes from its first column.
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        csv.layout(layout);
        transformAndImport(viewer, "Scholars list");
        // RRObject.all returns null until the import has made the object, and await keeps polling
        // until then.
        RRObject hypatia = await(() -> RRObject.all(new Name("Hypatia")));
        assertEquals(Person.TYPE, hypatia.type());
        await(() -> RRObject.all(new Name("Eratosthenes")));
    }

    /**
     * Cites the viewer's source as the citation selector does, then presses TRANSFORM, Transform
     * and Import.
     */
    private static void transformAndImport(DataSourceViewer viewer, String citation) throws Exception
    {
        // Transform and Import enable only when their work is ready, so each is awaited before it
        // is clicked on the event thread.
        DataSourceTransformer transformer = openTransformer(viewer, citation);
        AbstractButton transform = ObjectTestWorld.all(transformer, AbstractButton.class).stream()
                .filter(b -> "Transform".equals(b.getText())).findFirst().orElseThrow();
        await(transform::isEnabled);
        SwingUtilities.invokeAndWait(transform::doClick);
        AbstractButton importButton = ObjectTestWorld.all(transformer, AbstractButton.class).stream()
                .filter(b -> "Import".equals(b.getText())).findFirst().orElseThrow();
        await(importButton::isEnabled);
        SwingUtilities.invokeAndWait(importButton::doClick);
    }

    /**
     * Cites the viewer's source as the citation selector does, then presses TRANSFORM and gives
     * the transformer that opens.
     */
    private static DataSourceTransformer openTransformer(DataSourceViewer viewer, String citation) throws Exception
    {
        // The citation gets the same string as cite and name, as in the other tests.
        Citation cite = new Citation();
        cite.cite = cite.name = citation;
        ((DataSource.ThatRequiresUserCitation) viewer.getDataSource()).cite(cite);
        // Transformers present before the click are remembered, so the one returned is the one
        // this click opened.
        List<DataSourceTransformer> before = onEdt(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceTransformer.class));
        // The viewer's button is matched by a text ending in TRANSFORM, and the null check skips
        // icon-only buttons.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(viewer, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().endsWith("TRANSFORM")).findFirst().orElseThrow().doClick());
        return await(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceTransformer.class).stream()
                .filter(t -> !before.contains(t)).findFirst().orElse(null));
    }

    @Test
    void laidOutCsvTransformedAsRdfGivesATupleForEachFactoidToExport() throws Exception
    {
        // The second column holds years, one of them negative; only column 0 is used by the
        // layout.
        DataSourceViewer viewer = add(write("astronomers.csv", "Hipparchus,-190\nPtolemy,100\n"));
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        assertInstanceOf(CSV.class, viewer.getDataSource()).layout(layout);
        DataSourceTransformer transformer = openTransformer(viewer, "Astronomers list");
        // the RDF format, which transforms again, then Export once the tuples are in
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(transformer, JComboBox.class).stream()
                .filter(c -> ((JComboBox<?>) c).getItemCount() > 0 && "Factoids".equals(((JComboBox<?>) c).getItemAt(0)))
                .findFirst().orElseThrow().setSelectedItem("RDF"));
        // Export is located first and then awaited, because it enables only once the RDF tuples
        // are in.
        AbstractButton export = ObjectTestWorld.all(transformer, AbstractButton.class).stream()
                .filter(b -> "Export".equals(b.getText())).findFirst().orElseThrow();
        await(export::isEnabled);
        // the last factoid becomes a tuple too
        int factoids = count(transformer, " factoids"), tuples = count(transformer, " tuples");
        assertTrue(factoids > 0);
        assertEquals(factoids, tuples);
    }

    /**
     * Finds the first label that is digits followed by suffix, cuts the suffix off and parses the
     * rest. With suffix " factoids", the label "24 factoids" gives 24. If no label matches,
     * orElseThrow fails the test.
     */
    private static int count(Component transformer, String suffix) throws Exception
    {
        return onEdt(() -> ObjectTestWorld.all((java.awt.Container) transformer, JLabel.class).stream()
                .map(JLabel::getText).filter(t -> t != null && t.matches("\\d+" + suffix))
                .map(t -> Integer.parseInt(t.substring(0, t.length() - suffix.length()))).findFirst().orElseThrow());
    }

    @Test
    void layerOpacitySliderSetTo70StaysAt70() throws Exception
    {
        // A collection with one point feature, so the source gets a map layer.
        DataSourceViewer viewer = add(write("harbours.geojson", """
            {"type":"FeatureCollection","features":[{"type":"Feature","properties":{"name":"Ostia"},
             "geometry":{"type":"Point","coordinates":[12.29,41.75]}}]}"""));
        // The handler is matched by identity with the viewer's source and must already have a
        // layer, so the poll waits for the layer to exist.
        DataSourceHandler handler = await(() -> frame.getDataSourceManager().getDataSources().stream()
                .filter(h -> h.getDataSource() == viewer.getDataSource() && h.getLayer() != null).findFirst().orElse(null));
        // The handler's first slider is its opacity control.
        JSlider slider = onEdt(() -> ObjectTestWorld.all(handler, JSlider.class).getFirst());
        SwingUtilities.invokeAndWait(() -> slider.setValue(70));
        assertEquals(70, (int) onEdt(slider::getValue));
        // Slider value 70 must become opacity 0.7, within 1e-6.
        assertEquals(0.7f, onEdt(handler::getOpacity), 1e-6);
    }

    @Test
    void laidOutTurtleIsTransformedIntoObjectsOfTheWorld() throws Exception
    {
        // Two subjects, each with a foaf:name and a latitude and longitude.
        DataSourceViewer viewer = add(write("ports.ttl", """
            @prefix foaf: <http://xmlns.com/foaf/0.1/> .
            @prefix geo: <http://www.w3.org/2003/01/geo/wgs84_pos#> .
            <http://example.org/Centumcellae> foaf:name "Centumcellae" ; geo:lat "41.75" ; geo:long "12.29" .
            <http://example.org/Antium> foaf:name "Antium" ; geo:lat "41.78" ; geo:long "12.26" .
            """));
        DataLayout layout = new DataLayout();
        // Names come from the foaf:name predicate and serve as the objects' names.
        layout.datalayout.add(new DataLayout.NameField().useAsObjectName().from(new RecordPosition.Predicate("http://xmlns.com/foaf/0.1/name")));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Building.TYPE));
        assertInstanceOf(TTL.class, viewer.getDataSource()).layout(layout);
        transformAndImport(viewer, "Ports");
        assertEquals(Building.TYPE, await(() -> RRObject.all(new Name("Centumcellae"))).type());
        assertEquals(Building.TYPE, await(() -> RRObject.all(new Name("Antium"))).type());
    }

    @Test
    void teiAndEpiDocBecomeDocumentsWithoutALayout() throws Exception
    {
        // No layout is set here; the TEI header title is expected to name the Document that gets
        // created.
        transformAndImport(add(write("petition.tei", """
            <?xml version="1.0" encoding="UTF-8"?>
            <TEI xmlns="http://www.tei-c.org/ns/1.0"><teiHeader><fileDesc><titleStmt><title>Petition to the prefect</title></titleStmt></fileDesc></teiHeader>
              <text><body><div type="translation" xml:lang="en"><ab>To the prefect</ab></div></body></text></TEI>""")), "Papyri");
        assertEquals(Document.TYPE, await(() -> RRObject.all(new Name("Petition to the prefect"))).type());
        transformAndImport(add(write("dedication.epidoc", """
            <?xml version="1.0" encoding="UTF-8"?>
            <TEI xmlns="http://www.tei-c.org/ns/1.0"><teiHeader><fileDesc><titleStmt><title>Dedication to Mars</title></titleStmt></fileDesc></teiHeader>
              <text><body><div type="edition"><ab><lb n="1"/>Marti</ab></div></body></text></TEI>""")), "Stones");
        assertEquals(Document.TYPE, await(() -> RRObject.all(new Name("Dedication to Mars"))).type());
    }

    @Test
    void gedcomBecomesPeopleWithoutALayout() throws Exception
    {
        // In GEDCOM the surname sits between slashes, so "Livia /Drusilla/" is expected to become
        // the name "Livia Drusilla".
        transformAndImport(add(write("kin.ged", """
            0 HEAD
            0 @I1@ INDI
            1 NAME Livia /Drusilla/
            1 BIRT
            2 DATE 30 JAN 58 BC
            0 @I2@ INDI
            1 NAME Julia /Minor/
            0 TRLR
            """)), "Family book");
        assertEquals(Person.TYPE, await(() -> RRObject.all(new Name("Livia Drusilla"))).type());
        assertEquals(Person.TYPE, await(() -> RRObject.all(new Name("Julia Minor"))).type());
    }

    @Test
    void cliwocLogbookBecomesItsShip() throws Exception
    {
        // the citation that the source names, as a user makes it
        Citation cliwoc = new Citation();
        // The citation is put into the world's citation database, so this test sets no citation on
        // the source.
        cliwoc.cite = cliwoc.name = "CLIWOC";
        world.citationDatabase().add(cliwoc);
        // one fixed-width logbook line: date, position, nation and ship at their columns
        StringBuilder line = new StringBuilder(" ".repeat(1700)).replace(0, 8, "17690812").replace(12, 23, " 3512 -1050");
        // The nation fills columns 181 to 187 and the ship fills 705 to 713, nine characters for a
        // nine-letter name.
        DataSourceViewer viewer = add(write("cliwoc.dat", line.replace(181, 188, "BRITISH").replace(705, 714, "ENDEAVOUR") + "\n"));
        // Opens the transformer as openTransformer does, but without casting the source to cite
        // it.
        List<DataSourceTransformer> before = onEdt(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceTransformer.class));
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(viewer, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().endsWith("TRANSFORM")).findFirst().orElseThrow().doClick());
        DataSourceTransformer transformer = await(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceTransformer.class).stream()
                .filter(t -> !before.contains(t)).findFirst().orElse(null));
        // Transform and then Import, each awaited until enabled before it is clicked.
        for (String button : List.of("Transform", "Import")) {
            AbstractButton b = ObjectTestWorld.all(transformer, AbstractButton.class).stream()
                    .filter(x -> button.equals(x.getText())).findFirst().orElseThrow();
            await(b::isEnabled);
            SwingUtilities.invokeAndWait(b::doClick);
        }
        // The ship is expected under its name in mixed case, although the line holds it in
        // capitals.
        assertEquals(Ship.TYPE, await(() -> RRObject.all(new Name("Endeavour"))).type());
    }

    @Test
    void objectsAreImportedFromAWebPage() throws Exception
    {
        // The web page sidebar hands its page's address and document to the importer
        java.net.URL url = java.net.URI.create(local + "/page").toURL();
        // The JDK's XML parser reads the served page, which works only because the page is
        // well-formed XML.
        org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString());
        // The HTML source is built directly from the address and the DOM, bypassing the data
        // source selector.
        HTML page = new HTML(url, document);
        Citation cite = new Citation();
        cite.cite = cite.name = "Harbour page";
        page.cite(cite);
        DataLayout layout = new DataLayout();
        // The name is taken from the whole document position.
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Document()));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        page.layout(layout);
        // The importer is wrapped in a Widebar and placed on the world control layer on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> frame.getDisplay().getWorldControlLayer().addWorldControl(new Widebar(new ObjectImporter(page))));
        ObjectImporter importer = await(() -> first(ObjectImporter.class));
        AbstractButton add = ObjectTestWorld.all(importer, AbstractButton.class).stream()
                .filter(b -> "Add selected data".equals(b.getText())).findFirst().orElseThrow();
        // "Add selected data" enables only once the importer has data to add, so it is awaited
        // first.
        await(add::isEnabled);
        SwingUtilities.invokeAndWait(add::doClick);
        // The text inside the page's main element becomes a person's name.
        assertEquals(Person.TYPE, await(() -> RRObject.all(new Name("Ostia"))).type());
    }

    @Test
    void webPageWithoutAMainElementGivesTheFactoidsOfItsBody() throws Exception
    {
        // a page with neither the content ids nor a main element, handed on as the web page sidebar does
        serve("/notice", "text/html", "<html><body><p>Antium</p></body></html>");
        java.net.URL url = java.net.URI.create(local + "/notice").toURL();
        HTML page = new HTML(url, javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()));
        Citation cite = new Citation();
        cite.cite = cite.name = "Harbour notice";
        page.cite(cite);
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Document()));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        page.layout(layout);
        // A synchronized list, because the subscriber's callbacks may run on another thread. The
        // latch opens on either completion or error, so the wait always ends; an error shows up as
        // the missing name.
        List<String> names = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        var publisher = page.toFactoids();
        // The subscriber is attached before start, so no factoid stream arrives before anyone is
        // listening.
        publisher.subscribe(new org.cymetix.manager.resource.parse.ParsePublisher.FactoidParseSubscriber() {
            @Override public void onNext(java.util.stream.Stream<org.cymetix.api.data.Factoid> fstream) { fstream.forEach(f -> names.add(f.object.getReferenceSpelling())); }
            @Override public void onComplete() { done.countDown(); }
            @Override public void onError(Throwable ex) { done.countDown(); }
        });
        publisher.start();
        // Fails if the publisher neither completes nor errors within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(names.contains("Antium"));
    }

    @Test
    void placesNamedInAWebPageAddedByItsAddressLocateACity() throws Exception
    {
        // a town of the world, named in a page that is added by its address
        org.cymetix.api.data.Coordinate lavinium = new org.cymetix.api.data.Coordinate(Math.toRadians(41.45), Math.toRadians(12.63));
        // Lavinium gets a Territory location factoid, so the place named in the page can be found
        // in the world.
        ObjectTestWorld.make(world, "Lavinium", City.TYPE, "exists", "[Territory] has location = " + lavinium.toFactoidFormat());
        // Only the main element's text is expected to be read, not the nav menu.
        serve("/towns", "text/html", "<html><body><nav>Menu</nav><main>Veii: a town near Lavinium.\nIts walls are old.</main></body></html>");
        DataSourceViewer viewer = add(local + "/towns", false);
        // its words are read before anything else reads its text, as Identify Place Names reads them
        HTML page = assertInstanceOf(HTML.class, viewer.getDataSource());
        assertTrue(page.tokens().toList().contains("town"));
        DataLayout layout = new DataLayout();
        DataLayout.NameField name = new DataLayout.NameField().useAsObjectName();
        // With this flag set the test expects the object to be named Veii from the text "Veii: a
        // town near Lavinium.".
        name.excludeAfterPunctuation = true;
        layout.datalayout.add(name.from(new RecordPosition.TextSection()));
        DataLayout.LocationFromTextField places = new DataLayout.LocationFromTextField();
        // Both outside geocoders are switched off, so no outside geocoding service is asked.
        places.usePleiadesGeocoder = places.useGeoNamesGeocoder = false;
        layout.datalayout.add(places.from(new RecordPosition.TextSection()));
        layout.datalayout.add(new DataLayout.TypeGlobalField(City.TYPE));
        // Facts are dated year 100, the same date the final check reads the city's state on.
        layout.datalayout.add(new DataLayout.DateGlobalField(org.cymetix.api.data.CalendarDate.fromString2("100")));
        page.layout(layout);
        transformAndImport(viewer, "Towns page");
        // the city named by the page stands where the town it names does
        org.cymetix.api.data.CalendarDate year100 = org.cymetix.api.data.CalendarDate.fromString2("100");
        // Coordinates are compared through their factoid text form, so both sides are rounded and
        // formatted the same way.
        await(() -> RRObject.all(new Name("Veii")) instanceof RRObject veii && veii.existsOn(year100)
                && veii.stateOn(year100).coordinate().toFactoidFormat().equals(lavinium.toFactoidFormat()));
    }

    @Test
    void objectsAreImportedByLocation() throws Exception
    {
        // The map vector service is this machine's
        String[] servers = OSMOverpassQuery.overpass_server.clone();
        // The importer's last-chosen type is saved first, with "Road" as the default, so the
        // finally block can restore it.
        var prefs = org.cymetix.kernal.io.IOUtilities.getPreferences(ObjectImporterByLocation.class);
        String lastType = prefs.get("ImportByLocationSidebar/type", "Road");
        // Every Overpass server entry is pointed at this test's interpreter path; the array is
        // filled in place, which changes it for all readers.
        java.util.Arrays.fill(OSMOverpassQuery.overpass_server, local + "/api/interpreter");
        try {
            // The reply's nodes are placed at the map's current centre, so they fall inside the
            // area the importer queries.
            var centre = onEdt(() -> frame.getDisplay().getDisplayPosition().getLocation());
            // The display position is in radians, while the Overpass JSON uses degrees.
            double lat = Math.toDegrees(centre.latitude), lon = Math.toDegrees(centre.longitude);
            // Locale.ROOT keeps a dot as the decimal separator, so the JSON stays valid under any
            // default locale. Way 10 is a closed ring of nodes 1, 2, 3 and 1 about 0.0002 degrees
            // apart; node 3 is listed after the way.
            overpassAnswer = String.format(java.util.Locale.ROOT, """
                {"elements":[
                 {"type":"node","id":1,"lat":%f,"lon":%f},
                 {"type":"node","id":2,"lat":%f,"lon":%f},
                 {"type":"way","id":10,"nodes":[1,2,3,1],"tags":{"building":"warehouse","name":"Horrea Epagathiana"}},
                 {"type":"node","id":3,"lat":%f,"lon":%f}]}""",
                lat, lon, lat + 0.0002, lon, lat, lon + 0.0002);
            // Buildings, as last chosen in the importer
            prefs.put("ImportByLocationSidebar/type", "Building");
            // The OpenStreetMap source's Transform opens the importer by location in the sidebar
            DataSourceViewer osm = onEdt(() -> new DataSourceViewer(OSMCollection.OSMTileMap));
            // The TRANSFORM button of a viewer for the OpenStreetMap tile map opens the importer
            // by location.
            SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(osm, AbstractButton.class).stream()
                    .filter(b -> b.getText() != null && b.getText().endsWith("TRANSFORM")).findFirst().orElseThrow().doClick());
            ObjectImporterByLocation importer = await(() -> first(ObjectImporterByLocation.class));
            AbstractButton add = ObjectTestWorld.all(importer, AbstractButton.class).stream()
                    .filter(b -> "Add selected data".equals(b.getText())).findFirst().orElseThrow();
            await(add::isEnabled);
            SwingUtilities.invokeAndWait(add::doClick);
            assertEquals(Building.TYPE, await(() -> RRObject.all(new Name("Horrea Epagathiana"))).type());
            // and its factoids are kept in the world's own factoids file
            Path mine = world.persistence().myFactoidsXMLFile().getSource().toFile().toPath();
            // The factoids file is polled until the imported name appears, because it may be
            // written after the object exists.
            await(() -> Files.readString(mine).contains("Horrea Epagathiana"));
        } finally {
            // The saved entries are copied back into the same array, and the preference is reset,
            // even when the test fails.
            System.arraycopy(servers, 0, OSMOverpassQuery.overpass_server, 0, servers.length);
            prefs.put("ImportByLocationSidebar/type", lastType);
        }
    }

    @Test
    void folderIsTransformedIntoTheFactoidsOfItsFiles() throws Exception
    {
        // A folder holding one EpiDoc file whose title names the expected factoids.
        Path folder = Files.createDirectories(user.resolve("stones"));
        Files.writeString(folder.resolve("altar.epidoc"), """
            <?xml version="1.0" encoding="UTF-8"?>
            <TEI xmlns="http://www.tei-c.org/ns/1.0"><teiHeader><fileDesc><titleStmt><title>Altar of Iuppiter</title></titleStmt></fileDesc></teiHeader>
              <text><body><div type="edition"><ab><lb n="1"/>Iovi</ab></div></body></text></TEI>""");
        DataSourceViewer viewer = add(folder.toString(), false);
        Citation cite = new Citation();
        cite.cite = cite.name = "Stones";
        // The folder source is cited directly before TRANSFORM is pressed.
        assertInstanceOf(FolderSource.class, viewer.getDataSource()).cite(cite);
        List<DataSourceTransformer> before = onEdt(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceTransformer.class));
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(viewer, AbstractButton.class).stream()
                .filter(b -> b.getText() != null && b.getText().endsWith("TRANSFORM")).findFirst().orElseThrow().doClick());
        DataSourceTransformer transformer = await(() -> ObjectTestWorld.all(frame.getRootPane(), DataSourceTransformer.class).stream()
                .filter(t -> !before.contains(t)).findFirst().orElse(null));
        // each file's factoids are shown, named by the file's own title
        await(() -> {
            // Every cell of every table in the transformer is scanned for the file's title.
            for (javax.swing.JTable table : ObjectTestWorld.all(transformer, javax.swing.JTable.class))
                for (int r = 0; r < table.getRowCount(); r++)
                    for (int c = 0; c < table.getColumnCount(); c++)
                        if (String.valueOf(table.getValueAt(r, c)).contains("Altar of Iuppiter")) return true;
            // Returning false keeps await polling until the table fills in.
            return false;
        });
        // Pressing the button with this tooltip closes the transformer, so this test imports
        // nothing.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(transformer, AbstractButton.class).stream()
                .filter(b -> "Cancel creation of an object.".equals(b.getToolTipText())).findFirst().orElseThrow().doClick());
    }
}
