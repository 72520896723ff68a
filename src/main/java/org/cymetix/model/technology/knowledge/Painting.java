/*
 * Defines the painting object type as one eagerly built instance that configures itself in its
 * private constructor. Construction sets a description, an icon, a location renderer and a
 * duration estimator. It then links the type to Movement, Artist and Publisher, with a chain of
 * event classes attached to the Artist link, and finally names Movement as the allowed location
 * relationship class. All of this runs once, while the class initialises, so other code reaches
 * the configuration through TYPE.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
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
import org.cymetix.model.technology.knowledge.event.Overpainted;
import org.cymetix.model.technology.knowledge.event.PaintingBegun;
import org.cymetix.model.technology.knowledge.event.PaintingCompleted;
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
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A specific individual painting of historical note.
 */
public class Painting extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * The single shared instance. The constructor is private and called only here, so this is the
     * one Painting the class creates, and it exists as soon as the class is initialised.
     */
    public static final Painting TYPE = new Painting();

    /**
     * Every statement below configures this instance through methods inherited from RRObjectType,
     * in the order written.
     */
    private Painting() {
        // The text repeats the class Javadoc word for word, so an edit to one needs the same edit
        // in the other.
        description("A specific individual painting of historical " +
                "note.");
        // The icon is looked up by an absolute path built from this class's package and name, so
        // moving or renaming the PNG has to be matched here.
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Painting.png"));
        // Every type in this package passes this same constant to LocationRenderer, so changing it
        // here alone makes this type's renderer differ from its siblings'.
        renderer(new LocationRenderer(2.617993877991494e-05));
        // The bounds 0 and 500 match the other types here; only Sculpture passes 3000 as the
        // second value.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
        // Movement is associated here and is also the class given to
        // setAllowedLocationRelationshipClass at the end.
        associateWith(Movement.class);
        // Each event class in this chain is added to the object returned for the Artist
        // association, so the events hang off the artist link rather than the type itself; the
        // chain holds the painting-specific begin, complete and overpaint events next to the
        // general provenance ones.
        associateWith(Artist.class)
                .add(Created.class)
                .add(PaintingBegun.class)
                .add(PaintingCompleted.class)
                .add(Modified.class)
                .add(Overpainted.class)
                .add(RestorationBegun.class)
                .add(RestorationCompleted.class)
                .add(Damaged.class)
                .add(Burnt.class)
                .add(Buried.class)
                .add(Submerged.class)
                .add(Lost.class)
                .add(Hidden.class)
                .add(Found.class)
                .add(Sold.class)
                .add(Auctioned.class)
                .add(Stolen.class)
                .add(Auctioned.class)
                .add(Sold.class)
                .add(Recovered.class)
                .add(Donated.class)
                .add(Gifted.class)
                .add(Presented.class)
                .add(PlacedOnDisplay.class)
                .add(Exhibited.class)
                .add(Rejected.class)
                .add(ReceivedAward.class)
                .add(Celebrated.class)
                .add(Copied.class)
                .add(LaboratoryAnalysed.class)
                .add(Destroyed.class);
        // Publisher is associated with no event classes here, unlike in Poem, Song and Speech,
        // where publication events are chained onto it.
        associateWith(Publisher.class);
        // Names Movement as the location relationship class allowed for this type, matching the
        // association made earlier.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
