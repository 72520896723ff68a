/*
 * Provides named historical periods from a PeriodO CSV bundled on the classpath. Static lookups
 * load the file once into a shared list of Period objects and match by name or catalog reference.
 * As a data source, toFactoids parses the same file again and, for each row whose name is already
 * an object in the current world, submits a type, a catalog name, and begin and end dates under
 * the PeriodO citation. Both paths keep only rows with a non-blank name in column 1 and integer
 * years in columns 3 and 4, with column 0 holding the catalog reference.
 */
package org.cymetix.manager.resource.parse.geocoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Period;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicFileSource;

public class PeriodO extends BasicFileSource implements DataSource.ThatCanCreateFactoidsInOneStage {
    public PeriodO(Source s) {
        super(s);
    }

    public static Optional<Period> lookup(String periodName) {
        // Null or blank names return empty before the CSV is ever loaded.
        if (periodName == null || periodName.isBlank())
            return Optional.empty();
        init();

        final String query = periodName.trim();
        // Matching ignores case against either the name or the catalog reference; limit(2) is
        // enough to tell a unique match from an ambiguous one, so two matching rows give empty
        // rather than the first.
        final List<Period> matches = periods.stream()
                .filter((period) -> period.name.equalsIgnoreCase(query)
                        || period.catalogReference.equalsIgnoreCase(query))
                .limit(2)
                .toList();
        return matches.size() == 1 ? Optional.of(matches.getFirst()) : Optional.empty();
    }

    public static List<Period> all() {
        init();
        // Returns the shared list itself, so a caller that changes it changes what every later
        // lookup sees.
        return periods;
    }

    public static List<Period> lookup(CalendarDate date) {
        init();
        return periods;
    }

    /**
     * Null until init runs; after that it holds whatever rows were read, even if reading failed,
     * and init never reloads it.
     */
    private static volatile ArrayList<Period> periods = null;

    /**
     * Synchronized so that concurrent first callers parse the file only once; the list is assigned
     * only after all rows are added.
     */
    private static synchronized void init() {
        if (periods != null)
            return;

        // setHeader() with no names reads column names from the first row, so that row is not
        // returned as data.
        final CSVFormat format = CSVFormat.Builder.create()
                .setIgnoreEmptyLines(true)
                .setHeader()
                .setSkipHeaderRecord(true).build();
        final ArrayList<Period> loaded = new ArrayList<>();
        try (final CSVParser parser = CSVParser.parse(
                PeriodO.class.getResourceAsStream("/org/cymetix/manager/resource/parse/geocoder/PeriodO.csv"),
                Charset.defaultCharset(),
                format)) {
            // The size() > 4 check guarantees that columns 0 through 4 exist before get(3) and
            // get(4) are read.
            parser.getRecords().stream()
                    .filter((line) -> line != null)
                    .filter((line) -> line.size() > 4
                            && !line.get(1).isBlank()
                            && hasNumericBounds(line))
                    .map((line) -> new Period(
                            line.get(1),
                            new CalendarDate.Editable(Integer.parseInt(line.get(3).trim())),
                            new CalendarDate.Editable(Integer.parseInt(line.get(4).trim())),
                            line.get(0))
                    )
                    .forEach(loaded::add);
        } catch (IOException | SecurityException ex) {
            ex.printStackTrace();
        }
        periods = loaded;
    }

    /**
     * Example: " -1200 " parses after trimming and passes, while "c. 3000" fails and its row is
     * dropped.
     */
    private static boolean hasNumericBounds(CSVRecord line) {
        try {
            Integer.parseInt(line.get(3).trim());
            Integer.parseInt(line.get(4).trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
        // Checked only when assertions are enabled.
        assert this.cite != null;
        final CSVFormat format = CSVFormat.Builder.create()
                .setIgnoreEmptyLines(true)
                .setSkipHeaderRecord(true).build();
        return new ParsePublisher.FactoidPublisher((parser) -> {
            parser.meta.cite(cite());
            try (final CSVParser csvparser = CSVParser.parse(
                    PeriodO.class.getResourceAsStream("/org/cymetix/manager/resource/parse/geocoder/PeriodO.csv"),
                    Charset.defaultCharset(),
                    format)) {
                // Records run in parallel, so submit is called from several threads and the order
                // of factoids across rows is not fixed; rows whose name has no object in the
                // current world are skipped.
                csvparser.getRecords().parallelStream()
                        .filter((line) -> line != null)
                        .filter((line) -> line.size() > 4 && !line.get(1).isBlank() && hasNumericBounds(line))
                        .filter((line) -> Directory.getCurrentWorld().object(line.get(1)) != null)
                        .forEach((line) -> {
                            final Name name = new Name(line.get(1));
                            parser.submit(new Factoid(name, null,
                                    "type = org.cymetix.model.demography.culture.TimePeriod",
                                    cite()));
                            parser.submit(new Factoid(name, null,
                                    "catalogname = " + line.get(0),
                                    cite()));
                            // Columns 3 and 4 were already parsed by the filter, so these parseInt
                            // calls succeed.
                            parser.submit(new Factoid(name, new CalendarDate.Editable(Integer.parseInt(line.get(3).trim())),
                                    "[Location] began",
                                    cite()));
                            parser.submit(new Factoid(name, new CalendarDate.Editable(Integer.parseInt(line.get(4).trim())),
                                    "[Location] ended",
                                    cite()));
                        });
            }
        });
    }

    /**
     * Resolved once per instance, at construction.
     */
    Citation cite = Citation.lookup("PeriodO");
    @Override
    public Citation cite() {
        return cite;
    }
}
