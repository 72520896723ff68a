/*
 * Presents five Wikipedia importers as a collection. They are created once into an unmodifiable
 * list. scan does nothing, and data() hands back the whole list whatever the area.
 */
package org.cymetix.manager.resource.collection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.wiki.ArmyWikiImporter;
import org.cymetix.manager.resource.collection.wiki.BuildingWikiImporter;
import org.cymetix.manager.resource.collection.wiki.CityWikiImporter;
import org.cymetix.manager.resource.collection.wiki.PersonWikiImporter;
import org.cymetix.manager.resource.collection.wiki.TreatyWikiImporter;

/** Importers for Wikipedia structured data. */
public class WikiCollection
extends GeoCollection
{
    private static Logger log = Logger.getLogger( WikiCollection.class.getName() );



    public WikiCollection()
    {
    }

    @Override
    public String name()
    {
        return "Wikipedia";
    }

    @Override
    public Citation citation()
    {
        return Citation.lookup( "Wikipedia" );
    }

    @Override
    public ImageIcon icon()
    {
        return new ImageIcon(
            Source.getIcon( "/org/cymetix/manager/resource/collection/wikipedia.png" )
                .getScaledInstance( 24, 24, 0 )
        );
    }

    @Override
    public Optional<String> description()
    {
        return Optional.of(
            "Wikipedia structured data."
        );
    }



    /**
     * Built once when the class loads and shared by every instance; because List.of is
     * unmodifiable, nothing can add to or remove from it.
     */
    private static final List<DataSource>             collection = List.of(
        new PersonWikiImporter(),
        new ArmyWikiImporter(),
        new BuildingWikiImporter(),
        new TreatyWikiImporter(),
        new CityWikiImporter()
    );

    @Override
    protected List<DataSource> collection()
    {
        return collection;
    }

    @Override
    public List<DataSource> data()
    {
        // Return all
        return collection;
    }

    /**
     * There is nothing to fetch, since the importers are fixed when the class loads.
     */
    @Override
    protected void scan( CoordinateBounds bounds )
    {
    }

    @Override
    public Optional<URL> url()
    {
        try
        {
            return Optional.of( new URL( "https://en.wikipedia.org/wiki/Category:Wikipedia_image_maps" ) );
        }
        catch( MalformedURLException ex )
        {
            return Optional.empty();
        }
    }

}
