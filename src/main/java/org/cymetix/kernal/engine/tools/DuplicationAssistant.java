package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Note;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.model.world.location.relationship.Movement;

public class DuplicationAssistant {

	/**
	 * Makes one copy per other object, with the same date, content, citation and source but named
	 * for the other object. An empty list gives an empty result.
	 */
	public static ArrayList<Factoid> createDuplicatesOfFactoids(Factoid initialFactoid, List<RRObject> otherObjects) {

		ArrayList<Factoid> duplicateFactoids = new ArrayList<Factoid>(1);
		
		for (RRObject other : otherObjects) {
			
			Factoid factoid = new Factoid(other.name(), initialFactoid.date, initialFactoid.content
					, initialFactoid.citation, initialFactoid.source);
			
			if (initialFactoid.notes != null && !initialFactoid.notes.isEmpty()) {
				// The copy gets a new list holding the same Note instances.
				factoid.notes = new ArrayList<Note>();
				for (Note n : initialFactoid.notes)
					factoid.notes.add(n);
			}
			
			// As a side effect, a name with no back-reference is pointed at its object.
			if (other.name().getObject() == null)
				other.name().setObject(other);
			
			duplicateFactoids.add(factoid);
		}
		
		return duplicateFactoids;
	}
	
	
	/**
	 * Choose an factoid that matches the date and relationship field of the current proposal, since that is probably the 
	 * factoid that the user intends to edit.
	 * 
	 */
	public static Optional<Factoid> identifyMatchingPriorFactoid(RRObject object, CalendarDate date, Class<? extends Relationship> rclass, String draftfactoidcontent, boolean isShowingDataEditor, boolean isShowingEventEditor) {
		
		// A null date or null relationship class never matches.
		if (date == null || rclass == null)
			return Optional.empty();
		
		try {

			FactoidDatabase db = Directory.getCurrentWorld().factoidDatabase();

			// our object needs one match

			for(Factoid f : db.getByObject(object.name())) {
				// Only factoids with an exactly equal date are considered.
				if (f.date != null && date.equals(f.date)) {
					Proposal p = new Proposal(object, f, Directory.getCurrentAgent());
					// The first factoid in database order wins. The relationship class is compared
					// by identity, so subclasses do not match. Data proposals need the data editor
					// showing and event proposals need the event editor. Except for Movement, the
					// draft must contain the lower-cased data name.
					if (p.getRelationshipClass() == rclass && !(p.isDataProposal() && !isShowingDataEditor) && !(p.isEventProposal() && !isShowingEventEditor)
							// unless the class is a movement, the draft content must contain the data name
							&& ((rclass == Movement.class) 
									|| draftfactoidcontent.contains(p.dataName().toLowerCase()))) {
								

						return Optional.of(f);
					}
				}
			}
		}
		catch(FactoidDatabase.FactoidDatabaseException ex){
			// Database and proposal errors are logged, and no match is returned.
			Logger.getLogger(FactoidEditorSidebar.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch(ProposalException ex){
			Logger.getLogger(FactoidEditorSidebar.class.getName()).log(Level.SEVERE, null, ex);
		}

		return Optional.empty();
	}


	/**
	 * If the date is before the object's earliest real data, identify the factoid of the creation event in the earliest
	 * state with real data, in order to alert the user so that they can use the existing factoid.
	 * 
	 */
	public static Optional<Factoid> identifyConflictingCreationFactoid(RRObject object, CalendarDate date) {
		
		// An object with no real data has no creation factoid to report.
		if (object.timeline().getEarliestDateOfRealData() == null) {

			return Optional.empty();
		}
		
		// Only dates strictly before the earliest real data are checked. A null date returns
		// empty.
		if (date != null && !date.isOnOrAfter(object.timeline().getEarliestDateOfRealData())) {
			
			try {
				State s = object.timeline().getEarliestStateWithRealData();
				for (RREvent e : s.events()) {
					if (e instanceof RREvent.Creation) {
						// Returns the first factoid of the first Creation event in the earliest
						// real state. If that event has no factoids, the result is empty.
						return e.getFactoids().stream().findFirst();
					}
				}
			}
			catch (FactoidDatabase.FactoidDatabaseException ex) {
				Logger.getLogger(FactoidEditorSidebar.class.getName()).log(Level.SEVERE, null, ex);		
				ex.printStackTrace();
			}
			catch (Exception ex) {
				Logger.getLogger(FactoidEditorSidebar.class.getName()).log(Level.SEVERE, null, ex);		
				ex.printStackTrace();
			}	
		}
		
		return Optional.empty();
	}
	
	
	
	/**
	 * Whether the date lies outside the timeline of the object.
	 * 
	 */
	public static boolean dateIsOutsideTimeline(CalendarDate date, RRObject object) {
		
		// A null date or a timeline with no high-fidelity states is never outside.
		if(date != null && object.timeline().countOfHighFidelityStates() == 0) {
			
			return false;
		} else if (date == null)
			return false;
		
		final short FUTURE_YEARS = 5;
		// Any year more than five past the current year is outside, regardless of the timeline. If
		// now is year Y, then Y+6 is outside.
		if (date.year() > CalendarDate.NOW.year() + FUTURE_YEARS) // far off in the future...
			return true;
		
		if(object.timeline().getLatestDate() == null)
			// without a latest date, only dates before the earliest date are outside of the timeline
			return date.before(object.timeline().getEarliestDate());
		else {
			if (date.isBetween(object.timeline().getEarliestDate(), object.timeline().getLatestDate())) {
				return false;
			}
			else {
				return true;
			}
		}
	}
}
