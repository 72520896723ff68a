/*
 * Defines the object type for a literary work as a story rather than a physical copy, built as one
 * eager instance whose private constructor does all the setup. It sets description, icon, renderer
 * and duration estimator, links to Movement, Author and Publisher, and chains writing events onto
 * the Author link and publication events onto the Publisher link. Movement is then named as the
 * allowed location relationship class.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.technology.knowledge.event.Bound;
import org.cymetix.model.technology.knowledge.event.Corrected;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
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
import org.cymetix.model.technology.knowledge.relationship.Publisher;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A work of literature. Not refering to a specific physical copy of a book, but the story itself.
 */
public class WorkOfLiterature extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * The single instance, created while the class initialises; the private constructor is called
     * only from here.
     */
    public static final WorkOfLiterature TYPE = new WorkOfLiterature();

    private WorkOfLiterature() {
        // The text repeats the class Javadoc exactly, so the two must be edited together.
        description("A work of literature. Not refering to a specific physical copy of a book, but the " +
                "story itself.");
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/WorkOfLiterature.png"));
        renderer(new LocationRenderer(2.617993877991494e-05));
        // The 0 and 500 bounds are shared with Poem, Song, Speech, Painting and WorkOfArt.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
        associateWith(Movement.class);
        // Each class is added to the Author association's returned object; the list matches Poem's
        // except that Damaged comes right after WritingCompleted instead of after Performed.
        associateWith(Author.class)
                .add(Created.class)
                .add(WritingBegun.class)
                .add(WritingCompleted.class)
                .add(Damaged.class)
                .add(Submitted.class)
                .add(Edited.class)
                .add(Corrected.class)
                .add(Performed.class)
                .add(Destroyed.class)
                .add(Written.class);
        // Publication events are grouped on the Publisher link, apart from the authorship events.
        associateWith(Publisher.class)
                .add(Published.class)
                .add(Bound.class)
                .add(Printed.class)
                .add(MassProduced.class)
                .add(NewEdition.class)
                .add(Translated.class);
        associateWith(Publisher.class);
        // Movement is named as the allowed location relationship class, matching its association
        // above.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
