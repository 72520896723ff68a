package org.cymetix.model.world.structure.relationship;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.model.world.structure.Building;

/**
 * This class has a link to a {@link Building}, to represent {@link Pattern3D} data related to that object.
 */
public class StructureData extends Structure implements AggregateRelationship, Appearance.HasPattern3DData {
	/**
	 * Height of the structure in meters, or NaN when unknown.
	 */
	private double height = Double.NaN;

	/**
	 * Condition of the structure, {@link Condition#NORMAL} by default.
	 */
	private Condition condition = Condition.NORMAL;

	/**
	 * Architecture of the building, including its wall finish.
	 */
	private Architecture architecture = null;


	/**
	 * The footprint of the structure (LOD0).
	 */
	private Pattern3D footprint = null;

	/**
	 * The 3D mass of the structure (LOD1).
	 */
	private Pattern3D mass = null;

	/**
	 * Detailed models specific to this structure (LOD2).
	 */
	private Pattern3D model = null;

	/**
	 * Legacy pattern elements that fit none of the other slots.
	 */
	private Pattern3D pattern3d = null;

	/**
	 * To do the data correctly, we need to link to an object.
	 *
	 * @param object the object this data is linked to
	 */
	public StructureData(RRObject object) {
		super();
		// Every instance carries an Of link to its building, and the clone methods reuse that same
		// link.
		this.link(new Of().object(object));
	}

	/**
	 * The clone methods use this to share an existing Of link rather than build a new one.
	 */
	protected StructureData(Of link) {
		super();
		this.link(link);
	}

	/**
	 * @return the condition to propagate downwards
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("")
	public Condition condition() {
		return this.condition;
	}

	/**
	 * @param c the new condition to set
	 * @return a builder, itself
	 */
	public StructureData condition(Condition c) {
		this.condition = c;
		return this;
	}

	/**
	 * @return the architecture of this structure
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.ValueShouldBePreComputed
	@MetaDataAnnotations.WhenToUse(value="")
	public Architecture architecture() {
		return this.architecture;
	}

	/**
	 * @param architecture the new architecture for this object
	 * @return a builder, itself
	 */
	public StructureData architecture(Architecture architecture) {
		this.architecture = architecture;
		return this;
	}

	/**
	 * The default footprint for this structure, made of {@link Footprint} {@link Element3D}s.
	 *
	 * @return data that defines the explicit footprint of a building
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.EditFirst
	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.WhenToUse("This is the representation at LOD0 (Level of Detail). Footprints will be auto-extruded upwards.")
	@MetaDataAnnotations.DedicatedEditing
	@Relationship.Pattern3DConstraints(rootSingleton=false, rootClass=Footprint.class, modelFilter=Building.class)
	public Pattern3D footprint() {
		return this.footprint;
	}

	/**
	 * @param footprint a new footprint for this object
	 * @return a builder, itself
	 */
	public StructureData footprint(Pattern3D footprint) {
		this.footprint = footprint;
		return this;
	}

	/**
	 * @return representation of the mass of the structure, used for LOD1/long distance
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("This is the representation at LOD1 (Level of Detail). These represent the 3D \"mass\" of the structure.")
	@MetaDataAnnotations.DedicatedEditing
	@Relationship.Pattern3DConstraints(rootSingleton=false)
	public Pattern3D mass() {
		return this.mass;
	}

	/**
	 * {@link #mass()}.
	 *
	 * @param mass a new mass for this object
	 * @return a builder, itself
	 */
	public StructureData mass(Pattern3D mass) {
		this.mass = mass;
		return this;
	}

	/**
	 * Rooted in {@link Model}s.
	 *
	 * @return the data that defines representational aspects for LOD2
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("This is the representation at LOD2 (Level of Detail). These are highly detailed assets specific to a single structure.")
	@MetaDataAnnotations.DedicatedEditing
	@Relationship.Pattern3DConstraints(rootSingleton=false, rootClass=Model.class, modelFilter=Building.class)
	public Pattern3D model() {
		return this.model;
	}

	/**
	 * {@link #model()}.
	 *
	 * @param model an appearance to represent the exterior surface of the object
	 * @return a builder, itself
	 */
	public StructureData model(Pattern3D model) {
		this.model = model;
		return this;
	}

