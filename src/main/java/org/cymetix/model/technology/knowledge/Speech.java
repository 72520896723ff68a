/*
 * Defines the speech object type as one eagerly built instance whose private constructor sets
 * description, icon, renderer and duration estimator, then links the type to Movement, Text,
 * Author and Publisher. Authorship events, including Said from the demography belief package, are
 * chained onto the Author link, and publication events onto the Publisher link. Movement is then
 * named as the allowed location relationship class.
 */
package org.cymetix.model.technology.knowledge;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.belief.Said;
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
import org.cymetix.model.technology.knowledge.relationship.Text;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A named speech, which is of historical note.
 */
public class Speech extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    /**
     * The single instance, built while the class initialises; nothing else in this class calls the
     * private constructor.
     */
    public static final Speech TYPE = new Speech();

    private Speech() {
        description("A named speech, which is of historical " +
                "note.");
        icon(Source.getIcon("/org/cymetix/model/technology/knowledge/Speech.png"));
        // The same renderer constant appears in every type in this package.
        renderer(new LocationRenderer(2.617993877991494e-05));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 500));
        associateWith(Movement.class);
        // Text is associated only by this type among those in the package, and no event classes
        // are chained onto it.
        associateWith(Text.class);
        // Each event class is added to the Author association's returned object; Said is the one
        // class here drawn from a package outside technology.knowledge, and it sits between
        // Corrected and Performed.
        associateWith(Author.class)
                .add(Created.class)
                .add(WritingBegun.class)
                .add(WritingCompleted.class)
                .add(Submitted.class)
                .add(Edited.class)
                .add(Corrected.class)
                .add(Said.class)
                .add(Performed.class)
                .add(Damaged.class)
                .add(Destroyed.class)
                .add(Written.class);
        // Publication events are kept on the Publisher link, separate from the authorship events.
        associateWith(Publisher.class)
                .add(Published.class)
                .add(Bound.class)
                .add(Printed.class)
                .add(MassProduced.class)
                .add(NewEdition.class)
                .add(Translated.class);
        // Movement is named as the allowed location relationship class, matching its association
        // above.
        setAllowedLocationRelationshipClass(Movement.class);
    }
}
