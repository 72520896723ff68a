/*
 * Applies proposals to a units record and derives the unit templates used to draw it.
 * handleProposal routes each data proposal by its name: it sets or adjusts the per-type counts,
 * the deployment pattern, or the specified template list. It then always re-runs inferTemplates.
 * inferTemplates turns the specified templates, or defaults built from the object type and its
 * counts, into resolved templates whose missing models are filled from AssetCatalog.
 * interpolateState builds a record for a state that has no data, copying counts, deployment and
 * templates from the neighbouring aggregate before inferring templates the same way.
 */
package org.cymetix.model.organization.military.relationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.relationship.UnitsData.UnitTemplate;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;

public class UnitsHandler implements ProposalHandler, InterpolationHandler {

    /**
     * Matches an optional leading "deployment" word (any case), a bracketed template, then the
     * rest. For example, "[x] line" gives group 1 "x" and group 2 "line". DOTALL lets the
     * remainder span line breaks.
     */
    private static final Pattern LEGACY_DEPLOYMENT_TEMPLATE =
        Pattern.compile("^\\s*(?:deployment\\s+)?\\[([^\\]]+)]\\s*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public void handleProposal(Proposal proposal, ProposalListener primaryAccumulator) throws ProposalException {
        // Only data proposals are handled. The cast below assumes the proposer relationship is a
        // UnitsData.
        if (!proposal.isDataProposal()) throw new IllegalArgumentException();
        UnitsData data = (UnitsData) proposal.getProposerRelationship();
        switch (proposal.dataName()) {
            case "DEPLOYMENT", "ARRANGEMENT", "LAYOUT", "PATTERN3D" -> {
                applyDeployment(data, proposal.data());
            }
            case "TEMPLATE", "TEMPLATES" -> {
                data.templates(unitTemplatesWith(data, proposal.data()));
            }
            case "INFANTRY" -> {
                // When the record is FULLY_INTERPOLATED, infantry is set to 0 before the new
                // figure is stored. Every count case below does this.
                if (data.fidelity() == Fidelity.FULLY_INTERPOLATED) data.infantry(0);
                data.infantry(proposal.dataAsNumber().longValue());
            }
            case "CAVALRY" -> {
                if (data.fidelity() == Fidelity.FULLY_INTERPOLATED) data.infantry(0);
                data.cavalry(proposal.dataAsNumber().longValue());
            }
            case "ARTILLERY" -> {
                if (data.fidelity() == Fidelity.FULLY_INTERPOLATED) data.infantry(0);
                data.artillery(proposal.dataAsNumber().longValue());
            }
            case "ARCHERS" -> {
                if (data.fidelity() == Fidelity.FULLY_INTERPOLATED) data.infantry(0);
                data.archers(proposal.dataAsNumber().longValue());
            }
            case "VEHICLES" -> {
                if (data.fidelity() == Fidelity.FULLY_INTERPOLATED) data.infantry(0);
                data.vehicles(proposal.dataAsNumber().longValue());
            }
            case "STRENGTH" -> {
                if (data.fidelity() == Fidelity.FULLY_INTERPOLATED) data.infantry(0);
                // The same payload supplies both the number and the unit type. A type matching
                // none of the branches stores nothing.
                long units = proposal.dataAsNumber().longValue();
                int unitsType = UnitsData.getTypeForString(proposal.data());
                switch (unitsType) {
                    case UnitsData.INFANTRY -> data.infantry(units);
                    case UnitsData.CAVALRY -> data.cavalry(units);
                    case UnitsData.ARTILLERY -> data.artillery(units);
                    case UnitsData.ARCHERS -> data.archers(units);
                    case UnitsData.VEHICLES -> data.vehicles(units);
                }
            }
            case "CASUALTIES" -> {
                long units = proposal.dataAsNumber().longValue();
                int unitsType = UnitsData.getTypeForString(proposal.data());
                switch (unitsType) {
                    // Casualties are clamped at zero. For example, 100 infantry minus 150
                    // casualties stores 0 rather than -50.
                    case UnitsData.INFANTRY -> data.infantry(Math.max(0L, data.infantry() - units));
                    case UnitsData.CAVALRY -> data.cavalry(Math.max(0L, data.cavalry() - units));
                    case UnitsData.ARTILLERY -> data.artillery(Math.max(0L, data.artillery() - units));
                    case UnitsData.ARCHERS -> data.archers(Math.max(0L, data.archers() - units));
                    case UnitsData.VEHICLES -> data.vehicles(Math.max(0L, data.vehicles() - units));
                }
            }
            case "REINFORCEMENT" -> {
                long units = proposal.dataAsNumber().longValue();
                int unitsType = UnitsData.getTypeForString(proposal.data());
                switch (unitsType) {
                    case UnitsData.INFANTRY -> data.infantry(data.infantry() + units);
                    case UnitsData.CAVALRY -> data.cavalry(data.cavalry() + units);
                    case UnitsData.ARTILLERY -> data.artillery(data.artillery() + units);
                    case UnitsData.ARCHERS -> data.archers(data.archers() + units);
                    case UnitsData.VEHICLES -> data.vehicles(data.vehicles() + units);
                }
            }
        }
        // Runs after every branch, and also for an unrecognised data name. As a result the
        // factoids are recorded and the resolved templates are rebuilt for each proposal.
        data.addFactoids(proposal.getFactoids());
        inferTemplates(proposal.getProposerState(), data);
    }

