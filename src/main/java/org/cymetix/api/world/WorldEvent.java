/*
 * Defines the events handed to world listeners: a base event carrying a text message and an
 * optional RRObject, plus nested subclasses for loading, world switching and identification, list
 * updates, clearing, submission status changes, loading progress, injections and their failures.
 * Most subclasses fix their message in the constructor by assigning the inherited protected field,
 * and the base toString prints that message, prefixed by the object in brackets when one is set.
 * The progress, injection and exception subclasses override toString and build their text from
 * their own extra fields. The events are plain mutable holders, and nothing in this file
 * dispatches them.
 */
package org.cymetix.api.world;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;

public class WorldEvent
{
   public WorldEvent()
   {
   }
   
   public WorldEvent(String message)
   {
      this.message = message;
   }
   
   public WorldEvent(RRObject o)
   {
      setObject(o);
   }
   
   /**
    * Starts as the empty string, which the subclass toString methods test with length(). Subclass
    * constructors assign this field directly rather than calling setMessage.
    */
   protected String message = "";
   public String getMessage()
   {
      return message;
   }
   public void setMessage(String message) 
   {
      this.message = message;
   }
   
   /**
    * Example: with an object that prints as X and the message "World is loaded.", this returns
    * "[X] World is loaded."; with no object it returns the message alone.
    */
   @Override public String toString()
   {
      if (object != null)
      {
         return "[" + object + "] " + message;
      }
      else
      {
         return message;
      }
   }

   protected RRObject object = null;
   public RRObject getObject()
   {
      return object;
   }
   /**
    * The RRObject constructor calls this method, and making it final stops a subclass override
    * from running before that subclass's own fields are initialised.
    */
   public final void setObject(RRObject object)
   {
      this.object = object;
   }
   
   public static class WorldLoadedEvent extends WorldEvent
   {
      public WorldLoadedEvent()
      {
         message = "World is loaded.";
      }
   }
   
   public static class WorldSubmissionChangeEvent extends WorldEvent
   {
      public WorldSubmissionChangeEvent(Submission submission)
      {
         message = "A submission has changed status.";
         this.submission = submission;
      }

      private Submission submission;
      public Submission getSubmission()
      {
         return submission;
      }
      /**
       * Reads the world from the stored submission on every call rather than keeping a separate
       * reference.
       */
      public World getWorld()
      {
         return submission.getWorld();
      }
   }
   
   public static class WorldSwitchEvent extends WorldEvent
   {
      public WorldSwitchEvent(World prior, World current)
      {
          // The text is built from the two worlds' toString values at construction time, so later
          // changes to either world do not show in the message.
          message = "The current world has been switched from [" 
                  + prior + "] to [" + current + "]."; 
         
          this.prior = prior;
         this.current = current;
      }

      private World prior;
      public World getPrior()
      {
         return prior;
      }
      
      private World current;
      public World getCurrent()
      {
         return current;
      }
   }
   
   public static class WorldIdentifiedEvent extends WorldEvent
   {
      public WorldIdentifiedEvent(World w)
      {
         message = "A new world has been identified [" + w + "].";
         
         this.w = w;
      }
      
      private World w;
      public World getWorld()
      {
         return w;
      }
   }

   public static class WorldListEvent extends WorldEvent
   {
      public WorldListEvent()
      {
         message = "The list of available worlds has been updated.";
      }
   }
   
   public static class WorldClearEvent extends WorldEvent
   {
      public WorldClearEvent()
      {
         message = "World has been cleared.";
      }
   }
   
   /**
    * The three stage shares add up to 100. setPercentComplete with a Stage maps a progress figure
    * within one stage onto that overall scale.
    */
   public static class WorldProgressEvent extends WorldEvent
   {
      // Share of the overall progress given to each loading stage
      public static final float PERCENT_TAKEN_BY_FACTOID_DB = 5.0f;
      public static final float PERCENT_TAKEN_BY_OBJECTS = 20.0f;
      public static final float PERCENT_TAKEN_BY_LINKAGES = 75.0f;

      
      public WorldProgressEvent(float percentComplete)
      {
         this.percentComplete = percentComplete;
         // Multiplies by 100 and truncates toward zero, so 0.257 reads as " 25% complete.".
         message = " " + (int)(percentComplete*100f) + "% complete.";
      }
      
      public enum Stage {FACTOID_DB, OBJECT, LINKAGES}
      
      private float percentComplete = 0.0f;
      public float getPercentComplete()
      {
         return percentComplete;
      }
      /**
       * Stores the argument without any stage weighting and returns this, so the call can be
       * chained.
       */
      public WorldEvent setPercentComplete(float percentComplete)
      {
         this.percentComplete = percentComplete;
         message = "Current progress is " + (int)(percentComplete*100f) + "% complete.";
         return this;
      }
      
      public WorldEvent setPercentComplete(float percentComplete, Stage stage)
      {
         // Adds the shares of all earlier stages to this stage's share scaled by percentComplete.
         // For example, 0.5 in OBJECT gives 0.5*20 + 5 = 15, and 1.0 in LINKAGES gives 75 + 20 + 5
         // = 100.
         float f;
         switch(stage)
         {
            case FACTOID_DB:
               f = percentComplete * PERCENT_TAKEN_BY_FACTOID_DB;
               break;
            case OBJECT:
               f = percentComplete * PERCENT_TAKEN_BY_OBJECTS 
                     + PERCENT_TAKEN_BY_FACTOID_DB;
               break;
            case LINKAGES:
               f = percentComplete * PERCENT_TAKEN_BY_LINKAGES 
                     + PERCENT_TAKEN_BY_OBJECTS + PERCENT_TAKEN_BY_FACTOID_DB;
               break;
            default:
               f = percentComplete;
               break;
         }
         
         // Stores the weighted figure, such as 15 in the example above, while the message below is
         // still computed from the unweighted argument.
         this.percentComplete = f;
         
         
         String s;
         switch (stage)
         {
            case FACTOID_DB:
               s = " in factoid stage";
               break;
            case OBJECT:
               s = " in object creation stage";
               break;
            case LINKAGES:
               s = " in object linkage stage";
               break;
            default:
               s = "";
         }
         
         final String stagetext = s; 
         
         // With 0.5 in OBJECT this reads "Current progress is 50% complete in object creation
         // stage.".
         message = "Current progress is " + (int)(percentComplete*100f) 
                    + "% complete" + stagetext + ".";
         
         return this;
      }
      
