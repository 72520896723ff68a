/*
 * Runs 3D preparation callables on a fixed pool of daemon threads and hands their results to
 * whichever thread calls drainCompleted, where each result's materializer runs. submit stamps
 * every task with the current generation. cancelPending and close advance that generation, so
 * results from older submissions are dropped when the worker finishes or when they are drained.
 * pendingTaskCount follows each submitted task until it is discarded, fails or is materialized,
 * and together with the completion queue it decides hasPendingWork. Workers signal new results
 * through the completionAvailable callback.
 */
package org.cymetix.manager.display.render3d;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Prepares renderable objects on background worker threads.
 *
 * <p>Prepared results are not applied by the workers; they are queued and
 * materialized later by {@link #drainCompleted(int)} on the calling thread.</p>
 */
public final class RenderPreparationService implements AutoCloseable {

    private static final Logger log
        = Logger.getLogger(RenderPreparationService.class.getName());

    /**
     * Leaves one processor free, clamped to 1 to 4 workers: 8 processors give 4, 2 give 1, and 1
     * gives max(1, 0) = 1.
     */
    public static final int DEFAULT_WORKER_COUNT
        = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));

    public static final int DEFAULT_QUEUE_CAPACITY = 1024;

    private final ThreadPoolExecutor executor;
    private final BlockingQueue<CompletionTask<?>> completions;
    /**
     * Runs on the worker thread right after a current result is queued; a null argument is
     * replaced by a no-op.
     */
    private final Runnable completionAvailable;
    private final Consumer<OutOfMemoryError> outOfMemoryHandler;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Incremented on submit and decremented once per task by finish, whether its result is
     * materialized, discarded or fails.
     */
    private final AtomicInteger pendingTaskCount = new AtomicInteger();
    /**
     * Stamp compared against each task's snapshot; any mismatch marks the task's result as stale.
     */
    private final AtomicLong generation = new AtomicLong();

    public RenderPreparationService(Runnable completionAvailable,
                                    Consumer<OutOfMemoryError> outOfMemoryHandler) {
        this(DEFAULT_WORKER_COUNT,
             DEFAULT_QUEUE_CAPACITY,
             completionAvailable,
             outOfMemoryHandler);
    }

    public RenderPreparationService(int workerCount,
                                    int queueCapacity,
                                    Runnable completionAvailable,
                                    Consumer<OutOfMemoryError> outOfMemoryHandler) {
        this.completionAvailable = completionAvailable == null ? () -> { } : completionAvailable;
        this.outOfMemoryHandler = outOfMemoryHandler == null ? error -> { } : outOfMemoryHandler;
        // Capacity is the worker count, at least 1. With 4 workers at most 4 results wait, and a
        // worker blocks in put until drainCompleted frees a slot.
        this.completions = new ArrayBlockingQueue<>(Math.max(1, workerCount));

        // Fixed-size pool with a work queue bounded by queueCapacity and daemon threads named
        // Map3D-prepare-0, -1 and so on. AbortPolicy throws RejectedExecutionException when the
        // queue is full or the pool is shut down, and submit turns that into false.
        this.executor = new ThreadPoolExecutor(
            Math.max(1, workerCount),
            Math.max(1, workerCount),
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(Math.max(1, queueCapacity)),
            Thread.ofPlatform()
                .daemon()
                .name("Map3D-prepare-", 0)
                .factory(),
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * Submits a preparation task.
     *
     * @param preparation executed on a worker thread
     * @param materializer executed by {@link #drainCompleted(int)}
     * @return {@code false} if an argument was null, the internal queue was full
     *         or the service was closed
     */
    public <T extends Prepared3DObject> boolean submit(Callable<T> preparation,
                                                       Consumer<T> materializer) {
        if (preparation == null || materializer == null || closed.get()) {
            return false;
        }
        // The generation is captured before execute, so a cancelPending that follows this call
        // invalidates the task.
        long taskGeneration = generation.get();
        PreparationTask<T> task = new PreparationTask<>(
            taskGeneration,
            preparation,
            materializer
        );
        // Counted before execute, so a worker's finish never runs against a count that does not
        // yet include this task.
        pendingTaskCount.incrementAndGet();
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException ex) {
            // A rejected task never runs, so finishing it here balances the increment above.
            task.finish();
            return false;
        } catch (OutOfMemoryError error) {
            task.finish();
            outOfMemoryHandler.accept(error);
            return false;
        }
    }

    /**
     * Materializes up to the given number of completed prepared objects on the
     * calling thread.
     */
    public int drainCompleted(int maximumCompletions) {
        // Polls without blocking; zero or a negative maximum returns 0. Each polled completion is
        // materialized or skipped as stale, and finished either way.
        int completed = 0;
        while (completed < maximumCompletions) {
            CompletionTask<?> completion = completions.poll();
            if (completion == null) {
                break;
            }
            completion.materialize();
            completed++;
        }
        return completed;
    }

    public boolean hasPendingWork() {
        // True while any task is still counted or any result waits in the completion queue.
        return pendingTaskCount.get() > 0 || !completions.isEmpty();
    }

    /**
     * Invalidates all preparations submitted before this call. Running tasks are
     * allowed to finish, but their results are discarded. Queued but
     * not-yet-started tasks are removed immediately.
     */
    public void cancelPending() {
        // The generation is advanced first, so running tasks that check after this point see a
        // mismatch and discard their results.
        generation.incrementAndGet();
        // Iterates over a snapshot because tasks are removed while looping. When remove returns
        // false a worker already took the task, and that worker finishes it.
        for (Runnable queuedTask : List.copyOf(executor.getQueue())) {
            if (executor.remove(queuedTask)
                && queuedTask instanceof PreparationTask<?> preparationTask) {
                preparationTask.finish();
            }
        }
        CompletionTask<?> completion;
        while ((completion = completions.poll()) != null) {
            completion.finish();
        }
    }

    @Override
    public void close() {
        // compareAndSet makes a second close a no-op.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        generation.incrementAndGet();
        // shutdownNow interrupts running workers and returns the tasks that never started, which
        // are finished here; a worker interrupted while blocked in put ends in the
        // InterruptedException branch.
        for (Runnable queuedTask : executor.shutdownNow()) {
            if (queuedTask instanceof PreparationTask<?> preparationTask) {
                preparationTask.finish();
            }
        }
        CompletionTask<?> completion;
        while ((completion = completions.poll()) != null) {
            completion.finish();
        }
    }

    private final class PreparationTask<T extends Prepared3DObject> implements Runnable {

        private final long taskGeneration;
        private final Callable<T> preparation;
        private final Consumer<T> materializer;
        private final AtomicBoolean finished = new AtomicBoolean(false);

        private PreparationTask(long taskGeneration,
                                Callable<T> preparation,
                                Consumer<T> materializer) {
            this.taskGeneration = taskGeneration;
            this.preparation = preparation;
            this.materializer = materializer;
        }

        @Override
        public void run() {
            try {
                T prepared = preparation.call();
                // A null or stale result is dropped without being queued.
                if (prepared == null || closed.get()
                    || taskGeneration != generation.get()) {
                    finish();
                    return;
                }

                CompletionTask<T> completion = new CompletionTask<>(
                    taskGeneration,
                    prepared,
                    materializer,
                    this::finish
                );
                // Blocks while the completion queue is full.
                completions.put(completion);
                if (closed.get() || taskGeneration != generation.get()) {
                    // cancelPending may have drained the queue immediately before this
                    // put completed. Remove the stale completion here; if another
                    // thread already drained it, exactly one party still finishes it.
                    if (completions.remove(completion)) {
                        finish();
                    }
                    return;
                }
                // Called on the worker thread, so the callback should only signal whichever thread
                // later calls drainCompleted.
                completionAvailable.run();
            } catch (OutOfMemoryError error) {
                finish();
                outOfMemoryHandler.accept(error);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                finish();
            } catch (Exception ex) {
                finish();
                log.log(Level.WARNING, "Unable to prepare a 3D render object.", ex);
            }
        }

        /**
         * The finished flag lets each task decrement at most once, even when the worker,
         * cancelPending and close all reach finish; the clamp keeps the count from going negative.
         */
        private void finish() {
            if (finished.compareAndSet(false, true)) {
                pendingTaskCount.updateAndGet(current -> Math.max(0, current - 1));
            }
        }
    }

    private final class CompletionTask<T extends Prepared3DObject> {

        private final long taskGeneration;
        private final T prepared;
        private final Consumer<T> materializer;
        private final Runnable finish;

        private CompletionTask(long taskGeneration,
                               T prepared,
                               Consumer<T> materializer,
                               Runnable finish) {
            this.taskGeneration = taskGeneration;
            this.prepared = prepared;
            this.materializer = materializer;
            // This is the owning PreparationTask's finish, so materializing or discarding the
            // result releases that task's count.
            this.finish = finish;
        }

        private void materialize() {
            try {
                // Checked again at drain time: a cancel between queueing and draining skips the
                // materializer, but the task still finishes.
                if (!closed.get() && taskGeneration == generation.get()) {
                    materializer.accept(prepared);
                }
            } catch (OutOfMemoryError error) {
                outOfMemoryHandler.accept(error);
            } catch (Exception ex) {
                log.log(Level.WARNING,
                        "Unable to materialize a prepared 3D render object.",
                        ex);
            } finally {
                // Runs even when the materializer throws, so the pending count is always released.
                finish.run();
            }
        }

        private void finish() {
            finish.run();
        }
    }

}
