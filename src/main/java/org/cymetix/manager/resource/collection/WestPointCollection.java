/*
 * Describes the West Point battle map collection with a name, citation, icon, description and a
 * link to the atlas pages. scan adds nothing, so the shared list stays empty and the collection
 * offers no maps.
 */
package org.cymetix.manager.resource.collection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

/** Historical map collection. */
public class WestPointCollection
extends GeoCollection
{
    private static Logger log = Logger.getLogger( WestPointCollection.class.getName() );



    public WestPointCollection()
    {
    }

    @Override
    public String name()
    {
        return "West Point Battle Maps";
    }

    @Override
    public Citation citation()
    {
        return Citation.lookup( "USMA" );
    }

    @Override
    public ImageIcon icon()
    {
        return new ImageIcon(
            Source.getIcon( "/org/cymetix/manager/resource/collection/usma.png" )
                .getScaledInstance( 24, 24, 0 )
        );
    }

    @Override
    public Optional<String> description()
    {
        return Optional.of(
            "The U.S. Military Academy's battle map collection"
        );
    }



    /**
     * Static and never filled, so it stays empty for every instance.
     */
    private static final ArrayList<DataSource>          collection           = new ArrayList<>();

    /**
     * Returns the ArrayList type, which is narrower than the List that the other collections
     * return.
     */
    @Override
    protected ArrayList<DataSource> collection()
    {
        return collection;
    }

    @Override
    protected void scan( CoordinateBounds bounds )
    {
        // No maps are fetched for this collection yet.
    }

    @Override
    public Optional<URL> url()
    {
        try
        {
            return Optional.of( new URL( "https://www.westpoint.edu/academics/academic-departments/history/atlases" ) );
        }
        catch( MalformedURLException ex )
        {
            return Optional.empty();
        }
    }

}
