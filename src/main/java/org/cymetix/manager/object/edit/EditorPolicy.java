package org.cymetix.manager.object.edit;

import java.util.prefs.Preferences;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.BooleanPolicy;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.model.world.planet.Farmland;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.structure.BlockOfBuildings;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.LineOfBuildings;

/**
 * Policies governing the functionality of Editors.
 */
public class EditorPolicy {
	
	/**
	 * Every policy below stores its value in this class's preferences node under its key string.
	 * Changing a key leaves a user's earlier stored choice unread, and the policy falls back to
	 * its default.
	 */
	private static final Preferences prefs = IOUtilities.getPreferences(EditorPolicy.class);
	
	/**
	 * Policy governing whether the displayed date should be synced to the date
	 *   assigned to the editor.
	 */
	public static final BooleanPolicy SyncEditorDateToDisplay
		= new BooleanPolicy("PolicyToSyncEditorDateToDisplay", true, prefs);
	
	/**
	 * Policy governing whether the default construction date of a {@link Building} should
	 * be the current display date.
	 */
	public static final BooleanPolicy BuiltOnThisDateDefault =
		new BooleanPolicy("PolicyForBuiltOnThisDateDefault", false, prefs);

	/**
	 * Policy governing the default of whether a {@link Building} still exists today.
	 */
	public static final BooleanPolicy StillExistsTodayDefault =
		new BooleanPolicy("PolicyForStillExistsTodayDefault", false, prefs);

	/** Governing whether a warning should be displayed when someone tries to
	 * apply a citation to common knowledge.
	 */
	public static final BooleanPolicy WarnForCommonKnowledgeCitation =
		new BooleanPolicy("PolicyToWarnForCommonKnowledgeCitation", true, prefs);
	
	/** Governing whether creation should be chained on to the next object after clicking Done.
	 */
	public static final BooleanPolicy ChainCreationAfterClickingDone =
		new BooleanPolicy("PolicyForChainCreationAfterClickingDone", false, prefs);
	
	/** Governing whether a one-click Editor should be started automatically.
	 */
	public static final BooleanPolicy OneClickAutoStarts =
		new BooleanPolicy("PolicyForOneClickAutoStarts", false, prefs);

	/** Governing whether a one-click Editor should auto-complete the Factoid
	 * it generates, or whether the user should still click the Done button
	 * to complete it.
	 */
	public static final BooleanPolicy OneClickAutoCompletesFactoid =
		new BooleanPolicy("PolicyForOneClickAutoCompletesFactoid", false, prefs);

	/** Governing whether a new vertex (or series of vertices) should replace or join the
	 * existing vertices of an Editor.
	 */
	public static final BooleanPolicy OneClickClearsPriorVertices =
		new BooleanPolicy("PolicyForOneClickClearsPriorVertices", false, prefs);
	
	/**
	 * If true, the lat,long coordinates of the currently-selected vertex are also displayed.
	 */
	public static final BooleanPolicy ShowLatLongOfSelectedVertex = new BooleanPolicy(
		"ShowLatLongOfSelectedVertex", false, prefs);

	/**
	 * If true, a hint shows what the selected vertex would have to be adjusted to,
	 * 	in order to form a 90 or 180-degree angle.
	 */
	public static final BooleanPolicy ShowAnglesOf90And180Vertices = new BooleanPolicy(
		"ShowAnglesOf90And180Vertices", true, prefs);

	/**
	 * If true, movements are re-laid along the route automatically.
	 */
	public static final BooleanPolicy MovementsAutoReflow = new BooleanPolicy(
		"MovementsAutoReflow", true, prefs);

	/**
	 * If true, one "Day" starts at 9am.
	 */
	public static final BooleanPolicy OneDayStartAt9AM = new BooleanPolicy(
		"OneDayStartAt9AM", true, prefs);
	
	/**
	 * If true, movements obey a maximum speed.
	 */
	public static final BooleanPolicy MovementsObeyMaxSpeed = new BooleanPolicy(
		"MovementsObeyMaxSpeed", true, prefs);
	
	/**
	 * Whether webpages should be opened in an external browser.
	 */
	public static final BooleanPolicy OpenWebpagesInExternalBrowser =
		new BooleanPolicy("PolicyForOpenWebpagesInExternalBrowser", false, prefs);
	
	/**
	 * Whether tips are shown on startup.
	 */
	public static final BooleanPolicy ShowTipsOnStartup = new BooleanPolicy(
		"ShowTipsOnStartup", true, prefs);
	
	/**
	 * Enum which defines levels of geometry simplification used in {@link #GeometrySimplification}.
	 */
	public enum SimplificationLevel {
		
		/**
		 * The levels run from no simplification through minimal to maximal. MINIMAL is the default
		 * used by GeometrySimplification.
		 */
		NONE,
		MINIMAL,
		MAXIMAL
	}
	
	/**
	 * Specifies the default {@link SimplificationLevel} for geographic data.
	 */
	public static final EnumPolicy<SimplificationLevel> GeometrySimplification =
			new EnumPolicy<SimplificationLevel>("PolicyForGeometrySimplification",
					SimplificationLevel.class, SimplificationLevel.MINIMAL, prefs);
	
	/** Returns the simplification profile which should govern the automated
	 * geometry simplification of geographic data added by the given {@link RRObjectType}.
	 * 
	 * @param type The type of object being edited.
	 * @return The simplification profile which should be applied to the
	 * 	<code>RRObjectType</code> being edited.
	 */
	public static GeographicAssistant.SimplificationProfile simplificationProfile(RRObjectType type) {
		
		// Building is tested first, so it gets BUILDING even if it would also match a later check.
		// Farmland, plazas and block or line buildings get ANGULAR. Any other type, including
		// null, gets NATURAL, because instanceof is false for null.
		if (type instanceof Building)
			return GeographicAssistant.SimplificationProfile.BUILDING;
		else if (type instanceof Farmland
			|| type instanceof Plaza
			|| type instanceof BlockOfBuildings
			|| type instanceof LineOfBuildings)
				return GeographicAssistant.SimplificationProfile.ANGULAR;
		else
			return GeographicAssistant.SimplificationProfile.NATURAL;
	}

}
