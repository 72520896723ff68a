/*
 * Holds the raw text of a wiki category and tries to read a year from it, such as a century or a
 * four-digit year, optionally marked BC. A successfully read year is cached as a CalendarDate. A
 * static check flags names whose spellings look like listings, markup or generic groupings rather
 * than single entities.
 */
package org.cymetix.manager.resource.type.wiki;

import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;

public class WikiCategory 
{
    /**
     * toDate rewrites this text by stripping the search term and "BC", so toString returns the
     * stripped text after any call to toDate.
     */
    private String rawtext = "";
    private String searchTermUsed = null;

    public WikiCategory(String rawtext) {   this.rawtext = rawtext;  }
    public WikiCategory(String rawtext, String searchTermUsed){   this.rawtext = rawtext;  this.searchTermUsed = searchTermUsed;  }

    @Override public String toString() {    return this.rawtext;    }
    public boolean contains(String searchText) {  return this.rawtext.contains(searchText);  }
    public boolean matches(String regex) {  return this.rawtext.matches(regex);  }

    /**
     * Every occurrence of the search term is removed, not just the first.
     */
    public void removeSearchTerm() {    if(searchTermUsed != null) {    this.rawtext = rawtext.replace(searchTermUsed, "").trim();   }   }

    private CalendarDate date = null;

    public Optional<CalendarDate> toDate()
    {
        // Only successful parses are cached, so a failed text is parsed again on each call.
        if(this.date != null) {
            return Optional.of(date); }

        removeSearchTerm();
        try {
            // This sentinel means no year was found.
            int year = -1000000;
            int epoch = rawtext.contains("BC") ? -1 : 1;

            rawtext = rawtext.replace("BC", "").trim();

            if(rawtext.contains("century"))
            {
                int i = rawtext.indexOf("century");
                // This takes the characters between 5 and 3 places before "century". For "19th
                // century", i is 5, the substring(0, 2) is "19", and the year is 19*100-100 =
                // 1800. For "5th century BC" the result is -1*5*100-100 = -600.
                String year_candidate = rawtext.substring(Math.max(0, i - 5), Math.max(1, i - 3)).trim();
                year = epoch * Integer.parseInt(year_candidate) * 100 - 100; }
            else 
            {
                String year_candidate = rawtext;

                int i = findBlockOf4Numerals(rawtext);

                // Only a four-digit run starting with 1 or 2 is used. Otherwise the whole text is
                // parsed, which fails into empty unless it is a plain number. For example,
                // "Buildings completed in 1931" gives 1931.
                if(i >= 0 && (rawtext.charAt(i) == '1' || rawtext.charAt(i) == '2')) {
                    year_candidate = rawtext.substring(i, i + 4); }

                year = epoch * Integer.parseInt(year_candidate); }

            if(year == -1000000) {
                return Optional.empty(); }

            this.date = new CalendarDate.Editable(year);
            return Optional.of(this.date); }

        catch(NumberFormatException nfe) {  return Optional.empty(); }
    }

    /**
     * Returns the start index of the first run of four consecutive digits, or -1 if there is none.
     * For "in 1931" the count reaches 4 at i=6, so it returns 3. For "12345" it returns 0.
     */
    private int findBlockOf4Numerals(String s) 
    {
        int consecutiveCharsSoFar = 0;
        for(int i=0; i<s.length(); i++) 
        {
            char c = s.charAt(i);
            if(Character.isDigit(c)) {  consecutiveCharsSoFar++;    }
            else {  consecutiveCharsSoFar = 0;  }
            
            if(consecutiveCharsSoFar == 4) {
                return i + 1 - consecutiveCharsSoFar; } 
        } 

        return -1;
    }

    /**
     * Returns true when the lower-cased reference spelling, or any other spelling, contains one of
     * the markers. The markers are lower case so the comparison ignores case.
     */
    public static boolean isWikiCategory(Name n) 
    {
        String[] invalidList = { "title=", "\"", "list", "timeline", "cities", "largest", "pyramid", "temple", "category", "case sensitive", ":", "<", ">", "*" };
        String s = n.getReferenceSpelling().toLowerCase();
        for(String v : invalidList) {   if(s.contains(v)) {     return true;    }    }
        if(n.hasOtherSpellings())
        {
            for(String n1 : n.getOtherSpellings()) {
                String s1 = n1.toLowerCase();
                for(String v : invalidList) {   if(s1.contains(v)) {     return true;    }    } 
                
            } 
            
        }
        
        if(s.startsWith("world largest")) {  return true;   }
        return false;
    }
}
