/*
 * Writes sample files of many formats into a shared temporary folder, opens each through
 * DataSource.fromSource, and checks the source type that comes back, the viewer chosen for it, and
 * what it exposes as tables, features, trees, text or factoids. The helper add writes and opens a
 * text file, and view repeats the viewer choice by matching the source's capability interfaces.
 * The helper collect runs a factoid publisher to completion, and cite supplies the citation that
 * every transform test gives the source before calling toFactoids. Layout tests build a
 * DataLayout, hand it to the source with layout, then cite and collect. Tests that build Swing
 * editors or paint images are skipped when there is no display.
 */
package org.cymetix.manager.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.resource.analysis.AIStandIn;
import org.cymetix.manager.resource.editor.GeographicControlPoint;
import org.cymetix.manager.resource.editor.WhenEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.DataLayoutCard;
import org.cymetix.manager.resource.layout.DataLayoutEditor;
import org.cymetix.manager.resource.layout.DataLayoutSuggestor;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.type.BasicImageSource;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.manager.resource.type.EpiDoc;
import org.cymetix.manager.resource.type.GEDCOM;
import org.cymetix.manager.resource.type.GPX;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.KML;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.manager.resource.type.Text;
import org.cymetix.manager.resource.type.XLS;
import org.cymetix.manager.resource.type.custom.HURDAT;
import org.cymetix.manager.resource.viewer.ImageViewer;
import org.cymetix.manager.resource.viewer.TableViewer;
import org.cymetix.manager.resource.viewer.TreeViewer;
import org.cymetix.model.demography.Person;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.planet.Storm;

/**
 * Each kind of file is added as the main window adds it (DataSource.fromSource on the chosen file)
 * and shown in the data source viewer; a CSV is laid out and transformed; an image is georectified
 * and painted as a layer.
 */
class DataSourceJobsTest {

    /**
     * Static, so JUnit creates one folder for the whole class and every test writes into it. That
     * is why each test uses its own file name, except png, which rewrites map.png with identical
     * pixels.
     */
    @TempDir
    static Path dir;

    /**
     * Runs once, after the static folder is injected and before any test, so the user path is set
     * before the first DataSource is opened.
     */
    @BeforeAll
    static void userFolder() throws IOException {
        IOUtilities.setUserPath(dir.toString());
    }

    /**
     * Writes the content as UTF-8 text (the Files.writeString default) under the given name in the
     * shared folder, then opens it the way the main window does; the caller asserts which
     * DataSource subtype comes back.
     */
    private static DataSource add(String name, String content) throws IOException {
        Path file = dir.resolve(name);
        Files.writeString(file, content);
        return DataSource.fromSource(new Source(file.toFile()));
    }

    /**
     * The viewer component that the data source viewer picks for the source (its own choice
     * needs the main window, so the same choice is made here).
     */
    private static Component view(DataSource ds) throws Exception {
        // Cases are tried top to bottom, so a source that offers both a tree and a table gets a
        // TreeViewer. The suppliers handed to the tree and table viewers return null here. A
        // source with none of the three capabilities fails the test through the AssertionError.
        return switch (ds) {
            case DataSource.ThatHasATree tree -> new TreeViewer(tree, () -> null, () -> null);
            case DataSource.ThatHasATable table -> new TableViewer(table, () -> null, () -> null);
            case DataSource.ThatHasAnImage image -> new ImageViewer(image);
            default -> throw new AssertionError("no viewer for " + ds);
        };
    }

    /**
     * Factoids can arrive through onNext from a thread other than the test's, hence the
     * synchronized list. The latch is released on completion and on error alike, so an error ends
     * the wait and the caller sees whatever arrived before it.
     */
    private static List<Factoid> collect(ParsePublisher.FactoidPublisher publisher) throws InterruptedException {
        List<Factoid> factoids = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        publisher.subscribe(new ParsePublisher.FactoidParseSubscriber() {
            @Override public void onNext(Stream<Factoid> fstream) { fstream.forEach(factoids::add); }
            @Override public void onComplete() { done.countDown(); }
            @Override public void onError(Throwable ex) { done.countDown(); }
        });
        // Started only after subscribe, so the subscriber is already attached when publishing
        // begins.
        publisher.start();
        // Fails the test if neither onComplete nor onError is called within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return factoids;
    }

    /**
     * Each call builds a fresh citation whose cite and name are both "Test".
     */
    private static Citation cite() {
        Citation c = new Citation();
        c.cite = "Test";
        c.name = "Test";
        return c;
    }

