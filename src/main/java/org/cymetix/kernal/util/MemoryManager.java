/*
 * Sorts the JVM heap into four pressure levels, from NORMAL up to EMERGENCY, using the Runtime
 * max, committed and free figures. Callers ask for a plain reading or for a full check. The full
 * check may force a garbage collection, at most once every 30 seconds, to tell whether a near-full
 * heap can still be reclaimed. It then logs the result and hands it to the registered listeners. A
 * separate out-of-memory path pushes EMERGENCY to every listener under the class lock. An atomic
 * flag stops that path from being entered twice at once.
 */
package org.cymetix.kernal.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This is how I am currently figuring out memory stuff
 */
public class MemoryManager
{
   private static final Logger log = Logger.getLogger(MemoryManager.class.getName());
   /**
    * Headroom is the share of max heap not yet used. With a 4 GB max and 3 GB used, headroom is
    * exactly 0.25, which is not above this value, so the result is CAUTION. With 3.7 GB used,
    * headroom is 0.075, which gives CRITICAL.
    */
   private static final double NORMAL_HEADROOM_THRESHOLD = 0.25;
   private static final double CAUTION_HEADROOM_THRESHOLD = 0.10;
   private static final double EMERGENCY_PRE_GC_USED_FRACTION = 0.90;
   private static final double EMERGENCY_POST_GC_USED_FRACTION = 0.85;
   private static final double EMERGENCY_POOR_RECLAIM_FRACTION = 0.03;
   /**
    * The poor-reclaim floor is the larger of this value and 3% of max heap. With a 4 GB max, 3% is
    * 122.88 MB, so the floor is 128 MB. With an 8 GB max, the floor is 245.76 MB.
    */
   private static final long EMERGENCY_POOR_RECLAIM_MIN_BYTES = 128L * 1024L * 1024L;
   private static final long EMERGENCY_GC_CHECK_INTERVAL_MS = 30_000L;
   /**
    * Starts at 0, so the first high-pressure check always runs a GC.
    */
   private static volatile long lastEmergencyGcCheckMillis = 0L;
   /**
    * Written by determineSituation and read only when an EMERGENCY result is logged.
    */
   private static volatile String lastEmergencyGcDetails = "";
   private static final AtomicBoolean handlingOutOfMemory = new AtomicBoolean(false);

   /**
    * Here "free" means max minus used, so it counts heap the JVM has not committed yet. It is not
    * the same as Runtime.freeMemory.
    */
   public static String situationAtText()
   {
      Runtime runtime = Runtime.getRuntime();
      long totalPossibleMemory = runtime.maxMemory();
      long currentHeapMemory = runtime.totalMemory();
      long allocatedMemory = runtime.totalMemory() - runtime.freeMemory();
      long presumableFreeMemory = totalPossibleMemory - allocatedMemory;

      return "Allocated %2.1f Gb out of a possible %2.1f Gb from the system, \nwith %2.1f Gb of that used and %2.1f Gb of that free.".formatted(
         currentHeapMemory / 1024.0 / 1024.0 / 1024.0,
         totalPossibleMemory / 1024.0 / 1024.0 / 1024.0,
         allocatedMemory / 1024.0 / 1024.0 / 1024.0,
         presumableFreeMemory / 1024.0 / 1024.0 / 1024.0
      );
   }

   /** Returns the current memory pressure without requesting garbage collection. */
   public static MemorySituation situation()
   {
      return determineSituation(false);
   }

   /**
    * Recomputes the situation (requesting a rate-limited GC when pressure is
    * high), logs it and notifies every registered listener.
    */
   public static MemorySituation situationCheck()
   {
      // Passing true lets this call force a GC, so it can cost a full collection under pressure.
      MemorySituation situation = determineSituation(true);

      logMemorySituation(situation);

      notifyListeners(situation);

      return situation;
   }

   /** Logs a memory snapshot at the named checkpoint. */
   public static void logMemoryCheckpoint(String checkpoint)
   {
      Runtime runtime = Runtime.getRuntime();
      long heapUsed = allocatedMemory(runtime);
      long heapCommitted = runtime.totalMemory();
      long heapMax = runtime.maxMemory();
      long heapHeadroom = Math.max(0L, heapMax - heapUsed);
      // Non-heap usage is reported for information only and plays no part in the situation.
      long nonHeapUsed = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
      long gcCount = 0L;
      long gcTimeMillis = 0L;

      for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans())
      {
         // getCollectionCount and getCollectionTime return -1 when a collector does not define
         // them, so they are clamped to 0 before summing.
         gcCount += Math.max(0L, collector.getCollectionCount());
         gcTimeMillis += Math.max(0L, collector.getCollectionTime());
      }

