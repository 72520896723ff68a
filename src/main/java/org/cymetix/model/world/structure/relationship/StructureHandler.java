/*
 * Applies data proposals to a StructureData and fills in a StructureData for interpolated states.
 * handleProposal picks a branch by the proposal's data name, parses the data string into one
 * field, then stores the proposal's factoids. interpolateState adds a new StructureData to the
 * state first, then fills it from the prior state, or else the subsequent state, or else the
 * catalog default. applyLegacyPattern sorts a mixed pattern into the footprint, mass, model and
 * legacy slots by element type.
 */
package org.cymetix.model.world.structure.relationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.ArchitectureCatalog;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

/**
 * Handles proposals and interpolation for {@link StructureData}.
 */
public class StructureHandler implements ProposalHandler, InterpolationHandler {

	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
			throws ProposalException {
		// Any proposal that is not a data proposal throws here, before the cast below.
		if (!proposal.isDataProposal()) // Right now no support for proposing itself
			throw new IllegalArgumentException();

		// The cast means a proposal from any other relationship type fails with
		// ClassCastException.
		StructureData d = (StructureData)proposal.getProposerRelationship();

		// An unknown data name falls to the default branch and changes no field, but its factoids
		// are still stored after the switch.
		switch (proposal.dataName()) {
		case "ARCHITECTURE":
			applyArchitecture(d, Architecture.fromFactoidFormat(proposal.data()));
			break;
		// MATERIAL changes only the wall finish and keeps the other architecture fields.
		case "MATERIAL":
			applyWallMaterial(d, proposal.data());
			break;
		case "FOOTPRINT":
			d.footprint(Pattern3D.fromFactoidFormat(proposal.data()));
			break;
		case "MASS":
			d.mass(Pattern3D.fromFactoidFormat(proposal.data()));
			break;
		case "MODEL":
			d.model(modelPattern(proposal.data()));
			break;
		case "PATTERN3D":
			applyLegacyPattern(d, Pattern3D.fromFactoidFormat(proposal.data()));
			break;
		case "CONDITION":
			d.condition(Condition.of(proposal.data()));
			break;
		case "HEIGHT":
			d.height(proposal.dataAsNumber().doubleValue());
			break;
		// Four floors give a height of about 12.4. Whichever of HEIGHT or FLOORS arrives last sets
		// the height.
		case "FLOORS":
			// 3.1 meters per floor
			d.height(3.1D * proposal.dataAsNumber().doubleValue());
			break;
		default:
			break;
		}

		// Store the additional data
		d.addFactoids(proposal.getFactoids());
	}

	/**
	 * Null becomes an empty string. A value starting with "[" gets "model " in front, so "[x]" is
	 * parsed as "model [x]".
	 */
	private static Pattern3D modelPattern(String value) {
		String normalized = value == null ? "" : value.trim();
		if (normalized.startsWith("[")) {
			normalized = "model " + normalized;
		}
		return Pattern3D.fromFactoidFormat(normalized);
	}

	/**
	 * A wall finish counts as an override when it is non-null and either the old name has no
	 * catalog preset or the finish differs from the preset's finish. In that case the finish
	 * carries over to the new architecture. If the finish equals the preset's, the new
	 * architecture's own finish is used.
	 */
	private static void applyArchitecture(StructureData data, Architecture architecture) {
		Architecture existing = data.architecture();
		Architecture existingPreset = existing == null ? null
				: ArchitectureCatalog.getArchitecture(existing.name).orElse(null);
		// Keep a wall finish that was set explicitly rather than taken from the catalog preset
		boolean hasWallMaterialOverride = existing != null && existing.wallFinishId != null &&
				(existingPreset == null || !Objects.equals(existing.wallFinishId, existingPreset.wallFinishId));
		if (hasWallMaterialOverride) {
			// The finish is set on a copy, so the incoming Architecture object is left unchanged.
			architecture = copyArchitecture(architecture);
			architecture.wallFinishId = existing.wallFinishId;
		}
		data.architecture(architecture);
	}

	private static void applyWallMaterial(StructureData data, String value) {
		String materialName = value == null ? "" : value.trim();
		// "[brick] extra" becomes "brick". "[brick" with no closing bracket keeps the bracket.
		if (materialName.startsWith("[") && materialName.contains("]")) {
			materialName = materialName.substring(1, materialName.indexOf(']'));
		}
		// A blank name leaves the architecture as it was.
		if (materialName.isBlank()) {
			return;
		}

		// If Material.of gives null, the raw name is stored. Otherwise the material's string form
		// is stored.
		Material material = Material.of(materialName);
		Architecture architecture = copyArchitecture(data.architecture());
		architecture.wallFinishId = material == null ? materialName
				: material.toString();
		data.architecture(architecture);
	}

