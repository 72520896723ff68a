/*
 * Defines the poem object type as one eagerly built instance whose private constructor sets
 * description, icon, renderer and duration estimator, then links the type to Movement, Author and
 * Publisher. Writing and editing events are chained onto the Author link and publication events
 * onto the Publisher link, and Movement is named as the allowed location relationship class.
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
 * A poem, the copy of which is of historical note.
 */
public class Poem extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * The only instance, created when the class initialises; the private constructor is called
     * nowhere else.
     */
    public static final Poem TYPE = new Poem();

    private Poem() {
        description("A poem, the copy of which is of historical note.");
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Poem.png"));
        // The same renderer constant is used by every type in this package.
        renderer(new LocationRenderer(2.617993877991494e-05));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
        associateWith(Movement.class);
        // Each class in the chain is added to the object returned for the Author association, so
        // authorship events are grouped under that link.
        associateWith(Author.class)
                .add(Created.class)
                .add(WritingBegun.class)
                .add(WritingCompleted.class)
                .add(Submitted.class)
                .add(Edited.class)
                .add(Corrected.class)
                .add(Performed.class)
                .add(Damaged.class)
                .add(Destroyed.class)
                .add(Written.class);
        // Publication events go on a separate Publisher link, splitting the poem's events between
        // the two parties.
        associateWith(Publisher.class)
                .add(Published.class)
                .add(Bound.class)
                .add(Printed.class)
                .add(MassProduced.class)
                .add(NewEdition.class)
                .add(Translated.class);
        // Movement is both associated above and named here as the allowed location relationship
        // class.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
