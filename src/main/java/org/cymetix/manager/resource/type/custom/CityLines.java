/*
 * Imports CityLines.co transit data as station and rail-line factoids. The chosen file only
 * anchors a directory: four CSV exports with fixed names are read from beside it, fully into
 * memory, before the publisher is built. The publisher walks station records, then line records,
 * collecting each object's factoids in an ImportList and submitting them together. Date columns
 * skip a set of sentinel values, and geometry comes from a WKT-style text column.
 */
package org.cymetix.manager.resource.type.custom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicFileSource;
import org.cymetix.model.world.route.RailTracks;
import org.cymetix.model.world.structure.Building;

@DataSource.FileExtension(extension="csv", description="CityLines.co World Transit Lines")
public class CityLines extends BasicFileSource implements DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatRequiresUserCitation {
    public CityLines(Source s) {
        super(s);
    }

    /**
     * Export files read from the anchor's directory, one per table.
     */
    enum DataFile {
        SYSTEMS("dataclips_phsrswqjdraavfhlllnkjgfjgngg.csv"),
        LINES("dataclips_irtgepjgovwtgvykpfyqxmoqhbcr.csv"),
        STATIONS("dataclips_ssxbtmzqfqzgdsxhlibtetfutilz.csv"),
        TRANSPORTMODES("dataclips_ictamqsydokxnpweeoujgtphosfn.csv");

        public String filename;

        DataFile(String filename) {
            this.filename=filename;
        }

        /**
         * Each constant owns a Random with a fixed seed, so the numbers it hands to
         * createAnonymousName repeat from run to run; as enum state, the sequence continues across
         * imports in one JVM rather than restarting.
         */
        public Random random=new Random(1234567L);

        public File file(Source anchorFile) throws IOException {
            return new File(anchorFile.toFile().getParentFile(), filename);
        }
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
        // Cannot proceed without sourcing info provided by user
        Objects.requireNonNull(cite(), "UI must inject a citation.");

        // The first row names the columns used by get, and empty cells read as null, which the
        // Optional chains below treat as absent.
        CSVFormat format=CSVFormat.DEFAULT
                .withFirstRecordAsHeader()
                .withIgnoreEmptyLines()
                .withNullString("")
                .withTrim()
                .withQuoteMode(QuoteMode.MINIMAL)
                .withQuote('"');
        HashMap<DataFile, List<CSVRecord>> data=new HashMap<DataFile, List<CSVRecord>>();

        // All records of every file are loaded into memory up front.
        for (DataFile f:DataFile.values()) {
            System.out.println("Importing file "+f+" :: "+f.file(source()).toString());

            // A missing or unreadable file fails the whole import here, before any factoid is
            // published.
            data.put(f, CSVParser.parse(f.file(source()), Charset.forName("UTF-8"), format).getRecords());

            System.out.println("      "+data.get(f).size()+" records");
        }

