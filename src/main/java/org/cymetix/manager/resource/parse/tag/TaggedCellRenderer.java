/*
 * Configures a list cell by dispatching on the value's runtime type. Most cases set text, font,
 * color and icon on this renderer and return it, while Pair and MovementData fill the shared
 * jProperty component and return that instead. Wrapper types render their inner value recursively
 * and then adjust the result.
 */
package org.cymetix.manager.resource.parse.tag;

import jakarta.json.JsonValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.type.RDF;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.world.location.relationship.MovementData;

public class TaggedCellRenderer extends BasicCellRenderer
{

	@Override
	protected Component configure(Object value, Font defaultFont, Color defaultForegroundColor, Color defaultBackgroundColor)
	{
		switch(value)
		{
			// Without this case, a null value would make the pattern switch throw a
			// NullPointerException.
			case null ->
			{
				setText("");
				setIcon(null);
			}

			case Filter filter ->
			{
				setText("List is filtered."); // TODO details
				setForeground(Color.GRAY);
				setIcon(ICON_FILTER);
			}

			case Feature feature ->
			{
				// Feature names beginning with "[Feature" are shown only as "Feature".
				setText(feature.name().startsWith("[Feature") ? "Feature" : feature.name()); // TODO don't show names like this in Feature class

				final ImageIcon icon;

				// The icon follows the simple class name of the first geometry; an empty geometry
				// list or an unknown class gives a pin.
				if(feature.geometry.isEmpty())
					icon = ICON_PIN;

				else switch(feature.geometry.get(0).getClass().getSimpleName())
				{
					case "Editable" -> icon = ICON_POLYGON;
					case "Region"   -> icon = ICON_POLYGON;
					case "Path"     -> icon = ICON_LINE;
					case "MovementData" -> icon = ICON_LINE;
					default         -> icon = ICON_PIN;
				}

				setIcon(icon);
			}

			case Pair pair ->
			{
				jProperty.setPair(pair);
				jProperty.setBackground(defaultBackgroundColor);
				return jProperty;
			}

			// A movement point is shown as a date-location pair so that it reuses the property
			// component.
			case MovementData md ->
			{
				// TODO new event subclass? "Position"?
				jProperty.setPair(new Pair(md.date(), md.location()));
				jProperty.setBackground(defaultBackgroundColor);
				return jProperty;
			}

			case Coordinate c ->
			{
				setText(c.toFactoidFormat()); // TODO more precise?
				setFont(font_underline);
				setForeground(COLOR_LINK);
				setIcon(null);
			}

			case CalendarDate date ->
			{
				setText(date.toString());
				setFont(font_underline);
				setForeground(COLOR_LINK);
				setIcon(null);
			}

			case RRObjectType type ->
			{
				setText(type.shortName());
				// Icons are scaled to 16 pixels high; a width of -1 keeps the aspect ratio.
				setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_DEFAULT)));
			}

			case RRObjectSubType type ->
			{
				setText(type.shortName());
				// Subtypes without their own icon fall back to the generic subtype icon.
				setIcon(type.icon() == null ? ICON_SUBTYPE : new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_DEFAULT)));
			}

			case RDF.TupleElement tuple ->
			{
				setText(tuple.toDisplayString());
				setIcon(null);
			}

			case JsonValue json ->
			{
				setText(json.toString());
				setIcon(null);
			}

			case Class c ->
			{
				if(RRObjectType.class.isAssignableFrom(c))
				{
					try
					{
						// Reads the class's static TYPE field reflectively; any failure is printed
						// and sets no text here.
						final RRObjectType type = (RRObjectType) c.getField("TYPE").get(null);
						setText(type.shortName());
						setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 16, Image.SCALE_DEFAULT)));
					}
					catch(Exception e) { e.printStackTrace(); }
				}
				else setText(c.getSimpleName());
			}


			case String s ->
			{
				setText(s); // TODO encode special <formats>

				if(s.startsWith("http://") || s.startsWith("https://"))
				{
					setFont(font_underline);
					setForeground(COLOR_LINK);
				}

				else if(s.startsWith("<a href"))
				{
					// Shows only the link text: for <a href="x">Rome</a> it takes the characters
					// after the first '>' up to the first '<' at index 2 or later, giving Rome.
					setText(s.substring(s.indexOf('>') + 1, s.indexOf('<', 2)));
					setFont(font_underline);
					setForeground(COLOR_LINK);
				}

				else if(s.startsWith("<grey>"))
				{
					// Only the color changes; the text keeps its <grey> prefix.
					setForeground(Color.GRAY);
				}

				setIcon(null);
			}

			case IndentationWrapper wrapper ->
			{
				configure(wrapper.value(), defaultFont, defaultForegroundColor, defaultBackgroundColor);
				// Nine leading spaces and a -30 icon-text gap shift the text against the icon to
				// show indentation.
				setText("         " + getText()); // TODO icon silhouette
				setIconTextGap(-30);
			}

			case InactiveWrapper wrapper ->
			{
				configure(wrapper.value(), defaultFont, defaultForegroundColor, defaultBackgroundColor);
				// The inner value is rendered normally, then greyed to mark it inactive.
				setForeground(Color.GRAY);
			}

			default ->
			{
				// Any other type falls back to its toString.
				setText(value.toString());
				setIcon(null);
			}
		}

		return this;
	}
}
