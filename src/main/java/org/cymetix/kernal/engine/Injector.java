package org.cymetix.kernal.engine;

import java.util.ArrayList;
import java.util.Optional;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.HandlerCache;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.kernal.util.RetrievalKey;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.MovementHandler;

/**
 * 
 * The Injector applies changes to an RR world model: it injects proposals into the world and
 * voids previously injected factoids, refreshing Fidelity, interpolated state data, estimated
 * object durations and world caches afterwards.
 * 
 */
public class Injector
{
	private final World world;
	
	/**
	 * 
	 * Creates an Injector for the given world.
	 * 
	 * @param world of the injector
	 */
	public Injector( World world )
	{
		this.world = world;
	}
	
	/**
	 * 
	 * Injects the given Proposal into the world of this Injector and refreshes the data of the
	 * proposer and of any linked objects.
	 * 
	 * @param proposal to add to the world
	 * @param pl for any linked objects resulting from the proposal
	 * @throws ProposalException if the injected proposal does not conform to model rules
	 */
	public void inject(Proposal proposal, ProposalListener pl) throws ProposalException
	{
		try
		{
			// Clears the listener's accumulated objects so that the loop after the handler
			// reinterpolates only objects gathered for this proposal.
			pl.clearAccumulatedLinkedObjectsForReinterpolation();
			InjectorAssistant.clearEstimatedObjectDuration(proposal.getProposer());
			
			// hackCheck may return a different proposal; every later step uses the returned one.
			proposal = hackCheck(proposal);
			
			// Taken before the handler runs so updateWorldCaches receives both the old and the new
			// coordinate. A proposal without a proposer state counts as NOWHERE.
			Coordinate priorCoordinate = (proposal.getProposerState() != null)?
					proposal.getProposerState().coordinate() : Coordinate.NOWHERE;
			
			determineHandler(proposal).handleProposal(proposal, pl);
			
			Coordinate currentCoordinate = (proposal.getProposerState() != null)?
					proposal.getProposerState().coordinate() : Coordinate.NOWHERE;
			
			if (proposal.getProposerState() != null) proposal.getProposerState().revalidateFidelity();
			
			InjectorAssistant.reinterpolateObjectStateData(proposal.getProposer());
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			InjectorAssistant.updateWorldCaches(proposal.getProposer(), priorCoordinate, currentCoordinate);
			
			// Objects named by the proposal's links are refreshed first, then those the listener
			// gathered while the handler ran.
			for (Name linkedName : proposal.allLinks())
			{
				RRObject linkedObject = world.object(linkedName);
				InjectorAssistant.reinterpolateObjectStateData(linkedObject);
				InjectorAssistant.estimateObjectDuration(linkedObject);
			}
			
			for (RRObject linkedObject : pl.getAccumulatedLinkedObjectsForReinterpolation())
			{
				InjectorAssistant.reinterpolateObjectStateData(linkedObject);
				InjectorAssistant.estimateObjectDuration(linkedObject);
			}
		}
		catch (ProposalException.CascadableProposalException pe)
		{ pl.proposeRetryingMissingReference(proposal); }
		catch (DataException.TimelineDataException de)
		{
			proposal.getFactoids().forEach(f -> f.isError = true);
			
			throw new ProposalException(proposal, de.getMessage());
		}
		catch (DataException de)
		{
			proposal.getFactoids().forEach(f -> f.isError = true);
			
			throw new ProposalException(proposal, de.getMessage());
		}
		catch (ProposalException pe)
		{
			proposal.getFactoids().forEach(f -> f.isError = true);
			
			throw pe;
		}
		catch (Exception e)
		{
			// Every factoid is marked as an error. Only the first factoid's content is checked for
			// the ignored tags, and a match swallows the exception with the factoids still marked.
			// A proposal with no factoids throws NoSuchElementException from here.
			proposal.getFactoids().forEach(f -> f.isError = true);
			
			boolean ignore = false;
			String[] relationshipExceptionsToIgnore = new String[]
				{ "[Budget]", "[Belief]", "[Units]", "[Family]" };
			
			for (String e2ignore : relationshipExceptionsToIgnore)
			{
				if (proposal.getFactoids().iterator().next().content.contains(e2ignore))
				{ ignore = true; }
			}
			
			if (!ignore)
			{
				String message = "\"" + proposal.getFactoids().iterator().next().content + "\""
						+ " :: " + "(" + e.getClass().getName() + ")";
				
				if (e.getMessage() != null)
				{ message = e.getMessage() + " :: " + message; }
				
				System.out.println("[" + proposal.getProposer().name() + "] @ " + proposal.getProposalDate() + " " + message);
				
				// Prints at most three stack frames and stops at a frame from an Injector class.
				// Messages about a missing state print no frames.
				if (!message.contains("Can't get a state for"))
				{
					StackTraceElement[] st = e.getStackTrace();
					if (st.length > 0)
					{
						System.out.println("                 at " + st[0].toString() + " (" + e.getClass().getName() + ")");
						if (st.length > 1 && !st[1].getClassName().contains("Injector") && !st[0].getClassName().contains("Injector"))
						{
							System.out.println("                 at " + st[1].toString());
							if (st.length > 2 && !st[2].getClassName().contains("Injector"))
							{ System.out.println("                 at " + st[2].toString()); }
						}
					}
				}
				
				throw new ProposalException(proposal, message);
			}
		}
		finally
		{ InjectorAssistant.estimateObjectDuration(proposal.getProposer()); }
	}
	
