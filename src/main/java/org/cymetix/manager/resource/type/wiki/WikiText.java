package org.cymetix.manager.resource.type.wiki;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringTokenizer;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.resource.parse.util.SanitizerUtilities;

/**
 * Wraps one raw wiki markup string and converts it to coordinates, names, dates and numbers. Most
 * conversions return Optional.empty() instead of throwing on text they cannot read. Several of
 * them rewrite the held text in place, so later calls on the same instance see the altered string.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class WikiText {
	
	// May be null. Any method that reads it before a null check throws.
	private String s = null;
	public WikiText(String rawValue) {
		s = rawValue;
	}
	
	/**
	 * Extracts latitude and longitude information from the WikiText. 
	 * <p>This should function for the following formats:</p>
	 * <li>{{Coor <b>d</b> <i>(lat)</i> <b>|</b> <i>(long)</i> <b>|}}</li>
	 * <li>{{Coor <b>d</b> <i>(lat_d)</i> <b>|</b> <i>(lat_m)</i> <b>|</b>  <i>(lat_s)</i> <b>|</b> <i>(lat_ns)</i> <b>|</b> <i>(long_d)</i> <b>|</b>   <i>(long_m)</i> <b>|</b>  <i>(long_s)</i> <b>|</b> <i>(long_ew)</i><b>|}}</li>
	 */
	public Optional<Coordinate> toCoordinate() {
		if(s == null || s.length() < 2) return Optional.empty();
		
		String latd = null;
		String latm = null;
		String lats = null;
		String latNS= null;
		String longd= null;
		String longm= null;
		String longs= null;
		String longEW=null;
		
		/*{{Geolinks}}*/
		if(s.startsWith("{{Geolinks")) {
			// Adding 1 turns a missing bar (-1) into index 0, so a template without bars yields
			// odd substrings rather than -1 offsets.
			int firstBar = s.indexOf('|') + 1;
			int secondBar = s.indexOf('|', firstBar) + 1;
			int closeBraces = s.indexOf("}}", secondBar);

			String lat = s.substring(firstBar, secondBar-1);
			String lon = s.substring(secondBar, closeBraces);
			
			// Accepts named parameters, as in {{Geolinks|lat=12.5|lon=-3.2}}.
			if(lat.startsWith("lat=")) lat = lat.substring(4);
			if(lon.startsWith("lon=")) lon = lon.substring(4);
			
			return Optional.of(Coordinate.fromDecimalFormat(lat, lon));
		}
		
		/*{{Coor.*}}*/
		if(s.startsWith("{{Coor") || s.startsWith("{{coor")) {
			
			try {
				// StringTokenizer drops empty tokens, so "||" counts as one separator. The first
				// token is the template name itself.
				StringTokenizer t = new StringTokenizer(s, "|}");
				t.nextToken(); //skip '{{coor'
				
				latd = t.nextToken();
				latm = t.nextToken();
				lats = t.nextToken();
				// In the short form lat_d|lat_m|N|..., the third token is already the hemisphere.
				// It is reused here, and the seconds are reset to "0" further down.
				latNS= (lats.equalsIgnoreCase("N") || lats.equalsIgnoreCase("S")) ? lats : t.nextToken();
				longd= t.nextToken();
				longm= t.nextToken();
				longs= t.nextToken();
				longEW=(longs.equalsIgnoreCase("E") || longs.equalsIgnoreCase("W")) ? longs : t.nextToken();
				
				if(lats.equalsIgnoreCase("N") || lats.equalsIgnoreCase("S")) {
					lats = "0";
				}
				if(longs.equalsIgnoreCase("E") || longs.equalsIgnoreCase("W")) {
					longs = "0";
				}
				if(	latd == null || longd == null) {
					return Optional.empty();
				}
			}
			catch(NoSuchElementException nsee) {
				// Running out of tokens means the decimal form. For "{{coor d|12.5|N|34.7|W|}}",
				// latd is "12.5", latm is "N" and lats is "34.7", so longd becomes "-34.7" once
				// "|W|" is seen.
				if(latd == null || latd.indexOf('.') < 0) {
					return Optional.empty();
				}
				// "> 0" rather than ">= 0", so a value that starts with '.' is not taken as the
				// longitude.
				if(latm.indexOf('.') > 0) {
					longd = latm;
				}
				else if(lats.indexOf('.') > 0) {
					longd = lats;
				}
				else {
					return Optional.empty();
				}
				
				if(s.contains("|W|")) longd = "-" + longd;
				if(s.contains("|S|")) latd = "-" + latd;
				if(lats == null || lats.isEmpty()) lats = "00";
				if(longs == null || longs.isEmpty()) longs = "00";
			}

			// A '.' in the latitude degrees selects decimal parsing, however the token loop ended.
			if(latd.indexOf('.') >= 0) {
				return Optional.of(Coordinate.fromDecimalFormat(latd, longd));
			}
			else {
				return Optional.of(Coordinate.fromNSEWFormat(latd + " " + //
						latm + " " + lats + " " + latNS + " " + longd + " " + longm + " " + longs + " " + longEW));
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Attempts to convert WikiText to a simple Location.
	 * <p>Looks for simple, recognizable coordinates (1st priority) and linked names
	 * within the text (2nd priority).</p>
	 * <p>What "Recognizable" means is a bit unclear, but includes: Coor.* and Geolinks.</p>
	 */
	public Optional<String> toLocation() {
		
		//try to extract a simple coordinate
		try {
			Optional<Coordinate> simpleCoordinate = toCoordinate();
			if(simpleCoordinate.isPresent())
				return Optional.of(simpleCoordinate.get().toFactoidFormat());
		}
		catch (Exception e) {}
		// A "near " phrase widens the offset passed to Coordinate, 20.0 instead of 5.0.
		boolean near = false;
		if(s.contains("near ")) near = true;
		
		//try to find a name within the wikitext
		String[] blocks = s.split("\\[");
		for(String block : blocks) {
			if(block.length() == 0) continue;
			for(String place:toArray(block)) {
				
				//this could easily be extended to cover other cases where names aren't unique within RR
				if(place.equals("Roman Empire")) place = "Rome";
				
				try {
					// A match in the current world wins over fetching the wiki page for
					// coordinates.
					RRObject o = Directory.getCurrentWorld().object(place);
					if(o != null) return Optional.of("[" + o.name().getReferenceSpelling() + "]");
				}
				catch(Exception ex) {}
				try {
					WikiPage page = new WikiPage(new Name(place));
					Optional<Coordinate> c = page.findCoordinate();
					if(!c.isPresent()) continue;
					return Optional.of(new Coordinate(
							c.get(), 
							near ? 20.0 : 5.0, 
							Math.random()*360.0
					).toFactoidFormat());
				}
				catch(Exception ex) {}
			}
		}
		
		//fail.
		return Optional.empty();
	}
	
	/**
	 * WikiText to Name Translation
	 * <h3>Made to handle three cases:</h3>
	 * 	<li><b>Directly Linked Name:</b> {{Linked Name|Name}} or {{Linked Name|Spelling|}}</li> 
	 *  <li><b>Implicit Names:</b> Names that appear as [link] in Wiki Text but without formal tagging</li>
	 *  <li><b>Errors:</b> Handles (basic) formatting oddities, such as incorrect nesting order of braces and brackets<br />
	 *  and adds interpretation to cope with "none" and "unknown" without surfacing the strings as names</li>
	 * @return <b><code>Optional&lt;Name&gt;</code></b> containing the converted name if successful, 
	 * Optional.empty() otherwise.
	 */
	public Optional<Name> toName() {
		if(s == null || s.length() < 2) return Optional.empty();
		
		// Mutates the held text before parsing.
		stripMalformedCharacters();
		return toName(s);
	}
		

	public List<Name> toNames() {
		if(s == null || s.length() < 2) return Collections.emptyList();
		
		ArrayList<Name> names = new ArrayList(2);
		String[] names_possible = s.split("\\[");
		
		boolean wereThereIssues = false;
		// Shadows the field. Each '[' block is parsed on its own.
		for(String s : names_possible) {
			try {
				if(s == null || s.length() <= 0) continue;
				Optional<Name> n = toName(s);
				if(n.isPresent() && n.get().isValid()) names.add(n.get());
			}
			catch(Exception e) {
				wereThereIssues = true;
			}
		}
		
		if(names.isEmpty() && wereThereIssues) {
			return Collections.EMPTY_LIST;
		}
		
		return names;
	}
	
	private Optional<Name> toName(String blockReference) {
		String[] t = toArray(blockReference);
		
		/*Images are not names*/
		if(	t[0] == null ||
			t[0].startsWith(	"Image:") || 
			t[0].startsWith("image:") ||
			t[0].startsWith( "File:") || 
			t[0].startsWith("file:") 
			) {
			return Optional.empty();
		}
		
		/*Unknowns and Nones are not names*/
		if(t[0].startsWith("Unknown") || t[0].startsWith("unknown") ||
				t[0].startsWith("none") || t[0].startsWith("None")) {
			return Optional.empty();
		}
		
		// Compacts t in place. Annotation names and positive integers are removed by shifting
		// later entries left, and i-- re-examines the slot that was refilled. The loop stops at
		// the first null.
		for(int i=0;i<t.length && t[i] != null; i++) {
			
			for(String annotation : wikiannotations) {
				if(t[i].equals(annotation)) {
					t[i] = null;
					break;
				}
			}
			
			try {
				// Positive numbers are dropped as parameters. Zero and negatives are kept.
				int d = Integer.parseInt(t[i]);
				if(d>0) t[i] = null;
			}
			catch(NumberFormatException nfe) {}
			
			if(t[i] != null) {
				if(t[i].startsWith("the [[") || t[i].startsWith("[[")) {
					t[i] = t[i].substring(t[i].indexOf("[[") + 2);
				}
				if(t[i].equals("Panama")) t[i] = "Panama City";
				if(t[i].contains("Guatemala")) t[i] = "Guatemala City";
			}
			
			if(t[i] == null) {
				for(int j=i; j<t.length-1; j++) {
					t[j] = t[j+1];
				}
				t[t.length-1] = null;
				i--;
			}
		}

		if(t[0] == null) return Optional.empty();
		Name n = new Name(t[0].trim());
		try {
			if(t[0].contains("(")) {
				// "Paris (France)" adds "Paris". The -1 also drops the space before '('. A '(' at
				// index 0 throws, and the catch below keeps the name without the extra spellings.
				n.addOtherSpelling(t[0].substring(0, t[0].indexOf('(') - 1), Name.DisplayRule.Always);
				n.addOtherSpelling(t[0], new Name.DisplayRule.CatalogCode(wikipediaCite));
			}
			
			/*Wiki[Membername| Pathname] */
			if(t.length>1 && t[1] != null && !t[1].isEmpty()) {
			
				// In a piped link [[A|B]], whichever side already exists in the world becomes the
				// reference spelling. If both or neither exist, A stays the reference.
				if(!Name.isValid(t[0])) {
					n.setReferenceSpelling(t[1]);
				}
				else if(Name.isValid(t[1])) {
					boolean isT0inDB = Directory.getCurrentWorld().object(t[0]) != null;
					boolean isT1inDB = Directory.getCurrentWorld().object(t[1]) != null;
					
					if(isT1inDB && !isT0inDB) {
						n.setReferenceSpelling(t[1]);
						n.addOtherSpelling(t[0], Name.DisplayRule.Always);
					}
					else 
						n.addOtherSpelling(t[1], Name.DisplayRule.Always);
				}
			}
		}
		catch(Exception e) {}
		
		if(!n.isValid()) return Optional.empty();
		
		return Optional.of(n);
	}
	
	// Resolved once, when the class is loaded.
	private static Citation wikipediaCite = Citation.lookup("Wikipedia");
	
	/**
	 * <p>Converts WikiText into a CalendarDate.</p>
	 * <h3>Handles formats such as:</h3>
	 * <li>{{iso8601|yyyy|mm|dd}</li>
	 * <li>yyyy</li>
	 * <li>(etc.)</li>
	 * <p>Note that the method <em>does not</em> validate whether the file (e.g. the wiki page) allows for
	 * additional interpretation (such as ant/post meridian/diem for days 
	 * or bc/ad for epoch) or not. Therefore, while it might find valid data, it should
	 * only be used in circumstances where allowing null or negative values
	 * is acceptable.</p>
	 * @return a <b><code>Date</code></b> object with data extracted or Optional.empty()
	 */
	public Optional<CalendarDate> toDate() {
		if(s == null || s.length() < 2) return Optional.empty();
		
		try {
			// Lowercases the held text permanently. Month tables only match lowercase entries.
			s = s.toLowerCase();
			//create date variables
			int epoch = 1;
			int year = 0, month = 1, day = 1;
			
			stripReferenceTags();
			
			if(s.contains("(age") || s.contains("( age")) {
				int i_open = s.indexOf("(age");
				if(i_open == -1) i_open = s.indexOf("( age");
				int i_closed = s.indexOf(')',i_open);
				// Removes the age text up to, but not including, ')', so its number is not read as
				// a day or year.
				s = s.substring(0,i_open) + s.substring(i_closed);
			}
			
			if(s.contains("iso8601")){
				// '-', '=' and space are delimiters too, so "{{iso8601|1999|12|31}}" and "iso8601
				// 1999-12-31" both work. The first token is "iso8601".
				StringTokenizer t = new StringTokenizer(s.substring(s.indexOf("iso8601")),"=-|} ");
				t.nextToken();
				year = Integer.parseInt(t.nextToken());
				month= Integer.parseInt(t.nextToken());
				day  = Integer.parseInt(t.nextToken());
				if(month < 1 || month > 12) {
					month = 1;
				}
				if(day < 1 || day > 31) {
					day = 1;
				}
			}
			else if(
					s.contains("{{") &&
					s.contains("|") ) {
				// For "{{birth date|1950|3|4}}", the first token is skipped, then year is 1950,
				// month 3 and day 4.
				StringTokenizer t = new StringTokenizer(s,"|}");
				t.nextToken();
				year = Integer.parseInt(t.nextToken());
				
				if(t.hasMoreTokens())
					month = Integer.parseInt(t.nextToken());
				
				if(t.hasMoreTokens())
					day = Integer.parseInt(t.nextToken());
				
				if(month < 1 || month > 12) {
					month = 1;
				}
				if(day < 1 || day > 31) {
					day = 1;
				}
			}
			else {
				int thIndex = s.indexOf("th century");
				if(thIndex < 0) thIndex = s.indexOf("rd century");
				if(thIndex < 0) thIndex = s.indexOf("nd century");
				if(thIndex < 0) thIndex = s.indexOf("st century");
				if (thIndex >= 1 && Character.isDigit(s.charAt(thIndex-1))) {
					// Combines digits as 1000*tens + 100*units, then subtracts 100. "19th century"
					// gives 1800 and "5th century" gives 400. epoch is still 1 here, so the
					// subtraction always applies.
					year += 100 * Character.getNumericValue(s.charAt(thIndex-1));
					if(thIndex >= 2 && Character.isDigit(s.charAt(thIndex-2))) {
						year += 1000 * Character.getNumericValue(s.charAt(thIndex-2));
					}
					if(epoch > 0) {
						year -= 100;		//compensate for simple-minded calculation above
					}
				}
				char[] c = new char[s.length()];
				s.getChars(0, s.length(), c, 0);
				
				
				if(year == 0) {
					
					// A tenth digit run overflows this array. The outer catch then returns empty.
					// A run of zeros does not advance iv.
					int[] values = new int[10];//Numeric values of the runs of digits found
					int iv = 0;				//Pointer for insertion and backwards scanning
					
					//find runs of numbers, convert to decimal format integers at and store
					for(int i=0; i<c.length; i++) {
						if(Character.isDigit(c[i])) {
							values[iv] *= 10;
							values[iv] += Character.getNumericValue(c[i]);
						}
						else if(values[iv] > 0) {
							iv++;
						}
					}
					
					//BUG: Will fail if date includes an explicit reference to the current year
					//NOTE that while the error above exists, one workaround is to convert all
					//current dates to (age xx) format
					
					//search backwards through list, which presumably contains
					//date information at this point
					for(;iv>=0;iv--) {
						// Takes the largest value below 2050 as the year, and the last one scanned
						// in 1..31 as the day. For "3 march 1850", year is 1850 and day is 3.
						if(values[iv] < 2050 && values[iv] > year) {
							year = values[iv];
						}
						if(values.length > 1 && values[iv] >= 1 && values[iv] <= 31) {
							day = values[iv];
						}
					}
					
					//NOTE: Will fail for negative integers, but these shouldn't appear in WikiText normally
				}
			}
				
			for(int i=0;i<CalendarDate.MONTH_SHORT.length; i++) {
				if(s.contains(CalendarDate.MONTH_SHORT[i])) {
					month = 1+i;
					break;
				}
			}
			
			// A long month name found here overrides a short-name match. Within each table, the
			// earliest entry present wins.
			for(int i=0;i<CalendarDate.MONTH_LONG.length; i++) {
				if(s.contains(CalendarDate.MONTH_LONG[i])) {
					month = 1+i;
					break;
				}
			}
			
			String[] ad = {"ad", "a.d.", "anno domini"};
			String[] bc = {"bc", "b.c."};
			for(int i=0;i<bc.length; i++) {
				// "> 0", so "bc" at the very start of the text is not counted.
				if(s.indexOf(bc[i]) > 0) {
					epoch = -1;
					break;
				}
			}
			
			// A year of 0 means nothing was found, and the result is empty.
			if(year != 0) {
				CalendarDate date = new CalendarDate.Editable(year*epoch,month,day);
				return Optional.of(date);
			}
		}
		catch(Exception e) {}
		return Optional.empty();
	}
	
	/**
	 * <p>Converts WikiText into a CalendarDate using toDate() and then checks that result for validity
	 * with the provided bounds</p>
	 * <p>Note that the method does <em>not</em> validate additional formatting constraints, such as the use
	 * of <code>&lt;ref&gt;&lt;/ref&gt;</code> tags of may place in the fields we test, nor will it check 
	 * whether the target fields allow for additional interpretations (such as the use of modifiers like ant/post
	 * meridian/diem for dates or bc/ad for years) or not. As a result, the method may find matches that could
	 * be considered more valid in a different context, or not be matched by the given date pattern.</p>
	 * @param noEarlierThan earliest allowed value, inclusive
	 * @param notAfter latest allowed value, inclusive
	 * @return <b><code>Optional&lt;Date&gt;</code></b> if the input_string is a valid date or Optional.empty() otherwise
	 */
	public Optional<CalendarDate> toDate(CalendarDate noEarlierThan, CalendarDate notAfter) {
		Optional<CalendarDate> date = toDate();
		// Both bounds are inclusive. A null or NOW bound is not checked.
		if(noEarlierThan != null && noEarlierThan != CalendarDate.NOW && date.isPresent() && date.get().before(noEarlierThan)) return Optional.empty();
		if(notAfter != null && notAfter != CalendarDate.NOW && date.isPresent() && date.get().after(notAfter)) return Optional.empty();
		return date;
	}
	
	/**
	 * <p>Converts WikiText into a pair of CalendarDates.</p>
	 * <h3>Handles formats such as:</h3>
	 * <li>{{start-date|yyyy|mm|dd}} - {{end-date|yyyy|mm|dd}</li>
	 * <li>mm dd yyyy - yyyy</li>
	 * <li>mm dd yyyy -- yyyy</li>
	 * <li>(etc.)</li>
	 * <h3>Command Modifiers</h3>
	 * <p>The following modifiers (comments, essentially) may be recognized:</p>
	 * <li><code>&lt;</code> => truncate everything at and following this tag</li>
	 * @return the first Date is the date found before the separator and the second
	 * is the date found after it; either is empty if no date is found there.
	 */
	public Optional<? extends CalendarDate>[] toDatePair() {
		stripMalformedCharacters();
		stripReferenceTags();
		
		String value = toString();
		
		// Everything from an escaped '<' onward is ignored.
		if(value.contains("&lt;")) {
			value = value.substring(0, value.indexOf("&lt;"));
		}
		if(value.contains("({{")) {
			value = value.substring(0, value.indexOf("({{"));
		}
		if(value.contains("{{start-date")) {
			// The template is replaced by its first parameter. This assumes it is the first
			// "{{...}}" in the value.
			String[] arrayvals = toArray(value.substring(value.indexOf("{{start-date"), value.indexOf("}}") + 2));
			value = value.substring(0, value.indexOf("{{")) + arrayvals[1] + value.substring(value.indexOf("}}")+2);
		}
		if(value.contains("{{end-date")) {
			String[] arrayvals = toArray(value.substring(value.indexOf("{{end-date"), value.indexOf("}}") + 2));
			value = value.substring(0, value.indexOf("{{")) + arrayvals[1] + value.substring(value.indexOf("}}")+2);
		}
		
		int i_dash = value.indexOf("&amp;ndash;");
		int l_dash = 6;
		if(i_dash < 0) {
			i_dash = value.indexOf('-');
			l_dash = 1;
		}
		if(i_dash < 0) {
			i_dash = value.indexOf("***");
			l_dash = 3;
		}
		if(i_dash < 0) return new Optional[]{Optional.empty(), Optional.empty()};
		Optional<CalendarDate>[] date = new Optional[2];
		date[0] = new WikiText(value.substring(0,i_dash)).toDate();
		date[1] = new WikiText(value.substring(i_dash+l_dash)).toDate();
		
		if(!date[0].isPresent() || !date[1].isPresent()) {
			return date;
		}
		
		// When field 0 of the end date is 0, the same field is cleared on the start date.
		if(date[1].get().get(0) == 0) {
			CalendarDate.Editable revised = date[0].get().toEditableDate();
			revised.set(0, 0);
			date[0] = Optional.of(revised);
		}
		
		// A start "year" within ±99 is taken to be day digits. For "12 march - 1990", field 1 of
		// the start date receives the end year.
		if(date[0].get().getYear() < 100 && date[0].get().getYear() > -100 ) {
			/*
			 * Case: "year - month day" or "year -- ..." or "year *** ..." or probably
			 * other cases
			 */
			boolean test_results = false;
			String test_value = value.substring(0, i_dash).toLowerCase().trim();
			for(int i=0; i<CalendarDate.MONTH_SHORT.length; i++) {
				if(test_value.endsWith(CalendarDate.MONTH_SHORT[i])) {
					test_results = true;
					break;
				}
			}
			for(int i=0; i<CalendarDate.MONTH_LONG.length; i++) {
				if(test_value.endsWith(CalendarDate.MONTH_LONG[i])) {
					test_results = true;
					break;
				}
			}
			
			if(test_results)
			{
				CalendarDate.Editable revised = date[0].get().toEditableDate();
				revised.set(1, date[1].get().getYear());
				date[0] = Optional.of(revised);
			}
			
			return date;
		}
		
		return date;
	}

	/**
	 * Extracts a title from the Wiki sub-heading format:<br />
	 * <code></code>
	 * <b>&lt;h&gt;</b><i>(title)</i> <b>&lt;/h&gt;</b>
	 * or anything in the form:<br />
	 * <code></code>
	 * <b>&lt;span&gt;</b> <i>(title)</i> <b>&lt;/span&gt;</b>
	 * 
	 * @return <b><code>Optional&lt;String&gt;</code></b> if a title can be extracted, Optional.empty() otherwise
	 */
	public Optional<String> title() {
		int headingStart = s.indexOf("<h");
		if(headingStart < 0) return Optional.empty();
		
		// Assumes the heading starts at index 0, as in "<h2><span ...>".
		if(s.charAt(4) == '<') {
			int spanTagStart = s.indexOf("<span", headingStart + 1);
			int spanTagEnd = s.indexOf(">", spanTagStart + 1);
			int closeTagStart = s.indexOf("</span", spanTagEnd + 1);
			if(spanTagStart < 0 || spanTagEnd < 0 || closeTagStart < 0)
				return Optional.empty();
			return Optional.of(s.substring(spanTagEnd + 1, closeTagStart));
		}
		else {
			int headingTextStart = s.indexOf(">", headingStart + 1);
			int headingTextEnd = s.indexOf("</h", headingTextStart + 1);
			if(headingTextStart < 0 || headingTextEnd < 0) 
				return Optional.empty();
			return Optional.of(s.substring(headingTextStart + 1, headingTextEnd));
		}		
		
	}

	@Deprecated
	public WikiText stripMalformedCharacters() {
		s = SanitizerUtilities.stripMalformedCharacters(s);
		return this;
	}
	
	@Deprecated
	public WikiText stripReferenceTags() {
		s = SanitizerUtilities.stripReferenceTags(s);
		return this;
	}
	
	@Deprecated
	public WikiText stripExtraTags(String tagOpen, String tagClose) {
		s = SanitizerUtilities.stripExtraTags(s, tagOpen, tagClose);
		return this;
	}
	
	@Deprecated
	public WikiText cleanForUseAsXML() {
		s = SanitizerUtilities.cleanForUseAsXML(s);
		return this;
	}
	
	@Deprecated
	public WikiText cleanForUseAsXMLComment() {
		s = SanitizerUtilities.cleanForUseAsXMLComment(s);
		return this;
	}
	
	public String[] toArray() {
		return toArray(s);
	}
	
	private String[] toArray(String blockReference) {
		try {
			// Strips one opening layer of brackets or braces, cuts at the first closing pair and
			// splits on '|'. "[[Paris|City]] text" gives ["Paris", "City"].
			if(blockReference.startsWith("[[")) {
				blockReference = blockReference.substring(2);
			}
			if(blockReference.startsWith("[")) {
				blockReference = blockReference.substring(1);
			}
			if(blockReference.contains("]]")) {
				blockReference = blockReference.substring(0,blockReference.indexOf("]]"));
			}
			if(blockReference.startsWith("{{")) {
				blockReference = blockReference.substring(2);
			}
			if(blockReference.startsWith("{")) {
				blockReference = blockReference.substring(1);
			}
			if(blockReference.contains("}}")) {
				blockReference = blockReference.substring(0,blockReference.indexOf("}}"));
			}
			
			/*Else, we're probably looking at now broken parsing from the use of an explicit "|"
			 * in the wiki...*/
			
			String[] possible = blockReference.split("\\|");
			// A lone "|" splits to an empty array, so callers always get at least one element,
			// possibly null.
			if(possible.length > 0) return possible;
			return new String[]{null};
		}
		catch(Exception e) {
			return new String[]{null};
		}
	}
	
	@Override
	public String toString() {
		return s;
	}
	
	public Optional<Double> toDouble(String units) {
		if(s == null || s.length() == 0) return Optional.empty();
		
		try{
			// {{convert|value|unit|...}}. For "{{convert|100|ft|m}}" with "m", the result is 100 *
			// 0.3048 = 30.48. Any other unit falls through to parsing the whole string, which
			// fails.
			if(s.startsWith("{{convert")) {
				String[] convert = s.split("\\|");
				try {
					if(convert[2].equalsIgnoreCase(units)) {
						return Optional.of(Double.parseDouble(convert[1]));
					}
					if(convert[2].equalsIgnoreCase("ft") && units.equalsIgnoreCase("m")) {
						return Optional.of(Double.parseDouble(convert[1])*0.3048);
					}
				}
				catch(Exception e) {
					return Optional.empty();
				}
			}
			return Optional.of(Double.parseDouble(s));
		}
		catch (NumberFormatException e) {}
		return Optional.empty();
	}
	
	public Optional<Double> toDouble() {
		if(s == null || s.length() == 0) return Optional.empty();
		
		try{
			return Optional.of(Double.parseDouble(s));
		}
		catch(NumberFormatException e){}
		return Optional.empty();
	}
	
	public Optional<Integer> toInteger() {
		if(s == null || s.length() == 0) return Optional.empty();
		
		try{
			return Optional.of(Integer.parseInt(s));
		}
		catch(NumberFormatException e) {}
		return Optional.empty();
	}
	
	public Optional<Long> toLong() {
		if(s == null || s.length() == 0) return Optional.empty();
		
		// Keeps only the text after the last '}'. "{{nowrap|x}} 1,234" leaves "1,234".
		if(!Character.isDigit(s.charAt(0))) {
			s = s.substring(s.lastIndexOf('}')+1).trim();
		}
		
		try{
			// Parsing follows the default locale's grouping rules and stops at the first
			// unparseable character.
			return Optional.of(format.parse(s).longValue());
		}
		catch(NumberFormatException|ParseException e) {}
		return Optional.empty();
	}
	
	public Optional<String> toApproximateInteger() {
		if(s == null || s.length() == 0) return Optional.empty();
	
		String[] appx = 
			{
				"c.",
				"about",
				"~",
				"between",
				"over",
				"approximately",
				"appx.",
				"approx.",
				"around",
				"allegedly",
				"less than",
				"estimated",
			};
		
		// Mutates the held text.
		String s1 = stripMalformedCharacters().stripReferenceTags().toString().trim().toLowerCase();
		if(s1.toLowerCase().equals("unknown") || s1.equals("?")) return Optional.empty();
		
		boolean isApproximate = false;
		// Each prefix is stripped at most once, in array order. "about ~ 500" gives "~500".
		// Long.parseLong rejects grouping, so "about 1,200" is empty.
		for(String approx : appx) {
			if(s1.startsWith(approx)) {
				s1 = s1.substring(approx.length()).trim();
				isApproximate = true;
			}
		}
		
		try {
			long v = Long.parseLong(s1);
			if(isApproximate)
				return Optional.of("~" + String.valueOf(v));
			return Optional.of(String.valueOf(v));
		}
		catch(NumberFormatException e) {}
		return Optional.empty();
	}
	
	// NumberFormat is not synchronized, and this instance is shared by every WikiText.
	private static final NumberFormat format = NumberFormat.getInstance();
	
	// These match whole parameters exactly, not prefixes.
	private final static String[] wikiannotations = 
		{
			"nowrap",
			
			"flag", 
			"{{flag", 
			"flagcountry", 
			"flagicon", 
			"flagu", 
			"flagdeco", 
			"flag icon",
			"flagicon image",
		};
	
	public int length() {
		return s.length();
	}
	public boolean isEmpty() {
		return s.isEmpty();
	}
	public int indexOf(String text) {
		return s.indexOf(text);
	}
	public int indexOf(char ch) {
		return s.indexOf(ch);
	}
	public boolean contains(String text) {
		return s.contains(text);
	}
	
}
