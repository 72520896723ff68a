/*
 * A featured relationship type for family ties between people, with parent, child and spouse link
 * kinds. The fluent methods add links one at a time: Birth builds child(me).parent(parent) and
 * Married builds spouse(me).spouse(spouse). The relationship propagates until it meets another
 * relationship or event of the same type.
 */
package org.cymetix.model.demography.family;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning(
        "A relationship between people in a family.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(
        propagation = Relationship.PropagationBehavior.PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE)
public class Family extends Relationship {

    /**
     * The parent end accepts only Person objects, allows a link between two objects of the same
     * type, and is labelled "is child of". It is created by Birth, and no event ends it.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    @RelationshipLink.Parent
    @RelationshipLink.AllowLinksBetweenSameType
    @RelationshipLink.DisplayAs("is child of")
    @RelationshipLink.AssociatedWith(created = Birth.class, terminated = {})
    public static class Parent extends RelationshipLink {

    }

    /**
     * The child end has the same rules and is marked as the element of the relationship. It is
     * labelled "has child", is created by Birth, and no event ends it.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    @RelationshipLink.Element
    @RelationshipLink.AllowLinksBetweenSameType
    @RelationshipLink.DisplayAs("has child")
    @RelationshipLink.AssociatedWith(created = Birth.class, terminated = {})
    public static class Child extends RelationshipLink {

    }

    /**
     * A Spouse link is created by Married and ended by Divorced; a marriage uses two of them, one
     * for each person.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    @RelationshipLink.AllowLinksBetweenSameType
    @RelationshipLink.DisplayAs("has spouse")
    @RelationshipLink.AssociatedWith(created = Married.class, terminated = {Divorced.class})
    public static class Spouse extends RelationshipLink {

    }

    /**
     * Each builder method wraps the object in a new link of its kind, adds it, and returns this so
     * that calls can be chained.
     */
    public Family parent(RRObject object) {
        link(new Parent().object(object));
        return this;
    }

    public Family child(RRObject object) {
        link(new Child().object(object));
        return this;
    }

    public Family spouse(RRObject object) {
        link(new Spouse().object(object));
        return this;
    }

}
