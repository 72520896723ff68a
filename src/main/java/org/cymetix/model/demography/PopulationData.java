/*
 * Holds one object's population figures: a head count plus optional yearly births, deaths, net
 * growth and density, with NaN marking a value as unset. The rate getters turn stored yearly
 * totals into per-person rates by dividing by the head count, and netGrowthRate falls back to
 * their sum. densityMap is computed on demand: for a nation, the first request throws an
 * UnavailableDataException carrying a proposal, and running that proposal caches the map for later
 * requests.
 */
package org.cymetix.model.demography;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.ProposalForInterpolation;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.DensityMap;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.relationship.TerritoryData;

public class PopulationData extends Population implements AggregateRelationship, Appearance {

    /**
     * The head count defaults to 5000; the rate and density fields start as NaN, which the getters
     * test to detect missing data.
     */
    private long population = 5000;
    private float birthRate = Float.NaN;
    private float deathRate = Float.NaN;
    private float netGrowthRate = Float.NaN;
    private float density = Float.NaN;

    private DensityMap densitymap = null;

    public PopulationData(RRObject object) {
        super();
        link(new Population.Resident().object(object));
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people per year")
    @MetaDataAnnotations.Featured
    @MetaDataAnnotations.Important
    @MetaDataAnnotations.WhenToUse("")
    @MetaDataAnnotations.EditFirst
    public long population() {
        return population;
    }

    public void population(long population) {
        // Accepts values from 0 up to, but not including, 1e14; the long is widened to double for
        // the comparison.
        if (population < 0 || population >= 100000000000000.0) {
            throw new IllegalArgumentException("Invalid population value: " + population);
        }
        this.population = population;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people per year")
    @MetaDataAnnotations.WhenToUse("")
    public float birthRate() {
        if (Float.isNaN(birthRate)) {
            throw new DataException();
        } else {
            // Returns the yearly total per person, so 300 births with a population of 10000 gives
            // 0.03; with a population of 0 the float division yields infinity or NaN.
            return birthRate / (float) population;
        }
    }

    public void birthRate(float birthRate) {
        // Zero is accepted here.
        if (birthRate < 0) {
            throw new IllegalArgumentException("Birth rate must be a positive number.");
        }
        this.birthRate = birthRate;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people per year")
    @MetaDataAnnotations.WhenToUse("")
    public float deathRate() {
        if (Float.isNaN(deathRate)) {
            throw new DataException();
        } else {
            return deathRate / (float) population;
        }
    }

    public void deathRate(float deathRate) {
        // Deaths are stored as non-positive values, so adding them to births gives net growth;
        // zero is accepted.
        if (deathRate > 0) {
            throw new IllegalArgumentException("Death rate must be a negative number.");
        }
        this.deathRate = deathRate;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people per year")
    @MetaDataAnnotations.WhenToUse("")
    public float netGrowthRate() {
        if (Float.isNaN(netGrowthRate)) {
            // Without an explicit value, 300 births and -200 deaths among 10000 people give 0.03 +
            // -0.02 = 0.01; if either rate is unset, its DataException propagates.
            return birthRate() + deathRate();
        } else {
            return netGrowthRate;
        }
    }

    public void netGrowthRate(float netGrowthRate) {
        this.netGrowthRate = netGrowthRate;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people per year")
    @MetaDataAnnotations.WhenToUse("")
    public float density() {
        if (Float.isNaN(density)) {
            throw new DataException();
        } else {
            return density;
        }
    }

    public void density(float density) {
        this.density = density;
    }

    @Override
    public PopulationData clone() {
        // All three clone methods end in cloneDeep, so they return the same copy.
        return cloneShallow();
    }

    @Override
    public PopulationData cloneShallow() {
        return cloneDeep();
    }

    @Override
    public PopulationData cloneDeep() {

        // The copy gets a new Resident link to the same object, so an unresolved link here throws
        // NullPointerException through getObject; densitymap is copied as a reference, so both
        // instances share one map.
        PopulationData p = new PopulationData(getObject());
        p.population = population;
        p.birthRate = birthRate;
        p.deathRate = deathRate;
        p.netGrowthRate = netGrowthRate;
        p.density = density;
        p.densitymap = densitymap;

        return p;

    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // AGGREGATE RELATIONSHIP METHODS
    //
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public RRObject getObject() {
        try {
            // An unresolved link is printed and turned into a NullPointerException, so callers
            // never see UnresolvedLinkException.
            return getObject1();
        } catch (UnresolvedLinkException ex) {
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // DATA PROVIDER
    //
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people")
    public long getCountOfObjects() {
        return population();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // APPEARANCE
    //
    //
    ///////////////////////////////////////////////////////////////////////////
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("people per km2")
    @MetaDataAnnotations.WhenToUse("")
    public DensityMap densityMap() throws DataException.UnavailableDataException {

        if (densitymap == null) {

            final RRObject o = getObject();
            // The date comes from the display position at the time of the first request, not from
            // a parameter.
            final CalendarDate date = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();
            // Only a nation with a location on that date gets a computed map; for any other
            // object, this branch returns the still-null field.
            if (o.type() == Nation.TYPE && o.stateOn(date).location() != null) {

                ProposalForInterpolation densityMapProposal = new ProposalForInterpolation(o, this, date) {

                    @Override
                    public void performComputation() {
                        DensityMap map = new DensityMap(o.stateOn(date).location(TerritoryData.class).getMainRegion());
                        // Everyone starts as rural; each city's count becomes a point weight at
                        // its coordinate and is taken off the remainder, which is then spread over
                        // the region. A nation of 1000000 with cities of 200000 and 50000 spreads
                        // 750000.
                        long populationRural = population();
                        long populationUrban = 0;
                        for (RRObject city : o.stateOn(date).relationships().byType(Nation.Cities.class).objects()) {
                            try {
                                long populationCity = city.stateOn(date).getAggregateRelationship(Population.class).getCountOfObjects();
                                map.addAtPoint(city.stateOn(date).coordinate(), populationCity, 10);
                                populationUrban += populationCity;
                                populationRural -= populationCity;
                            } catch (Exception e) {
                                // A city whose count or placement fails is skipped, and its people
                                // stay in the rural remainder because the subtraction comes after
                                // addAtPoint.
                                System.out.println("[" + city.name() + "][Population] is outside of the parent region for a [Population] density map: " + e);
                            }
                        }
                        map.addEverywhere(populationRural);
                        // Storing the map in the outer field lets the next densityMap call return
                        // it instead of throwing again.
                        densitymap = map;
                    }

                    @Override
                    public int getPriority() {
                        // More than 2000000 people gives 1, more than 100000 gives 5, and anything
                        // else gives 10, so 500000 gives 5.
                        return (population > 2000000) ? 1 : (population > 100000) ? 5 : 10;
                    }
                };
                // Nothing is computed here; the map exists only after whoever catches this
                // exception performs the proposal.
                throw new DataException.UnavailableDataException(densityMapProposal, "Create population density map");
            } else {
                return densitymap;
            }
        } else {
            return densitymap;
        }
    }

    public void densityMap(DensityMap newMap) {
        densitymap = newMap;
    }

}
