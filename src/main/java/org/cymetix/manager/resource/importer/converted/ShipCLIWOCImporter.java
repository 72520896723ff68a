/*
 * Turns a CLIWOC IMMA text file into ship factoids in one pass, where each line is one fixed-width
 * observation record holding ship name, nation, officers, date and position. The first usable
 * record for a name writes the ship's type and crew factoids. Each later record either extends the
 * previous location factoid into a movement track or starts a new location. setSource must be
 * called before fetchFactoids, because the file is read through getSource. extractCoordinate reads
 * the decimal position columns, and extractCoordinate2 reads degree/minute/second columns.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.filechooser.FileFilter;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportListener;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.importer.util.ImportPluginForSpecificSource;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.model.technology.vehicle.Ship;

/**
 * Gathers ship information from the EU CLIWOC project weather data
 * 
 * Data format: IMMA text format
 */
@ImportPlugin.ImportSource(name = "CLIWOC", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "CLIWOC")
@ImportPlugin.Result(value = Ship.class)
public class ShipCLIWOCImporter implements ImportPlugin.OneStageFetch, ImportPluginForSpecificSource {

	@Override
	public FileFilter[] getSourceTypesHandled() {
		return new FileFilter[] { new FileFilter() {

			@Override
			public boolean accept(File fileName) {
				// Accepts any file whose absolute path contains "cliwoc" in any letter case, so a
				// folder name alone is enough to qualify a file.
				return fileName.getAbsolutePath().toLowerCase().contains("cliwoc");
			}

			@Override
			public String getDescription() {
				return "EU CLIWOC ship-based climate files in IMMA format";
			}

		} };
	}

	private Source source = null;

	@Override
	public Source getSource() {
		return source;
	}

	@Override
	public void setSource(Source s) {
		source = s;
	}

	private Preferences prefs = IOUtilities.getPreferences(ShipCLIWOCImporter.class);

	@Override
	public Preferences getProperties() {
		// Only the init flag is stored on the first call; no other settings are defined for this
		// importer.
		if (!prefs.getBoolean("ShipCLIWOCImporter/init", false)) {
			prefs.putBoolean("ShipCLIWOCImporter/init", true);
		}
		return prefs;
	}

	/* (non-Javadoc)
	 * @see org.cymetix.manager.resource.importer.util.ImportPlugin.OneStageFetch#fetchFactoids(org.cymetix.manager.resource.importer.util.ImportListener)
	 */
	@Override
	public ImportList fetchFactoids(ImportListener listener) throws InterruptedException, IOException {
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());

		ImportList factoids = new ImportList();
		ArrayList<Name> namesFound = new ArrayList<>();
		// For example, a 3,000,000-byte file gives an estimate of 15,000. Math.max keeps the
		// estimate at 1 or more, so the progress division below never divides by zero on an empty
		// file.
		int estimatedTotalFactoidCount = Math.max(1, (int) (getSource().toFile().length() / 200)); // file size in bytes / 200

