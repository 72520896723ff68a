package org.cymetix.api.world;

import java.util.ArrayList;

import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;

/**
 * Associates a proposed name and type with one or more import record IDs
 */
public class NameTypePair
{
	public Name proposedName = null;
	public RRObjectType proposedType = null;
	public RRObjectSubType proposedSubType = null;

	/**
	 * The ids collection will have multiple elements if it contains two consecutive
	 * records that will ultimately describe the same object.
	 */
	public ArrayList<Long> ids = new ArrayList<Long>(1);
	
	/**
	 * Every constructor seeds ids with exactly one id, so ids is never empty.
	 */
	public NameTypePair(long id, Name proposedName, RRObjectType proposedType)
	{	
		ids.add(id);
		this.proposedName = proposedName;
		this.proposedType = proposedType;
	}
	
	/**
	 * The three-argument form leaves proposedSubType null.
	 */
	public NameTypePair(long id, Name proposedName, RRObjectType proposedType, RRObjectSubType proposedSubType)
	{	
		ids.add(id);
		this.proposedName = proposedName;
		this.proposedType = proposedType;
		this.proposedSubType = proposedSubType;
	}
	
	/**
	 * Appends in call order without checking for duplicates.
	 */
	public void addID(long id)
	{
		ids.add(id);
	}
}