      /**
       * Returns the message alone, without the object prefix that the base toString adds.
       */
      @Override public String toString()
      {
         return message; 
      }
      
   }
   
   /**
    * Reports an item injected into the world. The item is held as a plain Object, set by the typed
    * constructors or by setItem, alongside the inherited object and message.
    */
   public static class WorldInjectionEvent extends WorldEvent
   {
      public WorldInjectionEvent()
      {
      }
      
      public WorldInjectionEvent(Factoid f)
      {
         itemInjected = f;
      }
      
      public WorldInjectionEvent(Proposal p)
      {
         itemInjected = p;
      }
      
      public WorldInjectionEvent(org.cymetix.api.data.Void v)
      {
         itemInjected = v;
      }
      
      public WorldInjectionEvent(RRObject o)
      {
         object = o;
      }
      
      public WorldInjectionEvent(RRObject o, String message)
      {
         this.object = o;
         this.message = message;
      }
      
      public WorldInjectionEvent(RRObject o, Factoid f)
      {
         object = o;
         itemInjected = f;
      }
      
      public WorldInjectionEvent(RRObject o, Proposal p)
      {
         object = o;
         itemInjected = p;
      }
      
      public WorldInjectionEvent(RRObject o, org.cymetix.api.data.Void v)
      {
         object = o;
         itemInjected = v;
      }
      
      public WorldInjectionEvent(Citation c)
      {
         itemInjected = c;
      }
      
      
      protected Object itemInjected = null;
      public Object getItem()
      {
         return itemInjected;
      }
      public void setItem(Object itemInjected)
      {
         this.itemInjected = itemInjected;
      }
      
      @Override public String toString()
      {
         String s = "";
         if (object != null)
         {
            s += "[" + object + "] ";
         }
         if (itemInjected != null)
         {
            s += "Injection :: " + itemInjected.toString() + " ";
         }
         // Calls length() on the message, so the message must be non-null here.
         if (message.length() > 0)
         {
            s += message;
         }
         
         return s;
      }
      
   }

   /**
    * Reports a failed injection. The exception is kept alongside the item, and toString formats
    * the text according to the item's runtime type.
    */
   public static class WorldInjectionExceptionEvent extends WorldInjectionEvent
   {
      public WorldInjectionExceptionEvent(Exception e)
      {
         exception = e;
         
         // A ProposalException carries its proposal, which is stored as the item so that toString
         // takes the Proposal branch. Any other exception leaves the item null.
         if (e instanceof ProposalException)
         {
            this.setItem(((ProposalException)e).getProposal());
         }
      }

      public WorldInjectionExceptionEvent(Factoid f, Exception e)
      {
         super(f);
         exception = e;
      }
      
      public WorldInjectionExceptionEvent(Proposal p, Exception e)
      {
         super(p);
         exception = e;
      }

      public WorldInjectionExceptionEvent(Citation c, Exception e)
      {
         super(c);
         exception = e;
      }

      public WorldInjectionExceptionEvent(org.cymetix.api.data.Void v, Exception e)
      {
         super(v);
         exception = e;
      }

      private Exception exception = null;
      public Exception getException() {return exception;}

      @Override public String toString()
      {
         // With no item, the text is just the exception's message.
         if (itemInjected == null)
         {
            return exception.getMessage();
         }
         else if (itemInjected instanceof Proposal)
         {
            Proposal p= (Proposal)itemInjected;
            // Produces text of the form "[proposer name] for proposal date :: exception message".
            return "[" + p.getProposer().name() + "] for " + p.getProposalDate() + " :: " + exception.getMessage();
         }
         else if (itemInjected instanceof Factoid)
         {
            Factoid f= (Factoid)itemInjected;
            return "[" + f.object + "] @ " + f.date + " :: " + exception.getMessage();
         }
         else
         {
            // Citations, Void items and anything else set through setItem end up here, with the
            // exception message first.
            return exception.getMessage() + " :: " + itemInjected.toString();
         }
      }
   }

   /**
    * Because this class extends WorldLoadedEvent, the implicit super constructor first sets the
    * message to "World is loaded.".
    */
   public static class WorldLoadedExceptionEvent extends WorldLoadedEvent
   {
      /**
       * Keeps the inherited "World is loaded." message, so toString gives "World is loaded. :: "
       * followed by the exception's message.
       */
      public WorldLoadedExceptionEvent(Exception e)
      {
         exception = e;
      }

      public WorldLoadedExceptionEvent(String message, Exception e)
      {
         this.message = message;
         exception = e;
      }
      
      private Exception exception = null;
      public Exception getException() {return exception;}

      @Override public String toString()
      {
         // This branch is reached only when a null or empty message was supplied through the
         // two-argument constructor or setMessage.
         if (message == null || message.length() <= 0)
         {
            return exception.getMessage();
         }
         else
         {
            return message + " :: " + exception.getMessage();
         }
      }
   }
}
