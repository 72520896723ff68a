/*
 * Defines the single shared object type for cultural groups and allows subtypes of it. The private
 * constructor sets the display details: a description, an icon, a territory renderer with a dashed
 * outline and a name label, a duration estimator and a plural name. It then registers the
 * relationship types the group can take part in, and for some of them the event classes that go
 * with that relationship. Territory is also set as the only relationship class that may give the
 * group a location.
 */
package org.cymetix.model.demography.ethnicity;

import java.awt.BasicStroke;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.culture.event.Assimilated;
import org.cymetix.model.demography.culture.event.Diverged;
import org.cymetix.model.demography.health.PlagueAbates;
import org.cymetix.model.demography.health.PlagueArrived;
import org.cymetix.model.organization.government.event.Annexed;
import org.cymetix.model.organization.government.event.Conquered;
import org.cymetix.model.organization.government.event.Dissolved;
import org.cymetix.model.organization.government.event.EnterAlliance;
import org.cymetix.model.organization.government.event.ExitAlliance;
import org.cymetix.model.organization.government.event.Federated;
import org.cymetix.model.organization.government.event.Founded;
import org.cymetix.model.organization.government.event.Partitioned;
import org.cymetix.model.organization.government.event.Preceded;
import org.cymetix.model.organization.government.event.Reorganized;
import org.cymetix.model.organization.government.event.Succeeded;
import org.cymetix.model.organization.government.relationship.Alliances;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.structure.event.Destroyed;

public class CulturalGroup extends RRObjectType
        implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * This is the only instance, because the constructor is private; subtypes are permitted
     * through TypeThatAllowsSubTypes.
     */
    public static final CulturalGroup TYPE = new CulturalGroup();

    /**
     * The setup calls run once, when TYPE is initialised at class load.
     */
    private CulturalGroup() {
        description("A type of object that represents a cultural group, tribe, or a people.");
        icon(Source.getIcon("/org/cymetix/model/demography/ethnicity/CulturalGroup.png"));
        // dashed outline around the group's territory
        renderer(new TerritoryRenderer(
                new BasicStroke(1f, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND, 1f, new float[] {6, 3}, 0))
                        .showNameLabel());
        // The duration estimator is a SimpleDateEstimator built with the argument 50.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50));
        pluralName("Ethnic Groups");
        // Territory is registered with no events attached.
        associateWith(Territory.class);

        // Each associateWith call returns a builder, and each add attaches one event class to that
        // relationship type; here the two plague events go with Population.
        associateWith(Population.class)
                .add(PlagueArrived.class)
                .add(PlagueAbates.class);

        // Twelve events that change governance are attached to Governed, from Founded through
        // Succeeded.
        associateWith(Governed.class)
                .add(Founded.class)
                .add(Preceded.class)
                .add(Reorganized.class)
                .add(Diverged.class)
                .add(Assimilated.class)
                .add(Annexed.class)
                .add(Conquered.class)
                .add(Destroyed.class)
                .add(Dissolved.class)
                .add(Federated.class)
                .add(Partitioned.class)
                .add(Succeeded.class);
        // Entering and leaving an alliance are the two events that go with Alliances.
        associateWith(Alliances.class)
                .add(EnterAlliance.class)
                .add(ExitAlliance.class);
        // This ties the group's location to Territory, the same relationship that the territory
        // renderer above draws.
        setAllowedLocationRelationshipClass(Territory.class);
    }

}
