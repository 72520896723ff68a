package org.cymetix.api.relationship;

import org.cymetix.api.data.Name;

/**
 * A checked exception, so every caller of object(), getObject() or getOther() must handle or
 * declare it.
 */
public class UnresolvedLinkException extends IllegalAccessException
{
	/**
	 * Never left null by these constructors: it falls back to Name.UNKNOWN when no name is given.
	 */
	public Name unresolvedName;
	
	/**
	 * Creates a new instance of <code>UnresolvedLinkException</code> with a default message.
	 */
	public UnresolvedLinkException()
	{
		super("Could not resolve a relationship link.");
		unresolvedName = Name.UNKNOWN;
	}

	/**
	 * Constructs an instance of <code>UnresolvedLinkException</code> with the specified detail message.
	 *
	 * @param msg the detail message.
	 */
	public UnresolvedLinkException(String msg)
	{
		super(msg);
		unresolvedName = Name.UNKNOWN;
	}
	
	/**
	 * Constructs an instance of <code>UnresolvedLinkException</code> with a message naming the unresolved link.
	 *
	 * @param name name of the unresolved link based upon one or more relationships that were queried unexpectedly
	 */
	public UnresolvedLinkException(Name name)
	{
		super("Could not resolve a relationship link to [" + name + "].");
		unresolvedName = name;
	}

	/**
	 * Constructs an instance of <code>UnresolvedLinkException</code> with the specified detail message.
	 * @param name name of the unresolved link based upon one or more relationships that were queried unexpectedly
	 * @param msg the other detail.
	 */
	public UnresolvedLinkException(Name name, String msg)
	{
		super(msg);
		unresolvedName = name;
	}
}
