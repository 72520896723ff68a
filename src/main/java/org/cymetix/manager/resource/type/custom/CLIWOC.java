/*
 * Turns fixed-width CLIWOC log lines, read as ISO-8859-1, into ship factoids. Each line is cut at
 * fixed columns for name, nation, officers, date and position. A ship's first appearance emits its
 * type and personnel factoids. Each later fix either opens a location factoid or is appended as
 * movement to the previous one for the same ship, with meta date "movement_tail_date" carrying the
 * last fix's date between lines.
 */
package org.cymetix.manager.resource.type.custom;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.resource.type.BasicFileSource;
import org.cymetix.model.technology.vehicle.Ship;

@DataSource.FileExtension(extension="dat", description="CLIWOC Ship Climatalogical Data File")
@DataSource.Cite("CLIWOC")
public class CLIWOC extends BasicFileSource implements DataSource.ThatCanCreateFactoidsInOneStage {

    public CLIWOC(Source s) {
        super(s);
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
        // Cannot proceed without sourcing info provided by user
        Objects.requireNonNull(cite(), "UI must inject a citation.");

        return new ParsePublisher.FactoidPublisher(parser -> {
            parser.meta.cite(cite());

            // Ships introduced in this run; each name is introduced once.
            ArrayList<Name> namesFound=new ArrayList<>();

            int estimatedTotalFactoidCount=(int)(source().toFile().length()/200);

            try (Stream<String> stream=Files.lines(source().toFile().toPath(), Charset.forName("ISO8859_1"))) {
                // Lines run in file order, which the movement merge relies on; an exception on a
                // line is printed and only that line is lost.
                stream.forEach(line -> {
                    try {
                        // Zero-based character columns: the name is characters 705-734,
                        // title-cased with "&" written as "and".
                        Name name=new Name(ParseUtilities.convertToTitleCase(line.substring(705, 735).replace("&", "and").trim()));
                        String nation=ParseUtilities.convertToTitleCase(line.substring(181, 195).trim());
                        String captain=ParseUtilities.convertToTitleCase(line.substring(1601, 1630).trim());
                        String fstoffc=ParseUtilities.convertToTitleCase(line.substring(1656, 1685).trim());

                        RRObject existing=Directory.getCurrentWorld().object(name);

                        // A clash with an existing non-ship object renames the ship "<name>, Ship
                        // from <nation>".
                        if (existing != null && existing.type() != Ship.TYPE) {
                            String originalname=name.getReferenceSpelling();

                            name=new Name(originalname+", Ship from "+nation);
                        }

                        // A name equal to "Unknown" becomes the bracketed nation plus a bracketed
                        // random number.
                        if (name.equals("Unknown"))
                            name=new Name("["+nation+"]"+"["+(int)(Math.random()*10000000)+"]");

                        // Characters 0-7 hold YYYYMMDD, so "17901203" gives year 1790, month 12,
                        // day 3.
                        int year=Integer.parseInt(line.substring(0, 4).trim());
                        int month=Integer.parseInt(line.substring(4, 6).trim());
                        int day=Integer.parseInt(line.substring(6, 8).trim());
                        CalendarDate date=new CalendarDate.Editable(year, month, day);
                        Coordinate c=extractCoordinate(line);

                        // A line without a position yields nothing, not even the ship's
                        // introduction.
                        if (c == Coordinate.NOWHERE)
                            return; // discard this line

                        if (!namesFound.contains(name)) {
                            parser.submit(new Factoid(name, null, "type = "+Ship.class.getName(), parser.meta.cite()));

                            namesFound.add(name);

                            if (nation != null && !nation.isBlank()) {
                                parser.submit(new Factoid(name, date, "[Nation] is ["+nation+"]", parser.meta.cite()));
                            }

                            if (captain != null && !captain.isBlank()) {
                                parser.submit(new Factoid(name, date, "[Captain] is ["+captain+"]", parser.meta.cite()));
                            }

                            if (fstoffc != null && !fstoffc.isBlank()) {
                                parser.submit(new Factoid(name, date, "[FirstOfficer] is ["+fstoffc+"]", parser.meta.cite()));
                            }

                            // Avoid adding a movement_tail to the very first one
                            parser.meta.removeDate("movement_tail_date");
                        }

                        // Merges only when the day difference from the previous fix is at most 2.0
                        // and the last factoid is a location of this same ship; clearing the tail
                        // date on a ship's first appearance keeps its first fix separate.
                        if (parser.meta.hasDate("movement_tail_date") && date.getDayDifference(parser.meta.getDate("movement_tail_date")) <= 2.0
                                && parser.last().content.startsWith("[Location]")
                                && parser.last().object.equals(name)) {
                            // add to the previous movement
                            parser.last().content=parser.last().content.replace("has location", "has movement");
                            // With a 1-day gap, "[Location] has location = A" becomes "[Location]
                            // has movement = A+1.0days B"; a gap rounding to 0 or below is written
                            // 0.001.
                            parser.last().content=parser.last().content+"+"+Math.max(Math.rint(date.getDayDifference(parser.meta.getDate("movement_tail_date"))), 0.001)
                                    +"days "+c.toFactoidFormat();
                        } else
                            parser.submit(new Factoid(name, date, "[Location] has location = "+c.toFactoidFormat(), parser.meta.cite()));

                        // Every fix with a position becomes the tail for the next line, whichever
                        // ship it belongs to.
                        parser.meta.addDate("movement_tail_date", date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Latitude is characters 12-16 and longitude 17-22, in hundredths of a degree: "4850" is
     * 48.5°, and 35000 is 350°, shifted to -10°. A blank field or exact 0,0 gives NOWHERE; results
     * are radians.
     */
    public Coordinate extractCoordinate(String line) {
        String lat0=line.substring(12, 17).trim();
        String lon0=line.substring(17, 23).trim();

        if (lat0.isEmpty() || lon0.isEmpty())
            return Coordinate.NOWHERE;

        double lat=Double.parseDouble(lat0)/100;
        double lon=Double.parseDouble(lon0)/100;

        if (lon >= 180) {
            lon-=360;
        }

        if (lat == 0 && lon == 0) {
            return Coordinate.NOWHERE;
        } else {
            return new Coordinate(Math.toRadians(lat), Math.toRadians(lon));
        }
    }

    /**
     * Parses degree-minute-second text with a hemisphere letter: latitude in characters 358-364,
     * longitude 365-372, falling back to 373-379 and 380-387 when the field starts blank, else
     * NOWHERE.
     */
    public Coordinate extractCoordinate2(String line) {
        String lat0=line.substring(358, 365);

        if (lat0.startsWith("    ")) // fall back to the alternate columns
            lat0=line.substring(373, 380);

        if (lat0.startsWith("    "))
            return Coordinate.NOWHERE;

        // A leading letter moves to the end: "N123456" becomes "123456N", giving 12 + 34/60 +
        // 56/3600 ≈ 12.582° north.
        if (lat0.charAt(0) == 'N' || lat0.charAt(0) == 'S') // if starts with N or S, move to end of string
            lat0=lat0.substring(1)+lat0.charAt(0);

        int lat1=Integer.parseInt(lat0.substring(0, 2).replace("  ", "0").trim());

        int lat2=0;
        int lat3=0;
        int lat4=78;

        // A letter at index 2 means no minutes or seconds are parsed; the sign comes from index 6,
        // positive only for 'N'.
        if (lat0.charAt(2) == 'N' || lat0.charAt(2) == 'S') {
            lat4=lat0.charAt(6);
        } else {
            lat2=Integer.parseInt(lat0.substring(2, 4).replace("  ", "0").trim());
            lat3=Integer.parseInt(lat0.substring(4, 6).replace("  ", "0").trim());
            lat4=lat0.charAt(6);
        }

        double lat=Math.toRadians(lat1+lat2/60f+lat3/60f/60f)*(lat4 == 'N'?1:-1);

        String lon0=line.substring(365, 373);

        if (lon0.startsWith("     ")) // fall back to the alternate columns
            lon0=line.substring(380, 388);

        if (lon0.startsWith("     "))
            return Coordinate.NOWHERE;

        if (lon0.charAt(0) == 'E' || lon0.charAt(0) == 'W') // if starts with E or W, move to end of string
            lon0=lon0.substring(1)+lon0.charAt(0);

        // Three-digit degrees are shifted by -360 at 180 or more before the sign from index 7
        // applies, positive only for 'E'.
        int lon1=Integer.parseInt(lon0.substring(0, 3).replace("   ", "0").trim());

        if (lon1 >= 180)
            lon1-=360;

        int lon2=0;
        int lon3=0;
        int lon4=87;

        if (lon0.charAt(3) == 'E' || lon0.charAt(3) == 'W') {
            lon4=lon0.charAt(7);
        } else {
            lon2=Integer.parseInt(lon0.substring(3, 5).replace("  ", "0").trim());
            lon3=Integer.parseInt(lon0.substring(5, 7).replace("  ", "0").trim());
            lon4=lon0.charAt(7);
        }

        double lon=Math.toRadians(lon1+lon2/60f+lon3/60f/60f)*(lon4 == 'E'?1:-1);

        if (lat == 0 && lon == 0)
            return Coordinate.NOWHERE;
        else
            return new Coordinate(lat, lon);
    }
}
