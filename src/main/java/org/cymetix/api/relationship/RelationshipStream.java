package org.cymetix.api.relationship;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;

/**
 * Helps manage collections of Relationship objects
 */
public class RelationshipStream implements Iterable<Relationship>
{
	/**
	 * Kept by reference, not copied, so changes to the caller's list show through this stream.
	 */
	private final List<Relationship> relationships;
	private final RRObject me;

	/**
	 * Manages a collection of immutable relationships
	 * 
	 * @param relationships list of relationships
	 * @param me object whose relationships are stored in this stream
	 */
	public RelationshipStream(List<Relationship> relationships, RRObject me)
	{
		this.relationships = relationships;
		this.me = me;
	}

	// Filters
	private Class<? extends Relationship> relationshipClassFilter = null;
	/**
	 * Filters live on the stream itself. Each byX call returns this, so filters add up, stay in
	 * place for later calls, and are shared by every iterator made from this stream.
	 */
	private Class<? extends Annotation> annotationFilter = null;
	private RRObject objectFilter = null;
	private RRObjectType objectTypeFilter = null;
	private boolean skipUnresolved = false;
	private World resolver = null;

	/**
	 * Helps select relationships by only giving you those relationships
	 * that have a matching derived class type of the provided relationship class.
	 * 
	 * @param rclass relationship class (also known as 'type')
	 * @return this stream with filter applied
	 */
	public RelationshipStream byType(Class<? extends Relationship> rclass)
	{
		relationshipClassFilter = rclass;
		return this;
	}

	/**
	 * Keeps only relationships in which getObject(otype) returns an object. If that side is
	 * unresolved, the relationship is skipped.
	 */
	public RelationshipStream byType(RRObjectType otype)
	{
		objectTypeFilter = otype;
		return this;
	}
	
	/**
	 * Helps select relationships by only giving you those relationships
	 * that have an associated annotation class.
	 * 
	 * @param annotationFilter annotation class (e.g., RelationshipLink.Icon.class) 
	 * @return this stream with filter applied
	 */
	public RelationshipStream byAnnotation(Class<? extends Annotation> annotationFilter)
	{
		this.annotationFilter = annotationFilter;
		return this;
	}
	
	/**
	 * On its own, the relationship must mention o by name. Combined with byAnnotation, every
	 * annotated link must also name o.
	 */
	public RelationshipStream byObject(RRObject o)
	{
		objectFilter = o;
		return this;
	}
	
	/**
	 * Unresolved relationships are resolved against the given world while filtering, so the links
	 * inside the stream's relationships change as a side effect. With a null world, every
	 * unresolved relationship is dropped.
	 */
	public RelationshipStream skipUnresolved(World resolver)
	{
		skipUnresolved = true;
		this.resolver = resolver;
		return this;
	}
	
	private boolean isPassedByFilters(Relationship r)
	{
		// This first part is a big back up in case relationship links get confused as to what state they're in....
		// But, if the necessary world object is not provided, then we have to bail.
		if(skipUnresolved && !r.isResolved())
		{
			if(resolver == null) return false;

			// Both links are tried, because the relationship passes only when it reports itself
			// resolved afterwards.
			r.getRelationshipLink1().resolve(resolver);
			r.getRelationshipLink2().resolve(resolver);
			if(!r.isResolved()) return false;
		}
		
		// If we are filtering by relationship class and our relationship doesn't match, then fail
		if(relationshipClassFilter != null)
		{
			// Exact class match: subclasses of rclass do not pass.
			if(r.getClass() != relationshipClassFilter)
			{
				return false;
			}
		}
		
		/*
		 * If we are filtering by annotation class, then first verify the annotation exists. If
		 * that's true, then also ensure that if a valid object filter is provided, each link
		 * with that annotation points to the filtered object.
		 */
		if(annotationFilter != null)
		{
			// The annotation may sit on the relationship class or on either link class. Any one of
			// the three is enough to pass this check.
			boolean c_hasAnnotation = r.getClass().isAnnotationPresent(annotationFilter);
			boolean l1_hasAnnotation = r.getRelationshipLink1() != null && r.getRelationshipLink1().getClass().isAnnotationPresent(annotationFilter);
			boolean l2_hasAnnotation = r.getRelationshipLink2() != null && r.getRelationshipLink2().getClass().isAnnotationPresent(annotationFilter);
			
			if(!c_hasAnnotation && !l1_hasAnnotation && !l2_hasAnnotation)
			{
				return false;				
			}
			
			if(objectFilter != null)
			{
				// If link1 has annotation and it's name is not equal to object filter name, then fail
				if(l1_hasAnnotation)
				{
					if(!objectFilter.name().equals(r.getName1()))
					{
						return false;
					}				
				}
				
				// If link2 has annotation and it's name is not equal to object filter name, then fail
				if(l2_hasAnnotation)
				{
					if(!objectFilter.name().equals(r.getName2()))
					{
						return false;
					}
				}
			}
		}

		// If we are filtering by absolute object and the relationship doesn't have that object, then fail
		if(objectFilter != null)
		{
			if(!r.hasName(objectFilter.name()))
			{
				return false;
			}
		}

		if(objectTypeFilter != null)
		{
			try
			{
				// The unresolved case is caught below and counts as a failure, the same as a null
				// object.
				if(r.getObject(objectTypeFilter) != null)
				{
					return true;
				}
			}
			catch(UnresolvedLinkException ule) { }
			return false;
		}
		
		return true;
	}

