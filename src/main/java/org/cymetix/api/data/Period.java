package org.cymetix.api.data;

/**
 *
 * Represents a period of time.
 */
public class Period{

    /**
     * The period's name.
     */
    public final String name;
    
    /**
     * The start calendar date.
     */
    public final CalendarDate start;
    
    /**
     * The end calendar date.
     */
    public final CalendarDate end;
    
    public final String catalogReference;
    
    /**
     * Arguments are stored unchecked, including null and an end before the start. All fields are
     * final.
     */
    public Period(String name, CalendarDate start, CalendarDate end, String catalogReference){
        this.name = name;
        this.start = start;
        this.end = end;
        this.catalogReference = catalogReference;
    }
}