		// ISO-8859-1 maps every byte to a character, so no line fails to decode. The
		// try-with-resources closes the file when the stream ends.
		try (Stream<String> stream = Files.lines(getSource().toFile().toPath(), Charset.forName("ISO8859_1"))) {
			stream.forEach(line -> {
				// forEach cannot be broken out of, so after an interrupt each remaining line
				// returns here at once.
				if (Thread.currentThread().isInterrupted()) return;
				if (listener != null) {

					try {
						// Before each record, reports the current factoid count and its ratio to
						// the size-based estimate.
						listener.processedUnitOfData(factoids.size() / estimatedTotalFactoidCount, factoids.size());
					} catch (InterruptedException ie) {
						// An interrupt raised by the listener sets the flag again, so this and every
						// later record is skipped.
						Thread.currentThread().interrupt();
						return;
					}
				}
				// Fields are read by fixed column offsets, and the name is taken from columns
				// 705–734 with "&" turned into "and". A line shorter than 1630 characters throws
				// on substring; the exception is caught below, so that line is skipped.
				try {
					// extract fixed-width fields
					Name name = new Name(ParseUtilities.convertToTitleCase(line.substring(705, 735).replace("&", "and").trim()));
					String nation = ParseUtilities.convertToTitleCase(line.substring(181, 195).trim());
					String captain = ParseUtilities.convertToTitleCase(line.substring(1601, 1630).trim());
					String fstoffc = ParseUtilities.convertToTitleCase(line.substring(1656, 1685).trim());
					
					RRObject o = Directory.getCurrentWorld().object(name);
					// When the name already belongs to a non-ship object, ", Ship from <nation>"
					// is appended so the ship becomes a separate object.
					if(o != null && o.type() != Ship.TYPE){
						//existing name is for a different type of object
						String originalname = name.getReferenceSpelling();
						name = new Name(originalname + ", " + "Ship from " + nation);
					}
					//if name is missing use key instead
					if(name.equals("Unknown")){
						// A record without a name gets a bracketed key made of the nation and a
						// random number below 10,000,000, so each such record normally starts its
						// own ship.
						name = new Name("[" + nation + "][" + (int)(Math.random() * 10000000) + "]");
					}
					// The date comes from columns 0–7 as year, month and day. A non-numeric field
					// throws, and the record is skipped.
					int year = Integer.parseInt(line.substring(0, 4).trim());
					int month = Integer.parseInt(line.substring(4, 6).trim());
					int day = Integer.parseInt(line.substring(6, 8).trim());
					
					CalendarDate date = new CalendarDate.Editable(year, month, day);
					
					Coordinate c = extractCoordinate(line);
					// Records with no usable position are dropped before anything is written, so
					// the name is not marked as found either.
					if(c == Coordinate.NOWHERE) return;
					
					//if new name found, we are starting a new object, so write the "exists" factoid
					if(!namesFound.contains(name)){
						factoids.add(new Factoid(name, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));
						namesFound.add(name);
						if(nation != null && !nation.isBlank()) factoids.add(new Factoid(name, date, "[Nation] is [" + nation + "]", cite));
						if(captain != null && !captain.isBlank()) factoids.add(new Factoid(name, date, "[Captain] is [" + captain + "]", cite));
						if(fstoffc != null && !fstoffc.isBlank()) factoids.add(new Factoid(name, date, "[FirstOfficer] is [" + fstoffc + "]", cite));
						
						//dont join two objects with the same name
						factoids.removeDate("movement_tail_date");
					}
					
					//write movement to tail of movement data from previous encounter if exists and tail is less than two days old
					if(factoids.hasDate("movement_tail_date") && date.getDayDifference(factoids.getDate("movement_tail_date")) <= 2.0
							&& factoids.last().content.startsWith("[Location]") && factoids.last().object.equals(name)){
						// The earlier location factoid becomes a movement, and this position is
						// appended as "+<days>days <coordinate>". Days are rounded to whole days
						// with a floor of 0.001: a record one day after the tail gives "+1.0days",
						// and a same-day record gives "+0.001days".
						factoids.last().content = factoids.last().content.replace("has location", "has movement");
						factoids.last().content += "+" + Math.max(Math.rint(date.getDayDifference(factoids.getDate("movement_tail_date"))), 0.001) + "days " + c.toFactoidFormat();
					}else{
						//add single location content
						factoids.add(new Factoid(name, date, "[Location] has location = " + c.toFactoidFormat(), cite));
					}
					
					// Each stored record moves the tail to its own date, so a track keeps growing
					// while consecutive records of the same ship are at most two days apart.
					factoids.addDate("movement_tail_date", date);
				} catch (Exception e) {
					// Any parse failure is printed, and only that record is lost.
					e.printStackTrace();
				}
			});
		} catch (IOException e) {
			// If the file cannot be opened, the error is printed and an empty list is returned.
			e.printStackTrace();
		}

