/*
 * Builds a city's street-map aggregate for an interpolated state from its population, its date,
 * and the neighbouring states' data. Anonymous streets and buildings are copied from the prior
 * state. Non-virtual neighbourhoods come from the prior state, or from the subsequent state when
 * the prior state supplied none, filtered by population and distance. If any step throws, the
 * state receives a bare `StreetMapData` instead.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.demography.Population;

public class StreetMapHandler implements ProposalHandler, InterpolationHandler
{
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException
    {
    }
    
    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState,
            StateTimelineNavigator navigator) throws DataException
    {
        RRObject object = stateToInterpolate.object();
        StreetMapData data;
        
        try
        {
            // The population drives the neighbourhood filters below. Any exception while reading
            // it sends control to the fallback in the catch block.
            long population = stateToInterpolate.getAggregateRelationship(Population.class).getCountOfObjects();

            data = new StreetMapData(object, population, stateToInterpolate.date());

            if (navigator.getPriorState() != null)
            {
                StreetMapData priorData = (StreetMapData) navigator.getPriorState().getAggregateRelationship(relationshipTypeWithinState);

                if(priorData != null)
                {
                    // Anonymous streets and buildings are carried forward from the prior state
                    // unfiltered, whatever the population.
                    if(priorData.getAnonymousStreets() != null)
                    {
                        for(StreetMapData.AnonymousStreet street : priorData.getAnonymousStreets())
                        {
                            data.addAnonymousStreet(street);
                        }
                    }
                    
                    if(priorData.getAnonymousBuildings() != null)
                    {
                        for(StreetMapData.AnonymousBuilding building : priorData.getAnonymousBuildings())
                        {
                            data.addAnonymousBuilding(building);
                        }
                    }
                    
                    if(priorData.hasExplicitNeighborhoods())
                    {
                        // The population must exceed 10000 before any neighbourhood is copied. For
                        // example, a population of exactly 10000 gets none.
                        if (population > 10000)
                        {
                            for (StreetMapData.Neighborhood neighborhood : priorData.getNeighborhoods())
                            {
                                // don't include any neighborhoods that were generated independently
                                if(neighborhood instanceof StreetMapData.VirtualNeighborhood)
                                {
                                    continue;
                                }
                                
                                // reduce count of neighborhoods by distance and population
                                double dist = Projection.Equirectangular.getDistanceInM(neighborhood.center,
                                        stateToInterpolate.coordinate());
                                // For population 150000, a neighbourhood 2500 m away matches the
                                // second clause (under 250000 and over 2000 m) and is skipped. At
                                // 1500 m no clause matches, so it is kept. A population of 1000000
                                // or more keeps neighbourhoods at any distance.
                                if ((population < 1000000 && dist > 4000.0) ||
                                        (population < 250000 && dist > 2000.0) ||
                                        (population < 100000 && dist > 1000.0) ||
                                        (population < 50000 && dist > 500.0) ||
                                        (population < 10000)) {
                                    continue;
                                }

                                data.addNeighborhood(neighborhood);
                            }
                        }
                    }
                }
            }

            // The subsequent state is consulted only when `data` reports no explicit
            // neighbourhoods after the prior pass, so the prior state takes precedence.
            if (navigator.getSubsequentState() != null && !data.hasExplicitNeighborhoods())
            {
                StreetMapData subsequentData = (StreetMapData) navigator.getSubsequentState().getAggregateRelationship(relationshipTypeWithinState);

                if(subsequentData != null && subsequentData.hasExplicitNeighborhoods())
                {
                    if (population > 10000)
                    {
                        for (StreetMapData.Neighborhood neighborhood : subsequentData.getNeighborhoods())
                        {
                            // don't include any neighborhoods that were generated independently
                            if(neighborhood instanceof StreetMapData.VirtualNeighborhood)
                            {
                                continue;
                            }
                            
                            // reduce count of neighborhoods by distance and population
                            double dist = Projection.Equirectangular.getDistanceInM(neighborhood.center,
                                    stateToInterpolate.coordinate());
                            if ((population < 1000000 && dist > 4000.0) ||
                                    (population < 250000 && dist > 2000.0) ||
                                    (population < 100000 && dist > 1000.0) ||
                                    (population < 50000 && dist > 500.0) ||
                                    (population < 10000)) {
                                continue;
                            }

                            data.addNeighborhood(neighborhood);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Replaces any partly filled data with a bare `StreetMapData` that has no population
            // or date. The state still receives an entry.
            data = new StreetMapData(object);
        }
        
        stateToInterpolate.add(data);
    }
}
