package org.cymetix.manager.display.render2d;

import java.util.HashMap;
import java.util.prefs.Preferences;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.BooleanPolicy;
import org.cymetix.kernal.util.EnumPolicy;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;

/**
 * Represents the current policy around the level of visual detail shown to the user
 *
 */
public class RenderPolicy {
	/**
	 * Every policy in this class reads and writes its key through this one preferences node.
	 */
	private static final Preferences prefs = IOUtilities.getPreferences(RenderPolicy.class);

	public static enum DetailLevel {HIGH, MEDIUM, LOW};
	public static enum NameDetailLevel {SHOW_NONE, SHOW_SELECTED, SHOW_ALL_OF_SIMILAR_TYPE, SHOW_BY_ZOOM_LEVEL, SHOW_ALL};
	public static DetailLevel detailLevelPolicy = DetailLevel.HIGH;
	private static double recentFrameRate = 5D;
	public static final double DEFAULT_ZOOM_THRESHOLD = 0.0005235987755982988;

	/**
	 * LOW is reached only from MEDIUM. From HIGH, an average under 0.25 drops to MEDIUM first, and
	 * an average of 1 or more always returns straight to HIGH.
	 */
	public static void adjustDetailLevelPolicy(double currentframerate){
		// The cap keeps a burst of fast frames from lifting the average above 10.
		if(currentframerate > 10) currentframerate = 10;
		// An 80/20 moving average. For example, an average of 5 and a sample of 20, capped to 10,
		// give 5*0.8 + 10*0.2 = 6.
		recentFrameRate = (recentFrameRate * 0.8) + (currentframerate * 0.2);
		//TODO: add hysteresis to prevent changing too often
		if(recentFrameRate < 0.25 && detailLevelPolicy != DetailLevel.HIGH)
			detailLevelPolicy = DetailLevel.LOW;
		else if(recentFrameRate < 1)
			detailLevelPolicy = DetailLevel.MEDIUM;
		else
			detailLevelPolicy = DetailLevel.HIGH;
	}

	/**
	 * If sprites should be rendered at default 32px resolution or at their full resolution
	 * Default: true
	 */
	public static final BooleanPolicy UseHiDPI = new BooleanPolicy("PolicyToUseHiDPI", true, prefs);

	/**
	 * If object name labels should be shown on the map
	 */
	public static final BooleanPolicy ShowLabels = new BooleanPolicy("PolicyToShowLabels", prefs);

	/**
	 * If animations should be used on the map
	 */
	public static final BooleanPolicy ShowAnimations = new BooleanPolicy("PolicyToShowAnimations", prefs);

	/**
	 * If polygons should be filled with colors
	 */
	public static final BooleanPolicy FillTerritories = new BooleanPolicy("PolicyToFillTerritories", prefs);

	/**
	 * If roads should be rendered on the map, with all their nature-based embellishments, or as simple black lines
	 */
	public static final BooleanPolicy RenderRoadsNaturally = new BooleanPolicy("PolicyToRenderRoads", prefs);

	/**
	 * If the sidebar should trasistion closed and open over a dynamic length of time
	 * Default: true
	 */
	public static final BooleanPolicy AnimateSidebarOpening = new BooleanPolicy("PolicyToAnimateSidebarOpening", true, prefs);

	/**
	 * A small 3D overview control in the sidebar bottom-right corner to aid in navigation
	 * Default: true
	 */
	public static final BooleanPolicy Show3DOverviewInSidebar = new BooleanPolicy("Show3DOverviewInSidebar", true, prefs);

	/**
	 * Show the last subpanel (the details page at the bottom of the sidebar)
	 * Default: true
	 */
	public static final BooleanPolicy ShowLastSubpanelInSidebar = new BooleanPolicy("ShowLastSubpanelInSidebar", true, prefs);

	/**
	 * Which type of sidebar size policy to use
	 * Default: FULLMINUSONE
	 */
	public static enum SidebarHeightOptions {FULL, FULLMINUSONE, NOHIDDEN};
	public static final EnumPolicy<SidebarHeightOptions> SidebarHeight = new EnumPolicy<SidebarHeightOptions>("PolicyForSidebarHeight", SidebarHeightOptions.class, SidebarHeightOptions.FULLMINUSONE, prefs);

