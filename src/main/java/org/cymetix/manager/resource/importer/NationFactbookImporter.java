/*
 * Turns World Factbook country pages into dated factoids for one nation at a time. The caller
 * first takes the names from fetchObjectNames, then calls fetchFactoids with each one.
 * fetchFactoids loads the page from a local copy or the web, picks a parser by the page's markup,
 * and reads the parsed labels into factoid strings. The preferences node is shared state:
 * getProperties seeds it, and it later supplies the local-copy switch, folder and year to loading,
 * path building and dating.
 */
package org.cymetix.manager.resource.importer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.model.world.location.City;

/**
 * Imports nation factoids from the World Factbook country pages,
 * read from a local copy when available, otherwise from the web.
 */
@ImportPlugin.ImportSource(name="Factbook", icon="/org/cymetix/manager/resource/collection/factbook.png", cite="Factbook")
@ImportPlugin.Result(City.class)
public class NationFactbookImporter implements ImportPlugin.TwoStageFetch
{
    private Preferences prefs = IOUtilities.getPreferences( NationFactbookImporter.class );
    
    @Override
    public Preferences getProperties()
    {
	// Defaults are written only while the init flag is absent, so values a user has edited are not
	// reset on later calls.
	if ( ! prefs.getBoolean( "NationFactbookImporter/init", false ) )
	{
	    prefs.putBoolean(  "NationFactbookImporter/init", true );
	    prefs.putBoolean(  "NationFactbookImporter/Use local copy of files, if available", true );
	    prefs.put( "NationFactbookImporter/Local files", "~/raw_datasets/factbook/" );
	    prefs.put( "NationFactbookImporter/Year", "2010" );
	}
	// The same node is read by getDataForCountry, getCalendarDateOfData and
	// getLocalFileForCountry, so edits made here change where pages come from and how they are
	// dated.
	return prefs;
    }
    
    @Override
    public List<Name> fetchObjectNames() throws InterruptedException, IOException
    {
	// Each country takes two entries in countries, a code and then a name, so roughly half the
	// array ends up here.
	ArrayList<Name> names = new ArrayList<Name>( 220 );
	for ( String cc : countries )
	{
	    // Codes are two characters and every name is longer, so this keeps only the name from each
	    // code/name pair.
	    if ( cc.length() > 2 )
	    {
		// These three names get a " (State)" suffix, so the Name handed out differs from the entry
		// stored in countries.
		if ( cc.equals( "Hong Kong") || cc.equals( "Monaco" )  || cc.equals( "Macau" ) )
		    cc = cc + " (State)";
		names.add( new Name( cc ) );
	    }
	}
	return names;
    }

