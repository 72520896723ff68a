package org.cymetix.model.demography;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 *  <p>Used to interpret proposals concerning population, and to interpolate a {@link PopulationData}
 *  relationship on populated {@link Territory land} area.</p>
 *  
 *  <p>The population for a State is interpolated based on the area of the state's territory, and on
 *  available built-in global data about population density (see {@link PopulationGlobalData}).</p>
 */

public class PopulationHandler implements ProposalHandler, InterpolationHandler
{
    @Override
    public void handleProposal (Proposal proposal, ProposalListener cascadingAccumulator)
            throws ProposalException
    {
        // Only data proposals are accepted. The proposer relationship is assumed to be a
        // PopulationData.
        if (!proposal.isDataProposal())
            throw new IllegalArgumentException();
        
        PopulationData d = (PopulationData)proposal.getProposerRelationship();
        
        try
        {
            switch (proposal.dataName())
            {
                case "POPULATION":
                    // Terms are matched case-insensitively here.
                    switch (proposal.data().toLowerCase())
                    {
                        case "abandoned":
                            d.population(0);
                            break;

                        case "populated":
                            // Before year 1700, term values are integer-divided by 3: populated
                            // and village give 333, town 3333, city 33333. From 1700 on they give
                            // 1000, 10000 and 100000.
                            d.population(1000 / (proposal.getProposalDate().getYear() < 1700 ? 3 : 1));
                            break;

                        case "village":
                            d.population(1000 / (proposal.getProposalDate().getYear() < 1700 ? 3 : 1));
                            break;

                        case "town":
                            d.population(10000 / (proposal.getProposalDate().getYear() < 1700 ? 3 : 1));
                            break;

                        case "city":
                            d.population(100000 / (proposal.getProposalDate().getYear() < 1700 ? 3 : 1));
                            break;

                        default:
                            // Anything else must parse as a number. If it does not, the exception
                            // is caught below.
                            d.population(proposal.dataAsNumber().longValue());
                    }
                    break;

                case "GROWTHRATE":
                    d.netGrowthRate(proposal.dataAsNumber().floatValue());
                    break;

                case "BIRTHRATE":
                    d.birthRate(proposal.dataAsNumber().floatValue());
                    break;

                case "DEATHRATE":
                    // Death rates are always stored as non-positive: 0.02 and -0.02 both become
                    // -0.02.
                    d.deathRate(-Math.abs(proposal.dataAsNumber().floatValue()));
                    break;
            }

            // Runs only if the value was stored without error. A data name matching no case still
            // adds its factoids.
            d.addFactoids(proposal.getFactoids());
        }
        catch (Exception e)
        {
            // A failure is only printed. The proposal is not rejected, and its factoids are not
            // added.
            e.printStackTrace();
        }
    }
    
    /**
     *  <p>Create a {@link PopulationData} relationship and assign it to the State.
     *  The population value is based on the available built-in global data such as
     *  {@link PopulationGlobalData population density} and the {@link Territory} area
     *  occupied by the State at that time, if any.</p>
     */
    
