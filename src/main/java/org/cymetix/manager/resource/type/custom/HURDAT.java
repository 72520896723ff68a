/*
 * Reads a HURDAT hurricane track file as CSV and publishes Factoids straight from it. A row whose
 * first column starts with AL, EP or CP opens a new storm and emits its name and type factoids.
 * The rows after it are track fixes, gathered into a movement list. When the next header or the
 * end of the file arrives, those fixes are closed out as formed, movement and dissipated factoids.
 * cite(Citation) must be called before toFactoids, and every factoid carries that citation.
 */
package org.cymetix.manager.resource.type.custom;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicFileSource;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.planet.Storm;

/**
 * National Hurricane Center Atlantic & Pacific HURDAT format.
 * <p>
 *  This parse produces directly-parse-able Factoids, instead of producing RRObjects and Propositions.
 * <p>
 *  To produce the necessary factoids, a {@link Citation} must be injected before parsing.
 */
@DataSource.FileExtension(extension = "hurdat", description = "HURDAT NOAA Hurricane Data File")
@ImportPlugin.Result(Storm.class)
public class HURDAT extends BasicFileSource
                    implements
                        DataSource.ThatCanCreateFactoidsInOneStage,
                        DataSource.ThatRequiresUserCitation {

    public HURDAT(Source s) {
        super(s);
    }

    enum RecordType {
        STORMNAME,
        TRACKPOSITION
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
        // Fails before any publisher is built, so a missing citation stops the import up front
        // rather than partway through the file.
        Objects.requireNonNull(cite(), "UI must inject a citation.");

        return new ParsePublisher.FactoidPublisher((parser) -> {
            parser.meta.cite(cite());

            // State carried across rows for the storm being read: its name, the date of its first
            // fix and the date of its latest fix.
            Name currentStorm = null;
            CalendarDate.Editable formedDate = null;
            CalendarDate.Editable dissipatedDate = null;

            ArrayList<MovementData> movementData = new ArrayList<>();
            // One placeholder object is shared by every MovementData; each entry differs only in
            // its date and location.
            RRObject tempObject = new RRObject();

            CSVParser csvparser;
            // Spaces around each field are trimmed before the prefix test and convertDate's fixed
            // substring offsets see them, and blank lines are skipped.
            CSVFormat format = CSVFormat.DEFAULT
                    .withIgnoreEmptyLines()
                    .withTrim()
                    .withQuoteMode(QuoteMode.MINIMAL)
                    .withQuote('"');

            csvparser = CSVParser.parse(source().toFile(), Charset.defaultCharset(), format);

            for(CSVRecord csvRecord : csvparser) {
                // Any other first column is taken as a track row, and must then hold a date of at
                // least eight digits.
                RecordType recordType =
                        isValidStormName(csvRecord.get(0))
                        ? RecordType.STORMNAME
                        : RecordType.TRACKPOSITION;

                // True only when a header follows a storm that gathered fixes. The file's first
                // header finds the list empty, and a storm with no fixes gets no formed or
                // dissipated factoids.
                boolean mustCloseOutMovement =
                        (recordType == RecordType.STORMNAME && !movementData.isEmpty());

                if(mustCloseOutMovement) {
                    // Dissipation is dated one day after the last fix: a last fix on day 29 at
                    // time 1800 gives day 30 plus 0.75 day.
                    dissipatedDate.add(Calendar.DAY_OF_MONTH, 1);

                    // Runs before the switch below resets the state, so the previous storm's name
                    // and dates are still set.
                    parser.submit(new Factoid(currentStorm, formedDate, "[Location] formed", cite()));
                    parser.submit(
                            new Factoid(currentStorm, formedDate, MovementData.toFactoidFormat(movementData), cite()));
                    parser.submit(
                            new Factoid(currentStorm, dissipatedDate, "[Location] dissipated", cite()));
                }

                switch(recordType) {
                    case STORMNAME -> {
                        // Column 0 becomes the reference spelling, and a non-blank column 1
                        // becomes an always-shown other spelling.
                        currentStorm = new Name(csvRecord.get(0));
                        if(csvRecord.get(1) != null && !csvRecord.get(1).isBlank()) {
                            currentStorm.addOtherSpelling(csvRecord.get(1).trim(), Name.DisplayRule.Always);
                        }

                        // The type is the class named in this class's ImportPlugin.Result
                        // annotation, so editing that annotation changes the emitted type.
                        parser.submit(new Factoid(currentStorm, null, "type = " + this.getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite()));
                        parser.submit(new Factoid(currentStorm, null, "catalogname = " + currentStorm.getReferenceSpelling(), cite()));

                        if(currentStorm.hasOtherSpellings()) {
                            for(String otherSpelling : currentStorm.getOtherSpellings()) {
                                parser.submit(new Factoid(currentStorm, null, "displayname = " + otherSpelling, cite()));
                            }
                        }

                        parser.submit(new Factoid(currentStorm, null, "subtype = Hurricane", cite()));

                        // Cleared only after the close-out above has used these values, so the new
                        // storm starts with no fixes and no dates.
                        movementData.clear();
                        formedDate = null;
                        dissipatedDate = null;
                    }

                    case TRACKPOSITION -> {
                        // Column 0 is the yyyymmdd date and column 1 the time, whose first two
                        // digits are the hour. Columns 4 and 5 give latitude and longitude, and
                        // column 2 is skipped.
                        String date = csvRecord.get(0);
                        String hour = csvRecord.get(1);
                        String indicator = csvRecord.get(3);
                        String lat = csvRecord.get(4);
                        String lon = csvRecord.get(5);
                        String maxWindSpeed = csvRecord.get(6);

                        MovementData md = new MovementData(tempObject);
                        // Each convertDate call returns a new object, so formedDate and
                        // dissipatedDate never share one, and shifting dissipatedDate by a day
                        // leaves formedDate alone.
                        md.date(convertDate(date, hour).toFixedDate());
                        md.location(Coordinate.fromNSEWDecimalFormat(lat, lon));

                        movementData.add(md);

                        if(formedDate == null)
                            formedDate = convertDate(date, hour).toEditableDate();

                        dissipatedDate = convertDate(date, hour).toEditableDate();
                    }
                }
            }

            // the last storm in the file has no following header to close it out
            if(!movementData.isEmpty()) {
                // Guarded by the non-empty list, so dissipatedDate is always set by a track row
                // when it is shifted here.
                dissipatedDate.add(Calendar.DAY_OF_MONTH, 1);

                parser.submit(new Factoid(currentStorm, formedDate, "[Location] formed", cite()));
                parser.submit(
                        new Factoid(currentStorm, formedDate, MovementData.toFactoidFormat(movementData), cite()));
                parser.submit(
                        new Factoid(currentStorm, dissipatedDate, "[Location] dissipated", cite()));
            }
        });
    }

    Citation cite = null;

    @Override
    public void cite(Citation cite) {
        this.cite = cite;
    }

    @Override
    public Citation cite() {
        return cite;
    }

    /**
     * Splits yyyymmdd into year, month and day, then adds the hour as a fraction of a day: a date
     * with day 29 and time 1800 gives day 29 plus 18/24 = 0.75 day. Minutes are ignored, and
     * strings shorter than eight or two characters throw.
     */
    private CalendarDate convertDate(String encodedDate, String encodedTime) {
        int year = Integer.parseInt(encodedDate.substring(0, 4));
        int month = Integer.parseInt(encodedDate.substring(4, 6));
        int day = Integer.parseInt(encodedDate.substring(6, 8));
        int hour = Integer.parseInt(encodedTime.substring(0, 2));

        CalendarDate.Editable date = new CalendarDate.Editable(year, month, day);
        date.addDayDifference((float)hour / (float)24);

        return date;
    }

    private boolean isValidStormName(String s) {
        return s.startsWith("AL") || s.startsWith("EP") || s.startsWith("CP");
    }
}