      // Passes false so that a checkpoint log never triggers a GC.
      MemorySituation situation = determineSituation(false);
      String checkpointName = checkpoint == null || checkpoint.isBlank() ? "unspecified" : checkpoint;
      // The loop variables are reassigned, so they are copied into effectively final locals that
      // the lambda below can capture.
      long totalGcCount = gcCount;
      long totalGcTimeMillis = gcTimeMillis;

      // Because the message is a supplier, it is only formatted when INFO is enabled.
      log.log(Level.INFO, () -> "MemoryManager checkpoint=\"%s\" situation=%s heapUsed=%s heapCommitted=%s heapMax=%s heapHeadroom=%s heapUsedFraction=%2.1f%% nonHeapUsed=%s gcCount=%d gcTime=%dms".formatted(
         checkpointName,
         situation,
         formatBytes(heapUsed),
         formatBytes(heapCommitted),
         formatBytes(heapMax),
         formatBytes(heapHeadroom),
         100.0 * heapUsed / heapMax,
         formatBytes(nonHeapUsed),
         totalGcCount,
         totalGcTimeMillis
      ));
   }

   /**
    * Initiates emergency cache cleanup after the JVM has already thrown an
    * {@link OutOfMemoryError}.
    */
   public static void handleOutOfMemoryError(OutOfMemoryError error)
   {
      // Only one caller at a time runs the cleanup; any overlapping call returns at once and does
      // nothing.
      if (!handlingOutOfMemory.compareAndSet(false, true))
      {
         return;
      }

      try
      {
         // Runs before logging, so caches are told to release memory before any logging allocation
         // is attempted.
         boolean completed = notifyListenersAfterOutOfMemory();

         if (!completed)
         {
            System.err.println("MemoryManager could not notify every cache during emergency cleanup.");
         }

         // Logging may itself fail while memory is exhausted, so any Throwable falls back to a
         // plain stderr line.
         try
         {
            log.log(
               Level.SEVERE,
               "OutOfMemoryError detected; requested emergency cache cleanup and suspended the failing 3D work.",
               error
            );
         }
         catch (Throwable loggingFailure)
         {
            System.err.println("OutOfMemoryError detected; emergency cache cleanup was requested.");
         }
      }
      finally
      {
         // The flag is reset even if cleanup throws, so a later OutOfMemoryError can be handled
         // again.
         handlingOutOfMemory.set(false);
      }
   }

   /** Returns whether cache cleanup following an {@link OutOfMemoryError} is active. */
   public static boolean isHandlingOutOfMemoryError()
   {
      // True only while handleOutOfMemoryError is running.
      return handlingOutOfMemory.get();
   }

   //|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
   //| SUBSCRIPTION
   //---------------------------------------------------------------------------

   //Just a list of listeners (and we don't allow duplicates)
   private static final ArrayList<MemoryListener> listeners = new ArrayList<>();

   /**
    * Null and equal listeners are ignored, so each listener is notified at most once per check.
    */
   public static synchronized void addListener(MemoryListener listener)
   {
      if (listener != null && !listeners.contains(listener))
      {
         listeners.add(listener);
      }
   }

   public static synchronized void removeListener(MemoryListener listener)
   {
      listeners.remove(listener);
   }

   //|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
   //| ENUM
   //---------------------------------------------------------------------------

   public enum MemorySituation
   {
      NORMAL, CAUTION, CRITICAL, EMERGENCY
   }

   //|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
   //| INTERNAL HELPERS
   //---------------------------------------------------------------------------

   private static MemorySituation determineSituation(boolean allowEmergencyGcCheck)
   {
      Runtime runtime = Runtime.getRuntime();
      long totalPossibleMemory = runtime.maxMemory();
      long allocatedMemory = allocatedMemory(runtime);
      long presumableFreeMemory = totalPossibleMemory - allocatedMemory;
      // Used divided by max, taken from before any GC in this call.
      double headroom = (double) presumableFreeMemory / totalPossibleMemory;

      MemorySituation situation = headroom > NORMAL_HEADROOM_THRESHOLD
         ? MemorySituation.NORMAL
         : headroom > CAUTION_HEADROOM_THRESHOLD ? MemorySituation.CAUTION : MemorySituation.CRITICAL;

      // Without permission, or below 90% used, the result is based on headroom alone and can never
      // be EMERGENCY.
      if (!allowEmergencyGcCheck || (double) allocatedMemory / totalPossibleMemory < EMERGENCY_PRE_GC_USED_FRACTION)
      {
         return situation;
      }

      long now = System.currentTimeMillis();

      // Rate limit: within 30 seconds of the last forced GC, the headroom result is returned
      // unchanged.
      if (now - lastEmergencyGcCheckMillis < EMERGENCY_GC_CHECK_INTERVAL_MS)
      {
         return situation;
      }

      // The timestamp is stamped before the GC, so a slow collection still counts toward the
      // 30-second window.
      lastEmergencyGcCheckMillis = now;

      long beforeGc = allocatedMemory;
      System.gc();
      long afterGc = allocatedMemory(runtime);
      // Clamped to 0 in case usage grew during the GC.
      long reclaimed = Math.max(0L, beforeGc - afterGc);
      long poorReclaimThreshold = Math.max(
         EMERGENCY_POOR_RECLAIM_MIN_BYTES,
         (long) (totalPossibleMemory * EMERGENCY_POOR_RECLAIM_FRACTION)
      );

      lastEmergencyGcDetails = " gcBefore=%s, gcAfter=%s, gcReclaimed=%s, poorReclaimThreshold=%s".formatted(
         formatBytes(beforeGc),
         formatBytes(afterGc),
         formatBytes(reclaimed),
         formatBytes(poorReclaimThreshold)
      );

      // Both conditions must hold. For example, with a 4 GB max, going from 3.8 GB to 3.5 GB frees
      // 300 MB, which is above the 128 MB floor, so the headroom level stands even though 3.5 GB
      // is 87.5% of max.
      if ((double) afterGc / totalPossibleMemory >= EMERGENCY_POST_GC_USED_FRACTION && reclaimed < poorReclaimThreshold)
      {
         return MemorySituation.EMERGENCY;
      }

      return situation;
   }

   private static long allocatedMemory(Runtime runtime)
   {
      return runtime.totalMemory() - runtime.freeMemory();
   }

   private static void logMemorySituation(MemorySituation situation)
   {
      // NORMAL is never logged; CAUTION and CRITICAL log at WARNING, and EMERGENCY logs at SEVERE
      // with the GC figures.
      if (situation == MemorySituation.NORMAL)
      {
         return;
      }

      Runtime runtime = Runtime.getRuntime();
      long max = runtime.maxMemory();
      long used = allocatedMemory(runtime);
      long free = Math.max(0L, max - used);

      Level level = situation == MemorySituation.EMERGENCY ? Level.SEVERE : Level.WARNING;
      String gcDetails = situation == MemorySituation.EMERGENCY ? lastEmergencyGcDetails : "";
      log.log(level, () -> "MemoryManager situation=%s used=%s max=%s freeHeadroom=%s usedFraction=%2.1f%%%s".formatted(
         situation,
         formatBytes(used),
         formatBytes(max),
         formatBytes(free),
         100.0 * used / max,
         gcDetails
      ));
   }

   private static String formatBytes(long bytes)
   {
      // Binary megabytes; for example, 134217728 bytes prints as "128.00 MB".
      return "%2.2f MB".formatted(bytes / 1024.0 / 1024.0);
   }

   private static void notifyListeners(MemorySituation situation)
   {
      ArrayList<MemoryListener> listenerSnapshot;

      synchronized (MemoryManager.class)
      {
         // Listeners are called on a copy taken outside the lock, so they may add or remove
         // listeners. An exception from one listener reaches the caller and skips the rest.
         listenerSnapshot = new ArrayList<>(listeners);
      }

      for (MemoryListener listener : listenerSnapshot)
      {
         listener.memoryAdjustment(situation);
      }
   }

   /**
    * Holds the class lock while calling listeners. Each Throwable is caught, so one failing cache
    * does not stop the others; the method returns false if any listener threw.
    */
   private static synchronized boolean notifyListenersAfterOutOfMemory()
   {
      boolean allListenersNotified = true;

      for (int i = 0; i < listeners.size(); i++)
      {
         try
         {
            listeners.get(i).memoryAdjustment(MemorySituation.EMERGENCY);
         }
         catch (Throwable purgeFailure)
         {
            allListenersNotified = false;
         }
      }

      return allListenersNotified;
   }

   //|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
   //| LISTENER INTERFACE
   //---------------------------------------------------------------------------

   /** Called with the current memory situation when memory is checked. */
   public static interface MemoryListener
   {
      public void memoryAdjustment(MemorySituation situation);
   }
}
