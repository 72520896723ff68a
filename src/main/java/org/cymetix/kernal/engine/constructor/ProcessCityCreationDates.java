/*
 * Gives each city that has no earliest timeline date a founding date: the year its population is
 * estimated to have reached 10000. At that date it proposes a population factoid of 10000 and sets
 * the timeline's earliest date. The estimate runs back from the first population data found,
 * assuming 1% yearly growth. A city with no population data gets a current population of 100000
 * and a founding year of 1800, and a failure on one city is printed while the loop goes on.
 */
package org.cymetix.kernal.engine.constructor;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;
import org.cymetix.model.demography.PopulationData;
import org.cymetix.model.world.location.City;

public class ProcessCityCreationDates extends ConstructionCommand
{

    @Override
    public String getCommandName()
    {
        return "Process the city creation dates to fill in missing values.";
    }

    @Override
    public void processData() throws InterruptedException
    {
        world.fireEvent(new WorldEvent(getCommandName()));
                
        countOfObjects = 0;
        // A fixed estimate: with 2000 cities, progress ends at 0.5.
        countOfObjectsEstimatedTotal = 4000;        
        WorldProgressEvent event = new WorldProgressEvent(0);

        RRObject.all(City.TYPE).forEach((city) ->
        {
            try
            {
                processCity(city);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            // Counted even when processCity threw, so progress tracks cities visited, not cities
            // that got a date.
            countOfObjects++;
            
            world.fireEvent(event.setPercentComplete(getPercentComplete()));
        });
    }
    
    private void processCity(RRObject city)
    {
        if(!hasFoundingDate(city))
        {
            State s = getEarliestPopulationData(city);
            
            // Stays 1800 only when no population data is found; both other paths overwrite it.
            int yearOf10kPop = 1800;
            
            if(s == null)
            {
                // Actual value is unknown since PopulationData couldn't be located
                addPopulationValue(city, CalendarDate.NOW, 100000);
            }
            else
            { 
                try
                {
                    // For example, 100000 people in 1900 gives ln(10)/0.01, about 230 years back,
                    // so 1670; for a city west of the meridian, a result of 1400 is raised to
                    // 1500.
                    yearOf10kPop = getYearOf10kPopulation(city,s);
                    if(s.coordinate().longitude < -0.1) yearOf10kPop = Math.max(yearOf10kPop, 1500); // cities west of the prime meridian reach 10K no earlier than 1500
                }
                catch(DataException e)
                {
                    // This is an estimate based on 1% growth rate for older cities
                    yearOf10kPop = s.date().getYear() - (int)(Math.log(10) / 0.01);
                }
            }
            
            // Now set the founding date to the discovered 10K date
            CalendarDate dateOf10kPop = new CalendarDate.Editable(yearOf10kPop);
            addPopulationValue(city, dateOf10kPop, 10000);
            setFoundingDate(city,dateOf10kPop);
        }
    }
    
    private int getYearOf10kPopulation(RRObject city, State s)
    {
        double pop = s.relationship(PopulationData.class).population();
        int year = s.date().getYear();
        // Inverts 1% continuous growth; a population below 10000 makes the log negative, so 5000
        // people in 1900 gives 1900 + 69 = 1969, a year after the data.
        return year - (int)(Math.log(pop / 10000d) / 0.01);
    }
    
    private State getEarliestPopulationData(RRObject city)
    {      
        // Returns the first state in navigator order that holds PopulationData, skipping null
        // states.
        for(State s: city.timeline().navigator())
        {
            if(s != null && s.relationship(PopulationData.class) != null)
            {
                return s;
            }
        }
        
        return null;
    }
    
    private boolean hasFoundingDate(RRObject city)
    {
        return city.timeline().getEarliestDate() != null;
    }
    
    private void setFoundingDate(RRObject city, CalendarDate date)
    {
        try
        {
            city.timeline().setEarliestDate(date);
        }
        catch(IllegalArgumentException e)
        {
            // If there are existing states earlier than the new date that we are trying to set to...
            city.timeline().setEarliestDate(city.timeline().getEarliestDateOfRealData());
        }
    }
    
    private void addPopulationValue(RRObject city, CalendarDate date, long value)
    {
        try
        {
            // Cited to the "Constructor" citation; any exception from building or proposing the
            // factoid is dropped below, so the founding date is still set afterward.
            Factoid fact = new Factoid(city.name(), date, "[Population] has population = " + value, Citation.lookup("Constructor"));
            world.engine().propose(city, fact, agent);
        }
        catch(DataException e)
        {
        }
        catch(Exception e)
        {
        }
    }
}
