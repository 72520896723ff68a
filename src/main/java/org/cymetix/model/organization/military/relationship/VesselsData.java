/*
 * Holds aggregate counts of surface vessels and submarines for one organization, each starting at
 * 1. The constructor links the record to the organization, and getObject resolves that link back.
 * Every clone variant copies the two counts into a new record for the same object, and
 * getCountOfObjects reports their sum.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

public class VesselsData extends Vessels implements AggregateRelationship {

    private long surfacevessels = 1;	       
    private long submarines = 1;
    public static final int SHIP = 0;
    public static final int SUBMARINE = 1;
        
    public VesselsData(RRObject organization) {
        link(new Vessels.Vessel().object(organization));
    }
    
    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("surface vessels")
    @MetaDataAnnotations.EditFirst
    @MetaDataAnnotations.WhenToUse("")
    public long surfacevessels() {
        return surfacevessels;
    }
    
    public void surfacevessels(long vessels) {
        // Accepts counts from 0 up to 99,999,999; anything outside that range is rejected.
        if (vessels < 0 || vessels >= 100000000) throw new IllegalArgumentException("Invalid soldiers value: " + vessels);
        this.surfacevessels = vessels;
    }

    @MetaDataAnnotations.ModelData
    @MetaDataAnnotations.Units("submarines")
    @MetaDataAnnotations.WhenToUse("")
    public long submarines() {
        return submarines;
    }

    public void submarines(long vessels) {
        // Uses the same 0 to 99,999,999 range as the surface-vessel setter.
        if (vessels < 0 || vessels >= 100000000) throw new IllegalArgumentException("Invalid mounted units value: " + vessels);
        this.submarines = vessels;
    }

    @Override
    public VesselsData clone() {
        return cloneShallow();
    }

    @Override
    public VesselsData cloneShallow() {
        // Builds a fresh record linked to the same object and copies both counts; there is no
        // other state to copy.
        VesselsData d = new VesselsData(getObject());
        d.surfacevessels = surfacevessels;
        d.submarines = submarines;
        return d;
    }

    @Override
    public VesselsData cloneDeep() {
        return cloneShallow();
    }

    @Override
    public RRObject getObject() {
        try {
            return getObject1();
        } catch (UnresolvedLinkException ex) {
            // An unresolved link is printed and then reported as a NullPointerException.
            ex.printStackTrace();
            throw new NullPointerException();
        }
    }

    @Override
    public long getCountOfObjects() {
        return surfacevessels + submarines;
    }

    public static int getTypeForString(String s) {
        // Matching ignores case, and any other string maps to SHIP. A null string throws
        // NullPointerException.
        if (s.equalsIgnoreCase("Submarine")) return SUBMARINE;
        return SHIP;
    }    
    

    @Override
    public AggregateRelationship clone_2() {
        return clone();
    }
}
