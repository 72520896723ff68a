/*
 * Checks the rules behind adding a data source. Each test builds its input in a temporary folder
 * and calls the code directly, without showing a window. Type choice goes through
 * DataSource.fromSource and XML.identifyExactType. The readers are checked through GEDCOM, TEI,
 * GitHubProject, ISBN and the tile service. The layout is checked through a DataLayoutCard, whose
 * combo box is found by a recursive search, and through a FeaturePublisher that reads one fixed
 * two-cell row.
 */
package org.cymetix.manager.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jakarta.json.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.TileService;
import org.cymetix.manager.resource.collection.GitHubProject;
import org.cymetix.manager.resource.collection.ISBN;
import org.cymetix.manager.resource.collection.MapDataSource;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.DataLayoutCard;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.GEDCOM;
import org.cymetix.manager.resource.type.Missing;
import org.cymetix.manager.resource.type.OSM;
import org.cymetix.manager.resource.type.TEI;
import org.cymetix.manager.resource.type.XML;
import org.cymetix.manager.resource.type.custom.CLIWOC;

/**
 * The rules that adding a data source rests on: which type a source becomes, the readers' edge
 * cases, and the layout card's draft.
 */
class DataSourceRulesTest {

    /**
     * Not static, so JUnit gives each test its own empty folder and names such as data.csv cannot
     * clash between tests.
     */
    @TempDir
    Path dir;

    @Test
    void tileTemplatesAndCliwocFilesGetTheirOwnTypes() throws Exception {
        // The tile-template address must become the OSM type.
        assertInstanceOf(OSM.class, DataSource.fromSource(new Source("https://a.tile.openstreetmap.org/{z}/{x}/{y}.png")));
        DataSource warped = DataSource.fromSource(new Source("https://mapwarper.net/layers/tile/7/{z}/{x}/{y}.png"));
        // getClass is compared rather than instanceof, so the map-warper layer and the WMS GetMap
        // query must both become exactly MapDataSource; a subclass would fail.
        assertEquals(MapDataSource.class, warped.getClass());
        assertEquals(MapDataSource.class, DataSource.fromSource(
                new Source("https://example.org/wms?SERVICE=WMS&REQUEST=GetMap&layers=a")).getClass());
        Path cliwoc = dir.resolve("cliwoc_1750.txt");
        // The file is written empty, so the CLIWOC choice cannot come from its content.
        Files.writeString(cliwoc, "");
        assertInstanceOf(CLIWOC.class, DataSource.fromSource(new Source(cliwoc.toFile())));
    }

    @Test
    void everyFileTheChooserOffersBecomesADataSource() {
        // Only the first filter's extensions are checked. The files are never created, so each
        // offered extension must yield a data source for a file that does not exist. The extension
        // is the failure message.
        for (String extension : DataSource.filenameExtensionFilters().getFirst().getExtensions()) {
            assertNotNull(DataSource.fromSource(new Source(dir.resolve("data." + extension).toFile())), extension);
        }
    }

    @Test
    void unreadableXmlIsMissingAndUnmarkedXmlStaysGeneric() throws Exception {
        // gone.xml is never written; an unreadable source must give Missing rather than throw.
        assertInstanceOf(Missing.class, XML.identifyExactType(new Source(dir.resolve("gone.xml").toFile())));
        Path plain = dir.resolve("plain.xml");
        Files.writeString(plain, "<?xml version=\"1.0\"?>\n<root/>\n");
        // An XML file with only a bare root element must stay exactly XML, not any subclass.
        assertEquals(XML.class, XML.identifyExactType(new Source(plain.toFile())).getClass());
    }

    @Test
    void teiWithoutDivisionsIsOneUndividedChoice() throws Exception {
        String xml = "<TEI xmlns=\"http://www.tei-c.org/ns/1.0\" xml:lang=\"grc-Grek\"><text><body><p>λόγος</p></body></text></TEI>";
        // With no div elements there is a single choice and its division is null. The language is
        // the xml:lang value grc-Grek, and the script is its second subtag, Grek.
        assertEquals(List.of(new TEI.DisplayChoice(null, "grc-Grek", "Grek")), TEI.displayChoices(xml));
        assertTrue(TEI.convertXML(xml).contains("<p>λόγος</p>"));
    }

    @Test
    void gedcomFilterKeepsOnlyMatchingPeople() throws Exception {
        Path file = dir.resolve("f.ged");
        Files.writeString(file, """
            0 @I1@ INDI
            1 NAME Old /One/
            1 BIRT
            2 DATE 1800
            0 @I2@ INDI
            1 NAME New /One/
            1 BIRT
            2 DATE 1900
            """);
        GEDCOM ged = new GEDCOM(new Source(file.toFile()));
        // The filter arrives as metadata after construction, and individuals() must apply it. I1,
        // born 1800, fails WHERE BIRT EQUALS 1900, while I2, born 1900, passes.
        ged.metadata(Json.createObjectBuilder().add("filter", "WHERE BIRT EQUALS 1900").build());
        // The NAME value New /One/ is expected back as New One, with the surname slashes dropped.
        assertEquals(List.of("New One"), ged.individuals().stream().map(r -> GEDCOM.name(r).toString()).toList());
    }

    @Test
    void gedcomRejectsALineThatIsNotGedcom() throws Exception {
        Path file = dir.resolve("bad.ged");
        Files.writeString(file, "0 HEAD\nthis is prose\n");
        // The second line has no level number. The exception may come from the constructor or from
        // records(), since both run inside the lambda.
        assertThrows(java.io.IOException.class, () -> new GEDCOM(new Source(file.toFile())).records());
    }

