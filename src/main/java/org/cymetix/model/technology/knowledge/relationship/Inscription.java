package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.TextBlock;
import org.cymetix.api.relationship.Relationship;

/**
 * A Inscription factoid aggregate relationship represents the text inscribed into a structure.
 * 
 */
@MetaDataAnnotations.HistoricalMeaning("Text inscribed into a physical object, such as a stone.")
@MetaDataAnnotations.Featured(expanded=true)
@Relationship.Icon("/org/cymetix/model/technology/knowledge/relationship/Text.png")
@Relationship.Aggregate(
        data = InscriptionData.class, 
        handler = InscriptionHandler.class,
        interpolator = InscriptionHandler.class,
        editor = InscriptionEditor.class,
        view = TextBlock.class)
public class Inscription extends Relationship
{

}