	/**
	 * Which type of date displays should be shown to the user
	 * Default: SHOW_YEAR
	 */
	public static enum DateDetailLevel {SHOW_YEAR, SHOW_FULL_IF_NOT_JAN1, SHOW_FULL};
	public static final EnumPolicy<DateDetailLevel> DateDetail = new EnumPolicy<DateDetailLevel>("PolicyToShowDateDetail", DateDetailLevel.class, DateDetailLevel.SHOW_YEAR, prefs);

	/**
	 * Which type of relationship displays should be shown to the user
	 * Default: SHOW_NATURAL
	 */
	public static enum RelationshipDisplayOption {SHOW_NATURAL, SHOW_RAW};
	public static final EnumPolicy<RelationshipDisplayOption> RelationshipDisplay = new EnumPolicy<RelationshipDisplayOption>("PolicyToShowRelationshipDisplay", RelationshipDisplayOption.class, RelationshipDisplayOption.SHOW_NATURAL, prefs);

	/**
	 * If anonymous (class name only) objects should be shown on the map
	 */
	public static final BooleanPolicy ShowAnonymousObjects = new BooleanPolicy("PolicyToShowAnonymousObjects", prefs);

	/**
	 * If names of SOEs should be shown on the map
	 */
	public static final BooleanPolicy ShowEventNames = new BooleanPolicy("PolicyToShowEventNames", prefs);
	private static NameDetailLevel showObjectNames = NameDetailLevel.SHOW_BY_ZOOM_LEVEL;
	private static boolean showObjectNamesInitialized = false;
	public static NameDetailLevel getPolicyToShowObjectNames() {
		if(!showObjectNamesInitialized){
			// If the stored name does not parse, it is ignored: the default stays and the read is
			// retried on the next call.
			try { showObjectNames = NameDetailLevel.valueOf(prefs.get("PolicyToShowObjectNames", NameDetailLevel.SHOW_BY_ZOOM_LEVEL.toString())); showObjectNamesInitialized = true;}
			catch(Exception e){}
		}
		return showObjectNames;
	}
	public static void setPolicyToShowObjectNames(NameDetailLevel newpolicy) {
		// An unchanged value skips the write, and the initialized flag is left as it was.
		if(showObjectNames == newpolicy) return;
		showObjectNames = newpolicy;
		// A failed write is ignored, but the new value still applies in memory.
		try {prefs.put("PolicyToShowObjectNames", newpolicy.toString());} catch(Exception e){}
		showObjectNamesInitialized = true;
	}

	/**
	 * Alters whether the user is allowed to select geographic features, such as cities, provinces, and nations
	 * Default: false
	 */
	public static final BooleanPolicy AllowGeographySelection = new BooleanPolicy("PolicyToAllowGeographySelection", false, prefs);

	/**
	 * If the user is allowed to select nations
	 * AllowGeographySelection must be true to be accessible
	 * Default: true
	 */
	public static final BooleanPolicy AllowNationSelection = new BooleanPolicy("PolicyToAllowNationSelection", true, prefs);

	/**
	 * If the user is allowed to select cultural groups
	 * AllowGeographySelection must be true to be accessible
	 * Default: true
	 */
	public static final BooleanPolicy AllowCulturalGroupSelection = new BooleanPolicy("PolicyToAllowCulturalGroupSelection", true, prefs);

	/**
	 * If the user is allowed to select cities
	 * AllowGeographySelection must be true to be accessible
	 * Default: true
	 */
	public static final BooleanPolicy AllowCitySelection = new BooleanPolicy("PolicyToAllowCitySelection", true, prefs);

	/**
	 * If the user is allowed to select provinces/states
	 * AllowGeographySelection must be true to be accessible
	 * Default: true
	 */
	public static final BooleanPolicy AllowProvinceSelection = new BooleanPolicy("PolicyToAllowProvinceSelection", true, prefs);

	/**
	 * If the user is allowed to select neighborhoods
	 * AllowGeographySelection must be true to be accessible
	 * Default: true
	 */
	public static final BooleanPolicy AllowNeighborhoodSelection = new BooleanPolicy("PolicyToAllowNeighborhoodSelection", true, prefs);

	/**
	 * If the user is allowed to select roads
	 * Default: true
	 */
	public static final BooleanPolicy AllowRoadSelection = new BooleanPolicy("PolicyToAllowRoadSelection", true, prefs);

