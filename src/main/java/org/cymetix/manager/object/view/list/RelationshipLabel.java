/*
 * Builds small Swing labels for relationship classes, each with a 16-pixel icon taken from the
 * class's Relationship.Icon annotation and, optionally, the class's simple name as text. Every
 * constructor chains to the (Class, boolean) constructor, which sets the icon, the secondary text
 * and the colour. The link-based constructors then replace the text and icon from the
 * RelationshipLink class when one is given. The hide methods return this, so they can be chained
 * after construction.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.util.UIReference;

public final class RelationshipLabel extends ContentLabel implements UIReference {

	public RelationshipLabel(Class<? extends Relationship> rclass) {
		this(rclass,false);
	}

	/**
	 * When rlinkclass is null the label keeps the relationship's own name and icon; a link without
	 * an Icon annotation takes the link's preferred name but keeps the relationship icon.
	 */
	public RelationshipLabel(Relationship r, Class<? extends Relationship> rclass, Class<? extends RelationshipLink> rlinkclass) {
		this(rclass,true);

		if(rlinkclass != null) {
			setText(Relationship.determinePreferredName(rlinkclass));

			if(rlinkclass.isAnnotationPresent(RelationshipLink.Icon.class))
				setIcon(rlinkclass.getAnnotation(RelationshipLink.Icon.class).value().endsWith(".svg") ?
						new FlatSVGIcon(rlinkclass.getAnnotation(RelationshipLink.Icon.class).value(),-1,16) :
						new ImageIcon(Source.getIcon(rlinkclass.getAnnotation(RelationshipLink.Icon.class).value()).getScaledInstance(-1,16,0)));
		}

	}

	public RelationshipLabel(Class<? extends Relationship> rclass, Class<? extends RelationshipLink> rlinkclass, RRObjectType type) {
		this(rclass,true);

		if(rlinkclass != null) {
			setText(Relationship.determinePreferredName(rlinkclass));

			if(rlinkclass.isAnnotationPresent(RelationshipLink.Icon.class))
				setIcon(rlinkclass.getAnnotation(RelationshipLink.Icon.class).value().endsWith(".svg") ?
						new FlatSVGIcon(rlinkclass.getAnnotation(RelationshipLink.Icon.class).value(),-1,16) :
						new ImageIcon(Source.getIcon(rlinkclass.getAnnotation(RelationshipLink.Icon.class).value()).getScaledInstance(-1,16,0)));
		}

	}

	/**
	 * rclass must carry both HistoricalMeaning and Relationship.Icon, since getAnnotation returns
	 * null otherwise and value() then throws. The second super argument puts the simple name in
	 * brackets before the meaning, so a class Kinship gives "[Kinship] " followed by its meaning.
	 */
	public RelationshipLabel(Class<? extends Relationship> rclass, boolean includeRelationshipName) {
		super(includeRelationshipName ? rclass.getSimpleName() : "",
				"["+rclass.getSimpleName()+"] "+rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value()); //Use meta data annotations!

		setIconTextGap(3);
		setHorizontalTextPosition(SwingConstants.TRAILING);
		// Paths ending in .svg go to FlatSVGIcon; anything else is loaded as a raster through
		// Source.getIcon and scaled to height 16, where width -1 keeps the aspect ratio.
		setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg") ?
				new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value(),-1,16) :
				new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()).getScaledInstance(-1,16,0)));

		// Field initializers run before this body, so the null default below never overwrites this
		// value.
		iconimage = rclass.getSimpleName();

		if(rclass.isAnnotationPresent(MetaDataAnnotations.Aggressive.class))
			setForeground(Color.RED.darker().darker().darker());
	}

	/**
	 * Removes every occurrence of "is" and "has", including inside words, then trims, so
	 * "isMemberOf" becomes "MemberOf".
	 */
	public RelationshipLabel hideverb() {
		setText(getText().replace("is", "").replace("has", "").trim());
		return this;
	}

	public RelationshipLabel hidetype() {
		setText("");
		return this;
	}

	public RelationshipLabel hidetype(boolean hide) {
		if(hide)
			setText("");

		return this;
	}

	private String iconimage = null;
	public Optional<String> icon() {
		return Optional.ofNullable(iconimage);
	}

}
