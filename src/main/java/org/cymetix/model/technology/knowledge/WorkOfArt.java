/*
 * Defines the general work-of-art object type as one eagerly built instance that configures itself
 * in its private constructor. It sets description, icon, renderer and duration estimator, links to
 * Movement, Artist and Publisher, and chains creation, condition and provenance events onto the
 * Artist link. Its settings and event chain match Painting's, including the painting begin,
 * complete and overpaint events; only the description and icon differ. Movement is then named as
 * the allowed location relationship class.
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
 * A work of art other than a painting or sculpture.
 */
public class WorkOfArt extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * The only instance, created during class initialisation; the constructor is private and
     * called only here.
     */
    public static final WorkOfArt TYPE = new WorkOfArt();

    private WorkOfArt() {
        // The description matches the class Javadoc, so an edit to one needs the same edit in the
        // other.
        description("A work of art other than a painting or sculpture.");
        // The icon path follows this class's package and name and must track any move or rename of
        // the PNG.
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/WorkOfArt.png"));
        // The renderer constant is the same one used throughout this package.
        renderer(new LocationRenderer(2.617993877991494e-05));
        // The 0 and 500 bounds match Painting; Sculpture is the only type here that passes 3000.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
        associateWith(Movement.class);
        // Each class is added to the object returned for the Artist association; the chain is the
        // same sequence Painting uses, so a change meant for both types has to be made in both
        // files.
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
        // Publisher is associated with no event classes, as in Painting and Sculpture.
        associateWith(Publisher.class);
        // Movement is named as the allowed location relationship class, matching its association
        // above.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
