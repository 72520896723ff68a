/*
 * Renders resource entries, choosing text and icon from the runtime type of each value. Layers and
 * data sources get a " (year): " prefix when a date is present; sources are shown by their last
 * path part, as folder or document. Data source icons come from class annotations, and a Result
 * annotation replaces the icon with that of the resulting object type. Wrapper values call
 * configure on the wrapped value and then indent or grey the result.
 */
package org.cymetix.manager.object.view.list;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.GeoCollection;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.sidebar.list.BasicCellRenderer;

public class DataSourceCellRenderer extends BasicCellRenderer {

	@Override
	protected Component configure(
			final Object value,
			final Font defaultFont,
			final Color defaultForegroundColor,
			final Color defaultBackgroundColor) {
		switch (value) {
		case null -> {
			this.setText("");
			this.setIcon(null);
		}
		case Class c -> {

		}
		case Layer valueAsImage -> {
			// For a date in year 1850 and name "Roads" the text is " (1850): Roads"; with no date
			// it is just "Roads".
			this.setText(valueAsImage.source().date().map(d -> " (" + d.year() + "): ").orElse("") + valueAsImage.source().name());
			this.setIcon(valueAsImage.icon());
		}
		case GeoCollection valueAsCollection -> {
			this.setText(valueAsCollection.name());
			this.setIcon(valueAsCollection.icon());
		}
		case Source source -> {
			// A trailing slash marks a folder: for "data/maps/" the search starts before the final
			// slash, finds the one before "maps", and removing the slash leaves "maps". Otherwise
			// "data/maps/a.csv" gives "a.csv".
			if (source.toString().endsWith("/")) {
				this.setText(source.toString().substring(source.toString().lastIndexOf('/', source.toString().length() -2) + 1).replace("/", ""));
				this.setIcon(ICON_FOLDER);
			}
			else {
				this.setText(source.toString().substring(source.toString().lastIndexOf('/')+1));
				this.setIcon(ICON_DOCUMENT);
			}
		}
		case DataSource valueAsDataSource -> {
			this.setText(valueAsDataSource.date().map(d -> " (" + d.year() + "): ").orElse("") + valueAsDataSource.name());

			if (valueAsDataSource.getClass().getAnnotation(DataSource.Icon.class) != null) {
				// SVG paths load as vector icons; other paths are scaled to height 22, and a width
				// of -1 keeps the aspect ratio.
				if (valueAsDataSource.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg")) {
					this.setIcon(new FlatSVGIcon(valueAsDataSource.getClass().getAnnotation(DataSource.Icon.class).value(), -1, 22));
				}
				else {
					this.setIcon(new ImageIcon(Source.getIcon(valueAsDataSource.getClass().getAnnotation(DataSource.Icon.class).value()).getScaledInstance(-1, 22, 0)));
				}
			}
			else {
				this.setIcon(ICON_DOCUMENT); // default
			}

			// Runs after the Icon step, so a Result annotation overrides it. TYPE is read
			// reflectively as a static field, hence get(null); any failure is printed and the
			// earlier icon stays.
			if (valueAsDataSource.getClass().getAnnotation(DataSource.Result.class) != null) {
				try {
					final Class<RRObjectType> c =
							(Class<RRObjectType>)valueAsDataSource.getClass().getAnnotation(DataSource.Result.class).value();
					final RRObjectType type = (RRObjectType)c.getField("TYPE").get(null);
					
					this.setIcon(new ImageIcon(type.icon().getScaledInstance(-1, 22, 0)));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		case URL valueAsURL -> {
			this.setText(valueAsURL.toString());
			this.setFont(font_underline);
			this.setForeground(Color.BLUE);
			this.setIcon(null);
		}
		case SwingWorker worker -> {
			this.setText("Loading...");
			this.setIcon(null);
			this.setForeground(Color.gray);
		}
		case IndentationWrapper wrapper -> {
			// Recurses to draw the wrapped value first, then prefixes nine spaces and sets a gap
			// of -30 pixels between icon and text.
			this.configure(wrapper.value(), defaultFont, defaultForegroundColor, defaultBackgroundColor);
			this.setText("         " + this.getText());
			this.setIconTextGap(-30);
		}
		case InactiveWrapper wrapper -> {
			this.configure(wrapper.value(), defaultFont, defaultForegroundColor, defaultBackgroundColor);
			// Set after the recursive call, so grey overrides whatever colour the wrapped value
			// chose.
			this.setForeground(Color.GRAY);
		}
		default -> {
			this.setText(value.toString());
			this.setIcon(null);

			// A "<grey>" prefix is removed and the rest drawn grey: "<grey>none" shows as "none".
			if (value.toString().startsWith("<grey>")) {
				this.setText(value.toString().substring("<grey>".length()));
				this.setForeground(Color.gray);
			}
		}
		}

		return this;
	}


}
