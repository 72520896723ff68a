/*
 * Fetches map tiles over the network for an x/y/z tile grid from two kinds of source: a URL
 * template filled in with tile numbers, and a WMS GetMap request built from a tile's longitude and
 * latitude bounds. tile checks the zoom range and sends the request through a TileQueue. The
 * queue's fetch function calls the subclass's load on the shared executor, logs IO errors and
 * turns them into failed futures. Changing zoom cancels every pending request from the previous
 * zoom. Static helpers convert between tile numbers and longitude or latitude in the spherical
 * Mercator tiling that the WMS source uses to compute its bounds.
 */
package org.cymetix.manager.display.render2d;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.BufferedImageWrapper;

public abstract class TileService {
    private static final Logger log = Logger.getLogger(TileService.class.getSimpleName());
    /**
     * After this many HTTP 400/404 misses from one source, a single suppression notice is logged
     * and later misses are not logged.
     */
    private static final int MISSING_TILE_LOG_LIMIT = 5;
    /**
     * Keyed by String.valueOf(getSource()) and shared by all instances; the shown code never
     * resets the counts.
     */
    private static final ConcurrentMap<String,AtomicInteger> missingTileLogCounts =
            new ConcurrentHashMap<>();
    /**
     * Sent as the user agent with each tile request.
     */
    public static final String TILEUSERAGENT="Mozilla/5.0 QGIS/3.16";
    
    protected abstract BufferedImageWrapper load(int x,int y,int z) throws IOException;
    public abstract Source getSource();
    /**
     * Classifies a failure by message prefix, so it depends on the message starting with the
     * status code, as in "HTTP 404 Not Found". A null message counts as unexpected.
     */
    static boolean isExpectedMissingTile(IOException exception) {
        String message=exception.getMessage();
        return message!=null&&(message.startsWith("HTTP 400 ")||message.startsWith("HTTP 404 "));
    }
    /**
     * Cuts the message at " body=", so "HTTP 500 Error body=..." is logged as "HTTP 500 Error";
     * with no message, the exception class name is used.
     */
    static String shortMessage(IOException exception) {
        String message=exception.getMessage();
        if(message==null)return exception.getClass().getSimpleName();
        int bodyStart=message.indexOf(" body=");
        return bodyStart<0?message:message.substring(0,bodyStart);
    }

    /**
     * Timeout passed to every load. It is public and mutable, so a change applies to later loads
     * of every service.
     */
    public static int TILESERVERTIMEOUT=5_000;

    private final TileQueue queue=new TileQueue("Tile Service - Network Fetch",(x,y,z,executor)->
        CompletableFuture.supplyAsync(()->{
            try {
                return load(x,y,z);
            } catch (SocketTimeoutException e) {
                log.warning(()->"Tile ["+x+","+y+","+z+"] network timeout");
                throw new CompletionException("Tile network load failure",e);
            }catch (IOException e){
                if(isExpectedMissingTile(e)) {
                    String source=String.valueOf(getSource());
                    // Because the count is per source, a service asked for tiles outside its
                    // coverage logs five miss messages, then one notice on the sixth, then
                    // nothing.
                    int missingTileNumber=missingTileLogCounts.computeIfAbsent(source,ignored->new AtomicInteger())
                            .incrementAndGet();
                    if(missingTileNumber<=MISSING_TILE_LOG_LIMIT)
                        log.fine(()->"Tile ["+x+","+y+","+z+"] is not available from this service");
                    else if(missingTileNumber==MISSING_TILE_LOG_LIMIT+1)
                        log.fine(()->"Rendering is outside the tile coverage of data source "+source
                                +"; further unavailable-tile messages will be suppressed");
                }else log.warning(()->"Tile ["+x+","+y+","+z+"] network load failure: "+shortMessage(e));
                // Expected misses are rethrown as well, only logged more quietly; the
                // CompletionException fails the future with the IOException as its cause.
                throw new CompletionException("Tile network load failure",e);
            }
        },executor)
    );    
    public CompletableFuture<BufferedImageWrapper> tile(int x,int y,int z) {
        // An out-of-range zoom fails immediately without touching the queue, so no request is
        // tracked for it.
        if(z > maxzoom()||z<1 ) return CompletableFuture.failedFuture(new IllegalArgumentException("Tile ["+x+","+y+","+z+"] out of range for this service")); 
        // Moving to a new zoom cancels all in-flight requests, including those other callers are
        // still waiting on at the old zoom. The first call, with lastZRequested at -1, clears an
        // empty queue.
        if(z!=lastZRequested)queue.clear();
        lastZRequested=z;
        return queue.fetch(x,y,z);
    }

