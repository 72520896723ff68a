/*
 * Defines the single object type for a species' territory or range. Its constructor sets the
 * description, icon and a dashed-outline map renderer. It also sets a duration estimator, the
 * relationship and event classes the type is associated with, and the location relationship it
 * allows.
 */
package org.cymetix.model.demography;

import java.awt.BasicStroke;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.culture.event.Began;
import org.cymetix.model.demography.health.Extinct;
import org.cymetix.model.demography.physique.Physique;
import org.cymetix.model.organization.government.event.Succeeded;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

public class Species extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Sole shared instance; the constructor is private, so every use of the species type goes
     * through this field.
     */
    public static final Species TYPE = new Species();
    
    private Species() {
        description("The territory or range of a species of animal.");
        icon(Source.getIcon("/org/cymetix/model/demography/Species.png"));
        // The stroke is 1 unit wide with round caps and joins, dashed as 6 units drawn then 3
        // skipped, starting at phase 0; the renderer also shows the name label.
        renderer(new TerritoryRenderer(
                new BasicStroke(1.0F, BasicStroke.CAP_ROUND, 
                        BasicStroke.JOIN_ROUND, 1.0F, new float[] {6.0F, 3.0F}, 0.0F)
                ).showNameLabel()
                );
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100000, 1000000));
        pluralName("Species");
        // The three chained adds apply to the value returned for the Population association, not
        // to the Physique or Territory ones set afterwards.
        associateWith(Population.class)
        .add(Began.class)
        .add(Succeeded.class)
        .add(Extinct.class);
        associateWith(Physique.class);
        associateWith(Territory.class);
        // Territory is both associated and set as the allowed location relationship class.
        setAllowedLocationRelationshipClass(Territory.class);
    }

}
