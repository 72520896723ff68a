/*
 * Links places to the places that contain them, using one search grid built from all cities. Four
 * phases run one after another, each on a parallel stream. Nations with at least one high-fidelity
 * state mark their cities, have their state data reinterpolated and get a duration estimate.
 * Buildings and then neighborhoods are marked against linked cities, and neighborhoods have their
 * durations cleared and re-estimated; roads only advance the counter. Each phase logs its start
 * and its count to the engine log, and an exception on one object is printed without stopping the
 * phase.
 */
package org.cymetix.kernal.engine.constructor;

import java.util.List;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent.Stage;
import org.cymetix.kernal.engine.tools.GeographicRelationshipMarker;
import org.cymetix.kernal.engine.tools.GeographicSearchGrid;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

public class ProcessGeographicRelationships extends ConstructionCommand
{
    
    @Override
    public String getCommandName()
    {
        return "Process geographic relationships.";
    }

    @Override
    public void processData() throws InterruptedException
    {
        world.fireEvent(new WorldEvent(getCommandName()));
                        
        // Each type is gathered into a list before any processing, so the grid and the phases work
        // on the objects present at this point.
        List<RRObject> nations = RRObject.all(Nation.TYPE).toList();
        RRObject.all(Province.TYPE).toList();
        List<RRObject> cities = RRObject.all(City.TYPE).toList();
        List<RRObject> buildings = RRObject.all(Building.TYPE).toList();
        List<RRObject> roads = RRObject.all(Road.TYPE).toList();
        List<RRObject> neighborhoods = RRObject.all(Neighborhood.TYPE).toList();
        
        // Built once from the city list above and shared by the nation, building and neighborhood
        // phases.
        GeographicSearchGrid citiesInAGrid = new GeographicSearchGrid(cities);
        
        // Tracks progress and a per-phase count for the log; add is called once per object after
        // its work, whether or not that work threw.
        class ProcessingCounter
        {
            int countOfObjects = 0;
            int countOfObjectsEstimatedTotal = 27882;
            int interimCounter = 0;
            
            WorldProgressEvent event = new WorldProgressEvent(0);
            
            public void add(String type)
            {
                countOfObjects++;
                interimCounter++;
                // Logs every 100th nation but only every 5000th object of the other types.
                int logfrequency = (type.equals("nations")) ? 100 : 5000;
                // IEEEremainder returns 0 exactly when interimCounter is a multiple of
                // logfrequency, so 200 nations log at 100 and at 200.
                if(Math.IEEEremainder(interimCounter, logfrequency) == 0) world.persistence().getEngineLogFile().logEvent("  " + interimCounter + " " + type);
                world.fireEvent(event.setPercentComplete(getPercentComplete(), Stage.LINKAGES));
            }
            public void resetInterimCounter()
            {
                interimCounter = 0;
            }
        }
        
        ProcessingCounter counter = new ProcessingCounter();
        
        this.countOfObjects = 0;
        this.countOfObjectsEstimatedTotal = 27882;
        
        WorldProgressEvent event = new WorldProgressEvent(0);
        
        world.persistence().getEngineLogFile().logEvent("Started post-processing of nations.");
        nations.stream().
                parallel().
                 filter(nation -> nation.timeline().countOfHighFidelityStates() != 0).
                 forEach(nation ->
                {
                    try
                    {
                        // An exception here skips the remaining steps for this nation, but the
                        // nation is still counted below.
                        GeographicRelationshipMarker.markCitiesAsPartOfNation(nation, citiesInAGrid);
                        InjectorAssistant.reinterpolateObjectStateData(nation);
                        InjectorAssistant.estimateObjectDuration(nation); 
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    counter.add("nations");
                });
        // forEach is terminal, so this line runs only after every nation has been processed, and
        // the count read here is this phase's total.
        world.persistence().getEngineLogFile().logEvent("Completed post-processing of nations: " + counter.interimCounter);
        world.persistence().getEngineLogFile().logEvent("Started post-processing of buildings.");
        // Reset between phases so each completion line reports only that phase's objects.
        counter.resetInterimCounter();
        
        buildings.stream().parallel().forEach(building ->
        {
            try
            {
                // Buildings are only marked; no duration estimate is made for them.
                GeographicRelationshipMarker.markBuildingAsPartOfALinkedCity(building, citiesInAGrid);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            counter.add("buildings");
        });
        world.persistence().getEngineLogFile().logEvent("Completed post-processing of buildings: " + counter.interimCounter);
        world.persistence().getEngineLogFile().logEvent("Started post-processing of roads.");
        counter.resetInterimCounter();
        
        roads.stream().
                parallel().
                forEach((road) ->
                {        
                    counter.add("roads");
                });
        world.persistence().getEngineLogFile().logEvent("Completed post-processing of roads: " + counter.interimCounter);
        world.persistence().getEngineLogFile().logEvent("Started post-processing of neighborhoods.");
        counter.resetInterimCounter();
        
        neighborhoods.stream().parallel().forEach(neighborhood ->
        {
            try
            {
                GeographicRelationshipMarker.markNeighborhoodAsPartOfALinkedCity(neighborhood, citiesInAGrid);
                // The earlier estimate is cleared before a new one is made for the neighborhood.
                InjectorAssistant.clearEstimatedObjectDuration(neighborhood);
                InjectorAssistant.estimateObjectDuration(neighborhood);
            } 
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            counter.add("neighborhoods");
        });
        world.persistence().getEngineLogFile().logEvent("Completed post-processing of neighborhoods: " + counter.interimCounter);
    }
    
    @Deprecated
    private void handleTerritoryChanges(RRObject nation)
    {
        TerritoryData td = null;
        TerritoryData td_prior = null;
        
        for(State s: nation.timeline().navigator())
        {
            td = s.location(TerritoryData.class);
            if(td != null && td.getNumberOfBorderCoordinates() > 3)
            {
                if(td_prior != null)
                {
                    double areaChange = (td.area() - td_prior.area()) / td.area();
                    if(areaChange == 0)
                    {
                        td_prior = td;
                    }
                }
                else td_prior = td;
            }
            else td_prior = td;
        }
    }
}