    @Override
    public ImportList fetchFactoids( Name objectName ) throws InterruptedException, IOException
    {
	// The citation key comes from this class's ImportSource annotation, so every factoid here
	// cites the same source.
	Citation cite = Citation.lookup( this.getClass().getAnnotation( ImportPlugin.ImportSource.class ).cite() );
	ImportList factoids = new ImportList();
	
	try
	{
	    String html = getDataForCountry( objectName );
	    Properties p = parseProperties( html );
	    
	    // This type factoid has no date and carries the fully qualified name of the class given in
	    // the Result annotation.
	    factoids.add( new Factoid( objectName, null, "type = "+getClass().getAnnotation( ImportPlugin.Result.class ).value().getName(), cite) );

	    // The date is the configured year when the local dataset is present, otherwise the current
	    // year (see getCalendarDateOfData).
	    CalendarDate date = getCalendarDateOfData();
	    // Values are joined into the text as they are, so a key that is not in the map shows up as
	    // the word "null".
	    factoids.add( new Factoid( objectName, date, "[Territory] has airports = "+p.getProperty( "Airports - with paved runways.total" ), cite) );
	    factoids.add( new Factoid( objectName, date, "[Territory] has railways = "+p.getProperty( "Railways.total" ), cite) );
	    factoids.add( new Factoid( objectName, date, "[Territory] has roadways = "+p.getProperty( "Roadways.total" ), cite) );

	    // Each group of factoids sits in its own try block, so an exception skips only the rest of
	    // that group and the factoids already added are kept.
	    try
	    {
		// A null date means the Independence text could not be read; the founding and constitution
		// factoids are then skipped.
		CalendarDate indepDate = processIndependenceDate( p.getProperty( "Independence" ) );
		if ( indepDate != null ) {
		    factoids.add( new Factoid( objectName, indepDate, "[Government] founded by[unknown]", cite) );
		    factoids.add( new Factoid( objectName, indepDate, "[Government] has constitution = "+p.getProperty( "Government type" ), cite) );
		}
		factoids.add( new Factoid( objectName, date, "[Government][Capital] is ["+p.getProperty( "Capital.name" )+"]", cite) );
		factoids.add( new Factoid( objectName, date, "[Government][Budget] has revenues = "+p.getProperty( "Budget.revenues" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Government][Budget] has expenditures = "+p.getProperty( "Budget.expenditures" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Government][Budget] has debt = "+p.getProperty( "Debt - external" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Government][Budget][Education] has expenditures = "+p.getProperty( "Education expenditures" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Government][Budget][Military] has expenditures = "+p.getProperty( "Military expenditures" ), cite) );
	    }
	    catch ( Exception e) {}

	    try
	    {
		// NumberFormat.parse reads the number at the start of the text and ignores what follows.
		// With a comma-grouping locale, "1,234,567 (July 2010 est.)" becomes 1234567.
		factoids.add( new Factoid( objectName, date, "[Population] has population = "+numberFormat.parse( p.getProperty( "Population" ) ), cite) );
	    }
	    catch ( Exception e )
	    {
		// A missing or unreadable population is recorded as 0 rather than left out.
		factoids.add( new Factoid( objectName, date, "[Population] has population = "+0, cite) );
	    }
	    try
	    {
		// Rates are given per 1,000 people and are stored as fractions. For example, "23.5
		// births/1,000 population" parses to 23.5, which becomes 0.0235.
		factoids.add( new Factoid( objectName, date, "[Population] has birth rate = "+(numberFormat.parse( p.getProperty( "Birth rate" ) ).doubleValue()/1000.0), cite) );
		factoids.add( new Factoid( objectName, date, "[Population] has death rate = "+(numberFormat.parse( p.getProperty( "Death rate" ) ).doubleValue()/1000.0), cite) );
		factoids.add( new Factoid( objectName, date, "[Population] has migration rate = "+(numberFormat.parse( p.getProperty( "Net migration rate" ) ).doubleValue()/1000.0), cite) );
		factoids.add( new Factoid( objectName, date, "[Population] has languages = "+p.getProperty( "Languages" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Population] has literacy = "+p.getProperty( "Literacy.total population" ), cite) );
	    }
	    catch ( Exception e) {}

	    try
	    {
		factoids.add( new Factoid( objectName, date, "[Economy] has gdp = "+p.getProperty( "GDP (purchasing power parity)" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Economy] has growth rate = "+p.getProperty( "GDP - real growth rate" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Economy] has imports = "+p.getProperty( "Imports" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Economy] has exports = "+p.getProperty( "Exports" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Economy] has unemployment rate = "+p.getProperty( "Unemployment rate" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Economy] has inflation rate = "+p.getProperty( "Inflation rate (consumer prices)" ), cite) );
		factoids.add( new Factoid( objectName, date, "[Economy] has labor = "+p.getProperty( "Labor force" ), cite) );
	    }
	    catch ( Exception e) {}
	} 
	catch ( IOException e )
	{	
	    // Only getDataForCountry throws IOException here, and it runs before anything is added, so
	    // a page that cannot be read gives an empty list.
	    e.printStackTrace();
	}
	return factoids;
    }

    private CalendarDate processIndependenceDate( String indepValue )
    {
	try
	{	
	    // Only three tokens are read: a day, a month name and a year. Text after them is ignored,
	    // and any failure, including null input, returns null.
	    int year = 1000, month = 1, day = 1;
	    StringTokenizer tokens = new StringTokenizer( indepValue );
	    String s = tokens.nextToken();
	    // A four-character first token is taken to be a bare year, such as "1776", and gives a
	    // year-only date.
	    if ( s.length() == 4 )
	    {
		return new CalendarDate.Editable( Integer.parseInt( s ) );
	    }

	    day = Integer.parseInt( s );
	    // The month is the position of its first three letters in the list divided by 4, plus 1.
	    // "4 July 1776" gives "Jul" at index 24, so 24/4+1 = 7. An unknown month gives -1/4+1 = 1,
	    // which is January.
	    month = "Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec".indexOf( tokens.nextToken().substring(0,3) ) / 4 + 1;
	    year = Integer.parseInt( tokens.nextToken() );

	    return new CalendarDate.Editable( year, month, day );
	} 
	catch ( Exception e )
	{
	    return null;
	}
    }

    /**
     * Uses the default locale, so the grouping and decimal characters depend on the machine; all
     * fetchFactoids calls on this instance share it.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private Properties parseProperties( String html )
    {
	// A text/javascript script tag marks the current page layout; any other page goes to the
	// label-by-label parser.
	if (html.contains( "<script type=\"text/javascript\">"))
	    return parsePropertiesFromCurrentFormat( html );
	else
	    return parsePropertiesFromOldFormat( html );
    }

    /**
     * Reads each table row's category link and its data cell into keys. A value with a label is
     * stored as "category.label", for example "Budget.revenues"; a subtitle is stored under the
     * bare category. A later key with the same name overwrites the earlier one. On an exception
     * the stack trace is printed and the keys parsed so far are returned.
     */
    private Properties parsePropertiesFromCurrentFormat( String html )
    {
	Properties p = new Properties();
	try 
	{
	    int i = 0,c1,c2,c3,c4;
	    while ( i>=0 )
	    {
		// get category
		c1 = html.indexOf( "<tr class=", i + 10 );
		// The search starts 10 characters past the previous row marker, so the same row is not
		// found again; when no row is left, the map is returned.
		if ( c1 < 0 ) return p;
		c2 = html.indexOf( "<a", c1 );
		c3 = html.indexOf( '>', c2 );
		c4 = html.indexOf( "</a>", c3 );
		// The category is the link text, the text between the first '>' after "<a" and "</a>".
		String category = html.substring( c3+1, c4 ).trim();

		// parse data
		int d1 = html.indexOf( "<td colspan=\"2\" id=\"data\"", c4 );
		// check if this is the wrong column and compensate accordingly
		if ( (d1 - c4) > 400 )
		    d1 = html.indexOf( "<td id=\"data\" colspan=\"2\"", c4 );
		int d2 = html.indexOf( "</td>", d1 );
		// A data cell is read only if it starts within 400 characters of the category link; the
		// cell is searched first with one attribute order and then with the other.
		if ( (d1 - c4) < 400 ) // only if we are in the same column
		{
		    // Cuts off the first 10 characters of the opening tag and the character just before
		    // "</td>".
		    String data = html.substring( d1+10, d2-1 );
		    int p1 = 0,p2,p3,p4,p5,p6;
		    while ( p1>=0 )
		    {
			// Each div in the cell is one property or subtitle; searching from p1 + 10 moves past
			// the div just handled.
			p1 = data.indexOf( "<div class=", p1 + 10 );
			if ( p1 < 0 ) break;
			p2 = data.indexOf( '>', p1 );
			p3 = data.indexOf( "<span", p2 );
			// Stops when no span follows the div's '>', since the label is the text between the
			// two.
			if ( p3 <= p2 ) break;
			String propertyName = data.substring( p2+1, p3 ).trim();
			// Removes the trailing colon, so "revenues:" becomes "revenues".
			if ( propertyName.endsWith( ":" ) )
			    propertyName = propertyName.substring( 0, propertyName.length()-1 );
			String propertyValue = "";
			// a class of properties, the "subtitle"
			// or sections of sub-properties
			if ( propertyName.contains( "</div>" ) )
			{
			    // found subtitle indicator, for example
			    //    <div class="category_data subtitle">Education:</div>
			    p4 = data.indexOf( "</div>", p2 );
			    if ( p4 < 0 ) break;
			    // The subtitle text is stored under the bare category, so several subtitles in one
			    // category overwrite each other and only the last one is kept.
			    propertyName = category;
			    propertyValue = data.substring( p2+1, p4).trim();
			}
			else
			{			    
			    p4 = data.indexOf( "<span class=", p3 );
			    if ( p4 < 0 ) break;
			    p5 = data.indexOf( '>', p4 );
			    p6 = data.indexOf( "</span", p5 );
			    if ( p6 <= p5 ) break;
			    // For example, category "Railways" and label "total" give the key
			    // "Railways.total".
			    propertyName = category + "." + propertyName;
			    propertyValue = data.substring( p5+1, p6 ).trim();
			}
			p.setProperty( propertyName, propertyValue );
		    }
		}
		i = c1;
	    }
	}
	catch ( Exception e )
	{
	    e.printStackTrace();
	}
	return p;
    }

    /**
     * Looks up each label in properties as a right-aligned "label:" div and stores the text that
     * follows it under the bare label. Keys therefore have no "category.sublabel" form, and labels
     * that are not found are only printed.
     */
    private Properties parsePropertiesFromOldFormat( String html )
    {
	Properties p = new Properties();
	for ( int i=0; i<properties.length; i++ )
	{
	    String pname = properties[i], pvalue;
	    int p1, p2, p3, p4;
	    try
	    {
		p1 = html.indexOf( "<div align=\"right\">"+pname+":</div>" );
		if ( p1 < 0 ) // label not on this page
		    throw new IllegalArgumentException( "no value" );
		// The value starts after the first "<br>" following the label and ends at whichever comes
		// first, "</td>" or the next "<br>". If either is missing, the -1 makes substring throw,
		// and the label counts as "no value".
		p2 = html.indexOf( "<br>", p1 ) + 4;
		p3 = html.indexOf( "</td>", p2 );
		p4 = html.indexOf( "<br>", p2 );

		pvalue = html.substring( p2, Math.min( p3, p4 ) ).trim();
		// Drops a leading italic note and keeps the text after "</i>".
		if ( pvalue.startsWith( "<i>" ) && pvalue.contains( "</i>" ) ) // handle case with leading italization -- <i> ... </i>
		    pvalue = pvalue.substring( pvalue.indexOf( "</i>" ) + 4 ).trim();
		if ( pvalue.contains("</table>") ) // handle case where trailing table tags left rubbish
		    pvalue = pvalue.substring(0, pvalue.indexOf( "</table>" ) - 1).trim();
		if ( pvalue.contains( "<table>" ) ) // handle case where trailing table tags left rubbish
		    pvalue = pvalue.substring(0, pvalue.indexOf( "<table>" ) - 1).trim();
		// These leading tags show that the "<br>" found belonged to later content, so the label is
		// treated as having no value.
		if ( pvalue.startsWith( "<img src=\"../graphics/banner.jpg\"" ) ) // case of fictitious <br> to <td> and "no data" here
		    throw new IllegalArgumentException( "no value" );
		if ( pvalue.startsWith( "<span class=" ) ) // case of fictitious <br> to <td> and "no data" here
		    throw new IllegalArgumentException( "no value" );
		
		p.setProperty( pname, pvalue );
		System.out.println( "   "+pname+" = "+pvalue );
	    }
	    catch ( Exception e )
	    {
		System.out.println( "   "+pname+" = no value" );
	    }
	}
	return p;
    }
    
    /**
     * Labels searched by the old-format parser only; the current-format parser takes its labels
     * from the page itself.
     */
    public static final String[] properties = new String[] {
	"Geographic coordinates", "Area",
        "Airports", "Railways", "Roadways",
        "Population", "Birth rate", "Death rate", "Net migration rate",
        "Religions", "Languages", "Literacy",  
        "GDP (purchasing power parity)",  "GDP - real growth rate",  "Labor force",  "Unemployment rate",  "Inflation rate (consumer prices)", 
        "Industries",  "Agricultural products", "Imports", "Exports",
        "Government type",  "Independence",  "Capital",  "Budget", "Debt - external", "Education expenditures", "Military expenditures"
    };

    private String getDataForCountry( Name name ) throws IOException
    {
	// A missing preference counts as true, so local files are tried unless this is turned off.
	if ( prefs.getBoolean( "NationFactbookImporter/Use local copy of files, if available", true ) )
	{
	    try
	    {
		// Any failure here, such as a name not in countries or a missing file, is swallowed, and
		// the page is fetched from the web instead.
		Source s = getLocalFileForCountry( name );
		if ( s.exists() )
		    return IOUtilities.loadFileAsString( s );
	    }
	    catch ( Exception e ) {}
	}
	// getURLForCountry throws IllegalArgumentException for an unknown name, and fetchFactoids does
	// not catch it.
	return IOUtilities.loadURLAsString( getURLForCountry( name ) );
    }

    private CalendarDate.Editable getCalendarDateOfData() 
    {
	if ( prefs.getBoolean( "NationFactbookImporter/Use local copy of files, if available", true ) )
	{
	    try
	    {
		// The local dataset is judged to be present by checking only the Afghanistan file in the
		// configured folder.
		Source s = getLocalFileForCountry( new Name( "Afghanistan" ) );
		if ( s.exists() )
		    return new CalendarDate.Editable( Integer.parseInt( prefs.get( "NationFactbookImporter/Year", "2010" ) ) );
	    }
	    catch ( Exception e ) {}
	}
	return new CalendarDate.Editable( CalendarDate.NOW.getYear() );
    }

    private URL getURLForCountry( Name name ) throws MalformedURLException
    {
	int i = 0;
	// Finds the name's index, and the code is the entry just before it. "Albania" is at index 5,
	// so the code is countries[4], "al".
	while ( i < countries.length && ( ! countries[i].equals( name.getReferenceSpelling() ) ) )
	    i++;
	// i < 1 rejects a match at index 0, which has no entry before it, and i == length means the
	// name was not found.
	if ( i < 1 || i >= countries.length )
	    throw new IllegalArgumentException( "Can not find the given nation: "+name );

	return new URL( "https://www.cia.gov/library/publications/the-world-factbook/geos/countrytemplate_"+countries[i-1]+".html" );
    }

    private Source getLocalFileForCountry( Name name ) 
    {
	int i = 0;
	while ( i < countries.length && ( ! countries[i].equals( name.getReferenceSpelling() ) ) )
	    i++;
	if ( i < 1 || i >= countries.length )
	    throw new IllegalArgumentException( "Can not find the given nation: "+name );

	// With the defaults, Albania resolves to
	// "~/raw_datasets/factbook/factbook2010/geos/countrytemplate_al.html".
	String path = prefs.get( "NationFactbookImporter/Local files", "~/raw_datasets/factbook/" ) + 
	    "factbook" + prefs.get( "NationFactbookImporter/Year", "2010" );

	return new Source( path+"/geos/countrytemplate_"+countries[i-1]+".html" );
    }

    // pairs of factbook country code followed by country name
    String[] countries = new String[] {
	"af", "Afghanistan", 
	"ax", "Akrotiri", 
	"al", "Albania", 
	"ag", "Algeria", 
	"aq", "American Samoa", 
	"an", "Andorra", 
	"ao", "Angola", 
	"av", "Anguilla", 
	"ac", "Antigua and Barbuda",
	"ar", "Argentina", 
	"am", "Armenia", 
	"aa", "Aruba", 
	"at", "Ashmore and Cartier Islands", 
	"as", "Australia", 
	"au", "Austria",
	"aj", "Azerbaijan", 
	"bf", "Bahamas, The", 
	"ba", "Bahrain", 
	"bg", "Bangladesh", 
	"bb", "Barbados", 
	"bo", "Belarus", 
	"be", "Belgium", 
	"bh", "Belize", 
	"bn", "Benin",
	"bd", "Bermuda", 
	"bt", "Bhutan", 
	"bl", "Bolivia",
	"bk", "Bosnia and Herzegovina", 
	"bc", "Botswana",
	"bv", "Bouvet Island", 
	"br", "Brazil", 
	"io", "British Indian Ocean Territory",
	"vi", "British Virgin Islands", 
	"bx", "Brunei", 
	"bu", "Bulgaria", 
	"uv", "Burkina Faso", 
	"bm", "Burma", 
	"by", "Burundi", 
	"cb", "Cambodia", 
	"cm", "Cameroon", 
	"ca", "Canada", 
	"cv", "Cape Verde", 
	"cj", "Cayman Islands", 
	"ct", "Central African Republic", 
	"cd", "Chad", 
	"ci", "Chile", 
	"ch", "China", 
	"kt", "Christmas Island", 
	"ip", "Clipperton Island",
	"ck", "Cocos (Keeling) Islands", 
	"co", "Colombia", 
	"cn", "Comoros", 
	"cg", "Congo, Democratic Republic of the",
	"cf", "Congo, Republic of the", 
	"cw", "Cook Islands", 
	"cr", "Coral Sea Islands", 
	"cs", "Costa Rica",
	"iv", "Cote d'Ivoire", 
	"hr", "Croatia", 
	"cu", "Cuba", 
	"cc", "Curacao", 
	"cy", "Cyprus", 
	"ez", "Czech Republic",
	"da", "Denmark", 
	"dx", "Dhekelia",
	"dj", "Djibouti", 
	"do", "Dominica", 
	"dr", "Dominican Republic", 
	"ec", "Ecuador", 
	"eg", "Egypt", 
	"es", "El Salvador", 
	"ek", "Equatorial Guinea", 
	"er", "Eritrea", 
	"en", "Estonia", 
	"et", "Ethiopia", 
	"fk", "Falkland Islands (Islas Malvinas)", 
	"fo", "Faroe Islands", 
	"fj", "Fiji", 
	"fi", "Finland",
	"fr", "France", 
	"fp", "French Polynesia", 
	"gb", "Gabon", 
	"ga", "Gambia, The", 
	"gz", "Gaza Strip",
	"gg", "Georgia", 
	"gm", "Germany",
	"gh", "Ghana",
	"gi", "Gibraltar", 
	"gr", "Greece", 
	"gl", "Greenland", 
	"gj", "Grenada", 
	"gq", "Guam", 
	"gt", "Guatemala",
	"gk", "Guernsey", 
	"gv", "Guinea",
	"pu", "Guinea-Bissau", 
	"gy", "Guyana",
	"ha", "Haiti",
	"hm", "Heard Island and McDonald Islands", 
	"vt", "Holy See (Vatican City)", 
	"ho", "Honduras", 
	"hk", "Hong Kong",
	"hu", "Hungary", 
	"ic", "Iceland", 
	"in", "India", 
	"id", "Indonesia",
	"ir", "Iran", 
	"iz", "Iraq",
	"ei", "Ireland", 
	"im", "Isle of Man", 
	"is", "Israel", 
	"it", "Italy", 
	"jm", "Jamaica", 
	"jn", "Jan Mayen",
	"ja", "Japan",
	"je", "Jersey",
	"jo", "Jordan", 
	"kz", "Kazakhstan",
	"ke", "Kenya", 
	"kr", "Kiribati", 
	"kn", "Korea, North",
	"ks", "Korea, South",
	"kv", "Kosovo", 
	"ku", "Kuwait", 
	"kg", "Kyrgyzstan",
	"la", "Laos", 
	"lg", "Latvia",
	"le", "Lebanon", 
	"lt", "Lesotho", 
	"li", "Liberia", 
	"ly", "Libya", 
	"ls", "Liechtenstein", 
	"lh", "Lithuania", 
	"lu", "Luxembourg", 
	"mc", "Macau", 
	"mk", "Macedonia",
	"ma", "Madagascar", 
	"mi", "Malawi", 
	"my", "Malaysia", 
	"mv", "Maldives", 	
	"ml", "Mali", 
	"mt", "Malta", 
	"rm", "Marshall Islands",
	"mr", "Mauritania", 
	"mp", "Mauritius", 
	"mf", "Mayotte", 
	"mx", "Mexico",
	"fm", "Micronesia, Federated States of",
	"md", "Moldova", 
	"mn", "Monaco",
	"mg", "Mongolia",
	"mj", "Montenegro", 
	"mh", "Montserrat",
	"mo", "Morocco", 
	"mz", "Mozambique",
	"wa", "Namibia",
	"nr", "Nauru", 
	"bq", "Navassa Island", 
	"np", "Nepal",
	"nl", "Netherlands", 
	"nc", "New Caledonia", 
	"nz", "New Zealand", 
	"nu", "Nicaragua",
	"ng", "Niger", 
	"ni", "Nigeria", 
	"ne", "Niue", 
	"nf", "Norfolk Island", 
	"cq", "Northern Mariana Islands",
	"no", "Norway", 
	"mu", "Oman", 
	"pk", "Pakistan", 
	"ps", "Palau", 
	"pm", "Panama",
	"pp", "Papua New Guinea", 
	"pf", "Paracel Islands", 
	"pa", "Paraguay", 
	"pe", "Peru", 
	"rp", "Philippines", 
	"pc", "Pitcairn Islands",
	"pl", "Poland", 
	"po", "Portugal",
	"rq", "Puerto Rico",
	"qa", "Qatar", 
	"ro", "Romania",
	"rs", "Russia", 
	"rw", "Rwanda", 		
	"tb", "Saint Barthelemy",
	"sh", "Saint Helena, Ascension, and Tristan da Cunha", 
	"sc", "Saint Kitts and Nevis", 
	"st", "Saint Lucia", 
	"rn", "Saint Martin",
	"sb", "Saint Pierre and Miquelon",
	"vc", "Saint Vincent and the Grenadines",
	"ws", "Samoa", 
	"sm", "San Marino", 
	"tp", "Sao Tome and Principe", 
	"sa", "Saudi Arabia",
	"sg", "Senegal", 
	"ri", "Serbia",
	"se", "Seychelles", 
	"sl", "Sierra Leone", 
	"sn", "Singapore",
	"sk", "Sint Maarten", 
	"lo", "Slovakia",
	"si", "Slovenia",
	"bp", "Solomon Islands",
	"so", "Somalia", 
	"sf", "South Africa", 
	"sx", "South Georgia and South Sandwich Islands", 
	"oo", "Southern Ocean",
	"sp", "Spain", 
	"pg", "Spratly Islands",	
	"ce", "Sri Lanka",
	"su", "Sudan", 
	"ns", "Suriname",
	"sv", "Svalbard", 
	"wz", "Swaziland", 
	"sw", "Sweden", 
	"sz", "Switzerland",
	"sy", "Syria", 
	"ti", "Tajikistan", 
	"tz", "Tanzania", 
	"th", "Thailand", 
	"tt", "Timor-Leste", 
	"to", "Togo", 
	"tl", "Tokelau",	
	"tn", "Tonga",
	"td", "Trinidad and Tobago", 
	"ts", "Tunisia", 
	"tu", "Turkey",
	"tx", "Turkmenistan", 
	"tk", "Turks and Caicos Islands",	
	"tv", "Tuvalu", 
	"ug", "Uganda", 
	"up", "Ukraine",
	"ae", "United Arab Emirates",	
	"uk", "United Kingdom",	
	"us", "United States", 
	"uy", "Uruguay",
	"uz", "Uzbekistan", 
	"nh", "Vanuatu", 
	"ve", "Venezuela",
	"vm", "Vietnam", 
	"vq", "Virgin Islands", 
	"wq", "Wake Island", 
	"wf", "Wallis and Futuna", 
	"we", "West Bank", 
	"wi", "Western Sahara",
	"ym", "Yemen", 
	"za", "Zambia", 
	"zi", "Zimbabwe",
	"tw", "Taiwan"
   };

}