	/**
	 * If the user is allowed to select buildings
	 * Default: true
	 */
	public static final BooleanPolicy AllowBuildingSelection = new BooleanPolicy("PolicyToAllowBuildingSelection", true, prefs);

	/**
	 * If the user is allowed to select people
	 * Default: true
	 */
	public static final BooleanPolicy AllowPeopleSelection = new BooleanPolicy("PolicyToAllowPeopleSelection", true, prefs);

	/**
	 * If the user can see and be asked to create candidate objects
	 * Default: true
	 */
	public static final BooleanPolicy AllowCandidates = new BooleanPolicy("PolicyToAllowCreationCandidates", true, prefs);

	/**
	 * If the user is allowed to view content from the Wiki API
	 * Default: true
	 */
	public static final BooleanPolicy AllowWikiContent = new BooleanPolicy("PolicyToAllowWikiContent", true, prefs);

	/**
	 * For geographic features the geography switch is checked before the per-type switches. Types
	 * with no rule here are selectable.
	 */
	public static boolean isTypeSelectableByPolicy(RRObjectType type){
		if(type.isGeographicFeature() && !AllowGeographySelection.isPolicy()) return false;
		if(type == Nation.TYPE && !AllowNationSelection.isPolicy()) return false;
		if(type == Province.TYPE && !AllowProvinceSelection.isPolicy()) return false;
		if(type == CulturalGroup.TYPE && !AllowCulturalGroupSelection.isPolicy()) return false;
		if(type == City.TYPE && !AllowCitySelection.isPolicy()) return false;
		if(type == Neighborhood.TYPE && !AllowNeighborhoodSelection.isPolicy()) return false;
		if(type == Road.TYPE && !AllowRoadSelection.isPolicy()) return false;
		if(type == Building.TYPE && !AllowBuildingSelection.isPolicy()) return false;
		if(type == Person.TYPE && !AllowPeopleSelection.isPolicy()) return false;
		return true;
	}

	public static boolean isNameShownByPolicy(double currentzoomlevel, double outerthreshold, double innerthreshold, boolean moreinfonow){
	      switch(RenderPolicy.getPolicyToShowObjectNames()){
	      case SHOW_ALL: return true;
              case SHOW_NONE: return false;
	      // Both thresholds are exclusive, so a zoom equal to either one hides the name.
	      case SHOW_BY_ZOOM_LEVEL: return ((currentzoomlevel < outerthreshold) && (currentzoomlevel > innerthreshold));
	      case SHOW_SELECTED: return moreinfonow;
	      case SHOW_ALL_OF_SIMILAR_TYPE: return false; //TODO: finish this
	      default: return false;
	      }
	}

	private static HashMap<RRObjectType, BooleanPolicy> typePolicies_explicit = new HashMap<RRObjectType, BooleanPolicy>();
	/**
	 * Each policy is created on first request with default true and then cached, so a type always
	 * gets the same policy object.
	 */
	public static BooleanPolicy getPolicyToShowExplicitObjectOfType(RRObjectType type){
		BooleanPolicy p = typePolicies_explicit.get(type);
		if(p == null){
			p = new BooleanPolicy("PolicyToShowType."+type.name(), true, prefs);
			typePolicies_explicit.put(type, p);
		}
		return p;
	}

	private static HashMap<RRObjectType, BooleanPolicy> typePolicies_inferred = new HashMap<RRObjectType, BooleanPolicy>();
	public static BooleanPolicy getPolicyToShowInferredObjectOfType(RRObjectType type){
		//special handling because some inferred items all so much spatial space that users may get overwhelmed
		if(typePolicies_inferred.isEmpty()){
			typePolicies_inferred.put(Road.TYPE, new BooleanPolicy("PolicyToShowType.inferred."+Road.TYPE.name(), false, prefs));
			typePolicies_inferred.put(Building.TYPE, new BooleanPolicy("PolicyToShowType.inferred."+Building.TYPE.name(), false, prefs));
			typePolicies_inferred.put(Army.TYPE, new BooleanPolicy("PolicyToShowType.inferred."+Army.TYPE.name(), true, prefs));
		}

		//general handling of unspecified inferred items
		BooleanPolicy p = typePolicies_inferred.get(type);
		if(p == null){
			// Any other inferred type defaults to shown.
			p = new BooleanPolicy("PolicyToShowType.inferred."+type.name(), true, prefs);
			typePolicies_inferred.put(type, p);
		}
		return p;
	}

}