    @Test
    void csvIsAddedAndShownAsATable() throws Exception {
        DataSource ds = add("people.csv", "Ada Lovelace,1815\nCharles Babbage,1791\n");
        assertInstanceOf(CSV.class, ds);
        assertInstanceOf(TableViewer.class, view(ds));
        // No header line is written, so getValueAt(1, 0) is the second line's first field: rows
        // and columns count from zero, and the first line is row 0.
        assertEquals("Charles Babbage", ((CSV) ds).toTable().getValueAt(1, 0));
    }

    @Test
    void spreadsheetIsAddedAndShownAsATable() throws Exception {
        // Builds a one-sheet workbook with Apache POI. Row 0 holds a name, the number 1815, and a
        // cell whose text has a line break before "to Byron". The workbook and the stream close at
        // the end of the try block, so the file is complete before it is opened.
        Path file = dir.resolve("people.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            var row = wb.createSheet("People").createRow(0);
            row.createCell(0).setCellValue("Ada Lovelace");
            row.createCell(1).setCellValue(1815);
            row.createCell(2).setCellValue("born in London\nto Byron");
            wb.write(out);
        }
        // Opened directly rather than through add, because the workbook is binary and add writes
        // only text.
        DataSource ds = DataSource.fromSource(new Source(file.toFile()));
        XLS xls = assertInstanceOf(XLS.class, ds);
        assertInstanceOf(TableViewer.class, view(ds));
        // toString lets the cell be compared as text, whatever type the table returns for it.
        assertEquals("Ada Lovelace", xls.toTable().getValueAt(0, 0).toString());
        // A word at a cell's line end is a word of its own; a place tagged with no layout set is
        // a point of the map layer.
        assertTrue(xls.tokens().toList().contains("London"));
        // The tag maps the token "London" to a cross reference at latitude 51.5° and longitude 0,
        // given in radians. The Map.of result is copied into a HashMap, so applyTags receives a
        // mutable map.
        xls.applyTags(new HashMap<>(Map.of("London", new CrossReference("London", new Coordinate(Math.toRadians(51.5), 0)))));
        GeoVectorLayer layer = assertInstanceOf(GeoVectorLayer.class, xls.toLayer());
        // The features are read only after the wait condition holds, with 10_000 as its limit, so
        // the test does not read an empty feature set straight after toLayer.
        AIStandIn.waitFor(() -> !layer.features().isEmpty(), 10_000);
        assertEquals("London", layer.features().iterator().next().properties.get("Name"));
    }

