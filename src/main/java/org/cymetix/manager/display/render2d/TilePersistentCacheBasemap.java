/*
 * Serves map tiles from installed WEBP files under maps/Earth/<z>/<x>/<y>.webp when the installed
 * set covers the requested zoom, and otherwise from the inherited persistent cache. Reads go
 * through a private TileQueue whose fetch fails when the file is absent or cannot be decoded, and
 * such a failure turns into a call to the parent's tile lookup. Zoom levels 10 to 13 are read from
 * installed files only if a maps/Earth/10/ directory exists; that is checked once and remembered.
 * Writes skip tiles that already exist as installed files at zoom 9 or below, so the parent cache
 * does not hold a second copy.
 */
package org.cymetix.manager.display.render2d;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.util.BufferedImageWrapper;

/**
 * Tile cache which preferentially uses locally installed basemap tiles when available.
 * <p>In addition to the default fallback of the persistent cache, this implementation first checks
 * the installed WEBP basemap tiles for zoom levels up to 9.
 * If the additional map module (zoom level 10 and above) is installed, installed tiles are also
 * checked for zoom levels up to 13 before falling back.</p>
 */
public class TilePersistentCacheBasemap extends TilePersistentCache {

    /**
     * Zoom 1 to 9 tiles are looked up in the installed files unconditionally; levels 10 to 13
     * depend on the extra module check.
     */
    private final int DEPTH_CACHED_DURING_INSTALLATION = 9;
    private final int DEPTH_CACHED_IF_MODULE_INSTALLED = 13;

    private boolean isAdditionalMapModuleInstalled=false;
    private boolean hasAdditionMapModuleBeenChecked=false;
    /**
     * A missing file fails the future at once without using the executor; an existing file is
     * decoded on the executor, and an empty decode result also fails the future.
     */
    private final TileQueue queue = new TileQueue("Tile Service - Installed Basemap",(x,y,z,executor)->{
        try {
            InstalledFile file= new InstalledFile("maps/Earth/"+z+"/"+x+"/"+y+".webp");
            if(!file.exists()) return CompletableFuture.failedFuture(new IllegalArgumentException("Tile is not in this cache"));
            return CompletableFuture.supplyAsync(()->file.toImage().orElseThrow(()->new CompletionException(new IllegalArgumentException("Tile is not in this cache"))),executor);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Tile is not in this cache :"+e.getMessage()));
        }        
    });

    public TilePersistentCacheBasemap() {
        super("Basemap");
    }
    
    @Override
    public synchronized CompletableFuture<BufferedImageWrapper> tile(int x, int y, int z) {
        if(z<1||x<0||y<0)Optional.empty();
        // Any failure of the installed lookup, such as an absent file, falls back to the parent
        // cache. A null result from the queue for a duplicate pending request counts as success,
        // so it does not fall back.
        if(z<=DEPTH_CACHED_DURING_INSTALLATION)return queue.fetch(x, y, z).exceptionallyComposeAsync(t->super.tile(x,y,z)); 
        if(z<=DEPTH_CACHED_IF_MODULE_INSTALLED) {
            // The module check runs only once per instance, so a module installed while this
            // object exists is not noticed.
            if(!hasAdditionMapModuleBeenChecked) {
                try {
                    isAdditionalMapModuleInstalled=new InstalledFile("maps/Earth/10/").exists();
                } catch (IOException e) {
                    isAdditionalMapModuleInstalled=false;
                }
                hasAdditionMapModuleBeenChecked=true;
            }
            if(isAdditionalMapModuleInstalled)return queue.fetch(x, y, z).exceptionallyComposeAsync(t->super.tile(x,y,z));
        }
        return super.tile(x, y, z);
    }

    @Override
    public synchronized void tile(int x, int y, int z, BufferedImageWrapper tileimage) {
        tile(x, y, z, tileimage, generation());
    }

    @Override
    public synchronized void tile(int x, int y, int z, BufferedImageWrapper tileimage, long requestedGeneration) {
        // A write from a request issued under an earlier generation is dropped before any other
        // check.
        if(requestedGeneration!=generation())return;
        if(z<1||x<0||y<0)throw new IllegalArgumentException("Tile cache out of bounds: "+x+","+y+","+z);
        // An IOException while checking means the tile is stored in the parent cache. Installed
        // tiles at zoom 10 to 13 are never skipped here.
        try{if(z<=DEPTH_CACHED_DURING_INSTALLATION&&new InstalledFile("maps/Earth/"+z+"/"+x+"/"+y+".webp").exists())return;}catch(IOException e) {}
        super.tile(x, y, z, tileimage, requestedGeneration);
    }
}
