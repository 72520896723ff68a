package org.cymetix.kernal.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalForInterpolation;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.engine.handler.MetaDataHandler;
import org.cymetix.kernal.engine.tools.BackgroundInjectionQueue;

/**
 * Writes, stores and injects factoids for one world. As a ProposalListener it collects
 * possibilities, retries and linked objects in lists that callers read through the getters and
 * must empty with the clear methods.
 */
public class WorldEngine
	implements ProposalListener
{

	/**
	 * Constructor with parameters
	 * @param world
	 */
	public WorldEngine(World world)
	{
		this.world = world;
		injector = new Injector(world);
	}

	/**
	 * Do not allow other agents to propose while this agent is proposing,
	 * or else things could break
	 */
	public synchronized void propose(Proposal proposal)
		throws ProposalException
	{
		try {

                   // WorldConstructor switches both policies off during construction and back on
                   // afterwards.
                   if(isPolicyToSave) {

			// Write-forward, even for nothing ones
			for (Factoid f : proposal.getFactoids()) {
				world.persistence().myFactoidsXMLFile().writeFactoid(f);
			}
                    }

                   if(isPolicyToAdd) {
			//Add all factoids in the proposal to the world's factoid database
			for (Factoid f : proposal.getFactoids()) {
				world.factoidDatabase().add(f);
			}
                    }

                        // Injection here runs whatever the policies are.
                        injector.inject(proposal,this);

		}
		catch (ProposalException ex) {
                    // The exception event is fired before the rethrow. The success event below is
                    // fired only when nothing was thrown.
                    fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(proposal, ex));
			// Rethrow the exception that was caught
			throw ex;
		}
		catch (IOException ex) {
                    fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(proposal, ex));
			// A failed write is reported as a ProposalException, so callers handle a single
			// exception type.
			throw new ProposalException(proposal,"Could not save the proposed factoid.");
		}
		fireWorldEvent(new WorldEvent.WorldInjectionEvent(proposal.getProposer(),proposal));
	}

        /**
         * Voluntary synchronization required.
         *
         * Special version of this method for injecting proposals that
         * occur during interpolation. It includes the object that was
         * being interpolated while the proposal arose.
         */

	public synchronized void propose(RRObject object, Factoid factoid, Agent agent)
		throws ProposalException
	{
		try {

                        if(isPolicyToSave) {

                            // Write-forward, even for nothing ones and voids
                            world.persistence().myFactoidsXMLFile().writeFactoid(factoid);

                        }
                        // With isPolicyToAdd off, this overload neither adds nor injects, yet
                        // still fires the injection event.
                        if(isPolicyToAdd) {

                            world.factoidDatabase().add(factoid);

                            // Returning here also skips the injection event at the end.
                            if(factoid.isVoided) {
                                // we can just stop here if this is a voided factoid
                                // since we do not need to create proposals for
                                // anything
                                // we DO want to write it to disk, which is why
                                // do this after save and NOT before the save
                                return;
                            }
                            else if(factoid.isMetaData()) {
                                // a metadata factoid is a special case and is handled
                                // outside of the normal injection process
                                MetaDataHandler.handle(object, factoid, world);
                            }
                             else {
                                // Send the base-layer injection process only
                                // if this is not metadata

                                injector.inject(new Proposal(object,factoid, agent),this);

                            }
                        }

		}
		catch (ProposalException ex) {
                    fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(factoid, ex));
			// Rethrow the exception that was caught
			throw ex;
		}
		catch (IOException ex) {
                    fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(factoid, ex));
			throw new ProposalException("Could not save the proposed factoid.");
		}
		fireWorldEvent(new WorldEvent.WorldInjectionEvent(object,factoid));
	}



        /**
         * Voluntary synchronization required.
         * Injects a batch of factoids for one object; failures of single
         * factoids are reported as world events and do not stop the batch.
         */
	public synchronized void propose(RRObject object, Iterable<Factoid> factoids, Agent agent)
	{
                // Counts metadata and injected factoids only; voided and failing ones are left
                // out. Example: 5 factoids with 1 voided and 1 failing give "Injected 3 factoids."
                int count=0;
                for(Factoid factoid : factoids) {
		try {

                        // A failed write skips the add and the injection of that factoid.
                        if(isPolicyToSave) {

                            // Write-forward, even for nothing ones and voids
                            world.persistence().myFactoidsXMLFile().writeFactoid(factoid);

                        }
                        if(isPolicyToAdd) {

                            world.factoidDatabase().add(factoid);
                        }

                            // Unlike the single-factoid overload, void handling and injection here
                            // do not depend on isPolicyToAdd.
                            if(factoid.isVoided) {
                                // nothing to inject for a voided factoid
                                continue;
                            }
                            else if(factoid.isMetaData()) {
                                // a metadata factoid is a special case and is handled
                                // outside of the normal injection process
                                MetaDataHandler.handle(object, factoid, world);
                            }
                             else {
                                // Send the base-layer injection process only
                                // if this is not metadata

                                injector.inject(new Proposal(object,factoid, agent),this);

                        }
                        count++;
		}
		catch (ProposalException ex) {
                    // Only ProposalException and IOException are caught per factoid. Any other
                    // exception ends the batch without the count event.
                    fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(factoid, ex));
		}
		catch (IOException ex) {
                    fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(factoid, ex));
		}
		} // END FOR LOOP
                // fire a world event indicating how many factoids were injected
		fireWorldEvent(new WorldEvent.WorldInjectionEvent(object, "Injected "+count+" factoids."));

        }







        /**
         * voluntary synchronization required
         */
    public synchronized void propose(RRObject object, org.cymetix.api.data.Void factoidVoid, Agent agent)
            throws ProposalException {

        try {
            // A void with no linked target finds one by object name, factoid date and content
            // checksum. If none matches, the target stays null and the void itself is recorded.
            if(factoidVoid.getFactoidToVoid() == null) {
                factoidVoid.setFactoidToVoid(world.factoidDatabase().getByObjectByContentChecksum(object.name(), factoidVoid.getFactoidDate(), factoidVoid.getFactoidToVoidChecksum()));
            }
            else if( ! factoidVoid.getFactoidToVoid().isVoided ) {
                factoidVoid.setFactoidToVoid(factoidVoid.getFactoidToVoid());
            }
            if(isPolicyToSave) {

                // A user factoid is removed from the file and the database outright instead of
                // recording the void. Other targets keep their entry, and the void is stored
                // beside them.
                if(factoidVoid.getFactoidToVoid() != null
                    && factoidVoid.getFactoidToVoid().isUser()) {
                    world.persistence().myFactoidsXMLFile().deleteFactoid(factoidVoid.getFactoidToVoid());
                } else {
                    world.persistence().myFactoidsXMLFile().writeVoid(factoidVoid);
                }
            }
            if(isPolicyToAdd) {
                if(factoidVoid.getFactoidToVoid() != null
                        && factoidVoid.getFactoidToVoid().isUser()) {
                    world.factoidDatabase().remove(factoidVoid.getFactoidToVoid());
                } else {
                    world.factoidDatabase().add(factoidVoid);
                }
            }

            // we can do this regardless of save or add policies
            if(factoidVoid.getFactoidToVoid() != null) {
                // Marked after the isUser checks above, and even with both policies off.
                factoidVoid.getFactoidToVoid().isVoided = true;
            }

            // A ProposalException from injection is not caught here, so it propagates without an
            // exception event.
            injector.inject(object, factoidVoid,this);

            fireWorldEvent(new WorldEvent.WorldInjectionEvent(factoidVoid));

        }
        catch (IOException ex) {
            fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(factoidVoid, ex));
            throw new ProposalException("Could not save the proposed factoid void.");
        } catch (FactoidDatabase.FactoidDatabaseException ex) {
            fireWorldEvent(new WorldEvent.WorldInjectionExceptionEvent(factoidVoid, ex));
            throw new ProposalException("Could not access the factoid database to find the target factoid of the proposed void.");
        }

	}


        /**
         * via the injector, create a new object and inject object
         * creation proposals, then return the newly created object.
         */
        public RRObject create(Name name, RRObjectType type) {
            return injector.create(name, type);
       }


        public void propose(ProposalForInterpolation proposal, Agent agent) {
            // Interpolation proposals are queued for background injection rather than injected on
            // the caller's thread, and this method takes no lock.
            BackgroundInjectionQueue.add(proposal);
        }


        /**
         * The list of proposals proposed by the proposal listener
         */
        private ArrayList<Proposal> proposedPossibilities = new ArrayList<Proposal>();
        private ArrayList<Proposal> proposedRetries = new ArrayList<Proposal>();
        private ArrayList<RRObject> objectsLinked = new ArrayList<RRObject>(10);


	/**
	 * Empty implementation
	 * @throws ProposalException
	 */
	public void proposeAlternateStateStream()
		throws ProposalException
	{
	}

	/**
	 * Store the possibilities with the proposal listener so that we can
	 * iterate through them later
	 * Post-condition: every proposal will be added to the list of
	 * possibility proposals
	 * @param  proposals iterable type of proposals that we want to iterate over
	 * @throws ProposalException
	 */
    @Override
	public void proposePossibilities(Iterable<Proposal> proposals)
		throws ProposalException
	{
		for (Proposal p : proposals)
		{
			// Entries are appended as given, with no null check or deduplication.
			proposedPossibilities.add(p);
		}
	}


	/**
	 * Store the possibility with the proposal listener so that we can
	 * iterate through it later
	 * Post-condition: a non-null proposal will be added to the list of
	 * possibility proposals
	 *
	 * @param  proposal proposal to be added to the list
	 * @throws ProposalException
	 */
    @Override
	public void proposePossibility(Proposal proposal)
		throws ProposalException
	{
			// Put the proposal into the list of possibility proposals
                if(proposal == null) return;
				proposedPossibilities.add(proposal);

	}


    @Override
	public void proposeRetryingMissingReference(Proposal proposal)
    	throws ProposalException {

		// mark the proposal as being cascaded
    	if(proposal == null) return;

        // The proposal object itself is changed before it is stored.
        proposal.setCascaded(true);

		// store the proposal
		proposedRetries.add(proposal);

    }


    @Override
    public void markLinkedObjectForReinterpolation(RRObject linkedObject) {
        if(linkedObject == null) return;
        // The same object may be added more than once.
        objectsLinked.add(linkedObject);
   }


	@Override
	public List<Proposal> getAccumulatedPossibilityProposals() {
		// Collections.unmodifiableList returns a live view: it changes with later adds and becomes
		// empty after a clear, so copy it before clearing.
		return Collections.unmodifiableList(proposedPossibilities);
	}

	@Override
	public List<Proposal> getAccumulatedRetryProposals() {
		return Collections.unmodifiableList(proposedRetries);
	}


	@Override
	public List<RRObject> getAccumulatedLinkedObjectsForReinterpolation() {
		return Collections.unmodifiableList(objectsLinked);
	}

    @Override
    public void clearAccumulatedPossibilityProposals() {
        proposedPossibilities.clear();
	}

    @Override
    public void clearAccumulatedRetryProposals() {
        proposedRetries.clear();
	}

    @Override
    public void clearAccumulatedLinkedObjectsForReinterpolation() {
        objectsLinked.clear();
	}


        /**
         * As a ProposalListener, notifies the world instance about the
         * state of the proposal process
         */
       private synchronized void fireWorldEvent(WorldEvent e) {
           // Synchronized on the engine, the same monitor the propose methods hold, so calls from
           // inside them re-enter without blocking.
           world.fireEvent(e);
       }

//*~~~~~~~~~~ ATTRIBUTES ~~~~~~~~~~*//

    private World world;
    public World world() { return world; }

    private WorldEngine world(World newWorld) {
        world = newWorld;
        return this;
    }


    private Injector injector;

    boolean isPolicyToSave = true;

    public boolean isPolicyToSave() {
        return isPolicyToSave;
    }

    /**
     * Not synchronized, so a propose already past its policy check finishes with the old value.
     */
    public void setPolicyToSave(boolean policy) {
        isPolicyToSave = policy;
    }

    boolean isPolicyToAdd = true;

    public boolean isPolicyToAdd() {
        return isPolicyToAdd;
    }

    public void setPolicyToAdd(boolean policy) {
        isPolicyToAdd = policy;
    }

}