		return factoids;
	}
	
	public Coordinate extractCoordinate(String line){
		// Latitude (columns 12–16) and longitude (columns 17–22) are in hundredths of a degree.
		// "4512" gives 45.12°, and a longitude of "35050" gives 350.5°, which is shifted to −9.5°
		// so it falls within −180..180. The result is converted to radians.
		String lat0 = line.substring(12, 17).trim();
		String lon0 = line.substring(17, 23).trim();
		if(lat0.isEmpty() || lon0.isEmpty()) return Coordinate.NOWHERE;
		
		double lat = Double.parseDouble(lat0)/100;
		double lon = Double.parseDouble(lon0)/100;
		if(lon >= 180) lon -= 360;
		
		// A position of exactly 0,0 is treated as having no position.
		if(lat == 0 && lon == 0) return Coordinate.NOWHERE;
		
		return new Coordinate(Math.toRadians(lat), Math.toRadians(lon));
	}
	
	/**
	 * Reads the degree/minute/second position columns, falling back to the
	 * second set of position columns when the first is blank.
	 */
	public Coordinate extractCoordinate2(String line){
		//LAT
		String lat0 = line.substring(358, 365);
		//lat1 might be NULL
		if(lat0.startsWith("    ")){
			// The first latitude is in columns 358–364. When it starts with four blanks, the
			// second set in columns 373–379 is used.
			lat0 = line.substring(373, 380);
		}
		//if both lat1 and lat2 are NULL, then NULL for entire coordinate
		if(lat0.startsWith("    ")){
			return Coordinate.NOWHERE;
		}
		// ###°##' ##.# NS
		if(lat0.charAt(0) == 'N' || lat0.charAt(0) == 'S'){
			// A leading hemisphere letter is moved to the end. For example, "N453015" becomes
			// "453015N", which reads as 45 degrees, 30 minutes, 15 seconds.
			lat0 = lat0.substring(1) + lat0.charAt(0); 
		}
		// Two blank digits are turned into "0" before parsing.
		int lat1 = Integer.parseInt(lat0.substring(0, 2).replace("  ", "0").trim());
		int lat2 = 0;
		int lat3 = 0;
		int lat4 = 'N';
		// When the third character is a hemisphere letter, only degrees are present, and minutes
		// and seconds stay 0.
		if(lat0.charAt(2) == 'N' || lat0.charAt(2) == 'S'){
			lat4 = lat0.charAt(6);
		}else{
			lat2 = Integer.parseInt(lat0.substring(2, 4).replace("  ", "0").trim());
			lat3 = Integer.parseInt(lat0.substring(4, 6).replace("  ", "0").trim());
			lat4 = lat0.charAt(6);
		}
		// For example, 45°30'15" gives about 45.504° before conversion to radians. The sign is
		// positive only for 'N'.
		double lat = Math.toRadians(lat1 + lat2/60f + lat3/60f/60f) * (lat4 == 'N' ? 1 : -1);
		
		//LON
		String lon0 = line.substring(365, 373);
		if(lon0.startsWith("     ")){
			lon0 = line.substring(380, 388);
		}
		if(lon0.startsWith("     ")){
			return Coordinate.NOWHERE;
		}
		// ####°##' ##.# EW
		if(lon0.charAt(0) == 'E' || lon0.charAt(0) == 'W'){
			lon0 = lon0.substring(1) + lon0.charAt(0); 
		}
		// Longitude spans eight columns with a three-digit degree field. Degrees of 180 or more
		// are reduced by 360 before minutes and seconds are added.
		int lon1 = Integer.parseInt(lon0.substring(0, 3).replace("   ", "0").trim());
		//correct out of bounds error
		if(lon1 >= 180) lon1 -= 360;
		
		int lon2 = 0;
		int lon3 = 0;
		int lon4 = 'W';
		if(lon0.charAt(3) == 'E' || lon0.charAt(3) == 'W'){
			lon4 = lon0.charAt(7);
		}else{
			lon2 = Integer.parseInt(lon0.substring(3, 5).replace("  ", "0").trim());
			lon3 = Integer.parseInt(lon0.substring(5, 7).replace("  ", "0").trim());
			lon4 = lon0.charAt(7);
		}
		// The sign is positive only for 'E'; any other letter counts as west.
		double lon = Math.toRadians(lon1 + lon2/60f + lon3/60f/60f) * (lon4 == 'E' ? 1 : -1);
		
		if(lat == 0 && lon == 0) return Coordinate.NOWHERE;
		
		return new Coordinate(lat, lon);
		
	}
	
}