    private int lastZRequested=-1;
    public void clearPendingRequests() { //drops and cancels all pending requests
        queue.clear();
    }
    
    /**
     * Default upper zoom of 19. The setter returns this for chaining, and both tile and load
     * reject deeper levels.
     */
    private int maxzoom=19;
    public int maxzoom() { return maxzoom; }
    public TileService maxzoom(int i) { maxzoom=i;return this; }
    
    public static class XYZStyle extends TileService{
        public XYZStyle(Source source){ //source is the tile URL pattern with {x}, {y} and {z} placeholders
            this.source=source;
            tileURL_pattern=source.toString();
        }
        protected BufferedImageWrapper load(int x,int y,int z)throws IOException{
            if(z>maxzoom()||z<1)throw new IllegalArgumentException();
            // Placeholders are replaced as plain text; for example .../{z}/{x}/{y}.png with x=3,
            // y=5, z=4 becomes .../4/3/5.png.
            URL tileURL=new URL(tileURL_pattern.replace("{x}",Integer.toString(x)).replace("{y}",Integer.toString(y)).replace("{z}",Integer.toString(z)));
            return IOUtilities.loadURLAsImage(tileURL,TILEUSERAGENT,TILESERVERTIMEOUT);
        }
        private String tileURL_pattern="http://maps.nypl.org/warper/layers/tile/13913/{z}/{x}/{y}.png";
        private Source source;
        @Override
        public Source getSource(){return source;}
    }
    public static class WMS extends TileService{
        public WMS(Source source){this.source=source;
            server=source.toString();
            
            // Turns the given URL into a GetMap request. It ensures there is a query string,
            // forces request=GetMap, strips the bbox, size, height and width parameters that load
            // supplies for each tile, and adds empty layers and PNG format values if they are
            // absent.
            if(!server.contains("?")) server+="?";
            if(!server.contains("request="))server+="&request=GetMap";
            if(server.contains("request=GetCapabilities"))server=server.replace("GetCapabilities","GetMap");
            if(server.contains("request=getcapabilities"))server=server.replace("getcapabilities","GetMap");
            // Each strip cuts from the parameter name up to the next '&'. If the name follows '?',
            // the '?' is kept; otherwise the preceding '&' goes too. So ...?bbox=1,2,3,4&layers=a
            // becomes ...?&layers=a, and ...?a=1&width=9 becomes ...?a=1.
            if(server.contains("bbox=")) {int idx=server.indexOf("bbox");int idx2=server.indexOf('&',idx);server=server.substring(0,server.charAt(idx-1)=='?'?idx:idx-1)+(idx2>0?server.substring(idx2):"");}
            if(server.contains("size=")) {int idx=server.indexOf("size");int idx2=server.indexOf('&',idx);server=server.substring(0,server.charAt(idx-1)=='?'?idx:idx-1)+(idx2>0?server.substring(idx2):"");}
            if(server.contains("height=")) {int idx=server.indexOf("height");int idx2=server.indexOf('&',idx);server=server.substring(0,server.charAt(idx-1)=='?'?idx:idx-1)+(idx2>0?server.substring(idx2):"");}
            if(server.contains("width=")) {int idx=server.indexOf("width");int idx2=server.indexOf('&',idx);server=server.substring(0,server.charAt(idx-1)=='?'?idx:idx-1)+(idx2>0?server.substring(idx2):"");}
            
            if(!server.contains("layers=")) server+="&layers=";
            if(!server.contains("format=")) server+="&format=image/png";
        }
        /**
         * Replaces whatever layers and format the first constructor left with URL-encoded values,
         * and adds styles, srs=EPSG:4326 and transparent=TRUE, so the bbox from load is read in
         * degrees.
         */
        public WMS(Source source,String layers,String formatting){
            this(source);
            try {
                this.layers="layers="+URLEncoder.encode(layers,"UTF-8");
                this.formatting="styles=&srs=EPSG:4326&transparent=TRUE&format="+URLEncoder.encode(formatting,"UTF-8");
                for(String key:new String[]{"layers=","format="}) {
                    int idx=server.indexOf(key);
                    if(idx<0)continue;
                    int idx2=server.indexOf('&',idx);
                    // Removes the key, its value and the '&' after it, but keeps the '&' before
                    // it. For example h?&request=GetMap&layers=&format=image/png becomes
                    // h?&request=GetMap& before the new values are appended.
                    server=server.substring(0,idx)+(idx2>0?server.substring(idx2+1):"");
                }
                server+="&"+this.layers+"&"+this.formatting;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } 
        }
        @Override
        protected BufferedImageWrapper load(int x,int y,int z)throws IOException{
            if(z>maxzoom()||z<1)throw new IllegalArgumentException();
            // Each request asks for a 256 by 256 image covering the tile's bounds in degrees. For
            // x=0, y=0, z=1 that is longitude -180 to 0 and latitude 0 to about 85.05.
            int bw=256;int bh=256;
            double bx1=Math.toDegrees(tileToLongitude(x+0,z));
            double bx2=Math.toDegrees(tileToLongitude(x+1,z));
            double by1=Math.toDegrees(tileToLatitude (y+1,z));//southern edge of the tile
            double by2=Math.toDegrees(tileToLatitude (y+0,z));
            String bbox="bbox="+bx1+","+by1+","+bx2+","+by2;//minx,miny,maxx,maxy
            String pixels="width="+bw+"&height="+bh;
            URL tileURL=new URL(server+"&"+pixels+"&"+bbox);
            
            return IOUtilities.loadURLAsImage(tileURL,TILEUSERAGENT,TILESERVERTIMEOUT);
        }
        private String server=null;
        private String layers="layers=nation";
        private String formatting="";
        private Source source;
        @Override
        public Source getSource(){return source;}
    }
    /**
     * Longitude of the western edge of a tile column.
     * @param x x tile number
     * @param z zoom level
     * @return longitude in radians
     */
    public static double tileToLongitude(int x,int z) {
        // Splits the full circle into 2^z columns starting at -π; for x=1, z=2 this gives π/2 - π
        // = -π/2.
        return x * 2.0 * Math.PI / Math.pow(2.0, z) - Math.PI;
    }

