/*
 * Holds the fixed, ordered, immutable list of every collection, each created once when this class
 * is loaded.
 */
package org.cymetix.manager.resource.collection;

import java.util.List;

public class GeoCollectionRegistry {
    public static final List<GeoCollection> registry = List.of(new OSMCollection(), 
            new USGSCollection(),
            new AllmapsCollection(),
            new DOICollection(),
            new UTexasCollection(),
            new DavidRumseyCollection(),
        new MapWarperCollection(),
        new OldMapsOnlineCollection(),
        new WikiCollection(),
        new NYPLCollection(),
        new LOCCollection(),
        new HistoricAerialsCollection(),
        new WestPointCollection());

}
