/*
 * Imports storm tracks from a HURDAT file read as CSV. fetchObjectNames loads the whole table into
 * the data field and returns one name per storm header row. fetchFactoids then rescans that same
 * table for each storm, so setSource and fetchObjectNames must run before any fetchFactoids call.
 * A header row begins with a basin code and is followed by that storm's position rows, up to the
 * next header.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileFilter;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.operation.CSVFileReader;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.importer.util.ImportPluginForSpecificSource;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.planet.Storm;

/**
 * Imports storm tracks from NOAA HURDAT files
 */
@ImportPlugin.ImportSource(name = "HURDAT", icon = "/org/cymetix/model/world/planet/Storm.png", cite = "General Knowledge")
@ImportPlugin.Result(value = Storm.class)
public class StormImporter implements ImportPlugin.TwoStageFetch, ImportPluginForSpecificSource {

	/**
	 * Holds the rows of the source file, shared between the two fetch stages; it is null until
	 * fetchObjectNames runs.
	 */
	String[][] data = null;
	
	@Override
	public FileFilter[] getSourceTypesHandled() {
		return new FileFilter[] { new FileFilter() {

			@Override
			public boolean accept(File fileName) {
				// Accepts any file whose absolute path contains "hurdat" in any letter case.
				return fileName.getAbsolutePath().toLowerCase().contains("hurdat");
			}

			@Override
			public String getDescription() {
				return "NOAA HURDAT files";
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

	private Preferences prefs = IOUtilities.getPreferences(StormImporter.class);

	@Override
	public Preferences getProperties() {
		if (!prefs.getBoolean("StormImporter/init", false)) {
			prefs.putBoolean("StormImporter/init", true);
		}
		return prefs;
	}

	/**
	 * Get list of StormNames from HURDAT import table file
	 */
	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException {
		ArrayList<Name> names = new ArrayList<>(5000);
		
		// Reads the file given to setSource, and the whole file is held in memory.
		data = new CSVFileReader(source).readArrayOfStrings();

		
		for(String[] rowdata : data){
			//If new valid object name found
			if(isValidStormName(rowdata[0])){
				Name n = new Name(rowdata[0].trim());
				// A storm name other than "UNNAMED" is added as an always-shown spelling; for
				// example, "ALLISON" becomes "Allison".
				if(!rowdata[1].trim().equals("UNNAMED")){
					n.addOtherSpelling(toTitleCase(rowdata[1].trim()), Name.DisplayRule.Always);
				}
				names.add(n);
			}
		}
		
		return names;
	}
	
	private String toTitleCase(String s){
		s = s.toLowerCase();
		// Only the first letter is capitalised. An empty string throws
		// StringIndexOutOfBoundsException here.
		s = s.substring(0, 1).toUpperCase() + s.substring(1);
		return s;
	}
	
	private boolean isValidStormName(String s){
		// Header rows are recognised only by the basin prefixes AL, EP or CP.
		return s.startsWith("AL") || s.startsWith("EP") || s.startsWith("CP");
	}

	/**
	 * Build factoids for one storm from the rows loaded by fetchObjectNames
	 */
	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException {
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());

		ImportList factoids = new ImportList();
		
		//write type
		factoids.add(new Factoid(objectName, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));
		
		//write catalog-ish name
		factoids.add(new Factoid(objectName, null, "catalogname = " + objectName.getReferenceSpelling(), cite));
		if(objectName.hasOtherSpellings()){
			for(String otherSpelling : objectName.getOtherSpellings()){
				factoids.add(new Factoid(objectName, null, "displayname = " + otherSpelling, cite));
			}
		}
		
		//write subtype
		factoids.add(new Factoid(objectName, null, "subtype = Hurricane", cite));
		
		CalendarDate.Editable formedDate = null;
		CalendarDate.Editable dissipatedDate = null;
		ArrayList<MovementData> movementData = new ArrayList<>();
		// Serves as the placeholder owner of the MovementData entries, which are later written out
		// as a single factoid.
		RRObject tempObject = new RRObject();
		//for each row of data
		boolean rowHasPositionData = false;
		for(String[] rowdata : data){
			//If object name found
			if(rowdata[0].startsWith(objectName.getReferenceSpelling())){
				rowHasPositionData = true;
			}else{
				//If next object name found
				if(isValidStormName(rowdata[0]) && rowHasPositionData){
					break;
				}else{
					//If not first line (which has no position info tied to it)
					if(rowHasPositionData){
						// In a position row, column 0 is the date, column 1 the hour, column 4 the
						// latitude and column 5 the longitude.
						String date = rowdata[0].trim();
						String hour = rowdata[1].trim();
						String stat = rowdata[3].trim();
						String lat = rowdata[4].trim();
						String lon = rowdata[5].trim();
						String wind = rowdata[6].trim();
						
						MovementData md = new MovementData(tempObject);
						md.date(convertDate(date, hour).toFixedDate());
						md.location(Coordinate.fromNSEWDecimalFormat(lat, lon));
						movementData.add(md);
						
						if(formedDate == null){
							// The first position row's date becomes the formation date.
							formedDate = convertDate(date, hour).toEditableDate();
						}
						
						//For now assume the last date is when the storm dissipates
						dissipatedDate = convertDate(date, hour).toEditableDate();
					}
				}
			}
			
			
		}
		
		
		// A storm with no position rows gets only its type, name and subtype factoids.
		if(formedDate != null && dissipatedDate != null){
			//Extend the end date by one day
			dissipatedDate.add(Calendar.DATE, 1);
			
			//write formed and dissipated dates
			factoids.add(new Factoid(objectName, formedDate, "[Location] formed", cite));
			// The whole track is written as one factoid dated at formation.
			factoids.add(new Factoid(objectName, formedDate, MovementData.toFactoidFormat(movementData), cite));
			factoids.add(new Factoid(objectName, dissipatedDate, "[Location] dissipated", cite));
		}

		return factoids;
	}
	
	/**
	 * @param encodedDate format "19030711"
	 * @param encodedTime format "06"
	 */
	private CalendarDate convertDate(String encodedDate, String encodedTime){
		int year = Integer.parseInt(encodedDate.substring(0, 4));
		int month = Integer.parseInt(encodedDate.substring(4, 6));
		int day = Integer.parseInt(encodedDate.substring(6, 8));
		// Only the first two characters of the time are read, so "0600" and "06" both give hour 6.
		int hour = Integer.parseInt(encodedTime.substring(0, 2));
		
		CalendarDate.Editable date = new CalendarDate.Editable(year, month, day);
		// The hour is added as a fraction of a day; hour 6 adds 6/24 = 0.25 day.
		date.addDayDifference(hour / 24f);
		
		return date;
	}
	
}
