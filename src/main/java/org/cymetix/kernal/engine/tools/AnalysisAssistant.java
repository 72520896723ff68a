/*
 * Prints text synopses of an object's timeline to standard output, either for any object or,
 * through a name-filtered wrapper, only for an object whose reference spelling matches. Both
 * printers walk the timeline navigator and skip fully interpolated states. The first prints a
 * header with a high-fidelity state count, then per-state location and event lines. The second
 * prints each state's own string form.
 */
package org.cymetix.kernal.engine.tools;

import java.util.stream.Collectors;

import org.cymetix.api.data.Fidelity;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * A class for printing out more human-readable synopses.
 *
 */
public class AnalysisAssistant {

	
	
	/**
	 * Returns a filter whose print methods act only on an object named exactly this.
	 */
	public static AnalysisConditional ifNameIs(String name) {
		
		return new AnalysisConditional(name);

	}
	
	

	public static class AnalysisConditional {
		
		private final String nameCondition;
		
		
		public AnalysisConditional(String name) {
			
			this.nameCondition = name;
		}
		
		public void printSynopsis(RRObject o) {

			if (isConditionMet(o))
				AnalysisAssistant.printSynopsis(o);
		}

		
		public void printSynopsis2(RRObject o) {

			if (isConditionMet(o))
				AnalysisAssistant.printSynopsis2(o);
		}

		
		private boolean isConditionMet(RRObject o) {
			
			// The match is exact and case-sensitive; a null condition never matches, because
			// equals(null) is false.
			if (o.name().getReferenceSpelling().equals(nameCondition))
				return true;
			
			return false;
		}
	}
	
	
	
	
	public static void printSynopsis(RRObject o) {
		
		System.out.println("RRObject [" + o.name().getReferenceSpelling() + "] : " + o.type().shortName()
								+ "   with " + o.timeline().countOfHighFidelityStates() + " high fidelity states");
		
		for(State s: o.timeline().navigator()) {
			
			if (s.fidelity() == Fidelity.FULLY_INTERPOLATED)
				continue;
			
			System.out.println("  State " + s.hashCode() + " @ " + s.date() + " "
								+ s.fidelity());
				

			// Dispatch uses the exact simple class name, so a subclass of these types prints no
			// location line.
			switch (s.location().getClass().getSimpleName()) {
			case "LocationData" -> {
				System.out.println("    Location: " + ((LocationData) s.location()).location());
			}
			case "MovementData" -> {
				MovementData d = (MovementData) s.location();
				System.out.println("    Movement: " + d.location() + " v=" + d.velocity() + " a=" + d.acceleration());
			}
			case "RouteData" -> {
				RouteData d = (RouteData) s.location();
				System.out.println("    Route: " + d.hashCode() + " " + d.route().hashCode()
						+ "  " + d.route().getNumberOfCoordinates() + "verticies with center at " + d.getCenter());
			}
			case "TerritoryData" -> {
				TerritoryData d = (TerritoryData) s.location();
				System.out.println("    Territory: " + d.regions().size() + "regions with center at " + d.getCenter());
			}
			default -> {
				
			}
			}
						
		
			// Events print as their display strings joined by commas, for example "A,B", and the
			// line is omitted when there are none.
			if (!(s.events().isEmpty())) {
				
				System.out.println("    Events: " + s.events().stream().map(e -> e.toDisplay())
																.collect(Collectors.joining(",")));
			}
			
		
		
		}
	}
	
	
	
	
	
	/**
	 * Relies on State's toString for each remaining state.
	 */
	public static void printSynopsis2(RRObject o) {
		
		System.out.println("RRObject [" + o.name().getReferenceSpelling() + "] : " + o.type().shortName());

		for(State s: o.timeline().navigator()) {
			
			if (s.fidelity() == Fidelity.FULLY_INTERPOLATED)
				continue;
			
			System.out.println(s);
		}
	}
}