    @Override
    public void interpolateState (State stateToInterpolate,
            Class<? extends Relationship> rtype, StateTimelineNavigator navigator)
            throws DataException
    {
        //Handle this state elsewhere
        if (stateToInterpolate.type() == Person.TYPE)
            return;
        
        // The relationship is attached before its value is computed, so it stays on the state even
        // if the computation below throws.
        PopulationData d = new PopulationData(stateToInterpolate.object());
        stateToInterpolate.add(d);
        
        try
        {
            double N0 = 0.0;
            double t = 0.0;
            double rate = 0.0;

            if (navigator.isInterpolation())
            {
                /**
                 *  Calculate based on exponential growth rate
                 *  P(t) = P0 * e^(kt)
                 *  where k = rate
                 */

                PopulationData p0 = (PopulationData)navigator.getPriorState().getAggregateRelationship(rtype);
                PopulationData p1 = (PopulationData)navigator.getSubsequentState().getAggregateRelationship(rtype);
                CalendarDate t0 = navigator.getPriorState().date();
                CalendarDate tt = stateToInterpolate.date();
                CalendarDate t1 = navigator.getSubsequentState().date();
                N0 = p0.population();
                double N1 = p1.population();
                t = tt.getYearDifference(t0);
                // Example: N0 = 1000, N1 = 4000, 200 years apart gives rate ln(4)/200 ≈ 0.00693.
                // At t = 100 that yields about 2000.
                rate = Math.log(N1 / N0) / (t1.getYearDifference(t0));

                /**
                 *  Hold population constant in case of decline between two data points.
                 */

                if (N1 < N0)
                {
                    N0 = p0.population();
                    rate = 0;
                }
                /**
                 *  Start new population at low value.
                 */
                
                else
                    if (N0 == 0 && N1 > 0)
                    {
                        // Starting from 0 would make log(N1/0) infinite, so growth starts from
                        // 100. Example: N1 = 10000 over 100 years gives rate ln(100)/100 ≈ 0.046.
                        // If both N0 and N1 are 0, the rate is NaN and the (long) cast gives 0.
                        N0 = 100;
                        rate = Math.log(N1 / N0) / (t1.getYearDifference(t0));
                    }

                d.population((long)(N0 * Math.exp(rate * t)));
            }
            else
                if (navigator.isExtrapolation())
                {
                    PopulationData p0 = (PopulationData)navigator.getStateToUseForExtrapolation().getAggregateRelationship(rtype);
                    N0 = p0.population();
                    t = stateToInterpolate.date().getYearDifference(navigator.getStateToUseForExtrapolation().date());

                    //Use a net growth rate if one is set
                    try
                    {
                        // A DataException here switches to the global growth-rate estimate.
                        rate = p0.netGrowthRate();
                    }
                    catch (DataException e)
                    {
                        //Estimate using the global growth rate data
                        rate = PopulationGlobalData.getPopulationGrowthRate(
                                stateToInterpolate.date(), navigator.getStateToUseForExtrapolation().date());
                    }

                    /**
                     * Start new population at mid-size value.
                     */
                    if (N0 == 0 && navigator.getStateToUseForExtrapolation() == navigator.getSubsequentState())
                        N0 = 50000;

                    // A population of 0, extrapolated from the subsequent state, is replaced with
                    // 50000 before growth is applied.
                    d.population((long)(N0 * Math.exp(rate * t)));
                }
                else
                    /**
                     *  Estimate city population by exponential growth relative to now;
                     *  cities with real data before 1500 get an extra 10000.
                     */
                    
                    if (stateToInterpolate.type() == City.TYPE)
                    {
                        // Example: t = -100 gives 50000 · e^-1.17 ≈ 15500, or about 25500 for a
                        // city with real data before 1500.
                        boolean isAncientCity = stateToInterpolate.timeline().getEarliestDateOfRealData().getYear() < 1500;
                        N0 = 50000;
                        t = stateToInterpolate.date().getYearDifference(CalendarDate.NOW);
                        rate = .0117;           //Annual city population growth rate
                        d.population((long)(N0 * Math.exp(rate * t)
                            + (isAncientCity ? 10000 : 0)));
                    }
                    else
                    {
                        /**
                         * No recorded data, estimate the population based on land area and
                         * population density of given year.
                         */
                        double area = findAreaFromTerritoryData(stateToInterpolate, navigator);
                        // Cities are handled above, so the urbanization factor here is 1 for
                        // nations and most types, and 0.2 for cultural groups.
                        double density
                                = PopulationGlobalData.getPopulationDensity(stateToInterpolate.date());
                        double urbanization
                                = PopulationGlobalData.getUrbanizationFactor(stateToInterpolate.type());
                        d.population((long)(area * density * urbanization));
                    }

            /**
             *  Cap city populations at 40M.
             */
            if (d.population() > 4e7 && stateToInterpolate.type() == City.TYPE)
                d.population((int)4e7);
        }
        catch (Exception e)
        {
            // Every failure, including missing prior data or area, is reported without its cause.
            // The PopulationData added above stays attached.
            throw new DataException("Could not interpolate a population " +
                    "value for State::" + stateToInterpolate.toString());
        }
    }
    
    /**
     * Looks in the state first, then in the prior state. If neither has territory, the null
     * dereference becomes a DataException.
     */
    private double findAreaFromTerritoryData (State stateToInterpolate,
            StateTimelineNavigator navigator)
       throws DataException
    {
        try
        {
            //Search for an area, first look for a Territory relationship
            TerritoryData td = null;
            td = (TerritoryData)stateToInterpolate.getAggregateRelationship(
                    Territory.class);
            
            //If none is found, search for one in prior state
            if (td == null)
                td = (TerritoryData)navigator.getPriorState().getAggregateRelationship(
                        Territory.class);
            
            return td.area();
        }
        catch (Exception e)
        {
            throw new DataException("Could not find an area value.");
        }
    }
}
