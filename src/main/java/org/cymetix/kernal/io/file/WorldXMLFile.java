/*
 * Base class for XML factoid files bound to a world. read() streams the file's factoids into the
 * world engine with the save policy off and the add policy on. Listeners send citations, subtypes
 * and type links to the world, and each void is proposed at once or deferred. After the file is
 * read, proposals the engine kept for retry are run again, and then the deferred voids are
 * proposed. Helpers count factoids exactly or estimate them, and repair the file.
 */
package org.cymetix.kernal.io.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent.WorldInjectionExceptionEvent;
import org.cymetix.kernal.engine.WorldEngine;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.operation.XMLFactoidReader;
import org.cymetix.kernal.io.operation.XMLFactoidRepair;
import org.cymetix.kernal.io.operation.XMLFactoidRepair.XMLFactoidFileNeedsRepairException;

public abstract class WorldXMLFile
{
    protected final World world;
    protected Source source;
    
    public WorldXMLFile(World world, Source source)
    {
        this.world = world;
        this.source = source;
    }
    
    public final Source getSource()
    {
        return this.source;
    }

    /**
     * Gives an exact count by reading the whole file into a block, which is costlier than the
     * size-based estimate below.
     */
    public long getFactoidCount()
    throws IOException
    {
        XMLFactoidReader reader = new XMLFactoidReader(source);
        return reader.readFactoidsAsBlock().getFactoidCount();
    }
    
    /*
     * Rough estimate derived from the file size.
     */
    public long getFactoidEstimatedCount()
    throws IOException
    {
        // For example, a 12,000-byte file gives 12000 / 1000 = 12, and 12 * 5 = 60. The division
        // is done first, so a file under 1,000 bytes gives 0.
        long avgFactoidLength = 1000;
        long factor = 5;
        return (source.toFile().length() / avgFactoidLength) * factor; 
    }
    
    /**
     * A file needing repair throws XMLFactoidFileNeedsRepairException out of readFactoid; repair()
     * addresses that case. Voids found during the read are collected for a last pass after the
     * retries.
     */
    public synchronized void read()
    throws IOException, XMLFactoidFileNeedsRepairException
    {
        WorldEngine engine = world.engine();
        
        // Saving stays off for the whole read and adding is on; saving is switched back on even
        // when an exception escapes the read.
        engine.setPolicyToSave(false);
        engine.setPolicyToAdd(true);
        try {

        ArrayList<org.cymetix.api.data.Void> accumulatedFactoidVoids = new ArrayList<>();

        try (XMLFactoidReader reader = new XMLFactoidReader(source))
        {
            reader.addCitationReadListener(cite -> world.citationDatabase().add(cite));

            // A void for an object that doesn't exist yet is kept and proposed in the final pass.
            reader.addVoidReadListener(voidEntry -> {
                try {
                    RRObject object = world.object(voidEntry.getFactoidObject());
                    if (object != null) {
                        engine.propose(object, voidEntry, world.userAgent());
                    } else {
                        accumulatedFactoidVoids.add(voidEntry);
                    }
                } catch (Exception ex) {
                    // A void that fails here is also deferred, so it gets one more attempt in the
                    // final pass.
                    accumulatedFactoidVoids.add(voidEntry);
                    world.fireEvent(new WorldInjectionExceptionEvent(voidEntry, ex));
                }
            });

            reader.addSubTypeReadListener(ost -> world.addOrMergeSubType(ost));
            reader.addTypeLinkReadListener(link -> world.addLink(link));

            while (reader.hasMoreFactoids())
            {
                Optional<Factoid> optionalFactoid;

                optionalFactoid = reader.readFactoid();

                try
                {
                    // A factoid is skipped when it is absent or has no object or reference
                    // spelling.
                    if (optionalFactoid.isPresent() && optionalFactoid.get().object != null &&
                            optionalFactoid.get().object.getReferenceSpelling() != null)
                    {
                        RRObject object = world.object(optionalFactoid.get().object);

                        if (object == null)
                        {
                            // An unknown object is created with a type looked up from this single
                            // factoid.
                            object = engine.create(optionalFactoid.get().object, 
                                    RRObjectType.lookupFromFactoidList(
                                            Arrays.asList(optionalFactoid.get())));
                        }

                        engine.propose(object, optionalFactoid.get(),
                                            world.userAgent());
                    }
                }
                catch (DataException ex)
                {
                    world.fireEvent(new WorldInjectionExceptionEvent(ex));
                }
                catch (ProposalException ex)
                {
                    world.fireEvent(new WorldInjectionExceptionEvent(ex));
                }
                catch (Exception ex)
                {
                    world.fireEvent(new WorldInjectionExceptionEvent(ex));
                    System.out.println("[" + optionalFactoid.get().object + 
                            "] Exception during processing of object :: " + ex.getMessage());
                }
            }
        }
        
        
        // Retry the proposals the engine deferred during the read
        
        ArrayList<Proposal> retries = new ArrayList<>(engine.getAccumulatedRetryProposals());
        // The retries are copied before the engine's list is cleared, so the loop keeps them.
        engine.clearAccumulatedRetryProposals();
        // Retries run with the add policy off. It is switched back on before the deferred voids
        // are proposed.
        engine.setPolicyToAdd(false);
        
        for (Proposal p : retries)
        {
            try
            {
                engine.propose(p);
                // After a successful retry, the error flag on each of its factoids is cleared.
                p.getFactoids().forEach(factoid -> factoid.isError = false);
            }
            catch (DataException ex)
            {
                world.fireEvent(new WorldInjectionExceptionEvent(ex));
            }
            catch (ProposalException ex)
            {
                world.fireEvent(new WorldInjectionExceptionEvent(ex));
            }
            catch (Exception ex)
            {
                world.fireEvent(new WorldInjectionExceptionEvent(ex));
                System.out.println("[" + p.getProposer().name() + 
                        "] Exception during processing of object :: " + ex.getMessage());
            }
        }

        engine.setPolicyToAdd(true);
        
        // A void whose object still does not exist is dropped without an event.
        for (org.cymetix.api.data.Void voidEntry : accumulatedFactoidVoids)
        {
            try
            {
                RRObject object = world.object(voidEntry.getFactoidObject());
                if (object != null) {
                    engine.propose(object, voidEntry, world.userAgent());
                }
            } catch(Exception ex)
            {
                ex.printStackTrace();
                world.fireEvent(new WorldInjectionExceptionEvent(voidEntry, ex));
            }
        }
        
        } finally {
        // Saving is switched back on whether the read completes or throws, but the add policy is
        // left in its current state.
        engine.setPolicyToSave(true);
        }
    }
    
    public void repair()
    {
        // Delegates to XMLFactoidRepair for this file's source.
        XMLFactoidRepair.repair(getSource());
    }
    
    @Override
    public String toString()
    {
        return getSource().toString();
    }
}
