/*
 * Defines the single type descriptor for stones, built by the private constructor when TYPE is
 * initialized. Unlike the other types here, it sets neither a duration estimator nor a plural
 * name. It associates Movement, Inscription and Artist, and hangs a long chain of object-history
 * events on the Artist association. Its allowed location relationship is Movement rather than a
 * Route, Location or Territory. It also declares TypeThatAllowsSubTypes.
 */
package org.cymetix.model.world.structure;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Auctioned;
import org.cymetix.model.technology.knowledge.event.Buried;
import org.cymetix.model.technology.knowledge.event.Burnt;
import org.cymetix.model.technology.knowledge.event.Celebrated;
import org.cymetix.model.technology.knowledge.event.Copied;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Donated;
import org.cymetix.model.technology.knowledge.event.Exhibited;
import org.cymetix.model.technology.knowledge.event.Found;
import org.cymetix.model.technology.knowledge.event.Gifted;
import org.cymetix.model.technology.knowledge.event.Hidden;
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
import org.cymetix.model.world.structure.event.Excavated;

public class Stone extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    
    /**
     * The private constructor is called only here, so this is the single Stone instance.
     */
    public static final Stone TYPE = new Stone();
    
    private Stone() {
        this.description("A stone, usually as used in the construction of a structure.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Stone.png"));
        // LocationRenderer receives a fixed numeric argument, much smaller than the one Mine
        // passes, while Quarry passes none.
        this.renderer(new LocationRenderer(1.5707963267948964e-05));
        this.associateWith(Movement.class);
        this.associateWith(Inscription.class);
        // All events in this chain are attached to the Artist association only, not to Movement or
        // Inscription. They come from the knowledge event package, except Excavated, which is
        // imported from the structure event package.
        this.associateWith(Artist.class).
                add(Created.class).add(Modified.class).add(RestorationBegun.class).add(RestorationCompleted.class).add(Damaged.class).add(Burnt.class).add(Buried.class).
                add(Excavated.class).
                add(Submerged.class).add(Lost.class).add(Hidden.class).add(Found.class).add(Sold.class).add(Auctioned.class).add(Stolen.class).add(Auctioned.class).
                add(Sold.class).add(Recovered.class).add(Donated.class).add(Gifted.class).add(Presented.class).
                add(PlacedOnDisplay.class).add(Exhibited.class).add(Rejected.class).add(ReceivedAward.class).add(Celebrated.class).add(Copied.class).add(LaboratoryAnalysed.class).add(Destroyed.class);
        // This pairs with the Movement association registered first, so a stone's location must be
        // expressed through Movement relationships.
        this.setAllowedLocationRelationshipClass(Movement.class);
    }
    
}
