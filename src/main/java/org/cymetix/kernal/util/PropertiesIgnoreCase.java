/*
 * Adds case-insensitive key lookups to Properties. Each lookup first tries an exact match, then
 * scans every stored key in turn.
 */
package org.cymetix.kernal.util;

import java.util.Map;
import java.util.Properties;

/**
 * Just add a couple capabilities
 */
public class PropertiesIgnoreCase extends Properties
{
   private static final long serialVersionUID = 7511088737858527084L;

   public boolean containsKeyIgnoreCase(String keyToTest)
   {
      for (Object key : keySet())
      {
         // A null keyToTest never matches, since equalsIgnoreCase returns false for null.
         if (key.toString().equalsIgnoreCase(keyToTest))
         {
            return true;
         }
      }

      return false;
   }

   public String getPropertyIgnoreCase(String key)
   {
      return getPropertyIgnoreCase(key, null);
   }

   public String getPropertyIgnoreCase(String key, String defaultV)
   {
      // The exact lookup also checks the default properties; the scan below only covers this
      // table's own entries.
      String value = getProperty(key);
      if (value != null) return value;

      // If several keys differ only by case, the first one met in the hashtable's iteration order
      // wins.
      for (Map.Entry<Object, Object> entry : entrySet())
      {
         if (key.toString().equalsIgnoreCase(entry.getKey().toString()))
         {
            return entry.getValue().toString();
         }
      }

      return defaultV;
   }
}
