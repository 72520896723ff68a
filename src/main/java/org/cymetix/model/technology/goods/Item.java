/*
 * Defines the single generic item type for personal items, goods and artefacts. The private
 * constructor, run once when TYPE is initialised, sets the description, icon and renderer. It then
 * associates Inscription, Movement, Artist with its event list, and Owner, and restricts location
 * to Movement. Every call and argument matches Clothing apart from the description text and icon
 * path, so the two types differ only in how they are labelled and shown.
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
 * An personal item, good, or artifact of historical note.
 */
public class Item extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Only instance of the type; callers use Item.TYPE because the constructor is private.
     */
    public static final Item TYPE = new Item();

    private Item() {
        // The description is passed as a literal and is independent of the class Javadoc, so
        // editing one does not change the other.
        description("An personal item, good, or artifact of historical note.");
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Item.png"));
        // Same LocationRenderer argument used by the other point-located goods types.
        renderer(new LocationRenderer(1.5707963267948964E-5D));
        associateWith(Inscription.class);
        associateWith(Movement.class);
        // The same 24 event classes, in the same order, as Clothing. Coin and Weapon use shorter
        // subsets, and Vessel uses a longer list, so adding an event to all artefact types means
        // editing each constructor.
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
        // Owner is associated without events; ownership events such as Sold or Gifted hang off
        // Artist instead.
        associateWith(Owner.class);
        // Movement is both associated above and set here as the allowed location relationship.
        setAllowedLocationRelationshipClass(Movement.class);
    }

}
