/*
 * Suggests names of objects that could own a given object on a date, and nearby armies or battles
 * that a military object could be linked to. getParentObjects switches on the object's type and
 * follows one kind of relationship from the object's state on that date to a related object. It
 * then adds the names reached from that object through Nation.Cities, followed by the object's own
 * name. suggestNearbyArmiesAndBattles gets candidates within a radius from GeographicAssistant and
 * drops those already linked. Both methods read the current world from Directory to skip
 * unresolved relationships, and both catch any exception instead of throwing it.
 */
package org.cymetix.api.object.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.relationship.Combatants;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.Building;

/**
 * ParentSuggestor is a utility class that suggests possible parent objects for a given API object.
 * 
 */
public class ParentSuggestor {
	public static List<Name> getParentObjects(RRObject o, CalendarDate date) {
		List<Name> list = new ArrayList<Name>();
		// A null object, or one that doesn't exist on the date, gets an empty but mutable list.
		if (o == null || !o.existsOn(date)) return list;

		try {
			World world = Directory.getCurrentWorld();

			// Types are compared by identity, so each branch matches only the shared TYPE
			// instance.
			if (o.type() == City.TYPE) {
				for (RRObject o1 : o.stateOn(date).relationships().byType(Nation.Cities.class).skipUnresolved(world).objectList()) {
					// Only this branch skips duplicate names; the other branches may add the same
					// name twice.
					if (list.contains(o1.name())) continue;
					list.add(o1.name());
				}

			} else if (o.type() == Neighborhood.TYPE) {
				// Only the first resolved related object is used, so the result depends on the
				// order of objectList.
				Iterator<RRObject> iterator = o.stateOn(date).relationships().byType(City.Neighborhoods.class).skipUnresolved(world).objectList().iterator();
				if (iterator.hasNext()) {
					RRObject o1 = iterator.next();
					for (RRObject o2 : o1.stateOn(date).relationships().byType(Nation.Cities.class).skipUnresolved(world).objectList())  {
						list.add(o2.name());
					}
					// The related object's own name goes after the names reached from it through
					// Nation.Cities.
					list.add(o1.name());
				}

			} else if (o.type() == Province.TYPE) {
				// A subtype name containing "US State" gives a fixed name without consulting any
				// relationships.
				if (o.subtype() != null && o.subtype().name().contains("US State")) {
					list.add(new Name("United States"));

				} else {
					for (RRObject o1 : o.stateOn(date).relationships().byType(Nation.Provinces.class).skipUnresolved(world).objectList()) {
						list.add(o1.name());
					}
					// This fallback applies only when no Nation.Provinces relation resolved and
					// the province's timeline exists on the date built from 100.
					if (list.isEmpty() && o.timeline().existsOn(new CalendarDate.Editable(100))) {
						list.add(new Name("Roman Empire"));
					}
				}

			} else if (o.type() == Building.TYPE) {
				// Buildings follow Location, roads follow Route and armies follow Governed; each
				// then adds names the same way as neighborhoods do.
				Iterator<RRObject> iterator = o.stateOn(date).relationships().byType(Location.class).skipUnresolved(world).objectList().iterator();
				if (iterator.hasNext()) {
					RRObject o1 = iterator.next();
					for (RRObject o2 : o1.stateOn(date).relationships().byType(Nation.Cities.class).skipUnresolved(world).objectList())  {
						list.add(o2.name());
					}
					list.add(o1.name());
				}

			} else if (o.type() == Road.TYPE) {
				Iterator<RRObject> iterator = o.stateOn(date).relationships().byType(Route.class).skipUnresolved(world).objectList().iterator();
				if (iterator.hasNext()) {
					RRObject o1 = iterator.next();
					for (RRObject o2 : o1.stateOn(date).relationships().byType(Nation.Cities.class).skipUnresolved(world).objectList())  {
						list.add(o2.name());
					}
					list.add(o1.name());
				}

			} else if (o.type() == Army.TYPE) {
				Iterator<RRObject> iterator = o.stateOn(date).relationships().byType(Governed.class).skipUnresolved(world).objectList().iterator();
				if (iterator.hasNext()) {
					RRObject o1 = iterator.next();
					for (RRObject o2 : o1.stateOn(date).relationships().byType(Nation.Cities.class).skipUnresolved(world).objectList())  {
						list.add(o2.name());
					}
					list.add(o1.name());
				}

			} else if (o.type().getAllowedOwnerRelationshipClass() != null && o.type().getAllowedOwnerRelationshipClass().getSimpleName().equals("Units")) {
				// Reached by types whose allowed owner relationship class has the simple name
				// "Units". The match is by name, not by class. The owner found here is then
				// followed through Governed.
				Iterator<RRObject> iterator1 = o.stateOn(date).relationships().byType(o.type().getAllowedOwnerRelationshipClass()).skipUnresolved(world).objectList().iterator();
				if (iterator1.hasNext()) {
					RRObject o0 = iterator1.next();
					Iterator<RRObject> iterator2 = o0.stateOn(date).relationships().byType(Governed.class).skipUnresolved(world).objectList().iterator();
					if (iterator2.hasNext()) {
						RRObject o1 = iterator2.next();
						for (RRObject o2 : o1.stateOn(date).relationships().byType(Nation.Cities.class).skipUnresolved(world).objectList())  {
							list.add(o2.name());
						}
						list.add(o1.name());
					}
					// anonymous units carry their parent's name in square brackets
					if (o0.name().isAnonymous()) {
						String candidate = o0.name().getReferenceSpelling();
						// The text between the first '[' and the first ']' is taken: "A [B]" has
						// '[' at index 2 and ']' at 4, giving substring(3, 4) = "B". If there is
						// no ']', substring throws, and the catch below returns the names gathered
						// so far.
						candidate = candidate.substring(candidate.indexOf('[') + 1, candidate.indexOf(']'));
						// A bracketed name that no object answers to is skipped by the null check.
						RRObject parent = RRObject.all(new Name(candidate));
						if (parent != null) {
							list.add(parent.name());
						}
					}
					// In this branch the owner's name is always added last.
					list.add(o0.name());
				}
			}
		} catch (Exception e) {
			// The failure is logged, and any names already added are still returned.
			System.out.println("ParentSuggestor can't find parent objects for " + o + ": " + e.getMessage());
			e.printStackTrace();
		}
		return list;	
	}

