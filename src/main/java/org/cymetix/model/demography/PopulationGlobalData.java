/*
 * Serves population figures for the world from a CSV table, loaded once on first use and kept in a
 * static array shared by all callers. Each row starts with a year, followed by the world
 * population, growth rate and density columns. getRowForDate picks the last row whose year is not
 * past the date and remembers one year/row pair. Every public method is synchronized on the class,
 * which keeps that cache and the lazy load in step.
 */
package org.cymetix.model.demography;

import java.io.IOException;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.operation.CSVFileReader;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 *  <p>All data from this class is global.</p>
 */

public class PopulationGlobalData
{
    /**
     *  <p>Reads the built-in data tables and estimates a population value based on the
     *  territory area represented by td.</p>
     */
    
    public synchronized static long estimatePopulation (PopulationData spd, TerritoryData td,
            CalendarDate date)
    {
        // Area times density, for example area 1000 at density 25 gives 25000. The PopulationData
        // argument is not read.
        if (td != null)
            return (long)(td.area() * getPopulationDensity(date));
        else
            throw new DataException("Could not estimate population by any of the available methods.");
    }
    
    public synchronized static double getPopulationDensity (CalendarDate date)
    {
        try
        {
            loadTable();
            // Any failure, such as a date before the first row giving row -1, becomes a
            // DataException.
            return table[getRowForDate(date)][WORLD_DENSITY];
        }
        catch (Exception e)
        {
            throw new DataException("Could not estimate population density by any of the available methods.");
        }
    }
    
    public synchronized static double getUrbanizationFactor (RRObjectType type)
    {
        // Types are compared by identity. Cities weigh 20, cultural groups 0.2, and every other
        // type 1.
        if (type == City.TYPE)
            return 20.0;
        
        if (type == Nation.TYPE)
            return 1.0;
        
        if (type == CulturalGroup.TYPE)
            return 0.2;
        
        return 1.0;
    }
    
    private static double[][] table = null;
    /**
     * Column indexes into each row; column 0 holds the year.
     */
    private static final int WORLD_POPULATION = 1;
    private static final int WORLD_RATE = 2;
    private static final int WORLD_DENSITY = 3;
    
    /**
     *  <p>Reads the built-in data tables and returns a population growth rate value.</p>
     */
    
    public synchronized static double getPopulationGrowthRate (CalendarDate date,
            CalendarDate extrapolationdate)
    {
        try
        {
            loadTable();
            double yeardiff = extrapolationdate.getYearDifference(date);
            //Difference only small, just return the rate now.
            if (Math.abs(yeardiff) < 100)
                return table[getRowForDate(date)][WORLD_RATE];
            else
            {
                //Difference is large, we will have to calculate the rate value from the
                //world population at both dates.
                //P(t) = P0 * e^(kt)
                //where k = rate
                double pop1 = table[getRowForDate(date)][WORLD_POPULATION];
                double pop2 = table[getRowForDate(extrapolationdate)][WORLD_POPULATION];
                // For example, populations 1e9 and 2e9 with a difference of 200 give ln 2 / 200,
                // about 0.00347.
                double rate = Math.log(pop2/pop1) / yeardiff;
                // Beyond 100 years the rate is kept at least 1e-5 for positive differences and at
                // most -1e-5 for negative ones. A difference of exactly ±100 is not clamped.
                if (rate < .00001 && yeardiff > 100)
                    rate = .00001;

                if (rate > -.00001 && yeardiff < -100)
                    rate = -.00001;
                           
                return rate;
            }
        }
        catch (Exception e)
        {
            throw new DataException("Could not estimate population growth rate by any of the available methods.");
        }
    }
    
    /**
     *  <p>Load the data from a comma-separated values text file.</p>
     */
    
    private synchronized static void loadTable ()
            throws IOException
    {
        // Only the first call reads the file, and later calls reuse the array.
        if (table != null)
            return;
        
        CSVFileReader reader =
                new CSVFileReader(new Source("/org/cymetix/model/demography/PopulationGlobalData.csv"));
        table = reader.readArrayOfDoubles();
    }
    
    /**
     * -9000 serves as the "no cached year" marker.
     */
    private static int lastYear = (int)-9e3;
    private static int lastRow = 0;
    
    private static int getRowForDate (CalendarDate date)
    {
        int year = date.getYear();
        
        if (year == lastYear)
            return lastRow;
        
        // For rows dated 1000, 1500 and 1800, year 1600 first meets 1800 at index 2 and returns 1.
        // A year before the first row returns -1.
        for (int i = 0 ; i < table.length ; ++i)
            if (table[i][0] > year)
            {
                lastYear = year;
                lastRow = i - 1;
                
                return lastRow;
            }
        
        // A year past the last row gets the last row, and the cache is reset so that result is not
        // remembered.
        lastYear = (int)-9e3;
        return table.length - 1;
    }
}
