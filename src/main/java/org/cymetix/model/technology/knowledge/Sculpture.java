/*
 * Defines the sculpture object type as one eagerly built instance that configures itself in its
 * private constructor. Beyond the description, icon, renderer and duration estimator it links to
 * Inscription, Movement, Artist and Publisher, with sculpture-specific and provenance events
 * chained onto the Artist link. Movement is then named as the allowed location relationship class;
 * everything runs once during class initialisation.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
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
import org.cymetix.model.technology.knowledge.event.SculptingBegun;
import org.cymetix.model.technology.knowledge.event.SculptingCompleted;
import org.cymetix.model.technology.knowledge.event.Sold;
import org.cymetix.model.technology.knowledge.event.Stolen;
import org.cymetix.model.technology.knowledge.event.Submerged;
import org.cymetix.model.technology.knowledge.relationship.Artist;
import org.cymetix.model.technology.knowledge.relationship.Inscription;
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A piece of sculpture of historical note.
 */
public class Sculpture extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * The single instance, built during class initialisation; no other code in this class calls
     * the private constructor.
     */
    public static final Sculpture TYPE = new Sculpture();

    private Sculpture() {
        description("A piece of sculpture of historical " +
                "note.");
        // The icon path is built from the package and class name, so it has to follow any move or
        // rename of the resource.
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Sculpture.png"));
        // The constant matches the one every other type in this package passes to
        // LocationRenderer.
        renderer(new LocationRenderer(2.617993877991494e-05));
        // The second bound is 3000 here against 500 for every other type in this package, so
        // sculpture is the one type configured with a wider value.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 3000));
        // Inscription is associated only by this type among those in the package.
        associateWith(Inscription.class);
        associateWith(Movement.class);
        // The chain swaps the painting begin and complete events for SculptingBegun and
        // SculptingCompleted, and leaves out Overpainted, Hidden and Celebrated, which Painting
        // and WorkOfArt include; each class is added to the Artist association's returned object.
        associateWith(Artist.class)
                .add(Created.class)
                .add(SculptingBegun.class)
                .add(SculptingCompleted.class)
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
        // Publisher is associated with no event classes, as in Painting and WorkOfArt.
        associateWith(Publisher.class);
        // Movement is named here as the allowed location relationship class, matching its
        // association above.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
