/*
 * Defines the single tent-group object type, which is placed as an area. Territory is associated
 * and set as the allowed location relationship, and both a 2D and a 3D territory renderer are
 * configured. Its six lifecycle events attach to StructureArrangement rather than Structure,
 * matching TentLine.
 */
package org.cymetix.model.technology.goods;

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
import org.cymetix.model.technology.knowledge.event.Assembled;
import org.cymetix.model.technology.knowledge.event.Burnt;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Damaged;
import org.cymetix.model.technology.knowledge.event.Destroyed;
import org.cymetix.model.technology.knowledge.event.Disassembled;
import org.cymetix.model.technology.knowledge.relationship.Inscription;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.structure.relationship.StructureArrangement;

/**
 * A group of portable tents arranged across a small area.
 * <p/>
 */
public class TentGroup extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Only instance; the private constructor builds it once when the class is initialised.
     */
    public static final TentGroup TYPE = new TentGroup();

    private TentGroup() {
        description("A group of portable tents arranged across a small area.");

        // TODO: Create a custom icon
        icon(Source.getIcon("/org/cymetix/model/technology/goods/Tent.png"));

        // The stroke is 1.0 wide with round caps and joins. The dash array {6.0f, 3.0f} draws 6
        // units of line and then leaves 3 blank, repeating from phase 0. The miter limit of 1.0
        // has no effect with round joins. The fluent calls run in order: border type, then
        // fillInterior(false), then fillInterior with a Pattern3DRenderer.
        renderer(new TerritoryRenderer(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{6.0f, 3.0f}, 0.0f), Renderer.alpha30).border(Renderer3D.BorderType.DASHED).fillInterior(false).fillInterior(new Pattern3DRenderer()));
        // The 3D renderer is given the grey #777777 and also useObjectColor(true). The literals
        // set border opacity 0.3 for each of three arguments, height 0.01, elevation 0.1 and
        // opacity 0.0.
        renderer3D(new Territory3DRenderer(Color.fromHex("#777777")).border(Renderer3D.BorderType.DASHED).borderOpacity(0.3f, 0.3f, 0.3f).height(0.01f).elevation(0.1f).opacity(0.0f).useObjectColor(true));
        // Same estimator arguments as Tent and TentLine.
        setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
        associateWith(Inscription.class);
        associateWith(Territory.class);
        // Same six events and order as Tent, attached to StructureArrangement as in TentLine.
        associateWith(StructureArrangement.class)
                .add(Created.class)
                .add(Damaged.class)
                .add(Burnt.class)
                .add(Assembled.class)
                .add(Disassembled.class)
                .add(Destroyed.class);
        associateWith(Owner.class);
        // Territory is both associated above and made the allowed location relationship, so a
        // group is placed as an area, not a point.
        setAllowedLocationRelationshipClass(Territory.class);
    }

}
