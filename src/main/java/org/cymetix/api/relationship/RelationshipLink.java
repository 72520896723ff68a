package org.cymetix.api.relationship;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.kernal.engine.handler.relativeposition.RelativePositionHandler;

/**
 * Defines and manages a link/reference to an absolute object. Provides various
 * association-related methods.
 */
@RelationshipLink.AllowedObjects({})
public abstract class RelationshipLink implements Serializable
{
	// Non-static inner classes, so each Link belongs to the RelationshipLink that created it.
	private abstract class Link implements Serializable
	{
		public Link() {}
		public abstract Name name();
	}
	
	private class UnresolvedLink extends Link implements Serializable
	{
		private final Name objectname;

		public UnresolvedLink(Name objectname)
		{
			this.objectname = objectname;
		}

		public Name name()
		{
			return objectname;
		}
	}
	
	// Holds the object itself, so name() reports the object's current name rather than a name
	// copied when the link was resolved.
	private class ResolvedLink extends Link implements Serializable
	{
		private final RRObject object;

		public ResolvedLink(RRObject object)
		{
			this.object = object;
		}

		public Name name()
		{
			return object.name();
		}
	}

	/*
	 * If not set, link is null. If an unresolved link, link is an UnresolvedLink. Once/if
	 * resolved, link replaces UnresolvedLink with ResolvedLink.
	 */
	private Link link;
	
	/**
	 * Builds an empty link.
	 */
	public RelationshipLink() {}

	/**
	 * Determines if this link is pointing to a real object or not.
	 * @return true if the link is resolved to an object; false otherwise
	 */
	public boolean isResolved()
	{
		// A null link and an unresolved link both report false.
		return link instanceof ResolvedLink;
	}

	/**
	 * Defines an unresolved link using only a name (and no linked-to object data).
	 * @param name name of the object this link is pointing to
	 * @return this object (enables method chaining)
	 */
	public RelationshipLink name(Name name)
	{
		// Replaces any earlier link, including a resolved one, so the object reference is dropped.
		link = new UnresolvedLink(name);
		return this;
	}
	
	/**
	 * Gets the name of the object this link is pointing to.
	 * @return name of the object this link is pointing to
	 */
	public Name name()
	{
		// The link must be set first: a link built with the no-argument constructor has no name to
		// delegate to.
		return link.name();
	}
	
	/**
	 * Defines a resolved link to a particular object.
	 * @param object object this link is pointing to
	 * @return this object (enables method chaining)
	 */
	public RelationshipLink object(RRObject object)
	{
		// Calling name(Name) later turns this back into an unresolved link.
		link = new ResolvedLink(object);
		return this;
	}
	
	/**
	 * Gets the object this link is pointing to.
	 * @return object this link is pointing to
	 * @throws UnresolvedLinkException if this this link is not resolved, then there
	 * is no object that it is point towards. However, if you need the name of what
	 * this object is supposed to point towards, see the name() method.
	 */
	public RRObject object() throws UnresolvedLinkException
	{
		if(link instanceof ResolvedLink)
		{
			return ((ResolvedLink)link).object;
		}
		// The exception carries the unresolved name, so callers can still report what the link was
		// meant to reach.
		throw new UnresolvedLinkException(link.name());
	}
	
	/**
	 * If this link is unresolved, attempt to resolve it by referencing the
	 * provided world.
	 * @param world related world of the linked object 
	 */
	public void resolve(World world)
	{
		// Already-resolved and unset links are left as they are. A name the world does not know
		// leaves the link unresolved, so callers must check isResolved() afterwards.
		if(link instanceof UnresolvedLink)
		{
			RRObject o = world.object(link.name());
			if(o != null)
			{
				link = new ResolvedLink(o);
			}
		}
	}
	
	// Uses name(), so the link must be set before it is printed.
	@Override
	public String toString() { return "Link to [" + name() + "]"; }
	
	/**
	 * Used to specify which objects are allowed to be related within this subclass of
	 * RelationshipLink.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	@Inherited
	public static @interface AllowedObjects { Class<?extends RRObjectType>[] value(); }

	/**
	 * Used to specify that objects can only relate to objects of the same type
	 * within this subclass of RelationshipLink.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface AllowLinksBetweenSameType {}

	/**
	 * Marks the link as the parent side of its relationship.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Parent {}

	/**
	 * Marks the link as the element side of its relationship.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Element {}

	/**
	 * Indicates to the editor that the relationship type name of the relationship owning
	 * this link should be present in front of the object's name when the object represented
	 * by this link is rendered in the chooser list.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface DisplayRelationshipAsRelationshipName {}

	/**
	 * Indicates to the editor that the link name should be present in front of the object's
	 * name when the object represented by this link is rendered in the chooser list.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface DisplayRelationshipAsLinkName {}

	/**
	 * Indicates to the editor that the value object relationship name should be present
	 * in front of the object's name when the object represented by this link is rendered
	 * in the chooser list.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface DisplayRelationshipAsVORName {}

	/**
	 * Provide the editor a string to show for this relationship, which overrides the
	 * actual relationship name.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface DisplayAs { String value(); }

	/**
	 * Associates a relationship with the events that may have created or terminated it.
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface AssociatedWith { Class<? extends RREvent>[] created(); Class<? extends RREvent>[] terminated(); }

	/**
	 * Allows a link to specify the type of icon associated with this relationship
	 */
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Icon { String value(); }
	
	/**
	 * Indicates that the relationship indicated in the annotation and the relationship
	 * target object that this relationship link references should always have the same
	 * relative position.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface CoLocated
	{
		/**
		 * Handler class that keeps the two sides at the same relative position.
		 */
		Class<? extends RelativePositionHandler> value();
	}

	/**
	 * Saves only the name of the linked object during serialization.
	 * @param out object data output stream to write to
	 * @throws IOException if the object fails to serialize 
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only the name is written, never the object, so a deserialized link is always unresolved
		// and needs resolve(world) before object() can succeed.
		out.writeObject(new UnresolvedLink(link.name()));
	}
	
	/**
	 * Assumes serialized link is unresolved and restores the internal link
	 * variable as an unresolved link.
	 * @param in object data input stream to read from
	 * @throws IOException if the object fails to deserialize 
	 * @throws ClassNotFoundException if the object fails to deserialize 
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Must mirror writeObject: the stream holds exactly one UnresolvedLink and no default
		// field data.
		link = (UnresolvedLink)in.readObject();
	}
}