	/**
	 * 
	 * Voids the given Void from the world, removing the referenced Factoid and the data derived from it
	 * from the object involved, and refreshing Fidelity afterwards.
	 * 
	 * @param o in the world of the Void
	 * @param v to remove from the world
	 * @param pl for any linked objects resulting from the void
	 * @throws ProposalException if the voiding proposal does not conform to model rules
	 */
	public void inject(RRObject o, org.cymetix.api.data.Void v, ProposalListener pl) throws ProposalException
	{
		// Exceptions in this method are printed and not rethrown. The finally block still
		// re-estimates the duration.
		try
		{
			if (v.isMetaData())
			{
				//voided subtypes need no handling here
				if (v.getFactoidSnippet().contains("subtype = ")) return;
				
				//voiding the object's own type removes the object from the world; other type changes are ignored
				if (v.getFactoidSnippet().contains("type = "))
				{
					// The object is removed from the Directory's current world, which need not be
					// this injector's world.
					if (v.getFactoidSnippet().contains(o.type().name()))
					{ Directory.getCurrentWorld().remove(o); }
					
					return;
				}
				
				//remove the voided alternate spelling from the object's name
				if (v.getFactoidSnippet().contains("altname = "))
				{
					// Takes the text after the key, so "altname = Foo " gives "Foo".
					String altname = v.getFactoidSnippet().substring(v.getFactoidSnippet().indexOf("altname = ") + "altname = ".length()).trim();
					
					o.name().removeOtherSpelling(altname);
					
					return;
				}
				
				//remove the voided display name from the object's name
				if (v.getFactoidSnippet().contains("displayname = "))
				{
					String displayname= v.getFactoidSnippet().substring(v.getFactoidSnippet().indexOf("displayname = ") + "displayname = ".length()).trim();
					
					o.name().removeOtherSpelling(displayname);
				}
				
				return;
			}
			
			//voiding an "X exists" factoid removes the events it produced
			if (v.getFactoidSnippet().contains("exists"))
			{
				InjectorAssistant.clearEstimatedObjectDuration(o);
				
				State s = o.stateOn(v.getFactoidDate());
				
				RetrievalKey key = new RetrievalKey(v);
				
				for (RREvent e : s.events())
				{ if (e.hasFactoid(key)) s.remove(e); }
				
				InjectorAssistant.estimateObjectDuration(o);
				
				return;
			}
			
			//voiding an "X does not exist" factoid
			if (v.getFactoidSnippet().contains("does not exist"))
			{
				InjectorAssistant.clearEstimatedObjectDuration(o);
				
				o.timeline().removeDoesNotExistOnDate(v.getFactoidToVoid());
				
				InjectorAssistant.estimateObjectDuration(o);
				
				return;
			}
			
			// The state on the factoid date. Its coordinate is captured before removal so the
			// caches can be updated with both positions.
			State s = o.stateOn(v.getFactoidDate());
			InjectorAssistant.clearEstimatedObjectDuration(o);
			
			Coordinate priorCoordinate = (s != null)? s.coordinate() : Coordinate.NOWHERE;
			
			ArrayList<Factoid> reinjectFactoids = new ArrayList<Factoid>(2);
			
			RetrievalKey key = new RetrievalKey(v);
			
			// Only the first aggregate holding the key is updated. An aggregate left fully
			// interpolated has no real data, so it is dropped from the state.
			for (Class<? extends Relationship> rclass : o.type().relationships())
			{
				AggregateRelationship r = s.getAggregateRelationship(rclass);
				
				if (r == null) continue;
				
				if (r.hasFactoid(key))
				{
					r.removeFactoid(key);
					if (r.fidelity() == Fidelity.FULLY_INTERPOLATED) s.remove((Relationship)r);
					
					clearAggregateData(s, r);
					
					break;
				}
			}
			
			// Only the first event carrying the key is removed.
			for (RREvent e : s.events())
			{
				if (!e.hasFactoid(key)) continue;
				
				s.remove(e);
				
				if (e instanceof RREvent.Creation)
				{
					// An earliest date on this state came from the voided creation, so it is
					// marked estimated and cleared. It is then re-derived from a creation in the
					// earliest state with real data, and a failure there is ignored.
					if (o.timeline().getEarliestDate() != null && o.timeline().getEarliestDate().equals(s.date()))
					{
						o.timeline().setEarliestDateEstimated(true);
						o.timeline().clearEarliestDateIfEstimated();
					}
					
					try {
						for (RREvent e2 : o.timeline().getEarliestStateWithRealData().events())
						{ if (e2 instanceof RREvent.Creation) {
							o.timeline().setEarliestDate(e2.getDate());
							o.timeline().setEarliestDateEstimated(false);
						}}
					} catch (Exception e1) {}
					
					//factoids that failed because of the voided creation may now be valid
					try {
						// Only factoids that are in error, not voided, and dated before this state
						// are retried.
						reinjectFactoids.addAll(
								world.factoidDatabase()
								.getByObject(v.getFactoidObject())
								.stream()
								.filter(f -> f.isError)
								.filter(f -> !f.isVoided)
								.filter(f -> f.date != null && f.date.before(s.date()))
								.toList() );
					} catch (Exception e1) {}
				} else if (e instanceof RREvent.Termination) {
					// This mirrors the creation case: the latest date is cleared and re-derived.
					// The retried factoids are those dated after this state.
					if (o.timeline().getLatestDate() != null && o.timeline().getLatestDate().equals(s.date()))
					{
						o.timeline().setLatestDateEstimated(true);
						o.timeline().clearLatestDateIfEstimated();
					}
					
					try {for (RREvent e2 : o.timeline().getLatestStateOfRealData().events())
					{ if (e2 instanceof RREvent.Termination) {
						o.timeline().setLatestDate(e2.getDate());
						o.timeline().setLatestDateEstimated(false);
					}}} catch (Exception e1) {}
					
					//factoids that failed because of the voided termination may now be valid
					try {reinjectFactoids.addAll(
							world.factoidDatabase()
							.getByObject(v.getFactoidObject())
							.stream()
							.filter(f -> f.isError)
							.filter(f -> !f.isVoided)
							.filter(f -> f.date != null && f.date.after(s.date()))
							.toList() );
					} catch (Exception e1) {}
				}
				
				break;
			}
			
			// Only the first plain relationship carrying the key is removed.
			for (Relationship r : s.relationships())
			{
				if (r.hasFactoid(key))
				{
					s.remove(r);
					
					break;
				}
			}
			
			//movement data spreads across the following states, so remove it from those as well
			if (v.getFactoidSnippet().contains("has movement"))
			{
				// The navigator advances before each read, and every following state up to the
				// final one loses the aggregate data carrying the key.
				StateTimelineNavigator navigator = o.timeline().navigator();
				navigator.advanceCurrentState();
				
				while (navigator.isNotBeyondFinalState())
				{
					State s1 = navigator.getCurrentState();
					
					for (Class<? extends Relationship> rclass : o.type().relationships())
					{
						AggregateRelationship r = s1.getAggregateRelationship(rclass);
						
						if (r == null) continue;
						
						if (r.hasFactoid(key))
						{
							r.removeFactoid(key);
							if (r.fidelity() == Fidelity.FULLY_INTERPOLATED) s1.remove((Relationship)r);
							
							clearAggregateData(s1, r);
							
							break;
						}
					}
					
					navigator.advanceCurrentState();
				}
			}
			
			Coordinate currentCoordinate = (s != null)? s.coordinate() : Coordinate.NOWHERE;
			
			if (s != null) s.revalidateFidelity();
			
			// Retries happen after fidelity is revalidated. Success clears the error flag and
			// failure keeps it. The current agent is used as proposer agent.
			reinjectFactoids.forEach(f -> {
				try {
					inject(new Proposal(o, f, Directory.getCurrentAgent()), pl);
					f.isError = false;
				} catch (ProposalException ex) {
					f.isError = true;
					ex.printStackTrace();
				} });
			
			InjectorAssistant.reinterpolateObjectStateData(o);
			InjectorAssistant.estimateObjectDuration(o);
			InjectorAssistant.updateWorldCaches(o, priorCoordinate, currentCoordinate);
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{
			InjectorAssistant.estimateObjectDuration(o);
		}
	}
	
	/**
	 * 
	 * Creates a new RRObject with the given data and adds it to the world of this Injector.
	 * 
	 * @param name of the new object
	 * @param type of the new object
	 * @return the created object
	 */
	public RRObject create(Name name, RRObjectType type)
	{
		RRObject o = new RRObject();
		o.name(name);
		o.type(type);
		
		world.add(o);
		
		return o;
	}
	
	private void clearAggregateData(State s, AggregateRelationship r)
	{
		// Only movement data needs extra cleanup when voided.
		if (r instanceof MovementData) MovementHandler.handleVoid((MovementData)r);
	}
	
	//for 2009 and 2010 proposals at or after the proposer's latest date, location factoids are redirected
	//to the proposer's state on its latest date
	private Proposal hackCheck(Proposal p) throws ProposalException
	{
		if (p.getProposalDate().getYear() == 2010 || p.getProposalDate().getYear() == 2009)
		{
			if (p.getProposer().timeline().getLatestDate() == null) return p;
			if (p.getProposalDate().before(p.getProposer().timeline().getLatestDate())) return p;
			
			// Only the first factoid decides the redirect and is carried into the rebuilt
			// proposal.
			Factoid f = p.getFactoids().iterator().next();
			if (!f.content.startsWith("[Location]") && !f.content.startsWith("[Territory] has location ")) return p;
			
			State s = p.getProposer().stateOn(p.getProposer().timeline().getLatestDate());
			
			return new Proposal(s, f, p.getAgent());
		}
		
		return p;
	}
	
	/**
	 * An event or relationship class with no registered handler leaves handler null, which ends in
	 * the "No handler" exception below.
	 */
	private ProposalHandler determineHandler(Proposal proposal) throws ProposalException
	{
		ProposalHandler handler = null;
		
		try
		{
			if (proposal.isDoesNotExist())
			{ handler = HandlerCache.getDoesNotExistHandler(); }
			else if (proposal.isEventProposal())
			{
				Class<? extends RREvent> eclass = proposal.eventClass();
				Optional<ProposalHandler> h = HandlerCache.getEventHandler(eclass);
				
				if (h.isPresent()) return h.get();
			}
			else if ((proposal.dataName() == null || proposal.dataName().isEmpty())
					&& (proposal.dataVerb() == Proposal.Verb.IS || proposal.dataVerb() == Proposal.Verb.HAS
					|| proposal.dataVerb() == Proposal.Verb.HAVE || proposal.dataVerb() == Proposal.Verb.ARE) )
			{ handler = HandlerCache.getIsHandler(); }
			else
			{
				Class<? extends Relationship> rclass = proposal.getRelationshipClass();
				Optional<ProposalHandler> h = HandlerCache.getDataHandler(rclass);
				
				if (h.isPresent()) return h.get();
			} 
		}
		catch (InstantiationException | IllegalAccessException | NullPointerException ex)
		{
			// The NullPointerException is caught here too. With neither class known, the failure
			// is reported as a missing handler.
			if (proposal.eventClass() == null
					&& proposal.getRelationshipClass() == null)
			{ throw new ProposalException("No handler class could be found for " + proposal.getFirstFactoid().toString()); }
			
			ex.printStackTrace();
			
			if (proposal.eventClass() != null)
				throw new ProposalException("Unable to create a handler of class " +
						proposal.eventClass().getSimpleName());
			else if (proposal.getRelationshipClass() != null)
				throw new ProposalException("Unable to create a relationship handler of class " +
						proposal.getRelationshipClass().getSimpleName());
		}
		
		if (handler == null) throw new ProposalException("No handler class could be found for " + proposal.getFirstFactoid().toString());
		
		return handler;
	}
	
}
