package org.cymetix.kernal.engine.tools;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.Directory;
import org.cymetix.model.demography.physique.PhysiqueData;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.structure.relationship.StructureData;

public class AppearanceAssistant {

	public static final Color USE_OBJECT_COLOR = Color.fromHex("#FF00FF");



	/**
	 * An explicitly set color wins. A color that is null, random or identical to the type's color
	 * falls through to the earliest state with real data. Territory types always return their own
	 * color, even null or random.
	 */
	public static Color determineColor(RRObject o) {
		
		Color c = o.color();
		
		// The check is an identity comparison, so an equal but separate Color instance counts as
		// explicitly set.
		boolean isObjectColorTheTypeColor = 
				c != null && c == o.type().color().orElse(null);
		boolean isObjectColorRandomlyGenerated = 
				c instanceof Color.RandomColor;
		
		if ((c != null && !isObjectColorTheTypeColor && !isObjectColorRandomlyGenerated) ||
				(o.type().getAllowedLocationRelationshipClass() == Territory.class)) {
			
			return c;
		}

		

		return determineColor(o, o.timeline().getEarliestStateWithRealData(), null, null); 
	}
	
	
	
	public static Color determineColor(RRObject o, State s) {
		
		return determineColor(o, s, null, null);
	}

	
	
	/**
	 * Chooses the color of an object from its relationships in the given state.
	 * <br>The result is:<ol>
	 * <li value="1">If the object has a parent relationship in the state, the object's own color, which is also passed to isParentCallback</li>
	 * <li value="2">Otherwise the color of the last resolved element object whose color is not randomly generated; 
	 * each element is passed to isChildCallback with the color chosen so far</li>
	 * <li value="3">If nothing is found, the object's color, or null if that color was randomly generated</li>
	 * </ol>
	 * 
	 */
	public static Color determineColor(RRObject o, State s, Consumer<Color> isParentCallback, BiConsumer<Color,RRObject> isChildCallback) {
		
		// The search starts from the object's own color, with a random color treated as null.
		boolean isObjectColorRandomlyGenerated = o.color() instanceof Color.RandomColor;
		Color color = isObjectColorRandomlyGenerated ? 
																			null : o.color();
		
		if (s.relationships().byObject(o).byAnnotation(RelationshipLink.Parent.class).hasRelationship()) {

			// this object's color takes precedence over the parent's color
			color = o.color();
			// In the parent branch the object's color is returned as is, even when it was randomly
			// generated.
			if (isParentCallback != null)
				isParentCallback.accept(color);
			
		} else {
			// no parent, so search for children
			
			try {
				// Links that do not resolve against the current world are skipped. An
				// UnresolvedLinkException is printed and the color chosen so far is returned.
				for (RRObject other : s.relationships().byObject(o).byAnnotation(RelationshipLink.Element.class).skipUnresolved(Directory.getCurrentWorld()).objectList()) {
					
					// The last (or only) child decides the color
					
					boolean isOtherColorRandomlyGenerated = other.color() instanceof Color.RandomColor;
					// A child with a random color keeps the previous choice. For example, children
					// red then random give red, while random then red gives red too.
					color = isOtherColorRandomlyGenerated ?
												color : other.color();
					if (isChildCallback != null)
						isChildCallback.accept(color, other);
				}
				
			}
			catch (UnresolvedLinkException ex) {ex.printStackTrace();}
		}
		
		return color;
	}
	

	
	public static ExternalConditions determineExternalConditions(RRObject o, State s, Appearance appearance) {
		
		// Location properties come from the earliest state with real data, not from s.
		Coordinate c = o.timeline().getEarliestStateWithRealData().coordinate();
		
		ExternalConditions ec = new ExternalConditions().type(o.type().shortName())
		.subtype(o.subtype() != null ? o.subtype().shortName() : null)
		.date(o.timeline().getEarliestDateOfRealData())
		.color(determineColor(o, s));
		
		// Latitude and longitude are added only when the coordinate is not NOWHERE and both are
		// finite. They are stored as float.
		if (c != Coordinate.NOWHERE && Double.isFinite(c.latitude) && Double.isFinite(c.longitude))
			ec.property("latitude", (float) o.timeline().getEarliestStateWithRealData().coordinate().latitude)
			.property("longitude", (float) o.timeline().getEarliestStateWithRealData().coordinate().longitude);
				
		// Add any details that pertain to what is being rendered
		switch(appearance) {
		case StructureData sd -> {
			// A NaN height is left out of the properties.
			if (!Double.isNaN(sd.height()))
				ec.properties_number.put("height", (float) sd.height());
		}
		case UnitsData ud -> {
			UnitsRenderer.addContext(ec, ud, o, s.date());
		}
		case PhysiqueData pd -> {
		}
		default -> {}
		}
		
		// Events are joined with ", ". A null or empty list adds no property.
		if (s.events() != null && !s.events().isEmpty())
			ec.property("events", s.events().stream().map(rrevent -> rrevent.toDisplay()).collect(Collectors.joining(", ")));
				
		return ec;
	}
}
