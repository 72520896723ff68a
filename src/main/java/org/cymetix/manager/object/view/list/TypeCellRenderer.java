/*
 * Renders list cells for the program's domain values: objects, object types and subtypes,
 * relationship, link and event classes, styles and wrapper values. One pattern switch picks the
 * text, a 22-pixel-high icon and sometimes a tooltip or colour from the runtime kind of the value.
 * The two wrapper kinds call configure again on their inner value and then adjust the result.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Style;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

public class TypeCellRenderer extends BasicCellRenderer {

	@Override
	protected Component configure(Object value, Font defaultFont,
			Color defaultForegroundColor, Color defaultBackgroundColor) {

		// Case order matters: the guarded Class cases are tried top to bottom before the unguarded
		// Class case, so a class matching several guards takes the first. Case null is required
		// because a pattern switch otherwise throws on null.
		switch(value) {
			case null -> {
				setText("");
				setIcon(null);
			}
			case RRObject object -> {
				final var type = object.type();

				setText(object.name().getDisplaySpelling());
				setIcon(new ImageIcon(type.icon().getScaledInstance(-1,22,0)));
			}
			case RRObjectType type -> {
				setText(type.shortName());
				setIcon(new ImageIcon(type.icon().getScaledInstance(-1,22,0)));
			}
			case RRObjectSubType type -> {
				setText(type.shortName());
				setIcon(type.icon() == null ? ICON_SUBTYPE : new ImageIcon(type.icon().getScaledInstance(-1,22,0)));
			}
			case Class<?> c when RRObjectType.class.isAssignableFrom(c) -> {
				try {
					// Reads the type's public static TYPE field by reflection; any failure is
					// printed and leaves text and icon unset for this call.
					final var type = (RRObjectType)c.getField("TYPE").get(null);

					setText(type.shortName());
					setIcon(new ImageIcon(type.icon().getScaledInstance(-1,22,0)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			case Class<?> c when Relationship.class.isAssignableFrom(c) -> {
				try {
					@SuppressWarnings("unchecked")
					final var rclass = (Class<? extends Relationship>)c;
					setText(rclass.getSimpleName());
					setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg") ?
							new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value(),-1,22) :
							new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()).getScaledInstance(-1,22,0)));

					setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			case Class<?> c when RelationshipLink.class.isAssignableFrom(c) -> {
				try {
					@SuppressWarnings("unchecked")
					final var lclass = (Class<? extends RelationshipLink>)c;

					// Icon and tooltip come from the enclosing Relationship class; a link class
					// that is not nested has no enclosing class, and the resulting exception is
					// caught below.
					@SuppressWarnings("unchecked")
					final var rclass = (Class<? extends Relationship>)lclass.getEnclosingClass();

					setText(lclass.getSimpleName());
					setIcon(rclass.getAnnotation(Relationship.Icon.class).value().endsWith(".svg") ?
							new FlatSVGIcon(rclass.getAnnotation(Relationship.Icon.class).value(),-1,22) :
							new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value()).getScaledInstance(-1,22,0)));

					setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			case Class<?> c when RREvent.class.isAssignableFrom(c) -> {

				final var eclass = (Class<? extends RREvent>)c;

				setText(RREvent.fromCamelCase(eclass));

				if(eclass.isAnnotationPresent(MetaDataAnnotations.Featured.class))
					setForeground(Color.CYAN.darker().darker().darker());

				// Checked after Featured, so an event that is both shows in red.
				if(eclass.isAnnotationPresent(MetaDataAnnotations.Aggressive.class))
					setForeground(Color.RED.darker().darker().darker());

				// Icon precedence: an Icon annotation whose image loads wins; otherwise creation
				// or termination icons replace ICON_EVENT, and an Aggressive event without an Icon
				// annotation ends with ICON_AGGRESSIVE over both.
				setIcon(ICON_EVENT);

				if(eclass.isAnnotationPresent(RREvent.Icon.class)) {
					final BufferedImage eicon = Source.getIcon(eclass.getAnnotation(RREvent.Icon.class).value());

					if(eicon != null)
						setIcon(new ImageIcon(
								eicon
									.getScaledInstance(-1,22,0)));
				} else {
					if(RREvent.Creation.class.isAssignableFrom(eclass))
						setIcon(ICON_CREATION);

					if(RREvent.Termination.class.isAssignableFrom(eclass))
						setIcon(ICON_TERMINATION);

					if(c.isAnnotationPresent(MetaDataAnnotations.Aggressive.class)) {
						final BufferedImage eicon = eclass.isAnnotationPresent(RREvent.Icon.class) ?
							Source.getIcon(eclass.getAnnotation(RREvent.Icon.class).value())
							: null;

						if(eicon != null)
							setIcon(new ImageIcon(
									eicon
										.getScaledInstance(-1,22,0)));
						else
							setIcon(ICON_AGGRESSIVE);
					}
				}
			}
			// Any other class shows only its simple name; the icon is not changed here.
			case final Class<?> c -> setText(c.getSimpleName());
			case Style style -> {
				setText(style.toString());
				setIcon(ICON_STYLE);
			}
			case BasicCellRenderer.IndentationWrapper wrapper -> {
				// The inner value is configured first so there is text to prefix; nine spaces and
				// a -30 icon gap then move the text relative to the icon.
				configure(wrapper.value(),defaultFont, defaultForegroundColor,defaultBackgroundColor);
				setText("         "+getText());
				setIconTextGap(-30);
			}
			case BasicCellRenderer.InactiveWrapper wrapper -> {
				// Gray is applied after the inner configure, so it overrides any colour chosen
				// there.
				configure(wrapper.value(),defaultFont, defaultForegroundColor,defaultBackgroundColor);
				setForeground(Color.GRAY);
			}
			default -> {
				setText(value.toString());
				setIcon(null);
			}

		}

		return this;
	}

}
