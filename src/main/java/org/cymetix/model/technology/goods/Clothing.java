/*
 * Defines the single clothing object type as a configured instance of RRObjectType that also
 * implements its TypeThatAllowsSubTypes interface. The private constructor runs once, when TYPE is
 * initialised, and sets the description, icon and map renderer. It then registers the
 * relationships an object of this type may take part in, with a list of event classes attached to
 * the Artist relationship. Movement is both associated and made the allowed location relationship,
 * so clothing is placed through the same relationship class that records its moves.
 */
package org.cymetix.model.technology.goods;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.technology.knowledge.event.Auctioned;
import org.cymetix.model.technology.knowledge.event.Buried;
import org.cymetix.model.technology.knowledge.event.Burnt;
import org.cymetix.model.technology.knowledge.event.Copied;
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
import org.cymetix.model.technology.knowledge.event.ReceivedAward;
import org.cymetix.model.technology.knowledge.event.Recovered;
import org.cymetix.model.technology.knowledge.event.Rejected;
import org.cymetix.model.technology.knowledge.event.RestorationBegun;
import org.cymetix.model.technology.knowledge.event.RestorationCompleted;
import org.cymetix.model.technology.knowledge.event.Sold;
import org.cymetix.model.technology.knowledge.event.Stolen;
import org.cymetix.model.technology.knowledge.event.Submerged;
import org.cymetix.model.technology.knowledge.relationship.Artist;
import org.cymetix.model.technology.knowledge.relationship.Inscription;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * An article of clothing of historical note.
 * <p/>
 */
public class Clothing extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * The only instance: the constructor is private and is called nowhere else in this class, so
     * code that needs the clothing type refers to Clothing.TYPE rather than creating one.
     */
    public static final Clothing TYPE = new Clothing();

    private Clothing() {
        description("An article of clothing of historical note.");
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Clothing.png"));
        // Clothing, Coin, Item, Vessel and Weapon all pass this same double to LocationRenderer,
        // so changing it here makes clothing render differently from the other point-located
        // goods.
        renderer(new LocationRenderer(1.5707963267948964E-5D));
        associateWith(Inscription.class);
        associateWith(Movement.class);
        // The 24 event classes chained onto the Artist association match Item's list in the same
        // order. Vessel uses the same list with sculpting events added, so an event meant for all
        // of these artefact types has to be added in each constructor separately.
        associateWith(Artist.class)
                .add(Created.class)
                .add(Modified.class)
                .add(RestorationBegun.class)
                .add(RestorationCompleted.class)
                .add(Damaged.class)
                .add(Burnt.class)
                .add(Submerged.class)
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
                .add(Rejected.class)
                .add(ReceivedAward.class)
                .add(Copied.class)
                .add(LaboratoryAnalysed.class)
                .add(Destroyed.class);
        // Owner is associated with no events here, unlike Weapon, where the ownership association
        // itself carries the event list.
        associateWith(Owner.class);
        setAllowedLocationRelationshipClass(Movement.class);
    }

}
