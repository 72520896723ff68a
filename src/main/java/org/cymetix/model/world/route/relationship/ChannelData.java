/*
 * Holds a water course's channel condition, width and depth as one aggregate relationship, bound
 * by an OfChannel link to its object. ChannelHandler fills the values through the setters when
 * applying proposals and interpolating states. Each clone method copies all three values onto a
 * new instance bound to the same object.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Condition;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * A relationship describing the key information of a channel.
 * 
 */
public class ChannelData extends Channel implements AggregateRelationship, Appearance, 
		Appearance.HasWidthData, Appearance.HasConditionData {
	
	private Condition condition = Condition.NORMAL;
	/**
	 * NaN marks a width not yet known, and depth uses the same marker; condition instead starts at
	 * NORMAL.
	 */
	private double width = Double.NaN;
	private double depth = Double.NaN;
	
	/** Create this relationship bound to the supplied object */
	public ChannelData(RRObject object) {
		link(new OfChannel().object(object));
	}

	@Override
	@MetaDataAnnotations.WhenToUse("")
	@MetaDataAnnotations.ModelData
	public Condition condition() {
		return condition;
	}

	public void condition(Condition c) {
		condition = c;
	}

	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.WhenToUse("The default width of a river is 150m, of a canal is 60m, and of a stream is 10m.")
	@MetaDataAnnotations.Units("m")
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.EditFirst
	@Override
	public double width() {
		return width;
	}

	public void width(double width) {
		this.width = width;
	}
	
	@MetaDataAnnotations.WhenToUse("")
	@MetaDataAnnotations.Units("m")
	@MetaDataAnnotations.ModelData
	public double depth() {
		return depth;
	}
	
	public void depth(double depth) {
		this.depth = depth;
	}
	
	@Override
	public ChannelData clone() {
		// clone and cloneShallow both end in cloneDeep, so every copy is a full copy of the three
		// values.
		return cloneShallow();
	}

	@Override
	public ChannelData cloneShallow() {
		return cloneDeep();
	}

	@Override
	public ChannelData cloneDeep() {
		// The copy gets a fresh link to the same object, so getObject must resolve here; an
		// unresolved link surfaces as a NullPointerException.
		ChannelData d = new ChannelData(getObject());
		d.condition = condition;
		d.depth = depth;
		d.width = width;
		return d;
	}
	
	@Override
	public RRObject getObject() {
		try {
			return getObject1();
		} catch (UnresolvedLinkException ex) {
			ex.printStackTrace();
			throw new NullPointerException();
		}
	}

	@Override
	public long getCountOfObjects() {
		return 0;
	}

	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}
}