    @Test
    void gitHubFolderListedFromItsPageDataGivesRawFileAddresses() throws Exception {
        // no scraped content links, so the listing comes from the page's embedded JSON
        Path page = dir.resolve("tree.html");
        // The page holds only a script with the tree's JSON: one file item, ships.csv, in
        // repository atlas of owner mapper.
        Files.writeString(page, "<html><script>{\"payload\":{\"tree\":{\"items\":[{\"name\":\"ships.csv\","
            + "\"path\":\"ships.csv\",\"contentType\":\"file\"}]},\"repo\":{\"name\":\"atlas\",\"ownerLogin\":\"mapper\"}}}</script></html>");
        // The raw address joins owner, repository, branch and path. The JSON names no branch, yet
        // main is expected.
        assertEquals(List.of("https://raw.githubusercontent.com/mapper/atlas/main/ships.csv"),
            new GitHubProject(new Source(page.toFile())).toSources().stream().map(Source::getValue).toList());
    }

    @Test
    void isbnCheckDigitsAndSearch() {
        // ISBN-10 weights the digits 10 down to 1: 0·10+3·9+0·8+6·7+4·6+0·5+6·4+1·3+5·2+2·1 = 132,
        // a multiple of 11.
        assertTrue(ISBN.isValidIsbn("0-306-40615-2"));
        // ISBN-13 weights the digits 1 and 3 alternately, so the first twelve digits sum to 93.
        // The check digit is (10 − 3) mod 10 = 7, so the 8 on the next line must fail.
        assertTrue(ISBN.isValidIsbn("978-0-306-40615-7"));
        assertFalse(ISBN.isValidIsbn("978-0-306-40615-8"));
        // X stands for 10 in the last place; the weighted sum is 209 = 19·11.
        assertTrue(ISBN.isValidIsbn("0-8044-2957-X"));
        // The number is found inside prose and returned as its thirteen digits, without hyphens.
        assertEquals(Optional.of("9780306406157"), ISBN.findIsbn("Printed 1999. ISBN 978-0-306-40615-7, first edition"));
        // Twelve digits split by spaces form neither a valid ISBN-10 nor a valid ISBN-13.
        assertEquals(Optional.empty(), ISBN.findIsbn("call 555 123 4567 89"));
    }

    @Test
    void tileOutsideTheZoomRangeFails() {
        TileService service = new TileService.XYZStyle(new Source("https://tiles.example/{z}/{x}/{y}.png"));
        // One level past maxzoom must give a future that has already failed when tile returns, so
        // the test never waits on a fetch.
        var future = service.tile(0, 0, service.maxzoom() + 1);
        assertTrue(future.isCompletedExceptionally());
        // get wraps the failure in ExecutionException.
        assertThrows(ExecutionException.class, future::get);
    }

    @Test
    void draftCardBecomesTheChosenFieldAtItsPosition() {
        DataLayout.DraftField draft = new DataLayout.DraftField();
        // The draft knows only its position, column 2, before any type is chosen.
        draft.from(new RecordPosition.Column(2));
        DataLayoutCard card = new DataLayoutCard(draft);
        List<DataLayout.Field> added = new ArrayList<>();
        card.addAddListener(added::add);
        // The first combo box in component order is taken as the type chooser.
        javax.swing.JComboBox<?> types = find(card, javax.swing.JComboBox.class);
        // Choosing NameField must fire exactly one add event. It carries a NameField at column 2,
        // and it must be the very object the card now holds, hence the == check.
        types.setSelectedItem(DataLayout.NameField.class);
        assertEquals(1, added.size());
        assertInstanceOf(DataLayout.NameField.class, added.getFirst());
        assertEquals(new RecordPosition.Column(2), added.getFirst().position);
        assertTrue(card.getDataField() == added.getFirst());
    }

    @Test
    void featuresPublishedImmediatelyReachTheSubscriber() throws Exception {
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.LocationCoordinateField().from(new RecordPosition.Column(1)));
        String[] row = {"Paris", "48.85, 2.35"};
        // A thread-safe list, since onNext may run on the publisher's thread while the test thread
        // reads the list afterwards.
        List<String> names = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The reader lambda casts each position to Column, which holds only because this layout
        // uses column positions alone. Column 0 yields Paris and column 1 the coordinate text.
        ParsePublisher.FeaturePublisher publisher = new ParsePublisher.FeaturePublisher(parser -> DataParser.toFeatures(
                position -> Optional.of(row[((RecordPosition.Column) position).index]), layout, parser,
                DataParser.PublicationPolicy.PUBLISH_IMMEDIATELY));
        publisher.subscribe(new ParsePublisher.FeatureParseSubscriber() {
            @Override public void onNext(Stream<Feature> fstream) { fstream.forEach(f -> names.add(f.name())); }
            // Both completion and error release the latch, so a failed parse ends the wait and
            // shows as a wrong name list rather than a timeout.
            @Override public void onComplete() { done.countDown(); }
            @Override public void onError(Throwable ex) { done.countDown(); }
        });
        publisher.start();
        // A false result here means neither callback ran within twenty seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(List.of("Paris"), names);
    }

    /**
     * Searches depth-first through nested AWT containers in component order. Returns the first
     * component of the given type, or null if none.
     */
    private static <T> T find(java.awt.Container c, Class<T> type) {
        for (java.awt.Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof java.awt.Container inner) {
                T found = find(inner, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
