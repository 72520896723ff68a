/*
 * Labels an event class with its lowercased simple name, the HistoricalMeaning value as tooltip
 * and an optional click action. The icon comes from an RREvent.Icon annotation when present, and
 * events marked Aggressive are drawn dark red. The second constructor swaps in a known name when
 * one is usable.
 */
package org.cymetix.manager.object.view.list;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPositionAction;

public final class EventLabel extends ContentLabel {

	public EventLabel(
			final Class<? extends RREvent> eclass,
			final DisplayPositionAction dpa) {
		// eclass must carry HistoricalMeaning; otherwise getAnnotation gives null and value()
		// throws NullPointerException.
		super(eclass.getSimpleName().toLowerCase(), eclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value(), dpa);

		// TRAILING reverses ContentLabel's order, so the text follows the icon.
		this.setHorizontalTextPosition(SwingConstants.TRAILING);
		this.setIconTextGap(3);
		if (eclass.isAnnotationPresent(RREvent.Icon.class)) {
			this.setIcon(new ImageIcon(Source.getIcon(eclass.getAnnotation(RREvent.Icon.class).value()).getScaledInstance(-1, 16, 0)));
		}

		if (eclass.isAnnotationPresent(MetaDataAnnotations.Aggressive.class)) {
			// Each darker() scales RGB by 0.7 and truncates: red 255 becomes 178, then 124, then
			// 86, giving (86, 0, 0).
			this.setForeground(Color.RED.darker().darker().darker());
		}
	}

	public EventLabel(
			final Class<? extends RREvent> eclass,
			final Name knownAs,
			final DisplayPositionAction dpa) {
		this(eclass, dpa);

		// A null or NONAME name, or a missing or empty spelling, keeps the lowercased class name
		// as the text.
		if (knownAs==null || knownAs==Name.NONAME || knownAs.getReferenceSpelling()==null || knownAs.getReferenceSpelling().isEmpty()) {
			return;
		}
		this.setText(knownAs.getReferenceSpelling());
	}

}