    @Test
    void spreadsheetLaidOutWithANumberColumnTransformsIntoFactoids() throws Exception {
        Path file = dir.resolve("born.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            var row = wb.createSheet("People").createRow(0);
            row.createCell(0).setCellValue("Ada Lovelace");
            row.createCell(1).setCellValue(1815);
            wb.write(out);
        }
        XLS xls = (XLS) DataSource.fromSource(new Source(file.toFile()));
        DataLayout layout = new DataLayout();
        // The name comes from column A and the number cell from column B. POI stores 1815 as a
        // double, which is why the expected factoid content reads "[Other] 1815.0".
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.OtherDataField().from(new RecordPosition.Column(1)));
        xls.layout(layout);
        xls.cite(cite());
        assertTrue(collect(xls.toFactoids()).stream().anyMatch(f -> f.content.equals("[Other] 1815.0")));
    }

    @Test
    void geojsonIsAddedAndShownAsATree() throws Exception {
        // GeoJSON positions are longitude first, so [2.35,48.85] is 48.85° N, 2.35° E. The
        // collection holds one feature, hence size 1.
        DataSource ds = add("places.geojson", """
            {"type":"FeatureCollection","features":[{"type":"Feature",
             "properties":{"name":"Paris"},"geometry":{"type":"Point","coordinates":[2.35,48.85]}}]}""");
        assertInstanceOf(GeoJSON.class, ds);
        assertEquals(1, ((GeoJSON) ds).getFeatures().size());
        assertInstanceOf(TreeViewer.class, view(ds));
    }

    @Test
    void geojsonPolygonWithAHoleIsReadAsItsOuterRing() throws Exception {
        // Two closed rings of five positions each, where the last position repeats the first: the
        // outer 10×10 square and a 2×2 hole. The same rings are used once as a Polygon and once
        // inside a MultiPolygon.
        String rings = "[[[0,0],[10,0],[10,10],[0,10],[0,0]],[[4,4],[6,4],[6,6],[4,6],[4,4]]]";
        GeoJSON ds = (GeoJSON) add("yard.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Yard\"},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":" + rings + "}},"
            + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Yards\"},\"geometry\":{\"type\":\"MultiPolygon\",\"coordinates\":[" + rings + "]}}]}");
        // Each feature's first geometry must be a Region of 5 border coordinates, which is the
        // outer ring alone; counting the hole as well would give 10. The feature's name is the
        // failure message, so a failure shows which of the two geometry kinds broke.
        for (Feature f : ds.getFeatures()) {
            Region r = assertInstanceOf(Region.class, f.geometry.get(0));
            assertEquals(5, r.getNumberOfBorderCoordinates(), f.properties.get("name").toString());
        }
    }

    @Test
    void geojsonFeatureWithOnlyAnEndKeepsItOpenWhenItsDateIsAccepted() throws Exception {
        // The feature's only timespan has an end (1850-01-01) and no start.
        GeoJSON ds = (GeoJSON) add("camp.geojson", """
            {"type":"FeatureCollection","features":[{"type":"Feature","when":{"timespans":[{"end":{"in":"1850-01-01"}}]},
             "properties":{"name":"Camp"},"geometry":{"type":"Point","coordinates":[2.35,48.85]}}]}""");
        Feature camp = ds.getFeatures().iterator().next();
        // The editor is opened while the display is at year 1900. After Accept, the start must
        // still be empty and the end still 1850, so the viewed year does not become the start.
        DisplayPosition at1900 = new DisplayPosition(new Coordinate(0, 0), new CalendarDate.Editable(1900), DisplayPosition.getZoomFromTileZoomLevel(16));
        // invokeAndWait runs the editor construction and the click on the event thread and returns
        // only when both are done, so the assertions after it see the result. orElseThrow fails
        // the test if no button reads "Accept".
        SwingUtilities.invokeAndWait(() -> AIStandIn.all(new WhenEditor(ds, camp, at1900, null), JButton.class).stream()
            .filter(b -> "Accept".equals(b.getText())).findFirst().orElseThrow().doClick());
        assertTrue(camp.when.startdate().isEmpty());
        assertEquals(1850, camp.when.enddate().orElseThrow().getYear());
    }

    @Test
    void kmlIsAddedAndReadAsFeatures() throws Exception {
        // KML coordinates are longitude,latitude,altitude, so 12.5,41.9,0 must read as latitude
        // 41.9° and longitude 12.5°, which the assertions below check in radians. The ExtendedData
        // entry named "type" becomes the "type" property, and the TimeStamp 1850 becomes the start
        // year.
        DataSource ds = add("places.kml", """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
              <Placemark><name>Rome</name><TimeStamp><when>1850</when></TimeStamp>
                <ExtendedData><Data name="type"><value>City</value></Data></ExtendedData>
                <Point><coordinates>12.5,41.9,0</coordinates></Point></Placemark>
              <Placemark><name>Road</name><LineString><coordinates>0,0 1,1 2,1</coordinates></LineString></Placemark>
            </Document></kml>""");
        assertInstanceOf(KML.class, ds);
        // Copied into a list so features can be taken by index. The assertions rely on them coming
        // back in file order, Rome then Road.
        List<Feature> features = new ArrayList<>(((KML) ds).getFeatures());
        assertInstanceOf(TreeViewer.class, view(ds));
        assertEquals(2, features.size());
        Feature rome = features.get(0);
        assertEquals("Rome", rome.properties.get("name"));
        assertEquals("City", rome.properties.get("type"));
        Coordinate c = (Coordinate) rome.geometry.get(0);
        assertEquals(Math.toRadians(41.9), c.latitude, 1e-9);
        assertEquals(Math.toRadians(12.5), c.longitude, 1e-9);
        assertEquals(1850, rome.when.startdate().orElseThrow().getYear());
        // The three-point LineString comes back as a path geometry. The Path named here is the
        // data type, not the java.nio.file.Path imported above.
        assertInstanceOf(org.cymetix.api.data.Path.class, features.get(1).geometry.get(0));
    }

    @Test
    void gpxIsAddedAndReadAsWaypointsAndTracks() throws Exception {
        // One waypoint and one track with two timed points in a single segment; the expected name
        // order, Start then Walk, follows the file.
        DataSource ds = add("walk.gpx", """
            <?xml version="1.0"?>
            <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
              <wpt lat="51.5" lon="-0.12"><name>Start</name></wpt>
              <trk><name>Walk</name><trkseg>
                <trkpt lat="51.5" lon="-0.12"><time>2020-05-01T10:00:00Z</time></trkpt>
                <trkpt lat="51.6" lon="-0.10"><time>2020-05-01T11:00:00Z</time></trkpt>
              </trkseg></trk>
            </gpx>""");
        assertInstanceOf(GPX.class, ds);
        List<Feature> features = new ArrayList<>(((GPX) ds).getFeatures());
        assertInstanceOf(TreeViewer.class, view(ds));
        assertEquals(List.of("Start", "Walk"), features.stream().map(f -> f.properties.get("name")).toList());
        assertInstanceOf(org.cymetix.api.data.Path.class, features.get(1).geometry.get(0));
    }

    @Test
    void gedcomIsAddedAndReadAsPeopleWithTheirParents() throws Exception {
        // Three individuals and one family record. John (I1) is the husband and Mary (I2) the wife
        // in F1, and Anne (I3) is its child, with a birth date and an approximate ("ABT") death
        // date.
        DataSource ds = add("family.ged", """
            0 HEAD
            1 CHAR UTF-8
            0 @I1@ INDI
            1 NAME John /Smith/
            1 FAMS @F1@
            0 @I2@ INDI
            1 NAME Mary /Jones/
            0 @I3@ INDI
            1 NAME Anne /Smith/
            1 BIRT
            2 DATE 12 MAR 1850
            1 DEAT
            2 DATE ABT 1920
            1 FAMC @F1@
            0 @F1@ FAM
            1 HUSB @I1@
            1 WIFE @I2@
            1 CHIL @I3@
            0 TRLR
            """);
        assertInstanceOf(GEDCOM.class, ds);
        assertInstanceOf(TreeViewer.class, view(ds));
        // get(2) is the third person's factoid list, which is Anne's. Her birth names both parents
        // through the family she is a child of, and neither date appears in the factoid content.
        List<String> anne = ((GEDCOM) ds).toPersonFactoids(cite()).get(2).stream().map(f -> f.content).toList();
        assertEquals(List.of("type = " + Person.class.getName(),
                "[Family] birth to [John Smith] and [Mary Jones]",
                "[Family] death"), anne);
        TreeModel tree = ((GEDCOM) ds).toTree();
        // The tree's root has three children for this file.
        assertEquals(3, tree.getChildCount(tree.getRoot()));
    }

    @Test
    void hurdatIsAddedAndReadAsStormsWithTheirTracks() throws Exception {
        // The header line gives the storm id AL011851, the name UNNAMED and 2, the number of track
        // lines after it in HURDAT2. Each track line gives a date, a time, status HU, latitude
        // 28.0N, longitude 94.8W and then 95.4W, and wind 80.
        DataSource ds = add("atlantic.hurdat", """
            AL011851,            UNNAMED,      2,
            18510625, 0000,  , HU, 28.0N,  94.8W,  80, -999,
            18510625, 0600,  , HU, 28.0N,  95.4W,  80, -999,
            """);
        assertInstanceOf(HURDAT.class, ds);
        ((HURDAT) ds).cite(cite());
        // The first factoid creates the object with the Storm type. The whole list is the failure
        // message, so a missing "dissipated" factoid shows everything that was produced.
        List<String> storm = collect(((HURDAT) ds).toFactoids()).stream().map(f -> f.content).toList();
        assertEquals("type = " + Storm.class.getName(), storm.get(0));
        assertTrue(storm.contains("[Location] dissipated"), storm.toString());
    }

    /**
     * A TEI letter dated by origDate when="1750" in its header, with a transliteration div tagged
     * xml:lang "akk-Latn" and an English translation div.
     */
    private static final String TEI_DOC = """
        <?xml version="1.0" encoding="UTF-8"?>
        <TEI xmlns="http://www.tei-c.org/ns/1.0">
          <teiHeader><fileDesc><titleStmt><title>Letter</title></titleStmt>
            <sourceDesc><msDesc><history><origin><origDate when="1750">1750</origDate></origin></history></msDesc></sourceDesc></fileDesc></teiHeader>
          <text><body>
            <div type="edition" subtype="transliteration" xml:lang="akk-Latn"><ab><lb n="1"/>a-na be-li2-ia</ab></div>
            <div type="translation" xml:lang="en"><ab>To my lord</ab></div>
          </body></text>
        </TEI>""";

    @Test
    void teiIsAddedAndShownByRepresentation() throws Exception {
        DataSource ds = add("letter.tei", TEI_DOC);
        assertInstanceOf(TEI.class, ds);
        // shown by the text viewer, as the HTML that convertXML makes
        assertInstanceOf(Text.class, ds);
        String xml = ((TEI) ds).xml();
        // One choice per edition or translation div, in document order. "akk-Latn" gives that
        // language tag with script "Latn", the part after the hyphen, while "en" has no script
        // part, hence the empty string.
        List<TEI.DisplayChoice> choices = TEI.displayChoices(xml);
        assertEquals(List.of(new TEI.DisplayChoice(TEI.Representation.TRANSLITERATION, "akk-Latn", "Latn"),
                new TEI.DisplayChoice(TEI.Representation.TRANSLATION, "en", "")), choices);
        // Converting with the translation choice keeps the translation's text and leaves out the
        // transliteration's.
        String translation = TEI.convertXML(xml, choices.get(1));
        assertTrue(translation.contains("To my lord"));
        assertFalse(translation.contains("be-li2-ia"));
        // its text is dated by the header's origDate, as the engine takes no undated text
        assertNotNull(collect(withCite((TEI) ds).toFactoids()).getLast().date);
    }

    @Test
    void epidocIsAddedAndShownInEitherEdition() throws Exception {
        // A TEI document carrying an EpiDoc xml-model processing instruction, saved as .xml. Its
        // one edition line holds a letter supplied for a lost one and an expanded abbreviation.
        DataSource ds = add("stone.xml", """
            <?xml version="1.0" encoding="UTF-8"?>
            <?xml-model href="http://www.stoa.org/epidoc/schema/latest/tei-epidoc.rng"?>
            <TEI xmlns="http://www.tei-c.org/ns/1.0">
              <teiHeader><fileDesc><titleStmt><title>Altar</title></titleStmt></fileDesc></teiHeader>
              <text><body><div type="edition"><ab><lb n="1"/>Iov<supplied reason="lost">i</supplied> O<expan><abbr>p</abbr><ex>timo</ex></expan></ab></div></body></text>
            </TEI>""");
        assertInstanceOf(EpiDoc.class, ds);
        assertInstanceOf(Text.class, ds);
        String xml = ((EpiDoc) ds).xml();
        // The interpretive edition marks the supplied "i" with brackets and the expansion "timo"
        // with parentheses. The diplomatic edition drops both and upper-cases what is left, giving
        // "IOV OP".
        assertTrue(EpiDoc.convertXML(xml, "interpretive").contains("Iov[i] Op(timo)"));
        assertTrue(EpiDoc.convertXML(xml, "diplomatic").contains("IOV OP"));
        // The last factoid carries the whole text: its object is the header title, and its content
        // embeds the text with format "epidoc".
        Factoid text = collect(withCite((EpiDoc) ds).toFactoids()).getLast();
        assertEquals("Altar", text.object.toString());
        assertTrue(text.content.startsWith("[Text] has text = <text format=\"epidoc\">"));
    }

    /**
     * Sets the citation and returns the same source, so it can be cited inside an expression. An
     * EpiDoc is passed to it too, which compiles because EpiDoc is a TEI.
     */
    private static TEI withCite(TEI e) { e.cite(cite()); return e; }

    /** A one-page PDF showing the line in Helvetica. */
    private static Path onePagePdf(String name, String line) throws Exception {
        // PDFBox places the text 72 points from the left and 700 from the bottom of a default
        // page. The content stream is closed before save, so its operators are written to the
        // page, and the document is closed after saving.
        Path file = dir.resolve(name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 12);
                cs.newLineAtOffset(72, 700);
                cs.showText(line);
                cs.endText();
            }
            doc.save(file.toFile());
        }
        return file;
    }

    @Test
    void pdfIsAddedAndShown() throws Exception {
        Path file = onePagePdf("report.pdf", "Hello PDF");
        // Opened directly because the PDF is binary and add writes only text.
        DataSource ds = DataSource.fromSource(new Source(file.toFile()));
        assertInstanceOf(PDF.class, ds);
        // the PDF viewer's toolbar needs a display; what it shows is the document's pages
        assertTrue(((PDF) ds).text().contains("Hello PDF"));
    }

    @Test
    void pdfLaidOutWithoutAPageRangeTransformsItsPages() throws Exception {
        // No page range is given. The name field takes the text section as its position, and the
        // type field applies Person to every object.
        Path file = onePagePdf("short.pdf", "Ada Lovelace");
        PDF pdf = (PDF) DataSource.fromSource(new Source(file.toFile()));
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.TextSection()));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        pdf.layout(layout);
        pdf.cite(cite());
        // The page's text is the name, so some factoid's object must contain it.
        assertTrue(collect(pdf.toFactoids()).stream().anyMatch(f -> f.object.toString().contains("Ada Lovelace")));
    }

    private static Path png() throws IOException {
        Path file = dir.resolve("map.png");
        // A 40×20 image filled with opaque red; the georectified tests expect this red at the
        // centre of the painted map.
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 20);
        g.dispose();
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    @Test
    void imageIsAddedAndShown() throws Exception {
        DataSource ds = DataSource.fromSource(new Source(png().toFile()));
        assertInstanceOf(BasicImageSource.class, ds);
        assertInstanceOf(ImageViewer.class, view(ds));
    }

    @Test
    void csvLaidOutTransformsIntoFactoidsThatCreateObjects() throws Exception {
        // Two lines with no header, so both rows are expected to become objects.
        CSV csv = (CSV) add("layout.csv", "Ada Lovelace,1815\nCharles Babbage,1791\n");
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        csv.layout(layout);
        csv.cite(cite());
        List<Factoid> factoids = collect(csv.toFactoids());
        // Only factoids whose content begins "type = " create objects. One per row is expected, in
        // row order.
        List<Factoid> creations = factoids.stream().filter(f -> f.content.startsWith("type = ")).toList();
        assertEquals(List.of("Ada Lovelace", "Charles Babbage"), creations.stream().map(f -> f.object.toString()).toList());
        // the transformer creates each object with the type that its "type = " factoid names
        for (Factoid f : creations)
            assertEquals(Person.TYPE, RRObjectType.lookupFromFactoidList(List.of(f)));
    }

    @Test
    void citiesCsvWithTheSuggestedLayoutAreNamedFromColumnAAndPlacedAsTerritories() throws Exception {
        // This file has a header row, yet the expected factoids below name only Paris and Rome, so
        // the header row yields no place.
        CSV csv = (CSV) add("cities.csv", "name,lat,lon\nParis,48.85,2.35\nRome,41.9,12.5\n");
        DataLayout layout = new DataLayout();
        // every suggestion added, as its Add button in the layout editor does
        DataLayoutSuggestor.analyze(csv, layout).stream()
            .filter(DataLayout.SuggestionToAdd.class::isInstance)
            .forEach(s -> layout.datalayout.addAll(s.fields));
        // The suggestions must include a field at column index 0 whose value() reads "Column A".
        assertTrue(layout.datalayout.stream().anyMatch(f -> f.position instanceof RecordPosition.Column c
            && c.index == 0 && "Column A".equals(c.value())));
        // The location is built from the named fields "Latitude" and "Longitude", and the objects
        // are typed City.
        DataLayout.LocationCompoundField location = new DataLayout.LocationCompoundField();
        location.latitude = new RecordPosition.Field("Latitude");
        location.longitude = new RecordPosition.Field("Longitude");
        layout.datalayout.add(location);
        layout.datalayout.add(new DataLayout.TypeGlobalField(City.TYPE));
        csv.layout(layout);
        csv.cite(cite());
        List<String> places = collect(csv.toFactoids()).stream().filter(f -> f.content.contains("has location"))
            .map(f -> f.object + " " + f.content).toList();
        // Each location is expected on a "[Territory]" factoid with the row's coordinate. The
        // expected values are built from float literals, widened to double before toRadians, so
        // their last digits differ from those of the double literals 48.85 and 2.35.
        assertEquals(List.of("Paris [Territory] has location = " + new Coordinate(Math.toRadians(48.85f), Math.toRadians(2.35f)).toFactoidFormat(),
            "Rome [Territory] has location = " + new Coordinate(Math.toRadians(41.9f), Math.toRadians(12.5f)).toFactoidFormat()), places);
        // sites are placed by a territory as cities are
        layout.datalayout.set(layout.datalayout.size() - 1, new DataLayout.TypeGlobalField(Site.TYPE));
        // The last entry is the City type field added above, so set swaps it for Site in the same
        // layout object that csv.layout received. Two "[Territory] has location" factoids are
        // still expected.
        assertEquals(2, collect(csv.toFactoids()).stream().filter(f -> f.content.startsWith("[Territory] has location")).count());
    }

    @Test
    void csvLayoutWithAPlaceMappingIsKeptWhenTheSourceIsSavedAndReopened() throws Exception {
        // One row holding a name and the phrase "Africa". The location field maps that phrase to a
        // coordinate built from the decimal strings "4.50" and "3.22".
        CSV csv = (CSV) add("voyages.csv", "Brig,Africa\n");
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.LocationByNameField()
            .phraseToMap("Africa", Coordinate.fromDecimalFormat("4.50", "3.22")).from(new RecordPosition.Column(1)));
        csv.layout(layout);
        // A second source opened on the same file is given the first one's summary JSON, so the
        // layout, mapping included, reaches it only through that JSON. It is cited after being
        // restored.
        CSV reopened = (CSV) DataSource.fromSource(csv.source());
        reopened.initFromSummaryJSON(csv.toSummaryJSON().build());
        reopened.cite(cite());
        // Exactly one location factoid is expected, holding the mapped coordinate.
        assertEquals(List.of("[Location] has location = " + Coordinate.fromDecimalFormat("4.50", "3.22").toFactoidFormat()),
            collect(reopened.toFactoids()).stream().map(f -> f.content).filter(c -> c.contains("has location")).toList());
    }

    @Test
    void altNamesFromAJsonColumnGetOneFactoidPerGivenLanguageOrAlphabet() throws Exception {
        // CSV escaping doubles the quotes inside a quoted field, so column B holds the JSON array
        // [{"name":"Athenai","language":"grc"}].
        CSV csv = (CSV) add("altnames.csv", "Athens,\"[{\"\"name\"\":\"\"Athenai\"\",\"\"language\"\":\"\"grc\"\"}]\"\n");
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.AltNameListJSONField().from(new RecordPosition.Column(1)));
        layout.datalayout.add(new DataLayout.TypeGlobalField(City.TYPE));
        csv.layout(layout);
        csv.cite(cite());
        // One alternative name with language grc gives the single factoid "altname = Athenai
        // [grc]".
        assertEquals(List.of("altname = Athenai [grc]"), collect(csv.toFactoids()).stream()
            .map(f -> f.content).filter(c -> c.startsWith("altname")).toList());
    }

    /**
     * Searches depth-first in child order: a child is tested before its own children, and the
     * first match found is returned. Null means no component of the type lies under the container.
     */
    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container inner && find(inner, type) != null) return find(inner, type);
        }
        return null;
    }

    @Test
    void fieldAddedFromATableColumnTakesTheDraftsPlaceInTheLayout() throws Exception {
        // Building the Swing editor needs a display, so the test is skipped when headless.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        CSV csv = (CSV) add("column.csv", "Ada Lovelace,1815\n");
        csv.layout(new DataLayout());
        // the table viewer's layout action on column B opens the editor with a draft for that column
        DataLayoutEditor editor = new DataLayoutEditor(csv, e -> { }, 1);
        // The first combo box in the first DataLayoutCard found is the one given the field class.
        JComboBox<?> types = find(find(editor, DataLayoutCard.class), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> types.setSelectedItem(DataLayout.NameField.class));
        // Selecting the type turns the draft into the layout's only field, positioned at
        // Column(1). Columns count from zero, so that is column B.
        assertEquals(1, csv.layout().datalayout.size());
        assertInstanceOf(DataLayout.NameField.class, csv.layout().datalayout.getFirst());
        assertEquals(new RecordPosition.Column(1), csv.layout().datalayout.getFirst().position);
    }

    @Test
    void globalFieldAddedWithTheAddButtonKeepsItsGlobalPosition() throws Exception {
        // Skipped without a display, as the editor is a Swing component.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        CSV csv = (CSV) add("added.csv", "Ada Lovelace,1815\n");
        csv.layout(new DataLayout());
        DataLayoutEditor editor = new DataLayoutEditor(csv, e -> { });
        // ADD is the toolbar's first button; its draft has no position, so the chosen field keeps its own
        SwingUtilities.invokeAndWait(() -> ((JButton) find(editor, JToolBar.class).getComponent(0)).doClick());
        JComboBox<?> types = find(find(editor, DataLayoutCard.class), JComboBox.class);
        SwingUtilities.invokeAndWait(() -> types.setSelectedItem(DataLayout.DateGlobalField.class));
        // The chosen field keeps a Global position, and validation reports no "Field has no
        // position." suggestion for it.
        assertInstanceOf(RecordPosition.Global.class, csv.layout().datalayout.getFirst().position);
        assertFalse(csv.layout().validate().stream().anyMatch(s -> s.suggestion.equals("Field has no position.")));
    }

    private static GeorectifiableLayer georectified() throws Exception {
        // The red map.png is opened as an image source, and its layer must be georectifiable.
        BasicImageSource image = (BasicImageSource) DataSource.fromSource(new Source(png().toFile()));
        GeorectifiableLayer map = assertInstanceOf(GeorectifiableLayer.class, image.toLayer());
        // Sets the centre to 45° N, 10° E, the width to 2° of longitude and the height to 1° of
        // latitude, all in radians.
        map.setCenterLatitude(Math.toRadians(45));
        map.setCenterLongitude(Math.toRadians(10));
        map.setWidthLongitude(Math.toRadians(2));
        map.setHeightLatitude(Math.toRadians(1));
        return map;
    }

    @Test
    void georectifiedImageReopensAsALayerWhereItWasPut() throws Exception {
        GeorectifiableLayer map = georectified();
        assertTrue(map.isGeorectified());
        // the world keeps the source's summary; reopening it gives the layer in the same place
        DataSource reopened = DataSource.fromSummaryJSON(map.source().toSummaryJSON().build());
        GeorectifiableLayer again = (GeorectifiableLayer) ((BasicImageSource) reopened).toLayer();
        assertEquals(Math.toRadians(45), again.getCenterLatitude(), 1e-12);
        assertEquals(Math.toRadians(10), again.getCenterLongitude(), 1e-12);
        assertEquals(Math.toRadians(2), again.getWidthLongitude(), 1e-12);
        assertEquals(Math.toRadians(1), again.getHeightLatitude(), 1e-12);
    }

    @Test
    void projectSyncReloadsTheControlPointsWithoutDoublingThem() throws Exception {
        GeorectifiableLayer map = georectified();
        // One control point ties pixel (1,1) to the map's centre coordinate.
        map.addGCP(new GeographicControlPoint(new Point2D.Double(1, 1), new Coordinate(Math.toRadians(45), Math.toRadians(10))));
        // the data source viewer's project sync reloads the layer from the synced metadata
        map.initFromJSON(map.source().metadata());
        // Reloading from metadata that already holds this point must replace the point list, not
        // add to it, so the count stays 1 rather than 2.
        assertEquals(1, map.getGCPs().size());
    }

    @Test
    void georectifiedImageIsPaintedInItsBounds() throws Exception {
        // loading a layer's image converts it for the screen, so this needs a display
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        GeorectifiableLayer map = georectified();
        // The view is centred on the map's own centre, so screen pixel (100,100) falls on the
        // image, while the corner pixel (5,5) is expected to stay empty.
        DisplayPosition dp = new DisplayPosition(new Coordinate(Math.toRadians(45), Math.toRadians(10)), CalendarDate.NOW, Math.toRadians(4) / 200);
        BufferedImage screen = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        // The image may not be ready on the first paint, so painting repeats every 100 ms until
        // the centre pixel is non-zero or 10 seconds pass.
        long deadline = System.currentTimeMillis() + 10_000;
        int centre = 0;
        while (centre == 0 && System.currentTimeMillis() < deadline) {
            Graphics2D g = screen.createGraphics();
            g.setClip(0, 0, 200, 200);
            map.paint(g, dp, () -> { });
            g.dispose();
            centre = screen.getRGB(100, 100);
            if (centre == 0) Thread.sleep(100);
        }
        // OR-ing in 0xFF000000 sets the alpha byte, so only the red, green and blue of the centre
        // pixel are compared with Color.RED.
        assertEquals(Color.RED.getRGB(), centre | 0xFF000000);
        assertEquals(0, screen.getRGB(5, 5), "outside the georectified bounds nothing is painted");
        // 45.2°, 10.5° is 0.2° from the centre latitude and 0.5° from the centre longitude, within
        // half the 1° height and half the 2° width. 47° is 2° north of the centre, which puts it
        // outside.
        assertTrue(map.contains(new Coordinate(Math.toRadians(45.2), Math.toRadians(10.5))));
        assertFalse(map.contains(new Coordinate(Math.toRadians(47), Math.toRadians(10))));
    }
}
