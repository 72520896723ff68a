/*
 * Defines the song object type as one eagerly built instance configured in its private
 * constructor: description, icon, renderer, duration estimator, then links to Movement, Author,
 * Publisher and Performer. Writing events are chained onto the Author link and publication events
 * onto the Publisher link. Unlike the other types in this package, Song does not implement
 * RRObjectType.TypeThatAllowsSubTypes.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Bound;
import org.cymetix.model.technology.knowledge.event.Corrected;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Edited;
import org.cymetix.model.technology.knowledge.event.MassProduced;
import org.cymetix.model.technology.knowledge.event.NewEdition;
import org.cymetix.model.technology.knowledge.event.Performed;
import org.cymetix.model.technology.knowledge.event.Printed;
import org.cymetix.model.technology.knowledge.event.Published;
import org.cymetix.model.technology.knowledge.event.Submitted;
import org.cymetix.model.technology.knowledge.event.Translated;
import org.cymetix.model.technology.knowledge.event.WritingBegun;
import org.cymetix.model.technology.knowledge.event.WritingCompleted;
import org.cymetix.model.technology.knowledge.event.Written;
import org.cymetix.model.technology.knowledge.relationship.Author;
import org.cymetix.model.technology.knowledge.relationship.Performer;
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A specific song of historical note.
 */
public class Song extends RRObjectType {
    /**
     * The only instance, created while the class initialises; the constructor is private and
     * called only here.
     */
    public static final Song TYPE = new Song();

    private Song() {
        description("A specific song of historical note.");
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Song.png"));
        renderer(new LocationRenderer(2.617993877991494e-05));
        // The estimator bounds 0 and 500 match Poem, Speech and the other non-sculpture types.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
        associateWith(Movement.class);
        // Each event class is added to the Author association's returned object; unlike Poem,
        // Speech and WorkOfLiterature, Damaged is not in this chain.
        associateWith(Author.class)
                .add(Created.class)
                .add(WritingBegun.class)
                .add(WritingCompleted.class)
                .add(Submitted.class)
                .add(Edited.class)
                .add(Corrected.class)
                .add(Performed.class)
                .add(Destroyed.class)
                .add(Written.class);
        // Publication events sit on the Publisher link, apart from the authorship events above.
        associateWith(Publisher.class)
                .add(Published.class)
                .add(Bound.class)
                .add(Printed.class)
                .add(MassProduced.class)
                .add(NewEdition.class)
                .add(Translated.class);
        associateWith(Publisher.class);
        // Performer is associated only by this type in the package, and no event classes are
        // chained onto it.
        associateWith(Performer.class);
        // Movement is named as the allowed location relationship class, matching its association
        // above.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