    /**
     * A null value becomes "" and is stored as the pattern "deployment ". A legacy value such as
     * "deployment [x] wedge" appends a template parsed from "[x]" and leaves "deployment wedge".
     * Any other value without the prefix, such as "wedge", is prefixed the same way.
     */
    static void applyDeployment(UnitsData data, String value) {
        String normalized = value == null ? "" : value.trim();
        Matcher legacy = LEGACY_DEPLOYMENT_TEMPLATE.matcher(normalized);
        if (legacy.matches()) {
            data.templates(unitTemplatesWith(data, "[" + legacy.group(1) + "]"));
            normalized = "deployment " + legacy.group(2).trim();
        } else if (!normalized.toLowerCase().startsWith("deployment")) {
            normalized = "deployment " + normalized;
        }
        data.deployment(Pattern3D.fromFactoidFormat(normalized));
    }

    /**
     * Returns a new list: the existing specified templates followed by the newly parsed one.
     * Repeated TEMPLATE proposals therefore accumulate rather than replace.
     */
    private static List<UnitTemplate> unitTemplatesWith(UnitsData data, String value) {
        List<UnitTemplate> unitTemplates = new ArrayList<>();
        if (data.specifiedTemplates() != null) unitTemplates.addAll(data.specifiedTemplates());
        unitTemplates.add(UnitTemplate.fromFactoidFormat(value));
        return unitTemplates;
    }

    /**
     * Looks up a catalogue deployment by type name and wraps it as a Pattern3D. The result is
     * empty when the catalogue has none.
     */
    public static Optional<Pattern3D> defaultDeployment(String type) {
        return AssetCatalog.getDeployment(type).map(Pattern3D::new);
    }

