/*
 * Declares the passenger relationship, linking a vessel (Of) to its passengers (Member).
 */
package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;

/**
 * The passengers on a vessel.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The passengers on a vessel.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Passengers extends Relationship {

    /**
     * No vehicle classes are listed here, unlike Crew, whose Of lists aircraft, ships and
     * submarines.
     */
    @RelationshipLink.AllowedObjects({})
    public static class Of extends RelationshipLink { }

    /**
     * Passengers must be Person objects.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Member extends RelationshipLink { }

}
