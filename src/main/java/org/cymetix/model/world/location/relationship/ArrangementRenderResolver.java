/*
 * Resolves what an arrangement renders as. templatesForPreview picks the member templates to show,
 * inferring them for military units or falling back to a catalog model. ensureLayout returns the
 * layout, regenerating a single territory-bound or route-bound group when it no longer matches the
 * state's source. templateFor makes a weighted, repeatable choice of template for each instance.
 * Only static methods are exposed, and no state is kept.
 */
package org.cymetix.model.world.location.relationship;

import java.util.List;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.BlockGroup;
import org.cymetix.api.data.element3d.EdgeGroup;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.RandomGroup;
import org.cymetix.api.object.State;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.organization.military.relationship.UnitsHandler;
import org.cymetix.model.world.route.relationship.RouteData;

public final class ArrangementRenderResolver {

    private ArrangementRenderResolver() {}

    public static List<? extends MemberTemplate> templatesForPreview(State state, Appearance.HasArrangementData arrangement) {
        // With no arrangement given, the state's own arrangement data is looked up. A null state
        // returns the given templates unchanged, possibly null.
        if (arrangement == null && state != null) {
            arrangement = state.relationshipWhich(Appearance.HasArrangementData.class).orElse(null);
        }

        List<? extends MemberTemplate> templates = arrangement == null ? null : arrangement.templates();
        if (state == null) return templates;

        // Unit templates are inferred on a shallow clone, not on the state's own UnitsData.
        if (arrangement instanceof UnitsData) {
            UnitsData preview = ((UnitsData) arrangement).cloneShallow();
            UnitsHandler.inferTemplates(state, preview);
            return preview.templates();
        }

        // A non-null pick at instance 0 means at least one template has geometry, because a
        // positive total weight always yields a choice.
        if (templateFor(templates, 0, 0L) != null) return templates;

        // Fall back to the catalog model for the object's type, dated at its earliest real state
        State origin = state.object().timeline().getEarliestStateWithRealData();
        // An object with no real-data state uses the current state's date and coordinate. The
        // colour always comes from the current state, and an absent catalog model gives an empty
        // list.
        if (origin == null) origin = state;
        return AssetCatalog.getModel(
                state.object().type(),
                origin.date(),
                origin.coordinate(),
                AppearanceAssistant.determineColor(state.object(), state)
        ).<List<? extends MemberTemplate>>map(model -> List.of(new MemberTemplate(new Pattern3D(model), 1)))
                .orElseGet(List::of);
    }

    public static Pattern3D ensureLayout(State state, Appearance.HasArrangementData arrangement) {
        if (arrangement == null) {
            return state == null ? null : AssetCatalog.getDefault(state);
        }
        // Here the unit layout is inferred in place on the passed UnitsData, unlike in the preview
        // path.
        if (state != null && arrangement instanceof UnitsData) {
            UnitsData units = (UnitsData) arrangement;
            UnitsHandler.inferTemplates(state, units);
            return units.layout();
        }

        Pattern3D current = arrangement.layout();
        // A regenerated layout is stored back into the arrangement so later calls see it. If
        // generation returns null, the current layout is returned unchanged.
        if (state != null && needsSourceRefresh(state, current)) {
            Pattern3D generated = generateRequestedLayout(state, current);
            if (generated != null) {
                arrangement.layout(generated);
                return generated;
            }
        }
        return current;
    }

    private static Pattern3D generateRequestedLayout(State state, Pattern3D current) {
        // Only a layout of exactly one element can be regenerated. Anything else, including null,
        // gets the catalog default.
        if (current == null || current.getElements().size() != 1) return AssetCatalog.getDefault(state);
        Element3D requested = current.getElements().get(0);
        if (requested instanceof BlockGroup) {
            BlockGroup generated = new BlockGroup(state.date(), state.relationship(TerritoryData.class));
            generated.setValue(requested);
            return new Pattern3D(generated);
        }
        if (requested instanceof RandomGroup) {
            RandomGroup generated = new RandomGroup(state.relationship(TerritoryData.class), state.object().name().getRandomizer());
            generated.setValue(requested);
            return new Pattern3D(generated);
        }
        if (requested instanceof EdgeGroup) {
            EdgeGroup generated = new EdgeGroup(state.date(), state.relationship(RouteData.class));
            generated.setValue(requested);
            return new Pattern3D(generated);
        }
        return AssetCatalog.getDefault(state);
    }

    public static MemberTemplate templateFor(List<? extends MemberTemplate> templates, int instanceId, long objectSeed) {
        if (templates == null || templates.isEmpty()) return null;
        // Templates without geometry are skipped, and a weight of zero or less counts as 1. For
        // example, weights 3 and 0 plus one template without geometry give a total of 4.
        int totalWeight = 0;
        for (MemberTemplate template : templates) {
            if (hasTemplateGeometry(template)) totalWeight += Math.max(1, template.relativeWeight);
        }
        if (totalWeight == 0) return null;

        // Weighted pick, mixing the seed with the instance id so the choice is stable per instance
        long mixed = objectSeed ^ (0x9E3779B97F4A7C15L * (instanceId + 1L));
        // floorMod keeps the pick between 0 and total minus 1 even when the mixed value is
        // negative. With weights 3 and 1, a pick of 0 to 2 goes below zero at the first template
        // and a pick of 3 at the second, so the same seed and instance id always choose the same
        // template.
        int selectedWeight = Math.floorMod(mixed, totalWeight);
        for (MemberTemplate template : templates) {
            if (!hasTemplateGeometry(template)) continue;
            selectedWeight -= Math.max(1, template.relativeWeight);
            if (selectedWeight < 0) return template;
        }
        return null;
    }

    /**
     * A plain template needs a non-empty pattern. A unit template also counts if it has a
     * non-empty mount or at least one non-empty equipment item.
     */
    private static boolean hasTemplateGeometry(MemberTemplate template) {
        if (template == null) return false;
        if (template.template != null && !template.template.isEmpty()) return true;
        if (template instanceof UnitsData.UnitTemplate) {
            UnitsData.UnitTemplate unit = (UnitsData.UnitTemplate) template;
            return (unit.mountOrVehicle != null && !unit.mountOrVehicle.isEmpty())
                    || (unit.equipment != null && unit.equipment.stream().anyMatch(item -> item != null && !item.isEmpty()));
        }
        return false;
    }

    private static boolean needsSourceRefresh(State state, Pattern3D current) {
        // A missing or empty layout always asks for regeneration, and a multi-element layout never
        // does.
        if (current == null || current.isEmpty()) return true;
        if (current.getElements().size() != 1) return false;
        Object element = current.getElements().get(0);
        if (element instanceof BlockGroup) {
            BlockGroup group = (BlockGroup) element;
            TerritoryData source = state.relationship(TerritoryData.class);
            // Refresh only when the state has a territory and the group is either bound to a
            // different instance, compared by identity, or unbound with no instances.
            return source != null && (group.territory() != null ? group.territory() != source : group.instances() == 0);
        }
        if (element instanceof RandomGroup) {
            RandomGroup randomGroup = (RandomGroup) element;
            TerritoryData source = state.relationship(TerritoryData.class);
            return source != null && (randomGroup.territory() != null ? randomGroup.territory() != source : randomGroup.instances() == 0);
        }
        if (element instanceof EdgeGroup) {
            EdgeGroup edgeGroup = (EdgeGroup) element;
            RouteData source = state.relationship(RouteData.class);
            return source != null && (edgeGroup.route() != null ? edgeGroup.route() != source : edgeGroup.instances() == 0);
        }
        return false;
    }
}
