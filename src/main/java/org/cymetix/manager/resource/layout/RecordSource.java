package org.cymetix.manager.resource.layout;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.util.Pair;

public interface RecordSource<T> {
   // The raw object that generated these records
   T source();
   // List of string-based properties extracted from the record source
   // This may be an empty list if the raw source is not possible to convert to that form
   List<Pair<String, String>> toProperties();

   /**
    * Wraps an object that has no string form, so it always yields an immutable empty property
    * list.
    */
   class RRObjectSource implements RecordSource<RRObject> {

      private final RRObject o ;

      public RRObjectSource(RRObject o) {
         this.o = o ;
      }

      public RRObject source() {
         return this.o ;
      }

      public List<Pair<String, String>> toProperties() {
         return List.of();
      }
   }

   // A record source which knows how to present itself in tabular form
   class TabularSource implements RecordSource {

      private Object o;
      private long count = 0 ;
      private Getter getter = null ;

      /**
       * Hook used only when no getter was supplied or the count is not positive. The defaults here
       * produce an empty list.
       */
      protected int getItemCount() {
         // Override in a concrete class!
         return 0;
      }

      protected Pair<String, String> getItem(int i) {
         // Override in a concrete class!
         return null;
      }

      public interface Getter {
         Pair<String, String> get(int i);
      }

      public TabularSource(Object o) {
         this.o = o ;
      }

      public TabularSource(Object o, long count, Getter getter) {
         this.o = o ;
         this.count = count ;
         this.getter = getter ;
      }

      public Object source() {
         return o ;
      }

      /**
       * The getter and count take precedence. Entries are added as returned, so a null pair from
       * either path ends up in the list.
       */
      public List<Pair<String, String>> toProperties() {
         var results = new ArrayList<Pair<String,String>>() ;
         if ( getter == null || count <= 0 ) {
            for ( int i = 0 ; i < this.getItemCount() ; i++ ) {
               results.add( this.getItem(i) );
            }
         } else {
            for ( int i = 0 ; i < count ; i++ ) {
               results.add( this.getter.get(i) );
            }
         }
         return results ;
      }
   }

}
