/*
 * Walks an Iterable of RRObjects and yields only those that a filter accepts, using a one-object
 * lookahead. The filters are inner classes that share the enclosing instance's source iterator and
 * nextObject field. Each findNextObject call advances the source to the next match and stores it,
 * or stores null when the source runs out. init primes the first match, hasNext checks for a
 * stored object, and next hands that object over before fetching the following one.
 */
package org.cymetix.api.world;

import java.util.Iterator;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;

@Deprecated public class WorldIterator
   implements Iterator
{
   private RRObject nextObject = null;
   private Filter filter = null;
   private Iterator<RRObject> i;

   protected WorldIterator(Iterable<RRObject> i, Filter filter)
   {
      init(i, filter);
   }

   protected WorldIterator(Iterable<RRObject> i, CalendarDate date)
   {
      init(i, new DateFilter(date));
   }

   protected WorldIterator(Iterable<RRObject> i, RRObjectType type)
   {
      init(i, new TypeFilter(type));
   }
   
   protected WorldIterator(Iterable<RRObject> i, String partialName)
   {
      init(i, new PartialNameFilter(partialName));
   }
   
   private void init(Iterable<RRObject> i, Filter filter)
   {
      this.i = i.iterator();
      this.filter = filter;
      // Primes the lookahead; without this call hasNext would report false before the first call
      // to next.
      this.filter.findNextObject();
   }
   
   @Override
   public boolean hasNext()
   {
      return nextObject != null;
   }

   @Override
   public RRObject next()
   {
      RRObject o = nextObject;
      // Fetches the following match before returning, so the source iterator has already moved
      // past the object being returned.
      filter.findNextObject();
      return o;
   }

   @Override
   public void remove()
   throws UnsupportedOperationException, IllegalStateException
   {
      throw new UnsupportedOperationException();
   }

   @Deprecated public interface Filter
   {
      void findNextObject();
   }

   @Deprecated public class DateFilter
      implements Filter
   {
      private CalendarDate date = null;

      public DateFilter(CalendarDate date)
      {
         this.date = date;
      }

      @Override
      public void findNextObject()
      {
         // Consumes source objects until one matches; objects that do not match are skipped and
         // never revisited.
         while (i.hasNext())
         {
            RRObject o = i.next();
            if (o.existsOn(date))
            {
               nextObject = o;
               return;
            }
         }
         nextObject = null;
      }
   }

   @Deprecated public class TypeFilter
      implements Filter
   {
      private RRObjectType type = null;

      public TypeFilter(RRObjectType type)
      {
         this.type = type;
      }

      @Override
      public void findNextObject()
      {
         while (i.hasNext())
         {
            RRObject o = i.next();
            // Compares types by identity, not by equals().
            if (o.type() == type)
            {
               nextObject = o;
               return;
            }
         }
         nextObject = null;
      }
   }

   @Deprecated public class PartialNameFilter
      implements Filter
   {
      String partialName;

      public PartialNameFilter(String partialName)
      {
         this.partialName = partialName;
      }

      @Override
      public void findNextObject()
      {
         while (i.hasNext())
         {
            RRObject o = i.next();
            // Matching is delegated to the name's equalsWithinTolerance with the arguments shown;
            // no other normalisation happens here.
            if (o.name().equalsWithinTolerance(partialName, true, 1))
            {
               nextObject = o;
               return;
            }
         }
         nextObject = null;
      }
   }

}
