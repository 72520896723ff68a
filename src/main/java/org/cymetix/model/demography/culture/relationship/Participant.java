/*
 * An individual relationship type for someone taking part in an activity or event, with no links
 * of its own; it propagates only from its start date to its end date.
 */
package org.cymetix.model.demography.culture.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;

/**
 * These annotations carry all of the type's behaviour, since the class body is empty.
 */
@MetaDataAnnotations.HistoricalMeaning(
        "A participant in an activity or generic event.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(
        propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Participant extends Relationship {

}