	/**
	 * Finds armies or battles near a given location at a given date.
	 */
	public static List<RRObject> suggestNearbyArmiesAndBattles(RRObject object, Coordinate center, CalendarDate date, double maxRadiusInM) {
		// Any missing input, or an object absent on the date, gives an immutable empty list.
		if (object == null || object.type() == null || center == null || date == null || !object.existsOn(date)) return List.of();
		
		boolean isMilitaryUnit = object.type().isMilitaryUnit();
		boolean isArmy = object.type() == Army.TYPE;
		// Only military units and armies get suggestions.
		if (!isMilitaryUnit && !isArmy) return List.of();
		
		try {
			World world = Directory.getCurrentWorld();
			// Computed only for units: true when any Units relationship resolves to an Army.
			boolean alreadyLinkedToArmy = isMilitaryUnit && !object.stateOn(date).relationships().byType(Units.class).byType(Army.TYPE).skipUnresolved(world).objectList().isEmpty();
			Set<Name> alreadyLinkedBattles = new HashSet<>();
			
			if (isArmy) {
				// Collects the names of battles the army is already a combatant in, so that they
				// can be excluded by name below.
				for (RRObject linkedObject : object.stateOn(date).relationships().byType(Combatants.class).skipUnresolved(world).objectList()) {
					if (linkedObject == null || linkedObject.type() != Battle.TYPE) continue;
					alreadyLinkedBattles.add(linkedObject.name());
				}
			}

			// A unit is offered armies only while it has none, and an army is offered only battles
			// it isn't yet in. The list returned by toList is immutable.
			return GeographicAssistant.determineNearbyArmiesAndBattles(center, date, maxRadiusInM).stream()
					.filter(candidate -> {
						if (isMilitaryUnit && candidate.type() == Army.TYPE && !alreadyLinkedToArmy) return true;
						if (isArmy) return candidate.type() == Battle.TYPE && !alreadyLinkedBattles.contains(candidate.name());
						return false;
					})
					.toList();
		} catch (Exception e) {
			System.out.println("ParentSuggestor can't find nearby armies or battles for " + object + ": " + e.getMessage());
			e.printStackTrace();
			return List.of();
		}
	}
}
