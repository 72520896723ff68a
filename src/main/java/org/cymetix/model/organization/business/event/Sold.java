/*
 * Builds sale events fluently. of creates the event and puts the sold object in the first slot; by
 * and to then fill the second slot with the seller or buyer, but only while the event is unlocked.
 */
package org.cymetix.model.organization.business.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("An object is sold.")
@MetaDataAnnotations.WhenToUse("Use when the object is definitely known and maybe the buyer or seller are known.")
public class Sold extends RREvent
{
    /**
     * Static factory and the only way shown here to set the first object slot; the returned event
     * can then be passed to by or to.
     */
    public static Sold of(RRObject structure)
    {
        Sold e = new Sold();
        e.setObject1(structure);
        return e;
    }
    
    /**
     * The MaxUsage annotation limits this preposition to one use per event.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization initiating the sale is known")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Sold by(RRObject nationGovernmentArmyOrPerson)
    {
        // A locked event refuses changes with IllegalArgumentException, so by and to must be
        // called before whatever locks the event.
        if (isLocked())
        {
            throw new IllegalArgumentException();
        }
        
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization making the purchase is known")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Sold to(RRObject nationGovernmentArmyOrPerson)
    {
        if (isLocked())
        {
            throw new IllegalArgumentException();
        }
        
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }
}