	/**
	 * A null source yields a new default Architecture, so applyWallMaterial also works when no
	 * architecture is set yet.
	 */
	private static Architecture copyArchitecture(Architecture source) {
		Architecture copy = new Architecture();
		if (source == null) {
			return copy;
		}
		copy.name = source.name;
		copy.conditions = source.conditions;
		copy.wallFinishId = source.wallFinishId;
		copy.windowStyleId = source.windowStyleId;
		copy.windowLayoutId = source.windowLayoutId;
		copy.doorStyleId = source.doorStyleId;
		copy.doorLayoutId = source.doorLayoutId;
		copy.roofFormId = source.roofFormId;
		copy.roofFinishId = source.roofFinishId;
		return copy;
	}

	/**
	 * Model is checked first, then Footprint, then Volume, so an element of more than one of these
	 * types lands in the first slot that matches. All four slots are overwritten, and a null
	 * pattern clears them all.
	 */
	static void applyLegacyPattern(StructureData data, Pattern3D legacyPattern) {
		List<Element3D> footprints = new ArrayList<>();
		List<Element3D> masses = new ArrayList<>();
		List<Element3D> models = new ArrayList<>();
		List<Element3D> unclassified = new ArrayList<>();

		if (legacyPattern != null) {
			for (Element3D element : legacyPattern.getElements()) {
				if (element instanceof Model) {
					models.add(element);
				} else if (element instanceof Footprint) {
					footprints.add(element);
				} else if (element instanceof Volume) {
					masses.add(element);
				} else {
					unclassified.add(element);
				}
			}
		}

		data.footprint(patternOf(footprints));
		data.mass(patternOf(masses));
		data.model(patternOf(models));
		// Elements of any other type are kept in the legacy slot, so the getter that combines the
		// slots still returns them.
		data.legacyPattern3D(patternOf(unclassified));
	}

	/**
	 * An empty list gives null, so an unused slot is never an empty pattern.
	 */
	private static Pattern3D patternOf(List<Element3D> elements) {
		return elements.isEmpty() ? null : new Pattern3D(elements);
	}

	@Override
	public void interpolateState(State stateToInterpolate,
			Class<? extends Relationship> relationshipTypeWithinState,
			StateTimelineNavigator navigator) throws DataException {
		// The data is added before the try block, so even when a lookup throws, the state holds a
		// StructureData with condition NORMAL and height NaN. The exception is printed and not
		// rethrown.
		StructureData d = new StructureData(stateToInterpolate.object());
		stateToInterpolate.add(d);

		try {
			StructureData prior = navigator.getPriorState() == null ? null : navigator.getPriorState().relationship(StructureData.class);
			StructureData subsequent = navigator.getSubsequentState() == null ? null : navigator.getSubsequentState().relationship(StructureData.class);

			// Prior already has all our data, so copy it.
			if (prior != null) {
				d.condition(prior.condition());
				copyRenderData(d, prior);
				d.height(prior.height());
			}
			// Otherwise inherit the render data from the subsequent state, with a normal condition.
			else if (subsequent != null) {
				// Data from the subsequent state supplies the render data and height, but the
				// condition is reset, so a later condition is not carried back in time.
				d.condition(Condition.NORMAL);
				copyRenderData(d, subsequent);
				d.height(subsequent.height());
			}
			// No information means a new object, so use default data
			else {
				// Normal condition unless there's a reason for something to not be normal
				d.condition(Condition.NORMAL);
				// The catalog's default pattern is split into slots the same way as a PATTERN3D
				// proposal.
				applyLegacyPattern(d, AssetCatalog.getDefault(stateToInterpolate));
				d.height(Double.NaN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The setters copy references, so target and source share the same Architecture and Pattern3D
	 * objects. The legacy slot is set directly because the deprecated pattern3D setter would clear
	 * the other three slots.
	 */
	private static void copyRenderData(StructureData target, StructureData source) {
		target.architecture(source.architecture());
		target.footprint(source.footprint());
		target.mass(source.mass());
		target.model(source.model());
		target.legacyPattern3D(source.legacyPattern3D());
	}

}
