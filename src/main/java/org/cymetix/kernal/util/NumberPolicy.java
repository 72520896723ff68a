/*
 * Holds one named float setting that is stored in a Preferences node. It has a default and a
 * min–max range. The value is read from prefs lazily on the first policy() call, each change is
 * written back, and a Swing formatted text field can be bound to it. The two-argument constructor
 * leaves the default, min and max at 0.
 */
package org.cymetix.kernal.util;

import java.text.NumberFormat;
import java.util.prefs.Preferences;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Describes a numerical range with a name and a default value, with the
 * current value kept in prefs.
 */
public class NumberPolicy
{
   private final Preferences prefs;
   private String name = null;
   private float policy = 0f;
   /**
    * Stays false until the first read or write, so the first policy() call loads from prefs.
    */
   private boolean isInitialized = false;
   private float defaultPolicy = 0f;
   private float maxPolicy = 0f;
   private float minPolicy = 0f;

   public NumberPolicy(String name, Preferences prefs)
   {
      this.name = name;
      this.prefs = prefs;
   }

   public NumberPolicy(String name, float defaultPolicy, float minPolicy, float maxPolicy, Preferences prefs)
   {
      this.name = name;
      this.defaultPolicy = defaultPolicy;
      policy = defaultPolicy;
      this.minPolicy = minPolicy;
      this.maxPolicy = maxPolicy;
      this.prefs = prefs;
   }

   public float policy()
   {
      if (!isInitialized)
      {
         try
         {
            // Preferences.getFloat returns the default when the key is missing or does not parse
            // as a float; other failures are caught and also give the default.
            policy = prefs.getFloat(name, defaultPolicy);
         }
         catch (Exception e)
         {
            policy = defaultPolicy;
         }
      }

      isInitialized = true;

      return policy;
   }

   /** You can only set the policy this way. */
   public void setPolicy(float newPolicy)
   {
      // The shortcut only applies once a value has been loaded or set, so the first call always
      // writes to prefs.
      if (isInitialized && policy == newPolicy)
      {
         return;
      }

      policy = newPolicy;

      try
      {
        // Write failures are ignored; the new value is still kept in memory.
        prefs.putFloat(name, policy);
      }
      catch (Exception e)
      {}

      isInitialized = true;
   }

   public void connectPolicyToFormattedTextField(JFormattedTextField jftf)
   {
      assert jftf != null;

      NumberFormat format = NumberFormat.getInstance();
      NumberFormatter formatter = new NumberFormatter(format);
      formatter.setValueClass(Float.class);
      // With the two-argument constructor, min and max are both 0, which limits valid input to 0.
      formatter.setMinimum(minPolicy);
      formatter.setMaximum(maxPolicy);
      // Invalid text may be typed, and the value is committed as soon as the text parses within
      // range, so the listener below fires on each valid edit.
      formatter.setAllowsInvalid(true);
      formatter.setCommitsOnValidEdit(true);
      jftf.setFormatterFactory(new DefaultFormatterFactory(formatter));
      jftf.setValue(policy());

      // Each committed value is passed to setPolicy and so is persisted right away.
      jftf.addPropertyChangeListener("value", e -> {
         setPolicy(((Float) jftf.getValue()));
      });
   }
}