	/**
	 * Iterates through the relationships in the stream that pass the
	 * applied filters.
	 */
	private class RelationshipStreamIterator implements Iterator<Relationship>, Iterable<Relationship>
	{
		/**
		 * Index of the next candidate. hasNext() moves it forward past items that fail the
		 * filters.
		 */
		private int nextPointer = 0;

		@Override
		public boolean hasNext()
		{
			if(relationships == null || relationships.isEmpty())
			{
				return false;
			}
			if(nextPointer >= relationships.size())
			{
				return false;
			}
			// Stops on a passing item without consuming it, so calling hasNext() again returns the
			// same answer.
			while(nextPointer < relationships.size())
			{
				if(isPassedByFilters(relationships.get(nextPointer)))
				{
					return true;
				}
				nextPointer++;
			}
			return false;
		}

		@Override
		public Relationship next()
		{
			if(relationships == null || relationships.isEmpty())
			{
				return null;
			}
			
			// Returns the item under the pointer without re-checking the filters, except at index
			// 0. Callers must call hasNext() before each next() to get only filtered items.
			Relationship r = relationships.get(nextPointer);
			
			/*
			 * Have to make sure the first r returned here is already filter-passed,
			 * otherwise we won't get any valid relationships when the user directly
			 * declares a relationship stream iterator and starts interrogating it.
			 */
			if(nextPointer == 0 && !isPassedByFilters(r))
			{
				return null;
			}

			nextPointer++;
			return r;
		}

		@Override
		public Iterator<Relationship> iterator()
		{
			return this;
		}
	}

	/**
	 * Iterates through non-null and valid relationships in the stream,
	 * based on collection requirements.
	 */
	private class ObjectStreamIterator implements Iterator<RRObject>, Iterable<RRObject>
	{
		/**
		 * Uses its own relationship iterator, so each objects() call starts from the beginning.
		 */
		private RelationshipStreamIterator i = new RelationshipStreamIterator();

		@Override
		public boolean hasNext()
		{
			// Skips relationships whose other side is unresolved, so next() has an object to return.
			while(i.hasNext())
			{
				if(relationships.get(i.nextPointer).isOtherResolved(me.name()))
				{
					return true;
				}
				i.nextPointer++;
			}
			return false;
		}

		@Override
		public RRObject next()
		{
			Relationship r = i.next();

			// Ensure we track down the next relationship that matters to us,
			// then report it to caller. Notably, since collection requirements
			// say the relationship must be between me and some other RRObject,
			// we skip any relationships with Unknowns.
			while(r == null || !(r.isOtherResolved(me.name())))
			{
				if(i.hasNext())
				{
					r = i.next();
				}
				else
				{
					return null;
				}
			}

			try
			{
				return r.getOther(me);
			}
			catch(UnresolvedLinkException ule) {}
			return null;
		}

