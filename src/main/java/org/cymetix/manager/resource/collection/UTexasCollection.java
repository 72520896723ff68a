/*
 * Builds a tree of historical map links by reading the library's HTML index pages. scan walks a
 * fixed list of start pages. scanPage pulls the link and title out of each dt entry, turns links
 * to further .html pages into nested sub-collections by recursion, and turns all other links into
 * MapDataSource entries. The result does not depend on the requested bounds, so data(bounds) fills
 * the static list once and rebuilds it only when it is empty or a search has failed.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

/** Historical map collection. */
public class UTexasCollection
extends GeoCollection
{
    private static Logger log = Logger.getLogger( UTexasCollection.class.getName() );



    public UTexasCollection()
    {
    }

    @Override
    public String name()
    {
        return "University of Texas";
    }

    @Override
    public Citation citation()
    {
        return Citation.lookup( "UTexas" );
    }

    @Override
    public ImageIcon icon()
    {
        return new ImageIcon(
            Source.getIcon( "/org/cymetix/manager/resource/collection/utexas.png" )
                .getScaledInstance( 24, 24, 0 )
        );
    }

    @Override
    public Optional<String> description()
    {
        return Optional.of(
            "Extensive global map library"
        );
    }



    /**
     * Holds one GeoSubCollection for each start page that loaded, shared by every instance.
     */
    private static final ArrayList<DataSource> collection  = new ArrayList<>();

    @Override
    protected List<DataSource> collection()
    {
        return collection;
    }

    @Override
    public List<DataSource> data( CoordinateBounds bounds )
    {
        // After a failed search the status is reset and the whole list rebuilt, so pages that did
        // load are fetched again too.
        if( searchFailed() || needsScan( bounds ) )
        {
            resetSearchStatus();
            collection.clear();
            scan( bounds );
        }

        return collection();
    }



    private boolean     isScanning = false;

    @Override
    protected boolean needsScan( CoordinateBounds bounds )
    {
        // As historical maps are always the same, no matter the area, just return true if we haven't scanned yet
        return collection().isEmpty();
    }

    @Override
    protected void scan( CoordinateBounds bounds )
    {
        if( isScanning ) return;
        // A filled list means an earlier scan finished, so no page is fetched again.
        if( collection.size() > 0 ) return;
        isScanning = true;
        log.info( "Updating map list from UTexas." );

        var urls = new String[] { "https://legacy.lib.utexas.edu/maps/historical/history_world.html", "https://legacy.lib.utexas.edu/maps/historical/history_africa.html", "https://legacy.lib.utexas.edu/maps/historical/history_americas.html", "https://legacy.lib.utexas.edu/maps/historical/history_asia.html", "https://legacy.lib.utexas.edu/maps/historical/history_austral_pacific.html", "https://legacy.lib.utexas.edu/maps/historical/history_europe.html", "https://legacy.lib.utexas.edu/maps/historical/history_middle_east.html", "https://legacy.lib.utexas.edu/maps/historical/history_polar.html", "https://legacy.lib.utexas.edu/maps/historical/history_commonwealth.html", "https://legacy.lib.utexas.edu/maps/histus.html", "https://legacy.lib.utexas.edu/maps/historical/history_texas.html" };
        for(var url : urls)
        {
            try
            {
                // Each start page gets its own visited list, so a page linked from two start pages
                // is scanned under both. A start page that fails is reported and skipped, and the
                // loop goes on.
                collection.add(scanPage(new URL(url), new ArrayList<>()));
            }
            catch( Exception e )
            {
                reportSearchError();
                e.printStackTrace();
                log.log( Level.SEVERE, e.getMessage(), e );
            }
        }

        log.info( () -> "Updated map list from UTexas: " + collection.size() + " maps." );

        isScanning = false;
    }

    /**
     * The URL is marked as visited before its links are followed, so a link leading back to it is
     * not scanned again.
     */
    protected GeoCollection.GeoSubCollection scanPage(URL url, ArrayList<String> already_scanned_urls) throws IOException
    {
        log.info( () -> "    Scanning page: " + url );

        already_scanned_urls.add(url.toString());

        var html = IOUtilities.loadURLAsString(url);

        var html_lower = html.toLowerCase();
        // The text between <title> and </title>, found case-insensitively; a page lacking either
        // tag throws, and the caller skips it.
        var pagetitle = html.substring(html_lower.indexOf("<title>") + "<title>".length(), html_lower.indexOf("</title>"))
            .replace("&ntilde;", "-").replace("&amp;", "&");

        var pagelist = new ArrayList<DataSource>();
        // The search for entries begins at the first h3 heading; without one, istart is -1 and the
        // search starts from the beginning.
        final var istart = html_lower.indexOf("<h3");
        for( var i = istart; i < html.length(); )
        {
            try
            {
                var idt = html_lower.indexOf("<dt", i);
                if (idt < 0) break;
                // An entry ends at the nearest of its </dt>, the next <dt>, </dl> or </div>. A
                // missing tag is set to 100000000 so it never wins the min, and if all four are
                // missing the loop stops.
                var idt_close_0 = html_lower.indexOf("</dt>", idt);
                if (idt_close_0 < 0) idt_close_0 = 100000000;
                var idt_close_1 = html_lower.indexOf("<dt>", idt+4) - 1;
                if (idt_close_1 < 0) idt_close_1 = 100000000;
                var idt_close_2 = html_lower.indexOf("</dl>", idt+4) - 1;
                if (idt_close_2 < 0) idt_close_2 = 100000000;
                var idt_close_3 = html_lower.indexOf("</div>", idt+4) - 1;
                if (idt_close_3 < 0) idt_close_3 = 100000000;
                var idt_close = Math.min(Math.min(idt_close_0, idt_close_1), Math.min(idt_close_2, idt_close_3));
                if (idt_close < 0 || idt_close >= 100000000) break;

                var dt = html.substring(idt, idt_close);
                var dt_lower = html_lower.substring(idt, idt_close);
                // The href value starts one character past href=, which skips the opening quote,
                // and runs to the next double quote; the title is the link text up to </a>.
                var ihref = dt_lower.indexOf("href=") + "href=".length()+1;
                var ititle = dt_lower.indexOf(">", ihref)+1;
                var href = dt.substring(ihref, dt_lower.indexOf("\"", ihref));
                var title = dt.substring(ititle, dt_lower.indexOf("</a>", ititle));

                // A date found in the title is kept as a year string without AD; otherwise the
                // date is empty.
                var date = ParseUtilities.toDate(title)
                    .map(d -> d.toYearString().replace("AD", ""))
                    .orElse("");

                // Links are resolved against the current page. A link not ending in .html becomes
                // a map entry, and an unvisited .html link is scanned as a nested page.
                if (!href.endsWith(".html"))
                    pagelist.add(new MapDataSource(0, new URL(url, href).toString(), title, date, null));
                else if (!already_scanned_urls.contains(new URL(url, href).toString()))
                    pagelist.add(scanPage(new URL(url, href), already_scanned_urls));

                // Moves the cursor to just before the end of this entry, so the next <dt> search
                // starts from there.
                i = idt + dt.length()-2;
            }
            catch( Exception e )
            {
                reportSearchError();
                // On a parse failure the cursor moves on 20 characters and tries again, so one bad
                // entry does not stop the page. Each failure also flags the search as failed,
                // which makes the next data call rebuild the list.
                i += 20;
                e.printStackTrace();
                log.log( Level.SEVERE, e.getMessage(), e );
            }
        }

        log.info( () -> "    Scanning page: " + pagetitle + " with " + pagelist.size() + " maps." );

        // The sub-collection is named after the page title and holds both maps and nested pages.
        return new GeoSubCollection(
            pagetitle,
            "",
            pagelist
        );
    }

    @Override
    public Optional<URL> url()
    {
        try
        {
            return Optional.of( new URL( "https://legacy.lib.utexas.edu/maps/historical/index.html" ) );
        }
        catch( MalformedURLException ex )
        {
            return Optional.empty();
        }
    }

}