        return new ParsePublisher.FactoidPublisher(parser -> {
            data.get(DataFile.STATIONS).forEach(station -> {
                ImportList factoids=new ImportList();
                // The name is the "name" cell plus " Station"; an empty cell or a name the world
                // already holds falls back to an anonymous Building name.
                Name name=Optional.ofNullable(station.get("name"))
                        .map(s -> s.replace("&", "and")+" Station")
                        .filter(s -> Directory.getCurrentWorld().object(s) == null)
                        .map(s -> new Name(s))
                        .orElseGet(() -> TypeSuggestor.createAnonymousName(Building.TYPE, DataFile.STATIONS.random));

                // An anonymous station still carries its source name as a spelling that is always
                // displayed.
                if (name.isAnonymous() && station.get("name") != null) {
                    name.addOtherSpelling(station.get("name"), Name.DisplayRule.Always);
                }

                factoids.add(new Factoid(name, null, "type = "+Building.TYPE.name(), cite()));
                factoids.add(new Factoid(name, null, "subtype = Metro Station", cite()));

                // A date survives only if the cell is not "999999", "0", "-1" or "-2"; each
                // survivor becomes a built, opened or retired factoid.
                Optional.ofNullable(station.get("buildstart"))
                        .filter(s -> !s.equals("999999") && !s.equals("0") && !s.equals("-1") && !s.equals("-2"))
                        .map(s -> CalendarDate.fromString2(s))
                        .map(d -> new Factoid(name,d,"built",cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                Optional.ofNullable(station.get("opening"))
                        .filter(s -> !s.equals("999999") && !s.equals("0") && !s.equals("-1") && !s.equals("-2"))
                        .map(s -> CalendarDate.fromString2(s))
                        .map(d -> new Factoid(name,d,"opened",cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                Optional.ofNullable(station.get("closure"))
                        .filter(s -> !s.equals("999999") && !s.equals("0") && !s.equals("-1") && !s.equals("-2"))
                        .map(s -> CalendarDate.fromString2(s))
                        .map(d -> new Factoid(name,d,"retired",cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                // Location is dated with factoids.getBestDate(), called after the date factoids
                // are already in the list.
                parseGeometry(station.get("geometry"))
                        .map(location -> new Factoid(name,factoids.getBestDate(),"[Location] has location = "+location.toFactoidFormat(),cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                // One station's factoids are submitted together as a single stream.
                parser.submit(factoids.stream());
            });

            data.get(DataFile.LINES).forEach(line -> {
                ImportList factoids=new ImportList();
                // Each line gets a fresh anonymous RailTracks name; no record column is used for
                // naming.
                Name name=TypeSuggestor.createAnonymousName(RailTracks.TYPE, DataFile.LINES.random);

                factoids.add(new Factoid(name, null, "type = "+RailTracks.TYPE.name(), cite()));

                Optional.ofNullable(line.get("buildstart"))
                        .filter(s -> !s.equals("999999") && !s.equals("0") && !s.equals("-1") && !s.equals("-2"))
                        .map(s -> CalendarDate.fromString2(s))
                        .map(d -> new Factoid(name,d,"built",cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                Optional.ofNullable(line.get("opening"))
                        .filter(s -> !s.equals("999999") && !s.equals("0") && !s.equals("-1") && !s.equals("-2"))
                        .map(s -> CalendarDate.fromString2(s))
                        .map(d -> new Factoid(name,d,"opened",cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                Optional.ofNullable(line.get("closure"))
                        .filter(s -> !s.equals("999999") && !s.equals("0") && !s.equals("-1") && !s.equals("-2"))
                        .map(s -> CalendarDate.fromString2(s))
                        .map(d -> new Factoid(name,d,"retired",cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                // A LINESTRING becomes a route path; a POINT gives a single coordinate.
                parseGeometry(line.get("geometry"))
                        .map(location -> new Factoid(name,factoids.getBestDate(),"[Route] has "+location.toFactoidFormat(),cite()))
                        .ifPresent(factoid -> factoids.add(factoid));

                parser.submit(factoids.stream());
            });
        });
    }

    /**
     * Defaults to the looked-up CityLines citation; cite(Citation) replaces it with a
     * user-supplied one.
     */
    Citation cite=Citation.lookup("CityLines");

    @Override
    public void cite(Citation cite) {
        this.cite=cite;
    }

    @Override
    public Citation cite() {
        return cite;
    }

    /**
     * Empty for a null cell, for text starting with neither LINESTRING nor POINT, and on any
     * exception, which is printed.
     */
    public Optional<Location.ThatCanConvertToAFactoid> parseGeometry(String geometry) {
        try {
            if (geometry.startsWith("LINESTRING")) {
                return Optional.ofNullable(parsePath(geometry));
            } else if (geometry.startsWith("POINT")) {
                return Optional.ofNullable(parsePoint(geometry));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Optional.empty();
    }

    public Path parsePath(String geometry) {
        Path p=new Path();
        // Strips the wrapper and splits on commas; a pair that fails to parse is printed and
        // dropped, so the path can hold fewer points than the text lists.
        String[] raw=geometry.replace("LINESTRING(", "").replace(")", "").split(",");

        for (int c=0; c < raw.length; c++) {
            try {
                p.addCoordinate(parseCoordinate(raw[c]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return p;
    }

    public Coordinate parsePoint(String geometry) {
        String raw=geometry.replace("POINT(", "").replace(")", "");

        try {
            return parseCoordinate(raw);
        } catch (Exception e) {
            e.printStackTrace();

            // Null here turns into an empty result in parseGeometry.
            return null;
        }
    }

    /**
     * Longitude comes first, as in WKT: "2.35 48.85" gives latitude 48.85° and longitude 2.35°,
     * both converted to radians.
     */
    private Coordinate parseCoordinate(String geometry) {
        String[] raw=geometry.split(" ");

        double lat=Math.toRadians(Double.parseDouble(raw[1]));
        double lon=Math.toRadians(Double.parseDouble(raw[0]));

        return new Coordinate(lat, lon);
    }
}
