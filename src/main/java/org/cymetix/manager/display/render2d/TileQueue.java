/*
 * Runs tile fetches through a fetch function supplied by the caller, on one
 * virtual-thread-per-task executor shared by all queues, and tracks requests that are still in
 * flight. Entries are keyed by the hash of the tile coordinates. fetch adds an entry, a successful
 * completion removes it, and clear cancels and drops every tracked entry at once. Calls to fetch
 * and clear are serialized by the instance lock, while the completion callback updates the
 * synchronized map without that lock.
 */
package org.cymetix.manager.display.render2d;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.cymetix.kernal.util.BufferedImageWrapper;

public class TileQueue {
    private static final Logger log = Logger.getLogger(TileQueue.class.getSimpleName());

    /**
     * Static, so every TileQueue in the process submits work to this same executor; each task runs
     * on its own virtual thread.
     */
    private static final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Map<Integer,TileQueueRequest> requestsInProgress = Collections.synchronizedMap(new HashMap<>());
    private final TileQueueFetch fetchFunction;

    public TileQueue(String title, TileQueueFetch fetchFunction) {
        this.fetchFunction=fetchFunction;
    }

    /**
     * If the key is already tracked and still pending, the caller gets a future already completed with
     * null, not the pending one. A finished entry found here is removed and the tile is fetched again.
     */
    public synchronized CompletableFuture<BufferedImageWrapper> fetch(int x,int y,int z) {
        final TileQueueRequest request=new TileQueueRequest(x,y,z);
        if(requestsInProgress.containsKey(request.hashCode())){
            if(requestsInProgress.get(request.hashCode()).future.isDone())requestsInProgress.remove(request.hashCode()); 
            else return CompletableFuture.completedFuture(null);
        }
        // The stored future is the fetch result composed with a cleanup step, so callers see the
        // image only after the entry has been removed. A failed fetch skips the cleanup and leaves
        // a finished entry, which the isDone check above removes on the next request for that
        // tile.
        request.future(fetchFunction.fetch(x,y,z,executor)
        .thenCompose(s->CompletableFuture.supplyAsync(()->{
            // Removes the entry only if it is still this very request object. Returning null from
            // the remapping function deletes the key, while a newer request for the same tile
            // stays in place.
            requestsInProgress.computeIfPresent(request.hashCode(), (key,pending)->pending==request?null:pending);
            return s;
        })));
        // If the fetch completes before this put, the cleanup finds nothing to remove and this put
        // leaves a finished entry, which the isDone check handles later.
        requestsInProgress.put(request.hashCode(),request);
        return request.future();
    }
    public synchronized void clear() { //drops and cancels all pending requests
        // The values are copied before clearing so cancellation iterates a stable list; cancelled
        // futures complete with a CancellationException for anyone waiting on them.
        List<TileQueueRequest> pending=List.copyOf(requestsInProgress.values());
        requestsInProgress.clear();
        pending.forEach(request->request.future().cancel(true));
    }
    public ExecutorService executor() {
        return executor;
    }
    public interface TileQueueFetch {
        public CompletableFuture<BufferedImageWrapper> fetch(int tileX,int tileY,int tileZ,ExecutorService executor);
    }
    
    public static interface TileListener{
        public void tileAvailable(int x,int y,int z,BufferedImageWrapper tile);
    }
    
    public static class TileQueueRequest{
        int x,y,z;
        private CompletableFuture<BufferedImageWrapper> future;
        public TileQueueRequest(int x,int y,int z) {
            this.x=x;this.y=y;this.z=z;
        }
        public CompletableFuture<BufferedImageWrapper> future() {
            return future;
        }
        public void future(CompletableFuture<BufferedImageWrapper> future) {
            this.future = future;
        }
        public String toString() {
            return "Request for tile ["+x+","+y+","+z+"]";
        }
        public boolean equals(Object o) {
            if(o instanceof TileQueueRequest other)
            return x==other.x&&y==other.y&&z==other.z;
            return false;
        }
        /**
         * Agrees with equals on the three coordinates; the queue keys its map by this int rather
         * than by the request object.
         */
        public int hashCode() {
            return Objects.hash(x,y,z);
        }
    }
}
