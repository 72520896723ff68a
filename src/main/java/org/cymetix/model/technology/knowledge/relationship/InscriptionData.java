package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.model.world.structure.relationship.Structure;

/**
 * The data point of the Inscription factoid aggregate relationship, bound to a specific object through a Structure.Of link.
 * 
 * Please see Inscription.java for more details on inscription factoid aggregate relationships.  
 * 
 */
public class InscriptionData extends Inscription implements AggregateRelationship
{

    /**
     * Constructor called by instantiation of a data subclass. For use with factoids and the factoid function.
     * 
     * @param object The object that will contain this data.
     */
    public InscriptionData(RRObject object)
    {
        // The data is bound to its object through a new Structure.Of link. That link becomes
        // relationship link 1, which the clone methods and getObject rely on.
        super();
        link(new Structure.Of().object(object));
    }

    /**
     * Constructor called by on clone. Can call clone with this link.
     * 
     * @param rel The Structure.Of
     */
    protected InscriptionData(Structure.Of rel)
    {
        // The given link is reused, not copied, so a clone points at the same Structure.Of as its
        // source.
        super();
        link(rel);
    }

	private String text;
	
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("The text of the inscription in plain text, Leiden text, or (preferred) EpiDoc text.")
	public String text() { return text; }
	public InscriptionData text(String t) { text = t; return this; }

	
    @Override
    public InscriptionData clone() 
    {
        // A plain clone is the same as a shallow clone.
        return cloneShallow();
    }



    @Override
    public InscriptionData cloneShallow() 
    {
    	// The cast holds because both constructors make link 1 a Structure.Of.
    	InscriptionData d = new InscriptionData((Structure.Of) this.getRelationshipLink1());
        d.text = text;
        	// TODO: Clone the database identifiers.
        return d;
    }



    @Override
    public InscriptionData cloneDeep() 
    {
    	// The deep clone builds the same result as the shallow one: it shares the link and copies
    	// the text reference.
    	InscriptionData d = new InscriptionData((Structure.Of) this.getRelationshipLink1());
    	
    	d.text = text;
    	
    	// TODO: Clone the database identifiers.
    	return d;
    }



    @Override
    public RRObject getObject() {
    	try
    	{
    		// An unresolved link is printed and rethrown as an unchecked NullPointerException, so
    		// callers never see UnresolvedLinkException from here.
    		return getObject1();
    	} 
    	catch (UnresolvedLinkException ex) 
    	{
    		ex.printStackTrace();
    		throw new NullPointerException();
    	}
    }

    @Override
    public long getCountOfObjects() { return 0; }

    
    /**
     * Returns a clone typed as an AggregateRelationship.
     */
    @Override
    public AggregateRelationship clone_2() { return clone(); }

    
}
