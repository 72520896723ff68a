/*
 * Defines the single weapon object type. It makes no Artist association; instead the event list is
 * chained onto the Owner association, so these events belong to the ownership relationship. The
 * list has 20 classes: the 24 from Clothing minus Rejected, ReceivedAward, Copied and
 * LaboratoryAnalysed.
 */
package org.cymetix.model.technology.goods;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.technology.knowledge.event.Auctioned;
import org.cymetix.model.technology.knowledge.event.Buried;
import org.cymetix.model.technology.knowledge.event.Burnt;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Donated;
import org.cymetix.model.technology.knowledge.event.Exhibited;
import org.cymetix.model.technology.knowledge.event.Found;
import org.cymetix.model.technology.knowledge.event.Gifted;
import org.cymetix.model.technology.knowledge.event.Lost;
import org.cymetix.model.technology.knowledge.event.Modified;
import org.cymetix.model.technology.knowledge.event.PlacedOnDisplay;
import org.cymetix.model.technology.knowledge.event.Presented;
import org.cymetix.model.technology.knowledge.event.Recovered;
import org.cymetix.model.technology.knowledge.event.RestorationBegun;
import org.cymetix.model.technology.knowledge.event.RestorationCompleted;
import org.cymetix.model.technology.knowledge.event.Sold;
import org.cymetix.model.technology.knowledge.event.Stolen;
import org.cymetix.model.technology.knowledge.event.Submerged;
import org.cymetix.model.technology.knowledge.relationship.Inscription;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A non-vehicular weapon.
 * <p/>
 */
public class Weapon extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Sole instance, built by the private constructor during class initialisation.
     */
    public static final Weapon TYPE = new Weapon();

    private Weapon() {
        description("A non-vehicular weapon.");
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Weapon.png"));
        // Same renderer argument as the other point-located goods types.
        renderer(new LocationRenderer(1.5707963267948964E-5D));
        associateWith(Inscription.class);
        associateWith(Movement.class);
        // Because Owner carries the events here, there is no separate associateWith(Owner.class)
        // call at the end, as there is in Clothing, Item and Vessel. Adding one would register
        // Owner a second time.
        associateWith(Owner.class)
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
                .add(Destroyed.class);
        // Movement is the allowed location relationship, matching the other movable goods.
        setAllowedLocationRelationshipClass(Movement.class);
    }

}
