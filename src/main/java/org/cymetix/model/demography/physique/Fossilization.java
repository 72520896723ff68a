/*
 * Relates a fossil to the organism it preserves through two links. The parent link holds an
 * animal, species or hominid, and the element link holds the fossil. The parent link is tied to
 * Death as its terminating event, and each link has a display label. Fluent setters attach each
 * link and return the relationship for chaining.
 */
package org.cymetix.model.demography.physique;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Hominid;
import org.cymetix.model.demography.Species;
import org.cymetix.model.demography.family.Death;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning(value = "A relationship between a fossil and its animals, plants, or other organisms.")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE)
@Relationship.Icon("/org/cymetix/model/demography/Animal.png")
public class Fossilization extends Relationship {
    @RelationshipLink.AssociatedWith(created = {}, terminated = Death.class)
    @RelationshipLink.AllowedObjects({ org.cymetix.model.demography.Animal.class, Species.class, Hominid.class })
    @RelationshipLink.DisplayAs(value = "is fossil of")
    @RelationshipLink.Parent
    public static class Animal extends RelationshipLink {}

    @RelationshipLink.DisplayAs(value = "fossilized to")
    @RelationshipLink.AllowedObjects({ org.cymetix.model.demography.Fossil.class })
    @RelationshipLink.Element
    public static class Fossil extends RelationshipLink {}

    public Fossilization animal(RRObject object) {
        link(new Animal().object(object));

        return this;
    }

    public Fossilization fossil(RRObject object) {
        link(new Fossil().object(object));

        return this;
    }
}
