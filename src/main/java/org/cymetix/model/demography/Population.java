/*
 * Relationship type for a population, with PopulationData as its aggregate form. ResidentOf
 * restricts one link end to nations, provinces, cultural groups, cities and neighbourhoods, and
 * Resident restricts the other to Person objects.
 */
package org.cymetix.model.demography;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;

@MetaDataAnnotations.HistoricalMeaning("A group of people.")
@MetaDataAnnotations.Featured
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual
@Relationship.Aggregate(data = PopulationData.class, handler = PopulationHandler.class, interpolator = PopulationHandler.class, editor = PopulationEditor.class, view = DataGraph.class)
public class Population extends Relationship {

    @RelationshipLink.AllowedObjects({Nation.class, Province.class, CulturalGroup.class, City.class, Neighborhood.class})
    public static class ResidentOf extends RelationshipLink {

    }

    /**
     * PopulationData's constructor links the object it is given through this role.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Resident extends RelationshipLink {

    }

}
