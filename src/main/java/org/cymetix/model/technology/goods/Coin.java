/*
 * Defines the single coin object type, configured like the other point-located goods in this
 * package: description, icon, renderer, then the relationships it may use. Compared with Clothing
 * and Item, its Artist event list starts with Minted and leaves out restoration, burning,
 * submersion, rejection, awards and copying. Coin also makes no Owner association, so ownership is
 * not among the relationships registered for it.
 */
package org.cymetix.model.technology.goods;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.goods.event.Minted;
import org.cymetix.model.technology.knowledge.event.Auctioned;
import org.cymetix.model.technology.knowledge.event.Buried;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Donated;
import org.cymetix.model.technology.knowledge.event.Exhibited;
import org.cymetix.model.technology.knowledge.event.Found;
import org.cymetix.model.technology.knowledge.event.Gifted;
import org.cymetix.model.technology.knowledge.event.LaboratoryAnalysed;
import org.cymetix.model.technology.knowledge.event.Lost;
import org.cymetix.model.technology.knowledge.event.Modified;
import org.cymetix.model.technology.knowledge.event.PlacedOnDisplay;
import org.cymetix.model.technology.knowledge.event.Presented;
import org.cymetix.model.technology.knowledge.event.Recovered;
import org.cymetix.model.technology.knowledge.event.Sold;
import org.cymetix.model.technology.knowledge.event.Stolen;
import org.cymetix.model.technology.knowledge.relationship.Artist;
import org.cymetix.model.technology.knowledge.relationship.Inscription;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A coin.
 * <p/>
 */
public class Coin extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Sole instance, built during class initialisation through the private constructor, which
     * nothing else in the class calls.
     */
    public static final Coin TYPE = new Coin();

    private Coin() {
        description("A coin.");
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Coin.png"));
        // Same renderer argument as Clothing, Item, Vessel and Weapon; keep them in step if coins
        // should look like the other goods on the map.
        renderer(new LocationRenderer(1.5707963267948964E-5D));
        associateWith(Inscription.class);
        associateWith(Movement.class);
        // 18 event classes. Minted is imported from the goods event package while the rest come
        // from the knowledge event package. The list includes both Minted and the generic Created,
        // so a coin can record either kind of origin.
        associateWith(Artist.class)
                .add(Minted.class)
                .add(Created.class)
                .add(Modified.class)
                .add(Damaged.class)
                .add(Buried.class)
                .add(Lost.class)
                .add(Found.class)
                .add(Sold.class)
                .add(Auctioned.class)
                .add(Stolen.class)
                .add(Recovered.class)
                .add(Donated.class)
                .add(Gifted.class)
                .add(Presented.class)
                .add(PlacedOnDisplay.class)
                .add(Exhibited.class)
                .add(LaboratoryAnalysed.class)
                .add(Destroyed.class);
        // Movement is the allowed location relationship, as in Clothing, Item, Vessel and Weapon,
        // and it is also associated above.
        setAllowedLocationRelationshipClass(Movement.class);
    }

}