    /**
     * Latitude of the northern edge of a tile row.
     * @param y y tile number
     * @param z zoom level
     * @return latitude in radians
     */
    public static double tileToLatitude(int y,int z) {
        // Row 0 gives atan(sinh π), about 85.05 degrees, and row 2^z gives the same value negated,
        // so rows cover only that latitude band.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.atan(Math.sinh(n));
    }


    /**
     * Tile column containing a longitude, clamped to the valid range.
     * @param lon longitude in radians
     * @param zoom zoom level
     * @return x tile number
     */
    public static int longitudeToTile(double lon,int zoom) {
        // At zoom 1, longitude 0 gives floor(π/2π · 2) = 1, while longitude π gives 2 and is
        // clamped to 1, the last column.
        int xtile = (int)Math.floor( (lon + Math.PI) / (2 * Math.PI) * (1<<zoom) ) ;
        if (xtile < 0)
            xtile=0;
        if (xtile >= (1<<zoom))
            xtile=((1<<zoom)-1);
        return xtile;
    }

    /**
     * Tile row containing a latitude, clamped to the valid range.
     * @param lat latitude in radians
     * @param zoom zoom level
     * @return y tile number
     */
    public static int latitudeToTile(double lat,int zoom) {
        // Latitudes beyond ±π/2 go straight to the last or first row before tan and cos are
        // evaluated. Latitude 0 at zoom 1 gives floor(0.5 · 2) = 1.
        if(lat<-Math.PI/2)return (1<<zoom)-1;
        if(lat>Math.PI/2)return 0;
        int ytile = (int)Math.floor( (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1<<zoom) ) ;
        if (ytile < 0)
            ytile=0;
        if (ytile >= (1<<zoom))
            ytile=((1<<zoom)-1);
        return ytile;
    }
    /**
     * Tile containing a position, clamped to the valid range.
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @param zoom zoom level
     * @return formatted zoom level/x tile#/y tile#
     */
    public static String getTileNumber(final double lat, final double lon, final int zoom) {
      // Uses the same formulas as longitudeToTile and latitudeToTile, but in degrees and without
      // the pole checks; latitude 0, longitude 0, zoom 1 gives "1/1/1".
      int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) ) ;
      int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<zoom) ) ;
      if (xtile < 0)
         xtile=0;
      if (xtile >= (1<<zoom))
          xtile=((1<<zoom)-1);
      if (ytile < 0)
          ytile=0;
      if (ytile >= (1<<zoom))
          ytile=((1<<zoom)-1);
      return(""+zoom+"/"+xtile+"/"+ytile);
    }
}
