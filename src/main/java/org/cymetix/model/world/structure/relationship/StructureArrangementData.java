package org.cymetix.model.world.structure.relationship;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * Arrangement data for a group of member objects: condition, architecture, layout and member templates.
 */
public class StructureArrangementData extends StructureArrangement implements AggregateRelationship,
Appearance.HasArrangementData, Appearance.HasConditionData {
	/**
	 * Condition of the arrangement, {@link Condition#NORMAL} by default.
	 */
	private Condition condition = Condition.NORMAL;
	/**
	 * Architecture used when rendering the arrangement.
	 */
	private Architecture architecture = null;
	/**
	 * These are the various generic objects that make up the arrangement, with weights for randomly filling areas.
	 */
	private List<MemberTemplate> templates = null;
	/**
	 * The layout of the arrangement, whose {@link AggregateGroup}s give the number of member instances.
	 */
	private Pattern3D arrangement = null;

	/**
	 * To do the data correctly, we need to link to an object.
	 *
	 * @param object the object this data is linked to
	 */
	public StructureArrangementData(RRObject object) {
		super();
		// Every instance carries an Of link to its object, and the clone methods reuse that same
		// link.
		this.link(new Of().object(object));
	}

	/**
	 * The clone methods use this to share an existing Of link rather than build a new one.
	 */
	protected StructureArrangementData(Of link) {
		super();
		this.link(link);
	}

	/**
	 * @return the condition to propagate downwards
	 */
	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("")
	public Condition condition() {
		return this.condition;
	}

	/**
	 * @param c the new condition to set
	 * @return the same object
	 */
	public StructureArrangementData condition(Condition c) {
		this.condition = c;
		return this;
	}

	/**
	 * @return the architecture used for rendering
	 */
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.WhenToUse("")
	public Architecture architecture() {
		return this.architecture;
	}

	/**
	 * @param architecture the new architecture for this object
	 * @return the same object
	 */
	public StructureArrangementData architecture(Architecture architecture) {
		this.architecture = architecture;
		return this;
	}

	/**
	 * @return the location of the element(s) that represent the entire arrangement
	 */
	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.WhenToUse("")
	@MetaDataAnnotations.DedicatedEditing
	@Relationship.Pattern3DConstraints(rootClass=AggregateGroup.class)
	public Pattern3D layout() {
		return this.arrangement;
	}

	/**
	 * @return the set of templates that were used to generate layout/arrangement
	 */
	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.AdditiveFactoidCollection
	@MetaDataAnnotations.WhenToUse("")
	@Relationship.Pattern3DConstraints(rootClass=Model.class)
	public List<MemberTemplate> templates() {
		return this.templates;
	}

	/**
	 * @param arrangement the position to define for the entirety of the arrangement
	 * @return the same object
	 */
	@Override
	public StructureArrangementData layout(Pattern3D arrangement) {
		this.arrangement = arrangement;
		return this;
	}

	/**
	 * Set the templates for the arrangement itself.
	 *
	 * @param templates new set of templates to override
	 * @return the same object
	 */
	public StructureArrangementData templates(List<MemberTemplate> templates) {
		this.templates = templates;
		return this;
	}

	/**
	 * @return a shallow copy sharing the underlying link
	 */
	@Override
	public StructureArrangementData clone() {
		// This is the shallow copy, so the layout pattern and the templates list are shared with
		// the original.
		return cloneShallow();
	}

	@Override
	public StructureArrangementData cloneShallow() {
		// Only field references are copied, so changing the shared layout or templates list
		// through either object shows in both.
		StructureArrangementData d = new StructureArrangementData(
				(Of)this.getRelationshipLink1());

		d.condition = this.condition;
		d.architecture = this.architecture;
		d.arrangement = this.arrangement;
		d.templates = this.templates;

		return d;
	}

	@Override
	public StructureArrangementData cloneDeep() {
		// The layout and every template pattern are cloned, but condition and architecture stay
		// shared references and the Of link is reused.
		StructureArrangementData d = new StructureArrangementData(
				(Of)this.getRelationshipLink1());

		d.condition = this.condition;
		d.architecture = this.architecture;
		d.arrangement = this.arrangement == null ? null : (Pattern3D)this.arrangement.clone();
		d.templates = cloneTemplates(this.templates);

		return d;
	}

	private static List<MemberTemplate> cloneTemplates(List<MemberTemplate> templates) {
		// A null list stays null. Null entries and null patterns are kept in place, so the copy
		// has the same size and order as the source. Weights are copied unchanged.
		if (templates == null)
			return null;

		List<MemberTemplate> clones = new ArrayList<>(templates.size());
		for (MemberTemplate template : templates) {
			if (template == null) {
				clones.add(null);
				continue;
			}
			Pattern3D pattern = template.template;
			clones.add(new MemberTemplate(pattern == null ? null : (Pattern3D)pattern.clone(),
					template.relativeWeight));
		}
		return clones;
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
		// A null condition counts as NORMAL, and an empty layout or template list counts as
		// absent, so data that holds only defaults reports empty.
		return (this.condition == null || this.condition == Condition.NORMAL) &&
	this.architecture == null &&
	(this.arrangement == null || this.arrangement.isEmpty()) &&
	(this.templates == null || this.templates.isEmpty());
	}

	@Override
	public long getCountOfObjects() {
		// With no layout there are no members to count.
		if (this.arrangement == null) {
			return 0;
		}

		long count = 0;
		// Only AggregateGroup elements returned by getElements add to the count. For example,
		// groups of 12 and 8 instances give 20, and any other element type adds nothing.
		for (Element3D element : this.arrangement.getElements()) {
			if (element instanceof AggregateGroup group) {
				count += group.instances();
			}
		}
		return count;
	}

	@Override
	public AggregateRelationship clone_2() {
		// This delegates to clone, so it is shallow as well.
		return clone();
	}
}
