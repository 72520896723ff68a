package org.cymetix.manager.object.edit;

import java.util.Optional;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.DataAccessor;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.route.relationship.Route;

/**
 * A helper class deciding whether factoids can be applied to multiple selected objects at once.
 */
public class FactoidMultiSelectionAssistant {

	/**
	 * Is this factoid, without further information in the UI, one which can be applied to
	 * a selection of multiple objects, or is it always single by nature?
	 * Territory, Location, Movement and Route relationships are always single.
	 * 
	 * @param type The object type being edited.
	 * @param factoidrelationship The relationship class of the factoid.
	 * @return True if multiple objects could be supported without further information.
	 */
	public static boolean isMultiObjectSelectionPossibleForFactoid(RRObjectType type, Class<? extends Relationship> factoidrelationship) {
		// isAssignableFrom also rejects subclasses of these relationships.
		if (Territory.class.isAssignableFrom(factoidrelationship)) return false;
		if (Location.class.isAssignableFrom(factoidrelationship)) return false;
		if (Movement.class.isAssignableFrom(factoidrelationship)) return false;
		if (Route.class.isAssignableFrom(factoidrelationship)) return false;
		return true;
	}

	/**
	 * Decides by the editor class, and otherwise by the data accessor's DedicatedEditing annotation,
	 * whether a factoid can be applied to multiple selected objects.
	 * @param type The object type being edited.
	 * @param factoidrelationship The relationship class of the factoid.
	 * @param factoiddataname The name of the data within the relationship.
	 * @param factoideditor The editor class used for the factoid.
	 * @return True if multiple objects are supported.
	 */
	public static boolean isMultiObjectSelectionPossibleForFactoid(RRObjectType type, Class<? extends Relationship> factoidrelationship, String factoiddataname, Class<? extends Editor> factoideditor) {
		// Without an editor class, the answer is no.
		if (factoideditor == null) return false;
		// Meta data, existence and event editors always support several objects.
		if (factoideditor == MetaDataEditor.class) return true;
		if (factoideditor == ExistsDataEditor.class) return true;

		if (factoideditor == BasicEventEditor.class) return true;
		if (factoideditor == EventEditor.class)      return true;

		//single build methods
		if (factoideditor == BasicLinkEditor.class) return false; //one build method per link
		// Editors that can generate several factoids at once are treated as single-object.
		if (EditorWhichCanGenerateMultipleFactoidsAtOnce.class.isAssignableFrom(factoideditor)) return false;

		// Editor classes are checked first. Only otherwise does the DedicatedEditing annotation on
		// the data accessor decide, and a missing accessor means no.
		Optional<DataAccessor> accessor = DataAccessor.from(factoidrelationship, factoiddataname);
		if (accessor.isPresent()) {
			return accessor.get().hasAnnotation(MetaDataAnnotations.DedicatedEditing.class);
		} else {
			return false; //when in doubt, say no
		}
	}
}