		@Override
		public Iterator<RRObject> iterator()
		{
			return this;
		}
	}

	/**
	 * Determines if this stream holds a particular relationship
	 * @param r relationship to test
	 * @return true if relationship is in stream; false otherwise
	 */
	public boolean contains(Relationship r)
	{
		// Membership in the raw list, ignoring all filters.
		return relationships == null ? false : relationships.contains(r);
	}
	
	/**
	 * Has at least one relationship in the collection
	 * 
	 * @return true if the collection has at least one relationship object
	 */
	public boolean hasRelationship()
	{
		// Applies the filters, including any resolution side effects of skipUnresolved.
		return new RelationshipStreamIterator().hasNext();
	}

	/**
	 * Determines if the collection has no relationships or not.
	 * 
	 * @return true if the collection has no relationships; false if the collection has least one relationship
	 */
	public boolean isEmpty()
	{
		return !new RelationshipStreamIterator().hasNext();
	}

	/**
	 * Gets the first relationship in the collection. Useful when you know
	 * for sure that you only have one relationship and don't want the
	 * extra complexity of getting an iterator to walk the collection.
	 * 
	 * @return first relationship in the collection, or null if there are no relationships in it
	 */
	public Relationship singleRelationship()
	{
		if(relationships == null)
		{
			return null;
		}
		
		for(Relationship r : relationships)
		{
			if(isPassedByFilters(r))
			{
				return r;
			}
		}
		return null;
	}

	/**
	 * Gets the first relationship's object of the filtered type in the collection. Useful when you know
	 * for sure that you only have one relationship and don't want the
	 * extra complexity of getting an iterator to walk the collection.
	 * 
	 * @return first relationship's object in the collection, or null if there are no relationships in it
	 */
	public RRObject singleObject() throws UnresolvedLinkException
	{
		if(relationships == null)
		{
			return null;
		}

		Relationship r = singleRelationship();
		if(r == null)
		{
			return null;
		}

		// Uses the type filter set by byType(RRObjectType), not the side opposite me.
		return r.getObject(objectTypeFilter);
	}
	
	/**
	 * Gets an iterator to walk through the collection of relationships
	 * 
	 * @return new Iterator instance
	 */
	public Iterator<Relationship> iterator()
	{
		return new RelationshipStreamIterator();
	}

	/**
	 * Gets an iterator to walk through the collection of relationships
	 * 
	 * @return new Iterator instance
	 */
	public Iterator<Relationship> relationships()
	{
		return new RelationshipStreamIterator();
	}

	/**
	 * First evaluates all filters and returns a list of all
	 * filter-passed relationships. If no filter-passed relationships
	 * then the return list will be empty.
	 * 
	 * @return list of all filter-passed relationships
	 */
	public List<Relationship> relationshipList()
	{
		if(relationships == null)
		{
			return Collections.emptyList();
		}
		ArrayList<Relationship> list = new ArrayList<>();
		for(Relationship r : new RelationshipStreamIterator())
		{
			list.add(r);
		}
		return list;
	}

	/**
	 * First evaluates all filters and returns a list of all
	 * objects related through the filter-passed relationships. If no filter-passed relationships
	 * then the return list will be empty.
	 * 
	 * @return list of all objects related through filter-passed relationships
	 */
	public List<RRObject> objectList() throws UnresolvedLinkException
	{
		if(relationships == null)
		{
			return Collections.emptyList();
		}
		ArrayList<RRObject> list = new ArrayList<>();
		// Throws on the first relationship whose wanted side is unresolved; nothing is returned
		// for the objects already collected.
		for(Relationship r : new RelationshipStreamIterator())
		{
			if(objectTypeFilter == null)
			{
				// With no type filter, the object returned is the side that is not me.
				list.add(r.getOther(me));
			}
			else
			{
				list.add(r.getObject(objectTypeFilter));				
			}
		}
		return list;
	}

	/**
	 * Gets an iterator to walk through the collection of related objects
	 * 
	 * @return Iterator to walk through the collection of related objects
	 */
	public Iterable<RRObject> objects()
	{
		return new ObjectStreamIterator();
	}
}