    public static void inferTemplates(State state, UnitsData data) {
        // Cleared first so that an early return below leaves no stale resolved templates from a
        // previous call.
        data.resolvedTemplates(null);
        RRObjectType type = state.object().type();
        if (data.deployment() == null) {
            // A catalogue deployment for the object type is filled in only when none was proposed
            // or copied.
            AssetCatalog.getDeployment(type).map(Pattern3D::new).ifPresent(data::deployment);
        }

        List<UnitTemplate> sources = data.specifiedTemplates();
        // Defaults are built only when nothing was specified. A soldier object gets one template
        // of weight 1. An army gets one template per positive count: infantry 500 and artillery 20
        // give two templates weighted 500 and 20. The vehicles count adds none. Any other type
        // gets none, and the method returns with no resolved templates.
        if (sources == null || sources.isEmpty()) {
            sources = new ArrayList<>();
            if (isSoldier(type)) {
                sources.add(defaultTemplate(type, 1L));
            } else if (type == Army.TYPE) {
                if (data.infantry() > 0) {
                    sources.add(defaultTemplate(Infantry.TYPE, data.infantry()));
                }
                if (data.cavalry() > 0) {
                    sources.add(defaultTemplate(Cavalry.TYPE, data.cavalry()));
                }
                if (data.artillery() > 0) {
                    sources.add(defaultTemplate(Artillery.TYPE, data.artillery()));
                }
                if (data.archers() > 0) {
                    sources.add(defaultTemplate(Archer.TYPE, data.archers()));
                }
            }
        }
        if (sources.isEmpty()) return;

        // Models are chosen from the earliest state with real data, falling back to the current
        // state. This keeps the choice of date and place stable across the timeline.
        State origin = state.object().timeline().getEarliestStateWithRealData();
        if (origin == null) origin = state;
        CalendarDate date = origin.date();
        Coordinate coordinate = origin.coordinate();
        Color color = AppearanceAssistant.determineColor(state.object(), state);

        List<UnitTemplate> resolved = new ArrayList<>();
        for (UnitTemplate source : sources) {
            if (source == null) continue;
            // Each source is copied, so filling in models below never changes the specified
            // templates themselves.
            UnitTemplate template = new UnitTemplate(
                source.template,
                source.mountOrVehicle,
                source.equipment,
                source.relativeWeight
            );
            // Category falls back to infantry for an army and to the object's own type otherwise.
            template.category = source.category != null ? source.category : type == Army.TYPE ? Infantry.TYPE : type;

            // Only missing parts are filled: a soldier body model for soldier categories, a horse
            // mount for cavalry, and an artillery model as the only equipment for artillery.
            if (template.template == null && isSoldier(template.category)) {
                template.template = soldierModel(template.category, date, coordinate, color).map(Pattern3D::new).orElse(null);
            }
            if (template.mountOrVehicle == null && template.category == Cavalry.TYPE) {
                template.mountOrVehicle = AssetCatalog.getModelByAsset("species/Horse.glb").map(Pattern3D::new).orElse(null);
            }
            if (template.equipment == null && template.category == Artillery.TYPE) {
                template.equipment = AssetCatalog.getModel(Artillery.TYPE, date, coordinate, color)
                    .map(model -> List.of(new Pattern3D(model)))
                    .orElse(null);
            }
            resolved.add(template);
        }
        data.resolvedTemplates(resolved);
    }

    /**
     * The long weight is narrowed to int for the template's relative weight.
     */
    private static UnitTemplate defaultTemplate(RRObjectType category, long weight) {
        UnitTemplate template = new UnitTemplate(null, null, null, (int) weight);
        template.category = category;
        return template;
    }

    private static boolean isSoldier(RRObjectType type) {
        return type == Infantry.TYPE || type == Cavalry.TYPE || type == Archer.TYPE || type == Artillery.TYPE;
    }

    /**
     * Archers try an archer model first. Every other soldier category, and archers with no archer
     * model, use the infantry model.
     */
    private static Optional<Model> soldierModel(
        RRObjectType category,
        CalendarDate date,
        Coordinate origin,
        Color color
    ) {
        if (category == Archer.TYPE) {
            Optional<Model> archer = AssetCatalog.getModel(Archer.TYPE, date, origin, color);
            if (archer.isPresent()) return archer;
        }
        return AssetCatalog.getModel(Infantry.TYPE, date, origin, color);
    }

    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> rclass, StateTimelineNavigator navigator) throws DataException {
        UnitsData data = new UnitsData(stateToInterpolate.object());
        // The new record is attached to the state before it is filled, and inferTemplates reads
        // that state.
        stateToInterpolate.add(data);
        try {
            // Values are copied only when a prior or subsequent state exists and it carries an
            // aggregate. Otherwise the record keeps its constructor defaults.
            if(navigator.getPriorState() != null || navigator.getSubsequentState() != null) {
                UnitsData aggregate =(UnitsData)navigator.getStateToUseForExtrapolation().getAggregateRelationship(rclass);
                if (aggregate != null) {
                    data.infantry(aggregate.infantry());
                    data.cavalry(aggregate.cavalry());
                    data.artillery(aggregate.artillery());
                    data.archers(aggregate.archers());
                    data.vehicles(aggregate.vehicles());
                    data.deployment(aggregate.deployment());
                    data.templates(aggregate.specifiedTemplates());
                }
            }
            inferTemplates(stateToInterpolate, data);
        } catch (Exception e) {
            throw new DataException("Could not interpolate a units value for State::" + stateToInterpolate.toString());
        }
    }
}
