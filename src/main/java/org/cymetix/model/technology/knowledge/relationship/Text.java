package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.TextBlock;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;

@MetaDataAnnotations.Featured(expanded = true)
@MetaDataAnnotations.HistoricalMeaning("The text carried by a document, letter, speech, or other object.")
@Relationship.Icon("/org/cymetix/model/technology/knowledge/relationship/Text.png")
@Relationship.Aggregate(data = TextData.class, handler = TextHandler.class, interpolator = TextHandler.class, editor = TextEditor.class, view = TextBlock.class)
/** Links a text to the document, letter, speech, or other object that carries the text.
 * 
 * Text can be plain, Markdown, Leiden+ text; EpiDoc or TEI XML.
 * 
 */
public class Text extends Relationship {
	
	/**
	 * Unlike the links in Performer and Publisher, this end declares no AllowedObjects
	 * restriction.
	 */
	public static class Of extends RelationshipLink {}
	
}