	/**
	 * @return the footprint, mass, model and legacy patterns combined, or null if all are empty
	 */
	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("")
	@MetaDataAnnotations.DedicatedEditing
	@Relationship.Pattern3DConstraints(rootSingleton=false, modelFilter=Building.class)
	@Deprecated
	public Pattern3D pattern3D() {
		// Slots are combined in the order footprint, mass, model, legacy, and null or empty slots
		// are skipped.
		List<Pattern3D> patterns = new ArrayList<>(4);
		addIfPresent(patterns, this.footprint);
		addIfPresent(patterns, this.mass);
		addIfPresent(patterns, this.model);
		addIfPresent(patterns, this.pattern3d);

		if (patterns.isEmpty()) {
			return null;
		}
		// With one non-empty slot, the stored pattern itself is returned, not a copy.
		if (patterns.size() == 1) {
			return patterns.get(0);
		}

		// For example, a footprint of 2 elements and a model of 3 give a new pattern of 5
		// elements, footprint elements first.
		List<Element3D> elements = new ArrayList<>();
		for (Pattern3D pattern : patterns) {
			elements.addAll(pattern.getElements());
		}
		return new Pattern3D(elements);
	}

	/**
	 * @param pattern3d the legacy pattern that replaces all render data
	 * @return the same object
	 */
	@Deprecated
	public StructureData pattern3D(Pattern3D pattern3d) {
		// Clear the split slots and keep the data only in the legacy slot.
		this.footprint = null;
		this.mass = null;
		this.model = null;
		// Unlike StructureHandler.applyLegacyPattern, this does not sort elements into the split
		// slots, so everything stays in the legacy slot.
		this.pattern3d = pattern3d;
		return this;
	}

	/**
	 * This sets only the legacy slot and leaves footprint, mass and model untouched, so the
	 * handler can fill the split slots separately.
	 */
	StructureData legacyPattern3D(Pattern3D pattern3d) {
		this.pattern3d = pattern3d;
		return this;
	}

	/**
	 * This returns the raw legacy slot alone, while pattern3D() merges all four slots.
	 */
	Pattern3D legacyPattern3D() {
		return this.pattern3d;
	}

	private static void addIfPresent(List<Pattern3D> patterns, Pattern3D pattern) {
		// Empty patterns are skipped so they never count toward the single-slot shortcut in
		// pattern3D().
		if (pattern != null && !pattern.isEmpty()) {
			patterns.add(pattern);
		}
	}

	/**
	 * @return the height of the structure in meters, or NaN when unknown
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.WhenToUse("This value is combined with footprint data to infer the building's mass in 3D.")
	public double height() {
		return this.height;
	}

	/**
	 * @param heightInMeters the new height in meters for this object
	 * @return a builder, itself
	 */
	public StructureData height(double heightInMeters) {
		// No range is checked. Only NaN means unknown, so a height of 0 still counts as data in
		// isEmpty.
		this.height = heightInMeters;
		return this;
	}

	/**
	 * @return a shallow copy sharing the underlying link
	 */
	@Override
	public StructureData clone() {
		return cloneShallow();
	}

	@Override
	public StructureData cloneShallow() {
		// Patterns and architecture are shared by reference with the original, so changes to them
		// show in both.
		StructureData d = new StructureData(
				(Of)this.getRelationshipLink1());

		d.condition = this.condition;
		d.architecture = this.architecture;
		d.footprint = this.footprint;
		d.mass = this.mass;
		d.model = this.model;
		d.pattern3d = this.pattern3d;
		d.height = this.height;

		return d;
	}

	@Override
	public StructureData cloneDeep() {
		// The four patterns are cloned, while condition and architecture stay shared references
		// and height is copied by value.
		StructureData d = new StructureData(
				(Of)this.getRelationshipLink1());

		d.condition = this.condition;
		d.architecture = this.architecture;
		d.footprint = this.footprint == null ? null : (Pattern3D)this.footprint.clone();
		d.mass = this.mass == null ? null : (Pattern3D)this.mass.clone();
		d.model = this.model == null ? null : (Pattern3D)this.model.clone();
		d.pattern3d = this.pattern3d == null ? null : (Pattern3D)this.pattern3d.clone();
		d.height = this.height;

		return d;
	}

	@Override
	public RRObject getObject() {
		try {
			return getObject1();
		} catch (UnresolvedLinkException e) {
			// Should definitely be impossible by this point
			e.printStackTrace();
			// Callers see an unresolved link as a NullPointerException after the trace is printed.
			throw new NullPointerException();
		}
	}

	@Override
	public boolean isEmpty() {
		// Height must be NaN, and a null condition counts as NORMAL. Empty patterns count as
		// absent, so a NaN height with default data reports empty.
		return Double.isNaN(this.height) &&
		(this.condition == null || this.condition == Condition.NORMAL) &&
		this.architecture == null &&
		(this.footprint == null || this.footprint.isEmpty()) &&
		(this.mass == null || this.mass.isEmpty()) &&
		(this.model == null || this.model.isEmpty()) &&
		(this.pattern3d == null || this.pattern3d.isEmpty());
	}

	@Override
	public long getCountOfObjects() {
		// A structure always reports no member objects, unlike StructureArrangementData, which
		// sums AggregateGroup instances.
		return 0;
	}

	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}
}
