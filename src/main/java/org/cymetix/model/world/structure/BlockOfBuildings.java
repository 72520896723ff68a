/*
 * Builds the single block-of-buildings object type when TYPE is initialised. It sets the
 * description, icon, dashed 2D and 3D renderers, duration estimator and plural name. It then lists
 * the relationships such an object may hold, with the event classes allowed on each, and limits
 * location to Territory.
 */
package org.cymetix.model.world.structure;

import java.awt.BasicStroke;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.structure.event.Abandoned;
import org.cymetix.model.world.structure.event.BeginConstruction;
import org.cymetix.model.world.structure.event.Buried;
import org.cymetix.model.world.structure.event.Damaged;
import org.cymetix.model.world.structure.event.Dedicated;
import org.cymetix.model.world.structure.event.Demolished;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.Excavated;
import org.cymetix.model.world.structure.event.Explosion;
import org.cymetix.model.world.structure.event.FinishConstruction;
import org.cymetix.model.world.structure.event.Fire;
import org.cymetix.model.world.structure.event.Flooded;
import org.cymetix.model.world.structure.event.Renovated;
import org.cymetix.model.world.structure.event.Ruined;
import org.cymetix.model.world.structure.event.Submerged;
import org.cymetix.model.world.structure.relationship.StructureArrangement;
import org.cymetix.model.world.structure.relationship.Tenant;

/**
 * An urban block of buildings that faces edge streets in all
 * directions.
 * 
 * @apiviz.landmark
 */
public class BlockOfBuildings extends RRObjectType {

    /**
     * The type reference used by the API to link the integration layer.
     */
    public static final BlockOfBuildings TYPE = new BlockOfBuildings();

    /**
     * Constructs the singleton for this class.
     */
    private BlockOfBuildings() {

        description("An urban block of buildings that face out on streets in all directions.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Building.png"));
        // The 2D outline is a width-1 stroke with round caps and joins, dashed 6 on and 3 off,
        // drawn with Renderer.alpha30. The interior gets a Pattern3DRenderer fill after
        // fillInterior(false).
        this.renderer(new TerritoryRenderer(new BasicStroke(1, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 1.0f, new float[] { 6, 3 }, 0.0f), Renderer.alpha30)
                        .border(Renderer3D.BorderType.DASHED).fillInterior(false)
                        .fillInterior(new Pattern3DRenderer()));
        // The 3D form is a grey (#777777) slab of height 0.01 at elevation 0.1, with a dashed
        // border at 0.3 opacity. Its own opacity is 0, and useObjectColor is set.
        this.renderer3D(new Territory3DRenderer(Color.fromHex("#777777"))

                .border(Renderer3D.BorderType.DASHED).borderOpacity(0.3f, 0.3f, 0.3f).height(0.01f)

                .elevation(0.1f)

                .opacity(0.0f).useObjectColor(true));
        // The estimator takes the same 50 and 100 arguments as the Building type.
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));
        // The plural name is "Buildings", the same as the Building type's.
        this.pluralName("Buildings");
        // These three associations list no event classes.
        this.associateWith(Owner.class);
        this.associateWith(Tenant.class);
        this.associateWith(Territory.class);

        // StructureArrangement is associated three times, with events grouped into construction,
        // ending and other events. All three calls name the same relationship class.
        this.associateWith(StructureArrangement.class).add(Built.class).add(BeginConstruction.class)
                .add(FinishConstruction.class);

        this.associateWith(StructureArrangement.class).add(Retired.class).add(Destroyed.class)
                .add(Demolished.class).add(Abandoned.class);

        this.associateWith(StructureArrangement.class).add(Buried.class).add(Damaged.class)
                .add(Dedicated.class).add(Excavated.class).add(Fire.class).add(Explosion.class)
                .add(Flooded.class).add(Renovated.class).add(Ruined.class).add(Submerged.class);

        // Territory is also among the associations above, so the relationship that places the
        // object is one it may hold.
        this.setAllowedLocationRelationshipClass(Territory.class);
    }
}
